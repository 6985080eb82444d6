/*
 * Builds restorations for a CAD/CAM order in a dialog: the user picks teeth or a whole jaw on a
 * painted tooth map, then an indication, a material and a shade, and Add turns that choice into
 * one or more OrderRestoration rows in a table. The selection being built lives in
 * m_currentRestoration, the table rows in m_allCreatedRestorations, and the teeth and bridge
 * points in toothMap and bridgePointsList, which the nested ToothMapView both paints and
 * hit-tests. openDialogWithRestoration must run before each showing, because it reloads the
 * order's restorations, resets tooth states and rebuilds the selection panels. Done adds only the
 * rows created in this session to the order and refreshes the main view, while Cancel drops them.
 * A background thread shows a small popup describing the tooth under a resting mouse cursor.
 */
package torrotor.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.TitledGridBagPanel;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.RxDialog;

import torrotor.res.ResImg3D;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;

import sellemex.cadcam.BridgeIndicator;
import sellemex.cadcam.CadCamOrder;
import sellemex.cadcam.CadCamOrderDefinitions;
import sellemex.cadcam.IOrderMainview;
import sellemex.cadcam.IToothSelector;
import sellemex.cadcam.Indication;
import sellemex.cadcam.Material;
import sellemex.cadcam.OrderRestoration;
import sellemex.cadcam.Shade;
import sellemex.cadcam.ShadeCharacter;
import sellemex.cadcam.Tooth;
import sellemex.iserver.IImagingProxy;
import sellemex.res.ResLibImg;
import sellemex.types.CImplantLib;

/**
 * Passed as the IToothSelector parent to ToothMapView, which hands it on to every Tooth it
 * creates. Its own updateRestorationList satisfies IOrderMainview and rebuilds the table at the
 * bottom of the dialog.
 */
public class CadCamOrderFormAddRes extends RxDialog implements IToothSelector, IOrderMainview
{
	JPanel m_basePanel;
	JPanel m_selectionsPanel;
	JPanel m_innerSelectionsPanel;
	JPanel m_addRestorationAndCommentsPanel;
	TitledGridBagPanel m_DescriptionPanel;
	/**
	 * Table of m_allCreatedRestorations. updateRestorationList replaces it with a new instance
	 * every time it runs, so nothing should keep an old reference to it.
	 */
	CadCamOrderFormRestorationsPanel m_restorationsPanel;
	/**
	 * Comment text for the restoration being built. It is copied into m_currentRestoration on Add,
	 * on OK and on Cancel, and it is cleared after each Add.
	 */
	JTextArea m_description;
	ToothMapView m_toothMapView;
	JPanel m_toothSelectionPanel;
	TitledGridBagPanel m_indicationSelectionPanel;
	TitledGridBagPanel m_materialSelectionPanel;
	TitledGridBagPanel m_shadeSelectionPanel;
	JPanel m_vertRestorationsPanel;
	JLabel m_selectedTeethText;
	// dimensions
	Dimension m_dialogDims = new Dimension(1240, 944);
	/**
	 * Each selection column has an outer size and an inner area of the same width that is 48
	 * pixels shorter (592 against 544).
	 */
	Dimension m_toothSelPanelDims = new Dimension(280, 592);
	Dimension m_toothSelSubPanelDims = new Dimension(280, 544);
	Dimension m_indicationSelectionPanelDims = new Dimension(208, 592);
	Dimension m_indicationSelectionSubPanelDims = new Dimension(208, 544);
	Dimension m_shadeSelectionPanelDims = new Dimension(464, 592);
	Dimension m_shadeSelectionSubPanelDims = new Dimension(464, 544);
	Dimension m_addRestorationButtonPanelDims = new Dimension(464, 112);	
	Dimension m_commentsPanelDims = new Dimension(712, 112);
	Dimension m_commentsTextFieldDims = new Dimension(712, 80);
	Dimension m_restorationPanelDims = new Dimension(952, 120);
	Dimension m_cancelReadyButtonPanelDims = new Dimension(260, 120);
	Dimension m_TextAreaSize = new Dimension(800, 70);
	Dimension m_CharButtonDim = new Dimension(104, 32);
	/**
	 * 176 pixels wide (160 + 16). Both the indication buttons and the material buttons use it, so
	 * the two columns line up.
	 */
	Dimension m_IndicationButtonDim = new Dimension(160+16, 32);
	Dimension m_ShadeButtonDim = new Dimension (80, 24);
	Dimension m_addRestorationButtonDim = new Dimension(144, 32);
	Dimension m_readyButtonDim = new Dimension(104, 32);
	/**
	 * The restoration being built from the current tooth selection. setSelectedTooth,
	 * setSelectedJaw and deselectToothFromOrder create it on first use, and Add sets it back to
	 * null. While it is null, the indication, material and shade buttons do nothing.
	 */
	OrderRestoration m_currentRestoration;
	/**
	 * When non-null, OK copies the current values into this object instead of adding rows, and
	 * setSelectedIndication keeps Add disabled. openDialogWithRestoration always sets it to null.
	 */
	OrderRestoration m_originalRestoration;
	/**
	 * The order's existing restorations, each marked old, followed by the ones added in this
	 * session. OK adds to the order only the entries that are not old, which keeps an entry from
	 * being added twice.
	 */
	List<OrderRestoration> m_allCreatedRestorations;
	CadCamOrder m_Order;
	/**
	 * Copied from the development-environment flag. When true, teeth and bridge points can be
	 * dragged and a click on empty space logs the layout.
	 */
	boolean m_editTeethViewMode = false;
	IOrderMainview m_mainOrderDialog;
	/**
	 * Arrays.asList wraps the static array, so these are the shared Indication objects. Their
	 * selected flags and button references persist across dialog instances.
	 */
	List<Indication> indications;
	List<Material> defMaterials;
	/**
	 * Maps each shade to its {column, row} cell in the shade grid. openDialogWithRestoration
	 * rebuilds it with fresh Shade objects.
	 */
	HashMap<Shade, Integer[]> defShades;
	/**
	 * Tooth number to Tooth. It is filled once by ToothMapView.createToothMap, and every
	 * selection, paint and popup step reads from it.
	 */
	HashMap<Integer, Tooth> toothMap;
	/**
	 * Rebuilt by createBridgePointsList. Where the order already stores an indicator for the same
	 * tooth pair, that stored object is reused, so its linked state shows on the map.
	 */
	ArrayList<BridgeIndicator> bridgePointsList; // same as BridgeIndicatorLocationMap but with additional info
	/**
	 * True only when a restoration is being edited at open. While it is set, clicks on teeth and
	 * jaw buttons are ignored.
	 */
	boolean m_editExistingMode;
	JButton m_charButton;
    AbstractButton m_addButton;
	
	/**
	 * Besides enabling edit mode, this makes paint draw an outline around every bridge point, not
	 * only the coloured ones.
	 */
	boolean m_devEnv = false;
	static final String ADD_RESTORATION_TITLE = ResImg3D.L_ADD_RESTORATION_TO_ORDER;
	static final String EDIT_RESTORATION_TITLE = ResImg3D.L_EDIT_RESTORATION;

	IImagingProxy m_ImagingProxy;
	
	/**
	 * Set to the dialog itself and used as the parent of the confirmation dialogs.
	 */
	RxDialog m_owner;
	Color m_indicationBorderColor = new Color(16,32,39,138);
	
	BasicStroke m_onePixelStroke = new BasicStroke(1f);
	
	/**
	 * Last tooth summary and last indication name. They are joined into the usage-tracking text on
	 * Add and stay null until first set, which gives "null-null".
	 */
	String m_toothSelection;
	String m_indicationName;

	/**
	 * Shared material prototypes. Their selected flags and buttons are changed in place by this
	 * dialog.
	 */
	public static Material[] defaultMaterials = { new Material(ResImg3D.L_CERAMICS), 
			new Material(ResImg3D.L_GLASS_CERAMICS),
            new Material(ResImg3D.L_ZIRCONIA),
            new Material(ResImg3D.L_COMPOSITES),
            new Material(ResImg3D.L_PMMA),
            new Material(ResImg3D.L_NP_METAL),
            new Material(ResImg3D.L_P_METAL),
            new Material(ResImg3D.L_CRCO),
            new Material(ResImg3D.L_TITANIUM)
    };

	/**
	 * Array order is the order of the indication buttons. setSelectedIndication matches entries by
	 * id, so ids must stay unique or two buttons would be marked selected together.
	 */
	public static Indication[] defaultIndications = {
			new Indication(1, ResImg3D.L_CROWN, new Color(201,20,192), "i_lab_crown.png", 12),
            new Indication(2, ResImg3D.L_COPING, new Color(227,112,220), "i_lab_coping.png", 4),
            new Indication(5, ResImg3D.L_PONTIC, new Color(208,60,72), "i_lab_pontic.png", 12),
            new Indication(6, ResImg3D.L_TEMPORARY, new Color(255,116,33), "i_lab_temporary.png", 12),
            new Indication(9, ResImg3D.L_BRIDGE, new Color(13,201,29), "i_lab_bridge.png", 13),
            new Indication(3, ResImg3D.L_INLAY_ONLAY, new Color(2,95,13), "i_lab_inlay_onlay.png", 12),
            new Indication(4, ResImg3D.L_VENEER, new Color(9,134,156), "i_lab_veneer.png", 12),
            new Indication(13, ResImg3D.L_IMPLANT_CROWN, new Color(201,201,0), "i_lab_implant_crown.png", 12),
            new Indication(7, ResImg3D.L_ABUTMENT, new Color(7,85,182), "i_lab_abutment.png", 6),
            new Indication(10, ResImg3D.L_IMPLANT_GUIDE, new Color(17,218,203), "i_lab_guide.png", 16),
            new Indication(11, ResImg3D.L_ALIGNER, new Color(92,51,221), "i_lab_aligner.png", 16),
            new Indication(12, ResImg3D.L_DENTURE, new Color(193, 193, 193), "i_lab_prosthetic.png", 24),
            new Indication(8, ResImg3D.L_3D_PRINTED_MODEL, new Color(92,156,252), "i_lab_3D_printed_model.png", 16)
		};

	/**
	 * Constructor.
	 * 
	 * @param owner
	 * @param mainOrderDialog
	 * @param imagingProxy
	 * @param order
	 */
	public CadCamOrderFormAddRes(RxDialog owner, IOrderMainview mainOrderDialog, IImagingProxy imagingProxy, CadCamOrder order) {
		// The title starts in add mode; openDialogWithRestoration sets it again each time the
		// dialog opens.
		super(owner, ADD_RESTORATION_TITLE, true, true);

		// Kept as a field so the anonymous listeners can parent their option dialogs without
		// CadCamOrderFormAddRes.this.
		m_owner = this;
		m_devEnv  = RxProperties.getBoolProperty( RxProperties.KEY_B_IS_DEV_ENV );
		// In a development environment the tooth map starts in layout-edit mode.
		m_editTeethViewMode = m_devEnv;

		m_mainOrderDialog = mainOrderDialog;
		m_Order = order;
		m_ImagingProxy = imagingProxy;
		// These lists must exist before createGUI, because the selection panels iterate them to
		// create their buttons.
		indications = Arrays.asList(defaultIndications);
		defMaterials = Arrays.asList(defaultMaterials);
		defShades = CadCamOrderDefinitions.defShades;
		// Created before createGUI because the ToothMapView constructor, reached from createGUI,
		// fills it through createToothMap.
		toothMap = new HashMap<Integer, Tooth>();

		// Also needed before createGUI, since createRestorationsAndButtonsPanel hands this same
		// list to the table.
		m_allCreatedRestorations = new ArrayList<>();

		// Builds every panel and button and wires the OK, Cancel and Add listeners. m_addButton
		// and m_charButton exist only after this call.
		createGUI();

		// Auto-size dialog and center.
		getContentPane().setMinimumSize(m_dialogDims);
		// Minimum, maximum, current and preferred size are all set to one value so pack() produces
		// exactly 1240 by 944.
		getContentPane().setMaximumSize(m_dialogDims);
		getContentPane().setSize(m_dialogDims);
		getContentPane().setPreferredSize(m_dialogDims);
		pack();
		validate();
		setLocationRelativeTo(owner);
	}

