/*
 * Acts as the requesting side of Modality Performed Procedure Step. Each call to sendMppsMessage
 * opens an association to the AE, sends one N-CREATE or N-SET, waits for the response and then
 * releases the association. The worklist entry, study, step, AE and series are stored in fields by
 * sendMppsMessage and read by the request methods, so calls on one instance must not overlap.
 * initAssociation must run first, because it sets the association, the context ID, the transfer
 * syntax and the response handler that both request methods use. If opening the association or
 * sending the request fails, the association is aborted and the error is rethrown; a failure to
 * release is only logged.
 */
package valroro.service;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.DicomInputStream;
import com.lansazo.dicom.TagFromName;
import com.lansazo.network.Association;
import com.lansazo.network.AssociationFactory;
import com.lansazo.network.CompositeResponseHandler;
import com.lansazo.network.DicomNetworkException;
import com.lansazo.network.PresentationContext;
import com.lansazo.network.PresentationContextListFactory;
import com.lansazo.utils.CopyStream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import ralradex.tools.RxLogWriter;

import valroro.pmdicom.MppsMsg;
import valroro.pmdicom.PMDcmTools;
import valroro.types.CSeries;
import valroro.types.CWorklistEntry;
import valroro.types.PerformedProcedureStep;

import sellemex.types.CDicomAe;
import sellemex.types.CStudy;
import sellemex.melmetra.DicomAe;

public class DcmMppsScu {

    // MPPS message types
    //
    public static int N_CREATE = 1;
    public static int N_SET = 2;
    private int m_DebugLevel = 0;
    private Association m_Association;
    /**
     * ID of the context the peer accepted for the MPPS class; every send and the output stream in
     * N-SET use it.
     */
    private byte m_PresentationContextID;
    /**
     * Used both to encode the outgoing data set and, in N-SET, to parse it back before streaming.
     */
    private String m_TransferSyntaxUID;
    private MppsMsgResponseHandler m_ReceivedDataHandler;
    CWorklistEntry m_WorklistEntry;
    CStudy m_CStudy;
    PerformedProcedureStep m_PerformedProcedureStep;
    CDicomAe m_cae;
    CSeries m_CSeries;

    public DcmMppsScu() {}

    public boolean sendMppsMessage(CDicomAe cae, String callingAETitle, CWorklistEntry worklistEntry, CStudy cstudy, PerformedProcedureStep pps,
            int messageType, CSeries cseries) throws Throwable {
        m_cae = cae;
        m_CSeries = cseries;
        DicomAe ae = cae.getAe();

        String calledAETitle = ae.getAeTitle();
        String hostName = ae.getHostName();
        int port = ae.getPortNumber();
        m_WorklistEntry = worklistEntry;
        m_CStudy = cstudy;
        m_PerformedProcedureStep = pps;

        // Holds the handler's status result; failures on the way to that result are thrown, not
        // returned as false.
        boolean success;

        try {
            initAssociation(callingAETitle, calledAETitle, hostName, port, cae);
        } catch (Throwable e) {
            String forService = messageType == N_CREATE ? " for N-CREATE " : " for N-SET";
            RxLogWriter.LOG.error("Failed to open association with " + calledAETitle + " host: " + hostName + " port: " + port + forService, e);
            if (m_Association != null) {
                m_Association.abort();
            }
            throw e;
        }

        try {
            if (messageType == N_CREATE) {
                success = mpps_N_CREATE();
            } else {
                success = mpps_N_SET();
            }
        } catch (Throwable e) {
            String cmd = messageType == N_CREATE ? "N_CREATE" : "N_SET";
            RxLogWriter.LOG.error("DICOM Modality Performed Prosedure Set " + cmd + " failed", e);
            if (m_Association != null) {
                m_Association.abort();
            }
            throw e;
        }
        // Release happens only after a completed exchange. If release fails, the code falls back
        // to abort, ignores any network error from that abort, and still returns the result.
        try {
            if (m_Association != null) {
                m_Association.release();
            }
        } catch (Throwable e) {
            String cmd = messageType == N_CREATE ? "N_CREATE" : "N_SET";
            RxLogWriter.LOG.error("Failed to release association for DICOM Modality Performed Prosedure Set " + cmd, e);
            if (m_Association != null) {
                try {
                    m_Association.abort();
                } catch (DicomNetworkException ne) {
                }
            }
        }

        return success;
    }

