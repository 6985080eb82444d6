/*
 * Receives the outcome of a streamed attachment upload. Errors appear in a dialog over the given
 * component, and a completed upload's CImage is wrapped and added to the imaging service.
 */
package renvitec.ui;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;

import ralradex.interfaces.IResultMonitor;

import sellemex.iclient.IImagingServices;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;

public class AttachmentResultMonitor implements IResultMonitor {

	private final IRxApplication m_app;
	private final JComponent m_component;

	public AttachmentResultMonitor(IRxApplication app, JComponent parentComponent) {
		m_app = app;
		m_component = parentComponent;
	}
	
	@Override
	public void errorOccurred(String message, int resultCode, Exception exception) {
		// The dialog is queued on the Swing event thread because the call can come from the upload
		// worker thread; only the message is shown.
		SwingUtilities.invokeLater(() -> {
			JOptionPane.showMessageDialog(m_component, message, ResImg.ERR_ATTACHMENT_PROCESS, JOptionPane.ERROR_MESSAGE);	
		});		
	}

	@Override
	public void completed(Object obj) {
		// Null results and anything that is not a CImage are ignored.
		try {
			CImage metadata = (CImage) obj;
			if (metadata != null) {
				CDecodedImage cdi = new CDecodedImage(metadata);
				((IImagingServices) m_app.getServiceProvider(IImagingServices.class)).addImage(cdi);
			}
		} catch (ClassCastException e) {}
	}

}
