package com.solnolix.etl.core.util;

import com.solnolix.etl.common.Variable;
import com.solnolix.etl.core.config.EtlConfig;
import com.solnolix.etl.parser.GenericSqlParser;
import com.solnolix.etl.sql.util.SqlUtils;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.ListHashMap;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers of the ETL engine: variables, putting variables into code, scenario actions.
 */
public final class EtlUtils {
    /**
     * Value of a task's "using" that puts variables into SQL as bind parameters.
     */
    public static final String USING_BIND = "bind";

    private static final Pattern VAR_TOKEN = Pattern.compile("\\{([^{}\\s]+)\\}");
    private static final int MAX_MERGE_PASSES = 5;

    private EtlUtils() {
    }

    /**
     * Adds a variable with the value; an existing one keeps its value unless overwrite is set.
     *
     * @return the variable in the list
     */
    public static Variable addVar(ListHashMap<String, Variable> vars, String name, String value, boolean overwrite) {
        Variable var = getVar(vars, name);

        if (var == null) {
            var = new Variable();
            var.setName(name);
            var.setValue(value);

            vars.put(name, var);
        } else if (overwrite)
            var.setValue(value);

        return var;
    }

    /**
     * @return the name of the file without its folder, the name itself if it has none.
     */
    public static String getFileName(String fileName) {
        return Utils.isNothing(fileName) ? fileName : FilenameUtils.getName(fileName.replace('\\', '/'));
    }

    /**
     * @return the variable with the name (exact, then ignoring case), null if none.
     */
    public static Variable getVar(Map<String, Variable> vars, String name) {
        if (vars == null || name == null)
            return null;

        Variable var = vars.get(name);

        if (var != null)
            return var;

        for (Variable candidate : vars.values())
            if (candidate != null && name.equalsIgnoreCase(candidate.getName()))
                return candidate;

        return null;
    }

    /**
     * @return the value of the variable; the default when there is no such variable or its value
     * is empty.
     */
    public static String getVarValue(ListHashMap<String, Variable> vars, String name, String def) {
        Variable var = getVar(vars, name);

        return var == null || Utils.isNothing(var.getValue()) ? def : var.getValue();
    }

    /**
     * @return true if the action extracts (0 extract, 2 extract and load).
     */
    public static boolean isExtract(int action) {
        return action == EtlConfig.EXTRACT_ACTION || action == EtlConfig.EXTRACT_AND_LOAD_ACTION;
    }

    /**
     * @return true if the action loads (1 load, 2 extract and load).
     */
    public static boolean isLoad(int action) {
        return action == EtlConfig.LOAD_ACTION || action == EtlConfig.EXTRACT_AND_LOAD_ACTION;
    }

    /**
     * Puts variables into code: every {NAME} whose name is a variable (ignoring case), else a
     * value of the configuration, is replaced. With using "bind" it becomes the bind parameter
     * :NAME and the value goes into bindVariables under NAME; otherwise the value is put in as
     * text (null as ""), and values are merged again, so a value may name other variables.
     * Unknown names stay as they are.
     */
    public static String mergeSqlWithVars(EtlConfig config, String sql, String using,
                                          ListHashMap<String, Variable> vars, Map<String, Object> bindVariables) {
        if (Utils.isNothing(sql))
            return sql;

        boolean bind = USING_BIND.equalsIgnoreCase(using) && bindVariables != null;

        String ret = sql;

        for (int pass = 0; pass < MAX_MERGE_PASSES; pass++) {
            Matcher matcher = VAR_TOKEN.matcher(ret);
            StringBuffer out = new StringBuffer();
            boolean changed = false;

            while (matcher.find()) {
                String name = matcher.group(1);
                Variable var = getVar(vars, name);
                Object value;

                if (var != null)
                    value = var.getValue();
                else if (config != null && config.getValue(name) != null)
                    value = config.getValue(name);
                else {
                    matcher.appendReplacement(out, Matcher.quoteReplacement(matcher.group()));
                    continue;
                }

                String replacement;

                if (bind) {
                    String bindName = getBindName(name);

                    bindVariables.put(bindName, value);
                    replacement = ":" + bindName;
                } else
                    replacement = Utils.makeString(value);

                matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
                changed = true;
            }

            matcher.appendTail(out);

            ret = out.toString();

            if (!changed || bind)
                break;
        }

        return ret;
    }

