/*
 * Holds the settings and per-run state of an XML object connector. The settings are parse flags
 * (attributes, root attributes, CDATA, comments) and output names (root, namespace, row tag, null
 * and value attributes, XML version, transformation type). The state is the stream writer, output
 * and temp streams, a level counter and the last comment. Settings arrive through one of three
 * init overloads: from an Alias, a string map, or an ObjectStorage with prefixed keys. Each
 * overload goes through the same setters, so the "=" unescaping in setNameSpace and setNullAttr
 * applies to every source. copy transfers settings through getter/setter pairs but leaves the
 * writer, streams, level, root tag, last comment and extension at their defaults.
 */
package com.solnolix.etl.connector.xml;

import com.solnolix.cache.CacheProvider;
import com.solnolix.config.SystemConfig;
import com.solnolix.etl.common.Alias;
import com.solnolix.etl.connector.FileConnectorParams;
import com.solnolix.etl.driver.Driver;
import com.solnolix.util.ObjectStorage;
import com.solnolix.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

import javax.xml.stream.XMLStreamWriter;

/**
 * General information about the parameters for the XML Object connector.<br>
 * <br>
 * !!!WARNING!!!<br>
 * <br>
 * Most of the attributes of this class are not thread safe.<br>
 * Use copy method to create new instance for copy of params in a new thread.<br>
 */
public class XmlObjectConnectorParams extends FileConnectorParams {
    /**
     * Prepended to every key read in init(ObjectStorage), so PARSE_ATTRS_PROP is looked up there
     * as "xmlobjectparseattrs", while the Alias and Map overloads use the bare key.
     */
    public static final String PREFIX = "xmlobject";
    /**
     * Property keys shared by all three init overloads; renaming one changes which stored or
     * configured value is picked up.
     */
    public static final String PARSE_ATTRS_PROP = "parseattrs";
    public static final String PARSE_ROOT_ATTRS_PROP = "parserootattrs";
    public static final String IGNORE_ATTRS_PROP = "ignoreattrs";
    public static final String IGNORE_VALUES_PROP = "ignorevalues";
    public static final String PARSE_CDATA_PROP = "parsecdata";
    public static final String ROOT_NAME_PROP = "rootname";
    public static final String NAMESPACE_PROP = "namespace";
    public static final String XML_VERSION_PROP = "xmlversion";
    public static final String XML_TAG_PROP = "xmltag";
    public static final String ROW_TAG_PROP = "rowtag";
    public static final String NULL_ATTR_PROP = "nullattr";
    public static final String VALUE_ATTR_PROP = "valueattr";
    public static final String TRANSFORMATION_TYPE_PROP = "transformation";
    /**
     * The key is read exactly as spelled here by each init overload, so stored settings must use
     * this spelling to take effect.
     */
    public static final String ADD_COMMENT_TO_TAG_NAME_PROP
            = "addcommntstotagname";
    public static final String CAPTURE_COMMENTS_PROP = "capturecomments";

    public static final String HIDE_IN_NESTED_PROP = "hideinnested";

    /**
     * The two transformation-type values; getTransformationType returns QUERY_TRANSFORMATION
     * whenever the stored type is unset, so this is the effective default.
     */
    public static final String QUERY_TRANSFORMATION = "query";
    public static final String PREPROCESSOR_TRANSFORMATION = "preprocessor";

    /**
     * Public and not transferred by copy; callers should read it through getExt, which supplies
     * the ".xml" fallback.
     */
    public String _ext;
    /**
     * Runtime writer supplied by the caller through setWriter; it is not set by any init method
     * and a copy starts with none.
     */
    private XMLStreamWriter _writer;
    private OutputStream _fileOutputStream;
    private boolean _parseAttrs;
    private boolean parseRootAttrs;
    private boolean parseCdata;
    /**
     * These two initializers are repeated in the constructor, so both places must change together
     * to alter the default.
     */
    private boolean ignoreAttrsInValueAttrNode = false;
    private boolean ignoreValuesInValueAttrNode = false;
    private boolean _xmlTag;
    private String _query;
    private String _rootName;
    private String _nameSpace;
    private String rowTag;
    private String nullAttr;
    private String valueAttr;
    /**
     * Set only through setRootTag; no init method, constructor or copy assigns it, so a fresh or
     * copied instance holds null.
     */
    private String rootTag;
    private ByteArrayOutputStream tempStream;
    private String transformationType;
    /**
     * Counter exposed through getLevel/setLevel; it starts at 0 and copy does not carry it over.
     */
    private int level = 0;
    private String xmlVersion = "1.0";
    /**
     * Kept null rather than empty by setLastComment, so a null check alone tells whether a comment
     * is pending.
     */
    private String lastComment = null;
    private boolean addCommentToTagName = false;
    private boolean captureComments = false;

