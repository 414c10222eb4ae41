/*
 * Holds the settings for reading Progress EDI files through the XML object connector and builds a
 * colon-separated EDI converter string from the alias properties. The init methods store every raw
 * property in actualEdiProps and pick out the acknowledgment, receipt and XML file names and the
 * dump-and-stop flag. getXmlConverterParams later reads that map, looking up each converter option
 * under an "edi"-prefixed key and falling back to a built-in default. copy carries the base XML
 * settings, the raw property map and these four fields over to a new instance, while several XML
 * parsing switches are fixed by overrides rather than settings.
 */
package com.solnolix.etl.connector.edi;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.connector.xml.XmlObjectConnectorParams;
import com.solnolix.etl.driver.Driver;
import com.solnolix.util.ObjectStorage;
import com.solnolix.util.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * ProgressEdiConnectorParams is XML connector params for Progress EDI files.
 */
public class ProgressEdiConnectorParams extends XmlObjectConnectorParams {

    /**
     * Joined to each converter option key when looking up user values, so the option "val" is read
     * from the property "edival".
     */
    private static final String EDI_PREFIX = "edi";

    /**
     * 'ackfilename' - acknowledgment file name.
     */
    public static final String ACK_FILE_NAME_PROP = "ackfilename";

    /**
     * 'receiptfilename' - receipt file name.
     */
    public static final String RECEIPT_FILE_NAME_PROP = "receiptfilename";

    /**
     * 'xmlfilename' - XML file name.
     */
    public static final String XML_FILE_NAME_PROP = "xmlfilename";

    /**
     * 'dumpandstop' - if true the XML is not parsed.
     */
    public static final String DUMP_AND_STOP_PROP = "dumpandstop";

    /**
     * Fixed head of every converter string; each chosen option is appended to it as ":key=value".
     */
    private static final String EDI_BASE = "converter:EDI:field=no:decode=no";

    /**
     * Converter option names mapped to their defaults; a null default means the option is emitted
     * only when the user supplies a value. Because this is a HashMap, the order of options in the
     * output string does not follow this listing.
     */
    private static final Map<String, String> EDI_PROPS = new HashMap<String, String>();

    static {
        EDI_PROPS.put("dialect", null);
        EDI_PROPS.put("auto", "both");
        EDI_PROPS.put("cent", null);
        EDI_PROPS.put("cexpand", null);
        EDI_PROPS.put("clean", "both");
        EDI_PROPS.put("compress", null);
        EDI_PROPS.put("count", null);
        EDI_PROPS.put("dialect", null);
        EDI_PROPS.put("empty", null);
        EDI_PROPS.put("group", "no");
        EDI_PROPS.put("hexpand", null);
        EDI_PROPS.put("hipaa", "no");
        EDI_PROPS.put("ignore", null);
        EDI_PROPS.put("intra", "no");
        EDI_PROPS.put("iso", "no");
        EDI_PROPS.put("ldate", null);
        EDI_PROPS.put("leading", "no");
        EDI_PROPS.put("len", "no");
        EDI_PROPS.put("long", "all");
        EDI_PROPS.put("loop-prefix", "no");
        EDI_PROPS.put("loopnames", "no");
        EDI_PROPS.put("opt", "no");
        EDI_PROPS.put("reorder", null);
        EDI_PROPS.put("seg", "yes");
        EDI_PROPS.put("strict", "no");
        EDI_PROPS.put("strip", "no");
        EDI_PROPS.put("ta1", "no");
        EDI_PROPS.put("tbl", "no");
        EDI_PROPS.put("val", "yes");
        EDI_PROPS.put("xr", "997");
        EDI_PROPS.put("zz", null);
        EDI_PROPS.put("chr", null);
        EDI_PROPS.put("component", null);
        EDI_PROPS.put("continued", null);
        EDI_PROPS.put("decimal", null);
        EDI_PROPS.put("element", null);
        EDI_PROPS.put("eol", null);
        EDI_PROPS.put("following", null);
        EDI_PROPS.put("rtrim", null);
        EDI_PROPS.put("setup", null);
        EDI_PROPS.put("tertiary", null);
        EDI_PROPS.put("version", null);
        EDI_PROPS.put("sign", null);
    }

    /**
     * Every raw property from init, keyed exactly as given; only keys carrying the "edi" prefix
     * affect the converter string.
     */
    private Map<String, String> actualEdiProps = new HashMap<String, String>();

    private String ackFileName = null;
    private String receiptFileName = null;
    private String xmlFileName = null;
    /**
     * Set from the dumpandstop property, with false as the fallback passed to Utils.str2Boolean.
     */
    private boolean doNotParseXml = false;

    /**
     * Gets EDI converter params for Progress EDI.
     *
     * @return EDI converter params for Progress EDI.
     */
    public String getXmlConverterParams() {

        String params = EDI_BASE;

        for (Map.Entry<String, String> entry : EDI_PROPS.entrySet()) {
            // For the option "xr" this reads "edixr": a user value of "999" gives ":xr=999", while
            // a missing or blank one keeps the default "997".
            String value = actualEdiProps.get(EDI_PREFIX + entry.getKey());

            // A blank value, or "auto detect" in any letter case, falls back to the built-in
            // default.
            if (Utils.isNothing(value) || "auto detect".equalsIgnoreCase(value))
                value = entry.getValue();

            // Options with no default and no usable user value are left out, e.g. "dialect" when
            // "edidialect" is not set.
            if (Utils.isNothing(value) || "auto detect".equalsIgnoreCase(value))
                continue;

            params = params + ":" + entry.getKey() + "=" + value;
        }

        return params;
    }

