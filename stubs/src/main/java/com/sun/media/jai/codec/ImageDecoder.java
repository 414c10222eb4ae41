// Stand-in for the Java Advanced Imaging interface com.sun.media.jai.codec.ImageDecoder, written for
// this project (not the library).
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;

/**
 * Decodes an image from a stream.
 */
public interface ImageDecoder
{
  /** Decodes the first image (page) of the stream. */
  RenderedImage decodeAsRenderedImage() throws IOException;
}
