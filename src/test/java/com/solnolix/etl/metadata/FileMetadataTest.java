/*
 * Builds an Alias that points the file transport at a temporary folder or file, initialises a
 * Metadata with a GenericFileDriver, and checks the DataSets that getMetadataByType returns. The
 * helpers chain together: init configures the metadata, getMetadataByType is asked for the
 * "Dataset" or the "Columns" type, and column turns one column of the result into strings for
 * comparison. Each test writes its own input under the JUnit temporary directory, so the tests
 * share no files.
 */
package com.solnolix.etl.metadata;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.driver.GenericFileDriver;
import com.solnolix.etl.metadata.edi.EdifactEdiFileMetadata;
import com.solnolix.etl.metadata.excel.ExcelFileMetadata;
import com.solnolix.etl.metadata.fhir.FhirFileMetadata;
import com.solnolix.etl.metadata.hl7.Hl7FileMetadata;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The metadata of file connections as the connection tree browses it: the files of a connection,
 * the data sets of a file and the columns of a data set (read from one record by the connector
 * of the format).
 */
class FileMetadataTest {
    @TempDir
    Path dir;

    /**
     * Sets the url to the folder or file being browsed and puts format options in params, which is
     * null where the format needs none. init is called with a null first argument, and the same
     * instance is returned so that a call can follow directly.
     */
    static Metadata init(final Metadata metadata, final Path url, final String params) {
        final Alias alias = new Alias();
        alias.setName("files");
        alias.setUrl(url.toString());
        alias.setTransport("com.solnolix.io.FileProcessor");
        alias.setParams(params);
        metadata.init(null, alias, new GenericFileDriver());
        return metadata;
    }

    /**
     * Reads column col of every record as text. String.valueOf turns a null cell into "null"
     * instead of throwing, so a missing value still shows up in the assertion message.
     */
    static List<String> column(final DataSet dataSet, final int col) {
        final List<String> ret = new ArrayList<>();
        for (int row = 0; row < dataSet.getRecordCount(); row++)
            ret.add(String.valueOf(dataSet.getFieldValue(row, col)));
        return ret;
    }

    @Test
    void listsFilesOfFolderAndColumnsOfTextFile() throws Exception {
        Files.writeString(dir.resolve("orders.csv"), "id,customer,placed\n1,ann,2024-01-02\n");
        // A second file gives the folder listing more than one entry to sort and compare.
        Files.writeString(dir.resolve("notes.csv"), "text\nx\n");
        final Metadata metadata = init(new DefaultFileMetadata(), dir, null);
        final String orders = dir.resolve("orders.csv").toString();

        final List<String> files = new ArrayList<>();
        // Each top-level object is a KeyValue whose key is a path. Only the file name is kept, so
        // the assertion does not depend on where the temporary folder is.
        for (Object file : metadata.getTopLevelDbObjects())
            files.add(Path.of(String.valueOf(((com.solnolix.util.KeyValue) file).getKey())).getFileName().toString());
        // Sorting with null uses natural order, because the test does not rely on the order of the
        // listing.
        files.sort(null);

        assertEquals(List.of("notes.csv", "orders.csv"), files);
        // For "Dataset", column 1 holds the data set name. The file orders.csv gives the single
        // name orders, without its extension.
        assertEquals(List.of("orders"), column(metadata.getMetadataByType(orders, null, null, "Dataset"), 1));
        // For "Columns", the object name is the file path again, and column 0 holds the header
        // names id,customer,placed in upper case.
        assertEquals(List.of("ID", "CUSTOMER", "PLACED"), column(metadata.getMetadataByType(orders, null, orders, "Columns"), 0));
    }

    @Test
    void formatMetadataGivesColumnsOfItsMessage() throws Exception {
        final Path hl7 = Files.writeString(dir.resolve("adt.hl7"), "MSH|^~\\&|LAB|HOSP|EHR|HOSP|20240105101500||"
                + "ADT^A01^ADT_A01|MSG0001|P|2.5\rPID|1||12345^^^HOSP^MR||Doe^John||19800101|M\r");
        final Path fhir = Files.writeString(dir.resolve("patient.json"),
                "{\"resourceType\":\"Patient\",\"id\":\"p1\",\"gender\":\"male\"}");
        final Path x12 = Files.writeString(dir.resolve("po.edi"), "ISA*00*          *00*          *ZZ*SENDER         "
                + "*ZZ*RECEIVER       *240105*1015*U*00401*000000001*0*P*:~GS*PO*SENDER*RECEIVER*20240105*1015*1*X*004010~"
                + "ST*850*0001~BEG*00*SA*PO123**20240105~SE*3*0001~GE*1*1~IEA*1*000000001~");
        final Path xls = dir.resolve("book.xls");
        try (Workbook book = new HSSFWorkbook(); OutputStream out = Files.newOutputStream(xls)) {
            final Sheet sheet = book.createSheet("prices");
            sheet.createRow(0).createCell(0).setCellValue("item");
            sheet.getRow(0).createCell(1).setCellValue("price");
            sheet.createRow(1).createCell(0).setCellValue("pen");
            sheet.getRow(1).createCell(1).setCellValue(1.5);
            book.createSheet("empty");
            book.write(out);
        }

        // The expected HL7 columns are XMLNS followed by the two segments of the message in order,
        // MSH then PID.
        assertEquals(List.of("XMLNS", "MSH", "PID"), columns(new Hl7FileMetadata(), hl7, null));
        // FHIR needs params, passed as newline-separated key=value lines. The columns are the
        // top-level keys of the JSON resource, in order and upper-cased.
        assertEquals(List.of("RESOURCETYPE", "ID", "GENDER"),
                columns(new FhirFileMetadata(), fhir, "fhirversion=R4\nencodingtype=ENCODING"));
        // The X12 file is read by EdifactEdiFileMetadata. It yields the interchange header, one
        // functional group column and the trailer.
        assertEquals(List.of("ISA", "FUNCTIONALGROUP", "IEA"), columns(new EdifactEdiFileMetadata(), x12, null));

        // The workbook has two sheets. "Dataset" lists both in workbook order, including the sheet
        // with no rows. "Columns" for prices gives the cells of its first row, upper-cased.
        final Metadata excel = init(new ExcelFileMetadata(), xls, null);
        assertEquals(List.of("prices", "empty"), column(excel.getMetadataByType(xls.toString(), null, null, "Dataset"), 1));
        assertEquals(List.of("ITEM", "PRICE"), column(excel.getMetadataByType(xls.toString(), null, "prices", "Columns"), 0));
    }

    /**
     * Used for formats whose columns are asked of the file itself. The file path serves both as
     * the alias url and as the object name.
     */
    static List<String> columns(final Metadata metadata, final Path file, final String params) throws Exception {
        return column(init(metadata, file, params).getMetadataByType(file.toString(), null, file.toString(), "Columns"), 0);
    }
}
