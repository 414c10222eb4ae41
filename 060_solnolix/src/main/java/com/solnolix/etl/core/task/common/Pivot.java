package com.solnolix.etl.core.task.common;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.DataSetData;
import com.solnolix.etl.common.DataSetRecord;
import com.solnolix.etl.common.FieldDef;
import com.solnolix.etl.core.config.EtlConfig;
import com.solnolix.etl.core.engine.Scenario;
import com.solnolix.etl.core.engine.Task;
import com.solnolix.etl.core.engine.TaskResult;
import com.solnolix.etl.core.task.OnTask;
import com.solnolix.etl.core.util.EtlUtils;
import com.solnolix.util.Utils;

import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Pivots or denormalizes the data set, one output record per group of records with the same
 * key. Variables:
 * <ul>
 * <li>KEYS: the fields of the key (comma separated; none makes one group of every record),
 * compared ignoring case when IGNORECASE and trimmed when TRIM (both true by default);</li>
 * <li>INCLUDE / EXCLUDE: the value fields (by default every field that is not a key) to take
 * or to leave out;</li>
 * <li>DENORMALIZE "true": the value fields of the n-th record of a group become the fields
 * NAME_n (at most MAX records per group when MAX is above 0);</li>
 * <li>otherwise, with LEADING set: the value of the leading field names the output fields
 * (VALUE, or VALUE_NAME when there are several value fields) that take the values of the record
 * with that value; without LEADING: the values of the group's first record;</li>
 * <li>FIELDS: calculated fields, "NAME=function(FIELD)" separated by commas, the function being
 * count, sum, min, max, avg, first or last over the group.</li>
 * </ul>
 */
public class Pivot extends OnTask {
    public static final String KEYS_VAR = "KEYS";
    public static final String IGNORECASE_VAR = "IGNORECASE";
    public static final String TRIM_VAR = "TRIM";
    public static final String DENORMALIZE_VAR = "DENORMALIZE";
    public static final String INCLUDE_VAR = "INCLUDE";
    public static final String EXCLUDE_VAR = "EXCLUDE";
    public static final String FIELDS_VAR = "FIELDS";
    public static final String MAX_VAR = "MAX";
    public static final String LEADING_VAR = "LEADING";

