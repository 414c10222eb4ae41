/*
 * Sends HTTP requests for a data-transfer framework, either downloading a response body as a
 * stream or uploading a body built from a payload, a file, form parameters or another processor's
 * stream. connect must run first: it parses the semicolon-separated connection parameters,
 * optionally lets a JavaScript preprocessor rewrite the url, user, password and parameters, and
 * caches every setting in fields. Each operation then builds a request through getUrlAndAuthInfo
 * and getHttpRequest, adds headers and an entity, and passes it to execute, which signs, sends,
 * checks the status and throttles. dumpResponseAndThrowException turns a failed status into an
 * exception and can save the response body to a file. Repeater wraps each operation for retries,
 * and an executor taken from the thread context can send uploads and deletes in the background.
 */
package com.solnolix.io;

import com.cedarsoftware.util.io.JsonReader;
import com.solnolix.config.EtlThreadContext;
import com.solnolix.config.SystemConfig;
import com.solnolix.etl.common.Alias;
import com.solnolix.resource.Resource;
import com.solnolix.service.web.HttpClientFactory;
import com.solnolix.util.Base64;
import com.solnolix.util.FileUtils;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.ObjectStorage;
import com.solnolix.util.Repeater;
import com.solnolix.util.Script;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.UrlUtils;
import com.solnolix.util.Utils;
import com.solnolix.util.concurrent.ExecutorProvider;
import com.solnolix.util.log.InfoLogger;
import com.solnolix.util.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import javax.script.Bindings;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

/**
 * HTTP IO Processor. Sends requests to the connection url and reads or posts payloads.
 * The behaviour is controlled by the connection parameters:
 * <ul>
 * <li>method - HTTP method: get, put, post, patch, delete, head.
 * <li>authentication - authentication scheme: none, basic, basic preemptive, oauth2 (or token), header, oauth1, aws.
 * Defaults to basic.
 * <li>authurl, authmethod, authpayload, Auth-Content-Type, accesstoken, tokenprefix - used to get an access token
 * for oauth2 authentication. authurl and authpayload can contain the tokens {user}, {password} and {refresh_token}.
 * <li>authheadername, authheader - header used to pass the access token (header name defaults to Authorization).
 * <li>servicename, region - used for signing AWS requests. Region defaults to us-east-1.
 * <li>refreshtoken, userdefinedaccesstoken, userdefinedaccesssecret - tokens used for authentication.
 * <li>header_*, headerauth_*, parameter_* - request headers, auth request headers and form parameters.
 * <li>retries (max 10), delay (max 300000 ms), timeout (defaults to 3600000 ms).
 * <li>sleep (max 600000 ms), sleepafter, sleependpoint - sleep after a number of calls to the endpoint.
 * <li>success, exceptions - comma separated lists of http response codes.
 * <li>dumpresponse, saveresponseonerror, addresponsetoexception - response handling.
 * <li>asynchronous - max number of threads used to send requests asynchronously (max 100).
 * <li>savehttpcode, saveresponseheaders - save the last http code and response headers to the context properties.
 * <li>connection-preprocessor - JavaScript executed on connect with the bindings url, user, password, parameters,
 * properties, isAuthRequest and payload. If it returns an Alias, its url, user, password and parameters are used
 * instead of the original ones.
 * </ul>
 */

public class HttpProcessor implements IoProcessor, SplitReceiver, AcceptsPayload {
	

	/**
	 * Context-property keys written by saveHttpResponseCodeAndHeaders when savehttpcode or
	 * saveresponseheaders is true.
	 */
	public static final String LAST_HTTP_CODE = "http_processor_last_http_code";
	public static final String LAST_RESPONSE_HEADERS_CODE = "http_processor_last_response_headers";
	/**
	 * Parameter prefixes read by getKeyValues: the prefix is stripped and the rest of the key
	 * becomes the header or form field name, so header_Accept=text/csv sets the Accept header.
	 */
	public static final String HEADER_PREFIX = "header_";
	public static final String AUTH_HEADER_PREFIX = "headerauth_";
	public static final String PARAM_PREFIX = "parameter_";
	public static final String EXCEPTIONS_PROP = "exceptions";
	public static final String CONTENT_TYPE_PROP = "Content-Type";
	public static final String AUTHENTICATION_HEADER_NAME_PROP = "authheadername";
	public static final String AUTH_URL_PROP = "authurl";
	public static final String SERVICE_NAME_PROP = "servicename";
	public static final String REGION_PROP = "region";
	public static final String AUTH_HEADER_PROP = "authheader";
	public static final String REFRESH_TOKEN_PROP = "refreshtoken";
	public static final String USER_DEFINED_ACCESS_TOKEN_PROP = "userdefinedaccesstoken";
	public static final String USER_DEFINED_ACCESS_SECRET_PROP = "userdefinedaccesssecret";
	public static final String ACCESS_TOKEN_PROP = "accesstoken";
	public static final String ETLWORKS_ACCESS_TOKEN_ATTR_NAME = "token";
	public static final String TOKEN_PREFIX_PROP = "tokenprefix";
	public static final String AUTH_METHOD_PROP = "authmethod";
	public static final String AUTH_PAYLOAD_PROP = "authpayload";
	public static final String AUTH_CONTENT_TYPE_PROP = "Auth-Content-Type";
	public static final String DUMP_RESPONSE_PROP = "dumpresponse";
	public static final String ENCODING_PROP = "charencoding";
	public static final String BODY_ENCODING_PROP = "bodyencoding";
	public static final String SUCCESS_PROP = "success";
	public static final String METHOD_PROP = "method";
	public static final String AUTH_PROP = "authentication";
	public static final String FILE_NAME_PROP = "filename";
	public static final String FILE_PROP = "file";
	public static final String NUMBER_OF_RETRIES_PROP = "retries";
	public static final String DELAY_BETWEEN_RETRIES_PROP = "delay";
	public static final String SLEEP_PROP = "sleep";
	public static final String SLEEP_AFTER_PROP = "sleepafter";
	public static final String SLEEP_ENDPOINT_PROP = "sleependpoint";
	public static final String REGUEST_TIMEOUT_PROP = "timeout";
	public static final String SAVE_RESPONSE_ON_ERROR_PROP = "saveresponseonerror";
	public static final String ADD_RESPONSE_TO_EXCEPTION_PROP = "addresponsetoexception";
	public static final String ADD_URL_TO_DEBUG_LOG_PROP = "addurltolog";
	public static final String STREAM_WHEN_POSTING_PROP = "streamwhenpost";
	public static final String TLS_VERSION_PROP = "tlsversion";
	public static final String ASYNC_PROP = "asynchronous";
	public static final String SAVE_HTTP_CODE_PROP = "savehttpcode";
	public static final String SAVE_RESPONSE_HEADERS_PROP = "saveresponseheaders";
	public static final String CONNECTION_PREPROCESSOR_PROP = "connection-preprocessor";
	
	public static final String GET_METHOD = "get";
	public static final String PUT_METHOD = "put";
	public static final String POST_METHOD = "post";
	public static final String PATCH_METHOD = "patch";
	public static final String DELETE_METHOD = "delete";
	public static final String HEAD_METHOD = "head";

	/**
	 * Placeholder names that replaceTokens looks for in braces, for example {user}, in the auth
	 * url, auth payload and auth header.
	 */
	private static final String REFRESH_TOKEN_TOKEN = "refresh_token";
	private static final String USER_TOKEN = "user";
	private static final String PASSWORD_TOKEN = "password";

	/**
	 * Supported HTTP actions
	 */
	public static enum HTTP_METHOD {
		/**
		 * DEFAULT means no method was configured; callers swap it for the default of the
		 * operation, for example GET in get and POST in put.
		 */
		DEFAULT, GET, PUT, POST, PATCH, DELETE, HEAD;
 
		/**
		 * DEFAULT maps to an empty string, which lets getAccessToken leave the method parameter
		 * out of the auth request when authmethod is not set.
		 */
		public String toString() {

			switch (this) {
			case DEFAULT:
				return "";
			case GET:
				return GET_METHOD;
			case PUT:
				return PUT_METHOD;
			case PATCH:
				return PATCH_METHOD;
			case POST:
				return POST_METHOD;
			case DELETE:
				return DELETE_METHOD;
			case HEAD:
				return HEAD_METHOD;
			default:
				return "";
			}
		}

		/**
		 * Returns DEFAULT when the property is absent or names no known method, so an unknown
		 * value such as "options" falls back to the caller's default rather than failing.
		 */
		public static HTTP_METHOD getMethod(Properties props, String prop) {
			if (props.isEmpty() || !props.containsKey(prop))
				return DEFAULT;

			String methodName = props.getProperty(prop);
			// The lookup ignores case because NAMES_MAP is a case-insensitive TreeMap, so "POST"
			// and "post" both match.
			HTTP_METHOD method = NAMES_MAP.get(methodName);

			// If the raw value matches no method, it is passed once through getPathUsingAppFolders
			// and looked up again.
			if (method == null) {
				methodName = SystemConfig.instance().getPathUsingAppFolders(methodName);
				method = NAMES_MAP.get(methodName);
			}
			
			return method != null ? method : DEFAULT;
		}

		public static HTTP_METHOD getMethod(Properties props) {
			return getMethod(props, METHOD_PROP);
		}
	}

