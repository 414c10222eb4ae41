/*
 * Holds the settings for a connector that converts X12 or EDIFACT documents to and from XML, and
 * builds configured ipworks translators from them. Settings arrive through init, either from an
 * alias or from a property map. Each key constant feeds one setter, and absent keys fall back to
 * defaults or null. copy reproduces the settings in a new instance. getTranslator wraps a
 * translator for the chosen standard; building it applies the flags and delimiters, may load a
 * schema through a temporary folder, and on success sets addCommentToTagName on this params
 * object. The XML side is inherited from XmlObjectConnectorParams, with attribute and CDATA
 * parsing forced on.
 */
package com.solnolix.etl.connector.edi;

import com.solnolix.config.SystemConfig;
import com.solnolix.etl.common.Alias;
import com.solnolix.etl.connector.xml.XmlObjectConnectorParams;
import com.solnolix.etl.driver.Driver;
import com.solnolix.util.FileUtils;
import com.solnolix.util.Utils;
import com.solnolix.util.log.Logger;

import ipworksedifact.Edifacttranslator;

import ipworksx12.X12translator;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Contains EDIFACT EDI Connector parameters.
 */
public class EdifactEdiConnectorParams extends XmlObjectConnectorParams {
  // system property with the runtime license
  public static final String IPWORKS_EDIT_LICENSE_PROP = "ipworks.edi.license";

  /**
   * Default for both version fields. A schema or version equal to it, in any letter case, stops
   * the translator builders from loading a schema.
   */
  private static final String NOT_DEFINED = "not defined";
  // defaults standard and schemas
  public static final String DEF_STANDARD = "X12";
  public static final String X12_STANDARD = "X12";
  /**
   * Compared case-sensitively in getExt and Translator. Only the exact value "EDIFACT" selects the
   * EDIFACT path; anything else, including "edifact", is handled as X12.
   */
  public static final String EDIFACT_STANDARD = "EDIFACT";
  private static final String DEF_X12_SCHEMA = "00401";
  private static final String DEF_EDIFACT_SCHEMA = "D97A";
  /**
   * Put in front of the schema name, and of schema plus version, when loadSchema builds resource
   * and temp file names.
   */
  private static final String SCHEMA_PREFIX = "RSSBus_";
  /**
   * Classpath root for the properties wizard descriptor and for the per-schema folders of JSON
   * schema resources.
   */
  private static final String BASE_RESOURCE =
      "com/solnolix/etl/connector/edi/";

  // all the properties
  public static final String ACK_FILE_NAME_PROP = "ackfilename"; //ackfile.edi
  public static final String RECEIPT_FILE_NAME_PROP = "receiptfilename"; //receiptfile.edi
  public static final String XML_FILE_NAME_PROP = "xmlfilename"; //xmlfile.xml

  /**
   * Stored as doNotParseXml; an absent value yields false.
   */
  public static final String DUMP_AND_STOP_PROP =
      "dumpandstop"; //true, false
  public static final String LONG_NAMES_PROP =
      "edifactlong"; //true, false
  public static final String EMPTY_PROP =
      "edifactempty"; //true, false
  public static final String FOOTERS_PROP =
      "edifactfooters"; //true, false
  public static final String STRICT_PROP =
      "edifactstrict"; //true, false
  public static final String CROSS_FIELD_PROP =
      "edifactcrossfield"; //true, false
  /**
   * Delimiter keys have no default. The builders pass a delimiter to the translator only when
   * Utils.isNothing rejects neither it nor its setting, so an absent value leaves the translator's
   * own delimiter in place.
   */
  public static final String COMPONENT_PROP =
      "edifactcomponent";
  public static final String ELEMENT_PROP =
      "edifactelement";
  public static final String SEGMENT_PROP =
      "edifactsegment";
  public static final String ESCAPE_PROP =
      "edifactescape";
  public static final String REPETITION_PROP =
      "edifactrepetition";
  /**
   * An absent or empty value resolves to X12 in setStandard.
   */
  public static final String STANDARD_PROP =
      "edifactstandard"; // default X12
  public static final String X12_SCHEMA_PROP =
      "edifactx12schema"; // default 00401
  /**
   * When absent, this stores null rather than "not defined", because setX12Version applies no
   * fallback; the EDIFACT version behaves the same way.
   */
  public static final String X12_VERSION_PROP =
      "edifactx12version"; // default not defined
  public static final String EDIFACT_SCHEMA_PROP =
      "edifactedifactschema"; // default D97A
  public static final String EDIFACT_VERSION_PROP =
      "edifactedifactversion"; // default not defined
  /**
   * When set, loadSchema reads this file directly instead of the bundled resources.
   */
  public static final String SCHEMA_PATH_PROP =
      "schemapath"; // path to the schema file - not required


