/*
 * Runs the whole IDE against a security system database set up once for the class. The test
 * creates a role with one right through the role dialog and checks it in the roles and role_rights
 * tables and in the roles grid. It then deletes the role and checks that both tables are empty.
 * The database and the IDE are static and closed after the last test, and rows reads the database
 * over its own JDBC connection.
 */
package com.solnolix.ide.plugin.securitypolicy;

import com.solnolix.ide.IdeWindow;
import com.solnolix.ide.plugin.securitypolicy.resource.SecurityPolicyResource;
import com.solnolix.ide.plugin.securitypolicy.view.swing.RoleDialogSwing;
import com.solnolix.ide.plugin.securitypolicy.view.swing.SecurityPolicySwing;
import com.solnolix.ide.security.SystemDatabase;
import com.solnolix.ui.swing.common.TTabbedPane;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Administering roles and their rights in the security policy app, whose users and roles are
 * kept in the "system" database. The app is shown only when a database security provider is
 * set up, so it is put into the IDE's app list here.
 */
class SecurityPolicyTest {
    private static SystemDatabase db;
    private static IdeWindow ide;

    @BeforeAll
    static void start() throws Exception {
        // Created before the IDE starts, under its own name and with the SECURITY kind.
        db = new SystemDatabase("ide_security_policy_test", SystemDatabase.SECURITY);
        ide = IdeWindow.start("security_policy_ide_config.xml", null);
    }

    @AfterAll
    static void stop() throws Exception {
        // The IDE is closed before the database it uses.
        ide.close();
        db.close();
    }

    /**
     * First column of every row of the query, as strings, read over a new connection that is
     * closed after each call.
     */
    private List<String> rows(final String sql) throws Exception {
        final List<String> rows = new ArrayList<>();
        try (Connection con = DriverManager.getConnection(db.url()); ResultSet rs = con.createStatement().executeQuery(sql)) {
            while (rs.next())
                rows.add(rs.getString(1));
        }
        return rows;
    }

    @Test
    void roleWithARightIsSavedAndDeletedAgain() throws Exception {
        IdeWindow.edt(() -> IdeWindow.model().setApps(new SecurityPolicyPlugin().getAllApps()));
        // Selects the entry whose text equals the app's title, looked up by text rather than by
        // position; the policy view is found in the frame right after.
        IdeWindow.edt(() -> {
            final JList<?> apps = ide.find("apps");
            for (int i = 0; i < apps.getModel().getSize(); i++)
                if (String.valueOf(apps.getModel().getElementAt(i)).equals(SecurityPolicyResource.SECURITY_POLICY_TITLE.getValue()))
                    apps.setSelectedIndex(i);
        });
        final SecurityPolicySwing policy = IdeWindow.find(ide.frame, SecurityPolicySwing.class);
        IdeWindow.edt(() -> IdeWindow.find(policy, TTabbedPane.class).setSelectedIndex(1));

        // Clicks the add command and returns the role dialog it opens.
        final RoleDialogSwing dialog = IdeWindow.dialog(
                () -> ((AbstractButton) ide.find("addsecartifactcmd")).doClick(), RoleDialogSwing.class);
        IdeWindow.edt(() -> {
            // Names the role clerk, adds one right and saves, all in one event-thread run.
            IdeWindow.type((JTextComponent) IdeWindow.find(dialog, "rolename"), "clerk");
            ((AbstractButton) IdeWindow.find(dialog, "roleaddrightcmd")).doClick();
            ((AbstractButton) IdeWindow.find(dialog, "saverolecmd")).doClick();
        });

        // Saving closes the dialog.
        assertFalse(dialog.isShowing());
        assertEquals(List.of("clerk"), rows("select role_name from roles"));
        // Exactly one right is stored for clerk.
        assertEquals(1, rows("select right_name from role_rights where role_name = 'clerk'").size());
        // The roles grid shows clerk in its first column.
        assertTrue(IdeWindow.edt(() -> {
            final JTable roles = ide.find("securitypolicyroles");
            for (int i = 0; i < roles.getRowCount(); i++)
                if ("clerk".equals(String.valueOf(roles.getValueAt(i, 0))))
                    return true;
            return false;
        }));

        // The delete asks for confirmation, answered with Yes.
        IdeWindow.answer(() -> ((AbstractButton) ide.find("delsecartifactcmd")).doClick(), JOptionPane.YES_OPTION);

        // Deleting the role removes its rights as well, leaving role_rights empty.
        assertEquals(List.of(), rows("select role_name from roles"));
        assertEquals(List.of(), rows("select right_name from role_rights"));
    }
}
