/*
 * The annotations of one UI key of the 3D module: the lengths, angles, texts and regions of
 * interest the user draws on its slice views, the 3D regions of interest and the regions grown
 * in them. A finished drawing is stored as an annotation of the image together with a view named
 * "<annotation number>:<module key>", with its points turned into volume coordinates, and every
 * change is sent to the listeners as an AnnotationChangeEvent: 1 annotations set or reset,
 * 2 annotation stored, 4 annotation changed, 5 selection changed, 9 regenerate, 11 annotations
 * cleared, 13 regions changed, 14 a new 3D region of interest started.
 */
package torrotor.panoramic;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.event.EventListenerList;
import javax.vecmath.Point3d;

import torrotor.event.AnnotationChangeEvent;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.module.ImageController;
import torrotor.ui.CubeOrientation;

import sellemex.math.RxVector3;
import sellemex.melmetra.View3d;
import sellemex.types.CAnnotation;
import sellemex.types.CView3d;
import sellemex.types_3d.Constant3D;

public class AnnotationModel implements SliceChangeListener {

	/** Grey value window around the seed value that region growing accepts. */
	protected static final int GROW_WINDOW = 250;

	private static int s_NextId = 1;

	protected ImageController m_ImageController;
	protected SliceModel m_SliceModel;
	protected String m_UIKey;
	protected EventListenerList m_Listeners = new EventListenerList();

	protected Hashtable<CView3d, CAnnotation> m_Annotations = new Hashtable<CView3d, CAnnotation>();
	protected int m_ActiveAnnotation = -1;

	protected Length2D m_CurrentLength;
	protected Angle2D m_CurrentAngle;
	protected Text2D m_CurrentText;
	protected ROI2D m_CurrentROI;
	protected ROI3D m_Current3DROI;
	protected FreeROI2D m_CurrentFreeROI;

	protected Vector<ROI3D> m_3DROIs = new Vector<ROI3D>();
	protected HashMap<Integer, RegionModel> m_Regions = new HashMap<Integer, RegionModel>();
	protected HashMap<Integer, FreeROI2D> m_FreeRegionPlanes = new HashMap<Integer, FreeROI2D>();
	protected int m_CurrentRegionROI = -1;

	protected boolean m_ManualLabelPlacement = false;
	protected HashMap<Integer, Color> m_DefaultColors = new HashMap<Integer, Color>();
	protected Color m_HorizontalLengthColor;
	protected Color m_VerticalLengthColor;

	public AnnotationModel(ImageController ic, SliceModel sliceModel, String uiKey) {
		m_ImageController = ic;
		m_SliceModel = sliceModel;
		m_UIKey = uiKey;
		setDefaultColorValues(uiKey);
	}

	protected static synchronized int nextId() {
		return s_NextId++;
	}

	public String getUIKey() {
		return m_UIKey;
	}

	public SliceModel getSliceModel() {
		return m_SliceModel;
	}

	// ---- listeners

	public void addAnnotationChangeListener(AnnotationChangeListener l) {
		m_Listeners.add(AnnotationChangeListener.class, l);
	}

	public void removeAnnotationChangeListener(AnnotationChangeListener l) {
		m_Listeners.remove(AnnotationChangeListener.class, l);
	}

	protected void fireAnnotationChangeEvent(int id, String moduleKey) {
		AnnotationChangeEvent e = new AnnotationChangeEvent(this, id, moduleKey);
		for (AnnotationChangeListener l : m_Listeners.getListeners(AnnotationChangeListener.class)) {
			l.annotationChangePerformed(e);
		}
	}

	/** Annotations follow the volume, not the slice: a cleared cube drops the drawing in progress. */
	@Override
	public void sliceChangePerformed(SliceChangeEvent event) {
		if (event.getID() == 3) {
			conclude();
		}
	}

	// ---- stored annotations

	public Hashtable<CView3d, CAnnotation> getAnnotations() {
		return new Hashtable<CView3d, CAnnotation>(m_Annotations);
	}

	public void setAnnotations(Hashtable<CView3d, CAnnotation> annotations) {
		m_Annotations = annotations != null ? new Hashtable<CView3d, CAnnotation>(annotations) : new Hashtable<CView3d, CAnnotation>();
		fireAnnotationChangeEvent(1, m_UIKey);
	}

