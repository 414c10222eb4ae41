/*
 * Holds the settings for reading or writing JSON through a file connector. It adds to the
 * inherited file options a start style, a nested style, a root name, a key-value flag and a
 * filter, plus the writer, generator and JSON writer used while output is produced. Settings
 * arrive through one of three init overloads: an Alias (its params parsed as properties, its init
 * SQL taken as the filter), a string map, or an ObjectStorage whose keys carry the "json" prefix.
 * copy() yields configuration only, so each copy needs its own output handles before writing.
 */
package com.solnolix.etl.connector.json;

import com.solnolix.cache.CacheProvider;
import com.solnolix.config.SystemConfig;
import com.solnolix.etl.common.Alias;
import com.solnolix.etl.connector.FileConnectorParams;
import com.solnolix.etl.driver.Driver;
import com.solnolix.util.ObjectStorage;
import com.solnolix.util.Utils;

import java.io.Writer;
import java.util.Map;
import java.util.Properties;

import javax.json.JsonWriter;
import javax.json.stream.JsonGenerator;

public class JsonConnectorParams extends FileConnectorParams
{
    /**
     * Values accepted for the start and nested styles; getStartStyle and getNestedStyle fall back
     * to START_ARRAY when none is set.
     */
    public static final String START_ARRAY = "array";
    public static final String START_OBJECT = "object";
    public static final String START_NAMED_OBJECT = "namedobject";
    public static final String START_VARIABLE_OBJECT = "variable";
    /**
     * Keys looked up both in the alias's parsed properties and in the map given to init(Map).
     */
    public static final String START_STYLE_PROP = "start";
    public static final String NESTED_STYLE_PROP = "nested";
    public static final String ROOT_NAME_PROP = "rootname";
    public static final String KEY_VALUE_PROP = "keyvalue";
    /**
     * Prepended to every storage key read by init(ObjectStorage) except "forsql", so the file name
     * is read from "jsonfilename".
     */
    public static final String PREFIX = "json";

    private String _ext = null;
    private String _startStyle = null;
    private String _rootName = null;
    private String _nestedStyle = null;
    private boolean enableKeyValue = false;

    /**
     * Set from the alias's init SQL in init(Alias) and carried over by copy().
     */
    private String filter = null;

    /**
     * Output handles filled in through setters during writing; they start null and no init
     * overload or copy() sets them.
     */
    private Writer _output = null;
    private JsonGenerator _generator = null;
    private JsonWriter _jsonWriter = null;

    public JsonConnectorParams()
    {
        // Passes no result-set cache, main parameters and a log step of -1 to the base
        // constructor.
        this(null, true, -1);
    }

    public JsonConnectorParams(CacheProvider<String, Object> resultSet,
                               boolean mainParams, int logStep)
    {
        super(resultSet, mainParams, logStep);
    }

    @Override
    public JsonConnectorParams copy()
    {
        // Only configuration is carried over: the writer, generator, JSON writer and extension
        // stay unset on the copy, and so does SQL-name conversion.
        JsonConnectorParams retval = new JsonConnectorParams();

        retval.setFileNameRequired(isFileNameRequired());
        retval.setFileName(getFileName());
        retval.setDateFormat(getDateFormat());
        retval.setDateTimeFormat(getDateTimeFormat());
        retval.setTimeFormat(getTimeFormat());
        retval.setUseSelectedDataSet(useSelectedDataSet());
        retval.setSplitBy(getSplitBy());
        retval.setSuffix(getSuffix());
        retval.setTransport(getTransport());
        retval.setUserId(getUserId());
        retval.setPassword(getPassword());
        retval.setParseDates(isParseDates());
        retval.setConvertNull(isConvertNull());
        retval.setTrimValue(isTrimValue());
        retval.setAllStrings(isAllStrings());

        retval.setStartStyle(getStartStyle());
        retval.setNestedStyle(getNestedStyle());
        retval.setRootName(getRootName());
        retval.setCdata(getCdata());
        retval.setEnableKeyValue(isEnableKeyValue());
        retval.setFilter(getFilter());

        return retval;
    }

    public String getExt()
    {
        // An extension left unset, as Utils.isNothing judges it, yields ".json"; anything else
        // given to setExt is returned as is.
        return !Utils.isNothing(_ext) ? _ext : ".json";
    }

    public JsonGenerator getGenerator()
    {
        return _generator;
    }

    public JsonWriter getJsonWriter() {
        return _jsonWriter;
    }

    public String getPropsHint()
    {
        return "Set JSON serialization properties as well as connection " +
                "properties such as HTTP method. Click on [...] button to " +
                "open properties editor";
    }

    public String getPropsWizardResource(Driver driver, String connDriver)
    {
        return "com/solnolix/etl/connector/json/props.xml";
    }

