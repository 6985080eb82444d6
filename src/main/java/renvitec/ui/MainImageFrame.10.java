/*
 * Keeps the side object browsers in step with the image controls this multi-image frame holds, and
 * routes annotation, implant and second-opinion state between them. Annotation and implant lists
 * flow from one chosen control's image into the draw, measure and implant browser groups, while
 * selection calls reset every control and then pick out the one that owns the item. Second-opinion
 * annotations are parsed once per image ID and cached until removeCachedAnnotationsForImages drops
 * them. Full-screen state lives in m_MaximizedCtrl plus a controller, and leaving full screen
 * restores all controls to the parent frame later on the Swing event thread. The smile design
 * commands wrap buttons looked up by code and click them.
 */
package renvitec.ui;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import belsatec.imodule.IRxCommand;
import belsatec.imodule.RxSwingCommand;
import belsatec.implant.ActionStateChangeListener;
import belsatec.implant.ImplantActionController;
import belsatec.ui.ImageControl;
import belsatec.ui.MultiImageFrame;
import renvitec.smiledesign.SmileDesignUI;
import ralradex.tools.RxLogWriter;
import sellemex.second_opinion.SecondOpinionTools;
import sellemex.second_opinion.integration.JsonAnnotation;
import sellemex.second_opinion.integration.JsonToothPart;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImplant;
import sellemex.types.ImageLayout;
import sellemex.types.SecondOpinionAnnotation;

/**
 * Main image frame. Handles annotation and implant object browser updates, selection and
 * visibility of annotations, full screen maximizing of image controls, command wiring for
 * smile design, and second opinion annotation handling.
 */
public class MainImageFrame extends MultiImageFrame implements ActionStateChangeListener
{
	private AbstractButton m_OverviewButton;
	public AbstractButton m_SelectAnnotationButton;
	
	private JToggleButton m_ImplantPropDlgButton;
	
	/**
	 * Raw findings from the last setSecondOpinionAnnotations call, replaced as a whole; null input
	 * is stored as an empty list.
	 */
	private List<JsonAnnotation> m_SecondOpinionAnnotations = new ArrayList<>();
	private List<JsonToothPart> m_SecondOpinionToothParts = new ArrayList<>();
	/**
	 * Parsed second-opinion annotations keyed by image ID. An entry holding an empty list counts
	 * as missing and is parsed again.
	 */
	private HashMap<Integer, List<SecondOpinionAnnotation>> m_soCachedAnnotations = new HashMap<>();
	private ImplantActionController m_ImplantActionControl;
	/**
	 * When true, second-opinion visibility and annotation setting return at once; the flag is also
	 * handed to each new full-screen controller.
	 */
	public boolean SMILEDESIGN = false;
	public SmileDesignUI m_SmileDesignUI;
	
	private JToggleButton m_BoneLevelsButton;
	private JToggleButton m_ToothPartsButton;
	private JToggleButton m_SecondOpinionShowAnnotationsButton;
	
	private ImageAdjustment m_ImageAdjustmentDlg;

	/**
	 * These groups stay null until assigned elsewhere; updateAnnotationObjectBrowser does nothing
	 * unless both the draw and measure groups exist.
	 */
	AnnotationObjectBrowserGroup m_DrawAnnotationsObjectBrowserGroup = null;
	AnnotationObjectBrowserGroup m_MeasureAnnotationsObjectBrowserGroup = null;
	ImplantObjectBrowserGroup m_ImplantAnnotationsObjectBrowserGroup = null;
	HidingToolPanel m_SecondOpinionObjectBrowserHidingPanel;
	SecondOpinionObjectBrowserGroup m_SecondOpinionPathologyObjectBrowserGroup = null;
	SecondOpinionObjectBrowserGroup m_SecondOpinionNonPathologyObjectBrowserGroup = null;
	ObjectBrowserPanel m_SecondOpinionObjectBrowser;

