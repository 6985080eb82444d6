/*
 * An imaging plan with its planned images. A planned image is free while no image has been taken
 * for it; captures are matched to the first free planned image of their kind.
 */
package sellemex.types;

import java.io.Serializable;
import java.util.LinkedList;

import sellemex.melmetra.ImagingPlan;
import sellemex.melmetra.PlanImage;

public class CImagingPlan implements Serializable {

	private static final long serialVersionUID = 1L;

	private ImagingPlan m_Plan;
	private LinkedList<PlanImage> m_PlanImages;

	public CImagingPlan(ImagingPlan plan, LinkedList<PlanImage> planImages) {
		m_Plan = plan;
		m_PlanImages = planImages != null ? planImages : new LinkedList<PlanImage>();
	}

	public ImagingPlan getPlan() { return m_Plan; }
	public LinkedList<PlanImage> getPlanImages() { return m_PlanImages; }

	/** @return a copy of the plan and its planned images */
	public static CImagingPlan cloneCPlan(CImagingPlan c) {
		ImagingPlan plan = new ImagingPlan(c.m_Plan);
		LinkedList<PlanImage> images = new LinkedList<PlanImage>();
		for (PlanImage pi : c.m_PlanImages)
			images.add(new PlanImage(pi));
		return new CImagingPlan(plan, images);
	}

	/**
	 * @param imageType type of the captured image
	 * @param toothMask teeth of the image, 0 for any
	 * @param templateImageID template frame of the image, 0 for any
	 * @return the first free planned image that matches, or null
	 */
	public PlanImage findFreeImage(int imageType, int toothMask, int templateImageID) {
		for (PlanImage pi : m_PlanImages) {
			if (pi.getImageID() != 0 || pi.getImageType() != imageType)
				continue;
			if (toothMask != 0 && pi.getToothMask() != 0 && (pi.getToothMask() & toothMask) == 0)
				continue;
			if (templateImageID != 0 && pi.getTemplateImageID() != templateImageID)
				continue;
			return pi;
		}
		return null;
	}
}
