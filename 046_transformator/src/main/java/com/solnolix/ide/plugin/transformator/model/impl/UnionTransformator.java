/*
 * Merges the current data set with a second one chosen in the settings by delegating all of the
 * work to CommonEtlUtils.union. The second data set comes from the DataSetTable held in
 * UnionParams, either its selected part or all of it. The rest of the class reports the module's
 * name, vendor and version and its XML settings file.
 */
package com.solnolix.ide.plugin.transformator.model.impl;

import com.solnolix.etl.common.CommonEtlUtils;
import com.solnolix.etl.common.DataSet;
import com.solnolix.ext.ExtUtils;
import com.solnolix.ext.ExtensionModule;
import com.solnolix.ide.plugin.transformator.model.Transformator;

public class UnionTransformator
    extends Transformator<UnionParams>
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
        return "Union";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UnionParams getTransformatorParams()
    {
        return new UnionParams();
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
        return "com/solnolix/ide/plugin/transformator/model/impl/union_config.xml";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DataSet transform(DataSet dataSet, UnionParams params)
        throws Exception
    {
        // The table is dereferenced without a null check, so params must pass UnionParams.validate
        // first. The keys may be empty only when the type is UNION ALL, and the include and
        // exclude strings are passed through as read.
        return CommonEtlUtils.union(dataSet,
                params.useSelectedSecondDataSet() ? params.getDataSetTable()
                    .getSelectedDataSet() : params.getDataSetTable()
                    .getDataSet(), params.getKeysStr(), params.isUnionAll(),
                params.getInclude(), params.getExclude());
    }
}
