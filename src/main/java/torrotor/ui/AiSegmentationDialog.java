/*
 * Builds and runs a Swing dialog where the user picks which Smart Tools analyses to run on a 3D
 * volume, optionally attaches upper and lower surface scans, accepts the legal terms, and starts a
 * SegmentationReluJob. Each checkbox is bound two ways to a boolean property of one
 * SegmentationSelectionModel, and property listeners chain dependent options and recompute whether
 * Start is enabled. Showing the dialog first checks the Smart licence and daily quota, then asks
 * the Relu server to start on a shared single-thread executor; cancelling, a failed licence check
 * or a full quota asks it to stop. After Start or Cancel, clean() resets every box and scan so a
 * reused dialog opens empty.
 */
package torrotor.ui;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.TextAttribute;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.res.ui.ResUI;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.LegalNoticeDialog;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.UITools;

import torrotor.module.Img3DModule;
import torrotor.res.ResImg3D;
import torrotor.segmentation.ReluServer;
import torrotor.segmentation.ReluStartResult;
import torrotor.segmentation.SegmentationReluJob;
import torrotor.segmentation.SegmentationSelectionModel;
import torrotor.surfacescan.SurfaceScanSelectionDlg;
import torrotor.tools.UserSettingsTools;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.melmetra.SmartInterfaceLicData;

import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;

@SuppressWarnings("serial")
public class AiSegmentationDialog extends RxDialog {
	/**
	 * Holds the option checkboxes made by createCheckBox, except the two IOS boxes, which are
	 * removed right after creation. Select-all ticks exactly this list, and each entry gets a
	 * Start-status change listener.
	 */
	private ArrayList<JCheckBox> m_selectionItems;
	private JCheckBox m_selectAll;
	private Img3DModule m_Module;
	/**
	 * The upper and lower text fields show the chosen scan's label or file name; their enabled
	 * state doubles as the "a scan is chosen" flag that updateStartButtonStatus reads.
	 */
	JTextField m_upperText = new JTextField();
	JTextField m_lowerText = new JTextField();
	SegmentationSelectionModel m_selectionModel;
	Frame m_owner;
	IRxApplication m_App;
	private JCheckBox m_ToothSegmentationSelection;
	private JCheckBox m_SegmentationIosCrowns;
	private JCheckBox m_iosFitting;
	private JButton m_startButton;
	private JCheckBox m_acceptTerms;
	/**
	 * Static and single-threaded, so every start and stop request from any dialog instance runs
	 * one at a time in submission order; a stop queued after a start runs only once that start
	 * task has returned.
	 */
	private static ExecutorService m_reluStartExecutorService = Executors.newFixedThreadPool(1);
	/**
	 * Static, so the folder of the last browsed scan is remembered for later browses, including
	 * from other instances of this dialog.
	 */
	public static String m_ImportDir = null;
	/**
	 * Both counters stay 0 until setVisible(true) reads the licence data, so the text built during
	 * construction shows 0/0.
	 */
	private int m_DailyQuota;
	private int m_DailyCount;
	private String m_QuotaInfo;
	private JTextArea m_TimeInfo;
	/**
	 * Maps each checkbox to the name of its text constant; collectSelectedCheckBoxesAsCSV turns
	 * the ticked keys into the job's selection string.
	 */
	private Map<JCheckBox, String> m_mapForUsageTracking;

	public AiSegmentationDialog(final IRxApplication app, final Frame owner, String title, boolean modal,
			final Img3DModule module) {
		super(owner, title, modal, true);
		m_selectionItems = new ArrayList<>();
		m_mapForUsageTracking = new HashMap<>();
		m_Module = module;
		m_owner = owner;
		m_App = app;
		// The model must exist before createContentPanel runs, because every checkbox and both
		// scan rows bind to its properties; all options start false and both surfaces start null.
		m_selectionModel = new SegmentationSelectionModel(false, false, false, false, false, false, false, false, false,
				null, null);

		JPanel contentPanel = createContentPanel();
		contentPanel.setOpaque(false);
		m_OutermostPanel.add(contentPanel);

		// pack() after adding the content panel so the dialog size follows the preferred sizes set
		// inside createContentPanel.
		pack();
		validate();
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}