	/**
	 * 
	 * @param ic - Not Necessary
	 * @param bSelectionStateOnly
	 */
	public void updateAnnotationObjectBrowser( final ImageControl ic, final boolean bSelectionStateOnly )
	{
		// Both groups are required because they are always updated together with the same
		// annotation list.
		if ( m_DrawAnnotationsObjectBrowserGroup == null
				|| m_MeasureAnnotationsObjectBrowserGroup == null )
			return;

		if ( m_ImageControls == null || m_ImageControls.isEmpty() )
			return;
		
		// A selection-only update refreshes just the select state of the rows and leaves the
		// listed annotations as they are.
		if ( bSelectionStateOnly )
		{
			if ( m_DrawAnnotationsObjectBrowserGroup!= null )
				m_DrawAnnotationsObjectBrowserGroup.updateSelectState( false );
			if ( m_MeasureAnnotationsObjectBrowserGroup != null )
				m_MeasureAnnotationsObjectBrowserGroup.updateSelectState( false );
			
			return;
		}
		
		// With no control given, the browsers are first emptied so rows from an earlier image do
		// not stay if no fallback control is found below.
		if ( ic == null )
		{
			if ( m_DrawAnnotationsObjectBrowserGroup != null )
			{
				LinkedList<CAnnotation> empty = new LinkedList<CAnnotation>();
				LinkedList<CImplant> emptyImpl = new LinkedList<CImplant>();

				m_DrawAnnotationsObjectBrowserGroup.updateAnnotations( null, empty );
				m_MeasureAnnotationsObjectBrowserGroup.updateAnnotations( null, empty );
				
				if ( m_ImplantAnnotationsObjectBrowserGroup != null )
					m_ImplantAnnotationsObjectBrowserGroup.setImplants( null, emptyImpl );
			}
		}

		// The image ID is used only for the log line; -1 stands for any missing link in the
		// control, view, image chain.
		int imgId = ic != null ? (ic.getImageView()!= null ? (ic.getImageView().getViewImage() != null ? ic.getImageView().getViewImage().getImageID() : -1) : -1) : -1;
		
		RxLogWriter.LOG.debug( "updateAnnotationObjectBrowser2 imgId:"+imgId+" bSelectionStateOnly: " + bSelectionStateOnly + " ic:" + ic );
		try
		{
			ImageControl ctrl = null;
			
			if ( ic != null )
			{
				ctrl = ic;
			}
			else
			{
				// Fallback order is the last selected control, else the first selected control in
				// the list, else the first non-null one. Example: with [null, A, B selected], fc
				// becomes A and the loop stops at B, so B is used; if nothing is selected, A is
				// used.
				if ( m_LastSelectedCtrl == null )
				{
					ImageControl fc = null;
					for ( ImageControl c : m_ImageControls )
					{
						if ( c != null && c.isSelected() )
						{
							ctrl = c;
							break;
						}
						
						if ( fc == null && c != null )
							fc = c;
					}
					
					if ( ctrl == null )
						ctrl = fc;
				}
				else
				{
					ctrl = m_LastSelectedCtrl;
				}
			}
			

			// Each step down to the image is null-checked, so a control without a loaded image
			// leaves the browsers unchanged.
			if ( ctrl != null && m_DrawAnnotationsObjectBrowserGroup != null )
			{
				final ImageView view = ctrl.getImageView();
	
				if ( view != null )
				{
					final CDecodedImage cd = view.getViewImage();
	
					if ( cd != null )
					{
						final CImage cimg = cd.getCImage();
						if ( cimg != null )
						{			
							RxLogWriter.LOG.debug( "m_DrawAnnotationsObjectBrowserGroup imageID :" +cimg.getImageID() );
							// The draw and measure groups get the same active list from the image,
							// and the implant group gets that image's implants.
							LinkedList<CAnnotation> annos = cimg.getActiveCAnnotations();
							m_DrawAnnotationsObjectBrowserGroup.updateAnnotations( ctrl, annos );
							m_MeasureAnnotationsObjectBrowserGroup.updateAnnotations( ctrl, annos );
							
							if ( m_ImplantAnnotationsObjectBrowserGroup != null )
								m_ImplantAnnotationsObjectBrowserGroup.setImplants( ctrl, cimg.getImplants() );
						}
					}
				}
			}
		}
		catch ( final Exception e )
		{
			RxLogWriter.LOG.debug( e );
		}
	}

	/**
	 * Update the display of the frame (e.g. the image panels)
	 */
	@Override
	public void repaintFrame()
	{
		super.repaintFrame();
	}
	/**
	 * @param imageControl
	 * @param selected
	 *            -Sichtbar oder unsichtbar
	 *            
	 */
	
