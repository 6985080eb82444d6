/*
 * Base of the dialogs that capture X-ray images through the DIDAPI device interface. It keeps the
 * shared capture listeners (told of progress and asked whether to cancel), the path of the last
 * captured image file, the default image file format of a device type and the error message
 * display. A dialog shows the patient and the capture state; without a connected device it
 * reports that no device is present and can only be cancelled. getReturnValue is OK (0) when
 * images were captured, CANCEL (2) otherwise.
 */
package renvitec.capture;

import java.awt.Component;
import java.awt.Frame;
import java.util.LinkedList;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Timer;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;

import sellemex.iclient.IImageCaptureListener;
import sellemex.iclient.IImageCaptureListener.CaptureProgress;
import sellemex.types.CDecodedImage;

import solmetra.types.CPatient;

import romexisdidapiw.DidapiWrapper;

public abstract class DidapiCaptureDlg extends RxDialog {
	private static final long serialVersionUID = 1L;

	/** Path of the image file written by the last capture. */
	public static String m_LastCapture = null;

	private static LinkedList<IImageCaptureListener> s_CaptureListeners = new LinkedList<IImageCaptureListener>();

	protected final CPatient m_Patient;
	protected final DidapiWrapper m_Didapi;
	protected final boolean m_AutoClose;
	protected final LinkedList<CDecodedImage> m_CapturedImages = new LinkedList<CDecodedImage>();
	private final JLabel m_StatusLabel = new JLabel(" ");
	private Timer m_CancelTimer;

	protected DidapiCaptureDlg(Frame owner, String title, CPatient patient, DidapiWrapper didapi, boolean autoClose) {
		super(owner, title, true);
		m_Patient = patient;
		m_Didapi = didapi;
		m_AutoClose = autoClose;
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
		checkDevice();
	}

	/** The listeners of all captures; the 2D module hands over its static list. */
	public static void setImageCaptureListeners(LinkedList<IImageCaptureListener> listeners) {
		s_CaptureListeners = listeners != null ? listeners : new LinkedList<IImageCaptureListener>();
	}

	protected static void notifyProgress(CaptureProgress progress, String msg) {
		for (IImageCaptureListener l : s_CaptureListeners) {
			l.captureProgress(progress, msg);
		}
	}

	/**
	 * Default file format of a device type's images: {1, bits} for JPEG when the type is set to 8
	 * bits or less, {0, bits} for TIFF otherwise.
	 */
	public static int[] getImageFormat(int deviceType) {
		int key = DidapiTools.getBitDepthKey(deviceType);
		int bits = key > 0 ? CLocalSettings.getIntVal(key, 8) : 8;
		return bits <= 8 ? new int[] { 1, bits } : new int[] { 0, bits };
	}

	/** Shows msg with the text of the DIDAPI error code and the optional detail. */
	public static void showErrorMsg(Component parent, String msg, String detail, int errCode, DidapiWrapper didapi) {
		String err = DidapiTools.getErrorMsg(errCode);
		String text = msg + (err != null ? "\n" + err : "\n(" + errCode + ")") + (detail != null ? "\n" + detail : "");
		RxLogWriter.LOG.info("DIDAPI error " + errCode + ": " + text.replace('\n', ' '));
		JOptionPane.showMessageDialog(parent, text, ResImg.L_CAPTURE_CAM, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Starts watching the capture listeners: when one asks to cancel, the dialog closes as
	 * cancelled.
	 */
	public void startCancelListener() {
		m_CancelTimer = new Timer(300, e -> {
			for (IImageCaptureListener l : s_CaptureListeners) {
				if (l.hasCancelBeenRequested()) {
					onCancel();
					return;
				}
			}
		});
		m_CancelTimer.start();
	}

	/** Without a device the dialog tells so, tells the listeners, and offers only Cancel. */
	private void checkDevice() {
		if (m_Didapi == null || !isDevicePresent()) {
			m_StatusLabel.setText(ResImg.E_MSG_DIDAPI_DEV_NOT_PRESENT);
			if (m_ButtonOK != null) {
				m_ButtonOK.setEnabled(false);
			}
			notifyProgress(CaptureProgress.ERROR_ENCOUNTERED, ResImg.E_MSG_DIDAPI_DEV_NOT_PRESENT);
		} else {
			m_StatusLabel.setText(ResImg.L_WAITING_FOR_READY);
			notifyProgress(CaptureProgress.WAITING_FOR_READY, null);
		}
	}

	/** Whether the device answers: it reports its image parameters once initialized. */
	protected boolean isDevicePresent() {
		try {
			return m_Didapi.GetMaxParam() > 0;
		} catch (Throwable e) {
			RxLogWriter.LOG.debug("DidapiCaptureDlg: device query failed: " + e);
			return false;
		}
	}

	@Override
	protected void onOK() {
		m_ReturnValue = m_CapturedImages.isEmpty() ? IDCANCEL : IDOK;
		dispose();
	}

	@Override
	protected void onCancel() {
		notifyProgress(CaptureProgress.CAPTURE_CANCELED, null);
		super.onCancel();
	}

	@Override
	public void dispose() {
		if (m_CancelTimer != null) {
			m_CancelTimer.stop();
		}
		super.dispose();
	}

	/** The images captured while the dialog was open. */
	public LinkedList<CDecodedImage> getCapturedImages() {
		return m_CapturedImages;
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}
}
