/*
 * Runs scenarios through EtlTestSupport.run against H2 in-memory databases and temporary folders
 * to check scenario tasks. copy builds a scenario that reads table sales from connection src,
 * applies the given task XML to that source, and loads the result into out on dst. task builds one
 * task element, and alias builds either an H2 JDBC connection or a FileProcessor folder
 * connection. Each test uses its own database names, so rows written by one run never show up in
 * another. The tests never create the out table themselves.
 */
package com.solnolix.etl.core.task;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.core.engine.EtlResponse;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static com.solnolix.etl.EtlTestSupport.run;
import static com.solnolix.etl.EtlTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The tasks of a scenario (data set tasks after a source is read, commands, file handling), run
 * as the engine runs them.
 */
class TasksTest {
    @TempDir
    Path dir;

    /**
     * A URL starting with jdbc: gets the H2 driver, user sa and an empty password. Any other URL
     * is a folder for FileProcessor and is given with a trailing /.
     */
    static Alias alias(final String name, final String url) {
        final Alias alias = new Alias();
        alias.setName(name);
        alias.setUrl(url);
        if (url.startsWith("jdbc:")) {
            alias.setJdbcDriverClass("org.h2.Driver");
            alias.setUserId("sa");
            alias.setPassword("");
        } else
            alias.setTransport("com.solnolix.io.FileProcessor");
        return alias;
    }

    /**
     * vars are name/value pairs taken two at a time, so an odd count makes vars[i + 1] go out of
     * bounds. Values go into the XML unescaped, so callers write &gt; for >. For example,
     * task("filter", "inline", null, "CONDITION", "AMOUNT &gt; 0") gives one variable element with
     * value AMOUNT &gt; 0 and no cmd element.
     */
    static String task(final String cls, final String scope, final String code, final String... vars) {
        final StringBuilder ret = new StringBuilder("<task scope=\"" + scope + "\"><class>" + cls + "</class>"
                + (code != null ? "<cmd>" + code + "</cmd>" : "") + "<variables>");
        for (int i = 0; i < vars.length; i += 2)
            ret.append("<variable name=\"").append(vars[i]).append("\" value=\"").append(vars[i + 1]).append("\"/>");
        return ret.append("</variables></task>").toString();
    }

    static String copy(final String tasks) {
        return "<scenario><name>tasks</name><sources><source><name>sales</name><extract><connection>src</connection>"
                + "<sql>select * from sales order by id</sql></extract><tasks>" + tasks + "</tasks></source></sources>"
                + "<destinations><destination><name>out</name><source>sales</source><metadata>true</metadata><load>"
                + "<connection>dst</connection></load></destination></destinations></scenario>";
    }

    @Test
    void dataSetTasksFilterDedupAndPivotWhatTheSourceRead() throws Exception {
        // Row 5 has a negative amount, and rows 3 and 4 repeat the same south/q1 pair.
        sql("tsrc", "create table sales(id int, region varchar(9), quarter varchar(2), amount int)",
                "insert into sales values(1,'north','q1',10),(2,'north','q2',20),(3,'south','q1',5),"
                        + "(4,'south','q1',5),(5,'west','q1',-1)");

        // The filter drops row 5, and removeduplicates keeps one south/q1 row. Pivot then makes
        // one record per REGION with a column per QUARTER value holding AMOUNT. North gets q1=10
        // and q2=20, while south has no q2.
        final EtlResponse response = run(copy(task("filter", "inline", null, "CONDITION", "AMOUNT &gt; 0")
                        + task("removeduplicates", "inline", null, "KEYS", "region,quarter")
                        + task("pivot", "after", null, "KEYS", "REGION", "LEADING", "QUARTER", "INCLUDE", "AMOUNT")),
                alias("src", "jdbc:h2:mem:tsrc;DB_CLOSE_DELAY=-1"), alias("dst", "jdbc:h2:mem:tdst;DB_CLOSE_DELAY=-1"));

        assertEquals(0, response.getRetCode(), String.valueOf(response.getException()));
        assertEquals(List.of("north|10|20", "south|5|null"), sql("tdst", "select region, q1, q2 from out order by 1"));
    }

    @Test
    void transposeTurnsFieldsIntoRecords() throws Exception {
        sql("trsrc", "create table sales(id int, region varchar(9))", "insert into sales values(1,'north'),(2,'south')");

        // Each field becomes a record whose first value is the field name, followed by that
        // field's value from each source record.
        final EtlResponse response = run(copy(task("transpose", "after", null)),
                alias("src", "jdbc:h2:mem:trsrc;DB_CLOSE_DELAY=-1"), alias("dst", "jdbc:h2:mem:trdst;DB_CLOSE_DELAY=-1"));

        assertEquals(0, response.getRetCode(), String.valueOf(response.getException()));
        assertEquals(List.of("ID|1|2", "REGION|north|south"), sql("trdst", "select * from out order by 1"));
    }

