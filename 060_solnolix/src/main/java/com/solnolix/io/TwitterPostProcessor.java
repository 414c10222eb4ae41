/*
 * Performs one Twitter write action, chosen by the apitype property. Its text is looked up in
 * FUNCTIONS to find an action method, which postOrDelete invokes by reflection inside a Repeater
 * built from the retry count and delay read by connect. Each action takes its argument from a
 * property (message, screen name or id), and most fall back to the API query text; put and
 * dumpOutput replace that text with any incoming payload before the action runs. delete accepts
 * only the actions listed in DELETE_FUNCTIONS. Actions return an id as a string or a boolean, and
 * put maps that result to an IoStatus.
 */
package com.solnolix.io;

import com.solnolix.resource.Resource;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.Repeater;
import com.solnolix.util.Utils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import twitter4j.DirectMessage;
import twitter4j.GeoLocation;
import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.User;

/**
 * Twitter post and delete API.
 * <p/>
 * The following API's are supported.
 * <li>create tweet - {@link #POST_MESSAGE_PROP}, {@link BaseTwitterProcessor#CENTER_PROP}</li>
 * <li>send direct message to the user with specified screen name - {@link BaseTwitterProcessor#SCREEN_NAME_PROP}</li>
 * <li>delete tweet with specified id - {@link BaseTwitterProcessor#ANY_ID_PROP}</li>
 * <li>delete direct message with specified id - {@link BaseTwitterProcessor#ANY_ID_PROP}</li>
 * <li>retweet tweet with specified id - {@link BaseTwitterProcessor#ANY_ID_PROP}</li>
 * <li>follow user with specified screen name - {@link BaseTwitterProcessor#SCREEN_NAME_PROP}</li>
 * <li>unfollow user with specified screen name - {@link BaseTwitterProcessor#SCREEN_NAME_PROP}</li>
 * <li>block user with specified screen name - {@link BaseTwitterProcessor#SCREEN_NAME_PROP}</li>
 * <li>unblock user with specified screen name - {@link BaseTwitterProcessor#SCREEN_NAME_PROP}</li>
 * <li>mute user with specified screen name - {@link BaseTwitterProcessor#SCREEN_NAME_PROP}</li>
 * <li>unmute user with specified screen name - {@link BaseTwitterProcessor#SCREEN_NAME_PROP}</li>
 * <p/>
 * <p/>
 * If POST_MESSAGE_PROP prop is missing in the properties section, Twitter will use query property instead.
 * If user name is missing in the properties, Twitter will use query property instead.
 */
public class TwitterPostProcessor extends BaseTwitterProcessor {
  public static final String NAME = "Twitter POST and DELETE API";

  private static final String POST_UPDATE = "create tweet";
  private static final String RETWEET_STATUS = "retweet tweet with specified id";
  private static final String SEND_MESSAGE = "send direct message to the user with specified screen name";
  private static final String FOLLOW = "follow user with specified screen name";
  private static final String UNFOLLOW = "unfollow user with specified screen name";
  private static final String CREATE_BLOCK = "block user with specified screen name";
  private static final String DESTROY_BLOCK = "unblock user with specified screen name";
  private static final String MUTE = "mute user with specified screen name";
  private static final String UNMUTE = "unmute user with specified screen name";
  private static final String DELETE_POST = "delete tweet with specified id";

  private static final String DELETE_MESSAGE = "delete direct message with specified id";

  /**
   * Keys are the exact apitype values accepted; values are method names resolved by reflection.
   * Renaming an action method without updating this map makes the lookup throw
   * NoSuchMethodException.
   */
  private static Map<String, String> FUNCTIONS = new HashMap<String, String>();
  /**
   * Lists only actions whose methods return boolean, because delete casts every invocation result
   * to boolean; a String-returning action here would fail at that cast.
   */
  private static Map<String, String> DELETE_FUNCTIONS;

  /**
   * The value must equal one of the description keys in FUNCTIONS, for example "create tweet", not
   * a method name.
   */
  private static final String API_TYPE_PROP = "apitype";

  private static final String POST_MESSAGE_PROP = "postmessage";
  private static final String POST_MESSAGE_PICTURE_PROP = "postmessagepicture";
  private static final String POST_MESSAGE_PRIVACY_PROP = "postmessageprivacy";