	public void setAnnotationVisibility( final ImageControl imageControl, final ArrayList<CAnnotation> annos, final boolean selected )
	{
		if ( m_ImageControls == null )
			return;

		try
		{
			// A null control applies the visibility change to every control in the frame.
			if ( imageControl != null )
			{
				imageControl.setAnnotationVisibility( annos, selected );
			}
			else
			{
				for ( final ImageControl ctrl : m_ImageControls )
				{
					ctrl.setAnnotationVisibility( annos, selected );
				}
			}
		}
		catch ( final Exception e )
		{
			RxLogWriter.LOG.debug( e );
		}
	}
	
	/**
	 * Toggles display of 2nd opinion annotations for given categories and type.
	 * @param imageControl Affected image control, or null for all
	 * @param affectedCategoryIDs 2nd opinion annotation category IDs, null or empty for all
	 * @param selected Show/hide annotation
	 * @param annotationType annotation type
	 */
	public void setSecondOpinionAnnotationVisibility( final ImageControl imageControl, final List<Integer> affectedCategoryIDs, final boolean selected, final Integer annotationType )
	{
		if (SMILEDESIGN == true)
			return;
		
		try
		{
			if ( imageControl != null && imageControl.getImageView() != null && imageControl.getImageView().getViewImage() != null )
			{
				final CDecodedImage cdImage = imageControl.getImageView().getViewImage();
				final List<SecondOpinionAnnotation> soAnnotations = cdImage.getSecondOpinionAnnotations();
				for ( SecondOpinionAnnotation annotation : soAnnotations )
				{
					// An annotation changes only if its category is in the list (a null or empty
					// list means every category) and its type equals annotationType, which must
					// not be null because equals is called on it. Example: categories [3] and type
					// 1 toggle a category 3 annotation of type 1 but leave one of type 2.
					if ( ( affectedCategoryIDs == null || affectedCategoryIDs.isEmpty() || affectedCategoryIDs.contains( annotation.getCategoryID() ) )
							&& annotationType.equals( annotation.getType() ) )
					{
						annotation.setVisible( selected );
					}
				}
			}
			else if ( m_ImageControls != null )
			{
				// Without a control that has an image, every control's image is walked with the
				// same filter.
				for ( final ImageControl ctrl : m_ImageControls )
				{
					final CDecodedImage cdImage = ctrl.getImageView().getViewImage();
					final List<SecondOpinionAnnotation> soAnnotations = cdImage.getSecondOpinionAnnotations();
					for ( SecondOpinionAnnotation annotation : soAnnotations )
					{
						if ( ( affectedCategoryIDs == null || affectedCategoryIDs.isEmpty() || affectedCategoryIDs.contains( annotation.getCategoryID() ) )
								&& annotationType.equals( annotation.getType() ) )
						{
							annotation.setVisible( selected );
						}
					}
				}
			}
		}
		catch ( Exception e )
		{
			RxLogWriter.LOG.error( "Error setting Second Opinion annotation visibility", e );
		}
	}	

	public void updateImagePanelTitleBar()
	{
		if ( m_ImageControls == null )
			return;

		try
		{
			for ( final ImageControl ctrl : m_ImageControls )
			{
				ctrl.updateImagePanelTitleBar();
			}
		}
		catch ( final Exception e )
		{
			RxLogWriter.LOG.debug( e );
		}
	}
	
	public void setSelectedAnnotation( final ImageControl ctrl, final CAnnotation annCurrent, final int clickCount )
	{
		if ( m_ImageControls == null )
			return;

		// A null annotation means clearing the selection, so the frame just returns to default
		// mode.
		if ( annCurrent == null )
		{
			try
			{
				setDefaultMode();
			}
			catch ( final Exception e )
			{
				RxLogWriter.LOG.debug( e );
			}
			
			return;
		}
		
		try
		{
			// The mode change is announced before any control is reset below.
			onModeChangeStarted();
			
			ImageControl ctrlWithAnno = ctrl;
			
			if ( ctrlWithAnno == null )
			{
				// try to find the control with the annotation
				ctrlWithAnno = findImageControlHasAnnotation( annCurrent );
			}
			
			// Selection moves to the owning control only when it differs from the last selected
			// one, with false passed through to setSelectedCtrl.
			if ( ctrlWithAnno != null )
			if ( m_LastSelectedCtrl != ctrlWithAnno )
			{
				setSelectedCtrl( ctrlWithAnno,false );
			}
			
			// Every control is returned to default mode and cleared; only the owning control
			// enters annotation selection mode and receives the annotation with its click count.
			// If no owner was found, no control ends up with a selection.
			for ( final ImageControl imageControl : m_ImageControls )
			{
				if ( imageControl == null )
					continue;
				
				if ( imageControl == ctrlWithAnno )
				{
					imageControl.setDefaultMode();
					imageControl.setAnnotationSelectionMode( true );
					imageControl.unselectAllAnnotations();
					imageControl.setSelectedAnnotation( annCurrent, clickCount );
				}
				else
				{
					imageControl.setDefaultMode();
					imageControl.unselectAllAnnotations();
				}
			}
			
			// The select-annotation button is shown pressed to match; if it is null, the exception
			// is caught and logged below.
			m_SelectAnnotationButton.setSelected( true );
			m_SelectAnnotationButton.repaint();
		}
		catch ( final Exception e )
		{
			RxLogWriter.LOG.debug( e );
		}
	}
	
