/*
 * Resizes an image by separate x and y factors. A 1-bit image that is shrunk or kept at its size
 * goes through JAI SubsampleBinaryToGray, which produces a gray image. Every other case uses JAI
 * scale with no translation and an interpolation chosen by its integer code.
 */
package com.solnolix.imaging;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;

import javax.media.jai.Interpolation;
import javax.media.jai.JAI;
import javax.media.jai.ParameterBlockJAI;

public class ScaleTransformation extends ImageTransformation
{
  private boolean isSubsampleBinaryToGray(RenderedImage inputImage,
                                          Object[] params)
  {
      // Use area averaging for bitone source images when we
      // are not scaling up, i.e. xScale and yScale <= 1.

      return ((inputImage.getColorModel().getPixelSize() == 1) &&
          ((((Float)params[0]).floatValue() <= 1.0) &&
              (((Float)params[1]).floatValue() <= 1.0)));
  }

  @Override
  public BufferedImage transform(BufferedImage inputImage, Object[] params)
      throws Exception
  {
    if (inputImage == null) return inputImage;

    params = validateParams(params);

    if (isSubsampleBinaryToGray(inputImage, params))
    {
      ParameterBlockJAI pb = new ParameterBlockJAI("SubsampleBinaryToGray");
      pb.addSource(inputImage);

      pb.setParameter("xScale", ((Float)params[0]).floatValue());
      pb.setParameter("yScale", ((Float)params[1]).floatValue());

      return renderedImage2Image(JAI.create("SubsampleBinaryToGray", pb, null));
    }
    else
    {
      // Create a scale-operator using parameters passed by user
      ParameterBlockJAI pb = new ParameterBlockJAI("scale");
      pb.addSource(inputImage);

      pb.setParameter("xScale", ((Float)params[0]).floatValue());
      pb.setParameter("yScale", ((Float)params[1]).floatValue());
      pb.setParameter("xTrans", 0.0F);
      pb.setParameter("yTrans", 0.0F);

      // The code becomes an Interpolation here, so an Integer that is not a known JAI
      // interpolation type makes getInstance throw.
      Number num = (Number)params[2];

      pb.setParameter("interpolation",
          Interpolation.getInstance(num.intValue()));
      return renderedImage2Image(JAI.create("scale", pb, null));
    }
  }

  @Override
  public Object[] validateParams(Object[] params) throws Exception
  {
     // null gives 0.5 on both axes with bicubic-2. A single entry scales both axes, so {2.0f}
     // doubles width and height, and two entries get bicubic-2 added. An empty array throws
     // ArrayIndexOutOfBoundsException at the type check, and a non-Float scale or non-Integer code
     // fails validation.
     if (params == null)
      params = new Object[]{new Float(0.5), new Float(0.5),
          new Integer(Interpolation.INTERP_BICUBIC_2)};
    else if (params.length == 1)
      params = new Object[]{params[0], params[0],
      new Integer(Interpolation.INTERP_BICUBIC_2)};
    else if (params.length == 2)
      params = new Object[]{params[0], params[1],
      new Integer(Interpolation.INTERP_BICUBIC_2)};

    if (!(params[0] instanceof Float && params[1] instanceof Float
        && params[2] instanceof Integer))
      throw new Exception("Validation failed");

    return params;
  }

}
