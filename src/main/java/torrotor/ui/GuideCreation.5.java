/*
 * Holds the state and panel logic for designing a printed guide over a dental model: guide
 * thickness and gap values, per-implant sleeve dimensions in 32-slot arrays, and the text fields
 * and combo boxes that feed them. Parsing the text fields fills the slot arrays, and updateSleeves
 * then builds one SleeveHolder per visible implant and hands it to the cube renderer. Separately,
 * the model-inverting path captures a visible dental model's triangles, hides those facing along
 * the insertion direction, then smooths the visible region with erode, expand and erode passes
 * before writing the surviving triangles back to the surface overlay. The invert helpers share
 * m_triangleVisible, m_isInvertCandidate and m_invertIndices, so initInvert must succeed before
 * any erode or expand pass runs.
 */
package torrotor.ui;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Vector;

import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;
import javax.media.j3d.Geometry;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import belsatec.imodule.IRxApplication;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.ui.PanelFiFo;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTextField;

import torrotor.implant.ImplantModel;
import torrotor.implant.SectionUI;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.module.ImageController;
import torrotor.renderer.ControlledOverlay3D;
import torrotor.renderer.RendererPanelRT;
import torrotor.renderer.SleeveHolder;
import torrotor.res.ResImg3D;
import cyrerex.LAFConstants;
import ralradex.tools.Printer3DSettings;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;
import sellemex.types.CSleeve;
import sellemex.types.CSurfaceOverlay;

/**
 * Guide-design controller registered as draw, model-change and JavaFX key listener; all state
 * lives in package-visible fields shared by the methods below.
 */
public class GuideCreation implements IDrawListener, ModelChangeListener, EventHandler<KeyEvent> {
    IRxApplication m_App;
    RendererPanelRT m_RendererPanel;
    AbstractUI m_UI;
    ImageController m_ImageController;
    JPanel m_Layout;
    Vector3d m_InsertionDirection;
    /**
     * Default guide values; parseTextFields overwrites guide_gap, guide_sleeve_gap,
     * guide_thickness and strut_diameter from their text fields on every successful parse.
     */
    float guide_thickness = 2.0f;
    float guide_gap = 0.13f;
    float guide_sleeve_gap = 0.07f;
    float strut_diameter = 2;
    float holder_wall_thickness = 2;
    /**
     * Per-implant sleeve arrays indexed by slot; updateSleeves reads slot imp for the imp-th
     * implant that is not a generic crown, so slot order follows the iteration order of the
     * visible implant map.
     */
    float[] collar_diam_inner = new float[32];
    float[] collar_diam_outer = new float[32];
    float[] collar_wall_thickness = new float[32];
    float[] flange_height = new float[32];
    float[] flange_diam = new float[32];
    float[] collar_height = new float[32];
    float[] collar_height_extra = new float[32];
    float[] collar_offset = new float[32];
    /**
     * Keyed by implant key; parseTextFields records each sleeve's implant offset here when asked
     * to keep the last known value.
     */
    HashMap<Integer,Double> last_known_offsets = new HashMap<>();
    /**
     * Maps a slot index to an implant key so parseTextFields can find the implant model that
     * belongs to a slot.
     */
    HashMap<Integer,Integer> index_to_key = new HashMap<>();
    float[] collar_offset_extra = new float[32];
    /**
     * Implant key per slot, passed to storeSleeveParams when more than one implant is listed.
     */
    Integer[] collar_implant_key = new Integer[32];
    LinkedList<String> implant_list = new LinkedList<>();
    RxTextField diam_inner;
    RxTextField wall_thickness;
    RxTextField height;
    RxTextField offset;
    RxTextField gap;
    RxTextField m_SleeveGapTF;
    RxTextField m_ThicknessTF;
    RxTextField m_StrutDiamTF;
    JComboBox printer_selection;
    JComboBox implant_selection;
    Printer3DSettings.Printer3D[] m_printers = null;
    /**
     * Per-vertex marks reused by each erode or expand pass; sized to the vertex count in
     * initInvert.
     */
    boolean[] m_isInvertCandidate = null;
    /**
     * Per-triangle visibility, sized to index count / 3 in initInvert; the erode and expand passes
     * edit it in place.
     */
    boolean[] m_triangleVisible = null;
    /**
     * Set once a model has been captured; later initInvert calls skip the search and reuse the
     * saved vertices and indices.
     */
    boolean m_origSaved = false;
    boolean m_modelStatsCalculated = false;
    /**
     * Pass count for the invert smoothing, set once to average edge length × 50, so an average
     * edge of 0.4 gives 20 erode passes.
     */
    float m_numberOfTrianglesToErode = 0;
    Point3f[] m_origVertices = null;
    int[] m_origIndices = null;
    Point3f[] m_invertVertices = null;
    int[] m_invertIndices = null;
    ControlledOverlay3D m_invertOverlay = null;
    SurfaceOverlayModel m_invertSurfaceModel = null;
    CSurfaceOverlay m_invertCSurfaceOverlay = null;