	/** The view stored with the annotation of the number, or null. */
	public CView3d getView(int annotationNumber) {
		for (Map.Entry<CView3d, CAnnotation> e : m_Annotations.entrySet()) {
			if (e.getValue().getAnnotationNumber() == annotationNumber) {
				return e.getKey();
			}
		}
		return null;
	}

	public void activateAnnotation(int annotationNumber) {
		m_ActiveAnnotation = annotationNumber;
		for (CAnnotation a : m_Annotations.values()) {
			a.setSelected(a.getAnnotationNumber() == annotationNumber);
		}
		fireAnnotationChangeEvent(5, m_UIKey);
	}

	public void deActivateAnnotation() {
		m_ActiveAnnotation = -1;
		for (CAnnotation a : m_Annotations.values()) {
			a.setSelected(false);
		}
		fireAnnotationChangeEvent(5, m_UIKey);
	}

	public int getActiveAnnotation() {
		return m_ActiveAnnotation;
	}

	/**
	 * Turns a point of a slice view into volume coordinates: sagittal views show (y, z),
	 * coronal views (x, z) and axial views (x, y) of their slice.
	 */
	protected Point3d toVolume(String moduleKey, int slice, Point p) {
		if (Constant3D.sagittalModule(moduleKey)) {
			return new Point3d(slice, p.x, p.y);
		} else if (Constant3D.coronalModule(moduleKey)) {
			return new Point3d(p.x, slice, p.y);
		}
		return new Point3d(p.x, p.y, slice);
	}

	/**
	 * Stores an annotation of the given type with the points of a finished drawing and returns
	 * its number.
	 */
	protected int storeAnnotation(int type, String moduleKey, int slice, Vector<Point> points, Color color, String text) {
		CAnnotation ca = new CAnnotation(m_ImageController.getImageID(), type);
		ca.setColor(color);
		ca.setText(text);
		for (Point p : points) {
			Point3d v = toVolume(moduleKey, slice, p);
			ca.addVertex((int) Math.round(v.x), (int) Math.round(v.y), (int) Math.round(v.z));
		}
		return storeAnnotation(ca, moduleKey);
	}

	protected int storeAnnotation(CAnnotation ca, String moduleKey) {
		m_ImageController.addAnnotation(ca);
		if (ca.getAnnotationNumber() <= 0) {
			int max = 0;
			for (CAnnotation a : m_Annotations.values()) {
				max = Math.max(max, a.getAnnotationNumber());
			}
			ca.setAnnotationNumber(max + 1);
		}
		CView3d view = new CView3d(new View3d());
		view.setViewName(ca.getAnnotationNumber() + ":" + moduleKey);
		m_Annotations.put(view, ca);
		fireAnnotationChangeEvent(2, moduleKey);
		return ca.getAnnotationNumber();
	}

	/** Replaces the points of a stored annotation after its drawing was moved. */
	protected void updateAnnotation(Annotation2D obj) {
		if (obj == null || obj.getAnnotationNumber() < 0) {
			return;
		}
		CView3d view = getView(obj.getAnnotationNumber());
		if (view == null) {
			return;
		}
		CAnnotation old = m_Annotations.get(view);
		CAnnotation ca = new CAnnotation(m_ImageController.getImageID(), old.getType());
		ca.setAnnotationNumber(old.getAnnotationNumber());
		ca.setColor(old.getColor());
		ca.setText(obj.getValue());
		for (Point p : obj.getPoints()) {
			Point3d v = toVolume(obj.getModuleKey(), obj.getSlice(), p);
			ca.addVertex((int) Math.round(v.x), (int) Math.round(v.y), (int) Math.round(v.z));
		}
		m_Annotations.put(view, ca);
		m_ImageController.updateAnnotation(ca, ca.getAnnotationNumber());
		fireAnnotationChangeEvent(4, obj.getModuleKey());
	}

	// ---- drawing new annotations

	protected Color getDefaultColor(int type) {
		Color c = m_DefaultColors.get(type);
		return c != null ? c : Color.YELLOW;
	}

