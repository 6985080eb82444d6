/*
 * Listener of a bone segment's transform: models and panels register with a segment and are told
 * when it (or an ancestor) was moved. The listener type decides in which order and at which level
 * of the segment tree panels are notified.
 */
package sellemex.cloud;

import sellemex.types.CBoneSegment;

public interface ISegmentChangeListener {

	/** Kinds of listeners the segment tree tells apart when notifying panels. */
	public enum SegmentListenerType {
		SurgerySlicePanel, RayTracingPanel, Other
	}

	/**
	 * @param segment the segment the listener is registered on
	 */
	public void segmentTransformChanged(CBoneSegment segment);

	/** @return the kind of this listener */
	public SegmentListenerType getListenerType();
}
