/*
 * Stand-in for the wrapper of the native X-ray device interface (DIDAPI). No X-ray device and no
 * device library are present here: initialization fails with an error code, no image parameters
 * exist, and every call answers with the failure code (0) or null, as the library does when no
 * device is connected.
 */
package romexisdidapiw;

public class DidapiWrapper
{
	/** Return code of a failed call; 1 would mean success. */
	private static final short FAILED = 0;

	/**
	 * @param versnr receives the library version, 0 on the stand-in
	 * @return 1 on success; FAILED, as there is no device library
	 */
	public short Initialize(short[] versnr)
	{
		if (versnr != null && versnr.length > 0)
			versnr[0] = 0;
		return FAILED;
	}

	public void Exit()
	{
	}

	/** Number of image parameters of the last capture: none. */
	public int GetMaxParam()
	{
		return 0;
	}

	/** Type of an image parameter (0 double, 1 string, 2 buffer); -1, as none exist. */
	public int GetParamType(int n)
	{
		return -1;
	}

	public short GetDParam(int n, double[] value)
	{
		return FAILED;
	}

	public String GetSParam(int n, short[] retval)
	{
		if (retval != null && retval.length > 0)
			retval[0] = FAILED;
		return null;
	}

	/** Reads a string setting of the device interface; none without the library. */
	public String getString(int key, int[] args, short[] retval)
	{
		if (retval != null && retval.length > 0)
			retval[0] = FAILED;
		return null;
	}

	/** Reprocesses a raw image file into a processed one; not possible without the library. */
	public short ReprocessImage(String rawFile, String processedFile, short format)
	{
		return FAILED;
	}

	/** Encodes patient data for the device; not possible without the library. */
	public byte[] pn(int mode, byte[] data, short[] retval)
	{
		if (retval != null && retval.length > 0)
			retval[0] = FAILED;
		return null;
	}
}
