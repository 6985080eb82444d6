/*
 * Renders one implant model and an optional sleeve model, loaded from STL geometry files, in a
 * Java 3D scene. The scene is shown either on a Swing canvas inside this panel or on an off-screen
 * canvas that can be read back as an image. Setup has two steps: initInner creates the canvases
 * and initInner2 builds the universe and scene graph. They run synchronously through initOffline,
 * or on SwingWorker threads through init while a waiting dialog is shown, and updates that arrive
 * before setup ends are kept as pending parameters and replayed afterwards. The implant and sleeve
 * each hang under their own Switch and TransformGroup, so an update clears the switch, attaches a
 * new BranchGroup holding the STL shape and rewrites the translation.
 */
package belsatec.implant;

import com.sun.j3d.utils.behaviors.vp.OrbitBehavior;
import com.sun.j3d.utils.universe.SimpleUniverse;
import com.sun.j3d.utils.universe.ViewingPlatform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.image.BufferedImage;
import java.util.BitSet;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Light;
import javax.media.j3d.Material;
import javax.media.j3d.Screen3D;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import belsatec.tools.DatabaseController;
import belsatec.ui.WaitingDialog;
import belsatec.uikit.UITools;

import cyrerex.LAFConstants;

import ralradex.tools.Obfuscator;
import ralradex.tools.RxLogWriter;

import sellemex.tools.STLObjectJ3D;

public class ImplantModelRenderer extends JPanel
{
    //public generic abstractions
    public Canvas3D m_Canvas;
    /**
     * Created by initInner in both modes; it becomes the universe's canvas only when m_OffScreen
     * is true, and is otherwise just sized to the panel.
     */
    public MyOffScreenCanvas3D m_OffCanvas;
    /**
     * Fixed by the constructor; when true no on-screen canvas, orbit behaviour or child component
     * is created, and the off-screen canvas gets the fixed size from m_OffScreenScaler.
     */
    boolean m_OffScreen = false; // for renderer
    /**
     * Multiplies the 130 by 300 base size of the off-screen canvas; with 3.0 the canvas and its
     * Screen3D are 390 by 900 pixels.
     */
    public float m_OffScreenScaler = 3.0f;

    /**
     * Radius-100 sphere at the origin, set by createSceneGraph as the application bounds of the
     * background and the influencing bounds of every light.
     */
    BoundingSphere m_Bounds;     // the application region

    //Graphical Structure elements
    BranchGroup m_Root;  //tree root
    BranchGroup m_BehaviorBranch;

    // ----- Transform Group for 3D Scene and its contents.  -----
    Transform3D m_SceneTransform;
    /**
     * Holds m_SceneTransform at the top of the scene; read and write capabilities are set so it
     * can still be changed after the graph is live.
     */
    TransformGroup m_SceneTransformGroup;

    // ------ Transform Group for Scene Objects. -------------
    Transform3D m_ObjTransform;
    /**
     * Moves the implant subtree and its own lights down by 7 along y inside the scaled scene.
     */
    TransformGroup m_ObjTransformGroup;

    // ---- Transforms for Two Light Sources  -------
    Transform3D m_LightTransform1;
    Transform3D m_LightTransform2;

    // ---- Transform Groups for Two Light Sources  -------
    TransformGroup m_Light1TransformGroup;
    TransformGroup m_Light2TransformGroup;

    // rendering elements
    private Switch m_ImplantSwitch;
    /**
     * Set by createImplantBranchGP and emptied by clear, clearSleeve and both update paths; it is
     * null until the scene graph is built, which is why those methods test it.
     */
    private Switch m_SleeveSwitch;
    private Switch m_AbutmentSwitch;

    /**
     * Parents of the implant and sleeve switches; each update rewrites their transform from the
     * translation in RendModelParams.
     */
    TransformGroup m_ImplantTransformGrp;
    TransformGroup m_SleeveTransformGrp;

    /**
     * Read only by createAppearance, where a null value selects a fixed material instead of one
     * derived from this color.
     */
    Color3f m_Color = new Color3f(Color.YELLOW); // startup yellow
    /**
     * Replaced by the constructor argument; used for the panel background and for the Java 3D
     * Background node.
     */
    Color m_BackgroundColor = LAFConstants.GREY6;

    //rendering managers
    private SimpleUniverse m_Universe = null;
    /**
     * Turns a geometry path and file name into the STL file name handed to getStlShape.
     */
    private DatabaseController m_DatabaseController;
    /**
     * Exists only in on-screen mode, so the update paths test it before resetting the view.
     */
    private OrbitBehavior m_OrbitBehaviour = null;
    /**
     * View platform transform captured after setNominalViewingTransform, with z nudged by 0.00001;
     * each successful update makes it the orbit home and jumps there.
     */
    private Transform3D m_HomeTransform;

    /**
     * Supplies the owner frame of the waiting dialog and the GraphicsConfiguration of the
     * on-screen canvas, so in on-screen mode initInner needs it to be non-null.
     */
    private ImplantLibraryDlg m_Dlg;
    private Frame m_Frame;

    // internal canvas , so we have it anywhere in the class
    public Canvas3D RenderInit_canvas_imp2D;
    /**
     * Separate canvases for the 2D and 3D library; once one is set, initInner creates neither a
     * new on-screen nor a new off-screen canvas for that library.
     */
    public Canvas3D RenderInit_canvas_imp3D;

