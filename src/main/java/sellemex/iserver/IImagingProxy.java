package sellemex.iserver;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;

import ralradex.iserver.IRomexisProxy;
import ralradex.stream.IOutputProxy;
import ralradex.stream.SerializableRmiInputStream;
import ralradex.tools.PermissionException;
import ralradex.types.CCertificate;
import ralradex.types.QRQueryIdentifierDataSet;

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
 * Every call may cross the network, so nearly every method declares RemoteException together with
 * the broad Exception, and callers have to handle both. getOverlays is the narrow case, declaring
 * only RemoteException and SQLException, and a few file, group and image-update methods declare
 * only Exception. Only two methods carry bodies: the attribute-taking getCImage overload and
 * notifyListeners. The default notifyListeners does nothing, so an implementation that does not
 * override it skips client notification without any error. Per-image binary data is handled by
 * saveImageSpecificBinaryFile, getImageSpecificBinaryFile and deleteImageSpecificBinaryFile, which
 * all use the image together with the int klasse as their key.
 */
public interface IImagingProxy extends IRomexisProxy
{

    /**
     * Get info objects without binaries.
     *
     * @param where an image info object to use as "where-template" for the search.
     * @return a list of image info objects, null should not be returned, but the
     * list may be empty.
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    LinkedList<ImageInfo> getImageInfos( ImageInfo where ) throws RemoteException, Exception;
    
    /**
     * Get deleted images.
     *
     * @param detailInformation false, if no information about the patient and patientfolder should be added.
     * @return a list of imageinfo objects, null should not be returned, but
     * the list may be empty.
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    LinkedList<ImageInfo> getDeletedImages( boolean detailInformation ) throws RemoteException, Exception;
    
    /**
     * Get complete images (if pixel/thumb ...) for the provided ImageInfos.
     *
     * @param images a list of images to get.
     * @return a list of images, with content, null should not be returned, 
     * but the list may be empty.
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    LinkedList<CImage> getCImagesForImageInfos( LinkedList<ImageInfo> images ) throws RemoteException, Exception;

    /**
     * Get ImageAtributes for a range of ImageIds
     *
     * @param firstImageId First ImageId
     * @param lastImageId Last ImageID
     * @return a list of ImageAttributes, null should not be returned, but
     * the list may be empty.
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    LinkedList<ImageAttrib> getImagAttribsForIdRange( int firstImageId, int lastImageId ) throws RemoteException, Exception;

    /**
     * Get ImageParam for a range of ImageIds
     *
     * @param firstImageId First ImageId
     * @param lastImageId Last ImageID
     * @return a list of ImageParam, null should not be returned, but
     * the list may be empty.
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    LinkedList<ImageParam> getImagParamsForIdRange( int firstImageId, int lastImageId ) throws RemoteException, Exception;
    
    /**
     * Gibt die Anzahl aller Bilder zurück, die nicht gelöscht sind.
     *
     * @return die Anzahl.
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    public int getActiveImageInfoCount() throws RemoteException, Exception;

    /**
     * Retrieves the count of images matching the given image info.
     *
     * @param imageInfo The image info used as template for the count.
     * @param includeOrigImages Flag indicating whether to include original images in the count.
     * @param includeThumbImage Flag indicating whether to include thumbnail images in the count.
     * @return The count of matching images.
     * @throws java.rmi.RemoteException
     */
    public int getImageCount( ImageInfo imageInfo, boolean includeOrigImages, boolean includeThumbImage ) throws RemoteException, Exception;

    /**
     * Retrieves the progress of the CImage for the specified imageID.
     *
     * @param imageID The unique identifier of the CImage.
     * @return The progress of the CImage for the specified imageID.
     * @throws java.rmi.RemoteException There is a communication error with the proxy.
     */

    public int getCImageProgress( int imageID ) throws RemoteException, Exception;
    
    /**
     * Get a single CImage.
     *
     * @param where a imageinfo object to use as "where-template" for the search.
     * @param includeOrigImages
     * @param includeThumbImage
     * @return a image with all the data found, null if none was found
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    CImage getCImage( ImageInfo where, boolean includeOrigImages, boolean includeThumbImage ) throws RemoteException, Exception;
    
    /**
     * Get a single CImage filled with the given ImageAttribs
     *
     * @param where a imageinfo object to use as "where-template" for the search.
     * @param includeOrigImages
     * @param includeThumbImage
     * @param imageAttribs default ImageAttributs
     * @return a image with all the data found, null if none was found
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */    
    default CImage getCImage( ImageInfo where, boolean includeOrigImages, boolean includeThumbImage, LinkedList<ImageAttrib> imageAttribs ) throws RemoteException, Exception
    {
        // The default ignores imageAttribs entirely and forwards to the three-argument getCImage.
        // A caller passing a prepared attribute list therefore gets exactly what it would get
        // without one, unless the implementation overrides this overload, so a null list does no
        // harm here. The result keeps the three-argument contract of returning null when no image
        // matches the template.
        return getCImage(where, includeOrigImages, includeThumbImage);        
    };   

