/*
 * Sorts a patient's decoded images into per-category lists and exposes them as a vertically
 * scrolling Swing panel. setImages stores the context and rebuilds every list through
 * createImageLists, then reapplies any saved date filter. filterImages rebuilds from the stored
 * context and strips images whose date is not allowed. updateIntraNavigatorSelection rebuilds the
 * lists from a temporary context holding only the selected images, leaving the stored context
 * untouched. The fields below are shared by all of these methods, and the last rebuild wins.
 */
package belsatec.ui;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.LinkedList;
import javax.swing.JPanel;
import javax.swing.Scrollable;

import belsatec.imodule.IRxApplication;
import belsatec.tools.ImageStackTools;
import ralradex.tools.RxLogWriter;
import sellemex.types.CDecodedImage;
import sellemex.types.ImgContext;

import solmetra.types.CPatient;

public class ImageBrowserPanel extends JPanel implements Scrollable
{

	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
	{
		return 20;
	}

	@Override
	public Dimension getPreferredSize()
	{
		// Until largesize is assigned, the panel asks for a fixed 999 by 999 size.
		if (largesize == null)
			return new Dimension(999, 999);
		return largesize;
	}

	@Override
	public Dimension getPreferredScrollableViewportSize()
	{
		return this.getPreferredSize();
	}

	@Override
	public boolean getScrollableTracksViewportWidth()
	{
		// Width follows the viewport while height does not, so the panel only scrolls vertically.
		return true;
	}

	@Override
	public boolean getScrollableTracksViewportHeight()
	{
		return false;
	}

	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
	{
		// m_MinimumSize must already be set when a block scroll is requested, because it is read
		// here without a null check.
		return m_MinimumSize.height / 2;
	}

	public void setImages(ImgContext imgContext)
	{
		m_ImgContext = imgContext;
		createImageLists(m_ImgContext);
		// The saved filter is applied after the rebuild because filterImages rebuilds the lists
		// itself before removing images by date.
		if (m_DateFilter != null)
		{
			this.filterImages(m_DateFilter);
		}
		// paintDone is volatile, so this reset is visible to any other thread that reads it.
		paintDone = false;
	}

	/**************************************************************************************
	 * Splits the images of the given context into the per-category lists and picks the
	 * first non-empty category if none is selected yet.
	 **************************************************************************************/
	private void createImageLists(ImgContext imgContext)
	{
		panImages = new ArrayList<CDecodedImage>();
		panImages.addAll(imgContext.getImages(1));

		ArrayList<Object> panImagesStacked = new ArrayList<Object>();
		ArrayList<CDecodedImage> panImagesOnlyStackMiddle = new ArrayList<CDecodedImage>();
		ImageStackTools.stackSmartPanImages(panImages, panImagesStacked);
		ImageStackTools.getListWithOnlyStackMiddle(panImagesStacked, panImagesOnlyStackMiddle);
		// Pan images are grouped into stacks, and only the middle image of each stack is kept.
		panImages = panImagesOnlyStackMiddle;

		cbctImages = new ArrayList<CDecodedImage>();
		cbctImages.addAll(imgContext.getImages(5));
		
		ArrayList<Object> cbctImagesStacked = new ArrayList<Object>();
		ArrayList<CDecodedImage> cbctImagesOnlyStackMiddle = new ArrayList<CDecodedImage>();
		ImageStackTools.stackReslicerSlices(cbctImages, cbctImagesStacked);
		ImageStackTools.getListWithOnlyStackMiddle(cbctImagesStacked, cbctImagesOnlyStackMiddle);
		// CBCT slices are collapsed the same way, keeping one middle image per stack.
		cbctImages = cbctImagesOnlyStackMiddle;

		intraImages = new ArrayList<CDecodedImage>();
		intraImages.addAll(imgContext.getImages(3));

		otherImages = new ArrayList<CDecodedImage>();
		otherImages.addAll(imgContext.getImages(7));

		cephImages = new ArrayList<CDecodedImage>();
		cephImages.addAll(imgContext.getImages(2));

		photoImages = new ArrayList<CDecodedImage>();
		photoImages.addAll(imgContext.getImages(4));
		
		studyImages = new ArrayList<CDecodedImage>();
		studyImages.addAll(imgContext.getImages(9999));

		// In basic mode the volume, case and attachment lists are not rebuilt, so they keep any
		// earlier contents or stay null.
		if (!m_BasicMode)
		{
			volumeImages = new ArrayList<CDecodedImage>();
			volumeImages.addAll(imgContext.getImages(99));

			caseImages = new ArrayList<CDecodedImage>();
			attImages = new ArrayList<CDecodedImage>();

			ArrayList<CDecodedImage> bins = imgContext.getImages(9);

			for (CDecodedImage cdi : bins)
			{
				// Images with subtype 130 go to the case list, and all other images of this kind
				// go to the attachment list.
				if (cdi.getImageInfo().getImageSubType() == 130)
				{
					caseImages.add(cdi);
				}
				else
				{
					RxLogWriter.LOG.debug("SUBTYPE:" + cdi.getImageInfo().getImageSubType());
					attImages.add(cdi);
				}
			}

			ArrayList<CDecodedImage> orthos = imgContext.getImages(12);

			for (CDecodedImage cdi : orthos)
			{
				caseImages.add(cdi);
			}

		}

		intraOtherImages = new ArrayList<CDecodedImage>();
		intraPeriapicalImages = new ArrayList<CDecodedImage>();
		intraBitewingImages = new ArrayList<CDecodedImage>();

		if (intraImages != null && otherImages != null)
			intraImages.addAll(otherImages);

		// A category is chosen only on the first build, using the fixed priority order below. If
		// every list is empty, currentcat stays -1.
		if (currentcat == -1)
		{
			if (!panImages.isEmpty())
			{
				currentcat = 0;
			}
			else if (!cbctImages.isEmpty())
			{
				currentcat = 1;
			}
			else if (!cephImages.isEmpty())
			{
				currentcat = 2;
			}
			else if (!photoImages.isEmpty())
			{
				currentcat = 3;
			}
			else if (!intraImages.isEmpty())
			{
				currentcat = 4;
			}
			else if (!m_BasicMode)
			{
				if (!volumeImages.isEmpty())
				{
					currentcat = 5;
				}
				else if (!caseImages.isEmpty())
				{
					currentcat = 6;
				}
				else if (!attImages.isEmpty())
				{
					currentcat = 7;
				}
			}
		}
	}