	/**
	 * Opens this dialog.
	 * 
	 * @param addGeneralEmptyRestoration whether the dialog is shown and the jaw buttons are always drawn
	 */
	public void openDialogWithRestoration(boolean addGeneralEmptyRestoration) {
		
		// Reloaded from the order on each open, so rows added in an earlier session but never
		// confirmed with OK are gone.
		m_allCreatedRestorations.clear();
		m_allCreatedRestorations.addAll(m_Order.getRestorations());
		
		// Marking every loaded restoration as old keeps the OK handler from adding it to the order
		// again.
		for (OrderRestoration order : m_allCreatedRestorations ) {
			order.setOld(true);
		}

		// The table gets the list itself, not a copy, so later changes to the list show after the
		// next rebuild.
		m_restorationsPanel.setRestorations(m_allCreatedRestorations);
		// Binds the row-removal callback to the current table instance.
		addListenersToRestorationsPanel();
		updateRestorationList();
		// Both are cleared, so every open starts with nothing selected and with Add enabled until
		// setSelectedIndication runs.
		m_originalRestoration = null;
		m_currentRestoration = null;
		List<Tooth> currentTeeth = null;
		Indication currentIndication = null;
		if (m_currentRestoration != null) {
			currentTeeth = m_currentRestoration.getSelectedTeeth();
			currentIndication = m_currentRestoration.getSelectedIndication();

			// set title
			String msg = currentTeeth.stream()
			        .map(t -> t.getToothNumberInCurrentSystem())
			        .collect(Collectors.joining(","));
			setTitle(EDIT_RESTORATION_TITLE + " - " + ResImg3D.L_TOOTH + " " + msg + " - " + currentIndication.getIndicationName() );
			m_addButton.setEnabled(false);
			m_ButtonOK.setEnabled(true);
		} else {	
			setTitle(ADD_RESTORATION_TITLE);
            m_addButton.setEnabled(true);
		}
		
		// The same flag decides whether both jaw buttons are always painted and, at the end of
		// this method, whether the dialog is shown.
		m_toothMapView.setDrawJawButtonsAlways(addGeneralEmptyRestoration);
		
		m_selectedTeethText.setText(" ");
		// Every tooth is reset to state 1 with no indications. Teeth named in the order's
		// restorations then get those indications back, and they move to state 3 unless the
		// indication requires a half-jaw selection. For example, a tooth in one restoration with a
		// non-half-jaw indication ends in state 3 with one indication, while a tooth covered only
		// by a half-jaw restoration stays in state 1 with that indication.
		Iterator<Tooth> toothIterator = toothMap.values().iterator();
		while (toothIterator.hasNext()) {
			Tooth toothIter = toothIterator.next();

			int toothNumber = toothIter.getToothNumber();
			toothIter.setState(1);
			toothIter.clearIndicationSelections();

            if (m_Order.containsTooth(toothNumber)) {
                for (OrderRestoration order : m_Order.getRestorations()) {
					Indication ind = order.getSelectedIndication();
					if (ind == null) {
						// A restoration without an indication contributes nothing to the tooth
						// icons.
						continue;
					}
					for (Tooth toothInOrder : order.getSelectedTeeth()) {
						// Update tooth icons.
						if (toothNumber == toothInOrder.getToothNumber()) {
							// Passes the map's Tooth instance to the restoration under this tooth
							// number.
							order.setToothWithNumber(toothIter, toothNumber);
							toothIter.addIndication(ind);
							if (!ind.isMustSelectHalf()) {
								toothIter.setState(3);
							}
						}
					}
				}
			}
		}

		// Built after the tooth states are restored, so indicators already stored in the order's
		// bridge indications are picked up.
		createBridgePointsList();
		repaintToothArea();

		// Indications and materials reuse the static arrays, but shades are rebuilt below as new
		// objects copied from the shared definitions, so selection flags and buttons set during
		// this open stay off the prototypes.
		indications = Arrays.asList(defaultIndications);
		defMaterials = Arrays.asList(defaultMaterials);
		// Create new shades.
		HashMap<Shade, Integer[]> newShades = new HashMap<Shade, Integer[]>();
		HashMap<Shade, Integer[]> defaultShades = CadCamOrderDefinitions.defShades;
		for (Shade protoShade : defaultShades.keySet()) {
			Integer[] shadeCoords = defaultShades.get(protoShade);
			Shade newShade = new Shade(protoShade.getName(), protoShade.getShadeColor());
			newShades.put(newShade, shadeCoords);
		}
		defShades = newShades;

		// The inner panels are recreated so the shade buttons attach to the new Shade objects and
		// the indication and material prototypes receive new buttons.
		m_selectionsPanel.remove(m_innerSelectionsPanel);
		m_innerSelectionsPanel = createSelectionPanels();
		m_selectionsPanel.add(m_innerSelectionsPanel);

		if (m_currentRestoration != null) {
			m_description.setText(m_currentRestoration.getDescription());

			Indication selectedIndication = m_currentRestoration.getSelectedIndication();
			if (selectedIndication != null) {
				setSelectedIndication(selectedIndication);
				setAllMaterialsEnabled(false);
				if (selectedIndication.isBridge()) {
					enableBridgeIndicators();
				}
			}

			Material selectedMaterial = m_currentRestoration.getSelectedMaterial();
			if (selectedMaterial != null) {
				setSelectedMaterial(selectedMaterial);
			}
			Shade selectedShade = m_currentRestoration.getSelectedShade();
			if (selectedShade != null) {
				setSelectedShade(selectedShade);
			}
		}
		else {
			m_description.setText("");
			setSelectedIndication(null);
			setSelectedMaterial(null);
			setSelectedShade(null);
        }

		if( m_currentRestoration != null ){
			m_editExistingMode = true;
			m_ButtonOK.setText(ResImg3D.L_SAVE);			
			m_ButtonOK.setEnabled(true);
			boolean allowBridge = currentIndication != null ? currentIndication.isBridge() : false;
			setAllIndicationsEnabled(true, allowBridge);
			setAllMaterialsEnabled(true);
			setAllShadesEnabled(true);
		}else{			
			// Add mode: OK reads Done and stays disabled until something is added, and every
			// selection column stays disabled until a tooth or jaw is picked.
			m_editExistingMode = false;
			m_ButtonOK.setText(ResImg3D.L_DONE);
			m_ButtonOK.setEnabled(false);
			setAllIndicationsEnabled(false, false);
			setAllMaterialsEnabled(false);
			setAllShadesEnabled(false);		
		}

		// All three columns get the same background that the tooth panel uses.
		m_indicationSelectionPanel.setColor(PANEL_AVAILABLE_COLOR);
		m_materialSelectionPanel.setColor(PANEL_AVAILABLE_COLOR);
		m_shadeSelectionPanel.setColor(PANEL_AVAILABLE_COLOR);		
		
		// Focus goes to the map so that losing focus later stops the popup thread.
		m_toothMapView.grabFocus();
		m_toothMapView.requestFocus();
		pack();
		// With false the state is prepared but the dialog stays hidden.
		this.setVisible(addGeneralEmptyRestoration);
		
	}

	/**
	 * White background shared by the tooth map and the selection columns.
	 */
	static final Color PANEL_AVAILABLE_COLOR = Color.WHITE;

	// Last mouse position over the tooth map, used by the tooth popup.
	int m_mouseX;
	/**
	 * Screen coordinates of the cursor, used to place the popup window just above it.
	 */
	int m_mouseY;
	int m_mouseXOnScreen;
	int m_mouseYOnScreen;
	
	/**
	 * Enables/disables indications.
	 * 
	 * @param isEnabled
	 * @param allowBridges
	 */
	public void enableIndications(boolean isEnabled, boolean allowBridges) {
		// Enabling indications always disables materials and shades, which also clears their
		// selected flags, so a new tooth choice forces material and shade to be picked again.
		setAllIndicationsEnabled (isEnabled, allowBridges);
		setAllMaterialsEnabled(false);
		setAllShadesEnabled(false);

		// Normally m_currentRestoration is already set here, because setSelectedTooth creates it
		// before calling this method.
		if (m_currentRestoration == null) {
			m_ButtonOK.setEnabled(false);
		}
	}

	/**
	 * Enables materials and shades.
	 */
	public void enableMaterialsAndShades() {
		// Enables both columns and the character button, keeping any selected flags as they are.
		setAllMaterialsEnabled(true);
		setAllShadesEnabled(true);
		if (m_currentRestoration == null) {
			m_ButtonOK.setEnabled(false);
		}
	}

	/**
	 * Sets the given indication selected.
	 * @param selectedIndication
	 */
	public void setSelectedIndication(Indication selectedIndication) {
		// Add is disabled first and comes back only when an indication with the same id is found
		// and no original restoration is being edited. A null argument only disables Add and
		// leaves every selected flag unchanged.
		m_addButton.setEnabled(false);
		if (selectedIndication != null) {
			// For example, passing an indication with id 9 marks the prototype with id 9 selected
			// and clears the flag on all others.
			for (Indication indication : indications) {
				if (selectedIndication != null && indication.getIndicationId() == selectedIndication.getIndicationId()) {
					indication.setSelected(true);
					if (m_originalRestoration == null) {
						m_addButton.setEnabled(true);
					}
				} else {
					indication.setSelected(false);
				}
			}
		}
	}

	/**
	 * Sets the given material selected.
	 * @param selectedMaterial
	 */
	public void setSelectedMaterial(Material selectedMaterial) {
		// Matches by name ignoring case. A null argument leaves every flag unchanged.
		if (selectedMaterial != null) {
			for (Material material : defMaterials) {
				if (selectedMaterial != null && material.getName().equalsIgnoreCase( selectedMaterial.getName() )  ) {
					material.setSelected(true);
				} else {
					material.setSelected(false);
				}
			}
		}
	}

	/**
	 * Sets the given shade selected.
	 * @param selectedShade
	 */
	public void setSelectedShade(Shade selectedShade) {
		// Same name match as for materials, applied to the current shade keys. A null argument
		// leaves every flag unchanged.
		if (selectedShade != null) {
			for (Shade shade : defShades.keySet()) {
				if (selectedShade != null && shade.getName().equalsIgnoreCase(selectedShade.getName())) {
					shade.setSelected(true);
				} else {
					shade.setSelected(false);
				}
			}
		}
	}

