/*
 * The Files module of the standalone viewer: a Swing panel that hosts the JavaFX patient files
 * view FilesPanelFx. initModule registers the module as the IFiles service, createUI builds the
 * JavaFX content once the other modules have registered their services, and patient and user
 * changes are forwarded to the files view.
 */
package vallanix.module;

import java.awt.BorderLayout;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;

import javax.swing.JComponent;
import javax.swing.JPanel;

import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;
import belsatec.ui.RomexisFxToolBar;

import vallanix.patient.FilesPanelFx;

import ralradex.tools.RxLogWriter;

import solmetra.iclient.IFiles;
import solmetra.types.CPatient;
import solmetra.types.CUser;

public class FilesViewerModule extends JPanel implements IRxModule, IFiles
{
	private static final long serialVersionUID = 1L;

	private final IRxApplication m_App;
	/** Swing host of the JavaFX content; created with the module so the card exists at once. */
	private final JFXPanel m_FxPanel;
	private FilesPanelFx m_FilesPanel;
	private volatile boolean m_CreateUIDone = false;

	private CPatient m_CPatient;
	private CUser m_CUser;

	/**
	 * @param app the viewer application that provides the proxies and services
	 */
	public FilesViewerModule(IRxApplication app) {
		super(new BorderLayout());
		m_App = app;
		m_FxPanel = new JFXPanel();
		add(m_FxPanel, BorderLayout.CENTER);
	}

	@Override
	public void initModule(IRxApplication app) throws Exception {
		app.registerService(IFiles.class, this);
		// the files view builds its toolbars through the JavaFX toolbar's settings store
		new RomexisFxToolBar(app);
	}

	@Override
	public void loadServices() {
	}

	/**
	 * Builds the files view on the JavaFX thread and waits until it is in place; the imaging
	 * services it listens to must be registered by then. The view's toolbar reads the user's
	 * permissions, so without a user the build waits for setUser.
	 */
	@Override
	public void createUI() {
		if (m_CreateUIDone || m_App.getCurrentUser() == null)
			return;
		CountDownLatch done = new CountDownLatch(1);
		Platform.runLater(() -> {
			try {
				m_FilesPanel = new FilesPanelFx();
				Node content = m_FilesPanel.createPanel(m_App);
				m_FxPanel.setScene(new Scene(new StackPane(content)));
				m_CreateUIDone = true;
				if (m_CUser != null)
					m_FilesPanel.setUser(m_CUser);
				if (m_CPatient != null)
					m_FilesPanel.setPatient(m_CPatient);
			} catch (Throwable t) {
				RxLogWriter.LOG.error("FilesViewerModule: createUI failed", t);
			} finally {
				done.countDown();
			}
		});
		try {
			done.await();
		} catch (InterruptedException e) {
			RxLogWriter.LOG.catching(e);
		}
	}

	@Override
	public boolean createUIDone() {
		return m_CreateUIDone;
	}

	@Override
	public void exitModule() {
	}

	@Override
	public String getName() {
		return "Files";
	}

	@Override
	public int getHelpCode() {
		return 100;
	}

	/**
	 * Rebuilds the toolbar of the files view, so its buttons follow the current state of the other
	 * modules.
	 */
	@Override
	public void setSelected() {
		if (m_FilesPanel != null)
			Platform.runLater(() -> m_FilesPanel.setSelected());
	}

	@Override
	public JComponent getMainPanel() {
		return this;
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
		m_CPatient = patient;
		if (m_FilesPanel != null)
			m_FilesPanel.setPatient(patient);
	}

	@Override
	public void setUser(CUser user) {
		m_CUser = user;
		if (!m_CreateUIDone)
			createUI();
		else if (m_FilesPanel != null)
			Platform.runLater(() -> m_FilesPanel.setUser(user));
	}

	@Override
	public String isBusyOnBackground() {
		return null;
	}

	/**
	 * Shows the current patient's images again.
	 */
	@Override
	public void patientSelected() {
		updateImageList();
	}

	@Override
	public void updateImageList() {
		if (m_FilesPanel != null)
			m_FilesPanel.updateImageList();
	}
}
