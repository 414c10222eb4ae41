/*
 * Backs the role editing dialog and keeps its Role, its dialog and the list of assignable
 * permissions as shared state. The constructor fixes which Role object is edited: a fresh copy
 * loaded by name for an existing role, or the passed object for a new one. Add and delete change
 * that role's permission map by name, then recompute the assignable list and refresh the dialog.
 * Edit opens an ActionsDialog whose save calls back updateRight. Save checks the name, copies the
 * table's actions, persists through SecurityPolicyService and then updates the parent adapter and
 * the SecurityManager role map.
 */
package com.solnolix.ide.plugin.securitypolicy.controller;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.plugin.securitypolicy.model.provider.ActionsData;
import com.solnolix.ide.plugin.securitypolicy.resource.SecurityPolicyResource;
import com.solnolix.ide.plugin.securitypolicy.service.SecurityPolicyService;
import com.solnolix.ide.plugin.securitypolicy.view.ActionsDialog;
import com.solnolix.ide.plugin.securitypolicy.view.RoleDialog;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.mvc.controller.ControllerAdapterImpl;
import com.solnolix.mvc.controller.ViewAction;
import com.solnolix.security.DefaultPermission;
import com.solnolix.security.Role;
import com.solnolix.security.StoredPermission;
import com.solnolix.service.ServiceFactory;
import com.solnolix.ui.common.DefaultOptionsHandler;
import com.solnolix.util.IndexList;
import com.solnolix.util.Utils;
import com.solnolix.util.factory.ObjectFactory;

import java.security.Permission;
import java.util.Map;

/**
 * Role controller adapter.
 */
public class RoleControllerAdapter extends ControllerAdapterImpl
{
    public static final String SAVE_ROLE = "saverolecmd";
    public static final String ADD_RIGHT = "roleaddrightcmd";
    public static final String DEL_RIGHT = "roledelrightcmd";
    public static final String EDIT_RIGHT = "roleeditrightcmd";
    public static final String CLOSE_ROLE_DIALOG = "closeroledialogcmd";

    public static final String RIGHTS_TABlE = "roledialogrightstable";

    private Role _role;
    private RoleDialog _dialog;
    private boolean _isNew;
    private SecurityPolicyControllerAdapter _securityPolicyControllerAdapter;
    /**
     * Recomputed from the parent adapter after every add and delete so the dialog's list follows
     * the role's current permissions.
     */
    private IndexList<Permission> _allPermissions;

    public RoleControllerAdapter(final RoleDialog dialog,
                                 final Role role,
                                 final boolean isNew,
                                 final SecurityPolicyControllerAdapter securityPolicyControllerAdapter) throws Exception
    {
        _securityPolicyControllerAdapter = securityPolicyControllerAdapter;

        // Computed from the role passed in, before _role is set, so for an existing role it
        // reflects the caller's object, not the copy loaded below.
        _allPermissions = _securityPolicyControllerAdapter.getAllPermissions(role);

        _isNew = isNew;

        if (!isNew)
        {
            SecurityPolicyService service = ServiceFactory.getService(SecurityPolicyService.class);
            // Edits then apply to the reloaded role, not the caller's object, and on save that
            // reloaded object is what updateRole and the SecurityManager map receive.
            _role = service.populateRole(role.getName());
        }
        else
        {
            _role = role;
        }

        _dialog = dialog;
    }

    /**
     * Add a new permission to the role
     *
     * @param controller calling controller
     * @param source     calling view
     * @param param      param as a string for reflection
     * @return true
     */
    @ViewAction(name = RoleControllerAdapter.ADD_RIGHT)
    public boolean addRole(final Controller controller,
                           final Object source,
                           final String param)
    {
        // Reads the selection from the list of all permissions, unlike delete and edit, which read
        // the role's own table; no selection leaves the role unchanged.
        Permission selected = _dialog.getSelectedAllRight();

        if (selected == null) return true;

        // Keyed by permission name, so adding a name the role already holds replaces its
        // StoredPermission and drops any actions edited on the old entry.
        _role.getPermissions().put(selected.getName(), new StoredPermission(selected));

        _allPermissions = _securityPolicyControllerAdapter.getAllPermissions(_role);

        _dialog.refresh();

        return true;
    }

    /**
     * Close the dialog and do not save data
     *
     * @param controller calling controller
     * @param source     calling view
     * @param param      param as a string for reflection
     * @return true
     */
    @ViewAction(name = RoleControllerAdapter.CLOSE_ROLE_DIALOG)
    public boolean close(final Controller controller,
                         final Object source,
                         final String param)
    {
        // Permissions already added or removed on _role stay changed in memory; only persistence
        // and the parent and SecurityManager updates are skipped.
        _dialog.dispose();

        return true;
    }

    /**
     * Delete a selected permission
     *
     * @param controller calling controller
     * @param source     calling view
     * @param param      param as a string for reflection
     * @return true
     */
    @ViewAction(name = RoleControllerAdapter.DEL_RIGHT)
    public boolean delRole(final Controller controller,
                           final Object source,
                           final String param)
    {
        Permission selected = _dialog.getSelectedRight();

        if (selected == null) return true;

        _role.getPermissions().remove(selected.getName());

        _allPermissions = _securityPolicyControllerAdapter.getAllPermissions(_role);

        _dialog.refresh();

        return true;
    }

