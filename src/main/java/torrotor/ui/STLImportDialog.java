/*
 * Imports a surface scan (STL, e.g. an intraoral scan of a jaw) and fits it to the volume by
 * three pairs of landmarks. The scan is shown in a small view of the dialog, turnable to the
 * front, top or side. In turn the user clicks a landmark on the 3D rendering of the volume (odd
 * steps; the renderer reports the click through setMarkerTransform and nextStep) and the same
 * landmark on the scan view (even steps). OK computes the rigid fit of the scan landmarks onto the
 * volume landmarks and adds the scan, with the fit as its fitting matrix, to the implant plan.
 */
package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.BitSet;

import javax.media.j3d.Transform3D;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import belsatec.uikit.RxDialog;

import torrotor.compare.ImportCompareVolumeDialog;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.renderer.RayTracingPanel;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;

import ralradex.tools.RxLogWriter;

import sellemex.melmetra.SurfaceOverlay;
import sellemex.tools.STLObjectJ3D;
import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;

public class STLImportDialog extends RxDialog
{
	private static final long serialVersionUID = 1L;

	/** Colour (RGB) of an imported scan that has none of its own. */
	public static final int DEFAULT_COLOR = 0xB4C8DC;
	/** Manufacturer recorded for surfaces imported as plan objects, to tell them from implants. */
	public static final String SURFACE_MANUFACTURER = "Surface";

	private static final int MARKERS = 3;
	private static final int STEP_DONE = 2 * MARKERS + 1;
	private static final String[] VIEWS = { "Front", "Top", "Side" };

	private final ActionController m_Controller;
	private final RayTracingPanel m_RayTracingPanel;
	private final JTextField m_File = new JTextField(28);
	private final JComboBox<String> m_View = new JComboBox<String>(VIEWS);
	private final ScanView m_ScanView = new ScanView();
	private final JLabel m_StepLabel = new JLabel();
	private final JLabel[][] m_PointLabels = new JLabel[2][MARKERS];
	/** [0] landmarks on the volume (mm), [1] on the scan (mm of the scan), by marker. */
	private final Point3d[][] m_Points = new Point3d[2][MARKERS];
	private STLObjectJ3D m_Scan;
	private int m_Step = 1;

	/**
	 * @param cimage the volume the scan is fitted to
	 * @param title the title of the dialog
	 */
	public STLImportDialog(Img3DModule module, ActionController controller, RendererPanelRT renderer, ImageController imageController,
			CImage cimage, Frame owner, String title, boolean modal)
	{
		super(owner, title, modal, true);
		m_Controller = controller;
		m_RayTracingPanel = renderer != null ? renderer.getRayTracingPanel() : null;
		JButton browse = new JButton(ResImg3D.L_BROWSE);
		browse.addActionListener(e -> chooseFile());
		m_View.addActionListener(e -> m_ScanView.repaint());
		JPanel file = new JPanel(new BorderLayout(4, 0));
		file.add(m_File, BorderLayout.CENTER);
		file.add(browse, BorderLayout.EAST);
		JPanel points = new JPanel(new GridLayout(MARKERS + 1, 2, 8, 2));
		for (int m = 0; m < MARKERS; m++)
			for (int side = 0; side < 2; side++)
				points.add(m_PointLabels[side][m] = new JLabel());
		points.add(m_StepLabel);
		points.add(m_View);
		JPanel content = new JPanel(new BorderLayout(0, 6));
		content.add(file, BorderLayout.NORTH);
		content.add(m_ScanView, BorderLayout.CENTER);
		content.add(points, BorderLayout.SOUTH);
		getContentPane().add(content);
		addOkCancelPanel();
		if (m_RayTracingPanel != null)
		{
			m_RayTracingPanel.m_BallBackups = null;
			m_RayTracingPanel.m_BallBackupsCoords = null;
			m_RayTracingPanel.m_STLImportDialog = this;
			m_RayTracingPanel.m_CreateBalls = true;
		}
		updateTexts();
		pack();
	}

