/*
 * Moves data between data sets and Parquet content in both directions, using Avro generic records
 * as the row format. On write, persist validates its inputs and then calls prePersist,
 * inlinePersist once per row, postPersist and finally cleanUp. prePersist opens a writer on a
 * local file, a direct processor, a streaming processor or another IO processor. inlinePersist
 * turns each row into a record shaped by the writer's schema, and nested data sets become nested
 * records or arrays. On read, populate finds the input, reads records one by one and hands them to
 * parseRecord and parseValue, which build fields, values and inner data sets. The streaming
 * methods reuse the same record building for one message at a time, and all state is shared
 * through the params object.
 */
package com.solnolix.etl.connector.parquet;

import com.solnolix.config.SystemConfig;
import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.CommonEtlUtils;
import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.DataSetData;
import com.solnolix.etl.common.DataSetFields;
import com.solnolix.etl.common.DataSetRecord;
import com.solnolix.etl.common.FieldDef;
import com.solnolix.etl.common.IoProcessorCallable;
import com.solnolix.etl.connector.AddRecordCallback;
import com.solnolix.etl.connector.BaseDataSetConnector;
import com.solnolix.etl.connector.ConnectorResource;
import com.solnolix.etl.connector.ConnectorResult;
import com.solnolix.etl.connector.DataSetConnector;
import com.solnolix.etl.connector.FileConnectorResource;
import com.solnolix.etl.driver.Driver;
import com.solnolix.etl.resource.EtlResource;
import com.solnolix.etl.sql.util.SqlUtils;
import com.solnolix.io.DirectProcessor;
import com.solnolix.io.IoProcessor;
import com.solnolix.io.StreamingConnector;
import com.solnolix.io.StreamingProcessor;
import com.solnolix.resource.Resource;
import com.solnolix.util.FileUtils;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;
import com.solnolix.util.log.EtlLogger;
import com.solnolix.util.log.Logger;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.avro.Conversions;
import org.apache.avro.LogicalType;
import org.apache.avro.LogicalTypes;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericFixed;
import org.apache.avro.generic.GenericRecord;

/**
 * Parquet data set connector.
 */
