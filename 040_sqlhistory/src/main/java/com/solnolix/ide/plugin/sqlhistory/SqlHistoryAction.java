/*
 * Binds the SQL history command to a keystroke and opens the history dialog for the active SQL
 * editor. getKeyMapping looks up a configured keystroke with a platform default. invokeAction
 * first checks isEnabled, then gets the dialog from the object factory, wraps the editor's history
 * and the editor itself in a SqlHistoryControllerAdapter, and displays the dialog with it. Any
 * failure during those steps goes to the default exception handler.
 */
package com.solnolix.ide.plugin.sqlhistory;

import static com.solnolix.ide.plugin.sqlhistory.config.SqlHistoryConfig.DEF_SQLHISTORY_KEYSTROKE;
import static com.solnolix.ide.plugin.sqlhistory.config.SqlHistoryConfig.DEF_SQLHISTORY_KEYSTROKE_MAC;
import static com.solnolix.ide.plugin.sqlhistory.config.SqlHistoryConfig.SQLHISTORY_KEYSTROKE_PROP;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.controller.PluginControllerAdapter;
import com.solnolix.ide.plugin.CommandAction;
import com.solnolix.ide.plugin.sqldeveloper.controller.SqlEditorControllerAdapter;
import com.solnolix.ide.plugin.sqlhistory.controller.SqlHistoryControllerAdapter;
import com.solnolix.ide.plugin.sqlhistory.view.SqlHistoryDialog;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.ui.common.CodeTextEditor;
import com.solnolix.ui.common.TextEditor;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;
import com.solnolix.util.factory.ObjectFactory;

import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * SQL History action.
 * <p>
 * Invokes SQL History dialog.
 *
 */
public class SqlHistoryAction extends CommandAction {
    /**
     * {@inheritDoc}
     */
    public TypedKeyValue<String, TypedKeyValue<KeyStroke, Action>> getKeyMapping() {
        // Passes the property name and the platform default to the inherited lookup: "Meta F10" on
        // Mac, "Ctrl F10" everywhere else.
        return getKeyMapping(SQLHISTORY_KEYSTROKE_PROP, Utils.isMac() ?
                                                                DEF_SQLHISTORY_KEYSTROKE_MAC :
                                                                DEF_SQLHISTORY_KEYSTROKE);
    }

    /**
     * {@inheritDoc}
     */
    public void invokeAction(Controller controller,
                             Object source,
                             String attributeName,
                             PluginControllerAdapter controllerAdapter) {
        // Repeats the enablement check, so a keystroke cannot open the dialog for a read-only
        // editor or for an adapter that is not a code editor.
        if (!isEnabled(controllerAdapter))
            return;

        // Declared outside the try so the handler can receive it; it is still null if the factory
        // lookup itself throws.
        SqlHistoryDialog sqlHistoryDialog = null;

        try {
            sqlHistoryDialog =
                    (SqlHistoryDialog) ObjectFactory.instance().get(SqlHistoryDialog.class.
                            getName());

            // Casts the same adapter both to SqlEditorControllerAdapter and to TextEditor; if
            // either cast fails, the ClassCastException is caught below like any other error.
            SqlHistoryControllerAdapter adapter =
                    new SqlHistoryControllerAdapter(((SqlEditorControllerAdapter) controllerAdapter).getHistory(),
                                                    (TextEditor) controllerAdapter);

            sqlHistoryDialog.display(adapter);
        } catch (Exception e) {
            // Passes the dialog, possibly null, together with the error-creating-dialog message
            // and the exception.
            DefaultExceptionHandler.instance().handleException(3,
                                                               sqlHistoryDialog,
                                                               IdeResource.ERROR_CREATING_DIALOG.getValue(),
                                                               e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean isEnabled(PluginControllerAdapter controllerAdapter) {
        // Only CodeTextEditor adapters qualify; anything else, including null, disables the
        // action.
        if (controllerAdapter == null || !(controllerAdapter instanceof CodeTextEditor))
            return false;

        CodeTextEditor editor = (CodeTextEditor) controllerAdapter;

        // Read-only editors disable the command, because copying a statement back would overwrite
        // their text.
        return editor.isEditable();
    }
}