    /**
     * Get a binary TransferImage from a image.
     *
     * @param file the image file data to load.
     * @param orientation the starting orientation of the imageRaw.
     * @return the Image.
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    TransferImage readAsTransferImage( byte[] file, String orientation ) throws RemoteException, Exception;
    
    /**
     * Write a TransferImage as a binary image data.
     *
     * @param image the raw image data to write.
     * @param ending the wished file-ending, ".jpg", "bmp", ...
     * @return the image as binary image, with the given ending as file-ending, null if conversion failed.
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    byte[] getAsByteArray( TransferImage image, String ending ) throws RemoteException, Exception;
    
    /**
     * Crop and resize the given image as byte-array. The result will be a new
     * (smaller) byte array.
     *
     * @param image the original image data.
     * @param outputType the output type, jpeg, bmp, ...
     * @param x offset x in the original image.
     * @param y offset y in the original image.
     * @param newWidth the width of the new image.
     * @param newHeight the height of the new image.
     * @return a new, resized image.
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    byte[] cropImage( byte[] image, String outputType, int x, int y, int newWidth, int newHeight ) throws RemoteException, Exception;
    
    /**
     * Save specific data and associate it with an image. It returns the created
     * ImageAttrib.
     *
     * @param clientId the workstation id.
     * @param image the image where this data should be associated to.
     * @param klasse the data type.
     * @param data the binary data to save.
     * @return the created ImageAttrib object (with content - new data id only).
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    ImageAttrib saveImageSpecificBinaryFile( int clientId, CImage image, int klasse, byte[] data ) throws RemoteException, Exception;
    
    /**
     * Gets the specific binary data from an image.
     *
     * @param image the image where the data is associated to.
     * @param klasse the data type.
     * @return the attached data.
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    byte[] getImageSpecificBinaryFile( CImage image, int klasse ) throws RemoteException, Exception;
    
    /**
     * Store additional file data on the server and link it to the given image.
     * Return value is a serverfile path, which should be retrieved with the
     * getBinaryFile call.
     *
     * @param image a existing, saved image.
     * @param filename the filename with ending.
     * @param filedata the file data blob to store.
     * @param perumissionToken a users token.
     * @return a path to the saved file on the server.
     * @throws java.lang.Exception IOException/ExplicitException when
     * checks fail/server errors occur.
     */
    String saveBinaryFile( CImage image, String filename, byte[] filedata, String perumissionToken ) throws Exception;
    
    /**
     * Copy a file, it might exist already (on the server ! ).
     *
     * @param p a existing, saved image.
     * @param serverFileSrcPath the source file path.
     * @param serverFileDestPath the destination file path.
     * @param perumissionToken a users token.
     * @return a path to the saved file on the server.
     * @throws java.lang.Exception IOException/ExplicitException when
     * checks fail/server errors occur.
     */
    String copyBinaryFile( CImage p, String serverFileSrcPath, String serverFileDestPath, String perumissionToken ) throws Exception;
    
    /**
     * Get a file with the given path.
     *
     * @param serverFilePath the server file path.
     * @return the file if found or an empty byte[] otherwise.
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    byte[] getBinaryFile( String serverFilePath ) throws RemoteException, Exception;
    
    /**
     * Stream the original image data from server to client.
     *
     * @param image the image whose original data is streamed.
     * @return a serializable rmi input stream object, to be read on the client.
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    SerializableRmiInputStream streamOrigImageData( CImage image  ) throws RemoteException, Exception;
    
    /**
     * Stream bytes from server to client.
     *
     * @param filePath the absolute path of where to a file to be streamed.
     * @return a serializable rmi input stream object, to be read on the client.
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    SerializableRmiInputStream streamBinaryFileFromServerToClient( String filePath ) throws RemoteException, Exception;
    
    /**
     * Stream bytes from client to server.
     *
     * @param p the patient to process datafiles for.
     * @param image the image to take basepath of actual imagedata from, won't
     * work without a proper pathbase !
     * @return the opened output stream connection (from the server to client).
     * Client should write into this and close it subsequently.
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    IOutputProxy streamBinaryFileFromClientToServer( CPatient p, CImage image ) throws RemoteException, Exception;
    
    /**
     * Remove data for the given klasse identifer from the ImageAttributes and the
     * file if necessary.
     *
     * @param image the image to check for attributes.
     * @param klasse the klasse to check and delete (if existing).
     * @throws java.lang.Exception exception
     */
    void deleteImageSpecificBinaryFile( CImage image, int klasse ) throws RemoteException, Exception;
    
    /**
     * Load additional textual and binary data and return a new CSurfaceOverlay.
     * Note: The binaries are read from the (server !) filesystem. If those are
     * not found/accessible, the according parts are skipped in the new CSO.
     *
     * @param cso the surfaceoverlay with basic data filled (id) and binary
     * paths set.
     * @return a complete CSurfaceOverlay, with all textual and binary data
     * filled.
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    public CSurfaceOverlay loadBinaryData( CSurfaceOverlay cso ) throws RemoteException, Exception;
    
    /**
     * Get the raw data for the given DicomImage.
     *
     * @param image the image to get data for.
     * @return the raw image data.
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    byte[] getOrigImageData( CImage image ) throws RemoteException, Exception;
    
    /**
     * Get the image original binary data for the given DicomImage.
     *
     * @param image a valid image to get the original imagedata for.
     * @return the original imagedata as binary TransferImage.
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    TransferImage getOrigImage( CImage image ) throws RemoteException, Exception;
    
    /**
     * Insert image with local thumbnail generation and update image thumb
     * attributes.
     *
     * @param patient the patient.
     * @param study the patient folder (used for thumbnail generation - should be set fully).
     * @param image the image (may be already saved in the db in it's basic form).
     * @param timage the image as TransferImage.
     * @param origImage the binary data.
     * @return the updated/saved Image, with data (id set).
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    CImage insertImageDelayed( CPatient patient, CStudy study, CImage image, TransferImage timage, byte[] origImage ) throws RemoteException, Exception;

    /**
     * Insert image with thumbnail generation by clientside "generateThumb" flag.
     *
     * @param patient the patient.
     * @param patientFolder the patient folder (used only, if thumbnail is generated).
     * @param image the image (may be already saved in the db in it's basic form).
     * @param timage the image as TransferImage.
     * @param origImage the raw image data.
     * @param firestExamIndexingOption the exam indexing option.
     * @param generateThumb conditional thumbnail generation
     * @param addToWorklist remember that this image was just inserted and yet
     * has no guaranteed access from the archive !
     * @param permissionToken security
     * @return the updated/saved Image, with data (id set).
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    CImage insertImage( CPatient patient, CStudy patientFolder, CImage image, TransferImage timage, byte[] origImage, int firestExamIndexingOption, boolean generateThumb, boolean addToWorklist, String permissionToken ) throws RemoteException, Exception;

    /**
     * Update the given image (basic only, not binaries) and id'd attributes.
     *
     * @param image the image object to update.
     * @return the updated image object.
     * @throws ralradex.tools.PermissionException
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    CImage updateImage( CImage image, String perumissionToken ) throws PermissionException, RemoteException, Exception;

    /**
     * Update the given image (basic only, not binaries) and id'd attributes.
     *
     * @param imageID
     * @param image the image object to update.
     * @return the updated image object.
     * @throws ralradex.tools.PermissionException
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */    
    CImage updateImage(int imageID, CImage image, String perumissionToken ) throws PermissionException, RemoteException, Exception;   
    
