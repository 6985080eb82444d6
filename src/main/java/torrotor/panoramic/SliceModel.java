/*
 * Keeps the slice, thickness, zoom, crop and rendering state of every slice view under one UI key,
 * and broadcasts each change to registered listeners as a numbered SliceChangeEvent. Views live in
 * m_SliceViews keyed by module key. Most setters create a missing view on demand, while most
 * getters throw or return a sentinel when it is absent. resetData must run before slice positions
 * mean anything, because it loads the volume extents that setSlice and getDataRange bound against.
 * Slice moves are also pushed to every CubeOrientation as cross positions, and crop state is built
 * by setCropInit and setCropDx from whichever direction the crop is drawn in.
 */
package torrotor.panoramic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;

import javax.swing.event.EventListenerList;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.module.ImageController;
import torrotor.ui.CubeOrientation;
import torrotor.ui.RenderMode;
import torrotor.ui.SliceViewOptions;
import torrotor.ui.SliceViewOptionsGroup;

import sellemex.types_3d.Constant3D;

public class SliceModel {


	/**
	 * UI key this model serves; it selects the default view set, the orientation array and the
	 * panoramic key used by the autofocus and render events.
	 */
	protected String m_UIKey;
	protected ImageController m_ImageController;
	/**
	 * Slice thickness in voxels; resetData reads it from the controller and setThicknessInVoxels
	 * turns it into millimetres with m_PixelSize.
	 */
	protected int m_ThicknessInVoxels = 1;
	/**
	 * Millimetres per voxel, cached by resetData; until then it stays 1, so any thickness computed
	 * earlier is effectively in voxels.
	 */
	protected double m_PixelSize = 1d;

	/**
	 * Volume extent per axis in voxels, loaded by resetData from m_Orientation; all zero before
	 * that, so setSlice then accepts only slice 0.
	 */
	protected int m_XSize = 0;
	protected int m_YSize = 0;
	protected int m_ZSize = 0;

	/**
	 * Orientations shared with the controller; each one is linked back to this model and receives
	 * cross positions from setSlice. Assigned only when the model is croppable, and methods that
	 * loop over it assume that case.
	 */
	protected CubeOrientation[] m_Orientations;
	/**
	 * The entry at index 0 of m_Orientations, used by resetData as the source of the volume
	 * extents.
	 */
	protected CubeOrientation m_Orientation;
	/**
	 * Holds listeners in the class/listener pair layout of EventListenerList.
	 */
	protected EventListenerList m_EventListeners = new EventListenerList();

	protected double m_CropDx;
	protected double m_CropDy;
	/**
	 * Crop box in voxel coordinates: the origin fields are the low corner and m_CropX/Y/Z the
	 * extents; setDefaultState resets it to the whole volume.
	 */
	protected double m_CropOriginX = 0;
	protected double m_CropOriginY = 0;
	protected double m_CropOriginZ = 0;
	protected double m_CropX = 0;
	protected double m_CropY = 0;
	protected double m_CropZ = 0;
	/**
	 * The same crop box in screen units, filled from the screen arguments of setCropInit and
	 * setCropDx.
	 */
	protected double m_ScreenCropOriginX = 0;
	protected double m_ScreenCropOriginY = 0;
	protected double m_ScreenCropOriginZ = 0;
	protected double m_ScreenCropX = 0;
	protected double m_ScreenCropY = 0;
	protected double m_ScreenCropZ = 0;
	/**
	 * Slice views keyed by module key such as X, CY or SZ.
	 */
	protected Hashtable<String, SliceView> m_SliceViews;
	/**
	 * Zoom state per module key, created on the first zoomChanged for that key.
	 */
	protected HashMap<String, ZoomCache> m_ZoomValues = new HashMap<String, ZoomCache>();


	/**
	 * Per-axis flags that become true once a crop drawn in another direction has fixed that axis's
	 * extent. While false, setCropInit centres the axis on its current slice and setCropDx seeds
	 * its extent.
	 */
	boolean m_XCropSet = false;
	boolean m_YCropSet = false;
	boolean m_ZCropSet = false;
	/**
	 * Static, so one pool is shared by every SliceModel.
	 */
	public static ExecutorService m_ThreadPool;

	// Every individual input will get a reference
	// to the SliceController
	public SliceModel(ImageController c, boolean isElementCroppable, String uiKey) {

		// The UI key picks which controller orientation array to use, and the entry at index 0
		// becomes the active orientation.
		if (isElementCroppable) {
			if (uiKey.equals("M")) {
				m_Orientations = c.getCompareOrientations();
			} else if (uiKey.equals("E")) {
				m_Orientations = c.getExplorerOrientations();
			} else if (uiKey.equals("SU")) {
				m_Orientations = c.getSurgeryOrientations();
			} else if (uiKey.equals("CEPHU")) {
				m_Orientations = c.getCephOrientations();
			}
			// Null entries are skipped; every other orientation is linked back to this model.
			for (int i = 0; i < m_Orientations.length; ++i) {
				if (m_Orientations[i] != null) {
					m_Orientations[i].addSliceController(this);
				}
			}
			m_Orientation = m_Orientations[0];
		}
		m_ImageController = c;
		m_UIKey = uiKey;
		m_SliceViews = new Hashtable<String, SliceView>();
		// Views are built after the map exists; the key's family decides which set is created.
		setDefaultViews();
	}

	public String getUIKey() {
		return m_UIKey;
	}

