/*
 * One image with everything stored about it: the ImageInfo record, the encoded bytes or raw pixel
 * data, the thumbnail, typed attributes and numbered parameters, adjustments (image operations),
 * annotations, implants, 3D views, surface overlays, transform matrices, owned image groups and
 * jaw tracking records. Attributes and the other lists keep removed entries with status 3 until
 * they are stored, so "active" getters return only status 1 entries. Attribute values are read
 * by type: a missing int or double attribute reads as -1, a missing string attribute as null.
 */
package sellemex.types;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import javax.vecmath.Matrix4d;

import sellemex.melmetra.ImageAttrib;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.ImageParam;
import sellemex.melmetra.RxMatrix4d;
import sellemex.melmetra.SurfaceParams;

public class CImage implements Serializable {

	private static final long serialVersionUID = 1L;

	/** status of active entries; removed entries keep STATUS_DELETED until they are stored */
	public static final int STATUS_ACTIVE = 1;
	public static final int STATUS_DELETED = 3;

	/** attribute types read here */
	public static final int ATTR_EXTERNAL_PATH = 1;
	public static final int ATTR_KV = 11;
	public static final int ATTR_MA = 12;
	public static final int ATTR_EXPOSURE_TIME = 13;
	public static final int ATTR_DAP = 14;
	public static final int ATTR_CALIBRATION = 20;
	public static final int ATTR_DIAGNOSE = 24;
	public static final int ATTR_ARCHIVE_ID = 131;
	public static final int ATTR_SMARTPAN_UID = 171;
	public static final int ATTR_IMAGE_PLACEMENT = 180;
	public static final int ATTR_RESLICE_STACK = 190;
	public static final int ATTR_READ_ONLY = 620;

	/** matrix types kept in the matrix list */
	public static final int MATRIX_ORIENTATION = 3;
	public static final int MATRIX_SEGMENT = 5;
	public static final int MATRIX_HEAD_ORIENTATION = 6;

	/** image source values of images captured by the program's own devices */
	private static final List<Integer> PM_SOURCES = Arrays.asList(1, 2);
	/** image sources that a 3D model file may come from */
	private static final List<Integer> VALID_3D_MODEL_SOURCES = Collections.unmodifiableList(Arrays.asList(3, 4, 5, 6, 7));

	/** attribute types that are filled from DICOM tags when an image is received */
	public static final List<Integer> DICOM_ATTRIBUTE_IDS = Collections.unmodifiableList(Arrays.asList(
			2, 3, 4, 5, 6, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 25, 150, 151, 152, 153, 154, 155,
			160, 161, 162, 163, 170, 171, 174, 182, 183, 184, 193, 194, 204, 205, 2002, 2003, 2004,
			2005, 2006, 2009, 2010, 2011, 2012, 2017, 2021, 2022, 2025, 2026, 2027, 2028, 2031, 2032));

	private ImageInfo m_ImageInfo;
	private byte[] m_ArrImage;
	private RawImage m_RawImage;
	private TransferImage m_TransferImage;
	private boolean m_IsThumbnail = false;
	private boolean m_ReadOnly = false;
	private double m_DataScale = 1.0;
	private byte[] m_ContentData;
	private CImage m_SurfaceScanImage;

	private LinkedList<ImageAttrib> m_Attributes = new LinkedList<ImageAttrib>();
	private LinkedList<ImageParam> m_ImageParams = new LinkedList<ImageParam>();
	private LinkedList<CImageOp> m_ImageOps = new LinkedList<CImageOp>();
	private LinkedList<CAnnotation> m_CAnnotations = new LinkedList<CAnnotation>();
	private LinkedList<CImplant> m_Implants = new LinkedList<CImplant>();
	private LinkedList<CView3d> m_3DViews = new LinkedList<CView3d>();
	private LinkedList<CSurfaceOverlay> m_CSurfaceOverlays = new LinkedList<CSurfaceOverlay>();
	private LinkedList<CRxMatrix4d> m_CRxMatrices = new LinkedList<CRxMatrix4d>();
	private LinkedList<CImageGroup> m_OwnedImageGroups = new LinkedList<CImageGroup>();
	private ArrayList<Record> m_JawTrackingRecords = new ArrayList<Record>();
	private LinkedList<SurfaceParams> m_SurfaceParamsList = new LinkedList<SurfaceParams>();

	private Color[] m_PseudoColors;
	private Point2D[] m_PseudoPoints;

	/** landmarks of ceph analyses, built on demand by subclasses */
	protected transient AnatomicLandmarkCollection m_AnatomicLandmarkCollection;

