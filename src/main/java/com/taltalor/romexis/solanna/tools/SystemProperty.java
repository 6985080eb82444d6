/*
 * Typed reads of JVM system properties for the camera applications; the same as
 * ralradex.tools.SystemProperty, whose getters it inherits.
 */
package com.taltalor.romexis.solanna.tools;

public class SystemProperty extends ralradex.tools.SystemProperty {
}
