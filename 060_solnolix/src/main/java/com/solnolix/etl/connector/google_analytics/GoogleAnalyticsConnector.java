/*
 * Reads Google Analytics Reporting API v4 JSON responses into a DataSet, and refuses every write
 * operation by throwing an exception. populate checks its arguments and opens the first response
 * stream through CommonEtlUtils.processFiles, using a callable that stores the stream on the
 * params. It parses that stream into a GetReportsResponse and passes control to populateReport.
 * populateReport builds fields from the first report's column header once, adds one record per row
 * through populateReportLine, and follows next-page tokens recursively through the same
 * IoProcessor. The params object carries the current stream and response between these calls, so
 * each page replaces the previous one there.
 */
package com.solnolix.etl.connector.google_analytics;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.analyticsreporting.v4.model.ColumnHeader;
import com.google.api.services.analyticsreporting.v4.model.DateRangeValues;
import com.google.api.services.analyticsreporting.v4.model.GetReportsResponse;
import com.google.api.services.analyticsreporting.v4.model.MetricHeaderEntry;
import com.google.api.services.analyticsreporting.v4.model.Report;
import com.google.api.services.analyticsreporting.v4.model.ReportRow;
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
import com.solnolix.etl.driver.Driver;
import com.solnolix.etl.driver.GenericFileDriver;
import com.solnolix.etl.resource.EtlResource;
import com.solnolix.etl.sql.util.SqlUtils;
import com.solnolix.io.IoProcessor;
import com.solnolix.resource.Resource;
import com.solnolix.util.Utils;
import com.solnolix.util.log.EtlLogger;
import com.solnolix.util.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Types;
import java.util.List;

public class GoogleAnalyticsConnector extends BaseDataSetConnector implements DataSetConnector<GoogleAnalyticsConnectorParams, ConnectorResult> {
    /**
     * Global instance of the JSON factory.
     */
    private static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();

    public boolean supportsReadStreaming() {
        return true;
    }

    public boolean supportsWriteStreaming() {
        return false;
    }

    public boolean canRead() {
        return true;
    }

    public boolean canWrite() {
        return false;
    }

    @Override
    public GoogleAnalyticsConnectorParams getDataSetConnectorParams() {
        return new GoogleAnalyticsConnectorParams();
    }

    public String getDisplayName() {
        return getName();
    }

    public String getExt() {
        return null;
    }

    public String getName() {
        return "Google Analytics";
    }

    public String getVendor() {
        return "Acme Software";
    }

    public String getVersion() {
        return "5.0";
    }

    public String getXmlConfigFileName() {
        return null;
    }

    public boolean isFileConnector() {
        return true;
    }

    public boolean isTextFormat() {
        return true;
    }