    /**
    Enhancement of the Canvas3D class in order to make offscreenrendering
    possible with our Implant Library
*/
    public class MyOffScreenCanvas3D extends Canvas3D{

            /**
             * Passing true makes Java 3D treat the canvas as off-screen, which setOffScreenBuffer
             * and renderOffScreenBuffer in doRender require.
             */
            MyOffScreenCanvas3D(GraphicsConfiguration c, boolean pOffScreen) {
                    super(c, pOffScreen);
            }

            /**
            Performs the rendering and returns the resulting image in form of a
            BufferedImage.
            @param width The width of the image which shall be rendered
            @param height The height of the image which shall be rendered
            @return The rendered image
        	*/
            public BufferedImage doRender(int width, int height){
                    BufferedImage bImage = new BufferedImage( width, height, BufferedImage.TYPE_4BYTE_ABGR );
                    // A new ABGR image of the requested size and an RGBA component wrapping it are
                    // made on every call.
                    ImageComponent2D buffer = new javax.media.j3d.ImageComponent2D( ImageComponent2D.FORMAT_RGBA, bImage );
                    this.setOffScreenBuffer( buffer );
                    this.renderOffScreenBuffer();
                    // renderOffScreenBuffer returns at once, so this wait makes sure the frame is
                    // finished before the image is read back; the canvas must already be attached
                    // to a universe, which initInner2 does in off-screen mode.
                    this.waitForOffScreenRendering();
                    bImage = this.getOffScreenBuffer().getImage();
                    return bImage;
            }

            public void postSwap() {
                    //Do nothing.
            }
    }

    /**
     * Synchronous setup for off-screen use: no waiting dialog, no worker threads and no replay of
     * pending updates; after one successful call, later calls do nothing until destroy clears
     * m_InitDone.
     */
    public synchronized void initOffline(boolean pLib2d)
    {
        if (!m_InitDone)
        {
            initInner(pLib2d);
            initInner2();
            m_InitDone = true;
        }
    }

    /**
     * Only stores settings; no Java 3D object exists until init or initOffline runs, and the
     * off-screen choice made here decides which canvas the universe uses.
     */
    public ImplantModelRenderer(ImplantLibraryDlg pDlg, Frame pTMpFra, DatabaseController pDatabaseController, Color pBackgroundColor, boolean offScreenRendering)  {
        this.setLayout(new BorderLayout());
        m_Dlg =  pDlg;
        m_Frame = pTMpFra;
        m_DatabaseController = pDatabaseController;
        m_BackgroundColor = pBackgroundColor;
        m_OffScreen = offScreenRendering;
        RxLogWriter.LOG.debug("ImplantModelRenderer:ImplantModelRenderer");
    }

    /**
     * Volatile because worker2's done sets it on the event dispatch thread while update calls on
     * other threads read it.
     */
    private volatile boolean m_InitDone = false;
    /**
     * Set while init's workers run, so repeated init calls, including those from updates that
     * arrive early, return without starting a second setup.
     */
    volatile boolean m_InitInProgress = false;
    private static boolean  DEBUG = false;

    /**
     * Returns almost at once: the canvases and scene are built on worker2's background thread and
     * setup is finished in done on the event dispatch thread, so callers must not assume the
     * canvas exists when this returns.
     */
    public synchronized void init(boolean pLib2d)
    {
        RxLogWriter.LOG.info("ImplantModelRenderer:init >");

        //guard
        if(m_InitDone)
        {
            RxLogWriter.LOG.debug("ImplantModelRenderer:init already done");
            return;
        }

        if(m_InitInProgress)
        {
            RxLogWriter.LOG.debug("ImplantModelRenderer:init already in progress");
            return;
        }

        m_InitInProgress = true;

        //do it in extra thread
        Frame tMpFrame = null;
        // Owner of the waiting dialog: the dialog's frame first, then the frame given to the
        // constructor, and a new JFrame only if both are null.
        if ( this.m_Dlg != null )
            tMpFrame = m_Dlg.getFrame();
        if( tMpFrame == null)
        {
            tMpFrame = m_Frame;
            if ( tMpFrame == null)
                tMpFrame = new JFrame();
        }

        final WaitingDialog waitdialog = new WaitingDialog(tMpFrame,"Loading...");
        waitdialog.setLocationRelativeTo(m_Dlg);

        // Shows the waiting dialog from a background thread so init itself does not block on it;
        // worker2's done hides it again.
        SwingWorker<Void,Void> worker1 = new SwingWorker<Void,Void>(){
            public  Void doInBackground() {

                RxLogWriter.LOG.debug("ImplantModelRenderer:init worker1 startBusyIndicator");
                waitdialog.startBusyIndicator();

                RxLogWriter.LOG.debug("ImplantModelRenderer:init worker1 waitdialog.setVisible true");
                waitdialog.setVisible(true);
                RxLogWriter.LOG.debug("ImplantModelRenderer:init worker1 done");
                return null;
            }

            public void done() {
            }
        };

        worker1.execute();

        // Runs both setup steps off the calling thread; the canvas it returns is not read by done.
        SwingWorker<Canvas3D,Object> worker2 = new SwingWorker<Canvas3D,Object>() {
            @Override
            public Canvas3D doInBackground() {
                RxLogWriter.LOG.debug("ImplantModelRenderer:init worker2 starting init");
                ImplantModelRenderer.this.initInner(pLib2d);
                RxLogWriter.LOG.debug("ImplantModelRenderer:init worker2 starting init 2");
                ImplantModelRenderer.this.initInner2();
                RxLogWriter.LOG.debug("ImplantModelRenderer:init worker2 init done");

                return ImplantModelRenderer.this.m_Canvas;
            }

            protected void done() {

                RxLogWriter.LOG.debug("ImplantModelRenderer:init worker2 done  >");

                    RxLogWriter.LOG.debug("ImplantModelRenderer:init worker2 waitdialog.stopBusyIndicator");
                    waitdialog.stopBusyIndicator();

                    RxLogWriter.LOG.debug("ImplantModelRenderer:init worker2 waitdialog.setVisible");
                    waitdialog.setVisible(false);

                // updating implant and sleeve if there was any pending
                if(m_CurrentImplantModelParams != null)
                {
                    // force is needed because m_InitDone is still false here: without it the
                    // update would store itself as pending again and call init, which returns at
                    // once while m_InitInProgress is set, so the model would never appear.
                    m_CurrentImplantModelParams.force = true;
                    RxLogWriter.LOG.debug("updating implant");
                    ImplantModelRenderer.this.updateImplantImpl(m_CurrentImplantModelParams);
                    // Cleared after the replay; because only one request per kind is kept, a
                    // request overwritten before setup ended is never applied.
                    m_CurrentImplantModelParams = null;
                }

                if(m_CurrentSleeveModelParams != null)
                {
                    m_CurrentSleeveModelParams.force = true;
                    RxLogWriter.LOG.debug("updating sleeve");
                    ImplantModelRenderer.this.updateSleeveImpl(m_CurrentSleeveModelParams);
                    m_CurrentSleeveModelParams = null;
                }

                m_InitDone = true;
                m_InitInProgress = false;

                RxLogWriter.LOG.debug("ImplantModelRenderer:init worker2 done <");
            }
        };
        worker2.execute();

        RxLogWriter.LOG.info("ImplantModelRenderer:init <");
    }

