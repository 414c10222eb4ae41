/*
 * Runs the ETL RemoveDuplicates task row by row over a data set and keeps only the rows it lets
 * through. transform packs the RemoveDupsParams values into named task variables and attaches
 * them, with the input, to a Task. It initialises the task once and then asks it about each row in
 * order. The other members describe the module: a fixed name, vendor and version, and the XML file
 * that defines its settings panel.
 */
package com.solnolix.ide.plugin.transformator.model.impl;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.DataSetData;
import com.solnolix.etl.common.Variable;
import com.solnolix.etl.core.config.EtlConfig;
import com.solnolix.etl.core.engine.Task;
import com.solnolix.etl.core.engine.TaskResult;
import com.solnolix.etl.core.task.common.RemoveDuplicates;
import com.solnolix.etl.core.util.EtlUtils;
import com.solnolix.ext.ExtUtils;
import com.solnolix.ext.ExtensionModule;
import com.solnolix.ide.plugin.transformator.model.Transformator;
import com.solnolix.util.ListHashMap;

/**
 * Removes duplicates from the data set.
 */
public class RemoveDupsTransformator
    extends Transformator<RemoveDupsParams>
{
    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo(ExtensionModule o)
    {
        return ExtUtils.compareTo(this, o);
    }

    /**
     * {@inheritDoc}
     */
    public String getConfigFileName()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public String getDisplayName()
    {
        return getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return "Remove Duplicates";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RemoveDupsParams getTransformatorParams()
    {
        return new RemoveDupsParams();
    }

    /**
     * {@inheritDoc}
     */
    public String getVendor()
    {
        return "Solnolix";
    }

    /**
     * {@inheritDoc}
     */
    public String getVersion()
    {
        return "3.1";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getXmlConfigFileName()
    {
        return "com/solnolix/ide/plugin/transformator/model/impl/remove_dups_config.xml";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DataSet transform(DataSet dataSet, RemoveDupsParams params)
        throws Exception
    {
        RemoveDuplicates onTask = new RemoveDuplicates();
        Task task = new Task();

        // The task reads its settings from these variables, and the boolean flags are passed as
        // the strings "true" or "false".
        ListHashMap<String, Variable> vars = new ListHashMap<String, Variable>();
        EtlUtils.addVar(vars, "KEYS", params.getKeysStr(), false);
        EtlUtils.addVar(vars, "IGNORECASE",
            Boolean.valueOf(params.isIgnoreCase()).toString(), false);
        EtlUtils.addVar(vars, "TRIM",
            Boolean.valueOf(params.isTrim()).toString(), false);
        EtlUtils.addVar(vars, "THIS", "true", true);

        task.setVariables(vars);

        task.setDataSet(dataSet);

        final int rows = dataSet.getRecordCount();

        // An empty data set is returned as the same instance, before any copy is made or the task
        // is initialised.
        if (rows == 0)
            return dataSet;

        // The copy only supplies the structure of the result; its data is replaced below with the
        // kept rows, and this method does not replace the input's data.
        DataSet newDataSet = dataSet.copy();
        DataSetData dataSetData = new DataSetData();

        EtlConfig config = new EtlConfig();

        // init receives the task after its variables and data set are attached, and the same
        // config and task are passed on every row below.
        onTask.init(config, task);

        for (int row = 0; row < rows; row++)
        {
            TaskResult result = onTask.executeInlineTask(config, task, row);

            // Rows whose result is CONTINUE are kept in their original order; for example, with
            // three rows where only row 1 gets a different code, the new data holds rows 0 and 2.
            if (TaskResult.TaskResultCode.CONTINUE == result.getResult())
                dataSetData.add(dataSet.getRecord(row));
        }

        newDataSet.setData(dataSetData);

        return newDataSet;
    }
}
