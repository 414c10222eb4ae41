/*
 * Holds a security policy as two attribute-backed lists, roles and users (security contexts), read
 * and written through annotated getters and setters. The delete and find helpers fetch the current
 * list and scan it linearly, so they act on whatever list the model holds at that moment. Roles
 * are matched by name and users by their credentials id.
 */
package com.solnolix.ide.plugin.securitypolicy.model;

import com.solnolix.mvc.model.Getter;
import com.solnolix.mvc.model.ModelImpl;
import com.solnolix.mvc.model.Setter;
import com.solnolix.security.Role;
import com.solnolix.security.SecurityContext;
import com.solnolix.util.IndexList;

public class SecurityPolicyModel extends ModelImpl {
  public static final String SECURITY_POLICY_ROLES = "securitypolicyroles";
  public static final String SECURITY_POLICY_USERS = "securitypolicyusers";

  public SecurityPolicyModel() {
  }

  /**
   * Fills the new model through the setters with the template's current role and user lists.
   */
  public SecurityPolicyModel(SecurityPolicyModel template) {
    setRoles(template.getRoles());
    setUsers(template.getUsers());
  }

  /**
   * Removes only the first role with this name; nothing happens when the list is null, empty or
   * has no match.
   */
  public void deleteRoleByName(String name) {
    IndexList<Role> roles = getRoles();

    if (roles == null || roles.size() == 0)
      return;

    for (Role role : roles) {
      if (role.getName().equals(name)) {
        // Returns straight after removing, so the loop never carries on over the list it has just
        // changed.
        roles.remove(role);
        return;
      }
    }
  }

  /**
   * Despite the name, users are matched on getCredentials().getId(), and only the first match is
   * removed.
   */
  public void deleteUserByName(String id) {
    IndexList<SecurityContext> users = getUsers();

    if (users == null || users.size() == 0)
      return;

    for (SecurityContext user : users) {
      if (user.getCredentials().getId().equals(id)) {
        users.remove(user);
        return;
      }
    }
  }

  /**
   * Returns the first role whose name equals the argument, or null for a missing or empty list or
   * no match.
   */
  public Role getRoleByName(String name) {
    IndexList<Role> roles = getRoles();

    if (roles == null || roles.size() == 0)
      return null;

    for (Role role : roles) {
      if (role.getName().equals(name)) {
        return role;
      }
    }

    return null;
  }

  @Getter(name = SECURITY_POLICY_ROLES)
  public IndexList<Role> getRoles() {
    // Unchecked cast of whatever is stored under the roles key.
    return (IndexList<Role>) getAttributeValue(SECURITY_POLICY_ROLES);
  }

  /**
   * Same lookup as getRoleByName, keyed on the credentials id, returning null when no user
   * matches.
   */
  public SecurityContext getUserByName(String id) {
    IndexList<SecurityContext> users = getUsers();

    if (users == null || users.size() == 0)
      return null;

    for (SecurityContext user : users) {
      if (user.getCredentials().getId().equals(id)) {
        return user;
      }
    }

    return null;
  }

  @Getter(name = SECURITY_POLICY_USERS)
  public IndexList<SecurityContext> getUsers() {
    return (IndexList<SecurityContext>) getAttributeValue(SECURITY_POLICY_USERS);
  }

  @Setter(name = SECURITY_POLICY_ROLES)
  public void setRoles(IndexList<Role> value) {
    setAttributeValue(SECURITY_POLICY_ROLES, value);
  }

  @Setter(name = SECURITY_POLICY_USERS)
  public void setUsers(IndexList<SecurityContext> value) {
    setAttributeValue(SECURITY_POLICY_USERS, value);
  }
}