    /**
     * Gets XML object connector params.
     *
     * @return xml object connector params
     */
    public XmlObjectConnectorParams getXmlObjectConnectorParams() {
        // Uses the superclass copy, not the override in this class, so the EDI-specific fields
        // copied there are bypassed on this path.
        return super.copy();
    }

    /**
     * {@inheritDoc}
     */
    public ProgressEdiConnectorParams copy() {
        ProgressEdiConnectorParams params = new ProgressEdiConnectorParams();

        // The parse flags read here come from the fixed overrides below, so the copy always
        // receives true for CDATA, true for attributes and false for root attributes.
        params.setFileNameRequired(isFileNameRequired());
        params.setFileName(getFileName());
        params.setDateFormat(getDateFormat());
        params.setDateTimeFormat(getDateTimeFormat());
        params.setTimeFormat(getTimeFormat());
        params.setUseSelectedDataSet(useSelectedDataSet());
        params.setSplitBy(getSplitBy());
        params.setSuffix(getSuffix());
        params.setTransport(getTransport());
        params.setUserId(getUserId());
        params.setPassword(getPassword());
        params.setParseDates(isParseDates());
        params.setConvertNull(isConvertNull());
        params.setTrimValue(isTrimValue());
        params.setParseAttrs(isParseAttrs());
        params.setParseRootAttrs(isParseRootAttrs());
        params.setParseCdata(isParseCdata());
        params.setEncoding(getEncoding());
        params.setQuery(getQuery());
        params.setCdata(getCdata());
        params.setRootName(getRootName());
        params.setNameSpace(getNameSpace());
        params.setXmlTag(isXmlTag());
        params.setRowTag(getRowTag());
        params.setNullAttr(getNullAttr());
        params.setValueAttr(getValueAttr());
        params.setTransformationType(getTransformationType());
        params.setXmlVersion(getXmlVersion());

        // Entries go into the new instance's own map, so a later init on either object leaves the
        // other's map unchanged.
        params.actualEdiProps.putAll(actualEdiProps);

        params.setAckFileName(getAckFileName());
        params.setReceiptFileName(getReceiptFileName());
        params.setXmlFileName(getXmlFileName());
        params.setDoNotParseXml(isDoNotParseXml());

        return params;
    }

    /**
     * Gets connector name.
     *
     * @return connector name
     */
    public String getName() {
        return "EDI";
    }

    /**
     * Does driver supports jdbc streaming.
     *
     * @return true if driver supports jdbc streaming
     */
    public boolean supportsStreaming() {
        return false;
    }

    /**
     * Initializes the params from the alias props.
     *
     * @param alis the alias
     */
    public void init(final Alias alis) {
        // The superclass reads its settings first; the EDI part below is skipped when the alias
        // params yield no properties, which leaves earlier values in place.
        super.init(alis);

        Properties props = Utils.getProperties(alis.getParams());

        if (props == null || props.isEmpty())
            return;

        // The casts assume every key and value is a String.
        for (Map.Entry<Object, Object> entry : props.entrySet())
            actualEdiProps.put((String) entry.getKey(), (String) entry.getValue());

        setAckFileName(props.getProperty(ACK_FILE_NAME_PROP));
        setReceiptFileName(props.getProperty(RECEIPT_FILE_NAME_PROP));
        setXmlFileName(props.getProperty(XML_FILE_NAME_PROP));
        setDoNotParseXml(Utils.str2Boolean(props.getProperty(DUMP_AND_STOP_PROP), false));
    }

    /**
     * {@inheritDoc}
     */
    public void init(final Map<String, String> props) {
        // Unlike the Alias version, an empty map returns before the superclass init runs, so base
        // settings stay unchanged as well.
        if (props == null || props.size() == 0)
            return;

        super.init(props);

        // Merges into the existing entries instead of replacing the map, so keys from an earlier
        // init remain unless they are overwritten.
        actualEdiProps.putAll(props);

        setAckFileName(props.get(ACK_FILE_NAME_PROP));
        setReceiptFileName(props.get(RECEIPT_FILE_NAME_PROP));
        setXmlFileName(props.get(XML_FILE_NAME_PROP));
        setDoNotParseXml(Utils.str2Boolean(props.get(DUMP_AND_STOP_PROP), false));
    }

    /**
     * {@inheritDoc}
     */
    public void init(final ObjectStorage storage) {
        // Only base settings come from storage; EDI options and file names are left untouched.
        if (storage == null)
            return;

        super.init(storage);
    }

    /**
     * {@inheritDoc}
     */
    public boolean isParseCdata() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isParseAttrs() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isParseRootAttrs() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public String getExt() {
        // Falls back to ".x12" when the inherited extension is blank.
        return !Utils.isNothing(_ext) ? _ext : ".x12";
    }

    /**
     * {@inheritDoc}
     */
    public String getPropsWizardResource(final Driver driver,
                                         final String connectionDriver) {
        return "com/solnolix/etl/connector/edi/progress_edi_props.xml";
    }

    public String getAckFileName() {
        return ackFileName;
    }

    public void setAckFileName(String ackFileName) {
        this.ackFileName = ackFileName;
    }

    public String getXmlFileName() {
        return xmlFileName;
    }

    public void setXmlFileName(String xmlFileName) {
        this.xmlFileName = xmlFileName;
    }

    public boolean isDoNotParseXml() {
        return doNotParseXml;
    }

    public void setDoNotParseXml(boolean doNotParseXml) {
        this.doNotParseXml = doNotParseXml;
    }

    public String getReceiptFileName() {
        return receiptFileName;
    }

    public void setReceiptFileName(String receiptFileName) {
        this.receiptFileName = receiptFileName;
    }
}
