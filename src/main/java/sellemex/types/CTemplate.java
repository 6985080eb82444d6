/*
 * A study template: the Template record and its frames. Frames are placed by row and column
 * (counted from 1) and filled in exposure order. In a selection template the user picks which
 * frames are taken.
 */
package sellemex.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;

import sellemex.melmetra.Template;

public class CTemplate implements Serializable {

	private static final long serialVersionUID = 1L;

	/** width to height of a template frame when a frame gives no size */
	private static final double DEFAULT_ASPECT_RATIO = 4.0 / 3.0;

	private Template m_Template;
	private LinkedList<CTemplateImage> m_CTemplateImages;
	private boolean m_Selection = false;

	public CTemplate(Template template, LinkedList<CTemplateImage> images, boolean selection) {
		m_Template = template;
		m_CTemplateImages = images != null ? images : new LinkedList<CTemplateImage>();
		m_Selection = selection;
	}

	public Template getTemplate() { return m_Template; }
	public int getTemplateID() { return m_Template.getTemplateID(); }
	public String getDescription() { return m_Template.getDescription(); }
	public LinkedList<CTemplateImage> getCTemplateImages() { return m_CTemplateImages; }
	public boolean isSelection() { return m_Selection; }

	public static double getDefaultAspectRatio() { return DEFAULT_ASPECT_RATIO; }

	/** @return the frame at the row and column (from 1), or null */
	public CTemplateImage getImageByRowAndCol(int row, int col) {
		for (CTemplateImage cti : m_CTemplateImages)
			if (cti.getTemplateImage().getRowNo() == row && cti.getTemplateImage().getColNo() == col)
				return cti;
		return null;
	}

	/** @return true when an image of the template's frames is the image */
	public boolean isImageInStudy(int imageID) {
		for (CTemplateImage cti : m_CTemplateImages)
			if (cti.getCStudyImage(imageID) != null)
				return true;
		return false;
	}

	/**
	 * @param imageType wanted image type
	 * @param skip number of frames of that type to pass over first
	 * @param after frame to start after, or null to start at the first
	 * @return the next empty frame of the type in exposure order, or null
	 */
	public CTemplateImage getNextFree(int imageType, int skip, CTemplateImage after) {
		ArrayList<CTemplateImage> frames = new ArrayList<CTemplateImage>(m_CTemplateImages);
		frames.sort(Comparator.comparingInt(CTemplateImage::getExposureOrder));
		int start = after != null ? frames.indexOf(after) + 1 : 0;
		int seen = 0;
		for (int i = start; i < frames.size(); i++) {
			CTemplateImage cti = frames.get(i);
			if (cti.isVoid() || cti.getImageType() != imageType)
				continue;
			if (seen++ < skip)
				continue;
			if (cti.getCStudyImages().isEmpty())
				return cti;
		}
		return null;
	}
}
