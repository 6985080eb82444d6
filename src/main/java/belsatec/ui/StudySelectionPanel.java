/*
 * Tab of the image browser that lists the patient's studies; the one picked is the current study.
 * Studies can be picked by id, and an updated study record (such as a new comment) replaces the
 * record of the picked study.
 */
package belsatec.ui;

import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import sellemex.melmetra.Study;
import sellemex.types.CStudy;

public class StudySelectionPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private final DefaultListModel<CStudy> m_Model = new DefaultListModel<>();
	private final JList<CStudy> m_List = new JList<>(m_Model);

	public StudySelectionPanel() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		m_List.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_List.setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean sel,
					boolean focus) {
				String text = "";
				if (value instanceof CStudy && ((CStudy) value).getStudy() != null) {
					Study s = ((CStudy) value).getStudy();
					int d = s.getStudyDate();
					text = String.format("%04d-%02d-%02d", d / 10000, d / 100 % 100, d % 100);
					if (s.getStudyComment() != null)
						text += "  " + s.getStudyComment();
				}
				return super.getListCellRendererComponent(list, text, index, sel, focus);
			}
		});
		add(new JScrollPane(m_List));
	}

	/** The picked study, or null. */
	public CStudy getSelectedStudy() {
		return m_List.getSelectedValue();
	}

	/** Picks the study with the id, if it is listed. */
	public void setSelectedStudy(int studyID) {
		for (int i = 0; i < m_Model.size(); i++) {
			if (m_Model.get(i).getStudyID() == studyID) {
				m_List.setSelectedIndex(i);
				m_List.ensureIndexIsVisible(i);
				return;
			}
		}
	}

	/** Gives the picked study the updated record. */
	public void updateSelectedStudy(Study study) {
		CStudy cstudy = getSelectedStudy();
		if (cstudy != null && study != null) {
			cstudy.setStudy(study);
			m_List.repaint();
		}
	}

	public void clearSelection() {
		m_List.clearSelection();
	}
}