  static {
    FUNCTIONS.put(POST_UPDATE, "postUpdate");
    FUNCTIONS.put(SEND_MESSAGE, "sendMessage");
    FUNCTIONS.put(RETWEET_STATUS, "retweet");
    FUNCTIONS.put(FOLLOW, "follow");
    FUNCTIONS.put(UNFOLLOW, "unfollow");
    FUNCTIONS.put(CREATE_BLOCK, "createBlock");
    FUNCTIONS.put(DESTROY_BLOCK, "destroyBlock");
    FUNCTIONS.put(DELETE_POST, "deletePost");
    FUNCTIONS.put(DELETE_MESSAGE, "deleteMessage");
    FUNCTIONS.put(MUTE, "mute");
    FUNCTIONS.put(UNMUTE, "unmute");

    DELETE_FUNCTIONS = new HashMap<String, String>();
    DELETE_FUNCTIONS.put(DELETE_POST, "deletePost");
    DELETE_FUNCTIONS.put(DELETE_MESSAGE, "deleteMessage");
    DELETE_FUNCTIONS.put(DESTROY_BLOCK, "destroyBlock");
    DELETE_FUNCTIONS.put(UNFOLLOW, "unfollow");
    DELETE_FUNCTIONS.put(UNMUTE, "unmute");
  }

  /**
   * postmessage supplies the text, falling back to the API query. center adds a location,
   * postmessagepicture an image, postmessageprivacy the possibly-sensitive flag (false by
   * default), and a numeric anyid makes the tweet a reply. Returns the new tweet's id as text.
   */
  public String postUpdate() throws Exception {
    String message = getProperties().getProperty(POST_MESSAGE_PROP);

    if (Utils.isNothing(message))
      message = getApiQuery();

    if (Utils.isNothing(message))
      throw new Exception("Message is required");

    GeoLocation location = getLocation(CENTER_PROP);

    StatusUpdate statusUpdate = new StatusUpdate(message);
    if (location != null)
      statusUpdate.setLocation(location);

    String imageUrl = getProperties().getProperty(POST_MESSAGE_PICTURE_PROP);

    if (!Utils.isNothing(imageUrl)) {
      try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
        // The image is decoded and re-encoded in the format named by the URL's extension, so a URL
        // ending in .png is written as PNG. ImageIO.write returns false when no writer matches
        // that extension, which raises the exception below.
        BufferedImage image = ImageIO.read(new URL(imageUrl));
        if (image == null || !ImageIO.write(image, FilenameUtils.getExtension(imageUrl), os))
          throw new Exception(String.format("Picture %s cannot be read or written as an image", imageUrl));
        statusUpdate.setMedia(imageUrl, new ByteArrayInputStream(os.toByteArray()));
      }
    }

    statusUpdate.setPossiblySensitive(Utils.str2Bool(getProperties().getProperty(POST_MESSAGE_PRIVACY_PROP), false));

    String id = getProperties().getProperty(ANY_ID_PROP);

    // Here a non-numeric anyid is ignored, while the delete and retweet actions reject it.
    if (!Utils.isNothing(id) && Utils.isNumber(id))
      statusUpdate.setInReplyToStatusId(Utils.str2Long(id, -1L));

