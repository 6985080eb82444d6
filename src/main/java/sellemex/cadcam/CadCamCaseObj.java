/*
 * A CAD/CAM case that is about to be sent (it is not stored as such): the image that stands for the
 * case, the surface models (scans) that belong to it, its order form PDFs, and what kind of case it
 * is.
 */
package sellemex.cadcam;

import java.util.ArrayList;
import java.util.LinkedList;

import sellemex.types.CImage;

public class CadCamCaseObj {

	/** Kinds of cases. */
	public enum Type {
		CadCam, TruAbutment, ModelAnalyzer
	}

	private final CImage m_CaseImage;
	private final LinkedList<CImage> m_SurfaceModels;
	private final ArrayList<CImage> m_OrderForms;
	private Type m_Type;

	/**
	 * @param caseImage the image standing for the case
	 * @param surfaceModels the case's surface models (the list is kept, not copied)
	 * @param orderForms the case's order form PDFs
	 * @param truAbutment true for an abutment design case
	 */
	public CadCamCaseObj(CImage caseImage, LinkedList<CImage> surfaceModels, ArrayList<CImage> orderForms, boolean truAbutment) {
		m_CaseImage = caseImage;
		m_SurfaceModels = surfaceModels != null ? surfaceModels : new LinkedList<>();
		m_OrderForms = orderForms != null ? orderForms : new ArrayList<>();
		m_Type = truAbutment ? Type.TruAbutment : Type.CadCam;
	}

	public CImage getCaseImgObj() {
		return m_CaseImage;
	}

	public LinkedList<CImage> getSurfaceModels() {
		return m_SurfaceModels;
	}

	public ArrayList<CImage> getOrderForms() {
		return m_OrderForms;
	}

	public Type getType() {
		return m_Type;
	}

	public void setType(Type type) {
		m_Type = type;
	}
}
