/*
 * Connects the implant library, the current-implant control and two Swing dialogs, and holds one
 * licensed feature while a dialog is open. Library edits go to ImplantLibrary and changes to the
 * placed implant go to ImplantControl; once the library dialog is created, both notify it as a
 * ModelChangeListener. Mode changes for adding implants or abutments go separately to
 * ActionStateChangeListeners. The properties dialog is built with the library dialog, so the
 * library dialog must exist first, and closing the properties dialog also disposes the library
 * dialog. Both dialogs share one acquired feature code.
 */
package belsatec.implant;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.vecmath.Matrix4d;

import belsatec.imodule.IRxApplication;
import belsatec.res.app.ResApp;
import belsatec.tools.DatabaseController;

import ralradex.tools.RxLogWriter;

import sellemex.tools.IVoxelSource;
import sellemex.types.CAbutmentLib;
import sellemex.types.CImplant;
import sellemex.types.CImplantLib;
import sellemex.types.CSleeve;
import sellemex.types.CSleeveLib;
import sellemex.melmetra.Abutment;
import sellemex.melmetra.Implant;
import sellemex.melmetra.SurfaceOverlay;

/**
 * Actions for implants
 */
public class ImplantActionController implements IImplantActionController {

	protected EventListenerList m_ModeChangeListeners = new EventListenerList();

	/** Datenmodell */
	protected ImplantLibrary m_ImplantLibrary;

	/** Datenbank */
	private DatabaseController m_DatabaseController;

	/**
	 * Created lazily by initImplantLibraryDlg and set back to null when the dialog closes or is
	 * hidden, so every use checks it for null.
	 */
	protected ImplantLibraryDlg m_ImplantLibraryDlg;

	/**
	 * Null while no properties dialog is open; the library dialog's release logic checks this to
	 * decide whether the license is still needed.
	 */
	private ImplantPropertiesDlg m_ImplantPropDlg;

	private ImplantControl m_ImplantControl;

	private boolean m_RenderingEnabled;

	private Frame m_ParentFrame;

    public IRxApplication m_App;

	public ImplantActionController(Frame parentFrame, DatabaseController databaseController, IRxApplication app, boolean renderingEnabled) {

		m_DatabaseController = databaseController;

		m_RenderingEnabled = renderingEnabled;

		m_ParentFrame = parentFrame;
		
		m_App = app;

		m_ImplantLibrary = new ImplantLibrary(m_DatabaseController);
		m_ImplantControl = new ImplantControl();

	}

	public void setParentFrame(Frame parentFrame) {
		m_ParentFrame = parentFrame;
	}

	@Override
	public DatabaseController getDatabaseController() {
		return m_DatabaseController;
	}

	public ImplantLibrary getCurrentImplantLibrary() {
		return m_ImplantLibrary;
	}

	public CImplantLib getCurrentImplantLib() {
		return m_ImplantLibrary.getCurrentImplant();
	}
	public CSleeveLib getCurrentSleeveLib() {
		return m_ImplantLibrary.getCurrentSleeve();
	}

	@Override
	public void setImplantAdding(CImplantLib implantLib, CSleeveLib sleeveLib, int toothNumber) {
		RxLogWriter.LOG.debug("DEBUG: passing on (2.1) toothNumber " + toothNumber);
		m_ImplantLibrary.setCurrentImplant( implantLib );
		m_ImplantLibrary.setCurrentSleeve( sleeveLib );
		m_ImplantLibrary.setCurrentToothNumber( toothNumber );
		// The library is updated before the mode event, so listeners reacting to it read the new
		// implant, sleeve and tooth number.
		setImplantAdding(true);
	}

	@Override
	public void setAbutmentAdding(CAbutmentLib abutmentLib) {
		m_ImplantLibrary.setCurrentAbutment( abutmentLib );
		setAbutmentAdding(true);
	}

	@Override
	public void addAbutment(CAbutmentLib abutmentLib) {
	}
	
	@Override
	public void addAbutment(Abutment abutment, IVoxelSource source) {
	}
	
	@Override
	public void addAllImplants(Vector<CImplantLib> implants) {
	}

