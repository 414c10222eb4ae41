package com.solnolix.ide.node.etl.service;

import com.solnolix.config.SystemConfig;
import com.solnolix.ide.model.IdeModel;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.common.service.IdeNodeServiceXmlImpl;
import com.solnolix.ide.node.common.service.NodeServiceXmlParams;
import com.solnolix.ide.node.etl.EtlScenarioNode;
import com.solnolix.ide.node.etl.EtlScenariosNode;
import com.solnolix.ide.node.root.RootNode;
import com.solnolix.storage.StorageManager;
import com.solnolix.util.FileUtils;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;
import com.solnolix.util.XmlUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Keeps the ETL scenario nodes in the node tree file like the other nodes, and the scenario XML
 * in files of the scenarios folder ("etl/" in the root data folder).
 */
public class EtlScenarioNodeServiceXmlImpl extends IdeNodeServiceXmlImpl
        implements EtlScenarioNodeService<NodeServiceXmlParams> {

    private static final String SCENARIOS_FOLDER = "etl/";

    @Override
    public IdeNode expandNode(final IdeNode ideNode) throws Exception {
        return ideNode;
    }

    /**
     * Reads the node's attributes; a node with persisted children (the ETL scenarios node) also
     * gets its children from the same element.
     */
    @Override
    public IdeNode populateNode(IdeNode ideNode, final NodeServiceXmlParams params) throws Exception {
        ideNode = super.populateNode(ideNode, params);

        if (ideNode.isChildrenPersistable())
            parseXml(ideNode, params.getNode(), params.getXmlUtils());

        return ideNode;
    }

    @Override
    public String open(final String fileName) throws Exception {
        if (Utils.isNothing(fileName))
            return null;

        final File file = new File(getFullFileName(fileName));

        return file.isFile() ? FileUtils.loadTextFile(file.getPath()) : null;
    }

    @Override
    public String save(final String name, final String code) throws Exception {
        final EtlScenariosNode scenarios = getScenariosNode();

        if (scenarios == null) {
            final String fileName = getFullFileName(getNewFileName(name));

            FileUtils.saveTextFile(fileName, code);

            return fileName;
        }

        EtlScenarioNode node = findNode(scenarios, name);

        if (node == null) {
            node = new EtlScenarioNode();
            node.setName(name);

            scenarios.addChild(node);
        }

        return saveNode(node, code);
    }

    @Override
    public String saveNode(final EtlScenarioNode node, final String code) throws Exception {
        boolean changed = node.getPersistedId() == null;

        final String name = getScenarioName(code);

        if (!Utils.isNothing(name) && !name.equals(node.getName())) {
            node.setName(name);
            changed = true;
        }

        String fileName = node.getScenarioFileName();

        if (Utils.isNothing(fileName)) {
            fileName = getNewFileName(node.getName());
            node.setScenarioFileName(fileName);
            changed = true;
        }

        final String fullFileName = getFullFileName(fileName);

        FileUtils.saveTextFile(fullFileName, code);

        // only a node of the IDE tree is written, through its own service (the XML one writes the
        // whole tree file from its root)
        if (changed && node.getRootNode() instanceof RootNode)
            node.persistNode(null);

        return fullFileName;
    }

    @Override
    public List<TypedKeyValue<TypedKeyValue<String, String>, String>> list() throws Exception {
        final List<TypedKeyValue<TypedKeyValue<String, String>, String>> ret =
                new ArrayList<TypedKeyValue<TypedKeyValue<String, String>, String>>();

        final File[] files = FileUtils.getFilesInFolder(getScenariosFolder(), "*.xml");

        if (files == null)
            return ret;

        for (final File file : files) {
            if (!file.isFile())
                continue;

            final String xml = FileUtils.loadTextFile(file.getPath());

            String name = getScenarioName(xml);

            if (Utils.isNothing(name))
                name = FilenameUtils.getBaseName(file.getName());

            ret.add(new TypedKeyValue<TypedKeyValue<String, String>, String>(
                    new TypedKeyValue<String, String>(name, file.getName()), xml));
        }

        return ret;
    }

    /**
     * @return the scenarios folder, ending with "/"
     */
    private String getScenariosFolder() {
        return SystemConfig.instance().getRootDataFolderPath() + SCENARIOS_FOLDER;
    }

    private String getFullFileName(final String fileName) {
        return new File(fileName).isAbsolute() ? fileName : getScenariosFolder() + fileName;
    }

    /**
     * @return a file name of the scenarios folder made of the name that no file has yet, e.g.
     * "Copy_orders.xml", then "Copy_orders_1.xml"
     */
    private String getNewFileName(final String name) {
        String base = Utils.makeString(name).trim().replaceAll("[^A-Za-z0-9._-]+", "_");

        if (Utils.isNothing(base))
            base = "scenario";

        String fileName = base + ".xml";

        for (int i = 1; new File(getFullFileName(fileName)).exists(); i++)
            fileName = base + "_" + i + ".xml";

        return fileName;
    }

    /**
     * @return the name the scenario XML gives (name element or attribute of the scenario), or
     * null when there is none or the XML cannot be read
     */
    private static String getScenarioName(final String code) {
        if (Utils.isNothing(code))
            return null;

        try {
            final XmlUtils xml = new XmlUtils(new ByteArrayInputStream(code.trim().getBytes(StandardCharsets.UTF_8)));
            final Node root = xml.getFirstNodeNamed("scenario");

            if (root == null)
                return null;

            final String name = xml.getNodeValue(root, "name");

            return !Utils.isNothing(name) ? name.trim() : xml.getStringAttribute(root, "name");
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @return the ETL scenarios node of the tree the IDE shows, or null
     */
    private static EtlScenariosNode getScenariosNode() {
        final IdeModel model = (IdeModel) StorageManager.instance().getProperty(IdeModel.class.getName());

        if (model == null || model.getRootNode() == null || model.getRootNode().getChildren() == null)
            return null;

        for (final IdeNode node : model.getRootNode().getChildren()) {
            if (node instanceof EtlScenariosNode)
                return (EtlScenariosNode) node;
        }

        return null;
    }

    /**
     * @return the first scenario node of the name under the node (folders included), or null
     */
    private static EtlScenarioNode findNode(final IdeNode parent, final String name) {
        if (parent.getChildren() == null)
            return null;

        for (final IdeNode node : parent.getChildren()) {
            if (node instanceof EtlScenarioNode && name != null && name.equals(node.getName()))
                return (EtlScenarioNode) node;

            final EtlScenarioNode found = findNode(node, name);

            if (found != null)
                return found;
        }

        return null;
    }
}
