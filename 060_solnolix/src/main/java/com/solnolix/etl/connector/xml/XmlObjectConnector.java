/*
 * Reads an arbitrary XML document into a data set by loading it whole into a DOM and mapping
 * elements to fields, records and nested data sets; writing is inherited from
 * XmlObjectStreamingConnector. parse can first run a preprocessor on the text or an XSL style
 * sheet on the tree. DocumentReader then walks the result, starting either from the matches of an
 * XPath query or from the root through readRecords. addRecord builds each record and recurses for
 * elements that hold elements, while setValue creates fields as they appear and widens their type
 * and size from the values. Typing is tracked per data set during the walk and completed in read's
 * finally, once all records exist.
 */
package com.solnolix.etl.connector.xml;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.DataSetRecord;
import com.solnolix.etl.common.FieldDef;
import com.solnolix.etl.connector.ConnectorResult;
import com.solnolix.etl.driver.Driver;
import com.solnolix.etl.sql.util.SqlUtils;
import com.solnolix.etl.sql.util.TypeAndValue;
import com.solnolix.util.Utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * XML connector that reads the whole document: elements become fields, repeated elements records
 * and elements holding other elements nested data sets. The query of the connection is an XPath
 * expression selecting the record elements, an XSL style sheet applied first (a query starting
 * with "&lt;"), or, with the transformation "preprocessor", JavaScript that gets the text as
 * "message" and returns the XML to read. Writing is the one of the streaming XML connector.
 */
public class XmlObjectConnector extends XmlObjectStreamingConnector {

    @Override
    public String getName() {
        return "XML";
    }

    @Override
    public String getVendor() {
        return "Solnolix";
    }

    /**
     * The document is parsed as a whole, so reading is not streamed.
     */
    @Override
    public boolean supportsReadStreaming() {
        return false;
    }

    /**
     * The query holds one of three things, told apart in parse and read: an XSL style sheet when
     * it starts with <, a script under the preprocessor transformation, otherwise an XPath
     * expression.
     */
    @Override
    public String initQueryLabel() {
        return "XPath, XSL or Preprocessor";
    }

    @Override
    public ConnectorResult populate(final XmlObjectConnectorParams params, final DataSet dataSet, final Driver driver)
            throws Exception {
        // The first handler hands over to the streaming connector's populate; the second, defined
        // here, parses the whole input as a DOM.
        return populateFile(params, dataSet, driver, (input, theDriver) -> super.populate(params, dataSet, theDriver),
                (input, theDriver) -> {
                    // A file from the input is closed in the finally below; a stream from the
                    // params is released through closeInput.
                    final InputStream in = input.getFile() != null ? new FileInputStream(input.getFile()) :
                            params.getInputStream();

                    try {
                        new DocumentReader(params, theDriver).read(parse(in, params), dataSet);
                    } catch (Exception ex) {
                        // addRecord stops the walk at the row limit by throwing; that exception
                        // ends the read with the rows already added, while any other is rethrown,
                        // and read's finally has typed the fields by then.
                        if (!params.isMaxRowsExceededException(ex))
                            throw ex;
                    } finally {
                        if (input.getFile() != null)
                            in.close();
                        else
                            closeInput(params);
                    }

                    return null;
                });
    }

    /**
     * Parses the document (external entities are not resolved); runs the preprocessor or the
     * style sheet of the query first.
     */
    private Document parse(final InputStream in, final XmlObjectConnectorParams params) throws Exception {
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

        // Without namespace awareness, tag names keep any prefix as written, and these names
        // become field names.
        factory.setNamespaceAware(false);
        // Entity expansion, external entities and external DTD loading are off, so the parse reads
        // only the input itself; setFeature throws if the parser in use does not know one of these
        // feature names.
        factory.setExpandEntityReferences(false);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        final DocumentBuilder builder = factory.newDocumentBuilder();
        // A null query counts as empty, which means a plain parse followed by the whole-document
        // read.
        final String query = params.getQuery() != null ? params.getQuery().trim() : "";

        Document document;

        // Under the preprocessor, a non-empty query is a script, and the reader from getReader is
        // parsed instead of the raw stream; an empty query falls through to a plain parse.
        if (!query.isEmpty() && XmlObjectConnectorParams.PREPROCESSOR_TRANSFORMATION.equalsIgnoreCase(
                params.getTransformationType())) {
            try (Reader reader = getReader(null, in, params.getEncoding(), query, params)) {
                document = builder.parse(new InputSource(reader));
            }
        } else
            document = builder.parse(in);

        // A query starting with < is a style sheet, except under the preprocessor, where it is the
        // script; the transformed tree replaces the parsed one.
        if (query.startsWith("<") && !XmlObjectConnectorParams.PREPROCESSOR_TRANSFORMATION.equalsIgnoreCase(
                params.getTransformationType())) {
            final TransformerFactory transformerFactory = TransformerFactory.newInstance();
            // An empty ACCESS_EXTERNAL_DTD allows no protocol, so the style sheet cannot load an
            // external DTD.
            transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");

            final Transformer transformer = transformerFactory.newTransformer(new StreamSource(new StringReader(query)));
            final DOMResult result = new DOMResult();

            transformer.transform(new DOMSource(document), result);

            document = (Document) result.getNode();
        }

        return document;
    }

