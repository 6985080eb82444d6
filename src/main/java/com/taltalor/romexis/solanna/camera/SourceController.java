/*
 * Passes generic commands on to a stream source's device.
 */
package com.taltalor.romexis.solanna.camera;

import java.util.List;

public interface SourceController {
    /** True when the device carried the command out. */
    boolean performGenericCommand(String command, List<String> arguments);
}
