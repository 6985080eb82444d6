/*
 * Stand-in for the Chilkat library's CkZip (a native component), handing the work on to zip4j:
 * collects files and folders (AppendFiles, with * and ? in the last path part), writes them into
 * a new zip, encrypted with WinZip AES (Encryption 4) or ZipCrypto (Encryption 1) when set,
 * extracts a zip and tells whether a zip is password protected. It holds no licence of its own:
 * it unlocks only with a non-empty unlock code given by the caller.
 */
package com.chilkatsoft;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class CkZip {

	private String zipPath;
	private final List<File> entries = new ArrayList<>();
	private int encryption;
	private int encryptKeyLength = 128;
	private String encryptPassword;
	private String decryptPassword;
	private String lastError = "";

	public boolean UnlockComponent(String unlockCode) {
		return unlockCode != null && !unlockCode.isEmpty();
	}

	public String lastErrorText() {
		return lastError;
	}

	public void put_Encryption(int encryption) {
		this.encryption = encryption;
	}

	public void put_EncryptKeyLength(int encryptKeyLength) {
		this.encryptKeyLength = encryptKeyLength;
	}

	public void put_EncryptPassword(String encryptPassword) {
		this.encryptPassword = encryptPassword;
	}

	public void put_DecryptPassword(String decryptPassword) {
		this.decryptPassword = decryptPassword;
	}

	/** Starts a new zip to be written to the path. */
	public boolean NewZip(String path) {
		zipPath = path;
		entries.clear();
		return true;
	}

	/** Adds a file or folder, or the matches of a wildcard name (folders only when recursing). */
	public boolean AppendFiles(String pattern, boolean recurse) {
		File f = new File(pattern);
		String name = f.getName();
		int before = entries.size();
		if (name.contains("*") || name.contains("?")) {
			StringBuilder regex = new StringBuilder();
			for (char c : name.toCharArray()) {
				regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
			}
			File[] children = (f.getParentFile() != null ? f.getParentFile() : new File(".")).listFiles();
			for (File child : children != null ? children : new File[0]) {
				if (child.getName().matches(regex.toString()) && (child.isFile() || recurse)) {
					entries.add(child);
				}
			}
		} else if (f.exists()) {
			entries.add(f);
		}
		if (entries.size() == before) {
			lastError = "No files to add: " + pattern;
			return false;
		}
		return true;
	}

	public boolean WriteZipAndClose() {
		try {
			File file = new File(zipPath);
			if (file.exists() && !file.delete()) {
				lastError = "Cannot replace " + zipPath;
				return false;
			}
			ZipParameters parameters = new ZipParameters();
			parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
			parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
			if (encryption != 0 && encryptPassword != null) {
				parameters.setEncryptFiles(true);
				parameters.setEncryptionMethod(encryption == 4 ? Zip4jConstants.ENC_METHOD_AES : Zip4jConstants.ENC_METHOD_STANDARD);
				parameters.setAesKeyStrength(encryptKeyLength == 256 ? Zip4jConstants.AES_STRENGTH_256
						: encryptKeyLength == 192 ? Zip4jConstants.AES_STRENGTH_192 : Zip4jConstants.AES_STRENGTH_128);
				parameters.setPassword(encryptPassword);
			}
			ZipFile zip = new ZipFile(file);
			for (File entry : entries) {
				if (entry.isDirectory()) {
					zip.addFolder(entry, parameters);
				} else {
					zip.addFile(entry, parameters);
				}
			}
			return true;
		} catch (ZipException e) {
			lastError = e.getMessage();
			return false;
		} finally {
			entries.clear();
		}
	}

	public boolean OpenZip(String path) {
		try {
			if (!new ZipFile(path).isValidZipFile()) {
				lastError = "Not a zip file: " + path;
				return false;
			}
			zipPath = path;
			return true;
		} catch (ZipException e) {
			lastError = e.getMessage();
			return false;
		}
	}

	/** Extracts the opened zip into the folder; the number of entries, or -1 on failure. */
	public int Unzip(String folder) {
		try {
			ZipFile zip = new ZipFile(zipPath);
			if (zip.isEncrypted() && decryptPassword != null) {
				zip.setPassword(decryptPassword);
			}
			zip.extractAll(folder);
			return zip.getFileHeaders().size();
		} catch (ZipException e) {
			lastError = e.getMessage();
			return -1;
		}
	}

	public boolean IsPasswordProtected(String path) {
		try {
			return new ZipFile(path).isEncrypted();
		} catch (ZipException e) {
			lastError = e.getMessage();
			return false;
		}
	}
}
