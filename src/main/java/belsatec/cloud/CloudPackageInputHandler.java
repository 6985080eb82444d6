/*
 * Handles cases received from the cloud: imports a received case package into the client, and
 * streams its file from the server.
 */
package belsatec.cloud;

import java.io.File;

import sellemex.cloud.ICloudPackageInputHandler;
import sellemex.types.CCloudCase;

public class CloudPackageInputHandler implements ICloudPackageInputHandler {

	private final CloudServicesProxyFacade m_CloudServices;

	public CloudPackageInputHandler(CloudServicesProxyFacade cloudServices) {
		m_CloudServices = cloudServices;
	}

	/**
	 * Downloads the received case package.
	 * @return the local file, or null if the download failed
	 */
	public File downloadCase(CCloudCase caseObj) {
		if (caseObj == null || caseObj.getFileName() == null) {
			return null;
		}
		return m_CloudServices.streamFileFromServerToClient(caseObj.getFileName());
	}

	/**
	 * Asks the server to hand the received case to this client.
	 * @return the server's status code
	 */
	public int importCase(CCloudCase caseObj) {
		return m_CloudServices.importFileWS(caseObj);
	}
}
