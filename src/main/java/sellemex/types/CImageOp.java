/*
 * One adjustment of an image as kept in its history: the stored ImageOperation record with its
 * operation code, the region annotation it applies to (0 for the whole image), the status
 * (1 applied, 5 undone, 3 removed) and its parameters. The parameters sit in one array at fixed
 * places: levels (min, max, gamma, sharpen), contrast and brightness, filter radius and amount,
 * the ceph wedge values, rotation and scale (13 to 16) and the crop rectangle (17 to 21).
 * Operation codes: 1 contrast/brightness, 2 levels, 12 ceph wedge, 14 rotate and scale, 15 crop.
 */
package sellemex.types;

import java.io.Serializable;

import sellemex.melmetra.ImageOperation;

public class CImageOp implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int P_MIN_VAL = 0;
	public static final int P_MAX_VAL = 1;
	public static final int P_GAMMA = 2;
	public static final int P_FILTER_AMOUNT = 3;
	public static final int P_CONTRAST = 4;
	public static final int P_BRIGHTNESS = 5;
	public static final int P_FILTER_RADIUS = 6;
	public static final int P_CEPH_WEDGE_LEFT = 7;
	public static final int P_CEPH_WEDGE_RIGHT = 8;
	public static final int P_CEPH_GAMMA = 9;
	public static final int P_CEPH_LEFT = 10;
	public static final int P_ROTATE_ANGLE = 13;
	public static final int P_ROTATE_X = 14;
	public static final int P_ROTATE_Y = 15;
	public static final int P_ROTATE_SCALE = 16;
	public static final int P_CROP_X = 17;
	public static final int P_CROP_Y = 18;
	public static final int P_CROP_WIDTH = 19;
	public static final int P_CROP_HEIGHT = 20;
	public static final int P_CROP_TYPE = 21;
	public static final int NUM_PARAMS = 22;

	private ImageOperation m_Op;

	/** A new applied operation on the whole image. */
	public CImageOp(int operationCode) {
		m_Op = new ImageOperation();
		m_Op.setOperationCode(operationCode);
		m_Op.setStatus(1);
		double[] p = new double[NUM_PARAMS];
		p[P_GAMMA] = 1.0;
		m_Op.setParams(p);
	}

	/** A new applied operation on the region of the annotation (whole image for null). */
	public CImageOp(int operationCode, CAnnotation roi) {
		this(operationCode);
		m_Op.setAnnotationNumber(roi != null ? roi.getAnnotationNumber() : 0);
	}

	public CImageOp(ImageOperation op) {
		m_Op = op;
		if (m_Op.getParams() == null || m_Op.getParams().length < NUM_PARAMS) {
			double[] p = new double[NUM_PARAMS];
			if (m_Op.getParams() != null)
				System.arraycopy(m_Op.getParams(), 0, p, 0, m_Op.getParams().length);
			m_Op.setParams(p);
		}
	}

	/** Wraps the record with the parameters given. */
	public CImageOp(ImageOperation op, double[] params) {
		this(op);
		if (params != null)
			System.arraycopy(params, 0, m_Op.getParams(), 0, Math.min(params.length, NUM_PARAMS));
	}

	/** Copies the record and the parameters. */
	public CImageOp(CImageOp o) {
		m_Op = new ImageOperation(o.m_Op);
	}

	public ImageOperation getImageOperation() { return m_Op; }

	public int getOperationCode() { return m_Op.getOperationCode(); }
	public void setOperationID(int id) { m_Op.setOperationID(id); }
	public void setImageID(int id) { m_Op.setImageID(id); }
	public int getAnnotationNumber() { return m_Op.getAnnotationNumber(); }
	public int getStatus() { return m_Op.getStatus(); }
	public void setStatus(int status) { m_Op.setStatus(status); }
	public int getUpdatedBy() { return m_Op.getUpdatedBy(); }
	public int getUpdatedDate() { return m_Op.getUpdatedDate(); }
	public int getUpdatedTime() { return m_Op.getUpdatedTime(); }

	/** @return the parameter at the place, 0 when there is none */
	public double getParam(int index) {
		double[] p = m_Op.getParams();
		return p != null && index >= 0 && index < p.length ? p[index] : 0.0;
	}

	private void setParam(int index, double v) {
		double[] p = m_Op.getParams();
		p[index] = v;
		m_Op.setParams(p);
	}

	public double[] getOpParams() { return m_Op.getParams(); }

	public int getMinVal() { return (int) getParam(P_MIN_VAL); }
	public void setMinVal(int v) { setParam(P_MIN_VAL, v); }
	public int getMaxVal() { return (int) getParam(P_MAX_VAL); }
	public void setMaxVal(int v) { setParam(P_MAX_VAL, v); }
	public double getGamma() { return getParam(P_GAMMA); }
	public void setGamma(double v) { setParam(P_GAMMA, v); }
	public double getFilterAmount() { return getParam(P_FILTER_AMOUNT); }
	public void setFilterAmount(double v) { setParam(P_FILTER_AMOUNT, v); }
	public double getFilterRadius() { return getParam(P_FILTER_RADIUS); }
	public void setFilterRadius(double v) { setParam(P_FILTER_RADIUS, v); }
	public int getContrast() { return (int) getParam(P_CONTRAST); }
	public void setContrast(int v) { setParam(P_CONTRAST, v); }
	public int getBrightness() { return (int) getParam(P_BRIGHTNESS); }
	public void setBrightness(int v) { setParam(P_BRIGHTNESS, v); }
	public int getCephWedgeLeft() { return (int) getParam(P_CEPH_WEDGE_LEFT); }
	public int getCephWedgeRight() { return (int) getParam(P_CEPH_WEDGE_RIGHT); }
	public double getCephGamma() { return getParam(P_CEPH_GAMMA); }
	public boolean getCephLeft() { return getParam(P_CEPH_LEFT) != 0.0; }

	/**
	 * Sets the turn of a rotate-and-scale operation (code 14): the angle in degrees, clockwise,
	 * around (x, y) in image pixels, and the scale.
	 */
	public void setRotateAndScale(double angle, double x, double y, double scale) {
		setParam(P_ROTATE_ANGLE, angle);
		setParam(P_ROTATE_X, x);
		setParam(P_ROTATE_Y, y);
		setParam(P_ROTATE_SCALE, scale);
	}

	/** Sets the crop rectangle in image pixels and the crop type (0 crop, 1 zoom, 2 select). */
	public void setCrop(int x, int y, int width, int height, int type) {
		setParam(P_CROP_X, x);
		setParam(P_CROP_Y, y);
		setParam(P_CROP_WIDTH, width);
		setParam(P_CROP_HEIGHT, height);
		setParam(P_CROP_TYPE, type);
	}

	/** Stretches the level values (min, max, brightness) set for 8-bit controls by the factor. */
	public void scaleParams(double factor) {
		setParam(P_MIN_VAL, Math.round(getParam(P_MIN_VAL) * factor));
		setParam(P_MAX_VAL, Math.round(getParam(P_MAX_VAL) * factor));
		setParam(P_BRIGHTNESS, Math.round(getParam(P_BRIGHTNESS) * factor));
	}

	/** Name shown in the history list. */
	@Override
	public String toString() {
		switch (getOperationCode()) {
		case 1: return "Contrast/Brightness";
		case 2: return "Levels";
		case 12: return "Ceph filter";
		case 14: return "Rotate and scale";
		case 15: return "Crop";
		default: return "Filter " + getOperationCode();
		}
	}
}
