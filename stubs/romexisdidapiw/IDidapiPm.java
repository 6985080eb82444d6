/*
 * JNA mapping of the native X-ray device interface library (DIDAPI), as far as the client calls
 * it directly. Loading it needs the device's native library, which is not present here.
 */
package romexisdidapiw;

import com.sun.jna.Library;

public interface IDidapiPm extends Library
{
	/**
	 * Initializes the library with its root and ini folders.
	 * @return 1 on success, an error code otherwise
	 */
	short DIDAPIPM_initialize(String rootFolder, String iniFolder);
}
