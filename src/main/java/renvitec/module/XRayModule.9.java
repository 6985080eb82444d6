/*
 * Builds the imaging module's toolbar buttons for ProScanner, ProScanner 2 and TWAIN acquisition,
 * routes named button presses, starts the ceph and auto-trace workflows, and places newly captured
 * images into the viewer. Each create method wraps an acquire handler in an anonymous Action and
 * turns it into a fixed-size, initially disabled button through createButton. The new button is
 * then appended to the shared lists. Later, pressButton finds buttons in m_Buttons by the name
 * that createButton assigned. Captured images pass through setCapturedImages into m_ImgContext,
 * then to the image load listeners, then into either a study layout or separate frames, and the
 * overview is shown last.
 */
package renvitec.module;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.util.AbstractList;
import java.util.HashSet;
import java.util.LinkedList;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.persistence.IPersistenceListener;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.types.ImgLoader;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImgOverviewPanel2;
import belsatec.uikit.RxPanel;
import renvitec.second_opinion.ISecondOpinionSynchronizer;
import renvitec.ui.AttachmentPanel;
import renvitec.ui.SendToAutoTraceDlg;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CStudy;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.melmetra.Device;

import romexistwain.TwainSource;

public class XRayModule extends RxPanel implements IRxImagingModule,	IImagingServices, IImgOverviewListener,	ICloudSteward,	IntracamKeyEventHandler.Listener, IPersistenceListener, ISecondOpinionSynchronizer {
	protected IImagingProxy m_ImagingProxy;
	private IResourceProxy m_ResourceProxy;
	private Device m_ClientWorkstation;
	protected IRxApplication m_App;
	protected Frame m_MainFrame;
	protected CPatient m_CPatient;
	protected ImgLoader m_ImgContext;
	/**
	 * Holds every toolbar button created here, in creation order; pressButton searches this list
	 * by name, so the first button with a matching name wins.
	 */
	protected final LinkedList<AbstractButton> m_Buttons = new LinkedList<AbstractButton>();
	/**
	 * Holds only the per-source buttons built from TwainSource database entries; each of them is
	 * also in m_Buttons and m_InputButtons.
	 */
	protected final LinkedList<AbstractButton> m_CustomTWAINButtons = new LinkedList<AbstractButton>();
	/**
	 * Subset of m_Buttons that start an acquisition; the TWAIN source-selection button is never
	 * added to it.
	 */
	protected final LinkedList<AbstractButton> m_InputButtons = new LinkedList<AbstractButton>();
	protected AbstractButton m_ButtonShowOverview;
	protected ImgOverviewPanel2 m_OverviewPanel;

	/**
	 * Monitor that createProScanner2Buttons waits on, for at most 5000 ms, before it asks whether
	 * ProScanner 2 studies are supported.
	 */
	private final Object pmiiApiInitializationLock = new Object();

