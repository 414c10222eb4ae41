/*
 * Holds the settings of a JSON dataset file connector: the inherited file options plus an
 * extension and the writer, generator and JSON writer used while writing, with no style, root
 * name, key-value or filter settings. Configuration comes from an Alias or a map, both handed
 * straight to the base class, or from an ObjectStorage whose keys carry the "jsondataset" prefix;
 * copy() carries configuration only.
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

import javax.json.JsonWriter;
import javax.json.stream.JsonGenerator;

public class JsonDatasetConnectorParams extends FileConnectorParams
{
    /**
     * Prepended to each storage key read in init(ObjectStorage) except "forsql", giving keys such
     * as "jsondatasetfilename".
     */
    public static final String PREFIX = "jsondataset";

    private String ext = null;

    /**
     * Runtime output handles, set through the setters; copy() leaves them null on the new
     * instance.
     */
    private Writer output = null;
    private JsonGenerator generator = null;
    private JsonWriter jsonWriter = null;

    public JsonDatasetConnectorParams()
    {
        this(null, true, -1);
    }

    public JsonDatasetConnectorParams(
            CacheProvider<String, Object> resultSet,
            boolean mainParams,
            int logStep)
    {
        super(resultSet, mainParams, logStep);
    }

    @Override
    public JsonDatasetConnectorParams copy()
    {
        // The copy gets the inherited file settings only; the extension, output handles and
        // SQL-name conversion are not carried over.
        JsonDatasetConnectorParams retval = new JsonDatasetConnectorParams();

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

        return retval;
    }

    public String getExt()
    {
        // Falls back to ".json" when no extension has been set.
        return !Utils.isNothing(ext) ? ext : ".json";
    }

    public JsonGenerator getGenerator()
    {
        return generator;
    }

    public JsonWriter getJsonWriter() {
        return jsonWriter;
    }

    public String getPropsHint()
    {
        return "Set JSON serialization properties as well as connection " +
                "properties such as HTTP method. Click on [...] button to " +
                "open properties editor";
    }

    public String getPropsWizardResource(Driver driver, String connDriver)
    {
        // Points at a different wizard resource than JsonConnectorParams, though the hint text
        // above is the same.
        return "com/solnolix/etl/connector/json/json_dataset_props.xml";
    }

    public Writer getWriter()
    {
        return output;
    }

    public void init(Alias alias)
    {
        // Nothing beyond the base class's alias handling; the alias's init SQL is not stored as a
        // filter here.
        super.init(alias);

    }

    public void init(Map<String, String> map)
    {
        // A null or empty map leaves all settings unchanged because super.init is never reached.
        if (map == null || map.size() == 0)
            return;

        super.init(map);
    }

    public void init(ObjectStorage storage)
    {
        if (storage == null)
            return;

        // As in JsonConnectorParams, a file name is always required here and the stored name is
        // resolved through SystemConfig's app folders.
        setFileNameRequired(true);
        setFileName(SystemConfig.instance().getPathUsingAppFolders(storage.getString(PREFIX + "filename")));
        setUserId(storage.getString(PREFIX + "userid"));
        setPassword(storage.getString(PREFIX + "password"));
        setTransport(storage.getString(PREFIX + "transport"));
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
        setSuffix(storage.getString(PREFIX + "suffix"));
        // Read without the prefix, from the same "forsql" key that JsonConnectorParams reads.
        setConvertNameToSqlName(Utils.str2Boolean(storage.getString("forsql"),
                false));
    }

    public void setExt(String value)
    {
        ext = value;
    }

    public void setGenerator(JsonGenerator value)
    {
        generator = value;
    }

    public void setJsonWriter(JsonWriter jsonWriter) {
        this.jsonWriter = jsonWriter;
    }

    public void setWriter(Writer value)
    {
        output = value;
    }
}
