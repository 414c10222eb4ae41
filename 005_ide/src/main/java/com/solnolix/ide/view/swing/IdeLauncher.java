package com.solnolix.ide.view.swing;

import com.solnolix.config.SystemConfig;
import com.solnolix.ide.config.IdeConfig;
import com.solnolix.ide.view.IdeView;
import com.solnolix.storage.StorageManager;
import com.solnolix.util.ClassUtils;
import com.solnolix.util.factory.ObjectFactory;

import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Starts the desktop IDE: system settings, the IDE config with its units and security, the stored
 * settings, the look and feel, then the main window, which logs the user in.
 */
public final class IdeLauncher {

    private IdeLauncher() {
    }

    /**
     * @param args not used; settings come from system properties (app.home, ide.config, ...).
     * @throws Exception when the IDE cannot start.
     */
    public static void main(final String[] args) throws Exception {
        SystemConfig.instance();
        IdeConfig.instance();
        StorageManager.instance().init();

        // The look and feel is applied once, before any Swing component exists; "default" keeps
        // the one Swing starts with.
        final String laf = StorageManager.instance().getStringProperty(
                IdeConfig.LOOK_AND_FEEL_PROP, IdeConfig.DEFAULT_LOOK_AND_FEEL);
        if (!IdeConfig.DEFAULT_LOOK_AND_FEEL.equals(laf))
            UIManager.setLookAndFeel((LookAndFeel) ClassUtils.forName(laf)
                    .getDeclaredConstructor().newInstance());

        SwingUtilities.invokeAndWait(() -> {
            try {
                final IdeView view = ObjectFactory.instance().get(
                        IdeView.class.getName(), null, IdeView.class, true);
                view.init();
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
    }
}
