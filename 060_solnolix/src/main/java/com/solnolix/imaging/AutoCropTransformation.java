/*
 * Crops away the border regions of an image that hold little detail. A bilevel edge map is built
 * from the input, cut into fixed-size chunks, and each chunk is marked true when its share of
 * non-zero samples exceeds the threshold. The resulting boolean grid goes to a BorderLocator, and
 * its rectangle crops the original image. A failure inside the crop pipeline is logged and the
 * unmodified input is returned.
 */
package com.solnolix.imaging;

import com.solnolix.resource.Resource;
import com.solnolix.util.log.Logger;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;

import javax.media.jai.JAI;

public class AutoCropTransformation extends ImageTransformation
{
  /**
   * Integer division drops any partial chunk at the right and bottom edges: a 100x65 image with
   * 30x30 chunks gives a 2x3 grid, so columns 90-99 and rows 60-64 are never examined. A zero
   * chunk size throws ArithmeticException.
   */
  private boolean[][] calculateSpaceMatrix(final RenderedImage inputImage,
                                           final int chunkWidth,
                                           final int chunkHeight,
                                           final float thresholdValue)
  {
    // calculating grid size
    int gridHeight = inputImage.getHeight() / chunkHeight;
    int gridWidth = inputImage.getWidth() / chunkWidth;

    Raster imageRaster = null;
    boolean[][] spaceMatrix = new boolean[gridHeight][gridWidth];

    for (int iHeight = 0; iHeight < gridHeight; iHeight++)
    {
      for (int iWidth = 0; iWidth < gridWidth; iWidth++)
      {
        // Matrix cell [iHeight][iWidth] covers the pixel rectangle starting at (chunkWidth*iWidth,
        // chunkHeight*iHeight).
        imageRaster = inputImage.getData(new Rectangle(chunkWidth * iWidth,
            chunkHeight * iHeight, chunkWidth, chunkHeight));
        spaceMatrix[iHeight][iWidth] = isAboveThreshold(imageRaster,
            thresholdValue);
        imageRaster = null;
      }
    }
    return spaceMatrix;
  }

  private BufferedImage cropImage(final BufferedImage inputImage,
                                  final float threshold, final int chunkWidth,
                                  final int chunkHeight,
                                  final BorderLocator borderLocator)
  {
    try
    {
      BufferedImage mapImage = null;

      // binarize works on a single band, so multi-bit images are reduced to one gray band and then
      // to bilevel before edge detection. A 1-bit image is already bilevel and goes straight to
      // detectEdge.
      if (inputImage.getColorModel().getPixelSize() > 1)
      {
        final int numBands =
            inputImage.getSampleModel().getNumBands();

        if (numBands > 1)
        {
          mapImage = ImageProcessor.instance().bandCombine(inputImage, null);
          mapImage = ImageProcessor.instance().binarize(mapImage, null);
        }
        else
          mapImage = ImageProcessor.instance().binarize(inputImage, null);

        mapImage = ImageProcessor.instance().detectEdge(mapImage, null);
      }
      else
      {
        mapImage = ImageProcessor.instance().detectEdge(inputImage, null);
      }

      // Generate Binary matrix
      boolean[][] spaceMatrix = calculateSpaceMatrix(mapImage, chunkWidth,
          chunkHeight, threshold);
      // Calculate cropping area.
      Rectangle cropLocation = borderLocator.locateBorder(spaceMatrix, chunkHeight,
          chunkWidth);
      // The crop is applied to inputImage rather than the edge map, so the result keeps the source
      // pixels.
      mapImage = ImageProcessor.instance().crop(inputImage,
          new Object[]{
              new Float(cropLocation.getX()),
              new Float(cropLocation.getY()),
              new Float(cropLocation.getWidth()),
              new Float(cropLocation.getHeight())}
          );

      // Once the crop has been rendered, the tile cache is emptied and its capacity lowered,
      // undoing the larger capacity set in transform.
      JAI.getDefaultInstance().getTileCache().flush();
      JAI.getDefaultInstance().getTileCache().setMemoryCapacity(5120000L);

      return mapImage;
    }
    catch (Exception e)
    {
      Logger.log(3, this, Resource.ERROR_GENERAL.getValue(), e);
    }

    return inputImage;
  }

  /**
   * Every sample of every band counts. A 30x30 single-band chunk has 900 samples, so at the
   * default threshold of 0.03, 27 non-zero samples give exactly 0.03 and return false, while 28
   * return true.
   */
  private boolean isAboveThreshold(final Raster imageRaster,
                                   final float thresholdValue)
  {
    int colorCount = 0;

    int useWidth = imageRaster.getWidth();
    int useHeight = imageRaster.getHeight();

    // Collect all pixels
    int[] pixelArray = imageRaster.getPixels(imageRaster.getMinX(),
        imageRaster.getMinY(), useWidth, useHeight, (int[]) null);

    for (int i = 0; i < pixelArray.length; i++)
    {
      // Count non-zero samples
      if (pixelArray[i] > 0) colorCount++;
    }
    return ((float) colorCount / pixelArray.length) > thresholdValue;
  }

  @Override
  public BufferedImage transform(BufferedImage inputImage, Object[] params)
      throws Exception
  {
    if (inputImage == null) return inputImage;

    params = validateParams(params);

    JAI.getDefaultInstance().getTileCache().setMemoryCapacity(16777216L);

    float thresholdValue = ( (Float) params[0]).floatValue();
    int chunkWidth = ((Integer) params[1]).intValue();
    int chunkHeight = ((Integer) params[2]).intValue();
    BorderLocator borderLocator = (BorderLocator) params[3];

    return cropImage(inputImage, thresholdValue, chunkWidth,
        chunkHeight, borderLocator);
  }

  @Override
  public Object[] validateParams(Object[] params) throws Exception
  {
    // null selects threshold 0.03, 30x30 chunks and a SimpleBorderLocator. Wrong element types
    // fail later with ClassCastException in transform, before the logging catch in cropImage is
    // reached.
    if (params == null)
      return new Object[]{new Float(0.03), new Integer(30),
          new Integer(30), new SimpleBorderLocator()};
    else if (params.length < 4)
      throw new Exception("Validation failed");

    return params;
  }

}
