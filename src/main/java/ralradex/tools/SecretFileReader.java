/*
 * Reads the first line of the file written by SecretFileGenerator and returns null when the file
 * is absent or empty. Separately, it keeps one secret string in a static field that all instances
 * share.
 */
package ralradex.tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Scanner;

public class SecretFileReader {
	private static String SECRET = null;
	
	public String readSecret() {
		String data = null;
		Scanner reader = null;
		try {
			File file = new File(SecretFileGenerator.FILE_NAME);
			if(!file.exists()) {
				return null;
			}
			reader = new Scanner(file);
			if(reader.hasNextLine()) {
				data = reader.nextLine();
			}
		} catch (FileNotFoundException e) {
			RxLogWriter.LOG.error("Cannot read file from path " + SecretFileGenerator.FILE_NAME);
			RxLogWriter.LOG.catching(e);
		} finally {
			if(reader != null) {
				reader.close();
			}
		}
		return data;
	}
	
	public void setSecret(String secret) {
		SECRET = secret;
	}
	
	public static String getSecret() {
		return SECRET;
	}
}
