/*
 * Helpers for images that have been moved to the long-term archive: splitting image lists into
 * archived and present images, and ordering images by archive (attribute 131, the archive ID).
 */
package belsatec.archive;

import java.util.AbstractList;
import java.util.Comparator;
import java.util.LinkedList;

import sellemex.melmetra.ImageAttrib;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;

public class ArchiveTools
{
	/** Image attribute holding the ID of the archive an image was moved to. */
	public static final int ATTRIB_ARCHIVE_ID = 131;
	/** Image attribute holding the folder the archive was written to. */
	public static final int ATTRIB_ARCHIVE_PATH = 132;

	/** @return a new list with the images of the list that are not archived */
	public static LinkedList<CDecodedImage> removeArchivedImages(AbstractList<CDecodedImage> images)
	{
		LinkedList<CDecodedImage> result = new LinkedList<CDecodedImage>();
		if (images != null)
			for (CDecodedImage cdi : images)
				if (cdi != null && !cdi.isArchived())
					result.add(cdi);
		return result;
	}

	/** @return a new list with the archived images of the list */
	public static LinkedList<CDecodedImage> getArchivedImages(AbstractList<CDecodedImage> images)
	{
		LinkedList<CDecodedImage> result = new LinkedList<CDecodedImage>();
		if (images != null)
			for (CDecodedImage cdi : images)
				if (cdi != null && cdi.isArchived())
					result.add(cdi);
		return result;
	}

	/** @return archive ID of the image, or -1 if it has none */
	public static int getArchiveId(CImage cimage)
	{
		ImageAttrib att = cimage.getAttrib(ATTRIB_ARCHIVE_ID);
		return att == null ? -1 : att.getIntValue();
	}

	/** Orders images by archive ID and within an archive by image ID, so images of one archive come together. */
	public static Comparator<CImage> getArchiveComparator()
	{
		return (a, b) -> {
			int c = Integer.compare(getArchiveId(a), getArchiveId(b));
			return c != 0 ? c : Integer.compare(a.getImageID(), b.getImageID());
		};
	}
}
