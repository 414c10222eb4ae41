/*
 * Builds scenario XML as strings, runs it through EtlTestSupport.run with connection aliases whose
 * names match the scenario's connection elements, then checks the response's return code and reads
 * the destination back with EtlTestSupport.sql. Every test uses its own H2 database names, because
 * DB_CLOSE_DELAY=-1 keeps an in-memory database alive for the whole JVM, so a shared name would
 * let one test see another's tables. The helpers file and copy are static so other tests, such as
 * PostgresEtlTest, reuse copy.
 */
package com.solnolix.etl;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.core.engine.EtlFactory;
import com.solnolix.etl.core.engine.EtlResponse;
import com.solnolix.etl.core.service.EtlService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static com.solnolix.etl.EtlTestSupport.h2;
import static com.solnolix.etl.EtlTestSupport.run;
import static com.solnolix.etl.EtlTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Scenarios run the way the IDE runs them: parsed by EtlFactory, executed by the EtlService.
 */
class EtlEngineTest {
    /**
     * JUnit gives each test a fresh temporary directory; the CSV, JSON and XML files of the file
     * tests are written here.
     */
    @TempDir
    Path dir;

    /**
     * Makes a file connection: url is the file path, connector is the class that reads or writes
     * the format, and the transport is always FileProcessor.
     */
    static Alias file(final String name, final String url, final String connector) {
        final Alias alias = new Alias();
        alias.setName(name);
        alias.setUrl(url);
        alias.setConnectorClassName(connector);
        alias.setTransport("com.solnolix.io.FileProcessor");
        return alias;
    }

    /**
     * The scenario extracts every row of table through connection source, ordered by id, so table
     * must have an id column, and loads it into a destination of the same name on connection dest;
     * the destination databases these tests pass have no such table before the run.
     */
    static String copy(final String source, final String dest, final String table) {
        return "<scenario><name>copy</name><sources><source><name>" + table + "</name><extract><connection>"
                + source + "</connection><sql>select * from " + table + " order by id</sql></extract></source></sources>"
                + "<destinations><destination><name>" + table + "</name><metadata>true</metadata><load><connection>"
                + dest + "</connection></load></destination></destinations></scenario>";
    }

    @Test
    void copiesTableIntoAnotherDatabaseCreatingIt() throws Exception {
        // named like a table of H2's INFORMATION_SCHEMA, which must not count as the destination
        sql("copysrc", "create table sessions(id int primary key, name varchar(20), born date, pay decimal(10,2))",
                "insert into sessions values(1,'ann','1990-01-02',10.50),(2,'bob',null,7)");

        // "src" and "dst" are the connection names copy writes into the scenario; copysrc and
        // copydst are the H2 databases behind them.
        final EtlResponse response = run(copy("src", "dst", "sessions"), h2("src", "copysrc"), h2("dst", "copydst"));

        // Passing the exception as the message shows the engine's error when the return code is
        // not 0.
        assertEquals(0, response.getRetCode(), String.valueOf(response.getException()));
        // Rows come back joined by "|"; the null date reads as "null", and pay 7 reads as 7.00
        // because the new column keeps the scale 2 of decimal(10,2).
        assertEquals(List.of("1|ann|1990-01-02|10.50", "2|bob|null|7.00"),
                sql("copydst", "select id, name, born, pay from sessions order by id"));
    }

    @Test
    void failingSourceSqlEndsWithRetCodeAndException() throws Exception {
        final EtlResponse response = run(copy("src", "dst", "no_such_table"), h2("src", "failsrc"), h2("dst", "faildst"));

        assertNotEquals(0, response.getRetCode());
        assertNotNull(response.getException());
        // H2 folds the unquoted name to upper case in its message; upper-casing the whole message
        // keeps the check independent of the case H2 reports.
        assertTrue(response.getException().getMessage().toUpperCase().contains("NO_SUCH_TABLE"));
    }

