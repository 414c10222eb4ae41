package com.solnolix.imaging.handler;

import com.solnolix.ext.ExtUtils;
import com.solnolix.ext.ExtensionModule;
import com.solnolix.resource.Resource;
import com.solnolix.util.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

/**
 * Shared base for JAI-backed handlers. It supplies null config, icon and class path defaults and
 * the common ordering, leaving vendor, version, display name and loadImage to subclasses.
 */
public abstract class JaiImageHandler implements ImageHandler {

  /**
   * Image handler configuration file name.
   *
   * @return null
   */
  public String getConfigFileName() {
    return null;
  }

  public String getIconPath() {
    return null;
  }

  public String getLocalUnitClassPath() {
    return null;
  }

  public String getType() {
    return "Image Processor";
  }

  public String getXmlConfigFileName() {
    return null;
  }

  /**
   * Returns buffered input stream.
   *
   * @param src - source input stream.
   * @return buffered input stream or null if the source could not be read.
   */
  public ByteArrayInputStream getBufferedStream(InputStream src) throws IOException {
    // Reads the whole source into memory so decoders that must seek can work on a byte array. src
    // is left open for its owner to close. A read failure is logged and thrown on to the loader.
    ByteArrayOutputStream outputStream = null;
    try {
      outputStream = new ByteArrayOutputStream();

      byte[] dataBuffer = new byte[2048];
      int readLength = 0;

      // read returns -1 only at end of stream, so a zero-length read just loops again.
      while ((readLength = src.read(dataBuffer)) > -1) {
        outputStream.write(dataBuffer, 0, readLength);
      }

      return new ByteArrayInputStream(outputStream.toByteArray());
    } catch (Exception e) {
      Logger.log(3, this, Resource.ERROR_GENERAL.getValue(), e);

      throw e;
    } finally {
      if (outputStream != null) {
        try {
          outputStream.close();
        } catch (Exception ex) {
          Logger.log(0, this, Resource.ERROR_GENERAL.getValue(), ex);
        }
      }
    }
  }

  public ImageReader getImageReader(String imageType) {
    // Returns the first reader ImageIO lists for the format name, or null when none is registered.
    Iterator<ImageReader> iterator = ImageIO.getImageReadersByFormatName(imageType);

    if (iterator.hasNext()) {
      return iterator.next();
    }

    return null;
  }

  /**
   * Compares this object with the specified object for order.  Returns a
   * negative integer, zero, or a positive integer as this object is less than,
   * equal to, or greater than the specified object.
   *
   * @param ext the object to be compared.
   * @return a negative integer, zero, or a positive integer as this object is
   *         less than, equal to, or greater than the specified object.
   */
  @Override
  public int compareTo(ExtensionModule ext) {
    return ExtUtils.compareTo(this, ext);
  }
}
