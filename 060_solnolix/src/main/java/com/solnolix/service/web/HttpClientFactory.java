package com.solnolix.service.web;

import com.solnolix.util.Utils;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.ssl.SSLContexts;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives out http clients, one per host, user and TLS version. Clients without a TLS version share
 * the connection pool of the application's HttpClient.
 */
public final class HttpClientFactory {
    private static volatile HttpClientFactory _instance;

    private final Map<String, org.apache.http.client.HttpClient> _clients =
            new ConcurrentHashMap<String, org.apache.http.client.HttpClient>();

    /**
     * @return the single instance.
     */
    public static HttpClientFactory instance() {
        if (_instance == null) {
            synchronized (HttpClientFactory.class) {
                if (_instance == null)
                    _instance = new HttpClientFactory();
            }
        }

        return _instance;
    }

    private HttpClientFactory() {
    }

    /**
     * @param host       host the client talks to
     * @param user       user for basic authentication, null for none
     * @param password   password for basic authentication
     * @param tlsVersion TLS protocol to use only (for example "TLSv1.2"), null or empty for the
     *                   defaults
     * @param properties connection properties (not used to build the client)
     * @return a client, the same one for the same host, user, password and TLS version
     */
    public org.apache.http.client.HttpClient getHttpClient(final String host,
                                                           final String user,
                                                           final String password,
                                                           final String tlsVersion,
                                                           final Properties properties) {
        final String key = host + "|" + Utils.makeString(user) + "|" + Utils.makeString(password) + "|"
                + Utils.makeString(tlsVersion);

        return _clients.computeIfAbsent(key, k -> create(user, password, tlsVersion));
    }

    private org.apache.http.client.HttpClient create(final String user, final String password,
                                                     final String tlsVersion) {
        final HttpClientBuilder builder = HttpClients.custom().useSystemProperties();

        if (Utils.isNothing(tlsVersion)) {
            builder.setConnectionManager(HttpClient.instance().getConnectionManager())
                    .setConnectionManagerShared(true);
        } else {
            builder.setSSLSocketFactory(new SSLConnectionSocketFactory(SSLContexts.createSystemDefault(),
                    new String[]{tlsVersion.trim()}, null, SSLConnectionSocketFactory.getDefaultHostnameVerifier()))
                    .setMaxConnTotal(100).setMaxConnPerRoute(20);
        }

        if (!Utils.isNothing(user)) {
            final CredentialsProvider credentials = new BasicCredentialsProvider();

            credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, password));
            builder.setDefaultCredentialsProvider(credentials);
        }

        return builder.build();
    }
}
