/*
 * Checks the About dialog against a local HTTP server that acts as the update service. The server
 * reads each check request as four serialized objects and answers with a serialized
 * ServiceResponse that reports a ready update, then serves that update file or refuses it with
 * status 500. Other tests point the check at a port with nothing listening, and open the details
 * dialog to read its extensions and credits. The updater's static _instance is cleared by
 * reflection so that a later About opening makes a check of its own. The update URL, the stored
 * if-found choice and the credit properties are all cleared in finally blocks.
 */
package com.solnolix.ide.plugin.about;

import com.solnolix.config.SystemConfig;
import com.solnolix.ide.config.IdeConfig;
import com.solnolix.ide.plugin.about.view.swing.AboutDialogSwing;
import com.solnolix.ide.plugin.about.view.swing.ExtDialogSwing;
import com.solnolix.service.ServiceResponse;
import com.solnolix.storage.StorageManager;
import com.solnolix.storage.StorageProvider;
import com.solnolix.ui.swing.common.JHyperlink;
import com.solnolix.ui.swing.table.TTable;
import com.solnolix.updater.Updater;
import com.solnolix.updater.service.UpdaterResponse;
import com.solnolix.updater.service.UpdaterResponse.ResponseCode;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import javax.swing.JLabel;
import javax.swing.table.TableModel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.solnolix.ide.plugin.PluginTestSupport.click;
import static com.solnolix.ide.plugin.PluginTestSupport.find;
import static com.solnolix.ide.plugin.PluginTestSupport.later;
import static com.solnolix.ide.plugin.PluginTestSupport.onEdt;
import static com.solnolix.ide.plugin.PluginTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The About dialog: its update check against the update server, and its details dialog.
 */
class AboutPluginTest {

