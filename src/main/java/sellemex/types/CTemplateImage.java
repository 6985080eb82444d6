/*
 * One frame of a study template: the TemplateImage record and the study images placed in it, the
 * last one on top (retakes are added after the image they retake). RFID data of the image plate
 * expected in the frame and the selection in the views are kept while the program runs.
 */
package sellemex.types;

import java.io.Serializable;
import java.util.LinkedList;

import sellemex.melmetra.TemplateImage;

public class CTemplateImage implements Serializable {

	private static final long serialVersionUID = 1L;

	private TemplateImage m_TemplateImage;
	private LinkedList<CStudyImage> m_CStudyImages = new LinkedList<CStudyImage>();
	private transient boolean m_Selected = false;
	private transient String m_RFID;
	private transient boolean m_RFIDRead = false;

	public CTemplateImage(TemplateImage templateImage) {
		m_TemplateImage = templateImage;
	}

	public TemplateImage getTemplateImage() { return m_TemplateImage; }
	public int getTemplateImageID() { return m_TemplateImage.getTemplateImageID(); }
	public int getImageType() { return m_TemplateImage.getImageType(); }
	public int getOrientation() { return m_TemplateImage.getOrientation(); }
	public int getToothMask() { return m_TemplateImage.getToothMask(); }
	public int getExposureOrder() { return m_TemplateImage.getExposureOrder(); }
	public int getWidth() { return m_TemplateImage.getWidth(); }
	public int getHeight() { return m_TemplateImage.getHeight(); }

	/** @return true for a frame that takes no image (a gap in the layout) */
	public boolean isVoid() { return m_TemplateImage.getImageType() <= 0; }

	public LinkedList<CStudyImage> getCStudyImages() { return m_CStudyImages; }
	public void addCStudyImage(CStudyImage csi) { m_CStudyImages.add(csi); }
	public void removeCStudyImage(CStudyImage csi) { m_CStudyImages.remove(csi); }

	/** @return the study image of the image in this frame, or null */
	public CStudyImage getCStudyImage(int imageID) {
		for (CStudyImage csi : m_CStudyImages)
			if (csi.getStudyImage().getImageID() == imageID)
				return csi;
		return null;
	}

	/** @return the image shown on top (the last one added), or null when the frame is empty */
	public CStudyImage getTopmostStudyImage() {
		return m_CStudyImages.isEmpty() ? null : m_CStudyImages.getLast();
	}

	public boolean isSelected() { return m_Selected; }
	public void setSelected(boolean b) { m_Selected = b; }

	public String getRFID() { return m_RFID; }
	public boolean getRFIDRead() { return m_RFIDRead; }

	/** Keeps the RFID of the plate for this frame and whether it has been read. */
	public void setRFID(String rfid, boolean read) {
		m_RFID = rfid;
		m_RFIDRead = read;
	}
}
