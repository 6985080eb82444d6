/*
 * Opens a PKCS12 key vault by choosing its password. The password kept in the credential store
 * under the given target is tried first, and the default password is the fallback. When the
 * default had to be used, it can be swapped for a random one, and the password in use is then
 * written to the credential store. The storage is attached to the returned vault so that later
 * password changes reach it. Any failure to open returns null instead of throwing.
 */
package ralradex.tools;

import java.io.File;
import java.security.SecureRandom;
import java.util.Base64;

import ralradex.iserver.KeyVaultNotAccessibleException;
import ralradex.master_password.IMasterPasswordStorage;

public class KeyVaultPKCS12Loader {

	/**
	 * Same as the five-argument load with replaceDefPwIfUsed false, so a default password in use
	 * is kept and only stored.
	 */
	public static KeyVaultPKCS12 load( File keyvaultFile, IMasterPasswordStorage credMan, String targetNameInCredMan, String defPw ) 
	{
		return load(keyvaultFile, credMan, targetNameInCredMan, defPw, false );
	}
	
	public static KeyVaultPKCS12 load(
			File keyvaultFile, 
			IMasterPasswordStorage credMan, 
			String targetNameInCredMan, 
			String defPw, 
			boolean replaceDefPwIfUsed ) 
	{
		// Pre-check method argumets
		if (keyvaultFile == null || credMan == null || targetNameInCredMan == null) {
			RxLogWriter.LOG.error("Required method arguments were null");
			return null;
		}
		
		// Try load key vault password from OS CM
		KeyVaultPKCS12 keyvault = null;
		boolean savePwToCm = false;
	
		try {
			// Only logged; this check does not decide which password is tried, and a missing file
			// is created by KeyVaultPKCS12 under the first password attempted.
			if(keyvaultFile.exists()) {
				RxLogWriter.LOG.info("Loading existing keyvault  from " + keyvaultFile.getAbsolutePath() );
				RxLogWriter.LOG.info("keyvault canRead: " + keyvaultFile.canRead() + ", can write: " +  keyvaultFile.canWrite());
			} else {
				RxLogWriter.LOG.info("FILE MISSING: Loading keyvault  from " + keyvaultFile.getAbsolutePath() );
			}
		} catch (Exception e) {
			RxLogWriter.LOG.error("Can't check existance of file: " + keyvaultFile.getAbsolutePath(), e);
		}
	
		RxLogWriter.LOG.info("IMasterPasswordStorage " + credMan );
		RxLogWriter.LOG.info("targetNameInCredMan: " + targetNameInCredMan );
		RxLogWriter.LOG.info("replaceDefPwIfUsed: " + replaceDefPwIfUsed );

		// First, try user master password
		String pw = credMan.getMasterPassword(targetNameInCredMan);
		// An empty stored password counts as absent and leads to the default password.
		if (pw != null && !pw.equals("")) {
			RxLogWriter.LOG.info("Using master password from OS CM");
			
			try {
				// A wrong stored password makes the keystore load fail here, which triggers the
				// fallback to defPw below.
				keyvault = new KeyVaultPKCS12(keyvaultFile.getAbsolutePath(), pw);
				RxLogWriter.LOG.info("Using specified master password: keyvault load ok");
			} catch (KeyVaultNotAccessibleException e) {
				RxLogWriter.LOG.error("Failed instantiating key vault with password from OS CM: " + e.getMessage() );
				RxLogWriter.LOG.info("Fall back using default password...");
		
				// Fall back to default password
				if (defPw == null || defPw.equals("")) {
					RxLogWriter.LOG.error("OS CM passord doesn't work and default password not found - can't open keyvault");
	            	return null;
				} 

				// Try to open with the default password
				try {
					keyvault = new KeyVaultPKCS12(keyvaultFile.getAbsolutePath(), defPw);
					RxLogWriter.LOG.info("Using default master password: keyvault load ok");
				} catch (KeyVaultNotAccessibleException e1) {
					RxLogWriter.LOG.error("Failed instantiating key vault with default password");
	            	return null;
				}
				RxLogWriter.LOG.info("Using specified master password");
				// The stored password did not open the file, so the default that did is written
				// back in its place.
				savePwToCm = true;
			}
		}
		
		// If master password from OS CM wasn't found, use the default password
		else 
		{
			RxLogWriter.LOG.info("Using default password");
			
			if (defPw == null || defPw.equals("")) {
            	RxLogWriter.LOG.error("Key vault password not accessible");
            	return null;
			}
			
			try {
				keyvault = new KeyVaultPKCS12(keyvaultFile.getAbsolutePath(), defPw);
				RxLogWriter.LOG.info("Using default master password: keyvault load ok");
			} catch (KeyVaultNotAccessibleException e) {
				RxLogWriter.LOG.error("Failed instantiating key vault with default pwd: " + keyvaultFile.getAbsolutePath() + " : " + e.getMessage() );
				return null;
			}
			
			// No usable stored password existed, so the default must be saved once the vault is
			// open.
			savePwToCm = true;
			RxLogWriter.LOG.info("Instantiated key vault with default pwd: " + keyvaultFile.getAbsolutePath() );
		}
		
		if (savePwToCm) {
			RxLogWriter.LOG.info("Need to save master password to CM");
			
			if (replaceDefPwIfUsed) {
				
				RxLogWriter.LOG.info("Generating new password for key vault");
				
				try {
					// 12 random bytes Base64-encode to exactly 16 characters with no padding, well
					// above PASSWORD_MINIMUM_LENGTH.
					SecureRandom rnd = new SecureRandom();
					byte[] rndBytes = new byte[12];
					rnd.nextBytes(rndBytes);
					String newPw = Base64.getEncoder().encodeToString(rndBytes);
					// No storage is attached yet at this point, so changePassword only logs that
					// none is attached; the explicit store below is what saves the new password.
					keyvault.changePassword(defPw.toCharArray(), newPw.toCharArray());
					RxLogWriter.LOG.info("Key vault password changed");
					// Reached only when changePassword did not throw; an exception leaves defPw as
					// the default, and that default is what gets stored.
					defPw = newPw;
				} catch (Exception e) {
					RxLogWriter.LOG.error("Failed generating password: " + e.getMessage() );
				}
			} else {
				RxLogWriter.LOG.info("No need to generate new password, just save existing");
			}
			
			// Try to store the password to OS credentials manager
			try {
				RxLogWriter.LOG.info("Saving password to OS CM target: " + targetNameInCredMan);
				// A store failure is logged, whether reported as false or thrown, and never stops
				// the vault from being returned.
				boolean suc = credMan.setMasterPassword(targetNameInCredMan, defPw);
				RxLogWriter.LOG.info(suc?"Successfully stored keyvault password to OS CM": "Failed storing keyvault password to OS CM");
			} catch (Exception e) {
				RxLogWriter.LOG.error("Failed storing keyvault password to OS CM: " + e.getMessage() );
			}
			
		}
		
		// Attached last, so later changePassword calls on the returned vault update the same
		// target.
		keyvault.setMasterPasswordStorage(credMan, targetNameInCredMan);
		
		return keyvault;
	}
	
	
}
