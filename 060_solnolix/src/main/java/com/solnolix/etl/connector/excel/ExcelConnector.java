/*
 * Reads one worksheet of a workbook into a DataSet and writes a DataSet into a new single-sheet
 * workbook. Reading walks the rows: the first row with cells may supply field names, and each
 * later row becomes a record whose cell values narrow or widen the SQL type of its column. Writing
 * depends on an order of calls that share state through the params: prePersist builds the
 * workbook, sheet, date style and row counter; inlinePersist adds one row per record; postPersist
 * writes the whole workbook to the output; cleanUp closes it.
 */
package com.solnolix.etl.connector.excel;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.DataSetRecord;
import com.solnolix.etl.common.FieldDef;
import com.solnolix.etl.connector.BaseDataSetConnector;
import com.solnolix.etl.connector.ConnectorResult;
import com.solnolix.etl.connector.DataSetConnector;
import com.solnolix.etl.connector.FileConnectorResource;
import com.solnolix.etl.connector.json.JsonConnector;
import com.solnolix.etl.driver.Driver;
import com.solnolix.etl.resource.EtlResource;
import com.solnolix.etl.sql.util.SqlUtils;
import com.solnolix.resource.Resource;
import com.solnolix.util.Utils;
import com.solnolix.util.log.EtlLogger;
import com.solnolix.util.log.Logger;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.WorkbookUtil;

/**
 * Reads and writes a worksheet of an Excel 1997-2003 workbook (".xls"); reads the 2007 format
 * too. The first row holds the field names unless the parameters say otherwise; the type of a
 * field read is the one of its cells.
 */
