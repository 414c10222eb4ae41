/*
 * Holds the settings for joining the current data set with a second one. init reads each value
 * under a key formed by "join" followed by the property name. The second data set arrives as a
 * DataSetTable object rather than text. A flag picks whether that table supplies only its selected
 * rows. validate demands the table and the key fields, while the join type and the include/exclude
 * lists may stay empty.
 */
package com.solnolix.ide.plugin.transformator.model.impl;

import com.solnolix.ide.plugin.transformator.model.TransformatorParams;
import com.solnolix.ide.widget.datasetviewer.view.DataSetTable;
import com.solnolix.util.ObjectStorage;
import com.solnolix.util.Utils;

public class JoinParams implements TransformatorParams {
    private static final String GROUP = "join";

    /**
     * Codes compared against the configured join type; these two fields are public, static and not
     * final.
     */
    public static String INNER = "1";
    public static String OUTER = "2";

    private static final String INCLUDE_PROP = "include";
    private static final String EXCLUDE_PROP = "exclude";
    private static final String SECOND_DS_PROP = "seconddataset";
    private static final String USE_SELECTED_SECOND_PROP = "useselectedsecond";
    private static final String TYPE_PROP = "type";
    private static final String KEYS_PROP = "key";

    private static final String FIELDS_ARE_MISSING_MSG = "The \"Key field(s)\" must be specified.";
    private static final String DATA_SET_IS_MISSING_MSG = "The data set to join with must be specified.";

    private String _include;
    private String _exclude;
    private String _joinType;


    private DataSetTable _dataSetTable;
    private String _keysStr;
    private boolean _useSelectedDataSet;
    /**
     * The second flag controls which rows of the second table are used; the first concerns the
     * current data set.
     */
    private boolean _useSelectedSecondDataSet;

    public DataSetTable getDataSetTable() {
        return _dataSetTable;
    }

    public String getExclude() {
        return _exclude;
    }

    public String getInclude() {
        return _include;
    }

    public String getJoinType() {
        return _joinType;
    }

    public String getKeysStr() {
        return _keysStr;
    }

    @Override
    public void init(ObjectStorage config) {
        // The key here is "jointype"; every other key in init is built the same way.
        _joinType = config.getString(GROUP + TYPE_PROP);

        _include = config.getString(GROUP + INCLUDE_PROP);
        _exclude = config.getString(GROUP + EXCLUDE_PROP);
        _keysStr = config.getString(GROUP + KEYS_PROP);

        _useSelectedDataSet = Utils.str2Boolean(config.getString(GROUP
                + USE_SELECTED_PROP), false);
        _useSelectedSecondDataSet = Utils.str2Boolean(config.getString(GROUP
                + USE_SELECTED_SECOND_PROP), false);

        // The storage holds the widget itself under this key; any non-null value of another type
        // throws ClassCastException.
        _dataSetTable = (DataSetTable) config.getValue(GROUP + SECOND_DS_PROP);
    }

    /**
     * Only "2" gives an outer join; "1", null or any other text gives false.
     */
    public boolean isOuterJoin() {
        return OUTER.equals(_joinType);
    }

    @Override
    public boolean useSelectedDataSet() {
        return _useSelectedDataSet;
    }

    public boolean useSelectedSecondDataSet() {
        return _useSelectedSecondDataSet;
    }

    /**
     * The table is checked first, so when both the table and the keys are missing only the data
     * set message is returned.
     */
    @Override
    public String validate() {
        if (_dataSetTable == null)
            return DATA_SET_IS_MISSING_MSG;

        if (Utils.isNothing(_keysStr))
            return FIELDS_ARE_MISSING_MSG;

        return null;
    }
}
