/*
 * Builds a guide voxel volume from a Java 3D shape by slicing it with planes along y, x and z and
 * rasterizing each slice into the voxel arrays held in GuideParams. createGuideBulkVolume fills
 * voxelii and voxelcc from the slices, calls addBallHere at every voxelb cell holding 4000, and
 * can repeat the slicing for extraction triangles. drawShapeOntoVoxelBuffers turns those counts
 * into voxelb densities and draws the gap marker. It then rasterizes the whole shape into vec_vol
 * and divides each vector by its weight. Both methods need the min/max bounds and
 * xsize/ysize/zsize set first, and they share the lazily built thread pool and the path arrays.
 */
package torrotor.ui;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;
import javax.media.j3d.Shape3D;
import javax.vecmath.Vector4f;
import belsatec.implant.ModelChangeListener;
import ralradex.tools.RxLogWriter;

import sellemex.math.RxMathUtils;
import sellemex.math.RxVector3;
import sellemex.math.Shape3DCalculationCache;

/**
 * Implements the draw, model-change and JavaFX key listener interfaces, so one instance holds all
 * slicing state between calls.
 */
public class GuideCreation implements IDrawListener, ModelChangeListener, EventHandler<KeyEvent> {

	
	/**
	 * Slices taken across y go to the xz buffer, across x to yz, and across z to xy.
	 */
	BufferedImage		xz_slice, yz_slice, xy_slice;			// slice buffers
	/**
	 * The path arrays hold one path per slice; drawShapeOntoVoxelBuffers replaces them with arrays
	 * sized from the bounds.
	 */
	GeneralPath[]		xz_paths, yz_paths, xy_paths;			// slice paths

	/**
	 * These extraction buffers and paths are only passed on when m_ExtractionInUse is true.
	 */
	BufferedImage		xz_slice_extraction;
	BufferedImage		yz_slice_extraction;
	BufferedImage		xy_slice_extraction;
	GeneralPath[]		xz_paths_extraction;
	GeneralPath[]		yz_paths_extraction;
	GeneralPath[]		xy_paths_extraction;
	boolean				m_ExtractionInUse = false;
	float				pixelsize;
	int					xsize;
	int					ysize;
	int					zsize;
	double				gen_scale = 1.0;
	/**
	 * The pool is made on first use with params.cpus threads; later calls reuse it even if
	 * params.cpus changes.
	 */
	ExecutorService		m_ThreadPool;
	double				pstep;
	/**
	 * prog is volatile so a write from one thread is seen by the others; drawGuideGap receives
	 * only its current value.
	 */
	volatile double		prog;
	/**
	 * The pass selector sent with these triangles is 1 for the guide pass and 2 for the extraction
	 * pass; the full-shape pass sends null with 0.
	 */
	byte[]				m_SelectedTriangles;
	/**
	 * The bounds start as sentinels past any real coordinate. If nothing narrows them, maxy - miny
	 * is -2E09 and every range and step below turns negative.
	 */
	float				minx = 1E09F;
	float				maxx = -1E09F;
	float				miny = 1E09F;
	float				maxy = -1E09F;
	float				minz = 1E09F;
	float				maxz = -1E09F;
	/**
	 * drawShapeOntoVoxelBuffers sets this to null just before it allocates vec_vol, so the table
	 * can be reclaimed.
	 */
	int[][][]			lookup03;

