/*
 * Holds the settings of an HL7 file connector on top of the generic file connector settings: HL7
 * version, encoding type, OBX-2 type handling, forced encodings, validation, XML namespace, a
 * query and an output writer. An instance is filled from one of three sources: an Alias (its
 * params string parsed into Properties, plus its init SQL as the query), a string map, or an
 * ObjectStorage whose keys carry the "hl7" prefix. The constructor starts with a null version, the
 * ER7 encoding type and the default namespace. copy() moves values through the setters, so the
 * version and namespace rules run again. updateXmlObjectConnectorParams passes the shared date,
 * null, trim, suffix, charset and namespace settings on to XML connector params.
 */
package com.solnolix.etl.connector.hl7;

import com.solnolix.cache.CacheProvider;
import com.solnolix.config.SystemConfig;
import com.solnolix.etl.common.Alias;
import com.solnolix.etl.connector.FileConnectorParams;
import com.solnolix.etl.connector.xml.XmlObjectConnectorParams;
import com.solnolix.etl.driver.Driver;
import com.solnolix.util.ObjectStorage;
import com.solnolix.util.Utils;

import java.io.Writer;
import java.util.Map;
import java.util.Properties;

public class Hl7ConnectorParams extends FileConnectorParams {
    /**
     * A whole attribute, name and quoted URI together, used whenever the namespace is empty.
     */
    public static final String DEFAULT_NAME_SPACE = "xmlns=\"urn:hl7-org:v2xml\"";
    public static final String VERSION_PROP = "hl7version";
    public static final String XML_ENCODING = "XML";
    public static final String HL7XML_ENCODING = "HL7XML";
    public static final String ER7_ENCODING = "ER7";

    /**
     * Keys used as they stand in Properties and maps, and with PREFIX in front for ObjectStorage,
     * e.g. "hl7validating".
     */
    public static final String DEFAULT_OBX2_TYPE_PROP = "defaultobx2type";
    public static final String ENCODE_FIRST_SEGMENT_PROP = "encodefirstsegment";
    public static final String ESCAPE_SUBCOMPONENT_DELIMITER_SEGMENT_PROP = "escapesubcomponentdelimiter";
    public static final String INVALID_OBX2_TYPE_PROP = "invalidobx2type";
    public static final String ADD_FORCED_ENCODING_PROP = "addforcedencoding";
    public static final String REMOVE_FORCED_ENCODING_PROP = "removeforcedencoding";
    public static final String VALIDATING_PROP = "validating";
    public static final String NAMESPACE_PROP = "namespace";
    public static final String ENCODING_TYPE_PROP = "encodingtype";

    /**
     * Serves both as the ObjectStorage key prefix and as the default file extension ".hl7".
     */
    public static final String PREFIX = "hl7";

    /**
     * Null or empty means getExt falls back to ".hl7".
     */
    private String _ext = null;
    private String version;
    private String encodingType;
    private String defaultObx2Type;
    private boolean encodeEmptyMandatoryFirstSegments;
    private boolean escapeSubcomponentDelimiterInPrimitive;
    private String invalidObx2Type;
    private boolean validating;
    private String addForcedEncoding;
    private String removeForcedEncoding;
    private String nameSpace;
    /**
     * Taken from the alias init SQL in init(Alias).
     */
    private String query;
    /**
     * Set only through setWriter; no init method and not copy() touch it.
     */
    private Writer output;

    public Hl7ConnectorParams() {
        // Uses a null cache provider, silent mode and a log step of -1; copy() builds its
        // instances through this constructor.
        this(null, true, -1);
    }

    public Hl7ConnectorParams(final CacheProvider<String, Object> cacheProvider,
                              final boolean silent,
                              final int logStep) {
        super(cacheProvider, silent, logStep);
        setVersion(null);
        setEncodingType(ER7_ENCODING);
        nameSpace = DEFAULT_NAME_SPACE;
    }

