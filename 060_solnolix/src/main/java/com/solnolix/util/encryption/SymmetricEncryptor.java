package com.solnolix.util.encryption;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption of the values this program stores and later reads back itself (settings,
 * stored passwords, its own state files). Text results are Base64.
 * <p>
 * The cipher follows the key: an AES key from {@link #getSecretKey(String)}, or any other
 * symmetric key (e.g. DES) handed in by the caller. Values not written by this class are
 * rejected with a GeneralSecurityException.
 */
public final class SymmetricEncryptor {
    /**
     * Marks a password written by {@link #encryptPassword(SecretKey, String)}.
     */
    private static final String PASSWORD_PREFIX = "{enc}";

    private static final SecureRandom RANDOM = new SecureRandom();

    private SymmetricEncryptor() {
    }

    /**
     * Derives an AES key from a pass phrase (the first 128 bits of its SHA-256 digest). The same
     * phrase always gives the same key.
     */
    public static SecretKey getSecretKey(final String passPhrase) throws GeneralSecurityException {
        final byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(passPhrase.getBytes(StandardCharsets.UTF_8));

        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    /**
     * Encrypts with the program's own key. The same text always gives the same result.
     */
    public static String encrypt(final String text) throws GeneralSecurityException {
        return encrypt(getOwnKey(), text);
    }

    /**
     * Decrypts what {@link #encrypt(String)} made.
     */
    public static String decrypt(final String text) throws GeneralSecurityException {
        return decrypt(getOwnKey(), text);
    }

    /**
     * Reads the stream (closing it) and decrypts what {@link #encrypt(String)} made of a
     * properties text.
     *
     * @return a reader over the plain text, e.g. for Properties.load.
     */
    public static Reader decrypt(final InputStream in) throws IOException, GeneralSecurityException {
        try (InputStream stream = in) {
            return new StringReader(decrypt(new String(stream.readAllBytes(), StandardCharsets.US_ASCII).trim()));
        }
    }

    /**
     * Encrypts with the key. The same key and text always give the same result.
     */
    public static String encrypt(final SecretKey key, final String text) throws GeneralSecurityException {
        final Cipher cipher = Cipher.getInstance(algorithm(key) + "/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);

        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Decrypts what {@link #encrypt(SecretKey, String)} made with the same key.
     */
    public static String decrypt(final SecretKey key, final String text) throws GeneralSecurityException {
        final Cipher cipher = Cipher.getInstance(algorithm(key) + "/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);

        return new String(cipher.doFinal(decode(text)), StandardCharsets.UTF_8);
    }

    /**
     * Encrypts a password to be stored. A random initialisation vector is used, so the same
     * password gives a different result each time.
     */
    public static String encryptPassword(final SecretKey key, final String password) throws GeneralSecurityException {
        if (key == null)
            throw new GeneralSecurityException("No key");

        final Cipher cipher = Cipher.getInstance(algorithm(key) + "/CBC/PKCS5Padding");
        final byte[] iv = new byte[cipher.getBlockSize()];

        RANDOM.nextBytes(iv);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));

        final byte[] data = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
        final byte[] all = Arrays.copyOf(iv, iv.length + data.length);

        System.arraycopy(data, 0, all, iv.length, data.length);

        return PASSWORD_PREFIX + Base64.getEncoder().encodeToString(all);
    }

    /**
     * Decrypts a password written by {@link #encryptPassword(SecretKey, String)} with the same
     * key.
     *
     * @throws GeneralSecurityException for a value this class did not write, or a wrong key.
     */
    public static String decryptPassword(final SecretKey key, final String value) throws GeneralSecurityException {
        if (key == null)
            throw new GeneralSecurityException("No key");

        if (value == null || !value.startsWith(PASSWORD_PREFIX))
            throw new GeneralSecurityException("Not an encrypted password");

        final Cipher cipher = Cipher.getInstance(algorithm(key) + "/CBC/PKCS5Padding");
        final byte[] all = decode(value.substring(PASSWORD_PREFIX.length()));
        final int size = cipher.getBlockSize();

        if (all.length <= size)
            throw new GeneralSecurityException("Not an encrypted password");

        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Arrays.copyOf(all, size)));

        return new String(cipher.doFinal(all, size, all.length - size), StandardCharsets.UTF_8);
    }

    private static SecretKey getOwnKey() throws GeneralSecurityException {
        return getSecretKey(SymmetricEncryptor.class.getName());
    }

    private static String algorithm(final SecretKey key) throws GeneralSecurityException {
        if (key == null)
            throw new GeneralSecurityException("No key");

        return key.getAlgorithm();
    }

    private static byte[] decode(final String text) throws GeneralSecurityException {
        try {
            return Base64.getDecoder().decode(text.trim());
        } catch (IllegalArgumentException | NullPointerException ex) {
            throw new GeneralSecurityException("Not an encrypted value", ex);
        }
    }
}
