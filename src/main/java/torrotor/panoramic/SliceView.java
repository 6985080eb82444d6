/*
 * The state of one slice view (one module key such as X, PS or CC): the current slice, its
 * thickness and section distance, the highlighted slice, the panel grid layout and the
 * rendering options of the whole view and of its sub positions (grid panels).
 */
package torrotor.panoramic;

import java.util.ArrayList;

import torrotor.ui.SliceViewOptions;
import torrotor.ui.SliceViewOptionsGroup;

public class SliceView {

	/** View attribute that holds the thickness of a sub position. */
	private static final int ATTR_THICKNESS = 45;

	private String m_ModuleKey;
	private double m_Slice = 0d;
	private double m_Thickness = 0d;
	private double m_Distance = 0d;
	private int m_HighlightedSlice = -1;
	private boolean m_PanoramicAutofocus = false;

	/** Panel grid: the focused panel, the number of panels and of rows. */
	public int m_GridFocus = 0;
	public int m_GridPanelCnt = 1;
	public int m_GridRowCnt = 1;

	private SliceViewOptionsGroup m_OptionsGroup = new SliceViewOptionsGroup();

	public SliceView(String moduleKey) {
		m_ModuleKey = moduleKey;
	}

	public String getModuleKey() {
		return m_ModuleKey;
	}

	public double getSlice() {
		return m_Slice;
	}

	public void setSlice(double slice) {
		m_Slice = slice;
	}

	public void setSlice(int slice) {
		m_Slice = slice;
	}

	public double getThickness() {
		return m_Thickness;
	}

	public void setThickness(double thickness) {
		m_Thickness = thickness;
	}

	/** Stores the thickness of one sub position in its own options. */
	public void setSubThickness(int pos, double thickness) {
		getSubOptions(pos).setViewAttrib(ATTR_THICKNESS, thickness);
	}

	public double getDistance() {
		return m_Distance;
	}

	public void setDistance(double distance) {
		m_Distance = distance;
	}

	public int getHighlightedSlice() {
		return m_HighlightedSlice;
	}

	/**
	 * @return true when the highlighted slice changed
	 */
	public boolean setHighlightedSlice(int index) {
		if (m_HighlightedSlice == index) {
			return false;
		}
		m_HighlightedSlice = index;
		return true;
	}

	public boolean getPanoramicAutofocus() {
		return m_PanoramicAutofocus;
	}

	public void setPanoramicAutofocus(boolean b) {
		m_PanoramicAutofocus = b;
	}

	public int getGridFocus() {
		return m_GridFocus;
	}

	public void setGridFocus(int focus) {
		m_GridFocus = focus;
	}

	public int getGridPanelCnt() {
		return m_GridPanelCnt;
	}

	public void setGridPanelCnt(int cnt) {
		m_GridPanelCnt = cnt;
	}

	public int getGridRowCnt() {
		return m_GridRowCnt;
	}

	public void setGridRowCnt(int cnt) {
		m_GridRowCnt = cnt;
	}

	public SliceViewOptionsGroup getSliceViewOptionsGroup() {
		return m_OptionsGroup;
	}

	/**
	 * Sets the render mode of the listed positions; without positions the common options get it.
	 */
	public void setRendMode(ArrayList<Integer> positions, int rendMode) {
		if (positions == null || positions.isEmpty()) {
			m_OptionsGroup.getSliceViewOptions().setRenderMode(rendMode);
			return;
		}
		for (Integer pos : positions) {
			setSubRendMode(pos, rendMode);
		}
	}

	public void setSubRendMode(int pos, int rendMode) {
		getSubOptions(pos).setRenderMode(rendMode);
	}

	/**
	 * Sets the slice mode of the listed positions; without positions the common options get it.
	 */
	public void setSliceMode(ArrayList<Integer> positions, int sliceMode) {
		if (positions == null || positions.isEmpty()) {
			m_OptionsGroup.getSliceViewOptions().setSliceMode(sliceMode);
			return;
		}
		for (Integer pos : positions) {
			setSubSliceMode(pos, sliceMode);
		}
	}

	public void setSubSliceMode(int pos, int sliceMode) {
		getSubOptions(pos).setSliceMode(sliceMode);
	}

	/**
	 * Sets a rendering attribute on the listed positions, or on the common options when none
	 * are listed.
	 */
	public void adjustSubRend(ArrayList<Integer> positions, int attribId, double val) {
		if (positions == null || positions.isEmpty()) {
			m_OptionsGroup.getSliceViewOptions().setViewAttrib(attribId, val);
			return;
		}
		for (Integer pos : positions) {
			setStoredSubViewValue(pos, attribId, val);
		}
	}

	public void setStoredSubViewValue(int position, int attribId, double val) {
		getSubOptions(position).setViewAttrib(attribId, val);
	}

	public void clearSliceViewOptions() {
		m_OptionsGroup = new SliceViewOptionsGroup();
	}

	/**
	 * The options of one sub position, created from the common options when missing.
	 */
	private SliceViewOptions getSubOptions(int pos) {
		SliceViewOptions opts = m_OptionsGroup.getSubSliceViewOptions(pos);
		if (opts == null) {
			opts = m_OptionsGroup.getSliceViewOptions().clone();
			m_OptionsGroup.setSubSliceViewOptions(pos, opts);
		}
		return opts;
	}
}
