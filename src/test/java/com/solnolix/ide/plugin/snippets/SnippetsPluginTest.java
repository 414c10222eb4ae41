/*
 * Saves a snippet from one SQL editor through the snippets dialog. The test checks that the
 * snippet survives a second item that is added and deleted, and a delete that fails. It then opens
 * the dialog for another SQL editor, searches for the snippet and copies it into that editor. open
 * starts the action for an editor and returns its dialog; tree lists the names under the tree's
 * root.
 */
package com.solnolix.ide.plugin.snippets;

import com.solnolix.config.SystemConfig;
import com.solnolix.ide.plugin.snippets.view.swing.SnippetsDialogSwing;
import com.solnolix.ide.plugin.sqldeveloper.controller.SqlEditorControllerAdapter;
import org.junit.jupiter.api.Test;

import javax.swing.JTree;
import javax.swing.text.JTextComponent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static com.solnolix.ide.plugin.PluginTestSupport.answer;
import static com.solnolix.ide.plugin.PluginTestSupport.click;
import static com.solnolix.ide.plugin.PluginTestSupport.find;
import static com.solnolix.ide.plugin.PluginTestSupport.later;
import static com.solnolix.ide.plugin.PluginTestSupport.onEdt;
import static com.solnolix.ide.plugin.PluginTestSupport.set;
import static com.solnolix.ide.plugin.PluginTestSupport.sqlEditor;
import static com.solnolix.ide.plugin.PluginTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Code snippets kept per kind of editor: saved from one SQL editor's text, found again when the
 * command is run later in another SQL editor and copied back into it.
 */
class SnippetsPluginTest {

    private static SnippetsDialogSwing open(final SqlEditorControllerAdapter editor) throws Exception {
        later(() -> new SnippetsAction().invokeAction(null, null, null, editor));
        return window(SnippetsDialogSwing.class);
    }

    /**
     * Names of the root's direct children, comma-separated in tree order, such as One row.
     */
    private static String tree(final SnippetsDialogSwing dialog) throws Exception {
        return onEdt(() -> {
            final JTree tree = (JTree) find(dialog, "snippetstree");
            final StringBuilder b = new StringBuilder();
            for (int i = 0; i < tree.getModel().getChildCount(tree.getModel().getRoot()); i++)
                b.append(i > 0 ? "," : "").append(tree.getModel().getChild(tree.getModel().getRoot(), i));
            return b.toString();
        });
    }

    @Test
    void snippetSavedFromEditorIsFoundLaterAndCopiedBack() throws Exception {
        final SqlEditorControllerAdapter editor = sqlEditor("snippets", "select 1 as n");
        // The stored sql.xml is deleted so the tree starts empty; the result of delete is ignored,
        // so a missing file does no harm.
        new File(SystemConfig.instance().getDataFolderName() + "snippets/sql.xml").delete();

        final SnippetsDialogSwing first = open(editor);
        click(first, "additemsnippetscmd");
        onEdt(() -> null);
        set(first, "snippetsname", "One row");
        click(first, "copyfromeditorsnippetscmd");
        onEdt(() -> null);
        // Copying from the editor fills the code field with the editor's text.
        assertEquals("select 1 as n", onEdt(() -> ((JTextComponent) find(first, "snippetscode")).getText()));
        click(first, "savesnippetscmd");
        // A second item is added and deleted at once, so only One row stays.
        click(first, "additemsnippetscmd");
        click(first, "deletesnippetscmd");
        answer("Yes");
        assertEquals("One row", tree(first));

        // a delete that cannot be stored (the file is unreadable) leaves the snippet, and the next save keeps it
        Files.writeString(Path.of(SystemConfig.instance().getDataFolderName() + "snippets/sql.xml"), "broken");
        onEdt(() -> {
            final JTree tree = (JTree) find(first, "snippetstree");
            // Selects the last row, the saved snippet.
            tree.setSelectionRow(tree.getRowCount() - 1);
            return null;
        });
        click(first, "deletesnippetscmd");
        answer("Yes");
        // After Yes, OK dismisses the message shown when the delete cannot be stored.
        answer("OK");
        // Saving rewrites the broken file, which the next dialog then reads the snippet from.
        click(first, "savesnippetscmd");
        assertEquals("One row", tree(first));
        click(first, "closesnippetscmd");

        // A new SQL editor with empty text, which receives the snippet.
        final SqlEditorControllerAdapter other = sqlEditor("snippets", "");
        final SnippetsDialogSwing dialog = open(other);
        assertEquals("One row", tree(dialog));
        set(dialog, "snippetssearchstr", "ROW");
        click(dialog, "searchsnippetscmd");
        click(dialog, "copytoeditorsnippetscmd");
        onEdt(() -> null);

        // The other editor now holds the snippet's code, and the copy has closed the dialog.
        assertEquals("select 1 as n", onEdt(other::getText));
        assertFalse(onEdt(dialog::isShowing));
    }
}
