/*
 * Implements the 3D imaging service: the entry points other modules use to open, reconstruct,
 * import, export, stitch and delete volume and surface images for the current patient. Each entry
 * point checks the current image held by the image controller or the settings, asks the user
 * through dialogs, and then calls the imaging proxy, the reconstruction API or the 3D module to do
 * the work. The object is built in two steps. The constructor stores the module, application,
 * proxy and workstation. attachGuiElementsAndServices must then run before any method that touches
 * the controller, views or permission service. Long jobs run on worker threads that share the
 * lazily created reconstruction API and one progress monitor field.
 */
package torrotor.tools;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import norrevia.NorreVia;

import belsatec.archive.ArchiveRetriever;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.ExportTools;
import belsatec.tools.IPermissionService;
import belsatec.tools.ImportTools;
import belsatec.tools.SettingsDelegator;
import belsatec.ui.ImageParamDlg;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.UITools;

import renvitec.module.XRayModule;
import renvitec.tools.ImgExporter;

import torrotor.capture.CBCTCaptureDlg;
import torrotor.capture.SmartPanRecoverer;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.module.Module3dFeatureQueryHelper;
import torrotor.panoramic.ActionController;
import torrotor.persistence.ImagePersistence;
import torrotor.renderer.RendOptions;
import torrotor.renderer.RendPreset;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.ControllableShape3D;
import torrotor.surfacescan.SurfaceController;
import torrotor.surgery.SurgeryContainer;
import torrotor.ui.CadCamImportDlg;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.ExportSTLDlg;
import torrotor.ui.GuideOrder;
import torrotor.ui.GuideOrder360Imaging;
import torrotor.ui.STLImportDialog;
import torrotor.ui.VolumePreview;
import torrotor.ui.VoxelCubeUI;

import vallanix.tools.LoginDialog;

import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;

import valroro.pmdicom.DicomImportMediator;
import valroro.pmdicom.PMDcmTools;
import valroro.pmdicom.PMEncapsulatedSTLIOD;
import valroro.service.DcmImage;

import evronia.iclient.IDentalRecordServices;

import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IDicomServices;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.math.RxMatrixUtils;
import sellemex.tools.ExportCase;
import sellemex.tools.IDicomImportMediator;
import sellemex.tools.ImageTools;
import sellemex.tools.RxVersionConverter;
import sellemex.tools.SurfaceOverlayLoader;
import sellemex.tools.TransferTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageGroup;
import sellemex.types.CImplant;
import sellemex.types.CStudy;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.CView3d;
import sellemex.types.RawImage;
import sellemex.types.SurfaceModel;
import sellemex.melmetra.ImageAttrib;
import sellemex.melmetra.ImageGroupElem;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.ImageParam;
import sellemex.melmetra.Implant;
import sellemex.melmetra.Overlay;
import sellemex.melmetra.ViewAttrib;

import solmetra.tools.PermissionTokenTool;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.melmetra.Device;

/**
 * One instance serves both the 3D imaging interface and the cloud export interface. Every method
 * of either interface reads the same patient, user and controller state, which the setters and
 * attach method install.
 */
public class VolumeImagingServiceImpl implements I3DImagingServices,ICloudSteward {

	private Img3DModule img3dModule;
	private IRxApplication m_App;
	private IImagingProxy imagingProxy;
	private Module3dFeatureQueryHelper featureQueryHelper;
	private Device m_ClientWorkstation;
	private ImageController imageController;
	private SettingsDelegator settingsDelegator;
	private VoxelCubeUI voxelCubeUI;
	private VolumePreview volumePreview;
	/**
	 * Only element 0 is read in this class. Its cross position in data coordinates is the centre
	 * of the region cut out by partialReconstruction.
	 */
	private CrossCubeOrientation[] explorerOrientations;
	private IPermissionService m_PermissionService;
	protected RendererPanelRT rendererPanel;
	private ActionController actionController;
	private SurfaceController surfaceController;
	private IDicomServices m_DicomServices;
	/**
	 * Created on first use by fetchDataSet, partialReconstruction or reconstructSmartPan, with the
	 * host and port configured at that moment. Later calls reuse the same instance even if the
	 * settings have changed.
	 */
	private NorreVia norreVia;
	/**
	 * Installed through setPatient. Several import and save paths dereference it without a null
	 * check, so a patient must be set before they run.
	 */
	private CPatient cPatient;
	private CUser cUser;
	/**
	 * Image list handed to the module by the stitch methods. It may be replaced wholesale through
	 * setImageList or created empty on first stitch. New entries are added at the head, so the
	 * most recent inputs come first.
	 */
	private LinkedList<ImageInfo> ctImages;
	/**
	 * Created on the calling thread right before the partial reconstruction worker starts. The
	 * worker then updates and closes it. A second concurrent call replaces the field while the
	 * first worker still uses it.
	 */
	private ProgressMonitor progressMonitor;
	
    /**
     * Volatile so that isAddingImages, called from another thread, sees the flag that brackets the
     * addImage calls in updateFileModuleCaseList.
     */
    private volatile boolean m_AddingImages;

	
	/**
	 * Stores only the long-lived collaborators. GUI elements, the permission service and the
	 * controllers arrive later through attachGuiElementsAndServices. Until then, most service
	 * methods would dereference null fields.
	 */
	public VolumeImagingServiceImpl(
			Img3DModule img3dModule, 
			IRxApplication app,
			IImagingProxy imagingProxy,
			Module3dFeatureQueryHelper featureQueryHelper,
			Device clientWorkstation) {
		
		this.img3dModule = img3dModule;
		this.m_App = app;
		this.imagingProxy = imagingProxy;
		this.featureQueryHelper = featureQueryHelper;
		this.m_ClientWorkstation = clientWorkstation;
		
	}
	
	/**
	 * Second initialisation step. It supplies the controller, settings, views, renderer and
	 * permission service that nearly every interface method uses, so it must be called once the
	 * module's UI exists and before the service is used.
	 */
	public void attachGuiElementsAndServices(
		 ImageController imageController,
		 SettingsDelegator settingsDelegator,
		 VoxelCubeUI voxelCubeUI,
		 VolumePreview volumePreview,
		 CrossCubeOrientation[] explorerOrientations,
		 IPermissionService permissionService,
		 RendererPanelRT rendererPanel,
		 ActionController actionController,
		 SurfaceController surfaceController) {
		
		this.imageController = imageController;
		this.settingsDelegator = settingsDelegator;
		this.voxelCubeUI = voxelCubeUI;
		this.volumePreview = volumePreview;
		this.explorerOrientations = explorerOrientations;
		this.m_PermissionService = permissionService;
		this.rendererPanel = rendererPanel;
		this.actionController = actionController;
		this.surfaceController = surfaceController;
	}

	@Override
	public List<Implant> getCurrentImplants() {
		
		// Without a loaded image an empty, freshly allocated list is returned rather than null.
		// Callers can iterate the result without a check.
		if (!imageController.imageAvailable()) {
			return new LinkedList<>();
		}
		
		return imageController.getCurrentImplants();		
	}

