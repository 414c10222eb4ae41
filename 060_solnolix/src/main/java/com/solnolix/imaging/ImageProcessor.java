/*
 * Provides a lazily built singleton that registers itself as a loadable unit and also acts as the
 * default image handler. The constructor configures the unit, registers it with the shared unit
 * loader using the plugin path and a jar pattern under the libs path, and runs the load. Handlers
 * given to add are kept by name in insertion order, alongside class-name and display-name pairs
 * for selection. Loading unwraps optional zip or gzip compression and picks a handler by key,
 * falling back to ImageIO.
 */
package com.solnolix.imaging;

import com.solnolix.config.SystemConfig;
import com.solnolix.ext.ExtUtils;
import com.solnolix.ext.ExtensionModule;
import com.solnolix.ext.loader.SharedUnitLoader;
import com.solnolix.ext.loader.Unit;
import com.solnolix.ext.loader.UnitLoader;
import com.solnolix.imaging.handler.ImageHandler;
import com.solnolix.resource.Resource;
import com.solnolix.util.KeyValue;
import com.solnolix.util.log.Logger;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

/**
 * Image processor. Loads image handlers and provides image transformations.
 */
public class ImageProcessor extends Unit<ImageHandler> implements ImageHandler
{
  public static final int PREVIEW_WIDTH = 200;
  public static final int PREVIEW_HEIGHT = 200;
  public static final int MAX_WIDTH = 800;
  public static final int MAX_HEIGHT = 600;

  private static final String CLASS_PATH =
      "com.solnolix.imaging.handler";

  /**
   * LinkedHashMap keeps handlers in the order add received them, which getList preserves.
   */
  private Map<String, ImageHandler> _objects =
      new LinkedHashMap<String, ImageHandler>();
  private List<KeyValue> _select = new ArrayList<KeyValue>();

  /**
   * volatile lets the double-checked creation in instance publish a fully built object to other
   * threads.
   */
  private volatile static ImageProcessor _instance;

  /**
   * Compression codes for loadImage. Each value is also the index of its label in COMP_METHODS.
   */
  public static final int NO_COMPRESSION = 0;
  public static final int ZIP_COMPRESSION = 1;
  public static final int GZIP_COMPRESSION = 2;

  public static final String[] COMP_METHODS = new String[]{
      "No Additional Compression", "Zip", "GZip"};

  /**
   * Tests if the specified Image has alpha channel.
   *
   * @param image an image
   * @return true - if the specified Image has alpha channel, false - otherwise
   */
  public static boolean hasAlpha(Image image)
  {
    // A BufferedImage exposes its colour model directly. Any other Image is sampled by grabbing
    // its top-left pixel with forceRGB false, so the source colour model is reported; an
    // interrupted grab counts as no alpha.
    if (image instanceof BufferedImage)
    {
      BufferedImage bimage = (BufferedImage) image;

      return bimage.getColorModel().hasAlpha();
    }

    PixelGrabber pg = new PixelGrabber(image, 0, 0, 1, 1, false);

    try
    {
      pg.grabPixels();
    }
    catch (InterruptedException ie)
    {
      return false;
    }

    ColorModel cm = pg.getColorModel();

    return cm.hasAlpha();
  }

  /**
   * Instance.
   *
   * @return singleton
   */
  public static ImageProcessor instance()
  {
    // The unlocked check skips locking once the instance exists. The second check inside the lock
    // keeps two threads that both saw null from building two processors.
    if (_instance == null)
    {
      synchronized (ImageProcessor.class)
      {
        if (_instance == null)
          _instance = new ImageProcessor();
      }
    }

    return _instance;
  }

  private ImageProcessor()
  {
    setObjClass(ImageHandler.class);
    setClassPath(CLASS_PATH);
    setSingleton(true);

    UnitLoader unitLoader = SharedUnitLoader.instance();

    String path = SystemConfig.instance().getPluginsPath();
    // *.jar is appended directly, with no separator added between the libs path and the pattern.
    String jarPath = SystemConfig.instance().getLibsPath() + "*.jar";

    unitLoader.register(this, path, jarPath);

    Collection<Unit<?>> units = new ArrayList<Unit<?>>();
    units.add(this);
    unitLoader.load(units, null);
  }

  public void add(String name, final Object object)
  {
    // The cast runs before anything is stored, so a non-handler throws ClassCastException and
    // leaves both collections unchanged. The select entry uses the class name, not the given name.
    _objects.put(name, (ImageHandler) object);
    _select.add(new KeyValue(object.getClass().getName(),
        ((ImageHandler) object).getDisplayName()));
  }

  public void addWithoutLicense(String name, final Object object)
  {
  }

  public boolean allowLoadAll()
  {
    return false;
  }

  public BufferedImage autoCrop(BufferedImage image, Object[] params)
      throws Exception
  {
    return new AutoCropTransformation().transform(image, params);
  }

  public BufferedImage bandCombine(BufferedImage image, Object[] params)
      throws Exception
  {
    return new BandCombineTransformation().transform(image, params);
  }

