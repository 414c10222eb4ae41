/*
 * Exposes a Google Analytics reporting view as a read-only source of JSON report streams for the
 * IoProcessor framework. connect must run first: it loads the properties file named by params,
 * builds a credential through GoogleAuth, creates the reporting client with per-request timeouts,
 * caps the retry settings and, when a site URL is set, may replace the view id passed as url with
 * one found through the management API. get(fromFolder, filename) then runs one batchGet through a
 * Repeater and returns the response serialized as JSON. copy and the client-based get pipe that
 * stream into another processor's put, while stream put, getOutputStream, delete, batchDelete,
 * move, rename and dumpOutput throw a not-supported exception.
 */
package com.solnolix.io;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.services.analytics.Analytics;
import com.google.api.services.analytics.model.Profile;
import com.google.api.services.analytics.model.Profiles;
import com.google.api.services.analytics.model.Webproperties;
import com.google.api.services.analytics.model.Webproperty;
import com.google.api.services.analyticsreporting.v4.AnalyticsReporting;
import com.google.api.services.analyticsreporting.v4.AnalyticsReportingScopes;
import com.google.api.services.analyticsreporting.v4.model.DateRange;
import com.google.api.services.analyticsreporting.v4.model.Dimension;
import com.google.api.services.analyticsreporting.v4.model.GetReportsRequest;
import com.google.api.services.analyticsreporting.v4.model.Metric;
import com.google.api.services.analyticsreporting.v4.model.ReportRequest;
import com.solnolix.config.SystemConfig;
import com.solnolix.resource.Resource;
import com.solnolix.util.Repeater;
import com.solnolix.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

/**
 *
 * Google Analytics.
 *
 */
public class GoogleAnalyticsProcessor implements IoProcessor {
  public final static String NAME = "Google Analytics";
  private static final String SITE_URL_PROP = "siteurl";
  private static final String START_DATE_PROP = "ga-start-date";
  private static final String END_DATE_PROP = "ga-end-date";
  private static final String FILTER_PROP = "ga-filter";
  private static final String METRICS_PROP = "ga-metrics";
  private static final String DIMENSIONS_PROP = "ga-dimensions";

  /**
   * Read in connect and given in minutes, then turned into connect and read timeouts in
   * milliseconds by setHttpTimeout.
   */
  private static final String TIMEOUT_PROP = "timeout";

  /**
   * Both values are capped in connect by MAX_RETRIES and MAX_DELAY and then passed as given to the
   * Repeater on each get.
   */
  public static final String NUMBER_OF_RETRIES_PROP = "retries";
  public static final String DELAY_BETWEEN_RETRIES_PROP = "delay";

  private static final int DEFAULT_TIMEOUT = 3; // 3 minutes
  private static int MAX_RETRIES = 10;
  private static int MAX_DELAY = 5 * 60 * 1000; // 5 minutes

  /**
   * Built in connect; get uses it on every call, so get before connect has no client to call.
   */
  protected AnalyticsReporting reportingService;
  /**
   * Starts as the url passed to connect and is replaced only when the site URL lookup finds a
   * matching profile; getList reports it as the single resource name.
   */
  protected String viewId;

  /**
   * Loaded in connect; every getter below reads from it on each call, so values are taken fresh
   * for each report request.
   */
  protected Properties props;

  /**
   * Stays -1 until connect runs, and stays -1 after it when the property is missing or
   * unparseable.
   */
  protected int retries = -1;
  protected int delay = -1;

  /**
   * Falls back to the reporting API's relative date "yesterday" when the property is empty;
   * getEndDate does the same with "today".
   */
  protected String getStartDate() {
    String val = props.getProperty(START_DATE_PROP);

    return !Utils.isNothing(val) ? val : "yesterday";
  }

  protected String getEndDate() {
    String val = props.getProperty(END_DATE_PROP);

    return !Utils.isNothing(val) ? val : "today";
  }

  private String getFilter() {
    String filter = props.getProperty(FILTER_PROP);

    if (!Utils.isNothing(filter))
      filter = Utils.findAndReplace(filter, "\\u003d", "=", true);

    return filter;
  }