    /**
     * Turns a document into records of a data set.
     */
    private final class DocumentReader {
        private final XmlObjectConnectorParams _params;
        private final Driver _driver;
        /**
         * For each data set, keyed by identity, the column indexes that have received a typed
         * value; columns absent from it at the end become VARCHAR.
         */
        private final Map<DataSet, Map<Integer, Boolean>> _types = new IdentityHashMap<DataSet, Map<Integer, Boolean>>();
        /**
         * Counts top-level records to give the 1-based numbers passed to addRecordRead; nested
         * records do not count.
         */
        private int _index;

        private DocumentReader(final XmlObjectConnectorParams params, final Driver driver) {
            _params = params;
            _driver = driver;
        }

        /**
         * The finally completes field typing even when the row-limit exception stops the walk, so
         * the rows read so far have complete definitions.
         */
        private void read(final Document document, final DataSet dataSet) throws Exception {
            final String query = _params.getQuery() != null ? _params.getQuery().trim() : "";

            try {
                // XPath mode: each matched element is a top record read without root attributes,
                // and matched attributes or text nodes are skipped; e.g. //order gives one record
                // per order element wherever it sits.
                if (!query.isEmpty() && !query.startsWith("<") &&
                        !XmlObjectConnectorParams.PREPROCESSOR_TRANSFORMATION.equalsIgnoreCase(
                                _params.getTransformationType())) {
                    final NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath()
                            .evaluate(query, document, XPathConstants.NODESET);

                    for (int i = 0; i < nodes.getLength(); i++) {
                        if (nodes.item(i) instanceof Element)
                            addRecord(dataSet, (Element) nodes.item(i), false, true);
                    }
                } else if (document.getDocumentElement() != null) {
                    // the root element is the object read, written back as the root
                    dataSet.setObjectName(document.getDocumentElement().getTagName());
                    // Without an XPath, the root goes through readRecords, which decides whether
                    // it or its children are the records.
                    readRecords(document.getDocumentElement(), dataSet, true, true);
                }
            } finally {
                for (Map.Entry<DataSet, Map<Integer, Boolean>> entry : _types.entrySet())
                    setUntypedFields(entry.getKey(), entry.getValue());

                // The top data set is completed even when no value was ever set on it, e.g. an
                // XPath that matched nothing; any fields it has then become VARCHAR.
                if (!_types.containsKey(dataSet))
                    setUntypedFields(dataSet, new HashMap<Integer, Boolean>());
            }
        }

        /**
         * The children of the element are the records when they all have one name and are
         * several, or (for the root) one that holds elements; else the element itself is the
         * record. A nested element with one such child keeps the child as a field, so that it is
         * written back (e.g. an EDI composite element).
         */
        private void readRecords(final Element parent, final DataSet dataSet, final boolean root, final boolean top)
                throws Exception {
            // For example, <orders><order/><order/></orders> gives two records;
            // <root><a>1</a><b>2</b></root> gives one record with fields A and B; and
            // <orders><order><id>1</id></order></orders> gives one order record, because the
            // root's only child holds elements.
            final List<Element> children = getChildElements(parent);

            boolean isList = !children.isEmpty() && (children.size() > 1 ||
                    (root && !getChildElements(children.get(0)).isEmpty()));

            // Any child with a different name makes the element itself the record.
            for (Element child : children)
                isList = isList && child.getTagName().equals(children.get(0).getTagName());

            if (isList) {
                for (Element child : children)
                    addRecord(dataSet, child, false, top);
            } else
                addRecord(dataSet, parent, root, top);
        }

