/*
 * The cloud management panel that shows a case: the case list asks it to open the selected case
 * chain, which it does in its own worker queue.
 */
package belsatec.cloud;

import sellemex.types.CloudMultiCaseChain;

public interface ICloudManagementTabPanel {

	/**
	 * Queues showing the case chain.
	 * @param selectedRow row of the chain in the case list, -1 if none
	 */
	void addCaseViewThreadToQueue(CloudMultiCaseChain multiCaseChain, int selectedRow);
}