    /**
     * Creates only the canvases. The 2D library takes its configuration from the dialog directly
     * and the 3D library through UITools, while the off-screen canvas always uses SimpleUniverse's
     * preferred configuration.
     */
    public void initInner(boolean pLib2d)
    {
        RxLogWriter.LOG.debug("ImplantModelRenderer:initInner >");
        if(pLib2d)
        {
            if(RenderInit_canvas_imp2D == null)
            {
                if(!m_OffScreen) // on-screen canvas only when not rendering off-screen
                {
                    GraphicsConfiguration config_imp2D = m_Dlg.getGraphicsConfiguration();
                    RenderInit_canvas_imp2D = new Canvas3D( config_imp2D);
                    m_Canvas = RenderInit_canvas_imp2D;
                }
                GraphicsConfiguration config = SimpleUniverse.getPreferredConfiguration();
                m_OffCanvas = new MyOffScreenCanvas3D( config, true );
            }
        }
        else // 3d library
        {
            if(RenderInit_canvas_imp3D == null)
            {
                if(!m_OffScreen) // on-screen canvas only when not rendering off-screen
                {
                    GraphicsConfiguration config_imp3D = UITools.getGraphicsConfigurationsForComponent(m_Dlg);
                    RenderInit_canvas_imp3D = new Canvas3D( config_imp3D);
                    m_Canvas = RenderInit_canvas_imp3D;
                }
                GraphicsConfiguration config = SimpleUniverse.getPreferredConfiguration();
                m_OffCanvas = new MyOffScreenCanvas3D( config, true );
            }
        }
        RxLogWriter.LOG.debug("ImplantModelRenderer:initInner <");
    }