	private void createProScannerButtons()
	{
		// Nothing is created unless local setting 308 is exactly 1; any other value leaves both
		// lists unchanged.
		int proscannerEnabled = CLocalSettings.getIntVal( 308 );
        if ( proscannerEnabled == 1 ) {
        	// The study variant also needs feature 20 to be licensed, while the plain variant
        	// below is added whenever the setting check passes.
        	if (m_App.isFeatureLicensed(20)) {
        		// Proscanner study
        		Action action = new AbstractAction() {
					@Override
					public void actionPerformed(ActionEvent e) {
						boolean bCalledByPmBR = false;
			        	// The second argument, true, selects study acquisition; the plain button
			        	// below passes false instead.
			        	onProScannerAcquire(bCalledByPmBR, true, false);
					} 
            	};
            	AbstractButton button = createButton(
	                action, 
					ResImg.loadIcon( "icon_twain_psp_scanner_study.png"), 						
					ResImg.loadIcon( "icon_twain_psp_scanner_study_s.png"), 						
					ResImg.loadIcon( "icon_twain_psp_scanner_study_h.png"),
					ResImg.L_INTRA_PSP_EXP_STUDY,
					false,
					false,
					ResImg.L_TB_H_PROSCANNER_STUDY,
					"ResImg.L_TB_H_PROSCANNER_STUDY"
				);
				
				// Adding the button to both lists lets pressButton find it and marks it as an
				// input button.
				m_Buttons.add( button );
				m_InputButtons.add(button);					
        	}
			
			// Proscanner without study
			Action actionS = new AbstractAction() 
			{
				@Override
				public void actionPerformed(ActionEvent e) 
				{
					boolean bCalledByPmBR = false;
					
		        	onProScannerAcquire(bCalledByPmBR, false, false);
				} 
        	};
			
        	AbstractButton button = createButton(
        		actionS, 
				ResImg.loadIcon( "icon_twain_psp_scanner.png"), 						
				ResImg.loadIcon( "icon_twain_psp_scanner_s.png"), 						
				ResImg.loadIcon( "icon_twain_psp_scanner_h.png"),
				ResImg.L_INTRA_PSP_EXP,
				false,
				false,
				ResImg.L_TB_H_PROSCANNER,
				"ResImg.L_TB_H_PROSCANNER"
			);

			m_Buttons.add( button );
			m_InputButtons.add( button );					
        }
	}

	private void createProScanner2Buttons() {
		// Follows the same pattern as createProScannerButtons, but is keyed on local setting 3108,
		// and the study button also depends on a runtime support check.
		int proscanner2Enabled = CLocalSettings.getIntVal(3108);
		if (proscanner2Enabled == 1) {
			if (m_App.isFeatureLicensed(20)) {
				Action action = new AbstractAction() {
					@Override
					public void actionPerformed(ActionEvent e) {
						boolean bCalledByPmBR = false;
						onProScanner2Acquire(bCalledByPmBR, true, false);
					}
				};

				// The wait returns after 5000 ms or after an earlier notify on the same lock, and
				// the study button is created only if isProScanner2StudySupported is true at that
				// moment; otherwise only the plain button is added.
				synchronized( pmiiApiInitializationLock ) {
					try {
						pmiiApiInitializationLock.wait( 5000 );
						if( isProScanner2StudySupported() ) {
							AbstractButton buttonStudy = createButton(
									action,
									ResImg.loadIcon("icon_proscanner_2_study.png"),
									ResImg.loadIcon("icon_proscanner_2_study_s.png"),
									ResImg.loadIcon("icon_proscanner_2_study_h.png"),
									ResImg.L_INTRA_PSP_EXP_STUDY,
									false,
									false,
									ResImg.L_TB_H_PROSCANNER_2_STUDY,
									"ResImg.L_TB_H_PROSCANNER_2_STUDY"
							);
							m_Buttons.add(buttonStudy);
							m_InputButtons.add(buttonStudy);
						}
					} catch( InterruptedException e ) {
						// An interrupt skips the study button and is logged, but the plain button
						// below is still created.
						RxLogWriter.LOG.info( e.toString() );
						RxLogWriter.LOG.catching( e );
					}
				}
			}

			Action actionS = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					boolean bCalledByPmBR = false;

					onProScanner2Acquire(bCalledByPmBR, false, false);
				}
			};

			// Passing null as the rollover icon means createButton sets no rollover icon for this
			// button.
			AbstractButton button = createButton(
					actionS,
					ResImg.loadIcon("icon_proscanner_2.png"),
					ResImg.loadIcon("icon_proscanner_2_s.png"),
					null,
					ResImg.L_INTRA_PSP_EXP,
					false,
					false,
					ResImg.L_TB_H_PROSCANNER_2,
					"ResImg.L_TB_H_PROSCANNER2"
			);

