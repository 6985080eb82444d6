/*
 * Runs a named background loop that asks the parent receiver for the next server event and hands
 * each non-null event back to it for delivery. After each delivered event it waits for the poll
 * delay, and after a failed fetch it waits for the error delay. A failure to fetch or to deliver
 * is logged and the loop goes on; an interrupt, including one during a sleep, ends it.
 */
package belsatec.notifications;

import ralradex.tools.RxLogWriter;
import ralradex.tools.SystemProperty;

import zendania.iserver.ServerNotificationEvent;

class ReceiverThread extends Thread {
    private static final String RECEIVER_THREAD_NAME = "Server Notification ReceiverThread";
    private static final int SERVER_NOTIFY_POLL_DELAY_DEFAULT_MS = 100;
    private static final int SERVER_NOTIFY_ERROR_DELAY_DEFAULT_MS = 61 * 1000;

    protected final ServerNotificationReceiver m_parent;
    protected final int m_pauseAfterEventMs;
    protected final int m_pauseAfterErrorMs;

    protected ReceiverThread(ServerNotificationReceiver parent) {
        super(RECEIVER_THREAD_NAME);
        m_parent = parent;
        // Both delays come from system properties, with defaults of 100 ms and 61 s. A value of
        // zero or less turns that pause off.
        m_pauseAfterEventMs = SystemProperty.getInt("servernotify.polldelay", SERVER_NOTIFY_POLL_DELAY_DEFAULT_MS);
        m_pauseAfterErrorMs = SystemProperty.getInt("servernotify.errordelay", SERVER_NOTIFY_ERROR_DELAY_DEFAULT_MS);
    }

    @Override
    public void run() {
        try {
            while (!isInterrupted()) {
                ServerNotificationEvent event = null;

                try {
                    event = m_parent.getNextEvent();
                } catch (Exception e) {
                    RxLogWriter.LOG.warn("Error getting server notifications, waiting and retrying: " + e.toString());
                    if (m_pauseAfterErrorMs > 0) {
                        Thread.sleep(m_pauseAfterErrorMs);
                    }
                }
                // A null event, whether returned or left after an error, goes straight to the next
                // fetch without the poll pause.
                if (event == null) {
                    continue;
                }

                try {
                    m_parent.eventReceived(event);
                } catch (Exception e) {
                    RxLogWriter.LOG.warn("Error delivering server notifications: " + e.toString());
                }

                if (m_pauseAfterEventMs > 0) {
                    Thread.sleep(m_pauseAfterEventMs);
                }
            }
        } catch (InterruptedException e) {
            // ignore
        }

        RxLogWriter.LOG.debug("ReceiverThread exit");
    }
}