    private boolean hideInNested = false;

    /**
     * Default constructor.
     */
    public XmlObjectConnectorParams() {
        // Delegates with no cache provider, silent mode on and a log step of -1; copy relies on
        // this constructor, so every copy gets these values too.
        this(null, true, -1);
    }

    /**
     * Constructor.
     *
     * @param cacheProvider cache provider
     * @param silent        if true then no messages are displayed, if
     *                      false then
     *                      messages are displayed
     * @param logStep       log step
     */
    public XmlObjectConnectorParams(
            final CacheProvider<String, Object> cacheProvider, final boolean silent,
            final int logStep) {
        // Base-class setup runs first; the assignments below then reset the XML-specific fields to
        // their defaults.
        super(cacheProvider, silent, logStep);

        _ext = null;
        _writer = null;
        _fileOutputStream = null;
        _parseAttrs = false;
        // Root attributes, CDATA parsing and the XML tag default to true, matching the fallbacks
        // the init methods pass to str2Boolean, so an absent key leaves these at their constructor
        // values.
        parseRootAttrs = true;
        parseCdata = true;
        _query = null;
        _rootName = null;
        _nameSpace = null;
        _xmlTag = true;
        rowTag = null;
        nullAttr = null;
        valueAttr = null;
        // The explicit "query" default means getTransformationType's fallback only matters once a
        // null or empty type has been set later, for example by init with the key missing.
        transformationType = QUERY_TRANSFORMATION;
        xmlVersion = "1.0";
        addCommentToTagName = false;
        ignoreAttrsInValueAttrNode = false;
        ignoreValuesInValueAttrNode = false;
        hideInNested = false;
    }

    @Override
    public XmlObjectConnectorParams copy() {
        // Built with the default constructor, so the copy has no cache provider and is silent
        // whatever the source instance was created with.
        final XmlObjectConnectorParams result = new XmlObjectConnectorParams();

        // Base-class settings such as file name, date formats, transport and credentials are
        // transferred first, then the XML-specific flags and names.
        result.setFileNameRequired(isFileNameRequired());
        result.setFileName(getFileName());
        result.setDateFormat(getDateFormat());
        result.setDateTimeFormat(getDateTimeFormat());
        result.setTimeFormat(getTimeFormat());
        result.setUseSelectedDataSet(useSelectedDataSet());
        result.setSplitBy(getSplitBy());
        result.setSuffix(getSuffix());
        result.setTransport(getTransport());
        result.setUserId(getUserId());
        result.setPassword(getPassword());
        result.setParseDates(isParseDates());
        result.setConvertNull(isConvertNull());
        result.setTrimValue(isTrimValue());
        result.setParseAttrs(isParseAttrs());
        result.setParseRootAttrs(isParseRootAttrs());
        result.setParseCdata(isParseCdata());
        result.setEncoding(getEncoding());
        result.setQuery(getQuery());
        result.setCdata(getCdata());
        result.setRootName(getRootName());
        result.setNameSpace(getNameSpace());
        result.setXmlTag(isXmlTag());
        result.setRowTag(getRowTag());
        result.setNullAttr(getNullAttr());
        result.setValueAttr(getValueAttr());
        // Passing getTransformationType rather than the raw field means a source with no type
        // gives the copy an explicit "query".
        result.setTransformationType(getTransformationType());
        result.setXmlVersion(getXmlVersion());
        result.setAddCommentToTagName(isAddCommentToTagName());
        result.setCaptureComments(isCaptureComments());
        result.setIgnoreAttrsInValueAttrNode(isIgnoreAttrsInValueAttrNode());
        result.setIgnoreValuesInValueAttrNode(isIgnoreValuesInValueAttrNode());
        result.setHideInNested(isHideInNested());

        return result;
    }

