/*
 * Builds PL/pgSQL text that a load engine runs for each record to set target variables, and keeps
 * a mapping from source keys to newly assigned keys in primary_keys_table. getPk writes a row
 * there pairing the variable's eval name, the new key and the old value, and so does getSerial in
 * the after scope; getFk later reads the new key back by field name and old value. getSerial is
 * listed as a before, after and excluded function, so it branches on the scope. getValue reads
 * large-object fields from external_blobs.
 */
package com.solnolix.etl.core.function.postgres;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.Variable;
import com.solnolix.etl.core.engine.LoadFunctionContext;
import com.solnolix.etl.core.function.DefFunctions;
import com.solnolix.etl.sql.util.SqlUtils;
import com.solnolix.resource.Resource;
import com.solnolix.util.Utils;
import com.solnolix.util.log.Logger;

public class PostgresFunctions extends DefFunctions {

	/**
	 * getBeforeFunctions appends this list to the inherited one, while the after and exclude lists
	 * below are returned as they stand.
	 */
	public static final String[] BEFORE_FUNCTIONS = { "getSerial" };
	public static final String[] AFTER_FUNCTIONS = { "getSerial" };
	public static final String[] EXCLUDE_FUNCTIONS = { "getSerial" };

	/**
	 * A null value yields an empty string, so no assignment is emitted at all.
	 */
	public String assignVar(LoadFunctionContext context, String value)
			throws Exception {
		if (value == null) return "";

		DataSet from = context.getDestination().getDataSet();
		Variable var = context.getVariable();
		return from.getDriver().getVarName(var.getName()) + ":= " + value + ";";
	}

	public String[] getAfterFunctions() {
		return AFTER_FUNCTIONS;
	}

	public String[] getBeforeFunctions() {
		return Utils.concatArrays(super.getBeforeFunctions(), BEFORE_FUNCTIONS);
	}

	public String[] getExcludeFunctions() {
		return EXCLUDE_FUNCTIONS;
	}

	/**
	 * With no old value in the current record, only the default assignment is returned. Otherwise
	 * the lookup replaces it, and with tolerate set, the STRICT select raises NO_DATA_FOUND on
	 * zero rows so the handler falls back to the default assignment.
	 */
	public String getFk(LoadFunctionContext context) {
		DataSet from = context.getDestination().getDataSet();
		Variable var = context.getVariable();
		String varName = var.getEvalName();
		String name = var.getName();
		String codeVarName = from.getDriver().getVarName(name);
		Object fkOldValue = from.getFieldValue(context.getCurrentRecord(), name);
		String result = null;

		if (Utils.isNothing(var.getValue())) {
			result = codeVarName + ":= NULL;\n";
		} else {
			result = codeVarName + ":= " + var.getValue() + ";\n";
		}

		if (fkOldValue != null) {
			String mppSQL = "select pk into "
					+ (var.isTolerate() ? "strict " : "")
					+ codeVarName
					+ " from primary_keys_table where field_name = '"
					+ varName
					+ "' and old_pk = "
					+ toSqlLiteral(fkOldValue)
					+ " limit 1;\n";
			
			if (var.isTolerate()) {
				mppSQL = "begin\n" + mppSQL
						+ "exception\nWHEN NO_DATA_FOUND THEN\n" + result
						+ "end;\n";
			}

			result = mppSQL;
		}
		
		return result;
	}

	public String getPk(LoadFunctionContext context) {
		DataSet from = context.getDestination().getDataSet();
		Variable var = context.getVariable();

		String tableName = var.getTableName().toUpperCase();
		String varName = var.getEvalName();
		String codeVarName = from.getDriver().getVarName(var.getName());
		// The sequence name is the first non-empty of the seq attribute, the sequence attribute
		// and the parameter. SQ_ plus the upper-cased table name is used only when a key is
		// generated, e.g. table orders gives SQ_ORDERS.
		String sequence = var.getAttrValue("seq");
		if (Utils.isNothing(sequence)) {
			sequence = var.getAttrValue("sequence");
		}

		if (Utils.isNothing(sequence)) {
			sequence = var.getParam();
		}

		String oldValue = "NULL";
		String mppSQL = "";

		Object pkOldValue = from.getFieldValue(context.getCurrentRecord(),
				varName);

		// A key is generated and recorded only when the source record has an old value; otherwise
		// the variable is just set to NULL.
		if (pkOldValue != null) {

			oldValue = toSqlLiteral(pkOldValue);

			String seqSQL = var.getCode();

			if (Utils.isNothing(seqSQL)) {
				if (Utils.isNothing(sequence)) {
					sequence = "SQ_" + tableName;
				}

				seqSQL = "   select NEXTVAL('" + sequence + "') into "
						+ codeVarName + ";\n";
			} else {
				// Custom code on the variable replaces the NEXTVAL call and is turned into an
				// assignment to the variable.
				seqSQL = getVarSql("", codeVarName,
						getVarSql(context.getDestination().getVariables(), var,
								from.getDriver(), null), ":=")
						+ ";\n";
			}

			mppSQL += seqSQL + 
				      "insert into primary_keys_table (field_name, pk, old_pk) values('" 
					+ varName + "'," + codeVarName
					+ "," + oldValue + ");\n";
		} else {
			mppSQL = codeVarName + ":= " + oldValue + "; \n";
		}

		return mppSQL;
	}
	
