/*
 * Shared base for Facebook IoProcessor implementations. connect loads a properties file named by
 * params, picks app credentials, the REST base URL and an access token through a chain of
 * fallbacks, and builds the facebook4j client that subclasses reach through getService. The state
 * connect sets (props, apiQuery, retries, delay, isLimited) feeds the protected helpers, so
 * connect must run before getProperty, getLocation or getDistance. Most file-style operations are
 * no-ops or throw a not-supported error. copy, get and put relay one stream between two
 * processors, close it, and call done.
 */
package com.solnolix.io;

import com.solnolix.config.SystemConfig;
import com.solnolix.resource.Resource;
import com.solnolix.util.UrlUtils;
import com.solnolix.util.Utils;

import facebook4j.Facebook;
import facebook4j.FacebookFactory;
import facebook4j.GeoLocation;
import facebook4j.auth.AccessToken;
import facebook4j.conf.ConfigurationBuilder;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Implements methods which are common for all Facebook processors.
 */
public abstract class BaseFacebookProcessor implements IoProcessor {

	private final static String FACEBOOK_APP_ID_PROP = "facebook.app.id";
	private final static String FACEBOOK_APP_SECRET_PROP = "facebook.app.secret";
	private final static String FACEBOOK_REST_BASE_URL_PROP = "facebook.rest.base.url";

	public final static String CENTER_PROP = "center";
	public final static String DISTANCE_PROP = "distance";
	public final static String ANY_ID_PROP = "anyid";
	public final static String NUMBER_OF_RETRIES_PROP = "retries";
	public final static String DELAY_BETWEEN_RETRIES_PROP = "delay";

	public final static String USER_DEFINED_ACCESS_TOKEN_PROP = "userdefinedaccesstoken";

	/**
	 * Upper bounds applied in connect; MAX_DELAY is 5*60*1000 = 300000.
	 */
	public static int MAX_RETRIES = 10;
	public static int MAX_DELAY = 5 * 60 * 1000;
	private Facebook service;
	private Properties props;

	private String apiQuery;

	/**
	 * Both stay -1 until connect runs, and remain -1 when the property is absent, because str2Int
	 * then falls back to -1.
	 */
	private int retries = -1;
	private int delay = -1;

	/**
	 * Set when no user access token was found, in which case the client runs on the app access
	 * token.
	 */
	private boolean isLimited = false;

	protected Facebook getService() {
		return service;
	}

	protected boolean isLimited() {
		return isLimited;
	}

	protected Properties getProperties() {
		return props;
	}

	protected String getId(String message) throws Exception {
		return getProperty(ANY_ID_PROP, message);
	}

	/**
	 * An empty property falls back to apiQuery, so a request given to connect can stand in for any
	 * id. The exception is thrown only when a non-empty message is supplied; with an empty message
	 * a missing value is returned as-is.
	 */
	protected String getProperty(String name, String message) throws Exception {
		String value = props.getProperty(name);

		if (Utils.isNothing(value))
			value = getApiQuery();

		if (Utils.isNothing(value) && !Utils.isNothing(message))
			throw new Exception(message);

		return value;
	}

	protected String getApiQuery() {
		return apiQuery;
	}

	protected void setApiQuery(String apiQuery) {
		this.apiQuery = apiQuery;
	}

	public int getRetries() {
		return retries;
	}

	public int getDelay() {
		return delay;
	}

	/**
	 * Expects exactly two comma-separated numbers, e.g. "40.7,-74.0" gives GeoLocation(40.7,
	 * -74.0). A missing value, "1,2,3", or a non-numeric token gives null instead of throwing.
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

	/**
	 * Null when the property is absent or not an integer.
	 */
	protected Integer getDistance(String property) {
		return Utils.str2Integer(props.getProperty(property), null);
	}