	private ImageControl findImageControlHasAnnotation( final CAnnotation ann )
	{
		for ( final ImageControl ctrl : m_ImageControls )
		{
			if ( ctrl == null || ctrl.getImageView() == null || ctrl.getImageView().getViewImage() == null )
				continue;
			
			final CImage cimg = ctrl.getImageView().getViewImage().getCImage();
			CAnnotation found = null;
			// An annotation with a positive ID is looked up by that ID with selector 1; otherwise
			// its annotation number is used with selector 2. The first control whose image finds a
			// match is returned.
			if ( ann.getAnnotationID() > 0 )
			{
				found = cimg.getCAnnotationByIdOrNumber( ann.getAnnotationID(), ann.getType(), 1, true );
			}
			else
			{
				found = cimg.getCAnnotationByIdOrNumber( ann.getAnnotationNumber(), ann.getType(), 2, true );
			}
			
			if ( found != null )
				return ctrl;
		}
		
		return null;
	}
	
	/**
	 * Returns the first control whose image holds an implant with the same ID, or null when none
	 * does.
	 */
	ImageControl findImageControlHasImplant( final CImplant implant )
	{
		final int annId = implant.getImplantId();
		
		for ( final ImageControl ctrl : m_ImageControls )
		{
			if ( ctrl == null || ctrl.getImageView() == null || ctrl.getImageView().getViewImage() == null )
				continue;
			
			final CImage cimg = ctrl.getImageView().getViewImage().getCImage();
			CImplant impl = cimg.getImplant( annId );

			if ( impl != null )
				return ctrl;
		}
		
		return null;
	}
	

	public AbstractButton getAnnoSelectionButton()
	{
		return m_SelectAnnotationButton;
	}
	
	/**
	 * Controller of the current full-screen session; it is null outside full screen and its own
	 * listener clears it.
	 */
	ImageControlFullScreenMode m_MaximizedCtrlFullScreenController = null;
	@Override
	public boolean maximizeFullScreenImageCtrl( ImageControl ctrl )
	{
		if (m_SmileDesignUI != null)
		m_SmileDesignUI.closeTeethLibrary();
		// Calling this while a control is already maximized toggles back to normal and returns
		// false.
		if ( m_MaximizedCtrl != null )
		{
			restoreFromFullScrenModeToNormal();
			return false;
		}
		
		// Only a control that shows an image can be maximized; true is returned on entering full
		// screen.
		if ( ctrl != null && ctrl.getImageView() != null && ctrl.hasImage() )
		{		
			m_MaximizedCtrl = ctrl;
			setSelectedCtrl( m_MaximizedCtrl );
			
			if ( m_ImgOverviewListener != null )
				m_ImgOverviewListener.selectionChanged();
			
			if (m_SmileDesignUI != null)
				m_SmileDesignUI.closeTeethLibrary();
			m_MaximizedCtrlFullScreenController = new ImageControlFullScreenMode(SMILEDESIGN);
			// The adjustment dialog is passed with its panel, original parent and child index, all
			// set earlier through setAdjustmentControl.
			m_MaximizedCtrlFullScreenController.setImageAdjustmentDlg( m_ImageAdjustmentDlg,
			                                                           m_ImageAdjustmentDlgPanel,
			                                                           m_ImageAdjustmentDlgParent,
			                                                           m_ImageAdjustmentDlgParentIndex );
			m_MaximizedCtrlFullScreenController.maximizeFullScreenImageCtrl( this, ctrl, m_ImageControls );

			// The listener runs when full screen ends; restoration is queued with invokeLater so
			// it runs on the event thread after the current event finishes.
			m_MaximizedCtrlFullScreenController.setListener( new ActionListener()
			{
				@Override
				public void actionPerformed( ActionEvent e )
				{
					m_MaximizedCtrlFullScreenController = null;

					SwingUtilities.invokeLater( new Runnable()
					{
						@Override
						public void run()
						{
							setDialogParent( m_ParentFrame );
							m_ParentFrame.revalidate();
							m_ParentFrame.repaint();
							m_ParentFrame.toFront();
							m_ParentFrame.requestFocus();
							m_ParentFrame.repaint();
							
							// Each control is reattached to the main frame, shown and deselected,
							// then only the formerly maximized one is reselected. m_MaximizedCtrl
							// is cleared last so it is still available for that reselection.
							for ( ImageControl c : m_ImageControls )
							{
								c.setParentFrame( m_ParentFrame );
								c.setAdjustVisible( true );
								c.setVisible( true );
								c.setSelected( false );
								c.repaint();
							}
							
							if ( m_MaximizedCtrl != null )
								m_MaximizedCtrl.setSelected( true );
							
							setWeights();
							m_MaximizedCtrl = null;
						}
					} );
				}
			} );
			
			return true;
		}
		
		return false;
	}

