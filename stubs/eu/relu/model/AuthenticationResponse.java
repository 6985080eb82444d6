/*
 * Stand-in for the generated HTTP client of the separately installed segmentation engine:
 * the engine's verdict on a bearer token.
 */
package eu.relu.model;

public class AuthenticationResponse {
    private Boolean success;
    private String description;

    public Boolean getSuccess() {
        return success;
    }

    /** "code: text" when refused. */
    public String getDescription() {
        return description;
    }
}
