/*
 * Adds FTPS on top of FtpProcessor by swapping in an FtpsUtils helper and using the authenticate
 * hook to configure the TLS client before it connects. The hook reads the connection properties
 * for the auth protocol, implicit mode, client mode, client-auth and session-creation flags. It
 * installs a trust manager built from a JKS store when a key file is named, or from the default
 * store otherwise.
 */
package com.solnolix.io;

import com.solnolix.config.SystemConfig;
import com.solnolix.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;

import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;

public class FtpsProcessor extends FtpProcessor {
    public static final String FTPS = "ftps";

    public final static String NAME = "FTPS";

    public static final String KEY_FILE_PROP = "keyfilename";

    public static final String PASSPHRASE_PROP = "passphrase";

    public static final String CLIENT_MODE_PROP = "clientmode";

    public static final String NEED_CLIENT_AUTH_PROP = "needclientauth";

    public static final String ENABLE_SESSION_PROP = "enablesession";

    public static final String IMPLICIT_PROP = "implicitftps";

    public static final String AUTH_PROTOCOL_PROP = "authprotocol";

    public static final String DEFAULT_AUTH_PROTOCOL = "TLS";

    /**
     * Holds the FTPS helper; the base class field ends up referring to the same instance.
     */
    private FtpUtils ftpsUtils;

    public FtpsProcessor() {
        this(null, -1);
    }

    public FtpsProcessor(final String proxyHost, final int proxyPort) {
        super(proxyHost, proxyPort);

        // The super constructor already called the overridden factory, which created the
        // FtpsUtils; this field has no initializer, so it keeps that value and this call returns
        // the same instance.
        ftpsUtils = getFtpUtils(proxyHost, proxyPort);
    }

    @Override
    protected FtpUtils getFtpUtils() {
        if (ftpsUtils == null)
            ftpsUtils = new FtpsUtils();

        return ftpsUtils;
    }

    @Override
    protected FtpUtils getFtpUtils(String proxy, int proxyPort) {
        if (ftpsUtils == null)
            ftpsUtils = new FtpsUtils(proxy, proxyPort);

        return ftpsUtils;
    }

    /**
     * Runs inside connect after the properties are parsed, so getProperties is populated here.
     */
    @Override
    protected void authenticate() throws Exception {
        FTPSClient client = (FTPSClient) getFtpUtils().getFTPClient();

        // FTPSClient takes the protocol as a constructor argument, so it is assigned by field name
        // on the existing client, defaulting to TLS.
        Utils.setAnyField(client, "protocol", getProperties().getProperty(AUTH_PROTOCOL_PROP,
                DEFAULT_AUTH_PROTOCOL));

        // Client mode and session creation default to true and client authentication to false when
        // their properties are absent.
        client.setUseClientMode(Utils.str2Bool(getProperties().getProperty(CLIENT_MODE_PROP), true));
        client.setNeedClientAuth(Utils.str2Bool(getProperties().getProperty(NEED_CLIENT_AUTH_PROP), false));
        client.setEnabledSessionCreation(Utils.str2Bool(getProperties().getProperty(ENABLE_SESSION_PROP), true));

        String keyFile = getProperties().getProperty(KEY_FILE_PROP);

        Utils.setAnyField(client, "isImplicit", Utils.str2Bool(getProperties().getProperty(IMPLICIT_PROP), false));

        if (!Utils.isNothing(keyFile)) {
            // The key file name is resolved through the application folders and loaded as a JKS
            // store protected by the passphrase property.
            KeyStore keyStore = loadStore("JKS", new File(SystemConfig.instance().getPathUsingAppFolders(keyFile)),
                    getProperties().getProperty(PASSPHRASE_PROP));

            client.setTrustManager(TrustManagerUtils.getDefaultTrustManager(keyStore));
        } else {
            // A null store makes the trust manager use the platform's default trust store.
            client.setTrustManager(TrustManagerUtils.getDefaultTrustManager(null));
        }
    }

    private KeyStore loadStore(final String storeType, final File storePath,
                               final String storePass) throws KeyStoreException, IOException,
            GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance(storeType);

        // try-with-resources closes the key file even if loading fails.
        try (FileInputStream stream = new FileInputStream(storePath)) {
            ks.load(stream, Utils.makeString(storePass).toCharArray());
        }

        return ks;
    }

    public String getName() {
        return NAME;
    }

    public String getPropsWizardResource() {
        return "com/solnolix/io/ftps.xml";
    }

    public IoProcessor getProxyIoProcessor(String proxyHost, int proxyPort) {
        return new FtpsProcessor(proxyHost, proxyPort);
    }
}