	/** An empty image for subclasses that fill in everything themselves. */
	protected CImage() {
	}

	/**
	 * @param imageInfo record of the image
	 * @param arrImage encoded image bytes, or null
	 */
	public CImage(ImageInfo imageInfo, byte[] arrImage) {
		m_ImageInfo = imageInfo;
		m_ArrImage = arrImage;
	}

	public CImage(ImageInfo imageInfo, LinkedList<ImageParam> params, LinkedList<ImageAttrib> attribs) {
		this(imageInfo, null);
		setImageParams(params);
		setAttributes(attribs);
	}

	public CImage(ImageInfo imageInfo, LinkedList<ImageParam> params, LinkedList<ImageAttrib> attribs,
			TransferImage thumbnail, byte[] arrImage, LinkedList<CAnnotation> annotations,
			LinkedList<CImageOp> imageOps, LinkedList<CImplant> implants) {
		this(imageInfo, params, attribs);
		m_TransferImage = thumbnail;
		m_ArrImage = arrImage;
		setCAnnotations(annotations);
		setImageOps(imageOps);
		setImplants(implants);
	}

	/** Makes a shallow copy: the lists are new, their elements and the image data are shared. */
	public CImage(CImage c) {
		this(c.m_ImageInfo, null);
		updateContents(c);
	}

	/** Takes over everything of c; the lists are copied, their elements are shared. */
	public void updateContents(CImage c) {
		if (c == null || c == this)
			return;
		m_ImageInfo = c.m_ImageInfo;
		m_ArrImage = c.m_ArrImage;
		m_RawImage = c.m_RawImage;
		m_TransferImage = c.m_TransferImage;
		m_IsThumbnail = c.m_IsThumbnail;
		m_ReadOnly = c.m_ReadOnly;
		m_DataScale = c.m_DataScale;
		m_ContentData = c.m_ContentData;
		m_SurfaceScanImage = c.m_SurfaceScanImage;
		m_Attributes = new LinkedList<ImageAttrib>(c.m_Attributes);
		m_ImageParams = new LinkedList<ImageParam>(c.m_ImageParams);
		m_ImageOps = new LinkedList<CImageOp>(c.m_ImageOps);
		m_CAnnotations = new LinkedList<CAnnotation>(c.m_CAnnotations);
		m_Implants = new LinkedList<CImplant>(c.m_Implants);
		m_3DViews = new LinkedList<CView3d>(c.m_3DViews);
		m_CSurfaceOverlays = new LinkedList<CSurfaceOverlay>(c.m_CSurfaceOverlays);
		m_CRxMatrices = new LinkedList<CRxMatrix4d>(c.m_CRxMatrices);
		m_OwnedImageGroups = new LinkedList<CImageGroup>(c.m_OwnedImageGroups);
		m_JawTrackingRecords = new ArrayList<Record>(c.m_JawTrackingRecords);
		m_SurfaceParamsList = new LinkedList<SurfaceParams>(c.m_SurfaceParamsList);
		m_PseudoColors = c.m_PseudoColors;
		m_PseudoPoints = c.m_PseudoPoints;
	}

	private static <T> LinkedList<T> list(LinkedList<T> l) {
		return l != null ? l : new LinkedList<T>();
	}

	// ---- record, data and thumbnail

	public ImageInfo getImageInfo() { return m_ImageInfo; }
	public void setImageInfo(ImageInfo imageInfo) { m_ImageInfo = imageInfo; }

	public int getImageID() { return m_ImageInfo != null ? m_ImageInfo.getImageID() : 0; }
	public int getImageType() { return m_ImageInfo != null ? m_ImageInfo.getImageType() : 0; }
	public int getImageSubType() { return m_ImageInfo != null ? m_ImageInfo.getImageSubType() : 0; }
	public int getUpdatedDate() { return m_ImageInfo != null ? m_ImageInfo.getUpdatedDate() : 0; }
	public int getUpdatedTime() { return m_ImageInfo != null ? m_ImageInfo.getUpdatedTime() : 0; }

	public byte[] getArrImage() { return m_ArrImage; }
	public void setArrImage(byte[] arr) { m_ArrImage = arr; }
	public void setImageArr(byte[] arr) { m_ArrImage = arr; }
	public void resetImageArr() { m_ArrImage = null; }

	public RawImage getRawImage() { return m_RawImage; }
	public void setRawImage(RawImage rawImage) { m_RawImage = rawImage; }
	/** @return true when the pixels are held as raw data instead of encoded bytes */
	public boolean isRawImage() { return m_RawImage != null; }

