/*
 * Stores string secrets as entries in a PKCS12 keystore file, using one password for the file and
 * for every entry. The constructor opens the file or creates it. Each mutating call updates the
 * in-memory keystore and then rewrites the whole file through saveKeyVault. A password change
 * reads every entry with the old password, recreates the store under the new one, and writes the
 * entries back. The new password is then handed to the attached master password storage.
 */
package ralradex.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import ralradex.iserver.IKeyVault;
import ralradex.iserver.KeyNotFoundException;
import ralradex.iserver.KeyVaultNotAccessibleException;
import ralradex.master_password.IMasterPasswordStorage;

public class KeyVaultPKCS12 implements IKeyVault {
	/**
	 * Shared by the file and every entry; replaced as a whole on a password change.
	 */
	private char[] m_p12Password;
	private KeyStore m_keyStore;
	private String m_passwordFile;
	private SecretKeyFactory m_secretKeyFactory;
	/**
	 * Built from m_p12Password, so it must be rebuilt whenever that password is replaced.
	 */
	private KeyStore.PasswordProtection m_passwordProtection;
	/**
	 * Optional; when null, a password change still completes, but the new password is kept nowhere
	 * else and an error is logged.
	 */
	private IMasterPasswordStorage m_masterPasswordStorage;
	private String m_targetName;
	
	/**
	 * Lower bound used by validatePassword, so a three-character new password such as "abc" is
	 * rejected.
	 */
	private static final short PASSWORD_MINIMUM_LENGTH = 4;
	
	public KeyVaultPKCS12(String filename, String password)
			throws KeyVaultNotAccessibleException {
		initializeKeyVault(filename, password);
	}
	
    /**
     * Attaches the storage that receives the new password after a successful changePassword; the
     * target name is also used in log messages.
     */
    public synchronized void setMasterPasswordStorage(IMasterPasswordStorage storage, String targetName)	
    {
    	m_masterPasswordStorage = storage;
    	m_targetName = targetName;
    }
	
	private synchronized void initializeKeyVault(String filename, String password)
			throws KeyVaultNotAccessibleException {
		File passwordFile = new File(filename);
		if (passwordFile.isDirectory()) {
			throw new KeyVaultNotAccessibleException("Backing keystore path must not be directory");
		}
		try {
			m_keyStore = KeyStore.getInstance("PKCS12");
		} catch (KeyStoreException e) {
			throw new KeyVaultNotAccessibleException(e.toString());
		}
		m_passwordFile = filename;
		m_p12Password = password.toCharArray();
		// A missing file is created at once under the given password and written to disk. An
		// existing file must open with that password, or construction fails.
		if (!passwordFile.exists()) {
			createEmptyKeyVault();
		} else {
			try (FileInputStream fis = new FileInputStream(passwordFile)) {
				m_keyStore.load(fis, m_p12Password);
			} catch (Exception e) {
				throw new KeyVaultNotAccessibleException(e.toString());
			}
		}
		try {
			// setKey needs this PBE factory to wrap each string as a secret key entry.
			m_secretKeyFactory = SecretKeyFactory.getInstance("PBE");
		} catch (NoSuchAlgorithmException e) {
			throw new KeyVaultNotAccessibleException(e.toString());
		}
		m_passwordProtection = new KeyStore.PasswordProtection(m_p12Password);
	}

	private synchronized void createEmptyKeyVault()
			throws KeyVaultNotAccessibleException {
		try {
			m_keyStore.load(null, m_p12Password);
		} catch (Exception e) {
			throw new KeyVaultNotAccessibleException(e.toString());
		}
		saveKeyVault();
	}

	private synchronized void saveKeyVault() throws KeyVaultNotAccessibleException {
		try {
			final File file = new File(m_passwordFile);
			// Each permission is first cleared for everyone and then granted to the owner only. A
			// failed grant is only logged and does not stop the save.
			file.setExecutable(false, false);
			if(!file.setExecutable(true, true)) {
				RxLogWriter.LOG.error("Failed to set executable-permission to "+m_passwordFile);
			}
			file.setReadable(false, false);
			if(!file.setReadable(true, true)) {
				RxLogWriter.LOG.error("Failed to set read-permission to "+m_passwordFile);
			}
			file.setWritable(false, false);
			if(!file.setWritable(true, true)) {
				RxLogWriter.LOG.error("Failed to set write-permission to "+m_passwordFile);
			}
		} catch (Exception e) {
			RxLogWriter.LOG.error("Failed to set file attributes to "+m_passwordFile, e);
		}
		
		// The whole keystore is rewritten on every save; a failed write is logged and rethrown as
		// KeyVaultNotAccessibleException.
		try (FileOutputStream fos = new FileOutputStream(m_passwordFile)) {
			m_keyStore.store(fos, m_p12Password);
			fos.flush();
		} catch (Exception e) {
			RxLogWriter.LOG.error("Failed to write keyvault:"+ m_passwordFile );
			throw new KeyVaultNotAccessibleException(e.toString());
		}
	}

