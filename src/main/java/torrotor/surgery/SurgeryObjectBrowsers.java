/*
 * Gathers operation-step images from the surgery's root bone segment and hands them to an
 * operation-step object-browser group, which this class also creates and exposes. The constructor
 * caches the image controller and imaging proxy from the module. createOperationStepObjGroup must
 * run before updateOperationStepObjectBrowser or untoggleOperationStepElements, since both act on
 * the group it stores.
 */
package torrotor.surgery;

import java.util.HashMap;
import java.util.LinkedList;

import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;

import ralradex.tools.RxLogWriter;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CBoneSegment;
import sellemex.types.CImage;
import sellemex.types.CImageGroup;
import sellemex.melmetra.ImageInfo;

public class SurgeryObjectBrowsers {

    private SurgeryUI ui_;
    private Img3DModule m_Img3DModule;
    private ActionController m_Controller;
    private ImageController m_ImageController;
    private IImagingProxy m_ImagingProxy;
    private SurgeryContainer m_surgeryContainer;
    /**
     * Stays null until createOperationStepObjGroup runs, and each later call replaces it with a
     * new group.
     */
    private OperationStepObjectBrowserGroup m_OperationStepObjGrp;

    public SurgeryObjectBrowsers(SurgeryUI ui, SurgeryContainer surgeryContainer, Img3DModule img3DModule, ActionController controller) {
        this.ui_ = ui;
        this.m_Img3DModule = img3DModule;
        this.m_Controller = controller;
        m_ImageController = m_Img3DModule.getImageController();
        // Fetched once here, so later updates always query through this same proxy.
        m_ImagingProxy = m_ImageController.getImagingProxy();
        
        this.m_surgeryContainer = surgeryContainer;        
    }
    
    public OperationStepObjectBrowserGroup getOperationStepObjectBrowser() {
        return m_OperationStepObjGrp;
    }
    
    public OperationStepObjectBrowserGroup createOperationStepObjGroup(int controlElementWidth) {
        m_OperationStepObjGrp = new OperationStepObjectBrowserGroup(m_Controller, ui_, ui_.getUIKey(), controlElementWidth, true);
        return m_OperationStepObjGrp;
    }
    
    
    /**
     * Rebuilds the browser's step list from scratch on every call. Any exception, including one
     * from a group not yet created, is logged and swallowed.
     */
    public void updateOperationStepObjectBrowser(boolean rotationAxisEnabled) {
        try {
            CBoneSegment rootSegment = m_surgeryContainer.getRootSegment();

            LinkedList<CImageGroup> rootOpStepGroups = rootSegment.getImageGroupsByType(3); 
            
            HashMap<Integer,CImage> operationStepImages = new HashMap<>();
            for (CImageGroup rootOpStepGroup : rootOpStepGroups) {
                // Groups whose status is not 1 add nothing.
                if (rootOpStepGroup.getGroup().getStatus() != 1) continue;
                
                int[] subImageIds = rootOpStepGroup.getSubImageIds();

                // Only the first sub-image ID is used; an empty array throws and ends the whole
                // update.
                int opStepImageId = subImageIds[0];
                ImageInfo imInfoProto = new ImageInfo();
                imInfoProto.setPatientID(m_Img3DModule.getVolumeImagingServices().getPatient().getPersonID());
                imInfoProto.setImageID(opStepImageId);

                LinkedList<ImageInfo> imageInfos = m_ImagingProxy.selectImageInfo(imInfoProto);
                for (ImageInfo imInfo : imageInfos) {
                    CImage cim = m_ImagingProxy.getCImage(imInfo, false, false);
                    if (cim.getIntAttrib(1802) != 1) continue;

                    if (cim.getAttrib(1803) != null) {
                        // Keyed by image ID, so if the same ID is read twice, the later image
                        // wins.
                        operationStepImages.put(cim.getImageID(), cim);
                    }
                    
                }
            }
            
            //update the object browser
            m_OperationStepObjGrp.updateOperationSteps(operationStepImages, rotationAxisEnabled);        
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        }
    } 
    
    
    public void untoggleOperationStepElements() {
        // Unlike the update, nothing catches an exception here, so the group must already exist.
        m_OperationStepObjGrp.untoggleElements();
    }
    
}
