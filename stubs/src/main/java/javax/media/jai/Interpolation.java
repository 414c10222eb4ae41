// Stand-in for the Java Advanced Imaging class javax.media.jai.Interpolation, written for this project
// (not the library). It maps the type codes onto the interpolations of java.awt.image.AffineTransformOp.
package javax.media.jai;

import java.awt.image.AffineTransformOp;

/**
 * Interpolation used by the geometric operations.
 */
public class Interpolation
{
  private static final int INTERP_NEAREST = 0;
  private static final int INTERP_BILINEAR = 1;
  private static final int INTERP_BICUBIC = 2;

  /** Bicubic interpolation (type code 3). */
  public static final int INTERP_BICUBIC_2 = 3;

  /** The AffineTransformOp interpolation type. */
  final int _affineType;

  private Interpolation(int affineType)
  {
    _affineType = affineType;
  }

  /**
   * Gives the interpolation of a type code: 0 nearest neighbour, 1 bilinear, 2 and 3 bicubic. Any
   * other code throws IllegalArgumentException.
   */
  public static Interpolation getInstance(int type)
  {
    switch (type)
    {
      case INTERP_NEAREST:
        return new Interpolation(AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
      case INTERP_BILINEAR:
        return new Interpolation(AffineTransformOp.TYPE_BILINEAR);
      case INTERP_BICUBIC:
      case INTERP_BICUBIC_2:
        return new Interpolation(AffineTransformOp.TYPE_BICUBIC);
      default:
        throw new IllegalArgumentException("Unknown interpolation type: " + type);
    }
  }
}
