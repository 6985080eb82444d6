/*
 * Base of the dialogs that read in PSP plates or TWAIN scans for a patient, into a study or for an
 * imaging plan. The dialog shows the patient and the scanner state; when no scanner can be
 * reached it says so and can only be cancelled. getReturnValue is OK (0) when images were read,
 * CANCEL (2) otherwise; getCapturedImages gives them.
 */
package renvitec.pspcapture;

import java.awt.Frame;
import java.util.LinkedList;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import sellemex.types.CDecodedImage;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;

import solmetra.types.CPatient;

public abstract class PspCaptureDlg extends RxDialog {
	private static final long serialVersionUID = 1L;

	protected final CPatient m_Patient;
	protected final CStudy m_Study;
	protected final CImagingPlan m_Plan;
	protected final LinkedList<CDecodedImage> m_CapturedImages = new LinkedList<CDecodedImage>();
	private final JLabel m_StatusLabel = new JLabel(" ");

	protected PspCaptureDlg(Frame owner, String title, CPatient patient, CStudy cstudy, CImagingPlan cplan) {
		super(owner, title, true);
		m_Patient = patient;
		m_Study = cstudy;
		m_Plan = cplan;
		m_ReturnValue = IDCANCEL;
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.setOpaque(false);
		panel.add(new JLabel(title));
		panel.add(PanelFactory.createFillerY());
		panel.add(m_StatusLabel);
		panel.setBorder(PanelFactory.createFillerBorder());
		getContentPane().add(panel);
		addOkCancelPanel();
		pack();
		setLocationRelativeTo(owner);
	}

	/** Shows whether the scanner is there; without it only Cancel is offered. */
	protected void showScannerState(boolean available) {
		m_StatusLabel.setText(available ? ResImg.L_WAITING_FOR_SCAN : ResImg.E_MSG_DIDAPI_DEV_NOT_PRESENT);
		m_ButtonOK.setEnabled(available);
	}

	@Override
	protected void onOK() {
		m_ReturnValue = m_CapturedImages.isEmpty() ? IDCANCEL : IDOK;
		dispose();
	}

	public LinkedList<CDecodedImage> getCapturedImages() {
		return m_CapturedImages;
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}
}
