package com.solnolix.ide.node.common.service;

import com.solnolix.ide.node.IdeNode;
import com.solnolix.service.Service;

/**
 * An object which can populate given node
 * from some data rep. For example:
 * database, a file. It also can persist and delete
 * the node.
 */

public interface IdeNodeService<P extends NodeServiceParams> extends
        Service {
    /**
     * Every method may throw; the caller decides whether to report or rethrow.
     */
    public boolean deleteNode(final IdeNode ideNode, final P params)
            throws Exception;

    /**
     * Implementations may return the same node unchanged when there is nothing to load.
     */
    public IdeNode expandNode(final IdeNode ideNode)
            throws Exception;

    /**
     * In the XML service, null params mean the whole tree is rewritten from the root.
     */
    public IdeNode persistNode(final IdeNode ideNode, final P params)
            throws Exception;

    public IdeNode populateNode(final IdeNode ideNode, final P params)
            throws Exception;

}