	public TransferImage getTransferImage() { return m_TransferImage; }
	public void setTransferImage(TransferImage image) { m_TransferImage = image; }
	public boolean hasThumbnail() { return m_TransferImage != null; }

	/** @return true when the bytes hold only the thumbnail, not the full image */
	public boolean isThumbnail() { return m_IsThumbnail; }
	public void setIsThumbnail(boolean b) { m_IsThumbnail = b; }

	/** Drops the encoded bytes, raw data and thumbnail to free memory. */
	public void resetImageData() {
		m_ArrImage = null;
		m_RawImage = null;
		m_TransferImage = null;
	}

	public boolean isReadOnly() { return m_ReadOnly || getIntAttrib(ATTR_READ_ONLY) == 1; }
	public void setReadOnly(boolean b) { m_ReadOnly = b; }

	/** Scale of the volume data against the stored pixel size (1.0 = as stored). */
	public void setDataScale(double scale) { m_DataScale = scale; }

	public byte[] getContentData() { return m_ContentData; }
	public void setContentData(byte[] data) { m_ContentData = data; }

	public void setSurfaceScanImage(CImage image) { m_SurfaceScanImage = image; }

	public boolean isDirty() {
		if (m_ImageInfo != null && m_ImageInfo.isDirty())
			return true;
		for (ImageAttrib a : m_Attributes)
			if (a.isDirty())
				return true;
		for (CAnnotation a : m_CAnnotations)
			if (a.isDirty())
				return true;
		for (CImageOp op : m_ImageOps)
			if (op.getImageOperation().isDirty())
				return true;
		for (CImplant i : m_Implants)
			if (i.isDirty())
				return true;
		for (CRxMatrix4d m : m_CRxMatrices)
			if (m.isDirty())
				return true;
		return false;
	}

	/** @return image date and time as "yyyy-MM-dd HH:mm:ss" from the yyyymmdd and hhmmssmmm fields */
	public String getImageDateTime() {
		if (m_ImageInfo == null)
			return "";
		return formatDateTime(m_ImageInfo.getImageDate(), m_ImageInfo.getImageTime());
	}

	public String getUpdatedDateTime() {
		return formatDateTime(getUpdatedDate(), getUpdatedTime());
	}

	private static String formatDateTime(int date, int time) {
		return String.format("%04d-%02d-%02d %02d:%02d:%02d", date / 10000, date / 100 % 100, date % 100,
				time / 10000000, time / 100000 % 100, time / 1000 % 100);
	}

	// ---- kinds of images

	public boolean isMirrored() { return m_ImageInfo != null && m_ImageInfo.getIsMirrored() != 0; }

	/** @return true when the image is shown turned half round or mirrored against the template frame */
	public boolean isRotated(CTemplateImage ctemplateImage) {
		if (ctemplateImage == null || ctemplateImage.getTemplateImage() == null || m_ImageInfo == null)
			return false;
		return (ctemplateImage.getTemplateImage().getOrientation() - m_ImageInfo.getRotationAngle()) % 360 != 0;
	}

	public boolean isArchived() { return getIntAttrib(ATTR_ARCHIVE_ID) > 0; }
	/** @return true for images captured by the program's own devices */
	public boolean isPmImage() { return m_ImageInfo != null && PM_SOURCES.contains(m_ImageInfo.getImageSource()); }
	/** @return true for a panoramic slice of a SmartPan capture */
	public boolean isSmartPanImage() { return getImageType() == 1 && getStringAttrib(ATTR_SMARTPAN_UID) != null; }
	public boolean isResliceStackImage() { return getIntAttrib(ATTR_RESLICE_STACK) > 0; }
	public boolean is3dVolume() { return getImageType() == 5 && getImageSubType() == 1; }
	public boolean isSurfaceScanImage() { return getImageType() == 8; }
	public boolean isCadCamSTL() { return getImageType() == 9 && getImageSubType() == 130; }
	public boolean isSmileDesignIntraPhotoImage() { return getImageType() == 4 && getImageSubType() == 11; }
	public boolean isSmileDesignSmilePhotoImage() { return getImageType() == 4 && getImageSubType() == 12; }

	/** @return the image sources a 3D model file may have */
	public static List<Integer> getValid3dModelSources() { return VALID_3D_MODEL_SOURCES; }

	/** @return placement of an intraoral image (3 = bitewing), 0 when not set */
	public int getImagePlacement() { return Math.max(getIntAttrib(ATTR_IMAGE_PLACEMENT), 0); }

