package com.solnolix.ui.common;

import com.solnolix.config.SystemConfig;

import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;

/**
 * Opens a web address in the desktop browser, or a file of the application folder in its
 * desktop application.
 */
public class DefaultUrlHandler {

    private static final DefaultUrlHandler INSTANCE = new DefaultUrlHandler();

    /**
     * @return the shared handler.
     */
    public static DefaultUrlHandler instance() {
        return INSTANCE;
    }

    /**
     * Opens a URL.
     *
     * @param url   a full URL, or with local set a path under the application home folder.
     * @param local true when url is a path under the application home folder.
     * @throws Exception when the file does not exist, the URL is malformed or the desktop cannot
     *                   open it.
     */
    public void openUrl(final String url, final boolean local) throws Exception {
        if (!Desktop.isDesktopSupported())
            throw new IOException("The desktop cannot open " + url);

        final Desktop desktop = Desktop.getDesktop();

        if (local) {
            final File file = new File(SystemConfig.instance().getHome(), url.replaceFirst("^[/\\\\]+", ""));

            if (!file.exists())
                throw new FileNotFoundException(file.getPath());

            if (desktop.isSupported(Desktop.Action.OPEN)) {
                desktop.open(file);
                return;
            }

            browse(desktop, file.toURI());
        } else
            browse(desktop, new URI(url.trim()));
    }

    private static void browse(final Desktop desktop, final URI uri) throws IOException {
        if (!desktop.isSupported(Desktop.Action.BROWSE))
            throw new IOException("The desktop cannot open " + uri);

        desktop.browse(uri);
    }
}
