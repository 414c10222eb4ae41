/*
 * Shows a two-tab security policy editor: one tab lists users and the roles of the selected user,
 * the other lists roles and the rights of the selected role. A toolbar of refresh, add, delete and
 * edit buttons sits above a tabbed pane, and each tab is a vertical split with a master table on
 * top and a detail table below. The add, delete and edit buttons are shared by both tabs, so a tab
 * switch retitles their tooltips and re-evaluates which are enabled. The detail tables are filled
 * only through updateUserRoles and updateRoleRights. registerControls and unRegisterControls hand
 * the buttons and master tables to the controller adapter and take them back, so they belong
 * together per view.
 */
package com.solnolix.ide.plugin.securitypolicy.view.swing;

import com.solnolix.config.SystemConfig;
import com.solnolix.ide.controller.IdeControllerAdapter;
import com.solnolix.ide.controller.PluginControllerAdapter;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.plugin.securitypolicy.controller.SecurityPolicyControllerAdapter;
import com.solnolix.ide.plugin.securitypolicy.resource.SecurityPolicyResource;
import com.solnolix.ide.plugin.securitypolicy.view.RoleRightsTableModel;
import com.solnolix.ide.plugin.securitypolicy.view.SecurityPolicy;
import com.solnolix.ide.plugin.securitypolicy.view.UserRolesTableModel;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.ide.security.IdeRoles;
import com.solnolix.ide.view.swing.IdeContentPanel;
import com.solnolix.ide.widget.datasetviewer.view.swing.DataSetViewerSwing;
import com.solnolix.mvc.view.View;
import com.solnolix.security.Role;
import com.solnolix.security.SecurityContext;
import com.solnolix.ui.swing.common.ImageLocatorSwing;
import com.solnolix.ui.swing.common.TButton;
import com.solnolix.ui.swing.common.TSplitPane;
import com.solnolix.ui.swing.common.TTabbedPane;
import com.solnolix.ui.swing.common.TToolBar;
import com.solnolix.ui.swing.table.TTable;