	/**
	 * Performs the same queued restoration as the full-screen listener, and also calls
	 * toggleMaximize(false) on the maximized control, which must still be set when the task runs.
	 */
	public void restoreFromFullScrenModeToNormal()
	{
		m_MaximizedCtrlFullScreenController = null;
		SwingUtilities.invokeLater( new Runnable()
		{
			@Override
			public void run()
			{
				setDialogParent( m_ParentFrame );
				m_ParentFrame.revalidate();
				m_ParentFrame.repaint();
				m_ParentFrame.toFront();
				m_ParentFrame.requestFocus();
				m_ParentFrame.repaint();
				for ( ImageControl c : m_ImageControls )
				{
					c.setParentFrame( m_ParentFrame );
					c.setAdjustVisible( true );
					c.setVisible( true );
					c.setSelected( false );
					c.repaint();
				}
				
				m_MaximizedCtrl.setSelected( true );
				m_MaximizedCtrl.toggleMaximize( false );
				setWeights();
				m_MaximizedCtrl = null;
			}
		} );
	}
	
	public JPanel getImagePanel() 
	{
		return m_ImagePanel;
	}
	
	private JPanel m_ImageAdjustmentDlgParent;
	private int m_ImageAdjustmentDlgParentIndex;
	private JPanel m_ImageAdjustmentDlgPanel;

	/**
	 * Records the adjustment dialog and where it sits (parent panel and child index) so that
	 * full-screen mode can use them.
	 */
	public void setAdjustmentControl( final ImageAdjustment ctrl, final JPanel panel, final JPanel parent, final int index )
	{
		m_ImageAdjustmentDlg = ctrl;
		m_ImageAdjustmentDlgPanel = panel;
		m_ImageAdjustmentDlgParent = parent;
		m_ImageAdjustmentDlgParentIndex = index;
	}

	/**
	 * Resets the frame mode, then every control that has an image enters annotation selection mode
	 * and gets the implant with this ID activated or deactivated.
	 */
	public void setSelectedImplant( int implantId, boolean bSelected )
	{
		setDefaultMode();
		
		for ( ImageControl ctrl : m_ImageControls )
		{
			if ( ctrl == null )
				continue;
			
			final ImageView view = ctrl.getImageView();

			if ( ( view == null ) || ( view.getCImage() == null ) )
				continue;
			
			ctrl.setAnnotationSelectionMode(true);
			ctrl.activateImplant(implantId, bSelected);
		}
	}

	/**
	 * Makes the given frame the dialog parent and points every non-null control at it.
	 */
	public void setFullScreenModemFrame( final JFrame fullScreenFrame )
	{
		setDialogParent( fullScreenFrame );
		
		for ( ImageControl c : m_ImageControls )
		{
			if ( c == null )
				continue;
			
			c.setParentFrame( getDialogParent() );
		}
	}
	
