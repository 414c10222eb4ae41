/*
 * Opens the find-and-replace dialog for the text editor supplied as plugin controller adapter. A
 * search view kept in StorageManager under the view's class name is reused by activating it. Only
 * when none is stored does the code build a new view from ObjectFactory, bind it to a new
 * TextEditorSearchControllerAdapter and display it. getKeyMapping chooses between client and
 * server keystroke properties, with a Mac-specific fallback on the client, and isEnabled limits
 * the action to editable TextEditor adapters.
 */
package com.solnolix.ide.plugin.texteditorsearch;

import static com.solnolix.ide.plugin.texteditorsearch.config.TextEditorSearchConfig.DEF_SEARCH_KEYSTROKE;
import static com.solnolix.ide.plugin.texteditorsearch.config.TextEditorSearchConfig.DEF_SEARCH_KEYSTROKE_MAC;
import static com.solnolix.ide.plugin.texteditorsearch.config.TextEditorSearchConfig.DEF_SERVER_SEARCH_KEYSTROKE;
import static com.solnolix.ide.plugin.texteditorsearch.config.TextEditorSearchConfig.SEARCH_KEYSTROKE_PROP;
import static com.solnolix.ide.plugin.texteditorsearch.config.TextEditorSearchConfig.SERVER_SEARCH_KEYSTROKE_PROP;

import com.solnolix.config.SystemConfig;
import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.controller.PluginControllerAdapter;
import com.solnolix.ide.plugin.CommandAction;
import com.solnolix.ide.plugin.texteditorsearch.controller.TextEditorSearchControllerAdapter;
import com.solnolix.ide.plugin.texteditorsearch.view.TextEditorSearchView;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.storage.StorageManager;
import com.solnolix.ui.common.TextEditor;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;
import com.solnolix.util.factory.ObjectFactory;

import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * Action to invoke search dialog.
 */
public class TextEditorSearchAction extends CommandAction
{
    /**
     * For Mac uses "Meta F" as default key stroke.
     *
     * @return default key stroke
     */
    @Override
    public TypedKeyValue<String, TypedKeyValue<KeyStroke, Action>> getKeyMapping()
    {
        // Client mode reads the search property with Meta F on Mac or Ctrl F elsewhere as the
        // fallback; otherwise the server property with Ctrl F7.
        if (SystemConfig.instance().isClient())
            return getKeyMapping(SEARCH_KEYSTROKE_PROP, Utils.isMac() ?
                    DEF_SEARCH_KEYSTROKE_MAC :  DEF_SEARCH_KEYSTROKE);
        else
            return getKeyMapping(SERVER_SEARCH_KEYSTROKE_PROP, DEF_SERVER_SEARCH_KEYSTROKE);

    }


    @Override
    public void invokeAction(final Controller controller, final Object source,
                             final String attributeName, final PluginControllerAdapter controllerAdapter)
    {
        // Returns before any lookup, so a read-only or non-TextEditor adapter neither activates a
        // stored dialog nor creates one.
        if (!isEnabled(controllerAdapter))
            return;

        // The cast assumes that whatever is stored under the view's class name is a
        // TextEditorSearchView.
        TextEditorSearchView dialog = (TextEditorSearchView)
                StorageManager.instance().getProperty(TextEditorSearchView.class.getName());

        if (dialog != null) {
            // The existing dialog is brought forward as it is; this call does not rebind it to the
            // current controllerAdapter.
            dialog.activate();
            return;
        }

        try
        {
            // Reached only when no view is stored; the view is created by name through
            // ObjectFactory.
            dialog = (TextEditorSearchView) ObjectFactory.instance().get(TextEditorSearchView.class.getName());

            TextEditorSearchControllerAdapter textEditorControllerAdapter = new TextEditorSearchControllerAdapter();
            // The adapter needs the dialog and editor before display, since its search, replace
            // and close commands act on them.
            textEditorControllerAdapter.init(dialog, (TextEditor) controllerAdapter);

            dialog.display(textEditorControllerAdapter);
        }
        catch (Exception ex)
        {
            // Creation or display failures go to the default handler with the dialog-creation
            // message; dialog is null here if ObjectFactory failed.
            DefaultExceptionHandler.instance().handleException(3, dialog,
                    IdeResource.ERROR_CREATING_DIALOG.getValue(),
                    ex);
        }
    }


    @Override
    public boolean isEnabled(final PluginControllerAdapter controllerAdapter)
    {
        if (controllerAdapter == null || !(controllerAdapter instanceof TextEditor))
            return false;

        final TextEditor textEditor = (TextEditor) controllerAdapter;

        // True only for an editable TextEditor, so read-only editors get no search or replace.
        return textEditor != null && textEditor.isEditable();
    }
}
