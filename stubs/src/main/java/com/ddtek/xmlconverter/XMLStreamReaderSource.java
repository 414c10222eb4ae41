// Stand-in for the XML converter library class com.ddtek.xmlconverter.XMLStreamReaderSource,
// written for this project from its caller (ProgressEdiConnector), not from the library.
package com.ddtek.xmlconverter;

import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;

/**
 * A source that reads the element an XML stream reader stands on.
 */
public class XMLStreamReaderSource implements Source {
    private final XMLStreamReader _reader;
    private String _systemId;

    /**
     * @param reader a reader standing on the START_ELEMENT to convert
     */
    public XMLStreamReaderSource(final XMLStreamReader reader) {
        _reader = reader;
    }

    XMLStreamReader getReader() {
        return _reader;
    }

    @Override
    public void setSystemId(final String systemId) {
        _systemId = systemId;
    }

    @Override
    public String getSystemId() {
        return _systemId;
    }
}