import java.awt.BorderLayout;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SecurityPolicySwing extends IdeContentPanel implements SecurityPolicy {
    /**
     * Controller adapter. This is a tie between the view and the rest of the
     * system
     */
    private final SecurityPolicyControllerAdapter _controllerAdapter = new SecurityPolicyControllerAdapter(
            this);

    /**
     * Registered with the controller adapter but never enabled, disabled or retitled by this
     * panel.
     */
    private TButton _refreshButton;

    /**
     * Shared by both tabs; tabChanged swaps its tooltip, and updateControls leaves it enabled on
     * either tab.
     */
    private TButton _addButton;
    private TButton _delButton;

    private TButton _editButton;

    /**
     * Master table of the users tab; its row count decides whether delete and edit are enabled
     * there.
     */
    private UsersTableSwing _usersTable;

    private RolesTableSwing _rolesTable;
    /**
     * Detail table for the selected user; unlike the master tables it is not registered with the
     * controller adapter.
     */
    private TTable _userRolesTable;

    private TTable _roleRightsTable;

    /**
     * Tab 0 is users and any other index is roles; tabChanged and updateControls depend on that
     * order.
     */
    private final TTabbedPane _mainPanel;

    // true when no role is selected or the selected role is special; such roles can't be deleted or edited
    private boolean _isSpecial;

    /**
     * The toolbar is built first, so the button fields are set before the tabbed pane and its
     * change listener exist.
     */
    public SecurityPolicySwing() {
        super(new BorderLayout());


        add(createToolBar(), BorderLayout.NORTH);

        _mainPanel = createMainPanel();

        // Wraps the tabbed pane in a panel with 3 pixels of padding on the top, left and right and
        // 2 on the bottom.
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(new EmptyBorder(3, 3, 2, 3));
        mainPanel.add(_mainPanel, BorderLayout.CENTER);

        add(mainPanel, BorderLayout.CENTER);
    }

    public void close(View view) {
        _controllerAdapter.free(view);
    }

    /**
     * showConfirmDialog returns 0 for Yes; No or closing the dialog returns another value, so
     * deleteRole runs only on an explicit Yes.
     */
    public void confirmDeleteRole() {
        if (0 == JOptionPane.showConfirmDialog(this, SecurityPolicyResource.DELETE_ROLE.getValue(), SystemConfig.instance().getTitle("Data Explorer"), JOptionPane.YES_NO_OPTION))
            _controllerAdapter.deleteRole();
    }

    /**
     * Same Yes-only check as confirmDeleteRole, but it deletes the user.
     */
    public void confirmDeleteUser() {
        if (0 == JOptionPane.showConfirmDialog(this, SecurityPolicyResource.DELETE_USER.getValue(), SystemConfig.instance().getTitle("Data Explorer"), JOptionPane.YES_NO_OPTION))
            _controllerAdapter.deleteUser();
    }

    private TTabbedPane createMainPanel() {
        TTabbedPane mainPanel = new TTabbedPane();

        // Added first so it gets index 0, the index treated as the users tab.
        mainPanel.addTab(SecurityPolicyResource.USERS_TITLE.getValue(),
                ImageLocatorSwing.getIcon(SecurityPolicyResource.USER_ICON.getValue()),
                getUsersPanel());

        mainPanel.addTab(SecurityPolicyResource.ROLES_RIGHTS_TITLE.getValue(),
                ImageLocatorSwing.getIcon(SecurityPolicyResource.ROLE_ICON.getValue()),
                getRolesRightsPanel());

        // Starts false, so on the roles tab delete and edit stay enabled until the first
        // updateRoleRights call sets it.
        _isSpecial = false;

        // The listener is added after both tabs, so tabChanged runs only for later tab switches,
        // not while the tabs are added.
        mainPanel.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                tabChanged();
            }
        });

        return mainPanel;
    }

    /**
     * Besides returning the toolbar, it installs it through setToolBar. Add, delete and edit get
     * disabled icons because updateControls or the controller may disable them; refresh has none.
     */
    public TToolBar createToolBar() {
        TToolBar toolBar = new TToolBar();

        _refreshButton = toolBar.addButton(
                "refreshsecuritycmd",
                "",
                null,
                ImageLocatorSwing.getIcon(IdeResource.REFRESH_ICON.getValue()),
                null, SecurityPolicyResource.REFRESH_SECURITY_POLICY_TOOLTIP
                .getValue(), null, 0,
                true);

        toolBar.addSeparator();

        _addButton = toolBar.addButton("addsecartifactcmd", "", null,
                ImageLocatorSwing.getIcon(IdeResource.ADD_SOMETHING_ICON
                        .getValue()), ImageLocatorSwing
                .getIcon(IdeResource.ADD_SOMETHING_DISABLED_ICON
                        .getValue()), SecurityPolicyResource.ADD_USER_TOOLTIP
                .getValue(), null,
                5, true);

        _delButton = toolBar.addButton("delsecartifactcmd", "", null,
                ImageLocatorSwing.getIcon(IdeResource.DEL_SOMETHING_ICON
                        .getValue()), ImageLocatorSwing
                .getIcon(IdeResource.DEL_SOMETHING_DISABLED_ICON
                        .getValue()), SecurityPolicyResource.DEL_USER_TOOLTIP
                .getValue(), null,
                5, true);

        _editButton = toolBar.addButton("editsecartifactcmd", "", null,
                ImageLocatorSwing.getIcon(IdeResource.EDIT_SOMETHING_ICON
                        .getValue()), ImageLocatorSwing
                .getIcon(IdeResource.EDIT_SOMETHING_DISABLED_ICON
                        .getValue()), SecurityPolicyResource.EDIT_USER_TOOLTIP
                .getValue(), null,
                0, true);

        toolBar.addSpacer();

        toolBar.addHorizSeparator(0);

        setToolBar(toolBar);

        return toolBar;
    }

    public void display() {
    }

    public String getCommonPropertyName() {
        return null;
    }

    public PluginControllerAdapter getControllerAdapter() {
        return _controllerAdapter;
    }

    /**
     * Reports a single panel, the tabbed pane.
     */
    public int getNumberOfPanels() {
        return 1;
    }

    /**
     * Builds the roles tab: the roles table with a separator below it on top, the rights table on
     * the bottom, and the divider starting 300 pixels down.
     */
    private TSplitPane getRolesRightsPanel() {
        final TSplitPane splitPane = new TSplitPane(JSplitPane.VERTICAL_SPLIT);
        splitPane.setContinuousLayout(true);
        splitPane.setDividerLocation(300);
        splitPane.setDividerSize(5);
        splitPane.setBorder(null);


        _rolesTable = new RolesTableSwing();
        _rolesTable.setName("securitypolicyroles");

        _roleRightsTable = new TTable();
        // Only one contiguous range of rights rows can be selected at a time.
        _roleRightsTable.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);

        _roleRightsTable.setModel(new RoleRightsTableModel());

        JPanel top = new JPanel(new BorderLayout());

        top.add(new DataSetViewerSwing(_rolesTable, true), BorderLayout.CENTER);
        top.add(new JSeparator(), BorderLayout.SOUTH);

        splitPane.setTopComponent(top);
        splitPane.setBottomComponent(new DataSetViewerSwing(_roleRightsTable, true));

        return splitPane;
    }

    /**
     * Returns 0 when the users tab is showing.
     */
    public int getTabIndex() {
        return _mainPanel.getSelectedIndex();
    }

    private TSplitPane getUsersPanel() {
        final TSplitPane splitPane = new TSplitPane(JSplitPane.VERTICAL_SPLIT);
        splitPane.setContinuousLayout(true);
        splitPane.setDividerLocation(300);
        splitPane.setDividerSize(5);
        splitPane.setBorder(null);

        _usersTable = new UsersTableSwing();
        _usersTable.setName("securitypolicyusers");

        _userRolesTable = new TTable();
        _userRolesTable.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);

        _userRolesTable.setModel(new UserRolesTableModel());

        JPanel top = new JPanel(new BorderLayout());

        top.add(new DataSetViewerSwing(_usersTable, true), BorderLayout.CENTER);
        top.add(new JSeparator(), BorderLayout.SOUTH);

        splitPane.setTopComponent(top);

        splitPane.setBottomComponent(new DataSetViewerSwing(_userRolesTable, true));

        return splitPane;
    }

    /**
     * Initializes the adapter only while it has no model, so a second init call keeps the existing
     * model.
     */
    public void init(View view, IdeNode node, IdeControllerAdapter controllerAdapter) throws Exception {
        if (_controllerAdapter.getModel() == null)
            _controllerAdapter.init(view);
    }

    public boolean keepAlive() {
        return false;
    }

    /**
     * Only the four buttons and the two master tables are handed to the adapter; its controller
     * adapters are added after them.
     */
    public void registerControls(View view) {
        super.registerControls(view);

        _controllerAdapter.addComponent(view, _refreshButton);
        _controllerAdapter.addComponent(view, _addButton);
        _controllerAdapter.addComponent(view, _delButton);
        _controllerAdapter.addComponent(view, _editButton);
        _controllerAdapter.addComponent(view, _usersTable);
        _controllerAdapter.addComponent(view, _rolesTable);

        _controllerAdapter.addControllerAdapters(view);
    }

    /**
     * Runs on each tab switch. It points the shared buttons' tooltips at users for tab 0 and at
     * roles otherwise, then recomputes their enabled state.
     */
    private void tabChanged() {
        if (_mainPanel.getSelectedIndex() == 0) {
            _addButton.setToolTipText(SecurityPolicyResource.ADD_USER_TOOLTIP.getValue());
            _delButton.setToolTipText(SecurityPolicyResource.DEL_USER_TOOLTIP.getValue());
            _editButton.setToolTipText(SecurityPolicyResource.EDIT_USER_TOOLTIP.getValue());
        } else {
            _addButton.setToolTipText(SecurityPolicyResource.ADD_ROLE_TOOLTIP.getValue());
            _delButton.setToolTipText(SecurityPolicyResource.DEL_ROLE_TOOLTIP.getValue());
            _editButton.setToolTipText(SecurityPolicyResource.EDIT_ROLE_TOOLTIP.getValue());
        }

        updateControls();
    }

    /**
     * Mirrors registerControls, removing the same six components and then the controller adapters.
     */
    public void unRegisterControls(View view) {
        super.unRegisterControls(view);

        _controllerAdapter.removeComponent(view, _refreshButton);
        _controllerAdapter.removeComponent(view, _addButton);
        _controllerAdapter.removeComponent(view, _delButton);
        _controllerAdapter.removeComponent(view, _editButton);
        _controllerAdapter.removeComponent(view, _usersTable);
        _controllerAdapter.removeComponent(view, _rolesTable);

        _controllerAdapter.removeControllerAdapters(view);
    }

    /**
     * On the users tab, delete and edit follow the row count; with 0 users both are disabled. On
     * the roles tab they follow _isSpecial instead of the row count.
     */
    public void updateControls() {
        if (_mainPanel.getSelectedIndex() == 0) {
            _delButton.setEnabled(_usersTable.getRowCount() > 0);
            _editButton.setEnabled(_usersTable.getRowCount() > 0);
        } else {
            _delButton.setEnabled(!_isSpecial);
            _editButton.setEnabled(!_isSpecial);
        }
    }

    /**
     * Fills the rights table for the given role, which may be null. It recomputes _isSpecial,
     * selects the first right if there is one, and then refreshes the buttons.
     */
    public void updateRoleRights(Role role) {
        ((RoleRightsTableModel) _roleRightsTable.getModel()).setData(role, _controllerAdapter);

        // A null role counts as special, so with no role selected the roles tab disables delete
        // and edit; a role whose name IdeRoles marks special is handled the same way.
        _isSpecial = role == null || IdeRoles.isSpecialRole(role.getName());

        // Selects row 0 only when the table has rows, because an empty table has no row 0.
        if (_roleRightsTable.getRowCount() > 0)
            _roleRightsTable.setSelectedRow(0);

        updateControls();
    }

    /**
     * Fills the user-roles table and selects its first row if it has one; unlike updateRoleRights
     * it leaves _isSpecial unchanged.
     */
    public void updateUserRoles(SecurityContext context) {
        ((UserRolesTableModel) _userRolesTable.getModel()).setData(context);

        if (_userRolesTable.getRowCount() > 0)
            _userRolesTable.setSelectedRow(0);

        updateControls();
    }

    /**
     * Accepts any node and returns it unchanged.
     */
    public IdeNode validate(IdeNode node) {
        return node;
    }
}
