/*
 * Holds the settings of the Parquet/Avro connector on top of the inherited file settings: schema
 * text, codec name, file type, Avro encoder name and the normalize flag. Three init overloads load
 * these values, from an Alias, a map or an ObjectStorage that uses "parquet"-prefixed keys. The
 * codec name is kept as text and resolved on request through case-insensitive tables into a
 * Parquet or Avro codec object. The object also carries the writer and deserializer references
 * that callers attach through setters.
 */
package com.solnolix.etl.connector.parquet;

import com.solnolix.cache.CacheProvider;
import com.solnolix.config.SystemConfig;
import com.solnolix.etl.common.Alias;
import com.solnolix.etl.connector.FileConnectorParams;
import com.solnolix.etl.connector.HasSchema;
import com.solnolix.etl.driver.Driver;
import com.solnolix.util.ObjectStorage;
import com.solnolix.util.Utils;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.avro.file.CodecFactory;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;

/**
 * Class ParquetConnectorParams encapsulates parameters necessary to read from and write to Parquet files
 */
public class ParquetConnectorParams extends FileConnectorParams implements HasSchema {

    /**
     * Selects the Parquet or Avro branch in the reader, writer and deserializer;
     * setFileType(String) maps anything but "avro" to PARQUET.
     */
    public enum ApacheFileType {PARQUET, AVRO}

    //supported AVRO codecs
    public static Map<String, CodecFactory> AVRO_CODECS = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    //supported Parquet codecs
    public static Map<String, CompressionCodecName> PARQUET_CODECS = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    static {
        // Both tables use CASE_INSENSITIVE_ORDER, so "Snappy", "SNAPPY" and "snappy" all hit the
        // same entry; "no compression" is an extra alias for the null codec.
        AVRO_CODECS.put("no compression", CodecFactory.fromString("null"));
        AVRO_CODECS.put("null", CodecFactory.fromString("null"));
        AVRO_CODECS.put("deflate", CodecFactory.fromString("deflate"));
        AVRO_CODECS.put("snappy", CodecFactory.fromString("snappy"));
        AVRO_CODECS.put("bzip2", CodecFactory.fromString("bzip2"));
        AVRO_CODECS.put("xz", CodecFactory.fromString("xz"));

        // The same name can resolve differently per table: "deflate" exists only here in the Avro
        // table, "gzip" only in the Parquet table.
        PARQUET_CODECS.put("no compression", CompressionCodecName.UNCOMPRESSED);
        PARQUET_CODECS.put("UNCOMPRESSED", CompressionCodecName.UNCOMPRESSED);
        PARQUET_CODECS.put("SNAPPY", CompressionCodecName.SNAPPY);
        PARQUET_CODECS.put("BROTLI", CompressionCodecName.BROTLI);
        PARQUET_CODECS.put("GZIP", CompressionCodecName.GZIP);
        PARQUET_CODECS.put("LZ4", CompressionCodecName.LZ4);
        PARQUET_CODECS.put("LZO", CompressionCodecName.LZO);
        PARQUET_CODECS.put("ZSTD", CompressionCodecName.ZSTD);
    }

    public static final String AVRO_BINARY_ENCODER = "binary";
    public static final String AVRO_JSON_ENCODER = "json";

    /**
     * Property prefix
     */
    public static final String PREFIX = "parquet";
    /**
     * These keys are used bare in the map and Alias init, but are appended to PREFIX with no
     * separator for ObjectStorage, e.g. "parquetcodec".
     */
    public static final String CODEC_PROP = "codec";
    public static final String AVRO_ENCODER_PROP = "avroencoder";
    public static final String FILE_TYPE_PROP = "filetype";
    public static final String NORMALIZE_WHEN_READING_PROP = "normalize";

    /**
     * Optional extension override; when it is null or empty, getExt picks an extension from the
     * file type.
     */
    private String _ext = null;
    private ApacheDataWriter writer = null;
    private ApacheDeserializer deserializer = null;

    private String schema = null;
    //compression codec
    //UNCOMPRESSED, SNAPPY, BROTLI, GZIP, LZ4, LZO, ZSTD
    private String codec;
    //binary or json
    private String avroEncoder;
    //to parquet or avro
    private ApacheFileType fileType = ApacheFileType.PARQUET;

    //need to implicitly converts logical types to the regular java types
    private boolean normalizeWhenReading = false;

    public ParquetConnectorParams() {
        this(null, true, -1);
    }

    public ParquetConnectorParams(final CacheProvider<String, Object> cacheProvider,
                                  final boolean silent, int logStep) {
        super(cacheProvider, silent, logStep);
    }

    /**
     * {@inheritDoc}
     */
    public ParquetConnectorParams copy() {
        // The copy starts with no writer, deserializer or extension override, since only the
        // settings listed here are transferred.
        final ParquetConnectorParams params = new ParquetConnectorParams();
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
        params.setCdata(getCdata());
        params.setSchema(getSchema());
        params.setCodec(getCodec());
        params.setFileType(getFileType());
        params.setAvroEncoder(getAvroEncoder());
        params.setNormalizeWhenReading(isNormalizeWhenReading());

        return params;
    }

    /**
     * Default file extension is .parquet
     *
     * @return File extension
     */
    public String getExt() {
        // With _ext null and file type AVRO this gives ".avro"; with _ext ".pq" it gives ".pq"
        // whatever the file type.
        return !Utils.isNothing(_ext)
                ? _ext
                : (getFileType() == ApacheFileType.AVRO ? ".avro" : ".parquet");
    }

