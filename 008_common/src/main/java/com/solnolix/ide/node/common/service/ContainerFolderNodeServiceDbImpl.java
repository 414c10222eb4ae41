/*
 * Database service for container folders. Expansion returns the node as is, and all other work
 * falls to IdeNodeServiceDbImpl.
 */
package com.solnolix.ide.node.common.service;

import com.solnolix.ide.node.IdeNode;

public class ContainerFolderNodeServiceDbImpl extends IdeNodeServiceDbImpl
        implements ContainerFolderNodeService<NodeServiceDbParams> {

    public ContainerFolderNodeServiceDbImpl() {
        super();
    }

    @Override
    public IdeNode expandNode(final IdeNode ideNode) throws Exception {
        return ideNode;
    }

}