  /**
   * Defaults to the single metric ga:sessions; the value may hold several comma-separated metrics,
   * split in get.
   */
  private String getMetrics() {
    String val = props.getProperty(METRICS_PROP);

    return !Utils.isNothing(val) ? val : "ga:sessions";
  }

  /**
   * Returns an empty string rather than null so get can skip dimensions entirely.
   */
  private String getDimensions() {
    String val = props.getProperty(DIMENSIONS_PROP);

    return !Utils.isNothing(val) ? val : "";
  }

  /**
   * Wraps the credential's initializer so authentication still runs first, then overrides both
   * timeouts on every request the client sends.
   */
  private HttpRequestInitializer setHttpTimeout(
      final HttpRequestInitializer requestInitializer, final int timeout) {

    return new HttpRequestInitializer() {
      @Override
      public void initialize(HttpRequest httpRequest) throws IOException {
        requestInitializer.initialize(httpRequest);

        // Minutes become milliseconds: the default of 3 gives 180000 ms for connecting and for
        // reading.
        httpRequest.setConnectTimeout(timeout * 60000);
        httpRequest.setReadTimeout(timeout * 60000);
      }
    };
  }

  /**
   * Only url, user, password and params are used: url is the starting view id, user and password
   * go to GoogleAuth, and params names the properties file resolved through the application
   * folders.
   */
  public void connect(String url, String user, String password,
                      boolean passiveMode, String params, final Object request) throws Exception {
    viewId = url;
    // the url is a view id

    props = Utils.getProperties(SystemConfig.instance().getPathUsingAppFolders(
        params));

    GoogleAuth googleAuth = new GoogleAuth();

    GoogleCredential credential
        = googleAuth.getGoogleCredentials(user, password,
        new ArrayList<>(AnalyticsReportingScopes.all()), props);

    // A missing or unparseable value falls back to DEFAULT_TIMEOUT.
    int timeOut = Utils.str2Int(props.getProperty(TIMEOUT_PROP), DEFAULT_TIMEOUT);

    // the user defined number of retries should not exceed the constants
    retries = Math.min(Utils.str2Int(props.getProperty(NUMBER_OF_RETRIES_PROP), -1),
        MAX_RETRIES);

    // Capped at five minutes: a configured 600000 becomes 300000, while a missing value stays -1.
    delay = Math.min(Utils.str2Int(props.getProperty(DELAY_BETWEEN_RETRIES_PROP), -1),
        MAX_DELAY);

    // GoogleAuth.setRootUrl may point the client at a configured root URL instead of the API's
    // default.
    reportingService = GoogleAuth.setRootUrl(new AnalyticsReporting.Builder(
        GoogleAuth.HTTP_TRANSPORT, GoogleAuth.JSON_FACTORY, setHttpTimeout(credential, timeOut))
        .setApplicationName(GoogleAuth.APPLICATION_NAME)).build();

    String siteUrl = props.getProperty(SITE_URL_PROP);

    // The site URL lookup needs a second client for the management API, built with the same
    // credential and timeouts.
    if (!Utils.isNothing(siteUrl)) {
      // try to find property id using site url
      Analytics analyticsService = GoogleAuth.setRootUrl(new Analytics.Builder(
          GoogleAuth.HTTP_TRANSPORT,
          GoogleAuth.JSON_FACTORY, setHttpTimeout(credential, timeOut))
          .setApplicationName(GoogleAuth.APPLICATION_NAME)).build();

      // "~all" lists web properties across every account the credential can reach.
      Webproperties webproperties =
          analyticsService.management().webproperties().list("~all").execute();

      // Only the first property whose website URL equals siteUrl exactly is used, because of the
      // break below; no match leaves viewId as the url.
      for (Webproperty webproperty : webproperties.getItems()) {
        if (siteUrl.equals(webproperty.getWebsiteUrl())) {

          String internalPropertyId = webproperty.getInternalWebPropertyId();

          // Profiles are listed across all accounts and properties, then matched to the chosen
          // property by internal id.
          Profiles profiles = analyticsService
              .management()
              .profiles()
              .list("~all", "~all")
              .execute();

          // The first profile whose internal property id matches, ignoring case, supplies the view
          // id; with none, viewId stays unchanged.
          for (Profile profile : profiles.getItems()) {
            if (internalPropertyId.equalsIgnoreCase(profile
                .getInternalWebPropertyId())) {
              viewId = profile.getId();
              break;
            }
          }

          break;
        }
      }
    }
  }

