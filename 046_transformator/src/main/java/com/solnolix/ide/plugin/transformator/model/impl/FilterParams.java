/*
 * Holds the settings of the row filter: the condition text and whether only selected rows are
 * used. init reads both from the storage under keys prefixed with "filter". validate rejects an
 * empty condition.
 */
package com.solnolix.ide.plugin.transformator.model.impl;

import com.solnolix.ide.plugin.transformator.model.TransformatorParams;
import com.solnolix.util.ObjectStorage;
import com.solnolix.util.Utils;

public class FilterParams implements TransformatorParams {

    private static final String GROUP = "filter";
    private static final String CONDS_PROP = "conditions";

    private static final String CONDS_IS_MISSING_MSG = "\"Conditions\" are missing";
    private String _conds;
    private boolean _useSelectedDataSet;

    public FilterParams() {
    }

    public String getConds() {
        return _conds;
    }

    @Override
    public void init(ObjectStorage config) {
        // The key is the two constants joined with no separator, "filterconditions".
        _conds = config.getString(GROUP + CONDS_PROP);
        // The reader passes false as the fallback for this flag.
        _useSelectedDataSet = Utils.str2Boolean(config.getString(GROUP
                + USE_SELECTED_PROP), false);
    }

    @Override
    public boolean useSelectedDataSet() {
        return _useSelectedDataSet;
    }

    @Override
    public String validate() {
        // Returns null when a condition is present; a null or empty condition yields the message.
        if (!Utils.isNothing(_conds))
            return null;

        return CONDS_IS_MISSING_MSG;
    }
}
