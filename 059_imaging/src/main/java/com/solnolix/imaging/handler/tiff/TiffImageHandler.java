package com.solnolix.imaging.handler.tiff;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.TIFFDecodeParam;
import com.solnolix.imaging.ImageTransformation;
import com.solnolix.imaging.handler.JaiImageHandler;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * TIFF handler that decodes through the JAI codec using default TIFF decode parameters.
 */
public class TiffImageHandler extends JaiImageHandler {

  private static final String DECODER_TYPE = "tiff";

  /**
   * License property file name used to lookup for a license code.
   */
  public String getLicensePropertyName() {
    return null;
  }

  /**
   * Plugin vendor.
   */
  public String getVendor() {
    return "Solnolix";
  }

  /**
   * Plugin version.
   */
  public String getVersion() {

    return "3.1";
  }

  /**
   * Returns user friendly display name.
   *
   * @return user friendly display name.
   */
  @Override
  public String getDisplayName() {
    return "Tiff";
  }

  /**
   * Loads an image from the input stream. All tracing and exception
   * handling are done in a caller method.
   *
   * @param inputStream - input stream to load image from.
   * @return  {@link BufferedImage}.
   * @throws IOException
   */
  @Override
  public BufferedImage loadImage(InputStream inputStream) throws IOException {
    // The whole input is buffered in memory before the decoder is created.
    ByteArrayInputStream src = getBufferedStream(inputStream);

    ImageDecoder dec = ImageCodec.createImageDecoder(DECODER_TYPE, src,
        new TIFFDecodeParam());

    // Called without a page index, this decodes only the first page, so later pages of a
    // multi-page TIFF are not loaded.
    RenderedImage renderedImage = dec.decodeAsRenderedImage();

    return ImageTransformation.renderedImage2Image(renderedImage);
  }
}