    /**
     * Special work-distribution-update for high load jawtracking jobs.
     * 
     * @param reocrds at least one/remaining/last record
     * @param jawtrackingImageID the jawtracking's imageid
     * @param imageinfo the jawtracking's image info
     * @return the underlying saved ImageAttrib
     */
    public ImageAttrib updateJawTrackingRecord(ArrayList<Record> reocrds, int jawtrackingImageID, ImageInfo imageinfo) throws RemoteException, Exception;
            
    /**
     * Updates an ImageParam in the image table, required by the CImage updateImage functionality.
     *
     * @param updateParam
     * @return the persistent ImageParam of the updated Object, i.e. with
     * refreshed modificationTxid.
     * @throws ralradex.tools.PermissionException
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    public ImageParam updateImageParam( ImageParam updateParam, String permissionToken ) throws PermissionException, RemoteException, Exception;

    /**
     * Simple shortcut to update image info parts (but only those, child parts are untouched!)
     *
     * @param imageInfo the original, persistent image info object.
     * @param data the modifications to apply.
     * @param token a valid users token.
     * @throws ralradex.tools.PermissionException
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    ImageInfo updateImageInfo( ImageInfo imageInfo, ImageInfo data, String token ) throws PermissionException, RemoteException, Exception;

    /**
     * Delete a existing image. This performs the onDelete event, which
     * sets the modificationTxId in the Image.imageParm record to null and
     * the imageparam.deleteDateTime to a valid date time.
     *
     * @param image the image to delete.
     * @param perumissionToken authentication token.
     * @throws ralradex.tools.PermissionException
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    void deleteImage( CImage image, String perumissionToken ) throws PermissionException, RemoteException, Exception;

    /**
     * Deletes the image Data in the Database. Makes a recovery of this Image
     * impossible.
     *
     * @param image
     * @param permissionToken
     * @throws ralradex.tools.PermissionException
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    void deleteImageDataInDB( CImage image, String permissionToken ) throws PermissionException, RemoteException, Exception;

    /**
     * Get the image groups that are not marked as deleted for the given patients.
     * 
     * @param pid id of the patient to get image groups for.
     * @return the list of image groups.
     */
    LinkedList<CImageGroup> getImageGroups( int pid ) throws Exception;
    
    /**
     * Create or update an image group.
     * 
     * @param gr the image group to create/update.
     * @return the updated image group.
     */
    CImageGroup upsertImageGroup( CImageGroup gr ) throws Exception;

    /**
     * If the given images thumbnail is corrupted or missing, this replaces it
     * with the just created local thumbnail.
     *
     * @param origImage the image to recreate the thumb for, the image is not changed !
     * @param perumissionToken a users token.
     * @return the thumbnail for logic operations, not necessarily to be
     * reused/saved !
     * @throws ralradex.tools.PermissionException
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    CImage replaceThumbnail( CImage origImage, String perumissionToken ) throws PermissionException, RemoteException, Exception;

    /**
     * Creates a thumbnail and replaces the one in the image table.
     *
     * @param image the imageInfo to create a thumbnail for.
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    void generateThumbnail( ImageInfo image ) throws RemoteException, Exception;

    /**
     * Retrieve image from archive.
     *
     * @param patient the patient owning the image.
     * @param image the image to retrieve.
     * @param thumbnail the thumbnail to set.
     * @param generateMissingThumb on server thumb generation.
     * @return the retrieved image.
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    CImage retrieveImageFromArchive( CPatient patient, CImage image, byte[] thumbnail, boolean generateMissingThumb ) throws RemoteException, Exception;

    /**
     * Checks if the given image is archived.
     *
     * @param imageId to check for migration.
     * @return true, if the image has been migrated to the archive, false
     * otherwise. If the image is not found in the resource directory, false
     * is returned as well.
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    boolean isImageArchived( int imageId ) throws RemoteException, Exception;

    /**
     * Returns the loadable image path on the server for the given image, and
     * dispatch on type.
     *
     * @param image the image to get a path for.
     * @return the path if found, null otherwise. Might return sync-storage
     * dicom resources.
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    public String getImagePath( ImageInfo image ) throws RemoteException, Exception;

    /**
     * Returns the thumbnail path on the server for the given image.
     *
     * @param image the image to get a path for.
     * @return the path if found, null otherwise.
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    public String getThumbnailPath( ImageInfo image, String thumbSizeTag ) throws RemoteException, Exception;

    /**
     * Select ImageInfos based on an ImageInfo template.
     *
     * @param template
     * @return
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
     LinkedList<ImageInfo> selectImageInfo(ImageInfo template) throws RemoteException, Exception;

    /**
     * select the ImageAttribs based on a template.
     *
     * @param template
     * @return
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
     LinkedList<ImageAttrib> selectImageAttrib(ImageAttrib template) throws RemoteException, Exception;
    
    /**
     * Manage changes to ImageAttribs. Ensure to delete all previous history.
     * 
     * @param attrib
     * @param clientAction
     * @param requestToken
     * @return the updated attrib
     * @throws RemoteException
     * @throws Exception 
     */    
    public ImageAttrib updateImageAttrib(ImageAttrib attrib, ImageAttrib clientAction, String requestToken)
            throws PermissionException, RemoteException, Exception;

