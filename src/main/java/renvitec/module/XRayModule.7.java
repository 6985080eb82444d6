/*
 * A Swing panel for 2D imaging that holds the active patient's image context, keeps the overview
 * panels and radiology thumbnails in step with it, builds the horizontal toolbar and moves images
 * to another patient. The image context in m_ImgContext is loaded lazily by getImageContext and
 * shared by every path that changes images. moveImage checks permission, widens the selection,
 * checks locks and asks for a target patient. It then updates images and studies on the server
 * through m_ImagingProxy, removes them from the context, reloads studies and refreshes the view.
 * Delete and inactivate callbacks end with the same reload, setOverviewImages and
 * notifyImageLoadListeners sequence.
 */
package renvitec.module;
import java.awt.Component;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.persistence.IPersistenceListener;
import belsatec.persistence.ImagePersistenceTools;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.IPermissionService;
import belsatec.types.ImgLoader;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImgOverviewPanel2;
import belsatec.ui.IntraNavigatorState;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.RxPanel;
import romexis_client_dr.radiology.RadiologyController;
import renvitec.second_opinion.ISecondOpinionSynchronizer;
import renvitec.ui.MainImageFrame;
import vallanix.patient.PatientSelectionDlg;

import cyrerex.LAFConstants;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplateImage;
import sellemex.types.ImgContext;
import sellemex.melmetra.ImageAttrib;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.Study;
import solmetra.types.CPatient;
import solmetra.types.CUser;

import romexisdidapiw.DidapiWrapper;

