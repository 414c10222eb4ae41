package com.solnolix.ide.widget.datasetviewer.view;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.driver.Driver;
import com.solnolix.ui.common.Table;

/**
 * The <code>DataSetTable</code> interface.
 */
public interface DataSetTable extends Table, IDataSetGrid {

    /**
     * Gets data set.
     *
     * @return the data set.
     */
    DataSet getDataSet();

    /**
     * Driver that goes with this table's data set, for callers that need more than the rows.
     */
    Driver getDriver();

    /**
     * Gets selected data set.
     *
     * @return the selected data set.
     */
    DataSet getSelectedDataSet();

    String getTableName();

    /**
     * Sets data set.
     *
     * @param value the data set.
     */
    void setDataSet(DataSet value);
}
