/*
 * Brings archived images back from the long-term archive: the user points to the folder of the
 * archive (e.g. a mounted archive medium), the image file is looked up there by image ID and sent
 * to the server, which restores the image. Afterwards the image list of the patient is reloaded.
 */
package belsatec.archive;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.stream.Stream;

import javax.swing.JFileChooser;

import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;

import ralradex.tools.RxLogWriter;

import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;

import solmetra.types.CPatient;

public class ArchiveRetriever
{
	/** How deep below the chosen folder image files are searched. */
	private static final int MAX_SEARCH_DEPTH = 4;

	private final IImagingProxy m_ImagingProxy;
	private final IRxApplication m_App;

	public ArchiveRetriever(IImagingProxy imagingProxy, IRxApplication app)
	{
		m_ImagingProxy = imagingProxy;
		m_App = app;
	}

	/**
	 * Asks for the folder of the archive.
	 * @param defPath folder the archive was written to, the chooser starts there
	 * @return the chosen folder, or null if the user cancelled
	 */
	public File showFileChooser(Component parent, String defPath, int archiveId)
	{
		JFileChooser chooser = new JFileChooser(defPath == null ? "." : defPath);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setDialogTitle(ResBase.L_LTA + " ID " + archiveId);
		if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION)
			return null;
		return chooser.getSelectedFile();
	}

	/**
	 * Restores the archived image from the archive folder.
	 * @param returnData whether the returned image keeps its image data
	 * @return the restored image as returned by the server
	 * @throws Exception if the image file is not in the folder or the server refuses
	 */
	public CImage retrieveImage(CPatient cpatient, CImage cimage, File archiveDir, boolean returnData) throws Exception
	{
		File imageFile = findImageFile(archiveDir, cimage.getImageID());
		if (imageFile == null)
			throw new Exception("Image " + cimage.getImageID() + " not found in " + archiveDir);
		RxLogWriter.LOG.info("ArchiveRetriever: retrieving image " + cimage.getImageID() + " from " + imageFile);
		cimage.setArrImage(Files.readAllBytes(imageFile.toPath()));
		CImage retrieved;
		try
		{
			retrieved = m_ImagingProxy.retrieveImageFromArchive(cpatient, cimage, null, true);
		}
		finally
		{
			if (!returnData)
				cimage.setArrImage(null);
		}
		if (retrieved != null && !returnData)
			retrieved.setArrImage(null);
		return retrieved;
	}

	/** Finds the file named after the image ID (with any extension) in the folder or below it. */
	private static File findImageFile(File dir, int imageId) throws IOException
	{
		String id = Integer.toString(imageId);
		try (Stream<Path> files = Files.walk(dir.toPath(), MAX_SEARCH_DEPTH))
		{
			Optional<Path> found = files.filter(Files::isRegularFile).filter(p -> {
				String name = p.getFileName().toString();
				int dot = name.lastIndexOf('.');
				return (dot < 0 ? name : name.substring(0, dot)).equals(id);
			}).findFirst();
			return found.map(Path::toFile).orElse(null);
		}
	}

	/**
	 * Reloads the image list of the patient in the imaging module, if the patient is the open one,
	 * so that retrieved images show up there.
	 */
	public void loadPatientWithImages(CPatient cpatient, boolean reloadFromDB)
	{
		CPatient current = m_App.getCurrentPatient();
		if (cpatient == null || current == null || current.getPersonID() != cpatient.getPersonID())
			return;
		Object services = m_App.getServiceProvider(IImagingServices.class);
		if (services instanceof IImagingServices)
			((IImagingServices) services).refreshImageList(reloadFromDB);
	}
}
