/*
 * The print editor of the 2D module, shown in the Print module: a page preview holding the images
 * to print (the given ones, else those viewed in the image frame) in a grid below a header with
 * the patient, and optionally a text box with the images' radiological findings. The user sets
 * the grid, drops images from the layout and prints through the page document of the printing
 * package; a printed image gets a case history note in the dental record. Also maps the snapshot
 * types of 3D views to the names printed with them.
 */
package renvitec.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import belsatec.imodule.IRxApplication;
import belsatec.printing.PFDocument;
import belsatec.printing.PFImage;
import belsatec.printing.PFInchUnit;
import belsatec.printing.PFPage;
import belsatec.printing.PFParagraph;
import belsatec.printing.PFPoint;
import belsatec.printing.PFSize;
import belsatec.printing.PFUnit;
import belsatec.printing.RomexisHeader;
import belsatec.res.img.ResImg;
import belsatec.tools.STLSplitter;
import belsatec.ui.IntraNavigatorState;

import evronia.iclient.IDentalRecordServices;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.ImgContext;

import solmetra.melmetra.Device;
import solmetra.types.CPatient;
import solmetra.types.CUser;

public class ImgPrintEditor extends JPanel
{
	private static final long serialVersionUID = 1L;

	/** Page preview size in pixels for a portrait A4 page; the page keeps its aspect ratio. */
	private static final int PREVIEW_HEIGHT = 640;

	private final Frame m_Parent;
	private final boolean m_Dicom;
	private final IRxApplication m_App;
	private final IDentalRecordServices m_DentalRecordServices;
	private final IImagingServices m_ImagingServices;
	private final CPatient m_Patient;
	private final CUser m_User;
	private final LinkedList<CDecodedImage> m_Images = new LinkedList<CDecodedImage>();
	private String m_Findings;
	private final JSpinner m_Columns = new JSpinner(new SpinnerNumberModel(2, 1, 6, 1));
	private final JPanel m_Preview;
	private Runnable m_CloseAction;

