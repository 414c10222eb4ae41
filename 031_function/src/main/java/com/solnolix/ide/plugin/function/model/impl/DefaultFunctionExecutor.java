package com.solnolix.ide.plugin.function.model.impl;

import com.solnolix.etl.common.CommonEtlUtils;
import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.DataSetRecord;
import com.solnolix.etl.common.FieldDef;
import com.solnolix.etl.driver.Driver;
import com.solnolix.ext.ExtUtils;
import com.solnolix.ext.ExtensionModule;
import com.solnolix.ide.plugin.function.model.FunctionExecutor;
import com.solnolix.ide.plugin.function.model.RowVisitor;
import com.solnolix.ide.plugin.function.resource.FunctionResource;
import com.solnolix.resource.Resource;
import com.solnolix.storage.StorageManager;
import com.solnolix.util.DateUtil;
import com.solnolix.util.Utils;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * DefaultFunctionExecutor
 *
 * <p>Provides implementations of the following functions:
 *
 * <b>Count</b> - returns number of records in a data set.
 *
 * <b>Minimum</b> - evaluates minimal values for each selected field
 * (by using '<' condition).
 *
 * <b>Maximum</b> - evaluates maximum values for each selected field
 * (by using '>' condition).
 *
 */
public class DefaultFunctionExecutor extends
        FunctionExecutor<DefaultFunctionParams>
{
    /**
     * Enum DataType - data types supported by functions.
     *
     */
    public enum DataType
    {
        /**
         * Forces how cell values are read; null instead means detect from each field's definition.
         */
        INFO, NUMERIC, DATE, STRING
    }

    /**
     * Class MaxVisitor - calls from the generic algorithm(s)
     * when Maximum function has been requested.
     *
     */
    public static class MaxVisitor implements RowVisitor
    {
        /**
         * @see RowVisitor#done(Object, com.solnolix.etl.common.DataSet)
         */
        @Override
        public Object done(Object subject, DataSet dataSet)
        {
            return subject;
        }

        @Override
        public Object getSubject(DataSet dataSet)
        {
            return null;
        }

        @Override
        public Object visit(Object subject, Object previous, Object current,
                            int index)
        {
            // Empty or non-numeric cells read as NaN are skipped like null cells.
            if (current instanceof Double && ((Double) current).isNaN())
                current = null;

            // The first non-null cell becomes the running maximum.
            if (subject == null)
                return current;

            if (current == null)
                return subject;

            int com1 = Utils.compareTo(subject, current);

            // On a tie the current value wins.
            return com1 > 0 ? subject : current;
        }
    }

    /**
     * Class MinVisitor - calls from the generic algorithm(s)
     * when Minimum function has been requested.
     *
     */
    public static class MinVisitor implements RowVisitor
    {
        /**
         * @see RowVisitor#done(Object, com.solnolix.etl.common.DataSet)
         */
        @Override
        public Object done(Object subject, DataSet dataSet)
        {
            return subject;
        }

        @Override
        public Object getSubject(DataSet dataSet)
        {
            return null;
        }

        @Override
        public Object visit(Object subject, Object previous, Object current,
                            int index)
        {
            if (subject == null)
                return current;

            if (current == null)
                return subject;

            int com1 = Utils.compareTo(subject, current);

            // On a tie the current value is returned, as in MaxVisitor.
            return com1 > 0 ? current : com1 < 0 ? subject : current;
        }
    }

    /**
     * @see FunctionExecutor#calculate
     */
    @Override
    public String calculate(DataSet dataSet, Driver driver,
                            DefaultFunctionParams params) throws Exception
    {
        // Dispatches by name: function "DAvg" calls calculateDAvg, so every calculate method must
        // take exactly (DataSet, Driver, DefaultFunctionParams).
        return Utils.makeString(Utils.callAnyMethod(this,
                "calculate" + params.getFunction(),
                new Class[]{DataSet.class, Driver.class,
                        DefaultFunctionParams.class},
                new Object[]{dataSet, driver, params}));
    }

    /**
     * Returns number of records in the data set.
     *
     * @param dataSet is data set.
     * @param driver  is a data set driver.
     * @param params  are the function parameters.
     * @return number of records.
     */
    public String calculateCount(DataSet dataSet, Driver driver,
                                 DefaultFunctionParams params)
    {
        return String.valueOf(dataSet.getRecordCount());
    }

    /**
     * Generic method capable of iterating through the data set,
     * apply provided visitor(s) and collecting values.
     *
     * @param dataSet is data set.
     * @param driver  is a data set driver.
     * @param params  are the function parameters.
     * @param visitor is a row visitor.
     * @param type    is data type.
     * @param format  is the number format
     * @return calculated values.
     */
    public String calculateInline(DataSet dataSet, Driver driver,
                                     DefaultFunctionParams params,
                                     RowVisitor visitor, DataType type,
                                     String format)
    {
        if (Utils.isNothing(params.getFields()))
            return FunctionResource.NO_FIELDS_TO_USE.getValue();

        List<Integer> indexes = null;

        indexes = getFieldsToConsider(dataSet, params.getFields());

        if (indexes == null || indexes.size() == 0)
            return FunctionResource.NOTHING_TO_USE.getValue();

        List<RowVisitor> visitors = new ArrayList<RowVisitor>();

        // The same visitor instance serves every column; this works because Min and Max visitors
        // hold no state.
        for (Integer index : indexes)
            visitors.add(visitor);

        Object[] ret = iterate(dataSet, driver, indexes, null, visitors,
                type);

        String result = "";

        // Column results are joined with ","; dates and doubles go through date2Str and
        // double2Str.
        for (Object value : ret)
            if (value == null)
                result = Utils.concat(result, "Unknown", ",");
            else if (value instanceof Date)
                result = Utils.concat(result, date2Str((Date) value), ",");
            else if (value instanceof Double)
                result = Utils.concat(result, double2Str((Double) value,
                        format), ",");
            else
                result = Utils.concat(result, value.toString(), ",");

        return result;
    }

    //Max

    /**
     * Finds Maximum value in the specific field(s).
     *
     * @param dataSet is data set.
     * @param driver  is a data set driver.
     * @param params  are the function parameters.
     * @return calculated values.
     */
    public String calculateMax(DataSet dataSet, Driver driver,
                               DefaultFunctionParams params)
    {
        return calculateInline(dataSet, driver, params, new MaxVisitor(),
                null, null);
    }

    //Min

    /**
     * Finds Minimum value in the specific field(s).
     *
     * @param dataSet is data set.
     * @param driver  is a data set driver.
     * @param params  are the function parameters.
     * @return calculated values.
     */
    public String calculateMin(DataSet dataSet, Driver driver,
                               DefaultFunctionParams params)
    {
        return calculateInline(dataSet, driver, params, new MinVisitor(),
                null, null);
    }

    /**
     * Generic method capable of iterating through the data set,
     * apply provided visitor(s) and collecting values.
     *
     * @param dataSet is data set.
     * @param driver  is a data set driver.
     * @param params  are the function parameters.
     * @param visitor is a row visitor.
     * @param type    is data type.
     * @param format  is the number format
     * @return calculated values.
     */
    public String calculateWithAccum(DataSet dataSet, Driver driver,
                                        DefaultFunctionParams params,
                                        RowVisitor visitor, DataType type,
                                        String format)
    {
        if (Utils.isNothing(params.getFields()))
            return FunctionResource.NO_FIELDS_TO_USE.getValue();

        List<Integer> indexes = null;

        indexes = getFieldsToConsider(dataSet, params.getFields());

        if (indexes == null || indexes.size() == 0)
            return FunctionResource.NOTHING_TO_USE.getValue();

        List<RowVisitor> visitors = new ArrayList<RowVisitor>();

        List<Object> subjects = new ArrayList<Object>();

        // The visitor instance is shared, but each column gets a fresh subject, so per-column
        // state must live in the subject, not the visitor.
        for (Integer index : indexes)
        {
            visitors.add(visitor);
            subjects.add(visitor.getSubject(dataSet));
        }

        Object[] ret = iterate(dataSet, driver, indexes, subjects, visitors,
                type);

        String result = "";

        // Visitors report empty input as "Unknown" strings, which fall through to toString.
        for (Object value : ret)
            if (value instanceof Date)
                result = Utils.concat(result, date2Str((Date) value), ",");
            else if (value instanceof Double)
                result = Utils.concat(result, double2Str((Double) value,
                        format), ",");
            else
                result = Utils.concat(result, value.toString(), ",");

        return result;
    }

    @Override
    public int compareTo(ExtensionModule o)
    {
        return ExtUtils.compareTo(this, o);
    }

    /**
     * Converts date into string.
     *
     * @param date is a date object.
     * @return string representation of the date.
     */
    public String date2Str(Date date)
    {
        if (date == null)
            return "";

        // The format is chosen by what the date carries: date only, time only, or both, each read
        // from stored settings with a resource default.
        if (Utils.isDateOnly(date, null))
            return Utils.date2Str(date, StorageManager.instance()
                    .getStringProperty("general.date_format",
                            Resource.DEF_DATE_FORMAT.getValue()));
        else if (Utils.isTimeOnly(date, null))
            return Utils.date2Str(date, StorageManager.instance()
                    .getStringProperty("general.time_format",
                            Resource.DEF_TIME_FORMAT.getValue()));
        else
            return Utils.date2Str(date, StorageManager.instance()
                    .getStringProperty("general.date_time_format",
                            Resource.DEF_DATE_TIME_FORMAT.getValue()));
    }

    /**
     * Median of the values, leaving out NaN (empty cells), or NaN when none is left. Sorts the array
     * in place. Example: {1,2,3,4} gives (2+3)/2 = 2.5, {1,2,3,4,5} gives 3.
     *
     * @param values one value per row.
     * @return the median.
     */
    public static double median(double[] values)
    {
        Arrays.sort(values);

        // NaN sorts last, so the values counted lead the array.
        int count = 0;
        while (count < values.length && !Double.isNaN(values[count]))
            count++;

        if (count == 0)
            return Double.NaN;

        int middle = count / 2;

        return count % 2 == 1 ? values[middle] : (values[middle - 1] + values[middle]) / 2.0;
    }

    /**
     * Converts double into string properly formatted.
     *
     * @param number is the number to convert.
     * @param format is the number format
     * @return string representation of the number..
     */
    public String double2Str(double number,
                                String format)
    {
        // NaN comes from non-numeric cells read through getDoubleValue.
        if (Double.isNaN(number))
            return "Not a number";

        // Without a format, integral values drop the ".0", e.g. 5.0 prints "5" while 5.5 prints
        // "5.5".
        if (Utils.isNothing(format))
            return Utils.isInteger(number) ? String.valueOf(
                    ((long) number)) : String.valueOf(number);

        return new DecimalFormat(format).format(number);
    }

    public String getConfigFileName()
    {
        return null;
    }

    /**
     * Extracts data from the specific cell assuming that the data type
     * is a date.
     *
     * @param record is a data set record.
     * @param col    is a column index.
     * @return data.
     */
    public Date getDateValue(DataSetRecord record, int col)
    {
        Object value = record.get(col);

        if (value == null)
            return null;

        if (value instanceof Date)
            return (Date) value;

        if (value instanceof String)
            try
            {
                // Strings that fail to parse become null, which the visitors treat as an empty
                // cell.
                return DateUtil.parse(value.toString());
            } catch (ParseException ex)
            {
                return null;
            }

        return null;
    }

    public String getDisplayName()
    {
        return getName();
    }

    /**
     * Extracts data from the specific cell assuming that the data type
     * is a number.
     *
     * @param record is a data set record.
     * @param col    is a column index.
     * @return number.
     */
    public double getDoubleValue(DataSetRecord record, int col)
    {
        Object value = record.get(col);

        // Null and non-numeric cells both become NaN rather than null.
        if (value == null || !Utils.isNumber(Utils.makeString(value)))
            return Double.NaN;

        return Utils.str2Number(Utils.makeString(value), null).doubleValue();
    }

    /**
     * Returns list DataSet field indexes which are matches selected values.
     *
     * @param dataSet is DatSet.
     * @param fields  are the selected fields.
     * @return field indexes.
     */
    public List<Integer> getFieldsToConsider(DataSet dataSet,
                                                String fields)
    {
        List<Integer> indexes = new ArrayList<Integer>();

        // Selected field names are mapped to their positions in the data set's field list.
        Map<String, FieldDef> fieldsToConsider = CommonEtlUtils.getKeyFields(
                fields, dataSet.getFields());

        for (FieldDef field : fieldsToConsider.values())
            indexes.add(dataSet.getFields().indexOf(field));

        return indexes;
    }

    /**
     * @see FunctionExecutor#getFunctionParams()
     */
    @Override
    public DefaultFunctionParams getFunctionParams()
    {
        return new DefaultFunctionParams();
    }

    /**
     * @see FunctionExecutor#getName()
     */
    @Override
    public String getName()
    {
        return "Data Set Functions";
    }

    /**
     * @see FunctionExecutor#getRank()
     */
    @Override
    public int getRank()
    {
        return 0;
    }

    /**
     * Extracts data from the specific cell assuming that the data type
     * is a string.
     *
     * @param record is a data set record.
     * @param col    is a column index.
     * @return string.
     */
    public String getStringValue(DataSetRecord record, int col)
    {
        Object value = record.get(col);

        if (value == null)
            return null;

        return value.toString();
    }

    /**
     * Extracts data from the specific row.
     *
     * @param dataSet is a data set.
     * @param driver  is a data set driver.
     * @param row     is the row number.
     * @param indexes is a list of the column indexes.
     * @param type    is a data type, null for auto-detection.
     * @return array of values.
     */
    public Object[] getValues(DataSet dataSet, Driver driver, int row,
                                 List<Integer> indexes, DataType type)
    {
        Object[] values = new Object[indexes.size()];

        DataSetRecord record = dataSet.getRecord(row);

        for (int col = 0; col < indexes.size(); col++)
        {
            int index = indexes.get(col);

            FieldDef field = dataSet.getFieldDef(index);

            // A forced DATE or NUMERIC type overrides the field definition, so text cells are
            // parsed rather than passed through as strings.
            if (type == null)
                if (field.isDate())
                    values[col] = getDateValue(record, index);
                else if (field.isNumeric())
                    values[col] = getDoubleValue(record, index);
                else
                    values[col] = getStringValue(record, index);
            else if (type == DataType.DATE)
                values[col] = getDateValue(record, index);
            else if (type == DataType.NUMERIC)
                values[col] = getDoubleValue(record, index);
            else
                values[col] = getStringValue(record, index);
        }

        return values;
    }

    public String getVendor()
    {
        return "Solnolix";
    }

    public String getVersion()
    {
        return "3.1";
    }

    /**
     * @see FunctionExecutor#getXmlConfigFileName()
     */
    @Override
    public String getXmlConfigFileName()
    {
        return "com/solnolix/ide/plugin/function/model/impl/default_function_config.xml";
    }

    /**
     * Generic method capable of iterating through the data set,
     * apply provided visitor(s) and collecting values.
     *
     * @param dataSet  is data set.
     * @param driver   is a data set driver.
     * @param indexes  are the column indexes.
     * @param subjects are a list of the subjects for the visitors.
     * @param visitors are the visitors.
     * @param type     is a data type, null for auto-detection.
     * @return collection of values.
     */
    public Object[] iterate(DataSet dataSet, Driver driver,
                               List<Integer> indexes, List<Object> subjects,
                               List<RowVisitor> visitors, DataType type)
    {
        int rows = dataSet.getRecordCount();

        Object[] prevValues = null;
        Object[] curValues = null;

        Object[] results = new Object[indexes.size()];

        Object result = null;

        // previous is null on the first row; row is the record index, which MedianAgeVisitor uses
        // as its array slot.
        for (int row = 0; row < rows; row++)
        {
            curValues = getValues(dataSet, driver, row, indexes, type);

            for (int col = 0; col < indexes.size(); col++)
            {
                result = visitors.get(col).visit(subjects != null ?
                        subjects.get(col) : results[col], prevValues != null ?
                        prevValues[col] : null, curValues[col], row);

                results[col] = result;
            }

            prevValues = curValues;
        }

        // done runs once per column after all rows, turning the accumulator into the reported
        // value.
        for (int col = 0; col < indexes.size(); col++)
            results[col] = visitors.get(col).done(results[col], dataSet);

        return results;
    }
}
