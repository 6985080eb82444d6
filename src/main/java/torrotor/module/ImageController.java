package torrotor.module;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.event.EventListenerList;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import belsatec.res.img.ResImg;
import belsatec.tools.DatabaseController;
import belsatec.tools.SettingsDelegator;

import torrotor.event.ImageChangeEvent;
import torrotor.event.ImageChangeListener;
import torrotor.implant.ImplantModel;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.panoramic.PanoramicCurve;
import torrotor.panoramic.SplineModel;
import torrotor.renderer.RendOptions;
import torrotor.renderer.RendPreset;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;
import torrotor.ui.STLImportDialog;
import torrotor.ui.SimpleStoppable;
import torrotor.ui.VoxelCube;
import torrotor.ui.VoxelCubeUI;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;

import sellemex.iserver.IImagingProxy;
import sellemex.math.RxVector3;
import sellemex.tools.ImageTools;
import sellemex.tools.Lut;
import sellemex.tools.MeshObject;
import sellemex.tools.PseudoColors;
import sellemex.tools.RxVersionConverter;
import sellemex.types.CAbutmentLib;
import sellemex.types.CAnnotation;
import sellemex.types.CBoneSegment;
import sellemex.types.CImage;
import sellemex.types.CImageGroup;
import sellemex.types.CImplant;
import sellemex.types.CImplantLib;
import sellemex.types.CRxMatrix4d;
import sellemex.types.CSleeve;
import sellemex.types.CSleeveLib;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.CView3d;
import sellemex.types.ISegmentTreeElem;
import sellemex.types.Record;
import sellemex.types.SurfaceModel;
import sellemex.types.VolumePosition;
import sellemex.melmetra.Abutment;
import sellemex.melmetra.AnnotationVertex;
import sellemex.melmetra.ImageAttrib;
import sellemex.melmetra.ImageGroupElem;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.Implant;
import sellemex.melmetra.Overlay;
import sellemex.melmetra.RxMatrix4d;
import sellemex.melmetra.SurfaceOverlay;
import sellemex.melmetra.View3d;

import solmetra.tools.PermissionTokenTool;
import solmetra.types.CPerson;
import solmetra.types.CUser;

/**
 * Relies on DatabaseController for m_ImagingProxy, m_BaseProxy, m_Frame and DBConnection(). Every
 * method here that reads or edits image data without taking a cube index works on cube 0, so
 * callers that need the second image must use the overloads with a cubeId argument.
 */
public class ImageController extends DatabaseController {

    /**
     * Overlay type codes compared against Overlay.getType(); getActiveOverlays, getOverlay and
     * setSoftTissueOverlay select overlays by these values, and getProfaceToCbctTransform uses the
     * surface-model value to skip its centring offset.
     */
    public static final int OVERLAY_TYPE_PROFACE = 1;
    public static final int OVERLAY_TYPE_SOFT_TISSUE = 0;
    public static final int OVERLAY_TYPE_SOFT_TISSUE_OUTLINE = 3;
    public static final int OVERLAY_TYPE_UPPER_JAW = 5;
    public static final int OVERLAY_TYPE_LOWER_JAW = 6;
    public static final int OVERLAY_TYPE_SURFACE_MODEL = 7;
    /**
     * Its user token is sent with the server save in deleteSTLImport; getUserId does not read this
     * field but asks the module's imaging services for their user instead.
     */
    protected CUser m_CUser;
    /**
     * Both slots are filled in the constructor and never replaced, so the code indexes them
     * without null checks; whether a slot holds an image is asked through dataAvailable, not
     * through a null test.
     */
    private VoxelCube m_VoxelCubes[] = new VoxelCube[2];
    /**
     * Slot 0 is filled by setSoftTissueOverlay for an opened image; both slots are re-saved and
     * cleared when setSoftTissueOverlay is called with -1.
     */
    private Overlay m_SoftTissueOverlays[] = new Overlay[2];

    protected EventListenerList m_EventListeners = new EventListenerList();
    /**
     * Brightness is the centre and contrast the width of the range that updateRendLookupTable
     * maps, so the defaults 2048 and 2048 give the range 1024 to 3072.
     */
    protected int m_RendBrightness = 2048;
    protected int m_RendContrast = 2048;
    protected int m_RendMode = 2;
    protected double m_RendGamma = 1;
    protected double m_RendRotation = 0;
    protected double m_RendTilt = 0;
    protected double m_RendRoll = 0;
    /**
     * Starts at -0.4, but setDefaultRendValues always sets it to -0.8, so the two starting states
     * differ until that method runs.
     */
    protected double m_RendCut = -0.4;
    protected double m_RendScale = 1;
    /**
     * Created once with 4096 entries by updateRendLookupTable and refilled in place on every later
     * change, so a caller that keeps the array sees each new brightness, contrast or gamma without
     * fetching it again.
     */
    protected short[] m_RendLookupTable;
    public final static int SLIDER_SCALE = 16;
    protected Vector3d m_RendTranslation = new Vector3d();
    protected int m_Sharpen;
    protected int m_Transparency = 123;
    protected int m_MinThreshold = 0x0001;
    private boolean m_RenderingEnabled;
    private Img3DModule m_Module;
    /**
     * These orientation arrays stay null until their getter first runs; the reset methods,
     * updateSliceOffsets and getPanoramicCurves dereference them directly, so the matching getter
     * has to be called before those.
     */
    private CrossCubeOrientation[] m_ExplorerOrientations;
    private CrossCubeOrientation[] m_SurgeryOrientations;
    private CrossCubeOrientation[] m_CephOrientations;
    private CubeOrientation[] m_PanoramicOrientations;
    private CrossCubeOrientation[] m_CompareOrientations;
    /**
     * Backs every local-setting read and write below; keys are passed through as integers and the
     * defaults given here are used when the setting is absent.
     */
    private SettingsDelegator m_SettingsDelegator;

    /**
     * Both voxel cubes are created before anything else, which keeps the invariant that neither
     * slot is ever null for the lifetime of the controller.
     */
    public ImageController(Frame frame, IImagingProxy iProxy, IBaseProxy bProxy, CUser cUser, boolean renderingEnabled, SettingsDelegator prop, Img3DModule module) {
        super(frame, iProxy, bProxy);
        m_VoxelCubes[0] = new VoxelCube();
        m_VoxelCubes[1] = new VoxelCube();

        this.m_CUser = cUser;
        this.m_RenderingEnabled = renderingEnabled;
        this.m_Module = module;
        this.m_SettingsDelegator = prop;
    }

    /**
     * Walks user to person through the module's imaging services and returns that person's ID;
     * returns 0 when there is no user or no person, and that 0 is then written as the updater of
     * attributes, views, annotations and overlays.
     */
    public int getUserId() {
        CUser u = this.m_Module.getVolumeImagingServices().getCUser();
        if (u != null) {
            CPerson pers = u.getCPerson();
            if (pers != null) {
                return pers.getPersonID();
            }
        }
        return 0;
    }
    /**
     * Indexed by cube id 0 or 1; setRendMultiThreshold also overwrites slot 0 with its middle
     * threshold, so the single threshold for cube 0 follows the multi-threshold settings.
     */
    protected int[] m_RendThreshold = new int[]{1250, 1250};
    protected int[] m_RendTransparency = new int[]{(int) 2, (int) 2};
    /**
     * The three thresholds, three opacities, the link flag and shading strength are packed into
     * and out of one eight-element array by getRendMultiThreshold and setRendMultiThreshold, in
     * this order.
     */
    protected int m_MThreshold1;
    protected int m_MThreshold2;
    protected int m_MThreshold3;
    protected double m_MOpacity1;
    protected double m_MOpacity2;
    protected double m_MOpacity3;
    protected double m_LinkOpacities;
    protected double m_ShadingStrength;
    /**
     * Snapshot taken by saveCurrentRendValues and applied by restoreSavedRendValuesForPanel; the
     * starting values equal the hard defaults of setDefaultRendValues, so a restore before any
     * save yields those defaults.
     */
    private int m_SavedRendThreshold = 1250;
    private int m_SavedRendTransparency = 2;
    private int m_SavedRendBrightness = 2048;
    private int m_SavedRendContrast = 2048;
    private double m_SavedRendGamma = 1;
    private int m_SavedRendMode = 2;
    /**
     * Only replaced when the ray tracing panel has arrays at save time, so after a save without a
     * panel these can still hold values from an earlier save.
     */
    private Color m_SavedPseudoColors[];
    private Point2D m_SavedPseudoPoints[];
    /**
     * Set to null at the start of every save and refilled only when an image and the ray tracing
     * panel are present; restore leaves the multi-threshold settings untouched while it is null.
     */
    private double m_SavedMultiThres[] = new double[8];
    /**
     * The type 1 image group owned by the image in cube 0 whose elements list that image and the
     * images loaded into cube 1; null when cube 0 has no such group or after the group is removed.
     */
    private CImageGroup m_CurrentSuperimposeGroup = null;

    public IBaseProxy getBaseProxy() {
        return m_BaseProxy;
    }

