/*
 * Runs one automatic cut pass on a jaw bone segment picked by a cutting panel's mode: earlier
 * sub-segments are first merged back into that source segment, then the matching osteotomy
 * object's doCuts runs on it, and the result segments are handed to the renderer. doCuts is the
 * entry point. It freezes the segment tree and stops surface rendering, deletes all operation
 * steps and type 11 overlays, and dispatches to doUpperJaw or doLowerJaw. Its finally block always
 * unfreezes and refreshes the UI. The osteotomy objects are fetched from the panels once, in the
 * constructor, and reused on every pass.
 */
package torrotor.surgery;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import javax.vecmath.Point3i;

import belsatec.uikit.RxProgressMonitor;

import torrotor.ceph.CephContainer;
import torrotor.renderer.RendererPanelRT;

import ralradex.tools.RxLogWriter;

import sellemex.cloud.ISegmentChangeListener;
import sellemex.types.CBoneSegment;
import sellemex.types.CSurfaceOverlay;

/**
 * Performs the automatic osteotomy cuts of the maxilla and the mandible.
 */
public class AutoCut
{
	private SurgeryUI ui_;
	private SegmentTreePanel segmentTreePanel_;
	private RendererPanelRT rendererPanelRT_; 
	private TreeTransferHandler treeTransferHandler_;
	private SurgeryContainer surgeryContainer_;
	private CephContainer cephContainer_;
	/**
	 * The getMode value of these panels decides which source segment is used and which osteotomy
	 * object runs in doUpperJaw and doLowerJaw.
	 */
	private CuttingPanel maxillaCuttingPanel_ = null;
	private	CuttingPanel mandibleCuttingPanel_ = null;
	/**
	 * Set true after any osteotomy doCuts call and never reset in this class, so later passes also
	 * take the setSurfacePresentation(null) branch even when no cut ran.
	 */
	private boolean somethingWasDone_ = false;
	
	private OsteotomyLeFort1_1 LeFort1_1_;
	private OsteotomyLeFort1_2 LeFort1_2_;
	private OsteotomyLeFort1_3 LeFort1_3_;
	private OsteotomyBSSOHunsuck BSSOHunsuck_;
	private OsteotomyBSSOObwegeser BSSOObwegeser_;
	private OsteotomyInvertedL InvertedL_;
	private OsteotomyVerticalRamus VerticalRamus_;
	private OsteotomyGenioplasty Chin_;
	
	// we need separated maxilla and mandible cutting panels
	public AutoCut(SurgeryUI surgeryUi, SurgeryContainer surgeryContainer, TreeTransferHandler treeTransferHandler,
												MaxillaCuttingPanel maxillaCuttingPanel, MandibleCuttingPanel mandibleCuttingPanel)
	{
		treeTransferHandler_ = treeTransferHandler;
		surgeryContainer_ = surgeryContainer;
		// The order matters: cephContainer_ and rendererPanelRT_ are read from surgeryContainer_,
		// and segmentTreePanel_ from ui_, so those must be assigned first; all arguments are
		// dereferenced here and must not be null.
		cephContainer_ = surgeryContainer_.getCephContainer();
		ui_ = surgeryUi;
		segmentTreePanel_ = ui_.getSegmentTreePanel();
		rendererPanelRT_ = surgeryContainer_.getRendererPanel();
		maxillaCuttingPanel_ = maxillaCuttingPanel;
		mandibleCuttingPanel_ = mandibleCuttingPanel;
		LeFort1_1_ = maxillaCuttingPanel.getLeFort1_1();
		LeFort1_2_ = maxillaCuttingPanel.getLeFort1_2();
		LeFort1_3_ = maxillaCuttingPanel.getLeFort1_3();
		BSSOHunsuck_ = mandibleCuttingPanel.getBSSOHunsuck();
		BSSOObwegeser_ = mandibleCuttingPanel.getBSSOObwegeser();
		InvertedL_ = mandibleCuttingPanel.getInvertedL();
		VerticalRamus_ = mandibleCuttingPanel.getVerticalRamus();
		Chin_ = mandibleCuttingPanel.getGenioplasty();
	}
	