	@Override
	public void fetchDataSet() {
		
	      // Setting 1 gives the reconstruction host and port. An empty host or a negative port
	      // means reconstruction is not configured, and the method stops with a warning before any
	      // API object is created.
	      String host = settingsDelegator.getStringVal(1, true);
	      int port = settingsDelegator.getIntVal(1);
	      if (host == null || host.length() == 0 || port < 0) {
	    	  JOptionPane.showMessageDialog(img3dModule, ResImg3D.MSG_RECO_NOT_CONFIGURED, null, JOptionPane.WARNING_MESSAGE);
	    	  return;
	      }
	      
          // Refuses to start while the voxel cube UI reports busy, so a fetch never overlaps other
          // volume work.
          if (voxelCubeUI.isBusy()) {
        	  JOptionPane.showMessageDialog(img3dModule, ResImg3D.MSG_ROMEXIS_BUSY);
        	  return;
          }
          
        // Lazy creation shared with partialReconstruction and reconstructSmartPan. Later calls
        // keep this instance but still pass the current host and port to getDebugDataset.
        if (norreVia == null) {
  	      	
        	norreVia = new NorreVia(null, host, port);
        
        } 

        // The flag is raised before the dataset dialog and stays set even if the user cancels or
        // no dataset is chosen.
        voxelCubeUI.m_ReReconstruct = true;
        // The picker runs in fetch mode, which changes only the dialog title. It preselects the
        // frameset whose name best matches the current image's date and time. It returns at once
        // without a dialog on an exact match, and returns null on cancel or error.
        String datasetID = getDataSetID(imageController.getCImage(), norreVia, host, port, false, true);
        if (datasetID == null || datasetID.length() < 1) {
        	
        	JOptionPane.showMessageDialog(img3dModule,
        			ResImg3D.MSG_FETCH_DATASET_ERROR,
        			ResImg3D.L_FETCH_DATASET_ERROR,
        			JOptionPane.ERROR_MESSAGE);
        	return;
        }
        
        // The download and save run off the calling thread so the slow getDebugDataset call does
        // not freeze the caller. The ID, host and port are captured as effectively final locals.
        Thread fetcher = new Thread(new Runnable() {
        	
        	@Override
        	public void run() {
                // A non-modal wait dialog is shown during the blocking download and hidden as soon
                // as the call returns, whether or not data came back.
                JOptionPane          pleaseWait  = new JOptionPane(ResImg.L_PLEASE_WAIT+"...", JOptionPane.INFORMATION_MESSAGE);
                JDialog              d           = pleaseWait.createDialog(m_App.getMainFrame(), ResImg3D.L_FETCHING_DATASET);
                d.setModal(false);
                d.setVisible(true);
                long starttime = System.nanoTime();
                RxLogWriter.LOG.debug("VolumeImagingServiceImpl:fetchDataSet:calling NORREVIA:getDebugDataset("+host+", "+port+", "+datasetID+")");
                byte[] data = norreVia.getDebugDataset(host, port, datasetID);
                RxLogWriter.LOG.debug("VolumeImagingServiceImpl:fetchDataSet:NORREVIA:getDebugDataset() took:"+(float)((System.nanoTime()-starttime)/1000000000.0)+" s");
                d.setVisible(false);
                if (data != null) {
                	
                	// The system look and feel is applied only for the file chooser and switched
                	// back right after, so the rest of the UI keeps the application's look.
                	UITools.setSystemLookAndFeel();
          	    	JFileChooser   chooser  = null;
          	    	chooser = new JFileChooser();
          	     	chooser.setMultiSelectionEnabled(false);
          	     	chooser.setDialogType(JFileChooser.SAVE_DIALOG);
          	    	// The suggested file name is the dataset ID with a .tar.gz suffix. The user
          	    	// may change it in the save dialog.
          	    	chooser.setSelectedFile(new File(datasetID+".tar.gz"));
          	     	int     returnVal = chooser.showSaveDialog(m_App.getMainFrame());
          	     	UITools.setRomexisLookAndFeel();
          	     	if( returnVal == JFileChooser.APPROVE_OPTION ) {
          	     		
          	    		File f = chooser.getSelectedFile();
          	    		// An existing file is overwritten only after an explicit Yes. Any other
          	    		// answer ends the worker without writing.
          	    		if (f.exists()) {
          	    			
          	    			int opt = JOptionPane.showConfirmDialog(img3dModule,
          	    					RxText.Q_FILE_EXISTS_OVERWRITE + "\n\n" + f.getPath(),
          	    					ResImg3D.L_FETCH_DATASET,
          	    					JOptionPane.YES_NO_OPTION);
          	    			if (opt != JOptionPane.YES_OPTION) return;
          	    		}
          	    		try {

          	            	FileOutputStream output = new FileOutputStream(f);
          	            	// The buffer is written in whole 1 MiB blocks, then any tail. For a
          	            	// 2.5 MiB array, steps is 2, two 1,048,576-byte blocks go out, and the
          	            	// final 524,288 bytes are written by the remainder branch.
          	            	int steps = data.length/(1024*1024);
          	            	int written = 0;
          	            	for (int i=0; i<steps; i++) {
          	            		output.write(data, written, 1024*1024);
          	            		written += 1024*1024;
          	            	}
          	            	if (written < data.length) {
          	            		output.write(data, written, data.length-written);
          	            	}
          	            	output.close();

          	    		} catch (Exception e) {
          	    			
          	    			JOptionPane.showMessageDialog(img3dModule,
          	    					e.getMessage(),
          	    					ResImg3D.MSG_FETCH_DATASET_ERROR_WRITING,
          	    					JOptionPane.ERROR_MESSAGE);
          	    		}
          	     	}
                } else {
                	
                	// A null result from the reconstruction API is reported with the no-data
                	// message as the dialog title and no body text.
                	JOptionPane.showMessageDialog(img3dModule,
                			null,
                			ResImg3D.MSG_FETCH_DATASET_NO_DATA,
                			JOptionPane.ERROR_MESSAGE);
                }
        	}
        });
        fetcher.start();
	}
		
	
	@Override
	public void partialReconstruction() {

		// A region reconstruction needs an open volume. Without one, the user is told so and
		// nothing is started.
		if (!imageController.imageAvailable()) {
			JOptionPane.showMessageDialog(img3dModule, ResImg3D.MSG_ROI_RECO_NO_VOLUME, ResImg3D.L_ROI_RECO_NO_VOLUME, JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		int roi = imageController.getCImage().getIntAttrib(610);
		
		if (roi == 1) {
			JOptionPane.showMessageDialog(img3dModule, ResImg3D.MSG_ROI_RECO_ALREADY_ROI, ResImg3D.L_ROI_RECO_ALREADY_ROI, JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// String attribute 611, when present, takes priority as the dataset ID. Otherwise string
		// param 605 is used. For example, a value in 611 is used even if 605 also holds one.
		String stitchedID = imageController.getCImage().getStringAttrib(611);
		String datasetID = stitchedID == null ? imageController.getCImage().getStringParam(605) : stitchedID;
		RxLogWriter.LOG.debug("VolumeImagingServiceImpl:partialReconstruction:datasetID:"+datasetID+":stitchedID:"+stitchedID);
		
		if (datasetID == null) {
			JOptionPane.showMessageDialog(img3dModule, ResImg3D.MSG_ROI_RECO_NO_ID, ResImg3D.L_ROI_RECO_NO_ID, JOptionPane.INFORMATION_MESSAGE);
			return;			
		}
		
		boolean cuon = imageController.getCImage().getDoubleParam(619) > 0.0;
		
		// Unlike fetchDataSet, this path creates the API without validating the host and port
		// first.
		if (norreVia == null) {
	   	      
			String host = settingsDelegator.getStringVal(1, true);
			int port = settingsDelegator.getIntVal(1);
			norreVia = new NorreVia(null, host, port);
		} 
		
		int[] detailedResults = new int[10];
		// The reconstruction side is asked whether a fast high-resolution partial reconstruction
		// is possible for this dataset. If not, the method stops before any thread, monitor or
		// view change.
		if (!norreVia.fastPartialHighResPossible(datasetID, detailedResults)) {

			JOptionPane.showMessageDialog(img3dModule, ResImg3D.MSG_ROI_RECO_NON_SUPPORTED_PROGRAM, ResImg3D.L_ROI_RECO_NON_SUPPORTED_PROGRAM, JOptionPane.INFORMATION_MESSAGE);
			return;
		}
	      
		Thread partial = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				boolean fullskull = false;
        
				ImageInfo ii = imageController.getCImage().getImageInfo();
				int sourceimageid = ii.getImageID();

				if ((int)imageController.getCImage().getDoubleParam(1000) == 211) {
					
					fullskull = true;
				}
				
				// Attributes are cloned and params are taken as the live list. The new image is
				// built from these, minus param 107.
				LinkedList<ImageAttrib> ia = imageController.getCImage().cloneAttributes();
				
				LinkedList<ImageParam> ip = imageController.getCImage().getImageParams();
				
				//   Calculate ROI volume
				
				int origVoxelSize = ii.getPixelSize();
				// The new voxel size is half the original, in the units of ImageInfo pixel size.
				// For example, 200 becomes 100, doubling the resolution inside the cut-out region.
				int newVoxelSize = origVoxelSize/2;
        
				// The cube sizes are the volume's current dimensions. They drive both the position
				// corrections and the half-size region requested below.
				int cx = imageController.getSizeX();
				int cy = imageController.getSizeY();
				int cz = imageController.getSizeZ();
				
				int prestitchedframes = 0;
				int prestitchedwidth = 0;
				int prestitchedheight = 0;
				try {
					
					// The int form of attribute 611 is looked up here. A positive value means the
					// volume came from other images, whose own sizes are then read from the list
					// model.
					int stitchedID = imageController.getCImage().getIntAttrib(611);
					RxLogWriter.LOG.debug("stitchedID:"+stitchedID);
					
					if (stitchedID > 0) {
						
						// The first list entry that has the matching image ID, or that shares the
						// dataset ID in param 605, supplies the prestitched sizes. Scanning stops
						// at the first match.
						for (CImage ci : volumePreview.m_VolumeTableModel.m_CImages) {
							
							RxLogWriter.LOG.debug("ci:"+ci.getImageID());
							if (ci.getImageID() == stitchedID) {
								
								prestitchedframes = ci.getIntAttrib(142);
								prestitchedwidth = ci.getIntAttrib(140);
								prestitchedheight = ci.getIntAttrib(141);
								RxLogWriter.LOG.debug("prestitchedframes:found1:"+prestitchedframes);
								break;
							}
							
							if (datasetID.equals(ci.getStringParam(605))) {
								
								prestitchedframes = ci.getIntAttrib(142);
								prestitchedwidth = ci.getIntAttrib(140);
								prestitchedheight = ci.getIntAttrib(141);
								RxLogWriter.LOG.debug("prestitchedframes:found2:"+prestitchedframes);
								break;
							}
						}
					}
					
				} catch (Exception exx) {exx.printStackTrace(System.out);}

				// The cross position is truncated to whole voxels. It serves as the centre of the
				// region, first in current-cube coordinates, then corrected below.
				Point3d focusPnt  = explorerOrientations[0].getCrossPositionInData();
				int posx = (int)focusPnt.x;
				int posy = (int)focusPnt.y;
				int posz = (int)focusPnt.z;

				RxLogWriter.LOG.debug("VolumeImagingServiceImpl:partialReconstruction:cube center: " + focusPnt + " cube dimensions " + cx + " " + cy + " " + cz);
				
				// When attributes 142, 141 and 140 (oframes, oheight, owidth) are positive and
				// smaller than the cube, the position is shifted by half the padding. For example,
				// cz 400 and oframes 300 move posz down by 50.
				int oframes = imageController.getCImage().getIntAttrib(142);
				if (oframes > 0) {
					
					posz -= (cz-oframes)/2;
				}
				
				int oheight = imageController.getCImage().getIntAttrib(141);
				if (oheight > 0) {
					
					posy -= (cy-oheight)/2;
				}
				
				int owidth = imageController.getCImage().getIntAttrib(140);
				if (owidth > 0) {
					
					posx -= (cx-owidth)/2;
				}

				RxLogWriter.LOG.debug("VolumeImagingServiceImpl:partialReconstruction:pos:x:"+posx+":y:"+posy+":z:"+posz+":oframes:"+oframes+":oheight:"+oheight+":owidth:"+owidth);

				// A second correction for stitched volumes. For example, oframes 300 and
				// prestitchedframes 200 move posz down by another 100, into the coordinates of the
				// prestitched data.
				if (prestitchedframes > 0) {
					
					posz -= oframes-prestitchedframes;
				}
				
				if (prestitchedwidth > 0) {
					
					posx -= owidth-prestitchedwidth;
				}
				
				if (prestitchedheight > 0) {
					
					posy -= oheight-prestitchedheight;
				}

				RxLogWriter.LOG.debug("VolumeImagingServiceImpl:partialReconstruction:pos:x:"+posx+":y:"+posy+":z:"+posz+":psframes:"+prestitchedframes+":psheight:"+prestitchedheight+":pswidth:"+prestitchedwidth);

				// The requested box is half the cube size on each axis, centred on the position
				// and clamped inside the cube. For example, cx 400 and posx 250 give nx 150 and
				// range 150 to 350. posx 50 clamps to 0 to 200, and posx 390 clamps to 200 to 400.
				int nx = (posx-cx/4);
				if (nx < 0) nx = 0;
				if (nx > cx-cx/2) nx = cx-cx/2;
				int ny = (posy-cy/4);
				if (ny < 0) ny = 0;
				if (ny > cy-cy/2) ny = cy-cy/2;
				int nz = (posz-cz/4);
				if (nz < 0) nz = 0;
				if (nz >= cz-cz/2) nz = cz-cz/2;
				
				setCImage(null, false);
				img3dModule.selectSubModule(0);
				m_App.selectModule(img3dModule, false);
				
				RxLogWriter.LOG.debug("VolumeImagingServiceImpl:partialReconstruction:x:"+nx+"-"+(nx+cx/2)+":y:"+ny+"-"+(ny+cy/2)+":z:"+nz+"-"+(nz+cz/2)+":vso:"+origVoxelSize+":vsn:"+newVoxelSize+":ID:"+datasetID);
				
				// retVal is filled by the API. Index 0 holds the status code used in the error
				// branch, and indices 1 to 3 hold the returned dimensions used to build the
				// RawImage.
				int[] retVal = new int[5];
				short[][] data = norreVia.getPartOfAnOldReconstruction(
						retVal, 
						nx, nx+cx/2, 
						ny, ny+cy/2, 
						nz, nz+cz/2, 
						origVoxelSize, 
						newVoxelSize, 
						datasetID);

				if (data != null) {
					
					RxLogWriter.LOG.debug("VolumeImagingServiceImpl:partialReconstruction:got data dimensions:x:"+retVal[1]+":y:"+retVal[2]+":z:"+retVal[3]);

					// The monitor is assumed to exist. It was created before the thread started,
					// and only this worker advances and closes it.
					progressMonitor.setProgress(50);
					progressMonitor.setNote(ResImg3D.MSG_CBCT_CAPTURE_SAVING);
					RawImage ri = new RawImage(retVal[1],retVal[2],retVal[3],data,null);
					// A copy of the source ImageInfo gets the halved pixel size and ID 0, so it is
					// inserted as a new image. The current user, when known, is recorded as
					// updater and operator.
					ii = new ImageInfo(ii);
					ii.setPixelSize(newVoxelSize);
					ii.setImageID(0);
					if (cUser != null) {
						ii.setUpdatedBy(cUser.getPersonID());
						ii.setOperatorID(cUser.getPersonID());
					}
						

					//   Copy the params list, leaving out param 107
					LinkedList<ImageParam> newpars = new LinkedList<>();
					// Every param except number 107 is carried over to the new image. The
					// attributes are reused as cloned earlier.
					for (ImageParam par : ip) {

						if (par.getParamNumber() != 107) {

							newpars.add(par);
						}
					}

					//   Create cimage and related objects
					CImage cimage = new CImage(ii,newpars,ia);

					cimage.setRawImage(ri);
					cimage.replaceAttribute(8,sourceimageid);						
					cimage.replaceAttribute(610,1);						
					
					try {
						
						if (cUser != null)
							cimage.replaceAttribute(23,cUser.getPersonID());						

						if (img3dModule.m_WorklistEntry != null) {
							
							PMDcmTools.addWorklistInfo(cimage, img3dModule.m_WorklistEntry);					
						}					
						
						PMDcmTools.addWorkstationInfo(cimage);					
						
						// After insertion the server's copy is merged back and the raw pixels are
						// set again, so the displayed image keeps the data just received. If
						// insertion throws, the error is printed and the unsaved image is still
						// shown.
						CImage savedImage = insertImage(cimage);
						cimage.updateContents(savedImage);
						cimage.setRawImage(ri);
						
					} catch (Exception ex) { ex.printStackTrace(System.out); }
					
					setCImage(cimage, true);

				} else {
					

					RxLogWriter.LOG.debug("VolumeImagingServiceImpl:partialReconstruction:no data from recopc:"+retVal[0]);

					String errmsg1 = ResImg3D.MSG_FAILED_TO_GET_IMAGE_FROM_RECOPC;
					String errmsg2 = "Code:"+retVal[0];
					// Status codes -1 to -6 map to specific messages. 0 and any other value leave
					// the generic text with the raw number, for example "Code:-9".
					switch (retVal[0]) {
						
					case 0:
						break;
					case -1:
						errmsg2 = ResImg3D.MSG_ROI_RECO_ERROR_1;
						break;
					case -2:
						errmsg2 = ResImg3D.MSG_ROI_RECO_ERROR_2;
						break;
					case -3:
						errmsg2 = ResImg3D.MSG_ROI_RECO_ERROR_3;
						break;
					case -4:
						errmsg2 = ResImg3D.MSG_ROI_RECO_ERROR_4;
						break;
					case -5:
						errmsg2 = ResImg3D.MSG_ROI_RECO_ERROR_5;
						break;
					case -6:
						errmsg2 = ResImg3D.MSG_ROI_RECO_ERROR_6;
						break;
					default:
						break;
					}
					JOptionPane.showMessageDialog(img3dModule, errmsg2, errmsg1,JOptionPane.WARNING_MESSAGE);
				}
				
				// Reached on both the success and failure branches, so the monitor is always
				// completed and closed once the worker gets here.
				progressMonitor.setProgress(100);
				progressMonitor.close();
			}
		});
		
		// Zero popup delays make the monitor appear immediately. Progress 1 is set before the
		// worker starts, so the dialog shows from the outset.
		progressMonitor = new ProgressMonitor(img3dModule,ResApp.L_PARTIAL_RECONSTRUCTION,ResImg3D.MSG_ROI_RECO_FETCHING,0,100);
        progressMonitor.setMillisToDecideToPopup(0);
        progressMonitor.setMillisToPopup(0);
		progressMonitor.setProgress(1);

		partial.start();
	}


	@Override
	public void reconstructVolume() {
		
		// The dataset ID comes from param 605 of the open image, if any. With no image, null is
		// passed and capture has to find the dataset some other way.
		String datasetID = null;
		if (imageController.imageAvailable()) {
			datasetID = imageController.getCImage().getStringParam(605);
		}
		setCImage(null, false);
		img3dModule.selectSubModule(0);
		m_App.selectModule(img3dModule, false);
		img3dModule.onCaptureCBCT(false, true, datasetID, false);
	}
	
	@Override
	public void reReconstructVolume() {
		
		String datasetID = null;
		if (imageController.imageAvailable()) {
			datasetID = imageController.getCImage().getStringParam(605);
		}
		setCImage(null, false);
		img3dModule.selectSubModule(0);
		m_App.selectModule(img3dModule, false);
		// The same flow as reconstructVolume. The only difference is the first onCaptureCBCT
		// argument, true here and false there.
		img3dModule.onCaptureCBCT(true, true, datasetID, false);
	}
	
	@Override
	public void reconstructSmartPan(IImagingServices didapiServices) {
		
		// Checks the same configuration as fetchDataSet, then requires a non-null service whose
		// isDidapiAvailable returns true. Either failure stops before the dataset picker.
		String host = settingsDelegator.getStringVal(1, true);
		int port = settingsDelegator.getIntVal(1);
		if (host == null || host.length() == 0 || port < 0) {
			JOptionPane.showMessageDialog(img3dModule, ResImg3D.MSG_RECO_NOT_CONFIGURED, null, JOptionPane.WARNING_MESSAGE);
			return;
		}
		boolean didapiOk = false;
		if (didapiServices != null) {
			didapiOk = didapiServices.isDidapiAvailable();
		}
		if (!didapiOk) {
			JOptionPane.showMessageDialog(img3dModule, ResImg.MSG_DIDAPI_NOT_AVAILABLE, null, JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (norreVia == null) {
			norreVia = new NorreVia(null, host, port);
		} 
		// The picker runs in its smart-pan mode with no current image, so no frameset is
		// preselected by time and the reconstruct title is shown.
		String id = getDataSetID(null, norreVia, host, port, true, false);
		if (id != null && id.length() > 0) {
			SmartPanRecoverer reco = new SmartPanRecoverer(norreVia,
					didapiServices, imagingProxy, img3dModule,
					host, port, m_ClientWorkstation.getDeviceID());
			// Recovery receives the current user's ID and the pregnancy flag. It runs only when a
			// non-empty dataset ID was chosen.
			reco.startRecovery(id, cUser.getPersonID(), cPatient, isPatientPregnant());
		}
    }
	
    /**
     * Reports false when no patient is set or no dental record service is registered. Otherwise it
     * returns whatever the dental record service answers.
     */
    public boolean isPatientPregnant() {
    	
    	boolean isPregnant = false;
    	IDentalRecordServices dentalRecord = (IDentalRecordServices)m_App.getServiceProvider(IDentalRecordServices.class);
    	
    	if(this.cPatient != null  && dentalRecord != null ) {
    		isPregnant=dentalRecord.isPatientPregnant();
    	}
    	
    	return isPregnant;
    }
    

    @Override
    public void importSTLToViewer(File stlFile, CImage parentCImage, int stlNumber) {
    	
		// Reading image from the input file
		byte[] STLData = null;
		try {
			
			STLData = FileTools.readAsBytes(stlFile);
            
        } catch( Exception e ) {
        
        	RxLogWriter.LOG.debug("VolumeImagingServiceImpl:onImportProFaceImage() - Reading STL image failed.");
        }

		int userID = cUser.getPersonID();
		
		try {
			
			// Each numbered STL gets its own file type spaced 20 apart. For example, stlNumber 2
			// gives type 1440 and stlNumber 0 gives 1400.
			int stlType = 1400 + (20 * stlNumber);
			imagingProxy.saveImageSpecificBinaryFile(userID, parentCImage, stlType, STLData);

		} catch (Exception e) {
			
			// Save failures are only logged. The caller gets no signal that the file was not
			// stored.
			RxLogWriter.LOG.catching(e);
		}
		
	}
    

	@Override
	public void importRawImage() {

		// Only files with the .rec extension are offered, and the all-files filter is switched
		// off.
		RxFileFilter filter = new RxFileFilter();
		filter.addExtension("rec");
		filter.setDescription(ResImg3D.L_RECONSTRUCTION_IMAGES);
		
	    Frame parentFrame = m_App.getMainFrame();
	      
        UITools.setSystemLookAndFeel();
	    JFileChooser chooser = new JFileChooser();
	    chooser.setFileFilter(filter);
	    chooser.setAcceptAllFileFilterUsed(false);
	    chooser.setMultiSelectionEnabled(true);			
	    int returnVal = chooser.showOpenDialog(parentFrame);
	    UITools.setRomexisLookAndFeel();
	    
	    if (returnVal == JFileChooser.APPROVE_OPTION) {	        	
	    	
	        File file = chooser.getSelectedFile();
			String path = file.getAbsolutePath();
			
			// The wait cursor stays up while the raw file is read and inserted. A null result from
			// saveImageToDB, after its own error dialog, is still passed to setCImage.
			img3dModule.setCursor(Img3DModule.WAIT_CURSOR);
			CImage cimage = saveImageToDB(path);
			
			boolean addToList = true;
			setCImage(cimage, addToList);		
			
			img3dModule.setCursor(Img3DModule.DEFAULT_CURSOR);
	    }		
	}
    
	@Override
	public void onImportSTLFile(File file, byte[] stlBytes, CImage params, boolean launchAfterImport) {

		// Importing a model needs the surface scan feature. Without it, the user is told and
		// nothing is read.
		if (!featureQueryHelper.isSurfaceScanEnabled()) {
			JOptionPane.showMessageDialog(img3dModule, ResImg3D.L_NO_SURFACE_MODULE);
			return;
		}

		try {
			if (file == null && stlBytes == null)
				return;

			CImage savedStlCImage;

			// In-memory bytes win over the file when both are given. Both null returns silently.
			// The params and attributes of the template image, if any, are attached to the new
			// model.
			if (stlBytes != null) {
				savedStlCImage = ImportTools.import3dModel(m_App, m_App.getCurrentPatient(), stlBytes,
						4, getParamsFrom(params), getAttribsFrom(params),
						Optional.of(Integer.valueOf(3)));
			} else {
				savedStlCImage = ImportTools.import3dModel(m_App, m_App.getCurrentPatient(), file,
						4, getParamsFrom(params), getAttribsFrom(params),
						Optional.of(Integer.valueOf(3)));
			}
			if (savedStlCImage != null) {

				img3dModule.onModelImportFinished(savedStlCImage, launchAfterImport);
			} else {
				RxLogWriter.LOG.debug("ERROR: Exception while importing STL file:");
				JOptionPane.showMessageDialog(img3dModule, "Non supported STL file", "Non supported STL file",
						JOptionPane.INFORMATION_MESSAGE);
			}

		} catch (Exception ex) {
			// Exceptions from the import are printed, not shown. Only a null result produces the
			// unsupported-file dialog.
			ex.printStackTrace(System.out);
		}
	}

	@Override	
	public CImage onImportOBJFile(File file, byte[] stlBytes, CImage params, boolean launchAfterImport, CPatient patient) {

		// Unlike the STL path, the patient comes from the caller and only the file is used. The
		// byte argument is ignored. A null result shows a dialog and returns null.
		CImage savedObjModel = ImportTools.import3dModel(m_App, patient, file,
				4, getParamsFrom(params), getAttribsFrom(params),
				Optional.of(Integer.valueOf(3)));
		if (savedObjModel == null) {
			RxLogWriter.LOG.debug("ERROR: Exception while importing OBJ file:");
			JOptionPane.showMessageDialog(img3dModule, ResImg3D.L_NONSUPPORTED_OBJ_FILE,
					ResImg3D.L_NONSUPPORTED_OBJ_FILE_TITLE,
					JOptionPane.INFORMATION_MESSAGE);
			return null;
		}

		img3dModule.onModelImportFinished(savedObjModel, launchAfterImport);
		return savedObjModel;
	}
	

    /**
     * Null-tolerant accessor, so imports can pass a missing template image straight through.
     */
    public LinkedList<ImageAttrib> getAttribsFrom(CImage image) {
    	return image == null ? null : image.getAttributes();
	}

    /**
     * Reads the PRO file and stores it as a new image of the given patient.
     *
     * @param proFile PRO file
     * @param patient owner of the new image
     * @return the saved image, or null if saving failed
     */
    @Override
    public CImage importProFaceImage(File proFile, CPatient patient) {

        // Reading image from the input file
        byte[] profaceData = null;
        try {

            profaceData = FileTools.readAsBytes( proFile );

        } catch( Exception e ) {

            RxLogWriter.LOG.debug("VolumeImagingServiceImpl:onImportProFaceImage() - Reading ProFace image failed.");
        }
        
        CImage savedProFaceCImage = null;
        try {
			
        	// Save data
			String fileNameBase = UUID.randomUUID().toString();
			savedProFaceCImage = createCImageFromProfaceData(profaceData, patient, cUser, fileNameBase);

        } catch (Throwable e) {

            RxLogWriter.LOG.catching(e);
        }
        return savedProFaceCImage;
    }

    /**
     * Converts PRO bytes into a version 8 image and saves it in three ordered steps. The image is
     * inserted without overlays or thumbnail, the original bytes are stored under the new image,
     * and each overlay gets the new image ID and is upserted and attached. With no active
     * overlays, the converted image is returned without being inserted.
     */
    public CImage createCImageFromProfaceData(byte[] profaceData, CPatient patient, CUser cuser, String fileNameBase) throws Exception {
		
    	// Store entire data to version 8 CImage
    	CImage savedProFaceCImage = RxVersionConverter.createCImageFrom( profaceData, 8 );
    	
    	// Set authorship to the outer shell and the overlays
    	if(cuser!=null) {
    		// Authorship is stamped on the image and on every overlay, active or not, before
    		// anything is sent. A null user leaves both unchanged.
    		savedProFaceCImage.getImageInfo().setUpdatedBy(cuser.getPersonID());
    		for(CSurfaceOverlay cso: savedProFaceCImage.getCSurfaceOverlays()) {
    			cso.getSurfaceOverlay().setUpdatedBy(cuser.getPersonID());
    		}
    	}
    	
    	if( savedProFaceCImage.getActiveCSurfaceOverlays() == null || savedProFaceCImage.getActiveCSurfaceOverlays().isEmpty() ) {

    		return savedProFaceCImage;
    	}
    	
    	// Store the original file to the server as separate file
    	CSurfaceOverlay profaceCSO = savedProFaceCImage.getActiveCSurfaceOverlays().get( 0 );
		LinkedList<CSurfaceOverlay> csos = savedProFaceCImage.getCSurfaceOverlays();
    	// The overlays are not persisted with the new image; they are attached after it has been saved.
    	savedProFaceCImage.setCSurfaceOverlays(null);
		// The thumbnail bytes are kept aside and cleared so they are not sent with the insert.
		// They are restored at the end, after the module's thumbnail is updated from them.
		byte[] thumbBytes = savedProFaceCImage.getArrImage();
		// Clear array image from ProFace image before it is inserted
    	savedProFaceCImage.setArrImage(null);
    	// The image is replaced by the server's returned copy. From here on getImageID is the new
    	// persistent ID used for the binary file and the overlays.
    	savedProFaceCImage = ImageTools.insertImage( imagingProxy, patient, null, savedProFaceCImage, null, this.m_ClientWorkstation.getDeviceID(),false, true );
    	String filePath = imagingProxy.saveBinaryFile(savedProFaceCImage, fileNameBase, profaceData, "pro");
    	profaceCSO.getSurfaceOverlay().setOriginalFile(filePath);

		// Now the image is persisted, the overlays can be
		// added
		for (CSurfaceOverlay cso : csos) {
			cso.setImageID(savedProFaceCImage.getImageID());
			// The upsert result replaces the loop variable, so the image receives the server's
			// version of each overlay rather than the local one.
			cso = imagingProxy.upsertCSurfaceOverlay(cso, true);
			savedProFaceCImage.addSurfaceOverlay(cso);
		}

		if (thumbBytes != null) {
			BufferedImage thumbImage = ImageTools.loadFromByteArr(thumbBytes, null);
			if (thumbImage != null) {
				img3dModule.updateProFaceThumbnail(savedProFaceCImage, thumbImage);
			}
			// Restore the array image
			savedProFaceCImage.setArrImage(thumbBytes);
		}
    	
    	return savedProFaceCImage;
	}

	@Override
    public void setUser(CUser cuser) {
        this.cUser = cuser;
    }

	@Override
    public CPatient getPatient() {
        return this.cPatient;
    }
  
	@Override
    public void setPatient( CPatient cpatient ) {
        this.cPatient = cpatient;
    }
	
	@Override
	public void exportImplantsToMaterialise(int recipient) {

		// A null authorisation result means the user may not export, and the method returns
		// without any message.
		if (m_PermissionService.authorizedForExport() == null) return;

		RxLogWriter.LOG.debug("VolumeImagingServiceImpl:exportImplantsToMaterialise:"+recipient);
		
		if (featureQueryHelper.isImplantEnabled()){

			try {

				LinkedList<CImplant> imps = imageController.getCImage().getImplants();
				// The dialogs open when the image has implants, or for recipient 1 even with none.
				// A null or empty list with any other recipient shows the no-implants message.
				if (imps != null && !imps.isEmpty() || recipient == 1) {
					
					int impc = 0;
					if (imps != null) {
						
						for (CImplant i : imps) {
							// Implants whose manufacturer equals the surface manufacturer constant
							// are not counted. For example, two such implants give impc 0, so
							// recipient 3 gets the no-implants message.
							if (!STLImportDialog.SURFACE_MANUFACTURER.equals(i.getImplant().getManufacturer())) {
								
								impc++;
							}
						}
					}
					// Recipient 2 opens its own dialog without the count check. Recipient 1 opens
					// the order dialog even with zero counted implants.
					if (recipient == 2) {
						GuideOrder360Imaging orderDialog = new GuideOrder360Imaging(img3dModule.getAppFrame(), img3dModule,imageController,actionController);
						orderDialog.setVisible(true);
					} else {
						if (impc>0 || recipient==1) {
							
							GuideOrder pm = new GuideOrder(img3dModule, imageController, actionController, recipient);
							pm.setVisible(true);
							
						} else {		
							
							JOptionPane.showMessageDialog(m_App.getMainFrame(), null, ResImg3D.MSG_ORDER_GUIDE_NO_IMPLANTS, JOptionPane.INFORMATION_MESSAGE);	
						}
					}
				} else {	

					JOptionPane.showMessageDialog(m_App.getMainFrame(), null, ResImg3D.MSG_ORDER_GUIDE_NO_IMPLANTS, JOptionPane.INFORMATION_MESSAGE);	
				}

			} catch (Exception ex) { RxLogWriter.LOG.error(ex); }

		} else {
			
			JOptionPane.showMessageDialog(m_App.getMainFrame(), null, ResImg3D.L_IMPLANT_NOT_INITIALIZED, JOptionPane.INFORMATION_MESSAGE);
		}
	}

	@Override
	public void exportSTL() {
		
		if (!imageController.imageAvailable())
			return;
		
		// The renderer's mode, threshold and transparency are captured before any change and
		// passed to the export dialog as its old values.
		int oldmode = 0;
		int oldthres = 0;
		double oldtransp = 0;
		if (rendererPanel != null) {
			
			oldmode = rendererPanel.getMode();
			oldthres = rendererPanel.getThreshold();
			oldtransp = rendererPanel.getTransparency();
			
			// Modes below 3 are switched to a surface preset: mode 5, transparency 0, threshold
			// 1100, brightness 2500, smoothing on. Mode 3 and above are left as they are.
			if (oldmode < 3) {
				
				RendPreset rp = new RendPreset();
				rp.setMode(5);
				rp.setTransparency(0);
				rp.setThreshold(1100);
				rp.setBrightness(2500);
				rp.setSmoothing(true);
				
				RendOptions.setPreset(voxelCubeUI, imageController, rendererPanel, rp);
			}
		}
		ExportSTLDlg exp = new ExportSTLDlg (m_App.getMainFrame(), imageController.getCImage(),rendererPanel,oldmode,oldthres,oldtransp);
		exp.setVisible(true);
	}

	@Override
	public boolean setSelectedWithImage(ImageInfo imageInfo) {
		// The module is selected with force on before the image opens, and the method always
		// reports true.
		boolean force = true;
		m_App.selectModule(img3dModule,force);
		img3dModule.onViewImage( imageInfo );
		return true;
	}

	@Override
	public String exportSTLfromDBService(CImage cimage, String path, String filenameBase) {	
		// Delegates to the shared exporter with this module and proxy. The result string comes
		// back unchanged.
		return TransferTools.exportStlFromDb(img3dModule, imagingProxy, cimage, path, filenameBase);
	}

	@Override
	public CImage stitchForViewer( List<CImage> imagesToStitch ) {

		// All list and module work is deferred to the Swing event thread. The method therefore
		// returns null at once, before any stitching has happened.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {					

				// The first call creates the shared list. Later calls keep prepending to it, so it
				// grows with each stitch request.
				if(ctImages==null) {
					ctImages = new LinkedList<>();
				}
				boolean resetCurrentImage = true;
				LinkedList<Integer> imagesToOpen = new LinkedList<Integer>();
				// add inputs to this list 
				for (CImage image: imagesToStitch) {
					imagesToOpen.add(image.getImageID());
					ImageInfo imageInfo = new ImageInfo(image.getImageInfo());
					// Each input is inserted at index 0 without a duplicate check. For inputs A,
					// B, the list starts B, A, and repeating the call adds them again.
					ctImages.add(0,imageInfo);
				}

				img3dModule.setImageList(ctImages,true,resetCurrentImage);


				// Stitching must wait until the module is on screen. A helper thread polls
				// isShowing every 100 ms and then hands onStitch back to the event thread, so the
				// event thread itself never blocks on the wait.
				Thread waiter = new Thread(new Runnable() {

					@Override
					public void run() {

						while(!img3dModule.isShowing()){
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
							}
						}

						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								img3dModule.onStitch(imagesToOpen, true);
							}
						});
					}
				});
				waiter.start();
			}
		});

		return null;
	}

	@Override
	public CImage stitchForViso( List<CImage> imagesToStitch ) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {					

				if(ctImages==null) {
					ctImages = new LinkedList<>();
				}

				boolean resetCurrentImage = true;
				LinkedList<Integer> imagesToOpen = new LinkedList<Integer>();
				// add inputs to this list 
				for (CImage image: imagesToStitch) {
					// Duplicate IDs among the inputs are logged and not added to the open list.
					// For inputs 5, 5, 7, onStitch receives 5 and 7.
					if(imagesToOpen.contains(image.getImageID())) {
						RxLogWriter.LOG.debug("image="+image.getImageID()+" already in list, skip it");
					}else {
						imagesToOpen.add(image.getImageID());
					}

					// The shared list is searched by image ID. Inputs already present are not
					// prepended again, so repeated calls don't grow the list with copies.
					boolean foundInList = false;
					for(ImageInfo oneLoopImage: ctImages) {
						if(oneLoopImage.getImageID()==image.getImageID()) {
							foundInList = true;
							break;
						}
					}

					if(foundInList) {
						RxLogWriter.LOG.debug("image="+image.getImageID()+" already in list, skip it");
					}else {
						ImageInfo imageInfo = new ImageInfo(image.getImageInfo());
						ctImages.addFirst(imageInfo);				
					}
				}


				img3dModule.setImageList(ctImages,true,resetCurrentImage);


				Thread waiter = new Thread(new Runnable() {

					@Override
					public void run() {

						while(!img3dModule.isShowing()){
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
							}
						}

						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								img3dModule.onStitch(imagesToOpen, true);
							}
						});
					}
				});
				waiter.start();

			}
		});

		return null;
	}

	@Override
	public CView3d createRadiologyView( String finding ) {

		// Returns null when no image is open. Otherwise the view built by the current UI is
		// registered through the controller, and the controller's returned object is handed back.
		if( !imageController.imageAvailable() ) return null;

		CView3d view = img3dModule.getCurrentUI().createRadiologyView( finding );
		view = imageController.addRadiologyView( view );

		return view;
	}

	@Override
	public boolean setRadiologyView( int viewID ) {

		boolean success = false;

		try {
			CView3d view = null;
			CImage curImage = imageController.getCImage();
			if( curImage != null ) {

				// The view is looked up by ID on the current image only. A missing image or ID
				// only writes a debug line.
				view = curImage.getView3d( viewID );
			}

			if( view != null ) {

				// Only views of type 7 are applied. View attribute 28 names the sub-module UI the
				// view belongs to, and that UI is selected first.
				if( view.getViewType() == 7 ) {

					// Switch to the UI the view was created in
					ViewAttrib uiKeyAttr = view.getViewAttribute( 28 );
					String uiKey = uiKeyAttr.getStringValue();

					int index = img3dModule.getIndex( uiKey );
					img3dModule.selectSubModule( index );

					// The stored view is applied only if the selection really switched to the UI
					// with that key. A key that getIndex cannot resolve leaves the view unapplied.
					if( uiKey.equals( img3dModule.getCurrentUI().getUIKey() ) ){

						// Apply the stored view to the current UI
						img3dModule.getCurrentUI().setView( 0, view, true, true );
					}
				}
			} else {

				RxLogWriter.LOG.debug("VolumeImagingServiceImpl: setRadiologyView: cannot find radiology view ID " + viewID + " for current cimage" );
			}

		} catch( Exception e ) {

			RxLogWriter.LOG.error("VolumeImagingServiceImpl: setRadiologyView, Exception : ", e);
			RxLogWriter.writeAllStackTraces();

			RxLogWriter.LOG.catching(e);
		}

		return success;
	}

	@Override
	public void setCImage(CImage cimage, boolean addToList) {
		// Thin pass-through. Clearing with null and false is the common way this class empties the
		// viewer before long operations.
		img3dModule.setCImage(cimage, addToList);
	}
	
	/**
	 * Persists through ImagePersistence with the current patient, this workstation's device ID and
	 * the DICOM services set by setServices, and returns the saved image.
	 */
	@Override
	public CImage insertImage(CImage cimage) throws Exception {

		// Save data
		return ImagePersistence.insertImage(cimage, cPatient, imagingProxy, this.m_ClientWorkstation.getDeviceID(), this.m_DicomServices );
	}

	@Override
	public void storeCurrentCImage() {
		// store the image to the server
		if( imageController != null && imageController.imageAvailable() ) {

			// The current view is stored first so that updateImage sends an image already carrying
			// that view.
			imageController.storeCurrentView();

			imageController.updateImage(img3dModule, imageController.getCImage());
		}
	}	
	

	  @Override
	  public void onDigitalCast() {
		  if( voxelCubeUI != null ) {
			  voxelCubeUI.onDigitalCast();
		  }
	  }
    
	@Override
	public void updateImageList(boolean resetCurrentImage) {

		// Nothing is loaded, and the module list is left untouched, when no patient is set.
		if (cPatient==null){
    		return;
    	}
    	
    	ImageInfo imageInfo = new ImageInfo();
    	imageInfo.setPatientID(cPatient.getPersonID());
    	// The filter asks for type 5, subtype 1. The same ImageInfo is then switched to type 8,
    	// subtype 0 for the second query.
    	imageInfo.setImageType(5);
    	imageInfo.setImageSubType(1);

    	LinkedList<ImageInfo> listImageInfo = null;
		try {

			listImageInfo = imagingProxy.getImageInfos(imageInfo);
			
		} catch (Throwable e) {
				
			RxLogWriter.LOG.catching(e);
			RxLogWriter.LOG.debug("VolumeImagingServiceImpl:updateImageList:"+e);
			for (StackTraceElement ste : e.getStackTrace())
				RxLogWriter.LOG.debug(ste);
			
			JOptionPane.showMessageDialog( m_App.getMainFrame(), ResImg3D.MSG_FAILED_GET_IMAGES,RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE );
		}
		
		// Results of the second query are appended to the first and sorted by image ID, highest
		// first. For example, IDs 3, 7 and 5 end up as 7, 5, 3.
		if (featureQueryHelper.isSurfaceScanEnabled()) {
			
			try { 
				imageInfo.setImageType(8);
				imageInfo.setImageSubType(0);
				
				LinkedList<ImageInfo> listFaceImageInfo = imagingProxy.getImageInfos(imageInfo);
				
				listImageInfo.addAll(listFaceImageInfo);
				Comparator<ImageInfo> comparator = new Comparator<ImageInfo>() {
				@Override
				public int compare(ImageInfo o1, ImageInfo o2) {
					ImageInfo i1 = o1;
					ImageInfo i2 = o2;
					int res = 0;
					if (i1.getImageID() < i2.getImageID()) {
						res = 1;
					} else if (i1.getImageID() > i2.getImageID()) {
						res = -1;
					}
					return res;
				}
	
			};
			Collections.sort(listImageInfo, comparator);
			comparator = null;
			
			} catch (Throwable e) {
				
				RxLogWriter.LOG.catching(e);
				RxLogWriter.LOG.debug("VolumeImagingServiceImpl:updateImageList:"+e);
				for (StackTraceElement ste : e.getStackTrace())
					RxLogWriter.LOG.debug(ste);
				
				JOptionPane.showMessageDialog( m_App.getMainFrame(), ResImg3D.MSG_FAILED_GET_IMAGES,RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE );
			}
			
		}

		// Reached even after a failed query, so the module may receive whatever list value is
		// left.
		img3dModule.setImageList(listImageInfo,true,resetCurrentImage);
	}

	  @Override
	  public CUser getCUser() {
	    return cUser;
	  }

	  @Override
	  public Device getClientWorkstation() {
	    return m_ClientWorkstation;
	  }

      @Override	
      public void importCadCamDlg(
    		  CUser cuser, 
    		  CPatient cpatient, 
    		  Frame frame,
    		  String cadcamZIPfile) {
    
    	  // The default AE title for this workstation is looked up, and its return value is not
    	  // used.
    	  int devID = getClientWorkstation().getDeviceID();
    	  CLocalSettings.getDefaultClientAeTitle(devID);
    	  
    	  final String dirFile = cadcamZIPfile;
    	  final Frame fframe = frame;
    	  final CUser ccuser = cuser;
    	  final CPatient ccpatient = cpatient;
    
    	  // The import dialog is created and shown from a new thread rather than the caller's. The
    	  // patient, frame and ZIP path are captured in final locals.
    	  Thread importThread = new Thread() {
    		  @Override
    		  public void run() {

    			  CadCamImportDlg importDlg = new CadCamImportDlg(fframe, ccpatient, m_App, null);
    			  importDlg.setCadCamDirFile(dirFile);
    			  importDlg.setVisible(true);
    		  }
    	  };
    	  importThread.start();
      }
      

      @Override
      public void import3DService( final String fileName ) {
    	  
    	  // A null authorisation blocks every import type.
    	  if (m_PermissionService.authorizedForImport() == null)
  			return;
    	  
    	  File selectedFile = new File(fileName);

    	  // Dispatch is by lower-cased file extension. For example, SCAN.STL goes to the STL path,
    	  // and any extension other than .pro, .stl or .ply is treated as DICOM.
    	  if( selectedFile.getName().toLowerCase().endsWith(".pro") ) {

    		  RxLogWriter.LOG.debug("VolumeImagingServiceImpl (import3DService) Importing PRO file:"+fileName);
    		  final File pro = selectedFile;
    				  
    		  onImportProFaceImage(pro, true);
    		  
    		  RxLogWriter.LOG.debug("VolumeImagingServiceImpl (import3DService) OK");
    		  return;
    		  
    	  } else if( selectedFile.getName().toLowerCase().endsWith(".stl") ) {

    		  RxLogWriter.LOG.debug("VolumeImagingServiceImpl (import3DService) Importing STL file:"+fileName);
			  final File stl = selectedFile;
			  
    		  onImportSTLFile(stl, null, null, true);
    		  
    		  RxLogWriter.LOG.debug("VolumeImagingServiceImpl (import3DService) OK");
    		  return;
    		  
    	  } else if( selectedFile.getName().toLowerCase().endsWith(".ply") ) {

    		  RxLogWriter.LOG.debug("VolumeImagingServiceImpl (import3DService) Importing PLY file:"+fileName);
			  final File ply = selectedFile;
			  
    		  importPLYFile(ply, null, true);
    		  
    		  RxLogWriter.LOG.debug("VolumeImagingServiceImpl (import3DService) OK");
    		  return;
    		  
    	  } else {

    		  RxLogWriter.LOG.debug("VolumeImagingServiceImpl (import3DService) Importing DCM file:"+fileName);
    		  final File dcm = selectedFile;
    		  RxLogWriter.LOG.error("VolumeImagingServiceImpl:import3DService() -> (4) onImportDicomImageMF()");
    		  onImportDicomImageMF(dcm, true);

    		  RxLogWriter.LOG.debug("VolumeImagingServiceImpl (import3DService) OK");
    	  }
      }    
      
	  /**
	   * Same import call as STL and OBJ: model type 4, the template's params and attributes,
	   * optional value 3. A null result shows the unsupported dialog and skips the view.
	   */
	  public void importPLYFile(File file, CImage params, boolean addToViewAfterInit) {

			CImage savedPlyModelImage = ImportTools.import3dModel(m_App, m_App.getCurrentPatient(), file,
					4, getParamsFrom(params), getAttribsFrom(params),
					Optional.of(Integer.valueOf(3)));
			if (savedPlyModelImage == null) {
				RxLogWriter.LOG.debug("ERROR: Exception while importing PLY file:");
				JOptionPane.showMessageDialog(img3dModule, "Non supported PLY file", "Non supported PLY file",
						JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			img3dModule.onModelImportFinished(savedPlyModelImage, addToViewAfterInit);
		}

	/**
	 * A null file or a failed save returns null before the module or the file list is touched. On
	 * success the image is shown and added to the file module list.
	 */
	public CImage onImportProFaceImage(File file, boolean launchAfterImport) {
		if (null == file)
			return null;

		// Store in db and create a cimage of it.
		CImage savedProFaceCImage = importProFaceImage(file, cPatient);
		if (null == savedProFaceCImage)
			return null;

		this.img3dModule.onModelImportFinished(savedProFaceCImage, launchAfterImport);
		
		updateFileModuleCaseList(savedProFaceCImage);
		
		return savedProFaceCImage;
	}
	
	public boolean onImportDicomImageMF(File file, boolean launchAfterImport) {

		if( file == null )
			return false;
		
	    // The current image is cleared before the modal dialog, and finalisation is requested so
	    // that its data can be released.
	    this.setCImage(null,false);
		System.runFinalization();

		ImageParamDlg importDlg = new ImageParamDlg(
				m_App.getMainFrame(), 
				ResImg.L_IMPORT_DICOM, 
				file, 
				true, 
				this.imagingProxy, 
				this.cPatient, 
				this.cUser,
				this.m_ClientWorkstation.getDeviceID(),
				false, 
				false,
				-1,
				null,
				-1.0,
				this.img3dModule.m_WorklistEntry,
				false,
				null, 
				-1,
				false,
				0,
				this.m_DicomServices );

		importDlg.setVisible(true);
		// Any dialog result other than OK ends the import with false, before any progress monitor
		// is created.
		if( importDlg.getReturnValue() != JOptionPane.OK_OPTION ) 
			return false;

		// The monitor is stored statically on DcmImage so the decoding code can report into it.
		// Its popup timing and first progress step are set on the event thread.
		DcmImage.setProgressMonitor(new ProgressMonitor(img3dModule,ResImg.L_IMPORT_DICOM,ResImg3D.MSG_READING_DATA,0,100));
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				DcmImage.getProgressMonitor().setMillisToDecideToPopup(0);
				DcmImage.getProgressMonitor().setMillisToPopup(0);
				DcmImage.getProgressMonitor().setProgress(5);
			}
		});

		CDecodedImage cdimage = importDlg.getImage();
		// The decoded image is taken and the dialog's own reference is reset. A null image returns
		// false.
		importDlg.resetImage();

		if (cdimage == null) 
			return false;

		boolean addToList = true;
		CImage cimage = cdimage.getCImage();

		// Values from the DICOM file are imported into the image only when the dialog did not
		// already apply an XML file.
		if (!importDlg.hasXMLFileBeenImported()) {

			IDicomImportMediator dicomImporter = new DicomImportMediator();

			cimage = TransferTools.importCImageValues(dicomImporter, imagingProxy, cimage, file.getAbsolutePath(), false, cPatient, cUser, false);
		}
		// Type 8 images take the 3D model path. A missing patient ID (0) is filled from the
		// current patient, the monitor is closed early, and the model is imported and thumbnailed.
		if (cimage.getImageType() == 8) {
			
			if (cimage.getImageInfo().getPatientID() == 0) {
				
				cimage.getImageInfo().setPatientID(cPatient.getPersonID());
			}
			
			DcmImage.getProgressMonitor().close();
			cimage = ImportTools.import3dModel(m_App, cPatient, cimage, 4, null, null);
			ImportTools.generateAndUpdateThumbnailForSurfaceScan(cimage, imagingProxy);
			
			ArrayList<ImageAttrib> newImageAttributes = new ArrayList<>();
			// Any UIDs generated here are saved one attribute at a time and merged back. A failure
			// is logged and the import still finishes.
			boolean updateUIDSNeeded = PMEncapsulatedSTLIOD.populateNecessaryUIDs(cimage, newImageAttributes);
			if (updateUIDSNeeded) {
				try {
                    
					for (ImageAttrib attr : newImageAttributes) {
						
				    	ImageAttrib savedAttrib = imagingProxy.updateImageAttrib(null, attr, m_App.getCurrentUser().getUserToken());
				    	cimage.replaceAttribute(savedAttrib);
				    	
					}
			    } catch (Exception e) { 
			    	
			    	RxLogWriter.LOG.error("onImportDicomImageMF: error while updating image attribs", e);
			    }	
            }
			this.img3dModule.onModelImportFinished(cimage, addToList);
			
		} else if( cimage.getRawImage() == null ) {

			//  No pixel data: open it in the X-ray module

			IImagingServices imagingServices = (IImagingServices)m_App.getServiceProvider( IImagingServices.class );
			// An image without pixel data is passed to the imaging service, which this code casts
			// to XRayModule, to open there. If no service is registered, nothing opens.
			if( imagingServices != null ) {

				((XRayModule)imagingServices).setSelectedWithImage( cdimage );
			}

		} else {
			
			this.img3dModule.onModelImportFinished(cimage, addToList);
		}

		// Every successful path, including the X-ray one, adds the decoded image to the file
		// module list and completes the monitor before returning true.
		updateFileModuleCaseList(cdimage);
		
		DcmImage.getProgressMonitor().setProgress(99);
		DcmImage.getProgressMonitor().close();

		return true;
	}
	
	@Override
	public int getClientWsId(){
		// Returns 0 when no workstation device was supplied.
		return m_ClientWorkstation!=null ? m_ClientWorkstation.getDeviceID() : 0;
	}

	@Override
    public LinkedList<String> exportDcmImageToFile( boolean removeCubing, boolean anonymize, boolean anonymizeNameOnly, CPatient patient, int nCompressMode, boolean enhancedCT, CStudy cstudy, String pathName, CDecodedImage cim ) throws Exception {

		boolean useProcessedImage = true;
		boolean sendVOI_LUT = false;
		String[] forcedSOPClasses = null;
		String[] forcedModalities = null;
		
        // The DICOM application entity title is chosen from the workstation's device ID, and the
        // file list written by DcmImage is returned unchanged.
        String clientAeTitle = CLocalSettings.getDefaultClientAeTitle( m_ClientWorkstation.getDeviceID() );
        LinkedList<String> exportedNames = DcmImage.saveImage( clientAeTitle, patient, cim, true, enhancedCT, cstudy, pathName, null, false, false, anonymize, 1, anonymizeNameOnly, sendVOI_LUT, forcedSOPClasses, forcedModalities, null, nCompressMode, null );
         
        return exportedNames;
    }
	
	@Override
	public boolean deleteImage(CImage cimage){
		// Default deletion asks for confirmation and also inactivates dependent surgery data.
		return deleteImage(cimage, true, true);
	}

	/**
	 * Inactivates the image. A surface model that belongs to a collection group
	 * of a 3D case is not deleted.
	 * @param cimage
	 * @param confirmDelete
	 * @param deleteRecursively 
	 * @return
	 */
	public boolean deleteImage(CImage cimage,boolean confirmDelete, boolean deleteRecursively) {

		// Returns false at once when the user lacks delete rights, and again if the confirmation
		// is not answered Yes.
		if (m_PermissionService.authorizedForDelete()==null)
			return false;
		
		if (confirmDelete){
			int ret = JOptionPane.showConfirmDialog(this.img3dModule,ResImg.Q_INACTIVATE_IMAGE,RxText.L_INACTIVATE, JOptionPane.YES_NO_OPTION);
			if( ret != JOptionPane.YES_OPTION ) return false;
		}

	    // Surface models of subtype 151 are protected when in use. Every type 12 image of the
	    // patient is loaded, and if any has a type 4 group listing this image ID, deletion is
	    // refused.
	    if ((cimage.getImageType() == 8)
	        && (cimage.getImageSubType() == 151 )) {

	      LinkedList<ImageInfo> orthoCaseImageInfos = null; 
	      
	      // A missing ImageInfo or patient ID 0 skips the owner search, and deletion goes ahead.
	      int patientId = ((cimage.getImageInfo() != null) ? cimage.getImageInfo().getPatientID(): 0); 
	      if( patientId > 0 ) {
    
	        ImageInfo imageInfo = new ImageInfo(); 
	        imageInfo.setImageType( 12 ); 
	        imageInfo.setPatientID( patientId ); 
	        try {
	            // Any failure while loading the candidate owners aborts the deletion with an error
	            // message rather than risk removing a grouped model.
	            orthoCaseImageInfos = imagingProxy.getImageInfos(imageInfo);
	        } catch (Exception e) { 
	            RxLogWriter.LOG.catching(e);    
	            JOptionPane.showMessageDialog(img3dModule, ResImg3D.MSG_FAILED_CHECKING_SURFACE_SCAN_OWNER_GROUP, RxText.L_INACTIVATE, JOptionPane.ERROR_MESSAGE);    
	            return false; 
	        } 
	      }
	 
	      if( orthoCaseImageInfos != null ) {
	        for( ImageInfo ii : orthoCaseImageInfos ) {

	          CImage ownerImage = null; 
	          try {
	            ownerImage = imagingProxy.getCImage(ii, false, false); 
	          } catch (Exception e) { 
	            RxLogWriter.LOG.catching(e); 
	            JOptionPane.showMessageDialog(img3dModule, ResImg3D.MSG_FAILED_CHECKING_SURFACE_SCAN_OWNER_GROUP, RxText.L_INACTIVATE, JOptionPane.ERROR_MESSAGE); 
	            return false; 
	          } 

	          if( ownerImage != null ) {
	                
	            CImageGroup group  = ownerImage.getFirstImageGroupByType(4); 
	            if( group != null ){
	              for( ImageGroupElem elem : group.getSubElements() ) {

	                if (elem.getImageID() == cimage.getImageID()) {
	        
	                  JOptionPane.showMessageDialog(img3dModule, ResImg3D.MSG_SURFACE_MODEL_BELONGS_TO_COLLECTION, RxText.L_INACTIVATE, JOptionPane.INFORMATION_MESSAGE);
	                  return false; 
	                } 
	              } 
	            } 
	          } 
	        } 
	      } 
	    } 
		
		boolean result = false;

		try {
			
			// Shapes and image data are dropped before inactivation. This happens even if
			// inactivation then fails.
			cimage.resetShapes();
			cimage.resetImageData();
			if(deleteRecursively) {
			// Recursive deletion touches surgery data only when attribute 1802 has int value 1.
			// Then all operation steps and segments are inactivated before the image itself.
			ImageAttrib segmentTypeAttr = cimage.getAttrib(1802);
			if(segmentTypeAttr!=null && segmentTypeAttr.getIntValue()==1){ 
				SurgeryContainer.inactivateAllOperationSteps(cimage, m_App);
				SurgeryContainer.inactivateSurgerySegmentsRecursively(cimage, m_App);
			}
			}
			
			inactivateImageInfo(cimage, cUser);

			result = true;

		} catch (Throwable e) {
		
			RxLogWriter.LOG.catching(e);
			String msg = ResImg.E_UPDATE_IMAGE +" " + cimage.getImageID();
			RxLogWriter.LOG.error(msg, e);
			msg += "\n";
			msg += e.getMessage();
			
			JOptionPane.showMessageDialog(this.img3dModule, msg, RxText.L_INACTIVATE, JOptionPane.ERROR_MESSAGE);
		}
		finally {
			// Runs on success and failure alike, so the viewer never keeps showing the image that
			// was being deleted.
			this.setCImage(null, false);
		}

		// On success the list is reloaded without resetting the current image. The image is
		// dropped from the patient's cache, and image load listeners are notified.
		if( result ) {

			boolean resetCurrentImage = false;
			updateImageList(resetCurrentImage);

			if (this.cPatient!=null) {

				this.cPatient.removeCDecodedImage(cimage.getImageID());

				IImagingServices imagingServices = (IImagingServices)m_App.getServiceProvider( IImagingServices.class );
				if( imagingServices != null ) {

					imagingServices.notifyImageLoadListeners();
				}
			}
		}

		return result;
	}


	  /**
	   * Imports the PLY and texture data as a surface model of the current patient.
	   *
	   * @return a cimage of the saved proface image, or null if saving failed.
	   */
	  @Override
	  public CImage storeProfaceImage( byte[] plyBytes, byte[] textureBytes ) {

	    // Imports the PLY bytes with their texture as a model of type 8 for the current patient,
	    // with optional value 7. The result is null if the import fails.
	    CImage savedProFaceImage = ImportTools.import3dModel(m_App, cPatient, plyBytes, textureBytes, 8, null, null, Optional.of(Integer.valueOf(7)));
	    
	    return savedProFaceImage;
	  }

	@Override
	public void addProfaceOverlay(CImage savedProFaceCImage, int cbctImageId) throws Exception {
		int imageIdOfProFaceImage = savedProFaceCImage.getImageID();
		// A missing user is recorded as ID 0 on the overlay.
		int userId = cUser!=null ? cUser.getPersonID():0;
		
		SurfaceModel pfi = new SurfaceModel(savedProFaceCImage);
		
		Matrix4d offset = pfi.getOverlayOffset();
		// Matrix4d.rotZ sets the matrix to a rotation of π about Z. The Euler angles sent with the
		// overlay are derived from that resulting matrix.
		offset.rotZ( Math.PI );
		
		Vector3d eulerAngles = new Vector3d();
		if (offset != null) {
			RxMatrixUtils.getEulerAngles(offset, eulerAngles);
		}
		
		// The default overlay links the CBCT image ID with the face image ID and is inserted
		// directly through the proxy.
		Overlay overlay = CBCTCaptureDlg.createDefaultProfaceOverlay(cbctImageId, imageIdOfProFaceImage, userId, offset, eulerAngles);					
		imagingProxy.insertOverlay(overlay);
	}
	
	@Override
	public void inactivateImageInfo(CImage cimage, CUser user) throws RemoteException, Exception {
		
		ImageInfo imageInfo = cimage.getImageInfo();
		// A copy of the old info is kept, because the update sends both the previous and the new
		// state.
		ImageInfo oldImageInfo = new ImageInfo(imageInfo);

		// Status 5 is what inactivation sets. Updated date and time are zeroed, and the server's
		// returned info replaces the image's own.
		imageInfo.setStatus(5);
		imageInfo.setUpdatedBy(user.getPersonID());
		imageInfo.setUpdatedDate(0);
		imageInfo.setUpdatedTime(0);

		imageInfo = imagingProxy.updateImageInfo(oldImageInfo, imageInfo, PermissionTokenTool.getUser().getUserToken());
		cimage.setImageInfo(imageInfo);
	}
	
	/**
	 * Shows a chooser of the framesets known to the reconstruction service and returns the chosen
	 * name. An exact match with the image's date and time returns at once without the dialog.
	 * Cancel, a fetch error, or a list with no framesets returns null.
	 */
	private String getDataSetID(CImage cimage, NorreVia m_NORREVIA, String host, int port, boolean smartPan, boolean fetchDataSet) {
		
		JComboBox<String> cb = new JComboBox<String>();
		
		// The image time is made 9 characters by one leading zero if shorter, then cut to 6. For
		// example, 93015123 becomes 093015123, then 093015. With no image, 9 spaces become 6.
		String timestring = ""+(cimage==null ? "         ":cimage.getImageInfo().getImageTime());
		if (timestring.length() < 9) {
			
			timestring = "0"+timestring;
		}
		timestring = timestring.substring(0,6);

		// The comparison key is the image date followed by the 6 time characters. With no image, a
		// dash and spaces are used instead of the date.
		String imagedatetime = ""+(cimage==null ? "-       ":cimage.getImageInfo().getImageDate())+timestring;
				
		String[] framesets = null;
		
		try {
			
			// A failure to list framesets is shown with the exception's message and ends the
			// picker with null.
			framesets = m_NORREVIA.getFrameSetList(host, port, smartPan); 
			
		} catch (Exception e) {

			JOptionPane.showMessageDialog(img3dModule, e.getLocalizedMessage(), ResImg3D.MSG_NO_FRAMES_FROM_RECO, JOptionPane.ERROR_MESSAGE);
			return null;
		}
		
		// The service's current time is shown in the dialog, or "-" when it can't be read.
		String recotime = m_NORREVIA.getRecPCTime(host, port);
		if (recotime == null) 
			recotime = "-";
		final String recopctime = recotime;

		RxLogWriter.LOG.debug("VolumeImagingServiceImpl:getDataSetID:Reco PC Time:"+recopctime);

		if (framesets == null || framesets.length < 1) {
			
			cb.addItem(ResImg3D.MSG_NO_FRAMES_FROM_RECO);
		} else {

			LinkedList<String> itemList = new LinkedList<String>();

			int maxmatch = 0;
			String matched = null;
			for (String frameset : framesets) {

				// If we find a complete match, we know what frameset to use!
				if (frameset.equals(imagedatetime)) {
					
					return frameset;
				}
				
				// Counts the common leading characters with the key. The frameset with the longest
				// shared prefix is preselected, and ties keep the earlier entry. For example, with
				// key ABC123, ABC9 (3 shared) beats AB77 (2 shared).
				int matchingchars = 0;
				
				int l1 = frameset.length();
				int l2 = imagedatetime.length();
				while (matchingchars < l1 && matchingchars < l2 && frameset.charAt(matchingchars) == imagedatetime.charAt(matchingchars)) {
					
					matchingchars++;
				}
				
				if (matchingchars > maxmatch) {
					
					matched = frameset;
					maxmatch = matchingchars;
				}
				itemList.add(frameset);
			}
			
			// The entries are listed in reverse lexical order, so names that begin with a later
			// date and time appear first.
			Collections.sort(itemList, new Comparator<String>() {

				@Override
				public int compare(String str1, String str2) {

					return -str1.compareTo(str2);
				}
			});
			for (String item : itemList) {

				cb.addItem(item);
			}
			if (matched != null) {

				cb.setSelectedItem(matched);
			}
		}

		// The title depends on whether an image was given. It is overridden for fetch requests.
		String dialogTitle = cimage == null ? ResImg3D.MSG_FRAMESET_RECONSTRUCT : ResImg3D.MSG_FRAMESET_MISSING_TITLE;

		if (fetchDataSet) dialogTitle = ResApp.L_FETCH_DATASET_FROM_RECO;
		// A local dialog class that captures the combo box and the two strings built above. OK
		// only hides it, and the caller then reads the selection and the return value.
		class FrameIDDialog extends RxDialog {

			public FrameIDDialog(Frame frameOwner, String title, boolean modal, boolean largetitle) {

				super(frameOwner, title, modal, largetitle);

				setHelpText(cimage == null ? ResImg3D.MSG_FRAMESET_CHOOSE : ResImg3D.MSG_FRAMESET_MISSING);

				JLabel ci = new JLabel(ResImg3D.MSG_FRAMESET_MISSING_CI+imagedatetime);
				JLabel pcti = new JLabel(ResImg3D.MSG_FRAMESET_MISSING_RPC_TIME+recopctime);
				ci.setAlignmentX(JLabel.LEFT_ALIGNMENT);
				cb.setAlignmentX(JComboBox.LEFT_ALIGNMENT);

				add(Box.createVerticalStrut(8));
				add(pcti);
				add(ci);
				add(cb);

				addOkCancelPanel();
				pack();
			}

			@Override
			public void onOK() {

				setVisible(false);
			}

			@Override
			protected int getHelpCode() {
				return 0;
			}
		}

		// The dialog is modal, so setVisible blocks until the user closes it. The result is read
		// right after.
		FrameIDDialog choose = new FrameIDDialog(this.m_App.getMainFrame(), dialogTitle, true, true);
		LoginDialog.centerOnComponent(this.m_App.getMainFrame(), choose);
		choose.setVisible(true);

		if (choose.getReturnValue() == JOptionPane.OK_OPTION) {

			if (!((String) cb.getSelectedItem()).equals(ResImg3D.MSG_NO_FRAMES_FROM_RECO)) {

				return (String) cb.getSelectedItem();
			} else {

				return null;
			}
		}
		return null;
	}
	
	/**
	 * Converts a raw image file to a CImage and writes it into the
	 * database.
	 * @param fileName raw image file to be converted
	 * @return a CImage that represents the raw image. It returns null
	 * if something unexpected occured.
	 */

	public CImage saveImageToDB(String fileName) {

		// A raw reconstruction file becomes a type 5, subtype 1, 16-bit image in dcm format, with
		// source 1 and param 106 set to 100.0. The current patient must be set, since its person
		// ID is read without a check.
		ImageInfo imageInfo = new ImageInfo();

		imageInfo.setPatientID(cPatient.getPerson().getPersonID());
		if (cUser != null) imageInfo.setUpdatedBy(cUser.getPersonID());
		imageInfo.setImageType(5);
		imageInfo.setImageSubType(1);
		imageInfo.setBitDepth(16);
		imageInfo.setImageFormat("dcm");
		imageInfo.setImageSource(1);

		LinkedList<ImageParam> imageParams = new LinkedList<ImageParam>();

		ImageParam param = new ImageParam();
		param.setParamNumber(106);
		param.setDoubleValue(100.0);

		imageParams.add(param);

		RawImage rawImage = null;

		try {

			// A read failure shows the file name and the error, and returns null before anything
			// is inserted.
			rawImage = 	RawImage.readRawImage(fileName, true);
		} catch (Throwable e) {

			JOptionPane.showMessageDialog(img3dModule, ResImg3D.MSG_IMAGE_SAVE_READ_FAILED+" "+fileName+"\n"+e, "", JOptionPane.ERROR_MESSAGE);
			return null;
		}

		// The pixel size is taken from the raw file, so the stored image keeps its voxel spacing.
		imageInfo.setPixelSize(rawImage.getRawPixelSize());
		CImage cimage = new CImage(imageInfo, null);
		cimage.setRawImage(rawImage);
		cimage.setImageParams(imageParams);

		try {

			CStudy cstudy = null;
			boolean returnData = false;
			// The insert is asked not to return data. The result is merged into the local image,
			// and any insert error shows a dialog and returns null.
			CImage savedImage = ImageTools.insertImage( imagingProxy, cPatient, cstudy, cimage, cimage.getArrImage(), m_ClientWorkstation.getDeviceID(), returnData, false );
			cimage.updateContents(savedImage);

		} catch (Throwable e) {

			JOptionPane.showMessageDialog(img3dModule, ResImg3D.MSG_IMAGE_SAVE_FAILED+"\n"+e, "", JOptionPane.ERROR_MESSAGE);
			return null;
		}

		// The raw pixels read from disk are set again after the merge, so the returned image still
		// carries them.
		cimage.setRawImage(rawImage);

		return cimage;
	}
	
	/**
	 * Null-tolerant like getAttribsFrom, so an import without a template image passes null params.
	 */
	private LinkedList<ImageParam> getParamsFrom( CImage image ){

		  return (image == null)? null: image.getImageParams();
	  }
	  
	@Override
	public void setImageList(LinkedList<ImageInfo> stimages) {
		// Replaces the list the stitch methods prepend to. Passing null makes the next stitch
		// start a new list.
		ctImages=stimages;
	}

    @Override
    public String exportStlOrProfaceToCloudPackage( String path, CImage cimage, String filenameBase, boolean sendAsEmailLink ) {

    	// The surface UI path is used only when surface scan initialisation has finished and its
    	// UI exists. Otherwise the export goes straight to the database.
    	boolean surfaceModuleInited=false; 
    	if(img3dModule.m_SurfaceScanInitDone) {
    		surfaceModuleInited=img3dModule.m_SurfaceScanUI!=null;
    	}

    	String exportFileName="";
    	boolean success=false;

    	int imageID = cimage.getImageID();

    	int exportType = 2;
       	int modelType = -1;
       	if(cimage.getCSurfaceOverlays()!=null&& cimage.getCSurfaceOverlays().getFirst() != null)
       	{
       		modelType = cimage.getCSurfaceOverlays().getFirst().getType();
       	}
       	if(modelType==8||modelType==9){
       		exportType = 0;
       	}
    	if(surfaceModuleInited) {
	    	ControllableShape3D selectedCS = img3dModule.m_SurfaceScanUI.getControllableShapeWithImageId(imageID);
	    	// Exports with marks and implants included, for the shape that has this image ID. An
	    	// empty or null file name counts as failure and triggers the database fallback.
	    	exportFileName = img3dModule.m_SurfaceScanUI.exportSurfaceScan(
	    			path, 
	    			filenameBase, 
	    			exportType, 
	    			true, //includeMarks, 
	    			true, //includeImplants, 
	    			false, 
	    			selectedCS,
	    			null);

	    	if(exportFileName!=null && !exportFileName.isEmpty()) {
	    			success=true;

	    	}else {
	    		RxLogWriter.LOG.info("ERROR Surface scan export failed");

	    	}
    	} 
    	if(!success) {

    		// The fallback picks the database exporter by the same export type. Type 2 exports
    		// STL, and everything else exports face data.
    		if(exportType == 2){
    			exportFileName = TransferTools.exportStlFromDb(img3dModule, imagingProxy, cimage, path, filenameBase);
    		}else {
    			exportFileName = TransferTools.exportProfaceFromDB(imagingProxy, path, filenameBase, cimage);
    		}

    		if(exportFileName!=null && !exportFileName.isEmpty()) {
    			success=true;

    		}else {
    			RxLogWriter.LOG.info("ERROR Surface scan export (from DB) failed");

    		}
    	}
    	
    	// An info text file named after the base name is written only for successful exports sent
    	// as a link. A write failure is logged and the export name is still returned.
    	if(success&&sendAsEmailLink) {
       		String infoPath = path+filenameBase+".txt";
       		
    		try {
    			ExportTools.writeImageInfoFile(cimage, cPatient, this.cUser.getCPerson(), infoPath, false);
    		} catch (Exception e) {
    			RxLogWriter.LOG.error("VolumeImagingServiceImpl.exportSTLToCloudPackage() - Failed to write image info file for surface scan - " + infoPath, e);
    		}
    	}
    	return exportFileName;
    }

	@Override
	public LinkedList<String> export3x3DforCloudPackage(String exportPath, String caseFileName, ExportCase exportCase, boolean anonymizeNameOnly) {
	
		// A fresh path list is installed before exporting, so the returned list holds only the
		// files of this call.
		exportCase.setPathList(new LinkedList<String>());
		// When the exported image is the one on screen, its current view is stored first, so the
		// export reads the latest view state.
		if (this.imageController != null && this.imageController.getCImage() != null && this.imageController.getCImage().getImageID() == exportCase.getCImage().getImageID()) {
    		this.imageController.storeCurrentView();
		}
		try {
			VolumeExporter.exportVolumeAndMetadata(
					false, 
					false, 
					anonymizeNameOnly,
					true, 
					true, 
					exportCase, 
					0, 
					true, 
					null, 
					exportPath, 
					caseFileName, 
					true, 
					true, 
					false, 
					this,
					this.imagingProxy,
					this.m_ClientWorkstation.getDeviceID(),
					this.surfaceController,
					this.actionController,
					this.cUser,
					this.m_ClientWorkstation);
			
		} catch (Exception e) {
			
   			RxLogWriter.LOG.catching(e);
		}
		// Exceptions are logged only. The caller receives whatever paths were collected before the
		// failure.
		return exportCase.getPathList();
	}

	@Override
	public CUser getCUserApprovalForExport(boolean pwdRequired) {
		LoginDialog approveDlg = new LoginDialog(m_App.getMainFrame(),m_App.getResourceProxy(),true,pwdRequired,ResImg.L_APPROVAL_FOR_EXPORT,RxText.T_ERR_APPROVAL, true, false);

		// Returns the user approved in the login dialog, as its getApproval returns it for this
		// module.
		CUser cuser = approveDlg.getApproval(img3dModule);

		return cuser;
	}

	@Override
	public void exportDicomImage(CPatient patient, IRxApplication app, CDecodedImage cdImage,
			File targetImgFolder, String targetNameBase, boolean useProcessedImageIfAvailable, boolean anonymize) {

	}
	
	@Override
	public void writeImageInfoFile(CDecodedImage cdimage, String format,CPatient cpatient, String infoFileWithoutSuffix, boolean anonymizeNameOnly, String caseDescription, CUser user) {

		CPerson operator = user==null ? null : user.getCPerson();
		// The info file path is the given base plus .txt. A null user means no operator is
		// written.
		String infofilePath = infoFileWithoutSuffix+".txt";
		RxLogWriter.LOG.info("Cloud: Writing info file "+infofilePath);
   		ImgExporter.writeInfoFile(cdimage, format, cpatient, operator, infofilePath,false, anonymizeNameOnly,caseDescription);
	}

	@Override
	public void showCadcamExportDeniedMsg() {
		JOptionPane.showMessageDialog(this.img3dModule, ResImg3D.MSG_NO_PLANCAD_STL_EXPORT,ResImg3D.MSG_WARNING,JOptionPane.INFORMATION_MESSAGE);	
	}

	public void setServices(IDicomServices dicomServices) {
		// Must be called before insertImage or the DICOM import dialog, which pass these services
		// on.
		m_DicomServices = dicomServices;
	}
	
	@Override
	public CImage loadFullImageFromDB(ImageInfo info) {
		// Loads without making the image current. readImageFromDB with set true also installs it
		// in the viewer.
		return readImageFromDB(info, false);
	}
	
	/**
	 * Returns the image, possibly with pixels, by one of four paths. For an archived image it asks
	 * to retrieve it and returns the archived copy. A readable local file of a type 5 image is
	 * decoded from disk. For a type 8 model, the first active overlay's binary data is loaded.
	 * Otherwise the full image is fetched from the server and decoded if needed. With set true,
	 * the result becomes current in the viewer.
	 */
	public CImage readImageFromDB(ImageInfo info, boolean set ) {

		CImage im = null;

		img3dModule.initialiseProgressMonitor();
		ProgressMonitor m_ProgressMonitor = img3dModule.getProgressMonitor();
		
	    if(imagingProxy!=null && info!=null){
	        
	    	try {

	    		// The first request asks for neither pixels nor thumbnail, just enough to decide
	    		// which path to take.
	    		im = imagingProxy.getCImage(info, false, false);
	        	if( im != null ) {
	        		// The monitor is closed before the archive question, so the modal dialog is
	        		// not covered by the progress popup.
	        		if(im.isArchived()){	        			
	        			if (m_ProgressMonitor!=null) {
	     	    		   m_ProgressMonitor.close();
	     	    		}	        				
	        			String strArchiveID = "unknown";
	        			ImageAttrib attId = im.getAttrib(131);
	        			if (attId!=null) {
	        				strArchiveID = Integer.toString(attId.getIntValue());	        				
	        			}
	    	    		// The archive ID comes from attribute 131, or reads "unknown" when it is
	    	    		// missing.
	    	    		int option = JOptionPane.showConfirmDialog(img3dModule,ResImg.L_IMAGE_ARHIVED_INTO+" ID "+strArchiveID+". "+ResImg.L_RETRIEVE_IMAGE_QUERY,ResBase.L_LTA, JOptionPane.YES_NO_OPTION);
	    	    		if (option==JOptionPane.YES_OPTION){

	    	    			img3dModule.setRetreavingImage(true);
	    	    			img3dModule.setReadingImage(false);
	    	    			// The retrieval is run on the event thread through invokeAndWait from
	    	    			// a background thread, because it opens a folder chooser. The
	    	    			// background thread then checks the result and opens the image.
	    	    			final CImage cimage = im;

	    	    			// Retrieves the archived image; run on the event dispatch thread
	    	    			class RetriverImage implements Runnable {

	    	    				private final VolumeImagingServiceImpl owner;
	    	    				private final CImage source;
	    	    				private CImage image;

	    	    				RetriverImage(VolumeImagingServiceImpl owner, CImage source) {
	    	    					this.owner = owner;
	    	    					this.source = source;
	    	    				}

	    	    				@Override
	    	    				public void run() {
	    	    					try {
	    	    						image = owner.retrieveImage(source);
	    	    					} catch (Exception e) {
	    	    						RxLogWriter.LOG.error("VolumeImagingServiceImpl: RetriverImage: ", e);
	    	    					}
	    	    				}

	    	    				CImage getImage() {
	    	    					return image;
	    	    				}
	    	    			}

	   					Thread retrieveThread = new Thread("ImageRetrieveThread "+ RxTimeTools.getDateTimeString ()) {
	   						@Override
	   						public void run()
	   						{
	   							try{
	   								RetriverImage  rr = new RetriverImage(VolumeImagingServiceImpl.this,cimage);
	   								// Blocks this helper thread until the retrieval finishes on
	   								// the event thread. Exceptions inside the retrieval are logged
	   								// by the runnable and leave its result null.
	   								SwingUtilities.invokeAndWait(rr);
	   								CImage retrievedImage = rr.getImage();
	   								img3dModule.setRetreavingImage(false);
	   								// A null result or an image still marked archived counts as
	   								// failure and is reported as an error dialog.
	   								if (retrievedImage == null || retrievedImage.isArchived()){
	   									throw new Exception(ResBase.E_IMAGE_RETRIEVE_FAILED);
	   								}
	   								img3dModule.onViewImage();
	   							}
	   							catch (Exception e){
	   								img3dModule.setRetreavingImage(false);
	   								RxLogWriter.LOG.error("VolumeImagingServiceImpl: retrieveThread: ", e);
	   								RxLogWriter.writeAllStackTraces();
	   								String msg=e.getMessage();									
	   								JOptionPane.showMessageDialog(m_App.getMainFrame(), msg, ResBase.L_LTA, JOptionPane.ERROR_MESSAGE);
	   							}
				            }
				        };
				        retrieveThread.start();
				        // The method returns the unretrieved archived image right away. Viewing
				        // happens later when the helper thread calls onViewImage.
				        return im;
	    	    		}
	    	    		// A No answer clears the reading flags and cursor and returns the archived
	    	    		// image without pixels.
	    	    		img3dModule.setRetreavingImage(false);
	    	    		img3dModule.setReadingImage(false);
	    	    		img3dModule.setCursor( Img3DModule.DEFAULT_CURSOR );
	    	    		return im;
			    	}
	        		// For type 5 images, attribute 1 can name a local file path. If that file
	        		// exists and is readable, the DICOM is decoded from disk instead of
	        		// downloaded.
	        		if( im.getImageType() == 5) {
			    	  ImageAttrib ia = im.getAttrib(1);
			    	  if (ia!=null && ia.getStringValue()!=null) {
			    		  
			    		  File pf = new File(ia.getStringValue());
			    		  if( pf.exists() && pf.canRead() ) {

			    			  RxLogWriter.LOG.debug("VolumeImagingServiceImpl:readImageFromDB:reading local file:"+ia.getStringValue());
			    			  m_ProgressMonitor.setNote( ResImg3D.MSG_IMAGE_PROGRESS_20 );
			    			  DcmImage DicomImage = new DcmImage();
			    			  DcmImage.setProgressMonitor( m_ProgressMonitor );
			    			  DicomImage.loadFile(pf);

			    			  CDecodedImage CDImage = DicomImage.getCDImage();

			    			  RawImage ri = CDImage.getCImage().getRawImage();
 			    			  // The static DcmImage monitor is closed and cleared on the event
 			    			  // thread. The null check is repeated there because the static may
 			    			  // change before the task runs.
 			    			  if (DcmImage.getProgressMonitor()!=null)
		    	    		  {
      	   				         SwingUtilities.invokeLater(() ->{
	    	    		        	 	if (DcmImage.getProgressMonitor()!=null) {
			    	   	 		           	DcmImage.getProgressMonitor().close();
			    	   	 		           	DcmImage.setProgressMonitor(null);
	 		    	    			}
							    });
						    }		
				    		// When the file gave no pixels, this path is abandoned and the method
				    		// falls through to the full server fetch below.
				    		if (ri != null) {
				    			RxLogWriter.LOG.debug("VolumeImagingServiceImpl:readImageFromDB:frames in buffer:"+ri.getData16().length+":framel:"+ri.getData16()[0].length+":header frames:"+ri.getNumFrames()+":header framel:"+(ri.getWidth()*ri.getHeight()));
				    			m_ProgressMonitor.setProgress( 90 );
					    		m_ProgressMonitor.setNote( ResImg3D.MSG_IMAGE_PROGRESS_95 );

				    			im.setRawImage(ri);

				    			// The binary data of each active overlay is loaded. Dental models
				    			// that have colours get autoLevels applied.
				    			LinkedList<CSurfaceOverlay> csurfs = im.getActiveCSurfaceOverlays();
				    			for (CSurfaceOverlay cso : csurfs) {
				    				SurfaceOverlayLoader.loadCSurfaceOverlayBinaryData(cso, true);	
				    				if (cso.isDentalModel()) {
				    					if (cso.getSurfaceColorsF()!=null)
				    						cso.autoLevels();
				    				}
				    			}

				    			ImageTools.readJawTrackingRecords(im);
				    	        // With set true, the image becomes current without being added to
				    	        // the list, and the volume buttons are enabled.
				    	        if(set) {
				    	        	boolean addToList = false;
				    	        	this.setCImage(im,addToList);
				    	        	img3dModule.enableImagingButtons(im!=null, false);
				    	        }				    	        
							    SwingUtilities.invokeLater(() -> m_ProgressMonitor.close());
							    return im;
				    		}
			    		  }
			    	  }
			    	} else if(im.getImageType()==8) {

		    			// For type 8 models, only the first active overlay is considered. With no
		    			// active overlays, the code falls through to the full fetch.
		    			LinkedList<CSurfaceOverlay> csurfs = im.getActiveCSurfaceOverlays(); 
				    	if( csurfs != null && !csurfs.isEmpty() ) {
			    			
			    			CSurfaceOverlay ccs = csurfs.getFirst();
			    			
			    			// When the viewer property is set, the data counts as already loaded.
			    			// Otherwise the binary data is fetched and moved into the existing
			    			// overlay, and success is recorded.
			    			boolean dataLoaded = RxProperties.getBoolProperty( RxProperties.KEY_B_IS_VIEWER );	// viewer loads data right away
			    			if(!dataLoaded){
			    				
			    				CSurfaceOverlay tmpCso = imagingProxy.loadBinaryData(ccs);
			    				
			    				if(tmpCso!=null){
			    					ccs.attachBinaryData(tmpCso.detachBinaryData());
			    					dataLoaded=true;
			    				}
			    			}
			    			
			    			if(set) {
				    	        boolean addToList = false;
				    	        this.setCImage(im,addToList);
				    	        img3dModule.enableImagingButtons(false, im!=null);
				    	        img3dModule.enableProFaceButtons(surfaceController.getCurrentScan()!=null);

			    			}
			    			// Called whether or not the binary data arrived. If loading failed,
			    			// the full fetch below runs after the module has already been updated.
			    			img3dModule.setSaveSTL(im);
			    			if(dataLoaded) {
			    				return im;
			    			}
				    	}
					}
	        	}else {
	        		RxLogWriter.LOG.debug("VolumeImagingServiceImpl:readImageFromDB:no cimages");
	        	}

	        	// Every fall-through case ends up here, with a full fetch tracked by the module's
	        	// image progress.
	        	img3dModule.startImageProgress( info );

	        	boolean getPixels = true;
	        	boolean getThumbnail = false;
	        	
	        	// Subtype 112 images are fetched without pixels, and everything else with pixels.
	        	// The thumbnail is never requested.
	        	if( info.getImageSubType() == 112 ){

	        		getPixels = false;
	        	}
	        	
	        	im = imagingProxy.getCImage( info, getPixels, getThumbnail );
	        	
	        	// Compressed data is decoded to raw pixels unless setting 1400 is non-zero.
	        	decompressImageIfNeeded(im);

	        	if (m_ProgressMonitor!=null)
    	    	{
    	    		m_ProgressMonitor.setProgress( 95 );
    	    		m_ProgressMonitor.setNote( ResImg3D.MSG_IMAGE_PROGRESS_95 );
    	    	}

	        	if(set) {
	        		boolean addToList = false;
		        	this.setCImage(im,addToList);
		        	img3dModule.enableImagingButtons(im!=null, false);
	  	    		}

	        } catch (Throwable e) {
	        						
		        RxLogWriter.LOG.debug("VolumeImagingServiceImpl:readImageFromDB:"+e);
		        for (StackTraceElement ste : e.getStackTrace())
		           RxLogWriter.LOG.debug(ste);
						     
		        JOptionPane.showMessageDialog( img3dModule, ResImg3D.MSG_IMAGE_OPEN_FAILED+"\n"+e, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE );
	  	    }
	     }

	     // Closes the module's monitor on every path that reaches the end, including failures.
	     if( m_ProgressMonitor!=null )
	     {
	        m_ProgressMonitor.close();
	     }

	     return im;
	}
	
	/**
	 * Retrieval needs archive ID attribute 131 and throws without it. The default folder is
	 * attribute 132, or "." if that is missing. Cancelling the folder chooser also throws, which
	 * the caller reports to the user.
	 */
	final CImage retrieveImage(CImage cimage) throws Exception {
		CImage retrievedImage = null;
		if (cimage==null){
			return null;
		}
		ArchiveRetriever retriever = new ArchiveRetriever(imagingProxy, m_App);
		ImageAttrib attID = cimage.getAttrib(131);
		if (attID==null){
			throw new Exception("Could not find Archive ID. Cannot retrieve image.");
		}
		int archiveId = attID.getIntValue();
		ImageAttrib attDefPath = cimage.getAttrib(132);
		String strDefPath = ".";
		if (attDefPath!=null){
			strDefPath = attDefPath.getStringValue();
		}
		File archiveDir = retriever.showFileChooser(img3dModule, strDefPath, archiveId);
		if (archiveDir==null){
			throw new Exception("Select folder to retrieve image.");
		}
		boolean returnData = false;
		retrievedImage = retriever.retrieveImage(cPatient, cimage, archiveDir,returnData);
		// After retrieval, the patient's images are reloaded, so lists that depend on the patient
		// see the retrieved image.
		retriever.loadPatientWithImages(cPatient,true);
		return retrievedImage;	
	}
    
    /**
     * Decoding happens only when global setting 1400 is 0 (its default) and the image is not raw.
     * The stored byte array is then decoded through DcmImage and its raw pixels are attached.
     */
    public void decompressImageIfNeeded(CImage im) throws Exception{
    	
    	if (RxSettings.getGN(1400, 0)==0 && !im.isRawImage()) {
    		
    		DcmImage DicomImage = new DcmImage();
    		DicomImage.loadImage(im.getArrImage());
        	CDecodedImage CDImage = DicomImage.getCDImage();
        	RawImage ri = CDImage.getCImage().getRawImage();
            im.setRawImage(ri);
    	}
    }
    
	/**
	 * Adds the decoded image to the file module through the imaging service, if one is registered.
	 * The flag is raised only for the duration of the call.
	 */
	public void updateFileModuleCaseList(final CDecodedImage cdimage) {
  	  IImagingServices imagingServices = (IImagingServices)m_App.getServiceProvider( IImagingServices.class );
  	  if( imagingServices != null ) {
  		  m_AddingImages=true;
  		  imagingServices.addImage(cdimage);
  		  m_AddingImages=false;
  	  }
	}		
	
	/**
	 * Variant for plain images. The image is wrapped in a new CDecodedImage before being added,
	 * with the same flag handling.
	 */
	public void updateFileModuleCaseList(final CImage cimage) {
		  IImagingServices imagingServices = (IImagingServices)m_App.getServiceProvider( IImagingServices.class ); 
		  if( imagingServices != null ) {
			  m_AddingImages=true;
			  imagingServices.addImage(new CDecodedImage(cimage));
			  m_AddingImages=false;
		  }
		}	
	
	/**
	 * Lets other components tell that an add to the file module is in progress. The flag is
	 * volatile, so other threads see the current value.
	 */
	public boolean isAddingImages() {
		return m_AddingImages;
	}
}