	/**
	 * Case-insensitive map from method names to enum values, filled by the static block below and
	 * used by HTTP_METHOD.getMethod.
	 */
	private static final Map<String, HTTP_METHOD> NAMES_MAP = new TreeMap<String, HTTP_METHOD>(
			String.CASE_INSENSITIVE_ORDER);

	static {
		NAMES_MAP.put(GET_METHOD, HTTP_METHOD.GET);
		NAMES_MAP.put(POST_METHOD, HTTP_METHOD.POST);
		NAMES_MAP.put(PUT_METHOD, HTTP_METHOD.PUT);
		NAMES_MAP.put(PATCH_METHOD, HTTP_METHOD.PATCH);
		NAMES_MAP.put(DELETE_METHOD, HTTP_METHOD.DELETE);
		NAMES_MAP.put(HEAD_METHOD, HTTP_METHOD.HEAD);
	};

	/**
	 * Supported HTTP auth methods
	 */
	public static enum HTTP_AUTH {
		/**
		 * The oauth2 and token names both select OAUTH2. An absent or unknown authentication
		 * parameter selects BASIC.
		 */
		NONE, BASIC, BASIC_PREEMPTIVE, OAUTH2, OAUTH1, HEADER, AWS;

		/**
		 * BASIC is the fallback whenever the authentication parameter is missing or matches no
		 * entry in AUTH_NAMES_MAP.
		 */
		public static HTTP_AUTH getMethod(Properties props) {
			if (props.isEmpty() || !props.containsKey(AUTH_PROP))
				return BASIC;

			HTTP_AUTH auth = AUTH_NAMES_MAP.get(props.getProperty(AUTH_PROP));

			return auth != null ? auth : BASIC;
		}
	}

	public static final String NONE_NAME = "none";
	public static final String BASIC_AUTH_NAME = "basic";
	public static final String BASIC_PREEMPTIVE_NAME = "basic preemptive";
	public static final String OAUTH2_NAME = "oauth2";
	public static final String AUTH_TOKEN_NAME = "token";
	public static final String HEADER_NAME = "header";
	public static final String OAUTH1_NAME = "oauth1";
	public static final String AWS_NAME = "aws";

	/**
	 * Case-insensitive name-to-scheme map, so "Basic Preemptive" and "basic preemptive" select the
	 * same scheme.
	 */
	private static final Map<String, HTTP_AUTH> AUTH_NAMES_MAP = new TreeMap<String, HTTP_AUTH>(
			String.CASE_INSENSITIVE_ORDER);

	static {
		AUTH_NAMES_MAP.put(NONE_NAME, HTTP_AUTH.NONE);
		AUTH_NAMES_MAP.put(BASIC_AUTH_NAME, HTTP_AUTH.BASIC);
		AUTH_NAMES_MAP.put(BASIC_PREEMPTIVE_NAME, HTTP_AUTH.BASIC_PREEMPTIVE);
		AUTH_NAMES_MAP.put(OAUTH2_NAME, HTTP_AUTH.OAUTH2);
		AUTH_NAMES_MAP.put(AUTH_TOKEN_NAME, HTTP_AUTH.OAUTH2);
		AUTH_NAMES_MAP.put(HEADER_NAME, HTTP_AUTH.HEADER);
		AUTH_NAMES_MAP.put(OAUTH1_NAME, HTTP_AUTH.OAUTH1);
		AUTH_NAMES_MAP.put(AWS_NAME, HTTP_AUTH.AWS);
	};

	public static final String HTTP = "http";

	public static final String NAME = "HTTP";

	/**
	 * Upper bounds applied in connect with Math.min, so retries=50 becomes 10 and delay=900000
	 * becomes 300000. Negative values pass through unchanged because min keeps the smaller number.
	 */
	private static int MAX_RETRIES = 10;
	private static int MAX_DELAY = 300000;
	private static int DEFAULT_TIMEOUT = 3600000;
	private static int MAX_SLEEP = 600000;
	private static int MAX_ASYNC = 100;

	/**
	 * Request url after preprocessing. With OAUTH2, getUrlAndAuthInfo replaces the
	 * {accesstoken-name} placeholder in it on every request.
	 */
	private String _url;
	private String user;
	/**
	 * The url as given to connect or returned by the preprocessor; it serves as the executor name
	 * so that calls to the same url share one thread pool.
	 */
	private String originalUrl;
	private String password;
	private HTTP_AUTH authType;

	private String authUrl;
	private String serviceName;
	private String region;
	private String authHeaderName;
	private String authHeader;
	private String accessToken;
	private String tokenPrefix;
	private String refreshToken;
	private HTTP_METHOD authMethod;
	private String authPayload;
	private String authContentType;
	private String userDefinedAccessToken;
	private String userDefinedAccessSecret;

	/**
	 * Client obtained from HttpClientFactory in connect for the url's host, and shared by all
	 * requests of this processor.
	 */
	private HttpClient _httpClient;

	/**
	 * Raw parameter string. getKeyValues re-parses it for header_, headerauth_ and parameter_
	 * entries, while connectionProperties holds the same data as Properties.
	 */
	private String _parameters;
	/**
	 * Payload passed to connect. addEntity gives it priority over the filename parameter and the
	 * input stream.
	 */
	private Object _body;
	/**
	 * -1 means the parameter was not set. The value goes to Repeater unchanged, so what -1 means
	 * there is decided by Repeater.
	 */
	private int retries = -1;
	private int delay = -1;
	private int sleep = -1;
	/**
	 * Throttling sleeps after every sleepAfter-th call to an endpoint; the default of 1 sleeps
	 * after each call once sleep is positive.
	 */
	private long sleepAfter = 1;
	/**
	 * Overrides the throttling counter key; by default the counter is per url authority, so all
	 * calls to one host:port share it.
	 */
	private String sleepEndpoint = null;
	private int requestTimeout = DEFAULT_TIMEOUT;
	/**
	 * Number of threads for background sends; 0 sends synchronously. connect caps it at MAX_ASYNC.
	 */
	private int asynchronous = 0;
	private boolean saveResponseOnError = false;
	private boolean addResponseToException = true;
	private boolean addUrlToLog = false;
	private boolean streamWhenPosting = true;
	private Properties connectionProperties;
	/**
	 * True only for the internal processor that fetches an OAuth2 token; it makes requests use
	 * headerauth_ headers instead of header_ headers.
	 */
	private boolean isAuthRequest = false;
	private boolean isSaveHttpCode = false;
	private boolean isSaveResponseHeaders = false;

	/**
	 * Script name and the package imports prepended to the connection-preprocessor code before it
	 * is compiled.
	 */
	private static final String CODE_NAME = "connection_preprocessor";
	private static final String DEFAULT_IMPORT = "importPackage(com.solnolix.util);"
			+ "importPackage(com.solnolix.util.log);" 
	        + "importPackage(com.solnolix.config);"
			+ "importPackage(com.solnolix.etl.common);";


	/**
	 * The no-argument form is used to create the nested processor that fetches OAuth2 tokens.
	 */
	public HttpProcessor() {
		this(null, -1);
	}

	public HttpProcessor(String proxyHost, int proxyPort) {
		_parameters = null;
		_body = null;
	}

	/**
	 * True when the request has a payload from connect or a filename parameter; getHttpRequest
	 * uses this to choose GET and DELETE variants that can carry an entity.
	 */
	public boolean requestHasBody() {
		if (_body instanceof String && !Utils.isNothing(_body))
			return true;
		else if (_body != null)
			return true;
		else if (!Utils.isNothing(getFileName()))
			return true;

		return false;
	}