	/**
	 * Builds the fixed view set for the UI key's family: three axis views for explorer, surgery
	 * and ceph keys, and nine for superimpose, which has upper and lower sets besides the common
	 * one. A key of no family starts with an empty map and relies on on-demand creation.
	 */
	protected void setDefaultViews() {
		SliceView view;
		if (Constant3D.keyOfExplorer(m_UIKey)) {
			view = new SliceView("X");
			m_SliceViews.put("X", view);
			view = new SliceView("Y");
			m_SliceViews.put("Y", view);
			view = new SliceView("Z");
			m_SliceViews.put("Z", view);
		} else if (Constant3D.keyOfSuperimpose(m_UIKey)) {
			view = new SliceView("CX");
			m_SliceViews.put("CX", view);
			view = new SliceView("CY");
			m_SliceViews.put("CY", view);
			view = new SliceView("CZ");
			m_SliceViews.put("CZ", view);
			view = new SliceView("CXU");
			m_SliceViews.put("CXU", view);
			view = new SliceView("CYU");
			m_SliceViews.put("CYU", view);
			view = new SliceView("CZU");
			m_SliceViews.put("CZU", view);
			view = new SliceView("CXL");
			m_SliceViews.put("CXL", view);
			view = new SliceView("CYL");
			m_SliceViews.put("CYL", view);
			view = new SliceView("CZL");
			m_SliceViews.put("CZL", view);
		} else if (Constant3D.keyOfSurgery(m_UIKey)) {
			view = new SliceView("SX");
			m_SliceViews.put("SX", view);
			view = new SliceView("SY");
			m_SliceViews.put("SY", view);
			view = new SliceView("SZ");
			m_SliceViews.put("SZ", view);
		} else if (Constant3D.keyOfCeph(m_UIKey)) {
			view = new SliceView("CEPHX");
			m_SliceViews.put("CEPHX", view);
			view = new SliceView("CEPHY");
			m_SliceViews.put("CEPHY", view);
			view = new SliceView("CEPHZ");
			m_SliceViews.put("CEPHZ", view);
		}
	}

	/**
	 * A module seen for the first time always gets a view with the grid layout and fires event 29.
	 * For a known module the event fires only when the panel or row count changes or
	 * switchTangentState is true, and the focus id is stored only in those cases. Example: a view
	 * at 4 panels and 2 rows, called again with 4, 2 and false, stays unchanged and silent.
	 */
	public void gridSizeChanged(int panelCnt, int rowCnt, int focusId, boolean switchTangentState, String module) {

		if (m_SliceViews.containsKey(module) == false) {
			SliceView view = new SliceView(module);
			view.setGridPanelCnt(panelCnt);
			view.setGridRowCnt(rowCnt);
			view.setGridFocus(focusId);
			m_SliceViews.put(module, view);
			fireSliceChangeEvent(29, module);
		} else {
			SliceView view = m_SliceViews.get(module);
			int currPanelCnt = view.getGridPanelCnt();
			int currRowCnt = view.getGridRowCnt();

			if (currPanelCnt != panelCnt || currRowCnt != rowCnt || switchTangentState == true) {
				view.setGridPanelCnt(panelCnt);
				view.setGridRowCnt(rowCnt);
				view.setGridFocus(focusId);
				fireSliceChangeEvent(29, module);
			}
		}
	}

	/**
	 * Returns the existing view or creates and stores an empty one, so callers never get null.
	 */
	public SliceView getSliceView(String module) {

		if (m_SliceViews.containsKey(module)) {
			return m_SliceViews.get(module);
		}
		SliceView view = new SliceView(module);
		m_SliceViews.put(module, view);
		return view;
	}

	/**
	 * Reads the controller on each call instead of the cached m_PixelSize, so it can differ from
	 * the value used in thickness math until resetData runs again.
	 */
	public double getPixelSize() {
		return m_ImageController.getPixelSizeMM();
	}

	/**
	 * Stores the voxel count and pushes the millimetre thickness to each axis view of the key's
	 * family, firing one event 12 per view with adjusting false. Example: 3 voxels at 0.25 mm
	 * gives 0.75 on every view.
	 */
	public void setThicknessInVoxels(int v) {
		m_ThicknessInVoxels = v;
		if (Constant3D.keyOfExplorer(m_UIKey)) {
			adjustThickness(m_ThicknessInVoxels * m_PixelSize, false, "X");
			adjustThickness(m_ThicknessInVoxels * m_PixelSize, false, "Y");
			adjustThickness(m_ThicknessInVoxels * m_PixelSize, false, "Z");
		} else if (Constant3D.keyOfSuperimpose(m_UIKey)) {
			adjustThickness(m_ThicknessInVoxels * m_PixelSize, false, "CX");
			adjustThickness(m_ThicknessInVoxels * m_PixelSize, false, "CY");
			adjustThickness(m_ThicknessInVoxels * m_PixelSize, false, "CZ");
			adjustThickness(m_ThicknessInVoxels * m_PixelSize, false, "CXL");
			adjustThickness(m_ThicknessInVoxels * m_PixelSize, false, "CYL");
			adjustThickness(m_ThicknessInVoxels * m_PixelSize, false, "CZL");
			adjustThickness(m_ThicknessInVoxels * m_PixelSize, false, "CXU");
			adjustThickness(m_ThicknessInVoxels * m_PixelSize, false, "CYU");
			adjustThickness(m_ThicknessInVoxels * m_PixelSize, false, "CZU");
		} else if (Constant3D.keyOfCeph(m_UIKey)) {
			adjustThickness(m_ThicknessInVoxels * m_PixelSize, false, "CEPHX");
			adjustThickness(m_ThicknessInVoxels * m_PixelSize, false, "CEPHY");
			adjustThickness(m_ThicknessInVoxels * m_PixelSize, false, "CEPHZ");
		}
	}

