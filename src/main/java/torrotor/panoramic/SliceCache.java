/*
 * A small cache of sampled panoramic slices shared by panoramic slicers: keeps the most recent
 * results and hands one back when its type matches and its options are good for the request.
 */
package torrotor.panoramic;

import java.util.LinkedList;

import torrotor.panoramic.VolumeSliceData.VolumeSliceDataType;

public class SliceCache {

    /** How many results are kept; the oldest is dropped first. */
    private static final int MAX_ENTRIES = 8;

    private final LinkedList<VolumeSliceData> m_Entries = new LinkedList<VolumeSliceData>();

    public synchronized void addCachedSlice(VolumeSliceData data) {
        if (data == null || data.m_Options == null) {
            return;
        }
        m_Entries.remove(data);
        m_Entries.addFirst(data);
        while (m_Entries.size() > MAX_ENTRIES) {
            m_Entries.removeLast();
        }
    }

    public synchronized VolumeSliceData getCachedSlice(VolumeSlicerOptions slicerOpt, VolumeSliceDataType type) {
        for (VolumeSliceData data : m_Entries) {
            if (data.m_Type == type && data.m_Options != null && data.m_Options.isGood(slicerOpt)) {
                return data;
            }
        }
        return null;
    }

    public synchronized void clearSliceCache() {
        m_Entries.clear();
    }
}
