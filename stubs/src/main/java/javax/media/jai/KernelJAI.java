// Stand-in for the Java Advanced Imaging class javax.media.jai.KernelJAI, written for this project (not
// the library).
package javax.media.jai;

/**
 * A convolution kernel: width x height weights, row by row, centred on (width / 2, height / 2).
 */
public class KernelJAI
{
  /** Sobel mask for the change along x. */
  public static final KernelJAI GRADIENT_MASK_SOBEL_HORIZONTAL =
      new KernelJAI(3, 3, new float[]{-1, 0, 1, -2, 0, 2, -1, 0, 1});

  /** Sobel mask for the change along y. */
  public static final KernelJAI GRADIENT_MASK_SOBEL_VERTICAL =
      new KernelJAI(3, 3, new float[]{-1, -2, -1, 0, 0, 0, 1, 2, 1});

  final int _width;
  final int _height;
  final float[] _data;

  KernelJAI(int width, int height, float[] data)
  {
    _width = width;
    _height = height;
    _data = data;
  }
}