    private void initAssociation(String callingAETitle, String calledAETitle, String hostName, int port, CDicomAe cae) throws Throwable {
        int compressionLevel = 0;/* 0 means never deflate even if offered */

        /*
         * Create a Set of SOP Classes ...
         */
        Set<String> setOfSOPClassUIDs = new HashSet<String>();

        /*
         * Add the single SOP Class we wish to use ...
         */
        setOfSOPClassUIDs.add("1.2.840.10008.3.1.2.3.3");// ModalityPerformedProcedureStepSOPClass

        /*
         * Select the Transfer Syntaxes configured for the AE ...
         */
        String[] allowedTSforAE = cae.getTransferSyntaxes(true);

        /*
         * Get a set of PresentationContexts that propose the SOP Class with the allowed transfer syntaxes.
         */
        LinkedList<PresentationContext> presentationContexts = PresentationContextListFactory.createNewPresentationContextList(setOfSOPClassUIDs, compressionLevel,
                false, true, false, allowedTSforAE);

        /*
         * Create an association to a peer Application Entity ...
         */
        m_Association = AssociationFactory.createNewAssociation(hostName, port, calledAETitle, callingAETitle, presentationContexts, null, false);

        /*
         * Find a Presentation Context accepted by the peer that suits our purposes ...
         */
        m_PresentationContextID = m_Association.getSuitablePresentationContextID("1.2.840.10008.3.1.2.3.3");	// ModalityPerformedProcedureStepSOPClass

        /*
         * Get the Transfer Syntax UID of the accepted presentation context ...
         */
        m_TransferSyntaxUID = m_Association.getTransferSyntaxForPresentationContextID(m_PresentationContextID);

        /*
         * Handler that collects the command and data set of the response ...
         */
        m_ReceivedDataHandler = new MppsMsgResponseHandler();
        // The handler must be installed before any waitFor call, because the response command and
        // data set are delivered to it.
        m_Association.setReceivedDataHandler(m_ReceivedDataHandler);
    }


    private boolean mpps_N_CREATE() throws Throwable {
        /*
         * Issue an N_CREATE Request ...
         */

        String affectedSOPClassUID = "1.2.840.10008.3.1.2.3.3";// ModalityPerformedProcedureStepSOPClass
        String affectedSOPInstanceUID = m_PerformedProcedureStep.getPpsInstanceUID();
        // Any value other than 0x0101 (the value the response handler treats as meaning no data
        // set) marks a data set as present.
        int dataSetType = 1;
        byte[] cmdMsgBytes = PMDcmTools.getNCreateRqCommandMessageBytes(affectedSOPClassUID, affectedSOPInstanceUID, dataSetType);
        // The data set is built in the negotiated transfer syntax and goes out in the same send
        // call as the command.
        byte[] msgDataSet = MppsMsg.getAttributeListBytes(
                m_TransferSyntaxUID,
                0x0140, /*
                         * commandField=0x0140 (N-CREATE RQ) ...
                         */
                m_WorklistEntry,
                m_CStudy,
                m_PerformedProcedureStep,
                m_cae,
                m_CSeries);
        m_Association.send(m_PresentationContextID, cmdMsgBytes, msgDataSet);

        // A status the handler does not count as success throws here, so callers get an exception
        // rather than false.
        m_Association.waitForCommandPDataPDUs();
        if (!m_ReceivedDataHandler.wasSuccessful()) {
            throw new Exception("Failed to get command data for MPPS N-CREATE response");
        }
        if (m_ReceivedDataHandler.hasDataSet()) {
            AttributeList dataset = m_ReceivedDataHandler.getDataset();
            // The data set may have arrived together with the command PDUs; only if it has not
            // does the code wait for data PDUs.
            if (dataset == null) {
                m_Association.waitForDataPDataPDUs();
                dataset = m_ReceivedDataHandler.getDataset();
            }
            if (dataset == null) {
                throw new Exception("Failed to get dataset for MPPS N-CREATE response");
            }
            processMppsResponse(m_ReceivedDataHandler.getCommand(), dataset);
        }

        boolean success = m_ReceivedDataHandler.wasSuccessful();
        return success;
    }

