/*
 * Dialog of the DDX export for picking more images of the patient to send. It lists the
 * patient's 2D images; the ones picked are fetched in full size, written as PNG files to the
 * temporary folder and handed to the export view, which sends them with the case.
 */
package belsatec.ui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.types.ImgLoader;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import sellemex.types.CDecodedImage;
import solmetra.types.CPatient;

/**
 * Lists the patient's 2D images by date with a thumbnail; on OK each picked image is written to a
 * PNG file in the temporary folder, and its id and path are handed to the export view.
 */
public class DDXCloudImageSelectorDlg extends RxDialog {
	private static final long serialVersionUID = 1L;

	private final DDXExportViewController m_ExportView;
	private final IRxApplication m_App;
	private final JList<CDecodedImage> m_List;

	public DDXCloudImageSelectorDlg(DDXExportViewController exportView, JFrame frame, IRxApplication app,
			CPatient patient) {
		super(frame, ResImg.L_EXPORT_SELECTED_IMAGES, true);
		m_ExportView = exportView;
		m_App = app;
		// Starts empty, so with no patient or a failed load the dialog still opens, with an empty
		// list.
		ArrayList<CDecodedImage> images = new ArrayList<>();
		if (patient != null) {
			ImgLoader loader = new ImgLoader(patient);
			loader.initLoading();
			try {
				loader.loadImages(app.getImagingProxy(), null, false);
				images = loader.get2DImages();
			} catch (Exception e) {
				RxLogWriter.LOG.error("DDXCloudImageSelectorDlg: loading the images failed", e);
			}
		}
		m_List = new JList<>(images.toArray(new CDecodedImage[0]));
		m_List.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		m_List.setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean sel,
					boolean focus) {
				CDecodedImage cdi = (CDecodedImage) value;
				// The row text is the image's date and time.
				String text = cdi.getImageDateTime();
				setIcon(null);
				// The thumbnail icon is set after the super call, because for a non-icon value the
				// default renderer clears the icon.
				super.getListCellRendererComponent(list, text, index, sel, focus);
				if (cdi.getImageThumbnail() != null)
					setIcon(new javax.swing.ImageIcon(cdi.getImageThumbnail().getScaledInstance(-1, 48,
							java.awt.Image.SCALE_FAST)));
				return this;
			}
		});
		JScrollPane sp = new JScrollPane(m_List);
		sp.setPreferredSize(new Dimension(360, 320));
		sp.setBorder(PanelFactory.createFillerBorder());
		getContentPane().add(sp);
		addOkCancelPanel();
		pack();
		setLocationRelativeTo(frame);
	}

	@Override
	protected void onOK() {
		// With nothing selected the dialog stays open, so the user can pick images or cancel.
		if (m_List.getSelectedValuesList().isEmpty()) {
			JOptionPane.showMessageDialog(this, ResBase.L_SELECT_LEAST_ONE_IMAGE);
			return;
		}
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			for (CDecodedImage cdi : m_List.getSelectedValuesList()) {
				// Images whose full-size data cannot be fetched, or that have no display image,
				// are skipped without a message.
				if (!ImgLoader.getFullSizedImage(cdi, m_App.getImagingProxy(), null))
					continue;
				BufferedImage bi = cdi.getDisplayImage(true);
				if (bi == null)
					continue;
				// The name depends only on the image id, so sending the same image again
				// overwrites its earlier file.
				File file = new File(FileTools.getTempDir(), "ddx_" + cdi.getImageID() + ".png");
				try {
					ImageIO.write(bi, "png", file);
					// Only a file that was written completely is passed on to the export view.
					m_ExportView.addToFileNames(cdi.getImageID(), file.getAbsolutePath());
				} catch (Exception e) {
					// A failed write is only logged; the other selected images are still handled.
					RxLogWriter.LOG.error("DDXCloudImageSelectorDlg: writing " + file + " failed", e);
				}
			}
		} finally {
			// The cursor is reset in finally, so it returns to normal even when a call in the loop
			// throws.
			setCursor(null);
		}
		dispose();
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}
}
