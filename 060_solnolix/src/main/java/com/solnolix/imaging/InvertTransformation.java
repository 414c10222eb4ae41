/*
 * Inverts every sample of an image with JAI invert and uses no parameters.
 */
package com.solnolix.imaging;

import java.awt.image.BufferedImage;

import javax.media.jai.JAI;

public class InvertTransformation extends ImageTransformation
{
  @Override
  public BufferedImage transform(BufferedImage inputImage, Object[] params)
      throws Exception
  {
    if (inputImage == null) return inputImage;

    return renderedImage2Image(JAI.create("invert", inputImage));
  }

  @Override
  public Object[] validateParams(Object[] params) throws Exception
  {
    // Returns the array unchanged; transform never calls it.
    return params;
  }

}
