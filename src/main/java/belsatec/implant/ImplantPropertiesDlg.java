/*
 * Dialog with the properties of the placed implant that is current in the view: manufacturer,
 * product line and model (from the library), tooth number, length, diameter and colour. OK writes
 * the edited values through the action controller. It follows the current implant by listening
 * to the controller's model events, and opens the implant library and the abutment editor.
 */
package belsatec.implant;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import sellemex.types.CImplant;
import sellemex.types.CSurfaceOverlay;
import sellemex.melmetra.Implant;

public class ImplantPropertiesDlg extends RxDialog implements ModelChangeListener {

	private static final long serialVersionUID = 1L;

	private final IImplantActionController m_Controller;
	private final ImplantLibraryDlg m_LibraryDlg;
	private final AbutmentDialog m_AbutmentDlg;
	private final boolean m_AbutmentsEnabled;
	private final boolean m_LibraryEnabled;

	private CImplant m_CurrentImplant;
	private CSurfaceOverlay m_CurrentSurfaceOverlay;
	/**
	 * Toggle button that opened the dialog; close() deselects it, so the button's state follows
	 * the dialog.
	 */
	private JToggleButton m_Source;

	private final JTextField m_Manufacturer = readOnlyField();
	private final JTextField m_ProductLine = readOnlyField();
	private final JTextField m_Model = readOnlyField();
	/**
	 * These spinner bounds match the clamps in setValues, so the spinners only receive values
	 * inside their model ranges; changing one range means changing the matching clamp.
	 */
	private final JSpinner m_ToothNumber = new JSpinner(new SpinnerNumberModel(0, 0, 99, 1));
	private final JSpinner m_Length = new JSpinner(new SpinnerNumberModel(10.0, 0.5, 99.0, 0.1));
	private final JSpinner m_Diameter = new JSpinner(new SpinnerNumberModel(4.0, 0.5, 20.0, 0.1));
	private final JButton m_ColorButton = new JButton(" ");

	/**
	 * @param abutmentDlg abutment editor, may be null
	 * @param abutmentsEnabled whether the abutment editor can be opened
	 * @param libraryEnabled whether the implant library can be opened
	 */
	public ImplantPropertiesDlg(Frame owner, IImplantActionController controller, ImplantLibraryDlg libraryDlg, AbutmentDialog abutmentDlg,
			boolean abutmentsEnabled, boolean libraryEnabled) {
		super(owner, ResImg.L_IMPLANT_PROPERTIES, false, true);
		m_Controller = controller;
		m_LibraryDlg = libraryDlg;
		m_AbutmentDlg = abutmentDlg;
		// An editor is offered only when its flag is set and its dialog was supplied, so the
		// button actions in createGUI can use the editor without a null check.
		m_AbutmentsEnabled = abutmentsEnabled && abutmentDlg != null;
		m_LibraryEnabled = libraryEnabled && libraryDlg != null;
		createGUI();
		// Without a controller the dialog does not follow model events, and onOK writes nothing
		// back.
		if (m_Controller != null) {
			m_Controller.addModelChangeListener(this);
		}
		if (owner != null) {
			setLocationRelativeTo(owner);
		}
	}

	private static JTextField readOnlyField() {
		JTextField f = new JTextField(20);
		f.setEditable(false);
		return f;
	}

