/*
 * Sorts a data set by the order text in OrderByParams and returns it. The other methods return
 * fixed extension metadata.
 */
package com.solnolix.ide.plugin.transformator.model.impl;

import com.solnolix.etl.common.DataSet;
import com.solnolix.ext.ExtUtils;
import com.solnolix.ext.ExtensionModule;
import com.solnolix.ide.plugin.transformator.model.Transformator;

public class OrderByTransformator extends Transformator<OrderByParams> {

	@Override
	public String getName() {
		return "Order By";
	}

	@Override
	public OrderByParams getTransformatorParams() {
		return new OrderByParams();
	}

	@Override
	public int compareTo(ExtensionModule o) {
		return ExtUtils.compareTo(this, o);
	}

	@Override
	public String getConfigFileName() {
		return null;
	}

	@Override
	public String getXmlConfigFileName() {
		return "com/solnolix/ide/plugin/transformator/model/impl/order_by_config.xml";
	}

	@Override
	public String getDisplayName() {
		return getName();
	}

	@Override
	public String getVendor() {
		return "Solnolix";
	}

	@Override
	public String getVersion() {
		return "3.1";
	}

	@Override
	public DataSet transform(DataSet dataSet, OrderByParams transformatorParams)
			throws Exception {
		// The order text goes to sortByString unparsed. The method returns the same object it was
		// given rather than a copy, so the caller's data set is the one the sort acts on.
		dataSet.sortByString(transformatorParams.getOrderByStr());

		return dataSet;
	}
}