	public Length2D createNewLength(String moduleKey, int slice, boolean poly) {
		conclude();
		m_CurrentLength = new Length2D(nextId(), moduleKey, slice, poly, getDefaultColor(4), m_ImageController.getPixelSizeMM(),
				m_ManualLabelPlacement);
		return m_CurrentLength;
	}

	public Angle2D createNewAngle(String moduleKey, int slice) {
		conclude();
		m_CurrentAngle = new Angle2D(nextId(), moduleKey, slice, getDefaultColor(3));
		return m_CurrentAngle;
	}

	public Text2D createNewText(String moduleKey, int slice, int type) {
		conclude();
		m_CurrentText = new Text2D(nextId(), moduleKey, slice, type, getDefaultColor(type));
		return m_CurrentText;
	}

	public ROI2D createNew2DROI(String moduleKey, int slice, int type) {
		conclude();
		m_CurrentROI = new ROI2D(nextId(), moduleKey, slice, type, getDefaultColor(type));
		return m_CurrentROI;
	}

	public ROI3D createNew3DROI(int type) {
		conclude();
		m_Current3DROI = new ROI3D(nextId(), type, m_ImageController.getSizeX(), m_ImageController.getSizeY(),
				m_ImageController.getSizeZ());
		fireAnnotationChangeEvent(14, m_UIKey);
		return m_Current3DROI;
	}

	public ROI3D getCurrent3DROI() {
		return m_Current3DROI;
	}

	/** Lengths drawn more horizontally than vertically take the horizontal length colour. */
	private Color lengthColor(Length2D len) {
		Vector<Point> p = len.getPoints();
		if (p.size() >= 2 && m_HorizontalLengthColor != null && m_VerticalLengthColor != null) {
			Point a = p.firstElement(), b = p.lastElement();
			return Math.abs(a.x - b.x) >= Math.abs(a.y - b.y) ? m_HorizontalLengthColor : m_VerticalLengthColor;
		}
		return len.getColor();
	}

	public void storeLength() {
		Length2D len = m_CurrentLength;
		m_CurrentLength = null;
		if (len != null && len.getCtrlCnt() >= 2) {
			len.setColor(lengthColor(len));
			len.setAnnotationNumber(storeAnnotation(20, len.getModuleKey(), len.getSlice(), len.getPoints(), len.getColor(),
					String.format("%.1f mm", len.getLengthMM())));
		}
	}

	public void storeAngle() {
		Angle2D ang = m_CurrentAngle;
		m_CurrentAngle = null;
		if (ang != null && ang.done()) {
			ang.setAnnotationNumber(storeAnnotation(21, ang.getModuleKey(), ang.getSlice(), ang.getPoints(), ang.getColor(),
					String.format("%.1f", ang.getAngle())));
		}
	}

	public void storeText() {
		Text2D text = m_CurrentText;
		m_CurrentText = null;
		if (text != null && text.done()) {
			text.setAnnotationNumber(storeAnnotation(text.getType() == 6 ? 2 : 11, text.getModuleKey(), text.getSlice(),
					text.getPoints(), text.getColor(), text.getValue()));
		}
	}

	public void storeROI() {
		ROI2D roi = m_CurrentROI;
		m_CurrentROI = null;
		if (roi != null && roi.done()) {
			String stats = Double.isNaN(roi.getMean()) ? "" : String.format("%.0f \u00b1 %.0f", roi.getMean(), roi.getStdDev());
			roi.setAnnotationNumber(storeAnnotation(roi.getType() == 8 ? 31 : 6, roi.getModuleKey(), roi.getSlice(), roi.getPoints(),
					roi.getColor(), stats));
		}
	}

	public void store3DROI() {
		ROI3D roi = m_Current3DROI;
		m_Current3DROI = null;
		if (roi == null || !roi.done()) {
			return;
		}
		CAnnotation ca = new CAnnotation(m_ImageController.getImageID(), roi.getType() == 10 ? 24 : 18);
		ca.setColor(getDefaultColor(roi.getType()));
		if (!Double.isNaN(roi.getMean())) {
			ca.setText(String.format("%.0f \u00b1 %.0f", roi.getMean(), roi.getStdDev()));
		}
		for (Point3d p : roi.getCtrlPoints()) {
			ca.addVertex((int) Math.round(p.x), (int) Math.round(p.y), (int) Math.round(p.z));
		}
		roi.setAnnotationNumber(storeAnnotation(ca, m_UIKey));
		m_3DROIs.add(roi);
	}

