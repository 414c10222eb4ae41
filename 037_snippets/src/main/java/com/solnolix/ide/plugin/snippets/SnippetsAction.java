/*
 * Opens the snippets dialog for a code editor when its keystroke or command fires. getKeyMapping
 * supplies the keystroke property name and a platform default. invokeAction first runs the
 * isEnabled check, then casts the adapter to CodeTextEditor. It gets a dialog from ObjectFactory
 * and shows it with a new SnippetsControllerAdapter bound to that editor. isEnabled accepts only
 * an editable CodeTextEditor whose editor id is not empty.
 */
package com.solnolix.ide.plugin.snippets;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.controller.PluginControllerAdapter;
import com.solnolix.ide.plugin.CommandAction;
import com.solnolix.ide.plugin.snippets.config.SnippetsConfig;
import com.solnolix.ide.plugin.snippets.controller.SnippetsControllerAdapter;
import com.solnolix.ide.plugin.snippets.view.SnippetsDialog;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.ui.common.CodeTextEditor;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;
import com.solnolix.util.factory.ObjectFactory;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class SnippetsAction extends CommandAction {
    public TypedKeyValue<String, TypedKeyValue<KeyStroke, Action>> getKeyMapping() {
        // The default is Meta F12 on Mac and Ctrl F12 on other platforms, and it is paired with
        // the snippets.keystroke property name.
        return getKeyMapping(SnippetsConfig.SNIPPETS_KEYSTROKE_PROP, Utils.isMac() ? SnippetsConfig.DEF_SNIPPETS_KEYSTROKE_MAC : SnippetsConfig.DEF_SNIPPETS_KEYSTROKE);
    }

    public void invokeAction(Controller controller, Object source, String command, PluginControllerAdapter controllerAdapter) {
        if (!isEnabled(controllerAdapter))
            return;

        SnippetsDialog dialog = null;

        // The cast is safe only because isEnabled above returned false for anything that is not a
        // CodeTextEditor.
        CodeTextEditor editor = (CodeTextEditor) controllerAdapter;

        try {
            dialog = (SnippetsDialog) ObjectFactory.instance().get(SnippetsDialog.class.getName());
            SnippetsControllerAdapter snippetsControllerAdapter = new SnippetsControllerAdapter(dialog, editor);
            dialog.display(snippetsControllerAdapter);
        } catch (Exception ex) {
            // dialog is still null here if ObjectFactory or the cast failed, and it is passed as
            // context together with the dialog-creation message.
            DefaultExceptionHandler.instance().handleException(3, dialog,
                    IdeResource.ERROR_CREATING_DIALOG.getValue(), ex);
        }
    }

    @Override
    public boolean isEnabled(PluginControllerAdapter controllerAdapter) {
        if (controllerAdapter == null || !(controllerAdapter instanceof CodeTextEditor))
            return false;

        CodeTextEditor editor = (CodeTextEditor) controllerAdapter;

        // An editor without an id is rejected, because SnippetsControllerAdapter loads and stores
        // snippets under that id.
        return editor.isEditable() && !Utils.isNothing(((CodeTextEditor) controllerAdapter).getEditorId());
    }
}
