/*
 * Registers a single About command with the IDE. A static Command is built from the About title,
 * an AboutAction, an icon and a config properties path. It is stored in a static map under an
 * AccessAttr made from its id and 0, and that same map is returned as the plugin's access list.
 */
package com.solnolix.ide.plugin.about;

import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.plugin.AccessAttr;
import com.solnolix.ide.plugin.App;
import com.solnolix.ide.plugin.Command;
import com.solnolix.ide.plugin.IdePlugin;
import com.solnolix.ide.plugin.Plugin;
import com.solnolix.ide.plugin.about.resource.AboutResource;
import com.solnolix.ide.resource.IdeResource;

import java.security.Permission;
import java.util.HashMap;
import java.util.Map;

public class AboutPlugin extends IdePlugin implements Plugin {

	private static Command about = new Command(
			AboutResource.ABOUT_TITLE.getValue(),
			new AboutAction(),
			IdeResource.TOOLVERSE_ICON.getValue(),
			null,
			null,
			"com/solnolix/ide/plugin/about/config/config.properties",
			null, 3) {

		public String getLicensePropertyName() {
			return null;
		}

		public String getVendor() {
			return "Solnolix";
		}

		public Permission getPermission() {
			return null;
		}

		public String getVersion() {
			return "3.1";
		}

		public boolean hasSeparator() {
			return true;
		}

		public boolean isOnTheLeft() {
			return false;
		}
	};

	private static Map<AccessAttr, App> apps = new HashMap<AccessAttr, App>();

	static {
		apps.put(new AccessAttr(about.getId(), 0), about);
	}

	public Map<AccessAttr, App> getAccessList() {
		return apps;
	}

	/**
	 * Returns true for every attribute, app and node, so the command is never limited to
	 * particular nodes.
	 */
	public boolean isAppBelongTo(final AccessAttr accessAttr, final App app,
			final IdeNode node) {
		return true;
	}
}