        private void addRecord(final DataSet dataSet, final Element element, final boolean root, final boolean top)
                throws Exception {
            // The limit is checked before the record is built, so with maxRows 3 the fourth top
            // element throws and three are kept; 0 keeps none, and a negative value means no
            // limit.
            if (top && _params.getMaxRows() >= 0 && dataSet.getAddedRecords() >= _params.getMaxRows())
                throw new Exception(XmlObjectConnectorParams.MAX_ROWS_EXCEEDED_MSG);

            final DataSetRecord record = new DataSetRecord();

            // Attributes become attribute fields; the root has its own switch, so its attributes
            // can be read or skipped independently of those of other elements.
            if (root ? _params.isParseRootAttrs() : _params.isParseAttrs()) {
                final NamedNodeMap attrs = element.getAttributes();

                for (int i = 0; i < attrs.getLength(); i++) {
                    final Attr attr = (Attr) attrs.item(i);

                    setValue(dataSet, record, attr.getName(), attr.getValue(), true);
                }
            }

            final List<Element> children = getChildElements(element);

            // A leaf element is a record of one field named after itself, e.g. <tag>a</tag> gives
            // TAG = a.
            if (children.isEmpty())
                setValue(dataSet, record, element.getTagName(), getValue(element), false);
            else {
                // Children are grouped by tag name, with the map keeping the order of first
                // appearance, which is also the order of newly made fields.
                final Map<String, List<Element>> byName = new LinkedHashMap<String, List<Element>>();

                for (Element child : children)
                    byName.computeIfAbsent(child.getTagName(), name -> new ArrayList<Element>()).add(child);

                for (Map.Entry<String, List<Element>> entry : byName.entrySet()) {
                    final List<Element> elements = entry.getValue();

                    // A name that occurs once and has no child elements is a plain field; any
                    // other group becomes a nested data set held in one column.
                    if (elements.size() == 1 && getChildElements(elements.get(0)).isEmpty())
                        setValue(dataSet, record, entry.getKey(), getValue(elements.get(0)), false);
                    else {
                        final FieldDef fieldDef = getField(dataSet, entry.getKey(), false);
                        final DataSet inner = new DataSet();

                        // repeated elements are written back as the records' own elements
                        if (elements.size() > 1)
                            fieldDef.setHiddenInNested(true);

                        inner.setName(fieldDef.getName());
                        inner.setDriver(dataSet.getDriver());
                        inner.setInnerDataSet(true, dataSet);

                        // A single element holding elements goes through readRecords, while
                        // repeated elements each become one record; e.g. <tag>a</tag><tag>b</tag>
                        // gives an inner TAG set with records a and b.
                        if (elements.size() == 1)
                            readRecords(elements.get(0), inner, false, false);
                        else {
                            for (Element child : elements)
                                addRecord(inner, child, false, false);
                        }

                        setValue(dataSet, record, entry.getKey(), inner, false);
                    }
                }
            }

            // Top records go through addRecordRead and nested ones go straight into their set; a
            // record is stored only after its children are done, so nested records exist before
            // their parent's.
            if (top)
                addRecordRead(_params, dataSet, _driver, record, ++_index);
            else
                dataSet.addRecord(record, true);
        }

        /**
         * @return the value attribute (when set and present), else the text of the element (CDATA
         * sections only if they are parsed).
         */
        private String getValue(final Element element) {
            // A configured value attribute, when the element has it, takes precedence over the
            // text.
            if (!Utils.isNothing(_params.getValueAttr()) && element.hasAttribute(_params.getValueAttr()))
                return element.getAttribute(_params.getValueAttr());

            final StringBuilder text = new StringBuilder();
            final NodeList nodes = element.getChildNodes();

            // Only direct text children count, not the text of descendants; CDATA nodes are added
            // only when parseCdata is on.
            for (int i = 0; i < nodes.getLength(); i++) {
                final Node node = nodes.item(i);

                if (node.getNodeType() == Node.TEXT_NODE ||
                        (node.getNodeType() == Node.CDATA_SECTION_NODE && _params.isParseCdata()))
                    text.append(node.getNodeValue());
            }

            return text.toString();
        }