  // the acknowledgment output file
  private String ackFileName = null;

  // the receipt output file
  private String receiptFileName = null;

  // the temporary xml file
  private String xmlFileName = null;

  // by default the resulting XML is parsed into the internal object.
  private boolean doNotParseXml = false;

  /**
   * These defaults equal the fallbacks passed to Utils.str2Boolean in init, so an absent key
   * leaves each flag as it was constructed.
   */
  private boolean useLongElementNames = true;
  private boolean includeEmptyElements = true;
  private boolean includeFooters = true;
  private boolean strictValidationMode = false;
  private boolean enableCrossFieldValidation = false;
  /**
   * Null until configured; each delimiter reaches the translator only when non-empty.
   */
  private String componentDelimiter = null;
  private String elementDelimiter = null;
  private String segmentDelimiter = null;
  private String escapeDelimiter = null;
  private String repetitionCharacter = null;
  /**
   * Decides which library translator Translator wraps and which extension getExt returns.
   */
  private String standard = X12_STANDARD;
  private String edifactSchema = DEF_EDIFACT_SCHEMA;
  private String edifactVersion = NOT_DEFINED;
  private String x12Schema = DEF_X12_SCHEMA;
  private String x12Version = NOT_DEFINED;
  /**
   * Resolved through SystemConfig.getPathUsingAppFolders before loadSchema sees it.
   */
  private String schemaPath = null;

  // runtime license
  private String license =
      SystemConfig.instance().getProperty(IPWORKS_EDIT_LICENSE_PROP);

  /**
   * Calls the superclass copy implementation rather than the override below, so the result carries
   * only what that implementation copies.
   */
  public XmlObjectConnectorParams getXmlObjectConnectorParams() {

    return super.copy();
  }

  /**
   * Returns a deep copy of the this EdifactEdiConnectorParams.
   *
   * @return deep copy of the this EdifactEdiConnectorParams
   */
  @Override
  public EdifactEdiConnectorParams copy() {
    // The new instance reads the license from SystemConfig again when it is constructed, so the
    // license is not copied here.
    final EdifactEdiConnectorParams params = new EdifactEdiConnectorParams();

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
    // isParseAttrs, isParseRootAttrs and isParseCdata are overridden below with constants, so
    // these lines always pass true, false and true.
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
    // addCommentToTagName is not carried over. It is set again only when the copy builds a
    // translator whose schema loads.
    params.setAckFileName(getAckFileName());
    params.setReceiptFileName(getReceiptFileName());
    params.setXmlFileName(getXmlFileName());
    params.setDoNotParseXml(isDoNotParseXml());
    params.setUseLongElementNames(isUseLongElementNames());
    params.setIncludeEmptyElements(isIncludeEmptyElements());
    params.setIncludeFooters(isIncludeFooters());
    params.setStrictValidationMode(isStrictValidationMode());
    params.setEnableCrossFieldValidation(isEnableCrossFieldValidation());
    params.setComponentDelimiter(getComponentDelimiter());
    params.setElementDelimiter(getElementDelimiter());
    params.setSegmentDelimiter(getSegmentDelimiter());
    params.setEscapeDelimiter(getEscapeDelimiter());
    params.setRepetitionCharacter(getRepetitionCharacter());
    params.setStandard(getStandard());
    params.setX12Schema(getX12Schema());
    params.setX12Version(getX12Version());
    params.setEdifactSchema(getEdifactSchema());
    params.setEdifactVersion(getEdifactVersion());
    params.setSchemaPath(getSchemaPath());

    // Copies are always hidden in nested, as both init overloads also do.
    params.setHideInNested(true);

    return params;
  }

