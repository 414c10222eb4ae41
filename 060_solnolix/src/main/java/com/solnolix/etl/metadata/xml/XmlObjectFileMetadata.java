package com.solnolix.etl.metadata.xml;

import com.solnolix.etl.connector.xml.XmlObjectConnector;
import com.solnolix.etl.metadata.DefaultFileMetadata;

/**
 * Metadata of XML files: the columns of a file are found by reading one record with the XML
 * connector (or the connector the connection names).
 */
public class XmlObjectFileMetadata extends DefaultFileMetadata {
    @Override
    public String getName() {
        return "XML Files";
    }

    @Override
    public String getIconPath() {
        return "com/solnolix/etl/metadata/xml/images/xml_logo.png";
    }

    @Override
    protected String getDefaultConnectorClassName() {
        return XmlObjectConnector.class.getName();
    }
}