public class ParquetConnector extends BaseDataSetConnector
        implements DataSetConnector<ParquetConnectorParams, ConnectorResult>,
        StreamingConnector<ParquetStreamingPackage, ParquetProducerPackage> {
    /**
     * One decimal converter is used for both directions: getAvroValue uses it to encode a
     * BigDecimal into Avro bytes or fixed, and parseValue uses it to decode them back into a
     * BigDecimal.
     */
    private static final Conversions.DecimalConversion DECIMAL_CONVERSION = new Conversions.DecimalConversion();

    /**
     * Is it possible to read from the data set?
     *
     * @return true
     */
    public boolean canRead() {
        // The connector supports reading; populate and consume are the read paths.
        return true;
    }

    /**
     * Is it possible to write to the data set?
     *
     * @return true
     */
    public boolean canWrite() {
        // The connector supports writing; persist and the stream methods are the write paths.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cleanUp(ParquetConnectorParams params, DataSet dataSet,
                        Driver driver) throws Exception {
        // On the normal path postPersist has already closed the writer, so the writer is closed
        // here only when the post-persist flag is not set. This keeps a failed persist from
        // leaving the file open.
        if (params.getWriter() != null && !params.isPostPersistOccured())
            params.getWriter().close();

        // The stream is closed only when closeOutput is set. prePersist sets it whenever the
        // connector opened the stream itself. A stream that the caller placed in params before
        // persist is left open.
        if (params.getOutputStream() != null && params.isCloseOutput())
            params.getOutputStream().close();

        // done is called before disconnect, and both are guarded separately, so a processor that
        // was set receives the two calls in that order.
        if (params.getIoProcessor() != null)
            params.getIoProcessor().done();

        if (params.getIoProcessor() != null)
            params.getIoProcessor().disconnect();

        // Records that cleanup ran, so other code can tell a finished persist from an interrupted
        // one.
        params.setCleanUpPersistOccurred(true);
    }

    /**
     * Get parquet specific connector parameters.
     *
     * @return Parquet specific connector parameters.
     */
    @Override
    public ParquetConnectorParams getDataSetConnectorParams() {
        // Each call returns a fresh params object, so no state is shared between connector runs.
        return new ParquetConnectorParams();
    }

    /**
     * Get the name of the data set connector delivered out-of-the-box.
     *
     * @return The name of the data set connector delivered out-of-the-box.
     */
    public String getDisplayName() {
        // The display name is the same as the name.
        return getName();
    }

    /**
     * Get parquet file extension.
     *
     * @return parquet
     */
    public String getExt() {
        return "parquet";
    }

    /**
     * Get the name of the data set connector.
     *
     * @return The name of the data set connector.
     */
    public String getName() {
        return "Parquet";
    }

    /**
     * Who is the vendor of the parquet data set connector?
     *
     * @return "Solnolix" :).
     */
    public String getVendor() {
        return "Solnolix";
    }

    /**
     * Get the data set connector version.
     *
     * @return The data set connector version.
     */
    public String getVersion() {
        // A fixed version string, returned unchanged.
        return "5.0";
    }

    /**
     * Name of the xml file containing the data set connector configurations.
     *
     * @return The name of the Resource bundle, containing the data set connector
     * configurations.
     */
    public String getXmlConfigFileName() {
        // A class-path location of the configuration resource, not a file-system path.
        return "com/solnolix/etl/connector/parquet/parquet_config.xml";
    }

    /**
     * Picks the schema that describes a nested data set. For a union it returns the first record
     * or array branch in declaration order; for example, a union of null and a record yields the
     * record branch. A schema that is not a union is returned as it is.
     */
    private Schema getSchema(Schema.Field field) {
        Schema schema = field.schema();

        if (schema.getType() == Schema.Type.UNION) {
            for (Schema theSchema : schema.getTypes()) {
                if (theSchema.getType() == Schema.Type.RECORD)
                    return theSchema;

                if (theSchema.getType() == Schema.Type.ARRAY)
                    return theSchema;
            }

            // A union with no record or array branch, such as null plus string, gives null, and
            // persistNestedDataSet then writes null for the field.
            return null;
        }

        // the only schema types we support are array and record
        return schema;
    }

    /**
     * Converts a date or decimal value to the type that the schema, or a branch of a union schema,
     * holds: days for a date, milliseconds for a timestamp, bytes for a decimal, the number type for a
     * decimal under int, long, float or double, text for a string. Other values are returned as they are.
     */
    private Object getAvroValue(Object value, Schema schema) {
        // Only java.util.Date and BigDecimal values are converted. Strings, integers and other
        // values pass through unchanged, whatever the schema expects.
        if (!(value instanceof java.util.Date) && !(value instanceof BigDecimal))
            return value;

        // A schema that is not a union is wrapped in a one-element list, so the same loop serves
        // both cases. Branches are tried in declaration order and the first rule that matches
        // wins. For example, a BigDecimal against a union of null and long skips the null branch
        // and returns a long from the second branch.
        for (Schema theSchema : schema.getType() == Schema.Type.UNION ? schema.getTypes() : List.of(schema)) {
            LogicalType logicalType = theSchema.getLogicalType();

            if (logicalType instanceof LogicalTypes.Decimal) {
                // The value is rescaled to the decimal type's scale with HALF_UP before encoding,
                // so the converter gets a number at the schema's scale. For example, 12.345 with a
                // scale of 2 becomes 12.35.
                BigDecimal decimal = ((BigDecimal) value).setScale(((LogicalTypes.Decimal) logicalType).getScale(),
                        RoundingMode.HALF_UP);

                // The logical decimal can sit on a fixed or a bytes type, and each needs its own
                // encoding.
                return theSchema.getType() == Schema.Type.FIXED
                        ? DECIMAL_CONVERSION.toFixed(decimal, theSchema, logicalType)
                        : DECIMAL_CONVERSION.toBytes(decimal, theSchema, logicalType);
            }

            // A date becomes a count of days since the epoch. Going through java.sql.Date takes
            // the calendar day in the JVM default time zone, not in UTC.
            if (logicalType instanceof LogicalTypes.Date)
                return (int) new java.sql.Date(((java.util.Date) value).getTime()).toLocalDate().toEpochDay();

            // A timestamp-millis field takes epoch milliseconds straight from the Date. Other
            // timestamp precisions are not handled here.
            if (logicalType instanceof LogicalTypes.TimestampMillis)
                return ((java.util.Date) value).getTime();

            // A BigDecimal against a plain numeric branch is rounded half-up for INT and LONG, so
            // 2.5 becomes 3. FLOAT and DOUBLE take the nearest binary value without rescaling.
            if (value instanceof BigDecimal)
                switch (theSchema.getType()) {
                    case INT:
                        return ((BigDecimal) value).setScale(0, RoundingMode.HALF_UP).intValue();
                    case LONG:
                        return ((BigDecimal) value).setScale(0, RoundingMode.HALF_UP).longValue();
                    case FLOAT:
                        return ((BigDecimal) value).floatValue();
                    case DOUBLE:
                        return ((BigDecimal) value).doubleValue();
                    default:
                        break;
                }

            // A string branch receives the text form of the date or decimal.
            if (theSchema.getType() == Schema.Type.STRING)
                return Utils.makeString(value);
        }

        // No branch matched, so the original object is written and the writer has to accept it as
        // it is.
        return value;
    }

    /**
     * Builds the Avro value for a field whose data-set value is itself a data set. A record schema
     * yields one GenericData.Record, and an array schema yields a list with one record per row.
     * The method recurses for deeper nesting and returns null when there is nothing to write.
     */
    private Object persistNestedDataSet(ParquetConnectorParams params, DataSet dataSet,
                                        Schema.Field field) throws Exception {
        int count = dataSet.getRecordCount();

        // A nested data set with no fields or no rows is written as null rather than as an empty
        // record or list.
        if (dataSet.getFieldCount() == 0 || count == 0)
            return null;

        Schema schema = getSchema(field);

        if (schema == null)
            return null;

        DataSetFields fields = dataSet.getFields();

        // Only the first row of the nested data set is used when the schema is a single record;
        // any further rows are not written.
        if (schema.getType() == Schema.Type.RECORD) {
            // just a record
            DataSetRecord record = dataSet.getRecord(0);

            List<Schema.Field> theFields = schema.getFields();

            GenericData.Record genericRecord = new GenericData.Record(schema);

            // The schema's fields drive the loop. Data-set fields that have no schema field are
            // dropped, and schema fields that have no data-set field are skipped, so their slot in
            // the record stays null.
            for (Schema.Field theField : theFields) {
                FieldDef fieldDef = fields.get(theField.name());

                if (fieldDef == null)
                    continue;

                Object value = dataSet.getFieldValue(record, fieldDef);

                if (value instanceof DataSet)
                    genericRecord.put(theField.name(),
                            persistNestedDataSet(params, (DataSet) value, theField));
                else {
                    genericRecord.put(theField.name(), getAvroValue(value, theField.schema()));
                }
            }

            return genericRecord;
        } else if (schema.getType() == Schema.Type.ARRAY) {
            List<GenericRecord> data = new ArrayList<>();
            // The array's element type is expected to be a record, since its field list is read
            // next.
            schema = schema.getElementType();

            List<Schema.Field> theFields = schema.getFields();

            // Undoes the wrapping that parseValue builds when it reads single-field records
            // without normalizing. If the nested data set has exactly one field named after the
            // element record, and the first row holds a data set, that inner data set supplies the
            // rows and fields instead.
            if (fields.size() == 1 && fields.get(schema.getName()) != null) {
                Object val = dataSet.getFieldValue(0, 0);

                if (val instanceof DataSet) {
                    dataSet = (DataSet) val;
                    fields = dataSet.getFields();
                    count = dataSet.getRecordCount();
                }
            }

            // array
            for (int row = 0; row < count; row++) {
                // Each row of the nested data set becomes one element of the array.
                DataSetRecord record = dataSet.getRecord(row);

                GenericData.Record genericRecord = new GenericData.Record(schema);

                for (Schema.Field theField : theFields) {
                    FieldDef fieldDef = fields.get(theField.name());

                    if (fieldDef == null)
                        continue;

                    Object value = dataSet.getFieldValue(record, fieldDef);

                    if (value instanceof DataSet)
                        genericRecord.put(theField.name(),
                                persistNestedDataSet(params, (DataSet) value, theField));
                    else {
                        genericRecord.put(theField.name(), getAvroValue(value, theField.schema()));
                    }
                }

                data.add(genericRecord);
            }

            // After unwrapping, the inner data set may have no rows; the field then gets null
            // instead of an empty list.
            return data.isEmpty() ? null : data;
        }

        // Reached when the field's schema is neither record nor array, for example a plain string,
        // so no nested value is written.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void inlinePersist(ParquetConnectorParams params, DataSet dataSet,
                              Driver driver, DataSetRecord record, int row, int records)
            throws Exception {
        // A null row is skipped without writing anything.
        if (record == null)
            return;

        // When streaming, each row is written to its own stream. The producer package carries the
        // row's unique id and its target, or the data set owner's name when the row has no target.
        // startStream then opens a new output stream and writer for the row.
        boolean isStreaming = params.isCurrentStreaming();
        ParquetProducerPackage producerPackage = null;

        if (isStreaming) {
            producerPackage = new ParquetProducerPackage(params,
                    record.getUniqueId(),
                    record.getTarget() != null ? record.getTarget()
                            : dataSet.getOwnerName());
            // The disable-streaming flag stays set from opening the stream until the record has
            // been sent. The finally block below clears it even when sending fails.
            params.setDisableStreaming(true);
            startStream(producerPackage);
        }

        DataSetFields fields = dataSet.getFields();

        // The writer's schema decides which fields are written, so a writer must already be set,
        // either by prePersist or, when streaming, by startStream just above.
        Schema schema = params.getWriter().getSchema();

        GenericData.Record genericRecord = new GenericData.Record(schema);

        List<Schema.Field> theFields = schema.getFields();

        // As in the nested case, data-set fields that have no schema field are not written, and
        // missing ones stay null.
        for (Schema.Field field : theFields) {
            FieldDef fieldDef = fields.get(field.name());

            if (fieldDef == null)
                continue;

            Object value = dataSet.getFieldValue(record, fieldDef);

            if (value instanceof DataSet)
                genericRecord.put(field.name(),
                        persistNestedDataSet(params, (DataSet) value, field));
            else {
                genericRecord.put(field.name(), getAvroValue(value, field.schema()));
            }
        }

        // The record is written before any streaming send, so the stream already holds the row
        // when it is pushed.
        params.getWriter().write(genericRecord);

        if (isStreaming) {
            try {
                ((StreamingProcessor) params.getIoProcessor()).stream(this, producerPackage);
            } finally {
                params.setDisableStreaming(false);
            }
        }

        // Logs progress every logStep rows; for example, a step of 100 logs rows 0, 100 and 200. A
        // negative row or record count, silent mode or a step of zero or less turns this log off.
        if (row >= 0 && records >= 0 && !params.isSilent()
                && params.getLogStep() > 0 && row % params.getLogStep() == 0)
            Logger.log(0, EtlLogger.class,
                    dataSet.getName() + ": "
                            + EtlResource.PERSITING_RECORD.getValue() + row
                            + " out of " + records);
    }


    /**
     * {@inheritDoc}
     */
    public boolean isFileConnector() {
        // The connector reads and writes files through file names, IO processors or streams.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isTextFormat() {
        // Parquet is binary, so text-format options do not apply.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConnectorResult persist(ParquetConnectorParams params, DataSet dataSet,
                                   Driver driver) throws Exception {

        // Writing starts only if all of these hold: a data set and params exist, a driver comes
        // from the argument or the data set, the data set has a name and at least one field, a
        // schema is set, and a file name is given when one is required. Otherwise the validation
        // branch below reports each check that failed.
        if (dataSet != null && params != null && (driver != null || dataSet.getDriver() != null)
                && !Utils.isNothing(dataSet.getName()) && dataSet.getFieldCount() != 0
                && !Utils.isNothing(params.getSchema()) // the writers need a schema
                && (!params.isFileNameRequired() || !Utils.isNothing(params.getFileName()))) {
            if (!params.isSilent())
                Logger.log(0, EtlLogger.class,
                        EtlResource.PERSISTING_DATASET_MSG.getValue()
                                + dataSet.getName() + "...");

            // The finally block makes cleanUp run even if a row throws, so the writer, the stream
            // and the processor are released on failure too.
            try {
                prePersist(params, dataSet, driver);

                // Rows are written in index order, and each call gets the row index and the total
                // for progress logging.
                int records = dataSet.getRecordCount();

                for (int row = 0; row < records; row++) {
                    DataSetRecord record = dataSet.getRecord(row);
                    inlinePersist(params, dataSet, driver, record, row, records);
                }

                postPersist(params, dataSet, driver);
            } finally {
                cleanUp(params, dataSet, driver);
            }

            // The success message names the file through the real file name stored in params,
            // reduced to its base name.
            ConnectorResult connectorResult = new ConnectorResult();

            connectorResult.addResult(Utils.format(
                    FileConnectorResource.FILE_PERSISTED.getValue(),
                    new String[]{FilenameUtils.getName(params
                            .getRealFileName())}));

            return connectorResult;
        }

        // Every failed check adds its own message, so one result can report several problems at
        // once.
        ConnectorResult result = new ConnectorResult();

        result.setRetCode(ConnectorResult.VALIDATION_FAILED_CODE);

        if (dataSet == null)
            result.addResult(ConnectorResource.VALIDATION_ERROR_DATA_SET_NULL
                    .getValue());

        // The driver is reported missing only when neither the argument nor the data set supplies
        // one.
        if (driver == null && (dataSet == null || dataSet.getDriver() == null))
            result.addResult(ConnectorResource.VALIDATION_ERROR_DRIVER_NULL
                    .getValue());

        if (params == null)
            result.addResult(ConnectorResource.VALIDATION_ERROR_PARAMS_NULL
                    .getValue());

        if (dataSet != null && dataSet.getFieldCount() == 0)
            result.addResult(ConnectorResource.
                    VALIDATION_ERROR_DATA_SET_NO_FIELDS
                    .getValue());

        if (dataSet != null && Utils.isNothing(dataSet.getName()))
            result.addResult(ConnectorResource.VALIDATION_ERROR_DATA_SET_NO_NAME
                    .getValue());

        if (params != null && params.isFileNameRequired() && Utils.isNothing(params.getFileName()))
            result.addResult(FileConnectorResource.
                    VALIDATION_ERROR_FILE_NAME_NOT_SPECIFIED.getValue());

        if (params != null && Utils.isNothing(params.getSchema()))
            result.addResult(ConnectorResource.VALIDATION_ERROR_SCHEMA_NOT_SPECIFIED.getValue());

        return result;
    }

    /**
     * Maps the runtime class of a union value to a SQL type. Order matters: Double and Float are
     * tested before Integer, and any other Number, such as Long, falls through to BIGINT. A null
     * value gives VARCHAR.
     */
    private int getUsedTypeFromUnion(Object value) {
        if (value == null)
            return Types.VARCHAR;

        if (GenericRecord.class.isAssignableFrom(value.getClass()))
            return Types.ARRAY;

        if (Double.class.isAssignableFrom(value.getClass()))
            return Types.DOUBLE;

        if (Float.class.isAssignableFrom(value.getClass()))
            return Types.FLOAT;

        if (Integer.class.isAssignableFrom(value.getClass()))
            return Types.INTEGER;

        if (Number.class.isAssignableFrom(value.getClass()))
            return Types.BIGINT;

        if (Boolean.class.isAssignableFrom(value.getClass()))
            return Types.BOOLEAN;

        // An Avro Utf8 string is not a java.lang.String, so it skips this test and reaches the
        // final VARCHAR return.
        if (String.class.isAssignableFrom(value.getClass()))
            return Types.VARCHAR;

        if (byte[].class.isAssignableFrom(value.getClass()))
            return Types.BLOB;

        // Maps and enum symbols are stored as text, and later turned into strings by the VARCHAR
        // step in parseValue.
        if (Map.class.isAssignableFrom(value.getClass()))
            return Types.VARCHAR;

        if (List.class.isAssignableFrom(value.getClass()))
            return Types.ARRAY;

        if (Enum.class.isAssignableFrom(value.getClass()))
            return Types.VARCHAR;

        return Types.VARCHAR;
    }

    /**
     * Adds one Avro value to a data set under the given field name. A single record becomes an
     * inner data set with one row. A non-empty list becomes one or more inner data sets. Anything
     * else becomes a scalar field whose SQL type comes from the schema or from the value's class.
     */
    private void parseValue(DataSet dataSet, Driver driver,
                            ParquetConnectorParams params, String fieldName,
                            Object value, Schema.Field field) throws Exception {
        if (value instanceof GenericRecord) {
            // The nested record gets its own inner data set, named after the field and registered
            // in the parent as an ARRAY field. parseRecord then fills it, starting from a fresh
            // row counter.
            DataSet newDataSet = new DataSet();
            newDataSet.setName(fieldName);
            newDataSet.setDriver(dataSet.getDriver());
            newDataSet.setInnerDataSet(true, dataSet);

            dataSet.addField(newDataSet.getName(), Types.ARRAY,
                    "ARRAY", newDataSet);

            parseRecord(newDataSet, driver, (GenericRecord) value, params, new AtomicLong(0));
        } else if (value instanceof List && !((List<?>) value).isEmpty()) {
            List theList = (List<?>) value;
            Object firstElement = theList.get(0);

            DataSet newDataSet = null;

            // For a list of records, records with more than one field become rows of one inner
            // data set named after the field. A single-field record is unwrapped so that its only
            // value is parsed directly.
            if (firstElement instanceof GenericRecord) {
                AtomicLong theRow = new AtomicLong(0);

                for (Object obj : theList) {
                    GenericRecord theRecord = (GenericRecord) obj;

                    List<Schema.Field> theFields = theRecord.getSchema().getFields();

                    // The check runs per element, but the inner data set is created only for the
                    // first element that needs it; later elements reuse that same data set.
                    if (theFields.size() > 1) {
                        if (newDataSet == null) {
                            newDataSet = new DataSet();
                            newDataSet.setName(fieldName);
                            newDataSet.setDriver(dataSet.getDriver());
                            newDataSet.setInnerDataSet(true, dataSet);

                            dataSet.addField(newDataSet.getName(), Types.ARRAY,
                                    "ARRAY", newDataSet);
                        }

                        parseRecord(newDataSet, driver, theRecord, params, theRow);
                    } else {
                        if (newDataSet == null) {
                            // Normalizing keeps one level. For a field tags holding records item
                            // with one field value, the parent gets a data set item, and the
                            // values go into a column tags.
                            if (params.isNormalizeWhenReading()) {
                                newDataSet = new DataSet();
                                newDataSet.setName(((GenericRecord) firstElement).getSchema().getName());
                                newDataSet.setDriver(dataSet.getDriver());
                                newDataSet.setInnerDataSet(true, dataSet);

                                dataSet.addField(newDataSet.getName(), Types.ARRAY,
                                        "ARRAY", newDataSet);
                            } else {
                                // Without normalizing there are two levels: tags, then item, then
                                // a column value. persistNestedDataSet recognizes this shape when
                                // writing it back.
                                DataSet theDataSet = new DataSet();
                                theDataSet.setName(fieldName);
                                theDataSet.setDriver(dataSet.getDriver());
                                theDataSet.setInnerDataSet(true, dataSet);

                                dataSet.addField(theDataSet.getName(), Types.ARRAY,
                                        "ARRAY", theDataSet);

                                newDataSet = new DataSet();
                                newDataSet.setName(((GenericRecord) firstElement).getSchema().getName());
                                newDataSet.setDriver(dataSet.getDriver());
                                newDataSet.setInnerDataSet(true, dataSet);

                                theDataSet.addField(newDataSet.getName(), Types.ARRAY,
                                        "ARRAY", newDataSet);
                            }
                        }

                        Schema.Field theField = theFields.get(0);

                        Object theValue = theRecord.get(theField.name());

                        // The column name follows the mode chosen above: the outer field name when
                        // normalizing, otherwise the inner field's own name.
                        String fieldNameToUse = params.isNormalizeWhenReading() ? fieldName : theField.name();

                        parseValue(newDataSet, driver, params,
                                fieldNameToUse, theValue, theField);
                    }

                    theRow.incrementAndGet();
                }
            } else {
                // A list of plain values becomes one inner data set named after the field. Each
                // element is parsed with a null schema field, so its type comes from the Java
                // class of the value.
                AtomicInteger theRow = new AtomicInteger(0);

                if (newDataSet == null) {
                    newDataSet = new DataSet();
                    newDataSet.setName(fieldName);
                    newDataSet.setDriver(dataSet.getDriver());
                    newDataSet.setInnerDataSet(true, dataSet);

                    dataSet.addField(newDataSet.getName(), Types.ARRAY,
                            "ARRAY", newDataSet);
                }

                for (Object theValue : theList) {
                    parseValue(newDataSet, driver, params, fieldName, theValue, null);
                    theRow.incrementAndGet();
                }
            }
        } else {
            // Scalar values from plain lists arrive with no schema field, so their type is taken
            // from the value's class in the else branch below.
            Schema.Type schemaType = field == null ? null : field.schema().getType();

            int type = Types.VARCHAR;

            if (schemaType != null)
                switch (schemaType) {
                    case STRING: {
                        type = Types.VARCHAR;
                        break;
                    }
                    case ENUM: {
                        type = Types.VARCHAR;
                        break;
                    }
                    // A union's type depends on the branch this particular value takes, so the
                    // value itself is inspected.
                    case UNION:
                        type = getUsedTypeFromUnion(value);
                        break;
                    // Fixed and bytes start as NUMERIC and BLOB. If they carry a decimal logical
                    // type, the step below turns them into DECIMAL.
                    case FIXED: {
                        type = Types.NUMERIC;
                        break;
                    }
                    case BYTES: {
                        type = Types.BLOB;
                        break;
                    }
                    case ARRAY: {
                        type = Types.ARRAY;
                        break;
                    }
                    // Record and array schemas get here only when the value is not a record or a
                    // non-empty list, for example null or an empty list.
                    case RECORD: {
                        type = Types.ARRAY;
                        break;
                    }
                    case BOOLEAN: {
                        type = Types.BOOLEAN;
                        break;
                    }
                    case DOUBLE: {
                        type = Types.DOUBLE;
                        break;
                    }
                    case FLOAT: {
                        type = Types.FLOAT;
                        break;
                    }
                    case INT: {
                        type = Types.INTEGER;
                        break;
                    }
                    case LONG: {
                        type = Types.BIGINT;
                        break;
                    }
                    case MAP: {
                        type = Types.VARCHAR;
                        break;
                    }
                    case NULL: {
                        type = Types.VARCHAR;
                        break;
                    }
                    default:
                        break;
                }
            else
                type = SqlUtils.getVarTypeByObjType(value);

            // A value of a logical type (in a union, of the branch that the value takes) is read as
            // the decimal, date or timestamp that it stands for.
            Schema schema = field == null || value == null ? null : field.schema();

            // For a union, the branch that matches the value is chosen, so its logical type can be
            // read. For example, a ByteBuffer in a union of null and decimal bytes resolves to the
            // second branch. A null value never reaches this step because schema is null then.
            if (schemaType == Schema.Type.UNION && schema != null)
                schema = schema.getTypes().get(GenericData.get().resolveUnion(schema, value));

            LogicalType logicalType = schema == null ? null : schema.getLogicalType();

            // The decimal is decoded with the schema's scale. A value that is not GenericFixed is
            // treated as a ByteBuffer.
            if (logicalType instanceof LogicalTypes.Decimal) {
                value = value instanceof GenericFixed
                        ? DECIMAL_CONVERSION.fromFixed((GenericFixed) value, schema, logicalType)
                        : DECIMAL_CONVERSION.fromBytes((ByteBuffer) value, schema, logicalType);
                type = Types.DECIMAL;
            } else if (logicalType instanceof LogicalTypes.Date) {
                // The stored int counts days since the epoch and becomes a java.sql.Date for that
                // local day.
                value = java.sql.Date.valueOf(LocalDate.ofEpochDay((Integer) value));
                type = Types.DATE;
            } else if (logicalType instanceof LogicalTypes.TimestampMillis
                    || logicalType instanceof LogicalTypes.TimestampMicros) {
                // Milliseconds map straight to an Instant. Microseconds are added to the epoch, so
                // 1,500,000 micros gives a time 1.5 seconds after the epoch.
                value = Timestamp.from(logicalType instanceof LogicalTypes.TimestampMillis
                        ? Instant.ofEpochMilli((Long) value) : Instant.EPOCH.plus((Long) value, ChronoUnit.MICROS));
                type = Types.TIMESTAMP;
            }

            // Only values typed VARCHAR are turned into strings. Trimming runs before the
            // null-text check, so " NULL " becomes null when both options are on.
            if (type == Types.VARCHAR && value != null) {
                value = Utils.makeString(value);

                if (params.isTrimValue())
                    value = ((String) value).trim();

                if (params.isConvertNull() && "null".equalsIgnoreCase((String) value))
                    value = null;
            }

            // a decimal keeps the precision and scale of its schema in the created column
            String nativeDataType = SqlUtils.getNativeTypeByJdbcType(type)
                    + (logicalType instanceof LogicalTypes.Decimal ? "(" + ((LogicalTypes.Decimal) logicalType)
                    .getPrecision() + "," + ((LogicalTypes.Decimal) logicalType).getScale() + ")" : "");

            // addField returns the field definition together with its data set, and the definition
            // may be absent.
            TypedKeyValue<FieldDef, DataSet> fieldAndDataSet = dataSet.addField(fieldName, type, nativeDataType, value);

            // need to override data type based on data set definition
            if (fieldAndDataSet.getKey() != null)
                if (fieldAndDataSet.getKey().getSqlDataType() == Types.VARCHAR && type != Types.VARCHAR) {
                    // A field first created as VARCHAR, for example because the first row held
                    // null, is upgraded when a later row brings a typed value such as an INTEGER.
                    // A field that already has a typed SQL type is never changed back.
                    fieldAndDataSet.getKey().setSqlDataType(type);
                    fieldAndDataSet.getKey().setNativeDataType(nativeDataType);
                }
        }
    }

    /**
     * Turns one Avro record into one row of the data set. Fields are parsed in schema order. The
     * add-record callback then gets the data set's last record, the row counter is advanced, and
     * the row limit is checked. Nested records also pass through here, so the callback fires for
     * inner data sets too.
     */
    private void parseRecord(DataSet dataSet, Driver driver,
                             GenericRecord record,
                             ParquetConnectorParams params,
                             AtomicLong row) throws Exception {
        List<Schema.Field> fields = record.getSchema().getFields();

        // A record with no fields adds nothing: no callback runs and the row counter does not
        // move.
        if (fields == null || fields.isEmpty())
            return;

        for (Schema.Field field : fields) {
            String fieldName = field.name();

            // Only the column name is converted. The value is still looked up below by the field's
            // name in the schema.
            if (params.isConvertNameToSqlName())
                fieldName = SqlUtils.getValidSqlName(fieldName,
                        "", true, new String[]{"\n", "\r"});

            Object value = record.get(field.name());

            parseValue(dataSet, driver, params, fieldName, value, field);
        }

        if (params.getAddRecordCallback() != null)
            params.getAddRecordCallback().onAddRecord(dataSet, driver,
                    dataSet.getRecord(dataSet.getRecordCount() - 1), (int) row.get(),
                    params.getCrudAction(), params.getTarget());

        // The limit is checked after the row has been added. With a maximum of 10, the tenth row
        // is kept and the exception stops reading, which populate treats as a normal end.
        row.incrementAndGet();

        if (params.getMaxRows() >= 0 && dataSet.getAddedRecords() >= params.getMaxRows())
            throw new Exception("Maximum allowed number of rows exceeded");
    }


    /**
     * <p>{@inheritDoc}</p>
     */
    @Override
    public boolean consume(ParquetStreamingPackage streamingPackage, Object message, AtomicLong row)
            throws Exception {
        // The deserializer is created on the first message and kept in params for the following
        // messages; the data container is created at the same moment.
        ApacheDeserializer deserializer = streamingPackage.getParams().getDeserializer();

        if (deserializer == null) {
            deserializer = new ApacheDeserializer(streamingPackage);

            streamingPackage.getParams().setDeserializer(deserializer);

            if (streamingPackage.getDataSet().getData() == null)
                streamingPackage.getDataSet().setData(new DataSetData());
        }

        AddRecordCallback callback = null;
        boolean success = false;

        try {
            // The callback is taken out of params while parsing, so parseRecord, including nested
            // records, does not fire it. It is restored in the finally block whether parsing
            // succeeds or throws.
            callback = streamingPackage.getParams().getAddRecordCallback();
            streamingPackage.getParams().setAddRecordCallback(null);

            parseRecord(streamingPackage.getDataSet(), streamingPackage.getDriver(),
                    deserializer.deserialize(message),
                    streamingPackage.getParams(),
                    row);

            success = true;
        } finally {
            if (callback != null) {
                // The callback fires once, only on success, with the data set's first record. The
                // row number passed has already been advanced by parseRecord, so the first message
                // reports 1.
                if (success)
                    callback.onAddRecord(streamingPackage.getDataSet(), streamingPackage.getDriver(),
                            streamingPackage.getDataSet().getRecord(0), row.intValue(),
                            streamingPackage.getParams().getCrudAction(),
                            streamingPackage.getParams().getTarget());

                streamingPackage.getParams().setAddRecordCallback(callback);
            }
        }

        // Always returns true; failures come out as exceptions instead.
        return true;
    }

    /**
     * <p>{@inheritDoc}</p>
     */
    @Override
    public void beforeStream(ParquetProducerPackage producerPackage) throws Exception {
        // Drops the writer left by prePersist, unless postPersist already closed it, so
        // startStream can open a fresh writer for each record.
        ParquetConnectorParams params = producerPackage.getParams();

        if (params.getWriter() != null && !params.isPostPersistOccured()) {
            params.getWriter().close();
            params.setWriter(null);
        }
    }

    /**
     * <p>{@inheritDoc}</p>
     */
    @Override
    public void startStream(ParquetProducerPackage producerPackage) throws Exception {
        // Opens a new output stream from the IO processor that prePersist's streaming setup stored
        // in params, and creates a writer on it with no file.
        ParquetConnectorParams params = producerPackage.getParams();

        params.setOutputStream(params.getIoProcessor().getOutputStream(null));

        ApacheDataWriter writer = new ApacheDataWriter(params, null);
        params.setWriter(writer);
    }

    /**
     * <p>{@inheritDoc}</p>
     */
    @Override
    public void endStream(ParquetProducerPackage producerPackage) throws Exception {
        // Closes and clears the writer and the output stream. Because they are set to null, a
        // later cleanUp finds nothing left to close twice.
        ParquetConnectorParams params = producerPackage.getParams();

        if (params.getWriter() != null && !params.isPostPersistOccured()) {
            params.getWriter().close();
            params.setWriter(null);
        }

        if (params.getOutputStream() != null && params.isCloseOutput()) {
            params.getOutputStream().close();
            params.setOutputStream(null);
        }
    }

    /**
     * <p>{@inheritDoc}</p>
     */
    @Override
    public void closeStream(ParquetStreamingPackage streamingPackage) {
        // A deserializer exists only if consume ran at least once, so closing is skipped
        // otherwise.
        ApacheDeserializer deserializer = streamingPackage.getParams().getDeserializer();

        if (deserializer != null)
            deserializer.close();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConnectorResult populate(ParquetConnectorParams params,
                                    DataSet dataSet, Driver driver) throws Exception {
        // Reading needs params, a named data set and a driver from either the argument or the data
        // set. Unlike persist, no file name or schema is checked.
        if (params == null || dataSet == null || Utils.isNothing(dataSet.getName())
                || (driver == null && dataSet.getDriver() == null)) {
            ConnectorResult result = new ConnectorResult();

            result.setRetCode(ConnectorResult.VALIDATION_FAILED_CODE);

            if (dataSet == null)
                result.addResult(ConnectorResource.VALIDATION_ERROR_DATA_SET_NULL
                        .getValue());

            if (driver == null && (dataSet == null || dataSet.getDriver() == null))
                result.addResult(ConnectorResource.VALIDATION_ERROR_DRIVER_NULL
                        .getValue());

            if (params == null)
                result.addResult(ConnectorResource.VALIDATION_ERROR_PARAMS_NULL
                        .getValue());

            if (dataSet != null && Utils.isNothing(dataSet.getName()))
                result.addResult(ConnectorResource.VALIDATION_ERROR_DATA_SET_NO_NAME
                        .getValue());

            return result;
        }

        // The data set is cleared before loading, and the driver falls back to the data set's own
        // driver from here on.
        dataSet.clear();
        driver = driver != null ? driver : dataSet.getDriver();

        if (!params.isSilent())
            Logger.log(0, EtlLogger.class,
                    EtlResource.LOADING_DATASET_MSG.getValue() + dataSet.getName()
                            + "...");

        IoProcessor ioProcessor = null;

        try {
            // The before callback runs before any input is opened. The after callback sits in the
            // outer finally block, so it runs on every path, including the early failure returns.
            if (params.getBeforeCallback() != null)
                params.getBeforeCallback().onBefore(dataSet, driver);

            String fileName = null;

            final TypedKeyValue<String, String> fileNameToRead = new TypedKeyValue<>();

            File dataFile = null;

            // When params already hold an input stream, no file name is resolved, the data file
            // stays null, and the reader uses that stream directly.
            if (params.getInputStream() == null) {
                // there is no stream, need to create it from the file name
                fileName = SystemConfig
                        .instance()
                        .getPathUsingAppFolders(
                                params.getFileName(dataSet.getOwnerName() != null ? dataSet.getOwnerName() : dataSet.getName(),
                                        params.getExt(), false, true, null));

                fileNameToRead.setKey(fileName);

                final Alias alias = params.getAlias();

                // The alias's processor chooses the source: a local file when there is none or it
                // is a file system, CData for a direct processor, a handoff for a streaming
                // processor, and the processFiles helper for any other kind.
                ioProcessor = alias.getIoProcessor();

                if (ioProcessor != null && !ioProcessor.isFileSystem()) {
                    if (ioProcessor.isDirect()) {
                        // With no CData there is nothing to read. The return code is
                        // validation-failed when ignoreEmpty is set and action-failed otherwise,
                        // and the same rule applies to the other failure returns below.
                        if (alias.getCData() == null) {
                            ConnectorResult failedResult = new ConnectorResult();

                            failedResult
                                    .setRetCode(params.isIgnoreEmpty() ? ConnectorResult.VALIDATION_FAILED_CODE
                                            : ConnectorResult.ACTION_FAILED_CODE);

                            failedResult
                                    .addResult(FileConnectorResource.VALIDATION_ERROR_NO_DATA
                                            .getValue());

                            Logger.log(3, EtlLogger.class,
                                    Utils.format(
                                            EtlResource.RESOURCE_NOT_EXIST
                                                    .getValue(), new String[]{dataSet
                                                    .getName()}));

                            return failedResult;
                        }

                        // this is a direct request, which means we have to
                        // use input stream
                        params.setInputStream(ioProcessor.get(alias.getCData()));
                        // The connector opened this stream, so it also closes it in the finally
                        // block.
                        params.setCloseInput(true);
                    } else if (ioProcessor instanceof StreamingProcessor) {
                        // this is streaming
                        return stream(new ParquetStreamingPackage(dataSet,
                                        driver, params),
                                alias, this);
                    } else {
                        // A final copy of the file name is needed for the anonymous callable.
                        final String fName = fileName;

                        IoProcessorCallable processorCallable = new IoProcessorCallable() {
                            @Override
                            public Boolean call() throws Exception {
                                // The callable is expected to set the input stream in params and
                                // the name to read; the check below tests whether a stream was in
                                // fact set.
                                return params.deserializeToInputStream(this, fName, alias, fileNameToRead);
                            }
                        };

                        try {
                            CommonEtlUtils.processFiles(alias, processorCallable,
                                    false, true, false, dataSet.getOwnerName(), driver);

                            // The processor that actually served the files is kept, so the outer
                            // finally disconnects that one.
                            ioProcessor = processorCallable.getIoProcessor();
                        } catch (Exception ex) {
                            // With ignoreEmpty set, the error is swallowed, and the missing-stream
                            // check below reports the failure instead.
                            if (!params.isIgnoreEmpty())
                                throw ex;
                        }

                        if (params.getInputStream() == null) {
                            ConnectorResult failedResult = new ConnectorResult();

                            failedResult
                                    .setRetCode(params.isIgnoreEmpty() ? ConnectorResult.VALIDATION_FAILED_CODE
                                            : ConnectorResult.ACTION_FAILED_CODE);

                            String fileNotExist = FileConnectorResource.VALIDATION_ERROR_FILE_DOESN_EXIST
                                    .getValue();

                            failedResult.addResult(fileNotExist);

                            Logger.log(3, EtlLogger.class,
                                    EtlResource.RESOURCE_NOT_EXIST.getValue());

                            // Cleared on this failure path, so the outer finally does not
                            // disconnect the processor.
                            ioProcessor = null;

                            return failedResult;
                        }

                    }
                } else {
                    // file system
                    dataFile = new File(fileName);

                    if (!FileUtils.fileExistsAndNotDir(fileName)) {
                        TypedKeyValue<Boolean, String> checkAndFileName = params.getFileNameIfFileSystem(fileName,
                                dataSet.getOwnerName(), alias, ioProcessor);

                        fileName = checkAndFileName.getValue();

                        if (!checkAndFileName.getKey() || !FileUtils.fileExistsAndNotDir(fileName)) {
                            ConnectorResult failedResult = new ConnectorResult();

                            failedResult
                                    .setRetCode(params.isIgnoreEmpty() ? ConnectorResult.VALIDATION_FAILED_CODE
                                            : ConnectorResult.ACTION_FAILED_CODE);

                            failedResult
                                    .addResult(FileConnectorResource.VALIDATION_ERROR_FILE_DOESN_EXIST
                                            .getValue());

                            Logger.log(3, EtlLogger.class, Utils
                                    .format(EtlResource.FILE_NOT_EXIST.getValue(),
                                            new String[]{fileName}));

                            return failedResult;
                        }

                        fileNameToRead.setKey(fileName);

                        dataFile = new File(fileName);
                    }
                }
            }

            // Created only when missing, so a container that the caller supplied is kept.
            if (dataSet.getData() == null)
                dataSet.setData(new DataSetData());

            ApacheDataReader reader = null;

            try {
                // Recording the name that was read lets prePersist reuse it when the same data set
                // is later written.
                dataSet.setFileNameToRead(fileNameToRead.getKey());
                // Exactly one source is set here: the file for local reads, or the input stream
                // for direct, processFiles or caller-supplied input.
                reader = new ApacheDataReader(dataFile, params.getInputStream(), params);

                GenericRecord record = null;

                AtomicLong row = new AtomicLong(0);

                try {
                    // Records are read until the reader returns null. The row-limit exception from
                    // parseRecord ends reading quietly, and any other error propagates.
                    while ((record = reader.read()) != null) {
                        parseRecord(dataSet, driver, record, params, row);
                    }
                } catch (Exception ex) {
                    if (!params.isMaxRowsExceededException(ex))
                        throw ex;
                }

                ConnectorResult connectorResult = new ConnectorResult();
                params.setRealFileName(fileNameToRead.getKey());

                // When nothing was read and ignoreNoRecords is set, the result is a validation
                // failure instead of a success message.
                if (dataSet.getAddedRecords() == 0 && params.isIgnoreNoRecords()) {
                    connectorResult.setRetCode(ConnectorResult.VALIDATION_FAILED_CODE);

                    connectorResult
                            .addResult(FileConnectorResource.VALIDATION_ERROR_NO_RECORDS
                                    .getValue());
                } else {
                    // When fields exist but no rows, the callback still fires once, with a null
                    // record and row 0.
                    if (dataSet.getFieldCount() > 0 && dataSet.getRecordCount() == 0) {
                        if (params.getAddRecordCallback() != null)
                            params.getAddRecordCallback().onAddRecord(dataSet, driver, null, 0,
                                    params.getCrudAction(), params.getTarget());
                    }

                    connectorResult.addResult(Utils.format(
                            FileConnectorResource.FILE_POPULATED.getValue(),
                            new String[]{FilenameUtils.getName(fileNameToRead
                                    .getKey())}));
                }

                return connectorResult;

            } finally {
                // The reader and an input stream marked closeInput are closed here. Errors while
                // closing are logged rather than thrown, so they never hide the result.
                if (reader != null)
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Logger.log(0, this, Resource.ERROR_GENERAL.getValue(), e);
                    }

                if (params.getInputStream() != null && params.isCloseInput())
                    try {
                        params.getInputStream().close();
                    } catch (IOException e) {
                        Logger.log(0, this, Resource.ERROR_GENERAL.getValue(), e);
                    }
            }
        } finally {
            // Disconnects whichever processor is still held after the paths above and then runs
            // the after callback.
            if (ioProcessor != null)
                ioProcessor.disconnect();

            if (params.getAfterCallback() != null)
                params.getAfterCallback().onAfter(dataSet, driver);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void postPersist(ParquetConnectorParams params, DataSet dataSet, Driver driver)
            throws Exception {
        // The writer is closed first, then the shared post-persist steps run. cleanUp skips
        // closing the writer once the post-persist flag is set.
        if (params.getWriter() != null)
            params.getWriter().close();

        basePostPersist(params, dataSet, driver);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void prePersist(ParquetConnectorParams params, DataSet dataSet,
                           Driver driver) throws Exception {
        // Chooses where the writer writes: a stream already in params, a direct processor, a
        // streaming processor, another IO processor through processFiles, or a local file. The
        // writer is then stored in params.
        ApacheDataWriter output = null;

        if (params.getOutputStream() == null) {
            // The target name comes from the owner name, or else the data set name, together with
            // the extension and the name of the file the data set was read from.
            String fileName = SystemConfig
                    .instance()
                    .getPathUsingAppFolders(
                            params.getFileName(dataSet.getOwnerName() != null ? dataSet.getOwnerName() : dataSet.getName(),
                                    params.getExt(), false, false, dataSet.getFileNameToRead()));

            final Alias alias = params.getAlias();

            IoProcessor ioProcessor = getIoProcessor(alias, driver);

            if (ioProcessor != null && !ioProcessor.isFileSystem()) {
                // Direct output: the processor is told the original alias as its consumer, and the
                // connector owns and later closes the output stream.
                if (ioProcessor.isDirect()) {
                    ((DirectProcessor) ioProcessor)
                            .setConsumer(params.getOriginalAlias());

                    params.setIoProcessor(ioProcessor);

                    params.setCloseOutput(true);
                    params.setOutputStream(ioProcessor.getOutputStream(null));
                    output = new ApacheDataWriter(params, null);
                } else if (ioProcessor instanceof StreamingProcessor) {
                    // this is streaming
                    IoProcessorCallable callable = new IoProcessorCallable() {
                        @Override
                        public Boolean call() throws Exception {
                            IoProcessor ioProcessor = getIoProcessor();

                            params.setIoProcessor(ioProcessor);

                            ((StreamingProcessor) ioProcessor).prepareToStream();

                            return false;
                        }
                    };

                    CommonEtlUtils.processFiles(alias, callable, false, driver);

                    params.setPrePersistOccured(true);

                    return;
                } else {
                    // The output goes to the directory of the URL path that processFiles found,
                    // under this file's base name. A path ending in /out/old.parquet and a name
                    // data.parquet give /out/data.parquet.
                    dataSet.setFileNameToWrite(fileName);

                    final String fName = FilenameUtils.getName(fileName);

                    params.setCloseOutput(true);
                    params.setIoProcessor(ioProcessor);

                    IoProcessorCallable callable = new IoProcessorCallable() {
                        @Override
                        public Boolean call() throws Exception {
                            TypedKeyValue<String, String> urlPath = getUrlPath();

                            IoProcessor ioProcessor = getIoProcessor();

                            params.setIoProcessor(ioProcessor);

                            String fullpath = urlPath.getValue();

                            String path = FilenameUtils.getFullPath(fullpath);

                            params.setOutputStream(ioProcessor.getOutputStream(path + fName));

                            return false;
                        }
                    };

                    CommonEtlUtils.processFiles(alias, callable, false, driver);

                    output = new ApacheDataWriter(params, null);
                }
            } else {
                // use file system
                dataSet.setFileNameToWrite(fileName);

                params.setRealFileName(fileName);

                File file = new File(fileName);

                output = new ApacheDataWriter(params, file);

                if (params.getTransactionMonitor() != null)
                    params.getTransactionMonitor().addFile(fileName);
            }
        } else
            output = new ApacheDataWriter(params, null);

        // Stored in params, where inlinePersist, postPersist and cleanUp find it.
        params.setWriter(output);

        params.setPrePersistOccured(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConnectorResult writeMetaData(ParquetConnectorParams params,
                                         DataSet dataSet, Driver driver) throws Exception {
        // metadata is persisted in the same file as actual data, no need to persist it separately
        return new ConnectorResult();
    }

    /**
     * {@inheritDoc}
     */
    public String initQueryLabel() {
        // The label shown for the connector's query-like input, which for this connector is the
        // schema.
        return "Schema";
    }

    /**
     * {@inheritDoc}
     */
    public boolean supportsReadStreaming() {
        // Reading can go through a streaming processor, handled by populate and consume.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean supportsWriteStreaming() {
        // Writing can go through a streaming processor, with one stream per row.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean supportsNested() {
        // Nested records and arrays map to inner data sets in both directions.
        return true;
    }
}
