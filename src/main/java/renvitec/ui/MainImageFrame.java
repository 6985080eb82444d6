/*
 * Hosts a multi-image view that adds selection borders, implant and STL controllers, printing of
 * the viewed images and DICOM storage on top of MultiImageFrame. The constructor picks smile
 * design mode when a SmileDesignUI is given. That flag then suppresses the selection border and
 * the MoveListener, and is passed into every ImageControl the frame creates. initControllers
 * builds one DatabaseController shared by the STLSplitter and, when licensed, the
 * ImplantActionController, and createImageControl hands both to each control that shows a title
 * panel. Printing, DICOM storage and the pixel-size and date helpers all start from
 * getViewedImages, which fills a caller-supplied list with the open images.
 */
package renvitec.ui;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.implant.ActionStateChangeEvent;
import belsatec.implant.ActionStateChangeListener;
import belsatec.implant.ImplantActionController;
import belsatec.printing.PFCmUnit;
import belsatec.printing.PFDocument;
import belsatec.printing.PFImage;
import belsatec.printing.PFInchUnit;
import belsatec.printing.PFPage;
import belsatec.printing.PFPageFormat;
import belsatec.printing.PFParagraph;
import belsatec.printing.PFPoint;
import belsatec.printing.PFSize;
import belsatec.printing.PFUnit;
import belsatec.printing.RomexisHeader;
import belsatec.res.img.ResImg;
import belsatec.tools.DatabaseController;
import belsatec.tools.STLSplitter;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.IUndoManagerListener;
import belsatec.ui.ImageControl;
import belsatec.ui.MultiImageFrame;
import renvitec.dicom.DicomStorageDlg;
import renvitec.smiledesign.SmileDesignUI;

import cyrerex.LAFConstants;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;

import evronia.iclient.IDentalRecordServices;

import sellemex.iserver.IImagingProxy;
import sellemex.second_opinion.integration.JsonAnnotation;
import sellemex.second_opinion.integration.JsonToothPart;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CTemplate;
import sellemex.types.SecondOpinionAnnotation;
import sellemex.melmetra.ImageInfo;
import solmetra.types.CPatient;
import solmetra.types.CUser;

public class MainImageFrame extends MultiImageFrame implements ActionStateChangeListener
{
	private LinkedList<AbstractButton> m_ViewButtons = new LinkedList<AbstractButton>();

	public AbstractButton m_ButtonPanMode;

	private AbstractButton m_ButtonShowAnnotations;
	private AbstractButton m_ButtonShowMeasurements;

	private AbstractButton m_OverviewButton;
	private AbstractButton m_PrintCropButton;
	private AbstractButton m_AdjustROIsButton;
	public AbstractButton m_SelectAnnotationButton;
	private AbstractButton m_DeleteAnnotationButton;

	private JToggleButton m_ImplantDlgButton;
	private JToggleButton m_ImplantPropDlgButton;

	public LinkedList<AbstractButton> m_SecondOpinionButtons = new LinkedList<AbstractButton>();
	public LinkedList<AbstractButton> m_RotateButtons = new LinkedList<AbstractButton>();
	public LinkedList<AbstractButton> m_MeasurementButtons = new LinkedList<AbstractButton>();
	public LinkedList<AbstractButton> m_DrawingButtons = new LinkedList<AbstractButton>();
	public LinkedList<AbstractButton> m_ImplantButtons = new LinkedList<AbstractButton>();
	public LinkedList<AbstractButton> m_MiscButtons = new LinkedList<AbstractButton>();
	public LinkedList<AbstractButton> m_ZoomingButtons = new LinkedList<AbstractButton>();
	public LinkedList<AbstractButton> m_SmileDesignButtons = new LinkedList<AbstractButton>();
	public LinkedList<AbstractButton> m_CloneBrushButtons = new LinkedList<AbstractButton>();
	
	private List<JsonAnnotation> m_SecondOpinionAnnotations = new ArrayList<JsonAnnotation>();
	private List<JsonToothPart> m_SecondOpinionToothParts = new ArrayList<JsonToothPart>();
	private HashMap<Integer, List<SecondOpinionAnnotation>> m_soCachedAnnotations = new HashMap<Integer, List<SecondOpinionAnnotation>>();

