/*
 * Reads and writes a data set as a self-describing XML document with StAX. Reading is one pass
 * over parser events: readDataSet gathers field definitions and rows. For a col holding a nested
 * dataset element, readValue calls readDataSet again, which consumes that element through its own
 * end tag before the outer loop continues. Writing needs the order prePersist, inlinePersist for
 * each record, then postPersist. prePersist opens the dataset and data elements through writeStart
 * and stores the stream writer in the params, inlinePersist writes one row with that writer, and
 * postPersist closes the two open elements and the document; cleanUp closes whatever writer and
 * output remain.
 */
package com.solnolix.etl.connector.xml;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.DataSetData;
import com.solnolix.etl.common.DataSetRecord;
import com.solnolix.etl.common.FieldDef;
import com.solnolix.etl.connector.BaseDataSetConnector;
import com.solnolix.etl.connector.ConnectorResult;
import com.solnolix.etl.connector.DataSetConnector;
import com.solnolix.etl.driver.Driver;
import com.solnolix.etl.resource.EtlResource;
import com.solnolix.resource.Resource;
import com.solnolix.util.Utils;
import com.solnolix.util.log.EtlLogger;
import com.solnolix.util.log.Logger;

import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Reads and writes a data set in its own XML form, which keeps the field definitions and nested
 * data sets, e.g.
 * <pre>
 * &lt;dataset name="T"&gt;
 *   &lt;metadata&gt;&lt;field name="ID" type="4" nativetype="INTEGER" size="10" scale="0" nullable="true" key="false"/&gt;&lt;/metadata&gt;
 *   &lt;data&gt;&lt;row&gt;&lt;col&gt;1&lt;/col&gt;&lt;/row&gt;&lt;row&gt;&lt;col null="true"/&gt;&lt;/row&gt;&lt;/data&gt;
 * &lt;/dataset&gt;
 * </pre>
 * A column holding a nested data set holds its dataset element.
 */
