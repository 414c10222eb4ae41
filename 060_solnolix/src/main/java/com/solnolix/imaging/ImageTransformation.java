/*
 * Base for the imaging operations. transform applies the operation, validateParams fills in
 * defaults or rejects a short array, and renderedImage2Image turns a JAI result into a
 * BufferedImage.
 */
package com.solnolix.imaging;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;

import javax.media.jai.RenderedImageAdapter;

public abstract class ImageTransformation
{
  public static BufferedImage renderedImage2Image(RenderedImage image)
  {
    // getAsBufferedImage renders the whole image, so the JAI operation chain is computed here.
    RenderedImageAdapter adapter = new RenderedImageAdapter(image);
    return adapter.getAsBufferedImage();
  }

  public abstract BufferedImage transform(BufferedImage inputImage,
                                          Object[] params)
      throws Exception;

  public abstract Object[] validateParams(Object[] params)
      throws Exception;
}
