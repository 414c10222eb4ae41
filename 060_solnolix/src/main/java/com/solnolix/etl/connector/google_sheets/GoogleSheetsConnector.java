/*
 * Reads a spreadsheet range into a DataSet and writes a DataSet back as rows. On read, `populate`
 * fetches a stream, parses it as a `ValueRange`, and hands each row to `parseLine`. The first row
 * becomes VARCHAR fields, and later rows become records whose cell values refine each field's
 * type. On write, the calls must run in order: `prePersist` connects a `GoogleSheetsProcessor` and
 * seeds a header row, `inlinePersist` appends one row per record, and `postPersist` sends the
 * whole buffer in one `updateSheet` call. All shared state lives on the params object: url, input
 * stream, processor and the row buffer.
 */
package com.solnolix.etl.connector.google_sheets;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.sheets.v4.model.ValueRange;
import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.CommonEtlUtils;
import com.solnolix.etl.common.ConnectionParams;
import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.DataSetData;
import com.solnolix.etl.common.DataSetRecord;
import com.solnolix.etl.common.DefaultIoProcessorCallable;
import com.solnolix.etl.common.FieldDef;
import com.solnolix.etl.common.IoProcessorCallable;
import com.solnolix.etl.connector.BaseDataSetConnector;
import com.solnolix.etl.connector.ConnectorResource;
import com.solnolix.etl.connector.ConnectorResult;
import com.solnolix.etl.connector.DataSetConnector;
import com.solnolix.etl.connector.FileConnectorResource;
import com.solnolix.etl.connector.json.JsonConnector;
import com.solnolix.etl.driver.Driver;
import com.solnolix.etl.resource.EtlResource;
import com.solnolix.etl.sql.util.SqlUtils;
import com.solnolix.etl.sql.util.TypeAndValue;
import com.solnolix.io.GoogleSheetsProcessor;
import com.solnolix.io.IoProcessor;
import com.solnolix.resource.Resource;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.Utils;
import com.solnolix.util.log.EtlLogger;
import com.solnolix.util.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Google Sheets connector.
 */