	private void chooseFile()
	{
		JFileChooser chooser = new JFileChooser();
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		File f = chooser.getSelectedFile();
		try
		{
			STLObjectJ3D scan = new STLObjectJ3D(Files.readAllBytes(f.toPath()), new Color(DEFAULT_COLOR), false);
			if (scan.getVerticesPoint3f() == null || scan.getVerticesPoint3f().length < 3)
				throw new IllegalArgumentException(f.getName());
			m_Scan = scan;
			m_File.setText(f.getAbsolutePath());
			m_Points[1] = new Point3d[MARKERS];
			m_ScanView.repaint();
			updateTexts();
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.error("STLImportDialog: reading " + f + " failed", e);
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_COULD_NOT_READ_STL + "\n" + f.getName(), ResImg3D.L_STLIMPORT,
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/** @return 1..6 while the landmarks are placed (odd: volume, even: scan), then 7 */
	public int getStep()
	{
		return m_Step;
	}

	public void nextStep()
	{
		if (m_Step < STEP_DONE)
			m_Step++;
		updateTexts();
	}

	/** A landmark placed again: the texts and the OK state follow the new placement. */
	public void updateTransform()
	{
		updateTexts();
	}

	/**
	 * The renderer placed the volume landmark of a marker.
	 *
	 * @param marker 0..2
	 * @param tf its position (translation in mm)
	 * @param children the markers shown
	 */
	public void setMarkerTransform(int marker, Transform3D tf, BitSet children)
	{
		Vector3d v = new Vector3d();
		tf.get(v);
		if (marker >= 0 && marker < MARKERS)
			m_Points[0][marker] = new Point3d(v);
		updateTexts();
	}

	/** The last volume landmark is taken away, to be placed anew. */
	public void setChildMask()
	{
		for (int m = MARKERS - 1; m >= 0; m--)
			if (m_Points[0][m] != null)
			{
				m_Points[0][m] = null;
				break;
			}
		updateTexts();
	}

	private boolean allPlaced()
	{
		for (Point3d[] side : m_Points)
			for (Point3d p : side)
				if (p == null)
					return false;
		return m_Scan != null;
	}

	private void updateTexts()
	{
		for (int m = 0; m < MARKERS; m++)
			for (int side = 0; side < 2; side++)
			{
				Point3d p = m_Points[side][m];
				m_PointLabels[side][m].setText((side == 0 ? "Volume " : "Scan ") + (m + 1) + ": "
						+ (p == null ? "-" : String.format("%.1f, %.1f, %.1f", p.x, p.y, p.z)));
			}
		if (m_Step < STEP_DONE)
			m_StepLabel.setText("Landmark " + ((m_Step - 1) / 2 + 1) + (m_Step % 2 == 1 ? ": click the volume" : ": click the scan"));
		else
			m_StepLabel.setText("");
		if (m_ButtonOK != null)
			m_ButtonOK.setEnabled(allPlaced());
	}

	/** Orthographic view of the scan vertices; a click takes the front-most vertex near it. */
	private class ScanView extends JPanel
	{
		private static final long serialVersionUID = 1L;

		ScanView()
		{
			setPreferredSize(new Dimension(360, 300));
			setBackground(Color.BLACK);
			addMouseListener(new MouseAdapter()
			{
				@Override
				public void mouseClicked(MouseEvent e)
				{
					pick(e.getX(), e.getY());
				}
			});
		}

		/** Screen x, screen y and depth (larger is nearer) of a scan point in the chosen view. */
		private double[] project(Point3f p)
		{
			switch (m_View.getSelectedIndex())
			{
			case 1:
				return new double[] { p.x, -p.y, p.z };
			case 2:
				return new double[] { p.y, -p.z, p.x };
			default:
				return new double[] { p.x, -p.z, -p.y };
			}
		}

		/** Scale and offset that fit the projected scan into the panel. */
		private double[] fit()
		{
			double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
			for (Point3f p : m_Scan.getVerticesPoint3f())
			{
				double[] s = project(p);
				minX = Math.min(minX, s[0]);
				maxX = Math.max(maxX, s[0]);
				minY = Math.min(minY, s[1]);
				maxY = Math.max(maxY, s[1]);
			}
			double scale = 0.9 * Math.min(getWidth() / Math.max(1e-6, maxX - minX), getHeight() / Math.max(1e-6, maxY - minY));
			return new double[] { scale, (getWidth() - scale * (maxX + minX)) / 2, (getHeight() - scale * (maxY + minY)) / 2 };
		}

		@Override
		protected void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			if (m_Scan == null)
				return;
			double[] f = fit();
			g.setColor(new Color(DEFAULT_COLOR));
			Point3f[] v = m_Scan.getVerticesPoint3f();
			int step = Math.max(1, v.length / 60000);
			for (int i = 0; i < v.length; i += step)
			{
				double[] s = project(v[i]);
				g.fillRect((int) (f[0] * s[0] + f[1]), (int) (f[0] * s[1] + f[2]), 1, 1);
			}
			g.setColor(Color.YELLOW);
			for (int m = 0; m < MARKERS; m++)
			{
				Point3d p = m_Points[1][m];
				if (p == null)
					continue;
				double[] s = project(new Point3f(p));
				int x = (int) (f[0] * s[0] + f[1]), y = (int) (f[0] * s[1] + f[2]);
				g.drawOval(x - 4, y - 4, 8, 8);
				g.drawString("" + (m + 1), x + 6, y);
			}
		}

		private void pick(int x, int y)
		{
			if (m_Scan == null || m_Step >= STEP_DONE || m_Step % 2 == 1)
				return;
			double[] f = fit();
			Point3f best = null;
			double bestDepth = -Double.MAX_VALUE;
			for (Point3f p : m_Scan.getVerticesPoint3f())
			{
				double[] s = project(p);
				double dx = f[0] * s[0] + f[1] - x, dy = f[0] * s[1] + f[2] - y;
				if (dx * dx + dy * dy <= 9 && s[2] > bestDepth)
				{
					bestDepth = s[2];
					best = p;
				}
			}
			if (best == null)
				return;
			m_Points[1][(m_Step - 1) / 2] = new Point3d(best);
			nextStep();
			repaint();
		}
	}

	@Override
	protected void onOK()
	{
		if (!allPlaced())
			return;
		try
		{
			Matrix4d fit = ImportCompareVolumeDialog.fitRigid(m_Points[1], m_Points[0]);
			CSurfaceOverlay overlay = new CSurfaceOverlay(new SurfaceOverlay());
			overlay.setVerticesF(m_Scan.getVerticesF());
			overlay.setAllIndices(m_Scan.getIndices());
			overlay.setColor(new Color(DEFAULT_COLOR));
			String name = new File(m_File.getText()).getName();
			overlay.getSurfaceOverlay().setOverlayType(CSurfaceOverlay.TYPE_DENTAL_MODEL);
			overlay.getSurfaceOverlay().setModel(name);
			overlay.getSurfaceOverlay().setCommentText(name);
			overlay.setMatrix(fit, 1);
			m_Controller.addSurfaceOverlay(overlay);
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.error("STLImportDialog: fitting the scan failed", e);
			JOptionPane.showMessageDialog(this, e.toString(), ResImg3D.L_STLIMPORT, JOptionPane.ERROR_MESSAGE);
			return;
		}
		m_ReturnValue = IDOK;
		detach();
		dispose();
	}

	@Override
	protected void onCancel()
	{
		detach();
		super.onCancel();
	}

	/** The renderer stops sending its clicks here. */
	private void detach()
	{
		if (m_RayTracingPanel != null)
		{
			m_RayTracingPanel.m_STLImportDialog = null;
			m_RayTracingPanel.m_CreateBalls = false;
			m_RayTracingPanel.m_BallBackupsCoords = null;
			m_RayTracingPanel.m_BallBackups = null;
		}
	}

	@Override
	protected int getHelpCode()
	{
		return 0;
	}
}