    /**
     * Must follow initInner, since it hands m_Canvas or m_OffCanvas to the new SimpleUniverse; it
     * also builds the scene graph, fills this panel in on-screen mode and records the home view.
     */
    public void initInner2()
    {
        RxLogWriter.LOG.debug("ImplantModelRenderer:initInner2 >");
        // Build the scene group which will contain the
        // BranchGroup for the scene.
        this.setLayout(new BorderLayout());
        this.setAlignmentY(0.5f);
        this.setBackground(m_BackgroundColor);
        this.setOpaque(true);

        // Built before the universe exists and added only after the view and orbit behaviour are
        // set up; once added it is live, so later edits depend on the capabilities set in
        // createSceneGraph and createImplantBranchGP.
        BranchGroup scene = createSceneGraph();

        if (m_OffScreen){
            m_Universe = new SimpleUniverse(m_OffCanvas);
        } else {
            m_Universe = new SimpleUniverse(m_Canvas);
        }
        ViewingPlatform viewingPlatform = m_Universe.getViewingPlatform();
        viewingPlatform.setNominalViewingTransform();

        if(!m_OffScreen)
        {
            // Drops any earlier child so the panel holds exactly the current canvas in the center.
            this.removeAll();
            add(m_Canvas, BorderLayout.CENTER);
        }

        if(!m_OffScreen)
        {
            // Lets the mouse orbit, pan and zoom the view; reversed rotate and translate flip the
            // drag direction, and the radius-100 scheduling bounds cover the scene around the
            // origin.
            m_OrbitBehaviour = new OrbitBehavior(m_Canvas,
                    2048);
            m_OrbitBehaviour.setReverseRotate(true);
            m_OrbitBehaviour.setReverseTranslate(true);
            BoundingSphere bounds =
                    new BoundingSphere(new Point3d(0.0,0.0,0.0), 100.0);
            m_OrbitBehaviour.setSchedulingBounds(bounds);
            viewingPlatform.setViewPlatformBehavior(m_OrbitBehaviour);
        }

        m_Universe.addBranchGraph(scene);

        // Read after setNominalViewingTransform and addBranchGraph, so the home view is the
        // nominal one shifted by the z offset below.
        m_HomeTransform = new Transform3D();
        ViewingPlatform vp = m_Universe.getViewingPlatform();
        vp.getViewPlatformTransform().getTransform(m_HomeTransform);
        Vector3d trans = new Vector3d();
        m_HomeTransform.get(trans);
        trans.z = trans.z + 0.00001; // small offset of the home position along z
        m_HomeTransform.setTranslation(trans);

        // In on-screen mode the off-screen canvas follows the panel's preferred size; in
        // off-screen mode the fixed size below applies instead.
        if (m_Canvas != null)
            m_OffCanvas.setSize(this.getPreferredSize());

        if (m_OffScreen){
            // Base 130 by 300 scaled by m_OffScreenScaler, giving 390 by 900 at the default 3.0;
            // the Screen3D gets the same pixel size.
            m_OffCanvas.setSize( (int) (130* m_OffScreenScaler), (int) (300* m_OffScreenScaler));
            Screen3D sOff = m_OffCanvas.getScreen3D();
            Dimension d=new Dimension((int) (130* m_OffScreenScaler), (int) (300* m_OffScreenScaler));
            sOff.setSize(d);
            // Height 2.3076923076923075 equals 300/130 times the width of 1.0, so the physical
            // aspect matches the 130 by 300 pixel aspect and the image is not stretched.
            sOff.setPhysicalScreenWidth( 1.0);
            sOff.setPhysicalScreenHeight( 2.3076923076923075);
        }

        RxLogWriter.LOG.debug("ImplantModelRenderer:initinner2 <");
    }

    /**
     * Releases the universe and drops both canvases and the init flag so that init or initOffline
     * can run again; scene nodes held in fields stay referenced until the next createSceneGraph
     * replaces them.
     */
    public synchronized void destroy() {
        RxLogWriter.LOG.debug("ImplantModelRenderer:destroy >");
        if (m_Universe != null)
        {
            m_Universe.removeAllLocales();
            m_Universe.cleanup();
            m_Universe = null;
        }
        m_Canvas = null;
        m_OffCanvas = null;

        m_InitDone = false;
        RxLogWriter.LOG.debug("ImplantModelRenderer:destroy >");
    }

