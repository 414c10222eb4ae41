/*
 * Root folder node service with database parameters; expandNode returns the node unchanged and the
 * rest comes from IdeNodeServiceDbImpl.
 */
package com.solnolix.ide.node.file.service;

import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.common.service.IdeNodeServiceDbImpl;
import com.solnolix.ide.node.common.service.NodeServiceDbParams;

public class RootFolderNodeServiceDbImpl extends IdeNodeServiceDbImpl
        implements RootFolderNodeService<NodeServiceDbParams> {

    public IdeNode expandNode(IdeNode ideNode) throws Exception {
        return ideNode;
    }

}
