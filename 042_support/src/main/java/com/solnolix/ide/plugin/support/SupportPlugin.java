/*
 * Registers two commands with the IDE plugin framework, one opening the support page and one
 * opening the user guide. Each command is an anonymous Command subclass held in a static field,
 * and a static block puts both into one shared map that getAccessList hands out. Titles and icons
 * are read through SupportResource when the class is loaded.
 */
package com.solnolix.ide.plugin.support;

import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.plugin.AccessAttr;
import com.solnolix.ide.plugin.App;
import com.solnolix.ide.plugin.Command;
import com.solnolix.ide.plugin.IdePlugin;
import com.solnolix.ide.plugin.Plugin;
import com.solnolix.ide.plugin.support.resource.SupportResource;

import java.security.Permission;
import java.util.HashMap;
import java.util.Map;

public class SupportPlugin extends IdePlugin implements Plugin {
  /**
   * The title and icon are resolved once, when this static field is initialised at class load, and
   * passed to the Command constructor as plain strings.
   */
  private static Command support = new Command(
      SupportResource.SUPPORT_TITLE.getValue(), new SupportAction(),
      SupportResource.SUPPORT_ICON.getValue(), null, null, null, null,
      3) {
    @Override
    public int rank() {
      return 1;
    }

    @Override
    public String getLicensePropertyName() {
      return null;
    }

    @Override
    public String getVendor() {
      return "Acme Software";
    }

    @Override
    public String getVersion() {
      return "3.3";
    }

    @Override
    public boolean isOnTheLeft() {
      return false;
    }

    @Override
    public Permission getPermission() {
      return null;
    }
  };

  private static Command doc = new Command(
      SupportResource.DOC_TITLE.getValue(), new DocAction(),
      SupportResource.DOC_ICON.getValue(), null, null, null, null,
      3) {
    @Override
    public int rank() {
      return 2;
    }

    // Only the guide command overrides hasSeparator; the support command keeps the inherited
    // behaviour.
    @Override
    public boolean hasSeparator() {
      return true;
    }

    @Override
    public String getLicensePropertyName() {
      return null;
    }

    @Override
    public String getVendor() {
      return "Acme Software";
    }

    @Override
    public String getVersion() {
      return "3.3";
    }

    @Override
    public boolean isOnTheLeft() {
      return false;
    }

    @Override
    public Permission getPermission() {
      return null;
    }
  };

  /**
   * This map is shared by every instance and getAccessList returns it directly, so callers receive
   * this same map rather than a copy.
   */
  private static Map<AccessAttr, App> apps = new HashMap<AccessAttr, App>();

  static {
    // This block must stay after both command fields, because static initialisers run in source
    // order and an earlier block would call getId on a null field. Each key pairs a command id
    // with 0.
    apps.put(new AccessAttr(support.getId(), 0),
        support);
    apps.put(new AccessAttr(doc.getId(), 0), doc);
  }

  @Override
  public Map<AccessAttr, App> getAccessList() {
    return apps;
  }

  @Override
  public boolean isAppBelongTo(AccessAttr accessAttr, App app, IdeNode node) {
    return true;
  }
}
