/*
 * Decides which presentation contexts an incoming association may use, in three passes over the
 * same list that change each PresentationContext in place. The first pass accepts or rejects each
 * abstract syntax. The second cuts the offered transfer syntaxes down to at most one, by a fixed
 * order of preference. The third rejects Implicit VR contexts whose abstract syntax is already
 * accepted in another context with an Explicit VR syntax. A later pass can overwrite a result
 * reason set by an earlier one, and the list that comes back is the same object that was passed
 * in.
 */
package valroro.pmnetwork;

import com.lansazo.dicom.SOPClass;
import com.lansazo.dicom.TransferSyntax;
import com.lansazo.network.PresentationContext;
import com.lansazo.network.PresentationContextSelectionPolicy;
import com.lansazo.utils.CapabilitiesAvailable;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * <p>Accepts the supported abstract syntaxes, selects one transfer syntax per presentation context
 * and prefers Explicit Transfer Syntaxes over Implicit Transfer Syntaxes for the same SOP Class.</p>
 */
public class PMPresentationContextSelectionPolicy implements PresentationContextSelectionPolicy {

    /**
     * Starts as true, but the only constructor always overwrites it, so the value that counts is
     * the one given at construction.
     */
    private boolean m_isStorageCommitmentSOPClassSupported = true;

    // Indicate current qrscp license status - support/no-support
    //
    public static volatile boolean isQrScpLicensed = false;

    public PMPresentationContextSelectionPolicy(boolean isStorageCommitmentSOPClassSupported) {
        m_isStorageCommitmentSOPClassSupported = isStorageCommitmentSOPClassSupported;
    }

    @Override
    public LinkedList applyPresentationContextSelectionPolicy(LinkedList pcs, int associationNumber) {
        // The order matters: the second pass expects reasons from the first, and the third pass
        // expects each context to hold at most one transfer syntax.
        applyAbstractSyntaxSelectionPolicy(pcs);
        applyTransferSyntaxSelectionPolicy(pcs);
        applyExplicitTransferSyntaxPreferencePolicy(pcs);
        return pcs;
    }

    private LinkedList applyAbstractSyntaxSelectionPolicy(LinkedList pcs) {
        ListIterator pcsi = pcs.listIterator();

        while (pcsi.hasNext()) {
            PresentationContext pc = (PresentationContext) pcsi.next();
            String abstractSyntaxUID = pc.getAbstractSyntaxUID();
            // Storage commitment and query/retrieve SOP classes are only accepted when supported/licensed;
            // 0 = acceptance, 3 = abstract syntax not supported
            //
            pc.setResultReason(((SOPClass.isImageStorage(abstractSyntaxUID) || SOPClass.isNonImageStorage(abstractSyntaxUID) || SOPClass.isVerification(abstractSyntaxUID)
                    || (abstractSyntaxUID.equalsIgnoreCase("1.2.840.10008.1.20.1") && m_isStorageCommitmentSOPClassSupported) || (SOPClass.isCompositeInstanceQuery(abstractSyntaxUID) && isQrScpLicensed)
                    || (SOPClass.isCompositeInstanceRetrieveWithMove(abstractSyntaxUID) && isQrScpLicensed)
                    || (SOPClass.isCompositeInstanceRetrieveWithGet(abstractSyntaxUID) && isQrScpLicensed)
                    || abstractSyntaxUID.equalsIgnoreCase("1.2.840.10008.5.1.4.31")) ? (byte) 0
                : (byte) 3));
        }

        return pcs;
    }

