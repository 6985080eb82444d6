/*
 * Small panel at the right end of the viewer's menu bar that shows the current patient: name,
 * patient id and date of birth. A click on it shows the patient's details in a message box over
 * the main frame.
 */
package telravex.ui;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import belsatec.res.ResViewer;

import cyrerex.LAFConstants;

import solmetra.types.CPatient;

public class ViewerPatientPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	/** Name order handed to CPerson.getName. */
	private final int m_NameOrder;
	private final JFrame m_Frame;
	private final JLabel m_NameLabel = new JLabel();
	private final JLabel m_InfoLabel = new JLabel();
	private CPatient m_CPatient;

	/**
	 * @param nameOrder order in which the patient's names are shown
	 * @param frame the main frame, parent of the details box
	 */
	public ViewerPatientPanel(int nameOrder, JFrame frame) {
		m_NameOrder = nameOrder;
		m_Frame = frame;
		setOpaque(false);
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 16));
		m_NameLabel.setForeground(LAFConstants.WHITE69);
		m_InfoLabel.setForeground(LAFConstants.WHITE69);
		add(m_NameLabel);
		add(m_InfoLabel);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				showDetails();
			}
		});
		setPatient(null);
	}

	/**
	 * Shows the given patient; null empties the panel.
	 */
	public void setPatient(CPatient cpatient) {
		m_CPatient = cpatient;
		if (cpatient == null) {
			m_NameLabel.setText(" ");
			m_InfoLabel.setText(" ");
		} else {
			m_NameLabel.setText(cpatient.getName(m_NameOrder));
			String id = cpatient.getDispID(0);
			String birth = cpatient.getBirthDate();
			m_InfoLabel.setText((id != null ? id : "") + (birth != null && !birth.isEmpty() ? "  " + birth : ""));
		}
		setToolTipText(cpatient == null ? null : m_NameLabel.getText() + " " + m_InfoLabel.getText());
		Dimension d = getPreferredSize();
		setMaximumSize(new Dimension(Math.max(d.width, 200), d.height));
		revalidate();
		repaint();
	}

	private void showDetails() {
		if (m_CPatient == null)
			return;
		String text = m_CPatient.getName(m_NameOrder) + "\n" + m_InfoLabel.getText()
				+ (m_CPatient.getGender() != null ? "\n" + m_CPatient.getGender() : "");
		JOptionPane.showMessageDialog(m_Frame, text, ResViewer.L_PATIENT_NAME, JOptionPane.INFORMATION_MESSAGE);
	}
}
