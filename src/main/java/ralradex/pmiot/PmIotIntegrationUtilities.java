/*
 * Builds user-tracking events and passes them through an IBaseProxy call tagged as a SUBMIT_EVENT
 * connection event, logging instead of throwing on any failure. It also turns raw indication and
 * preset strings into the enum constants, with unmatched strings becoming other.
 */
package ralradex.pmiot;

import java.rmi.RemoteException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.UUID;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;

public class PmIotIntegrationUtilities {
    /**
     *
     * Submits a USER TRACKING event to IoT about patient that has been opened from the client.
     *
     */
    public static void submitPatientOpenedEvent(final int daysSinceLastOpened, final IBaseProxy proxy) {
        // Checked before the event is built, so a missing proxy costs no work and sends nothing.
        if (proxy == null) {
            RxLogWriter.LOG.error("Base proxy not defined");
            return;
        }

        PmIotUserTrackingEvent patientOpenedEvent = new PmIotUserTrackingEvent();

        // A fresh random id per call keeps two openings of the same patient distinct.
        patientOpenedEvent.setEventId(UUID.randomUUID());
        patientOpenedEvent.setType(PmIotUserTrackingEvent.EventType.ROMEXIS_PATIENT_OPENED.toString());
        // The timestamp records when the event was built, in the machine's default zone, not when
        // it reaches the server.
        patientOpenedEvent.setOriginalTimestamp(ZonedDateTime.ofInstant(Instant.now(), ZoneId.systemDefault()));
        patientOpenedEvent.setRomexisClientInformation();
        patientOpenedEvent.setDaysSinceLastOpened(daysSinceLastOpened);

        submitEventToTaltalorIoT(patientOpenedEvent, proxy);
    }

    public static void submitEventToTaltalorIoT(PmIotUserTrackingEvent event, IBaseProxy proxy) {
        if (proxy == null) {
            RxLogWriter.LOG.error("Base proxy not defined");
            return;
        }
        try {
            // Any exception is only logged; it skips the success message and is never passed to
            // the caller, who cannot tell whether submission worked.
            proxy.handleTaltalorIotIntegrationConnectionEvent(PmIotIntegration.ConnectionEvent.SUBMIT_EVENT, event);
            RxLogWriter.LOG.info("Event submitted to Dentaco IoT with id: " + event.getId().toString());
        } catch (RemoteException e) {
            RxLogWriter.LOG.catching(e);
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        }
    }

    /**
     * Returns the ScanIndication matching the given label, or other if none matches.
     */
    public static PmIotIntegrationConstants.ScanIndication getValidIndicationEnumValue(final String rxIndication) {
        // Thin wrapper: a null or unknown label gives other, never an exception.
        return PmIotIntegrationConstants.ScanIndication.valueOfLabel(rxIndication);
    }

    /**
     * Returns the ScanPreset matching the given label, or other if none matches.
     */
    public static PmIotIntegrationConstants.ScanPreset getValidPresetEnumValue(final String rxPreset) {
        return PmIotIntegrationConstants.ScanPreset.valueOfLabel(rxPreset);
    }
}
