/*
 * Reads JVM system properties with typed fallbacks: each getter returns the caller's default when
 * the property is unset or empty, and also when its text does not parse as the wanted type, so
 * callers never get null or a parse exception.
 */
package ralradex.tools;

public class SystemProperty {
  public static final String VALUE_FALSE = "false";
  public static final String VALUE_TRUE = "true";

  public static String getString(String key, String defaultValue) {
    String result = System.getProperty(key);
    if (result == null || result.isEmpty()) {
      return defaultValue;
    }
    return result;
  }

  public static boolean getBoolean(String key, boolean defaultValue) {
    String result = System.getProperty(key);
    if (result == null || result.isEmpty()) {
      return defaultValue;
    }
    // Only "true" or "false", in any letter case, count; other text such as "yes" or "1" falls
    // through to the default.
    if (VALUE_FALSE.equalsIgnoreCase(result)) {
      return false;
    }

    if (VALUE_TRUE.equalsIgnoreCase(result)) {
      return true;
    }

    return defaultValue;
  }

  public static int getInt(String key, int defaultValue) {
    String result = System.getProperty(key);
    if (result == null || result.isEmpty()) {
      return defaultValue;
    }

    try {
      int resultInt = Integer.parseInt(result);
      return resultInt;
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  public static double getDouble(String key, double defaultValue) {
    String result = System.getProperty(key);
    if (result == null || result.isEmpty()) {
      return defaultValue;
    }

    try {
      double resultDouble = Double.parseDouble(result);
      return resultDouble;
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }
}