	/**
	 * Merges all sub-segments of originalJaw back into it and rebuilds its surface overlays; a
	 * null jaw does nothing, a jaw without child segments only logs, and every exception is caught
	 * and logged, so callers get no failure signal.
	 */
	public void combineAutoCutSegments(CBoneSegment originalJaw)
	{
		CBoneSegment rootSegment = surgeryContainer_.getRootSegment();
					
		if (originalJaw != null)
		{
			try
			{	
				if(originalJaw.hasSegmentChilds())
				{	
					// store parent surface models to "root" 
					CSurfaceOverlay parentDentalModel  = surgeryContainer_.getParentCSurfaceOverlayOfSegmentSurfaceObject(originalJaw, 4);
					CSurfaceOverlay parentRootModel  = surgeryContainer_.getParentCSurfaceOverlayOfSegmentSurfaceObject(originalJaw, 21);
					
					segmentTreePanel_.joinSubSegmentsAsOne(originalJaw, false, false, false); //do not force any append data
					
					removeModelsFromSegmentAndView(originalJaw);
					
					// A corner stored in originalMandibleCorner is restored on the merged segment;
					// when it is null the segment keeps its current corner.
					if(originalMandibleCorner != null)
						originalJaw.setSubSegmentCorner(originalMandibleCorner);
					
					// Replacement overlays are created only when the container has a root segment;
					// otherwise the merged segment is left with no overlays after the removal
					// above.
					if(rootSegment != null)
					{
						// fix the segment dental based surface model references
						if(parentDentalModel != null)
							createNewCSurfaceOverlayToSegment(originalJaw, parentDentalModel);
						if(parentRootModel != null)	
							createNewCSurfaceOverlayToSegment(originalJaw, parentRootModel);
						
						if(originalJaw.getType() == 7 ||
								originalJaw.getType() == 8)  // re-attach nerves to original segment
						{
							// Overlay IDs are reset before the nerves are reloaded, and only then
							// are the nerves attached to the merged segment, for segment types 7
							// and 8 only.
							surgeryContainer_.m_ImplantPlanModel.resetSurfaceOverlayIDsFromAnnotations();
							surgeryContainer_.m_ImplantPlanModel.reloadNerves();	
							surgeryContainer_.addNervesToSegmentsIfMissing(originalJaw);
						}
					}
				}
				else
				{
					RxLogWriter.LOG.debug("No segments under maxilla and mandible -> no previous data cuttings to reverse...");
				}
			}
			catch (RemoteException e)
			{
				RxLogWriter.LOG.catching(e);
			}
			catch(Exception e)
			{
				RxLogWriter.LOG.catching(e);
			}	
		}
	}
	
	
	/**
	 * Builds a segment overlay from the parent overlay; only when creation succeeds are the flags
	 * swapped so the new overlay is not a root one and the parent is, and a null result leaves
	 * both unchanged.
	 */
	private void createNewCSurfaceOverlayToSegment(CBoneSegment parentSegment, CSurfaceOverlay parentCSurfaceOverlay)
	{	
		CSurfaceOverlay new_csurf = surgeryContainer_.createSurgerySurfaceOverlayModels(parentSegment, parentCSurfaceOverlay);
		
		if(new_csurf != null)
		{
			new_csurf.setBelongsToRoot(false);
			parentCSurfaceOverlay.setBelongsToRoot(true);
		}
	}
	
	/**
	 * Detaches every active overlay of the segment from rendering and from the segment's
	 * listeners; overlays stored in the database are deleted through delete(), the others are only
	 * dropped from the list.
	 */
	public void removeModelsFromSegmentAndView(CBoneSegment originalSegment)
	{
		LinkedList<CSurfaceOverlay> surfaceoverlays = originalSegment.getActiveCSurfaceOverlays();
		Iterator<CSurfaceOverlay> csurfIter = surfaceoverlays.iterator();
		
		//properly remove the surfaces and their representation in the rendering
		while(csurfIter.hasNext())
		{
			CSurfaceOverlay csurf = csurfIter.next();
			//remove from the rendering
			ISegmentChangeListener listenerObj = treeTransferHandler_.removeCSurfaceOverlayFromRendering(csurf, true);//removes objs
			//remove from the segment
			originalSegment.removeListenerObject(listenerObj);
			//remove completely from the database
			if (csurf.isStoredToDB())
			{
				csurf.delete();  
			}
			else
			{
				// Removing through the iterator avoids the ConcurrentModificationException that
				// removing directly from the list during iteration would raise.
				csurfIter.remove(); //remove only from the list
			}
		}
	}
	
	Point3i originalMandibleCorner = null; // store the corners coords for combining autocuts
	
