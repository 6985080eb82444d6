/*
 * Makes 2D snapshot images of view panels without asking the user (quick shot): every panel
 * group becomes one image with its panels in a grid, drawn with their accessories, and one info
 * row (snapshot type, distance, thickness, orientation) per image for storing with it. The
 * print options decide colour, 200% scale and "as shown on screen".
 */
package torrotor.panoramic;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

import torrotor.ui.IPrintablePanel;

public class ViewSaver {

	private static final int BORDER = 6;

	/** True when images are made at 200%. */
	public boolean m_ScaleOption = false;
	/** Scale of the images against the data (1 as shown, 2 at 200%). */
	public double m_Scale = 1.0;

	private ActionController m_Controller;
	private double m_PixelSize = 1.0;
	private int m_DataDim;
	private PrintOptions m_Options = new PrintOptions();
	private final Vector<IPrintablePanel[]> m_Groups = new Vector<IPrintablePanel[]>();
	private final Vector<Integer> m_Rows = new Vector<Integer>();
	private Object[][] m_Infos = new Object[0][];
	private boolean m_IncoherentScale = false;

	public void setActionController(ActionController controller) {
		m_Controller = controller;
	}

	/**
	 * @param pixelSize millimetres per voxel
	 * @param dataDim the volume width in voxels
	 */
	public void setDataParameters(double pixelSize, int dataDim) {
		m_PixelSize = pixelSize;
		m_DataDim = dataDim;
	}

	public void setPrintOptions(PrintOptions options) {
		if (options != null) {
			m_Options = options;
		}
	}

	/**
	 * Adds a group of panels shown in the given number of rows.
	 *
	 * @param upper whether the group belongs to the upper part of the view (kept in order)
	 * @param widthVary whether the panels may differ in width
	 * @param renderer whether the group is the 3D rendering
	 * @param scaledRenderer whether the rendering is scaled to the data size
	 */
	public void addPanelGroup(IPrintablePanel[] panels, int rows, boolean upper, boolean widthVary, boolean renderer,
			boolean scaledRenderer) {
		if (panels != null && panels.length > 0) {
			m_Groups.add(panels);
			m_Rows.add(Math.max(1, rows));
		}
	}

	/** One image per group, in the order the groups were added. */
	public Vector<BufferedImage> getPrintableImages() {
		m_ScaleOption = m_Options.m_HighResolution && !m_Options.m_Wysiwyg;
		m_Scale = m_ScaleOption ? 2.0 : 1.0;
		Vector<BufferedImage> images = new Vector<BufferedImage>();
		m_Infos = new Object[m_Groups.size()][];
		Double firstScale = null;
		for (int g = 0; g < m_Groups.size(); g++) {
			IPrintablePanel[] panels = m_Groups.get(g);
			int rows = Math.min(m_Rows.get(g), panels.length);
			int cols = (panels.length + rows - 1) / rows;
			int cw = 0, ch = 0;
			for (IPrintablePanel p : panels) {
				BufferedImage img = p.getImage(m_Options.m_Wysiwyg, m_ScaleOption);
				cw = Math.max(cw, img.getWidth());
				ch = Math.max(ch, img.getHeight());
			}
			BufferedImage out = new BufferedImage(cols * (cw + BORDER) + BORDER, rows * (ch + BORDER) + BORDER,
					m_Options.m_ColorOption ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_BYTE_GRAY);
			Graphics2D graph = out.createGraphics();
			graph.setColor(Color.BLACK);
			graph.fillRect(0, 0, out.getWidth(), out.getHeight());
			for (int i = 0; i < panels.length; i++) {
				Object[] info = { ViewSaveDlg.getPanelType(panels[i].getModuleKey()), panels[i].getDistance(), panels[i].getThickness(),
						null, null, null, null, m_Scale, false };
				int x = BORDER + (i % cols) * (cw + BORDER), y = BORDER + (i / cols) * (ch + BORDER);
				ViewSaveDlg.paintPanelImage(panels[i], false, m_Options.m_ColorOption, x, y, m_Scale, 1.0 / m_PixelSize, graph, m_ScaleOption,
						m_Options.m_LargeFonts, m_Options.m_Wysiwyg, m_PixelSize, null, info, m_Options.m_ScaleWithVoxelSize);
				if (i == 0) {
					m_Infos[g] = info;
				}
				double scale = panels[i].getScale();
				if (firstScale == null) {
					firstScale = scale;
				} else if (Math.abs(firstScale - scale) > 1e-6) {
					m_IncoherentScale = true;
				}
			}
			graph.dispose();
			images.add(out);
		}
		return images;
	}

	/** The info rows of the images made by getPrintableImages. */
	public Object[][] getPrintablePanelInfos() {
		return m_Infos;
	}

	/** True when the panels were shown at different scales, so no common pixel size applies. */
	public boolean hasIncoherentScale() {
		return m_IncoherentScale;
	}
}
