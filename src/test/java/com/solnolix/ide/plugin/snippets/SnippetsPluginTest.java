package com.solnolix.ide.plugin.snippets;

import com.solnolix.ide.plugin.PluginTestSupport.Editor;
import com.solnolix.ide.plugin.snippets.view.swing.SnippetsDialogSwing;
import org.junit.jupiter.api.Test;

import javax.swing.JTree;
import javax.swing.text.JTextComponent;

import static com.solnolix.ide.plugin.PluginTestSupport.answer;
import static com.solnolix.ide.plugin.PluginTestSupport.click;
import static com.solnolix.ide.plugin.PluginTestSupport.find;
import static com.solnolix.ide.plugin.PluginTestSupport.later;
import static com.solnolix.ide.plugin.PluginTestSupport.onEdt;
import static com.solnolix.ide.plugin.PluginTestSupport.set;
import static com.solnolix.ide.plugin.PluginTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Code snippets kept per editor: saved from the editor's text, found again in a later session and
 * copied back into the editor.
 */
class SnippetsPluginTest {

    private static SnippetsDialogSwing open(final Editor editor) throws Exception {
        later(() -> new SnippetsAction().invokeAction(null, null, null, editor));
        return window(SnippetsDialogSwing.class);
    }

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
        final String id = "snippets" + System.nanoTime();
        final Editor source = onEdt(() -> new Editor("SQL", null, "select * from orders"));
        onEdt(() -> { source.editor.setName(id); return null; });

        final SnippetsDialogSwing first = open(source);
        click(first, "additemsnippetscmd");
        onEdt(() -> null);
        set(first, "snippetsname", "All orders");
        click(first, "copyfromeditorsnippetscmd");
        onEdt(() -> null);
        assertEquals("select * from orders", onEdt(() -> ((JTextComponent) find(first, "snippetscode")).getText()));
        click(first, "savesnippetscmd");
        click(first, "additemsnippetscmd");
        click(first, "deletesnippetscmd");
        answer("Yes");
        assertEquals("All orders", tree(first));
        click(first, "closesnippetscmd");

        final Editor target = onEdt(() -> new Editor("SQL", null, ""));
        onEdt(() -> { target.editor.setName(id); return null; });
        final SnippetsDialogSwing dialog = open(target);
        assertEquals("All orders", tree(dialog));
        set(dialog, "snippetssearchstr", "ORDERS");
        click(dialog, "searchsnippetscmd");
        click(dialog, "copytoeditorsnippetscmd");
        onEdt(() -> null);

        assertEquals("select * from orders", onEdt(target::getText));
        assertFalse(onEdt(dialog::isShowing));
    }
}
