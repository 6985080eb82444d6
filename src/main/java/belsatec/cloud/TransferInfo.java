/*
 * Passes transfer progress to an optional progress counter, which is marked as listening from
 * construction until the transfer completes or fails. With a null counter every method does
 * nothing, and getCloudCaseFileName returns null.
 */
package belsatec.cloud;

import ralradex.tools.ICloudProgressCounter;
import ralradex.tools.ITransferInfo;

/**
 * Implements ITransferInfo by forwarding to an ICloudProgressCounter.
 */
public class TransferInfo implements ITransferInfo
{
	ICloudProgressCounter caseObj;
	
	protected TransferInfo(ICloudProgressCounter caseObj) 
	{	 
		this.caseObj = caseObj;
		if(caseObj != null)
			caseObj.setListeningTransfer(true);
	}

	@Override
	public void downloaded(long downloadBytes) {
		if(caseObj != null)
			caseObj.downloaded(downloadBytes);
		
	}

	@Override
	public void transferred(long transferredBytes) {
		if(caseObj != null)
			caseObj.transferred(transferredBytes);		
	}

	@Override
	public void cloudTransferDone() {
		if(caseObj != null) {
			caseObj.cloudTransferDone();
			caseObj.setListeningTransfer(false);
		}
	}

	@Override
	public void cloudTransferFailed() {
		if(caseObj != null) {
		  // A failed transfer is reported to the counter as a cancel with the flag true, and
		  // listening is then switched off, as in cloudTransferDone.
		  caseObj.cloudCancel(true);
		  caseObj.setListeningTransfer(false);
		}
	}

	@Override
	public String getCloudCaseFileName() {
		if(caseObj != null) {
			
			return caseObj.getFileName();
		}
		else
			return null;
	}
	
	
	
}
