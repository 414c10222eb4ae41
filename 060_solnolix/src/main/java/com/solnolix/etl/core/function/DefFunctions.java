package com.solnolix.etl.core.function;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.Variable;
import com.solnolix.etl.core.engine.LoadFunctionContext;
import com.solnolix.etl.driver.Driver;
import com.solnolix.util.ListHashMap;
import com.solnolix.util.Utils;

import java.util.Map;

/**
 * Load functions: methods, named by a variable of a destination, that give the code which sets
 * the variable for the record being loaded. A subclass adds the functions of a database; this
 * class holds the helpers they share and names no functions of its own.
 */
public class DefFunctions {
    private static final String[] NONE = {};

    /**
     * @return the code that sets the variable to the value the record holds for it.
     */
    public String assignVar(LoadFunctionContext context) throws Exception {
        DataSet from = context.getDestination().getDataSet();

        return getVarSql("", from.getDriver().getVarName(context.getVariable().getName()),
                getVariableValue(context), ":=") + ";\n";
    }

    /**
     * @return the functions that run after the record is written.
     */
    public String[] getAfterFunctions() {
        return NONE;
    }

    /**
     * @return the functions that run before the record is written.
     */
    public String[] getBeforeFunctions() {
        return NONE;
    }

    /**
     * @return the functions that are left out of the record's values.
     */
    public String[] getExcludeFunctions() {
        return NONE;
    }

    /**
     * @return the functions that run while the data is read.
     */
    public String[] getRuntimeFunctions() {
        return NONE;
    }

    /**
     * @return the code as an expression: a query in parentheses, anything else as it is.
     */
    public String getSql(String code) {
        if (Utils.isNothing(code))
            return "NULL";

        String sql = code.trim();

        while (sql.endsWith(";"))
            sql = sql.substring(0, sql.length() - 1).trim();

        return sql.toLowerCase().startsWith("select") || sql.toLowerCase().startsWith("with") ?
                "(" + sql + ")" : sql;
    }

    /**
     * @return prefix + name + operator + " " + value; a null value is NULL.
     */
    public String getVarSql(String prefix, String name, String value, String operator) {
        return Utils.makeString(prefix) + name + operator + " " + (value != null ? value : "NULL");
    }

    /**
     * @return the code of the variable as an expression, every {NAME} of another variable of the
     * list replaced by that variable's name in the driver's code (or by :NAME, its value put in
     * bindVariables, when bindVariables is given).
     */
    public String getVarSql(ListHashMap<String, Variable> variables, Variable var, Driver driver,
                            Map<String, Object> bindVariables) {
        String code = var.getCode();

        if (Utils.isNothing(code))
            return "NULL";

        if (variables != null)
            for (Variable other : variables.values()) {
                String token = "{" + other.getName() + "}";

                if (!code.contains(token))
                    continue;

                if (bindVariables != null) {
                    bindVariables.put(other.getName(), other.getValue());
                    code = code.replace(token, ":" + other.getName());
                } else
                    code = code.replace(token, driver != null ? driver.getVarName(other.getName()) : other.getName());
            }

        return getSql(code);
    }

    /**
     * @return the value the record holds for the variable (the field named by its evaluation
     * name) as an SQL literal: a number as it is, anything else quoted; null if there is none.
     */
    public String getVariableValue(LoadFunctionContext context) {
        DataSet from = context.getDestination().getDataSet();
        Variable var = context.getVariable();

        Object value = context.getCurrentRecord() != null && from != null ?
                from.getFieldValue(context.getCurrentRecord(), var.getEvalName()) : null;

        if (value == null)
            value = var.getValue();

        if (value == null)
            return null;

        if (value instanceof Number)
            return value.toString();

        return "'" + value.toString().replace("'", "''") + "'";
    }
}
