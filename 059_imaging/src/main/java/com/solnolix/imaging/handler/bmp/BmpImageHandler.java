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
 * Bmp file handler.
 */
public class BmpImageHandler extends JaiImageHandler {

  /**
   * License property file name used to lookup for a license code.
   */
  public final String getLicensePropertyName() {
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
    return "Bmp";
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
    // JAI needs a seekable stream, so the input is first copied to memory.
    // MemoryCacheSeekableStream then caches what it reads so the decoder can seek back.
    ByteArrayInputStream src = getBufferedStream(inputStream);

    // The stream operation picks the decoder from the data itself, so input is not limited to BMP.
    RenderedImage renderedImage = JAI.create("stream",
        new MemoryCacheSeekableStream(src));

    return ImageTransformation.renderedImage2Image(renderedImage);
  }
}