	/**
	 * Builds the upload entity. Sources are tried in a fixed order: the string payload (after
	 * getPathUsingAppFolders), any other payload object, the filename parameter, and finally the
	 * input stream. Only the first one present is used.
	 */
	private void addEntity(HttpRequestBase request, InputStream in) throws Exception {

		HttpEntity entity = null;

		// HttpGetWithEntity and HttpDeleteWithEntity extend HttpPost, so they pass this check and
		// receive an entity; a plain HttpGet or HttpDelete returns here unchanged.
		if (!(request instanceof HttpPost) && !(request instanceof HttpPut) && !(request instanceof HttpPatch))
			return;

		// A non-empty string payload is expanded through getPathUsingAppFolders and sent as bytes
		// in the platform default charset.
		if (_body instanceof String && !Utils.isNothing(_body)) {
			String body = SystemConfig.instance().getPathUsingAppFolders((String) _body);
			entity = new ByteArrayEntity(body.getBytes());
		} else if (_body != null)
			entity = new BufferedHttpEntity(new InputStreamEntity(Utils.value2InputStream(_body)));
		else if (!Utils.isNothing(getFileName())) {
			String fileName = SystemConfig.instance().getPathUsingAppFolders(getFileName());
			Map<String, List<String>> keyValues = null;

			// A filename containing '=' is read as a query string and sent as multipart. For
			// example, "file=/tmp/a.csv&note=hi" sends a.csv as a file part and "hi" as a text
			// part. Otherwise the file must exist or an IOException is thrown.
			if (fileName.contains("=")
					|| fileName.contains("\\u003d")) {
				fileName = fileName.replace("\\u003d", "=");
				keyValues = UrlUtils.decodeUrlQuery(fileName);
			} else if (!FileUtils.fileExists(fileName))
				throw new IOException(Utils.format(Resource.FILE_NOT_FOUND_ERROR.getValue(), new String[] { fileName }));

			// Without query-style key/values the file itself is sent: raw bytes when the file
			// parameter is true (the default), or its text after getPathUsingAppFolders when
			// file=false.
			if (keyValues == null || keyValues.isEmpty()) {

				if (isFile())
					entity = new FileEntity(new File(fileName));
				else {
					String body = FileUtils.loadTextFile(fileName);
					entity = new ByteArrayEntity(SystemConfig.instance().getPathUsingAppFolders(body).getBytes());
				}

			} else {

				// Each key becomes a multipart part: an existing path becomes a binary file part
				// named after the file, and any other value becomes a text part. Only the first
				// value of a repeated key is used.
				MultipartEntityBuilder builder = MultipartEntityBuilder.create();

				builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
				builder.setLaxMode();
				for (Map.Entry<String, List<String>> entry : keyValues.entrySet()) {

					String theName = entry.getValue().get(0);

					File theFile = new File(theName);

					if (theFile.exists()) {
						FileBody fileBody = new FileBody(theFile, ContentType.DEFAULT_BINARY, theFile.getName());
						builder.addPart(entry.getKey(), fileBody);
					} else {
						StringBody stringBody = new StringBody(theName, ContentType.MULTIPART_FORM_DATA);
						builder.addPart(entry.getKey(), stringBody);
					}
				}

				entity = builder.build();
			}
		} else if (in != null) {
			// With streamwhenpost=true (the default) the stream is still wrapped in
			// BufferedHttpEntity, which makes the entity repeatable; otherwise all bytes are read
			// into a ByteArrayEntity first.
			if (streamWhenPosting)
				entity = new BufferedHttpEntity(new InputStreamEntity(in));
			else
				entity = new ByteArrayEntity(Utils.readBytesFromInputStream(in, false));
		}

		// Request types other than POST, PUT and PATCH already returned above; for the GET and
		// DELETE variants the HttpPost branch applies.
		if (entity != null) {

			if (request instanceof HttpPost)
				((HttpPost) request).setEntity(entity);
			else if (request instanceof HttpPut)
				((HttpPut) request).setEntity(entity);
			else if (request instanceof HttpPatch)
				((HttpPatch) request).setEntity(entity);
		}
	}

	/**
	 * A non-empty success list replaces all other rules, so success=200 makes even 201 a failure.
	 * Otherwise a code passes if it is in codes (or not in them when isNegative), or if it is
	 * listed in exceptions.
	 */
	private boolean checkResponseCode(int code, boolean isNegative, int... codes) {

		Set<Integer> success = getSuccess();

		if (!success.isEmpty())
			return success.contains(code);

		boolean found = false;

		for (int codeToCheck : codes) {
			if (code == codeToCheck) {
				found = true;
				break;
			}
		}

		// Every caller here passes isNegative=false, so in practice a code passes when it is found
		// in the given list.
		boolean isOk = (!isNegative && found) || (isNegative && !found);

		if (isOk)
			return true;

		// Codes listed in exceptions count as success. For example, exceptions=404 lets a missing
		// resource through instead of raising an error.
		Set<Integer> exceptions = getExceptions();

		return exceptions.contains(code);
	}

	/**
	 * Fills {password}, {user} and {refresh_token} from the connection fields; connect calls it
	 * only after those fields are set.
	 */
	private String replaceTokens(String source) {
		if (source == null)
			return null;

		source = Utils.findAndReplace(source, "{" + PASSWORD_TOKEN + "}", password, false);
		source = Utils.findAndReplace(source, "{" + USER_TOKEN + "}", user, false);
		source = Utils.findAndReplace(source, "{" + REFRESH_TOKEN_TOKEN + "}", refreshToken, false);

		return source;
	}

	@Override
	public void connect(String url, String user, String password, boolean passiveMode, String parameters,
			Object request) throws Exception {

		connect(url, user, password, passiveMode, parameters, request, false);
	}

	/**
	 * Must run before any transfer method, since every other method reads the fields set here.
	 */
	private void connect(String url, String user, String password, boolean passiveMode, String parameters,
			Object request, boolean isAuthRequest) throws Exception {

		// Stored first so the preprocessor bindings and the later header-prefix choice see whether
		// this processor is fetching a token.
		this.isAuthRequest = isAuthRequest;

		SystemConfig systemConfig = SystemConfig.instance();

		_parameters = parameters;
		// Properties are parsed before the preprocessor runs so the script can read them, and
		// parsed again afterward in case the script changed the parameters.
		connectionProperties = Utils.getProperties(_parameters);
		
		
		String preprocessor = connectionProperties.getProperty(CONNECTION_PREPROCESSOR_PROP);
		
		// A preprocessor parameter changes the values of url, user, password and parameters;
		// without one they are stored exactly as passed in.
		if (!Utils.isNothing(preprocessor)) {
			// The escape sequence is turned back into '=' because a raw '=' inside a parameter
			// value would break the key=value parsing.
			preprocessor = preprocessor.trim().replace("\\u003d", "=");
			
			Script script = new Script();
			
			// Each connect compiles a new Script, so the preprocessor runs again on every
			// connection, including the nested auth connection, where isAuthRequest is true.
			script.compile(null, CODE_NAME, DEFAULT_IMPORT + preprocessor, "JavaScript",
					new Boolean[] {});

			Bindings bindings = script.getBindings(null, "JavaScript");

			bindings.put("url", url);
			bindings.put("user", user);
			bindings.put("password", password);
			bindings.put("parameters", parameters);
			bindings.put("properties", connectionProperties);
			bindings.put("isAuthRequest", isAuthRequest);
			bindings.put("payload", request);

			Object ret = script.eval(null, bindings, CODE_NAME, "JavaScript");

			// Only an Alias return value replaces the connection values; any other return value is
			// ignored and the original values are kept.
			if (ret instanceof Alias) {

				Alias alias = (Alias) ret;
				
				url = alias.getUrl();
				user = alias.getUserId();
				password = alias.getPassword();
				parameters = alias.getParams();
			}
			
			// In this branch the parameters, url, user and password all pass through
			// getPathUsingAppFolders. originalUrl keeps the url as it was before that call.
			_parameters = systemConfig.getPathUsingAppFolders(parameters);
			connectionProperties = Utils.getProperties(_parameters);
			 
			_url = systemConfig.getPathUsingAppFolders(url);			
			originalUrl = url;
			this.user = systemConfig.getPathUsingAppFolders(user);
			this.password  = systemConfig.getPathUsingAppFolders(password)			;
		}
		else {
			// In this branch the values are stored without going through getPathUsingAppFolders.
			_url = url;
			originalUrl = url;
			this.user = user;
			this.password = password;
		}

		// These values are read from the final properties, so a preprocessor that changes
		// authentication or authurl changes them too.
		authType = HTTP_AUTH.getMethod(connectionProperties);
		authUrl = getAuthUrl(connectionProperties);		
		serviceName = connectionProperties.getProperty(SERVICE_NAME_PROP);
		region = connectionProperties.getProperty(REGION_PROP);
		authHeaderName = getAuthHeaderName(connectionProperties);		
		authHeader = getAuthHeader(connectionProperties);		
		authMethod = HTTP_METHOD.getMethod(connectionProperties, AUTH_METHOD_PROP);
		refreshToken = getRefreshToken(connectionProperties);
		userDefinedAccessToken = getUserDefinedAccessToken(connectionProperties);
		userDefinedAccessSecret = getUserDefinedAccessSecret(connectionProperties);
		accessToken = getAccessToken(connectionProperties);
		tokenPrefix = getTokenPrefix(connectionProperties);
		authPayload = getAuthPayload(connectionProperties);
		authContentType = getAuthContentType(connectionProperties);
		

		// resolve tokens in the oauth2 authentication url and payload
		
		if (!Utils.isNothing(authUrl) && (authType == HTTP_AUTH.OAUTH2)) {
			
			// Placeholders in the auth url and payload are filled only for OAUTH2 with an auth url
			// set. For example, authpayload {"refresh_token":"{refresh_token}"} receives the
			// refreshtoken parameter.
			authUrl = systemConfig.getPathUsingAppFolders(replaceTokens(authUrl));
			
			authPayload = systemConfig.getPathUsingAppFolders(replaceTokens(authPayload));			
		}

		// Missing or unparseable values become -1 and the caps apply. For example, retries=3 gives
		// 3 and retries=25 gives 10.
		retries = Math.min(
				Utils.str2Int(connectionProperties.getProperty(NUMBER_OF_RETRIES_PROP), -1), MAX_RETRIES);
		delay = Math.min(
				Utils.str2Int(connectionProperties.getProperty(DELAY_BETWEEN_RETRIES_PROP), -1), MAX_DELAY);
		sleep = Math
				.min(Utils.str2Int(connectionProperties.getProperty(SLEEP_PROP), -1), MAX_SLEEP);
		// sleepAfter has no upper bound. A value of 0 or below turns throttling off because
		// execute requires sleepAfter > 0.
		sleepAfter = Utils.str2Int(connectionProperties.getProperty(SLEEP_AFTER_PROP), 1);
		sleepEndpoint = connectionProperties.getProperty(SLEEP_ENDPOINT_PROP);
		requestTimeout = Utils.str2Int(connectionProperties.getProperty(REGUEST_TIMEOUT_PROP),
				DEFAULT_TIMEOUT);
		// Values of 0 or less keep every send synchronous, because callers only look up an
		// executor when asynchronous > 0.
		asynchronous = Math.min(Utils.str2Int(connectionProperties.getProperty(ASYNC_PROP), 0), MAX_ASYNC);
		isSaveHttpCode = Utils.str2Boolean(connectionProperties.getProperty(SAVE_HTTP_CODE_PROP), false);
		isSaveResponseHeaders = Utils.str2Boolean(connectionProperties.getProperty(SAVE_RESPONSE_HEADERS_PROP),
				false);
		saveResponseOnError = Utils.str2Boolean(connectionProperties.getProperty(SAVE_RESPONSE_ON_ERROR_PROP),
				false);
		addResponseToException = Utils
				.str2Boolean(connectionProperties.getProperty(ADD_RESPONSE_TO_EXCEPTION_PROP), true);
		addUrlToLog = Utils.str2Boolean(connectionProperties.getProperty(ADD_URL_TO_DEBUG_LOG_PROP),
				false);
		streamWhenPosting = Utils.str2Boolean(connectionProperties.getProperty(STREAM_WHEN_POSTING_PROP),
				true);

		// The client factory gets the user and password only for BASIC; the other schemes add
		// credentials per request in signRequest or setAuthToken.
		String host = UrlUtils.parseUrl(_url, UrlUtils.URL_PARTS.HOST);
		_httpClient = HttpClientFactory.instance().getHttpClient(host,
				(authType == HTTP_AUTH.BASIC) ? this.user : null, (authType == HTTP_AUTH.BASIC) ? this.password : null,
				connectionProperties.getProperty(TLS_VERSION_PROP), connectionProperties);

		// The payload is stored last; addEntity and requestHasBody read it on later requests.
		_body = request;
	}

