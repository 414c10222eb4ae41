/*
 * Turns XML into DataSet rows through SAX events, and writes DataSet records back out as XML
 * through a StAX XMLStreamWriter. On reading, populate finds the input: a local file, data from a
 * direct processor, or a stream that another IO processor deserializes. It then either parses that
 * input with SAX or runs the query through Saxon and replays the result as SAX events into
 * XmlObjectHandler, which builds columns, records and nested datasets. On writing, persist runs
 * prePersist to open the output and write the declaration and root tag, inlinePersist once per
 * record, postPersist to close tags and apply the query as XSLT, and cleanUp in a finally block.
 * The params object carries the state these steps share: writer, streams, nesting level, root tag
 * and IO processor.
 */
package com.solnolix.etl.connector.xml;

import com.saxonica.xqj.SaxonXQDataSource;
import com.solnolix.config.SystemConfig;
import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.CommonEtlUtils;
import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.DataSetRecord;
import com.solnolix.etl.common.FieldDef;
import com.solnolix.etl.common.IoProcessorCallable;
import com.solnolix.etl.connector.BaseDataSetConnector;
import com.solnolix.etl.connector.ConnectorResource;
import com.solnolix.etl.connector.ConnectorResult;
import com.solnolix.etl.connector.DataSetConnector;
import com.solnolix.etl.connector.FileConnectorResource;
import com.solnolix.etl.driver.Driver;
import com.solnolix.etl.resource.EtlResource;
import com.solnolix.etl.sql.util.SqlUtils;
import com.solnolix.etl.sql.util.TypeAndValue;
import com.solnolix.io.DirectProcessor;
import com.solnolix.io.IoProcessor;
import com.solnolix.io.StreamingConnector;
import com.solnolix.io.StreamingProcessor;
import com.solnolix.util.FileUtils;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.UrlUtils;
import com.solnolix.util.Utils;
import com.solnolix.util.log.EtlLogger;
import com.solnolix.util.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.namespace.QName;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQDataSource;
import javax.xml.xquery.XQExpression;
import javax.xml.xquery.XQResultSequence;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML connector.
 */