    public String getPropsHint() {
        return "Set Parquet serialization properties as well as connection properties such as HTTP method. Click on [...] button to open properties editor";
    }

    public String getPropsWizardResource(final Driver driver, final String connectionDriver) {
        return "com/solnolix/etl/connector/parquet/props.xml";
    }

    /**
     * Gets internal data writer
     *
     * @return Internal data writer
     */
    public ApacheDataWriter getWriter() {
        return writer;
    }

    /**
     * {@inheritDoc}
     */
    public void init(final Alias alis) {
        super.init(alis);

        // The schema comes from the alias's init SQL text and is set before the properties check,
        // so it applies even when no properties follow.
        setSchema(alis.getInitSql());

        final Properties props = Utils.getProperties(alis.getParams());

        // With no properties, codec, encoder, normalize flag and file type keep their current
        // values (PARQUET by default).
        if (props == null || props.size() == 0)
            return;

        setCodec(props.getProperty(CODEC_PROP));
        setAvroEncoder(props.getProperty(AVRO_ENCODER_PROP));
        setFileType(props.getProperty(FILE_TYPE_PROP));
        setNormalizeWhenReading(Utils.str2Boolean(props.getProperty(NORMALIZE_WHEN_READING_PROP), false));
    }

    /**
     * {@inheritDoc}
     */
    public String getSchema() {
        return schema;
    }

    /**
     * {@inheritDoc}
     */
    public void setSchema(final String schema) {
        this.schema = schema;
    }

    /**
     * {@inheritDoc}
     */
    public void init(final Map<String, String> props) {
        // Unlike the Alias overload, an empty map returns before super.init, so the inherited
        // settings stay untouched as well.
        if (props == null || props.size() == 0)
            return;

        super.init(props);

        // Missing keys store null here, and setFileType(null) resets the type to PARQUET, so a map
        // without "filetype" switches an AVRO instance back.
        setCodec(props.get(CODEC_PROP));
        setAvroEncoder(props.get(AVRO_ENCODER_PROP));
        setFileType(props.get(FILE_TYPE_PROP));
        setNormalizeWhenReading(Utils.str2Boolean(props.get(NORMALIZE_WHEN_READING_PROP), false));
    }

    /**
     * {@inheritDoc}
     */
    public void init(final ObjectStorage storage) {
        // A null storage leaves every setting as it was.
        if (storage == null)
            return;

        setFileNameRequired(true);
        // Marks the file name as required and resolves the stored name through the application
        // folders.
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

        // The "forsql" key is read without the PREFIX, unlike every other key here.
        setConvertNameToSqlName(Utils.str2Boolean(storage.getString("forsql"), false));

        setCodec(storage.getString(PREFIX + CODEC_PROP));
        setAvroEncoder(storage.getString(PREFIX + AVRO_ENCODER_PROP));
        setFileType(storage.getString(PREFIX + FILE_TYPE_PROP));
        setNormalizeWhenReading(Utils.str2Boolean(storage.getString(PREFIX + NORMALIZE_WHEN_READING_PROP), false));
    }

    /**
     * Sets internal data writer
     *
     * @param value Internal data writer
     */
    public void setWriter(final ApacheDataWriter value) {
        this.writer = value;
    }

    /**
     * Sets file extension
     *
     * @param value File extension
     */
    public void setExt(final String value) {
        _ext = value;
    }

    public String getCodec() {
        return codec;
    }

    /**
     * Gets Parquet compression codec
     *
     * @return Parquet compression codec
     */
    public CompressionCodecName getCompressionCodec() {
        // For example, "gzip" finds GZIP through the case-insensitive lookup, while "deflate",
        // null or an empty name fall back to UNCOMPRESSED.
        return !Utils.isNothing(codec) && PARQUET_CODECS.containsKey(codec)
                ? PARQUET_CODECS.get(codec)
                : CompressionCodecName.UNCOMPRESSED;
    }

    /**
     * Gets Avro compression codec
     *
     * @return Avro compression codec
     */
    public CodecFactory getCodecFactory() {
        // For example, "SNAPPY" finds the snappy codec, while "GZIP" is not in the Avro table and
        // falls back to the null (uncompressed) codec.
        return !Utils.isNothing(codec) && AVRO_CODECS.containsKey(codec)
                ? AVRO_CODECS.get(codec)
                : CodecFactory.fromString("null");
    }

    /**
     * Set compression codec
     *
     * @param codec compression codec
     */
    public void setCodec(final String codec) {
        this.codec = codec;
    }

    public ApacheFileType getFileType() {
        return fileType;
    }

    public void setFileType(final ApacheFileType fileType) {
        this.fileType = fileType;
    }

    /**
     * The match ignores case, and a null or unknown value yields PARQUET.
     */
    public void setFileType(final String value) {
        if ("avro".equalsIgnoreCase(value))
            setFileType(ApacheFileType.AVRO);
        else
            setFileType(ApacheFileType.PARQUET);
    }

    public String getAvroEncoder() {
        return avroEncoder;
    }

    public void setAvroEncoder(final String avroEncoder) {
        this.avroEncoder = avroEncoder;
    }

    public boolean isNormalizeWhenReading() {
        return normalizeWhenReading;
    }

    public void setNormalizeWhenReading(final boolean normalizeWhenReading) {
        this.normalizeWhenReading = normalizeWhenReading;
    }

    /**
     * Stays null until other code attaches a deserializer through setDeserializer.
     */
    public ApacheDeserializer getDeserializer() {
        return deserializer;
    }

    public void setDeserializer(final ApacheDeserializer deserializer) {
        this.deserializer = deserializer;
    }
}
