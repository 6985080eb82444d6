/*
 * The Print module: it shows the print editor that the 2D module hands it (setPrintEditor) and,
 * when the editor is closed, goes back to the module the editor was opened from. A new editor
 * replaces the one shown; a change of patient or user closes the editor, since its images belong
 * to the patient it was opened for.
 */
package renvitec.module;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;

import renvitec.ui.ImgPrintEditor;

import solmetra.types.CPatient;
import solmetra.types.CUser;

public class PrintModule implements IRxModule {

	private final JPanel m_MainPanel = new JPanel(new BorderLayout());
	private IRxApplication m_App;
	private ImgPrintEditor m_Editor;
	private String m_PreviousModule = IRxModule.CMD_XRAY;
	private boolean m_CreateUIDone = false;

	/**
	 * Shows the editor in this module.
	 * @param previousModule command name of the module to return to when the editor is closed
	 */
	public void setPrintEditor(ImgPrintEditor editor, String previousModule) {
		m_PreviousModule = previousModule;
		m_MainPanel.removeAll();
		m_Editor = editor;
		if (editor != null) {
			editor.setCloseAction(() -> closeEditor(true));
			m_MainPanel.add(editor, BorderLayout.CENTER);
		}
		m_MainPanel.revalidate();
		m_MainPanel.repaint();
	}

	private void closeEditor(boolean goBack) {
		m_Editor = null;
		m_MainPanel.removeAll();
		m_MainPanel.revalidate();
		m_MainPanel.repaint();
		if (goBack && m_App != null && m_PreviousModule != null) {
			m_App.setSelectedModule(m_PreviousModule, true);
		}
	}

	@Override
	public void initModule(IRxApplication app) throws Exception {
		m_App = app;
	}

	@Override
	public void loadServices() {
	}

	@Override
	public void createUI() {
		m_CreateUIDone = true;
	}

	@Override
	public boolean createUIDone() {
		return m_CreateUIDone;
	}

	@Override
	public void exitModule() {
		closeEditor(false);
	}

	@Override
	public String getName() {
		return IRxModule.CMD_PRINT;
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
		closeEditor(false);
	}

	@Override
	public void setUser(CUser user) {
		closeEditor(false);
	}

	@Override
	public String isBusyOnBackground() {
		return null;
	}
}
