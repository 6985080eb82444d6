/*
 * Shows a surface model in its own Java 3D universe and lets the user rotate it by dragging the
 * arcs of a rotation tool placed at the centre of the model's bounding box. The constructor
 * computes that centre, builds the canvas and scene, then the view buttons that aim the camera,
 * and sometimes a model type checkbox. The order matters: the buttons call changeView, which needs
 * m_Canvas and the reset camera position. Each drag on the inner canvas rewrites the shape's
 * transform group and the shared m_Orientation matrix. onOK writes that matrix to the model, its
 * owning image and a new thumbnail, using identity if nothing was dragged; cancelling writes
 * nothing.
 */
package torrotor.surfacescan;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.media.j3d.Background;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.J3DGraphics2D;
import javax.media.j3d.Locale;
import javax.media.j3d.PhysicalBody;
import javax.media.j3d.PhysicalEnvironment;
import javax.media.j3d.PickRay;
import javax.media.j3d.PointLight;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.media.j3d.ViewPlatform;
import javax.media.j3d.VirtualUniverse;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import belsatec.tools.SurfaceModelThumbnailCreator;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.jawtracking.RxCanvas3D;
import torrotor.res.ResImg3D;
import torrotor.tools.RotationTool3D;
import torrotor.ui.AbstractUI;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import sellemex.types.CImage;
import sellemex.types.SurfaceModel;
import sellemex.melmetra.Overlay;

public class SurfaceModelOrientationDialog extends RxDialog {

    /**
     * Used only in onOK; if either this or m_UI is null, the orientation is stored on the model
     * but not pushed to the UI or the image.
     */
    private SurfaceController m_SurfaceController;
    private SurfaceScanUI m_UI;
    /**
     * Four exclusive view buttons; their listeners call changeView with 0 (front), 1 (back), 2
     * (bottom) and 3 (left).
     */
    private JToggleButton m_ButtonVFront;
    private JToggleButton m_ButtonVUp;
    private JToggleButton m_ButtonVBottom;
    private JToggleButton m_ButtonVLeft;
    private ActionListener m_FrontVListener;
    private ActionListener m_UpVListener;
    private ActionListener m_BottomVListener;
    private ActionListener m_LeftVListener;
    /**
     * Canvas, view and viewpoint group are created in createCanvasPanel and must exist before
     * createSceneGraph, which hands them to RotationTool3D.
     */
    private OrientationCanvas3D m_Canvas;
    private TransformGroup m_VpTG;
    private View m_View;
    private PointLight m_PointLight;

    private Background m_Background;

    /**
     * The model that onOK updates; m_Shape, from sm.getCopy(), is the geometry placed in this
     * dialog's scene and rotated while dragging.
     */
    private SurfaceModel m_SurfaceModel;
    private Shape3D m_Shape;

    private Transform3D m_ShapeTf;

    /**
     * Parent of m_Shape; mouseDragged replaces its transform on every drag step.
     */
    private TransformGroup m_ShapeTfGroup;

    /**
     * Stays null until the first drag, which is how onOK tells that the user never rotated the
     * model.
     */
    private Matrix4d m_Orientation = null;
    /**
     * Bounding-box centre of m_Shape. It is the camera target, the rotation tool position and the
     * offset removed from each drag transform.
     */
    private double m_dX = 0;
    private double m_dY = 0;
    private double m_dZ = 0;
    private RotationTool3D m_RotationTool;

    /**
     * Camera start values used by changeView; only INIT_EYE_POS is changed, in the constructor.
     */
    private double INIT_PAN = 180;
    private double INIT_TILT = -90;
    private double INIT_EYE_POS = 100;

    Frame owner_;

    /**
     * Non-null only when createModelTypePanel built the panel, so onOK uses it to decide whether
     * to touch the model type.
     */
    private JCheckBox m_chkProface;

