/*
 * Runs a modal import dialog for one image file. The constructor builds the controls, then loads
 * the file: DICOM files load on a background thread, and other files are decoded on the client or,
 * if that fails, by the imaging proxy. The user sets the image type, tooth range, exposure date,
 * orientation, mirroring and an optional free rotate or align crop, and onOK validates,
 * preprocesses and converts the image before saveImage inserts it through the proxy. The static
 * apply-all fields and the shared exposure list carry state from one dialog to the next. cleanUp
 * must run before dispose so the listeners registered on the image control are removed.
 */
package belsatec.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.rmi.MarshalException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.ProgressMonitor;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.logging.log4j.util.Supplier;

import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.UsageTrackingTools;
import belsatec.twainexposure.RxExposureData;
import belsatec.twainexposure.RxExposureTwain;
import belsatec.uikit.DateComboBox;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTable;
import belsatec.uikit.UITools;

import cyrerex.LAFConstants;

import ralradex.interfaces.smiledesign.IImageControlPaintListener;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;

import valroro.pmdicom.DicomAttributeConstructUtil;
import valroro.pmdicom.PMDcmTools;
import valroro.service.DcmImage;
import valroro.types.CWorklistEntry;

import sellemex.iclient.IDicomServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.tools.IpFile;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.RawImage;
import sellemex.types.TransferImage;
import sellemex.melmetra.Annotation;
import sellemex.melmetra.ImageAttrib;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.ImageParam;
import sellemex.melmetra.TemplateImage;

import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.melmetra.Person;
import solmetra.melmetra.User;

/**
 * Dialog state lives in the instance fields below, except the static apply-all values, the
 * apply-all checkbox and the exposure source, which every instance shares.
 */
public class ImageParamDlg extends RxDialog
{
	private static final long serialVersionUID = 3161978L;

	/**
	 * Apply-all values are written by every saveImage call and read back only while
	 * isApplyAllPossible holds, so a batch of imports can reuse the first image's type, teeth,
	 * date, time, rotation and mirroring.
	 */
	private static boolean	m_EnableApplyAll		= false;
	private static int		m_ApplyAllImageType;
	private static int		m_ApplyAllToothMask;
	private static int		m_ApplyAllToothMaskChild;
	private static int		m_ApplyAllImageDate;
	private static int		m_ApplyAllImageTime;
	private static int		m_ApplyAllImageRotation;
	private static int		m_ApplyAllImageMirroring;

	private final IImagingProxy		m_ImagingProxy;
	private final CPatient			m_CPatient;
	private final CUser				m_CUser;
	private final int				m_ClientWsID;
	private CWorklistEntry			m_WorklistEntry;

	private Rectangle m_rectBounds;

	private ImageControl m_ImageControl;

	private JRadioButton[] m_rbImageTypes;
	private int[]			m_ImageTypes;
	private ToothRangePanel	m_ToothRangePanel;
	private JPanel			m_ImageTypePanel;

	private JCheckBox m_MirrorCheckBox;
	private JPanel m_MirrorPanel;
	private OrientationPanel m_OrientationPanel;
	private final TemplateImage m_TemplateImage = new TemplateImage();

	private DateComboBox m_ExpDateCombo;

	private JToggleButton m_RotateButton;
	private JToggleButton m_AlignButton;
	private JButton m_ResetButton;

	/**
	 * Static so the same checkbox, and its ticked state, is reused by each new dialog; create_GUI
	 * creates it lazily and only when apply-all is enabled.
	 */
	private static JCheckBox m_ApplyAllCB;

	private CDecodedImage	m_CDImage;
	private DcmImage		m_DicomImage;
	private boolean			m_IsDicomFile;
	private boolean			m_bConvertToDicom = false;
	private boolean			m_DecodedByClient;
	private boolean			m_Auto;
	private boolean			m_FacePhoto;
	private String			m_ScannerID;
	private double			m_Resolution;
	private boolean			m_TWAINMode;
	private boolean			m_ProScannerMode;
	private boolean			m_XMLFileImported	= false;
	/**
	 * -1 means the caller gave no source orientation, so readImageFile falls back to local setting
	 * 88.
	 */
	private int				m_TWAINSourceOrientation = -1;
	private boolean 		m_bSaveStatus;

	/**
	 * When the first entry has parameter number 9999, the constructor switches on m_ProScannerMode
	 * and saveImage reads selected entries instead of attaching the whole list.
	 */
	private LinkedList<ImageParam>	m_ImageParams	= null;
	private int 					m_nCompressionMode = 0;

	ImageAlignmentTool m_AlignTool = null;
	private IImageControlPaintListener m_ImageControlPaint;

	private JCheckBox m_ShowGrid;
	private JCheckBox m_ShowCrop;
	private ButtonGroup m_AlignRotateGroup;
	private File m_DICOMFile = null;
	private boolean m_bDicomFileAlreadyCompressed = false;		// if loaded file already was compressed

	private IDicomServices m_dicomServices;

	/**
	 * Shared exposure source; when m_inUse is set, create_GUI shows its result list as a table and
	 * onOK consumes the selected entry.
	 */
	public static RxExposureTwain m_exposureTwain = new RxExposureTwain();
	// xray parameters table
	private RxTable<RxExposureData> m_exposureGUITable;

	final private static int DEFAULT_HORIZONTAL_SEPARATOR = 16;

	public ImageParamDlg(Frame frameOwner, String title, File file,
			boolean isDicomFile, IImagingProxy imagingProxy, CPatient cpatient,
			CUser cuser, int clientWsID, boolean auto, boolean facephoto,
			int defaultType, String scannerid, double resolution,
			CWorklistEntry worklistEntry)
	{
		// Delegates with TWAIN off, no image parameters, no source orientation (-1), no DICOM
		// output, compression mode 0 and no DICOM services.
		this(frameOwner, title, file, isDicomFile,
				imagingProxy, cpatient, cuser, clientWsID, auto, facephoto,
				defaultType, scannerid, resolution, worklistEntry, false, null, -1,
				false, 0, null);
	}

	public ImageParamDlg(Frame frameOwner, String title, File file,
			boolean isDicomFile, IImagingProxy imagingProxy, CPatient cpatient,
			CUser cuser, int clientWsID, boolean auto, boolean facephoto,
			int defaultType, String scannerid, double resolution,
			CWorklistEntry worklistEntry, boolean twain,
			LinkedList<ImageParam> imageParams, int twainOrientation, boolean bOutputAsDicom, int nCompressionMode,
			IDicomServices dicomService)
	{
		super(frameOwner, title + " - " + file.getAbsolutePath(), true, false,
				true);
		m_ImagingProxy 	= imagingProxy;
		m_CPatient		= cpatient;
		m_CUser			= cuser;
		m_ClientWsID	= clientWsID;
		m_Auto			= auto;
		m_FacePhoto		= facephoto;
		m_ScannerID		= scannerid;
		m_Resolution	= resolution;
		m_WorklistEntry = worklistEntry;
		m_TWAINMode		= twain;
		m_ImageParams	= imageParams;
		m_TWAINSourceOrientation = twainOrientation;
		m_bConvertToDicom = bOutputAsDicom;
		m_nCompressionMode = nCompressionMode;
		m_dicomServices = dicomService;
		m_ProScannerMode = false;

		// Only the first parameter is inspected; an empty or null list leaves ProScanner mode off.
		if (m_ImageParams != null)
		{
			int size = m_ImageParams.size();
			if (size > 0)
			{
				ImageParam proScanner = m_ImageParams.getFirst();
				if (proScanner.getParamNumber() == 9999)
					m_ProScannerMode = true;
			}
		}

		// The dialog is placed 2 pixels inside the owner frame on every side; an owner at (0,0)
		// sized 1024x768 gives bounds (2,2) sized 1020x764.
		pack();
		m_rectBounds = new Rectangle(frameOwner.getBounds());
		m_rectBounds.width -= 4;
		m_rectBounds.x += 2;
		m_rectBounds.height -= 4;
		m_rectBounds.y += 2;
		m_IsDicomFile = isDicomFile;
		setBounds(m_rectBounds);
		// The controls must exist before setImageType and the file readers run, because both touch
		// the radio buttons, panels and date combo.
		create_GUI();
		// Only types 1 to 5 map to radio buttons; any other default leaves the type unselected.
		if ((defaultType >= 1) && (defaultType <= 5))
			setImageType(defaultType);
		// readDicomFile returns at once and fills m_CDImage on its own thread, while readImageFile
		// finishes decoding before the constructor continues.
		if (m_IsDicomFile) {
			readDicomFile(file);
			m_DICOMFile = file;
		} else
			readImageFile(file);
		// In TWAIN mode the window close button does nothing, so the import ends only through OK
		// or Cancel, where onCancel asks for confirmation.
		if (m_TWAINMode)
			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		setAlwaysOnTop(false);

		// With apply-all active, the type saved by the previous dialog is preselected, overriding
		// defaultType.
		if (isApplyAllPossible()) {
			setImageType(m_ApplyAllImageType);
		}
	}

	public ImageParamDlg(Frame frameOwner, String title, File file,
			boolean isDicomFile, IImagingProxy imagingProxy, CPatient cpatient,
			CUser cuser, int clientWsID, boolean auto)
	{
		// defaultType -1 preselects no type, and resolution -1 means saveImage never sets a pixel
		// size.
		this(frameOwner, title, file, isDicomFile,
				imagingProxy, cpatient, cuser, clientWsID, auto, false, -1,
				null, -1, null);
	}

	public ImageParamDlg(Frame frameOwner, String title, File file,
			boolean isDicomFile, IImagingProxy imagingProxy, CPatient cpatient,
			CUser cuser, int clientWsID, boolean auto, boolean facephoto)
	{
		this(frameOwner, title, file, isDicomFile,
				imagingProxy, cpatient, cuser, clientWsID, auto, facephoto, -1,
				null, -1, null);
	}

	public CDecodedImage getImage()
	{
		return m_CDImage;
	}

	public CPatient getPatient()
	{
		return m_CPatient;
	}

	/**
	 * After this call getImage returns null, so the caller sees no imported image.
	 */
	public void resetImage()
	{
		m_CDImage = null;
		m_DicomImage = null;
	}

	public boolean hasXMLFileBeenImported()
	{
		return m_XMLFileImported;
	}

	/**
	 * Always resets the remembered type to -1, so apply-all stays inactive until the next
	 * saveImage records a new set of values; disabling also unticks the shared checkbox.
	 */
	public static void enableApplyAll(boolean flag) {
		m_EnableApplyAll = flag;
		if (flag == false && m_ApplyAllCB != null) {
			m_ApplyAllCB.setSelected(false);
		}
		m_ApplyAllImageType = -1;
	}

