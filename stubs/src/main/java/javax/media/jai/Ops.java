// Stand-in helper for the Java Advanced Imaging package javax.media.jai, written for this project (not
// the library): the operations behind JAI.create, done on BufferedImage with Java2D and Raster code.
package javax.media.jai;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Locale;

import javax.imageio.ImageIO;

final class Ops
{
  /** A function on one sample of a band. */
  private interface SampleFunction
  {
    double apply(int band, double value);
  }

  private Ops()
  {
  }

  static RenderedImage run(String opName, ParameterBlock pb)
  {
    String op = opName.toLowerCase(Locale.ROOT);
    if (op.equals("stream"))
      return decode(pb.getObjectParameter(0));
    if (pb.getNumSources() == 0)
      throw new IllegalArgumentException(opName + ": no source image");
    BufferedImage src = toBuffered(pb.getRenderedSource(0));

    switch (op)
    {
      case "invert":
      {
        // Unsigned samples become high - v, signed ones -v.
        double[][] range = ranges(src.getSampleModel());
        return map(src, (b, v) -> range[0][b] == 0 ? range[1][b] - v : -v);
      }
      case "binarize":
        return binarize(src, ((Number) pb.getObjectParameter(0)).doubleValue());
      case "bandcombine":
        return bandCombine(src, (double[][]) pb.getObjectParameter(0));
      case "crop":
        return crop(src, pb.getFloatParameter(0), pb.getFloatParameter(1), pb.getFloatParameter(2),
            pb.getFloatParameter(3));
      case "threshold":
      {
        double[] low = doubles(pb, 0), high = doubles(pb, 1), value = doubles(pb, 2);
        return map(src, (b, v) -> v >= pick(low, b) && v <= pick(high, b) ? pick(value, b) : v);
      }
      case "addconst":
      {
        double[] add = doubles(pb, 0);
        return map(src, (b, v) -> v + pick(add, b));
      }
      case "gradientmagnitude":
        return gradientMagnitude(src, (KernelJAI) pb.getObjectParameter(0),
            (KernelJAI) pb.getObjectParameter(1));
      case "rotate":
        return affine(src, AffineTransform.getRotateInstance(pb.getFloatParameter(2),
            pb.getFloatParameter(0), pb.getFloatParameter(1)), pb.getObjectParameter(3));
      case "scale":
      {
        float sx = pb.getFloatParameter(0), sy = pb.getFloatParameter(1);
        if (sx <= 0 || sy <= 0)
          throw new IllegalArgumentException("scale: factors must be positive");
        return affine(src, new AffineTransform(sx, 0, 0, sy, pb.getFloatParameter(2),
            pb.getFloatParameter(3)), pb.getObjectParameter(4));
      }
      case "subsamplebinarytogray":
        return subsampleBinaryToGray(src, pb.getFloatParameter(0), pb.getFloatParameter(1));
      default:
        throw new IllegalArgumentException("Unknown operation: " + opName);
    }
  }

  /** The image as a BufferedImage whose raster starts at (0, 0). */
  static BufferedImage toBuffered(RenderedImage image)
  {
    if (image instanceof BufferedImage)
      return (BufferedImage) image;
    Raster data = image.getData();
    WritableRaster raster = data.createCompatibleWritableRaster(image.getWidth(), image.getHeight());
    raster.setRect(-data.getMinX(), -data.getMinY(), data);
    ColorModel cm = image.getColorModel();
    return new BufferedImage(cm, raster, cm.isAlphaPremultiplied(), null);
  }

  private static RenderedImage decode(Object stream)
  {
    try
    {
      BufferedImage image = ImageIO.read((InputStream) stream);
      if (image == null)
        throw new IllegalArgumentException("stream: no decoder recognises the data");
      return image;
    }
    catch (IOException ex)
    {
      throw new UncheckedIOException(ex);
    }
  }

