/*
 * Checks that the SQL history outlives a restart: the first ConnectionFixture runs two statements
 * in the editor, and the second, started from the same config file, opens the history dialog from
 * the editor's controller. It then reads both statements back newest first, searches for one, and
 * copies it into the editor. A random tag makes the table name unique, so history rows from other
 * runs cannot satisfy the checks.
 */
package com.solnolix.ide.plugin.sqlhistory;

import com.solnolix.ide.controller.PluginControllerAdapter;
import com.solnolix.ide.node.alias.ConnectionFixture;
import com.solnolix.ide.plugin.sqldeveloper.SqlEditorSwingTest;
import com.solnolix.ide.plugin.sqldeveloper.view.SqlEditor;
import com.solnolix.ide.plugin.sqlhistory.view.swing.SqlHistoryDialogSwing;
import org.junit.jupiter.api.Test;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;
import java.awt.Container;
import java.util.UUID;

import static com.solnolix.ide.node.alias.ConnectionFixture.edt;
import static com.solnolix.ide.node.alias.ConnectionFixture.find;
import static com.solnolix.ide.node.alias.ConnectionFixture.run;
import static com.solnolix.ide.node.alias.ConnectionFixture.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The SQL history of the SQL editor: newest first with its connection, kept across starts,
 * searched, and copied back into the editor.
 */
class SqlHistoryDialogSwingTest {

    @Test
    void historyIsKeptSearchedAndCopiedToTheEditor() throws Exception {
        // A letter followed by a UUID with its hyphens removed gives a table name that is unique
        // to this run and valid in SQL.
        final String tag = "t" + UUID.randomUUID().toString().replace("-", "");
        // Both starts use the same URL; DB_CLOSE_DELAY=-1 keeps the database, and the table made
        // in the first start, alive while the JVM runs.
        final String url = "jdbc:h2:mem:sql_history;DB_CLOSE_DELAY=-1";

        try (ConnectionFixture ide = ConnectionFixture.start("sql_history_ide_config.xml")) {
            final Container editor = SqlEditorSwingTest.openEditor(ide, url);
            SqlEditorSwingTest.execute(editor, "create table " + tag + "(id int)", "executesqlcmd");
            SqlEditorSwingTest.execute(editor, "insert into " + tag + " values(1)", "executesqlcmd");
        }

        // the next start reads the history back
        try (ConnectionFixture ide = ConnectionFixture.start("sql_history_ide_config.xml")) {
            final Container editor = SqlEditorSwingTest.openEditor(ide, url);
            // This text is there to be overwritten: the last check shows that the copied statement
            // replaces "select 1".
            run(() -> ((SqlEditor) editor).setText("select 1"));

            // The action gets the fixture's controller and the editor's controller adapter; the
            // dialog helper returns the history dialog that the action brings up.
            final SqlHistoryDialogSwing dialog = ConnectionFixture.dialog(() -> new SqlHistoryAction().invokeAction(
                    ConnectionFixture.controller(), null, null,
                    (PluginControllerAdapter) ((SqlEditor) editor).getControllerAdapter()), SqlHistoryDialogSwing.class);
            run(() -> {
                final JTable table = find(dialog, "sqlhistorydata");
                // Newest first: the insert, run last, is row 0 and the create is row 1; column 1
                // holds the SQL, and column 0 holds the connection name "shop".
                assertEquals("insert into " + tag + " values(1)", table.getValueAt(0, 1));
                assertEquals("create table " + tag + "(id int)", table.getValueAt(1, 1));
                assertEquals("shop", table.getValueAt(0, 0));

                // Searching for the start of the create statement moves the selection to row 1 and
                // shows the full statement in the selected-SQL field.
                type(find(dialog, "sqlhistorysearchstr"), "create table " + tag);
                ((AbstractButton) find(dialog, "sqlhistorysearch")).doClick();
                assertEquals(1, table.getSelectedRow());
                assertEquals("create table " + tag + "(id int)",
                        ((JTextComponent) find(dialog, "sqlhistoryselectedsql")).getText(), "the selected statement is shown");

                ((AbstractButton) find(dialog, "sqlhistorycopy")).doClick();
            });
            // Copy closes the dialog and puts the selected statement into the editor in place of
            // "select 1".
            assertFalse(edt(dialog::isShowing));
            assertEquals("create table " + tag + "(id int)", edt(((SqlEditor) editor)::getText));
        }
        // Checked after both fixtures have closed, so messages from either start would fail the
        // test.
        assertTrue(ConnectionFixture.MESSAGES.isEmpty(), ConnectionFixture.MESSAGES.toString());
    }
}
