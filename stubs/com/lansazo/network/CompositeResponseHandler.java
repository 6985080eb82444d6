/*
 * Stand-in for the outside DICOM toolkit's CompositeResponseHandler: receives the PDVs that the
 * association reads for a response, joins the fragments of the command and of the data set, and
 * hands the decoded command to evaluateStatusAndSetSuccess and, where allowData is set, the
 * decoded data set to makeUseOfDataSet. A final (not pending) status, or the end of the
 * association, marks the exchange as done.
 */
package com.lansazo.network;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.DicomException;
import com.lansazo.dicom.DicomInputStream;
import com.lansazo.dicom.TagFromName;
import com.lansazo.dicom.TransferSyntax;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CompositeResponseHandler {

	/** Whether data sets are decoded and passed to makeUseOfDataSet. */
	protected boolean allowData;
	/** Set by evaluateStatusAndSetSuccess. */
	protected boolean success;
	private boolean done;
	private final ByteArrayOutputStream command = new ByteArrayOutputStream();
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();
	/** The presentation context of the last command received. */
	byte commandContextID;

	/** Counts Status 0000 as success. */
	protected void evaluateStatusAndSetSuccess(AttributeList list) {
		success = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Status, 0xffff) == 0;
	}

	protected void makeUseOfDataSet(AttributeList list) {
		// the data set is not needed here
	}

	public void setDone(boolean done) {
		this.done = done;
	}

	public boolean isDone() {
		return done;
	}

	public boolean wasSuccessful() {
		return success;
	}

	/** Takes one PDV (context ID, message control header, fragment) in the given transfer syntax. */
	void receivePDV(byte[] pdv, String transferSyntaxUID) throws IOException, DicomException {
		boolean isCommand = (pdv[1] & 1) != 0;
		ByteArrayOutputStream buffer = isCommand ? command : data;
		buffer.write(pdv, 2, pdv.length - 2);
		if ((pdv[1] & 2) != 0) {
			AttributeList list = new AttributeList();
			list.read(new DicomInputStream(new ByteArrayInputStream(buffer.toByteArray()),
					isCommand ? TransferSyntax.ImplicitVRLittleEndian : transferSyntaxUID, false));
			buffer.reset();
			if (isCommand) {
				commandContextID = pdv[0];
				evaluateStatusAndSetSuccess(list);
				int status = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Status, 0);
				if (list.containsKey(TagFromName.Status) && status != 0xff00 && status != 0xff01) {
					setDone(true);
				}
			} else if (allowData) {
				makeUseOfDataSet(list);
			}
		}
	}
}