    public void inlinePersist(GoogleAnalyticsConnectorParams params, DataSet dataSet, Driver driver, DataSetRecord record, int row, int records) throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    public ConnectorResult persist(GoogleAnalyticsConnectorParams params, DataSet dataSet, Driver driver) throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    /**
     * Invalid arguments produce a ConnectorResult with VALIDATION_FAILED_CODE instead of an
     * exception. When driver is null, the data set's own driver is used for the rest of the load.
     */
    public ConnectorResult populate(final GoogleAnalyticsConnectorParams params, DataSet dataSet, Driver driver) throws Exception {
        // The block below adds one message per problem, so null params together with an unnamed
        // data set yields two messages in the result.
        if (params == null || dataSet == null || Utils.isNothing(dataSet.getName()) || (driver == null && dataSet.getDriver() == null)) {
            ConnectorResult result = new ConnectorResult();

            result.setRetCode(ConnectorResult.VALIDATION_FAILED_CODE);

            if (dataSet == null)
                result.addResult(ConnectorResource.VALIDATION_ERROR_DATA_SET_NULL.getValue());

            if (driver == null && (dataSet == null || dataSet.getDriver() == null))
                result.addResult(ConnectorResource.VALIDATION_ERROR_DRIVER_NULL.getValue());

            if (params == null)
                result.addResult(ConnectorResource.VALIDATION_ERROR_PARAMS_NULL.getValue());

            if (dataSet != null && Utils.isNothing(dataSet.getName()))
                result.addResult(ConnectorResource.VALIDATION_ERROR_DATA_SET_NO_NAME.getValue());

            return result;
        }

        // Runs before anything is loaded, since the later steps only append fields and records.
        dataSet.clear();

        driver = driver != null ? driver : dataSet.getDriver();

        if (!params.isSilent()) {
            Logger.log(0, EtlLogger.class, EtlResource.LOADING_DATASET_MSG.getValue() + dataSet.getName() + "...");
        }

        try {
            if (params.getBeforeCallback() != null)
                params.getBeforeCallback().onBefore(dataSet, driver);

            // The callable fetches the first page with no page token and stores the stream on
            // params, returning false when nothing came back. Its IoProcessor is read again later
            // to fetch further pages, so the same callable instance is passed to populateReport.
            IoProcessorCallable callable = new IoProcessorCallable() {
                public Boolean call() throws Exception {
                    IoProcessor ioProcessor = getIoProcessor();

                    InputStream is = ioProcessor.get(null, null);

                    params.setInputStream(is);

                    return is != null;
                }
            };

            // With ignoreEmpty set, a failure here is swallowed and leaves the input stream null,
            // which the check below then reports as a missing resource.
            try {
                CommonEtlUtils.processFiles(params.getAlias(), callable, false, driver);
            } catch (Exception ex) {
                if (!params.isIgnoreEmpty())
                    throw ex;
            }

            if (params.getInputStream() == null) {
                ConnectorResult result = new ConnectorResult();

                // ignoreEmpty turns the missing input into the softer VALIDATION_FAILED_CODE;
                // without it the load counts as ACTION_FAILED_CODE.
                result.setRetCode(!params.isIgnoreEmpty() ? ConnectorResult.ACTION_FAILED_CODE : ConnectorResult.VALIDATION_FAILED_CODE);

                result.addResult(FileConnectorResource.VALIDATION_ERROR_FILE_DOESN_EXIST.getValue());

                Logger.log(3, EtlLogger.class, Utils.format(EtlResource.RESOURCE_NOT_EXIST.getValue(), new String[]{dataSet.getName()}));

                return result;
            }

            if (dataSet.getData() == null)
                dataSet.setData(new DataSetData());

            // populateReport closes and clears the stream on every page, so this finally mainly
            // matters when parsing fails before populateReport runs.
            try {
                params.setResponse(JSON_FACTORY.fromInputStream(params.getInputStream(),
                        GetReportsResponse.class));

                // populateReportLine throws once maxRows is reached; exceptions that
                // params.isMaxRowsExceededException accepts end the load quietly and keep the
                // records already added.
                try {
                    populateReport(dataSet, driver, params, callable.getIoProcessor(), true);
                } catch (Exception ex) {
                    if (!params.isMaxRowsExceededException(ex))
                        throw ex;
                }

                ConnectorResult connectorResult = new ConnectorResult();

                // ignoreNoRecords reports a load with zero added records as a validation failure
                // instead of a populated data set.
                if (dataSet.getAddedRecords() == 0 && params.isIgnoreNoRecords()) {
                    connectorResult.setRetCode(ConnectorResult.VALIDATION_FAILED_CODE);

                    connectorResult.addResult(FileConnectorResource.VALIDATION_ERROR_NO_RECORDS.getValue());
                } else {
                    // The callback receives a null record and row 0, so it can react to a data set
                    // that has fields but no rows.
                    if (dataSet.getFieldCount() > 0 && dataSet.getRecordCount() == 0 && params.getAddRecordCallback() != null)//support for empty datasets
                        params.getAddRecordCallback().onAddRecord(dataSet, driver, null, 0, params.getCrudAction(),
                                params.getTarget());

                    connectorResult.addResult(Utils.format(ConnectorResource.DATA_SET_POPULATED.getValue(), new String[]{dataSet.getName()}));
                }

                return connectorResult;
            } finally {
                if (params.getInputStream() != null) {
                    try {
                        params.getInputStream().close();
                    } catch (IOException ex) {
                        Logger.log(0, EtlLogger.class, Resource.ERROR_GENERAL.getValue(), ex);
                    }
                }
            }

        } finally {
            // Runs after every load attempt, including the missing-input return and thrown
            // exceptions. Argument-validation failures return before this try and skip it.
            if (params.getAfterCallback() != null)
                params.getAfterCallback().onAfter(dataSet, driver);

        }
    }

