/*
 * Registers one app, the ETL export/import tool, with the IDE plugin framework. A static App
 * records its title, view class, icon, config XML and properties paths and owning plugin class. A
 * static block puts it in a map keyed by an AccessAttr, and getAccessList hands that map to
 * callers.
 */
package com.solnolix.ide.plugin.etlexportimport;

import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.plugin.AccessAttr;
import com.solnolix.ide.plugin.App;
import com.solnolix.ide.plugin.AppPermission;
import com.solnolix.ide.plugin.IdePlugin;
import com.solnolix.ide.plugin.Plugin;
import com.solnolix.ide.plugin.etlexportimport.config.EtlExportImportConfig;
import com.solnolix.ide.plugin.etlexportimport.resource.EtlExportImportResource;
import com.solnolix.ide.plugin.etlexportimport.view.EtlExportImport;

import java.security.Permission;
import java.util.HashMap;
import java.util.Map;

public class EtlExportImportPlugin extends IdePlugin implements Plugin
{
    /**
     * The anonymous App subclass takes its license property name from EtlExportImportConfig. Each
     * getPermission call builds a new AppPermission named after the app title.
     */
    private static App etl_export_import = new App(
            EtlExportImportResource.ETL_EXPORT_IMPORT_TITLE.getValue(),
            EtlExportImport.class.getName(),
            EtlExportImportResource.ETL_EXPORT_IMPORT_ICON.getValue(),
            "com/solnolix/ide/plugin/etlexportimport/config/etl_export_import_config.xml",
            "com/solnolix/ide/plugin/etlexportimport/config/config.properties",
            EtlExportImportPlugin.class.getName())
    {

        public String getLicensePropertyName()
        {
            return EtlExportImportConfig.getLicensePropertyName();
        }

        public Permission getPermission()
        {
            return new AppPermission(EtlExportImportResource.ETL_EXPORT_IMPORT_TITLE.getValue(), "etl_export_import");
        }

        public String getVendor()
        {
            return "Solnolix";
        }

        public String getVersion()
        {
            return "3.3";
        }
    };


    /**
     * The map is static, so every plugin instance shares it, and it is filled once when the class
     * loads.
     */
    private static Map<AccessAttr, App> apps = new HashMap<AccessAttr, App>();

    static
    {

        // The key is built from the same title as the App, so the map holds one entry after
        // loading.
        apps.put(new AccessAttr(EtlExportImportResource.ETL_EXPORT_IMPORT_TITLE.getValue(), (String) null,
                                0), etl_export_import);
    }

    /**
     * Returns the shared map itself, not a copy, so a change made by any caller is seen by every
     * instance.
     */
    public Map<AccessAttr, App> getAccessList()
    {
        return apps;
    }

    /**
     * Answers true for any arguments; none of them is inspected.
     */
    public boolean isAppBelongTo(AccessAttr accessAttr, App app, IdeNode node)
    {
        return true;
    }
}