	/**
	 * Options on every view are cleared before the event, so listeners that read options see them
	 * empty.
	 */
	public void clearData(int bound) {
		clearSliceViewOptions();
		fireSliceChangeEvent(20, bound);
	}

	public void cubeTurned(int bound) {
		fireSliceChangeEvent(19, bound, m_UIKey);
	}

	public void cubeTurned(int bound, String id) {
		fireSliceChangeEvent(19, bound, m_UIKey, id);
	}

	public void dataTurned(int bound) {
		fireSliceChangeEvent(23, bound);
	}

	/**
	 * Reuses the module's cache or makes one on first use, then stores it back; the put only
	 * matters when the cache is new.
	 */
	public void zoomChanged(String module, double zoomValue, int centerX, int centerY) {
		ZoomCache zc = m_ZoomValues.get(module);
		if (zc == null) {
			zc = new ZoomCache(module);
		}
		zc.setZoomValue(zoomValue);
		zc.setZoomCenter(centerX, centerY);
		m_ZoomValues.put(module, zc);
		fireSliceChangeEvent(42, module);
	}

	/**
	 * Updates only the zoom factor; a center set earlier is kept, and zoomCenterSet stays false if
	 * no center was ever given.
	 */
	public void zoomChanged(String module, double zoomValue) {
		ZoomCache zc = m_ZoomValues.get(module);
		if (zc == null) {
			zc = new ZoomCache(module);
		}
		zc.setZoomValue(zoomValue);
		m_ZoomValues.put(module, zc);
		fireSliceChangeEvent(42, module);
	}

	/**
	 * Null until zoomChanged has run for the module.
	 */
	public ZoomCache getZoomCache(String module) {
		return m_ZoomValues.get(module);
	}

	/**
	 * Resets and re-turns each orientation in turn; assumes m_Orientations is populated.
	 */
	public void resetOrientationView() {
		for (CubeOrientation orientation : m_Orientations) {
			orientation.resetView(true);
			orientation.cubeTurned(true);
		}
	}

	/**
	 * Loads the pixel size and volume extents, then centres each axis view on its middle slice
	 * with integer division, e.g. 401 Z slices gives slice 200. A negative controller thickness
	 * falls back to 2 voxels, so at 0.3 mm each view gets 0.6 mm. Views that are neither axial,
	 * coronal nor sagittal keep their values.
	 */
	public void resetData(String key) {
		m_PixelSize = m_ImageController.getPixelSizeMM();
		m_XSize = m_Orientation.getSize(CubeOrientation.DIR_X);
		m_YSize = m_Orientation.getSize(CubeOrientation.DIR_Y);
		m_ZSize = m_Orientation.getSize(CubeOrientation.DIR_Z);

		int x = m_XSize / 2;
		int y = m_YSize / 2;
		int z = m_ZSize / 2;
		m_ThicknessInVoxels = m_ImageController.getThickness();
		if (m_ThicknessInVoxels < 0)
			m_ThicknessInVoxels = 2;
		double thickness = m_ThicknessInVoxels * m_PixelSize;
		for (SliceView sliceView : m_SliceViews.values()) {
			if (Constant3D.axialOfThisModule(sliceView.getModuleKey(), sliceView.getModuleKey()) == true) {
				sliceView.setSlice(z);
				sliceView.setThickness(thickness);
			} else if (Constant3D.coronalOfThisModule(sliceView.getModuleKey(), sliceView.getModuleKey()) == true) {
				sliceView.setSlice(y);
				sliceView.setThickness(thickness);
			} else if (Constant3D.sagittalOfThisModule(sliceView.getModuleKey(), sliceView.getModuleKey()) == true) {
				sliceView.setSlice(x);
				sliceView.setThickness(thickness);
			}
		}
		fireSliceChangeEvent(18, m_UIKey);
	}

	/**
	 * Recentres the slices with the extents from the last resetData, so it must follow at least
	 * one resetData call; unlike resetData, it leaves thickness alone.
	 */
	public void setDefaultState() {

		int x = m_XSize / 2;
		int y = m_YSize / 2;
		int z = m_ZSize / 2;

		for (SliceView sliceView : m_SliceViews.values()) {
			if (Constant3D.axialOfThisModule(sliceView.getModuleKey(), sliceView.getModuleKey()) == true) {
				sliceView.setSlice(z);
			} else if (Constant3D.sagittalOfThisModule(sliceView.getModuleKey(), sliceView.getModuleKey()) == true) {
				sliceView.setSlice(x);
			} else if (Constant3D.coronalOfThisModule(sliceView.getModuleKey(), sliceView.getModuleKey()) == true) {
				sliceView.setSlice(y);
			}
		}
		// The crop box returns to the full volume and all crop-set flags clear, so the next
		// setCropInit centres every axis again.
		m_CropOriginX = 0;
		m_CropOriginY = 0;
		m_CropOriginZ = 0;
		m_CropX = m_XSize;
		m_CropY = m_YSize;
		m_CropZ = m_ZSize;
		m_XCropSet = false;
		m_YCropSet = false;
		m_ZCropSet = false;
		m_CropDx = 0;
		m_CropDy = 0;
		m_ScreenCropOriginX = 0;
		m_ScreenCropOriginY = 0;
		m_ScreenCropOriginZ = 0;
		m_ScreenCropX = 0;
		m_ScreenCropY = 0;
		m_ScreenCropZ = 0;
		// Options are cleared before the event so listeners see the reset state.
		clearSliceViewOptions();
		fireSliceChangeEvent(27, m_UIKey);
	}

