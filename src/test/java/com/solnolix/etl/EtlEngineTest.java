package com.solnolix.etl;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.core.config.EtlConfig;
import com.solnolix.etl.core.engine.EtlFactory;
import com.solnolix.etl.core.engine.EtlRequest;
import com.solnolix.etl.core.engine.EtlResponse;
import com.solnolix.etl.core.service.EtlService;
import com.solnolix.service.ServiceFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Scenarios run the way the IDE runs them: parsed by EtlFactory, executed by the EtlService.
 */
class EtlEngineTest {
    @TempDir
    Path dir;

    static Alias h2(final String name, final String db) {
        final Alias alias = new Alias();
        alias.setName(name);
        alias.setUrl("jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1");
        alias.setJdbcDriverClass("org.h2.Driver");
        alias.setUserId("sa");
        alias.setPassword("");
        return alias;
    }

    static Alias file(final String name, final String url, final String connector) {
        final Alias alias = new Alias();
        alias.setName(name);
        alias.setUrl(url);
        alias.setConnectorClassName(connector);
        alias.setTransport("com.solnolix.io.FileProcessor");
        return alias;
    }

    static EtlResponse run(final String xml, final Alias... aliases) throws Exception {
        final EtlConfig config = new EtlConfig();
        config.init();
        for (Alias alias : aliases)
            config.addAliasToMap(alias.getName(), alias);
        final EtlRequest request = new EtlRequest();
        request.setEtlConfig(config);
        request.addScenario(new EtlFactory().parseScenario(config, xml, EtlConfig.EXTRACT_AND_LOAD_ACTION));
        return ServiceFactory.getService(EtlService.class).executeEtl(request);
    }

    static void sql(final String db, final String... statements) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1", "sa", "");
             Statement st = c.createStatement()) {
            for (String s : statements)
                st.execute(s);
        }
    }

    static List<String> rows(final String db, final String query) throws Exception {
        final List<String> ret = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1", "sa", "");
             Statement st = c.createStatement(); ResultSet rs = st.executeQuery(query)) {
            while (rs.next()) {
                final StringBuilder row = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                    row.append(i > 1 ? "|" : "").append(rs.getString(i));
                ret.add(row.toString());
            }
        }
        return ret;
    }

    static String copy(final String source, final String dest, final String table) {
        return "<scenario><name>copy</name><sources><source><name>" + table + "</name><extract><connection>"
                + source + "</connection><sql>select * from " + table + " order by id</sql></extract></source></sources>"
                + "<destinations><destination><name>" + table + "</name><metadata>true</metadata><load><connection>"
                + dest + "</connection></load></destination></destinations></scenario>";
    }

    @Test
    void copiesTableIntoAnotherDatabaseCreatingIt() throws Exception {
        sql("copysrc", "create table people(id int primary key, name varchar(20), born date, pay decimal(10,2))",
                "insert into people values(1,'ann','1990-01-02',10.50),(2,'bob',null,7)");

        final EtlResponse response = run(copy("src", "dst", "people"), h2("src", "copysrc"), h2("dst", "copydst"));

        assertEquals(0, response.getRetCode(), String.valueOf(response.getException()));
        assertEquals(List.of("1|ann|1990-01-02|10.50", "2|bob|null|7.00"),
                rows("copydst", "select id, name, born, pay from people order by id"));
    }

    @Test
    void failingSourceSqlEndsWithRetCodeAndException() throws Exception {
        final EtlResponse response = run(copy("src", "dst", "no_such_table"), h2("src", "failsrc"), h2("dst", "faildst"));

        assertNotEquals(0, response.getRetCode());
        assertNotNull(response.getException());
        assertTrue(response.getException().getMessage().toUpperCase().contains("NO_SUCH_TABLE"));
    }

    @Test
    void readsCsvFileThroughTextConnectorIntoTable() throws Exception {
        final Path csv = dir.resolve("cities.csv");
        Files.writeString(csv, "id,city,people\n1,\"Paris, FR\",2100000\n2,Oslo,700000\n");

        final EtlResponse response = run("<scenario><name>csv</name><sources><source><name>cities</name><extract>"
                        + "<connection>csv</connection></extract></source></sources><destinations><destination>"
                        + "<name>cities</name><metadata>true</metadata><load><connection>db</connection></load>"
                        + "</destination></destinations></scenario>",
                file("csv", csv.toString(), "com.solnolix.etl.connector.text.TextConnector"), h2("db", "csvdst"));

        assertEquals(0, response.getRetCode(), String.valueOf(response.getException()));
        assertEquals(List.of("1|Paris, FR|2100000", "2|Oslo|700000"),
                rows("csvdst", "select * from cities order by 1"));
    }

    @Test
    void writesTableToJsonAndXmlFilesAndReadsThemBack() throws Exception {
        sql("fmtsrc", "create table items(id int, label varchar(20))", "insert into items values(1,'pen'),(2,null)");
        for (String connector : new String[]{"com.solnolix.etl.connector.json.JsonConnector",
                "com.solnolix.etl.connector.xml.XmlObjectConnector"}) {
            final String file = dir.resolve("items_" + connector.hashCode()).toString();
            final EtlResponse out = run(copy("db", "file", "items"), h2("db", "fmtsrc"), file("file", file, connector));
            assertEquals(0, out.getRetCode(), connector + ": " + out.getException());
            assertTrue(Files.size(Path.of(file)) > 0);

            final String back = "back" + Math.abs(connector.hashCode());
            final EtlResponse in = run("<scenario><name>back</name><sources><source><name>items</name><extract>"
                            + "<connection>file</connection></extract></source></sources><destinations><destination>"
                            + "<name>items</name><metadata>true</metadata><load><connection>db</connection></load>"
                            + "</destination></destinations></scenario>",
                    file("file", file, connector), h2("db", back));
            assertEquals(0, in.getRetCode(), connector + ": " + in.getException());
            assertEquals(List.of("1|pen", "2|null"), rows(back, "select * from items order by 1"), connector);
        }
    }

    @Test
    void variableFromSqlFeedsSqlTask() throws Exception {
        sql("varsrc", "create table orders(id int, amount int)", "insert into orders values(1,5),(2,7)",
                "create table totals(total int)");

        final EtlResponse response = run("<scenario><name>vars</name><variables>"
                        + "<variable name=\"TOTAL\" connection=\"db\"><sql>select sum(amount) from orders</sql></variable>"
                        + "</variables><destinations><destination scope=\"single\"><name>save</name><load>"
                        + "<connection>db</connection></load><tasks><task><name>keep</name><class>sql</class>"
                        + "<connection>db</connection><sql>insert into totals values({TOTAL})</sql></task></tasks>"
                        + "</destination></destinations></scenario>", h2("db", "varsrc"));

        assertEquals(0, response.getRetCode(), String.valueOf(response.getException()));
        assertEquals(List.of("12"), rows("varsrc", "select total from totals"));
    }
}
