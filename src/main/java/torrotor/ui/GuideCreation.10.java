/*
 * Builds a voxel guide from scan hit points held in a shared GuideParams.
 * smoothAndFillIOScanSilhuette marks pixels in the silhouette and fills gaps in params.hit_points
 * from hit_pointsF, writing debug PNGs as it goes. ensureCorrectGuideThickness walks the hit grid
 * along rows and then columns on a thread pool, adding balls into the voxelii/voxelcc accumulators
 * wherever voxelb is thin, then turns those accumulators into weighted densities in voxelb. The
 * two removeMaterial methods march from each hit along unit_x/y/z, calling removePoint on a
 * volume. clearCubeBoundaryAndBlurResult zeroes voxelb's border and resamples it into params.data,
 * using the fields xsize/ysize/zsize, gen_scale, min* and m_*OB.
 */
package torrotor.ui;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;
import belsatec.implant.ModelChangeListener;
import torrotor.renderer.RendererPanelRT;
import ralradex.tools.ProcessTools;
import ralradex.tools.RxLogWriter;

public class GuideCreation implements IDrawListener, ModelChangeListener, EventHandler<KeyEvent>
{
	/**
	 * Renderer whose ray-tracing panel is used only by finalizeVoxelGuide in this code.
	 */
	RendererPanelRT m_RendererPanel;
	/**
	 * When this is null or selected, clearCubeBoundaryAndBlurResult averages a 3x3x3 window for
	 * each sample; otherwise it copies single voxels.
	 */
	JCheckBox blurGuide;

	/**
	 * Dimensions of the working voxel arrays; every voxel array here is indexed as [z][y*xsize+x].
	 */
	int xsize,ysize,zsize;
	/**
	 * Step of the working volume when resampling into params.data, and scale of the labeling size
	 * argument; at 1.0 each working voxel maps to one data voxel.
	 */
	double gen_scale=1.0;
	ExecutorService m_ThreadPool;
	/**
	 * Working-volume origin in data coordinates, added before dividing by gen_scale in
	 * clearCubeBoundaryAndBlurResult.
	 */
	float minx=1e9f,miny=1e9f,minz=1e9f;

	// calculated offsets
    float m_XOB=0,m_YOB=0,m_ZOB=0;

	/**
	 * Always returns false; params is not read.
	 */
	private boolean TESTCODE_showIntermediateResult(GuideParams params)
	{
		return false;
	}