public class XRayModule extends RxPanel implements
		IRxImagingModule,
		IImagingServices,
		IImgOverviewListener,
		ICloudSteward,
		IntracamKeyEventHandler.Listener,
		IPersistenceListener,
		ISecondOpinionSynchronizer
{
	protected IImagingProxy m_ImagingProxy;
	protected IRxApplication m_App;
	protected Frame m_MainFrame;
	protected CPatient m_CPatient;
	/**
	 * Stays null until getImageContext loads it for the current patient; every refresh path checks
	 * for null before using it.
	 */
	protected ImgLoader m_ImgContext;            			// connected to active patient
	protected CUser m_CUser;
	/**
	 * Static, so all instances share it; createToolBar shows the capture group only when it is
	 * non-null or the viso capture property is set.
	 */
	public static DidapiWrapper m_DidapiWrapper = null;
	/**
	 * Filled elsewhere and read only by createToolBar for the capture group.
	 */
	private final LinkedList<AbstractButton> m_CaptureButtons = new LinkedList<>();
	protected final LinkedList<AbstractButton> m_InputButtons = new LinkedList<>();	// toolbar buttons
	protected final LinkedList<AbstractButton> m_ViewButtons = new LinkedList<>();	// toolbar buttons
	protected final LinkedList<AbstractButton> m_OutputButtons = new LinkedList<>();	// toolbar buttons
	protected final LinkedList<AbstractButton> m_ImportButtons = new LinkedList<>(); // toolbar buttons - import
	protected final LinkedList<AbstractButton> m_ExportButtons = new LinkedList<>(); // toolbar buttons - export
	protected JPanel m_ToolBarPanel;					// the main toolbar
	protected ImgOverviewPanel2 m_OverviewPanel;
	/**
	 * Each panel in this list gets the same images in setOverviewImages, while only
	 * m_OverviewPanel has its navigator state saved beforehand.
	 */
	protected LinkedList<ImgOverviewPanel2> m_OverviewPanels;
	protected IntraNavigatorState m_IntraNavigatorState = new IntraNavigatorState();
	protected LinkedList<MainImageFrame> m_ImageFrames;
	/**
	 * Stays null unless createRadiologyModule runs with feature 125 licensed, so setOverviewImages
	 * checks it before use.
	 */
	private RadiologyController m_RadiologyController;
	private IPermissionService m_PermissionService;
	private Frame m_Owner;

    @Override
    public boolean moveImage(Component source, ArrayList<CDecodedImage> cdimageStack)
    {
        // The token of the user returned here authorizes every server update below, while m_CUser
        // is recorded as the updater; a null result means the check failed and nothing is changed.
        CUser authorizedUser = m_PermissionService.checkAnyPermissionWithAuthDlg(76);
        if (authorizedUser == null) {
            return false;
        }

    	// images of studies linked to thumbnails in the stack are moved as well
    	ArrayList<CDecodedImage> toadd = new ArrayList<>();
	    LinkedList<CStudy> studiesToMove = new LinkedList<>();

    	for (CDecodedImage cdi : cdimageStack) {
    		if (cdi.getImageType() == 9999) {
    			CStudy linked = cdi.getThumbnailLinkedStudy();

	    		studiesToMove.add(linked);

    			for (CTemplateImage cti : linked.getCTemplateImages()) {
    				for (CStudyImage csi : cti.getCStudyImages()) {
    					CDecodedImage instudy = csi.getCDecodedImage();
    					if (instudy!=null) {
    						    // skip images that are already in the stack
						    boolean found = false;
    						    // Matches by image id rather than object identity, so an image
    						    // already selected is not added a second time.
    						    for (CDecodedImage cdi2 : cdimageStack) {
    						    	if (cdi2.getImageID()==instudy.getImageID()) {
    						    		found = true;
    						    		break;
								    }
							    }
    					        if (!found) {
											toadd.add(instudy);
										}
    						}
    					}
    				}
    		     }
    		}

        // The caller's list is changed in place, so after this call it also holds the study
        // images.
        cdimageStack.addAll(toadd);

        // The lock check covers the widened stack and runs before any dialog, so a locked image
        // stops the move with nothing changed.
        if (!ImagePersistenceTools.checkImageLock(cdimageStack, this))
            return false;

        PatientSelectionDlg patientSelectionDlg = new PatientSelectionDlg(m_MainFrame, m_App.getResourceProxy(), false);
        patientSelectionDlg.setVisible(true);
        // Any non-zero return value means no patient was chosen; nothing has been written yet.
        if (patientSelectionDlg.getReturnValue() != 0)
            return false;

        final CPatient cpatient = patientSelectionDlg.getSelectedPatient();
		int confirmMove = JOptionPane.showConfirmDialog(m_Owner,
				ResImg.Q_MOVE_IMAGE +" "+ cpatient.getName(RxSettings.getGN(51, 0)) + "?",
						ResBase.L_MOVE,
						JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE);
        // Zero is the yes answer; a no answer or a closed dialog falls through to the final return
        // false.
        if (0 == confirmMove) {
            // The same-patient check only runs after the user confirms; it shows a warning and
            // changes nothing.
            if (cpatient.getPersonID() == m_CPatient.getPersonID()) {
				JOptionPane.showMessageDialog(this, ResImg.E_MOVE_IMAGE, ResImg.L_MOVE_IMAGE, JOptionPane.WARNING_MESSAGE);
				return false;
			}
            // Loops by index over the widened stack; entries of type 9999 skip the server updates
            // but are still removed from the context below.
            for (int i = 0; i < cdimageStack.size(); i++) {
            	CDecodedImage cdimage = cdimageStack.get(i);

            	    // thumbnails carry no patient of their own
            	if (cdimage.getImageType()!=9999) {

            	// Failures while rewriting these attributes are logged and swallowed, so the image
            	// is still moved to the new patient.
            	try {
                    // Reset the study and series instance uids for the image before updating the
                    // patient of the image

		            if (cdimage.getImageType() != 5)
                    {
                        // First set the study instance uid
                        ImageAttrib aStudyInstanceUID = cdimage.getCImage().getAttrib(4);
                        if (aStudyInstanceUID != null) {
                            // The new attribute is a copy of the old one with status 3 and zeroed
                            // update date and time; the proxy receives both old and new values.
                            ImageAttrib aNewStudyInstanceUID = new ImageAttrib(aStudyInstanceUID);
		                    aNewStudyInstanceUID.setStatus(3);
		                    aNewStudyInstanceUID.setUpdatedBy(m_CUser.getPersonID());
		                    aNewStudyInstanceUID.setUpdatedDate(0);
		                    aNewStudyInstanceUID.setUpdatedTime(0);
		                    m_ImagingProxy.updateImageAttrib(aStudyInstanceUID, aNewStudyInstanceUID, authorizedUser.getUserToken());
                        }

                        // we have to also synchronize the series instance uid!
                        ImageAttrib aSeriesInstanceUID = cdimage.getCImage().getAttrib(16);
                        if (aSeriesInstanceUID != null) {
                            ImageAttrib aNewSeriesInstanceUID = new ImageAttrib(aSeriesInstanceUID);
		                    aNewSeriesInstanceUID.setStatus(3);
		                    aNewSeriesInstanceUID.setUpdatedBy(m_CUser.getPersonID());
		                    aNewSeriesInstanceUID.setUpdatedDate(0);
		                    aNewSeriesInstanceUID.setUpdatedTime(0);
		                    m_ImagingProxy.updateImageAttrib(aSeriesInstanceUID, aNewSeriesInstanceUID, authorizedUser.getUserToken());
                        }
                    }

                    // Also correctly set the binding to patient (=1)
                    ImageAttrib attr = cdimage.getCImage().getAttrib(102);
                    if (attr != null && attr.getIntValue() != 1 ) {
                        ImageAttrib aNewattr = new ImageAttrib(attr);
	                    aNewattr.setIntValue(1);
	                    aNewattr.setUpdatedBy(m_CUser.getPersonID());
	                    aNewattr.setUpdatedDate(0);
	                    aNewattr.setUpdatedTime(0);
	                    m_ImagingProxy.updateImageAttrib(attr, aNewattr, authorizedUser.getUserToken());

                    }

                } catch (Throwable e) {
                    String msg = "XRayModule:moveImage() - Error occured while cleaning up study and series instance UIDs";
                    RxLogWriter.LOG.error(msg, true);
                }

            	 // Only the copied ImageInfo, pointing at the target patient, is sent; the CImage
            	 // is built with null as its second argument.
            	 ImageInfo imageInfo = new ImageInfo(cdimage.getImageInfo());
				 imageInfo.setPatientID(cpatient.getPersonID());
				 imageInfo.setUpdatedBy(m_CUser.getPersonID());
				 imageInfo.setUpdatedDate(0);
				 imageInfo.setUpdatedTime(0);
				 CImage cimage = new CImage(imageInfo, null);
				 //do changes to database, if error early exit
				 try {
					m_ImagingProxy.updateImage(cimage, authorizedUser.getUserToken());
					boolean alsoMovingStudy = false;

					// alsoMovingStudy becomes true when any study link of this image points at a
					// study in studiesToMove. Example: an image linked to study 7, with study 7
					// being moved, keeps its link.
					if (!studiesToMove.isEmpty() && cdimage.getCStudyImages()!=null) {
						for (CStudyImage csi : cdimage.getCStudyImages()) {
							int studyId = csi.getStudyImage().getStudyID();
							for (CStudy study : studiesToMove) {
								if (study.getStudyID()==studyId) {
									alsoMovingStudy = true;
									break;
								}
							}
						}
					}

					// images whose study is not moved along are detached from their studies
					if (!alsoMovingStudy) {
						// An image whose study stays with the old patient loses all its study
						// links.
						m_ImagingProxy.detachImageFromStudies(cimage.getImageInfo(), authorizedUser.getUserToken());
					}

            	  } catch (Throwable e) {
					String msg = ResImg.E_UPDATE_IMAGE +" "+ cdimage.getImageID() + "\n" + e;
					RxLogWriter.LOG.error(msg, true);
					JOptionPane.showMessageDialog(this, msg, ResImg.L_MOVE_IMAGE, JOptionPane.ERROR_MESSAGE);
						return false;
				 }

            	}

                // remove the image from the current context
                if (m_ImgContext.removeImage(cdimage.getImageID())) {
                }
            }

            // Studies are updated only after every image has moved; a failure here returns false
            // with the images already moved.
            for (CStudy study : studiesToMove) {

            	   	final Study newStudy = new Study(study.getStudy());
    				newStudy.setPatientID(cpatient.getPersonID());
    				newStudy.setUpdatedBy(m_CUser.getPersonID());
    				newStudy.setUpdatedDate(0);
    				newStudy.setUpdatedTime(0);
    				  try {
				   m_ImagingProxy.updateStudy(study.getStudy(), newStudy, authorizedUser.getUserToken());

    				  } catch (Throwable e) {
						 String msg = ResImg.E_UPDATE_IMAGE +" "+ study.getStudyID() + "\n" + e;
						 RxLogWriter.LOG.info(msg, true);
						 JOptionPane.showMessageDialog(this, msg, ResImg.L_MOVE_IMAGE, JOptionPane.ERROR_MESSAGE);
							return false;
    				  }

            	// Drops the moved study from the local context so it no longer shows for the
            	// current patient.
            	m_ImgContext.removeStudy(study.getStudyID());
            }

	         	// Example: stack [X, thumbnail] with a study holding A and B widens to 4 entries
	         	// with 1 study, giving movedImages 3, movedStudies 1 and imagesInStudy 2.
	         	int movedImages = Math.abs(cdimageStack.size()-studiesToMove.size());
             int movedStudies = studiesToMove.size();
          		 int imagesInStudy = toadd.size();
				final String patientName = cpatient.getName(RxSettings.getGN(51, 0));
	             String studyDetail = String.format(ResImg.L_MOVED_IMAGES_ARE_IN_STUDIES,imagesInStudy, movedStudies);

                 String msgWithoutStudies = String.format("%d %s %s", movedImages, ResImg.L_IMAGE_MOVED_TO.toLowerCase(), patientName);
             String msgWithStudies = msgWithoutStudies + "\n\n"  + studyDetail;
             // The study detail line is appended only when at least one study was moved.
             String msg = movedStudies>0 ? msgWithStudies : msgWithoutStudies;

              	JOptionPane.showMessageDialog(m_Owner, msg, ResImg.L_MOVE_IMAGE, JOptionPane.PLAIN_MESSAGE);

            // Studies are reloaded before images are attached to them, so removed images and
            // studies vanish from the overview; false keeps the current frame layout.
            m_ImgContext.loadStudies(m_ImagingProxy);
             m_ImgContext.addImagesToStudies();

            setOverviewImages(false);
            notifyImageLoadListeners();

            return true;
        }

        return false;
    }

	@Override
	public ImgContext getImageContext() {

		// Lazy load. With no current patient the method returns null and leaves the field null, so
		// a later call tries again.
		if(m_ImgContext == null){
			// load patient images
			CPatient cp = m_App.getCurrentPatient();
			if (cp == null) return null;

			final ImgLoader imgLoader = new ImgLoader(cp);
			try {
				imgLoader.loadImages(m_ImagingProxy, null, false);
			} catch (Throwable ex) {
				// A load failure is only logged; the loader is still cached, so later calls return
				// it without reloading.
				RxLogWriter.LOG.error(ex);
			}
			m_ImgContext = imgLoader;
		}

		return m_ImgContext;
	}

	@Override
	public IRxApplication getApp() {
		return m_App;
	}



	@Override
	public void onImagesDeleted(List<CDecodedImage> images) {
		onImagesInactivatedOrDeleted(images);
	}

	@Override
	public void onImagesInactivated(List<CDecodedImage> images) {
		onImagesInactivatedOrDeleted(images);
	}

	private void onImagesInactivatedOrDeleted(List<CDecodedImage> images) {
		if (m_ImgContext == null)
			return;

		// Removes by id; after this, studies are reloaded and the overview refreshed in the same
		// order moveImage uses.
		images.forEach(image -> m_ImgContext.removeImage(image.getImageID()));

		m_ImgContext.loadStudies(m_ImagingProxy);
		m_ImgContext.addImagesToStudies();
		setOverviewImages(false);
		notifyImageLoadListeners();
	}


    @Override
    public boolean getSelectedAsFullSized() { return false; }
    @Override
    public void setOverviewImages(boolean resetImageFrame) {

    	RxLogWriter.LOG.debug("setOverviewImages resetImageFrame: "+resetImageFrame);

		// if we are switching image frame - do not restore this state
    	if (resetImageFrame) m_IntraNavigatorState.initState();

		// frame reset forced
		if (resetImageFrame) {
			try {
				// Every frame gets resetLayout(1); an exception is logged at debug level so the
				// thumbnails are still refreshed.
				m_ImageFrames.forEach((f) -> f.resetLayout(1));
			} catch (Exception e) {
		    	RxLogWriter.LOG.debug(e);
			}
		}

        // Thumbnails are rebuilt only when a context exists, the main overview panel exists and
        // images have finished loading; otherwise the panel is cleared.
        if (m_ImgContext != null && m_OverviewPanel != null && m_ImgContext.imagesLoaded()) {
            m_ImgContext.resetThumbnails(false);

            boolean setDefaultState = resetImageFrame;
            // The state is saved before setImages replaces the images, and setDefaultState false
            // lets each panel restore it.
            if (!setDefaultState)
        	    m_OverviewPanel.saveNavigatorState();

            for (ImgOverviewPanel2 op : m_OverviewPanels) {
                op.setImages(m_ImgContext, setDefaultState);
                // Attachments are the context's images of type 9, set separately from the
                // thumbnails.
                op.setAttachments(m_ImgContext.getImages(9));
            }
            if(m_RadiologyController != null) {
                m_RadiologyController.updateThumbnails(m_ImgContext);
            }
        }
        else {
            m_OverviewPanel.clearImages();
        }
        repaint();
    }

    protected RadiologyModule createRadiologyModule() {
        RadiologyModule module = null;
        // Without feature 125 this returns null and m_RadiologyController stays null;
        // m_ImageFrames must hold at least one frame, because getFirst is used.
        if (m_App.isFeatureLicensed(125)) {
            RadiologyModule.createModule(m_App, this, m_ImageFrames.getFirst(), this);
            module = RadiologyModule.getInstance();
            m_RadiologyController = module.getRadiologyController();
        }
        return module;
    }

    protected void createToolBar() {
        // The button lists must be filled before the sub-toolbars are built from them.
        createButtons();

        m_ToolBarPanel = new JPanel();

        m_ToolBarPanel.setBackground(LAFConstants.grey7);
        m_ToolBarPanel.setLayout(new BoxLayout(m_ToolBarPanel, BoxLayout.X_AXIS));
        m_ToolBarPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_ToolBarPanel.setAlignmentY(Component.TOP_ALIGNMENT);

        // The main toolbar is registered before its sub-toolbars are created under the same main
        // toolbar key.
        RomexisToolBar.registerMainToolBar(m_ToolBarPanel, RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_HORIZONTAL, ResBase.L_TOOLBAR_2DIMAGING_HORIZONTAL);

	    // In viewer mode the import group, the capture group and their spacers are left out, so
	    // the toolbar starts with the input group.
	    if (!RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)) {
		    m_ToolBarPanel.add(RomexisToolBar.createToolBarPanel(
				    ResImg.L_IMPORT,
				    m_ImportButtons,
				    0,
				    RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_HORIZONTAL,
				    RomexisToolBar.TOOLBAR_SUB_2DIMAGING_HORIZONTAL_S1,
				    true,
				    false));

		    boolean isViso = RxProperties.getBoolProperty(RxProperties.KEY_B_VISO_CAPTURE);
		    if (m_DidapiWrapper != null || isViso) {
			    JPanel tbg0 = RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G0, m_CaptureButtons, 0, RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_HORIZONTAL,
					    RomexisToolBar.TOOLBAR_SUB_2DIMAGING_HORIZONTAL_S2,
					    true, false);

			    m_ToolBarPanel.add(LayoutTools.createHorizontalSpacer(48));
			    m_ToolBarPanel.add(tbg0);
		    }

		    m_ToolBarPanel.add(LayoutTools.createHorizontalSpacer(48));
	    }

	    JPanel tbg1 = RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G1, m_InputButtons, 0, RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_HORIZONTAL,
			    RomexisToolBar.TOOLBAR_SUB_2DIMAGING_HORIZONTAL_S3,
			    true, false);
	    tbg1.setOpaque(false);
	    m_ToolBarPanel.add(tbg1);
	    // The two glue boxes share the free width, keeping the view group between the input and
	    // output groups as the panel widens.
	    m_ToolBarPanel.add(Box.createHorizontalGlue());

	    m_ToolBarPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G2, m_ViewButtons, 0, RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_HORIZONTAL,
				    RomexisToolBar.TOOLBAR_SUB_2DIMAGING_HORIZONTAL_S4,
				    true, false));
	    m_ToolBarPanel.add(Box.createHorizontalGlue());

	    m_ToolBarPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G3, m_OutputButtons, 0, RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_HORIZONTAL,
				    RomexisToolBar.TOOLBAR_SUB_2DIMAGING_HORIZONTAL_S5,
				    true, false));

		m_ToolBarPanel.add(LayoutTools.createHorizontalSpacer(48));

	    m_ToolBarPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_EXPORT, m_ExportButtons, 0, RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_HORIZONTAL,
			    RomexisToolBar.TOOLBAR_SUB_2DIMAGING_HORIZONTAL_S6,
			    true, false));
        // Alignment is set again after all groups are added; the empty border adds a single pixel
        // above the toolbar.
        m_ToolBarPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_ToolBarPanel.setBorder(BorderFactory.createEmptyBorder(1,0,0,0));
    }
}
