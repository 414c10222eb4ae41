package com.solnolix.ide.node.alias.service;

import com.solnolix.ide.node.common.service.IdeNodeService;
import com.solnolix.ide.node.common.service.NodeServiceParams;
import com.solnolix.service.Service;

/**
 * Alias node service.
 * 
 * @param <P>
 *          service params
 */
public interface AliasNodeService<P extends NodeServiceParams> extends IdeNodeService<P>, Service {
}
