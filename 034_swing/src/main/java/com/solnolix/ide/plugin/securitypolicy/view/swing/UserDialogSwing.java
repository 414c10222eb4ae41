/*
 * Shows a dialog for editing one user's name, password and personal fields, plus the roles the
 * user holds next to the roles that can still be added. display builds the form and wraps the
 * user, the new-user flag and the parent adapter in a UserControllerAdapter. It then registers the
 * fields and buttons with a ControllerBundleSwing bound to that adapter and its user, and shows
 * the dialog. refresh reloads both role tables from the adapter, keeping the selection where it
 * can, and then re-enables the add and remove buttons. When no parent adapter is given, only the
 * field form is laid out, at a shorter height, and the role tables are never filled.
 */
package com.solnolix.ide.plugin.securitypolicy.view.swing;

import com.solnolix.ide.plugin.securitypolicy.controller.SecurityPolicyControllerAdapter;
import com.solnolix.ide.plugin.securitypolicy.controller.UserControllerAdapter;
import com.solnolix.ide.plugin.securitypolicy.resource.SecurityPolicyResource;
import com.solnolix.ide.plugin.securitypolicy.view.UserDialog;
import com.solnolix.ide.plugin.securitypolicy.view.UserRolesTableModel;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.ide.ui.swing.ContentPanel;
import com.solnolix.ide.widget.datasetviewer.view.swing.DataSetViewerSwing;
import com.solnolix.mvc.controller.ControllerBundle;
import com.solnolix.mvc.controller.swing.ControllerBundleSwing;
import com.solnolix.security.SecurityContext;
import com.solnolix.ui.common.TextConstraints;
import com.solnolix.ui.swing.common.ImageLocatorSwing;
import com.solnolix.ui.swing.common.TDialog;
import com.solnolix.ui.swing.common.TPasswordField;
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

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.ListSelectionModel;

/**
 * Swing implementation of User Dialog.
 */
public class UserDialogSwing extends TDialog implements UserDialog {

    /**
     * Created in display from the edited user, the new-user flag and the parent adapter; it is the
     * controller handed to the bundle and the source that refresh reads user roles and available
     * roles from.
     */
    private UserControllerAdapter _controllerAdapter;
    /**
     * Stays null until display runs, which is why dispose checks it before freeing.
     */
    private ControllerBundle _controllerBundle;
    private TTextField _userNameField;
    private JPasswordField _passwordField;
    private JPasswordField _confPasswordField;
    private TTextField _firstNameField;
    private TTextField _lastNameField;
    private TTextField _emailField;

    /**
     * Left table: roles the user currently holds; its selected row is what getSelectedRole
     * returns.
     */
    private TTable _userRolesTable;
    /**
     * Right table: roles offered for adding; its selected row is what getSelectedAllRole returns.
     */
    private TTable _allRolesTable;

    /**
     * Both tables use the same model type, whose getRole maps a row index to the role string.
     */
    private UserRolesTableModel _userRolesTableModel;
    private UserRolesTableModel _allRolesTableModel;

    private JButton _saveBtn;
    private JButton _closeBtn;

    /**
     * Add and remove buttons sit in the column between the two tables; their enabled state depends
     * only on row counts (see updateControls).
     */
    private JButton _addRoleBtn;
    private JButton _delRoleBtn;

    /**
     * Default constructor.
     */
    public UserDialogSwing() {
        // The dialog title is replaced in display when a new user is being created.
        super(SecurityPolicyResource.USER_DIDLOG_TITLE.getValue(), true);

        setLayout(new BorderLayout());
        // Default size assumes the role tables are shown; display shrinks the height when they are
        // not.
        setPreferredSize(new Dimension(800, 600));
    }