	@Override
	public synchronized boolean isAccessible() {
		// Only checks that a keystore object exists; it neither reopens nor verifies the file.
		return m_keyStore != null;
	}

	@Override
	public synchronized String getKey(String path) throws KeyVaultNotAccessibleException, KeyNotFoundException {
		try {
			RxLogWriter.LOG.info("Getting key ("+path+") from KeyVault ("+m_passwordFile+")" );
			// Entries are read with the file password; an entry protected differently raises
			// UnrecoverableKeyException, which is reported as KeyVaultNotAccessibleException.
			Key key = m_keyStore.getKey(path, m_p12Password);
			if (key == null) {
				throw new KeyNotFoundException("Key not found at given path");
			}
			byte[] keyBytes = key.getEncoded();
			// Reverses setKey: the encoded key bytes are the stored Base64 text, so decoding
			// restores the original, for example "YWI=" back to "ab".
			keyBytes = Base64.getDecoder().decode(keyBytes);
			return new String(keyBytes);
		} catch (UnrecoverableKeyException | KeyStoreException
				| NoSuchAlgorithmException e) {
			throw new KeyVaultNotAccessibleException(
					"PKCS12 Key Store threw an exception " + e.toString());
		}
	}

	@Override
	public synchronized boolean keyExists(String path) throws KeyVaultNotAccessibleException {
		try {
			return m_keyStore.containsAlias(path);
		} catch (KeyStoreException e) {
			throw new KeyVaultNotAccessibleException(
					"PKCS12 Key Store threw an exception: " + e.toString());
		}
	}

	@Override
	public synchronized void removeKey(String path)
			throws KeyVaultNotAccessibleException {
		try {
			m_keyStore.deleteEntry(path);
			saveKeyVault();
		} catch (KeyStoreException e) {
			throw new KeyVaultNotAccessibleException(e.toString());
		}
	}

	@Override
	public synchronized void setKey(String path, String key)
			throws KeyVaultNotAccessibleException {
		try {
			// The secret is first Base64-encoded so every byte becomes an ASCII character usable
			// as a PBE password, for example "ab" becomes "YWI=". That makes the byte-to-char
			// widening below exact.
			byte[] keyBase64 = Base64.getEncoder().encode(key.getBytes());
			char[] keyBase64CharArray = new char[keyBase64.length];
			for (int i = 0; i < keyBase64.length; i++) {
				keyBase64CharArray[i] = (char) keyBase64[i];
			}

			PBEKeySpec keySpec = new PBEKeySpec(keyBase64CharArray);
			SecretKey generatedSecret = m_secretKeyFactory.generateSecret(keySpec);
			KeyStore.SecretKeyEntry ske = new KeyStore.SecretKeyEntry(
					generatedSecret);
			// Replaces any entry already under this alias, protects it with the current vault
			// password, and then saves the file.
			m_keyStore.setEntry(path, ske, m_passwordProtection);
			saveKeyVault();
		} catch (InvalidKeySpecException | KeyStoreException e) {
			throw new KeyVaultNotAccessibleException(
					"PKCS12 Key Store threw an exception: " + e.toString());
		}
	}
	