	/**
	 * Counts samples walked along segments by all threads of ensureCorrectGuideThickness; it is
	 * never reset here.
	 */
	int points2=0;
	/**
	 * Per-pass counts of samples that needed a ball and samples that were already thick enough;
	 * they are reset at the start of each pass and written to the debug log.
	 */
	int balls=0,goods=0;
	private void smoothAndFillIOScanSilhuette(GuideParams params)
	{

        {
	    	// For each nonzero silhouette pixel this holds the mean of its nonzero neighbours in a
	    	// 5x5 window; zero pixels get 0.
	    	byte []blur_debug=new byte[params.silhouette.length];
	    	//Smooth
	    	for(int y=0;y<params.trace_y;y++)
	    	for(int x=0;x<params.trace_x;x++)
	    	{
	    		int a=0;
	    		int ac=0;
	       		int v=params.silhouette[y*params.trace_x+x]&255;
	       		// Averaging only nonzero neighbours keeps background from pulling the mean down:
	       		// neighbours 255, 255 and 64 give 574/3 = 191.
	       		if(v>0)
	       		{
		    		for(int yy=y-2;yy<=y+2;yy++)
		        	for(int xx=x-2;xx<=x+2;xx++)
		        	{
		        		if(yy<0 || xx<0 || yy>=params.trace_y || xx>=params.trace_x) continue;
		           		int cv=params.silhouette[yy*params.trace_x+xx]&0xff;
		           		if(cv>0)
		           		{
			           		a+=cv;
			           		ac++;
		           		}
		        	}
		    		if(ac>0)
		    			a/=ac;
	       		}
	       		blur_debug[y*params.trace_x+x]=(byte)a;
	    	}

	    	for(int x=0;x<params.silhouette.length;x++)
	    	{
	    		// Pixels whose mean falls in [128,255) are marked 0xc0, so 191 is marked, while a
	    		// pixel with only 255 neighbours stays unmarked.
	    		if((blur_debug[x]&0xff)>=128 && (blur_debug[x]&0xff)<255)
	    		{
		    		params.silhouette[x]=(byte)0xc0;
	    		}
	    	}

			try
			{
		    	// Writes params.silhouette_i to tuubi2.png in the working directory; an I/O
		    	// failure is only logged.
		    	ImageIO.write(params.silhouette_i, "png", new File("tuubi2.png"));
			} catch (IOException e)
			{
				RxLogWriter.LOG.catching(e);
			}
        }

        {
			// The size argument scales with gen_scale: 1000 at 1.0, 500 at 0.5.
			start2DLabeling(params.trace_y, params.trace_x, params.silhouette,1,(int)(1000*gen_scale),true,4,0);
			try
			{
		    	ImageIO.write(params.silhouette_i, "png", new File("tuubi3.png"));
			} catch (IOException e)
			{
				RxLogWriter.LOG.catching(e);
			}

			//holes
	    	BufferedImage dholes=new BufferedImage(params.trace_x,  params.trace_y,  BufferedImage.TYPE_BYTE_GRAY);
	    	// The byte array is the image's own raster, so writing dholesb changes what ImageIO
	    	// writes; 255 marks a hit and 0 a hole.
	    	byte []dholesb=((DataBufferByte)dholes.getRaster().getDataBuffer()).getData();
    		for(int yy=0;yy<params.trace_y;yy++)
        	for(int xx=0;xx<params.trace_x;xx++)
        	{
        		if(params.hit_pointsD[yy][xx]==null)
        			dholesb[yy*params.trace_x+xx]=(byte)0;
        		else
        			dholesb[yy*params.trace_x+xx]=(byte)255;
        	}
			try
			{
		    	ImageIO.write(dholes, "png", new File("tuubi4.png"));
			} catch (IOException e)
			{
				RxLogWriter.LOG.catching(e);
			}

			int fillers=0,fillers2=0,fillers3=0;
    		for(int yy=0;yy<params.trace_y;yy++)
        	for(int xx=0;xx<params.trace_x;xx++)
        	{
        		int v=params.silhouette[yy*params.trace_x+xx]&255;
        		// A hole is filled only where the pixel was marked 0xc0, hit_points is empty and
        		// hit_pointsF has a point; the same Point3i object is then shared by both grids.
        		if(v==0xc0  && params.hit_points[yy][xx]==null && params.hit_pointsF[yy][xx]!=null)
        		{
        			fillers++;
        			params.hit_points[yy][xx]=params.hit_pointsF[yy][xx];
        		}
        	}
        	RxLogWriter.LOG.debug("filled holes:"+fillers+":"+fillers2+":"+fillers3);

			//holes
    		for(int yy=0;yy<params.trace_y;yy++)
        	for(int xx=0;xx<params.trace_x;xx++)
        	{
        		// The same image is redrawn from hit_points after filling, so tuubi5.png shows the
        		// holes that remain.
        		if(params.hit_points[yy][xx]==null)
        			dholesb[yy*params.trace_x+xx]=(byte)0;
        		else
        			dholesb[yy*params.trace_x+xx]=(byte)255;
        	}
			try
			{
		    	ImageIO.write(dholes, "png", new File("tuubi5.png"));
			} catch (IOException e)
			{
				RxLogWriter.LOG.catching(e);
			}
        }
	}

