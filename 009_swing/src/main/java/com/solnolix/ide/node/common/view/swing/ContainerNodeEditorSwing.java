/*
 * Base Swing editor for a container node: a panel with a toolbar at the top and, in the centre, a
 * name label above a separator above a node table in a dataset viewer. The constructor builds
 * everything through overridable factory methods (createControllerAdapter, createToolBar,
 * getDetailsPanel), so subclasses can substitute their own adapter and layout. The controller
 * adapter ties the editor to an MVC view. registerControls adds the label, the table and the
 * nested controller adapters after the parent's registration, and unRegisterControls removes them
 * after the parent's unregistration.
 */
package com.solnolix.ide.node.common.view.swing;

import com.solnolix.ide.controller.IdeControllerAdapter;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.common.controller.CommonControllerAdapter;
import com.solnolix.ide.node.common.view.ContainerNodeEditor;
import com.solnolix.ide.view.swing.IdeContentPanel;
import com.solnolix.ide.widget.datasetviewer.view.swing.DataSetViewerSwing;
import com.solnolix.mvc.view.View;
import com.solnolix.ui.swing.common.UiStyleSwing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

@SuppressWarnings({"UnusedDeclaration", "unchecked"})
public class ContainerNodeEditorSwing extends IdeContentPanel implements ContainerNodeEditor {
    /**
     * The controller adapter instance.
     */
    private CommonControllerAdapter _controllerAdapter = null;

    /**
     * The node name label.
     */
    private JLabel _nameLabel;

    /**
     * The table.
     */
    private IdeNodeTableSwing _table;

    /**
     * Default constructor.
     */
    public ContainerNodeEditorSwing() {
        // The adapter is created and bound to this editor first, so getControllerAdapter() is
        // non-null while createToolBar and getDetailsPanel run. Subclass overrides of those
        // methods execute here, before the subclass's own field initializers.
        super(new BorderLayout());

        _controllerAdapter = createControllerAdapter();
        getControllerAdapter().setEditor(this);

        // The toolbar goes to NORTH and the details to CENTER, so the details panel receives the
        // remaining space when the editor is resized.
        add(createToolBar(), BorderLayout.NORTH);
        add(getDetailsPanel(), BorderLayout.CENTER);
    }

    /**
     * {@inheritDoc}
     */
    public CommonControllerAdapter createControllerAdapter() {
        // Default adapter; the constructor stores whatever this returns, which lets subclasses
        // supply a specialised adapter.
        return new CommonControllerAdapter();
    }

    /**
     * {@inheritDoc}
     */
    public void display() {
        // Only refreshes the UI through updateUi; subclasses extend this, for example to move
        // focus.
        updateUi();
    }

    /**
     * {@inheritDoc}
     */
    public String getCommonPropertyName() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public CommonControllerAdapter getControllerAdapter() {
        return _controllerAdapter;
    }

    /**
     * {@inheritDoc}
     */
    public Component getDetailsPanel() {
        JPanel detailsPanel = new JPanel(new GridBagLayout());

        _nameLabel = new JLabel();
        _nameLabel.setFont(UiStyleSwing.LABEL_FONT);
        _nameLabel.setName("nodename");
        _table = new IdeNodeTableSwing();
        _table.setName("currentnode");

        JPanel tablePanel = new DataSetViewerSwing(_table, false);

        // Three rows stacked in one column. Only the table row has weighty 1.0, so the label and
        // the separator keep their preferred heights while the table grows.
        detailsPanel.add(_nameLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 5), 0, 0));

        detailsPanel.add(new JSeparator(SwingConstants.HORIZONTAL), new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 5), 0, 0));

        detailsPanel.add(tablePanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(5, 5, 3, 5), 0, 0));

        return detailsPanel;
    }

    /**
     * {@inheritDoc}
     */
    public int getNumberOfPanels() {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    public void init(View view, IdeNode ideNode,
                     IdeControllerAdapter ideControllerAdapter) throws Exception {
    }

    /**
     * {@inheritDoc}
     */
    public boolean keepAlive() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void registerControls(View view) {
        // The parent registers first. Then come the label, the table with behaviour flag 16L
        // (which makes the table's adapter listen to selection), and finally the nested controller
        // adapters.
        super.registerControls(view);

        getControllerAdapter().addComponent(view, _nameLabel);
        getControllerAdapter().addComponent(view, _table, 16L);
        getControllerAdapter().addControllerAdapters(view);
    }

    /**
     * {@inheritDoc}
     */
    public void unRegisterControls(View view) {
        // Mirrors registerControls, including removing the nested controller adapters.
        super.unRegisterControls(view);

        getControllerAdapter().removeComponent(view, _nameLabel);
        getControllerAdapter().removeComponent(view, _table);
        getControllerAdapter().removeControllerAdapters(view);
    }

    /**
     * {@inheritDoc}
     */
    public void updateControls() {

    }

    /**
     * {@inheritDoc}
     */
    public void updateTable() {
        // Depends on getDetailsPanel having created _table during construction.
        _table.refresh();
    }

    /**
     * {@inheritDoc}
     */
    public IdeNode validate(IdeNode ideNode) {
        // Returns every node unchanged; this level performs no validation.
        return ideNode;
    }
}
