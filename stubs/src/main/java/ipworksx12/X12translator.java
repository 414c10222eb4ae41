// Stand-in for the EDI library class ipworksx12.X12translator, written for this project from its
// callers (EdifactEdiConnectorParams and its Translator), not from the library.
package ipworksx12;

import standin.edi.EdiTranslator;
import standin.edi.EdiXml;

/**
 * Translates X12 text to XML (format 0) and back (format 3).
 */
public class X12translator extends EdiTranslator {
    public X12translator() {
        super(EdiXml.X12);
    }
}
