/*
 * Replaces every sample that lies within a low-to-high range by a constant, using JAI threshold.
 * Each bound and the constant are per-band double arrays.
 */
package com.solnolix.imaging;

import java.awt.image.BufferedImage;
import java.awt.image.renderable.ParameterBlock;

import javax.media.jai.JAI;

public class ContrastTransformation extends ImageTransformation
{
  @Override
  public BufferedImage transform(BufferedImage inputImage, Object[] params)
      throws Exception
  {
    if (inputImage == null) return inputImage;

    params = validateParams(params);

    ParameterBlock pb = new ParameterBlock();
    pb.addSource(inputImage); // The source image

    // low, high and replacement constants
    pb.add(params[0]);
    pb.add(params[1]);
    pb.add(params[2]);

    return renderedImage2Image(JAI.create("threshold", pb, null));
  }

  @Override
  public Object[] validateParams(Object[] params) throws Exception
  {
     // The defaults of 0, 0 and 0 only affect samples equal to 0. For example, low {0}, high {50}
     // and constant {0} set every sample from 0 to 50 to 0. Fewer than three entries throw.
     if (params == null)
      return new Object[]{new double[]{0.0}, new double[]{0.0},
          new double[]{0.0}};
    else if (params.length < 3)
      throw new Exception("Validation failed");

    return params;
  }

}
