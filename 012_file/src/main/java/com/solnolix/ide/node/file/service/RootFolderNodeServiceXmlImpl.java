/*
 * Root folder node service with XML parameters; expandNode returns the node unchanged and the rest
 * comes from IdeNodeServiceXmlImpl.
 */
package com.solnolix.ide.node.file.service;

import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.common.service.IdeNodeServiceXmlImpl;
import com.solnolix.ide.node.common.service.NodeServiceXmlParams;

public class RootFolderNodeServiceXmlImpl extends IdeNodeServiceXmlImpl
        implements RootFolderNodeService<NodeServiceXmlParams> {

    public IdeNode expandNode(IdeNode ideNode) throws Exception {
        return ideNode;
    }
}
