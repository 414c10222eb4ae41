package com.solnolix.ide.plugin.drivermanager;

import com.solnolix.ext.loader.LocalUnitLoader;
import com.solnolix.ide.IdeWindow;
import com.solnolix.ide.driverpattern.DriverPattern;
import com.solnolix.ide.driverpattern.DriverPatternUnit;
import com.solnolix.ide.driverpattern.service.DriverPatternServiceXmlImpl;
import com.solnolix.ide.plugin.drivermanager.view.swing.DriverManagerSwing;
import com.solnolix.storage.StorageManager;
import com.solnolix.ui.swing.common.TTabbedPane;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.text.JTextComponent;
import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The driver manager app, opened from the IDE's app list as a tab: a driver pattern set up in it
 * is saved to drivers.xml, which the IDE reads at start. The app needs the "drivermanager"
 * licence, so it is put into the app list here the way the IDE lists it for a licensed user.
 */
class DriverManagerTest {
    private static File drivers;
    private static IdeWindow ide;

    @BeforeAll
    static void start() throws Exception {
        drivers = new File(System.getProperty("app.home"), "config/drivers/drivers.xml");
        Files.deleteIfExists(drivers.toPath());
        ide = IdeWindow.start("driver_manager_ide_config.xml", null);
    }

    @AfterAll
    static void stop() throws Exception {
        ide.close();
        Files.deleteIfExists(drivers.toPath());
    }

    /** The control of the driver attribute (its name is the group key plus the attribute). */
    private static <T extends Component> T control(final Container parent, final String attribute) {
        for (Component c : parent.getComponents()) {
            if (c.getName() != null && c.getName().startsWith("g") && c.getName().endsWith(attribute))
                return (T) c;
            final Component found = c instanceof Container ? control((Container) c, attribute) : null;
            if (found != null)
                return (T) found;
        }
        return null;
    }

    private static void openFromAppList() throws Exception {
        IdeWindow.edt(() -> IdeWindow.model().setApps(new DriverManagerPlugin().getAllApps()));
        IdeWindow.edt(() -> ((JList<?>) ide.find("apps")).setSelectedIndex(0));
    }

    @Test
    void driverSetUpInTheAppIsSavedWithWhatItsEtlDriverFillsIn() throws Exception {
        openFromAppList();
        final int tabs = IdeWindow.edt(() -> IdeWindow.find(ide.frame, TTabbedPane.class).getTabCount());
        assertEquals(DriverManagerSwing.class, IdeWindow.edt(() -> IdeWindow.find(ide.frame, TTabbedPane.class).getSelectedComponent().getClass()));

        IdeWindow.edt(() -> {
            IdeWindow.type((JTextComponent) control(ide.frame, "name"), "Postgres local");
            final JComboBox<?> etl = control(ide.frame, "etl");
            for (int i = 0; i < etl.getItemCount(); i++)
                if (String.valueOf(etl.getItemAt(i)).equals("PostgreSQL"))
                    etl.setSelectedIndex(i);
        });
        assertEquals("jdbc:postgresql://<host>:<port>/<database>",
                IdeWindow.edt(() -> ((JTextComponent) control(ide.frame, "url")).getText()));
        ide.click("savedrivers");

        // what the next start reads
        final List<DriverPattern> read = new DriverPatternServiceXmlImpl().populate();
        assertEquals(1, read.size());
        assertEquals("Postgres local", read.get(0).getName());
        assertEquals("jdbc:postgresql://<host>:<port>/<database>", read.get(0).getUrl());
        assertEquals("org.postgresql.Driver", read.get(0).getJdbcDriver());
        // the running IDE lists it too
        final DriverPatternUnit unit = ((LocalUnitLoader) StorageManager.instance()
                .getProperty(LocalUnitLoader.class.getName())).getUnit(DriverPattern.class);
        assertTrue(unit.getDrivers().stream().anyMatch(d -> "Postgres local".equals(d.getName())));

        // Refresh All reads the drivers again, as the IDE does at start
        ide.click("refreshdrivers");
        assertEquals("Postgres local", IdeWindow.edt(() -> ((JTextComponent) control(ide.frame, "name")).getText()));

        // choosing the app again selects its tab rather than adding one; its close button closes it
        openFromAppList();
        final TTabbedPane pane = IdeWindow.find(ide.frame, TTabbedPane.class);
        assertEquals(tabs, (int) IdeWindow.edt(pane::getTabCount));
        IdeWindow.edt(() -> IdeWindow.find((Container) pane.getTabComponentAt(
                pane.indexOfComponent(IdeWindow.find(ide.frame, DriverManagerSwing.class))), JButton.class).doClick());
        assertEquals(tabs - 1, (int) IdeWindow.edt(pane::getTabCount));
        assertNull(IdeWindow.edt(() -> IdeWindow.find(ide.frame, DriverManagerSwing.class)));
    }
}
