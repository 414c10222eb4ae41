/*
 * Marker type for the settings view, adding nothing to IdePanel.
 */
package com.solnolix.ide.plugin.settings.view;

import com.solnolix.ide.view.IdePanel;

public interface SettingsPanel extends IdePanel {
}
