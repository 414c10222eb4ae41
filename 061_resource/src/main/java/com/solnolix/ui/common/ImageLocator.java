package com.solnolix.ui.common;

/**
 * Finds images by path.
 *
 * @param <T> image type of the UI toolkit.
 */
public interface ImageLocator<T> {

    /**
     * @param path classpath path of the image.
     * @return the image, or null for an empty path.
     */
    T get(String path);
}
