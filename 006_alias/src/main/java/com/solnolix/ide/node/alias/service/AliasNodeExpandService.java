package com.solnolix.ide.node.alias.service;

import com.solnolix.ide.node.common.service.IdeNodeService;
import com.solnolix.ide.node.common.service.NodeServiceParams;
import com.solnolix.service.Service;

/**
 * Alias node expand service.
 */
public interface AliasNodeExpandService extends IdeNodeService<NodeServiceParams>, Service {

}