    /**
     * Manage changes to ImageAttribs.
     * 
     * @param attrib
     * @param clientAction
     * @param tryDeletePreviousBinary
     * @param requestToken
     * @return the updated attrib
     * @throws RemoteException
     * @throws Exception 
     */
    public ImageAttrib updateImageAttrib(ImageAttrib attrib, ImageAttrib clientAction, boolean tryDeletePreviousBinary, String requestToken) throws PermissionException, RemoteException, Exception;
      
    /**
     * Get annotations based on a template.
     * 
     * @param template
     * @return
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
     LinkedList<Annotation> selectAnnotation(Annotation template) throws RemoteException, Exception;

    /**
     * Select ImageOperation based on a template.
     *
     * @param template
     * @return
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    LinkedList<ImageOperation> selectImageOperation(ImageOperation template) throws RemoteException, Exception;

    /**
     * Select Matrix values based on a template
     *
     * @param template
     * @return
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    LinkedList<RxMatrix4d> selectMatrix(RxMatrix4d template) throws RemoteException, Exception;

    /**
     * Insert matrix to server and return it afterwards.
     * 
     * @param model
     * @return
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    RxMatrix4d insertMatrix(RxMatrix4d model) throws RemoteException, Exception;

    /**
     * Insert a new view3d object.
     * 
     * @param cview3d
     * @return
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    CView3d insertCView3d(CView3d cview3d) throws RemoteException, Exception;

    /**
     * Get a preview (resized image as jpeg, synchron) without altering the server at all.
     * 
     * @param image
     * @param imageType
     * @return
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    public CImage getPreviewCImage(CImage image, int imageType) throws RemoteException, Exception;

    /**
     * Pushes updated image data to an existing image, updated related attributes,
     * optionally fixes parameter settings (e.g. MIP). If thumbnail image is invalid, dummy thumb will be inserted.
     * The image thumbnail must not be null ! If it is null, this method will fail,
     * it does not create a thumbnail for the given image. Use this method only 
     * for re-saving/updating existing images ! The slice settings of the Image 
     * must exist and will be used/overwritten.
     * 
     * @param imageDesciptor
     * @param imageData
     * @param thumbnailData
     * @return
     * @throws Exception 
     */
    public CImage updateExistingImage(CImage imageDesciptor, byte[] imageData, byte[] thumbnailData) throws Exception;

    /**
     * Returns the size of the file on disk (without loading anything).
     * @param desc
     * @param variant
     * @return the byte count of the file on disk.
     */
    public long getImageSizeOnDisk(CImage desc, int variant) throws RemoteException, Exception;

    /**
     * Returns the size of the file on disk (without loading anything).
     * @param path
     * @return the byte count of the file on disk.
     */
    public long getImageSizeOnDisk(String path) throws RemoteException, Exception;

    /**
     * Beschaffe alle Templates ohne Binärdaten.
     * @return die bis zu mehreren Templates.
     */
    public ArrayList<CTemplate> selectCTemplates() throws RemoteException, Exception;

    /**
     * Beschaffe die binären Image-Daten für dieses Template.
     * @param lid
     * @return die binären Image-Daten.
     */
    public CTemplate selectCTemplate(int lid) throws RemoteException, Exception;

    /**
     * Beschaffe die Template-Basisdaten ohne Binärdaten.
     * @param lid
     * @return die Template-Basisdaten.
     */
    public Template selectTemplate(int lid) throws RemoteException, Exception;

	/**
	 * Fügt ein Template inkl. Binärdaten ein.
	 * 
	 * @param templateWithData
	 * @return
	 * @throws java.rmi.RemoteException
	 * @throws java.lang.Exception
	 */
    public CTemplate insertCTemplate(CTemplate templateWithData, String token) throws PermissionException, RemoteException, Exception;
    
	/**
	 * Aktualisiert Daten in einem bestehenden Template.
	 * 
	 * @param oldTemplate
	 * @param newTemplate
	 * @return
	 * @throws java.rmi.RemoteException
	 * @throws java.lang.Exception
	 */
    public CTemplate updateCTemplate(CTemplate oldTemplate, CTemplate newTemplate, String token) throws PermissionException, RemoteException, Exception;
        
    /**
     * Counterpart of updateCTemplate for the base Template type, which selectTemplate(int) returns
     * without binary data. Like the other template writes, it takes the previously loaded state as
     * oldTemplate, the desired state as newTemplate and a user token, and it may refuse with
     * PermissionException.
     */
    public Template updateTemplate(Template oldTemplate, Template newTemplate, String token) throws PermissionException, RemoteException, Exception;

	/**
	 * Löscht dieses Template inkl. Bild-Daten.
	 * 
	 * @param t
	 * @return
	 * @throws java.rmi.RemoteException
	 * @throws java.lang.Exception
	 */
    public Template deleteTemplate(Template t, String token) throws PermissionException, RemoteException, Exception;

