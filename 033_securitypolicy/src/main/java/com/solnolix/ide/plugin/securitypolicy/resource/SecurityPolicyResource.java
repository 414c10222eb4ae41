/*
 * Enumerates the user-visible text and icon paths of the security policy screens. Each constant
 * stores a built-in text, and toString returns that text. getValue instead asks SystemConfig for a
 * property keyed by the constant itself, so its result can differ from toString.
 */
package com.solnolix.ide.plugin.securitypolicy.resource;

import com.solnolix.config.SystemConfig;

public enum SecurityPolicyResource {
  SECURITY_POLICY_TITLE("Manage Users and Rights"),
  USERS_PROFILE_TITLE("User Profile"),
  USERS_TITLE("Users"),
  ROLES_RIGHTS_TITLE("Roles and Rights"),
  USER_DIDLOG_TITLE("User"),
  NEW_USER_DIDLOG_TITLE("New User"),
  ROLE_DIDLOG_TITLE("Role"),
  NEW_ROLE_DIDLOG_TITLE("New Role"),
  CANCEL_TITLE("Cancel"),
  SAVE_TITLE("Save"),
  EDIT_ACTIONS_TITLE("Edit Actions"),

  REFRESH_SECURITY_POLICY_TOOLTIP("Refresh security policy"),
  ADD_USER_TOOLTIP("Add User"),
  DEL_USER_TOOLTIP("Delete User"),
  EDIT_USER_TOOLTIP("Edit User"),

  ADD_ROLE_TOOLTIP("Add Role"),
  DEL_ROLE_TOOLTIP("Delete Role"),
  EDIT_ROLE_TOOLTIP("Edit Role"),

  ADD_RIGHT_TOOLTIP("Add Right"),
  DEL_RIGHT_TOOLTIP("Delete Right"),
  EDIT_RIGHT_TOOLTIP("Edit Right"),

  ADD_ROLE_TO_USER_TOOLTIP("Add Role to User"),
  DEL_ROLE_FROM_USER_TOOLTIP("Revoke Role from User"),

  ADD_RIGHT_TO_ROLE_TOOLTIP("Add Right to Role"),
  DEL_RIGHT_FROM_ROLE_TOOLTIP("Revoke Right from Role"),
  EDIT_RIGHT_FROM_ROLE_TOOLTIP("Edit Right"),

  ROLE_LABEL("Role:"),
  CURRENT_RIGHTS_LABEL("Current Rights:"),
  ALL_RIGHTS_LABEL("All Rights:"),
  USER_NAME_LABEL("User Name:"),
  PASSWORD_LABEL("Password:"),
  CONFIRM_PASSWORD_LABEL("Confirm Password:"),
  FIRST_NAME_LABEL("First Name:"),
  LAST_NAME_LABEL("Last Name:"),
  EMAIL_LABEL("Email:"),
  CURRENT_ROLES_LABEL("Current Roles:"),
  ALL_ROLES_LABEL("All Roles:"),

  /**
   * These two texts serve as confirmation prompts before a delete.
   */
  DELETE_USER("Are you sute you want to delete this user?"),
  DELETE_ROLE("Are you sute you want to delete this role?"),

  USER_NAME_IS_BLANK_MSG("User's name can not be blank."),
  /**
   * The %1 placeholder appears in the text as stored; this enum does not fill it in.
   */
  USER_ALREADY_EXIST_MSG("User %1 already exists."),
  ROLE_ALREADY_EXIST_MSG("Role %1 already exists."),
  ROLE_NAME_IS_BLANK_MSG("Role's name can not be blank."),


  ERROR_POPULATING_POLICY("Error populating security policy."),
  ERROR_DELETING_USER("Error deleting user."),
  ERROR_DELETING_ROLE("Error deleting role."),
  ERROR_ADDING_USER("Error adding user."),
  ERROR_ADDING_ROLE("Error adding role."),
  ERROR_EDITING_USER("Error modifying user."),
  ERROR_EDITING_ROLE("Error modifying role."),

  /**
   * The three icon constants hold resource paths rather than display text.
   */
  USER_ICON("com/solnolix/ide/plugin/securitypolicy/images/user.gif"),
  ROLE_ICON("com/solnolix/ide/plugin/securitypolicy/images/role.gif"),
  SECURITY_POLICY_ICON("com/solnolix/ide/plugin/securitypolicy/images/security.gif");

  /**
   * Built-in text passed to the constructor and returned only by toString.
   */
  private String _value;

  SecurityPolicyResource(String value) {
    _value = value;
  }

  /**
   * Does not read _value; the result comes entirely from SystemConfig.instance().getObjectProperty
   * for this constant.
   */
  public String getValue() {
    return SystemConfig.instance().getObjectProperty(this);
  }

  @Override
  public String toString() {
    // Always the built-in constructor text, whatever the configuration holds.
    return _value;
  }
}
