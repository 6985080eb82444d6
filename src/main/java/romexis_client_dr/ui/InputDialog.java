/*
 * Asks for the input of a dental menu item: a file (for file input), the text under the item's
 * prompt, and the teeth when the item has the "t" flag. getInput shows the dialog modally and
 * stores what was entered in the MenuViewItem.
 */
package romexis_client_dr.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.io.File;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import romexis_client_dr.enums.NumericInputType;
import romexis_client_dr.menus.DentalMenuItem;

public class InputDialog extends RxDialog {

	private static final long serialVersionUID = 1L;

	private final MenuViewItem m_Item;
	private final JTextField m_FileField = new JTextField(30);
	private final JTextField m_TextField = new JTextField(30);
	private final JTextField m_TeethField = new JTextField(30);

	private InputDialog(Frame owner, MenuViewItem item) {
		super(owner, item.getItem().getName(), true);
		m_Item = item;
		m_ReturnValue = IDCANCEL;
		DentalMenuItem dmi = item.getItem();
		LinkedList<String> labels = new LinkedList<String>();
		LinkedList<JComponent> fields = new LinkedList<JComponent>();
		if (dmi.m_InputType == NumericInputType.FILE) {
			JButton browse = new JButton("...");
			browse.addActionListener(e -> {
				JFileChooser chooser = new JFileChooser(m_FileField.getText());
				if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
					m_FileField.setText(chooser.getSelectedFile().getAbsolutePath());
			});
			JPanel filePanel = new JPanel(new BorderLayout(4, 0));
			filePanel.setOpaque(false);
			filePanel.add(m_FileField, BorderLayout.CENTER);
			filePanel.add(browse, BorderLayout.EAST);
			labels.add(dmi.getName());
			fields.add(filePanel);
		}
		labels.add(dmi.getInputPrompt());
		fields.add(m_TextField);
		m_TextField.setText(item.getInputText());
		if (dmi.hasFlag("t")) {
			labels.add("Teeth");
			fields.add(m_TeethField);
		}
		JPanel input = PanelFactory.createInputPanel(labels.toArray(new String[0]), fields.toArray(new JComponent[0]), null);
		JPanel contentPane = (JPanel) getContentPane();
		contentPane.add(input);
		contentPane.setBorder(PanelFactory.createFillerBorder());
		addOkCancelPanel();
		pack();
	}

	/**
	 * Shows the input dialog of the item near the parent, or at x, y when both are not negative.
	 * @return true when the user accepted; the input is then stored in the item
	 */
	public static boolean getInput(Frame owner, Component parent, MenuViewItem item, int x, int y, boolean showAtMouse) {
		InputDialog dlg = new InputDialog(owner, item);
		if (x >= 0 && y >= 0)
			dlg.setLocation(x, y);
		else
			dlg.setLocationRelativeTo(parent != null ? parent : owner);
		dlg.setVisible(true);
		return dlg.getReturnValue() == IDOK;
	}

	@Override
	protected void onOK() {
		if (m_Item.getItem().m_InputType == NumericInputType.FILE) {
			File f = new File(m_FileField.getText().trim());
			if (!f.isFile()) {
				JOptionPane.showMessageDialog(this, m_FileField.getText(), m_Item.getItem().getName(), JOptionPane.ERROR_MESSAGE);
				return;
			}
			m_Item.m_Attach = f;
		}
		m_Item.setInputText(m_TextField.getText().trim());
		if (m_Item.getItem().hasFlag("t"))
			m_Item.getAttributeValues().put("t", m_TeethField.getText().trim());
		m_ReturnValue = IDOK;
		dispose();
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}
}
