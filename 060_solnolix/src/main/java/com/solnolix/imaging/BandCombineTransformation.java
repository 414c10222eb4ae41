/*
 * Collapses an image into one band as a weighted sum of its bands through JAI BandCombine, with
 * luminance weights as the default.
 */
package com.solnolix.imaging;

import java.awt.image.BufferedImage;

import javax.media.jai.JAI;

public class BandCombineTransformation extends ImageTransformation
{
  @Override
  public BufferedImage transform(BufferedImage inputImage, Object[] params)
      throws Exception
  {
    if (inputImage == null) return inputImage;

    params = validateParams(params);

    // b = 0.071169 * B + 0.71516 * G + 0.212671 * R
    double[][] matrix = new double[][]{{
        ((Double) params[0]).doubleValue(),
        ((Double) params[1]).doubleValue(),
        ((Double) params[2]).doubleValue(),
        ((Double) params[3]).doubleValue()}};

    // JAI expects one matrix column per source band plus a trailing constant, so four entries fit
    // a three-band source. Samples 200, 100 and 50 with the defaults combine to 42.53 + 71.52 +
    // 3.56 = 117.61.
    return renderedImage2Image(JAI.create("BandCombine", inputImage, matrix));
  }

  @Override
  public Object[] validateParams(Object[] params) throws Exception
  {
     if (params == null)
      return new Object[]{new Double(0.212671),
          new Double(0.71516), new Double(0.071169),
          new Double(0.0)};
    else if (params.length < 4)
      throw new Exception("Validation failed");

    return params;
  }

}
