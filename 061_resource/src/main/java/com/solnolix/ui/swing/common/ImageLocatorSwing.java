package com.solnolix.ui.swing.common;

import com.solnolix.ui.common.ImageLocator;
import com.solnolix.util.Utils;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Loads icons and images from the classpath (or a file path) and caches them. An image that
 * cannot be found gives a blank transparent 16x16 icon.
 */
public class ImageLocatorSwing implements ImageLocator<Icon> {

    private static final Image BLANK_IMAGE = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);

    private static final ImageIcon BLANK_ICON = new ImageIcon(BLANK_IMAGE);

    private static final Map<String, ImageIcon> ICONS = new ConcurrentHashMap<>();

    /**
     * The instance form, for code that asks the object factory for an {@link ImageLocator}.
     */
    public ImageLocatorSwing() {
    }

    /**
     * Same as {@link #getIcon(String)}.
     */
    @Override
    public Icon get(final String path) {
        return getIcon(path);
    }

    /**
     * @param path classpath path, with or without a leading '/', or a file path.
     * @return the icon, the blank icon when the image is absent, or null for an empty path.
     */
    public static Icon getIcon(final String path) {
        return Utils.isNothing(path) ? null : find(path);
    }

    /**
     * @param path classpath path, with or without a leading '/', or a file path.
     * @return the image, or a blank 16x16 image when it is absent.
     */
    public static Image getImage(final String path) {
        return Utils.isNothing(path) ? BLANK_IMAGE : find(path).getImage();
    }

    /**
     * @return true when the icon is missing or is the blank stand-in for absent art.
     */
    static boolean isBlank(final Icon icon) {
        return icon == null || icon == BLANK_ICON;
    }

    private static ImageIcon find(final String path) {
        return ICONS.computeIfAbsent(path, p -> {
            final URL url = locate(p);

            return url != null ? new ImageIcon(url) : BLANK_ICON;
        });
    }

    private static URL locate(final String path) {
        final String name = path.startsWith("/") ? path.substring(1) : path;
        URL url = null;

        final ClassLoader context = Thread.currentThread().getContextClassLoader();
        if (context != null)
            url = context.getResource(name);

        if (url == null)
            url = ImageLocatorSwing.class.getClassLoader().getResource(name);

        if (url == null) {
            final File file = new File(path);

            if (file.isFile()) {
                try {
                    url = file.toURI().toURL();
                } catch (MalformedURLException ex) {
                    return null;
                }
            }
        }

        return url;
    }
}
