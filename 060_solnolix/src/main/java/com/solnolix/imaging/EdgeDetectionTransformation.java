/*
 * Marks edges with JAI gradientmagnitude. It filters the image with two gradient kernels and
 * outputs, for each pixel, the square root of the sum of the squared responses.
 */
package com.solnolix.imaging;

import java.awt.image.BufferedImage;
import java.awt.image.renderable.ParameterBlock;

import javax.media.jai.JAI;
import javax.media.jai.KernelJAI;

public class EdgeDetectionTransformation extends ImageTransformation
{
  @Override
  public BufferedImage transform(BufferedImage inputImage, Object[] params)
      throws Exception
  {
    if (inputImage == null) return inputImage;

    params = validateParams(params);

    ParameterBlock pb = new ParameterBlock();
    pb.addSource(inputImage);
    pb.add(params[0]);
    pb.add(params[1]);

    return renderedImage2Image(JAI.create("gradientmagnitude", pb, null));
  }

  @Override
  public Object[] validateParams(Object[] params) throws Exception
  {
     // Sobel horizontal and vertical masks are the defaults. Callers can pass another pair of
     // KernelJAI masks, and fewer than two entries throw.
     if (params == null)
      return new Object[]{KernelJAI.GRADIENT_MASK_SOBEL_HORIZONTAL,
          KernelJAI.GRADIENT_MASK_SOBEL_VERTICAL};
    else if (params.length < 2)
      throw new Exception("Validation failed");

    return params;
  }
}
