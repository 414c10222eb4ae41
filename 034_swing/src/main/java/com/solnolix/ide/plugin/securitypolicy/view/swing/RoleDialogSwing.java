/*
 * Shows a modal role editor with a name field on top and the role's current rights on the left.
 * Every offered right is listed on the right, with add, remove and edit buttons between the two
 * lists and Save and Cancel below. display builds a RoleControllerAdapter for the role, fills both
 * table models from the security policy adapter and registers the field, buttons and role-rights
 * table on a ControllerBundleSwing. The getters map selected rows back to permissions for the
 * controller, and refresh reloads both tables from the adapter while keeping each selection near
 * its old row. updateControls enables add and remove only when the matching table has rows.
 */
package com.solnolix.ide.plugin.securitypolicy.view.swing;

import com.solnolix.ide.plugin.securitypolicy.controller.RoleControllerAdapter;
import com.solnolix.ide.plugin.securitypolicy.controller.SecurityPolicyControllerAdapter;
import com.solnolix.ide.plugin.securitypolicy.resource.SecurityPolicyResource;
import com.solnolix.ide.plugin.securitypolicy.view.PermissionsTableModel;
import com.solnolix.ide.plugin.securitypolicy.view.RoleDialog;
import com.solnolix.ide.plugin.securitypolicy.view.RoleRightsTableModel;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.ide.ui.swing.ContentPanel;
import com.solnolix.ide.widget.datasetviewer.view.swing.DataSetViewerSwing;
import com.solnolix.mvc.controller.ControllerBundle;
import com.solnolix.mvc.controller.swing.ControllerBundleSwing;
import com.solnolix.security.Role;
import com.solnolix.security.StoredPermission;
import com.solnolix.ui.common.TextConstraints;
import com.solnolix.ui.swing.common.ImageLocatorSwing;
import com.solnolix.ui.swing.common.TDialog;
import com.solnolix.ui.swing.common.TTextField;
import com.solnolix.ui.swing.common.TToolBar;
import com.solnolix.ui.swing.common.UiStyleSwing;
import com.solnolix.ui.swing.table.TTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.security.Permission;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

/**
 * Swing control dialog.
 */
public class RoleDialogSwing extends TDialog implements RoleDialog
{
    /**
     * Created in each display call with this dialog, the role and the isNew flag; refresh later
     * reads the role and the full permission list back from it.
     */
    private RoleControllerAdapter _controllerAdapter;
    private ControllerBundle _controllerBundle;

    private TTextField _roleNameField;
    private TTable _roleRightsTable;
    private TTable _allRightsTable;

    /**
     * The role model holds the role's own rights and the other model the rights offered for it;
     * the getters use them to turn a selected row into a Permission.
     */
    private RoleRightsTableModel _roleRightsTableModel;
    private PermissionsTableModel _allRightsTableModel;

    private JButton _saveBtn;
    private JButton _closeBtn;

    private JButton _addRightBtn;
    private JButton _delRightBtn;
    private JButton _editRightBtn;

    public RoleDialogSwing()
    {
        // The true flag makes the dialog modal; display swaps in a different title for a new role.
        super(SecurityPolicyResource.ROLE_DIDLOG_TITLE.getValue(), true);
        setLayout(new BorderLayout());
        setPreferredSize(new Dimension(1024, 600));
    }