	public String getDiagnose() { return getStringAttrib(ATTR_DIAGNOSE); }

	/** @return the longest side of the thumbnail in pixels */
	public double getMaxThumbnailSize() { return getImageType() == 4 ? 512 : 256; }

	// ---- exposure values

	private String exposure(int type, String unit, boolean withUnit) {
		String s = getStringAttrib(type);
		if (s == null || s.trim().isEmpty())
			return withUnit ? "" : null;
		return withUnit ? s.trim() + " " + unit : s.trim();
	}

	public String getVoltage(boolean withUnit) { return exposure(ATTR_KV, "kV", withUnit); }
	public String getCurrent(boolean withUnit) { return exposure(ATTR_MA, "mA", withUnit); }
	public String getExpTime(boolean withUnit) { return exposure(ATTR_EXPOSURE_TIME, "s", withUnit); }
	public String getDAP(boolean withUnit) { return exposure(ATTR_DAP, "mGy*cm2", withUnit); }

	/** @return the exposure values for a footer line, e.g. "66 kV  8 mA  0.1 s", empty if none */
	public String getImageParamString() {
		StringBuilder sb = new StringBuilder();
		for (String s : new String[] { getVoltage(true), getCurrent(true), getExpTime(true), getDAP(true) })
			if (!s.isEmpty())
				sb.append(sb.length() > 0 ? "  " : "").append(s);
		return sb.toString();
	}

	// ---- pixel size and calibration

	/** @return pixel size from the record, in millimetres (0 when unknown) */
	public double getPixelSize_mm() {
		return m_ImageInfo != null ? m_ImageInfo.getPixelSize() / 1000.0 : 0.0;
	}

	/** @return calibrated size of one pixel in mm: the user calibration, else the pixel size, else 0 */
	public double getCalibScale() {
		double c = getDoubleAttrib(ATTR_CALIBRATION);
		if (c > 0.0)
			return c;
		return getPixelSize_mm();
	}

	/** @return the calibration scale against the stored data, with any data scaling undone */
	public double getAbsoluteCalibScale() {
		return getCalibScale() * m_DataScale;
	}

	public boolean isCalibrated() { return getCalibScale() > 0.0; }

	/** @return pixel size to use when the image is not calibrated, in mm */
	public double getDefaultPixelSize_mm() {
		double ps = getCalibScale();
		if (ps > 0.0)
			return ps;
		return getImageType() == 3 ? 0.02 : 0.1;
	}

	// ---- attributes

	public LinkedList<ImageAttrib> getAttributes() { return m_Attributes; }
	public void setAttributes(LinkedList<ImageAttrib> attribs) { m_Attributes = list(attribs); }

	/** @return the active attribute of the type, or null */
	public ImageAttrib getAttrib(int type) {
		for (ImageAttrib a : m_Attributes)
			if (a.getAttribType() == type && a.getStatus() == STATUS_ACTIVE)
				return a;
		return null;
	}

	public int getIntAttrib(int type) { return getIntAttrib(type, -1); }

	public int getIntAttrib(int type, int defaultValue) {
		ImageAttrib a = getAttrib(type);
		return a != null ? a.getIntValue() : defaultValue;
	}

	public double getDoubleAttrib(int type) {
		ImageAttrib a = getAttrib(type);
		return a != null ? a.getDoubleValue() : -1.0;
	}

	public String getStringAttrib(int type) { return getStringAttrib(type, null); }

	public String getStringAttrib(int type, String defaultValue) {
		ImageAttrib a = getAttrib(type);
		return a != null && a.getStringValue() != null ? a.getStringValue() : defaultValue;
	}

	private ImageAttrib attribForWrite(int type) {
		ImageAttrib a = getAttrib(type);
		if (a == null) {
			a = new ImageAttrib();
			a.setAttribType(type);
			a.setImageID(getImageID());
			a.setStatus(STATUS_ACTIVE);
			m_Attributes.add(a);
		}
		return a;
	}

	/** Sets a string attribute; a number written as text is also readable as int and double. */
	public void replaceAttribute(int type, String value) {
		ImageAttrib a = attribForWrite(type);
		a.setStringValue(value);
		if (value != null) {
			try {
				double d = Double.parseDouble(value.trim());
				a.setDoubleValue(d);
				a.setIntValue((int) d);
			} catch (NumberFormatException e) {
				// text only
			}
		}
	}

