/*
 * The surface scan screen of the 3D module: the surface models of the patient (face scans,
 * intraoral and imported models) held by the SurfaceController, each shown as a ControllableShape3D
 * in one 3D view. A model is selected by clicking it or in the list; the tools set its
 * orientation, show its properties, colour and texture, hide it, fit it onto another model and add
 * further scans. The screen exports the models (PRO, OBJ, STL, PLY or encapsulated DICOM) for the
 * module's export and cloud functions, and stores changed colours and visibility when it is left.
 */
package torrotor.surfacescan;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import javax.media.j3d.GraphicsConfigTemplate3D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import javafx.concurrent.Task;

import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.Locale;
import javax.media.j3d.Node;
import javax.media.j3d.PhysicalBody;
import javax.media.j3d.PhysicalEnvironment;
import javax.media.j3d.PickInfo;
import javax.media.j3d.PointLight;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.media.j3d.ViewPlatform;
import javax.media.j3d.VirtualUniverse;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JColorChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.TransferSyntax;

import belsatec.imodule.IModuleLifeCycle;
import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.ui.PanelFiFo;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.event.ImageChangeEvent;
import torrotor.event.ModuleChangeEvent;
import torrotor.event.ModuleChangeListener;
import torrotor.jawtracking.RxCanvas3D;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.SlicePanel;

import cyrerex.LAFConstants;
import cyrerex.borders.RoundedBorder;

import ralradex.tools.RxLogWriter;

import sellemex.model_3d_export.ObjFileWriter;
import sellemex.model_3d_export.ProFaceImageWriter;
import sellemex.model_3d_export.StlFileWriter;
import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.CView3d;
import sellemex.types.SurfaceModel;
import sellemex.types_3d.Constant3D;
import sellemex.types_3d.Model2D;
import sellemex.melmetra.ViewAttrib;

/**
 * Keeps one ControllableShape3D per SurfaceModel of the SurfaceController in a Java 3D scene and
 * mirrors them in a Swing list. Whenever the controller reports a change to its model list, or the
 * screen is shown, updateShapes rebuilds the map, the scene group and the list, reusing the shapes
 * of models already present. Selection is kept in step across three places: a click on the canvas,
 * a row of the list and the controller's current scan all pass through selectShape. The export
 * methods read the selected (or only) shape and its transform, and the leave task writes changed
 * overlays back to the imaging proxy.
 */
public class SurfaceScanUI extends AbstractUI implements ModuleChangeListener, ModelChangeListener, IModuleLifeCycle {

	private static final long serialVersionUID = 1L;

	/** Export formats (the module's export dialog numbers). */
	public static final int EXPORT_PRO = 0;
	/**
	 * Values 0 to 3 write the model's own mesh; the two DICOM values below only write the data set
	 * handed in by the caller.
	 */
	public static final int EXPORT_OBJ = 1;
	public static final int EXPORT_STL = 2;
	public static final int EXPORT_PLY = 3;
	public static final int EXPORT_DICOM_STL = 100;
	public static final int EXPORT_DICOM_PLY = 101;

	/**
	 * Indexes of the two collapsible groups in the PanelFiFo, used both to add them and to open
	 * them.
	 */
	private static final int FIFO_SURFACE = 0;
	private static final int FIFO_MODELS = 1;

	private final SurfaceController m_SurfaceController;
	/** The shown models by owner image (or model) in the order of the controller. */
	private final LinkedHashMap<SurfaceModel, ControllableShape3D> m_Shapes = new LinkedHashMap<SurfaceModel, ControllableShape3D>();
	/**
	 * Null when nothing is selected; it is cleared by updateShapes whenever its model leaves the
	 * controller's list.
	 */
	private ControllableShape3D m_SelectedShape;

	/**
	 * Stays null when the 3D view could not be created, which is why the camera methods check it.
	 */
	private ScanCanvas3D m_Canvas;
	/**
	 * Parent of every shape in the live scene; its capabilities let shapes be added and detached
	 * after the scene is live.
	 */
	private BranchGroup m_ShapesGroup;
	private final DefaultListModel<ControllableShape3D> m_ListModel = new DefaultListModel<ControllableShape3D>();
	private JList<ControllableShape3D> m_List;
	private JToggleButton m_TextureButton;
	/**
	 * True while the code itself changes the list selection, so the selection listener does not
	 * call selectShape a second time.
	 */
	private boolean m_ListUpdating = false;

	public SurfaceScanUI(Frame owner, boolean enableRenderer, RendererPanelRT rendererPanel, Img3DModule module, ImageController imageController,
			SurfaceController surfaceController, ActionController actionController) {
		super(owner, imageController.getExplorerOrientations(), enableRenderer, rendererPanel, module, imageController, actionController);
		m_SurfaceController = surfaceController;
		m_PanelFiFo = new PanelFiFo(true);
		createGUI();
		// The listener is registered only after createGUI, so change events always find the list
		// and the shapes group already built.
		m_SurfaceController.addModelChangeListener(this);
		// Remains false until moduleChangePerformed reports that this screen has become the one
		// shown.
		m_Selected = false;
	}

	// ------------------------------------------------------------------ GUI