    public void display(Role role, boolean isNew,
                        SecurityPolicyControllerAdapter securityPolicyControllerAdapter)
            throws Exception
    {
        final JPanel mainPanel = new JPanel(new BorderLayout());

        if (isNew)
            setTitle(SecurityPolicyResource.NEW_ROLE_DIDLOG_TITLE.getValue());

        _controllerAdapter = new RoleControllerAdapter(this, role, isNew,
                securityPolicyControllerAdapter);

        final ContentPanel top = new ContentPanel(new GridBagLayout());
        final JLabel roleLabel = new JLabel(
                SecurityPolicyResource.ROLE_LABEL.getValue());
        roleLabel.setFont(UiStyleSwing.LABEL_FONT);

        _roleNameField = new TTextField(new TextConstraints(false, 1, 100));
        _roleNameField.setName("rolename");
        // The name can only be typed when the role is new, so an existing role keeps its name in
        // this dialog.
        _roleNameField.setEnabled(isNew);

        top.add(roleLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 0, 0), 0, 0));

        top.add(_roleNameField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 5, 5), 0, 0));

        final ContentPanel main = new ContentPanel(new GridBagLayout());
        _roleRightsTable = new TTable();
        _roleRightsTable.setName("roledialogrightstable");

        _roleRightsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        _roleRightsTableModel = new RoleRightsTableModel();
        _roleRightsTable.setModel(_roleRightsTableModel);
        // Selecting row 0 whenever the table has rows gives the getters a real row from the start;
        // an empty table keeps no selection.
        _roleRightsTableModel.setData(role, securityPolicyControllerAdapter);
        if (_roleRightsTable.getRowCount() > 0)
            _roleRightsTable.setSelectedRow(0);

        _allRightsTable = new TTable();
        _allRightsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        _allRightsTableModel = new PermissionsTableModel();
        _allRightsTable.setModel(_allRightsTableModel);
        // The offered rights are fetched for this role through the policy adapter, not taken from
        // the role itself.
        _allRightsTableModel.setData(securityPolicyControllerAdapter
                .getAllPermissions(role));
        if (_allRightsTable.getRowCount() > 0)
            _allRightsTable.setSelectedRow(0);

        final JLabel roleRightsLabel = new JLabel(
                SecurityPolicyResource.CURRENT_RIGHTS_LABEL.getValue());
        roleRightsLabel.setFont(UiStyleSwing.LABEL_FONT);

        final JLabel allRightsLabel = new JLabel(
                SecurityPolicyResource.ALL_RIGHTS_LABEL.getValue());
        allRightsLabel.setFont(UiStyleSwing.LABEL_FONT);

        // Add uses a back arrow and remove a forward arrow, matching the layout: all rights sit in
        // the right column and the role's rights in the left one.
        _addRightBtn = TToolBar.getButton("roleaddrightcmd", "", null,
                ImageLocatorSwing.getIcon(IdeResource.BACK_ICON.getValue()),
                ImageLocatorSwing.getIcon(IdeResource.BACK_DISABLED_ICON
                        .getValue()),
                SecurityPolicyResource.ADD_RIGHT_TO_ROLE_TOOLTIP.getValue(), null,
                true);

        _delRightBtn = TToolBar.getButton("roledelrightcmd", "", null,
                ImageLocatorSwing.getIcon(IdeResource.FORWARD_ICON.getValue()),
                ImageLocatorSwing.getIcon(IdeResource.FORWARD_DISABLED_ICON
                        .getValue()),
                SecurityPolicyResource.DEL_RIGHT_FROM_ROLE_TOOLTIP.getValue(), null,
                true);

        _editRightBtn = TToolBar.getButton("roleeditrightcmd", "", null,
                ImageLocatorSwing.getIcon(IdeResource.EDIT_SOMETHING_ICON
                        .getValue()),
                ImageLocatorSwing
                        .getIcon(IdeResource.EDIT_SOMETHING_DISABLED_ICON
                                .getValue()),
                SecurityPolicyResource.EDIT_RIGHT_FROM_ROLE_TOOLTIP.getValue(), null,
                true);

        // Empty filler panels above and below, each with vertical weight 0.4, share the spare
        // height so the three buttons stay together in the middle of the column; the bottom
        // filler's 50-pixel inset lifts them a little.
        JPanel cmd = new JPanel(new GridBagLayout());
        cmd.add(new JPanel(), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.4,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        cmd.add(_addRightBtn, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0,
                0, 5, 0), 0, 0));

        cmd.add(_delRightBtn, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0,
                0, 5, 0), 0, 0));

        cmd.add(_editRightBtn, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0,
                0, 0, 0), 0, 0));

        cmd.add(new JPanel(), new GridBagConstraints(0, 4, 1, 1, 0.0, 0.4,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(0, 0, 50, 0), 0, 0));

        main.add(roleRightsLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5,
                5, 0, 0), 0, 0));

        // Both tables have horizontal weight 0.5 while the button column has 0, so the two lists
        // split any extra width equally.
        main.add(new DataSetViewerSwing(_roleRightsTable, false),
                new GridBagConstraints(0, 1, 1, 1, 0.5, 1.0,
                        GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                        new Insets(5, 5, 5, 5), 0, 0));

        main.add(cmd, new GridBagConstraints(1, 1, 1, 1, 0.0, 1.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        main.add(allRightsLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5,
                5, 0, 0), 0, 0));

        main.add(new DataSetViewerSwing(_allRightsTable, false),
                new GridBagConstraints(2, 1, 1, 1, 0.5, 1.0,
                        GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                        new Insets(5, 5, 5, 5), 0, 0));

        mainPanel.add(top, BorderLayout.NORTH);
        mainPanel.add(main, BorderLayout.CENTER);

        _saveBtn = new JButton(SecurityPolicyResource.SAVE_TITLE.getValue());
        _saveBtn.setName("saverolecmd");

        _closeBtn = new JButton(SecurityPolicyResource.CANCEL_TITLE.getValue());
        _closeBtn.setName("closeroledialogcmd");

        final JPanel controlPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

        controlPanel.add(_saveBtn);
        controlPanel.add(_closeBtn);

        add(mainPanel, BorderLayout.CENTER);
        add(controlPanel, BorderLayout.SOUTH);

        // The name field, the five buttons and the role-rights table are registered, but the
        // all-rights table is not, so its selection is only read on demand through
        // getSelectedAllRight.
        _controllerBundle = new ControllerBundleSwing(_controllerAdapter,
                _controllerAdapter.getRole());
        _controllerBundle.addComponent(_roleNameField);
        _controllerBundle.addComponent(_saveBtn);
        _controllerBundle.addComponent(_closeBtn);
        _controllerBundle.addComponent(_addRightBtn);
        _controllerBundle.addComponent(_delRightBtn);
        _controllerBundle.addComponent(_editRightBtn);
        _controllerBundle.addComponent(_roleRightsTable);
        _controllerBundle.init();

        // For a new role, focus starts in the empty name field.
        if (isNew)
            _roleNameField.requestFocus();

        // Button states are set from the initial row counts before the dialog is shown.
        updateControls();
        setVisible(true);
    }

    @Override
    public void dispose()
    {
        // The bundle is null if display never ran, so only a built bundle is freed before the
        // superclass disposes the window.
        if (_controllerBundle != null)
            _controllerBundle.free();

        super.dispose();
    }

    @Override
    public void enableEdit(boolean enable)
    {
        _editRightBtn.setEnabled(enable);
    }

    @Override
    public Map<String, StoredPermission> getPermissions()
    {
        return _roleRightsTableModel.getPermissions();
    }

    @Override
    public Permission getSelectedAllRight()
    {
        // Looks up the permission for the selected row of the all-rights table, using the model's
        // row order.
        return _allRightsTableModel.getPermission(_allRightsTable
                .getSelectedRow());
    }

    @Override
    public Permission getSelectedRight()
    {
        return _roleRightsTableModel.getPermission(_roleRightsTable
                .getSelectedRow());
    }

    @Override
    public void refresh()
    {
        // Both tables are reloaded before updateControls so that the button states follow the new
        // row counts.
        updateRights();
        updateAllRights();
        updateControls();
    }

    @Override
    public void refreshRoles()
    {
        // Redraws the role-rights table without reloading its model, then puts the selection back
        // on the same row index.
        int selectedRow = _roleRightsTable.getSelectedRow();
        _roleRightsTable.refresh();
        _roleRightsTable.setSelectedRow(selectedRow);
    }

    private void updateAllRights()
    {
        // After the reload the old index is kept if it is still inside the list. If the list
        // shrank, the row before it is chosen: index 4 in a list now of size 4 selects row 3. With
        // no prior selection, -1 becomes 1, so row 0 is chosen. An empty list leaves nothing
        // selected.
        int selectedRow = _allRightsTable.getSelectedRow();

        _allRightsTableModel.setData(_controllerAdapter.getAllPermissions());

        if (selectedRow >= 0
                && selectedRow < _controllerAdapter.getAllPermissions().size())
            _allRightsTable.setSelectedRow(selectedRow);
        else if (_controllerAdapter.getAllPermissions().size() > 0)
        {
            if (selectedRow < 0)
                selectedRow = 1;

            _allRightsTable.setSelectedRow(selectedRow - 1);
        }
    }

    @Override
    public void updateControls()
    {
        // Remove needs at least one of the role's rights and add needs at least one offered right.
        _delRightBtn.setEnabled(_roleRightsTable.getRowCount() > 0);
        _addRightBtn.setEnabled(_allRightsTable.getRowCount() > 0);
        // The edit button state is decided by the controller adapter; enableEdit below is the
        // method that sets it.
        _controllerAdapter.enableEdit();
    }

    private void updateRights()
    {
        // Same selection rule as updateAllRights, bounded by the size of the role's permission
        // list instead.
        int selectedRow = _roleRightsTable.getSelectedRow();

        _roleRightsTableModel
                .setData(_controllerAdapter.getRole(),
                        _controllerAdapter
                                .getSecurityPolicyControllerAdapter());
        if (selectedRow >= 0
                && selectedRow < _controllerAdapter.getRole().getPermissions()
                .size())
            _roleRightsTable.setSelectedRow(selectedRow);
        else if (_controllerAdapter.getRole().getPermissions() != null
                && _controllerAdapter.getRole().getPermissions().size() > 0)
        {
            if (selectedRow < 0)
                selectedRow = 1;

            _roleRightsTable.setSelectedRow(selectedRow - 1);
        }
    }
}