	/**
	 * @param images the images to print; null for the images viewed in the frame
	 */
	public ImgPrintEditor(Frame parent, JComponent source, Device clientWorkstation, IBaseProxy baseProxy, IImagingProxy imagingProxy,
			IDentalRecordServices dentalRecordServices, boolean dicom, IRxApplication app, IntraNavigatorState intraNavigatorState,
			ImgContext imgContext, MainImageFrame frame, IImagingServices imagingServices, CPatient patient, CUser user,
			LinkedList<CDecodedImage> images, STLSplitter stlSplitter)
	{
		super(new BorderLayout());
		m_Parent = parent;
		m_Dicom = dicom;
		m_App = app;
		m_DentalRecordServices = dentalRecordServices;
		m_ImagingServices = imagingServices;
		m_Patient = patient;
		m_User = user;
		if (images != null) {
			m_Images.addAll(images);
		} else if (frame != null) {
			m_Images.addAll(frame.getViewedImages(new LinkedList<CDecodedImage>()));
		}
		m_Columns.setValue(Math.max(1, (int) Math.ceil(Math.sqrt(Math.max(1, m_Images.size())))));

		m_Preview = new JPanel() {
			private static final long serialVersionUID = 1L;
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				paintPage((Graphics2D) g, getWidth(), getHeight());
			}
		};
		m_Preview.setBackground(Color.WHITE);
		m_Preview.setPreferredSize(new Dimension((int) (PREVIEW_HEIGHT / Math.sqrt(2)), PREVIEW_HEIGHT));
		m_Preview.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					removeImageAt(e.getX(), e.getY());
				}
			}
		});
		m_Columns.addChangeListener(e -> m_Preview.repaint());

		JButton print = new JButton(dicom ? ResImg.L_TB_3DH_DICOM_PRINT : RxText.L_PRINT);
		print.addActionListener(e -> onPrint());
		JButton close = new JButton(RxText.L_CLOSE);
		close.addActionListener(e -> {
			if (m_CloseAction != null) {
				m_CloseAction.run();
			}
		});
		JPanel tools = new JPanel();
		tools.add(new JLabel(ResImg.L_PRINT_EDITOR));
		tools.add(new JLabel(" | " + ResImg.L_BROWSER_COL_THUMBNAIL + ":"));
		tools.add(m_Columns);
		tools.add(print);
		tools.add(close);

		JPanel center = new JPanel();
		center.setBackground(Color.GRAY);
		center.add(m_Preview);
		add(tools, BorderLayout.NORTH);
		add(center, BorderLayout.CENTER);
	}

	/** What the editor's Close button does; the Print module returns to the previous module. */
	public void setCloseAction(Runnable closeAction)
	{
		m_CloseAction = closeAction;
	}

	/** Adds a text box with the radiological findings (evaluations) of the images to the page. */
	public void addRadiologicalFindingsToLayout()
	{
		StringBuilder sb = new StringBuilder();
		for (CDecodedImage cdi : m_Images) {
			String eval = cdi.getEvaluationText();
			if (eval != null && !eval.trim().isEmpty()) {
				if (sb.length() > 0) {
					sb.append("; ");
				}
				sb.append(cdi.getImageDateTime()).append(": ").append(eval.trim());
			}
		}
		m_Findings = sb.length() > 0 ? ResImg.L_FINDINGS + ": " + sb : null;
		m_Preview.repaint();
	}

	private String getHeaderText()
	{
		if (m_Patient == null) {
			return " ";
		}
		String text = m_Patient.getName(RxSettings.getGN(51, 0));
		String birthDate = m_Patient.getBirthDate();
		if (birthDate != null && !birthDate.isEmpty()) {
			text += ", DoB: " + birthDate;
		}
		String id = m_Patient.getDispID(RxSettings.getGN(52, 0));
		if (id != null && !id.isEmpty()) {
			text += ", ID: " + id;
		}
		return text;
	}

	/** Cells of the image grid inside the area (x, y, w, h), one per image. */
	private Rectangle[] layoutCells(double x, double y, double w, double h)
	{
		int n = m_Images.size();
		int cols = Math.min(n, (Integer) m_Columns.getValue());
		int rows = cols == 0 ? 0 : (n + cols - 1) / cols;
		Rectangle[] cells = new Rectangle[n];
		for (int i = 0; i < n; i++) {
			double cw = w / cols, ch = h / rows;
			cells[i] = new Rectangle((int) (x + (i % cols) * cw), (int) (y + (i / cols) * ch), (int) cw, (int) ch);
		}
		return cells;
	}

	/** Cells of the preview page of size w x h. */
	private Rectangle[] previewCells(int w, int h)
	{
		int margin = w / 20;
		int top = margin + 40;
		int bottom = m_Findings != null ? 40 : 0;
		return layoutCells(margin, top, w - 2 * margin, h - top - margin - bottom);
	}

	private void paintPage(Graphics2D g, int w, int h)
	{
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setColor(Color.BLACK);
		g.setFont(getFont().deriveFont(Font.BOLD, 12f));
		g.drawString(getHeaderText(), w / 20, w / 20 + 20);
		Rectangle[] cells = previewCells(w, h);
		for (int i = 0; i < cells.length; i++) {
			drawFitted(g, m_Images.get(i).getImage(), cells[i]);
		}
		if (m_Findings != null) {
			g.setFont(getFont().deriveFont(Font.PLAIN, 10f));
			g.drawString(m_Findings, w / 20, h - w / 20 - 10);
		}
	}

	private static void drawFitted(Graphics2D g, BufferedImage img, Rectangle cell)
	{
		if (img == null) {
			return;
		}
		double s = Math.min((cell.width - 4.0) / img.getWidth(), (cell.height - 4.0) / img.getHeight());
		int iw = (int) (img.getWidth() * s), ih = (int) (img.getHeight() * s);
		g.drawImage(img, cell.x + (cell.width - iw) / 2, cell.y + (cell.height - ih) / 2, iw, ih, null);
	}

	private void removeImageAt(int x, int y)
	{
		Rectangle[] cells = previewCells(m_Preview.getWidth(), m_Preview.getHeight());
		for (int i = 0; i < cells.length; i++) {
			if (cells[i].contains(x, y)) {
				if (JOptionPane.showConfirmDialog(this, ResImg.MSG_PRINT_EDITOR_REMOVE_FROM_LAYOUT, ResImg.L_PRINT_EDITOR,
						JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
					m_Images.remove(i);
					m_Preview.repaint();
				}
				return;
			}
		}
	}

	private void onPrint()
	{
		if (m_Images.isEmpty()) {
			JOptionPane.showMessageDialog(this, ResImg.L_PRINT_EDITOR_NO_IMAGE_SELECTED, ResImg.L_PRINT_EDITOR, JOptionPane.WARNING_MESSAGE);
			return;
		}
		if (m_Dicom) {
			// Film printing needs a DICOM print service class user, which this build does not have.
			if (m_ImagingServices.getPrinterAE(this) != null) {
				JOptionPane.showMessageDialog(this, ResImg.L_TB_3DH_DICOM_PRINT + ": " + RxText.E_ERROR, ResImg.L_PRINT_EDITOR,
						JOptionPane.WARNING_MESSAGE);
			}
			return;
		}
		PFDocument document = new PFDocument();
		document.setDocumentName(ResImg.L_PRINT_EDITOR);
		PFPage page = document.getPrinterPage();
		document.addPage(page);
		RomexisHeader.setRomexisHeader(page, " ", true);
		RomexisHeader.setRomexisFooter(page);

		PFParagraph header = new PFParagraph();
		header.setText(getHeaderText());
		page.add(header);
		PFUnit lineHeight = header.getTextHeight();
		PFSize area = page.getPrintableAreaSize();
		header.setSize(new PFSize(area.getWidth(), lineHeight));

		double wPt = area.getWidth().getPoints();
		double hPt = area.getHeight().getPoints() - lineHeight.getPoints() * (m_Findings != null ? 3 : 1);
		Rectangle[] cells = layoutCells(0, lineHeight.getPoints(), wPt, hPt);
		for (int i = 0; i < cells.length; i++) {
			BufferedImage img = m_Images.get(i).getImage();
			if (img == null) {
				continue;
			}
			double s = Math.min((cells[i].width - 4.0) / img.getWidth(), (cells[i].height - 4.0) / img.getHeight());
			double iw = img.getWidth() * s, ih = img.getHeight() * s;
			PFImage pfImage = new PFImage();
			pfImage.setBufferedImage(img);
			pfImage.setPosition(new PFPoint(PFInchUnit.fromPoints(cells[i].x + (cells[i].width - iw) / 2),
					PFInchUnit.fromPoints(cells[i].y + (cells[i].height - ih) / 2)));
			pfImage.setSize(new PFSize(PFInchUnit.fromPoints(iw), PFInchUnit.fromPoints(ih)));
			page.add(pfImage);
		}
		if (m_Findings != null) {
			PFParagraph findings = new PFParagraph();
			findings.setText(m_Findings);
			findings.setPosition(new PFPoint(PFInchUnit.fromPoints(0), PFInchUnit.fromPoints(lineHeight.getPoints() + hPt + lineHeight.getPoints())));
			findings.setSize(new PFSize(area.getWidth(), lineHeight));
			page.add(findings);
		}

		int ret = document.printPreview(m_Parent);
		if (ret == PFDocument.PRINTED) {
			if (m_DentalRecordServices != null) {
				for (CDecodedImage cdi : m_Images) {
					m_DentalRecordServices.insertImagePrintedCaseHistoryNote(cdi.getCImage(), m_User);
				}
			}
			RxLogWriter.LOG.info("ImgPrintEditor: printed " + m_Images.size() + " images");
		} else if (ret == PFDocument.PRINT_FAILED) {
			JOptionPane.showMessageDialog(this, ResImg.E_PRINT_EDITOR_PRINT_FAILED, ResImg.L_PRINT_EDITOR, JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Name of a snapshot type of a 3D view, as printed with the snapshot and stored with it.
	 * The types are those of the view keys (1 Y, 2 X, 3 Z, 4 PS, 5 PA, 6 PP, 7 CA, 8 CP, 9 CC, 10 TA,
	 * 11 CR/PAR, 12 CL/PAL, 13 R).
	 */
	public static String snapshotTypeToString(int snapshotType)
	{
		switch (snapshotType) {
		case 1: return "Sagittal";
		case 2: return "Axial";
		case 3: return "Coronal";
		case 4: return "Panoramic slice";
		case 5: return "Panoramic axial";
		case 6: return "Panoramic";
		case 7: return "Cross-section axial";
		case 8: return "Cross-section panoramic";
		case 9: return "Cross-section";
		case 10: return "Tangential";
		case 11: return "Right";
		case 12: return "Left";
		case 13: return "3D";
		default: return "Snapshot";
		}
	}
}