  /**
   * Returns the name of the connector.
   */
  public String getName() {

    // Returns EDIFACT for both standards; it does not follow getStandard.
    return EDIFACT_STANDARD;
  }

  /**
   * Returns true if the connector supports streaming.
   */
  public boolean supportsStreaming() {

    // Always false for this connector.
    return false;
  }

  /**
   * Initializes this connector params using alias.
   *
   * @param alias
   *            alias
   */
  @Override
  public void init(final Alias alias) {
    // super.init runs before the empty check. When the alias has no parameters, the inherited
    // settings are still applied and the EDI fields keep their current values.
    super.init(alias);

    // Utils.getProperties may give null, which the next check treats like an empty set.
    final Properties props = Utils.getProperties(alias.getParams());

    if (props == null || props.isEmpty())
      return;

    // Every key is read even when absent, so a second init replaces earlier values with null or
    // the setter's fallback.
    setAckFileName(props.getProperty(ACK_FILE_NAME_PROP));
    setReceiptFileName(props.getProperty(RECEIPT_FILE_NAME_PROP));
    setXmlFileName(props.getProperty(XML_FILE_NAME_PROP));
    setDoNotParseXml(Utils.str2Boolean(props.getProperty(DUMP_AND_STOP_PROP),
        false));
    setUseLongElementNames(Utils.str2Boolean(props.getProperty(LONG_NAMES_PROP),
        true));
    setIncludeEmptyElements(Utils.str2Boolean(props.getProperty(EMPTY_PROP),
        true));
    setIncludeFooters(Utils.str2Boolean(props.getProperty(FOOTERS_PROP), true));
    setStrictValidationMode(Utils.str2Boolean(props.getProperty(STRICT_PROP),
        false));
    setEnableCrossFieldValidation(Utils.str2Boolean(props
        .getProperty(CROSS_FIELD_PROP), false));
    setComponentDelimiter(props.getProperty(COMPONENT_PROP));
    setElementDelimiter(props.getProperty(ELEMENT_PROP));
    setSegmentDelimiter(props.getProperty(SEGMENT_PROP));
    setEscapeDelimiter(props.getProperty(ESCAPE_PROP));
    setRepetitionCharacter(props.getProperty(REPETITION_PROP));
    setStandard(props.getProperty(STANDARD_PROP));
    setEdifactSchema(props.getProperty(EDIFACT_SCHEMA_PROP));
    setEdifactVersion(props.getProperty(EDIFACT_VERSION_PROP));
    setX12Schema(props.getProperty(X12_SCHEMA_PROP));
    setX12Version(props.getProperty(X12_VERSION_PROP));
    setSchemaPath(props.getProperty(SCHEMA_PATH_PROP));

    // Set last, after all the EDI fields.
    setHideInNested(true);
  }

  /**
   * Initializes this connector params using a map with properties.
   *
   * @param props
   *            map with properties
   */
  @Override
  public void init(final Map<String, String> props) {

    // Unlike the Alias overload, a null or empty map returns before super.init, so nothing at all
    // is initialized.
    if (props == null || props.size() == 0)
      return;

    super.init(props);

    setAckFileName(props.get(ACK_FILE_NAME_PROP));
    setReceiptFileName(props.get(RECEIPT_FILE_NAME_PROP));
    setXmlFileName(props.get(XML_FILE_NAME_PROP));
    setDoNotParseXml(Utils.str2Boolean(props.get(DUMP_AND_STOP_PROP), false));
    setUseLongElementNames(Utils.str2Boolean(props.get(LONG_NAMES_PROP), true));
    setIncludeEmptyElements(Utils.str2Boolean(props.get(EMPTY_PROP), true));
    setIncludeFooters(Utils.str2Boolean(props.get(FOOTERS_PROP), true));
    setStrictValidationMode(Utils.str2Boolean(props.get(STRICT_PROP), false));
    setEnableCrossFieldValidation(Utils.str2Boolean(props.get(CROSS_FIELD_PROP),
        false));
    setComponentDelimiter(props.get(COMPONENT_PROP));
    setElementDelimiter(props.get(ELEMENT_PROP));
    setSegmentDelimiter(props.get(SEGMENT_PROP));
    setEscapeDelimiter(props.get(ESCAPE_PROP));
    setRepetitionCharacter(props.get(REPETITION_PROP));
    setStandard(props.get(STANDARD_PROP));
    setEdifactSchema(props.get(EDIFACT_SCHEMA_PROP));
    setEdifactVersion(props.get(EDIFACT_VERSION_PROP));
    setX12Schema(props.get(X12_SCHEMA_PROP));
    setX12Version(props.get(X12_VERSION_PROP));
    setSchemaPath(props.get(SCHEMA_PATH_PROP));
    setHideInNested(true);
  }

