/*
 * Adapts the AdWords reporting API to the IoProcessor interface as a read-only source. connect
 * must run first. It builds an OAuth2 credential, an AdWordsSession for the customer id passed as
 * url and a ReportDownloader, and keeps the report query taken from the payload. Every read path
 * ends in get(String, String), which downloads that stored query as CSV whatever folder or file
 * name is given, so copy and the IoProcessor-based get just pipe the report into another
 * processor's put. Write, delete, move and rename operations either throw a not-supported error or
 * return false.
 */
package com.solnolix.io;

import com.google.api.ads.adwords.lib.client.AdWordsSession;
import com.google.api.ads.adwords.lib.client.reporting.ReportingConfiguration;
import com.google.api.ads.adwords.lib.jaxb.v201809.DownloadFormat;
import com.google.api.ads.adwords.lib.utils.ReportDownloadResponse;
import com.google.api.ads.adwords.lib.utils.v201809.ReportDownloader;
import com.google.api.ads.common.lib.auth.OfflineCredentials;
import com.google.api.client.auth.oauth2.Credential;
import com.solnolix.config.SystemConfig;
import com.solnolix.resource.Resource;
import com.solnolix.util.OAuth2Utils;
import com.solnolix.util.Utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Receives a report from Google AdWords
 */
public class GoogleAdsProcessor implements IoProcessor, AcceptsPayload {

    public static final String NAME = "Google Ads";

    /**
     * These fields stay null until connect sets them; get(String, String) dereferences
     * reportDownloader and uses sql, so reading before connect fails.
     */
    private ReportDownloader reportDownloader;
    private AdWordsSession adWordsSession;
    private String clientCustomerId;
    private String sql;
    private Properties props;

    @Override
    public void connect(String url, String user, String password,
                        boolean passiveMode, String options, Object payload) throws Exception {
        // The url argument carries the AdWords client customer id rather than an address.
        clientCustomerId = url;

        // The payload supplies the report query text, which every later download reuses.
        sql = Utils.makeString(payload);

        // options is a properties file path resolved against the application folders; it supplies
        // refreshtoken, devtoken and oauth2.
        props = Utils.getProperties(SystemConfig.instance()
                .getPathUsingAppFolders(options));

        GoogleAuth gAuth = new GoogleAuth();

        // By default the user and password arguments act as the OAuth client id and secret, and
        // the refresh token comes from the properties file.
        String clientID = user;
        String clientSecret = password;
        String oauthToken = props.getProperty("refreshtoken");

        String devToken = props.getProperty("devtoken");

        // An empty devtoken property falls back to the system-wide developer token setting.
        if (Utils.isNothing(devToken)) {
            devToken = SystemConfig.instance().getProperty("google.app.adwords.dev.token");
        }

        String oauthApp = props.getProperty("oauth2");

        // When an oauth2 app is named, its stored client id, secret and refresh token replace all
        // three values above, overriding the user and password arguments.
        if (!Utils.isNothing(oauthApp)) {
            Map<String, String> oauthProps = OAuth2Utils.getOAuthProps(oauthApp,
                    "google.app.id", "google.app.secret", null);
            clientID = oauthProps.get("OAuthClientId");
            clientSecret = oauthProps.get("OAuthClientSecret");
            oauthToken = oauthProps.get("OAuthRefreshToken");
        }

        Credential credential = gAuth.authorizeAdsWithOAuth2(clientID, clientSecret,
                        OfflineCredentials.Api.ADWORDS, oauthToken);

        // The endpoint comes from the system property named by GoogleAuth.ROOT_URL_PROP, or the
        // library default endpoint when that is unset.
        adWordsSession = new AdWordsSession.Builder()
                .withUserAgent(SystemConfig.instance().getAppName())
                .withOAuth2Credential(credential)
                .withClientCustomerId(clientCustomerId)
                .withDeveloperToken(devToken)
                .withEndpoint(SystemConfig.instance().getSystemProperty(GoogleAuth.ROOT_URL_PROP,
                        AdWordsSession.DEFAULT_ENDPOINT))
                .build();

        // Set the reporting configuration of the session.
        ReportingConfiguration reportingConfiguration =
                new ReportingConfiguration.Builder()
                        .skipReportHeader(true)
                        .skipColumnHeader(false)
                        .skipReportSummary(true)
                // Enable to see zero impression stats.
                        .includeZeroImpressions(true)
                        .build();

        // With the report header and summary skipped and the column header kept, each downloaded
        // CSV begins with its column names followed only by data rows.
        adWordsSession.setReportingConfiguration(reportingConfiguration);

        reportDownloader =
                new ReportDownloader(adWordsSession);
    }

