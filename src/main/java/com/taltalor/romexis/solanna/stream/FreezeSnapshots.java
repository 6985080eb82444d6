/*
 * Collects snapshot records (taker, source URL, local file) under one lock, then either hands each
 * record to the given listeners or deletes its file, emptying the list in both cases. Every access
 * to the list goes through m_freezeSnapshotListLock, so adding on one thread and delivering or
 * clearing on another never overlap.
 */
package com.taltalor.romexis.solanna.stream;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FreezeSnapshots {
    private final List<Element> m_freezeSnapshotList;
    public class Element {
        public final SnapshotTaker snapshotTaker;
        public final String snapshotUrl;
        public final String filename;
        public Element (SnapshotTaker st, String url, String filename) {
            snapshotTaker = st;
            snapshotUrl = url;
            this.filename = filename;
        }
    }

    /**
     * clear is called while deleteAndClear or deliverAndClear already hold this lock; that works
     * because Java monitors are reentrant.
     */
    private final Object m_freezeSnapshotListLock = new Object ();

    public FreezeSnapshots () {
        m_freezeSnapshotList = new ArrayList<> ();
    }


    public void add (SnapshotTaker st, String url, String filename) {
        synchronized (m_freezeSnapshotListLock) {
            m_freezeSnapshotList.add(new Element (st, url, filename));
        }
    }

    /**
     * Delete all files in the list and remove all elements
     */
    public void deleteAndClear () {
        synchronized (m_freezeSnapshotListLock) {
            for (Element es: m_freezeSnapshotList) {
                File file = new File (es.filename);
                // The result of delete is ignored; the element is removed whether or not the file
                // was deleted.
                file.delete();
            }
            this.clear();
        }
    }

    public boolean hasAny () {
        synchronized (m_freezeSnapshotListLock) {
            return !m_freezeSnapshotList.isEmpty();
        }
    }

    public void clear () {
        synchronized (m_freezeSnapshotListLock) {
            m_freezeSnapshotList.clear();
        }
    }
    public void deliverAndClear (SnapshotTaker.Listener... listeners) {
        synchronized (m_freezeSnapshotListLock) {
            // A null listener array delivers nothing but still clears the list. Each element goes
            // to every listener, so two elements and three listeners make six calls, all made
            // while the lock is held.
            if (listeners != null) {
                for (Element es: m_freezeSnapshotList) {
                    for (SnapshotTaker.Listener listener: listeners) {
                        listener.snapshotTaken(es.snapshotTaker, es.snapshotUrl, es.filename);
                    }
                }
            }
            this.clear();
        }
    }
}