	/**
	 * Passed to getFrameAsSingleImage when the whole frame is printed, so the printed image
	 * follows this flag.
	 */
	protected boolean m_UsePrintCrop = false;
	private boolean m_RefreshMode = false;
	/**
	 * Created only outside smile design mode; in smile design mode it stays null.
	 */
	private MoveListener m_MoveListener;

	private boolean m_PolyLine = false;
	private boolean m_PolyMeasure = false;
	
	/**
	 * Created only when feature 126 or 104 is licensed and null otherwise; createImageControl
	 * repeats the same licence check before handing it to a control.
	 */
	private ImplantActionController m_ImplantActionControl;
	
	/**
	 * Built in initControllers and shared with every ImageControl that shows a title panel.
	 */
	private STLSplitter m_STLSplitter;

	public JPanel m_SmileDesignButtonsPanel;
	JSlider m_SmileDesignSlider;
	JSlider m_SmileDesignSlider2;
	JSlider m_SmileDesignSliderSim;
	JSlider m_SmileDesignSliderTemp;
	
	/**
	 * Set in the constructor before addToGUI runs, so GUI construction already sees the final
	 * mode.
	 */
	public boolean SMILEDESIGN = false;
	public SmileDesignUI m_SmileDesignUI;
	
	private JToggleButton m_GenericImplantButton;
	private JToggleButton m_BoneLevelsButton;
	private JToggleButton m_ToothPartsButton;
	
	private JToggleButton m_SecondOpinionShowAnnotationsButton;
	private JToggleButton m_SecondOpinionSelectAnnotationsButton;
	private JButton m_SecondOpinionTrashButton;	

	private IUndoManagerListener m_UndoManagerListenerAdjustContrastMode;
	private IUndoManagerListener m_UndoManagerListenerCloneBrushMode;
	
	/**
	 * Updated at once by setSelected, while the border colour follows later on the event thread.
	 */
	private boolean m_IsSelected = false;

	private ImageAdjustment m_ImageAdjustmentDlg;

	/**Set the image to selected (border color) or not (border color is set to default)*/
	public void setSelected(boolean flag)
	{
		m_IsSelected = flag;
		
		// In smile design mode only the flag changes and no border is painted.
		if(!SMILEDESIGN)
		{
			// The border change is queued on the Swing event thread so callers on other threads
			// never touch the components directly; the flag itself is already set.
			SwingUtilities.invokeLater(() ->
			{
				if(flag)
				{
					// A selected view gets the LAF blue border colour while keeping the current
					// fill.
					setStudyBorder(LAFConstants.CTA_BLUE, m_StudyBorderFill);
				}
				else
				{
					setStudyBorder(m_StudyBorderColor, m_StudyBorderFill);
				}
			});
		}
	}
	
	/**Is this image view selected?*/
	public boolean isSelected()
	{
		return m_IsSelected;
	}
	
	public STLSplitter getSTLSplitter()
	{
		return m_STLSplitter;
	}

	public MainImageFrame(Frame parentFrame, IImagingProxy imagingProxy, IBaseProxy baseProxy,
			IImgOverviewListener imgOverviewListener, IRxApplication app)
	{
		// Delegates with a null SmileDesignUI, which gives a normal, non smile design frame.
		this(parentFrame, imagingProxy, baseProxy, imgOverviewListener, app, null);
	}

	public MainImageFrame(Frame parentFrame, IImagingProxy imagingProxy, IBaseProxy baseProxy,
			IImgOverviewListener imgOverviewListener, IRxApplication app, SmileDesignUI smileDesignUI)
	{
		super(parentFrame, imagingProxy, baseProxy, imgOverviewListener, app, true, true, false);

		if(smileDesignUI != null)
		{
			m_SmileDesignUI = smileDesignUI;
			
			SMILEDESIGN = true;
		}
		
		/**Add GUI elements*/
		addToGUI();

		if(!SMILEDESIGN)
		{
			// MoveListener is installed on the image panel only outside smile design mode; the
			// same listener is also added to each ImageControl in createImageControl.
			m_MoveListener = new MoveListener();
			m_ImagePanel.addMouseListener(m_MoveListener);
			m_ImagePanel.addMouseMotionListener(m_MoveListener);
		}
	}