    public SurfaceModelOrientationDialog(SurfaceScanUI ui, SurfaceController surfaceController, SurfaceModel sm, Frame owner, String title, boolean modal) {
        super(owner, title, modal, true);
        owner_ = owner;
        m_SurfaceController = surfaceController;

        m_SurfaceModel = sm;
        m_Shape = sm.getCopy();
        m_UI = ui;

        //compute bounding box
        BoundingBox bb = new BoundingBox(m_Shape.getBounds());
        Point3d lower = new Point3d();
        Point3d upper = new Point3d();
        bb.getLower(lower);
        bb.getUpper(upper);
        // Midpoint of each axis extent, e.g. lower.x = -20 and upper.x = 40 give -20 + 60 / 2 =
        // 10.
        m_dX = lower.x + (upper.x - lower.x) / 2;
        m_dY = lower.y + (upper.y - lower.y) / 2;
        m_dZ = lower.z + (upper.z - lower.z) / 2;

        JPanel gui = new JPanel();
        gui.setLayout(new BorderLayout());

        JPanel canvasPanel = createCanvasPanel();

        // larger view distance for models that are not imported
        if (!sm.getType().equals(SurfaceModel.SurfaceType.IMPORT_MODEL)) {
            INIT_EYE_POS = 600;
        }

        // Has to come before createButtonPanel, because that method calls resetCamera and
        // changeView(0).
        m_Canvas.setResetCameraPosition(INIT_PAN, INIT_TILT, m_dX, m_dY, m_dZ, INIT_EYE_POS);
        JPanel buttonPanel = createButtonPanel();

        gui.add(canvasPanel, BorderLayout.WEST);
        gui.add(buttonPanel, BorderLayout.EAST);

        // May be null when the model type cannot or must not be changed; the SOUTH area is then
        // left empty.
        JPanel modelTypePanel = createModelTypePanel();
        if (modelTypePanel != null) {
            gui.add(modelTypePanel, BorderLayout.SOUTH);
        }

        setHelpText(ResImg3D.MSG_HELP_TEXT_SURFACE_ORIENTATION_DIALOG);

        add(gui);

        // m_ButtonOK and m_ButtonCancel are inherited and are used only after this call has
        // created them.
        addOkCancelPanel();
        m_ButtonCancel.setText(ResImg3D.L_SET_ORIENTATION_LATER);
        // The Cancel button is widened to twice its current width, keeping its height, to fit the
        // longer label.
        Dimension dim = m_ButtonCancel.getSize();
        m_ButtonCancel.setPreferredSize(new Dimension(2 * dim.width, dim.height));
        m_ButtonCancel.setLayout(new BoxLayout(m_ButtonCancel, BoxLayout.X_AXIS));

        m_ButtonOK.setText(RxText.L_OK);
        m_ButtonOK.setEnabled(true); // always allow to save, even keeping original orientation
        pack();
    }