	/**
	 * Returns false and changes nothing when the old password is null or differs from the current
	 * one, or when the new one is null or shorter than PASSWORD_MINIMUM_LENGTH. Throws when the
	 * vault was never opened or the rewrite fails.
	 */
	@Override
	public synchronized boolean changePassword(char[] oldPassword, char[] newPassword) throws KeyVaultNotAccessibleException {
		
		synchronized (this) 
		{
			if (m_keyStore == null || m_p12Password == null || m_p12Password.length == 0)
			{
				RxLogWriter.LOG.error("Keyvault has not been initialized.");
				throw new KeyVaultNotAccessibleException("Keyvault has not been initialized.");
			}
			
			if ( oldPassword == null )
			{
				RxLogWriter.LOG.error("oldpassword is null");
				return false;
			}
			
			if (Arrays.equals(m_p12Password,oldPassword) == false)
			{
				RxLogWriter.LOG.error("oldpassword is incorrect");
				return false;
			}
			
			if ( validatePassword ( newPassword) == false)
			{
				RxLogWriter.LOG.error("newpassword does not match requirements");
				return false;
			}
			
			try {
				changePassword(newPassword);
			} catch (KeyVaultNotAccessibleException e) {
				
				RxLogWriter.LOG.error("Changing password failed  for " + m_passwordFile+ " target:"+m_targetName, e);
				throw e;
			}
			
			RxLogWriter.LOG.info("Password Changed:  for " + m_passwordFile+ " target:"+m_targetName);
			return true;
		}
		
	}
	
	private boolean validatePassword (char[] password)
	{
		if ( password == null)
			return false;
		
		if (password.length < PASSWORD_MINIMUM_LENGTH)
			return false;
		
		return true;
	}
					
	/**
	 * Rebuilds the vault under newPassword. Every entry is read into memory first, because getKey
	 * uses m_p12Password and cannot open the old entries once the password is swapped.
	 */
	private synchronized void changePassword(char[] newPassword) throws KeyVaultNotAccessibleException {		
		
		KeyStore newKeyStore = null;
		
		try {
			newKeyStore = KeyStore.getInstance("PKCS12");
		} catch (KeyStoreException e) {
			RxLogWriter.LOG.error("Key store instantiation error. " +  e.toString());
			throw new KeyVaultNotAccessibleException( "PKCS12 Key Store threw an exception: " + e.toString() );
		}
		
		Enumeration<String> aliases;
		
		try {
			newKeyStore.load(null, newPassword);
			aliases = null;
		} catch (NoSuchAlgorithmException | CertificateException |IOException e) {			
			RxLogWriter.LOG.error("Key store instantiation error. " +  e.toString());
			throw new KeyVaultNotAccessibleException( "PKCS12 Key Store threw an exception: " + e.toString() );
		}
		
		try {
			aliases = m_keyStore.aliases();
		} catch (KeyStoreException e) {
			throw new KeyVaultNotAccessibleException( "PKCS12 Key Store threw an exception: " + e.toString() );
		}
			
		List<String> keys = new ArrayList<String>();
		List<String> paths = new ArrayList<String>();
		
		int nEntries = 0;
		
		
		// Keeps each alias and its decoded string at matching positions in paths and keys. A key
		// that cannot be read aborts the change before the password is swapped.
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			String key;
			try {
				key = getKey(alias);
			} catch (KeyVaultNotAccessibleException e)
			{				
				RxLogWriter.LOG.error("KeyVaultNotAccessibleException" );
				throw e;
			} catch (KeyNotFoundException e) {
				RxLogWriter.LOG.warn("Key should exist but getKey() threw an error");
				throw new KeyVaultNotAccessibleException ("Unexpected error");
			}
			
			paths.add(alias);
			keys.add(key);
			nEntries++;
		}
		
		// From here the object uses the new password; the protection used by setKey is rebuilt so
		// it carries the new password too.
		m_p12Password =  newPassword;	
		m_passwordProtection = new KeyStore.PasswordProtection(m_p12Password);
		// Writes the store under the new password before the entries are added back one at a time,
		// each setKey saving the file again.
		createEmptyKeyVault();
		
		for ( int i=0; i < nEntries;i++)
		{
			setKey(paths.get(i), keys.get(i));
		}
		
		
		// Hands the new password to the master password storage so a later load can open the file;
		// a failed store is only logged.
		if ( m_masterPasswordStorage != null)
		{
			if (m_masterPasswordStorage.setMasterPassword(m_targetName, new String(m_p12Password)) == false)
				RxLogWriter.LOG.error("Could not store KeyVault password to OS credentials manager for  file " + m_passwordFile+ " target: "+m_targetName);
		}
		else
		{
			RxLogWriter.LOG.error("masterPasswordStorage is null for  file " + m_passwordFile+ " target: "+m_targetName);
		}
	}
	
	/**
	 * Returns the live keystore; changes made through it reach the file only on the next save by
	 * this class.
	 */
	public synchronized KeyStore getBackingKeyStore() {
		return m_keyStore;
	}

	
}
