/*
 * Groups a flat list of decoded images into stacks that share a key attribute value, and turns
 * such groupings back into flat lists. The stack methods fill a list supplied by the caller with
 * single CDecodedImage entries and ArrayList<CDecodedImage> groups, in the order in which each
 * image or group first appears in the input. getListWithOnlyStackMiddle and createImageList read
 * that mixed list and reduce each group to its middle element. createImageList also links the
 * whole group to that element and orders the result newest first.
 */
package belsatec.tools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ralradex.tools.RxLogWriter;

import sellemex.tools.ReslicerSliceComparator;
import sellemex.tools.SmartPanLayerComparator;
import sellemex.types.CDecodedImage;
import sellemex.melmetra.ImageAttrib;

public class ImageStackTools
{

	/**
	 * A single instance shared by all calls, used as the default stack ordering.
	 */
	static SmartPanLayerComparator m_SmartPanLayerComparator = new SmartPanLayerComparator();

	
	public static void stackSmartPanAndReslicerImages( ArrayList<CDecodedImage> imageArray, ArrayList<Object> stackedImages )
	{
		int[] attrIds = new int[2];
		attrIds[0] = 171;
		attrIds[1] = 194;
		Comparator comp = m_SmartPanLayerComparator;
	
		// The comparator is chosen from the first image only: image type 5 selects the reslicer
		// ordering for every group, and otherwise the smart-pan layer ordering is kept.
		if(imageArray.size()>0 && imageArray.get(0)!=null && imageArray.get(0).getCImage()!=null)
		{
			if( imageArray.get(0).getCImage().getImageType() == 5)
				comp = new ReslicerSliceComparator();
		}
		stackImages(imageArray, stackedImages, attrIds, comp);
	}
	
	
	public static void stackSmartPanImages( ArrayList<CDecodedImage> imageArray, ArrayList<Object> stackedImages )
	{
		int[] attrIds = new int[1];
		attrIds[0] = 171;
		stackImages(imageArray, stackedImages, attrIds, m_SmartPanLayerComparator);
	}
	
	public static void stackReslicerSlices( ArrayList<CDecodedImage> imageArray, ArrayList<Object> stackedImages )
	{
		ReslicerSliceComparator comp = new ReslicerSliceComparator();
		int[] attrIds = new int[1];
		attrIds[0] = 194;
		stackImages(imageArray, stackedImages, attrIds, comp);
	}
	

	private static void stackImages( ArrayList<CDecodedImage> imageArray, ArrayList<Object> stackedImages, int[] attrIds, Comparator comp)
	{
		// Maps a key value to its group list. The same list object is also placed in
		// stackedImages, so sorting it later reorders that output entry.
		HashMap<String, ArrayList<CDecodedImage>> stacks = new HashMap<String, ArrayList<CDecodedImage>>();
		
		boolean stackImage=false;
		for( CDecodedImage cdimage : imageArray )
		{
			stackImage=false;
			// Attribute ids are tried in order, and the first with a non-null string value gives
			// the key. If A and C share key k1 and B has none, the output is [[A, C], B].
			for(int attrId : attrIds)
			{
				ImageAttrib uIDAttrib = cdimage.getCImage().getAttrib(attrId);
				if( uIDAttrib != null && uIDAttrib.getStringValue() != null )
				{
					cdimage.setShowStackFigure(true);// show stack figure
					String uID = uIDAttrib.getStringValue();
					if( stacks.containsKey(uID) )
					{
						ArrayList<CDecodedImage> cdimages = stacks.get(uID);
						cdimages.add(cdimage);
					}
					else                                    
					{
						ArrayList<CDecodedImage> cdimages = new ArrayList<CDecodedImage>();
						cdimages.add(cdimage);
						// A group enters the output when its key is first seen, and that fixes its
						// position.
						stackedImages.add(cdimages);
						stacks.put(uID, cdimages);
					}
					stackImage=true;
					break;
				}
			}
			if(!stackImage)
			{
				stackedImages.add(cdimage);
			}
		}
		for( ArrayList<CDecodedImage> imageList : stacks.values() )
		{
			// A lone image loses the stack figure only when attribute 171 is set on it; one keyed
			// by another attribute keeps the figure.
			if( imageList.size() == 1 )
			{
			    CDecodedImage cdi = imageList.get(0);
			    // single-image stack: hide the stack figure
			    if( cdi.getCImage().getAttrib(171) != null) 
			    {
			        imageList.get(0).setShowStackFigure(false);
			    }
			}
		}
		Collection values = stacks.values();
		Iterator it = values.iterator();
		Object o;
		List list;
		while( it.hasNext() )
		{
			o = it.next();
			if( o instanceof List )
			{
				list = (List) o;
				// Every group is sorted in place with the same comparator.
				Collections.sort(list, comp);
			}
		}
		
		stacks.clear();
		stacks = null;
	}
    
    public static void getListWithOnlyStackMiddle(ArrayList<Object> stackedImageArray, ArrayList<CDecodedImage> newList)
    {
        for( Object o : stackedImageArray )
        {
            if(o instanceof CDecodedImage)
            {
                newList.add((CDecodedImage)o);
            }
            else if(o instanceof Collection)
            {
                ArrayList<CDecodedImage> cdimageStack = (ArrayList<CDecodedImage>)o;
                if( cdimageStack != null && !cdimageStack.isEmpty())
                {
                    // element at size / 2 is the middle of the stack
                    newList.add(cdimageStack.get(cdimageStack.size()/2));
                }
            }
        }
    }	
	
    
    public static LinkedList<CDecodedImage> createImageList( ArrayList<Object> stackedImages)
    {
		LinkedList<CDecodedImage> final_list = new LinkedList<CDecodedImage>();
        

		for( Object oo  : stackedImages)
		{
			CDecodedImage cdi = null;
			if( oo instanceof CDecodedImage ) 
			{
				cdi = (CDecodedImage)oo;
			}
			else if( oo instanceof ArrayList<?> )
			{
				@SuppressWarnings("unchecked")
				ArrayList<CDecodedImage> list = (ArrayList<CDecodedImage>)oo;
				RxLogWriter.LOG.debug("Stack:"+list.size());
				for( CDecodedImage cdii: list)
				{
					// Every image in a group is flagged as a thumbnail, and the group is re-sorted
					// by the type of its first image.
					cdii.getCImage().setIsThumbnail(true);
				}
				if( list.get( 0 ).getImageType() == 5)
				{
				    list.sort( new ReslicerSliceComparator());
				}
				else
				{
				    list.sort( new SmartPanLayerComparator());
				}

				// set middle image for list
				cdi = list.get( list.size() / 2 );
				// The middle image stands for the group in the result and carries the whole sorted
				// group.
				cdi.setStackedImages( list );
			}
			else 
			{
				// Entries that are neither an image nor an ArrayList are logged and left out.
				RxLogWriter.LOG.debug("Unknown:"+oo.getClass());
				continue;
			}
			
			final_list.add( cdi );
		}
		// newest on top of list
		final_list.sort( ( CDecodedImage imageA, CDecodedImage imageB ) -> 
		{
		    // The date difference decides first and the time breaks ties. B minus A gives
		    // descending order, so of dates 7 and 5 the image dated 7 comes first.
		    int dd = imageB.getImageInfo().getImageDate() - imageA.getImageInfo().getImageDate();
		    if( dd == 0) return( imageB.getImageInfo().getImageTime() - imageA.getImageInfo().getImageTime());
		    return(dd);
		} );
		return final_list;

    }
}
