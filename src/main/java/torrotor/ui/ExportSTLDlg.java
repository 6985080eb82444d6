/*
 * Exports the surface of the open volume as a binary STL file: the surface lies at the chosen
 * threshold (the 3D view follows the slider, so the user sees the surface exported), optionally
 * from the volume binned by two for a smaller file. The triangles are made with marching cubes
 * in millimetres and written on a worker thread. Closing the dialog puts the renderer back to the
 * mode, threshold and transparency it had before the export.
 */
package torrotor.ui;

import java.awt.Frame;
import java.awt.GridLayout;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.renderer.MarchingCubes;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;

import ralradex.tools.RxLogWriter;

import sellemex.model_3d_export.StlFileWriter;
import sellemex.types.CImage;
import sellemex.types.RawImage;

/**
 * The renderer state passed in at construction is put back by both onOK and onCancel through
 * restoreRenderer, so the 3D view keeps the user's settings whichever way the dialog closes.
 */
public class ExportSTLDlg extends RxDialog
{
	private static final long serialVersionUID = 1L;

	private final CImage m_CImage;
	private final RendererPanelRT m_Renderer;
	/**
	 * Mode, threshold and transparency the renderer had before the dialog opened; they are only
	 * read by restoreRenderer.
	 */
	private final int m_OldMode;
	private final int m_OldThreshold;
	private final double m_OldTransparency;
	/**
	 * Threshold range is 0 to 4095; the value reaches MarchingCubes as a short, which holds every
	 * value in this range.
	 */
	private final JSlider m_Threshold = new JSlider(0, 4095);
	private final JLabel m_ThresholdLabel = new JLabel();
	private final JCheckBox m_Binning = new JCheckBox("Reduce the resolution by half");
	private final JTextField m_File = new JTextField(30);

	/**
	 * The renderer may be null: the slider then starts at 1100 and its changes only update the
	 * label.
	 */
	public ExportSTLDlg(Frame owner, CImage cimage, RendererPanelRT renderer, int oldMode, int oldThreshold, double oldTransparency)
	{
		super(owner, ResImg3D.L_EXPORT + " STL", true, true);
		m_CImage = cimage;
		m_Renderer = renderer;
		m_OldMode = oldMode;
		m_OldThreshold = oldThreshold;
		m_OldTransparency = oldTransparency;
		m_Threshold.setValue(renderer != null ? renderer.getThreshold() : 1100);
		m_ThresholdLabel.setText("" + m_Threshold.getValue());
		// Each slider move updates the label and, with a renderer, pushes the threshold together
		// with the slider's adjusting state, so the renderer is told whether a drag is still in
		// progress.
		m_Threshold.addChangeListener(e -> {
			m_ThresholdLabel.setText("" + m_Threshold.getValue());
			if (m_Renderer != null)
				m_Renderer.setThreshold(m_Threshold.getValue(), m_Threshold.getValueIsAdjusting());
		});
		m_Binning.setSelected(true);
		// Default target is the user's home folder, for example volume_42.stl for image id 42, or
		// volume_0.stl without an image.
		m_File.setText(System.getProperty("user.home") + File.separator + "volume_" + (cimage != null ? cimage.getImageID() : 0) + ".stl");
		JButton browse = new JButton(ResImg3D.L_BROWSE);
		browse.addActionListener(e -> {
			JFileChooser chooser = new JFileChooser();
			chooser.setSelectedFile(new File(m_File.getText()));
			if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
				m_File.setText(chooser.getSelectedFile().getAbsolutePath());
		});
		JPanel main = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		// Zero rows lets the grid add rows as needed in two columns.
		JPanel grid = new JPanel(new GridLayout(0, 2, 6, 2));
		grid.add(new JLabel("Threshold"));
		grid.add(m_ThresholdLabel);
		main.add(grid);
		main.add(m_Threshold);
		main.add(m_Binning);
		JPanel file = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		file.add(new JLabel(ResImg3D.L_FILENAME + " "));
		file.add(m_File);
		file.add(browse);
		main.add(file);
		getContentPane().add(main);
		addOkCancelPanel();
		pack();
		setLocationRelativeTo(owner);
	}

