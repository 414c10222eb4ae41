/*
 * Loads Google Analytics Reporting v4 user-activity search results into a DataSet for reading
 * only; every write method throws or does nothing. populate checks its inputs, gets the first
 * page's stream through an IoProcessorCallable run by CommonEtlUtils.processFiles, parses it into
 * a SearchUserActivityResponse and hands off to populateUserActivity. populateUserActivity turns
 * each session into one row via populateSession, then uses the page token to fetch, parse and
 * recurse into the next page. The params object carries the current input stream and parsed
 * response between these steps, so each page's stream must be closed and cleared before the next
 * one replaces it. testConnection reuses populate with a one-row limit.
 */
package com.solnolix.etl.connector.google_analytics;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.analyticsreporting.v4.model.Activity;
import com.google.api.services.analyticsreporting.v4.model.SearchUserActivityResponse;
import com.google.api.services.analyticsreporting.v4.model.UserActivitySession;
import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.CommonEtlUtils;
import com.solnolix.etl.common.ConnectionParams;
import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.DataSetData;
import com.solnolix.etl.common.DataSetRecord;
import com.solnolix.etl.common.DefaultIoProcessorCallable;
import com.solnolix.etl.common.IoProcessorCallable;
import com.solnolix.etl.connector.BaseDataSetConnector;
import com.solnolix.etl.connector.ConnectorResource;
import com.solnolix.etl.connector.ConnectorResult;
import com.solnolix.etl.connector.ConnectorUtils;
import com.solnolix.etl.connector.DataSetConnector;
import com.solnolix.etl.connector.FileConnectorResource;
import com.solnolix.etl.driver.Driver;
import com.solnolix.etl.driver.GenericFileDriver;
import com.solnolix.etl.resource.EtlResource;
import com.solnolix.io.IoProcessor;
import com.solnolix.resource.Resource;
import com.solnolix.util.Utils;
import com.solnolix.util.log.EtlLogger;
import com.solnolix.util.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class GoogleUserActivitySearchConnector
        extends BaseDataSetConnector
        implements DataSetConnector<GoogleUserActivitySearchConnectorParams, ConnectorResult> {
    /**
     * One shared Gson-backed factory parses each response page and also serializes sessions back
     * to JSON text, so JsonConnector can flatten them into rows.
     */
    private static final JsonFactory JSON_FACTORY = GsonFactory
            .getDefaultInstance();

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

    public GoogleUserActivitySearchConnectorParams getDataSetConnectorParams() {
        return new GoogleUserActivitySearchConnectorParams();
    }

    public String getDisplayName() {
        return getName();
    }

    public String getExt() {
        return null;
    }

    public String getName() {
        return "Google User Activity Search";
    }

    public String getVendor() {
        return "Solnolix";
    }

    public String getVersion() {
        return "5.0";
    }

    public String getXmlConfigFileName() {
        return null;
    }


    public void inlinePersist(GoogleUserActivitySearchConnectorParams dataSetConnectorParams,
                              DataSet dataSet,
                              Driver driver,
                              DataSetRecord dataSetRecord,
                              int index, int recordCount) throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    public boolean isFileConnector() {
        return true;
    }

    public boolean isTextFormat() {
        return true;
    }

    public ConnectorResult persist(GoogleUserActivitySearchConnectorParams dataSetConnectorParams,
                                   DataSet dataSet,
                                   Driver driver) throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    public ConnectorResult populate(GoogleUserActivitySearchConnectorParams params,
                                    DataSet dataSet,
                                    Driver driver) throws Exception {
        // Every failed check adds its own message to a single result, and that result is returned
        // with the validation-failed code rather than thrown. A missing driver is only an error
        // when the data set has no driver of its own either.
        if (params == null || dataSet == null || Utils.isNothing(dataSet.getName())
                || (driver == null && dataSet.getDriver() == null)) {
            ConnectorResult result = new ConnectorResult();
            result.setRetCode(ConnectorResult.VALIDATION_FAILED_CODE);
            if (dataSet == null) {
                result.addResult(ConnectorResource.VALIDATION_ERROR_DATA_SET_NULL.getValue());
            }

            // The extra null check is needed because this block is also reached when dataSet
            // itself is null.
            if (driver == null && (dataSet == null || dataSet.getDriver() == null)) {
                result.addResult(ConnectorResource.VALIDATION_ERROR_DRIVER_NULL.getValue());
            }

            if (params == null) {
                result.addResult(ConnectorResource.VALIDATION_ERROR_PARAMS_NULL.getValue());
            }

            if (dataSet != null && Utils.isNothing(dataSet.getName())) {
                result.addResult(ConnectorResource.VALIDATION_ERROR_DATA_SET_NO_NAME.getValue());
            }

            return result;
        }

        dataSet.clear();
        // A driver passed in takes precedence over the data set's driver; the validation above
        // guarantees that at least one of them is non-null.
        driver = driver != null ? driver : dataSet.getDriver();

        if (!params.isSilent())
            Logger.log(0, EtlLogger.class, EtlResource.LOADING_DATASET_MSG.getValue()
                    + dataSet.getName() + "...");

        // The after-callback sits in this outer finally, so it runs on success, on failure and
        // when no stream was found. It does not run on the early validation return above.
        try {
            if (params.getBeforeCallback() != null)
                params.getBeforeCallback().onBefore(dataSet, driver);

            // Asks the IoProcessor for the first page with a null page token. The stream is stored
            // on params because populate reads it after processFiles returns, and the same
            // IoProcessor is reused later through callable.getIoProcessor() for the following
            // pages.
            IoProcessorCallable callable =
                    new IoProcessorCallable() {
                        @Override
                        public Boolean call() throws Exception {
                            IoProcessor ioProcessor = getIoProcessor();
                            InputStream is = ioProcessor.get(null, null);
                            params.setInputStream(is);

                            return is != null;
                        }
                    };

            // When ignoreEmpty is set, a failure here is swallowed, and the null-stream check
            // below decides the outcome instead.
            try {
                CommonEtlUtils.processFiles(params.getAlias(), callable, false, driver);
            } catch (Exception ex) {
                if (!params.isIgnoreEmpty())
                    throw ex;
            }

            if (params.getInputStream() == null) {
                ConnectorResult result = new ConnectorResult();
                // For example, with ignoreEmpty false a missing stream gives ACTION_FAILED_CODE,
                // and with it true it gives VALIDATION_FAILED_CODE. Both carry the
                // file-does-not-exist message.
                result.setRetCode(!params.isIgnoreEmpty() ? ConnectorResult.ACTION_FAILED_CODE : ConnectorResult.VALIDATION_FAILED_CODE);
                result.addResult(FileConnectorResource.VALIDATION_ERROR_FILE_DOESN_EXIST.getValue());
                Logger.log(3, EtlLogger.class, Utils.format(EtlResource.RESOURCE_NOT_EXIST.getValue(), new String[]{dataSet.getName()}));
                return result;
            }

            if (dataSet.getData() == null)
                dataSet.setData(new DataSetData());

            try {
                // populateUserActivity closes and clears each page's stream itself. The finally
                // below therefore only closes a stream when parsing or the first page failed
                // before that happened.
                params.setSearchUserActivityResponse(JSON_FACTORY.fromInputStream(params.getInputStream(), SearchUserActivityResponse.class));

                try {
                    populateUserActivity(dataSet, driver, params, callable.getIoProcessor(), true);
                } catch (Exception ex) {
                    // An exception that params recognises as the row-limit exception ends loading
                    // early and keeps the rows already added. Any other exception propagates.
                    if (!params.isMaxRowsExceededException(ex))
                        throw ex;
                }


                ConnectorResult result = new ConnectorResult();

                // Example: with no records added and ignoreNoRecords set, the result has
                // VALIDATION_FAILED_CODE and the no-records message. Otherwise the populated
                // message is added without setting a return code.
                if (dataSet.getAddedRecords() == 0 && params.isIgnoreNoRecords()) {
                    result.setRetCode(ConnectorResult.VALIDATION_FAILED_CODE);
                    result.addResult(FileConnectorResource.VALIDATION_ERROR_NO_RECORDS.getValue());
                } else {
                    // When fields are known but there are no rows, for instance from the header
                    // built for an empty response, the callback fires once with a null record and
                    // index 0.
                    if (dataSet.getFieldCount() > 0 && dataSet.getRecordCount() == 0 && params.getAddRecordCallback() != null)//populate the callback
                        params.getAddRecordCallback().onAddRecord(dataSet, driver, null, 0, params.getCrudAction(), params.getTarget());

                    result.addResult(Utils.format(ConnectorResource.DATA_SET_POPULATED.getValue(), new String[]{dataSet.getName()}));
                }

                return result;
            } finally {
                if (params.getInputStream() != null)
                    try {
                        params.getInputStream().close();
                    } catch (IOException e) {
                        Logger.log(0, EtlLogger.class, Resource.ERROR_GENERAL.getValue(), e);
                    }
            }
        } finally {
            if (params.getAfterCallback() != null)
                params.getAfterCallback().onAfter(dataSet, driver);
        }
    }

    /**
     * Handles one page per call, then recurses for the next page, so the call depth grows with the
     * page count. Session indexes run on across pages.
     */
    private void populateUserActivity(DataSet dataSet,
                                      Driver driver,
                                      GoogleUserActivitySearchConnectorParams params,
                                      IoProcessor ioProcessor,
                                      boolean includeHeader) throws Exception {
        // On the first call this is the page parsed in populate. On each recursive call it is the
        // page parsed just before that call.
        SearchUserActivityResponse response = params.getSearchUserActivityResponse();

        try {
            List<UserActivitySession> sessions = response.getSessions();

            if (sessions != null && !sessions.isEmpty()) {
                for (UserActivitySession activity : sessions) {
                    // The index is recomputed from the added-record count before each session, so
                    // it is one-based and continues across pages. If page one added 3 rows, the
                    // next session passes 4.
                    populateSession(dataSet, driver, (int) dataSet.getAddedRecords() + 1, params, activity);
                }
            } else {
                // An empty page only sets fields when none exist yet. A blank session holding one
                // empty Activity is serialized and flattened, so the data set still gets column
                // names without any data, and a later empty page cannot overwrite fields that are
                // already set.
                if (dataSet.getFieldCount() == 0) {
                    UserActivitySession session = new UserActivitySession();
                    Activity activityHeader = new Activity();

                    List<Activity> activities = new ArrayList<Activity>();
                    activities.add(activityHeader);

                    session.setActivities(activities);

                    String json = JSON_FACTORY.toString(session);

                    DataSet headerRow =
                            ConnectorUtils.str2DataSet(null,
                                    "com.solnolix.etl.connector.json.JsonConnector", null, json);

                    dataSet.setFields(headerRow.getFields());
                }
            }
        } finally {
            // The current page's stream is closed and cleared whether or not row conversion
            // succeeded. This lets the next page's stream replace it and keeps populate's finally
            // from closing it twice.
            try {
                params.getInputStream().close();
            } catch (IOException e) {
                Logger.log(0, EtlLogger.class, Resource.ERROR_GENERAL.getValue(), e);
            }

            params.setInputStream(null);
        }

        // Paging goes on while the response carries a non-empty token; that token is passed to the
        // same IoProcessor to fetch the next page. If this page threw, for example at the row
        // limit, this point is never reached and paging stops.
        String nextTokean = response.getNextPageToken();

        if (!Utils.isNothing(nextTokean)) {
            params.setInputStream(ioProcessor.get(nextTokean, null));
            params.setSearchUserActivityResponse(JSON_FACTORY.fromInputStream(params.getInputStream(), SearchUserActivityResponse.class));
            populateUserActivity(dataSet, driver, params, ioProcessor, false);
        }
    }

    /**
     * The first session that parses to a non-empty row defines the fields for the whole data set.
     * A session that parses empty adds no record and uses up no index.
     */
    private void populateSession(DataSet dataSet, Driver driver, int index, GoogleUserActivitySearchConnectorParams params, UserActivitySession activity) throws Exception {
        // Each session is serialized to JSON and flattened by JsonConnector into a one-record data
        // set, and record 0 is taken from it.
        String json = JSON_FACTORY.toString(activity);

        DataSet row =
                ConnectorUtils.str2DataSet(null,
                        "com.solnolix.etl.connector.json.JsonConnector", null, json);

        if (row.isEmpty())
            return;

        if (dataSet.getFieldCount() == 0)
            dataSet.setFields(row.getFields());

        DataSetRecord record = row.getRecord(0);

        boolean added = false;

        // A negative maximum means no limit. The check runs before the add, so with a maximum of 1
        // the first row is added and the attempt at the second row throws.
        if (params.getMaxRows() >= 0) {
            if (dataSet.getAddedRecords() >= params.getMaxRows())
                throw new Exception("Maximum allowed number of rows exceeded");
        }

        added = dataSet.addRecord(record);

        // The callback index is zero-based over all pages. It fires only when the record
        // was actually added.
        if (added && params.getAddRecordCallback() != null)
            params.getAddRecordCallback().onAddRecord(dataSet, driver, record, index - 1, params.getCrudAction(), params.getTarget());
    }

    public void postPersist(GoogleUserActivitySearchConnectorParams dataSetConnectorParams,
                            DataSet dataSet,
                            Driver driver) throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    public void prePersist(GoogleUserActivitySearchConnectorParams dataSetConnectorParams, DataSet
            dataSet, Driver driver) throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    /**
     * Nothing to write, so an empty result is returned.
     */
    public ConnectorResult writeMetaData(GoogleUserActivitySearchConnectorParams dataSetConnectorParams,
                                         DataSet dataSet,
                                         Driver driver) throws Exception {
        return new ConnectorResult();
    }

    public String initQueryLabel() {
        return null;
    }

    public void cleanUp(GoogleUserActivitySearchConnectorParams dataSetConnectorParams,
                        DataSet existingDataSet,
                        Driver driver) throws Exception {
        //do nothing here
    }

    /**
     * Only a non-database Alias is accepted, and its URL serves as the view id and as the data set
     * name. processFiles first probes the alias and lets its exceptions escape. Then populate runs
     * with at most one row through a GenericFileDriver.
     */
    public String testConnection(ConnectionParams connectionParams) throws Exception {
        if (connectionParams instanceof Alias && !connectionParams.isDbConnection()) {
            Alias alias = (Alias) connectionParams;

            if (Utils.isNothing(alias.getUrl()))
                return "No View ID";

            GoogleUserActivitySearchConnectorParams dataSetConnectorParams = new GoogleUserActivitySearchConnectorParams();

            CommonEtlUtils.processFiles(alias,
                    new DefaultIoProcessorCallable(alias, alias.getUrl()), true, null);

            dataSetConnectorParams.init(alias);
            dataSetConnectorParams.setMaxRows(1);

            GoogleUserActivitySearchConnector connector = new GoogleUserActivitySearchConnector();

            DataSet dataset = new DataSet();
            dataset.setName(alias.getUrl());

            connector.populate(dataSetConnectorParams, dataset, new GenericFileDriver());

            // An empty string means success. Because of the header path in populateUserActivity,
            // even a response with no sessions yields fields here.
            return dataset.getFieldCount() > 0 ? "" : ConnectorResource.NO_DATA.getValue();
        }

        return ConnectorResource.UNKNOWN_CONNECTION_TYPE.getValue();
    }

    public boolean supportsNested() {
        return false;
    }
}