	/**
	 * The renderer is waited on before any segment is changed. The session must be non-null
	 * whenever the panel is a maxilla or mandible panel, since its edit flag is set after the
	 * cuts.
	 */
	public void doCuts(RxProgressMonitor pm, CuttingPanel cuttingPanel, AutoCutToolSession m_autocutSession)
	{
		rendererPanelRT_.waitUntilFinished(true);
		ArrayList<CBoneSegment> selectedSegments = new ArrayList<CBoneSegment>();
		
		// Runs before the UI is frozen; any failure in it is swallowed, so cutting goes on even if
		// the type 11 overlays could not be removed.
		removePostOpModel();

		try
		{
			// Freeze the surgery ui
			if(ui_ != null)
			{
				ui_.setFreezeSegmentTree(true);
				ui_.stopRenderSurfaceView();
			}
			
			//delete all operation steps
			surgeryContainer_.deleteAllOperationSteps(surgeryContainer_.getRootSegment());
			System.gc();
			
			// The panel's runtime type picks the jaw; a panel of neither type only calls
			// waitUntilFinished(false) and still passes through the finally block.
			if (cuttingPanel instanceof MaxillaCuttingPanel)
			{
				doUpperJaw(selectedSegments, pm);
				m_autocutSession.setMaxillaCutsEdited(true);
				cuttingPanel.updateMode();
			}
			else if (cuttingPanel instanceof MandibleCuttingPanel)
			{
				doLowerJaw(selectedSegments, pm);
				m_autocutSession.setMandibleCutsEdited(true);
				cuttingPanel.updateMode();
			}
			else
			{
				rendererPanelRT_.waitUntilFinished(false);	// we have to stop the rendering here...
			}	
		} 
		finally
		{
			// Runs even when a cut throws, so the tree is always unfrozen and rendering restarted;
			// the selection becomes whatever segments the osteotomy doCuts added to
			// selectedSegments before finishing or failing.
			if(ui_ != null)
			{
				ui_.setFreezeSegmentTree(false);

				ui_.resetSegmentSurfaceModels(true, true); //delete all regeneratable models (not only those saved to DB) and labels

				ui_.refreshTreeNow();
				ui_.setSegmentSelectionManually(selectedSegments);
				ui_.m_Controller.boneSegmentVisbilityChanged();
				ui_.startRenderSurfaceView();
			}
		}
		
	}
	
	/**
	 * Walks every child segment of segment 1 recursively and removes its overlays of type 11; a
	 * missing segment 1 does nothing, and any exception is dropped without logging.
	 */
	private void removePostOpModel()
	{
		try{
			// Delete post OP model, if any exists
			CBoneSegment root = cephContainer_.getSpecificSegment(1);
			if(root != null)
			{
				ArrayList<CBoneSegment> childs = root.getChildSegmentsRecursively(true);
				for(CBoneSegment segment : childs)
				{
					if(segment != null)
					{
						LinkedList<CSurfaceOverlay> csos = segment.getActiveCSurfaceOverlays();
						for(Iterator<CSurfaceOverlay> iter = csos.iterator(); iter.hasNext();)
						{
							CSurfaceOverlay sco = iter.next();
							if(sco.getType() == 11)
								segment.removeSurfaceOverlay(sco, true);
						}
					}
				}
			}
		}catch(Exception e){}
	}
	
	public boolean somethingWasDone()
	{
		return somethingWasDone_;
	}
	
