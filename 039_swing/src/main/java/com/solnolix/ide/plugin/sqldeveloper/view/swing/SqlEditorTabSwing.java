/*
 * A vertically split SQL editing tab: the top half holds a syntax-highlighting SQL code editor,
 * and the bottom half holds a result panel. The constructor builds both and reads the editor's
 * display options from stored preferences. Text, cursor, search and replace calls are passed
 * through to the one editor panel, so the tab acts as a CodeTextEditor by delegation. The text to
 * run is the current selection if there is one, and otherwise the whole editor content.
 */
package com.solnolix.ide.plugin.sqldeveloper.view.swing;

import com.solnolix.ide.plugin.sqldeveloper.controller.SqlEditorControllerAdapter;
import com.solnolix.ide.widget.resultpanel.ui.swing.SqlResultPanelSwing;
import com.solnolix.storage.StorageManager;
import com.solnolix.ui.common.CodeTextEditor;
import com.solnolix.ui.common.TextEditor;
import com.solnolix.ui.common.TextEditorSearch;
import com.solnolix.ui.swing.codeeditor.CodeEditorPanel;
import com.solnolix.ui.swing.codeeditor.RSyntaxTextAreaParserType;
import com.solnolix.ui.swing.common.TSplitPane;
import com.solnolix.util.Utils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SqlEditorTabSwing extends TSplitPane implements CodeTextEditor {
    /**
     * The only text widget in the tab; every text, cursor, search and execution method reads from
     * or writes to it. It is set once in the constructor.
     */
    private final CodeEditorPanel _editorPanel;
    /**
     * Bottom half of the split, returned by getResultPanel.
     */
    private final SqlResultPanelSwing _sqlResultPanelSwing;

    public SqlEditorTabSwing(final SqlEditorControllerAdapter controllerAdapter) {
        super(JSplitPane.VERTICAL_SPLIT);
        setBorder(null);
        setContinuousLayout(true);
        // The editor half starts 300 pixels tall, and continuous layout redraws both halves while
        // the divider is dragged.
        setDividerLocation(300);
        setDividerSize(5);

        // Preferences are read only here, so a later change to a stored property does not affect a
        // tab that is already open. Defaults are line numbers off, antialiasing off, bookmarks on
        // and folding on. The panel's own name gets a generated suffix, unlike the fixed id
        // returned by getEditorId.
        _editorPanel = new CodeEditorPanel("sql" + Utils.getUUIDName(),
                RSyntaxTextAreaParserType.SQL.getName(), null,
                controllerAdapter.getKeyMapping(),
                StorageManager.instance().getBooleanProperty("codeeditor.showlinenumbers", false),
                false, false, false,
                StorageManager.instance().getBooleanProperty("codeeditor.useantialiasing", false),
                StorageManager.instance().getBooleanProperty("codeeditor.enablebookmarks", true),
                StorageManager.instance().getBooleanProperty("codeeditor.enablefolding", true));

        _sqlResultPanelSwing = new SqlResultPanelSwing();
        _sqlResultPanelSwing.setBorder(new EmptyBorder(0, 3, 3, 3));
        _sqlResultPanelSwing.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent evt) {
                resulTabChanged();
            }
        });

        // Weights of 1 and fill BOTH make the editor fill the whole top half. The insets of 3 on
        // the top and left and 4 on the right line up roughly with the result panel's 3-pixel
        // empty border below.
        JPanel top = new JPanel(new GridBagLayout());

        top.add(_editorPanel, new GridBagConstraints(0, 1, 1, 1, 1d, 1d,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(3, 3, 0, 4), 0, 0));

        setTopComponent(top);
        setBottomComponent(_sqlResultPanelSwing);
    }

    public void resulTabChanged() {
    }

    @Override
    public void free() {
    }

    /**
     * The lastpos flag is passed to the editor panel unchanged.
     */
    public void doRequestFocus(boolean lastpos) {
        if (_editorPanel == null)
            return;

        _editorPanel.doRequestFocus(lastpos);
    }

    public String getEditorId() {
        // Fixed for every tab, as the ETL scenario tab's, so the snippets outlive the tab.
        return "sql";
    }

    public String getText() {
        return _editorPanel.getText();
    }

    public void setText(final String value) {
        _editorPanel.setText(value);
    }

    public Point getCursorPosition() {
        return _editorPanel.getCursorPosition();
    }

    public void setCursorPosition(Point point, boolean schedule) {
        _editorPanel.setCursorPosition(point, schedule);
    }

    @Override
    public String getWordAtCursor(Set<Character> chars) {
        return _editorPanel.getWordAtCursor(chars);
    }

    @Override
    public String getSelectedText() {
        return _editorPanel.getSelectedText();
    }

    @Override
    public boolean isEditable() {
        // The tab always reports itself as editable.
        return true;
    }

    @Override
    public void search(TextEditorSearch filter) {
        if (_editorPanel == null)
            return;

        _editorPanel.search(filter);
    }

    @Override
    public void replace(TextEditorSearch filter) {
        if (_editorPanel == null)
            return;

        _editorPanel.replace(filter);
    }

    @Override
    public void replaceAll(TextEditorSearch filter) {
        if (_editorPanel == null)
            return;

        _editorPanel.replaceAll(filter);
    }

    public void refreshEditor() {
        _editorPanel.invalidate();
    }

    @Override
    public TextEditor getTextEditor() {
        // Returns the code editor inside the panel rather than the panel itself.
        return _editorPanel != null ? _editorPanel.getCodeEditor() : null;
    }

    @Override
    public String getDialect() {
        return null;
    }

    @Override
    public String getLang() {
        // Same SQL parser type name the constructor gives the editor panel.
        return RSyntaxTextAreaParserType.SQL.getName();
    }

    @Override
    public String getTextToExecute() {
        // For example, with "SELECT 1; SELECT 2" in the editor and only "SELECT 1" selected, just
        // "SELECT 1" is returned. An empty selection, as judged by Utils.isNothing, falls back to
        // the full text.
        final String text = _editorPanel.getSelectedText();

        // without a selection the whole editor content is executed
        if (Utils.isNothing(text))
            return _editorPanel.getText();

        return text;
    }

    public SqlResultPanelSwing getResultPanel() {
        return _sqlResultPanelSwing;
    }

    /**
     * Gives callers direct access to the editor panel for operations this tab does not wrap.
     */
    public CodeEditorPanel getEditorPanel() {
        return _editorPanel;
    }
}
