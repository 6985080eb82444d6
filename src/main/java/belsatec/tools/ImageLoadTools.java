/*
 * Loading image data directly from the image storage when the client can reach it as a file
 * system (shared image folder), which spares sending large 3D images through the server.
 */
package belsatec.tools;

import java.io.File;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

import sellemex.iserver.IImagingProxy;
import sellemex.melmetra.ImageInfo;
import sellemex.types.CImage;

public class ImageLoadTools
{
	/** String attribute holding the image's file name in the storage. */
	private static final int ATTRIB_FILE_NAME = 1;

	/**
	 * Reads the image with its data from the storage file, if the client can read it.
	 * @return the image with its data, or null if the file cannot be read locally
	 * @throws Exception if the server cannot give the image description
	 */
	public static CImage tryReading3dImageFromLocalStorage(IImagingProxy imagingProxy, ImageInfo imageInfo) throws Exception
	{
		String path;
		try
		{
			path = imagingProxy.getImagePath(imageInfo);
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.debug("ImageLoadTools: no image path for " + imageInfo.getImageID() + ": " + e);
			return null;
		}
		if (path == null)
			return null;
		File file = new File(path);
		if (!file.exists())
			return null;
		CImage cimage = imagingProxy.getCImage(imageInfo, false, false);
		if (cimage == null)
			return null;
		if (file.isDirectory())
		{
			String name = cimage.getStringAttrib(ATTRIB_FILE_NAME);
			if (name == null || name.trim().isEmpty())
				return null;
			File f = new File(name.trim());
			file = f.isAbsolute() ? f : new File(file, name.trim());
		}
		if (!file.isFile() || !file.canRead())
			return null;
		RxLogWriter.LOG.debug("ImageLoadTools: reading image " + imageInfo.getImageID() + " from " + file);
		cimage.setArrImage(FileTools.readAsBytes(file));
		return cimage;
	}
}
