package com.solnolix.etl.connector.excel;

import com.solnolix.cache.CacheProvider;
import com.solnolix.etl.common.Alias;
import com.solnolix.etl.connector.DataSetConnectorParams;
import com.solnolix.etl.connector.FileConnectorParams;
import com.solnolix.etl.driver.Driver;
import com.solnolix.util.ObjectStorage;
import com.solnolix.util.Utils;

import java.util.Map;
import java.util.Properties;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Settings of the Excel connectors: the worksheet (sheetname; by default the one named after the
 * data set, else the first) and whether its first row holds the field names (firstrow), plus
 * those of FileConnectorParams. init(ObjectStorage) reads the names with the prefix "excel".
 * While a data set is written the parameters hold the workbook.
 */
public class ExcelConnectorParams extends FileConnectorParams {
    public static final String PREFIX = "excel";
    public static final String SHEET_NAME_PROP = "sheetname";
    public static final String FIRST_ROW_PROP = "firstrow";

    private final String _defaultExt;

    private String _sheetName;
    private boolean _firstRow = true;

    private Workbook _workbook;
    private Sheet _sheet;
    private CellStyle _dateStyle;
    private int _rowIndex;

    /**
     * Parameters of the 1997-2003 format (".xls").
     */
    public ExcelConnectorParams() {
        this(".xls");
    }

    /**
     * @param defaultExt extension of the files, with the dot
     */
    public ExcelConnectorParams(final String defaultExt) {
        this(null, true, -1, defaultExt);
    }

    /**
     * @param cacheProvider cache to use when data is loaded into memory, or null
     * @param silent        true to print no messages while the connector runs
     * @param logStep       print a progress message every logStep records; -1 or less for none
     * @param defaultExt    extension of the files, with the dot
     */
    public ExcelConnectorParams(final CacheProvider<String, Object> cacheProvider, final boolean silent,
                                final int logStep, final String defaultExt) {
        super(cacheProvider, silent, logStep);

        _defaultExt = defaultExt;
    }

    @Override
    public DataSetConnectorParams copy() {
        final ExcelConnectorParams params = copyTo(new ExcelConnectorParams(_defaultExt));

        params.setSheetName(getSheetName());
        params.setFirstRow(isFirstRow());

        return params;
    }

    @Override
    public String getPropsHint() {
        return "Use this field to set the worksheet and other properties. Click on [...] button to open properties editor";
    }

    @Override
    public String getPropsWizardResource(final Driver driver, final String connectionDriver) {
        return "com/solnolix/etl/connector/excel/excel_props.xml";
    }

    @Override
    public void init(final Alias alias) {
        if (alias == null)
            return;

        super.init(alias);

        final Properties props = Utils.getProperties(alias.getParams());

        setSheetName(props.getProperty(SHEET_NAME_PROP));
        setFirstRow(Utils.str2Bool(props.getProperty(FIRST_ROW_PROP), true));
    }

    @Override
    public void init(final Map<String, String> props) {
        if (props == null || props.isEmpty())
            return;

        super.init(props);

        if (props.containsKey(SHEET_NAME_PROP))
            setSheetName(props.get(SHEET_NAME_PROP));

        setFirstRow(Utils.str2Bool(props.get(FIRST_ROW_PROP), isFirstRow()));
    }

    @Override
    public void init(final ObjectStorage storage) {
        if (storage == null)
            return;

        initFile(storage, PREFIX);
        setSheetName(storage.getString(PREFIX + SHEET_NAME_PROP));
        setFirstRow(Utils.str2Bool(storage.getString(PREFIX + FIRST_ROW_PROP), true));
    }

    /**
     * @return the extension of the files, with the dot.
     */
    public String getExt() {
        return _defaultExt;
    }

    /**
     * @return the worksheet to read or write, or null for the default one.
     */
    public String getSheetName() {
        return _sheetName;
    }

    public void setSheetName(final String value) {
        _sheetName = value;
    }

    /**
     * @return true if the first row holds the field names (read and written).
     */
    public boolean isFirstRow() {
        return _firstRow;
    }

    public void setFirstRow(final boolean value) {
        _firstRow = value;
    }

    public Workbook getWorkbook() {
        return _workbook;
    }

    public void setWorkbook(final Workbook value) {
        _workbook = value;
    }

    public Sheet getSheet() {
        return _sheet;
    }

    public void setSheet(final Sheet value) {
        _sheet = value;
    }

    /**
     * @return the style of the date cells written.
     */
    public CellStyle getDateStyle() {
        return _dateStyle;
    }

    public void setDateStyle(final CellStyle value) {
        _dateStyle = value;
    }

    /**
     * @return the index of the next row written.
     */
    public int getRowIndex() {
        return _rowIndex;
    }

    public void setRowIndex(final int value) {
        _rowIndex = value;
    }
}