    public String getRootName()
    {
        return _rootName;
    }

    public String getStartStyle()
    {
        // An unset style reads as START_ARRAY, so an init call that passes null for the start key
        // still leaves a usable style.
        return Utils.isNothing(_startStyle) ? START_ARRAY : _startStyle;
    }

    public String getNestedStyle()
    {
        // Same fallback as the start style: a nested style left unset reads as START_ARRAY.
        return Utils.isNothing(_nestedStyle) ? START_ARRAY : _nestedStyle;
    }

    public Writer getWriter()
    {
        return _output;
    }

    public void init(Alias alias)
    {
        // Base settings are applied first; the JSON-specific keys below then overwrite only their
        // own fields.
        super.init(alias);

        // The filter is taken before the properties check, so it is set even when the alias has no
        // params.
        setFilter(alias.getInitSql());

        final Properties props = Utils.getProperties(alias.getParams());

        // With no parsed properties the four JSON settings keep their earlier values; with some
        // properties present, each missing key passes null on to its setter.
        if (props == null || props.size() == 0)
            return;

        setStartStyle(props.getProperty(START_STYLE_PROP));
        setRootName(props.getProperty(ROOT_NAME_PROP));
        setNestedStyle(props.getProperty(NESTED_STYLE_PROP));
        setEnableKeyValue(Utils.str2Boolean(props.getProperty(KEY_VALUE_PROP),
                false));
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public void init(Map<String, String> map)
    {
        // A null or empty map returns before super.init, so neither base nor JSON settings change;
        // a non-empty map lacking a key passes null for it, which the style getters turn back into
        // START_ARRAY.
        if (map == null || map.size() == 0)
            return;

        super.init(map);

        setStartStyle(map.get(START_STYLE_PROP));
        setRootName(map.get(ROOT_NAME_PROP));
        setNestedStyle(map.get(NESTED_STYLE_PROP));
        setEnableKeyValue(Utils.str2Boolean(map.get(KEY_VALUE_PROP), false));
    }

    public void init(ObjectStorage storage)
    {
        if (storage == null)
            return;

        // Storage-based settings always require a file name, and the stored name is resolved
        // through SystemConfig's app folders before use.
        setFileNameRequired(true);
        setFileName(SystemConfig.instance().getPathUsingAppFolders(storage.getString(PREFIX + "filename")));
        setUserId(storage.getString(PREFIX + "userid"));
        setPassword(storage.getString(PREFIX + "password"));
        setTransport(storage.getString(PREFIX + "transport"));
        // Each flag is parsed by Utils.str2Boolean with false passed as the default.
        setParseDates(Utils.str2Boolean(storage.getString(PREFIX + "parsedates"),
                false));
        setTrimValue(Utils.str2Boolean(storage.getString(PREFIX + "trim"),
                false));
        setConvertNull(Utils.str2Boolean(storage.getString(PREFIX + "convertnull"),
                false));
        setAllStrings(Utils.str2Boolean(storage.getString(PREFIX + "allstrings"),
                false));
        setDateFormat(storage.getString(PREFIX + "date"));
        setTimeFormat(storage.getString(PREFIX + "time"));
        setDateTimeFormat(storage.getString(PREFIX + "datetime"));

        setUseSelectedDataSet(Utils.str2Boolean(storage.getString(PREFIX + "useselected"),
                false));

        setSplitBy(storage.getString(PREFIX + "splitby"));
        setStartStyle(storage.getString(PREFIX + "start"));
        setRootName(storage.getString(PREFIX + "rootname"));
        setNestedStyle(storage.getString(PREFIX + "nested"));
        setSuffix(storage.getString(PREFIX + "suffix"));
        setEnableKeyValue(Utils.str2Boolean(storage.getString(PREFIX + "keyvalue"),
                false));
        // Unlike every other key read here, this one has no "json" prefix.
        setConvertNameToSqlName(Utils.str2Boolean(storage.getString("forsql"),
                false));
    }

    public void setExt(String value)
    {
        _ext = value;
    }

    public void setGenerator(JsonGenerator value)
    {
        _generator = value;
    }

    public void setJsonWriter(JsonWriter jsonWriter) {
        _jsonWriter = jsonWriter;
    }

    public void setRootName(String value)
    {
        _rootName = value;
    }

    public void setStartStyle(String value)
    {
        _startStyle = value;
    }

    public void setNestedStyle(String value)
    {
        _nestedStyle = value;
    }

    public void setWriter(Writer value)
    {
        _output = value;
    }

    public boolean isEnableKeyValue()
    {
        return enableKeyValue;
    }

    public void setEnableKeyValue(boolean enableKeyValue)
    {
        this.enableKeyValue = enableKeyValue;
    }
}