	private void createGUI() {
		setLayout(new BorderLayout());
		setBackground(Color.BLACK);
		JPanel canvasPanel = new JPanel(new BorderLayout());
		canvasPanel.setBackground(Color.BLACK);
		// Throwable is caught rather than Exception, so errors from a missing or broken Java 3D
		// installation are also handled.
		try {
			createCanvas();
			canvasPanel.add(m_Canvas, BorderLayout.CENTER);
		} catch (Throwable t) {
			// without Java 3D the screen keeps its controls, the models are not drawn
			RxLogWriter.LOG.error("SurfaceScanUI: no 3D view", t);
		}
		add(canvasPanel, BorderLayout.CENTER);
		createControlPanel();
	}

	private void createCanvas() {
		VirtualUniverse universe = new VirtualUniverse();
		Locale locale = new Locale(universe);
		// Takes the first screen device, and the best configuration it offers for 3D rendering, to
		// build the canvas.
		GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[0]
				.getBestConfiguration(new GraphicsConfigTemplate3D());
		m_Canvas = new ScanCanvas3D(gc);
		m_Canvas.setPreferredSize(new Dimension(600, 600));
		View view = new View();
		ViewPlatform vp = new ViewPlatform();
		view.setPhysicalBody(new PhysicalBody());
		view.setPhysicalEnvironment(new PhysicalEnvironment());
		view.attachViewPlatform(vp);
		view.addCanvas3D(m_Canvas);
		// The large back clip distance keeps whole models drawn when the camera is placed far
		// away; setCameraView puts the camera at twice the scene size.
		view.setBackClipDistance(5000);
		TransformGroup vpTG = new TransformGroup();
		// Read and write capabilities on the view platform's transform let the canvas move the
		// camera after the graph is live.
		vpTG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		vpTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		vpTG.addChild(vp);
		BranchGroup viewRoot = new BranchGroup();
		viewRoot.addChild(vpTG);
		BranchGroup scene = new BranchGroup();
		Background bg = new Background(new Color3f(0f, 0f, 0f));
		// Bounds of maximum radius keep the black background active wherever the camera goes.
		bg.setApplicationBounds(new BoundingSphere(new Point3d(), Double.MAX_VALUE));
		scene.addChild(bg);
		PointLight light = addStandardLightingForSurfaceModels(scene);
		m_ShapesGroup = new BranchGroup();
		// These capabilities have to be set before addBranchGraph makes the scene live; after
		// that, updateShapes could not add or detach shapes.
		m_ShapesGroup.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		m_ShapesGroup.setCapability(Group.ALLOW_CHILDREN_WRITE);
		m_ShapesGroup.setCapability(Group.ALLOW_CHILDREN_READ);
		scene.addChild(m_ShapesGroup);
		locale.addBranchGraph(viewRoot);
		locale.addBranchGraph(scene);
		// The canvas receives the light, background, view, locale and camera transform so it can
		// drive its own camera and picking.
		m_Canvas.setUniverse(light, bg, view, locale, vpTG);
	}