	@Override
	protected void initControllers()
	{
		// One DatabaseController is shared by the splitter and the implant controller.
		DatabaseController dbController = new DatabaseController(m_ParentFrame, m_ImagingProxy, m_BaseProxy);
		
		m_STLSplitter = new STLSplitter(dbController);
		
		/**Create the implant action controller*/
		if(m_App.isFeatureLicensed(126) || m_App.isFeatureLicensed(104))
		{
			// Rendering is enabled only when local setting 9 equals 1 and the application also
			// reports rendering as enabled.
			boolean renderingEnabled = (CLocalSettings.getIntVal(9) == 1) && m_App.isRenderingEnabled();

			m_ImplantActionControl = new ImplantActionController(getDialogParent(), dbController, m_App,
					renderingEnabled);

			// add MainImageFrame listener for changes of an Implant Action mode
			m_ImplantActionControl.addModeChangeListener(this);
		}
	}

	@Override
	public void actionModeChangePerformed(ActionStateChangeEvent event)
	{
		int id = event.getID();
		boolean on = event.on();

		// Only events with id 1 are handled and all others are ignored; switching on forces
		// annotations and measurements visible, switching off returns the frame to its default
		// mode.
		if(id == 1)
		{
			if(on)
			{
				m_ShowAnnotations = true;
				setShowAnnotationsMode(true);
				setShowMeasurementsMode(true);
			}
			else
			{
				setDefaultMode();
			}
		}
	}
	
	@Override
	public JPanel getMainPanel()
	{
		return m_MainPanel;
	}

	@Override
	public MoveListener getMoveListener()
	{
		return m_MoveListener;
	}

	@Override
	public ImageControl createImageControl(int row, int col)
	{
		// SMILEDESIGN is passed through so each control is built for the frame's mode.
		ImageControl ctrl = new ImageControl(m_ParentFrame, this, m_SetBorders, m_ShowTitlePanel, row, col, SMILEDESIGN);

		// Implant and STL controllers go only to controls with a title panel, and the implant
		// controller only under the same licence check used when it was created, so a null implant
		// controller is never set.
		if(m_ShowTitlePanel)
		{
			if(m_App.isFeatureLicensed(126) || m_App.isFeatureLicensed(104))
			{
				ctrl.setActionController(m_ImplantActionControl);
			}
			ctrl.setSTLSplitter(m_STLSplitter);
		}

		ctrl.setPaintSelection(m_PaintSelection);
		// The close button is shown only when no study is loaded.
		ctrl.showCloseButton(m_CStudy == null);
		ctrl.setPaintImageDate(m_PaintImageDate);
		ctrl.addMouseListener(m_MoveListener);
		ctrl.setImageControlSlotDraggingAllowed(true);

		// m_MaxRow and m_MaxCol track the largest row and column created so far; after controls at
		// (0,0), (0,1) and (1,0) both are 1.
		m_MaxRow = Math.max(m_MaxRow, row);
		m_MaxCol = Math.max(m_MaxCol, col);

		return ctrl;
	}
	
	public void wsPrint(Frame parent, CPatient cpatient, IDentalRecordServices dentalRecordServices, CUser auser)
	{		
		LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();
		LinkedList<CDecodedImage> images = getViewedImages(openImages);
		// getViewedImages fills openImages and returns the list checked here; an empty or null
		// result shows a warning and nothing is printed.
		if(images != null && !images.isEmpty())
		{
			CDecodedImage cdimage = null;
			// A null cdimage makes the other overload render the entire frame into one image.
			wsPrint(parent, cdimage, cpatient, dentalRecordServices, auser);
		}
		else
		{
			JOptionPane.showMessageDialog(getMainPanel(), "Please open the image(s) to be printed", RxText.L_PRINT, JOptionPane.WARNING_MESSAGE);
		}
	}
	
