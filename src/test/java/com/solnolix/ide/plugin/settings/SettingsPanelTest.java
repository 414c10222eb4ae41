/*
 * Starts the IDE with its own settings file and opens the settings panel from its tool bar button.
 * It changes the nodes history to 7 and the look and feel to Metal, then saves. It checks the
 * value held by StorageManager and the scopes and values read back from the file. The prior values
 * of both keys are kept before the start and put back, or removed, after the class, and the
 * ide.settings system property is cleared again.
 */
package com.solnolix.ide.plugin.settings;

import com.solnolix.ide.IdeWindow;
import com.solnolix.ide.storage.service.TextStorageService;
import com.solnolix.storage.StorageManager;
import com.solnolix.storage.StorageProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.plaf.metal.MetalLookAndFeel;
import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The settings panel opened from the IDE's tool bar: a changed value is saved, globally or for
 * this machine only, and is what the IDE reads from then on.
 */
class SettingsPanelTest {
    /**
     * Name of the settings file, kept under app.home/config.
     */
    private static final String SETTINGS = "settings_panel_ide_settings.properties";

    /** The settings changed here, with their scope. */
    private static final Map<String, String> KEYS = Map.of("general.nodeshistory", "global",
            "general.lookandfeel", "local");

    /**
     * Values of the changed keys before the test, null where a key was unset.
     */
    private static final Map<String, Object> before = new HashMap<>();

    private static IdeWindow ide;

    @BeforeAll
    static void start() throws Exception {
        for (String key : KEYS.keySet())
            before.put(key, StorageManager.instance().getProperty(key));
        // No file is left from an earlier run, so what load reads at the end comes from this
        // test's save.
        Files.deleteIfExists(new File(System.getProperty("app.home"), "config/" + SETTINGS).toPath());
        // Makes the IDE use the test's settings file; stop clears it again.
        System.setProperty("ide.settings", SETTINGS);
        ide = IdeWindow.start("settings_panel_ide_config.xml", null);
    }

    @AfterAll
    static void stop() throws Exception {
        ide.close();
        System.clearProperty("ide.settings");
        // the values stay in memory until set again
        for (String key : KEYS.keySet())
            if (before.get(key) != null)
                StorageManager.instance().setProperty(key, new StorageProvider.StorageObject(KEYS.get(key), before.get(key)));
            else
                StorageManager.instance().removeProperty(key);
    }

    /**
     * Depth-first search for the first button whose tooltip equals the given text; null when there
     * is none.
     */
    private static AbstractButton button(final Container parent, final String tooltip) {
        for (Component c : parent.getComponents()) {
            if (c instanceof AbstractButton && tooltip.equals(((AbstractButton) c).getToolTipText()))
                return (AbstractButton) c;
            final AbstractButton found = c instanceof Container ? button((Container) c, tooltip) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    void changedSettingsAreStoredGloballyOrLocallyAndReadFromThenOn() throws Exception {
        IdeWindow.edt(() -> button(ide.frame, "Settings").doClick());
        ide.type("generalnodeshistory", "7");
        final JComboBox<?> laf = ide.find("generallookandfeel");
        // The look and feel list starts with Default. Metal is then looked up by the name its own
        // class reports, giving -1 if it is absent.
        assertEquals("Default", IdeWindow.edt(() -> String.valueOf(laf.getItemAt(0))));
        final int metal = IdeWindow.edt(() -> {
            for (int i = 0; i < laf.getItemCount(); i++)
                if (String.valueOf(laf.getItemAt(i)).equals(new MetalLookAndFeel().getName()))
                    return i;
            return -1;
        });

        // a new look and feel needs a restart, which the user is told
        final String notice = IdeWindow.answer(() -> laf.setSelectedIndex(metal), JOptionPane.OK_OPTION);
        assertTrue(notice.toLowerCase().contains("restart"), notice);
        // The save command is enabled once a value has changed.
        assertTrue(ide.enabled("savesettings"));
        ide.click("savesettings");

        // 50 is only the fallback; reading 7 shows the saved value is what the IDE now returns.
        assertEquals(7, StorageManager.instance().getIntProperty("general.nodeshistory", 50));
        // the next start reads the settings file again
        final Map<String, StorageProvider.StorageObject> read = new TextStorageService().load();
        assertEquals("global", read.get("general.nodeshistory").getKey());
        assertEquals("local", read.get("general.lookandfeel").getKey());
        assertEquals(MetalLookAndFeel.class.getName(), read.get("general.lookandfeel").getValue());
    }
}
