/*
 * Finds the pixel rectangle that holds the occupied chunks of a space matrix. The inherited
 * vertical and horizontal distributions are each scanned from both ends for the first positive
 * entry. The chunk indices found are then scaled by the chunk height or width into an offset and a
 * length.
 */
package com.solnolix.imaging;

import java.awt.Rectangle;

/**
 * Simple border locator.
 */
public class SimpleBorderLocator extends BorderLocator {
    /**
     * Computes the start offset and the length of the range with non-empty
     * pixel distribution.
     *
     * @param pixelDistribution - pixel distribution
     * @param chunkSize - chunk size
     * @return sizing
     */
    private int[] getSizing(float[] pixelDistribution, int chunkSize) {
        int[] returnArray = new int[2];

        // If no entry is positive, both loops leave tempValue at 0, so an empty distribution
        // yields offset 0 and length 0.
        int tempValue = 0;
        for (int i = 0; i < pixelDistribution.length; i++) {
            if (pixelDistribution[i] > 0) {
                tempValue = i;

                break;
            }
        }

        returnArray[0] = tempValue * chunkSize;

        for (int i = pixelDistribution.length - 1; i >= 0; i--) {
            if (pixelDistribution[i] > 0) {
                // The end is exclusive: entries 0,0,3,5,0 with chunkSize 10 give start 2*10=20,
                // end (3+1)*10=40 and length 20.
                tempValue = i + 1;

                break;
            }
        }

        returnArray[1] = tempValue * chunkSize - returnArray[0];

        return returnArray;
    }

    /** {@inheritDoc} */
    public Rectangle locateBorder(boolean[][] spaceMatrix, int chunkHeight,
                                  int chunkWidth) {
        int[] verticalSizing = getSizing(calculateVerticalDistribution(spaceMatrix),
                chunkHeight);
        int[] horizontalSizing = getSizing(calculateHorizontalDistribution(spaceMatrix),
                chunkWidth);

        // The horizontal sizing supplies x and width, and the vertical sizing supplies y and
        // height.
        return new Rectangle(horizontalSizing[0], verticalSizing[0],
                horizontalSizing[1], verticalSizing[1]);
    }
}
