/*
 * Authenticates users and loads role permissions through the "system" database connection.
 * getRoles seeds an administrator role plus one role per default key, then adds a permission for
 * each role_rights row, creating roles it has not seen. login checks the inputs and license mode,
 * reads the stored password, decrypts it with the client certificate key and compares it with the
 * supplied one. On a match it gathers the user's roles into a SecurityContext. Rejections come
 * back as a message on the returned model, while SQL errors propagate to the caller.
 */
package com.solnolix.ide.security.service;

import com.solnolix.etl.sql.connection.ConnectionFactory;
import com.solnolix.etl.sql.util.SqlUtils;
import com.solnolix.license.ClientCertificate;
import com.solnolix.license.LicenseManager;
import com.solnolix.security.DefaultSecurityCredentials;
import com.solnolix.security.Role;
import com.solnolix.security.SecurityContext;
import com.solnolix.security.SecurityModel;
import com.solnolix.security.StoredPermission;
import com.solnolix.security.resource.SecurityResource;
import com.solnolix.security.service.SecurityService;
import com.solnolix.util.Utils;
import com.solnolix.util.encryption.SymmetricEncryptor;
import com.solnolix.util.factory.ObjectFactory;

import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DbSecurityServiceImpl implements SecurityService<DefaultSecurityCredentials> {
    private static String LOGIN_SQL = "select user_id, password from users where user_id=?";
    private static String GET_USER_ROLES_SQL = "select role_name from user_roles where user_id=?";
    /**
     * The loop looks roles up by name, so it does not rely on this ordering.
     */
    private static String GET_ROLES_SQL = "select role_name,right_name,actions from role_rights order by role_name";

    public Map<String, Role> getRoles(Map<String, String> defaultRoles) throws Exception {
        // Only the keys of defaultRoles become roles and their values are ignored; an
        // "administrator" key replaces the seeded role with a fresh one.
        Map<String, Role> roles = new ConcurrentHashMap<>();

        Role roleObj = new Role("administrator");

        roles.put("administrator", roleObj);

        if (defaultRoles != null) {
            for (String role : defaultRoles.keySet()) {
                roleObj = new Role(role);

                roles.put(role, roleObj);
            }
        }

        Connection con = null;
        PreparedStatement rolesSt = null;
        ResultSet rolesRs = null;

        ConnectionFactory connectionFactory =
                (ConnectionFactory) ObjectFactory.instance().get(ConnectionFactory.class.getName(), true);

        try {
            con = connectionFactory.getConnection("system");

            rolesSt = con.prepareStatement(GET_ROLES_SQL);

            rolesRs = rolesSt.executeQuery();

            while (rolesRs.next()) {
                String roleName = rolesRs.getString("role_name");
                String rightName = rolesRs.getString("right_name");
                String actions = rolesRs.getString("actions");

                // Rows for an unseeded role create it, so rows (editor, read, r) and (editor,
                // write, w) yield one editor role with two permissions; a repeated right name
                // overwrites the earlier actions.
                roleObj = roles.get(roleName);

                if (roleObj == null) {
                    roleObj = new Role();

                    roleObj.setName(roleName);

                    roles.put(roleName, roleObj);
                }

                Map<String, StoredPermission> permissions = roleObj.getPermissions();

                permissions.put(rightName, new StoredPermission(rightName, actions));
            }
        } finally {
            // Runs even when the query throws, and closes the statement and result set before the
            // connection is released.
            SqlUtils.cleanUpSQLData(rolesSt, rolesRs, this);

            connectionFactory.releaseConnection(con);
        }

        return roles;
    }

    @Override
    public SecurityModel login(DefaultSecurityCredentials credentials) throws Exception {
        SecurityModel model = new SecurityModel();

        // A blank user name or password is rejected before any database work.
        if (Utils.isNothing(credentials.getUserName())) {
            model.setMessage(SecurityResource.USER_NOT_FOUND.getValue());

            return model;
        }

        if (Utils.isNothing(credentials.getPassword())) {
            model.setMessage(SecurityResource.WRONG_PASSWORD.getValue());

            return model;
        }

        // A license running-mode message blocks login before the database is touched.
        String modeMessage = LicenseManager.instance().checkRunningMode();

        if (!Utils.isNothing(modeMessage)) {
            model.setMessage(modeMessage);

            return model;
        }

        Connection con = null;
        PreparedStatement loginSt = null;
        ResultSet loginRs = null;
        PreparedStatement rolesSt = null;
        ResultSet rolesRs = null;

        ConnectionFactory connectionFactory =
                (ConnectionFactory) ObjectFactory.instance().get(ConnectionFactory.class.getName(), true);

        try {
            con = connectionFactory.getConnection("system");

            loginSt = con.prepareStatement(LOGIN_SQL);

            loginSt.setString(1, credentials.getUserName());

            loginRs = loginSt.executeQuery();

            if (loginRs.next()) {
                String password = loginRs.getString("password");

                // An empty stored password is treated as wrong without attempting decryption.
                if (Utils.isNothing(password)) {
                    model.setMessage(SecurityResource.WRONG_PASSWORD.getValue());

                    return model;
                }

                try {
                    password = SymmetricEncryptor.decryptPassword(ClientCertificate.instance().getKey(), password);
                } catch (GeneralSecurityException ex) {
                    // stored password cannot be decrypted with the client key
                    model.setMessage(SecurityResource.WRONG_PASSWORD.getValue());

                    return model;
                }

                // Exact, case-sensitive comparison of the decrypted value with the supplied
                // password.
                if (password.equals(credentials.getPassword())) {
                    rolesSt = con.prepareStatement(GET_USER_ROLES_SQL);

                    rolesSt.setString(1, credentials.getUserName());

                    rolesRs = rolesSt.executeQuery();

                    // A set, so duplicate role rows for the user collapse into one.
                    Set<String> roles = new HashSet<String>();

                    while (rolesRs.next()) {
                        roles.add(rolesRs.getString("role_name"));
                    }

                    // A correct password with no roles is still rejected; only this branch
                    // attaches a security context.
                    if (roles.size() > 0) {
                        SecurityContext context = new SecurityContext();
                        context.setRoles(roles);
                        context.setCredentials(credentials);
                        model.setSecurityContext(context);
                    } else {
                        model.setMessage(SecurityResource.USER_HAS_NO_PERMISSIONS.getValue());

                        return model;
                    }
                } else {
                    model.setMessage(SecurityResource.WRONG_PASSWORD.getValue());

                    return model;
                }
            } else {
                model.setMessage(SecurityResource.USER_NOT_FOUND.getValue());

                return model;
            }
        } finally {
            // Runs for every early return above as well as on exceptions.
            SqlUtils.cleanUpSQLData(loginSt, loginRs, this);

            SqlUtils.cleanUpSQLData(rolesSt, rolesRs, this);

            connectionFactory.releaseConnection(con);
        }

        // Reached only after a password match with at least one role.
        return model;
    }

    /**
     * No state is kept for a session, so logout always reports success.
     */
    public boolean logout(SecurityContext context) throws Exception {
        return true;
    }
}
