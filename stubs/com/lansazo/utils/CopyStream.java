/*
 * Stand-in for the outside DICOM toolkit's CopyStream: copies what is left of one stream to
 * another.
 */
package com.lansazo.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CopyStream {

	public static void copy(InputStream in, OutputStream out) throws IOException {
		in.transferTo(out);
		out.flush();
	}
}
