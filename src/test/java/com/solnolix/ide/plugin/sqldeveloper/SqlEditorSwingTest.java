/*
 * Drives the SQL editor of a connection through its Swing components and checks what a run leaves
 * behind: result tabs, table rows and the parameter dialog. The static openEditor and execute
 * helpers are also used by the SQL history test. The URL overload of openEditor registers an H2
 * connection named "shop" and passes it to the alias overload. That overload opens the connection
 * and picks the SqlEditor app out of the plugin's apps. execute sets the text and clicks a named
 * command in one run block. Each test starts its own ConnectionFixture from a config file and
 * closes it through try-with-resources.
 */
package com.solnolix.ide.plugin.sqldeveloper;

import com.solnolix.ide.node.alias.AliasNode;
import com.solnolix.ide.node.alias.ConnectionFixture;
import com.solnolix.ide.plugin.App;
import com.solnolix.ide.plugin.sqldeveloper.view.SqlEditor;
import com.solnolix.ide.widget.controlpanel.view.swing.PropertiesDialogSwing;
import com.solnolix.ide.widget.logviewer.ui.swing.LogViewerSwing;
import com.solnolix.ide.widget.resultpanel.ui.swing.SqlResultPanelSwing;
import com.solnolix.ui.swing.common.TTextField;
import org.junit.jupiter.api.Test;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import java.awt.Component;
import java.awt.Container;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static com.solnolix.ide.node.alias.ConnectionFixture.edt;
import static com.solnolix.ide.node.alias.ConnectionFixture.find;
import static com.solnolix.ide.node.alias.ConnectionFixture.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The SQL editor of a connection: a script's log and one grid per result set, a tab's own
 * transaction that is rolled back or committed, and :name parameters asked for before a run.
 */
public class SqlEditorSwingTest {

    /** Opens the SQL editor for a connection, as its command on the connection does. */
    public static Container openEditor(final ConnectionFixture ide, final String url) throws Exception {
        // Registers the connection under the name "shop" with the H2 driver and user "sa", then
        // hands the returned alias to the other overload.
        return openEditor(ide, ide.addConnection("shop", "org.h2.Driver", url, "sa"));
    }

    /** Opens the SQL editor for the connection, as its command on the connection does. */
    public static Container openEditor(final ConnectionFixture ide, final AliasNode alias) throws Exception {
        ide.open(alias);
        // Finds the editor among all apps the plugin offers by comparing class names; get() throws
        // NoSuchElementException if no app has the SqlEditor class name, so the test fails here.
        final App app = new SqlDeveloperPlugin().getAllApps().stream()
                .filter(a -> SqlEditor.class.getName().equals(a.getClassName())).findFirst().get();
        // Callers cast the returned container to SqlEditor, so any other container fails with a
        // ClassCastException at its first use.
        return ide.openApp(app);
    }

    /** Puts the SQL in the editor and clicks the command. */
    public static void execute(final Container editor, final String sql, final String command) throws Exception {
        // Text and click share one block, so the click runs the text just set; the command is
        // looked up by component name, such as "executesqlcmd" for one statement or
        // "executescriptcmd" for a whole script.
        run(() -> {
            ((SqlEditor) editor).setText(sql);
            ((AbstractButton) find(editor, command)).doClick();
        });
    }

    @Test
    void scriptShowsItsLogAndAGridPerResultSet() throws Exception {
        try (ConnectionFixture ide = ConnectionFixture.start("sql_editor_ide_config.xml")) {
            // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database after its last connection closes,
            // so the table created by the script is still there for the later insert.
            final Container editor = openEditor(ide, "jdbc:h2:mem:sql_editor;DB_CLOSE_DELAY=-1");

            // Five statements: a create and two inserts, which only write to the log, then two
            // selects, each of which returns a result set.
            execute(editor, "create table item(id int, name varchar(10));\n"
                    + "insert into item values(1, 'bolt');\ninsert into item values(2, 'nut');\n"
                    + "select name from item order by id;\nselect count(*) as n from item;", "executescriptcmd");

            run(() -> {
                final SqlResultPanelSwing results = find(editor, SqlResultPanelSwing.class);
                // Three tabs: the log at index 0, then one grid for each of the two selects, in
                // script order.
                assertEquals(3, results.getTabCount());
                final String log = ((LogViewerSwing) results.getComponentAt(0)).getText();
                // Each insert changes one row, and the first select returns the two inserted rows,
                // which gives the two phrases the check looks for.
                assertTrue(log.contains("1 row changed") && log.contains("2 rows selected"), log);
                assertEquals(List.of("bolt", "nut"), column(results.getComponentAt(1)));
                // count(*) over the two inserted rows is 2, and column turns it into the string
                // "2".
                assertEquals(List.of("2"), column(results.getComponentAt(2)));
                // Closing the log tab sets up the second half, which checks where a new log tab is
                // placed.
                results.requesTabClose(0);
            });

            // with the log tab closed, the next statement's log opens a new one in front of the grids
            execute(editor, "insert into item values(3, 'pin')", "executesqlcmd");
            run(() -> {
                final SqlResultPanelSwing results = find(editor, SqlResultPanelSwing.class);
                // Still three tabs: the two grids stay, the new log takes index 0, and the insert
                // returns no result set, so it adds no grid.
                assertEquals(3, results.getTabCount());
                final String log = ((LogViewerSwing) results.getComponentAt(0)).getText();
                assertTrue(log.contains("insert into item values(3, 'pin')"), log);
            });
            // The fixture's MESSAGES must be empty at the end; if it is not, its contents become
            // the failure text.
            assertTrue(ConnectionFixture.MESSAGES.isEmpty(), ConnectionFixture.MESSAGES.toString());
        }
    }