    @Override
    public String getWildcardAlgorithm() {
        return null;
    }

    /**
     * Downloads the report and passes it to toIoProcessor.put under toFileName; fromFolder and
     * fromFileName select nothing. If no stream comes back, the initial non-continuing status is
     * returned.
     */
    @Override
    public IoStatus copy(IoProcessor toIoProcessor, String fromFolder, String toFolder, String fromFileName, String toFileName)
            throws Exception {
        InputStream in = null;

        IoStatus ret = new IoStatus(false);

        try {
            in = get(fromFolder, fromFileName);

            if (in == null)
                return ret;

            ret = toIoProcessor.put(toFolder, toFileName, in);

            return ret;
        } finally {
            if (in != null) {
                in.close();
            }

            // After the stream is closed, a continuing status is reconfirmed through done(), which
            // here always returns true.
            if (ret.isContinue())
                ret.setContinue(done());
        }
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
    public void dumpOutput(OutputStream outputStream, String name) throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    /**
     * Behaves like copy but keeps fileName as the target name.
     */
    @Override
    public IoStatus get(IoProcessor toIoProcessorParam, String fromFolder,
                        String toFolder, String fileName) throws Exception {
        InputStream in = null;

        IoStatus ret = new IoStatus(false);

        try {
            in = get(fromFolder, fileName);

            // Returns a fresh failed status. The finally block still sees the initial status,
            // which is also not continuing, so done() is skipped.
            if (in == null)
                return new IoStatus(false);

            ret = toIoProcessorParam.put(toFolder, fileName, in);

            return ret;
        } finally {
            if (in != null) {
                in.close();
            }

            if (ret.isContinue())
                ret.setContinue(done());
        }
    }

    /**
     * Each call issues a new download of the stored query in CSV format; both arguments are
     * ignored. copy and get close the stream they obtain here.
     */
    @Override
    public InputStream get(String fromFolder, String filename) throws Exception {
        ReportDownloadResponse response =
                reportDownloader.downloadReport(sql, DownloadFormat.CSV);

        return response.getInputStream();
    }

    @Override
    public boolean get(String fromFolder, String toFolder, String filename) throws Exception {
        return false;
    }

    /**
     * Lists exactly one entry named after the client customer id, whatever url, wildcard, folder
     * flag or limit is passed.
     */
    @Override
    public List<FileResource> getList(String url, String wildcard,
                                      boolean retrieveFolders, int maxRows) throws Exception {

        List<FileResource> ret = new ArrayList<>();
        FileResource res = new FileResource();
        res.setName(clientCustomerId);
        ret.add(res);

        return ret;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public OutputStream getOutputStream(String fileName) throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    /**
     * Returns a new, unconnected instance with no session; the proxy host and port are not used,
     * and it needs its own connect call before reading.
     */
    @Override
    public IoProcessor getProxyIoProcessor(String proxyUrl, int proxyPort) {
        return new GoogleAdsProcessor();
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
    public boolean move(IoProcessor toIoProcessor, String fromFolder, String toFolder, String fileName,
                        String toFileName) throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    @Override
    public boolean put(IoProcessor ioProcessor, String fromFolder, String toFolder, String fileName) throws Exception {
        InputStream in = null;

        boolean ret = false;

        try {
            in = ioProcessor.get(fromFolder, fileName);

            if (in == null) return false;

            ret = put(toFolder, fileName, in).isContinue();
        } finally {
            if (in != null) {
                in.close();
            }

            if (ret)
                ret = ioProcessor.done();
        }

        return ret;
    }

    @Override
    public IoStatus put(String toFolder, String filename, InputStream in) throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    @Override
    public boolean put(String fromFolder, String toFolder, String filename) throws Exception {
        return false;
    }

    @Override
    public int rank() {
        return 8;
    }

    @Override
    public boolean rename(String fromFolder, String toFolder,
                          String filename, String toFilename)
            throws Exception {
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
    public boolean forceFileExtension() {
        return true;
    }

    @Override
    public String getActualName(String name) {
        return null;
    }

    @Override
    public boolean isApi() {
        return true;
    }

    @Override
    public int maxObjectsInBatch() {
        // Objects are handled one per batch.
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
    public String getPropsWizardResource() {
        return "com/solnolix/io/google-ads.xml";
    }

    @Override
    public boolean preserveUrl() {
        return false;
    }
}
