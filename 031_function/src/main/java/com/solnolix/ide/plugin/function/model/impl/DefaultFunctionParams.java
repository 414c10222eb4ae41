/*
 * Holds the field list, function name and use-selected flag for one function run. init fills them
 * from storage, each key being getGroupName() plus a suffix, so a subclass that overrides the
 * group name reads its own keys.
 */
package com.solnolix.ide.plugin.function.model.impl;

import com.solnolix.ide.plugin.function.model.FunctionParams;
import com.solnolix.util.ObjectStorage;
import com.solnolix.util.Utils;

/**
 * DefaultFunctionParams
 *
 * <p>Holds default functions parameters.
 *
 */
public class DefaultFunctionParams implements FunctionParams
{
    /**
     * With group "dataset" these give the keys "datasetfields" and "datasetfunction".
     */
    private static final String FIELDS_PROP = "fields";
    private static final String FUNCTION_PROP = "function";

    private boolean _useSelectedDataSet;

    private String _fields;
    private String _function;

    /**
     * @see FunctionParams#getFields()
     */
    @Override
    public String getFields()
    {
        return _fields;
    }

    /**
     * Returns the selected function.
     *
     * @return selected function.
     */
    public String getFunction()
    {
        // DefaultFunctionExecutor.calculate appends this to "calculate" to pick the method, so
        // "DMin" runs calculateDMin.
        return _function;
    }

    /**
     * @see FunctionParams#getGroupName()
     */
    @Override
    public String getGroupName()
    {
        return "dataset";
    }

    /**
     * @see FunctionParams#init(com.solnolix.util.ObjectStorage)
     */
    @Override
    public void init(ObjectStorage storage)
    {
        _fields = storage.getString(getGroupName() + FIELDS_PROP);

        _function = storage.getString(getGroupName() + FUNCTION_PROP);

        // The flag's key is the group name plus "useselected", and false is passed as the default.
        _useSelectedDataSet = Utils.str2Boolean(storage.getString(getGroupName()
                + "useselected"),
                false);
    }

    /**
     * @see FunctionParams#setFields(String)
     */
    @Override
    public void setFields(String value)
    {
        // Only fields has a setter; function and the flag are set by init alone.
        _fields = value;
    }

    /**
     * @see FunctionParams#useSelectedDataSet()
     */
    @Override
    public boolean useSelectedDataSet()
    {
        return _useSelectedDataSet;
    }
}