    private LinkedList applyTransferSyntaxSelectionPolicy(LinkedList pcs) {
        // Read once per call, not once per context.
        boolean canUseBzip = CapabilitiesAvailable.haveBzip2Support();

        ListIterator pcsi = pcs.listIterator();
        while (pcsi.hasNext()) {
            PresentationContext pc = (PresentationContext) pcsi.next();
            boolean foundExplicitVRLittleEndian = false;
            boolean foundImplicitVRLittleEndian = false;
            boolean foundExplicitVRBigEndian = false;
            boolean foundDeflated = false;
            boolean foundBzipped = false;

            List tsuids = pc.getTransferSyntaxUIDs();
            ListIterator tsuidsi = tsuids.listIterator();
            while (tsuidsi.hasNext()) {
                String transferSyntaxUID = (String) tsuidsi.next();
                if (transferSyntaxUID != null) {
                    if (transferSyntaxUID.equals(TransferSyntax.ImplicitVRLittleEndian)) {
                        foundImplicitVRLittleEndian = true;
                    } else if (transferSyntaxUID.equals(TransferSyntax.ExplicitVRLittleEndian)) {
                        foundExplicitVRLittleEndian = true;
                    } else if (transferSyntaxUID.equals(TransferSyntax.ExplicitVRBigEndian)) {
                        foundExplicitVRBigEndian = true;
                    } else if (transferSyntaxUID.equals(TransferSyntax.DeflatedExplicitVRLittleEndian)) {
                        foundDeflated = true;
                    } else if (transferSyntaxUID.equals(TransferSyntax.BzipExplicitVRLittleEndian)) {
                        foundBzipped = true;
                    }
                }
            }

            // The list is cleared first and then gets at most one entry, so a context with no
            // known syntax ends up with an empty list.
            pc.newTransferSyntaxUIDs();		// removing all those offered

            // Preference order is Bzip (only with bzip2 support), Deflated, Explicit Little
            // Endian, Explicit Big Endian, then Implicit Little Endian. For example, an offer of
            // Implicit LE and Explicit LE keeps only Explicit LE. Bzip offered without support
            // falls through to the next syntax that was offered.
            if (foundBzipped && canUseBzip) {
                pc.addTransferSyntaxUID(TransferSyntax.BzipExplicitVRLittleEndian);
            } else if (foundDeflated) {
                pc.addTransferSyntaxUID(TransferSyntax.DeflatedExplicitVRLittleEndian);
            } else if (foundExplicitVRLittleEndian) {
                pc.addTransferSyntaxUID(TransferSyntax.ExplicitVRLittleEndian);
            } else if (foundExplicitVRBigEndian) {
                pc.addTransferSyntaxUID(TransferSyntax.ExplicitVRBigEndian);
            } else if (foundImplicitVRLittleEndian) {
                pc.addTransferSyntaxUID(TransferSyntax.ImplicitVRLittleEndian);
            } else {
                // This also applies to contexts the first pass already rejected, so 4 replaces an
                // earlier 3.
                pc.setResultReason((byte) 4);	// transfer syntaxes not supported
            }

        }

        return pcs;
    }

    private LinkedList applyExplicitTransferSyntaxPreferencePolicy(LinkedList pcs) {
        // OK to create a new set of abstract syntaxes for each call, since state persists in the PresentationContexts
        HashSet allAbstractSyntaxesAcceptedWithExplicitVRTransferSyntax = new HashSet();

        ListIterator pcsi = pcs.listIterator();
        while (pcsi.hasNext()) {
            PresentationContext pc = (PresentationContext) pcsi.next();
            String transferSyntaxUID = pc.getTransferSyntaxUID();
            // Contexts that have no selected transfer syntax are skipped in both loops.
            if (transferSyntaxUID != null) {
                if (TransferSyntax.isExplicitVR(transferSyntaxUID)) {
                    allAbstractSyntaxesAcceptedWithExplicitVRTransferSyntax.add(pc.getAbstractSyntaxUID());
                }
            }
        }

        pcsi = pcs.listIterator();
        while (pcsi.hasNext()) {
            PresentationContext pc = (PresentationContext) pcsi.next();
            String transferSyntaxUID = pc.getTransferSyntaxUID();
            if (transferSyntaxUID != null) {
                // Example: if one context for a storage class is left with Explicit LE and another
                // for the same class with Implicit LE, the Implicit one gets reason 2, and the
                // peer must use the Explicit one.
                if (TransferSyntax.isImplicitVR(transferSyntaxUID)) {
                    if (allAbstractSyntaxesAcceptedWithExplicitVRTransferSyntax.contains(pc.getAbstractSyntaxUID())) {
                        pc.setResultReason((byte) 2);	// no reason (provider rejection) - already have Explicit
                    }
                }
            }
        }

        return pcs;
    }

}