    final GuideParams guideParams = new GuideParams();


    /**
     * Returns OK_OPTION without asking when guideParams has no voxelb data yet; otherwise asks a
     * yes/no question, and since YES_OPTION and OK_OPTION are both 0, a "yes" answer compares
     * equal to the no-data result.
     */
    private int askIfSureToCancel(){
        boolean noguide = guideParams == null;
        if( guideParams != null && guideParams.voxelb == null ) noguide = true;
        if( noguide ){
            return JOptionPane.OK_OPTION;
        }
        return JOptionPane.showConfirmDialog(m_UI, ResImg3D.MSG_CANCEL_GUIDE_DESIGN,
                ResImg.M_DISCARD_CHANGES, JOptionPane.YES_NO_OPTION);
    }

    /******************************************************************************************
     * Create panel that when clicked on starts hiding and showing the panel, the header of the
     * panel is labeled.
     * @param fifo the PanelFifo container
     * @param index index of the sub panel
     * @param panel the actual panel
     * @param title the title of the panel
     * @return actual panel, in case it needs to be added to some other container
     *****************************************************************************************/
    JPanel getFiFoPanel( PanelFiFo fifo, int index, JPanel panel, String title ){
        // The header label is built from the title with a trailing space and aligned top-left so
        // it lines up with the panel below it.
        JPanel panelL = AbstractUI.getLabelPanel(title+ " ");
        panelL.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        panelL.setAlignmentY(JPanel.TOP_ALIGNMENT);
        fifo.addElement(index, panel, panelL, 0, true);
        // The header background and opacity are applied on a later event-queue pass, after the
        // current setup calls have run.
        SwingUtilities.invokeLater(() -> {
            panelL.setOpaque(true);
            panelL.setBackground(LAFConstants.TOOLBAR_TITLE_BACKGROUND_DARK);
        });
        // The wrapper holds header and panel together for callers that add them to another
        // container; the fifo keeps its own registration under index.
        JPanel result = PanelFactory.createEmptyPanel(1);
        result.add(panelL);
        result.add(panel);

        panel.setBorder(BorderFactory.createEmptyBorder(0,8,0,8));
        // Clicking the header toggles the section, using the panel's current visibility to choose
        // between close and open.
        panelL.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                if( panel.isVisible() ) fifo.close(index);
                else fifo.open(index);
            }
        });
        return result;
    }

    /******************************************************************************************
     * Get the panel for inclusion in parent container
     * @return this panel
     *****************************************************************************************/
    public JPanel getMainPanel(){ return m_Layout;}

    /******************************************************************************************
     * Init model inverting from original model
     *****************************************************************************************/
    private boolean initInvert() {
        // Geometry is captured only on the first call; later calls reuse it but still recompute
        // facing against the current insertion direction.
        if (!m_origSaved) {
            // grab the model triangles
            Vector<ControlledOverlay3D> cs = m_RendererPanel.getCubeRenderer().getControlledShapes();
            for (ControlledOverlay3D c : cs) {
                if (c instanceof ControlledOverlay3D) {
                    // Only the first visible dental model whose geometry is an
                    // IndexedTriangleArray is taken; the break below stops the search there.
                    if (c.isDentalModel() && c.isVisible()) {
                        Shape3D shape = c.getShape();
                        Geometry geom = shape.getGeometry();
                        if (geom instanceof IndexedTriangleArray) {
                            IndexedTriangleArray ita = (IndexedTriangleArray)geom;
                            m_origVertices = getCoordinates(ita);
                            m_origIndices = new int[ita.getIndexCount()];
                            ita.getCoordinateIndices(0, m_origIndices);
                            if (!m_modelStatsCalculated)
                            {
                                // first find average of each triangleside length
                                m_modelStatsCalculated = true;
                                Vector3f v;
                                double total = 0.0;
                                double count = 0.0;
                                // Sums all three edge lengths of every triangle and counts three
                                // edges per triangle; e.g. one triangle with edges 0.3, 0.4, 0.5
                                // averages 0.4. With no triangles the division is 0/0, which gives
                                // NaN, and every pass loop then runs zero times.
                                for (int tri=0; tri<m_origIndices.length/3; tri++)
                                {
                                    v = new Vector3f(m_origVertices[m_origIndices[tri*3+1]]);
                                    v.sub(m_origVertices[m_origIndices[tri*3+0]]);
                                    total += v.length();

                                    v = new Vector3f(m_origVertices[m_origIndices[tri*3+2]]);
                                    v.sub(m_origVertices[m_origIndices[tri*3+1]]);
                                    total += v.length();

                                    v = new Vector3f(m_origVertices[m_origIndices[tri*3+0]]);
                                    v.sub(m_origVertices[m_origIndices[tri*3+2]]);
                                    total += v.length();

                                    count += 3.0;
                                }
                                total /= count;
                                RxLogWriter.LOG.debug("DEBUG: Average triangle span = "+total+"mm");
                                // now calculate how many triangles to erode
                                m_numberOfTrianglesToErode = (float)(total*50.0);
                                RxLogWriter.LOG.debug("DEBUG: number of triangles to erode = "+m_numberOfTrianglesToErode);
                            }
                            m_origSaved = true;
                            m_invertOverlay = c;
                            // find model in implant model
                            int overlayId = c.getOverlayID();
                            if (((SectionUI)m_UI).m_Controller.getImplantPlanModel() != null)
                            {
                                HashMap<Integer, SurfaceOverlayModel> m = ((SectionUI)m_UI).m_Controller.getImplantPlanModel().getSurfaceOverlayModels();
                                if( m != null )
                                {
                                    SurfaceOverlayModel sm = m.get(overlayId);
                                    if (sm != null) {
                                        m_invertCSurfaceOverlay = sm.getSurfaceOverlay();
                                        m_invertSurfaceModel = sm;
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }
        // no visible dental model with triangle geometry was found
        if (m_origIndices == null || m_origVertices == null) {
            return false;
        }
        // invert vertex index order (=swap clockwise for counter-clockwise vertex ordering)
        int[] newIndices = new int[m_origIndices.length];
        // Swaps the second and third index of each triangle, e.g. (a,b,c) becomes (a,c,b), which
        // reverses the winding and so flips the sign of the cross-product normal used for the
        // facing test.
        for (int i=0;i<newIndices.length;i+=3)
        {
            int thirdIndex = m_origIndices[i+2];
            newIndices[i] = m_origIndices[i];
            newIndices[i+2] = m_origIndices[i+1];
            newIndices[i+1] = thirdIndex;
        }

        // the is-vertex-candidate-for-invert boolean array (= for each vertex in array: true/false)
        m_isInvertCandidate = new boolean[m_origVertices.length];
        Arrays.fill(m_isInvertCandidate, false);
        // next is-triangle-visible array = for each triangle: true/false
        m_triangleVisible = new boolean[m_origIndices.length/3];
        Arrays.fill(m_triangleVisible, true);
        // Normals are not used by the facing test, so null is passed; on false every triangle
        // faced along the insertion direction.
        boolean ret = invertHideBackfacingTriangles(m_origVertices, newIndices, null, m_invertOverlay);
        if (ret)
        {
            // The inverted vertices share the original array; only the index order differs.
            m_invertVertices = m_origVertices;
            m_invertIndices = newIndices;
        }
        return ret;
    }

    /******************************************************************************************
     * Hide back facing triangles and return true if any triangle stays visible else false
     * (= all triangles are back facing)
     *
     * @param vertices vertinces for the current shape
     * @param indices triangle vertex indices for the current shape
     * @param normals normals for the current shape (= not in use)
     * @param overlay the ControlledOverlay3D class instance for this model
     *****************************************************************************************/
    private boolean invertHideBackfacingTriangles(Point3f[] vertices, int[] indices, Vector3f[] normals, ControlledOverlay3D overlay){
        boolean allHidden = true;
        Arrays.fill(m_triangleVisible, true);
        // Requires m_InsertionDirection to be set and m_triangleVisible to be allocated;
        // visibility is reset to all-visible first so each call starts clean.
        Vector3f direction = new Vector3f(m_InsertionDirection);
        Transform3D xform = new Transform3D();
        overlay.getTransform(xform);
        // The insertion direction is carried into the model's local frame by the inverse of the
        // overlay transform, so it can be compared with the raw vertex coordinates; transforming a
        // Vector3f ignores translation.
        xform.invert();
        xform.transform(direction);
        for( int i=0; i < indices.length/3; i++ ){
            Point3f v1 = vertices[indices[i*3]];
            Point3f v2 = vertices[indices[i*3+1]];
            Point3f v3 = vertices[indices[i*3+2]];

            Vector3f to2 = new Vector3f(v2);
            to2.sub(v1);
            Vector3f to3 = new Vector3f(v3);
            to3.sub(v1);

            // The normal is not normalised because only the sign of the dot product matters.
            Vector3f n = new Vector3f();
            n.cross(to2, to3);

            // A triangle is hidden when its normal points along the direction; a zero dot product
            // (degenerate or edge-on triangle) keeps it visible.
            if( direction.dot(n) > 0D ){
                m_triangleVisible[i] = false;
            } else allHidden = false;
        }
        return !allHidden;
    }

    /******************************************************************************************
     * Erode current visible model by 1 "row"  -> return true if success
     * else failure
     *****************************************************************************************/
    private boolean invertErode()
    {
        // One erode pass: first marks every vertex of every hidden triangle, then hides each
        // visible triangle touching a marked vertex. Marking finishes before any hiding, so a
        // single pass strips exactly one ring of triangles from every boundary.
        Arrays.fill(m_isInvertCandidate, false);

        for (int i=0; i<m_triangleVisible.length ;i++)
        {
            if (!m_triangleVisible[i])
            {
                m_isInvertCandidate[m_invertIndices[i*3+0]] = true;
                m_isInvertCandidate[m_invertIndices[i*3+1]] = true;
                m_isInvertCandidate[m_invertIndices[i*3+2]] = true;
            }
        }
        for (int i=0; i<m_triangleVisible.length ;i++)
        {
            if (m_triangleVisible[i])
            {
                // Any shared vertex is enough, so a visible triangle touching a hidden one only at
                // a corner is removed too.
                if (    m_isInvertCandidate[m_invertIndices[i*3+0]] ||
                        m_isInvertCandidate[m_invertIndices[i*3+1]] ||
                        m_isInvertCandidate[m_invertIndices[i*3+2]])
                {
                    m_triangleVisible[i] = false;
                }
            }
        }
        // Reports failure when the pass left no visible triangle, which invertModel treats as a
        // non-denture model.
        for (int i=0; i<m_triangleVisible.length ;i++)
        {
            if (m_triangleVisible[i])
            {
                return true;
            }
        }
        return false;
    }
    /******************************************************************************************
     * Expand current visible model by one "row"
     *****************************************************************************************/
    private void invertExpand()
    {
        // Mirror of invertErode: marks vertices of visible triangles and shows each hidden
        // triangle touching one, growing the visible region by one ring per call.
        Arrays.fill(m_isInvertCandidate, false);

        for (int i=0; i<m_triangleVisible.length ;i++)
        {
            if (m_triangleVisible[i])
            {
                m_isInvertCandidate[m_invertIndices[i*3+0]] = true;
                m_isInvertCandidate[m_invertIndices[i*3+1]] = true;
                m_isInvertCandidate[m_invertIndices[i*3+2]] = true;
            }
        }
        for (int i=0; i<m_triangleVisible.length ;i++)
        {
            if (!m_triangleVisible[i])
            {
                if (    m_isInvertCandidate[m_invertIndices[i*3+0]] ||
                        m_isInvertCandidate[m_invertIndices[i*3+1]] ||
                        m_isInvertCandidate[m_invertIndices[i*3+2]])
                {
                    m_triangleVisible[i] = true;
                }
            }
        }
    }

    /******************************************************************************************
     * Invert model: flood erode, flood fill and flood erode again from inverted model
     *****************************************************************************************/
    private void invertModel()
    {
        // Runs erode N, expand 3N, erode 2.1N, where N is m_numberOfTrianglesToErode; the
        // erode-then-expand pair removes small visible islands, and the later expand-then-erode
        // pair fills small hidden gaps. With N = 20 this is 20, 60 and 42 passes; with N = 20.5
        // the float bounds give 21, 62 and 44.
        if(!initInvert()){
            JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_NON_DENTURE_MODEL, ResImg3D.TITLE_NON_DENTURE_MODEL, JOptionPane.ERROR_MESSAGE);
            return;
        }
        // first erode
        for (int i=0;i<m_numberOfTrianglesToErode ;i++)
        {
            // Any erode pass that leaves nothing visible aborts with the error dialog; the overlay
            // indices are untouched because they are only written after all passes succeed.
            if (!invertErode()) {
                JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_NON_DENTURE_MODEL, ResImg3D.TITLE_NON_DENTURE_MODEL, JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        // first expand
        for (int i=0;i<m_numberOfTrianglesToErode*3.0f ;i++)
        {
            invertExpand();
        }
        // second erode
        for (int i=0;i<m_numberOfTrianglesToErode*2.1f ;i++)
        {
            if (!invertErode()) {
                JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_NON_DENTURE_MODEL, ResImg3D.TITLE_NON_DENTURE_MODEL, JOptionPane.ERROR_MESSAGE);
                return;
            }
        }

        // update model surface overlay class accordingly
        if (m_invertCSurfaceOverlay != null)
        {
            // Compacts the visible triangles into a new index array taken from the original
            // winding, e.g. visibility [true, false, true] yields 6 indices from triangles 0 and
            // 2.
            int visibleCount = 0;
            for (int i=0; i<m_triangleVisible.length ;i++) if (m_triangleVisible[i]) visibleCount++;
            int[] indices = new int[visibleCount*3];
            int j = 0;
            for (int i=0;i<m_origIndices.length/3;i++)
            {
                if (m_triangleVisible[i])
                {
                    indices[j*3+0] = m_origIndices[i*3+0];
                    indices[j*3+1] = m_origIndices[i*3+1];
                    indices[j*3+2] = m_origIndices[i*3+2];
                    j++;
                }
            }
            m_invertCSurfaceOverlay.setAllIndices(indices);
            invertUpdate3DModel();
        }else{
            RxLogWriter.LOG.debug("ERROR: Surface model does not exist!");
        }

    }


    /******************************************************************************************
     * Restore original model
     *****************************************************************************************/
    private void invertRestoreOriginal() {
        // Requires a prior invertModel that found the surface overlay and its model; it writes
        // back the full captured index array.
        m_invertCSurfaceOverlay.setAllIndices(m_origIndices);
        invertUpdate3DModel();
    }
    /******************************************************************************************
     * refresh 3D model
     *****************************************************************************************/
    private void invertUpdate3DModel() {
        // Rebuilds the shape from the overlay's current indices, then notifies the implant plan
        // model's listeners of the change.
        m_invertSurfaceModel.refreshShape3D();
        ((SectionUI)m_UI).m_Controller.getImplantPlanModel().fireModelChanges();
    }


   private void addCustomPrinterWithCurrentParameters()
   {
       // Builds a user-defined printer from the current thickness, tooth-gap and sleeve-gap fields
       // under a fixed name, marked non-factory, and stores it through the base proxy.
       Printer3DSettings.Printer3D printer = new Printer3DSettings.Printer3D();
       printer.name = "Custom parameters";
       printer.thickness = m_ThicknessTF.getDoubleValue();
       printer.gapToTeeth = gap.getDoubleValue();
       printer.gapToSleeve = m_SleeveGapTF.getDoubleValue();
       printer.isFactory = false;
       Printer3DSettings.addNewUserdefPrinter( printer, m_ImageController.getBaseProxy() );
   }

   /**
   * @param printerName Name of the available 3d printer to (pre)set tolerance
   */
    private void selectPrinter( String printerName )
    {
        // Matches names case-insensitively and fills the three fields from the first match; an
        // unknown or null name leaves the fields unchanged. m_printers must already be set by
        // populate3DPrinterCombo.
        if( printerName != null )
            for(Printer3DSettings.Printer3D pri : m_printers) {
                if(pri.name.equalsIgnoreCase(printerName)) {
                    m_ThicknessTF.setText(Double.toString(pri.thickness));
                    gap.setText(Double.toString(pri.gapToTeeth));
                    m_SleeveGapTF.setText(Double.toString(pri.gapToSleeve));
                    return;
                }
            }
    }

    /************************************************************************************
     * Add 3d printers
     **********************************************************************************/
    private void populate3DPrinterCombo()
    {
        // When the lookup returns null or nothing, both m_printers and the combo keep their
        // previous contents.
        Printer3DSettings.Printer3D[] printers = Printer3DSettings.get3DPrinters(m_ImageController.getBaseProxy());
        if (printers != null && printers.length>0) {
            m_printers = printers;
            // The old selection is read before removeAllItems clears it, so it can be restored if
            // a printer with that exact name is still in the new list.
            String old = (String)printer_selection.getSelectedItem();
            String oldValidated = null;
            printer_selection.removeAllItems();
            int i = 0;
            for(Printer3DSettings.Printer3D p : printers) {
                printer_selection.insertItemAt(p.name, i);
                if (p.name.equals(old)) oldValidated = old;
                i++;
            }
            // Falls back to the first printer when the previous name is gone or empty.
            if( oldValidated != null && oldValidated.length() > 0 ){
                printer_selection.setSelectedItem(oldValidated);
            }else if(printer_selection.getItemCount() > 0) printer_selection.setSelectedIndex(0);
        }
    }

    float m_XOB = 0.0f;
    float m_YOB = 0.0f;
    float m_ZOB = 0.0f;


    /******************************************************************************************
     * Update all sleeves, input new sleeve parameter with current ones and
     * copy new ones to renderer
     *****************************************************************************************/
    private void updateSleeves(){
        // Each visible implant except generic crowns gets a fresh SleeveHolder filled from the
        // next slot, so the slot index advances only for implants that receive a sleeve and must
        // stay below the 32 array slots.
        HashMap<Integer,ImplantModel> implants = getVisibleImplants(true);
        if( implants == null || implants.isEmpty() ) return;
        int imp = 0;
        ImplantModel overlay;
        SleeveHolder sleeve;
        CSleeve sleevi = null;
        for(int key : implants.keySet() ){
            overlay = implants.get(key);
            if( overlay.isGenericCrown() ) continue;
            sleevi = null;
            // When the implant already has a sleeve, its cut width and rotation override the
            // holder's cut values; the dimensions still come from the slot arrays.
            if( sleeveExistsForImplantModel(overlay) ){
                sleevi = overlay.getSleeveModel().getSleeve();
            }
            sleeve = new SleeveHolder();
            // use current parameters as defaults
            sleeve.collar_diam_inner = collar_diam_inner[imp];
            sleeve.collar_diam_outer = collar_diam_outer[imp];
            sleeve.collar_height = collar_height[imp];
            sleeve.collar_offset = collar_offset[imp];
            sleeve.collar_wall_thickness = collar_wall_thickness[imp];
            sleeve.flange_height = flange_height[imp];
            sleeve.flange_diam = flange_diam[imp];
            // update sleeve parameters from the implant's sleeve
            if( sleevi != null ){
                // The rotation is logged after conversion from radians to degrees.
                RxLogWriter.LOG.debug("GuideCreation:updateSleeves:got sleeve info from implant:"+(float)(sleevi.getRotation()/(Math.PI/180.0)));
                sleeve.cut_width = sleevi.getCutWidth();
                sleeve.cut_angle = sleevi.getRotation();
            }
            m_RendererPanel.getCubeRenderer().addSleeve(overlay,sleeve);
            imp++;
        }
    }

    /******************************************************************************************
     * Parse text fields to update variables
     *****************************************************************************************/
    private void parseTextFields( int sl, boolean updateLastKnownValue ){
        // A negative sl means use the current combo selection; sl 0 updates all 32 slots, while sl
        // k > 0 updates only slot k − 1, e.g. sl 3 updates slot 2.
        if( sl < 0 ) sl = implant_selection.getSelectedIndex();
        try{
            int minind = 0;
            int maxind = 32;
            if( sl > 0 ){
                minind = sl - 1;
                maxind = sl;
            }
            RxLogWriter.LOG.debug("GuideCreation:parseTextFields:sl:"+sl+":min:"+minind+":max:"+maxind);
            float newWallThickness = 0F;
            // get visible implant list
            HashMap<Integer,ImplantModel> implants = getVisibleImplants(true);
            for( int i=minind; i < maxind; i++ ){
                // Height and offset come from the shared fields plus the slot's own extra amount,
                // so slots can differ even though they share one text field.
                collar_height[i] = Float.parseFloat(height.getText()) + collar_height_extra[i];
                collar_offset[i] = Float.parseFloat(offset.getText()) + collar_offset_extra[i];
                // update current offset value?
                if( updateLastKnownValue && implants != null && !implants.isEmpty() && index_to_key.get(i) != null ){
                    // get key and overlay
                    int key = index_to_key.get(i);
                    ImplantModel implantModel = implants.get(key);
                    if( implantModel != null && sleeveExistsForImplantModel(implantModel) ){
                        CSleeve sleevi = implantModel.getSleeveModel().getSleeve();
                        if( sleevi != null )
                            last_known_offsets.put(key, sleevi.getImplantOffset());
                    }
                }
                collar_diam_inner[i] = Float.parseFloat(diam_inner.getText());
                float wall = Float.parseFloat(wall_thickness.getText());
                // wall thickness, use largest
                if( wall > newWallThickness ) newWallThickness = wall;
                // Outer diameter is inner plus two walls, e.g. inner 4.2 and wall 1.0 give 6.2.
                collar_diam_outer[i] = collar_diam_inner[i] + wall*2f;
                // Per-slot values are stored back under the implant key only when more than one
                // implant is listed.
                if( implant_list.size()>1 ) storeSleeveParams(collar_implant_key[i], i);
            }
            if( newWallThickness > 0.0001F ) holder_wall_thickness = newWallThickness;
            // Guide-wide values are parsed after the slot loop; a parse failure anywhere is only
            // logged, so values assigned before it keep their new contents and later ones keep
            // their old contents.
            guide_gap = Float.parseFloat(gap.getText());
            guide_sleeve_gap = Float.parseFloat(m_SleeveGapTF.getText());
            guide_thickness = Float.parseFloat(m_ThicknessTF.getText());
            strut_diameter = Float.parseFloat(m_StrutDiamTF.getText());
        }catch( Exception ex ){ RxLogWriter.LOG.error(ex); }
    }


    /**
     * Read once from settings when the class is loaded and shared by all instances.
     */
    static int pidUsage = RxSettings.getGN( 52, 0 );
    boolean agree = false;
    IndexedTriangleArray m_TriangleArray;
    Transform3D m_Transform;

}