        private FieldDef getField(final DataSet dataSet, final String name, final boolean attribute) {
            // Fields are matched by upper-cased name, so Id and ID share one field; the first
            // spelling seen stays as the real name, and the attribute flag is the one from first
            // use.
            FieldDef fieldDef = dataSet.getFieldDef(name.toUpperCase());

            if (fieldDef == null) {
                fieldDef = new FieldDef();

                fieldDef.setName(name.toUpperCase());
                fieldDef.setRealName(name);
                fieldDef.setAttribute(attribute);

                dataSet.addField(fieldDef);
            }

            return fieldDef;
        }

        /**
         * Sets the value of the field (made when missing) in the record; text is typed and the
         * field's type follows its values.
         */
        private void setValue(final DataSet dataSet, final DataSetRecord record, final String name, final Object value,
                              final boolean attribute) throws Exception {
            final FieldDef fieldDef = getField(dataSet, name, attribute);
            final int col = dataSet.getFieldIndex(fieldDef);
            final Map<Integer, Boolean> types = _types.computeIfAbsent(dataSet, ds -> new HashMap<Integer, Boolean>());

            Object fldValue = value;

            // A nested data set makes the column ARRAY and counts as typed.
            if (value instanceof DataSet) {
                fieldDef.setSqlDataType(Types.ARRAY);
                fieldDef.setNativeDataType("ARRAY");
                types.put(col, true);
            } else if (value != null) {
                String text = value.toString();

                if (_params.isTrimValue())
                    text = text.trim();

                // Empty text, or "null" under convertNull, stores null and leaves the column
                // untyped, so such values never decide the type.
                if (text.isEmpty() || (_params.isConvertNull() && "null".equalsIgnoreCase(text)))
                    fldValue = null;
                else {
                    final TypeAndValue typeAndValue = SqlUtils.getTypeAndValue(text, _params.getParams(),
                            _params.isAllStrings());
                    // getFieldType combines this value's type with the column's current one, told
                    // whether the column was typed before; the driver is asked for a native type
                    // only when the type is first set or changes.
                    final int type = SqlUtils.getFieldType(typeAndValue.getType(), fieldDef.getSqlDataType(),
                            types.containsKey(col));

                    if (!types.containsKey(col) || type != fieldDef.getSqlDataType()) {
                        fieldDef.setSqlDataType(type);
                        fieldDef.setNativeDataType(_driver.getType(new FieldDef(type, null), null, null));
                    }

                    if (typeAndValue.isDecimal())
                        fieldDef.setHasDecimal(true);

                    // Field size grows to the longest text seen, measured after trimming, e.g.
                    // values 7 and 1234 give size 4.
                    if (text.length() > fieldDef.getFieldSize())
                        fieldDef.setFieldSize(text.length());

                    types.put(col, true);
                    fldValue = typeAndValue.getValue();
                }
            }

            // normalize gets col + 1 so that col is a valid index when set runs, whatever order
            // the fields arrive in.
            record.normalize(col + 1);
            record.set(col, fldValue);

            // An optional callback sees each field value right after it is stored.
            if (_params.getAddFieldValueCallback() != null)
                _params.getAddFieldValueCallback().onAddFieldValue(dataSet, _driver, record, fieldDef);
        }

        /**
         * Fields that got no value are text; each row gets every field (those of elements found
         * after it too).
         */
        private void setUntypedFields(final DataSet dataSet, final Map<Integer, Boolean> types) {
            // Records made before a field first appeared are normalized to the final field count.
            for (int row = 0; row < dataSet.getRecordCount(); row++)
                dataSet.getRecord(row).normalize(dataSet.getFieldCount());

            for (int col = 0; col < dataSet.getFieldCount(); col++) {
                // Columns that never received a non-empty value become VARCHAR, with the driver's
                // native type for it.
                if (!types.containsKey(col)) {
                    dataSet.getFieldDef(col).setSqlDataType(Types.VARCHAR);
                    dataSet.getFieldDef(col).setNativeDataType(_driver.getType(new FieldDef(Types.VARCHAR, null), null, null));
                }
            }
        }
    }

    /**
     * Returns the direct element children in document order; text, comments and other node kinds
     * are skipped.
     */
    private static List<Element> getChildElements(final Element element) {
        final List<Element> ret = new ArrayList<Element>();
        final NodeList nodes = element.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element)
                ret.add((Element) nodes.item(i));
        }

        return ret;
    }
}