    /**
     * Values are appended in this order: dimensions first, then the values of each date range in
     * turn, matching the order in which populateHeader adds fields. col counts values so the
     * field-value callback receives the FieldDef at the same position.
     */
    private void populateReportLine(DataSet dataSet, Driver driver, int index, GoogleAnalyticsConnectorParams params, ReportRow row) throws Exception {
        DataSetRecord record = new DataSetRecord();

        List<String> dimensions = row.getDimensions();
        List<DateRangeValues> metrics = row.getMetrics();
        int col = 0;

        if (dimensions != null) {
            for (String dimension : dimensions) {
                addValue(dimension, record, dataSet);

                if (params.getAddFieldValueCallback() != null)
                    params.getAddFieldValueCallback().onAddFieldValue(dataSet, driver, record, dataSet.getFieldDef(col++));
            }
        }

        for (DateRangeValues dateRangeValues : metrics) {
            for (String value : dateRangeValues.getValues()) {
                addValue(value, record, dataSet);

                if (params.getAddFieldValueCallback() != null)
                    params.getAddFieldValueCallback().onAddFieldValue(dataSet, driver, record, dataSet.getFieldDef(col++));
            }
        }

        // The limit is checked before adding, so maxRows 1 keeps the first row and throws on the
        // second. maxRows 0 throws on the first row, and a negative value disables the limit.
        if (params.getMaxRows() >= 0 && dataSet.getAddedRecords() >= params.getMaxRows())
            throw new Exception("Maximum allowed number of rows exceeded");

        boolean added = dataSet.addRecord(record);

        // index is one-based (it starts at addedRecords + 1), so index - 1 gives the callback a
        // zero-based row position.
        if (added && params.getAddRecordCallback() != null)
            params.getAddRecordCallback().onAddRecord(dataSet, driver, record, index - 1, params.getCrudAction(),
                    params.getTarget());
    }

    /**
     * A header such as "ga:sessions" becomes a field named "SESSIONS" with real name "sessions"
     * when stripGaPrefix is set, and "GA:SESSIONS" / "ga:sessions" otherwise. All dimensions
     * become VARCHAR(255).
     */
    private void populateHeader(DataSet dataSet, Driver driver, GoogleAnalyticsConnectorParams params, Report report){
        ColumnHeader header = report.getColumnHeader();

        List<String> dimensionHeaders = header.getDimensions();
        List<MetricHeaderEntry> metricHeaders = header.getMetricHeader().getMetricHeaderEntries();

        if (dimensionHeaders != null) {
            for (String name : dimensionHeaders) {
                int index = -1;

                // indexOf finds only the first colon, and a name without a colon passes through
                // unchanged.
                if (params.isStripGaPrefix())
                    index = name.indexOf(":");

                String theName = index >= 0 ? name.substring(index + 1) : name;

                FieldDef fieldDef = new FieldDef();

                fieldDef.setName(theName.toUpperCase());
                fieldDef.setRealName(theName);
                fieldDef.setSqlDataType(Types.VARCHAR);
                fieldDef.setNativeDataType("VARCHAR(255)");

                dataSet.addField(fieldDef);
            }
        }

        if (metricHeaders != null) {
            for (MetricHeaderEntry entry : metricHeaders) {
                String theName = entry.getName();

                int index = -1;

                if (params.isStripGaPrefix())
                    index = theName.indexOf(":");

                theName = index >= 0 ? theName.substring(index + 1) : theName;

                FieldDef fieldDef = new FieldDef();

                fieldDef.setName(theName.toUpperCase());
                fieldDef.setRealName(theName);

                // When getTypeByName returns null for the API type string, the field falls back to
                // VARCHAR but still keeps that API string as its native type.
                Integer type = SqlUtils.getTypeByName(entry.getType());

                fieldDef.setSqlDataType(type != null ? type : Types.VARCHAR);
                fieldDef.setNativeDataType(entry.getType());

                dataSet.addField(fieldDef);
            }
        }
    }