    Status status = getService().updateStatus(statusUpdate);
    return status != null ? String.valueOf(status.getId()) : null;
  }

  public String sendMessage() throws Exception {
    String message = getProperties().getProperty(POST_MESSAGE_PROP);

    if (Utils.isNothing(message))
      message = getApiQuery();

    if (Utils.isNothing(message))
      throw new Exception("Message is required");

    // The screen name has no fallback to the API query, because that text already serves as the
    // message.
    String user = getProperties().getProperty(SCREEN_NAME_PROP);

    if (Utils.isNothing(user))
      throw new Exception("Screen name is required");

    DirectMessage directMessage = getService().sendDirectMessage(user, message);

    return directMessage != null ? String.valueOf(directMessage.getId()) : null;
  }

  /**
   * The screen-name actions share one pattern: the screenname property first, then the API query,
   * otherwise an exception. Actions that create a relation return the user id as text; those that
   * remove one return true when a user with a non-negative id comes back.
   */
  public String follow() throws Exception {
    String name = getProperties().getProperty(SCREEN_NAME_PROP);

    if (Utils.isNothing(name))
      name = getApiQuery();

    if (Utils.isNothing(name))
      throw new Exception("Screen name is required");

    // The true argument asks twitter4j to turn on notifications for the followed user.
    User user = getService().createFriendship(name, true);

    return user != null ? String.valueOf(user.getId()) : null;
  }

  public boolean unfollow() throws Exception {
    String name = getProperties().getProperty(SCREEN_NAME_PROP);

    if (Utils.isNothing(name))
      name = getApiQuery();

    if (Utils.isNothing(name))
      throw new Exception("Screen name is required");

    User user = getService().destroyFriendship(name);

    return user != null && user.getId() >= 0;
  }

  public String createBlock() throws Exception {
    String name = getProperties().getProperty(SCREEN_NAME_PROP);

    if (Utils.isNothing(name))
      name = getApiQuery();

    if (Utils.isNothing(name))
      throw new Exception("Screen name is required");

    User user = getService().createBlock(name);

    return user != null ? String.valueOf(user.getId()) : null;
  }

  public boolean destroyBlock() throws Exception {
    String name = getProperties().getProperty(SCREEN_NAME_PROP);

    if (Utils.isNothing(name))
      name = getApiQuery();

    if (Utils.isNothing(name))
      throw new Exception("Screen name is required");

    User user = getService().destroyBlock(name);

    return user != null && user.getId() >= 0;
  }

  public String mute() throws Exception {
    String name = getProperties().getProperty(SCREEN_NAME_PROP);

    if (Utils.isNothing(name))
      name = getApiQuery();

    if (Utils.isNothing(name))
      throw new Exception("Screen name is required");

    User user = getService().createMute(name);

    return user != null ? String.valueOf(user.getId()) : null;
  }

  public boolean unmute() throws Exception {
    String name = getProperties().getProperty(SCREEN_NAME_PROP);

    if (Utils.isNothing(name))
      name = getApiQuery();

    if (Utils.isNothing(name))
      throw new Exception("Screen name is required");

    User user = getService().destroyMute(name);

    return user != null && user.getId() >= 0;
  }

  /**
   * The id actions read anyid or the API query and reject text that isNumber refuses, such as
   * "12a", before any service call.
   */
  public boolean deletePost() throws Exception {
    String id = getProperties().getProperty(ANY_ID_PROP);

    if (Utils.isNothing(id))
      id = getApiQuery();

    if (Utils.isNothing(id))
      throw new Exception("Tweet id is required");

    if (!Utils.isNumber(id))
      throw new Exception("Tweet id must be a number");

    Status status = getService().destroyStatus(Utils.str2Long(id, -1L));

    return status != null && status.getId() >= 0;
  }

  public boolean deleteMessage() throws Exception {
    String id = getProperties().getProperty(ANY_ID_PROP);

    if (Utils.isNothing(id))
      id = getApiQuery();

    if (Utils.isNothing(id))
      throw new Exception("Message id is required");

    if (!Utils.isNumber(id))
      throw new Exception("Message id must be a number");

    DirectMessage status = getService().destroyDirectMessage(Utils.str2Long(id, -1L));

    // since twitter4j 4.0.7 the returned message holds nothing (its getters throw); a failed delete throws
    return status != null;
  }

  public String retweet() throws Exception {
    String id = getProperties().getProperty(ANY_ID_PROP);

    if (Utils.isNothing(id))
      id = getApiQuery();

    if (Utils.isNothing(id))
      throw new Exception("Tweet id is required");

    if (!Utils.isNumber(id))
      throw new Exception("Tweet id must be a number");

    // Returns the id of the newly created retweet, not the id of the original tweet.
    Status status = getService().retweetStatus(Utils.str2Long(id, -1L));

    return status != null ? String.valueOf(status.getId()) : null;
  }

  /**
   * An unknown apitype throws at once, before the Repeater runs anything. The reflective call is
   * unwrapped so that an Exception thrown inside an action reaches the Repeater and the caller as
   * its own type; an Error is wrapped in a plain Exception.
   */
  public Object postOrDelete() throws Exception {
    Repeater repeater = new Repeater(getRetries(), getDelay());
    if (!FUNCTIONS.containsKey(getApiType()))
      throw new Exception(String.format("API %s does not exist", getApiType()));

    // The method is resolved once and reused for every attempt. getDeclaredMethod searches only
    // the runtime class, so the action methods must be declared on that class.
    final Method method = this.getClass().getDeclaredMethod(FUNCTIONS.get(getApiType()));

    return repeater.repeat(new Callable<Object>() {
      @Override
      public Object call() throws Exception {
        try {
          return method.invoke(TwitterPostProcessor.this, (Object[]) null);
        } catch (InvocationTargetException ex) {
          if (ex.getTargetException() instanceof Exception)
            throw (Exception) ex.getTargetException();
          throw new Exception(ex.getTargetException());
        }
      }
    });
  }

  public boolean delete() throws Exception {
    String methodName = DELETE_FUNCTIONS.get(getApiType());

    // An apitype outside DELETE_FUNCTIONS, such as "create tweet", is refused before any service
    // call.
    if (Utils.isNothing(methodName))
      throw new Exception(String.format("%s is not a valit Twitter DELETE method", getApiType()));

    final Method method = this.getClass().getDeclaredMethod(methodName);

    Repeater repeater = new Repeater(getRetries(), getDelay());

    return repeater.repeat(new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        try {
          return (boolean) method.invoke(TwitterPostProcessor.this, (Object[]) null);
        } catch (InvocationTargetException ex) {
          if (ex.getTargetException() instanceof Exception)
            throw (Exception) ex.getTargetException();
          throw new Exception(ex.getTargetException());
        }
      }
    });
  }

  private String getApiType() {
    return getProperties().getProperty(API_TYPE_PROP);
  }

  @Override
  public void dumpOutput(OutputStream outputStream,
                         String name) throws Exception {
    if (outputStream != null) {
      // The stream must be the ByteArrayOutputStream from getOutputStream, or the cast throws
      // ClassCastException. The bytes are decoded with the platform default charset.
      String payload = new String(((ByteArrayOutputStream) outputStream).toByteArray());

      if (!Utils.isNothing(payload))
        setApiQuery(payload);
    }

    // Runs the action even when nothing was written, in which case the query from connect or an
    // earlier payload is used.
    postOrDelete();
  }

  @Override
  public InputStream get(String fromFolder, String filename) throws Exception {
    throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
  }

  @Override
  public List<FileResource> getList(String folder,
                                    String filename,
                                    boolean includeFolders,
                                    int maxFiles) throws Exception {
    // Returns one entry named after the configured apitype, whatever folder or filename is
    // requested.
    List<FileResource> list = new ArrayList<FileResource>();

    FileResource file = new FileResource();
    file.setName(getApiType());
    list.add(file);

    return list;
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public OutputStream getOutputStream(String fileName) throws Exception {
    return new ByteArrayOutputStream();
  }

  @Override
  public String getPropsWizardResource() {
    return "com/solnolix/io/twitter_post.xml";
  }

  @Override
  public IoProcessor getProxyIoProcessor(String proxyUrl, int proxyPort) {
    // Proxy host and port are not used, and the new instance is unconnected, so it needs its own
    // connect.
    return new TwitterPostProcessor();
  }

  @Override
  public IoStatus put(String toFolder, String filename, InputStream in) throws Exception {
    if (in != null) {
      // The whole stream is read as text; when non-empty it replaces the query, so piped data can
      // supply the message, screen name or id.
      String payload = Utils.readStringFromInputStream(in);

      if (!Utils.isNothing(payload))
        setApiQuery(payload);
    }

    // A String result (an id) counts as success. A Boolean passes through str2Bool, so false from
    // unfollow gives IoStatus(false). A null result gives a non-continue status.
    Object res = postOrDelete();

    //no response
    return res == null ? new IoStatus(false) :
        res instanceof String ? new IoStatus(true) : new IoStatus(Utils.str2Bool(res.toString(), true));
  }

  @Override
  public boolean delete(String folder, String filename) throws Exception {
    // Folder and filename are ignored; only apitype selects what is removed.
    return delete();
  }

  @Override
  public boolean forceFileExtension() {
    return true;
  }

  @Override
  public boolean isApi() {
    return true;
  }

  @Override
  public String appendPrefix() {
    return null;
  }

  @Override
  public boolean preserveUrl() {
    return false;
  }
}
