/*
 * The radiology findings view of the 2D module, one per application: a RadiologyController that
 * holds the current patient's images and thumbnails, and the X-ray radiology panel in the overview
 * area that lists the images with their findings (evaluation texts). A double click on an entry
 * opens the image in the image frame.
 */
package renvitec.module;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.ui.IImgOverviewListener;

import renvitec.ui.MainImageFrame;

import romexis_client_dr.radiology.RadiologyController;

import sellemex.iclient.IImagingServices;
import sellemex.types.CDecodedImage;

/**
 * Singleton: getInstance returns null until createModule has run.
 */
public class RadiologyModule {

	/**
	 * Thumbnail width in pixels; the height of -1 passed to getScaledInstance keeps the aspect
	 * ratio.
	 */
	private static final int THUMB_SIZE = 64;
	private static RadiologyModule s_Instance;

	private final RadiologyController m_Controller;
	private final IImagingServices m_ImagingServices;
	private final JPanel m_XrayRadiologyPanel = new JPanel(new BorderLayout());
	/**
	 * Mirrors the controller's image list and is rebuilt in full by refresh.
	 */
	private final DefaultListModel<CDecodedImage> m_Model = new DefaultListModel<CDecodedImage>();

	private RadiologyModule(IRxApplication app, IImagingServices imagingServices) {
		m_Controller = new RadiologyController(app);
		m_ImagingServices = imagingServices;
		final JList<CDecodedImage> list = new JList<CDecodedImage>(m_Model);
		list.setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;
			@Override
			public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean sel, boolean focus) {
				CDecodedImage cdi = (CDecodedImage) value;
				String eval = cdi.getEvaluationText();
				super.getListCellRendererComponent(l, "<html>" + cdi.getImageDateTime() + "<br>" + (eval != null ? eval : "") + "</html>",
						index, sel, focus);
				BufferedImage thumb = m_Controller.getThumbnail(cdi.getImageID());
				setIcon(thumb == null ? null : new ImageIcon(thumb.getScaledInstance(THUMB_SIZE, -1, Image.SCALE_FAST)));
				return this;
			}
		});
		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// The first click selects the entry, so a double click opens the selected image.
				CDecodedImage cdi = list.getSelectedValue();
				if (e.getClickCount() == 2 && cdi != null)
					m_ImagingServices.addImageToView(cdi.getImageID(), false);
			}
		});
		m_XrayRadiologyPanel.add(new JScrollPane(list), BorderLayout.CENTER);
		// Controller changes may be reported on any thread; refresh is queued on the event thread
		// because the list model must only be changed there.
		m_Controller.addChangeListener(() -> SwingUtilities.invokeLater(this::refresh));
	}

	/**
	 * Clears and refills the model in the controller's order, so entries removed from the
	 * controller also disappear from the list.
	 */
	private void refresh() {
		m_Model.clear();
		for (CDecodedImage cdi : m_Controller.getImages())
			m_Model.addElement(cdi);
	}

	/** Creates the module once; later calls keep the existing one. */
	public static synchronized void createModule(IRxApplication app, IImagingServices imagingServices, MainImageFrame frame,
			IImgOverviewListener overviewListener) {
		// Synchronized so concurrent first calls still create one instance; arguments of later
		// calls are ignored.
		if (s_Instance == null)
			s_Instance = new RadiologyModule(app, imagingServices);
	}

	public static synchronized RadiologyModule getInstance() {
		return s_Instance;
	}

	public RadiologyController getRadiologyController() {
		return m_Controller;
	}

	public JPanel getXrayRadiologyPanel() {
		return m_XrayRadiologyPanel;
	}
}
