/*
 * A study of one patient with its template: the Study record and the CTemplate whose frames hold
 * the images of the study. A locked study may not be changed by the user.
 */
package sellemex.types;

import java.io.Serializable;
import java.util.LinkedList;

import sellemex.melmetra.Study;

public class CStudy implements Serializable {

	private static final long serialVersionUID = 1L;

	private Study m_Study;
	private CTemplate m_CTemplate;
	private boolean m_IsLocked = false;

	public CStudy(Study study, CTemplate ctemplate) {
		m_Study = study;
		m_CTemplate = ctemplate;
	}

	public Study getStudy() { return m_Study; }
	public void setStudy(Study study) { m_Study = study; }
	public int getStudyID() { return m_Study.getStudyID(); }
	public CTemplate getCTemplate() { return m_CTemplate; }

	/** @return the frames of the template, or null without template */
	public LinkedList<CTemplateImage> getCTemplateImages() {
		return m_CTemplate != null ? m_CTemplate.getCTemplateImages() : null;
	}

	public boolean isLocked() { return m_IsLocked; }
	public void setIsLocked(boolean locked) { m_IsLocked = locked; }
}
