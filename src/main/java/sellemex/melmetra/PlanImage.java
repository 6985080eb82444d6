/*
 * One image of an imaging plan: the frame it belongs to, the image type and teeth, the image taken
 * for it and the image it retakes.
 */
package sellemex.melmetra;

import java.io.Serializable;

public class PlanImage implements Serializable {

	private static final long serialVersionUID = 1L;

	/** raised by every setter of a stored field, lowered by setClean */
	private boolean m_bIsDirty = false;

	protected int m_nPlanImageID;
	protected int m_nPlanID;
	protected int m_nTemplateImageID;
	protected int m_nImageType;
	protected int m_nToothMask;
	protected int m_nImageID;
	protected int m_nRetakeOfImageID;

	public PlanImage() {
	}

	/** Copies every stored field; the copy starts clean. */
	public PlanImage(PlanImage o) {
		m_nPlanImageID = o.m_nPlanImageID;
		m_nPlanID = o.m_nPlanID;
		m_nTemplateImageID = o.m_nTemplateImageID;
		m_nImageType = o.m_nImageType;
		m_nToothMask = o.m_nToothMask;
		m_nImageID = o.m_nImageID;
		m_nRetakeOfImageID = o.m_nRetakeOfImageID;
	}

	public boolean isDirty() { return m_bIsDirty; }
	public void setClean() { m_bIsDirty = false; }

	public int getPlanImageID() { return m_nPlanImageID; }
	public void setPlanImageID(int v) { m_nPlanImageID = v; m_bIsDirty = true; }
	public int getPlanID() { return m_nPlanID; }
	public void setPlanID(int v) { m_nPlanID = v; m_bIsDirty = true; }
	public int getTemplateImageID() { return m_nTemplateImageID; }
	public void setTemplateImageID(int v) { m_nTemplateImageID = v; m_bIsDirty = true; }
	public int getImageType() { return m_nImageType; }
	public void setImageType(int v) { m_nImageType = v; m_bIsDirty = true; }
	public int getToothMask() { return m_nToothMask; }
	public void setToothMask(int v) { m_nToothMask = v; m_bIsDirty = true; }
	public int getImageID() { return m_nImageID; }
	public void setImageID(int v) { m_nImageID = v; m_bIsDirty = true; }
	public int getRetakeOfImageID() { return m_nRetakeOfImageID; }
	public void setRetakeOfImageID(int v) { m_nRetakeOfImageID = v; m_bIsDirty = true; }
}