	/**
	 * Update even a existing study info.
	 * 
	 * @param oldStudy
	 * @param newStudy
	 * @return the updated study.
	 * @throws java.rmi.RemoteException
	 * @throws java.lang.Exception
	 */
    public Study updateStudy(Study oldStudy, Study newStudy, String perm) throws PermissionException, RemoteException, Exception;

    /**
     * Select study images based on a template.
     * @param input or a null Object.
     * @return the studies
     */
    public LinkedList<StudyImage> selectStudyImages(StudyImage input) throws RemoteException, Exception;

    /**
     * Beschaffe alle Dentalstudien.
     *
     * @return die StudyData.
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    public ArrayList<CStudy> selectCStudies(sellemex.melmetra.Study template) throws RemoteException, Exception;
    
    /**
     * Neue eigenständige dentale Studie anlegen.
     * @param s
     * @return die neue Studie.
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    public Study insertStudy(Study s) throws RemoteException, Exception;

    /**
	 * Verknüpft ein Bild zu einer neuen Dentalstudie.
	 * 
	 * @param d
	 * @return
	 * @throws java.rmi.RemoteException
	 * @throws java.lang.Exception
	 */
    public StudyImage insertStudyImage(StudyImage d) throws RemoteException, Exception;

    /**
     * Aktualisiert die Verknüpfung zu 1,n zugewiesenen Studien.
     *
     * Existiert keine neue/veränderte Studie, wird dies somit auch hier
     * umgesetzt und die Verknüpfung gelöscht.
     *
     * @param oldStudyImage
     * @param newStudyImage
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    public StudyImage updateStudyImage(StudyImage oldStudyImage, StudyImage newStudyImage) throws RemoteException, Exception;

    /**
	 * Markiert eine Studie als gelöscht, zu entfernen sind aber die 
	 * StudyImage-Zuordnungen.
	 * 
	 * @param ds
	 * @return
	 * @throws java.rmi.RemoteException
	 * @throws java.lang.Exception
	 */
    public Study deleteStudy(Study ds, String token) throws PermissionException, RemoteException, Exception;

    /**
	 * Ein Image von ein oder mehreren Studien trennen.
	 * 
	 * @param i
	 * @return
	 * @throws java.rmi.RemoteException
	 * @throws java.lang.Exception
	 */
    public ImageInfo detachImageFromStudies(ImageInfo i, String token) throws PermissionException, RemoteException, Exception;

    /**
	 * Legt einen neuen ImagingPlan mit seinen 1-n PlanImages an.
	 * 
	 * @param ctp
	 * @return
	 * @throws java.rmi.RemoteException
	 * @throws java.lang.Exception
	 */
    public CImagingPlan insertCImagingPlan(CImagingPlan ctp) throws RemoteException, Exception;

    /**
	 * Aktualisiert eine Behandlungsplanung mitsamt dessen zugewiesenen Plänen.
	 * 
	 * @param oldP
	 * @param newP
	 * @return
	 * @throws java.rmi.RemoteException
	 * @throws java.lang.Exception
	 */
    public CImagingPlan updateCImagingPlan(CImagingPlan oldP, CImagingPlan newP) throws RemoteException, Exception;

    /**
     * Base-type counterpart of updateCImagingPlan. It takes the plan as it was and as it should be
     * and returns an ImagingPlan. Unlike the template and study writes, it takes no permission
     * token and declares no PermissionException. PlanImage rows have their own calls,
     * updatePlanImage and selectPlanImages.
     */
    public ImagingPlan updateImagingPlan(ImagingPlan before, ImagingPlan after) throws RemoteException, Exception;

	/**
	 * Aktualisiert einen existierenden PlanImage.
	 * 
	 * @param oldImage
	 * @param newImage
	 * @return
	 * @throws java.rmi.RemoteException
	 * @throws java.lang.Exception
	 */
    public PlanImage updatePlanImage(PlanImage oldImage, PlanImage newImage) throws RemoteException, Exception;

	/**
	 * Selektiert alle nicht gelöschten ImagingPlans inkl. deren Bildern (Vorher,
	 * Nachher) Zu einem Patienten bzw. sogar Fall.
	 * 
	 * @param d ein Value-Objekt d.h. entweder fall- oder patientengebunden
	 * @param loadCompletePlan
	 * @return
	 * @throws java.rmi.RemoteException
	 * @throws java.lang.Exception
	 */
    public LinkedList<CImagingPlan> selectCImagingPlans(ImagingPlan d, boolean loadCompletePlan) throws RemoteException, Exception;

    /**
     * Template lookup for PlanImage rows, following the other select methods that take a partly
     * filled object and return every match as a LinkedList. selectCImagingPlans is the call to use
     * when whole plans together with their images are wanted.
     */
    public LinkedList<PlanImage> selectPlanImages(PlanImage template) throws RemoteException, Exception;

	/**
	 * Gibt alle im System konfigurierten AEs zurück.
	 * 
	 * @return
	 * @throws java.rmi.RemoteException
	 * @throws java.lang.Exception
	 */
    public ArrayList<CDicomAe> selectDicomAes() throws RemoteException, Exception;

    /**
	 * Returns the Ae matching the given Ae.
	 * 
	 * @return the matching Ae
	 * @throws java.rmi.RemoteException
	 * @throws java.lang.Exception
	 */
    public CDicomAe selectDicomAe(DicomAe ae) throws RemoteException, Exception;

