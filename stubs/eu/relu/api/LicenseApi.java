/*
 * Stand-in for the generated HTTP client of the separately installed segmentation engine: the
 * licence calls. The engine hands out a challenge and judges the token built from it; this client
 * only carries both over HTTP and decides nothing itself.
 */
package eu.relu.api;

import eu.relu.ApiClient;
import eu.relu.ApiException;
import eu.relu.model.AuthenticationResponse;
import eu.relu.model.HandshakeChallenge;

public class LicenseApi {
    private final ApiClient apiClient;

    public LicenseApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public ApiClient getApiClient() {
        return apiClient;
    }

    /** GET /license/handshake: a fresh challenge from the engine. */
    public HandshakeChallenge requestChallenge() throws ApiException {
        return apiClient.invokeAPI("GET", "/license/handshake", null, HandshakeChallenge.class);
    }

    /** GET /license/test_auth: the engine's verdict on the bearer token currently set. */
    public AuthenticationResponse testAuth() throws ApiException {
        return apiClient.invokeAPI("GET", "/license/test_auth", null, AuthenticationResponse.class);
    }
}