	/**
	 * Creates the content panel.
	 */
	private JPanel createContentPanel() {

		Font font = RomexisLookAndFeel.getFont();

		JLabel infoLabel = new JLabel(ResImg3D.L_SELECT_AI_FUNCTIONS + " ");
		infoLabel.setFont(font.deriveFont(Font.BOLD));
		infoLabel.setOpaque(false);
		infoLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));

		// build all selection possibilities

		/* select all */
		m_selectAll = new JCheckBox(ResImg3D.L_SELECT_ALL_SEGMENTATIONS);
		m_mapForUsageTracking.put(m_selectAll, "ResImg3D.L_SELECT_ALL_SEGMENTATIONS"); // usage tracking
		m_selectAll.setMargin(new Insets(12, m_selectAll.getMargin().left, m_selectAll.getMargin().bottom,
				m_selectAll.getMargin().right));
		// Select-all only ever ticks boxes; unticking it leaves the options as they are. When an
		// option is later unticked, the property listener added in createCheckBox unticks
		// select-all instead.
		m_selectAll.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				boolean selected = ((JCheckBox) e.getSource()).isSelected();
				if (selected)
					m_selectionItems.forEach(c -> c.setSelected(true));
			}
		});

		/* tooth number selection */
		JCheckBox toothNumberSelection = createCheckBox(ResImg3D.L_TOOTH_NUMBER_SELECTION,
				m_selectionModel.toothNumberProperty());
		m_mapForUsageTracking.put(toothNumberSelection, "ResImg3D.L_TOOTH_NUMBER_SELECTION"); // usage tracking
		toothNumberSelection.setMargin(new Insets(14, toothNumberSelection.getMargin().left,
				toothNumberSelection.getMargin().bottom, toothNumberSelection.getMargin().right));

		/* maxilla mandible selection */
		JCheckBox maxillaMandibleSelection = createCheckBox(ResImg3D.L_MAXILLA_MANDIBLE_SELECTION,
				m_selectionModel.maxillaMandibleProperty());
		m_mapForUsageTracking.put(maxillaMandibleSelection, "ResImg3D.L_MAXILLA_MANDIBLE_SELECTION"); // usage tracking
		// Ticking maxilla/mandible also ticks tooth segmentation, whose property listener in turn
		// ticks tooth number, so one click can set three options.
		maxillaMandibleSelection.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				boolean selected = ((JCheckBox) e.getSource()).isSelected();
				if (selected)
					m_ToothSegmentationSelection.setSelected(true);

				updateStartButtonStatus();
			}
		});

		/* skull selection */
		JCheckBox skullSelection = createCheckBox(ResImg3D.L_SKULL_SELECTION, m_selectionModel.skullProperty());
		m_mapForUsageTracking.put(skullSelection, "ResImg3D.L_SKULL_SELECTION"); // usage tracking

		/* tooth segmentation selection */
		m_ToothSegmentationSelection = createCheckBox(ResImg3D.L_TOOTH_SEGMENTATION_SELECTION,
				m_selectionModel.toothSegmentationProperty());
		m_mapForUsageTracking.put(m_ToothSegmentationSelection, "ResImg3D.L_TOOTH_SEGMENTATION_SELECTION"); // usage
																											// tracking

		/* Airways and sinus selection */
		JCheckBox airwaysSinusSelection = createCheckBox(ResImg3D.L_AIRWAYS_SINUS_SELECTION,
				m_selectionModel.airwaysSinusProperty());
		m_mapForUsageTracking.put(airwaysSinusSelection, "ResImg3D.L_AIRWAYS_SINUS_SELECTION"); // usage tracking

		/* Mandibular Nerves Selection */
		JCheckBox mandibularNervesSelection = createCheckBox(ResImg3D.L_MANDIBULAR_NERVES_SELECTION,
				m_selectionModel.mandibularNervesProperty());
		m_mapForUsageTracking.put(mandibularNervesSelection, "ResImg3D.L_MANDIBULAR_NERVES_SELECTION"); // usage
																										// tracking

		/* Soft Tissue Selection */
		JCheckBox softTissueSelection = createCheckBox(ResImg3D.L_SOFT_TISSUE_SELECTION,
				m_selectionModel.softTissueProperty());
		m_mapForUsageTracking.put(softTissueSelection, "ResImg3D.L_SOFT_TISSUE_SELECTION"); // usage tracking

		// linking tooth number and segmentation selection check boxes, so that automatic
		// selection of tooth number in case of selected tooth segementation
		m_selectionModel.toothSegmentationProperty().addListener((ov, oldValue, newValue) -> {
			// Tooth segmentation always brings tooth number along; unticking segmentation leaves
			// tooth number as it is.
			if (newValue)
				toothNumberSelection.setSelected(true);
			updateStartButtonStatus();
		});

		/* Select Upper STL */
		JLabel upperLabel = new JLabel(ResImg3D.L_SELECT_UPPER_STL);
		upperLabel.setFont(font.deriveFont(Font.BOLD));
		upperLabel.setOpaque(false);
		upperLabel.setBorder(BorderFactory.createEmptyBorder(16, 4, 8, 0));

		Dimension selectBoxSize = new Dimension(256, 32); // to have text boxes for the file names be of the same size

		JPanel upperStlRow = new JPanel();
		upperStlRow.setLayout(new BoxLayout(upperStlRow, BoxLayout.X_AXIS));
		upperStlRow.setAlignmentX(LEFT_ALIGNMENT);
		upperStlRow.setAlignmentY(TOP_ALIGNMENT);
		upperStlRow.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
		// Uses getSurfaceModelText even though the model is null at this point, so the field
		// starts with the "no scans selected" label.
		m_upperText.setText(
                getSurfaceModelText(m_selectionModel.getUpperSurfaceModel()));
		m_upperText.setEnabled(false);
		m_upperText.setEditable(false);
		m_upperText.setPreferredSize(selectBoxSize);

		JButton upperBrowseButton = new JButton(RxText.L_BROWSE);
		upperBrowseButton.setMinimumSize(new Dimension(104, 32));
		upperBrowseButton.setPreferredSize(new Dimension(104, 32));
		upperBrowseButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ae) {
				File upperFile = onBrowse();
				if (upperFile != null) {
					// Clearing the surface model first matters: its listener resets the field text
					// to the "no scans" label and unticks IOS fitting. Setting the path afterwards
					// re-enables the field and re-ticks fitting, and the file name written last
					// replaces that label.
					m_selectionModel.upperSurfaceModelProperty().set(null);
					String filePath = upperFile.getPath();
					String fileName = upperFile.getName();
					m_selectionModel.upperSurfacePathProperty().set(filePath);
					m_upperText.setText(fileName);
				}

				updateStartButtonStatus();
			}
		});
		JButton upperSelectButton = new JButton(RxText.L_SELECT);
		upperSelectButton.setMinimumSize(new Dimension(104, 32));
		upperSelectButton.setPreferredSize(new Dimension(104, 32));
		upperSelectButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ae) {
				// onSelect stores the chosen image in the model property, whose listener below
				// writes the field text; the path is then cleared so the model and a browsed file
				// are never both set.
				onSelect(m_upperText, m_selectionModel.upperSurfaceModelProperty());
				if (m_selectionModel.getUpperSurfaceModel() != null) {
					m_selectionModel.upperSurfacePathProperty().set(null);
				}

				updateStartButtonStatus();
			}
		});

		upperStlRow.add(m_upperText);
		upperStlRow.add(Box.createHorizontalStrut(8));
		upperStlRow.add(upperBrowseButton);
		upperStlRow.add(Box.createHorizontalStrut(8));
		upperStlRow.add(upperSelectButton);
		upperStlRow.setLayout(new BoxLayout(upperStlRow, BoxLayout.X_AXIS));

		/* Select Lower STL */
		JLabel lowerLabel = new JLabel(ResImg3D.L_SELECT_LOWER_STL);
		lowerLabel.setFont(font.deriveFont(Font.BOLD));
		lowerLabel.setOpaque(false);
		lowerLabel.setBorder(BorderFactory.createEmptyBorder(16, 4, 8, 0));

		JPanel lowerStlRow = new JPanel();
		lowerStlRow.setLayout(new BoxLayout(lowerStlRow, BoxLayout.X_AXIS));
		lowerStlRow.setAlignmentX(LEFT_ALIGNMENT);
		lowerStlRow.setAlignmentY(TOP_ALIGNMENT);
		lowerStlRow.setBorder(BorderFactory.createEmptyBorder(0, 4, 16, 0));
		m_lowerText.setText(getSurfaceModelText(
                m_selectionModel.getLowerSurfaceModel()));
		m_lowerText.setEnabled(false);
		m_lowerText.setEditable(false);
		m_lowerText.setPreferredSize(selectBoxSize);

		JButton lowerBrowseButton = new JButton(RxText.L_BROWSE);
		lowerBrowseButton.setMinimumSize(new Dimension(104, 32));
		lowerBrowseButton.setPreferredSize(new Dimension(104, 32));
		lowerBrowseButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ae) {
				File lowerFile = onBrowse();
				if (lowerFile != null) {
					m_selectionModel.lowerSurfaceModelProperty().set(null);
					String filePath = lowerFile.getPath();
					String fileName = lowerFile.getName();
					m_selectionModel.lowerSurfacePathProperty().set(filePath);
					m_lowerText.setText(fileName);
				}

				updateStartButtonStatus();
			}
		});
		JButton lowerSelectButton = new JButton(RxText.L_SELECT);
		lowerSelectButton.setMinimumSize(new Dimension(104, 32));
		lowerSelectButton.setPreferredSize(new Dimension(104, 32));
		lowerSelectButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ae) {
				onSelect(m_lowerText, m_selectionModel.lowerSurfaceModelProperty());
				if (m_selectionModel.getLowerSurfaceModel() != null) {
					m_selectionModel.lowerSurfacePathProperty().set(null);
				}

				updateStartButtonStatus();
			}
		});

		lowerStlRow.add(m_lowerText);
		lowerStlRow.add(Box.createHorizontalStrut(8));
		lowerStlRow.add(lowerBrowseButton);
		lowerStlRow.add(Box.createHorizontalStrut(8));
		lowerStlRow.add(lowerSelectButton);
		lowerStlRow.setLayout(new BoxLayout(lowerStlRow, BoxLayout.X_AXIS));

		// add listeners to enable / disable components if no scan is selected
		m_selectionModel.upperSurfaceModelProperty().addListener((ov, oldValue, newValue) -> {
			// A chosen model enables the field and ticks IOS fitting; clearing it does the
			// reverse, so the field's enabled state tracks whether a scan is present.
			m_upperText.setEnabled(newValue != null);
			m_upperText.setText(getSurfaceModelText(newValue));
			m_iosFitting.setSelected(newValue != null);
			updateStartButtonStatus();
		});
		m_selectionModel.upperSurfacePathProperty().addListener((ov, oldValue, newValue) -> {
			m_upperText.setEnabled(newValue != null);
			// A blank or null path counts as no file for IOS fitting, while the field is enabled
			// for any non-null path, even a blank one.
			m_iosFitting.setSelected(newValue != null && !newValue.isBlank());
			updateStartButtonStatus();
		});
		m_selectionModel.lowerSurfaceModelProperty().addListener((ov, oldValue, newValue) -> {
			m_lowerText.setEnabled(newValue != null);
			m_lowerText.setText(getSurfaceModelText(newValue));
			m_iosFitting.setSelected(newValue != null);
			updateStartButtonStatus();
		});
		m_selectionModel.lowerSurfacePathProperty().addListener((ov, oldValue, newValue) -> {
			m_lowerText.setEnabled(newValue != null);
			m_iosFitting.setSelected(newValue != null && !newValue.isBlank());
			updateStartButtonStatus();
		});

		// IOS helper check boxes
		m_iosFitting = createCheckBox(ResImg3D.L_IOS_FITTING_SELECTION, m_selectionModel.iosFittingProperty());
		// Removed from m_selectionItems so select-all does not tick the IOS options and the
		// Start-status change listener added in bulk below skips them.
		m_selectionItems.remove(m_iosFitting);
		m_mapForUsageTracking.put(m_iosFitting, "ResImg3D.L_IOS_FITTING_SELECTION"); // usage tracking

		m_SegmentationIosCrowns = createCheckBox(ResImg3D.L_SEGMENTATION_IOS_CROWNS_SELECTION,
				m_selectionModel.segmentationIosCrownsProperty());
		m_selectionItems.remove(m_SegmentationIosCrowns);
		m_mapForUsageTracking.put(m_SegmentationIosCrowns, "ResImg3D.L_SEGMENTATION_IOS_CROWNS_SELECTION"); // usage
																											// tracking

		m_selectionModel.segmentationIosCrownsProperty().addListener((ov, oldValue, newValue) -> {
			// Crown segmentation needs both IOS fitting and tooth segmentation, so ticking it
			// ticks both; the tooth-segmentation listener then also ticks tooth number.
			if (newValue) {
				m_iosFitting.setSelected(true);
				m_ToothSegmentationSelection.setSelected(true);
			}
			updateStartButtonStatus();
		});

		// Created before its children because the legal link's click handler captures it as the
		// owner of the notice dialog.
		JPanel contentPanel = new JPanel();

		/* I accept Terms */
		m_acceptTerms = new JCheckBox(ResImg3D.L_I_ACCEPT_TERMS);
		m_acceptTerms.setFont(font.deriveFont(14.0f));
		m_acceptTerms.setForeground(LAFConstants.WHITE_TEXT);
		m_acceptTerms.setEnabled(false);
		// Starts disabled; it becomes usable once the notice has been opened, or in setVisible
		// when the terms were accepted before.
		m_acceptTerms.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				updateStartButtonStatus();
			}
		});

		/* License Agreement */
		JLabel linkToLegal = new JLabel(ResImg3D.L_LICENSE_AGREEMENT);
		Font termsFont = RomexisLookAndFeel.getFont();
		@SuppressWarnings("rawtypes")
		Map attributes = termsFont.getAttributes();
		// The map holds the base font's attributes; clearing it means deriveFont changes only
		// underline and colour and keeps the rest of the base font.
		attributes.clear();
		attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
		attributes.put(TextAttribute.FOREGROUND, LAFConstants.CTA_BLUE);
		linkToLegal.setFont(termsFont.deriveFont(attributes));
		linkToLegal.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent me) {
				// Opening the notice is what unlocks the accept checkbox; ticking it is still left
				// to the user.
				new LegalNoticeDialog(contentPanel, m_App).showReluTab();
				// enable checkbox as soon as the terms are shown
				m_acceptTerms.setEnabled(true);
			}
		});

		JPanel legal = new JPanel();
		legal.setBorder(BorderFactory.createEmptyBorder(6, 10, 6, 0));
		legal.setLayout(new BoxLayout(legal, BoxLayout.X_AXIS));
		legal.setAlignmentX(LEFT_ALIGNMENT);
		legal.setOpaque(false);
		legal.add(m_acceptTerms);
		legal.add(linkToLegal);
		legal.add(Box.createHorizontalGlue());

		/* Estimated Time Info */
		m_QuotaInfo = ResImg3D.L_MAY_TAKE_SOME_TIME + System.lineSeparator()
				+ ResImg3D.L_DAILY_SMART_QUOTA_USED + " " + m_DailyCount+"/"+ m_DailyQuota;
		// A non-editable wrapping text area so the two-line quota text fits the fixed 235 by 60
		// info panel; setVisible rewrites its text whenever the dialog is shown or hidden.
		m_TimeInfo = new JTextArea(m_QuotaInfo);
		m_TimeInfo.setEditable(false);
		m_TimeInfo.setLineWrap(true);
		m_TimeInfo.setWrapStyleWord(true);
		m_TimeInfo.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		m_TimeInfo.setFont(font.deriveFont(14.0f));
		m_TimeInfo.setForeground(LAFConstants.WHITE30);
		JLabel infoImage = new JLabel(ResUI.loadIcon("i_settings_primary.png"), SwingConstants.LEFT);

		JPanel infoPanel = new JPanel();
		infoPanel.setPreferredSize(new Dimension(235, 60));
		infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.X_AXIS));
		infoPanel.setAlignmentX(LEFT_ALIGNMENT);
		infoPanel.setOpaque(false);
		infoPanel.add(infoImage);
		infoPanel.add(Box.createHorizontalStrut(8));
		infoPanel.add(m_TimeInfo);
		infoPanel.add(Box.createHorizontalGlue());

		/* Start Button */
		JPanel buttonPanel = new JPanel();
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 14, 0, 0));
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.setAlignmentX(LEFT_ALIGNMENT);
		buttonPanel.setAlignmentY(TOP_ALIGNMENT);
		buttonPanel.setOpaque(false);

		m_startButton = new JButton(ResImg3D.L_START);
		m_startButton.setPreferredSize(new Dimension(104, 32));
		m_startButton.putClientProperty("CYREREX_BLUE_BUTTON", true);
		m_startButton.setEnabled(false);
		// Runs after all option boxes exist, so each one in m_selectionItems re-evaluates Start on
		// every state change.
		m_selectionItems.forEach(x -> x.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				updateStartButtonStatus();
			}
		}));
		m_startButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// When the disclaimer is not skipped, the job starts only if that dialog returns
				// 0; any other return leaves this dialog open with its selections intact.
				RxLogWriter.LOG.debug("Usage tracking: Smart Tools processing started");
				UsageTrackingTools.register(m_startButton, "Smart Tools processing started");

				// setting 1100: skip the disclaimer
				if (UserSettingsTools.getBooleanSetting(1100, m_App)) {
					onOK();
					clean();
				} else {
					ReluDisclaimerDialog disclaimer = new ReluDisclaimerDialog(m_App, m_owner, ResImg3D.L_DISCLAIMER);
					if (disclaimer.getReturnValue() == 0) {
						onOK();
						clean();
					}
				}
			}
		});

		//Closing the Dialog
		addWindowListener(new WindowAdapter() {
			// Fires on dispose, so it is logged after Start as well as after Cancel.
			@Override
			public void windowClosed(WindowEvent e) {
				RxLogWriter.LOG.debug("Usage tracking: Close Smart Tools");
				UsageTrackingTools.registerEventWithDetails("Close", "Smart Tools");
			}
		});

		/* Cancel Button */
		JButton cancelButton = new JButton(RxText.L_CANCEL);
		cancelButton.setPreferredSize(new Dimension(104, 32));
		cancelButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				onCancel();
			}
		});

		buttonPanel.add(infoPanel);
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(Box.createHorizontalStrut(8));
		buttonPanel.add(m_startButton);
		buttonPanel.add(Box.createHorizontalStrut(8));
		buttonPanel.add(cancelButton);

		// build user selection panel
		JPanel selectionPanel = new JPanel();
		selectionPanel.setLayout(new BoxLayout(selectionPanel, BoxLayout.Y_AXIS));
		selectionPanel.setAlignmentX(LEFT_ALIGNMENT);
		selectionPanel.setAlignmentY(TOP_ALIGNMENT);
		selectionPanel.setOpaque(false);
		selectionPanel.add(infoLabel);
		selectionPanel.add(m_selectAll);
		selectionPanel.add(toothNumberSelection);
		selectionPanel.add(m_ToothSegmentationSelection);
		selectionPanel.add(maxillaMandibleSelection);
		selectionPanel.add(skullSelection);
		selectionPanel.add(airwaysSinusSelection);
		selectionPanel.add(mandibularNervesSelection);
		selectionPanel.add(softTissueSelection);
		selectionPanel.add(Box.createVerticalStrut(14));
		selectionPanel.add(m_iosFitting);
		selectionPanel.add(m_SegmentationIosCrowns);
		selectionPanel.add(upperLabel);
		selectionPanel.add(upperStlRow);
		selectionPanel.add(lowerLabel);
		selectionPanel.add(lowerStlRow);
		selectionPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
		// Fixes the panel's current preferred size so later text changes in the scan fields do not
		// grow the layout.
		selectionPanel.setPreferredSize(selectionPanel.getPreferredSize());
		contentPanel.setAlignmentX(LEFT_ALIGNMENT);
		contentPanel.setAlignmentY(TOP_ALIGNMENT);
		contentPanel.setOpaque(false);
		contentPanel.add(selectionPanel);
		contentPanel.add(legal);
		contentPanel.add(buttonPanel);
		contentPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 12));
		// The layout is set after the children are added; BoxLayout lays them out at the next
		// validation, which pack() in the constructor triggers.
		contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
		
		contentPanel.addMouseMotionListener(new MouseMotionAdapter() {

			@Override
			public void mouseMoved(MouseEvent e) {
				// Mouse events arrive from the outer panel, so both the event and the link bounds
				// are compared in screen coordinates; the cursor is only reset when it differs,
				// which avoids a setCursor on every move.
				Rectangle bounds = new Rectangle(linkToLegal.getLocationOnScreen(),linkToLegal.getSize() );
				Cursor cursor = Cursor.getDefaultCursor();
				if(bounds.contains(e.getLocationOnScreen()))
					cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
				if(contentPanel.getCursor() != cursor)
					contentPanel.setCursor(cursor);
			}
			
		});

		return contentPanel;
	}

	/**
	 * Start is enabled only if at least one option is ticked, the terms are accepted, and, when
	 * IOS fitting or crowns is ticked, at least one scan field is enabled. Example: skull plus IOS
	 * fitting with no scan gives false; choosing an upper scan enables its field and, with terms
	 * ticked, gives true.
	 */
	private void updateStartButtonStatus() {
		if (!m_selectionModel.getToothNumber()
				&& !m_selectionModel.getMaxillaMandible()
				&& !m_selectionModel.getSkull()
				&& !m_selectionModel.getToothSegmentation()
				&& !m_selectionModel.getAirwaysSinus()
				&& !m_selectionModel.getMandibularNerves() 
				&& !m_selectionModel.getSoftTissue()
				&& !m_selectionModel.getIosFitting()
				&& !m_selectionModel.getSegmentationIosCrowns())
			m_startButton.setEnabled(false);
		else {
			if (!(m_selectionModel.getIosFitting() || m_selectionModel.getSegmentationIosCrowns()) || (m_upperText.isEnabled() || m_lowerText.isEnabled())) {
				m_startButton.setEnabled(m_acceptTerms.isSelected());
			}else {
				m_startButton.setEnabled(false);
			}
		}
	}
	
	/**
	 * Creates a box whose state is pushed into the given property on every change event, registers
	 * it in m_selectionItems, and returns it for the caller to place and track.
	 */
	private JCheckBox createCheckBox(String label, SimpleBooleanProperty property) {
		JCheckBox checkBox = new JCheckBox(label);
		checkBox.setSelected(property.get());
		checkBox.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// Also listens on the property so that any option turning false unticks
				// select-all, keeping select-all from staying ticked while something is off.
				Boolean isSelected = ((JCheckBox) e.getSource()).isSelected();
				property.set(isSelected);
				property.addListener((ov, oldValue, newValue) -> {
					if (!newValue && m_selectAll.isSelected())
						m_selectAll.setSelected(false);
				});
			}
		});
		m_selectionItems.add(checkBox);

		return checkBox;
	}

	@Override
	protected void onOK() {
		RxLogWriter.LOG.info("toothNumberSelection: " + m_selectionModel.getToothNumber());
		RxLogWriter.LOG.info("maxillaMandibleSelection: " + m_selectionModel.getMaxillaMandible());
		RxLogWriter.LOG.info("skullSelection: " + m_selectionModel.getSkull());
		RxLogWriter.LOG.info("toothSegmentationSelection: " + m_selectionModel.getToothSegmentation());
		RxLogWriter.LOG.info("airwaysSinusSelection: " + m_selectionModel.getAirwaysSinus());
		RxLogWriter.LOG.info("mandibularNervesSelection: " + m_selectionModel.getMandibularNerves());
		RxLogWriter.LOG.info("softTissueSelection: " + m_selectionModel.getSoftTissue());
		RxLogWriter.LOG.info("iosFitting: " + m_selectionModel.getIosFitting());
		RxLogWriter.LOG.info("segmentationIosCrowns: " + m_selectionModel.getSegmentationIosCrowns());
		RxLogWriter.LOG.info("upper: " + m_upperText.getText());
		RxLogWriter.LOG.info("lower: " + m_lowerText.getText());

		if (m_Module.m_App.acquireLicensedFeature(m_Module.m_smartFeature)) {
			try {
				// The job gets the model, the owner frame and the semicolon-joined selection; any
				// exception while starting is logged and not rethrown, so the dialog still closes.
				SegmentationReluJob reluJob = new SegmentationReluJob(m_Module, m_selectionModel, m_owner, collectSelectedCheckBoxesAsCSV());
				reluJob.startJob(m_Module);
				// setting 1101: terms accepted
				UserSettingsTools.setCUserAttribValue(1101, 1, m_App.getCurrentUser(), m_App);
			} catch (Exception e) {
				RxLogWriter.LOG.error("Couldn't start segmentation job", e);
			}

		} else {
			RxLogWriter.LOG.info("Smart daily quota is full");
			JOptionPane.showMessageDialog(m_owner, ResImg3D.ERR_SEGMENTATION_ENGINE_QUOTA_FULL,
					ResImg3D.ERR_SEGMENTATION_ENGINE, JOptionPane.ERROR_MESSAGE);
			// No job runs when the feature cannot be acquired, so the server started in setVisible
			// is asked to stop.
			stopRelu();
		}
		
		m_ReturnValue = 0;
		dispose();
	}

	/**
	 * Resets all boxes and both scan sources, so a reused dialog shows no stale choices; the IOS
	 * boxes are listed separately because they are not in m_selectionItems.
	 */
	protected void clean() {
		m_selectAll.setSelected(false);
		m_acceptTerms.setSelected(false);
		m_iosFitting.setSelected(false);
		m_SegmentationIosCrowns.setSelected(false);
		m_selectionItems.forEach(x -> x.setSelected(false));
		m_selectionModel.upperSurfaceModelProperty().set(null);
		m_selectionModel.upperSurfacePathProperty().set(null);
		m_selectionModel.lowerSurfaceModelProperty().set(null);
		m_selectionModel.lowerSurfacePathProperty().set(null);
		// Set directly because the path listeners never write the text and the property listeners
		// fire only on an actual change, so a field showing a browsed file name would otherwise
		// keep it.
		m_lowerText.setText(ResImg3D.L_NO_SCANS_SELECTED);
		m_upperText.setText(ResImg3D.L_NO_SCANS_SELECTED);
	}

	/**
	 * Stops the server started when the dialog was shown, then resets selections before closing.
	 */
	@Override
	protected void onCancel() {
		stopRelu();
		clean();
		super.onCancel();
	}

	/**
	 * On show, checks the licence before anything else; a missing licence object counts as a
	 * general error. On failure it reports, stops the server, resets and cancels without showing
	 * the dialog. On success it reads the quota and queues the server start without waiting for
	 * it.
	 */
	@Override
    public void setVisible(final boolean flag){
        RxLogWriter.LOG.debug("flag=" + flag);

        // starting Relu when the dialog is shown, not on construction
        if (flag) {
            // check the daily quota
        	 SmartInterfaceLicData smart = m_Module.m_App.getSmartFeatureData(m_Module.m_smartFeature);
        	 SmartInterfaceLicData.ErrorCodes smartError = smart == null ? SmartInterfaceLicData.ErrorCodes.SMART_INT_GENERAL_ERROR : smart.m_errorCode;
 
        	 if (smartError != SmartInterfaceLicData.ErrorCodes.SMART_INT_NO_ERROR) {
        		 // no valid license for the smart tools, stop Relu
                 RxLogWriter.LOG.error("error code=" + smartError);
                 // Zeroed so the quota line reads 0/0 if this instance is shown again later.
                 m_DailyQuota = 0;
                 m_DailyCount = 0;

                 // The count/max detail is only shown for a full quota; smart is non-null here,
                 // because a null licence maps to the general error.
                 if (smartError == SmartInterfaceLicData.ErrorCodes.SMART_INT_QUOTA_FULL) {
                 JOptionPane.showMessageDialog(m_owner, 
                 ResImg3D.ERR_SEGMENTATION_ENGINE_QUOTA_FULL + " " + smart.m_userCount + "/" + smart.m_userMax,
                 ResImg3D.ERR_SEGMENTATION_ENGINE, 
                 JOptionPane.ERROR_MESSAGE);
                 }
                 else {
                 JOptionPane.showMessageDialog(
                 		m_owner, 
                 		ResImg3D.L_LICENSE_ERROR + "\n" +  SmartInterfaceLicData.getErrorString(smartError), 
                 		ResImg3D.ERR_SEGMENTATION_ENGINE, 
                 		JOptionPane.ERROR_MESSAGE);
                 }
                 
                 stopRelu();
                 clean();
                 super.onCancel();
                 // Returning here skips super.setVisible, so the dialog never appears after a
                 // failed check.
                 return;
        	 }
        	 
			m_DailyQuota = smart.m_userMax;
			m_DailyCount = smart.m_userCount;

			// The returned future is discarded; the task only starts the server, and any failure
			// stays inside the executor.
			Callable<ReluStartResult> startReluTask= () -> ReluServer.start(smart==null ? "" : smart.m_extraData);

			m_reluStartExecutorService.submit(startReluTask);
        }

        // update the text box info
		m_QuotaInfo = ResImg3D.L_MAY_TAKE_SOME_TIME + System.lineSeparator()
				+ ResImg3D.L_DAILY_SMART_QUOTA_USED + " " + m_DailyCount+"/"+ m_DailyQuota;
		// Runs for both showing and hiding, so the quota line always reflects the last values
		// read.
		m_TimeInfo.setText(m_QuotaInfo);

		// setting 1101: terms accepted
		if (UserSettingsTools.getBooleanSetting(1101, m_App)) {
			//checkbox "I accept terms" 
			m_acceptTerms.setSelected(true);
			// If acceptance is stored, the box is ticked and enabled at once; otherwise it stays
			// locked until the legal notice is opened.
			m_acceptTerms.setEnabled(true);
		}else {
			m_acceptTerms.setSelected(false);
			m_acceptTerms.setEnabled(false);
		}

		// Called last so the quota text and terms state are set before the dialog appears.
		super.setVisible(flag);
    }
	
	/**
	 * Opens a chooser for STL or PLY files and returns a File for the first chosen path, or null
	 * when nothing is chosen; a choice also stores its folder for the next browse.
	 */
	private File onBrowse() {
		File file = null;

		UsageTrackingTools.register("Fit model browse"); //usage tracking


		RxFileFilter ff = new RxFileFilter(new String[] { "stl", "ply" });

		File importDir = null;
		if (m_ImportDir != null) {
			importDir = new File(m_ImportDir);
		}
		File[] files = UITools.openFileChooser(this, ff, importDir, ResImg3D.L_STLIMPORT, RxText.L_OPEN, false, true, false,
				false, false);
		if (files != null && files.length > 0) {
			UsageTrackingTools.registerEventWithDetails("Fit model browse result", "OK");
			// Only the first file is used even if several come back; its parent folder becomes the
			// start folder for later browses.
			m_ImportDir = files[0].getParent();
			String names = files[0].getAbsolutePath();
			file = new File(names);
		}else {
			UsageTrackingTools.registerEventWithDetails("Fit model browse result", "Cancel");
		}
		return file;
	}

	/**
	 * Shows a scan chooser for the module's current patient; only a return value of 0 writes the
	 * chosen image into the property, and a cancel leaves the current model as it is.
	 */
	private void onSelect(JTextField textField, SimpleObjectProperty<CImage> property) {
		UsageTrackingTools.register("Fit model select"); //usage tracking
		
		SurfaceScanSelectionDlg sssd = new SurfaceScanSelectionDlg(this, this.m_Module.m_ImagingProxy,
				this.m_Module.m_CPatient, true, false, true);
		
		sssd.setPreferredSize(new Dimension(400, 400));
		sssd.setMinimumSize(new Dimension(400, 400));
		sssd.setLocationRelativeTo(this);
		sssd.setVisible(true);
		if (sssd.getReturnValue() == 0) {
			property.set(sssd.getSelectedImage()); 
		}
	}
	
	/**
	 * Builds the field label for a scan: null gives "no scans selected"; otherwise the first
	 * overlay's comment, else attribute 2's text, else the default surface label, plus the scan
	 * date in parentheses when present. Example: comment "Upper jaw" and a date D give "Upper jaw
	 * (D)".
	 */
	private String getSurfaceModelText(CImage surfaceModel) {
		if (surfaceModel == null) {
			return ResImg3D.L_NO_SCANS_SELECTED;
		} else {
			// Create default description.
			String name = ResImg.L_SURFACE_MODEL;
			// Any failure reading the overlay comment is printed and the default name is kept, so
			// the attribute fallback below still runs.
			try {
				// Try to use the CAD/CAM comment
				String commentTextCadCam = ((CSurfaceOverlay) surfaceModel.getCSurfaceOverlays().get(0)).getSurfaceOverlay().getCommentText();
				if ((commentTextCadCam != null) && !(commentTextCadCam.isEmpty())) {
					name = commentTextCadCam;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	
			// A reference check: it holds only while name still points to the default label
			// object, that is, when no overlay comment was taken.
			if (name == ResImg.L_SURFACE_MODEL) {
				try {
					String commentText3D = surfaceModel.getAttrib(2).getStringValue();
	
					if ((commentText3D != null) && !commentText3D.isEmpty()) {
						name = commentText3D;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			String date = "";
			if (surfaceModel.getImageDateTime() != null) {
				date = " (" + surfaceModel.getImageDateTime() + ")";
			}

			return name + date;
		}
	}

	/**
	 * Queued on the same executor as the start, so a stop requested while a start is still running
	 * waits for that start to finish.
	 */
	private void stopRelu() {
		Callable<Void> stopReluTask = () -> {
			ReluServer.stop();
			return null;
		};

		m_reluStartExecutorService.submit(stopReluTask);	
	}

	/**
	 * Gathers the tracking names of all ticked boxes, select-all included, from a HashMap, so the
	 * order in the result is not fixed. Example: tooth number and skull ticked give both constant
	 * names joined by ";", and nothing ticked gives an empty string.
	 */
	private String collectSelectedCheckBoxesAsCSV() {
		ArrayList<String> selectedItemsStringConstants = new ArrayList<>();
		m_mapForUsageTracking.keySet().stream()
		.filter(c -> c.isSelected())
		.map(m_mapForUsageTracking::get)
		.forEach(selectedItemsStringConstants::add);

		String csv = String.join(";", selectedItemsStringConstants);
		RxLogWriter.LOG.debug("Selected checkboxes: " + csv);
		return csv;
	}
}