    @Override
    public TaskResult executePostTask(EtlConfig config, Task task, DataSet dataSet, Scenario scenario) throws Exception {
        if (dataSet == null || dataSet.getFieldCount() == 0)
            return new TaskResult(dataSet);

        boolean ignoreCase = Utils.str2Bool(EtlUtils.getVarValue(task.getVariables(), IGNORECASE_VAR, null), true);
        boolean trim = Utils.str2Bool(EtlUtils.getVarValue(task.getVariables(), TRIM_VAR, null), true);
        boolean denormalize = Utils.str2Bool(EtlUtils.getVarValue(task.getVariables(), DENORMALIZE_VAR, null), false);
        int max = Utils.str2Int(EtlUtils.getVarValue(task.getVariables(), MAX_VAR, null), -1);

        int[] keys = getFieldIndexes(dataSet, EtlUtils.getVarValue(task.getVariables(), KEYS_VAR, null), false);
        int leading = indexOf(dataSet, EtlUtils.getVarValue(task.getVariables(), LEADING_VAR, null));

        List<Integer> values = getValueFields(dataSet, keys, leading,
                EtlUtils.getVarValue(task.getVariables(), INCLUDE_VAR, null),
                EtlUtils.getVarValue(task.getVariables(), EXCLUDE_VAR, null));

        // groups in the order of their first record
        Map<String, List<DataSetRecord>> groups = new LinkedHashMap<String, List<DataSetRecord>>();

        for (int row = 0; row < dataSet.getRecordCount(); row++) {
            DataSetRecord record = dataSet.getRecord(row);

            groups.computeIfAbsent(getKey(record, keys, ignoreCase, trim), k -> new ArrayList<DataSetRecord>()).add(record);
        }

        DataSet ret = new DataSet();
        ret.setName(dataSet.getName());
        ret.setDriver(dataSet.getDriver());

        for (int key : keys)
            ret.addField(copyField(dataSet.getFieldDef(key), dataSet.getFieldDef(key).getName()));

        // the output fields of the values: (name, (input field, group position or leading value))
        List<Object[]> columns = new ArrayList<Object[]>();

        if (denormalize) {
            int size = 0;

            for (List<DataSetRecord> group : groups.values())
                size = Math.max(size, group.size());

            if (max > 0)
                size = Math.min(size, max);

            for (int pos = 0; pos < size; pos++)
                for (int value : values)
                    columns.add(new Object[]{dataSet.getFieldDef(value).getName() + "_" + (pos + 1), value, pos});
        } else if (leading >= 0) {
            List<String> leadingValues = new ArrayList<String>();

            for (int row = 0; row < dataSet.getRecordCount(); row++) {
                String value = Utils.makeString(dataSet.getRecord(row).get(leading));

                if (!leadingValues.contains(value))
                    leadingValues.add(value);
            }

            for (String leadingValue : leadingValues)
                for (int value : values)
                    columns.add(new Object[]{values.size() == 1 ? leadingValue :
                            leadingValue + "_" + dataSet.getFieldDef(value).getName(), value, leadingValue});
        } else
            for (int value : values)
                columns.add(new Object[]{dataSet.getFieldDef(value).getName(), value, 0});

        for (Object[] column : columns)
            ret.addField(copyField(dataSet.getFieldDef((Integer) column[1]), (String) column[0]));

        List<String[]> calculated = getCalculatedFields(EtlUtils.getVarValue(task.getVariables(), FIELDS_VAR, null));

        for (String[] field : calculated) {
            FieldDef fieldDef = new FieldDef();
            fieldDef.setName(field[0]);

            int source = indexOf(dataSet, field[2]);
            boolean numeric = "count".equals(field[1]) || "sum".equals(field[1]) || "avg".equals(field[1]);

            fieldDef.setSqlDataType(numeric ? Types.NUMERIC : source >= 0 ?
                    dataSet.getFieldDef(source).getSqlDataType() : Types.VARCHAR);

            ret.addField(fieldDef);
        }

        DataSetData data = new DataSetData();

        for (List<DataSetRecord> group : groups.values()) {
            DataSetRecord first = group.get(0);
            DataSetRecord record = new DataSetRecord();

            for (int key : keys)
                record.add(first.get(key));

            for (Object[] column : columns) {
                int value = (Integer) column[1];

                DataSetRecord from = null;

                if (denormalize)
                    from = (Integer) column[2] < group.size() ? group.get((Integer) column[2]) : null;
                else if (leading >= 0) {
                    for (DataSetRecord candidate : group)
                        if (column[2].equals(Utils.makeString(candidate.get(leading))))
                            from = candidate;
                } else
                    from = first;

                record.add(from != null ? from.get(value) : null);
            }

            for (String[] field : calculated)
                record.add(calculate(field[1], indexOf(dataSet, field[2]), group));

            data.add(record);
        }

        ret.setData(data);

        return new TaskResult(ret);
    }

    @Override
    public String getTitle(Task task) {
        return "Pivoting the data set";
    }

    /**
     * @return the indexes of the named fields (comma separated, any case); when the list is empty,
     * every field if all is set, else none
     */
    static int[] getFieldIndexes(DataSet dataSet, String names, boolean all) throws Exception {
        List<Integer> ret = new ArrayList<Integer>();

        if (Utils.isNothing(names)) {
            if (all)
                for (int col = 0; col < dataSet.getFieldCount(); col++)
                    ret.add(col);
        } else
            for (String name : names.split(",")) {
                if (Utils.isNothing(name.trim()))
                    continue;

                int index = indexOf(dataSet, name.trim());

                if (index < 0)
                    throw new Exception(Utils.format("Field %1 is not in %2",
                            new String[]{name.trim(), dataSet.getName()}));

                ret.add(index);
            }

        int[] indexes = new int[ret.size()];

        for (int index = 0; index < indexes.length; index++)
            indexes[index] = ret.get(index);

        return indexes;
    }

