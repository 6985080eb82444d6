/*
 * Edits the 3D printer presets of the guide design (guide thickness and the gaps to the teeth
 * and to the sleeves of each printer). Factory presets can be copied but not changed; the user's
 * own presets can be changed, renamed and deleted. OK stores the list in the settings.
 */
package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;

import belsatec.uikit.RxDialog;

import torrotor.module.ImageController;
import torrotor.res.ResImg3D;

import ralradex.tools.Printer3DSettings;
import ralradex.tools.Printer3DSettings.Printer3D;

/**
 * Keeps the presets in m_Printers and their names in m_Names at the same indices, and tracks the
 * preset on display in m_Shown. Any change of list selection calls show, which first calls store
 * to write the fields back into the preset shown until then, so edits survive switching. Copy and
 * delete change both lists together and clear m_Shown before changing the selection. OK stores the
 * last edits and saves the whole list; the dialog closes only if saving succeeds.
 */
public class Printer3DSettingsDlg extends RxDialog
{
	private static final long serialVersionUID = 1L;

	private final ImageController m_ImageController;
	private final ArrayList<Printer3D> m_Printers = new ArrayList<Printer3D>();
	private final DefaultListModel<String> m_Names = new DefaultListModel<String>();
	private final JList<String> m_List = new JList<String>(m_Names);
	private final JTextField m_Name = new JTextField(20);
	private final JSpinner m_Thickness = new JSpinner(new SpinnerNumberModel(2.0, 0.5, 10.0, 0.1));
	private final JSpinner m_GapToTeeth = new JSpinner(new SpinnerNumberModel(0.0, 0.0, 2.0, 0.01));
	private final JSpinner m_GapToSleeve = new JSpinner(new SpinnerNumberModel(0.0, 0.0, 2.0, 0.01));
	/**
	 * Preset whose values fill the fields; null means none, and then store writes nothing.
	 */
	private Printer3D m_Shown;

	/**
	 * @param printerName the preset selected first
	 */
	public Printer3DSettingsDlg(ImageController imageController, Frame owner, String printerName, boolean modalLess)
	{
		super(owner, "3D printers", !modalLess, true);
		m_ImageController = imageController;
		Printer3D[] printers = Printer3DSettings.get3DPrinters(imageController.getBaseProxy());
		if (printers != null)
			m_Printers.addAll(Arrays.asList(printers));
		for (Printer3D p : m_Printers)
			m_Names.addElement(p.name);
		m_List.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Reacting only once the selection settles keeps store and show from running on
		// intermediate selection states.
		m_List.addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting())
				show(m_List.getSelectedIndex());
		});
		JButton copy = new JButton("Copy");
		copy.addActionListener(e -> onCopy());
		JButton delete = new JButton("Delete");
		delete.addActionListener(e -> onDelete());
		JPanel fields = new JPanel(new GridLayout(0, 2, 6, 2));
		fields.add(new JLabel("Name"));
		fields.add(m_Name);
		fields.add(new JLabel(ResImg3D.L_GUIDE_THICKNESS));
		fields.add(m_Thickness);
		fields.add(new JLabel(ResImg3D.L_GUIDE_GAP_TO_TEETH));
		fields.add(m_GapToTeeth);
		fields.add(new JLabel(ResImg3D.L_GUIDE_GAP_TO_SLEEVE));
		fields.add(m_GapToSleeve);
		fields.add(copy);
		fields.add(delete);
		JPanel content = new JPanel(new BorderLayout(6, 0));
		content.add(new JScrollPane(m_List), BorderLayout.CENTER);
		content.add(fields, BorderLayout.EAST);
		getContentPane().add(content);
		addOkCancelPanel();
		pack();
		setLocationRelativeTo(owner);
		// An unknown or null printerName falls back to the first preset.
		int first = printerName != null ? m_Names.indexOf(printerName) : -1;
		m_List.setSelectedIndex(first >= 0 ? first : 0);
	}

	/** Takes the edits of the preset shown and shows another. */
	private void show(int index)
	{
		// Runs while m_Shown still refers to the old preset, so its edits are kept before the
		// fields are overwritten.
		store();
		// An index of -1, as when the selection is cleared, shows no preset and resets the fields
		// to the spinner defaults.
		m_Shown = index >= 0 && index < m_Printers.size() ? m_Printers.get(index) : null;
		boolean editable = m_Shown != null && !m_Shown.isFactory;
		m_Name.setText(m_Shown != null ? m_Shown.name : "");
		m_Thickness.setValue(m_Shown != null ? m_Shown.thickness : 2.0);
		m_GapToTeeth.setValue(m_Shown != null ? m_Shown.gapToTeeth : 0.0);
		m_GapToSleeve.setValue(m_Shown != null ? m_Shown.gapToSleeve : 0.0);
		m_Name.setEditable(editable);
		m_Thickness.setEnabled(editable);
		m_GapToTeeth.setEnabled(editable);
		m_GapToSleeve.setEnabled(editable);
	}

	private void store()
	{
		if (m_Shown == null || m_Shown.isFactory)
			return;
		// A blank name keeps the previous name.
		String name = m_Name.getText().trim();
		if (!name.isEmpty())
			m_Shown.name = name;
		m_Shown.thickness = ((Number) m_Thickness.getValue()).doubleValue();
		m_Shown.gapToTeeth = ((Number) m_GapToTeeth.getValue()).doubleValue();
		m_Shown.gapToSleeve = ((Number) m_GapToSleeve.getValue()).doubleValue();
		// The lists share indices, so the displayed name is updated at the preset's position.
		int i = m_Printers.indexOf(m_Shown);
		if (i >= 0)
			m_Names.set(i, m_Shown.name);
	}

	private void onCopy()
	{
		store();
		Printer3D p = new Printer3D();
		// Copying "Resin" gives "Resin (copy)"; with nothing shown the copy is "Printer (copy)"
		// and keeps the preset's default values.
		p.name = (m_Shown != null ? m_Shown.name : "Printer") + " (copy)";
		if (m_Shown != null)
		{
			p.thickness = m_Shown.thickness;
			p.gapToTeeth = m_Shown.gapToTeeth;
			p.gapToSleeve = m_Shown.gapToSleeve;
		}
		p.isFactory = false;
		// Inserting at 0 in both lists keeps their indices aligned.
		m_Printers.add(0, p);
		m_Names.add(0, p.name);
		// Already stored above, so clearing m_Shown stops the show triggered by the new selection
		// from storing the fields into the old preset again.
		m_Shown = null;
		m_List.setSelectedIndex(0);
	}

	private void onDelete()
	{
		if (m_Shown == null || m_Shown.isFactory)
			return;
		int i = m_Printers.indexOf(m_Shown);
		// Cleared before removing, so a show fired by the removal cannot write the fields into the
		// removed preset.
		m_Shown = null;
		m_Printers.remove(i);
		m_Names.remove(i);
		// Selects the preset that moved into the gap, or the new last one: deleting index 3 of
		// four gives min(3, 2) = 2.
		m_List.setSelectedIndex(Math.min(i, m_Names.size() - 1));
	}

	@Override
	protected void onOK()
	{
		store();
		// On a failed save the warning is shown and the dialog stays open with the edits kept.
		if (!Printer3DSettings.saveAllPrinters(m_Printers.toArray(new Printer3D[0]), m_ImageController.getBaseProxy()))
		{
			JOptionPane.showMessageDialog(this, "Too many printers of your own.", getTitle(), JOptionPane.WARNING_MESSAGE);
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
