/*
 * Source view of the reslicer: a scroll panel that shows the volume in the reslicer's own
 * orientation (axial, or the sagittal or coronal plane of the MPR layout) with the curve the
 * sections are cut along. Unlike the views of the sub-modules it shows one volume and keeps the
 * reslicer dialog in m_Dialog. Without color quick shots the view is shown in gray, as the images
 * stored to the database will look.
 */
package torrotor.ui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;

import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.AxialSlicePanel;
import torrotor.panoramic.ScrollPanel;

public class AxialScrollPanelReslice extends ScrollPanel
{
	private static final long serialVersionUID = 1L;

	/** The reslicer dialog the view belongs to. */
	public ReslicerDlg m_Dialog;
	/** The reslicer's orientation of the volume; null only while the base class is built. */
	protected CubeOrientation m_SliceOrientation;
	private boolean m_ColorQuickShot = false;

	public AxialScrollPanelReslice(CubeOrientation sliceOrientation, AbstractUI container, ImageController imageController,
			ActionController controller, String moduleKey, ReslicerDlg dialog)
	{
		super(container, imageController, controller, moduleKey);
		m_SliceOrientation = sliceOrientation;
		m_Dialog = dialog;
		rebuildGrid();
	}

	/**
	 * The base class builds its grid before the reslicer orientation is known; building it
	 * through a different size makes the panels again with that orientation.
	 */
	protected void rebuildGrid()
	{
		setGridSize(1, 2, false);
		setGridSize(1, 1, false);
	}

	@Override
	protected AbstractSlicePanel createPanel(CubeOrientation orient, int position)
	{
		return new AxialSlicePanel(m_SliceOrientation != null ? m_SliceOrientation : orient, m_Container, m_Controller, m_ImageController,
				position, m_ModuleKey, colorOf(m_ModuleKey));
	}

	/** The reslicer shows one volume. */
	@Override
	protected int getLayerCount()
	{
		return 1;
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
			paintGray(this, g);
	}

	/** Paints the grid of the panel again in gray over what was painted. */
	static void paintGray(ScrollPanel panel, Graphics g)
	{
		Component grid = ((java.awt.BorderLayout) panel.getLayout()).getLayoutComponent(java.awt.BorderLayout.CENTER);
		if (grid == null || grid.getWidth() <= 0 || grid.getHeight() <= 0)
			return;
		Rectangle r = grid.getBounds();
		BufferedImage img = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_RGB);
		Graphics2D ig = img.createGraphics();
		grid.paint(ig);
		ig.dispose();
		BufferedImage gray = new ColorConvertOp(ColorSpace.getInstance(ColorSpace.CS_GRAY), null).filter(img, null);
		g.drawImage(gray, r.x, r.y, null);
	}
}
