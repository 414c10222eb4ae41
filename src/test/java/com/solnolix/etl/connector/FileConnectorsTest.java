/*
 * Checks the file connectors by running scenarios through EtlTestSupport.run: a table in an H2
 * database in memory is written to a file through a connector, then read back into another
 * database, and the rows are compared as "|"-joined text. Some tests instead write Avro or Parquet
 * files with the plain libraries and read them through the connector, or call a connector through
 * the ConnectorService without a scenario. The helpers h2 and file always name their connections
 * "db" and "file", which are the connection names the scenarios use.
 */
package com.solnolix.etl.connector;

import com.solnolix.etl.EtlTestSupport;
import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.connector.service.ConnectorRequest;
import com.solnolix.etl.connector.service.ConnectorService;
import com.solnolix.etl.connector.xml.XmlObjectStreamingConnector;
import com.solnolix.etl.core.engine.EtlResponse;
import com.solnolix.service.ServiceFactory;
import org.apache.avro.Conversions;
import org.apache.avro.data.TimeConversions;
import org.apache.avro.Schema;
import org.apache.avro.file.DataFileStream;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.parquet.avro.AvroParquetWriter;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.io.LocalOutputFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.List;

import static com.solnolix.etl.EtlTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

/**
 * The file formats, run as a scenario runs them: a table is written to a file through the
 * connector of the file connection and read back into another database.
 */
class FileConnectorsTest {
    /**
     * Avro schema for the Parquet round trip; field names are upper case to match the columns H2
     * reports, each field may be null, and MADE is a string, so the date is written as text.
     */
    static final String PARQUET_SCHEMA = "{\"type\":\"record\",\"name\":\"items\",\"fields\":["
            + "{\"name\":\"ID\",\"type\":[\"null\",\"int\"]},{\"name\":\"LABEL\",\"type\":[\"null\",\"string\"]},"
            + "{\"name\":\"MADE\",\"type\":[\"null\",\"string\"]}]}";

    @TempDir
    Path dir;

    static Alias h2(final String db) {
        return EtlTestSupport.h2("db", db);
    }

    /**
     * params is the connector's parameter text, one key=value per line, or null for none.
     */
    static Alias file(final String url, final String connector, final String params) {
        final Alias alias = new Alias();
        alias.setName("file");
        alias.setUrl(url);
        alias.setConnectorClassName(connector);
        alias.setTransport("com.solnolix.io.FileProcessor");
        alias.setParams(params);
        return alias;
    }

    /**
     * sql is the whole extract fragment, empty when a file connection is read as a whole; the
     * destination is always named items with metadata true.
     */
    static EtlResponse run(final String source, final String sql, final String dest, final Alias... aliases)
            throws Exception {
        return EtlTestSupport.run("<scenario><name>s</name><sources><source><name>items</name><extract><connection>"
                + source + "</connection>" + sql + "</extract></source></sources><destinations><destination><name>items</name>"
                + "<metadata>true</metadata><load><connection>" + dest + "</connection></load></destination>"
                + "</destinations></scenario>", aliases);
    }

