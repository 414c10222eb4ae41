package com.solnolix.ide.plugin.describe.view;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.FieldDef;
import com.solnolix.etl.driver.Driver;

import java.util.Map;

/**
 * DescribeDialogView is responsible for displaying information about the
 * dataset or database object fields.
 */
public interface DescribeDialogView {
    /**
     * DescribeAction passes a data set with null fields and description. DescribeObjectAction
     * passes a null data set, the fields, and the object name.
     */
    public void display(DataSet dataSet, Driver driver, Map<String, FieldDef> fields,
                        String description);
}
