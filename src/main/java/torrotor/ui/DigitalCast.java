/*
 * Makes a digital dental model ("digital cast") from the volume: a scanned plaster cast gives
 * the model as the surface of the dense material, a scanned impression gives it as the surface of
 * the cavity inside the impression. The user chooses the kind, the threshold and the jaw (above
 * or below the axial position of the cross cube, or both); OK extracts the surface with marching
 * cubes and adds it to the implant plan as a dental model.
 */
package torrotor.ui;

import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;

import belsatec.uikit.RxDialog;

import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.renderer.MarchingCubes;
import torrotor.res.ResImg3D;

import ralradex.tools.RxLogWriter;

import sellemex.melmetra.SurfaceOverlay;
import sellemex.types.CSurfaceOverlay;

public class DigitalCast extends RxDialog
{
	private static final long serialVersionUID = 1L;

	private final ImageController m_ImageController;
	private final ActionController m_Controller;
	private final CubeOrientation m_Orientation;
	private final JComboBox<String> m_Kind = new JComboBox<String>(new String[] { "Plaster cast", "Impression" });
	private final JComboBox<String> m_Jaw = new JComboBox<String>(new String[] { "Both jaws", ResImg3D.L_UPPER_TEETH, ResImg3D.L_LOWER_TEETH });
	private final JSlider m_Threshold = new JSlider(0, 4095, 1000);
	private final JLabel m_ThresholdLabel = new JLabel("1000");

	public DigitalCast(Frame owner, ImageController imageController, ActionController controller, CubeOrientation orientation,
			VoxelCubeUI ui)
	{
		super(owner, "Digital cast", true, true);
		m_ImageController = imageController;
		m_Controller = controller;
		m_Orientation = orientation;
		m_Threshold.addChangeListener(e -> m_ThresholdLabel.setText("" + m_Threshold.getValue()));
		JPanel panel = new JPanel(new GridLayout(0, 2, 6, 2));
		panel.add(new JLabel("Scanned object"));
		panel.add(m_Kind);
		panel.add(new JLabel("Jaw"));
		panel.add(m_Jaw);
		panel.add(new JLabel("Threshold"));
		panel.add(m_ThresholdLabel);
		panel.add(new JLabel());
		panel.add(m_Threshold);
		getContentPane().add(panel);
		addOkCancelPanel();
		pack();
		setLocationRelativeTo(owner);
	}

	@Override
	protected void onOK()
	{
		VoxelCube cube = m_ImageController.getVoxelCube(0);
		if (cube == null || cube.getData() == null)
			return;
		int sx = cube.getSizeX(), sy = cube.getSizeY(), sz = cube.getSizeZ();
		int split = (int) Math.round(m_Orientation.getCenter(CubeOrientation.DIR_Z).z);
		int jaw = m_Jaw.getSelectedIndex();
		// The z index runs from the top of the head down: the upper jaw lies above the split.
		int z0 = jaw == 2 ? Math.max(0, split) : 0, z1 = jaw == 1 ? Math.min(sz, split + 1) : sz;
		try
		{
			MarchingCubes mc = new MarchingCubes(true, null);
			short iso = (short) m_Threshold.getValue();
			float ps = (float) cube.getPixelSizeMM();
			if (m_Kind.getSelectedIndex() == 1)
				mc.GenerateSurface(cube.getData(), iso, sx, sy, sz, 0, sx, 0, sy, z0, z1, ps, ps, ps);
			else if (z0 == 0 && z1 == sz)
				mc.GenerateSurface2(cube.getData(), iso, sx, sy, sz, ps);
			else
			{
				// The surface of the dense part faces outward: the same extraction with the
				// triangles turned.
				mc.GenerateSurface(cube.getData(), iso, sx, sy, sz, 0, sx, 0, sy, z0, z1, ps, ps, ps);
				int[] ind = mc.getIndices();
				for (int i = 0; i < ind.length; i += 3)
				{
					int t = ind[i];
					ind[i] = ind[i + 2];
					ind[i + 2] = t;
				}
			}
			if (mc.getIndices().length == 0)
			{
				JOptionPane.showMessageDialog(this, "No surface at this threshold.", getTitle(), JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			CSurfaceOverlay model = new CSurfaceOverlay(new SurfaceOverlay());
			model.setVerticesF(mc.getVerticesFloatCopy());
			model.setAllIndices(mc.getCopyOfIndices());
			model.getSurfaceOverlay().setOverlayType(CSurfaceOverlay.TYPE_DENTAL_MODEL);
			model.getSurfaceOverlay().setDataPosition(jaw);
			model.getSurfaceOverlay().setCommentText(getTitle() + (jaw > 0 ? " " + m_Jaw.getSelectedItem() : ""));
			m_Controller.addSurfaceOverlay(model);
		}
		catch (RuntimeException e)
		{
			RxLogWriter.LOG.error("DigitalCast: making the model failed", e);
			JOptionPane.showMessageDialog(this, e.toString(), getTitle(), JOptionPane.ERROR_MESSAGE);
			return;
		}
		m_ReturnValue = IDOK;
		dispose();
	}

	@Override
	protected int getHelpCode()
	{
		return 0;
	}
}
