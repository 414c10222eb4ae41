package com.solnolix.ide.node.etl.controller;

import com.solnolix.etl.core.config.EtlConfig;
import com.solnolix.etl.core.engine.EtlFactory;
import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.controller.IdeControllerAdapter;
import com.solnolix.ide.controller.PluginControllerAdapter;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.etl.EtlScenarioNode;
import com.solnolix.ide.node.etl.EtlScenarioNodeProvider;
import com.solnolix.ide.node.etl.resource.EtlScenarioResource;
import com.solnolix.ide.node.etl.service.EtlScenarioNodeService;
import com.solnolix.ide.node.etl.view.EtlScenarioNodeEditor;
import com.solnolix.ide.node.etl.view.ScenarioListDialog;
import com.solnolix.ide.plugin.NodeManager;
import com.solnolix.ide.plugin.NodeTab;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.mvc.controller.ViewAction;
import com.solnolix.service.ServiceFactory;
import com.solnolix.ui.common.CodeTextEditor;
import com.solnolix.ui.common.TextEditor;
import com.solnolix.ui.common.TextEditorSearch;
import com.solnolix.util.Utils;
import com.solnolix.util.factory.ObjectFactory;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.xml.sax.SAXParseException;

/**
 * Controller adapter of the ETL scenario editor. Every scenario node opened gets a tab; the node
 * of the selected tab is the current one, whose XML is opened and saved here. Text calls go to the
 * editor, so commands for code editors work on the selected tab.
 */
