/*
 * Holds the settings of the FHIR file connector on top of the shared file connector settings: FHIR
 * version, validation flag, XML namespace, query, writer, encoding type and file extension. Values
 * come from one of three init overloads: an alias whose params string is parsed into properties, a
 * plain map, or a meta descriptor read with "fhir"-prefixed keys. The setters fill in defaults, so
 * version and namespace are never null once set. copy() builds a fresh instance carrying the file
 * and FHIR settings. The two update methods push the shared date, null-handling, trim, suffix and
 * charset options into XML or JSON connector params, and each adds fixed options of its own.
 */
package com.solnolix.etl.connector.fhir;

import com.solnolix.cache.CacheProvider;
import com.solnolix.config.SystemConfig;
import com.solnolix.etl.common.Alias;
import com.solnolix.etl.connector.FileConnectorParams;
import com.solnolix.etl.connector.json.JsonConnectorParams;
import com.solnolix.etl.connector.xml.XmlObjectConnectorParams;
import com.solnolix.etl.driver.Driver;
import com.solnolix.util.ObjectStorage;
import com.solnolix.util.Utils;

import java.io.Writer;
import java.util.Map;
import java.util.Properties;

public class FhirConnectorParams extends FileConnectorParams {
    public static final String FHIR_DTSTU2 = "DTSTU2";
    public static final String FHIR_DTSTU2_1 = "DTSTU2_!";
    public static final String FHIR_DTSTU3 = "DTSTU3";
    public static final String FHIR_R4 = "R4";
    public static final String FHIR_DTSTU2HL7ORG = "DTSTU2HL7ORG";
    public static final String XML_ENCODING = "XML";
    public static final String JSON_ENCODING = "ENCODING";
    public static final String DEFAULT_NAME_SPACE =
            "xmlns=\"http://hl7.org/fhir\"";
    public static final String VERSION_PROP = "fhirversion";
    public static final String ENCODING_TYPE_PROP = "encodingtype";
    public static final String VALIDATING_PROP = "validating";
    public static final String NAMESPACE_PROP = "namespace";
    public static final String PREFIX = "fhir";

    private String version;
    private boolean validating;
    private String nameSpace;
    private String query;
    private Writer output;
    private String encodingType;

    // file extension
    private String _ext = null;

    /**
     * Delegates with no cache provider and silent mode on, so this path gets the same FHIR
     * defaults as the full constructor.
     */
    public FhirConnectorParams() {
        this(null, true, -1);
    }

    public FhirConnectorParams(CacheProvider<String, Object> cacheProvider,
                               boolean silent, int logStep) {
        super(cacheProvider, silent, logStep);
        // A new instance starts as DTSTU3 with XML encoding and the default namespace, until an
        // init call or setter overrides them.
        setVersion(FHIR_DTSTU3);
        setEncodingType(XML_ENCODING);
        nameSpace = DEFAULT_NAME_SPACE;
    }

    public FhirConnectorParams copy() {
        // The copy starts from the no-arg constructor, so fields not set below (writer, extension,
        // all-strings flag, character encoding) keep its defaults.
        FhirConnectorParams copy = new FhirConnectorParams();

        copy.setFileNameRequired(isFileNameRequired());
        copy.setFileName(getFileName());
        copy.setDateFormat(getDateFormat());
        copy.setDateTimeFormat(getDateTimeFormat());
        copy.setTimeFormat(getTimeFormat());
        copy.setUseSelectedDataSet(useSelectedDataSet());
        copy.setSplitBy(getSplitBy());
        copy.setSuffix(getSuffix());
        copy.setTransport(getTransport());
        copy.setUserId(getUserId());
        copy.setPassword(getPassword());
        copy.setParseDates(isParseDates());
        copy.setConvertNull(isConvertNull());
        copy.setTrimValue(isTrimValue());
        copy.setVersion(getVersion());
        copy.setValidating(isValidating());
        copy.setEncodingType(getEncodingType());
        copy.setCdata(getCdata());
        copy.setNameSpace(getNameSpace());
        copy.setQuery(getQuery());

        return copy;
    }

    public void updateXmlObjectConnectorParams(XmlObjectConnectorParams p) {
        p.setDateFormat(getDateFormat());
        p.setDateTimeFormat(getDateTimeFormat());
        p.setTimeFormat(getTimeFormat());
        p.setParseDates(isParseDates());
        p.setConvertNull(isConvertNull());
        p.setTrimValue(isTrimValue());
        p.setSuffix(getSuffix());
        p.setEncoding(getEncoding());
        p.setNameSpace(getNameSpace());
        // FHIR XML stores primitive values in a "value" attribute, so the XML reader is told to
        // take element values from there.
        p.setValueAttr("value");
    }

    public void updateJsonConnectorParams(JsonConnectorParams p) {
        p.setDateFormat(getDateFormat());
        p.setDateTimeFormat(getDateTimeFormat());
        p.setTimeFormat(getTimeFormat());
        p.setParseDates(isParseDates());
        p.setConvertNull(isConvertNull());
        p.setTrimValue(isTrimValue());
        p.setSuffix(getSuffix());
        p.setEncoding(getEncoding());
        p.setStartStyle("variable");
        p.setNestedStyle("variable");
    }