public class XmlConnector extends BaseDataSetConnector
        implements DataSetConnector<XmlObjectConnectorParams, ConnectorResult> {
    /**
     * Element names of the format; NULL is instead an attribute of col, set to true so that a null
     * value is told apart from empty text.
     */
    private static final String DATASET = "dataset";
    private static final String METADATA = "metadata";
    private static final String FIELD = "field";
    private static final String DATA = "data";
    private static final String ROW = "row";
    private static final String COL = "col";
    private static final String NULL = "null";

    /**
     * A new params object is made on each call, so the writer that prePersist stores in it belongs
     * to that object only.
     */
    @Override
    public XmlObjectConnectorParams getDataSetConnectorParams() {
        return new XmlObjectConnectorParams();
    }

    public String getName() {
        return "XML Dataset";
    }

    public String getDisplayName() {
        return getName();
    }

    public String getVendor() {
        return "Solnolix";
    }

    public String getVersion() {
        return "5.0";
    }

    public String getXmlConfigFileName() {
        return "com/solnolix/etl/connector/xml/xml_dataset_config.xml";
    }

    public String getExt() {
        return "xml";
    }

    /**
     * Reading takes the whole document as one data set, so no query label is offered.
     */
    public String initQueryLabel() {
        return null;
    }

    public boolean canRead() {
        return true;
    }

    public boolean canWrite() {
        return true;
    }

    public boolean isFileConnector() {
        return true;
    }

    public boolean isTextFormat() {
        return true;
    }

    public boolean supportsNested() {
        return true;
    }

    public boolean supportsWriteStreaming() {
        return false;
    }

    // ------------------------------------------------------------------ reading

    @Override
    public ConnectorResult populate(final XmlObjectConnectorParams params, final DataSet dataSet, final Driver driver)
            throws Exception {
        return populateFile(params, dataSet, driver, null, (input, theDriver) -> {
            // A file from the input is opened here and closed in the finally below; a stream taken
            // from the params is released through closeInput instead, so each source is closed the
            // way it was obtained.
            final InputStream in = input.getFile() != null ? new FileInputStream(input.getFile()) :
                    params.getInputStream();

            try {
                final XMLInputFactory factory = XMLInputFactory.newInstance();

                // DTD support and external entities are turned off, so a DOCTYPE in the document
                // cannot pull in other resources while it is parsed.
                factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
                factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

                final XMLStreamReader reader = factory.createXMLStreamReader(in);

                try {
                    // Skips the prolog (declaration, comments, whitespace) up to the first start
                    // element; the loop body is empty because the condition itself advances the
                    // reader.
                    while (reader.hasNext() && reader.next() != XMLStreamConstants.START_ELEMENT) {
                    }

                    // Only a document whose root is dataset is read; any other root, or none,
                    // returns without error and without touching the data set.
                    if (reader.isStartElement() && DATASET.equals(reader.getLocalName()))
                        readDataSet(reader, dataSet, theDriver, params, true);
                } finally {
                    // Per the StAX API, closing the reader does not close the stream it reads, so
                    // the outer finally closes the stream.
                    reader.close();
                }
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
     * Reads a dataset element (the reader is on its start) up to its end.
     */
    private void readDataSet(final XMLStreamReader reader, final DataSet dataSet, final Driver driver,
                             final XmlObjectConnectorParams params, final boolean top) throws Exception {
        // A data set without a data holder gets one before any record is added to it.
        if (dataSet.getData() == null)
            dataSet.setData(new DataSetData());

        // Fields already defined on the data set win: field elements in the document are then
        // skipped, and col values are matched to the existing fields by position.
        final boolean hasFields = dataSet.getFieldCount() > 0;

        DataSetRecord record = null;
        int col = 0;
        int index = 0;
        // skip turns true once the row limit is reached; parsing still runs to the end of the
        // dataset element so the reader stays balanced, but no more values or rows are kept.
        boolean skip = false;

        while (reader.hasNext()) {
            final int event = reader.next();

            if (event == XMLStreamConstants.START_ELEMENT) {
                final String name = reader.getLocalName();

                if (FIELD.equals(name) && !hasFields)
                    dataSet.addField(readField(reader));
                else if (ROW.equals(name)) {
                    // A new row resets the column counter; col elements before the first row or
                    // between rows find record null and are ignored.
                    record = new DataSetRecord();
                    col = 0;
                } else if (COL.equals(name) && record != null) {
                    // readValue always consumes the col through its end tag, even while skipping,
                    // so nested datasets in dropped rows are still read but then discarded.
                    final Object value = readValue(reader, dataSet, col, driver, params);

                    if (!skip)
                        addValue(value, record, dataSet);

                    // col counts col elements in document order, so the n-th col of a row is
                    // decoded against the n-th field.
                    col++;
                }
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                final String name = reader.getLocalName();

                if (ROW.equals(name) && record != null && !skip) {
                    // The limit is checked when a row ends, before it is added, and only at the
                    // top level. With maxRows 2, rows 1 and 2 are added, and the third finds 2
                    // added records and sets skip, so it and all later rows are dropped. maxRows 0
                    // keeps no row, and a negative value keeps all.
                    if (top && params.getMaxRows() >= 0 && dataSet.getAddedRecords() >= params.getMaxRows()) {
                        // the rest is read over, not added
                        skip = true;

                        continue;
                    }

                    record.normalize(dataSet.getFieldCount());

                    // Top-level rows go through addRecordRead with a 1-based row number; rows of a
                    // nested data set are added straight to that set.
                    if (top)
                        addRecordRead(params, dataSet, driver, record, ++index);
                    else
                        dataSet.addRecord(record, true);

                    // Clearing record keeps later col elements from attaching to this row until
                    // the next row starts; the end tag of this dataset ends the method, and an
                    // inner set ends there without closing the outer loop.
                    record = null;
                } else if (DATASET.equals(name))
                    return;
            }
        }
    }

    /**
     * Builds a field from the attributes of a field element; the defaults given here are VARCHAR
     * type, size and scale 0, nullable true and key false, and realname may stay null.
     */
    private static FieldDef readField(final XMLStreamReader reader) {
        final FieldDef fieldDef = new FieldDef();

        fieldDef.setName(reader.getAttributeValue(null, "name"));
        fieldDef.setRealName(reader.getAttributeValue(null, "realname"));
        fieldDef.setSqlDataType(Utils.str2Int(reader.getAttributeValue(null, "type"), java.sql.Types.VARCHAR));
        fieldDef.setNativeDataType(reader.getAttributeValue(null, "nativetype"));
        fieldDef.setFieldSize(Utils.str2Int(reader.getAttributeValue(null, "size"), 0));
        fieldDef.setScale(Utils.str2Int(reader.getAttributeValue(null, "scale"), 0));
        fieldDef.setNullable(Utils.str2Bool(reader.getAttributeValue(null, "nullable"), true));
        fieldDef.setKey(Utils.str2Bool(reader.getAttributeValue(null, "key"), false));

        return fieldDef;
    }

    /**
     * Reads a col element (the reader is on its start) up to its end: null, a nested data set or
     * the decoded text.
     */
    private Object readValue(final XMLStreamReader reader, final DataSet dataSet, final int col, final Driver driver,
                             final XmlObjectConnectorParams params) throws Exception {
        // The null flag is read now, while the reader is still on the start tag, because the
        // attributes are gone once it moves on.
        final boolean isNull = Utils.str2Bool(reader.getAttributeValue(null, NULL), false);
        // Character and CDATA events are appended rather than assigned because a parser may
        // deliver one text in several events.
        final StringBuilder text = new StringBuilder();

        Object ret = null;

        while (reader.hasNext()) {
            final int event = reader.next();

            // A nested dataset inside the col becomes an inner data set linked to the outer one;
            // readDataSet reads it through its own end tag, so this loop next meets the col end.
            if (event == XMLStreamConstants.START_ELEMENT && DATASET.equals(reader.getLocalName())) {
                final DataSet inner = new DataSet();

                inner.setName(reader.getAttributeValue(null, "name"));
                inner.setDriver(dataSet.getDriver());
                inner.setInnerDataSet(true, dataSet);

                readDataSet(reader, inner, driver, params, false);

                ret = inner;
            } else if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA)
                text.append(reader.getText());
            else if (event == XMLStreamConstants.END_ELEMENT && COL.equals(reader.getLocalName()))
                break;
        }

        // A nested set is returned as is; the null attribute, or a col past the known fields,
        // returns null, e.g. with 3 fields a 4th col yields null.
        if (ret != null || isNull || col >= dataSet.getFieldCount())
            return ret;

        // Any other text is decoded by the column's field definition; an empty col without
        // null="true" is decoded from the empty string rather than returned as null.
        return dataSet.decode(dataSet.getFieldDef(col), text.toString(), driver, params.getParams());
    }

    // ------------------------------------------------------------------ writing

    @Override
    public ConnectorResult persist(final XmlObjectConnectorParams params, final DataSet dataSet, final Driver driver)
            throws Exception {
        return persistFile(params, dataSet, driver);
    }

    /**
     * Opens the output and writes the start of the dataset element and the field definitions.
     */
    @Override
    public void prePersist(final XmlObjectConnectorParams params, final DataSet dataSet, final Driver driver)
            throws Exception {
        // Output must be open before the writer can be made on its stream; if openOutput fails,
        // nothing is written and a not-supported error is thrown.
        if (!openOutput(params, dataSet, driver, params.getExt()))
            throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());

        // One value sets both the writer's byte encoding and the XML declaration, so the two
        // always agree; UTF-8 and version 1.0 fill in unset values.
        final String encoding = Utils.isNothing(params.getEncoding()) ? "UTF-8" : params.getEncoding();
        final XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(params.getOutputStream(),
                encoding);

        // Stored in the params because inlinePersist, postPersist and cleanUp take the writer from
        // there.
        params.setWriter(writer);

        writer.writeStartDocument(encoding, Utils.isNothing(params.getXmlVersion()) ? "1.0" : params.getXmlVersion());

        writeStart(writer, dataSet);

        // Set only after the document start is written; an exception above leaves it unset.
        params.setPrePersistOccured(true);
    }

    /**
     * Leaves dataset and data open: postPersist closes both for the top set, inlinePersist for a
     * nested one. Fields that are not visible are left out here just as inlinePersist skips them,
     * so the n-th col of a written row still matches the n-th field element.
     */
    private static void writeStart(final XMLStreamWriter writer, final DataSet dataSet) throws Exception {
        writer.writeStartElement(DATASET);
        writer.writeAttribute("name", Utils.makeString(dataSet.getName()));

        writer.writeStartElement(METADATA);

        for (int col = 0; col < dataSet.getFieldCount(); col++) {
            final FieldDef fieldDef = dataSet.getFieldDef(col);

            if (!fieldDef.isVisible())
                continue;

            writer.writeEmptyElement(FIELD);
            writer.writeAttribute("name", Utils.makeString(fieldDef.getName()));

            // realname is written only when set, which leaves it null after readField on reading.
            if (fieldDef.getRealName() != null)
                writer.writeAttribute("realname", fieldDef.getRealName());

            writer.writeAttribute("type", String.valueOf(fieldDef.getSqlDataType()));
            writer.writeAttribute("nativetype", Utils.makeString(fieldDef.getNativeDataType()));
            writer.writeAttribute("size", String.valueOf(fieldDef.getFieldSize()));
            writer.writeAttribute("scale", String.valueOf(fieldDef.getScale()));
            writer.writeAttribute("nullable", String.valueOf(fieldDef.isNullable()));
            writer.writeAttribute("key", String.valueOf(fieldDef.isKey()));
        }

        writer.writeEndElement();

        writer.writeStartElement(DATA);
    }

    @Override
    public void inlinePersist(final XmlObjectConnectorParams params, final DataSet dataSet, final Driver driver,
                              final DataSetRecord record, final int row, final int records) throws Exception {
        // A null record writes nothing, not even an empty row element.
        if (record == null)
            return;

        final XMLStreamWriter writer = params.getWriter();

        writer.writeStartElement(ROW);

        for (int col = 0; col < dataSet.getFieldCount(); col++) {
            final FieldDef fieldDef = dataSet.getFieldDef(col);

            if (!fieldDef.isVisible())
                continue;

            // A record shorter than the field list writes null for its missing columns.
            final Object value = col < record.size() ? record.get(col) : null;

            if (value instanceof DataSet) {
                final DataSet inner = (DataSet) value;

                writer.writeStartElement(COL);

                writeStart(writer, inner);

                // Inner rows pass -1 for row and records, which turns progress logging off for
                // them.
                for (int innerRow = 0; innerRow < inner.getRecordCount(); innerRow++)
                    inlinePersist(params, inner, driver, inner.getRecord(innerRow), -1, -1);

                // Closes data and dataset opened by writeStart, then the col.
                writer.writeEndElement();
                writer.writeEndElement();
                writer.writeEndElement();
            } else {
                // A null value, or an encoding that yields null, becomes an empty col with
                // null="true"; any other text, even empty, becomes element content, which
                // readValue tells apart on reading.
                final String text = value == null ? null : dataSet.encode(fieldDef, value, driver, params.getParams(),
                        fieldDef.isBlob(), params.isBooleanAsNumber());

                if (text == null) {
                    writer.writeEmptyElement(COL);
                    writer.writeAttribute(NULL, "true");
                } else {
                    writer.writeStartElement(COL);
                    writer.writeCharacters(text);
                    writer.writeEndElement();
                }
            }
        }

        writer.writeEndElement();

        // Logs rows whose number is a multiple of the log step, e.g. with step 100 rows 0, 100 and
        // 200; a step of 0 or less, silent params, or a negative row or count logs nothing.
        if (row >= 0 && records >= 0 && !params.isSilent() && params.getLogStep() > 0 && row % params.getLogStep() == 0)
            Logger.log(0, EtlLogger.class, dataSet.getName() + ": " + EtlResource.PERSITING_RECORD.getValue() + row
                    + " out of " + records);
    }

    /**
     * Ends the document and hands the output over.
     */
    @Override
    public void postPersist(final XmlObjectConnectorParams params, final DataSet dataSet, final Driver driver)
            throws Exception {
        // Closes data and dataset left open by writeStart, then the document; per StAX, closing
        // the writer leaves the stream open, so the stream is flushed on its own below, and
        // clearing the writer keeps cleanUp from closing it twice.
        final XMLStreamWriter writer = params.getWriter();

        if (writer != null) {
            writer.writeEndElement();
            writer.writeEndElement();
            writer.writeEndDocument();
            writer.flush();
            writer.close();

            params.setWriter(null);
        }

        if (params.getOutputStream() != null)
            params.getOutputStream().flush();

        basePostPersist(params, dataSet, driver);
    }

    @Override
    public void cleanUp(final XmlObjectConnectorParams params, final DataSet dataSet, final Driver driver)
            throws Exception {
        // Closes a writer that postPersist did not clear; the finally makes closeOutput run even
        // if that close throws.
        try {
            if (params.getWriter() != null) {
                params.getWriter().close();
                params.setWriter(null);
            }
        } finally {
            closeOutput(params);
        }
    }

    @Override
    public ConnectorResult writeMetaData(final XmlObjectConnectorParams params, final DataSet dataSet,
                                         final Driver driver) throws Exception {
        // Field definitions are written into the document by prePersist, so there is no separate
        // metadata to write.
        return new ConnectorResult();
    }
}