	public void updateIntraNavigatorSelection(LinkedList<CDecodedImage> intraSel)
	{
		class ImgFilter extends ImgContext
		{

			public ImgFilter(CPatient patient)
			{
				super(patient);
			}

		}

		ImgFilter temp = new ImgFilter(m_App.getCurrentPatient());

		// The temporary context holds only the navigator selection, so every category list is
		// rebuilt from those images alone.
		temp.addImages(intraSel);

		createImageLists(temp);

		setMode(mode);

	}

	/**************************************************************************************
	 * @param okdates
	 * @return
	 **************************************************************************************/
	public ArrayList<CDecodedImage>[] filterImages(LinkedList<Integer> okdates)
	{
		// A full rebuild is needed because filtering removes images from the lists in place.
		createImageLists(m_ImgContext); // this is just a way to get list of
												// all images

		ArrayList<CDecodedImage>[] pics;

		if (m_BasicMode)
		{
			// The returned array has six lists in basic mode and eleven otherwise, in the order
			// shown.
			pics = new ArrayList[]
			{ panImages, cbctImages, cephImages, photoImages, intraImages, studyImages };
		}
		else
		{
			pics = new ArrayList[]
			{ panImages, cbctImages, cephImages, photoImages, intraImages, intraOtherImages, intraPeriapicalImages, intraBitewingImages, volumeImages, caseImages, attImages };
		}

		for (int i = 0; i < pics.length; i++)
		{
			ArrayList<CDecodedImage> remove = new ArrayList<CDecodedImage>();
			if (pics[i] != null && !pics[i].isEmpty())
			{
				for (CDecodedImage cdi : pics[i])
				{
					Integer cdidate = new Integer(cdi.getImageInfo().getImageDate());

					// An image is kept only if its date, boxed as an Integer, is contained in
					// okdates. okdates must not be null, and an empty okdates removes every image.
					if (!okdates.contains(cdidate))
					{
						remove.add(cdi);
					}
				}
				// Removal is done in a second pass because removing items while iterating the same
				// ArrayList would throw ConcurrentModificationException.
				for (CDecodedImage cdi : remove)
					pics[i].remove(cdi);
			}
		}

		// The cached rectangles are cleared because the filtered lists no longer match them.
		imagerects = new Rectangle[9][];

		setMode(mode);

		// The filter is saved so that setImages can apply it again when new images arrive.
		m_DateFilter = okdates;

		return pics;
	}

	int mode = 1;
	/**
	 * Holds nine rows of rectangles, rebuilt from scratch after each filter.
	 */
	Rectangle imagerects[][] = new Rectangle[9][];

	int thumbheight = 152;
	int thumbdist = 31;
	int thumbdesc = 36;

	/**
	 * A value of -1 means no category has been selected yet.
	 */
	int currentcat = -1;
	boolean m_BasicMode = true;
	IRxApplication m_App;
	Dimension m_MinimumSize;
	ImgContext m_ImgContext;

	ArrayList<CDecodedImage> panImages;
	ArrayList<CDecodedImage> cbctImages;
	ArrayList<CDecodedImage> intraImages;
	ArrayList<CDecodedImage> otherImages;
	ArrayList<CDecodedImage> cephImages;
	ArrayList<CDecodedImage> photoImages;
	ArrayList<CDecodedImage> volumeImages;
	ArrayList<CDecodedImage> caseImages;
	ArrayList<CDecodedImage> attImages;
	ArrayList<CDecodedImage> studyImages;
	ArrayList<CDecodedImage> intraOtherImages;
	ArrayList<CDecodedImage> intraPeriapicalImages;
	ArrayList<CDecodedImage> intraBitewingImages;

	Dimension largesize = null;

	boolean prerend = false;
	boolean cardir = false;
	volatile boolean paintDone = true;
	int curCarouselImage = 0;
	int prevCarouselImage = 0;
	double jello = 0.0;
	/**
	 * Works out to 152 + 31 + 36 = 219, taken from the thumbnail sizes at construction.
	 */
	int maxUnitIncrement = thumbheight + thumbdist + thumbdesc;
	LinkedList<Integer> m_DateFilter;

}