    public String getNameSpace() {
        // Falls back to the default namespace if the field is empty, even though the setter
        // already substitutes it.
        return Utils.isNothing(nameSpace) ? DEFAULT_NAME_SPACE : nameSpace;
    }

    public String getExt() {
        // Returns ".fhir" until setExt is given a non-empty value.
        return !Utils.isNothing(_ext) ? _ext : ".fhir";
    }

    public String getPropsHint() {
        return "Set HL7 FHIR properties as well as connection properties such as HTTP method. Click on [...] button to open properties editor";
    }

    public String getPropsWizardResource(Driver driver,
                                         String connectionDriver) {
        return "com/solnolix/etl/connector/fhir/fhir_props.xml";
    }

    public void init(Alias alias) {
        super.init(alias);

        // The query is taken from the alias before the properties check, so it is set even when
        // the alias has no params.
        setQuery(alias.getInitSql());

        Properties properties = Utils.getProperties(alias.getParams());

        // With no params, the FHIR fields keep their constructor defaults.
        if (properties == null || properties.size() == 0)
            return;

        // Missing keys fall back through the setters: with only validating=true, version becomes
        // DTSTU3 and namespace the default, but encoding type becomes null because its setter has
        // no fallback.
        setVersion(properties.getProperty(VERSION_PROP));
        setValidating(Utils.str2Boolean(properties.getProperty(VALIDATING_PROP), false));
        setNameSpace(properties.getProperty(NAMESPACE_PROP));
        setEncodingType(properties.getProperty(ENCODING_TYPE_PROP));
    }

    public void init(Map<String, String> properties) {
        // Unlike the alias overload, an empty or null map also skips super.init, so the inherited
        // settings are left untouched.
        if (properties == null || properties.size() == 0)
            return;

        super.init(properties);

        setVersion(properties.get(VERSION_PROP));
        setValidating(Utils.str2Boolean(properties.get(VALIDATING_PROP), false));
        setNameSpace(properties.get(NAMESPACE_PROP));
        setEncodingType(properties.get(ENCODING_TYPE_PROP));
    }

    /**
     * Sets the properties using the meta descriptor.
     *
     * @param meta a meta descriptor
     */
    public void init(ObjectStorage meta) {
        if (meta == null)
            return;

        // A meta descriptor always describes a file source, so a file name is required, and the
        // name is resolved against the application folders.
        setFileNameRequired(true);

        setFileName(SystemConfig.instance().getPathUsingAppFolders(meta.getString("fhirfilename")));
        setUserId(meta.getString("fhiruserid"));
        setPassword(meta.getString("fhirpassword"));
        setTransport(meta.getString("fhirtransport"));
        setParseDates(Utils.str2Boolean(meta.getString("fhirparsedates"), false));
        setTrimValue(Utils.str2Boolean(meta.getString("fhirtrim"), false));
        setConvertNull(Utils.str2Boolean(meta.getString("fhirconvertnull"), false));
        setAllStrings(Utils.str2Boolean(meta.getString("fhirallstrings"), false));
        setDateFormat(meta.getString("fhirdate"));
        setTimeFormat(meta.getString("fhirtime"));
        setDateTimeFormat(meta.getString("fhirdatetime"));
        setUseSelectedDataSet(Utils.str2Boolean(meta.getString("fhiruseselected"), false));
        setSplitBy(meta.getString("fhirsplitby"));
        // PREFIX plus the property name gives keys such as "fhirfhirversion" and "fhirvalidating",
        // which keeps them apart from the unprefixed keys that the alias and map overloads read.
        setVersion(meta.getString(PREFIX + VERSION_PROP));
        setValidating(Utils.str2Boolean(meta.getString(PREFIX + VALIDATING_PROP), false));
        setNameSpace(meta.getString(PREFIX + NAMESPACE_PROP));
        setEncodingType(meta.getString(PREFIX + ENCODING_TYPE_PROP));
        setSuffix(meta.getString("fhirsuffix"));
        setEncoding(meta.getString("fhircharencoding"));
    }

    public void setNameSpace(String nameSpace) {
        this.nameSpace = !Utils.isNothing(nameSpace)
                ? nameSpace.replace("\\u003d", "=")
                : DEFAULT_NAME_SPACE;
    }

    public void setExt(String ext) {
        _ext = ext;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        // Only null falls back to DTSTU3; an empty string is kept as given.
        this.version = version == null ? FHIR_DTSTU3 : version;
    }

    public boolean isValidating() {
        return validating;
    }

    public void setValidating(boolean validating) {
        this.validating = validating;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public Writer getWriter() {
        return output;
    }

    public void setWriter(Writer output) {
        this.output = output;
    }

    public String getEncodingType() {
        return encodingType;
    }

    public void setEncodingType(String encodingType) {
        // No fallback here, so init with a missing encoding type overwrites the XML default with
        // null.
        this.encodingType = encodingType;
    }
}
