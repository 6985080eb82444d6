/*
 * The smile-design module: one image frame in smile-design mode (with its SmileDesignUI) for the
 * current patient's photos. It registers itself as the smile-design service; importCaseFile lets
 * the user pick the photos of a case and opens them in the frame as a new shell of the project.
 */
package renvitec.module;

import java.awt.BorderLayout;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;
import belsatec.res.img.ResImg;
import belsatec.uikit.UITools;

import renvitec.smiledesign.Shell;
import renvitec.smiledesign.SmileDesignUI;
import renvitec.smiledesign.ui.LayerImage;
import renvitec.ui.MainImageFrame;

import ralradex.tools.RxLogWriter;

import sellemex.iclient.ISmileDesignServices;
import sellemex.melmetra.ImageInfo;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * Registered as the smile-design service in initModule; the frame is built lazily by createUI and
 * rebuilt on a patient change.
 */
public class SmileDesignModule implements IRxModule, ISmileDesignServices {

	private final JPanel m_MainPanel = new JPanel(new BorderLayout());
	private IRxApplication m_App;
	private SmileDesignUI m_SmileDesignUI;
	private MainImageFrame m_Frame;
	/**
	 * Its person ID is stamped on imported images; while null the ID stays unset.
	 */
	private CPatient m_Patient;

	public MainImageFrame getMainImageFrame() {
		return m_Frame;
	}

	@Override
	public void importCaseFile() {
		// Import can be requested before the module was ever shown, so the frame and UI are built
		// first.
		if (m_Frame == null) {
			createUI();
		}
		// A cancelled or empty choice returns before any shell is created.
		File[] files = UITools.openFileChooser(m_MainPanel, null, null, ResImg.L_SMILE_DESIGN, null, true, true, true, false, false);
		if (files == null || files.length == 0) {
			return;
		}
		// The new shell collects the images and becomes the project's shell only after the loop,
		// so even if every file fails, an empty shell is set.
		Shell shell = (Shell) m_SmileDesignUI.getProject().createShell();
		for (File f : files) {
			try {
				java.awt.image.BufferedImage bi = ImageIO.read(f);
				// ImageIO.read gives null for a format it cannot read; such files are skipped
				// without a message.
				if (bi == null) {
					continue;
				}
				ImageInfo info = new ImageInfo();
				info.setImageType(4);
				info.setImageFormat(ralradex.tools.FileTools.getExtension(f));
				if (m_Patient != null) {
					info.setPatientID(m_Patient.getPersonID());
				}
				// Keeps the original file bytes as well as the decoded picture set just below.
				CDecodedImage cdi = new CDecodedImage(new CImage(info, ralradex.tools.FileTools.readAsBytes(f)));
				cdi.setImage(bi);
				shell.getImages().add(new LayerImage(cdi));
				m_Frame.addImageToFrame(cdi);
			} catch (Exception e) {
				RxLogWriter.LOG.error("SmileDesignModule: reading " + f, e);
				JOptionPane.showMessageDialog(m_MainPanel, f + "\n" + e.getMessage(), ResImg.L_SMILE_DESIGN, JOptionPane.ERROR_MESSAGE);
			}
		}
		m_SmileDesignUI.getProject().setShell(shell);
	}

	@Override
	public void initModule(IRxApplication app) throws Exception {
		m_App = app;
		m_App.registerService(ISmileDesignServices.class, this);
	}

	@Override
	public void loadServices() {
	}

	@Override
	public void createUI() {
		// Repeated calls keep the existing frame and UI.
		if (m_Frame != null) {
			return;
		}
		m_SmileDesignUI = new SmileDesignUI();
		m_Frame = new MainImageFrame(m_App.getMainFrame(), m_App.getImagingProxy(), m_App.getBaseProxy(), null, m_App, m_SmileDesignUI);
		m_MainPanel.add(m_Frame.getMainPanel(), BorderLayout.CENTER);
	}

	@Override
	public boolean createUIDone() {
		return m_Frame != null;
	}

	@Override
	public void exitModule() {
		// Exit leaves the frame in place and only closes the teeth library and cleans up the
		// project.
		if (m_SmileDesignUI != null) {
			m_SmileDesignUI.closeTeethLibrary();
			m_SmileDesignUI.getProject().cleanup();
		}
	}

	@Override
	public String getName() {
		return IRxModule.CMD_SMILEDESIGN;
	}

	@Override
	public int getHelpCode() {
		return 0;
	}

	@Override
	public void setSelected() {
	}

	@Override
	public JComponent getMainPanel() {
		return m_MainPanel;
	}

	@Override
	public IAdminModule getAdminModule() {
		return null;
	}

	@Override
	public boolean hasAdminModule() {
		return false;
	}

	@Override
	public boolean needsPatient() {
		return true;
	}

	@Override
	public boolean canClose() {
		return true;
	}

	@Override
	public void setPatient(CPatient patient) {
		// Before the UI exists only the patient is stored; afterwards the project is cleaned up
		// and the frame rebuilt.
		m_Patient = patient;
		if (m_SmileDesignUI != null) {
			m_SmileDesignUI.getProject().cleanup();
			m_SmileDesignUI = new SmileDesignUI();
			m_MainPanel.removeAll();
			// The frame must be cleared, or createUI would return early and keep the old frame.
			m_Frame = null;
			createUI();
		}
	}

	@Override
	public void setUser(CUser user) {
	}

	@Override
	public String isBusyOnBackground() {
		return null;
	}
}