    @Override
    public Hl7ConnectorParams copy() {
        // The extension, writer, all-strings flag and character encoding are not set here, so the
        // copy keeps whatever the constructor gives them.
        final Hl7ConnectorParams to = new Hl7ConnectorParams();

        to.setFileNameRequired(isFileNameRequired());
        to.setFileName(getFileName());
        to.setDateFormat(getDateFormat());
        to.setDateTimeFormat(getDateTimeFormat());
        to.setTimeFormat(getTimeFormat());
        to.setUseSelectedDataSet(useSelectedDataSet());
        to.setSplitBy(getSplitBy());
        to.setSuffix(getSuffix());
        to.setTransport(getTransport());
        to.setUserId(getUserId());
        to.setPassword(getPassword());
        to.setParseDates(isParseDates());
        to.setConvertNull(isConvertNull());
        to.setTrimValue(isTrimValue());
        // Going through setVersion again is harmless: a stored "" or null passes through
        // unchanged.
        to.setVersion(this.getVersion());
        to.setEncodingType(this.getEncodingType());
        to.setDefaultObx2Type(this.getDefaultObx2Type());
        to.setEncodeEmptyMandatoryFirstSegments(this.isEncodeEmptyMandatoryFirstSegments());
        to.setEscapeSubcomponentDelimiterInPrimitive(this.isEscapeSubcomponentDelimiterInPrimitive());
        to.setInvalidObx2Type(this.getInvalidObx2Type());
        to.setValidating(this.isValidating());
        to.setAddForcedEncoding(this.getAddForcedEncoding());
        to.setRemoveForcedEncoding(this.getRemoveForcedEncoding());
        to.setCdata(getCdata());
        to.setNameSpace(this.getNameSpace());
        to.setQuery(getQuery());

        return to;
    }

    /**
     * The namespace is read through getNameSpace, so the XML params never receive an empty value.
     */
    public void updateXmlObjectConnectorParams(XmlObjectConnectorParams xop) {
        xop.setDateFormat(getDateFormat());
        xop.setDateTimeFormat(getDateTimeFormat());
        xop.setTimeFormat(getTimeFormat());
        xop.setParseDates(isParseDates());
        xop.setConvertNull(isConvertNull());
        xop.setTrimValue(isTrimValue());
        xop.setSuffix(getSuffix());
        xop.setEncoding(getEncoding());
        xop.setNameSpace(getNameSpace());
    }

    public String getNameSpace() {
        return Utils.isNothing(nameSpace) ?
                DEFAULT_NAME_SPACE : nameSpace;
    }

    /**
     * Example: with no extension set, the result is "." + "hl7" = ".hl7".
     */
    public String getExt() {
        if (!Utils.isNothing(_ext))
            return _ext;

        return "." + PREFIX;
    }

    public String getPropsHint() {
        return "Set HL7 properties as well as connection properties such as HTTP method. " +
                "Click on [...] button to open properties editor";
    }

    /**
     * Returns the same resource path whatever driver or connection driver is passed.
     */
    public String getPropsWizardResource(Driver driver, String connectionDriver) {
        return "com/solnolix/etl/connector/hl7/hl7_props.xml";
    }