			m_Buttons.add(button);
			m_InputButtons.add(button);

		}


	}

	private void createTwainButtons()
	{
		// TWAIN source
    	Action action = new AbstractAction() 
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				onTwainSelectSource();
			} 
    	};
		
    	AbstractButton button = createButton(
           	action,
			ResImg.loadIcon( "icon_twain_source.png"), 						
			ResImg.loadIcon( "icon_twain_source_s.png"), 						
			ResImg.loadIcon( "icon_twain_source_h.png"),
			ResImg.TIP_TWAIN_SOURCE,
			false,
			false,
			ResImg.L_TB_H_TWAIN_SETUP,
			"ResImg.L_TB_H_TWAIN_SETUP"
		);

		// The source-selection button goes only into m_Buttons, so pressButton can reach it, but
		// it does not count as an input button.
		m_Buttons.add( button );
		
		// Default TWAIN
		boolean useStudy = false;
		// These effectively final locals are captured by the action below, so default capture
		// never uses a study and always allows capture without one.
		boolean allowWithoutStudy = true;
		
		action = new AbstractAction() 
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				boolean bCalledByPmBR = false;
				
				onTwainAcquire(bCalledByPmBR, useStudy, allowWithoutStudy);
			} 
    	};
		
    	button = createButton(
    		action,
			ResImg.loadIcon( "icon_twain.png"), 						
			ResImg.loadIcon( "icon_twain_s.png"), 						
			ResImg.loadIcon( "icon_twain_h.png"),
			ResImg.TIP_TWAIN,
			false,
			false,
			ResImg.L_TB_H_TWAIN_CAPTURE,
			"ResImg.L_TB_H_TWAIN_CAPTURE"
		);

		m_Buttons.add( button );
		m_InputButtons.add( button );

		// Custom TWAIN-button(s)
		HashSet<TwainSource> sources = TwainSource.getTwainSourcesFromDb();
		
		// Each iteration's ts, icon names and bUseStudy are captured by that iteration's action,
		// so every button acquires from its own source.
		for( final TwainSource ts : sources )
		{
			// Check visibility
			if (ts.getIntSetting(13, 0) == 0)
				continue;
	
			// Sources whose int setting 13 is 0, or is absent and so defaults to 0, were skipped
			// above; if settings 16 to 18 are missing, the icon names fall back to the default
			// TWAIN icons.
			final String toolbarIcon = ts.getStringSetting(16, "icon_twain.png");
			final String selectedIcon = ts.getStringSetting(17, "icon_twain_s.png");
			final String rolloverIcon = ts.getStringSetting(18, "icon_twain_h.png");
			// Study capture is enabled for this source only when the stored value is exactly 1.
			final boolean bUseStudy = ts.getIntSetting(19, 0) == 1;
			
			action = new AbstractAction() 
			{
				@Override
				public void actionPerformed(ActionEvent e) 
				{
					boolean bCalledByPmBR = false;
					
					onTwainAcquire(bCalledByPmBR, ts, bUseStudy, true);
				} 
	    	};
	    	
	    	// The tooltip comes from setting 15 and the button name from setting 14, so
	    	// pressButton matches a custom source by its stored setting 14.
	    	button = createButton(
	    		action, 
				ResImg.loadIcon( toolbarIcon),
				ResImg.loadIcon( selectedIcon),
				ResImg.loadIcon( rolloverIcon),
				ts.getStringSetting(15, ""),
				false,
				false,
				ts.getStringSetting(14, ""),
				""
			);

			m_Buttons.add( button );
			m_InputButtons.add(button);
			// A custom button is recorded here as well as in the general and input lists.
			m_CustomTWAINButtons.add( button );
		}		
	}

	@Override
	public void pressButton( String name )
	{
		// The search runs in creation order and skips buttons whose name is null; doClick
		// simulates a user click on the first match, and the method then returns.
		for( AbstractButton ab : m_Buttons )
			if( ab.getName() != null && ab.getName().equals( name ) )
			{
				RxLogWriter.LOG.debug( "XRayModule:pressButton:" + name + ":found:pressing..." );
				
				ab.doClick();
			
				return;
			}

		// When no button matches, the attachments label is handled separately: the overview's
		// AttachmentPanel is created on first use and reused after that.
		if(name.equals(ResBase.L_ATTACHMENTS))
		{
			if( m_OverviewPanel.m_AttachmentPanel == null )
			{
				m_OverviewPanel.m_AttachmentPanel = new AttachmentPanel( m_App, this );
			}
			
			m_OverviewPanel.m_AttachmentPanel.addAttachment(this);
			
			return;
		}
		
		// A name that matches neither a button nor the attachments label is only logged at debug
		// level.
		RxLogWriter.LOG.debug( "XRayModule:pressButton:" + name + ":not found!" );
	}
	
	private void onLaunchCephModule()
	{
		// Pending changes in the selected main frame are saved before the ceph module is launched
		// with the current patient, the workstation device ID, the overview panel and the resource
		// proxy.
		getSelectedMainFrame().saveModified();
		
		getSelectedMainFrame().launchCephModule(this, m_CPatient, m_ClientWorkstation.getDeviceID(), m_OverviewPanel, m_ResourceProxy);
	}

	private void onAutoTraceDialogLaunched()
	{
		// The gate checks run in order, and any failure shows an information dialog and returns:
		// there must be exactly one open image, of image type 2, and a patient with gender "M" or
		// "F" and a non-empty age.
		LinkedList<CDecodedImage> images = getSelectedMainFrame().getImageList();
		if (images == null || images.size() != 1)
		{
			JOptionPane.showMessageDialog(this,
					ResImg.MSG_CEPHX_WRONG_NUMBER_OF_IMAGES_OPENED,
					ResImg.L_CEPHX_MODULE_LONG,
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		CDecodedImage selectedImage = images.getFirst();
		if (selectedImage == null || selectedImage.getImageType() != 2)
		{
			JOptionPane.showMessageDialog(this,
					ResImg.MSG_CEPHX_WRONG_TYPE_OF_IMAGE_OPENED,
					ResImg.L_CEPHX_MODULE_LONG,
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		String gender = m_CPatient.getGender();
		String age = m_CPatient.getAge();
		
		if (gender == null || 
			(!gender.equals("M") && !gender.equals("F")) ||
			age == null || age.equals(""))
		{
			JOptionPane.showMessageDialog(this,
					ResImg.MSG_CEPHX_PATIENT_AGE_OR_GENDER_MISSING,
					ResImg.L_CEPHX_MODULE_LONG,
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		String licenseOrderNumber = null;
		String licenseId = null;
		try {
			// Index 2 is read as the order number and index 0 as the license ID; any exception,
			// such as a null session or an array shorter than 3, is logged and leaves both values
			// null.
			String[] licenseIdentifiers = m_App.getRomexisSession().getLicenseIdentifiers();
			licenseOrderNumber = licenseIdentifiers[2];
			licenseId = licenseIdentifiers[0];
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}
		
		// Either identifier alone is enough: with an empty license ID but order number "123", the
		// analysis is still ordered, and the license error appears only when both are null or
		// empty.
		if ((licenseOrderNumber != null && !licenseOrderNumber.equals("")) || 
			(licenseId != null && !licenseId.equals("")))
		{
			SendToAutoTraceDlg.orderAnalysis(m_MainFrame, selectedImage, m_CPatient, m_App.getBaseProxy(),
					m_App.getClientWorkstation().getDeviceID(), licenseOrderNumber, licenseId);
		}
		else
		{
			JOptionPane.showMessageDialog(this,
					ResBase.MSG_LICENSE_INFORMATION_ERROR,
					RxText.E_ERROR,
					JOptionPane.ERROR_MESSAGE);
		}
	}
	
	public static AbstractButton createButton(
		Action action,
		ImageIcon icon,
		ImageIcon selectedIcon,
		ImageIcon rolloverIcon,
		String toolTip,
		boolean toggleButton,
		boolean isFirst,
		String textTitle,
		String textForTracking
	)
	{
		// The tooltip is stored on the action before the button is built, so the button takes it
		// from the action.
		action.putValue(Action.SHORT_DESCRIPTION, toolTip); // set tool tip
		
		AbstractButton button;
		
		if (toggleButton)
		{
			button = new JToggleButton(action);
		}
		else
		{
			button = new JButton(action);
		}

		// The title becomes the component name that pressButton matches and, below, the
		// Romexis.ButtonTitle property; the tracking text is stored under "trackName".
		if( textTitle != null ) button.setName( textTitle );
		if( textForTracking != null ) button.putClientProperty( "trackName", textForTracking );
		
		if( icon != null ) button.setIcon( icon );
		if( selectedIcon != null )
		{
			button.setSelectedIcon( selectedIcon );
			// The selected icon also serves as the pressed icon.
			button.setPressedIcon( selectedIcon );
		}
		if( rolloverIcon != null ) button.setRolloverIcon( rolloverIcon );
		
		// Toolbar button style (without click borders)
		button.putClientProperty( "CYREREX_PLAIN_BUTTON", true );
		button.setAlignmentX( LEFT_ALIGNMENT );
		// Every button starts disabled, whether or not it is a toggle button.
		button.setEnabled( false );
		
		// Set button size based on icon
		Image image = icon.getImage();			
		// Setting the minimum, preferred and maximum size to the icon's pixel size stops layouts
		// from stretching the button; a 32x32 icon gives a 32x32 button.
		int w = image.getWidth( null );
		int h = image.getHeight( null );						

		button.setMinimumSize( new Dimension( w, h ) );
		button.setPreferredSize( new Dimension( w, h ) );
		button.setMaximumSize( new Dimension( w, h ) );
		
		if( textTitle != null )
			button.putClientProperty( "Romexis.ButtonTitle", textTitle );
		
		return button;
	}
	
	// ==================================================
	// MISC
	// ==================================================
	
	private void setCapturedImages( AbstractList<CDecodedImage> images, CStudy cstudy, boolean studyView, int layoutType )
	{
		// A null list does nothing at all, including no change to the overview.
		if( images != null )
		{
			// Images and the study are added and the data is sorted before the listeners are
			// notified, so listeners see the complete, sorted context.
			m_ImgContext.addImages( images,  m_ImagingProxy );
			
			if( cstudy != null ) m_ImgContext.addCStudy( cstudy );
						
			m_ImgContext.sortData();
						
			notifyImageLoadListeners();
			
			boolean resetImageFrame = true;
			
			// Studies
			if( cstudy != null && studyView )
			{
				// The study layout is used only when a study is given and studyView is true; a
				// study with studyView false still joins the context but is shown through the
				// single-image path.
				setOverviewImages( true );
				setStudyLayout( cstudy );
			}
			else
			{
			// Single image(s)
				if( m_OverviewPanel.getCloseWhenCapturing() ) 
				{
					// The panel's close-when-capturing flag decides whether the overview images
					// are replaced and the layout reset to layoutType, or kept as they are.
					RxLogWriter.LOG.debug( "XRayModule:setCapturedImages:close when capturing" );
					
					setOverviewImages( true );
					getSelectedMainFrame().resetLayout(layoutType);
				}
				else
				{
					setOverviewImages( false );
					
					RxLogWriter.LOG.debug( "XRayModule:setCapturedImages:don't close when capturing" );
				}

				// Each non-null image gets its own frame; null entries in the list are skipped.
				for( CDecodedImage cdimage : images )
				{
					if( cdimage != null )
					{
						addImageToFrame( cdimage );								
					}
				}				
			}
			
			revalidate();
						
			// setSelected does not fire the button's action, so onShowOverview is called directly
			// with an event whose source is the button.
			m_ButtonShowOverview.setSelected( true );
			onShowOverview( new ActionEvent( m_ButtonShowOverview, 0, null ) );
		}
		
	}

}