	public void replaceAttribute(int type, int value) {
		ImageAttrib a = attribForWrite(type);
		a.setIntValue(value);
		a.setDoubleValue(value);
		a.setStringValue(Integer.toString(value));
	}

	public void replaceAttribute(int type, double value) {
		ImageAttrib a = attribForWrite(type);
		a.setDoubleValue(value);
		a.setIntValue((int) value);
		a.setStringValue(Double.toString(value));
	}

	/** Puts the attribute in place of the active one of its type, or adds it. */
	public void replaceAttribute(ImageAttrib attrib) {
		ImageAttrib old = getAttrib(attrib.getAttribType());
		if (old == attrib)
			return;
		if (old != null) {
			attrib.setAttribID(old.getAttribID());
			m_Attributes.set(m_Attributes.indexOf(old), attrib);
		} else {
			m_Attributes.add(attrib);
		}
	}

	/** Marks the active attribute of the type removed; it is dropped when it was never stored. */
	public void deleteAttribute(int type) {
		ImageAttrib a = getAttrib(type);
		if (a == null)
			return;
		if (a.getAttribID() == 0)
			m_Attributes.remove(a);
		else
			a.setStatus(STATUS_DELETED);
	}

	public void removeAttribute(ImageAttrib attrib) { m_Attributes.remove(attrib); }

	/** @return copies of the active attributes with their ids reset */
	public LinkedList<ImageAttrib> cloneAttributes() {
		LinkedList<ImageAttrib> l = new LinkedList<ImageAttrib>();
		for (ImageAttrib a : m_Attributes) {
			if (a.getStatus() != STATUS_ACTIVE)
				continue;
			ImageAttrib c = new ImageAttrib(a);
			c.setAttribID(0);
			c.setImageID(0);
			l.add(c);
		}
		return l;
	}

	// ---- parameters

	public LinkedList<ImageParam> getImageParams() { return m_ImageParams; }
	public void setImageParams(LinkedList<ImageParam> params) { m_ImageParams = list(params); }
	public void addImageParam(ImageParam param) { m_ImageParams.add(param); }

	public ImageParam getImageParam(int number) {
		for (ImageParam p : m_ImageParams)
			if (p.getParamNumber() == number && p.getStatus() == STATUS_ACTIVE)
				return p;
		return null;
	}

	/** @return the parameter value, -1 when missing */
	public double getDoubleParam(int number) {
		ImageParam p = getImageParam(number);
		return p != null ? p.getDoubleValue() : -1.0;
	}

	public String getStringParam(int number) {
		ImageParam p = getImageParam(number);
		return p != null ? p.getStringValue() : null;
	}

	// ---- image operations

	public LinkedList<CImageOp> getImageOps() { return m_ImageOps; }
	public void setImageOps(LinkedList<CImageOp> ops) { m_ImageOps = list(ops); }
	public void addImageOp(CImageOp op) { m_ImageOps.add(op); }

	/** @return the last active operation with the code, or null */
	public CImageOp getCImageOpByCode(int code) {
		CImageOp found = null;
		for (CImageOp op : m_ImageOps)
			if (op.getOperationCode() == code && op.getStatus() == STATUS_ACTIVE)
				found = op;
		return found;
	}

	/** Puts the operation in place of the active one with its code, or adds it. */
	public void replaceImageOp(CImageOp op) {
		CImageOp old = getCImageOpByCode(op.getOperationCode());
		if (old != null)
			m_ImageOps.set(m_ImageOps.indexOf(old), op);
		else
			m_ImageOps.add(op);
	}

	/** Marks the active operations with the code removed. */
	public void removeImageOp(int code) {
		for (CImageOp op : m_ImageOps)
			if (op.getOperationCode() == code && op.getStatus() == STATUS_ACTIVE)
				op.setStatus(STATUS_DELETED);
	}

	/**
	 * Drops the undone operations (status 5) before a new one is added: those never stored are
	 * removed, stored ones are marked removed.
	 */
	public void removeInactiveImageOps() {
		m_ImageOps.removeIf(op -> op.getStatus() == 5 && op.getImageOperation().getOperationID() == 0);
		for (CImageOp op : m_ImageOps)
			if (op.getStatus() == 5)
				op.setStatus(STATUS_DELETED);
	}

	/** Marks all operations removed, so the image is shown as captured. */
	public void revertoToOriginal() {
		for (CImageOp op : m_ImageOps)
			op.setStatus(STATUS_DELETED);
	}