    @Test
    void commandTaskRunsPerRecordAndFailsTheScenarioOnError() throws Exception {
        // The doubled quote stores o'neil, so the test also checks that a quote reaches the
        // command unchanged.
        sql("csrc", "create table sales(id int, region varchar(9))",
                "insert into sales values(1,'north'),(2,'south'),(3,'o''neil')");
        final Path log = dir.resolve("log.txt");

        // {REGION} is filled in for each record, and &gt;&gt; is the escaped >>, so the three
        // records append three lines in id order.
        final EtlResponse ok = run(copy(task("cmd", "inline", "echo {REGION} &gt;&gt; " + log)),
                alias("src", "jdbc:h2:mem:csrc;DB_CLOSE_DELAY=-1"), alias("dst", "jdbc:h2:mem:cdst;DB_CLOSE_DELAY=-1"));
        // This run loads into cdst2, so it never meets the out table of the first run.
        final EtlResponse failed = run(copy(task("cmd", "after", "echo broken; exit 3")),
                alias("src", "jdbc:h2:mem:csrc;DB_CLOSE_DELAY=-1"), alias("dst", "jdbc:h2:mem:cdst2;DB_CLOSE_DELAY=-1"));

        assertEquals(0, ok.getRetCode(), String.valueOf(ok.getException()));
        assertEquals("north\nsouth\no'neil\n", Files.readString(log));
        assertNotEquals(0, failed.getRetCode());
        // The command's exit code must appear in the scenario's error message.
        assertTrue(failed.getException().getMessage().contains("exit code 3"), failed.getException().getMessage());
    }

    @Test
    void fileTaskCopiesMatchingFilesToAnotherConnection() throws Exception {
        final Path in = Files.createDirectories(dir.resolve("in"));
        final Path out = Files.createDirectories(dir.resolve("out"));
        Files.writeString(in.resolve("a.csv"), "1");
        Files.writeString(in.resolve("b.csv"), "2");
        Files.writeString(in.resolve("c.txt"), "3");

        // The destination has no source. Its file task moves the *.csv files from connection in to
        // the connection named by TO.
        final EtlResponse response = run("<scenario><name>files</name><destinations><destination scope=\"single\">"
                        + "<name>move</name><load><connection>in</connection></load><tasks><task><class>file</class>"
                        + "<connection>in</connection><variables><variable name=\"ACTION\" value=\"move\"/>"
                        + "<variable name=\"FILES\" value=\"*.csv\"/><variable name=\"TO\" value=\"out\"/></variables>"
                        + "</task></tasks></destination></destinations></scenario>",
                alias("in", in + "/"), alias("out", out + "/"));

        assertEquals(0, response.getRetCode(), String.valueOf(response.getException()));
        try (var files = Files.list(out)) {
            assertEquals(List.of("a.csv", "b.csv"), files.map(p -> p.getFileName().toString()).sorted().toList());
        }
        try (var files = Files.list(in)) {
            // Only the file not matching *.csv stays behind, which shows the matches were moved
            // and not copied.
            assertEquals(List.of("c.txt"), files.map(p -> p.getFileName().toString()).toList());
        }
    }

    @Test
    void fileTaskSplitsXmlOfTheConnectorAndMergesItBack() throws Exception {
        final Path in = Files.createDirectories(dir.resolve("xin"));
        final Path out = Files.createDirectories(dir.resolve("xout"));
        final String xml = "<root><items><item>1</item><item>2</item><item>3</item></items></root>";
        Files.writeString(in.resolve("c.xml"), xml);
        final Alias xmlIn = alias("in", in + "/");
        // With the XML connector on the in connection, the split task splits XML. It uses the same
        // property names that XmlSplitProcessor takes in SplitProcessorsTest.
        xmlIn.setConnectorClassName("com.solnolix.etl.connector.xml.XmlConnector");
        final String file = "<scenario><name>files</name><destinations><destination scope=\"single\"><name>f</name><load>"
                + "<connection>in</connection></load><tasks>%s</tasks></destination></destinations></scenario>";

        final EtlResponse split = run(String.format(file, task("file", "after", null, "ACTION", "split", "FILES",
                "c.xml", "TO", "out", "max.number.of.rows", "2", "repeating.segments.paths", "/root/items/item=",
                "keep.main.segment", "true")), xmlIn, alias("out", out + "/"));
        // Here in points at the split output folder, so the c_items_*.xml pattern finds the parts
        // and NEW_NAME puts merged.xml beside them.
        final EtlResponse merge = run(String.format(file, task("file", "after", null, "ACTION", "merge", "FILES",
                "c_items_*.xml", "NEW_NAME", "merged.xml", "merge.repeating.segment.path", "/root/items/item")),
                alias("in", out + "/"));

        assertEquals(0, split.getRetCode(), String.valueOf(split.getException()));
        assertEquals(0, merge.getRetCode(), String.valueOf(merge.getException()));
        // endsWith allows the XML declaration at the start of the part.
        assertTrue(Files.readString(out.resolve("c_items_0.xml")).endsWith("<root><items><item>1</item><item>2</item></items></root>"));
        assertEquals(xml, Files.readString(out.resolve("merged.xml")).replaceAll("<\\?xml[^>]*\\?>", ""));
    }
}
