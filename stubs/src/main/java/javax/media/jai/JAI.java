// Stand-in for the Java Advanced Imaging class javax.media.jai.JAI, written for this project (not the
// library). Each operation is computed at once on a BufferedImage with Java2D and Raster code.
package javax.media.jai;

import java.awt.RenderingHints;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;

/**
 * Entry point of the imaging operations.
 */
public final class JAI
{
  private static final JAI _default = new JAI();

  private final TileCache _tileCache = new TileCache();

  private JAI()
  {
  }

  /** The shared instance. */
  public static JAI getDefaultInstance()
  {
    return _default;
  }

  /** The tile cache of this instance. */
  public TileCache getTileCache()
  {
    return _tileCache;
  }

  /**
   * Runs an operation on one argument: a RenderedImage is taken as the source, anything else
   * (the stream of the "stream" operation) as the first parameter.
   */
  public static RenderedImage create(String opName, Object arg)
  {
    ParameterBlock pb = new ParameterBlock();
    if (arg instanceof RenderedImage)
      pb.addSource(arg);
    else
      pb.add(arg);
    return create(opName, pb, null);
  }

  /** Runs an operation on a source and one parameter. */
  public static RenderedImage create(String opName, RenderedImage src, Object param)
  {
    ParameterBlock pb = new ParameterBlock();
    pb.addSource(src);
    pb.add(param);
    return create(opName, pb, null);
  }

  /**
   * Runs an operation on the sources and parameters of the block. The hints are not used. An
   * unknown operation or a wrong parameter throws IllegalArgumentException.
   */
  public static RenderedImage create(String opName, ParameterBlock args, RenderingHints hints)
  {
    return Ops.run(opName, args);
  }
}