    /**
     * {@inheritDoc}
     */
    public void display(SecurityContext user, boolean isNew,
                        SecurityPolicyControllerAdapter controllerAdapter) throws Exception {

        // Without a parent adapter the role panel is left out, so 220 pixels of height holds just
        // the six field rows and the button bar.
        if (controllerAdapter == null)
            setPreferredSize(new Dimension(800, 220));

        if (isNew) {
            setTitle(SecurityPolicyResource.NEW_USER_DIDLOG_TITLE.getValue());
        }

        // The adapter must exist before the controller bundle is built, since the bundle takes
        // both the adapter and the user it returns.
        _controllerAdapter = new UserControllerAdapter(this, user, isNew,
                                                       controllerAdapter);

        JPanel mainPanel = new JPanel(new BorderLayout());

        ContentPanel topPanel = new ContentPanel(new GridBagLayout());

        final JLabel userNameLabel = new JLabel(SecurityPolicyResource.USER_NAME_LABEL.getValue());
        userNameLabel.setFont(UiStyleSwing.LABEL_FONT);
        _userNameField = new TTextField(new TextConstraints(
                false, 1, 100));
        _userNameField.setName("credentialsusername");
        // The user name can only be typed for a new user; for an existing one it is shown
        // read-only.
        _userNameField.setEnabled(isNew);

        final JLabel passwordLabel = new JLabel(SecurityPolicyResource.PASSWORD_LABEL.getValue());
        passwordLabel.setFont(UiStyleSwing.LABEL_FONT);
        _passwordField = new TPasswordField(new TextConstraints(
                false, 1, 100));
        _passwordField.setName("credentialspassword");

        final JLabel confPasswordLabel = new JLabel(SecurityPolicyResource.CONFIRM_PASSWORD_LABEL.getValue());
        confPasswordLabel.setFont(UiStyleSwing.LABEL_FONT);
        _confPasswordField = new TPasswordField(new TextConstraints(
                false, 1, 100));
        _confPasswordField.setName("credentialsconfpassword");
        // For an existing user the confirmation field starts disabled, and only enableConfPassword
        // turns it back on.
        _confPasswordField.setEnabled(isNew);

        final JLabel firstNameLabel = new JLabel(SecurityPolicyResource.FIRST_NAME_LABEL.getValue());
        firstNameLabel.setFont(UiStyleSwing.LABEL_FONT);
        _firstNameField = new TTextField(new TextConstraints(
                true, 0, 255));
        _firstNameField.setName("principalsfirstname");

        final JLabel lastNameLabel = new JLabel(SecurityPolicyResource.LAST_NAME_LABEL.getValue());
        lastNameLabel.setFont(UiStyleSwing.LABEL_FONT);
        _lastNameField = new TTextField(new TextConstraints(
                true, 0, 255));
        _lastNameField.setName("principalslastname");

        final JLabel emailLabel = new JLabel(SecurityPolicyResource.EMAIL_LABEL.getValue());
        emailLabel.setFont(UiStyleSwing.LABEL_FONT);
        _emailField = new TTextField(new TextConstraints(
                true, 0, 255));
        _emailField.setName("principalsemail");


        // Form grid: column 0 holds labels with zero weight, column 1 the fields with weightx 1.0,
        // so extra width goes to the fields; rows 0 to 5 run user name, password, confirmation,
        // first name, last name, email.
        topPanel.add(userNameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                                           GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                           new Insets(5, 5, 0, 0), 0, 0));
        topPanel.add(_userNameField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                                                            GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                                            new Insets(5, 5, 0, 5), 0, 0));

        topPanel.add(passwordLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                                           GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                           new Insets(5, 5, 0, 0), 0, 0));
        topPanel.add(_passwordField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
                                                            GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                                            new Insets(5, 5, 0, 5), 0, 0));

        topPanel.add(confPasswordLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                                                               GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                               new Insets(5, 5, 0, 0), 0, 0));
        topPanel.add(_confPasswordField, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0,
                                                                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                                                new Insets(5, 5, 0, 5), 0, 0));

        topPanel.add(firstNameLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                                                            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                            new Insets(5, 5, 0, 0), 0, 0));
        topPanel.add(_firstNameField, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0,
                                                             GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                                             new Insets(5, 5, 0, 5), 0, 0));

        topPanel.add(lastNameLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
                                                           GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                           new Insets(5, 5, 0, 0), 0, 0));
        topPanel.add(_lastNameField, new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0,
                                                            GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                                            new Insets(5, 5, 0, 5), 0, 0));


        topPanel.add(emailLabel, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0,
                                                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                        new Insets(5, 5, 0, 0), 0, 0));
        // The last field gets a 5 pixel bottom inset so the email row is not flush with the filler
        // below.
        topPanel.add(_emailField, new GridBagConstraints(1, 5, 1, 1, 1.0, 0.0,
                                                         GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                                         new Insets(5, 5, 5, 5), 0, 0));

        // just an empty panel to push all fields to the top
        topPanel.add(new JPanel(), new GridBagConstraints(0, 6, 2, 1, 1.0, 1.0,
                                                          GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                                                          new Insets(5, 5, 5, 5), 0, 0));

        // add roles tables
        _userRolesTable = new TTable();
        // Single selection: getSelectedRole() reads one selected row.
        _userRolesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        _userRolesTableModel = new UserRolesTableModel();
        _userRolesTable.setModel(_userRolesTableModel);

        // User roles are loaded only when there is a parent adapter; otherwise both tables stay
        // empty and updateControls disables both role buttons.
        if (controllerAdapter != null)
            _userRolesTableModel.setData(user);

        // Preselecting the first row lets the remove action work on a role without the user
        // clicking the table first.
        if (_userRolesTable.getRowCount() > 0)
            _userRolesTable.setSelectedRow(0);

        _allRolesTable = new TTable();
        _allRolesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        _allRolesTableModel = new UserRolesTableModel();
        _allRolesTable.setModel(_allRolesTableModel);

        // The initial list is fetched from the parent adapter for this user, while refresh later
        // reads the no-argument getAllRoles from the dialog's own adapter.
        if (controllerAdapter != null)
            _allRolesTableModel.setData(controllerAdapter.getAllRoles(user));

        if (_allRolesTable.getRowCount() > 0)
            _allRolesTable.setSelectedRow(0);

        final JLabel userRolesLabel = new JLabel(SecurityPolicyResource.CURRENT_ROLES_LABEL.getValue());
        userRolesLabel.setFont(UiStyleSwing.LABEL_FONT);

        final JLabel allRolesLabel = new JLabel(SecurityPolicyResource.ALL_ROLES_LABEL.getValue());
        allRolesLabel.setFont(UiStyleSwing.LABEL_FONT);

        // add command buttons
        _addRoleBtn = TToolBar.getButton("useraddrolecmd", "", null,
                                         ImageLocatorSwing.getIcon(IdeResource.BACK_ICON.getValue()),
                                         ImageLocatorSwing.getIcon(IdeResource.BACK_DISABLED_ICON.getValue()),
                                         SecurityPolicyResource.ADD_ROLE_TO_USER_TOOLTIP.getValue(), null, true);
        // The back icon on the add button and the forward icon on the remove button point toward
        // their target table: user roles are in column 0 on the left, available roles in column 2
        // on the right.
        _delRoleBtn = TToolBar.getButton("userdelrolecmd", "", null,
                                         ImageLocatorSwing.getIcon(IdeResource.FORWARD_ICON.getValue()),
                                         ImageLocatorSwing.getIcon(IdeResource.FORWARD_DISABLED_ICON.getValue()),
                                         SecurityPolicyResource.DEL_ROLE_FROM_USER_TOOLTIP.getValue(), null, true);

        // Center grid: column 0 user roles, column 1 buttons, column 2 available roles; the two
        // tables each have weightx 0.5, so they split the spare width equally while the button
        // column keeps its natural width.
        final ContentPanel centerPanel = new ContentPanel(new GridBagLayout());

        // Filler panels above and below the two buttons each have weighty 0.4, so the spare height
        // is shared and the buttons sit near the vertical middle; the lower filler's 50 pixel
        // bottom inset lifts them slightly.
        final JPanel cmdPanel = new JPanel(new GridBagLayout());

        // just an empty panel to push cmd buttons to the center
        cmdPanel.add(new JPanel(), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.4,
                                                          GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                                                          new Insets(0, 0, 0, 0), 0, 0));

        cmdPanel.add(_addRoleBtn, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                                         GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                                                         new Insets(0, 0, 5, 0), 0, 0));

        cmdPanel.add(_delRoleBtn, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                                                         GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                                                         new Insets(0, 0, 0, 0), 0, 0));

        // just an empty panel to push cmd buttons to the center
        cmdPanel.add(new JPanel(), new GridBagConstraints(0, 3, 1, 1, 0.0, 0.4,
                                                          GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                                                          new Insets(0, 0, 50, 0), 0, 0));

        centerPanel.add(userRolesLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                                               GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                                                               new Insets(5, 5, 0, 0), 0, 0));
        // Row 0 holds the captions and row 1 the tables with weighty 1.0, so the tables take all
        // the extra height.
        centerPanel.add(new DataSetViewerSwing(_userRolesTable, false),
                        new GridBagConstraints(0, 1, 1, 1, 0.5, 1.0,
                                               GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                                               new Insets(5, 5, 5, 5), 0, 0)
        );
        centerPanel.add(cmdPanel, new GridBagConstraints(1, 1, 1, 1, 0.0, 1.0,
                                                         GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                                                         new Insets(0, 0, 0, 0), 0, 0));
        centerPanel.add(allRolesLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                                                              GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                                                              new Insets(5, 5, 0, 0), 0, 0));
        centerPanel.add(new DataSetViewerSwing(_allRolesTable, false),
                        new GridBagConstraints(2, 1, 1, 1, 0.5, 1.0,
                                               GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                                               new Insets(5, 5, 5, 5), 0, 0)
        );

        // With roles the form keeps its natural height at the top and the role panel fills the
        // rest; without roles the form alone takes the whole center.
        if (controllerAdapter != null) {
            mainPanel.add(topPanel, BorderLayout.NORTH);
            mainPanel.add(centerPanel, BorderLayout.CENTER);
        } else {
            mainPanel.add(topPanel, BorderLayout.CENTER);
        }

        _saveBtn = new JButton(SecurityPolicyResource.SAVE_TITLE.getValue());
        _saveBtn.setName("saveusercmd");
        // The button labelled with the cancel text is the one registered as the close command.
        _closeBtn = new JButton(SecurityPolicyResource.CANCEL_TITLE.getValue());
        _closeBtn.setName("closeusersdialogcmd");

        final JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        btnPanel.add(_saveBtn);
        btnPanel.add(_closeBtn);

        add(mainPanel, BorderLayout.CENTER);
        add(btnPanel, BorderLayout.SOUTH);

        // Save is made the dialog's default button.
        setDefaultButton(_saveBtn);

        // Every component must be added before init, and init must run before the dialog is shown;
        // a component added after init would not be handled by the bundle. dispose frees the
        // bundle.
        _controllerBundle = new ControllerBundleSwing(_controllerAdapter, _controllerAdapter.getUser());
        _controllerBundle.addComponent(_userNameField);
        _controllerBundle.addComponent(_passwordField);
        _controllerBundle.addComponent(_confPasswordField);
        _controllerBundle.addComponent(_firstNameField);
        _controllerBundle.addComponent(_lastNameField);
        _controllerBundle.addComponent(_emailField);
        _controllerBundle.addComponent(_saveBtn);
        _controllerBundle.addComponent(_closeBtn);
        _controllerBundle.addComponent(_addRoleBtn);
        _controllerBundle.addComponent(_delRoleBtn);
        _controllerBundle.init();

        // Focus goes to the first field that can be edited: the user name for a new user,
        // otherwise the first name, since the user name is disabled.
        if (isNew)
            _userNameField.requestFocus();
        else
            _firstNameField.requestFocus();

        // Sets the add and remove buttons from the initial row counts before the dialog appears.
        updateControls();

        // Made visible only after the layout, the bundle and the button states are complete.
        setVisible(true);

    }

    /**
     * {@inheritDoc}
     */
    public void dispose() {
        // dispose can run without display having been called, in which case there is no bundle to
        // free.
        if (_controllerBundle != null)
            _controllerBundle.free();

        super.dispose();
    }

    /**
     * {@inheritDoc}
     */
    public void enableConfPassword() {
        // Lifts the disabled state that display sets on the confirmation field for existing users.
        _confPasswordField.setEnabled(true);
    }

    /**
     * {@inheritDoc}
     */
    public String getSelectedAllRole() {
        // Passes the raw selected row, which is -1 when nothing is selected, straight to the
        // model.
        return _allRolesTableModel.getRole(_allRolesTable.getSelectedRow());
    }

    /**
     * {@inheritDoc}
     */
    public String getSelectedRole() {
        return _userRolesTableModel.getRole(_userRolesTable.getSelectedRow());
    }

    /**
     * {@inheritDoc}
     */
    public void refresh() {
        // Both tables are reloaded before updateControls, so the button state reflects the new row
        // counts.
        updateRoles();
        updateAllRoles();
        updateControls();
    }

    /**
     * Keeps the old selection index if it is still in range; otherwise it steps back one row.
     * Example: row 3 selected among 4 roles, then one role moves out, leaving 3 rows, so row 2 is
     * selected. With nothing selected (index -1), index becomes 1 and row 0 is selected.
     */
    private void updateAllRoles() {
        int index = _allRolesTable.getSelectedRow();

        _allRolesTableModel.setData(_controllerAdapter.getAllRoles());

        if (index >= 0 && index < _controllerAdapter.getAllRoles().size()) {
            _allRolesTable.setSelectedRow(index);
        } else if (_controllerAdapter.getAllRoles().size() > 0) {
            if (index < 0)
                index = 1;

            _allRolesTable.setSelectedRow(index - 1);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void updateControls() {
        // Remove needs at least one role on the user, and add needs at least one available role.
        _delRoleBtn.setEnabled(_userRolesTable.getRowCount() > 0);
        _addRoleBtn.setEnabled(_allRolesTable.getRowCount() > 0);
    }

    /**
     * Same selection rule as updateAllRoles, but sized by the roles of the user held in the
     * adapter; for example, index -1 with 2 roles selects row 0.
     */
    private void updateRoles() {
        int index = _userRolesTable.getSelectedRow();

        _userRolesTableModel.setData(_controllerAdapter.getUser());

        if (index >= 0 && index < _controllerAdapter.getUser().getRoles().size()) {
            _userRolesTable.setSelectedRow(index);
        } else if (_controllerAdapter.getUser().getRoles().size() > 0) {
            if (index < 0)
                index = 1;

            _userRolesTable.setSelectedRow(index - 1);
        }
    }
}