    @Test
    void readsCsvFileThroughTextConnectorIntoTable() throws Exception {
        final Path csv = dir.resolve("cities.csv");
        // A header line, then a quoted field holding a comma, which must stay one value ("Paris,
        // FR") and not split into two columns.
        Files.writeString(csv, "id,city,people,area\n1,\"Paris, FR\",2100000,105.4\n2,Oslo,700000,454.03\n");

        // The source has no sql element: the file connection "csv" is read as a whole through
        // TextConnector.
        final EtlResponse response = run("<scenario><name>csv</name><sources><source><name>cities</name><extract>"
                        + "<connection>csv</connection></extract></source></sources><destinations><destination>"
                        + "<name>cities</name><metadata>true</metadata><load><connection>db</connection></load>"
                        + "</destination></destinations></scenario>",
                file("csv", csv.toString(), "com.solnolix.etl.connector.text.TextConnector"), h2("db", "csvdst"));

        assertEquals(0, response.getRetCode(), String.valueOf(response.getException()));
        // a decimal of the file keeps its digits in the new table
        assertEquals(List.of("1|Paris, FR|2100000|105.40", "2|Oslo|700000|454.03"),
                sql("csvdst", "select id, city, people, cast(area as decimal(10,2)) from cities order by 1"));
    }

    @Test
    void writesTableToJsonAndXmlFilesAndReadsThemBack() throws Exception {
        sql("fmtsrc", "create table items(id int, label varchar(20))", "insert into items values(1,'pen'),(2,null)");
        // The same write and read back runs once for each of the two connectors.
        for (String connector : new String[]{"com.solnolix.etl.connector.json.JsonConnector",
                "com.solnolix.etl.connector.xml.XmlObjectConnector"}) {
            // The connector's hash code gives each connector its own file in the temporary
            // directory.
            final String file = dir.resolve("items_" + connector.hashCode()).toString();
            final EtlResponse out = run(copy("db", "file", "items"), h2("db", "fmtsrc"), file("file", file, connector));
            assertEquals(0, out.getRetCode(), connector + ": " + out.getException());
            // A non-empty file shows the write produced output before it is read back.
            assertTrue(Files.size(Path.of(file)) > 0);

            // Math.abs keeps a negative hash code from putting a minus sign into the H2 database
            // name of the URL.
            final String back = "back" + Math.abs(connector.hashCode());
            final EtlResponse in = run("<scenario><name>back</name><sources><source><name>items</name><extract>"
                            + "<connection>file</connection></extract></source></sources><destinations><destination>"
                            + "<name>items</name><metadata>true</metadata><load><connection>db</connection></load>"
                            + "</destination></destinations></scenario>",
                    file("file", file, connector), h2("db", back));
            assertEquals(0, in.getRetCode(), connector + ": " + in.getException());
            // The null label of row 2 must come back as SQL null, read as "null", and not as an
            // empty string.
            assertEquals(List.of("1|pen", "2|null"), sql(back, "select * from items order by 1"), connector);
        }
    }

    @Test
    void variableFromSqlFeedsSqlTask() throws Exception {
        // Amounts 5 and 7; totals starts empty so the task's insert is its only row.
        sql("varsrc", "create table orders(id int, amount int)", "insert into orders values(1,5),(2,7)",
                "create table totals(total int)");

        // No sources: the variable TOTAL is filled by the sql on db, and the single destination's
        // sql task inserts it where {TOTAL} stands.
        final EtlResponse response = run("<scenario><name>vars</name><variables>"
                        + "<variable name=\"TOTAL\" connection=\"db\"><sql>select sum(amount) from orders</sql></variable>"
                        + "</variables><destinations><destination scope=\"single\"><name>save</name><load>"
                        + "<connection>db</connection></load><tasks><task><name>keep</name><class>sql</class>"
                        + "<connection>db</connection><sql>insert into totals values({TOTAL})</sql></task></tasks>"
                        + "</destination></destinations></scenario>", h2("db", "varsrc"));

        assertEquals(0, response.getRetCode(), String.valueOf(response.getException()));
        // 5 + 7 = 12, so exactly one row holding 12 shows the placeholder was replaced with the
        // variable's value.
        assertEquals(List.of("12"), sql("varsrc", "select total from totals"));
    }
}
