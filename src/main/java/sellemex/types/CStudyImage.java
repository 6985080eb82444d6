/*
 * One image placed into one frame of a study: the StudyImage record and the decoded image shown
 * in the frame.
 */
package sellemex.types;

import java.io.Serializable;

import sellemex.melmetra.StudyImage;

public class CStudyImage implements Serializable {

	private static final long serialVersionUID = 1L;

	private StudyImage m_StudyImage;
	private transient CDecodedImage m_CDecodedImage;

	public CStudyImage(StudyImage studyImage) {
		m_StudyImage = studyImage;
	}

	public StudyImage getStudyImage() { return m_StudyImage; }
	public void setStudyImage(StudyImage studyImage) { m_StudyImage = studyImage; }
	public CDecodedImage getCDecodedImage() { return m_CDecodedImage; }
	public void setCDecodedImage(CDecodedImage cdimage) { m_CDecodedImage = cdimage; }
}
