/*
 * Registers the go-to-line and search actions with the IDE as four commands. Each action is
 * wrapped twice, and the two wrappers differ only in their last constructor argument, 2 or 4. The
 * commands and the map holding them are static, built once when the class loads, and every
 * instance hands out the same map from getAccessList. isAppBelongTo then decides per node: a
 * command whose plugin type is 2 applies everywhere, and any other applies only to nodes whose
 * class implements IText.
 */
package com.solnolix.ide.plugin.texteditorsearch;

import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.plugin.AccessAttr;
import com.solnolix.ide.plugin.App;
import com.solnolix.ide.plugin.Command;
import com.solnolix.ide.plugin.CommandAction;
import com.solnolix.ide.plugin.IdePlugin;
import com.solnolix.ide.plugin.Plugin;
import com.solnolix.ide.plugin.texteditorsearch.resource.TextEditorGoToResource;
import com.solnolix.ide.plugin.texteditorsearch.resource.TextEditorSearchResource;
import com.solnolix.ui.common.IText;
import com.solnolix.ui.common.TextEditor;

import java.security.Permission;
import java.util.HashMap;
import java.util.Map;

/**
 * Text editor plugin.
 */
public class TextEditorSearchPlugin extends IdePlugin implements Plugin
{
    /**
     * One action instance is shared by both commands built around it, so the plain and node
     * variants run identical code.
     */
    private static CommandAction gotoaction = new TextEditorGoToAction();
    private static CommandAction searchaction = new TextEditorSearchAction();

    /**
     * Besides the tooltip and icons, each command gets the XML config and properties resource
     * paths, the TextEditor class name and a type code. The anonymous subclass supplies vendor and
     * version and returns null for both the license property name and the permission.
     */
    private static Command gotocmd = new Command(TextEditorGoToResource.GO_TO_LINE_TOOLTIP.getValue(),
            gotoaction,
            TextEditorGoToResource.GO_TO_LINE_ICON.getValue(),
            TextEditorGoToResource.GO_TO_LINE_DISABLED_ICON.getValue(),
            "com/solnolix/ide/plugin/texteditorsearch/config/texteditorgoto_config.xml",
            "com/solnolix/ide/plugin/texteditorsearch/config/config.properties",
            TextEditor.class.getName(),
            2)
    {
        @Override
        public String getVendor()
        {
            return "Solnolix";
        }

        @Override
        public String getVersion()
        {
            return "3.1";
        }

        @Override
        public String getLicensePropertyName()
        {
            return null;
        }

        @Override
        public Permission getPermission()
        {
            return null;
        }
    };
    /**
     * Same as gotocmd except for the final argument 4, which makes isAppBelongTo check the node
     * class instead of accepting the node outright.
     */
    private static Command gotonodecmd = new Command(TextEditorGoToResource.GO_TO_LINE_TOOLTIP.getValue(),
            gotoaction,
            TextEditorGoToResource.GO_TO_LINE_ICON.getValue(),
            TextEditorGoToResource.GO_TO_LINE_DISABLED_ICON.getValue(),
            "com/solnolix/ide/plugin/texteditorsearch/config/texteditorgoto_config.xml",
            "com/solnolix/ide/plugin/texteditorsearch/config/config.properties",
            TextEditor.class.getName(),
            4)
    {
        @Override
        public String getVendor()
        {
            return "Solnolix";
        }

        @Override
        public String getVersion()
        {
            return "3.1";
        }

        @Override
        public String getLicensePropertyName()
        {
            return null;
        }

        @Override
        public Permission getPermission()
        {
            return null;
        }
    };
    /**
     * Search counterpart of gotocmd, using the search resources and texteditorsearch_config.xml
     * together with the shared config.properties.
     */
    private static Command searchcmd = new Command(TextEditorSearchResource.SEARCH_TOOLTIP.getValue(),
            searchaction,
            TextEditorSearchResource.SEARCH_ICON.getValue(),
            TextEditorSearchResource.SEARCH_DISABLED_ICON.getValue(),
            "com/solnolix/ide/plugin/texteditorsearch/config/texteditorsearch_config.xml",
            "com/solnolix/ide/plugin/texteditorsearch/config/config.properties",
            TextEditor.class.getName(),
            2)
    {
        @Override
        public String getVendor()
        {
            return "Solnolix";
        }

        @Override
        public String getVersion()
        {
            return "3.1";
        }

        @Override
        public String getLicensePropertyName()
        {
            return null;
        }

        @Override
        public Permission getPermission()
        {
            return null;
        }
    };
    /**
     * Search counterpart of gotonodecmd, differing from searchcmd only in the final argument 4.
     */
    private static Command searchnodecmd = new Command(TextEditorSearchResource.SEARCH_TOOLTIP.getValue(),
            searchaction,
            TextEditorSearchResource.SEARCH_ICON.getValue(),
            TextEditorSearchResource.SEARCH_DISABLED_ICON.getValue(),
            "com/solnolix/ide/plugin/texteditorsearch/config/texteditorsearch_config.xml",
            "com/solnolix/ide/plugin/texteditorsearch/config/config.properties",
            TextEditor.class.getName(),
            4)
    {
        @Override
        public String getVendor()
        {
            return "Solnolix";
        }

        @Override
        public String getVersion()
        {
            return "3.1";
        }

        @Override
        public String getLicensePropertyName()
        {
            return null;
        }

        @Override
        public Permission getPermission()
        {
            return null;
        }
    };

    /**
     * Keyed by an AccessAttr built from each command's id with 0 as the second value; as a
     * HashMap, its iteration order need not follow the order of the puts.
     */
    private static Map<AccessAttr, App> apps =
            new HashMap<AccessAttr, App>();


    /**
     * Runs after the command fields above because static initializers execute in textual order;
     * placed before them, calling getId on a still-null field would throw.
     */
    static
    {
        apps.put(new AccessAttr(gotocmd.getId(), 0), gotocmd);
        apps.put(new AccessAttr(gotonodecmd.getId(), 0), gotonodecmd);
        apps.put(new AccessAttr(searchcmd.getId(), 0), searchcmd);
        apps.put(new AccessAttr(searchnodecmd.getId(), 0), searchnodecmd);
    }

    @Override
    public Map<AccessAttr, App> getAccessList()
    {
        // Returns the static map itself rather than a copy, so every instance and caller sees the
        // same four entries.
        return apps;
    }

    @Override
    public boolean isAppBelongTo(final AccessAttr accessAttr, final App app, final IdeNode node)
    {
        // Type-2 apps skip the node check, so node may be null for them; for any other type a null
        // node would throw on getClass.
        if (app.getPluginType() == 2)
            return true;

        Class clazz = node.getClass();

        // isAssignableFrom accepts IText itself and any class that implements it, directly or
        // through a superclass.
        return IText.class.isAssignableFrom(clazz);

    }
}
