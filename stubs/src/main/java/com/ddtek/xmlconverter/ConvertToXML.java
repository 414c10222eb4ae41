// Stand-in for the XML converter library class com.ddtek.xmlconverter.ConvertToXML, written for
// this project from its caller (ProgressEdiConnector), not from the library.
package com.ddtek.xmlconverter;

import standin.edi.EdiXml;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

/**
 * Converts EDI text (X12 or UN/EDIFACT, told by its first segment) to XML.
 */
public class ConvertToXML extends Converter {
    ConvertToXML(final Map<String, String> options) {
        super(options);
    }

    @Override
    public void convert(final Source source, final Result result) throws IOException {
        final StringWriter out = new StringWriter();
        EdiXml.ediToXml(readText(source), out, settings());
        write(result, out.toString());
    }

    @Override
    public void analyze(final Source source, final Result result) throws IOException {
        final StringWriter out = new StringWriter();
        EdiXml.analyze(readText(source), out, settings());
        write(result, out.toString());
    }
}
