/*
 * Stand-in for the outside DICOM toolkit's CapabilitiesAvailable: tells whether optional codecs
 * are on the class path.
 */
package com.lansazo.utils;

public class CapabilitiesAvailable {

	/** Whether a bzip2 codec (Apache Commons Compress) can be loaded. */
	public static boolean haveBzip2Support() {
		try {
			Class.forName("org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
}
