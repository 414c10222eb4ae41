// Stand-in for the EDI library class ipworksedifact.Edifacttranslator, written for this project
// from its callers (EdifactEdiConnectorParams and its Translator), not from the library.
package ipworksedifact;

import standin.edi.EdiTranslator;
import standin.edi.EdiXml;

/**
 * Translates UN/EDIFACT text to XML (format 0) and back (format 2).
 */
public class Edifacttranslator extends EdiTranslator {
    public Edifacttranslator() {
        super(EdiXml.EDIFACT);
    }
}