  private static double[] doubles(ParameterBlock pb, int index)
  {
    Object value = pb.getObjectParameter(index);
    if (!(value instanceof double[]) || ((double[]) value).length == 0)
      throw new IllegalArgumentException("Parameter " + index + " must be a non-empty double[]");
    return (double[]) value;
  }

  /** The entry of a band; a shorter array gives its first entry to the other bands. */
  private static double pick(double[] values, int band)
  {
    return band < values.length ? values[band] : values[0];
  }

  /** Lowest and highest sample of each band, as {low[], high[]}. */
  private static double[][] ranges(SampleModel sm)
  {
    int bands = sm.getNumBands(), type = sm.getDataType();
    double[][] r = new double[2][bands];
    for (int b = 0; b < bands; b++)
    {
      if (type == DataBuffer.TYPE_FLOAT || type == DataBuffer.TYPE_DOUBLE)
      {
        r[0][b] = -Double.MAX_VALUE;
        r[1][b] = Double.MAX_VALUE;
      }
      else if (type == DataBuffer.TYPE_SHORT)
      {
        r[0][b] = Short.MIN_VALUE;
        r[1][b] = Short.MAX_VALUE;
      }
      else if (type == DataBuffer.TYPE_INT && sm instanceof ComponentSampleModel)
      {
        r[0][b] = Integer.MIN_VALUE;
        r[1][b] = Integer.MAX_VALUE;
      }
      else
        r[1][b] = (1L << sm.getSampleSize(b)) - 1;
    }
    return r;
  }

  /** Rounds (for integral samples) and clamps a value into [low, high]. */
  private static double fit(double v, double low, double high, boolean integral)
  {
    if (integral)
      v = Math.rint(v);
    return Math.max(low, Math.min(high, v));
  }

  private static boolean integral(SampleModel sm)
  {
    return sm.getDataType() != DataBuffer.TYPE_FLOAT && sm.getDataType() != DataBuffer.TYPE_DOUBLE;
  }

  /** Applies the function to every sample and gives an image of the source's layout. */
  private static BufferedImage map(BufferedImage src, SampleFunction f)
  {
    WritableRaster in = src.getRaster();
    WritableRaster out = in.createCompatibleWritableRaster();
    SampleModel sm = in.getSampleModel();
    double[][] range = ranges(sm);
    boolean integral = integral(sm);
    int w = in.getWidth(), bands = in.getNumBands();
    double[] row = null;
    for (int y = 0; y < in.getHeight(); y++)
    {
      row = in.getPixels(0, y, w, 1, row);
      for (int i = 0; i < row.length; i++)
      {
        int b = i % bands;
        row[i] = fit(f.apply(b, row[i]), range[0][b], range[1][b], integral);
      }
      out.setPixels(0, y, w, 1, row);
    }
    return new BufferedImage(src.getColorModel(), out, src.isAlphaPremultiplied(), null);
  }

  /**
   * A copy of the rectangle (x, y, width, height) of the image; the rectangle must be non-empty
   * and lie inside the image.
   */
  private static BufferedImage crop(BufferedImage src, float x, float y, float width, float height)
  {
    int x0 = Math.round(x), y0 = Math.round(y), w = Math.round(width), h = Math.round(height);
    if (w <= 0 || h <= 0 || x0 < 0 || y0 < 0 || x0 + w > src.getWidth() || y0 + h > src.getHeight())
      throw new IllegalArgumentException("crop: the rectangle must be non-empty and inside the image");
    WritableRaster out = src.getRaster().createCompatibleWritableRaster(w, h);
    out.setRect(src.getRaster().createChild(x0, y0, w, h, 0, 0, null));
    return new BufferedImage(src.getColorModel(), out, src.isAlphaPremultiplied(), null);
  }

