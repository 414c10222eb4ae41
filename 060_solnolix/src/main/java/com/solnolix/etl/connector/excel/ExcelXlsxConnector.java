/*
 * Gives the Excel 2007 (.xlsx) variant of ExcelConnector its display name, its extension without a
 * dot, its configuration resource and a new empty XSSF workbook from createWorkbook. Everything
 * else is inherited.
 */
package com.solnolix.etl.connector.excel;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Reads and writes a worksheet of an Excel 2007 workbook (".xlsx").
 */
public class ExcelXlsxConnector extends ExcelConnector {
    @Override
    public String getName() {
        return "Excel 2007";
    }

    @Override
    public String getExt() {
        return "xlsx";
    }

    @Override
    public String getXmlConfigFileName() {
        return "com/solnolix/etl/connector/excel/excel_xlsx_config.xml";
    }

    @Override
    protected Workbook createWorkbook() {
        return new XSSFWorkbook();
    }
}
