/*
 * Stand-in for the generated HTTP client of the separately installed segmentation engine: one
 * authentication scheme, which adds its header to every request.
 */
package eu.relu.auth;

import java.util.Map;

public interface Authentication {
    void applyToHeaders(Map<String, String> headers);
}
