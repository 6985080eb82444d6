/*
 * Serves the imaging server interface IImagingProxy from local viewer data, so code written
 * against a remote imaging proxy can run on one ViewerData instance. Each call takes one of three
 * paths. Some are forwarded to ViewerData: image infos, CImage loading and updates, image-specific
 * binary files, implants, abutments, overlays and surface overlays. Some throw
 * UnsupportedOperationException. The rest return a fixed value such as null, zero, a new empty
 * list or their own argument. When RxViewer.isDebug() is true, most methods log their name, and
 * the throwing ones also record a stack trace through debug() before they throw. The only state is
 * the ViewerData reference, which the constructor sets once.
 */
package telravex.proxy;

import static ralradex.tools.RxLogWriter.LOG;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedList;

import telravex.model.ViewerData;
import telravex.ui.RxViewer;

import ralradex.stream.IOutputProxy;
import ralradex.stream.SerializableRmiInputStream;
import ralradex.tools.FileTools;
import ralradex.tools.PermissionException;
import ralradex.types.CCertificate;
import ralradex.types.QRQueryIdentifierDataSet;

import sellemex.iserver.IImagingProxy;
import sellemex.iserver.RDSRStatus;
import sellemex.types.CDicomActivity;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CImageGroup;
import sellemex.types.CImagingPlan;
import sellemex.types.CImplant;
import sellemex.types.CImplantLib;
import sellemex.types.CLogEntry;
import sellemex.types.CSleeveLib;
import sellemex.types.CStudy;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.CTemplate;
import sellemex.types.CView3d;
import sellemex.types.Record;
import sellemex.types.TransferImage;
import sellemex.melmetra.AbutmentLib;
import sellemex.melmetra.Annotation;
import sellemex.melmetra.DicomAe;
import sellemex.melmetra.ImageAttrib;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.ImageOperation;
import sellemex.melmetra.ImageParam;
import sellemex.melmetra.ImagingPlan;
import sellemex.melmetra.Implant;
import sellemex.melmetra.ImplantLib;
import sellemex.melmetra.Overlay;
import sellemex.melmetra.PlanImage;
import sellemex.melmetra.RxMatrix4d;
import sellemex.melmetra.Study;
import sellemex.melmetra.StudyImage;
import sellemex.melmetra.SurfaceOverlay;
import sellemex.melmetra.Template;
import sellemex.melmetra.View3d;

import zendania.iserver.IServerNotificationNotify;

import solmetra.types.CPatient;
import solmetra.melmetra.WorklistEntry;

/**
 * Adapter that answers IImagingProxy calls from in-memory viewer data rather than a server, so it
 * can be passed wherever an IImagingProxy is expected.
 */
public class ImagingProxyAdapter implements IImagingProxy
{
    
    /**
     * Backing store for every forwarded call. It is assigned only in the constructor, so all calls
     * through one adapter read and write the same ViewerData. Nothing checks it for null, so a
     * null value fails with NullPointerException only when a forwarding method runs.
     */
    private ViewerData m_ViewerData;
    
    /**
     * Keeps the given reference as it is; later changes made through ViewerData by other holders
     * of that object are seen by this adapter too.
     */
    public ImagingProxyAdapter(final ViewerData viewerData)
    {
        this.m_ViewerData = viewerData;
    }
    
    // Logs the current call stack
    private void debug()
    {
        // Throwing and catching at once yields an exception whose stack trace begins here, so the
        // log shows which caller reached a method this adapter does not support.
        try
        {
            throw new Exception("debug");
        } catch (final Exception e)
        {
            // The exception is handed to LOG and then dropped, so debug() always returns normally
            // and never stops its caller.
            LOG.catching(e);
        }
    }
    
    @Override
    public boolean isAlive() throws RemoteException
    {
        // Always reports the proxy as reachable; no connection is checked.
        return true;
    }
    