	public void showAllSlices() {

	}

	public void lookUpTableChanged() {
		fireSliceChangeEvent(21, false);
	}

	public void panelResized() {
		fireSliceChangeEvent(28, false);
	}

	public void cubeExplored(int bound) {
		fireSliceChangeEvent(22, bound);
	}

	/**
	 * Called when a crop starts in the view of direction dir. The two in-plane origins come from
	 * the arguments. If the out-of-plane axis was never set, its origin is centred on that axis's
	 * current slice using half the absolute current crop extent. Example for DIR_X: X slice 100
	 * and m_CropY -60 give a half size of 30, so m_CropOriginX becomes 70 and the screen origin
	 * becomes 70 divided by zoom. dir is compared by identity with the CubeOrientation constants.
	 */
	public void setCropInit(Object dir, double axis1, double axis2, double screenAxis1, double screenAxis2, double zoom) {
		if (dir == CubeOrientation.DIR_X) {
			// set Y and Z values
			m_CropOriginY = axis1;
			m_CropOriginZ = axis2;
			m_ScreenCropOriginY = screenAxis1;
			m_ScreenCropOriginZ = screenAxis2;

			if (m_XCropSet == false) {
				// X Dimension has not been used so far
				// center X values around the current X slice
				SliceView view = m_SliceViews.get("X");
				// Without an X view the method returns early, after the in-plane origins have
				// already been written.
				if (view == null) {
					return;
				}
				double slice = view.getSlice();
				double surroundSize = m_CropY;
				if (surroundSize < 0) {
					surroundSize = -surroundSize;
				}
				surroundSize = surroundSize / 2;
				m_CropOriginX = slice - surroundSize;
				m_ScreenCropOriginX = (slice - surroundSize) / zoom;
			}

		}
		if (dir == CubeOrientation.DIR_Y) {
			// set X and Z values
			m_CropOriginX = axis1;
			m_CropOriginZ = axis2;
			m_ScreenCropOriginX = screenAxis1;
			m_ScreenCropOriginZ = screenAxis2;

			if (m_YCropSet == false) {
				// Y Dimension has not been used so far
				// center Y values around the current Y slice
				SliceView view = m_SliceViews.get("Y");
				if (view == null) {
					return;
				}
				double slice = view.getSlice();
				double surroundSize = m_CropX;
				if (surroundSize < 0) {
					surroundSize = -surroundSize;
				}
				surroundSize = surroundSize / 2;
				m_CropOriginY = slice - surroundSize;
				m_ScreenCropOriginY = (slice - surroundSize) / zoom;
			}

		}
		if (dir == CubeOrientation.DIR_Z) {
			// set X and Y values
			m_CropOriginX = axis1;
			m_CropOriginY = axis2;
			m_ScreenCropOriginX = screenAxis1;
			m_ScreenCropOriginY = screenAxis2;

			if (m_ZCropSet == false) {
				// Z Dimension has not been used so far
				// center Z values around the current Z slice
				SliceView view = m_SliceViews.get("Z");
				if (view == null) {
					return;
				}
				double slice = view.getSlice();
				double surroundSize = m_CropX;
				if (surroundSize < 0) {
					surroundSize = -surroundSize;
				}
				surroundSize = surroundSize / 2;
				m_CropOriginZ = slice - surroundSize;
				m_ScreenCropOriginZ = (slice - surroundSize) / zoom;
			}

		}


	}

	/**
	 * Records the crop extents drawn in direction dir and marks both in-plane axes as set. The
	 * out-of-plane extent is seeded from the first axis value, made positive, only while that axis
	 * is still unset. Example: dragging -50 by 30 in the X view with X unset gives m_CropY -50,
	 * m_CropZ 30 and m_CropX 50. In-plane extents keep their sign.
	 */
	public void setCropDx(Object dir, double axis1, double axis2, double screenAxis1, double screenAxis2) {
		if (dir == CubeOrientation.DIR_X) {
			// set Y and Z values
			m_YCropSet = true;
			m_ZCropSet = true;
			m_CropY = axis1;
			m_CropZ = axis2;
			if (m_XCropSet == false) {
				m_CropX = axis1;
				if (m_CropX < 0) {
					m_CropX = -m_CropX;
				}
			}
			m_ScreenCropY = screenAxis1;
			m_ScreenCropZ = screenAxis2;
			if (m_XCropSet == false) {
				m_ScreenCropX = screenAxis1;
				if (m_ScreenCropX < 0) {
					m_ScreenCropX = -m_ScreenCropX;
				}
			}
		}
		if (dir == CubeOrientation.DIR_Y) {
			// set X and Z values
			m_XCropSet = true;
			m_ZCropSet = true;
			m_CropX = axis1;
			m_CropZ = axis2;
			if (m_YCropSet == false) {
				m_CropY = axis1;
				if (m_CropY < 0) {
					m_CropY = -m_CropY;
				}
			}
			m_ScreenCropX = screenAxis1;
			m_ScreenCropZ = screenAxis2;
			if (m_YCropSet == false) {
				m_ScreenCropY = screenAxis1;
				if (m_ScreenCropY < 0) {
					m_ScreenCropY = -m_ScreenCropY;
				}
			}
		}
		if (dir == CubeOrientation.DIR_Z) {
			// set X and Y values
			m_XCropSet = true;
			m_YCropSet = true;
			m_CropX = axis1;
			m_CropY = axis2;
			if (m_ZCropSet == false) {
				m_CropZ = axis1;
				if (m_CropZ < 0) {
					m_CropZ = -m_CropZ;
				}
			}
			m_ScreenCropX = screenAxis1;
			m_ScreenCropY = screenAxis2;
			if (m_ZCropSet == false) {
				m_ScreenCropZ = screenAxis1;
				if (m_ScreenCropZ < 0) {
					m_ScreenCropZ = -m_ScreenCropZ;
				}
			}
		}
	}

