/*
 * Camera credentials as plain values.
 */
package com.taltalor.romexis.solanna.camera;

/**
 * Both values are stored exactly as given, null included, and the password stays a plain String
 * for the object's whole lifetime.
 */
public class SolannaCredentials implements Credentials {
    private final String m_username;
    private final String m_password;

    public SolannaCredentials(String username, String password) {
        m_username = username;
        m_password = password;
    }

    @Override
    public String getUsername() {
        return m_username;
    }

    @Override
    public String getPassword() {
        return m_password;
    }
}