    @Test
    void rollbackUndoesTheTabsChangesAndCommitKeepsThem() throws Exception {
        // A separate JDBC connection to the same named in-memory database sees only what the
        // editor's tab commits, and because it stays open for the whole test, the database lives
        // without DB_CLOSE_DELAY.
        try (Connection con = DriverManager.getConnection("jdbc:h2:mem:sql_editor_tx", "sa", "");
             Statement st = con.createStatement()) {
            st.execute("create table stock(id int)");
            st.execute("insert into stock values(1)");

            try (ConnectionFixture ide = ConnectionFixture.start("sql_editor_tx_ide_config.xml")) {
                final Container editor = openEditor(ide, "jdbc:h2:mem:sql_editor_tx");
                assertTrue(edt(() -> find(editor, "commitsqlcmd").isEnabled()), "auto-commit is off by default");

                execute(editor, "insert into stock values(2)", "executesqlcmd");
                execute(editor, "delete from stock where id = 1", "executesqlcmd");
                // Rollback undoes both the insert of 2 and the delete of 1, so the outside
                // connection still reads only the row 1 from the setup.
                run(() -> ((AbstractButton) find(editor, "rollbacksqlcmd")).doClick());
                assertEquals(List.of("1"), ids(st));

                execute(editor, "insert into stock values(3)", "executesqlcmd");
                run(() -> ((AbstractButton) find(editor, "commitsqlcmd")).doClick());
                // Only the committed insert of 3 reaches the outside connection, next to row 1
                // from the setup.
                assertEquals(List.of("1", "3"), ids(st));
            }
        }
    }

    @Test
    void sqlParametersAreAskedForAndBoundAsTheColumnsTypeOnPostgres() throws Exception {
        try (ConnectionFixture ide = ConnectionFixture.start("sql_editor_params_ide_config.xml")) {
            // The URL comes from the test.postgres.url system property, and the user argument is
            // null, unlike the "sa" of the H2 overload.
            final Container editor = openEditor(ide, ide.addConnection("shop", "org.postgresql.Driver",
                    System.getProperty("test.postgres.url"), null));
            // the tab's transaction is not committed, so the table goes when the fixture closes
            execute(editor, "create table part(id int, name varchar(10));\n"
                    + "insert into part values(1, 'bolt'), (2, 'nut');", "executescriptcmd");

            // The text with the :PART_ID parameter is set and the run clicked inside the dialog
            // helper, which returns the properties dialog that comes up before the statement runs.
            final PropertiesDialogSwing asked = ConnectionFixture.dialog(() -> {
                ((SqlEditor) editor).setText("select name from part where id = :PART_ID");
                ((AbstractButton) find(editor, "executesqlcmd")).doClick();
            }, PropertiesDialogSwing.class);
            run(() -> {
                // Typing "2" answers the parameter; bound to the int id column, it selects the row
                // with id 2, 'nut'.
                ConnectionFixture.type(find(asked, TTextField.class), "2");
                ((AbstractButton) find(asked, "confirmpropsdialog")).doClick();
            });
            // Comes between the confirm click and the reading of the grid, so the check sees the
            // state after the run.
            ConnectionFixture.settle();

            // Index 1 is the grid, because index 0 holds the log, as in the script test.
            run(() -> assertEquals(List.of("nut"),
                    column(find(editor, SqlResultPanelSwing.class).getComponentAt(1))));
        }
    }

    /**
     * Reads the stock ids through the test's own statement, in id order and as strings, so they
     * compare with lists such as ["1", "3"].
     */
    private static List<String> ids(final Statement st) throws Exception {
        final List<String> ids = new ArrayList<>();
        try (ResultSet rs = st.executeQuery("select id from stock order by id")) {
            while (rs.next())
                ids.add(rs.getString(1));
        }
        return ids;
    }

    /** The first column of the grid in the panel. */
    static List<String> column(final Component panel) {
        // The first JTable found inside the panel is read; the panel is cast to Container, as the
        // result tabs are.
        final JTable table = find((Container) panel, (Predicate<Component>) c -> c instanceof JTable);
        final List<String> values = new ArrayList<>();
        for (int row = 0; row < table.getRowCount(); row++)
            values.add(String.valueOf(table.getValueAt(row, 0)));
        return values;
    }
}