	private void ensureCorrectGuideThickness(final GuideParams params)
	{

        {
        	RxLogWriter.LOG.debug("Filling gaps");
			// One future per worker; each pass waits on all of them before the next pass starts.
			Future<?> [] myFutures=new Future[params.cpus];
        	for(int loop=0;loop<2;loop++)
        	{
            	balls=0;goods=0;
            	// Pass 0 walks along rows of hit_points (row kk, column jj) and pass 1 walks down
            	// columns. Stopping 10 cells before the end keeps the lookahead indices k+10 and
            	// j+10 in range.
            	int kkmax=loop==0 ? params.trace_y : params.trace_x;
            	final int jjmax=loop==0 ? params.trace_x : params.trace_y;
        		// Lines are split evenly across threads and the last thread takes the remainder:
        		// kkmax 410 with 4 cpus gives ystep 100 and ranges 0-99 through 300-399.
        		params.ystep=(kkmax-10)/params.cpus;
        		for(int t=0;t<params.cpus;t++)
        		{
        			final int starty=t*params.ystep;
        			final int stopy=(t==params.cpus-1)?(kkmax-10):(t+1)*params.ystep;
        			final int tloop=loop;
        			Runnable exec=new Runnable()
        			{
        				public void run()
        				{
                           	Point3i prev=null;
                           	Vector3d prev_n=null;
                           	for(int kk=starty;kk<stopy;kk++)
                           	{
                           		Vector3d prev_norm=null;
                           		// Counts consecutive hits on the current line. Work starts only at
                           		// the tenth hit after a gap, so the cells one and two behind are
                           		// then hits and inside the grid.
                           		int first_hits=0;
                           		for(int jj=0;jj<jjmax-10;jj++)
                           		{
	    			        		int j=jj,k=kk;
	    			        		if(tloop==0)
	    			        		{
	    			        			j=kk;k=jj;
	    			        		}
                           			if(params.hit_points[j][k]!=null)
                           			{
                           				first_hits++;
    	        						if(prev==null)
    	        						{
    	        							prev=params.hit_points[j][k];
    	        							prev_n=params.hit_normals[j][k];
    	        						}
    	        						else if(first_hits<10)
    	        						{
    	        							prev=params.hit_points[j][k];
    	        							prev_n=params.hit_normals[j][k];
    	        						}
    	        						else
    	        						{
	    			        				Point3i hit=params.hit_points[j][k];
	    			        				Point3i hit2=tloop==0?params.hit_points[j][k+2]:params.hit_points[j+2][k];
	    			        				Point3i hit4=tloop==0?params.hit_points[j][k+4]:params.hit_points[j+4][k];
	    			        				Point3i hit6=tloop==0?params.hit_points[j][k+6]:params.hit_points[j+6][k];
	    			        				Point3i hit8=tloop==0?params.hit_points[j][k+8]:params.hit_points[j+8][k];
	    			        				Point3i hit10=tloop==0?params.hit_points[j][k+10]:params.hit_points[j+10][k];
    	        							// A segment is processed only if the cells 2, 4, 6, 8
    	        							// and 10 ahead are also hits, so thickening happens
    	        							// only inside long continuous runs.
    	        							if(hit2==null) {prev=null;prev_norm=null;}
    	        							else if(hit4==null) {prev=null;prev_norm=null;}
    	        							else if(hit6==null) {prev=null;prev_norm=null;}
    	        							else if(hit8==null) {prev=null;prev_norm=null;}
    	        							else if(hit10==null) {prev=null;prev_norm=null;}
    	        							else
    	        							{
	    			        					Point3i hitm2=tloop==0?params.hit_points[j][k-2]:params.hit_points[j-2][k];
	    			        					Point3i hitm1=tloop==0?params.hit_points[j][k-1]:params.hit_points[j-1][k];
	    			        					Point3i hitp1=tloop==0?params.hit_points[j][k+1]:params.hit_points[j+1][k];
	    			        					Point3i hitp2=tloop==0?params.hit_points[j][k+2]:params.hit_points[j+2][k];
	    			        					if(hitp1==null) hitp1=new Point3i(hit);
	    			        					if(hitp2==null) hitp2=new Point3i(hitp1);
	    			        					if(hitm1==null) hitm1=new Point3i(hit);
	    			        					if(hitm2==null) hitm2=new Point3i(hitm1);
	    		        						// hitp averages the current hit with the two behind
	    		        						// it and hitc with the two ahead. With x values 8,
	    		        						// 9, 10 and 10, 11, 12, hitp.x is 9, hitc.x is 11,
	    		        						// and len along x is 2.
	    		        						Point3d hitp=new Point3d();
	    		        						hitp.x=(double)(hit.x+hitm1.x+hitm2.x)/3.0;
	    		        						hitp.y=(double)(hit.y+hitm1.y+hitm2.y)/3.0;
	    		        						hitp.z=(double)(hit.z+hitm1.z+hitm2.z)/3.0;
	    		        						Point3d hitc=new Point3d();
	    		        						hitc.x=(double)(hit.x+hitp1.x+hitp2.x)/3.0;
	    		        						hitc.y=(double)(hit.y+hitp1.y+hitp2.y)/3.0;
	    		        						hitc.z=(double)(hit.z+hitp1.z+hitp2.z)/3.0;
    	        								Vector3d normal_h=params.hit_normals[j][k];
	    		        						double xstart=hitp.x;
	    		        						double ystart=hitp.y;
	    		        						double zstart=hitp.z;
	    		        						Vector3d dir=new Vector3d(hitc.x,hitc.y,hitc.z);
	    		        						dir.x-=hitp.x;
	    		        						dir.y-=hitp.y;
	    		        						dir.z-=hitp.z;
	    		        						double len=dir.length();
	    		        						dir.normalize();
	    		        						// The probe direction is dir crossed with the y axis
	    		        						// in pass 0 or the x axis in pass 1, replaced by the
	    		        						// negated surface normal when one exists.
	    		        						Vector3d xaxis=new Vector3d(1,0,0);
	    		        						if(tloop==0)
	    		        						{
	    		        							xaxis.x=0;
	    		        							xaxis.y=1;
	    		        							xaxis.z=0;
	    		        						}
	    		        						Vector3d cross=new Vector3d();
	    		        						cross.cross(xaxis,dir);
	    		        						if(normal_h!=null)
	    		        						{
	    		        							cross.x=-normal_h.x;
	    		        							cross.y=-normal_h.y;
	    		        							cross.z=-normal_h.z;
	    		        						}
	    		        						Vector3d cross_d1=new Vector3d();
	    		        						cross_d1.cross(cross,dir);
	    		        						cross_d1.normalize();
	    					        			// Samples the segment every half voxel. At each
	    					        			// sample, rad probes step along cross from the
	    					        			// sample itself, and count the voxels whose voxelb
	    					        			// value is above 0x64.
	    					        			for(double l=0;l<=len;l+=0.5)
	    					        			{
	    					        				double xxstart=xstart+l*(double)dir.x;
	    					        				double yystart=ystart+l*(double)dir.y;
	    					        				double zzstart=zstart+l*(double)dir.z;
	    					        				int count=0;
	    					        				for(int m=0;m<params.rad;m++)
	    					        				{
		    					        				double xoff=(double)m*cross.x;
		    					        				double yoff=(double)m*cross.y;
		    					        				double zoff=(double)m*cross.z;
		    					    					int ix,iy,iz;
				        			        			ix=(int)(xxstart+xoff+0.5);
				        			        			iy=(int)(yystart+yoff+0.5);
				        			        			iz=(int)(zzstart+zoff+0.5);
				        			        			if(iz>=0 && iz<zsize && 
				        			        			   iy>=0 && iy<ysize &&
				        			        			   ix>=0 && ix<xsize)
					        			        		{
				        			        				int oldv=params.voxelb[iz][iy*xsize+ix];
				        			        				if(oldv>0x64) count++;
					        			        		}
	    					        				}
	    					        				// If fewer than rad-1 probes are solid, a ball of
	    					        				// radius rad-gap_rad is added at the sample into
	    					        				// voxelii and voxelcc; for rad 6, 4 solid probes
	    					        				// trigger a ball but 5 do not. voxelb is not passed
	    					        				// to addBallHere, so both passes test the same
	    					        				// volume.
	    					        				if(count<params.rad-1)
	    					        				{
	    					        					balls++;
			        			        				int ix,iy,iz;
		        			        					ix=(int)(xxstart+0.5);
		        			        					iy=(int)(yystart+0.5);
		        			        					iz=(int)(zzstart+0.5);
														addBallHere(iz,iy,ix,params.rad-params.gap_rad, 0, params.voxelii, params.voxelcc,params.gap_rad);
	    					        				}
	    					        				else
	    					        				{
	    					        					goods++;
	    					        				}
			        			        		}
	    					        			points2++;
	    										prev=hit;
    	        							}
    	        						}
                           			}
                           			else
                           			{
                           				// A gap ends the run, so the next ten hits are needed
                           				// again before any segment is processed.
                           				first_hits=0;
                           				prev=null;
                           				prev_norm=null;
                           			}
                           		}
                           	}
        				}
        			};
        			myFutures[t]=m_ThreadPool.submit(exec);
        		}

        		for(int t=0;t<params.cpus;t++)
        		{
        			// Exceptions thrown by a worker are discarded here.
        			try { myFutures[t].get(); } catch (Exception e1) { }
        		}
        		RxLogWriter.LOG.debug("LOOP:"+loop+":"+balls+":goods:"+goods);
        	}
        }
		RxLogWriter.LOG.debug("!");


        {//Transfer to voxelb and blur
        	double maxv=(double)-999999.0;
        	double minv=(double)999999.0;
			for(int z=0;z<zsize;z++)
				for(int y=0;y<ysize;y++)
					for(int x=0;x<xsize;x++)
					{
						if(params.voxelcc[z][y*xsize+x]>0)
						{
							// The voxel value is the mean of the accumulated ball values, weighted
							// by 15/((v/100+0.2)^2) and capped at 2000. v=100 gives about 1041 and
							// v=300 about 439, so low means are raised and high ones damped.
							// Voxels no ball reached become 0.
							double newv=(double)params.voxelii[z][y*xsize+x]/(double)params.voxelcc[z][y*xsize+x];
							if(newv>maxv) maxv=newv;
							if(newv<minv) minv=newv;
							double xx=newv/100.0;
							xx+=0.2;
							xx=1.0/(xx*xx);
							xx*=15.0;
							newv*=xx;
							if(newv>2000.0) newv=2000.0;
							params.voxelb[z][y*xsize+x]=(short)newv;
						}
						else
						{
							params.voxelb[z][y*xsize+x]=(short)0;
						}
					}
			{
				// Box-averages voxelb over 3x3x3 into bdata, one z range per parallel part. Border
				// voxels average only their in-range neighbours, and the centre always counts, so
				// c is never 0.
				final short [][]bdata=new short[zsize][ysize*xsize];
		    	ProcessTools.ParallelPart inner=new ProcessTools.ParallelPart()
		    	{
		    	    public void runWithRange(final int min, final int max, int threadno)
		    	    {
						for(int z=min;z<max;z++)
						for(int y=0;y<ysize;y++)
							for(int x=0;x<xsize;x++)
							{
								int v=0,c=0;
								for(int zz=z-1;zz<=z+1;zz++) if(zz>=0 && zz<zsize) 
								for(int yy=y-1;yy<=y+1;yy++) if(yy>=0 && yy<ysize) 
								for(int xx=x-1;xx<=x+1;xx++) if(xx>=0 && xx<xsize) 
								{
									v+=params.voxelb[zz][yy*xsize+xx];
									c++;
								}
								bdata[z][y*xsize+x]=(short)(v/c);
							}
		    	    }
		    	};
		    	ProcessTools.parallelizeThis(inner, zsize);
				for(int z=0;z<0;z++)
					System.arraycopy(bdata[z],0,params.voxelb[z], 0, bdata[z].length);
			}
        }


	}
	
