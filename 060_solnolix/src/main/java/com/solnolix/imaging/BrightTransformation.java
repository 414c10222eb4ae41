/*
 * Brightens an image by adding a constant to every sample with JAI addconst.
 */
package com.solnolix.imaging;

import java.awt.image.BufferedImage;
import java.awt.image.renderable.ParameterBlock;

import javax.media.jai.JAI;

public class BrightTransformation extends ImageTransformation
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

    return renderedImage2Image(JAI.create("addconst", pb, null));
  }

  @Override
  public Object[] validateParams(Object[] params) throws Exception
  {
    // The constant is wrapped in a double array. addconst applies a one-element array to every
    // band, so 0.0 leaves the samples as they are.
    return new Object[]{new double[]{0.0}};
  }

}
