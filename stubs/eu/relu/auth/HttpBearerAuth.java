/*
 * Stand-in for the generated HTTP client of the separately installed segmentation engine: HTTP
 * bearer authentication. The token is whatever the caller sets; nothing is sent while it is null.
 */
package eu.relu.auth;

import java.util.Map;

public class HttpBearerAuth implements Authentication {
    private final String scheme;
    private String bearerToken;

    public HttpBearerAuth(String scheme) {
        this.scheme = scheme;
    }

    public String getBearerToken() {
        return bearerToken;
    }

    public void setBearerToken(String bearerToken) {
        this.bearerToken = bearerToken;
    }

    @Override
    public void applyToHeaders(Map<String, String> headers) {
        if (bearerToken != null) {
            // "bearer" is written as "Bearer", as RFC 6750 spells it
            String name = "bearer".equalsIgnoreCase(scheme) ? "Bearer" : scheme;
            headers.put("Authorization", name + " " + bearerToken);
        }
    }
}