  /**
   * Forced true, whatever value the inherited setter stored.
   */
  public boolean isParseCdata() {
    return true;
  }

  /**
   * Forced true, so XML attributes are always parsed into the object.
   */
  public boolean isParseAttrs() {
    return true;
  }

  /**
   * Returns true if the root of the xml object must have attributes. The
   * default is false.
   *
   * @return true if the root of the xml object must have attributes
   */
  public boolean isParseRootAttrs() {

    return false;
  }

  public String getExt() {
    // An explicit extension wins. Otherwise the standard decides: for example, standard "EDIFACT"
    // gives ".edi", while "X12", or "edifact" in lower case, gives ".x12".
    if (!Utils.isNothing(_ext))
      return _ext;

    if (EDIFACT_STANDARD.equals(getStandard()))
      return ".edi";

    return ".x12";
  }

  public String getPropsWizardResource(final Driver driver,
      final String connectionDriver) {

    // The same descriptor is returned whatever the driver or connection driver.
    return BASE_RESOURCE + "edifact_edi_props.xml";
  }

  public String getAckFileName() {
    return ackFileName;
  }

  public void setAckFileName(final String ackFileName) {
    this.ackFileName = ackFileName;
  }

  public String getXmlFileName() {
    return xmlFileName;
  }

  public void setXmlFileName(final String xmlFileName) {
    this.xmlFileName = xmlFileName;
  }

  public boolean isDoNotParseXml() {
    return doNotParseXml;
  }

  public void setDoNotParseXml(final boolean doNotParseXml) {
    this.doNotParseXml = doNotParseXml;
  }

  public String getReceiptFileName() {
    return receiptFileName;
  }

  public void setReceiptFileName(final String receiptFileName) {
    this.receiptFileName = receiptFileName;
  }

  public boolean isIncludeEmptyElements() {
    return includeEmptyElements;
  }

  public void setIncludeEmptyElements(final boolean includeEmptyElements) {
    this.includeEmptyElements = includeEmptyElements;
  }

  public boolean isIncludeFooters() {
    return includeFooters;
  }

  public void setIncludeFooters(final boolean includeFooters) {
    this.includeFooters = includeFooters;
  }

  public boolean isStrictValidationMode() {
    return strictValidationMode;
  }

  public void setStrictValidationMode(final boolean strictValidationMode) {
    this.strictValidationMode = strictValidationMode;
  }

  public boolean isEnableCrossFieldValidation() {
    return enableCrossFieldValidation;
  }

  public void setEnableCrossFieldValidation(
      final boolean enableCrossFieldValidation) {
    this.enableCrossFieldValidation = enableCrossFieldValidation;
  }

  public String getComponentDelimiter() {
    return componentDelimiter;
  }

  public void setComponentDelimiter(final String componentDelimiter) {
    this.componentDelimiter = componentDelimiter;
  }

  public String getElementDelimiter() {
    return elementDelimiter;
  }

  public void setElementDelimiter(final String elementDelimiter) {
    this.elementDelimiter = elementDelimiter;
  }

  public String getEscapeDelimiter() {
    return escapeDelimiter;
  }

  public void setEscapeDelimiter(final String escapeDelimiter) {
    this.escapeDelimiter = escapeDelimiter;
  }

  public String getRepetitionCharacter() {
    return repetitionCharacter;
  }

  public void setRepetitionCharacter(final String repetitionCharacter) {
    this.repetitionCharacter = repetitionCharacter;
  }

  public boolean isUseLongElementNames() {
    return useLongElementNames;
  }

  public void setUseLongElementNames(final boolean useLongElementNames) {
    this.useLongElementNames = useLongElementNames;
  }

