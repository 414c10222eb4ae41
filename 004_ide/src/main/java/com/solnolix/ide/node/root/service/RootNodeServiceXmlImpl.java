package com.solnolix.ide.node.root.service;

import com.solnolix.ide.config.IdeConfig;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.common.service.IdeNodeServiceXmlImpl;
import com.solnolix.ide.node.common.service.NodeServiceXmlParams;
import com.solnolix.ide.node.root.RootNode;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.util.XmlUtils;
import com.solnolix.util.factory.ObjectFactory;
import com.solnolix.util.log.Logger;

import java.io.File;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Keeps the node tree in the IDE config file (ide_config.xml in the config folder, or the file
 * named by the "ide.config" property). A missing file gives a root without stored nodes. Every
 * registered node type that belongs directly under the root (distance to the root of 0 or more)
 * and is not in the file is added as a new node, so a first start shows the top-level nodes.
 */
public class RootNodeServiceXmlImpl extends IdeNodeServiceXmlImpl implements
        RootNodeService<NodeServiceXmlParams> {

    /**
     * The root cannot be deleted.
     */
    @Override
    public boolean deleteNode(final IdeNode ideNode, final NodeServiceXmlParams params)
            throws Exception {
        return false;
    }

    @Override
    public IdeNode expandNode(final IdeNode ideNode) throws Exception {
        return ideNode;
    }

    /**
     * Reads the tree from the config file into the given root, or into a new one when ideNode is
     * not a RootNode. Nodes without a class are skipped with a warning by parseXml.
     */
    @Override
    public IdeNode populateNode(final IdeNode ideNode, final NodeServiceXmlParams params)
            throws Exception {
        final RootNode root = ideNode instanceof RootNode ? (RootNode) ideNode : new RootNode();

        final File file = new File(getIdeConfigFile());

        if (file.isFile()) {
            final XmlUtils xml = new XmlUtils(file);
            final Node rootXmlNode = xml.getFirstNodeNamed(ROOT);

            if (rootXmlNode != null)
                parseXml(root, rootXmlNode, xml);
        }

        addTopNodes(root);

        root.adjust();

        return root;
    }

    /**
     * Adds a new node of every registered top-level type the root does not hold yet.
     */
    static void addTopNodes(final RootNode root) {
        final List<IdeNode> nodes = IdeConfig.instance().getAllIdeNodes();

        if (nodes == null)
            return;

        for (final IdeNode prototype : nodes) {
            if (prototype instanceof RootNode || prototype.getDistanceToRoot() < 0
                    || hasChildOfClass(root, prototype.getClass()))
                continue;

            final IdeNode node = ObjectFactory.instance().get(prototype.getClass().getName());

            if (node == null) {
                Logger.log(2, RootNodeServiceXmlImpl.class, IdeResource.ERROR_CREATING_NODE.getValue() + " "
                        + prototype.getClass().getName());
                continue;
            }

            root.addChild(node);
        }
    }

    private static boolean hasChildOfClass(final RootNode root, final Class<?> clazz) {
        for (final IdeNode child : root.getChildren()) {
            if (child.getClass() == clazz)
                return true;
        }

        return false;
    }
}
