package com.solnolix.ide.node.common.service;

import com.solnolix.config.SystemConfig;
import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ext.loader.SharedUnitLoader;
import com.solnolix.ide.ext.loader.shared.IdeNodeUnit;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.mvc.model.Model;
import com.solnolix.util.Null;
import com.solnolix.util.Utils;
import com.solnolix.util.XmlUtils;
import com.solnolix.util.factory.ObjectFactory;
import com.solnolix.util.log.Logger;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The whole tree is one XML file. Each node is a "node" element with a "class" attribute and one
 * attribute per persisted value, and its children sit under a "nodes" element.
 */
public abstract class IdeNodeServiceXmlImpl implements
        IdeNodeService<NodeServiceXmlParams> {

    public static final String ROOT = "root";

    public static final String NODES = "nodes";

    public static final String NODE = "node";

    public static final String CLASS = "class";

    /**
     * Entries left out of the tree for want of a licence, by the node they stood under and their
     * position among its written children; they are written back there at each save.
     */
    private static final Map<IdeNode, Map<Integer, Node>> WITHOUT_LICENSE =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Writes each persistable child into its own "node" element under a single "nodes" element,
     * and puts the entries read without a licence back in their places.
     * Because non-persistable children are skipped, "nodes" can still end up empty.
     */
    public void addXmlNodes(final IdeNode ideNode, final Node xmlNode,
                            final List<IdeNode> ideNodesToAdd, final XmlUtils xml)
            throws Exception {

        final Map<Integer, Node> withoutLicense = WITHOUT_LICENSE.getOrDefault(ideNode, Map.of());
        final int count = (ideNodesToAdd != null ? ideNodesToAdd.size() : 0) + withoutLicense.size();

        //do not create nodes tag if number of children is zero
        if (count <= 0)
            return;

		Node nodes = null;

        nodes = xml.addFieldUnder(xmlNode, NODES);

        // A node with no children of its own may still hold kept entries.
        for (final IdeNode ideNodeToAdd : ideNodesToAdd != null ? ideNodesToAdd : List.<IdeNode>of()) {

            if (!ideNodeToAdd.canBePersisted())
                continue;

            final NodeServiceParams params =
                    new NodeServiceXmlParams(xml, xml.addFieldUnder(nodes, NODE));

            // Non-null params make the child write into this element instead of rewriting the
            // file, and its own children recurse the same way.
            ideNodeToAdd.persistNode(params);
        }

        for (final Map.Entry<Integer, Node> entry : withoutLicense.entrySet())
            nodes.insertBefore(nodes.getOwnerDocument().importNode(entry.getValue(), true),
                    nodes.getChildNodes().item(entry.getKey()));
    }

    /**
     * Removes the node in memory, then rewrites the file from the root. A node without a parent is
     * only freed, and nothing is written.
     */
    @Override
    public boolean deleteNode(final IdeNode ideNode,
                              final NodeServiceXmlParams params) throws Exception {

        ideNode.free();

        final IdeNode parent = ideNode.getParent();

        if (parent != null) {
            parent.deleteChild(ideNode);
            // The file is written only when params is null.
            persistRoot(ideNode, params);
        }

        return true;
    }

    /**
     * Joins the config folder name directly with the "ide.config" property, or with
     * "ide_config.xml" when it is unset. No separator is added: "conf/" gives
     * "conf/ide_config.xml".
     */
    protected String getIdeConfigFile() {

        final SystemConfig systemConfig = SystemConfig.instance();

        final String settingsFolderName = systemConfig.getConfigFolderName();

        String ideConfigFileName =
                systemConfig.getSystemProperty("ide.config");

        if (!Utils.isNothing(ideConfigFileName))
            ideConfigFileName = settingsFolderName + ideConfigFileName;
        else
            ideConfigFileName = settingsFolderName + "ide_config.xml";

        return ideConfigFileName;
    }

    /**
     * Creates the children of the parent IDE node from xml and calls adjust
     * to place them into the correct order
     */
    public IdeNode parseXml(final IdeNode parentIdeNode,
                            final Node parentXmlNode, final XmlUtils xml) {

        // Builds one child per element under "nodes". Even the leaf exits call adjust, so every
        // node is ordered.
        parentIdeNode.setPersistedId(xml.getStringAttribute(parentXmlNode, "persistedid"));

        final Node nodesNode = xml.getFirstNodeNamed(parentXmlNode, NODES);

        if (nodesNode == null) {
            //leaf node
            parentIdeNode.adjust();

            return parentIdeNode;
        }

        final NodeList nodeList = nodesNode.getChildNodes();
        if (nodeList == null || nodeList.getLength() == 0) {
            //leaf node
            parentIdeNode.adjust();

            return parentIdeNode;
        }

        for (int i = 0; i < nodeList.getLength(); i++) {

            final Node node = nodeList.item(i);

            // Whitespace and comments between elements are DOM children too and must be skipped.
            if (node.getNodeType() == Node.TEXT_NODE ||
                    node.getNodeType() == Node.COMMENT_NODE)
                continue;

            final String className = xml.getStringAttribute(node, CLASS);

            // Elements without a class are logged and skipped.
            if (Utils.isNothing(className)) {
                final String message = IdeResource.WARING_NODE_WITH_CLASS_NAME.getValue();
                Logger.log(2, this.getClass(), message);
                continue;
            }

            // A node type whose licence is not held stays out of the tree, as the IDE node unit
            // leaves it out, and its element is kept to be written back in its place.
            if (((IdeNodeUnit) SharedUnitLoader.instance().getUnit(IdeNode.class)).isWithoutLicense(className)) {
                Logger.log(2, this.getClass(), IdeResource.WARNING_NODE_WITHOUT_LICENSE.getValue() + " " + className);
                final Map<Integer, Node> withoutLicense = WITHOUT_LICENSE.computeIfAbsent(parentIdeNode, k -> new TreeMap<>());
                withoutLicense.put(withoutLicense.size() + (parentIdeNode.getChildren() != null
                        ? parentIdeNode.getChildren().size() : 0), node);
                continue;
            }

            try {

                // A class the factory cannot create returns null and is skipped without a log.
                final IdeNode ideNode = (IdeNode) ObjectFactory.instance().get(className);

                if (ideNode == null)
                    continue;

                // The parent is set before populating. The child is added only after populating
                // succeeds, and a failing child is logged and left out while its siblings still
                // load.
                ideNode.setParent(parentIdeNode);
                // Rank is the DOM child index, which also counts skipped text and comment nodes.
                // Ranks therefore follow file order but may have gaps, such as 1, 3, 5.
                ideNode.setRank(i);
                // Leaf nodes do not parse their own element, so their id is read here.
                ideNode.setPersistedId(xml.getStringAttribute(node, "persistedid"));
                final NodeServiceParams params =
                        new NodeServiceXmlParams(xml, node);

                ideNode.populateNode(params);
                parentIdeNode.addChild(ideNode);

            } catch (final Exception ex) {
                DefaultExceptionHandler.instance().logException(3,
                        this.getClass(), IdeResource.ERROR_CREATING_NODE.getValue(), ex);
            }

        }

        parentIdeNode.adjust();

        return parentIdeNode;
    }

    /**
     * Null params mean the whole file is rewritten from the root, and this node is not written on
     * its own.
     */
    @Override
    public IdeNode persistNode(final IdeNode ideNode,
                               final NodeServiceXmlParams params) throws Exception {

        if (persistRoot(ideNode, params))
            return ideNode;

        final XmlUtils xml = params.getXmlUtils();
        final Node node = params.getNode();

        xml.addAttribute(node, CLASS, ideNode.getClass().getName());

        // An id is generated only when missing, so a node keeps its id across saves.
        if (ideNode.getPersistedId() == null)
            ideNode.setPersistedId(Utils.getUUIDName());

        xml.addAttribute(node, "persistedid", ideNode.getPersistedId());

        for (final String name : ideNode.getAttributes().keySet()) {

            final Model.Attribute attribute = ideNode.getAttributes().get(name);

            // only persistable attributes are saved
            if (attribute != null && attribute.isPersistable() &&
                    !Utils.isNothing(attribute.getSetter())) {

                final Object value = ideNode.write(name);

                //skip null or empty values
                if (Null.NULL == value || Utils.isNothing(value))
                    continue;

                xml.addAttribute(node, name, value.toString());
            }
        }

		// Children are written only for nodes that allow it.
		if (ideNode.isChildrenPersistable())
		    addXmlNodes(ideNode, node, ideNode.getChildren(), xml);

        return ideNode;
    }

    /**
     * Returns true when it handled the save by rewriting the file. It returns false when the
     * caller should write into params instead.
     */
    public boolean persistRoot(final IdeNode ideNode,
                               final NodeServiceXmlParams params) throws Exception {

        if (params == null) {
            persistRootNode(ideNode.getRootNode(), null);
            return true;
        }

        return false;
    }

    /**
     * Builds a fresh document with a "root" element and overwrites the config file. The params are
     * not used, and the root node gets no element of its own, only its children.
     */
    public IdeNode persistRootNode(final IdeNode ideNode,
                                   final NodeServiceXmlParams params) throws Exception {

        final XmlUtils xml = new XmlUtils(ROOT, null);

        final Node rootXmlNode = xml.getFirstNodeNamed(ROOT);

        addXmlNodes(ideNode, rootXmlNode, ideNode.getChildren(), xml);

        xml.writeToFile(getIdeConfigFile());

        return ideNode;
    }

    /**
     * Reads each persistable attribute that has a setter from the element; missing or empty values
     * are passed to read as null.
     */
    @Override
    public IdeNode populateNode(final IdeNode ideNode,
                                final NodeServiceXmlParams params) throws Exception {

        final XmlUtils xml = params.getXmlUtils();
        final Node node = params.getNode();

        //it is assumed that node does not have duplicate attributes
        for (final String name : ideNode.getAttributes().keySet()) {

            // ignore attribute if it is not persistable
            // or does not have any setters
            // either some stuffs went wrong or
            // attribute has been removed
            final Model.Attribute attribute = ideNode.getAttributes().get(name);

            if (attribute == null || !attribute.isPersistable() ||
                    Utils.isNothing(attribute.getSetter()))
                continue;

            final String value = xml.getStringAttribute(node, name);

            ideNode.read(name, Utils.isNothing(value) ? null : value);
        }

        return ideNode;
    }
}