public class GoogleSheetsConnector extends BaseDataSetConnector implements
        DataSetConnector<GoogleSheetsConnectorParams, ConnectorResult> {
    /**
     * Gson-backed factory used by populate to turn the downloaded stream straight into a
     * ValueRange.
     */
    private static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsReadStreaming() {
        return true;
    }

    @Override
    public boolean supportsWriteStreaming() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canRead() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canWrite() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GoogleSheetsConnectorParams getDataSetConnectorParams() {
        return new GoogleSheetsConnectorParams();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName() {
        return getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExt() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "Google Sheets";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getVendor() {
        return "Solnolix";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getVersion() {
        return "5.0";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getXmlConfigFileName() {
        return "com/solnolix/etl/connector/google_sheets/props.xml";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void inlinePersist(GoogleSheetsConnectorParams params, DataSet dataSet,
                              final Driver driver, DataSetRecord record, int row, final int records)
            throws Exception {
        // A null record adds no row at all, not even an empty one.
        if (record == null) {
            return;
        }

        int colCount = dataSet.getFieldCount();
        List<Object> theRow = new ArrayList<Object>(colCount);

        for (int col = 0; col < colCount; col++) {
            FieldDef fieldDef = dataSet.getFieldDef(col);

            // Hidden fields are skipped here exactly as prePersist skips them for the header, so
            // each cell lines up under its column name.
            if (!fieldDef.isVisible())
                continue;

            Object fieldValue = record.get(col);
            String value = null;

            // handling inner data sets
            if (fieldValue instanceof DataSet) {
                // A nested DataSet is written as a JSON string only when encodeInnerDataSets is
                // on; otherwise its cell is left blank.
                if (params.isEncodeInnerDataSets())
                    value = dataSet.encode(
                            JsonConnector.asString((DataSet) fieldValue, driver), Types.CLOB);
                else
                    value = null;
            } else {
                value = dataSet.encode(fieldDef, fieldValue, driver,
                        params.getParams(), false, params.isBooleanAsNumber());
            }

            // Null becomes an empty cell rather than being dropped, so the later columns of this
            // row do not shift left.
            if (value == null)
                value = "";

            theRow.add(value);
        }

        // Progress is logged only for non-negative row and record counts and every logStep rows;
        // with logStep 100 it logs rows 0, 100, 200 and so on.
        if ((row >= 0 && records >= 0) && !params.isSilent()
                && params.getLogStep() > 0 && (row % params.getLogStep()) == 0)
            Logger.log(0, EtlLogger.class, dataSet.getName()
                    + ": " + EtlResource.PERSITING_RECORD.getValue() + row
                    + " out of " + records);

        // Requires prePersist to have created the buffer; rows are only collected here, and
        // nothing reaches the sheet until postPersist.
        params.getData().add(theRow);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFileConnector() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isTextFormat() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConnectorResult persist(final GoogleSheetsConnectorParams params, DataSet dataSet,
                                   final Driver driver) throws Exception {
        // Every failed check adds its own message, so the caller sees all problems at once rather
        // than just the first.
        if (dataSet == null || params == null
                || (driver == null && dataSet.getDriver() == null)
                || Utils.isNothing(dataSet.getName())
                || dataSet.getFieldCount() == 0) {
            ConnectorResult result = new ConnectorResult();

            result.setRetCode(ConnectorResult.VALIDATION_FAILED_CODE);
            if (dataSet == null)
                result.addResult(ConnectorResource.VALIDATION_ERROR_DATA_SET_NULL
                        .getValue());

            // The driver test is repeated with a null guard because dataSet itself may be the
            // thing that is missing.
            if (driver == null && (dataSet == null || dataSet.getDriver() == null))
                result.addResult(ConnectorResource.VALIDATION_ERROR_DRIVER_NULL
                        .getValue());

            if (params == null)
                result.addResult(ConnectorResource.VALIDATION_ERROR_PARAMS_NULL
                        .getValue());

            if (dataSet != null && dataSet.getFieldCount() == 0)
                result.addResult(ConnectorResource.VALIDATION_ERROR_DATA_SET_NO_FIELDS
                        .getValue());

            if (dataSet != null && Utils.isNothing(dataSet.getName()))
                result.addResult(ConnectorResource.VALIDATION_ERROR_DATA_SET_NO_NAME
                        .getValue());

            return result;
        }

        if (!params.isSilent())
            Logger.log(0, EtlLogger.class,
                    EtlResource.PERSISTING_DATASET_MSG.getValue()
                            + dataSet.getName() + "...");

        try {
            // prePersist must run before the loop, because it connects and creates the buffer that
            // inlinePersist fills; postPersist then uploads that buffer in a single call.
            prePersist(params, dataSet, driver);

            int records = dataSet.getRecordCount();

            for (int row = 0; row < records; row++) {
                DataSetRecord record = dataSet.getRecord(row);

                inlinePersist(params, dataSet, driver, record, row, records);
            }

            postPersist(params, dataSet, driver);
        } finally {
            // cleanUp runs even when a step throws; in this class it does nothing.
            cleanUp(params, dataSet, driver);
        }

        ConnectorResult connectorResult = new ConnectorResult();
        // The reported name is taken from the url, which at this point may already carry a
        // "|worksheet" suffix added in prePersist.
        connectorResult
                .addResult(Utils.format(
                        FileConnectorResource.FILE_PERSISTED.getValue(),
                        new String[]{FilenameUtils.getName(params.getUrl())}));

        return connectorResult;
    }

    /**
     * Turns one sheet row into either field definitions (index 1) or one record (index 2 and
     * above). The types map tells it which columns have already seen a non-empty value, so it can
     * combine types across rows.
     */
    @SuppressWarnings("unchecked")
    private void parseLine(DataSet dataSet, Driver driver,
                           GoogleSheetsConnectorParams params, int index,
                           Map<Integer, Boolean> types, List<Object> values)
            throws Exception {

        // An empty row is skipped before logging, but the caller still advances index, so later
        // data rows keep their original positions in the sheet.
        if (params.isSkipEmpty()
                && (values == null || values.isEmpty()))
            return;

        int fCount = values != null ? values.size() : 0;

        DataSetRecord record = new DataSetRecord();

        if (!params.isSilent() && params.getLogStep() > 0
                && index % params.getLogStep() == 0)
            Logger.log(0, EtlLogger.class, dataSet.getName()
                    + ": " + index + EtlResource.READING_DATASET_MSG.getValue());

        for (int col = 0; col < fCount; col++) {
            String value = Utils.makeString(values.get(col));

            if (params.isTrimValue())
                value = value.trim();

            // With convertNull on, the literal text "null" in any letter case becomes a real null
            // before typing.
            if (params.isConvertNull() && "null".equalsIgnoreCase(value))
                value = null;

            // On the header row, each cell creates a field named from its text, or "columnN"
            // (1-based) when the cell is blank.
            if (index == 1) {
                // the first row holds the column names
                String theName = null;
                FieldDef fieldDef = new FieldDef();

                boolean hasName = false;

                // get the type and the value
                if (!Utils.isNothing(value)) {
                    TypeAndValue typeAndValue = SqlUtils.getTypeAndValue(
                            value, params.getParams(), params.isAllStrings());
                    theName = typeAndValue.getValue().toString();
                    hasName = true;
                } else {
                    theName = "column" + (col + 1);
                }

                if (params.isConvertNameToSqlName())
                    theName = SqlUtils.getValidSqlName(theName, "", true, new String[]{"\n", "\r"});

                // Counter for making the name unique. Suffixes accumulate: a second "A" becomes
                // "A1", and if "A1" is also taken the next try is "A12". An unnamed third column
                // starts its counter at 2, so a clash gives "column33".
                int ind = hasName ? 0 : col;

                while (dataSet.getFieldDef(theName) != null) {
                    ind++;
                    theName = theName + ind;
                }

                // The field name is upper-cased for lookups, while realName keeps the original
                // case.
                fieldDef.setName(theName.toUpperCase().trim());
                fieldDef.setRealName(theName.trim());
                fieldDef.setSqlDataType(Types.VARCHAR);
                fieldDef.setNativeDataType("VARCHAR");

                dataSet.addField(fieldDef);

                // Header cells never become record values.
                continue;
            }

            // Cells are matched to fields by position and appended in order. A row shorter than
            // the header gives a record with fewer values.
            // Cells past the last header column have no field and are not read.
            if (col >= dataSet.getFieldCount())
                break;

            FieldDef fieldDef = dataSet.getFieldDef(col);

            // get the type and the value
            TypeAndValue typeAndValue = SqlUtils.getTypeAndValue(value,
                    params.getParams(), params.isAllStrings());

            Object fldValue = typeAndValue.getValue();

            // Only non-empty values refine the type. getFieldType merges the new value's type with
            // the current one, and the types flag says whether an earlier row already set it. The
            // native type is then recomputed through the driver.
            if (!Utils.isEmpty(fldValue)) {
                fieldDef.setSqlDataType(SqlUtils.getFieldType(
                        typeAndValue.getType(), fieldDef.getSqlDataType(),
                        types.containsKey(col)));
                fieldDef.setNativeDataType(driver.getType(new FieldDef(
                        fieldDef.getSqlDataType(), null), null, null));
                fieldDef.setHasDecimal(typeAndValue.isDecimal());

                types.put(col, true);
            }

            // An empty string is stored as null, so blank cells read as nulls rather than empty
            // text.
            if (fldValue != null && "".equals(fldValue.toString()))
                fldValue = null;

            addValue(fldValue, record, dataSet);

            if (params.getAddFieldValueCallback() != null)
                params.getAddFieldValueCallback().onAddFieldValue(dataSet,
                        driver, record, fieldDef);

        }

        // The header row produces fields but no record.
        if (index == 1)
            // done
            return;

        // check if max rows has been exceeded
        if (params.getMaxRows() >= 0
                && dataSet.getAddedRecords() >= params.getMaxRows())
            throw new Exception("Maximum allowed number of rows exceeded");

        boolean added = dataSet.addRecord(record);

        if (added && params.getAddRecordCallback() != null)
            params.getAddRecordCallback().onAddRecord(dataSet, driver, record,
                    index - 1, params.getCrudAction(), params.getTarget());
    }

    /**
     * Feeds every row of the range to parseLine in order, numbering from 1 so that the first row
     * becomes the header. A single types map is shared across the whole read so that type
     * inference spans all rows. A null or empty range leaves the DataSet unchanged.
     */
    private void populateSheet(ValueRange response, GoogleSheetsConnectorParams params,
                               DataSet dataSet, Driver driver) throws Exception {

        if (response == null || response.getValues() == null || response.getValues().isEmpty())
            return;

        Map<Integer, Boolean> types = new HashMap<Integer, Boolean>();

        int index = 1;

        for (List<Object> values : response.getValues()) {
            parseLine(dataSet, driver, params, index++, types, values);
        }
    }

    /**
     * Builds the "spreadsheet|worksheet" form of the url. An owner name that already contains "|"
     * replaces the url outright. Otherwise the table name is appended once: url "abc" with table
     * "Sheet1" becomes "abc|Sheet1". A url that already holds "|" is left as it is, so calling
     * this from both populate and prePersist never appends twice.
     */
    private void updateUrlAndWorksheetName(final GoogleSheetsConnectorParams params,
                                           DataSet dataSet) {
        if (dataSet.getOwnerName() != null && dataSet.getOwnerName().contains("|"))
            params.setUrl(dataSet.getOwnerName());
        else if (params.getUrl() != null &&
                !params.getUrl().contains("|") && !Utils.isNothing(dataSet.getTableName()) &&
                !params.getUrl().equals(dataSet.getTableName()) &&
                dataSet.getOwnerName() == null)
            params.setUrl(params.getUrl() + "|" + dataSet.getTableName());
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public ConnectorResult populate(final GoogleSheetsConnectorParams params, DataSet dataSet,
                                    Driver driver) throws Exception {
        // Same validation scheme as persist, minus the field-count check, because reading creates
        // the fields itself.
        if (params == null
                || dataSet == null
                || Utils.isNothing(dataSet.getName())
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

        // Earlier fields and records are cleared, since the header row will add the fields again.
        dataSet.clear();
        driver = driver != null ? driver : dataSet.getDriver();

        if (!params.isSilent())
            Logger.log(0, EtlLogger.class, EtlResource.LOADING_DATASET_MSG
                    .getValue() + dataSet.getName() + "...");

        try {
            if (params.getBeforeCallback() != null)
                params.getBeforeCallback().onBefore(dataSet, driver);

            updateUrlAndWorksheetName(params, dataSet);

            // Run by processFiles, this stores the fetched stream on params and returns true only
            // when a stream was obtained.
            IoProcessorCallable callable = new IoProcessorCallable() {

                @Override
                public Boolean call() throws Exception {
                    IoProcessor ioProcessor = getIoProcessor();
                    InputStream is = ioProcessor.get(null, null);
                    params.setInputStream(is);

                    return is != null;
                }
            };

            try {
                // With ignoreEmpty set, a fetch failure is swallowed and handled just below as a
                // missing resource.
                CommonEtlUtils.processFiles(params.getAlias(), callable, false, driver);
            } catch (Exception ex) {
                if (!params.isIgnoreEmpty())
                    throw ex;
            }

            // no input stream means the resource does not exist
            if (params.getInputStream() == null) {
                ConnectorResult result = new ConnectorResult();
                // A missing sheet counts as a validation failure when ignoreEmpty is set, and as
                // an action failure otherwise.
                result.setRetCode(params.isIgnoreEmpty() ? ConnectorResult.VALIDATION_FAILED_CODE
                        : ConnectorResult.ACTION_FAILED_CODE);
                result.addResult(FileConnectorResource.VALIDATION_ERROR_FILE_DOESN_EXIST
                        .getValue());

                Logger.log(
                        3,
                        EtlLogger.class,
                        Utils.format(EtlResource.RESOURCE_NOT_EXIST.getValue(),
                                new String[]{dataSet.getName()}));

                return result;
            }

            if (dataSet.getData() == null)
                dataSet.setData(new DataSetData());

            try {
                try {
                    // The whole stream is parsed at once as a ValueRange JSON document, so the
                    // full range is held in memory before any row is parsed.
                    populateSheet(
                            JSON_FACTORY.fromInputStream(params.getInputStream(),
                                    ValueRange.class),
                            params,
                            dataSet,
                            driver);
                } catch (Exception ex) {
                    // Only the max-rows exception is absorbed, leaving the rows read before the
                    // limit in the DataSet; any other error propagates.
                    if (!params.isMaxRowsExceededException(ex))
                        throw ex;
                }

                ConnectorResult connectorResult = new ConnectorResult();

                // With ignoreNoRecords set, a header-only or empty sheet is reported as a
                // validation failure instead of success.
                if (dataSet.getAddedRecords() == 0
                        && params.isIgnoreNoRecords()) {
                    connectorResult
                            .setRetCode(ConnectorResult.VALIDATION_FAILED_CODE);

                    connectorResult
                            .addResult(FileConnectorResource.VALIDATION_ERROR_NO_RECORDS
                                    .getValue());

                } else {
                    // if there is no records but there is a callback it needs to be called with the record = null
                    if (dataSet.getFieldCount() > 0 && dataSet.getRecordCount() == 0 && params.getAddRecordCallback() != null)
                        params.getAddRecordCallback().onAddRecord(dataSet, driver, null, 0, params.getCrudAction(), params.getTarget());

                    connectorResult.addResult(Utils.format(ConnectorResource.DATA_SET_POPULATED.getValue(),
                            new String[]{dataSet.getName()}));
                }

                return connectorResult;
            } finally {
                // The stream is closed on every path out of parsing; a failed close is only logged
                // and does not replace the result.
                if (params.getInputStream() != null)
                    try {
                        params.getInputStream().close();
                    } catch (IOException ex) {
                        Logger.log(0, EtlLogger.class,
                                Resource.ERROR_GENERAL.getValue(), ex);
                    }
            }
        } finally {
            // The after-callback runs even after an early return or an exception, including when
            // the sheet was missing.
            if (params.getAfterCallback() != null)
                params.getAfterCallback().onAfter(dataSet, driver);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void postPersist(GoogleSheetsConnectorParams params, DataSet dataSet, Driver driver)
            throws Exception {

        // Sends the header plus every buffered row in one updateSheet call, then drops the buffer.
        // A later inlinePersist would therefore need a fresh prePersist first.
        params.getProcessor().updateSheet(params.getData());
        params.setData(null);

        params.setPostPersistOccured(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void prePersist(GoogleSheetsConnectorParams params, DataSet dataSet, Driver driver)
            throws Exception {
        // A new processor is created and connected on each persist. It uses the url after the
        // worksheet name has been applied, plus the user id, password and properties.
        GoogleSheetsProcessor processor = new GoogleSheetsProcessor();

        updateUrlAndWorksheetName(params, dataSet);

        processor.connect(params.getUrl(), params.getUserId(), params.getPassword(), false,
                params.getProperties(), null);

        params.setProcessor(processor);

        List<List<Object>> data = new ArrayList<List<Object>>();
        params.setData(data);

        // set the column names
        int colCount = dataSet.getFieldCount();
        // The header row holds the names of visible fields only, in field order, matching the
        // cells that inlinePersist produces.
        List<Object> row = new ArrayList<Object>(colCount);

        for (int col = 0; col < colCount; col++) {
            FieldDef fieldDef = dataSet.getFieldDef(col);

            if (!fieldDef.isVisible())
                continue;

            row.add(fieldDef.getNameToUse());
        }

        data.add(row);

        // Marks that setup has run, for code that checks this flag.
        params.setPrePersistOccured(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConnectorResult writeMetaData(GoogleSheetsConnectorParams params, DataSet dataSet,
                                         Driver driver) throws Exception {
        return new ConnectorResult();
    }

    @Override
    public String initQueryLabel() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cleanUp(GoogleSheetsConnectorParams params, DataSet dataSet,
                        Driver driver) throws Exception {
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public String testConnection(ConnectionParams connectionParams)
            throws Exception {
        String errorMessage;

        // Only non-database Alias parameters are tested. An empty url returns a message without
        // any network attempt. Success is signalled by an empty string, and any failure returns
        // the exception's message instead of throwing.
        if (connectionParams instanceof Alias && !connectionParams.isDbConnection()) {
            Alias alias = (Alias) connectionParams;

            if (Utils.isNothing(alias.getUrl()))
                return "No Spreadheet ID";

            try {
                CommonEtlUtils.processFiles(alias,
                        new DefaultIoProcessorCallable(alias, alias.getUrl()), true, null);

                return "";
            } catch (Throwable ex) {
                return ex.getMessage();
            }
        } else
            errorMessage = ConnectorResource.UNKNOWN_CONNECTION_TYPE.getValue();

        return errorMessage;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsNested() {
        return false;
    }

    @Override
    public boolean supportsWorksheets() {
        return true;
    }

}