	public String[] getRuntimeFunctions() {
		return null;
	}	
	
	/**
	 * Quotes any value as a SQL string literal and doubles embedded quotes, so a'b becomes 'a''b'
	 * and 42 becomes '42'.
	 */
	private static String toSqlLiteral(Object value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}
	
	public String getSerial(LoadFunctionContext context) throws Exception {

		if (context.getScope() == LoadFunctionContext.BEFORE_SCOPE) {
			// execute before the row is inserted
			return getSerialBefore(context);
		} else if (context.getScope() == LoadFunctionContext.AFTER_SCOPE) {
			// execute after the row is inserted
			return getSerialAfter(context);
		}

		return "";		
	}

	private String getSerialAfter(LoadFunctionContext context) throws Exception {
		Variable var = context.getVariable();
		DataSet from = context.getDestination().getDataSet();

		String varName = var.getEvalName();

		String oldValue = "NULL";
		String mppSQL = null;
		String codeVarName = from.getDriver().getVarName(var.getName());

		String tableName = context.getDestination().getObjectName();

		Object pkOldValue = getVariableValue(context);

		if (pkOldValue != null) {

			oldValue = toSqlLiteral(from.getFieldValue(
					context.getCurrentRecord(), varName));

			// currval returns the value the insert just drew from the column's owned sequence in
			// this session, so this only works after the insert; the column name is lower-cased as
			// PostgreSQL folds unquoted identifiers.
			mppSQL = "select "
					+ "currval(pg_get_serial_sequence('" + tableName + "', '"
					+ varName.toLowerCase() + "'))" + " into " + codeVarName
					+ ";\n";

			mppSQL += "insert into primary_keys_table (field_name, pk, old_pk) values('"
					+ varName
					+ "',"
					+ codeVarName
					+ "," + oldValue + ");\n";

		} else {
			mppSQL = "" + codeVarName + ":= " + oldValue + ";\n";
		}

		return mppSQL;
	}

	private String getSerialBefore(LoadFunctionContext context)
			throws Exception {
		DataSet from = context.getDestination().getDataSet();

		Variable var = context.getVariable();
		String value = getVariableValue(context);
		String posgresVarName = from.getDriver().getVarName(var.getName());
		return getVarSql("", posgresVarName, value, ":=") + ";\n";
	}

	public String getValue(LoadFunctionContext context) throws Exception {
		// Filled in below by text replacement; a missing row leaves the variable NULL through the
		// exception handler.
		final String getBlobSql = "begin \n"
				+ "select {FIELD} into {VAR_NAME} from external_blobs where field_name = '{FIELD_NAME}' and table_name = '{TABLE_NAME}' and pk={PK} limit 1;\n"
				+ "exception\n" + "WHEN NO_DATA_FOUND THEN\n"
				+ "{VAR_NAME}:= NULL;\n" + "end;\n";

		DataSet from = context.getDestination().getDataSet();

		Variable var = context.getVariable();
		String name = var.getName();
		String tableName = from.getTableName();

		String value = "NULL";
		String varValue = "";
		String to = null;

		// With no custom code, the variable reads a large object or takes its own value. With
		// code, getSql of the code is assigned, preceded by assignVar's output unless the record
		// comes from a cursor.
		if (Utils.isNothing(var.getCode())) {
			// check if we are trying to get access to the large objects
			int sqlDataType = 0;

			try {
				sqlDataType = from.getFieldDef(name).getSqlDataType();
			} catch (Exception ex) {
				Logger.log(0, this, Resource.ERROR_GENERAL
						.getValue(), ex);
			}

			if (SqlUtils.isLargeObject(sqlDataType)) {
				Object to_pk = null;
				// The blob key is the row index when no linked variable is named (zero or more
				// only), else the linked field's value; with no key, control falls through to the
				// plain assignment.
				if (Utils.isNothing(var.getLinkedVarName())) {
					if (context.getRow() >= 0)
						to_pk = context.getRow();
				} else
					to_pk = from.getFieldValue(context.getCurrentRecord(), var
							.getLinkedVarName());

				if (to_pk != null) {
					// this is a large object, read it from the external_blobs
					// table
					if (SqlUtils.isClob(sqlDataType))
						to = Utils
								.findAndReplace(getBlobSql, "{FIELD}",
										"clob_field", false);
					else
						to = Utils.findAndReplace(getBlobSql, "{FIELD}",
								"blob_field", false);

					to = Utils.findAndReplace(to, "{FIELD_NAME}", name, false);
					to = Utils.findAndReplace(to, "{TABLE_NAME}", tableName,
							false);
					to = Utils.findAndReplace(to, "{PK}", toSqlLiteral(to_pk),
							false);
					to = Utils.findAndReplace(to, "{VAR_NAME}", from
							.getDriver().getVarName(name), false);

					return to;
				}
			}

			value = getVariableValue(context);
		} else {
			if (!context.isFromCursor())
				varValue = assignVar(context);
			value = getSql(var.getCode());
		}

		return varValue + from.getDriver().getVarName(var.getName()) + ":= "
				+ value + ";\n";
	}	
}
