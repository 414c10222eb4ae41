package com.solnolix.io;

import standin.google.GoogleApiStandIn;

import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Base64;

/**
 * The Google API stand-in started for a test, with the program pointed at it (google.api.root.url,
 * google.oauth2.token.url); close() stops it and restores the properties.
 */
public final class GoogleApis implements AutoCloseable {
    private static String privateKey;

    private final GoogleApiStandIn _server;
    private final String _oldRoot;
    private final String _oldToken;

    private GoogleApis(final Path root) throws Exception {
        _server = GoogleApiStandIn.start(0, root);
        _oldRoot = System.setProperty(GoogleAuth.ROOT_URL_PROP, _server.getUrl());
        _oldToken = System.setProperty(GoogleAuth.TOKEN_URL_PROP, _server.getUrl() + "token");
    }

    public static GoogleApis start(final Path root) throws Exception {
        return new GoogleApis(root);
    }

    /**
     * @return a service account key (the JSON a connection takes as password) whose token_uri is
     * the stand-in's
     */
    public synchronized String serviceAccountKey() throws Exception {
        if (privateKey == null) {
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            privateKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded());
        }
        return "{\"type\":\"service_account\",\"project_id\":\"etl\",\"private_key_id\":\"k1\",\"private_key\":"
                + "\"-----BEGIN PRIVATE KEY-----\\n" + privateKey + "\\n-----END PRIVATE KEY-----\\n\","
                + "\"client_email\":\"etl@etl.iam.gserviceaccount.com\",\"client_id\":\"1\","
                + "\"token_uri\":\"" + _server.getUrl() + "token\"}";
    }

    @Override
    public void close() {
        _server.stop();
        restore(GoogleAuth.ROOT_URL_PROP, _oldRoot);
        restore(GoogleAuth.TOKEN_URL_PROP, _oldToken);
    }

    private static void restore(final String name, final String value) {
        if (value == null)
            System.clearProperty(name);
        else
            System.setProperty(name, value);
    }
}