public class ExcelConnector extends BaseDataSetConnector
        implements DataSetConnector<ExcelConnectorParams, ConnectorResult> {

    @Override
    public ExcelConnectorParams getDataSetConnectorParams() {
        // The extension is passed with its leading dot, for example ".xls".
        return new ExcelConnectorParams("." + getExt());
    }

    public String getName() {
        return "Excel 1997-2003";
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
        return "com/solnolix/etl/connector/excel/excel_config.xml";
    }

    public String getExt() {
        return "xls";
    }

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
        return false;
    }

    public boolean supportsNested() {
        return false;
    }

    public boolean supportsWriteStreaming() {
        return false;
    }

    /**
     * @return a new, empty workbook of the format.
     */
    protected Workbook createWorkbook() {
        // Each persist writes whatever workbook this returns, so a subclass can override it to
        // produce another format.
        return new HSSFWorkbook();
    }

    /**
     * @return the worksheet of the name, else the one named after the data set, else the first;
     * null if there is none.
     */
    public static Sheet getSheet(final Workbook workbook, final String sheetName, final String dataSetName) {
        // With a sheet name given, only that name is looked up, and a missing sheet yields null
        // rather than a fallback to the other rules.
        if (!Utils.isNothing(sheetName))
            return workbook.getSheet(sheetName);

        // The data set name is matched case-insensitively, and the first matching sheet wins.
        for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
            if (workbook.getSheetName(i).equalsIgnoreCase(dataSetName))
                return workbook.getSheetAt(i);
        }

        return workbook.getNumberOfSheets() > 0 ? workbook.getSheetAt(0) : null;
    }

    // ------------------------------------------------------------------ reading

    @Override
    public ConnectorResult populate(final ExcelConnectorParams params, final DataSet dataSet, final Driver driver)
            throws Exception {
        // The callback returns a failure result when the workbook has no usable sheet and null
        // after a successful read.
        return populateFile(params, dataSet, driver, null, (input, theDriver) -> {
            // The workbook is closed by try-with-resources, and the finally block closes the input
            // even when reading throws.
            try (Workbook workbook = openWorkbook(input.getFile(), params.getInputStream())) {
                final Sheet sheet = getSheet(workbook, params.getSheetName(), dataSet.getName());

                if (sheet == null)
                    return failure(params, FileConnectorResource.VALIDATION_ERROR_NO_DATA.getValue());

                read(sheet, dataSet, theDriver, params);
            } finally {
                closeInput(params);
            }

            return null;
        });
    }

    /**
     * Opens a workbook of either format from the file or, without one, the stream.
     */
    public static Workbook openWorkbook(final File file, final InputStream inputStream) throws Exception {
        // The file is opened read-only with no password, and WorkbookFactory picks the .xls or
        // .xlsx reader from the content, which is why the 2007 format can be read too.
        return file != null ? WorkbookFactory.create(file, null, true) : WorkbookFactory.create(inputStream);
    }

    private void read(final Sheet sheet, final DataSet dataSet, final Driver driver, final ExcelConnectorParams params)
            throws Exception {
        final DataFormatter formatter = new DataFormatter();
        // Maps a column index to true once a non-empty value has set that column's type; columns
        // never entered here become VARCHAR after the loop.
        final Map<Integer, Boolean> types = new HashMap<Integer, Boolean>();

        // Without a names row, fields come only from addFields with an empty name list, so they
        // are named column1, column2 and so on.
        boolean namesRead = !params.isFirstRow();
        int index = 0;

        // Math.max keeps the loop from starting at a negative row number.
        for (int r = Math.max(sheet.getFirstRowNum(), 0); r <= sheet.getLastRowNum(); r++) {
            final Row row = sheet.getRow(r);

            // Rows that are missing or hold no cells are skipped, so the names row is the first
            // row that has cells, not necessarily sheet row 0.
            if (row == null || row.getLastCellNum() <= 0)
                continue;

            // getLastCellNum is one past the last cell index, so gaps inside a row are read as
            // null cells.
            final int cells = row.getLastCellNum();

            if (!namesRead) {
                final List<String> names = new ArrayList<String>();

                for (int c = 0; c < cells; c++)
                    names.add(row.getCell(c) != null ? formatter.formatCellValue(row.getCell(c)) : null);

                addFields(dataSet, params, names, names.size());
                namesRead = true;

                continue;
            }

            final Object[] values = new Object[cells];
            boolean empty = true;

            for (int c = 0; c < cells; c++) {
                values[c] = getValue(row.getCell(c), params);
                // A row counts as empty only when every cell yields null, such as blanks, errors
                // or "null" text under convertNull.
                empty = empty && values[c] == null;
            }

            if (empty)
                continue;

            // The limit is checked only for non-empty rows and before adding, and a negative limit
            // means no limit; with maxRows 2 the third non-empty data row ends the loop.
            if (params.getMaxRows() >= 0 && dataSet.getAddedRecords() >= params.getMaxRows())
                break;

            // A row wider than the names row adds unnamed fields; with three names and a five-cell
            // row, fields column4 and column5 are added.
            if (dataSet.getFieldCount() < cells)
                addFields(dataSet, params, new ArrayList<String>(), cells);

            // The record index is 1-based and counts only records actually added.
            index++;

            addRecord(dataSet, driver, params, types, values, index);
        }

        // A column whose cells were all empty still needs a type, so it defaults to VARCHAR.
        for (int col = 0; col < dataSet.getFieldCount(); col++) {
            if (!types.containsKey(col)) {
                dataSet.getFieldDef(col).setSqlDataType(Types.VARCHAR);
                dataSet.getFieldDef(col).setNativeDataType(driver.getType(new FieldDef(Types.VARCHAR, null), null, null));
            }
        }
    }

    /**
     * Adds fields up to count, named by the names from the current field count on; fields without a name are
     * "column" plus their number, duplicate names get a number.
     */
    private static void addFields(final DataSet dataSet, final ExcelConnectorParams params, final List<String> names,
                                  final int count) {
        // Starting at the current field count keeps existing fields and adds only the missing
        // positions.
        for (int col = dataSet.getFieldCount(); col < count; col++) {
            // Only positions covered by the names list take a name from it; later positions get
            // the generated name.
            String name = col < names.size() ? Utils.makeString(names.get(col)).trim() : null;

            if (Utils.isNothing(name))
                name = "column" + (col + 1);

            if (params.isConvertNameToSqlName())
                name = SqlUtils.getValidSqlName(name, "", true, new String[]{"\n", "\r"});

            String theName = name;

            // Uniqueness is tested on the upper-cased name, so "Id" and "ID" collide; for three
            // "Id" columns the suffix goes on the base name, giving Id, Id1, Id2.
            for (int ind = 1; dataSet.getFieldDef(theName.toUpperCase()) != null; ind++)
                theName = name + ind;

            final FieldDef fieldDef = new FieldDef();
            // The upper-case name is used for lookups, while the real name keeps the original case
            // for output.
            fieldDef.setName(theName.toUpperCase());
            fieldDef.setRealName(theName);

            dataSet.addField(fieldDef);
        }
    }

    /**
     * @return the value of the cell: a Timestamp for dates, a Long for whole numbers, a BigDecimal
     * for other numbers, a Boolean, a String, or null for blank cells and errors.
     */
    private static Object getValue(final Cell cell, final ExcelConnectorParams params) {
        if (cell == null)
            return null;

        CellType type = cell.getCellType();

        // Formula cells are not evaluated; the cached result type is used, and an error result
        // falls through to null.
        if (type == CellType.FORMULA)
            type = cell.getCachedFormulaResultType();

        switch (type) {
            case NUMERIC: {
                // Dates are stored as numbers in a date-formatted cell, so the format check must
                // come before reading the cell as a number.
                if (DateUtil.isCellDateFormatted(cell))
                    return new Timestamp(cell.getDateCellValue().getTime());

                final double number = cell.getNumericCellValue();

                // Below 9.0E15 a double with no fraction holds an exact integer, so 3.0 becomes
                // Long 3, while 2.5 or 1.0E16 becomes a BigDecimal.
                if (number == Math.rint(number) && Math.abs(number) < 9.0E15)
                    return (long) number;

                return BigDecimal.valueOf(number);
            }
            case BOOLEAN:
                return cell.getBooleanCellValue();
            case STRING: {
                String text = cell.getStringCellValue();

                // The order matters: trimming comes before the "null" and empty tests, so "  "
                // with trim and nullIfEmpty set becomes null.
                if (params.isTrimValue())
                    text = text.trim();

                if (params.isConvertNull() && "null".equalsIgnoreCase(text))
                    return null;

                return text.isEmpty() && params.isNullIfEmpty() ? null : text;
            }
            // Blank, error and any other cell types read as null.
            default:
                return null;
        }
    }

    /**
     * Maps the classes getValue produces to SQL types; a Timestamp matches Date and so maps to
     * TIMESTAMP.
     */
    private static int getType(final Object value) {
        if (value instanceof Long)
            return Types.BIGINT;

        if (value instanceof BigDecimal)
            return Types.NUMERIC;

        if (value instanceof Date)
            return Types.TIMESTAMP;

        if (value instanceof Boolean)
            return Types.BOOLEAN;

        return Types.VARCHAR;
    }

    /**
     * @return the type of a field holding values of both types: the type when they are equal,
     * NUMERIC for two kinds of numbers, else VARCHAR.
     */
    private static int merge(final int type1, final int type2) {
        if (type1 == type2)
            return type1;

        // For example, BIGINT with NUMERIC gives NUMERIC, BIGINT with VARCHAR gives VARCHAR, and
        // TIMESTAMP with BOOLEAN gives VARCHAR.
        final boolean numbers = (type1 == Types.BIGINT || type1 == Types.NUMERIC)
                && (type2 == Types.BIGINT || type2 == Types.NUMERIC);

        return numbers ? Types.NUMERIC : Types.VARCHAR;
    }

    private void addRecord(final DataSet dataSet, final Driver driver, final ExcelConnectorParams params,
                           final Map<Integer, Boolean> types, final Object[] values, final int index) throws Exception {
        final DataSetRecord record = new DataSetRecord();

        for (int col = 0; col < dataSet.getFieldCount(); col++) {
            final FieldDef fieldDef = dataSet.getFieldDef(col);
            // A row shorter than the field list is padded with nulls, so every record has one
            // value per field.
            final Object value = col < values.length ? values[col] : null;

            // An empty string reaches this point only when nullIfEmpty is off, and like null it
            // leaves the column type unchanged.
            if (value != null && !"".equals(value)) {
                // The first non-empty value sets the type, and later values merge with it; a
                // column holding 1, then 2.5, then "x" moves from BIGINT to NUMERIC to VARCHAR.
                final int type = !types.containsKey(col) ? getType(value) :
                        merge(fieldDef.getSqlDataType(), getType(value));

                // The native type is asked of the driver only when the SQL type is first set or
                // changes.
                if (!types.containsKey(col) || type != fieldDef.getSqlDataType()) {
                    fieldDef.setSqlDataType(type);
                    fieldDef.setNativeDataType(driver.getType(new FieldDef(type, null), null, null));
                }

                if (value instanceof BigDecimal)
                    fieldDef.setHasDecimal(true);

                // The field size grows to the length of the longest string seen in the column.
                if (value instanceof String && ((String) value).length() > fieldDef.getFieldSize())
                    fieldDef.setFieldSize(((String) value).length());

                types.put(col, true);
            }

            addValue(value, record, dataSet);

            // The callback runs for every field after its value is added, empty values included.
            if (params.getAddFieldValueCallback() != null)
                params.getAddFieldValueCallback().onAddFieldValue(dataSet, driver, record, fieldDef);
        }

        addRecordRead(params, dataSet, driver, record, index);
    }

    // ------------------------------------------------------------------ writing

    @Override
    public ConnectorResult persist(final ExcelConnectorParams params, final DataSet dataSet, final Driver driver)
            throws Exception {
        return persistFile(params, dataSet, driver);
    }

    /**
     * Opens the output, makes the workbook with its worksheet and writes the row of names.
     */
    @Override
    public void prePersist(final ExcelConnectorParams params, final DataSet dataSet, final Driver driver)
            throws Exception {
        // If the output cannot be opened, the write fails with a not-supported error before any
        // workbook is made.
        if (!openOutput(params, dataSet, driver, params.getExt()))
            throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());

        final Workbook workbook = createWorkbook();
        final CreationHelper helper = workbook.getCreationHelper();
        // createSafeSheetName replaces characters Excel forbids in sheet names and shortens the
        // name to the allowed length.
        final Sheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(
                !Utils.isNothing(params.getSheetName()) ? params.getSheetName() : dataSet.getName()));

        params.setWorkbook(workbook);
        params.setSheet(sheet);
        params.setRowIndex(0);
        params.setDateStyle(workbook.createCellStyle());
        // One cell style is created per workbook and shared by every date cell; without a format
        // set, "yyyy-mm-dd hh:mm:ss" is used.
        params.getDateStyle().setDataFormat(helper.createDataFormat().getFormat(
                !Utils.isNothing(params.getDateTimeFormat()) ? params.getDateTimeFormat() : "yyyy-mm-dd hh:mm:ss"));

        if (params.isFirstRow()) {
            final Row row = sheet.createRow(0);
            int cell = 0;

            // Only visible fields get a cell and the cell index is packed, so hidden fields leave
            // no gaps; inlinePersist skips the same fields so the columns line up.
            for (int col = 0; col < dataSet.getFieldCount(); col++) {
                if (dataSet.getFieldDef(col).isVisible())
                    row.createCell(cell++).setCellValue(dataSet.getFieldDef(col).getNameToPersist());
            }

            // Data rows start at row 1 after the names row, otherwise at row 0.
            params.setRowIndex(1);
        }

        params.setPrePersistOccured(true);
    }

    @Override
    public void inlinePersist(final ExcelConnectorParams params, final DataSet dataSet, final Driver driver,
                              final DataSetRecord record, final int row, final int records) throws Exception {
        // A null record writes nothing and leaves the row counter unchanged.
        if (record == null)
            return;

        final Row sheetRow = params.getSheet().createRow(params.getRowIndex());
        int cellIndex = 0;

        // The counter moves on before the cells are filled, so the next call gets a fresh row even
        // if this one throws.
        params.setRowIndex(params.getRowIndex() + 1);

        for (int col = 0; col < dataSet.getFieldCount(); col++) {
            final FieldDef fieldDef = dataSet.getFieldDef(col);

            if (!fieldDef.isVisible())
                continue;

            final Object value = col < record.size() ? record.get(col) : null;
            final Cell cell = sheetRow.createCell(cellIndex++);

            if (value == null)
                cell.setBlank();
            else if (value instanceof Number)
                cell.setCellValue(((Number) value).doubleValue());
            else if (value instanceof Date) {
                cell.setCellValue((Date) value);
                // Without the date style the cell would show only the raw serial number rather
                // than a date.
                cell.setCellStyle(params.getDateStyle());
            } else if (value instanceof Boolean)
                cell.setCellValue((Boolean) value);
            else if (value instanceof DataSet)
                cell.setCellValue(JsonConnector.asString((DataSet) value, driver));
            else
                cell.setCellValue(dataSet.encode(fieldDef, value, driver, params.getParams(),
                        SqlUtils.isBlob(fieldDef.getSqlDataType()), params.isBooleanAsNumber()));
        }

        // Progress is logged when row is a multiple of the log step; with a step of 100 it logs at
        // rows 0, 100, 200 and so on.
        if (row >= 0 && records >= 0 && !params.isSilent() && params.getLogStep() > 0 && row % params.getLogStep() == 0)
            Logger.log(0, EtlLogger.class, dataSet.getName() + ": " + EtlResource.PERSITING_RECORD.getValue() + row
                    + " out of " + records);
    }

    /**
     * Writes the workbook to the output and hands the output over.
     */
    @Override
    public void postPersist(final ExcelConnectorParams params, final DataSet dataSet, final Driver driver)
            throws Exception {
        if (params.getWorkbook() != null) {
            // The workbook reaches the output only here; until then every row stays in memory,
            // matching supportsWriteStreaming returning false.
            params.getWorkbook().write(params.getOutputStream());
            params.getOutputStream().flush();
        }

        basePostPersist(params, dataSet, driver);
    }

    @Override
    public void cleanUp(final ExcelConnectorParams params, final DataSet dataSet, final Driver driver)
            throws Exception {
        // The finally block clears the workbook state and closes the output even when closing the
        // workbook throws.
        try {
            if (params.getWorkbook() != null)
                params.getWorkbook().close();
        } finally {
            params.setWorkbook(null);
            params.setSheet(null);
            params.setDateStyle(null);

            closeOutput(params);
        }
    }

    @Override
    public ConnectorResult writeMetaData(final ExcelConnectorParams params, final DataSet dataSet, final Driver driver)
            throws Exception {
        // This connector writes no metadata, so an empty result is returned.
        return new ConnectorResult();
    }
}
