/*
 * XML service for container folders. It does no expansion, and it populates a folder's attributes
 * and then its child nodes from the same element.
 */
package com.solnolix.ide.node.common.service;

import com.solnolix.ide.node.IdeNode;

public class ContainerFolderNodeServiceXmlImpl extends IdeNodeServiceXmlImpl
        implements ContainerFolderNodeService<NodeServiceXmlParams> {

    public ContainerFolderNodeServiceXmlImpl() {
        super();
    }

    @Override
    public IdeNode expandNode(final IdeNode ideNode) throws Exception {
        return ideNode;
    }

    @Override
    public IdeNode populateNode(IdeNode ideNode, final NodeServiceXmlParams params)
            throws Exception {

        ideNode = super.populateNode(ideNode, params);
        // After the attributes are read, parseXml sets the persisted id, builds children from the
        // element's nested "nodes" list and calls adjust.
        parseXml(ideNode, params.getNode(), params.getXmlUtils());

        return ideNode;
    }

}