    /**
	 * Fügt eine neue Ae hinzu, falls noch nicht gespeichert.
	 * 
	 * @param proposedAe
	 * @return
	 * @throws java.rmi.RemoteException
	 * @throws java.lang.Exception
	 */
    public CDicomAe insertDicomAe(CDicomAe proposedAe) throws RemoteException, Exception;

	/**
	 * Modifies an existing AE.
	 * 
	 * @param oldAe
	 * @param newAe
	 * @return
	 * @throws java.rmi.RemoteException
	 * @throws java.lang.Exception
	 */
    public CDicomAe updateDicomAe(CDicomAe oldAe, CDicomAe newAe) throws RemoteException, Exception;

    /**
     * Findet über die Bildbeschreibungen alle sich darauf beziehenden Patienten heraus, das
     * kann mehr als einer sein.
     *
     * @param year
     * @param month
     * @param kvp
     * @param user
     * @return
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    public ArrayList<CPatient> findPatientsByImageProperties(int year, int month, int kvp, String user) throws RemoteException, Exception;

	/**
	 * Selektiere alle Images nach bestimmten Eigenschaften.
	 * 
	 * @param year
	 * @param month
	 * @param kvp
	 * @param szValue
	 * @throws java.rmi.RemoteException
	 * @throws java.lang.Exception
	 */
    public LinkedList<ImageInfo> findImagesByImageProperties(int year, int month, int kvp, String szValue) throws RemoteException, Exception;
    
    /**
     * Selektiere alle Images nach bestimmten Eigenschaften.
     * 
     * @param year
     * @param month
     * @param kvp
     * @param touchTimeStamp
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */ 
    public LinkedList<ImageInfo> findImagesByImageProperties(int year, int month, int kvp, int touchTimeStamp) throws RemoteException, Exception;

    /**
     * Selektiert die frei zugänglichen Implantate.
     *
     * @return die Liste der frei zugänglichen, freigegebenen Implantate.
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    public LinkedList<CImplantLib> getLibraryImplants() throws RemoteException, Exception;

	/**
	 * Neues Bibliotheksimplantat einfügen.
	 * 
	 * @param impl
	 * @return
	 * @throws java.rmi.RemoteException
	 * @throws java.lang.Exception
	 */
    public ImplantLib insertLibraryImplant(ImplantLib impl) throws RemoteException, Exception;

	/**
	 * Modifies data elements of an existing library implant.
	 * 
	 * @param newImpl
	 * @return
	 * @throws java.rmi.RemoteException
	 * @throws java.lang.Exception
	 */
    public CImplantLib updateLibraryImplant(CImplantLib newImpl) throws RemoteException, Exception;

	/**
	 * Aktualisiert die angegebenen Bibliotheksimplantate.
	 * 
	 * @param impls
	 * @throws java.rmi.RemoteException
	 * @throws java.lang.Exception
	 */
    public void updateLibraryImplants(LinkedList<CImplantLib> impls)  throws RemoteException, Exception;

    /**
     * Old/new update for the plain SurfaceOverlay record: insertSurfaceOverlay creates one, and
     * selectSurfaceOverlay finds them. Like insertSurfaceOverlay, it takes no token. Overlays with
     * binary data use the CSurfaceOverlay calls instead, upsertCSurfaceOverlay and loadBinaryData.
     */
    public SurfaceOverlay updateSurfaceOverlay(SurfaceOverlay oldSo, SurfaceOverlay newSo)  throws RemoteException, Exception;

	/**
	 * Aktualisiert ein Bibliotheksabutment.
	 * 
	 * @param oldAbutment
	 * @param newAbutment
	 * @return
	 * @throws java.rmi.RemoteException
	 * @throws java.lang.Exception
	 */
    public AbutmentLib updateLibraryAbutment(AbutmentLib oldAbutment, AbutmentLib newAbutment) throws RemoteException, Exception;

	/**
	 * Beschaffe alle Implantate zu einem Planobjekt.
	 * 
	 * @param planObjectId
	 * @return
	 * @throws java.rmi.RemoteException
	 * @throws java.lang.Exception
	 */
    public LinkedList<CImplant> listImplants(int planObjectId) throws RemoteException, Exception;

	/**
	 * Gibt alle Bibliotheksabutments zurück.
	 * 
	 * @return
	 * @throws java.rmi.RemoteException
	 * @throws java.lang.Exception
	 */
    public LinkedList<AbutmentLib> getLibraryAbutments() throws RemoteException, Exception;

	/**
	 * Gibt die verfügbaren Hülsen zurück.
	 * 
	 * @return
	 * @throws java.rmi.RemoteException
	 * @throws java.lang.Exception
	 */
    public LinkedList<CSleeveLib> getLibrarySleeves() throws RemoteException, Exception;

    /**
     * Template lookup for Implant rows. Alongside it, getImplants takes a plain int id, while
     * listImplants takes a plan object id and returns CImplant instead. Choosing between the three
     * therefore also means choosing the key and the return type.
     */
    public LinkedList<Implant> selectImplant(Implant template)  throws RemoteException, Exception;

	/**
	 * Aktualisiert bzw. erstellt ein Implantat.
	 * 
	 * @param oldImplant
	 * @param newImplant
	 * @return
	 * @throws java.rmi.RemoteException
	 * @throws java.lang.Exception
	 */
    public Implant updateImplant(Implant oldImplant, Implant newImplant) throws RemoteException, Exception;

	/**
	 * Löscht ein Implantat.
	 * 
	 * @param i
	 * @param settings
	 * @throws java.rmi.RemoteException
	 * @throws java.lang.Exception
	 */
    public void deleteImplant(Implant i, Implant settings)  throws RemoteException, Exception;    