    /**
     * The delimiter is ";" because parameter values contain commas; "\\n" stays a backslash and an
     * n in the annotation and becomes a real line break at the replace below, and an empty value
     * after ";" gives params null.
     */
    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = ';', value = {
            "text.TextConnector;fieldlengths=4,10,12\\nfirstrow=false",
            "text.KeyValueConnector;nullifempty=true",
            "excel.ExcelConnector;",
            "excel.ExcelXlsxConnector;",
            "parquet.ParquetConnector;",
            "json.JsonDatasetConnector;",
            "xml.XmlConnector;"})
    void writesTableToFileAndReadsItBack(final String connector, final String params) throws Exception {
        // One database per connector, named from its hash code without a sign, so the runs of this
        // test do not share tables.
        final String db = "fc" + Math.abs(connector.hashCode());
        // The label "pen=blue" holds an "=", which a key=value format must not split, and row 2
        // has all columns null.
        sql(db, "create table items(id int, label varchar(20), made date)",
                "insert into items values(1,'pen=blue','2024-01-02'),(2,null,null)");
        final Alias file = file(dir.resolve("items.out").toString(), "com.solnolix.etl.connector." + connector,
                params == null ? null : params.replace("\\n", "\n"));
        // Parquet needs its schema, given as the connection's init SQL.
        if (connector.startsWith("parquet"))
            file.setInitSql(PARQUET_SCHEMA);

        final EtlResponse out = run("db", "<sql>select * from items order by id</sql>", "file", h2(db), file);
        assertEquals(0, out.getRetCode(), String.valueOf(out.getException()));

        // The same file alias now serves as source, and a fresh database receives the rows.
        final EtlResponse in = run("file", "", "db", file, h2(db + "back"));
        assertEquals(0, in.getRetCode(), String.valueOf(in.getException()));
        final List<String> rows = sql(db + "back", "select * from items order by 1");
        // fixed width text has no null: an empty text field reads as an empty string
        assertEquals(List.of("1|pen=blue|2024-01-02", connector.equals("text.TextConnector") ? "2||null" : "2|null|null"),
                rows.stream().map(row -> row.replace(" 00:00:00", "")).toList());
    }

    @Test
    void avroFileTakesDateAndDecimalTypesOfSchemaAndNeedsSchema() throws Exception {
        // One row: a date, 18.75 with scale 2, and 2.5.
        sql("avroout", "create table items(made date, price decimal(8,2), rate decimal(9,4))",
                "insert into items values('2024-01-02',18.75,2.5)");
        final Alias file = file(dir.resolve("items.avro").toString(), "com.solnolix.etl.connector.parquet.ParquetConnector",
                "filetype=avro");
        // The schema makes MADE an Avro date, PRICE a decimal(8,2) stored as bytes and RATE a
        // double.
        file.setInitSql("{\"type\":\"record\",\"name\":\"items\",\"fields\":[{\"name\":\"MADE\",\"type\":"
                + "[\"null\",{\"type\":\"int\",\"logicalType\":\"date\"}]},{\"name\":\"PRICE\",\"type\":[\"null\","
                + "{\"type\":\"bytes\",\"logicalType\":\"decimal\",\"precision\":8,\"scale\":2}]},"
                + "{\"name\":\"RATE\",\"type\":[\"null\",\"double\"]}]}");

        final EtlResponse out = run("db", "<sql>select * from items</sql>", "file", h2("avroout"), file);

        assertEquals(0, out.getRetCode(), String.valueOf(out.getException()));
        // Without these conversions the reader returns the date as an int and the decimal as
        // bytes; with them it returns LocalDate and BigDecimal.
        final GenericData model = new GenericData();
        model.addLogicalTypeConversion(new Conversions.DecimalConversion());
        model.addLogicalTypeConversion(new TimeConversions.DateConversion());
        try (DataFileStream<GenericRecord> avro = new DataFileStream<>(Files.newInputStream(dir.resolve("items.avro")),
                new GenericDatumReader<>(null, null, model))) {
            final GenericRecord record = avro.next();
            assertEquals(List.of(LocalDate.of(2024, 1, 2), new BigDecimal("18.75"), 2.5),
                    List.of(record.get("MADE"), record.get("PRICE"), record.get("RATE")));
        }
        // The same alias with no schema must make the write fail; the message starts with the
        // destination name "items".
        file.setInitSql(null);
        final EtlResponse noSchema = run("db", "<sql>select * from items</sql>", "file", h2("avroout"), file);
        assertEquals("items: " + ConnectorResource.VALIDATION_ERROR_SCHEMA_NOT_SPECIFIED.getValue(),
                noSchema.getException().getMessage());
    }

    /** A file that the plain Avro or Parquet library wrote, read through the connector into a table. */
    @ParameterizedTest
    @ValueSource(strings = {"avro", "parquet"})
    void logicalTypesOfAFileReadAsDecimalDateAndTimestamp(final String type) throws Exception {
        // Two decimals, one as bytes and one as a 4-byte fixed of scale 3, a non-null date, and a
        // timestamp in microseconds that may be null.
        final Schema schema = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"items\",\"fields\":["
                + "{\"name\":\"PRICE\",\"type\":[\"null\",{\"type\":\"bytes\",\"logicalType\":\"decimal\","
                + "\"precision\":8,\"scale\":2}]},{\"name\":\"RATE\",\"type\":{\"type\":\"fixed\",\"name\":\"rate\","
                + "\"size\":4,\"logicalType\":\"decimal\",\"precision\":8,\"scale\":3}},"
                + "{\"name\":\"MADE\",\"type\":{\"type\":\"int\",\"logicalType\":\"date\"}},"
                + "{\"name\":\"AT\",\"type\":[\"null\",{\"type\":\"long\",\"logicalType\":\"timestamp-micros\"}]}]}");
        final GenericData model = new GenericData();
        model.addLogicalTypeConversion(new Conversions.DecimalConversion());
        model.addLogicalTypeConversion(new TimeConversions.DateConversion());
        model.addLogicalTypeConversion(new TimeConversions.TimestampMicrosConversion());
        final GenericRecord record = new GenericData.Record(schema);
        record.put("PRICE", new BigDecimal("18.75"));
        // Scale 3 makes the unscaled value -3125, which fits the 4 bytes and checks that a
        // negative fixed decimal keeps its sign.
        record.put("RATE", new BigDecimal("-3.125"));
        record.put("MADE", LocalDate.of(2024, 1, 2));
        // Six fraction digits check that the timestamp keeps its microseconds.
        record.put("AT", Timestamp.valueOf("2024-01-02 10:20:30.123456").toInstant());
        final Path path = dir.resolve("items." + type);
        if (type.equals("avro"))
            try (DataFileWriter<GenericRecord> avro = new DataFileWriter<>(new GenericDatumWriter<>(schema, model))) {
                avro.create(schema, path.toFile()).append(record);
            }
        else
            try (ParquetWriter<GenericRecord> parquet = AvroParquetWriter.<GenericRecord>builder(new LocalOutputFile(path))
                    .withSchema(schema).withDataModel(model).build()) {
                parquet.write(record);
            }

        // Reading needs no schema: the connector takes it from the file, and filetype picks Avro
        // or Parquet.
        final EtlResponse in = run("file", "", "db", file(path.toString(), "com.solnolix.etl.connector.parquet.ParquetConnector",
                "filetype=" + type), h2("logical" + type));

        assertEquals(0, in.getRetCode(), String.valueOf(in.getException()));
        assertEquals(List.of("18.75|-3.125|2024-01-02|2024-01-02 10:20:30.123456"),
                sql("logical" + type, "select * from items"));
    }

    @Test
    void xmlConnectorReadsRecordsTheXPathOfTheConnectionSelects() throws Exception {
        final Path xml = dir.resolve("orders.xml");
        // Three orders with totals 4, 9 and 12.
        Files.writeString(xml, "<shop><orders><order><id>1</id><total>4</total></order><order><id>2</id><total>9</total>"
                + "</order><order><id>3</id><total>12</total></order></orders></shop>");

        final Alias file = file(xml.toString(), "com.solnolix.etl.connector.xml.XmlObjectConnector", null);
        // The XPath in the init SQL keeps only orders with total above 5, so ids 2 and 3 are
        // loaded and order 1 is not.
        file.setInitSql("/shop/orders/order[total > 5]");

        final EtlResponse in = run("file", "", "db", file, h2("xpathin"));

        assertEquals(0, in.getRetCode(), String.valueOf(in.getException()));
        assertEquals(List.of("2|9", "3|12"), sql("xpathin", "select id, total from items order by 1"));
    }

    @Test
    void jsonObjectsWithKeysOfTheirOwnAreWrittenBack() throws Exception {
        final String connector = "com.solnolix.etl.connector.json.JsonConnector";
        // The second object has a name key the first one lacks.
        final Path json = Files.writeString(dir.resolve("a.json"), "[{\"id\":1},{\"id\":2,\"name\":\"x\"}]");
        final Alias out = file(dir.resolve("b.json").toString(), connector, null);
        // Renamed because file always names the alias "file", and the source file uses that name.
        out.setName("out");

        final EtlResponse res = run("file", "", "out", file(json.toString(), connector, null), out);

        assertEquals(0, res.getRetCode(), String.valueOf(res.getException()));
        // The first object is written with "name": null, so every object carries the keys of all
        // records, with no whitespace added.
        assertEquals("[{\"id\":1,\"name\":null},{\"id\":2,\"name\":\"x\"}]", Files.readString(dir.resolve("b.json")));
    }

    @Test
    void jsonNumbersWithAFractionKeepItInTheCreatedColumn() throws Exception {
        final Path json = Files.writeString(dir.resolve("prices.json"), "[{\"id\":1,\"price\":18.75},{\"id\":2,\"price\":9.10}]");

        final EtlResponse in = run("file", "", "db", file(json.toString(), "com.solnolix.etl.connector.json.JsonConnector",
                null), h2("jsonin"));

        assertEquals(0, in.getRetCode(), String.valueOf(in.getException()));
        // Casting to decimal(9,2) shows 9.10 came in with its fraction, not as an integer.
        assertEquals(List.of("1|18.75", "2|9.10"), sql("jsonin", "select id, cast(price as decimal(9,2)) from items order by 1"));
    }

    @Test
    void clobConnectorReadsWholeFileAsOneValue() throws Exception {
        final Path note = dir.resolve("note.txt");
        // The text holds a line break and a comma, which must not split it into records or fields.
        Files.writeString(note, "first line\nsecond, line\n");

        // columnname=body names the single column that receives the whole file.
        final EtlResponse in = run("file", "", "db", file(note.toString(),
                "com.solnolix.etl.connector.text.ClobConnector", "columnname=body"), h2("clobin"));

        assertEquals(0, in.getRetCode(), String.valueOf(in.getException()));
        assertEquals(List.of("first line\nsecond, line\n"), sql("clobin", "select body from items"));
    }

    @Test
    void streamingXmlConnectorReadsRepeatedElementsAsNestedDataSet() throws Exception {
        final Path xml = dir.resolve("order.xml");
        Files.writeString(xml, "<order><id>7</id><line><sku>a</sku></line><line><sku>b</sku></line></order>");
        final XmlObjectStreamingConnector reader = new XmlObjectStreamingConnector();
        final DataSetConnectorParams params = reader.getDataSetConnectorParams();
        // The connector's parameters are set from a file alias directly, without a connector class
        // name, because no scenario runs here.
        params.init(file(xml.toString(), null, null));

        final DataSet order = ServiceFactory.getService(ConnectorService.class).populateDataSet(
                new ConnectorRequest(null, 0, reader, null, params, "order", null));

        assertEquals(1, order.getRecordCount());
        // The id is read as a Number because its exact numeric type is left to the connector.
        assertEquals(7, ((Number) order.getFieldValue(0, 0)).intValue());
        // The repeated line elements become one field holding a nested data set with one record
        // per line.
        final DataSet lines = assertInstanceOf(DataSet.class, order.getFieldValue(0, 1));
        assertEquals(2, lines.getRecordCount());
    }
}