	public void wsPrint(Frame parent, CDecodedImage cdimage, CPatient cpatient, IDentalRecordServices dentalRecordServices,
			CUser auser)
	{
		// Runs pending finalizers before the large image buffers below are allocated.
		System.runFinalization();
		
		PFDocument document = new PFDocument();
		PFPage page = document.getPrinterPage();
		document.addPage(page);
		PFPageFormat pageFormat = page.getPageFormat();
		PFSize ps = pageFormat.getPageSize();
		PFUnit psh = ps.getHeight();
		PFUnit psw = ps.getWidth();

		LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();
		LinkedList<CDecodedImage> images = getViewedImages(openImages);
		int numImageTypes = CDecodedImage.getNumImageTypes(images);

		boolean landscape = false;
		boolean refreshPageFormat = false;

		// Orientation is decided only when the printer page starts in portrait; a page that is
		// already wider than tall keeps its format. A single image of type 1, or any study,
		// defaults to landscape, then local setting 74 (default 2) overrides: 2 forces landscape,
		// 1 forces portrait, any other value keeps the default.
		if(psh.getUnits() > psw.getUnits()) // portrait page
		{
			boolean panOnly = false;
			if(numImageTypes == 1 && images.size() == 1)
			{
				if(images.getFirst().getImageInfo().getImageType() == 1)
					panOnly = true;
			}

			landscape = panOnly;

			if(!landscape)
			{
				if(m_CStudy != null)
					landscape = true;
			}

			int orientation = CLocalSettings.getIntVal(74, 2);

			if(orientation == 2)
				landscape = true;
			else if(orientation == 1)
				landscape = false;

			if(landscape)
			{
				pageFormat.setPageOrientation(1);
				page.setPageFormat(pageFormat);
				// The format is read back from the page after the orientation change, so the
				// margin edits below apply to the rotated format.
				pageFormat = page.getPageFormat();
			}
		}

		/**Margins*/
		double margin = CLocalSettings.getDoubleValue(72, 10.0);
		// Each margin setting (72 top, 73 bottom, 70 left, 71 right, default 10) is divided by 10
		// to give centimetres, so it is held in millimetres; e.g. 15 becomes 1.5 cm, then
		// converted through points to inches. Zero or negative values leave the printer's margin
		// unchanged.
		if(margin > 0.0)
		{
			PFInchUnit im = new PFInchUnit();
			im.setPoints(new PFCmUnit(margin / 10.0).getPoints());
			pageFormat.setTopMargin(im);
			refreshPageFormat = true;
		}
		margin = CLocalSettings.getDoubleValue(73, 10.0);
		if(margin > 0.0)
		{
			PFInchUnit im = new PFInchUnit();
			im.setPoints(new PFCmUnit(margin / 10.0).getPoints());
			pageFormat.setBottomMargin(im);
			refreshPageFormat = true;
		}
		margin = CLocalSettings.getDoubleValue(70, 10.0);
		if(margin > 0.0)
		{
			PFInchUnit im = new PFInchUnit();
			im.setPoints(new PFCmUnit(margin / 10.0).getPoints());
			pageFormat.setLeftMargin(im);
			refreshPageFormat = true;
		}
		margin = CLocalSettings.getDoubleValue(71, 10.0);
		if(margin > 0.0)
		{
			PFInchUnit im = new PFInchUnit();
			im.setPoints(new PFCmUnit(margin / 10.0).getPoints());
			pageFormat.setRightMargin(im);
			refreshPageFormat = true;
		}
		// The page is updated once after all four margins, and only when at least one changed.
		if(refreshPageFormat)
			page.setPageFormat(pageFormat);

		/**
		 * Name, bd
		 */
		int nameDisplayOrder = RxSettings.getGN(51, 0);
		int pidUsage = RxSettings.getGN(52, 0);

		// The header line is the patient name in the configured order, with birth date and
		// displayed ID appended only when they are non-empty.
		String headerText = cpatient.getName(nameDisplayOrder);
		String birthDate = cpatient.getBirthDate();
		if(birthDate != null && birthDate.length() > 0)
			headerText += ", DoB: " + birthDate;
		String personID = cpatient.getDispID(pidUsage);
		if(personID != null && personID.length() > 0)
			headerText += ", ID: " + personID;

		boolean addRomexisLogo = true;
		// The standard header gets a blank title and the logo; the patient text goes into its own
		// paragraph added after it.
		RomexisHeader.setRomexisHeader(page, " ", addRomexisLogo);
		RomexisHeader.setRomexisFooter(page);

		PFParagraph paragraphName = new PFParagraph();
		paragraphName.setText(headerText);
		page.add(paragraphName);
		PFUnit textHeight = paragraphName.getTextHeight(); // height of one text line
		// The name paragraph spans the full printable width and is one text line high.
		paragraphName.setSize(new PFSize(page.getPrintableAreaSize().getWidth(), textHeight));

		/**Determine image height and width*/
		PFSize pageSize = page.getPrintableAreaSize();
		PFUnit pfwidth = pageSize.getWidth();
		PFUnit pfheight = pageSize.getHeight();
		pfheight = pfheight.substract(textHeight); // reserve space for text header
		double pageWidthInches;
		// Printable width and height are normalised to inches, converting through points when the
		// unit is not already inches, so the scale calculations below compare like with like.
		if(pfwidth instanceof PFInchUnit)
		{
			pageWidthInches = pfwidth.getUnits();
		}
		else
		{
			double points = pfwidth.getPoints();
			PFInchUnit iu = new PFInchUnit();
			iu.setPoints(points);
			pageWidthInches = iu.getUnits();
		}
		double pageHeightInches;
		if(pfheight instanceof PFInchUnit)
		{
			pageHeightInches = pfheight.getUnits();
		}
		else
		{
			double points = pfheight.getPoints();
			PFInchUnit iu = new PFInchUnit();
			iu.setPoints(points);
			pageHeightInches = iu.getUnits();
		}

		boolean printAll = false;
		boolean fromSameDate = true;
		double magnification = 1.0;
		// Magnification applies only when all images are of type 3: local setting 35 (default 100)
		// is a percentage used only above 40, so 150 gives 1.5 while 30 falls back to 1.0.
		if(numImageTypes == 1 && images.getFirst().getImageInfo().getImageType() == 3)
		{
			magnification = CLocalSettings.getIntVal(35, 100);
			if(magnification > 40.0)
				magnification /= 100.0;
			else
				magnification = 1.0;
		}
		// Any positive fitToPage value (setting 76, default 1) allows shrinking to the page and
		// caps enlargement at the page size.
		int fitToPage = CLocalSettings.getIntVal(76, 1);
		double pixelSize_mm;
		// With no image given, the whole frame is rendered into one RGB image on white and wrapped
		// in a copy of the first viewed image's info, so the rest of the method treats it like a
		// single image.
		if(cdimage == null)
		{
			Dimension dim = m_ImagePanel.getSize();
			// The render aspect ratio maps the panel's shape onto the page, (page width / page
			// height) × (panel height / panel width); a study uses the template default instead.
			double aspectRatio = (pageWidthInches / pageHeightInches) * ((double) dim.height / (double) dim.width);
			if(m_CStudy != null)
				aspectRatio = CTemplate.getDefaultAspectRatio();

			fromSameDate = areImagesFromSameDate();
			// The largest pixel size among viewed images sets the physical print size; with mixed
			// image types -1 is passed as the maximum to getFrameAsSingleImage instead.
			pixelSize_mm = getMaxPixelSize_mm();
			double maxPixelSize = pixelSize_mm;
			if(numImageTypes > 1)
			{
				maxPixelSize = -1.0;
			}
			int numHeaderPixels = 0;
			int numFooterPixels = 0;
			int annotationTextHeight = -1;
			// Annotation text height in pixels: pixel size 0.1 mm gives 23, then divided by
			// magnification (1.5 gives 15) so text ends near the same size after scaling; an
			// unknown pixel size uses 16, and anything under 10 is raised to 10.
			if(pixelSize_mm > 0.001)
			{
				annotationTextHeight = (int) (2.3760000000000003 / pixelSize_mm); // mm height of the text
				annotationTextHeight = (int) (annotationTextHeight / magnification); // paint smaller in order to get
																						// comparable sized text after
																						// scaling
			}
			else
			{
				annotationTextHeight = 16;
			}
			if(annotationTextHeight < 10)
			{
				annotationTextHeight = 10;
			}
			
			boolean addCommentAnnotations = true;
			boolean forceRGB = true;
			BufferedImage viewImage = getFrameAsSingleImage(annotationTextHeight, addCommentAnnotations, Color.WHITE, aspectRatio, maxPixelSize,
					numHeaderPixels, numFooterPixels, forceRGB, m_UsePrintCrop, null);

			ImageInfo imageInfo = new ImageInfo(images.getFirst().getImageInfo());
			CImage cimage = new CImage(imageInfo, null);
			cdimage = new CDecodedImage(cimage);
			cdimage.setImage(viewImage);
			printAll = true;
		}
		else
		{
			// A given image keeps its own default pixel size.
			pixelSize_mm = cdimage.getCImage().getDefaultPixelSize_mm();
		}
		// Pixel size in mm is converted via centimetres and points to inches, e.g. 0.1 mm is 0.01
		// cm, about 0.003937 inch.
		PFCmUnit cmunit = new PFCmUnit(pixelSize_mm / 10.0);
		double points = cmunit.getPoints();
		PFInchUnit iu = new PFInchUnit();
		iu.setPoints(points);
		double pixelSizeInches = iu.getUnits(); // pixel size in inches

		BufferedImage image = cdimage.getImage();
		
		double imageWidthI = image.getWidth() * pixelSizeInches; // physical width image
		double imageHeightI = image.getHeight() * pixelSizeInches; // physical height image 
		
		// Enlargement happens only for a single type 3 image that already fits the page with
		// magnification above 1; with fitToPage it is capped at the largest fitting scale, e.g. a
		// 4×3 inch image on an 8×10 inch area allows at most 2.0, so a 2.5 request becomes 2.0.
		if(numImageTypes == 1 && images.getFirst().getImageInfo().getImageType() == 3 && magnification > 1.0 && imageWidthI < pageWidthInches && imageHeightI < pageHeightInches)
		{
			double minScaleX = pageWidthInches / imageWidthI;
			double minScaleY = pageHeightInches / imageHeightI;
			double minScale = Math.min(minScaleX, minScaleY);
			if(fitToPage > 0)
				magnification = Math.min(minScale, magnification);
			
			imageWidthI *= magnification;
			imageHeightI *= magnification;
		}
		
		// An image still larger than the page is shrunk and its pixels rescaled, and the reported
		// scale becomes this factor: a 10×5 inch image on 8×10 inches gives 0.8, printing 8×4 at
		// 80%. Without fitToPage an oversized image keeps its full physical size.
		double scaleX = pageWidthInches / imageWidthI;
		double scaleY = pageHeightInches / imageHeightI;
		double scale = Math.min(scaleX, scaleY);
		
		if(scale < 1.0 && fitToPage > 0)
		{
			imageWidthI *= scale;
			imageHeightI *= scale;
			magnification = scale;
						
			image = ImageTools.scaleImage(image, scale, 3);
			
			System.runFinalization();
		}

		PFImage pfimage = new PFImage();
		pfimage.setBufferedImage(image);
		pfimage.setSize(new PFSize(new PFInchUnit(imageWidthI), new PFInchUnit(imageHeightI)));
		PFPoint imagePos = new PFPoint( //set image coordinates top left corner, centered on the page
				page.getPrintableAreaSize().getWidth().substract(imageWidthI).divide(2.0),
				page.getPrintableAreaSize().getHeight().substract(imageHeightI).divide(2.0));
		pfimage.setPosition(imagePos);

		page.add(pfimage);

		// Magnification is printed as a whole percent with US formatting, truncated toward zero,
		// so 1.5 gives "Scale: 150%" and 0.756 gives 75%.
		String footerText = "Scale: " + String.format(Locale.US, "%d", (int) (magnification * 100)) + "%";
		PFParagraph paragraphFooter = new PFParagraph();
		paragraphFooter.setText(footerText);
		page.add(paragraphFooter);
		textHeight = paragraphFooter.getTextHeight(); // height of one text line
		paragraphFooter.setSize(new PFSize(page.getPrintableAreaSize().getWidth(), textHeight));
		// The scale line sits one text line below the image's bottom edge, aligned with its left
		// side.
		PFUnit textY = imagePos.getY().add(imageHeightI + textHeight.getUnits());
		PFPoint textPos = new PFPoint(imagePos.getX(), textY);
		paragraphFooter.setPosition(textPos);

		// The system print dialog is shown only when setting 75 (default 1) equals 1; the page
		// dialog is never shown.
		boolean showSysDlg = (CLocalSettings.getIntVal(75, 1) == 1);
		document.setDocumentName("Image " + cdimage.getImageID());
		document.showPageDialog(false);
		document.showPrintDialog(showSysDlg);
		int retval = document.printPreview((Frame) SwingUtilities.getRoot(parent));
		// Any preview result other than 2 records a printed-image note when dental record services
		// are given; in the whole-frame case the note refers to the wrapper image built above.
		if(retval != 2)
		{
			if(dentalRecordServices != null)
			{
				dentalRecordServices.insertImagePrintedCaseHistoryNote(cdimage.getCImage(), auser);
			}
		}
	}

