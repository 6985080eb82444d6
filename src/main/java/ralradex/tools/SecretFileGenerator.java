/*
 * Keeps a random UUID in memory as a one-time local secret and writes it to a text file so that a
 * local process can read it. The constructor creates the first secret. Each successful
 * verifySecret replaces it, so a value passes at most once. Both methods are synchronized on the
 * instance, so a verification and a regeneration cannot interleave within one generator.
 */
package ralradex.tools;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

public class SecretFileGenerator implements ISecretFileGenerator {
	
	/**
	 * Resolved once when the class loads; on non-macOS systems this step also creates the target
	 * directory.
	 */
	public static final String FILE_NAME = getFileName();
	
	private UUID m_GUID;
	
	public SecretFileGenerator() {
		createSecret();
	}
	/**
	 * This method checks whether given secret correspond to one saved in file.
	 * Verifying is one time use - each time the secret is verified new one is created
	 * 
	 * @param secret - String - secret to check with value stored in file 
	 * @return - boolean - true if secret is verified - false otherwise
	 */
	@Override
	public synchronized boolean verifySecret(String secret) {
		// The check compares against the in-memory UUID, not the file contents, and a null secret
		// never matches.
		if(m_GUID != null && m_GUID.toString().equals(secret)) {
			createSecret();
			RxLogWriter.LOG.info("One-time password is used and a new one is generated");
			return true;
		}
		RxLogWriter.LOG.warn("Invalid secret");
		return false;
	}
	
	/**
	 * Generates GUID and saves it to the specified location
	 */
	private synchronized void createSecret() {
		try {
			// The GUID is replaced before any file step, so if a file operation throws, the
			// in-memory secret is already new while the file may be missing or hold the old value.
			generateGUID();
			// Deleting first lets createNewFile start from an empty file; the FileWriter in
			// writeToFile would also create or truncate it.
			deleteFile();
			createFile();
			writeToFile();
		} catch (IOException e) {
			RxLogWriter.LOG.error("Cannot create secret file for local authentication");
			RxLogWriter.LOG.catching(e);
		}
	}
	
	/**
	 * Creates the secret file
	 * @return true if the file was newly created
	 * @throws IOException
	 */
	private boolean createFile() throws IOException {
		File newFile = new File(FILE_NAME);
		return newFile.createNewFile();
	}
	
	/**
	 * Writes GUID to the secret file
	 * @return true after writing
	 * @throws IOException
	 */
	private boolean writeToFile() throws IOException {
		FileWriter writer = new FileWriter(FILE_NAME);
		writer.write(m_GUID.toString());
		writer.close();
		return true;
	}
	
	/**
	 * Deletes the specified file
	 */
	private void deleteFile() {
		File file = new File(FILE_NAME);
		if(file.exists()) {
			file.delete();
		}
	}
	
	/**
	 * Generates GUID and saves it to the private variable
	 */
	private void generateGUID() {
		m_GUID = UUID.randomUUID();
	}
	
	private static String getFileName() {
		if(RxTools.isMacOS()) {
			return RxTools.locateApplicationPath()+"/sconfig/one_time_secret.txt";
		}else {

		// On other systems the file goes in an sconfig folder below the directory given by the
		// ProgramData environment variable, and that folder is created if absent.
		String path = System.getenv("ProgramData") + FileTools.getFileSeparator() + "Taltalor" + FileTools.getFileSeparator() + "Romexis" + FileTools.getFileSeparator() + "sconfig";
		FileTools.ensureDirExists(path, true);
		return path + FileTools.getFileSeparator() + "one_time_secret.txt";
		}
	}

}
