/*
 * Editor of a custom abutment for the current implant: height, bottom and top diameter and the
 * angle of the abutment axis, with a side view of the resulting model. Apply puts the abutment
 * on the current implant through the action controller. The dialog follows whether an implant is
 * current by listening to the controller's model events.
 */
package belsatec.implant;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import sellemex.melmetra.Abutment;

public class AbutmentDialog extends RxDialog implements ModelChangeListener {

	private static final long serialVersionUID = 1L;

	private final IImplantActionController m_Controller;
	private final boolean m_RenderingEnabled;
	private boolean m_ImplantSelected = false;
	private JToggleButton m_Source;
	private AbutmentData m_Data = new AbutmentData();

	private final JSpinner m_Height = new JSpinner(new SpinnerNumberModel(5.0, 0.5, 20.0, 0.1));
	private final JSpinner m_BottomDiameter = new JSpinner(new SpinnerNumberModel(4.0, 1.0, 10.0, 0.1));
	private final JSpinner m_TopDiameter = new JSpinner(new SpinnerNumberModel(3.0, 0.5, 10.0, 0.1));
	private final JSpinner m_Angle = new JSpinner(new SpinnerNumberModel(0.0, -45.0, 45.0, 1.0));
	private final PreviewPanel m_Preview = new PreviewPanel();

	public AbutmentDialog(Frame owner, IImplantActionController controller, boolean renderingEnabled) {
		super(owner, ResImg.L_ABUTMENT_EDITOR, false, true);
		m_Controller = controller;
		m_RenderingEnabled = renderingEnabled;
		createGUI();
		if (m_Controller != null) {
			m_Controller.addModelChangeListener(this);
		}
		if (owner != null) {
			setLocationRelativeTo(owner);
		}
	}

	private void createGUI() {
		JPanel contentPane = (JPanel) getContentPane();
		JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		basePanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		JPanel fields = new JPanel(new GridLayout(0, 2, 8, 4));
		fields.setOpaque(false);
		fields.add(new JLabel(ResImg.L_LENGTH));
		fields.add(m_Height);
		fields.add(new JLabel(ResImg.L_DIAMETER));
		fields.add(m_BottomDiameter);
		fields.add(new JLabel(ResImg.L_DIAMETER));
		fields.add(m_TopDiameter);
		fields.add(new JLabel("\u00b0"));
		fields.add(m_Angle);
		for (JSpinner s : new JSpinner[] { m_Height, m_BottomDiameter, m_TopDiameter, m_Angle }) {
			s.addChangeListener(e -> updateData());
		}
		basePanel.add(fields);
		if (m_RenderingEnabled) {
			basePanel.add(m_Preview);
		}
		contentPane.add(basePanel);
		addOkCancelPanel();
		pack();
	}

	private void updateData() {
		m_Data.setShape(value(m_Height), value(m_BottomDiameter), value(m_TopDiameter), value(m_Angle));
		m_Preview.repaint();
	}

	private static double value(JSpinner s) {
		return ((Number) s.getValue()).doubleValue();
	}

	/** @return whether an implant is current, to which an abutment can be given */
	public boolean isImplantSelected() {
		return m_ImplantSelected;
	}

	/** Edits the given custom abutment. */
	public void setAbutmentData(AbutmentData data) {
		m_Data = data;
		m_Height.setValue(data.getHeight());
		m_BottomDiameter.setValue(data.getBottomDiameter());
		m_TopDiameter.setValue(data.getTopDiameter());
		m_Angle.setValue(data.getAngle());
		m_Preview.repaint();
	}

	/**
	 * Starts a new custom abutment from the default shape.
	 * @param hasLibraryAbutment whether the implant has a (library) abutment the new one replaces
	 */
	public void resetAbutment(boolean hasLibraryAbutment) {
		setAbutmentData(new AbutmentData());
	}

	public void setSource(JToggleButton source) {
		m_Source = source;
	}

	public void setDlgVisible(boolean visible) {
		if (visible && !m_ImplantSelected) {
			visible = false;
		}
		setVisible(visible);
		if (!visible && m_Source != null) {
			m_Source.setSelected(false);
		}
	}

	@Override
	public void modelChangePerformed(ModelChangeEvent event) {
		int id = event.getID();
		if ((id == 1 || id == 2 || id == 5) && event.getSource() instanceof IImplantStateNotifier) {
			m_ImplantSelected = ((IImplantStateNotifier) event.getSource()).getCurrentImplant() != null;
			if (!m_ImplantSelected && isVisible()) {
				setDlgVisible(false);
			}
		}
	}

	/** Puts the designed abutment on the current implant. */
	@Override
	protected void onOK() {
		if (m_ImplantSelected && m_Controller != null) {
			updateData();
			m_Controller.addAbutment(new Abutment(), m_Data);
		}
		setDlgVisible(false);
	}

	@Override
	protected void onCancel() {
		setDlgVisible(false);
	}

	@Override
	protected int getHelpCode() {
		return 571;
	}

	/** Side view of the abutment voxels. */
	private class PreviewPanel extends JPanel {

		private static final long serialVersionUID = 1L;

		PreviewPanel() {
			setPreferredSize(new Dimension(200, 200));
			setBackground(Color.BLACK);
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			AbutmentData d = m_Data;
			byte[] bits = d.getVoxelData();
			int sx = d.getSizeX(), sy = d.getSizeY(), sz = d.getSizeZ();
			if (bits == null || sx == 0 || sy == 0) {
				return;
			}
			double scale = Math.min((getWidth() - 20) / (double) sx, (getHeight() - 20) / (double) sy);
			int ox = (int) (getWidth() - sx * scale) / 2, oy = (int) (getHeight() - sy * scale) / 2;
			g.setColor(Color.LIGHT_GRAY);
			for (int x = 0; x < sx; x++) {
				for (int y = 0; y < sy; y++) {
					for (int z = 0; z < sz; z++) {
						long i = (long) sz * sy * x + (long) sy * z + y;
						if ((bits[(int) (i >> 3)] & (1 << (i & 7))) != 0) {
							// y grows upwards from the implant platform
							g.fillRect(ox + (int) (x * scale), oy + (int) ((sy - 1 - y) * scale), (int) Math.ceil(scale), (int) Math.ceil(scale));
							break;
						}
					}
				}
			}
		}
	}
}
