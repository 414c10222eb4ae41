/*
 * Stores and loads IDE users and roles in the users, user_roles, roles and role_rights tables.
 * Each public method takes its own connection named "system" from the ConnectionFactory found
 * through ObjectFactory, and releases it in finally. Writers commit all their statements at the
 * end, and on any exception they roll back and rethrow; readers only query. The persist methods
 * return null on success, or a localized message when the name is blank or, for a new entry,
 * already taken. populateSecurityPolicyModel combines the sorted roles and all users into one
 * model.
 */
package com.solnolix.ide.plugin.securitypolicy.service;

import com.solnolix.etl.sql.connection.ConnectionFactory;
import com.solnolix.etl.sql.util.SqlUtils;
import com.solnolix.ide.plugin.securitypolicy.model.SecurityPolicyModel;
import com.solnolix.ide.plugin.securitypolicy.resource.SecurityPolicyResource;
import com.solnolix.ide.security.IdeRoles;
import com.solnolix.ide.security.service.DbSecurityServiceImpl;
import com.solnolix.license.ClientCertificate;
import com.solnolix.resource.Resource;
import com.solnolix.security.DefaultSecurityCredentials;
import com.solnolix.security.DefaultSecurityPrincipals;
import com.solnolix.security.Role;
import com.solnolix.security.SecurityContext;
import com.solnolix.security.StoredPermission;
import com.solnolix.util.IndexArrayList;
import com.solnolix.util.IndexList;
import com.solnolix.util.Utils;
import com.solnolix.util.encryption.SymmetricEncryptor;
import com.solnolix.util.factory.ObjectFactory;
import com.solnolix.util.log.Logger;

