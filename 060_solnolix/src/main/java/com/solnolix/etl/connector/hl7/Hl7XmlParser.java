package com.solnolix.etl.connector.hl7;

import ca.uhn.hl7v2.parser.DefaultXMLParser;
import ca.uhn.hl7v2.parser.ModelClassFactory;

/**
 * Turns HL7 v2 messages into their XML encoding and back (the HAPI default XML parser).
 */
public class Hl7XmlParser extends DefaultXMLParser {
    /**
     * Parser using the default model classes.
     */
    public Hl7XmlParser() {
        super();
    }

    /**
     * @param factory the model classes of the HL7 version to use
     */
    public Hl7XmlParser(final ModelClassFactory factory) {
        super(factory);
    }
}