	/**
	 * Ends the drawing in progress: a finished one is stored, an unfinished one dropped.
	 */
	public void conclude() {
		if (m_CurrentLength != null) {
			if (m_CurrentLength.done()) {
				storeLength();
			}
			m_CurrentLength = null;
		}
		if (m_CurrentAngle != null) {
			if (m_CurrentAngle.done()) {
				storeAngle();
			}
			m_CurrentAngle = null;
		}
		if (m_CurrentText != null) {
			if (m_CurrentText.done()) {
				storeText();
			}
			m_CurrentText = null;
		}
		if (m_CurrentROI != null) {
			if (m_CurrentROI.done()) {
				storeROI();
			}
			m_CurrentROI = null;
		}
		m_Current3DROI = null;
	}

	public void updateLength(Length2D len) {
		updateAnnotation(len);
	}

	public void updateAngle(Angle2D ang) {
		updateAnnotation(ang);
	}

	public void updateText(Text2D text) {
		updateAnnotation(text);
	}

	public void updateROI(ROI2D roi) {
		updateAnnotation(roi);
	}

	/** Replaces the box of a stored 3D region of interest after it was moved. */
	public void update3DROI(ROI3D roi) {
		CView3d view = getView(roi.getAnnotationNumber());
		if (view == null || !roi.done()) {
			return;
		}
		CAnnotation old = m_Annotations.get(view);
		CAnnotation ca = new CAnnotation(m_ImageController.getImageID(), old.getType());
		ca.setAnnotationNumber(old.getAnnotationNumber());
		ca.setColor(old.getColor());
		ca.setText(old.getText());
		for (Point3d p : roi.getCtrlPoints()) {
			ca.addVertex((int) Math.round(p.x), (int) Math.round(p.y), (int) Math.round(p.z));
		}
		m_Annotations.put(view, ca);
		m_ImageController.updateAnnotation(ca, ca.getAnnotationNumber());
		fireAnnotationChangeEvent(4, m_UIKey);
	}

	/** Grows the region of a moved 3D region of interest again from its seed. */
	public void redo3DROI(ROI3D roi) {
		update3DROI(roi);
		if (roi.regionROI() && roi.getSeedPoint() != null) {
			growRegion(roi, null);
		}
	}

	public void repaintROI3D() {
		fireAnnotationChangeEvent(4, m_UIKey);
	}

	public void setCurrentRegionROI(int annotationNumber) {
		m_CurrentRegionROI = annotationNumber;
		for (ROI3D roi : m_3DROIs) {
			roi.setActivated(roi.getAnnotationNumber() == annotationNumber);
		}
	}

	public Vector<ROI3D> get3DROIs() {
		return m_3DROIs;
	}

	public HashMap<Integer, RegionModel> getAllRegions() {
		return m_Regions;
	}

	public void clearAnglesAndLengths() {
		m_CurrentLength = null;
		m_CurrentAngle = null;
		for (Map.Entry<CView3d, CAnnotation> e : new HashMap<CView3d, CAnnotation>(m_Annotations).entrySet()) {
			int type = e.getValue().getType();
			if (type == 20 || type == 21) {
				m_ImageController.deleteAnnotation(e.getValue());
				m_Annotations.remove(e.getKey());
			}
		}
		fireAnnotationChangeEvent(11, m_UIKey);
	}

	// ---- region growing

