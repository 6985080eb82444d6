/*
 * Panel that lists the attachments (documents and other non-image files) of a patient beside the
 * image browser.
 */
package belsatec.ui;

import java.util.ArrayList;

import javax.swing.JComponent;

import sellemex.types.CDecodedImage;

public interface IAttachmentPanel {
	/** Shows these attachments. */
	void setAttachments(ArrayList<CDecodedImage> list);

	/** Selects the attachment's row. */
	void selectAttachment(CDecodedImage image);

	/** Lets the user choose a file and adds it as an attachment; parent owns the dialogs. */
	void addAttachment(JComponent parent);
}