	/**
	 * Clicks the implant properties dialog button, if there is one.
	 */
	public void onShowImplantPropertiesDialog()
	{
		if ( m_ImplantPropDlgButton != null )
			m_ImplantPropDlgButton.doClick();
	}
	
	/**
	 * @return the implantActionControl
	 */
	public ImplantActionController getImplantActionControl()
	{
		return m_ImplantActionControl;
	}

	public ImageControl getLastSelectedImageControl()
	{
		return m_LastSelectedCtrl;
	}
	
	/**
	 * Builds a single-cell layout, then adds one user-defined cell per further image set. Example:
	 * 3 image sets give 1 + 2 = 3 cells; with none, the loop is skipped and one cell remains.
	 */
	public void setImageLayoutByImageCount()
	{
		int layout[] = { 1 };
		m_ViewLayout = new ImageLayout( layout, m_UserDefinedLayout.getLayoutType() );

		for ( int i = 0; i < m_BrowserImageSets.size() - 1; i++ )
		{
			m_ViewLayout.addCell( m_UserDefinedLayout );
		}

		setImageLayout();
	}
	
	/**
	 * Drops the current study and template references.
	 */
	public void clearStudyAndTemplateState()
	{
		m_CTemplate = null;
		m_CStudy = null;
	}
	/**
	 * Each smile design command looks its button up by code and does nothing unless the button
	 * exists and is enabled. Here the button is clicked first and the others are deselected
	 * afterwards through delselectButtons.
	 */
	public IRxCommand  getCommandAlignSmile()
	{
		return new RxSwingCommand(()-> {			
			AbstractButton btn = getSmileDesignButton(100);
			if ( btn != null )
			{
				if ( btn.isEnabled() )
				{
					btn.doClick();
					delselectButtons(btn);
				}
			}
			});
	}
	
	/**
	 * Deselection runs before the click here, and the teeth library dialog is then shown or hidden
	 * to match the button's selected state after the click.
	 */
	public IRxCommand  getCommandTeethSilhouette()
	{
		return new RxSwingCommand(()-> {			
			AbstractButton btn = getSmileDesignButton(101);
			if ( btn != null )
			{
				if ( btn.isEnabled() )
				{
					delselectButtons(btn);
					btn.doClick();
					if(btn.isSelected())
					m_SmileDesignUI.showTeethLibraryDialog(true);
					else
					m_SmileDesignUI.showTeethLibraryDialog(false);
				}
			}
			});
	}
	
	public IRxCommand  getCommandCalibrate()
	{
		return new RxSwingCommand(()-> {			
			AbstractButton btn = getSmileDesignButton(109);
			if ( btn != null )
			{
				if ( btn.isEnabled() )
				{
					btn.doClick();
					delselectButtons(btn);
				}
			}
			});
	}
	
	public IRxCommand  getCommandDefineSmileArea()
	{
		return new RxSwingCommand(()-> {			
			AbstractButton btn = getSmileDesignButton(102);
			if ( btn != null )
			{
				if ( btn.isEnabled() )
				{
					btn.doClick();
					delselectButtons(btn);
				}
			}
			});
	}
	
	/**
	 * Unlike the other commands, this one passes m_OverviewButton to delselectButtons instead of
	 * the clicked button.
	 */
	public IRxCommand  getCommandShowCompare()
	{
		return new RxSwingCommand(()-> {			
			AbstractButton btn = getSmileDesignButton(119);
			if ( btn != null )
			{
				if ( btn.isEnabled() )
				{
					btn.doClick();
					delselectButtons(m_OverviewButton);
				}
			}
			});
	}
	
	/**
	 * Asks the adjustment dialog, if present, to refresh its current image, passing false.
	 */
	public void refreshOverViewImage() {
		if(m_ImageAdjustmentDlg != null)
			m_ImageAdjustmentDlg.updateCurrentImage(false);
	}	