	/**
	 * The mode chooses the source segment and the cut count. Genioplasty works on segment 8 when a
	 * ramus osteotomy exists, else on segment 7. Selection mode with nothing selected takes
	 * segment 7 only to merge it back and refresh it. Any other mode leaves the source null, so
	 * only an empty list reaches the view.
	 */
	private void doLowerJaw(ArrayList<CBoneSegment> selectedSegments, RxProgressMonitor pm)
	{
		// Jaw bone segment
		CBoneSegment sourceSegment = null;
		
		int numberOfCutsInMandible = 0;
		
		if(mandibleCuttingPanel_.getMode() == MandibleCuttingPanel.MODE_PERFORM_BSSO_HUNSUCK)
		{
			sourceSegment = cephContainer_.getSpecificSegment(7);
			numberOfCutsInMandible += BSSOHunsuck_.getNumberOfCuts();
		}
		else if(mandibleCuttingPanel_.getMode() == MandibleCuttingPanel.MODE_PERFORM_BSSO_OBWEGESER)
		{
			sourceSegment = cephContainer_.getSpecificSegment(7);
			numberOfCutsInMandible += BSSOObwegeser_.getNumberOfCuts();
		}
		else if(mandibleCuttingPanel_.getMode() == MandibleCuttingPanel.MODE_PERFORM_INVERTED_L)
		{
			sourceSegment = cephContainer_.getSpecificSegment(7);
			numberOfCutsInMandible += InvertedL_.getNumberOfCuts();
		}
		else if(mandibleCuttingPanel_.getMode() == MandibleCuttingPanel.MODE_PERFORM_VERTICAL_RAMUS)
		{
			sourceSegment = cephContainer_.getSpecificSegment(7);
			numberOfCutsInMandible += VerticalRamus_.getNumberOfCuts();
		}
		else if(mandibleCuttingPanel_.getMode() == MandibleCuttingPanel.MODE_PERFORM_GENIOPLASTY)
		{
			if(surgeryContainer_.osteotomyRamus_exists())
			{
				sourceSegment = cephContainer_.getSpecificSegment(8);
			}
			else
			{
				sourceSegment = cephContainer_.getSpecificSegment(7);
			}
			numberOfCutsInMandible += Chin_.getNumberOfCuts();
		}
		//the selected cut is not chosen
		else if(mandibleCuttingPanel_.getMode() == MandibleCuttingPanel.MODE_OSTEOTOMY_SELECTION &&
				mandibleCuttingPanel_.nothingSelected())
		{
			sourceSegment = cephContainer_.getSpecificSegment(7);
		}
		
		// New result segments received from Surgery Client after computing the result model
		ArrayList<CBoneSegment> allResultSegments = new ArrayList<CBoneSegment>();
		
		// Combine previous cuts back into the source segment
		if(sourceSegment != null)
		{
			if(sourceSegment.hasSegmentChilds())
			{
				combineAutoCutSegments(sourceSegment);
				allResultSegments.add(sourceSegment);
			}
		}
		
		// The 70 progress units are split evenly over the cuts by integer division, e.g. 3 cuts
		// give 70/3 = 23 per cut; zero cuts keep divider 1, so the step is 70 instead of dividing
		// by zero.
		int divider = 1;
		if(numberOfCutsInMandible != 0)
			divider = numberOfCutsInMandible;
		int progress_step = 70/divider;
		int progress = 1;
		
		// Unlike doUpperJaw the list is not cleared here, so a merged source segment added above
		// stays in it next to the new cut results.
		if(sourceSegment != null && !mandibleCuttingPanel_.nothingSelected())
		{
			if(mandibleCuttingPanel_.getMode() == MandibleCuttingPanel.MODE_PERFORM_BSSO_HUNSUCK)
			{
				BSSOHunsuck_.doCuts(sourceSegment, allResultSegments, selectedSegments, rendererPanelRT_,
									treeTransferHandler_, pm, progress, progress_step);
				somethingWasDone_ = true;
			}
			else if(mandibleCuttingPanel_.getMode() == MandibleCuttingPanel.MODE_PERFORM_BSSO_OBWEGESER)
			{
				BSSOObwegeser_.doCuts(sourceSegment, allResultSegments, selectedSegments, rendererPanelRT_,
									treeTransferHandler_, pm, progress, progress_step);
				somethingWasDone_ = true;
			}
			else if(mandibleCuttingPanel_.getMode() == MandibleCuttingPanel.MODE_PERFORM_INVERTED_L)
			{
				InvertedL_.doCuts(sourceSegment, allResultSegments, selectedSegments, rendererPanelRT_,
									treeTransferHandler_, pm, progress, progress_step);
				somethingWasDone_ = true;
			}
			else if(mandibleCuttingPanel_.getMode() == MandibleCuttingPanel.MODE_PERFORM_VERTICAL_RAMUS)
			{
				VerticalRamus_.doCuts(sourceSegment, allResultSegments, selectedSegments, rendererPanelRT_,
									treeTransferHandler_, pm, progress, progress_step);
				somethingWasDone_ = true;
			}
			else if(mandibleCuttingPanel_.getMode() == MandibleCuttingPanel.MODE_PERFORM_GENIOPLASTY)
			{
				Chin_.doCuts(sourceSegment, allResultSegments, selectedSegments, rendererPanelRT_,
									treeTransferHandler_, pm, progress, progress_step);
				somethingWasDone_ = true;
			}
			else
			{
				sourceSegment.refreshListeners();	
			}
			
			// Because the flag persists across passes, this reset also runs when an earlier pass
			// cut but this one only refreshed listeners.
			if(somethingWasDone_)
			{
				sourceSegment.setSurfacePresentation(null);  // force revert to defaults
			}
		}
		else if(sourceSegment != null)
		{
			// Nothing was selected, so the merged segment just gets its listeners refreshed and
			// its presentation reset to defaults.
			sourceSegment.refreshListeners();
			sourceSegment.setSurfacePresentation(null);  // force revert to defaults
		}
		// Always called, also with an empty list when no source segment was found or nothing was
		// merged or cut.
		rendererPanelRT_.addCutResultSegmentsAndModelsToView(allResultSegments);
	}

