/*
 * Hosts the X-ray imaging panel for the current patient and user, holding one or more
 * MainImageFrame views of which one is selected at a time. Export actions pass through a
 * permission check and then go to ImgExporter with the selected frame. Accepted imaging plans are
 * fetched through m_ImagingProxy and cached in m_AcceptedPlans. Matching plans are offered to the
 * user in PlanChooserDlg, and chosen plans are saved back and refreshed in the cache. Image
 * loading runs on background threads and hands UI updates back to the Swing event thread with
 * invokeLater. The volatile preparing fields let addImageToFrame wait for a loader that runs
 * elsewhere.
 */
package renvitec.module;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.persistence.IPersistenceListener;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.IPermissionService;
import belsatec.types.ImgLoader;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.IParentContainer;
import belsatec.ui.ImgOverviewPanel2;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import renvitec.second_opinion.ISecondOpinionSynchronizer;
import renvitec.tools.ImgExporter;
import renvitec.ui.ImageAdjustment;
import renvitec.ui.MainImageFrame;
import renvitec.ui.PlanChooserDlg;
import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import evronia.iclient.IDentalRecordServices;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.second_opinion.SecondOpinionTools;
import sellemex.second_opinion.integration.JsonAnnotation;
import sellemex.second_opinion.integration.JsonGetAnnotationsResponse;
import sellemex.second_opinion.integration.JsonToothPart;
import sellemex.types.CDecodedImage;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;
import sellemex.melmetra.ImagingPlan;
import sellemex.melmetra.PlanImage;
import sellemex.melmetra.Study;
import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * One instance acts as the imaging module and as the listener for overview, persistence, intracam
 * key-event and second-opinion callbacks, and XRayModule.this is passed to every MainImageFrame it
 * creates.
 */