	/**
	 * Only logged here, as scaledes/scaledesn after each rasterizing round.
	 */
	int					scaledes = 0;
	int					scaledesn = 0;

	
	private void createGuideBulkVolume(final Shape3D shape, final GuideParams params) {
		
		// The pool is created lazily so that either method may run first.
		if (m_ThreadPool == null) {
			m_ThreadPool = Executors.newFixedThreadPool(params.cpus);
		}
		
		double yrange = maxy - miny;
		// Each axis range is split into one slab per thread; for example, miny 10, maxy 110 and 4
		// cpus give a ystep of 25.
		double ystep = yrange / params.cpus;
		final double fminy = miny;
		
		double xrange = maxx - minx;
		double xstep = xrange / params.cpus;
		final double fminx = minx;
		
		double zrange = maxz - minz;
		double zstep =  zrange / params.cpus;
		final double fminz = minz;
			
		final double foff = params.off;
		
		Shape3DCalculationCache cache = null;
		
		// ###############################################        
		// x                                           #       
		// ###############################################

		RxLogWriter.LOG.debug("rasterizing 3d shape x-dir...");
		
		RxVector3 tuc = new RxVector3(0.0,miny,0.0);
		cache = new Shape3DCalculationCache();				
		// Intersects the shape with the plane through y = miny, filling the cache that the
		// rasterizer reuses for the x-direction pass.
		GeneralPath tgp = RxMathUtils.calculateIntersectionPathOfPlaneAndShape(cache, shape, params.tf, pixelsize, params.uwy, params.uhy, params.udy, tuc, params.xs, params.zs, params.zs, m_SelectedTriangles, (byte)1);
		// When minx is negative, the offset -minx*draw_gen_scale shifts x into non-negative image
		// space; minx -12.5 at scale 2 gives 25. The trailing code is 1 here, 2 for the y pass and
		// 0 for the z pass.
		rasterizeShapeOntoVoxelBuffer(params.cpus, miny,maxy,fminx,fminy,fminz,ystep,params.bi_xs,params.bi_zs,xz_paths,new RxVector3(0.0,1.0,0.0),cache,shape,params.tf,params.uwy,params.uhy,params.udy,params.xs,params.zs,params.zs,gen_scale,params.draw_gen_scale,(minx<0.0?-minx*params.draw_gen_scale:0.0),foff,(minx<0.0?-minx*params.draw_gen_scale:0.0),params.rad,params.gap_rad,params.voxelii,params.voxelcc,1,params);
		
		
		// ###############################################        
		// y                                           #       
		// ###############################################

		RxLogWriter.LOG.debug("rasterizing 3d shape y-dir...");
		
		// This plane passes through x = minx and is swept across x into the yz paths.
		tuc = new RxVector3(minx,0.0,0.0);
		cache = new Shape3DCalculationCache();
		tgp = RxMathUtils.calculateIntersectionPathOfPlaneAndShape(cache, shape, params.tf, pixelsize, params.uwx, params.uhx, params.udx, tuc, params.ys, params.zs, params.zs, m_SelectedTriangles, (byte)1);
		rasterizeShapeOntoVoxelBuffer(params.cpus, minx,maxx,fminx,fminy,fminz,xstep,params.bi_ys,params.bi_zs,yz_paths,new RxVector3(1.0,0.0,0.0),cache,shape,params.tf,params.uwx,params.uhx,params.udx,params.ys,params.zs,params.zs,gen_scale,params.draw_gen_scale,0.0,foff,0.0,params.rad,params.gap_rad,params.voxelii,params.voxelcc,2,params);

			
		// ###############################################        
		// z                                           #       
		// ###############################################

		RxLogWriter.LOG.debug("rasterizing 3d shape z-dir...");
		
		// This plane passes through z = minz and is swept across z into the xy paths.
		tuc = new RxVector3(0.0,0.0,minz);
		cache = new Shape3DCalculationCache();
		tgp = RxMathUtils.calculateIntersectionPathOfPlaneAndShape(cache, shape, params.tf, pixelsize, params.uwz, params.uhz, params.udz, tuc, params.xs, params.ys, params.zs, m_SelectedTriangles, (byte)1);
		rasterizeShapeOntoVoxelBuffer(params.cpus, minz,maxz,fminx,fminy,fminz,zstep,params.bi_xs,params.bi_ys,xy_paths,new RxVector3(0.0,0.0,1.0),cache,shape,params.tf,params.uwz,params.uhz,params.udz,params.xs,params.ys,params.zs,gen_scale,params.draw_gen_scale,0.0,foff,0.0,params.rad,params.gap_rad,params.voxelii,params.voxelcc,0,params);
		
		RxLogWriter.LOG.debug("rasterizing done..." + scaledes + "/" + scaledesn);
		
		// ###############################################        
		// now for the slooow bit; -++
		// ###############################################

		initLookUp(params.rad, params.gap_rad, 200, 200);
		
		// Scans every voxel; each z slice is a flat row-major array indexed y*xsize+x.
		for (int z = 0; z < zsize; z++) {
			for (int y = 0; y < ysize; y++) {
				for (int x = 0; x < xsize; x++) {
					// With xsize 200, the voxel at x 5, y 3 is at index 605.
					if (params.voxelb[z][y*xsize+x] == 4000) {
						addBallHere(z, y, x, params.rad, params.gap_rad, params.voxelii, params.voxelcc, 0);
						// The 4000 marker is cleared once its ball is added, so a later scan does
						// not add the ball again.
						params.voxelb[z][y*xsize+x] = 0;
					}
				}
			}
		}
	
		// Repeats the three passes with selector 2 into the extraction paths, writing to the same
		// voxelii and voxelcc arrays; no ball scan follows.
		if (m_ExtractionInUse) {
			// ###############################################        
			// x                                           #       
			// ###############################################

			RxLogWriter.LOG.debug("rasterizing 3d extraction shape x-dir...");
			
			tuc = new RxVector3(0.0,miny,0.0);
			cache = new Shape3DCalculationCache();
			tgp = RxMathUtils.calculateIntersectionPathOfPlaneAndShape(cache, shape, params.tf, pixelsize, params.uwy, params.uhy, params.udy, tuc, params.xs, params.zs, params.zs, m_SelectedTriangles, (byte)2);
			rasterizeShapeOntoVoxelBuffer(params.cpus, miny,maxy,fminx,fminy,fminz,ystep,params.bi_xs,params.bi_zs,xz_paths_extraction,new RxVector3(0.0,1.0,0.0),cache,shape,params.tf,params.uwy,params.uhy,params.udy,params.xs,params.zs,params.zs,gen_scale,params.draw_gen_scale,(minx<0.0?-minx*params.draw_gen_scale:0.0),foff,(minx<0.0?-minx*params.draw_gen_scale:0.0),params.rad,params.gap_rad,params.voxelii,params.voxelcc,1,params);

			// ###############################################        
			// y                                           #       
			// ###############################################

			RxLogWriter.LOG.debug("rasterizing 3d extraction shape y-dir...");
			
			tuc = new RxVector3(minx,0.0,0.0);
			cache = new Shape3DCalculationCache();
			tgp = RxMathUtils.calculateIntersectionPathOfPlaneAndShape(cache, shape, params.tf, pixelsize, params.uwx, params.uhx, params.udx, tuc, params.ys, params.zs, params.zs, m_SelectedTriangles, (byte)2);
			rasterizeShapeOntoVoxelBuffer(params.cpus, minx,maxx,fminx,fminy,fminz,xstep,params.bi_ys,params.bi_zs,yz_paths_extraction,new RxVector3(1.0,0.0,0.0),cache,shape,params.tf,params.uwx,params.uhx,params.udx,params.ys,params.zs,params.zs,gen_scale,params.draw_gen_scale,0.0,foff,0.0,params.rad,params.gap_rad,params.voxelii,params.voxelcc,2,params);

			// ###############################################        
			// z                                           #       
			// ###############################################

			RxLogWriter.LOG.debug("rasterizing 3d extraction shape z-dir...");
			
			tuc = new RxVector3(0.0,0.0,minz);
			cache = new Shape3DCalculationCache();
			tgp = RxMathUtils.calculateIntersectionPathOfPlaneAndShape(cache, shape, params.tf, pixelsize, params.uwz, params.uhz, params.udz, tuc, params.xs, params.ys, params.zs, m_SelectedTriangles, (byte)2);
			rasterizeShapeOntoVoxelBuffer(params.cpus, minz,maxz,fminx,fminy,fminz,zstep,params.bi_xs,params.bi_ys,xy_paths_extraction,new RxVector3(0.0,0.0,1.0),cache,shape,params.tf,params.uwz,params.uhz,params.udz,params.xs,params.ys,params.zs,gen_scale,params.draw_gen_scale,0.0,foff,0.0,params.rad,params.gap_rad,params.voxelii,params.voxelcc,0,params);

			RxLogWriter.LOG.debug("rasterizing done..." + scaledes + "/" + scaledesn);
		}
		
	}
	
	
	/**
	 * Needs voxelii and voxelcc from createGuideBulkVolume, and leaves vec_vol holding per-voxel
	 * vectors divided by their weight.
	 */
	private void drawShapeOntoVoxelBuffers(final Shape3D shape, final GuideParams params) {
		
		// set density value for each voxel... darker -> low den value,,, bright -> high den value...
		long avec = 0;
		long avecc = 0;
		int rollers = 0;
		
		for (int z = 0; z < zsize; z++) {
			for (int y = 0; y < ysize; y++) {
				for (int x = 0; x < xsize; x++) {
					// A voxel with a negative voxelii is counted as a roller and gets the base
					// density 100.
					if (params.voxelii[z][y*xsize+x] < 0) {
						rollers++;
						params.voxelb[z][y*xsize+x] = 100;
					} else
						if (params.voxelcc[z][y*xsize+x] > 0) {
							avec += params.voxelcc[z][y*xsize+x];
							avecc++;
							// The density is 100 plus ten times the ratio ii/cc; ii 30 and cc 4
							// give 7.5, so the value is 175, truncated by the short cast.
							params.voxelb[z][y*xsize+x] = (short) (100.0+((double)params.voxelii[z][y*xsize+x] / (double)params.voxelcc[z][y*xsize+x])*10.0);
						} else {
							params.voxelb[z][y*xsize+x] = 100;
						}
				}
			} 
		}

		// The guard keeps avec / avecc from dividing by zero when no voxel had counts.
		if (avecc > 0) {
			RxLogWriter.LOG.debug("ave counts:" + (avec / avecc) + ":rollers:" + rollers);
		}
		
		
		
		// fix g on voxels
		drawGuideGap(minx, maxx, miny, maxy, minz, maxz, params.off, 1, 1, params.voxelba, xz_paths,yz_paths,xy_paths,xz_slice,yz_slice,xy_slice,prog,pstep, (short) 4000, params.draw_gen_scale);
		if (m_ExtractionInUse) {
			drawGuideGap(minx, maxx, miny, maxy, minz, maxz, params.off, 1, 1, params.voxelba_ext, xz_paths_extraction,yz_paths_extraction,xy_paths_extraction,xz_slice_extraction,yz_slice_extraction,xy_slice_extraction,prog,pstep, (short) 4000, params.draw_gen_scale);
		}

		lookup03 = null;
		// Cells stay null until the full-shape rasterizer writes them, which is why the loop below
		// checks for null.
		params.vec_vol = new Vector4f[zsize][ysize*xsize];
		
		initLookUp2(7, 1, 4000);
		
		// Each array gets one slot per unit of range plus two; for example, miny 10.4 and maxy
		// 110.9 give (int)100.5 + 2 = 102.
		xz_paths = new GeneralPath[(int)(maxy-miny)+2];
		yz_paths = new GeneralPath[(int)(maxx-minx)+2];
		xy_paths = new GeneralPath[(int)(maxz-minz)+2];
		
		if (m_ThreadPool == null) {
			m_ThreadPool = Executors.newFixedThreadPool(params.cpus);
		}
		
		// ###############################################        
		// x                                           #       
		// ###############################################
		
		Shape3DCalculationCache cache = new Shape3DCalculationCache();
		// Each range is padded by 200 before it is split, so with a range of 100 and 4 cpus every
		// slab is 75 wide.
		double yrange = maxy - miny + 200.0f;
		double ystep = yrange / params.cpus;
		final double fminy = miny;
		
		double xrange = maxx - minx + 200.0f;
		double xstep = xrange / params.cpus;
		final double fminx = minx;
		
		double zrange = maxz - minz + 200.0f;
		double zstep =  zrange / params.cpus;
		final double fminz = minz;
		
		final double foff = params.off;
		
		RxLogWriter.LOG.debug("MINX:" + minx + ":MAXX:" + maxx + ":MINY:" + miny + ":MAXY:" + maxy + ":MINZ:" + minz + ":MAXZ:" + maxz);
		
		RxLogWriter.LOG.debug("rasterizing 3d shape x-dir...!!!");
		
		RxVector3 tuc = new RxVector3(0.0,miny,0.0);
		// The null triangle list with selector 0 slices the whole shape, using xs and ys doubled
		// for this pass.
		GeneralPath tgp = RxMathUtils.calculateIntersectionPathOfPlaneAndShape(cache, shape, params.tf, pixelsize, params.uwy, params.uhy, params.udy, tuc, params.xs*2, params.ys*2, params.zs, null, (byte)0);
		// In the three triples (0.5,0,0.5), (0,0.5,0.5) and (0.5,0.5,0), the 0 is in the component
		// of that pass's plane normal.
		rasterizeFullShapeOntoVoxelBuffer(params.cpus, miny,maxy,fminx,fminy,fminz,ystep,params.bi_xs2,params.bi_zs2,xz_paths,new RxVector3(0.0,1.0,0.0),cache,shape,params.vec_vol,params.tf,params.uwy,params.uhy,params.udy,params.xs,params.ys,params.zs,xsize,ysize,zsize,gen_scale,params.draw_gen_scale2,(minx<0.0?-minx*params.draw_gen_scale2:0.0),foff,(minx<0.0?-minx*params.draw_gen_scale2:0.0),0.5,0.0,0.5,params.voxelbaf,1,params);
		
		
		// ###############################################        
		// y                                           #       
		// ###############################################

		RxLogWriter.LOG.debug("rasterizing 3d shape y-dir...!!!");
		
		tuc = new RxVector3(minx,0.0,0.0);
		cache = new Shape3DCalculationCache();
		tgp = RxMathUtils.calculateIntersectionPathOfPlaneAndShape(cache, shape, params.tf, pixelsize, params.uwx, params.uhx, params.udx, tuc, params.xs*2, params.ys*2, params.zs, null, (byte)0);
		rasterizeFullShapeOntoVoxelBuffer(params.cpus, minx,maxx,fminx,fminy,fminz,xstep,params.bi_ys2,params.bi_zs2,yz_paths,new RxVector3(1.0,0.0,0.0),cache,shape,params.vec_vol,params.tf,params.uwx,params.uhx,params.udx,params.xs,params.ys,params.zs,xsize,ysize,zsize,gen_scale,params.draw_gen_scale2,0.0,foff,0.0,0.0,0.5,0.5,params.voxelbaf,2,params);

			
		// ###############################################        
		// z                                           #       
		// ###############################################

		RxLogWriter.LOG.debug("rasterizing 3d shape z-dir...!!!");
		
		tuc = new RxVector3(0.0,0.0,minz);
		cache = new Shape3DCalculationCache();
		tgp = RxMathUtils.calculateIntersectionPathOfPlaneAndShape(cache, shape, params.tf, pixelsize, params.uwz, params.uhz, params.udz, tuc, params.xs*2, params.ys*2, params.zs, null, (byte)0);
		rasterizeFullShapeOntoVoxelBuffer(params.cpus, minz,maxz,fminx,fminy,fminz,zstep,params.bi_xs2,params.bi_ys2,xy_paths,new RxVector3(0.0,0.0,1.0),cache,shape,params.vec_vol,params.tf,params.uwz,params.uhz,params.udz,params.xs,params.ys,params.zs,xsize,ysize,zsize,gen_scale,params.draw_gen_scale2,0.0,foff,0.0,0.5,0.5,0.0,params.voxelbaf,0,params);
		
		RxLogWriter.LOG.debug("!");
		
		RxLogWriter.LOG.debug("rasterizing done...");

		float maxw = 0.0f;
		float avew = 0.0f;
		float avewc = 0.0f;
		// Divides each vector's x, y and z by its weight w; a w of 0 would give infinity or NaN.
		for (int z = 0; z < zsize; z++) {
			for (int y = 0; y < ysize; y++) {
				for (int x = 0; x < xsize; x++) {
					Vector4f v = params.vec_vol[z][y*xsize+x];
					if (v!=null) {
						avew += v.w;
						avewc += 1.0f;
						if (v.w > maxw) {
							maxw = v.w;
						}
						v.x /= v.w;
						v.y /= v.w;
						v.z /= v.w;
					}
				} 
			} 
		}
		// avewc is nonzero only if at least one voxel was written, so the average can be taken
		// safely.
		if (avewc > 0.0f) {
			RxLogWriter.LOG.debug("MAXW:"+maxw+":AVE:"+(avew/avewc));
		}
		
	}

	/**
	 * Both flags are final false, so any code they guard never runs.
	 */
	final boolean		DEBUG_write_images = false;
	final boolean		DEBUG_fix_raytracing_peaks = false;
	
}
