/*
 * Holds the Google Analytics connector's settings: the URL, password, raw properties string and
 * transport, which move to and from an Alias, plus the stripga option parsed from properties, a
 * map or object storage. It also carries the GetReportsResponse of the page currently being read,
 * which the connector replaces page by page. Neither copy nor getAlias carries that response.
 */
package com.solnolix.etl.connector.google_analytics;

import com.google.api.services.analyticsreporting.v4.model.GetReportsResponse;
import com.solnolix.etl.common.Alias;
import com.solnolix.etl.connector.DataSetConnectorParams;
import com.solnolix.etl.driver.Driver;
import com.solnolix.util.ObjectStorage;
import com.solnolix.util.Utils;

import java.util.Map;
import java.util.Properties;

public class GoogleAnalyticsConnectorParams extends DataSetConnectorParams {
    /**
     * Key read from alias params and from maps. init(ObjectStorage) builds its key as PREFIX +
     * "stripga", which gives "gastripga".
     */
    private static final String STRIP_GA_PREFIX_PROP = "stripga";

    public static final String PREFIX = "ga";

    private String password;
    private String url;
    private String properties;

    private String transport;

    /**
     * Set by the connector for each parsed page. It is not part of copy or getAlias.
     */
    private GetReportsResponse response;

    private boolean stripGaPrefix = false;

    public Alias alias2alias(Alias source) throws Exception {
        return source;
    }

    /**
     * Builds a new Alias on each call. Its params hold the raw properties string, from which
     * init(Alias) later parses stripga again.
     */
    public Alias getAlias() {
        Alias alias = new Alias();

        alias.setUrl(getUrl());
        alias.setPassword(getPassword());
        alias.setConnectorClassName(GoogleAnalyticsConnector.class.getName());
        alias.setParams(getProperties());
        alias.setTransport(getTransport());

        return alias;
    }

    public DataSetConnectorParams copy() {
        GoogleAnalyticsConnectorParams params = new GoogleAnalyticsConnectorParams();

        params.setUrl(getUrl());
        params.setPassword(getPassword());
        params.setProperties(getProperties());
        params.setTransport(getTransport());
        params.setStripGaPrefix(isStripGaPrefix());

        return params;
    }

    public String getInitStr(String name, Alias alias) {
        return null;
    }

    public String getPropsHint() {
        return "Set Google Analytics query parameters, such as start date, end date, metrics and dimensions";
    }

    public String getPropsWizardResource(Driver driver, String connectionDriver) {
        return null;
    }

    /**
     * stripga is parsed only when the properties are non-empty. Otherwise the current
     * stripGaPrefix value is left unchanged rather than reset to false.
     */
    public void init(Alias alias) {
        setUrl(alias.getUrl());
        setPassword(alias.getPassword());
        setProperties(alias.getParams());
        setTransport(alias.getTransport());

        Properties props = Utils.getProperties(alias.getParams());

        if (props != null && props.size() != 0) {
            setStripGaPrefix(Utils.str2Boolean(props.getProperty(STRIP_GA_PREFIX_PROP), false));
        }
    }

    /**
     * A null or empty map leaves stripGaPrefix unchanged; a map without the key sets it to the
     * false default.
     */
    public void init(Map<String, String> props) {
        if (props != null && props.size() != 0) {
            setStripGaPrefix(Utils.str2Boolean(props.get(STRIP_GA_PREFIX_PROP), false));
        }
    }

    /**
     * A null storage leaves stripGaPrefix unchanged; otherwise a missing value falls back to
     * false.
     */
    public void init(ObjectStorage storage) {
        if (storage == null)
            return;

        setStripGaPrefix(Utils.str2Boolean(storage.getString(PREFIX + "stripga"), false));
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getProperties() {
        return properties;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }

    public GetReportsResponse getResponse() {
        return response;
    }

    public void setResponse(GetReportsResponse response) {
        this.response = response;
    }

    public String getTransport() {
        return transport;
    }

    public void setTransport(String transport) {
        this.transport = transport;
    }

    public boolean isStripGaPrefix() {
        return stripGaPrefix;
    }

    public void setStripGaPrefix(boolean stripGaPrefix) {
        this.stripGaPrefix = stripGaPrefix;
    }
}
