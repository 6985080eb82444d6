/*
 * Splits a bone segment's voxels into two short[z][x+y*xs] volumes by testing each voxel's
 * absolute coordinates against planes: selected voxels go to data_a and the rest to data_b. One
 * constructor copies the segment into data_b and precomputes Z slabs for split(planes). The other
 * two constructors take output arrays from the caller and are used with split(). Every path gives
 * each processor one slab of Z slices, starts one thread per slab and joins them all before
 * returning, so threads never write the same z row.
 */
package sellemex.tools;

import java.util.ArrayList;

import javax.vecmath.Vector3d;

import ralradex.tools.RxLogWriter;

import sellemex.types.CBoneSegment;

public class ThreadedVolumeSplitter  
{

	/**
	 * Its corner converts absolute coordinates to array indices: index z is z minus corner z, and
	 * the offset is (y - corner y) * getXS() + (x - corner x).
	 */
	CBoneSegment segment;
	ArrayList<SurgeryOperators.ParametricPlane> parametricPlanes;
	ArrayList<SurgeryOperators.Plane3D> planesOnSpace;
	
	volatile short data_a[][], data_b[][];
	/**
	 * The seed point passed to SurgeryOperators.getSelectedSide to fix each parametric plane's
	 * selectedSide_.
	 */
	int x_seedpoint, y_seedpoint, z_seedpoint;
	
    /**
     * Worker threads set these flags to true only, and they are read only after every thread is
     * joined.
     */
    boolean data_a_is_valid_ = false;
    boolean data_b_is_valid_ = false;
	
	/**
	 * Forced to at least 1, which keeps the division dataSizeZ/CPUs defined.
	 */
	int CPUs;
	Thread threads[];
	/**
	 * Exclusive end Z of each thread's slab; thread t starts at zEndCoords[t-1], or at 0 when t is
	 * 0.
	 */
	int zEndCoords[];
	
	/**
	 * Optional clip box for split(planes); a bound of 0 or less means no clip on that side,
	 * because each is checked with > 0.
	 */
	int minX_ = -1,minY_ = -1,minZ_ = -1;
	int maxX_ = -1,maxY_ = -1,maxZ_ = -1;
	
	
	public ThreadedVolumeSplitter(CBoneSegment segment,int minX,int minY,int minZ,int maxX,int maxY,int maxZ)
	{
		this.segment = segment;
		
		// Every slice is assumed to have the length of slice 0 when the output arrays are sized.
		final short sourceData[][] = segment.getData();
		data_a = new short[sourceData.length][sourceData[0].length];
		data_b = new short[sourceData.length][sourceData[0].length];
		
		minX_ = minX;
		minY_ = minY;
		minZ_ = minZ;
		 maxX_ = maxX;
		 maxY_ = maxY;
		 maxZ_ = maxZ;
		 
		// data_b starts as a full copy, so split(planes) moves voxels out of the copy and the
		// segment itself is never written; data_a starts all zero.
		for(int i = 0; i < sourceData.length; i++)
		{
			System.arraycopy( sourceData[i], 0, data_b[i], 0, sourceData[i].length );
		}
		
		CPUs = Math.max( 1 , Runtime.getRuntime().availableProcessors() );
		
		threads = new Thread[CPUs];
		
		zEndCoords = new int[CPUs];
		
		int dataSizeZ = segment.getRootSizeZ();
		// The +1 makes the last slab reach dataSizeZ. For example, with 100 slices and 8 CPUs,
		// zPerThread is 13 and the ends are 13, 26, ..., 91, 100, since 104 is clipped. With 3
		// slices and 4 CPUs the ends are 1, 2, 3, 3, so the last slab is empty.
		int zPerThread = dataSizeZ/CPUs+1;
		for(int i = 0; i < CPUs; i++)
		{
			  int newZValue = Math.min( ((i+1)*zPerThread), (dataSizeZ) );
			  zEndCoords[i] = newZValue;
		}
	}

	/**
	 * Split the segment
	 * 
	 * @param planes Array of planes 
	 */
	public void split(ArrayList<SurgeryOperators.Plane3D> planes)
	{
		planesOnSpace = planes;
		
		// A null planes list leaves both arrays unchanged. The slab bounds used next come from the
		// bounding-box constructor; the other constructors leave every zEndCoords entry at 0,
		// which gives empty slabs.
		if(planesOnSpace != null)
			continueStartedCutting();
	}
	
