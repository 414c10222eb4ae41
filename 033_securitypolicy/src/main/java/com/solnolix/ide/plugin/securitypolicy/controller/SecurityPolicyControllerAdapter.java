/*
 * Backs the security policy editor by loading users and roles from SecurityPolicyService into a
 * SecurityPolicyModel and registering that model with the view's controller. The add, edit and
 * delete commands pick users or roles by the editor's tab index. Add and edit open a UserDialog or
 * RoleDialog with this adapter. On save, the dialog's side calls addUser/updateUser or
 * addRole/updateRole, which change the list at the selected index and fire the
 * "securitypolicyusers" or "securitypolicyroles" event that the refresh handlers below are bound
 * to. init must run first, because most methods dereference _model; free detaches it and sets it
 * to null. The adapter also acts as a PermissionsProvider whose map is keyed by permission name.
 */
package com.solnolix.ide.plugin.securitypolicy.controller;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.controller.PluginControllerAdapter;
import com.solnolix.ide.model.IdeModel;
import com.solnolix.ide.plugin.securitypolicy.model.SecurityPolicyModel;
import com.solnolix.ide.plugin.securitypolicy.resource.SecurityPolicyResource;
import com.solnolix.ide.plugin.securitypolicy.service.SecurityPolicyService;
import com.solnolix.ide.plugin.securitypolicy.view.RoleDialog;
import com.solnolix.ide.plugin.securitypolicy.view.SecurityPolicy;
import com.solnolix.ide.plugin.securitypolicy.view.UserDialog;
import com.solnolix.ide.widget.nodeselector.util.NodeSelectorUtils;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.mvc.controller.ViewAction;
import com.solnolix.mvc.view.View;
import com.solnolix.security.DefaultSecurityCredentials;
import com.solnolix.security.DefaultSecurityPrincipals;
import com.solnolix.security.PermissionsProvider;
import com.solnolix.security.Role;
import com.solnolix.security.SecurityContext;
import com.solnolix.security.StoredPermission;
import com.solnolix.service.ServiceFactory;
import com.solnolix.util.IndexArrayList;
import com.solnolix.util.IndexList;
import com.solnolix.util.ListHashMap;
import com.solnolix.util.factory.ObjectFactory;

import java.security.Permission;
import java.util.LinkedHashMap;
import java.util.Map;

