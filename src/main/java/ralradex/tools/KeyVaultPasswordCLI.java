/*
 * Command-line tool that asks for a KeyVault password, checks it by opening the PKCS12 key vault
 * file with it, and on success stores it in MasterPasswordStorage under the given target name.
 * main builds one instance from up to three arguments and calls
 * askPasswordAndStoreToOSCredentials. That method loops over readPassword and isValid until the
 * vault opens, the user enters an empty line, or input or file access fails. A default password,
 * if given, is tried once before any prompt. Output goes through the system console when there is
 * one and through standard output otherwise.
 */
package ralradex.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import ralradex.iserver.KeyVaultNotAccessibleException;
import ralradex.master_password.MasterPasswordStorage;

public class KeyVaultPasswordCLI {

	private File m_keyVaultFilePath;
	/**
	 * Created only when no console is attached, so readPassword and the finally block must treat
	 * it as absent when a console exists.
	 */
	BufferedReader m_inputReader;
	/**
	 * Stays null for a null or empty argument; readPassword clears it after its first use, so a
	 * wrong default leads to an interactive prompt.
	 */
	private char[] m_defaultPassword;
	private String m_targetName;
	/**
	 * Set only after the vault opened with this password; getPassword returns null until then.
	 */
	private char[] m_password;


	public KeyVaultPasswordCLI(String keyvaultFilePath, String defaultPassword, String targetName) {
		m_keyVaultFilePath = new File(keyvaultFilePath);
		if (System.console() == null) {
			m_inputReader = new BufferedReader(new InputStreamReader(System.in));
		}
		if (defaultPassword != null && !defaultPassword.isEmpty()) {
			m_defaultPassword = defaultPassword.toCharArray();
		}
		m_targetName = targetName;
	}

	public boolean askPasswordAndStoreToOSCredentials() {
		writeLine("Please, enter KeyVault password. To cancel, just hit Enter.");

		char[] password = null;
		boolean match = false;
		try {
			do {
				try {
					password = readPassword();
				} catch (IOException e) {
					writeLine("Reading user input failed, exit..");
					return false;
				}

				// An empty line (just Enter) or end of input counts as cancel; the user is not
				// asked again.
				if (password == null || password.length <= 0) {
					writeLine("User cancelled, exit..");
					return false;
				}

				try {
					match = isValid(password);
				} catch (IOException e) {
					writeLine("Backing file does not exist or could not be read, exit..");
					return false;
				}

				// A wrong password only prints a notice, and the loop asks again with no retry
				// limit.
				if (match == false) {
					writeLine("Wrong password, please enter password again.");
				} else {
					m_password = password;
					MasterPasswordStorage.getInstance().setMasterPassword(m_targetName,
						new String(password));
				}
			} while (match == false);
		} finally {
			// Also runs on the cancel and failure returns inside the loop, so standard input is
			// closed on every exit path.
			if (m_inputReader != null) {
				try {
					m_inputReader.close();
				} catch (IOException e) {
					// DO NOTHING
				}
			}
		}

		writeLine("Password set successfully");
		return true;
	}

	private boolean isValid(char[] password) throws IOException {
		// A missing path or a directory is reported as IOException so the caller can stop, not as
		// a wrong password.
		if (m_keyVaultFilePath.exists()==false || m_keyVaultFilePath.isDirectory()) {
			throw new IOException();
		}

		try {
			// Opening the vault is the check itself: the constructor throws
			// KeyVaultNotAccessibleException when the password does not open it, and the object is
			// not kept.
			new KeyVaultPKCS12(m_keyVaultFilePath.getCanonicalPath(), new String(password));
			return true;
		} catch (KeyVaultNotAccessibleException e) {
			return false;
		}
	}

	private char[] readPassword() throws IOException {
		// With default "abc" that is wrong: the first pass returns "abc", the loop prints "Wrong
		// password", and the second pass prompts, because the field is now null.
		if (m_defaultPassword != null) {
			char[] pw = m_defaultPassword;
			m_defaultPassword = null;
			writeLine("Reading default password..");
			return pw;
		}

		// The console reads without echo; the fallback reads a plain visible line from standard
		// input.
		if (System.console() != null) {
			return System.console().readPassword("password: ");
		} else {
			System.out.print("password: ");
			String line = m_inputReader.readLine();
			if (line != null) {
				return line.toCharArray();
			} else {
				return null;
			}
		}
	}

	private void writeLine(String str) {
		if (System.console() != null) {
			System.console().printf(str + "\n");
		} else {
			System.out.println(str);
		}
	}

	public char[] getPassword() {
		return m_password;
	}

	public static void main(String[] args) {
		// With no vault path there is nothing to check, so the tool exits without output.
		if (args.length == 0)
			return;

		String keyVaultFilePath = args[0];
		String defaultPassword = args.length > 1 ? args[1] : null;
		String targetName = args.length > 2 ? args[2] : null;

		KeyVaultPasswordCLI cli = new KeyVaultPasswordCLI(
			keyVaultFilePath, defaultPassword, targetName);
		cli.askPasswordAndStoreToOSCredentials();
	}
}
