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

import java.awt.image.BufferedImage;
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
 * Image processor. Plug-in aware singleton class. Used to load, resize and
 * transform images. When initialized loads image handlers {@link
 * com.solnolix.imaging.handler.ImageHandler}.
 */
public class ImageProcessor extends Unit<ImageHandler>
    implements
    ImageHandler {
  /**
   * Preview image width in pixels.
   */
  public static final int PREVIEW_WIDTH = 200;
  /**
   * Preview image height in pixels.
   */
  public static final int PREVIEW_HEIGHT = 200;
  /**
   * Maximum (clipped) image width.
   */
  public static final int MAX_WIDTH = 800;
  /**
   * Maximum (clipped) image height.
   */
  public static final int MAX_HEIGHT = 600;

  private static final String CLASS_PATH =
      "com.solnolix.imaging.handler";

  /**
   * Insertion order is kept, so getList and iteration return handlers in the order they were
   * added. A second add under the same name replaces the earlier handler in place.
   */
  private Map<String, ImageHandler> _objects =
      new LinkedHashMap<String, ImageHandler>();

  /**
   * Kept beside _objects but never deduplicated: each add appends one entry keyed by the handler's
   * class name, not by the name it was stored under.
   */
  private List<KeyValue> _select = new ArrayList<KeyValue>();

  /**
   * volatile lets the unsynchronized first check in instance() see a fully constructed processor
   * rather than one whose fields are still being set.
   */
  private static volatile ImageProcessor _instance;

  /**
   * No additional compression.
   */
  public static final int NO_COMPRESSION = 0;
  /**
   * Additional zip compression.
   */
  public static final int ZIP_COMPRESSION = 1;
  /**
   * Additional gzip compression.
   */
  public static final int GZIP_COMPRESSION = 2;

  /**
   * Display names of the additional compression methods, indexed by method.
   */
  public static final String[] COMP_METHODS = {"No Additional Compression",
      "Zip", "GZip"};

  /**
   * Returns the shared processor, creating it on first use. The null check is repeated inside the
   * lock so two threads racing past the outer check create only one instance. The constructor,
   * including the plugin registration and load, runs while the class lock is held, so other first
   * callers block until it ends.
   */
  public static ImageProcessor instance() {
    if (_instance == null) {
      synchronized (ImageProcessor.class) {
        if (_instance == null) {
          _instance = new ImageProcessor();
        }
      }
    }

    return _instance;
  }

  private ImageProcessor() {
    super();
    // Object class, class path and singleton mode are set before the processor is handed to the
    // loader below.
    setObjClass(ImageHandler.class);
    setClassPath(CLASS_PATH);
    setSingleton(true);

    UnitLoader unitLoader = SharedUnitLoader.instance();
    String path = SystemConfig.instance().getPluginsPath();
    String jarPath = SystemConfig.instance().getLibsPath() + "*.jar";

    unitLoader.register(this, path, jarPath);

    Collection<Unit<?>> units = new ArrayList<Unit<?>>();
    units.add(this);

    unitLoader.load(units, null);
  }

  /**
   * Adds image handler. All tracing and exception handling are done in a
   * caller method.
   *
   * @param name   - class name of image handler object to use with an external
   *               plugin when there is more than one instance of an object to
   *               choose from.
   * @param object - image handler object.
   */
  public void add(String name, Object object) {
    // The cast happens before either collection is touched, so an object that is not an
    // ImageHandler throws ClassCastException and leaves both unchanged.
    _objects.put(name, (ImageHandler) object);
    // The select key is the object's class name, which can differ from name. A repeated name
    // replaces the map entry but still appends a second select entry.
    _select.add(new KeyValue(object.getClass().getName(), ((ImageHandler)
        object).getDisplayName()));
  }

  /**
   * Does nothing; image handlers are added only through
   * {@link #add(String, Object)}.
   *
   * @param name   - class name of image handler object.
   * @param object - Image handler object.
   */
  public void addWithoutLicense(String name, Object object) {

  }

  /**
   * Indicates if there could be more than one object per classPath
   *
   * @return true if there can be more than one object per classPath
   */
  public boolean allowLoadAll() {
    return false;
  }

  /**
   * Indicates if this object can be loaded again. It is used by objects that
   * can choose its classPath from from more than 1 location and even if object
   * was loaded it may make sense to load it again from a different location.
   *
   * @return true if object can be loaded again.
   */
  public boolean canBeLoadedAgain() {
    return false;
  }

  /**
   * Ordering is delegated to ExtUtils, the same call the handlers use, so the processor and its
   * handlers compare by one rule.
   */
  @Override
  public int compareTo(ExtensionModule ext) {
    return ExtUtils.compareTo(this, ext);
  }

  /**
   * Perform autocrop. All tracing and exception
   * handling are done in a caller method.<br>
   * <br>
   * <table border="1">
   * <tr bgcolor="LightGreen">
   * <td><b>Parameter Name</b></td><td><b>Meaning</b></td><td>
   * <b>Type</b></td>
   * </tr>
   * <tr>
   * <td>TransformationConstants.TOP_COLOR</td>
   * <td>Top color. This and below color values represent what colors in the image
   * should be cropped (if the color matches the color specified,
   * then edge of the image moved one pixel inside the image).
   * </td><td>int</td>
   * </tr>
   * <tr>
   * <td>TransformationConstants.BOTTOM_COLOR</td>
   * <td>Bottom Color.</td><td>int</td>
   * </tr>
   * <tr>
   * <td>TransformationConstants.LEFT_COLOR</td>
   * <td>Left Color.</td><td>int</td>
   * </tr>
   * <tr>
   * <td>TransformationConstants.RIGHT_COLOR</td>
   * <td>Right Color.</td><td>int</td>
   * </tr>
   * </table>
   *
   * @param image  - image to autocrop.
   * @param params - transformation parameters.
   * @return - cropped image.
   * @throws Exception
   */
  public BufferedImage autoCrop(
      BufferedImage image,
      Object[] params)
      throws Exception {

    // Each call builds a fresh transformation, so no state is carried from one call to the next.
    return (new AutoCropTransformation()).transform(image, params);
  }

  /**
   * Apply bandCombine transformation. It uses a matrix that defines the values
   * that will be used in the linear combination of bands for each pixel value.
   * The number of rows must be equal to the number of bands in the source
   * image. The number of columns is equal to the number of bands in the
   * destination image. All tracing and exception
   * handling are done in a caller method.<br>
   * <br>
   * <table border="1">
   * <tr bgcolor="LightGreen">
   * <td><b>Parameter Name</b></td><td><b>Meaning</b></td><td>
   * <b>Type</b></td>
   * </tr>
   * <tr>
   * <td>TransformationConstants.MATRIX</td><td>Matrix definition. The number
   * of rows must be equal to the number of bands in the source image.
   * The number of columns is equal to the number of bands in the
   * destination image.</td><td>double[][]</td>
   * </tr>
   * </table>
   *
   * @param image  - image to bandCombine.
   * @param params - transformation parameters.
   * @return - new image.
   * @throws Exception
   */
  public BufferedImage bandCombine(BufferedImage image, Object[] params)
      throws Exception {

    return (new BandCombineTransformation()).transform(image, params);
  }

  /**
   * Binarize image. All tracing and exception
   * handling are done in a caller method.<br>
   * <br>
   * <table border="1">
   * <tr bgcolor="LightGreen">
   * <td><b>Parameter Name</b></td><td><b>Meaning</b></td><td>
   * <b>Type</b></td>
   * </tr>
   * <tr>
   * <td>TransformationConstants.LOW</td><td>When set to true the image will be
   * binarized to 0 for all pixels of the image less than a threshold and to 1
   * for all other pixels.</td><td>boolean</td>
   * </tr>
   * <tr>
   * <td>TransformationConstants.THRESHOLD</td><td>The binary image conversion
   * threshold (integer range 0 - 255 where 0 is full black and 255 is full
   * white.</td><td>int</td>
   * </tr>
   * </table>
   *
   * @param image  - image to binarize.
   * @param params - transformation parameters.
   * @return - new image.
   * @throws Exception
   */
  public BufferedImage binarize(BufferedImage image, Object[] params)
      throws Exception {

    return (new BinarizeTransformation()).transform(image, params);
  }

  /**
   * Brighten image. All tracing and exception
   * handling are done in a caller method.
   *
   * @param image - image to brighten.
   * @return - new image.
   * @throws Exception
   */
  public BufferedImage bright(BufferedImage image) throws Exception {
    // Brightening takes no parameters, so the transformation receives null in their place.
    return (new BrightTransformation()).transform(image, null);
  }

  /**
   * Apply contrast transformation. All tracing and exception
   * handling are done in a caller method.<br>
   * <br>
   * <table border="1">
   * <tr bgcolor="LightGreen">
   * <td><b>Parameter Name</b></td><td><b>Meaning</b></td><td>
   * <b>Type</b></td>
   * </tr>
   * <tr>
   * <td>TransformationConstants.PERCENT</td><td>Contrast percent.</td>
   * <td>int</td>
   * </tr>
   * </table>
   *
   * @param image  - image for which to apply contrast transformation.
   * @param params - transformation parameters.
   * @return - new image.
   * @throws Exception
   */
  public BufferedImage contrast(BufferedImage image, Object[] params)
      throws Exception {

    return (new ContrastTransformation()).transform(image, params);
  }

  /**
   * Crop image. All tracing and exception
   * handling are done in a caller method.<br>
   * <br>
   * <table border="1">
   * <tr bgcolor="LightGreen">
   * <td><b>Parameter Name</b></td><td><b>Meaning</b></td><td>
   * <b>Type</b></td>
   * </tr>
   * <tr>
   * <td>TransformationConstants.ANCHOR</td><td>Presets can be specified via
   * 'anchor' (may override 'x', 'y', 'width' and 'height'). Available
   * anchor presets are 'tl'[left top], 'tc'[center top], 'tr'[right top],
   * 'ml'[middle left], 'mc'[middle center], 'mr'[middle right],
   * 'bl'[bottom left], 'bc'[bottom center], 'br'[bottom right].</td>
   * <td>String</td>
   * </tr>
   * <tr>
   * <td>TransformationConstants.SRC_X</td><td>X value of the top-left corner of
   * the cropped cutout.</td><td>int</td>
   * </tr>
   * <tr>
   * <td>TransformationConstants.SRC_Y</td><td>Y value of the top-left corner of
   * the cropped cutout.</td><td>int</td>
   * </tr>
   * <tr>
   * <td>TransformationConstants.SRC_WIDTH</td><td>Width of the cropped cutout.
   * </td><td>int</td>
   * </tr>
   * <tr>
   * <td>TransformationConstants.SRC_HEIGHT</td><td>Height of the cropped cutout.
   * </td><td>int</td>
   * </tr>
   * </table>
   *
   * @param image  - image to crop.
   * @param params - transformation parameters.
   * @return - cropped image.
   * @throws Exception
   */
  public BufferedImage crop(BufferedImage image, Object[] params)
      throws Exception {

    return (new CropTransformation()).transform(image, params);
  }

  /**
   * Detect edges. All tracing and exception
   * handling are done in a caller method.<br>
   * <br>
   * <table border="1">
   * <tr bgcolor="LightGreen">
   * <td><b>Parameter Name</b></td><td><b>Meaning</b></td><td>
   * <b>Type</b></td>
   * </tr>
   * <tr>
   * <td>TransformationConstants.KERNEL_SIZE</td><td>The kernel dimension to
   * be represented as nine comma-separated integers.</td><td>int</td>
   * </tr>
   * </table>
   *
   * @param image  - image to detect edges.
   * @param params - transformation parameters.
   * @return - new image.
   * @throws Exception
   */
  public BufferedImage detectEdge(BufferedImage image, Object[] params)
      throws Exception {

    return (new EdgeDetectionTransformation()).transform(image, params);
  }

  /**
   * Called when the load is finished. Does nothing.
   *
   * @param loader - unit loader which performs load.
   */
  public void finishLoad(UnitLoader loader) {

  }

  /**
   * Frees the used resources.
   */
  public void free() {
    // Both collections are emptied together so getObjects and getSelect stay in step. Afterwards
    // not even the default handler is registered until add is called again.
    _objects.clear();
    _select.clear();
  }

  /**
   * Image processor does not use config file
   *
   * @return null
   */
  public String getConfigFileName() {
    return null;
  }

  /**
   * Returns user friendly display name.
   *
   * @return user friendly display name.
   */
  @Override
  public String getDisplayName() {

    return "Standard";
  }

  /**
   * Returns path to the icon to show in the system tray.
   *
   * @return path to the icon to show in the system tray or null (not shown).
   */
  public String getIconPath() {
    return null;
  }

  /**
   * Returns an input stream.
   *
   * @param image       - image as a byte array.
   * @param compression - additional compression method if any.
   * @return input stream.
   * @throws IOException
   */
  private InputStream getInputStream(byte[] image, int compression)
      throws IOException {
    // The byte array stream holds no system resources, so leaving it unclosed on the uncompressed
    // path costs nothing.
    InputStream is = new ByteArrayInputStream(image);

    switch (compression) {
      case NO_COMPRESSION:
        return is;

      case ZIP_COMPRESSION:
        // Only the first entry of the archive is read; any later entries are ignored.
        ZipInputStream zipStream = new ZipInputStream(is);
        // position the stream at the first entry
        zipStream.getNextEntry();
        return zipStream;

      case GZIP_COMPRESSION:
        // The GZIPInputStream constructor reads the gzip header at once, so data without one fails
        // here with an IOException before any image decoding.
        GZIPInputStream gzipStream = new GZIPInputStream(is);
        return gzipStream;
    }

    // Any compression value other than the three constants falls through to here and is read as
    // uncompressed data.
    return is;
  }

  /**
   * Image processor does not have licensePropertyName.
   *
   * @return null
   */
  public String getLicensePropertyName() {
    return null;
  }

  /**
   * Returns an image handlers as a list.
   *
   * @return an image handlers as a list.
   */
  public List<ImageHandler> getList() {
    // A copy, so callers can change the returned list without touching the registered handlers.
    return new ArrayList<ImageHandler>(_objects.values());
  }

  /**
   * Image processor does not use local classPath, default is used.
   *
   * @return null
   */
  public String getLocalUnitClassPath() {
    return null;
  }

  /**
   * Returns a hash map of loaded image handlers.
   *
   * @return a hash map of loaded image handlers.
   */
  public Map<String, ImageHandler> getObjects() {
    // Live map, not a copy: changes made by callers change the registered handlers, and free()
    // empties it for every holder.
    return _objects;
  }

  /**
   * Returns list of {@link KeyValue} that consists of class name and display
   * name to display and to choose from.
   *
   * @return list of {@link KeyValue}.
   */
  public List<KeyValue> getSelect() {
    // Live list, like getObjects. Entries are class name and display name pairs in add order.
    return _select;
  }

  /**
   * Return general plugin type.
   *
   * @return general plugin type.
   */
  public String getType() {
    return "Image Processor";
  }

  /**
   * Returns a plugin vendor name.
   *
   * @return a plugin vendor name.
   */
  public String getVendor() {
    return "Solnolix";
  }

  /**
   * Returns a plugin version.
   *
   * @return a plugin version.
   */
  public String getVersion() {
    return "3.1";
  }

  /**
   * Image processor does not use XML config file.
   *
   * @return null
   */
  public String getXmlConfigFileName() {
    return null;
  }

  /**
   * Apply invert filter. All tracing and exception
   * handling are done in a caller method.
   *
   * @param image - image to invert.
   * @return - new image.
   * @throws Exception
   */
  public BufferedImage invert(BufferedImage image) throws Exception {

    // Inversion takes no parameters, so the transformation receives null in their place.
    return (new InvertTransformation()).transform(image, null);
  }

  /**
   * Loads image that was possibly compressed.
   *
   * @param image       - graphic image in the supported image format.
   * @param handler     - file handler
   * @param compression - additional compression method if any.
   * @return {@link BufferedImage}.
   * @throws IOException
   */
  public BufferedImage loadImage(byte[] image, ImageHandler handler,
                                 int compression)
      throws IOException {
    if (handler != null) {
      // The compression wrapper is resolved here, so a handler only ever sees the decompressed
      // image bytes.
      InputStream is = getInputStream(image, compression);

      if (is != null) {
        try {
          return handler.loadImage(is);
        } finally {
          // Only the decompressing wrappers are closed, which also releases their inflaters. The
          // plain byte array stream needs no close. A close failure is logged and swallowed so it
          // cannot replace the loaded image or the handler's exception.
          if (compression != NO_COMPRESSION) {
            try {
              is.close();
            } catch (Exception ex) {
              Logger.log(0, this,
                  Resource.ERROR_GENERAL.getValue(), ex);
            }
          }
        }
      }

      return null;
    } else {
      // A null handler falls back to this processor's own ImageIO-based loadImage(InputStream),
      // reached through the overload below.
      return loadImage(image, compression);
    }
  }

  /**
   * Loads image that was possibly compressed and uses default file handler.
   *
   * @param image       - graphic image in the supported image format.
   * @param compression - additional compression method if any.
   * @return {@link BufferedImage}.
   * @throws IOException
   */
  public BufferedImage loadImage(byte[] image, int compression)
      throws IOException {
    return loadImage(image, this, compression);
  }

  /**
   * Loads image that might be compressed and uses the specified file handler.
   *
   * @param image       - graphic image in the supported image format.
   * @param name        - name of the handler that can load that image.
   * @param compression - additional compression method if any.
   * @return {@link BufferedImage}.
   * @throws IOException
   */
  public BufferedImage loadImage(byte[] image, String name, int compression)
      throws IOException {
    // An unknown name yields null from the map, so the default handler is used instead of failing.
    return loadImage(image, _objects.get(name), compression);
  }

  /**
   * Loads an image from the input stream. All tracing and exception
   * handling are done in a caller method.
   *
   * @param inputStream - input stream to load image from.
   * @return  {@link BufferedImage}.
   * @throws java.io.IOException
   */
  @Override
  public BufferedImage loadImage(InputStream inputStream) throws IOException {
    // ImageIO.read returns null when no registered reader recognizes the data, so callers must
    // allow a null image.
    return ImageIO.read(inputStream);
  }

  /**
   * Indicates that image processor loads configurable extensions.
   *
   * @return true
   */
  public boolean loadsConfigurableExtensions() {
    return true;
  }

  /**
   * Rotate image. All tracing and exception
   * handling are done in a caller method.<br>
   * <br>
   * <table border="1">
   * <tr bgcolor="LightGreen">
   * <td><b>Parameter Name</b></td><td><b>Meaning</b></td><td>
   * <b>Type</b></td>
   * </tr>
   * <tr>
   * <td>TransformationConstants.ANGLE</td><td>Angle in degrees.</td>
   * <td>double</td>
   * </tr>
   * <tr>
   * <td>TransformationConstants.CENTER_X</td><td>X value of the center of
   * of the rotation.</td><td>double</td>
   * </tr>
   * <tr>
   * <td>TransformationConstants.CENTER_Y</td><td>Y value of the center of
   * the rotation.</td><td>double</td>
   * </tr>
   * </table>
   *
   * @param image  - image to rotate.
   * @param params - transformation parameters.
   * @return - new image.
   * @throws Exception
   */
  public BufferedImage rotate(BufferedImage image, Object[] params)
      throws Exception {

    return new RotateTransformation().transform(image, params);
  }

  /**
   * Scale image. All tracing and exception
   * handling are done in a caller method.<br>
   * <br>
   * <table border="1">
   * <tr bgcolor="LightGreen">
   * <td><b>Parameter Name</b></td><td><b>Meaning</b></td><td>
   * <b>Type</b></td>
   * </tr>
   * <tr>
   * <td>TransformationConstants.DEST_WIDTH</td><td>Bounding box width.</td>
   * <td>int</td>
   * </tr>
   * <tr>
   * <td>TransformationConstants.DEST_HEIGHT</td><td>Bounding box height.</td>
   * <td>int</td>
   * </tr>
   * <tr>
   * <td>TransformationConstants.TYPE</td><td>Image type. Use BufferedImage.TYPE_*
   * constants</td><td>int</td>
   * </tr>
   * </table>
   *
   * @param image  - image to scale.
   * @param params - transformation parameters.
   * @return - new image.
   * @throws Exception
   */
  public BufferedImage scale(BufferedImage image, Object[] params)
      throws Exception {

    return (new ScaleTransformation()).transform(image, params);
  }

  /**
   * Starts the load by registering this processor as the default image
   * handler.
   *
   * @return true
   */
  public boolean startLoad() {
    // add default implementation
    add(getClass().getName(), this);

    // Registered under this class name, so passing that name to loadImage(byte[], String, int)
    // selects the ImageIO path.
    return true;
  }

}