    /**
     * Returns name of XML root element.
     *
     * @return name of XML root element
     */
    public String getRootName() {
        return _rootName;
    }

    /**
     * Returns name space.
     *
     * @return name space
     */
    public String getNameSpace() {
        return _nameSpace;
    }

    /**
     * Returns the extension of the result file, ".xml" if none is set.
     *
     * @return the extension of the result file
     */
    public String getExt() {
        // Falls back to ".xml" whenever Utils.isNothing reports the stored extension as unset;
        // otherwise the stored value is returned unchanged.
        return !Utils.isNothing(_ext) ? _ext : ".xml";
    }

    /**
     * Returns file output stream.
     *
     * @return file output stream
     */
    public OutputStream getFileOutputStream() {
        return _fileOutputStream;
    }

    /**
     * Returns hint for the properties editor.
     *
     * @return hint for the properties editor
     */
    public String getPropsHint() {
        return "Set encoding as well as connection properties such as HTTP method. Click on [...] button to open properties editor";
    }

    /**
     * Returns resource path of the properties wizard.
     *
     * @param driver           driver
     * @param connectionDriver connection driver
     * @return resource path of the properties wizard
     */
    public String getPropsWizardResource(
            final Driver driver, final String connectionDriver) {
        // Both parameters are ignored; the same classpath resource is returned for every driver
        // and connection driver.
        return "com/solnolix/etl/connector/xml/xml_object_props.xml";
    }

    /**
     * Returns query.
     *
     * @return query
     */
    public String getQuery() {
        return _query;
    }

    /**
     * Returns writer.
     *
     * @return writer
     */
    public XMLStreamWriter getWriter() {
        return _writer;
    }

    /**
     * Initializes parameters from the alias.
     *
     * @param sys alias
     */
    @Override
    public void init(
            final Alias sys) {
        super.init(sys);

        // The query is taken from the alias's init SQL before the params check, so it is applied
        // even when the alias has no connector params.
        setQuery(sys.getInitSql());

        // An empty or unparsable params string yields no properties, and the early return then
        // leaves every XML-specific field at its current value.
        final Properties props = Utils.getProperties(sys.getParams());

        if (props == null || props.size() == 0) {
            return;
        }

        // Boolean keys fall back to the given default when absent, for example a missing
        // parseattrs gives false. String keys such as rootname become null when absent,
        // overwriting any earlier value.
        setParseAttrs(Utils.str2Boolean(
                props.getProperty(PARSE_ATTRS_PROP), false));
        setParseRootAttrs(Utils.str2Boolean(
                props.getProperty(PARSE_ROOT_ATTRS_PROP), true));
        setParseCdata(Utils.str2Boolean(
                props.getProperty(PARSE_CDATA_PROP), true));
        setRootName(props.getProperty(ROOT_NAME_PROP));
        setNameSpace(props.getProperty(NAMESPACE_PROP));
        setXmlVersion(props.getProperty(XML_VERSION_PROP));
        setXmlTag(Utils
                .str2Boolean(props.getProperty(XML_TAG_PROP), true));
        setRowTag(props.getProperty(ROW_TAG_PROP));
        setNullAttr(props.getProperty(NULL_ATTR_PROP));
        setValueAttr(props.getProperty(VALUE_ATTR_PROP));
        // A missing transformation key stores null, which getTransformationType still reports as
        // "query".
        setTransformationType(
                props.getProperty(TRANSFORMATION_TYPE_PROP));
        setAddCommentToTagName(Utils.str2Boolean(
                props.getProperty(ADD_COMMENT_TO_TAG_NAME_PROP),
                false));
        setCaptureComments(Utils.str2Boolean(
                props.getProperty(CAPTURE_COMMENTS_PROP), false));
        setIgnoreAttrsInValueAttrNode(Utils.str2Boolean(
                props.getProperty(IGNORE_ATTRS_PROP), false));
        setIgnoreValuesInValueAttrNode(Utils.str2Boolean(
                props.getProperty(IGNORE_VALUES_PROP), false));
        setHideInNested(Utils.str2Boolean(
                props.getProperty(HIDE_IN_NESTED_PROP), false));
    }

