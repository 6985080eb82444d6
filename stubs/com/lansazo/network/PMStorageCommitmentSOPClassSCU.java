/*
 * Stand-in for the outside DICOM toolkit's storage commitment (push model) SCU. The constructor
 * asks the peer, over the given association, to commit the referenced instances (N-ACTION with a
 * new transaction UID) and checks the response. getCommitmentStatus then waits for the peer's
 * N-EVENT-REPORT, on the same association or, in two-association mode, on an association the peer
 * opens to the given port, answers it and gives 1 when all instances were committed and 2 when
 * some failed or no report came in time. The association is released afterwards.
 */
package com.lansazo.network;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.DicomException;
import com.lansazo.dicom.SequenceAttribute;
import com.lansazo.dicom.TagFromName;
import com.lansazo.utils.RxDBLogWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.net.ServerSocketFactory;

import ralradex.iserver.IRomexisProxy;
import ralradex.tools.RxLogWriter;

public class PMStorageCommitmentSOPClassSCU {

	private static final String SOP_CLASS = "1.2.840.10008.1.20.1";
	/** The well-known SOP instance of the Storage Commitment Push Model. */
	private static final String SOP_INSTANCE = "1.2.840.10008.1.20.1.1";

	private final Association association;
	private final ServerSocket listener;
	private final IRomexisProxy logProxy;

	/** Receives the N-EVENT-REPORT request, ignoring any other command. */
	private static class EventReportHandler extends CompositeResponseHandler {
		private int eventTypeID = -1;
		private int messageID;
		private boolean hasDataSet;
		private byte contextID;

		@Override
		protected void evaluateStatusAndSetSuccess(AttributeList list) {
			if (Attribute.getSingleIntegerValueOrDefault(list, TagFromName.CommandField, 0) == 0x0100) {
				eventTypeID = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.EventTypeID, 0);
				messageID = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.MessageID, 0);
				hasDataSet = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.CommandDataSetType, 0x0101) != 0x0101;
				contextID = commandContextID;
				success = true;
			}
		}
	}

	/**
	 * @param serverSocketFactory for two-association mode, the factory of the listening socket
	 *            (plain TCP when empty)
	 * @param logProxy where the outcome is logged, or null
	 */
	public PMStorageCommitmentSOPClassSCU(Association association, String callingAETitle, String referencedSOPClassUID, String[] referencedSOPInstanceUIDs,
			boolean twoAssociationMode, int neventPort, int debugLevel, Optional<ServerSocketFactory> serverSocketFactory, IRomexisProxy logProxy)
			throws DicomNetworkException {
		this.association = association;
		this.logProxy = logProxy;
		ServerSocket socket = null;
		try {
			// listen before asking, since the peer may call back at once
			socket = twoAssociationMode ? serverSocketFactory.orElse(ServerSocketFactory.getDefault()).createServerSocket(neventPort) : null;
			byte contextID = association.getSuitablePresentationContextID(SOP_CLASS);
			AttributeList command = new AttributeList();
			Association.put(command, TagFromName.RequestedSOPClassUID, "UI", SOP_CLASS);
			Association.put(command, TagFromName.CommandField, "US", 0x0130);
			Association.put(command, TagFromName.MessageID, "US", association.nextMessageID());
			Association.put(command, TagFromName.CommandDataSetType, "US", 0x0102);
			Association.put(command, TagFromName.RequestedSOPInstanceUID, "UI", SOP_INSTANCE);
			Association.put(command, TagFromName.ActionTypeID, "US", 1);
			AttributeList data = new AttributeList();
			ByteBuffer uuid = ByteBuffer.allocate(16);
			UUID random = UUID.randomUUID();
			uuid.putLong(random.getMostSignificantBits()).putLong(random.getLeastSignificantBits());
			Association.put(data, TagFromName.TransactionUID, "UI", "2.25." + new BigInteger(1, uuid.array()));
			SequenceAttribute references = new SequenceAttribute(TagFromName.ReferencedSOPSequence);
			for (String instance : referencedSOPInstanceUIDs) {
				AttributeList item = new AttributeList();
				Association.put(item, TagFromName.ReferencedSOPClassUID, "UI", referencedSOPClassUID);
				Association.put(item, TagFromName.ReferencedSOPInstanceUID, "UI", instance);
				references.addItem(item);
			}
			data.put(references);
			ByteArrayOutputStream dataBytes = new ByteArrayOutputStream();
			data.write(dataBytes, association.getTransferSyntaxForPresentationContextID(contextID), false, false);
			CompositeResponseHandler response = new CompositeResponseHandler();
			association.setReceivedDataHandler(response);
			association.send(contextID, Association.encodeCommand(command), dataBytes.toByteArray());
			association.waitForCommandPDataPDUs();
			if (!response.wasSuccessful()) {
				throw new DicomNetworkException("Storage commitment request (N-ACTION) refused");
			}
			if (twoAssociationMode) {
				association.release();
			}
		} catch (IOException | DicomException | DicomNetworkException e) {
			close(socket);
			association.abort();
			throw e instanceof DicomNetworkException ? (DicomNetworkException) e : new DicomNetworkException(e.getMessage(), e);
		}
		listener = socket;
	}

	/** Waits up to timeout seconds (60 if not positive) for the report: 1 committed, 2 not. */
	public int getCommitmentStatus(int timeout) {
		int status = 2;
		Association a = association;
		try {
			int milliseconds = 1000 * (timeout > 0 ? timeout : 60);
			if (listener != null) {
				listener.setSoTimeout(milliseconds);
				a = Association.accept(listener.accept(), Set.of(SOP_CLASS));
			}
			a.setTimeout(milliseconds);
			EventReportHandler report = new EventReportHandler();
			a.setReceivedDataHandler(report);
			while (report.eventTypeID < 0) {
				a.waitForCommandPDataPDUs();
			}
			if (report.hasDataSet) {
				a.waitForDataPDataPDUs();
			}
			AttributeList response = new AttributeList();
			Association.put(response, TagFromName.AffectedSOPClassUID, "UI", SOP_CLASS);
			Association.put(response, TagFromName.CommandField, "US", 0x8100);
			Association.put(response, TagFromName.MessageIDBeingRespondedTo, "US", report.messageID);
			Association.put(response, TagFromName.CommandDataSetType, "US", 0x0101);
			Association.put(response, TagFromName.Status, "US", 0);
			Association.put(response, TagFromName.AffectedSOPInstanceUID, "UI", SOP_INSTANCE);
			Association.put(response, TagFromName.EventTypeID, "US", report.eventTypeID);
			a.send(report.contextID, Association.encodeCommand(response), null);
			status = report.eventTypeID == 1 ? 1 : 2;
			RxDBLogWriter.writeLogMsg(logProxy, "Storage commitment result: " + (status == 1 ? "all instances committed" : "failures reported"),
					status == 1 ? 2 : 4, 0, null);
			if (listener != null) {
				try {
					// the peer that opened the association releases it
					a.waitForCommandPDataPDUs();
				} catch (DicomNetworkException e) {
					// released
				}
			}
			a.release();
		} catch (IOException | DicomNetworkException e) {
			RxLogWriter.LOG.error("Storage commitment: no report received", e);
			RxDBLogWriter.writeLogMsg(logProxy, "Storage commitment: no report received: " + e.getMessage(), 4, 0, null);
			try {
				a.abort();
			} catch (DicomNetworkException e2) {
				// closed anyway
			}
		} finally {
			close(listener);
		}
		return status;
	}

	private static void close(ServerSocket socket) {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}
}