	/**
	 * For each hit flagged as on the extraction area, steps one full unit vector at a time and
	 * calls removePoint with 900.0 and 1.0. The first point lies two steps past the hit, because
	 * one step is added before the loop and another at the top of each iteration. Because of the
	 * do-while, removePoint runs once before any bounds test. The walk stops on leaving [1,
	 * size-1) on any axis.
	 */
	private void removeMaterialUnderExtractedArea(final short [][]vol, final GuideParams params)
	{
		for(int hit_y=0;hit_y<params.trace_y;hit_y++)
		for(int hit_x=0;hit_x<params.trace_x;hit_x++)
		if(params.hit_pointsD[hit_y][hit_x]!=null && params.hit_pointsD_onExtractionArea[hit_y][hit_x])
		{
			double x,y,z;
			x=params.hit_pointsD[hit_y][hit_x].x;
			y=params.hit_pointsD[hit_y][hit_x].y;
			z=params.hit_pointsD[hit_y][hit_x].z;
			x+=params.unit_x;
			y+=params.unit_y;
			z+=params.unit_z;

			do
			{
				x+=params.unit_x;
				y+=params.unit_y;
				z+=params.unit_z;

    			int ix,iy,iz;
    			iz=(int)(z+0.5);iy=(int)(y+0.5);ix=(int)(x+0.5);

    			removePoint(x,y,z, vol,900.0,1.0);
    				
			}while(z>=1.0 && z<zsize-1 &&
					   y>=1.0 && y<ysize-1 &&
					   x>=1.0 && x<xsize-1);
		}
	}