	/**
	 * Returns a new point on each call, so changing it does not alter the model.
	 */
	public Point3d getCropOrigin() {
		return new Point3d(m_CropOriginX, m_CropOriginY, m_CropOriginZ);
	}

	public double getCropOriginX() {
		return m_CropOriginX;
	}

	public double getCropOriginY() {
		return m_CropOriginY;
	}

	public double getCropOriginZ() {
		return m_CropOriginZ;
	}

	public Point3d getCrop() {
		return new Point3d(m_CropX, m_CropY, m_CropZ);
	}

	public double getCropX() {
		return m_CropX;
	}

	public double getCropY() {
		return m_CropY;
	}

	public double getCropZ() {
		return m_CropZ;
	}

	/**
	 * Maps the screen origin to the two axes shown by the view: DIR_X shows Y and Z, DIR_Y shows X
	 * and Z, DIR_Z shows X and Y. An unknown direction throws.
	 */
	public Point2d getScreenCropOrigin(Object dir) {

		if (dir == CubeOrientation.DIR_X) {
			Point2d o = new Point2d(m_ScreenCropOriginY, m_ScreenCropOriginZ);
			return o;
		}
		if (dir == CubeOrientation.DIR_Y) {
			Point2d o = new Point2d(m_ScreenCropOriginX, m_ScreenCropOriginZ);
			return o;
		}
		if (dir == CubeOrientation.DIR_Z) {
			Point2d o = new Point2d(m_ScreenCropOriginX, m_ScreenCropOriginY);
			return o;
		}
		throw new UnsupportedOperationException("no such dir " + dir);
	}

	/**
	 * Scalar form of the same mapping for the horizontal axis, returning -1 for an unknown
	 * direction instead of throwing.
	 */
	public double getScreenCropOriginX(Object dir) {
		if (dir == CubeOrientation.DIR_X) {
			return m_ScreenCropOriginY;
		}
		if (dir == CubeOrientation.DIR_Y) {
			return m_ScreenCropOriginX;
		}
		if (dir == CubeOrientation.DIR_Z) {
			return m_ScreenCropOriginX;
		}
		return -1;
	}

	/**
	 * Vertical screen axis: Z for the X and Y views, Y for the Z view, and -1 otherwise.
	 */
	public double getScreenCropOriginY(Object dir) {
		if (dir == CubeOrientation.DIR_X) {
			return m_ScreenCropOriginZ;
		}
		if (dir == CubeOrientation.DIR_Y) {
			return m_ScreenCropOriginZ;
		}
		if (dir == CubeOrientation.DIR_Z) {
			return m_ScreenCropOriginY;
		}
		return -1;
	}

	/**
	 * Same axis mapping as getScreenCropOrigin, applied to the screen extents.
	 */
	public Point2d getScreenCropDimensions(Object dir) {
		if (dir == CubeOrientation.DIR_X) {
			Point2d o = new Point2d(m_ScreenCropY, m_ScreenCropZ);
			return o;
		}
		if (dir == CubeOrientation.DIR_Y) {
			Point2d o = new Point2d(m_ScreenCropX, m_ScreenCropZ);
			return o;
		}
		if (dir == CubeOrientation.DIR_Z) {
			Point2d o = new Point2d(m_ScreenCropX, m_ScreenCropY);
			return o;
		}
		throw new UnsupportedOperationException("no such dir " + dir);
	}

	/**
	 * Width is the horizontal axis of the view; -1 marks an unknown direction.
	 */
	public double getScreenCropWidth(Object dir) {
		if (dir == CubeOrientation.DIR_X) {
			return m_ScreenCropY;
		}
		if (dir == CubeOrientation.DIR_Y) {
			return m_ScreenCropX;
		}
		if (dir == CubeOrientation.DIR_Z) {
			return m_ScreenCropX;
		}
		return -1;
	}

	public double getScreenCropHeight(Object dir) {
		if (dir == CubeOrientation.DIR_X) {
			return m_ScreenCropZ;
		}
		if (dir == CubeOrientation.DIR_Y) {
			return m_ScreenCropZ;
		}
		if (dir == CubeOrientation.DIR_Z) {
			return m_ScreenCropY;
		}
		return -1;
	}

	public void cropAreaChanged(boolean changeOn) {
		fireSliceChangeEvent(26, changeOn);
	}

	public void segmentationAreaChanged(boolean changeOn) {
		fireSliceChangeEvent(46, changeOn);
	}