    /**
     * Create model type panel. Can return null, if panel is not applicable.
     */
    private JPanel createModelTypePanel() {

        // Each early return below leaves m_chkProface null, so onOK will not change the overlay
        // type.
        if (m_SurfaceModel == null) {
            return null;
        }

        if (m_SurfaceModel.isGridBasedProface()) {
            RxLogWriter.LOG.info("Skip creating model type panel: model is grid-based Proface");
            return null;
        }

        if (m_SurfaceModel.getOverlay() != null) {
            RxLogWriter.LOG.info("Skip creating model type panel: model used as CBCT overlay");
            return null;
        }

        // The later checks and the checkbox itself all read getCSurfaceOverlay, so a null here has
        // to end the method first.
        if (m_SurfaceModel.getCSurfaceOverlay() == null) {
            RxLogWriter.LOG.info("Skip creating model type panel: surface overlay is missing");
            return null;
        }

        // Only models that are already Proface or dental can switch between the two types.
        if (!m_SurfaceModel.getCSurfaceOverlay().isProFace() && !m_SurfaceModel.getCSurfaceOverlay().isDentalModel()) {
            RxLogWriter.LOG.info("Skip creating model type panel: model type is not applicable");
            return null;
        }

        // Ensure model is not used as an overlay
        try {
            // Looks up overlays whose Pf image ID is this model's owner image and whose status is
            // 1; any match means the model is in use as an overlay.
            Overlay overlay = new Overlay();
            overlay.setPfImageID(m_SurfaceModel.getOwnerCImage().getImageID());
            overlay.setStatus(1);
            LinkedList<Overlay> overlays = m_SurfaceController.getImageController().getImagingProxy().selectOverlay(overlay);

            if (overlays != null && overlays.size() > 0) {
                RxLogWriter.LOG.info("Skip creating model type panel: model used as CBCT overlay");
                return null;
            }
        }
        catch (Exception e) {
            RxLogWriter.LOG.catching(e);
            RxLogWriter.LOG.info("Skip creating model type panel: failed ensuring model is not used as CBCT overlay");
            return null;
        }

        RxLogWriter.LOG.debug("Create model type panel");

        JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        // The initial checkbox state mirrors the stored type, so pressing OK without touching it
        // writes no change.
        m_chkProface = new JCheckBox(ResImg3D.L_USE_AS_PROFACE, m_SurfaceModel.getCSurfaceOverlay().isProFace());
        panel.add(m_chkProface);
        return panel;
    }

    private JPanel createCanvasPanel() {
        // Create the universe
        VirtualUniverse universe = new VirtualUniverse();

        // Create the locale
        Locale locale = new Locale(universe);
        GraphicsConfigTemplate3D gconfigTempl = new GraphicsConfigTemplate3D();
        // Uses the best 3D configuration of the first screen device.
        GraphicsConfiguration gconfig = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[0].getBestConfiguration(gconfigTempl);
        m_Canvas = new OrientationCanvas3D(gconfig);

        m_View = new View();
        // Create the view platform
        ViewPlatform viewPlatform = new ViewPlatform();

        // Set view params
        m_View.setPhysicalBody(new PhysicalBody());
        m_View.setPhysicalEnvironment(new PhysicalEnvironment());

        // Do bindings
        m_View.attachViewPlatform(viewPlatform);
        m_View.addCanvas3D(m_Canvas);

        // Create the move TransformGroup for the ViewPlatform
        m_VpTG = new TransformGroup();
        // Once the branch is live, Java 3D allows reading and writing this transform only with
        // these capabilities; the canvas and rotation tool move the camera through it.
        m_VpTG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        m_VpTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

        // Add the observer to the ViewPlatform
        m_VpTG.addChild(viewPlatform);

        // Create the scene root
        BranchGroup rootBg = new BranchGroup();
        rootBg.setCapability(BranchGroup.ALLOW_DETACH);

        // Add the move TransformGroup to the scene root
        rootBg.addChild(m_VpTG);

        // Create the graph
        BranchGroup scene = createSceneGraph();

        // Add the graph to the scene root
        locale.addBranchGraph(rootBg);

        locale.addBranchGraph(scene);

        // Pass the universe parts to the canvas
        m_Canvas.setUniverse(m_PointLight, m_Background, m_View, locale, m_VpTG);

        m_Canvas.setPreferredSize(new Dimension(600, 600));

        JPanel canvasPanel = new JPanel();
        canvasPanel.setLayout(new BorderLayout());
        canvasPanel.setMaximumSize(new Dimension(0, 0));
        canvasPanel.setMinimumSize(new Dimension(0, 0));
        canvasPanel.setPreferredSize(new Dimension(600, 600));
        canvasPanel.add(m_Canvas, BorderLayout.CENTER);
        canvasPanel.setBorder(BorderFactory.createLineBorder(Color.black));
        return canvasPanel;
    }

