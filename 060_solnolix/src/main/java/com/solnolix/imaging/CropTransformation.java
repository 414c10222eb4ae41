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

    return renderedImage2Image(JAI.create("threshold", pb, null));
  }

  @Override
  public Object[] validateParams(Object[] params) throws Exception
  {
     // Null gives three one-element zero arrays. Any array of three or more entries passes
     // unchecked, and only the first three are added to the block.
     if (params == null)
      return new Object[]{new double[]{0.0}, new double[]{0.0},
          new double[]{0.0}};
    else if (params.length < 3)
      throw new Exception("Validation failed");

    return params;
  }

}
