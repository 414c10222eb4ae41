/*
 * Checks the table search dialog against a three-row grid built by sqlEditor. Each search fills
 * the text field, clicks search and reads the grid's selected cell. The searches follow one
 * another, so each one starts from the cell the previous search selected.
 */
package com.solnolix.ide.plugin.tablesearch;

import com.solnolix.ide.plugin.sqldeveloper.controller.SqlEditorControllerAdapter;
import com.solnolix.ide.plugin.tablesearch.view.swing.TableSearchDialogSwing;
import org.junit.jupiter.api.Test;

import javax.swing.AbstractButton;
import java.awt.Point;

import static com.solnolix.ide.plugin.PluginTestSupport.click;
import static com.solnolix.ide.plugin.PluginTestSupport.find;
import static com.solnolix.ide.plugin.PluginTestSupport.later;
import static com.solnolix.ide.plugin.PluginTestSupport.onEdt;
import static com.solnolix.ide.plugin.PluginTestSupport.set;
import static com.solnolix.ide.plugin.PluginTestSupport.sqlEditor;
import static com.solnolix.ide.plugin.PluginTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * "Search in the Data Set": finds cells by text, from the selected cell on, and selects them.
 */
class TableSearchPluginTest {

    private static Point search(final TableSearchDialogSwing dialog, final SqlEditorControllerAdapter grid, final String text) throws Exception {
        set(dialog, "tablesearchstr", text);
        click(dialog, "tablesearch");
        // The Point holds the row in x and the column in y, the same layout as the expected points
        // below.
        return onEdt(() -> new Point(grid.getSelectedRow(), grid.getSelectedColumn()));
    }

    @Test
    void searchSelectsTheNextMatchingCellAndClosesWhenNoneIsLeft() throws Exception {
        final SqlEditorControllerAdapter grid = sqlEditor("tablesearch", "select * from (values (1, 'Ann', 'anna@x'), "
                + "(2, 'bob', 'bob@x'), (3, 'ann', 'c@x')) as t(id, name, mail) order by id");

        later(() -> new TableSearchAction().invokeAction(null, null, null, grid));
        final TableSearchDialogSwing dialog = window(TableSearchDialogSwing.class);

        // nothing selected yet: the search starts at the first cell
        assertEquals(new Point(1, 1), search(dialog, grid, "BOB"));
        // on from the selected cell
        assertEquals(new Point(2, 1), search(dialog, grid, "ann"));
        // modifiers before the colon: whole cell text, from the first row
        assertEquals(new Point(0, 1), search(dialog, grid, "exact,start:ann"));
        assertTrue(onEdt(() -> ((AbstractButton) find(dialog, "exact")).isSelected()
                && ((AbstractButton) find(dialog, "start")).isSelected()), "the modifiers show in their check boxes");
        // From row 0, column 1, the regular expression next matches 'anna@x' in column 2 of the
        // same row.
        assertEquals(new Point(0, 2), search(dialog, grid, "regexp:[a-z]+@x"));

        // No cell holds "nobody", so this last search ends with the dialog closed.
        search(dialog, grid, "nobody");
        assertFalse(onEdt(dialog::isShowing), "closed when nothing more is found");
    }
}
