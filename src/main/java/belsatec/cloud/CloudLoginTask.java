/*
 * Runs the cloud login sequence for the application's current user and reports the result through
 * two replaceable callbacks. run first initialises the cloud connections. It then fetches account
 * information and reads the Actions_Enabled header of the authentication response. Last, it asks
 * for extra authentication. Each stage that fails passes its own ErrorStatus to onFail, and full
 * success passes the account info to onSuccess. Install the callbacks before calling run, since
 * the defaults only log.
 */
package belsatec.cloud;

import java.util.function.Consumer;

import belsatec.imodule.IRxApplication;

import ralradex.cloud.CloudResponseCarrier;
import ralradex.tools.HttpClientTools;
import ralradex.tools.RxLogWriter;

import sellemex.cloud.CloudAccountInfo;

import solmetra.types.CUser;

public class CloudLoginTask implements Runnable {

	private Consumer<CloudAccountInfo> onSuccess = accountInfo -> RxLogWriter.LOG.info("Cloud login success");
	private Consumer<ErrorStatus> onFail = status -> RxLogWriter.LOG.info("Cloud login failed");

	/**
	 * Captured once in the constructor, so run uses this user even if the application's current
	 * user changes later.
	 */
	private CUser m_CUser;
	private IRxApplication m_app;

	public enum ErrorStatus {
		WEB_ERROR(1, "Status code"),
		EXTRA_AUTHENTICATION_ERROR(2, "EXTRA_AUTHENTICATION_ERROR"),
		LOGIN_ERROR(3, "LOGIN ERROR"),
		CLOUD_ACTION_NOT_ENABLED(4, "CLOUD_ACTION_NOT_ENABLED");
		private Integer value;
		private final String text;

		ErrorStatus(Integer value, String text) {
			this.value = value;
			this.text = text;
		}

		/**
		 * Overwrites the code on the enum constant itself and returns it. WEB_ERROR uses this to
		 * carry the HTTP status, for example 503 in place of its initial 1, and that value stays
		 * until the next overwrite.
		 */
		ErrorStatus setValue(int httpStatusCode) {
			this.value = httpStatusCode;
			return this;
		}

		public Integer getValue() {
			return value;
		}

		public String getText() {
			return text;
		}
	}

	public CloudLoginTask(IRxApplication m_app) {
		this.m_app = m_app;
		this.m_CUser = m_app.getCurrentUser();
	}

	@Override
	public void run() {
		CloudServicesProxyFacade m_CloudServices = m_app.getCloudServices();
		boolean loginAndKeysOk = m_CloudServices.initCloudConnections(true);
		if (!loginAndKeysOk) {
			onFail.accept(ErrorStatus.LOGIN_ERROR);
			return;
		}

		CloudAccountInfo accInfo = m_CloudServices.getCloudAccountInformation(null);
		CloudResponseCarrier response = m_CloudServices.getAuthenticationResponse();
		boolean cloudActionsEnabled = HttpClientTools.getBooleanHeader(response.getHttpHeaders(),
				"Actions_Enabled");
		if (accInfo == null) {
			RxLogWriter.LOG.info("onCloudExport(): Account info null.");

			// When the account info is missing but the status is 200, or there is no response,
			// neither callback runs.
			if (response != null && response.getHttpStatusCode() != 200)
				onFail.accept(ErrorStatus.WEB_ERROR.setValue(response.getHttpStatusCode()));

		} else if(!cloudActionsEnabled){
          onFail.accept(ErrorStatus.CLOUD_ACTION_NOT_ENABLED);
		} else {
			// Extra authentication is reached only after connections, account info and the actions
			// header have all passed.
			boolean userLogInAlright = CloudCaseManager.checkExtraAuthentication(m_app, m_CUser);

			if (!userLogInAlright) {
				RxLogWriter.LOG.info("onCloudExport(): Extra login FAILED or CANCELLED.");
				onFail.accept(ErrorStatus.EXTRA_AUTHENTICATION_ERROR);
			} else {
				onSuccess.accept(accInfo);
			}
		}
	}

	public void setOnSuccess(Consumer<CloudAccountInfo> onSuccess) {
		this.onSuccess = onSuccess;
	}

	public void setOnFail(Consumer<ErrorStatus> onFail) {
		this.onFail = onFail;
	}
}