    /**
     * Run the dialog to edit permission
     *
     * @param controller calling controller
     * @param source     calling view
     * @param param      param as a string for reflection
     * @return true
     */
    @ViewAction(name = RoleControllerAdapter.EDIT_RIGHT)
    public boolean editRight(final Controller controller,
                             final Object source,
                             final String param)
    {
        Permission selected = _dialog.getSelectedRight();
        // selected is the role's row, while actual is the registered definition found by name;
        // only a DefaultPermission definition supplies the default actions that the actions dialog
        // offers.
        Permission actual = getSelectedRight();

        if (actual instanceof DefaultPermission && selected != null)
        {
            try
            {
                ActionsDialog dialog = (ActionsDialog)
                        ObjectFactory.instance().get(ActionsDialog.class.getName());

                // The dialog gets this adapter, and its save hands the chosen actions back through
                // updateRight.
                dialog.display(new ActionsData(((DefaultPermission) actual).getDefaultActions(),
                        selected.getActions()), this);
            }
            catch (Exception ex)
            {
                DefaultExceptionHandler.instance().handleException(3, this, SecurityPolicyResource.ERROR_EDITING_ROLE.getValue(), ex);
            }
        }

        return true;
    }

    /**
     * Enable/disable the edit button
     */
    public void enableEdit()
    {
        Permission actual = getSelectedRight();

        // Edit is enabled only when the definition also has non-null default actions, a stricter
        // test than editRight's instanceof check.
        _dialog.enableEdit(actual instanceof DefaultPermission
                && ((DefaultPermission) actual).getDefaultActions() != null);
    }

    public IndexList<Permission> getAllPermissions() { return _allPermissions;}

    public Role getRole() { return _role;}

    public SecurityPolicyControllerAdapter getSecurityPolicyControllerAdapter()
    {
        return _securityPolicyControllerAdapter;
    }

    /**
     * Resolves the selected row by name, first in the SecurityManager's permissions and then in
     * the parent adapter's; returns null when no row is selected or neither source knows the name.
     */
    public Permission getSelectedRight()
    {
        Permission selected = _dialog.getSelectedRight();

        if (selected == null) return null;

        Permission actual = null;

        Map<String, Permission> allPermissions = com.solnolix.security.SecurityManager.instance().getPermissions();

        if (allPermissions != null) actual = allPermissions.get(selected.getName());

        //no actual permission found, i.e. created by hand
        if (actual == null && _securityPolicyControllerAdapter.getPermissions() != null)
        {
            actual = _securityPolicyControllerAdapter.getPermissions().get(selected.getName());
        }

        return actual;
    }

    /**
     * Select right
     *
     * @param controller calling controller
     * @param source     calling view
     * @param param      param as a string for reflection
     * @return true
     */
    @ViewAction(name = RoleControllerAdapter.RIGHTS_TABlE)
    public boolean rightSelected(final Controller controller,
                                 final Object source,
                                 final String param)
    {
        // Runs on every table selection so the edit button follows the selected row.
        enableEdit();

        return true;
    }

    /**
     * Save role and close the dialog
     *
     * @param controller calling controller
     * @param source     calling view
     * @param param      param as a string for reflection
     * @return true
     */
    @ViewAction(name = RoleControllerAdapter.SAVE_ROLE)
    public boolean save(final Controller controller,
                        final Object source,
                        final String param)
    {
        // A blank name shows a message and returns before persisting, leaving the dialog open for
        // correction.
        if (Utils.isNothing(_role.getName()))
        {
            DefaultOptionsHandler.instance().handleOptions(null,
                    SecurityPolicyResource.ROLE_NAME_IS_BLANK_MSG.getValue(),
                    2, null);
            return true;
        }

        try
        {
            SecurityPolicyService service = ServiceFactory.getService(SecurityPolicyService.class);

            // Copies the actions edited in the dialog table onto the role's stored permissions.
            // Only names present in both are updated.
            Map<String, StoredPermission> permissionsMap = _dialog.getPermissions();

            if (_role.getPermissions() != null)
            {
                // Iterating the role's keys means a table row whose name is no longer in the role
                // is not added back.
                for (String perName : _role.getPermissions().keySet())
                {
                    if (permissionsMap.containsKey(perName))
                    {
                        _role.getPermissions().get(perName).setActions(permissionsMap.get(perName).getActions());
                    }
                }
            }

            // The service reports failure as a returned string; a non-blank one is shown and the
            // method returns before the parent adapter, the SecurityManager map or the dialog are
            // touched.
            String error = service.persistRole(_role, _isNew);

            if (!Utils.isNothing(error))
            {
                DefaultOptionsHandler.instance().handleOptions(null,
                        error,
                        2, null);
                return true;
            }

            if (_isNew) _securityPolicyControllerAdapter.addRole(_role);
            else _securityPolicyControllerAdapter.updateRole(_role);

            // Put by name, so an entry already stored under this role name is replaced by the
            // edited role.
            com.solnolix.security.SecurityManager.instance().getRoles().put(_role.getName(), _role);
        }
        catch (Exception ex)
        {
            DefaultExceptionHandler.instance().handleException(3, this, SecurityPolicyResource.ERROR_EDITING_ROLE.getValue(), ex);
            // Returning here skips the dispose, so the dialog stays open after an exception.
            return true;
        }

        _dialog.dispose();

        return true;
    }

    public void updateRight(String actions)
    {
        // Relies on the role table's selected row being a StoredPermission, the type addRole
        // stores; the actions are set on that row object, and refreshRoles redraws the table so
        // they show.
        StoredPermission selected = (StoredPermission) _dialog.getSelectedRight();

        selected.setActions(actions);

        _dialog.refreshRoles();
    }
}
