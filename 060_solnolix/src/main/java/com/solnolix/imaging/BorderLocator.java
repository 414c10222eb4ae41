/*
 * Base for strategies that turn a grid of detailed chunks into a crop rectangle, given the chunk
 * height and width. It also provides helpers that count the set cells in each column and each row.
 */
package com.solnolix.imaging;

import java.awt.Rectangle;

public abstract class BorderLocator
{
  public abstract Rectangle locateBorder(boolean[][] spaceMatrix,
                                         int chunkHeight, int chunkWidth);

  /**
   * Returns one value per column, derived from the number of true cells in that column. Every row
   * must be as long as row 0, and an empty matrix throws ArrayIndexOutOfBoundsException.
   */
  protected float[] calculateHorizontalDistribution(boolean[][] spaceMatrix)
  {
    int gridHeight = spaceMatrix.length;
    int gridWidth = spaceMatrix[0].length;

    int[] tempCount = new int[gridWidth];
    float[] widthDist = new float[gridWidth];

    for (int iWidth = 0; iWidth < gridWidth; iWidth++)
    {
      for (int iHeight = 0; iHeight < gridHeight; iHeight++)
      {
        if (spaceMatrix[iHeight][iWidth]) tempCount[iWidth]++;
      }
    }

    for (int i = 0; i < gridWidth; i++)
    {
      widthDist[i] = (float) tempCount[i] / gridWidth;
    }
    return widthDist;
  }

  /**
   * Works like the column helper, but counts the true cells across each row, giving one value per
   * row.
   */
  protected float[] calculateVerticalDistribution(boolean[][] spaceMatrix)
  {
    int gridHeight = spaceMatrix.length;
    int gridWidth = spaceMatrix[0].length;

    int[] tempCount = new int[gridHeight];
    float[] heightDist = new float[gridHeight];

    for (int iHeight = 0; iHeight < gridHeight; iHeight++)
    {
      for (int iWidth = 0; iWidth < gridWidth; iWidth++)
      {
        if (spaceMatrix[iHeight][iWidth]) tempCount[iHeight]++;
      }
    }

    for (int i = 0; i < gridHeight; i++)
    {
      heightDist[i] = (float) tempCount[i] / gridHeight;
    }
    return heightDist;
  }
}
