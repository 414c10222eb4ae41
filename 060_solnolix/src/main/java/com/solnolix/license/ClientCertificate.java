/*
 * Loads, once per process through the lazily created singleton, the certificate stored under the
 * alias "client" in a keystore, taking a client.ks file from the license folder if present and the
 * packaged resource otherwise. It keeps the certificate's public key for checking license
 * signatures and derives a DES secret key from that key's encoded bytes.
 */
package com.solnolix.license;

import com.solnolix.config.SystemConfig;
import com.solnolix.resource.Resource;
import com.solnolix.util.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Provides a public key for checking customer licenses.
 */
public final class ClientCertificate {
    public static final String CLIENT_KEYSTORE_FILE_NAME = "client.ks";

    private static volatile ClientCertificate _instance;

    /**
     * Stays null when no keystore is found or loading fails.
     */
    private PublicKey _publicKey = null;

    /**
     * Assigned last in init, so any earlier failure leaves it null.
     */
    private SecretKey _key = null;


    public static ClientCertificate instance() {
        if (_instance == null) {
            synchronized (ClientCertificate.class) {
                if (_instance == null) {
                    _instance = new ClientCertificate();
                }
            }
        }

        return _instance;
    }

    private ClientCertificate() {
        init();
    }

    public SecretKey getKey() {
        return _key;
    }

    public PublicKey getPublicKey() {
        return _publicKey;
    }

    private void init() {
        String ownerName = getClass().getName();
        char[] passwd = ownerName.toCharArray();

        InputStream is = null;

        try {
            // Joined without a separator, so the license folder name must already end with one.
            File file = new File(SystemConfig.instance().getLicenseFolderName() + CLIENT_KEYSTORE_FILE_NAME);

            if (!file.exists())
                is = ClientCertificate.class.getClassLoader().getResourceAsStream("com/solnolix/license/" + CLIENT_KEYSTORE_FILE_NAME);
            else
                is = new FileInputStream(file);

            if (is != null) {
                KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                ks.load(is, passwd);

                Certificate cert = ks.getCertificate("client");
                PublicKey key = cert.getPublicKey();
                // Requires the certificate to be self-signed by its own key; otherwise an
                // exception leaves both keys null.
                cert.verify(key);
                _publicKey = key;

                // DESKeySpec takes only the first 8 bytes of the encoded public key.
                _key = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(_publicKey.getEncoded()));
            } else
                _publicKey = null;
        } catch (Exception ex) {
            _publicKey = null;

            Logger.log(3, null, Resource.ERROR_READING_CLIENT_KEYSTORE.getValue(), ex);
        } finally {
            // Closes whichever stream was opened, whether loading succeeded or not; a failure to
            // close is only logged.
            if (is != null)
                try {
                    is.close();
                } catch (Exception ex) {
                    Logger.log(3, null, Resource.ERROR_GENERAL.getValue(), ex);
                }
        }
    }
}