  /**
   * Translator class. Wraps either X12 or EDIFACT translator
   */
  public class Translator {
    /**
     * Exactly one of these two is non-null after construction. Every method tests
     * edifactTranslator first and otherwise uses x12Translator.
     */
    X12translator x12Translator = null;
    Edifacttranslator edifactTranslator = null;

    /**
     * Reads getStandard on the enclosing params once, so changing the standard later does not
     * affect an existing wrapper. Building the library translator may load a schema and set
     * addCommentToTagName on the params.
     */
    public Translator() throws Exception {
      if (EDIFACT_STANDARD.equals(getStandard()))
        edifactTranslator = getEdifacttranslator();
      else
        x12Translator = getX12translator();
    }

    /**
     * Delegates to whichever translator the constructor created; setInputFile and setOutputStream
     * follow the same rule.
     */
    public void setInputStream(final InputStream input) throws Exception {
      if (edifactTranslator != null)
        edifactTranslator.setInputStream(input);
      else
        x12Translator.setInputStream(input);
    }

    public void setInputFile(final String input) throws Exception {
      if (edifactTranslator != null)
        edifactTranslator.setInputFile(input);
      else
        x12Translator.setInputFile(input);
    }

    public void setOutputStream(final OutputStream output) throws Exception {

      if (edifactTranslator != null)
        edifactTranslator.setOutputStream(output);
      else
        x12Translator.setOutputStream(output);
    }

    /**
     * When fromXml is true, the input and output formats are set just before translating, with a
     * different output code for each library. When it is false, the formats stay as the builder
     * left them.
     */
    public void translate(boolean fromXml) throws Exception {

      if (edifactTranslator != null) {
        if (fromXml) {
          edifactTranslator.setInputFormat(0);
          edifactTranslator.setOutputFormat(2);
        }

        edifactTranslator.translate();
      } else {
        if (fromXml) {
          x12Translator.setInputFormat(0);
          x12Translator.setOutputFormat(3);
        }

        x12Translator.translate();
      }
    }
  }

  /**
   * Builds the schema file name from standard schema and version; for example schema "00401" with
   * version "A" reads com/solnolix/etl/connector/edi/00401/RSSBus_00401_A.json plus the base
   * RSSBus_00401.json from the classpath. When schemaPath is set, that file is loaded directly and
   * both resources are ignored. Returns false after logging if anything fails, so the caller can
   * fall back without the schema.
   */
  private boolean loadSchema(final String schema, final String version,
      final X12translator x12Translator,
      final Edifacttranslator edifactTranslator, final String schemaPath) {
    // For schema "D97A" and version "B", baseSchemaName is the prefix plus "D97A" and schemaName
    // is the prefix plus "D97A_B". Both files live under BASE_RESOURCE + "D97A/".
    final String baseSchemaName = SCHEMA_PREFIX + schema;
    final String schemaName = SCHEMA_PREFIX + schema + "_" + version;

    final String baseResourceName =
        BASE_RESOURCE + schema + "/" + baseSchemaName + ".json";
    final String resourceName =
        BASE_RESOURCE + schema + "/" + schemaName + ".json";


    String tempFolder = null;
    String schemaFileName = null;

    try {
      // Without a configured path, both bundled resources are written side by side into one temp
      // folder. Only the versioned file's path goes to the translator.
      if (Utils.isNothing(schemaPath)) {
        final String theBaseSchema =
            FileUtils.loadTextFileFromResource(baseResourceName);
        final String theSchema = FileUtils.loadTextFileFromResource(resourceName);

        // A fresh folder in the data folder keeps concurrent loads from sharing files.
        tempFolder = FileUtils.getTempFileNameInDataFolder(null);
        FileUtils.mkDir(tempFolder);
        FileUtils.saveTextFile(tempFolder + "/" + baseSchemaName + ".json",
            theBaseSchema);
        FileUtils.saveTextFile(tempFolder + "/" + schemaName + ".json",
            theSchema);

        schemaFileName = tempFolder + "/" + schemaName + ".json";
      } else
        schemaFileName = schemaPath;

      // At each call site exactly one of the two translator arguments is non-null.
      if (edifactTranslator != null)
        edifactTranslator.loadSchema(schemaFileName);
      else
        x12Translator.loadSchema(schemaFileName);

      return true;

    } catch (Exception ex) {
      // If the failure came before schemaFileName was assigned, the message names null. The
      // exception is logged and swallowed, and the method then returns false.
      Logger.log(3, this, "Cannot load schema " + schemaFileName, ex);
    } finally {
      // The temp folder is deleted on success and on failure alike, after the translator's
      // loadSchema call has returned. The translator must therefore have read the file by then.
      if (tempFolder != null)
        FileUtils.deleteFile(tempFolder);
    }

    return false;
  }

