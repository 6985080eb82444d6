/*
 * Keeps an in-memory set of subscriptions that pairs a notification filter (a type and a patient
 * id) with a listener, guarded by one private lock. Adding stores a pair, and a repeat of the same
 * pair is kept once. Removal returns the filters that no listener still uses, so the caller can
 * cancel them on the server. Lookup picks the listeners whose subscription type equals the event's
 * type and whose patient id matches, with ANY on either side matching every patient.
 */
package belsatec.notifications;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ralradex.tools.RxLogWriter;

import zendania.iserver.IServerNotificationListener;
import zendania.iserver.ServerNotificationEvent;

class ListenerRegistry {

    /**
     * Patient id value that getListeners treats as matching any patient, on either the
     * subscription or the event.
     */
    public static final int ANY = -1;
    /**
     * Written only to the trace log when removeListener gets a null filter; it is never stored in
     * the set.
     */
    public static final int NULL = -2;

    /**
     * One subscription: a type, a patient id and a listener. Two elements are equal when all three
     * match, and the listener is compared by reference, not with equals.
     */
    protected static class SubscribeElement {

        protected static SubscribeElement from(
                ServerNotificationEvent event, IServerNotificationListener listener) {

            return new SubscribeElement(
                    event.getNotificationType(),
                    event.getPatientId(),
                    listener);
        }

        protected SubscribeElement(int type, int patientId, IServerNotificationListener listener) {
            this.type = type;
            this.patientId = patientId;
            this.listener = listener;
        }

        protected int type = ANY;
        protected int patientId = ANY;
        protected IServerNotificationListener listener = null;

        @Override
        public boolean equals(Object other) {
            if (other == null) {
                return false;
            }

            if (!(other instanceof SubscribeElement)) {
                return false;
            }

            SubscribeElement otherElement = (SubscribeElement) other;
            return otherElement.type == this.type
                    && otherElement.patientId == this.patientId
                    && otherElement.listener == this.listener;
        }

        @Override
        public int hashCode() {
            // Consistent with equals because equal elements hold the same listener object. For
            // example, type 2 and patient 5 give 2*31+5 = 67 plus the listener's hash.
            return (this.type * 31 + this.patientId + this.listener.hashCode());
        }
    }

    /**
     * Every read and write of m_subscribeSet takes this lock, so registration, removal and lookup
     * can run from different threads.
     */
    private final Object m_subscribeSetLock = new Object();

    protected final Set<SubscribeElement> m_subscribeSet;

    protected ListenerRegistry() {
        m_subscribeSet = new HashSet<>();
    }

    protected void addListener(ServerNotificationEvent filter, IServerNotificationListener listener) {
        if (listener == null) {
            return;
        }

        RxLogWriter.LOG.trace("Add listener: "
                + filter.getNotificationType() + " " + filter.getPatientId()
                + ", " + listener);

        synchronized (m_subscribeSetLock) {
            m_subscribeSet.add(SubscribeElement.from(filter, listener));
        }
    }

    /**
     * remove all listeners that match filter, listener or both. Filter can be
     * null when listener != null, meaning remove all filter/listener pairs with
     * that specific listener. Returns a list of all filters for which there are
     * no more listeners registered.
     *
     * @param filter If null, look for all listeners registered to the specified
     * listener
     * @param listener Necessary! Cannot use this method to remove all listeners
     * with a specific filter
     */
    protected List<ServerNotificationEvent> removeListener(
            ServerNotificationEvent filter, IServerNotificationListener listener) {

        List<ServerNotificationEvent> result = new ArrayList<>();

        int notificationType = filter == null ? NULL : filter.getNotificationType();
        int patientId = filter == null ? NULL : filter.getPatientId();

        RxLogWriter.LOG.trace("Remove listener: "
                + notificationType + " " + patientId
                + ", " + listener);

        synchronized (m_subscribeSetLock) {
            Iterator<SubscribeElement> it = m_subscribeSet.iterator();
            while (it.hasNext()) {
                SubscribeElement elem = it.next();

                // With no filter, every pair for this listener is removed, and a new event that
                // records each removed type and patient id is collected. Each pair has a different
                // filter because the listener is the same, so the list has no duplicates.
                if (filter == null) {
                    if (listener == elem.listener) {
                        ServerNotificationEvent ev = new ServerNotificationEvent(this);
                        ev.setNotificationType(elem.type);
                        ev.setPatientId(elem.patientId);
                        result.add(ev);

                        it.remove();
                    }
                } else {
                    // With a filter, at most one element can match, because the set holds one copy
                    // of each type, patient and listener triple.
                    if (elem.type == filter.notificationType
                            && elem.patientId == filter.patientId
                            && elem.listener == listener) {
                        result.add(filter);
                        it.remove();
                    }
                }
            }
        }

        // Runs after the lock is released: it drops every filter that another listener still uses,
        // so the server subscription stays in place for them.
        pruneRemovedFilterList(result);
        return result;
    }

    protected void pruneRemovedFilterList(List<ServerNotificationEvent> resultList) {
        Iterator<ServerNotificationEvent> it = resultList.iterator();
        while (it.hasNext()) {
            ServerNotificationEvent ev = it.next();
            if (containsFilter(ev)) {
                it.remove();
            }
        }
    }

    /**
     * Matches on type and patient id only and ignores the listener, so it is true when any
     * listener still holds the filter.
     */
    protected boolean containsFilter(ServerNotificationEvent filter) {
        synchronized (m_subscribeSetLock) {
            return m_subscribeSet.stream().anyMatch((elem) -> (
                                        elem.type == filter.notificationType
                                        && elem.patientId == filter.patientId));
        }
    }

    protected Set<IServerNotificationListener> getListeners(ServerNotificationEvent filter) {
        Set<IServerNotificationListener> result = new HashSet<>();
        if (filter == null) {
            return result;
        }

        synchronized (m_subscribeSetLock) {
            Iterator<SubscribeElement> it = m_subscribeSet.iterator();
            while (it.hasNext()) {
                SubscribeElement elem = it.next();

                // The type must be equal; ANY is not treated as a wildcard for the type.
                if (elem.type != filter.notificationType) {
                    continue;
                }

                // For example, a subscription to (3, ANY) and one to (3, 42) both match an event
                // (3, 42), but a subscription to (3, 7) is skipped.
                if (filter.patientId != ANY
                        && elem.patientId != ANY
                        && elem.patientId != filter.patientId) {
                    continue;
                }

                result.add(elem.listener);
            }

            RxLogWriter.LOG.trace("Get listeners for: "
                    + filter.getNotificationType() + " " + filter.getPatientId()
                    + ", there were " + result.size());
        }

        return result;
    }
}