	public void connect(String url, String user, String password,
			boolean passiveMode, String params, Object request)
			throws Exception {

		String appId = null;
		String appSecret = null;
		String facebookAccessToken = null;

		String permissions = null;

		// props must be loaded first, since every later fallback and the retry and delay settings
		// read from it.
		props = Utils.getProperties(SystemConfig.instance()
				.getPathUsingAppFolders(params));

		String oauth2Props = props != null ? props.getProperty("oauth2") : null;

		// The oauth2 property is parsed as a URL query; only the first value of each key is used.
		// A scope of "read_stream publish_stream" becomes "read_stream,publish_stream".
		if (!Utils.isNothing(oauth2Props)) {
			Map<String, List<String>> keyValues = UrlUtils
					.decodeUrlQuery(oauth2Props);

			facebookAccessToken = keyValues.containsKey("access_token") ? keyValues
					.get("access_token").get(0) : null;

			appId = keyValues.containsKey("client_id") ? keyValues.get(
					"client_id").get(0) : null;

			appSecret = keyValues.containsKey("client_secret") ? keyValues.get(
					"client_secret").get(0) : null;

			// for example: "read_stream,publish_stream"
			permissions = keyValues.containsKey("scope") ? keyValues
					.get("scope").get(0) : null;

			if (!Utils.isNothing(permissions))
				permissions = permissions.replace(" ", ",");
		}

		// The connection's user and password are used only when oauth2 gave no value; the check is
		// for null, not for empty.
		appId = appId == null ? user : appId;
		appSecret = appSecret == null ? password : appSecret;

		// If either part is empty, both are replaced together from system properties, so an id and
		// secret from different sources are never mixed.
		if (Utils.isNothing(appId) || Utils.isNothing(appSecret)) {
			appId = SystemConfig.instance().getSystemProperty(
					FACEBOOK_APP_ID_PROP);
			appSecret = SystemConfig.instance().getSystemProperty(
					FACEBOOK_APP_SECRET_PROP);
		}

		String restBaseUrl = SystemConfig.instance().getSystemProperty(
				FACEBOOK_REST_BASE_URL_PROP);

		// fall back to the properties bundled on the classpath
		Properties facebookProps = Utils.loadPropsFromClassPath("com/solnolix/io/facebook.properties");

		if (Utils.isNothing(appId) || Utils.isNothing(appSecret)) {
			appId = facebookProps.getProperty(FACEBOOK_APP_ID_PROP);
			appSecret = facebookProps.getProperty(FACEBOOK_APP_SECRET_PROP);
		}

		if (Utils.isNothing(restBaseUrl)) {
			restBaseUrl = facebookProps.getProperty(FACEBOOK_REST_BASE_URL_PROP);
		}

		apiQuery = !Utils.isNothing(request) ? SystemConfig.instance()
				.getPathUsingAppFolders(Utils.makeString(request)) : null;

		// Capped but not floored: "25" gives 10, and a missing value keeps -1.
		retries = Math.min(Utils.str2Int(props.getProperty(NUMBER_OF_RETRIES_PROP), -1), MAX_RETRIES);
		delay = Math.min(Utils.str2Int(props.getProperty(DELAY_BETWEEN_RETRIES_PROP), -1), MAX_DELAY);

		// Permissions from the scope are passed to the client only when a REST base URL was found;
		// the default factory ignores them.
		if (Utils.isNothing(restBaseUrl))
			service = new FacebookFactory().getInstance();
		else {
			if (!Utils.isNothing(permissions))
				service = new FacebookFactory(new ConfigurationBuilder()
						.setRestBaseURL(restBaseUrl.trim())
						.setOAuthPermissions(permissions).build()).getInstance();
			else
				service = new FacebookFactory(new ConfigurationBuilder()
						.setRestBaseURL(restBaseUrl.trim()).build())
						.getInstance();
		}

		service.setOAuthAppId(appId, appSecret);

		facebookAccessToken = facebookAccessToken == null ? props
				.getProperty(USER_DEFINED_ACCESS_TOKEN_PROP)
				: facebookAccessToken;

		// With no token from oauth2 or the user-defined property, the client falls back to the app
		// access token obtained from the service.
		isLimited = Utils.isNothing(facebookAccessToken);

		service.setOAuthAccessToken(isLimited ? service.getOAuthAppAccessToken()
				: new AccessToken(facebookAccessToken));
	}

	public String getWildcardAlgorithm() {
		return null;
	}

	/**
	 * ret starts as a non-continuing status, so when get returns null, or when put throws, done is
	 * skipped. After a successful put, done decides whether the transfer continues.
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

	@Override
	public boolean done() throws Exception {
		return true;
	}

	/**
	 * Like copy, but keeps the source filename on the target side.
	 */
	public IoStatus get(IoProcessor client, String fromFolder,
			String toFolder, String filename) throws Exception {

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

	public boolean get(String fromFolder, String toFolder, String filename) throws Exception {
		return false;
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
	 * Pulls from client into this processor. On success the result becomes client.done(), not this
	 * processor's done.
	 */
	public boolean put(IoProcessor client, String fromFolder,
			String toFolder, String filename) throws Exception {

		InputStream in = null;

		boolean ret = false;

		try {
			in = client.get(fromFolder, filename);

			if (in == null)
				return false;

			ret = put(toFolder, filename, in).isContinue();

		} finally {
			if (in != null)
				in.close();

			if (ret)
				ret = client.done();
		}

		return ret;
	}

	public boolean put(String fromFolder, String toFolder, String filename) throws Exception {
		return false;
	}

	public int rank() {
		return 9;
	}

	public boolean rename(String fromFolder, String toFolder,
			String filename, String toFilename) throws Exception {
		throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
	}

	public boolean supportsCdata() {
		return true;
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

	public String getActualName(String name) {
		return null;
	}

	public int maxObjectsInBatch() {
		return 1;
	}

	public boolean batchDelete(String folder, String filename,
			boolean forceDelete) throws Exception {
		throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
	}

	public boolean isStreamingProcessor() {
		return false;
	}

	public boolean preserveUrl() {
		return false;
	}
}
