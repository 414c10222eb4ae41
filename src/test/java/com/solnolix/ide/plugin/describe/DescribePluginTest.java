/*
 * Tests the two describe commands. Describe Data Set lists the columns of a grid's query, and
 * Describe Database Object lists the columns of the table named in the editor text. The rows
 * helper flattens the dialog's table into "|"-joined strings of its first four columns, then
 * disposes the dialog. The object test first checks the message shown when the editor text is
 * empty.
 */
package com.solnolix.ide.plugin.describe;

import com.solnolix.ide.plugin.describe.view.swing.DescribeDialogSwing;
import com.solnolix.ide.plugin.sqldeveloper.controller.SqlEditorControllerAdapter;
import com.solnolix.ui.swing.table.TTable;
import org.junit.jupiter.api.Test;

import javax.swing.table.TableModel;
import java.util.ArrayList;
import java.util.List;

import static com.solnolix.ide.plugin.PluginTestSupport.answer;
import static com.solnolix.ide.plugin.PluginTestSupport.find;
import static com.solnolix.ide.plugin.PluginTestSupport.later;
import static com.solnolix.ide.plugin.PluginTestSupport.onEdt;
import static com.solnolix.ide.plugin.PluginTestSupport.sqlEditor;
import static com.solnolix.ide.plugin.PluginTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * "Describe Data Set" lists the fields of a grid; "Describe Database Object" fetches the fields
 * of the object named in the SQL editor from the database.
 */
class DescribePluginTest {

    /**
     * Reads exactly four columns per row. For the ID column this gives "ID|INTEGER|not null|32".
     * The dialog is disposed on the event thread after reading, so each call closes the dialog it
     * reads.
     */
    private static List<String> rows(final DescribeDialogSwing dialog) throws Exception {
        return onEdt(() -> {
            final TableModel model = ((TTable) find(dialog, c -> c instanceof TTable)).getModel();
            final List<String> ret = new ArrayList<>();
            for (int row = 0; row < model.getRowCount(); row++) {
                final StringBuilder b = new StringBuilder();
                for (int col = 0; col < 4; col++)
                    b.append(col > 0 ? "|" : "").append(model.getValueAt(row, col));
                ret.add(b.toString());
            }
            dialog.dispose();
            return ret;
        });
    }

    @Test
    void describeDataSetListsTheGridsFields() throws Exception {
        // The script creates the table and then selects from it, so the grid shows the three
        // declared columns.
        final SqlEditorControllerAdapter grid = sqlEditor("describe",
                "create table item(id int not null, title varchar(40), price decimal(8, 2));\nselect * from item");

        later(() -> new DescribeAction().invokeAction(null, null, null, grid));

        assertEquals(List.of("ID|INTEGER|not null|32", "TITLE|CHARACTER VARYING(40)|null|40", "PRICE|DECIMAL(8,2)|null|8"),
                rows(window(DescribeDialogSwing.class)));
    }

    @Test
    void describeObjectFetchesTheColumnsOfTheNamedTable() throws Exception {
        final SqlEditorControllerAdapter editor = sqlEditor("describeobject",
                "create table client(code varchar(5) not null, born date)");
        // With empty editor text the action shows only a message, and answer returns the message
        // text it confirmed.
        onEdt(() -> { editor.setText(""); return null; });
        later(() -> new DescribeObjectAction().invokeAction(null, null, null, editor));
        assertEquals("Please select object to describe.", answer("OK"));

        // The table name is in upper case, the form in which H2 stores an unquoted identifier.
        onEdt(() -> { editor.setText("CLIENT"); return null; });
        later(() -> new DescribeObjectAction().invokeAction(null, null, null, editor));
        final DescribeDialogSwing dialog = window(DescribeDialogSwing.class);

        // The dialog's title is the described object's name.
        assertEquals("CLIENT", onEdt(dialog::getTitle));
        assertEquals(List.of("CODE|CHARACTER VARYING(5)|not null|5", "BORN|DATE|null|10"), rows(dialog));
    }
}