  /**
   * Builds and configures a new X12 translator from the current settings. A failed schema load
   * does not throw; building only goes on without that schema.
   */
  public X12translator getX12translator() throws Exception {
    final X12translator translator = new X12translator();

    // The runtime license is applied only when the system property was non-empty when these params
    // were constructed.
    if (!Utils.isNothing(license))
      translator.setRuntimeLicense(license);

    // These options are the same for every translator built here.
    translator.config("GUIAvailable=false");
    translator.config("UseDaemonThreads=false");
    translator.config("UseInternalSecurityAPI=false");

    // The schema format is set before any loadSchema call below.
    translator.setSchemaFormat(6);

    // Schema, version and path all go through getPathUsingAppFolders. The schema branch runs only
    // when schema and version are non-empty and neither equals "not defined" in any case. When it
    // does not run, this builder sets no UseXMLComments option.
    if (isUseLongElementNames()) {
      final SystemConfig systemConfig = SystemConfig.instance();
      final String schema = systemConfig.getPathUsingAppFolders(getX12Schema());
      final String version =
          systemConfig.getPathUsingAppFolders(getX12Version());
      final String schemaPath =
          systemConfig.getPathUsingAppFolders(getSchemaPath());
      if (!Utils.isNothing(schema) && !Utils.isNothing(version) &&
          !NOT_DEFINED.equalsIgnoreCase(schema) &&
          !NOT_DEFINED.equalsIgnoreCase(version)) {
        if (loadSchema(schema, version, translator, null, schemaPath)) {
          translator.config("UseXMLComments=1");
          // Sets a flag on this params object, not on the translator, and the flag stays set for
          // later users of these params.
          setAddCommentToTagName(true);
        } else {
          translator.config("UseXMLComments=1");
        }
      }
    } else
      translator.config("UseXMLComments=2");

    // Empty elements and footers are only switched off explicitly; when the flags are true, the
    // library's own setting stays.
    if (!isIncludeEmptyElements())
      translator.config("IncludeEmptyElements=false");

    if (!isIncludeFooters())
      translator.config("IncludeFooters=false");

    // StrictSchemaValidation is always set, with one of two values.
    translator.config(isStrictValidationMode() ? "StrictSchemaValidation=2" :
        "StrictSchemaValidation=0");

    if (isEnableCrossFieldValidation())
      translator.config("CrossFieldValidationEnabled=true");

    // Each delimiter is passed only when non-empty. The escape setting maps to ReleaseChar and the
    // repetition setting to RepetitionChar.
    if (!Utils.isNothing(getComponentDelimiter()))
      translator.config("ComponentDelimiter=" + getComponentDelimiter());

    if (!Utils.isNothing(getElementDelimiter()))
      translator.config("ElementDelimiter=" + getElementDelimiter());

    if (!Utils.isNothing(getSegmentDelimiter()))
      translator.config("SegmentDelimiter=" + getSegmentDelimiter());

    if (!Utils.isNothing(getRepetitionCharacter()))
      translator.config("RepetitionChar=" + getRepetitionCharacter());

    if (!Utils.isNothing(getEscapeDelimiter()))
      translator.config("ReleaseChar=" + getEscapeDelimiter());

    return translator;
  }

