package com.solnolix.etl.metadata.excel;

import com.solnolix.etl.connector.excel.ExcelConnector;
import com.solnolix.etl.connector.excel.ExcelXlsxConnector;

/**
 * Metadata of Excel 2007 files: the data sets of a file are its worksheets.
 */
public class ExcelXlsxFileMetadata extends ExcelFileMetadata {
    @Override
    public String getName() {
        return "Excel 2007 Files";
    }

    @Override
    protected ExcelConnector getConnector() {
        return new ExcelXlsxConnector();
    }
}
