package com.solnolix.etl.connector.text;

import com.solnolix.cache.CacheProvider;
import com.solnolix.config.SystemConfig;
import com.solnolix.etl.common.Alias;
import com.solnolix.etl.connector.DataSetConnectorParams;
import com.solnolix.etl.connector.FileConnectorParams;
import com.solnolix.etl.driver.Driver;
import com.solnolix.util.ObjectStorage;
import com.solnolix.util.Utils;

import java.io.Writer;
import java.util.Map;
import java.util.Properties;

/**
 * Connector parameters for the text file connector.
 */
public class ClobConnectorParams extends FileConnectorParams {
    /**
     * Property keys read by init(Alias) and init(Map); init(ObjectStorage) uses the same names
     * with the PREFIX in front.
     */
    public static final String TEXT_ENCODING_PROP = "charencoding";

    public static final String PREFIX = "clob";

    public static final String COLUMN_NAME_PROP = "columnname";

    public static final String EXTENSION_PROP = "extension";

    private String ext = null;

    private Writer output = null;

    /**
     * Field name used when reading. getColumnName also returns this default when the value is set
     * to null or empty.
     */
    private String columnName = "content";

    private String preprocessor;

    private String outputTemplate;

    /**
     * Constructs and initializes the text file connector parameters.
     */
    public ClobConnectorParams() {
        // silent is true and logStep is -1, so no progress messages are printed.
        this(null, true, -1, null, false);
    }

    /**
     * Constructs and initializes the text file connector parameters.
     *
     * @param cacheProvider cacheProvider to use when loading data to memory.
     * @param silent        specifies if debugging messages should be printed during the
     *                      connector execution.
     * @param logStep       how many steps to skip before print the next message
     *                      set logStep to -1 or less to prevent any messages.
     */
    public ClobConnectorParams(final CacheProvider<String, Object> cacheProvider,
                               final boolean silent, final int logStep) {
        this(cacheProvider, silent, logStep, null, true);
    }

    /**
     * Constructs and initializes the text file connector parameters.
     *
     * @param cacheProvider     cacheProvider to use when loading data to memory.
     * @param silent            specifies if debugging messages should be printed during the
     *                          connector execution.
     * @param logStep           how many steps to skip before print the next message
     *                          set logStep to -1 or less to prevent any messages.
     * @param delimiter         not used by this connector.
     * @param persistMetaData   not used by this connector.
     */
    public ClobConnectorParams(final CacheProvider<String, Object> cacheProvider,
                               final boolean silent, final int logStep, final String delimiter,
                               final boolean persistMetaData) {
        // delimiter and persistMetaData are accepted but ignored.
        super(cacheProvider, silent, logStep);
    }

    /**
     * Get a copy of the current connector parameters.
     *
     * @return A copy of the current connector parameters.
     */
    public DataSetConnectorParams copy() {
        // The writer is not copied, so a copy starts without an open output.
        final ClobConnectorParams params = new ClobConnectorParams();

        params.setFileNameRequired(isFileNameRequired());
        params.setFileName(getFileName());
        params.setSuffix(getSuffix());
        params.setEncoding(getEncoding());
        params.setTransport(getTransport());
        params.setUserId(getUserId());
        params.setPassword(getPassword());
        params.setColumnName(getColumnName());
        params.setExt(getExt());
        params.setPreprocessor(getPreprocessor());
        params.setOutputTemplate(getOutputTemplate());

        return params;
    }

    /**
     * Get extension for the text file. Default extension is ".txt".
     *
     * @return Text file extension.
     */
    public String getExt() {
        // Null or empty gives ".txt". A dot is added when missing, for example "csv" gives ".csv".
        if (Utils.isNothing(ext))
            return ".txt";

        String theExt = ext.trim();

        if (theExt.startsWith("."))
            return theExt;

        return "." + theExt;
    }

    /**
     * Get hint for the properties field. Used for UI purposes.
     *
     * @return Hint for the properties field.
     */
    public String getPropsHint() {
        return "Use this field to set properties. Click on [...] button to open properties editor";
    }