	private void createGUI() {
		JPanel contentPane = (JPanel) getContentPane();
		JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		basePanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		JPanel fields = new JPanel(new GridLayout(0, 2, 8, 4));
		fields.setOpaque(false);
		addRow(fields, ResImg.L_MANUFACTURER, m_Manufacturer);
		addRow(fields, ResImg.L_PRODUCT_LINE, m_ProductLine);
		addRow(fields, ResImg.L_MODEL, m_Model);
		addRow(fields, ResImg.L_TOOTH_NUMBER, m_ToothNumber);
		addRow(fields, ResImg.L_LENGTH, m_Length);
		addRow(fields, ResImg.L_DIAMETER, m_Diameter);
		addRow(fields, ResImg.L_COLOR, m_ColorButton);
		// A cancelled chooser returns null and leaves the colour as it was; the chosen colour is
		// held only in the button background until onOK reads it.
		m_ColorButton.addActionListener(e -> {
			Color c = JColorChooser.showDialog(this, ResImg.L_CHOOSE_COLOR, m_ColorButton.getBackground());
			if (c != null) {
				m_ColorButton.setBackground(c);
			}
		});
		basePanel.add(fields);

		JPanel buttons = new JPanel();
		buttons.setOpaque(false);
		if (m_LibraryEnabled) {
			buttons.add(new JButton(new AbstractAction(ResImg.L_IMPLANT_LIBRARY) {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					// The library opens on whatever implant is current at click time, which may be
					// null.
					m_LibraryDlg.setCurrentImplant(m_CurrentImplant);
					m_LibraryDlg.setVisible(true);
					m_LibraryDlg.toFront();
				}
			}));
		}
		if (m_AbutmentsEnabled) {
			buttons.add(new JButton(new AbstractAction(ResImg.L_ABUTMENT_EDITOR) {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					m_AbutmentDlg.setDlgVisible(true);
				}
			}));
		}
		basePanel.add(buttons);
		contentPane.add(basePanel);
		addOkCancelPanel();
		pack();
	}

	private static void addRow(JPanel panel, String label, java.awt.Component field) {
		panel.add(new JLabel(label));
		panel.add(field);
	}

	public void setSource(JToggleButton source) {
		m_Source = source;
	}

	/**
	 * A non-null implant replaces any overlay, while null keeps the overlay so that setValues can
	 * fall back to it. The fields are refreshed here only while the dialog is shown, because
	 * setVisible refreshes them when it opens.
	 */
	public void setCurrentImplant(CImplant implant) {
		m_CurrentImplant = implant;
		if (implant != null) {
			m_CurrentSurfaceOverlay = null;
		}
		if (isVisible()) {
			setValues();
		}
	}

	/**
	 * Fills the fields from the current implant (or surface overlay).
	 * @return false if nothing is current, the dialog is then not to be shown
	 */
	public boolean setValues() {
		if (m_CurrentImplant != null && m_CurrentImplant.getImplant() != null) {
			Implant implant = m_CurrentImplant.getImplant();
			m_Manufacturer.setText(implant.getManufacturer());
			m_ProductLine.setText(implant.getProductLine());
			m_Model.setText(implant.getModel());
			// Implant values are clamped into the spinner ranges, e.g. a length of 120.0 shows as
			// 99.0 and a tooth number of -1 shows as 0; the implant keeps its own value until OK
			// writes the shown value back.
			m_ToothNumber.setValue(Math.max(0, Math.min(99, implant.getToothNumber())));
			m_Length.setValue(clamp(implant.getImplantLength(), 0.5, 99.0));
			m_Diameter.setValue(clamp(implant.getDisplayDiam(), 0.5, 20.0));
			// The colour is read as packed RGB, and this Color constructor drops the alpha byte;
			// onOK writes back getRGB, whose alpha is 255.
			m_ColorButton.setBackground(new Color(implant.getColor()));
			setEditable(true);
			return true;
		}
		if (m_CurrentSurfaceOverlay != null) {
			m_Manufacturer.setText("");
			m_ProductLine.setText("");
			// An overlay's only shown detail is its toString in the model field; the numeric
			// fields keep their earlier values but are disabled.
			m_Model.setText(m_CurrentSurfaceOverlay.toString());
			setEditable(false);
			return true;
		}
		return false;
	}

	private void setEditable(boolean editable) {
		m_ToothNumber.setEnabled(editable);
		m_Length.setEnabled(editable);
		m_Diameter.setEnabled(editable);
		m_ColorButton.setEnabled(editable);
	}

	private static double clamp(double v, double min, double max) {
		return Math.max(min, Math.min(max, v));
	}

	@Override
	public void setVisible(boolean visible) {
		// Opening is refused when neither an implant nor an overlay is current, so the dialog
		// never opens with empty fields; hiding always goes through.
		if (visible && !setValues()) {
			return;
		}
		super.setVisible(visible);
	}

	/** Follows the current implant (events 1, 2, 5 of the implant model). */
	@Override
	public void modelChangePerformed(ModelChangeEvent event) {
		int id = event.getID();
		// Only a notifier source can supply the current implant, so events with other ids or other
		// sources are ignored.
		if ((id == 1 || id == 2 || id == 5) && event.getSource() instanceof IImplantStateNotifier) {
			IImplantStateNotifier notifier = (IImplantStateNotifier) event.getSource();
			m_CurrentImplant = notifier.getCurrentImplant();
			// The overlay is taken only when no implant is current, so at most one of the two is
			// set after an event.
			m_CurrentSurfaceOverlay = m_CurrentImplant == null ? notifier.getCurrentSurfaceOverlay() : null;
			// If the dialog is visible and its selection has vanished, it closes, which also
			// deselects the source toggle.
			if (isVisible() && !setValues()) {
				onCancel();
			}
		}
	}

	/** Writes the edited values to the current implant. */
	@Override
	protected void onOK() {
		// The implant object is changed in place and then passed to the controller with its
		// unchanged abutment and sleeve; with no implant or no controller, OK only closes.
		if (m_CurrentImplant != null && m_CurrentImplant.getImplant() != null && m_Controller != null) {
			Implant implant = m_CurrentImplant.getImplant();
			implant.setToothNumber(((Number) m_ToothNumber.getValue()).intValue());
			implant.setImplantLength(((Number) m_Length.getValue()).doubleValue());
			implant.setDisplayDiam(((Number) m_Diameter.getValue()).doubleValue());
			implant.setColor(m_ColorButton.getBackground().getRGB());
			m_Controller.updateCurrentImplant(implant, m_CurrentImplant.getAbutment(), m_CurrentImplant.getSleeve());
		}
		close();
	}

	@Override
	public void onCancel() {
		close();
	}

	private void close() {
		// The opening toggle is released before disposing, whether the dialog is closed by OK, by
		// Cancel or by a model event.
		if (m_Source != null) {
			m_Source.setSelected(false);
		}
		dispose();
	}

	@Override
	protected int getHelpCode() {
		return 571;
	}
}
