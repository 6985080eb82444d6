/*
 * Exporting images to files: DICOM export of volumes, the quick ("generic") export of a stored
 * image or surface model as it is, text info files beside exported data, and packaging an export
 * folder with the viewer program, as an ISO image or burnt on a disc. The viewer and the disc tools
 * (mkisofs/cdrecord) are fetched from the server's sys folder; the disc tools installed on the
 * workstation are used when the server has none.
 */
package belsatec.tools;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;

import ralradex.interfaces.IProgressMonitor;
import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.RxTools;
import ralradex.types.CLocalSettings;

import valroro.service.DcmImage;

import sellemex.iserver.IImagingProxy;
import sellemex.melmetra.ImageInfo;
import sellemex.tools.ExportCase;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CSurfaceOverlay;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.melmetra.Device;

public class ExportTools
{
	/** Folder beside the viewer program that holds the exported images. */
	public static final String VIEWER_EXPORT_IMAGE_FOLDER = "DICOM";

	/** Time a disc tool may run. */
	private static final long TOOL_TIMEOUT_MIN = 60;
	private static final String ISO_VOLUME_ID = "IMAGES";

	// ------------------------------------------------------------------ DICOM

	/**
	 * Writes the volume of the export case as DICOM.
	 * @return paths of the written files
	 */
	public static LinkedList<String> exportDcmImageToFile(boolean anonymize, boolean anonymizeNameOnly, ExportCase exportCase,
			int nCompressMode, boolean enhancedCT, CStudy cstudy, String pathName, CDecodedImage volumeImage,
			Device clientWorkstation) throws Exception
	{
		boolean useProcessedImage = true;
		boolean sendVOI_LUT = false;
		String clientAeTitle = CLocalSettings.getDefaultClientAeTitle(clientWorkstation != null ? clientWorkstation.getDeviceID() : 0);
		return DcmImage.saveImage(clientAeTitle, exportCase.getCpatient(), volumeImage, useProcessedImage, enhancedCT, cstudy, pathName,
				null, false, false, anonymize, 1, anonymizeNameOnly, sendVOI_LUT, null, null, null, nCompressMode, null);
	}

	// ------------------------------------------------------------------ quick export

	/**
	 * Writes the stored data of a 2D image, in the image's own format, to imageFile.
	 * @param progressMonitor may be null
	 */
	public static void export2DViaGenericExport(IRxApplication app, CPatient cpatient, CDecodedImage cdi, String exportFolder,
			String fileName, String fileNameWithoutSuffix, String imagePath, String suffix, File imageFile, IProgressMonitor progressMonitor)
	{
		try
		{
			if (progressMonitor != null)
			{
				progressMonitor.setMinimum(0);
				progressMonitor.setMaximum(100);
				progressMonitor.setProgress(10);
			}
			CImage cimage = app.getImagingProxy().getCImage(cdi.getImageInfo(), true, false);
			writeImageData(cimage, imageFile);
			RxLogWriter.LOG.info("Exported image " + cdi.getImageID() + " to " + imageFile);
		}
		catch (Exception e)
		{
			exportFailed(app, imagePath, e);
		}
		finally
		{
			if (progressMonitor != null)
				progressMonitor.complete();
		}
	}

	/**
	 * Writes the stored data of a volume, as it is kept (DICOM), to imagePath; read from the image
	 * storage directly when the workstation can.
	 */
	public static void export3DViaGenericExport(IRxApplication app, CPatient cpatient, CDecodedImage cdi, String exportFolder,
			String fileName, String fileNameWithoutSuffix, String imagePath)
	{
		try
		{
			IImagingProxy proxy = app.getImagingProxy();
			CImage cimage = ImageLoadTools.tryReading3dImageFromLocalStorage(proxy, cdi.getImageInfo());
			if (cimage == null)
				cimage = proxy.getCImage(cdi.getImageInfo(), true, false);
			writeImageData(cimage, new File(imagePath));
			RxLogWriter.LOG.info("Exported volume " + cdi.getImageID() + " to " + imagePath);
		}
		catch (Exception e)
		{
			exportFailed(app, imagePath, e);
		}
	}

	/** As export3DModel(app, cpatient, cdi, folder, name, true). */
	public static String export3DModel(IRxApplication app, CPatient cpatient, CDecodedImage cdi, String folder, String nameWithoutSuffix)
	{
		return export3DModel(app, cpatient, cdi, folder, nameWithoutSuffix, true);
	}

