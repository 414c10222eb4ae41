/*
 * Holds the sort specification and the selected-rows flag. init reads both from storage under keys
 * prefixed with "orderby". validate rejects a missing or empty specification.
 */
package com.solnolix.ide.plugin.transformator.model.impl;

import com.solnolix.ide.plugin.transformator.model.TransformatorParams;
import com.solnolix.util.ObjectStorage;
import com.solnolix.util.Utils;

public class OrderByParams implements TransformatorParams {
	private static final String GROUP = "orderby";
	private static final String ORDER_BY_PROP = "orderby";

	private static final String ORDER_BY_IS_MISSING_MSG = "\"Order By\" is missing";
	private String _orderByStr;
	private boolean _useSelectedDataSet;

	public String getOrderByStr() {
		return _orderByStr;
	}

	@Override
	public void init(ObjectStorage config) {
		// Because group and property are both "orderby", the storage key is "orderbyorderby".
		_orderByStr = config.getString(GROUP + ORDER_BY_PROP);
		_useSelectedDataSet = Utils.str2Boolean(config.getString(
				GROUP + USE_SELECTED_PROP), false);
	}

	@Override
	public boolean useSelectedDataSet() {
		return _useSelectedDataSet;
	}

	@Override
	public String validate() {
		// Returns null, meaning valid, whenever some order text is present; its syntax is left to
		// the sort itself.
		if (!Utils.isNothing(_orderByStr))
			return null;

		return ORDER_BY_IS_MISSING_MSG;
	}
}