    @Override
    public String getImagePath(final ImageInfo i) throws RemoteException, Exception
    {
        // Logging and the stack trace happen only in debug mode, but the exception below is thrown
        // in either mode.
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: getImagePath");
            debug();
        }
        // Throws for every ImageInfo, including null, so no file path is ever handed out by this
        // adapter.
        throw new UnsupportedOperationException();
    }
    
    @Override
    public CImage getPreviewCImage(final CImage cimage, final int frame) throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: getPreviewCImage");
            debug();
        }
        // Frame previews are never produced here; the frame number is not looked at before the
        // throw.
        throw new UnsupportedOperationException();
    }
    
    @Override
    public LinkedList<ImageInfo> getImageInfos(final ImageInfo imageInfo) throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: getImageInfos");
        }
        // Answered by ViewerData with the ImageInfo passed on unchanged as the query; unlike the
        // throwing methods, no stack trace is logged even in debug mode.
        return m_ViewerData.getImageInfos(imageInfo);
    }
    
    @Override
    public LinkedList<ImageInfo> getDeletedImages(final boolean inactivated) throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: getDeletedImages");
            debug();
        }
        // There is no deleted-image listing, whatever the inactivated flag says; the call always
        // throws.
        throw new UnsupportedOperationException();
    }
    
    @Override
    public LinkedList<CImage> getCImagesForImageInfos(final LinkedList<ImageInfo> imageInfos)
            throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: getCImagesForImageInfos");
            debug();
        }
        // Batch conversion is not offered; getCImage below turns one ImageInfo into a CImage at a
        // time through ViewerData.
        throw new UnsupportedOperationException();
    }
    
    @Override
    public int getImageCount(final ImageInfo imageInfo, final boolean includeArchived, final boolean countStackAsOne)
            throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: getImageCount");
            debug();
        }
        // Throws for every flag combination; a count can be taken from the list that getImageInfos
        // returns instead.
        throw new UnsupportedOperationException();
    }
    
    @Override
    public int getActiveImageInfoCount() throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: getActiveImageCount");
            debug();
        }
        throw new UnsupportedOperationException();
    }
    
    @Override
    public int getCImageProgress(final int imageid) throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: getCImageProgress");
            debug();
        }
        // Reports 100 for any image id, even an unknown one, so callers that poll progress see
        // every image as fully loaded on the first poll.
        return 100;
    }
    
    @Override
    public CImage getCImage(final ImageInfo imageInfo, final boolean getPixels, final boolean getThumbnail)
            throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: getCImage");
        }
        // Passes this adapter to ViewerData along with the request, so ViewerData holds a proxy
        // reference while it builds the CImage; the getPixels and getThumbnail flags are forwarded
        // unchanged.
        return m_ViewerData.getCImage(this, imageInfo, getPixels, getThumbnail);
    }
    

    /**
     * The three byte-array helpers here (read, convert and crop) all throw, so no image decoding
     * or cropping ever happens in this adapter.
     */
    @Override
    public TransferImage readAsTransferImage(final byte[] arrImage, final String strFormat)
            throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: readAsTransferImage");
            debug();
        }
        throw new UnsupportedOperationException();
    }
    
    @Override
    public byte[] getAsByteArray(final TransferImage image, final String strFormat)
            throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: getAsByteArray");
            debug();
        }
        throw new UnsupportedOperationException();
    }
    
    @Override
    public byte[] cropImage(final byte[] arrImage, final String strFormat, final int x1, final int y1, final int x2, final int y2)
            throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: cropImage");
            debug();
        }
        // The crop rectangle is not checked before the throw, so even an empty rectangle with x1
        // equal to x2 ends the same way.
        throw new UnsupportedOperationException();
    }
    
    @Override
    public ImageAttrib saveImageSpecificBinaryFile(final int userID, final CImage cimage, final int attribType, final byte[] fileBytes)
            throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: saveImageSpecificBinaryFile");
            debug();
        }
        // The userID argument is dropped, and the file is keyed by the image id from cimage plus
        // attribType. cimage must not be null, or getImageID throws NullPointerException. This
        // forwarding method also logs a stack trace in debug mode.
        return m_ViewerData.saveImageSpecificBinaryFile(cimage.getImageID(), attribType, fileBytes);
    }
    
    @Override
    public byte[] getBinaryFile(final String filepath) throws RemoteException, Exception
    {
        // Reads the path straight from this machine's file system through FileTools, not from
        // ViewerData, and does no debug logging.
        return FileTools.readAsBytes(filepath);
    }
    
    @Override
    public String saveBinaryFile(final CImage cimage, final String fileId, final byte[] fileBytes, final String postfix)
            throws Exception
    {
        // Stores nothing, and all four arguments are ignored; copyBinaryFile below returns null
        // instead.
        return "";
    }
    
    @Override
    public byte[] getImageSpecificBinaryFile(final CImage cimage, final int attribType)
            throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: getImageSpecificBinaryFile");
            debug();
        }
        // Looks up by the same image id and attribType pair that saveImageSpecificBinaryFile
        // stores under; cimage must not be null.
        return m_ViewerData.getImageSpecificBinaryFile(cimage.getImageID(), attribType);
    }
    
    @Override
    public void deleteImageSpecificBinaryFile(final CImage cimage, final int attribType)
            throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: deleteImageSpecificBinaryFile");
            debug();
        }
        // Uses the same image id and attribType key as the save and get calls above, so a delete
        // here matches what they handled.
        m_ViewerData.deleteImageSpecificBinaryFile(cimage.getImageID(), attribType);
    }
    
    @Override
    public byte[] getOrigImageData(final CImage cimage) throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: getOrigImageData");
            debug();
        }
        // Original image data is not available in any form: this method and getOrigImage throw,
        // and streamOrigImageData further down returns null.
        throw new UnsupportedOperationException();
    }
    
    @Override
    public TransferImage getOrigImage(final CImage cimage) throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: getOrigImage");
            debug();
        }
        throw new UnsupportedOperationException();
    }
    

    @Override
    public CImage insertImage(final CPatient cpatient, final CStudy cstudy, final CImage cimage, final TransferImage im,
            final byte[] arrImage, final int clientWsID, final boolean returnData, final boolean notifyListeners,
            final String filePath) throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
            LOG.debug("----------------ImagingProxyAdapter: insertImage()");
        // Only some of the arguments reach ViewerData. The TransferImage, the notifyListeners flag
        // and filePath are dropped, so the stored content comes from arrImage alone, and
        // returnData decides what ViewerData hands back.
        return m_ViewerData.insertImage(cpatient, cstudy, cimage, arrImage, clientWsID, returnData);
    }
    
    @Override
    public CImage insertImageDelayed(final CPatient cpatient, final CStudy cstudy, final CImage cimage, final TransferImage im,
            final byte[] arrImage) throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: insertImageDelayed");
        }
        // Stores nothing and returns null whatever is passed, so callers get no inserted image
        // back.
        return null;
    }
    
    @Override
    public ImageParam updateImageParam(final ImageParam param, final String token) throws RemoteException,
            Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: updateImageParam");
        }
        // The parameter change is not kept, and null comes back in place of the updated
        // ImageParam.
        return null;
    }
    
    @Override
    public CImage updateImage(final CImage cimage, final String token) throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: updateImage");
        }
        // The token is not checked or passed on; the image goes straight to
        // ViewerData.updateImage, and its result is returned.
        return m_ViewerData.updateImage(cimage);
    }
    
    @Override
    public CImage updateImage(final int userId, final CImage cimage, final String token) throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: updateImage");
        }
        // Behaves the same as the token-only overload: userId and token are both ignored, and the
        // same ViewerData call is made.
        return m_ViewerData.updateImage(cimage);
    }
    
    @Override
    public ImageAttrib updateJawTrackingRecord(final ArrayList<Record> records, final int userID, final ImageInfo imageInfo)
            throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: updateJawTrackingRecord");
        }
        // The jaw tracking records are not stored, and null is returned for every input.
        return null;
    }
    
    public ImageInfo updateImageInfo(final ImageInfo oldImageInfo, final ImageInfo newImageInfo)
            throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: updateImageInfo");
            debug();
        }
        // This two-argument form throws. The overload further down that also takes a token returns
        // null and does not throw.
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void deleteImage(final CImage cimage, final String token) throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: deleteImage ");
            debug();
        }
        // Images cannot be deleted through this adapter. deleteImageDataInDB further down has an
        // empty body, so neither delete path changes ViewerData.
        throw new UnsupportedOperationException();
    }
    
    @Override
    public LinkedList<CImageGroup> getImageGroups(final int imageId) throws Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: getImageGroups ");
            debug();
        }
        // Reading image groups throws for any image id, and upsertImageGroup below throws in the
        // same way.
        throw new UnsupportedOperationException();
    }
    
    @Override
    public CImageGroup upsertImageGroup(final CImageGroup imageGroup) throws Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: updateImageGroup ");
            debug();
        }
        throw new UnsupportedOperationException();
    }
    
    @Override
    public CImage replaceThumbnail(final CImage cimage, final String token) throws Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: replaceThumbnail");
        }
        // ViewerData receives the image, and then the same CImage object that came in is returned
        // rather than one read back from storage; the token is ignored.
        m_ViewerData.replaceThumbnail(cimage);
        return cimage;
    }
    
    @Override
    public LinkedList<ImageInfo> selectImageInfo(final ImageInfo info) throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: selectImageInfo ");
            debug();
        }
        // getImageInfos above takes the same kind of ImageInfo query and is forwarded, but this
        // select form always throws.
        throw new UnsupportedOperationException();
    }
    
    @Override
    public LinkedList<ImageAttrib> selectImageAttrib(final ImageAttrib attrib) throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: selectImageAttrib");
        }
        // Returns a new empty list on every call rather than null, so callers can iterate without
        // a null check; the query attribute is ignored.
        return new LinkedList<>();
    }
    
    @Override
    public LinkedList<Annotation> selectAnnotation(final Annotation annotation) throws RemoteException,
            Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: selectAnnotation ");
            debug();
        }
        // Annotation and image operation queries both throw, so no annotation or operation history
        // is available from this adapter.
        throw new UnsupportedOperationException();
    }
    
    @Override
    public LinkedList<ImageOperation> selectImageOperation(final ImageOperation operation) throws RemoteException,
            Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: selectImageOperation ");
            debug();
        }
        throw new UnsupportedOperationException();
    }
    
    @Override
    public ImageAttrib updateImageAttrib(final ImageAttrib oldAttrib, final ImageAttrib newAttrib, final String token)
            throws PermissionException, RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: updateImageAttrib ");
            debug();
        }
        // The three-argument form throws, while the overload that also takes trackChange returns
        // null without throwing.
        throw new UnsupportedOperationException();
    }
    
    @Override
    public boolean isImageArchived(final int imageID) throws RemoteException, Exception
    {
        // Every image id counts as not archived; retrieveImageFromArchive below throws for any
        // input in any case.
        return false;
    }
    
    @Override
    public CImage retrieveImageFromArchive(final CPatient cpatient, final CImage cimage, final byte[] arrImage,
            final boolean returnData) throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: retrieveImageFromArchive");
            debug();
        }
        throw new UnsupportedOperationException();
    }
    
    @Override
    public CView3d insertCView3d(final CView3d view3d) throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: insertCView3d");
            debug();
        }
        // New 3D views cannot be inserted, and getCView3D further down returns null for any view.
        throw new UnsupportedOperationException();
    }
    
    @Override
    public ArrayList<CTemplate> selectCTemplates() throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: selectCTemplates");
            debug();
        }
        // All CTemplate and Template reads and writes in this block throw; only
        // selectTemplate(Template) further down returns null instead.
        throw new UnsupportedOperationException();
    }
    
    @Override
    public CTemplate selectCTemplate(final int templateID) throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: selectCTemplate");
            debug();
        }
        throw new UnsupportedOperationException();
    }
    
    @Override
    public Template selectTemplate(final int templateID) throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: selectTemplate");
            debug();
        }
        throw new UnsupportedOperationException();
    }
    
    @Override
    public CTemplate insertCTemplate(final CTemplate ctemplate, final String token) throws RemoteException,
            Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: insertCTemplate");
            debug();
        }
        throw new UnsupportedOperationException();
    }
    
    @Override
    public CTemplate updateCTemplate(final CTemplate old_ctemplate, final CTemplate new_ctemplate, final String token)
            throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: updateCTemplate");
            debug();
        }
        throw new UnsupportedOperationException();
    }
    
    @Override
    public Study updateStudy(final Study oldStudy, final Study newStudy, final String token) throws RemoteException,
            Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: updateStudy");
            debug();
        }
        // Study updates throw, as do insertStudy, insertStudyImage, updateStudyImage and
        // deleteStudy below, so study contents can be read only through the empty-list queries.
        throw new UnsupportedOperationException();
    }
    
    @Override
    public Template updateTemplate(final Template oldTemplate, final Template newTemplate, final String token)
            throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: updateTemplate");
            debug();
        }
        throw new UnsupportedOperationException();
    }
    
    @Override
    public Template deleteTemplate(final Template template, final String token) throws RemoteException,
            Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: deleteStudy");
            debug();
        }
        throw new UnsupportedOperationException();
    }
    
    @Override
    public LinkedList<StudyImage> selectStudyImages(final StudyImage study) throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: selectCStudies");
        }
        // Returns a new empty list whatever the filter, so every study-image query matches
        // nothing.
        return new LinkedList<StudyImage>();
    }
    
    @Override
    public ArrayList<CStudy> selectCStudies(final Study study) throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: selectCStudies");
        }
        // Like selectStudyImages, this answers with a new empty list, and the Study filter is
        // never read.
        return new ArrayList<CStudy>();
    }
    
    @Override
    public Study insertStudy(final Study study) throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: insertStudy");
            debug();
        }
        throw new UnsupportedOperationException();
    }
    
    @Override
    public StudyImage insertStudyImage(final StudyImage studyImage) throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: insertStudyImage");
            debug();
        }
        throw new UnsupportedOperationException();
    }
    
    @Override
    public StudyImage updateStudyImage(final StudyImage oldStudyImage, final StudyImage newStudyImage)
            throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: updatedStudyImage");
            debug();
        }
        throw new UnsupportedOperationException();
    }
    
    @Override
    public Study deleteStudy(final Study study, final String token) throws PermissionException,
            RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: deleteStudy");
            debug();
        }
        throw new UnsupportedOperationException();
    }
    
    @Override
    public ImageInfo detachImageFromStudies(final ImageInfo imageInfo, final String token)
            throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: detachImageFromStudies");
            debug();
        }
        // Images cannot be detached from studies; the call throws before the token is looked at.
        throw new UnsupportedOperationException();
    }
    
    @Override
    public CImagingPlan insertCImagingPlan(final CImagingPlan cplan) throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: insertCImagingPlan");
            debug();
        }
        // Every imaging plan call in this block throws, for both the C-prefixed and the plain
        // forms of the plan.
        throw new UnsupportedOperationException();
    }
    
    @Override
    public CImagingPlan updateCImagingPlan(final CImagingPlan old_cplan, final CImagingPlan new_cplan)
            throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: updateCImagingPlan ");
            debug();
        }
        throw new UnsupportedOperationException();
    }
    
    @Override
    public ImagingPlan updateImagingPlan(final ImagingPlan oldPlan, final ImagingPlan newPlan)
            throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: updateImagingPlan");
            debug();
        }
        throw new UnsupportedOperationException();
    }
    
    @Override
    public PlanImage updatePlanImage(final PlanImage oldPlanImage, final PlanImage newPlanImage)
            throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: updatePlanImage");
            debug();
        }
        throw new UnsupportedOperationException();
    }
    
    @Override
    public LinkedList<CImagingPlan> selectCImagingPlans(final ImagingPlan plan, final boolean acceptedOnly)
            throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: selectCImagingPlans");
            debug();
        }
        // The viewer keeps no imaging plans, so the query matches nothing (the 2D module asks
        // each time it is selected).
        return new LinkedList<CImagingPlan>();
    }
    
    @Override
    public LinkedList<PlanImage> selectPlanImages(final PlanImage planImage) throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: selectPlanImages");
            debug();
        }
        throw new UnsupportedOperationException();
    }
    
    @Override
    public ArrayList<CDicomAe> selectDicomAes() throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: selectDicomAes");
            debug();
        }
        // DICOM AE listing, lookup, insert and update all throw here.
        throw new UnsupportedOperationException();
    }
    
    @Override
    public CDicomAe selectDicomAe(final DicomAe ae) throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: selectDicomAe");
            debug();
        }
        throw new UnsupportedOperationException();
    }
    
    @Override
    public CDicomAe insertDicomAe(final CDicomAe cae) throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: insertDicomAe");
            debug();
        }
        throw new UnsupportedOperationException();
    }
    
    @Override
    public CDicomAe updateDicomAe(final CDicomAe old_cae, final CDicomAe new_cae)
            throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: updateDicomAe");
            debug();
        }
        throw new UnsupportedOperationException();
    }
    
    @Override
    public ArrayList<CPatient> findPatientsByImageProperties(final int imageType, final int dateFrom, final int dateTo,
            final String comments) throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: findPatientsByImageProperties ");
            debug();
        }
        // Searching patients by image type, date range and comments is not supported, and both
        // findImagesByImageProperties overloads below throw as well.
        throw new UnsupportedOperationException();
    }
    
    @Override
    public LinkedList<ImageInfo> findImagesByImageProperties(final int imageType, final int dateFrom, final int dateTo,
            final String comments) throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: findImagesByImageProperties");
            debug();
        }
        throw new UnsupportedOperationException();
    }
    
    @Override
    public LinkedList<ImageInfo> findImagesByImageProperties(final int imageType, final int dateFrom, final int dateTo,
            final int operatorid) throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: findImagesByImageProperties");
            debug();
        }
        throw new UnsupportedOperationException();
    }
    
    @Override
    public ImplantLib insertLibraryImplant(final ImplantLib implant) throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
             LOG.debug("----------------ImagingProxyAdapter: insertLibraryImplant");
        // Forwarded to ViewerData, whose result is returned unchanged.
        return m_ViewerData.insertLibraryImplant(implant);
    }
    
    @Override
    public void updateLibraryImplants(final LinkedList<CImplantLib> libraryImplants) throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: updateLibraryImplant");
        }
        // The whole list goes to ViewerData in one call, while the single-item
        // updateLibraryImplant further down returns null and stores nothing.
        m_ViewerData.updateLibraryImplants(libraryImplants);
    }
     
    @Override
    public AbutmentLib updateLibraryAbutment(AbutmentLib oldImplant, AbutmentLib newImplant) throws RemoteException, Exception
    {
        // This debug trace goes to standard output rather than to LOG like the other methods.
        if (RxViewer.isDebug())
             System.out.println("----------------ImagingProxyAdapter: updateLibraryAbutment");
        // The old and new abutment are both passed on, and ViewerData's result is returned.
        return m_ViewerData.updateLibraryAbutment(oldImplant, newImplant);
    }

    
    @Override
    public LinkedList<CImplantLib> getLibraryImplants() throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: getLibraryImplants");
        }
        // The library implant list comes from ViewerData as it is, with no filtering here.
        return m_ViewerData.getLibraryImplants();
    }
    
    @Override
    public LinkedList<CSleeveLib> getLibrarySleeves() throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: getLibrarySleeves");
        }
        // The sleeve library comes from ViewerData in the same way as the implant library above.
        return m_ViewerData.getLibrarySleeves();
    }

    @Override
    public SurfaceOverlay insertSurfaceOverlay(SurfaceOverlay overlay) throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: insertStlOverlay");
        }
        // Surface overlays are stored through ViewerData.insertStlOverlay, the same call that
        // upsertCSurfaceOverlay makes for overlays whose id is zero.
        return m_ViewerData.insertStlOverlay(overlay);
    }
    
    @Override
    public Implant updateImplant(final Implant oldImplant, final Implant newImplant) throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: updateImplant");
        }
        // ViewerData receives both the old and the new implant and returns the updated one.
        return m_ViewerData.updateImplant(oldImplant, newImplant);
    }
    
    @Override
    public void  deleteImplant(final Implant oldImplant, final Implant implant) throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: deleteImplant");
        }
        // Both implant arguments are passed to ViewerData, and nothing is returned to the caller.
        m_ViewerData.deleteImplant(oldImplant, implant);
    }
    
    @Override
    public  LinkedList<Implant> getImplants(final int imageId) throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: getImplants");
        }
        // Implants are read from ViewerData by image id. listImplants and selectImplant further
        // down return null instead.
        return m_ViewerData.getImplants(imageId);
    }
    
    @Override
    public  LinkedList<AbutmentLib> getLibraryAbutments() throws RemoteException, Exception
    {
        if (RxViewer.isDebug())
        {
            LOG.debug("----------------ImagingProxyAdapter: getImplants");
        }
        // The abutment library comes straight from ViewerData, and selectLibraryAbutment further
        // down returns null.
        return m_ViewerData.getLibraryAbutments();
    }
    
    @Override
    public Overlay insertOverlay(Overlay overlay) throws RemoteException, Exception
    {
        if (RxViewer.isDebug()) LOG.debug("----------------ImagingProxyAdapter: insertOverlay");
        // Overlay create, update, delete and list all go straight to ViewerData with their
        // arguments unchanged.
        return m_ViewerData.insertOverlay(overlay);
    }
    
    @Override
    public Overlay updateOverlay(Overlay oldOverlay, Overlay newOverlay) throws RemoteException, Exception
    {
        if (RxViewer.isDebug()) LOG.debug("----------------ImagingProxyAdapter: updateOverlay");
        return m_ViewerData.updateOverlay(oldOverlay, newOverlay);
    }
    
    @Override
    public void  deleteOverlay(Overlay oldOverlay, Overlay overlay) throws RemoteException, Exception
    {
        if (RxViewer.isDebug()) LOG.debug("----------------ImagingProxyAdapter: deleteOverlay");
        m_ViewerData.deleteOverlay(oldOverlay, overlay);
    }
    
    @Override
    public LinkedList<Overlay> getOverlays(int imageId)
    {
        if (RxViewer.isDebug()) LOG.debug("----------------ImagingProxyAdapter: getOverlays");
        // The only method here whose signature declares no checked exceptions, so callers need no
        // try block for it; selectOverlay further down returns null instead.
        return m_ViewerData.getOverlays(imageId);
    }
    
    @Override
    public CImage updateExistingImage(CImage cimage, byte[] byteArr, byte[] thumbnailByteArr) throws Exception
    {
        // No image data is replaced, and null is returned.
        return null;
    }
    
    @Override
    public long getImageSizeOnDisk(CImage cimage, int pathAttribType) throws RemoteException, Exception
    {
        // Both overloads report a size of 0, so any total summed from them stays at 0.
        return 0;
    }
    
    @Override
    public long getImageSizeOnDisk(String imagePath) throws RemoteException, Exception
    {
        return 0;
    }
    
    @Override
    public String getFileMD5OnServer(String filePath) throws RemoteException, Exception
    {
        // No checksum is computed; callers always get null.
        return null;
    }
    
    @Override
    public String getThumbnailPath(ImageInfo i, String format) throws RemoteException, Exception
    {
        // No thumbnail path exists here; null is returned for every format.
        return null;
    }
    
    /**
     * The notification manager is discarded. The adapter keeps no reference to it, so it never
     * sends server notifications.
     */
    @Override
    public void setServerNotificationMgr(IServerNotificationNotify serverNotification)
    {
    }
    
    @Override
    public LinkedList<CImplant> listImplants(int nImageID) throws RemoteException, Exception
    {
        // Returns null rather than a list; the CImplant listing is not backed by ViewerData,
        // unlike getImplants.
        return null;
    }

    @Override
    public String replaceDicomImageData(CPatient patient, CStudy cstudy, CImage selectedSegment)
            throws RemoteException, Exception
    {
        // The DICOM data is left as it is, and null comes back instead of a result string.
        return null;
    }

    @Override
    public String copyBinaryFile(CImage cimage, String fileId, String origPath, String postFix) throws Exception
    {
        // Copies nothing and returns null, while saveBinaryFile above returns an empty string.
        return null;
    }

    @Override
    public LinkedList<Implant> selectImplant(Implant implant) throws RemoteException, Exception
    {
        // The implant query is not answered and null is returned, so callers must check for null
        // before iterating.
        return null;
    }

    @Override
    public CImplantLib updateLibraryImplant(CImplantLib libraryImplant) throws RemoteException, Exception
    {
        // A single library implant is not updated; only the list form updateLibraryImplants
        // reaches ViewerData.
        return null;
    }

    @Override
    public CView3d getCView3D(View3d view) throws RemoteException, Exception
    {
        return null;
    }

    @Override
    public LinkedList<Study> selectStudy(Study implant) throws RemoteException, Exception
    {
        // The study, template, surface overlay and imaging plan queries in this block all return
        // null.
        return null;
    }

    @Override
    public LinkedList<Template> selectTemplate(Template template) throws RemoteException, Exception
    {
        return null;
    }

    @Override
    public LinkedList<SurfaceOverlay> selectSurfaceOverlay(SurfaceOverlay so) throws RemoteException, Exception
    {
        return null;
    }

    @Override
    public LinkedList<ImagingPlan> selectImagingPlan(ImagingPlan ip) throws RemoteException, Exception
    {
        return null;
    }

    @Override
    public ImageAttrib updateImageAttrib(ImageAttrib oldAttrib, ImageAttrib newAttrib, boolean trackChange, String token)
            throws PermissionException, RemoteException, Exception
    {
        // The trackChange and token arguments are ignored, and null comes back in place of the
        // updated attribute.
        return null;
    }
    
    @Override
    public LinkedList<ImageAttrib> getImagAttribsForIdRange(int lowimageid, int highimageid)
            throws RemoteException, Exception
    {
        // Range queries over image attributes and parameters return null for any bounds, including
        // a low id above the high id.
        return null;
    }

    @Override
    public LinkedList<ImageParam> getImagParamsForIdRange(int lowimageid, int highimageid)
            throws RemoteException, Exception
    {
        return null;
    }

    @Override
    public SerializableRmiInputStream streamBinaryFileFromServerToClient(String absoluteFilename)
            throws RemoteException, Exception
    {
        // Neither streaming direction is set up here: this method and
        // streamBinaryFileFromClientToServer below both return null.
        return null;
    }

    /**
     * The body is empty, so the call returns normally without removing anything.
     */
    @Override
    public void deleteImageDataInDB(CImage cimage, String token) throws RemoteException, Exception
    {
    }

    @Override
    public LinkedList<Overlay> selectOverlay(Overlay overlay) throws RemoteException, Exception
    {
        // Returns null for any filter, while getOverlays above lists overlays from ViewerData by
        // image id.
        return null;
    }

    @Override
    public SurfaceOverlay updateSurfaceOverlay(SurfaceOverlay oldOverlay, SurfaceOverlay newOverlay) throws RemoteException, Exception
    {
        // Existing surface overlays are not changed through this method; only
        // upsertCSurfaceOverlay stores new ones.
        return null;
    }

    @Override
    public LinkedList<AbutmentLib> selectLibraryAbutment(AbutmentLib abutment) throws RemoteException, Exception
    {
        return null;
    }

    /**
     * Does nothing for any image id.
     */
    @Override
    public void refreshNotFoundSyncFiles(int imageID) throws RemoteException, Exception
    {
    }

    @Override
    public CSurfaceOverlay loadBinaryData(CSurfaceOverlay cso) throws RemoteException, Exception
    {
        // Returns the same object it was given and loads nothing, so any binary data must already
        // be on it.
        return cso;
    }

    @Override
    public LinkedList<CSurfaceOverlay> selectCSurfaceOverlay(SurfaceOverlay so, boolean getBinaryData)
            throws RemoteException, Exception
    {
        // Returns null for the surface overlay query whatever getBinaryData says.
        return null;
    }

    @Override
    public CSurfaceOverlay upsertCSurfaceOverlay(CSurfaceOverlay updatedSO, boolean bSaveBinaryData)
            throws RemoteException, Exception
    {
        // A zero SurfaceOverlayID selects the insert branch. For example, an overlay with id 0
        // goes to insertStlOverlay, while one with id 7 is returned with no call at all. updatedSO
        // and its SurfaceOverlay must not be null, or this line throws NullPointerException.
        // bSaveBinaryData is ignored.
        if (updatedSO.getSurfaceOverlay().getSurfaceOverlayID() == 0)
        {
            // The value returned by insertStlOverlay is dropped, so an id set during the insert
            // reaches the caller only if ViewerData sets it on this same SurfaceOverlay object.
            m_ViewerData.insertStlOverlay(updatedSO.getSurfaceOverlay());
        }
        // Always the argument itself, whichever branch ran.
        return updatedSO;
    }

    @Override
    public CDicomActivity insertCDicomActivity(CDicomActivity activity) throws RemoteException, Exception
    {
        // DICOM activity and log calls store nothing: the inserts return null and the update
        // returns 0.
        return null;
    }

    @Override
    public int updateCDicomActivity(CDicomActivity activity) throws RemoteException, Exception
    {
        return 0;
    }

    @Override
    public CLogEntry insertCDicomLog(CLogEntry log) throws RemoteException, Exception
    {
        return null;
    }

    @Override
    public IOutputProxy streamBinaryFileFromClientToServer(CPatient cpatient, CImage imageMetadata)
            throws RemoteException, Exception
    {
        return null;
    }

    @Override
    public LinkedList<CImage> qrStudySearch(QRQueryIdentifierDataSet identifier, boolean pixelData)
            throws RemoteException, Exception
    {
        // Query/retrieve searches return null, whatever the identifier or pixelData flag; the
        // series search further down does the same.
        return null;
    }

    @Override
    public LinkedList<CImage> qrInstanceSearch(QRQueryIdentifierDataSet identifier, boolean pixelData)
            throws RemoteException, Exception
    {
        return null;
    }

    @Override
    public LinkedList<CCertificate> getCertificates() throws RemoteException, Exception
    {
        // No certificates are loaded, and null is returned.
        return null;
    }

    /**
     * The worklist entry is ignored, and the call returns normally.
     */
    @Override
    public void deleteWorklistEntry(WorklistEntry e) throws RemoteException, Exception
    {
    }

    @Override
    public LinkedList<ImageAttrib> findImagesBySOPInstanceUID(LinkedList<String> sopInstanceUids)
            throws RemoteException, Exception
    {
        // The SOP instance UID lookup returns null even for an empty list of UIDs.
        return null;
    }

    @Override
    public SerializableRmiInputStream streamOrigImageData(CImage imageMetadata) throws RemoteException, Exception
    {
        return null;
    }

    @Override
    public int getRxBrokerStatus() throws RemoteException, Exception
    {
        // The four broker calls return 0 and do nothing else.
        return 0;
    }

    @Override
    public int stopRxBroker() throws RemoteException, Exception
    {
        return 0;
    }

    @Override
    public int startRxBroker() throws RemoteException, Exception
    {
        return 0;
    }

    @Override
    public int restartRxBroker() throws RemoteException, Exception
    {
        return 0;
    }


    @Override
    public LinkedList<CImage> qrSeriesSearch(QRQueryIdentifierDataSet identifier, boolean pixelData)
            throws RemoteException, Exception
    {
        return null;
    }


    @Override
    public ImageInfo updateImageInfo(ImageInfo oldImageInfo, ImageInfo newImageInfo, String token) throws PermissionException, RemoteException, Exception
    {
        // Unlike the two-argument updateImageInfo above, which throws, this overload returns null
        // without throwing.
        return null;
    }


    /**
     * No thumbnail is generated; the body is empty.
     */
    @Override
    public void generateThumbnail(ImageInfo imageInfo) throws RemoteException, Exception
    {
    }


    @Override
    public LinkedList<RxMatrix4d> selectMatrix(RxMatrix4d matrix) throws RemoteException, Exception
    {
        // Matrix select and insert both return null, so nothing about matrices is kept.
        return null;
    }


    @Override
    public RxMatrix4d insertMatrix(RxMatrix4d matrix) throws RemoteException, Exception
    {
        return null;
    }


    @Override
    public RDSRStatus checkRDSRMessageStatus(ImageAttrib temp, String token, int imageId, DicomAe ae) throws RemoteException, Exception
    {
        // The RDSR status check and both status updates below return null and ignore the token and
        // AE.
        return null;
    }

    @Override
    public ImageAttrib updateRDSRStatus(ImageAttrib attribute, int imageId, DicomAe ae, String token)
            throws RemoteException, Exception
    {
        return null;
    }

    @Override
    public ArrayList<CImage> getDeactivateImages(CPatient currentPatient, String token)
            throws RemoteException, Exception
    {
        // No deactivated images are listed for the patient; null is returned.
        return null;
    }

    @Override
    public ImageAttrib updateSmartPanRDSRStatus(int patientId, ImageAttrib smartPan, DicomAe ae, String token)
            throws RemoteException, Exception
    {
        return null;
    }
}
