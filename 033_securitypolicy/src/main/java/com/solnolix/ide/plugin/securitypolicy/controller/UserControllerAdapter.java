/*
 * Drives the user dialog for a single user. It keeps a working SecurityContext and a list of the
 * role names that user lacks, and moves names between the two on the add-role and remove-role
 * commands. It records password edits and, on save, validates, persists through
 * SecurityPolicyService and hands the result to the SecurityPolicyControllerAdapter. An existing
 * user is reloaded from the service by credentials id, while a new user's context is used as
 * passed.
 */
package com.solnolix.ide.plugin.securitypolicy.controller;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.plugin.securitypolicy.resource.SecurityPolicyResource;
import com.solnolix.ide.plugin.securitypolicy.service.SecurityPolicyService;
import com.solnolix.ide.plugin.securitypolicy.view.UserDialog;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.mvc.controller.ControllerAdapterImpl;
import com.solnolix.mvc.controller.ConvertForStorage;
import com.solnolix.mvc.controller.ViewAction;
import com.solnolix.security.SecurityContext;
import com.solnolix.service.ServiceFactory;
import com.solnolix.ui.common.DefaultOptionsHandler;
import com.solnolix.util.IndexList;
import com.solnolix.util.Utils;

import javax.swing.JOptionPane;

public class UserControllerAdapter extends ControllerAdapterImpl {
    public static final String SAVE_USER = "saveusercmd";
    public static final String ADD_ROLE = "useraddrolecmd";
    public static final String DEL_ROLE = "userdelrolecmd";
    public static final String CLOSE_USER_DIALOG = "closeusersdialogcmd";

    private UserDialog _dialog;
    private SecurityContext _user;
    /**
     * Set by passwordChanged once the password is edited outside controller initialization; it
     * decides whether save checks the credentials.
     */
    private boolean _passwordChanged;
    private boolean _isNew;
    private SecurityPolicyControllerAdapter _securityPolicyControllerAdapter;
    /**
     * Role names still assignable. It is null when no parent adapter is given, and it is built
     * from the user as passed, before any reload.
     */
    private IndexList<String> _allRoles;

    public UserControllerAdapter(UserDialog dialog, SecurityContext user,
                                 boolean isNew,
                                 SecurityPolicyControllerAdapter controllerAdapter)
            throws Exception {
        super();

        _securityPolicyControllerAdapter = controllerAdapter;

        // roles not yet assigned to the user
        _allRoles = _securityPolicyControllerAdapter != null ?
                _securityPolicyControllerAdapter.getAllRoles(user) : null;

        _isNew = isNew;

        if (!isNew) {
            SecurityPolicyService service =
                    ServiceFactory
                            .getService(SecurityPolicyService.class);

            // From here on, the dialog edits the reloaded copy, not the object held in the
            // parent's list.
            _user = service.populateUser(user.getCredentials().getId());
        } else
            _user = user;

        _dialog = dialog;
    }

    @ViewAction(name = ADD_ROLE)
    public boolean addRole(final Controller controller, final Object source,
                           final String attributeName) {
        String selectedRole = _dialog.getSelectedAllRole();

        // Moves the chosen name from the available list to the user's roles, and refresh redraws
        // both lists.
        _allRoles.remove(selectedRole);

        _user.getRoles().add(selectedRole);

        _dialog.refresh();

        return true;
    }

    @ViewAction(name = CLOSE_USER_DIALOG)
    public boolean close(final Controller controller,
                         final Object source, final String attributeName) {
        _dialog.dispose();

        return true;
    }

    @ViewAction(name = DEL_ROLE)
    public boolean delRole(final Controller controller, final Object source,
                           final String attributeName) {
        String selectedRole = _dialog.getSelectedRole();

        // The reverse of addRole: the name leaves the user's roles and is appended to the end of
        // the available list.
        _user.getRoles().remove(selectedRole);

        _allRoles.add(selectedRole);

        _dialog.refresh();

        return true;
    }

    public IndexList<String> getAllRoles() {
        return _allRoles;
    }

    public SecurityContext getUser() {
        return _user;
    }

    @ConvertForStorage(name = "credentialspassword")
    public Object passwordChanged(final Controller controller,
                                  final String attributeName, Object o) {
        // Values written while the controller initializes pass through untouched, so loading a
        // user does not mark the password as edited.
        if (controller.isInitializing())
            return o;

        _dialog.enableConfPassword();

        _passwordChanged = true;

        return o;
    }

    @ViewAction(name = SAVE_USER)
    public boolean save(Controller controller,
                        final Object source,
                        final String attributeName) {
        // A blank id, as judged by Utils.isNothing, stops the save with a warning; every early
        // return leaves the dialog open.
        if (Utils.isNothing(_user.getCredentials().getId())) {
            DefaultOptionsHandler.instance().handleOptions(null,
                    SecurityPolicyResource.USER_NAME_IS_BLANK_MSG.getValue(),
                    JOptionPane.WARNING_MESSAGE, null);

            return true;
        }

        if (_passwordChanged) {
            // Only runs after a password edit; a non-blank message from the credentials check is
            // shown and the save stops.
            String msg = _user.getCredentials().ckecksOut();

            if (!Utils.isNothing(msg)) {
                DefaultOptionsHandler.instance().handleOptions(null, msg,
                        JOptionPane.WARNING_MESSAGE, null);

                return true;
            }
        }

        try {
            SecurityPolicyService service =
                    ServiceFactory
                            .getService(SecurityPolicyService.class);

            // A non-blank message from the service means the user was not stored; it is shown as a
            // warning and the dialog stays open.
            String msg = service.persistUser(_user, _isNew);

            if (!Utils.isNothing(msg)) {
                DefaultOptionsHandler.instance().handleOptions(null, msg,
                        JOptionPane.WARNING_MESSAGE, null);

                return true;
            }

            // A new user is appended and selected in the parent list; an existing one replaces the
            // parent's selected entry.
            if (_isNew)
                _securityPolicyControllerAdapter.addUser(_user);
            else {
                if (_securityPolicyControllerAdapter != null)
                    _securityPolicyControllerAdapter.updateUser(_user);
            }
        } catch (Exception ex) {
            DefaultExceptionHandler.instance().handleException(
                    3, this,
                    SecurityPolicyResource.ERROR_EDITING_USER.getValue(), ex);

            return true;
        }

        // Reached only after a successful persist, because every failure path above returns first.
        _dialog.dispose();

        return true;
    }


}
