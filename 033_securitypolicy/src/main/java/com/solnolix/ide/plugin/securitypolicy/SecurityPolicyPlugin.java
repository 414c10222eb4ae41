/*
 * Registers two IDE entries for security administration: an App that opens the SecurityPolicy view
 * and a Command that runs UserProfileAction. Both entries are built once as static anonymous
 * subclasses. Each one hides itself when the security manager reports its null provider. A static
 * map keyed by AccessAttr holds both entries and is handed out by getAccessList. isAppBelongTo
 * accepts every app for every node, so neither entry is filtered per node.
 */
package com.solnolix.ide.plugin.securitypolicy;

import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.plugin.AccessAttr;
import com.solnolix.ide.plugin.App;
import com.solnolix.ide.plugin.AppPermission;
import com.solnolix.ide.plugin.Command;
import com.solnolix.ide.plugin.IdePlugin;
import com.solnolix.ide.plugin.Plugin;
import com.solnolix.ide.plugin.securitypolicy.resource.SecurityPolicyResource;
import com.solnolix.ide.plugin.securitypolicy.view.SecurityPolicy;

import java.security.Permission;
import java.util.HashMap;
import java.util.Map;

/**
 * Security Policy plugin.
 */
public class SecurityPolicyPlugin extends IdePlugin implements Plugin
{
    private static App security_policy = new App(SecurityPolicyResource.SECURITY_POLICY_TITLE.getValue(),
                SecurityPolicy.class.getName(),
                SecurityPolicyResource.SECURITY_POLICY_ICON.getValue(),
                null,
                "com/solnolix/ide/plugin/securitypolicy/config/config.properties",
                SecurityPolicyPlugin.class.getName())
    {
        @Override
        public String getVersion()
        {
            return "3.1";
        }

        @Override
        public String getVendor()
        {
            return "Solnolix";
        }

        @Override
        public String getLicensePropertyName()
        {
            return null;
        }

        @Override
        public boolean isVisible()
        {
            // The short-circuiting && means the base visibility is only consulted when a real
            // security provider is installed; with the null provider the entry is hidden
            // regardless of super.isVisible().
            return !com.solnolix.security.SecurityManager.instance().isNullProvider() && super.isVisible();
        }

        public Permission getPermission()
        {
            // The permission object is an anonymous AppPermission that overrides isAdminOnly to
            // return true, so the admin-only rule travels with the permission itself rather than
            // being checked elsewhere in this class.
            return new AppPermission(SecurityPolicyResource.SECURITY_POLICY_TITLE.getValue(), "security_policy")
            {
                public boolean isAdminOnly()
                {
                    return true;
                }
            };
        }
    };

    private static Command user_profile = new Command(SecurityPolicyResource.USERS_PROFILE_TITLE.getValue(),
                new UserProfileAction(),
                SecurityPolicyResource.USER_ICON.getValue(),
                null,
                null,
                "com/solnolix/ide/plugin/securitypolicy/config/config.properties", null, 3)
    {
        @Override
        public boolean isOnTheLeft()
        {
            return false;
        }

        public boolean hasSeparator()
        {
            return true;
        }

        @Override
        public String getVersion()
        {
            return "3.3";
        }

        @Override
        public String getVendor()
        {
            return "Solnolix";
        }

        @Override
        public int rank()
        {
            return 4;
        }

        @Override
        public String getLicensePropertyName()
        {
            return null;
        }

        @Override
        public boolean isVisible()
        {
            // Same visibility rule as the security policy app: the null provider hides the entry
            // before the base check runs.
            return !com.solnolix.security.SecurityManager.instance().isNullProvider() && super.isVisible();
        }

        @Override
        public Permission getPermission()
        {
            // Unlike the security policy app's permission, this AppPermission does not override
            // isAdminOnly, so it keeps whatever the base class decides.
            return new AppPermission(SecurityPolicyResource.USERS_PROFILE_TITLE.getValue(), "user_profile");
        }
    };


    /**
     * Shared by every instance of the plugin. The map is filled once by the static block below,
     * which runs after the two field initializers above because Java runs static initializers in
     * textual order, so both entries are non-null when they are put.
     */
    private static Map<AccessAttr, App> apps = new HashMap<AccessAttr, App>();

    static
    {
        // Both keys use the same null and 0 arguments and differ only by their resource title.
        apps.put(new AccessAttr(SecurityPolicyResource.SECURITY_POLICY_TITLE.getValue(), (String) null, 0), security_policy);
        ((Map) apps).put(new AccessAttr(SecurityPolicyResource.USERS_PROFILE_TITLE.getValue(), (String) null, 0), user_profile);
    }

    public Map<AccessAttr, App> getAccessList()
    {
        // Returns the live static map rather than a copy, so a caller that modifies it changes the
        // access list for every plugin instance.
        return apps;
    }

    public boolean isAppBelongTo(final AccessAttr accessAttr,
                                 final App app,
                                 final IdeNode node)
    {
        // Ignores all three arguments and returns true.
        return true;
    }
}
