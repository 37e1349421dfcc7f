package kd.bos.login.utils;

import java.util.HashMap;
import java.util.Map;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;

/** Stand-in for the platform's JWTUtils: verifies an HMAC-SHA256 signed token with the key and returns its claims as text. */
public class JWTUtils {
    private JWTUtils() {
    }

    public static Map<String, String> getJWTClaimsByKey(String key, String token) {
        DecodedJWT jwt = JWT.require(Algorithm.HMAC256(key)).build().verify(token);
        Map<String, String> claims = new HashMap<>();
        for (Map.Entry<String, Claim> e : jwt.getClaims().entrySet()) {
            String value = e.getValue().asString();
            claims.put(e.getKey(), value != null ? value : e.getValue().toString());
        }
        return claims;
    }
}
