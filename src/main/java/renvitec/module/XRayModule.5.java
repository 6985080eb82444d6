/*
 * Runs the 2D imaging panel for the current patient, which brings new images into the shared image
 * context and opens them in image frames. Imports go through an ImageParamDlg. When MPPS is
 * enabled, the import is bracketed by a DICOM MPPS N-CREATE sent before the dialog and an N-SET
 * sent after it, each on its own sender thread. Double-clicks from the overview open single
 * images, stacks or linked studies. Archived images are first offered for retrieval, and a
 * one-shot load listener opens them once the image list has been reloaded. Export loads full-size
 * images before handing them to ImgExporter, and the prepare methods record progress in volatile
 * flags and counters.
 */
package renvitec.module;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Frame;
import java.io.File;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import belsatec.archive.ArchiveRetriever;
import belsatec.archive.ArchiveTools;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.persistence.IPersistenceListener;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.types.ImgLoader;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageParamDlg;
import belsatec.ui.ImgOverviewPanel2;
import belsatec.ui.MultiImageFrame;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import renvitec.second_opinion.ISecondOpinionSynchronizer;
import renvitec.tools.ImgExporter;
import renvitec.ui.MainImageFrame;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import valroro.iserver.IDicomProxy;
import valroro.pmdicom.MppsSenderThread;
import valroro.service.DcmMppsScu;
import valroro.types.CSeries;
import valroro.types.CWorklistEntry;
import valroro.types.PerformedProcedureStep;
import valroro.types.Series;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.DicomTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.ImgContext;
import sellemex.melmetra.ImageAttrib;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.ImageParam;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.melmetra.Device;

import romexistwain.TwainSource;

/**
 * Main class for 2D X-ray/Photo window management, allows loading of multiple
 * X-ray/Photo images for a particular patient Also allows dragging of X-ray or
 * photo frames to by arranged by the user for closer inspection/comparison
 */
public class XRayModule extends RxPanel implements IRxImagingModule, IImagingServices, IImgOverviewListener, ICloudSteward, IntracamKeyEventHandler.Listener, IPersistenceListener, ISecondOpinionSynchronizer {

    /**
     * Interface to all remote services
     */
    protected IImagingProxy m_ImagingProxy;
    /**
     * Used only to start the MPPS sender threads during import.
     */
    private IDicomProxy m_DicomProxy;

    /**
     * Supplies the workstation ID for imports and MPPS messages. Import passes 0 to the dialog
     * when this is null.
     */
    private Device m_ClientWorkstation;

    /**
     * Imaging module application for 2D module management
     */
    protected IRxApplication m_App;
    /**
     * Main window frame
     */
    protected Frame m_MainFrame;
    /**
     * Current patient placed within the context
     */
    protected CPatient m_CPatient;
    /**
     * Reference to global image loader
     */
    protected ImgLoader m_ImgContext;
    /**
     * User placed within context for this 2D module
     */
    protected CUser m_CUser;
    /**
     * Contains information about settings of DICOM worklist entries
     */
    public CWorklistEntry m_WorklistEntry;
    /**
     * Panel showing an overview of all images of the current patient
     */
    protected ImgOverviewPanel2 m_OverviewPanel;

    /**
     * List of active imaging windows for the current patient
     */
    protected LinkedList<MainImageFrame> m_ImageFrames;

    /**
     * Flag, if the viewer is waiting for a full sized image to be loaded
     */
    private volatile boolean m_PreparingImage;

    /**
     * in case of a stacked image: The number of images to prepare
     */
    private volatile int m_PrepareMax;

    /**
     * in case of a stacked image: The number of currently prepared image
     */
    private volatile int m_PrepareCount;