	public LinkedList<CImageOp> cloneImageOps() {
		LinkedList<CImageOp> l = new LinkedList<CImageOp>();
		for (CImageOp op : m_ImageOps)
			if (op.getStatus() == STATUS_ACTIVE) {
				CImageOp c = new CImageOp(op);
				c.setOperationID(0);
				c.setImageID(0);
				l.add(c);
			}
		return l;
	}

	// ---- annotations

	public LinkedList<CAnnotation> getCAnnotations() { return m_CAnnotations; }
	public void setCAnnotations(LinkedList<CAnnotation> annos) { m_CAnnotations = list(annos); }

	public LinkedList<CAnnotation> getActiveCAnnotations() {
		LinkedList<CAnnotation> l = new LinkedList<CAnnotation>();
		for (CAnnotation a : m_CAnnotations)
			if (a.getStatus() == STATUS_ACTIVE)
				l.add(a);
		return l;
	}

	/** Adds the annotation; one without a number gets the next free number. */
	public void addAnnotation(CAnnotation canno) {
		if (canno.getAnnotationNumber() <= 0) {
			int max = 0;
			for (CAnnotation a : m_CAnnotations)
				max = Math.max(max, a.getAnnotationNumber());
			canno.setAnnotationNumber(max + 1);
		}
		canno.getAnnotation().setImageID(getImageID());
		m_CAnnotations.add(canno);
	}

	/** @return the active annotation with the number, or null */
	public CAnnotation getCAnnotation(int number) {
		for (CAnnotation a : m_CAnnotations)
			if (a.getAnnotationNumber() == number && a.getStatus() == STATUS_ACTIVE)
				return a;
		return null;
	}

	/** @return the first active annotation of the type, or null */
	public CAnnotation getCAnnotationByType(int type) {
		for (CAnnotation a : m_CAnnotations)
			if (a.getType() == type && a.getStatus() == STATUS_ACTIVE)
				return a;
		return null;
	}

	/**
	 * @param value annotation id (by 1) or annotation number (by 2)
	 * @param type wanted annotation type
	 * @param by 1 to match the id, 2 to match the number
	 * @param activeOnly true to skip removed annotations
	 */
	public CAnnotation getCAnnotationByIdOrNumber(int value, int type, int by, boolean activeOnly) {
		for (CAnnotation a : m_CAnnotations) {
			if (a.getType() != type || (activeOnly && a.getStatus() != STATUS_ACTIVE))
				continue;
			if ((by == 1 && a.getAnnotationID() == value) || (by == 2 && a.getAnnotationNumber() == value))
				return a;
		}
		return null;
	}

	public void deleteAnnotation(int number) {
		CAnnotation a = getCAnnotation(number);
		if (a != null)
			a.setDeleted();
	}

	/** Puts canno in place of the active annotation with the number, or adds it. */
	public void updateAnnotation(CAnnotation canno, int number) {
		CAnnotation old = getCAnnotation(number);
		canno.setAnnotationNumber(number);
		if (old != null && old != canno) {
			canno.getAnnotation().setAnnotationID(old.getAnnotationID());
			m_CAnnotations.set(m_CAnnotations.indexOf(old), canno);
		} else if (old == null) {
			addAnnotation(canno);
		}
	}

	/** Removes the annotations that belong to the view (and the view itself). */
	public void deleteViewAnnotation(CView3d view) {
		int viewID = view.getViewID();
		for (CAnnotation a : m_CAnnotations)
			if (a.getStatus() == STATUS_ACTIVE && a.getViewId() == viewID)
				a.setDeleted();
		view.setDeleted();
	}

	public LinkedList<CAnnotation> cloneCAnnotations() { return cloneCAnnotations(true); }

	/**
	 * @param activeOnly true to copy only active annotations
	 * @return copies with their ids reset
	 */
	public LinkedList<CAnnotation> cloneCAnnotations(boolean activeOnly) {
		LinkedList<CAnnotation> l = new LinkedList<CAnnotation>();
		for (CAnnotation a : m_CAnnotations) {
			if (activeOnly && a.getStatus() != STATUS_ACTIVE)
				continue;
			CAnnotation c = new CAnnotation(a);
			c.getAnnotation().setAnnotationID(0);
			c.getAnnotation().setImageID(0);
			l.add(c);
		}
		return l;
	}

	/** Drops the cached drawing shapes of all annotations. */
	public void resetShapes() {
		for (CAnnotation a : m_CAnnotations)
			a.resetShapes();
	}