	public int getImageCount()
	{
		int count = 0;
		
		// Returns 0 while no image list exists.
		if(m_Images != null)
			count = m_Images.size();
		
		return count;
	}

	/**
	 * Returns the footer string:
	 * <ul>
	 * <li>one image: CImage parameters</li>
	 * <li>all images are from the same date: date and time of the first image</li>
	 * <li>different dates: date range from to</li>
	 * </ul>
	 * */
	private String getFooterString()
	{
		int numDiffImages = getNumDifferentImages();
		boolean fromSameDate = areImagesFromSameDate();
		String footerText = null;

		if(numDiffImages == 1)
		{
			footerText = m_Images.getFirst().getCImage().getImageParamString();
		}
		else
		{
			if(fromSameDate)
				footerText = m_Images.getFirst().getCImage().getImageDateTime();
			else
				footerText = getMinImageDate() + " - " + getMaxImageDate();
		}

		return footerText;
	}
	
	/**Opens the DICOM storage dialog for the viewed images*/
	public void dicomStorage(IRxApplication app, CDicomAe storageAE, String clientAeTitle, CPatient cpatient)
	{
		LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();
		// The return value is ignored here; the filled openImages list is what the dialog
		// receives.
		getViewedImages(openImages);

		if(openImages != null && !openImages.isEmpty())
		{
			DicomStorageDlg dicomStorageDlg = new DicomStorageDlg(app, m_BaseProxy, m_ImagingProxy, m_ImagePanel, cpatient, m_CUser, 
					storageAE, clientAeTitle, openImages, m_CStudy, this);
			dicomStorageDlg.setVisible(true);

			openImages.clear();
			openImages = null;
		}
		else
			JOptionPane.showMessageDialog(getMainPanel(), ResImg.E_DICOM_STORAGE_OPEN_IMAGES, ResImg.L_DICOM_STORAGE,
					JOptionPane.WARNING_MESSAGE);
	}

