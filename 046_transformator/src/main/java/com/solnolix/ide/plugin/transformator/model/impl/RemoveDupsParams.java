/*
 * Holds the Remove Duplicates settings read from an ObjectStorage: a key-field string plus case,
 * trim and selected-rows flags. init must run before the getters or validate, because every field
 * keeps its Java default until then; RemoveDupsTransformator reads these values when it builds its
 * task variables.
 */
package com.solnolix.ide.plugin.transformator.model.impl;

import com.solnolix.ide.plugin.transformator.model.TransformatorParams;
import com.solnolix.util.ObjectStorage;
import com.solnolix.util.Utils;

/**
 * Implements parameters required for the Remove Duplicates transformator.
 */
public class RemoveDupsParams implements TransformatorParams
{
    /**
     * The group is joined to each property name with no separator, so the keys looked up are, for
     * example, "removedupskey" and "removedupsignorecase".
     */
    private static final String GROUP = "removedups";

    private static final String KEYS_PROP = "key";
    private static final String CASE_PROP = "ignorecase";
    private static final String TRIM_PROP = "trim";
    private static final String KEYS_IS_MISSING_MSG =
        "\"Key field(s)\" is missing";

    private String _keysStr;
    private boolean _ignoreCase;
    private boolean _isTrim;
    private boolean _useSelectedDataSet;

    /**
     * Returns the key field(s).
     */
    public String getKeysStr()
    {
        return _keysStr;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(ObjectStorage config)
    {
        _keysStr = config.getString(GROUP + KEYS_PROP);
        // Both of these flags pass true as the second argument to str2Boolean, while the
        // selected-rows flag below passes false.
        _ignoreCase = Utils.str2Boolean(config.getString(GROUP
            + CASE_PROP), true);

        _isTrim = Utils.str2Boolean(config.getString(GROUP
            + TRIM_PROP), true);

        _useSelectedDataSet =
            Utils.str2Boolean(config.getString(GROUP
                + "useselected"), false);
    }

    /**
     * Returns true if the case is ignored when comparing keys.
     */
    public boolean isIgnoreCase()
    {
        return _ignoreCase;
    }

    /**
     * Returns true if the key values are trimmed when comparing.
     */
    public boolean isTrim()
    {
        return _isTrim;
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
        // Returns null when the key string has content and the missing-key message otherwise; no
        // other setting is checked.
        if (!Utils.isNothing(_keysStr))
            return null;

        return KEYS_IS_MISSING_MSG;
    }
}
