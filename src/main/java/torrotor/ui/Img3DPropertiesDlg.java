/*
 * Properties of a 3D image: exposure date, size of the volume and voxel, and the comment, which
 * can be edited. OK stores a changed comment (image attribute 2) on the server; the return value
 * is then IDOK and the caller shows the image again.
 */
package torrotor.ui;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import belsatec.uikit.RxDialog;
import ralradex.tools.RxLogWriter;
import sellemex.iserver.IImagingProxy;
import sellemex.melmetra.ImageAttrib;
import sellemex.types.CImage;
import solmetra.tools.PermissionTokenTool;
import torrotor.res.ResImg3D;

/**
 * Shows the exposure date and the size as fixed rows and the comment as the only editable field.
 * The caller learns the outcome from m_ReturnValue, which is IDOK only after OK completes.
 */
public class Img3DPropertiesDlg extends RxDialog {

	private static final long serialVersionUID = 1L;
	/** Image attribute that holds the comment. */
	private static final int ATTR_COMMENT = 2;

	private final IImagingProxy m_ImagingProxy;
	private final CImage m_CImage;
	private final JTextArea m_Comment = new JTextArea(4, 30);

	public Img3DPropertiesDlg(Frame owner, Component locationParent, IImagingProxy imagingProxy, CImage cimage) {
		super(owner, ResImg3D.TIP_PROPERTIES, false);
		m_ImagingProxy = imagingProxy;
		m_CImage = cimage;
		// Starts as IDCANCEL so that closing the dialog in any way other than a successful OK
		// reports a cancel.
		m_ReturnValue = IDCANCEL;
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(3, 6, 3, 6);
		c.anchor = GridBagConstraints.WEST;
		addRow(panel, c, 0, ResImg3D.L_EXPOSURE_DATE, new JLabel(cimage.getImageDateTime()));
		addRow(panel, c, 1, ResImg3D.L_IMAGE_SIZE, new JLabel(sizeText(cimage)));
		// A missing comment is shown as an empty text, so onOK treats null and "" as the same
		// unchanged value.
		String comment = cimage.getStringAttrib(ATTR_COMMENT);
		m_Comment.setText(comment != null ? comment : "");
		m_Comment.setLineWrap(true);
		m_Comment.setWrapStyleWord(true);
		addRow(panel, c, 2, ResImg3D.L_COMMENTS, new JScrollPane(m_Comment));
		getContentPane().add(panel);
		addOkCancelPanel();
		pack();
		setLocationRelativeTo(locationParent);
	}

	/**
	 * All rows share one constraints object. Each call therefore resets gridx and fill, so a
	 * setting from one row never leaks into the next. The label column keeps its natural size and
	 * the value column stretches horizontally.
	 */
	private static void addRow(JPanel panel, GridBagConstraints c, int row, String label, Component value) {
		c.gridy = row;
		c.gridx = 0;
		c.fill = GridBagConstraints.NONE;
		panel.add(new JLabel(label), c);
		c.gridx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		panel.add(value, c);
	}

	/** @return width x height x depth and voxel size, from the image attributes when known */
	protected String sizeText(CImage cimage) {
		// Example: 512, 512, 400 and 0.2 give "512 x 512 x 400, 0.2" plus the millimetre label. If
		// the width or height is not above zero, no dimensions are written, not even a known
		// depth, and only the voxel size appears.
		int w = cimage.getIntAttrib(140), h = cimage.getIntAttrib(141), d = cimage.getIntAttrib(142);
		double px = cimage.getDoubleAttrib(20);
		StringBuilder sb = new StringBuilder();
		if (w > 0 && h > 0) {
			sb.append(w).append(" x ").append(h);
			if (d > 0) {
				sb.append(" x ").append(d);
			}
		}
		if (px > 0) {
			// The comma is added only when dimension text comes before it; with nothing known at
			// all the result is the empty string.
			sb.append(sb.length() > 0 ? ", " : "").append(px).append(" ").append(ResImg3D.L_MILLIMETERS);
		}
		return sb.toString();
	}

	@Override
	protected void onOK() {
		String text = m_Comment.getText();
		String old = m_CImage.getStringAttrib(ATTR_COMMENT);
		// Only a changed comment reaches the server. An unchanged one still closes the dialog with
		// IDOK.
		if (!text.equals(old != null ? old : "")) {
			ImageAttrib current = m_CImage.getAttrib(ATTR_COMMENT);
			// Copying the existing attribute keeps its other fields; only the image id, type and
			// text are set here.
			ImageAttrib attrib = (current != null) ? new ImageAttrib(current) : new ImageAttrib();
			attrib.setImageID(m_CImage.getImageID());
			attrib.setAttribType(ATTR_COMMENT);
			attrib.setStringValue(text);
			try {
				// Sends the old attribute along with the new one and the user token. A null reply
				// falls back to the locally built attribute below.
				ImageAttrib stored = m_ImagingProxy.updateImageAttrib(attrib, current, PermissionTokenTool.getUser().getUserToken());
				// The local attribute list is updated to match the server: the old entry is
				// removed before the new one is added, so the image never holds two comment
				// entries.
				if (current != null) {
					m_CImage.getAttributes().remove(current);
				}
				m_CImage.getAttributes().add(stored != null ? stored : attrib);
			} catch (Exception e) {
				RxLogWriter.LOG.error("Img3DPropertiesDlg: could not store the comment", e);
				JOptionPane.showMessageDialog(this, ResImg3D.MSG_IMAGE_SAVE_FAILED, ResImg3D.MSG_ERROR, JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		m_ReturnValue = IDOK;
		dispose();
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}
}