	/**
	 * Returns the token to send with a request. For HEADER it is the authheader value after token
	 * and path expansion; for OAUTH2 a nested request to authurl fetches it; for all other schemes
	 * it is null.
	 */
	private String getAccessToken() throws Exception {
		if (authType == HTTP_AUTH.HEADER) {
			if (Utils.isNothing(authHeader))
				return null;

			// Single quotes become double quotes, so authheader='{"k":"v"}'-style values can be
			// written without raw double quotes in the parameters.
			return Utils.findAndReplace(
					SystemConfig.instance().getPathUsingAppFolders(replaceTokens(authHeader)), "'",
					"\"", true);
		}

		// Only OAUTH2 continues past this point, so the token request is made on each call to
		// getUrlAndAuthInfo for this scheme.
		if (authType != HTTP_AUTH.OAUTH2)
			return null;

		if (Utils.isNothing(authUrl))
			throw new Exception("Authentication url is not specified");

		// The auth request uses a fresh processor so its settings stay separate from this one's
		// parameters. With authmethod=post and the default content type, its parameters become
		// "method=post;Content-Type=application/json".
		HttpProcessor authProcessor = new HttpProcessor();

		// we are adding to parameters content type for POST - if provided

		String properties = (!Utils.isNothing(authMethod.toString())) ? METHOD_PROP
				+ "=" + authMethod.toString() : "";

		// The Content-Type is added only for a POST with a payload, and only when the auth content
		// type was not set to "default".
		if (HTTP_METHOD.POST.equals(authMethod)
				&& !Utils.isNothing(authPayload)
				&& !Utils.isNothing(authContentType))
			properties += (Utils.isNothing(properties) ? "" : ";")
					+ CONTENT_TYPE_PROP + "=" + authContentType;

		// we need to pass header parameters - if provided
		List<TypedKeyValue<String, String>> authHeaders = getKeyValues(AUTH_HEADER_PREFIX);

		// headerauth_ entries are passed on with their prefix, so the nested processor
		// (isAuthRequest=true) sends them as its own headers.
		if (authHeaders != null) {
			for (TypedKeyValue<String, String> headerValue : authHeaders) {
				properties += (Utils.isNothing(properties) ? "" : ";")
						+ AUTH_HEADER_PREFIX + headerValue.getKey() + "="
						+ headerValue.getValue();
			}
		}

		// The nested connect has isAuthRequest=true and no user or password, which lets a
		// preprocessor tell the token call apart from the data calls.
		authProcessor.connect(authUrl, null, null, false, properties, null, true);

		InputStream is = null;

		// POST sends authpayload as the body; any other auth method, including DEFAULT, issues a
		// GET.
		if (HTTP_METHOD.POST.equals(authMethod)) {
			is = authProcessor.doPost(authPayload);
		} else {
			is = authProcessor.get(null, null);
		}

		// The accesstoken parameter names the JSON attribute to read, "access_token" by default;
		// getToken supports dotted paths such as data.token.
		return getToken(accessToken, Utils.readStringFromInputStream(is));
	}

	/**
	 * Reads this url and writes the body to the target processor. done() is consulted only when
	 * the target asked to continue, and the stream is always closed.
	 */
	@Override
	public IoStatus copy(IoProcessor processor, String fromFolder, String toFolder, String filename, String toFilename)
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

	/**
	 * Sets the header only for OAUTH2 and HEADER with a non-empty token. With tokenPrefix "Bearer"
	 * and token abc the header value is "Bearer abc"; an empty prefix sends the token alone.
	 */
	private void setAuthToken(HttpRequestBase request, String token) throws Exception {
		if (((authType != HTTP_AUTH.OAUTH2) && (authType != HTTP_AUTH.HEADER)) || Utils.isNothing(token))
			return;
		request.setHeader(authHeaderName,
				Utils.isNothing(tokenPrefix) ? token : tokenPrefix + " " + token);
	}

	private TypedKeyValue<String, TypedKeyValue<String, Boolean>> getUrlAndAuthInfo() throws Exception {
		if (_url == null)
			return new TypedKeyValue<String, TypedKeyValue<String, Boolean>>(_url,
					new TypedKeyValue<String, Boolean>(null, false));

		// A blank OAUTH2 token leaves the url unchanged and sends no auth header.
		if (authType == HTTP_AUTH.OAUTH2) {
			String actualAccessToken = getAccessToken();

			if (Utils.isNothing(actualAccessToken))
				return new TypedKeyValue<String, TypedKeyValue<String, Boolean>>(_url,
						new TypedKeyValue<String, Boolean>(null, false));

			// The placeholder is the accesstoken parameter name in braces, so accesstoken=token
			// matches {token} in the url.
			String actualUrl = Utils.findAndReplace(_url, "{" + accessToken + "}",
					actualAccessToken, false);

			return new TypedKeyValue<String, TypedKeyValue<String, Boolean>>(actualUrl,
					new TypedKeyValue<String, Boolean>(actualAccessToken, !actualUrl.equals(_url)));
		} else if (authType == HTTP_AUTH.HEADER) {
			// HEADER never puts the token in the url; it is always sent through setAuthToken as a
			// header.
			String actualAccessToken = getAccessToken();

			if (Utils.isNothing(actualAccessToken))
				return new TypedKeyValue<String, TypedKeyValue<String, Boolean>>(_url,
						new TypedKeyValue<String, Boolean>(null, false));

			return new TypedKeyValue<String, TypedKeyValue<String, Boolean>>(_url,
					new TypedKeyValue<String, Boolean>(actualAccessToken, false));

		} else
			return new TypedKeyValue<String, TypedKeyValue<String, Boolean>>(_url,
					new TypedKeyValue<String, Boolean>(null, false));
	}

	 
	/**
	 * OAuth 1 consumer built from user and password as key and secret, plus the user-defined
	 * access token and secret.
	 */
	public OAuthConsumer getConsumer() {
		OAuthConsumer consumer = new CommonsHttpOAuthConsumer(user, password);

		consumer.setTokenWithSecret(userDefinedAccessToken, userDefinedAccessSecret);

		return consumer;
	}

	/**
	 * Called by execute on every request before it is sent, after the url and headers are
	 * complete, because the OAuth1 and AWS signatures cover them.
	 */
	public HttpRequestBase signRequest(HttpRequestBase request) throws Exception {
		if (authType == HTTP_AUTH.OAUTH1) {
			getConsumer().sign(request);
		} else if (authType == HTTP_AUTH.AWS) {
			AwsAuthUtils.signAwsRequest(request, user, password, Utils.isNothing(region) ? "us-east-1" : region,
					serviceName);
		} else if (authType == HTTP_AUTH.BASIC_PREEMPTIVE) {

			// Preemptive basic sends the credentials on the first request instead of waiting for a
			// challenge; "user:password" is encoded in ISO-8859-1 and then Base64.
			String auth = user + ":" + password;
			
			request.setHeader("Authorization", "Basic "
					+ Base64.encodeBytes(auth.getBytes(Charset.forName("ISO-8859-1")), 8));
		}

		return request;
	}

	/**
	 * Reads the whole response body as text in the default charset. A missing response or entity,
	 * or a read failure, gives an empty string, so error reporting still works.
	 */
	private String getResponseStr(HttpResponse response) {
		try {
			InputStream resp = response != null && response.getEntity() != null ? response.getEntity().getContent()
					: null;

			if (resp == null)
				return "";

			return new String(Utils.readBytesFromInputStream(resp, true));
		} catch (Exception ex) {
			Logger.log(3, this, "Error getting response", ex);
			return "";
		}
	}