	/**
	 * Moves the given module, then each key that Constant3D lists as synchronized with it. Every
	 * key is range-checked on its own, so a key that is out of range is skipped while the others
	 * still move.
	 */
	public void sliceChange(double slice, String module, boolean changeOn) {
		setSlice(slice, module, changeOn);
		String[] synchModules = Constant3D.getSynchronizedKeys(module);
		if (synchModules != null) {
			for (String synchModule : synchModules) {
				setSlice(slice, synchModule, changeOn);
			}
		}
	}

	/**
	 * Ignores slices below 0 or above the module's extent, inclusive at both ends: with 400 Z
	 * voxels, 400 is accepted and 400.5 is dropped. A key unknown to getDataRange throws before
	 * anything changes. After storing the slice it sets the matching cross position on every
	 * orientation, then fires event 2 with changeOn.
	 */
	private void setSlice(double slice, String module, boolean changeOn) {
		if (slice < 0 || slice > getDataRange(module)) {
			return;
		}
		SliceView view = m_SliceViews.get(module);
		if (view == null) {
			view = new SliceView(module);
			m_SliceViews.put(module, view);
		}
		view.setSlice(slice);
		if (Constant3D.axialOfThisModule(module, module)) {
			for (CubeOrientation orientation : m_Orientations) {
				orientation.setCrossZ(slice);
			}
		} else if (Constant3D.coronalOfThisModule(module, module)) {
			for (CubeOrientation orientation : m_Orientations) {
				orientation.setCrossY(slice);
			}
		} else if (Constant3D.sagittalOfThisModule(module, module)) {
			for (CubeOrientation orientation : m_Orientations) {
				orientation.setCrossX(slice);
			}
		}
		fireSliceChangeEvent(2, changeOn, module);
	}

	/**
	 * Moves the axial, coronal and sagittal views of uiKey to focus z, y and x. Each move fires
	 * its own event 2 with changeOn false, and setMax adds one event 47 per view after all three
	 * moves.
	 */
	public void setSliceFocus(String uiKey, Point3d focus, boolean setMax) {
		String axial = Constant3D.getAxialOfThisModule(uiKey);
		setSlice(focus.z, axial, false);
		String coronal = Constant3D.getCoronalOfThisModule(uiKey);
		setSlice(focus.y, coronal, false);
		String sagittal = Constant3D.getSagittalOfThisModule(uiKey);
		setSlice(focus.x, sagittal, false);

		if (setMax == true) {
			fireSliceChangeEvent(47, axial);
			fireSliceChangeEvent(47, coronal);
			fireSliceChangeEvent(47, sagittal);
		}
	}

	public int getDataRangeMin() {
		return 0;
	}

	/**
	 * Returns the Z extent only, whatever the module.
	 */
	public int getDataRangeMax() {
		return m_ZSize;
	}

	/**
	 * Maps each known module key to the extent of its axis, grouped by the X, Y or Z letter in the
	 * key; any other key throws.
	 */
	public int getDataRange(String module) {

		int retVal;

		if (module.equals("X") || module.equals("CX") || module.equals("CXU")
				|| module.equals("CXL")
				|| module.equals("SX") || module.equals("CEPHX")) {
			retVal = m_XSize;
		} else if (module.equals("Y") || module.equals("CY") || module.equals("CYU")
				|| module.equals("CYL")
				|| module.equals("SY") || module.equals("CEPHY")) {
			retVal = m_YSize;
		} else if (module.equals("Z") || module.equals("CZ") || module.equals("CZU")
				|| module.equals("CZL")
				|| module.equals("SZ") || module.equals("CEPHZ")) {
			retVal = m_ZSize;
		} else {
			throw new UnsupportedOperationException("ModuleKey " + module + " not supported!");
		}

		return retVal;
	}

	public double getSectionWidth(String module) {
		throw new UnsupportedOperationException("ModuleKey " + module + " not supported!");
	}

	/**
	 * Throws when no view exists, unlike getDistance, which returns -1.
	 */
	public double getCurrentSlice(String module) {

		SliceView view = m_SliceViews.get(module);
		if (view != null) {
			return view.getSlice();
		}
		throw new UnsupportedOperationException("ModuleKey " + module + " not supported!");
	}

	public int getSliceWidth(int slice, String module) {
		throw new UnsupportedOperationException("ModuleKey " + module + " not supported!");
	}

	/**
	 * Creates the view if needed, so thickness can be set before the view exists; adjusting is
	 * passed on in event 12.
	 */
	public void adjustThickness(double thickness, boolean adjusting, String module) {

		SliceView view = m_SliceViews.get(module);
		if (view == null) {
			view = new SliceView(module);
			m_SliceViews.put(module, view);
		}
		view.setThickness(thickness);
		fireSliceChangeEvent(12, adjusting, module);
	}

	/**
	 * Stores the thickness for one sub position without firing any event.
	 */
	public void setSubThickness(double thickness, int pos, String module) {
		SliceView view = m_SliceViews.get(module);
		if (view == null) {
			view = new SliceView(module);
			m_SliceViews.put(module, view);
		}
		view.setSubThickness(pos, thickness);
	}

	public void adjustDistance(String module, double distance, boolean adjusting) {

		SliceView view = m_SliceViews.get(module);
		if (view == null) {
			view = new SliceView(module);
			m_SliceViews.put(module, view);
		}
		view.setDistance(distance);
		fireSliceChangeEvent(11, adjusting, module);
	}

	public void adjustSectionWidth(String module, double distance, boolean adjusting) {

	}

	public void profaceProfilesChanged(boolean changeOn) {
		fireSliceChangeEvent(39, changeOn);
	}