  public BufferedImage binarize(BufferedImage image, Object[] params)
      throws Exception
  {
    return new BinarizeTransformation().transform(image, params);
  }

  /**
   * bright and invert take no parameters and use the transformation defaults.
   */
  public BufferedImage bright(BufferedImage image)
      throws Exception
  {
    return new BrightTransformation().transform(image, null);
  }

  public boolean canBeLoadedAgain()
  {
    return false;
  }

  @Override
  public int compareTo(ExtensionModule ext)
  {
    return ExtUtils.compareTo(this, ext);
  }

  public BufferedImage contrast(BufferedImage image, Object[] params)
      throws Exception
  {
    return new ContrastTransformation().transform(image, params);
  }

  public BufferedImage crop(BufferedImage image, Object[] params)
      throws Exception
  {
    return new CropTransformation().transform(image, params);
  }

  public BufferedImage detectEdge(BufferedImage image, Object[] params)
      throws Exception
  {
    return new EdgeDetectionTransformation().transform(image, params);
  }

  public void finishLoad(UnitLoader loader)
  {
  }

  public void free()
  {
    _objects.clear();
    _select.clear();
  }

  public String getConfigFileName()
  {
    return null;
  }

  @Override
  public String getDisplayName()
  {
    return "Standard";
  }

  public int getExtensionRank()
  {
    return -1;
  }

  public String getIconPath()
  {
    return null;
  }

  /**
   * Zip input is positioned at its first entry, so reads return that entry's content. Gzip is
   * decompressed as it is read, and an unknown code is read as uncompressed.
   */
  private InputStream getInputStream(final byte[] image,
                                     final int compression)
      throws IOException
  {
    InputStream is = new ByteArrayInputStream(image);

    switch (compression)
    {
      case NO_COMPRESSION:
        return is;

      case ZIP_COMPRESSION:
        ZipInputStream zipStream = new ZipInputStream(is);
        zipStream.getNextEntry();
        return zipStream;

      case GZIP_COMPRESSION:
        return new GZIPInputStream(is);

      default:
        return is;
    }
  }

  public String getLicensePropertyName()
  {
    return null;
  }

  public List<ImageHandler> getList()
  {
    // Returns a new list, unlike getObjects and getSelect, which hand out the live collections.
    return new ArrayList<ImageHandler>(_objects.values());
  }

  public String getLocalUnitClassPath()
  {
    return null;
  }

  public Map<String, ImageHandler> getObjects()
  {
    return _objects;
  }

  public List<KeyValue> getSelect()
  {
    return _select;
  }

  public String getType()
  {
    return "Image Processor";
  }

  public String getVendor()
  {
    return "Solnolix";
  }

  public String getVersion()
  {
    return "5.0";
  }

  public String getXmlConfigFileName()
  {
    return null;
  }

  public BufferedImage invert(BufferedImage image)
      throws Exception
  {
    return new InvertTransformation().transform(image, null);
  }

  /**
   * A null handler routes to the two-argument overload, which calls back here with this processor,
   * so the recursion ends after one step.
   */
  public BufferedImage loadImage(final byte[] image,
                                 final ImageHandler handler,
                                 final int compression) throws IOException
  {
    if (handler != null)
    {
      InputStream is = getInputStream(image, compression);

      if (is != null)
      {
        try
        {
          return handler.loadImage(is);
        }
        finally
        {
          // Only the compression wrappers are closed. A close failure is logged and does not
          // replace the handler's result or exception.
          if (compression != NO_COMPRESSION)
          {
            try
            {
              is.close();
            }
            catch (Exception ex)
            {
              Logger.log(0, this, Resource.ERROR_GENERAL.getValue(), ex);
            }
          }
        }
      }
      else
        return null;
    }
    else
      return loadImage(image, compression);
  }

  public BufferedImage loadImage(final byte[] image, final int compression)
      throws IOException
  {
    return loadImage(image, this, compression);
  }

  public BufferedImage loadImage(final byte[] image, final String key,
                                 final int compression)
      throws IOException
  {
    // A key missing from the map yields null, which loads the image with this processor.
    return loadImage(image, _objects.get(key), compression);
  }

  @Override
  public BufferedImage loadImage(InputStream is) throws IOException
  {
    // ImageIO.read returns null when no reader recognises the data and leaves the stream open for
    // the caller.
    return ImageIO.read(is);
  }

  public boolean loadsConfigurableExtensions()
  {
    return true;
  }

  public BufferedImage rotate(final BufferedImage image, Object[] params)
      throws Exception
  {
    return new RotateTransformation().transform(image, params);
  }

  public BufferedImage scale(final BufferedImage image, Object[] params)
      throws Exception
  {
    return new ScaleTransformation().transform(image, params);
  }

  public boolean startLoad()
  {
    // Registers this processor under its class name, so it appears in getList and getSelect like
    // any loaded handler.
    add(getClass().getName(), this);
    return true;
  }
}
