/*
 * Removes from the input data set the rows matched in a second data set. The second set comes from
 * the DataSetTable in MinusParams. The matching is done by CommonEtlUtils.minus on the configured
 * key fields. The other methods return fixed extension metadata.
 */
package com.solnolix.ide.plugin.transformator.model.impl;

import com.solnolix.etl.common.CommonEtlUtils;
import com.solnolix.etl.common.DataSet;
import com.solnolix.ext.ExtUtils;
import com.solnolix.ext.ExtensionModule;
import com.solnolix.ide.plugin.transformator.model.Transformator;

public class MinusTransformator extends Transformator<MinusParams> {

	@Override
	public String getName() {
		return "Minus";
	}

	@Override
	public MinusParams getTransformatorParams() {
		return new MinusParams();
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
		return "com/solnolix/ide/plugin/transformator/model/impl/minus_config.xml";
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
	public DataSet transform(DataSet dataSet, MinusParams transformatorParams)
			throws Exception {
		// With useSelectedSecondDataSet true, only the table's selected rows are subtracted;
		// otherwise its whole data set is. A null table, which validate reports, makes this throw
		// a NullPointerException.
		return CommonEtlUtils
				.minus(dataSet, transformatorParams.useSelectedSecondDataSet() ? transformatorParams
						.getDataSetTable().getSelectedDataSet()
						: transformatorParams.getDataSetTable().getDataSet(),
						transformatorParams.getKeysStr());
	}
}