    @Override
    public void init(Alias alis) {
        super.init(alis);

        // The query is set before the property check, so it is taken even when the alias has no
        // params.
        setQuery(alis.getInitSql());

        final Properties props = Utils.getProperties(alis.getParams());

        // With no properties, earlier values such as ER7 and the default namespace stay in place.
        if (props == null || props.size() == 0)
            return;

        setVersion(props.getProperty(VERSION_PROP));
        setDefaultObx2Type(props.getProperty(DEFAULT_OBX2_TYPE_PROP));
        // This flag passes true as the fallback to str2Boolean, while the escape and validating
        // flags pass false.
        setEncodeEmptyMandatoryFirstSegments(
                Utils.str2Boolean(props.getProperty(ENCODE_FIRST_SEGMENT_PROP), true));
        setEscapeSubcomponentDelimiterInPrimitive(
                Utils.str2Boolean(props.getProperty(ESCAPE_SUBCOMPONENT_DELIMITER_SEGMENT_PROP), false));
        setInvalidObx2Type(props.getProperty(INVALID_OBX2_TYPE_PROP));
        setValidating(Utils.str2Boolean(props.getProperty(VALIDATING_PROP), false));
        setAddForcedEncoding(props.getProperty(ADD_FORCED_ENCODING_PROP));
        setRemoveForcedEncoding(props.getProperty(REMOVE_FORCED_ENCODING_PROP));
        setNameSpace(props.getProperty(NAMESPACE_PROP));
        // Properties.getProperty returns null for an absent key, so a missing encodingtype sets
        // the encoding type to null and replaces the ER7 default.
        setEncodingType(props.getProperty(ENCODING_TYPE_PROP));
    }

    @Override
    public void init(final Map<String, String> props) {
        // The empty check comes before super.init, so an empty map leaves the base settings
        // untouched as well; init(Alias) calls super first.
        if (props == null || props.size() == 0)
            return;

        super.init(props);

        setVersion(props.get(VERSION_PROP));
        setDefaultObx2Type(props.get(DEFAULT_OBX2_TYPE_PROP));
        setEncodeEmptyMandatoryFirstSegments(
                Utils.str2Boolean(props.get(ENCODE_FIRST_SEGMENT_PROP), true));
        setEscapeSubcomponentDelimiterInPrimitive(
                Utils.str2Boolean(props.get(ESCAPE_SUBCOMPONENT_DELIMITER_SEGMENT_PROP), false));
        setInvalidObx2Type(props.get(INVALID_OBX2_TYPE_PROP));
        setValidating(Utils.str2Boolean(props.get(VALIDATING_PROP), false));
        setAddForcedEncoding(props.get(ADD_FORCED_ENCODING_PROP));
        setRemoveForcedEncoding(props.get(REMOVE_FORCED_ENCODING_PROP));
        setNameSpace(props.get(NAMESPACE_PROP));
        setEncodingType(props.get(ENCODING_TYPE_PROP));
    }

    /**
     * Every key is PREFIX plus a name, e.g. "hl7filename", "hl7trim"; a null storage changes
     * nothing.
     */
    public void init(final ObjectStorage storage) {
        if (storage == null)
            return;

        setFileNameRequired(true);

        // The stored file name is resolved through the application folders before it is kept.
        setFileName(SystemConfig.instance().getPathUsingAppFolders(storage.getString(PREFIX + "filename")));
        setUserId(storage.getString(PREFIX + "userid"));
        setPassword(storage.getString(PREFIX + "password"));
        setTransport(storage.getString(PREFIX + "transport"));
        setParseDates(Utils.str2Boolean(storage.getString(PREFIX + "parsedates"), false));
        setTrimValue(Utils.str2Boolean(storage.getString(PREFIX + "trim"), false));
        setConvertNull(Utils.str2Boolean(storage.getString(PREFIX + "convertnull"), false));
        setAllStrings(Utils.str2Boolean(storage.getString(PREFIX + "allstrings"), false));
        setDateFormat(storage.getString(PREFIX + "date"));
        setTimeFormat(storage.getString(PREFIX + "time"));
        setDateTimeFormat(storage.getString(PREFIX + "datetime"));
        setUseSelectedDataSet(Utils.str2Boolean(storage.getString(PREFIX + "useselected"), false));
        setSplitBy(storage.getString(PREFIX + "splitby"));
        // PREFIX + VERSION_PROP gives the key "hl7hl7version"; the other HL7 keys likewise become
        // "hl7" + their property name.
        setVersion(storage.getString(PREFIX + VERSION_PROP));
        setDefaultObx2Type(storage.getString(PREFIX + DEFAULT_OBX2_TYPE_PROP));
        setEncodeEmptyMandatoryFirstSegments(
                Utils.str2Boolean(storage.getString(PREFIX + ENCODE_FIRST_SEGMENT_PROP), true));
        setEscapeSubcomponentDelimiterInPrimitive(
                Utils.str2Boolean(storage.getString(PREFIX + ESCAPE_SUBCOMPONENT_DELIMITER_SEGMENT_PROP), false));
        setInvalidObx2Type(storage.getString(PREFIX + INVALID_OBX2_TYPE_PROP));
        setValidating(Utils.str2Boolean(storage.getString(PREFIX + VALIDATING_PROP), false));
        setAddForcedEncoding(storage.getString(PREFIX + ADD_FORCED_ENCODING_PROP));
        setRemoveForcedEncoding(storage.getString(PREFIX + REMOVE_FORCED_ENCODING_PROP));
        setNameSpace(storage.getString(PREFIX + NAMESPACE_PROP));
        setEncodingType(storage.getString(PREFIX + ENCODING_TYPE_PROP));
        setSuffix(storage.getString(PREFIX + "suffix"));
        setEncoding(storage.getString(PREFIX + "charencoding"));
    }

