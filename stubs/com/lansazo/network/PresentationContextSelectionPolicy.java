/*
 * Stand-in for the outside DICOM toolkit's PresentationContextSelectionPolicy: decides, for an
 * accepting application entity, which offered presentation contexts to accept and with which
 * transfer syntax, by setting the result/reason and transfer syntax of each context in the list.
 */
package com.lansazo.network;

import java.util.LinkedList;

public interface PresentationContextSelectionPolicy {

	@SuppressWarnings("rawtypes")
	LinkedList applyPresentationContextSelectionPolicy(LinkedList presentationContexts, int associationNumber);
}