	@Override
	public void addAllAbutments(Vector<CAbutmentLib> abutments) {
	}

	@Override
	public void deleteAbutmentOfCurrentImplant() {
	}

	@Override
	public void deleteSleeveOfCurrentImplant() {
	}

	@Override
	public void matchCurrentImplant(CImplantLib newImplant, CSleeveLib newSleeve, int toothNumber) {
		m_ImplantControl.matchCurrentImplant( newImplant, newSleeve, toothNumber );
	}

	@Override
	public void matchCurrentAbutment(CAbutmentLib newAbutment) {
	}
	
	@Override
	public void matchCurrentAbutment(Abutment newAbutment) {
	}

	@Override
	public void setDefaultImplant(CImplantLib implant) {
		m_ImplantLibrary.setDefaultImplant( implant );
	}

	@Override
	public void addLibraryImplant(CImplantLib implant) throws Exception {
		// Implant type 6 is stored as a fixation pin
		if (implant != null && implant.getImplantType() == 6) {
			m_ImplantLibrary.addFixationPin( implant );
		}
		else {
			// Reached by every type other than 6 and also by a null implant, since the null check
			// is part of the fixation pin condition.
			m_ImplantLibrary.addImplant( implant );
		}
	}

	@Override
	public void storeImplantLibraryChanges() {
		m_ImplantLibrary.storeChanges();
	}

	@Override
	public void setLibraryImplantFavorite(CImplantLib implant, boolean bSelected) {
	}

	@Override
	public void setLibraryImplantsFavorite(String manufacturer, String productLine, boolean bSelected, boolean isOsseoimplants) {
	}

	@Override
	public void deleteLibraryImplant(CImplantLib implant) throws Exception {
		m_ImplantLibrary.deleteImplant( implant );
	}

	@Override
	public void deleteLibraryImplants(String manufac, String prodLn) throws Exception {
		m_ImplantLibrary.deleteImplants( manufac, prodLn );
	}

	@Override
	public void deleteLibraryAbutment(CAbutmentLib abutment) throws Exception {
		m_ImplantLibrary.deleteAbutment( abutment );
	}

	@Override
	public void deleteLibraryAbutments(String manufac, String prodLn) throws Exception {
		m_ImplantLibrary.deleteAbutments( manufac, prodLn );
	}

	public void updateCurrentImplant(CImplant implant) {
		// Splits the combined implant into its implant, abutment and sleeve parts for the
		// three-argument update; implant must not be null because its parts are read here.
		m_ImplantControl.updateCurrentImplant( implant.getImplant(), implant.getAbutment(), implant.getSleeve() );
	}

	public void fireModelChangeEvent() {
		m_ImplantControl.fireModelChangeEvent( 1 );
	}

	@Override
	public void updateCurrentSurfaceOverlay(SurfaceOverlay surfaceOverlay) {
	}

	@Override
	public void updateLibraryAbutment(CAbutmentLib implant) throws Exception {
	}

	@Override
	public void updateCurrentAbutment(Abutment abutment) {
	}

	@Override
	public void updateCurrentImplant(Implant implant, Abutment abutment, CSleeve sleeve) {
		m_ImplantControl.updateCurrentImplant( implant, abutment, sleeve );
	}

	@Override
	public void axisRotateImplant(double degrees, boolean roll) {
	}

	public void setCrowScales(double[] sliderValues) {
	}

	/**
	 * Lazily builds the library dialog and pushes the placed implant into it before the toggle
	 * button is attached, so setSource always runs on an existing dialog.
	 */
	public void setImplantLibSource(JToggleButton source) {
		if (m_ImplantLibraryDlg == null) {
			initImplantLibraryDlg(m_ParentFrame);
		}
		initImplantLibraryImplant();

		m_ImplantLibraryDlg.setSource(source);
	}

	public void initImplantLibraryDlg() {
		initImplantLibraryDlg(m_ParentFrame);
	}