    /**
     * Initializes parameters from the properties.
     *
     * @param props properties
     */
    @Override
    public void init(final Map<String, String> props) {
        // Returning before super.init means an empty or null map leaves base-class settings
        // untouched as well. The Alias overload, by contrast, always calls super.init first.
        if (props == null || props.size() == 0) {
            return;
        }

        // After the base class reads its own keys from the same map, the XML keys below are read
        // with the same defaults as the Alias overload.
        super.init(props);

        setParseAttrs(
                Utils.str2Boolean(props.get(PARSE_ATTRS_PROP), false));
        setParseRootAttrs(Utils.str2Boolean(
                props.get(PARSE_ROOT_ATTRS_PROP), true));
        setParseCdata(Utils
                .str2Boolean(props.get(PARSE_CDATA_PROP), true));
        setRootName(props.get(ROOT_NAME_PROP));
        setNameSpace(props.get(NAMESPACE_PROP));
        setXmlVersion(props.get(XML_VERSION_PROP));
        setXmlTag(Utils.str2Boolean(props.get(XML_TAG_PROP), true));
        setRowTag(props.get(ROW_TAG_PROP));
        setNullAttr(props.get(NULL_ATTR_PROP));
        setValueAttr(props.get(VALUE_ATTR_PROP));
        setTransformationType(props.get(TRANSFORMATION_TYPE_PROP));
        setAddCommentToTagName(Utils.str2Boolean(
                props.get(ADD_COMMENT_TO_TAG_NAME_PROP), false));
        setCaptureComments(Utils.str2Boolean(
                props.get(CAPTURE_COMMENTS_PROP), false));
        setIgnoreAttrsInValueAttrNode(Utils
                .str2Boolean(props.get(IGNORE_ATTRS_PROP), false));
        setIgnoreValuesInValueAttrNode(Utils.str2Boolean(
                props.get(IGNORE_VALUES_PROP), false));
        setHideInNested(Utils
                .str2Boolean(props.get(HIDE_IN_NESTED_PROP), false));
    }

    /**
     * Initializes parameters from the storage.
     *
     * @param storage storage object that contains parameters for this {@link
     *                XmlObjectConnectorParams}
     */
    public void init(final ObjectStorage storage) {
        // A null storage is a no-op and leaves all settings as they were.
        if (storage == null) {
            return;
        }

        // Storage-based setup always marks the file name as required. The stored name is then
        // resolved against the application folders by SystemConfig before being kept.
        setFileNameRequired(true);
        setFileName(SystemConfig.instance().getPathUsingAppFolders(
                storage.getString(PREFIX + "filename")));

        // Each key is PREFIX plus a suffix, so this reads "xmlobjectuserid"; absent keys yield
        // whatever ObjectStorage.getString returns for them.
        setUserId(storage.getString(PREFIX + "userid"));
        setPassword(storage.getString(PREFIX + "password"));
        setTransport(storage.getString(PREFIX + "transport"));
        setParseDates(Utils
                .str2Boolean(storage.getString(PREFIX + "parsedates"),
                        false));
        setTrimValue(Utils
                .str2Boolean(storage.getString(PREFIX + "trim"), false));
        setConvertNull(Utils
                .str2Boolean(storage.getString(PREFIX + "convertnull"),
                        false));
        // The allstrings and forsql keys are read only by this overload; the Alias and Map
        // overloads never set these two options.
        setAllStrings(Utils
                .str2Boolean(storage.getString(PREFIX + "allstrings"),
                        false));
        setDateFormat(storage.getString(PREFIX + "date"));
        setTimeFormat(storage.getString(PREFIX + "time"));
        setDateTimeFormat(storage.getString(PREFIX + "datetime"));
        setUseSelectedDataSet(Utils.str2Boolean(
                storage.getString(PREFIX + "useselected"),
                false));
        setSplitBy(storage.getString(PREFIX + "splitby"));
        setEncoding(storage.getString(PREFIX + "charencoding"));
        setParseAttrs(
                Utils.str2Boolean(storage.getString(PREFIX + PARSE_ATTRS_PROP),
                        false));
        setParseRootAttrs(Utils.str2Boolean(
                storage.getString(PREFIX + PARSE_ROOT_ATTRS_PROP), true));
        setParseCdata(Utils.str2Boolean(
                storage.getString(PREFIX + PARSE_CDATA_PROP), true));
        // Root name, XML version, namespace and suffix are plain strings passed straight to their
        // setters; only namespace gets the "=" unescaping.
        setRootName(storage.getString(PREFIX + ROOT_NAME_PROP));
        setXmlVersion(storage.getString(PREFIX + XML_VERSION_PROP));
        setNameSpace(storage.getString(PREFIX + NAMESPACE_PROP));
        setSuffix(storage.getString(PREFIX + "suffix"));
        setXmlTag(Utils
                .str2Boolean(storage.getString(PREFIX + XML_TAG_PROP), true));
        setRowTag(storage.getString(PREFIX + ROW_TAG_PROP));
        setNullAttr(storage.getString(PREFIX + NULL_ATTR_PROP));
        setValueAttr(storage.getString(PREFIX + VALUE_ATTR_PROP));
        setTransformationType(
                storage.getString(PREFIX + TRANSFORMATION_TYPE_PROP));
        setConvertNameToSqlName(Utils.str2Boolean(
                storage.getString(PREFIX + "forsql"), false));
        setAddCommentToTagName(Utils.str2Boolean(
                storage.getString(PREFIX + ADD_COMMENT_TO_TAG_NAME_PROP),
                false));
        setCaptureComments(Utils.str2Boolean(
                storage.getString(PREFIX + CAPTURE_COMMENTS_PROP), false));
        setIgnoreAttrsInValueAttrNode(Utils
                .str2Boolean(storage.getString(PREFIX + IGNORE_ATTRS_PROP),
                        false));
        setIgnoreValuesInValueAttrNode(Utils.str2Boolean(
                storage.getString(PREFIX + IGNORE_VALUES_PROP), false));
        setHideInNested(Utils
                .str2Boolean(storage.getString(PREFIX + HIDE_IN_NESTED_PROP),
                        false));

    }

