/*
 * Single-call hand-off of a KeyStore with its password; RMISSLClientSocketFactoryImpl has a
 * setData of the same shape.
 */
package zendania.rmissl;

import java.security.KeyStore;

public interface IKeystoreDataAccepter  
{
	/**
	 * Interface for getting KeyStore into an object
	 */
	public void setData(KeyStore ks, String password);
}