	/**
	 * Grows a region from the seed of the region of interest: a flood fill over the 6-connected
	 * voxels inside its box whose grey values lie within GROW_WINDOW of the seed value.
	 */
	public void growRegion(ROI3D roi, CubeOrientation orientation) {
		Point3d seed = roi.getSeedPoint();
		short[][] data = m_ImageController.getData();
		if (seed == null || data == null || !roi.done()) {
			return;
		}
		Point3d min = roi.getMin(), max = roi.getMax();
		int sx = m_ImageController.getSizeX(), sy = m_ImageController.getSizeY(), sz = m_ImageController.getSizeZ();
		int x0 = clamp(min.x, sx), y0 = clamp(min.y, sy), z0 = clamp(min.z, sz);
		int x1 = clamp(max.x, sx), y1 = clamp(max.y, sy), z1 = clamp(max.z, sz);
		int bx = x1 - x0 + 1, by = y1 - y0 + 1, bz = z1 - z0 + 1;
		int seedX = clamp(seed.x, sx), seedY = clamp(seed.y, sy), seedZ = clamp(seed.z, sz);
		if (seedX < x0 || seedX > x1 || seedY < y0 || seedY > y1 || seedZ < z0 || seedZ > z1) {
			return;
		}
		int seedValue = data[seedZ][seedX + seedY * sx];
		short[][] blob = new short[bz][bx * by];
		ArrayDeque<int[]> queue = new ArrayDeque<int[]>();
		queue.add(new int[] { seedX - x0, seedY - y0, seedZ - z0 });
		blob[seedZ - z0][(seedX - x0) + (seedY - y0) * bx] = 2000;
		int[][] steps = { { 1, 0, 0 }, { -1, 0, 0 }, { 0, 1, 0 }, { 0, -1, 0 }, { 0, 0, 1 }, { 0, 0, -1 } };
		while (!queue.isEmpty()) {
			int[] v = queue.poll();
			for (int[] s : steps) {
				int x = v[0] + s[0], y = v[1] + s[1], z = v[2] + s[2];
				if (x < 0 || y < 0 || z < 0 || x >= bx || y >= by || z >= bz || blob[z][x + y * bx] != 0) {
					continue;
				}
				int value = data[z + z0][(x + x0) + (y + y0) * sx];
				if (Math.abs(value - seedValue) <= GROW_WINDOW && roi.contains(x + x0, y + y0, z + z0)) {
					blob[z][x + y * bx] = 2000;
					queue.add(new int[] { x, y, z });
				}
			}
		}
		RegionModel region = new RegionModel(roi, getDefaultColor(19), new RxVector3(x0, y0, z0), blob, bx, by, bz,
				roi.getRotationMatrixFromROIToImage());
		m_Regions.put(roi.getAnnotationNumber() >= 0 ? roi.getAnnotationNumber() : roi.getId(), region);
		fireAnnotationChangeEvent(13, m_UIKey);
	}

	private static int clamp(double v, int size) {
		return Math.max(0, Math.min(size - 1, (int) Math.round(v)));
	}

	// ---- free region growing

	/**
	 * Starts a free region outline on the slice; refused (null) while another outline lies on
	 * the same slice of the same view.
	 */
	public FreeROI2D createNewFreeRegionPlane(String moduleKey, int slice) {
		for (FreeROI2D plane : m_FreeRegionPlanes.values()) {
			if (plane.getSlice() == slice && plane.getModuleKey().equals(moduleKey)) {
				return null;
			}
		}
		m_CurrentFreeROI = new FreeROI2D(nextId(), moduleKey, slice, getDefaultColor(20));
		return m_CurrentFreeROI;
	}

	public void storeFreeRegionPlane() {
		if (m_CurrentFreeROI != null && m_CurrentFreeROI.done()) {
			m_FreeRegionPlanes.put(m_CurrentFreeROI.getId(), m_CurrentFreeROI);
			fireAnnotationChangeEvent(2, m_CurrentFreeROI.getModuleKey());
		}
		m_CurrentFreeROI = null;
	}

	/** The outline stored under the number, when it lies in the given view, else null. */
	public FreeROI2D getFreeRegionPlane(String moduleKey, int planeNumber) {
		FreeROI2D plane = m_FreeRegionPlanes.get(planeNumber);
		return plane != null && (moduleKey == null || plane.getModuleKey().equals(moduleKey)) ? plane : null;
	}

	public HashMap<Integer, FreeROI2D> getFreeRegionPlanes() {
		return m_FreeRegionPlanes;
	}

	public void deleteFreeRegionPlane(Integer planeNumber) {
		if (m_FreeRegionPlanes.remove(planeNumber) != null) {
			fireAnnotationChangeEvent(11, m_UIKey);
		}
	}

	public void abortFreeRegionGrow() {
		m_CurrentFreeROI = null;
		m_FreeRegionPlanes.clear();
		fireAnnotationChangeEvent(11, m_UIKey);
	}

