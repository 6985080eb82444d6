/*
 * Dialog for one element of the implant library. Modes: 1 new cylinder implant, 4 copy of an
 * implant, 2/7 properties of a cylinder implant/fixation pin (editable), 3/6 properties of a
 * realistic implant/fixation pin (read only), 5 properties of an abutment (colour editable).
 * OK hands new elements to the library tab and edited ones back to the library.
 */
package belsatec.implant;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridLayout;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import sellemex.types.CAbutmentLib;
import sellemex.types.CImplantLib;

/**
 * Driven by the mode fixed at construction: it picks the title, which fields can be edited and
 * what onOK does with the values. One of the set...Values methods fills the fields before the
 * dialog is shown, and OK closes the dialog only after the values have been handed on.
 */
public class ImplantLibElementDlg extends RxDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Mode values passed to the constructor; 3 and 6 leave every field read only, and 5 leaves
	 * only the colour button active.
	 */
	public static final int MODE_NEW = 1;
	public static final int MODE_CYLINDER_PROPERTIES = 2;
	public static final int MODE_REALISTIC_PROPERTIES = 3;
	public static final int MODE_COPY = 4;
	public static final int MODE_ABUTMENT_PROPERTIES = 5;
	public static final int MODE_REALISTIC_PIN_PROPERTIES = 6;
	public static final int MODE_CYLINDER_PIN_PROPERTIES = 7;

	private final ImplantLibImplantTab m_Tab;
	private final JToggleButton m_Source;
	private final int m_Mode;

	/**
	 * Only one of these two is non-null after a setter: the cylinder and realistic setters clear
	 * the abutment, and setAbutmentValues clears the implant.
	 */
	private CImplantLib m_ImplantLib;
	private CAbutmentLib m_AbutmentLib;

	private final JComboBox<String> m_Manufacturer = new JComboBox<String>();
	private final JComboBox<String> m_ProductLine = new JComboBox<String>();
	private final JTextField m_Model = new JTextField(20);
	private final JSpinner m_Length = new JSpinner(new SpinnerNumberModel(10.0, 0.5, 99.0, 0.1));
	private final JSpinner m_Diameter = new JSpinner(new SpinnerNumberModel(4.0, 0.5, 20.0, 0.1));
	private final JButton m_ColorButton = new JButton(" ");
	/**
	 * Manufacturer to its product lines, used to refill the product line box whenever the
	 * manufacturer changes.
	 */
	private Hashtable<String, Vector<String>> m_ProdLines = new Hashtable<String, Vector<String>>();

	public ImplantLibElementDlg(ImplantLibImplantTab tab, Frame owner, JToggleButton source, int mode) {
		// Abutment mode gets the abutment title, new and copy modes the library title, and every
		// other mode the properties title.
		super(owner, mode == MODE_ABUTMENT_PROPERTIES ? ResImg.L_ABUTMENT_PROPERTIES
				: (mode == MODE_NEW || mode == MODE_COPY) ? ResImg.L_IMPLANT_LIBRARY : ResImg.L_PROPERTIES, true, true);
		m_Tab = tab;
		m_Source = source;
		m_Mode = mode;
		createGUI();
		if (owner != null) {
			setLocationRelativeTo(owner);
		}
	}

	/**
	 * True for the modes whose model, length, diameter and colour may be changed: new, copy and
	 * the two cylinder property modes.
	 */
	private boolean isEditable() {
		return m_Mode == MODE_NEW || m_Mode == MODE_COPY || m_Mode == MODE_CYLINDER_PROPERTIES || m_Mode == MODE_CYLINDER_PIN_PROPERTIES;
	}

	private void createGUI() {
		JPanel contentPane = (JPanel) getContentPane();
		JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		basePanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		JPanel fields = new JPanel(new GridLayout(0, 2, 8, 4));
		fields.setOpaque(false);
		fields.add(new JLabel(ResImg.L_MANUFACTURER));
		fields.add(m_Manufacturer);
		fields.add(new JLabel(ResImg.L_PRODUCT_LINE));
		fields.add(m_ProductLine);
		fields.add(new JLabel(ResImg.L_MODEL));
		fields.add(m_Model);
		fields.add(new JLabel(ResImg.L_LENGTH));
		fields.add(m_Length);
		fields.add(new JLabel(ResImg.L_DIAMETER));
		fields.add(m_Diameter);
		fields.add(new JLabel(ResImg.L_COLOR));
		fields.add(m_ColorButton);
		basePanel.add(fields);

		// Manufacturer and product line can be typed or chosen only when a new element is made; in
		// property modes they just show the stored values.
		boolean newElement = m_Mode == MODE_NEW || m_Mode == MODE_COPY;
		m_Manufacturer.setEditable(newElement);
		m_ProductLine.setEditable(newElement);
		m_Manufacturer.setEnabled(newElement);
		m_ProductLine.setEnabled(newElement);
		m_Model.setEditable(isEditable());
		m_Length.setEnabled(isEditable());
		m_Diameter.setEnabled(isEditable());
		m_ColorButton.setEnabled(isEditable() || m_Mode == MODE_ABUTMENT_PROPERTIES);
		// Each change of manufacturer rebuilds the product line choices, including selections made
		// by the setters.
		m_Manufacturer.addActionListener(e -> fillProductLines());
		m_ColorButton.addActionListener(e -> {
			// The chooser returns null when it is cancelled, so the colour is kept.
			Color c = JColorChooser.showDialog(this, ResImg.L_CHOOSE_COLOR, m_ColorButton.getBackground());
			if (c != null) {
				m_ColorButton.setBackground(c);
			}
		});
		contentPane.add(basePanel);
		addOkCancelPanel();
		pack();
	}

	/**
	 * Clears the product line box and refills it with the lines of the selected manufacturer, then
	 * tries to reselect the line chosen before, so a line that also exists for the new
	 * manufacturer stays selected.
	 */
	private void fillProductLines() {
		Object manu = m_Manufacturer.getSelectedItem();
		Object current = m_ProductLine.getSelectedItem();
		m_ProductLine.removeAllItems();
		Vector<String> lines = manu == null ? null : m_ProdLines.get(manu.toString());
		if (lines != null) {
			for (String l : lines) {
				m_ProductLine.addItem(l);
			}
		}
		if (current != null) {
			m_ProductLine.setSelectedItem(current);
		}
	}

	/**
	 * Fills the dialog for a cylinder implant.
	 * @param prodLines known manufacturers and product lines to choose from, may be null
	 * @param implant the implant to show or copy, null for a new one
	 */
	public void setCylinderValues(Hashtable<String, Vector<String>> prodLines, CImplantLib implant) {
		m_ProdLines = prodLines != null ? prodLines : new Hashtable<String, Vector<String>>();
		m_ImplantLib = implant;
		m_AbutmentLib = null;
		m_Manufacturer.removeAllItems();
		// The TreeSet lists the manufacturers in sorted order, whatever the order of the table.
		for (String m : new TreeSet<String>(m_ProdLines.keySet())) {
			m_Manufacturer.addItem(m);
		}
		if (implant != null) {
			m_Manufacturer.setSelectedItem(implant.getManufacturer());
			fillProductLines();
			m_ProductLine.setSelectedItem(implant.getProductLine());
			m_Model.setText(implant.getModel());
			// Library values outside the spinner ranges are clamped, because the spinner models
			// only take values within their limits.
			m_Length.setValue(clamp(implant.getLength(), 0.5, 99.0));
			m_Diameter.setValue(clamp(implant.getDisplayDiameter(), 0.5, 20.0));
			m_ColorButton.setBackground(implant.getColor() != null ? implant.getColor() : Color.BLUE);
		}
		else {
			// For a new element the boxes and model start empty, while length and diameter keep
			// their current spinner values.
			m_Manufacturer.setSelectedItem("");
			m_ProductLine.setSelectedItem("");
			m_Model.setText("");
			m_ColorButton.setBackground(Color.BLUE);
		}
	}

	/** Shows a realistic (library) implant. */
	public void setRealisticValues(CImplantLib implant) {
		// Calling it with null product lines leaves the manufacturer box empty, so only this
		// implant's manufacturer and product line are added; the implant must not be null because
		// its getters are called.
		setCylinderValues(null, implant);
		m_Manufacturer.addItem(implant.getManufacturer());
		m_Manufacturer.setSelectedItem(implant.getManufacturer());
		m_ProductLine.addItem(implant.getProductLine());
		m_ProductLine.setSelectedItem(implant.getProductLine());
	}

	/** Shows an abutment; only its colour can be changed. */
	public void setAbutmentValues(CAbutmentLib abutment) {
		m_AbutmentLib = abutment;
		m_ImplantLib = null;
		if (abutment == null) {
			return;
		}
		m_Manufacturer.removeAllItems();
		m_Manufacturer.addItem(abutment.getManufacturer());
		m_ProductLine.removeAllItems();
		m_ProductLine.addItem(abutment.getProductLine());
		m_Model.setText(abutment.getModel());
		m_Length.setValue(clamp(abutment.getAbutmentLength(), 0.5, 99.0));
		m_Diameter.setValue(clamp(abutment.getDisplayDiameter(), 0.5, 20.0));
		m_ColorButton.setBackground(abutment.getColor() != null ? abutment.getColor() : Color.GRAY);
	}

	/**
	 * Limits v to the range, e.g. clamp(120.0, 0.5, 99.0) gives 99.0 and clamp(0.2, 0.5, 99.0)
	 * gives 0.5.
	 */
	private static double clamp(double v, double min, double max) {
		return Math.max(min, Math.min(max, v));
	}

	private static String text(JComboBox<String> box) {
		// An editable box holds typed text in its editor until it is committed, so that text is
		// read instead of the selected item; the result is trimmed and never null.
		Object o = box.isEditable() ? box.getEditor().getItem() : box.getSelectedItem();
		return o == null ? "" : o.toString().trim();
	}

	@Override
	protected void onOK() {
		switch (m_Mode) {
			case MODE_NEW:
			case MODE_COPY: {
				String manu = text(m_Manufacturer), prodLn = text(m_ProductLine), model = m_Model.getText().trim();
				// If manufacturer, product line or model is blank, the method returns without
				// closing, so the dialog stays open for input.
				if (manu.isEmpty() || prodLn.isEmpty() || model.isEmpty()) {
					return;
				}
				// A copy starts from a copy of the source's library data; otherwise a new element
				// starts with zero sizes and the chosen colour.
				CImplantLib lib = m_Mode == MODE_COPY && m_ImplantLib != null && m_ImplantLib.getImplantLib() != null
						? new CImplantLib(m_ImplantLib.getImplantLib())
						: new CImplantLib(0, 0, 0, 0, m_ColorButton.getBackground());
				if (lib.getImplantLib() != null) {
					// The new element does not keep the library id of its source.
					lib.getImplantLib().setImplantLibID(0);
				}
				lib.setManufacturer(manu);
				lib.setProductLine(prodLn);
				// Model, length, diameter and colour are taken from the fields and overwrite the
				// values copied above.
				writeFields(lib);
				m_Tab.createNewImplant(lib);
				break;
			}
			case MODE_CYLINDER_PROPERTIES:
			case MODE_CYLINDER_PIN_PROPERTIES:
				if (m_ImplantLib != null) {
					// the library stores its own (non-external) implants when the library dialog closes
					writeFields(m_ImplantLib);
					m_Tab.updateImplant(m_ImplantLib);
				}
				break;
			case MODE_ABUTMENT_PROPERTIES:
				if (m_AbutmentLib != null) {
					m_AbutmentLib.setColor(m_ColorButton.getBackground());
					// The changed colour goes to the library dialog of the tab, which handles the
					// update of the abutment.
					m_Tab.getParentDlg().updateAbutment(m_AbutmentLib);
				}
				break;
			default:
				break;
		}
		// Reached by every mode except a new element or copy with blank fields.
		close();
	}

	private void writeFields(CImplantLib lib) {
		lib.setModel(m_Model.getText().trim());
		lib.setLength(((Number) m_Length.getValue()).doubleValue());
		lib.setDisplayDiameter(((Number) m_Diameter.getValue()).doubleValue());
		lib.setColor(m_ColorButton.getBackground());
	}

	@Override
	protected void onCancel() {
		close();
	}

	/**
	 * Unselects the toggle button that opened the dialog, so that it matches the hidden dialog.
	 */
	private void close() {
		if (m_Source != null) {
			m_Source.setSelected(false);
		}
		setVisible(false);
	}

	@Override
	protected int getHelpCode() {
		return 571;
	}
}
