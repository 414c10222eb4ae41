/*
 * Transposes a whole data set by handing it to the ETL Transpose task in a single post-task call
 * rather than row by row. The parameters object carries no transpose options, so transform does
 * not read it. The other members give the module name, vendor and version, and the XML settings
 * file.
 */
package com.solnolix.ide.plugin.transformator.model.impl;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.core.config.EtlConfig;
import com.solnolix.etl.core.engine.Task;
import com.solnolix.etl.core.engine.TaskResult;
import com.solnolix.etl.core.task.common.Transpose;
import com.solnolix.ext.ExtUtils;
import com.solnolix.ext.ExtensionModule;
import com.solnolix.ide.plugin.transformator.model.Transformator;

/**
 * Transposes given data set.
 */
public class TransposeTransformator
    extends Transformator<TransposeParams>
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
        return "Transpose";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TransposeParams getTransformatorParams()
    {
        return new TransposeParams();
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
        return "com/solnolix/ide/plugin/transformator/model/impl/transpose_config.xml";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DataSet transform(DataSet dataSet, TransposeParams params)
        throws Exception
    {
        Transpose onTask = new Transpose();
        Task task = new Task();

        task.setDataSet(dataSet);

        final int rows = dataSet.getRecordCount();

        // An empty input is returned unchanged, without initialising the task.
        if (rows == 0)
            return dataSet;

        EtlConfig config = new EtlConfig();
        onTask.init(config, task);

        // The task must first be initialised with the same config and task; the transposed rows
        // come back as the result's data set.
        TaskResult result = onTask.executePostTask(config, task, dataSet);

        // Copies the input's properties onto the returned data set so the output carries them as
        // well.
        result.getDataSet().copyPropertiesFrom(dataSet);

        return result.getDataSet();
    }
}