    /**
     * @return the key of the record: its values at the indexes, joined.
     */
    static String getKey(DataSetRecord record, int[] keys, boolean ignoreCase, boolean trim) {
        StringBuilder key = new StringBuilder();

        for (int index : keys) {
            String value = index < record.size() ? Utils.makeString(record.get(index)) : "";

            if (trim)
                value = value.trim();

            if (ignoreCase)
                value = value.toLowerCase();

            key.append(value.length()).append(':').append(value).append('|');
        }

        return key.toString();
    }

    /**
     * @return the index of the field with the name (any case), -1 if none.
     */
    static int indexOf(DataSet dataSet, String name) {
        if (Utils.isNothing(name))
            return -1;

        for (int col = 0; col < dataSet.getFieldCount(); col++)
            if (name.trim().equalsIgnoreCase(dataSet.getFieldDef(col).getName()))
                return col;

        return -1;
    }

    private static Object calculate(String function, int field, List<DataSetRecord> group) {
        if ("count".equals(function))
            return group.size();

        if (field < 0)
            return null;

        if ("first".equals(function))
            return group.get(0).get(field);

        if ("last".equals(function))
            return group.get(group.size() - 1).get(field);

        Object ret = null;
        double sum = 0;
        int count = 0;

        for (DataSetRecord record : group) {
            Object value = record.get(field);

            if (value == null)
                continue;

            if ("min".equals(function) || "max".equals(function)) {
                int cmp = ret == null ? 0 : Utils.compareTo(value, ret);

                if (ret == null || ("min".equals(function) ? cmp < 0 : cmp > 0))
                    ret = value;
            } else {
                Number number = value instanceof Number ? (Number) value : Utils.str2Number(value.toString(), null);

                if (number != null) {
                    sum += number.doubleValue();
                    count++;
                }
            }
        }

        if ("sum".equals(function))
            return sum;

        if ("avg".equals(function))
            return count > 0 ? sum / count : null;

        return ret;
    }

    private static FieldDef copyField(FieldDef from, String name) {
        FieldDef fieldDef = new FieldDef();

        fieldDef.setName(name);
        fieldDef.setSqlDataType(from.getSqlDataType());
        fieldDef.setNativeDataType(from.getNativeDataType());
        fieldDef.setFieldSize(from.getFieldSize());
        fieldDef.setScale(from.getScale());

        return fieldDef;
    }

    /**
     * @return for each "NAME=function(FIELD)": name, function (lower case), field
     */
    private static List<String[]> getCalculatedFields(String fields) throws Exception {
        List<String[]> ret = new ArrayList<String[]>();

        if (Utils.isNothing(fields))
            return ret;

        for (String item : fields.split(",")) {
            if (Utils.isNothing(item.trim()))
                continue;

            int eq = item.indexOf('=');
            int open = item.indexOf('(', eq + 1);
            int close = item.lastIndexOf(')');

            if (eq <= 0 || open < 0 || close < open)
                throw new Exception(Utils.format("Calculated field %1 is not NAME=function(FIELD)",
                        new String[]{item.trim()}));

            ret.add(new String[]{item.substring(0, eq).trim(), item.substring(eq + 1, open).trim().toLowerCase(),
                    item.substring(open + 1, close).trim()});
        }

        return ret;
    }

    private static List<Integer> getValueFields(DataSet dataSet, int[] keys, int leading, String include,
                                                String exclude) throws Exception {
        List<Integer> ret = new ArrayList<Integer>();

        if (!Utils.isNothing(include))
            for (int index : getFieldIndexes(dataSet, include, false))
                ret.add(index);
        else
            for (int col = 0; col < dataSet.getFieldCount(); col++) {
                boolean isKey = col == leading;

                for (int key : keys)
                    isKey = isKey || key == col;

                if (!isKey)
                    ret.add(col);
            }

        for (int index : getFieldIndexes(dataSet, exclude, false))
            ret.remove(Integer.valueOf(index));

        return ret;
    }
}