    /**
     * Creates the scene graph
     *
     * @return scene graph containing the model
     */
    public BranchGroup createSceneGraph() {
        // Create the root of the branch graph
        BranchGroup objRoot = new BranchGroup();

        TransformGroup rotationToolTfGroup = new TransformGroup();
        rotationToolTfGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        rotationToolTfGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

        rotationToolTfGroup.setCapability(14);
        rotationToolTfGroup.setCapability(12);

        //compute bounding box size
        BoundingBox bb = new BoundingBox(m_Shape.getBounds());
        Point3d lower = new Point3d();
        Point3d upper = new Point3d();
        bb.getLower(lower);
        bb.getUpper(upper);
        double maxDimX = upper.x - lower.x;
        double maxDimY = upper.y - lower.y;
        double maxDimZ = upper.z - lower.z;
        double maxDim = maxDimX;
        if (maxDimY > maxDim) {
            maxDim = maxDimY;
        }
        if (maxDimZ > maxDim) {
            maxDim = maxDimZ;
        }

        //construct rotation tool (an axis);
        double lineLength = maxDim / 2 * 1.3;
        double radius = (maxDim / 2.0);
        m_RotationTool = new RotationTool3D(rotationToolTfGroup,
                m_View,
                m_Canvas,
                m_VpTG,
                lineLength,
                radius,
                false, false, true);

        // The tool is moved to the box centre; mouseDragged later removes this same translation
        // from the tool's world transform.
        rotationToolTfGroup.addChild(m_RotationTool);
        Transform3D initTfx = new Transform3D();
        initTfx.setTranslation(new Vector3d(m_dX, m_dY, m_dZ));
        rotationToolTfGroup.setTransform(initTfx);

        // Starts at identity, so the shape first appears in its stored coordinates; write
        // capability lets drags change it after the graph is live.
        m_ShapeTfGroup = new TransformGroup(new Transform3D());
        m_ShapeTfGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        m_ShapeTfGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);

        m_ShapeTfGroup.addChild(m_Shape);
        objRoot.addChild(m_ShapeTfGroup);

        objRoot.addChild(rotationToolTfGroup);

        // The light returned here is handed to the canvas in createCanvasPanel.
        m_PointLight = AbstractUI.addStandardLightingForSurfaceModels(objRoot);

        objRoot.setCapability(14);

        // Paints a 200 by 200 vertical gradient, dark at the top and lighter at the bottom, used
        // as the background image.
        BufferedImage gradientImg = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = gradientImg.createGraphics();
        GradientPaint paint = new GradientPaint(0.0f, 0.0f, new Color(22, 23, 25), 0.0f, 200.0f, new Color(103, 116, 131));
        g.setPaint(paint);
        g.fill(new Rectangle2D.Double(0, 0, 200, 200));
        g.dispose();
        gradientImg.flush();

        ImageComponent2D gradientBackground = new ImageComponent2D(2, gradientImg);