	/**
	 * -1 when the module has no view.
	 */
	public double getDistance(String module) {

		SliceView view = m_SliceViews.get(module);
		if (view != null) {
			return view.getDistance();
		}
		return -1d;
	}

	/**
	 * Uses the position's stored value only when it is finite and above Double.MIN_VALUE, which
	 * excludes zero, negatives, NaN and infinities. Otherwise it falls back to the view's own
	 * thickness, which throws if the view is missing.
	 */
	public double getThickness(int position, String key) {

		SliceViewOptions opts = getSubSliceViewOptions(position, key);
		if (opts != null) {
			// attribute 45 holds the sub view thickness
			Double val = opts.getViewAttrib(45);
			if (val != null && val.isNaN() == false && val.isInfinite() == false && val > Double.MIN_VALUE
					&& val < Double.MAX_VALUE) {
				return val.doubleValue();
			}
		}
		return getThickness(key);
	}

	public double getThickness(String module) {
		SliceView view = m_SliceViews.get(module);
		if (view != null) {
			return view.getThickness();
		}
		throw new UnsupportedOperationException("ModuleKey " + module + " not supported!");
	}

	/**
	 * Fires event 37 only when setHighlightedSlice returns true.
	 */
	public void setHighlightedIndex(String module, int index) {
		SliceView view = m_SliceViews.get(module);
		if (view == null) {
			view = new SliceView(module);
			m_SliceViews.put(module, view);
		}
		if (view.setHighlightedSlice(index)) {
			fireSliceChangeEvent(37, false);
		}
	}

	/**
	 * -1 when the module has no view.
	 */
	public int getHighlightedIndex(String module) {
		SliceView view = m_SliceViews.get(module);
		if (view != null) {
			return view.getHighlightedSlice();
		}
		return -1;
	}

	public void regenerate(int bound) {
		fireSliceChangeEvent(38, bound);
	}

	/********************************************************************
	 * Change Event
	 ********************************************************************/
	public void addSliceChangeListener(SliceChangeListener l) {
		// The raw list alternates classes and listeners. Comparing every entry with l is enough,
		// because a class entry never equals a listener, so a listener is registered at most once.
		Object[] listenerObjects = m_EventListeners.getListenerList();
		for (Object listener : listenerObjects) {
			if (listener.equals(l)) {
				return;
			}
		}
		m_EventListeners.add(SliceChangeListener.class, l);
	}

	public void removeSliceChangeListener(SliceChangeListener l) {
		m_EventListeners.remove(SliceChangeListener.class, l);
	}

	public void fireSliceChangeEvent(int type, boolean changeOn) {

		SliceChangeEvent _e = new SliceChangeEvent(this, type, changeOn);
		fireSliceChangeEvent(_e);
	}

	protected void fireSliceChangeEvent(int type, int bound) {

		SliceChangeEvent _e = new SliceChangeEvent(this, type, bound);
		fireSliceChangeEvent(_e);
	}

	protected void fireSliceChangeEvent(int type, int bound, String module) {

		SliceChangeEvent _e = new SliceChangeEvent(this, type, bound, module);
		fireSliceChangeEvent(_e);
	}

	protected void fireSliceChangeEvent(int type, int bound, String module, String id) {

		SliceChangeEvent _e = new SliceChangeEvent(this, type, bound, module, id);
		fireSliceChangeEvent(_e);
	}

	protected void fireSliceChangeEvent(int type, String module) {

		// Null keys become an empty string, so listeners never receive a null module.
		if (module == null) {
			module = new String();
		}
		SliceChangeEvent _e = new SliceChangeEvent(this, type, module);
		fireSliceChangeEvent(_e);
	}

	protected void fireSliceChangeEvent(int type, boolean changeOn, String module) {

		if (module == null) {
			module = new String();
		}
		SliceChangeEvent _e = new SliceChangeEvent(this, type, changeOn, module);
		fireSliceChangeEvent(_e);
	}

	protected void fireSliceChangeEvent(int type, String module, int position) {

		if (module == null) {
			module = new String();
		}
		SliceChangeEvent _e = new SliceChangeEvent(this, type, module, position);
		fireSliceChangeEvent(_e);
	}

	protected void fireSliceChangeEvent(int type, boolean changeOn, String module, int position) {

		if (module == null) {
			module = new String();
		}
		SliceChangeEvent _e = new SliceChangeEvent(this, type, changeOn, module, position);
		fireSliceChangeEvent(_e);
	}

	public void fireSliceChangeEvent(SliceChangeEvent _e) {

		// Listeners are copied out first. EventListenerList replaces its array on add or remove,
		// so a listener that registers or unregisters during dispatch does not change who receives
		// this event. Entries come in class/listener pairs, hence the step of 2. Delivery is
		// synchronous in registration order, and an exception from one listener stops the rest.
		ArrayList<SliceChangeListener> listenerCopies = new ArrayList<SliceChangeListener>();
		Object[] listenerObjects = m_EventListeners.getListenerList();
		for (int i = 0; i < listenerObjects.length; i += 2) {
			if (listenerObjects[i] == SliceChangeListener.class) {
				listenerCopies.add((SliceChangeListener) listenerObjects[i + 1]);
			}
		}

		int counter = 0;
		for (SliceChangeListener listener : listenerCopies) {
			listener.sliceChangePerformed(_e);
		}
	}

	/**
	 * False when the panoramic view of this UI key does not exist yet.
	 */
	public boolean getPanoramicAutofocus() {

		SliceViewOptionsGroup optsGrp = getSliceViewOptionsGroup(Constant3D.getPanoramicOfThisModule(m_UIKey));
		if (optsGrp == null) {
			return false;
		}
		return optsGrp.getPanoramicAutofocus();
	}

