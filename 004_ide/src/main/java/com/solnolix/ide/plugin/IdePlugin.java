package com.solnolix.ide.plugin;

import com.solnolix.ide.node.IdeNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base of every plugin. A plugin only declares its access list (access attribute to app) and the
 * rule that decides whether an app belongs to a node; the app lists are built from them.
 */
public abstract class IdePlugin implements Plugin {

    /**
     * @return mapping between access attributes and apps
     */
    public abstract Map<AccessAttr, App> getAccessList();

    /**
     * @param accessAttr access attribute of the app
     * @param app        the app
     * @param node       the node, may be null
     * @return true if the app belongs to the node
     */
    public abstract boolean isAppBelongTo(AccessAttr accessAttr, App app, IdeNode node);

    /**
     * Every app of the access list once, in the order of the list.
     */
    @Override
    public List<App> getAllApps() {
        final List<App> apps = new ArrayList<App>();

        final Map<AccessAttr, App> accessList = getAccessList();

        if (accessList != null) {
            for (App app : accessList.values()) {
                if (app != null && !apps.contains(app))
                    apps.add(app);
            }
        }

        return apps;
    }

    /**
     * The apps of the given type whose access attribute fits the node class and which belong to the
     * node according to isAppBelongTo.
     */
    @Override
    public List<App> getApps(final IdeNode ideNode, final int type) {
        final List<App> apps = new ArrayList<App>();

        final Map<AccessAttr, App> accessList = getAccessList();

        if (accessList == null)
            return apps;

        for (Map.Entry<AccessAttr, App> entry : accessList.entrySet()) {
            final App app = entry.getValue();

            if (app == null || app.getPluginType() != type || apps.contains(app))
                continue;

            if (entry.getKey().matches(ideNode) && isAppBelongTo(entry.getKey(), app, ideNode))
                apps.add(app);
        }

        return apps;
    }
}