    /**
     * True only when cube 0 has loaded data; the other cube-0 helpers that read pixels assume this
     * has been checked.
     */
    public boolean imageAvailable() {
        if ((this.m_VoxelCubes[0] != null) && (this.m_VoxelCubes[0].dataAvailable())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same test for any slot; a cubeId outside 0 or 1 throws an ArrayIndexOutOfBoundsException
     * instead of returning false.
     */
    public boolean imageAvailable(int cubeId) {
        if ((this.m_VoxelCubes[cubeId] != null) && (this.m_VoxelCubes[cubeId].dataAvailable())) {
            return true;
        } else {
            return false;
        }
    }

    public CImage getCImage() {
        return this.m_VoxelCubes[0].getCImage();
    }

    public CImage getCImage(int cubeId) {
        return this.m_VoxelCubes[cubeId].getCImage();
    }

    public CImage getDownSampledCImage(int factor) {
        return this.m_VoxelCubes[0].getDownSampledInstance(factor);
    }

    public CImage getScaledCImage(int factor, int interpolationType, CubeOrientation m_Rectified) {
        return this.m_VoxelCubes[0].getScaledInstance(factor, interpolationType, m_Rectified);
    }

    public CImage getRotatedCImage(CubeOrientation m_Rectified) {
        return this.m_VoxelCubes[0].getRotatedInstance(m_Rectified);
    }

    /**
     * Loading into cube 0 adopts that image's first type 1 group as the superimpose group, and
     * clearing cube 0 forgets it. Loading into cube 1 instead makes sure a group exists on the
     * master, creating and storing one on the server if needed, adds the new image as a member
     * once, and pairs its views with the master's. An out-of-range cubeId is ignored.
     */
    public void setCImage(CImage cimage, int cubeId) {
        if (m_VoxelCubes.length > cubeId) {
            m_VoxelCubes[cubeId].setCImage(cimage);
            if(cubeId==0){
                if(cimage!=null && cimage.hasGroups()){
                    findCurrentSuperimposeGroup(cimage);
                 }
                 if(cimage == null){
                     m_CurrentSuperimposeGroup = null;
                 }
            }else{
                if(cimage != null){
                   if(m_CurrentSuperimposeGroup == null){
                       //We need to create a initial group that serves as a master
                       m_CurrentSuperimposeGroup = insertNewImageGroupForImage(1, null, getCImage(0));
                   }
                   // hasElement prevents a second element for the same image when the same sub
                   // image is loaded again; the group can still be null here if creating it on the
                   // server failed.
                   if(m_CurrentSuperimposeGroup != null && !m_CurrentSuperimposeGroup.hasElement(cimage.getImageID())){
                        m_CurrentSuperimposeGroup.addNewGroupElement(cimage.getImageID());
                   }
                   linkSubImageViews();
                }

            }
            // Only a change to the second cube can change the size difference; updateSliceOffsets
            // reads m_CompareOrientations, so getCompareOrientations must already have run.
            if(cubeId>0){
                this.updateSliceOffsets();
            }
        }
    }


    /**
     * Gives every cube narrower in X than the widest one a slice offset equal to the width
     * difference, so compare views of different widths stay aligned. Example: widths 512 and 400
     * give cube 0 an offset of 0 and cube 1 an offset of 112. An empty cube counts with its own
     * reported width.
     */
    private void updateSliceOffsets() {
        int maxSize = 0;
        for(VoxelCube c : m_VoxelCubes){
            maxSize = Math.max(maxSize, c.getSizeX());
        }
        int i = 0;
        for(VoxelCube c : m_VoxelCubes){
            int size = m_VoxelCubes[i].getSizeX();
            if(size < maxSize){
                int offset = maxSize - size;
                m_CompareOrientations[i].setSliceOffset(offset);
            }else{
                m_CompareOrientations[i].setSliceOffset(0);
            }
            i++;
        }
    }

    /**
     * Rescales one cube's data and then recomputes the slice offsets, because scaling changes the
     * X size those offsets are taken from; like setCImage it needs the compare orientations to
     * exist.
     */
    public void scaleData(double scale, int cubeId){
      if(m_VoxelCubes.length > cubeId){
        m_VoxelCubes[cubeId].scaleData(scale);
        this.updateSliceOffsets();
      }
    }

    /**
     * Works only when both cubes hold data. Each active view of the sub image with view type 12 is
     * attached in sub-image slot 1 of the first active master view that claims it through
     * isSubImageViewOfThisView; sub views that no master view claims stay unattached.
     */
    private void linkSubImageViews() {

        if(this.imageAvailable(0) && this.imageAvailable(1)){
            LinkedList<CView3d> masterViews = getCImage(0).getActive3DViews();
            LinkedList<CView3d> subViews = getCImage(1).getActive3DViews();
            for(CView3d subView : subViews){
                if(subView.getViewType() == 12){
                    for(CView3d masterView : masterViews){
                        if (masterView.isSubImageViewOfThisView(subView.getView3d())){
                            masterView.setSubImageView(1, subView);
                            break;
                        }
                    }
                }
            }
        }

    }


    /**
     * Takes the first type 1 group of the image; if reading the groups throws, the error is logged
     * and the previous group is kept.
     */
    public void findCurrentSuperimposeGroup(CImage cimage) {
        try {
            m_CurrentSuperimposeGroup = cimage.getFirstImageGroupByType(1);
        } catch (Exception ex) {
            RxLogWriter.LOG.debug("ImageController:setCImage:error getting image groups");
            RxLogWriter.LOG.error(ex);
        }
    }

    /**
     * A negative type is replaced by 1 and a null name by a time stamp. The group is stored on the
     * server first, so the returned object carries its server ID, then registered as owned by the
     * image with the image as its first element. Any failure is logged and null is returned, which
     * callers must handle.
     */
    public CImageGroup insertNewImageGroupForImage(int type, String name, CImage cimage) {
        try {
            if(type < 0){
                type = 1;
            }
            CImageGroup cgroup = new CImageGroup(type, name == null ? RxTimeTools.getTimeStamp() : name);
            CImageGroup newImageGroup = m_ImagingProxy.upsertImageGroup(cgroup);
            RxLogWriter.LOG.error("Created new image group . ID: " + newImageGroup.getGroupId());
            cimage.addOwnedImageGroup(newImageGroup);
            newImageGroup.addNewGroupElement(cimage.getImageID());
            return newImageGroup;
        } catch (Exception ex) {
            RxLogWriter.LOG.error("ImageController:setCImage:error creating new image groups");
            RxLogWriter.LOG.error(ex);
        }
        return null;
    }
    /**
     * Builds the group only in memory, with no server call, and puts the owner as element at
     * position 0; with addToOwner false the owner image does not list the group among its owned
     * groups.
     */
    public static CImageGroup createNewImageGroupForImage(CImage ownerCImage, int groupType, String name, boolean addToOwner) {
        CImageGroup groupOfCurrentSegment = new CImageGroup(groupType, name == null ? RxTimeTools.getTimeStamp() : name);
        RxLogWriter.LOG.info("Created new image group . owner segment: " + ownerCImage.getImageID());
        if(addToOwner){
            ownerCImage.addOwnedImageGroup(groupOfCurrentSegment);
        }
        ImageGroupElem element = groupOfCurrentSegment.addNewGroupElement(ownerCImage.getImageID());
        element.setGroupPosition(0);
        return groupOfCurrentSegment;
    }
    public static CImageGroup createNewImageGroupForImage(CImage ownerCImage, int groupType, String name) {
        return createNewImageGroupForImage(ownerCImage, groupType, name, true);
    }

    public boolean masterImageHasSuperimposeGroup() {
        return m_CurrentSuperimposeGroup != null;
    }

    /**
     * Returns the first active owned group of the master image that contains both the master ID
     * and the given ID. Returns null when either ID is 0, the master has no active owned groups,
     * or no group holds both images; the master image must be loaded.
     */
    public CImageGroup findExistingSuperimposeImageGroup(int imageId){
        CImage currentImg = getCImage(0);
        int currentId = currentImg.getImageID();
        LinkedList<CImageGroup> imageGroups = currentImg.getActiveImageGroupsOwned();
        if(imageId == 0 || currentId == 0 || imageGroups == null || imageGroups.isEmpty()){
            //No change necessary
        }else{
            for(CImageGroup cgroup : imageGroups){
                if(cgroup != null && cgroup.hasElement(currentId) && cgroup.hasElement(imageId)){
                    return cgroup;
                }
            }
        }
        return null;
    }

    /**
     * Returns null rather than an empty array when there is no current group; otherwise the IDs
     * come from the group itself.
     */
    public int[] getSuperimpositionSubImageIds() {
        if(m_CurrentSuperimposeGroup == null){
            return null;
        }
        int[] subImageIds = m_CurrentSuperimposeGroup.getSubImageIds();
        return subImageIds;
    }

    public int getCurrentSuperimposeGroupId() {
        if(m_CurrentSuperimposeGroup != null){
            return m_CurrentSuperimposeGroup.getGroupId();
        }
        return 0;
    }

    /**
     * Only acts when the current group holds the given image, and then removes the whole group,
     * not just that image's element: its views on the master are deleted, the group is marked
     * deleted and taken from the master's owned groups, and the field is cleared.
     */
    public void removeImageFromCurrentSuperimposeGroup(int imageId) {
        if(m_CurrentSuperimposeGroup != null && m_CurrentSuperimposeGroup.hasElement(imageId)){
            int groupId = m_CurrentSuperimposeGroup.getGroupId();
            // The views are removed while the group ID is still at hand, before the group is
            // marked deleted and the field is set to null.
            this.removeGroupRelatedVoxelCubeViews(groupId);
            m_CurrentSuperimposeGroup.setDeleted();
             CImage master = getCImage(0);
            try {
                if(master!=null){
                 master.removeOwnedImageGroup(m_CurrentSuperimposeGroup);
                }
                m_CurrentSuperimposeGroup = null;
            } catch (Exception ex) {
                RxLogWriter.LOG.debug("ImageController:setCImage:error getting image groups");
                RxLogWriter.LOG.error(ex);
            }
        }


    }

    /**
     * Queries the server with a template carrying the patient ID, image type 5 and subtype 1, then
     * drops the images already in cube 0 or cube 1. An empty cube reports ID -1 and so excludes
     * nothing. On a server error the exception is logged and whatever was collected, usually an
     * empty list, is returned.
     */
    public Vector<ImageInfo> getClosedImagesOfThisPatient() {
        Vector<ImageInfo> notFitted = new Vector<ImageInfo>();
        try {
            //Fetch all image infos that are closed images of this patient
            ImageInfo imageInfo = new ImageInfo();
            imageInfo.setPatientID(m_Module.m_CPatient.getPersonID());
            imageInfo.setImageType(5);
            imageInfo.setImageSubType(1);
            LinkedList<ImageInfo> imageInfos = m_Module.m_ImagingProxy.getImageInfos(imageInfo);

            int masterId = getImageID(0);
            int slaveId = getImageID(1);
            for (ImageInfo info : imageInfos) {
                int id = info.getImageID();
                if (id != masterId && id != slaveId) {
                    notFitted.add(info);
                }
            }
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        }
        return notFitted;
    }

    /**
     * Returns null both for an out-of-range cubeId and for a cube without data, so a caller cannot
     * get at an empty cube through this method.
     */
    public VoxelCube getVoxelCube(int cubeId) {
        if (m_VoxelCubes.length > cubeId && m_VoxelCubes[cubeId].dataAvailable()) {
            return m_VoxelCubes[cubeId];
        } else {
            return null;
        }
    }

    /**
     * Builds an orientation over one cube; with createLinkedOrientation a second orientation over
     * the same cube is made and the two reference each other, and only the first is returned.
     */
    public CubeOrientation getNewCubeOrientation(int cubeId, boolean createLinkedOrientation) {
        if (cubeId > m_VoxelCubes.length) {
            RxLogWriter.LOG.debug("cube with cubeId " + cubeId + " is missing!");
            return null;
        }
        CubeOrientation orientation = new CubeOrientation(m_VoxelCubes[cubeId], 0);
        if (createLinkedOrientation) {
            CubeOrientation subOrientation = new CubeOrientation(m_VoxelCubes[cubeId], 0);
            orientation.setLinkedCubeOrientation(subOrientation);
            subOrientation.setLinkedCubeOrientation(orientation);
        }
        return orientation;
    }

    /**
     * The cube id is passed to the orientation as well as the cube, so each orientation knows
     * which slot it reads from.
     */
    public CrossCubeOrientation getNewCrossCubeOrientation(int cubeId) {
        if (cubeId > m_VoxelCubes.length) {
            RxLogWriter.LOG.debug("cube with cubeId " + cubeId + " is missing!");
            return null;
        }
        CrossCubeOrientation orientation = new CrossCubeOrientation(m_VoxelCubes[cubeId], cubeId);
        return orientation;
    }

    /**
     * Created on the first call with one orientation per cube and reused afterwards, so all
     * callers share the same objects; resetExplorerOrientations needs this call to have happened.
     */
    public CrossCubeOrientation[] getExplorerOrientations() {
        if (m_ExplorerOrientations == null) {
            m_ExplorerOrientations = new CrossCubeOrientation[2];
            m_ExplorerOrientations[0] = getNewCrossCubeOrientation(0);
            m_ExplorerOrientations[1] = getNewCrossCubeOrientation(1);
        }
        return m_ExplorerOrientations;
    }

    /**
     * Holds a single linked orientation over cube 0; getPanoramicCurves passes element 0 to every
     * curve it builds, so this getter must run before curves are read.
     */
    public CubeOrientation[] getPanoramicOrientations() {
        if (m_PanoramicOrientations == null) {
            m_PanoramicOrientations = new CubeOrientation[1];
            m_PanoramicOrientations[0] = getNewCubeOrientation(0, true);
        }
        return m_PanoramicOrientations;
    }

    /**
     * Created on first use; setCImage and scaleData write slice offsets into these objects, so
     * this must run before a second image is loaded or scaled.
     */
    public CrossCubeOrientation[] getCompareOrientations() {
        if (m_CompareOrientations == null) {
            m_CompareOrientations = new CrossCubeOrientation[2];
            m_CompareOrientations[0] = getNewCrossCubeOrientation(0);
            m_CompareOrientations[1] = getNewCrossCubeOrientation(1);
        }
        return m_CompareOrientations;
    }

    /**
     * Created on first use; headOrientationChanged and resetHeadOrientation call this getter
     * themselves, so they also work before any panel has asked for it.
     */
    public CrossCubeOrientation[] getSurgeryOrientations() {
        if (m_SurgeryOrientations == null) {
            m_SurgeryOrientations = new CrossCubeOrientation[2];
            m_SurgeryOrientations[0] = getNewCrossCubeOrientation(0);
            m_SurgeryOrientations[1] = getNewCrossCubeOrientation(1);
        }
        return m_SurgeryOrientations;
    }

    public CrossCubeOrientation[] getCephOrientations() {
        if (m_CephOrientations == null) {
            m_CephOrientations = new CrossCubeOrientation[2];
            m_CephOrientations[0] = getNewCrossCubeOrientation(0);
            m_CephOrientations[1] = getNewCrossCubeOrientation(1);
        }
        return m_CephOrientations;
    }

    /**
     * Resets every explorer orientation; the array is only there after getExplorerOrientations has
     * run, and the other reset methods below have the same requirement for their own getters.
     */
    public void resetExplorerOrientations() {
        for (CubeOrientation co : m_ExplorerOrientations) {
            co.resetView(true);
        }
    }

    public void resetPanoramicOrientations() {
        for (CubeOrientation co : m_PanoramicOrientations) {
            co.resetView(true);
        }
    }

    public void resetCompareOrientations() {
        for (CubeOrientation co : m_CompareOrientations) {
            co.resetView(true);
        }
    }

    public void resetSurgeryOrientations() {
        for (CubeOrientation co : m_SurgeryOrientations) {
            co.resetView(true);
        }
    }

    public void resetCephOrientations() {
        for (CubeOrientation co : m_CephOrientations) {
            co.resetView(true);
        }
    }

    public double getPixelSizeMM() {
        return m_VoxelCubes[0].getPixelSizeMM();
    }

    public int getSizeX() {
        return m_VoxelCubes[0].getSizeX();
    }

    public int getSizeY() {
        return m_VoxelCubes[0].getSizeY();
    }

    public int getSizeZ() {
        return m_VoxelCubes[0].getSizeZ();
    }

    public int getImageID() {
        return m_VoxelCubes[0].getCImage().getImageID();
    }

    public int getSizeX(int cubeId) {
        return m_VoxelCubes[cubeId].getSizeX();
    }

    public int getSizeY(int cubeId) {
        return m_VoxelCubes[cubeId].getSizeY();
    }

    public int getSizeZ(int cubeId) {
        return m_VoxelCubes[cubeId].getSizeZ();
    }

    /**
     * Returns -1 when the cube holds no image, so it can be compared with real IDs without a null
     * check.
     */
    public int getImageID(int cubeId) {
        CImage cimage = m_VoxelCubes[cubeId].getCImage();
        if(cimage==null){
            return -1;
        }
        return cimage.getImageID();
    }

    public int getLevelValue() {
        return m_VoxelCubes[0].getLevelValue();
    }

    public int getWindowValue() {
        return m_VoxelCubes[0].getWindowValue();
    }

    public double getGammaValue() {
        return m_VoxelCubes[0].getGammaValue();
    }

    public int[] getRGBLookupTable() {
        return m_VoxelCubes[0].getRGBLookupTable();
    }

    public short[] getLookupTable() {
        return m_VoxelCubes[0].getLookupTable();
    }

    public VolumePosition getVolumePos() {
        return m_VoxelCubes[0].getVolumePos();
    }

    public int[] getTeethThresholdCoeff(){
        return m_VoxelCubes[0].getTeethThresholdCoeff();
    }

    public int[] getTeethRange(int offset) {
        return m_VoxelCubes[0].getTeethRange(offset);
    }

    public int[] getTeethRange() {
        return m_VoxelCubes[0].getTeethRange();
    }

    public int getTeethLevel(){
       return m_VoxelCubes[0].getTeethLevel();
    }

    /**
     * mapMode picks the MAP variant of the projection on cube 0; all other arguments are passed on
     * unchanged.
     */
    public short[] getMIProjection(int[] pos, int teethLevel, int range, boolean mapMode) {
        if(mapMode){
            return m_VoxelCubes[0].getMIProjectionMAP(pos, teethLevel, range);
        }
        return m_VoxelCubes[0].getMIProjection(pos, teethLevel, range);
    }

    public Img3DModule getModule() {
        return m_Module;
    }

    public Frame getFrame() {
        return m_Frame;
    }

    public IImagingProxy getImagingProxy() {
        return m_ImagingProxy;
    }

    /**
     * Removes one imported surface scan from the master image. Its attribute block is chosen from
     * the implant's library ID, all attributes in that block are marked status 3, the stored
     * binary file is deleted, the image is saved, and the status-3 attributes are then dropped
     * from the local copy. Server errors are logged and leave the local attributes marked but not
     * removed.
     */
    public void deleteSTLImport(ImplantModel currentImplant) {
        CImage ci = m_VoxelCubes[0].getCImage();
        LinkedList<ImageAttrib> attrs = ci.getAttributes();

        int id = currentImplant.getImplant().getImplant().getImplantLibID();
        // Each import owns a block of 20 attribute types: library ID 1 selects 1420, 2 selects
        // 1440, 3 selects 1460, 4 selects 1480, and any other ID 1400. Example: ID 2 marks types
        // 1440 to 1459. convertCImageAttributeStoredSTLModels reads the same blocks.
        int attrbase = 1400;
        if (id == 1) {
            attrbase = 1420;
        }
        if (id == 2) {
            attrbase = 1440;
        }
        if (id == 3) {
            attrbase = 1460;
        }
        if (id == 4) {
            attrbase = 1480;
        }


        RxLogWriter.LOG.debug("PlanController:deleteCurrentImplant:removing STL import attrs:" + id + ":" + attrbase);
        for (ImageAttrib att : attrs) {
            if (att.getAttribType() >= attrbase && att.getAttribType() < (attrbase + 20)) {
                att.setUpdatedBy(getUserId());
                att.setStatus(3);
            }
        }
        ci.setAttributes(attrs);

        try {
            // The binary file is deleted before the image save, and the saved contents replace the
            // local image before the status-3 attributes are removed, so the save sends those
            // attributes while the local copy afterwards no longer holds them.
            this.m_ImagingProxy.deleteImageSpecificBinaryFile(ci, attrbase);
            CImage saved = this.m_ImagingProxy.updateImage(ci, this.m_CUser.getUserToken());
            ci.updateContents(saved);
            LinkedList<ImageAttrib> cattrs = ci.getAttributes();
            LinkedList<ImageAttrib> remove = new LinkedList();
            for (ImageAttrib attr : cattrs) {
                if (attr.getStatus() == 3) {
                    remove.add(attr);
                }
            }
            cattrs.removeAll(remove);
            ci.setAttributes(cattrs);
        } catch (Exception ex) {
            RxLogWriter.LOG.debug("ImageController:deleteSTLImport:error deleting attachment");
            RxLogWriter.LOG.error(ex);
        }



    }

    /**
     * Method to strip certain characters/strings from user entered strings.
     * [, ] and ; are used by the annotations and views fields and cannot be entered by the user.
     *
     */
    private String replaceControlChars(String src) {
        // Builds the result one character at a time. Example: "Std;1|x" becomes "Std 1 x". Because
        // panoramic curve IDs pass through here, they can never contain the ';' and '|' separators
        // that setPanoramicCurves and getPanoramicCurves rely on.
        int i = src.length();
        String des = "";
        for (int j = 0; j < i; j++) {
            // replace control characters with a space
            if (src.charAt(j) == '[' || src.charAt(j) == ']' || src.charAt(j) == ';' || src.charAt(j) == '|') {
                des += " ";
            } else {
                des += src.charAt(j);
            }
        }
        return des;
    }

    /**
     * Writes one attribute of the image in cube 0, reusing the existing attribute of that type or
     * creating a new one with the image ID and type set. A null integer or double is stored as 0,
     * long strings are shortened, the current user is recorded as updater, and the attribute
     * replaces any earlier one. Returns false only when cube 0 has no image.
     */
    public boolean setAttribute(int attr, Integer intval, Double doubleval, String strval) {
        CImage currentImage = m_VoxelCubes[0].getCImage();
        if (currentImage == null) {
            return false;
        }
        ImageAttrib attrib = currentImage.getAttrib(attr);
        if (attrib == null) {
            attrib = new ImageAttrib();
            attrib.setImageID(currentImage.getImageID());
            attrib.setAttribType(attr);
        }
        if (intval != null) {
            attrib.setIntValue(intval.intValue());
        } else {
            attrib.setIntValue(0);
        }
        if (doubleval != null) {
            attrib.setDoubleValue(doubleval.doubleValue());
        } else {
            attrib.setDoubleValue(0);
        }

        // Strings of 450 characters or more are shortened. Attribute types 300 to 399 hold
        // panoramic curves, so their strings are cut between fields rather than inside one; all
        // other types are cut to their first 449 characters.
        if (strval != null && strval.length() > 449) {
            if (attr >= 300 && attr < 400) {
                Pattern p = Pattern.compile("[;]+");
                String[] rowParts = p.split(strval);
                String chopped = "";
                for (int i = 0; i < rowParts.length; i++) {
                    if (i < 7) {
                        chopped += rowParts[i] + ";";
                    } else {
                        chopped += rowParts[i] + ";";
                        // The first seven fields are always kept. From field 8 on, the text built
                        // so far is taken whenever the index is even, which ends on a whole x;y
                        // point pair, and it is not over 450 characters. Example: header plus
                        // pairs (7,8) and (9,10) are kept if the text up to field 10 fits; the
                        // kept text ends with ';'.
                        if (i % 2 == 0 && (chopped.length() <= 450)) {
                            strval = chopped;
                        }
                    }
                }
            } else {
                strval = strval.substring(0, 449);
            }
        }
        attrib.setStringValue(strval);

        attrib.setUpdatedBy(getUserId());
        currentImage.replaceAttribute(attrib);
        return true;
    }

    /**
     * Hides attributes with status 3, so attributes marked for removal read as absent until the
     * next save drops them.
     */
    protected ImageAttrib getAttrib(int attr) {
        CImage currentImage = m_VoxelCubes[0].getCImage();

        if (currentImage == null) {
            return null;
        }
        ImageAttrib attrib = currentImage.getAttrib(attr);


        if (attrib != null && attrib.getStatus() != 3) {
            return attrib;
        } else {
            return null;
        }


    }

    /**
     * Fires event id 6 to every listener; setDefaultLevels calls it after rebuilding the cube
     * lookup table.
     */
    public void lookupTableChanged() {
        fireImageChangeEvent(6);
    }

    public LinkedList<CView3d> getViews(boolean active) {
        return getViews(0, active);
    }

    /**
     * Returns null when the cube has no image. With active false all views are returned, including
     * those with status 3, so callers can edit the list and store it back while keeping the
     * removals; with active true the status-3 views are left out.
     */
    public LinkedList<CView3d> getViews(int cubeId, boolean active) {
        if (!this.imageAvailable(cubeId)) {
            return null;
        }

        LinkedList<CView3d> views = new LinkedList<CView3d>();
        LinkedList<CView3d> dbviews = this.getCImage(cubeId).get3DViews();
        LinkedList<CView3d> returnviews = new LinkedList<CView3d>();
        returnviews.addAll(views);
        if (dbviews != null) {
            views.addAll(dbviews);
            for (CView3d dbview : dbviews) {
                if (dbview.getStatus() != 3) {
                    returnviews.add(dbview);
                }
            }
        }
        // The full list is written back to the image, so the image holds the same views that a
        // caller of the non-active form receives.
        this.getCImage(cubeId).set3DViews(views);
        if (active) {
            return returnviews;
        } else {
            return views;
        }

    }

    /**
     * Saves the master image and, after it, the sub image. It skips images whose info status is
     * not 1 and image type 8, copies the master's sub-image views into cube 1, saves cube 1 when
     * it is dirty, and re-sends every proface surface model overlay. Any Throwable is logged and
     * shown in an error dialog over the module.
     */
    public void updateCurrentImage() {
        try {
            CImage currentImage = getCImage(0);
            if (currentImage == null || currentImage.getImageInfo().getStatus() != 1 || currentImage.getImageType() == 8) {
                return;
            } else {
                CImage updatedImg = updateImage(m_Module, currentImage);
                currentImage.updateContents(updatedImg);

                // The sub-image views are read from the saved master, because they hang on master
                // views in slot 1; storing them into cube 1 without an event marks it for its own
                // save below.
                CImage currentSubImage = getCImage(1);
                if (currentSubImage != null) {
                    LinkedList<CView3d> views = updatedImg.get3DViews();
                    LinkedList<CView3d> subImageViews = new LinkedList<CView3d>();
                    if (views != null) {
                        for (CView3d view : views) {
                            if (view.hasSubImageViews(1)) {
                                CView3d subImgView = view.getSubImageView(1);
                                subImageViews.add(subImgView);
                            }
                        }
                    }
                    if (!subImageViews.isEmpty()) {
                        storeViews(1, subImageViews, false);
                    }
                    currentSubImage = getCImage(1);
                    if (currentSubImage.isDirty()) {
                        CImage updatedSubImg = updateImage(m_Module, currentSubImage);
                        currentSubImage.updateContents(updatedSubImg);
                    }
                } else {
                    RxLogWriter.LOG.error("currentSubImage == null");
                }
                // Each proface overlay is sent as an update from its current state to a copy of
                // itself, so the server records the current user and cleared update time and date.
                if (getModule().getSurfaceController() != null) {
                    ArrayList<SurfaceModel> surfaceModels = getModule().getSurfaceController().getSurfaceModels();
                    if (surfaceModels != null) {
                        for (SurfaceModel surfaceModel : surfaceModels) {
                            if (surfaceModel.getType().equals(SurfaceModel.SurfaceType.PROFACE) && surfaceModel.getOverlay() != null) {
                                Overlay newOverlay = new Overlay(surfaceModel.getOverlay());
                                newOverlay = updateOverlay(surfaceModel.getOverlay(), newOverlay);
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            RxLogWriter.LOG.catching(e);
            String msg = ResImg.E_UPDATE_IMAGE + e;
            RxLogWriter.LOG.info(msg, true);
            JOptionPane.showMessageDialog(this.getModule(), msg, ResImg.E_UPDATE_IMAGE, JOptionPane.ERROR_MESSAGE);
        }
    }








    /**
     * Does nothing and returns null for a clean image. For a dirty one it sends a copy that
     * carries no pixel data, drops some attribute types, repairs view gamma and leaves out clean
     * surface overlays, then loads the server's answer back into the given image. The copy is
     * returned even when the save fails; the failure is logged and shown in a dialog with the
     * given component as parent.
     */
    public CImage updateImage(Component component, CImage cimage){
        if(cimage.isDirty()){
            // The upload is built on a separate CImage so resetImageData can strip the pixel data
            // from what is sent without clearing the voxels of the image on screen.
            CImage savedImage = new CImage(cimage.getImageInfo(),null);
            savedImage.updateContents(cimage);
            savedImage.resetImageData();
            try {
                // Remove these types attribs
                LinkedList<ImageAttrib> attrs = savedImage.getAttributes();
                // Attribute types 211, 212 and 400 to 599 are marked status 3 in the upload, so
                // the server save removes them.
                for (ImageAttrib attr : attrs) {
                    if (attr.getAttribType() == 211 || attr.getAttribType() == 212 || (attr.getAttribType()>=400 && attr.getAttribType() <=599)) {
                        attr.setStatus(3);
                    }
                }
                savedImage.setAttributes(attrs);
                LinkedList<CView3d> views = savedImage.get3DViews();
                if(views!=null){
                    for(CView3d view : views){
                        // A gamma below 0.01 counts as unset and is replaced by 1 before upload;
                        // storeViews applies the same rule with a bound of 0.01 inclusive.
                        if(view.getViewGamma()<0.01){
                            RxLogWriter.LOG.debug("Img3DModule:updateImage:view gamma not set");
                            view.setViewGamma(1);
                        }
                    }
                }
                savedImage.set3DViews(views);
                LinkedList<CSurfaceOverlay> cleanSurfaceoverlays = new LinkedList<CSurfaceOverlay>();
                LinkedList<CSurfaceOverlay> surfaceoverlays = savedImage.getCSurfaceOverlays();
                if (surfaceoverlays != null && !surfaceoverlays.isEmpty()) {
                    // Clean surface overlays are taken out of the upload and kept aside, so only
                    // dirty ones travel to the server; after the save they are appended to the
                    // returned list so the image keeps them.
                    Iterator<CSurfaceOverlay> iter = surfaceoverlays.iterator();
                    while(iter.hasNext()){
                        CSurfaceOverlay surf = iter.next();
                        if (!surf.isDirty()) {
                            cleanSurfaceoverlays.add(surf);
                            iter.remove();
                        }
                    }
                }
                // Without a database connection nothing is sent, and the prepared copy itself is
                // loaded back into the image.
                if (DBConnection()) {
                    savedImage = this.m_ImagingProxy.updateImage(getUserId(), savedImage, PermissionTokenTool.getUser().getUserToken());
                }
                if(!cleanSurfaceoverlays.isEmpty()){
                    surfaceoverlays = savedImage.getCSurfaceOverlays();
                    surfaceoverlays.addAll(cleanSurfaceoverlays);
                }
                cimage.updateContents(savedImage);
            } catch (Throwable e) {
                RxLogWriter.LOG.catching(e);
                String msg = ResImg.E_UPDATE_IMAGE + e;
                RxLogWriter.LOG.info(msg, true);
                JOptionPane.showMessageDialog(component, msg, ResImg.E_UPDATE_IMAGE, JOptionPane.ERROR_MESSAGE);
            }
            return savedImage;
        }else{
            return null;
        }
    }



    public void selectJawTrackingModule() {
        m_Module.selectJawTrackingModule();
    }

    public void selectSurgeryModule() {
        m_Module.selectSurgeryModule();
    }

    /**
     * Gammas of 0.01 or less are set to 1, then the list becomes the cube's view list. The event
     * id 1 is fired whenever fireChangeEvent is true, even when the cube holds no image and
     * nothing was stored.
     */
    public void storeViews(int cubeId, LinkedList<CView3d> views, boolean fireChangeEvent) {
        if (this.m_VoxelCubes[cubeId].getCImage() != null) {
            // Replace illegal gamma values of the views with 1
            for (CView3d view : views) {
                if (view.getViewGamma() <= 0.01) {
                    view.setViewGamma(1);
                }
            }
            this.m_VoxelCubes[cubeId].getCImage().set3DViews(views);
        }
        if (fireChangeEvent) {
            fireImageChangeEvent(1);
        }
    }

    /**
     * Adds a view to a cube's list and stores the list. For view types 2, 3, 5, 6, 11 and 14 only
     * one view per type and group survives: older ones are replaced and no change event is fired.
     * The name is cleaned of separator characters and the current user is set as updater.
     */
    public void addVoxelCubeView(int cubeId, CView3d newView, int id) {
        if (!imageAvailable(cubeId)) {
            return;
        }
        LinkedList<CView3d> views = this.getViews(cubeId, false);
        boolean fire = true;
        LinkedList<CView3d> newviews = new LinkedList<CView3d>();
        // Older views of the same type and group that already have an ID are marked status 3 and
        // kept so the save removes them; those with ID 0 were never stored and are dropped from
        // the list. Their stored sub views are marked status 3 as well.
        if (id == 2 || id == 3
                || id == 5 || id == 6
                || id == 11 || id == 14) {
            fire = false;
            for (CView3d view : views) {
                // remove older views of the same type and group
                if (view.getViewType() == id && view.getGroupID() == newView.getGroupID()) {
                    if (view.getViewID() != 0) {
                        view.setStatus(3);
                        newviews.add(view);
                    }
                    LinkedList<CView3d> subviews = view.getSubViews();
                    if(subviews!=null){
                        for(CView3d sub : subviews){
                            if(sub.getViewID() != 0){
                                sub.setStatus(3);
                            }
                        }
                    }
                } else {
                    newviews.add(view);
                }
            }
            views = newviews;
        }
        String name = newView.getViewName();
        newView.setViewName(this.replaceControlChars(name));
        newView.getView3d().setUpdatedBy(this.getUserId());
        views.add(newView);
        storeViews(cubeId, views, fire);
    }

    /**
     * Marks every cube-0 view with this name as removed, so duplicates with one name all go; a
     * type 4 view also has its annotation deleted. The list is then stored with a change event.
     */
    public void removeVoxelCubeView(int cubeId, String name) {
        if (!imageAvailable()) {
            return;
        }
        CImage cimage = this.getCImage();

        LinkedList<CView3d> views = this.getViews(false);
        for (CView3d view : views) {
            if (view != null && view.getViewName() != null && view.getViewName().equals(name)) {
                if (view.getViewType() == 4) {
                    cimage.deleteViewAnnotation(view);
                }
                view.setStatus(3);
            }
        }
        storeViews(0, views, true);
    }
    /**
     * Same as removeVoxelCubeView but for a set of names in one pass, with a single store and
     * event at the end.
     */
    public void removeVoxelCubeViews(Vector<String> viewNames) {
        if (!imageAvailable(0)) {
            return;
        }
        CImage cimage = this.getCImage(0);

        LinkedList<CView3d> views = this.getViews(false);
        for (CView3d view : views) {
            if (view != null && view.getViewName() != null && viewNames.contains(view.getViewName())) {
                if (view.getViewType() == 4) {
                    cimage.deleteViewAnnotation(view);
                }
                view.setStatus(3);
            }
        }
        storeViews(0, views, true);
    }
    /**
     * View names hold colon-separated fields, and for view types 1, 3 and 5 the third field is the
     * panorama ID while type 4 keeps it in the fourth field. Example: a type 1 view named "A:B:7"
     * is removed for panoramaId "7". Matches are marked status 3, type 4 views also lose their
     * annotation, and the list is stored only if something changed.
     */
    public void removePanoramaRelatedVoxelCubeViews(String panoramaId) {
        if (imageAvailable()) {
            CImage cimage = this.getCImage();
            LinkedList<CView3d> views = this.getViews(false);
            boolean updates = false;
            for (CView3d view : views) {
                int type = view.getViewType();
                String name = view.getViewName();
                // Names without a colon are skipped before splitting, so views named by other
                // schemes are never touched.
                if(name!=null && name.contains(":")){
                if (type == 1) {
                    String[] sp = name.split(":");
                    if (sp.length > 2 && sp[2].equals(panoramaId)) {
                        view.setStatus(3);
                        RxLogWriter.LOG.debug("deleted " + name);
                        updates = true;
                    }
                }else if (type == 4) {
                    String[] sp = name.split(":");
                    if (sp.length > 3 && sp[3].equals(panoramaId)) {
                        if (view.getViewType() == 4) {
                            cimage.deleteViewAnnotation(view);
                        }
                        view.setStatus(3);
                        RxLogWriter.LOG.debug("deleted " + name);
                        updates = true;
                    }
                }else if (type == 3) {
                    String[] sp = name.split(":");
                    if (sp.length > 2 && sp[2].equals(panoramaId)) {
                        view.setStatus(3);
                        RxLogWriter.LOG.debug("deleted " + name);
                        updates = true;
                    }
                }else if (type == 5) {
                    String[] sp = name.split(":");
                    if (sp.length > 2 && sp[2].equals(panoramaId)) {
                        view.setStatus(3);
                        RxLogWriter.LOG.debug("deleted " + name);
                        updates = true;
                    }
                }
                }
            }
            if (updates) {
                storeViews(0, views, true);
            }
        }
    }
    /**
     * Rebuilds the cube-0 view list without the views of one group: views already stored in the
     * database are marked deleted and kept so the removal is saved, while unsaved ones are
     * dropped. Group IDs of 0 or less never match. The list is always stored and the event fired.
     */
    public void removeGroupRelatedVoxelCubeViews(int groupId) {
        if (imageAvailable()) {
            CImage cimage = this.getCImage();
            LinkedList<CView3d> views = this.getViews(false);
            LinkedList<CView3d> newviews = new LinkedList<CView3d>();
            for (CView3d view : views) {
                int type = view.getViewType();
                String name = view.getViewName();
                int grpId = view.getGroupID();
                if (grpId > 0 && grpId == groupId) {
                        if (type == 4) {
                            if(view.storedToDB()){
                                view.setDeleted();
                                cimage.deleteViewAnnotation(view);
                                RxLogWriter.LOG.debug("deleted " + name);
                                newviews.add(view);
                            }
                        }else{
                            if(view.storedToDB()){
                                view.setDeleted();
                                RxLogWriter.LOG.debug("deleted " + name);
                                newviews.add(view);
                            }
                        }
                }else{
                    newviews.add(view);
                }
            }
            storeViews(0, newviews, true);
        }
    }


    /**
     * Passes straight to the cube-0 image; the image must be loaded.
     */
    public void updateAnnotation(CAnnotation newCannotation, int annoNumber) {
        m_VoxelCubes[0].getCImage().updateAnnotation(newCannotation, annoNumber);
    }

    public void deleteAnnotation(CAnnotation annotation) {
        if (!this.imageAvailable()) {
            return;
        }
        if (annotation != null) {
            this.m_VoxelCubes[0].getCImage().deleteAnnotation(annotation.getAnnotationNumber());
        }
    }

    /**
     * Stores the value in attribute 206, the attribute getThickness reads, and fires event id 7.
     */
    public void setThicknessInVoxels(int thickness) {
        setAttribute(206, thickness, null, null);
        fireImageChangeEvent(7);
    }

    /**
     * Reads attribute 206: a missing or negative value gives 2 and 0 gives 1, so the result is
     * always at least 1. Example: a stored 0 returns 1.
     */
    public int getThickness() {
        ImageAttrib attrib = getAttrib(206);
        if (attrib == null) {
            return 2;
        }
        int val = attrib.getIntValue();
        if (val < 0) {
            return 2;
        } else if (val == 0) {
            return 1;
        }
        return val;
    }

    /**
     * Reads attribute 203; -1 means no index has been stored, and getCurrentPanoramicCurve treats
     * any negative value as not set.
     */
    public int getCurrentPanoramic() {
        ImageAttrib attrib = getAttrib(203);
        return (attrib != null ? attrib.getIntValue() : -1);
    }

    public void setCurrentPanoramic(int val) {
        setAttribute(203, val, null, null);
    }

    public int getVoxelCubeWindow() {
        return m_VoxelCubes[0].getWindowValue();
    }

    public int getVoxelCubeLevel() {
        return m_VoxelCubes[0].getLevelValue();
    }

    public double getVoxelCubeGamma() {
        return m_VoxelCubes[0].getGammaValue();
    }

    public int[] getVoxelCubeTeethRange() {
        return m_VoxelCubes[0].getTeethRange();
    }

    /**
     * Takes window and level from the settings. When the image carries attribute 2031 of at least
     * 0 and attribute 2032 above 0, the level becomes 2031 plus 1000 and the window becomes 2032,
     * each capped at 8191. Example: 400 and 2000 give level 1400 and window 2000. The gamma is
     * reset and the table rebuilt before listeners are told.
     */
    public void setDefaultLevels() {
        int window = getDefaultWindow();
        int level = getDefaultLevel();
        if (m_VoxelCubes[0] != null && m_VoxelCubes[0].getCImage() != null) {
            int window_center = m_VoxelCubes[0].getCImage().getIntAttrib(2031);
            int window_width = m_VoxelCubes[0].getCImage().getIntAttrib(2032);
            if (window_center >= 0 && window_width > 0) {
                window = Math.min(window_width, 8191);
                level = Math.min(window_center + 1000, 8191);
            }
        }
        m_Sharpen = getDefaultSharpen();
        m_VoxelCubes[0].setDefaultGamma();
        m_VoxelCubes[0].updateLookupTable(window, level);
        this.lookupTableChanged();

    }

    /**
     * Computes, without changing cube 0, the grey ARGB table that setDefaultLevels would produce,
     * using the same window and level rules. Returns null only when cube 0 is missing.
     */
    public int[] getDefaultLookupTable() {
        if (m_VoxelCubes[0] == null) {
            return null;
        }
        int window = getDefaultWindow();
        int level = getDefaultLevel();
        if (m_VoxelCubes[0] != null && m_VoxelCubes[0].getCImage() != null) {
            int window_center = m_VoxelCubes[0].getCImage().getIntAttrib(2031);
            int window_width = m_VoxelCubes[0].getCImage().getIntAttrib(2032);
            if (window_center >= 0 && window_width > 0) {
                window = Math.min(window_width, 8191);
                level = Math.min(window_center + 1000, 8191);
            }
        }

        // Window and level become a value range; with the settings defaults window 4095 and level
        // 2048 this is 1 to 4095.
        int min = level - window / 2;
        int max = level + window / 2;

        double gamma = m_VoxelCubes[0].getDefaultGamma();
        short[] lookupTable = new short[32768];
        int[] rgbLookupTable = new int[32768];
        VoxelCube.calcLut16(lookupTable, 32767, 4095, true, min, max, gamma);
        // Each 16-bit entry is divided by 16, capped at 255 and packed as opaque grey. Example: an
        // entry of 2048 becomes 128 and then 0xFF808080.
        for(int i=0;i<=32767;i++) {
            lookupTable[i] /= 16;
            int comp = lookupTable[i];
            if (comp > 255) {
                comp = 255;
            }
            rgbLookupTable[i] = (0xFF << 24) | (comp << 16) | (comp << 8) | (comp);
        }
        return rgbLookupTable;
    }

    public void updateLookupTable(int windowWidth, int windowCenter) {
        m_VoxelCubes[0].updateLookupTable(windowWidth, windowCenter);
    }

    public void updateLookupTable(int min, int max, double gamma) {
        m_VoxelCubes[0].updateLookupTable(min, max, gamma);
    }

    public void setTransparency(int val) {
        this.m_Transparency = val;
    }

    public int getTransparency() {
        return m_Transparency;
    }

    public void setMinThreshold(int val) {
        m_MinThreshold = val;
    }

    public int getMinThreshold() {
        return m_MinThreshold;
    }

    public void setSharpen(int val) {
        this.m_Sharpen = val;
    }

    public int getSharpen() {
        return m_Sharpen;
    }

    public void setGammaValue(double gamma) {
        this.m_VoxelCubes[0].setGammaValue(gamma);
    }

    public void setRendThreshold(int cubeId, int val) {
        this.m_RendThreshold[cubeId] = val;
    }

    public int getRendThreshold(int cubeId) {
        return m_RendThreshold[cubeId];
    }

    /**
     * Besides the multi-threshold fields, the middle threshold is copied into the single threshold
     * of cube 0, and the link flag is stored as 1.0 or 0 so it fits the packed double array of
     * getRendMultiThreshold.
     */
    public void setRendMultiThreshold(int thres1,
            int thres2,
            int thres3,
            double opacity1,
            double opacity2,
            double opacity3,
            boolean linkOpacities,
            double shadingStrength) {
        this.m_RendThreshold[0] = thres2;
        this.m_MThreshold1 = thres1;
        this.m_MThreshold2 = thres2;
        this.m_MThreshold3 = thres3;

        this.m_MOpacity1 = opacity1;
        this.m_MOpacity2 = opacity2;
        this.m_MOpacity3 = opacity3;

        this.m_LinkOpacities = linkOpacities ? 1.0 : 0;
        this.m_ShadingStrength = shadingStrength;
    }

    /**
     * Fills the given array, or a new eight-element one if null, in the order thresholds 1 to 3,
     * opacities 1 to 3, link flag, shading strength; restoreSavedRendValuesForPanel unpacks
     * exactly this order.
     */
    public double[] getRendMultiThreshold(double[] values) {
        if (values == null) {
            values = new double[8];
        }
        values[0] = this.m_MThreshold1;
        values[1] = this.m_MThreshold2;
        values[2] = this.m_MThreshold3;

        values[3] = this.m_MOpacity1;
        values[4] = this.m_MOpacity2;
        values[5] = this.m_MOpacity3;

        values[6] = this.m_LinkOpacities;
        values[7] = this.m_ShadingStrength;

        return values;
    }

    public void setRendTransparency(int cubeId, int transparency) {
        this.m_RendTransparency[cubeId] = transparency;
    }

    public int getRendTransparency(int cubeId) {
        return m_RendTransparency[cubeId];
    }

    public void setRendMode(int mode) {
        this.m_RendMode = mode;
    }

    public int getRendMode() {
        return m_RendMode;
    }

    /**
     * Each setter of brightness, contrast or gamma rebuilds the render lookup table immediately,
     * so the table never lags behind these three fields.
     */
    public void setRendBrightness(int val) {
        m_RendBrightness = val;
        updateRendLookupTable();
    }

    public int getRendBrightness() {
        return m_RendBrightness;
    }

    public void setRendContrast(int val) {
        m_RendContrast = val;
        updateRendLookupTable();
    }

    public int getRendContrast() {
        return m_RendContrast;
    }

    public double getRendGamma() {
        return m_RendGamma;
    }

    public void setRendGamma(double val) {
        m_RendGamma = val;
        updateRendLookupTable();
    }

    /**
     * Builds the table on first request, so callers never see null.
     */
    public short[] getRendLookupTable() {
        if (m_RendLookupTable == null) {
            updateRendLookupTable();
        }
        return m_RendLookupTable;
    }

    /**
     * Maps brightness minus half the contrast up to brightness plus half the contrast with the
     * current gamma into the 4096-entry table. Example: brightness 2048 and contrast 1000 give the
     * range 1548 to 2548.
     */
    protected void updateRendLookupTable() {
        final int max = 4096;
        final double scale = 0.06227106227106227;
        if (this.m_RendLookupTable == null) {
            this.m_RendLookupTable = new short[4096];
        }
        int minval = m_RendBrightness - m_RendContrast / 2;
        int maxval = m_RendBrightness + m_RendContrast / 2;
        VoxelCube.calcLut16(this.m_RendLookupTable, 4095, true, minval, maxval, this.m_RendGamma);
    }

    public void setRendRotation(double rotation) {
        this.m_RendRotation = rotation;
    }

    public double getRendRotation() {
        return m_RendRotation;
    }

    public void setRendTilt(double tilt) {
        this.m_RendTilt = tilt;
    }

    public double getRendTilt() {
        return m_RendTilt;
    }

    public void setRendRoll(double roll) {
        this.m_RendRoll = roll;
    }

    public double getRendRoll() {
        return m_RendRoll;
    }

    public void setRendCut(double translation) {
        this.m_RendCut = translation;
    }

    public double getRendCut() {
        return m_RendCut;
    }

    public void setRendScale(double rotation) {
        this.m_RendScale = rotation;
    }

    public double getRendScale() {
        return m_RendScale;
    }

    public void setRendTranslation(Vector3d vec) {
        this.m_RendTranslation = vec;
    }

    public Vector3d getRendTranslation() {
        return m_RendTranslation;
    }

    /**
     * Snapshots the threshold and transparency of one cube plus the shared brightness, contrast,
     * gamma and mode. Pseudo colours, pseudo points and the multi-threshold values are captured
     * only when an image is open and the ray tracing panel exists; the arrays are cloned so later
     * edits on the panel do not change the snapshot.
     */
    public void saveCurrentRendValues(int cubeId) {
        this.m_SavedRendThreshold = m_RendThreshold[cubeId];
        this.m_SavedRendTransparency = m_RendTransparency[cubeId];
        this.m_SavedRendBrightness = m_RendBrightness;
        this.m_SavedRendContrast = m_RendContrast;
        this.m_SavedRendGamma = m_RendGamma;
        this.m_SavedRendMode = m_RendMode;
        this.m_SavedMultiThres = null;
        if (imageAvailable() && this.m_Module.getRayTracingPanel() != null) {
            if (m_Module.getRayTracingPanel().m_CurrentPseudoColors != null) {
                this.m_SavedPseudoColors = (Color[]) m_Module.getRayTracingPanel().m_CurrentPseudoColors.clone();
            }
            if (m_Module.getRayTracingPanel().m_CurrentPseudoPoints != null) {
                this.m_SavedPseudoPoints = (Point2D[]) m_Module.getRayTracingPanel().m_CurrentPseudoPoints.clone();
            }
            this.m_SavedMultiThres = this.getRendMultiThreshold(this.m_SavedMultiThres);
        }
    }

    /**
     * Writes the snapshot back for the given cube. Saved pseudo colours, only when both colours
     * and points exist, are set on the image, turned into a 256-entry colour table for the given
     * panel and sent to the ray tracing panel. The render table is rebuilt, and the multi
     * thresholds are restored last so their copy into cube 0's threshold wins.
     */
    public void restoreSavedRendValuesForPanel(int cubeId, RendererPanelRT panel) {
        this.m_RendThreshold[cubeId] = this.m_SavedRendThreshold;
        this.m_RendTransparency[cubeId] = this.m_SavedRendTransparency;
        this.m_RendBrightness = this.m_SavedRendBrightness;
        this.m_RendContrast = this.m_SavedRendContrast;
        this.m_RendGamma = this.m_SavedRendGamma;
        this.m_RendMode = this.m_SavedRendMode;
        if (m_SavedPseudoColors != null && m_SavedPseudoPoints != null) {
            if (imageAvailable()) {
                this.getCImage().setPseudoColors(m_SavedPseudoColors);
                this.getCImage().setPseudoPoints(m_SavedPseudoPoints);
            }
            if (panel != null && m_SavedPseudoColors != null) {
                final int[] lut = new int[256];
                Lut.calculatePseudoLUT(lut, m_SavedPseudoPoints, m_SavedPseudoColors);
                panel.setColorLookupTable(lut);
            }
            if (m_Module.getRayTracingPanel() != null) {
                m_Module.getRayTracingPanel().updatePseudoLUT(0, m_SavedPseudoPoints, m_SavedPseudoColors);
            }
        }
        this.updateRendLookupTable();
        if (m_SavedMultiThres != null) {
            this.setRendMultiThreshold((int) m_SavedMultiThres[0], (int) m_SavedMultiThres[1], (int) m_SavedMultiThres[2],
                    m_SavedMultiThres[3], m_SavedMultiThres[4], m_SavedMultiThres[5],
                    (m_SavedMultiThres[6] != 0.0) ? true : false, m_SavedMultiThres[7]);
        }
    }

    /**
     * Applies the default preset when one exists, including its colour table on the renderer panel
     * and its multi-threshold settings, and otherwise the hard-coded values. In both cases the
     * view is reset to rotation minus a quarter turn, no tilt or roll, cut -0.8, scale 1 and no
     * translation.
     */
    public void setDefaultRendValues(int cubeId) {
        RendPreset preset = RendOptions.getDefaultPreset();
        if (preset == null) {
            this.m_RendThreshold[cubeId] = 1250;
            this.m_RendTransparency[cubeId] = 2;
            this.m_RendBrightness = 2048;
            this.m_RendContrast = 2048;
            this.m_RendGamma = 1.0;
            this.m_RendMode = 2;
            this.updateRendLookupTable();
        } else {
            this.m_RendThreshold[cubeId] = preset.getThreshold();
            this.m_RendTransparency[cubeId] = preset.getTransparency();
            this.m_RendBrightness = preset.getBrightness();
            this.m_RendContrast = preset.getContrast();
            this.m_RendGamma = preset.getGamma();
            this.m_RendMode = preset.getMode();
            if (getModule().m_RendererPanel != null) {
                if (preset.getPointArray() != null) {
                    final int[] lut = new int[256];
                    Lut.calculatePseudoLUT(lut, preset.getPointArray(),
                            preset.getColorArray());
                    getModule().m_RendererPanel.setColorLookupTable(lut);
                    getModule().m_RendererPanel.updatePseudoColors(0, preset.getPointArray(),
                            preset.getColorArray());
                }
            }
            this.setRendMultiThreshold(preset.getMThreshold1(),
                    preset.getMThreshold2(),
                    preset.getMThreshold3(),
                    preset.getMOpacity1(),
                    preset.getMOpacity2(),
                    preset.getMOpacity3(),
                    preset.getLinkOpacities(),
                    preset.getShadingStrength());
            this.updateRendLookupTable();
        }
        this.m_RendRotation = -0.5 * java.lang.Math.PI;
        this.m_RendTilt = 0;
        this.m_RendRoll = 0;
        this.m_RendCut = -0.8;
        this.m_RendScale = 1;
        this.m_RendTranslation = new Vector3d();
    }

    /**
     * Writes the lower bound to attribute 200 and the upper to 201; it returns true even when no
     * image is loaded and nothing was stored.
     */
    public boolean setDataRange(int minZ, int maxZ) {
        setAttribute(200, minZ, null, null);
        setAttribute(201, maxZ, null, null);
        return true;

    }

    /**
     * Returns null when there is no image or when either attribute is missing or negative, so a
     * range is only reported when both bounds are valid.
     */
    public int[] getDataRange() {
        CImage currentImage = m_VoxelCubes[0].getCImage();
        if (currentImage == null) {
            return null;
        }
        ImageAttrib attribmin = currentImage.getAttrib(200);
        ImageAttrib attribmax;
        if (attribmin == null || attribmin.getIntValue() < 0) {
            return null;
        } else {
            attribmax = currentImage.getAttrib(201);
            if (attribmax == null || attribmax.getIntValue() < 0) {
                return null;
            } else {
                return new int[]{attribmin.getIntValue(), attribmax.getIntValue()};
            }
        }
    }

    public int getHU3x3(Point3d pnt, Object dir) {
        return m_VoxelCubes[0].getHU3x3(pnt, dir);
    }

    /**
     * Reads from cube 1 only when cubeId is 1 and that cube holds data; any other case falls back
     * to cube 0.
     */
    public int getHU3x3(int cubeId, Point3d pnt, Object dir) {
        if (cubeId == 1 && m_VoxelCubes[1].dataAvailable()) {
            return m_VoxelCubes[1].getHU3x3(pnt, dir);
        } else {
            return m_VoxelCubes[0].getHU3x3(pnt, dir);
        }
    }

    public double[] getRectangularHU(RxVector3 corner, RxVector3 wDir, RxVector3 hDir, double width, double height) {
        return m_VoxelCubes[0].getRectangularHU(corner, wDir, hDir, width, height);
    }

    public double getRectangularHUStd(RxVector3 corner, RxVector3 wDir, RxVector3 hDir, double width, double height, double mean) {
        return m_VoxelCubes[0].getRectangularHUStd(corner, wDir, hDir, width, height, mean);
    }

    public double[] getEllipticalHU(RxVector3 corner, RxVector3 wDir, RxVector3 hDir, double width, double height) {
        return m_VoxelCubes[0].getEllipticalHU(corner, wDir, hDir, width, height);
    }

    public double getEllipticalHUStd(RxVector3 corner, RxVector3 wDir, RxVector3 hDir, double width, double height, double mean) {
        return m_VoxelCubes[0].getEllipticalHUStd(corner, wDir, hDir, width, height, mean);
    }

    public int getHUSumOfDisk(RxVector3 center, RxVector3 dir, double diam_voxels, double color_width) {
        return m_VoxelCubes[0].getHUSumOfDisk(center, dir, diam_voxels, color_width);
    }

    public int getHUStdSumOfDisk(RxVector3 center, RxVector3 dir, double diam_voxels, double color_width, double mean) {
        return m_VoxelCubes[0].getHUStdSumOfDisk(center, dir, diam_voxels, color_width, mean);
    }

    /**
     * Same fallback as getHU3x3: the second cube is used only when it is asked for and loaded.
     */
    public void getSlicePixels(int cubeId,
            Object buffer, CubeOrientation orient, int w, int wdir, int h, int hdir, int d, int slice,
            RxVector3 offset, int pixels[], boolean interp, boolean add) {
        if (cubeId == 1 && m_VoxelCubes[1].dataAvailable()) {
            m_VoxelCubes[1].getSlicePixels(buffer, orient, w, wdir, h, hdir, d, slice, offset, pixels, interp, add);
        } else {
            m_VoxelCubes[0].getSlicePixels(buffer, orient, w, wdir, h, hdir, d, slice, offset, pixels, interp, add);
        }
    }

    public void getSlicePixels(short pixels[], int w, int h,
            RxVector3 uc, RxVector3 uw, RxVector3 uh, boolean interp) {
        m_VoxelCubes[0].getSlicePixels(pixels, w, h, uc, uw, uh, interp);
    }

    public void getSlicePixels(int pixels[], int w, int h,
            RxVector3 uc, RxVector3 uw, RxVector3 uh, boolean interp, boolean planarProjection) {
        m_VoxelCubes[0].getSlicePixels(pixels, w, h, uc, uw, uh, interp, planarProjection);
    }

    /**
     * This short form renders with mode 0 and parameter 0 and without a stop handle; the longer
     * form passes the shared SimpleStoppable instance and the mapMode flag.
     */
    public short[] getPanoramicPixels(ArrayList<RxVector3[]> panPnts, boolean rawPnts,
            int minZ, int maxZ, int thickness,
            boolean interp, short[] pixels) {
        return m_VoxelCubes[0].getPanoramicPixels(panPnts, rawPnts, minZ, maxZ, thickness, interp,
                0, 0, pixels);
    }

    public short[] getPanoramicPixels(ArrayList<RxVector3[]> panPnts, boolean rawPnts,
            int minZ, int maxZ, int thickness,
            boolean interp, int renderMode, int renderModeParam1, short[] pixels, boolean mapMode) {
        return m_VoxelCubes[0].getPanoramicPixels(panPnts, rawPnts, minZ, maxZ, thickness,
                interp, renderMode, renderModeParam1, pixels, SimpleStoppable.instance(), mapMode);
    }

    /**
     * Encodes each curve as one ';'-separated string in attributes 300, 301 and so on, then writes
     * a null string to the next number. That null marks the end for getPanoramicCurves and hides
     * any stale curves stored after it. Example: three curves fill 300 to 302 and clear 303. At
     * most 99 curves are written.
     */
    public boolean setPanoramicCurves(LinkedList<PanoramicCurve> curves) {
        String coded = "";
        int count = 0;
        for (PanoramicCurve curve : curves) {
            coded = "";
            // The trailing dot marks the new format whose thickness and section values are already
            // scaled; getPanoramicCurves treats IDs without it as older values that need
            // multiplying by the pixel size.
            String id = curve.getId() + ".";
            id = replaceControlChars(id);
            double thickness = curve.getThickness();
            int splinecnt = curve.getSplineCount();
            double splinedistance = curve.getSplineDistance();
            int catmulldivision = curve.getCatmullDivision();
            double sectionwidth = curve.getSectionWidth();
            double sectiondistance = curve.getSectionDistance();
            LinkedList<Point> points = curve.getMiddleCtrlPoints();

            // Field order is ID, thickness, spline count, spline distance, Catmull division,
            // section distance, section width, then x;y pairs, for example
            // "Standard.;2.0;5;1.5;10;1.0;40.0;120;300;200;310".
            coded += id + ";";
            coded += thickness + ";";
            coded += splinecnt + ";";
            coded += splinedistance + ";";
            coded += catmulldivision + ";";
            coded += sectiondistance + ";";
            coded += sectionwidth + ";";
            for (Point p : points) {
                coded += p.x + ";" + p.y + ";";
            }
            // Drops the final ';' left by the last point.
            coded = coded.substring(0, coded.length() - 1);
            setAttribute(300 + count, null, null, coded);
            count++;
            
            if(count >= 99){
                RxLogWriter.LOG.debug("Img3DModule:setPanoramicCurves:Too many curves!");
                break;
            }
        }

        // The result of writing the end marker is what is returned, so the return value is false
        // only when no image is loaded.
        return setAttribute(300 + count, null, null, null);
    }

    /**
     * Uses the index stored in attribute 203 when it is 0 or more; with a negative index a strict
     * caller gets null. Otherwise a curve named exactly "Standard" is preferred, then the first
     * name containing "Standard", then the first curve, and null only when there are no curves.
     * Example: "Upper Standard" and "Standard" give "Standard".
     */
    public PanoramicCurve getCurrentPanoramicCurve(boolean strict) {
      int currentIndex = this.getCurrentPanoramic();
      LinkedList<PanoramicCurve> curves = this.getPanoramicCurves();
      if(currentIndex >= 0){
        return curves.get(currentIndex);
      }else if(strict){
          return null;
      }
      PanoramicCurve fallback = null;
      for(PanoramicCurve curve : curves){
          String id = curve.getId();
          if(id.equals("Standard")){
              fallback = curve;
              break;
          }else if(fallback == null && id.contains("Standard")){
              fallback = curve;
          }
      }
      if(fallback!=null || curves.size()<=0){
          return fallback;
      }else{
          return curves.getFirst();
      }
    }

    /**
     * Rebuilds curve objects from attributes 300 upward, reading until the first missing or blank
     * string or 100 attributes. Returns an empty list when there is no image or no curve. Strings
     * with fewer than eight fields are logged and skipped, and points are reordered to run from
     * left to right before each curve is built.
     */
    public LinkedList<PanoramicCurve> getPanoramicCurves() {
        final LinkedList<PanoramicCurve> curves = new LinkedList<>();

        final CImage currentImage = m_VoxelCubes[0].getCImage();
        if (currentImage == null) {
            return curves;
        }
        ImageAttrib attrib = currentImage.getAttrib(300);
        if (attrib != null && attrib.getStringValue() != null && attrib.getStringValue().trim().length() >= 1) {
            // All strings are joined with '|' and split again, which works because curve IDs
            // cannot contain '|'.
            String coded = attrib.getStringValue() + "|";
            int count = 1;
            do {
                attrib = currentImage.getAttrib(300 + count);
                if (attrib != null && attrib.getStringValue() != null && attrib.getStringValue().trim().length() >= 1) {
                    coded += attrib.getStringValue() + "|";
                    count++;
                } else {
                    break;
                }
            } while (attrib != null && count < 100);
            coded = coded.substring(0, coded.length() - 1);
            String[] codedcurves = coded.split("\\|");
            boolean deprecated = true;
            double pixelSize = currentImage.getPixelSize_mm();
            for (String codedcurve : codedcurves) {
                String[] parts = codedcurve.split(";");
                if (parts.length > 7) {
                    String id = parts[0];
                    // The ID is cut at its first dot, so "Standard." becomes "Standard".
                    if (id.endsWith(".")) {
                        deprecated = false;
                        id = id.substring(0, id.indexOf("."));
                    }
                    boolean bStandard = false;
                    if(id.contains("Standard")){
                        bStandard = true;
                    }
                    boolean bMAPmode = false;
                    if(id.contains("Super")){
                        bMAPmode = true;
                    }
                    // Names containing "Standard" mark the standard curve and names containing
                    // "Super" switch on MAP mode. The curve is bound to the panoramic orientation,
                    // which must already exist through getPanoramicOrientations.
                    PanoramicCurve newcurve = new PanoramicCurve(id, bStandard, pixelSize, this.m_PanoramicOrientations[0]);
                    newcurve.setMAPMode(bMAPmode);
                    double tmp1 = Double.parseDouble(parts[1]);
                    // For older curves the stored thickness is multiplied by the pixel size.
                    // Example: 8 at 0.25 mm per voxel becomes 2.0. The spline count is parsed but
                    // not used.
                    if (deprecated) {
                        tmp1 *= pixelSize;
                    }
                    newcurve.setThickness(tmp1);
                    Integer.parseInt(parts[2]);
                    double splinedistance = Double.parseDouble(parts[3]);
                    newcurve.setSplineDistance(splinedistance);
                    newcurve.setCatmullDivision(Integer.parseInt(parts[4]));

                    tmp1 = Double.parseDouble(parts[5]);
                    double tmp2 = Double.parseDouble(parts[6]);

                    if (deprecated) {
                        tmp1 *= pixelSize;
                        tmp2 *= pixelSize;
                    }
                    // A section width of 0 or less is replaced by the cube height, size Z times
                    // pixel size. Example: 400 slices of 0.2 give 80.
                    if (tmp2 <= 0) {
                        double defaultSecWidth = this.getSizeZ() * this.getPixelSizeMM();
                        tmp2 = defaultSecWidth;
                    }
                    newcurve.setSectionParameters(tmp1, tmp2);

                    LinkedList<Point> points = new LinkedList<>();
                    Point p;
                    for (int i = 7; i < parts.length; i += 2) {
                        p = new Point(Integer.parseInt(parts[i]), Integer.parseInt(parts[i + 1]));
                        points.add(p);
                    }

                    // When the first point lies to the right of the last the list is reversed.
                    // Example: x values 400, 250 and 100 become 100, 250 and 400.
                    int first = 0;
                    int last = points.size() - 1;
                    if(points.get(first).getX() > points.get(last).getX()){
                        RxLogWriter.LOG.debug("ImageController - Flipping panoramic curve on import");
                        Object[] ctrlArray = points.toArray();
                        for(int i=0;i<ctrlArray.length;i++){
                            points.set(i, (Point)ctrlArray[last - i]);
                        }

                    }



                    newcurve.createPanoramicCurve(points);

                    curves.add(newcurve);
                } else {
                    RxLogWriter.LOG.debug("Img3DModule:getPanoramicCurves:illegal curve attribute:" + codedcurve);
                }
            }

            return curves;
        } else {
            return curves;
        }
    }

    /**
     * Builds spline models from annotations of types 13 and 80 on the master image, skipping those
     * with status 3 or without vertices; type 80 produces an endo nerve. Results are keyed by the
     * annotation's view ID, so two annotations with one view ID leave only the later one. Any
     * exception is logged and the map collected so far is returned.
     */
    public HashMap<Integer, SplineModel> getNerves() {
        HashMap<Integer, SplineModel> nerves = new HashMap<Integer, SplineModel>();

        if(this.m_VoxelCubes[0]==null || this.m_VoxelCubes[0].getCImage()==null || this.m_VoxelCubes[0].getCImage().getCAnnotations()==null){
            return nerves;
        }
        try {
            LinkedList<CAnnotation> annos = this.m_VoxelCubes[0].getCImage().getCAnnotations();
            CAnnotation anno;
            SplineModel sm;
            int id;
            for (Iterator<CAnnotation> it = annos.iterator(); it.hasNext();) {
                anno = it.next();
                if (anno.getAnnotation().getAnnotationType() == 13
                        || anno.getAnnotation().getAnnotationType() == 80) {
                    if(anno.getStatus()==3){
                        continue;
                    }
                    id = anno.getAnnotation().getViewID();
                    if (anno.getVertices() == null) {
                        continue;
                    }
                    // The annotation size is stored in thousandths, so 1500 becomes a diameter of
                    // 1.5.
                    sm = new SplineModel(id,
                            ((float) anno.getAnnotation().getAnnotationSize()) / 1000f, anno.getColor(),
                            this.m_VoxelCubes[0].getCImage().getPixelSize_mm(), true, anno.getAnnotation().getAnnotationType() == 80);

                    sm.setDataDimensions(this.m_VoxelCubes[0].getSizeX(), this.m_VoxelCubes[0].getSizeY(), this.m_VoxelCubes[0].getSizeZ());
                    for (AnnotationVertex vert : anno.getVertices()) {
                        // Vertices are stored as integers scaled by 1000; dividing restores three
                        // decimals, e.g. 12345 becomes 12.345.
                        sm.add(new Point3d(vert.getX() / 1000.0, vert.getY() / 1000.0, vert.getZ() / 1000.0));
                    }
                    sm.setName(anno.getText());
                    sm.setSurfaceOverlayID(anno.getAnnotation().getSurfaceOverlayID());
                    sm.calculateCoordinates();
                    nerves.put(id, sm);
                }
            }
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        }
        return nerves;
    }

    /**
     * Same filter as getNerves, but keyed by annotation number and returning the annotations
     * themselves.
     */
    public HashMap<Integer, CAnnotation> getNerveAnnotations() {
        HashMap<Integer, CAnnotation> nerves = new HashMap<Integer, CAnnotation>();

        if(this.m_VoxelCubes[0]==null || this.m_VoxelCubes[0].getCImage()==null || this.m_VoxelCubes[0].getCImage().getCAnnotations()==null){
            return nerves;
        }
        try {
            LinkedList<CAnnotation> annos = this.m_VoxelCubes[0].getCImage().getCAnnotations();
            CAnnotation anno;

            int id;
            for (Iterator<CAnnotation> it = annos.iterator(); it.hasNext();) {
                anno = it.next();
                if (anno.getAnnotation().getAnnotationType() == 13
                        || anno.getAnnotation().getAnnotationType() == 80) {
                    if(anno.getStatus()==3){
                        continue;
                    }
                    if (anno.getVertices() == null) {
                        continue;
                    }

                    id = anno.getAnnotationNumber();
                    nerves.put(id, anno);
                }
            }
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        }
        return nerves;
    }

    /**
     * Replaces all nerve annotations of the master image with ones built from the given models.
     * Other annotation types are kept, stored nerve annotations are kept but marked status 3 so
     * the save removes them, and unsaved ones are dropped. One new annotation is then added per
     * model.
     */
    public void setNerves(HashMap<Integer, SplineModel> nerves) {
        if(this.m_VoxelCubes[0]==null || this.m_VoxelCubes[0].getCImage()==null){
            return;
        }
        int imageid = m_VoxelCubes[0].getCImage().getImageID();
        LinkedList<CAnnotation> newannos = new LinkedList<CAnnotation>();

        if (this.m_VoxelCubes[0].getCImage().getCAnnotations() != null) {
            for (CAnnotation anno : this.m_VoxelCubes[0].getCImage().getCAnnotations()) {
                if (anno.getAnnotation().getAnnotationType() != 13
                        && anno.getAnnotation().getAnnotationType() != 80) {
                    newannos.add(anno);
                } else if (anno.getAnnotation().getAnnotationID() != 0) {
                    anno.getAnnotation().setStatus(3);
                    newannos.add(anno);
                }
            }
        }
        this.m_VoxelCubes[0].getCImage().setCAnnotations(newannos);

        for (SplineModel sm : nerves.values()) {
            CAnnotation nerve = new CAnnotation(imageid, sm.isEndoNerve()
            ? 80 : 13);
            LinkedList<Point3d> points = sm.getCtrlPoints();
            for (Point3d point : points) {
                // Each coordinate is multiplied by 1000 and cut to an integer, so values keep
                // three decimals. Example: 12.3456 is stored as 12345.
                nerve.addVertex((int) (point.x * 1000), (int) (point.y * 1000), (int) (point.z * 1000));
            }
            nerve.setColor(sm.getColor());
            nerve.setText(sm.getName());
            if(sm.isSegmentedByRelu()){
                nerve.getAnnotation().setAnnotationSubType(186);
            }

            nerve.getAnnotation().setSurfaceOverlayID(sm.getSurfaceOverlayID());
            // Mark the surface overlay ID as needing an update by negating it
            if(sm.surgeryNerveNeedsToUpdate() && sm.getSurfaceOverlayID() > 0){
                int v = sm.getSurfaceOverlayID() *-1;
                nerve.getAnnotation().setSurfaceOverlayID(v);
                sm.setSurfaceOverlayID(v);
                sm.setSurgeryNerveNeedsToUpdate(false);
            }
            // The model ID is stored as the view ID, which getNerves uses as the map key, so the
            // IDs survive a save and reload.
            nerve.getAnnotation().setViewID(sm.getId());

            // The diameter is stored in thousandths. Example: 1.5 becomes 1500.
            nerve.getAnnotation().setAnnotationSize((int) (sm.getDiameter_mm() * 1000f));
            m_VoxelCubes[0].getCImage().addAnnotation(nerve);
        }

    }


    /**
     * Records the current user as updater before adding, so the save carries who made the change.
     */
    public void addAnnotation(CAnnotation cannotation) {
        cannotation.getAnnotation().setUpdatedBy(this.getUserId());
        this.m_VoxelCubes[0].getCImage().addAnnotation(cannotation);
    }

    public LinkedList<CAnnotation> getCAnnotations() {
        return this.m_VoxelCubes[0].getCImage().getActiveCAnnotations();
    }

    /**
     * The image ID and updater are set only when a database connection exists, but the overlay is
     * added to the master image in every case; the master image must be loaded.
     */
    public CSurfaceOverlay addSurfaceOverlay(CSurfaceOverlay csurfaceOverlay) {
        if (DBConnection()) {
            try {
                if (m_VoxelCubes[0].getCImage() != null) {
                    int imageid = m_VoxelCubes[0].getCImage().getImageID();
                    csurfaceOverlay.setImageID(imageid);
                    csurfaceOverlay.getSurfaceOverlay().setUpdatedBy(this.getUserId());
                }
            } catch (Exception e) {
                RxLogWriter.LOG.catching(e);
            }
        }
        this.m_VoxelCubes[0].getCImage().addSurfaceOverlay(csurfaceOverlay);
        return csurfaceOverlay;
    }

    public void deleteSurfaceOverlay(int id) {
        this.m_VoxelCubes[0].getCImage().deleteSurfaceOverlay(id);
    }

    public void deleteSurfaceOverlaysOfType(int type) {
        this.m_VoxelCubes[0].getCImage().deleteSurfaceOverlaysOfType(type);
    }

    /**
     * Returns an empty list instead of null when no image is loaded, so callers can iterate
     * directly.
     */
    public LinkedList<CSurfaceOverlay> getCSurfaceOverlays() {
        CImage cimage = this.m_VoxelCubes[0].getCImage();
        if(cimage != null){
            return cimage.getActiveCSurfaceOverlays();
        }
        return new LinkedList<>();
    }

    public ArrayList<Record> getJawTrackingRecords() {
        CImage cimage = this.m_VoxelCubes[0].getCImage();
        if(cimage != null){
            return cimage.getJawTrackingRecords();
        }
        return new ArrayList<>();
    }

    /**
     * Does nothing when there is no image, no image info or no records. The server returns a fresh
     * attribute for the records; the old attribute 1504 is removed before the new one is put in,
     * and errors are only logged.
     */
    public void updateJawTrackingRecords() {
        try{
        CImage currentImage = m_VoxelCubes[0].getCImage();
        if (currentImage == null || currentImage.getImageInfo() == null || currentImage.getJawTrackingRecords() == null || currentImage.getJawTrackingRecords().isEmpty()) {
            return;
        }else{
            ImageAttrib newAttrib = this.m_ImagingProxy.updateJawTrackingRecord(currentImage.getJawTrackingRecords(), getUserId(), currentImage.getImageInfo());
            if(newAttrib!=null){
                ImageAttrib oldAttrib = currentImage.getAttrib(1504);
                if(oldAttrib != null){
                    currentImage.removeAttribute(oldAttrib);
                }
                currentImage.replaceAttribute(newAttrib);
            }
        }
        } catch(Exception ex){
            RxLogWriter.LOG.debug("ImageController:updateJawTrackingRecords:error updating records");
            RxLogWriter.LOG.error(ex);
        }
    }

    public void addImplant(ImplantModel implantModel) {
        CImplant implant = implantModel.getImplant();
        implant.getImplant().setUpdatedBy(this.getUserId());
        this.m_VoxelCubes[0].getCImage().addImplant(implant);
    }

    public void addSurfaceOverlay(SurfaceOverlayModel implantModel) {
        CSurfaceOverlay overlay = implantModel.getSurfaceOverlay();
        overlay.getSurfaceOverlay().setUpdatedBy(this.getUserId());
        this.m_VoxelCubes[0].getCImage().addSurfaceOverlay(overlay);
    }

    public void updateImplant(ImplantModel implantModel) {
        CImplant implant = implantModel.getImplant();
        this.m_VoxelCubes[0].getCImage().updateImplant(implant);
    }

    public void updateSurfaceOverlay(SurfaceOverlayModel implantModel) {
        CSurfaceOverlay overlay = implantModel.getSurfaceOverlay();
        this.m_VoxelCubes[0].getCImage().updateSurfaceOverlay(overlay);
    }

    /**
     * Tries the master image first. When it does not report a deletion and the image is a bone
     * segment, the segment tree below it is searched.
     */
    public void deleteImplant(int id) {
        boolean deleted = this.m_VoxelCubes[0].getCImage().deleteImplant(id);
        if (!deleted && this.m_VoxelCubes[0].getCImage() instanceof CBoneSegment) {
            CBoneSegment rootSegment = ((CBoneSegment)this.m_VoxelCubes[0].getCImage());
            if(rootSegment != null){
                this.deleteImplantFromSubSegment(rootSegment, id);
            }
        }
    }

    /**
     * Calls deleteImplant on this segment only when it holds at least one implant with status 1,
     * then walks every child segment, so the whole tree below is visited.
     */
    private void deleteImplantFromSubSegment(CBoneSegment segment, int id) {
        if (segment.getImplants() != null) {
            LinkedList<CImplant> implants = segment.getImplants();
            for (CImplant cimplant : implants) {
                if (cimplant.getImplant().getStatus() == 1) {
                    segment.deleteImplant(id);
                    break;
                }
            }

        }
        ArrayList<ISegmentTreeElem> childSegments = segment.getChildren();
        Iterator<ISegmentTreeElem> iterator = childSegments.iterator();
        while (iterator.hasNext()) {
            ISegmentTreeElem elem = iterator.next();
            if (elem instanceof CBoneSegment) {
                this.deleteImplantFromSubSegment((CBoneSegment) elem, id);
            }
        }
    }

    /**
     * Wraps each stored implant of the master image in a new Implant, without filtering by status;
     * returns an empty list when no image is loaded.
     */
    public LinkedList<Implant> getCurrentImplants() {
        LinkedList<Implant> implants = new LinkedList<Implant>();

        CImage cimage = this.m_VoxelCubes[0].getCImage();
        if (cimage != null) {
            LinkedList<CImplant> cimplants = cimage.getImplants();
            for (CImplant cimp : cimplants) {
                implants.add(new Implant(cimp.getImplant()));
            }
        }
        return implants;
    }

    /**
     * Builds one implant model per active implant, keyed by implant ID, matching each to its
     * library entry, abutment and sleeve and then grouping crowns. A bone-segment image
     * contributes implants from the whole segment tree, each with its own segment's pixel size.
     * Without a database connection, or on any error, the map collected so far is returned.
     */
    public LinkedHashMap<Integer, ImplantModel> getImplants() {
        LinkedHashMap<Integer, ImplantModel> implantModels = new LinkedHashMap<Integer, ImplantModel>();
        if (this.DBConnection()) {
            try {
                CImage cimage = this.m_VoxelCubes[0].getCImage();
                if (cimage == null) {
                    return implantModels;
                }
                cimage.sortImplants();
                LinkedList<CImplant> implants = new LinkedList<CImplant>();
                HashMap<CImplant, CBoneSegment> implantsToParentSegment = new HashMap<CImplant, CBoneSegment>();
                CBoneSegment rootSegment = cimage instanceof CBoneSegment ? ((CBoneSegment) cimage) : null;
                if (rootSegment != null) {
                    implantsToParentSegment = this.fetchImplantsRecursively(rootSegment);
                    implants.addAll(implantsToParentSegment.keySet());
                } else {
                    implants.addAll(cimage.getImplants());
                }

                ConcurrentHashMap<String, Vector<CImplantLib>> libraryImplants = this.getLibraryImplants();
                ConcurrentHashMap<String, Vector<CAbutmentLib>> libraryAbutments = this.getLibraryAbutments();
                LinkedList<CSleeveLib> librarySleeves = this.getLibrarySleeves();
                RxLogWriter.LOG.debug("ImageController:getImplants cimage implants " + implants.size());
                if (implants != null) {
                    Implant implant;
                    for (CImplant cimplant : implants) {
                        implant = cimplant.getImplant();
                        // Intraoral scans, segmented teeth and implants whose status is not 1
                        // never become models.
                        if (!cimplant.isIOScan() && !cimplant.isSegmentedTooth() && implant.getStatus() == 1) {
                            Integer id = new Integer(implant.getImplantID());
                            // The dirty state is remembered before the model is built, because
                            // building and matching may mark the implant changed; a clean implant
                            // is set clean again below so merely loading does not trigger a save.
                            boolean isDirty = cimplant.isDirty();
                            CImplantLib cimplantLib = this.findLibraryImplant(libraryImplants, cimplant);
                            ImplantModel impModel;
                            if (rootSegment != null) {
                                CBoneSegment parentSegment = implantsToParentSegment.get(cimplant);
                                impModel = new ImplantModel(cimplant, cimplantLib, parentSegment.getPixelSize_mm());
                                impModel.setDataDimensions(this.m_VoxelCubes[0].getSizeX(), this.m_VoxelCubes[0].getSizeY(), this.m_VoxelCubes[0].getSizeZ());
                                // Registering the model with its segment lets the segment notify
                                // it later.
                                parentSegment.addListenerObject(impModel);
                            } else {
                                impModel = new ImplantModel(cimplant, cimplantLib, this.m_VoxelCubes[0].getCImage().getPixelSize_mm());
                                impModel.setDataDimensions(this.m_VoxelCubes[0].getSizeX(), this.m_VoxelCubes[0].getSizeY(), this.m_VoxelCubes[0].getSizeZ());
                            }
                            if (impModel.hasAbutment()) {
                                Abutment abutment = impModel.getAbutmentModel().getAbutment();
                                CAbutmentLib cabutmentLib = this.findLibraryAbutment(libraryAbutments, abutment);

                                // The library abutment is applied only when the stored abutment
                                // has type 0 and the library one has a type above 0.
                                if (cabutmentLib != null && abutment.getAbutmentType() == 0 && cabutmentLib.getAbutmentType() > 0) {
                                    impModel.matchAbutment(cabutmentLib);
                                }
                            }
                            CSleeve sleeve = cimplant.getSleeve();
                            if (sleeve != null) {
                                // Only sleeves with an external ID above 0 are matched, to the
                                // first library sleeve with the same ID.
                                int externalId = sleeve.getExternalID();
                                if (externalId > 0) {
                                    for (CSleeveLib slib : librarySleeves) {
                                        if (slib.getExternalId() == externalId) {
                                            impModel.updateCSleeveLib(slib);
                                            break;
                                        }
                                    }
                                }
                            }
                            if (!isDirty) {
                                cimplant.setClean();
                            }
                            implantModels.put(id, impModel);
                        }
                    }
                    // Crowns are grouped in a second pass because the crown's own model may come
                    // later in the map than its implant; crowns whose model is not in the map stay
                    // ungrouped.
                    for (ImplantModel implantModel : implantModels.values()) {
                        final CImplant cimplant = implantModel.getImplant();
                        int crownId = 0;
                        if (cimplant.hasCrown()) {
                            crownId = cimplant.getCrown().getImplantId();
                            for (ImplantModel crownModel : implantModels.values()) {
                                if (crownModel.getId() == crownId) {
                                    implantModel.groupCrown(crownModel);
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                RxLogWriter.LOG.catching(e);
                return implantModels;
            }
        }
        RxLogWriter.LOG.debug("ImageController:getImplants implantModels " + implantModels.size());
        return implantModels;
    }

    /**
     * Collects active implants of this segment and all descendants, depth first, each mapped to
     * the segment that holds it so callers can use that segment's pixel size.
     */
    private HashMap<CImplant, CBoneSegment> fetchImplantsRecursively(CBoneSegment segment) {
        HashMap<CImplant, CBoneSegment> implants = new HashMap<CImplant, CBoneSegment>();
        if (segment.getImplants() != null) {
            LinkedList<CImplant> cimplants = segment.getImplants();
            for (CImplant cimplant : cimplants) {
                if (cimplant.getImplant().getStatus() == 1) {
                    implants.put(cimplant, segment);
                }
            }
        }
        ArrayList<ISegmentTreeElem> childSegments = segment.getChildren();
        Iterator<ISegmentTreeElem> iterator = childSegments.iterator();
        while (iterator.hasNext()) {
            ISegmentTreeElem elem = iterator.next();
            if (elem instanceof CBoneSegment) {
                HashMap<CImplant, CBoneSegment> subImplants = this.fetchImplantsRecursively((CBoneSegment) elem);
                for (CImplant implant : subImplants.keySet()) {
                    implants.put(implant, subImplants.get(implant));
                }
            }
        }
        return implants;
    }
    /**
     * Same walk as fetchImplantsRecursively for active surface overlays. Each overlay is told
     * whether its segment is the root, which changes the overlay objects themselves.
     */
    public HashMap<CSurfaceOverlay, CBoneSegment> fetchCSurfaceOverlaysRecursively(CBoneSegment segment) {
        HashMap<CSurfaceOverlay, CBoneSegment> surfaceOverlays = new HashMap<CSurfaceOverlay, CBoneSegment>();
        if (segment.getActiveCSurfaceOverlays() != null) {
            LinkedList<CSurfaceOverlay> csurfOverlays = segment.getActiveCSurfaceOverlays();
            for (CSurfaceOverlay surfOverlay : csurfOverlays) {
                if (surfOverlay.getSurfaceOverlay().getStatus() == 1) {
                    surfOverlay.setBelongsToRoot(segment.isRootSegment());
                    surfaceOverlays.put(surfOverlay, segment);
                }
            }
        }
        ArrayList<ISegmentTreeElem> childSegments = segment.getChildren();
        Iterator<ISegmentTreeElem> iterator = childSegments.iterator();
        while (iterator.hasNext()) {
            ISegmentTreeElem elem = iterator.next();
            if (elem instanceof CBoneSegment) {
                HashMap<CSurfaceOverlay, CBoneSegment> subModels = this.fetchCSurfaceOverlaysRecursively((CBoneSegment) elem);
                for (CSurfaceOverlay cso : subModels.keySet()) {
                    surfaceOverlays.put(cso, subModels.get(cso));
                }
            }
        }
        return surfaceOverlays;
    }

    /**
     * Libraries are keyed by manufacturer and product line joined with '|'; within a key the first
     * entry whose external ID equals the implant's library ID is returned, or null.
     */
    private CImplantLib findLibraryImplant(ConcurrentHashMap<String, Vector<CImplantLib>> libraryImplants,CImplant cimplant) {
        Implant implant = cimplant.getImplant();
        CImplantLib cimplantLib = null;
        String key = implant.getManufacturer() + "|" + implant.getProductLine();

        if (libraryImplants.containsKey(key)) {
            Vector<CImplantLib> cimps = libraryImplants.get(key);
            for (CImplantLib cimp : cimps) {
                if (cimp.getExternalId() == implant.getImplantLibID()) {
                    cimplantLib = cimp;
                    return cimplantLib;
                }
            }
        }
        return null;
    }

    /**
     * Same lookup rule as findLibraryImplant, using the abutment's library ID.
     */
    private CAbutmentLib findLibraryAbutment(ConcurrentHashMap<String, Vector<CAbutmentLib>> libraryAbutments, Abutment abutment) {
        CAbutmentLib cabutmentLib;
        String key = abutment.getManufacturer() + "|" + abutment.getProductLine();
        if (libraryAbutments.containsKey(key)) {
            Vector<CAbutmentLib> cabuts = libraryAbutments.get(key);
            for (CAbutmentLib cabut : cabuts) {
                if (cabut.getExternalId() == abutment.getAbutmentLibID()) {
                    cabutmentLib = cabut;
                    return cabutmentLib;
                }
            }
        }
        return null;
    }

    /**
     * Builds display models for active surface overlays of the listed kinds, keyed by surface
     * overlay ID. A bone-segment image contributes overlays from its whole tree, sized by the root
     * dimensions and drawn with the surgery material. Each overlay is built in its own try block,
     * so one bad overlay is logged and the rest still load.
     */
    public HashMap<Integer, SurfaceOverlayModel> getSurfaceOverlays() {
        HashMap<Integer, SurfaceOverlayModel> surfOverlayModels = new HashMap<Integer, SurfaceOverlayModel>();
        if (this.DBConnection()) {
            try {
                CImage cimage = this.m_VoxelCubes[0].getCImage();
                if (cimage == null) {
                    return surfOverlayModels;
                }

                CBoneSegment rootSegment = cimage instanceof CBoneSegment ? ((CBoneSegment) cimage) : null;
                LinkedList<CSurfaceOverlay> csurfs = new LinkedList<CSurfaceOverlay>();
                HashMap<CSurfaceOverlay, CBoneSegment> csurfsToParentSegment = new HashMap<CSurfaceOverlay, CBoneSegment>();
                if (rootSegment != null) {
                    csurfsToParentSegment = this.fetchCSurfaceOverlaysRecursively(rootSegment);
                    csurfs.addAll(csurfsToParentSegment.keySet());
                } else {
                    csurfs.addAll(cimage.getCSurfaceOverlays());
                }
                RxLogWriter.LOG.debug("ImageController:getSurfaceOverlays cimage csurfs: "+csurfs.size());
                if (csurfs != null) {
                    SurfaceOverlayModel surfModel;
                    for (CSurfaceOverlay csurf : csurfs) {
                        if ((csurf.getSurfaceOverlay().getStatus() == 1)
                                && (csurf.isDentalModel() 
                                || csurf.isSegmentedTooth() 
                                || csurf.isSurgiGuide() 
                                || csurf.isImportedCrown() 
                                || csurf.isPostOpDentalModel() 
                                || csurf.isToothNavigationInfo() 
                                || csurf.isSegmentedObject() 
                                || csurf.isDentalRootsModel()
                                || csurf.isNerve())) {
                            
                            try {
                                int id = new Integer(csurf.getSurfaceOverlay().getSurfaceOverlayID());
                                if (rootSegment != null) {
                                    CBoneSegment parentSegment = csurfsToParentSegment.get(csurf);
                                    surfModel = new SurfaceOverlayModel(csurf, parentSegment.getPixelSize_mm());
                                    surfModel.setUseSurgeryMaterial(true);
                                    surfModel.setDataDimensions(parentSegment.getRootSizeX(), parentSegment.getRootSizeY(), parentSegment.getRootSizeZ());
                                    CImage parentCImage = parentSegment;
                                    // Overlays held by a child segment are flagged as not
                                    // belonging to the root, on top of the flag set while walking
                                    // the tree.
                                    if(!parentCImage.equals(cimage)){
                                        surfModel.getSurfaceOverlay().setBelongsToRoot(false);
                                    }
                                    parentSegment.addListenerObject(surfModel);
                                } else {
                                    surfModel = new SurfaceOverlayModel(csurf, this.m_VoxelCubes[0].getCImage().getPixelSize_mm());
                                    surfModel.setDataDimensions(this.m_VoxelCubes[0].getSizeX(), this.m_VoxelCubes[0].getSizeY(), this.m_VoxelCubes[0].getSizeZ());
                                }
                                if(setSurfaceOverlayShape(surfModel)){
                                  surfOverlayModels.put(id, surfModel);
                                }else{
                                    String source = surfModel.getSourceFile();
                                    RxLogWriter.LOG.info("ImageController:getSurfaceOverlays Failed to load geometry " + source, true);
                                }
                               

                            } catch (Exception e) {
                                RxLogWriter.LOG.error("Could not load surface overlay. ID: "+csurf.getId(), e);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                RxLogWriter.LOG.catching(e);
            }
        }
        return surfOverlayModels;
    }

    /**
     * Turns surface scans that were recorded as attribute blocks into surface overlay models,
     * checking the five blocks based at 1400, 1420, 1440, 1460 and 1480 in turn. A block counts
     * when its base+1 attribute has status 1; the name comes from base+16, the file path from base
     * and the colour from base+17. Blocks without a path are logged and skipped.
     */
    public Vector<SurfaceOverlayModel> convertCImageAttributeStoredSTLModels(CubeOrientation m_Rectified) {
        Vector<SurfaceOverlayModel> convertedModels = new Vector();
        CImage cimage = m_VoxelCubes[0].getCImage();
        if (cimage == null) {
            return convertedModels;
        }
        final String defaultName = "STL Import";

        SurfaceOverlayModel im;
        ImageAttrib att;
        String source;
        int color;
        String iname;

        att = cimage.getAttrib(1401);
        if (att != null && att.getStatus() == 1) {
            RxLogWriter.LOG.debug("PlanController:resetData:load IOS 1");
            iname = m_VoxelCubes[0].getCImage().getStringAttrib(1416, defaultName);
            source = m_VoxelCubes[0].getCImage().getStringAttrib(1400);
            if(source == null){
                RxLogWriter.LOG.debug("ImageController:convertCImageAttributeStoredSTLModels could not find source file for imported STL");
            }else{
                color = m_VoxelCubes[0].getCImage().getIntAttrib(1417);
                // A stored colour of -1 is replaced by the import dialog's default colour.
                if (color == -1) {
                    color = STLImportDialog.DEFAULT_COLOR;
                }
                 // A presence attribute with ID 0 has not been stored to the database, and the
                 // converter then treats the block as coming from XML.
                 im = convertSTLImportToImplantModel(0, source, iname, color, m_Rectified, att.getAttribID() == 0);
                 convertedModels.add(im);
            }
        }

        att = cimage.getAttrib(1421);
        if (att != null && att.getStatus() == 1) {
            RxLogWriter.LOG.debug("PlanController:resetData:load IOS 2");
            
            iname = m_VoxelCubes[0].getCImage().getStringAttrib(1436, defaultName);
            source = m_VoxelCubes[0].getCImage().getStringAttrib(1420);
            if(source == null){
                RxLogWriter.LOG.debug("ImageController:convertCImageAttributeStoredSTLModels could not find source file for imported STL");
            }else{
                color = m_VoxelCubes[0].getCImage().getIntAttrib(1437);
                if (color == -1) {
                    color = STLImportDialog.DEFAULT_COLOR;
                }
                im = convertSTLImportToImplantModel(1, source, iname, color, m_Rectified, att.getAttribID() == 0);
                convertedModels.add(im);
            }
        }
        att = cimage.getAttrib(1441);
        if (att != null && att.getStatus() == 1) {
            RxLogWriter.LOG.debug("PlanController:resetData:load IOS 3");
            
            iname = m_VoxelCubes[0].getCImage().getStringAttrib(1456, defaultName);
            source = m_VoxelCubes[0].getCImage().getStringAttrib(1440);
            if(source == null){
                RxLogWriter.LOG.debug("ImageController:convertCImageAttributeStoredSTLModels could not find source file for imported STL");
            }else{
                color = m_VoxelCubes[0].getCImage().getIntAttrib(1457);
                if (color == -1) {
                    color = STLImportDialog.DEFAULT_COLOR;
                }
                im = convertSTLImportToImplantModel(2, source, iname, color, m_Rectified, att.getAttribID() == 0);
                convertedModels.add(im);
            }
        }
        att = cimage.getAttrib(1461);
        if (att != null && att.getStatus() == 1) {
            RxLogWriter.LOG.debug("PlanController:resetData:load IOS 4");
            
            iname = m_VoxelCubes[0].getCImage().getStringAttrib(1476, defaultName);
            source = m_VoxelCubes[0].getCImage().getStringAttrib(1460);
            if(source == null){
                RxLogWriter.LOG.debug("ImageController:convertCImageAttributeStoredSTLModels could not find source file for imported STL");
            }else{
                color = m_VoxelCubes[0].getCImage().getIntAttrib(1477);
                if (color == -1) {
                    color = STLImportDialog.DEFAULT_COLOR;
                }
                im = convertSTLImportToImplantModel(3, source, iname, color, m_Rectified, att.getAttribID() == 0);
                convertedModels.add(im);
            }
        }
        att = cimage.getAttrib(1481);
        if (att != null && att.getStatus() == 1) {
            RxLogWriter.LOG.debug("PlanController:resetData:load IOS 5");
            
            iname = m_VoxelCubes[0].getCImage().getStringAttrib(1496, defaultName);
            source = m_VoxelCubes[0].getCImage().getStringAttrib(1480);
            if(source == null){
                RxLogWriter.LOG.debug("ImageController:convertCImageAttributeStoredSTLModels could not find source file for imported STL");
            }else{
                color = m_VoxelCubes[0].getCImage().getIntAttrib(1497);
                if (color == -1) {
                    color = STLImportDialog.DEFAULT_COLOR;
                }
                im = convertSTLImportToImplantModel(4, source, iname, color, m_Rectified, att.getAttribID() == 0);
                convertedModels.add(im);
            }
        }
        return convertedModels;
    }

    /**
     * Reads the placement stored in one attribute block, turns it into one fitting matrix on a new
     * surface overlay model, and deletes the block's attributes base to base+17 from the image, so
     * a block is converted only once. For blocks from XML the scan file is also uploaded and the
     * overlay saved on the server.
     */
    private SurfaceOverlayModel convertSTLImportToImplantModel(int matchIndex, String fileSource, String fileName, int color, CubeOrientation m_Rectified, boolean comesFromXML){

        int attrtype = 1400;
        if (matchIndex == 1) {
            attrtype = 1420;
        }
        if (matchIndex == 2) {
            attrtype = 1440;
        }
        if (matchIndex == 3) {
            attrtype = 1460;
        }
        if (matchIndex == 4) {
            attrtype = 1480;
        }

        int attrtype2 = 1400;
        if (matchIndex == 1) {
            attrtype2 = 1420;
        }
        if (matchIndex == 2) {
            attrtype2 = 1440;
        }
        if (matchIndex == 3) {
            attrtype2 = 1460;
        }
        if (matchIndex == 4) {
            attrtype2 = 1480;
        }

        // The translation is read from base+1 to base+3 and the 3x3 rotation row by row from
        // base+4 to base+12.
        double trans_x = m_VoxelCubes[0].getCImage().getDoubleAttrib(attrtype + 1);
        double trans_y = m_VoxelCubes[0].getCImage().getDoubleAttrib(attrtype + 2);
        double trans_z = m_VoxelCubes[0].getCImage().getDoubleAttrib(attrtype + 3);
        Matrix3d rot = new Matrix3d();
        // A rotation value of -1 at base+4, or an XML source, replaces the stored placement with
        // identity and zero translation.
        if (m_VoxelCubes[0].getCImage().getDoubleAttrib(attrtype + 4) == -1 || comesFromXML) {
            rot.setIdentity();
            trans_x = 0;
            trans_y = 0;
            trans_z = 0;
        } else {
            rot.m00 = m_VoxelCubes[0].getCImage().getDoubleAttrib(attrtype + 4);
            rot.m01 = m_VoxelCubes[0].getCImage().getDoubleAttrib(attrtype + 5);
            rot.m02 = m_VoxelCubes[0].getCImage().getDoubleAttrib(attrtype + 6);
            rot.m10 = m_VoxelCubes[0].getCImage().getDoubleAttrib(attrtype + 7);
            rot.m11 = m_VoxelCubes[0].getCImage().getDoubleAttrib(attrtype + 8);
            rot.m12 = m_VoxelCubes[0].getCImage().getDoubleAttrib(attrtype + 9);
            rot.m20 = m_VoxelCubes[0].getCImage().getDoubleAttrib(attrtype + 10);
            rot.m21 = m_VoxelCubes[0].getCImage().getDoubleAttrib(attrtype + 11);
            rot.m22 = m_VoxelCubes[0].getCImage().getDoubleAttrib(attrtype + 12);
        }
        Vector3d transRtoL = new Vector3d(trans_x, trans_y, trans_z);
        
        double[] autoTrans;
        double[] autoRot;
        double[] autoRotCenter;
        
        // Base+13 to base+15 hold three ';'-separated numbers each, e.g. "1.5;0;-2"; a missing
        // string leaves zeros.
        String autoTransString = m_VoxelCubes[0].getCImage().getStringAttrib(attrtype + 13);
        autoTrans = new double[3];
        if(autoTransString != null){
            String[] autoTransParts = autoTransString.split(";");
            autoTrans[0] = Double.parseDouble(autoTransParts[0]);
            autoTrans[1] = Double.parseDouble(autoTransParts[1]);
            autoTrans[2] = Double.parseDouble(autoTransParts[2]);
        }
        String autoRotString = m_VoxelCubes[0].getCImage().getStringAttrib(attrtype + 14);
        autoRot = new double[3];
        if(autoRotString != null){
            String[] autoRotParts = autoRotString.split(";");
            autoRot[0] = Double.parseDouble(autoRotParts[0]);
            autoRot[1] = Double.parseDouble(autoRotParts[1]);
            autoRot[2] = Double.parseDouble(autoRotParts[2]);
        }
        String autoRotCenterString = m_VoxelCubes[0].getCImage().getStringAttrib(attrtype + 15);
        autoRotCenter = new double[3];
        if(autoRotCenterString != null){
            String[] autoRotCenterParts = autoRotCenterString.split(";");
            autoRotCenter[0] = Double.parseDouble(autoRotCenterParts[0]);
            autoRotCenter[1] = Double.parseDouble(autoRotCenterParts[1]);
            autoRotCenter[2] = Double.parseDouble(autoRotCenterParts[2]);
        }
        
        SurfaceOverlay surf = new SurfaceOverlay();
        surf.setOriginalFile(fileSource);
        surf.setOverlayType(4);
        surf.setCommentText("STL Import");
        surf.setModel("Surface scan");
        surf.setColor(color);

        CSurfaceOverlay csurf = new CSurfaceOverlay(surf);
        csurf.setVisible(true);

        // The manual placement and the three automatic parts are combined into one matrix by
        // RxVersionConverter and stored on the overlay with index 1.
        Matrix4d fittingMatrix = RxVersionConverter.convertIOImportParametersToMatrix(rot, transRtoL, autoTrans, autoRot, autoRotCenter);
        csurf.setMatrix(fittingMatrix, 1);

       
        SurfaceOverlayModel impModel = new SurfaceOverlayModel(csurf, this.m_VoxelCubes[0].getCImage().getPixelSize_mm());
        impModel.setDataDimensions(this.m_VoxelCubes[0].getSizeX(), this.m_VoxelCubes[0].getSizeY(), this.m_VoxelCubes[0].getSizeZ());

        m_VoxelCubes[0].getCImage().deleteAttribute(attrtype);
        m_VoxelCubes[0].getCImage().deleteAttribute(attrtype + 1);
        m_VoxelCubes[0].getCImage().deleteAttribute(attrtype + 2);
        m_VoxelCubes[0].getCImage().deleteAttribute(attrtype + 3);
        m_VoxelCubes[0].getCImage().deleteAttribute(attrtype + 4);
        m_VoxelCubes[0].getCImage().deleteAttribute(attrtype + 5);
        m_VoxelCubes[0].getCImage().deleteAttribute(attrtype + 6);
        m_VoxelCubes[0].getCImage().deleteAttribute(attrtype + 7);
        m_VoxelCubes[0].getCImage().deleteAttribute(attrtype + 8);
        m_VoxelCubes[0].getCImage().deleteAttribute(attrtype + 9);
        m_VoxelCubes[0].getCImage().deleteAttribute(attrtype + 10);
        m_VoxelCubes[0].getCImage().deleteAttribute(attrtype + 11);
        m_VoxelCubes[0].getCImage().deleteAttribute(attrtype + 12);
        m_VoxelCubes[0].getCImage().deleteAttribute(attrtype + 13);
        m_VoxelCubes[0].getCImage().deleteAttribute(attrtype + 14);
        m_VoxelCubes[0].getCImage().deleteAttribute(attrtype + 15);
        m_VoxelCubes[0].getCImage().deleteAttribute(attrtype + 16);
        m_VoxelCubes[0].getCImage().deleteAttribute(attrtype + 17);
        m_VoxelCubes[0].getCImage().deleteAttribute(attrtype + 1);
        if(comesFromXML){
            String path;
            try {
                byte[] stlBytes = FileTools.readAsBytes(fileSource);
                // The file ID is the current nanosecond time cast to int; failures while reading,
                // uploading or saving are logged and leave the model with its local file path.
                int newId = (int) System.nanoTime();
                path = this.saveOriginalFileBytes(stlBytes, String.valueOf(newId), ".stl");
                impModel.getSurfaceOverlay().getSurfaceOverlay().setOriginalFile(path);
                CSurfaceOverlay cso = impModel.getSurfaceOverlay();
                RxVersionConverter.loadCSurfaceOverlayFromOrigFile(cso, fileSource,stlBytes);
                cso = this.saveSurfaceOverlayBytes(cso);
                impModel.setSurfaceOverlay(cso);
            } catch (Exception ex) {
                RxLogWriter.LOG.error(ex);
            }
        }
        return impModel;
                
    }

    
    /**
     * Uses the pixel size and Z size of cube 0.
     */
    public boolean setSurfaceOverlayShape(SurfaceOverlayModel surf){
        return setSurfaceOverlayShape(surf, this.getPixelSizeMM(), this.getSizeZ());
    }
    /**
     * Converts the vertices into fitting position using Z size minus one and the pixel size,
     * builds either the surgery or the normal shape, and stores shape and mesh on the model. It
     * returns true whenever no exception is thrown.
     */
    public boolean setSurfaceOverlayShape(SurfaceOverlayModel surf, double pixelSize, int zSize) {
        MeshObject meshobj = new MeshObject(pixelSize, zSize -1, surf.getMovementMatrix());
        surf.convertVerticesToFittingPosition(zSize-1, pixelSize, meshobj, true, true);

        Shape3D shape;
        if (surf.useSurgeryMaterial()) {
            shape = surf.createSurgeryShape3D();
        } else {
            shape = surf.createShape3D();
        }
        surf.setInitValues(shape, meshobj);
        surf.set3DShape(shape);
        return true;

    }

    /**
     * Returns null when the server call fails, so callers cannot tell a failure from a missing
     * file.
     */
    public byte[] getBinaryFileBytes(String path) {
        byte[] stlBytes = null;
        try {
            stlBytes = this.m_ImagingProxy.getBinaryFile(path);
        } catch (Exception ex) {
            RxLogWriter.LOG.error(ex);
            return null;
        }
        return stlBytes;
    }

    /**
     * An overlay without a positive image ID is assigned the master image's ID before upload; when
     * no master image is loaded it is returned unchanged. On failure the original object is
     * returned, so the result is the server's copy only after a successful upsert.
     */
    public CSurfaceOverlay saveSurfaceOverlayBytes(CSurfaceOverlay cso) {
        try {
            if(cso.getImageID() <= 0){
                if(this.m_VoxelCubes.length <= 0 || this.m_VoxelCubes[0] == null || this.m_VoxelCubes[0].getCImage() == null){
                    RxLogWriter.LOG.info("ImageController.saveSurfaceOverlayBytes(): Could not save overlay - image entry missing");
                    return cso;
                }
                cso.setImageID(this.m_VoxelCubes[0].getCImage().getImageID());
            }
            
            cso = m_ImagingProxy.upsertCSurfaceOverlay(cso, true);
        } catch (RemoteException ex) {
            RxLogWriter.LOG.catching(ex);
        } catch (Exception ex) {
            RxLogWriter.LOG.catching(ex);
        }
        return cso;
    }


    /**
     * Stores the bytes under the master image's record and returns the server path, or null on
     * failure.
     */
    public String saveOriginalFileBytes(byte[] bytes, String fileId, String postfix) {
        return saveOriginalFileBytes(bytes, fileId, this.m_VoxelCubes[0].getCImage(), postfix);

    }

    public String saveOriginalFileBytes(byte[] bytes, String fileId, CImage cimage, String postfix) {
        String filepath = null;
        try {
            filepath = this.m_ImagingProxy.saveBinaryFile(cimage, fileId, bytes, postfix);
        } catch (Exception ex) {
            RxLogWriter.LOG.error(ex);
            return null;
        }
        return filepath;
    }

    public String copyBinaryFile(String origPath, String fileId, CImage cimage, String postfix) {
        return copyBinaryFile(this.m_ImagingProxy, origPath, fileId, cimage, postfix);
        
    }

    /**
     * Static so it can be used with any proxy; returns null instead of throwing when the copy
     * fails.
     */
    public static String copyBinaryFile(IImagingProxy imagingProxy, String origPath, String fileId, CImage cimage, String postfix) {
        String filepath = null;
        try {
            filepath = imagingProxy.copyBinaryFile(cimage, fileId, origPath, postfix);
        } catch (Exception ex) {
            RxLogWriter.LOG.error(ex);
            return null;
        }
        return filepath;
    }


    /**
     * Sends a CImage made from the current image's info, parameters and attributes, and replaces
     * the matching local attribute with the one the server returns. Exceptions reach the caller.
     */
    public void saveBinaryFileToImageAttrib(int attribType, byte[] fileBytes) throws Exception {
        CImage currentImage = this.getCImage();
        CImage tmpImage = new CImage(currentImage.getImageInfo(), currentImage.getImageParams(), currentImage.getAttributes());
        ImageAttrib attrib = this.m_ImagingProxy.saveImageSpecificBinaryFile(getUserId(), tmpImage, attribType, fileBytes);
        if(attrib!=null){
            this.getCImage().replaceAttribute(attrib);
        }
    }

    /**
     * Returns null without a database connection, without an image, or when the image has no
     * attribute of this type, so the server is only asked for files the image references.
     */
    public byte[] getImageAttribBinaryFile(int attribType) throws Exception {
        CImage currentImage = this.getCImage();
        if (this.DBConnection() && currentImage != null) {
            if (currentImage.getAttrib(attribType) == null) {
                return null;
            }
            CImage tmpImage = new CImage(currentImage.getImageInfo(), currentImage.getImageParams(), currentImage.getAttributes());
            return this.m_ImagingProxy.getImageSpecificBinaryFile(tmpImage , attribType);
        }
        return null;
    }

    /**
     * Inserts the view on the server and then each sub view, and adds the result to the master
     * image. Returns null without a database connection, without an image, or on failure.
     */
    public CView3d addRadiologyView(CView3d cview3d) {
        CView3d newcview3d = null;

        View3d view = cview3d.getView3d();
        if (this.DBConnection()) {
            try {
                CImage cimage = m_VoxelCubes[0].getCImage();
                if (cimage != null) {
                    int imageid = cimage.getImageID();
                    view.setImageID(imageid);
                    newcview3d = m_ImagingProxy.insertCView3d(cview3d);
                    int viewId = newcview3d.getViewID();
                    if(cview3d.hasSubViews()){
                        LinkedList<CView3d> subviews = cview3d.getSubViews();
                        CView3d newsubcview3d = null;
                        for(CView3d subView : subviews){
                            // Sub views are inserted after their parent because they need the ID
                            // the parent's insert returned.
                            subView.getView3d().setParentID(viewId);
                            subView.getView3d().setImageID(imageid);
                            newsubcview3d = m_ImagingProxy.insertCView3d(subView);
                            newcview3d.addSubView(newsubcview3d);
                        }

                    }
                    cimage.add3DView(newcview3d);
                }
            } catch (Exception e) {
                RxLogWriter.LOG.error("ImageController: addRadiologyView: failed to save view to DB.", e);
                RxLogWriter.writeAllStackTraces();
                RxLogWriter.LOG.catching(e);
            }
        }
        return newcview3d;
    }

    /**
     * With a database connection the overlay is stamped with user and image ID and inserted.
     * Exceptions inside are swallowed, and the overlay passed in is returned, so a failed insert
     * is not visible to the caller.
     */
    public Overlay addOverlay(Overlay overlay) throws RemoteException {
        if (this.DBConnection()) {
            try {
                if (m_VoxelCubes[0].getCImage() != null) {
                    int imageid = m_VoxelCubes[0].getCImage().getImageID();
                    overlay.setUpdatedBy(this.getUserId());
                    overlay.setImageID(imageid);
                }
                overlay = m_ImagingProxy.insertOverlay(overlay);
                RxLogWriter.LOG.debug("ImageController: New Overlay added to database.  Overlay id = " + overlay.getOverlayID() + " PfImage Id = " + overlay.getPfImageID());
            } catch (Exception e) {
            }
        }
        return overlay;
    }

    /**
     * Sends the update with the current user and zeroed update time and date. Returns the server's
     * overlay, or null without a connection or on failure.
     */
    public Overlay updateOverlay(Overlay oldOverlay, Overlay newOverlay) {
        Overlay overlay = null;
        if (this.DBConnection()) {
            try {
                newOverlay.setUpdatedBy(this.getUserId());
                newOverlay.setUpdatedTime(0);
                newOverlay.setUpdatedDate(0);
                overlay = m_ImagingProxy.updateOverlay(oldOverlay, newOverlay);
                RxLogWriter.LOG.debug("ImageController: Overlay updated.  Overlay id = " + overlay.getOverlayID() + " PfImage Id = " + overlay.getPfImageID());
            } catch (Exception e) {
            }
        }
        return overlay;
    }

    /**
     * Removal is sent as an update from the overlay to a copy with status 3; the local object
     * itself keeps its status.
     */
    public void deleteOverlay(Overlay overlay) {
        Overlay newOverlay = new Overlay(overlay);
        if (this.DBConnection()) {
            try {
                newOverlay.setUpdatedBy(this.getUserId());
                newOverlay.setUpdatedTime(0);
                newOverlay.setUpdatedDate(0);
                newOverlay.setStatus(3);
                m_ImagingProxy.updateOverlay(overlay, newOverlay);
                RxLogWriter.LOG.debug("ImageController: Overlay deleted.  Overlay id = " + overlay.getOverlayID() + " PfImage Id = " + overlay.getPfImageID());
            } catch (Exception e) {
                RxLogWriter.LOG.catching(e);
            }
        }
    }

    /**
     * Fetches the master image's overlays from the server on every call; returns null without a
     * connection, without an image or on error.
     */
    public LinkedList<Overlay> getOverlays() {
        if (this.DBConnection()) {
            try {
                if (this.m_ImagingProxy != null && this.m_VoxelCubes[0] != null && m_VoxelCubes[0].getCImage() != null) {
                    LinkedList<Overlay> overlays = m_ImagingProxy.getOverlays(m_VoxelCubes[0].getCImage().getImageID());
                    return overlays;
                } else {
                    return null;
                }
            } catch (Exception e) {
                RxLogWriter.LOG.catching(e);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * True when at least one active proface overlay exists; each call queries the server.
     */
    public boolean hasProfaces() {
        LinkedList<Overlay> profaces = this.getActiveOverlays();

        if (profaces != null && profaces.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks the active surface overlays for types 1 and 2.
     */
    public boolean hasSegmentedJaws() {
        LinkedList<CSurfaceOverlay> allOverlays = this.getCSurfaceOverlays();
        if (allOverlays != null) {
            for (CSurfaceOverlay overlay : allOverlays) {
                if (overlay.getType() == 2 || overlay.getType() == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Keeps only proface overlays with status 1; returns null, not an empty list, when the
     * overlays could not be fetched.
     */
    public LinkedList<Overlay> getActiveOverlays() {
        LinkedList<Overlay> allOverlays = getOverlays();
        LinkedList<Overlay> overlays = new LinkedList<Overlay>();
        if (allOverlays != null) {
            for (Overlay overlay : allOverlays) {
                if (overlay.getType() == OVERLAY_TYPE_PROFACE && overlay.getStatus() == 1) {
                    overlays.add(overlay);
                }
            }
            return overlays;
        }
        return null;
    }

    /**
     * Returns the first proface overlay when asked for type proface with pfImageId -1. For proface
     * or surface-model types it otherwise returns the first overlay of any type whose pfImageId
     * matches. Other types, no connection or errors give null.
     */
    public Overlay getOverlay(int type, int pfImageId) {
        if (this.DBConnection()) {
            try {
                if (this.m_ImagingProxy != null && this.m_VoxelCubes[0] != null && m_VoxelCubes[0].getCImage() != null) {
                    Overlay overlay = null;
                    LinkedList<Overlay> overlays = m_ImagingProxy.getOverlays(m_VoxelCubes[0].getCImage().getImageID());
                    if (overlays != null) {
                        for (Overlay o : overlays) {
                            if (type == OVERLAY_TYPE_PROFACE && pfImageId == -1 && o.getType() == OVERLAY_TYPE_PROFACE) {
                                overlay = o;
                                break;
                            } else if ((type == OVERLAY_TYPE_PROFACE || type == OVERLAY_TYPE_SURFACE_MODEL) && o.getPfImageID() == pfImageId) {
                                overlay = o;
                                break;
                            }
                        }
                        return overlay;
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            } catch (Exception e) {
                RxLogWriter.LOG.catching(e);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * With -1 both stored soft tissue overlays are re-sent to the server unchanged and forgotten.
     * With 0 or more the first overlay of a soft tissue type is fetched, or a new disabled default
     * is created and inserted, and kept in slot 0 whatever cube was given.
     */
    public void setSoftTissueOverlay(int cubeId) {
        if (cubeId == -1) {
            if (m_SoftTissueOverlays[0] != null) {
                Overlay newOverlay = new Overlay(m_SoftTissueOverlays[0]);
                this.updateOverlay(m_SoftTissueOverlays[0], newOverlay);
            }
            if (m_SoftTissueOverlays[1] != null) {
                Overlay newOverlay = new Overlay(m_SoftTissueOverlays[1]);
                this.updateOverlay(m_SoftTissueOverlays[1], newOverlay);
            }
            m_SoftTissueOverlays[0] = null;
            m_SoftTissueOverlays[1] = null;
        } else if (cubeId > -1){
            if(this.m_VoxelCubes[0] == null){
                return;
            }
            Overlay overlay = null;
            if (this.DBConnection()) {
                try {
                    if (this.m_ImagingProxy != null && this.m_VoxelCubes[0] != null && m_VoxelCubes[0].getCImage() != null) {
                        LinkedList<Overlay> overlays = m_ImagingProxy.getOverlays(m_VoxelCubes[0].getCImage().getImageID());
                        if (overlays != null) {
                            for (Overlay o : overlays) {
                                if (o.getType() == OVERLAY_TYPE_SOFT_TISSUE || o.getType() == OVERLAY_TYPE_SOFT_TISSUE_OUTLINE) {
                                    overlay = o;
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    RxLogWriter.LOG.catching(e);
                }
            }
            if (overlay == null) {
                overlay = new Overlay();
                overlay.setType(OVERLAY_TYPE_SOFT_TISSUE);
                overlay.setEnabled(0);
                overlay.setName(ResImg3D.L_SOFT_TISSUE);
                overlay.setGeometryPath("");
                overlay.setTexturePath("");
                overlay.setTransparency(0.5);
                overlay.setThreshold(400);
                Color color = new Color(128, 255, 255);
                // The colour is packed as 0xRRGGBB without alpha, so (128, 255, 255) becomes
                // 0x80FFFF.
                int rgb = ((color.getRed() & 255) << 16) | ((color.getGreen() & 255) << 8) | (color.getBlue() & 255);
                overlay.setColor(rgb);
                try {
                    overlay = this.addOverlay(overlay);
                } catch (Exception e) {
                    RxLogWriter.LOG.catching(e);
                }
            }
            m_SoftTissueOverlays[0] = overlay;
        }

    }

    public Overlay getSoftTissueOverlay(int cubeId) {
        return m_SoftTissueOverlays[cubeId];
    }

    /**
     * Builds a small rounded icon for an image. The preview is halved three times with bilinear
     * filtering, drawn onto a 30x30 image, given transparent rounded edges and cropped. Returns
     * null when there is no image, no preview, or drawing fails.
     */
    public ImageIcon createPreviewImage(CImage cimage) {
        ImageIcon imageIcon = null;
        BufferedImage preview = null;
        if(cimage!=null){
            preview = ImageTools.createPreviewImage(cimage);
        }
        if (preview != null) {
            try {
                BufferedImage bimageSS = preview;
                // Three halvings reduce, for example, 512x512 to 64x64 before the final scale to
                // 30x30, which keeps the bilinear steps small.
                BufferedImage bimageSSS = new BufferedImage(bimageSS.getWidth() / 2, bimageSS.getHeight() / 2, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g22 = bimageSSS.createGraphics();
                g22.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g22.drawImage(bimageSS, 0, 0, bimageSS.getWidth() / 2, bimageSS.getHeight() / 2, null);
                g22.dispose();
                bimageSS = bimageSSS;

                bimageSSS = new BufferedImage(bimageSS.getWidth() / 2, bimageSS.getHeight() / 2, BufferedImage.TYPE_INT_ARGB);
                g22 = bimageSSS.createGraphics();
                g22.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g22.drawImage(bimageSS, 0, 0, bimageSS.getWidth() / 2, bimageSS.getHeight() / 2, null);
                g22.dispose();
                bimageSS = bimageSSS;

                bimageSSS = new BufferedImage(bimageSS.getWidth() / 2, bimageSS.getHeight() / 2, BufferedImage.TYPE_INT_ARGB);
                g22 = bimageSSS.createGraphics();
                g22.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g22.drawImage(bimageSS, 0, 0, bimageSS.getWidth() / 2, bimageSS.getHeight() / 2, null);
                g22.dispose();
                bimageSS = bimageSSS;

                int iconwidth = 30;
                int iconheight = 30;
                int rw = bimageSS.getWidth();
                int rh = bimageSS.getHeight();
                int rwo = 0;
                int rho = 0;
                // The scales use integer division, so 64 by 30 gives 2. The difference between
                // width and height shrinks the masked rectangle; for 64x48 the mask height becomes
                // 30 minus 8, which is 22.
                double scalex = rw / iconwidth;
                double scaley = rh / iconheight;
                double scale = scalex;
                if (rw < rh) {
                    rwo = rh - rw;
                    scale = scaley;
                }
                if (rh < rw) {
                    rho = rw - rh;
                    scale = scalex;
                }

                BufferedImage bu = new BufferedImage(iconwidth, iconheight, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = (Graphics2D) bu.getGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                int imagecornerx = (int) (rwo / 2 / scale);
                int imagecornery = (int) (rho / 2 / scale);

                int imagewidth = iconwidth - (int) (rwo / scale);
                int imageheight = iconheight - (int) (rho / scale);
                g.drawImage(bimageSS, 0, 0, iconwidth, iconheight, null);


                // Drawing a fully transparent colour with DST_IN multiplies existing alpha by zero
                // under the 8-pixel stroke, so the band along the rounded rectangle becomes
                // transparent and the icon gets rounded corners.
                g.setStroke(new BasicStroke(8));
                g.setColor(new Color(0, 0, 0, 0));
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN));
                g.drawRoundRect(1, 1, imagewidth - 1, imageheight - 1, 15, 15);
                g.dispose();
                // Cropping 4 from the left and 3 from the top gives 23x24 from 30x30.
                bu = bu.getSubimage(4, 3, bu.getWidth() - 7, bu.getHeight() - 6);

                imageIcon = new ImageIcon(bu);
            } catch (Exception e) {
                RxLogWriter.LOG.catching(e);
            }
        }
        return imageIcon;
    }

    public short[][] getRotatedAxialStack(CubeOrientation m_Rectified) {
        return m_VoxelCubes[0].getRotatedAxialStack(m_Rectified);
    }

    public short[][] getData() {
        return m_VoxelCubes[0].getData();
    }
    public short[][] getData(int CubeId) {
        return m_VoxelCubes[CubeId].getData();
    }

    public double[] getCubicalHU(Point3d corner, Vector3d wDir, Vector3d hDir, Vector3d dDir, double width, double height, double depth, boolean spherical) {
        return m_VoxelCubes[0].getCubicalHU(corner, wDir, hDir, dDir, width, height, depth, spherical);
    }
    // Pseudocolor maps for the compare module
    private Color[] m_ComparePseudoColors = PseudoColors.getDefaultPseudoColors(1);
    private Point2D[] m_ComparePseudoPoints = PseudoColors.getDefaultPseudoPointsFor3D();

    public Color[] getComparePseudoColors() {
        return m_ComparePseudoColors;
    }

    public Point2D[] getComparePseudoPoints() {
        return m_ComparePseudoPoints;
    }

    public void setComparePseudoColors(Color[] colors) {
        m_ComparePseudoColors = colors;
    }

    public void setComparePseudoPoints(Point2D[] points) {
        m_ComparePseudoPoints = points;
    }

    /**
     * For a loaded master image the soft tissue overlay is fetched or created before event id 2 is
     * fired, so listeners can read it.
     */
    public void openImage() {
        if (imageAvailable()) {
            setSoftTissueOverlay(0);
        }
        fireImageChangeEvent(2);
    }

    public void fireOpenSurfaceImageEvent() {
        fireImageChangeEvent(19);
    }

    /**
     * Only cube 0 gets a soft tissue overlay; the event carries the cube id.
     */
    public void openImage(int cubeId) {
        if (cubeId == 0 && imageAvailable(0)) {
            setSoftTissueOverlay(cubeId);
        }
        fireImageChangeEvent(2, cubeId);
    }

    public void pseudoColorsChanged(int cubeId){
        fireImageChangeEvent(18, cubeId);
    }

    public void viewsChanged(int cubeId) {
        fireImageChangeEvent(1, cubeId);
    }

    /**
     * Clearing cube 0 first re-saves and forgets the soft tissue overlays, then fires event id 3
     * for the cube.
     */
    public void clearImage(int cubeId) {
        if (cubeId == 0) {
            setSoftTissueOverlay(-1);
        }
        fireImageChangeEvent(3, cubeId);
    }

    public void clearSurfaceImages() {
        fireImageChangeEvent(20);
    }

    public void storeCurrentView() {
        fireImageChangeEvent(4);
    }

    public void resetCursor() {
        fireImageChangeEvent(5);
    }

    public boolean isModuleOrFeatureLicensed(int featureCode) {
        return m_Module.isModuleOrFeatureLicensed(featureCode);
    }

    public void setLocalSettingValue(int key, int value) {
        this.m_SettingsDelegator.setLocalSettingValue(key, value);
    }

    public int getLocalSettingsValue(int key, int defaultVal) {
        return this.m_SettingsDelegator.getLocalSettingsValue(key, defaultVal);
    }
    public int getLocalSettingsValue(int key) {
        return this.m_SettingsDelegator.getIntVal(key);
    }

    public void setLocalSettingValue(int key, double value) {
        this.m_SettingsDelegator.setLocalSettingValue(key, value);
    }

    public double getLocalSettingsValue(int key, double defaultVal) {
        return this.m_SettingsDelegator.getLocalSettingsValue(key, defaultVal);
    }

    public void setLocalSettingValue(int key, String value) {
        this.m_SettingsDelegator.setLocalSettingValue(key, value);
    }

    public String getLocalSettingsValue(int key, String defaultVal) {
        return this.m_SettingsDelegator.getLocalSettingsValue(key, defaultVal);
    }

    /**
     * Read from local setting 507 with a default of 3.0; the following getters work the same with
     * keys 508 to 510 and their own defaults.
     */
    public double getSafetyDistanceImplantToImplant(){
        double value = this.m_SettingsDelegator.getLocalSettingsValue(507, 3.0);


        return value;
    }
    public double getSafetyDistanceImplantToNerve(){
        double value = this.m_SettingsDelegator.getLocalSettingsValue(508, 2.0);

        return value;
    }
    public double getImplantExtensionLength(){
        double value = this.m_SettingsDelegator.getLocalSettingsValue(509, 25.0);

        return value;
    }
    public double getImplantExtensionDiameter(){
        double value = this.m_SettingsDelegator.getLocalSettingsValue(510, 2.0);

        return value;
    }
    /**
     * The setting holds a packed RGB int, with red as the default.
     */
    public Color getDefaultNerveColor() {
        return new Color(this.m_SettingsDelegator.getLocalSettingsValue(511, Color.RED.getRGB()));
    }

    @Override
    public Color getDefaultImplantColor() {
        return new Color(this.m_SettingsDelegator.getLocalSettingsValue(512, Color.BLUE.getRGB()));
    }

    public void setDefaultLibraryImplant(int externalId) {
        this.m_SettingsDelegator.setLocalSettingValue(514, externalId);
    }

    /**
     * The global setting 180, default 4095, is the fallback for local setting 381.
     */
    public int getDefaultWindow() {
        int globalWindow = RxSettings.getGN(180, 4095);
        int window = this.m_SettingsDelegator.getLocalSettingsValue(381, globalWindow);
        return window;
    }

    /**
     * The global setting 181 is inverted as 4096 minus its value before serving as the fallback
     * for local setting 382. Example: a global 1000 gives 3096, and the default 2048 stays 2048.
     */
    public int getDefaultLevel() {
        int globalLevel = 4096 - RxSettings.getGN(181, 2048);
        int level = this.m_SettingsDelegator.getLocalSettingsValue(382, globalLevel);
        return level;
    }

    public int getDefaultSharpen() {
        int sharpen = this.m_SettingsDelegator.getLocalSettingsValue(383, 0);
        return sharpen;
    }


    /**
     * The quality comes from local setting 13 when a module is set and is 1 otherwise. A quality
     * of 2 is lowered to 1 when the larger of X and Y exceeds 512.
     */
    public int getTextureQuality(){
        int w = this.getSizeX();
        int z = this.getSizeY();
        double m = Math.max(w,z);
        int tq = 1;
        if(m_Module!=null){
            tq = CLocalSettings.getIntVal(13);
        }else if(m_Module==null || m_Module instanceof Img3DViewerModule){
                tq = 1;
        }
        if(m > 512 && tq==2){
            RxLogWriter.LOG.debug("High quality not supported for volumes of size over 512 in texture rendering!");
            tq =1;
        }
        return tq;
    }
    /**
     * Chooses a reduction factor from the larger of the X and Y sizes and the texture quality;
     * higher quality allows larger sizes before reducing. Example: 600 at quality 1 gives 3, at
     * quality 2 gives 2, at quality 0 gives 5. Other quality values give 1.
     */
    public int getRendererFactor(){
        int w = this.getSizeX();
        int z = this.getSizeY();
        double m = Math.max(w,z);
        int tq = this.getTextureQuality();
        int factor = 1;
        if(tq==2){
           factor = 1;
           if(m>512){
               factor = 2;
           }
           if(m>1024){
               factor = 3;
           }
           if(m>1536){
               factor = 4;
           }
        }
        if(tq==1){
           factor = 1;
           if(m>256){
               factor = 2;
           }
           if(m>512){
               factor = 3;
           }
           if(m>768){
               factor = 4;
           }
        }
        if(tq==0){
           factor = 1;
           if(m>128){
               factor = 2;
           }
           if(m>256){
               factor = 3;
           }
           if(m>384){
               factor = 4;
           }
           if(m>512){
               factor = 5;
           }
        }
        return factor;
    }

    /**
     * Each view key has its own setting with a default of 50. PAR and PAL share one setting and CR
     * and CL another, and unknown keys give 50.
     */
    public int getDefaultDistanceValue(String moduleKey) {
        if (moduleKey.equals("X")) {
            return this.m_SettingsDelegator.getLocalSettingsValue(353, 50);
        } else if (moduleKey.equals("Y")) {
            return this.m_SettingsDelegator.getLocalSettingsValue(354, 50);
        } else if (moduleKey.equals("Z")) {
            return this.m_SettingsDelegator.getLocalSettingsValue(355, 50);
        } else if (moduleKey.equals("PA")) {
            return this.m_SettingsDelegator.getLocalSettingsValue(356, 50);
        } else if (moduleKey.equals("PS")) {
            return this.m_SettingsDelegator.getLocalSettingsValue(357, 50);
        } else if (moduleKey.equals("PP")) {
            return this.m_SettingsDelegator.getLocalSettingsValue(358, 50);
        } else if (moduleKey.equals("CA")) {
            return this.m_SettingsDelegator.getLocalSettingsValue(359, 50);
        } else if (moduleKey.equals("CP")) {
            return this.m_SettingsDelegator.getLocalSettingsValue(360, 50);
        } else if (moduleKey.equals("CC")) {
            return this.m_SettingsDelegator.getLocalSettingsValue(361, 50);

        } else if (moduleKey.equals("PAR")) {
            return this.m_SettingsDelegator.getLocalSettingsValue(365, 50);
        } else if (moduleKey.equals("CR")) {
            return this.m_SettingsDelegator.getLocalSettingsValue(366, 50);

        } else if (moduleKey.equals("PAL")) {
            return this.m_SettingsDelegator.getLocalSettingsValue(365, 50);
        } else if (moduleKey.equals("CL")) {
            return this.m_SettingsDelegator.getLocalSettingsValue(366, 50);

        }

        return 50;
    }

    /**
     * Only PAR and CR are written among the paired keys; PAL and CL read the same settings and so
     * follow them.
     */
    public void setDefaultDistanceValue(String moduleKey, int value) {
        if (moduleKey.equals("X")) {
            this.m_SettingsDelegator.setLocalSettingValue(353, value);
        } else if (moduleKey.equals("Y")) {
            this.m_SettingsDelegator.setLocalSettingValue(354, value);
        } else if (moduleKey.equals("Z")) {
            this.m_SettingsDelegator.setLocalSettingValue(355, value);
        } else if (moduleKey.equals("PA")) {
            this.m_SettingsDelegator.setLocalSettingValue(356, value);
        } else if (moduleKey.equals("PS")) {
            this.m_SettingsDelegator.setLocalSettingValue(357, value);
        } else if (moduleKey.equals("PP")) {
            this.m_SettingsDelegator.setLocalSettingValue(358, value);
        } else if (moduleKey.equals("CA")) {
            this.m_SettingsDelegator.setLocalSettingValue(359, value);
        } else if (moduleKey.equals("CP")) {
            this.m_SettingsDelegator.setLocalSettingValue(360, value);
        } else if (moduleKey.equals("CC")) {
            this.m_SettingsDelegator.setLocalSettingValue(361, value);

        } else if (moduleKey.equals("PAR")) {
            this.m_SettingsDelegator.setLocalSettingValue(365, value);
        } else if (moduleKey.equals("CR")) {
            this.m_SettingsDelegator.setLocalSettingValue(366, value);

        }
    }

    /**
     * Mostly 6 by default, with 100 for PP and CP and 9 for CC and the PAR, PAL, CR and CL pairs.
     * Unknown keys give 6.
     */
    public int getDefaultThicknessValue(String moduleKey) {
        if (moduleKey.equals("X")) {
            return this.m_SettingsDelegator.getLocalSettingsValue(344, 6);
        } else if (moduleKey.equals("Y")) {
            return this.m_SettingsDelegator.getLocalSettingsValue(345, 6);
        } else if (moduleKey.equals("Z")) {
            return this.m_SettingsDelegator.getLocalSettingsValue(346, 6);
        } else if (moduleKey.equals("PA")) {
            return this.m_SettingsDelegator.getLocalSettingsValue(347, 6);
        } else if (moduleKey.equals("PS")) {
            return this.m_SettingsDelegator.getLocalSettingsValue(348, 6);
        } else if (moduleKey.equals("PP")) {
            return this.m_SettingsDelegator.getLocalSettingsValue(349, 100);
        } else if (moduleKey.equals("CA")) {
            return this.m_SettingsDelegator.getLocalSettingsValue(350, 6);
        } else if (moduleKey.equals("CP")) {
            return this.m_SettingsDelegator.getLocalSettingsValue(351, 100);
        } else if (moduleKey.equals("CC")) {
            return this.m_SettingsDelegator.getLocalSettingsValue(352, 9);

        } else if (moduleKey.equals("PAR")) {
            return this.m_SettingsDelegator.getLocalSettingsValue(363, 9);
        } else if (moduleKey.equals("CR")) {
            return this.m_SettingsDelegator.getLocalSettingsValue(364, 9);

        } else if (moduleKey.equals("PAL")) {
            return this.m_SettingsDelegator.getLocalSettingsValue(363, 9);
        } else if (moduleKey.equals("CL")) {
            return this.m_SettingsDelegator.getLocalSettingsValue(364, 9);

        } else if (moduleKey.equals("TA")) {
            return this.m_SettingsDelegator.getLocalSettingsValue(369, 6);

        }
        return 6;
    }

    public void setDefaultThicknessValue(String moduleKey, int value) {
        if (moduleKey.equals("X")) {
            this.m_SettingsDelegator.setLocalSettingValue(344, value);
        } else if (moduleKey.equals("Y")) {
            this.m_SettingsDelegator.setLocalSettingValue(345, value);
        } else if (moduleKey.equals("Z")) {
            this.m_SettingsDelegator.setLocalSettingValue(346, value);
        } else if (moduleKey.equals("PA")) {
            this.m_SettingsDelegator.setLocalSettingValue(347, value);
        } else if (moduleKey.equals("PS")) {
            this.m_SettingsDelegator.setLocalSettingValue(348, value);
        } else if (moduleKey.equals("PP")) {
            this.m_SettingsDelegator.setLocalSettingValue(349, value);
        } else if (moduleKey.equals("CA")) {
            this.m_SettingsDelegator.setLocalSettingValue(350, value);
        } else if (moduleKey.equals("CP")) {
            this.m_SettingsDelegator.setLocalSettingValue(351, value);
        } else if (moduleKey.equals("CC")) {
            this.m_SettingsDelegator.setLocalSettingValue(352, value);
        } else if (moduleKey.equals("PAR")) {
            this.m_SettingsDelegator.setLocalSettingValue(363, value);
        } else if (moduleKey.equals("CR")) {
            this.m_SettingsDelegator.setLocalSettingValue(364, value);

        } else if (moduleKey.equals("TA")) {
            this.m_SettingsDelegator.setLocalSettingValue(369, value);

        }

    }

    /**
     * Only CC, PAR and CR have settings; any other key gives 160.
     */
    public int getDefaultWidthValue(String moduleKey) {
        if (moduleKey.equals("CC")) {
            return this.m_SettingsDelegator.getLocalSettingsValue(362, 200);
        } else if (moduleKey.equals("PAR")) {
            return this.m_SettingsDelegator.getLocalSettingsValue(367, 240);
        } else if (moduleKey.equals("CR")) {
            return this.m_SettingsDelegator.getLocalSettingsValue(368, 240);

        }
        return 160;
    }

    public void setDefaultWidthValue(String moduleKey, int value) {
        if (moduleKey.equals("CC")) {
            this.m_SettingsDelegator.setLocalSettingValue(362, value);
        } else if (moduleKey.equals("PAR")) {
            this.m_SettingsDelegator.setLocalSettingValue(367, value);
        } else if (moduleKey.equals("CR")) {
            this.m_SettingsDelegator.setLocalSettingValue(368, value);
        }
    }

    /**
     * The grid is stored as "(rows,columns)". Splitting on spaces, commas and brackets leaves an
     * empty first token, so tokens 1 and 2 hold the numbers. Example: "(1,5)" gives [5, 1] as
     * columns then rows. Unknown keys or unparsable text give [1, 1].
     */
    public int[] getDefaultGridSize(String moduleKey) {
        String str;
        int[] dimensions = new int[2];
        if (moduleKey.equals("X")) {
            str = this.m_SettingsDelegator.getLocalSettingsValue(370, "(1,1)");
        } else if (moduleKey.equals("Y")) {
            str = this.m_SettingsDelegator.getLocalSettingsValue(371, "(1,1)");
        } else if (moduleKey.equals("Z")) {
            str = this.m_SettingsDelegator.getLocalSettingsValue(372, "(1,1)");
        } else if (moduleKey.equals("PA")) {
            str = this.m_SettingsDelegator.getLocalSettingsValue(373, "(1,1)");
        } else if (moduleKey.equals("PS")) {
            str = this.m_SettingsDelegator.getLocalSettingsValue(374, "(1,1)");
        } else if (moduleKey.equals("PP")) {
            str = this.m_SettingsDelegator.getLocalSettingsValue(375, "(1,1)");
        } else if (moduleKey.equals("CA")) {
            str = this.m_SettingsDelegator.getLocalSettingsValue(376, "(1,1)");
        } else if (moduleKey.equals("CP")) {
            str = this.m_SettingsDelegator.getLocalSettingsValue(377, "(1,1)");
        } else if (moduleKey.equals("CC")) {
            str = this.m_SettingsDelegator.getLocalSettingsValue(378, "(1,5)");
        } else if (moduleKey.equals("PAR") || moduleKey.equals("PAL")) {
            str = this.m_SettingsDelegator.getLocalSettingsValue(380, "(1,2)");
        } else if (moduleKey.equals("CR") || moduleKey.equals("CL")) {
            str = this.m_SettingsDelegator.getLocalSettingsValue(379, "(2,2)");
        } else {
            dimensions[0] = 1;
            dimensions[1] = 1;
            return dimensions;
        }

        try {
            String delims = "[ ,()]+";
            String[] tokens = str.split(delims);
            int y = Integer.parseInt(tokens[1]);
            int x = Integer.parseInt(tokens[2]);
            dimensions[0] = x;
            dimensions[1] = y;
            return dimensions;
        } catch (Exception e) {
            dimensions[0] = 1;
            dimensions[1] = 1;
            return dimensions;
        }
    }

    /**
     * Written in the same "(y,x)" order that getDefaultGridSize parses, so a write followed by a
     * read returns x and y unchanged.
     */
    public void setDefaultGridSize(String moduleKey, int x, int y) {
        String value = "(" + y + "," + x + ")";
        if (moduleKey.equals("X")) {
            this.m_SettingsDelegator.setLocalSettingValue(370, value);
        } else if (moduleKey.equals("Y")) {
            this.m_SettingsDelegator.setLocalSettingValue(371, value);
        } else if (moduleKey.equals("Z")) {
            this.m_SettingsDelegator.setLocalSettingValue(372, value);
        } else if (moduleKey.equals("PA")) {
            this.m_SettingsDelegator.setLocalSettingValue(373, value);
        } else if (moduleKey.equals("PS")) {
            this.m_SettingsDelegator.setLocalSettingValue(374, value);
        } else if (moduleKey.equals("PP")) {
            this.m_SettingsDelegator.setLocalSettingValue(375, value);
        } else if (moduleKey.equals("CA")) {
            this.m_SettingsDelegator.setLocalSettingValue(376, value);
        } else if (moduleKey.equals("CP")) {
            this.m_SettingsDelegator.setLocalSettingValue(377, value);
        } else if (moduleKey.equals("CC")) {
            this.m_SettingsDelegator.setLocalSettingValue(378, value);
        } else if (moduleKey.equals("PAR") || moduleKey.equals("PAL")) {
            this.m_SettingsDelegator.setLocalSettingValue(380, value);
        } else if (moduleKey.equals("CR") || moduleKey.equals("CL")) {
            this.m_SettingsDelegator.setLocalSettingValue(379, value);
        }

    }

    /**
     * Applies the head orientation to the three axes of the first surgery and first ceph
     * orientation, giving each axis its own copy of the matrix, and tells each orientation it
     * turned. Event id 21 is fired even when nothing was applied.
     */
    public void headOrientationChanged(Matrix4d headOrientation, boolean needToUpdateOrientation, boolean resetCenter) {
        if (needToUpdateOrientation && headOrientation != null) {
            if (getSurgeryOrientations()[0] != null) {
                getSurgeryOrientations()[0].setOrientation(new Matrix4d(headOrientation), resetCenter, "SX");
                getSurgeryOrientations()[0].setOrientation(new Matrix4d(headOrientation), resetCenter, "SY");
                getSurgeryOrientations()[0].setOrientation(new Matrix4d(headOrientation), resetCenter, "SZ");
                getSurgeryOrientations()[0].cubeTurned(true);
            }
            if (getCephOrientations()[0] != null) {
                getCephOrientations()[0].setOrientation(new Matrix4d(headOrientation), resetCenter, "CEPHX");
                getCephOrientations()[0].setOrientation(new Matrix4d(headOrientation), resetCenter, "CEPHY");
                getCephOrientations()[0].setOrientation(new Matrix4d(headOrientation), resetCenter, "CEPHZ");
                getCephOrientations()[0].cubeTurned(true);
            }
        }
        fireImageChangeEvent(21);
    }

    /**
     * Passing null with reset requested clears the three axes of both orientations before firing
     * event id 21.
     */
    public void resetHeadOrientation() {
        if (getCephOrientations()[0] != null) {
            getCephOrientations()[0].setOrientation(null, true, "CEPHX");
            getCephOrientations()[0].setOrientation(null, true, "CEPHY");
            getCephOrientations()[0].setOrientation(null, true, "CEPHZ");

            getCephOrientations()[0].cubeTurned(true);
        }
        if (getSurgeryOrientations()[0] != null) {
            getSurgeryOrientations()[0].setOrientation(null, true, "SX");
            getSurgeryOrientations()[0].setOrientation(null, true, "SY");
            getSurgeryOrientations()[0].setOrientation(null, true, "SZ");

            getSurgeryOrientations()[0].cubeTurned(true);
        }
        fireImageChangeEvent(21);
    }

    public void mandibleRotationAxisChanged() {
        fireImageChangeEvent(23);
    }

    /**
     * Ignores a listener that is already registered. After adding, if the listener registered just
     * before is a VoxelCubeUI, the last two pairs are swapped so that VoxelCubeUI stays last and
     * is notified after the newcomer. The swap works because getListenerList returns the list's
     * own array.
     */
    public void addImageChangeListener(ImageChangeListener mcl) {
        Object[] listeners = m_EventListeners.getListenerList();
        for (Object o : listeners) {
            if (o.equals(mcl)) {
                RxLogWriter.LOG.debug("ActionController:addModeChangeListener:already a listener:" + mcl.getClass().getName());
                return;
            }
        }

        this.m_EventListeners.add(ImageChangeListener.class, mcl);
        listeners = m_EventListeners.getListenerList();
        if (listeners.length >= 4 && listeners[listeners.length - 1 - 2] instanceof VoxelCubeUI) {
            Collections.swap(Arrays.asList(listeners), listeners.length - 1, listeners.length - 3);
            Collections.swap(Arrays.asList(listeners), listeners.length - 2, listeners.length - 4);
        }

    }

    public void removeImageChangeListener(ImageChangeListener mcl) {
        this.m_EventListeners.remove(ImageChangeListener.class, mcl);
    }

    protected void fireImageChangeEvent(int id) {
        try {
            ImageChangeEvent fce = new ImageChangeEvent(this, id);
            Object[] listeners = this.m_EventListeners.getListenerList();
            // Listeners are notified in array order, first added first, which is what keeps a
            // VoxelCubeUI placed last. A Throwable from any listener is logged and ends the
            // dispatch.
            for (int i = 0; i <= listeners.length - 2; i += 2) {
                if (listeners[i] == ImageChangeListener.class) {
                    ((ImageChangeListener) listeners[i + 1]).imageChangePerformed(fce);
                }
            }
        } catch (Throwable e) {
            RxLogWriter.LOG.catching(e);
        }
    }

    protected void fireImageChangeEvent(int id, int cubeId) {
        try {
            ImageChangeEvent fce = new ImageChangeEvent(this, id, cubeId);
            Object[] listeners = this.m_EventListeners.getListenerList();
            // Each listener is called in its own try block, so an exception in one is logged and
            // the remaining listeners are still notified.
            for (int i = 0; i <= listeners.length - 2; i += 2) {
                if (listeners[i] == ImageChangeListener.class) {
                    try{
                        ((ImageChangeListener) listeners[i + 1]).imageChangePerformed(fce);
                    } catch (Exception e1) {
                        RxLogWriter.LOG.error(e1);
                        RxLogWriter.LOG.error("ImageController fire event error: " + e1.getMessage());
                    }
                }
            }
        } catch (Throwable e) {
            RxLogWriter.LOG.catching(e);
        }
    }

    /**
     * Returns identity when the model has no overlay. Surface-model overlays get no offset.
     * Otherwise, unless the owner image has attribute 307, each axis is shifted by half the CBCT
     * depth, frames times pixel size, read from the raw image or attribute 142. Example: 400
     * frames at 0.2 give 40.
     */
    public static Transform3D getProfaceToCbctTransform(SurfaceModel profaceModel, CImage cbct){
        Overlay overlay = profaceModel.getOverlay();
        Transform3D tfx = new Transform3D();
        if (overlay == null) {
            tfx.setIdentity();
            return tfx;
        }
        double offset = 0;
        if (overlay.getType() == OVERLAY_TYPE_SURFACE_MODEL) {
            offset = 0;
        } else if (profaceModel.getOwnerCImage().getAttrib(307) == null) {
            if (cbct.getRawImage() != null) {
                offset = 0.5 * cbct.getRawImage().getNumFrames() * cbct.getPixelSize_mm();
            } else if (cbct.getAttrib(142) != null) {
                offset = 0.5 * cbct.getAttrib(142).getIntValue() * cbct.getPixelSize_mm();
            }
        }
        // setEuler resets the translation part, so it must run before setTranslation. The
        // rotations are read as radians about X, then Y, then Z.
        tfx.setEuler(new Vector3d(overlay.getRotX(), overlay.getRotY(), overlay.getRotZ()));
        tfx.setTranslation(new Vector3d(overlay.getX() + offset, overlay.getY() + offset, overlay.getZ() + offset));
        return tfx;
    }

    /**
     * Looks through the surface's type 10 groups for its element with a positive matrix ID and
     * loads that matrix from the server, returning it as a Matrix4f or null. The break leaves only
     * the element loop, so a match in a later group replaces an earlier one. Server errors are
     * rethrown as RuntimeException.
     */
    public Matrix4f getTransformationMatrixForSurfaceModel(int surfaceID) {
        RxMatrix4d matrixToUse = null;
        try {
            LinkedList<CImageGroup> groups = this.m_ImagingProxy.getImageGroups(surfaceID);
            if (groups == null || groups.isEmpty()) {
                return null;
            }
            for (CImageGroup group : groups) {
                if (group.getGroupType() != 10) {
                    continue;
                }
                LinkedList<ImageGroupElem> elements = group.getGroupElements();
                for (ImageGroupElem e : elements) {
                    if (e.getImageID() == surfaceID && e.getMatrixID() > 0) {
                        RxMatrix4d matrix = new RxMatrix4d();
                        matrix.setMatrixID(e.getMatrixID());
                        LinkedList<RxMatrix4d> matrixList = this.m_ImagingProxy.selectMatrix(matrix);
                        if (matrixList != null && !matrixList.isEmpty()) {
                            matrixToUse = matrixList.getFirst();
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        if (matrixToUse != null){
            return new Matrix4f(new CRxMatrix4d(matrixToUse).getMatrix());
        }else{
            return null;
        }
    }
}
