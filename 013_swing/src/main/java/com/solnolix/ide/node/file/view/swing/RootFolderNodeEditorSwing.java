/*
 * Provides the Swing editor for a root folder node. It shows labelled fields for name, folder,
 * URL, user, password, passive mode and proxy host and port above a table viewer of the current
 * node. The parameterless init() builds the widgets, and getDetailsPanel() calls it before laying
 * them out. init(View, IdeNode, ...) enables or disables the inputs from the node's editability,
 * and registerControls and unRegisterControls attach or detach the same components on the
 * controller adapter. updateControls turns the save button on only while the adapter reports
 * isDitry.
 */
package com.solnolix.ide.node.file.view.swing;

import com.solnolix.ide.controller.IdeControllerAdapter;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.common.controller.CommonControllerAdapter;
import com.solnolix.ide.node.common.view.swing.IdeNodeTableSwing;
import com.solnolix.ide.node.file.controller.RootFolderNodeControllerAdapter;
import com.solnolix.ide.node.file.resource.FileNodeResource;
import com.solnolix.ide.node.file.view.RootFolderNodeEditor;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.ide.widget.datasetviewer.view.swing.DataSetViewerSwing;
import com.solnolix.mvc.view.View;
import com.solnolix.ui.common.NumberConstraints;
import com.solnolix.ui.common.TextConstraints;
import com.solnolix.ui.swing.common.ImageLocatorSwing;
import com.solnolix.ui.swing.common.NumberField;
import com.solnolix.ui.swing.common.SwingUtils;
import com.solnolix.ui.swing.common.TButton;
import com.solnolix.ui.swing.common.TTextField;
import com.solnolix.ui.swing.common.TToolBar;
import com.solnolix.ui.swing.common.UiStyleSwing;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Represents a default root folder node editor in the Swing UI environment.
 *
 */
public class RootFolderNodeEditorSwing extends FolderNodeEditorSwing implements RootFolderNodeEditor
{
    /**
     * These labels and inputs stay null until init() builds them, and getDetailsPanel() calls
     * init() each time it runs.
     */
    protected JLabel _nameLabel;
    protected JLabel _folderLabel;
    protected JLabel _urlLabel;
    protected JLabel _userLabel;
    protected JLabel _passwordLabel;
    protected JLabel _passiveLabel;
    protected JLabel _proxyUrlLabel;
    protected JLabel _proxyPortLabel;
    protected TTextField _nameField;
    protected TTextField _folderField;
    protected TTextField _urlField;
    protected TTextField _userField;
    protected JPasswordField _passwordField;
    protected TTextField _proxyUrlField;
    protected NumberField _proxyPortField;
    protected JCheckBox _passiveCb;
    protected JPanel _tablePanel;
    /**
     * Only addPreButtons assigns this, and updateControls dereferences it without a null check, so
     * the toolbar must be built before controls are updated.
     */
    private TButton _saveButton;
    /**
     * Wrapped by createDataSetViewer into _tablePanel and redrawn by updateTable.
     */
    protected IdeNodeTableSwing _table;

    /**
     * Adds the save button to the toolbar with enabled and disabled icons and a tooltip, and keeps
     * the returned button so later code can toggle and register it.
     */
    @Override
    public void addPreButtons(TToolBar toolBar)
    {
        _saveButton =
            toolBar.addButton("saverootfilenode", "", null,
                ImageLocatorSwing.getIcon(IdeResource.SAVE_ICON.getValue()),
                ImageLocatorSwing.getIcon(IdeResource.SAVE_DISABLED_ICON.getValue()),
                FileNodeResource.SAVE_NODE_TOOLTIP.getValue(), null, 5, true);
    }

    /**
     * updateControls casts the adapter to RootFolderNodeControllerAdapter, so an override
     * returning another adapter type would make that cast fail.
     */
    @Override
    public CommonControllerAdapter createControllerAdapter()
    {
        return new RootFolderNodeControllerAdapter();
    }

    /**
     * Needs _table to exist already, because the viewer is built around it; init() creates the
     * table first for this reason.
     */
    protected JPanel createDataSetViewer()
    {
        return new DataSetViewerSwing(_table, false);
    }

    /**
     * Focus goes to the name field only after super.display() has run, and _nameField must already
     * have been created by getDetailsPanel().
     */
    @Override
    public void display()
    {
        super.display();

        SwingUtils.requestFocus(_nameField);
    }

    /**
     * Each call rebuilds every widget through init(), so components from an earlier call are
     * replaced, and registration applies to whichever set was built last. The layout is a
     * two-column grid: labels sit in column 0 with no weight, and inputs sit in column 1 with
     * weightx 1.0 so they take the extra width.
     */
    @Override
    public JPanel getDetailsPanel()
    {
        final JPanel detailsPanel = new JPanel(new GridBagLayout());

        init();

        // The row index is shared by each label and its input. Only the input's post-increment
        // moves it on, so name lands on row 0, folder on row 1, and so on until proxy port on row
        // 7.
        int row = 0;

        detailsPanel.add(_nameLabel,
            new GridBagConstraints(0, row, 1,
                1, 0, 0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(5, 5, 0, 5), 0, 0));
        // The post-increment puts the field on the same row as its label and then advances to the
        // next row.
        detailsPanel.add(_nameField,
            new GridBagConstraints(1, row++, 1,
                1, 1.0, 0,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 5), 0, 0));