	/**
	 * Beschaffe alle Implantate zu der angegebenen Id.
	 * 
	 * @param id
	 * @return
	 * @throws java.rmi.RemoteException
	 * @throws java.lang.Exception
	 */
    public LinkedList<Implant> getImplants(int id) throws RemoteException, Exception;

    /**
     * Overloads selectTemplate(int), but returns a list of matches for a Template where-template
     * instead of a single Template for an id. Because a null literal cannot convert to int,
     * selectTemplate(null) always binds to this overload.
     */
    public LinkedList<Template> selectTemplate(Template input)  throws RemoteException, Exception;

	
    /**
     * Template lookup for Overlay rows. getOverlays(int) reaches overlays by an individual id
     * instead and declares SQLException rather than the general Exception, so the two calls need
     * different catch clauses.
     */
    public LinkedList<Overlay> selectOverlay(Overlay input)  throws RemoteException, Exception;
    
    /**
     * Template lookup that returns the plain SurfaceOverlay type. selectCSurfaceOverlay takes the
     * same kind of template but returns CSurfaceOverlay objects, and loadBinaryData is the call
     * that fills the binary parts of a CSurfaceOverlay from the server's file system.
     */
    public LinkedList<SurfaceOverlay> selectSurfaceOverlay(SurfaceOverlay input)  throws RemoteException, Exception;

	/**
	 * Select AbutmentLibrary items based on a template.
	 * 
	 * @param template Abutment
	 * @return the Abutment items.
	 * @throws java.rmi.RemoteException
	 * @throws java.lang.Exception
	 */
    public LinkedList<AbutmentLib> selectLibraryAbutment(AbutmentLib template)  throws RemoteException, Exception;
    
    /**
     * Template lookup returning plain Study rows. selectCStudies takes the same Study template
     * type but returns CStudy objects, and links between studies and images are read separately
     * through selectStudyImages.
     */
    public LinkedList<Study> selectStudy(Study template)  throws RemoteException, Exception;
        
    /**
	 * Select ImagingPlan.
	 * 
	 * @param template ImagingPlan
	 * @return the ImagingPlan items.
	 * @throws java.rmi.RemoteException
	 * @throws java.lang.Exception
	 */
    public LinkedList<ImagingPlan> selectImagingPlan(ImagingPlan template)  throws RemoteException, Exception;
        
	/**
	 * Insert an overlay.
	 * 
	 * @param t
	 * @return
	 * @throws java.rmi.RemoteException
	 * @throws java.lang.Exception
	 */
    public Overlay insertOverlay(Overlay t)  throws RemoteException, Exception;

	/**
	 * Modifies a existing overlays data.
	 * 
	 * @param oldOverlay
	 * @param newOverlay
	 * @return
	 * @throws java.rmi.RemoteException
	 * @throws java.lang.Exception
	 */
    public Overlay updateOverlay(Overlay oldOverlay, Overlay newOverlay)  throws RemoteException, Exception;
    
    /**
	 * Fügt ein Overlay ein.
	 * 
	 * @param newSurfaceOverlay
	 * @return
	 * @throws java.rmi.RemoteException
	 * @throws java.lang.Exception
	 */
    public SurfaceOverlay insertSurfaceOverlay(SurfaceOverlay newSurfaceOverlay) throws RemoteException, Exception;
    
    /**
     * C-type counterpart of selectSurfaceOverlay, taking the same SurfaceOverlay where-template
     * plus the flag b. Binary parts named by a result's paths can be completed afterwards with
     * loadBinaryData, which skips any parts it cannot read.
     */
    public LinkedList<CSurfaceOverlay> selectCSurfaceOverlay(SurfaceOverlay select, boolean b) throws RemoteException, Exception;
    
    /**
	 * Erstellt ein neues CSurfaceOverlay inkl. binärer Daten, falls diese in der 
	 * .binLocation zeigen. Dann wird clientseitig zuvor dort erst eine Datei per
	 * streamBinaryFileFromClientToServer eingefügt.
	 * Nur zu benutzen, wenn auch einer oder mehrere Binärdaten dazu gehören.
	 * 
	 * @param cso
	 * @param updateChilds
	 * @return
	 * @throws java.rmi.RemoteException
	 * @throws java.lang.Exception
	 */
    public CSurfaceOverlay upsertCSurfaceOverlay(CSurfaceOverlay cso, boolean updateChilds) throws RemoteException, Exception;

    /**
	 * Löscht ein Overlay.
	 * 
	 * @param o
	 * @param overlay
	 * @throws java.rmi.RemoteException
	 * @throws java.lang.Exception
	 */
    public void deleteOverlay(Overlay o, Overlay overlay)  throws RemoteException, Exception;

    /**
	 * Get all valid overlay lines.
	 * 
	 * @param individualId
	 * @throws java.rmi.RemoteException
	 * @throws java.sql.SQLException
	 */
    public LinkedList<Overlay> getOverlays(int individualId) throws RemoteException, SQLException;

    /**
     * Liefert die MD5-Summe über eine auf dem Server existierende Datei.
     * 
     * @param ServerFilePath
     * @return
     * @throws RemoteException
     * @throws Exception 
     */    
    public String getFileMD5OnServer(String ServerFilePath) throws RemoteException, Exception;
    
	/**
	 * Sets the server notification manager.
	 * 
	 * @param n
	 * @throws java.rmi.RemoteException
	 * @throws java.lang.Exception
	 */
    public void setServerNotificationMgr(IServerNotificationNotify n)  throws RemoteException, Exception;

