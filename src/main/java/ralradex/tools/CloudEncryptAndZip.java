package ralradex.tools;

import com.chilkatsoft.CkByteData;
import com.chilkatsoft.CkCrypt2;
import com.chilkatsoft.CkZip;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CloudEncryptAndZip {
	
	private CkZip m_zip;

	public CloudEncryptAndZip(){
		
	}
	
	// ***********************************************************************************************************************************
	// * STRING CRYPT METHODS
	// ***********************************************************************************************************************************
	
	/**
	 * Encrypt utf-8 String instance. Result as hex
	 * @param readableString utf8 text
	 * @param casePwd password
	 * @return
	 */
	public String encryptString(String readableString, String casePwd){
		return encryptStringStatic(readableString, casePwd);
	}
	
	/**
	 * decrypts encrypted String
	 * @param encryptedString hex encrypted utf8 text
	 * @param casePwd password
	 * @return
	 */
	@SuppressWarnings("static-access")
	public static String decryptString(String encryptedString, String casePwd){
		return decryptStringStatic(encryptedString, casePwd);
	}
	
	/**
	 * Encrypt utf-8 String instance. Result as hex
	 * @param readableString utf8 text
	 * @param casePwd password
	 * @return
	 */
	@SuppressWarnings("static-access")
	static String encryptStringStatic(String readableString, String casePwd){
		String encStr = null;
		CkCrypt2 cryptInHex = initCrypt(casePwd);
		
		encStr = cryptInHex.encryptStringENC(readableString);
		
		return encStr;
	}
	
	/**
	 * decrypts encrypted String
	 * @param encryptedString hex encrypted utf8 text
	 * @param casePwd password
	 * @return
	 */
	private static String decryptStringStatic(String encryptedString, String casePwd){
		String decStr = null;
		
		CkCrypt2 crypt = initCrypt(casePwd);
		
		decStr = crypt.decryptStringENC(encryptedString);
		
		// an empty result for a non-empty input means decryption failed
		if(decStr != null	&& decStr.isEmpty()	&& encryptedString != null	&& !encryptedString.isEmpty()	){
			decStr = null;
		}
		
		return decStr;
	}

	// ***********************************************************************************************************************************
	// * FILE CRYPT METHODS
	// ***********************************************************************************************************************************
	
	/**
	 * encrypts inStream to outStream
	 * @param inStream inStream
	 * @param outStream outStream
	 * @param casePwd cloudCase password
	 * @return
	 */
	public boolean encryptFile(InputStream inStream, OutputStream outStream, String casePwd){
		return encryptFileStatic(inStream, outStream, casePwd);
	}
	
	/**
	 * decrypts inStream to outStream
	 * @param inStream inStream
	 * @param outStream outStream
	 * @param casePwd cloudCase password
	 * @return
	 */
	@SuppressWarnings("static-access")
	public boolean decryptFile(InputStream inStream, OutputStream outStream, String casePwd){
		return decryptFileStatic(inStream, outStream, casePwd);
	}
	
	/**
	 * encrypts inStream to outStream
	 * @param inStream inStream
	 * @param outStream outStream
	 * @param casePwd cloudCase password
	 * @return
	 */
	@SuppressWarnings("static-access")
	static boolean encryptFileStatic(InputStream inStream, OutputStream outStream, String casePwd){
		boolean success = false;
		
		CkCrypt2 crypt = initCrypt(casePwd);
		byte[] buf = new byte[1024];
		crypt.put_FirstChunk(true);
		crypt.put_LastChunk(false);
		byte[] encryptedChunk = null;
		int n = 0;
		CkByteData byteData = new CkByteData();
		CkByteData byteDataEnc = new CkByteData();
		boolean firstPiece = true;

		try {
			n = inStream.read(buf);
			do {
				if (n < buf.length) {
					byte[] tmp = new byte[n];
					for (int i = 0; i < n; i++)
						tmp[i] = buf[i];
					
					n = inStream.read(buf);
					if(n < 0){
						crypt.put_LastChunk(true);
					}
					
					byteData = new CkByteData();
					byteData.appendByteArray(tmp);
					crypt.EncryptBytes(byteData, byteDataEnc);
					encryptedChunk = byteDataEnc.toByteArray();
				} else {
					byteData = new CkByteData();
					byteData.appendByteArray(buf);
					n = inStream.read(buf);
					if(n < 0){
						crypt.put_LastChunk(true);
					}

					crypt.EncryptBytes(byteData, byteDataEnc);
					encryptedChunk = byteDataEnc.toByteArray();
				}

				outStream.write(encryptedChunk, 0, encryptedChunk.length);

				if (firstPiece) {
					crypt.put_FirstChunk(false);
					firstPiece = false;
				}

			} while (n > -1);
			
		} catch (IOException ioe) {
			RxLogWriter.LOG.debug("Exception occurred while encrypting.");
		} finally {
			try {
				crypt.put_LastChunk(true);
				byte[] empty = new byte[0];
				byteData = new CkByteData();
				byteData.appendByteArray(empty);
				crypt.EncryptBytes(byteData, byteDataEnc);
				encryptedChunk = byteDataEnc.toByteArray();
				if (encryptedChunk.length > 0) {
					RxLogWriter.LOG.debug("unexpected last chunk, length: "
							+ encryptedChunk.length);
					outStream.write(encryptedChunk, 0, encryptedChunk.length);
				}
				inStream.close();
				outStream.close();
			} catch (IOException ioe) {
				RxLogWriter.LOG.debug("Exception occurred while closing streams.");
			}
		}
		
		return success;
	}

	/**
	 * decrypts inStream to outStream
	 * @param inStream inStream
	 * @param outStream outStream
	 * @param casePwd cloudCase password
	 * @return
	 */
	@SuppressWarnings("static-access")
	public static boolean decryptFileStatic(InputStream inStream, OutputStream outStream, String casePwd){
		boolean success = true;
		
		CkCrypt2 crypt = initCrypt(casePwd);
		byte[] readBuf = new byte[1024];
		byte[] handlingBuf = new byte[1024];
		crypt.put_FirstChunk(true);
		crypt.put_LastChunk(false);
		byte[] decryptedChunk = null;
		int n = 0;
		int lastN = 0;
		CkByteData byteData = new CkByteData();
		CkByteData byteDataDec = new CkByteData();
		
		try {
			while ((n = inStream.read(readBuf)) > -1) {
				if(lastN > 0){
					byte[] temp = new byte[lastN];
					if(lastN < handlingBuf.length){
						for(int i = 0; i < lastN; i++)
							temp[i] = handlingBuf[i];
					}else{
						temp = handlingBuf;
					}
					
					byteData = new CkByteData();
					byteData.appendByteArray(temp);
					crypt.DecryptBytes(byteData, byteDataDec);
					decryptedChunk = byteDataDec.toByteArray();
					outStream.write(decryptedChunk, 0, decryptedChunk.length);
					crypt.put_FirstChunk(false);
				}
				handlingBuf = (byte[])readBuf.clone();
				lastN = n;
			}
			
			//last piece
			if(lastN > 0){
				n = lastN;
				byte[] lastBlock = new byte[n];
				for(int i = 0; i < n; i++){
					lastBlock[i] = handlingBuf[i];
				}
				crypt.put_LastChunk(true);
				byteData = new CkByteData();
				byteData.appendByteArray(lastBlock);
				boolean bok = crypt.DecryptBytes(byteData, byteDataDec);
				if(!bok){
					success = false;
				}
				decryptedChunk = byteDataDec.toByteArray();
				outStream.write(decryptedChunk, 0, decryptedChunk.length);
			}
			
		} catch (IOException ioe) {
			RxLogWriter.LOG.info("Exception occurred while encrypting. " + ioe.getMessage());
		} finally {
			try {
				if(inStream != null){
					inStream.close();
				}
				if(outStream != null){
					outStream.close();
				}
			} catch (IOException ioe) {
				RxLogWriter.LOG.debug("Exception occurred while closing streams. " + ioe.getMessage());
			}
		}
		
		return success;
	}
	
	/**
	 * AES Crypt Object init common for String and File crypt
	 * @param casePwd
	 * @return
	 */
	private static CkCrypt2 initCrypt(String casePwd){
		CkCrypt2 crypt = ChilkatLoader.getInstance().createCkCrypt();
		
		if (crypt==null){
			RxLogWriter.LOG.error("Encryption initialization failed");
			return null;
		}
		
		crypt.put_Charset("utf-8");
		
		// The AES algorithm (Rijndael) can use 128, 192, or 256-bit keys.
		crypt.put_CryptAlgorithm("aes");
		  
		crypt.put_CipherMode("cbc");
		
		crypt.put_KeyLength(256);

		
		crypt.put_PaddingScheme(1);
		
		// The encoding mode specifies the encoding of the output for
		// encryption, and the input for decryption.
		crypt.put_EncodingMode("hex");

		// The initialization vector is required for
		// CBC and CFB encryption modes. It is ignored
		// for ECB mode.
		String ivHex = "08090A0B0C0D0E0F0001020304050607"; //16 bytes as hex
		crypt.SetEncodedIV(ivHex, "hex");
		
		
		// the binary key is derived from the password and set as hex
		String keyHex = crypt.genEncodedSecretKey(casePwd, "hex");
		
		if(keyHex.length() != 64){
			RxLogWriter.LOG.debug("keyHex length not 64! Instead: " + keyHex.length());
		}
		
		crypt.SetEncodedKey(keyHex, "hex");
	
		return crypt;
	}
	
	// ***********************************************************************************************************************************
	// * ZIP METHODS
	// ***********************************************************************************************************************************
		
	/**
	 * initializes an AES encrypted ZIP package.
	 * @param destinationFolder zip file path
	 * @param casePwd encryption password
	 * @return boolean
	 */
	public boolean initZipPacket(String destinationFolder, String casePwd){
		m_zip = initZipPacketStatic(destinationFolder, casePwd);
		if(m_zip == null){
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * adds a File to an already generated ZIP container.
	 * @param filePath file path of file to be zipped
	 * @return boolean success
	 */
	public boolean addFileToZip(String filePath){
		return addFileToZipStatic(m_zip, filePath);
	}
	
	/**
	 * adds the contents of a folder recursively to an already generated ZIP container.
	 * @param sourceFolder folder to add
	 * @return boolean success
	 */
	public boolean addFolderToZip(String sourceFolder){
		return addFolderToZipStatic(m_zip, sourceFolder);
	}
	
	/**
	 * writes and closes the zip container
	 * @return
	 */
	public boolean finalizeZipPacket(){
		return finalizeZipPacketStatic(m_zip);
	}

	/**
	 * method zips entire folder at once
	 * @param sourceFolder path string of the source folder to zip
	 * @param destinationFile path string of the destination zipped file
	 * @param casePwd cloud case password
	 * @return success
	 */
	public boolean zipFolderAtOnce(String sourceFolder, String destinationFile, String casePwd){
		boolean success = false;
		
		m_zip = initZipPacketStatic(destinationFile, casePwd);
		if(m_zip == null){
			return false;
		}

		success = addFolderToZipStatic(m_zip, sourceFolder);
		if(success){
			success = finalizeZipPacketStatic(m_zip);
		}
		
		return success;
	}
	
	/**
	 * extracts a zip to destinationfolder
	 * @param zipFile zipped file
	 * @param destinationFolder destination folder
	 * @param casePwd password to be decrypted
	 */
	public boolean extractZip(String zipFile, String destinationFolder, String casePwd){
		return extractZipStatic(zipFile, destinationFolder, casePwd);
	}
	
	// ***********************************************************************************************************************************
	// * ZIP STATIC METHODS
	// ***********************************************************************************************************************************
	
	/**
	 * initializes an AES encrypted ZIP package.
	 * @param destinationFile zip file path
	 * @param casePwd encryption password
	 * @return the zip or null on failure
	 */
	private static CkZip initZipPacketStatic(String destinationFile, String casePwd){
		CkZip zip = ChilkatLoader.getInstance().createCkZip();
		if (zip==null){
			RxLogWriter.LOG.error("Initialization of encrypted zip failed");
			return null;
		}
		
		boolean newZipFileSuccess = zip.NewZip(destinationFile);
		if (newZipFileSuccess != true) {
			RxLogWriter.LOG.debug(zip.lastErrorText());
			return null;
		}
	
		// AES-256 encryption only when a password is given
		if(casePwd != null && casePwd.length() > 0){
			zip.put_Encryption(4);
			zip.put_EncryptKeyLength(256);
			zip.put_EncryptPassword(casePwd);
		}else{
			RxLogWriter.LOG.debug("NOTE (C): no encryption was added for the zip package " + destinationFile);
		}
		return zip;
	}
	
	/**
	 * adds a File to an already generated ZIP container.
	 * @param zip zip file reference
	 * @param filePath source file path to zip
	 * @return success
	 */
	private static boolean addFileToZipStatic(CkZip zip, String filePath){
		boolean success = false;
		boolean recurse = false;
		success = zip.AppendFiles(filePath, recurse);
		if(!success) RxLogWriter.LOG.debug(zip.lastErrorText());
		
		return success;
	}
	
	/**
	 * adds the contents of a folder recursively to an already generated ZIP container.
	 * @param zip zip file reference
	 * @param sourceFolder folder to add
	 * @return boolean success
	 */
	private static boolean addFolderToZipStatic(CkZip zip, String sourceFolder){
		boolean success = false;
		boolean recurse = true;
		
		String recursablePath = sourceFolder + FileTools.getFileSeparator() + "*";
		
		success = zip.AppendFiles(recursablePath, recurse);
		if(!success) RxLogWriter.LOG.debug(zip.lastErrorText());
		
		return success;
	}
	
	/**
	 * writes and closes the zip container
	 * @param zip zip file reference
	 * @return
	 */
	private static boolean finalizeZipPacketStatic(CkZip zip){
		boolean success = false;
		
		success = zip.WriteZipAndClose();
		if(!success) RxLogWriter.LOG.debug(zip.lastErrorText());

		RxLogWriter.LOG.debug("CloudEncryptAndZip: Encrypted Zip Created.");
		
		return success;
	}
	
	/**
	 * extracts a zip to destinationfolder
	 * @param zipFile zipped file
	 * @param destinationFolder destination folder
	 * @param casePwd password to be decrypted
	 */
	private static boolean extractZipStatic(String zipFile, String destinationFolder, String casePwd){
		
		CkZip zip = ChilkatLoader.getInstance().createCkZip();
		if (zip==null){
			RxLogWriter.LOG.error("Initialization of zip extraction failed");
			return false;
		}
		
		boolean openZipFileSuccess = zip.OpenZip(zipFile);
		if (openZipFileSuccess != true) {
			RxLogWriter.LOG.debug(zip.lastErrorText());
			return false;
		}
		
		// Set the password in case the .zip was encrypted.
		zip.put_DecryptPassword(casePwd);

		// Unzip extracts the .zip contents into a directory tree.
		int unzipCount = zip.Unzip(destinationFolder);
		
		//success
		if (!(unzipCount < 0)){
			RxLogWriter.LOG.debug("CloudEncryptAndZip: Zip extraction successful.");
		}else{
			RxLogWriter.LOG.debug(zip.lastErrorText());
			return false;
		}
		return true;
	}
	
	/**
	 * checks whether the zip is password protected
	 * 
	 * @param zipFilePath
	 * @return
	 */
	public static boolean isZipPWEncrypted(String zipFilePath){
		boolean secure = false;
		
		CkZip zip = ChilkatLoader.getInstance().createCkZip();
		if (zip!=null){
			secure = zip.IsPasswordProtected(zipFilePath);
		}
		
		return secure;
	}
	
}