	/**
	 * Writes the flag to both the options group and the view, which getSliceView creates on
	 * demand.
	 */
	public void setPanoramicAutofocus(boolean b) {

		SliceViewOptionsGroup optsGrp = getSliceViewOptionsGroup(Constant3D.getPanoramicOfThisModule(m_UIKey));
		optsGrp.setPanoramicAutofocus(b);
		SliceView view = getSliceView(Constant3D.getPanoramicOfThisModule(m_UIKey));
		view.setPanoramicAutofocus(b);
	}

	public void setRendMode(ArrayList<Integer> positions, String key, int rendMode) {

		SliceView view = getSliceView(key);
		view.setRendMode(positions, rendMode);
	}

	public void setSubRendMode(int pos, String key, int rendMode) {

		SliceView view = getSliceView(key);
		view.setSubRendMode(pos, rendMode);
	}

	/**
	 * REND_NOREND when the key has no view; otherwise the common options' mode, not a sub
	 * position's mode.
	 */
	public RenderMode getRendMode(String key) {

		SliceViewOptionsGroup opts = getSliceViewOptionsGroup(key);
		if (opts == null) {
			return RenderMode.REND_NOREND;
		}
		return opts.getSliceViewOptions().getRenderMode();
	}

	public void setSliceMode(ArrayList<Integer> positions, String module, int rendMode) {

		SliceView view = getSliceView(module);
		view.setSliceMode(positions, rendMode);
	}

	public void setSubSliceMode(int id, String module, int rendMode) {

		SliceView view = getSliceView(module);
		view.setSubSliceMode(id, rendMode);
	}

	/**
	 * Null without a view; otherwise only the attributes of that position that differ from the
	 * common options.
	 */
	public HashMap<Integer, Double> getSubViewAttributes(String uiKey, int position) {

		SliceViewOptionsGroup opts = getSliceViewOptionsGroup(uiKey);
		if (opts == null) {
			return null;
		}
		return opts.getAttribsDifferentFromCommon(position);
	}

	/**
	 * Unlike getSliceView, this never creates a view; a null key throws rather than returning
	 * null.
	 */
	private SliceViewOptionsGroup getSliceViewOptionsGroup(String module) {
		if (module == null) {
			throw new UnsupportedOperationException("Null ModuleKey not supported!");
		}

		SliceView view = m_SliceViews.get(module);
		if (view == null) {
			return null;
		}
		SliceViewOptionsGroup opts = view.getSliceViewOptionsGroup();
		return opts;
	}

	/**
	 * Always replaces any existing view for the key with a fresh one.
	 */
	public SliceView createSliceView(String module) {

		SliceView view = new SliceView(module);
		m_SliceViews.put(module, view);
		return view;
	}

	/**
	 * Returns the position's own options only when they carry attributes, and the group's common
	 * options otherwise; null when the canvas has no view.
	 */
	public SliceViewOptions getSubSliceViewOptions(int position, String myCanvas) {

		SliceViewOptionsGroup optsGrp = getSliceViewOptionsGroup(myCanvas);

		if (optsGrp == null) {
			return null;
		}
		SliceViewOptions opts = optsGrp.getSubSliceViewOptions(position);
		if (opts != null && opts.hasAttribs() == true) {
			return opts;
		}
		return optsGrp.getSliceViewOptions();
	}

	/**
	 * Applies the attribute to the listed positions, then fires event 40 for the panoramic key of
	 * this model's UI key rather than for module.
	 */
	public void adjustRend(int attribId, double val, String module, ArrayList<Integer> positions) {

		SliceView view = getSliceView(module);
		view.adjustSubRend(positions, attribId, val);
		fireSliceChangeEvent(40, Constant3D.getPanoramicOfThisModule(m_UIKey));
	}

	public void setStoredSubViewValue(int position, int attribId, double val, String module) {

		SliceView view = getSliceView(module);
		view.setStoredSubViewValue(position, attribId, val);
	}

	/**
	 * Clears options on every view, including views created on demand.
	 */
	public void clearSliceViewOptions() {
		for (SliceView view : m_SliceViews.values()) {
			view.clearSliceViewOptions();
		}
	}

	/********************************************************************
	 * Internal classes
	 ********************************************************************/
	public class ZoomCache {

		String m_ModuleKey;
		double m_ZoomValue;
		int m_ZoomCenterX;
		int m_ZoomCenterY;
		/**
		 * Distinguishes an explicit center at 0,0 from no center having been set; only
		 * setZoomCenter turns it on.
		 */
		boolean zoomCenterSet = false;

		/**
		 * Package-private, so instances come from zoomChanged; as an inner class, each cache is
		 * tied to its SliceModel.
		 */
		ZoomCache(String module) {
			m_ModuleKey = module;
		}

		public void setZoomValue(double value) {
			m_ZoomValue = value;
		}

		public double getZoomValue() {
			return m_ZoomValue;
		}

		public void setZoomCenter(int x, int y) {
			m_ZoomCenterX = x;
			m_ZoomCenterY = y;
			zoomCenterSet = true;
		}

		public boolean zoomCenterSet() {
			return zoomCenterSet;
		}

		public int getZoomCenterX() {
			return m_ZoomCenterX;
		}

		public int getZoomCenterY() {
			return m_ZoomCenterY;
		}

	}
}
