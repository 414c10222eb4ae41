/*
 * Loads an image by buffering the whole input into memory, decoding it with the JAI codec's TIFF
 * decoder using default parameters, and converting the rendered result to a BufferedImage; the
 * remaining methods return fixed descriptive values.
 */
package com.solnolix.imaging.handler.tiff;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.TIFFDecodeParam;
import com.solnolix.imaging.ImageTransformation;
import com.solnolix.imaging.handler.JaiImageHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Default Tiff Image handler.
 */
public class TiffImageHandler extends JaiImageHandler {
    /**
     * Format name that ImageCodec uses to select its TIFF decoder.
     */
    private static final String DECODER_TYPE = "tiff";

    /** {@inheritDoc} */
    public String getDisplayName() {
        return "Tiff";
    }

    /** {@inheritDoc} */
    public String getLicensePropertyName() {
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

        TIFFDecodeParam param = new TIFFDecodeParam();
        ImageDecoder decoder = ImageCodec.createImageDecoder(DECODER_TYPE,
                byteArray, param);

        // The no-argument decodeAsRenderedImage decodes only the first page, so any later pages of
        // a multi-page file are not loaded.
        return ImageTransformation.renderedImage2Image(decoder.decodeAsRenderedImage());
    }
}
