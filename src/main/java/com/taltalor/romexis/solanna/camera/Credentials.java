/*
 * A user name and password for signing in to a camera.
 */
package com.taltalor.romexis.solanna.camera;

public interface Credentials {
    String getUsername();

    String getPassword();
}
