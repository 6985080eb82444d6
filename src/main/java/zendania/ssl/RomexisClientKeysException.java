/*
 * Checked exception for failures to get the client keystore password. Both constructors log the
 * message at debug level, so every construction writes a log line, even when the exception is
 * never thrown.
 */
package zendania.ssl;

import ralradex.tools.RxLogWriter;

/**
 * Exception for Romexis Client Keys.
 */
public class RomexisClientKeysException extends Exception {

	/** For serialization */
	private static final long serialVersionUID = 1L;

	/** Basic error message */
	public final static String MSG = "Failed to initialize client keyvault";
	
	/**
	 * Constructor
	 * @param aMessage - error message
	 */
	public RomexisClientKeysException(String aMessage) {
		super(aMessage);
		RxLogWriter.LOG.debug("\n-------" + aMessage + "  --------");
	}

	/**
	 * Constructor for nested Throwables
	 * @param aMessage - error message
	 * @param aCause - cause of exception
	 */
	public RomexisClientKeysException(String aMessage, Throwable aCause) {
		super(aMessage, aCause);
		RxLogWriter.LOG.debug("\n-------" + aMessage + "  --------");
	}
}