  public String getWildcardAlgorithm() {
    return null;
  }

  /**
   * Reads the report through get and hands it to processor.put under toFilename; a null stream
   * yields the initial IoStatus(false).
   */
  public IoStatus copy(IoProcessor processor, String fromFolder,
                       String toFolder, String filename, String toFilename)
      throws Exception {
    InputStream in = null;

    IoStatus ret = new IoStatus(false);

    try {
      in = get(fromFolder, filename);

      if (in == null)
        return ret;

      ret = processor.put(toFolder, toFilename, in);
    } finally {
      // The stream is closed whether put succeeded or threw, and done is consulted only when the
      // status still says to continue.
      if (in != null)
        in.close();

      if (ret.isContinue())
        ret.setContinue(done());
    }

    return ret;
  }

  public boolean delete(String folder, String filename) throws Exception {
    throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
  }

  public void disconnect() {

  }

  public boolean done() throws Exception {
    return true;
  }

  public void dumpOutput(OutputStream outputStream, String name)
      throws Exception {
    throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
  }

  /**
   * Same flow as copy, except the target keeps the original filename and a null stream returns a
   * new IoStatus(false).
   */
  public IoStatus get(IoProcessor client, String fromFolder, String toFolder,
                      String filename) throws Exception {
    InputStream in = null;

    IoStatus ret = new IoStatus(false);

    try {
      in = get(fromFolder, filename);

      if (in == null)
        return new IoStatus(false);

      ret = client.put(toFolder, filename, in);
    } finally {
      if (in != null)
        in.close();

      if (ret.isContinue())
        ret.setContinue(done());
    }

    return ret;
  }

  /**
   * filename is not used: fromFolder carries the page token of the next report page, and an empty
   * one asks for the first page.
   */
  public InputStream get(final String fromFolder, final String filename) throws Exception {
    // The Repeater receives retries and delay as set in connect and reruns the callable, so each
    // attempt rebuilds the request from the current properties.
    Repeater repeater = new Repeater(retries, delay);

    return repeater.repeat(new Callable<InputStream>() {
      @Override
      public InputStream call() throws Exception {
        DateRange dateRange = new DateRange();
        dateRange.setStartDate(getStartDate());
        dateRange.setEndDate(getEndDate());

        String filter = getFilter();

        List<Metric> gaMetrics = new ArrayList<>();
        // Each comma-separated entry becomes one Metric; for example "x ga:sessions, ga:users"
        // yields ga:sessions and ga:users.
        String[] tokens = getMetrics().split(",");

        for (String token : tokens) {
          String metric = token.trim();
          // Only text before a "ga:" found past the start is cut off; an entry that begins with
          // "ga:" or has none is kept as trimmed.
          int index = metric.indexOf("ga:");

          if (index > 0)
            metric = metric.substring(index);

          gaMetrics.add(
              new Metric()
                  .setExpression(metric));
        }

        List<Dimension> qaDimensions = new ArrayList<>();

        String dims = getDimensions();

        // With no dimensions configured the list stays empty and the request below is built
        // without a dimensions field.
        if (!Utils.isNothing(dims)) {
          tokens = dims.split(",");

          for (String token : tokens) {
            String dim = token.trim();

            int index = dim.indexOf("ga:");

            if (index > 0)
              dim = dim.substring(index);

            qaDimensions.add(
                new Dimension()
                    .setName(dim));
          }
        }

        ReportRequest request = null;

        // The two branches differ only in setting dimensions, so an empty dimension list is never
        // sent.
        if (!qaDimensions.isEmpty())
          request = new ReportRequest()
              .setViewId(viewId)
              .setDateRanges(Arrays.asList(dateRange))
              .setDimensions(qaDimensions)
              .setMetrics(gaMetrics);
        else
          request = new ReportRequest()
              .setViewId(viewId)
              .setDateRanges(Arrays.asList(dateRange))
              .setMetrics(gaMetrics);

        if (!Utils.isNothing(filter))
          request = request.setFiltersExpression(filter);

        if (!Utils.isNothing(fromFolder))
          request.setPageToken(fromFolder); // remember fromFolder is pageToken in this case

        ArrayList<ReportRequest> requests = new ArrayList<ReportRequest>();
        requests.add(request);

        // Create the GetReportsRequest object.
        GetReportsRequest getReport = new GetReportsRequest()
            .setReportRequests(requests);

        // The whole batchGet response is serialized back to a JSON string and wrapped in a stream,
        // so the caller receives the API's JSON as is.
        return Utils.getInputStreamFromString(GoogleAuth.JSON_FACTORY.toString(
            reportingService.reports().batchGet(getReport)
                .execute()));
      }
    });
  }