	public AnatomicLandmarkCollection getAnatomicLandmarkCollection() {
		if (m_AnatomicLandmarkCollection == null) {
			m_AnatomicLandmarkCollection = new AnatomicLandmarkCollection();
			m_AnatomicLandmarkCollection.updateLandmarks(new ArrayList<CAnnotation>(getActiveCAnnotations()));
		}
		return m_AnatomicLandmarkCollection;
	}

	// ---- implants

	public LinkedList<CImplant> getImplants() { return m_Implants; }
	public void setImplants(LinkedList<CImplant> implants) { m_Implants = list(implants); }
	public void addImplant(CImplant implant) { m_Implants.add(implant); }

	public boolean hasImplants() {
		for (CImplant i : m_Implants)
			if (!i.isDeleted())
				return true;
		return false;
	}

	public CImplant getImplant(int implantID) {
		for (CImplant i : m_Implants)
			if (i.getImplantId() == implantID)
				return i;
		return null;
	}

	/** @return true when this image holds the implant, which is then marked deleted */
	public boolean deleteImplant(int implantID) {
		CImplant i = getImplant(implantID);
		if (i != null)
			i.delete();
		return i != null;
	}

	/** Puts the implant in place of the one with its id, or adds it. */
	public void updateImplant(CImplant implant) {
		CImplant old = getImplant(implant.getImplantId());
		if (old != null)
			m_Implants.set(m_Implants.indexOf(old), implant);
		else
			m_Implants.add(implant);
	}

	/** Orders the implants by tooth number. */
	public void sortImplants() {
		m_Implants.sort(Comparator.comparingInt(i -> i.getImplant().getToothNumber()));
	}

	public boolean hasIOScans() {
		for (CImplant i : m_Implants)
			if (!i.isDeleted() && i.isIOScan())
				return true;
		return false;
	}

	public LinkedList<CImplant> cloneImplants() {
		LinkedList<CImplant> l = new LinkedList<CImplant>();
		for (CImplant i : m_Implants)
			if (!i.isDeleted())
				l.add(new CImplant(i, true));
		return l;
	}

	// ---- 3D views

	public LinkedList<CView3d> get3DViews() { return m_3DViews; }
	public void set3DViews(LinkedList<CView3d> views) { m_3DViews = list(views); }
	public void add3DView(CView3d view) { m_3DViews.add(view); }

	public LinkedList<CView3d> getActive3DViews() {
		LinkedList<CView3d> l = new LinkedList<CView3d>();
		for (CView3d v : m_3DViews)
			if (v.getStatus() == STATUS_ACTIVE)
				l.add(v);
		return l;
	}

	public CView3d getView3d(int viewID) {
		for (CView3d v : m_3DViews)
			if (v.getViewID() == viewID)
				return v;
		return null;
	}

	// ---- surface overlays

	public LinkedList<CSurfaceOverlay> getCSurfaceOverlays() { return m_CSurfaceOverlays; }
	public void setCSurfaceOverlays(LinkedList<CSurfaceOverlay> overlays) { m_CSurfaceOverlays = list(overlays); }
	public void addSurfaceOverlay(CSurfaceOverlay overlay) { m_CSurfaceOverlays.add(overlay); }

	public LinkedList<CSurfaceOverlay> getActiveCSurfaceOverlays() {
		LinkedList<CSurfaceOverlay> l = new LinkedList<CSurfaceOverlay>();
		for (CSurfaceOverlay o : m_CSurfaceOverlays)
			if (!o.isDeleted())
				l.add(o);
		return l;
	}

	public void deleteSurfaceOverlay(int id) {
		for (CSurfaceOverlay o : m_CSurfaceOverlays)
			if (o.getId() == id)
				o.delete();
	}

	public void deleteSurfaceOverlaysOfType(int type) {
		for (CSurfaceOverlay o : m_CSurfaceOverlays)
			if (o.getType() == type)
				o.delete();
	}

	/** Puts the overlay in place of the one with its id, or adds it. */
	public void updateSurfaceOverlay(CSurfaceOverlay overlay) {
		for (int i = 0; i < m_CSurfaceOverlays.size(); i++) {
			if (m_CSurfaceOverlays.get(i).getId() == overlay.getId()) {
				m_CSurfaceOverlays.set(i, overlay);
				return;
			}
		}
		m_CSurfaceOverlays.add(overlay);
	}

	public boolean hasSegmentedJaws() {
		for (CSurfaceOverlay o : getActiveCSurfaceOverlays())
			if (o.getType() == CSurfaceOverlay.TYPE_UPPER_JAW || o.getType() == CSurfaceOverlay.TYPE_LOWER_JAW)
				return true;
		return false;
	}