        detailsPanel.add(_folderLabel,
            new GridBagConstraints(0, row, 1,
                1, 0, 0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(5, 5, 0, 5), 0, 0));
        detailsPanel.add(_folderField,
            new GridBagConstraints(1, row++, 1,
                1, 1.0, 0,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 5), 0, 0));

        detailsPanel.add(_urlLabel,
            new GridBagConstraints(0, row, 1,
                1, 0, 0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(5, 5, 0, 5), 0, 0));
        detailsPanel.add(_urlField,
            new GridBagConstraints(1, row++, 1,
                1, 1.0, 0,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 5), 0, 0));

        detailsPanel.add(_userLabel,
            new GridBagConstraints(0, row, 1,
                1, 0, 0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(5, 5, 0, 5), 0, 0));
        detailsPanel.add(_userField,
            new GridBagConstraints(1, row++, 1,
                1, 1.0, 0,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 5), 0, 0));

        detailsPanel.add(_passwordLabel,
            new GridBagConstraints(0, row, 1,
                1, 0, 0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(5, 5, 0, 5), 0, 0));
        detailsPanel.add(_passwordField,
            new GridBagConstraints(1, row++, 1,
                1, 1.0, 0,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 5), 0, 0));

        detailsPanel.add(_passiveLabel,
            new GridBagConstraints(0, row, 1,
                1, 0, 0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(5, 5, 0, 5), 0, 0));
        // Fill is NONE here, unlike the text inputs, so the checkbox keeps its natural size
        // instead of stretching across the column.
        detailsPanel.add(_passiveCb,
            new GridBagConstraints(1, row++, 1,
                1, 1.0, 0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(5, 5, 0, 5), 0, 0));

        detailsPanel.add(_proxyUrlLabel,
            new GridBagConstraints(0, row, 1,
                1, 0, 0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(5, 5, 0, 5), 0, 0));
        detailsPanel.add(_proxyUrlField,
            new GridBagConstraints(1, row++, 1,
                1, 1.0, 0,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 5), 0, 0));

        detailsPanel.add(_proxyPortLabel,
            new GridBagConstraints(0, row, 1,
                1, 0, 0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(5, 5, 0, 5), 0, 0));
        detailsPanel.add(_proxyPortField,
            new GridBagConstraints(1, row++, 1,
                1, 1.0, 0,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 5), 0, 0));

        // After the eight field rows, row is 8. The table panel spans both columns and is the only
        // component with weighty 1.0, so it takes all leftover height, and it alone has a bottom
        // inset.
        detailsPanel.add(_tablePanel,
            new GridBagConstraints(0, row, 2,
                1, 1.0, 1.0,
                GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH,
                new Insets(5, 5, 5, 5), 0, 0));

        return detailsPanel;
    }

    /**
     * Creates fresh widgets and gives each a component name. The table must be created before
     * createDataSetViewer wraps it in a panel.
     */
    protected void init()
    {
        _nameLabel = new JLabel(FileNodeResource.NAME_LABEL.getValue());
        _nameLabel.setFont(UiStyleSwing.LABEL_FONT);
        _nameLabel.setName("nodenamelabel");

        _nameField = new TTextField(new TextConstraints(false, -1, -1));
        _nameField.setName("nodename");

        _folderLabel = new JLabel(FileNodeResource.FOLDER_LABEL.getValue());
        _folderLabel.setFont(UiStyleSwing.LABEL_FONT);
        _folderLabel.setName("fullfilenamelabel");

        _folderField = new TTextField(new TextConstraints(true, -1, -1));
        _folderField.setName("fullfilename");

        _urlLabel = new JLabel(FileNodeResource.URL_LABEL.getValue());
        _urlLabel.setFont(UiStyleSwing.LABEL_FONT);
        _urlLabel.setName("rootnodeurllabel");

        _urlField = new TTextField(new TextConstraints(true, -1, -1));
        _urlField.setName("rootnodeurl");

        _userLabel = new JLabel(FileNodeResource.USER_LABEL.getValue());
        _userLabel.setFont(UiStyleSwing.LABEL_FONT);
        _userLabel.setName("rootnodeuserlabel");

        _userField = new TTextField(new TextConstraints(true, -1, -1));
        _userField.setName("rootnodeuser");

        _passwordLabel = new JLabel(FileNodeResource.PASSWORD_LABEL.getValue());
        _passwordLabel.setFont(UiStyleSwing.LABEL_FONT);
        _passwordLabel.setName("rootnodepasswordlabel");

        _passwordField = new JPasswordField();
        _passwordField.setName("rootnodepassword");

        _passiveLabel = new JLabel(FileNodeResource.PASSIVE_MODE_LABEL.getValue());
        _passiveLabel.setFont(UiStyleSwing.LABEL_FONT);
        _passiveLabel.setName("rootnodepassivemodelabel");

        _passiveCb = new JCheckBox();
        _passiveCb.setName("rootnodepassivemode");

        _proxyUrlLabel = new JLabel(FileNodeResource.PROXY_HOST_LABEL.getValue());
        _proxyUrlLabel.setFont(UiStyleSwing.LABEL_FONT);
        _proxyUrlLabel.setName("rootnodeproxyurllabel");

        _proxyUrlField = new TTextField(new TextConstraints(true, -1, -1));
        _proxyUrlField.setName("rootnodeproxyurl");

        _proxyPortLabel = new JLabel(FileNodeResource.PROXY_PORT_LABEL.getValue());
        _proxyPortLabel.setFont(UiStyleSwing.LABEL_FONT);
        _proxyPortLabel.setName("rootnodeproxyportlabel");

        _proxyPortField =
            new NumberField(new NumberConstraints(true, "#", -1, 999999));
        _proxyPortField.setName("rootnodeproxyport");

        _table = new IdeNodeTableSwing();
        _table.setName("currentnode");

        // This must come after _table is assigned, or the viewer would be built around the
        // previous table or null.
        _tablePanel = createDataSetViewer();
    }

    /**
     * The superclass init runs first. Each input is then enabled to match folderNode.isEditable().
     * The null guards skip inputs that getDetailsPanel() has not yet built, and Swing components
     * created later start enabled, so this step does not reach them.
     */
    @Override
    public void init(View view, IdeNode folderNode,
                     IdeControllerAdapter ideControllerAdapter)
        throws Exception
    {
        super.init(view, folderNode, ideControllerAdapter);

        if (_nameField != null)
            _nameField.setEnabled(folderNode.isEditable());

        if (_folderField != null)
            _folderField.setEnabled(folderNode.isEditable());

        if (_urlField != null)
            _urlField.setEnabled(folderNode.isEditable());

        if (_userField != null)
            _userField.setEnabled(folderNode.isEditable());

        if (_passwordField != null)
            _passwordField.setEnabled(folderNode.isEditable());

        if (_proxyUrlField != null)
            _proxyUrlField.setEnabled(folderNode.isEditable());

        if (_proxyPortField != null)
            _proxyPortField.setEnabled(folderNode.isEditable());

        if (_passiveCb != null)
            _passiveCb.setEnabled(folderNode.isEditable());
    }

    /**
     * Hands each input, the save button and the table to the controller adapter for this view,
     * then defers to the superclass. _saveButton and the fields must already exist at this point.
     */
    @Override
    public void registerControls(View view)
    {
        getControllerAdapter().addComponent(view, _nameField);
        getControllerAdapter().addComponent(view, _folderField);
        getControllerAdapter().addComponent(view, _urlField);
        getControllerAdapter().addComponent(view, _userField);
        getControllerAdapter().addComponent(view, _passwordField);
        getControllerAdapter().addComponent(view, _proxyUrlField);
        getControllerAdapter().addComponent(view, _proxyPortField);
        getControllerAdapter().addComponent(view, _passiveCb);

        getControllerAdapter().addComponent(view, _saveButton);

        // Only the table is registered with an extra argument; unRegisterControls removes it with
        // the plain two-argument overload.
        getControllerAdapter().addComponent(view, _table, 16L);

        super.registerControls(view);
    }

    /**
     * Mirrors registerControls component for component, so any component added there must also be
     * removed here before the superclass step.
     */
    @Override
    public void unRegisterControls(View view)
    {
        getControllerAdapter().removeComponent(view, _nameField);
        getControllerAdapter().removeComponent(view, _folderField);
        getControllerAdapter().removeComponent(view, _urlField);
        getControllerAdapter().removeComponent(view, _userField);
        getControllerAdapter().removeComponent(view, _passwordField);
        getControllerAdapter().removeComponent(view, _proxyUrlField);
        getControllerAdapter().removeComponent(view, _proxyPortField);
        getControllerAdapter().removeComponent(view, _passiveCb);

        getControllerAdapter().removeComponent(view, _saveButton);

        getControllerAdapter().removeComponent(view, _table);

        super.unRegisterControls(view);
    }

    /**
     * The save button is enabled only when an adapter exists and its isDitry returns true. For
     * example, a null adapter disables it without evaluating the cast.
     */
    public void updateControls()
    {
        _saveButton.setEnabled(getControllerAdapter() != null &&
            ((RootFolderNodeControllerAdapter)getControllerAdapter()).isDitry());
    }

    /**
     * Redraws the node table in place. _table must have been created by init(), which
     * getDetailsPanel() calls.
     */
    public void updateTable()
    {
        _table.refresh();
    }
}