        m_Background = new Background(gradientBackground);
        // A sphere of radius 100000 around the origin, so the background applies wherever the
        // camera is placed in normal use.
        BoundingSphere sphere = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 100000.0);
        m_Background.setApplicationBounds(sphere);
        m_Background.setImageScaleMode(3);
        m_Background.setCapability(14);
        m_Background.setCapability(15);
        m_Background.setCapability(16);
        m_Background.setCapability(17);
        objRoot.addChild(m_Background);
        // Compiled last, after every child and capability has been set.
        objRoot.compile();

        return objRoot;
    }

    /**
     * Changes only pan and tilt; distance, field of view and zoom are read back from the canvas,
     * and the camera keeps aiming at the box centre.
     */
    private void setCameraPos(double pan, double tilt) {
        m_Canvas.setCameraPos(pan, tilt, m_Canvas.getCamDist(), m_Canvas.getCamFOV(), m_Canvas.getCamZoom(), m_dX, m_dY, m_dZ);
    }

    private JPanel createButtonPanel() {
        m_ButtonVFront = (JToggleButton) ButtonFactory.createButton(ResImg3D.loadIcon("i_skull_front_32.png"), // normal (unselected) icon
                ResImg3D.loadIcon("i_skull_front_32_s.png"), // rollover icon
                ResImg3D.loadIcon("i_skull_front_32_s.png"), // selected (pushed) icon
                null, // disabled icon
                "ResOrtho.TIP_VIEW_FRONT", true); // selection enables the button

        m_FrontVListener = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                changeView(0);
            }
        };

        m_ButtonVFront.addActionListener(m_FrontVListener);

        m_ButtonVUp = (JToggleButton) ButtonFactory.createButton(ResImg3D.loadIcon("i_skull_back_32.png"), // normal (unselected) icon
                ResImg3D.loadIcon("i_skull_back_32_s.png"), // rollover icon
                ResImg3D.loadIcon("i_skull_back_32_s.png"), // selected (pushed) icon
                null, // disabled icon
                "ResOrtho.TIP_VIEW_BACK", true); // selection enables the button

        m_UpVListener = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                changeView(1);
            }
        };

        m_ButtonVUp.addActionListener(m_UpVListener);

        m_ButtonVBottom = (JToggleButton) ButtonFactory.createButton(ResImg3D.loadIcon("i_skull_bottom_32.png"), // normal (unselected) icon
                ResImg3D.loadIcon("i_skull_bottom_32_s.png"), // rollover icon
                ResImg3D.loadIcon("i_skull_bottom_32_s.png"), // selected (pushed) icon
                null, // disabled icon
                "ResOrtho.TIP_VIEW_BOTTOM", true); // selection enables the button

        m_ButtonVBottom.setAlignmentY(0f);

        m_BottomVListener = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                changeView(2);
            }
        };

        m_ButtonVBottom.addActionListener(m_BottomVListener);

        m_ButtonVLeft = (JToggleButton) ButtonFactory.createButton(ResImg3D.loadIcon("i_skull_left_32.png"), // normal (unselected) icon
                ResImg3D.loadIcon("i_skull_left_32_s.png"), // rollover icon
                ResImg3D.loadIcon("i_skull_left_32_s.png"), // selected (pushed) icon
                null, // disabled icon
                "ResOrtho.TIP_VIEW_LEFT", true); // selection enables the button

        m_ButtonVLeft.setAlignmentY(0f);

        m_LeftVListener = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                changeView(3);
            }
        };

        m_ButtonVLeft.addActionListener(m_LeftVListener);

        m_ButtonVFront.setAlignmentX(0.5f);
        m_ButtonVUp.setAlignmentX(0.5f);
        m_ButtonVBottom.setAlignmentX(0.5f);
        m_ButtonVLeft.setAlignmentX(0.5f);

        // Resets the camera to the values given by setResetCameraPosition; changeView(0) then sets
        // the front view the dialog opens with.
        m_Canvas.resetCamera();

        changeView(0);
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));

        buttonPanel.setAlignmentY(0f);

        JLabel dirlab = new JLabel(ResImg3D.L_CEPH_DIRECTION);
        dirlab.setAlignmentX(0.5f);
        buttonPanel.add(dirlab);
        buttonPanel.add(Box.createVerticalStrut(4));

        buttonPanel.add(m_ButtonVFront);
        buttonPanel.add(Box.createVerticalStrut(2));
        buttonPanel.add(m_ButtonVUp);
        buttonPanel.add(Box.createVerticalStrut(2));
        buttonPanel.add(m_ButtonVBottom);
        buttonPanel.add(Box.createVerticalStrut(2));
        buttonPanel.add(m_ButtonVLeft);

        // The group keeps at most one view button selected.
        ButtonGroup bg = new ButtonGroup();
        bg.add(m_ButtonVFront);
        bg.add(m_ButtonVUp);
        bg.add(m_ButtonVBottom);
        bg.add(m_ButtonVLeft);

        // Selection alone does not fire the action listener; the front camera position comes from
        // the changeView(0) call above.
        m_ButtonVFront.setSelected(true);

        return buttonPanel;
    }

    /**
     * Offsets the start angles, e.g. with pan 180 and tilt -90: back gives 360 and -90, bottom 360
     * and -180, left 270 and -90; 0 and any unknown value give the front view at 180 and -90.
     */
    public void changeView(int pos) {
        switch (pos) {
            case 1: //back
                setCameraPos(INIT_PAN + 180, INIT_TILT);
                break;

            case 2: //bottom
                setCameraPos(INIT_PAN + 180, INIT_TILT - 90);
                break;

            case 3: //left
                setCameraPos(INIT_PAN + 90, INIT_TILT);
                break;

            default: //front view
                setCameraPos(INIT_PAN, INIT_TILT);
        }
    }

    /**
     * Order: store the matrix on the model, refresh the UI shape, optionally change the type, then
     * write the matrix and a thumbnail to the owning image, reset the offset and close.
     */
    @Override
    protected void onOK() {
        // save the current orientation
        if (m_Orientation == null) {
            // this can happen when the user did not adjust the orientation of the
            // surface at all, but just keep it as his needs
            m_Orientation = new Matrix4d();
            m_Orientation.setIdentity();
        }
        m_SurfaceModel.setOrientation(m_Orientation);

        // save it
        if (m_UI != null && m_SurfaceController != null) {
            m_UI.updateShapeOrientation(m_SurfaceModel);

            // update the shape in the db
            CImage cimage = m_SurfaceModel.getOwnerCImage();
            if (cimage != null) {
                // m_chkProface may be non-null only if applicable
                if (m_chkProface != null) {
                    // Checked maps to type 8 and unchecked to type 4; the value is written only
                    // when it differs from the current one, so an untouched box changes nothing.
                    int selectedType = m_chkProface.isSelected() ? 8 : 4;
                    // getCSurfaceOverlay is non-null here, because the checkbox exists only if
                    // createModelTypePanel passed its null check.
                    int currentType = m_SurfaceModel.getCSurfaceOverlay().getSurfaceOverlay().getOverlayType();
                    if (currentType != selectedType) {
                        RxLogWriter.LOG.info("Changing surface model type: " + currentType + " -> " + selectedType);
                        m_SurfaceModel.getCSurfaceOverlay().getSurfaceOverlay().setOverlayType(selectedType);
                    }
                }

                // Reads the matrix back from the model, which was just set to m_Orientation.
                cimage.setOrientationMatrix(m_SurfaceModel.getOrientation());
                SurfaceModelThumbnailCreator tc = new SurfaceModelThumbnailCreator();
                Shape3D shape = m_SurfaceModel.getShape3D();
                // The thumbnail uses the model's own shape with the same matrix, so it shows the
                // orientation just saved.
                BufferedImage thumbImage = tc.createThumbnail(null, shape, m_Orientation);

                // update the cimage thumbnail, too
                m_SurfaceController.updateCImage(cimage, thumbImage);
            }
        }
        if (m_UI != null) {
            // Reset image offset whenever dialog OK is clicked
            m_UI.onResetImageOffset();
       }
        // Called after every update, whether or not the UI and controller were present.
        dispose();
    }

    @Override
    public void onCancel() {
        super.onCancel();
        // if cancelled, the orientation is not applied and so model keeps its original orientation
    }

    @Override
    protected int getHelpCode() {
        return 0;
    }

    /**
     * Turns mouse input into rotation tool picks and rotations, and draws a red grid over each
     * rendered 3D frame.
     */
    private class OrientationCanvas3D extends RxCanvas3D {

        /**
         * Stores the currently dragged axis
         */
        private RotationTool3D.PickedAxis m_AxisDragDirection = RotationTool3D.PickedAxis.NONE;

        /**
         * Set by mousePressed only when the press started a rotation; mouseDragged rotates only
         * while it is true.
         */
        private boolean m_ArcClicked = false;
        private double m_RotationAngle = 0;
        /**
         * Last mouse position; each drag event measures its delta from here, then moves it to the
         * current point.
         */
        private final Point m_Anchor = new Point(-1, -1);

        /*
         * initial orientation
         */
        private double INIT_PAN = 0;
        private double INIT_TILT = -90;
        private double INIT_EYE_POS = 150;

        public OrientationCanvas3D(GraphicsConfiguration gc) {
            super(gc);
        }

        /**
         * Allocates the buffered image and graphics for transparent 2D rendering over the 3D scene
         */
        private void allocateOverlayImages() {
            // BufferedImage rejects a zero width or height, so allocation waits until the canvas
            // has a real size.
            if (getWidth() > 0 && getHeight() > 0) {
                m_OverlayBufferedImage = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
                // Releases the graphics of the previous image before it is replaced.
                if (m_OverlayG2D != null) {
                    m_OverlayG2D.dispose();
                }
                m_OverlayG2D = m_OverlayBufferedImage.createGraphics();
            }
        }

        @Override
        public void postRender() {
            J3DGraphics2D j3dg2d = getGraphics2D();

            Graphics2D g2d = m_OverlayG2D;
            // If the canvas still has no size, the frame is drawn without the grid overlay.
            if (g2d == null) {
                //not initialized by event queue (can happen at startup)
                try {
                    allocateOverlayImages();
                } catch (Exception e) {
                    RxLogWriter.LOG.catching(e);
                }
                g2d = m_OverlayG2D;
                if (g2d == null) {
                    return;
                }
            }

            // Clears the whole overlay to fully transparent pixels, so the grid from earlier
            // frames does not build up and the 3D scene shows through; the old composite is then
            // restored for drawing.
            Composite oldComposite = g2d.getComposite();
            g2d.setComposite(AlphaComposite.Clear);
            g2d.fillRect(0, 0, getWidth(), getHeight());
            g2d.setComposite(oldComposite);

            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

            drawGrid(g2d);

            j3dg2d.drawImage(m_OverlayBufferedImage, 0, 0, m_OverlayBufferedImage.getWidth(), m_OverlayBufferedImage.getHeight(), this);
            j3dg2d.flush(false); //flush graphics
        }

        /**
         * Draws centre axes plus lines every 50 pixels on both sides. For a 600 by 600 image,
         * vertical lines fall at 300 ± 0 to 300, which covers 0 to 600, and horizontal lines at
         * 300 ± 0 to 250.
         */
        private void drawGrid(Graphics2D g2d) {
            g2d.setStroke(new BasicStroke(0.5f));
            g2d.setColor(Color.RED);

            int w = m_OverlayBufferedImage.getWidth();
            int h = m_OverlayBufferedImage.getHeight();
            int xPos = w / 2;
            int yPos = h / 2;
            int valuePos = 0;
            int cnt = 0;

            int xoff = g2d.getFont().getSize() / 4;
            int yoff = g2d.getFont().getSize() + 1;

            // x axis
            g2d.drawLine(xPos, yPos, xPos + w / 2, yPos);
            g2d.drawLine(xPos, yPos, xPos - w / 2, yPos);

            int lastxPos = xPos;
            int lastxNeg = xPos;
            for (double x = 0; x < w / 2 + 1; x += 50.0) {
                int intValPos = (int) x + xPos;
                int intValNeg = (int) -x + xPos;
                g2d.drawLine(intValPos, h, intValPos, 0);
                g2d.drawLine(intValNeg, h, intValNeg, 0);
            }

            // y axis
            cnt = 0;
            xoff = g2d.getFont().getSize() + 1;
            yoff = g2d.getFont().getSize() / 2 - 1;

            g2d.drawLine(xPos, yPos, xPos, yPos + h / 2);
            g2d.drawLine(xPos, yPos, xPos, yPos - h / 2);

            int lastyPos = yPos;
            int lastyNeg = yPos;
            for (double y = 0; y < h / 2; y += 50) {
                int intValPos = (int) y + yPos;
                int intValNeg = (int) -y + yPos;
                g2d.drawLine(0, intValPos, w, intValPos);
                g2d.drawLine(0, intValNeg, w, intValNeg);
            }
        }

        @Override
        public void mouseMoved(MouseEvent me) {
            setCursor(Cursor.getDefaultCursor());
            m_Dragged = false;

            if (m_GUIMode == GUIMode.VIEW) {
                //picking axis
                if (m_RotationTool != null) {
                    m_RotationTool.pickArc(createPickRay(this, me.getX(), me.getY()));
                }
            }
        }

        @Override
        public void mousePressed(MouseEvent me) {
            setCursor(Cursor.getDefaultCursor());
            m_ArcClicked = false;

            m_Dragged = false;

            //picking the axis
            if (m_GUIMode == GUIMode.VIEW) {

                // A rotation starts only if hovering already selected an arc; otherwise the press
                // just records the anchor.
                if (m_RotationTool != null && m_RotationTool.getSelectedArc() != RotationTool3D.PickedAxis.NONE) {

                    PickRay ray = createPickRay(this, me.getX(), me.getY());
                    m_AxisDragDirection = m_RotationTool.getSelectedArc();
                    m_RotationTool.startRotation(ray);
                    m_ArcClicked = true;
                }
            }

            m_Anchor.x = me.getX();
            m_Anchor.y = me.getY();
        }

        @Override
        public void mouseDragged(MouseEvent me) {
            setCursor(HAND_CURSOR);
            m_Dragged = true;

            // Deltas since the previous event, narrowed through short before being used as int.
            int dx = (short) (me.getX() - m_Anchor.x);
            int dy = (short) (me.getY() - m_Anchor.y);

            //rotating the axis
            if (m_GUIMode == GUIMode.VIEW) {

                if (m_RotationTool != null) {
                    if (m_ArcClicked) {

                        PickRay pickRay = createPickRay(this, me.getX(), me.getY());
                        // The tool's angle delta for the current ray is passed together with the
                        // pixel deltas; dx is negated before it reaches rotatePixels.
                        float angleDelta = m_RotationTool.angleDeltaForRay(pickRay);

                        m_RotationAngle = m_RotationTool.rotatePixels(-dx, dy, m_AxisDragDirection, angleDelta);
                        Matrix4d mat = m_RotationTool.getShapeInWorldTransform();

                        //compensate for translation introduced by the RotationTool3D
                        Matrix4d offset = new Matrix4d();
                        offset.setIdentity();
                        offset.setTranslation(new Vector3d(m_dX, m_dY, m_dZ));
                        offset.invert();

                        // The first drag creates the matrix; from then on onOK saves the dragged
                        // orientation instead of identity.
                        if (m_Orientation == null) {
                            m_Orientation = new Matrix4d();
                            m_Orientation.setIdentity();
                        }

                        mat.mul(offset);
                        //apply the rotation to the shape
                        m_ShapeTfGroup.setTransform(new Transform3D(mat));
                        // Stores a separate copy, so m_Orientation does not share state with the
                        // matrix the tool returned.
                        m_Orientation.set(new Matrix4d(mat));
                    }
                }
            }

            // Moving the anchor makes the next dx and dy step sizes rather than totals since the
            // press.
            m_Anchor.x = me.getX();
            m_Anchor.y = me.getY();
        }

        @Override
        public void mouseReleased(MouseEvent me) {
            setCursor(HAND_CURSOR);
            m_Dragged = false;

            if (m_GUIMode == GUIMode.VIEW) {
                //deselecting the axis
                if (m_RotationTool != null) {
                    // Clearing the selection means the next press rotates only after mouseMoved
                    // has picked an arc again.
                    m_RotationTool.selectArc(RotationTool3D.PickedAxis.NONE);
                }
            }
        }

    }
}