    /**
     * Get the resource name (URL) of the xml file with description of this
     * connector properties. Used for UI purposes.
     *
     * @param driver           driver associated with this connector.
     * @param connectionDriver driver's connection string.
     * @return Resource name (URL) of the xml file with description of this
     * connector properties.
     */
    public String getPropsWizardResource(final Driver driver,
                                         final String connectionDriver) {
        return "com/solnolix/etl/connector/text/clob_props.xml";
    }

    /**
     * Get writer.
     *
     * @return Writer.
     */
    public Writer getWriter() {
        return output;
    }

    /**
     * Initializes all properties of the connector parameters.
     *
     * @param alias Alias containing all required properties;
     */
    @Override
    public void init(final Alias alias) {
        super.init(alias);

        // The preprocessor comes from the alias init SQL and the output template from its default
        // fields. Both are set even when no properties follow.
        setPreprocessor(alias.getInitSql());
        setOutputTemplate(alias.getDefaultFields());

        Properties props = Utils.getProperties(alias.getParams());
        // Without properties, encoding, column name and extension keep their current values.
        if (props == null || props.isEmpty())
            return;

        // A missing property sets null, which getColumnName and getExt map back to their defaults.
        setEncoding(props.getProperty(TEXT_ENCODING_PROP));
        setColumnName(props.getProperty(COLUMN_NAME_PROP));
        setExt(props.getProperty(EXTENSION_PROP));
    }

    /**
     * Initializes all properties of the connector parameters.
     *
     * @param props properties containing all required properties;
     */
    @Override
    public void init(final Map<String, String> props) {
        // An empty map returns before super.init, so no properties at all are changed, unlike
        // init(Alias).
        if (props == null || props.size() == 0)
            return;

        super.init(props);

        setEncoding(props.get(TEXT_ENCODING_PROP));
        setColumnName(props.get(COLUMN_NAME_PROP));
        setExt(props.get(EXTENSION_PROP));
    }

    /**
     * Initializes all properties of the class using storage object. The storage
     * object contains value for every property of the class.
     *
     * @param storage Storage containing all required properties;
     */
    public void init(final ObjectStorage storage) {
        if (storage == null)
            return;

        // Storage-based setup always requires a file name.
        setFileNameRequired(true);

        // Every storage key is the property name with the "clob" prefix, for example
        // "clobcharencoding".
        setFileName(SystemConfig.instance().getPathUsingAppFolders(storage.getString("clobfilename")));

        setUserId(storage.getString("clobuserid"));
        setPassword(storage.getString("clobpassword"));
        setTransport(storage.getString("clobtransport"));

        setUseSelectedDataSet(Utils.str2Boolean(storage
                .getString("clobuseselected"), false));

        setEncoding(storage.getString("clobcharencoding"));

        setSuffix(storage.getString("clobsuffix"));

        setColumnName(storage.getString("clobcolumnname"));
        setExt(storage.getString("clobextension"));
    }

    /**
     * Set extension for the text file. Default extension is ".txt".
     *
     * @param value - extension for the text file.
     */
    public void setExt(final String value) {
        ext = value;
    }

    /**
     * Set writer.
     *
     * @param value writer.
     */
    public void setWriter(final Writer value) {
        output = value;
    }

    public String getColumnName() {
        // Null or empty falls back to "content", so reading always has a field name.
        return Utils.isNothing(columnName) ? "content" : columnName;
    }

    public void setColumnName(final String columnName) {
        this.columnName = columnName;
    }

    public String getPreprocessor() {
        return preprocessor;
    }

    public void setPreprocessor(final String filter) {
        this.preprocessor = filter;
    }

    /**
     * Get output template. When set, it is written for each record instead of
     * the field values.
     *
     * @return The output template.
     */
    public String getOutputTemplate() {
        return outputTemplate;
    }

    /**
     * Set output template. When set, it is written for each record instead of
     * the field values.
     *
     * @param outputTemplate The output template.
     */
    public void setOutputTemplate(final String outputTemplate) {
        this.outputTemplate = outputTemplate;
    }
}