    /**
     * Builds root, then a scene group scaled to 0.12 and turned by -0.2π (-36 degrees) about y,
     * holding the background, two directional lights and the object group. The object group holds
     * the implant and sleeve branch plus an ambient light and two more directional lights of its
     * own.
     */
    public synchronized BranchGroup createSceneGraph() {
        RxLogWriter.LOG.debug("ImplantModelRenderer:createSceneGraph >");
        Color3f objColor = new Color3f(0.1f, 0.7f, 0.9f);
        Color3f bgColor = new Color3f(m_BackgroundColor);
        Color3f lColor = new Color3f(0.3f, 0.3f, 0.3f);

        // ----- Transform Group for 3D Scene and its contents.  -----

        // Create the Root Node of the Scene Graph
        BranchGroup root = new BranchGroup();

        // Scaled and rotated scene transform, readable and writable at
        // runtime, added to the root of the subgraph.
        m_SceneTransform = new Transform3D();

        m_SceneTransform.setScale(0.12f);

        Transform3D yrot = new Transform3D();
        yrot.rotY(-0.2*Math.PI);
        // The scale is uniform, so applying it before or after the y rotation gives the same
        // combined transform.
        m_SceneTransform.mul(yrot);


        m_SceneTransformGroup = new TransformGroup(m_SceneTransform);
        m_SceneTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        m_SceneTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        root.addChild(m_SceneTransformGroup);

        m_Bounds = new
                BoundingSphere(new Point3d(0.0,0.0,0.0), // center of the bounds
                100); // radius

        Background bg = new Background(bgColor);
        bg.setApplicationBounds(m_Bounds);
        m_SceneTransformGroup.addChild(bg);

        // -------------Two Directional Lights are positioned -----------------
        m_LightTransform1 = new Transform3D();
        m_LightTransform2 = new Transform3D();
        Vector3d lightPosition1 = new Vector3d(0.0,1.0,2.0);
        Vector3d lightPosition2 = new Vector3d(1.0,0.0,-2.0);
        m_LightTransform1.set(lightPosition1);
        m_LightTransform2.set(lightPosition2);

        m_Light1TransformGroup = new TransformGroup(m_LightTransform1);
        m_Light2TransformGroup = new TransformGroup(m_LightTransform2);
        m_SceneTransformGroup.addChild(m_Light1TransformGroup);
        m_SceneTransformGroup.addChild(m_Light2TransformGroup);

        // Each light points from its position back to the origin: position (0,1,2) gives direction
        // (0,-1,-2), and (1,0,-2) gives (-1,0,2).
        Vector3f lightDirection1 = new Vector3f(lightPosition1);
        Vector3f lightDirection2 = new Vector3f(lightPosition2);
        lightDirection1.negate();
        lightDirection2.negate();
        Light light1 =
                new DirectionalLight(lColor, lightDirection1);
        Light light2 =
                new DirectionalLight(lColor, lightDirection2);
        light1.setInfluencingBounds(m_Bounds);
        light2.setInfluencingBounds(m_Bounds);

        m_SceneTransformGroup.addChild(light1);
        m_SceneTransformGroup.addChild(light2);

        // ----- Transfom Group for the individual scene objects -----

        m_ObjTransform = new Transform3D();
        m_ObjTransform.setTranslation(new Vector3d(0.0,-7.0,0.0));
        m_ObjTransformGroup = new TransformGroup(m_ObjTransform);

        // Allow the TRANSFORM_WRITE capability so that this
        // transform can be changed during execution.
        m_ObjTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        m_SceneTransformGroup.addChild(m_ObjTransformGroup);

        // createImplantBranchGP also sets the switch and transform-group fields the update methods
        // write to, so it must run here before any update.
        m_ObjTransformGroup.addChild(createImplantBranchGP());

        Color3f ambientColor = new Color3f(0.1f, 0.1f, 0.1f);
        AmbientLight ambientLightNode = new AmbientLight(ambientColor);
        ambientLightNode.setInfluencingBounds(m_Bounds);
        m_ObjTransformGroup.addChild(ambientLightNode);

        Color3f light1Color = new Color3f(0.5f, 0.5f, 0.5f);
        // The two local lights shine in opposite directions, (1,1,1) and (-1,-1,-1), lighting the
        // model from both sides.
        Vector3f light1Direction  = new Vector3f(1.0f, 1.0f, 1.0f);
        Color3f light2Color = new Color3f(0.5f, 0.5f, 0.5f);
        Vector3f light2Direction  = new Vector3f(-1.0f, -1.0f, -1.0f);

        DirectionalLight light1_Local
                = new DirectionalLight(light1Color, light1Direction);
        light1_Local.setInfluencingBounds(m_Bounds);
        m_ObjTransformGroup.addChild(light1_Local);

        DirectionalLight light2_Local
                = new DirectionalLight(light2Color, light2Direction);
        light2_Local.setInfluencingBounds(m_Bounds);
        m_ObjTransformGroup.addChild(light2_Local);

        // create appearance
        ColoringAttributes caNOuse = new ColoringAttributes();
        caNOuse.setColor(objColor);
        Appearance arNOuse = new Appearance();
        arNOuse.setColoringAttributes(caNOuse);

        if(DEBUG)
        {
            RxLogWriter.LOG.debug("ImplantModelRenderer:createSceneGraph <");
        }
        return root;
    }

    /**
     * Empties both switches but keeps the scene, so a later update can add models again without
     * new setup; before the scene exists it does nothing.
     */
    public synchronized void clear()
    {
        RxLogWriter.LOG.debug("ImplantModelRenderer:clear >");
        if (m_ImplantSwitch != null)
        {
            if(DEBUG)
            {
                RxLogWriter.LOG.debug("ImplantModelRenderer:clear  m_ImplantSwitch.removeAllChildren");
            }
            m_ImplantSwitch.removeAllChildren();
        }

        if (m_SleeveSwitch != null)
        {
            if(DEBUG)
            {
                RxLogWriter.LOG.debug("ImplantModelRenderer:clear  m_SleeveSwitch.removeAllChildren");
            }
            m_SleeveSwitch.removeAllChildren();
        }
        RxLogWriter.LOG.debug("ImplantModelRenderer:clear <");
    }

    /**
     * Like clear, but leaves the implant in place.
     */
    public synchronized void clearSleeve()
    {
        RxLogWriter.LOG.debug("ImplantModelRenderer:clearSleeve >");
        if (m_SleeveSwitch != null)
        {
            m_SleeveSwitch.removeAllChildren();
        }
        RxLogWriter.LOG.debug("ImplantModelRenderer:clearSleeve <");
    }

