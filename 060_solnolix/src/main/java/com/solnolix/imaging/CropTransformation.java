/*
 * Cuts a caller-supplied rectangle out of an image with JAI crop. There are no defaults, so
 * AutoCropTransformation and other callers must always pass the rectangle.
 */
package com.solnolix.imaging;

import java.awt.image.BufferedImage;
import java.awt.image.renderable.ParameterBlock;

import javax.media.jai.JAI;

public class CropTransformation extends ImageTransformation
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
    pb.add(params[2]);
    pb.add(params[3]);

    // JAI throws when the rectangle does not lie inside the source bounds.
    return renderedImage2Image(JAI.create("crop", pb, null));
  }

  @Override
  public Object[] validateParams(Object[] params) throws Exception
  {
     // x, y, width and height as Float; null or fewer than four entries throws.
     if (params == null || params.length < 4)
      throw new Exception("Validation failed");

    return params;
  }

}