	/**
	 * Writes the original file of the surface model (STL, PLY, OBJ ...) as folder/name.ext.
	 * @param showErrors whether a failure is shown to the user, else only logged
	 * @return path of the written file, or null on failure
	 */
	public static String export3DModel(IRxApplication app, CPatient cpatient, CDecodedImage cdi, String folder, String nameWithoutSuffix,
			boolean showErrors)
	{
		String path = null;
		try
		{
			IImagingProxy proxy = app.getImagingProxy();
			CImage cimage = proxy.getCImage(cdi.getImageInfo(), false, false);
			LinkedList<CSurfaceOverlay> overlays = cimage == null ? null : cimage.getActiveCSurfaceOverlays();
			if (overlays == null || overlays.isEmpty() || overlays.getFirst().getSurfaceOverlay().getOriginalFile() == null)
				throw new IOException("Image " + cdi.getImageID() + " has no surface model file");
			String serverFile = overlays.getFirst().getSurfaceOverlay().getOriginalFile();
			byte[] data = proxy.getBinaryFile(serverFile);
			if (data == null)
				throw new IOException("Surface model file not found: " + serverFile);
			String ext = FileTools.getExtension(new File(serverFile));
			if (ext == null || ext.isEmpty())
				ext = cimage.getImageInfo().getImageFormat() != null ? cimage.getImageInfo().getImageFormat().toLowerCase() : "stl";
			path = new File(folder, nameWithoutSuffix + "." + ext).getPath();
			FileTools.ensureDirExists(folder, true);
			FileTools.writeByteArr(path, data, false);
			RxLogWriter.LOG.info("Exported surface model " + cdi.getImageID() + " to " + path);
			return path;
		}
		catch (Exception e)
		{
			if (showErrors)
				exportFailed(app, path != null ? path : folder, e);
			else
				RxLogWriter.LOG.error("ExportTools.export3DModel", e);
			return null;
		}
	}

	private static void writeImageData(CImage cimage, File target) throws IOException
	{
		byte[] data = cimage == null ? null : cimage.getArrImage();
		if (data == null || data.length == 0)
			throw new IOException("No image data");
		if (target.getParentFile() != null)
			target.getParentFile().mkdirs();
		FileTools.writeByteArr(target.getPath(), data, false);
	}

