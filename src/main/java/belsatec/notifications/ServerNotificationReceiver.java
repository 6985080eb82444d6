/*
 * Connects one client session to server push notifications. A static map keyed by session id gives
 * each session a single receiver. Subscribing first registers the filter with the session and only
 * then records the listener locally. Unsubscribing cancels on the server only those filters that
 * no local listener still needs. A ReceiverThread pulls events through getNextEvent and calls
 * eventReceived, which fans each event out to the matching listeners.
 */
package belsatec.notifications;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import belsatec.imodule.IServerNotificationReceiver;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;

import zendania.iserver.IRomexisSession;
import zendania.iserver.IServerNotificationListener;
import zendania.iserver.ServerNotificationEvent;

public class ServerNotificationReceiver implements IServerNotificationReceiver {

    private final IRomexisSession m_romexisSession;
    private final ListenerRegistry m_listenerRegistry;
    private ReceiverThread m_receiverThread = null;

    /**
     * Entries are added but never removed, so a receiver lives as long as the class does.
     */
    private static final Map<Integer, ServerNotificationReceiver> m_receiverMap = new HashMap<>();

    public static synchronized ServerNotificationReceiver getInstanceFor(IRomexisSession romexisSession)
            throws RemoteException {
        int sessionId = romexisSession.getSessionID();
        if (m_receiverMap.get(sessionId) == null) {
            m_receiverMap.put(sessionId, new ServerNotificationReceiver(romexisSession));
        }

        return m_receiverMap.get(sessionId);
    }

    /**
     * Notifications count as enabled unless the server constant is exactly 0. A null proxy, a
     * lookup or cast failure, or a null value all give true.
     */
    public static boolean isEnabledIn(IBaseProxy baseProxy) {
        if (baseProxy == null) {
            return true;
        }

        Integer val = null;
        try {
            val = (Integer) baseProxy.getServerConstants("SERVER_NOTIFICATIONS_ENABLED");
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
            return true;
        }

        if (val != null && val == 0) {
            return false;
        }

        return true;
    }

    protected ServerNotificationReceiver(IRomexisSession romexisSession) {
        m_romexisSession = romexisSession;
        m_listenerRegistry = new ListenerRegistry();
    }

    @Override
    public void start() {
        // Calling it again while a thread is set does nothing. After stop clears the field, the
        // next start creates a new thread.
        if (m_receiverThread == null) {
            m_receiverThread = new ReceiverThread(this);
            m_receiverThread.start();
        }
    }

    @Override
    public void startInDaemon() {
        if (m_receiverThread == null) {
            m_receiverThread = new ReceiverThread(this);
            m_receiverThread.setDaemon(true);
            m_receiverThread.start();
        }
    }

    @Override
    public void stop() {
        if (m_receiverThread != null) {
            // Ending the thread depends on ReceiverThread catching the interrupt, usually while it
            // sleeps.
            m_receiverThread.interrupt();
            m_receiverThread = null;
        }
    }

    /**
     * Returns true on success
     */
    @Override
    public boolean subscribe(ServerNotificationEvent eventType, IServerNotificationListener callback) {
        if (!validateSubscription(eventType, callback)) {
            return false;
        }

        // The server is asked first, so if that call fails, no local listener is left that could
        // never receive events.
        try {
            m_romexisSession.subscribe(eventType);
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
            return false;
        }

        m_listenerRegistry.addListener(eventType, callback);
        return true;
    }

    protected boolean validateSubscription(ServerNotificationEvent eventType, IServerNotificationListener callback) {
        if (eventType == null) {
            return false;
        }

        if (callback == null) {
            return false;
        }

        // type 1: image changes
        if (eventType.notificationType == 1
                && eventType.patientId == ListenerRegistry.ANY) {
            RxLogWriter.LOG.warn("Not allowed to subscribe to image changes of all patients--ignoring");
            return false;
        }

        return true;
    }

    @Override
    public void unsubscribe(ServerNotificationEvent eventType, IServerNotificationListener callback) {
        // Only filters that no listener uses any more come back. Filters still used by another
        // listener remain subscribed on the server.
        List<ServerNotificationEvent> removedFilters = m_listenerRegistry.removeListener(eventType, callback);
        if (removedFilters == null || removedFilters.isEmpty()) {
            return;
        }
        for (ServerNotificationEvent removedFilter : removedFilters) {
            try {
                // Each filter is cancelled on its own, so one failure is logged and the others are
                // still cancelled.
                m_romexisSession.unsubscribe(removedFilter);
            } catch (Exception e) {
                RxLogWriter.LOG.catching(e);
            }
        }
    }

    protected ServerNotificationEvent getNextEvent() throws RemoteException, Exception {
        return m_romexisSession.getNextServerNotificationEvent();
    }

    protected void eventReceived(ServerNotificationEvent event) {
        // The set is a copy made under the registry lock, so the callbacks below run without
        // holding that lock.
        Set<IServerNotificationListener> listeners = m_listenerRegistry.getListeners(event);
        if (listeners == null) {
            return;
        }

        for (IServerNotificationListener l : listeners) {
            try {
                // An exception from one listener is logged and does not stop delivery to the rest.
                l.onEventNotification(event);
            } catch (Exception e) {
                RxLogWriter.LOG.catching(e);
            }
        }
    }
}
