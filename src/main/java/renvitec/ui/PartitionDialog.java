/*
 * Splits one image (for example a scanned film holding several intraoral exposures) into parts
 * that become new images of a study. The user drags a rectangle for each part; the parts fill the
 * free slots of the study's template in exposure order. OK stores the study if it is new, inserts
 * each part as an image of the patient and links it to its slot. getReturnValue is IDOK (0) when
 * parts were saved; getSavedImages and getStudy give the result.
 */
package renvitec.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import belsatec.imodule.IRxApplication;
import belsatec.persistence.StudyPersistenceTools;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.uikit.RxDialog;

import renvitec.res.ImagingLabels;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import sellemex.iserver.IImagingProxy;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.StudyImage;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplateImage;

import solmetra.types.CPatient;
import solmetra.types.CUser;

public class PartitionDialog extends RxDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * Longest side of the view in pixels; images are only shrunk to fit, never enlarged.
	 */
	private static final int VIEW_SIZE = 700;

	/**
	 * Not final because the template button can replace the study.
	 */
	private CStudy m_Study;
	private final CDecodedImage m_Source;
	/**
	 * May be null; then nothing is drawn and addPart adds no parts.
	 */
	private final BufferedImage m_Image;
	private final StudySelectionDlg m_StudySelection;
	private final CPatient m_Patient;
	private final CUser m_User;
	private final IImagingProxy m_ImagingProxy;
	private final int m_DeviceID;
	/**
	 * Example: a 1400x700 image gives min(0.5, 1.0) = 0.5, so a 700x350 view; a 500x300 image
	 * gives 1.0.
	 */
	private final double m_Scale;
	/** The parts in image pixels, in the order they were drawn. */
	private final LinkedList<Rectangle> m_Parts = new LinkedList<Rectangle>();
	/**
	 * Filled in onOK for each part stored, and also kept when a later part fails.
	 */
	private final LinkedList<CDecodedImage> m_SavedImages = new LinkedList<CDecodedImage>();
	private final JLabel m_Info = new JLabel();
	/**
	 * Both drag fields are in view coordinates; m_Dragged stays null until the mouse actually
	 * moves.
	 */
	private Point m_DragStart;
	private Rectangle m_Dragged;

	public PartitionDialog(Frame owner, CStudy cstudy, CDecodedImage source, StudySelectionDlg studySelection, CPatient patient,
			CUser user, IImagingProxy imagingProxy, int deviceID, IRxApplication app) {
		super(owner, ResBase.MSG_PARTITION_IMAGE, true);
		m_Study = cstudy;
		m_Source = source;
		m_Image = source.getImage();
		m_StudySelection = studySelection;
		m_Patient = patient;
		m_User = user;
		m_ImagingProxy = imagingProxy;
		m_DeviceID = deviceID;
		m_Scale = m_Image == null ? 1.0 : Math.min(1.0, Math.min((double) VIEW_SIZE / m_Image.getWidth(), (double) VIEW_SIZE / m_Image.getHeight()));

		JPanel view = new JPanel() {
			private static final long serialVersionUID = 1L;
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				paintView((Graphics2D) g);
			}
		};
		view.setBackground(Color.BLACK);
		if (m_Image != null) {
			view.setPreferredSize(new Dimension((int) (m_Image.getWidth() * m_Scale), (int) (m_Image.getHeight() * m_Scale)));
		}
		MouseAdapter drag = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				m_DragStart = e.getPoint();
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if (m_DragStart != null) {
					// Rectangle(Point) has zero size and add stretches it to take in the second
					// point, so dragging in any direction gives a positive width and height.
					m_Dragged = new Rectangle(m_DragStart);
					m_Dragged.add(e.getPoint());
					view.repaint();
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				// Rectangles of 4 pixels or less on either side are dropped, so a plain click adds
				// no part.
				if (m_Dragged != null && m_Dragged.width > 4 && m_Dragged.height > 4) {
					addPart(m_Dragged);
				}
				m_DragStart = null;
				m_Dragged = null;
				view.repaint();
			}
		};
		view.addMouseListener(drag);
		view.addMouseMotionListener(drag);

		JButton undo = new JButton(ImagingLabels.L_RemoveLastPart);
		undo.addActionListener(e -> {
			if (!m_Parts.isEmpty()) {
				// Removes the most recently drawn part, which is also the one that would fill the
				// last slot.
				m_Parts.removeLast();
				updateInfo();
				view.repaint();
			}
		});
		JButton template = new JButton(ResImg.L_SELECT_TEMPLATE);
		template.addActionListener(e -> {
			m_StudySelection.setVisible(true);
			// The result is read after setVisible returns; parts already drawn are kept when the
			// study changes.
			if (m_StudySelection.getReturnValue() == IDOK && m_StudySelection.getSelectedStudy() != null) {
				m_Study = m_StudySelection.getSelectedStudy();
				updateInfo();
			}
		});
		JPanel tools = new JPanel();
		tools.add(m_Info);
		tools.add(undo);
		tools.add(template);

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(view, BorderLayout.CENTER);
		panel.add(tools, BorderLayout.SOUTH);
		getContentPane().add(panel);
		addOkCancelPanel();
		// Sets the counter text before pack so the label is sized with it.
		updateInfo();
		pack();
		setLocationRelativeTo(owner);
	}

	/** The template slots that can take a part, in exposure order. */
	private LinkedList<CTemplateImage> getFreeSlots() {
		LinkedList<CTemplateImage> free = new LinkedList<CTemplateImage>();
		if (m_Study == null || m_Study.getCTemplateImages() == null) {
			return free;
		}
		for (CTemplateImage cti : m_Study.getCTemplateImages()) {
			// A slot is free when it is not void and holds no study image yet.
			if (!cti.isVoid() && (cti.getCStudyImages() == null || cti.getCStudyImages().isEmpty())) {
				free.add(cti);
			}
		}
		// Example: free slots with exposure orders 3, 1 and 2 are filled by the first, second and
		// third drawn part in the order 1, 2, 3.
		free.sort((a, b) -> Integer.compare(a.getExposureOrder(), b.getExposureOrder()));
		return free;
	}

	private void addPart(Rectangle viewRect) {
		// No more parts are added once there are as many parts as free slots.
		if (m_Image == null || m_Parts.size() >= getFreeSlots().size()) {
			return;
		}
		// View to image pixels by dividing by the scale, with truncation: at scale 0.5 the view
		// rectangle (10, 20, 100, 50) becomes (20, 40, 200, 100).
		Rectangle r = new Rectangle((int) (viewRect.x / m_Scale), (int) (viewRect.y / m_Scale), (int) (viewRect.width / m_Scale),
				(int) (viewRect.height / m_Scale));
		// Clips to the image, since a drag can run past the drawn image; a rectangle wholly
		// outside it becomes empty and is skipped.
		r = r.intersection(new Rectangle(0, 0, m_Image.getWidth(), m_Image.getHeight()));
		if (!r.isEmpty()) {
			m_Parts.add(r);
			updateInfo();
		}
	}

	private void updateInfo() {
		// Shows the parts drawn against the free slots, for example "2 / 5".
		m_Info.setText(m_Parts.size() + " / " + getFreeSlots().size());
	}

	private void paintView(Graphics2D g) {
		if (m_Image == null) {
			return;
		}
		g.drawImage(m_Image, 0, 0, (int) (m_Image.getWidth() * m_Scale), (int) (m_Image.getHeight() * m_Scale), null);
		g.setStroke(new BasicStroke(2f));
		int n = 1;
		for (Rectangle r : m_Parts) {
			// Parts are stored in image pixels and scaled back for display; the number shown is
			// the part's order, which is the order of the slot it fills.
			Rectangle v = new Rectangle((int) (r.x * m_Scale), (int) (r.y * m_Scale), (int) (r.width * m_Scale), (int) (r.height * m_Scale));
			g.setColor(Color.YELLOW);
			g.draw(v);
			g.drawString(Integer.toString(n++), v.x + 4, v.y + 14);
		}
		if (m_Dragged != null) {
			g.setColor(Color.CYAN);
			g.draw(m_Dragged);
		}
	}

	@Override
	protected void onOK() {
		// With nothing to save, the dialog closes as cancelled.
		if (m_Parts.isEmpty() || m_Study == null) {
			m_ReturnValue = IDCANCEL;
			dispose();
			return;
		}
		try {
			// Study ID 0 means the study is not stored yet; it is inserted first so the study
			// image links below get its real ID.
			if (m_Study.getStudy().getStudyID() == 0) {
				StudyPersistenceTools.insertNewStudy(m_ImagingProxy, m_Study, m_Patient, m_User);
			}
			// Slots are read once before the loop, so filling a slot inside the loop does not
			// shift the slots of the later parts.
			LinkedList<CTemplateImage> slots = getFreeSlots();
			int i = 0;
			for (Rectangle r : m_Parts) {
				CTemplateImage slot = slots.get(i++);
				// getSubimage shares the source's pixels; the copy gives the part its own pixels
				// for encoding and for the decoded image.
				BufferedImage part = copy(m_Image.getSubimage(r.x, r.y, r.width, r.height));
				ImageInfo info = new ImageInfo(m_Source.getImageInfo());
				// The info is copied from the source; clearing the ID makes the insert create a
				// new image, and the type comes from the slot when it is positive, otherwise from
				// the source.
				info.setImageID(0);
				info.setImageType(slot.getImageType() > 0 ? slot.getImageType() : info.getImageType());
				info.setImageFormat("png");
				info.setToothMask(0);
				info.setUpdatedBy(m_User.getPersonID());
				byte[] data = ImageTools.getImageAsByteArr(part, "png");
				CImage cimage = new CImage(info, data);
				cimage.replaceAttribute(600, part.getWidth());
				cimage.replaceAttribute(601, part.getHeight());
				// The stored image returned by the insert gives the image ID that the study image
				// link uses.
				cimage = ImageTools.insertImage(m_ImagingProxy, m_Patient, m_Study, cimage, data, m_DeviceID, false);
				CDecodedImage cdi = new CDecodedImage(cimage);
				cdi.setImage(part);

				StudyImage studyImage = new StudyImage();
				studyImage.setStudyID(m_Study.getStudy().getStudyID());
				studyImage.setTemplateImageID(slot.getTemplateImageID());
				studyImage.setImageID(cdi.getImageID());
				studyImage.setUpdatedBy(m_User.getPersonID());
				studyImage = m_ImagingProxy.insertStudyImage(studyImage);
				CStudyImage csi = new CStudyImage(studyImage);
				csi.setCDecodedImage(cdi);
				// Adding the study image to the slot locally keeps getFreeSlots from listing this
				// slot again.
				slot.addCStudyImage(csi);
				m_SavedImages.add(cdi);
			}
		} catch (Throwable e) {
			RxLogWriter.LOG.error("PartitionDialog: saving parts failed", e);
			JOptionPane.showMessageDialog(this, ResBase.MSG_FAILED_TO_SAVE_IMAGE + "\n" + e.getMessage(), RxText.T_ERR_DB,
					JOptionPane.ERROR_MESSAGE);
			// If nothing was stored, the dialog stays open; if some parts were stored, it closes
			// so the caller can still take them from getSavedImages.
			if (m_SavedImages.isEmpty()) {
				return;
			}
		}
		dispose();
	}

	/** A copy that does not share the source's raster. */
	private static BufferedImage copy(BufferedImage sub) {
		BufferedImage out = new BufferedImage(sub.getWidth(), sub.getHeight(),
				sub.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_RGB : sub.getType());
		Graphics2D g = out.createGraphics();
		g.drawImage(sub, 0, 0, null);
		g.dispose();
		return out;
	}

	public LinkedList<CDecodedImage> getSavedImages() {
		// Returns the live list, empty until OK stores at least one part.
		return m_SavedImages;
	}

	public CStudy getStudy() {
		return m_Study;
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}
}