    /**
     * Turns the bind parameters (:NAME, for the names in bindVariables) of SQL into "?" in
     * order. Text in quotes and comments is left alone, and so is "::" (a cast).
     *
     * @return the SQL with "?" and the values in the order of the "?"
     */
    public static TypedKeyValue<String, List<Object>> toPositionalSql(String sql, Map<String, Object> bindVariables) {
        List<Object> values = new ArrayList<Object>();

        if (Utils.isNothing(sql) || bindVariables == null || bindVariables.isEmpty())
            return new TypedKeyValue<String, List<Object>>(sql, values);

        StringBuilder out = new StringBuilder();

        int length = sql.length();
        int index = 0;

        while (index < length) {
            char ch = sql.charAt(index);

            if (ch == '\'' || ch == '"') {
                int end = sql.indexOf(ch, index + 1);

                end = end < 0 ? length : end + 1;

                out.append(sql, index, end);
                index = end;
            } else if (ch == '-' && index + 1 < length && sql.charAt(index + 1) == '-') {
                int end = sql.indexOf('\n', index);

                end = end < 0 ? length : end;

                out.append(sql, index, end);
                index = end;
            } else if (ch == ':' && index + 1 < length && sql.charAt(index + 1) == ':') {
                out.append("::");
                index += 2;
            } else if (ch == ':' && index + 1 < length && isNameChar(sql.charAt(index + 1))) {
                int end = index + 1;

                while (end < length && isNameChar(sql.charAt(end)))
                    end++;

                String name = findKey(bindVariables, sql.substring(index + 1, end));

                if (name != null) {
                    out.append('?');
                    values.add(bindVariables.get(name));
                } else
                    out.append(sql, index, end);

                index = end;
            } else {
                out.append(ch);
                index++;
            }
        }

        return new TypedKeyValue<String, List<Object>>(out.toString(), values);
    }

    /**
     * Runs each statement of a script (split by the generic SQL parser) as a prepared statement,
     * its bind parameters (:NAME) taken from bindVariables. Result sets are not read.
     *
     * @return the number of statements run
     */
    public static int executeScript(Connection con, String script, Map<String, Object> bindVariables)
            throws SQLException {
        int count = 0;

        for (String sql : splitSql(script)) {
            TypedKeyValue<String, List<Object>> positional = toPositionalSql(sql, bindVariables);

            try (PreparedStatement st = prepare(con, positional)) {
                st.execute();
            }

            count++;
        }

        return count;
    }

    /**
     * Runs a query and reads its rows (at most maxRows, all when maxRows is 0 or less); the last
     * element of the list is the names of the columns.
     */
    public static List<Object[]> queryRows(Connection con, String sql, Map<String, Object> bindVariables,
                                           int maxRows) throws SQLException {
        List<Object[]> rows = new ArrayList<Object[]>();

        TypedKeyValue<String, List<Object>> positional = toPositionalSql(sql, bindVariables);

        try (PreparedStatement st = prepare(con, positional); ResultSet rs = st.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();

            int columns = meta.getColumnCount();

            while (rs.next() && (maxRows <= 0 || rows.size() < maxRows)) {
                Object[] row = new Object[columns];

                for (int col = 0; col < columns; col++)
                    row[col] = SqlUtils.getValue(rs, col + 1, meta.getColumnType(col + 1));

                rows.add(row);
            }

            Object[] names = new Object[columns];

            for (int col = 0; col < columns; col++)
                names[col] = meta.getColumnLabel(col + 1);

            rows.add(names);
        }

        return rows;
    }

    /**
     * @return the first column of the first row the query returns, null if none.
     */
    public static Object queryValue(Connection con, String sql, Map<String, Object> bindVariables)
            throws SQLException {
        List<Object[]> rows = queryRows(con, sql, bindVariables, 1);

        return rows.size() > 1 && rows.get(0).length > 0 ? rows.get(0)[0] : null;
    }

    /**
     * @return the statements of a script, split by the generic SQL parser; empty ones left out.
     */
    public static List<String> splitSql(String script) {
        List<String> ret = new ArrayList<String>();

        if (Utils.isNothing(script))
            return ret;

        String[] stmts = new GenericSqlParser().split(script);

        if (stmts != null)
            for (String stmt : stmts)
                if (!Utils.isNothing(stmt) && !Utils.isNothing(stmt.trim()))
                    ret.add(stmt.trim());

        return ret;
    }

    private static PreparedStatement prepare(Connection con, TypedKeyValue<String, List<Object>> positional)
            throws SQLException {
        PreparedStatement st = con.prepareStatement(positional.getKey());

        try {
            List<Object> values = positional.getValue();

            for (int index = 0; index < values.size(); index++)
                st.setObject(index + 1, values.get(index));
        } catch (SQLException ex) {
            st.close();

            throw ex;
        }

        return st;
    }

    private static String findKey(Map<String, Object> map, String name) {
        if (map.containsKey(name))
            return name;

        for (String key : map.keySet())
            if (key.equalsIgnoreCase(name))
                return key;

        return null;
    }

    private static String getBindName(String name) {
        return name.replaceAll("[^A-Za-z0-9_]", "_");
    }

    private static boolean isNameChar(char ch) {
        return Character.isLetterOrDigit(ch) || ch == '_';
    }
}
