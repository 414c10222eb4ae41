/*
 * Keeps only the rows of a data set that satisfy the user's condition. It does this by running the
 * ETL Filter task inline, one row at a time. The condition from FilterParams becomes the CONDITION
 * variable of a throwaway Task bound to the input data set. Rows whose result is CONTINUE are
 * collected into a new DataSetData, which becomes the data of a copy of the input. The other
 * methods return fixed extension metadata.
 */
package com.solnolix.ide.plugin.transformator.model.impl;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.DataSetData;
import com.solnolix.etl.common.Variable;
import com.solnolix.etl.core.config.EtlConfig;
import com.solnolix.etl.core.engine.Task;
import com.solnolix.etl.core.engine.TaskResult;
import com.solnolix.etl.core.task.common.Filter;
import com.solnolix.etl.core.util.EtlUtils;
import com.solnolix.ext.ExtUtils;
import com.solnolix.ext.ExtensionModule;
import com.solnolix.ide.plugin.transformator.model.Transformator;
import com.solnolix.util.ListHashMap;

public class FilterTransformator extends Transformator<FilterParams> {

    @Override
    public String getName() {
        return "Filter";
    }

    @Override
    public FilterParams getTransformatorParams() {
        return new FilterParams();
    }

    @Override
    public int compareTo(ExtensionModule o) {
        return ExtUtils.compareTo(this, o);
    }

    @Override
    public String getConfigFileName() {
        return null;
    }

    @Override
    public String getXmlConfigFileName() {
        return "com/solnolix/ide/plugin/transformator/model/impl/filter_config.xml";
    }

    @Override
    public String getDisplayName() {
        return getName();
    }

    @Override
    public String getVendor() {
        return "Solnolix";
    }

    @Override
    public String getVersion() {
        return "3.1";
    }


    @Override
    public DataSet transform(DataSet dataSet, FilterParams transformatorParams) throws Exception {
        Filter onTask = new Filter();
        Task task = new Task();
        ListHashMap<String, Variable> vars = new ListHashMap<String, Variable>();
        // The condition string is passed to Filter as the CONDITION variable, and THIS is set to
        // the literal "true".
        EtlUtils.addVar(vars, "CONDITION", transformatorParams.getConds(), false);
        EtlUtils.addVar(vars, "THIS", "true", true);
        task.setVariables(vars);
        task.setDataSet(dataSet);

        int rows = dataSet.getRecordCount();

        // An empty data set is returned as the same object, before Filter is initialised or
        // anything is copied.
        if (rows == 0)
            return dataSet;

        EtlConfig config = new EtlConfig();
        onTask.init(config, task);

        // The copy keeps the input's structure; its rows are replaced at the end with only the
        // kept ones.
        DataSet newDataSet = dataSet.copy();

        DataSetData dataSetData = new DataSetData();

        for (int row = 0; row < rows; row++) {
            TaskResult result = onTask.executeInlineTask(config, task, row);

            // Rows are tested and added in index order, so if rows 1 and 3 of 5 return CONTINUE,
            // the result holds those 2 records in that order.
            if (TaskResult.TaskResultCode.CONTINUE.equals(result.getResult()))
                dataSetData.add(dataSet.getRecord(row));
        }

        newDataSet.setData(dataSetData);

        return newDataSet;
    }
}