    @Test
    void aboutDialogFindsUpdateOnTheServerAndDownloadsItOrShowsTheFailedDownload() throws Exception {
        IdeConfig.instance();
        final List<Object[]> calls = new ArrayList<>();
        // Port 0 lets the system pick a free port; the bound port goes into the URLs that the
        // answer and the test use.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String root = "http://127.0.0.1:" + server.getAddress().getPort();
        // the update server answers the service call as a serialized ServiceResponse
        server.createContext("/update", exchange -> {
            try (ObjectInputStream in = new ObjectInputStream(exchange.getRequestBody())) {
                // The four objects are kept for each call; index 1 is later checked as the method
                // name and index 3 as the argument array.
                calls.add(new Object[]{in.readObject(), in.readObject(), in.readObject(), in.readObject()});
            } catch (ClassNotFoundException ex) {
                throw new IllegalStateException(ex);
            }
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                // Every check gets the same answer: version 9.9 is ready to download from this
                // server's /files path.
                out.writeObject(new ServiceResponse(new UpdaterResponse(ResponseCode.READY_TO_DOWNLOAD, "9.9",
                        root + "/files/app-9.9.zip"), null));
            }
            exchange.sendResponseHeaders(200, bytes.size());
            exchange.getResponseBody().write(bytes.toByteArray());
            exchange.close();
        });
        // An array so the handler lambda sees the switch flipped for the second round; once set,
        // the download answers 500 with no body.
        final boolean[] broken = {false};
        server.createContext("/files/app-9.9.zip", exchange -> {
            if (broken[0]) {
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
                return;
            }
            // 7 is the length of "new app" in bytes, the content later read from the saved file.
            exchange.sendResponseHeaders(200, 7);
            exchange.getResponseBody().write("new app".getBytes());
            exchange.close();
        });
        server.start();
        // Deleting an update left by an earlier run makes the content check read this download.
        final File update = new File(SystemConfig.instance().getHome(), "updates/app-9.9.zip");
        Files.deleteIfExists(update.toPath());
        System.setProperty("app.update.url", root + "/update");
        // Stores download as the global choice for general.iffound, so the found update is
        // fetched, as the label and file checks expect.
        StorageManager.instance().store(Map.of("general.iffound", new StorageProvider.StorageObject("global", "download")));
        try {
            later(() -> new AboutAction().invokeAction(null, null, null, null));
            final AboutDialogSwing about = window(AboutDialogSwing.class);
            final JLabel version = find(about, "aboutversion");

            // Polls up to 100 times at 100 ms, about 10 s, because the check and the download
            // finish after the dialog has opened.
            for (int i = 0; i < 100 && !onEdt(version::getText).endsWith("(update downloaded)"); i++)
                Thread.sleep(100);

            assertEquals("Version: " + IdeConfig.instance().getVersion() + " (update downloaded)", onEdt(version::getText));
            assertEquals("new app", Files.readString(update.toPath()));
            // Exactly one request reached /update: checkForUpdates, with the app name and version
            // as its arguments.
            assertEquals(1, calls.size(), "one check");
            assertEquals("checkForUpdates", calls.get(0)[1]);
            assertArrayEquals(new Object[]{SystemConfig.instance().getAppName(), SystemConfig.instance().getVersion()},
                    (Object[]) calls.get(0)[3]);

            click(about, "closeabout");
            // Up to 50 polls, about 5 s, for the close button's posted action to hide the dialog.
            for (int i = 0; i < 50 && onEdt(about::isShowing); i++)
                Thread.sleep(100);
            assertFalse(onEdt(about::isShowing));

            // a failed download is shown as the error and ends the polling
            broken[0] = true;
            // With the updater singleton cleared, the next About dialog starts a new check instead
            // of reusing the first result; the call count rises to 2.
            final Field instance = Updater.class.getDeclaredField("_instance");
            instance.setAccessible(true);
            instance.set(null, null);
            later(() -> new AboutAction().invokeAction(null, null, null, null));
            final AboutDialogSwing second = window(AboutDialogSwing.class);
            final JLabel again = find(second, "aboutversion");
            final String failed = "Version: " + IdeConfig.instance().getVersion() + " ("
                    + UpdaterResponse.CODES.get(ResponseCode.ERROR) + ")";
            for (int i = 0; i < 100 && !onEdt(again::getText).equals(failed); i++)
                Thread.sleep(100);
            // After the failure shows, the label must stay unchanged for 2.5 s more, with just one
            // more request, which shows the polling has stopped.
            Thread.sleep(2500);
            assertEquals(failed, onEdt(again::getText));
            assertEquals(2, calls.size(), "one check more");
            onEdt(() -> { second.dispose(); return null; });
        } finally {
            System.clearProperty("app.update.url");
            StorageManager.instance().removeProperty("general.iffound");
            server.stop(0);
        }
    }

    @Test
    void aboutDialogShowsFailedUpdateCheckAndStopsPolling() throws Exception {
        IdeConfig.instance();
        final Field instance = Updater.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null); // a fresh updater, whatever state another test left
        final int port;
        // Binding port 0 and then closing the socket gives a port with no listener, so the check's
        // connection fails and the dialog shows the error text.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("app.update.url", "http://127.0.0.1:" + port + "/update");
        try {
            later(() -> new AboutAction().invokeAction(null, null, null, null));
            final AboutDialogSwing about = window(AboutDialogSwing.class);
            final JLabel version = find(about, "aboutversion");
            final String failed = "Version: " + IdeConfig.instance().getVersion() + " ("
                    + UpdaterResponse.CODES.get(ResponseCode.ERROR) + ")";

            for (int i = 0; i < 100 && !onEdt(version::getText).equals(failed); i++)
                Thread.sleep(100);
            Thread.sleep(2500); // a further check would show "checking" again
            assertEquals(failed, onEdt(version::getText));

            onEdt(() -> { about.dispose(); return null; });
        } finally {
            System.clearProperty("app.update.url");
        }
    }

    @Test
    void detailsListLoadedExtensionsAndCreditsInOrder() throws Exception {
        IdeConfig.instance();
        // Credit b is set first but has position 2, so the alpha-before-beta order checked below
        // comes from the positions and not from the order of setting.
        System.setProperty("credit.company.name.b", "Beta Ltd");
        System.setProperty("credit.url.b", "http://beta.example");
        System.setProperty("credit.position.b", "2");
        System.setProperty("credit.company.name.a", "Alpha Inc");
        System.setProperty("credit.url.a", "http://alpha.example");
        System.setProperty("credit.position.a", "1");
        try {
            later(() -> new AboutAction().invokeAction(null, null, null, null));
            final AboutDialogSwing about = window(AboutDialogSwing.class);
            click(about, "aboutshoowdetails");
            final ExtDialogSwing details = window(ExtDialogSwing.class);

            // Column 1 of the extensions table holds the extension's name and column 4 its expiry;
            // the About extension must show Never.
            final TableModel extensions = onEdt(() -> ((TTable) find(details, c -> c instanceof TTable)).getModel());
            final Map<String, String> expiry = onEdt(() -> {
                final Map<String, String> ret = new java.util.HashMap<>();
                for (int row = 0; row < extensions.getRowCount(); row++)
                    ret.put((String) extensions.getValueAt(row, 1), (String) extensions.getValueAt(row, 4));
                return ret;
            });
            assertEquals("Never", expiry.get("About"), expiry.toString());

            final List<String> credits = onEdt(() -> {
                final List<String> ret = new ArrayList<>();
                // The predicate always answers false, so find walks the whole component tree,
                // collecting each hyperlink's tooltip, its URL, in tree order.
                find(details, c -> {
                    if (c instanceof JHyperlink)
                        ret.add(((JHyperlink) c).getToolTipText());
                    return false;
                });
                return ret;
            });
            assertTrue(credits.indexOf("http://alpha.example") >= 0
                    && credits.indexOf("http://alpha.example") < credits.indexOf("http://beta.example"), credits.toString());

            onEdt(() -> { details.dispose(); about.dispose(); return null; });
        } finally {
            // Clears all six credit properties so later tests see no credits from this one.
            for (String key : new String[]{"company.name.a", "url.a", "position.a", "company.name.b", "url.b", "position.b"})
                System.clearProperty("credit." + key);
        }
    }
}
