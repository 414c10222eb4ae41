/*
 * Checks the text editor commands. The plugin offers each of its two commands under plugin types 2
 * and 4, search-and-replace edits the text of an SQL editor, and go-to moves the cursor. The
 * dialog tests start the action through later, take its window, fill fields and click buttons by
 * name, and read the editor's state through onEdt.
 */
package com.solnolix.ide.plugin.texteditorsearch;

import com.solnolix.ide.plugin.App;
import com.solnolix.ide.plugin.texteditorsearch.view.swing.TextEditorGoToDialogSwing;
import com.solnolix.ide.plugin.sqldeveloper.controller.SqlEditorControllerAdapter;
import com.solnolix.ide.plugin.texteditorsearch.view.swing.TextEditorSearchDialogSwing;
import org.junit.jupiter.api.Test;

import java.awt.Point;
import java.util.List;
import java.util.stream.Collectors;

import static com.solnolix.ide.plugin.PluginTestSupport.click;
import static com.solnolix.ide.plugin.PluginTestSupport.later;
import static com.solnolix.ide.plugin.PluginTestSupport.onEdt;
import static com.solnolix.ide.plugin.PluginTestSupport.set;
import static com.solnolix.ide.plugin.PluginTestSupport.sqlEditor;
import static com.solnolix.ide.plugin.PluginTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * "Search and Replace" and "Go To the Line" in a text editor.
 */
class TextEditorSearchPluginTest {

    @Test
    void bothCommandsAreOfferedInEditorsAndInTheNodeMenu() {
        // Each app becomes "name/type", and sorting makes the check independent of the order in
        // which the plugin returns its apps.
        final List<String> commands = new TextEditorSearchPlugin().getAllApps().stream()
                .map(app -> app.getDisplayName() + "/" + app.getPluginType()).sorted().collect(Collectors.toList());

        assertEquals(List.of("Go To the Line/2", "Go To the Line/4", "Search and Replace/2", "Search and Replace/4"),
                commands);
    }

    @Test
    void searchSelectsTheMatchAndReplaceAllRewritesEveryOne() throws Exception {
        final SqlEditorControllerAdapter editor = sqlEditor("search", "select one, two from one");

        later(() -> new TextEditorSearchAction().invokeAction(null, null, null, editor));
        final TextEditorSearchDialogSwing dialog = window(TextEditorSearchDialogSwing.class);
        set(dialog, "editorsearchsearch", "TWO");
        click(dialog, "editorsearch");
        // Case is ignored: "TWO" selects "two".
        assertEquals("two", onEdt(editor::getSelectedText));

        set(dialog, "editorsearchsearch", "one");
        set(dialog, "editorsearchreplace", "1");
        click(dialog, "editorreplaceall");
        // Both occurrences of "one", the column and the table name, become "1", and "two" is left
        // alone.
        assertEquals("select 1, two from 1", onEdt(editor::getText));
        click(dialog, "closeeditorclose");
        // An empty onEdt round trip comes between the click and the isShowing check, so work
        // queued by the click runs first.
        onEdt(() -> null);
        assertFalse(onEdt(dialog::isShowing));
    }

    @Test
    void goToMovesTheCursorToTheStartOfTheLine() throws Exception {
        final SqlEditorControllerAdapter editor = sqlEditor("goto", "select 1\nfrom t\nwhere x = 1\norder by 1");

        later(() -> new TextEditorGoToAction().invokeAction(null, null, null, editor));
        final TextEditorGoToDialogSwing dialog = window(TextEditorGoToDialogSwing.class);
        set(dialog, "editorgotolinenumber", "3");
        onEdt(() -> null);
        click(dialog, "editorgotoline");
        onEdt(() -> null);

        assertFalse(onEdt(dialog::isShowing));
        assertEquals(new Point(0, 3), onEdt(editor::getCursorPosition));
    }
}
