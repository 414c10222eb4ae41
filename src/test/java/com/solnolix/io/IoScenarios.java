package com.solnolix.io;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.core.engine.EtlResponse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static com.solnolix.etl.EtlTestSupport.h2;
import static com.solnolix.etl.EtlTestSupport.run;
import static com.solnolix.etl.EtlTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Scenarios that move a table through a transport and back, run by the ETL engine as the IDE runs them.
 */
final class IoScenarios {
    static final String CSV = "com.solnolix.etl.connector.text.TextConnector";
    static final String JSON = "com.solnolix.etl.connector.json.JsonConnector";

    private IoScenarios() {
    }

    static Alias alias(final String name, final String transport, final String url, final String connector) {
        final Alias alias = new Alias();
        alias.setName(name);
        alias.setTransport(transport);
        alias.setUrl(url);
        alias.setConnectorClassName(connector);
        return alias;
    }

    static String copy(final String from, final String to, final String table, final String sql) {
        return "<scenario><name>copy</name><sources><source><name>" + table + "</name><extract><connection>" + from
                + "</connection>" + (sql != null ? "<sql>" + sql + "</sql>" : "") + "</extract></source></sources>"
                + "<destinations><destination><name>" + table + "</name><metadata>true</metadata><load><connection>"
                + to + "</connection></load></destination></destinations></scenario>";
    }

    /**
     * Writes table "people" of a new H2 database to the remote connection, then reads it back into
     * another new database, and checks the rows came back.
     */
    static void roundTrip(final String db, final Alias remote) throws Exception {
        sql(db, "create table people(id int, name varchar(20))", "insert into people values(1,'ann'),(2,'bob')");

        final EtlResponse out = run(copy("db", remote.getName(), "people", "select * from people order by id"),
                h2("db", db), remote);
        assertEquals(0, out.getRetCode(), String.valueOf(out.getException()));

        final EtlResponse in = run(copy(remote.getName(), "db", "people", null), remote, h2("db", db + "back"));
        assertEquals(0, in.getRetCode(), String.valueOf(in.getException()));
        assertEquals(List.of("1|ann", "2|bob"), sql(db + "back", "select * from people order by 1"));
    }

    /**
     * After roundTrip, runs the file tasks of a scenario on the remote connection: copies local.csv
     * there from a local folder, copies people.csv to copy.csv, renames people.csv to people.bak, then
     * deletes the files that match *.csv (found in the transport's list); only people.bak is left.
     */
    static void manageFiles(final Alias remote) throws Exception {
        final Path local = Files.createTempDirectory("local");
        Files.writeString(local.resolve("local.csv"), "id\n1\n");
        final StringBuilder tasks = new StringBuilder("<task><name>upload</name><class>file</class><connection>local"
                + "</connection><variables><variable name=\"FILES\" value=\"local.csv\"/><variable name=\"TO\" value=\""
                + remote.getName() + "\"/></variables></task>");
        for (String[] t : new String[][]{{"copy", "people.csv", "copy.csv"}, {"rename", "people.csv", "people.bak"},
                {"delete", "*.csv", ""}})
            tasks.append("<task><name>").append(t[0]).append("</name><class>file</class><connection>")
                    .append(remote.getName()).append("</connection><variables><variable name=\"ACTION\" value=\"")
                    .append(t[0]).append("\"/><variable name=\"FILES\" value=\"").append(t[1])
                    .append("\"/><variable name=\"NEW_NAME\" value=\"").append(t[2]).append("\"/></variables></task>");
        final EtlResponse response = run("<scenario><name>files</name><destinations><destination scope=\"single\">"
                + "<name>files</name><load><connection>" + remote.getName() + "</connection></load><tasks>" + tasks
                + "</tasks></destination></destinations></scenario>", remote, alias("local", null, local + "/", CSV));
        assertEquals(0, response.getRetCode(), String.valueOf(response.getException()));
    }
}
