// Helper shared by the stand-ins for the EDI translator libraries (ipworksedifact.Edifacttranslator,
// ipworksx12.X12translator), written for this project from their callers, not from any library.
package standin.edi;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Translates one EDI standard between EDI text and its XML form (see {@link EdiXml}).
 * <p>
 * Formats: 0 = XML, 2 = UN/EDIFACT text, 3 = X12 text. A new translator reads its own EDI format
 * and writes XML. Settings taken from {@link #config(String)}: IncludeEmptyElements,
 * IncludeFooters, StrictSchemaValidation (anything but 0 checks envelope counts), ComponentDelimiter,
 * ElementDelimiter, SegmentDelimiter, RepetitionChar, ReleaseChar (\r, \n and \t may be written
 * as such). Other keys are kept and have no effect.
 */
public class EdiTranslator {
    private static final int XML = 0;

    private final String _standard;
    private final int _ediFormat;
    private final Map<String, String> _config = new HashMap<String, String>();
    private String _runtimeLicense;
    private int _schemaFormat;
    private String _schemaFile;
    private String _schema;
    private InputStream _inputStream;
    private String _inputFile;
    private OutputStream _outputStream;
    private int _inputFormat;
    private int _outputFormat = XML;

    /**
     * @param standard EdiXml.X12 or EdiXml.EDIFACT
     */
    protected EdiTranslator(final String standard) {
        _standard = standard;
        _ediFormat = EdiXml.X12.equals(standard) ? 3 : 2;
        _inputFormat = _ediFormat;
    }

    /**
     * Keeps the runtime licence string; nothing checks it.
     */
    public void setRuntimeLicense(final String license) {
        _runtimeLicense = license;
    }

    /**
     * Sets one setting, written "Key=Value".
     */
    public void config(final String setting) {
        final int eq = setting.indexOf('=');

        if (eq <= 0)
            throw new IllegalArgumentException("A setting is written Key=Value: " + setting);

        _config.put(setting.substring(0, eq).trim().toLowerCase(Locale.ROOT), setting.substring(eq + 1));
    }

    /**
     * Keeps the format code of the schema files.
     */
    public void setSchemaFormat(final int format) {
        _schemaFormat = format;
    }

    /**
     * Reads a schema file now (the file may be gone afterwards). The XML is laid out from the
     * message syntax; the schema is kept but not applied.
     */
    public void loadSchema(final String file) throws IOException {
        _schema = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        _schemaFile = file;
    }

    /**
     * Reads the input from this stream (not closed by the translator).
     */
    public void setInputStream(final InputStream in) {
        _inputStream = in;
        _inputFile = null;
    }

    /**
     * Reads the input from this file.
     */
    public void setInputFile(final String file) {
        _inputFile = file;
        _inputStream = null;
    }

    /**
     * Writes the output to this stream (flushed, not closed).
     */
    public void setOutputStream(final OutputStream out) {
        _outputStream = out;
    }

    /**
     * @param format 0 = XML, or this translator's EDI format (2 EDIFACT, 3 X12)
     */
    public void setInputFormat(final int format) {
        _inputFormat = checkFormat(format);
    }

    /**
     * @param format 0 = XML, or this translator's EDI format (2 EDIFACT, 3 X12)
     */
    public void setOutputFormat(final int format) {
        _outputFormat = checkFormat(format);
    }

    private int checkFormat(final int format) {
        if (format != XML && format != _ediFormat)
            throw new IllegalArgumentException("Format " + format + " is not XML (0) or " + _standard
                    + " (" + _ediFormat + ")");
        return format;
    }

    private String setting(final String key) {
        final String value = _config.get(key.toLowerCase(Locale.ROOT));

        if (value == null || value.isEmpty())
            return null;

        return value.replace("\\r", "\r").replace("\\n", "\n").replace("\\t", "\t");
    }

    /**
     * Translates the input to the output.
     */
    public void translate() throws IOException {
        if (_inputFormat == _outputFormat)
            throw new IOException("The input and output formats are the same");
        if (_outputStream == null)
            throw new IOException("No output stream is set");

        final EdiXml.Settings settings = new EdiXml.Settings();
        settings.standard = _standard;
        settings.segment = setting("SegmentDelimiter");
        settings.element = setting("ElementDelimiter");
        settings.component = setting("ComponentDelimiter");
        settings.repetition = setting("RepetitionChar");
        settings.release = setting("ReleaseChar");
        settings.includeEmpty = !"false".equalsIgnoreCase(setting("IncludeEmptyElements"));
        settings.includeFooters = !"false".equalsIgnoreCase(setting("IncludeFooters"));
        settings.strict = setting("StrictSchemaValidation") != null && !"0".equals(setting("StrictSchemaValidation"));

        final byte[] input;

        if (_inputFile != null)
            input = Files.readAllBytes(Paths.get(_inputFile));
        else if (_inputStream != null)
            input = _inputStream.readAllBytes();
        else
            throw new IOException("No input is set");

        final Writer out = new OutputStreamWriter(_outputStream, StandardCharsets.UTF_8);

        if (_inputFormat == XML)
            EdiXml.xmlToEdi(EdiXml.parseXml(new ByteArrayInputStream(input)), out, settings);
        else
            EdiXml.ediToXml(new String(input, StandardCharsets.UTF_8), out, settings);

        out.flush();
    }
}
