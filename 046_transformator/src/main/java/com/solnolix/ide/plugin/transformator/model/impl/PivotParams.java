/*
 * Holds the settings of the pivot and denormalise step. Its settings include the group-by keys,
 * case and trim handling, include/exclude lists, calculated fields, a maximum field count and a
 * leading field. init reads them all under keys prefixed with "denormalize". Missing booleans and
 * numbers fall back to the defaults passed to the Utils readers. validate accepts any setup in
 * which at least one of keys, include, exclude or calculated fields is given.
 */
package com.solnolix.ide.plugin.transformator.model.impl;

import com.solnolix.ide.plugin.transformator.model.TransformatorParams;
import com.solnolix.util.ObjectStorage;
import com.solnolix.util.Utils;

public class PivotParams implements TransformatorParams {
	/**
	 * Prefixes every key, so for example the denormalise flag is read from
	 * "denormalizedenormalize".
	 */
	private static final String GROUP = "denormalize";
	private static final String KEYS_PROP = "key";
	private static final String CASE_PROP = "ignorecase";
	private static final String TRIM_PROP = "trim";
	private static final String DENORMALIZE_PROP = "denormalize";
	private static final String INCLUDE_PROP = "include";
	private static final String EXCLUDE_PROP = "exclude";
	private static final String MAX_FIELDS_PROP = "max";
	private static final String LEADING_FIELD_PROP = "leading";
	private static final String CALCULATED_FIELDS_PROP = "fields";

	private static final String FIELDS_ARE_MISSING_MSG = "Either \"Group By Field(s)\" or \"Fields to Display\" should be specified.";
	private static final String WRONG_DENORLIZE_PARAMS_MSG = "In order to denormilize data set the \"Group By Field(s)\" must be specified.";

	private String _keysStr;
	private boolean _ignoreCase;
	private boolean _isTrim;
	private boolean _isDenormalize;
	private String _include;
	private String _exclude;
	/**
	 * Set from text in init; -1 when the value is absent or unparsable per the fallback passed
	 * there.
	 */
	private int _maxFields;
	private String _leadingField;
	private String _fields;
	private boolean _useSelectedDataSet;

	public PivotParams() {
	}

	public String getCalculatedFields() {
		return _fields;
	}

	public String getExclude() {
		return _exclude;
	}

	public String getInclude() {
		return _include;
	}

	public String getKeysStr() {
		return _keysStr;
	}

	public String getLeadingField() {
		return _leadingField;
	}

	public int getMaxFields() {
		return _maxFields;
	}

	@Override
	public void init(ObjectStorage config) {
		_keysStr = config.getString(GROUP + KEYS_PROP);
		// Case and trim handling get true as the fallback, unlike the denormalise and selection
		// flags, which get false.
		_ignoreCase = Utils.str2Boolean(config.getString(GROUP
				+ CASE_PROP), true);
		_isTrim = Utils.str2Boolean(config.getString(GROUP
				+ TRIM_PROP), true);
		_isDenormalize = Utils.str2Boolean(config.getString(
				GROUP + DENORMALIZE_PROP), false);

		_include = config.getString(GROUP + INCLUDE_PROP);
		_exclude = config.getString(GROUP + EXCLUDE_PROP);
		_leadingField = config.getString(GROUP + LEADING_FIELD_PROP);
		_fields = config.getString(GROUP + CALCULATED_FIELDS_PROP);

		// -1 is the fallback, and it is passed to the Pivot task unchanged as "-1".
		_maxFields = Utils.str2Int(config
				.getString(GROUP + MAX_FIELDS_PROP), -1);

		_useSelectedDataSet = Utils.str2Boolean(config.getString(
				GROUP + USE_SELECTED_PROP), false);
	}

	public boolean isDenormalize() {
		return _isDenormalize;
	}

	public boolean isIgnoreCase() {
		return _ignoreCase;
	}

	public boolean isTrim() {
		return _isTrim;
	}

	@Override
	public boolean useSelectedDataSet() {
		return _useSelectedDataSet;
	}

	@Override
	public String validate() {
		// Fails only when keys, exclude, include and calculated fields are all empty. Keys are
		// already empty inside this branch, so the denormalise flag alone picks the message. For
		// example, with everything empty and denormalise on, the denormalise message is returned;
		// with include set and denormalise on but no keys, null is returned.
		if (Utils.isNothing(_keysStr) && Utils.isNothing(_exclude)
				&& Utils.isNothing(_include) && Utils.isNothing(_fields)) {
			if (_isDenormalize && Utils.isNothing(_keysStr))
				return WRONG_DENORLIZE_PARAMS_MSG;

			return FIELDS_ARE_MISSING_MSG;
		}

		return null;
	}
}
