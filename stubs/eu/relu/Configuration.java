/*
 * Stand-in for the generated HTTP client of the separately installed segmentation engine: holds
 * the one default ApiClient that callers share (base path and bearer token included).
 */
package eu.relu;

public class Configuration {
    private static ApiClient defaultApiClient = new ApiClient();

    public static synchronized ApiClient getDefaultApiClient() {
        return defaultApiClient;
    }

    public static synchronized void setDefaultApiClient(ApiClient apiClient) {
        defaultApiClient = apiClient;
    }
}
