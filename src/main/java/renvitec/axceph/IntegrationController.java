/*
 * Runs a session with the external cephalometric tracing program, which exchanges XML files with
 * this program through an integration folder: integration.xml (what to show), result.xml (the
 * analyses, superimpositions and VTOs it saved) and status.xml. The controller fetches the
 * analysis types, starts the program on the folder, waits for it to end, stores the result files
 * as attachments of their images and removes the folder. A folder left by an earlier session
 * whose results were never taken in is offered for rescue. The program is looked for in the
 * application folder and on the PATH.
 */
package renvitec.axceph;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.tools.ExportTools;
import belsatec.ui.ImgOverviewPanel2;

import renvitec.module.XRayModule;
import renvitec.tools.AxCephXMLHandler;
import renvitec.ui.MainImageFrame;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;

import sellemex.iserver.IImagingProxy;
import sellemex.melmetra.ImageInfo;
import sellemex.types.CImage;
import sellemex.types.CStudy;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;

public class IntegrationController
{
	static final String INTEGRATION_XML = "integration.xml";
	static final String RESULT_XML = "result.xml";
	static final String STATUS_XML = "status.xml";
	/** Analysis types file in the server's ceph folder, copied into the integration folder. */
	private static final String ANALYSIS_TYPES_FILE = "analysistypes.xml";
	private static final String SERVER_CEPH_FOLDER = "ceph/";
	private static final String PROGRAM_NAME = "AxCeph";

	private final XRayModule m_Source;
	private final IImagingProxy m_ImagingProxy;
	private final MainImageFrame m_Frame;
	private final int m_ClientWsID;
	private final String m_IntegrationPath;
	private final IRxApplication m_App;

	public IntegrationController(XRayModule source, Frame parent, IImagingProxy imagingProxy, MainImageFrame frame, int clientWsID,
			ImgOverviewPanel2 overviewPanel, String integrationTempPath, IResourceProxy resourceProxy, IRxApplication app,
			CPatient patient, CStudy study)
	{
		m_Source = source;
		m_ImagingProxy = imagingProxy;
		m_Frame = frame;
		m_ClientWsID = clientWsID;
		m_IntegrationPath = integrationTempPath;
		m_App = app;
	}

	/** Relabels the first two buttons found in the container (and its children). */
	public static void changeButtonText(Container container, String first, String second)
	{
		LinkedList<AbstractButton> buttons = new LinkedList<AbstractButton>();
		collectButtons(container, buttons);
		if (buttons.size() > 0)
			buttons.get(0).setText(first);
		if (buttons.size() > 1)
			buttons.get(1).setText(second);
	}

	private static void collectButtons(Container container, LinkedList<AbstractButton> buttons)
	{
		for (Component c : container.getComponents()) {
			if (c instanceof AbstractButton)
				buttons.add((AbstractButton) c);
			else if (c instanceof Container)
				collectButtons((Container) c, buttons);
		}
	}

	/** Copies the server's analysis types into the integration folder, when the server has them. */
	public void getAnalysisTypesFromServer()
	{
		try {
			ExportTools.downloadFile(m_App.getBaseProxy(), SERVER_CEPH_FOLDER, ANALYSIS_TYPES_FILE,
					new File(m_IntegrationPath, ANALYSIS_TYPES_FILE).getPath());
		} catch (Exception e) {
			RxLogWriter.LOG.info("IntegrationController: no analysis types from the server: " + e.getMessage());
		}
	}

