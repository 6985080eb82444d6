/*
 * Loads a native DICOM codec library once, when the class is loaded, choosing its name from the OS
 * name and architecture. It then exposes the library's encode and decode entry points through thin
 * public wrappers. The static flags set during loading are shared by every instance: isLoaded
 * reports whether linking worked, and m_is64bit picks the entry points used by decodeJ and
 * decodeToFile. compressAndSaveBuffer takes only a file name, so the data it saves must come from
 * earlier allocImageBuffer and fillImageBuffer calls.
 */
package tordeDex;

import ralradex.tools.RxLogWriter;

public class TordeDex {

	private static boolean m_IsLoaded = false;
	private static boolean m_isWindows = false;

	/**
	 * Starts true, so every non-Windows system, and any Windows arch not beginning with x86, takes
	 * the 64-bit decode paths.
	 */
	private static boolean m_is64bit = true;

	private static final String LIB_DCM_CODEC = "DcmCodecJ";
	private static final String LIB_DCM_CODEC64 = "DcmCodecJ_64";
	private static final String LIB_DCM_CODECOSX = "DcmCodecJ";

	static {
		String libName = LIB_DCM_CODEC64;

		String osArch = System.getProperty("os.arch");

		String osName = System.getProperty("os.name");

		if (osName.contains("Windows")) {
			m_isWindows = true;

			// The match is made on the lower-cased os.arch. For example "x86" selects DcmCodecJ
			// and clears m_is64bit, while "amd64" keeps DcmCodecJ_64.
			if (osArch != null && osArch.toLowerCase().indexOf("x86") == 0) {
				libName = LIB_DCM_CODEC;
				m_is64bit = false;
			}

		} else {
			// Non-Windows systems load the same base name as 32-bit Windows, but m_is64bit stays
			// true for them.
			libName = LIB_DCM_CODECOSX;
		}


		try {
			// System.loadLibrary maps the base name to the platform's file name and throws
			// UnsatisfiedLinkError when no matching library is found on the library path.
			System.loadLibrary(libName);
			m_IsLoaded = true;
			RxLogWriter.LOG.debug("Loaded libary " + libName);

		} catch (UnsatisfiedLinkError ex) {
			// The failure is only logged, so the class still loads. Any later native call then
			// throws UnsatisfiedLinkError, which callers can avoid by checking isLoaded first.
			RxLogWriter.LOG.error(ex);
			RxLogWriter.LOG.info("Failed to load library " + libName, false);
			RxLogWriter.LOG.debug("Could not load libary " + libName);
			m_IsLoaded = false;
		}
	}

	/**
	 * Reads static state, so every instance gives the same answer.
	 */
	public boolean isLoaded() {
		return  m_IsLoaded;
	}

	// implemented in the loaded native DcmCodecJ library
	private native int AllocImageBuffer(long nLenFileBuffer);
	private native int FillImageBuffer(byte[] bufferArray, long nBufferSize);
	private native int CompressAndSaveBuffer(String stringFileName);

	private native int  Encode(byte[] inBuffer, long nLen, String nameCompressed);
	private native int  EncodeShort(short[] inBuffer, long nLen, String nameCompressed);
	private native int EncodeLS(byte[] inBuffer, long nLen, String nameCompressed);
	private native int EncodeUsingObjectArray(byte[][] inBuffer, long nLen, String nameCompressed);
	private native int Decode(byte[] inBuffer, long nLen, byte[] outBuffer, long nBufOutSize);
	private native long  DecodeToFile(byte[] inBuffer, long nLen, String stringFileName, int useLogFile);
	private native int Decode32(byte[] inBuffer, int iLen, byte[] outBuffer, int iBufSize);
	private native int DecodeLS(byte[] inBuffer, long nLen, byte[] outBuffer, long nBufOutSize);

	/**
	 * Allocate the native image buffer before compression.
	 *
	 * @param nLenFileBuffer
	 * @return
	 */
	public int allocImageBuffer(long nLenFileBuffer) {

		return AllocImageBuffer(nLenFileBuffer);
	}