import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DbSecurityPolicyServiceImpl extends DbSecurityServiceImpl
    implements SecurityPolicyService
{
  /**
   * populateUsers reads this together with GET_USERS_ROLES_SQL, so all users take two queries
   * rather than one roles query per user.
   */
  private static final String GET_USERS_SQL = "select user_id,password,first_name,last_name,email from users";
  private static final String GET_USERS_ROLES_SQL = "select user_id,role_name from user_roles order by user_id";

  private static final String CHECK_USER_SQL = "select user_id from users where user_id=?";
  private static final String INSERT_USER_SQL = "insert into users (user_id,password,first_name,last_name,email)\n"
      + "values (?,?,?,?,?)";
  private static final String UPDATE_USER_SQL = "update users set password=?,first_name=?,last_name=?,email=? where user_id=?";

  private static final String INSERT_USER_ROLES_SQL = "insert into user_roles (user_id,role_name) values(?,?)";
  private static final String DELETE_USER_ROLES_SQL = "delete from user_roles where user_id=?";

  private static final String GET_USER_SQL = "select user_id,password,first_name,last_name,email from users where user_id=?";
  private static final String GET_USER_ROLES_SQL = "select role_name from user_roles where user_id=?";

  private static final String DELETE_USER_SQL = "delete from users where user_id=?";

  private static final String GET_ROLE_SQL = "select role_name from roles where role_name=?";
  private static final String GET_ROLE_RIGHTS_SQL = "select right_name,actions from role_rights where role_name=?";

  private static final String CHECK_ROLE_SQL = "select role_name from roles where role_name=?";
  private static final String INSERT_ROLE_SQL = "insert into roles (role_name) values (?)";
  private static final String INSERT_ROLE_RIGHTS_SQL = "insert into role_rights (role_name,right_name,actions) values (?,?,?)";
  /**
   * Used by deleteRole, and by persistRole on update, where all of a role's rights are dropped and
   * then written again from the Role.
   */
  private static final String DELETE_ROLE_RIGHTS_SQL = "delete from role_rights where role_name=?";

  private static final String DELETE_ROLE_SQL = "delete from roles where role_name=?";

  /**
   * Removes a role and its rights. A blank name returns without touching the database; an unknown
   * name just commits two deletes that matched nothing.
   */
  public void deleteRole(String roleName) throws Exception
  {
    if (Utils.isNothing(roleName))
      return;

    Connection con = null;
    PreparedStatement deleteRoleSt = null;
    PreparedStatement deleteRoleRightsSt = null;

    ConnectionFactory connectionFactory = (ConnectionFactory) ObjectFactory
        .instance().get(ConnectionFactory.class.getName(), true);

    try
    {
      con = connectionFactory.getConnection("system");

      // Rights go first, so no role_rights row is left naming a role that the second delete
      // removed. Both deletes are committed together.
      deleteRoleRightsSt = con.prepareStatement(DELETE_ROLE_RIGHTS_SQL);
      deleteRoleRightsSt.setString(1, roleName);
      deleteRoleRightsSt.execute();

      deleteRoleSt = con.prepareStatement(DELETE_ROLE_SQL);
      deleteRoleSt.setString(1, roleName);
      deleteRoleSt.execute();

      con.commit();
    }
    catch (Exception ex)
    {
      // con stays null if getConnection threw, so there is nothing to roll back; the original
      // exception is rethrown either way.
      if (con != null)
        con.rollback();

      throw ex;
    }
    finally
    {
      SqlUtils.cleanUpSQLData(deleteRoleSt, null, this);
      SqlUtils.cleanUpSQLData(deleteRoleRightsSt, null, this);
      connectionFactory.releaseConnection(con);
    }
  }

  /**
   * Removes a user and the user's role links. Unlike deleteRole there is no blank-name check, so a
   * null or empty name is passed to the database as it is.
   */
  public void deleteUser(String userName) throws Exception
  {
    Connection con = null;
    PreparedStatement deleteUserSt = null;
    PreparedStatement deleteRolesSt = null;

    ConnectionFactory connectionFactory = (ConnectionFactory) ObjectFactory
        .instance().get(ConnectionFactory.class.getName(), true);

    try
    {
      con = connectionFactory.getConnection("system");

      deleteRolesSt = con.prepareStatement(DELETE_USER_ROLES_SQL);
      deleteRolesSt.setString(1, userName);
      deleteRolesSt.execute();

      deleteUserSt = con.prepareStatement(DELETE_USER_SQL);
      deleteUserSt.setString(1, userName);
      deleteUserSt.execute();

      con.commit();
    }
    catch (Exception ex)
    {
      if (con != null)
        con.rollback();

      throw ex;
    }
    finally
    {
      SqlUtils.cleanUpSQLData(deleteUserSt, null, this);
      SqlUtils.cleanUpSQLData(deleteRolesSt, null, this);
      connectionFactory.releaseConnection(con);
    }
  }

  /**
   * Writes a role and returns null, or returns a message for a blank name or, when isNew, for a
   * name already in roles. For a new role the roles row is inserted. For an existing one only its
   * rights are replaced: all are deleted and the Role's permissions inserted, so an empty
   * permission map leaves the role with no rights.
   */
  public String persistRole(Role role, boolean isNew) throws Exception
  {
    if (role == null || Utils.isNothing(role.getName()))
      return SecurityPolicyResource.ROLE_NAME_IS_BLANK_MSG.getValue();

    Connection con = null;
    PreparedStatement checkSt = null;
    ResultSet checkRs = null;
    PreparedStatement insertRoleSt = null;
    PreparedStatement insertRightsSt = null;
    PreparedStatement deleteRightsSt = null;

    ConnectionFactory connectionFactory = (ConnectionFactory) ObjectFactory
        .instance().get(ConnectionFactory.class.getName(), true);

    try
    {
      con = connectionFactory.getConnection("system");

      if (isNew)
      {
        checkSt = con.prepareStatement(CHECK_ROLE_SQL);
        checkSt.setString(1, role.getName());

        checkRs = checkSt.executeQuery();

        // Returning here skips commit, but only the select has run, so nothing has been written.
        // finally still closes the check statement and releases the connection.
        if (checkRs.next())
          return Utils.format(
              SecurityPolicyResource.ROLE_ALREADY_EXIST_MSG.getValue(),
              new String[] { role.getName() });

        insertRoleSt = con.prepareStatement(INSERT_ROLE_SQL);
        insertRoleSt.setString(1, role.getName());
        insertRoleSt.execute();
      }
      else
      {
        deleteRightsSt = con.prepareStatement(DELETE_ROLE_RIGHTS_SQL);
        deleteRightsSt.setString(1, role.getName());
        deleteRightsSt.execute();
      }

      if (role.getPermissions() != null && role.getPermissions().size() > 0)
      {
        insertRightsSt = con.prepareStatement(INSERT_ROLE_RIGHTS_SQL);

        // Each permission becomes one batched insert, all sent by a single executeBatch; the right
        // name and its actions string are stored as given.
        for (StoredPermission right : role.getPermissions().values())
        {
          insertRightsSt.setString(1, role.getName());
          insertRightsSt.setString(2, right.getName());
          insertRightsSt.setString(3, right.getActions());
          insertRightsSt.addBatch();
        }

        insertRightsSt.executeBatch();
      }

      con.commit();
    }
    catch (Exception ex)
    {
      if (con != null)
        con.rollback();

      throw ex;
    }
    finally
    {
      SqlUtils.cleanUpSQLData(checkSt, checkRs, this);
      SqlUtils.cleanUpSQLData(insertRoleSt, null, this);
      SqlUtils.cleanUpSQLData(insertRightsSt, null, this);
      SqlUtils.cleanUpSQLData(deleteRightsSt, null, this);
      connectionFactory.releaseConnection(con);
    }

    return null;
  }

  /**
   * Writes a user and the user's role links, returning null or a message as persistRole does.
   * Credentials and principals are cast to the Default implementations, so other implementations
   * fail with ClassCastException, which is rolled back and rethrown.
   */
  public String persistUser(SecurityContext securityContext, boolean isNew)
      throws Exception
  {
    if (securityContext == null || securityContext.getCredentials() == null
        || Utils.isNothing(securityContext.getCredentials().getId()))
      return SecurityPolicyResource.USER_NAME_IS_BLANK_MSG.getValue();

    Connection con = null;
    PreparedStatement checkSt = null;
    ResultSet checkRs = null;
    PreparedStatement insertUserSt = null;
    PreparedStatement updateUserSt = null;
    PreparedStatement insertRolesSt = null;
    PreparedStatement deleteRolesSt = null;

    ConnectionFactory connectionFactory = (ConnectionFactory) ObjectFactory
        .instance().get(ConnectionFactory.class.getName(), true);

    try
    {
      con = connectionFactory.getConnection("system");

      DefaultSecurityCredentials credentials = (DefaultSecurityCredentials) securityContext
          .getCredentials();
      DefaultSecurityPrincipals principals = (DefaultSecurityPrincipals) securityContext
          .getPrincipals();

      if (isNew)
      {
        // The existence check is keyed on getCredentials().getId(), while the rows written below
        // use getUserName().
        checkSt = con.prepareStatement(CHECK_USER_SQL);
        checkSt.setString(1, securityContext.getCredentials().getId());

        checkRs = checkSt.executeQuery();

        if (checkRs.next())
          return Utils.format(
              SecurityPolicyResource.USER_ALREADY_EXIST_MSG.getValue(),
              new String[] { securityContext.getCredentials().getId() });

        insertUserSt = con.prepareStatement(INSERT_USER_SQL);
        insertUserSt.setString(1, credentials.getUserName());
        // Only the encrypted form is stored, using the ClientCertificate key; populateUser and
        // populateUsers decrypt with the same key.
        insertUserSt
            .setString(
                2,
                SymmetricEncryptor.encryptPassword(
                    ClientCertificate.instance().getKey(),
                    credentials.getPassword()));
        insertUserSt.setString(3, principals.getFirstName());
        insertUserSt.setString(4, principals.getLastName());
        insertUserSt.setString(5, principals.getEmail());
        insertUserSt.execute();
      }
      else
      {
        // On update the role links are deleted first and rebuilt from the context's roles below,
        // so roles missing from the context are removed.
        deleteRolesSt = con.prepareStatement(DELETE_USER_ROLES_SQL);
        deleteRolesSt.setString(1, credentials.getUserName());
        deleteRolesSt.execute();

        updateUserSt = con.prepareStatement(UPDATE_USER_SQL);
        // The password column is always rewritten from credentials.getPassword(), so an update
        // needs the complete credentials, not just the changed profile fields.
        updateUserSt.setString(1,
            SymmetricEncryptor.encryptPassword(
                ClientCertificate.instance().getKey(),
                credentials.getPassword()));
        updateUserSt.setString(2, principals.getFirstName());
        updateUserSt.setString(3, principals.getLastName());
        updateUserSt.setString(4, principals.getEmail());
        updateUserSt.setString(5, credentials.getUserName());
        updateUserSt.execute();
      }

      if (securityContext.getRoles() != null
          && securityContext.getRoles().size() > 0)
      {
        insertRolesSt = con.prepareStatement(INSERT_USER_ROLES_SQL);

        // getRoles is a Set, so each role name is inserted at most once per call.
        for (String roleName : securityContext.getRoles())
        {
          insertRolesSt.setString(1, credentials.getUserName());
          insertRolesSt.setString(2, roleName);
          insertRolesSt.addBatch();
        }

        insertRolesSt.executeBatch();
      }

      con.commit();
    }
    catch (Exception ex)
    {
      if (con != null)
        con.rollback();

      throw ex;
    }
    finally
    {
      SqlUtils.cleanUpSQLData(checkSt, checkRs, this);
      SqlUtils.cleanUpSQLData(insertUserSt, null, this);
      SqlUtils.cleanUpSQLData(updateUserSt, null, this);
      SqlUtils.cleanUpSQLData(insertRolesSt, null, this);
      SqlUtils.cleanUpSQLData(deleteRolesSt, null, this);
      connectionFactory.releaseConnection(con);
    }

    return null;
  }

  /**
   * Loads one role with its rights, or returns null when the name is blank or no roles row
   * matches. It only reads, so there is no commit or rollback.
   */
  public Role populateRole(String roleName) throws Exception
  {
    if (Utils.isNothing(roleName))
      return null;

    Connection con = null;
    PreparedStatement roleSt = null;
    ResultSet roleRs = null;
    PreparedStatement rightsSt = null;
    ResultSet rightsRs = null;

    ConnectionFactory connectionFactory = (ConnectionFactory) ObjectFactory
        .instance().get(ConnectionFactory.class.getName(), true);

    try
    {
      con = connectionFactory.getConnection("system");

      roleSt = con.prepareStatement(GET_ROLE_SQL);
      roleSt.setString(1, roleName);

      roleRs = roleSt.executeQuery();

      if (!roleRs.next())
        return null;

      Role role = new Role();
      role.setName(roleRs.getString("role_name"));
      Map<String, StoredPermission> permissions = role.getPermissions();

      rightsSt = con.prepareStatement(GET_ROLE_RIGHTS_SQL);
      rightsSt.setString(1, roleName);

      rightsRs = rightsSt.executeQuery();

      // Rights are keyed by right_name in the Role's own permission map; if two rows share a right
      // name, the later row's actions win.
      while (rightsRs.next())
      {
        String rightName = rightsRs.getString("right_name");
        String actions = rightsRs.getString("actions");
        permissions.put(rightName, new StoredPermission(rightName, actions));
      }

      return role;
    }
    finally
    {
      SqlUtils.cleanUpSQLData(roleSt, roleRs, this);
      SqlUtils.cleanUpSQLData(rightsSt, rightsRs, this);
      connectionFactory.releaseConnection(con);
    }
  }

  /**
   * Collects the roles returned by the inherited getRoles for IdeRoles.IDE_ROLES and sorts them; a
   * null map gives an empty list.
   */
  private IndexList<Role> populateRoles() throws Exception
  {
    IndexArrayList result = new IndexArrayList<Role>();

    Map<String, Role> roles = getRoles(IdeRoles.IDE_ROLES);

    if (roles != null)
      for (Role role : roles.values())
        result.add(role);

    // built-in IDE roles first, in their declared order, then the rest by name
    Collections.sort(result, new Comparator<Role>()
    {
      // Null entries sort after all roles. Two IDE roles compare by their index in
      // IDE_ROLES.getList(), and all other names compare with the case-sensitive String.compareTo.
      // Example: with list order [R2, R1] and roles alpha, R1, zeta, R2, the result is R2, R1,
      // alpha, zeta.
      @Override
      public int compare(Role role1, Role role2)
      {
        if (role1 == null && role2 == null)
          return 0;

        if (role1 != null && role2 == null)
          return -1;

        if (role1 == null && role2 != null)
          return 1;

        if (IdeRoles.IDE_ROLES.containsKey(role1.getName())
            && !IdeRoles.IDE_ROLES.containsKey(role2.getName()))
          return -1;

        if (!IdeRoles.IDE_ROLES.containsKey(role1.getName())
            && IdeRoles.IDE_ROLES.containsKey(role2.getName()))
          return 1;

        if (IdeRoles.IDE_ROLES.containsKey(role1.getName())
            && IdeRoles.IDE_ROLES.containsKey(role2.getName()))
          return IdeRoles.IDE_ROLES.getList().indexOf(role1.getName())
              - IdeRoles.IDE_ROLES.getList().indexOf(role2.getName());

        return role1.getName().compareTo(role2.getName());
      }
    });

    return result;
  }

  /**
   * Roles are loaded first, then users. Each helper opens and releases its own connection, so the
   * two lists are read separately.
   */
  public SecurityPolicyModel populateSecurityPolicyModel() throws Exception
  {
    SecurityPolicyModel model = new SecurityPolicyModel();
    model.setRoles(populateRoles());
    model.setUsers(populateUsers());

    return model;
  }

  /**
   * Rebuilds one user's context from the users row and that user's role links. Returns null for a
   * blank name or when no row matches.
   */
  public SecurityContext populateUser(String userName) throws Exception
  {
    if (Utils.isNothing(userName))
      return null;

    Connection con = null;
    PreparedStatement userSt = null;
    ResultSet userRs = null;
    PreparedStatement rolesSt = null;
    ResultSet rolesRs = null;

    ConnectionFactory connectionFactory = (ConnectionFactory) ObjectFactory
        .instance().get(ConnectionFactory.class.getName(), true);

    try
    {
      con = connectionFactory.getConnection("system");

      userSt = con.prepareStatement(GET_USER_SQL);
      userSt.setString(1, userName);

      userRs = userSt.executeQuery();

      if (!userRs.next())
        return null;

      SecurityContext context = new SecurityContext();
      DefaultSecurityCredentials credentials = new DefaultSecurityCredentials();
      DefaultSecurityPrincipals principals = new DefaultSecurityPrincipals();

      context.setCredentials(credentials);
      context.setPrincipals(principals);

      credentials.setUserName(userRs.getString("user_id"));

      String password = userRs.getString("password");

      // An empty stored password leaves the credentials without one. A password that fails to
      // decrypt is logged at level 3 and also left unset, and the user is still returned.
      if (!Utils.isNothing(password))
        try
        {
          password = SymmetricEncryptor.decryptPassword(ClientCertificate
              .instance().getKey(), password);

          credentials.setPassword(password);
        }
        catch (GeneralSecurityException ex)
        {
          Logger.log(3, this,
              Resource.ERROR_DECRYPTING.getValue(), ex);
        }

      principals.setFirstName(userRs.getString("first_name"));
      principals.setLastName(userRs.getString("last_name"));
      principals.setEmail(userRs.getString("eMail"));

      rolesSt = con.prepareStatement(GET_USER_ROLES_SQL);
      rolesSt.setString(1, userName);

      rolesRs = rolesSt.executeQuery();

      // The role set is created only when the first role row arrives, so a user without role links
      // keeps whatever roles value a new SecurityContext has.
      while (rolesRs.next())
      {
        Set<String> roles = context.getRoles();

        if (roles == null)
        {
          roles = new HashSet<String>();
          context.setRoles(roles);
        }

        roles.add(rolesRs.getString("role_name"));
      }

      return context;
    }
    finally
    {
      SqlUtils.cleanUpSQLData(userSt, userRs, this);
      SqlUtils.cleanUpSQLData(rolesSt, rolesRs, this);
      connectionFactory.releaseConnection(con);
    }
  }

  /**
   * Loads every user with two queries and joins the role links in memory through index, which is
   * keyed by user name.
   */
  private IndexList<SecurityContext> populateUsers() throws Exception
  {
    Connection con = null;
    PreparedStatement usersSt = null;
    ResultSet usersRs = null;
    PreparedStatement rolesSt = null;
    ResultSet rolesRs = null;

    ConnectionFactory connectionFactory = (ConnectionFactory) ObjectFactory
        .instance().get(ConnectionFactory.class.getName(), true);

    IndexArrayList<SecurityContext> result = new IndexArrayList<SecurityContext>();
    Map<String, SecurityContext> index = new HashMap<String, SecurityContext>();

    try
    {
      con = connectionFactory.getConnection("system");

      usersSt = con.prepareStatement(GET_USERS_SQL);

      usersRs = usersSt.executeQuery();

      while (usersRs.next())
      {
        SecurityContext context = new SecurityContext();
        DefaultSecurityCredentials credentials = new DefaultSecurityCredentials();
        DefaultSecurityPrincipals principals = new DefaultSecurityPrincipals();

        context.setCredentials(credentials);
        context.setPrincipals(principals);

        credentials.setUserName(usersRs.getString("user_id"));

        String password = usersRs.getString("password");

        if (!Utils.isNothing(password))
          try
          {
            password = SymmetricEncryptor.decryptPassword(ClientCertificate
                .instance().getKey(), password);

            credentials.setPassword(password);
          }
          catch (GeneralSecurityException ex)
          {
            Logger.log(3, this,
                Resource.ERROR_DECRYPTING.getValue(), ex);
          }

        principals.setFirstName(usersRs.getString("first_name"));
        principals.setLastName(usersRs.getString("last_name"));
        principals.setEmail(usersRs.getString("eMail"));

        result.add(context);
        // If two rows share a user_id, index keeps the later context, so role links attach only to
        // it while both contexts stay in result.
        index.put(credentials.getUserName(), context);
      }

      // The roles query is skipped when there are no users, since none of its rows could be
      // matched.
      if (result.size() > 0)
      {
        rolesSt = con.prepareStatement(GET_USERS_ROLES_SQL);

        rolesRs = rolesSt.executeQuery();

        // Example: users u1 and u2 with link rows (u1,admin), (u1,dev) and (u3,x) give u1 the set
        // {admin, dev}. u2 gets no role set, and the u3 row is skipped because index has no u3.
        while (rolesRs.next())
        {
          String userId = rolesRs.getString("user_id");

          SecurityContext context = index.get(userId);

          if (context == null)
            continue;

          Set<String> roles = context.getRoles();

          if (roles == null)
          {
            roles = new HashSet<String>();
            context.setRoles(roles);
          }

          roles.add(rolesRs.getString("role_name"));
        }
      }
    }
    finally
    {
      SqlUtils.cleanUpSQLData(usersSt, usersRs, this);
      SqlUtils.cleanUpSQLData(rolesSt, rolesRs, this);
      connectionFactory.releaseConnection(con);
    }

    return result;
  }
}
