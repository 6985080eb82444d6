/*
 * Slice model of the reslicer: a panoramic-type model over an orientation of its own, so a
 * reslicing curve can be drawn on an axial, sagittal or coronal perspective of the turned volume.
 * New curves get the default section width.
 */
package torrotor.ui;

import java.awt.Frame;
import java.awt.Point;
import java.util.LinkedList;

import torrotor.module.ImageController;
import torrotor.panoramic.SliceModelPanoramic;

public class SliceModelReslice extends SliceModelPanoramic {

	/** Perspectives the curve is drawn on. */
	public static final int AXIAL = 0;
	public static final int SAGITTAL = 1;
	public static final int CORONAL = 2;

	private static final String RESLICER_UIKEY = "RS";

	private int m_Perspective = AXIAL;
	private double m_DefaultSectionWidth = -1;

	public SliceModelReslice(ImageController imageController, CubeOrientation orientation, Frame frame, boolean ignoreDB) {
		super(imageController, RESLICER_UIKEY, frame, orientation);
		m_IgnoreDB = ignoreDB;
	}

	public int getPerspective() {
		return m_Perspective;
	}

	public void setPerspective(int perspective) {
		m_Perspective = perspective;
	}

	/** Width (mm) the sections of new curves get. */
	public void setDefaultSectionWidth(double width) {
		m_DefaultSectionWidth = width;
	}

	@Override
	public void createNewPanoramicCurve(LinkedList<Point> ctrlPoints) {
		super.createNewPanoramicCurve(ctrlPoints);
		if (m_DefaultSectionWidth > 0) {
			adjustSectionWidth(m_UIKey, m_DefaultSectionWidth, false);
		}
	}
}
