package com.solnolix.ide.plugin.codeformatter;

import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.plugin.AccessAttr;
import com.solnolix.ide.plugin.App;
import com.solnolix.ide.plugin.AppPermission;
import com.solnolix.ide.plugin.Command;
import com.solnolix.ide.plugin.CommandAction;
import com.solnolix.ide.plugin.IdePlugin;
import com.solnolix.ide.plugin.Plugin;
import com.solnolix.ide.plugin.codeformatter.resource.CodeFormatterResource;
import com.solnolix.ui.common.CodeTextEditor;
import com.solnolix.ui.common.ICode;

import java.security.Permission;
import java.util.HashMap;
import java.util.Map;

/**
 * This is an example of the simple command based plugin. When plugin is
 * initialized it initializes each command. In this example we have only one
 * command "codeformatter".
 */
public class CodeFormatterPlugin extends IdePlugin implements Plugin {
   /**
    * Command action is a callback that will be called when this command is
    * invoked.
    */
   private static CommandAction action = new CodeFormatterAction();

   /**
    * This command will be added to the tools menu
    */
   private static Command codeformatter = new Command(
         CodeFormatterResource.CODE_FORMATTER_TOOLTIP.getValue(), action,
         CodeFormatterResource.CODE_FORMATTER_ICON.getValue(),
         CodeFormatterResource.CODE_FORMATTER_DISABLED_ICON.getValue(),
         "com/solnolix/ide/plugin/codeformatter/config/codeformatter_config.xml",
         null, CodeTextEditor.class.getName(), 2) {
      /**
       * Name of the property that should be set to enable each command.
       * 
       */
      @Override
      public String getLicensePropertyName() {
         // No license property is named, so the command's license does not depend on one.
         return null;
      }

      /**
       * Defines a permission that is required to use the tool. Each tool can
       * have its own set of permissions. If tool tries to access some service
       * that is specified within permission, but permission was not granted to
       * the tool, then such request will be denied.
       * 
       * Vendor name should always be set to "Solnolix".
       * 
       * Tool name can be any string.
       * 
       * Permission has to be unique within scope of the tool. In some cases
       * permission can be a regular expression.
       */
      @Override
      public Permission getPermission() {
         // Both commands return a permission with the same title and the name "codeformatter", so
         // they are granted or denied together.
         return new AppPermission(CodeFormatterResource.CODE_FORMATTER_TITLE.getValue(),
               "codeformatter");
      }

      /**
       * Vendor name should always be set to "Solnolix".
       */
      @Override
      public String getVendor() {
         return "Solnolix";
      }

      /**
       * Get tool version.
       */
      @Override
      public String getVersion() {
         return "3.1";
      }
   };

   /**
    * This command can be added to the context menu of the database explorer.
    */
   private static Command codeformatternode = new Command(
         CodeFormatterResource.CODE_FORMATTER_TOOLTIP.getValue(), action,
         CodeFormatterResource.CODE_FORMATTER_ICON.getValue(),
         CodeFormatterResource.CODE_FORMATTER_DISABLED_ICON.getValue(),
         "com/solnolix/ide/plugin/codeformatter/config/codeformatter_config.xml",
         null, CodeTextEditor.class.getName(), 4) {
      /**
       * Name of the property that should be set to enable each command.
       * 
       */
      @Override
      public String getLicensePropertyName() {
         return null;
      }

      /**
       * Defines a permission that is required to use the tool. Each tool can
       * have its own set of permissions. If tool tries to access some service
       * that is specified within permission, but permission was not granted to
       * the tool, then such request will be denied.
       * 
       * Vendor name should always be set to "Solnolix".
       * 
       * Tool name can be any string.
       * 
       * Permission has to be unique within scope of the tool. In some cases
       * permission can be a regular expression.
       */
      @Override
      public Permission getPermission() {
         // Same permission as the tools menu command, so both are granted or denied together.
         return new AppPermission(CodeFormatterResource.CODE_FORMATTER_TITLE.getValue(),
               "codeformatter");
      }

      /**
       * Vendor name should always be set to "Solnolix".
       */
      @Override
      public String getVendor() {
         return "Solnolix";
      }

      /**
       * Get plugin version.
       */
      @Override
      public String getVersion() {
         return "3.1";
      }
   };

   private static Map<AccessAttr, App> apps = new HashMap<AccessAttr, App>();

   static {
      // Both commands share the single static CodeFormatterAction, so enabling and formatting
      // behave the same from the menu and the node context menu. Each key is built from the
      // command id with 0.
      apps.put(new AccessAttr(codeformatter.getId(), 0),
            codeformatter);
      apps.put(
            new AccessAttr(codeformatternode.getId(), 0),
            codeformatternode);
   }

   @Override
   public Map<AccessAttr, App> getAccessList() {
      // Returns the shared static map itself, so a change made by a caller is seen by every
      // instance of this plugin.
      return apps;
   }

   /**
    * Plugin type 2 is what codeformatter passes and 4 is what codeformatternode passes. A type 2
    * command matches every node, while the other only matches nodes whose class implements ICode.
    */
   @Override
   public boolean isAppBelongTo(AccessAttr accessAttr, App app, IdeNode node) {
      // check whether selected node belongs to the command
      return app.getPluginType() == 2
            || ICode.class.isAssignableFrom(node.getClass());
   }
}
