/*
 * Joins the file node editor with a data set table, exposing condition and order-by text and the
 * selected tab index.
 */
package com.solnolix.ide.node.file.view;

import com.solnolix.etl.common.DataSet;
import com.solnolix.ide.widget.datasetviewer.view.DataSetTable;
import com.solnolix.util.TypedKeyValue;

import java.util.List;

public interface FileNodeAliasEditor extends FileNodeEditor, DataSetTable {

    String getConditions();

    String getOrderBy();

    /**
     * Each entry pairs a String key with one DataSet.
     */
    void setData(List<TypedKeyValue<String, DataSet>> resultset);

    int getSelectedTabIndex();
}
