package com.solnolix.ide.plugin.transformator.model.impl;

import com.solnolix.ide.plugin.transformator.model.TransformatorParams;
import com.solnolix.ide.widget.datasetviewer.view.DataSetTable;
import com.solnolix.util.ObjectStorage;
import com.solnolix.util.Utils;

/**
 * Implements parameters required for the Union task.
 */
public class UnionParams implements TransformatorParams
{
    /**
     * The string value for the UNION ALL.
     */
    public static String UNION_ALL = "1";

    /**
     * The string value for the UNION.
     */
    public static String UNION = "2";

    private static final String GROUP = "union";

    private static final String INCLUDE_PROP = "include";
    private static final String EXCLUDE_PROP = "exclude";
    private static final String TYPE_PROP = "type";
    private static final String KEYS_PROP = "key";
    private static final String SECOND_DS_PROP = "seconddataset";

    private static final String FIELDS_ARE_MISSING_MSG =
        "For this union type the \"Key field(s)\" must be specified.";
    private static final String DATA_SET_IS_MISSING_MSG =
        "The data set to union with must be specified.";

    private static final String USE_SELECTED_SECOND_PROP =
        "useselectedsecond";

    private String _include;
    private String _exclude;
    private String _unionType;
    private DataSetTable _dataSetTable;
    private String _keysStr;
    private boolean _useSelectedDataSet;
    private boolean _useSelectedSecondDataSet;

    /**
     * Returns the table holding the data set to union with.
     */
    public DataSetTable getDataSetTable()
    {
        return _dataSetTable;
    }

    /**
     * Returns the excluded fields.
     */
    public String getExclude()
    {
        return _exclude;
    }

    /**
     * Returns the included fields.
     */
    public String getInclude()
    {
        return _include;
    }

    /**
     * Returns the key field(s).
     */
    public String getKeysStr()
    {
        return _keysStr;
    }

    /**
     * Returns the union type.
     */
    public String getUnionType()
    {
        return _unionType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(ObjectStorage config)
    {
        // The type is stored as "1" for UNION ALL or "2" for UNION. isUnionAll matches only
        // UNION_ALL, so any other or missing value is treated as plain UNION.
        _unionType = config.getString(GROUP + TYPE_PROP);
        _include = config.getString(GROUP + INCLUDE_PROP);
        _exclude = config.getString(GROUP + EXCLUDE_PROP);
        _keysStr = config.getString(GROUP + KEYS_PROP);
        _useSelectedDataSet =
            Utils.str2Boolean(config.getString(GROUP
                + "useselected"), false);

        // The first flag applies to the main data set. This one chooses between the selected part
        // and the whole of the second table.
        _useSelectedSecondDataSet =
            Utils.str2Boolean(config.getString(GROUP
                + USE_SELECTED_SECOND_PROP), false);

        // The second data set is stored as a table object rather than a string, so it is read with
        // getValue and cast. A value of another type fails here with a ClassCastException.
        _dataSetTable =
            (DataSetTable) config.getValue(GROUP
                + SECOND_DS_PROP);
    }

    /**
     * Returns true if the union type is UNION ALL.
     */
    public boolean isUnionAll()
    {
        return UNION_ALL.equals(_unionType);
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
     * Returns true if the selected part of the second data set is used.
     */
    public boolean useSelectedSecondDataSet()
    {
        return _useSelectedSecondDataSet;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String validate()
    {
        // A missing second table is reported before the key check, so at most one message is
        // returned.
        if (_dataSetTable == null)
            return DATA_SET_IS_MISSING_MSG;

        // Key fields are required only for UNION. UNION ALL accepts an empty key list.
        if (!isUnionAll() && Utils.isNothing(_keysStr))
            return FIELDS_ARE_MISSING_MSG;

        return null;
    }
}