    /**
     * Only the first report of each response is read. includeHeader is true only for the first
     * page, so later pages add records without adding duplicate fields.
     */
    private void populateReport(DataSet dataSet, Driver driver, GoogleAnalyticsConnectorParams params, IoProcessor ioProcessor, boolean includeHeader) throws Exception {
        Report report = null;

        List<Report> reports = params.getResponse().getReports();

        try {
            report = reports.get(0);

            if (includeHeader)
                populateHeader(dataSet, driver, params, report);

            List<ReportRow> rows = report.getData().getRows();

            // A page without rows returns before the next-page lookup, so paging stops there; the
            // finally still closes the stream.
            if (rows == null)
                return;

            // Numbering continues from the records already added, so the row index keeps
            // increasing across pages.
            int index = (int) dataSet.getAddedRecords() + 1;

            for (ReportRow row : rows) {
                populateReportLine(dataSet, driver, index++, params,  row);
            }

        } finally {
            // Runs even when the max-rows exception escapes, so the stream is closed and cleared,
            // and the next-page fetch below is skipped, ending paging at the limit.
            try {
                params.getInputStream().close();
            } catch (IOException ex) {
                Logger.log(0, EtlLogger.class, Resource.ERROR_GENERAL.getValue(), ex);
            }

            params.setInputStream(null);
        }

        // The first page was fetched with a null token; each later page passes the token as the
        // first argument to the same IoProcessor. Each page adds one level of recursion.
        String nextTokean = report.getNextPageToken();

        if (!Utils.isNothing(nextTokean)) {
            params.setInputStream(ioProcessor.get(nextTokean, null));
            params.setResponse(JSON_FACTORY.fromInputStream(params.getInputStream(),
                    GetReportsResponse.class));

            populateReport(dataSet, driver, params, ioProcessor, false);
        }
    }

    public void postPersist(GoogleAnalyticsConnectorParams params, DataSet dataSet, Driver driver) throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    public void prePersist(GoogleAnalyticsConnectorParams params, DataSet dataSet, Driver driver) throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    /**
     * Returns an empty result without writing anything.
     */
    @Override
    public ConnectorResult writeMetaData(GoogleAnalyticsConnectorParams params, DataSet dataSet, Driver driver) throws Exception {
        return new ConnectorResult();
    }

    public String initQueryLabel() {
        return null;
    }

    @Override
    public void cleanUp(GoogleAnalyticsConnectorParams params, DataSet dataSet, Driver driver) throws Exception {

    }

    /**
     * Accepts only a non-database Alias that has a URL. It then runs a real populate into a
     * throwaway data set named after that URL. An empty string means success; other outcomes
     * return a message, and exceptions from processFiles or populate propagate to the caller.
     */
    public String testConnection(ConnectionParams connectionParams) throws Exception {
        if (!(connectionParams instanceof Alias) || connectionParams.isDbConnection())
            return ConnectorResource.UNKNOWN_CONNECTION_TYPE.getValue();

        Alias alias = (Alias) connectionParams;

        if (Utils.isNothing(alias.getUrl()))
            return "No View ID";

        GoogleAnalyticsConnectorParams connectorParams = new GoogleAnalyticsConnectorParams();

        CommonEtlUtils.processFiles(alias, new DefaultIoProcessorCallable(alias, alias.getUrl()), true, null);

        connectorParams.init(alias);

        // Loads at most one record, because populateReportLine throws on the second row and
        // populate swallows that exception.
        connectorParams.setMaxRows(1);

        GoogleAnalyticsConnector connector = new GoogleAnalyticsConnector();

        DataSet dataSet = new DataSet();

        dataSet.setName(alias.getUrl());

        connector.populate(connectorParams, dataSet, new GenericFileDriver());

        // The ConnectorResult from populate is not checked; success means the response produced at
        // least one field from its column header.
        return dataSet.getFieldCount() > 0 ? "" : ConnectorResource.NO_DATA.getValue();
    }

    public boolean supportsNested() {
        return false;
    }
}