	/**
	 * Fill buffer with file content to be compressed.
	 *
	 * @param bufferArray
	 * @param nBufferSize
	 * @return
	 */
	public int fillImageBuffer(byte[] bufferArray, long nBufferSize) {

		return FillImageBuffer(bufferArray, nBufferSize);
	}
	/**
	 * Compress and save file.
	 *
	 * @param stringFileName name of compressed file
	 * @return
	 */
	public int compressAndSaveBuffer(String stringFileName) {

		return CompressAndSaveBuffer(stringFileName);
	}

	/**
	 * Encodes inBuffer with given name
	 *
	 * @param inBuffer - buffer to be encoded
	 * @param nLen - len of the buffer in bytes
	 * @param nameCompressed - the name of the compressed file
	 * @return  0 in sucess, < 0 in case of failure.
	 */
	public int encode(byte[] inBuffer, int nLen, String nameCompressed) {
		// The int length is widened to long for the native signature.
		int nRet = Encode(inBuffer, nLen, nameCompressed);
		return  nRet;
	}

	/**
	 * Encodes inBuffer with given name
	 *
	 * @param inBuffer - buffer to be encoded
	 * @param nLen - len of the buffer in bytes
	 * @param nameCompressed - the name of the compressed file
	 * @return  0 in sucess, < 0 in case of failure.
	 * @throws Exception thrown by native code
	 */
	public int encodeWithObjectArray(byte[][] inBuffer, long nLen, String nameCompressed) throws Exception{
		int nRet = EncodeUsingObjectArray(inBuffer, nLen, nameCompressed);
		return  nRet;
	}

	/**
	 * Encodes inBuffer with given name
	 *
	 * @param inBuffer - buffer to be encoded
	 * @param nLen - len of the buffer in bytes
	 * @param nameCompressed - the name of the compressed file
	 * @return  0 in sucess, < 0 in case of failure.
	 */
	public int encodeLS(byte[] inBuffer, int nLen, String nameCompressed) {
		// Unlike decodeJ, the LS methods always use their single entry point, whatever m_is64bit
		// says.
		int nRet = EncodeLS(inBuffer, nLen, nameCompressed);
		return  nRet;
	}

	// only supported by the 64-bit library, returns -1 otherwise
	public long decodeToFile(byte[] inBuffer, long nLen, String stringFileName, int useLogFile) throws Exception{

		// When the 32-bit library was chosen, the native call is skipped and this -1 is returned
		// unchanged.
		long nRet = -1;
		if(m_is64bit) {
			nRet = DecodeToFile(inBuffer, nLen, stringFileName, useLogFile);
		}
		return nRet;
	}

	/**
	 * Decodes inBuffer to outBuffer.
	 *
	 * @param inBuffer - input buffer
	 * @param nLen - length of the buffer to decode in bytes
	 * @param outBuffer - output buffer, has to be large enough.
	 * @param nBufOutSize - length of the output buffer in bytes
	 * @return the len of the image buffer, -1 in case of failore.
	 * @throws Exception thrown by native code
	 */
	public int decodeJ(byte[] inBuffer, long nLen, byte[] outBuffer, long nBufOutSize) throws Exception{
		int nRet = 0;

		if(m_is64bit) {
			nRet = Decode(inBuffer, nLen, outBuffer, nBufOutSize);
		} else {
			// The lengths are narrowed for the 32-bit entry point. Values above Integer.MAX_VALUE
			// wrap: 2147483648L becomes -2147483648.
			int iLen = (int)nLen;
			int iBufSize= (int) nBufOutSize;
			nRet = Decode32(inBuffer, iLen, outBuffer, iBufSize);
		}

		return nRet;
	}


	public int decodeLS(byte[] inBuffer, long nLen, byte[] outBuffer, long nBufOutSize) {
		int nRet = DecodeLS(inBuffer, nLen, outBuffer, nBufOutSize);
		return  nRet;
	}
}