  /**
   * Follows the same steps as getX12translator but uses the EDIFACT schema and version fields.
   */
  public Edifacttranslator getEdifacttranslator() throws Exception {
    final Edifacttranslator translator = new Edifacttranslator();

    if (!Utils.isNothing(license))
      translator.setRuntimeLicense(license);

    translator.config("GUIAvailable=false");
    translator.config("UseDaemonThreads=false");
    translator.config("UseInternalSecurityAPI=false");

    translator.setSchemaFormat(6);

    if (isUseLongElementNames()) {
      // Unlike the X12 builder, this sets UseXMLComments=1 before the schema check, so long names
      // get it even when no schema is loaded.
      translator.config("UseXMLComments=1");
      final SystemConfig systemConfig = SystemConfig.instance();
      final String schema =
          systemConfig.getPathUsingAppFolders(getEdifactSchema());
      final String version =
          systemConfig.getPathUsingAppFolders(getEdifactVersion());
      final String schemaPath =
          systemConfig.getPathUsingAppFolders(getSchemaPath());
      if (!Utils.isNothing(schema) && !Utils.isNothing(version) &&
          !NOT_DEFINED.equalsIgnoreCase(schema) &&
          !NOT_DEFINED.equalsIgnoreCase(version)) {
        // A false result leaves addCommentToTagName unchanged.
        if (loadSchema(schema, version, null, translator, schemaPath)) {
          translator.config("UseXMLComments=1");
          setAddCommentToTagName(true);
        } else {
          translator.config("UseXMLComments=1");
        }
      }
    } else
      translator.config("UseXMLComments=2");

    if (!isIncludeEmptyElements())
      translator.config("IncludeEmptyElements=false");

    if (!isIncludeFooters())
      translator.config("IncludeFooters=false");

    translator.config(isStrictValidationMode() ? "StrictSchemaValidation=2" :
        "StrictSchemaValidation=0");

    if (isEnableCrossFieldValidation())
      translator.config("CrossFieldValidationEnabled=true");

    if (!Utils.isNothing(getComponentDelimiter()))
      translator.config("ComponentDelimiter=" + getComponentDelimiter());

    if (!Utils.isNothing(getElementDelimiter()))
      translator.config("ElementDelimiter=" + getElementDelimiter());

    if (!Utils.isNothing(getSegmentDelimiter()))
      translator.config("SegmentDelimiter=" + getSegmentDelimiter());

    if (!Utils.isNothing(getRepetitionCharacter()))
      translator.config("RepetitionChar=" + getRepetitionCharacter());

    if (!Utils.isNothing(getEscapeDelimiter()))
      translator.config("ReleaseChar=" + getEscapeDelimiter());

    return translator;
  }

  public String getSegmentDelimiter() {
    return segmentDelimiter;
  }

  public void setSegmentDelimiter(final String segmentDelimiter) {
    this.segmentDelimiter = segmentDelimiter;
  }

  public String getX12Schema() {
    return x12Schema;
  }

  public void setX12Schema(String schema) {
    // An empty or null schema falls back to the X12 default schema.
    this.x12Schema = Utils.isNothing(schema) ? DEF_X12_SCHEMA : schema;
  }

  public String getX12Version() {
    return x12Version;
  }

  public void setX12Version(String version) {
    // Stores the value as given, null included, with no fallback to "not defined".
    this.x12Version = version;
  }

  public String getStandard() {
    return standard;
  }

  public void setStandard(String standard) {
    // An empty value becomes "X12". A lower-case "edifact" is stored as given but still treated as
    // X12 by getExt and Translator.
    this.standard = Utils.isNothing(standard) ? X12_STANDARD : standard;
  }

  public String getEdifactSchema() {
    return edifactSchema;
  }

  public void setEdifactSchema(String edifactSchema) {
    // An empty or null schema falls back to the EDIFACT default schema.
    this.edifactSchema =
        Utils.isNothing(edifactSchema) ? DEF_EDIFACT_SCHEMA : edifactSchema;
  }

  public String getEdifactVersion() {
    return edifactVersion;
  }

  public void setEdifactVersion(String edifactVersion) {
    // No fallback, so null stays null; the builder's checks then skip schema loading or pass null
    // to getPathUsingAppFolders.
    this.edifactVersion = edifactVersion;
  }

  public Translator getTranslator() throws Exception {
    // Each call creates a new library translator and may load the schema again, including a new
    // temp folder.
    return new Translator();
  }

  public String getSchemaPath() {
    return schemaPath;
  }

  public void setSchemaPath(String schemaPath) {
    // Stored unresolved; the builders resolve it against the app folders each time a translator is
    // built.
    this.schemaPath = schemaPath;
  }
}
