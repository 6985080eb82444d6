/*
 * A plan of images to be taken for a patient with a template, kept until its expiry date.
 */
package sellemex.melmetra;

import java.io.Serializable;

public class ImagingPlan implements Serializable {

	private static final long serialVersionUID = 1L;

	/** raised by every setter of a stored field, lowered by setClean */
	private boolean m_bIsDirty = false;

	protected int m_nPlanID;
	protected int m_nPatientID;
	protected int m_nStudyID;
	protected int m_nTemplateID;
	protected int m_nExpiryDate;
	protected int m_nUpdatedBy;

	public ImagingPlan() {
	}

	/** Copies every stored field; the copy starts clean. */
	public ImagingPlan(ImagingPlan o) {
		m_nPlanID = o.m_nPlanID;
		m_nPatientID = o.m_nPatientID;
		m_nStudyID = o.m_nStudyID;
		m_nTemplateID = o.m_nTemplateID;
		m_nExpiryDate = o.m_nExpiryDate;
		m_nUpdatedBy = o.m_nUpdatedBy;
	}

	public boolean isDirty() { return m_bIsDirty; }
	public void setClean() { m_bIsDirty = false; }

	public int getPlanID() { return m_nPlanID; }
	public void setPlanID(int v) { m_nPlanID = v; m_bIsDirty = true; }
	public int getPatientID() { return m_nPatientID; }
	public void setPatientID(int v) { m_nPatientID = v; m_bIsDirty = true; }
	public int getStudyID() { return m_nStudyID; }
	public void setStudyID(int v) { m_nStudyID = v; m_bIsDirty = true; }
	public int getTemplateID() { return m_nTemplateID; }
	public void setTemplateID(int v) { m_nTemplateID = v; m_bIsDirty = true; }
	public int getExpiryDate() { return m_nExpiryDate; }
	public void setExpiryDate(int v) { m_nExpiryDate = v; m_bIsDirty = true; }
	public int getUpdatedBy() { return m_nUpdatedBy; }
	public void setUpdatedBy(int v) { m_nUpdatedBy = v; m_bIsDirty = true; }
}
