/*
 * Stand-in for the generated HTTP client of the separately installed segmentation engine:
 * the challenge of the engine's licence handshake.
 */
package eu.relu.model;

public class HandshakeChallenge {
    private String challenge;

    /** Base64 text. */
    public String getChallenge() {
        return challenge;
    }
}
