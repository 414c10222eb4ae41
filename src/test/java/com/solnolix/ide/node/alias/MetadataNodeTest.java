/*
 * Checks that a live database can be browsed through the IDE's node tree: catalogs or schemas,
 * table types, tables and their column, index and key groups each show their rows in the node's
 * editor grid, and the editor of a view or function loads its source in a second tab. Each test
 * creates its objects with plain JDBC, starts the IDE on its own node tree file, adds an unsaved
 * connection and walks down by child name with expand, which fails with the node's error when a
 * child is missing.
 */
package com.solnolix.ide.node.alias;

import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.alias.view.MetadataNodeEditor;
import org.junit.jupiter.api.Test;

import javax.swing.JTabbedPane;
import javax.swing.JTable;
import java.awt.Container;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import static com.solnolix.ide.node.alias.ConnectionFixture.edt;
import static com.solnolix.ide.node.alias.ConnectionFixture.find;
import static com.solnolix.ide.node.alias.ConnectionFixture.run;
import static com.solnolix.ide.node.alias.ConnectionFixture.settle;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Browsing a database under its connection: the tree is expanded level by level and each node's
 * editor shows its grid; the editor of a view or function adds the tab with its source.
 */
class MetadataNodeTest {

    @Test
    void browsesCatalogSchemaTablesKeysAndViewSourceOnH2() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database after execute closes its connection,
        // so the IDE's own connection to the same URL finds the tables.
        final String url = "jdbc:h2:mem:metah2;DB_CLOSE_DELAY=-1";
        execute(DriverManager.getConnection(url, "sa", ""),
                "create table dept(id int primary key, name varchar(20))",
                "create table emp(id int primary key, name varchar(30) not null, dept_id int references dept(id))",
                "create index emp_name on emp(name)",
                "create view emp_v as select id, name from emp");

        try (ConnectionFixture ide = ConnectionFixture.start("metadata_h2_ide_config.xml")) {
            // H2 lists the database as a catalog, METAH2, with the schema PUBLIC under it;
            // unquoted names are kept in upper case.
            final IdeNode schema = ide.expand(ide.expand(ide.addConnection("h2", "org.h2.Driver", url, "sa"),
                    "METAH2"), "PUBLIC");
            final IdeNode tables = ide.expand(schema, "BASE TABLE");
            final IdeNode emp = ide.expand(tables, "EMP");
            assertEquals(List.of("DEPT", "EMP"), column(ide.open(tables), 0));

            final Container grid = open(ide, emp, "Columns");
            assertEquals(List.of("ID", "NAME", "DEPT_ID"), column(grid, 0));
            // Column 5 reads no for ID, the primary key, and for NAME, declared not null, and yes
            // for DEPT_ID, which has no such rule.
            assertEquals(List.of("no", "no", "yes"), column(grid, 5));

            // Only contains is checked, since the grid may list other indexes besides the one
            // created by name.
            assertTrue(column(open(ide, emp, "Indexes"), 0).contains("EMP_NAME"));
            assertEquals(List.of("ID"), column(open(ide, emp, "Primary Key"), 0));
            assertEquals(List.of("PUBLIC.DEPT"), column(open(ide, emp, "Foreign Keys"), 1));
            // Only emp.dept_id refers to DEPT, so its Referenced From grid has a single row.
            assertEquals(1, column(open(ide, ide.expand(tables, "DEPT"), "Referenced From"), 0).size());

            final String source = source(ide, ide.expand(ide.expand(schema, "VIEW"), "EMP_V"));
            // H2 gives back the view's SQL with its name qualified by catalog and schema and the
            // table name quoted.
            assertTrue(source.startsWith("create view METAH2.PUBLIC.EMP_V as"), source);
            assertTrue(source.contains("\"EMP\""), source);
        }
    }

    @Test
    void browsesSchemasFunctionsAndViewSourceOnPostgres() throws Exception {
        final String url = System.getProperty("test.postgres.url");
        // The schema is dropped with cascade first, so a rerun starts without the objects of the
        // last run.
        execute(DriverManager.getConnection(url),
                "drop schema if exists ide_meta cascade",
                "create schema ide_meta",
                "create table ide_meta.item(id int primary key, name varchar(30))",
                "create view ide_meta.item_v as select id, name from ide_meta.item",
                "create function ide_meta.twice(x int) returns int as 'select x * 2' language sql");

        try (ConnectionFixture ide = ConnectionFixture.start("metadata_pg_ide_config.xml")) {
            // PostgreSQL lists schemas at the top, no catalogs
            final IdeNode schema = ide.expand(ide.addConnection("pg", "org.postgresql.Driver", url, null), "ide_meta");

            // PostgreSQL keeps unquoted names in lower case, and its tables sit under the type
            // TABLE rather than BASE TABLE as on H2.
            final IdeNode item = ide.expand(ide.expand(schema, "TABLE"), "item");
            assertEquals(List.of("id", "name"), column(open(ide, item, "Columns"), 0));

            final IdeNode twice = ide.expand(ide.expand(schema, "Functions"), "twice");
            final Container parameters = open(ide, twice, "Function parameters");
            assertTrue(column(parameters, 0).contains("x"));
            assertEquals("in", column(parameters, 1).get(column(parameters, 0).indexOf("x")));
            assertEquals("select x * 2", source(ide, twice));

            final String source = source(ide, ide.expand(ide.expand(schema, "VIEW"), "item_v"));
            assertTrue(source.startsWith("create view ide_meta.item_v as"), source);
            // The view text comes back rebuilt rather than as typed: the FROM keyword is in upper
            // case and the table is qualified by its schema.
            assertTrue(source.contains("FROM ide_meta.item"), source);
        }
    }

    private static void execute(final Connection con, final String... sql) throws Exception {
        // The statement and then the connection are closed even when a statement fails; the first
        // failing statement stops the rest.
        try (con; Statement st = con.createStatement()) {
            for (String s : sql)
                st.execute(s);
        }
    }

    /** Expands the group under the node, then shows its editor (the grid of what it lists). */
    private static Container open(final ConnectionFixture ide, final IdeNode node, final String group)
            throws Exception {
        final IdeNode groupNode = ide.expand(node, group);
        // The group node itself is expanded too, so its children are fetched before its editor
        // lists them.
        ide.expand(groupNode);
        return ide.open(groupNode);
    }

    /** The text of the node editor's source tab, which is loaded when the tab is chosen. */
    private static String source(final ConnectionFixture ide, final IdeNode node) throws Exception {
        final Container editor = ide.open(node);
        // Tab 1 of the editor is the source tab; choosing it starts the load, and settle lets the
        // queued work finish before the text is read.
        run(() -> find(editor, JTabbedPane.class).setSelectedIndex(1));
        settle();
        return edt(() -> ((MetadataNodeEditor) editor).getText());
    }

    private static List<String> column(final Container editor, final int col) throws Exception {
        return edt(() -> {
            final JTable table = find(editor, "currentnode");
            final List<String> values = new ArrayList<>();
            for (int row = 0; row < table.getRowCount(); row++)
                values.add(String.valueOf(table.getValueAt(row, col)));
            return values;
        });
    }
}