	/** Halves the volume on each axis by averaging 2x2x2 voxels. */
	static short[][] binByTwo(short[][] data, int xs, int ys, int zs)
	{
		// Integer division drops an odd last column, row or slice: with xs = 5, nx = 2 and source
		// column 4 is never read.
		int nx = xs / 2, ny = ys / 2, nz = zs / 2;
		short[][] out = new short[nz][nx * ny];
		for (int z = 0; z < nz; z++)
			for (int y = 0; y < ny; y++)
				for (int x = 0; x < nx; x++)
				{
					// The eight shorts are summed in an int, so the sum cannot overflow; dividing
					// by 8 truncates toward zero, so values 1,1,1,1,1,1,1,2 (sum 9) give 1.
					int sum = 0;
					for (int dz = 0; dz < 2; dz++)
						for (int dy = 0; dy < 2; dy++)
						{
							short[] s = data[2 * z + dz];
							int i = (2 * y + dy) * xs + 2 * x;
							// Reads the voxel pair at x positions 2x and 2x+1 of the current row
							// and slice.
							sum += s[i] + s[i + 1];
						}
					out[z][y * nx + x] = (short) (sum / 8);
				}
		return out;
	}

	/**
	 * Writes the surface of the volume at the threshold as binary STL.
	 *
	 * @return the number of triangles written
	 */
	static int writeSurface(CImage cimage, int threshold, boolean binning, File output, ProgressMonitor pm) throws Exception
	{
		RawImage raw = cimage.getRawImage();
		short[][] data = raw.getData16();
		int xs = raw.getWidth(), ys = raw.getHeight(), zs = raw.getNumFrames();
		float voxel = (float) cimage.getPixelSize_mm();
		if (binning)
		{
			data = binByTwo(data, xs, ys, zs);
			xs /= 2;
			ys /= 2;
			zs /= 2;
			// Doubling the voxel size keeps the surface at its size in millimetres: 400 voxels at
			// 0.2 mm and 200 voxels at 0.4 mm both span 80 mm.
			voxel *= 2;
		}
		// The callback runs on the export thread, so progress goes to the monitor through the
		// event thread; it is capped at 90 out of 100, so the bar does not fill while surface
		// generation is still running.
		MarchingCubes mc = new MarchingCubes(false, p -> {
			if (pm != null)
				SwingUtilities.invokeLater(() -> pm.setProgress(Math.min(90, p)));
		});
		mc.GenerateSurface2(data, (short) threshold, xs, ys, zs, voxel);
		int[] indices = mc.getIndices();
		StlFileWriter.writeSTL(mc.getVertices(), null, indices, output);
		mc.DeleteSurface();
		// Each triangle uses three indices, so 3000 indices count as 1000 triangles.
		return indices.length / 3;
	}

	@Override
	protected void onOK()
	{
		// Without image data OK does nothing, and the dialog stays open.
		if (m_CImage == null || m_CImage.getRawImage() == null)
			return;
		// Adds .stl unless the name already ends with it in any letter case, so jaw becomes
		// jaw.stl and Jaw.STL is kept.
		final File output = new File(m_File.getText().toLowerCase().endsWith(".stl") ? m_File.getText() : m_File.getText() + ".stl");
		final int threshold = m_Threshold.getValue();
		final boolean binning = m_Binning.isSelected();
		// The zero delays make the monitor pop up at once instead of waiting to estimate the
		// duration.
		final ProgressMonitor pm = new ProgressMonitor(getOwner(), ResImg3D.L_EXPORT + " STL", output.getName(), 0, 100);
		pm.setMillisToDecideToPopup(0);
		pm.setMillisToPopup(0);
		// The dialog restores the renderer and closes before the export starts; the worker uses
		// only the threshold, binning flag and file captured above.
		m_ReturnValue = IDOK;
		restoreRenderer();
		dispose();
		new Thread(() -> {
			try
			{
				int triangles = writeSurface(m_CImage, threshold, binning, output, pm);
				RxLogWriter.LOG.info("ExportSTLDlg: wrote " + triangles + " triangles to " + output);
			}
			catch (Throwable e)
			{
				RxLogWriter.LOG.error("ExportSTLDlg: export failed", e);
				SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(getOwner(), ResImg3D.MSG_STLEXPORT_ERROR + "\n" + e,
						ResImg3D.L_STLEXPORT_ERROR, JOptionPane.ERROR_MESSAGE));
			}
			finally
			{
				// The monitor is closed on the event thread whether the export succeeded or
				// failed.
				SwingUtilities.invokeLater(pm::close);
			}
		}, "ExportSTL").start();
	}

	@Override
	protected void onCancel()
	{
		restoreRenderer();
		super.onCancel();
	}

	private void restoreRenderer()
	{
		if (m_Renderer == null)
			return;
		m_Renderer.setMode(m_OldMode);
		// Passes false where the slider listener passes its adjusting state.
		m_Renderer.setThreshold(m_OldThreshold, false);
		m_Renderer.setTransparency(m_OldTransparency, false);
	}

	@Override
	protected int getHelpCode()
	{
		return 0;
	}
}