public class XRayModule extends RxPanel implements
        IRxImagingModule,IImagingServices,
        IImgOverviewListener,ICloudSteward,
        IntracamKeyEventHandler.Listener,
        IPersistenceListener,ISecondOpinionSynchronizer{

	/**
	 * Server access used for plan queries, template lookup and loading second-opinion annotations.
	 */
	protected IImagingProxy m_ImagingProxy;
	private IBaseProxy m_BaseProxy;
	protected IRxApplication m_App;
	protected Frame m_MainFrame;
	protected CPatient m_CPatient;
	protected ImgLoader m_ImgContext;
	protected CUser m_CUser;
	/**
	 * Filled by getAcceptedImagingPlans. It is null when there is no patient or user or when the
	 * query failed, and updatePlan moves a refreshed plan to the front.
	 */
	private LinkedList<CImagingPlan> m_AcceptedPlans;
	protected ImgOverviewPanel2 m_OverviewPanel;

	/**
	 * setStudyLayout appends to this list only when every existing frame already shows a study.
	 */
	protected LinkedList<MainImageFrame> m_ImageFrames;
	public IDentalRecordServices m_DentalRecordServices;

	private IPermissionService m_PermissionService;

	JPanel m_MainXPanel;
	JPanel m_InnerYPanel;


	/**
	 * These fields are polled by the waiter thread in addImageToFrame while another thread sets
	 * them, and volatile makes each poll see fresh values without locking. Progress is shown as
	 * (100 / m_PrepareMax) * m_PrepareCount.
	 */
	private volatile boolean m_PreparingImage;
	private volatile int m_PrepareMax;
	private volatile int m_PrepareCount;

	JPanel m_ControlPanel;
	/**
	 * Passed, together with the dialog and the panels, to setAdjustmentControl of each new frame.
	 */
	int m_ImageAdjustmentDlgParentIndex;
	ImageAdjustment m_ImageAdjustmentDlg;


	/**
	 * The XRayViewerModule subclass skips the patient, user and permission checks, so au stays
	 * null and the exporter receives no authorizing user. Otherwise the method returns silently
	 * when no user or patient is set or when the auth dialog yields no user.
	 */
	protected void onExportImage(){
		CUser au = null;


		if(!(this instanceof XRayViewerModule)){

			if(m_CUser == null || m_CPatient == null){
				return;
			}
			au = m_PermissionService.checkAnyPermissionWithAuthDlg2(73);
			if(au == null){
				return;
			}
		}

		// Only the selected frame is exported, and an empty frame gets a warning instead.
		int imageCnt = getSelectedMainFrame().getImageCount();

		if(imageCnt == 0){
			JOptionPane.showMessageDialog(getSelectedMainFrame().getMainPanel(), ResImg.T_OPEN_IMAGE_FOR_EXPORT,
					ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
			return;
		}
		// The annotation and measurement flags come from the frame's current display state, so the
		// export matches what is shown.
		ImgExporter.exportImages(getSelectedMainFrame().getMainPanel(), au, m_CPatient, m_App, false,getSelectedMainFrame(),getSelectedMainFrame().getSTLSplitter(),getSelectedMainFrame().isShowAnnotations(),getSelectedMainFrame().isShowMesurements());
	}

	/**
	 * Unlike onExportImage, this always requires a user, a patient and the same permission, even
	 * in a viewer subclass.
	 */
	private void onExportDicomImage() {
		if(m_CUser == null || m_CPatient == null){
			return;
		}

		CUser au = m_PermissionService.checkAnyPermissionWithAuthDlg2(73);
		if(au == null){
			return;
		}


        ImgExporter.exportDicomImages(getSelectedMainFrame().getMainPanel(), m_CPatient, au, m_App,getSelectedMainFrame());
	}



	/**
	 * The cache is cleared first so that a missing patient or a failed query leaves null rather
	 * than the previous patient's plans. The query filters by patient ID, by updatedBy equal to
	 * the current user, and by accepted plans only. Any Throwable is logged and shown in a
	 * database error dialog.
	 */
	private void getAcceptedImagingPlans() {
		m_AcceptedPlans = null;
		if(m_CPatient == null || m_CUser == null)
			return;
		try{
			boolean acceptedOnly = true;
			ImagingPlan plan = new ImagingPlan();
			plan.setPatientID(m_CPatient.getPersonID());
			plan.setUpdatedBy(m_CUser.getPersonID());
			m_AcceptedPlans = m_ImagingProxy.selectCImagingPlans(plan, acceptedOnly);
		} catch (Throwable e) {
			RxLogWriter.LOG.catching(e);
			String msg = ResImg.E_GET_IMAGING_PLANS + "\n" + e;
			JOptionPane.showMessageDialog(this, msg, RxText.T_ERR_DB,
					JOptionPane.ERROR_MESSAGE);
			RxLogWriter.LOG.info(msg,true);
		}
	}






	/**
	 * When studyUsage is 1, plans without a template (ID 0) are skipped, and when it is 2, plans
	 * with a template are skipped; other values keep all plans. A plan qualifies if findFreeImage
	 * finds a free slot for imageType. The user always picks from the qualifying plans, even when
	 * only one qualifies, and a cancel gives null. Example: template IDs 0, 5 and 8 with
	 * studyUsage 1 skip the first plan, and if only plan 8 has a free slot, the dialog lists just
	 * that plan.
	 */
	private CImagingPlan getPlanForImageType(int imageType,int studyUsage) {
		if(m_AcceptedPlans == null)
			return null;
		// The tooth mask and template image ID are fixed at 0 for the free-slot search.
		int toothMask = 0, templateImageID = 0;
		CImagingPlan cimagingPlan = null;
		ArrayList<CImagingPlan> cplans = new ArrayList<CImagingPlan>(m_AcceptedPlans.size());
		for(CImagingPlan cplan : m_AcceptedPlans){
			if(studyUsage == 1 && cplan.getPlan().getTemplateID() == 0)
				continue;
			if(studyUsage == 2
					&& cplan.getPlan().getTemplateID() > 0)
				continue;
			PlanImage planImage = cplan.findFreeImage(imageType, toothMask, templateImageID);
			if(planImage != null){
				cimagingPlan = cplan;
				cplans.add(cplan);
			}
		}
		if(cplans.size() > 0){
			cimagingPlan = getSelectedPlan(cplans);
		}
		return cimagingPlan;
	}

	/**
	 * The dialog's selected plan is returned only when getReturnValue is 0, and any other value
	 * gives null.
	 */
	private CImagingPlan getSelectedPlan(ArrayList<CImagingPlan> cplans) {
		PlanChooserDlg planChooserDlg = new PlanChooserDlg(m_MainFrame, null,cplans);
		planChooserDlg.setVisible(true);
		if(planChooserDlg.getReturnValue() == 0){
			return planChooserDlg.getSelectedPlan();
		}
		return null;
	}



	/**
	 * A plan ID of 0 goes through insertImagingPlan, and any other ID goes through
	 * updateImagingPlan with a clone passed alongside the original. planID is read before that
	 * call, so the cache lookup uses the old ID. A matching cached entry is replaced and moved to
	 * the front, and a plan not in the cache is not added.
	 */
	private CImagingPlan updatePlan(LinkedList<CDecodedImage> capturedImages,
			CImagingPlan cplan,CStudy cstudy) {
		int planID = cplan.getPlan().getPlanID();
		if (planID == 0) { // a new plan
			cplan = this.insertImagingPlan(m_MainFrame, cplan);
		} else {
			CImagingPlan newCPlan = CImagingPlan.cloneCPlan(cplan);
			cplan = this.updateImagingPlan(m_MainFrame, cplan, newCPlan);
		}
		CImagingPlan oldPlan = null;
		if (m_AcceptedPlans != null) {
			for (CImagingPlan cp : m_AcceptedPlans) {
				if (cp.getPlan().getPlanID() == planID) {
					oldPlan = cp;
					break;
				}
			}
		}
		if (oldPlan != null) {
			m_AcceptedPlans.remove(oldPlan);
			m_AcceptedPlans.addFirst(cplan);
		}
		return cplan;
	}

	/**
	 * An existing study from m_ImgContext is preferred. Failing that, a new Study without an ID is
	 * built for the patient from the template fetched by the proxy. Example: study 12 is not in
	 * the context and template 4 exists, so a new CStudy is built from template 4. Null is
	 * returned when neither applies or when the template lookup throws.
	 */
	private CStudy getStudyForImagingPlan(CImagingPlan cimagingPlan) {
		CStudy cstudy = null;
		ImagingPlan plan = cimagingPlan.getPlan();
		int studyID = plan.getStudyID(), templateID = plan.getTemplateID();
		if (studyID > 0) { // case: study exists in ImgContext
			cstudy = m_ImgContext.getCStudy(studyID);
		}
		if (cstudy == null && templateID > 0) {
			// case: new study to be created, have template, but no study
			try {
				CTemplate ctemplate = m_ImagingProxy.selectCTemplate(templateID);
				if (ctemplate != null) {
					Study study = new Study();
					// m_CPatient must be set here because it is dereferenced without a check.
					study.setPatientID(m_CPatient.getPersonID());
					study.setTemplateID(templateID);
					cstudy = new CStudy(study, ctemplate);
				}
			} catch (Throwable e) {
				RxLogWriter.LOG.catching(e);
				JOptionPane.showMessageDialog(this, "selectCTemplate()\n" + e,
						RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			}
		}
		return cstudy;
	}

	/**
	 * Returns false when no patient or no dental record services are set.
	 */
	public boolean isPatientPregnant(){
		boolean isPregnant = false;
		if (m_CPatient != null && m_DentalRecordServices != null) {
		   isPregnant = m_DentalRecordServices.isPatientPregnant();
		}
		return isPregnant;
	}

	/**
	 * Defaults to 0 when no patient or no dental record services are set.
	 */
	private int getPrimaryToothMask(){
		int mask = 0;
		if (m_CPatient != null && m_DentalRecordServices != null) {
		   mask = m_DentalRecordServices.getPrimaryTeethMask();
		}
		return mask;
	}

	/**
	 * set complete layout for a study
	 */
	public void setStudyLayout(final CStudy cstudy) {

		// All work is deferred to the event thread, which creates the monitor. Image loading then
		// runs on its own thread, and the final layout is posted back with invokeLater.
		SwingUtilities.invokeLater(new Runnable(){

			@Override
			public void run() {

				final ProgressMonitor m_Monitor = new ProgressMonitor(null, ResImg.L_VIEW_STUDY,
						ResImg.L_LOADING_IMAGES, 0, 100);
				// Zero delays make the monitor appear at once instead of after the default
				// estimate.
				m_Monitor.setMillisToDecideToPopup(0);
				m_Monitor.setMillisToPopup(0);
				m_Monitor.setProgress(1);
				Thread fullsizeloader = new Thread(new Runnable() {
					@Override
					public void run() {

						CTemplate ctemplate = cstudy.getCTemplate();
						LinkedList<CTemplateImage> ctimages = ctemplate.getCTemplateImages();
						getSelectedMainFrame().resetCursor();
						setCursor(UITools.WAIT_CURSOR);

						int images = 1;
						for(CTemplateImage ctimage : ctimages){
							// Progress is set before each template image. Example: with 4 template
							// images it goes 25, 50, 75 and 100, with notes "1/4" to "4/4".
							m_Monitor.setProgress((images*100)/(ctimages.size()));
							m_Monitor.setNote(ResImg.L_LOADING_IMAGES + " "+images+"/"+(ctimages.size()));
							images++;
							// Every study image under each template image is loaded, and entries
							// without a decoded image are skipped.
							LinkedList<CStudyImage> cstudyImages = ctimage.getCStudyImages();
							for(CStudyImage csimage : cstudyImages){
								CDecodedImage cdimage = csimage.getCDecodedImage();
								if (cdimage != null) {
									getFullSizedImage(cdimage);
								}

							}
						}


						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								// A new frame is opened only when every frame already holds a
								// study, so a frame without a study gets the layout instead.
								boolean allStudies=true;
								for(MainImageFrame imageFrame:m_ImageFrames){
									if(imageFrame.getStudy() == null)
									{
										allStudies=false;
										break;
									}
								}

								if(allStudies) {
									for(MainImageFrame imageFrame:m_ImageFrames){
										imageFrame.setSelected(false);
									}
									// All frames and their image controls are deselected so that
									// the new frame is the only selection.
									m_ImageFrames.forEach(f -> f.m_ImageControls.forEach(ic-> ic.setSelected(false)));

									MainImageFrame nextMain = new MainImageFrame(m_MainFrame,m_ImagingProxy,m_BaseProxy,XRayModule.this,m_App);
									nextMain.setUser(m_CUser);
									nextMain.setPatient(m_CPatient);
									m_ImageFrames.add(nextMain);
									nextMain.setSelected(true);

									nextMain.setAdjustmentControl(m_ImageAdjustmentDlg, m_ControlPanel, m_MainXPanel, m_ImageAdjustmentDlgParentIndex);
									m_InnerYPanel.add(nextMain.getMainPanel(),1);

								}

								// This runs only after every full-size image was requested on the
								// loader thread. View preparation and the browser size check
								// follow, then the monitor closes and the cursor is reset.
								getSelectedMainFrame().setStudyLayout(cstudy);
								prepareImageView();
								checkBrowserSize();
								m_Monitor.close();

								setCursor(UITools.DEFAULT_CURSOR);
								// A resize is requested only when the application also implements
								// IParentContainer.
								if(m_App instanceof IParentContainer){
									IParentContainer parent = (IParentContainer)m_App;
									parent.requestResize();
								}
							}
						});
					}
				});
				fullsizeloader.start();
			}

		});
	}

	/**
	 * The single image is wrapped in a one-element list. A check is then queued: if the selected
	 * frame has no study, annotation selection mode is left and pan mode is turned on. doClick is
	 * used so the buttons' own listeners run.
	 */
	private void addImageToFrame(CDecodedImage cdimage){
		ArrayList<CDecodedImage> cdimageStack = new ArrayList<CDecodedImage>();
		cdimageStack.add(cdimage);
		addImageToFrame(cdimageStack);


		SwingUtilities.invokeLater(new Runnable(){
			@Override
			public void run() {
				if (getSelectedMainFrame().getStudy() == null) {
					if(getSelectedMainFrame().m_SelectAnnotationButton != null &&
							getSelectedMainFrame().m_SelectAnnotationButton.isSelected()){
						RxLogWriter.LOG.debug("MainImageFrame:setStudyLayout:unselecting annotation selection mode");
						getSelectedMainFrame().m_SelectAnnotationButton.doClick();
					}
					if(getSelectedMainFrame().m_ButtonPanMode != null && !getSelectedMainFrame().m_ButtonPanMode.isSelected()){
						RxLogWriter.LOG.debug("MainImageFrame:setStudyLayout:selecting pan mode");
						getSelectedMainFrame().m_ButtonPanMode.doClick();
					}
				}
			}
		});

	}

	/**
	 * This acts only while the overview panel is visible and attached. A separate thread polls
	 * every 100 ms until this panel has a nonzero height, and an interrupt ends the wait early.
	 * Then, on the event thread, the stored height is clamped so at least 400 px remain for the
	 * parent. Example: a parent of 900 with 600 stored gives 300, which is under 400, so 500 is
	 * stored.
	 */
	private void checkBrowserSize(){
		SwingUtilities.invokeLater(new Runnable(){
			@Override
			public void run() {
				if(m_OverviewPanel.isVisible() && m_OverviewPanel.getParent() != null){
					Thread waiter = new Thread(new Runnable(){

						@Override
						public void run() {
							// wait until this panel has been laid out
							try{
								while(getSize().height<1)
								{
									Thread.sleep(100);
								}
							}catch(InterruptedException e){

							}
							SwingUtilities.invokeLater(new Runnable(){
								@Override
								public void run() {
									Dimension parent = m_OverviewPanel.getParent().getSize();
									if(parent.height - m_OverviewPanel.m_StoredHeight < 400){
										m_OverviewPanel.m_StoredHeight = parent.height - 400;
									}
									resizeImageBrowserToStoredHeight();

								}
							});
						}
					});
					waiter.start();
				}

		}});



	}

	/**
	 * A locked study shows a warning and adds nothing. For each image, a full-size version is
	 * requested (a failure is only logged and the image is still added) and its second-opinion
	 * annotations are attached to the selected frame. The whole stack is then added at once. While
	 * a preparation is running, this same work waits on a polling thread and then runs on the
	 * event thread.
	 */
	private void addImageToFrame(ArrayList<CDecodedImage> cdimageStack) {

		if (getSelectedMainFrame().getStudy() != null && getSelectedMainFrame().getStudy().isLocked()) {
			JOptionPane.showMessageDialog(this, ResBase.T_STUDY_IS_LOCKED, "", JOptionPane.WARNING_MESSAGE);
			return;
		}

		if(m_PreparingImage){
			RxLogWriter.LOG.debug("XRayModule:addImageToFrame:full size image loader thread still running, wait...");
			final ProgressMonitor m_Monitor = new ProgressMonitor(XRayModule.this, ResBase.MSG_PROCESSING_IMAGE_OPERATIONS, null, 0, 100);
			m_Monitor.setMillisToDecideToPopup(0);
			m_Monitor.setMillisToPopup(0);
			// Integer division is used here. Example: m_PrepareMax 3 gives a step of 33, so
			// progress shows 33, 66 and 99.
			final int prepare_step = 100/m_PrepareMax;
			m_Monitor.setProgress(prepare_step);
			Thread waiter = new Thread(new Runnable(){
				@Override
				public void run() {
					// Polls every 50 ms and advances the monitor from m_PrepareCount until the
					// preparing flag clears.
					while(m_PreparingImage){
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {}
						m_Monitor.setProgress(prepare_step*m_PrepareCount);
						}
						m_Monitor.close();

						SwingUtilities.invokeLater(new Runnable(){
							@Override
							public void run() {
								for(CDecodedImage cdimage : cdimageStack){
									if(!getFullSizedImage(cdimage)){
										RxLogWriter.LOG.debug("XRayModule:addImageToFrame:error generating full size image:" +
												cdimage.getImageID());
									}else{
										RxLogWriter.LOG.debug("XRayModule:addImageToFrame:got full size image:" +
												cdimage.getImageID());
									}
									JsonGetAnnotationsResponse jsonSecondOpinion = SecondOpinionTools.loadSecondOpinionAnnotations(m_ImagingProxy,cdimage.getCImage());
									if(jsonSecondOpinion != null) {
										List<JsonAnnotation> annotations = jsonSecondOpinion.getResult().getJsonAnnotations();
										List<JsonToothPart> toothParts = jsonSecondOpinion.getResult().getToothParts();
										MainImageFrame selectedMainFrame = getSelectedMainFrame();
										selectedMainFrame.setSecondOpinionAnnotations(annotations,toothParts,cdimage,true);
									}

								}
								getSelectedMainFrame().addImageToFrame(cdimageStack);
								prepareImageView();
								checkBrowserSize();
						}});
				}});
			waiter.start();
		}else{
			for(CDecodedImage cdimage : cdimageStack){
				if(!getFullSizedImage(cdimage)){
					RxLogWriter.LOG.debug("XRayModule:addImageToFrame:error generating full size image:" +
							cdimage.getImageID());
				}else{
					RxLogWriter.LOG.debug("XRayModule:addImageToFrame:got full size image:" +
							cdimage.getImageID());
				}
				JsonGetAnnotationsResponse jsonSecondOpinion = SecondOpinionTools.loadSecondOpinionAnnotations(m_ImagingProxy,cdimage.getCImage());
				if(jsonSecondOpinion != null) {
					List<JsonAnnotation> annotations = jsonSecondOpinion.getResult().getJsonAnnotations();
					List<JsonToothPart> toothParts = jsonSecondOpinion.getResult().getToothParts();
					MainImageFrame selectedMainFrame = getSelectedMainFrame();
					selectedMainFrame.setSecondOpinionAnnotations(annotations,toothParts,cdimage,true);
				}
			}
			getSelectedMainFrame().addImageToFrame(cdimageStack);
			// The image ID is passed only for a single-image stack and -1 otherwise, while the
			// waiting branch uses the overload without an argument.
			prepareImageView(cdimageStack.size()==1?cdimageStack.get(0).getImageID():-1);
			checkBrowserSize();
		}
	}

	/**
	 * Nothing is done for a null list, without dental record services, or while
	 * DRImagingModule.m_FindingsMode is set. Each image's evaluation text is looked up by its
	 * image ID against all studies in m_ImgContext.
	 */
	private void setImageEvaluations(ArrayList<CDecodedImage> images){
		if(images != null && m_DentalRecordServices != null){
			if (!DRImagingModule.m_FindingsMode) {
				for(CDecodedImage cdimage : images){
					String text = m_DentalRecordServices.getImageEvaluationAbbreviation(cdimage.getImageID(),m_ImgContext.getCStudies());
					cdimage.setEvaluationText(text);
				}
			}
		}
	}

	/**
	 * Applies the same evaluation update to each image group m_ImgContext returns for these keys.
	 */
	private void setImageEvaluations(){
		setImageEvaluations(m_ImgContext.getImages(1));
		setImageEvaluations(m_ImgContext.getImages(3));
		setImageEvaluations(m_ImgContext.getImages(7));
		setImageEvaluations(m_ImgContext.getImages(2));
		setImageEvaluations(m_ImgContext.getImages(4));
	}
}