	/**
	 * Each call moves nonzero voxels inside the polyhedron from data_b into data_a and clears them
	 * in data_b, so repeated calls add to data_a.
	 */
	private void continueStartedCutting() 
	{
		for(int t = 0; t < CPUs; t++)
		{
			final int startZInThisThread = (t == 0) ? 0 : zEndCoords[t-1];
			final int endZInThisThread = zEndCoords[t];
			
			Thread splitterThread = new Thread( "ThreadedVolumeSplitter.splitUsingPlanesOnSpace_" + t )
			{
				public void run() 
				{
					int startX = segment.getSegmentCornerRecursively().x;
					int startY = segment.getSegmentCornerRecursively().y;
					int startZ = segment.getSegmentCornerRecursively().z;

					int endX = startX + segment.getXS();
					int endY = startY + segment.getYS();
					int endZ = startZ + segment.getZS();
					
					// Clipping only ever narrows the bounds. With corner x 40 and minX_ 50, minX
					// becomes 50; with minX_ -1 it stays 40.
					int minX = startX,minY = startY,minZ = startZ;
					int maxX = endX,maxY = endY,maxZ = endZ;
					if( minX_ > 0 )
					{
						if(minX < minX_) 
							minX = minX_;
					}
					if( maxX_ > 0 )
					{
						if(maxX > maxX_) 
							maxX = maxX_;
					}
					
					if( minY_ > 0 )
					{
						if(minY < minY_) 
							minY = minY_;
					}
					if( maxY_ > 0 )
					{
						if(maxY > maxY_) 
							maxY = maxY_;
					}
					
					if( minZ_ > 0 )
					{
						if(minZ < minZ_) 
							minZ = minZ_;
					}
					if( maxZ_ > 0 )
					{
						if(maxZ > maxZ_) 
							maxZ = maxZ_;
					}
					
					int segmentOffset = 0;
					int segmentZ = 0;
					int segmentX = 0;
					for(int z = startZInThisThread; z < endZInThisThread; z++)
					{
						// The comparisons are strict, so boundary slices are never tested. With
						// minZ 10 and maxZ 20, only z 11 to 19 are processed; the X and Y checks
						// below work the same way.
						if( z <= minZ || z >= maxZ )
							continue;

						for(int y = startY; y < endY; y++)
						{
							
							if( y <= minY || y >= maxY )
								continue;

							for(int x = startX; x < endX; x++)
							{
								
								if( x <= minX || x >= maxX )
									continue;

							
								// The point is in absolute coordinates; the index math on the next
								// lines subtracts the segment corner.
								boolean select = SurgeryOperators.isPointInsideConvexPolyhedron(planesOnSpace,new Vector3d(x,y,z));
								segmentZ = z - startZ;
								segmentX = x - startX;
								segmentOffset = (y - startY)*segment.getXS();

								// Zero voxels are never moved, so they stay zero in both arrays.
								if( select && data_b[segmentZ][ segmentOffset + segmentX] > 0 )
								{
									data_a[segmentZ][ segmentOffset + segmentX] = data_b[segmentZ][ segmentOffset + segmentX];
									data_b[segmentZ][ segmentOffset + segmentX] = 0;
								}
							}	
						}	
						
					}
				}
			};
			
			threads[t] = splitterThread;
			splitterThread.start();
			
		}
		
		// join gives the caller every thread's writes. A failed join is only printed, and the
		// remaining threads are still joined.
		for(Thread thread:threads)
		{
			if(thread != null)
			{
				try
				{
					thread.join();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			
			}
		}
	
		
	}

	/**
	 * Returns the cuted part 
	 * @return short[z][x+y*xs]
	 */
	public short[][] get_data_a()
	{
		// Returns the live field rather than a copy, so later split calls change what the caller
		// holds.
		return data_a;
	}
	
	/**
	 * Returns the rest of cutting
	 * @return short[z][x+y*xs]
	 */
	public short[][] get_data_b()
	{
		return data_b;
	}
	
	/**
	 * The caller owns data_a and data_b, which split() writes in place; zEndCoords is filled later
	 * by splitUsingParametricPlanes.
	 */
	public ThreadedVolumeSplitter(CBoneSegment segment,ArrayList<SurgeryOperators.ParametricPlane> planes,

			short data_a[][], short data_b[][],
			int x_seedpoint, int y_seedpoint, int z_seedpoint)
	{
		this.segment 	= segment;
		parametricPlanes = planes;
		
		this.data_a 		= data_a;
		this.data_b 		= data_b;
		
		this.x_seedpoint 	= x_seedpoint;
		this.y_seedpoint 	= y_seedpoint;
		this.z_seedpoint 	= z_seedpoint;
		
		CPUs = Math.max( 1 , Runtime.getRuntime().availableProcessors() );
		
		threads = new Thread[CPUs];
		
		zEndCoords = new int[CPUs];
	}
	
    /**
     * Same as the parametric constructor, but split() dispatches to the convex polyhedron test.
     */
    public ThreadedVolumeSplitter(CBoneSegment segment,ArrayList<SurgeryOperators.Plane3D> planes,
    		
							short data_a[][], short data_b[][])
	{	
		this.segment 	= segment;
		planesOnSpace = planes;
		
		this.data_a 		= data_a;
		this.data_b 		= data_b;
		
		CPUs = Math.max( 1 , Runtime.getRuntime().availableProcessors() );
		
		threads = new Thread[CPUs];
		
		zEndCoords = new int[CPUs];
	}
    
    /**
     *  Splits the segment
     * 
     * @return true if segments are valid, false otherwize
     */
    public boolean split()
    {
		// When both plane lists are set, the parametric planes take precedence.
		if( parametricPlanes == null && planesOnSpace == null)
		{
			RxLogWriter.LOG.debug("ERROR: Tried to split Segment but no planes were available");
			return false;
		}
		
		if( parametricPlanes != null)
			return splitUsingParametricPlanes();
		
		else if( planesOnSpace != null)
			return splitUsingPlanesOnSpace();
		
		else
			return false;
    }
    
    
    private boolean splitUsingParametricPlanes()
	{
    	data_a_is_valid_ = false;
   	 	data_b_is_valid_ = false;

		// Each plane's side is fixed from the seed point before any thread starts, so the workers
		// read stable selectedSide_ values.
		for(SurgeryOperators.ParametricPlane plane : parametricPlanes)
		{
			plane.selectedSide_ = SurgeryOperators.getSelectedSide(plane, x_seedpoint, y_seedpoint, z_seedpoint);
		}
		
		final short[][] data = segment.getData();
		segment.getRootSizeX();
		segment.getRootSizeY();
		final int dataSizeZ = segment.getRootSizeZ();
		
		int zPerThread = dataSizeZ/CPUs+1;
		for(int i = 0; i < CPUs; i++)
		{
			  int newZValue = Math.min( ((i+1)*zPerThread), (dataSizeZ) );
			  zEndCoords[i] = newZValue;
		}
		
		
		for(int t = 0; t < CPUs; t++)
		{
			final int startZInThisThread = (t == 0) ? 0 : zEndCoords[t-1];
			final int endZInThisThread = zEndCoords[t];
			
			Thread splitterThread = new Thread( "ThreadedVolumeSplitter.splitUsingParametricPlanes_" + t )
			{
				public void run() 
				{
					int startX = segment.getSegmentCornerRecursively().x;
					int startY = segment.getSegmentCornerRecursively().y;
					int startZ = segment.getSegmentCornerRecursively().z;

					int endX = startX + segment.getXS();
					int endY = startY + segment.getYS();
					int endZ = startZ + segment.getZS();
					
					int segmentOffset = 0;
					int segmentZ = 0, segmentX = 0; 
					
					// Relative y values at or above getPlanesMinMax()[3] always go to data_b,
					// whatever the planes select.
					int maxY = segment.getPlanesMinMax()[3];
					
					for(int z = startZInThisThread; z < endZInThisThread; z++)
					{
						for(int y = startY; y < endY; y++)
						{
							
							for(int x = startX; x < endX; x++)
							{
								// Slices at or beyond either end of the segment, including z equal
								// to corner z, are skipped, so those rows of both outputs keep the
								// caller's values.
								if( z <= startZ || z >= endZ )
									continue;
							
								
								boolean select = SurgeryOperators.isPointOnSelectedSideOfPlanes(parametricPlanes, x, y, z);
							
								segmentZ = z - startZ;
								segmentX = x - startX;
								segmentOffset = (y - startY)*segment.getXS();
							
								// Each tested voxel is written to exactly one output, and the
								// other array keeps its prior value at that index. Zero voxels go
								// to data_b and mark it valid.
								if( select && data[segmentZ][ segmentOffset + segmentX] > 0 && ((y - startY) < maxY))
								{
									data_a[segmentZ][ segmentOffset + segmentX] = data[segmentZ][ segmentOffset + segmentX];
									data_a_is_valid_ = true;
								}
								else 
								{
									data_b[segmentZ][ segmentOffset + segmentX] = data[segmentZ][ segmentOffset + segmentX];
									data_b_is_valid_ = true;
								}
							}	
						}	
						
					}
				}
			};
			
			threads[t] = splitterThread;
			splitterThread.start();
			
		}
		
		for(Thread thread:threads)
		{
			if(thread != null)
			{
				try
				{
					thread.join();
				} catch (Exception e)
				{
					RxLogWriter.LOG.catching( e );
				}
			
			}
		}
		
		RxLogWriter.LOG.debug("Segment splitting DONE");
		
		// Returns true only when each output received at least one write. If every nonzero voxel
		// is selected, the result is still true whenever some zero voxel went to data_b.
		if( data_a_is_valid_ && data_b_is_valid_ )
			return true;
		else 
			return false;
	}
	
    
    /**
     * Same slab scheme as the parametric path, but it uses the convex polyhedron test and applies
     * no Y limit.
     */
    private boolean splitUsingPlanesOnSpace()
	{	
    	data_a_is_valid_ = false;
    	 data_b_is_valid_ = false;

		final short[][] data = segment.getData();
		final int dataSizeZ = segment.getRootSizeZ();
		final int zPerThread = dataSizeZ/CPUs+1;
		for(int i = 0; i < CPUs; i++)
		{
			  final int newZValue = Math.min( ((i+1)*zPerThread), (dataSizeZ) );
			  zEndCoords[i] = newZValue;
		}
		
		for(int t = 0; t < CPUs; t++)
		{
			final int startZInThisThread = (t == 0) ? 0 : zEndCoords[t-1];
			final int endZInThisThread = zEndCoords[t];
			
			Thread splitterThread = new Thread( "ThreadedVolumeSplitter.splitUsingPlanesOnSpace_" + t )
			{
				public void run() 
				{
					int startX = segment.getSegmentCornerRecursively().x;
					int startY = segment.getSegmentCornerRecursively().y;
					int startZ = segment.getSegmentCornerRecursively().z;

					int endX = startX + segment.getXS();
					int endY = startY + segment.getYS();
					int endZ = startZ + segment.getZS();
					
					int segmentOffset = 0;
					int segmentZ = 0, segmentX = 0; 
					
					for(int z = startZInThisThread; z < endZInThisThread; z++)
					{
						for(int y = startY; y < endY; y++)
						{
							
							for(int x = startX; x < endX; x++)
							{
								if( z <= startZ || z >= endZ )
									continue;

							
								boolean select = SurgeryOperators.isPointInsideConvexPolyhedron(planesOnSpace,new Vector3d(x,y,z));
								segmentZ = z - startZ;
								segmentX = x - startX;
								segmentOffset = (y - startY)*segment.getXS();
							
								// As in the parametric path, unselected and zero voxels are copied
								// into data_b.
								if( select && data[segmentZ][ segmentOffset + segmentX] > 0 ) 
								{
									data_a[segmentZ][ segmentOffset + segmentX] = data[segmentZ][ segmentOffset + segmentX];
									data_a_is_valid_ = true;
								}
								else 
								{
									data_b[segmentZ][ segmentOffset + segmentX] = data[segmentZ][ segmentOffset + segmentX];
									data_b_is_valid_ = true;
								}
							}	
						}	
						
					}
				}
			};
			
			threads[t] = splitterThread;
			splitterThread.start();
			
		}
		
		for(Thread thread:threads)
		{
			if(thread != null)
			{
				try
				{
					thread.join();
				} catch (Exception e)
				{
					RxLogWriter.LOG.catching( e );
				}
			
			}
		}
		
		RxLogWriter.LOG.debug("Segment splitting DONE");
		
		// True only when both outputs were written at least once across all threads.
		if( data_a_is_valid_ && data_b_is_valid_ )
			return true;
		else 
			return false;
	}

}
