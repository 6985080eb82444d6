/*
 * Runs a DICOM Modality Worklist C-FIND query as a service class user and turns each matching
 * response data set into a CWorklistEntry. makeWorklistQuery opens an association that proposes
 * only the worklist FIND model, installs a WorklistMsgResponseHandler to receive incoming PDUs,
 * and hands control to makeQuery, which sends one request and loops over the responses. Each
 * pending response's data set goes to processWorklistEntry, which appends to the shared
 * m_WorklistEntries list; the final success status ends the loop and the association is released.
 * On any failure the association is aborted and the error rethrown. Query state lives in instance
 * fields, so concurrent queries on one instance would share it.
 */
package valroro.service;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.AttributeTag;
import com.lansazo.dicom.SequenceAttribute;
import com.lansazo.dicom.SequenceItem;
import com.lansazo.dicom.TagFromName;
import com.lansazo.network.Association;
import com.lansazo.network.CompositeResponseHandler;
import com.lansazo.network.DicomNetworkException;
import com.lansazo.network.PresentationContext;
import com.lansazo.network.PresentationContextListFactory;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Optional;
import java.util.Set;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import valroro.pmdicom.PMWorklistFindRequestCommandMessage;
import valroro.pmdicom.StorageMsgIn;
import valroro.pmnetwork.PMAssociationFactory;
import valroro.types.CWorklistEntry;
import valroro.types.DcmConstants;

import sellemex.types.CDicomAe;
import sellemex.melmetra.DicomAe;

import solmetra.types.CPatient;
import solmetra.melmetra.Person;

public class DcmWorklistScu
{
    private int m_DebugLevel = 10;
    /**
     * The association for the current query; set by makeWorklistQuery and used by makeQuery and by
     * its data-waiter thread.
     */
    private Association m_Association;

    /**
     * Receives command and data-set PDUs on the association; makeQuery resets it around each
     * response and reads its status, done flag and data set.
     */
    private WorklistMsgResponseHandler m_ReceivedDataHandler;

    /**
     * Results of the query, created lazily on the first matching data set, so it stays null when
     * no response carried data; nothing clears it between calls on the same instance, so entries
     * from earlier queries remain.
     */
    LinkedList<CWorklistEntry> m_WorklistEntries;

    /**
     * Set by the data-waiter thread when waitForDataPDataPDUs throws; volatile so the loop in
     * makeQuery sees that thread's write. Cleared after each successful command response.
     */
    volatile boolean m_WaiterException;

    /**
     * Offers the single worklist FIND abstract syntax with the transfer syntaxes the CDicomAe
     * reports from getTransferSyntaxes(true).
     */
    protected LinkedList<PresentationContext> createPresentationContexts(final CDicomAe _cae) throws NullPointerException, DicomNetworkException
    {
        final Set<String> setOfSOPClassUIDs = new HashSet<String>();
        // Modality Worklist Information Model - FIND
        setOfSOPClassUIDs.add("1.2.840.10008.5.1.4.31");

        return PresentationContextListFactory.createNewPresentationContextList(setOfSOPClassUIDs, 0, false, true, false, _cae.getTransferSyntaxes(true));
    }

    /**
     * Make a Modality Worklist query based on the supplied entry and start date.
     * 
     * @param _cae CDicomAe to connect
     * @param _callingAET aetitle of the calling client
     * @param _startDateFrom start date passed on to the query
     * @param _worklistEntry containing the search criteria for building the search-values
     * @return a LinkedList<{@link CWorklistEntry}> of the received entries, or null if none were received
     * @throws Throwable
     */
    public LinkedList<CWorklistEntry> makeWorklistQuery(final CDicomAe _cae,
                                                        final String _callingAET,
                                                        final int _startDateFrom,
                                                        final CWorklistEntry _worklistEntry) throws Throwable
    {

        try
        {
            // The handler is attached right after the association opens and before any request is
            // sent; makeQuery relies on both fields being set.
            m_Association = PMAssociationFactory.createNewAssociationInitiator(_cae,
                                                                               _callingAET,
                                                                               createPresentationContexts(_cae),
                                                                               null,
                                                                               Optional.empty(),
                                                                               Optional.empty());
            m_ReceivedDataHandler = new WorklistMsgResponseHandler(m_DebugLevel);
            m_Association.setReceivedDataHandler(m_ReceivedDataHandler);

            // Blocks until the final status, a timeout or an error; entries are appended to
            // m_WorklistEntries as responses arrive.
            makeQuery(_startDateFrom, _worklistEntry);
        }
        catch (final Throwable t)
        {
            RxLogWriter.LOG.info("DICOM Modality Worklist query failed", true);
            RxLogWriter.LOG.info(t.toString(), false);
            RxLogWriter.LOG.catching(t);
            // Abort rather than release, since the exchange may have stopped mid-query; the
            // original Throwable is rethrown after logging so the caller sees the cause.
            if (m_Association != null)
            {
                m_Association.abort();
            }
            throw t;
        }
        // Reached only after makeQuery returned normally; an error while releasing does not
        // discard the entries already gathered.
        try
        {
            if (m_Association != null)
            {
                m_Association.release();
            }
        }
        catch (final Throwable t)
        {
            // failures on release are ignored
        }
        // Null when no pending response carried a data set, for example when the peer answers only
        // with the final success status.
        return m_WorklistEntries;
    }