	/**
	 * Each call builds a new dialog and registers it, with its implants and fixation pin
	 * listeners, on both the library and the control; nothing here removes an earlier dialog's
	 * registrations.
	 */
	protected void initImplantLibraryDlg(Frame owner) {
		RxLogWriter.LOG.debug("initImplantLibraryDlg() with parent: " + owner);
		m_ImplantLibraryDlg = new ImplantLibraryDlg(m_App, owner, this, false, m_RenderingEnabled, false, false);
		m_ImplantLibrary.addModelChangeListener( m_ImplantLibraryDlg );
		m_ImplantLibrary.addModelChangeListener( m_ImplantLibraryDlg.getImplantsChangeListener() );
		m_ImplantLibrary.addModelChangeListener( m_ImplantLibraryDlg.getFixationPinsChangeListener() );
		// resetData runs after the three library registrations, so the new dialog is already
		// registered when the library resets.
		m_ImplantLibrary.resetData();
		m_ImplantControl.addModelChangeListener( m_ImplantLibraryDlg );
		m_ImplantControl.addModelChangeListener( m_ImplantLibraryDlg.getImplantsChangeListener() );
		m_ImplantControl.addModelChangeListener( m_ImplantLibraryDlg.getFixationPinsChangeListener() );
	}

	/**
	 * Pushes the control's current implant into whichever dialogs exist; with no current implant
	 * nothing is pushed and the dialogs keep what they had.
	 */
	protected void initImplantLibraryImplant() {
		if (m_ImplantControl != null) {
			CImplant currentImplant = m_ImplantControl.getCurrentImplant();

			if (currentImplant != null) {
				if (m_ImplantLibraryDlg != null) {
					m_ImplantLibraryDlg.setCurrentImplant( currentImplant );
				}

				if (m_ImplantPropDlg != null) {
					m_ImplantPropDlg.setCurrentImplant( currentImplant );
				}
			}
		}
	}

	/**
	 * Feature code currently held for the dialogs, or -1 when none is held; a code is only
	 * requested while this is negative, so both dialogs share one license.
	 */
	private int m_acquiredFeatureCode = -1;

	/**
	 * Tries 126 and then 104, stopping at the first the application grants: if 126 is granted, 104
	 * is never requested and the field becomes 126; if both are refused the field is left
	 * unchanged and false is returned.
	 */
	protected boolean isLicensed() {
		// Acquire the first available of the licensed features
		int[] featureCodes = new int[]{126, 104};
		boolean licenseAcquired = false;
		for (int fc : featureCodes) {
			licenseAcquired = m_App.acquireLicensedFeature(fc);
			if (licenseAcquired) {
				m_acquiredFeatureCode = fc;
				break;
			}
		}
		return licenseAcquired;
	}