	private void addGroup(final int index, String label, final JPanel body, boolean visible) {
		JPanel labelPanel = getExpandLabelPanel(label, true);
		// A press on the header toggles the group through the PanelFiFo rather than setting the
		// body visible directly, so the FiFo keeps track of which groups are open.
		labelPanel.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) {
				if (body.isVisible()) {
					m_PanelFiFo.close(index);
				} else {
					m_PanelFiFo.open(index);
				}
			}
		});
		m_PanelFiFo.addElement(index, body, labelPanel, 10, index == FIFO_MODELS);
		// Sets the initial state only; afterwards the PanelFiFo opens and closes the body.
		body.setVisible(visible);
		m_ControlPanel.add(labelPanel);
		m_ControlPanel.add(body);
		m_ControlPanel.add(Box.createVerticalStrut(2));
	}

	private void createControlPanel() {
		m_ControlPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_ControlPanel.setBackground(LAFConstants.grey7);
		m_ControlPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 3, 0, 2),
				new RoundedBorder(10, 1.5f, LAFConstants.TOOLBAR_BORDER_DARK)));
		// The control panel is registered with the module under this screen's key before any group
		// is added to it.
		m_Img3DModule.setControlPanel(getUIKey(), m_ControlPanel);
		RomexisToolBar.registerMainToolBar(m_ControlPanel, RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_SURFACE, "3D Surface");
		m_AdjustPanel = UITools.wrapInStrutPanel(createAdjustPanel());
		addGroup(FIFO_SURFACE, ResImg.L_SURFACE_SCAN, m_AdjustPanel, true);

		m_List = new JList<ControllableShape3D>(m_ListModel);
		m_List.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_List.setCellRenderer(new javax.swing.DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			public java.awt.Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean sel, boolean focus) {
				ControllableShape3D cs = (ControllableShape3D) value;
				String name = cs.getSurfaceModel().toString();
				// A row shows the owner image's string attribute 2 when that attribute is present;
				// otherwise it shows the model's own text.
				if (cs.getOwnerCImage() != null && cs.getOwnerCImage().getStringAttrib(2) != null) {
					name = cs.getOwnerCImage().getStringAttrib(2);
				}
				java.awt.Component c = super.getListCellRendererComponent(list, name, index, sel, focus);
				// Hidden models are drawn in grey whether or not their row is selected, so the
				// hide button calls m_List.repaint to refresh the row.
				c.setForeground(cs.isVisible() ? (sel ? Color.WHITE : Color.BLACK) : Color.GRAY);
				return c;
			}
		});
		m_List.addListSelectionListener(e -> {
			// Adjusting events are skipped so that a drag through the list selects once, and
			// programmatic changes are skipped through m_ListUpdating.
			if (!e.getValueIsAdjusting() && !m_ListUpdating) {
				selectShape(m_List.getSelectedValue());
			}
		});
		JScrollPane scroll = new JScrollPane(m_List);
		scroll.setPreferredSize(new Dimension(m_ControlElementWidth, 160));
		JPanel models = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		models.add(scroll);
		addGroup(FIFO_MODELS, ResImg.L_SURFACE_MODELS, models, true);
	}

	private AbstractButton button(Action action, String icon, String tip, boolean toggle) {
		// The last four characters, the ".png", are cut off to form the selected-state icon, for
		// example "i_choose_color.png" becomes "i_choose_color_s.png".
		String base = icon.substring(0, icon.length() - 4);
		return ButtonFactory.createButton(action, ResImg3D.loadIcon(icon), ResImg3D.loadIcon(base + "_s.png"), null, tip, toggle, tip);
	}

	/** The surface tools: add a scan, orientation, properties, colour, texture, hide, fit, views. */
	@Override
	protected JPanel createAdjustPanel() {
		LinkedList<AbstractButton> buttons = new LinkedList<AbstractButton>();
		buttons.add(button(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onAddScan();
			}
		}, "i_import_pro_model.png", ResImg3D.L_SELECT_SURFACE_MODEL, false));
		buttons.add(button(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onOrientation();
			}
		}, "i_orientation_dialog_32.png", ResImg3D.L_DEFINE_ORIENTATION, false));
		buttons.add(button(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onProperties();
			}
		}, "i_volume_properties.png", ResImg3D.TIP_PROPERTIES, false));
		buttons.add(button(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onColor();
			}
		}, "i_choose_color.png", ResImg.L_CHOOSE_COLOR, false));
		m_TextureButton = (JToggleButton) ButtonFactory.createButton(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// The toggle acts on every shown model, not only the selected one; models added
				// later take its current state in updateShapes.
				for (ControllableShape3D cs : m_Shapes.values()) {
					cs.getSurfaceModel().setShowTexture(m_TextureButton.isSelected(), cs.getShape());
				}
			}
		}, ResImg3D.loadIcon("i_toggle_3Dcolor.png"), ResImg3D.loadIcon("i_toggle_3Dcolor_S.png"), null, ResImg3D.L_TOGGLE_3DCOLOR, true,
				"ResImg3D.L_TOGGLE_3DCOLOR");
		// Starts selected, so textures are shown by default.
		m_TextureButton.setSelected(true);
		buttons.add(m_TextureButton);
		buttons.add(button(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (m_SelectedShape != null) {
					// Visibility matters beyond drawing: the camera centre, the fitting target,
					// automatic selection and exporting all visible models look only at visible
					// shapes.
					m_SelectedShape.setVisible(!m_SelectedShape.isVisible());
					m_List.repaint();
				}
			}
		}, "i_show_vbox.png", ResImg.L_SHOW_HIDE, false));
		buttons.add(button(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onFit();
			}
		}, "i_implant_analyze.png", ResImg3D.TIP_FIT_MODEL, false));
		buttons.add(button(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onResetImageOffset();
			}
		}, "i_xplor_reset.png", ResImg3D.TIP_RESET_VIEW, false));
		String[] views = { "i_skull_front_32.png", "i_skull_left_32.png", "i_skull_right_32.png", "i_skull_bottom_32.png" };
		String[] tips = { ResImg3D.TIP_VIEW_FRONT, ResImg3D.TIP_VIEW_LEFT, ResImg3D.TIP_VIEW_RIGHT, ResImg3D.TIP_VIEW_BOTTOM };
		// Pairs of pan and tilt in degrees for the front, left, right and bottom buttons; the
		// front pair (0, -90) is also the one used by resetView.
		final double[][] angles = { { 0, -90 }, { 90, -90 }, { -90, -90 }, { 0, -180 } };
		for (int i = 0; i < views.length; i++) {
			final int v = i;
			buttons.add(button(new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					setCameraView(angles[v][0], angles[v][1]);
				}
			}, views[i], tips[i], false));
		}
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.setOpaque(false);
		panel.add(RomexisToolBar.createToolBarPanel(ResImg3D.L_SURFACE, buttons, -BUTTONS_PER_ROW, RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_SURFACE,
				RomexisToolBar.TOOLBAR_SUB_3DIMAGING_SURFACE_S1, true, false));
		// The title and the same buttons are also added to the popup list, in the toolbar's order.
		m_PopupButtonList.add(ResImg3D.L_SURFACE);
		m_PopupButtonList.addAll(buttons);
		return panel;
	}

	/** The 3D view; a plain left click selects the model under the mouse. */
	private class ScanCanvas3D extends RxCanvas3D {
		private static final long serialVersionUID = 1L;

		ScanCanvas3D(GraphicsConfiguration gc) {
			super(gc);
		}

		@Override
		public void mouseClicked(MouseEvent me) {
			// Only left clicks pick; without a pick canvas the click is ignored.
			if (!SwingUtilities.isLeftMouseButton(me) || m_PickCanvas == null) {
				return;
			}
			m_PickCanvas.setShapeLocation(me);
			PickInfo info = m_PickCanvas.pickClosest();
			Node node = info != null ? info.getNode() : null;
			// A click on empty space, or on a node whose user data is not a ControllableShape3D,
			// selects nothing and so clears the current selection.
			selectShape(node != null && node.getUserData() instanceof ControllableShape3D ? (ControllableShape3D) node.getUserData() : null);
		}
	}

	// ------------------------------------------------------------------ models

	/** Shows the models of the controller, keeping the shapes of models already shown. */
	private void updateShapes() {
		ArrayList<SurfaceModel> models = m_SurfaceController.getSurfaceModels();
		// The copy is needed because m_Shapes is cleared and refilled; every model still listed is
		// removed from the copy, so what remains afterwards are shapes whose models are gone.
		LinkedHashMap<SurfaceModel, ControllableShape3D> old = new LinkedHashMap<SurfaceModel, ControllableShape3D>(m_Shapes);
		boolean changed = false;
		m_Shapes.clear();
		if (models != null) {
			for (SurfaceModel sm : models) {
				ControllableShape3D cs = old.remove(sm);
				if (cs == null) {
					// A new model without a mesh is skipped and gets neither a shape nor a list
					// row, so it stays out of m_Shapes and cannot be selected or exported.
					if (sm.getMesh() == null) {
						continue;
					}
					cs = new ControllableShape3D(sm);
					// Texture is shown unless the toggle exists and is off.
					cs.getSurfaceModel().setShowTexture(m_TextureButton == null || m_TextureButton.isSelected(), cs.getShape());
					if (m_ShapesGroup != null) {
						m_ShapesGroup.addChild(cs);
					}
					changed = true;
				}
				m_Shapes.put(sm, cs);
			}
		}
		for (ControllableShape3D cs : old.values()) {
			// Shapes whose models left the controller are taken out of the scene graph here.
			cs.detach();
		}
		if (m_SelectedShape != null && !m_Shapes.containsValue(m_SelectedShape)) {
			m_SelectedShape = null;
		}
		// The list is filled in the controller's order with the guard set, so clearing and
		// refilling it does not send selection events through selectShape.
		m_ListUpdating = true;
		m_ListModel.clear();
		for (ControllableShape3D cs : m_Shapes.values()) {
			m_ListModel.addElement(cs);
		}
		// Selecting null clears the list selection when the previously selected model was removed.
		m_List.setSelectedValue(m_SelectedShape, true);
		m_ListUpdating = false;
		// the camera is aimed anew only when models came or went
		if (changed || old.size() > 0) {
			resetView();
		}
	}

	private void selectShape(ControllableShape3D cs) {
		// The old shape is unmarked before the field changes, so at most one shape carries the
		// selected marking.
		if (m_SelectedShape != null) {
			m_SelectedShape.setSelected(false);
		}
		m_SelectedShape = cs;
		if (cs != null) {
			cs.setSelected(true);
			CImage owner = cs.getOwnerCImage();
			// the selected model's image becomes the current scan (properties, export)
			if (owner != null && (m_SurfaceController.getCurrentScan() == null || m_SurfaceController.getCurrentScan().getImageID() != owner.getImageID())) {
				m_SurfaceController.setCImage(owner);
			}
		}
		// Keeps the list in step when the selection came from a canvas click or from code; the
		// guard stops the listener from calling back into this method.
		if (m_List.getSelectedValue() != cs) {
			m_ListUpdating = true;
			m_List.setSelectedValue(cs, true);
			m_ListUpdating = false;
		}
	}

	public boolean isShapeSelected() {
		return m_SelectedShape != null;
	}

	/**
	 * @return the image id of the selected model, 0 when no model is selected and -1 when the
	 *         selected model belongs to no image
	 */
	public int getCImageIDForSelected() {
		return m_SelectedShape != null ? m_SelectedShape.getImageID() : 0;
	}

	/** Selects the only shown model, or else the first visible one, when none is selected. */
	public void setSelected() {
		if (m_SelectedShape != null) {
			// An existing selection is kept; when all models are hidden nothing gets selected.
			return;
		}
		for (ControllableShape3D cs : m_Shapes.values()) {
			if (cs.isVisible()) {
				selectShape(cs);
				return;
			}
		}
	}

	/** @return the selected model, or the only model shown, or null */
	public ControllableShape3D getSelectedOrOnlyShape() {
		if (m_SelectedShape != null) {
			return m_SelectedShape;
		}
		// With two or more shapes and none selected this returns null, so exports and
		// getSurfaceModel then have no model to work with.
		return m_Shapes.size() == 1 ? m_Shapes.values().iterator().next() : null;
	}

	public ControllableShape3D getControllableShapeWithImageId(int imageId) {
		for (ControllableShape3D cs : m_Shapes.values()) {
			// Returns the first match in the controller's order.
			if (cs.getImageID() == imageId) {
				return cs;
			}
		}
		return null;
	}

	/** A model can be exported when it has a mesh and is a scan or model (not a view snapshot). */
	public boolean isShapeExportable() {
		ControllableShape3D cs = getSelectedOrOnlyShape();
		if (cs == null) {
			return false;
		}
		SurfaceModel sm = cs.getSurfaceModel();
		// Both the mesh and the full index array are checked because the STL and PLY writers read
		// them.
		return sm.getMesh() != null && sm.getAllIndices() != null && sm.getType() != SurfaceModel.SurfaceType.RENDERING_SNAPSHOT;
	}

	public SurfaceModel getSurfaceModel() {
		ControllableShape3D cs = getSelectedOrOnlyShape();
		return cs != null ? cs.getSurfaceModel() : null;
	}

	public SurfaceModel.SurfaceType getSurfaceType() {
		SurfaceModel sm = getSurfaceModel();
		return sm != null ? sm.getType() : null;
	}

	public ArrayList<Integer> getSurfaceScansImageIDs(boolean onlyVisible) {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (CImage cimage : getSurfaceScansImages(onlyVisible)) {
			ids.add(cimage.getImageID());
		}
		return ids;
	}

	/** @return the images owning the shown models (each once), only the visible ones if asked */
	public ArrayList<CImage> getSurfaceScansImages(boolean onlyVisible) {
		ArrayList<CImage> images = new ArrayList<CImage>();
		for (ControllableShape3D cs : m_Shapes.values()) {
			CImage owner = cs.getOwnerCImage();
			// The contains check keeps an image that owns several models to a single entry,
			// compared with equals on CImage.
			if (owner != null && (!onlyVisible || cs.isVisible()) && !images.contains(owner)) {
				images.add(owner);
			}
		}
		return images;
	}

	/** The orientation of sm was changed (orientation dialog): its shape follows. */
	public void updateShapeOrientation(SurfaceModel sm) {
		ControllableShape3D cs = m_Shapes.get(sm);
		if (cs != null) {
			// The shape reads the changed orientation from its model again; models without a shape
			// are ignored.
			cs.updateOrientation();
		}
	}

	/** Puts every model back to its stored place (the offsets of fittings are dropped). */
	public void onResetImageOffset() {
		for (ControllableShape3D cs : m_Shapes.values()) {
			// Every shape is reset, including hidden ones, and then the camera is aimed at the
			// front view again.
			cs.resetOffset();
		}
		resetView();
	}

	/** Places the model of cs by offset (e.g. the result of a fitting). */
	public void setShapeOffset(ControllableShape3D cs, Matrix4d offset) {
		if (cs != null) {
			cs.setOffset(offset);
		}
	}

	// ------------------------------------------------------------------ tools

	private boolean checkSelection() {
		// Automatic selection is tried first, so a lone or first visible model is used without
		// asking; the warning appears only when nothing could be selected.
		setSelected();
		if (m_SelectedShape == null) {
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_SELECT_IMAGE, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		return true;
	}

	private void onAddScan() {
		SurfaceScanSelectionDlg dlg = new SurfaceScanSelectionDlg(m_DialogOwner, m_SurfaceController, m_Img3DModule.m_ImagingProxy,
				m_Img3DModule.m_CPatient);
		dlg.setLocationRelativeTo(this);
		dlg.setVisible(true);
		CImage cimage = dlg.getSelectedImage();
		// The overlay is added only for an OK with a chosen image that is not already shown, so
		// the same scan is never added twice.
		if (dlg.getReturnValue() == belsatec.uikit.RxDialog.IDOK && cimage != null && getControllableShapeWithImageId(cimage.getImageID()) == null) {
			m_SurfaceController.addOverlay(cimage);
		}
	}

	private void onOrientation() {
		if (!checkSelection()) {
			return;
		}
		SurfaceModelOrientationDialog dlg = new SurfaceModelOrientationDialog(this, m_SurfaceController, m_SelectedShape.getSurfaceModel(),
				m_DialogOwner, ResImg3D.L_DEFINE_ORIENTATION, true);
		dlg.setLocationRelativeTo(this);
		dlg.setVisible(true);
	}

	private void onProperties() {
		// Models that belong to no image have no properties to show, so nothing opens for them.
		if (!checkSelection() || m_SelectedShape.getOwnerCImage() == null) {
			return;
		}
		SurfaceScanPropertiesDlg dlg = new SurfaceScanPropertiesDlg(m_DialogOwner, this, m_Img3DModule.m_ImagingProxy,
				m_SelectedShape.getOwnerCImage());
		dlg.setVisible(true);
		// After the dialog closes the controller takes over the edited comment, and the list is
		// repainted so the row's text is drawn again.
		m_SurfaceController.updateComment(m_SelectedShape.getSurfaceModel());
		m_List.repaint();
	}

	private void onColor() {
		if (!checkSelection()) {
			return;
		}
		SurfaceModel sm = m_SelectedShape.getSurfaceModel();
		// Without an overlay the chooser starts at white, and the new colour is then applied only
		// to the shape.
		Color current = sm.getCSurfaceOverlay() != null ? sm.getCSurfaceOverlay().getColor() : Color.WHITE;
		Color color = JColorChooser.showDialog(this, ResImg.L_CHOOSE_COLOR, current);
		if (color != null) {
			if (sm.getCSurfaceOverlay() != null) {
				sm.getCSurfaceOverlay().setColor(color);
			}
			sm.setSurfaceColor(color, m_SelectedShape.getShape());
			// The selected marking is applied again after the shape's colour has changed.
			m_SelectedShape.setSelected(true);
		}
	}

	/** Fits the selected model onto another shown model (the first visible other one). */
	private void onFit() {
		if (!checkSelection()) {
			return;
		}
		ControllableShape3D target = null;
		// The first visible shape other than the selected one, in the controller's order, becomes
		// the other model of the fitting; hidden models are never chosen.
		for (ControllableShape3D cs : m_Shapes.values()) {
			if (cs != m_SelectedShape && cs.isVisible()) {
				target = cs;
				break;
			}
		}
		if (target == null) {
			JOptionPane.showMessageDialog(this, ResImg3D.L_NO_SCANS_SELECTED, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		FittingDialog dlg = new FittingDialog(m_Img3DModule, m_DialogOwner, this, ResImg3D.L_FIT_MODEL, true);
		// The other model is passed first and the selected model second.
		dlg.setModels(target, m_SelectedShape);
		dlg.setLocationRelativeTo(this);
		dlg.setVisible(true);
	}

	private void setCameraView(double pan, double tilt) {
		if (m_Canvas == null) {
			return;
		}
		Point3d c = sceneCenter();
		// The camera looks at the mean centre of the visible models from twice the scene size;
		// with no visible model the centre stays at the origin.
		m_Canvas.setResetCameraPosition(pan, tilt, c.x, c.y, c.z, sceneSize() * 2.0);
		m_Canvas.resetCamera();
	}

	private Point3d sceneCenter() {
		Point3d c = new Point3d();
		int n = 0;
		for (ControllableShape3D cs : m_Shapes.values()) {
			if (cs.isVisible()) {
				c.add(cs.getCenter());
				n++;
			}
		}
		if (n > 0) {
			// For example, centres at x 10 and x 30 give a mean of x 20.
			c.scale(1.0 / n);
		}
		return c;
	}

	private double sceneSize() {
		// Never below 100; for example, shapes with bounding radii 40 and 80 give 160, so the
		// camera ends up 320 away. Hidden shapes are counted too.
		double size = 100.0;
		for (ControllableShape3D cs : m_Shapes.values()) {
			if (cs.getShape() != null && cs.getShape().getBounds() != null) {
				BoundingSphere bs = new BoundingSphere(cs.getShape().getBounds());
				size = Math.max(size, 2 * bs.getRadius());
			}
		}
		return size;
	}

	// ------------------------------------------------------------------ export

	public void exportSurfaceScan(String folder, String filename, int exportType, boolean useActiveOverlayOffset, boolean useCloud,
			boolean includeModifications, AttributeList[] attrlist) {
		// Always exports the selected or only model; with no such model the overload returns null.
		exportSurfaceScan(folder, filename, exportType, useActiveOverlayOffset, useCloud, includeModifications, getSelectedOrOnlyShape(), attrlist);
	}

	/**
	 * Writes one model to folder.
	 *
	 * @param exportType             EXPORT_PRO, EXPORT_OBJ, EXPORT_STL, EXPORT_PLY, or
	 *                               EXPORT_DICOM_STL / EXPORT_DICOM_PLY with attrlist holding the
	 *                               encapsulating data set
	 * @param useActiveOverlayOffset place the model as shown (with its offset), else as stored
	 * @param useCloud               the name is used as given (cloud upload), else made safe for
	 *                               file systems
	 * @param includeModifications   the mesh with its trimming and other changes
	 * @return the path written, or null when nothing was written
	 */
	public String exportSurfaceScan(String folder, String filename, int exportType, boolean useActiveOverlayOffset, boolean useCloud,
			boolean includeModifications, ControllableShape3D shape, AttributeList[] attrlist) {
		if (shape == null || folder == null || filename == null) {
			return null;
		}
		SurfaceModel sm = shape.getSurfaceModel();
		// On local export the characters \ / : * ? " < > | become underscores, for example "a/b:c"
		// becomes "a_b_c".
		String name = useCloud ? filename : filename.replaceAll("[\\\\/:*?\"<>|]", "_");
		new File(folder).mkdirs();
		// The transform is taken either with or without the shape's current offset, and it is used
		// by the OBJ, STL and PLY writers.
		Transform3D tf = shape.getTransform(useActiveOverlayOffset);
		try {
			switch (exportType) {
			case EXPORT_PRO: {
				String path = new File(folder, name + ".PRO").getPath();
				// The PRO writer gets the model itself and reports success as a boolean, which
				// decides between the path and null.
				return new ProFaceImageWriter().writeFile(path, sm) ? path : null;
			}
			case EXPORT_OBJ: {
				String[] files = new ObjFileWriter().writeSurfaceModelAsOBJ(sm, tf, folder, name, includeModifications);
				// The OBJ writer may create several files; the first of them is returned as the
				// path.
				return files != null && files.length > 0 ? files[0] : null;
			}
			case EXPORT_STL: {
				File file = new File(folder, name + ".STL");
				// STL and PLY get a copied and transformed vertex array, so the model's own points
				// are left as they are.
				StlFileWriter.writeSTL(transformedMesh(sm, tf, includeModifications), null, indices(sm, includeModifications), file);
				return file.getPath();
			}
			case EXPORT_PLY: {
				File file = new File(folder, name + ".PLY");
				writePLY(transformedMesh(sm, tf, includeModifications), indices(sm, includeModifications), file);
				return file.getPath();
			}
			case EXPORT_DICOM_STL:
			case EXPORT_DICOM_PLY: {
				// Only the first data set is written; nothing from the model's mesh is added in
				// this branch.
				if (attrlist == null || attrlist.length == 0 || attrlist[0] == null) {
					RxLogWriter.LOG.info("SurfaceScanUI:exportSurfaceScan:no DICOM data set to write");
					return null;
				}
				File file = new File(folder, name + ".dcm");
				// The stream is closed by try-with-resources even when writing fails, and any
				// failure ends up in the catch below as null.
				try (OutputStream out = new FileOutputStream(file)) {
					attrlist[0].write(out, TransferSyntax.ExplicitVRLittleEndian, true, true);
				}
				return file.getPath();
			}
			default:
				RxLogWriter.LOG.info("SurfaceScanUI:exportSurfaceScan:unknown export type " + exportType);
				return null;
			}
		} catch (Exception e) {
			RxLogWriter.LOG.error("SurfaceScanUI:exportSurfaceScan:writing " + name + " failed", e);
			return null;
		}
	}

	/**
	 * Writes every visible model, named filename_1, filename_2, ... (or filename alone when there is
	 * only one).
	 *
	 * @return the paths written
	 */
	public LinkedList<String> exportAllVisibleSurfaceScans(String folder, String filename, int exportType, boolean useActiveOverlayOffset,
			boolean useCloud) {
		LinkedList<String> paths = new LinkedList<String>();
		ArrayList<ControllableShape3D> visible = new ArrayList<ControllableShape3D>();
		for (ControllableShape3D cs : m_Shapes.values()) {
			if (cs.isVisible()) {
				visible.add(cs);
			}
		}
		for (int i = 0; i < visible.size(); i++) {
			// With three visible models and "scan" the names are scan_1, scan_2 and scan_3; with
			// one the name is just scan.
			String name = visible.size() == 1 ? filename : filename + "_" + (i + 1);
			// No DICOM data set is passed here, so with the DICOM types every call returns null
			// and the list stays empty.
			String path = exportSurfaceScan(folder, name, exportType, useActiveOverlayOffset, useCloud, false, visible.get(i), null);
			// Models that failed to write are left out, so the list can be shorter than the number
			// of visible models.
			if (path != null) {
				paths.add(path);
			}
		}
		return paths;
	}

	private static int[] indices(SurfaceModel sm, boolean includeModifications) {
		// The modified index array goes with the modified mesh; the full array goes with the
		// unmodified one.
		return includeModifications ? sm.getIndices() : sm.getAllIndices();
	}

	private static Point3f[] transformedMesh(SurfaceModel sm, Transform3D tf, boolean includeModifications) {
		Point3f[] mesh = includeModifications && sm.getModifiedMesh() != null ? sm.getModifiedMesh() : sm.getMesh();
		Point3f[] out = new Point3f[mesh.length];
		for (int i = 0; i < mesh.length; i++) {
			// Each point is copied before it is transformed, and null points become the origin, so
			// the index positions still match.
			out[i] = new Point3f(mesh[i] != null ? mesh[i] : new Point3f());
			tf.transform(out[i]);
		}
		return out;
	}

	/** Binary little endian PLY: the vertices and the triangles. */
	private static void writePLY(Point3f[] v, int[] idx, File file) throws Exception {
		// Any one or two indices left over after the last full triangle are not written.
		int faces = idx.length / 3;
		String header = "ply\nformat binary_little_endian 1.0\nelement vertex " + v.length
				+ "\nproperty float x\nproperty float y\nproperty float z\nelement face " + faces
				+ "\nproperty list uchar int vertex_indices\nend_header\n";
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
			out.write(header.getBytes(StandardCharsets.US_ASCII));
			// Thirteen bytes fit the largest record, a face (a one-byte count plus three four-byte
			// ints); a vertex uses the first twelve.
			ByteBuffer b = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN);
			for (Point3f p : v) {
				b.clear();
				b.putFloat(p.x).putFloat(p.y).putFloat(p.z);
				out.write(b.array(), 0, 12);
			}
			for (int f = 0; f < faces; f++) {
				b.clear();
				// Each face record is 13 bytes: the count 3, then the three vertex indices as
				// little-endian ints.
				b.put((byte) 3).putInt(idx[3 * f]).putInt(idx[3 * f + 1]).putInt(idx[3 * f + 2]);
				out.write(b.array(), 0, 13);
			}
		}
	}

	// ------------------------------------------------------------------ leaving

	/**
	 * @return a task storing the models whose colour or visibility was changed here, or null when
	 *         nothing changed
	 */
	@Override
	public Task<Void> getOnLeaveModuleTask() {
		// The overlays are gathered on the calling thread, before the task runs; the task only
		// works through this fixed list.
		final ArrayList<CSurfaceOverlay> changed = new ArrayList<CSurfaceOverlay>();
		for (ControllableShape3D cs : m_Shapes.values()) {
			CSurfaceOverlay cso = cs.getSurfaceModel().getCSurfaceOverlay();
			// Only overlays that are both changed and already stored are written; new overlays
			// that were never stored are left out.
			if (cso != null && cso.isDirty() && cso.isStoredToDB()) {
				changed.add(cso);
			}
		}
		if (changed.isEmpty()) {
			return null;
		}
		return new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				int i = 0;
				for (CSurfaceOverlay cso : changed) {
					updateMessage(ResImg3D.MSG_WRITING_DATA);
					// Each overlay is written in turn; when the proxy returns a stored copy, its
					// contents are copied back into the shown overlay.
					CSurfaceOverlay stored = m_Img3DModule.m_ImagingProxy.upsertCSurfaceOverlay(cso, false);
					if (stored != null) {
						cso.updateContents(stored);
					}
					// Progress counts written overlays against the total, for example 2 of 3 after
					// the second one.
					updateProgress(++i, changed.size());
				}
				return null;
			}
		};
	}

	// ------------------------------------------------------------------ events

	public void modelChangePerformed(ModelChangeEvent event) {
		if (event.getID() == SurfaceController.EVENT_SURFACE_MODELS) {
			// updateShapes changes Swing components and the scene, so calls from other threads are
			// passed to the event dispatch thread.
			if (SwingUtilities.isEventDispatchThread()) {
				updateShapes();
			} else {
				SwingUtilities.invokeLater(this::updateShapes);
			}
		}
	}

	public void moduleChangePerformed(ModuleChangeEvent event) {
		if (event.getID() != 3) {
			return;
		}
		// Each event of this kind either shows this screen or another one, so m_Selected follows
		// every switch.
		if (getUIKey().equals(event.getModuleKey())) {
			m_Selected = true;
			m_Controller.moduleVisible(getUIKey());
			// The size limit is set on the first visit only, before the shapes are refreshed.
			if (m_FirstVisit) {
				setSizes();
				m_FirstVisit = false;
			}
			updateShapes();
		} else {
			m_Selected = false;
		}
	}

	public void imageChangePerformed(ImageChangeEvent event) {
		int id = event.getID();
		if (id == 19) {
			updateShapes();
		} else if (id == 3 && !m_SurfaceController.hasSurfaceModels()) {
			selectShape(null);
			updateShapes();
		}
	}

	@Override
	public void setSizes() {
		Dimension dim = m_Img3DModule.getMaxSize();
		if (dim != null) {
			// Only the height limits the collapsible groups.
			m_PanelFiFo.setMaxSize(dim.height);
		}
	}

	@Override
	public void openDefaultPanels() {
		// Both groups are opened: the tools and the model list.
		m_PanelFiFo.open(FIFO_SURFACE);
		m_PanelFiFo.open(FIFO_MODELS);
	}

	// ------------------------------------------------------------------ AbstractUI

	public String getUIKey() {
		return Constant3D.SURFACE_SCAN_UIKEY;
	}

	/** The screen has no slice views; its views carry no attributes of their own. */
	public LinkedList<ViewAttrib> getViewAttributes(int type, boolean b) {
		return new LinkedList<ViewAttrib>();
	}

	public SlicePanel getPanel(Object obj) {
		return null;
	}

	public int getSlice(Object obj) {
		return 0;
	}

	public int getHelpCode() {
		return 307;
	}

	public void hideSubmodule() {
		setVisible(false);
	}

	public void showSubmodule() {
		setVisible(true);
	}

	/** No 2D annotations are drawn on this screen. */
	public Model2D getCurrentModel2D() {
		return null;
	}

	public void deleteCurrentModel2D() {
		// no 2D annotations on this screen
	}

	public CImage getCurrentImage() {
		ControllableShape3D cs = getSelectedOrOnlyShape();
		if (cs != null && cs.getOwnerCImage() != null) {
			return cs.getOwnerCImage();
		}
		// Without a selected or only model owned by an image, the controller's current scan is
		// returned, which can be null.
		return m_SurfaceController.getCurrentScan();
	}

	protected ArrayList<Integer> getVisiblePanelPositions(String moduleKey) {
		return new ArrayList<Integer>();
	}

	protected void setPrintablePanels() {
		m_ViewSaveDlg.setActionController(m_Controller);
		m_ViewSaveDlg.setupDialog();
	}

	/** A view of this screen only brings the camera back to its start. */
	public void setView(int index, CView3d view, boolean firstFlag, boolean secondFlag) {
		// All arguments are ignored.
		resetView();
	}

	public void updateViews() {
		// Only the rows are redrawn, for example to show a changed visibility or name; the shapes
		// are not rebuilt.
		m_List.repaint();
	}

	public void resetView() {
		setCameraView(0, -90);
	}

	protected void setImageVisible() {
		// Making the image visible rebuilds the shapes from the controller.
		updateShapes();
	}

	public void setDefaultEditState() {
		m_Controller.setDefaultEditState(getUIKey());
	}

	protected int getRenderingToolbarSubID() {
		return RomexisToolBar.TOOLBAR_SUB_3DIMAGING_SURFACE_RENDERER;
	}

	protected List<AbstractButton> getAdditionalRendButtons() {
		return Collections.<AbstractButton> emptyList();
	}
}