    /**
     * If setup has not finished and force is unset, stores params as the pending implant, starts
     * init with m_Lib2D and returns; the replay in init's done calls it again with force set.
     * Otherwise it clears the sleeve and implant, loads the STL, attaches it under the implant
     * switch, applies the translation and resets the orbit view.
     */
    private synchronized void updateImplantImpl(RendModelParams params)
    {
        String geometryPath = params.geometryPath;
        String sourceFile = params.sourceFile;
        Color color = params.color;
        Vector3d translation = params.translation;

        RxLogWriter.LOG.debug("ImplantModelRenderer:updateImplantImpl >" + sourceFile);

        if(!m_InitDone && !params.force)
        {
            m_CurrentImplantModelParams = params;
            RxLogWriter.LOG.debug("ImplantModelRenderer:updateImplantImpl have to init first");
            init(m_Lib2D);
            return;
        }

        // Null until createImplantBranchGP has run; the update then leaves the scene untouched.
        if(m_ImplantSwitch == null)
        {
            return;
        }

        try
        {
            RxLogWriter.LOG.debug("ImplantModelRenderer:updateImplantImpl m_SleeveSwitch.removeAllChildren");

            // always remove existing sleeve when updating the implant
            if(m_SleeveSwitch != null)
                    m_SleeveSwitch.removeAllChildren();

                    RxLogWriter.LOG.debug("ImplantModelRenderer:updateImplantImpl m_ImplantSwitch.removeAllChildren");

            if(m_ImplantSwitch != null)
                m_ImplantSwitch.removeAllChildren();

            if(!this.isVisible())
            {
                RxLogWriter.LOG.debug("ImplantModelRenderer:updateImplantImpl not visible,skipping");
            }

            // A null file name only clears both models; a file for which getStlShape returns null
            // clears them as well and is logged.
            if(sourceFile != null)
            {
                Shape3D implantShape = getStlShape(m_DatabaseController.getStlFile(geometryPath, sourceFile), color);

                if(implantShape != null)
                {
                    BranchGroup bg = new BranchGroup();
                    // Only BranchGroup children may be added to or removed from a live group;
                    // compiling before attaching lets Java 3D optimise the fixed shape.
                    bg.setCapability(BranchGroup.ALLOW_DETACH);
                    bg.addChild(implantShape);
                    bg.compile();

                    // position of the new implant
                    Transform3D trans = new Transform3D();
                    trans.setTranslation(translation); 
                    // Allowed on the live graph because createImplantBranchGP set
                    // ALLOW_TRANSFORM_WRITE on this group.
                    m_ImplantTransformGrp.setTransform(trans);
                    m_ImplantSwitch.addChild(bg);
                    if (m_OrbitBehaviour  != null){
                        // goHome returns the view to the home transform after every new model, so
                        // a rotated or zoomed view does not carry over.
                        m_OrbitBehaviour.setHomeTransform(m_HomeTransform);
                        m_OrbitBehaviour.goHome();
                    }

                    RxLogWriter.LOG.debug("ImplantModelRenderer:updateImplantImpl m_ImplantSwitch.addChild");
                }
                else
                {
                    RxLogWriter.LOG.debug("Rendering Implant stl file not found: path: " + geometryPath + " , file:" + sourceFile );
                }
            }
            else
            {
                RxLogWriter.LOG.debug("Rendering Implant stl is null");
            }

            // Posted to the event dispatch thread because this method may run on a SwingWorker
            // thread.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    revalidate();
                }
            });

        }
        catch (Exception e)

        {
            // Any exception, including one from loading the STL, is logged, and the scene stays as
            // far as it got, possibly with both switches already empty.
            RxLogWriter.LOG.catching(e);
        }
        RxLogWriter.LOG.debug("ImplantModelRenderer:updateImplantImpl <");
    }

    /**
     * Carries an update to a worker thread or keeps it as pending until setup ends; force starts
     * false and is set only by the replay in init's done.
     */
    class RendModelParams
    {
        int type; // 1 implant, 2 sleeve

        String geometryPath;
        String sourceFile;
        Color color;
        Vector3d translation;
        boolean force;

        public RendModelParams(int ptype, String pgeometryPath, String ppsourceFile, Color pcolor, Vector3d ptranslation)
        {
            type = ptype;
            geometryPath = pgeometryPath;
            sourceFile = ppsourceFile;
            color = pcolor;
            translation = ptranslation;
        }
    }

    /**
     * Pending requests, at most one per kind; a newer early request replaces an older one.
     */
    RendModelParams m_CurrentImplantModelParams = null;
    RendModelParams m_CurrentSleeveModelParams = null;

    /**
     * Synchronous variant: loads and attaches on the calling thread.
     */
    public synchronized void updateImplant(String geometryPath, String sourceFile, Color color, Vector3d translation )
    {
        updateImplant(geometryPath,sourceFile,color,translation,true);
    }

    /**
     * With sync false the work runs on a SwingWorker thread and this returns at once; the worker
     * still needs this instance's lock, so updates are applied one at a time.
     */
    public synchronized void updateImplant(String geometryPath, String sourceFile, Color color, Vector3d translation, boolean sync )
    {
        final RendModelParams params = new RendModelParams(1,geometryPath,sourceFile,color,translation);

        if(!sync)
        {
                SwingWorker<Void,Void> implantThread = new SwingWorker<Void,Void>()
                {
                public  Void doInBackground()
                {
                    RxLogWriter.LOG.debug("implantThread > :" + params);
                    ImplantModelRenderer.this.updateImplantImpl(params);
                    RxLogWriter.LOG.debug("implantThread > :" + params);

                    return null;
                }

                public void done()
                {

                }
            };

            implantThread.execute();
        }
        else
        {
            this.updateImplantImpl(params);
        }
    }

    /**
     * Mirrors updateImplantImpl for the sleeve. The sleeve is always looked up under
     * geometries/sleeves/ whatever params.geometryPath holds, and only the sleeve is cleared. When
     * the panel is not visible it returns after clearing without loading anything. Exceptions are
     * logged at debug level with their message only.
     */
    public synchronized void updateSleeveImpl(RendModelParams params)
    {
        RxLogWriter.LOG.debug("ImplantModelRenderer:updateSleeveImpl >");

        if(!m_InitDone && !params.force)
        {
            m_CurrentSleeveModelParams = params;
            RxLogWriter.LOG.debug("ImplantModelRenderer:updateSleeveImpl have to init first");
            init(m_Lib2D);
            return;
        }
        try
        {
            RxLogWriter.LOG.debug("ImplantModelRenderer:updateSleeveImpl m_SleeveSwitch.removeAllChildren");
            if(m_SleeveSwitch != null)
                m_SleeveSwitch.removeAllChildren();

            if(!this.isVisible())
            {
                RxLogWriter.LOG.debug("ImplantModelRenderer:updateSleeveImpl not visible,skipping");
                return;
            }

            String sourceFile = params.sourceFile;
            Color color = params.color;
            Vector3d translation = params.translation;


            if(sourceFile != null)
            {
                Shape3D implantShape = getStlShape(m_DatabaseController.getStlFile("geometries/sleeves/", sourceFile), color);
                if(implantShape != null)
                {
                    BranchGroup bg = new BranchGroup();
                    bg.setCapability(BranchGroup.ALLOW_DETACH);
                    bg.addChild(implantShape);
                    bg.compile();

                    // position of the new sleeve
                    Transform3D trans = new Transform3D();
                    trans.setTranslation(translation);
                    // Depends on m_SleeveTransformGrp, which exists once createImplantBranchGP has
                    // run.
                    m_SleeveTransformGrp.setTransform(trans);

                    m_SleeveSwitch.addChild(bg);
                    if (m_OrbitBehaviour  != null){
                        m_OrbitBehaviour.setHomeTransform(m_HomeTransform);
                        m_OrbitBehaviour.goHome();
                    }

                    RxLogWriter.LOG.debug("ImplantModelRenderer:updateImplantImpl m_SleeveSwitch.addChild");
                }
                else
                {
                    RxLogWriter.LOG.debug("Rendering Sleeve stl file not found: path: geometries/sleeves/ , file:" + sourceFile );
                }
            }
        }
        catch(Exception e)
        {
            RxLogWriter.LOG.debug("Got exception while trying to update sleeve: " + e.getLocalizedMessage());
        }
        RxLogWriter.LOG.debug("ImplantModelRenderer:updateSleeveImpl <");
    }

    /**
     * Passes an empty geometryPath because updateSleeveImpl uses its fixed sleeve directory; with
     * synced false the load runs on a SwingWorker thread.
     */
    public synchronized void updateSleeve(String sourceFile, Color color, Vector3d translation, boolean synced)
    {
        RxLogWriter.LOG.debug("ImplantModelRenderer:updateSleeve > " + sourceFile);

        final RendModelParams params = new RendModelParams(2,"",sourceFile,color,translation);

        if(!synced)
        {
            SwingWorker<Void,Void> sleeveThread = new SwingWorker<Void,Void>() {
                public  Void doInBackground() {
                    RxLogWriter.LOG.debug("sleeveThread > :" + params);
                    ImplantModelRenderer.this.updateSleeveImpl(params);
                    RxLogWriter.LOG.debug("sleeveThread < :" + params);
                    return null;
                }

                public void done()
                {

                }
            };

             sleeveThread.execute();
        }
        else
        {
            this.updateSleeveImpl(params);
        }
        RxLogWriter.LOG.debug("ImplantModelRenderer:updateSleeve <");
    }

    /**
     * Synchronous variant of updateSleeve.
     */
    public synchronized void updateSleeve(String sourceFile, Color color, Vector3d translation)
    {
        updateSleeve(sourceFile ,color, translation, true);
    }

    /**
     * Places the view platform at cameraOrigin (0, 0.4, 0); since the last set takes a Vector3d,
     * the transform written is a pure translation with identity rotation. Needs m_Universe, so it
     * works only after initInner2.
     */
    private void setViewLocation() {
        Vector3d cameraOrigin = new Vector3d (0.0, 0.4, 0.0);
        Transform3D t = new Transform3D();
        TransformGroup vpGroup = m_Universe.getViewingPlatform()
                .getViewPlatformTransform();
        vpGroup.getTransform(t);
        Matrix4d m = new Matrix4d();
        m.rotX(-Math.PI / 2.0);
        m.m03 = cameraOrigin.x;
        m.m13 = cameraOrigin.y;
        t.set(m);
        t.set (cameraOrigin);
        vpGroup.setTransform (t);
    }

    /**
     * Returns null for a null name or for .STLO data that cannot be read. Names ending in .STLO,
     * checked after trimming and ignoring case so " a.stlo " matches, are read as bytes through
     * getCryptedFileAsByteArray; any other name is opened by STLObjectJ3D as a file, with the
     * color handed on to the shape.
     */
    private Shape3D getStlShape( String fileName, Color color)
    {
        Shape3D shape = null;

        if(fileName == null)
        {
            shape = null;
        }
        else
        {
            STLObjectJ3D stlo = null;
            if ( fileName.trim().toUpperCase().endsWith( ".STLO" ) ) {
               byte[] stlBytes = Obfuscator.getCryptedFileAsByteArray(fileName);
               if ( stlBytes != null ) {
                       stlo = new STLObjectJ3D( stlBytes, color );
                       shape = stlo.getShape();
               } else {                 
                 String errMsg = "CubeRenderer:getStlShape() - Failed to load geometry " + fileName;
                 RxLogWriter.LOG.error( errMsg );
                 shape = null;
               }
            } else {
                stlo = new STLObjectJ3D( fileName, color );
                shape = stlo.getShape();
            }
        }
        return( shape );
    }

    // BranchGroup -> TransformGroup -> Switch, once for the implant and once for the sleeve
    public synchronized BranchGroup createImplantBranchGP()
    {
        // root is compiled before being added to the object group; the switches and transform
        // groups stay editable afterwards only because of the capabilities set below.
        BranchGroup root = new BranchGroup();

        // An empty mask together with CHILD_ALL renders every child; the capabilities let live
        // code read, add and remove children, which the update and clear methods rely on.
        m_ImplantSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
        m_ImplantSwitch.setWhichChild(Switch.CHILD_ALL);
        m_ImplantSwitch.setCapability( Switch.ALLOW_SWITCH_WRITE  );
        m_ImplantSwitch.setCapability( Switch.ALLOW_SWITCH_READ );
        m_ImplantSwitch.setCapability( Switch.ALLOW_CHILDREN_EXTEND );
        m_ImplantSwitch.setCapability( Switch.ALLOW_CHILDREN_WRITE  );
        m_ImplantSwitch.setCapability( Switch.ALLOW_CHILDREN_EXTEND );
        m_ImplantSwitch.setCapability( Switch.ALLOW_CHILDREN_EXTEND  );
        m_ImplantSwitch.setCapability( Switch.ALLOW_CHILDREN_READ  );

        // transformGroup for implant
        m_ImplantTransformGrp = new TransformGroup();
        m_ImplantTransformGrp.setCapability( TransformGroup.ALLOW_TRANSFORM_WRITE);
        m_ImplantTransformGrp.addChild( m_ImplantSwitch);
        root.addChild(m_ImplantTransformGrp);

        m_SleeveSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
        m_SleeveSwitch.setWhichChild(Switch.CHILD_ALL);
        m_SleeveSwitch.setCapability( Switch.ALLOW_SWITCH_WRITE  );
        m_SleeveSwitch.setCapability( Switch.ALLOW_SWITCH_READ );
        m_SleeveSwitch.setCapability( Switch.ALLOW_CHILDREN_EXTEND );
        m_SleeveSwitch.setCapability( Switch.ALLOW_CHILDREN_WRITE  );
        m_SleeveSwitch.setCapability( Switch.ALLOW_CHILDREN_EXTEND );
        m_SleeveSwitch.setCapability( Switch.ALLOW_CHILDREN_EXTEND );
        m_SleeveSwitch.setCapability( Switch.ALLOW_CHILDREN_READ  );

        // transformGroup for sleeve
        m_SleeveTransformGrp = new TransformGroup();
        m_SleeveTransformGrp.setCapability( TransformGroup.ALLOW_TRANSFORM_WRITE);
        m_SleeveTransformGrp.addChild( m_SleeveSwitch);
        root.addChild(m_SleeveTransformGrp);


        root.compile();
        return root;
    }

    /**
     * Derives a material from m_Color with Color.darker, which multiplies each channel by 0.7. For
     * yellow the diffuse color is (178,178,0)/255, about (0.70,0.70,0), and the ambient color
     * darkens red twice, giving (124,178,0)/255, about (0.49,0.70,0); specular is white and
     * shininess 20.5.
     */
    private synchronized Appearance createAppearance() {
        Appearance appear = new Appearance();
        Material material = new Material();

        if (m_Color == null) {
            material.setAmbientColor(1.0f, 0.0f, 0.0f);
            material.setDiffuseColor(0.3f, 0.8f, 0.2f);
            material.setSpecularColor(1.0f, 1.0f, 1.0f);
        }else{
            // enhancement to provide a bit shadows and specularity
            Color color = new Color (m_Color.x, m_Color.y, m_Color.z);
            Color3f ambient = new Color3f (color.darker().darker().getRed()/255f,color.darker().getGreen()/255f,color.darker().getBlue()/255f);
            Color3f diffuse = new Color3f (color.darker().getRed()/255f,color.darker().getGreen()/255f,color.darker().getBlue()/255f);
            Color3f specular = new Color3f (1.0f, 1.0f, 1.0f);

            material.setShininess(20.5f);
            material.setAmbientColor(ambient);
            material.setDiffuseColor(diffuse);
            material.setSpecularColor(specular);
        }
        material.setCapability(Material.ALLOW_COMPONENT_READ);
        material.setCapability(Material.ALLOW_COMPONENT_WRITE);
        appear.setMaterial(material);
        return appear;
    }

    // setting the 2d or 3d flag
    private boolean m_Lib2D;

    /**
     * Decides which canvas path init takes when an early update starts setup; it has no effect
     * once setup is done.
     */
    public void setLib2D(boolean pFlag)
    {
        m_Lib2D = pFlag;
    }

    /**
     * Takes the lock, so it waits for any synchronized update or setup step that is running before
     * reading the flag.
     */
    public boolean isInitDone() {
        synchronized(this){
            return m_InitDone;
        }
    }

    /**
     * Synchronized so that a visibility change waits for a running update; updateSleeveImpl checks
     * isVisible under the same lock.
     */
    public void setVisible(boolean pVisible)
    {
        synchronized(this) {
            RxLogWriter.LOG.debug("ImplantModelRenderer::setVisisble : > " + pVisible);
            super.setVisible(pVisible);
            RxLogWriter.LOG.debug("ImplantModelRenderer::setVisisble : < " + pVisible);
        }
    }
}
