package com.solnolix.imaging.handler;

import com.solnolix.ext.ExtensionModule;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

/**
 * Interface which can be used to create an image reader plugin.
 */
public interface ImageHandler extends ExtensionModule {
    /**
     * Loads an image from the stream.
     *
     * @param is the input stream.
     * @return BufferedImage
     * @throws IOException Signals that an I/O exception has occurred.
     */
    BufferedImage loadImage(InputStream is) throws IOException;
}