    /**
     * Sets name of XML root.
     *
     * @param value root name
     */
    public void setRootName(final String value) {
        _rootName = value;
    }

    /**
     * Sets name space.
     *
     * @param value name space
     */
    public void setNameSpace(final String value) {
        _nameSpace = value != null ? value.replace("\\u003d", "=") : value;
    }

    /**
     * Returns true if parse attributes.
     *
     * @return if true then parse attributes
     */
    public boolean isParseAttrs() {
        return _parseAttrs;
    }

    /**
     * Returns true if parse attributes of root tag.
     *
     * @return if true then parse attributes of root tag
     */
    public boolean isParseRootAttrs() {
        return parseRootAttrs;
    }

    /**
     * Returns xml tag flag.
     *
     * @return xml tag flag
     */
    public boolean isXmlTag() {
        return _xmlTag;
    }

    /**
     * Returns true if need to encode data.
     *
     * @return if true then need to encode data
     */
    public boolean needToEncode() {
        // The encoding comes from the base class, as set by the init methods or copy.
        final String enc = getEncoding();

        // With no encoding configured, no conversion is reported as needed.
        if (Utils.isNothing(enc)) {
            return false;
        }

        // Any encoding other than UTF-8, compared case-insensitively, needs encoding: "utf-8"
        // gives false, "ISO-8859-1" gives true.
        return !"UTF-8".equalsIgnoreCase(enc);

    }

    /**
     * Sets extension.
     *
     * @param value extension
     */
    public void setExt(final String value) {
        _ext = value;
    }

    /**
     * Sets file output stream.
     *
     * @param value file output stream
     */
    public void setFileOutputStream(final OutputStream value) {
        _fileOutputStream = value;
    }

    /**
     * If true then parse tag attributes.
     *
     * @param value parse attributes
     */
    public void setParseAttrs(final boolean value) {
        _parseAttrs = value;
    }

    /**
     * If true then parse root tag attributes.
     *
     * @param value parse root tag attributes
     */
    public void setParseRootAttrs(final boolean value) {
        parseRootAttrs = value;
    }

    /**
     * Sets xml tag flag.
     *
     * @param value xml tag
     */
    public void setXmlTag(final boolean value) {
        _xmlTag = value;
    }

    /**
     * Sets query.
     *
     * @param value query
     */
    public void setQuery(final String value) {
        _query = value;
    }

    /**
     * Sets a writer.
     *
     * @param writer writer
     */
    public void setWriter(final XMLStreamWriter writer) {
        // Only stored here; whoever creates the writer also owns it.
        _writer = writer;
    }

