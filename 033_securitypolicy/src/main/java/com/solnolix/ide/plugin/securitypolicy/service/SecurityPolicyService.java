/*
 * Declares reading the whole policy model plus loading, saving and deleting single users and
 * roles. DbSecurityPolicyServiceImpl implements it with SQL tables.
 */
package com.solnolix.ide.plugin.securitypolicy.service;

import com.solnolix.ide.plugin.securitypolicy.model.SecurityPolicyModel;
import com.solnolix.security.Role;
import com.solnolix.security.SecurityContext;
import com.solnolix.service.Service;

public interface SecurityPolicyService extends Service
{
  public SecurityPolicyModel populateSecurityPolicyModel() throws Exception;

  public SecurityContext populateUser(String userName) throws Exception;

  public Role populateRole(String roleName) throws Exception;

  /**
   * isNew chooses an insert with a duplicate check over a replace; a null result means success.
   */
  public String persistUser(SecurityContext securityContext, boolean isNew)
      throws Exception;

  public void deleteUser(String userName) throws Exception;

  public String persistRole(Role role, boolean isNew) throws Exception;

  public void deleteRole(String roleName) throws Exception;
  
}
