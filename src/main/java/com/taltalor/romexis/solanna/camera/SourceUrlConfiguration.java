/*
 * A camera's configuration of named stream and snapshot URLs, which the camera server hands to the
 * stream application.
 */
package com.taltalor.romexis.solanna.camera;

import java.util.Map;

public interface SourceUrlConfiguration {
    /** Name to URL, in the configured order. */
    Map<String, String> getUrls();
}
