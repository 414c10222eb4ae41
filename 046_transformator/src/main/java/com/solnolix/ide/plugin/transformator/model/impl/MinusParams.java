/*
 * Holds the settings for subtracting a second data set from the current one. init reads the key
 * field list and two selection flags under keys prefixed with "minus". It also reads the second
 * data set as a DataSetTable object. validate requires both the table and the key fields, and it
 * checks the table first.
 */
package com.solnolix.ide.plugin.transformator.model.impl;

import com.solnolix.ide.plugin.transformator.model.TransformatorParams;
import com.solnolix.ide.widget.datasetviewer.view.DataSetTable;
import com.solnolix.util.ObjectStorage;
import com.solnolix.util.Utils;

public class MinusParams implements TransformatorParams {
	private static final String GROUP = "minus";

	private static final String KEYS_PROP = "key";

	private static final String FIELDS_ARE_MISSING_MSG = "The \"Key field(s)\" must be specified.";
	/**
	 * Returned by validate before the key check, so it takes precedence when both are missing.
	 */
	private static final String DATA_SET_IS_MISSING_MSG = "The data set to minus must be specified.";
	private static final String SECOND_DS_PROP = "seconddataset";
	private static final String USE_SELECTED_SECOND_PROP = "useselectedsecond";

	private DataSetTable _dataSetTable;
	private String _keysStr;
	private boolean _useSelectedDataSet;
	private boolean _useSelectedSecondDataSet;

	public DataSetTable getDataSetTable() {
		return _dataSetTable;
	}

	public String getKeysStr() {
		return _keysStr;
	}

	@Override
	public void init(ObjectStorage config) {
		// The key is the group and property joined with no separator: "minuskey".
		_keysStr = config.getString(GROUP + KEYS_PROP);
		_useSelectedDataSet = Utils.str2Boolean(config.getString(
				GROUP + USE_SELECTED_PROP), false);
		_useSelectedSecondDataSet = Utils.str2Boolean(config.getString(GROUP
				+ USE_SELECTED_SECOND_PROP), false);

		// The stored value is the table widget itself; any non-null value of another type throws
		// ClassCastException.
		_dataSetTable = (DataSetTable) config.getValue(GROUP
				+ SECOND_DS_PROP);
	}

	@Override
	public boolean useSelectedDataSet() {
		return _useSelectedDataSet;
	}

	public boolean useSelectedSecondDataSet() {
		return _useSelectedSecondDataSet;
	}

	@Override
	public String validate() {
		if (_dataSetTable == null)
			return DATA_SET_IS_MISSING_MSG;

		// Reached only when a table is present; a null or empty key list fails here.
		if (Utils.isNothing(_keysStr))
			return FIELDS_ARE_MISSING_MSG;

		return null;
	}
}
