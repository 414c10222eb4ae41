package com.solnolix.etl.connector;

/**
 * Connector parameters that carry a schema of the data (for example an Avro schema).
 */
public interface HasSchema {
    /**
     * @return the schema, or null.
     */
    String getSchema();

    /**
     * @param schema the schema
     */
    void setSchema(String schema);
}
