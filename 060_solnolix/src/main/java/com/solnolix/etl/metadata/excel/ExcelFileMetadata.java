/*
 * Lists the worksheets of an Excel workbook as table records and describes the columns of one
 * worksheet. A worksheet list comes either from a stream or from a path: a local file is opened
 * directly, otherwise a copy of the connection's alias is pointed at the path and
 * CommonEtlUtils.processFiles runs a callback that opens the file through its IO processor and
 * reuses the stream overload. Column description configures the connector from the alias, reads a
 * single row and picks the worksheet from the pattern when it contains '#'.
 */
package com.solnolix.etl.metadata.excel;

import com.solnolix.config.SystemConfig;
import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.CommonEtlUtils;
import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.DataSetRecord;
import com.solnolix.etl.common.IoProcessorCallable;
import com.solnolix.etl.connector.excel.ExcelConnector;
import com.solnolix.etl.connector.excel.ExcelConnectorParams;
import com.solnolix.etl.metadata.FileMetadata;
import com.solnolix.util.FileUtils;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.Utils;

import java.io.File;
import java.io.InputStream;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * Metadata of Excel 1997-2003 files: the data sets of a file are its worksheets.
 */
public class ExcelFileMetadata extends FileMetadata {
    @Override
    public String getName() {
        return "Excel 1997-2003 Files";
    }

    @Override
    public String getIconPath() {
        return "com/solnolix/etl/metadata/excel/images/excel_logo.png";
    }

    /**
     * @return the connector of the format.
     */
    protected ExcelConnector getConnector() {
        return new ExcelConnector();
    }

    /**
     * @return "tables": a record per worksheet of the workbook in the stream, with the file (File)
     * and the worksheet (Name, the key).
     */
    @Override
    public DataSet getTablesByType(final InputStream inputStream, final String name, final String tableName,
                                   final String types) throws Exception {
        // The workbook is opened from the stream alone; try-with-resources closes it once the
        // sheet names have been copied into plain records.
        try (Workbook workbook = ExcelConnector.openWorkbook(null, inputStream)) {
            return getSheets(workbook, name);
        }
    }

    /**
     * @return the worksheets of the file (a local file or a file of the connection).
     */
    @Override
    public DataSet getTablesByType(final String catalog, final String schema, final String pattern,
                                   final String type) throws Exception {
        // The catalog carries the file path, resolved against the application folders before the
        // local existence check.
        final String fileName = SystemConfig.instance().getPathUsingAppFolders(catalog);

        if (FileUtils.fileExistsAndNotDir(fileName)) {
            try (Workbook workbook = ExcelConnector.openWorkbook(new File(fileName), null)) {
                return getSheets(workbook, catalog);
            }
        }

        final Alias alias = getAlias();

        // Without an alias a non-local file cannot be reached, so the result is null rather than
        // an empty data set.
        if (alias == null)
            return null;

        // A one-element array lets the anonymous callable hand its result out, since captured
        // locals must be effectively final.
        final DataSet[] ret = new DataSet[1];

        final IoProcessorCallable callable = new IoProcessorCallable() {
            @Override
            public Boolean call() throws Exception {
                try (InputStream in = getIoProcessor().get(FilenameUtils.getFullPath(getUrlPath().getValue()),
                        FilenameUtils.getName(getUrlPath().getValue()))) {
                    // A null stream leaves ret[0] null, so the method returns null for a missing
                    // file.
                    if (in == null)
                        return true;

                    ret[0] = getTablesByType(in, catalog, null, null);
                }

                return false;
            }
        };

        // The alias is copied so that setting the URL to the file path leaves the shared alias
        // unchanged.
        final Alias fileAlias = alias.copy(alias.getName());

        fileAlias.setUrl(catalog);

        try {
            CommonEtlUtils.processFiles(fileAlias, callable, false, true, false, null, null);
        } finally {
            // The processor exists only once processFiles has run the callable, hence the null
            // check; finally disconnects it even when processing throws.
            if (callable.getIoProcessor() != null)
                callable.getIoProcessor().disconnect();
        }

        return ret[0];
    }

    private DataSet getSheets(final Workbook workbook, final String fileName) {
        final DataSet ret = newTables();

        // One record per sheet in index order, e.g. file x.xls with sheets A and B gives (x.xls,
        // A) then (x.xls, B).
        for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
            final DataSetRecord record = new DataSetRecord();

            record.add(fileName);
            record.add(workbook.getSheetName(i));

            ret.addRecord(record);
        }

        return ret;
    }

    /**
     * Columns of a worksheet: the last part of the pattern names the worksheet (the first one
     * without).
     */
    @Override
    public DataSet getTableColumns(final String catalog, final String schema, final String pattern,
                                   final String type) throws Exception {
        final Alias alias = getAlias();

        if (alias == null)
            return null;

        final ExcelConnector connector = getConnector();
        final ExcelConnectorParams params = connector.getDataSetConnectorParams();

        params.init(alias);
        params.setMaxRows(1);

        // Without '#' the sheet name stays null, no sheet is set on the params and the data set is
        // named from the file instead.
        final String sheetName = pattern != null && pattern.contains("#") ? getObjectName(pattern) : null;

        if (!Utils.isNothing(sheetName))
            params.setSheetName(sheetName);

        final DataSet dataSet = new DataSet();

        dataSet.setName(!Utils.isNothing(sheetName) ? sheetName : getDataSetName(catalog));
        dataSet.setOwnerName(catalog);

        // The inner getColumns reads through the configured connector; the outer one turns its
        // result into the returned data set.
        return getColumns(getColumns(alias, dataSet, params, connector));
    }
}
