package com.solnolix.etl.common;

/**
 * Holds field definitions known for tables (e.g. declared by a scenario), which a driver prefers
 * to the definitions of a data set when it writes the type of a column.
 */
public interface FieldsRepository {
    /**
     * @return the definition known for the field of the table (names compared ignoring case), or
     * null.
     */
    FieldDef getFieldDef(String tableName, String fieldName);
}