	/**
	 * Sends the request and returns the response with an error message ("HTTP response code: 500")
	 * when checkResponseCode rejects the status, or null when it passes. The caller must handle
	 * and close the response.
	 */
	@SuppressWarnings("unchecked")
	private TypedKeyValue<HttpResponse, String> execute(HttpRequestBase request, int... codes) throws Exception {
		HttpResponse response = null;
		EtlThreadContext etlThreadContext = null;

		try {

			// The thread context is looked up only when url logging or throttling is enabled,
			// because those are its only uses here.
			etlThreadContext = (!addUrlToLog && (sleep <= 0 || sleepAfter <= 0))
					? null
					: SystemConfig.instance().getEtlThreadContext();

			if (addUrlToLog && etlThreadContext != null && etlThreadContext.getData() instanceof InfoLogger)
				((InfoLogger) etlThreadContext.getData()).log(request.getURI().toString());

			Logger.log(0, HttpProcessor.class,
					Utils.format("Processing http request for URL %1", new String[] { request.getURI().toString() }));

			// Signing happens just before sending, so any headers added before this point are
			// included in the signature.
			response = _httpClient.execute(signRequest(request));

			Logger.log(0, HttpProcessor.class,
					Utils.format("Finished processing http request for URL %1",
							new String[] { request.getURI().toString() }));

			// The code and headers are saved before the status check, so a failing call still
			// leaves its code in the context properties.
			int code = response.getStatusLine().getStatusCode();

			saveHttpResponseCodeAndHeaders(response, code);

			// The calling operation supplies the accepted codes, for example 200-206 for uploads
			// and 200 or 202-205 for deletes.
			if (!checkResponseCode(code, false, codes))
				return new TypedKeyValue<HttpResponse, String>(response,
						"HTTP response code: " + code);
			else
				return new TypedKeyValue<HttpResponse, String>(response, null);
		} catch (Throwable ex) {

			// Aborting releases the connection when no response arrived. When a response did
			// arrive, closing it is left to the caller.
			if (response == null)
				request.abort();

			throw new Exception(ex);
		} finally {

			// Throttling runs in finally, so failed calls count as well. It needs an ObjectStorage
			// in the thread context to keep the counter between calls.
			if (sleep > 0 && sleepAfter > 0 && etlThreadContext != null
					&& etlThreadContext.getData() instanceof ObjectStorage
					&& request.getURI() != null) {

				ObjectStorage storage = (ObjectStorage) etlThreadContext.getData();

				// By default the counter key is host:port, so different paths on the same host
				// share one call count.
				String endpoint = Utils.isNothing(sleepEndpoint)
						? request.getURI().getAuthority()
						: sleepEndpoint;

				String key = endpoint + "_call_counter";

				// The counter starts at 1. With sleepAfter=3, calls 3, 6, 9 and so on sleep for
				// the configured time after they finish.
				Integer counter = (Integer) storage.getValue(key);

				if (counter == null)
					counter = 1;

				if ((counter % sleepAfter) == 0) {

					Logger.log(0, HttpProcessor.class,
							Utils.format(
									"Sleeping for %1 milliseconds after %2 calls. Endpoint: %3",
									new String[] { String.valueOf(sleep), String.valueOf(counter), endpoint }));

					Thread.sleep(sleep);
					
					Logger.log(0, HttpProcessor.class,
							"Waking up");
				}

				// The increment happens after the check, so the stored value is the number of the
				// next call.
				storage.setValue(key, counter + 1);
			}
		}
	}

	/**
	 * Sends a DELETE and accepts 200 and 202-205. In asynchronous mode it returns true right after
	 * submitting the task, and errors from the task do not reach this caller.
	 */
	@Override
	public boolean delete(final String folder, final String filename) throws Exception {
		Repeater repeater = new Repeater(retries, delay);

		return repeater.repeat(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				TypedKeyValue<String, TypedKeyValue<String, Boolean>> urlAndAuthInfo = getUrlAndAuthInfo();
				// The request is always a DELETE, whatever the method parameter is; the payload
				// and the filename parameter are not sent here.
				final HttpDelete request = new HttpDelete(urlAndAuthInfo.getKey());

				RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(requestTimeout)
						.setConnectTimeout(requestTimeout).setConnectionRequestTimeout(requestTimeout).build();
				request.setConfig(requestConfig);

				// The auth header is skipped when the token was already put into the url.
				if (!urlAndAuthInfo.getValue().getValue() && !Utils.isNothing(urlAndAuthInfo.getValue().getKey()))
					setAuthToken(request, urlAndAuthInfo.getValue().getKey());

				// A processor fetching a token sends headerauth_ headers; any other processor
				// sends header_ headers.
				List<TypedKeyValue<String, String>> headers = getKeyValues(
						!isAuthRequest ? HEADER_PREFIX : AUTH_HEADER_PREFIX);
				if (headers != null) {
					for (TypedKeyValue<String, String> header : headers) {
						request.setHeader(header.getKey(), header.getValue());
					}
				}

 
				// Without an ExecutorProvider in the thread context this returns null and the
				// request runs synchronously, even when asynchronous is set.
				ExecutorService executorService = asynchronous > 0 ? getExecutorService(originalUrl, asynchronous) : null;

				if (executorService == null) {
					TypedKeyValue<HttpResponse, String> responseAndException = execute(request, 200, 202, 203, 204,
							205);
					dumpResponseAndThrowException(responseAndException, true, null, true);

				} else {

					// The same request object is executed on another thread, so this attempt must
					// not reuse it afterward.
					executorService.submit(new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							TypedKeyValue<HttpResponse, String> responseAndException = execute(request, 200, 202, 203, 204,
									205);
							dumpResponseAndThrowException(responseAndException, true, null, true);
							return null;
						}
					});
				}