    /**
     * Replaces the DICOM image data of the given image.
     * 
     * @param patient
     * @param study
     * @param image
     * @return
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    public String replaceDicomImageData(CPatient patient, CStudy study, CImage image) throws RemoteException, Exception;

    /**
     * Get the complete view3d object for the given view3d.
     * 
     * @param view3d
     * @return
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    public CView3d getCView3D(View3d view3d) throws RemoteException, Exception;

    /**
     * Refreshes the sync files that were not found.
     * 
     * @param id
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    public void refreshNotFoundSyncFiles(int id) throws RemoteException, Exception;
    
    /**
     * Fügt eine Aktivität ein
     * @param cda
     * @return die eingefügte Aktivität
     */
    public CDicomActivity insertCDicomActivity(CDicomActivity cda) throws RemoteException, Exception;
    
    /**
     * Aktualisiert die Aktivität
     * @param cda
     * @return Id der Aktualisierten Aktivität
     */
    public int updateCDicomActivity(CDicomActivity cda) throws RemoteException, Exception;
    
    /**
     * Trägt Log Einträge in die Db ein
     * @param cle
     * @return 
     */
    public CLogEntry insertCDicomLog(CLogEntry cle) throws RemoteException, Exception;

    /**
     * For the created model.Image's search.
     *
     * @param queryIdentifier the query identifier.
     * @param detailInformations deeper studies side instances !
     * @return
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    public LinkedList<CImage> qrStudySearch(QRQueryIdentifierDataSet queryIdentifier, boolean detailInformations) throws RemoteException, Exception;

    /**
     * For the created model.Image's search.
     *
     * @param queryIdentifier the query identifier.
     * @param detailInformations deeper studies side instances !
     * @return
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    public LinkedList<CImage> qrSeriesSearch(QRQueryIdentifierDataSet queryIdentifier, boolean detailInformations) throws RemoteException, Exception;

    /**
     * For the created model.Image's search.
     *
     * @param queryIdentifier the query identifier.
     * @param detailInformations deeper studies side instances !
     * @return
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    public LinkedList<CImage> qrInstanceSearch(QRQueryIdentifierDataSet queryIdentifier, boolean detailInformations) throws RemoteException, Exception;
    
    /**
     * Takes no filter and returns the certificates as a LinkedList of CCertificate. Like the other
     * remote reads it may fail with RemoteException, so callers cannot treat an exception as an
     * empty list.
     */
    public LinkedList<CCertificate> getCertificates() throws RemoteException, Exception;    

    /**
     * Delete the given WorklistEntry and matching Patient/StudyFolder entries by matching RequestedProcedureIdentifiers from iserver.
     * Or all entries, if the request has an unaccessible date.
     * 
     * @param qr
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    public void deleteWorklistEntry(WorklistEntry qr) throws RemoteException, Exception;

    /**
     * Get assigned images by SOPInstanceUID.
     * 
     * @param deviceSOPInstanceUIDs
     * @return
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    public LinkedList<ImageAttrib> findImagesBySOPInstanceUID(LinkedList<String> deviceSOPInstanceUIDs) throws RemoteException, Exception;

    /**
     * Get the current state of RX Broker.
     * 
     * @return an HTTP status code
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    public int getRxBrokerStatus() throws RemoteException, Exception;

    /**
     * Start RX Broker.
     * 
     * @return an HTTP status code
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    public int startRxBroker() throws RemoteException, Exception;

    /**
     * Stop RX Broker.
     * 
     * @return an HTTP status code
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    public int stopRxBroker() throws RemoteException, Exception;
    
    /**
     * Restart RX Broker.
     *          
     * @return an HTTP status code
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    public int restartRxBroker() throws RemoteException, Exception;
    
    
     /**
     * Inform all IServer's clients that model data is updated.
     * 
     * @param patientId to be notified.
     * @param clientWorkstationId to be excluded.
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */
    default public void notifyListeners(int patientId, int clientWorkstationId) throws RemoteException, Exception 
    {         
    } 
    
    /**
     * Checks whether the RDSR message for the given image has already been sent to the given AE.
     * @param imageAttrib = null or with modtxid
     * @param requestToken
     * @param imageID
     * @param ae
     * @return the RDSR message status
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */     
    public RDSRStatus checkRDSRMessageStatus(ImageAttrib imageAttrib, String requestToken, int imageID, DicomAe ae)
            throws RemoteException, Exception;
    
    /**
     * Update content of the (optional existing) RDSR ImageAttrib for imageId 
     * (add this aeID).
     *
     * @param imageAttrib given modTxID used to find current attrib from Db.
     * @param imageID
     * @param ae the logical source AE
     * @param requestToken
     * @return the latest object state
     * @throws java.rmi.RemoteException
     * @throws java.lang.Exception
     */    
    public ImageAttrib updateRDSRStatus(ImageAttrib imageAttrib, int imageID, DicomAe ae, String requestToken)
            throws RemoteException, Exception;  
    
    /**
     * Updates the RDSR status of a SmartPan image.
     * @param clientId for the requested token...
     * @param request 
     * @param ae the logical source AE
     * @param token of the client...
     * @return the latest object state
     */
    public ImageAttrib updateSmartPanRDSRStatus(int clientId, ImageAttrib request, DicomAe ae, String token) throws RemoteException, Exception;

    
    /**
     * Retrieves a list of inactive images associated with a given patient.
     *
     * @param patient   The patient for whom to retrieve inactive images.
     * @param token     An authentication token.
     * @return A list of inactive images for the specified patient.
     * @throws RemoteException  If there is a remote communication error.
     * @throws Exception        If any other exception occurs during the retrieval process.
     */    
    public ArrayList<CImage> getDeactivateImages(CPatient patient, String token) throws RemoteException, Exception;
}
