/*
 * Stand-in for the Chilkat library's CkByteData (a native component): a growable byte buffer
 * passed to and from CkCrypt2.
 */
package com.chilkatsoft;

import java.util.Arrays;

public class CkByteData {

	private byte[] data = new byte[0];

	public void appendByteArray(byte[] bytes) {
		int n = data.length;
		data = Arrays.copyOf(data, n + bytes.length);
		System.arraycopy(bytes, 0, data, n, bytes.length);
	}

	public byte[] toByteArray() {
		return data.clone();
	}

	void set(byte[] bytes) {
		data = bytes;
	}
}
