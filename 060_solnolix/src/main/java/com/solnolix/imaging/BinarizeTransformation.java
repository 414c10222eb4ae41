/*
 * Turns an image into a bilevel one with JAI binarize. Samples at or above the threshold become 1
 * and all others 0, with 175 as the default threshold.
 */
package com.solnolix.imaging;

import java.awt.image.BufferedImage;
import java.awt.image.renderable.ParameterBlock;

import javax.media.jai.JAI;

public class BinarizeTransformation extends ImageTransformation
{
  @Override
  public BufferedImage transform(BufferedImage inputImage, Object[] params)
      throws Exception
  {
    if (inputImage == null) return inputImage;

    params = validateParams(params);

    ParameterBlock pb = new ParameterBlock();
    pb.addSource(inputImage); // The source image

    pb.add(params[0]);

    return renderedImage2Image(JAI.create("binarize", inputImage, params[0]));
  }

  @Override
  public Object[] validateParams(Object[] params) throws Exception
  {
     // null gives the threshold 175.0. An empty array is rejected, and entries after the first are
     // ignored.
     if (params == null)
      return new Object[]{new Double(175)};
    else if (params.length < 1)
      throw new Exception("Validation failed");

    return params;
  }

}