				// The Repeater retries only when call throws; a submitted task that fails later is
				// not retried.
				return true;
			}
		});
	}

	@Override
	public void disconnect() {
	}

	@Override
	public boolean done() throws Exception {
		return true;
	}

	/**
	 * Saves a non-empty response body as text to toFile and reads the entity stream to its end.
	 */
	public void dumpGetRequest(HttpResponse response, String filename, String toFile) throws Exception {
		InputStream resp = response.getEntity() != null ? response.getEntity().getContent() : null;

		if (resp != null) {
			String value = new String(Utils.readBytesFromInputStream(resp, true));

			if (!Utils.isNothing(value))
				FileUtils.saveTextFile(toFile, value);
		}
	}

	/**
	 * Sends the bytes collected in the stream from getOutputStream as a POST, or as PUT or PATCH
	 * when the method parameter says so, and accepts 200-206.
	 */
	@Override
	public void dumpOutput(final OutputStream outputStream, String name) throws Exception {

		Repeater repeater = new Repeater(retries, delay);
		repeater.repeat(new Callable<Void>() {
			@Override
			@SuppressWarnings({ "resource" })
			public Void call() throws Exception {
				TypedKeyValue<String, TypedKeyValue<String, Boolean>> urlAndAuthInfo = getUrlAndAuthInfo();
				HttpRequestBase request = null;
				HTTP_METHOD method = HTTP_METHOD.getMethod(connectionProperties);
				if (HTTP_METHOD.PUT.equals(method))
					request = new HttpPut(urlAndAuthInfo.getKey());
				else if (HTTP_METHOD.PATCH.equals(method))
					request = new HttpPatch(urlAndAuthInfo.getKey());
				else
					request = new HttpPost(urlAndAuthInfo.getKey());

				RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(requestTimeout)
						.setConnectTimeout(requestTimeout).setConnectionRequestTimeout(requestTimeout).build();
				request.setConfig(requestConfig);

				if (!urlAndAuthInfo.getValue().getValue() && !Utils.isNothing(urlAndAuthInfo.getValue().getKey()))
					setAuthToken(request, urlAndAuthInfo.getValue().getKey());

				String encoding = getEncoding();
				String contentType = getContentType();

				List<TypedKeyValue<String, String>> headers = getKeyValues(
						!isAuthRequest ? HEADER_PREFIX : AUTH_HEADER_PREFIX);

				if (!Utils.isNothing(contentType))
					request.setHeader(CONTENT_TYPE_PROP, contentType);

				if (headers != null) {
					for (TypedKeyValue<String, String> header : headers) {
						request.setHeader(header.getKey(), header.getValue());
					}
				}

				// The cast requires the stream to come from getOutputStream. Without an encoding
				// the bytes are sent unchanged; with one they are decoded and sent as a
				// StringEntity in that charset.
				if (outputStream != null) {
					if (Utils.isNothing(encoding)) {
						if (request instanceof HttpPost)
							((HttpPost) request)
									.setEntity(new ByteArrayEntity(((ByteArrayOutputStream) outputStream).toByteArray()));
						else if (request instanceof HttpPut)
							((HttpPut) request)
									.setEntity(new ByteArrayEntity(((ByteArrayOutputStream) outputStream).toByteArray()));
						else if (request instanceof HttpPatch)
							((HttpPatch) request)
									.setEntity(new ByteArrayEntity(((ByteArrayOutputStream) outputStream).toByteArray()));
					} else {
						String body = new String(((ByteArrayOutputStream) outputStream).toByteArray(), encoding);

						if (request instanceof HttpPost)
							((HttpPost) request).setEntity(new StringEntity(body, encoding));
						else if (request instanceof HttpPut)
							((HttpPut) request).setEntity(new StringEntity(body, encoding));
						else if (request instanceof HttpPatch)
							((HttpPatch) request).setEntity(new StringEntity(body, encoding));

					}

				}

				// The request here is never an HttpGet, so an executor is used whenever
				// asynchronous > 0 and one is available.
				ExecutorService executorService = (asynchronous > 0 && !(request instanceof HttpGet))
						? getExecutorService(originalUrl, asynchronous)
						: null;

				if (executorService == null) {
					TypedKeyValue<HttpResponse, String> responseAndException = execute(request, 200, 201, 202, 203,
							204, 205,
							206);
					dumpResponseAndThrowException(responseAndException, true, null, true);
				} else {

					final HttpRequestBase theRequest = request;
					executorService.submit(new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							TypedKeyValue<HttpResponse, String> responseAndException = execute(theRequest, 200, 201,
									202, 203,
									204, 205,
									206);
							dumpResponseAndThrowException(responseAndException, true, null, true);
							return null;
						}
					});
				}

				return null;
			}
		});

	}
 
	/**
	 * Posts payload to the url (the method parameter is ignored) and returns the response body
	 * stream, or null when there is no entity. The OAuth2 flow uses it to fetch tokens.
	 */
	@SuppressWarnings("resource")
	public InputStream doPost(final String payload) throws Exception {
		Repeater repeater = new Repeater(retries, delay);
		return repeater.repeat(new Callable<InputStream>() {
			@SuppressWarnings("unchecked")
			@Override
			public InputStream call() throws Exception {
				// A processor created only to fetch a token has no OAUTH2 auth type of its own, so
				// this finds no token and does not fetch again.
				TypedKeyValue<String, TypedKeyValue<String, Boolean>> urlAndAuthInfo = getUrlAndAuthInfo();
				HttpPost request = new HttpPost(urlAndAuthInfo.getKey());

				RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(requestTimeout)
						.setConnectTimeout(requestTimeout).setConnectionRequestTimeout(requestTimeout).build();
				request.setConfig(requestConfig);

				if (!urlAndAuthInfo.getValue().getValue() && !Utils.isNothing(urlAndAuthInfo.getValue().getKey()))
					setAuthToken(request, urlAndAuthInfo.getValue().getKey());

				String encoding = getEncoding();
				String contentType = getContentType();

				List<TypedKeyValue<String, String>> headers = getKeyValues(
						!isAuthRequest ? HEADER_PREFIX : AUTH_HEADER_PREFIX);
				if (!Utils.isNothing(contentType))
					request.setHeader(CONTENT_TYPE_PROP, contentType);
				if (headers != null) {
					for (TypedKeyValue<String, String> header : headers) {
						request.setHeader(header.getKey(), header.getValue());
					}
				}

				// An empty payload sends a POST with no body; without an encoding the payload's
				// bytes use the platform default charset.
				if (!Utils.isNothing(payload)) {
					if (Utils.isNothing(encoding)) {
						request.setEntity(new ByteArrayEntity(payload.getBytes()));
					} else {
						String body = payload;
						request.setEntity(new StringEntity(body, encoding));
					}
				}

				@SuppressWarnings("rawtypes")
				TypedKeyValue<HttpResponse, String> responseAndException = execute(request, 200, 201, 202, 203, 204,
						205,
						206);

				// On error the body is read into the exception message and the response is
				// closed. Otherwise its entity stream is returned and the caller owns closing it.
				if (!Utils.isNothing(responseAndException.getValue()))
					dumpResponseAndThrowException(responseAndException, false, null, true);

				// On success the response stays open and its content stream is returned, so the
				// caller must close it to free the connection.
				HttpResponse response = responseAndException.getKey();

				return response.getEntity() != null ? response.getEntity().getContent() : null;
			}
		});

	}

	/**
	 * The thread context provides the executor, keyed by name, so processors for the same url
	 * share a pool of at most maxThreads.
	 */
	private ExecutorService getExecutorService(String name, int maxThreads) {
		EtlThreadContext etlthreadContext = SystemConfig.instance().getEtlThreadContext();

		if (etlthreadContext != null && etlthreadContext.getData() instanceof ExecutorProvider)
			return ((ExecutorProvider) etlthreadContext.getData()).getExecutorService(name, maxThreads);
		else
			return null;
	}

	/**
	 * Uploads the stream through the configured method, POST by default. parameter_ entries turn
	 * the body into a url-encoded form and the stream is then ignored. filename is used only to
	 * name dumped responses.
	 */
	@Override
	public IoStatus put(final String toFolder, final String filename, final InputStream in) throws Exception {
		Repeater repeater = new Repeater(retries, delay);
		return repeater.repeat(new Callable<IoStatus>() {
			@SuppressWarnings({ "resource" })
			@Override
			public IoStatus call() throws Exception {

				// getHttpRequest has already resolved the url and auth header, so only the
				// timeout, headers and body are added here.
				HttpRequestBase request = getHttpRequest(HTTP_METHOD.POST);

				RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(requestTimeout)
						.setConnectTimeout(requestTimeout).setConnectionRequestTimeout(requestTimeout).build();
				request.setConfig(requestConfig);

				List<TypedKeyValue<String, String>> headers = getKeyValues(
						!isAuthRequest ? HEADER_PREFIX : AUTH_HEADER_PREFIX);

				String contentType = getContentType();
				if (!Utils.isNothing(contentType))
					request.setHeader(CONTENT_TYPE_PROP, contentType);
				if (headers != null) {
					for (TypedKeyValue<String, String> header : headers) {
						request.setHeader(header.getKey(), header.getValue());
					}
				}

				// Form parameters take priority over every other body source. For example,
				// parameter_a=1;parameter_b=2 sends a=1&b=2.
				List<TypedKeyValue<String, String>> params = getKeyValues(PARAM_PREFIX);
				if (params != null && !params.isEmpty() && ((request instanceof HttpPost) || (request instanceof HttpPut)
						|| (request instanceof HttpPatch))) {
					List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
					for (TypedKeyValue<String, String> param : params) {
						urlParameters.add(new BasicNameValuePair(param.getKey(), param.getValue()));
					}
					if (request instanceof HttpPost)
						((HttpPost) request).setEntity(new UrlEncodedFormEntity(urlParameters));
					else if (request instanceof HttpPut)
						((HttpPut) request).setEntity(new UrlEncodedFormEntity(urlParameters));
					else if (request instanceof HttpPatch)
						((HttpPatch) request).setEntity(new UrlEncodedFormEntity(urlParameters));
				} else if ((request instanceof HttpPost) || (request instanceof HttpPut)
						|| (request instanceof HttpPatch))
					addEntity(request, in);

				// A GET configured through the method parameter sends synchronously; other methods
				// can be sent in the background.
				ExecutorService executorService = asynchronous > 0 && !(request instanceof HttpGet)
						? getExecutorService(originalUrl, asynchronous)
						: null;

				if (executorService == null) {

					TypedKeyValue<HttpResponse, String> responseAndException = execute(request, 200, 201, 202, 203,
							204, 205, 206);
					dumpResponseAndThrowException(responseAndException, true, filename, true);
				} else {

					final HttpRequestBase theRequest = request;

					executorService.submit(new Callable<Void>() {
						@Override
						public Void call() throws Exception {
                            TypedKeyValue<HttpResponse, String> responseAndException = execute(theRequest, 200, 201, 202,
									203,
									204, 205, 206);
							dumpResponseAndThrowException(responseAndException, true, filename, true);
							return null;
						}
					});

				}

				// Success is reported right after the request is sent or submitted, so an
				// asynchronous failure does not change this status.
				return new IoStatus(true);
			}
		});
	}

	/**
	 * Raises an exception when the response carries an error message, and can save the body to the
	 * dumpresponse file. canDump=false saves only failed responses; consumeResponse closes the
	 * response in every case.
	 */
	@SuppressWarnings("unchecked")
	private void dumpResponseAndThrowException(TypedKeyValue<HttpResponse, String> responseAndException,
			boolean canDump,
			String filename, boolean consumeResponse) throws Exception {

		try {

			String responseStr = "";

			// The message from execute is null for an accepted status, so its presence is what
			// marks an error.
			boolean isError = !Utils.isNothing(responseAndException.getValue());

			boolean hasResponse = false;

			String dumpFileName = getDumpResponseFileName();
			boolean hasDumpFileName = !Utils.isNothing(dumpFileName);

			// The body is read only when it will be used, because reading it consumes the entity.
			if ((isError && addResponseToException) || (canDump && hasDumpFileName)) {

				responseStr = getResponseStr(responseAndException.getKey());
				hasResponse = !Utils.isNothing(responseStr);

				// A file is written for a failed response, or for a successful one when
				// saveresponseonerror is false; with saveresponseonerror=true only failed
				// responses are saved.
				if (hasDumpFileName && hasResponse && (isError || (canDump && !saveResponseOnError))) {

					String fileNameToDump = SystemConfig.instance().getPathUsingAppFolders(dumpFileName);

					boolean addSuffix = false;

					// The {dataset} and {destination} tokens take the transfer file name. If
					// neither token is present, a UUID suffix is added so that responses from
					// several files do not overwrite each other.
					if (!Utils.isNothing(filename)) {
						String newName = Utils.findAndReplace(
								Utils.findAndReplace(fileNameToDump, "{dataset}", filename, false),
								"{destination}", filename, false);

						addSuffix = newName.equals(fileNameToDump);

						fileNameToDump = newName;
					}

					String theFolder = FilenameUtils.getFullPath(fileNameToDump);
					String theName = FilenameUtils.getName(fileNameToDump);

					// A bare file name such as resp.json goes into the data folder.
					if (Utils.isNothing(theFolder)) {
						fileNameToDump = SystemConfig.instance().getDataFolderName() + theName;
					}

					// Write errors are only logged, so a failed dump never replaces the HTTP error
					// that follows.
					String toSave = FileUtils.getFileName(fileNameToDump, null,
							addSuffix ? "_" + Utils.getUUIDName() : "", null, null, null);

					try {
						FileUtils.saveTextFile(toSave, responseStr);
					} catch (Exception ex) {
						Logger.log(3, this, String.format("Error saving response file %s", toSave));
					}
				}
			}

			// With addresponsetoexception true (the default), the body is appended after the
			// status, as in "HTTP response code: 400 \n{...}".
			if (isError)
				throw new Exception(responseAndException.getValue()
						+ ((addResponseToException && hasResponse) ? " \n" + responseStr : ""));
		} finally {
			// Closing in finally releases the connection on both the error path and the success
			// path when consumeResponse is true.
			if (consumeResponse && responseAndException != null
					&& responseAndException.getKey() instanceof CloseableHttpResponse)
				try {
					((CloseableHttpResponse) responseAndException.getKey()).close();
				} catch (Exception ex) {
					// do nothing
				}

		}
	}

	/**
	 * Downloads the body and writes it to the target processor under the same file name. A null
	 * body returns a non-continuing status.
	 */
	@Override
	public IoStatus get(IoProcessor processor, String fromFolder, String toFolder, String filename) throws Exception {
		InputStream in = null;
		IoStatus ret = new IoStatus(false);

		try {
			in = get(fromFolder, filename);

			if (in == null)
				return new IoStatus(false);

			ret = processor.put(toFolder, filename, in);

		} finally {

			if (in != null)
				in.close();

			if (ret.isContinue())
				ret.setContinue(done());
		}

		return ret;
	}

	/**
	 * Stores the code as a string and the headers as one string in the form
	 * Name='value';Name2='value2'. Each call overwrites the previous values.
	 */
	private void saveHttpResponseCodeAndHeaders(HttpResponse response, int code) {

		if (isSaveHttpCode)
			SystemConfig.instance().getContextProperties().put(LAST_HTTP_CODE, String.valueOf(code));

		if (isSaveResponseHeaders) {
			Header[] headers = response.getAllHeaders();
			if (headers != null && headers.length > 0) {
				String theHeaders = "";

				for (Header header : headers) {
					theHeaders += (theHeaders.equals("") ? "" : ";") + header.getName() + "='"
							+ Utils.makeString(header.getValue()) + "'";
				}

				SystemConfig.instance().getContextProperties().put(LAST_RESPONSE_HEADERS_CODE, theHeaders);
			}

		}
	}

	/**
	 * Downloads from the url with the configured method, GET by default, and returns the open body
	 * stream, which the caller must close. A 204 or missing entity gives null.
	 */
	@Override
	public InputStream get(final String fromFolder, final String filename) throws Exception {
		Repeater repeater = new Repeater(retries, delay);
		return repeater.repeat(new Callable<InputStream>() {
			@SuppressWarnings("unchecked")
			@Override
			public InputStream call() throws Exception {
				// When a payload or filename is set, GET becomes HttpGetWithEntity, which extends
				// HttpPost, so the branches below attach a body.
				HttpRequestBase request = getHttpRequest(HTTP_METHOD.GET);
				RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(requestTimeout)
						.setConnectTimeout(requestTimeout).setConnectionRequestTimeout(requestTimeout).build();
				request.setConfig(requestConfig);

				List<TypedKeyValue<String, String>> headers = getKeyValues(
						!isAuthRequest ? HEADER_PREFIX : AUTH_HEADER_PREFIX);
				String contentType = getContentType();
				if (!Utils.isNothing(contentType))
					request.setHeader(CONTENT_TYPE_PROP, contentType);
				if (headers != null) {
					for (TypedKeyValue<String, String> header : headers) {
						request.setHeader(header.getKey(), header.getValue());
					}
				}

				List<TypedKeyValue<String, String>> params = getKeyValues(PARAM_PREFIX);
				if (params != null && !params.isEmpty() && ((request instanceof HttpPost) || (request instanceof HttpPut)
						|| (request instanceof HttpPatch))) {
					List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
					for (TypedKeyValue<String, String> param : params) {
						urlParameters.add(new BasicNameValuePair(param.getKey(), param.getValue()));
					}
					if (request instanceof HttpPost)
						((HttpPost) request).setEntity(new UrlEncodedFormEntity(urlParameters));
					else if (request instanceof HttpPut)
						((HttpPut) request).setEntity(new UrlEncodedFormEntity(urlParameters));
					else if (request instanceof HttpPatch)
						((HttpPatch) request).setEntity(new UrlEncodedFormEntity(urlParameters));
				} else if ((request instanceof HttpPost) || (request instanceof HttpPut)
						|| (request instanceof HttpPatch))
					addEntity(request, null);

				// Failures are reported through dumpResponseAndThrowException with canDump=false,
				// so a successful download is never written to the dump file.
				TypedKeyValue<HttpResponse, String> responseAndException = execute(request, 200, 201, 202, 203, 204,
						205,
						206);
				if (!Utils.isNothing(responseAndException.getValue()))
					dumpResponseAndThrowException(responseAndException, false, null, true);

				HttpResponse response = responseAndException.getKey();

				int code = response.getStatusLine().getStatusCode();

				saveHttpResponseCodeAndHeaders(response, code);

				// For 204 the response is not closed here and no stream is returned.
				return (code != 204 && response.getEntity() != null) ? response.getEntity().getContent() : null;
			}
		});

	}

	@Override
	public boolean get(String fromFolder, String toFolder, String filename) throws Exception {
		throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
	}

	/**
	 * "default" counts as unset, so no Content-Type header is added and the entity's own type
	 * applies.
	 */
	private String getContentType() {
		String contentType = connectionProperties.getProperty(CONTENT_TYPE_PROP);
		if (!Utils.isNothing(contentType) && !"default".equals(contentType))
			return contentType;
		return null;
	}

	/**
	 * A missing value gives application/json, while "default" gives null, which leaves the
	 * Content-Type off the token request.
	 */
	private String getAuthContentType(Properties props) {
		String value = props.getProperty(AUTH_CONTENT_TYPE_PROP);

		if (Utils.isNothing(value))
			return "application/json";

		if ("default".equals(value))
			return null;
		else
			return value;

	}

	/**
	 * The escape sequence is turned back into '=', the same way connect does for the preprocessor.
	 */
	private String getAuthUrl(Properties props) {
		String url = props.getProperty(AUTH_URL_PROP);
		if (!Utils.isNothing(url))
			return url.replace("\\u003d", "=");
		return null;
	}

	/**
	 * The header name defaults to Authorization; setAuthToken uses it for OAUTH2 and HEADER
	 * tokens.
	 */
	private String getAuthHeaderName(Properties props) {
		return props.getProperty(AUTHENTICATION_HEADER_NAME_PROP, "Authorization");
	}

	private String getAuthHeader(Properties props) {
		return props.getProperty(AUTH_HEADER_PROP);
	}

	private String getRefreshToken(Properties props) {
		String token = props.getProperty(REFRESH_TOKEN_PROP);
		if (!Utils.isNothing(token))
			return token;
		return null;
	}

	private String getUserDefinedAccessToken(Properties props) {
		String token = props.getProperty(USER_DEFINED_ACCESS_TOKEN_PROP);
		if (!Utils.isNothing(token))
			return token;
		return null;
	}

	private String getUserDefinedAccessSecret(Properties props) {
		String token = props.getProperty(USER_DEFINED_ACCESS_SECRET_PROP);
		if (!Utils.isNothing(token))
			return token;
		return null;
	}

	/**
	 * Also the placeholder name in the url; the default gives {access_token} there and the JSON
	 * attribute access_token.
	 */
	private String getAccessToken(Properties props) {
		String accessToken = props.getProperty(ACCESS_TOKEN_PROP);
		if (!Utils.isNothing(accessToken))
			return accessToken;
		return "access_token";
	}

	/**
	 * A missing parameter gives "Bearer" and "none" in any case gives an empty prefix; any other
	 * value is used as it is.
	 */
	private String getTokenPrefix(Properties props) {
		boolean exist = props.containsKey(TOKEN_PREFIX_PROP);

		if (!exist)
			return "Bearer";

		String prefix = props.getProperty(TOKEN_PREFIX_PROP);

		return "none".equalsIgnoreCase(prefix) ? "" : prefix;
	}

	private String getAuthPayload(Properties props) {
		String authPayload = props.getProperty(AUTH_PAYLOAD_PROP);
		if (!Utils.isNothing(authPayload))
			return authPayload.replace("\\u003d", "=");
		return null;
	}

	private String getDumpResponseFileName() {
		return connectionProperties.getProperty(DUMP_RESPONSE_PROP);
	}

	/**
	 * bodyencoding takes precedence over charencoding; both null means bytes are sent without
	 * conversion.
	 */
	private String getEncoding() {
		String enc = connectionProperties.getProperty(BODY_ENCODING_PROP);

		if (!Utils.isNothing(enc))
			return enc;

		return connectionProperties.getProperty(ENCODING_PROP);
	}

	private Set<Integer> getExceptions() {
		return getResponseCodes(EXCEPTIONS_PROP);
	}

	private String getFileName() {
		return connectionProperties.getProperty(FILE_NAME_PROP);
	}

	/**
	 * Chooses the request class from the method parameter, using def when it is absent, and adds
	 * the auth header unless the token is already in the url.
	 */
	@SuppressWarnings({ "resource" })
	private HttpRequestBase getHttpRequest(HTTP_METHOD def) throws Exception {
		HttpRequestBase request = null;

		HTTP_METHOD method = HTTP_METHOD.getMethod(connectionProperties);

		// Unknown or missing method names become the operation's default here, for example POST
		// for put.
		method = (method == HTTP_METHOD.DEFAULT) ? def : method;
		TypedKeyValue<String, TypedKeyValue<String, Boolean>> urlAndAuthInfo = getUrlAndAuthInfo();

		switch (method) {
		case GET:
			// The WithEntity variants keep the GET and DELETE verbs but accept a body, and are
			// chosen only when requestHasBody is true.
			request = !requestHasBody() ? new HttpGet(urlAndAuthInfo.getKey())
					: new HttpGetWithEntity(urlAndAuthInfo.getKey());
			break;
		case PUT:
			request = new HttpPut(urlAndAuthInfo.getKey());
			break;
			
		case PATCH:
			request = new HttpPatch(urlAndAuthInfo.getKey());
			break;			
		case POST:
			request = new HttpPost(urlAndAuthInfo.getKey());
			break;
		case DELETE:
			request = !requestHasBody() ? new HttpDelete(urlAndAuthInfo.getKey())
					: new HttpDeleteWithEntity(urlAndAuthInfo.getKey());
			break;
		case HEAD:
			request = new HttpHead(urlAndAuthInfo.getKey());
			break;
		default:
			request = !requestHasBody() ? new HttpGet(urlAndAuthInfo.getKey())
					: new HttpGetWithEntity(urlAndAuthInfo.getKey());
		}

		// Building the request calls getUrlAndAuthInfo, so an OAUTH2 token is fetched again for
		// each attempt.
		if (!urlAndAuthInfo.getValue().getValue() && !Utils.isNothing(urlAndAuthInfo.getValue().getKey()))
			setAuthToken(request, urlAndAuthInfo.getValue().getKey());

		return request;
	}

	/**
	 * Returns the entries whose keys start with prefix, in parameter order, with the prefix
	 * removed and each value passed through getPathUsingAppFolders. It returns null when there are
	 * no parameters and an empty list when none match.
	 */
	private List<TypedKeyValue<String, String>> getKeyValues(String prefix) {
		List<TypedKeyValue<String, String>> list = null;

		if (!Utils.isNothing(_parameters)) {
			LinkedHashMap<String, String> props = Utils.getPropertiesMap(_parameters, false);

			if (props != null && props.size() > 0) {
				list = new ArrayList<TypedKeyValue<String, String>>();

				for (String key : props.keySet()) {
					// The match is case-sensitive, so Header_Accept is not treated as a header.
					if (key.startsWith(prefix)) {
						String name = key.substring(prefix.length());
						String value = SystemConfig.instance().getPathUsingAppFolders(props.get(key));
						list.add(new TypedKeyValue<String, String>(name, value));
					}

				}

			}
		}

		return list;
	}

	/**
	 * The url is listed as the only item, whatever folder or filename is passed.
	 */
	@Override
	public List<FileResource> getList(String folder, String filename, boolean includeFolders, int maxFiles)
			throws Exception {
		List<FileResource> list = new ArrayList<FileResource>();

		// just return the same file name
		FileResource file = new FileResource();
		file.setName(_url);

		list.add(file);

		return list;
	}

	@Override
	public String getName() {
		return NAME;
	}

	/**
	 * Each call returns a new in-memory buffer; dumpOutput relies on receiving this exact type.
	 */
	@Override
	public OutputStream getOutputStream(String fileName) throws Exception {
		return new ByteArrayOutputStream();
	}

	@Override
	public String getPropsWizardResource() {
		return "com/solnolix/io/http.xml";
	}

	@Override
	public IoProcessor getProxyIoProcessor(String proxyUrl, int proxyPort) {
		return new HttpProcessor(proxyUrl, proxyPort);
	}

	/**
	 * Parses a comma list such as "200,201,x" into {200,201}; entries that are not numbers are
	 * skipped.
	 */
	private Set<Integer> getResponseCodes(String property) {
		Set<Integer> responseCodes = new HashSet<Integer>();

		String exs = connectionProperties.getProperty(property);

		if (!Utils.isNothing(exs)) {
			String[] codes = exs.split(",");
			for (String code : codes) {
				if (Utils.isNumber(code))
					responseCodes.add(Utils.str2Integer(code, -1));
			}
		}

		return responseCodes;
	}

	private Set<Integer> getSuccess() {
		return getResponseCodes(SUCCESS_PROP);
	}

	/**
	 * Defaults to true, so a file named by the filename parameter is sent as binary unless
	 * file=false.
	 */
	private boolean isFile() {
		return Utils.str2Boolean(connectionProperties.getProperty(FILE_PROP), true);
	}

	@Override
	public boolean isFileSystem() {
		return false;
	}

	@Override
	public boolean isTruncateUrl() {
		return false;
	}

	@Override
	public boolean mkDir(String folder) throws Exception {
		throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
	}

	/**
	 * Downloads, uploads to the target, then deletes the source only when the upload asked to
	 * continue; done() is checked last.
	 */
	@Override
	public boolean move(IoProcessor processor, String fromFolder, String toFolder, String filename, String toFilename)
			throws Exception {
		InputStream in = null;

		boolean ret = false;

		try {
			in = get(fromFolder, filename);

			if (in == null)
				return false;

			ret = processor.put(toFolder, toFilename, in).isContinue();

			ret = ret && delete(fromFolder, filename);

		} finally {

			if (in != null)
				in.close();

			if (ret)
				ret = done();
		}

		return ret;
	}

	/**
	 * Reads the file from the source processor and uploads it here; the source's done() decides
	 * the final result.
	 */
	@Override
	public boolean put(IoProcessor processor, String fromFolder, String toFolder, String filename) throws Exception {
		InputStream in = null;

		boolean ret = false;

		try {
			in = processor.get(fromFolder, filename);

			if (in == null)
				return false;

			ret = put(toFolder, filename, in).isContinue();

		} finally {

			if (in != null)
				in.close();

			if (ret)
				ret = processor.done();
		}

		return ret;
	}

	@Override
	public boolean put(String fromFolder, String toFolder, String filename) throws Exception {
		throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
	}

	@Override
	public int rank() {
		return 3;
	}

	@Override
	public boolean rename(String fromFolder, String toFolder, String filename, String toFilename) throws Exception {
		throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
	}

	/**
	 * Reads a token from a JSON payload. For attr "data.token" and payload
	 * {"data":{"token":"abc"}} it returns abc. When the payload is not JSON, the whole payload is
	 * returned with double quotes removed.
	 */
	@SuppressWarnings("unchecked")
	public static String getToken(String attr, String payload) throws Exception {
		// The -1 limit keeps empty segments, so "a." gives the segments "a" and "".
		String[] tokens = attr.split("\\.", -1);

		try {

			Map<String, Object> map = JsonReader.jsonToMaps(payload);

			// A plain attribute is read from the top level, with "token" as the fallback when it
			// is absent.
			if (tokens.length == 1)
				return map != null
						? Utils.makeString(map.containsKey(attr) ? map.get(attr) : map.get(ETLWORKS_ACCESS_TOKEN_ATTR_NAME))
						: null;
			else {
				// Each segment moves one level down. The first value that is not a map is
				// returned, even before the path ends.
				for (String token : tokens) {
					Object ret = map.get(token);
					// A missing segment falls back to the "token" attribute of the current nested
					// map, not of the top level.
					if (ret == null)
						return Utils.makeString(map.get(ETLWORKS_ACCESS_TOKEN_ATTR_NAME));

					if (!(ret instanceof Map))
						return Utils.makeString(ret);
					else
						map = (Map<String, Object>) ret;
				}
			}

			// Reached only when every segment resolves to a map.
			return null;

		} catch (Exception ex) {
			return payload != null ? Utils.findAndReplace(payload, "\"", "", true)
					: payload;
		}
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
	public String getWildcardAlgorithm() {
		return null;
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
	public boolean forceFileExtension() {
		return true;
	}

	@Override
	public String getActualName(String name) {
		return null;
	}

	@Override
	public boolean isApi() {
		return false;
	}

	@Override
	public int maxObjectsInBatch() {
		// single object only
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
	public String appendPrefix() {
		return null;
	}

	@Override
	public boolean preserveUrl() {
		return false;
	}

	/**
	 * A POST subclass that reports GET as its verb, so a GET request can carry a body and still
	 * pass the HttpPost checks in addEntity and put.
	 */
	public class HttpGetWithEntity extends HttpPost {

		public final static String METHOD_NAME = HttpGet.METHOD_NAME;

		public HttpGetWithEntity(final URI uri) {
			super(uri);
		}

		public HttpGetWithEntity(final String url) {
			super(url);
		}

		@Override
		public String getMethod() {
			return METHOD_NAME;
		}
	}

	/**
	 * A POST subclass that reports DELETE as its verb, which lets a DELETE request carry a body.
	 */
	public class HttpDeleteWithEntity extends HttpPost {

		public final static String METHOD_NAME = HttpDelete.METHOD_NAME;

		public HttpDeleteWithEntity(final URI uri) {
			super(uri);
		}

		public HttpDeleteWithEntity(final String url) {
			super(url);
		}

		@Override
		public String getMethod() {
			return METHOD_NAME;
		}
	}

}