	protected double getMaxPixelSize_mm()
	{
		LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();
		getViewedImages(openImages);

		// Starting at 0 means no viewed images, or none with a pixel size, yield 0, which wsPrint
		// treats as unknown because it is not above 0.001.
		double max = 0.0;
		for(CDecodedImage cdimage : openImages)
		{
			// Null entries in the viewed list are skipped.
			if(cdimage == null)
				continue;

			double size = cdimage.getCImage().getDefaultPixelSize_mm();
			if(size > max)
				max = size;
		}

		openImages.clear();
		openImages = null;

		return max;
	}

	private boolean areImagesFromSameDate()
	{
		LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();
		getViewedImages(openImages);

		// Every image's date is compared with the first one, stopping at the first mismatch; an
		// empty view counts as not from the same date.
		if(openImages != null && !openImages.isEmpty())
		{
			CDecodedImage firstImage = openImages.getFirst();
			int firstDate = firstImage.getCImage().getImageInfo().getImageDate();
			boolean fromSameDate = true;
			for(CDecodedImage cdimage : openImages)
			{
				int imageDate = cdimage.getCImage().getImageInfo().getImageDate();
				if(imageDate != firstDate)
				{
					fromSameDate = false;
					break;
				}
			}

			openImages.clear();
			openImages = null;

			return fromSameDate;
		}
		else
			return false;
	}
}
