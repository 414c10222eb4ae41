/*
 * Builds one scenario tab: a label row with the scenario file name above a vertical split that
 * holds an XML code editor on top and a tabbed log viewer below. Most CodeTextEditor calls pass
 * straight to the editor panel, while editability is read from the node of the controller adapter
 * shared with the owning editor rather than kept per tab. The owning EtlScenarioNodeEditorSwing
 * fills the file name through setTitle and the log through updadeLog.
 */
package com.solnolix.ide.node.etl.view.swing;

import com.solnolix.ide.node.etl.controller.EtlScenarioControllerAdapter;
import com.solnolix.ide.node.etl.resource.EtlScenarioResource;
import com.solnolix.ide.widget.logviewer.ui.swing.LogViewerSwing;
import com.solnolix.storage.StorageManager;
import com.solnolix.ui.common.CodeTextEditor;
import com.solnolix.ui.common.TextEditor;
import com.solnolix.ui.common.TextEditorSearch;
import com.solnolix.ui.swing.codeeditor.CodeEditorPanel;
import com.solnolix.ui.swing.codeeditor.RSyntaxTextAreaParserType;
import com.solnolix.ui.swing.common.TSplitPane;
import com.solnolix.ui.swing.common.TTabbedPane;
import com.solnolix.ui.swing.common.TToolBar;
import com.solnolix.ui.swing.common.UiStyleSwing;
import com.solnolix.util.Utils;

import java.awt.BorderLayout;
import java.awt.Point;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.border.EmptyBorder;

/**
 * Tab with the ETL scenario editor and its log.
 */
public class EtlScenarioTabSwing extends JPanel implements CodeTextEditor {

    private final CodeEditorPanel _editorPanel; // scenario editor

    /**
     * Empty until setTitle is called, which the owning editor does in updateControls.
     */
    private final JLabel _fileName; // name of xml file with ETL scenario definition

    /**
     * The same adapter instance as the owning editor's, so isEditable and setText follow its
     * current node.
     */
    private final EtlScenarioControllerAdapter _controllerAdapter;

    private final TSplitPane _splitPanel; // panel

    /**
     * The only tab of the lower tabbed pane; updadeLog replaces its text.
     */
    private final LogViewerSwing _log; // log

    private final TTabbedPane _tabbedPane;

    // ----------------------------------------------------------- constructors

    public EtlScenarioTabSwing(
            final EtlScenarioControllerAdapter controllerAdapter) {
        super(new BorderLayout());

        _controllerAdapter = controllerAdapter;

        setBorder(new EmptyBorder(3, 3, 2, 3));

        // The divider starts 500 pixels from the top and is 5 pixels wide; continuous layout
        // redraws both sides while it is dragged.
        _splitPanel = new TSplitPane(JSplitPane.VERTICAL_SPLIT);
        _splitPanel.setContinuousLayout(true);
        _splitPanel.setDividerLocation(500);
        _splitPanel.setDividerSize(5);
        _splitPanel.setBorder(null);

        // The editor name is "xml" followed by the name from Utils.getUUIDName; line numbers and
        // antialiasing default to off, and bookmarks and folding to on, when StorageManager has no
        // stored value.
        _editorPanel = new CodeEditorPanel(
                "xml" + Utils
                        .getUUIDName(), RSyntaxTextAreaParserType.XML.getName(),
                null, controllerAdapter.getKeyMapping(),
                StorageManager.instance().getBooleanProperty(
                        "codeeditor.showlinenumbers", false), false, false,
                false,
                StorageManager.instance().getBooleanProperty(
                        "codeeditor.useantialiasing", false),
                StorageManager.instance().getBooleanProperty(
                        "codeeditor.enablebookmarks", true),
                StorageManager.instance().getBooleanProperty(
                        "codeeditor.enablefolding", true));

        _log = new LogViewerSwing("etlide", RSyntaxTextAreaParserType.JAVA.getName());

        _tabbedPane = new TTabbedPane();
        _tabbedPane.setBorder(new EmptyBorder(0, 0, 0, 0));

        _tabbedPane.addTab(EtlScenarioResource.ETL_EDITOR_LOG_TITLE.getValue(),
                _log);

        _splitPanel.setTopComponent(_editorPanel);
        _splitPanel.setBottomComponent(_tabbedPane);

        _fileName = new JLabel();

        final JLabel scenarioTitle = new JLabel(
                EtlScenarioResource.SCENARIO_FILENAME_TITLE.getValue());
        scenarioTitle.setFont(UiStyleSwing.LABEL_FONT);

        final TToolBar toolBar = new TToolBar();
        toolBar.setBorder(new EmptyBorder(0, 0, 3, 0));

        toolBar.addComp(scenarioTitle, 0.0, 5);
        toolBar.addComp(_fileName, 1.0, 0);

        add(toolBar, BorderLayout.NORTH);
        add(_splitPanel, BorderLayout.CENTER);
    }