	/**
	 * Same flow as doLowerJaw for the upper jaw: the one-piece mode and empty selection use
	 * segment 2, and the two- and three-piece modes use segment 4.
	 */
	private void doUpperJaw(ArrayList<CBoneSegment> selectedSegments, RxProgressMonitor pm)
	{
    	// Jaw bone segment
        CBoneSegment sourceSegment = null;
		
		int numberOfCutsInMaxilla = 0;
		
		if(maxillaCuttingPanel_.getMode() == MaxillaCuttingPanel.MODE_PERFORM_LEFORT_1_1PIECE)
		{
			sourceSegment = cephContainer_.getSpecificSegment(2);
			numberOfCutsInMaxilla += LeFort1_1_.getNumberOfCuts();
		}
		else if(maxillaCuttingPanel_.getMode() == MaxillaCuttingPanel.MODE_PERFORM_LEFORT_1_2PIECE)
		{
			sourceSegment = cephContainer_.getSpecificSegment(4);
			numberOfCutsInMaxilla += LeFort1_2_.getNumberOfCuts();
		}
		else if(maxillaCuttingPanel_.getMode() == MaxillaCuttingPanel.MODE_PERFORM_LEFORT_1_3PIECE)
		{
			sourceSegment = cephContainer_.getSpecificSegment(4);
			numberOfCutsInMaxilla += LeFort1_3_.getNumberOfCuts();
		}
		//the selected cut is not chosen
		else if(maxillaCuttingPanel_.getMode() == MaxillaCuttingPanel.MODE_OSTEOTOMY_SELECTION &&
			maxillaCuttingPanel_.nothingSelected())
		{
			sourceSegment = cephContainer_.getSpecificSegment(2);
		}
		
		// New result segments received from Surgery Client after computing the result model
		ArrayList<CBoneSegment> allResultSegments = new ArrayList<CBoneSegment>();
		
		// Combine previous cuts back into the source segment
		if(sourceSegment != null)
		{
			if(sourceSegment.hasSegmentChilds())
			{	
				combineAutoCutSegments(sourceSegment);
				allResultSegments.add(sourceSegment);
			}
		}
		
		int divider = 1;
		// With no cuts the divider stays 1 and the step is the full 70; e.g. 2 cuts give 35 each.
		if(numberOfCutsInMaxilla != 0)
			divider = numberOfCutsInMaxilla;
		int progress_step = 70/divider;
		int progress = 1;
		
		if(sourceSegment != null && !maxillaCuttingPanel_.nothingSelected())
		{
			// Drops the merged source segment added above, so only the segments produced by the
			// osteotomy reach the renderer.
			allResultSegments.clear();
			
			if(maxillaCuttingPanel_.getMode() == MaxillaCuttingPanel.MODE_PERFORM_LEFORT_1_1PIECE)
			{
				LeFort1_1_.doCuts(sourceSegment, allResultSegments, selectedSegments, rendererPanelRT_,
						treeTransferHandler_, pm, progress, progress_step);
				somethingWasDone_ = true;
			}
			else if(maxillaCuttingPanel_.getMode() == MaxillaCuttingPanel.MODE_PERFORM_LEFORT_1_2PIECE)
			{
				LeFort1_2_.doCuts(sourceSegment, allResultSegments, selectedSegments, rendererPanelRT_,
						treeTransferHandler_, pm, progress, progress_step);
				somethingWasDone_ = true;
			}
			else if(maxillaCuttingPanel_.getMode() == MaxillaCuttingPanel.MODE_PERFORM_LEFORT_1_3PIECE)
			{
				LeFort1_3_.doCuts(sourceSegment, allResultSegments, selectedSegments, rendererPanelRT_,
						treeTransferHandler_, pm, progress, progress_step);
				somethingWasDone_ = true;
			}
			else
			{
				sourceSegment.refreshListeners();	
			}
			
			if(somethingWasDone_)
			{
				sourceSegment.setSurfacePresentation(null);  // force revert to defaults
			}
		}
		else if(sourceSegment != null)
		{
			sourceSegment.refreshListeners();
			sourceSegment.setSurfacePresentation(null);  // force revert to defaults
		}
		// Called in every case, also with an empty list.
		rendererPanelRT_.addCutResultSegmentsAndModelsToView(allResultSegments);
	}

}