    /**
     * Import an image either from a file or from a scanner
     * @param title	The title passed to the import dialog
     * @param file		The file if import is from a file, if the import is from a
     *                  scanner then no file is specified
     * @param isDicom	True if file is a DICOM file
     * @param auto		True if the dialog is only shown once an image is available
     * @param defType	The type of image (e.g. PX, DX etc.)
     * @param scannerid defines the kind of scanner
     * @param resolution The resolution of the scanned image
     * @param showdialog	True if GUI is to be used
     * @param twain true if acquisition source is from twain
     * @param bDicomLicensed if DICOM is licensed
     * @param imageParams : the parameters for an imported image to be set by e.g. a barcode scanner
     * @param ts : The TWAIN source instance (null if not twain)
     * @param bOutputAsDicom : if imported images should be exported in DICOM format (true) or JPEG
     * @param nCompressMode: DICOM compression mode, only valid if bOutputAsDicom==true
     * @param bStudyOpen was the study open when this import was executed?
     * @param capturedImages List of imported images and not yet added to global image context
     *
     * @return the save status reported by the import dialog
     */
    public boolean importImage(String title, File file, boolean isDicom,
            boolean auto, int defType, String scannerid, double resolution,
            boolean showdialog, boolean twain, boolean bDicomLicensed, boolean addToFrame, LinkedList<ImageParam> imageParams,
            TwainSource ts, boolean bOutputAsDicom, int nCompressMode, boolean bStudyOpen, LinkedList<CDecodedImage> capturedImages) {
        // Without a TWAIN source the dialog receives -2, which keeps that case apart from -1, the
        // fallback handed to getIntSetting when the source is asked for setting 9.
        int twainOrientation = ts != null ? ts.getIntSetting(9, -1) : -2;
        int wsid = m_ClientWorkstation == null ? 0 : m_ClientWorkstation.getDeviceID();

        // The dialog is built before any MPPS work, so the non-dialog path can later run onOK on
        // it directly without showing it.
        ImageParamDlg importDlg = new ImageParamDlg(m_MainFrame, title, file, isDicom, m_ImagingProxy, m_CPatient, m_CUser, wsid, auto, false, defType, scannerid, resolution, m_WorklistEntry, twain, imageParams, twainOrientation, bOutputAsDicom, nCompressMode, null);

        //----- begin DICOM Mpps support
        CDicomAe cAe = null;
        // MPPS state for this single import. The series and the performed procedure step created
        // for N-CREATE are reused for the later N-SET, so both messages describe the same step.
        boolean bMppsEnabled = false;
        CStudy cStudy = null;
        MppsSenderThread mppsSenderThread = null;

        CSeries cSeries = null;

        PerformedProcedureStep performedProcedureStep = null;

        // MPPS can be turned on only when DICOM is licensed and global setting 192 equals 1. Any
        // other value, or no licence, leaves it off.
        if (bDicomLicensed) {
            bMppsEnabled = RxSettings.getGN(192, 0) == 1;
        }
        // A worklist entry is required for MPPS. Without one the flag is cleared here, so every
        // later MPPS block is skipped and no AE lookup happens.
        if (m_WorklistEntry == null && bMppsEnabled) {
            RxLogWriter.LOG.debug("DICOM Mpps enabled, but no worklist set. Worklist/MPPS server not running? NOT sending MPPS messages\r\n");
            bMppsEnabled = false;
        }
        if (bMppsEnabled) {
            RxLogWriter.LOG.debug("Sending DICOM MPPS messages");
            cAe = DbTools.getDicomAE(m_ImagingProxy, this, 191, "DICOM MPPS");
        }

        // The new series starts as number 10 with modality "CR". Its UID is generated from the
        // patient's person ID, and it is stamped with the current date and time integers from
        // RxTimeTools.
        if (bMppsEnabled && m_WorklistEntry != null) {
            //generate the new series
            Series series = new Series();
            series.setSeriesNumber(10);
            if (cStudy != null) {
                series.setStudyID(cStudy.getStudy().getStudyID());
            }
            series.setSeriesInstanceUID(DicomTools.generateUID(m_CPatient.getPersonID()));

            int date = RxTimeTools.getDateInt();
            int time = RxTimeTools.getTimeInt();
            series.setSeriesDate(date);
            series.setSeriesTime(time);
            // This modality is provisional: it is overwritten from the accepted image's type
            // before the N-SET is sent.
            series.setModality("CR"); //check this later

            cSeries = new CSeries(series);

            //send N-CREATE mpps          
            RxLogWriter.LOG.info("MPPS N-CREATE message will be sent.");

            performedProcedureStep = new PerformedProcedureStep();

            if (mppsSenderThread != null) {
                mppsSenderThread.interruptThread();
            }
            // N-CREATE is started on its own thread before the dialog is shown, so it can run
            // while the user acquires the image. A failure to construct or start the thread is
            // only logged.
            int clientWsID = m_ClientWorkstation.getDeviceID();
            try {
                mppsSenderThread = new MppsSenderThread(DcmMppsScu.N_CREATE, performedProcedureStep, m_CPatient, m_WorklistEntry, cStudy, cSeries, clientWsID, cAe);
                mppsSenderThread.startThread(m_DicomProxy);
            } catch (Exception exx) {
                RxLogWriter.LOG.debug("DICOM MPPS set, but DICOM Mpps AE title not created??\r\n");
            }
        }

        //----- end DICOM Mpps support   
        boolean bSaveStatus = true;
        // With showdialog the user confirms the import. Without it the dialog's OK action is run
        // directly in the else branch below.
        if (showdialog) {
            //if not yet acquiring - don't show dialog
            if (!auto || importDlg.getImage() != null) {
                importDlg.setVisible(true);
            }

            // Only a return value of 0 from the dialog leads to the image being used. Any other
            // value still falls through to the MPPS completion below with an empty series.
            if (importDlg.getReturnValue() == 0) {
                final CDecodedImage cdimage = importDlg.getImage();
                bSaveStatus = importDlg.getSaveStatus();
                if (cdimage != null) {

                    // TWAIN captures are only collected in the caller's capturedImages list.
                    // Adding them to the image context and to frames is left to the caller.
                    if (twain) {
                        capturedImages.add(cdimage);
                    } else if (SwingUtilities.isEventDispatchThread()) {
                        m_ImgContext.addImage(cdimage, m_App.getImagingProxy());
                        m_ImgContext.sortData();
                        notifyImageLoadListeners();
                        addImageToFrame(cdimage);
                        revalidate();
                    } else {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                m_ImgContext.addImage(cdimage, m_App.getImagingProxy());
                                m_ImgContext.sortData();
                                notifyImageLoadListeners();
                                addImageToFrame(cdimage);
                                revalidate();
                            }
                        });
                    }

                    // Maps the image type to the series modality: 2 gives "DX", 1 gives "PX", and
                    // any other type gives "IO". The image is added to the series that N-SET will
                    // report.
                    if (bMppsEnabled) {
                        int nType = cdimage.getImageType();
                        String strModality = "IO";
                        if (nType == 2) {
                            strModality = "DX";
                        } else if (nType == 1) {
                            strModality = "PX";
                        }
                        if (cSeries != null) {
                            cSeries.getSeries().setModality(strModality);
                            cSeries.addImage(cdimage);
                        }

                    }
                }
            }

        } else {
            // Runs the dialog's OK action without displaying it, so the import uses the values
            // given to the constructor.
            importDlg.onOK();
            bSaveStatus = importDlg.getSaveStatus();

            final CDecodedImage cdimage = importDlg.getImage();
            if (cdimage != null) {
                if (twain) {
                    capturedImages.add(cdimage);
                } else if (SwingUtilities.isEventDispatchThread()) {
                    m_ImgContext.addImage(cdimage);
                    m_ImgContext.sortData();
                    notifyImageLoadListeners();
//---- if no 2d module may be displayed, adding a frame is not needed                                                            
                    if (addToFrame) {
                        addImageToFrame(cdimage);
                        revalidate();
                    }
                } else {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            m_ImgContext.addImage(cdimage, m_App.getImagingProxy());
                            m_ImgContext.sortData();
                            notifyImageLoadListeners();
//---- if no 2d module may be displayed, adding a frame is not needed                            
                            if (addToFrame) {
                                addImageToFrame(cdimage);
                                revalidate();
                            }
                        }
                    });
                }

                // Same modality mapping as in the dialog branch. For example, an image of type 1
                // sets the series modality to "PX".
                if (bMppsEnabled) {
                    int nType = cdimage.getImageType();
                    String strModality = "IO";
                    if (nType == 2) {
                        strModality = "DX";
                    } else if (nType == 1) {
                        strModality = "PX";
                    }
                    if (cSeries != null) {
                        cSeries.getSeries().setModality(strModality);
                        cSeries.addImage(cdimage);

                    }
                }

            }

        }
        // Starts as true, so N-SET is skipped only when a sender thread exists and reports that
        // N-CREATE did not succeed.
        boolean bMppsCreated = true;
        //----- begin DICOM Mpps support
        if (bMppsEnabled && m_WorklistEntry != null) {

            //must check here, if create time is ok
            if (mppsSenderThread != null) {
                mppsSenderThread.getCreateOK();
            }

            // The N-CREATE thread is interrupted before the N-SET thread is created, so at most
            // one sender thread from this import stays active.
            if (mppsSenderThread != null) {
                if (!mppsSenderThread.getCreateOK()) {
                    bMppsCreated = false;
                }
                mppsSenderThread.interruptThread();
            }

            if (bMppsCreated) {
//          send N-SET mpps     
//          write images with N-SET
                mppsSenderThread = new MppsSenderThread(DcmMppsScu.N_SET, performedProcedureStep, m_CPatient, m_WorklistEntry, cStudy, cSeries, m_ClientWorkstation.getDeviceID(), cAe);
                mppsSenderThread.startThread(m_DicomProxy);
            }

        }
        //----- end DICOM Mpps support
        return bSaveStatus;
    }

    /**
     * Ask user for confirmation if the given image has to be retrieved.
     * The image is then loaded again into the global image context and
     * optionally a frame showing the image is opened and shown.
     *
     * @param cdimage		The given archived image that has to be retrieved
     *
     * @param selectAfterRetrieval true if the image is to be opened in a frame
     * after the retrieval
     *
     * @return true if the image was successfully retrieved, false otherwise
     */
    private boolean askForImageRetrieval(CDecodedImage cdimage,
            boolean selectAfterRetrieval) {
        boolean success = false;

        // An image without CImage data cannot be retrieved, so the user is not asked.
        CImage cimage = cdimage.getCImage();
        if (cimage == null) {
            return false;
        }

        // The int value of attribute 131 is shown to the user as the archive ID. The message shows
        // "unknown" when that attribute is missing.
        String strArchiveID = "unknown";
        ImageAttrib attID = cimage.getAttrib(131);
        if (attID != null) {
            strArchiveID = Integer.toString(attID.getIntValue());
        }

        int option = JOptionPane.showConfirmDialog(m_App.getMainFrame(),
                ResImg.L_IMAGE_ARHIVED_INTO + " ID " + strArchiveID + ". " + ResImg.L_RETRIEVE_IMAGE_QUERY,
                ResBase.L_LTA, JOptionPane.YES_NO_OPTION);
        if (option == JOptionPane.YES_OPTION) {
            LinkedList<CDecodedImage> list = new LinkedList<CDecodedImage>();
            list.add(cdimage);
            // Counts as success only when at least one image came back from its archive.
            int successCount = retrieveImages(list);
            if (successCount > 0) {
                success = true;

                // The list stays empty when no selection is wanted. The listener is still
                // registered so it can remove itself after the refresh.
                LinkedList<ImageInfo> imagesToSelect = new LinkedList<ImageInfo>();
                if (selectAfterRetrieval) {
                    imagesToSelect.add(cdimage.getImageInfo());
                }

                // Registered before refreshImageList so that it receives the load notification
                // triggered by this refresh.
                LTARetrieveListener listener = new LTARetrieveListener(imagesToSelect);
                registerImageLoadListener(listener);
                refreshImageList(false);
            }
        }
        return success;
    }

    /**
     * Opens the retrieved images once the image list has been reloaded,
     * then unregisters itself
     */
    private class LTARetrieveListener implements IImageLoadListener {

        /**
         * IDs of the images to open once the reload finishes. May be empty.
         */
        private LinkedList<ImageInfo> m_imageList;

        /**
         * Create this Listener to open and show the given list of Images
         * after the current refresh of the imageList
         *
         * @param imagesToRetrieve Images to open after a acutal retrieve
         */
        public LTARetrieveListener(LinkedList<ImageInfo> imagesToRetrieve) {
            m_imageList = imagesToRetrieve;
        }

        @Override
        public void imagesLoaded(ImgContext ctx) {

            // Looks each image up by ID in the context passed to the callback, rather than reusing
            // objects captured before the reload.
            for (ImageInfo ii : m_imageList) {

                CDecodedImage existingImage = ctx.findImage(ii.getImageID());
                if (existingImage == null) {
                    RxLogWriter.LOG.debug("XRayModule: LTARetrieveListener: CDecodedImage not found:" + ii.getImageID());
                } else {
                    // An image whose reloaded data still marks it as archived is not opened.
                    if (!existingImage.getCImage().isArchived()) {
                        addImageToFrame(existingImage);
                    }
                }
            }
            // Removes itself after the first notification, so later reloads do not reopen these
            // images.
            removeImageLoadListener(this);
        }
    }

    /**
     * retrieve images passed as the function's argument from their archives
     *
     * @param cdImageList : list of the image data for the images to retrieve
     *
     * @return the number of images successfully added from archive
     */
    private int retrieveImages(LinkedList<CDecodedImage> cdImageList) {
        int successCount = 0;

        // Null or empty input returns 0 without creating a retriever or showing any dialog.
        if (cdImageList == null || cdImageList.size() == 0) {
            return successCount;
        }
        try {
            // convert to cimages and sort them 
            LinkedList<CImage> imageList = new LinkedList<CImage>();

            // Entries without CImage data are skipped silently and are not counted.
            for (CDecodedImage cd : cdImageList) {
                CImage cimage = cd.getCImage();
                if (cimage == null) {
                    continue;
                }
                imageList.add(cimage);

            }
            // Sorted with ArchiveTools' archive comparator. The chooser below is shown again
            // whenever consecutive images differ in archive ID, so this order decides how many
            // times the user is asked.
            Collections.sort(imageList, ArchiveTools.getArchiveComparator());

            ArchiveRetriever retriever = new ArchiveRetriever(m_ImagingProxy, m_App);
            // -1 acts as the "no previous archive" marker, so the first image always gets a
            // chooser.
            int lastArchiveId = -1;
            File archiveDir = null;

            for (CImage cimage : imageList) {

                ImageAttrib attID = cimage.getAttrib(131);
                if (attID == null) {
                    continue;
                }

                int archiveId = attID.getIntValue();
                boolean showFileChooser = true;

                // ask for the archive directory only when the archive changes
                // or no directory has been chosen yet
                if (archiveId == lastArchiveId && archiveDir != null) {
                    showFileChooser = false;
                }
                lastArchiveId = archiveId;

                if (showFileChooser) {

                    ImageAttrib attDefPath = cimage.getAttrib(132);
                    // The chooser starts in "." when the image has no attribute 132.
                    String strDefPath = ".";
                    if (attDefPath != null) {
                        strDefPath = attDefPath.getStringValue();
                    }

                    archiveDir = retriever.showFileChooser(this, strDefPath, archiveId);

                    RxLogWriter.LOG.debug("Archive dir = " + archiveDir);
                }

                // No directory chosen means this image is skipped and not counted.
                if (archiveDir == null) {
                    continue;
                }

                // Passed as false to retrieveImage. A non-null result is the only thing counted
                // here.
                boolean returnData = false;
                try {
                    CImage retrievedImage = retriever.retrieveImage(m_CPatient, cimage, archiveDir, returnData);
                    if (retrievedImage != null) {
                        successCount++;
                    }

                } catch (Exception ex) {
                    RxLogWriter.LOG.error("XRayModule: retrieveImages: retrieveImage: imageID: " + cimage.getImageID(), ex);
                    RxLogWriter.LOG.error(ex);
                    String msg = ex.getMessage();
                    JOptionPane.showMessageDialog(this, msg, ResBase.L_LTA, JOptionPane.ERROR_MESSAGE);
                }

            }
            // Reloads the patient with images after the loop, even when nothing was retrieved.
            retriever.loadPatientWithImages(m_CPatient, true);

        } catch (Exception e) {
            RxLogWriter.LOG.error("XRayModule, retrieveImages:", e);
            RxLogWriter.writeAllStackTraces();
        }
        return successCount;

    }

    @Override
    public void selectionChanged() {
        // Forwards selection changes to the overview panel so its display follows the current
        // selection.
        m_OverviewPanel.selectionChanged();
    }

    @Override
    public boolean askForImageRetrieval(CDecodedImage cdimage) {
        // Used from the overview panel. Images retrieved this way are not opened in a frame
        // afterwards.
        boolean selectIn2dModule = false;
        return askForImageRetrieval(cdimage, selectIn2dModule);
    }

    @Override
    public void imageRightClicked(Object cdimage, int x, int y) {

    }

    @Override
    public void prepareImageDblClicked(Object image) {
        if (image instanceof CDecodedImage) {
            CDecodedImage cdimage = (CDecodedImage) image;
            // Rejects the same image types that imageDblClicked refuses to open, so no full-size
            // image is prepared for an image that will not be shown.
            if (cdimage.getImageType() == 5 && cdimage.getImageInfo().getImageSubType() == 1) {
                RxLogWriter.LOG.debug("XRayModule:don't open 3d images in xray module");
                return;
            }
            if (cdimage.getImageType() == 8) {
                RxLogWriter.LOG.debug("XRayModule:don't open surface scan images in xray module");
                return;
            }     
        }    
        if (image instanceof CDecodedImage) {
            RxLogWriter.LOG.debug("XRayModule:prepareImageDblClicked:preparing single full size image...");
            // m_PreparingImage stays true while getFullSizedImage runs synchronously. The counters
            // are volatile so that another thread can read the progress.
            m_PreparingImage = true;

            //start preparing the full sized image right away and assume it will be needed
            m_PrepareCount = 1;
            m_PrepareMax = 1;
            XRayModule.this.getFullSizedImage((CDecodedImage) image);
            m_PreparingImage = false;
        } else if (image instanceof ArrayList) {
            ArrayList<CDecodedImage> imageStack = (ArrayList) image;
            RxLogWriter.LOG.debug("XRayModule:prepareImageDblClicked:preparing image stack:" + imageStack.size());
            //prepare the full sized images
            m_PrepareMax = imageStack.size();
            m_PrepareCount = 1;
            m_PreparingImage = true;
            for (CDecodedImage cdimage : imageStack) {
                XRayModule.this.getFullSizedImage(cdimage);
                m_PrepareCount++;
            }
            m_PreparingImage = false;
        }

    }

    @Override
    public void imageDblClicked(Object image) {
        // Set when any double-clicked image is archived. Such clicks only start retrieval, and the
        // LTARetrieveListener opens the images later.
        boolean isArchived = false;
        if (image instanceof CDecodedImage) {
            CDecodedImage cdimage = (CDecodedImage) image;
            if (cdimage.getImageType() == 5 && cdimage.getImageInfo().getImageSubType() == 1) {
                RxLogWriter.LOG.debug("XRayModule:don't open 3d images in xray module");
                return;
            }
            if (cdimage.getImageType() == 8) {
                RxLogWriter.LOG.debug("XRayModule:don't open surface scan images in xray module");
                return;
            }     
        }         
        if (image instanceof CDecodedImage) {
            CDecodedImage cdimage = (CDecodedImage) image;
            if (cdimage.getCImage().isArchived()) {
                boolean selectAfterRetrieve = true;
                askForImageRetrieval(cdimage, selectAfterRetrieve);
                //The image will be opened when the retrieve is finished
                isArchived = true;
            }
            //---- double clicked a stacked image, perform on all images in stack
            if (cdimage.getStackedImages() != null) {
                // Double-clicking a stacked image acts on the whole stack, so the later
                // frame-opening code takes the Collection branch.
                image = cdimage.getStackedImages();
            }
        } else if (image instanceof ArrayList) {
            // In a stack, each archived image gets its own confirmation dialog.
            ArrayList<CDecodedImage> imageStack = (ArrayList) image;
            for (CDecodedImage cdimage : imageStack) {
                if (cdimage.getCImage().isArchived()) {
                    boolean selectAfterRetrieve = true;
                    askForImageRetrieval(cdimage, selectAfterRetrieve);
                    //The image will be opened when the retrieve is finished
                    isArchived = true;
                }
            }
        }
        if (isArchived) {
            return;
        }
        // Frame cursors are reset and the wait cursor is shown while frames are being opened.
        m_ImageFrames.forEach(f -> f.resetCursor());
        setCursor(UITools.WAIT_CURSOR);

        if (image instanceof CDecodedImage) {
            CDecodedImage cdimage = (CDecodedImage) image;
            // An image of type 9999 opens the study linked to its thumbnail instead of a frame.
            if (cdimage.getImageType() == 9999) {
                CStudy cs = cdimage.getThumbnailLinkedStudy();
                viewStudy(cs);
            } else {
                addImageToFrame(cdimage);
            }
            // Opened images are deselected, and selectionChanged below updates the overview to
            // match.
            cdimage.setSelected(false);

        } else if (image instanceof Collection) {
            ArrayList<CDecodedImage> imageStack = (ArrayList) image;
            addImageToFrame(imageStack);
            for (CDecodedImage cdimage : imageStack) {
                cdimage.setSelected(false);
            }

        }
        selectionChanged();
        setCursor(UITools.DEFAULT_CURSOR);
    }

    @Override
    public void exportImages(AbstractList<CDecodedImage> cdimages) {
        // Default export: only the given images, with annotations and measurements drawn.
        exportImages(cdimages, false, true, true);
    }

    @Override
    public void exportImages(AbstractList<CDecodedImage> cdimages, boolean bExportAllImages) {
        // Same defaults as above, with the caller choosing whether all images are exported.
        exportImages(cdimages, bExportAllImages, true, true);
    }

    /**
     * exports the given images
     *
     * @param cdimages list data of the image to be exported
     * @param bExportAllImages true if all images should be exported
     * @param showAnnotations annotations will be drawn on exported images
     * @param showMesurements measurements will be drawn on export images
     * @see
     * <code>ImgExporter</code>
     */
    public void exportImages(AbstractList<CDecodedImage> cdimages, boolean bExportAllImages, boolean showAnnotations, boolean showMesurements) {
        //just for safety
        if (cdimages == null || cdimages.size() == 0) {
            JOptionPane.showMessageDialog(this, ResBase.MSG_SELECT_AT_LEAST_ONE_IMAGE, ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
            return;
        }

        //no export of archived images
        //only retain images which are already available
        LinkedList<CDecodedImage> notArchived = ArchiveTools.removeArchivedImages(cdimages);
        if (notArchived == null || notArchived.size() == 0) {
            JOptionPane.showMessageDialog(this, ResBase.MSG_RETRIEVE_ARCHIVED_IMAGES, ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
            return;
        }

        // The wait cursor is restored in the finally block, even when the export fails.
        try {
            this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            //the image may not be loaded yet (i.e. currently not rendered in the 2D module)
            // --> gets it from server and stores it in model
            LinkedList<CDecodedImage> imagesToExport = new LinkedList<CDecodedImage>();
            // An image is exported only if getFullSizedImage returns true for it. Images that fail
            // to load are left out of the export without any message.
            for (CDecodedImage cdimage : notArchived) {
                if (getFullSizedImage(cdimage)) {
                    imagesToExport.add(cdimage);
                }
            }
            // When exporting all images, the annotation and measurement flags are not passed to
            // ImgExporter.
            if (bExportAllImages) {
                ImgExporter.exportAllImages(this, m_CUser, m_CPatient, m_App, imagesToExport);
            } else {
                ImgExporter.exportImages(this, m_CUser, m_CPatient, m_App, imagesToExport, showAnnotations, showMesurements);
            }
        } catch (Exception e) {
            RxLogWriter.LOG.error("XRayModule: exportImages: ", e);
            RxLogWriter.LOG.catching(e);
            RxLogWriter.LOG.catching(e);
        } finally {
            this.setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * returns a new list holding only the selected images of the given list
     *
     * @param images input data of the images to examine
     * @return the selected images, or null if images is null
     *
     */
    private LinkedList<CDecodedImage> keepOnlySelected(AbstractList<CDecodedImage> images) {
        // Returns null for null input and an empty list when no image is selected. The input list
        // itself is not changed.
        if (images == null) {
            return null;
        }
        LinkedList<CDecodedImage> selected = new LinkedList<CDecodedImage>();
        for (CDecodedImage cdimage : images) {
            if (cdimage.isSelected()) {
                selected.add(cdimage);
            }
        }
        return selected;
    }

    Container m_OldParent = null;

    volatile boolean m_PreparingAdjustmentDlg = false;

    /**
     * Prepares the image view for all images
     */
    private void prepareImageView() {
        prepareImageView(-1);
    }

    @Override
    public MultiImageFrame getSelectedMultiFrame() {
        // Answers the multi-frame request with the currently selected main image frame.
        return getSelectedMainFrame();
    }    
}