	/**
	 * Fills the region bounded by the outlines of one view: between two outlines on neighbouring
	 * slices each slice takes the outline nearest to it, so the region runs from the first
	 * outline to the last.
	 */
	public void growCurrentFreeRegion() {
		if (m_FreeRegionPlanes.isEmpty()) {
			return;
		}
		FreeROI2D first = m_FreeRegionPlanes.values().iterator().next();
		String key = first.getModuleKey();
		Vector<FreeROI2D> planes = new Vector<FreeROI2D>();
		for (FreeROI2D p : m_FreeRegionPlanes.values()) {
			if (p.getModuleKey().equals(key)) {
				planes.add(p);
			}
		}
		planes.sort((a, b) -> Integer.compare(a.getSlice(), b.getSlice()));
		int sx = m_ImageController.getSizeX(), sy = m_ImageController.getSizeY(), sz = m_ImageController.getSizeZ();
		int s0 = planes.firstElement().getSlice(), s1 = planes.lastElement().getSlice();
		short[][] blob = new short[sz][sx * sy];
		for (int s = s0; s <= s1; s++) {
			FreeROI2D nearest = planes.firstElement();
			for (FreeROI2D p : planes) {
				if (Math.abs(p.getSlice() - s) < Math.abs(nearest.getSlice() - s)) {
					nearest = p;
				}
			}
			java.awt.Polygon poly = nearest.getPolygon();
			java.awt.Rectangle r = poly.getBounds();
			for (int v = r.y; v <= r.y + r.height; v++) {
				for (int u = r.x; u <= r.x + r.width; u++) {
					if (!poly.contains(u, v)) {
						continue;
					}
					Point3d p = toVolume(key, s, new Point(u, v));
					int x = (int) p.x, y = (int) p.y, z = (int) p.z;
					if (x >= 0 && y >= 0 && z >= 0 && x < sx && y < sy && z < sz) {
						blob[z][x + y * sx] = 2000;
					}
				}
			}
		}
		ROI3D roi = new ROI3D(nextId(), 16, sx, sy, sz);
		m_Regions.put(roi.getId(), new RegionModel(roi, getDefaultColor(19), new RxVector3(0, 0, 0), blob, sx, sy, sz, null));
		m_FreeRegionPlanes.clear();
		fireAnnotationChangeEvent(13, m_UIKey);
	}

	// ---- settings and state

	public void setManualLabelPlacementMode(boolean value) {
		m_ManualLabelPlacement = value;
	}

	public void setDefaultHorizontalLengthColor(Color c) {
		m_HorizontalLengthColor = c;
	}

	public void setDefaultVerticalLengthColor(Color c) {
		m_VerticalLengthColor = c;
	}

	/** Sets the colour new drawings of the type (the action mode number) get. */
	public void setDefaultColor(Color c, int type) {
		m_DefaultColors.put(type, c);
	}

	/** Back to the built-in colours. */
	public void setDefaultColorValues(String moduleKey) {
		m_DefaultColors.clear();
		m_DefaultColors.put(3, Color.CYAN);
		m_DefaultColors.put(4, Color.YELLOW);
		m_DefaultColors.put(5, Color.WHITE);
		m_DefaultColors.put(6, Color.WHITE);
		m_DefaultColors.put(7, Color.GREEN);
		m_DefaultColors.put(8, Color.GREEN);
		m_DefaultColors.put(9, Color.ORANGE);
		m_DefaultColors.put(10, Color.ORANGE);
		m_DefaultColors.put(19, new Color(255, 80, 80));
		m_DefaultColors.put(20, Color.MAGENTA);
	}

	public void regenerate(String moduleKey) {
		fireAnnotationChangeEvent(9, moduleKey);
	}

	/** Drops the drawings in progress and the regions; the stored annotations stay. */
	public void resetData(String moduleKey) {
		m_CurrentLength = null;
		m_CurrentAngle = null;
		m_CurrentText = null;
		m_CurrentROI = null;
		m_Current3DROI = null;
		m_CurrentFreeROI = null;
		m_3DROIs.clear();
		m_Regions.clear();
		m_FreeRegionPlanes.clear();
		fireAnnotationChangeEvent(1, moduleKey);
	}
}
