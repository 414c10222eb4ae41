package com.solnolix.etl.metadata;

import com.solnolix.etl.common.FieldDef;
import com.solnolix.etl.driver.Driver;

import java.util.Map;

/**
 * A view that can describe the database object the user points at (e.g. the name under the
 * cursor of an SQL editor).
 */
public interface MetadataProvider {
    /**
     * @return true when the view has a connection to describe objects with.
     */
    boolean isReady();

    /**
     * @return name of the selected object, null or empty if none.
     */
    String getDatabaseObjectName();

    /**
     * @return driver of the view's connection.
     */
    Driver getDriver();

    /**
     * @return the columns of the object by name.
     */
    Map<String, FieldDef> getMetaData(String objectName) throws Exception;
}