	/**
	 * Creates the main GUI panels.
	 */
	@SuppressWarnings("serial")
	private void createGUI() {
		
		// Called first because the lines below size m_ButtonOK and m_ButtonCancel.
		createOkCancelButtons();
		
		m_ButtonCancel.setPreferredSize(m_readyButtonDim);
		m_ButtonCancel.setSize(m_readyButtonDim);
		m_ButtonCancel.setMinimumSize(m_readyButtonDim);
		m_ButtonCancel.setMaximumSize(m_readyButtonDim);
		
		m_ButtonOK.setPreferredSize(m_readyButtonDim);
		m_ButtonOK.setSize(m_readyButtonDim);
		m_ButtonOK.setMinimumSize(m_readyButtonDim);
		m_ButtonOK.setMaximumSize(m_readyButtonDim);
		
		m_basePanel = PanelFactory.createEmptyPanel(1);

		// Selection panels//
		m_selectionsPanel = PanelFactory.createEmptyPanel(0);
		m_toothSelectionPanel = createToothSelectionPanel();
		m_selectionsPanel.add(m_toothSelectionPanel);
		// Kept in its own field so openDialogWithRestoration can swap this panel for a freshly
		// built one.
		m_innerSelectionsPanel = createSelectionPanels();
		m_selectionsPanel.add(m_innerSelectionsPanel);

		m_basePanel.add(m_selectionsPanel);

		// Comments panel and add restoration button //
		createAddRestorationAndCommentsPanel();
		m_basePanel.add(m_addRestorationAndCommentsPanel);

		// Create the restorations and ok/cancel button panel //
		m_vertRestorationsPanel = PanelFactory.createEmptyPanel(0);
		createRestorationsAndButtonsPanel(); // Adds the created panel.
		m_basePanel.add(PanelFactory.createFillerY(16));

		JSeparator separatorLine = new JSeparator();
		separatorLine.setBackground(LAFConstants.GREY1);

		m_basePanel.add(separatorLine);

		m_basePanel.add(PanelFactory.createFillerY(16));

		m_basePanel.add(m_vertRestorationsPanel);

		getContentPane().add(m_basePanel);

		//cancel
		m_ButtonCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if( m_currentRestoration != null ){
					m_currentRestoration.setDescription( m_description.getText() );
					if( m_currentRestoration.isDirty() ){
						m_currentRestoration.setDescription( m_description.getText() );
						String[] options = { ResImg.M_DISCARD_CHANGES, ResImg.L_CANCEL };
						int selection = JOptionPane.showOptionDialog( m_owner, ResImg.M_CLOSE_AND_DISCARD + "?", 
								ResApp.T_CADCAM, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options,  options[0] );
						// showOptionDialog returns the index of the chosen option: Discard is 0,
						// which equals YES_OPTION, Cancel is 1, and closing the box is -1. Only
						// Discard closes the dialog.
						if( selection != JOptionPane.YES_OPTION ){
							return;
						}
						m_allCreatedRestorations.clear();
						
						CadCamOrderFormAddRes.this.dispose();
					}
					else{	
						m_allCreatedRestorations.clear();
						m_mainOrderDialog.updateRestorationList();
						
						CadCamOrderFormAddRes.this.dispose();
					}
				}
				else{	
					m_allCreatedRestorations.clear();
					m_mainOrderDialog.updateRestorationList();
					
					CadCamOrderFormAddRes.this.dispose();
				}
			}
		});
		m_ButtonCancel.setText(ResImg.L_CANCEL);
		
		//done
		m_ButtonOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// ret starts at YES_OPTION (0), so when no pending selection exists the save goes
				// ahead without asking.
				int ret = 0; //default YES, in case of confirmation not needed to stop process
				// A chosen but not yet added selection (teeth without Add, or linked bridge
				// points) triggers a confirmation. Answering No keeps the dialog open.
				if( unsavedIndicationExists( m_currentRestoration )){
					ret = JOptionPane.showConfirmDialog( m_owner, ResImg3D.L_ORDER_INDICATION_NOT_SAVED ,ResApp.T_CADCAM, JOptionPane.YES_NO_OPTION );	
				}
				if( ret == JOptionPane.YES_OPTION ){
					// When editing, the original restoration takes over the edited values.
					// Otherwise only the rows created in this session are added. For example, with
					// 2 loaded rows and 3 added rows the list holds 5 entries and 3 are added to
					// the order.
					if( m_originalRestoration != null ){						
						m_currentRestoration.setDescription( m_description.getText() );
						m_originalRestoration.copyValues( m_currentRestoration );						
					}else{
						for( OrderRestoration restoration : m_allCreatedRestorations ) {
							if( ! restoration.isOld() ){
								m_Order.addRestoration( restoration );
							}
						}
					}
					m_mainOrderDialog.updateRestorationList();
					m_allCreatedRestorations.clear();
					// Every tooth and both jaw buttons are deselected before closing, so no
					// selection remains on the shared Tooth objects.
					Iterator<Tooth> toothIterator = toothMap.values().iterator();
					while (toothIterator.hasNext()) {
						Tooth toothIter = toothIterator.next();
						toothIter.deselect();
					}
					m_toothMapView.deselectJawButtons();
					CadCamOrderFormAddRes.this.dispose();
				}
			}
		});
		m_ButtonOK.setText(ResImg3D.L_DONE);
	
		//add
		m_addButton.setEnabled(false);
		// Add does nothing to the list without a selection. Each selected tooth receives the
		// indication and is deselected, and the comment text is stored in the restoration.
		m_addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if( m_currentRestoration != null ) {
					// Add is enabled only after setSelectedIndication matched an indication, so
					// one is expected to be set here.
					Indication indication = m_currentRestoration.getSelectedIndication();
					for (Tooth tooth : m_currentRestoration.getSelectedTeeth()) {
						tooth.addIndication(indication);
						tooth.deselect();
					}
					m_currentRestoration.setDescription( m_description.getText() );
					// A half-jaw indication becomes a single row that covers all selected teeth.
					// Any other indication is split into one copy per tooth. For example, a
					// non-half-jaw indication on three teeth gives three rows with one tooth each.
					if( indication.isMustSelectHalf() ) { // single for jaws
						m_allCreatedRestorations.add(m_currentRestoration);
					}
					else {
						for (Tooth tooth : m_currentRestoration.getSelectedTeeth()) {
							OrderRestoration restoration = new OrderRestoration( m_currentRestoration );
							restoration.setOnlySelectedTooth( tooth );
							m_allCreatedRestorations.add(restoration);
						}
					}
					m_restorationsPanel.setRestorations(m_allCreatedRestorations);
					addListenersToRestorationsPanel();
					updateRestorationList();
					// Clearing it means the next tooth click starts a fresh OrderRestoration in
					// setSelectedTooth.
					m_currentRestoration = null;
					m_toothMapView.deselectJawButtons();
					setAllIndicationsEnabled(false, false);
					m_indicationSelectionPanel.revalidate();
					setAllMaterialsEnabled(false);
					setAllShadesEnabled(false);
				}
				// OK turns on as soon as the list holds any entry, including loaded old ones.
				m_ButtonOK.setEnabled(m_allCreatedRestorations.size() > 0);
				m_description.setText("");
				m_addButton.setEnabled(false);

				String result = m_toothSelection + "-" + m_indicationName;
				UsageTrackingTools.register( m_addButton, "CAD/CAM Form Restoration Add Restoration", result);
			}
		});
	}
	
	@SuppressWarnings("unused")
	public Image generateToothAreaImage(){
		
		Image img = null;
		if( m_toothMapView != null ) {
			// Prints the map at its current size into an RGB image. The view must already have a
			// non-zero size, because BufferedImage rejects a width or height of 0. Returns null
			// when no map view exists.
			BufferedImage bi = new BufferedImage( m_toothMapView.getWidth(), m_toothMapView.getHeight(), BufferedImage.TYPE_INT_RGB );			
			Graphics g = bi.createGraphics();
			m_toothMapView.print( g );
			g.dispose();
			img = bi;			
		}
		return img;
	}

	/**
	 * Creates the indication, material and shade panels.
	 * @return
	 */
	private JPanel createSelectionPanels() {

		// Each call builds all three columns anew and reassigns their fields, with 16-pixel gaps
		// between them and a 24-pixel filler at the end.
		JPanel selectionsPanel = PanelFactory.createEmptyPanel(0);

		m_indicationSelectionPanel = createIndicationSelectionPanel();
		selectionsPanel.add(m_indicationSelectionPanel);

		m_materialSelectionPanel = createMaterialSelectionPanel();
		selectionsPanel.add(PanelFactory.createFillerX(16));
		selectionsPanel.add(m_materialSelectionPanel);

		m_shadeSelectionPanel = createShadeSelectionPanel();
		selectionsPanel.add(PanelFactory.createFillerX(16));
		selectionsPanel.add(m_shadeSelectionPanel);

		selectionsPanel.add(PanelFactory.createFillerX(24));
		
		return selectionsPanel;

	}

	/**
	 * Creates the comment panel and add restoration button.
	 * @return
	 */
	private JPanel createAddRestorationAndCommentsPanel() {

		// Stores the panel in its field and also returns it; the caller uses only the field.
		m_addRestorationAndCommentsPanel = PanelFactory.createEmptyPanel(0);

		JPanel addRestorationButtonPanel = PanelFactory.createEmptyPanel(1);
		addRestorationButtonPanel.setLayout(new GridBagLayout());
		addRestorationButtonPanel.setPreferredSize(m_addRestorationButtonPanelDims);
		addRestorationButtonPanel.setSize(m_addRestorationButtonPanelDims);
		addRestorationButtonPanel.setMaximumSize(m_addRestorationButtonPanelDims);
		addRestorationButtonPanel.setMinimumSize(m_addRestorationButtonPanelDims);
		
		m_addButton = ButtonFactory.createGradientButton( ResImg3D.L_ADD_RESTORATION );		
		m_addButton.setPreferredSize(m_addRestorationButtonDim);
		m_addButton.setSize(m_addRestorationButtonDim);
		m_addButton.setMaximumSize(m_addRestorationButtonDim);
		m_addButton.setMinimumSize(m_addRestorationButtonDim);
		// One constraints object is reused for both panels: centred with weights of 0.5 for the
		// Add button, then anchored top-left for the comments.
		GridBagConstraints c = new GridBagConstraints();
		c.weightx = 0.5;
		c.weighty = 0.5;
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.NONE;
		addRestorationButtonPanel.add(m_addButton, c);

		JPanel commentsPanel = PanelFactory.createEmptyPanel(1);
		commentsPanel.setLayout(new GridBagLayout());

		commentsPanel.setPreferredSize(m_commentsPanelDims);
		commentsPanel.setSize(m_commentsPanelDims);
		commentsPanel.setMaximumSize(m_commentsPanelDims);
		commentsPanel.setMinimumSize(m_commentsPanelDims);

		JLabel commentsLabel = new JLabel(ResImg3D.L_COMMENTS);
		commentsLabel.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.PLAIN, 18));
		commentsLabel.setForeground(LAFConstants.DARK54);
		c.anchor = GridBagConstraints.FIRST_LINE_START;
		commentsPanel.add(commentsLabel, c);

		// gridy steps through 0, 1 and 2 to stack the label, an 8-pixel filler and the text area.
		c.gridy = 1;

		commentsPanel.add(PanelFactory.createFillerY(8), c);

		// The row and column hint is overridden by the fixed 712 by 80 size set below.
		m_description = new JTextArea(2, 200);
		m_description.setLineWrap(true);
		m_description.setWrapStyleWord(true);

		m_description.setPreferredSize(m_commentsTextFieldDims);
		m_description.setMinimumSize(m_commentsTextFieldDims);
		m_description.setMaximumSize(m_commentsTextFieldDims);
		m_description.setSize(m_commentsTextFieldDims);

		c.gridy = 2;

		commentsPanel.add(m_description,c);

		m_addRestorationAndCommentsPanel.add(commentsPanel);
		m_addRestorationAndCommentsPanel.add(PanelFactory.createFillerX(16));
		m_addRestorationAndCommentsPanel.add(addRestorationButtonPanel);

		return m_addRestorationAndCommentsPanel;
	}

	/**
	 * Creates the restorations panel and ok/cancel panel.
	 */
	private void createRestorationsAndButtonsPanel() {

		// Runs again on every updateRestorationList after removeAll, so each run creates a new
		// table panel and registers the removal callback on it.
		m_vertRestorationsPanel.setLayout(new GridBagLayout());

		m_restorationsPanel = new CadCamOrderFormRestorationsPanel();
		// The table receives the shared list, not a copy.
		m_restorationsPanel.setRestorations(m_allCreatedRestorations);
		addListenersToRestorationsPanel();

		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.FIRST_LINE_START;
		c.gridx = 0;

		// A borderless, transparent scroll pane that scrolls vertically only and has the fixed
		// size 952 by 120.
		JScrollPane sp = new JScrollPane();
		sp.setBackground( Color.WHITE );
		JTable table = m_restorationsPanel.getTable();
		RomexisLookAndFeel.setNormalRoboto12FontWeightBold( table );
		table.setBorder(BorderFactory.createLineBorder(LAFConstants.GREY1, 1));
		sp.getViewport().add(table);
		sp.setOpaque(false);
		sp.getViewport().setOpaque(false);
		sp.setViewportBorder(null);		
		sp.setBorder(null);

		// set fixed horizontal scroll bar
		sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

		sp.setMinimumSize(m_restorationPanelDims);
		sp.setMaximumSize(m_restorationPanelDims);
		sp.setSize(m_restorationPanelDims);
		sp.setPreferredSize(m_restorationPanelDims);

		m_vertRestorationsPanel.add(sp, c);

		JPanel buttonsPanel = PanelFactory.createEmptyPanel(1);
		buttonsPanel.setLayout(new GridBagLayout());

		buttonsPanel.setMinimumSize(m_cancelReadyButtonPanelDims);
		buttonsPanel.setMaximumSize(m_cancelReadyButtonPanelDims);
		buttonsPanel.setSize(m_cancelReadyButtonPanelDims);
		buttonsPanel.setPreferredSize(m_cancelReadyButtonPanelDims);

		// Inside the buttons panel, OK goes in column 0 and Cancel in column 1, both anchored to
		// the bottom left.
		GridBagConstraints buttonsC = new GridBagConstraints();
		buttonsC.anchor = GridBagConstraints.LAST_LINE_START;
		buttonsC.gridx = 0;
		buttonsC.fill = GridBagConstraints.NONE;
		buttonsC.weightx = 0.5;
		buttonsC.weighty = 0.5;

		buttonsPanel.add(m_ButtonOK, buttonsC);
		buttonsC.gridx++;

		buttonsPanel.add(m_ButtonCancel, buttonsC);

		// Layout of the row: the table in column 0, a 24-pixel filler in column 1 and the buttons
		// in column 2.
		c.gridx++;
		m_vertRestorationsPanel.add(PanelFactory.createFillerX(24), c);
		c.gridx++;

		m_vertRestorationsPanel.add(buttonsPanel, c);
	}

	private void addListenersToRestorationsPanel() {
		// The table passes a row index, which is used directly on m_allCreatedRestorations, so the
		// table's row order must match the list order. The removed restoration's indication is
		// taken off its teeth, and for a bridge every indicator that was available to it is reset.
		Consumer<Integer> removeRestorationFunc = (idx) -> {
			OrderRestoration restorationToRemove = m_allCreatedRestorations.get(idx);
			// Update the selected teeth (remove the deleted indication from the selected teeth).
			for (Tooth tooth : restorationToRemove.getSelectedTeeth()) {
				tooth.removeIndication(restorationToRemove.getSelectedIndication());
			}
			// Make sure that, if a bridge was removed, the selectable teeth for that bridge are reset
			if (restorationToRemove.getSelectedIndication().isBridge()) {
				for (BridgeIndicator bi : restorationToRemove.getAvailableBridgeIndications()) {
					bi.setAvailable(false);
					bi.setLinked(false);
				}
			}
			// The restoration is taken out of the order immediately rather than when OK is
			// pressed, and Cancel does not put it back.
			m_Order.removeRestoration(restorationToRemove);
			m_allCreatedRestorations.remove(restorationToRemove);			
			updateRestorationList();
			this.m_toothMapView.invalidate();
			// OK is enabled after any removal, even when the list becomes empty.
			m_ButtonOK.setEnabled(true);
		};
		m_restorationsPanel.setRemoveButtonActionListener(removeRestorationFunc);
	}

	/**
	 * Creates the tooth selection panel.
	 * @return
	 */
	private JPanel createToothSelectionPanel() {

		m_selectedTeethText = new JLabel(" "); //Empty because nothing is selected

		// The titled panel holds the selected-teeth label, with the map below it in an inner
		// grid-bag panel.
		m_toothSelectionPanel = new TitledGridBagPanel(m_toothSelPanelDims, ResImg3D.L_TOOTH_SELECTION, 0, 8, false);
		JPanel toothSelectionPanelGridbag = PanelFactory.createEmptyPanel(1);
		toothSelectionPanelGridbag.setLayout(new GridBagLayout());
		
		m_toothSelectionPanel.setBackground( PANEL_AVAILABLE_COLOR );
		toothSelectionPanelGridbag.setBackground( PANEL_AVAILABLE_COLOR );

		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.VERTICAL;
		c.anchor = GridBagConstraints.PAGE_START;
		c.weightx = 0.5;
		c.weighty = 0.5;
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(0,0,0,0);

		// The constructor fills toothMap and wires the mouse handlers, and it receives this dialog
		// as its IToothSelector.
		m_toothMapView = new ToothMapView(this);
		m_toothMapView.setMinimumSize(m_toothSelSubPanelDims);
		m_toothMapView.setMaximumSize(m_toothSelSubPanelDims);
		m_toothMapView.setSize(m_toothSelSubPanelDims);
		m_toothMapView.setPreferredSize(m_toothSelSubPanelDims);
		c.gridy = 0;
		c.fill = GridBagConstraints.VERTICAL;
		m_toothSelectionPanel.add(m_selectedTeethText);
		c.gridy++;
		c.fill = GridBagConstraints.VERTICAL;
		toothSelectionPanelGridbag.add(m_toothMapView, c);
		
		m_toothSelectionPanel.add(toothSelectionPanelGridbag);

		// The caller stores this wrapper in m_toothSelectionPanel, so after createGUI the field no
		// longer refers to the titled panel.
		JPanel selectionsPanel = PanelFactory.createEmptyPanel(0);
		selectionsPanel.add(m_toothSelectionPanel);

		return selectionsPanel;
	}

	/**
	 * Creates the indication selection panel.
	 * @return
	 */
	@SuppressWarnings("serial")
	private TitledGridBagPanel createIndicationSelectionPanel() {

		// Any exception while building the buttons is logged and the panel built so far is
		// returned, so indications after the failing one get no button.
		try {

			m_indicationSelectionPanel = new TitledGridBagPanel(m_indicationSelectionPanelDims, ResImg3D.L_INDICATION, 0, 8, false);
			JPanel selectionPanelGridbag = m_indicationSelectionPanel.getSelectionPanelGridbag();
			// The column is vertical: a 16-pixel top filler, then each button followed by an
			// 8-pixel filler.
			selectionPanelGridbag.setLayout(new BoxLayout(selectionPanelGridbag, BoxLayout.Y_AXIS));
			selectionPanelGridbag.setMinimumSize(m_indicationSelectionSubPanelDims);
			selectionPanelGridbag.setMaximumSize(m_indicationSelectionSubPanelDims);
			selectionPanelGridbag.setSize(m_indicationSelectionSubPanelDims);
			selectionPanelGridbag.setPreferredSize(m_indicationSelectionSubPanelDims);
			RoundedBorder border = new RoundedBorder( 4, 1f, LAFConstants.DARK54 );
			selectionPanelGridbag.setBorder(border);
			Border btnBorder = new RoundedBorder( 8, 1f, LAFConstants.DARK54 );
			
			selectionPanelGridbag.add(PanelFactory.createFillerY(16));
			
			for (Indication indication : indications) {
				JToggleButton button = new JToggleButton(indication.getIndicationName());
				// Clicks are ignored while no selection exists. Before switching, unsaved bridge
				// links are cleared and unlinked points hidden, so points belonging to an earlier
				// choice do not remain.
				button.addActionListener( new ActionListener() {
					@Override
					public void actionPerformed( ActionEvent e ) {
						if (m_currentRestoration != null) {
                            Indication indicationInstance;

                            deselectUnsavedBridgePoints(null);
                            hideUnlinkedBridgePoints();
    
                            Indication currentIndication = m_currentRestoration.getSelectedIndication();
                            // Clicking the indication already chosen keeps the same instance
                            // together with its bridge and implant data. Choosing another one
                            // stores a new Indication built from the prototype, so per-restoration
                            // state is not written onto the shared object, and it re-enables
                            // materials and shades.
                            if (currentIndication != null && currentIndication.getIndicationId() == indication.getIndicationId()) {
                                indicationInstance = currentIndication;
                                setSelectedIndication(indication);
                            }
                            else {
                                indicationInstance = new Indication(indication);
                                m_currentRestoration.setSelectedIndication(indicationInstance);
                                setSelectedIndication(indication);
                                setAllMaterialsEnabled(true);
                                setAllShadesEnabled(true);
                            }		
    
                            // For a bridge, this works out which bridge points can now be linked.
                            if (indication.isBridge()) {
                                enableBridgeIndicators();
                            }
    
                            // Opens the implant dialog with the instance held by the restoration,
                            // not the prototype.
                            if( indication.isCanHaveImplant() ){
                                selectImplant(indicationInstance);
                            }
    
                            // If no material is selected yet, materials and shades are enabled
                            // again.
                            boolean areMaterialsSelected = false;
                            for (Material material : defMaterials) {
                                if (material.isSelected()) {
                                    areMaterialsSelected = true;
                                    break;
                                }
                            }
                            if (!areMaterialsSelected) {
                                enableMaterialsAndShades();
                            }
                            repaintToothArea();
                            
						    // Remembered for the usage-tracking text sent on Add.
						    m_indicationName = indication.getIndicationName();
						}
					}
				} );
				button.setHorizontalAlignment( SwingConstants.LEFT );				
				button.setPreferredSize(m_IndicationButtonDim);
				button.setSize(m_IndicationButtonDim);
				button.setMinimumSize(m_IndicationButtonDim);
				button.setMaximumSize(m_IndicationButtonDim);
				button.setBorder(btnBorder);
				button.setAlignmentX( Component.CENTER_ALIGNMENT );
				Font defFont = button.getFont();				
				Font newFont = new Font( defFont.getName(), defFont.getStyle(), 15 );				
				button.setFont( newFont );
				ImageIcon indicationIcon = ResImg3D.loadIcon( indication.getIndicationIconName() );
		        // The icon is 33 by 32: it is filled with the indication colour, the indication
		        // image is drawn at the top left, and a 1-pixel line in the button background at
		        // column 32 separates the icon from the text.
		        BufferedImage b_img = new BufferedImage( 33, 32, BufferedImage.TYPE_INT_ARGB );
		        Graphics2D graphics = b_img.createGraphics();
				graphics.setPaint( indication.getIndicationColor() );
		        graphics.fillRect( 0, 0, b_img.getWidth(), b_img.getHeight() );
		        graphics.drawImage(indicationIcon.getImage(), 0, 0, null);
		        graphics.setStroke( m_onePixelStroke );
		        graphics.setColor( button.getBackground() );
		        graphics.drawLine( b_img.getWidth() - 1, 0, b_img.getWidth() - 1, b_img.getHeight() );
		        button.setIcon( new ImageIcon(b_img) );      	
				button.setIconTextGap( 9 );
				// Each call of this method replaces the button registered on the shared
				// Indication.
				indication.setButton(button);
				selectionPanelGridbag.add(button);
				selectionPanelGridbag.add(PanelFactory.createFillerY(8));
			}
			
		} catch (Exception ee) {
			RxLogWriter.LOG.catching(ee);
		}

		return m_indicationSelectionPanel;
	}
	
	/**
	 * Selects implant for indication.
	 * 
	 * @param indication
	 */
	
	private void selectImplant(Indication indication){
		// The implant library is fetched only when a proxy exists; otherwise the implant dialog
		// receives null. Both the remote failure and any other exception are logged and the dialog
		// is not shown.
		try{
		
			LinkedList<CImplantLib> implantList = null;
			if (m_ImagingProxy != null) {
				implantList = m_ImagingProxy.getLibraryImplants();
			}
			List<Tooth> currentTeeth = m_currentRestoration.getSelectedTeeth();
			CadCamOrderFormImplant cadCamOrderFormImplant = new CadCamOrderFormImplant(this, currentTeeth, indication, implantList);
			cadCamOrderFormImplant.setVisible(true);

		}
		catch(RemoteException e){
			RxLogWriter.LOG.catching( e );
		}
		catch( Exception e ){
			RxLogWriter.LOG.catching( e );
		}		
	}

	/**
	 * If an indication which is a bridge from the indications list has been selected, enables the appropriate bridge buttons.
	 */
	private void enableBridgeIndicators() {		
		// Works in two modes. With no linked points yet, the reachable run of teeth is found and
		// the bridge points inside it are made available. With linked points, only the points that
		// continue the existing chain are offered.
		Indication bridgeIndication = m_currentRestoration.getSelectedIndication();
		if (bridgeIndication != null && bridgeIndication.isBridge()) {
			List<BridgeIndicator> currentBridgeIndicators = bridgeIndication.getSelectedBridgeIndicators();
			if (currentBridgeIndicators == null || currentBridgeIndicators.isEmpty()) {
				// No bridge points selected yet.
				for (Tooth currentTooth : m_currentRestoration.getSelectedTeeth()) {
					Integer toothNumber = currentTooth.getToothNumber();
					int toothType = currentTooth.getToothType();
					List<Integer> toothNumbersInOrder;
					// Teeth whose type is upper jaw walk the upper jaw order; every other type
					// walks the lower jaw order.
					if (toothType == CadCamOrderDefinitions.TOOTH_TYPE_UPPER_JAW) {
						toothNumbersInOrder = CadCamOrderDefinitions.UpperJawToothOrder;
					} else {
						toothNumbersInOrder = CadCamOrderDefinitions.LowerJawToothOrder;
					}

					// Starting at the selected tooth, walk forward and backward along the jaw order
					// until a tooth without an individual indication is met; the teeth passed
					// are the ones a new bridge may cover.
					int selectedIdx = toothNumbersInOrder.indexOf(toothNumber);
					// Both walks include the selected tooth, so if it has no individual indication
					// the set stays empty. For example, with teeth A, B, C and D next to each
					// other in jaw order, B selected, A, B and C carrying an individual indication
					// and D not, the set becomes {A, B, C}; the points A-B and B-C become
					// available and C-D does not.
					Set<Integer> teethNumbersInNewBridge = new HashSet<Integer>();
					if (selectedIdx >= 0) {
						for (int i = selectedIdx; i < toothNumbersInOrder.size(); ++i) {
							Tooth tooth = toothMap.get(toothNumbersInOrder.get(i));
							if (!tooth.containsIndividualIndication()) {
								break;
							}
							teethNumbersInNewBridge.add(toothNumbersInOrder.get(i));
						}
						for (int i = selectedIdx; i >= 0; --i) {
							Tooth tooth = toothMap.get(toothNumbersInOrder.get(i));

							if (!tooth.containsIndividualIndication()) {
								break;
							}
							teethNumbersInNewBridge.add(toothNumbersInOrder.get(i));
						}
					}

					// Linked points are left untouched. Each unlinked point becomes available only
					// when both of its teeth are in the run, and is recorded on the restoration so
					// that removing the restoration can reset it later.
					for (BridgeIndicator bridgeInd : bridgePointsList) {
						if (bridgeInd.isLinked()) {
							continue;
						}

						if (teethNumbersInNewBridge.contains(bridgeInd.getTooth1Id()) && teethNumbersInNewBridge.contains(bridgeInd.getTooth2Id())) {
							m_currentRestoration.addAvailableBridgeIndication(bridgeInd);
							bridgeInd.setAvailable(true);
						} else {
							bridgeInd.setAvailable(false);
						}
					}
				}
			} else {
				// Has bridge points selected.
				for (BridgeIndicator bridgeInd : currentBridgeIndicators) {
					// Asks for unlinked neighbours, checking one step further along the chain.
					List<BridgeIndicator> nextIndicators = getNextBridgeIndicators(bridgeInd, false, true);
					for (BridgeIndicator nextIndicator: nextIndicators) {
						if( !nextIndicator.isLinked() ) {
							nextIndicator.setAvailable(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Retrieves the bridge points adjacent to the given point.
	 *
	 * @param bridgeInd
	 * @param getLinkedOnes whether linked points are included
	 * @param recurseCheckNextLinkd whether the points following each candidate are checked too
	 * @return
	 */
	private List<BridgeIndicator> getNextBridgeIndicators(BridgeIndicator bridgeInd, boolean getLinkedOnes, boolean recurseCheckNextLinkd) {
		// A point counts as a neighbour when it continues the given point at either end, that is,
		// its first tooth equals the given point's second tooth or its second tooth equals the
		// given point's first tooth. For example, (A,B) and (B,C) are neighbours through B. Linked
		// neighbours are skipped unless getLinkedOnes is true.
		List<BridgeIndicator> nextBridgeIndicators = new ArrayList<BridgeIndicator>();
		for (BridgeIndicator anotherBridgeInd : bridgePointsList) {
			if (anotherBridgeInd != bridgeInd
					&& (anotherBridgeInd.getTooth1Id() == bridgeInd.getTooth2Id() || anotherBridgeInd.getTooth2Id() == bridgeInd.getTooth1Id())
					&& ((getLinkedOnes) || !anotherBridgeInd.isLinked())) {
				// The inner call passes false, so the search goes at most one step further. A
				// candidate with exactly one neighbour of its own is added once. Otherwise it is
				// added once for each unlinked neighbour other than the given point, so it may be
				// added several times or not at all. Duplicates are harmless because the caller
				// only marks points available.
				if (recurseCheckNextLinkd) {
					List<BridgeIndicator> followingIndicatorsList = getNextBridgeIndicators(anotherBridgeInd, true, false);
					if (followingIndicatorsList.size() == 1) {
						// Whatever happens after anotherBridgeInd is unique
						nextBridgeIndicators.add(anotherBridgeInd);
					} else {
						// Add anotherBridgeInd once for each unlinked point following it, other than the given one.
						for (BridgeIndicator followingIndicator : followingIndicatorsList) {
							if ((followingIndicator != bridgeInd) && (!followingIndicator.isLinked())) {
								nextBridgeIndicators.add(anotherBridgeInd);
							}
						}
					}
				} else {
					nextBridgeIndicators.add(anotherBridgeInd);
				}
			}
		}
		return nextBridgeIndicators;
	}
	
	/**
	 * Creates a colour icon, or a transparent one.
	 * 
	 * @param color
	 * @param height
	 * @param width
	 * @param transparent
	 * @return
	 */
	private BufferedImage createColorIcon(Color color, int height, int width, boolean transparent) {
		// A newly created ARGB image is already fully transparent, so in the transparent case
		// nothing is drawn and the blank image is returned.
		BufferedImage colorIcon;
		colorIcon = new BufferedImage(height, width, BufferedImage.TYPE_INT_ARGB);

		Graphics2D graphics = colorIcon.createGraphics();
		
		if (transparent) {
			AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.CLEAR, 0.0f);
		    graphics.setComposite(composite);
		    graphics.setColor(new Color(0,0,0,0));
		} else {
			graphics.setPaint(color);
			graphics.fillRect (0, 0, colorIcon.getWidth(), colorIcon.getHeight());
		}

		return colorIcon;
	}

	/**
	 * Creates material selection panel.
	 * @return
	 */	
	@SuppressWarnings("serial")
	private TitledGridBagPanel createMaterialSelectionPanel() {

		// Uses the indication column's dimensions so the material and indication columns line up.
		m_materialSelectionPanel = new TitledGridBagPanel(m_indicationSelectionPanelDims, ResImg3D.L_MATERIAL, 0, 8, false);
		JPanel selectionPanelGridbag = m_materialSelectionPanel.getSelectionPanelGridbag();
		selectionPanelGridbag.setLayout(new BoxLayout(selectionPanelGridbag, BoxLayout.Y_AXIS));
		selectionPanelGridbag.setMinimumSize(m_indicationSelectionSubPanelDims);
		selectionPanelGridbag.setMaximumSize(m_indicationSelectionSubPanelDims);
		selectionPanelGridbag.setSize(m_indicationSelectionSubPanelDims);
		selectionPanelGridbag.setPreferredSize(m_indicationSelectionSubPanelDims);
		RoundedBorder border = new RoundedBorder( 4, 1f, LAFConstants.DARK54 );
		selectionPanelGridbag.setBorder(border);
		Border btnBorder = new RoundedBorder( 8, 1f, LAFConstants.DARK54 );
		
		selectionPanelGridbag.add(PanelFactory.createFillerY(16));
		
		for (Material material : defMaterials) {
			JToggleButton button = new JToggleButton(material.getName());
			button.addActionListener( new ActionListener() {
				@Override
				public void actionPerformed( ActionEvent e ) {
					// Clicking the selected material again clears it from the restoration and
					// unmarks it. Any other click stores a new Material copy and marks only that
					// prototype.
					if( m_currentRestoration != null ){
						Material materialInstance = new Material( material );
						Material currentMaterial = m_currentRestoration.getSelectedMaterial();
						if( currentMaterial != null && currentMaterial.getName().equals( material.getName() )){
							m_currentRestoration.setSelectedMaterial( null );
							material.setSelected( false );
						}
						else{
							m_currentRestoration.setSelectedMaterial( materialInstance );
							setSelectedMaterial( material );
						}
					}
				}
			});
			button.setPreferredSize(m_IndicationButtonDim);	
			button.setSize(m_IndicationButtonDim);
			button.setMinimumSize(m_IndicationButtonDim);
			button.setMaximumSize(m_IndicationButtonDim);
			button.setAlignmentX( Component.CENTER_ALIGNMENT );
			button.setBorder(border);
			material.setButton(button);
			Font defFont = button.getFont();				
			Font newFont = new Font( defFont.getName(), defFont.getStyle(), 15 );				
			button.setFont( newFont );
			button.setBorder( btnBorder );
			selectionPanelGridbag.add(button);
			selectionPanelGridbag.add(PanelFactory.createFillerY(8));
		}
		return m_materialSelectionPanel;
	}

	/**
	 * Creates shade selection panel.
	 * @return
	 */
	@SuppressWarnings("serial")
	private TitledGridBagPanel createShadeSelectionPanel() {

		// Shade buttons are placed in a 5 by 13 grid taken from the {column, row} values in
		// defShades.
		m_shadeSelectionPanel = new TitledGridBagPanel(m_shadeSelectionPanelDims, ResImg3D.L_SHADES_N_CHARACTER, 0, 8, false);
		JPanel selectionPanelGridbag = m_shadeSelectionPanel.getSelectionPanelGridbag();
		selectionPanelGridbag.setLayout(new BoxLayout(selectionPanelGridbag, BoxLayout.Y_AXIS));
		selectionPanelGridbag.setPreferredSize(m_shadeSelectionSubPanelDims);
		selectionPanelGridbag.setSize(m_shadeSelectionSubPanelDims);
		selectionPanelGridbag.setMinimumSize(m_shadeSelectionSubPanelDims);
		selectionPanelGridbag.setMaximumSize(m_shadeSelectionSubPanelDims);
		RoundedBorder border = new RoundedBorder( 4, 1f, LAFConstants.DARK54 );
		selectionPanelGridbag.setBorder(border);
		
		// Indexed [column][row]. A coordinate outside 0..4 or 0..12 throws
		// ArrayIndexOutOfBoundsException while building the panel.
		JToggleButton[][] shadeButtons = new JToggleButton[5][13];
		Border btnBorder = new RoundedBorder( 8, 1f, LAFConstants.DARK54 );
		
		for (Shade shade : defShades.keySet()) {
			JToggleButton button = new JToggleButton(shade.getName());
			button.addActionListener( new ActionListener() {
				@Override
				public void actionPerformed( ActionEvent e ) {
					if (m_currentRestoration != null) {
						// Uses the same toggle as materials, and any shade click with a selection
						// enables OK.
						Shade shadeInstance = new Shade(shade);
						Shade currentShade = m_currentRestoration.getSelectedShade();
						if (currentShade != null && currentShade.getName().equals( shade.getName() )) {
							m_currentRestoration.setSelectedShade(null);
							shade.setSelected(false);
						} else {
							m_currentRestoration.setSelectedShade(shadeInstance);
							setSelectedShade(shade);
						}
						m_ButtonOK.setEnabled(true);
					}
				}
			});
			button.setHorizontalAlignment( SwingConstants.LEFT );
			button.setPreferredSize(m_ShadeButtonDim);
			button.setSize(m_ShadeButtonDim);
			button.setMinimumSize(m_ShadeButtonDim);
			button.setMaximumSize(m_ShadeButtonDim);
			Border outerBorder = new RoundedBorder( 8, 1f, Color.BLACK );
			button.setMargin( new Insets(0,0,0,0) );
			button.setBorder( outerBorder );
			shade.setButton( button );
			
			// The swatch is 23 by 30 in the shade colour, with a 1-pixel line in the button
			// background at its right edge.
			BufferedImage shadeImg = new BufferedImage( 23, 30, BufferedImage.TYPE_INT_RGB );
			Graphics2D g = (Graphics2D) shadeImg.getGraphics();
			g.setColor( shade.getShadeColor() );
			g.fillRect( 0, 0, shadeImg.getWidth(), shadeImg.getHeight() );			
			g.setStroke( m_onePixelStroke );
			g.setColor( button.getBackground() );				 
			g.drawLine( shadeImg.getWidth() - 1, 0, shadeImg.getWidth() - 1, shadeImg.getHeight() );
			
			button.setIcon( new ImageIcon(shadeImg) );
			button.setIconTextGap( 14 );			
			Integer[] coords = defShades.get(shade);
			int x = coords[0];
			int y = coords[1];						
			shadeButtons[x][y] = button;
		}

		selectionPanelGridbag.add(PanelFactory.createFillerY(16));
		// Row index 5 is always rendered as a 24-pixel vertical gap, so shades must not be placed
		// in that row if they are to appear. Every other row gets a 16-pixel indent, then a button
		// or an 80-pixel blank for each of the 5 columns with 8 pixels after each, and 4 pixels
		// below.
		for (int y = 0 ; y < 13 ; y++) {

			JPanel panel = PanelFactory.createEmptyPanel(0);
			
			if( y == 5 ){ //sets gap between shades				
				selectionPanelGridbag.add(PanelFactory.createFillerY(24));
			}
			else{	 
				panel.add(PanelFactory.createFillerX(16));
				
				for (int x = 0 ; x < 5 ; x++) {
					if (shadeButtons[x][y] != null) {
						panel.add(shadeButtons[x][y]);
					} else {
						panel.add(PanelFactory.createFillerX(80));
					}
					panel.add(PanelFactory.createFillerX(8));
				}
				
				selectionPanelGridbag.add(panel);
				selectionPanelGridbag.add(PanelFactory.createFillerY(4));
			}			
		}
		
		// Opens the shade character dialog for the current restoration. setAllShadesEnabled
		// enables and disables it together with the shade buttons.
		m_charButton = new JButton(ResImg3D.L_CHARACTER);
		UsageTrackingTools.register( m_charButton, "ResImg3D.L_CHARACTER" );
		
		m_charButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent arg0) {
				viewCharDialog(); 
			}
		});
		
		m_charButton.setPreferredSize(m_CharButtonDim);
		m_charButton.setSize(m_CharButtonDim);
		m_charButton.setMinimumSize(m_CharButtonDim);
		m_charButton.setMaximumSize(m_CharButtonDim);
		m_charButton.setBorder(btnBorder);
		
		JPanel charBtnPanel = PanelFactory.createEmptyPanel(0);
		
		// The 180-pixel filler and the 118-pixel vertical gap push this button to the lower right
		// of the column.
		charBtnPanel.add(PanelFactory.createFillerX(180));
        charBtnPanel.add(m_charButton);
        
        selectionPanelGridbag.add( PanelFactory.createFillerY( 118 ));
        selectionPanelGridbag.add( charBtnPanel );

		return m_shadeSelectionPanel;
	}

	void viewCharDialog() {

		// The dialog is labelled with the first selected tooth's number. OK is enabled when the
		// restoration holds any characteristics once setVisible returns.
		if (m_currentRestoration != null) {
			Tooth tooth = m_currentRestoration.getSelectedTeeth().get(0);
			CadCamOrderFormCharacter shadeCharacterDlg = new CadCamOrderFormCharacter(this, m_currentRestoration, tooth.getToothNumberInCurrentSystem());
			shadeCharacterDlg.setVisible(true);
			HashMap<Integer, ShadeCharacter> chars = m_currentRestoration.getShadeCharacteristics();
			if (chars != null && !chars.isEmpty()) {
				m_ButtonOK.setEnabled(true);
			}
		}
	}


	/**
	 * Loads an icon.
	 * @param iconPath
	 * @return
	 */
	private BufferedImage loadIcon (URL iconPath) {

		// Returns null after logging an IOException. ImageIO.read also returns null when no reader
		// accepts the image format.
		BufferedImage icon = null;

		try {
			icon = ImageIO.read( iconPath );
		}
		catch (IOException e1) {
			RxLogWriter.LOG.catching( e1 );
		}

		return icon;
	}

	/**
	 * @see belsatec.uikit.RxDialog#onOK()
	 */
	@Override
	protected void onOK() {
		
	}

	/**
	 * @see belsatec.uikit.RxDialog#getHelpCode()
	 */
	@Override
	protected int getHelpCode() {
		return 0;
	}
	
	/**
	 * Sets all available indications enabled.
	 * 
	 * @param flag - true for enable
	 */
	void setAllIndicationsEnabled(boolean flag, boolean allowBridge) {
		// An indication is enabled only when flag is true and its bridge status equals
		// allowBridge. With flag true and allowBridge false, every non-bridge indication is on;
		// with flag true and allowBridge true, only bridges are on; with flag false, all are off.
		// Every disabled indication also loses its selected flag.
		for (Indication indication : indications) {
			boolean isBridge = indication.isBridge();
			boolean enabled = flag &&
					(
							(!isBridge && !allowBridge)
							||
							(isBridge && allowBridge)
					);
			indication.setButtonEnabled(enabled);
			if (!enabled) {
				indication.setSelected(false);
			}
		}
	}
	
	/**
	 * Sets enabled or disabled all available materials.
	 * 
	 * @param flag - true for enable
	 */	
	void setAllMaterialsEnabled(boolean flag){
		
		// Disabling also clears the selected flags; enabling leaves them as they are.
		for( Material material : defMaterials ){
			material.setButtonEnabled( flag );
			if( ! flag ){
				material.setSelected( false );
			}
		}				
	}
	
	/**
	 * Sets enabled or disabled all available shades.
	 * 
	 * @param flag - true for enable
	 */		
	void setAllShadesEnabled(boolean flag){
		
		// The character button follows the shade buttons, so this needs createShadeSelectionPanel
		// to have run first.
		for( Shade shade : defShades.keySet() ){
			shade.setButtonEnabled(flag);
			if( ! flag ){
				shade.setSelected( false );
			}
		}
		m_charButton.setEnabled( flag );
	}

	/**
	 * Unlinks and hides the bridge points of unsaved bridge indications on selected teeth.
	 */
	public void deselectUnsavedBridgePoints( Tooth clickedTooth ) {		
		// Only teeth in state 2 pass this test. When a clicked tooth is given, that tooth is
		// skipped; with null, every state-2 tooth is processed.
		for( Tooth tooth : toothMap.values() ) {
			if( tooth.getState() == 3 || tooth.getState() != 2 ) {
				continue;
			}
			if( (clickedTooth != null) && (clickedTooth == null || clickedTooth.getToothNumber() == tooth.getToothNumber()) ) {
				continue;
			}
			Indication unsavedIndication = null;			
			if( m_currentRestoration != null ) {
				// The indication comes from the current restoration when it contains this tooth,
				// or otherwise from the order's restoration stored for this tooth; later loop
				// passes overwrite earlier ones.
				for( Tooth currentTooth : m_currentRestoration.getSelectedTeeth() ) {
					if( currentTooth != null && currentTooth.getToothNumber() == tooth.getToothNumber() ) {
						unsavedIndication = m_currentRestoration.getSelectedIndication();
						continue;
					}					
					OrderRestoration toothRestoration = m_Order.getRestoration( tooth.getToothNumber(), false );
					if( toothRestoration != null ){
						unsavedIndication = toothRestoration.getSelectedIndication();
					}
				}
			}
			if( unsavedIndication == null ) {				
				continue;
			}
			if( ! unsavedIndication.isBridge() ) {
				continue;
			}
			List<BridgeIndicator> unsavedBridgeSelections = unsavedIndication.getSelectedBridgeIndicators();
			if( unsavedBridgeSelections == null ) {
				continue;
			}			
			// Every available or linked point is taken out of the indication's list and reset to
			// unlinked and unavailable. The iterator's remove avoids a
			// ConcurrentModificationException.
			Iterator<BridgeIndicator> bridgeIndIter = unsavedBridgeSelections.iterator();
			while( bridgeIndIter.hasNext() ) {
				BridgeIndicator bridgeInd = bridgeIndIter.next();
				if( bridgeInd.isAvailable() || bridgeInd.isLinked() ) {
					if( unsavedIndication != null ){
						bridgeIndIter.remove();
					}
					bridgeInd.setLinked(false);
					bridgeInd.setAvailable(false);
				}
			}			
		}
		repaintToothArea();		
	}
	
	/**
	 * Hides all unlinked bridge points.
	 */
	public void hideUnlinkedBridgePoints() {				
		// Linked points keep their state. No repaint happens here, but repaint only schedules
		// painting, so a repaint requested just before or after by the caller still shows the
		// change.
		for( BridgeIndicator bridgeInd : bridgePointsList ) {			
			if( bridgeInd.isAvailable() && !bridgeInd.isLinked() ) {
				bridgeInd.setAvailable( false );
			}
		}
	}
	
	/**
	 * Creates the bridge points list.
	 */
	public void createBridgePointsList() {		
		// A new list is built on each call. Each defined location is copied, unless a bridge
		// restoration in the order already holds an indicator for the same tooth pair; that stored
		// object is used instead, so linking on the map changes the order's own indicator. When
		// several restorations hold the pair, the last one found wins.
		bridgePointsList = new ArrayList<>();
		for( BridgeIndicator bridgeInd : CadCamOrderDefinitions.BridgeIndicatorLocationMap ){
			RxLogWriter.LOG.debug("creating bridge point for teeth: " + bridgeInd.getTooth1Id() + ", " + bridgeInd.getTooth2Id());	
			BridgeIndicator newBridgeInd = new BridgeIndicator( bridgeInd );			
			if( m_Order.getRestorations() != null && m_Order.getRestorations().size() > 0  ){
				for( OrderRestoration restoration : m_Order.getRestorations() ){
					Indication indication = restoration.getSelectedIndication();
					if( indication != null && indication.isBridge() ){
						List<BridgeIndicator> bridgeIndigators =  indication.getSelectedBridgeIndicators();
						if( bridgeIndigators != null ){
							for( BridgeIndicator existingBridgeInd :  bridgeIndigators ){
								if( existingBridgeInd.getTooth1Id() == bridgeInd.getTooth1Id() &&
									existingBridgeInd.getTooth2Id() == bridgeInd.getTooth2Id() ){
									// Reuse the bridge point already in the order.
									if( existingBridgeInd.getOrderNumber() == 0 ){
										existingBridgeInd.setOrderNumber( bridgeInd.getOrderNumber() );
									}
									newBridgeInd = existingBridgeInd;
								}
							}
						}
					}
				}
			}			
			bridgePointsList.add( newBridgeInd );
		}
	}

	/**
	 * A polling thread: it wakes every POPUP_DELAY milliseconds and, once the mouse has rested
	 * longer than that since the last resetTimer, shows a small window above the cursor with the
	 * tooth number and up to two restoration summaries. It reads the outer class's mouse fields,
	 * which the map's motion listener writes.
	 */
	class ToothOverviewPupupTimer extends Thread{
		
		/**
		 * Used both as the sleep interval and as the rest threshold, so the popup appears 50 to
		 * 100 milliseconds after the mouse stops.
		 */
		long POPUP_DELAY = 50;
		JWindow m_toothPopupWindow;
		Dimension toothPopupWindowSize =  new Dimension(80,40);
		/**
		 * 80 by 40 when only the tooth number is shown; 199 by 70 with restoration lines.
		 */
		Dimension restorationPopupWindowSize = new Dimension(199,70);
		JLabel infoLabel = new JLabel();
		JLabel info2Label = new JLabel();
		JLabel restoration1Label = new JLabel();
		JLabel restoration2Label = new JLabel();
		JPanel restorationInfoPanel;
		JPanel toothInfoPanel;
		long startTime;
		/**
		 * running ends the loop. waiting is set by resetTimer and cleared once the popup is shown,
		 * so the popup appears once per pause.
		 */
		boolean running = true;
		boolean waiting = false;
		
		public ToothOverviewPupupTimer( ToothMapView toothMapView ){
			m_toothPopupWindow = new JWindow();
			m_toothPopupWindow.setLayout( new GridBagLayout() );
			m_toothPopupWindow.getContentPane().setBackground( Color.cyan );
			// setOpacity throws UnsupportedOperationException when the graphics device does not
			// support translucent windows.
			m_toothPopupWindow.setOpacity( 0.92f );			
			toothInfoPanel = PanelFactory.createEmptyPanel(1);
			toothInfoPanel.setBackground( Color.cyan );
			toothInfoPanel.add( infoLabel );
			m_toothPopupWindow.add( toothInfoPanel );
			restorationInfoPanel = PanelFactory.createEmptyPanel(1);
			restorationInfoPanel.setBackground( Color.cyan );
			restorationInfoPanel.add( info2Label );
			restorationInfoPanel.add( restoration1Label );
			restorationInfoPanel.add( restoration2Label );
			
			m_toothPopupWindow.setPreferredSize(toothPopupWindowSize);
			m_toothPopupWindow.setMinimumSize(toothPopupWindowSize);
			m_toothPopupWindow.setMaximumSize(toothPopupWindowSize);
			m_toothPopupWindow.setSize(toothPopupWindowSize);
			// APPLICATION_EXCLUDE keeps modal dialogs from blocking this window.
			m_toothPopupWindow.setModalExclusionType( Dialog.ModalExclusionType.APPLICATION_EXCLUDE );
			m_toothPopupWindow.pack();
			m_toothPopupWindow.validate(); 
			m_toothPopupWindow.setLocationRelativeTo( toothMapView );
		}
		
		@Override
		public void run(){			
			while( running ){
				try{
					sleep( POPUP_DELAY );
						if( running && waiting ){
							long currTime = new Date().getTime();
							if( currTime - startTime > POPUP_DELAY ) {
								for( Integer toothNumber :  CadCamOrderDefinitions.ToothLocationMap.keySet() ) {
									Tooth toothArea = toothMap.get( toothNumber );				
									boolean isMouseOver = toothArea.isClickedArea( m_mouseX, m_mouseY );
									if( isMouseOver ) {
										RxLogWriter.LOG.debug("mouse cursor stopped x:" + m_mouseX + " y:" + m_mouseY );
										waiting = false;
										if( m_toothPopupWindow != null) {
											m_toothPopupWindow.setVisible( false );
										}
										// The first line describes the tooth's own restoration and
										// the second a bridge restoration covering the tooth. A
										// missing shade only drops its suffix.
										OrderRestoration toothRestorations = m_Order.getRestoration( toothNumber, true );										
										OrderRestoration bridgeRestorations = m_Order.getBridgeRestoration( toothNumber );
										infoLabel.setText( ResImg3D.L_TOOTH + " " + toothArea.getToothNumberInCurrentSystem() );
										info2Label.setText( ResImg3D.L_TOOTH + " " + toothArea.getToothNumberInCurrentSystem() );
										if( toothRestorations != null ) {						
											Indication indication = toothRestorations.getSelectedIndication();
											Material material = toothRestorations.getSelectedMaterial();
											Shade shade = toothRestorations.getSelectedShade();

											String shadeName = (shade != null) ? (" - " + shade.getName()) : "";
											
											String labelText = indication.getIndicationName() + " - " + material.getName() + shadeName;
											restoration1Label.setText(labelText);
										}
										else {
											restoration1Label.setText( "" );
										}
										if( bridgeRestorations != null ) {
											Indication indication = bridgeRestorations.getSelectedIndication();
											Material material = bridgeRestorations.getSelectedMaterial();
											Shade shade = bridgeRestorations.getSelectedShade();											
											String shadeName = (shade != null) ? (" - " + shade.getName()) : "";
											
											String labelText = indication.getIndicationName() + " - " + material.getName() + shadeName;
											restoration2Label.setText(labelText);
										}
										else {
											restoration2Label.setText( "" );
										}										
										// With no restoration the small tooth panel is shown,
										// otherwise the restoration panel; the panels are swapped
										// and the window resized. The window is centred
										// horizontally on the cursor and placed 15 pixels above
										// it. For example, a cursor at screen point (500, 300)
										// puts the small window at (460, 245) and the large one at
										// (400, 215).
										if( toothRestorations == null && bridgeRestorations == null ) {											
											m_toothPopupWindow.add( toothInfoPanel );
											m_toothPopupWindow.remove( restorationInfoPanel );
											m_toothPopupWindow.setPreferredSize( toothPopupWindowSize );
											m_toothPopupWindow.setMinimumSize( toothPopupWindowSize );
											m_toothPopupWindow.setMaximumSize( toothPopupWindowSize );
											m_toothPopupWindow.setSize( toothPopupWindowSize );		
											m_toothPopupWindow.pack();
											m_toothPopupWindow.validate();
											m_toothPopupWindow.setLocation( (int)( m_mouseXOnScreen - toothPopupWindowSize.getWidth() / 2 ),
													(int)( m_mouseYOnScreen - toothPopupWindowSize.getHeight() - 15 ) );
										} else {
											m_toothPopupWindow.remove( toothInfoPanel );
											m_toothPopupWindow.add( restorationInfoPanel );
											m_toothPopupWindow.setPreferredSize( restorationPopupWindowSize );
											m_toothPopupWindow.setMinimumSize( restorationPopupWindowSize );
											m_toothPopupWindow.setMaximumSize( restorationPopupWindowSize );
											m_toothPopupWindow.setSize( restorationPopupWindowSize );		
											m_toothPopupWindow.pack();
											m_toothPopupWindow.validate();
											m_toothPopupWindow.setLocation( (int)( m_mouseXOnScreen - restorationPopupWindowSize.getWidth() / 2 ),
													(int)( m_mouseYOnScreen - restorationPopupWindowSize.getHeight() - 15 ) );
										} 
										m_toothPopupWindow.setVisible( true );
										m_toothPopupWindow.toFront();
										// Only the first tooth under the cursor is reported.
										break;
									}
								}
							}
						}
				}
				catch( InterruptedException e ){
					RxLogWriter.LOG.debug("mouse motion delay fail: " + e.getMessage() );
				}
				catch( Exception e ){
					RxLogWriter.LOG.debug("mouse motion popup fail: " + e.getMessage() );
				}
			}
		}
		
		/**
		 * Hides any popup and restarts the rest period from now.
		 */
		public void  resetTimer(){
			if( m_toothPopupWindow != null ){
				m_toothPopupWindow.setVisible( false );
			}
			startTime = new Date().getTime();
			waiting = true;			
		}
		
		/**
		 * The loop ends after its current sleep, and callers drop the thread.
		 */
		public void stopTimer(){
			running = false;
			waiting = false;
			if( m_toothPopupWindow != null ){
				m_toothPopupWindow.setVisible( false );
			}
		}
	}

	/**
	 * Opens a bare frame holding a single label; it does not create this dialog.
	 */
	public static void main(String[] argh) {
		JFrame frame = new JFrame();
		frame.setLayout( new GridBagLayout() );
		frame.add( new JLabel("mouse cursor stopped x") );		
		frame.pack();

		frame.setLocationRelativeTo( null );
		frame.setVisible( true );
	}

	@SuppressWarnings("serial")
	class ToothMapView extends JPanel {

		IToothSelector parent;
		ToothOverviewPupupTimer popupTimer;
		/**
		 * Two Tooth objects without a parent act as the upper and lower jaw buttons; only their
		 * icons and hit areas are used.
		 */
		Tooth upperJawTooth;
		Tooth lowerJawTooth;
		/**
		 * At most one jaw is selected at a time; selecting one clears the other.
		 */
		private boolean m_upperJawSelected = false;
		private boolean m_lowerJawSelected = false;
		private boolean drawJawButtonsAlways;
		
		public ToothMapView(IToothSelector parent){
			
			super.setBackground(PANEL_AVAILABLE_COLOR);
			this.parent = parent;

			URL url1 = ResImg3D.class.getResource("images/i_visibility_upper_32.png");
			URL url2 = ResImg3D.class.getResource("images/i_visibility_upper_32_s.png");
			upperJawTooth = new Tooth( null, 0, 127, 220);
			upperJawTooth.loadIcons( url1, url2, null, null, 32 );

			url1 = ResImg3D.class.getResource("images/i_visibility_lower_32.png");
			url2 = ResImg3D.class.getResource("images/i_visibility_lower_32_s.png");
			lowerJawTooth = new Tooth( null, 1, 127, 270);
			lowerJawTooth.loadIcons(url1, url2, null, null, 32 );			

			addFocusListener( new FocusListener() {
				@Override
				public void focusLost( FocusEvent arg0 ) {
					if( popupTimer != null ){
						popupTimer.stopTimer();
						popupTimer = null;
					}								
				}				
				@Override
				public void focusGained( FocusEvent arg0 ) {
				}				
			});					
			
			addMouseListener(new MouseAdapter() {
				
				// A click is checked as a tooth, then as a bridge point, then as a jaw. After that
				// the indication buttons are gated: half-jaw indications need a selected jaw, a
				// bridge needs exactly one selected tooth that already carries an individual
				// indication, and every other indication needs at least one selected tooth. For
				// example, one fresh tooth enables the ordinary indications and disables bridge
				// and half-jaw ones.
				public void mousePressed(MouseEvent me) {
					RxLogWriter.LOG.debug( "mousePressed" );
					int x = me.getX();
					int y = me.getY();
					RxLogWriter.LOG.debug("x:" + x + " y:" + y );
					checkToothSelection(me.getX(), me.getY());
					checkBridgePointSelection(me.getX(), me.getY());
					checkJawSelection(me.getX(), me.getY());
					if (m_currentRestoration != null) {
						for (Indication ind : indications) {
							List<Tooth> selectedTeeth = m_currentRestoration.getSelectedTeeth();
							if (ind.isMustSelectHalf()) {
								ind.setButtonEnabled(m_upperJawSelected || m_lowerJawSelected );
							}
							else if (ind.isBridge()) {
								boolean bridgeAllowed = selectedTeeth.size() == 1 && selectedTeeth.get(0).containsIndividualIndication();
								ind.setButtonEnabled(bridgeAllowed);
							}
							else {
								boolean indicationAllowed = selectedTeeth.size() > 0;
								ind.setButtonEnabled(indicationAllowed);
							}
						}
					}
					// In layout-edit mode the tooth or bridge point under the cursor is recorded
					// for dragging, together with the grab offset inside the tooth. A click on
					// empty space logs every tooth and bridge position at debug level, formatted
					// as source lines.
					if( ! m_editTeethViewMode ){
						return;
					}
					// Edit mode: pick a tooth or bridge point to drag, or log the current layout.
					selectedTooth = -1;					
					for( Integer toothNumber :  CadCamOrderDefinitions.ToothLocationMap.keySet() ) {
						Tooth toothArea = toothMap.get( toothNumber );
						boolean isClicked = toothArea.isClickedArea( x, y );
						if( isClicked ) {
							insideX = x - toothArea.getX();
							insideY = y - toothArea.getY();
							selectedTooth = toothNumber.intValue();
							break;
						}						
					}
					selectedBridgeInd = null;					
					for( BridgeIndicator bridgeInd : bridgePointsList ){						
						boolean isClicked = bridgeInd.isClickedArea( x, y );
						if( isClicked ){
							selectedBridgeInd = bridgeInd;
							RxLogWriter.LOG.debug("Bridge point: " + selectedBridgeInd.toString() );
							break;
						}						
					}					
					if( selectedTooth < 0 && selectedBridgeInd == null ) {						
						for( Integer toothNumber :  CadCamOrderDefinitions.ToothLocationMap.keySet() ) {
							Tooth toothArea = toothMap.get( toothNumber );
							RxLogWriter.LOG.debug( "toothLocationMap.put(" + toothArea.getToothNumber() + 
									", new Integer[]{" + toothArea.getX() + ", " + toothArea.getY() + "} );");
						}
						for( BridgeIndicator bridgeInd : bridgePointsList ){
							RxLogWriter.LOG.debug( "BridgeIndicatorLocationMap.add( new BridgeIndicator(" + 
									bridgeInd.getTooth1Id() + "," + bridgeInd.getTooth2Id() + ", " + bridgeInd.getMapX() + "," + bridgeInd.getMapY() + ") );" );
						}						
					}									
				} //end of mousePressed()
				public void mouseReleased(MouseEvent me) {
				}
				// Each entry starts a new popup thread; exit and focus loss stop it.
				public void mouseEntered(MouseEvent me) {
					popupTimer = new ToothOverviewPupupTimer( ToothMapView.this );
					popupTimer.resetTimer();
					popupTimer.start();
				}
				public void mouseExited(MouseEvent me) {
					if( popupTimer != null ){
						popupTimer.stopTimer();
						popupTimer = null;
					}								
				}
			});

			addMouseMotionListener( new MouseMotionAdapter() {
				// Stores the cursor position for the popup thread and restarts its rest period,
				// which also hides any visible popup.
				public void mouseMoved( MouseEvent me ) {
					m_mouseX = me.getX();
					m_mouseY = me.getY();
					m_mouseXOnScreen = me.getXOnScreen();
					m_mouseYOnScreen = me.getYOnScreen();
					if( popupTimer != null){
						popupTimer.resetTimer(); 
					}
				}
				// In layout-edit mode a dragged tooth keeps its grab offset, and a dragged bridge
				// point is centred on the cursor, as long as the cursor stays inside the item's
				// hit area.
				public void mouseDragged( MouseEvent me ) {
					if( ! m_editTeethViewMode ){
						return;
					}
					if( selectedTooth >= 0 ) {
						int x = me.getX();
						int y = me.getY();
						Tooth toothArea = toothMap.get( selectedTooth );
						boolean isClicked = toothArea.isClickedArea( x, y );
						if( isClicked ) {
							if( toothArea != null && insideX != 0 && insideX != 0 ) {
								toothArea.setX( x - insideX );
								toothArea.setY( y - insideY );
								repaintToothArea();
							}
						}
					}
					if( selectedBridgeInd != null ){
						int x = me.getX();
						int y = me.getY();						
						boolean isClicked = selectedBridgeInd.isClickedArea( x, y );
						if( isClicked ) {
							selectedBridgeInd.setMapX( x );
							selectedBridgeInd.setMapY( y );
							repaintToothArea();
						}
					}
				}
			});
			
			createToothMap();
		} //end of constructor	
		
		/**
		 * insideX and insideY hold the grab offset inside the dragged tooth. selectedTooth is -1
		 * when a click hits no tooth.
		 */
		int insideX = 0;
		int insideY = 0;
		int selectedTooth = 0;
		BridgeIndicator selectedBridgeInd = null;
		
		public void createToothMap() {

			// Only positive tooth numbers with exactly two non-negative coordinates get a Tooth.
			// Each tooth's white and grey icons are loaded by number at size 70.
			for (Integer toothNum : CadCamOrderDefinitions.ToothLocationMap.keySet()) {

				if (toothNum.intValue() > 0) {

					Integer[] coords = CadCamOrderDefinitions.ToothLocationMap.get(toothNum);

					if (coords.length == 2 && (coords[0].intValue() >= 0 && coords[1].intValue() >= 0)) {
						Tooth toothArea = new Tooth(parent, toothNum.intValue(), coords[0], coords[1]);
						int defaultToothNumbering = RxSettings.getGN(100, 0);
						// Teeth that the order already holds are re-parented to this view's
						// parent, so their callbacks reach this dialog.
						List<Tooth> existingTeeth = m_Order.getToothWithRestoration( toothNum, true );
						if( existingTeeth != null ){
							for( Tooth existingTooth : existingTeeth ){
								existingTooth.resetParent(parent);
							}
						}
						toothArea.resetToothNumberingSystem(defaultToothNumbering);
						
						URL whiteIconPath = ResImg.class.getResource( "tooth_white_" + toothNum + ".png" );
						URL greyIconPath = ResImg.class.getResource( "tooth_grey_inside_" + toothNum + ".png" );												
						
						toothArea.loadIcons( whiteIconPath, greyIconPath, null, null, 70 );

						toothMap.put(toothNum, toothArea);
					}
				}
			}
			
		}
		
		/**
		 * Ignored while editing an existing restoration. The first tooth hit clears any jaw
		 * selection and deselects every state-4 tooth. A state-3 tooth is selected with bridges
		 * allowed; any other tooth toggles between state 1 and state 2 (a state other than 1
		 * becomes 1) and is selected without bridges.
		 */
		public void checkToothSelection( int x, int y ) {		
			boolean clickTargetFound = false;
			boolean isBridgeSelection = (m_currentRestoration != null) &&
					(m_currentRestoration.getSelectedIndication() != null) &&
					(m_currentRestoration.getSelectedIndication().isBridge());
			if (!m_editExistingMode) {
				Tooth clickedTooth = null;
				for (Tooth tooth : toothMap.values()) {
					boolean isClicked = tooth.isClickedArea(x, y);
					if (isClicked) {
						if (!clickTargetFound) {
							m_upperJawSelected = false;
							m_lowerJawSelected = false;
							for (Tooth t : toothMap.values()) {
								if (t.getState() == 4) {
									t.deselect();
									if( m_currentRestoration != null ) {
										m_currentRestoration.removeToothSelection( t );
									}
								}
							}
							if (tooth.getState() == 3) {
								setSelectedTooth(tooth, true); //one more opportunity to select and edit bridge
							} else {
								if (tooth.getState() == 1) {
									tooth.setState(2);
								} else {
									tooth.setState(1);
								}
								setSelectedTooth(tooth, false);
							}
							clickTargetFound = true;
							clickedTooth = tooth;
							break;
						}
					}
				}

				// When no tooth was hit and a bridge indication is current, the click is left to
				// the bridge-point check, so bridge links survive. Otherwise unsaved bridge points
				// are reset and unlinked ones hidden.
				if (clickedTooth == null && (clickTargetFound || isBridgeSelection)) {
					return;
				}
				deselectUnsavedBridgePoints(clickedTooth);
				hideUnlinkedBridgePoints();
			}
		}
		
		/**
		 * Ignored while editing an existing restoration. A jaw click toggles that jaw and clears
		 * the other, removes every tooth from the current restoration, then selects the chosen
		 * jaw's teeth or, when the jaw was toggled off, none.
		 */
		private void checkJawSelection( int x, int y ) {
			if (!m_editExistingMode) {
				boolean upperJawClicked = upperJawTooth.isClickedArea( x, y );
				boolean lowerJawClicked = lowerJawTooth.isClickedArea( x, y );
				if (upperJawClicked) {
					m_upperJawSelected = !m_upperJawSelected;
					if (m_upperJawSelected) {
						m_lowerJawSelected = false;
					}
				}
				if (lowerJawClicked) {
					m_lowerJawSelected = !m_lowerJawSelected;
					if (m_lowerJawSelected) {
						m_upperJawSelected = false;
					}
				}
				if (upperJawClicked || lowerJawClicked) {
					for (int toothNumber : toothMap.keySet()) {
						Tooth tooth = toothMap.get(toothNumber);
						deselectToothFromOrder( tooth ); // On first pass deselect everything
					}
					setSelectedJaw(m_upperJawSelected, m_lowerJawSelected);
				}								
			}			
		}
		
		/**
		 * Check whether the mouse directly clicked on a visible bridge point
		 * @param x
		 * @param y
		 */
		public void checkBridgePointSelection(int x, int y) {
			// Clicking a linked point that the current indication holds unlinks it and removes it
			// from the indication. Clicking an available unlinked point links it and adds it to
			// the indication. Any click on a point clears the jaw selection.
			Indication currentIndication = m_currentRestoration != null ? m_currentRestoration.getSelectedIndication() : null;
			List<Integer> currentTeethNumbers = new ArrayList<Integer>();
			if (m_currentRestoration != null && m_currentRestoration.getSelectedTeeth().size() > 0) {
				for (Tooth currentTooth : m_currentRestoration.getSelectedTeeth()) {
					currentTeethNumbers.add(currentTooth.getToothNumber());
				}
			} else {
				// No current restoration; use a tooth number that does not exist.
				currentTeethNumbers.add(-1);
			}

			for (Integer currentTeethNumber : currentTeethNumbers) {
				for (BridgeIndicator bridgeInd : bridgePointsList) {
					boolean isClicked = bridgeInd.isClickedArea(x, y);
					if (isClicked) {
						m_upperJawSelected = false;
						m_lowerJawSelected = false;
						if (bridgeInd.isLinked()) {
							boolean isOnCurrentIndicationsList = false;
							List<BridgeIndicator> currentBridgeIndList;
							if (currentIndication != null) {
								currentBridgeIndList = currentIndication.getSelectedBridgeIndicators();
							} else {
								currentBridgeIndList = null;
							}
							if (currentBridgeIndList != null) {
								for (BridgeIndicator existingBridgeInd : currentBridgeIndList) {
									if (existingBridgeInd.getTooth1Id() == bridgeInd.getTooth1Id()
											&& existingBridgeInd.getTooth2Id() == bridgeInd.getTooth2Id()) {
										isOnCurrentIndicationsList = true;
									}
								}
							}
							if (isOnCurrentIndicationsList) {
								bridgeInd.setLinked(false);
								if (currentIndication != null) {
									currentIndication.removeBridgeIndicator(bridgeInd);
								}
							}
						} else if (bridgeInd.isAvailable()) {
							bridgeInd.setLinked(true);
							if (currentIndication != null)
								currentIndication.addBridgeIndicator(bridgeInd);
						}

						repaintToothArea();
						break;
					}
				}
			}
		}
		
		@Override
		public void paint( Graphics g ) {
			
			// Layers are painted in order, and drawnTeethIcons lets each tooth be drawn only once,
			// so the first layer wins: the current selection in its indication colour, then
			// state-3 teeth of saved and created restorations in multiple colours, then all
			// remaining teeth. Bridge and half-jaw indications never colour individual teeth.
			Graphics2D g2d = (Graphics2D) g;
			super.paint( g2d );
			
			ArrayList<OrderRestoration> restorations = new ArrayList<>();
			restorations.addAll( m_Order.getRestorations() );
			restorations.addAll( m_allCreatedRestorations );
			ArrayList<Integer> drawnTeethIcons = new ArrayList<>();

			if( m_currentRestoration != null ){

				Indication indication = m_currentRestoration.getSelectedIndication();
				for( Tooth tooth : m_currentRestoration.getSelectedTeeth() ){
					if( indication != null && ( ! ( indication.isBridge() || indication.isMustSelectHalf() )) ){
						if( tooth != null && ! ( drawnTeethIcons.contains( tooth.getToothNumber() ) ) ){
							BufferedImage incidationIcon = tooth.generateIconByColor( indication.getIndicationColor() );
							g.drawImage( incidationIcon, tooth.getX(), tooth.getY(), null );
							drawnTeethIcons.add( tooth.getToothNumber() );
						}
					}
				}
			}

			for( OrderRestoration restoration : restorations ){

				Indication indication = restoration.getSelectedIndication();
				for( Tooth tooth : restoration.getSelectedTeeth() ){
					if( indication != null && ( ! ( indication.isBridge() || indication.isMustSelectHalf() )) ){
						if( tooth != null && ! ( drawnTeethIcons.contains( tooth.getToothNumber() ) )){
							if( tooth.getState() == 3 ){
								BufferedImage incidationIcon = tooth.generateMultiColorIcon( indication.getIndicationColor() );
								g.drawImage( incidationIcon, tooth.getX(), tooth.getY(), null );
								drawnTeethIcons.add( tooth.getToothNumber() );
							}
						}
					}
				}				
			}

			Iterator<Tooth> toothIterator = toothMap.values().iterator();
			while( toothIterator.hasNext() ){
				Tooth tooth = toothIterator.next();
				// Remaining teeth get the base icon, then the plain icon for states 1 and 4 or the
				// orange one for state 2. A state-3 tooth with no matching restoration shows only
				// the base icon.
				if( ! drawnTeethIcons.contains( tooth.getToothNumber() ) ){
					g.drawImage( tooth.getPseudoIcon(), tooth.getX(), tooth.getY(), null );
					if( tooth.getState() == 1 || tooth.getState() == 4 ){
						g.drawImage( tooth.getToothIcon(), tooth.getX(), tooth.getY(), null );
						drawnTeethIcons.add( tooth.getToothNumber() );
					}
					else if( tooth.getState() == 2 ){
						g.drawImage( tooth.getOrangeIcon(), tooth.getX(), tooth.getY(), null );
						drawnTeethIcons.add( tooth.getToothNumber() );
					}
				}				
			}

			BufferedImage upperJawIcon = upperJawTooth.getToothIcon();
			BufferedImage lowerJawIcon = lowerJawTooth.getToothIcon();
			if( m_upperJawSelected ){
				upperJawIcon = upperJawTooth.getPseudoIcon();
			}
			if( m_lowerJawSelected ){
				lowerJawIcon = lowerJawTooth.getPseudoIcon();
			}
			// Unless drawing is forced, a jaw button appears only when a half-jaw restoration
			// covers teeth on that side. Tooth numbers up to 28 count as upper jaw and all others
			// as lower jaw.
			boolean drawUpperJawButton = drawJawButtonsAlways;
			boolean drawLowerJawButton = drawJawButtonsAlways;
			if( ! drawJawButtonsAlways ){
				for( OrderRestoration restoration : restorations ){
					Indication indication = restoration.getSelectedIndication();
					if( indication != null && indication.isMustSelectHalf() ){
						for( Tooth tooth : restoration.getSelectedTeeth() ){
							int toothNumber = tooth.getToothNumber(); 
							if( toothNumber <= 28 ){
								drawUpperJawButton = true;
							}
							else{
								drawLowerJawButton = true;
							}
						}
					}
				}
			}
			if( drawUpperJawButton ){
				g.drawImage( upperJawIcon, upperJawTooth.getX(), upperJawTooth.getY(), null );
			}
			if( drawLowerJawButton ){
				g.drawImage( lowerJawIcon, lowerJawTooth.getX(), lowerJawTooth.getY(), null );
			}
			g.setColor( Color.BLACK );
			// Horizontal divider between the two jaws at y = 260.
			g.drawLine( 15, 260, 255, 260 );

			// A radius of 7 gives 14-pixel circles. Points on the side of a selected jaw are
			// skipped (first tooth up to 28 for the upper jaw, 31 and above for the lower jaw).
			// Points with an indication colour are outlined and filled.
			int bridgePointRad = 7;
			Iterator<BridgeIndicator> bridgeIndIter = bridgePointsList.iterator();
			while( bridgeIndIter.hasNext() ){
				BridgeIndicator bridgeInd = bridgeIndIter.next();
				g.setColor( Color.GRAY );
				int toothId = bridgeInd.getTooth1Id();
				if( (m_upperJawSelected && toothId <= 28) || (m_lowerJawSelected && toothId >= 31) ) {
					continue;
				}
					
				if( m_devEnv ) {					
					g.drawOval( bridgeInd.getMapX() - bridgePointRad, bridgeInd.getMapY() - bridgePointRad, bridgePointRad * 2, bridgePointRad * 2 );					
				}
				Color indicationColor = bridgeInd.getIndicationColor();
				if( indicationColor != null ){				
					g.drawOval( bridgeInd.getMapX() - bridgePointRad, bridgeInd.getMapY() - bridgePointRad, bridgePointRad * 2, bridgePointRad * 2 );
					g.setColor( indicationColor );
					g.fillOval( bridgeInd.getMapX() - bridgePointRad, bridgeInd.getMapY() - bridgePointRad, bridgePointRad * 2, bridgePointRad * 2 );
				}
			}
			g2d.dispose();
		}
		
		public void setDrawJawButtonsAlways( boolean drawJawButtonsAlways ){
			this.drawJawButtonsAlways = drawJawButtonsAlways;
		}
		
		/**
		 * Clears both flags without repainting; callers repaint later.
		 */
		public void deselectJawButtons() {
			m_upperJawSelected = false;
			m_lowerJawSelected = false;
		}
	} // End of the ToothMapView class.
	
	@Override
	public void setSelectedTooth(Tooth selectedTooth, boolean allowBridge) {
		// The tooth is expected to be non-null, since it is logged and looked up below. The
		// restoration is created on first use, and the label lists the selected teeth in the
		// current numbering joined by ", ", for example "11, 12". The same text is kept for usage
		// tracking.
		RxLogWriter.LOG.debug("setting tooth selected:" + selectedTooth.getToothNumberInCurrentSystem() );
		if (m_currentRestoration == null)
			m_currentRestoration = new OrderRestoration();
		m_currentRestoration.notifyToothSelection(selectedTooth);
		if (selectedTooth != null) {
			List<Tooth> selectedTeeth = m_currentRestoration.getSelectedTeeth();
			if (selectedTeeth.size() == 0) {
				m_selectedTeethText.setText(" ");
			} else {

				String summary = selectedTeeth.stream().map(t -> t.getToothNumberInCurrentSystem()).collect(Collectors.joining(", "));

				m_selectedTeethText.setText(summary);
				m_toothSelection = summary;
			}
		}

		// With flag false every indication is disabled and deselected, whatever allowBridge says.
		// The lines below then re-enable them unless the tooth already belongs to a bridge
		// restoration, in which case all stay off.
		setAllIndicationsEnabled(false, allowBridge);
		m_toothMapView.grabFocus();
		m_toothMapView.requestFocus();

		OrderRestoration existingBridgeRestoration = this.m_Order.getBridgeRestoration( selectedTooth.getToothNumber() );
		if( existingBridgeRestoration == null ){
			enableIndications( true, allowBridge );
		}
		else{
			enableIndications( false, false );
		}
	}
	
	/**
	 * Selects jaw.
	 * 
	 * @param selectUpperArc
	 * @param selectLowerArc
	 */
	public void setSelectedJaw(boolean selectUpperArc, boolean selectLowerArc) {
		// Each tooth of the chosen jaw is selected and then put into state 4, which a later
		// single-tooth click clears. Because setSelectedTooth runs once per tooth, the last tooth
		// of the jaw order decides the indication state until the mouse handler applies its
		// gating.
		if (m_currentRestoration == null) {
			m_currentRestoration = new OrderRestoration();
		}
		if (selectUpperArc) {
			for (int toothNumber : CadCamOrderDefinitions.UpperJawToothOrder) {
				Tooth tooth = toothMap.get(toothNumber);
				setSelectedTooth(tooth, false);
				tooth.setState(4);
			}
			m_selectedTeethText.setText(ResLibImg.L_UPPER_JAW);
		} else if (selectLowerArc) {
			for (int toothNumber : CadCamOrderDefinitions.LowerJawToothOrder) {
				Tooth tooth = toothMap.get(toothNumber);
				setSelectedTooth(tooth, false);
				tooth.setState(4);
			}
			m_selectedTeethText.setText(ResLibImg.L_LOWER_JAW);
		} else {
			m_selectedTeethText.setText(" ");
		}
	}

	/**
	 * Removes the given tooth from the current restoration.
	 */
	public void deselectToothFromOrder( Tooth removedTooth ) {
		// Creates the restoration on first use so removal always has a target.
		if (m_currentRestoration == null) {
			m_currentRestoration = new OrderRestoration();
		}
		m_currentRestoration.removeToothSelection(removedTooth);
	}

	/**
	 * Repaints the tooth area.
	 */
	@Override
	public void repaintToothArea() {
		m_toothMapView.repaint();
	}

	@Override
	public void setSelectedToothArea(int areaNumber) {

	}

	@Override
	public void updateRestorationList() {
        // Rebuilds the whole table-and-buttons row, repaints the map and repacks the dialog to
        // keep the fixed layout.
        m_vertRestorationsPanel.removeAll();
		createRestorationsAndButtonsPanel();
		m_toothMapView.repaint();
        m_vertRestorationsPanel.invalidate();
        pack();
        validate();
	}

	/**
	 * Clears the current restoration.
	 */
	public void clearCurrentRestoration() {
		m_currentRestoration = null;
	}

	/**
	 * Deselects all teeth.
	 */
	public void deselectAllTeeth() {
		for (Tooth tooth : toothMap.values()) {
			tooth.deselect();
		}
	}
	
	/**
	 * Checks if the given order has an unsaved indication.
	 * 
	 * @param order
	 * @return
	 */
	private boolean unsavedIndicationExists(OrderRestoration order) {
		// False for a null restoration or one without an indication. A bridge counts as unsaved
		// when any of its available bridge points is linked; any other indication counts when at
		// least one tooth is selected. For example, teeth chosen with an indication but Add never
		// pressed give true; right after Add the current restoration is null, which gives false.
		boolean result = false;
		if (order != null && order.getSelectedIndication() != null) {
			Indication currentInd = order.getSelectedIndication();
            if (currentInd.isBridge()) {
				result = order.getAvailableBridgeIndications().stream().anyMatch(bi -> bi.isLinked());
            }
			else{
				result = (order.getSelectedTeeth().size() > 0);
			}
		}
		return result;
    }
}
