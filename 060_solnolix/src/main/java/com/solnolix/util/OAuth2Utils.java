package com.solnolix.util;

import com.solnolix.config.SystemConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads OAuth 2 settings from the token value stored with a connection.
 */
public final class OAuth2Utils {
    /** Key of the client id in the returned map. */
    public static final String CLIENT_ID = "OAuthClientId";
    /** Key of the client secret in the returned map. */
    public static final String CLIENT_SECRET = "OAuthClientSecret";
    /** Key of the refresh token in the returned map. */
    public static final String REFRESH_TOKEN = "OAuthRefreshToken";

    private OAuth2Utils() {
    }

    /**
     * The token is either a bare refresh token or a query string such as
     * "refresh_token=..&amp;client_id=..&amp;client_secret=.." (the names OAuthRefreshToken,
     * OAuthClientId and OAuthClientSecret are read as well). A client id or secret not in the
     * token comes from the application property named by clientIdProp / clientSecretProp; a
     * missing refresh token from the property named by refreshTokenProp (when not null).
     *
     * @return map with OAuthClientId, OAuthClientSecret and OAuthRefreshToken (values may be null).
     */
    public static Map<String, String> getOAuthProps(final String token, final String clientIdProp,
                                                    final String clientSecretProp, final String refreshTokenProp) {
        final Map<String, String> ret = new HashMap<String, String>();
        String refreshToken = null;
        String clientId = null;
        String clientSecret = null;

        if (!Utils.isNothing(token)) {
            if (token.contains("=")) {
                final Map<String, List<String>> values = UrlUtils.decodeUrlQuery(token.trim());

                refreshToken = first(values, "refresh_token", REFRESH_TOKEN);
                clientId = first(values, "client_id", CLIENT_ID);
                clientSecret = first(values, "client_secret", CLIENT_SECRET);
            } else
                refreshToken = token.trim();
        }

        if (Utils.isNothing(clientId) && clientIdProp != null)
            clientId = SystemConfig.instance().getProperty(clientIdProp);

        if (Utils.isNothing(clientSecret) && clientSecretProp != null)
            clientSecret = SystemConfig.instance().getProperty(clientSecretProp);

        if (Utils.isNothing(refreshToken) && refreshTokenProp != null)
            refreshToken = SystemConfig.instance().getProperty(refreshTokenProp);

        ret.put(CLIENT_ID, clientId);
        ret.put(CLIENT_SECRET, clientSecret);
        ret.put(REFRESH_TOKEN, refreshToken);

        return ret;
    }

    private static String first(final Map<String, List<String>> values, final String... names) {
        for (String name : names) {
            final List<String> list = values.get(name);

            if (list != null && !list.isEmpty())
                return list.get(0);
        }

        return null;
    }
}