	/**
	 * Does the same for hits not on the extraction area, with 0.0 instead of 900.0, and splits the
	 * hit-grid rows across threads. It starts one full step past the hit and then advances a
	 * quarter step at a time, so it samples four times as densely.
	 */
	private void removeMaterialUnderIOScan(final short [][]vol, final GuideParams params)
	{
    	ProcessTools.ParallelPart inner=new ProcessTools.ParallelPart()
    	{
    	    public void runWithRange(final int min, final int max, int threadno)
    	    {
	    		for(int hit_y=min;hit_y<max;hit_y++)
	    		for(int hit_x=0;hit_x<params.trace_x;hit_x++)
	    		if(params.hit_pointsD[hit_y][hit_x]!=null && !params.hit_pointsD_onExtractionArea[hit_y][hit_x])
	    		{
	    			double x,y,z;
	    			x=params.hit_pointsD[hit_y][hit_x].x;
	    			y=params.hit_pointsD[hit_y][hit_x].y;
	    			z=params.hit_pointsD[hit_y][hit_x].z;
	    			x+=params.unit_x;
	    			y+=params.unit_y;
	    			z+=params.unit_z;

	    			int i=0;
	    			do
	    			{
	        			int ix,iy,iz;
	        			iz=(int)(z+0.5);iy=(int)(y+0.5);ix=(int)(x+0.5);

	        			removePoint(x,y,z, vol,0.0,1.0);
	        			i++;
	        			x+=(double)params.unit_x*0.25;y+=(double)params.unit_y*0.25;z+=(double)params.unit_z*0.25;
	        			
	    			}while(z>=1.0 && z<zsize-1 &&
	    					   y>=1.0 && y<ysize-1 &&
	    					   x>=1.0 && x<xsize-1);
	    		}

        	}
		};
		ProcessTools.parallelizeThis(inner,params.trace_y);
	}

