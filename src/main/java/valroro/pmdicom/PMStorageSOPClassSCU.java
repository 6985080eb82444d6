/*
 * Sends DICOM instances with C-STORE (PS3.4, B; PS3.7, 9.1.1) over an open association: one
 * instance from a stream positioned after its meta information, or all files of a set, reporting
 * progress to a status handler. Data sets are streamed as they are when the accepted transfer
 * syntax is the file's, and re-encoded otherwise. The association is released at the end, or
 * aborted when a transfer fails.
 */
package valroro.pmdicom;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.DicomException;
import com.lansazo.dicom.DicomInputStream;
import com.lansazo.dicom.SetOfDicomFiles;
import com.lansazo.dicom.TagFromName;
import com.lansazo.network.Association;
import com.lansazo.network.CompositeResponseHandler;
import com.lansazo.network.DicomNetworkException;
import com.lansazo.network.MultipleInstanceTransferStatusHandler;
import com.lansazo.utils.CopyStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import ralradex.tools.RxLogWriter;

public class PMStorageSOPClassSCU {

	/**
	 * Sends one instance and releases the association.
	 *
	 * @param din the instance's data set, read up to the end of the meta information
	 */
	public PMStorageSOPClassSCU(Association association, DicomInputStream din, String inputTransferSyntax, String sopClassUID,
			String sopInstanceUID) throws IOException, DicomException, DicomNetworkException {
		int status;
		try {
			status = store(association, din, inputTransferSyntax, sopClassUID, sopInstanceUID);
		} catch (IOException | DicomException | DicomNetworkException e) {
			association.abort();
			throw e;
		}
		association.release();
		if (!isSuccess(status))
			throw new DicomNetworkException("C-STORE of " + sopInstanceUID + " failed, status 0x" + Integer.toHexString(status));
	}

	/**
	 * Sends all files of the set, one after the other, and releases the association. A file the
	 * peer refuses is counted as failed and the others are still sent; the exception at the end
	 * reports how many failed.
	 */
	public PMStorageSOPClassSCU(Association association, SetOfDicomFiles files, MultipleInstanceTransferStatusHandler handler)
			throws DicomNetworkException {
		int remaining = files.size();
		int completed = 0;
		int failed = 0;
		int warning = 0;
		for (SetOfDicomFiles.DicomFile file : files) {
			remaining--;
			try (DicomInputStream din = new DicomInputStream(new BufferedInputStream(new FileInputStream(file.getFileName())))) {
				new AttributeList().readOnlyMetaInformationHeader(din);
				int status = store(association, din, file.getTransferSyntaxUID(), file.getSOPClassUID(), file.getSOPInstanceUID());
				if (status == 0)
					completed++;
				else if (isSuccess(status))
					warning++;
				else
					failed++;
			} catch (DicomNetworkException e) {
				association.abort();
				throw e;
			} catch (IOException | DicomException e) {
				RxLogWriter.LOG.error("C-STORE of " + file.getFileName() + " failed", e);
				failed++;
			}
			if (handler != null)
				handler.updateStatus(remaining, completed, failed, warning, file.getSOPInstanceUID());
		}
		association.release();
		if (failed > 0)
			throw new DicomNetworkException(failed + " of " + files.size() + " instances could not be stored");
	}

	/** Sends one C-STORE request and waits for the response; gives the response status. */
	private static int store(Association association, DicomInputStream din, String inputTransferSyntax, String sopClassUID,
			String sopInstanceUID) throws IOException, DicomException, DicomNetworkException {
		byte contextID = association.getSuitablePresentationContextID(sopClassUID);
		String ts = association.getTransferSyntaxForPresentationContextID(contextID);
		PMDcmTools.CommandWriter w = new PMDcmTools.CommandWriter();
		w.ui(0x0002, sopClassUID);
		w.us(0x0100, 0x0001);
		w.us(0x0110, PMDcmTools.nextMessageID());
		w.us(0x0700, 0);
		w.us(0x0800, 0x0000);
		w.ui(0x1000, sopInstanceUID);
		StoreResponseHandler handler = new StoreResponseHandler();
		association.setReceivedDataHandler(handler);
		if (ts.equals(inputTransferSyntax)) {
			association.send(contextID, w.toBytes(), null);
			OutputStream out = association.getAssociationOutputStream(contextID);
			CopyStream.copy(din, out);
			out.close();
		} else {
			AttributeList list = new AttributeList();
			list.read(din);
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			list.write(data, ts, false, false);
			association.send(contextID, w.toBytes(), data.toByteArray());
		}
		association.waitForCommandPDataPDUs();
		return handler.m_Status;
	}

	/** Success, or one of the warnings coercion (B000), elements discarded (B006) or mismatch (B007). */
	private static boolean isSuccess(int status) {
		return status == 0 || status == 0xB000 || status == 0xB006 || status == 0xB007;
	}

	private static class StoreResponseHandler extends CompositeResponseHandler {
		private int m_Status = 0xffff;

		@Override
		protected void evaluateStatusAndSetSuccess(AttributeList list) {
			m_Status = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Status, 0xffff);
			success = isSuccess(m_Status);
			setDone(true);
		}
	}
}
