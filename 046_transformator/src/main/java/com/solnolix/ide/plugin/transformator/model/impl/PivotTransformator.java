/*
 * Pivots or denormalises a data set with the ETL Pivot task. Every PivotParams setting goes into
 * the task as a string variable. The task runs once over the whole data set as a post task rather
 * than row by row. An empty data set is returned unchanged. Otherwise the task's result data set
 * receives the input's properties and becomes the return value, and the other methods return fixed
 * extension metadata.
 */
package com.solnolix.ide.plugin.transformator.model.impl;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.Variable;
import com.solnolix.etl.core.config.EtlConfig;
import com.solnolix.etl.core.engine.Task;
import com.solnolix.etl.core.engine.TaskResult;
import com.solnolix.etl.core.task.common.Pivot;
import com.solnolix.etl.core.util.EtlUtils;
import com.solnolix.ext.ExtUtils;
import com.solnolix.ext.ExtensionModule;
import com.solnolix.ide.plugin.transformator.model.Transformator;
import com.solnolix.util.ListHashMap;

public class PivotTransformator extends Transformator<PivotParams> {

	@Override
	public String getName() {
		return "Pivot";
	}

	@Override
	public PivotParams getTransformatorParams() {
		return new PivotParams();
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
		return "com/solnolix/ide/plugin/transformator/model/impl/pivot_config.xml";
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
	public DataSet transform(DataSet dataSet, PivotParams transformatorParams)
			throws Exception {
		Pivot onTask = new Pivot();
		Task task = new Task();

		ListHashMap<String, Variable> vars = new ListHashMap<String, Variable>();
		EtlUtils.addVar(vars, "KEYS", transformatorParams.getKeysStr(), false);
		// Booleans are passed as "true" or "false" text, since every variable here is a string.
		EtlUtils.addVar(vars, "IGNORECASE", Boolean.valueOf(
				transformatorParams.isIgnoreCase()).toString(), false);
		EtlUtils.addVar(vars, "TRIM", Boolean.valueOf(
				transformatorParams.isTrim()).toString(), false);
		EtlUtils.addVar(vars, "DENORMALIZE", Boolean.valueOf(
				transformatorParams.isDenormalize()).toString(), false);
		EtlUtils.addVar(vars, "INCLUDE", transformatorParams.getInclude(), false);
		EtlUtils.addVar(vars, "EXCLUDE", transformatorParams.getExclude(), false);
		EtlUtils.addVar(vars, "FIELDS", transformatorParams.getCalculatedFields(), false);

		// The int is turned into its decimal text, e.g. 10 becomes "10" and the default becomes
		// "-1".
		EtlUtils.addVar(vars, "MAX", String.valueOf(transformatorParams
				.getMaxFields()), false);
		EtlUtils.addVar(vars, "LEADING", transformatorParams.getLeadingField(),
				false);

		task.setVariables(vars);
		task.setDataSet(dataSet);
		int rows = dataSet.getRecordCount();

		// Variables and the data set are bound before this check, but with zero rows the task
		// never runs and the input itself is returned.
		if (rows == 0)
			return dataSet;

		EtlConfig config = new EtlConfig();

		// The data set is passed explicitly as well as through the task, and the pivoted rows come
		// back in the result rather than in the input.
		TaskResult result = onTask.executePostTask(config, task, dataSet);
		// Carries the input's properties over to the new data set before it replaces the input for
		// the caller.
		result.getDataSet().copyPropertiesFrom(dataSet);

		return result.getDataSet();
	}
}
