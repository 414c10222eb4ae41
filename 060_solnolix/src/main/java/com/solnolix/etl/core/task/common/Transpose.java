/*
 * Swaps the rows and columns of the whole data set: each input field becomes one output record
 * holding the field's name and then its value from each input record in turn. Every output field
 * is text, so the input types are not kept. For example, 2 fields A and B with 3 records give the
 * fields NAME and ROW_1 to ROW_3, and 2 records starting "A" and "B".
 */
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
import com.solnolix.util.Utils;

import java.sql.Types;

/**
 * Turns rows into columns: the output has a record per input field, whose first field NAME holds
 * the field's name and whose fields ROW_1 ... ROW_n hold the field's value (as text) in each
 * input record.
 */
public class Transpose extends OnTask {
    public static final String NAME_FIELD = "NAME";
    public static final String ROW_FIELD_PREFIX = "ROW_";

    @Override
    public TaskResult executePostTask(EtlConfig config, Task task, DataSet dataSet, Scenario scenario) throws Exception {
        // A null or field-less data set is passed on unchanged.
        if (dataSet == null || dataSet.getFieldCount() == 0)
            return new TaskResult(dataSet);

        DataSet ret = new DataSet();
        ret.setName(dataSet.getName());
        ret.setDriver(dataSet.getDriver());

        ret.addField(newField(NAME_FIELD));

        // There is one ROW_n field per input record, so with no records the output has only NAME.
        int rows = dataSet.getRecordCount();

        for (int row = 0; row < rows; row++)
            ret.addField(newField(ROW_FIELD_PREFIX + (row + 1)));

        DataSetData data = new DataSetData();

        for (int col = 0; col < dataSet.getFieldCount(); col++) {
            DataSetRecord record = new DataSetRecord();

            record.add(dataSet.getFieldDef(col).getName());

            for (int row = 0; row < rows; row++) {
                DataSetRecord from = dataSet.getRecord(row);

                // A record shorter than the field list, or a null value, gives null rather than
                // empty text.
                record.add(col < from.size() && from.get(col) != null ? Utils.makeString(from.get(col)) : null);
            }

            data.add(record);
        }

        ret.setData(data);

        return new TaskResult(ret);
    }

    @Override
    public String getTitle(Task task) {
        return "Transposing the data set";
    }

    private static FieldDef newField(String name) {
        FieldDef fieldDef = new FieldDef();

        fieldDef.setName(name);
        fieldDef.setSqlDataType(Types.VARCHAR);
        fieldDef.setNativeDataType("VARCHAR");

        return fieldDef;
    }
}