  /** Band 0 (the only band of a grey image) at or above the threshold gives 1, else 0. */
  private static BufferedImage binarize(BufferedImage src, double threshold)
  {
    Raster in = src.getRaster();
    int w = src.getWidth();
    BufferedImage dst = new BufferedImage(w, src.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
    WritableRaster out = dst.getRaster();
    double[] row = null;
    int[] bits = new int[w];
    for (int y = 0; y < src.getHeight(); y++)
    {
      row = in.getSamples(0, y, w, 1, 0, row);
      for (int x = 0; x < w; x++)
        bits[x] = row[x] >= threshold ? 1 : 0;
      out.setSamples(0, y, w, 1, 0, bits);
    }
    return dst;
  }

  /**
   * Each matrix row gives one output band: the weighted sum of the source bands plus the row's
   * last entry. A row shorter than bands + 1 leaves the last source bands (an alpha band) out.
   */
  private static BufferedImage bandCombine(BufferedImage src, double[][] matrix)
  {
    Raster in = src.getRaster();
    int bands = in.getNumBands(), outBands = matrix.length;
    for (double[] m : matrix)
      if (m.length < 1 || m.length - 1 > bands)
        throw new IllegalArgumentException("BandCombine: a row needs at most " + (bands + 1)
            + " entries");
    SampleModel sm = in.getSampleModel();
    int type = sm instanceof ComponentSampleModel ? sm.getDataType() : DataBuffer.TYPE_BYTE;
    BufferedImage dst = newImage(src.getWidth(), src.getHeight(), outBands, type);
    WritableRaster out = dst.getRaster();
    double[][] range = ranges(out.getSampleModel());
    boolean integral = integral(out.getSampleModel());
    double[] pixel = null, result = new double[outBands];
    for (int y = 0; y < src.getHeight(); y++)
      for (int x = 0; x < src.getWidth(); x++)
      {
        pixel = in.getPixel(x, y, pixel);
        for (int r = 0; r < outBands; r++)
        {
          double[] m = matrix[r];
          double sum = m[m.length - 1];
          for (int b = 0; b < m.length - 1; b++)
            sum += m[b] * pixel[b];
          result[r] = fit(sum, range[0][r], range[1][r], integral);
        }
        out.setPixel(x, y, result);
      }
    return dst;
  }

  /** An image of 1 to 4 bands (grey, grey + alpha, RGB, RGB + alpha) of the given data type. */
  private static BufferedImage newImage(int w, int h, int bands, int dataType)
  {
    if (bands < 1 || bands > 4)
      throw new IllegalArgumentException("Unsupported number of bands: " + bands);
    boolean alpha = bands == 2 || bands == 4;
    ColorModel cm = new ComponentColorModel(
        ColorSpace.getInstance(bands < 3 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB), alpha, false,
        alpha ? Transparency.TRANSLUCENT : Transparency.OPAQUE, dataType);
    return new BufferedImage(cm, cm.createCompatibleWritableRaster(w, h), false, null);
  }

  /**
   * Convolves each band with both kernels and keeps sqrt(h * h + v * v). The image keeps its size;
   * at the edges the nearest source pixels stand in for those outside.
   */
  private static BufferedImage gradientMagnitude(BufferedImage src, KernelJAI kh, KernelJAI kv)
  {
    WritableRaster in = src.getRaster();
    WritableRaster out = in.createCompatibleWritableRaster();
    SampleModel sm = in.getSampleModel();
    double[][] range = ranges(sm);
    boolean integral = integral(sm);
    int w = in.getWidth(), h = in.getHeight();
    double[] plane = null, result = new double[w * h];
    for (int b = 0; b < in.getNumBands(); b++)
    {
      plane = in.getSamples(0, 0, w, h, b, plane);
      for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++)
        {
          double gh = convolve(plane, w, h, x, y, kh), gv = convolve(plane, w, h, x, y, kv);
          result[y * w + x] = fit(Math.sqrt(gh * gh + gv * gv), range[0][b], range[1][b], integral);
        }
      out.setSamples(0, 0, w, h, b, result);
    }
    return new BufferedImage(src.getColorModel(), out, src.isAlphaPremultiplied(), null);
  }

