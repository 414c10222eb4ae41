package com.solnolix.service.web;

import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * The http client shared by the application, over one pooling connection manager. Shutting the
 * connection manager down closes the connections of every client that uses it.
 */
public final class HttpClient {
    private static volatile HttpClient _instance;

    private final PoolingHttpClientConnectionManager _connectionManager;
    private final CloseableHttpClient _client;

    /**
     * @return the single instance.
     */
    public static HttpClient instance() {
        if (_instance == null) {
            synchronized (HttpClient.class) {
                if (_instance == null)
                    _instance = new HttpClient();
            }
        }

        return _instance;
    }

    private HttpClient() {
        _connectionManager = new PoolingHttpClientConnectionManager();
        _connectionManager.setMaxTotal(100);
        _connectionManager.setDefaultMaxPerRoute(20);

        _client = HttpClients.custom().setConnectionManager(_connectionManager).setConnectionManagerShared(true)
                .useSystemProperties().build();
    }

    /**
     * @return the shared client.
     */
    public CloseableHttpClient getClient() {
        return _client;
    }

    /**
     * @return the connection manager of the shared client.
     */
    public HttpClientConnectionManager getConnectionManager() {
        return _connectionManager;
    }
}
