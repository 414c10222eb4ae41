package com.solnolix.etl.driver;

/**
 * The driver used for a JDBC connection when no dialect is named: ANSI SQL as written by
 * SimpleDriver, browsed with JdbcMetadata.
 */
public class GenericJdbcDriver extends SimpleDriver {
    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "Generic JDBC";
    }
}
