// Stand-in for the XML converter library class com.ddtek.xmlconverter.Converter, written for this
// project from its caller (ProgressEdiConnector), not from the library. The EDI work is done by
// standin.edi.EdiXml, shared with the EDI translator stand-ins.
package com.ddtek.xmlconverter;

import standin.edi.EdiXml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Converts between EDI text and its XML form. Sources: StreamSource (stream, reader or file name),
 * XMLStreamReaderSource and DOMSource for XML; results: StreamResult (stream, writer or file name).
 */
public abstract class Converter {
    private final EdiXml.Settings _settings = new EdiXml.Settings();

    Converter(final Map<String, String> options) {
        _settings.element = options.get("element");
        _settings.component = options.get("component");
        _settings.strict = "yes".equalsIgnoreCase(options.get("strict"));
    }

    EdiXml.Settings settings() {
        return _settings;
    }

    /**
     * Converts the source to the result.
     */
    public abstract void convert(Source source, Result result) throws IOException;

    /**
     * Converts the source to the result after reading a report made by analyze; with the strict
     * option a report that lists errors stops the conversion.
     */
    public void convert(final Source source, final Result result, final Source report) throws IOException {
        final int errors = EdiXml.reportErrors(readXml(report));

        if (errors > 0 && _settings.strict)
            throw new IOException("The EDI analysis found " + errors + " error(s)");

        convert(source, result);
    }

    /**
     * Checks the source and writes a report (errors and, for X12, a TA1 receipt and a 997
     * acknowledgement) to the result.
     */
    public abstract void analyze(Source source, Result result) throws IOException;

    private static File file(final String systemId) {
        if (systemId.startsWith("file:"))
            return new File(URI.create(systemId));
        return new File(systemId);
    }

    static byte[] readBytes(final Source source) throws IOException {
        if (source instanceof StreamSource) {
            final StreamSource stream = (StreamSource) source;
            if (stream.getInputStream() != null)
                return stream.getInputStream().readAllBytes();
            if (stream.getReader() != null) {
                final Reader reader = stream.getReader();
                final StringWriter text = new StringWriter();
                reader.transferTo(text);
                return text.toString().getBytes(StandardCharsets.UTF_8);
            }
            if (stream.getSystemId() != null)
                return Files.readAllBytes(file(stream.getSystemId()).toPath());
        }

        throw new IOException("Cannot read the source " + source);
    }

    static String readText(final Source source) throws IOException {
        return new String(readBytes(source), StandardCharsets.UTF_8);
    }

    static Element readXml(final Source source) throws IOException {
        if (source instanceof XMLStreamReaderSource)
            return EdiXml.parseXml(((XMLStreamReaderSource) source).getReader());

        if (source instanceof DOMSource) {
            final Node node = ((DOMSource) source).getNode();
            return node instanceof Document ? ((Document) node).getDocumentElement() : (Element) node;
        }

        try (InputStream in = new ByteArrayInputStream(readBytes(source))) {
            return EdiXml.parseXml(in);
        }
    }

    static void write(final Result result, final String text) throws IOException {
        if (result instanceof StreamResult) {
            final StreamResult stream = (StreamResult) result;
            if (stream.getOutputStream() != null) {
                final OutputStream out = stream.getOutputStream();
                out.write(text.getBytes(StandardCharsets.UTF_8));
                out.flush();
                return;
            }
            if (stream.getWriter() != null) {
                final Writer writer = stream.getWriter();
                writer.write(text);
                writer.flush();
                return;
            }
            if (stream.getSystemId() != null) {
                try (Writer writer = new OutputStreamWriter(Files.newOutputStream(file(stream.getSystemId()).toPath()),
                        StandardCharsets.UTF_8)) {
                    writer.write(text);
                }
                return;
            }
        }

        throw new IOException("Cannot write to the result " + result);
    }
}
