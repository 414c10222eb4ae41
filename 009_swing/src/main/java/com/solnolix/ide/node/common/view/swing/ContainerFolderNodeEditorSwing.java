/*
 * Swing editor for a container folder node: a toolbar with one save button, an editable name
 * field, and a read-only node table inside a dataset viewer. The superclass constructor calls
 * createControllerAdapter, createToolBar and getDetailsPanel, so the folder-specific adapter, the
 * save button and the components exist once construction finishes. init(View, IdeNode,
 * IdeControllerAdapter) binds the IDE controller adapter and enables the name field according to
 * the node. registerControls hooks the name field, save button and table to the controller
 * adapter, and unRegisterControls removes the same three. updateControls enables saving from the
 * adapter's dirty flag.
 */
package com.solnolix.ide.node.common.view.swing;

import com.solnolix.ide.controller.IdeControllerAdapter;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.common.controller.CommonControllerAdapter;
import com.solnolix.ide.node.common.controller.ContainerFolderNodeControllerAdapter;
import com.solnolix.ide.node.common.resource.CommonResource;
import com.solnolix.ide.node.common.view.ContainerFolderNodeEditor;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.ide.widget.datasetviewer.view.swing.DataSetViewerSwing;
import com.solnolix.mvc.view.View;
import com.solnolix.ui.common.TextConstraints;
import com.solnolix.ui.swing.common.ImageLocatorSwing;
import com.solnolix.ui.swing.common.SwingUtils;
import com.solnolix.ui.swing.common.TButton;
import com.solnolix.ui.swing.common.TTextField;
import com.solnolix.ui.swing.common.TToolBar;
import com.solnolix.ui.swing.common.UiStyleSwing;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Fields here have no initializers because they are assigned while the superclass constructor
 * runs; an initializer such as "= null" would execute afterwards and wipe the components built by
 * getDetailsPanel and createToolBar.
 */
@SuppressWarnings({"UnusedDeclaration"})
public class ContainerFolderNodeEditorSwing extends ContainerNodeEditorSwing
        implements ContainerFolderNodeEditor {
    /**
     * The node name label.
     */
    protected JLabel _nameLabel;

    /**
     * The node name field.
     */
    protected TTextField _nameField;

    /**
     * The table panel.
     */
    protected JPanel _tablePanel;

    /**
     * The save button.
     */
    private TButton _saveButton;

    /**
     * The table.
     */
    protected IdeNodeTableSwing _table;

    /**
     * {@inheritDoc}
     */
    public CommonControllerAdapter createControllerAdapter() {
        // init and updateControls cast getControllerAdapter() to
        // ContainerFolderNodeControllerAdapter, so any override must still return that type.
        return new ContainerFolderNodeControllerAdapter();
    }

    /**
     * Creates the dataset viewer.
     *
     * @return The dataset viewer
     */
    protected JPanel createDataSetViewer() {
        // Called from init after _table has been created, so the viewer always wraps the current
        // table; subclasses can override it to supply a different panel.
        return new DataSetViewerSwing(_table, false);
    }

    /**
     * {@inheritDoc}
     */
    public TToolBar createToolBar() {
        TToolBar toolbar = new TToolBar();

        // Kept in a field so updateControls can toggle it and registerControls can wire it to the
        // controller.
        _saveButton = toolbar.addButton(
                "savecontainerfoldernode",
                "",
                null,
                ImageLocatorSwing.getIcon(IdeResource.SAVE_ICON.getValue()),
                ImageLocatorSwing.getIcon(IdeResource.SAVE_DISABLED_ICON.getValue()),
                CommonResource.SAVE_FOLDER_TOOLTIP.getValue(),
                null, 5, true);

        toolbar.addSpacer();
        toolbar.addHorizSeparator(SwingConstants.HORIZONTAL);

        // The toolbar is registered with the panel and also returned, because the superclass
        // constructor adds the returned instance to the NORTH region.
        setToolBar(toolbar);

        return toolbar;
    }

    /**
     * {@inheritDoc}
     */
    public void display() {
        super.display();

        // Focus moves to the name field only after the superclass has refreshed the UI.
        SwingUtils.requestFocus(_nameField);
    }

    /**
     * {@inheritDoc}
     */
    public JPanel getDetailsPanel() {
        JPanel detailsPanel = new JPanel(new GridBagLayout());

        // Components are built here rather than in a constructor, because this method runs from
        // inside the superclass constructor before any subclass constructor code.
        init();

        int row = 0;
        detailsPanel.add(_nameLabel, new GridBagConstraints(0, row, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 5, 0, 5), 0, 0));

        // row++ places the field on row 0 beside the label and then advances row to 1 for the
        // table.
        detailsPanel.add(_nameField, new GridBagConstraints(1, row++, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 5), 0, 0));

        // The table spans both columns (gridwidth 2) and is the only cell with non-zero weights,
        // so it absorbs all extra width and height.
        detailsPanel.add(_tablePanel, new GridBagConstraints(0, row, 2, 1, 1.0, 1.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(5, 5, 5, 5), 0, 0));

        return detailsPanel;
    }

    /**
     * Initializes UI components.
     */
    protected void init() {
        _nameLabel = new JLabel(CommonResource.NAME_LABEL.getValue());
        _nameLabel.setFont(UiStyleSwing.LABEL_FONT);
        _nameLabel.setName("nodenamelabel");
        _nameField = new TTextField(new TextConstraints(false, -1, -1));
        _nameField.setName("nodename");
        _table = new IdeNodeTableSwing();
        _table.setName("currentnode");
        _tablePanel = createDataSetViewer();
    }

    /**
     * {@inheritDoc}
     */
    public void init(View view, IdeNode ideNode,
                     IdeControllerAdapter ideControllerAdapter) throws Exception {
        super.init(view, ideNode, ideControllerAdapter);

        // The IDE controller adapter is set only when none is present, so a repeated init keeps
        // the first one.
        if (((ContainerFolderNodeControllerAdapter) getControllerAdapter()).getIdeControllerAdapter() == null)
            ((ContainerFolderNodeControllerAdapter) getControllerAdapter()).
                    setIdeControllerAdapter(ideControllerAdapter);

        // A node that is not editable leaves the name field disabled.
        _nameField.setEnabled(ideNode.isEditable());
    }

    /**
     * {@inheritDoc}
     */
    public void registerControls(View view) {
        getControllerAdapter().addComponent(view, _nameField);
        getControllerAdapter().addComponent(view, _saveButton);
        // 16L is the same flag IdeNodeTableSwingComponentAdapter tests before attaching its
        // selection listener, so row selection changes reach the controller.
        getControllerAdapter().addComponent(view, _table, 16L);

        // This class's controls are registered before the superclass's, and unRegisterControls
        // removes them in the same order.
        super.registerControls(view);
    }

    /**
     * {@inheritDoc}
     */
    public void unRegisterControls(View view) {
        getControllerAdapter().removeComponent(view, _nameField);
        getControllerAdapter().removeComponent(view, _saveButton);
        getControllerAdapter().removeComponent(view, _table);

        super.unRegisterControls(view);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateControls() {
        // With no adapter the save button stays disabled; otherwise it follows the adapter's
        // isDirty result.
        _saveButton.setEnabled(getControllerAdapter() != null
                && ((ContainerFolderNodeControllerAdapter) getControllerAdapter()).isDirty());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateTable() {
        // Refreshes this class's own table; the superclass's updateTable is not called.
        _table.refresh();
    }
}
