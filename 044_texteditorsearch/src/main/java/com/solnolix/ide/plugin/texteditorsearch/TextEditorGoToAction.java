/*
 * Opens a go-to-line dialog for the text editor that the IDE passes in as the plugin controller
 * adapter. getKeyMapping chooses which keystroke property and fallback bind the action, depending
 * on whether the process runs as a client and, there, whether the platform is Mac. invokeAction
 * first checks isEnabled, then gets a fresh view from ObjectFactory, wires it to a new
 * TextEditorGoToControllerAdapter through init, and displays it. Any failure along the way goes to
 * the default exception handler.
 */
package com.solnolix.ide.plugin.texteditorsearch;

import static com.solnolix.ide.plugin.texteditorsearch.config.TextEditorSearchConfig.DEF_GOTO_KEYSTROKE;
import static com.solnolix.ide.plugin.texteditorsearch.config.TextEditorSearchConfig.DEF_GOTO_KEYSTROKE_MAC;
import static com.solnolix.ide.plugin.texteditorsearch.config.TextEditorSearchConfig.DEF_SERVER_GOTO_KEYSTROKE;
import static com.solnolix.ide.plugin.texteditorsearch.config.TextEditorSearchConfig.GOTO_KEYSTROKE_PROP;
import static com.solnolix.ide.plugin.texteditorsearch.config.TextEditorSearchConfig.SERVER_GOTO_KEYSTROKE_PROP;

import com.solnolix.config.SystemConfig;
import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.controller.PluginControllerAdapter;
import com.solnolix.ide.plugin.CommandAction;
import com.solnolix.ide.plugin.texteditorsearch.controller.TextEditorGoToControllerAdapter;
import com.solnolix.ide.plugin.texteditorsearch.view.TextEditorGoToView;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.ui.common.TextEditor;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;
import com.solnolix.util.factory.ObjectFactory;

import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * Action to invoke goto dialog.
 */
public class TextEditorGoToAction extends CommandAction
{
    /**
     * Gets default key stroke.
     *
     * @return default key stroke
     */
    @Override
    public TypedKeyValue<String, TypedKeyValue<KeyStroke, Action>> getKeyMapping()
    {
        // On a client the go-to property is read with Meta L as the fallback on Mac and Ctrl L
        // elsewhere; any other mode uses the server property with Ctrl F8.
        if (SystemConfig.instance().isClient())
            return getKeyMapping(GOTO_KEYSTROKE_PROP, Utils.isMac() ?
                    DEF_GOTO_KEYSTROKE_MAC :  DEF_GOTO_KEYSTROKE);
        else
            return getKeyMapping(SERVER_GOTO_KEYSTROKE_PROP, DEF_SERVER_GOTO_KEYSTROKE);

    }


    @Override
    public void invokeAction(final Controller controller, final Object source,
                             final String attributeName, final PluginControllerAdapter controllerAdapter)
    {
        // Guards the cast to TextEditor below: a null adapter, one that is not a TextEditor, or a
        // read-only editor makes the call do nothing.
        if (!isEnabled(controllerAdapter))
            return;

        // Declared before the try so the exception handler can be given the view as context; it is
        // still null there if ObjectFactory itself throws.
        TextEditorGoToView dialog = null;

        try
        {
            // A new view is requested on every invocation; no earlier go-to dialog is looked up or
            // reused.
            dialog = (TextEditorGoToView) ObjectFactory.instance().get(TextEditorGoToView.class.getName());

            TextEditorGoToControllerAdapter textEditorControllerAdapter = new TextEditorGoToControllerAdapter();
            // init must run before display so the adapter holds the dialog to dispose and the
            // editor whose cursor it moves.
            textEditorControllerAdapter.init(dialog, (TextEditor) controllerAdapter);

            dialog.display(textEditorControllerAdapter);
        }
        catch (Exception ex)
        {
            DefaultExceptionHandler.instance().handleException(3, dialog,
                    IdeResource.ERROR_CREATING_DIALOG.getValue(),
                    ex);
        }
    }


    @Override
    public boolean isEnabled(final PluginControllerAdapter controllerAdapter)
    {
        // instanceof is false for null, so this test alone already returns false for a missing
        // adapter.
        if (controllerAdapter == null || !(controllerAdapter instanceof TextEditor))
            return false;

        final TextEditor textEditor = (TextEditor) controllerAdapter;

        // Enabled only when the editor is editable, so the action is unavailable for a read-only
        // editor.
        return textEditor != null && textEditor.isEditable();
    }
}
