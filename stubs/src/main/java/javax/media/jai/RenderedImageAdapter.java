// Stand-in for the Java Advanced Imaging class javax.media.jai.RenderedImageAdapter, written for this
// project (not the library).
package javax.media.jai;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;

/**
 * Wraps a RenderedImage.
 */
public class RenderedImageAdapter
{
  private final RenderedImage _image;

  /** Wraps the image. */
  public RenderedImageAdapter(RenderedImage image)
  {
    if (image == null)
      throw new IllegalArgumentException("image is null");
    _image = image;
  }

  /** The image as a BufferedImage with its origin at (0, 0). */
  public BufferedImage getAsBufferedImage()
  {
    return Ops.toBuffered(_image);
  }
}
