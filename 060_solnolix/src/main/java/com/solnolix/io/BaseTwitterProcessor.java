/*
 * Holds the connection setup and stream-transfer logic shared by Twitter processors. connect must
 * run first: it loads the properties file named by params, resolves the consumer key and secret
 * through a chain of fallbacks, reads the access token and the retry settings, and builds the
 * twitter4j client that subclasses reach through getService and getProperties. copy, get and put
 * move one stream between this processor and another IoProcessor, close it, and consult done()
 * only when the transfer says to continue. delete, move, rename and batchDelete throw a
 * not-supported exception.
 */
package com.solnolix.io;

import com.solnolix.config.SystemConfig;
import com.solnolix.resource.Resource;
import com.solnolix.util.Utils;

import java.io.InputStream;
import java.util.Properties;

import twitter4j.GeoLocation;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Base class for all other Twitter io processors.
 */
public abstract class BaseTwitterProcessor implements IoProcessor {
  /**
   * These key names are looked up first in the connection properties file, then in system
   * configuration, then in the bundled classpath twitter.properties.
   */
  protected static final String CONSUMER_KEY_PROP = "twitter.consumer.key";
  protected static final String CONSUMER_SECRET_PROP = "twitter.consumer.secret";
  /**
   * Access token and secret come only from the connection properties file; connect consults no
   * other source for them.
   */
  public static final String USER_DEFINED_ACCESS_TOKEN_PROP = "userdefinedaccesstoken";
  public static final String USER_DEFINED_ACCESS_SECRET_PROP = "userdefinedaccesssecret";

  /**
   * Read from system configuration, with the bundled classpath properties as the fallback when it
   * is unset.
   */
  private static final String TWITTER_REST_BASE_URL_PROP = "twitter.rest.base.url";

  /**
   * getLocation parses this property's value as a latitude,longitude pair.
   */
  public static final String CENTER_PROP = "center";

  public static final String ANY_ID_PROP = "anyid";

  public static final String SCREEN_NAME_PROP = "screenname";


  /**
   * connect reads both values and caps them with MAX_RETRIES and MAX_DELAY.
   */
  public static final String NUMBER_OF_RETRIES_PROP = "retries";
  public static final String DELAY_BETWEEN_RETRIES_PROP = "delay";

  /**
   * Both caps are public and non-final; a change takes effect at the next connect.
   */
  public static int MAX_RETRIES = 10;
  public static int MAX_DELAY = 300000;

  /**
   * props and service stay null until connect runs, and getLocation and the subclass actions
   * dereference them without checks.
   */
  private Twitter service;
  private Properties props;
  private String apiQuery;
  /**
   * Both hold -1 before connect. -1 is also the default handed to str2Int, and it passes through
   * Math.min unchanged on its way to the Repeater.
   */
  private int retries = -1;
  private int delay = -1;

  protected Twitter getService() {
    return service;
  }

  protected Properties getProperties() {
    return props;
  }

  protected String getApiQuery() {
    return apiQuery;
  }

  protected void setApiQuery(String apiQuery) {
    this.apiQuery = apiQuery;
  }

  /**
   * Expects exactly two comma-separated numbers. "40.7,-74.0" yields GeoLocation(40.7, -74.0),
   * while "40.7" or "1,2,3" yield null because the token count is not two; a token for which
   * str2Number returns null also yields null.
   */
  protected GeoLocation getLocation(String property) {
    String loc = props.getProperty(property);

    if (Utils.isNothing(loc))
      return null;

    String[] tokens = loc.split(",");

    if (tokens.length != 2)
      return null;

    Number latitude = Utils.str2Number(tokens[0], null);

    if (latitude == null)
      return null;

    Number longitude = Utils.str2Number(tokens[1], null);

    if (longitude == null)
      return null;

    return new GeoLocation(latitude.doubleValue(), longitude.doubleValue());
  }

  @Override
  public void connect(String url,
                      String user,
                      String password,
                      boolean passiveMode,
                      String params,
                      Object request) throws Exception {
    // params names a properties file, resolved against the application folders, that supplies
    // every per-connection setting read below.
    props = Utils.getProperties(SystemConfig.instance().getPathUsingAppFolders(params));

    String apiKey = user;
    String apiSecret = password;

    // Credentials passed in directly win. When either one is missing, both are replaced from the
    // next source, so the key and the secret always come from the same source.
    if (Utils.isNothing(apiKey) || Utils.isNothing(apiSecret)) {
      apiKey = props
          .getProperty(CONSUMER_KEY_PROP);

      apiSecret = props
          .getProperty(CONSUMER_SECRET_PROP);
    }

    String accessToken = props.getProperty(USER_DEFINED_ACCESS_TOKEN_PROP);
    String accessTokenSecret = props.getProperty(USER_DEFINED_ACCESS_SECRET_PROP);
    String restBaseUrl = SystemConfig.instance().getSystemProperty(TWITTER_REST_BASE_URL_PROP);

    Properties twitterProps = Utils.loadPropsFromClassPath("com/solnolix/io/twitter.properties");

    // These are the second and third fallbacks: system configuration, then the classpath
    // twitter.properties, each again replacing the key and secret together.
    if (Utils.isNothing(apiKey) || Utils.isNothing(apiSecret)) {
      apiKey = SystemConfig.instance().getSystemProperty(CONSUMER_KEY_PROP);

      apiSecret = SystemConfig.instance().getSystemProperty(CONSUMER_SECRET_PROP);

      if (Utils.isNothing(apiKey) || Utils.isNothing(apiSecret)) {
        apiKey = twitterProps.getProperty(CONSUMER_KEY_PROP);

        apiSecret = twitterProps.getProperty(CONSUMER_SECRET_PROP);
      }
    }

    if (Utils.isNothing(restBaseUrl))
      restBaseUrl = twitterProps.getProperty(TWITTER_REST_BASE_URL_PROP);

    // The request is rendered as a string and resolved like a path. The result becomes the query
    // text that subclass actions fall back to when a property is missing.
    apiQuery = !Utils.isNothing(request) ?
        SystemConfig.instance().getPathUsingAppFolders(Utils.makeString(request)) :
        null;

    // A configured 50 retries becomes min(50, 10) = 10, and a delay of 600000 becomes min(600000,
    // 300000) = 300000.
    retries = Math.min(Utils.str2Int(props.getProperty(NUMBER_OF_RETRIES_PROP), -1), MAX_RETRIES);
    delay = Math.min(Utils.str2Int(props.getProperty(DELAY_BETWEEN_RETRIES_PROP), -1), MAX_DELAY);

    ConfigurationBuilder cb = new ConfigurationBuilder();
    // Debug output is always enabled, and the access token, secret and base URL are passed without
    // null checks.
    cb.setDebugEnabled(true)
        .setOAuthConsumerKey(apiKey)
        .setOAuthConsumerSecret(apiSecret)
        .setOAuthAccessToken(accessToken)
        .setOAuthAccessTokenSecret(accessTokenSecret)
        .setRestBaseURL(restBaseUrl);

    TwitterFactory twitterFactory = new TwitterFactory(cb.build());
    // Each connect builds a new factory and client, replacing any earlier service.
    service = twitterFactory.getInstance();
  }