    // ---------------------------------------------------------- implementation

    /**
     * {@inheritDoc}
     */
    @Override public void doRequestFocus(boolean lastpos) {
        if (_editorPanel == null)
            return;

        _editorPanel.doRequestFocus(lastpos);
    }

    /**
     * {@inheritDoc}
     */
    @Override public void free() {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override public Point getCursorPosition() {
        return _editorPanel.getCursorPosition();
    }

    @Override public String getDialect() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override public String getEditorId() {
        return "etl";
    }

    public CodeEditorPanel getEditorPanel() {
        return _editorPanel;
    }

    /**
     * {@inheritDoc}
     */
    @Override public String getLang() {
        // Always XML, matching the parser type the editor panel is created with.
        return RSyntaxTextAreaParserType.XML.getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override public String getSelectedText() {
        return _editorPanel.getSelectedText();
    }

    /**
     * {@inheritDoc}
     */
    @Override public String getText() {
        return _editorPanel.getText();
    }

    /**
     * {@inheritDoc}
     */
    @Override public TextEditor getTextEditor() {
        return _editorPanel != null ? _editorPanel.getCodeEditor() : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override public String getWordAtCursor(final Set<Character> terminators) {
        return _editorPanel.getWordAtCursor(terminators);
    }

    /**
     * {@inheritDoc}
     */
    @Override public boolean isEditable() {
        // False when the adapter has no node; the answer comes from the adapter's current node,
        // not from anything held by this tab.
        return _controllerAdapter.getNode() != null && _controllerAdapter
                .getNode().isEditable();
    }

    /**
     * {@inheritDoc}
     */
    @Override public void refreshEditor() {
        // invalidate only marks the panel's layout as invalid; it is recomputed at the next
        // validation, and nothing is repainted here.
        _editorPanel.invalidate();
    }

    /**
     * {@inheritDoc}
     */
    @Override public void replace(final TextEditorSearch filter) {
        if (_editorPanel == null)
            return;

        _editorPanel.replace(filter);
    }

    /**
     * {@inheritDoc}
     */
    @Override public void replaceAll(final TextEditorSearch filter) {
        if (_editorPanel == null)
            return;

        _editorPanel.replaceAll(filter);
    }

    /**
     * {@inheritDoc}
     */
    @Override public void search(final TextEditorSearch filter) {
        if (_editorPanel == null)
            return;

        _editorPanel.search(filter);
    }

    /**
     * {@inheritDoc}
     */
    @Override public void setCursorPosition(final Point point,
            final boolean forceSyntaxParsing) {
        _editorPanel.setCursorPosition(point, forceSyntaxParsing);
    }

    /**
     * {@inheritDoc}
     */
    @Override public void setText(final String text) {
        // Editability is applied after the text is set, from the adapter's current node; with no
        // node the editor becomes read-only.
        _editorPanel.setText(text);

        _editorPanel.getCodeEditor().setEditable(
                _controllerAdapter.getNode() != null && _controllerAdapter
                        .getNode().isEditable());
    }

    public void setTitle(final String title) {
        _fileName.setText(title);
    }

    /**
     * Shows the message in the log and moves the log cursor to the given line and column.
     */
    public void updadeLog(final String text, final int line,
            final int column) {
        // Replaces the whole log text; the line goes into the point's x and the column into its y,
        // and the cursor moves without forced syntax parsing.
        _log.setText(text);
        _log.setCursorPosition(new Point(line, column), false);
    }

}
