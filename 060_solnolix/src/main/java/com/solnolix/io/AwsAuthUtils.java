/*
 * Signs an HTTP request with AWS Signature Version 4 by building a canonical request from the
 * method, path, sorted query, three signed headers and the payload hash. That text is hashed into
 * a string to sign together with a day/region/service scope. A signing key derived by chained
 * HMACs signs it, and the result goes into the Authorization header. The request must already
 * carry its final URI and body, since both go into the signature.
 */
package com.solnolix.io;

import com.solnolix.util.Utils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs HTTP requests for AWS services (Signature Version 4).
 */
public final class AwsAuthUtils {
    private static final String ALGORITHM = "AWS4-HMAC-SHA256";
    private static final String UNSIGNED_PAYLOAD = "UNSIGNED-PAYLOAD";

    private AwsAuthUtils() {
    }

    /**
     * Puts the X-Amz-Date, x-amz-content-sha256 and Authorization headers of a Signature Version
     * 4 signature on the request (replacing those of an earlier signing). The host, the date and
     * the payload hash are signed; a body that cannot be read twice is sent unsigned.
     *
     * @param request   the request, with its final URI and body
     * @param accessKey the access key id
     * @param secretKey the secret access key
     * @param region    the region, e.g. "us-east-1"
     * @param service   the service, e.g. "s3" or "execute-api"
     */
    public static void signAwsRequest(final HttpRequestBase request, final String accessKey, final String secretKey,
                                      final String region, final String service) throws Exception {
        final URI uri = request.getURI();
        // One Date feeds both strings, so the day in the scope always matches the day in
        // X-Amz-Date, even near midnight.
        final Date now = new Date();
        final String amzDate = format("yyyyMMdd'T'HHmmss'Z'", now);
        final String day = format("yyyyMMdd", now);

        // Requests without a body sign the SHA-256 of zero bytes.
        String payloadHash = hex(sha256(new byte[0]));

        if (request instanceof HttpEntityEnclosingRequest) {
            final HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();

            // Only a repeatable entity is read here for hashing; reading a non-repeatable one
            // would consume the body before it is sent.
            if (entity != null)
                payloadHash = entity.isRepeatable() ? hex(sha256(EntityUtils.toByteArray(entity))) : UNSIGNED_PAYLOAD;
        }

        // The port joins the signed host only when it is not the scheme's default; for example
        // https on port 8443 signs "host:8443", while port 443 signs the bare host.
        final boolean defaultPort = uri.getPort() < 0
                || ("https".equalsIgnoreCase(uri.getScheme()) && uri.getPort() == 443)
                || ("http".equalsIgnoreCase(uri.getScheme()) && uri.getPort() == 80);
        final String host = uri.getHost() + (defaultPort ? "" : ":" + uri.getPort());

        // Clearing earlier values first lets a request be signed again without old signature
        // headers staying behind.
        request.removeHeaders("Authorization");
        request.removeHeaders("X-Amz-Date");
        request.removeHeaders("x-amz-content-sha256");
        request.setHeader("X-Amz-Date", amzDate);
        request.setHeader("x-amz-content-sha256", payloadHash);

        // An empty path is signed as "/".
        String path = Utils.isNothing(uri.getRawPath()) ? "/" : uri.getRawPath();

        // every service but S3 signs the path encoded twice
        if (!"s3".equalsIgnoreCase(service))
            path = encode(path, false);

        // These names must be lowercase, sorted and match the header lines in the canonical
        // request; the blank line after those lines ends the header block.
        final String signedHeaders = "host;x-amz-content-sha256;x-amz-date";
        final String canonicalRequest = request.getMethod() + "\n" + path + "\n" + canonicalQuery(uri.getRawQuery())
                + "\nhost:" + host + "\nx-amz-content-sha256:" + payloadHash + "\nx-amz-date:" + amzDate + "\n\n"
                + signedHeaders + "\n" + payloadHash;

        final String scope = day + "/" + region + "/" + service + "/aws4_request";
        final String stringToSign = ALGORITHM + "\n" + amzDate + "\n" + scope + "\n"
                + hex(sha256(canonicalRequest.getBytes(StandardCharsets.UTF_8)));

        // Each HMAC result becomes the key for the next step, so the final key is bound to this
        // day, region and service.
        byte[] key = hmac(("AWS4" + Utils.makeString(secretKey)).getBytes(StandardCharsets.UTF_8), day);
        key = hmac(key, region);
        key = hmac(key, service);
        key = hmac(key, "aws4_request");

        final String signature = hex(hmac(key, stringToSign));

        request.setHeader("Authorization", ALGORITHM + " Credential=" + accessKey + "/" + scope
                + ", SignedHeaders=" + signedHeaders + ", Signature=" + signature);
    }

    /**
     * Builds the canonical query: "b=2&a=1&a" gives "a=&a=1&b=2", and a null or empty query gives
     * "".
     */
    private static String canonicalQuery(final String rawQuery) throws Exception {
        if (Utils.isNothing(rawQuery))
            return "";

        final List<String> pairs = new ArrayList<String>();

        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty())
                continue;

            final int eq = pair.indexOf('=');
            // Names and values are decoded before being encoded again, so raw and already-encoded
            // input produce the same text; URLDecoder turns '+' into a space, which is then
            // written as "%20".
            final String name = URLDecoder.decode(eq >= 0 ? pair.substring(0, eq) : pair, "UTF-8");
            final String value = eq >= 0 ? URLDecoder.decode(pair.substring(eq + 1), "UTF-8") : "";

            pairs.add(encode(name, true) + "=" + encode(value, true));
        }

        // Pairs sort by name and, for equal names, by the whole pair, which orders them by value.
        Collections.sort(pairs, (a, b) -> {
            final int byName = a.substring(0, a.indexOf('=')).compareTo(b.substring(0, b.indexOf('=')));

            return byName != 0 ? byName : a.compareTo(b);
        });

        return String.join("&", pairs);
    }

    /**
     * URI-encodes all but the unreserved characters (and '/' unless encodeSlash).
     */
    private static String encode(final String value, final boolean encodeSlash) {
        final StringBuilder buf = new StringBuilder();

        // Works on UTF-8 bytes, so "é" becomes "%C3%A9" and a space becomes "%20".
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            final char c = (char) (b & 0xff);

            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~' || (c == '/' && !encodeSlash))
                buf.append(c);
            else
                buf.append('%').append(String.format("%02X", b & 0xff));
        }

        return buf.toString();
    }

    private static String format(final String pattern, final Date date) {
        final SimpleDateFormat format = new SimpleDateFormat(pattern);

        // UTC is required because the amz date pattern ends in a literal 'Z'.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        return format.format(date);
    }

    private static byte[] sha256(final byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    private static byte[] hmac(final byte[] key, final String data) throws Exception {
        final Mac mac = Mac.getInstance("HmacSHA256");

        mac.init(new SecretKeySpec(key, "HmacSHA256"));

        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes two lowercase hex digits per byte, as the signature format expects.
     */
    private static String hex(final byte[] bytes) {
        final StringBuilder buf = new StringBuilder();

        for (byte b : bytes)
            buf.append(String.format("%02x", b & 0xff));

        return buf.toString();
    }
}
