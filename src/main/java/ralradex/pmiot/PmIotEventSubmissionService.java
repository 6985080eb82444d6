/*
 * Runs one background thread that, once init is called, checks the integration's connection state
 * at a fixed rate and asks it to submit buffered events only while it is connected. A shared flag,
 * reached through the singleton, records whether submission counts as running: init sets it true,
 * and any failure clears it.
 */
package ralradex.pmiot;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

public class PmIotEventSubmissionService {
    /**
     * Stays null until init creates it.
     */
    private ScheduledExecutorService executor;
    private AtomicBoolean eventSubmissiongRunning = new AtomicBoolean(false);
    private static PmIotEventSubmissionService instance = null;

    /**
     * Synchronized so that two threads calling this for the first time still end up sharing one
     * instance.
     */
    public static synchronized PmIotEventSubmissionService getInstance() {
        if (instance == null) {
            instance = new PmIotEventSubmissionService();
        }
        return instance;
    }

    public void init() {
        try {
            eventSubmissiongRunning.set(true);
            executor = Executors.newScheduledThreadPool(1);

            // The first run starts at once and later runs follow every 60 seconds; because run
            // catches everything, no exception escapes, so the executor keeps rescheduling the
            // task even after a failure has cleared the flag.
            executor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (PmIotIntegration.getInstance().getCurrentState() == PmIotIntegration.ConnectionState.CONNECTED) {
                            PmIotIntegration.getInstance().submitEvents();
                        } else if (RxSettings.getGN(2501, 0) == 1) {
                            RxLogWriter.LOG.info("Waiting for Dentaco Iot Connection. Current state: " + PmIotIntegration.getInstance().getCurrentState());
                        }
                    } catch (Exception e) {
                        PmIotEventSubmissionService.getInstance().setEventSubmissionRunning(false);
                        RxLogWriter.LOG.catching(e);
                    }
                }
            }, 0L, PmIotIntegrationConstants.PMIOT_EVENT_SUBMISSION_BUFFER_REFRESH_RATE, TimeUnit.SECONDS);

        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
            eventSubmissiongRunning.set(false);
        }


    }

    public void setEventSubmissionRunning(boolean value) {
        eventSubmissiongRunning.set(value);
    }

    /**
     * Returns the live AtomicBoolean rather than a snapshot, so callers see later changes and can
     * change it too.
     */
    public AtomicBoolean getEventSubmissionRunning() {
        return eventSubmissiongRunning;
    }
}
