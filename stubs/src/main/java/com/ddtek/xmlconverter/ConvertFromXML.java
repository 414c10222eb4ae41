// Stand-in for the XML converter library class com.ddtek.xmlconverter.ConvertFromXML, written for
// this project from its caller (ProgressEdiConnector), not from the library.
package com.ddtek.xmlconverter;

import standin.edi.EdiXml;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

/**
 * Converts the XML form of an X12 or UN/EDIFACT interchange back to EDI text.
 */
public class ConvertFromXML extends Converter {
    ConvertFromXML(final Map<String, String> options) {
        super(options);
    }

    @Override
    public void convert(final Source source, final Result result) throws IOException {
        final StringWriter out = new StringWriter();
        EdiXml.xmlToEdi(readXml(source), out, settings());
        write(result, out.toString());
    }

    @Override
    public void analyze(final Source source, final Result result) throws IOException {
        final StringWriter out = new StringWriter();
        EdiXml.analyzeXml(readXml(source), out, settings());
        write(result, out.toString());
    }
}