	/**
	 * True only when apply-all is enabled, the shared checkbox exists and is ticked, and an
	 * earlier save recorded a type other than -1.
	 */
	public static boolean isApplyAllPossible() {
		if (m_EnableApplyAll && m_ApplyAllCB != null && m_ApplyAllCB.isSelected()) {
			if (m_ApplyAllImageType != -1) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Parses a local ISO date-time without zone and returns only its time part, so an input with
	 * time 14:05:09 yields "14:05:09"; if parsing fails the stack trace is printed and the current
	 * time is returned.
	 */
	private String getTimeFromISODate(String isoDate) {
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		Date date = new Date();

		try {
			date = df.parse(isoDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);

		df = new SimpleDateFormat("HH:mm:ss");
		return df.format(calendar.getTime());
	}

	/**
	 * Renders one exposure record as a single text line of time, kV, mA and exposure seconds; kv
	 * 70, ma 8 and expTimeMs 125 become the time followed by "70 kV 8 mA 0.125 s", with padding
	 * spaces from the join.
	 */
	private class ExposureDataCellRenderer extends DefaultTableCellRenderer {
		@Override
	    public Component getTableCellRendererComponent
	        (JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	    {
			if (value instanceof RxExposureData) {
				DecimalFormat format = new DecimalFormat("0.#");
				String kV = format.format(((RxExposureData) value).m_pmiiData.kv)+" kV";
				String mA = format.format(((RxExposureData) value).m_pmiiData.ma)+" mA";
				DecimalFormatSymbols symbols = new DecimalFormatSymbols();
				// Seconds always use '.' as the decimal separator, while kV and mA use the default
				// locale's symbols.
				symbols.setDecimalSeparator('.');
				format = new DecimalFormat("0.000", symbols);
				String s =  format.format(((RxExposureData) value).m_pmiiData.expTimeMs/1000.0)+" s";
		    	String time = getTimeFromISODate(((RxExposureData) value).m_pmiiData.timestamp);
				String[] values = {" ",  time, " ", kV, mA, s};
				value = String.join(" ", values);
			}
			return super.getTableCellRendererComponent
                    (table, value, isSelected, hasFocus, row, column);
	    }
	}

    /**
     * Single-column, read-only model that reads the given list directly, so removing an item from
     * the shared exposure list changes the rows without copying.
     */
    private class ListTableModel extends AbstractTableModel {

    	private static final long serialVersionUID = 1L;
        private List<RxExposureData> data;

        public ListTableModel(List<RxExposureData> aData) {
            data = aData;
        }

        @Override
        public int getRowCount() {
            return data.size();
        }

        @Override
        public int getColumnCount() {
            return 1;
        }

        @Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			return data.get(rowIndex);
		}

        @Override
        public String getColumnName(int column) {
            return "Parameters";
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    }

	/**
	 * Builds every control before any image is loaded, so m_CDImage is still null here and the
	 * image reaches the control later through setImageToControl.
	 */
	private void create_GUI()
	{
		boolean bPaintDate = false;
		boolean bThumbnail = false;
		m_ImageControl = new ImageControl(null, null, false, false, 1, 1);
		JPanel inputPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

		JPanel xRayParametersPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		// The exposure table is built only when the shared exposure source is active; otherwise
		// m_exposureGUITable stays null, and onOK reads it only under the same condition.
		if (m_exposureTwain.m_inUse) {
			AbstractTableModel tableModel = new ListTableModel(m_exposureTwain.m_resultList);
			m_exposureGUITable = new RxTable<RxExposureData>(tableModel);
			m_exposureGUITable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

			// Preselecting row 0 makes OK use the first exposure record unless the user picks
			// another.
			if (m_exposureGUITable.getRowCount() > 0)
				m_exposureGUITable.getSelectionModel().setSelectionInterval(0, 0);

			m_exposureGUITable.setDefaultRenderer(Object.class, new ExposureDataCellRenderer());
		    // The header is removed because the table has only one column, whose text the renderer
		    // builds.
		    m_exposureGUITable.setTableHeader(null);
			m_exposureGUITable.m_Black = true;
		    m_exposureGUITable.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
		    m_exposureGUITable.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
			JScrollPane xRayParametersScroll = new JScrollPane(m_exposureGUITable,
					JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		    xRayParametersScroll.getVerticalScrollBar().putClientProperty("Romexis.ScrollBarBlack", Boolean.TRUE );

		    xRayParametersScroll.setBorder(null);
			xRayParametersScroll.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		    xRayParametersScroll.setBorder(javax.swing.BorderFactory.createLineBorder(LAFConstants.GREY4, 1, true));
		    xRayParametersScroll.getViewport().setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		    xRayParametersPanel.add(xRayParametersScroll);
		    xRayParametersPanel.setBorder(BorderFactory.createTitledBorder(ResBase.L_XRAY_PARAMETERS));

		    m_exposureGUITable.setPreferredScrollableViewportSize(m_exposureGUITable.getPreferredSize());
			m_exposureGUITable.setFillsViewportHeight(true);
			// The panel is pinned to 250 pixels wide while keeping the heights its layout
			// computes.
			xRayParametersPanel.setMinimumSize(new Dimension(250, (int)xRayParametersPanel.getMinimumSize().getHeight()));
			xRayParametersPanel.setPreferredSize(new Dimension(250, (int)xRayParametersPanel.getMinimumSize().getHeight()));
			xRayParametersPanel.setMaximumSize(new Dimension(250, (int)xRayParametersPanel.getMaximumSize().getHeight()));
		}

		m_ImageTypePanel = createImageTypePanel();

		JPanel op = createOrientationPanel(false);

		m_ToothRangePanel = new ToothRangePanel(0, 0);
		Dimension toothRangePanelDimension = new Dimension((int) m_ToothRangePanel.getPreferredSize().getWidth() + 20,
				(int) m_ToothRangePanel.getPreferredSize().getHeight() + 20);
		m_ToothRangePanel.setMinimumSize(toothRangePanelDimension);
		m_ToothRangePanel.setPreferredSize(toothRangePanelDimension);
		m_ToothRangePanel.setMaximumSize(toothRangePanelDimension);
		m_ToothRangePanel.setBorder(BorderFactory.createTitledBorder(ResImg.L_TOOTH_NUMBER));
		JComponent cs[] = { m_ImageTypePanel, m_OrientationPanel };
		LayoutTools.makeSameSize(cs, (short) 2);

		JPanel iipanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		iipanel.add(m_ImageTypePanel);

		// The checkbox is added only while apply-all is enabled, and the same static instance is
		// reused so its ticked state carries over.
		if (m_EnableApplyAll) {
			if (m_ApplyAllCB == null) {
				m_ApplyAllCB = new JCheckBox(ResImg.L_APPLY_ALL);
			}
			iipanel.add(m_ApplyAllCB);
		}

		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		m_ShowGrid = new JCheckBox("Grid");
		m_ShowCrop = new JCheckBox("Crop");

		// The rotate, align and reset buttons must exist before createRotateAndCropPanels adds
		// them and before createImageAlignmentTool wires the group.
		createAlignToolButtons();

		// Face photos get only the rotate-and-crop panel; the type, orientation, date and tooth
		// controls are never added, and saveImage and onOK skip reading them.
		if (!m_FacePhoto)
		{
			inputPanel.add(Box.createHorizontalGlue());
			if (m_exposureTwain.m_inUse) {
				inputPanel.add(xRayParametersPanel);
				inputPanel.add(Box.createHorizontalStrut(DEFAULT_HORIZONTAL_SEPARATOR));
			}
			inputPanel.add(Box.createHorizontalStrut(DEFAULT_HORIZONTAL_SEPARATOR));
			inputPanel.add(iipanel);
			inputPanel.add(Box.createHorizontalStrut(DEFAULT_HORIZONTAL_SEPARATOR));
			inputPanel.add(op);
			inputPanel.add(Box.createHorizontalStrut(DEFAULT_HORIZONTAL_SEPARATOR));
			boolean	editable	= true;
			JPanel expDatePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			// The date combo covers 1990 through the current year and starts on today's date.
			m_ExpDateCombo = new DateComboBox(1990, RxTimeTools.getCurrentYear(), editable);
			expDatePanel.add(m_ExpDateCombo);
			m_ExpDateCombo.setDateInt(RxTimeTools.getDateInt());
			expDatePanel.setBorder(BorderFactory
					.createTitledBorder(ResBase.L_EXPOSURE_DATE));
			Dimension dmax = new Dimension(m_ExpDateCombo.getPreferredSize());
			// The maximum width is one third wider than preferred; a preferred width of 120 gives
			// 160.
			dmax.width = 4 * dmax.width / 3;
			m_ExpDateCombo.setMaximumSize(dmax);
			iipanel.add(expDatePanel);
			cs = new JComponent[]{expDatePanel, m_ImageTypePanel};
			LayoutTools.makeSameSize(cs, (short) 1);
			cs = new JComponent[]{expDatePanel, m_MirrorPanel};
			LayoutTools.makeSameSize(cs, (short) 2);

			JPanel toothPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
			toothPanel.add(m_ToothRangePanel);
			toothPanel.add(Box.createVerticalStrut(10));
			JScrollPane panelToothScroll = new JScrollPane(toothPanel);
			panelToothScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
			// Free rotate and crop are offered only for non-DICOM files; for DICOM,
			// m_RotateAndCropLabel is never created.
			if (!m_IsDicomFile)
			{
				panel.setAlignmentX(LEFT_ALIGNMENT);
				panel.setAlignmentY(TOP_ALIGNMENT);
				JPanel cropPanel = createRotateAndCropPanels();

				Dimension cropPanelDimension = new Dimension((int) cropPanel.getPreferredSize().getWidth(),
						(int) cropPanel.getPreferredSize().getHeight());
				cropPanel.setMinimumSize(cropPanelDimension);
				cropPanel.setPreferredSize(cropPanelDimension);
				cropPanel.setMaximumSize(cropPanelDimension);
				cropPanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
				panel.setAlignmentX(LEFT_ALIGNMENT);
				panel.add(cropPanel);
			}
			panel.add(panelToothScroll);
			inputPanel.add(panel);
		}
		else
		{
			if (!m_IsDicomFile)
			{
				JPanel cropPanel = createRotateAndCropPanels();
				inputPanel.add(cropPanel);
			}
		}

		Container contentPane = getContentPane();
		JPanel cp = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		cp.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		cp.add(m_ImageControl);
		contentPane.add(cp);
		JPanel okCancelPanel = createOkCancelPanel();
		okCancelPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
		JPanel panelCentered = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		panelCentered.add(Box.createHorizontalGlue());
		panelCentered.add(inputPanel);
		panelCentered.add(Box.createHorizontalGlue());
		panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.add(panelCentered);
		panel.add(okCancelPanel);
		contentPane.add(panel);
		m_bSaveStatus = true;

		// Created last because it needs m_ImageControl and the m_ShowGrid checkbox; its image
		// starts null and is replaced on each setImageToControl call.
		createImageAlignmentTool();
	}

	protected void createAlignToolButtons() {

		Action action = new AbstractAction(ResImg.L_ROTATE) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Selecting Rotate locks orientation and mirroring and turns on free rotation with
				// crop and no grid; deselecting applies the rotation and crop and then returns the
				// tool to idle.
				if (m_RotateButton.isSelected()) {

					m_OrientationPanel.setReadOnly(true);
					m_MirrorCheckBox.setEnabled(false);
					m_ImageAlignmentTool.enableFreeRotate(true);
					m_ImageAlignmentTool.enableRotateControls(false);
					m_ImageAlignmentTool.setDragEnabled(true);
					m_ImageAlignmentTool.enableCrop(true);
					m_ImageAlignmentTool.enableGrid(false);

					m_RotateAndCropLabel.setText(ResImg.L_IMAGE_ALIGNTOOL_ROTATE_MESSAGE);
					
				} else {
					onApplyRotation();
					disableImageAlignmentTool();
				}
					ImageParamDlg.this.repaint();
			}
		};
		m_RotateButton = new JToggleButton(action);
		UsageTrackingTools.register(m_RotateButton, "ResImg.L_ROTATE", super.getDlgTitle());

		action = new AbstractAction(ResImg.L_ALIGN) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Selecting Align uses rotation controls with the grid instead of free rotation;
				// deselecting first applies the alignment rotation, then the crop, through
				// onApplyAlign.
				if (m_AlignButton.isSelected()) {
					m_OrientationPanel.setReadOnly(true);
					m_MirrorCheckBox.setEnabled(false);
					m_ImageAlignmentTool.enableFreeRotate(false);
					m_ImageAlignmentTool.enableRotateControls(true);
					m_ImageAlignmentTool.setDragEnabled(true);
					m_ImageAlignmentTool.enableGrid(true);
					m_ImageAlignmentTool.enableCrop(true);

					m_RotateAndCropLabel.setText(ResImg.L_IMAGE_ALIGNTOOL_ALIGN_MESSAGE);

				} else {
					onApplyAlign();
					disableImageAlignmentTool();
				}
				ImageParamDlg.this.repaint();
			}

		};
		m_AlignButton = new JToggleButton(action);
		UsageTrackingTools.register(m_AlignButton, "ResImg.L_ALIGN", super.getDlgTitle());

		// Reset discards any pending rotation or crop and reloads the image kept when the file was
		// read.
		action = new AbstractAction(ResImg.L_RESET) {
			@Override
			public void actionPerformed(ActionEvent e) {

				onResetRotation();
				disableImageAlignmentTool();

			}
		};
		m_ResetButton = new JButton(action);
		UsageTrackingTools.register(m_ResetButton, "ResImg.L_RESET", super.getDlgTitle());

		// A plain ButtonGroup ignores setSelected with false, so this override clears the whole
		// group instead, letting a selected toggle be switched off; selection also enables the
		// crop checkbox and the reset button.
		m_AlignRotateGroup = new ButtonGroup() {

			@Override
			public void setSelected(ButtonModel model, boolean selected) {
				if (selected) {
					m_ShowCrop.setEnabled(true);
					m_ResetButton.setEnabled(true);
					super.setSelected(model, selected);
				} else {
					m_ShowCrop.setEnabled(false);
					clearSelection();
				}
			}
		};
		m_AlignRotateGroup.add(m_RotateButton);
		m_AlignRotateGroup.add(m_AlignButton);
	}

	/**
	 * Returns the dialog to normal editing: orientation and mirroring unlocked and every tool mode
	 * off.
	 */
	protected void disableImageAlignmentTool() {
		m_OrientationPanel.setReadOnly(false);
		m_MirrorCheckBox.setEnabled(true);
		if (m_ImageAlignmentTool != null) {
			m_ImageAlignmentTool.enableFreeRotate(false);
			m_ImageAlignmentTool.enableRotateControls(false);
			m_ImageAlignmentTool.setDragEnabled(false);
			m_ImageAlignmentTool.enableCrop(false);
			m_ImageAlignmentTool.enableGrid(false);
		}

		// A single space instead of empty text keeps the label's line height, so the layout does
		// not jump when a message appears.
		m_RotateAndCropLabel.setText(" ");
		m_ShowCrop.setEnabled(false);
	}

	/**
	 * Bakes the tool's rotation and crop into the image, pushes the result back into the control
	 * and tool, then clears the tool's pending rotation so it is not applied twice.
	 */
	protected void onApplyRotation() {
		if (m_ImageAlignmentTool != null && m_CDImage != null && m_ImageControl != null) {
			m_ImageAlignmentTool.enableCrop(true);
			m_ImageAlignmentTool.applyFinalCrop();
			setImageToControl(m_CDImage);
			m_ImageAlignmentTool.resetRotationAndCrop();
			if (m_ImageControl != null) {
				m_ImageControl.repaintFrame();
				repaint();
			}
			m_OrientationPanel.setReadOnly(false);
			m_MirrorCheckBox.setEnabled(true);
			m_ImageAlignmentTool.setDragEnabled(false);
		}
	}

	/**
	 * Same as onApplyRotation, but first applies the align rotation through onRotateImage before
	 * the final crop.
	 */
	protected void onApplyAlign() {
		if (m_ImageAlignmentTool != null && m_CDImage != null) {
			m_ImageAlignmentTool.onRotateImage(true, true, true);
			m_ImageAlignmentTool.enableCrop(true);
			m_ImageAlignmentTool.applyFinalCrop();
			setImageToControl(m_CDImage);
			m_ImageAlignmentTool.resetRotationAndCrop();
			if (m_ImageControl != null) {
				m_ImageControl.repaintFrame();
				repaint();
			}
			m_OrientationPanel.setReadOnly(false);
			m_MirrorCheckBox.setEnabled(true);
			m_ImageAlignmentTool.setDragEnabled(false);
		}
	}

	/**
	 * Restores the pixels from m_LoadedImage, the copy kept by the readers, then regenerates the
	 * display image and deselects both toggles.
	 */
	protected void onResetRotation() {
		if (m_ImageAlignmentTool != null) {
			m_ImageAlignmentTool.resetRotationAndCrop();
			m_ImageAlignmentTool.setDragEnabled(false);
			m_ImageAlignmentTool.enableCrop(false);
			m_ImageAlignmentTool.enableRotateControls(false);
			m_ImageAlignmentTool.enableFreeRotate(false);
			// m_CDImage is used without a null check, so this path relies on an image having been
			// loaded.
			m_CDImage.setImage(m_LoadedImage);
			m_CDImage.resetDisplayImage();
			m_CDImage.regenerateImage();
			m_CDImage.getDisplayImage(false);
			m_RotateButton.setSelected(false);
			m_AlignButton.setSelected(false);
			setImageToControl(m_CDImage);
		}
	}

	/**
	 * Paint hook that draws the alignment tool's overlay on top of the image control at the
	 * control's current scale; scale changes need no handling.
	 */
	private class ImageAlignmentToolListener extends MouseAdapter implements IImageControlPaintListener {

		@Override
		public void imageContolPaint(ImageControlPaintData g) {
			if (m_ImageAlignmentTool != null) {
				m_ImageAlignmentTool.draw(g.g, g.rect, g.scale);
			}
		}

		@Override
		public void imageContolScale(double scale) {
			return;
		}
	}

	ImageAlignmentTool m_ImageAlignmentTool = null;

	/**
	 * The tool's own action event, such as finishing a rotation, runs the same apply-and-disable
	 * sequence as deselecting a toggle and also clears the button group.
	 */
	private void createImageAlignmentTool() {
		m_ImageAlignmentTool = new ImageAlignmentTool(m_ImageControl, m_CDImage);
		m_ImageAlignmentTool.setImageControl(m_ImageControl);
		m_ImageAlignmentTool.enableGrid(m_ShowGrid.isSelected());
		m_ImageAlignmentTool.setDragEnabled(false);
		m_ImageAlignmentTool.enableFreeRotate(true);
		m_ImageAlignmentTool.enableRotateControls(false);
		m_ImageAlignmentTool.addListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onApplyRotation();
				disableImageAlignmentTool();
				m_AlignRotateGroup.clearSelection();
				ImageParamDlg.this.repaint();
			}
		});

		m_ImageControlPaint = new ImageAlignmentToolListener();
		m_ImageControl.createImageControlHandler();
		m_ImageControl.getImageControlHandler().registerPaintListener(m_ImageControlPaint, 0);
		// The same tool object is registered for both mouse and mouse-motion events, so it
		// receives clicks and drags on the image.
		m_ImageControl.getImageControlHandler().registerExternalMouseListener((MouseListener) m_ImageAlignmentTool);
		m_ImageControl.getImageControlHandler().registerExternalMouseListener((MouseMotionListener) m_ImageAlignmentTool);

	}

	/**
	 * Each orientation chosen in the panel rotates and regenerates the decoded image and then
	 * refreshes the display.
	 */
	private class ImgParamListener implements IImageParamListener
	{
		public void orientationChanged(int orientation)
		{
			if (m_CDImage != null)
			{
				m_CDImage.rotateAndRegen(orientation);
				setImageToControl(m_CDImage);
			}
		}
	}

	/**
	 * Updates the control, then gives the tool the same image and rescales it; the handler gets
	 * the control's new image view so mouse coordinates match what is shown.
	 */
	private void setImageToControl(CDecodedImage cdimage)
	{
		m_ImageControl.setImage(m_CDImage, true);
		if (m_ImageAlignmentTool != null) {
			m_ImageAlignmentTool.setImage(cdimage);
			m_ImageAlignmentTool.preScale();
			m_ImageControl.getImageControlHandler().setImageView(m_ImageControl.getImageView());
		}
		m_ImageControl.repaint();
	}

	/**
	 * The orientation panel uses a template image of type 7 starting at 0 degrees; the mirror
	 * checkbox passes 1 or 0 to mirrorAndRegen.
	 */
	private JPanel createOrientationPanel(boolean readOnly)
	{
		int imgSize = 85;
		m_TemplateImage.setImageType(7);
		m_TemplateImage.setOrientation(0);
		m_OrientationPanel = new OrientationPanel(m_TemplateImage, imgSize, new ImgParamListener());
		m_OrientationPanel.setBorder(BorderFactory.createTitledBorder(ResBase.L_ORIENTATION));
		m_MirrorCheckBox = new JCheckBox(ResBase.L_FLIP_HORIZONTALLY, false);
		UsageTrackingTools.register(m_MirrorCheckBox, "ResBase.L_FLIP_HORIZONTALLY", super.getDlgTitle());
		m_MirrorCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (m_CDImage != null)
				{
					// mirrorAndRegen receives the absolute state (1 ticked, 0 not), not a toggle,
					// so repeated clicks stay consistent with the checkbox.
					int mirror = m_MirrorCheckBox.isSelected() ? 1 : 0;
					m_CDImage.mirrorAndRegen(mirror);
					setImageToControl(m_CDImage);
				}
			}
		});
		if (readOnly)
		{
			m_OrientationPanel.setReadOnly(true);
			m_MirrorCheckBox.setEnabled(false);
			m_MirrorCheckBox.setFocusable(false);
		}
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.add(m_OrientationPanel);
		m_MirrorPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_MirrorPanel.add(m_MirrorCheckBox);
		m_MirrorPanel.setBorder(BorderFactory.createTitledBorder(ResBase.L_MIRROR));
		panel.add(m_MirrorPanel);
		JComponent[] components = { m_OrientationPanel, m_MirrorPanel };
		LayoutTools.makeSameSize(components, (short) 1);
		return panel;
	}

	/**
	 * Each radio button's action command holds its type number, 1 to 5, which its handler parses
	 * back.
	 */
	private JPanel createImageTypePanel()
	{
		String labels[] = { RxText.L_PANORAMIC, RxText.L_CEPHALOMETRIC, RxText.L_INTRAORAL, RxText.L_PHOTO, RxText.L_CBCT };
		String names[] = { "RxText.L_PANORAMIC", "RxText.L_CEPHALOMETRIC", "RxText.L_INTRAORAL", "RxText.L_PHOTO", "RxText.L_CBCT" };
		int types[] = { 1, 2, 3, 4, 5 };
		m_ImageTypes = types;
		m_rbImageTypes = new JRadioButton[types.length];
		for (int n = 0; n < types.length; n++)
		{
			Action action = new AbstractAction(labels[n])
			{
				public void actionPerformed(ActionEvent e)
				{
					String strCmd = e.getActionCommand();
					int nType = Integer.parseInt(strCmd);
					onImageTypeChanged(nType);
				}
			};
			action.putValue(Action.ACTION_COMMAND_KEY, Integer.toString(types[n]));
			m_rbImageTypes[n] = new JRadioButton(action);
			UsageTrackingTools.register(m_rbImageTypes[n], names[n], super.getDlgTitle());
			// Top and bottom margins are zeroed to keep the radio list compact.
			Insets insets = m_rbImageTypes[n].getInsets();
			insets.bottom = 0;
			insets.top = 0;
			m_rbImageTypes[n].setMargin(insets);
		}
		// The last button (type 5) is disabled, so the user cannot pick it; setImageType can still
		// select it from DICOM data or apply-all.
		m_rbImageTypes[m_rbImageTypes.length - 1].setEnabled(false);
		return PanelFactory.createRadioButtonPanel(RxText.L_IMAGE_TYPE, m_rbImageTypes);
	}

	/**
	 * Selects the radio button whose type equals the argument; an unknown type leaves the current
	 * selection unchanged.
	 */
	private void setImageType(int type)
	{
		for (int n = 0; n < m_ImageTypes.length; n++)
		{
			if (type == m_ImageTypes[n])
			{
				m_rbImageTypes[n].setSelected(true);
				break;
			}
		}
	}

	public Thread m_ProgressThread = null;
	private JTabbedPane m_RotateAndCropTabs;
    /**
     * Copy of the pixels as first decoded, later replaced by grayscale conversion; onResetRotation
     * restores from it.
     */
    protected BufferedImage m_LoadedImage;
    private JLabel m_RotateAndCropLabel;

	/**
	 * Loads the DICOM file on a new thread under a progress monitor; every field it sets,
	 * including the image, type, teeth and date, becomes valid only when that thread finishes.
	 */
	private void readDicomFile(final File file)
	{
		m_DicomImage = new DcmImage();
		final ProgressMonitor m_ProgressMonitor = new ProgressMonitor(this, ResImg.L_IMPORT_DICOM, ResBase.MSG_READING_DATA, 0, 100);
		m_ProgressThread = new Thread("Import3DThread " + RxTimeTools.getDateTimeString())
		{
			public void run()
			{
				try
				{
					// Zero delays make the progress monitor pop up at once instead of waiting to
					// estimate the duration.
					m_ProgressMonitor.setMillisToDecideToPopup(0);
					m_ProgressMonitor.setMillisToPopup(0);
					m_ProgressMonitor.setProgress(1);
					DcmImage image = m_DicomImage;

					DcmImage.setProgressMonitor(m_ProgressMonitor);

					// loadFile reports whether the file was already compressed; saveImage then
					// reuses the original file bytes instead of writing a new DICOM.
					m_bDicomFileAlreadyCompressed = m_DicomImage.loadFile(file);

					m_CDImage = m_DicomImage.getCDImage();
					
					RawImage rawImage = m_CDImage.getCImage().getRawImage();
					
					if (rawImage != null)
					{
						// A multi-frame image shows its middle frame: 5 frames give (5+1)/2 = 3,
						// and 4 frames give 2.
						int nFrame = (rawImage.getNumFrames() + 1) / 2;
						BufferedImage bimage = rawImage.getFrameAsBufferedImage(nFrame, 16);
						m_CDImage.setImage(bimage);
						m_LoadedImage = createCopy(bimage);
						// For multi-frame data the type, orientation, mirror and tooth controls
						// are disabled or hidden, so the values come from the file's image info.
						for (int n = 0; n < m_rbImageTypes.length; n++)
							m_rbImageTypes[n].setEnabled(false);
						m_MirrorPanel.setVisible(false);
						m_OrientationPanel.setVisible(false);
						m_ImageTypePanel.setVisible(false);
						m_ToothRangePanel.setVisible(false);
					}
					else
					{
						// For image type 8, attribute 1000 is set to the file name if missing, and
						// the dialog is cancelled with return value 0, ending before the display
						// code runs.
						if (m_CDImage != null && m_CDImage.getCImage().getImageType() == 8) {
							if (m_CDImage.getCImage().getAttrib(1000) == null) {
								m_CDImage.getCImage().replaceAttribute(1000, file.getName());
							}
							m_DicomImage.closeProgressMonitor();
							onCancel();
							m_ReturnValue = 0;
							return;
						}

						// If loading left no encoded bytes, the file bytes are attached and
						// decoded here, and m_LoadedImage is kept only when decoding succeeds.
						if (m_CDImage.getCImage().getArrImage() == null)
						{
							// cdimage not decoded
							byte[] arrImage = FileTools.readAsBytes(file);
							m_CDImage.getCImage().setImageArr(arrImage);
							if (m_CDImage.decode())
								m_LoadedImage = createCopy(m_CDImage.getOrigImage());
						}
					}
					setImageToControl(m_CDImage);
					ImageInfo imageInfo = m_CDImage.getImageInfo();
					setImageType(imageInfo.getImageType());
					m_ToothRangePanel.setToothMask(imageInfo.getToothMask());
					// A stored date of 0 or less leaves the combo on today.
					int date = imageInfo.getImageDate();
					if (date > 0)
					{
						m_ExpDateCombo.setDateInt(imageInfo.getImageDate());
					}
				}
				catch (Throwable e)
				{
					RxLogWriter.LOG.catching(e);
					JOptionPane.showMessageDialog(ImageParamDlg.this, ResBase.ERR_FAILED_TO_READ_DICOM_FILE + "\n"
							+ e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
					onCancel();
					return;
				}
				finally
				{
					// Both the local monitor and the one held by DcmImage are closed on every
					// path, including the early return for type 8.
					if (m_ProgressMonitor != null)
						m_ProgressMonitor.close();
					m_DicomImage.closeProgressMonitor();
				}
			}
		};
		m_ProgressThread.start();
	}

	/**
	 * Returns a pixel copy at the source's bit depth so later edits on the decoded image leave it
	 * unchanged; a null input or a failed copy gives null.
	 */
	protected BufferedImage createCopy(BufferedImage image) {
		if (image != null) {
			int bitDepth	= ImageTools.getBitDepth(image);
			BufferedImage copy = ImageTools.copyImageData(image, null, bitDepth);
			if (copy == null) {
				RxLogWriter.LOG.debug("createCopy failed: null");
			} else {
				RxLogWriter.LOG.debug("createCopy ok");
			}
			return copy;
		}
		return null;
	}

	/**
	 * Reads the whole file, derives the format from its name, then decodes on the client or falls
	 * back to the imaging proxy; unreadable files cancel the dialog.
	 */
	private void readImageFile(File file)
	{
		byte[] arrImage = null;
		try
		{
			arrImage = FileTools.readAsBytes(file);
		}
		catch (Throwable ex)
		{
			RxLogWriter.LOG.error(ex);
			if (!m_Auto)
			{
				JOptionPane.showMessageDialog(this, ResBase.ERR_FAILED_TO_READ_FILE + "\n" + ex.getMessage(), getTitle(),
						JOptionPane.ERROR_MESSAGE);
			}
			onCancel();
			return;
		}

		// try to determine image format
		ImageInfo imageInfo = new ImageInfo();
		String strName = file.getName().toLowerCase();
		if (strName.endsWith("tif"))
			imageInfo.setImageFormat("tif");
		else if (strName.endsWith("tiff"))
			imageInfo.setImageFormat("tif");
		else if (strName.endsWith("jpg"))
			imageInfo.setImageFormat("jpg");
		else if (strName.endsWith("jpeg"))
			imageInfo.setImageFormat("jpg");
		else if (strName.endsWith("png"))
			imageInfo.setImageFormat("png");
		else if (strName.endsWith("bmp"))
			imageInfo.setImageFormat("bmp");
		else if (strName.endsWith("dcm"))
			imageInfo.setImageFormat("dcm");
		else
		{
			int i = strName.lastIndexOf('.');
			if (i > 0)
			{
				String extension = strName.substring(i+1);
				imageInfo.setImageFormat(extension);
			}
			else
			{
				imageInfo.setImageFormat("");
			}
		}

		// The byte size is recorded for every format except dcm.
		if (!strName.endsWith("dcm"))
		{
			if(arrImage != null)
				imageInfo.setImageSize(arrImage.length);
		}
		// Subtype 50 marks a ProScanner capture; onOK checks it to choose ProScanner preprocessing
		// and format conversion.
		if (m_ProScannerMode)
			imageInfo.setImageSubType(50);

		m_CDImage = new CDecodedImage(imageInfo, arrImage);
		boolean bResetImageArr = false;
		try
		{
			// Client decoding keeps the encoded bytes (false is passed), because they are later
			// stored or re-encoded.
			if (m_CDImage.decode(bResetImageArr))
			{
				RxLogWriter.LOG.debug("Decoded by client()");
				m_LoadedImage = createCopy(m_CDImage.getOrigImage());
				m_DecodedByClient = true;
			}
		}
		catch (Throwable ex)
		{
			RxLogWriter.LOG.error(ex);
		}
		// Server decoding converts the proxy's transfer image into a BufferedImage and is used
		// only when the client decoder did not succeed.
		if (!m_DecodedByClient)
		{
			try
			{
				TransferImage timage = m_ImagingProxy.readAsTransferImage(arrImage, imageInfo.getImageFormat());
				BufferedImage bimage = timage.getAsBufferedImage();
				m_CDImage.setImage(bimage);
				m_LoadedImage = createCopy(bimage);
				RxLogWriter.LOG.debug("Decoded by server");
			}
			catch (Throwable ex)
			{
				RxLogWriter.LOG.error(ex);
				if (!m_Auto)
				{
					JOptionPane.showMessageDialog(this, ResBase.ERR_FAILED_TO_DECODE_IMAGE + "\n" + ex.getMessage(), "Romexis", JOptionPane.ERROR_MESSAGE);
				}
				RxLogWriter.LOG.debug("Failed to decode " + file.getName());
				// In auto mode a decode failure leaves m_CDImage null, which makes onOK cancel
				// instead of saving.
				if (m_Auto) // we can do nothing more
				{
					m_CDImage = null;
					return;
				}
			}
		}

		// The default rotation comes from local setting 88 unless the TWAIN source gave one; 0, 1
		// and 2 map to 90, 180 and 270 degrees, and any other value leaves the image unrotated.
		if (m_TWAINMode || m_ProScannerMode)
		{
			int defrot = CLocalSettings.getIntVal(88, -1);
			if (m_TWAINSourceOrientation > -1)
				defrot = m_TWAINSourceOrientation;
			if ((defrot >= 0) && (defrot < 3))
			{
				switch (defrot) {
				case 0:
					m_TemplateImage.setOrientation(90);
					break;
				case 1:
					m_TemplateImage.setOrientation(180);
					break;
				case 2:
					m_TemplateImage.setOrientation(270);
					break;
				}

				m_OrientationPanel.setTemplateImage(m_TemplateImage);
				m_CDImage.rotateAndRegen(m_TemplateImage.getOrientation());
			}
		}

		// The image is shown and its copy is taken only if some decoder produced pixels.
		if(m_CDImage.getOrigImage() != null) {
			setImageToControl(m_CDImage);
			m_LoadedImage = createCopy(m_CDImage.getOrigImage());
		}
	}

	/**
	 * Resets the control's mode, then either switches to draw mode 51 with the print crop shown or
	 * hides the crop and removes the last annotation when its ID is 0.
	 */
	private void onCropMode() {

		m_ImageControl.setDefaultMode();

		if(m_RotateButton.isSelected()) {
			m_ImageControl.setDrawMode(51, true);
			m_ImageControl.getImageView().setShowPrintCrop(true);
		} else {
			m_ImageControl.getImageView().setShowPrintCrop(false);
			CDecodedImage cdimage = m_ImageControl.getImageView().getViewImage();
			LinkedList<CAnnotation> cannotations = cdimage.getCImage().getCAnnotations();

			if (cannotations != null && !cannotations.isEmpty()) {
				CAnnotation cann = cannotations.getLast();
				if (cann != null && cann.getAnnotation().getAnnotationID() == 0) {
					cannotations.remove(cann);
				}
			}

			getContentPane().repaint();
		}
	}

	private void onImageTypeChanged(int nType)
	{
	}

	/**
	 * True when the image has no UID (attribute 3) or the user accepts a duplicate; false when
	 * m_CDImage is null, the lookup fails, the user declines, or auto mode finds the UID already
	 * stored.
	 */
	private boolean checkUID()
	{
		if ((m_CDImage != null) && (m_CDImage.getCImage() != null))
		{
			try
			{
				String uid = (String) m_CDImage.getCImage().getStringAttrib(3);
				if ((uid != null) && (uid.length() > 0))
				{
					ImageAttrib attrib = new ImageAttrib();
					attrib.setAttribType(3);
					attrib.setStringValue(uid);
					LinkedList<ImageAttrib> attribs = m_ImagingProxy.selectImageAttrib(attrib);
					if ((attribs != null) && (attribs.size() > 0))
					{
						if (!m_Auto)
						{
							int opt = JOptionPane.showConfirmDialog(this, ResBase.MSG_UID_EXISTS + "\n\nUID: " + uid, getTitle(), JOptionPane.YES_NO_OPTION);
							// JOptionPane's OK_OPTION and YES_OPTION share the value 0, so this
							// test means the user answered Yes.
							if (opt != JOptionPane.OK_OPTION)
							{
								return false;
							}
						}
						else
						{
							// In auto mode a duplicate is not stored again; the existing image ID
							// and the patient ID are recorded on the image info before returning
							// false.
							RxLogWriter.LOG.debug("ImagePramaDlg:checkUID:instance found already in auto import mode");
							m_CDImage.getImageInfo().setImageID(attribs.getFirst().getImageID());
							m_CDImage.getImageInfo().setPatientID(m_CPatient.getPersonID());
							return false;
						}
					}
				}
				return true;
			}
			catch (Throwable e)
			{
				RxLogWriter.LOG.catching(e);
				return false;
			}
		}
		return false;
	}

	/**
	 * Maps the selected radio button to its type number; with nothing selected it shows a message
	 * and returns -1, so callers must treat negative values as "stop".
	 */
	private int getImageType()
	{
		int nIndex = UITools.getSelectedRadioButton(m_rbImageTypes);
		int nType = -1;
		if (nIndex >= 0)
		{
			nType = m_ImageTypes[nIndex];
			return nType;
		}
		JOptionPane.showMessageDialog(this, ResBase.ERR_IMAGE_TYPE_REQUIRED, getTitle(), JOptionPane.PLAIN_MESSAGE);
		return -1;
	}

	/**
	 * Types 1, 2 and 3 count as X-ray; this can show the missing-type message as a side effect.
	 */
	private boolean isXRay()
	{
		int type = getImageType();
		return ((type == 1) || (type == 2) || (type == 3));
	}

	/**
	 * Only non-DICOM X-ray images are checked for RGB data whose channels are all equal.
	 */
	private boolean isReduntantRGB()
	{
		if (!m_IsDicomFile && isXRay())
		{
			return (ImageTools.isReduntantRGB(m_CDImage.getOrigImage()));
		}
		return false;
	}

	/**
	 * Draws the original into an 8-bit gray image, re-encodes it in the current format (locally or
	 * through the proxy, matching who decoded it), and updates the bytes, pixels and m_LoadedImage
	 * so a later reset keeps the gray version.
	 */
	private void convertToGrayscale() throws Exception
	{
		BufferedImage origImage = m_CDImage.getOrigImage();
		int width = origImage.getWidth();
		int height = origImage.getHeight();
		BufferedImage bimage = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = bimage.createGraphics();
		g.drawImage(origImage, 0, 0, null);
		g.dispose();
		ImageInfo imageInfo = m_CDImage.getCImage().getImageInfo();
		String format = imageInfo.getImageFormat();
		byte[] arrImage = null;
		if (m_DecodedByClient)
		{
			arrImage = ImageTools.getImageAsByteArr(bimage, format);
		}
		else
		{
			TransferImage timage = new TransferImage(bimage);
			arrImage = m_ImagingProxy.getAsByteArray(timage, format);
		}
		m_CDImage.getCImage().setImageArr(arrImage);
		m_CDImage.setImage(bimage);
		m_LoadedImage = createCopy(bimage);
	}

	/**
	 * Crops to the last annotation of the view image, mapping its corners from the rotated,
	 * mirrored display back to original pixel coordinates; returns true whether or not a crop was
	 * made, and failures throw.
	 */
	private boolean cropImage() throws Exception
	{
		CDecodedImage cdimage = m_ImageControl.getImageView().getViewImage();
		LinkedList<CAnnotation> cannotations = cdimage.getCImage().getCAnnotations();

		if (cannotations != null && !cannotations.isEmpty()) {
			CAnnotation cann = cannotations.getLast();

			if (cann == null || cann.getAnnotation().getAnnotationID() == 0 || cann.getType() == 51) {
				Annotation ann = cann.getAnnotation();
				Point pt1 = new Point(ann.getX1(), ann.getY1());
				Point pt2 = new Point(ann.getX2(), ann.getY2());

				BufferedImage origImage = cdimage.getOrigImage();
				boolean createCopy = true;
				ImageInfo imageInfo = m_CDImage.getCImage().getImageInfo();
				String format = imageInfo.getImageFormat();

				boolean jpeg16 = format.equals("jpg") && (ImageTools.getBitDepth(origImage) == 16 || ImageTools.getBitDepth(origImage) == 12);

				int angle = imageInfo.getRotationAngle();
				int ow = origImage.getWidth();
				int oh = origImage.getHeight();

				// Mirroring flips x across the displayed width, which is the original height at 90
				// and 270 degrees; at 0 degrees with width 400, x 10 becomes 390.
				if (cdimage.getCImage().isMirrored()) {

					switch (angle) {
					case 90:
						pt1.x = oh - pt1.x;
						pt2.x = oh - pt2.x;
						break;
					case 180:
						pt1.x = ow - pt1.x;
						pt2.x = ow - pt2.x;
						break;
					case 270:
						pt1.x = oh - pt1.x;
						pt2.x = oh - pt2.x;
						break;
					default:
						pt1.x = ow - pt1.x;
						pt2.x = ow - pt2.x;
						break;
					}
				}

				// Rotating by the stored angle and then shifting back into the positive range maps
				// display corners to the original; at 90 degrees with width 400, (10,20) becomes
				// (-20,10) and then (380,10).
				if (angle > 0) {
					AffineTransform at = new AffineTransform();
					at.setToRotation(Math.toRadians(angle));

					double[] source = new double[4];
					double[] dest = new double[4];

					source[0] = pt1.x;
					source[1] = pt1.y;
					source[2] = pt2.x;
					source[3] = pt2.y;

					at.transform(source, 0, dest, 0, 2);

					pt1.x = (int) dest[0];
					pt1.y = (int) dest[1];
					pt2.x = (int) dest[2];
					pt2.y = (int) dest[3];

					switch (angle) {
					case 90:
						pt1.x += ow;
						pt2.x += ow;
						break;
					case 180:
						pt1.x += ow;
						pt2.x += ow;
						pt1.y += oh;
						pt2.y += oh;
						break;
					case 270:
						pt1.y += oh;
						pt2.y += oh;
						break;
					}
				}

				BufferedImage subImage = ImageTools.cropImage(origImage, pt1, pt2, true);

				if (subImage == null)
					throw new Exception("Failed to create subImage");

				// Client-decoded images are re-encoded locally; 12- or 16-bit JPEGs decoded by the
				// server are cropped from the original bytes by the proxy; all others are encoded
				// by the proxy from the cropped pixels.
				byte[] arrImage = null;
				if (m_DecodedByClient)
				{
					arrImage = ImageTools.getImageAsByteArr(subImage, format);
				}
				else if (jpeg16)
				{
					arrImage = m_ImagingProxy.cropImage(m_CDImage.getCImage().getArrImage(), format, pt1.x, pt1.y, pt2.x, pt2.y);
				}
				else
				{
					TransferImage timage = new TransferImage(subImage);
					arrImage = m_ImagingProxy.getAsByteArray(timage, format);
				}
				m_CDImage.getCImage().setImageArr(arrImage);

				// Removing the crop annotation keeps it from being stored or applied again.
				cannotations.remove(cann);

				m_CDImage.setImage(subImage);
				m_ImageControl.resizeContents();
				getContentPane().repaint();
			}
		}
		return true;
	}

	public boolean getSaveStatus()
	{
		return m_bSaveStatus;
	}

	/**
	 * Builds the image's metadata from the dialog, proscanner parameters and apply-all state, then
	 * inserts a new image through ImageTools.insertImage; returns false only when the type is
	 * missing or storing fails, and true when there is no patient.
	 */
	private boolean saveImage()
	{
		if (m_CPatient != null)
		{
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			CImage cimage = m_CDImage.getCImage();
			cimage.resetShapes();
			String proScannerSN = "";
			
			// For ProScanner lists the first entry (number 9999) is skipped; 19 sets an attribute
			// and the scanner ID, 151 gives the serial, 20 is stored as a double, and any other
			// number is ignored; exceptions here are silently dropped.
			if(m_ImageParams != null) {
				
				int size = m_ImageParams.size();
				ImageParam proScanner = m_ImageParams.getFirst();

				if(proScanner.getParamNumber() == 9999) {
					
					try {
						
						Iterator<ImageParam> iter = m_ImageParams.iterator();
						proScanner = iter.next();
						
						while (iter.hasNext()) {
							proScanner = iter.next();
							int number = proScanner.getParamNumber();
							String strValue = proScanner.getStringValue();
							
							if ( number != 20) {
								if (number == 19) {
									cimage.replaceAttribute(number, proScanner.getStringValue());
									m_ScannerID = proScanner.getStringValue();
								} else if (number == 151)
									proScannerSN = proScanner.getStringValue();
							} else {
								cimage.replaceAttribute(number, proScanner.getDoubleValue());
							}
						}
					} catch (Exception e) {}
				} else {
					cimage.setImageParams(m_ImageParams);
				}
			}
			ImageInfo imageInfo = cimage.getImageInfo();
			// A patient ID already on the image info is kept; only 0 is replaced.
			if ((m_CPatient != null) && (imageInfo.getPatientID() == 0))
			{
				imageInfo.setPatientID(m_CPatient.getPerson().getPersonID());
			}
			if (m_CUser != null)
			{
				imageInfo.setUpdatedBy(m_CUser.getPersonID());
				cimage.replaceAttribute(23, m_CUser.getPersonID());
				// An operator already set (1 or more) is kept; the current user fills it in only
				// when missing.
				if (imageInfo.getOperatorID() < 1)
					imageInfo.setOperatorID(m_CUser.getPersonID());
				cimage.replaceAttribute(600, m_CDImage.getWidth());
				cimage.replaceAttribute(601, m_CDImage.getHeight());
			}
			if(m_WorklistEntry != null)
			{
				RxLogWriter.LOG.debug("ImageParamDlg:saveImage:adding worklist information to CImage:" + m_WorklistEntry.getProviderID());
				PMDcmTools.addWorklistInfo(cimage, m_WorklistEntry);
			}
			else
				RxLogWriter.LOG.debug("ImageParamDlg:saveImage:worklist is null");
			PMDcmTools.addWorkstationInfo(cimage);
			int nType = 0;
			// Face photos become type 4 with subtype 10, except images already of type 8, which
			// keep their type while nType stays 0.
			if (m_FacePhoto || (cimage.getImageType() == 8))
			{
				if (cimage.getImageType() != 8) {
					nType = 4;
					imageInfo.setImageType(4);
					imageInfo.setImageSubType(10);
				}
			}
			else
			{
				nType = getImageType();
				if (nType < 0)
				{
					setCursor(Cursor.getDefaultCursor());
					return false;
				}
				imageInfo.setImageType(nType);
			}

			// In vet mode both tooth masks come from the extended mask and are written only when
			// at least one is nonzero; otherwise a nonzero single mask replaces the stored one.
			if(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VET)) {

				int[] mask = m_ToothRangePanel.getToothMaskExt();
				if(mask[0] != 0 || mask[1] != 0) {

				imageInfo.setToothMask(mask[0]);
				imageInfo.setToothMaskChild(mask[1]);
			}

			} else {

				int toothMask = m_ToothRangePanel.getToothMask();
				if (toothMask != 0)
					imageInfo.setToothMask(toothMask);
			}

			if (!m_FacePhoto)
			{
				int date = m_ExpDateCombo.getDateInt();
				if (date > 0)
				{
					imageInfo.setImageDate(date);
				}
			}
			// Missing date and time default to now, so a later apply-all never copies zeros.
			if (imageInfo.getImageDate() == 0)
				imageInfo.setImageDate(RxTimeTools.getDateInt());
			if (imageInfo.getImageTime() == 0)
				imageInfo.setImageTime(RxTimeTools.getTimeInt());
			
			imageInfo.setBitDepth(ImageTools.getBitDepth(m_CDImage.getOrigImage()));
			
			if (imageInfo.getImageSource() == 0)
				imageInfo.setImageSource(3);

			// With apply-all active, every remembered field overrides what the user set in this
			// dialog.
			if (isApplyAllPossible()) {
				imageInfo.setImageType(m_ApplyAllImageType);
				imageInfo.setToothMask(m_ApplyAllToothMask);
				imageInfo.setToothMaskChild(m_ApplyAllToothMaskChild);
				imageInfo.setImageDate(m_ApplyAllImageDate);
				imageInfo.setImageTime(m_ApplyAllImageTime);
				imageInfo.setRotationAngle(m_ApplyAllImageRotation);
				imageInfo.setIsMirrored(m_ApplyAllImageMirroring);
			}

			// The values are recorded after every save, enabled or not, so the next dialog can
			// reuse them.
			m_ApplyAllImageType = imageInfo.getImageType();
			m_ApplyAllToothMask = imageInfo.getToothMask();
			m_ApplyAllToothMaskChild = imageInfo.getToothMaskChild();
			m_ApplyAllImageDate = imageInfo.getImageDate();
			m_ApplyAllImageTime = imageInfo.getImageTime();
			m_ApplyAllImageRotation = imageInfo.getRotationAngle();
			m_ApplyAllImageMirroring = imageInfo.getIsMirrored();

			// A scanner ID sets source 4 with a ProScanner serial and 5 without one, adds it as
			// parameter 500 and, when a serial exists, adds parameter 110 with that serial.
			if (m_ScannerID != null)
			{
				if(!proScannerSN.isEmpty())
				{
					// ProScanner
					imageInfo.setImageSource(4);
				}
				else
					imageInfo.setImageSource(5); // default
				// let's setup sensor serial number here too
				LinkedList<ImageParam> imageParams = cimage.getImageParams();
				if (imageParams == null)
				{
					imageParams = new LinkedList<ImageParam>();
				}
				ImageParam param = new ImageParam();
				param.setParamNumber(500);
				param.setStringValue(m_ScannerID);
				imageParams.add(param);
				
				if(!proScannerSN.isEmpty())
				{
					param = new ImageParam();
					param.setParamNumber(110);
					param.setStringValue("ProScanner S/N:" + proScannerSN);
					imageParams.add(param);
				}
				
				cimage.setImageParams(imageParams);
				RxLogWriter.LOG.debug("ImageParamDlg:saveImage:sensor id string:" + m_ScannerID);
			}
			else
			{
				if (m_TWAINMode)
					imageInfo.setImageSource(5);
			}
			// The resolution is truncated to an integer pixel size, so 38.9 becomes 38, and values
			// up to 0 leave it unset.
			if (m_Resolution > 0)
				imageInfo.setPixelSize((int) m_Resolution);
			try
			{
				// Only images without an ID (0) are inserted; an image that already has an ID is
				// left unchanged and the method still returns true.
				if (m_CDImage.getImageID() == 0)
				{
					boolean returnData = false;
					byte[] arrImage = null;
					boolean bCompressTaskOK = false;
					// The DICOM output path reads the current bytes as TIFF through the proxy,
					// writes a DICOM file with the requested compression mode into the temp
					// directory, and stores that file's bytes.
					if (m_bConvertToDicom) {
						RxLogWriter.LOG.debug("ImageParamDlg::saveImage():storing capture in DICOM format...");

						imageInfo.setImageFormat("dcm");
						// reformat image to DICOM here
						arrImage = cimage.getArrImage();

						String path = System.getProperty("java.io.tmpdir") + "converted.dcm";

						TransferImage ti = m_ImagingProxy.readAsTransferImage(arrImage, "tif");
						BufferedImage bi = ti.getAsBufferedImage();
						CDecodedImage temp = new CDecodedImage(cimage);
						temp.setImage(bi);

						String clientAeTitle = "DUMMY";

						DcmImage.saveImage(clientAeTitle, m_CPatient, temp, false, false, null, path, null, false, false, 1, false, null, null, m_nCompressionMode);
						arrImage = FileTools.readAsBytes(path);

					} else {

						arrImage = cimage.getArrImage();

						int useDICOMCompression = RxSettings.getGN(195, 0);

						// Type 5 with subtype 1 is treated as 3D and excluded from the first DICOM
						// compression branch.
						boolean is3d = false;
						if ((cimage.getImageType() == 5) && (cimage.getImageSubType() == 1))
							is3d = true;

						// With general setting 195 above 0, non-3D DICOM bytes are decoded and
						// rewritten as a compressed DICOM temp file, which is deleted afterwards;
						// if decoding gives no image, the original bytes are kept.
						if (imageInfo.getImageFormat().contains("dcm") && useDICOMCompression > 0 && arrImage !=null && ! is3d)
						{
							// save image as DICOM

							int nCompressionMode = 195;

							String dicomFileName = System.getProperty("java.io.tmpdir") + "converted.dcm";
							String clientAeTitle = "DUMMY";

							TransferImage ti = m_ImagingProxy.readAsTransferImage(arrImage, "dcm");
							BufferedImage bi = ti.getAsBufferedImage();

							CDecodedImage temp = new CDecodedImage(cimage);
							temp.setImage(bi);
                            if (bi !=null) {
                                DcmImage.saveImage(clientAeTitle, m_CPatient, temp, false, false, null, dicomFileName,
                                        null, false, false, 1, false, null, null, nCompressionMode);

                                arrImage = FileTools.readAsBytes(dicomFileName);
                            } else {

                                RxLogWriter.LOG.debug("ImageparamDlg: Could not compress DICOM image");
                            }

							File fileToDelete = new File(dicomFileName);
							if (fileToDelete.exists())
								fileToDelete.delete();

						} else if (imageInfo.getImageFormat().contains("dcm") && useDICOMCompression > 0 && nType == 5
								&& RxSettings.getGN(1400,0) == 0)
						{

							RawImage rawImage = m_CDImage.getCImage().getRawImage();
							BufferedImage bImage = null;
							if (rawImage != null) {
								int nFrame = (rawImage.getNumFrames() + 1) / 2;
								bImage = rawImage.getFrameAsBufferedImage(nFrame, 8);
								bImage = ImageTools.scale16to8(bImage);
							}

							if (bImage != null) {
								bCompressTaskOK = true;
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								ImageIO.write(bImage, "tif", baos);
								baos.flush();
								byte[] imageInByte = baos.toByteArray();
								baos.close();

								cimage.setArrImage(imageInByte);

								if (RxSettings.getGN(1401, 0) == 0) {
									if (m_bDicomFileAlreadyCompressed == false) {
										// store 3D file

										String dicomFileName = System.getProperty("java.io.tmpdir") + "converted.dcm";
										String clientAeTitle = "DUMMY";

										CDecodedImage temp = new CDecodedImage(cimage);

										int nCompressionMode = 195;

										DcmImage.saveImage(clientAeTitle, m_CPatient, temp, false, true, null,
												dicomFileName, null, false, false, 1, false, null, null, nCompressionMode);

										// read DCM file
										arrImage = FileTools.readAsBytes(dicomFileName);
										File fileToDelete = new File(dicomFileName);
										if (fileToDelete.exists())
											fileToDelete.delete();

									} else {

										arrImage = FileTools.readAsBytes(m_DICOMFile.getAbsolutePath());
									}
									if (arrImage == null)
										bCompressTaskOK = false;
								}
							}
						}
					}

					imageInfo.setUpdatedBy(m_CUser.getPersonID());
					RawImage rawImage = m_CDImage.getCImage().getRawImage();
					// Raw frame data is dropped before insertion except for type 5, where its
					// width, height and frame count go into attributes 140 to 142; the raw data is
					// put back after the insert.
					if (nType != 5)
						m_CDImage.getCImage().setRawImage(null);
					else if (rawImage != null) {
						cimage.replaceAttribute(140, rawImage.getWidth());
						cimage.replaceAttribute(141, rawImage.getHeight());
						cimage.replaceAttribute(142, rawImage.getNumFrames());
					}
					if (arrImage != null)
						cimage.getImageInfo().setImageSize(arrImage.length);

					CStudy cstudy = null;// dummy
					// The insert uses no study and asks for no returned image data; the saved
					// record's contents are then merged into the dialog's image.
					CImage savedImage = ImageTools.insertImage(m_ImagingProxy, m_CPatient, cstudy, cimage, arrImage, m_ClientWsID, returnData, m_dicomServices);
					
					cimage = m_CDImage.getCImage();
					cimage.updateContents(savedImage);
					// XML content embedded in the image is applied only when no readable .xml file
					// with the same base name sits next to the loaded DICOM file; after the server
					// update the content data is cleared.
					boolean isOutsideXMLAvailable = false;
					if (m_DICOMFile != null) {
						String name = m_DICOMFile.getName();
						if (name.toLowerCase().endsWith(".dcm")) {
							name = name.substring(0, name.lastIndexOf(".")) + ".xml";
							File xmlFile = new File(m_DICOMFile.getParent() + FileTools.getFileSeparator() + name);
							isOutsideXMLAvailable = (xmlFile.exists() && xmlFile.canRead());
						}
					}

					if (isOutsideXMLAvailable == false && cimage.getContentData() != null && cimage.getContentData().length > 0) {
						DicomAttributeConstructUtil.updateImageFromXMLData(m_ImagingProxy, cimage.getContentData(), cimage, m_CPatient, m_CUser);
						m_XMLFileImported = true;
						cimage = m_ImagingProxy.updateImage(cimage, m_CUser.getUserToken());
						cimage.setContentData(null);
					}
					// The encoded bytes are released once stored, and the display image is
					// regenerated from what remains.
					cimage.resetImageArr();

					// 3D image raw image back to image
					if (rawImage != null)
						cimage.setRawImage(rawImage);

					m_CDImage.regenerateImage();
				}
			}
			catch (Throwable ex)
			{
				String msg = "";
				// A MarshalException adds a hint that the server ran out of memory to the error
				// message.
				if (ex instanceof MarshalException)
				{
					msg = "\n\nPossible Reason: Server Ran Out Of Memory";
				}
				setCursor(Cursor.getDefaultCursor());
				RxLogWriter.LOG.error(ex);
				JOptionPane.showMessageDialog(this, RxText.T_ERR_DB + "\n" + ex.getMessage() + msg, getTitle(), JOptionPane.ERROR_MESSAGE);
				setCursor(Cursor.getDefaultCursor());
				return false;
			}
		}
		setCursor(Cursor.getDefaultCursor());
		return true;
	}

	protected int getHelpCode()
	{
		return 0;
	}

	/**
	 * TWAIN and ProScanner imports ask for confirmation; only an explicit No keeps the dialog
	 * open, so closing the question box (CLOSED_OPTION, -1) still cancels.
	 */
	public void onCancel()
	{
		if (m_TWAINMode && !m_ProScannerMode) {
			int i = JOptionPane.showConfirmDialog(this, ResBase.MSG_CANCEL_TWAIN_IMPORT, ResBase.L_CANCEL_TWAIN_IMPORT, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (i == JOptionPane.NO_OPTION) {
				return;
			}
		} else if (m_ProScannerMode) {
			int i = JOptionPane.showConfirmDialog(this, ResBase.MSG_CANCEL_PROSCANNER_IMPORT, ResBase.L_CANCEL_PROSCANNER_IMPORT, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (i == JOptionPane.NO_OPTION) {
				return;
			}
		}
		cleanUp();
		super.onCancel();
	}

	public void onOK()
	{
		// A null image, such as after a failed auto-mode decode, or a failed UID check cancels the
		// import instead of saving.
		if (m_CDImage == null || !checkUID()) {
			onCancel();
			return;
		}
		// A missing type sets the save status to false and leaves the dialog open for correction.
		if (!m_FacePhoto && !(m_CDImage.getCImage().getImageType() == 8)) {
			int nType = getImageType();
			if (nType < 0) {
				m_bSaveStatus = false;
				return;
			}
		}

		// A rotate or align still in progress is applied before saving, and the recorded image
		// operations are cleared afterwards.
		if ((m_RotateButton != null && m_RotateButton.isSelected()) || (m_AlignButton != null && m_AlignButton.isSelected())) {
			onApplyRotation();
			disableImageAlignmentTool();
			if (m_CDImage.getCImage().getImageOps() != null) {
				m_CDImage.getCImage().getImageOps().clear();
			}
		}

		try
		{
			// Grayscale conversion is optional, offered only for redundant RGB X-rays, and
			// failures are only logged so saving still proceeds.
			if (!m_FacePhoto && isReduntantRGB())
			{
				int ret = JOptionPane.showConfirmDialog(this, ResBase.MSG_CONVERT_TO_GRAYSCALE, getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				if (ret == JOptionPane.YES_OPTION)
				{
					convertToGrayscale();
				}
			}
		}
		catch (Throwable ex)
		{
			RxLogWriter.LOG.debug("Failed to check for redundant RGB or to convert to grayscale\n" + ex);
			RxLogWriter.LOG.catching(ex);
		}

		// The alignment overlay's paint and mouse hooks are removed before saving so it no longer
		// draws on or reacts to the image.
		if (m_ImageControlPaint != null && m_ImageControl.getImageControlHandler() != null) {
			m_ImageControl.getImageControlHandler().unregisterPaintListener(m_ImageControlPaint);
			m_ImageControl.getImageControlHandler().unregisterExternalMouseListener((MouseListener)m_ImageControlPaint);
			m_ImageControl.getImageControlHandler().unregisterExternalMouseListener((MouseMotionListener)m_ImageControlPaint);
		}

		try
		{
			CImage capturedImage = m_CDImage.getCImage();

			int nType = 0;

			if (m_FacePhoto)
			{
				nType = 4;
				capturedImage.getImageInfo().setImageSubType(10);
			}
			else
			{
				nType = getImageType();
			}
			capturedImage.getImageInfo().setImageType(nType);

			// For TWAIN intraoral captures (type 3), subtype 51 is set and the selected exposure
			// record, or the first if none is selected, is written as attributes 11 to 14 and
			// removed from the shared list.
			if (m_TWAINMode) {
				int customSettingsEnabled = 0;
				if (nType == 3) {
					capturedImage.getImageInfo().setImageSubType(51);

					if (m_exposureTwain.m_inUse) {
						int currentSelected = m_exposureGUITable.getSelectedRow();
						if (currentSelected == -1 && m_exposureTwain.m_resultList.size() > 0)
							currentSelected = 0;

						// setup selected values
						if (currentSelected >= 0 && currentSelected < m_exposureTwain.m_resultList.size()) {

							RxExposureData selectedRxExposureData = m_exposureTwain.m_resultList.get(currentSelected);

							DecimalFormat format = new DecimalFormat("0.#");
							String kV = format.format(selectedRxExposureData.m_pmiiData.kv);
							String mA = format.format(selectedRxExposureData.m_pmiiData.ma);

							DecimalFormatSymbols symbols = new DecimalFormatSymbols();
							symbols.setDecimalSeparator('.');
							format = new DecimalFormat("0.000", symbols);

							String s = format.format(selectedRxExposureData.m_pmiiData.expTimeMs / 1000.0);
							// The dose value uses the same three-decimal, dot-separated format as
							// the seconds value.
							String dap = format.format(selectedRxExposureData.m_pmiiData.dap);

							RxLogWriter.LOG.debug((Supplier<Object>) ()
									-> String.format("Formated values to be set to captured image:  %s kV %s mA %s s %s mGy*cm2",
											kV, mA, s, dap));

							capturedImage.replaceAttribute(11, kV);
							capturedImage.replaceAttribute(12, mA);
							capturedImage.replaceAttribute(13, s);
							capturedImage.replaceAttribute(14, dap);

							m_exposureTwain.removeItem(currentSelected);

						} else {
							RxLogWriter.LOG.debug("Exposure values not set while no data available, selected=" + currentSelected);
						}
					}
				}

				// Each X-ray type uses its own general setting to choose between custom
				// preprocessing and its own five default operation numbers.
				if ( nType == 1) { // Panoramic XRAY
					customSettingsEnabled = RxSettings.getGN(1300, 0);
					if (customSettingsEnabled > 0)
						ImageTools.applyCustomPreprocessOps(capturedImage);
					else
						ImageTools.addPreprocessOp(capturedImage, 116, 117, 118, 119, 120);
				} else if (nType == 3) { 	// Intraoral XRAY
					customSettingsEnabled = RxSettings.getGN(1306, 0);
					if (customSettingsEnabled > 0)
						ImageTools.applyCustomPreprocessOps(capturedImage);
					else
						ImageTools.addPreprocessOp(capturedImage, 266, 267, 268, 269, 270);
				} else if (nType == 2) { // Cepalo XRAY
					customSettingsEnabled = RxSettings.getGN(1302, 0);
					if (customSettingsEnabled > 0)
						ImageTools.applyCustomPreprocessOps(capturedImage);
					else
						ImageTools.addPreprocessOp(capturedImage, 131, 132, 133, 134, 135);
				}
			} else if (m_ProScannerMode && nType == 3 && (capturedImage.getImageInfo().getImageSubType() == 50)) { // Intraoral XRAY
				int customSettingsEnabled = 0;
				customSettingsEnabled = RxSettings.getGN(1304, 0);
				if (customSettingsEnabled > 0)
					ImageTools.applyCustomPreprocessOps(capturedImage);
				else
					ImageTools.addPreprocessOp(capturedImage, 226, 227, 228, 229, 230);
			}

			// convert image format here...
			if (m_TWAINMode) {
				int keyFmt = 0, keyComp = 0, keyDepth = 0;
				if (nType == 2) {
					keyFmt = 127;
					keyComp = 128;
					keyDepth = 125;
				} else if (nType == 3) {
					keyFmt = 262;
					keyComp = 263;
					keyDepth = 260;
				} else {
					keyFmt = 112;
					keyComp = 113;
					keyDepth = 110;
				}
				convertImageIfRequired(m_CDImage, keyFmt, keyComp, keyDepth);
			} else if (m_ProScannerMode && nType == 3 && (capturedImage.getImageInfo().getImageSubType() == 50)) {
				int keyFmt = 222;
				int keyComp = 223;
				int keyDepth = 220;
				convertImageIfRequired(m_CDImage, keyFmt, keyComp, keyDepth);
			}

			// A failed save keeps the dialog open and marks the save status false; success runs
			// cleanUp and then disposes.
			if (!saveImage())
			{
				m_bSaveStatus = false;
				return;
			}
		}
		catch (Throwable ex)
		{
			JOptionPane.showMessageDialog(this, "Failed to save the image\n" + ex, getTitle(), JOptionPane.ERROR_MESSAGE);
			m_bSaveStatus = false;
			return;
		}
		cleanUp();
		dispose();
	}

	/**
	 * Stacks the three rotate buttons above the message label in a titled panel; it must be called
	 * after createAlignToolButtons, because it adds those buttons.
	 */
	JPanel createRotateAndCropPanels()
	{
		JPanel panelButtons = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		panelButtons.add(m_RotateButton);
		panelButtons.add(Box.createHorizontalStrut(20));
		panelButtons.add(m_AlignButton);
		panelButtons.add(Box.createHorizontalStrut(20));
		panelButtons.add(m_ResetButton);

		m_RotateAndCropLabel = new JLabel();
		m_RotateAndCropLabel.setText(" ");
		m_RotateAndCropLabel.setVisible(true);

		JPanel panelLabel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		panelLabel.add(Box.createHorizontalStrut(20));
		panelLabel.add(m_RotateAndCropLabel);
		panelLabel.add(Box.createHorizontalStrut(10));
		panelLabel.add(Box.createVerticalGlue());

		JPanel panelStack = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panelStack.add(Box.createVerticalStrut(5));
		panelStack.add(panelButtons);
		panelStack.add(panelLabel);

		JPanel cropPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		cropPanel.add(panelStack);
		cropPanel.setBorder(BorderFactory.createTitledBorder(ResImg.L_ROTATE_AND_CROP_TITLE));

		return cropPanel;
	}

	/**
	 * Opens the dialog for a manual test with a blank user and patient and no imaging proxy.
	 */
	public static void main(String[] args)
	{
		User user = new User();
		CPerson person = new CPerson(new Person(), null, null);
		CUser cuser = new CUser(person, user, null, null);
		CPatient cpatient = new CPatient(person);
		File file = new File("C:\\temp\\io_test.jpg");
		JFrame frame = new JFrame("Import test");
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		Dimension d = new Dimension(800, 800);
		frame.setSize(d);
		frame.setPreferredSize(d);
		frame.pack();
		ImageParamDlg dlg = new ImageParamDlg(frame, "Image import", file, false,
				null, cpatient, cuser, 1, false);
		dlg.setResizable(true);
		dlg.setVisible(true);
	}

	/**
	 * Removes every listener from the image control's handler and releases the alignment tool;
	 * m_ImageControl becomes null, so nothing that displays an image may run afterwards.
	 */
	private void cleanUp()
	{
		if (m_ImageControl != null) {
			ImageControlHandler handler = m_ImageControl.getImageControlHandler();
			if (handler != null) {
				handler.unregisterAll();
			}
		}
		if (m_ImageAlignmentTool != null) {
			m_ImageAlignmentTool.cleanUp();
			m_ImageAlignmentTool = null;
		}
		m_ImageControl = null;
		RxLogWriter.LOG.debug("ImageParamDlg - cleanUp");
	}

	/**
	 * Re-encodes the image when the configured output format differs from the current one, or when
	 * 12- or 16-bit data is configured for another bit depth; afterwards it always decodes and
	 * regenerates the display image, and errors are only logged.
	 */
	private static void convertImageIfRequired(CDecodedImage image, int keyFmt, int keyComp, int keyDepth)
	{
		try
		{
			int ifmt_out = RxSettings.getGN(keyFmt, 0); // 0: to tif; 1: to jpg; 4: to dcm
			short bitDepth_out = (short) RxSettings.getGN(keyDepth, 16); // 12 or
																			// 16
			int ic = RxSettings.getGN(keyComp, -1); // 70-100

			String format_out = "jpg";
			// Quality outside 70 to 100, including the -1 default, becomes 100; 85 stays and is
			// passed as 0.85.
			if(ic < 70 || ic > 100) {
				ic = 100;
			}

			if (ifmt_out == 0) // TIFF
			{
				format_out = "tif";
			}
			else if (ifmt_out == 1) // JPG
			{
				format_out = "jpg";
			} else if (ifmt_out == 4) { // DICOM
				format_out = "dcm";
			}

			boolean need_to_reformat = false;

			int current_bits = image.getBitsPerPixel();
			if ((current_bits == 12 || current_bits == 16) && bitDepth_out != 12 && bitDepth_out != 16) {
				need_to_reformat = true;
			}

			if (ifmt_out == 0
					&& !image.getImageInfo().getImageFormat().equals("tif")) {
				need_to_reformat = true;
				format_out = "tif";
			}

			if (ifmt_out == 1
					&& !image.getImageInfo().getImageFormat().equals("jpg")) {
				need_to_reformat = true;
				format_out = "jpg";
			}

			// A dcm target is written as TIFF here, so the image is re-encoded but not as DICOM.
			if (ifmt_out == 4
					&& !image.getImageInfo().getImageFormat().equals("dcm")) {
				need_to_reformat = true;
				format_out = "tif";
			}

			if (need_to_reformat) {

				// grab dpi information
				int nDPIvalue = 0;
				// DPI comes from the calibration scale in millimetres per pixel; a scale of 0.1
				// gives 25.4 / 0.1 = 254, and no scale gives 0.
				double dCaliScale = image.getCImage().getCalibScale();
				if (dCaliScale > 0.0)
					nDPIvalue = (int) (25.4 / dCaliScale);

				RxLogWriter.LOG.debug("ImageParamDlg:onOK: " +
						"***need to reformat TWAIN image to format '" + format_out + "' "
						+ ifmt_out + ":" + ic + ":" + bitDepth_out + " - "
						+ image.getImageInfo().getImageFormat() + ":" + 100
						+ ":" + current_bits);

				byte[] array = IpFile.writeImageToArray(
						image.getOrigImage(), format_out, (float) ic / 100,
						nDPIvalue);

				image.getCImage().setImageArr(array);
				image.getImageInfo().setImageFormat(format_out);
			}
		}
		catch (Throwable ex)
		{
			RxLogWriter.LOG.debug("ImageParamDlg:onOK:exception when converting image from TWAIN");
			RxLogWriter.LOG.error(ex);
		}

		// regenerate display image
		boolean resetArr = false;
		try {
			image.decode(false);
			image.regenerateImage();
		} catch (Exception e) {
			RxLogWriter.LOG.debug("ImageParamDlg: Cannot process level setting for TWAIN image\r\n");
		}
	}

}
