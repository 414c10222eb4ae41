/*
 * Rotates an image with JAI rotate about an origin point by an angle in radians, using the given
 * interpolation.
 */
package com.solnolix.imaging;

import java.awt.image.BufferedImage;
import java.awt.image.renderable.ParameterBlock;

import javax.media.jai.Interpolation;
import javax.media.jai.JAI;

public class RotateTransformation extends ImageTransformation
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

    return renderedImage2Image(JAI.create("rotate", pb, null));
  }

  @Override
  public Object[] validateParams(Object[] params) throws Exception
  {
     // null gives origin (0, 0), angle 0 and bicubic-2 interpolation, and a three-entry array gets
     // bicubic-2 appended. Fewer than three entries throw, while longer arrays pass through and
     // only their first four entries are used.
     if (params == null)
      params = new Object[]{new Float(0), new Float(0),
          new Float(0), Interpolation.getInstance(Interpolation.INTERP_BICUBIC_2)};
    else if (params.length == 3)
      params = new Object[]{params[0], params[1], params[2],
      Interpolation.getInstance(Interpolation.INTERP_BICUBIC_2)};
    else if (params.length < 3)
      throw new Exception("Validation failed");

    // Every accepted array reaches this type check, so Double or Integer values for the origin or
    // angle are rejected here rather than by JAI.
    if (!(params[0] instanceof Float && params[1] instanceof Float
        && params[2] instanceof Float && params[3] instanceof Interpolation))
      throw new Exception("Validation failed");

    return params;
  }

}
