/*
 * Section view of the reslicer: a scroll panel of the sections cut perpendicular to the curve
 * drawn in the source view, in the reslicer's own orientation of the volume. While the curve is
 * drawn the scrolling is frozen. getFocusPanel gives the section in focus, whose full size image
 * the cube divider and the storing of the sections use. Without color quick shots the view is
 * shown in gray, as the images stored to the database will look.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.ScrollPanel;
import torrotor.panoramic.SectionPanel;

public class SectionalScrollPanelReslice extends ScrollPanel
{
	private static final long serialVersionUID = 1L;

	/** A section of the reslicer, which also gives its image at voxel resolution. */
	public static class ResliceSectionPanel extends SectionPanel
	{
		public ResliceSectionPanel(CubeOrientation orient, AbstractUI container, ActionController controller, ImageController imageController,
				int position, String moduleKey, Color c)
		{
			super(orient, container, controller, imageController, position, moduleKey, c);
		}

		/** @return the section at voxel resolution, without the drawings over it */
		public BufferedImage getFullSizeImage()
		{
			return getUnScaledImage(false);
		}
	}

	/** The reslicer dialog the view belongs to. */
	public ReslicerDlg m_Dialog;
	protected CubeOrientation m_SliceOrientation;
	private boolean m_ColorQuickShot = false;

	public SectionalScrollPanelReslice(CubeOrientation sliceOrientation, AbstractUI container, ImageController imageController,
			ActionController controller, String moduleKey, ReslicerDlg dialog)
	{
		super(container, imageController, controller, moduleKey);
		m_SliceOrientation = sliceOrientation;
		m_Dialog = dialog;
		// Built again through another size, now with the reslicer orientation.
		setGridSize(1, 2, false);
		setGridSize(1, 1, false);
	}

	@Override
	protected AbstractSlicePanel createPanel(CubeOrientation orient, int position)
	{
		return new ResliceSectionPanel(m_SliceOrientation != null ? m_SliceOrientation : orient, m_Container, m_Controller, m_ImageController,
				position, m_ModuleKey, colorOf(m_ModuleKey));
	}

	@Override
	protected int getLayerCount()
	{
		return 1;
	}

	/** @return the section in focus */
	public ResliceSectionPanel getFocusPanel()
	{
		return (ResliceSectionPanel) getPanel();
	}

	/** Keeps the view on its sections: the scroll bar is taken away. */
	public void freezeScroll()
	{
		setScrollBarVisible(false);
	}

	/** @param color true to show the view in colour, false to show it in gray as it is stored */
	public void colorQuickShot(boolean color)
	{
		m_ColorQuickShot = color;
		repaint();
	}

	@Override
	protected void paintChildren(Graphics g)
	{
		super.paintChildren(g);
		if (!m_ColorQuickShot)
			AxialScrollPanelReslice.paintGray(this, g);
	}
}