public class XmlObjectStreamingConnector extends BaseDataSetConnector implements
    DataSetConnector<XmlObjectConnectorParams, ConnectorResult>, StreamingConnector<XmlStreamingPackage, XmlProducerPackage>{
    /**
     * Handles sax events, such start element, end element, characters etc.
     */
    private class XmlObjectHandler extends DefaultHandler {

        /**
         * 1-based number of the next record; the add-record callback receives _index - 1, so the
         * first record is reported as 0.
         */
        int _index;
        DataSet _dataSet;
        DataSetRecord _record;
        Driver _driver;

        /**
         * Text of the element being read. It is renewed on every startElement and set to null once
         * stored, so the closing of an enclosing element does not store the same text a second
         * time.
         */
        StringBuilder _currentText;

        XmlObjectConnectorParams _params;

        /**
         * _parent owns the column that will hold this handler's dataset. _current is the handler
         * that receives SAX events: this one, or a child while a nested dataset is being read.
         */
        XmlObjectHandler _parent;
        XmlObjectHandler _current = this;
        /**
         * Nested dataset waiting to be stored as the value of the current column once its child
         * handler hands control back.
         */
        DataSet _innerDataSet;

        /**
         * Depth counter for this handler: it is incremented after each start tag is pushed, so
         * _level - 1 in endElement is the depth of the element being closed.
         */
        int _level;

        /**
         * Column indexes that have already received a typed non-empty value; SqlUtils.getFieldType
         * is told whether the column already has a type.
         */
        Map<Integer, Boolean> _types;
        /**
         * _rowLevels holds the depths whose elements open a new record; _dataSetLevels holds the
         * depths whose closing ends this nested handler and returns control to its parent.
         */
        Set<Integer> _rowLevels;
        Set<Integer> _dataSetLevels;

        /**
         * Open elements with their depths. Child handlers receive the parent's stack, so one stack
         * follows the whole document path across nesting.
         */
        Stack<TypedKeyValue<String, Integer>> _stack;

        int _currentCol;

        /**
         * CDATA attributes of the latest element in document order, stored as columns when a
         * record closes; a child handler can hold the same map object as its parent.
         */
        Map<String, String> _attrs;

        public XmlObjectHandler(XmlObjectConnectorParams params, DataSet dataSet,
                                Driver driver, XmlObjectHandler parent, Stack<TypedKeyValue<String, Integer>> stack) {
            _params = params;
            _index = 1;
            _dataSet = dataSet;
            _currentText = new StringBuilder();
            _driver = driver;
            _parent = parent;
            _types = new HashMap<>();
            _rowLevels = new HashSet<>();
            _dataSetLevels = new HashSet<>();
            _level = 0;
            _currentCol = 0;
            _attrs = null;
            // Only the top-level handler gets a new stack; nested handlers pass parent and stack
            // from startElement.
            _stack = stack != null ? stack : new Stack<>();
        }

        /**
         * Finds the column for a node or appends a new one, named with the upper-cased node name
         * and keeping the original as real name. In both cases _currentCol is pointed at it, so
         * the following addColumnValue stores into that column.
         */
        private FieldDef addColumn(String nodeName) {

            FieldDef fieldDef = _dataSet.getFieldDef(nodeName);

            if (fieldDef == null) {
                fieldDef = new FieldDef();
                fieldDef.setName(nodeName.toUpperCase());
                fieldDef.setRealName(nodeName);
                _dataSet.addField(fieldDef);
                _currentCol = _dataSet.getFieldCount() - 1;
                return fieldDef;
            }

            _currentCol = _dataSet.getFields().indexOf(fieldDef);

            return fieldDef;
        }

        /**
         * Stores the pending nested dataset if there is one, otherwise the buffered text; nothing
         * happens when the text was already consumed.
         */
        private void addColumnValue() throws SAXException {
            if (_currentText == null)
                return;

            addColumnValue(_innerDataSet != null ? _innerDataSet :
                _currentText.toString());
        }

        /**
         * Stores a value in the current column of the current record. A nested DataSet marks the
         * column with type code 2003, which the writer also checks to recognise nested columns.
         * Text is typed by SqlUtils.getTypeAndValue and optionally trimmed, and with convertNull
         * "null" in any case becomes null. Empty values are stored as null and leave the column
         * type unchanged. Any failure, callbacks included, is rethrown as SAXException so it
         * leaves the parser.
         */
        private void addColumnValue(Object fldValue) throws SAXException {
            try {
                FieldDef fieldDef = _dataSet.getFieldDef(_currentCol);

                if (fieldDef == null)
                    return;

                // Cleared before storing so a later addColumnValue() stores text instead of
                // storing the same nested dataset again.
                _innerDataSet = null;

                TypeAndValue typeAndValue = null;

                if (fldValue instanceof DataSet) {
                    fieldDef.setSqlDataType(2003);
                    fieldDef.setNativeDataType(SqlUtils.getNativeTypeByJdbcType(2003));
                } else {
                    typeAndValue = SqlUtils.getTypeAndValue(fldValue != null ? fldValue.toString() : null, _params.getParams(), _params.isAllStrings());

                    fldValue = typeAndValue.getValue();

                    if (fldValue instanceof String) {
                        if (_params.isTrimValue())
                            fldValue = ((String) fldValue).trim();

                        if (_params.isConvertNull())
                            //tag value is null - let's treat it as dbnull
                            if ("null".equalsIgnoreCase(fldValue.toString()))
                                fldValue = null;
                    }

                    // The first non-empty value of a column finds no _types entry, so its type
                    // starts the column type; later values are passed with the existing type for
                    // SqlUtils.getFieldType to reconcile.
                    if (!Utils.isEmpty(fldValue)) {
                        fieldDef.setSqlDataType(SqlUtils.getFieldType(typeAndValue.getType(), fieldDef.getSqlDataType(),
                            _types.containsKey(_currentCol)));
                        fieldDef.setNativeDataType(_driver.getType(new FieldDef(fieldDef.getSqlDataType(), null), null, null));
                        fieldDef.setHasDecimal(typeAndValue.isDecimal());
                        _types.put(_currentCol, true );
                    } else
                        fldValue = null;
                }

                // Marks the text consumed so the enclosing element's endElement does not store it
                // again.
                _currentText = null;

                addValue(fldValue, _record, _dataSet);

                if (_params.getAddFieldValueCallback() != null)
                    _params.getAddFieldValueCallback().onAddFieldValue(_dataSet, _driver, _record, fieldDef);
            } catch (Throwable t) {
                throw new SAXException(Utils.getStackTraceAsString(t));
            }
        }

        /**
         * Adds the current record if it holds any value, runs the add-record callback, and starts
         * a fresh record that keeps the old record's data tag. With maxRows 2, the third non-empty
         * record makes the top-level handler throw, which ends parsing; populate recognises that
         * exception and keeps the rows read. A nested handler silently drops extra rows instead. A
         * negative maxRows means no limit.
         */
        private void addRow() throws SAXException {
            if (_record == null || _record.size() == 0)
                return;

            if (_params.getMaxRows() >= 0 &&
                _dataSet.getAddedRecords() >= _params.getMaxRows())
                if (_parent == null)
                    throw new SAXException("Maximum allowed number of rows exceeded");
                else
                    return;

            boolean added = _dataSet.addRecord(_record);

            try {
                if (added && _params.getAddRecordCallback() != null)
                    _params.getAddRecordCallback().onAddRecord(_dataSet, _driver, _record, _index - 1,
                        _params.getCrudAction(), _params.getTarget());
            } catch (Exception ex) {
                throw new SAXException(ex);
            }

            // The next record fills columns from the first one again.
            _currentCol = 0;
            _record = getDataSetRecord(_record);
            _index++;
        }

        @Override
        public void characters(char[] ch, int start, int length)
            throws SAXException {

            // While a nested dataset is open, every event is forwarded down the chain of active
            // handlers until goUp or startElement hands control back.
            if (_current != this)
                _current.characters(ch, start, length);
            else {
                if (_currentText != null)
                    _currentText.append(ch, start, length);
            }
        }

        @Override
        public void endDocument() throws SAXException {
            super.endDocument();

            // The last record is still open at the end of the document because only a following
            // row element or its own end tag closes it.
            addRow();

            // Columns were found but no record was added: the callback still gets one call with a
            // null record and index 0, unless ignoreNoRecords is set.
            if (_dataSet.getFieldCount() > 0 && _dataSet.getRecordCount() == 0
                && _params.getAddRecordCallback() != null && !_params.isIgnoreNoRecords())
                try {
                    _params.getAddRecordCallback().onAddRecord(_dataSet, _driver, null, 0,
                        _params.getCrudAction(), _params.getTarget());
                } catch (Exception ex) {
                    throw new SAXException(ex);
                }
        }

        /**
         * Closing an element at a row depth completes the record: a column is found for any value
         * not yet stored, attributes become columns, and the record is added. Closing the boundary
         * of a nested dataset hands it to the parent. Any other element stores its text into the
         * column chosen at its start.
         */
        @Override
        public void endElement(String name, String localName, String nodeName)
            throws SAXException {

            if (_current != this)
                _current.endElement(name, localName, nodeName);
            else {
                _stack.pop();

                if (_rowLevels.contains(_level - 1) &&
                    _record != null) {
                    // Nothing is stored yet at _currentCol, so the value still needs a column. A
                    // record carrying a data tag (repeated-tag datasets) uses that tag as the
                    // column name. Otherwise a bare element right under the root (only the root
                    // left on the stack), or a root element with its own text, becomes its own
                    // column.
                    if (_currentCol >= _record.size()) {
                        if (_record.getData() != null) {
                            addColumn(_record.getData().toString());
                            addColumnValue();
                        } else if (_stack.size() == 1 && _record.size() == 0) {
                            addColumn(nodeName);
                            addColumnValue();
                        } else if (_stack.size() == 0 && _record.size() == 0
                            && _currentText != null) {
                            addColumn(nodeName);
                            addColumnValue();
                        }
                    }

                    // Attributes are written after the element values so they follow those
                    // columns; resetAttrs also clears a map shared with the parent so it is not
                    // written twice.
                    if (_attrs != null) {
                        for (Map.Entry<String, String> entry : _attrs.entrySet()) {
                            addColumn(entry.getKey());
                            addColumnValue(entry.getValue());
                        }

                        resetAttrs();
                    }

                    addRow();

                    // When the closed row element is also the nested dataset's boundary, control
                    // returns to the parent after the last record.
                    if (_parent != null && _dataSetLevels.contains(_level - 1))
                        goUp();
                } else if (_parent != null && _dataSetLevels.contains(_level - 1)) {
                    addRow();
                    goUp();
                } else if (_record != null)
                    addColumnValue();

                // Keeps _level at zero or above.
                if (_level > 0)
                    _level--;
            }
        }

        /**
         * New empty record that carries over the data tag of the given record (null when there is
         * none), so every record of a repeated-tag dataset keeps the tag endElement uses as its
         * column name.
         */
        private DataSetRecord getDataSetRecord(DataSetRecord record) {
            DataSetRecord value = new DataSetRecord();
            value.setData(record != null ? record.getData() : null);

            return value;
        }

        /**
         * Hands control back to the parent, sets the parent's level to one below this handler's
         * (the depth of the element just closed), and stores the parent's pending nested dataset
         * in its current column.
         */
        private void goUp() throws SAXException {
            if (_parent == null)
                return;

            _parent._current = _parent;
            _parent._current._level = _level - 1;
            _parent.addColumnValue();
        }

        /**
         * True when the parent element lies below the root, is not itself a record element, and no
         * value has been stored yet at the current column. The parent's column then gets a dataset
         * instead of text.
         */
        private boolean isInnerDataSet(String nodeName, TypedKeyValue<String, Integer> parentNode) {
            if (parentNode == null || parentNode.getValue() <= 0 ||
                _rowLevels.contains(parentNode.getValue()) ||
                _record == null || _record.size() > _currentCol)
                return false;

            return true;
        }

        /**
         * The map may have been passed from the parent in startElement; the parent's reference is
         * cleared too so the parent does not write the same attributes again.
         */
        private void resetAttrs() {
            if (_parent != null && _attrs == _parent._attrs)
                _parent._attrs = null;

            _attrs = null;

        }

        /**
         * Pushes the element and collects its attributes, then takes one branch. The root opens
         * the first record. A row-depth element, or a repeated tag at depth 1 before any column
         * exists, closes the previous record and opens a new one. An element whose parent needs a
         * dataset starts a child handler. Anything else becomes a column. Example: in
         * <rows><row><a>1</a></row><row><a>2</a></row></rows>, "row" becomes a column of the root
         * record. At <a> a child handler takes over with a dataset named "row" whose rows are the
         * row elements, and </rows> hands it back through goUp.
         */
        @Override
        public void startElement(String uri, String localName, String nodeName,
                                 Attributes attributes) throws SAXException {

            if (_current != this)
                _current.startElement(uri, localName, nodeName, attributes);
            else {

                // A fresh buffer per element, so text of an earlier sibling never mixes in, and
                // storing is possible again after the previous value set the buffer to null.
                _currentText = new StringBuilder();

                TypedKeyValue<String, Integer> parentNode = _stack.isEmpty() ? null : _stack.peek();
                _stack.push(new TypedKeyValue(nodeName, _level));

                // True when the element has the same name as the element enclosing it, since the
                // stack top is its parent at this point.
                boolean isPattren = parentNode != null && parentNode.getKey().equals(nodeName);

                if (_params.isParseAttrs()) {

                    if (attributes != null && attributes.getLength() > 0) {
                        _attrs = new LinkedHashMap<>();

                        for (int attrIndex = 0; attrIndex < attributes.getLength(); attrIndex++) {
                            String attType = attributes.getType(attrIndex);

                            // Only attributes of type CDATA are kept; a SAX parser reports CDATA
                            // for every attribute it has no declaration for.
                            if ("CDATA".equals(attType)) {
                                String attrName = attributes.getQName(attrIndex);
                                String attrValue = attributes.getValue(attrIndex);

                                _attrs.put(attrName, attrValue);
                            }
                        }
                    }
                }

                // The dataset takes the root tag as its name when it has none; depth 0 becomes a
                // row depth.
                if (_level == 0) {
                    if (Utils.isNothing(_dataSet.getName()))
                        _dataSet.setName(nodeName);

                    _record = getDataSetRecord(_record);
                    _rowLevels.add(_level);
                } else if (_rowLevels.contains(_level)
                    || (isPattren && _dataSet.getFieldCount() == 0 && _level < 2)) {
                    // In a nested handler, a row-depth element whose name differs from this
                    // dataset's name ends the nested list. The pending record is flushed and the
                    // dataset is stored in the parent's current column before addColumn moves the
                    // parent to a new column for this element. Control then returns to the parent.
                    if (_parent != null && !nodeName.equals(_dataSet.getName())) {
                        addRow();
                        _parent.addColumnValue();
                        _parent.addColumn(nodeName);
                        _parent._current._level = _level;
                        _parent._current = _parent;
                    } else {
                        // Same record element again: close the previous record and open a new one
                        // at this depth.
                        addRow();
                        _currentCol = 0;
                        _record = getDataSetRecord(_record);
                        _rowLevels.add(_level);
                    }
                } else if (isInnerDataSet(nodeName, parentNode) || isPattren) {
                    // The nested dataset is named after the enclosing element and shares the
                    // driver; the child handler shares the stack and takes over the pending
                    // attributes.
                    _innerDataSet = new DataSet();
                    _innerDataSet.setName(parentNode.getKey());
                    _innerDataSet.setDriver(_dataSet.getDriver());
                    _innerDataSet.setInnerDataSet(true, _dataSet);
                    _current = new XmlObjectHandler(_params, _innerDataSet, _driver, this, _stack);

                    _current._record = getDataSetRecord(_current._record);
                    _current._attrs = _attrs;

                    // For a child under an ordinary element, the child's records sit at the parent
                    // element's depth and the child closes one depth above. For a repeated tag,
                    // each repeated element is a record and the tag name is kept as the record
                    // data for endElement.
                    if (!isPattren) {
                        _current.addColumn(nodeName);
                        _current._rowLevels.add(parentNode.getValue());
                        _current._dataSetLevels.add(parentNode.getValue() - 1);
                    } else {
                        _current._rowLevels.add(_level);
                        _current._record.setData(nodeName);
                        _current._dataSetLevels.add(_level - 1);
                    }

                    // The child continues this handler's depth numbering, so its depths compare
                    // directly with those on the shared stack.
                    _current._level = _level + 1;
                } else
                    addColumn(nodeName);

                _level++;
            }
        }
    }

    public boolean canRead() {
        return true;
    }

    public boolean canWrite() {
        return true;
    }

    /**
     * Closes the output stream only when params own it (closeOutput), then the file stream, then
     * calls done() and disconnect() on the IO processor in that order. persist calls this from
     * finally, so it also runs after a failed write.
     */
    @Override
    public void cleanUp(XmlObjectConnectorParams params, DataSet dataSet, Driver driver) throws Exception {
        if (params.getOutputStream() != null && params.isCloseOutput())
            params.getOutputStream().close();

        if (params.getFileOutputStream() != null)
            params.getFileOutputStream().close();

        if (params.getIoProcessor() != null)
            params.getIoProcessor().done();

        if (params.getIoProcessor() != null)
            params.getIoProcessor().disconnect();

        params.setCleanUpPersistOccurred(true);

    }

    @Override
    public XmlObjectConnectorParams getDataSetConnectorParams() {
        return new XmlObjectConnectorParams();
    }

    public String getDisplayName() {
        return getName();
    }

    public String getExt() {
        return "xml";
    }

    public String getName() {
        return "XML (streaming)";
    }

    public String getVendor() {
        return "Example Software";
    }

    public String getVersion() {
        return "5.0";
    }

    public String getXmlConfigFileName() {
        return "com/solnolix/etl/connector/xml/xml_object_config.xml";
    }

    /**
     * Trims the name and collapses whitespace runs to underscores: " order  items " becomes
     * "order_items"; a missing name gives defName.
     */
    protected String getXmlTagName(String name, String defName) {

        if (Utils.isNothing(name))
            return defName;

        return name.trim().replaceAll("\\s+", "_");
    }

    /**
     * Writes the tag-value field as the text content of the record element itself. inlinePersist
     * calls it after the attributes, because a stream writer accepts attributes only before any
     * content.
     */
    private void persistTagValue(FieldDef field, int col, XmlObjectConnectorParams params, DataSet dataSet, Driver driver, DataSetRecord record, XMLStreamWriter writer) throws Exception {
        Object fieldValue = record.get(col);

        String value = dataSet.encode(field, fieldValue, driver, params.getParams(), field.isBlob(),
            params.isBooleanAsNumber());

        if (!field.isCdata())
            writer.writeCharacters(value);
        else
            writer.writeCData(value);
    }

    /**
     * Decides whether a nested field's wrapper tag can be left out because the nested records
     * already write the same tag. The record tag is chosen as in inlinePersist: rowTag at level 0,
     * else the dataset name or "row". Example: field "item" holding dataset "item" with 3 records
     * gives three <item> elements, so the wrapper is hidden. With one record of two columns,
     * inlinePersist writes no record tag, so the wrapper stays.
     */
    private boolean sameRecordTag(XmlObjectConnectorParams params, DataSet dataSet, int level, String parentRecordTag) {
        boolean isNotNullRowTag = !Utils.isNothing(params.getRowTag()) && level == 0;

        // desired rowTag
        String recordTag = !isNotNullRowTag ? getXmlTagName(dataSet.getName(), "row") : params.getRowTag();

        if (!parentRecordTag.equals(recordTag))
            return false;                        //not the same tag -> can not hide this tag

        // single column that is not a nested dataset
        if (dataSet.getFieldCount() == 1 && dataSet.getFieldDef(0).getSqlDataType() != 2003)
            return true;

        return dataSet.getRecordCount() >= 2;    //tag is the same - hide it only when many records
    }

    /**
     * Writes one field of a record. A nested dataset gets a wrapper tag unless it equals the root
     * tag or the field is hidden in nested output; with hideInNested it is also dropped when
     * sameRecordTag matches. Each inner record is then written by a recursive inlinePersist. A
     * scalar is encoded and written as an element, attribute, CDATA, a value attribute or a null
     * marker, depending on the field and params.
     */
    private void persistRow(FieldDef field, int col, XmlObjectConnectorParams params, DataSet dataSet, Driver driver, DataSetRecord record, XMLStreamWriter writer, String nullAttr, boolean useNullAttr, boolean useValueAttr, String valueAttr) throws Exception {
        Object fieldValue = record.get(col);
        String fieldTag = getXmlTagName(field.getNameToPersist(), null);

        if (fieldValue instanceof DataSet) {
            DataSet innerDataSet = (DataSet) fieldValue;
            int innerRecords = innerDataSet.getRecordCount();

            // generate fieldTag when:
            // 1) hideInNested is false
            // 2) row of nested column is different from fieldTag
            boolean needTag = !params.getRootTag().equalsIgnoreCase(fieldTag) && !field.isHiddenInNested();

            if (needTag && innerRecords > 0 && params.isHideInNested())
                //skip the tag if the nested records use the same tag
                needTag = !sameRecordTag(params, innerDataSet, params.getLevel() + 1, fieldTag);

            if (needTag)
                writer.writeStartElement(fieldTag);

            if (innerRecords > 0) {

                for (int innerRow = 0; innerRow < innerRecords; innerRow++) {
                    DataSetRecord innerRecord = innerDataSet.getData().get(innerRow);
                    // the tag of a hidden field goes around each record that writes no record tag
                    // (the only record, or one holding a single nested dataset)
                    boolean recordTag = field.isHiddenInNested() && (innerRecords == 1 ||
                        (innerDataSet.getFieldCount() == 1 && innerRecord.get(0) instanceof DataSet));

                    if (recordTag)
                        writer.writeStartElement(fieldTag);

                    // The level is raised only for the recursive call, so rowTag applies to level
                    // 0 alone and sameRecordTag judges the inner dataset at the same level.
                    params.setLevel(params.getLevel() + 1);
                    inlinePersist(params, innerDataSet, driver, innerRecord, innerRow, innerRecords);
                    params.setLevel(params.getLevel() - 1);

                    if (recordTag)
                        writer.writeEndElement();
                }
            }

            if (needTag)
                writer.writeEndElement();
        } else {
            //not a DataSet - writing as is
            String value = dataSet.encode(field, fieldValue, driver, params.getParams(), field.isBlob(),
                params.isBooleanAsNumber());

            boolean isEmpty = value == null || "".equals(value);

            if (isEmpty && useNullAttr) {
                // The null marker must be one name=value pair; xsi:nil="true" splits into two
                // tokens and, with quotes stripped, becomes attribute xsi:nil with value true. Any
                // other token count writes an ordinary element instead.
                String[] tokens = nullAttr.split("=");

                if (tokens.length == 2) {
                    writer.writeEmptyElement(fieldTag);
                    writer.writeAttribute(tokens[0].trim().replaceAll("\"", ""), tokens[1].trim().replaceAll("\"", ""));
                } else {
                    writer.writeStartElement(fieldTag);
                    writer.writeCharacters(value);
                    writer.writeEndElement();
                }
            } else if (useValueAttr && !isEmpty) {
                writer.writeEmptyElement(fieldTag);
                writer.writeAttribute(valueAttr, value);
            } else if (isEmpty) {
                // An empty value still writes an empty element or attribute unless the field is
                // hidden when empty.
                if (!field.isHiddenIfEmpty()) {
                    if (field.isAttribute())
                        writer.writeAttribute(fieldTag, "");
                    else
                        writer.writeEmptyElement(fieldTag);
                }
            } else {
                if (field.isAttribute())
                    writer.writeAttribute(fieldTag, value);
                else {
                    writer.writeStartElement(fieldTag);

                    if (!field.isCdata())
                        writer.writeCharacters(value);
                    else
                        writer.writeCData(value);

                    writer.writeEndElement();
                }
            }
        }
    }

    /**
     * Writes one record. The record tag is written when the dataset has more than one record, or
     * at level 0 when rowTag is set, except when the only column holds a nested dataset or is
     * flagged as having no parent row tag. In streaming mode, each record gets its own writer and
     * output stream from startStream and is then passed to the StreamingProcessor.
     */
    @Override
    public void inlinePersist(XmlObjectConnectorParams params, DataSet dataSet, Driver driver, DataSetRecord record, int row, int records) throws Exception {
        if (record == null)
            return;

        boolean isStreaming = params.isCurrentStreaming();
        XmlProducerPackage producerPackage = null;

        if (isStreaming) {
            producerPackage = new XmlProducerPackage(params, record.getUniqueId(),
                record.getTarget() != null ? record.getTarget() : dataSet.getOwnerName());

            params.setDisableStreaming(true);
            startStream(producerPackage);
        }

        XMLStreamWriter writer = params.getWriter();
        int colCount = dataSet.getFieldCount();
        int col;


        // rowTag applies only at the top level; nested datasets use their own name, or "row" when
        // unnamed.
        boolean isNotNullRowTag = !Utils.isNothing(params.getRowTag()) && params.getLevel() == 0;

        String recordTag = !isNotNullRowTag ? getXmlTagName(dataSet.getName(), "row") : params.getRowTag();

        //single column holding a nested dataset
        boolean isDataSet = dataSet.getFieldCount() == 1 && (record.get(0) instanceof DataSet);

        boolean hasRecordTag = (dataSet.getRecordCount() > 1 || isNotNullRowTag) && !isDataSet;

        //write recordTag
        if (hasRecordTag) {
            if (dataSet.getFieldCount() == 1 && dataSet.getFieldDef(0).isHasNoParentRowTag())
                hasRecordTag = false;
            else
                writer.writeStartElement(recordTag);
        }

        String nullAttr = params.getNullAttr();
        boolean useNullAttr = !Utils.isNothing(nullAttr);

        String valueAttr = params.getValueAttr();
        boolean useValueAttr = !Utils.isNothing(valueAttr);

        // Fields are grouped so that attributes are written first, then the tag value, then child
        // elements. A stream writer takes attributes only while a start tag is still open. Without
        // a record tag they go to whichever element is open at that point.
        List<TypedKeyValue<FieldDef, Integer>> taggs = new ArrayList<>();
        List<TypedKeyValue<FieldDef, Integer>> attributes = new ArrayList<>();
        TypedKeyValue<FieldDef, Integer> tagValueField = null;

        //sort visible fields into attributes, tagValue and regular tags
        for (col = 0; col < colCount; col++) {
            FieldDef field = dataSet.getFieldDef(col);

            if (!field.isVisible())
                continue;

            if (field.isAttribute())
                attributes.add(new TypedKeyValue(field, col));
            else if (field.isTagValueField())
                tagValueField = new TypedKeyValue(field, col);
            else
                taggs.add(new TypedKeyValue(field, col));
        }

        //write attributes
        for (TypedKeyValue<FieldDef, Integer> fieldCol : attributes)
            persistRow(fieldCol.getKey(), fieldCol.getValue(), params, dataSet, driver,
                record, writer, nullAttr, useNullAttr, useValueAttr, valueAttr);

        //write tagValue
        if (tagValueField != null)
            persistTagValue(tagValueField.getKey(), tagValueField.getValue(), params, dataSet, driver, record, writer);

        //write regular values
        for (TypedKeyValue<FieldDef, Integer> fieldCol : taggs)
            persistRow(fieldCol.getKey(), fieldCol.getValue(), params, dataSet, driver,
                record, writer, nullAttr, useNullAttr, useValueAttr, valueAttr);

        //close recordTag
        if (hasRecordTag)
            writer.writeEndElement();

        if (isStreaming) {
            try {
                ((StreamingProcessor) params.getIoProcessor()).stream(this, producerPackage);
            } finally {
                // Streaming stays disabled while the record is built and streamed, and is
                // re-enabled even when stream fails.
                params.setDisableStreaming(false);
            }
        }

        // log progress after persisting all columns for a record
        if (row >= 0 && records >= 0 && !params.isSilent() && params.getLogStep() > 0 &&
            row % params.getLogStep() == 0)
            Logger.log(0, EtlLogger.class, dataSet.getName() + ": "
                + EtlResource.PERSITING_RECORD.getValue() + row + " out of " + records);
    }

    public boolean isFileConnector() {
        return true;
    }

    public boolean isTextFormat() {
        return true;
    }

    /**
     * Validates its input first and collects a message for every failed check, not only the first.
     * It then opens the output, writes each record, closes the document and always cleans up; the
     * result names the file set by postPersist.
     */
    @Override
    public ConnectorResult persist(XmlObjectConnectorParams params, DataSet dataSet, Driver driver) throws Exception {
        if (dataSet == null || params == null || (driver == null && dataSet.getDriver() == null) ||
            Utils.isNothing(dataSet.getName()) || dataSet.getFieldCount() == 0 ||
            (params.isFileNameRequired() && Utils.isNothing(params.getFileName()))) {
            ConnectorResult result = new ConnectorResult();
            result.setRetCode(ConnectorResult.VALIDATION_FAILED_CODE);

            if (dataSet == null)
                result.addResult(ConnectorResource.VALIDATION_ERROR_DATA_SET_NULL.getValue());

            if (driver == null && dataSet != null && dataSet.getDriver() == null)
                result.addResult(ConnectorResource.VALIDATION_ERROR_DRIVER_NULL.getValue());

            if (params == null)
                result.addResult(ConnectorResource.VALIDATION_ERROR_PARAMS_NULL.getValue());

            if (dataSet != null && dataSet.getFieldCount() == 0)
                result.addResult(ConnectorResource.VALIDATION_ERROR_DATA_SET_NO_FIELDS.getValue());

            if (dataSet != null && Utils.isNothing(dataSet.getName()))
                result.addResult(ConnectorResource.VALIDATION_ERROR_DATA_SET_NO_NAME.getValue());

            if (params != null && params.isFileNameRequired() && Utils.isNothing(params.getFileName()))
                result.addResult(FileConnectorResource.VALIDATION_ERROR_FILE_NAME_NOT_SPECIFIED.getValue());

            return result;
        }

        if (!params.isSilent())
            Logger.log(0, EtlLogger.class, EtlResource.PERSISTING_DATASET_MSG.getValue()
                + dataSet.getName() + "...");

        try {
            prePersist(params, dataSet, driver);

            int records = dataSet.getRecordCount();

            // Records are written in dataset order, each one complete before the next.
            for (int row = 0; row < records; row++) {
                DataSetRecord record = dataSet.getRecord(row);
                inlinePersist(params, dataSet, driver, record, row, records);
            }

            postPersist(params, dataSet, driver);
        } finally {
            cleanUp(params, dataSet, driver);
        }

        ConnectorResult connectorResult = new ConnectorResult();
        connectorResult.addResult(Utils.format(FileConnectorResource.FILE_PERSISTED.getValue(),
            new String[]{FilenameUtils.getName(params.getRealFileName())}));

        return connectorResult;
    }

    /**
     * Validates its input, clears the dataset and finds the input. An input stream already in
     * params is used as is. Otherwise the file is found on the file system, taken from a direct
     * processor's data, or deserialized into params by another processor through processFiles.
     * Missing input returns VALIDATION_FAILED when ignoreEmpty is set and ACTION_FAILED otherwise.
     * The input is then parsed into the dataset.
     */
    @Override
    public ConnectorResult populate(XmlObjectConnectorParams params, DataSet dataSet, Driver driver) throws Exception {
        if (dataSet != null && params != null && !Utils.isNothing(dataSet.getName())
            && (driver != null || dataSet.getDriver() != null)) {
            dataSet.clear();

            driver = driver != null ? driver : dataSet.getDriver();

            if (!params.isSilent())
                Logger.log(0, EtlLogger.class, EtlResource.LOADING_DATASET_MSG.getValue()
                    + dataSet.getName() + "...");

            File file = null;
            String fileName = null;
            final TypedKeyValue<String, String> fileNameToRead = new TypedKeyValue<>();
            IoProcessor ioProcessor = null;
            try {
                if (params.getInputStream() == null) {
                    final Alias alias = params.getAlias();
                    ioProcessor = alias.getIoProcessor();

                    // Path built by params.getFileName from the owner name, or the dataset name,
                    // plus ".xml", then resolved against the application folders.
                    fileName = SystemConfig.instance().getPathUsingAppFolders(params.getFileName(dataSet.getOwnerName() != null ?
                        dataSet.getOwnerName() :
                        dataSet.getName(), ".xml", false, true, null));

                    if (ioProcessor == null || ioProcessor.isFileSystem()) {
                        // When the first path is not a file, params.getFileNameIfFileSystem
                        // supplies a second candidate; both failing ends with the file-missing
                        // result.
                        if (!FileUtils.fileExistsAndNotDir(fileName)) {
                            TypedKeyValue<Boolean, String> checkAndFileName = params.getFileNameIfFileSystem(fileName, dataSet.getOwnerName(),
                                alias, ioProcessor);

                            fileName = checkAndFileName.getValue();

                            if (!checkAndFileName.getKey() ||
                                !FileUtils.fileExistsAndNotDir(fileName)) {
                                ConnectorResult result = new ConnectorResult();
                                result.setRetCode(params.isIgnoreEmpty() ? ConnectorResult.VALIDATION_FAILED_CODE :
                                    ConnectorResult.ACTION_FAILED_CODE);
                                result.addResult(FileConnectorResource.VALIDATION_ERROR_FILE_DOESN_EXIST.getValue());

                                Logger.log(3, EtlLogger.class, Utils.format(EtlResource.FILE_NOT_EXIST
                                    .getValue(), new String[]{fileName}));

                                return result;
                            }
                        }

                        file = new File(fileName);
                    } else
                        if (ioProcessor.isDirect()) {
                            if (alias.getCData() == null) {
                                ConnectorResult result = new ConnectorResult();
                                result.setRetCode(params.isIgnoreEmpty() ? ConnectorResult.VALIDATION_FAILED_CODE :
                                    ConnectorResult.ACTION_FAILED_CODE);
                                result.addResult(FileConnectorResource.VALIDATION_ERROR_NO_DATA.getValue());

                                Logger.log(3, EtlLogger.class, Utils.format(EtlResource.RESOURCE_NOT_EXIST
                                    .getValue(), new String[]{dataSet.getName()}));

                                return result;
                            }

                            // Marked for closing so the finally block below closes the stream this
                            // method opened.
                            params.setInputStream(ioProcessor.get(alias.getCData()));
                            params.setCloseInput(true);
                        } else {

                            final String fName = fileName;

                            IoProcessorCallable processorCallable = new IoProcessorCallable() {
                                @Override
                                public Boolean call() throws Exception {
                                    //deserialize input stream
                                    return params.deserializeToInputStream(this, fName, alias, fileNameToRead);
                                }
                            };
                            // Errors from processFiles are rethrown unless ignoreEmpty is set; in
                            // that case a missing input stream is reported just below.
                            try {
                                CommonEtlUtils.processFiles(alias, processorCallable,
                                    false, true, false, dataSet.getOwnerName(), driver);

                                ioProcessor = processorCallable.getIoProcessor();
                            } catch (Exception ex) {
                                if (!params.isIgnoreEmpty())
                                    throw ex;
                            }

                            if (params.getInputStream() == null) {
                                ConnectorResult result = new ConnectorResult();
                                result.setRetCode(params.isIgnoreEmpty() ? ConnectorResult.VALIDATION_FAILED_CODE :
                                    ConnectorResult.ACTION_FAILED_CODE);
                                result.addResult(FileConnectorResource.VALIDATION_ERROR_FILE_DOESN_EXIST.getValue());

                                Logger.log(3, EtlLogger.class, EtlResource.RESOURCE_NOT_EXIST.getValue());

                                // Cleared, so the outer finally does not disconnect a processor on
                                // this path.
                                ioProcessor = null;

                                return result;
                            }
                        }
                }

                // Kept on the dataset; prePersist and postPersist pass it to params.getFileName
                // when writing.
                dataSet.setFileNameToRead(fileName);

                SAXParser saxParser = null;
                XQExpression expression = null;
                XQResultSequence sequence = null;
                XQConnection conn = null;

                try {
                    if (params.getInputStream() == null && (file == null || !file.exists()))
                        dataSet.setData(null);
                    else {
                        // Without a query the input is parsed by SAX with external entities turned
                        // off; with one, a Saxon XQuery connection is opened instead.
                        if (Utils.isNothing(params.getQuery())) {
                            //create the parser
                            final SAXParserFactory factory = SAXParserFactory.newInstance();
                            // do not resolve external entities
                            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                            saxParser = factory.newSAXParser();
                        } else {
                          final XQDataSource ds = new SaxonXQDataSource();
                          conn = ds.getConnection();
                          expression = conn.createExpression();
                        }

                        // The top-level handler has no parent and creates its own stack.
                        DefaultHandler handler = new XmlObjectHandler(params, dataSet, driver, null, null);

                        if (params.getInputStream() == null) {
                            if (!Utils.isNothing(params.getQuery())) {
                                // The query's doc(xml) is replaced with the file's URL, so the
                                // query reads this file.
                                String query = Utils.findAndReplace(params.getQuery(), "doc(xml)",
                                    "doc(\"" + UrlUtils.fileName2Url(file.getAbsolutePath()) + "\")", true);

                                sequence = expression.executeQuery(query);
                                // The query result is replayed as SAX events, so the same handler
                                // builds the rows as for plain parsing.
                                sequence.writeSequenceToSAX(handler);
                            } else {
                                //parse the file using the handler
                                saxParser.parse(file, handler);
                            }
                        } else {
                            if (!Utils.isNothing(params.getQuery())) {
                                // The stream is bound to the name doc, and doc(xml) in the query
                                // text becomes doc().
                                expression.bindDocument(new QName("doc"), params.getInputStream(), null, null);
                                String query = Utils.findAndReplace(params.getQuery(), "doc(xml)",
                                    "doc()", true);

                                sequence = expression.executeQuery(query);
                                sequence.writeSequenceToSAX(handler);
                            } else {
                                //parse the stream using the handler
                                saxParser.parse(params.getInputStream(), handler);
                            }
                        }
                    }
                } catch(Exception ex) {
                    // Reaching maxRows stops parsing with an exception from addRow; it is
                    // recognised here and swallowed so the rows read so far remain, while other
                    // errors propagate after finally.
                    if (!params.isMaxRowsExceededException(ex))
                        throw ex;
                }
                finally {
                    // The input is closed only when this connector opened it or was told to close
                    // it; the after-callback runs even after a parse failure, and the XQuery
                    // result and connection are closed last.
                    if (params.getInputStream() != null && params.isCloseInput())
                        params.getInputStream().close();

                    if (params.getAfterCallback() != null)
                        params.getAfterCallback().onAfter(dataSet, driver);

                    if (sequence != null)
                      sequence.close();

                    if (conn != null)
                      conn.close();
                }
            } finally {
                // Disconnects the processor the input came from, whether parsing succeeded or not.
                if (ioProcessor != null)
                    ioProcessor.disconnect();
            }

            ConnectorResult connectorResult = new ConnectorResult();
            params.setRealFileName(fileName);

            // With ignoreNoRecords, an empty result is reported as a validation failure instead of
            // success.
            if (dataSet.getAddedRecords() == 0 && params.isIgnoreNoRecords()) {
                connectorResult.setRetCode(ConnectorResult.VALIDATION_FAILED_CODE);
                connectorResult.addResult(FileConnectorResource.VALIDATION_ERROR_NO_RECORDS.getValue());
            } else
                connectorResult.addResult(Utils.format(FileConnectorResource.FILE_POPULATED.getValue(),
                    new String[]{FilenameUtils.getName(fileName)}));

            return connectorResult;
        } else {
            ConnectorResult result = new ConnectorResult();
            result.setRetCode(ConnectorResult.VALIDATION_FAILED_CODE);

            if (dataSet == null)
                result.addResult(ConnectorResource.VALIDATION_ERROR_DATA_SET_NULL.getValue());

            if (driver == null && dataSet != null && dataSet.getDriver() == null)
                result.addResult(ConnectorResource.VALIDATION_ERROR_DRIVER_NULL.getValue());

            if (params == null)
                result.addResult(ConnectorResource.VALIDATION_ERROR_PARAMS_NULL.getValue());

            if (dataSet != null && Utils.isNothing(dataSet.getName()))
                result.addResult(ConnectorResource.VALIDATION_ERROR_DATA_SET_NO_NAME.getValue());

            return result;
        }
    }

    /**
     * Closes the root tag and, when prePersist wrote a declaration (same hasXmlTag rule), the
     * document. For file output it closes the writer and file, then applies the query as XSLT to
     * the written file and saves the result over it. For stream output the buffered document in
     * the temp stream is transformed and the result written to the output stream.
     */
    @Override
    public void postPersist(XmlObjectConnectorParams params, DataSet dataSet, Driver driver) throws Exception {
        boolean hasXmlTag = Utils.isNothing(params.getRootName()) || params.isXmlTag();

        if (params.getWriter() != null) {
            if (params.getOutputStream() == null) {
                String fileName = SystemConfig.instance().getPathUsingAppFolders(params.getFileName(dataSet.getOwnerName() != null ?
                    dataSet.getOwnerName() :
                    dataSet.getName(), ".xml", false, false, dataSet.getFileNameToRead()));

                if (hasXmlTag) {
                    params.getWriter().writeEndElement();
                    params.getWriter().writeEndDocument();
                } else
                    params.getWriter().writeEndElement();

                params.getWriter().flush();
                params.getWriter().close();

                if (params.getFileOutputStream() != null)
                    params.getFileOutputStream().close();

                params.setRealFileName(fileName);

                if (!Utils.isNothing(params.getQuery())) {
                    try (InputStream is = new FileInputStream(fileName)) {
                        String xml = transform(new StreamSource(is), params.getQuery().trim());
                        FileUtils.saveTextFile(fileName, xml);
                    }
                }
            } else {
                if (hasXmlTag) {
                    params.getWriter().writeEndElement();
                    params.getWriter().writeEndDocument();
                } else
                    params.getWriter().writeEndElement();

                params.getWriter().flush();
                params.getWriter().close();

                if (!Utils.isNothing(params.getQuery()) && params.getTempStream() != null) {
                    try {
                        // The buffered bytes are turned back into a stream so the transform reads
                        // the complete document written so far.
                        String xml = transform(new StreamSource(Utils.getInputStreamFromString(new String(params.getTempStream().toByteArray()))), params.getQuery().trim());
                        params.getOutputStream().write(xml.getBytes());
                    } finally {
                        params.getTempStream().close();
                    }
                }

                if (params.getFileOutputStream() != null)
                    params.getFileOutputStream().close();
            }
        }

        basePostPersist(params, dataSet, driver);
    }

    /**
     * Chooses where the XML goes and opens the writer. The candidates are the params output
     * stream, a direct processor's stream, a streaming processor (prepared and then returned from
     * early), another processor's stream at the alias path, or a local file. With a query set,
     * output goes to a ByteArrayOutputStream buffer that postPersist transforms. It then writes
     * the declaration and the root tag, whose name is remembered so persistRow does not wrap a
     * nested field of the same name.
     */
    @Override
    public void prePersist(XmlObjectConnectorParams params, DataSet dataSet, Driver driver) throws Exception {
        String fileName = SystemConfig.instance().getPathUsingAppFolders(params.getFileName(dataSet.getOwnerName() != null ?
            dataSet.getOwnerName() :
            dataSet.getName(), ".xml", false, false, dataSet.getFileNameToRead()));

        XMLOutputFactory factory = XMLOutputFactory.newInstance();

        XMLStreamWriter writer = null;
        OutputStream oStream = null;

        if (params.getOutputStream() == null) {
            Alias alias = params.getAlias();
            IoProcessor ioProcessor = getIoProcessor(alias, driver);

            if (ioProcessor != null && !ioProcessor.isFileSystem()) {
                if (ioProcessor.isDirect()) {
                    ((DirectProcessor) ioProcessor).setConsumer(params.getOriginalAlias());

                    params.setIoProcessor(ioProcessor);
                    params.setCloseOutput(true);
                    params.setOutputStream(ioProcessor.getOutputStream(null));

                    oStream = params.getOutputStream();

                    // With a query, the processor's stream also serves as the buffer that
                    // postPersist transforms.
                    if (!Utils.isNothing(params.getQuery()))
                        params.setTempStream((ByteArrayOutputStream)oStream);
                } else {
                    if(ioProcessor instanceof StreamingProcessor) {
                        IoProcessorCallable callable = new IoProcessorCallable() {
                            @Override
                            public Boolean call() throws Exception {
                                final IoProcessor ioProcessor = getIoProcessor();

                                params.setIoProcessor(ioProcessor);

                                ((StreamingProcessor)ioProcessor).prepareToStream();

                                return false;
                            }
                        };


                        CommonEtlUtils.processFiles(alias, callable,
                            false, driver);

                        // Returns before any writer exists; in streaming mode inlinePersist opens
                        // a writer per record through startStream.
                        params.setPrePersistOccured(true);
                        return;
                    }

                    dataSet.setFileNameToWrite(fileName);
                    final String fName = FilenameUtils.getName(fileName);

                    params.setCloseOutput(true);
                    params.setIoProcessor(ioProcessor);

                    IoProcessorCallable callable = new IoProcessorCallable() {
                        @Override
                        public Boolean call() throws Exception {
                            TypedKeyValue<String, String> urlPath = getUrlPath();
                            final IoProcessor ioProcessor = getIoProcessor();

                            params.setIoProcessor(ioProcessor);

                            String fullpath = urlPath.getValue();
                            String path = FilenameUtils.getFullPath(fullpath);

                            // The output goes into the directory of the URL path supplied by
                            // processFiles, under the resolved file name.
                            params.setOutputStream(ioProcessor.getOutputStream(path + fName));

                            return false;
                        }
                    };

                    CommonEtlUtils.processFiles(alias, callable,
                        false, driver);

                    if (Utils.isNothing(params.getQuery()))
                        oStream = params.getOutputStream();
                    else {
                        oStream = new ByteArrayOutputStream();
                        params.setTempStream((ByteArrayOutputStream)oStream);
                    }
                }
            } else {
                dataSet.setFileNameToWrite(fileName);
                oStream = new FileOutputStream(fileName);
                params.setFileOutputStream(oStream);
            }
        } else
            if (Utils.isNothing(params.getQuery()))
                oStream = params.getOutputStream();
            else {
                oStream = new ByteArrayOutputStream();
                params.setTempStream((ByteArrayOutputStream)oStream);
            }

        writer = factory.createXMLStreamWriter(oStream);

        params.setWriter(writer);

        boolean hasXmlTag = Utils.isNothing(params.getRootName()) || params.isXmlTag();
        boolean hasRootElement = !Utils.isNothing(params.getRootName());

        if (hasXmlTag) {
            // The declaration is written only when there is no root name or xmlTag is set; the
            // version defaults to "1.0", and the encoding is added only when needToEncode is true.
            String version = Utils.isNothing(params.getXmlVersion()) ? "1.0" : params.getXmlVersion();

            if (!params.needToEncode())
                writer.writeStartDocument(version);
            else
                // encoding, version
                writer.writeStartDocument(params.getEncoding(), version);
        }

        if (hasRootElement) {
            writer.writeStartElement(params.getRootName());

            params.setRootTag(params.getRootName());

            if (!Utils.isNothing(params.getNameSpace())) {
                // The namespace setting is read by Utils.getPropertiesMap with a space separator
                // into name/value pairs; each pair with both parts present becomes an attribute of
                // the root with quotes removed, such as xmlns:a with value urn:a.
                LinkedHashMap<String, String> props = Utils.getPropertiesMap(params.getNameSpace(), false, ' ');

                if (props != null) {
                    for (Map.Entry<String, String> entry : props.entrySet()) {
                        String prefix = entry.getKey();
                        String namespace = entry.getValue();

                        if (!Utils.isNothing(prefix) && !Utils.isNothing(namespace))
                            writer.writeAttribute(prefix.trim().replaceAll("\"", ""), namespace.trim().replaceAll("\"", ""));
                    }
                }
            }
        } else {
            //write root tag for this dataset
            String nodeName = getXmlTagName(dataSet.getObjectName(), "dataset");
            writer.writeStartElement(nodeName);

            params.setRootTag(nodeName);
        }

        params.setPrePersistOccured(true);
    }

    @Override
    public ConnectorResult writeMetaData(XmlObjectConnectorParams params, DataSet dataSet, Driver driver) throws Exception {
        return new ConnectorResult();
    }

    /**
     * Compiles the XSLT text on every call, applies it to the source and returns the output as a
     * string.
     */
    public String transform(
        Source inputSource, String xslt) throws Exception {
        try(StringWriter writer = new StringWriter()) {
            try(StringReader reader = new StringReader(xslt)) {
                TransformerFactory transFact = TransformerFactory.newInstance();
                Transformer trans = transFact.newTransformer(new StreamSource(reader));

                trans.transform(inputSource, new StreamResult(writer));

                return writer.toString();
            }
        }
    }

   public boolean supportsReadStreaming() {
        return true;
    }

    public boolean supportsWriteStreaming() {
        return true;
    }

    public boolean supportsNested() {
        return true;
    }

    public String initQueryLabel() {
        return "XSL, XPath or Preprocessor";
    }

    /**
     * Reading from a stream is not done here; it always returns false.
     */
    @Override
    public boolean consume(XmlStreamingPackage streamingPackage, Object message, AtomicLong row) throws Exception {
        return false;
    }

    @Override
    public void closeStream(XmlStreamingPackage streamingPackage) {
    }

    /**
     * Opens a new output stream from the IO processor in params and a writer on it, replacing the
     * writer in params; no declaration or root tag is written.
     */
    @Override
    public void startStream(XmlProducerPackage producerPackage) throws Exception {

            XmlObjectConnectorParams params = producerPackage.getParams();
            XMLOutputFactory factory = XMLOutputFactory.newInstance();
            XMLStreamWriter writer = null;

            params.setOutputStream(params.getIoProcessor().getOutputStream(null));

                writer = factory.createXMLStreamWriter(params.getOutputStream());

            params.setWriter(writer);
    }

    /**
     * Flushes and closes the current writer and clears it from params; the output stream stays
     * open.
     */
    @Override
    public void beforeStream(XmlProducerPackage producerPackage) throws Exception {
        XmlObjectConnectorParams params = producerPackage.getParams();

           if(params.getWriter() != null) {
               params.getWriter().flush();
               params.getWriter().close();
               params.setWriter(null);
           }
    }

    /**
     * Closes the writer first so buffered XML reaches the stream, then closes the stream; both are
     * cleared from params.
     */
    @Override
    public void endStream(XmlProducerPackage producerPackage) throws Exception {
        XmlObjectConnectorParams params = producerPackage.getParams();

        if(params.getWriter() != null) {
            params.getWriter().flush();
            params.getWriter().close();
            params.setWriter(null);
        }

        if(params.getOutputStream() != null) {
            params.getOutputStream().close();
            params.setOutputStream(null);
        }
    }
}
