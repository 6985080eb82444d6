/*
 * Casts a grid of parallel rays along the insertion direction through the voxel volumes in
 * GuideParams. For each ray it stops at the first voxel marked 4000 in voxelbaf and records the
 * hit voxel, surface point, normal and a gray level in a silhouette image. Past each hit it calls
 * removePoint on the caller's volume until the ray leaves the grid. Rows of the ray grid are split
 * into bands, one task per CPU on a fixed pool, and the method waits for all tasks before filling
 * holes and reducing the silhouette to three gray levels. xsize, ysize, zsize and
 * m_InsertionDirection must be set before the call.
 */
package torrotor.ui;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4f;
import belsatec.implant.ModelChangeListener;
import ralradex.tools.RxLogWriter;

/**
 * 
 * GuideCreation
 * 
 * Surgical guide creation.
 *
 */
public class GuideCreation implements IDrawListener, ModelChangeListener, EventHandler<KeyEvent>
{

/**
 * Ray direction is this vector with its z component negated, so every use of z below flips sign
 * relative to x and y.
 */
Vector3d m_InsertionDirection;
boolean m_ExtractionInUse = false;
/**
 * Voxel grid size; every volume here is indexed as [z][y*xsize+x].
 */
int xsize,ysize,zsize;
/**
 * Multiplies the hole size given to the first labeling pass, which becomes (int)(1000*gen_scale).
 */
double gen_scale = 1.0;

/**
 * Created on first use with params.cpus threads and kept, so later calls reuse that first pool
 * size.
 */
ExecutorService m_ThreadPool;

/**
 * Counters updated by the worker tasks and never reset here, so they add up across calls: points
 * counts hits stored in hit_points, nosurf hits with no surface vector, goodnorms and badnorms
 * whether a normal could be built.
 */
int points = 0;
int nosurf = 0;
int badnorms = 0;
int goodnorms = 0;

double error=0;


/**
 * Needs params.voxelbaf, voxelba and vec_vol filled and cpus above zero, plus voxelba_ext when
 * m_ExtractionInUse is set; all results are written into params.
 */
private void removeOccludedMaterialbyCastingRaysFromInsertionDirection(GuideParams params, short[][] volumeToRemoveFrom)

{
	// First we rotate the axes to the insertion direction

	params.unit_x = m_InsertionDirection.x;
	params.unit_y = m_InsertionDirection.y;
	params.unit_z = -m_InsertionDirection.z;

	Vector3d unit = new Vector3d(params.unit_x,params.unit_y,params.unit_z); // Defines the ray direction
	// The ray direction must not be parallel to rand, otherwise cross1 has zero length and cannot
	// be normalized into a valid axis.
	Vector3d rand = new Vector3d(1,0,-1); // An arbitrary vector used to build the base axes

	// The final ray tracing base axes for x and y directions
	Vector3d cross1 = new Vector3d();
	// cross1 and cross2 are unit vectors perpendicular to the ray and to each other; together they
	// span the plane rays start from.
	cross1.cross(unit,rand);
	cross1.normalize();

	Vector3d cross2 = new Vector3d();
	cross2.cross(unit,cross1);
	cross2.normalize();

	Vector3d cross3 = new Vector3d(cross1);cross3.scale(-1.0);
	Vector3d cross4 = new Vector3d(cross2);cross4.scale(-1.0);

	RxLogWriter.LOG.debug("UNIT:"+unit);
	RxLogWriter.LOG.debug("CROSS1:"+cross1);
	RxLogWriter.LOG.debug("CROSS2:"+cross2);

    // find enough much outside bounding box dimensions of the object in order to start ray tracing from that point  

	Vector3d centroid = new Vector3d(xsize/2,ysize/2,zsize/2);
	double centroid_length = centroid.length();
    
	Vector3d startpoint = new Vector3d(centroid); 
	// Stepping back by centroid_length along the ray puts the start plane outside the volume
	// whatever the direction.
	startpoint.x -= m_InsertionDirection.x*centroid_length;
	startpoint.y -= m_InsertionDirection.y*centroid_length;
	startpoint.z += m_InsertionDirection.z*centroid_length; // + is correct!
	    		 	    
	// Shifts the plane corner by half the size plus a 50-voxel border along each plane axis; ysize
	// pairs with cross1 (rows) and xsize with cross2 (columns).
	startpoint.x -= (ysize/2+50)*cross1.x;
	startpoint.x -= (xsize/2+50)*cross2.x; // Add border
	startpoint.y -= (ysize/2+50)*cross1.y;
	startpoint.y -= (xsize/2+50)*cross2.y; // Add border
	startpoint.z -= (ysize/2+50)*cross1.z;
	startpoint.z -= (xsize/2+50)*cross2.z; // Add border
	    		 	    
	      		 	    
	// Plane positions run over xsize+100 at 0.5 steps, giving 2*xsize+200 samples; for xsize 400
	// that is 1000 columns, hit_x from 0 to 999.
	params.trace_x = xsize*2+200; // This is higher resolution than original voxel data
	params.trace_y = ysize*2+200; // This is higher resolution than original voxel data
	params.hit_points = new Point3i[params.trace_y][params.trace_x]; 
	params.hit_pointsF = new Point3i[params.trace_y][params.trace_x];
	params.hit_pointsD = new Point3d[params.trace_y][params.trace_x];
	params.hit_pointsD_onExtractionArea = new boolean[params.trace_y][params.trace_x];
	params.hit_normals = new Vector3d[params.trace_y][params.trace_x];
	params.dont_go_here = new byte[zsize][xsize*ysize];
	params.silhouette_i = new BufferedImage(params.trace_x,params.trace_y,BufferedImage.TYPE_BYTE_GRAY);	                                    
	// silhouette is the image's own backing array, so every write to it shows up in silhouette_i.
	params.silhouette = ((DataBufferByte) params.silhouette_i.getRaster().getDataBuffer()).getData();	                                       
	// Number of steps each ray took before its hit; 0 is left for rays without a hit.
	double[][] ray_steps = new double[params.trace_y][params.trace_x];	                                    
	
	//Multithreaded speed up by:
	if (m_ThreadPool==null)
		m_ThreadPool = Executors.newFixedThreadPool(params.cpus);
	
	Future<?>[] myFutures = new Future[params.cpus];
	// Example: ysize 400 and 4 CPUs give ystep 125 and bands 0-125, 125-250, 250-375 and 375-500;
	// the last band always ends at ysize+100 to pick up any remainder of the integer division.
	params.ystep = (ysize+100)/params.cpus;
	
	for (int t=0;t<params.cpus;t++)
	{
		final double starty = t*params.ystep;
		final double stopy = (t==(params.cpus-1) ? ysize+100 : ((t+1)*params.ystep));
		
		Runnable exec = new Runnable()
		{
			public void run()
			{
				try
				{
					// y_plane moves by 0.5 from starty, so hit_y equals 2*y_plane and bands fill
					// disjoint rows of the shared arrays.
					int hit_y = (int) (starty*2);
			    	for (double y_plane=starty;y_plane<stopy;y_plane+=0.5)
					{
					    // At this block we have new plane to be traced
				    	int hit_x = 0;
					    for (double x_plane=0;x_plane<xsize+100;x_plane+=0.5)
					    {
					    	double x = startpoint.x + y_plane*cross1.x + x_plane*cross2.x; 
					    	double y = startpoint.y + y_plane*cross1.y + x_plane*cross2.y;
					    	double z = startpoint.z + y_plane*cross1.z + x_plane*cross2.z;
					    	
					    	boolean guide_found = false;
					    	Point3d guide_pos = null;
								
					    	// Each step adds (unit_x, unit_y, unit_z); 2*centroid_length steps
					    	// take the ray from the start plane through the far side.
					    	for (int ray_step=0;ray_step<centroid_length*2;ray_step++)
					    	{
								  // Adding 0.5 before the int cast rounds to the nearest voxel for
								  // non-negative coordinates.
								  int iz=(int) (z+0.5);
								  int iy=(int) (y+0.5);
								  int ix=(int) (x+0.5);
								
								  // The one-voxel margin keeps the ±1 neighbour reads below inside
								  // the arrays.
								  if (iz >= 1 && iz < (zsize-1) && iy >= 1 && iy < (ysize-1) && ix >= 1 && ix < (xsize-1))
								  {
  								  int v=params.voxelbaf[iz][iy*xsize+ix];
								  
  								  // Unsigned gray 128 marks a plain hit; hit_pointsF takes every
  								  // hit, hit_points only those kept by the test below.
  								  if (v==4000)
								  {
									params.silhouette[hit_y*params.trace_x+hit_x]= (byte) -128;
										
									params.hit_pointsF[hit_y][hit_x]=new Point3i(ix,iy,iz);
									
									boolean copy = true;
									boolean extract = false;

									int v2000= params.voxelba[iz][iy*xsize+ix];
									int v20m0= params.voxelba[iz][(iy-1)*xsize+ix];
									int v20p0= params.voxelba[iz][(iy+1)*xsize+ix];
									int v200m= params.voxelba[iz][iy*xsize+(ix-1)];
									int v200p= params.voxelba[iz][iy*xsize+(ix+1)];

									int v2m00= params.voxelba[iz-1][iy*xsize+ix];
									int v2mm0= params.voxelba[iz-1][(iy-1)*xsize+ix];
									int v2mp0= params.voxelba[iz-1][(iy+1)*xsize+ix];
									int v2m0m= params.voxelba[iz-1][iy*xsize+(ix-1)];
									int v2m0p= params.voxelba[iz-1][iy*xsize+(ix+1)];

									int v2p00= params.voxelba[iz+1][iy*xsize+ix];
									int v2pm0= params.voxelba[iz+1][(iy-1)*xsize+ix];
									int v2pp0= params.voxelba[iz+1][(iy+1)*xsize+ix];
									int v2p0m= params.voxelba[iz+1][iy*xsize+(ix-1)];
									int v2p0p= params.voxelba[iz+1][iy*xsize+(ix+1)];
										
										
									// Checks a 15-voxel cross (centre and four in-plane neighbours
									// on this slice and the slices above and below) in voxelba;
									// with no 4000 there the pixel becomes 255 and the hit stays
									// out of hit_points.
									if (v2000==4000 || 
										v20m0==4000 || 
										v20p0==4000 || 
										v200m==4000 || 
										v200p==4000 || 
										v2m00==4000 || 
										v2mm0==4000 || 
										v2mp0==4000 || 
										v2m0m==4000 || 
										v2m0p==4000 || 
										v2p00==4000 || 
										v2pm0==4000 || 
										v2pp0==4000 || 
										v2p0m==4000 || 
										v2p0p==4000) 
										{
											//OK
										}										
									else
									{										
											params.silhouette[hit_y*params.trace_x+hit_x]= (byte) -1;											
											copy = false;
									}
															        
										
									// Same cross test on voxelba_ext; a match sets 192 and
									// extract, overriding either earlier gray level but not the
									// copy decision.
									if (m_ExtractionInUse) // Extraction field occlusion also
									{
										 v2000= params.voxelba_ext[iz][iy*xsize+ix];
										 v20m0= params.voxelba_ext[iz][(iy-1)*xsize+ix];
										 v20p0= params.voxelba_ext[iz][(iy+1)*xsize+ix];
										 v200m= params.voxelba_ext[iz][iy*xsize+(ix-1)];
										 v200p= params.voxelba_ext[iz][iy*xsize+(ix+1)];
	
										 v2m00= params.voxelba_ext[iz-1][iy*xsize+ix];
										 v2mm0= params.voxelba_ext[iz-1][(iy-1)*xsize+ix];
										 v2mp0= params.voxelba_ext[iz-1][(iy+1)*xsize+ix];
										 v2m0m= params.voxelba_ext[iz-1][iy*xsize+(ix-1)];
										 v2m0p= params.voxelba_ext[iz-1][iy*xsize+(ix+1)];
	
										 v2p00= params.voxelba_ext[iz+1][iy*xsize+ix];
										 v2pm0= params.voxelba_ext[iz+1][(iy-1)*xsize+ix];
										 v2pp0= params.voxelba_ext[iz+1][(iy+1)*xsize+ix];
										 v2p0m= params.voxelba_ext[iz+1][iy*xsize+(ix-1)];
										 v2p0p= params.voxelba_ext[iz+1][iy*xsize+(ix+1)];
											
											
										if (v2000==4000 || 
											v20m0==4000 || 
											v20p0==4000 || 
											v200m==4000 || 
											v200p==4000 || 
											v2m00==4000 || 
											v2mm0==4000 || 
											v2mp0==4000 || 
											v2m0m==4000 || 
											v2m0p==4000 || 
											v2p00==4000 || 
											v2pm0==4000 || 
											v2pp0==4000 || 
											v2p0m==4000 || 
											v2p0p==4000) 
											{
												//OK. On top of guide is extraction area..
												extract = true;
												params.silhouette[hit_y*params.trace_x+hit_x]= (byte) -64;
											}
																    		  
										int v2=params.voxelba_ext[iz][iy*xsize+ix];
									}
										

	
									
									if (copy)
									{
										points++;
										params.hit_points[hit_y][hit_x]=new Point3i(ix,iy,iz);
									}
									
									
		    					  	// Depth is stored as the step count, later used for hole
		    					  	// filling and the depth scaling.
		    					  	ray_steps[hit_y][hit_x] = (double) ray_step;
									
		    					  	// Search for the surface to get the right depth
									Vector4f surface = null;
									try
									{																				
										// Without a surface vector at the hit, tries voxels one
										// step back, one forward and two forward along the ray; an
										// index out of range throws and leaves surface as it was
										// at that moment.
										surface = params.vec_vol[iz][iy*xsize+ix];
										if (surface == null)
										{
											// Try if we had sub pixel hit, find it's neibour	    									 
													iz=(int) (z-params.unit_z+0.5);
													iy=(int) (y-params.unit_y+0.5);
													ix=(int) (x-params.unit_x+0.5);
													surface = params.vec_vol[iz][iy*xsize+ix];
											if (surface == null)
											{
												iz=(int) (z+params.unit_z+0.5);
												iy=(int) (y+params.unit_y+0.5);
												ix=(int) (x+params.unit_x+0.5);
												surface = params.vec_vol[iz][iy*xsize+ix];
												if (surface == null)
												{
													iz=(int) (z+2*params.unit_z+0.5);
													iy=(int) (y+2*params.unit_y+0.5);
													ix=(int) (x+2*params.unit_x+0.5);
													surface = params.vec_vol[iz][iy*xsize+ix];
													if (surface == null)
													{
														iz=(int) (z-2*params.unit_z+0.5);
														iy=(int) (y-2*params.unit_y+0.5);
														ix=(int) (x-2*params.unit_x+0.5);
													}
													surface = params.vec_vol[iz][iy*xsize+ix];
												}
											}
										}
									}	
									catch (Exception ee)
									{
									}
									// When a surface vector exists, its x, y, z replace the ray
									// position as the stored point; otherwise the ray sample
									// position is stored.
									if (surface != null)
									{
										double sx = startpoint.x + y_plane*cross1.x + x_plane*cross2.x; // original depth buffer tracking coordinates
										double sy = startpoint.y + y_plane*cross1.y + x_plane*cross2.y;
										double sz = startpoint.z + y_plane*cross1.z + x_plane*cross2.z;
										  
										// Search for a perpendicular point to the ray line
										Vector3d ray = new Vector3d(params.unit_x,params.unit_y,params.unit_z);
										Vector3d csur = new Vector3d(sx-surface.x, sy-surface.y, sz-surface.z); // dif	    									
										double proj = ray.dot(csur);
										ray.scale(proj);
										double rx = -ray.x + sx;
										double ry = -ray.y + sy;
										double rz = -ray.z + sz;		    									
										x = rx;
										y = ry;
										z = rz;

										x = surface.x;
										y = surface.y;
										z = surface.z;
										  
									}
									else					
									{nosurf++;
									}

									params.hit_pointsD[hit_y][hit_x] = new Point3d(x,y,z);
									// OR keeps a true flag once set.
									params.hit_pointsD_onExtractionArea[hit_y][hit_x] |= extract;
									// Lets compute normal vector
									double norm_x = x-3*params.unit_x; // Go little past the surface point
									double norm_y = y-3*params.unit_y;
									double norm_z = z-3*params.unit_z;

									iz=(int) (norm_z+0.5);
									iy=(int) (norm_y+0.5);
									ix=(int) (norm_x+0.5);
										
									try
									{
										Vector3d normal;
										int diffz = -999999;
										int diffy = -999999;
										int diffx = -999999;
										// Builds each axis gradient from voxelbaf at ±2 and ±1,
										// falling back to ±1 alone; any sample equal to 4000 rules
										// that form out. Example z: +2=10, +1=8, -1=4, -2=2 gives
										// diffz=(10+8)-(4+2)=12.
										int vzppy00x00= (int) params.voxelbaf[iz+2][iy*xsize+ix];
										int vzp0y00x00= (int) params.voxelbaf[iz+1][iy*xsize+ix];
										int vzmmy00x00= (int) params.voxelbaf[iz-2][iy*xsize+ix];
										int vzm0y00x00= (int) params.voxelbaf[iz-1][iy*xsize+ix];
											
										int vz00yppx00= (int) params.voxelbaf[iz][(iy+2)*xsize+ix];
										int vz00yp0x00= (int) params.voxelbaf[iz][(iy+1)*xsize+ix];
										int vz00ymmx00= (int) params.voxelbaf[iz][(iy-2)*xsize+ix];
										int vz00ym0x00= (int) params.voxelbaf[iz][(iy-1)*xsize+ix];
											
										int vz00y00xpp= (int) params.voxelbaf[iz][iy*xsize+(ix+2)];
										int vz00y00xp0= (int) params.voxelbaf[iz][iy*xsize+(ix+1)];
										int vz00y00xmm= (int) params.voxelbaf[iz][iy*xsize+(ix-2)];
										int vz00y00xm0= (int) params.voxelbaf[iz][iy*xsize+(ix-1)];

										if ( vzppy00x00!=4000 &&vzp0y00x00!=4000 && vzmmy00x00!=4000 && vzm0y00x00!=4000)
											diffz = (int) ( (vzppy00x00 + vzp0y00x00 - (vzmmy00x00 + vzm0y00x00))  );
										else
										if (vzp0y00x00!=4000 && vzm0y00x00 !=4000)
											diffz = (int) ( (vzp0y00x00 - vzm0y00x00)  );
										
										if ( vz00yppx00!=4000 && vz00yp0x00!=4000 && vz00ymmx00!=4000 && vz00ym0x00!=4000)
											diffy = (int) ( (vz00yppx00 + vz00yp0x00 - (vz00ymmx00 + vz00ym0x00)) );
										else
										if (vz00yp0x00!=4000 && vz00ym0x00 !=4000)
											diffy = (int) ( (vz00yp0x00 - vz00ym0x00) );

										if ( vz00y00xpp!=4000 && vz00y00xp0!=4000 && vz00y00xmm!=4000 && vz00y00xm0!=4000)
											diffx = (int) ( (vz00y00xpp + vz00y00xp0 - (vz00y00xmm + vz00y00xm0)) );
										else
										if (vz00y00xp0!=4000 && vz00y00xm0 !=4000)
											diffx = (int) ( (vz00y00xp0 - vz00y00xm0) );
											
											
										// -999999 marks an axis with no gradient; a normal is
										// stored only when all three axes have one, and it points
										// toward higher voxelbaf values.
										if (diffx!=-999999 && diffy!=-999999 && diffz!=-999999)
										{
											normal = new Vector3d(diffx,diffy,diffz);
											normal.normalize();
											params.hit_normals[hit_y][hit_x] = normal;
											goodnorms++;
										}
										else
										{
											badnorms++;
										}
									  }
									  catch (Exception ex)
									  {
									  }

									  //Sub-pixel casting to fill nasty staircase what came from other axis
									  x += params.unit_x;
									  y += params.unit_y;
									  z += params.unit_z;
									  iz=(int) (z+0.5); // We will get new surface layer this way
									  iy=(int) (y+0.5);
									  ix=(int) (x+0.5);
									  if (iz >= 1 && iz < (zsize-1) && iy >= 1 && iy < (ysize-1) &&  ix >= 1 && ix < (xsize-1))
									  {
										do
										{
											params.dont_go_here[iz][iy*xsize+ix]=2;
											x += params.unit_x/2;
											y += params.unit_y/2;
											z += params.unit_z/2;
											// Remove also subpixel
											removePoint(x, y, z, volumeToRemoveFrom,0.5);
												
											iz=(int) (z+0.5); // We will get new surface layer this way
											iy=(int) (y+0.5);
											ix=(int) (x+0.5);
										} while (iz >= 1 && iz < (zsize-1) && iy >= 1 && iy < (ysize-1) &&  ix >= 1 && ix < (xsize-1));
									  }
										  
									  // One hit per ray: leaving the step loop skips the advance
									  // below.
									  break; // finished with this ray	
								  }
								  }
									
								  z += params.unit_z;
								  y += params.unit_y;
								  x += params.unit_x;
									
							  }// for ray_step
							  
						  // Columns advance for every sample, hit or not, keeping hit_x aligned
						  // with x_plane.
						  hit_x++;
					    }// for x plane
					    hit_y++;
				   }	// for y_plane
				}	 
				catch (Exception ex)
				{
					RxLogWriter.LOG.error(ex);
				}		
				
			}};
			
			myFutures[t]=m_ThreadPool.submit(exec);

	}
	
	// Blocks until every band is done; exceptions from get are dropped here, and each task logs
	// its own.
	for (int t=0;t<params.cpus;t++)
	{
			try
			{
				myFutures[t].get();
			}
			catch (Exception e)
			{
			}
	}

			
	//Get fill the depth?
	double[][] ray_steps2 = new double[params.trace_y][params.trace_x];
			
	// The labeling pass runs on a copy (threshold 1, hole size 1000*gen_scale, holes filled,
	// badmark 111); pixels where the copy now differs from silhouette are treated as holes to
	// interpolate.
	byte[] filled_version = new byte[params.silhouette.length];
	System.arraycopy(params.silhouette,0,filled_version,0,params.silhouette.length);
			
	// Get internal holes
	start2DLabeling(params.trace_y,params.trace_x,filled_version,1,(int)(1000*gen_scale),true,0,111);

	int changes = 0;
	int interps = 0;
			
	// sqrt(32) is the distance to a (±4,±4) corner, so weight is 1 there and about 5.66 for a
	// direct neighbour at distance 1.
	double maxdistance = Math.sqrt(32);
	for (int y=0;y<params.trace_y;y++)
	{
		for (int x=0;x<params.trace_x;x++)
		{
			int off = y*params.trace_x+x;
			ray_steps2[y][x]=ray_steps[y][x];
			if (filled_version[off] != params.silhouette[off])
			{
				changes++;
				// We should interpolate the depth and normal
				// At first we build the voxel positions
						
				double ax=0,ay=0,az=0,nx=0,ny=0,nz=0;
				double cc=0,nc=0,rs=0,rc=0;
				int sc=0,dc=0,ec=0;
						
				// 9x9 window around the hole, clipped to the grid and skipping the centre.
				for (int yy=y-4;yy<=y+4;yy++)
				{
					if (yy < 0 || yy >= params.trace_y) continue;
					for (int xx=x-4;xx<=x+4;xx++)
					{
						if ( (xx < 0 || xx >= params.trace_x)  )
							continue;
						
						if (xx == x && yy == y) continue;
						
						double distance = Math.sqrt((xx-x)*(xx-x)+
								  (yy-y)*(yy-y));
						
						double weight = 1+((double)(maxdistance-distance));
						 
						// Position averages use neighbours with a stored point; normals are
						// weighted separately by nc; sc, dc and ec count neighbours at 255, 128
						// and 192 without weights.
						if (params.hit_pointsD[yy][xx] != null)
						{
							ax += params.hit_pointsD[yy][xx].x * weight;
							ay += params.hit_pointsD[yy][xx].y * weight;
							az += params.hit_pointsD[yy][xx].z * weight;
							if (params.hit_normals[yy][xx] != null)
							{            		  		  	
								nx += params.hit_normals[yy][xx].x * weight;
								ny += params.hit_normals[yy][xx].y * weight;
								nz += params.hit_normals[yy][xx].z * weight;
								nc += 1*weight;
							}
							cc+=1 * weight; 
							
							if ((params.silhouette[yy*params.trace_x+xx]&0xFF)==255)
								sc++;
							
							if ((params.silhouette[yy*params.trace_x+xx]&0xFF)==128)
								dc++;
							
							if ((params.silhouette[yy*params.trace_x+xx]&0xFF)==192)
								ec++;
							
							
						}
						if (ray_steps[yy][xx] > 0)
						{
							rs += ray_steps[yy][xx] * weight;
							rc += 1 * weight;
						}
					}	
				}
						
				// Depth is interpolated only where the ray itself recorded no step.
				if (ray_steps[y][x] == 0 && rc > 0) // Fill in a missing ray step
					ray_steps2[y][x] = rs / rc;
						
				if (cc > 0)
				{
					ax /= cc;
					ay /= cc;
					az /= cc;
					params.hit_pointsD[y][x] = new Point3d(ax,ay,az);
				}
				if (nc > 0)
				{
					nx /= nc;
					ny /= nc;
					nz /= nc;
					params.hit_normals[y][x] = new Vector3d(nx,ny,nz);
					params.hit_normals[y][x].normalize(); 
				}
				
				int iz=(int) (az+0.5);
				int iy=(int) (ay+0.5);
				int ix=(int) (ax+0.5);
					
				// Strict majority of the three vote counts picks which hit arrays get the
				// interpolated voxel; a tie assigns none.
				if (sc > dc && sc > ec)
					params.hit_pointsF[y][x] = new Point3i(ix,iy,iz);
						
				if (dc > sc && dc > ec)
					params.hit_points[y][x] = new Point3i(ix,iy,iz);
						
				if (ec > sc && ec > dc)
				{
					params.hit_pointsF[y][x] = new Point3i(ix,iy,iz);
					params.hit_points[y][x] = new Point3i(ix,iy,iz);
					params.hit_pointsD_onExtractionArea[y][x] |= true;
					params.silhouette[off] = (byte) -64;
				}
						
				interps++;
				// A labeled value of 128, 192 or 255 replaces the pixel's gray level; other values
				// leave what was set above.
				if ((filled_version[off]&0xFF) == 128)
					params.silhouette[off] = (byte) -128;
				if ((filled_version[off]&0xFF) == 192)
					params.silhouette[off] = (byte) -64;
					if ((filled_version[off]&0xFF) == 255)
						params.silhouette[off] = (byte) -1; // Is this one ever?  
			}
		}	
	}
	// Saves the level-coded silhouette before the depth scaling overwrites it.
	byte[] backup = new byte[params.silhouette.length];
	System.arraycopy(params.silhouette,0,backup,0,params.silhouette.length);
				    	

//Filter the depthfield
	double minstep=999999,maxstep=0;
			
	// Finds the nonzero depth range, skipping a 2-pixel border.
	for (int y=2;y<params.trace_y-2;y++)
			{
				for (int x=2;x<params.trace_x-2;x++)
				{
					if (ray_steps2[y][x] != 0)
					{
						if (ray_steps2[y][x] > maxstep)
							maxstep = ray_steps2[y][x];
						
						if (ray_steps2[y][x] < minstep)
								minstep = ray_steps2[y][x];
					}				
				}
			}
			
			double scale;
			scale = (maxstep-minstep) / 255.;
			// Scale the depth field to bytes
			for (int y=2;y<params.trace_y-2;y++)
			{
				for (int x=2;x<params.trace_x-2;x++)
				{
					if (ray_steps2[y][x] != 0)
					{
						int off = y*params.trace_x+x;		
						double scaled = ((ray_steps2[y][x]-(double)minstep)*scale*1);	
						params.silhouette[off] = (byte) scaled;
					}
				}		
			}
			

			/**
	         * void start2DLabeling(int sh, int sw, byte image[], int threshold, int holesize, boolean fillHoles, int keepOnlyMax, int badmark)
	         */
			start2DLabeling(params.trace_y,params.trace_x,params.silhouette,50,100,true,0, 0);
			
			// Puts back the level-coded silhouette saved before depth scaling.
			System.arraycopy(backup,0,params.silhouette,0,params.silhouette.length);
			
			
			// Lowpass filter for holes?
			
			
			byte[] filled_version2 = new byte[filled_version.length];
			// Keeps the mask before smoothing, so only its nonzero pixels get a category below.
			System.arraycopy(filled_version,0,filled_version2,0,filled_version.length);
			
			//Smooth more?
			for (int y=0;y<params.trace_y;y++)
			{
				for (int x=0;x<params.trace_x;x++)
				{
					 // Each masked pixel becomes the integer mean of the nonzero silhouette bytes
					 // in its 9x9 window. Bytes are signed (128 is -128, 192 is -64, 255 is -1):
					 // 40 pixels at -1 and 41 at -128 sum to -5288, /81 truncates to -65, unsigned
					 // 191.
					 int off=y*params.trace_x+x;
					 int ave = 0;
					 int avec = 0;
					 if (filled_version[off] != 0)
					 {
					 	 for (int yy=y-4;yy<=y+4;yy++)
						 {
						    if (yy < 0 || yy >= params.trace_y) continue;
							   for (int xx=x-4;xx<=x+4;xx++)
							   {
							 	  if (xx < 0 || xx >= params.trace_x) continue;
							 	  if (params.silhouette[yy*params.trace_x+xx] != 0)
							 	  {
							 	  	ave+=params.silhouette[yy*params.trace_x+xx];
									avec++;	
								  }
							   }
						 }
						 ave/=avec;
						 
						 filled_version[off]= (byte) ave; 
					 }
				}
			}
			
			
			//Basic masking should be OK now
			
			System.arraycopy(filled_version,0,params.silhouette,0,filled_version.length);
			
			
			//Divide color to three categories
			for (int y=0;y<params.trace_y;y++)
			{
				for (int x=0;x<params.trace_x;x++)
				{
					int off=y*params.trace_x+x;
					// Unsigned mean above 223 becomes 255, above 160 becomes 192, else 128; the
					// 191 from the example becomes 192.
					if (filled_version2[off]!=0)
					{
						// We divide it to three intervals, and then we will set it between -1,-64,-128 colors
						int v = filled_version[off]&0xFF;
						
						if (v > 223) // Nearest
							filled_version[off]=(byte) -1;
						else
						if (v > 160) // In the middle
							filled_version[off]=(byte) -64;
						else // in the negative side
							filled_version[off]=(byte) -128;
					}
				}
			}
			
			// Final silhouette holds 0 outside the mask and only the three gray levels inside it.
			System.arraycopy(filled_version,0,params.silhouette,0,filled_version.length);

}// removeOccludedMaterialbyCastingRaysFromInsertionDirection

}
