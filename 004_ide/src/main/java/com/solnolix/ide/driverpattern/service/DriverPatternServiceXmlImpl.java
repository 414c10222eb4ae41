/*
 * Keeps driver patterns in drivers.xml, inside a drivers folder under the configured config
 * folder, with one driver element per pattern and each property stored as an attribute named by
 * the DriverPattern constants. persist rebuilds and rewrites the whole file from the patterns the
 * list iterates over, dirty or not, and never consults the list's delete set. populate reads the
 * file back, or starts from an empty document when the file is missing. Persisted ids are neither
 * written nor read.
 */
package com.solnolix.ide.driverpattern.service;

import com.solnolix.config.SystemConfig;
import com.solnolix.ide.driverpattern.DriverPattern;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.util.FileUtils;
import com.solnolix.util.UpdateArrayList;
import com.solnolix.util.UpdateList;
import com.solnolix.util.Utils;
import com.solnolix.util.XmlUtils;
import com.solnolix.util.factory.ObjectFactory;

import java.io.File;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Service to read drivers from and to write drivers to the XML file.
 */
public class DriverPatternServiceXmlImpl implements DriverPatternService {
    private static final String FILE_NAME = "drivers.xml";
    private static final String DRIVERS_FOLDER = "drivers";
    private static final String DRIVERS = "drivers";
    private static final String DRIVER = "driver";

    /**
     * getFolder appends DRIVERS_FOLDER directly to the config folder name, so this path relies on
     * that name ending with a separator.
     */
    private String getFileName() {
        return getFolder() + "/" + FILE_NAME;
    }

    private String getFolder() {
        return SystemConfig.instance().getConfigFolderName() + DRIVERS_FOLDER;
    }

    /**
     * {@InheritDoc}
     */
    @Override
    public UpdateList<DriverPattern> persist(final UpdateList<DriverPattern> drivers) throws Exception {
        // A fresh document with a drivers root is built on each call, so nothing from the existing
        // file is kept.
        final XmlUtils xml = new XmlUtils(DRIVERS, null);

        final Node rootXmlNode = xml.getFirstNodeNamed(DRIVERS);

        if (drivers != null) {
            for (DriverPattern driver : drivers) {
                final Node node = xml.addFieldUnder(rootXmlNode, DRIVER);

                xml.addAttribute(node, DriverPattern.NAME, driver.getName());
                xml.addAttribute(node, DriverPattern.JDBC_DRIVER, driver.getJdbcDriver());
                xml.addAttribute(node, DriverPattern.METADATA_DRIVER, driver.getMetadataDriver());
                xml.addAttribute(node, DriverPattern.ETL_DRIVER, driver.getEtlDriver());
                xml.addAttribute(node, DriverPattern.CONNECTOR, driver.getConnectorClassName());
                xml.addAttribute(node, DriverPattern.URL_FORMAT, driver.getUrl());
                xml.addAttribute(node, DriverPattern.ALIASREADER, driver.getAliasReaderClassName());
                // The class path is stored as one semicolon-joined attribute rather than split
                // into entries.
                xml.addAttribute(node, DriverPattern.CLASSPATH, driver.getClassPath());
            }
        }

        //create folder if needed
        if (!FileUtils.fileExists(getFolder()))
            FileUtils.mkDir(getFolder());

        //write to the XML file
        xml.writeToFile(getFileName());

        // The same list is returned unchanged; no ids are assigned here.
        return drivers;
    }

    /**
     * {@InheritDoc}
     */
    @Override
    public UpdateList<DriverPattern> populate() throws Exception {
        XmlUtils xml = null;
        final UpdateArrayList list = new UpdateArrayList();
        //read XML file
        final File file = new File(getFileName());

        // A missing file gives an empty drivers document, which yields an empty list.
        if (file != null && file.exists())
            xml = new XmlUtils(file);
        else
            xml = new XmlUtils(DRIVERS, null);

        final Node rootXmlNode = xml.getFirstNodeNamed(DRIVERS);

        if (rootXmlNode == null)
            return list;

        final NodeList nodeList = rootXmlNode.getChildNodes();

        if (nodeList == null || nodeList.getLength() == 0)
            return list;

        for (int i = 0; i < nodeList.getLength(); i++) {
            final Node node = nodeList.item(i);

            // Whitespace text and comments are skipped; element names are not checked, so any
            // other child node becomes a pattern.
            if (node.getNodeType() == Node.TEXT_NODE
                    || node.getNodeType() == Node.COMMENT_NODE)
                continue;

            final DriverPattern driverPattern = (DriverPattern) ObjectFactory
                    .instance().get(
                            DriverPattern.class.getName());

            final String name = xml.getStringAttribute(node, DriverPattern.NAME);

            // A missing name aborts the whole load with an exception, and patterns read before it
            // are discarded.
            if (Utils.isNothing(name))
                throw new Exception(IdeResource.ERROR_ENTITY_NAME_IS_MISSING_MSG.getValue());

            driverPattern.setName(name);
            driverPattern.setJdbcDriver(xml.getStringAttribute(node, DriverPattern.JDBC_DRIVER));
            driverPattern.setMetadataDriver(xml.getStringAttribute(node, DriverPattern.METADATA_DRIVER));
            driverPattern.setEtlDriver(xml.getStringAttribute(node, DriverPattern.ETL_DRIVER));
            driverPattern.setConnectorClassName(xml.getStringAttribute(node, DriverPattern.CONNECTOR));
            driverPattern.setUrl(xml.getStringAttribute(node, DriverPattern.URL_FORMAT));
            driverPattern.setAliasReaderClassName(xml.getStringAttribute(node, DriverPattern.ALIASREADER));
            driverPattern.setClassPath(xml.getStringAttribute(node, DriverPattern.CLASSPATH));

            list.add(driverPattern);
        }

        return list;
    }
}
