/*
 * Declares what a cloud-case view must offer its caller: accepting an ICloudPackageInputHandler,
 * building its GUI, and filling and refreshing itself from a CloudMultiCaseChain. It also answers
 * the user's send options through boolean and String getters and shows error and alert messages. A
 * caller can read the getters to assemble what is sent, then use the show methods to report
 * failures back through the same view.
 */
package sellemex.cloud;

import java.awt.Cursor;
import java.util.LinkedList;

import sellemex.types.CCloudMultiCase;
import sellemex.types.CloudMultiCaseChain;

import solmetra.types.CPatient;
import solmetra.melmetra.Person;

/**
 * View of a cloud case, used for entering and viewing cases.
 *
 */
public interface ICloudCaseView {
	public void setInputHandler(ICloudPackageInputHandler icloudCaseSender);
	public void createGUI(boolean connectedToCloudAppStore);
	public void updateCaseRelatedGUIComponents(CloudMultiCaseChain mCaseChain);
	public void setCursorOverView(Cursor cur);
	
	public void setReceiverSelectionEnabled(boolean bEnabled);
	
	public void populateCaseToView(CloudMultiCaseChain mCaseChain, boolean bCaseFromDicomPatient);
	public boolean isInCaseViewingMode();
	public void changeViewMode(boolean bSendToViewerMode);
	
	// Settings, values, booleans etc.
	public CPatient selectExistingPatient(LinkedList<Person> possiblePatients);
	public String[] getReceiverEmails(boolean includeAvailableMailPackExtraEmails);
	public void populateSendingProgPanel(CCloudMultiCase mCase);
	
	public boolean isSDsendProjectElink();
	
	public boolean isSendOnlyPLYFiles();
	
	public boolean isSendOnlyCadcam3ShapeFiles();
	
	public boolean isIncludeViewerBox();
	
	public boolean isSendCadcamCase();
	
	public boolean isSendOnlyCadcamLabFiles();	
	
	public boolean isBwCompatibilitySelected();
	public boolean isSendAsDicom();
	
	public String getNotesAreaText();
	
	public boolean isSendAsEmailLink();
	public boolean isSendToMRomexis();
	
	public boolean isSDsendMainImageElink();
	
	public void updateConnectionStatusFailed();
	
	public boolean isSendAsProcessedPng();
	
	public boolean isSendOnlySTLFiles();
	public void disableButtonsAndFields();
	
	// Methods for showing error messages / alert boxes
	public void showCloudAccountMissing(String contextataString);
	/**
	 * Both this method and showCloudError take the raw int response of a cloud sync, and turning
	 * it into a message is left to the implementation.
	 */
	public void showCaseExportFailed(final int cloudSyncResponse);
	public void showReceiverInactive(String receiver);
	public void showReceiverQuotaExceeded(String receiver);
	public void showOrderNotValid();
	public void showQuotaExceeded();
	public void showNoApprovalToExport();
	public void showCloudError(final int cloudSyncResponse);
	
	public void close(CloudMultiCaseChain mCaseChain);
}
