/*
 * Checks logging in two ways. First, the Swing login form hands its SecurityModel to the callback
 * given to init. Second, the security service, chosen for the client-server deployment through a
 * system property, checks users against a SystemDatabase. Each database test fills the users,
 * roles and rights tables with its own statements and closes the database through
 * try-with-resources.
 */
package com.solnolix.ide.security;

import com.solnolix.config.SystemConfig;
import com.solnolix.ide.IdeWindow;
import com.solnolix.ide.security.service.DbSecurityServiceImpl;
import com.solnolix.ide.security.view.swing.LoginDialogSwing;
import com.solnolix.license.LicenseManager;
import com.solnolix.security.DefaultSecurityCredentials;
import com.solnolix.security.Role;
import com.solnolix.security.SecurityModel;
import com.solnolix.security.resource.SecurityResource;
import com.solnolix.security.service.SecurityService;
import com.solnolix.service.ServiceFactory;
import org.junit.jupiter.api.Test;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.text.JTextComponent;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Logging in: the login form, and the login against the users of the "system" database.
 */
class LoginTest {

    @Test
    void loginFormHandsTheSecurityModelToTheCallerWhenTheServiceLetsTheUserIn() throws Exception {
        // A one-element array lets the lambda passed to init store the model that the test reads
        // afterwards.
        final SecurityModel[] loggedIn = new SecurityModel[1];
        final JFrame window = IdeWindow.edt(() -> {
            final LoginDialogSwing form = new LoginDialogSwing();
            final JFrame frame = new JFrame();
            frame.add(form);
            frame.pack();
            frame.setVisible(true);
            // The callback is given through init before display, and it fills loggedIn[0].
            form.init(model -> loggedIn[0] = model);
            form.display();
            return frame;
        });
        try {
            // Both fields and the login button are found by component name, and the click runs in
            // the same block as the typing.
            IdeWindow.edt(() -> {
                IdeWindow.type((JTextComponent) IdeWindow.find(window, "credentialsusername"), "ann");
                IdeWindow.type((JTextComponent) IdeWindow.find(window, "credentialspassword"), "secret");
                ((AbstractButton) IdeWindow.find(window, "tolsverselogincmd")).doClick();
            });

            // the desktop runs the single-user service, which lets everybody in
            assertNotNull(loggedIn[0]);
            assertNotNull(loggedIn[0].getSecurityContext());
        } finally {
            // The frame is disposed whether the checks pass or fail.
            IdeWindow.edt(window::dispose);
        }
    }

    private static SecurityModel login(final String user, final String password) throws Exception {
        final DefaultSecurityCredentials credentials = new DefaultSecurityCredentials();
        credentials.setUserName(user);
        credentials.setPassword(password);
        // the client-server deployment type selects the database login
        System.setProperty("deployment.type", SystemConfig.DEPLOYMENT_CLIENT_SERVER);
        try {
            // The cast fixes the credentials type; ServiceFactory returns the service for the
            // deployment type set just above.
            return ((SecurityService<DefaultSecurityCredentials>) ServiceFactory.getService(SecurityService.class))
                    .login(credentials);
        } finally {
            // Cleared in finally, even when login throws, so later code sees no deployment type
            // set by this test.
            System.clearProperty("deployment.type");
        }
    }

    @Test
    void databaseLoginNeedsUserAndPasswordAndThenTheServerLicence() throws Exception {
        try (SystemDatabase db = new SystemDatabase("ide_login_test", SystemDatabase.SECURITY)) {
            db.execute("insert into users (user_id, password) values ('ann', 'stored')",
                    "insert into user_roles (user_id, role_name) values ('ann', 'administrator')");

            // An empty user name gives USER_NOT_FOUND, and a known user with an empty password
            // gives WRONG_PASSWORD.
            assertEquals(SecurityResource.USER_NOT_FOUND.getValue(), login("", "secret").getMessage());
            assertEquals(SecurityResource.WRONG_PASSWORD.getValue(), login("ann", "").getMessage());
            // the database login is a server feature; without its licence nobody gets in
            final SecurityModel model = login("ann", "secret");
            assertEquals(LicenseManager.instance().checkRunningMode(), model.getMessage());
            // The licence message comes without a security context.
            assertNull(model.getSecurityContext());
        }
    }

    @Test
    void rolesAndTheirRightsAreReadFromTheSystemDatabase() throws Exception {
        try (SystemDatabase db = new SystemDatabase("ide_roles_test", SystemDatabase.SECURITY)) {
            db.execute("insert into roles (role_name) values ('clerk')",
                    "insert into role_rights (role_name, right_name, actions) values ('clerk', 'driver_manager', 'view')");

            // The result holds every key of IDE_ROLES, plus 'clerk' from the roles table.
            final Map<String, Role> roles = new DbSecurityServiceImpl().getRoles(IdeRoles.IDE_ROLES);

            assertTrue(roles.keySet().containsAll(IdeRoles.IDE_ROLES.keySet()));
            assertTrue(roles.containsKey("administrator"));
            // The actions column of role_rights comes back as the permission's actions, looked up
            // by the right's name.
            assertEquals("view", roles.get("clerk").getPermissions().get("driver_manager").getActions());
        }
    }
}
