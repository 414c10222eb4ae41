package com.solnolix.ide.plugin.texteditorsearch.controller;

import com.solnolix.ide.plugin.texteditorsearch.model.TextEditorSearchModel;
import com.solnolix.ide.plugin.texteditorsearch.view.TextEditorSearchView;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.mvc.controller.ControllerAdapterImpl;
import com.solnolix.mvc.controller.ViewAction;
import com.solnolix.mvc.model.Model;
import com.solnolix.mvc.pojo.PojoWrapper;
import com.solnolix.ui.common.TextEditor;

/**
 * Controller adapter for text editor search dialog
 *
 *
 */
public class TextEditorSearchControllerAdapter extends ControllerAdapterImpl
{
    /**
     * Search command.
     */
    public static final String SEARCH_CMD = "editorsearch";
    /**
     * Replace command.
     */
    public static final String REPLACE_CMD = "editorreplace";
    /**
     * Replace all command.
     */
    public static final String REPLACE_ALL_CMD = "editorreplaceall";
    /**
     * Close dialog command.
     */
    public static final String CLOSE_CMD = "closeeditorclose";

    /**
     * Both fields stay null until init is called. discard dereferences _dialog without a check,
     * and the other actions silently skip work while _textEditor is null.
     */
    private TextEditorSearchView _dialog;
    private TextEditor _textEditor;
    /**
     * Each adapter owns its model, so search text, replace text and the first flag live as long as
     * this dialog's adapter.
     */
    private PojoWrapper<TextEditorSearchModel> _model = new
            PojoWrapper<TextEditorSearchModel>(TextEditorSearchModel.class);

    /**
     * Closes this dialog.
     *
     * @param controller Controller adapter that will handle view action
     * @param source Action event source
     * @param attributeName Attribute name this command is associated with
     * @return True if command was processed, false otherwise
     */
    @ViewAction(name = CLOSE_CMD)
    public boolean discard(final Controller controller,
                    final Object source,
                    final String attributeName)
    {
        // Returns true so the close command counts as handled.
        _dialog.dispose();

        return true;
    }

    /**
     * Get text editor this dialog associated with.
     * @return text editor this dialog associated with
     */
    public TextEditor getEditor()
    {
        return _textEditor;
    }

    /**
     * Get search model associated with this controller adapter.
     * @return search model associated with this controller adapter
     */
    @Override
    public Model getModel()
    {
        return _model;
    }

    /**
     * Get search model associated with this controller adapter.
     * @return search model associated with this controller adapter
     */
    public TextEditorSearchModel getSearchModel()
    {
        // The same object the view binds to through getModel, so search and replace read the
        // dialog's current values.
        return _model.getPojo();
    }

    /**
     * Must be called before the dialog is displayed, since the view actions read both fields.
     */
    public void init(TextEditorSearchView dialog, TextEditor textEditor)
    {
        _dialog = dialog;
        _textEditor = textEditor;
    }

    /**
     * Replace the specified string in the text editor.
     * See {@link com.solnolix.ide.plugin.texteditorsearch.model.TextEditorSearchModel#getReplaceString()}
     * See {@link com.solnolix.ide.plugin.texteditorsearch.model.TextEditorSearchModel#getSearchString()}
     *
     * @param controller Controller adapter that will handle view action
     * @param source Action event source
     * @param attributeName Attribute name this command is associated with
     * @return True if command was processed, false otherwise
     */
    @ViewAction(name = REPLACE_CMD)
    public boolean replace(final Controller controller,
                           final Object source,
                           final String attributeName)
    {
        // With no editor, or no underlying text component, nothing is replaced, but the command
        // still reports as handled.
        if (_textEditor != null && _textEditor.getTextEditor() != null)
        {
            _textEditor.replace(getSearchModel());
            // The first flag is cleared after every replace, search or replace all. Any later call
            // on the same model sees it as false.
            getSearchModel().setFirst(false);
        }

        return true;
    }

    /**
     * Replace all the specified strings in the text editor.
     * See {@link com.solnolix.ide.plugin.texteditorsearch.model.TextEditorSearchModel#getReplaceString()}
     * See {@link com.solnolix.ide.plugin.texteditorsearch.model.TextEditorSearchModel#getSearchString()}
     *
     * @param controller Controller adapter that will handle view action
     * @param source Action event source
     * @param attributeName Attribute name this command is associated with
     * @return True if command was processed, false otherwise
     */
    @ViewAction(name = REPLACE_ALL_CMD)
    public boolean replaceAll(final Controller controller,
                              final Object source,
                              final String attributeName)
    {
        // With no editor, or no underlying text component, nothing is replaced, but the command
        // still reports as handled.
        if (_textEditor != null && _textEditor.getTextEditor() != null)
        {
            _textEditor.replaceAll(getSearchModel());
            getSearchModel().setFirst(false);
        }

        return true;
    }

    /**
     * Searches for the specified text in the text editor.
     * See {@link com.solnolix.ide.plugin.texteditorsearch.model.TextEditorSearchModel#getSearchString()}
     *
     * @param controller Controller adapter that will handle view action
     * @param source Action event source
     * @param attributeName Attribute name this command is associated with
     * @return True if command was processed, false otherwise
     */
    @ViewAction(name = SEARCH_CMD)
    public boolean search(final Controller controller,
                          final Object source,
                          final String attributeName)
    {
        // With no editor, or no underlying text component, nothing is searched, but the command
        // still reports as handled.
        if (_textEditor != null && _textEditor.getTextEditor() != null)
        {
            _textEditor.search(getSearchModel());
            // Clearing the flag here shares state with replace and replace all, so mixing the
            // commands continues from the same flag value.
            getSearchModel().setFirst(false);
        }

        return true;
    }
}