	private void clearCubeBoundaryAndBlurResult(final GuideParams params)
	{
		short [][]voxelb=params.voxelb;
		// Zeroes the two outermost layers of voxelb on every face, so samples near the edge read
		// zeros there.
		for(int z=0;z<zsize;z++)
			for(int y=0;y<ysize;y++)
			{
				voxelb[z][y*xsize+0]=0;
				voxelb[z][y*xsize+1]=0;
				voxelb[z][y*xsize+xsize-2]=0;
				voxelb[z][y*xsize+xsize-1]=0;
			}
		for(int z=0;z<zsize;z++)
			for(int x=0;x<xsize;x++)
			{
				voxelb[z][0*xsize+x]=0;
				voxelb[z][1*xsize+x]=0;
				voxelb[z][(ysize-2)*xsize+x]=0;
				voxelb[z][(ysize-1)*xsize+x]=0;
			}
		for(int y=0;y<ysize;y++)
			for(int x=0;x<xsize;x++)
			{
				voxelb[0][y*xsize+x]=0;
				voxelb[1][y*xsize+x]=0;
				voxelb[zsize-2][y*xsize+x]=0;
				voxelb[zsize-1][y*xsize+x]=0;
			}

		boolean blur=false;
		if(blurGuide==null || blurGuide.isSelected()) blur=true;

		// Samples the working volume every gen_scale voxels and maps each sample to data
		// coordinates. With gen_scale 1, minz 10, off 5 and m_ZOB 0, z=1 gives (1+10-5)+0.5 = 6.5,
		// which truncates to 6.
		for(double z=1.0;z<zsize-1;z+=gen_scale)
			for(double y=1.0;y<ysize-1;y+=gen_scale)
				for(double x=1.0;x<xsize-1;x+=gen_scale)
				{
					int iz=(int)(((z+minz-params.off)/gen_scale+0.5) +m_ZOB);
					int iy=(int)(((y+miny-params.off)/gen_scale+0.5) +m_YOB);
					int ix=(int)(((x+minx-params.off)/gen_scale+0.5) +m_XOB);
					// Samples that map outside params.zs/ys/xs minus a one-voxel border are
					// skipped.
					if(iz<1 || iz>=params.zs-1 ||
					   iy<1 || iy>=params.ys-1 ||
					   ix<1 || ix>=params.xs-1) continue;
					
					int val=0;
					int valc=0;
					int iiz=(int)(z+0.5),iiy=(int)(y+0.5),iix=(int)(x+0.5);
					if(blur)
					{
						// With gen_scale 1.0 the centres are integers from 1 to size-2, so the
						// window stays inside voxelb.
						int step=1;
						for(int izz=iiz-step;izz<=iiz+step;izz++)
							for(int iyy=iiy-step;iyy<=iiy+step;iyy++)
								for(int ixx=iix-step;ixx<=iix+step;ixx++)
								{
									val+=voxelb[izz][iyy*xsize+ixx];valc++;
								}
						val/=valc;
					}
					else
					{
						val=voxelb[iiz][iiy*xsize+iix];
					}
					// A second bounds check against dataXs/dataYs/dataZs, which also gives the row
					// length of params.data.
					if(iz<0 || iy<0 || ix<0 || iz>=params.dataZs || iy>=params.dataYs || ix>=params.dataXs) continue;
					params.data[iz][iy*params.dataXs+ix]=(short)val;
				}
	}


	/**
	 * Delegates to the renderer's ray-tracing panel with null, 2 and true; no field of params is
	 * read.
	 */
	private void finalizeVoxelGuide(final GuideParams params)
	{
		m_RendererPanel.m_RayTracingPanel.replayRemoveUndoPoint(null, 2,true);
	}

}
