/*
 * Holds the only Transpose setting, whether to work on the selected part of the data set, read
 * from the "transposeuseselected" storage entry with false passed as the second argument to
 * str2Boolean.
 */
package com.solnolix.ide.plugin.transformator.model.impl;

import com.solnolix.ide.plugin.transformator.model.TransformatorParams;
import com.solnolix.util.ObjectStorage;
import com.solnolix.util.Utils;

/**
 * Implements parameters required for the Transpose transformator.
 */
public class TransposeParams implements TransformatorParams
{
    private boolean _useSelectedDataSet;
    private static final String GROUP = "transpose";

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(ObjectStorage config)
    {
        _useSelectedDataSet =
            Utils.str2Boolean(config.getString(GROUP
                + "useselected"), false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean useSelectedDataSet()
    {
        return _useSelectedDataSet;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String validate()
    {
        // There are no required settings, so validation never reports a problem.
        return null;
    }
}