public class SecurityPolicyControllerAdapter extends PluginControllerAdapter implements
        PermissionsProvider {
    public static final String REFRESH_SECURITY_POLICY_CMD = "refreshsecuritycmd";
    public static final String ADD_CMD = "addsecartifactcmd";
    public static final String DEL_CMD = "delsecartifactcmd";
    public static final String EDIT_CMD = "editsecartifactcmd";

    private SecurityPolicy _editor;
    private SecurityPolicyModel _model;
    /**
     * Insertion-ordered and keyed by Permission.getName(), so adding a second permission with the
     * same name replaces the first. Cleared by init, by each refresh and by free.
     */
    private Map<String, Permission> _permissions;
    private IdeModel _ideModel;

    /**
     * Only the editor and an empty permission map are set here; _model and _ideModel stay null
     * until init runs.
     */
    public SecurityPolicyControllerAdapter(SecurityPolicy editor) {
        _editor = editor;
        _permissions = new LinkedHashMap<String, Permission>();
    }

    @ViewAction(name = ADD_CMD)
    public boolean add(final Controller controller,
                       final Object source,
                       final String attributeName) {
        // Tab 0 is the users tab; every other index is handled as the roles tab.
        if (_editor.getTabIndex() == 0)
            addUser();
        else
            addRole();

        return true;
    }

    @Override
    public void addControllerAdapters(View view) {
        super.addControllerAdapters(view);

        // Hands over whatever _model holds at this moment, which is null before init or after
        // free.
        view.getController().init(_model, this);
    }

    public void addPermission(Permission permission) {
        if (_permissions == null || permission == null)
            return;

        // The name is the key, so deletePermission must be given a permission with the same name
        // to remove it.
        _permissions.put(permission.getName(), permission);
    }

    private void addRole() {
        try {
            Role role = new Role();

            RoleDialog dialog =
                    (RoleDialog) ObjectFactory.instance().get(RoleDialog.class.getName());

            // true marks the role as new, and the dialog receives this adapter as its controller
            // adapter.
            dialog.display(role, true, this);
        } catch (Exception ex) {
            // Failures are reported through the shared handler instead of being thrown, so the
            // command still returns true.
            DefaultExceptionHandler.instance().handleException(
                    3, this,
                    SecurityPolicyResource.ERROR_EDITING_ROLE.getValue(), ex);
        }
    }

    public void addRole(Role role) {
        _model.getRoles().add(role);

        // Selects the appended entry, which is the last index: with four roles it is index 3, so
        // the event shows the new role.
        _model.getRoles().setSelectedIndex(_model.getRoles().size() - 1);

        // Uses the same attribute name that refreshRoleRights is bound to, so the role's rights
        // pane follows the new selection.
        _model.attributeChanged("securitypolicyroles",
                _model.getRoles());
    }

    private void addUser() {
        try {
            SecurityContext user = new SecurityContext();

            // A new context gets empty default credentials and principals, so the dialog has
            // objects to fill in.
            user.setCredentials(new DefaultSecurityCredentials());
            user.setPrincipals(new DefaultSecurityPrincipals());

            UserDialog dialog =
                    (UserDialog) ObjectFactory.instance().get(UserDialog.class.getName());

            dialog.display(user, true, this);
        } catch (Exception ex) {
            DefaultExceptionHandler.instance().handleException(
                    3, this,
                    SecurityPolicyResource.ERROR_EDITING_USER.getValue(), ex);
        }
    }

    /**
     * Called by UserControllerAdapter.save after a new user has been persisted; it appends and
     * selects the user, like addRole does for roles.
     */
    public void addUser(SecurityContext user) {
        _model.getUsers().add(user);

        _model.getUsers().setSelectedIndex(_model.getUsers().size() - 1);

        _model.attributeChanged("securitypolicyusers",
                _model.getUsers());
    }

    public void clearPermissions() {
        if (_permissions == null)
            return;

        _permissions.clear();
    }

    private IdeModel createIdeModel() {
        // Rebuilt on init and on each refresh, and exposed through getIdeModel.
        return NodeSelectorUtils.getIdeModel(null, this, true);
    }

    @ViewAction(name = DEL_CMD)
    public boolean delete(final Controller controller,
                          final Object source,
                          final String attributeName) {
        // Only asks the editor for confirmation; the actual removal is done in deleteUser or
        // deleteRole.
        if (_editor.getTabIndex() == 0)
            _editor.confirmDeleteUser();
        else
            _editor.confirmDeleteRole();

        return true;
    }

    public void deletePermission(Permission permission) {
        if (_permissions == null || permission == null)
            return;

        _permissions.remove(permission.getName());
    }

    public void deleteRole() {
        try {
            SecurityPolicyService service =
                    ServiceFactory
                            .getService(SecurityPolicyService.class);

            // Needs a selected role: a null selection fails at role.getName(), and that exception
            // is caught and reported below.
            Role role = _model.getRoles().getSelectedValue();

            // The user selection is kept so the reload can restore it.
            int currUserIndex = _model.getUsers().getSelectedIndex();

            int currRoleIndex = _model.getRoles().getSelectedIndex();

            // If the last role is being removed, the selection moves to the one before it. For
            // example, with 5 roles and index 4 selected it becomes 3; with a single role it
            // becomes -1.
            if (currRoleIndex == _model.getRoles().size() - 1)
                currRoleIndex = _model.getRoles().size() - 2;

            service.deleteRole(role.getName());

            // Also drops the role from SecurityManager's role map, keyed by name, after the
            // service delete has succeeded.
            com.solnolix.security.SecurityManager.instance().getRoles().remove(role.getName());

            // Roles are reloaded wholesale from the service instead of being removed locally,
            // restoring both selections.
            refresh(currUserIndex, currRoleIndex);
        } catch (Exception ex) {
            DefaultExceptionHandler.instance().handleException(
                    3, this,
                    SecurityPolicyResource.ERROR_DELETING_ROLE.getValue(), ex);
        }
    }

    public void deleteUser() {
        try {
            SecurityPolicyService service =
                    ServiceFactory
                            .getService(SecurityPolicyService.class);

            SecurityContext user =
                    _model.getUsers().getSelectedValue();

            int currUserIndex = _model.getUsers().getSelectedIndex();

            // Same last-entry rule as for roles: with 3 users and index 2 selected, the selection
            // becomes 1.
            if (currUserIndex == _model.getUsers().size() - 1)
                currUserIndex = _model.getUsers().size() - 2;

            // Users are identified to the service by their credentials id.
            service.deleteUser(user.getCredentials().getId());

            // Unlike deleteRole, the user is removed from the local list without a reload; the
            // index computed before removal stays valid afterwards.
            _model.getUsers().remove(user);

            _model.getUsers().setSelectedIndex(currUserIndex);

            _model.attributeChanged("securitypolicyusers",
                    _model.getUsers());

            // When no users remain, the user-roles pane is cleared explicitly with null.
            if (_model.getUsers().size() == 0)
                _editor.updateUserRoles(null);
        } catch (Exception ex) {
            DefaultExceptionHandler.instance().handleException(
                    3, this,
                    SecurityPolicyResource.ERROR_DELETING_USER.getValue(), ex);
        }
    }

    @ViewAction(name = EDIT_CMD)
    public boolean edit(final Controller controller,
                        final Object source,
                        final String attributeName) {
        if (_editor.getTabIndex() == 0)
            editUser();
        else
            editRole();

        return true;
    }

    private void editRole() {
        try {
            Role role = _model.getRoles().getSelectedValue();

            RoleDialog dialog =
                    (RoleDialog) ObjectFactory.instance().get(RoleDialog.class.getName());

            // false opens the dialog for editing the role selected in the list.
            dialog.display(role, false, this);
        } catch (Exception ex) {
            DefaultExceptionHandler.instance().handleException(
                    3, this,
                    SecurityPolicyResource.ERROR_EDITING_ROLE.getValue(), ex);
        }
    }

    private void editUser() {
        try {
            SecurityContext user =
                    _model.getUsers().getSelectedValue();

            UserDialog dialog =
                    (UserDialog) ObjectFactory.instance().get(UserDialog.class.getName());

            // For an existing user, UserControllerAdapter reloads the user from the service by
            // credentials id. The dialog therefore edits that copy, and updateUser later puts it
            // in place of the selected entry.
            dialog.display(user, false, this);
        } catch (Exception ex) {
            DefaultExceptionHandler.instance().handleException(
                    3, this,
                    SecurityPolicyResource.ERROR_EDITING_USER.getValue(), ex);
        }
    }

    /**
     * Reverses init by detaching the model from the master model, unregistering it, and dropping
     * all references. Any later call that uses _model fails until init runs again.
     */
    public void free(View view) {
        view.getController().getMasterModel().removeSubModel(_model);

        view.getController().unRegisterModel(_model);

        _permissions.clear();

        _model = null;

        _ideModel = null;
    }

    /**
     * Collects the permissions the role does not hold: first those known to SecurityManager, then
     * those added to this provider. Each is skipped when its name is a key in the role's
     * permission map. A name found in both sources and absent from the role is added twice.
     */
    public IndexList<Permission> getAllPermissions(Role role) {
        IndexList<Permission> result = new IndexArrayList<Permission>();

        ListHashMap<String, StoredPermission> rolePermissions =
                role.getPermissions();

        com.solnolix.security.SecurityManager securityManager =
                com.solnolix.security.SecurityManager.instance();

        Map<String, Permission> dbPermissions = securityManager.getPermissions();

        Map<String, Permission> nodePermissions = getPermissions();

        if (dbPermissions != null)
            for (Permission value : dbPermissions.values()) {
                if (rolePermissions == null
                        || !rolePermissions.containsKey(value.getName()))
                    result.add(value);
            }

        if (nodePermissions != null)
            for (Permission value : nodePermissions.values()) {
                if (rolePermissions == null
                        || !rolePermissions.containsKey(value.getName()))
                    result.add(value);
            }

        return result;
    }

    /**
     * Returns the names of roles in the model, in list order, that the user does not already have.
     */
    public IndexList<String> getAllRoles(SecurityContext user) {
        IndexList<Role> allRoles = _model.getRoles();

        IndexList<String> result = new IndexArrayList<String>();

        for (Role role : allRoles) {
            if (user.hasRole(role.getName()))
                continue;

            result.add(role.getName());
        }

        return result;
    }

    public SecurityPolicy getEditor() {
        return _editor;
    }

    public IdeModel getIdeModel() {
        return _ideModel;
    }

    public SecurityPolicyModel getModel() {
        return _model;
    }

    @Override
    public Map<String, Permission> getPermissions() {
        return _permissions;
    }

    /**
     * Loads the policy and adds the model both as a sub-model of the master model and as a
     * registered model. A failure is reported, not thrown, and can leave _model null.
     */
    public void init(View view) {
        try {
            _permissions.clear();

            SecurityPolicyService service =
                    ServiceFactory
                            .getService(SecurityPolicyService.class);

            _ideModel = createIdeModel();

            _model = new SecurityPolicyModel(
                    service.populateSecurityPolicyModel());

            view.getController().getMasterModel().addSubModel(_model);

            view.getController().registerModel(_model);

        } catch (Exception ex) {
            DefaultExceptionHandler.instance().handleException(
                    3, this,
                    SecurityPolicyResource.ERROR_POPULATING_POLICY.getValue(),
                    ex);
        }
    }

    @ViewAction(name = REFRESH_SECURITY_POLICY_CMD)
    public boolean refresh(final Controller controller,
                           final Object source, final String attributeName) {
        try {
            // The refresh command resets both selections to the first entry.
            refresh(0, 0);
        } catch (Exception ex) {
            DefaultExceptionHandler.instance().handleException(
                    3, this,
                    SecurityPolicyResource.ERROR_POPULATING_POLICY.getValue(),
                    ex);
        }
        return true;
    }

    /**
     * Reloads everything from the service and swaps the new lists into the existing _model,
     * keeping the same instance that init registered.
     */
    private void refresh(int currUserIndex, int currRoleIndex) throws
            Exception {
        _permissions.clear();

        SecurityPolicyService service =
                ServiceFactory
                        .getService(SecurityPolicyService.class);

        _ideModel = createIdeModel();

        SecurityPolicyModel tempModel = service.populateSecurityPolicyModel();

        // temporary set silent update (no events) to the existing model
        _model.setSilentUpdate(true);

        // this removes the whole tree from the view
        _model.setUsers(null);
        _model.setRoles(null);

        // turn off silent update - so the next time both users and roles will be updated in the view
        _model.setSilentUpdate(false);

        // set selected index for the new model
        tempModel.getUsers().setSelectedIndex(currUserIndex);
        tempModel.getRoles().setSelectedIndex(currRoleIndex);

        // finally set the new users and roles
        _model.setUsers(tempModel.getUsers());
        _model.setRoles(tempModel.getRoles());
    }

    @ViewAction(name = "securitypolicyroles")
    public boolean refreshRoleRights(final Controller controller,
                                     final Object source,
                                     final String attributeName) {
        // Passes the selected role, which is null when nothing is selected.
        _editor.updateRoleRights(_model.getRoles().getSelectedValue());

        return true;
    }

    @ViewAction(name = "securitypolicyusers")
    public boolean refreshUserRoles(final Controller controller,
                                    final Object source,
                                    final String attributeName) {
        // Also used by deleteUser's event; the selected user can be null when the list is empty.
        _editor.updateUserRoles(_model.getUsers().getSelectedValue());

        return true;
    }

    public void updateRole(Role role) {
        // Replaces whatever entry is selected now, so the selection must not change while the
        // dialog is open.
        _model.getRoles().set(_model.getRoles().getSelectedIndex(), role);

        _model.attributeChanged("securitypolicyroles",
                _model.getRoles());
    }

    public void updateUser(SecurityContext user) {
        // Same rule as updateRole: the user at the current selection is replaced, and the users
        // event refreshes the roles pane.
        _model.getUsers().set(_model.getUsers().getSelectedIndex(), user);

        _model.attributeChanged("securitypolicyusers",
                _model.getUsers());
    }
}