	/**
	 * Offers the results of an earlier session folder that were never taken in; the folder is
	 * removed afterwards unless its results could not be stored.
	 */
	public void lookForEarlierSessionFiles(String folder)
	{
		File dir = new File(folder);
		if (dir.getAbsoluteFile().equals(new File(m_IntegrationPath).getAbsoluteFile()))
			return;
		RxStatusXML status = AxCephXMLHandler.readXml(new File(dir, STATUS_XML).getPath(), RxStatusXML.class);
		AxCephResultXML result = AxCephXMLHandler.readXml(new File(dir, RESULT_XML).getPath(), AxCephResultXML.class);
		boolean pending = status != null && !RxStatusXML.IMPORTED.equals(status.getState()) && result != null
				&& !result.getDocuments().isEmpty();
		if (pending) {
			int ret = JOptionPane.showConfirmDialog(m_Source, ResImg.MSG_CEPH_RESCUE_FILES, ResImg.L_CEPH_TRACING_FILES_FOUND,
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (ret == JOptionPane.YES_OPTION && !importResults(dir)) {
				JOptionPane.showMessageDialog(m_Source, ResImg.E_CEPH_FILES_NOT_RESCUED, ResImg.L_CEPH_MODULE, JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		FileTools.deleteFolderAndContents(dir);
	}

	/**
	 * Starts the tracing program on the integration folder and, on a thread of its own, waits for
	 * it to end, then takes its results in. The licence of the module is given back at the end.
	 */
	public void startCephModuleProcess(JDialog startingDialog)
	{
		File program = findProgram();
		if (program == null) {
			closeDialog(startingDialog);
			RxLogWriter.LOG.info("IntegrationController: tracing program not found");
			SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(m_Source, ResImg.E_CEPH_MODULE_ERROR_IN_INITIALIZATION,
					ResImg.L_CEPH_MODULE_ERROR, JOptionPane.ERROR_MESSAGE));
			m_App.releaseLicensedFeature(129);
			return;
		}
		final Process process;
		try {
			ProcessBuilder pb = new ProcessBuilder(program.getAbsolutePath(), new File(m_IntegrationPath, INTEGRATION_XML).getAbsolutePath());
			pb.directory(new File(m_IntegrationPath));
			process = pb.start();
		} catch (Exception e) {
			RxLogWriter.LOG.error("IntegrationController: starting " + program + " failed", e);
			closeDialog(startingDialog);
			m_App.releaseLicensedFeature(129);
			return;
		}
		closeDialog(startingDialog);
		RxLogWriter.LOG.info(ResImg.MSG_CEPH_MODULE_LAUNCHED);
		new Thread(() -> {
			try {
				int exit = process.waitFor();
				RxLogWriter.LOG.info("IntegrationController: tracing program ended with " + exit);
				boolean ok = importResults(new File(m_IntegrationPath));
				if (ok)
					FileTools.deleteFolderAndContents(new File(m_IntegrationPath));
				else
					SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(m_Source, ResImg.E_CEPH_FILES_NOT_RESCUED,
							ResImg.L_CEPH_MODULE_ERROR, JOptionPane.ERROR_MESSAGE));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} finally {
				m_App.releaseLicensedFeature(129);
			}
		}, "CephIntegration").start();
	}

	private static void closeDialog(JDialog dialog)
	{
		if (dialog != null)
			SwingUtilities.invokeLater(dialog::dispose);
	}

	/** The tracing program in the application folder, else on the PATH; null when not found. */
	private static File findProgram()
	{
		String name = PROGRAM_NAME + (RxTools.isWindowsOS() ? ".exe" : "");
		File local = new File(System.getProperty("user.dir"), name);
		if (local.canExecute())
			return local;
		String path = System.getenv("PATH");
		if (path != null) {
			for (String dir : path.split(File.pathSeparator)) {
				File f = new File(dir, name);
				if (f.canExecute())
					return f;
			}
		}
		return null;
	}

	/** The attachment kind of a result document type: analysis 800, superimposition 801, VTO 806. */
	private static int attachmentType(String docType)
	{
		if ("analysis".equalsIgnoreCase(docType))
			return 800;
		if ("superimposition".equalsIgnoreCase(docType))
			return 801;
		if ("vto".equalsIgnoreCase(docType))
			return 806;
		return -1;
	}

	/**
	 * Stores the result files of the folder as attachments of their images and marks the session
	 * as taken in.
	 * @return false when a result could not be stored
	 */
	private boolean importResults(File folder)
	{
		AxCephResultXML result = AxCephXMLHandler.readXml(new File(folder, RESULT_XML).getPath(), AxCephResultXML.class);
		if (result == null || result.getDocuments().isEmpty())
			return true;
		boolean ok = true;
		for (AxDocument doc : result.getDocuments()) {
			int type = attachmentType(doc.getDocType());
			for (AxFile file : doc.getFiles()) {
				if (type < 0 || file.getImageId() <= 0)
					continue;
				try {
					byte[] data = FileTools.readAsBytes(new File(folder, file.getName()));
					ImageInfo info = new ImageInfo();
					info.setImageID(file.getImageId());
					CImage cimage = m_ImagingProxy.getCImage(info, false, false);
					m_ImagingProxy.saveImageSpecificBinaryFile(m_ClientWsID, cimage, type, data);
				} catch (Exception e) {
					RxLogWriter.LOG.error("IntegrationController: storing " + file.getName() + " failed", e);
					ok = false;
				}
			}
		}
		if (ok) {
			RxStatusXML status = new RxStatusXML();
			status.setState(RxStatusXML.IMPORTED);
			AxCephXMLHandler.writeXml(new File(folder, STATUS_XML).getPath(), status);
			SwingUtilities.invokeLater(() -> {
				m_Source.notifyImageLoadListeners();
				m_Source.setOverviewImages(false);
				if (m_Frame != null)
					m_Frame.repaintFrame();
			});
		}
		return ok;
	}
}