	public boolean hasSegmentedTooth() {
		for (CSurfaceOverlay o : getActiveCSurfaceOverlays())
			if (o.getType() == CSurfaceOverlay.TYPE_SEGMENTED_TOOTH || o.getType() == CSurfaceOverlay.TYPE_RELU_SEGMENTED_TOOTH)
				return true;
		return false;
	}

	public LinkedList<SurfaceParams> getSurfaceParamsList() { return m_SurfaceParamsList; }

	// ---- matrices

	public LinkedList<CRxMatrix4d> getCRxMatrices() { return m_CRxMatrices; }
	public void setCRxMatrices(LinkedList<CRxMatrix4d> matrices) { m_CRxMatrices = list(matrices); }

	private CRxMatrix4d matrixOfType(int type) {
		for (CRxMatrix4d m : m_CRxMatrices)
			if (m.isType(type) && !m.isDeleted())
				return m;
		return null;
	}

	/** Sets the matrix of the type, adding one when there is none. */
	public void setMatrixOfType(Matrix4d matrix, int type) {
		CRxMatrix4d m = matrixOfType(type);
		if (m != null) {
			m.setMatrix(matrix);
		} else {
			m = new CRxMatrix4d(matrix, type);
			m.setImageId(getImageID());
			m_CRxMatrices.add(m);
		}
	}

	private Matrix4d getMatrixOfType(int type) {
		CRxMatrix4d m = matrixOfType(type);
		return m != null ? m.getMatrix() : null;
	}

	public Matrix4d getSegmentMatrix() { return getMatrixOfType(MATRIX_SEGMENT); }
	public void setSegmentMatrix(Matrix4d matrix) { setMatrixOfType(matrix, MATRIX_SEGMENT); }
	public Matrix4d getHeadOrientationMatrix() { return getMatrixOfType(MATRIX_HEAD_ORIENTATION); }
	public void setHeadOrientationMatrix(Matrix4d matrix) { setMatrixOfType(matrix, MATRIX_HEAD_ORIENTATION); }
	public Matrix4d getOrientationMatrix() { return getMatrixOfType(MATRIX_ORIENTATION); }
	public void setOrientationMatrix(Matrix4d matrix) { setMatrixOfType(matrix, MATRIX_ORIENTATION); }

	public void deleteHeadOrientationMatrix() {
		CRxMatrix4d m = matrixOfType(MATRIX_HEAD_ORIENTATION);
		if (m != null)
			m.delete();
	}

	// ---- image groups

	public LinkedList<CImageGroup> getImageGroupsOwned() { return m_OwnedImageGroups; }
	public void setOwnedImageGroups(LinkedList<CImageGroup> groups) { m_OwnedImageGroups = list(groups); }
	public void addOwnedImageGroup(CImageGroup group) { m_OwnedImageGroups.add(group); }
	public void removeOwnedImageGroup(CImageGroup group) { m_OwnedImageGroups.remove(group); }
	public boolean hasGroups() { return !getActiveImageGroupsOwned().isEmpty(); }

	public LinkedList<CImageGroup> getActiveImageGroupsOwned() {
		LinkedList<CImageGroup> l = new LinkedList<CImageGroup>();
		for (CImageGroup g : m_OwnedImageGroups)
			if (g.getGroup().getStatus() == STATUS_ACTIVE)
				l.add(g);
		return l;
	}

	public LinkedList<CImageGroup> getImageGroupsByType(int type) {
		LinkedList<CImageGroup> l = new LinkedList<CImageGroup>();
		for (CImageGroup g : getActiveImageGroupsOwned())
			if (g.getGroupType() == type)
				l.add(g);
		return l;
	}

	public CImageGroup getFirstImageGroupByType(int type) {
		LinkedList<CImageGroup> l = getImageGroupsByType(type);
		return l.isEmpty() ? null : l.getFirst();
	}

	// ---- jaw tracking and pseudo colours

	public ArrayList<Record> getJawTrackingRecords() { return m_JawTrackingRecords; }
	public void setJawTrackingRecords(ArrayList<Record> records) {
		m_JawTrackingRecords = records != null ? records : new ArrayList<Record>();
	}

	public Color[] getPseudoColors() { return m_PseudoColors; }
	public void setPseudoColors(Color[] colors) { m_PseudoColors = colors; }
	public Point2D[] getPseudoPoints() { return m_PseudoPoints; }
	public void setPseudoPoints(Point2D[] points) { m_PseudoPoints = points; }
}
