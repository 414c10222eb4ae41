package com.solnolix.ide.plugin.texteditorsearch.controller;

import com.solnolix.ide.plugin.texteditorsearch.model.GoToModel;
import com.solnolix.ide.plugin.texteditorsearch.view.TextEditorGoToView;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.mvc.controller.ControllerAdapterImpl;
import com.solnolix.mvc.controller.ViewAction;
import com.solnolix.mvc.model.Model;
import com.solnolix.mvc.pojo.PojoWrapper;
import com.solnolix.ui.common.TextEditor;

import java.awt.Point;

/**
 * Controller adapter for text editor go to line dialog
 *
 *
 */
public class TextEditorGoToControllerAdapter extends ControllerAdapterImpl
{
    /**
     * Go to line command.
     */
    public static final String GOTO_CMD = "editorgotoline";
    /**
     * Close search dialog command.
     */
    public static final String CLOSE_CMD = "closeeditrgoto";

    /**
     * Both fields stay null until init is called. Every view action depends on them, and discard
     * dereferences _dialog without a check.
     */
    private TextEditorGoToView _dialog;
    private TextEditor _textEditor;
    /**
     * Each adapter owns a fresh model, so a new go-to dialog does not inherit a previous line
     * number.
     */
    private PojoWrapper<GoToModel> _model = new PojoWrapper<GoToModel>(GoToModel.class);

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
     * Get goto model associated with this controller adapter.
     * @return goto model associated with this controller adapter
     */
    public GoToModel getGoToModel()
    {
        return _model.getPojo();
    }

    /**
     * Get goto model associated with this controller adapter.
     * @return goto model associated with this controller adapter
     */
    @Override
    public Model getModel()
    {
        return _model;
    }

    /**
     * Jumps to the line specified by {@link com.solnolix.ide.plugin.texteditorsearch.model.GoToModel#getLineNumber()}
     *
     * @param controller Controller adapter that will handle view action
     * @param source Action event source
     * @param attributeName Attribute name this command is associated with
     * @return True if command was processed, false otherwise
     */
    @ViewAction(name = GOTO_CMD)
    public boolean goToLine(final Controller controller,
                            final Object source,
                            final String attributeName)
    {
        // A null, zero or negative line number does nothing and leaves the dialog open, yet the
        // command still reports as handled.
        if (_textEditor != null && _textEditor.getTextEditor() != null && getGoToModel().getLineNumber() != null && getGoToModel().getLineNumber().intValue() > 0)
        {
            // The line number is copied into a local before the dialog is disposed.
            int lineNumber = getGoToModel().getLineNumber().intValue();
            _dialog.dispose();
            // Column 0 and the entered line as y. For example, entering 25 gives Point(0, 25).
            _textEditor.getTextEditor().setCursorPosition(new Point(0, lineNumber), false);
        }

        return true;
    }

    /**
     * Must be called before the dialog is displayed, since the view actions read both fields.
     */
    public void init(TextEditorGoToView dialog, TextEditor textEditor)
    {
        _dialog = dialog;
        _textEditor = textEditor;
    }
}