	/**
	 * Removes cached 2nd opinion annotations for a given list of images from m_soCachedAnnotations
	 * @param imageIDs List of cached images to be removed
	 */
	@Override
	public void removeCachedAnnotationsForImages( List<Integer> imageIDs )
	{
		// IDs without a cache entry are ignored; the list itself must not be null.
		for ( Integer imageID : imageIDs )
		{
			m_soCachedAnnotations.remove( imageID );
		}
	}
	public void setSecondOpinionAnnotations( List<JsonAnnotation> annotations, List<JsonToothPart> toothParts, CDecodedImage cdImage, boolean updateObjectBrowser )
	{
		// Skipped entirely in smile design mode or when no image is given.
		if ( SMILEDESIGN ==true)
			return;
		if ( cdImage == null )
		{
			return;
		}

		RxLogWriter.LOG.debug("setSecondOpinionAnnotations");
		RxLogWriter.LOG.debug("showsecondopinionannotations: " + m_SecondOpinionShowAnnotationsButton.isSelected());

		int width = cdImage.getWidth();
		int height = cdImage.getHeight();
		int imageType = cdImage.getImageType();
		int imageID = cdImage.getImageID();

		// Null inputs become empty lists, so the stored fields and the emptiness check below
		// always see a list.
		annotations = annotations == null ? new ArrayList<JsonAnnotation>() : annotations;
		toothParts = toothParts == null ? new ArrayList<JsonToothPart>() : toothParts;

		List<SecondOpinionAnnotation> soAnnotations = new LinkedList<SecondOpinionAnnotation>();
		// A non-empty cached list skips parsing, so the bone levels and tooth parts toggles only
		// affect freshly parsed results; cached lists keep the toggle states from when they were
		// parsed.
		if ( m_soCachedAnnotations.containsKey( imageID ) && !m_soCachedAnnotations.get( imageID ).isEmpty()  )
		{
			soAnnotations = m_soCachedAnnotations.get( imageID );
		}
		else
		{
			// Parsing uses the image size, its rotation angle, one string attribute and two int
			// attributes of the image, and the current states of the two toggle buttons.
			soAnnotations = SecondOpinionTools.parseSecondOpinionAnnotations( annotations, toothParts, width, height, cdImage.getImageInfo().getRotationAngle(),
					cdImage.getCImage().getStringAttrib( 2055, "" ), m_BoneLevelsButton.isSelected(),
					m_ToothPartsButton.isSelected(), cdImage.getCImage().getIntAttrib( 2058, 0 ),
					cdImage.getCImage().getIntAttrib( 2059, 0 ) );

			// The result is cached even when empty, but per the check above an empty entry is
			// parsed again on the next call.
			m_soCachedAnnotations.put( cdImage.getImageID(), soAnnotations );
		}
		m_SecondOpinionAnnotations = annotations;
		m_SecondOpinionToothParts = toothParts;

		// The bone levels toggle is disabled for image type 1 and enabled for every other type
		// before both browser groups are refreshed.
		if ( updateObjectBrowser )
		{
			if ( imageType == 1 )
			{
				m_BoneLevelsButton.setEnabled( false );
			}
			else
			{
				m_BoneLevelsButton.setEnabled( true );
			}

			if ( m_SecondOpinionPathologyObjectBrowserGroup != null )
			{
				m_SecondOpinionPathologyObjectBrowserGroup.updateAnnotations( soAnnotations, imageType );
			}
			if ( m_SecondOpinionNonPathologyObjectBrowserGroup != null )
			{
				m_SecondOpinionNonPathologyObjectBrowserGroup.updateAnnotations( soAnnotations, imageType );
			}
		}

		// When findings or tooth parts exist, the browser panels are shown, raw and parsed data
		// are stored on the image and the frame repaints; otherwise the browser is hidden.
		if ( ( m_SecondOpinionAnnotations != null && !m_SecondOpinionAnnotations.isEmpty() ) 
			|| ( m_SecondOpinionToothParts != null && !m_SecondOpinionToothParts.isEmpty() ) )
		{
			if ( m_SecondOpinionObjectBrowserHidingPanel != null )
			{
				m_SecondOpinionObjectBrowserHidingPanel.setVisible( true );
			}
			if ( m_SecondOpinionObjectBrowser != null )
			{
				m_SecondOpinionObjectBrowser.setVisible( true );
			}
			if ( m_SecondOpinionAnnotations != null )
			{
				cdImage.setSecondOpinionFindings( m_SecondOpinionAnnotations );
			}
			if ( m_SecondOpinionToothParts != null )
			{
				cdImage.setSecondOpinionToothParts( m_SecondOpinionToothParts );
			}
			cdImage.setSecondOpinionAnnotations( soAnnotations );
			repaintFrame();
		}
		else
		{
			hideSecondOpinionObjectBrowser();
		}
	}
}
