/*
 * Keeps the case being prepared for sending to the cloud: the 2D images or the 3D image with its
 * surface models, fitted scans and CAD/CAM case, as set by the imaging modules, until the sender
 * dialog has sent it or it is torn down. It also asks the user to confirm his identity before an
 * export, packs Smile Design images into a local zip file, and clears the case view.
 */
package belsatec.cloud;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import vallanix.tools.LoginDialog;

import sellemex.cadcam.CadCamCaseObj;
import sellemex.cloud.ICloudCaseView;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;

import solmetra.types.CUser;

public class CloudCaseManager {

	private final IRxApplication m_App;
	private final ICloudCaseView m_CaseView;
	private final CloudPackageInputHandler m_InputHandler;

	// case being prepared
	private LinkedList<CDecodedImage> m_Images2D;
	private boolean m_SmileDesignCase;
	private CImage m_Image3D;
	private LinkedList<CImage> m_SurfaceModels;
	private ArrayList<CSurfaceOverlay> m_FittedSTLs;
	private ArrayList<CImage> m_FittedProfaces;
	private boolean m_SurfaceScanCase;
	private CadCamCaseObj m_CadCamCase;

	/** @param caseView view that shows the case, may be null */
	public CloudCaseManager(IRxApplication app, ICloudCaseView caseView) {
		m_App = app;
		m_CaseView = caseView;
		m_InputHandler = new CloudPackageInputHandler(app.getCloudServices());
		if (m_CaseView != null) {
			m_CaseView.setInputHandler(m_InputHandler);
		}
	}

	/**
	 * Asks the user to confirm his identity (user name and password) before data leaves the
	 * clinic.
	 * @return true if the given user confirmed
	 */
	public static boolean checkExtraAuthentication(IRxApplication app, CUser user) {
		if (app == null || user == null) {
			return false;
		}
		LoginDialog dlg = new LoginDialog(app.getMainFrame(), app.getResourceProxy(), true, true, ResBase.L_CLOUD_LOGIN, RxText.T_ERR_APPROVAL, true,
				false);
		CUser approver = dlg.getApproval(app.getMainFrame());
		return approver != null && approver.getPersonID() == user.getPersonID();
	}

	public CloudPackageInputHandler getInputHandler() {
		return m_InputHandler;
	}

	/** Starts a 2D case with the images. */
	public void init2DCloudPackage(LinkedList<CDecodedImage> images, boolean smileDesignCase) {
		tearDownCurrentExportData();
		m_Images2D = images;
		m_SmileDesignCase = smileDesignCase;
	}

	/** Starts a 3D case with the volume (may be null), its surface models and fitted scans. */
	public void init3DCloudPackage(CImage image3D, LinkedList<CImage> surfaceModels, ArrayList<CSurfaceOverlay> fittedSTLs,
			ArrayList<CImage> fittedProfaces, boolean surfaceScanCase, CadCamCaseObj cadCamCase) {
		tearDownCurrentExportData();
		m_Image3D = image3D;
		m_SurfaceModels = surfaceModels;
		m_FittedSTLs = fittedSTLs;
		m_FittedProfaces = fittedProfaces;
		m_SurfaceScanCase = surfaceScanCase;
		m_CadCamCase = cadCamCase;
	}

	/** Drops the case being prepared. */
	public void tearDownCurrentExportData() {
		m_Images2D = null;
		m_SmileDesignCase = false;
		m_Image3D = null;
		m_SurfaceModels = null;
		m_FittedSTLs = null;
		m_FittedProfaces = null;
		m_SurfaceScanCase = false;
		m_CadCamCase = null;
	}

	/** Shows no case in the case view. */
	public void viewEmptyCaseInfo() {
		if (m_CaseView != null) {
			m_CaseView.populateCaseToView(null, false);
		}
	}

	public LinkedList<CDecodedImage> getImages2D() {
		return m_Images2D;
	}

	public boolean isSmileDesignCase() {
		return m_SmileDesignCase;
	}

	public CImage getImage3D() {
		return m_Image3D;
	}

	public LinkedList<CImage> getSurfaceModels() {
		return m_SurfaceModels;
	}

	public ArrayList<CSurfaceOverlay> getFittedSTLs() {
		return m_FittedSTLs;
	}

	public ArrayList<CImage> getFittedProfaces() {
		return m_FittedProfaces;
	}

	public boolean isSurfaceScanCase() {
		return m_SurfaceScanCase;
	}

	public CadCamCaseObj getCadCamCase() {
		return m_CadCamCase;
	}

	/**
	 * Writes the Smile Design images as PNG files into a zip file, without the cloud.
	 * @param sendAsProcessed whether the processed (annotated) images are used
	 * @return true if the file was written
	 */
	public boolean createSmileDesignNonCloudPackage(LinkedList<CDecodedImage> images, String targetFileName, boolean sendAsProcessed) {
		if (images == null || images.isEmpty() || targetFileName == null) {
			return false;
		}
		File target = new File(targetFileName.toLowerCase().endsWith(".zip") ? targetFileName : targetFileName + ".zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(target))) {
			int n = 0;
			for (CDecodedImage cdi : images) {
				BufferedImage img = sendAsProcessed && cdi.getProcessedImage() != null ? cdi.getProcessedImage() : cdi.getImage();
				if (img == null) {
					continue;
				}
				zip.putNextEntry(new ZipEntry(String.format("%02d_%d.png", ++n, cdi.getImageID())));
				ImageIO.write(img, "png", zip);
				zip.closeEntry();
			}
			RxLogWriter.LOG.info("Smile Design package written: " + target + " (" + n + " images)");
			return n > 0;
		}
		catch (IOException e) {
			RxLogWriter.LOG.error("CloudCaseManager: writing " + target + " failed", e);
			target.delete();
			return false;
		}
	}
}
