package com.solnolix.ide.node.alias.service;

import com.solnolix.ide.node.common.service.IdeNodeService;
import com.solnolix.ide.node.common.service.NodeServiceParams;
import com.solnolix.service.Service;

/**
 * Aliases node service.
 * 
 * @param <P>
 *          service params
 */
public interface AliasesNodeService<P extends NodeServiceParams> extends IdeNodeService<P>, Service {
}