    public String getRowTag() {
        return rowTag;
    }

    public void setRowTag(final String rowTag) {
        this.rowTag = rowTag;
    }

    public String getRootTag() {
        return rootTag;
    }

    /**
     * The only place rootTag is assigned in this class.
     */
    public void setRootTag(final String rootTag) {
        this.rootTag = rootTag;
    }

    /**
     * Returns null attribute.
     *
     * @return null attribute
     */
    public String getNullAttr() {
        return nullAttr;
    }

    /**
     * Sets null attribute.
     *
     * @param value null attribute
     */
    public void setNullAttr(final String value) {
        // Same unescaping as setNameSpace: each literal backslash-u003d becomes "=" and null stays
        // null. setValueAttr below applies no such replacement.
        nullAttr = value != null ? value.replace("\\u003d", "=") : value;
    }

    /**
     * Returns value attribute.
     *
     * @return value attribute
     */
    public String getValueAttr() {
        return valueAttr;
    }

    /**
     * Sets value attribute.
     *
     * @param valueAttr value attribute
     */
    public void setValueAttr(final String valueAttr) {
        this.valueAttr = valueAttr;
    }

    /**
     * Returns temp stream.
     *
     * @return temp stream
     */
    public ByteArrayOutputStream getTempStream() {
        return tempStream;
    }

    /**
     * Sets temp stream.
     *
     * @param tempStream temp stream
     */
    public void setTempStream(ByteArrayOutputStream tempStream) {
        // Holds a caller-supplied buffer; it is neither created nor copied by this class.
        this.tempStream = tempStream;
    }

    public String getTransformationType() {
        // Returns "query" when the stored type is unset per Utils.isNothing; any other value,
        // including an unrecognised one, is returned as stored.
        return !Utils.isNothing(transformationType) ? transformationType
                : QUERY_TRANSFORMATION;
    }

    public void setTransformationType(String transformationType) {
        this.transformationType = transformationType;
    }

    public int getLevel() {
        return level;
    }

    /**
     * No bounds are enforced; any int, including a negative one, is stored as given.
     */
    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isParseCdata() {
        return parseCdata;
    }

    public void setParseCdata(boolean parseCdata) {
        this.parseCdata = parseCdata;
    }

    public String getXmlVersion() {
        return xmlVersion;
    }

    public void setXmlVersion(String xmlVersion) {
        this.xmlVersion = xmlVersion;
    }

    public String getLastComment() {
        return lastComment;
    }

    public void setLastComment(String lastComment) {
        // Values that Utils.isNothing treats as empty are stored as null, so getLastComment never
        // returns such a value.
        this.lastComment = Utils.isNothing(lastComment) ? null : lastComment;
    }

    public boolean isAddCommentToTagName() {
        return addCommentToTagName;
    }

    public void setAddCommentToTagName(boolean addCommentToTagName) {
        // Read from the "addcommntstotagname" key by the init methods and defaulted to false in
        // the constructor.
        this.addCommentToTagName = addCommentToTagName;
    }

    // ignore all the attrs at value node of {tag, attr, value}
    public boolean isIgnoreAttrsInValueAttrNode() {
        return ignoreAttrsInValueAttrNode;
    }

    public void setIgnoreAttrsInValueAttrNode(
        boolean ignoreAttrsInValueAttrNode) {
        this.ignoreAttrsInValueAttrNode = ignoreAttrsInValueAttrNode;
    }

    // ignore all the values at value node of {tag, attr, value}
    public boolean isIgnoreValuesInValueAttrNode() {
        return ignoreValuesInValueAttrNode;
    }

    public void setIgnoreValuesInValueAttrNode(
        boolean ignoreValuesInValueAttrNode) {
        this.ignoreValuesInValueAttrNode = ignoreValuesInValueAttrNode;
    }

    public boolean isCaptureComments() {
        return captureComments;
    }

    public void setCaptureComments(boolean captureComments) {
        // Defaults to false in the constructor and in each init method when the key is absent.
        this.captureComments = captureComments;
    }

    public boolean isHideInNested() {
        return hideInNested;
    }

    public void setHideInNested(boolean hideInNested) {
        // Defaults to false in the constructor and in each init method when the "hideinnested" key
        // is absent.
        this.hideInNested = hideInNested;
    }
}
