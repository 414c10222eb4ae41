/*
 * Tests the record viewer opened on a grid's selected row, and how its navigation buttons move the
 * grid selection. The shown helper collects the text of every text component in the dialog. The
 * press helper clicks a button and waits for a round trip on the event thread before the test
 * reads the dialog. The crud.followrecord setting is stored for the test and removed in its
 * finally block.
 */
package com.solnolix.ide.plugin.crud;

import com.solnolix.ide.plugin.crud.view.swing.CrudDialogSwing;
import com.solnolix.ide.plugin.sqldeveloper.controller.SqlEditorControllerAdapter;
import com.solnolix.storage.StorageManager;
import com.solnolix.storage.StorageProvider;
import org.junit.jupiter.api.Test;

import javax.swing.AbstractButton;
import javax.swing.text.JTextComponent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.solnolix.ide.plugin.PluginTestSupport.click;
import static com.solnolix.ide.plugin.PluginTestSupport.find;
import static com.solnolix.ide.plugin.PluginTestSupport.later;
import static com.solnolix.ide.plugin.PluginTestSupport.onEdt;
import static com.solnolix.ide.plugin.PluginTestSupport.sqlEditor;
import static com.solnolix.ide.plugin.PluginTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * The record viewer: one read-only control per field of the grid's selected row, with
 * first/previous/next/last that can move the grid's selection along.
 */
class CrudPluginTest {

    /**
     * Uses find only as a visitor: the predicate never matches, and each visited text component
     * adds its text in the order find visits it.
     */
    private static List<String> shown(final CrudDialogSwing dialog) throws Exception {
        return onEdt(() -> {
            final List<String> ret = new ArrayList<>();
            find(dialog, c -> {
                if (c instanceof JTextComponent)
                    ret.add(((JTextComponent) c).getText());
                return false;
            });
            return ret;
        });
    }

    /**
     * The empty onEdt call returns only after the click's queued work, so the assertions that
     * follow read the updated dialog.
     */
    private static void press(final CrudDialogSwing dialog, final String button) throws Exception {
        click(dialog, button);
        onEdt(() -> null);
    }

    @Test
    void recordViewerShowsSelectedRowAndMovesTheGridSelectionAlong() throws Exception {
        final SqlEditorControllerAdapter grid = sqlEditor("crud", "select * from (values (1, 'ann'), (2, 'bob'), (3, 'cy'))"
                + " as t(id, name) order by id");
        StorageManager.instance().store(Map.of("crud.followrecord", new StorageProvider.StorageObject("local", "true")));
        try {
            // Row indexes start at 0, so row 1 is (2, 'bob').
            onEdt(() -> { grid.setSelectedRow(1); return null; });
            later(() -> new CrudAction().invokeAction(null, null, null, grid));
            final CrudDialogSwing dialog = window(CrudDialogSwing.class);
            assertEquals(List.of("2", "bob"), shown(dialog));

            // Next moves from row 1 to row 2, (3, 'cy'), which is the last row, so the next button
            // is then disabled.
            press(dialog, "crudnextcmd");
            assertEquals(List.of("3", "cy"), shown(dialog));
            assertEquals(2, onEdt(grid::getSelectedRow).intValue(), "grid follows the record");
            assertFalse(onEdt(() -> ((AbstractButton) find(dialog, "crudnextcmd")).isEnabled()), "no record after the last");

            // First returns to row 0, and the grid selection follows it back.
            press(dialog, "crudfirstcmd");
            assertEquals(List.of("1", "ann"), shown(dialog));
            assertEquals(0, onEdt(grid::getSelectedRow).intValue());

            click(dialog, "closecruddialog");
        } finally {
            StorageManager.instance().removeProperty("crud.followrecord");
        }
    }
}