  public int getRetries() {
    return retries;
  }

  public int getDelay() {
    return delay;
  }

  @Override
  public String getWildcardAlgorithm() {
    return null;
  }

  /**
   * Reads filename from this processor and writes it to processor under toFilename. A null stream
   * returns the initial non-continue status.
   */
  @Override
  public IoStatus copy(IoProcessor processor,
                       String fromFolder,
                       String toFolder,
                       String filename,
                       String toFilename) throws Exception {
    InputStream in = null;
    IoStatus ret = new IoStatus(false);

    try {
      in = get(fromFolder, filename);

      if (in == null) return ret;

      ret = processor.put(toFolder, toFilename, in);
    } finally {
      if (in != null)
        in.close();

      // The stream is closed even when put throws. done() is consulted only after a transfer that
      // asked to continue; here done() returns true, so a continue status survives unless a
      // subclass overrides done().
      if (ret.isContinue())
        ret.setContinue(done());
    }

    return ret;
  }

  @Override
  public boolean delete(String folder, String filename) throws Exception {
    throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
  }

  @Override
  public void disconnect() {
  }

  @Override
  public boolean done() throws Exception {
    return true;
  }

  @Override
  public IoStatus get(IoProcessor client,
                      String fromFolder,
                      String toFolder,
                      String filename) throws Exception {
    InputStream in = null;
    IoStatus ret = new IoStatus(false);

    try {
      in = get(fromFolder, filename);

      // This returns a fresh non-continue status rather than ret; either way the caller learns the
      // transfer did not happen.
      if (in == null) return new IoStatus(false);

      ret = client.put(toFolder, filename, in);
    } finally {
      if (in != null)
        in.close();

      if (ret.isContinue())
        ret.setContinue(done());
    }

    return ret;
  }

  @Override
  public boolean get(String fromFolder, String toFolder, String filename) throws Exception {
    return false;
  }

  @Override
  public boolean isFileSystem() {
    return false;
  }

  @Override
  public boolean isTruncateUrl() {
    return true;
  }

  @Override
  public boolean mkDir(String folder) throws Exception {
    return false;
  }

  @Override
  public boolean move(IoProcessor processor,
                      String fromFolder,
                      String toFolder,
                      String filename,
                      String toFilename) throws Exception {
    throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
  }

  /**
   * Runs in the reverse direction: the stream comes from client and is written through this
   * processor's three-argument put. The client's done() then decides the final result.
   */
  @Override
  public boolean put(IoProcessor client,
                     String fromFolder,
                     String toFolder,
                     String filename) throws Exception {
    InputStream in = null;
    boolean ret = false;

    try {
      in = client.get(fromFolder, filename);

      if (in == null) return false;

      // Only the continue flag of the put status is kept, so the result collapses to true or
      // false.
      ret = put(toFolder, filename, in).isContinue();
    } finally {
      if (in != null)
        in.close();

      if (ret)
        ret = client.done();
    }

    return ret;
  }

  @Override
  public boolean put(String fromFolder, String toFolder, String filename) throws Exception {
    return false;
  }

  @Override
  public int rank() {
    return 9;
  }

  @Override
  public boolean rename(String fromFolder, String toFolder, String filename, String toFilename) throws Exception {
    throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
  }

  @Override
  public boolean supportsCdata() {
    return true;
  }

  @Override
  public boolean supportsFiles() {
    return false;
  }

  @Override
  public boolean isDirect() {
    return false;
  }

  @Override
  public InputStream get(Object cData) {
    return null;
  }

  @Override
  public String getActualName(String name) {
    return null;
  }

  @Override
  public int maxObjectsInBatch() {
    return 1;
  }

  @Override
  public boolean batchDelete(String folder, String filename, boolean forceDelete) throws Exception {
    throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
  }

  @Override
  public boolean isStreamingProcessor() {
    return false;
  }

  @Override
  public boolean preserveUrl() {
    return false;
  }
}
