/*
 * The dental record view of a patient: the patient's dental notes (tooth and text) on the left
 * and the imaging component (image area over the image overview) on the right. The notes side
 * can be collapsed horizontally and the overview vertically.
 */
package romexis_client_dr.ui;

import java.awt.BorderLayout;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;

import ralradex.tools.RxLogWriter;

import evronia.iserver.IDentalRecordProxy;
import evronia.types.CDentalNote;

import sellemex.iclient.IDRImagingServices;

import solmetra.types.CPatient;

public class DentalRecord extends JPanel {

	private static final long serialVersionUID = 1L;

	private final IRxApplication m_App;
	private final DefaultListModel<String> m_Notes = new DefaultListModel<String>();
	private final JScrollPane m_NotesPane = new JScrollPane(new JList<String>(m_Notes));
	private final JPanel m_ImagingPanel = new JPanel(new BorderLayout());
	private final JSplitPane m_Split;
	private JComponent m_Overview;
	private boolean m_HorizontalExpanded = true;
	private boolean m_VerticalExpanded = true;

	public DentalRecord(IRxApplication app) {
		super(new BorderLayout());
		m_App = app;
		setOpaque(false);
		m_ImagingPanel.setOpaque(false);
		m_Split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_NotesPane, m_ImagingPanel);
		m_Split.setResizeWeight(0.3);
		add(m_Split, BorderLayout.CENTER);
	}

	/**
	 * Puts the image area and the image overview below it into the record.
	 */
	public void setImagingComponent(JComponent imagePanel, JComponent overview) {
		m_ImagingPanel.removeAll();
		m_ImagingPanel.add(imagePanel, BorderLayout.CENTER);
		m_Overview = overview;
		if (overview != null) {
			m_ImagingPanel.add(overview, BorderLayout.SOUTH);
			overview.setVisible(m_VerticalExpanded);
		}
		m_ImagingPanel.revalidate();
	}

	/**
	 * Lists the dental notes of the patient, read through the dental record proxy.
	 */
	public void setPatient(CPatient cpatient) {
		m_Notes.clear();
		IDentalRecordProxy proxy = m_App.getDentalRecordProxy();
		if (cpatient == null || proxy == null)
			return;
		try {
			Hashtable<Integer, LinkedList<CDentalNote>> all = proxy.getAllDentalNotes(
					m_App.getClientWorkstation().getDeviceID(), cpatient.getPersonID());
			LinkedList<CDentalNote> notes = all != null ? all.get(cpatient.getPersonID()) : null;
			if (notes != null)
				for (CDentalNote note : notes)
					m_Notes.addElement((note.getNote().getTooth() > 0 ? note.getNote().getTooth() + ": " : "") + note.getNote().getNoteText());
		} catch (Exception e) {
			RxLogWriter.LOG.error("DentalRecord: cannot read dental notes", e);
		}
	}

	/**
	 * @return the imaging services of the record's imaging module, or null
	 */
	public IDRImagingServices getDRImaginServices() {
		return (IDRImagingServices) m_App.getServiceProvider(IDRImagingServices.class);
	}

	/** Shows the notes side. */
	public void expandHorizontal() {
		m_HorizontalExpanded = true;
		m_NotesPane.setVisible(true);
		m_Split.resetToPreferredSizes();
		revalidate();
	}

	/** Hides the notes side, leaving the whole width to the images. */
	public void collapseHorizontal() {
		m_HorizontalExpanded = false;
		m_NotesPane.setVisible(false);
		revalidate();
	}

	public boolean isHorizontalExpanded() {
		return m_HorizontalExpanded;
	}

	public boolean isVerticalExpanded() {
		return m_VerticalExpanded;
	}

	/** Hides the image overview below the image area. */
	public void collapseVertical() {
		setVerticalExpanded(false);
	}

	public void toggleExpandCollapseVertical() {
		setVerticalExpanded(!m_VerticalExpanded);
	}

	private void setVerticalExpanded(boolean expanded) {
		m_VerticalExpanded = expanded;
		if (m_Overview != null)
			SwingUtilities.invokeLater(() -> {
				m_Overview.setVisible(expanded);
				m_ImagingPanel.revalidate();
			});
	}
}