public class EtlScenarioControllerAdapter extends PluginControllerAdapter
        implements EtlScenarioNodeProvider, CodeTextEditor {
    public static final String OPEN_SCENARIO_CMD = "openscenariocmd";
    public static final String SAVE_SCENARIO_CMD = "savescenariocmd";

    private final EtlScenarioNodeEditor _editor;

    private final EtlScenarioNodeManager _nodeManager = new EtlScenarioNodeManager();

    private IdeControllerAdapter _ideControllerAdapter = null;

    /**
     * The scenario nodes of the editor's tabs. Two nodes are the same scenario when they are the
     * same instance or name the same scenario file.
     */
    public class EtlScenarioNodeManager extends NodeManager<EtlScenarioNode, NodeTab> {
        @Override
        public NodeTab createNodeTab(final EtlScenarioNode node) {
            return new NodeTab() {
                @Override
                public void free() {
                }
            };
        }

        @Override
        public EtlScenarioNode getNode(final IdeNode ideNode) {
            return ideNode instanceof EtlScenarioNode ? (EtlScenarioNode) ideNode : null;
        }

        @Override
        public boolean isNode(final EtlScenarioNode node, final EtlScenarioNode ideNode) {
            return node == ideNode || node.getScenarioFileName() != null
                    && node.getScenarioFileName().equals(ideNode.getScenarioFileName());
        }
    }

    /**
     * @param editor the editor; Ctrl S (Meta S on Mac) in its tabs saves the scenario
     */
    public EtlScenarioControllerAdapter(final EtlScenarioNodeEditor editor) {
        _editor = editor;

        final Action saveAction = new AbstractAction() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                saveScenario();
            }
        };

        addKeyStroke(Utils.isMac() ? "Meta S" : "Ctrl S", saveAction);
    }

    /**
     * Called when the editor is closed; the tabs and their nodes are kept.
     */
    public void deactivate() {
        free();
    }

    public IdeControllerAdapter getIdeControllerAdapter() {
        return _ideControllerAdapter;
    }

    /**
     * @return the node of the selected tab, or null
     */
    @Override
    public EtlScenarioNode getNode() {
        return _nodeManager.getCurrentNode();
    }

    public EtlScenarioNodeManager getNodeManager() {
        return _nodeManager;
    }

    /**
     * Opens the list of scenarios; the one chosen replaces the text of the selected tab.
     */
    @ViewAction(name = OPEN_SCENARIO_CMD)
    public boolean openScenario(final Controller controller, final Object source, final String attributeName) {
        if (getNode() == null)
            return true;

        try {
            final ScenarioListDialog dialog = ObjectFactory.instance().get(ScenarioListDialog.class.getName(), true);

            dialog.display(_editor);
        } catch (Exception ex) {
            DefaultExceptionHandler.instance().handleException(3, this,
                    EtlScenarioResource.ERROR_OPENING_SCENARIO.getValue(), ex);
        }

        return true;
    }

    /**
     * Shows the node's scenario XML in the selected tab; a node never saved shows an empty text.
     *
     * @param node the node of the selected tab
     */
    public void openScenario(final EtlScenarioNode node) {
        if (node == null)
            return;

        try {
            _editor.setText(Utils.makeString(getService().open(node.getScenarioFileName())));
            _editor.setCursorPosition(new Point(0, 1), false);
        } catch (Exception ex) {
            DefaultExceptionHandler.instance().handleException(3, this,
                    EtlScenarioResource.ERROR_OPENING_SCENARIO.getValue(), ex);
        }
    }

    @ViewAction(name = SAVE_SCENARIO_CMD)
    public boolean saveScenario(final Controller controller, final Object source, final String attributeName) {
        saveScenario();

        return true;
    }

    /**
     * Saves the text of the selected tab into the scenario file of the current node (see
     * EtlScenarioNodeService.saveNode), then parses it: the log tells where the file went, or
     * where the scenario cannot be parsed, and the cursor goes to that place.
     *
     * @return true when the scenario was saved
     */
    public boolean saveScenario() {
        final EtlScenarioNode node = getNode();

        if (node == null || !node.isEditable())
            return false;

        final String code = _editor.getText();
        final String oldName = node.getName();
        final String fileName;

        try {
            fileName = getService().saveNode(node, code);
        } catch (Exception ex) {
            DefaultExceptionHandler.instance().handleException(3, this,
                    EtlScenarioResource.ERROR_SAVING_SCENARIO.getValue(), ex);
            return false;
        }

        try {
            new EtlFactory().parseScenario(new EtlConfig(), code);

            _editor.updateLog(EtlScenarioResource.SCENARIO_SAVED_MSG.getValue() + fileName, 0, 0);
        } catch (Exception ex) {
            final SAXParseException parseException = getParseException(ex);
            final int line = parseException != null ? parseException.getLineNumber() : 0;
            final int column = parseException != null ? parseException.getColumnNumber() : 0;

            _editor.updateLog(Utils.format(EtlScenarioResource.SCENARIO_SAVED_WITH_ERRORS_MSG.getValue(),
                    String.valueOf(line), String.valueOf(column)) + ex.getMessage(), line, column);

            if (line > 0)
                _editor.setCursorPosition(new Point(Math.max(0, column - 1), line), true);
        }

        if (!Utils.makeString(oldName).equals(node.getName()) && _ideControllerAdapter != null
                && _ideControllerAdapter.getCurrentNode() == node)
            _ideControllerAdapter.displayNode();

        _editor.updateUi();

        return true;
    }

    /**
     * Only the first adapter set is kept by the editor; see EtlScenarioNodeEditorSwing.init.
     */
    public void setIdeControllerAdapter(final IdeControllerAdapter value) {
        _ideControllerAdapter = value;
    }

    // ------------------------------------------------------------ CodeTextEditor of the editor

    public void doRequestFocus(final boolean lastPos) {
        _editor.doRequestFocus(lastPos);
    }

    public Point getCursorPosition() {
        return _editor.getCursorPosition();
    }

    public String getDialect() {
        return _editor.getDialect();
    }

    public String getEditorId() {
        return _editor.getEditorId();
    }

    public String getLang() {
        return _editor.getLang();
    }

    public String getSelectedText() {
        return _editor.getSelectedText();
    }

    public String getText() {
        return _editor.getText();
    }

    public TextEditor getTextEditor() {
        return _editor.getTextEditor();
    }

    public String getWordAtCursor(final Set<Character> delimiters) {
        return _editor.getWordAtCursor(delimiters);
    }

    public boolean isEditable() {
        return _editor.isEditable();
    }

    public void refreshEditor() {
        _editor.refreshEditor();
    }

    public void replace(final TextEditorSearch search) {
        _editor.replace(search);
    }

    public void replaceAll(final TextEditorSearch search) {
        _editor.replaceAll(search);
    }

    public void search(final TextEditorSearch search) {
        _editor.search(search);
    }

    public void setCursorPosition(final Point position, final boolean schedule) {
        _editor.setCursorPosition(position, schedule);
    }

    public void setText(final String text) {
        _editor.setText(text);
    }

    @SuppressWarnings("unchecked")
    private static EtlScenarioNodeService<?> getService() throws Exception {
        return ServiceFactory.getService(EtlScenarioNodeService.class);
    }

    private static SAXParseException getParseException(final Throwable ex) {
        for (Throwable cause = ex; cause != null; cause = cause.getCause()) {
            if (cause instanceof SAXParseException)
                return (SAXParseException) cause;

            if (cause.getCause() == cause)
                break;
        }

        return null;
    }
}
