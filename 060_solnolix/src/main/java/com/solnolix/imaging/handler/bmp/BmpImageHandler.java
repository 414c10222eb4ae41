/*
 * Loads an image by buffering the whole input into memory, wrapping the bytes in an in-memory
 * seekable stream, decoding it with JAI's "stream" operation and converting the result to a
 * BufferedImage; the other methods return fixed descriptive values.
 */
package com.solnolix.imaging.handler.bmp;

import com.sun.media.jai.codec.MemoryCacheSeekableStream;
import com.solnolix.imaging.ImageTransformation;
import com.solnolix.imaging.handler.JaiImageHandler;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.media.jai.JAI;

/**
 * Default Bmp Image handler.
 */
public class BmpImageHandler extends JaiImageHandler {

    /** {@inheritDoc} */
    public String getDisplayName() {
        return "Bmp";
    }

    /** {@inheritDoc} */
    public final String getLicensePropertyName() {
        return null;
    }

    /** {@inheritDoc} */
    public String getVendor() {
        return "Solnolix";
    }

    /** {@inheritDoc} */
    public String getVersion() {
        return "5.0";
    }

    /** {@inheritDoc} */
    public BufferedImage loadImage(InputStream is) throws IOException {
        ByteArrayInputStream byteArray = getBufferedStream(is);

        // JAI's "stream" operation takes a SeekableStream, which this cache provides over the
        // buffered bytes.
        MemoryCacheSeekableStream stream = new MemoryCacheSeekableStream(byteArray);
        RenderedImage rimg = JAI.create("stream", stream);

        return ImageTransformation.renderedImage2Image(rimg);
    }
}