	private static void exportFailed(IRxApplication app, String path, Exception e)
	{
		RxLogWriter.LOG.error("ExportTools: export to " + path + " failed", e);
		SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(app.getMainFrame(), path + "\n" + e.getMessage(), RxText.E_ERROR,
				JOptionPane.ERROR_MESSAGE));
	}

	// ------------------------------------------------------------------ info file

	/** Writes the info text of the image (its own image info) to path. */
	public static void writeImageInfoFile(CImage cimage, CPatient cpatient, CPerson user, String path, boolean anonymize) throws Exception
	{
		writeImageInfoFile(cimage, cpatient, user, path, cimage.getImageInfo(), anonymize);
	}

	/**
	 * Writes a text file describing the exported image: patient (unless anonymized), image date,
	 * type, format and who exported it.
	 */
	public static void writeImageInfoFile(CImage cimage, CPatient cpatient, CPerson user, String path, ImageInfo info, boolean anonymize)
			throws Exception
	{
		File f = new File(path);
		if (f.getParentFile() != null)
			f.getParentFile().mkdirs();
		try (PrintWriter w = new PrintWriter(f, StandardCharsets.UTF_8.name()))
		{
			if (cpatient != null && !anonymize)
			{
				w.println("Patient: " + cpatient.getName(0));
				w.println("Patient ID: " + nz(cpatient.getDispID(0)));
				w.println("Date of birth: " + nz(cpatient.getBirthDate()));
			}
			if (info != null)
			{
				w.println("Image ID: " + info.getImageID());
				w.println("Image date: " + info.getImageDate() + " " + info.getImageTime());
				w.println("Image type: " + info.getImageType() + "/" + info.getImageSubType());
				w.println("Format: " + nz(info.getImageFormat()));
			}
			if (user != null)
				w.println("Exported by: " + user.getName(0));
			w.println("Exported: " + RxTimeTools.getDateTimeString());
		}
	}

	private static String nz(String s)
	{
		return s == null ? "" : s;
	}

	// ------------------------------------------------------------------ server files

	/**
	 * Downloads a file of the server's sys folder.
	 * @param serverPath server folder, ending with a separator
	 * @param targetPath local file to write
	 * @return absolute path of the written file
	 */
	public static String downloadFile(IBaseProxy baseProxy, String serverPath, String fileName, String targetPath) throws Exception
	{
		byte[] data = baseProxy.getSysFile((serverPath == null ? "" : serverPath) + fileName);
		if (data == null)
			throw new IOException("File not found on server: " + serverPath + fileName);
		File target = new File(targetPath);
		if (target.getParentFile() != null)
			target.getParentFile().mkdirs();
		FileTools.writeByteArr(target.getPath(), data, false);
		return target.getAbsolutePath();
	}

	/** Downloads each file of the server folder into the target folder; stops at the first failure. */
	public static void downloadFilesFromServerFolder(IBaseProxy baseProxy, String serverPath, LinkedList<String> fileNames, String targetFolder)
			throws Exception
	{
		for (String name : fileNames)
			downloadFile(baseProxy, serverPath, name, new File(targetFolder, name).getPath());
	}

	/** @return the operator (person) who took the image, or null if unknown */
	public static CPerson getOperatorForImage(IResourceProxy resourceProxy, ImageInfo imageInfo)
	{
		int id = imageInfo == null ? 0 : imageInfo.getOperatorID();
		if (id <= 0 || resourceProxy == null)
			return null;
		try
		{
			return resourceProxy.selectCPerson(id);
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.error("ExportTools: operator " + id + " not found", e);
			return null;
		}
	}

	// ------------------------------------------------------------------ viewer, ISO, disc

	/**
	 * Copies the viewer program for the platform from the server into the export folder, beside
	 * the VIEWER_EXPORT_IMAGE_FOLDER, and with autoStart an autorun file that starts it in the
	 * export language.
	 */
	public static void exportWithViewer(Component parent, String exportFolder, IRxApplication app, ProgressMonitor pm, int progressStart,
			int progressEnd, int viewerType, boolean autoStart, String language) throws Exception
	{
		IBaseProxy proxy = app.getBaseProxy();
		LinkedList<String> files = proxy.getViewerFileNames(viewerType);
		if (files == null || files.isEmpty())
			throw new IOException("No viewer files on the server for platform " + viewerType);
		String launcher = null;
		int n = 0;
		for (String name : files)
		{
			if (pm != null && pm.isCanceled())
				throw new InterruptedException("Export cancelled");
			byte[] data = proxy.getSysFile(name, IBaseProxy.FOLDER_VIEWR);
			if (data == null)
				throw new IOException("Viewer file missing on server: " + name);
			File target = new File(exportFolder, name.replace('/', File.separatorChar));
			if (target.getParentFile() != null)
				target.getParentFile().mkdirs();
			FileTools.writeByteArr(target.getPath(), data, false);
			if (launcher == null && name.toLowerCase().endsWith(".exe"))
				launcher = name;
			setProgress(pm, progressStart + (progressEnd - progressStart) * ++n / files.size());
		}
		new File(exportFolder, VIEWER_EXPORT_IMAGE_FOLDER).mkdirs();
		if (autoStart && launcher != null)
		{
			try (PrintWriter w = new PrintWriter(new File(exportFolder, "autorun.inf"), StandardCharsets.US_ASCII.name()))
			{
				w.print("[autorun]\r\n");
				w.print("open=" + launcher.replace('/', '\\') + (language != null && !language.isEmpty() ? " language=" + language : "") + "\r\n");
			}
		}
	}

	/**
	 * Makes an ISO image of the source folder, first adding the viewer if wanted.
	 * @param isoFile the ISO file to write
	 */
	public static void exportWithViewerToISO(Component parent, String isoFile, String sourceFolder, IRxApplication app, ProgressMonitor pm,
			int progressStart, int progressEnd, boolean exportWithViewer, int viewerType, boolean autoStart, String language) throws Exception
	{
		int mid = (progressStart + progressEnd) / 2;
		if (exportWithViewer)
			exportWithViewer(parent, sourceFolder, app, pm, progressStart, mid, viewerType, autoStart, language);
		createIso(app, sourceFolder, isoFile);
		setProgress(pm, progressEnd);
	}

	/**
	 * Burns the export folder on a disc in the default recorder, first adding the viewer if wanted.
	 * @param burningSpeed recording speed, -1 for the recorder's default
	 */
	public static void exportWithViewerAndBurn(Component parent, String exportFolder, IRxApplication app, ProgressMonitor pm, int progressStart,
			int progressEnd, boolean exportWithViewer, int viewerType, boolean autoStart, String language, int burningSpeed) throws Exception
	{
		int step = (progressEnd - progressStart) / 3;
		if (exportWithViewer)
			exportWithViewer(parent, exportFolder, app, pm, progressStart, progressStart + step, viewerType, autoStart, language);
		File iso = File.createTempFile("export", ".iso");
		try
		{
			createIso(app, exportFolder, iso.getPath());
			setProgress(pm, progressStart + 2 * step);
			List<String> cmd = new ArrayList<String>();
			cmd.add(findTool(app, "cdrecord", "wodim"));
			cmd.add("-v");
			cmd.add("-eject");
			if (burningSpeed > 0)
				cmd.add("speed=" + burningSpeed);
			cmd.add("-data");
			cmd.add(iso.getPath());
			runTool(cmd);
			setProgress(pm, progressEnd);
		}
		finally
		{
			iso.delete();
		}
	}

	private static void createIso(IRxApplication app, String sourceFolder, String isoFile) throws Exception
	{
		List<String> cmd = new ArrayList<String>();
		cmd.add(findTool(app, "mkisofs", "genisoimage", "xorrisofs"));
		cmd.add("-J");
		cmd.add("-R");
		cmd.add("-V");
		cmd.add(ISO_VOLUME_ID);
		cmd.add("-o");
		cmd.add(isoFile);
		cmd.add(sourceFolder);
		runTool(cmd);
	}

	/**
	 * Finds a disc tool: among the burner tools of the server (fetched to a temp folder), else on
	 * the PATH of the workstation.
	 */
	private static String findTool(IRxApplication app, String... names) throws Exception
	{
		File toolDir = new File(FileTools.getTempDir(), "rx_cdrtools");
		try
		{
			LinkedList<String> files = app.getBaseProxy() == null ? null : app.getBaseProxy().getBurnerFileNames();
			if (files != null)
				for (String f : files)
				{
					File local = new File(toolDir, f.replace('/', File.separatorChar));
					if (!local.isFile())
					{
						byte[] data = app.getBaseProxy().getSysFile(f, IBaseProxy.FOLDER_CDR);
						if (data == null)
							continue;
						if (local.getParentFile() != null)
							local.getParentFile().mkdirs();
						FileTools.writeByteArr(local.getPath(), data, false);
						local.setExecutable(true);
					}
				}
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.debug("ExportTools: no burner tools from server: " + e);
		}
		String exe = RxTools.isWindowsOS() ? ".exe" : "";
		for (String name : names)
		{
			File local = new File(toolDir, name + exe);
			if (local.canExecute())
				return local.getPath();
			String pathEnv = System.getenv("PATH");
			if (pathEnv != null)
				for (String dir : pathEnv.split(File.pathSeparator))
				{
					File f = new File(dir, name + exe);
					if (f.canExecute())
						return f.getPath();
				}
		}
		throw new IOException("Disc tool not found: " + String.join("/", names));
	}

	private static void runTool(List<String> cmd) throws Exception
	{
		RxLogWriter.LOG.info("ExportTools: running " + cmd);
		File log = File.createTempFile("disctool", ".log");
		try
		{
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
			if (!p.waitFor(TOOL_TIMEOUT_MIN, TimeUnit.MINUTES))
			{
				p.destroyForcibly();
				throw new IOException(new File(cmd.get(0)).getName() + " did not finish");
			}
			if (p.exitValue() != 0)
			{
				String out = new String(FileTools.readAsBytes(log), StandardCharsets.UTF_8);
				RxLogWriter.LOG.error("ExportTools: " + cmd.get(0) + " failed:\n" + out);
				throw new IOException(new File(cmd.get(0)).getName() + " failed (" + p.exitValue() + ")");
			}
		}
		finally
		{
			log.delete();
		}
	}

	private static void setProgress(ProgressMonitor pm, int progress)
	{
		if (pm != null)
			SwingUtilities.invokeLater(() -> pm.setProgress(progress));
	}
}