    private boolean mpps_N_SET() throws Throwable {
        /*
         * Issue an N_SET Request ...
         */

        String requestedSOPClassUID = "1.2.840.10008.3.1.2.3.3";// ModalityPerformedProcedureStepSOPClass
        // With no step, nothing is sent and false is returned; the caller still releases the
        // association.
        if (m_PerformedProcedureStep == null) {
            RxLogWriter.LOG.debug("mpps_N_SET: performed procedure step == null");
            return false;
        }
        String requestedSOPInstanceUID = m_PerformedProcedureStep.getPpsInstanceUID();
        int dataSetType = 1;
        byte[] cmdMsgBytes = PMDcmTools.getNSetRqCommandMessageBytes(requestedSOPClassUID, requestedSOPInstanceUID, dataSetType);
        // Unlike N-CREATE, the command goes out alone (with null data), and the data set is
        // streamed afterwards through the association output stream.
        m_Association.send(m_PresentationContextID, cmdMsgBytes, null);

        byte[] msgDataSet = MppsMsg.getAttributeListBytes(
                m_TransferSyntaxUID,
                0x0120, /*
                         * commandField=0x0120 (N-SET RQ) ...
                         */
                m_WorklistEntry,
                m_CStudy,
                m_PerformedProcedureStep,
                m_cae,
                m_CSeries);
        InputStream ins = new ByteArrayInputStream(msgDataSet);
        boolean tryMeta = false;
        // The bytes are parsed again with the negotiated syntax and without a meta header, then
        // copied out element by element; out is closed before the code waits for the response.
        DicomInputStream din = new DicomInputStream(ins, m_TransferSyntaxUID, tryMeta);
        OutputStream out = m_Association.getAssociationOutputStream(m_PresentationContextID);
        CopyStream.copy(din, out);
        out.close();

        m_Association.waitForCommandPDataPDUs();
        if (!m_ReceivedDataHandler.wasSuccessful()) {
            throw new Exception("Failed to get response message for MPPS N_SET");
        }
        if (m_ReceivedDataHandler.hasDataSet()) {
            AttributeList dataset = m_ReceivedDataHandler.getDataset();
            if (dataset == null) {
                m_Association.waitForDataPDataPDUs();
                dataset = m_ReceivedDataHandler.getDataset();
            }
            if (dataset == null) {
                throw new Exception("Failed to get dataset for MPPS N-SET response");
            }
        }
        boolean success = m_ReceivedDataHandler.wasSuccessful();
        return success;
    }


    private void processMppsResponse(AttributeList command, AttributeList dataset) {
    }


    /**
     * Keeps the response command, its status result and any data set for one association, and the
     * request methods read them after each wait.
     */
    private class MppsMsgResponseHandler extends CompositeResponseHandler {

        private AttributeList m_Dataset;
        private AttributeList m_Command;
        private boolean m_HasDataSet;
        private int m_Status = 0;

        MppsMsgResponseHandler() {
            super();
            // Lets the base handler pass a response data set to makeUseOfDataSet instead of only
            // the command.
            allowData = true;
        }

        @Override
        protected void evaluateStatusAndSetSuccess(AttributeList list) {
            m_Command = list;
            int dataSetType = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.CommandDataSetType, -1);
            // 257 is 0x0101, meaning no data set. Any other value, including the default -1 when
            // the attribute is missing, marks a data set as expected, so the caller then waits for
            // data PDUs.
            if (dataSetType == /*0x0101*/257) {
                m_HasDataSet = false;
            } else {
                m_HasDataSet = true;
            }
            // A missing Status defaults to 0xffff, which is not counted as success.
            m_Status = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Status, 0xffff);
            if (m_Status != 0) {
                RxLogWriter.LOG.info("MppsMsgResponseHandler(): status = " + m_Status);
            }
            // Status 0 and the two listed codes count as success; for example, 0x0107 is logged at
            // info level but still yields true.
            success = m_Status == 0 || m_Status == 0x0107 || m_Status == 0x0116;
        }

        @Override
        protected void makeUseOfDataSet(AttributeList list) {
            // Stays null until a data set arrives, which is why the request methods check for null
            // and wait again.
            m_Dataset = list;
        }

        public boolean hasDataSet(){
            return m_HasDataSet;
        }

        public AttributeList getDataset(){
            return m_Dataset;
        }

        public AttributeList getCommand() {
            return m_Command;
        }
    }

}