	public void setImplantLibDlgVisible(boolean visible) {
		// A license is only requested when none is held yet, so showing this dialog while the
		// properties dialog holds one takes no second license.
		if (visible && m_acquiredFeatureCode < 0) {
			boolean licenseAcquired = isLicensed();
			if (!licenseAcquired) {
				JOptionPane.showMessageDialog(
						  m_ParentFrame,
						  ResApp.MSG_MAX_NUM_USERS_REACHED,
						  ResApp.T_CANT_GET_LICENSE,
						  JOptionPane.WARNING_MESSAGE);
				return;
			}
		} else if (!visible && m_ImplantPropDlg == null && m_acquiredFeatureCode > 0) {
			if (m_App != null) {
				m_App.releaseLicensedFeature(m_acquiredFeatureCode);
			}
			m_acquiredFeatureCode = -1;
		}

		RxLogWriter.LOG.debug("setImplantLibDlgVisible " + visible);
		// Showing acts only on a dialog that already exists, created beforehand through
		// setImplantLibSource or initImplantLibraryDlg.
		if (visible && m_ImplantLibraryDlg != null) {
			m_ImplantLibraryDlg.setCurrentImplant( m_ImplantControl.getCurrentImplant() );
			m_ImplantLibraryDlg.setVisible( visible );
			m_ImplantLibraryDlg.toFront();
			// On close, the license is released unless the properties dialog still needs it.
			m_ImplantLibraryDlg.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosed(WindowEvent e) {
					if (m_acquiredFeatureCode > 0 && m_ImplantPropDlg == null) {
						if (m_App != null) {
							m_App.releaseLicensedFeature(m_acquiredFeatureCode);
						}
						m_acquiredFeatureCode = -1;
					}
					// The reference is cleared later on the event thread, after this close event
					// has been delivered, so code still handling the event can use the dialog.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							m_ImplantLibraryDlg = null;
							RxLogWriter.LOG.debug("setImplantLibDlgVisible() - implant library dialog closed and destroyed");
						}
					});
				}
			});
		}
		else if (!visible) {
			if (m_ImplantPropDlg != null) {
				m_ImplantPropDlg.onCancel();
				m_ImplantPropDlg = null;
				RxLogWriter.LOG.debug("setImplantLibDlgVisible() - implant property dialog closed and destroyed");
			}
			if (m_ImplantLibraryDlg != null) {
				m_ImplantLibraryDlg.onCancel();
				m_ImplantLibraryDlg = null;
				RxLogWriter.LOG.debug("setImplantLibDlgVisible() - implant library dialog closed and destroyed");
			}
		}
	}

	/**
	 * Same pattern as setImplantLibSource, except that creating the properties dialog also creates
	 * the library dialog when it is missing.
	 */
	public void setImplantPropSource(JToggleButton source) {
		if (m_ImplantPropDlg == null) {
			initImplantPropDlg();
		}
		initImplantLibraryImplant();

		m_ImplantPropDlg.setSource(source);
	}

	private void initImplantPropDlg() {
		if (m_ImplantLibraryDlg == null) {
			initImplantLibraryDlg();
		}

		// The library dialog must exist here because it is passed to the properties dialog's
		// constructor.
		m_ImplantPropDlg = new ImplantPropertiesDlg(m_ParentFrame, this, m_ImplantLibraryDlg, null, false, true);
		initImplantLibraryImplant();
	}

	public boolean setImplantPropDlgVisible(boolean visible) {
		// Same attempt as isLicensed, trying 126 and then 104; on failure the user is warned and
		// false is returned with nothing shown.
		if (visible && m_acquiredFeatureCode < 0) {
			int[] featureCodes = new int[]{126, 104};
			boolean licenseAcquired = false;
			for (int fc : featureCodes) {
				licenseAcquired = m_App.acquireLicensedFeature(fc);
				if (licenseAcquired) {
					m_acquiredFeatureCode = fc;
					break;
				}
			}
			if (!licenseAcquired) {
				JOptionPane.showMessageDialog(
						  m_ParentFrame,
						  ResApp.MSG_MAX_NUM_USERS_REACHED,
						  ResApp.T_CANT_GET_LICENSE,
						  JOptionPane.WARNING_MESSAGE);
				return false;
			}
		} else if (!visible) {
			if (m_acquiredFeatureCode > 0) {
				m_App.releaseLicensedFeature(m_acquiredFeatureCode);
			}
			m_acquiredFeatureCode = -1;
		}

		RxLogWriter.LOG.debug("setImplantPropDlgVisible " + visible);
		
		// setValues decides whether the dialog is shown; when it returns false, control falls
		// through to the release at the end and the method returns false.
		if (visible && m_ImplantPropDlg.setValues()) {
			if (m_ImplantLibraryDlg != null) {
				m_ImplantLibraryDlg.setCurrentImplant( m_ImplantControl.getCurrentImplant() );
			}
			m_ImplantPropDlg.setCurrentImplant( m_ImplantControl.getCurrentImplant() );
			m_ImplantPropDlg.setVisible( visible );
			m_ImplantPropDlg.toFront();
			// Closing the properties dialog releases the license and, once back on the event
			// thread, also disposes and drops the library dialog, so both close together.
			m_ImplantPropDlg.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosed(WindowEvent e) {
					if (m_acquiredFeatureCode > 0) {
						m_App.releaseLicensedFeature(m_acquiredFeatureCode);
					}
					m_acquiredFeatureCode = -1;
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							m_ImplantPropDlg = null;
							RxLogWriter.LOG.debug("setImplantPropDlgVisible() - implant property dialog closed and destroyed");
							if (m_ImplantLibraryDlg != null) {
								m_ImplantLibraryDlg.dispose();
								m_ImplantLibraryDlg = null;
								RxLogWriter.LOG.debug("setImplantLibDlgVisible() - implant library dialog closed and destroyed");
							}
						}
					});
				}
			});
			RxLogWriter.LOG.debug("setImplantLibDlgVisible() - Implant property dialog closed and destroyed");
			return true;
		}
		else if (!visible) {
			if (m_ImplantPropDlg != null) {
				m_ImplantPropDlg.onCancel();
				m_ImplantPropDlg = null;
				RxLogWriter.LOG.debug("setImplantLibDlgVisible() - implant library dialog closed and destroyed");
			}
			if (m_ImplantLibraryDlg != null) {
				m_ImplantLibraryDlg.onCancel();
				m_ImplantLibraryDlg = null;
				RxLogWriter.LOG.debug("setImplantLibDlgVisible() - implant property dialog closed and destroyed");
			}
		}
		// Reached when hiding or when setValues refused: any held license is released, and false
		// reports that the dialog is not shown.
		if (m_acquiredFeatureCode > 0) {
			m_App.releaseLicensedFeature(m_acquiredFeatureCode);
		}
		m_acquiredFeatureCode = -1;
		return false;
	}
	
	public void setCurrentImplant(CImplant implant) {
		if (m_ImplantControl != null) {
			m_ImplantControl.setCurrentImplant( implant );
		}
	}

	@Override
	public void addModelChangeListener(ModelChangeListener ml) {
		if (m_ImplantControl != null) {
			m_ImplantControl.addModelChangeListener( ml );
		}
	}

	public void removeModelChangeListener(ModelChangeListener ml) {
		if (m_ImplantControl != null) {
			m_ImplantControl.removeModelChangeListener( ml );
		}
	}

	public void setImplantAdding(boolean bSelected) {
		fireModeChangeEvent(1, bSelected);
	}

	public void setAbutmentAdding(boolean bSelected) {
		fireModeChangeEvent(3, bSelected);
	}

	/**
	 * The flat listener array alternates class objects and listeners; comparing each entry with
	 * equals turns away a listener that is already registered, so it is notified once per event.
	 */
	public void addModeChangeListener(ActionStateChangeListener mcl) {
		Object[] listeners = m_ModeChangeListeners.getListenerList();
		for (Object listener : listeners) {
			if (listener.equals(mcl)) {
				RxLogWriter.LOG.debug("ActionController:addModeChangeListener:already a listener:" + mcl.getClass().getName());
				return;
			}
		}
		m_ModeChangeListeners.add(ActionStateChangeListener.class, mcl);
	}

	public void removeModeChangeListener(ActionStateChangeListener mcl) {
		m_ModeChangeListeners.remove(ActionStateChangeListener.class, mcl);
	}

	protected void fireModeChangeEvent(int type, boolean bState) {
		try {
			ActionStateChangeEvent changeEvent = new ActionStateChangeEvent(this, type, bState);
			// Guaranteed to return a non-null array
			Object[] listeners = m_ModeChangeListeners.getListenerList();
			// Process the listeners last to first, notifying
			// those that are interested in this event
			for (int i = listeners.length - 2; i >= 0; i -= 2) {
				// Entries alternate class and listener, so i is a class slot and i + 1 its
				// listener; the class check skips pairs registered under other types.
				if (listeners[i] == ActionStateChangeListener.class) {
					((ActionStateChangeListener) listeners[i + 1]).actionModeChangePerformed(changeEvent);
				}
			}
		}
		catch (Throwable e) {
			// A listener that throws ends the loop, so listeners registered before it are not
			// notified; the error is logged and not passed to the caller.
			RxLogWriter.LOG.catching(e);
		}
	}

	@Override
	public IVoxelSource getAbutmentVoxelSource() {
		return null;
	}

	@Override
	public void removeMovementMatrix() {
	}

	@Override
	public void moveSurfaceOverlayAroundCenter(Matrix4d translation) {
	}

	@Override
	public void updateMovementMatrix(Matrix4d transform, boolean roll) {
	}

	public void updateCurrentSleeve(CSleeve sleeve) {
	}

	@Override
	public void updateCurrentImplant(Implant implant) {
	}

}