    public void setNameSpace(final String value) {
        this.nameSpace = Utils.isNothing(value) ? DEFAULT_NAME_SPACE : value.
                replace("\\u003d", "=");
    }

    public void setExt(final String value) {
        _ext = value;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(final String version) {
        // "Any" in any letter case becomes "", meaning no fixed version; null and other values are
        // stored as given.
        this.version = "Any".equalsIgnoreCase(version) ? "" : version;
    }

    public String getDefaultObx2Type() {
        return defaultObx2Type;
    }

    public void setDefaultObx2Type(final String defaultObx2Type) {
        this.defaultObx2Type = defaultObx2Type;
    }

    public boolean isEncodeEmptyMandatoryFirstSegments() {
        return encodeEmptyMandatoryFirstSegments;
    }

    public void setEncodeEmptyMandatoryFirstSegments(final boolean encodeEmptyMandatoryFirstSegments) {
        this.encodeEmptyMandatoryFirstSegments = encodeEmptyMandatoryFirstSegments;
    }

    public boolean isEscapeSubcomponentDelimiterInPrimitive() {
        return escapeSubcomponentDelimiterInPrimitive;
    }

    public void setEscapeSubcomponentDelimiterInPrimitive(final boolean escapeSubcomponentDelimiterInPrimitive) {
        this.escapeSubcomponentDelimiterInPrimitive = escapeSubcomponentDelimiterInPrimitive;
    }

    public String getInvalidObx2Type() {
        return invalidObx2Type;
    }

    public void setInvalidObx2Type(final String invalidObx2Type) {
        this.invalidObx2Type = invalidObx2Type;
    }

    public boolean isValidating() {
        return validating;
    }

    public void setValidating(final boolean validating) {
        this.validating = validating;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(final String query) {
        this.query = query;
    }

    public Writer getWriter() {
        return output;
    }

    public void setWriter(final Writer output) {
        this.output = output;
    }

    public String getAddForcedEncoding() {
        return addForcedEncoding;
    }

    public void setAddForcedEncoding(final String addForcedEncoding) {
        this.addForcedEncoding = addForcedEncoding;
    }

    public String getRemoveForcedEncoding() {
        return removeForcedEncoding;
    }

    public void setRemoveForcedEncoding(final String removeForcedEncoding) {
        this.removeForcedEncoding = removeForcedEncoding;
    }

    public String getEncodingType() {
        return encodingType;
    }

    /**
     * No normalization: null is stored as given, unlike setNameSpace.
     */
    public void setEncodingType(final String encodingType) {
        this.encodingType = encodingType;
    }
}
