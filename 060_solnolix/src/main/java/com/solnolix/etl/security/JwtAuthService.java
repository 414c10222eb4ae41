/*
 * Checks a JWT taken from an authorization header against a configured signing secret and three
 * required claims, throwing on any failure; when no secret is configured, the check returns at
 * once without looking at the header.
 */
package com.solnolix.etl.security;

import com.solnolix.config.SystemConfig;
import com.solnolix.util.Utils;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

public class JwtAuthService {
    private String secret = SystemConfig.instance().get("etl.framework.jwt.secret");

    private String jwtAuthHeaderPrefix = SystemConfig.instance().get("etl.framework.jwt.auth.header", "Bearer ");

    public void validateToken(String authHeader) throws Exception {
        if (Utils.isNothing(secret)) {
            return;
        }

        // Every occurrence of the configured prefix, "Bearer " by default, is stripped from the
        // header; a blank prefix leaves the header as the token.
        String token = !Utils.isNothing(jwtAuthHeaderPrefix) ? authHeader.replace(jwtAuthHeaderPrefix, "") : authHeader;

        Claims claims = Jwts.parser().setSigningKey(secret.getBytes("UTF-8")).parseClaimsJws(token).getBody();

        String jti = (String) claims.get("jti");

        if (Utils.isNothing(jti)) {
            throw new Exception("token is missing jti");
        }

        if (Utils.isNothing(claims.get("sub"))) {
            throw new Exception("token is missing sub");
        }

        if (claims.get("exp") == null) {
            throw new Exception("token is missing exp");
        }
    }


}