  private static double convolve(double[] plane, int w, int h, int x, int y, KernelJAI k)
  {
    double sum = 0;
    for (int j = 0; j < k._height; j++)
    {
      int sy = Math.max(0, Math.min(h - 1, y + j - k._height / 2));
      for (int i = 0; i < k._width; i++)
      {
        int sx = Math.max(0, Math.min(w - 1, x + i - k._width / 2));
        sum += k._data[j * k._width + i] * plane[sy * w + sx];
      }
    }
    return sum;
  }

  /**
   * Maps the image through the transform. The result holds the whole transformed image, moved so
   * that its bounds start at (0, 0); areas outside the source are zero. A missing interpolation
   * means nearest neighbour.
   */
  private static BufferedImage affine(BufferedImage src, AffineTransform at, Object interpolation)
  {
    int type = interpolation instanceof Interpolation ? ((Interpolation) interpolation)._affineType
        : AffineTransformOp.TYPE_NEAREST_NEIGHBOR;
    Rectangle2D r = at.createTransformedShape(
        new Rectangle2D.Double(0, 0, src.getWidth(), src.getHeight())).getBounds2D();
    long x0 = Math.round(r.getMinX()), y0 = Math.round(r.getMinY());
    int w = (int) Math.max(1, Math.round(r.getMaxX()) - x0);
    int h = (int) Math.max(1, Math.round(r.getMaxY()) - y0);
    AffineTransform t = AffineTransform.getTranslateInstance(-x0, -y0);
    t.concatenate(at);

    BufferedImage dst;
    ColorModel cm = src.getColorModel();
    if (cm instanceof IndexColorModel && type != AffineTransformOp.TYPE_NEAREST_NEIGHBOR)
      // Interpolated palette indices mean nothing, so colours are interpolated instead.
      dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    else
      dst = new BufferedImage(cm, src.getRaster().createCompatibleWritableRaster(w, h),
          src.isAlphaPremultiplied(), null);
    return new AffineTransformOp(t, type).filter(src, dst);
  }

  /**
   * Shrinks a one-bit image into an 8-bit grey one: each output pixel is the mean grey of the
   * source pixels its area covers.
   */
  private static BufferedImage subsampleBinaryToGray(BufferedImage src, float sx, float sy)
  {
    if (src.getColorModel().getPixelSize() != 1 || src.getRaster().getNumBands() != 1)
      throw new IllegalArgumentException("SubsampleBinaryToGray: source must be a one-bit image");
    if (sx <= 0 || sx > 1 || sy <= 0 || sy > 1)
      throw new IllegalArgumentException("SubsampleBinaryToGray: factors must be in (0, 1]");
    ColorModel cm = src.getColorModel();
    int[] grey = {luminance(cm.getRGB(0)), luminance(cm.getRGB(1))};
    Raster in = src.getRaster();
    int sw = src.getWidth(), sh = src.getHeight();
    int w = Math.max(1, Math.round(sw * sx)), h = Math.max(1, Math.round(sh * sy));
    BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
    WritableRaster out = dst.getRaster();
    for (int y = 0; y < h; y++)
    {
      int ya = Math.min(sh - 1, (int) (y / sy)), yb = Math.max(ya + 1, Math.min(sh, (int) ((y + 1) / sy)));
      for (int x = 0; x < w; x++)
      {
        int xa = Math.min(sw - 1, (int) (x / sx)), xb = Math.max(xa + 1, Math.min(sw, (int) ((x + 1) / sx)));
        int[] box = in.getSamples(xa, ya, xb - xa, yb - ya, 0, (int[]) null);
        int n = (xb - xa) * (yb - ya), ones = 0;
        for (int i = 0; i < n; i++)
          ones += box[i];
        out.setSample(x, y, 0, Math.round((ones * grey[1] + (n - ones) * grey[0]) / (float) n));
      }
    }
    return dst;
  }

  private static int luminance(int rgb)
  {
    return Math.round(0.299f * ((rgb >> 16) & 0xff) + 0.587f * ((rgb >> 8) & 0xff)
        + 0.114f * (rgb & 0xff));
  }
}
