// Stand-in for the Java Advanced Imaging class com.sun.media.jai.codec.ImageCodec, written for this
// project (not the library). Decoding goes through the javax.imageio reader of the format.
package com.sun.media.jai.codec;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Finds image decoders by format name.
 */
public abstract class ImageCodec
{
  private ImageCodec()
  {
  }

  /**
   * A decoder of the named format ("tiff", "bmp", ...) over the stream, or null when no reader of
   * that format is installed. The options are not used.
   */
  public static ImageDecoder createImageDecoder(String name, InputStream src, ImageDecodeParam param)
  {
    Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName(name);
    if (!readers.hasNext())
      return null;
    ImageReader reader = readers.next();
    return () -> {
      try (ImageInputStream in = ImageIO.createImageInputStream(src))
      {
        if (in == null)
          throw new IOException("Cannot read the " + name + " stream");
        reader.setInput(in, true, true);
        return reader.read(0);
      }
      finally
      {
        reader.dispose();
      }
    };
  }
}
