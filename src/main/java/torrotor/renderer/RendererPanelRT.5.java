/*
 * Keeps a ray-traced 3D panel in step with slice models. sliceChangePerformed receives each
 * SliceChangeEvent, picks a branch by its numeric id (and, for id 2, by the event key) and
 * refreshes the matching group of planes. Each group has its own m_GenerationState flag. While
 * that flag is true, the plane geometry is recomputed at once and handed to m_CubeRenderer or to
 * the surgery or ceph object holders; otherwise a slot in m_SliceGenerationNeeded is set so the
 * work waits. A repaint follows only when the changed plane is shown, and m_PixelSize plus the
 * m_Left, m_Up and m_Front flags are state read by several branches.
 */
package torrotor.renderer;
import javax.swing.JPanel;
import javax.vecmath.Matrix4d;
import belsatec.implant.ModelChangeListener;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.ImageChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.panoramic.SliceModel;
import torrotor.panoramic.SliceModelPanoramic;
import torrotor.tmj.SliceModelTMJ;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;

import ralradex.tools.RxLogWriter;

/**
 * Slice events all arrive through sliceChangePerformed, which casts the event source to SliceModel
 * without a check, so every event must come from a SliceModel or a subclass.
 */
public class  RendererPanelRT extends JPanel implements IPrintablePanel, SliceChangeListener, ActionModeChangeListener,
						ModuleChangeListener, AnnotationChangeListener, ImageChangeListener, ModelChangeListener
{
	protected boolean				m_GenerationStateExp = false; 	// true - funkce updateX_() se vola ihned
	/**
	 * These are per-group counterparts of m_GenerationStateExp for the panoramic, TMJ, CX/CY/CZ,
	 * SX/SY/SZ and CEPH planes. Each starts false, so events that arrive before a group is
	 * switched on only mark that group for regeneration.
	 */
	protected boolean 				m_GenerationStatePanSec = false;
	protected boolean 				m_GenerationStateTMJ = false;
	protected boolean 				m_GenerationStateCompare = false;
	protected boolean 				m_GenerationStateSurgery = false;
	protected boolean 				m_GenerationStateCeph = false;
	/**
	 * Slot use in the handler: 0 for X/Y/Z planes and crop, 1 for the panoramic family, 2 for TMJ,
	 * 3 for CX/CY/CZ, 4 for SX/SY/SZ, 5 for CEPH planes. The handler sets slots but never clears
	 * them.
	 */
	private boolean[]				m_SliceGenerationNeeded = new boolean[6]; 	// true = generuj roviny znovu
	/**
	 * Only element 1 is read here, for the compare transform on id 23, so the array must hold at
	 * least two filled entries before such an event arrives.
	 */
	private CrossCubeOrientation[]	m_SuperimposeOrientations;
		
		private CubeRenderer		m_CubeRenderer;
		private Surgery3DObjects	surgeryObjects_;
		private Ceph3DObjects		cephObjects_;
		/**
		 * The handler sets its public m_NeedToUpdateJava3D flag before each visibility-gated
		 * update(); the branches for ids 17 through 38 call update() without setting it.
		 */
		public RayTracingPanel		m_RayTracingPanel;
			
			
		/**
		 * These give direction signs: m_Left for X planes, m_Front for Y and Z, and m_Up as the
		 * second sign for Z. True maps to 1 and false to -1; for example, m_Front false and m_Up
		 * true pass -1, 1 for a Z plane.
		 */
		protected boolean m_Left = true;
		protected boolean m_Up = true;
		protected boolean m_Front = true;
		
		/**
		 * Starts at 1, so cross-section widths pass unscaled until an event with id 41, 22, 19,
		 * 18, 27 or 38 copies the model's pixel size here.
		 */
		protected double m_PixelSize = 1;
		
	
	

	/**
	 * The id 41 test also requires the change to have ended, so a 41 event with change state true
	 * matches no branch and is dropped. Unknown ids, and unknown keys under id 2, fall through
	 * with no effect.
	 */
	@Override public void sliceChangePerformed(SliceChangeEvent e)
	{
		int id = e.getID(); // ChangeEvent
		boolean changeOn = e.getChangeState(); // pro SLICE~Changed - zda to skoncilo nebo zacalo
				
		// The later casts to SliceModelPanoramic or SliceModelTMJ depend on id or key, so each id
		// must come from the matching model type.
		SliceModel cont = (SliceModel) e.getSource(); // triggering SliceModel
		String uiKey = cont.getUIKey(); // triggering uiKey
		if (!changeOn && id == 41) // panoramic autofocus plane, once the change has ended
		{
			if (m_GenerationStatePanSec)
			{
				SliceModelPanoramic sc = (SliceModelPanoramic) cont;
				// Stored before the plane update so that later cross-section events, which divide
				// the section width by m_PixelSize, use the latest value.
				m_PixelSize = sc.getPixelSize();
				updatePanoramicAutofocusPlaneValues(sc);
				m_CubeRenderer.updatePanoramicAutofocusPlane();
				if (getShowPanoramic()) 
				{
					m_RayTracingPanel.m_NeedToUpdateJava3D = true; 
					update();
				}
			}
			else
				m_SliceGenerationNeeded[1] = true; 
			return;
	}
	else if (id == 40) // panoramic type change
	{
		if (m_GenerationStatePanSec)
		{
			RxLogWriter.LOG.debug("RenderPanelRT::sliceChangePerformed PANORAMIC_TYPE_CHANGE - repaint");
			SliceModelPanoramic sc = (SliceModelPanoramic) cont;
			// Unlike id 41, this runs whether the change has started or ended.
			m_CubeRenderer.onPanoramicTypeChange(sc.getPanoramicAutofocus());
			if (getShowPanoramic()) 
			{
				m_RayTracingPanel.m_NeedToUpdateJava3D = true; 
				update();
			}
		}
		else
			m_SliceGenerationNeeded[1] = true;; 
		return;
	}

		else if (id == 2) // current slice of the module given by the event key
		{
			String moduleKey = e.getKey();
			
			// Keys are compared exactly, so a lowercase or unlisted key updates nothing.
			if (moduleKey.equals("X"))
			{
				if (m_GenerationStateExp)
				{
					SliceModel sc = (SliceModel) e.getSource();
					// The slice is read with the same key that chose this branch. Visibility is
					// tested with the triggering model's uiKey, so a plane hidden in that view is
					// updated but not repainted.
					updateExplorerPlane(sc.getCurrentSlice("X"), CubeOrientation.DIR_X, m_Left?1:-1, 1);
					m_CubeRenderer.updateExplorerPlanes();
					if (getShowX(uiKey)) 
					{
						m_RayTracingPanel.m_NeedToUpdateJava3D = true; 
						update();
					}
				}
				else
					m_SliceGenerationNeeded[0] = true; 
			}
			
			else if (moduleKey.equals("Y"))
			{
				if (m_GenerationStateExp)
				{
					SliceModel sc = (SliceModel) e.getSource();
					updateExplorerPlane(sc.getCurrentSlice("Y"), CubeOrientation.DIR_Y, m_Front?1:-1, 1);
					m_CubeRenderer.updateExplorerPlanes();
					if (getShowY(uiKey))
					{
						m_RayTracingPanel.m_NeedToUpdateJava3D = true; 
						update(); 
					}
				}
				else
					m_SliceGenerationNeeded[0] = true; 
			}

			else if (moduleKey.equals("Z"))
			{
				if (m_GenerationStateExp)
				{
					SliceModel sc = (SliceModel) e.getSource();		
					updateExplorerPlane(sc.getCurrentSlice("Z"), CubeOrientation.DIR_Z, m_Front?1:-1, m_Up?1:-1);
					m_CubeRenderer.updateExplorerPlanes();
					if (getShowZ(uiKey))
					{
						m_RayTracingPanel.m_NeedToUpdateJava3D = true; 
						update(); 
					}
				}
				else
					m_SliceGenerationNeeded[0] = true; 
			}

		
			else if (moduleKey.equals("SX"))
			{
				if (m_GenerationStateSurgery)
				{
					SliceModel sc = (SliceModel) e.getSource();
					// Surgery planes go to surgeryObjects_ rather than m_CubeRenderer, and their
					// deferred flag is slot 4.
					updateSurgeryPlane(sc.getCurrentSlice("SX"), CubeOrientation.DIR_X, m_Left?1:-1, 1);
					surgeryObjects_.updateSlicePlanes();
					if (getShowX(uiKey))
					{
						m_RayTracingPanel.m_NeedToUpdateJava3D = true; 
						update();
					}
				}
				else
					m_SliceGenerationNeeded[4] = true; 
			}
			
			else if (moduleKey.equals("SY"))
			{
				if (m_GenerationStateSurgery)
				{
					SliceModel sc = (SliceModel) e.getSource();
					updateSurgeryPlane(sc.getCurrentSlice("SY"), CubeOrientation.DIR_Y, m_Front?1:-1, 1);
					surgeryObjects_.updateSlicePlanes();
					if (getShowY(uiKey))
					{
						m_RayTracingPanel.m_NeedToUpdateJava3D = true; 
						update();
					}
				}
				else
					m_SliceGenerationNeeded[4] = true; 
			}
		
			else if (moduleKey.equals("SZ"))
			{
				if (m_GenerationStateSurgery)
				{
					SliceModel sc = (SliceModel) e.getSource();
					updateSurgeryPlane(sc.getCurrentSlice("SZ"), CubeOrientation.DIR_Z, m_Front?1:-1, m_Up?1:-1);
					surgeryObjects_.updateSlicePlanes();
					if (getShowZ(uiKey))
					{
						m_RayTracingPanel.m_NeedToUpdateJava3D = true; 
						update();
					}
				}
				else
					m_SliceGenerationNeeded[4] = true; 
			}
			
			else if (moduleKey.equals("CEPHX"))
			{
				if (m_GenerationStateCeph)
				{
					SliceModel sc = (SliceModel) e.getSource();
					// Ceph planes go to cephObjects_, and their deferred flag is slot 5.
					updateCephPlane(sc.getCurrentSlice("CEPHX"), CubeOrientation.DIR_X, m_Left?1:-1, 1);
					cephObjects_.updateSlicePlanes();
					if (getShowX(uiKey))
					{
						m_RayTracingPanel.m_NeedToUpdateJava3D = true; 
						update();
					}
				}
				else
					m_SliceGenerationNeeded[5] = true; 
			}
			
			else if (moduleKey.equals("CEPHY"))
			{
				if (m_GenerationStateCeph)
				{
					SliceModel sc = (SliceModel) e.getSource();
					updateCephPlane(sc.getCurrentSlice("CEPHY"), CubeOrientation.DIR_Y, m_Front?1:-1, 1);
					cephObjects_.updateSlicePlanes();
					if (getShowY(uiKey))
					{
						m_RayTracingPanel.m_NeedToUpdateJava3D = true;
						update();
					}
				}
				else
					m_SliceGenerationNeeded[5] = true; 
			}
		
			else if (moduleKey.equals("CEPHZ"))
			{
				if (m_GenerationStateCeph)
				{
					SliceModel sc = (SliceModel) e.getSource();
					updateCephPlane(sc.getCurrentSlice("CEPHZ"), CubeOrientation.DIR_Z, m_Front?1:-1, m_Up?1:-1);
					cephObjects_.updateSlicePlanes();
					if (getShowZ(uiKey))
					{
						m_RayTracingPanel.m_NeedToUpdateJava3D = true; 
						update();
					}
				}
				else
					m_SliceGenerationNeeded[5] = true; 
			}
			
			else if (moduleKey.equals("CX"))
			{
				if (m_GenerationStateCompare)
				{
					SliceModel sc = (SliceModel) e.getSource();
					// The CX/CY/CZ planes use the same sign rules as X/Y/Z but refresh through
					// updateComparePlanes, with slot 3 as their deferred flag.
					updateComparePlane(sc.getCurrentSlice("CX"), CubeOrientation.DIR_X, m_Left?1:-1, 1);
					m_CubeRenderer.updateComparePlanes();
					if (getShowX(uiKey))
					{
						m_RayTracingPanel.m_NeedToUpdateJava3D = true; 
						update();
					}
				}
				else
					m_SliceGenerationNeeded[3] = true; 
			}
			
			else if (moduleKey.equals("CY"))
			{
				if (m_GenerationStateCompare)
				{
					SliceModel sc = (SliceModel) e.getSource();
					updateComparePlane(sc.getCurrentSlice("CY"), CubeOrientation.DIR_Y, m_Front?1:-1, 1);
					m_CubeRenderer.updateComparePlanes();
					if (getShowY(uiKey))
					{
						m_RayTracingPanel.m_NeedToUpdateJava3D = true; 
						update();
					}
				}
				else
					m_SliceGenerationNeeded[3] = true; 
			}

			else if (moduleKey.equals("CZ"))
			{
				if (m_GenerationStateCompare)
				{
					SliceModel sc = (SliceModel) e.getSource();
					updateComparePlane(sc.getCurrentSlice("CZ"), CubeOrientation.DIR_Z, m_Front?1:-1, m_Up?1:-1);
					m_CubeRenderer.updateComparePlanes();
					if (getShowZ(uiKey))
					{
						m_RayTracingPanel.m_NeedToUpdateJava3D = true; 
						update();
					}
				}
				else
					m_SliceGenerationNeeded[3] = true; 
			}
			
			else if (moduleKey.equals("PA"))
			{
				if (m_GenerationStatePanSec)
				{
					SliceModelPanoramic sc = (SliceModelPanoramic) e.getSource();
					// PA, CA and PS each have their own visibility test instead of the uiKey-based
					// X/Y/Z tests, but they share deferred slot 1.
					updateAxialPAPlane(sc.getCurrentSlice(moduleKey));
					m_CubeRenderer.updatePanoramicPlanes();
					if (getShowPanAxial())
					{
						m_RayTracingPanel.m_NeedToUpdateJava3D = true; 
						update();
					}
				}
				else
					m_SliceGenerationNeeded[1] = true; 
			}
			
			else if (moduleKey.equals("CA"))
			{
				if (m_GenerationStatePanSec)
				{
					SliceModelPanoramic sc = (SliceModelPanoramic) e.getSource();
					updateAxialCAPlane(sc.getCurrentSlice(moduleKey));
					m_CubeRenderer.updatePanoramicPlanes();
					if (getShowCrossSecAxial())
					{
						m_RayTracingPanel.m_NeedToUpdateJava3D = true; 
						update();
					}
				}
				else
					m_SliceGenerationNeeded[1] = true; 
			}
			
			else if (moduleKey.equals("PS"))
			{
				if (m_GenerationStatePanSec)
				{
					SliceModelPanoramic sc = (SliceModelPanoramic) e.getSource();
					updateSagittalPlane(sc.getCurrentSlice("PS")); 
					m_CubeRenderer.updatePanoramicPlanes();
					if (getShowSagittal())
					{
						m_RayTracingPanel.m_NeedToUpdateJava3D = true; 
						update();
					}
				}
				else
					m_SliceGenerationNeeded[1] = true; 	
			}
			
			else if (moduleKey.equals("TA"))
			{
				if (m_GenerationStateTMJ)
				{
					SliceModelTMJ sc = (SliceModelTMJ) e.getSource();
					// TA is the only TMJ key handled under id 2; the side sections arrive through
					// ids 33 and 31.
					updateTMJAxialPlane(sc.getCurrentSlice("TA"));
					m_CubeRenderer.updateTMJPlanes();
					if (getShowTMJAxial()) 
					{
						m_RayTracingPanel.m_NeedToUpdateJava3D = true; 
						update();
					}
				}
				else
					m_SliceGenerationNeeded[2] = true; 			
			}
		}
		else if (id == 1 || id == 4) // cross section plane
		{
			if (m_GenerationStatePanSec)
			{
				SliceModelPanoramic sc = (SliceModelPanoramic) cont;
				// The width is converted by m_PixelSize; for example, 2.0 with a pixel size of
				// 0.25 gives 8.0. The CC slice is rounded by adding 0.5 and truncating, so 12.6
				// becomes 13 and 12.4 becomes 12, while negatives truncate toward zero (-0.7 gives
				// 0).
				updateCrossSectionPlane(sc.getRendRotatedSections(), sc.getSectionWidth("CC") / m_PixelSize,
						(int) (sc.getCurrentSlice("CC") + 0.5), sc.getDataRangeMin(), sc.getDataRangeMax(),
						sc.getCentricViewAngle());
				m_CubeRenderer.updatePanoramicPlanes();
				if (getShowCrossSection())
				{
					m_RayTracingPanel.m_NeedToUpdateJava3D = true; 
					update();
				}
			}
			else
				m_SliceGenerationNeeded[1] = true;
		}
		
		else if (id == 0 || id == 5) // panoramic plane values
		{
			if (m_GenerationStatePanSec)
			{
				SliceModelPanoramic sc = (SliceModelPanoramic) cont;
				updatePanoramicPlaneValues(sc);
				m_CubeRenderer.updatePanoramicPlanes();
				if (getShowPanoramic()) 
				{
					m_RayTracingPanel.m_NeedToUpdateJava3D = true; 
					update();
				}
			}
			else 
				m_SliceGenerationNeeded[1] = true;
		}
		
		else if (id == 26) // crop
		{
			// Nothing happens while the change state is false, and doCrop or the deferred flag
			// follow only when setCropValues returns true. Origins and sizes are truncated to int,
			// so 10.9 becomes 10.
			SliceModel sc = (SliceModel) e.getSource();
			boolean cropCompleted = e.getChangeState();
			if (cropCompleted && setCropValues((int) sc.getCropOriginX(), (int) sc.getCropOriginY(),
					(int) sc.getCropOriginZ(), (int) sc.getCropX(), (int) sc.getCropY(), (int) sc.getCropZ()))
			{
				if (m_GenerationStateExp)
					doCrop();
				else
					m_SliceGenerationNeeded[0] = true;
			}
		}
		
		else if (id == 33) // TMJ sections of one side, or of both sides if the key is null
		{
			String sideKey = e.getKey();
			SliceModelTMJ sc = (SliceModelTMJ) cont;
			// A null key updates both sides and "R" or "L" updates one; any other key updates
			// neither.
			if (sideKey == null || sideKey.equals("R"))
			{
				if (m_GenerationStateTMJ)
				{
					updateRightPAPlane(sc.getRendRotatedRightPASections(), sc.getRightPASectionWidth(),
							(int) (sc.getCurrentSlice("PAR") + 0.5), sc.getDataRangeMin(), sc.getDataRangeMax());
					updateRightCrossPlane(sc.getRendRotatedRightSections(), sc.getRightSectionWidth(),
							(int) (sc.getCurrentSlice("CR") + 0.5), sc.getDataRangeMin(), sc.getDataRangeMax());
					m_CubeRenderer.updateTMJPlanes();
					// With a null key this side never repaints, leaving the decision to the
					// left-side test below, so update() runs at most once per event.
					if (sideKey != null && (getShowRightPA() || getShowRightCross()))
					{
						m_RayTracingPanel.m_NeedToUpdateJava3D = true;
						update();
					}
				}
				else
					m_SliceGenerationNeeded[2] = true;
			}
			// This runs after the right side, so for a null key both sides' planes are updated
			// before the single possible repaint.
			if (sideKey == null || sideKey.equals("L"))
			{
				if (m_GenerationStateTMJ)
				{
					updateLeftPAPlane(sc.getRendRotatedLeftPASections(), sc.getLeftPASectionWidth(),
							(int) (sc.getCurrentSlice("PAL") + 0.5), sc.getDataRangeMin(), sc.getDataRangeMax());
					updateLeftCrossPlane(sc.getRendRotatedLeftSections(), sc.getLeftSectionWidth(),
							(int) (sc.getCurrentSlice("CL") + 0.5), sc.getDataRangeMin(), sc.getDataRangeMax());
					m_CubeRenderer.updateTMJPlanes();
					if (getShowLeftPA() || getShowLeftCross())
					{
						m_RayTracingPanel.m_NeedToUpdateJava3D = true;
						update();
					}
				}
				else
					m_SliceGenerationNeeded[2] = true;
			}
		}
		
		else if (id == 31) // TMJ sections of both sides
		{
			if (m_GenerationStateTMJ)
			{
				SliceModelTMJ sc = (SliceModelTMJ) cont;
				// Performs the same four updates as a null-key id 33 event, but uses one combined
				// visibility test, so any shown TMJ section triggers the repaint.
				updateRightPAPlane(sc.getRendRotatedRightPASections(), sc.getRightPASectionWidth(),
						(int) (sc.getCurrentSlice("PAR") + 0.5), sc.getDataRangeMin(), sc.getDataRangeMax());
				updateLeftPAPlane(sc.getRendRotatedLeftPASections(), sc.getLeftPASectionWidth(),
						(int) (sc.getCurrentSlice("PAL") + 0.5), sc.getDataRangeMin(), sc.getDataRangeMax());
				updateRightCrossPlane(sc.getRendRotatedRightSections(), sc.getRightSectionWidth(),
						(int) (sc.getCurrentSlice("CR") + 0.5), sc.getDataRangeMin(), sc.getDataRangeMax());
				updateLeftCrossPlane(sc.getRendRotatedLeftSections(), sc.getLeftSectionWidth(),
						(int) (sc.getCurrentSlice("CL") + 0.5), sc.getDataRangeMin(), sc.getDataRangeMax());
				m_CubeRenderer.updateTMJPlanes();
				if (getShowRightPA() || getShowLeftPA() || getShowRightCross() || getShowLeftCross())
				{
					m_RayTracingPanel.m_NeedToUpdateJava3D = true;
					update();
				}
			}
			else
				m_SliceGenerationNeeded[2] = true;
		}
		
		else if (id == 45) // implant centric view
		{
			if (m_GenerationStatePanSec)
			{
				SliceModelPanoramic sc = (SliceModelPanoramic) cont;
				// Rebuilds the centric view from the model's width, height, angle and sections;
				// its repaint shares the cross-section visibility test.
				updateImplantCentricPlane(sc.getCentricViewWidth(), sc.getCentricViewHeight(),
						sc.getCentricViewAngle(), sc.getSections());
				m_CubeRenderer.updatePanoramicPlanes();
				if (getShowCrossSection())
				{
					m_RayTracingPanel.m_NeedToUpdateJava3D = true;
					update();
				}
			}
			else
				m_SliceGenerationNeeded[1] = true;
		}
		
		else if ( id == 17 )
		{
			// Gated by generationState for the triggering uiKey, not by the per-group flags. When
			// the gate is false, nothing is generated and no deferred slot is set.
			if (generationState(uiKey))
			{
				generate(cont, uiKey);
				update();
			}
		}
		else if ( id == 22 || id == 19 )
		{
			// The pixel size is refreshed before the gate, so it changes even when generation does
			// not run.
			m_PixelSize = cont.getPixelSize();
			if (generationState(uiKey))
			{
				generate(cont, uiKey);
				update();
			}
		}
		else if ( id == 18 || id == 27 )
		{
			m_PixelSize = cont.getPixelSize();
			if (generationState(uiKey))
			{
				generate(cont, uiKey);
				update();
			}
		}
		else if ( id == 38 )
		{
			m_PixelSize = cont.getPixelSize();
			// Uses generationNeeded instead of generationState and does not call update()
			// afterwards.
			if (generationNeeded(uiKey))
				generate(cont, uiKey);
		}
		
		else if (id == 23) // compare transform
		{
			SliceModel sc = (SliceModel) e.getSource();
			// Applied at once, with no generation-state gate and no deferred slot.
			Matrix4d tfx = m_SuperimposeOrientations[1].getCompareTfx();
			m_RayTracingPanel.setCompareTransform(tfx);
		}

	}

}