    private void makeQuery(final int _startDateFrom,
                           final CWorklistEntry _worklistEntry) throws Throwable
    {

        final PMWorklistFindRequestCommandMessage cmdMsg = new PMWorklistFindRequestCommandMessage();
        // Picks the presentation context the peer accepted for the worklist FIND SOP class and its
        // negotiated transfer syntax, so the identifier is encoded the way the peer agreed.
        final byte presentationContextID = m_Association.getSuitablePresentationContextID("1.2.840.10008.5.1.4.31");
        final String transferSyntaxUID = m_Association.getTransferSyntaxForPresentationContextID(presentationContextID);

        // The identifier built from _startDateFrom and the search entry; command and data set then
        // go out in one send on the same context.
        final byte[] msgDataSet = cmdMsg.getAttributeListBytes(transferSyntaxUID, _startDateFrom, _worklistEntry);

        // Clears state from any earlier exchange so the first wasSuccessful check sees only this
        // request's reply.
        m_ReceivedDataHandler.reset();
        m_Association.send(presentationContextID, cmdMsg.getBytes(), msgDataSet);

        boolean done = false;
        // Each pass handles one C-FIND response: a pending status (0xff00 or 0xff01) carries one
        // match, and the final 0x0000 status ends the loop. Trace: replies pending, pending,
        // success give two processed entries, and the third pass sets done.
        do
        {
            // Blocks until a command PDU arrives; the handler's evaluateStatusAndSetSuccess then
            // sets success and m_Done from its status.
            m_Association.waitForCommandPDataPDUs();
            // A failure status such as 0xa900 makes wasSuccessful false, and the else branch
            // throws with the handler's error text.
            if (m_ReceivedDataHandler.wasSuccessful())
            {
                done = (m_ReceivedDataHandler.done());
                RxLogWriter.LOG.debug("DcmWorklistScu:after waitForCommandPDataPDUs:m_ReceivedDataHandler.done():" + done);

                m_WaiterException = false;
                if (!done)
                {
                    // The data set may already have been read with the command, in which case no
                    // waiter is started; otherwise the data PDUs are read on a separate thread so
                    // the wait can be bounded.
                    if (m_ReceivedDataHandler.getDataSet() == null)
                    {
                        // the command has arrived, now are waiting for the data
                        RxLogWriter.LOG.debug("DcmWorklistScu:starting waitForDataPDataPDUs() thread");
                        try
                        {
                            final Thread dataWaiter = new Thread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        m_Association.waitForDataPDataPDUs();
                                    }
                                    catch (final Exception ex)
                                    {
                                        RxLogWriter.LOG.info("DcmWorklistScu:makeQuery() - Failed to get PDataPDUs - " + ex.getMessage(), true);
                                        RxLogWriter.LOG.error(ex);
                                        // The flag ends the outer loop after the current pass, but
                                        // this pass still checks the data set below and throws if
                                        // it is null.
                                        m_WaiterException = true;
                                    }
                                }
                            });

                            // Polls every 100 ms for up to 600 rounds, so the data wait lasts at
                            // most about 60 seconds and ends early as soon as the thread finishes.
                            dataWaiter.start();
                            // wait delay
                            for (int i = 0; (i < 600) && dataWaiter.isAlive(); i++)
                            {
                                Thread.sleep(100);
                            }
                            // After the timeout the thread is interrupted and done is set; unless
                            // the data set arrived meanwhile, getDataSet is still null and the
                            // exception below is thrown.
                            if (dataWaiter.isAlive())
                            {
                                RxLogWriter.LOG.debug("DcmWorklistScu:timed out:interrupting waitForDataPDataPDUs()");
                                dataWaiter.interrupt();
                                done = true;
                            }
                        }
                        catch (final Exception ex)
                        {
                            RxLogWriter.LOG.info("DcmWorklistScu:makeQuery() - Failed to get PDataPDUs - " + ex.getMessage(), true);
                            RxLogWriter.LOG.catching(ex);
                            done = true;
                        }

                    }

