package com.solnolix.etl.metadata.json;

import com.solnolix.etl.connector.json.JsonConnector;
import com.solnolix.etl.metadata.DefaultFileMetadata;

/**
 * Metadata of JSON files: the columns of a file are found by reading one record with the JSON
 * connector (or the connector the connection names).
 */
public class JsonMetadata extends DefaultFileMetadata {
    @Override
    public String getName() {
        return "JSON Files";
    }

    @Override
    public String getIconPath() {
        return "com/solnolix/etl/metadata/json/images/json_logo.png";
    }

    @Override
    protected String getDefaultConnectorClassName() {
        return JsonConnector.class.getName();
    }
}
