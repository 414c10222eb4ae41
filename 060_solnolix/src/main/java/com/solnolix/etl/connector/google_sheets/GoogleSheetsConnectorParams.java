/*
 * Holds the connector's settings and the state of one run. The url is a spreadsheet id that may
 * carry a "|worksheet" suffix, and two flags control skipping empty rows and encoding nested data
 * sets. It can be filled from an Alias, a string map, or ObjectStorage keys with the "gasheets"
 * prefix. The processor and row buffer are set by the connector during a write, and getAlias
 * builds the Alias used to fetch the sheet on read.
 */
package com.solnolix.etl.connector.google_sheets;

import com.solnolix.config.SystemConfig;
import com.solnolix.etl.common.Alias;
import com.solnolix.etl.connector.DataSetConnectorParams;
import com.solnolix.etl.connector.FileConnectorParams;
import com.solnolix.etl.driver.Driver;
import com.solnolix.io.GoogleSheetsProcessor;
import com.solnolix.util.ObjectStorage;
import com.solnolix.util.Utils;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public class GoogleSheetsConnectorParams extends FileConnectorParams {

    public static final String PREFIX = "gasheets";
    /**
     * Property keys read by both init(Alias) and init(Map); a missing key means false.
     */
    public static final String ENCODE_PROP = "encode";
    public static final String SKIP_EMPTY_PROP = "skipempty";

    private String url;

    private boolean encodeInnerDataSets = false;

    private boolean skipEmpty = false;

    /**
     * Connected in prePersist and used by postPersist to upload the buffered rows.
     */
    private GoogleSheetsProcessor processor = null;

    /**
     * Row buffer for a write: prePersist creates it with the header row, inlinePersist appends to
     * it, and postPersist uploads it and sets it to null.
     */
    private List<List<Object>> data;

    public GoogleSheetsConnectorParams() {
        super(null, true, -1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Alias alias2alias(Alias source) throws Exception {
        // Returns the same Alias instance unchanged, with no conversion.
        return source;
    }

    public Alias getAlias() {
        // Builds a new Alias on each call from the current url, password, properties and
        // transport. Since the url may already hold a "|worksheet" suffix, populate must call
        // updateUrlAndWorksheetName before this.
        Alias alias = new Alias();

        alias.setUrl(getUrl());
        alias.setPassword(getPassword());
        alias.setConnectorClassName(GoogleSheetsConnector.class.getName());

        alias.setParams(getProperties());
        alias.setTransport(getTransport());

        return alias;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DataSetConnectorParams copy() {
        // Copies configuration only: the processor and row buffer are not carried over, so the
        // copy starts with no open sheet and no buffered rows.
        GoogleSheetsConnectorParams params = new GoogleSheetsConnectorParams();

        params.setUrl(getUrl());

        params.setProperties(getProperties());

        params.setDateFormat(getDateFormat());
        params.setDateTimeFormat(getDateTimeFormat());
        params.setTimeFormat(getTimeFormat());

        params.setEncodeInnerDataSets(isEncodeInnerDataSets());
        params.setTransport(getTransport());

        params.setUserId(getUserId());
        params.setPassword(getPassword());

        params.setParseDates(isParseDates());
        params.setConvertNull(isConvertNull());
        params.setTrimValue(isTrimValue());
        params.setSkipEmpty(isSkipEmpty());

        return params;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getInitStr(String name, Alias alias) {
        return null;
    }

    @Override
    public String getPropsHint() {
        return "Set Google Sheets parameters, such as sheet name or inded and data range";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPropsWizardResource(Driver driver, String connectionDriver) {
        return "com/solnolix/etl/connector/google_sheets/props.xml";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(Alias alias) {
        super.init(alias);

        // The url is taken from the alias before the properties check, so it is set even when the
        // alias has no params.
        setUrl(alias.getUrl());

        Properties props = Utils.getProperties(alias.getParams());

        // With no properties, skipEmpty and encodeInnerDataSets keep whatever values they already
        // had.
        if (props == null || props.isEmpty())
            return;

        setSkipEmpty(Utils.str2Boolean(props.getProperty(SKIP_EMPTY_PROP), false));

        setEncodeInnerDataSets(Utils.str2Boolean(props.getProperty(ENCODE_PROP), false));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(Map<String, String> props) {
        super.init(props);

        if (props == null || props.isEmpty())
            return;

        setSkipEmpty(Utils
                .str2Boolean(
                        props.get(SKIP_EMPTY_PROP), false));

        setEncodeInnerDataSets(Utils.str2Boolean(
                props.get(ENCODE_PROP),
                false));
    }

    @Override
    public void init(ObjectStorage storage) {
        // A null storage leaves every setting untouched.
        if (storage == null)
            return;

        setUserId(storage.getString("gasheetsuserid"));
        setPassword(storage.getString("gasheetspassword"));
        setTransport(storage.getString("gasheetstransport"));

        setParseDates(Utils.str2Boolean(
                storage.getString("gasheetsparsedates"), false));
        setTrimValue(Utils.str2Boolean(
                storage.getString("gasheetstrim"), false));
        setConvertNull(Utils.str2Boolean(
                storage.getString("gasheetsconvertnull"), false));
        setAllStrings(Utils.str2Boolean(
                storage.getString("gasheetsallstrings"), false));

        // The stored properties path is resolved against the application folders before it is
        // kept.
        setProperties(SystemConfig.instance().getPathUsingAppFolders(storage.getString("gasheetsproperties")));

        setDateFormat(storage.getString("gasheetsdate"));
        setTimeFormat(storage.getString("gasheetstime"));
        setDateTimeFormat(storage.getString("gasheetsdatetime"));

        setUseSelectedDataSet(Utils.str2Boolean(
                storage.getString("gasheetsuseselected"), false));

        setEncodeInnerDataSets(Utils.str2Boolean(
                storage.getString("gasheetsencode"), false));

        setSkipEmpty(Utils.str2Boolean(
                storage.getString("gasheetsskipempty"), false));

        // This key is read without the "gasheets" prefix, unlike the other keys in this method.
        setConvertNameToSqlName(Utils.str2Boolean(
                storage.getString("forsql"), false));
    }

    public boolean isEncodeInnerDataSets() {
        return encodeInnerDataSets;
    }

    public void setEncodeInnerDataSets(boolean value) {
        this.encodeInnerDataSets = value;
    }

    public boolean isSkipEmpty() {
        return skipEmpty;
    }

    public void setSkipEmpty(boolean value) {
        this.skipEmpty = value;
    }

    /**
     * @return the url
     */
    public String getUrl() {
        return url;
    }

    /**
     * @param url the url to set
     */
    public void setUrl(String url) {
        this.url = url;
    }

    public GoogleSheetsProcessor getProcessor() {
        return processor;
    }

    public void setProcessor(GoogleSheetsProcessor processor) {
        this.processor = processor;
    }

    public List<List<Object>> getData() {
        return data;
    }

    public void setData(List<List<Object>> data) {
        this.data = data;
    }
}
