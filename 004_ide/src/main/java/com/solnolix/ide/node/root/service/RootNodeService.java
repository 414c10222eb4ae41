package com.solnolix.ide.node.root.service;

import com.solnolix.ide.node.common.service.IdeNodeService;
import com.solnolix.ide.node.common.service.NodeServiceParams;

/**
 * Loads and saves the whole node tree. populateNode(null, null) returns a new RootNode holding the
 * stored top-level nodes.
 *
 * @param <P> service params
 */
public interface RootNodeService<P extends NodeServiceParams> extends IdeNodeService<P> {
}