                    // Holds a data set either from the command read or from the waiter; null here
                    // means the wait failed, timed out or the peer sent none.
                    final AttributeList dataset = m_ReceivedDataHandler.getDataSet();
                    if (dataset != null)
                    {
                        processWorklistEntry(dataset);
                    }
                    else
                    {
                        throw new Exception("Failed to get data from Worklist Find Request:" + m_ReceivedDataHandler.getErrorString());
                    }
                }
                // Clears the handler after each response so the next pass starts without the
                // previous data set or done flag.
                m_ReceivedDataHandler.reset();
            }
            else
            {
                throw new Exception("Failed to get command data for Worklist Find Request:" + m_ReceivedDataHandler.getErrorString());
            }

        } while (!done && !m_WaiterException);

    }

    /**
     * Builds one CWorklistEntry from a matching data set and appends it to m_WorklistEntries;
     * scheduled-step fields come from ScheduledProcedureStepSequence, the rest from the top level
     * of the data set.
     */
    private void processWorklistEntry(final AttributeList _list)
    {
        final CWorklistEntry worklistEntry = new CWorklistEntry();
        final SequenceAttribute sa = (SequenceAttribute) _list.get(TagFromName.ScheduledProcedureStepSequence);
        if (sa != null)
        {
            // Every item writes the same fields, so with several items the entry keeps the values
            // of the last one.
            final Iterator<SequenceItem> it = sa.iterator();
            while (it.hasNext())
            {
                final SequenceItem item = it.next();
                final AttributeList sqalist = item.getAttributeList();
                // A missing date gives the default -1, which the check skips, leaving the entry's
                // start date unset.
                final int startDate = Attribute.getSingleIntegerValueOrDefault(sqalist, TagFromName.ScheduledProcedureStepStartDate, -1);
                if (startDate > 0)
                {
                    worklistEntry.setStartDate(startDate);
                }
                // A missing time gives -1 and is skipped; a time that reads as zero also fails the
                // check and is not set.
                final int startTime = Attribute.getSingleIntegerValueOrDefault(sqalist, TagFromName.ScheduledProcedureStepStartTime, -1);
                if (startTime > 0)
                {
                    worklistEntry.setStartTime(RxTimeTools.addMilliseconds(startTime));
                }
                // These setters run even with null, so an item lacking the attribute overwrites
                // what an earlier item set.
                final String modality = Attribute.getSingleStringValueOrNull(sqalist, TagFromName.Modality);
                worklistEntry.setModality(modality);
                final String perfPhyName = Attribute.getSingleStringValueOrNull(sqalist, TagFromName.ScheduledPerformingPhysicianName);
                worklistEntry.setPerformingPhysiciansName(perfPhyName);
                final String spsID = Attribute.getSingleStringValueOrNull(sqalist, TagFromName.ScheduledProcedureStepID);
                worklistEntry.setScheduledProcedureStepID(spsID);
                final String spsDescr = Attribute.getSingleStringValueOrNull(sqalist, TagFromName.ScheduledProcedureStepDescription);
                worklistEntry.setScheduledProcedureStepDescription(spsDescr);
            }
        }
        final String procID = Attribute.getSingleStringValueOrNull(_list, TagFromName.RequestedProcedureID);
        worklistEntry.setRequestedProcedureID(procID);
        RxLogWriter.LOG.debug("DcmWorklistScu:processWorklistEntry:RequestedProcedureID:" + procID);

        final String procDesc = Attribute.getSingleStringValueOrNull(_list, TagFromName.RequestedProcedureDescription);
        worklistEntry.setRequestedProcedureDescription(procDesc);
        RxLogWriter.LOG.debug("DcmWorklistScu:processWorklistEntry:RequestedProcedureDescription:" + procDesc);

        final String refPhys = Attribute.getSingleStringValueOrNull(_list, TagFromName.ReferringPhysicianName);
        worklistEntry.setReferringPhysiciansName(refPhys);
        RxLogWriter.LOG.debug("DcmWorklistScu:processWorklistEntry:ReferringPhysicianName:" + refPhys);

        // Only a non-empty top-level performing physician replaces the one taken from the
        // scheduled step.
        final String perPhys = Attribute.getSingleStringValueOrNull(_list, TagFromName.PerformingPhysicianName);
        if ((perPhys != null) && (perPhys.length() > 0))
        {
            worklistEntry.setPerformingPhysiciansName(perPhys);
            RxLogWriter.LOG.debug("DcmWorklistScu:processWorklistEntry:PerformingPhysicianName:" + perPhys);
        }

        final String studyInstanceUID = Attribute.getSingleStringValueOrNull(_list, TagFromName.StudyInstanceUID);
        worklistEntry.setStudyInstanceUID(studyInstanceUID);
        RxLogWriter.LOG.debug("DcmWorklistScu:processWorklistEntry:StudyInstanceUID:" + studyInstanceUID);

        final String studyDescription = Attribute.getSingleStringValueOrNull(_list, TagFromName.StudyDescription);
        worklistEntry.setStudyDescription(studyDescription);
        RxLogWriter.LOG.debug("DcmWorklistScu:processWorklistEntry:StudyDescription:" + studyDescription);

        final String reqPhys = Attribute.getSingleStringValueOrNull(_list, TagFromName.RequestingPhysician);
        worklistEntry.setRequestingPhysiciansName(reqPhys);
        RxLogWriter.LOG.debug("DcmWorklistScu:processWorklistEntry:RequestingPhysicianName:" + reqPhys);

        final String accessionNumber = Attribute.getSingleStringValueOrNull(_list, TagFromName.AccessionNumber);
        worklistEntry.setAccessionNumber(accessionNumber);
        RxLogWriter.LOG.debug("DcmWorklistScu:processWorklistEntry:AccessionNumber:" + accessionNumber);

        // Patient data come through StorageMsgIn.patientFromAttribList; the debug line below
        // dereferences the result.
        final CPatient cpatient = StorageMsgIn.patientFromAttribList(_list);
        worklistEntry.setCPatient(cpatient);
        RxLogWriter.LOG.debug("DcmWorklistScu:processWorklistEntry:CPatient:" + cpatient.getPersonID());

        // Private attributes in group VGR_PRIVATE_GROUP are read by element number; absent values
        // become null.
        final String providerID = Attribute.getSingleStringValueOrNull(_list,
                                                                       new AttributeTag(DcmConstants.VGR_PRIVATE_GROUP, DcmConstants.VGR_PRIVATE_PROVIDERID_TAG));
        worklistEntry.setProviderID(providerID);
        RxLogWriter.LOG.debug("DcmWorklistScu:processWorklistEntry:VGR_PRIVATE_PROVIDERID_TAG:" + providerID);

        final String scannerID = Attribute.getSingleStringValueOrNull(_list,
                                                                      new AttributeTag(DcmConstants.VGR_PRIVATE_GROUP, DcmConstants.VGR_PRIVATE_SCANNERID_TAG));
        worklistEntry.setScannerID(scannerID);
        RxLogWriter.LOG.debug("DcmWorklistScu:processWorklistEntry:VGR_PRIVATE_SCANNERID_TAG:" + scannerID);

        final String clinicID = Attribute.getSingleStringValueOrNull(_list,
                                                                     new AttributeTag(DcmConstants.VGR_PRIVATE_GROUP, DcmConstants.VGR_PRIVATE_CLINICID_TAG));
        worklistEntry.setClinicID(clinicID);
        RxLogWriter.LOG.debug("DcmWorklistScu:processWorklistEntry:VGR_PRIVATE_CLINICID_TAG:" + clinicID);

        if (m_WorklistEntries == null)
        {
            m_WorklistEntries = new LinkedList<>();
        }
        m_WorklistEntries.add(worklistEntry);
    }

    /**
     * Collects one C-FIND response at a time for makeQuery: command attributes, an optional data
     * set, the status and a done flag. allowData is set in the constructor so data PDUs are handed
     * over as well as commands.
     */
    private class WorklistMsgResponseHandler extends CompositeResponseHandler
    {
        private boolean m_Done = false;
        private AttributeList m_Command;
        private AttributeList m_DataSet;
        private boolean m_HasDataSet;
        private int status;

        WorklistMsgResponseHandler(final int _debugLevel)
        {
            super();
            allowData = true;
        }

        @Override
        protected void evaluateStatusAndSetSuccess(final AttributeList _list)
        {
            m_Command = _list;
            // CommandDataSetType 0x0101 (257) signals that no data set follows the command; any
            // other value, including the default -1 for a missing one, counts as having a data
            // set.
            final int dataSetType = Attribute.getSingleIntegerValueOrDefault(_list, TagFromName.CommandDataSetType, -1);
            if (dataSetType == 257)
            {
                m_HasDataSet = false;
            }
            else
            {
                m_HasDataSet = true;
            }

            // A missing Status defaults to 0xffff, which is none of the accepted values, so
            // success becomes false.
            status = Attribute.getSingleIntegerValueOrDefault(_list, TagFromName.Status, 0xffff);
            // Pending statuses 0xff00 and 0xff01 and final success 0x0000 count as success; only
            // 0x0000 marks the query as done.
            success = (status == 0xff00) || (status == 0xff01) || (status == 0x0000);
            m_Done = (status == 0x0000);
            RxLogWriter.LOG.debug("C-FIND Status " + status);
        }

        /**
         * Maps three failure statuses to text; any other value is printed in decimal, for example
         * 0xa801 gives "ERROR CODE:43009".
         */
        public String getErrorString()
        {
            if (status == 0xa900)
            {
                return "INVALID DATASET";
            }
            if (status == 0xa700)
            {
                return "REFUSED NO RESOURCES";
            }
            if (status == 0xc001)
            {
                return "UNABLE TO PROCESS";
            }
            return "ERROR CODE:" + status;

        }

        /**
         * Keeps only the latest data set; makeQuery reads it through getDataSet after the command
         * read or the waiter.
         */
        @Override
        protected void makeUseOfDataSet(final AttributeList _list)
        {
            m_DataSet = _list;
        }

        /**
         * Any call marks the query as done here, whatever value is passed.
         */
        @Override
        public void setDone(final boolean done)
        {
            super.setDone(done);
            m_Done = true;
        }

        public boolean done()
        {
            return m_Done;
        }

        public boolean hasDataSet()
        {
            return m_HasDataSet;
        }

        public AttributeList getCommand()
        {
            return m_Command;
        }

        public AttributeList getDataSet()
        {
            return m_DataSet;
        }

        /**
         * status is not cleared here and is overwritten only by the next command, so
         * getErrorString always refers to the most recent command.
         */
        public void reset()
        {
            m_Done = false;
            m_Command = null;
            m_DataSet = null;
            m_HasDataSet = false;
            success = false;
        }
    }

    /**
     * Runs one query against a worklist SCP on localhost port 104 with a date-of-birth search
     * criterion; a failure is only logged at debug level.
     */
    public static void main(final String args[])
    {
        final String callingAETitle = "ROMEXIS";

        final DicomAe ae = new DicomAe();
        ae.setAeTitle("MERGE_WORK_SCP");
        ae.setHostName("localhost");
        ae.setPortNumber(104);

        final CDicomAe cae = new CDicomAe(ae, null, null);
        final CWorklistEntry worklistEntry = new CWorklistEntry();

        final Person person = new Person();
        person.setDateOfBirth(19670629); // patient data to search for
        final CPatient cpatient = new CPatient(person, null);
        worklistEntry.setCPatient(cpatient);
        final int startDateFrom = -1;
        final DcmWorklistScu wl = new DcmWorklistScu();
        try
        {
            wl.makeWorklistQuery(cae, callingAETitle, startDateFrom, worklistEntry);
        }
        catch (final Throwable t)
        {
            RxLogWriter.LOG.debug("Worklist Query failed\n" + t);
        }
    }
}
