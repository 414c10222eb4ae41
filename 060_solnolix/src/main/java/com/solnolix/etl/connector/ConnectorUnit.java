package com.solnolix.etl.connector;

import com.solnolix.ext.loader.SelectUnit;

/**
 * Loads the connectors found under com.solnolix.etl.connector.
 */
public class ConnectorUnit extends SelectUnit<DataSetConnector<?, ?>> {
    public ConnectorUnit() {
        super(DataSetConnector.class, "com.solnolix.etl.connector");
    }
}