  public boolean get(String fromFolder, String toFolder, String filename)
      throws Exception {
    return false;
  }

  /**
   * Always a one-item list whose only resource is named by the view id; the arguments are not
   * used.
   */
  public List<FileResource> getList(String folder, String filename,
                                    boolean includeFolders, int maxFiles) throws Exception {
    List<FileResource> list = new ArrayList<>();

    FileResource file = new FileResource();
    file.setName(viewId);
    list.add(file);

    return list;
  }

  public String getName() {
    return NAME;
  }

  public OutputStream getOutputStream(String fileName) throws Exception {
    throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
  }

  public String getPropsWizardResource() {
    return "com/solnolix/io/google-analytics.xml";
  }

  public IoProcessor getProxyIoProcessor(String proxyUrl, int proxyPort) {
    return new GoogleAnalyticsProcessor();
  }

  public boolean isFileSystem() {
    return false;
  }

  public boolean isTruncateUrl() {
    return true;
  }

  public boolean mkDir(String folder) throws Exception {
    return false;
  }

  public boolean move(IoProcessor processor, String fromFolder,
                      String toFolder, String filename, String toFilename)
      throws Exception {
    throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
  }

  /**
   * Reads from client and writes into this processor; a null stream returns false before anything
   * is written.
   */
  public boolean put(IoProcessor client, String fromFolder, String toFolder,
                     String filename) throws Exception {
    InputStream in = null;

    boolean ret = false;

    try {
      in = client.get(fromFolder, filename);

      if (in == null)
        return false;

      ret = put(toFolder, filename, in).isContinue();

    } finally {
      // The client's done is called only after a put whose status says to continue, and its result
      // becomes the return value.
      if (in != null)
        in.close();

      if (ret)
        ret = client.done();
    }

    return ret;
  }

  public IoStatus put(String toFolder, String filename, InputStream in)
      throws Exception {
    throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
  }

  public boolean put(String fromFolder, String toFolder, String filename)
      throws Exception {
    return false;
  }

  public int rank() {
    return 8;
  }

  public boolean rename(String fromFolder, String toFolder, String filename,
                        String toFilename) throws Exception {
    throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
  }

  public boolean supportsCdata() {
    return false;
  }

  public boolean supportsFiles() {
    return false;
  }

  public boolean isDirect() {
    return false;
  }

  public InputStream get(Object cData) {
    return null;
  }

  public boolean forceFileExtension() {
    return true;
  }

  public String getActualName(String name) {
    return null;
  }

  public boolean isApi() {
    return true;
  }

  /**
   * Each batch holds one object.
   */
  public int maxObjectsInBatch() {
    return 1;
  }

  public boolean batchDelete(String folder, String filename, boolean forceDelete) throws Exception {
    throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
  }

  public boolean isStreamingProcessor() {
    return false;
  }

  public String appendPrefix() {
    return null;
  }

  public boolean preserveUrl() {
    return false;
  }
}
