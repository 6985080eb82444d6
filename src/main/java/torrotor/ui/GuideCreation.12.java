/*
 * Builds a solid voxel shell in the volume held by GuideParams.voxelSplintMask, which is laid out
 * as [z][y*xsize+x] and sized by the xsize, ysize and zsize fields. A closed pair of lower and
 * upper point paths is drawn as a wall, capped by two planes perpendicular to the insertion
 * directions, and flood filled from a seed between the paths. The fill is then stripped of walls
 * and grown by one voxel. Extra material can be stamped in as balls (ridges and a brim), holes
 * carved out, and values smoothed by a six-direction transfer pass. The wall and caps must be
 * drawn before the fill, and the fill must run before the finalizing step.
 */
package torrotor.ui;
import java.util.Stack;

import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;
import javax.vecmath.Point3f;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3f;
import belsatec.implant.ModelChangeListener;
import ralradex.tools.RxLogWriter;

public class GuideCreation extends Object implements IDrawListener, ModelChangeListener, EventHandler<KeyEvent> {

	/**
	 * Millimetres per voxel; every MM parameter is divided by this to get voxel counts, so it must
	 * be non-zero before any conversion runs.
	 */
	float pixelsize; // in mm
	int xsize, ysize, zsize;
	
	// Global scale factor applied to the generated sizes. It is 1 by default.
	double gen_scale = 1.0;
	
	
	/**
	 * This is a general plane rasterization routine that will walk a rectangular
	 * area at a 0.5 voxel interval and apply a particular value to the voxel grid, if the
	 * given plane passes through the voxel.
	 * 
	 * @param center the plane's center in voxel coordinates
	 * @param vX x vector of the plane representing one edge of the desired rectangle (magnitude=distance from a point to the next)
	 * @param vY y vector of the plane representing one edge of the desired rectangle (magnitude=distance from a point to the next)
	 * @param WALL_VALUE the value to be stored in the voxel array
	 * @param params holds the actual voxel array
	 */
	private void rasterizePlaneOntoBulkVolume(Point3f center, Vector3f vX, Vector3f vY, short WALL_VALUE, GuideParams params) {
		// One point is reused across both loops to avoid allocating per sample.
		Point3f p = new Point3f();
		// The bounds use integer division, so for ysize 101 yy runs from -50 to 49.5 in half
		// steps; vX and vY set the spacing, and samples are taken at half their length.
		for (float yy = -ysize/2; yy < ysize/2; yy+=0.5f) {
			for (float xx = -xsize/2; xx < xsize/2; xx+=0.5f) {
				p.set(center.x + xx*vX.x + yy*vY.x, center.y + xx*vX.y + yy*vY.y, center.z + xx*vX.z + yy*vY.z);
				// Requiring p+1 < size rather than p < size keeps the rounded index (int)(p+0.5)
				// within size-1; samples outside the grid are skipped, not clamped.
				if (!(p.z >= 0 && p.y >= 0 && p.x >= 0 && p.z+1 < zsize && p.y+1 < ysize && p.x + 1 < xsize)) continue;
				params.voxelSplintMask[(int) (p.z+0.5f)][(int) (p.y+0.5f)*xsize + (int) (p.x+0.5f)] = WALL_VALUE;
			}
		}
	}

	/**
	 * 
	 * @param pnt - coordinates of the blob
	 * @param bulgeRadius - radius of the blob
	 * @param materialValue - the value stored in the voxels inside the blob
	 * @param params - holds the splint volume
	 */
	private void addMaterialAtPoint(Point3f pnt, float bulgeRadius, short materialValue, GuideParams params) {
		// If any part of the ball's bounding box would leave the grid, nothing is written at all;
		// the ball is never partly drawn.
		if (pnt.x - bulgeRadius < 0 || pnt.y - bulgeRadius < 0 || pnt.z - bulgeRadius < 0
				|| pnt.x + bulgeRadius >= xsize || pnt.y + bulgeRadius >= ysize || pnt.z + bulgeRadius >= zsize) {
			return;
		}
		// Offsets run from -(int)r to (int)r-1 on each axis, so for r 2.7 they are -2..1, compared
		// against r² = 7.29.
		float radSqr = bulgeRadius * bulgeRadius;
		for (int z = -(int)bulgeRadius; z < (int)bulgeRadius; z++) {
			for (int y = -(int)bulgeRadius; y < (int)bulgeRadius; y++) {
				for (int x = -(int)bulgeRadius; x < (int)bulgeRadius; x++) {
					float distSqr = x*x+y*y+z*z;
					if (distSqr < radSqr) {
						// The ball is centred on the truncated point coordinates, not the rounded
						// ones.
						params.voxelSplintMask[(int)pnt.z+z][((int)pnt.y+y)*xsize+(int)pnt.x+x] = materialValue;
					}					
				}
			}
		}
	}

	float[][] blurLookup = null;
	
	int voxels_removed;

	
	/**
	 * This routine tries to produce a uniform smooth voxel coding within the splint. It tries
	 * to eliminate any areas where there are abrupt altitude changes, while remaining robust in
	 * the face of thick areas or other artifacts in the bulk.<br>
	 * The algorithm goes through the voxel array in six directions (x,y,z, -x, -y, -z). In each
	 * direction, it transfers one fourth of the voxel value from the current voxel into the next voxel.
	 * After six passes through all the slices in all three directions, like a succession taps from both
	 * sides with a mallet, the result is that values spread out nice and smoothly, given that altitude
	 * measurements carry noise, are unevenly spaced and the bulge radius is different for different voxels 
	 * compared to their actual height.
	 * 
	 * @param params
	 */
	private void blurSplintBulk(GuideParams params) {

		//Left-to-right
		for (int z=0; z<zsize; z++) {
			for (int y=0; y<ysize; y++) {
				for (int x=1; x<xsize; x++) {
					// take is a quarter of the current value by integer division, so values below
					// 4 never move; 100 hands 25 to its neighbour and keeps 75.
					int take = params.voxelSplintMask[z][y*xsize + x]/4;
					params.voxelSplintMask[z][y*xsize+x] -= take;							
					// Each pass only moves value between neighbours, so the sum over the row is
					// kept (before any narrowing to short).
					params.voxelSplintMask[z][y*xsize+(x-1)] += take;
				}
			}
		}
		
		//Right-to-left
		for (int z=0; z<zsize; z++) {
			for (int y=0; y<ysize; y++) {
				// Starting at xsize-2 means the last voxel only receives and never gives in this
				// pass; each pass leaves one edge slice as a pure receiver.
				for (int x=xsize-2; x>=0; x--) {
					int take = params.voxelSplintMask[z][y*xsize + x]/4;
					params.voxelSplintMask[z][y*xsize+x] -= take;							
					params.voxelSplintMask[z][y*xsize+(x+1)] += take;
				}
			}
		}
		
		//Front-to-back
		for (int z=0; z<zsize; z++) {
			// The y passes have the same quarter-transfer rule along rows of length xsize; the
			// offset between y neighbours is xsize.
			for (int y=1; y<ysize; y++) {
				for (int x=0; x<xsize; x++) {
					int take = params.voxelSplintMask[z][y*xsize + x]/4;
					params.voxelSplintMask[z][y*xsize+x] -= take;							
					params.voxelSplintMask[z][(y-1)*xsize+x] += take;
				}
			}
		}
		
		//Back-to-front
		for (int z=0; z<zsize; z++) {
			for (int y=ysize-2; y>=0; y--) {
				for (int x=0; x<xsize; x++) {
					int take = params.voxelSplintMask[z][y*xsize + x]/4;
					params.voxelSplintMask[z][y*xsize+x] -= take;							
					params.voxelSplintMask[z][(y+1)*xsize+x] += take;
				}
			}
		}
		
		//Bottom-to-top
		for (int z=1; z<zsize; z++) {
			// The z passes move value between whole slices, so index arrays for z-1 and z+1 are
			// touched.
			for (int y=0; y<ysize; y++) {
				for (int x=0; x<xsize; x++) {
					int take = params.voxelSplintMask[z][y*xsize + x]/4;
					params.voxelSplintMask[z][y*xsize+x] -= take;							
					params.voxelSplintMask[z-1][y*xsize+x] += take;
				}
			}
		}

		//Top-to-bottom
		for (int z=zsize-2; z>=0; z--) {
			for (int y=0; y<ysize; y++) {
				for (int x=0; x<xsize; x++) {
					int take = params.voxelSplintMask[z][y*xsize + x]/4;
					params.voxelSplintMask[z][y*xsize+x] -= take;							
					params.voxelSplintMask[z+1][y*xsize+x] += take;
				}
			}
		}

	}	
	
	/**
	 * Marks the border of the  voxel array with the specified
	 * value. Helper method for the flood fill algorithm
	 * 
	 * @param vol - the array
	 * @param val - the value
	 */
	private void markVolumeBoundaryWithValue(short[][] vol, short val) {
		// Faces at z 0 and zsize-1 are written first, then y, then x, so edges and corners are
		// written more than once with the same value.
		for (int y=0; y<ysize; y++) {
			for (int x=0; x<xsize; x++) {
				vol[0][y*xsize+x] = val;
				vol[zsize-1][y*xsize+x] = val;				
			}			
		}
		for (int z=0; z<zsize; z++) {
			for (int x=0; x<xsize; x++) {
				vol[z][0*xsize+x] = val;
				vol[z][(ysize-1)*xsize+x] = val;				
			}			
		}
		for (int z=0; z<zsize; z++) {
			for (int y=0; y<ysize; y++) {
				vol[z][y*xsize+0] = val;
				vol[z][(y)*xsize+(xsize-1)] = val;				
			}			
		}
	}	

	/**
	 * Sets up everything needed for the TESTCODE compilation. The method will generate a pretty typical
	 * splint volume to test the routines in this file
	 * 
	 * @param upperPath
	 * @param lowerPath
	 * @param reinforcementMask
	 */
	private void TESTCODE_generateTestSplintBulkPaths(Point3f[] lowerPath, Point3f[] upperPath, boolean[] reinforcementMask, Vector3f lowerInsertionDirection, Vector3f upperInsertionDirection) {
		// Builds a test shell: a circle of 3600 points, one per tenth of a degree, of radius
		// ysize/2 centred at (xsize/2, ysize/2+10).
		float buffer = 10;
		float rad = ysize/2;
		float cx = xsize/2;
		float cy = ysize/2+buffer;
		RxLogWriter.LOG.debug("DEBUG: rad = " + rad);
		RxLogWriter.LOG.debug("DEBUG: cx = " + cx);
		RxLogWriter.LOG.debug("DEBUG: cy = " + cy);
		RxLogWriter.LOG.debug("DEBUG: xsize = " + xsize);
		RxLogWriter.LOG.debug("DEBUG: ysize = " + ysize);
		
		upperPath = new Point3f[3600];
		lowerPath = new Point3f[3600];		
		reinforcementMask = new boolean[3600];
		for (int ang=0; ang<3600; ang++) {
			float radAngle = (float) Math.toRadians(ang/10.0f);
			float x = (float)(cx + Math.cos(radAngle)*rad);
			float y = (float)(cy + Math.sin(radAngle)*rad);
			// Look for posterior parts
			float ylimit = 0.9f*(ysize-buffer);
			// Points past ylimit are mirrored back below it and flagged for reinforcement; for
			// ysize 200, ylimit is 171 and y 180 becomes 162.
			if (y > ylimit) {
				y = (int) (ylimit - (y-ylimit));
				reinforcementMask[ang] = true;
			}
			else {
				reinforcementMask[ang] = false;				
			}
			// The clamping keeps every point at least buffer voxels from the x and y edges of the
			// grid.
			x = Math.max(buffer, x);
			y = Math.max(buffer, y);
			x = Math.min(xsize-buffer, x);
			y = Math.min(ysize-buffer, y);
			// The lower path sits 20 voxels above mid-volume in z and the upper path 20 below, so
			// the shell is 40 voxels tall.
			lowerPath[ang] = new Point3f(x, y, zsize/2+20);
			upperPath[ang] = new Point3f(x, y, zsize/2-20);
			
			// Debug output of one sample segment length
			if (ang == 10
					&& reinforcementMask[10] == false
					&& reinforcementMask[9] == false) {
				float d = upperPath[9].distance(upperPath[10]);
				RxLogWriter.LOG.debug("Splint sample segment distance = " + d + "mm, in voxels = " + d/pixelsize);
			}
		}
		
		// Test with vertical path
		lowerInsertionDirection.set(0, 0, -1);
		upperInsertionDirection.set(0, 0, 1);
	}
	
	/**
	 * This method will take a 3D interconnecting path very similar to the results from the
	 * altitudes list, and will try to create a smooth wall representation of
	 * these points in the voxel grid. It will take care of altitude changes and path sections
	 * with substantially lower resolution, but will assume a continuous path, i.e. no pauses
	 * or breaks.<br>
	 * 
	 * @param params
	 * @param lowerPath points to put the wall (lower points)
	 * @param upperPath points to put the wall (higher points)
	 * @param WALL_VALUE value used for rasterizing the wall
	 */
	private void rasterizeSplintWallOntoVoxelBuffer(GuideParams params, Point3f[] lowerPath, Point3f[] upperPath, short WALL_VALUE) {
		Point3f lowerInterpolated = new Point3f();
		Point3f upperInterpolated = new Point3f();
		Vector3f segV = new Vector3f();
		Vector3f v = new Vector3f();
		// We iterate through the quad list and will sample the lower and upper lines
		// of the shell in tandem, crossing through therefore 2 or 3 voxels each time
		for (int i=0; i<upperPath.length; i++) {
			// The path is treated as closed: for i 0 the previous index wraps to length-1, so the
			// last and first points are also joined.
			int iMinus1 = (i + upperPath.length - 1)%upperPath.length;
			// How many horizontal steps? We go on half-voxel steps to make sure
			// no line is skipped
			float horizontalStep = 99.9f;
			float dLower = lowerPath[iMinus1].distance(lowerPath[i]);
			float dUpper = upperPath[iMinus1].distance(upperPath[i]);
			float d = Math.max(dLower, dUpper);
			if (d > 0.5f) {
				// The step is chosen so samples are at most half a voxel apart along the longer
				// segment; d 2 gives 0.25, sampling phases 0, 0.25, 0.5 and 0.75.
				horizontalStep = 0.5f/d;
			}
			for (float horizontalPhase=0; horizontalPhase<1; horizontalPhase+=horizontalStep) {
				// Phase 0 yields point i and phases near 1 yield point i-1; phase 1 itself is
				// excluded because the previous iteration draws that point at phase 0.
				lowerInterpolated.set(
						lowerPath[iMinus1].x*horizontalPhase + lowerPath[i].x*(1.0f-horizontalPhase), 
						lowerPath[iMinus1].y*horizontalPhase + lowerPath[i].y*(1.0f-horizontalPhase),
						lowerPath[iMinus1].z*horizontalPhase + lowerPath[i].z*(1.0f-horizontalPhase)); 
				upperInterpolated.set(
						upperPath[iMinus1].x*horizontalPhase + upperPath[i].x*(1.0f-horizontalPhase), 
						upperPath[iMinus1].y*horizontalPhase + upperPath[i].y*(1.0f-horizontalPhase),
						upperPath[iMinus1].z*horizontalPhase + upperPath[i].z*(1.0f-horizontalPhase)); 
				// Now that we have an upper and lower point, we need to probe along the path to paint on the
				// right points. For this we try to reconstruct possibly low-res segments using 0.5f voxel
				// steps.
				Point3f upperP = upperInterpolated;
				Point3f lowerP = lowerInterpolated;
				// After the swap lowerP always has the larger z, so the vertical walk below runs
				// from the larger z toward the smaller.
				if (upperInterpolated.z > lowerInterpolated.z) {
					upperP = lowerInterpolated;
					lowerP = upperInterpolated;					
				}
				segV.set(upperP);
				segV.sub(lowerP);
				float segmentLen = segV.length();
				segV.normalize();
				// Steps are half a voxel along the unit direction and include the end when the
				// length is a multiple of 0.5; indices are rounded with no bounds check, so all
				// path points must already lie inside the grid.
				for (float segP=0; segP <= segmentLen; segP+=0.5f) {
					v.set(segV); // This is the normalized direction vector, not fixed at 0.5f length!
					v.scale(segP);
					v.add(lowerP);
					params.voxelSplintMask[(int) (v.z+0.5f)][(int) (v.y+0.5f)*xsize + (int) (v.x+0.5f)] = WALL_VALUE;
				}
			}
		}
	}	

	/**
	 * This method will find the average center points of the lower and upper lines of the splint. Then, it
	 * will simply rasterize a plane passing through the center point and perpendicular to the insertion vector
	 * onto the voxel grid.<br>
	 * We need this plane as a stopper for flood fill that will traverse the cavity on its journey from
	 * one side of the splint tooth/shell to the other. This is really the first step in "cutting out"
	 * what is an inside or an outside.
	 * 
	 * @param params
	 * @param lowerPath
	 * @param upperPath
	 * @param lowerInsertionDirection
	 * @param upperInsertionDirection
	 * @param WALL_VALUE
	 */
	private void rasterizeSplintTopAndBottomOntoVoxelBuffer(GuideParams params, Point3f[] lowerPath, Point3f[] upperPath, Vector3f lowerInsertionDirection, Vector3f upperInsertionDirection, short WALL_VALUE) {
		// WARNING
		// WARNING  FIXME: We need to return a whole list of "fill then finalize" operations on the voxel
		// WARNING         buffer as we might be doing upper and lower jaw separately in theory.
		// WARNING  
		float samples = 0;
		Point3f pLower = new Point3f(0,0,0);
		Point3f pUpper = new Point3f(0,0,0);
		Math.max(lowerPath.length / 10, 1);
		// Both paths are averaged over the lower path's length, so upperPath must be at least as
		// long.
		for (int i=0; i<lowerPath.length; i++) {
			pLower.x += lowerPath[i].x;
			pLower.y += lowerPath[i].y;
			pLower.z += lowerPath[i].z;
			pUpper.x += upperPath[i].x;
			pUpper.y += upperPath[i].y;
			pUpper.z += upperPath[i].z;
			samples++;
		}
		pLower.x /= samples;
		pLower.y /= samples;
		pLower.z /= samples;
		pUpper.x /= samples;
		pUpper.y /= samples;
		pUpper.z /= samples;
		// Construct a vector triade with the insertion direction as the third axis
		Vector3f vLowerRight = new Vector3f(1,0,0);
		Vector3f vLowerUp = new Vector3f();
		vLowerUp.cross(lowerInsertionDirection, vLowerRight);
		vLowerUp.normalize();
		vLowerRight.cross(lowerInsertionDirection, vLowerUp);
		vLowerRight.normalize();
		Vector3f vUpperRight = new Vector3f(1,0,0);
		Vector3f vUpperUp = new Vector3f();
		vUpperUp.cross(upperInsertionDirection, vUpperRight);
		vUpperUp.normalize();
		vUpperRight.cross(upperInsertionDirection, vUpperUp);
		vUpperRight.normalize();
		// Now, rasterize planes at the given points in the volume
		rasterizePlaneOntoBulkVolume(pLower, vLowerRight, vLowerUp, WALL_VALUE, params);
		rasterizePlaneOntoBulkVolume(pUpper, vUpperRight, vUpperUp, WALL_VALUE, params);
	}

	
	/**
	 * Flood fill routine in the volume with boundaries. The result must be none, one or two cavities within
	 * the volume delimited by planes and shell walls
	 * 
	 * @param params
	 * @param lowerPath
	 * @param upperPath
	 * @param WALL_VALUE
	 * @param INSIDE_VALUE
	 */
	private void floodFillMainSplintBulk(GuideParams params, Point3f[] lowerPath, Point3f[] upperPath, short WALL_VALUE, short INSIDE_VALUE) {
		// Find some inside point. For this, we take the midpoint from one of the arrays, then
		// walk perpendicular to the direction of the structure in x,y, at 4 voxels distance
		int centerI = lowerPath.length/4;
		Point3f ffSeed = new Point3f(
				0.5f*lowerPath[centerI].x+0.5f*upperPath[centerI].x,
				0.5f*lowerPath[centerI].y+0.5f*upperPath[centerI].y,
				0.5f*lowerPath[centerI].z+0.5f*upperPath[centerI].z);
		Vector3f toNext = new Vector3f(lowerPath[centerI+1]);
		toNext.sub(lowerPath[centerI]);
		// (x,y) becomes (y,-x), a 90° turn in the xy plane, and the scale of -4 then moves the
		// seed 4 voxels sideways; a step of (1,0,0) becomes (0,-1,0) and then an offset of
		// (0,4,0).
		float oldX = toNext.x;
		toNext.x = toNext.y;
		toNext.y = -oldX;
		toNext.normalize();
		toNext.scale(-4f);
		ffSeed.add(toNext);
		//
		Point3i seed = new Point3i((int)ffSeed.x, (int)ffSeed.y, (int)ffSeed.z);
		//
		markVolumeBoundaryWithValue(params.voxelSplintMask, (short)999); // Make outer boundaries of volume, so no leakage can happen
		// A non-zero boundary value guarantees that the west and east scans and the neighbour
		// lookups at y±1 and z±1 stop before they leave the array.
		int val = params.voxelSplintMask[seed.z][(int)(seed.y)*xsize+seed.x]; 
		// If the seed lands on a wall voxel, no fill happens at all, and the volume keeps only the
		// boundary marking.
		if (val == WALL_VALUE) {
			return; // Not good
		} else {
			// Create a stack to hold all the points though
			Stack<Point3i> stack = new Stack<Point3i>();
			// put the current point on the stack
			stack.push(seed); 
			do {
				// pop last point off stack
				Point3i p = stack.pop();
				Point3i w = new Point3i(p);
				Point3i e = new Point3i(p);
				// temporarily move the west pointer
				while (params.voxelSplintMask[w.z][w.y*xsize+w.x] < 1) {
					w.x--;
				}
				// temporarily move the east pointer
				while (params.voxelSplintMask[e.z][e.y*xsize+e.x] < 1) {
					e.x++;
				}
				//
				// now paint all the pixels from west to east
				for (int xpos=w.x+1; xpos<e.x; xpos++) {
					params.voxelSplintMask[w.z][w.y*xsize+xpos] = INSIDE_VALUE;
					// put supernorth pixel on stack (if not a barrier, and not painted yet)
					if (params.voxelSplintMask[w.z][(w.y-1)*xsize+xpos] < 1) {
						stack.add(new Point3i(xpos, w.y-1, w.z)); }
					// put subnorth pixel on stack (if not a barrier, and not painted yet)
					if (params.voxelSplintMask[w.z][(w.y+1)*xsize+xpos] < 1) {
						stack.add(new Point3i(xpos, w.y+1, w.z)); }
					// put superior pixel on stack (if not a barrier, and not painted yet)
					if (params.voxelSplintMask[w.z-1][(w.y)*xsize+xpos] < 1) {
						stack.add(new Point3i(xpos, w.y, w.z-1)); }
					// put inferior pixel on stack (if not a barrier, and not painted yet)
					if (params.voxelSplintMask[w.z+1][(w.y)*xsize+xpos] < 1) {
						stack.add(new Point3i(xpos, w.y, w.z+1)); }
				}
				// loop unless stack is empty
			} while (stack.size() > 0);
		}
	}

	/**
	 * Creates a heavy outline region of EXPANSION_VALUE around the
	 * outside edge of the splint and then turns it into inside voxels,
	 * which grows the inside by one voxel.
	 * 
	 * @param params
	 * @param WALL_VALUE
	 * @param INSIDE_VALUE
	 */
	private void finalizeMainSplintBulk(GuideParams params, short WALL_VALUE, short INSIDE_VALUE) {
		// First, remove the outside
		markVolumeBoundaryWithValue(params.voxelSplintMask, (short)0);
		for (int z=0; z<zsize; z++) {
			for (int y=0; y<ysize; y++) {
				for (int x=0; x<xsize; x++) {
					// After this loop only INSIDE_VALUE voxels and any other values already in the
					// mask remain; walls become 0.
					if (params.voxelSplintMask[z][y*xsize+x] == WALL_VALUE) {
						params.voxelSplintMask[z][y*xsize+x] = 0;
					}
				}
			}
		}
		// Then, set a large expansion area around the inside
		final short EXPANSION_VALUE = 2;
		// Edge voxels are skipped so the 3×3×3 neighbourhood stays inside the array; as a result,
		// the outermost layer is never grown into.
		for (int z=1; z<zsize-1; z++) {
			for (int y=1; y<ysize-1; y++) {
				for (int x=1; x<xsize-1; x++) {
					if (params.voxelSplintMask[z][y*xsize+x] == INSIDE_VALUE) continue;
					loopz:
					for (int zz=z-1; zz<=z+1; zz++) {
						for (int yy=y-1; yy<=y+1; yy++) {
							for (int xx=x-1; xx<=x+1; xx++) {
								// Any one of the 27 neighbours being inside is enough; the
								// labelled break stops the search at the first hit.
								if (params.voxelSplintMask[zz][yy*xsize+xx] == INSIDE_VALUE) {
									params.voxelSplintMask[z][y*xsize+x] = EXPANSION_VALUE;
									break loopz;
								}
							}
						}						
					}
				}
			}
		}
		// Then, re-touch all voxels so that no unwanted expansion voxels are left
		for (int z=0; z<zsize; z++) {
			for (int y=0; y<ysize; y++) {
				for (int x=0; x<xsize; x++) {
					// Any voxel that already held 2 before this method ran is also turned into
					// inside here.
					if (params.voxelSplintMask[z][y*xsize+x] == EXPANSION_VALUE) {
						params.voxelSplintMask[z][y*xsize+x] = INSIDE_VALUE;						
					}
				}
			}
		}
	}



	/**
	 * 
	 * @param params
	 * @param lowerPath
	 * @param upperPath
	 * @param reinforcementMask
	 * @param lowerInsertionDirection
	 * @param upperInsertionDirection
	 * @param reinforcementRadiusMM
	 * @param INSIDE_VALUE
	 */	
	private void addReinforcementRidgeToSplintBulk(GuideParams params, Point3f[] lowerPath, Point3f[] upperPath, boolean[] reinforcementMask, Vector3f lowerInsertionDirection, Vector3f upperInsertionDirection, float reinforcementRadiusMM, short INSIDE_VALUE) {
		// 3601 samples span the path index range; for a path of 3600 points, i 1800 gives origF
		// 1799.5, origI 1799 and along 0.5, and i 3600 gives the last index with along 0.
		for (int i=0; i<=3600; i++) {
			float origF = i/3600.0f*(upperPath.length-1);
			int origI = ((int)origF);
			//
			if (reinforcementMask[origI] == false) continue; // only for posterior halves
			// The target thickness is in voxels; 3 mm at 0.2 mm per voxel with gen_scale 1 gives
			// 15.
			float requiredThickness = (float)((reinforcementRadiusMM/pixelsize)*gen_scale);

			float existingThickness = lowerPath[origI].distance(upperPath[origI]);

			// Only the shortfall is added: with a target of 15 and a wall 10 voxels between the
			// paths, balls start at radius 5.
			float bulgeRadius =  requiredThickness - existingThickness;
			if (bulgeRadius > 0) {
				float along = origF-origI;
				// Determine direction in which to search for more material
				Vector3f inward = findInwardsVectorAtPathPoint(upperPath, origI, upperInsertionDirection);
				// An inward vector of near-zero length is skipped, because no offset direction can
				// be taken from it.
				if (inward.lengthSquared() < 0.00001f) continue;
				// The ball centre is interpolated between upper points origI and origI+1, wrapping
				// to 0 at the end of the path.
				Point3f pnt = new Point3f(
						upperPath[origI].x*(1.0f-along)+upperPath[(origI+1)%upperPath.length].x*along,
						upperPath[origI].y*(1.0f-along)+upperPath[(origI+1)%upperPath.length].y*along,
						upperPath[origI].z*(1.0f-along)+upperPath[(origI+1)%upperPath.length].z*along);
				// The start point is offset by inward times bulgeRadius, and the step between
				// balls is then half of that offset.
				inward.scale(bulgeRadius);
				pnt.add(inward);
				inward.scale(0.5f);
				// Add a row of shrinking balls further inward from the given position.
				for (int b=0; b<6; b++) {
					// Six balls are placed with radii falling linearly from bulgeRadius to
					// bulgeRadius/6 (5, 4.17, …, 0.83 for radius 5); a ball that would cross the
					// grid edge is dropped whole by addMaterialAtPoint.
					float radius = (bulgeRadius)*(6.0f-b)/6.0f;
					Point3f pnt2 = new Point3f(pnt);
					Vector3f inward2 = new Vector3f(inward);
					inward2.scale(b);
					pnt2.add(inward2);
					addMaterialAtPoint(pnt2, radius, INSIDE_VALUE, params);	
				}
			}
		}
	}

	
	/**
	 * 
	 * @param params
	 * @param lowerPath
	 * @param upperPath
	 * @param holes
	 * @param holeDiameterMM
	 * @param upperInsertionDirection
	 */
	private void drillRetainerHolesToSplintBulk(GuideParams params, Point3f[] lowerPath, Point3f[] upperPath, Point3f[] holes, float holeDiameterMM, Vector3f upperInsertionDirection) {
		// A null or empty hole list leaves the volume unchanged.
		if (holes  == null || holes.length <= 0) return;
		for (int i=0; i<holes.length; i++) {
			// Find the nearest point
			Point3f holePnt = holes[i];
			int closest = 0;
			float closestDist = 99999.9f;
			// The nearest upper path index is found by a linear search over all points, with the
			// first of any tied minimum kept.
			for (int j=0; j<upperPath.length; j++) {
				float d = holePnt.distance(upperPath[j]);
				if (d < closestDist) {
					closestDist = d;
					closest = j;
				}
			}
			// Then, take the drilling depth from the shell thickness at that point
			float origF = closest;
			int origI = ((int)origF);
			// Depth is the lower-to-upper distance at that index plus 10%; for 10 voxels it gives
			// 11.
			float existingThickness = lowerPath[origI].distance(upperPath[origI])*1.1f; // Try to dig deeper to get a complete hole
			// We propose to drill a retention hole no matter how the geometry looks
			// Still, we go along the direction specified by the splint workflow
			for (float phase=-existingThickness/20; phase <= existingThickness; phase+=0.5f) {
				Point3f pnt2 = new Point3f(holePnt);
				Vector3f v = new Vector3f(upperInsertionDirection);
				v.scale(phase);
				pnt2.add(v);
				// Value 0 clears voxels; the radius is half the diameter converted to voxels, so 2
				// mm at 0.2 mm per voxel gives a radius of 5.
				addMaterialAtPoint(pnt2, (holeDiameterMM/2)/pixelsize, (short)0, params);
			}
		}
	}

	
	/**
	 * 
	 * @param params
	 * @param lowerPath
	 * @param upperPath
	 * @param upperInsertionDirection
	 * @param extensionThicknessMM
	 * @param extensionWidthMM
	 * @param reinforcementMask
	 * @param INSIDE_VALUE
	 */
	private void addExtensionBrimToSplintBulk(GuideParams params, Point3f[] lowerPath, Point3f[] upperPath, Vector3f upperInsertionDirection, float extensionThicknessMM, float extensionWidthMM, boolean[] reinforcementMask, short INSIDE_VALUE) {
		
		// Both sizes are converted to voxels; 4 mm wide and 2 mm thick at 0.2 mm per voxel give 20
		// and 10.
		float width = extensionWidthMM/pixelsize;
		float thickness = extensionThicknessMM/pixelsize;
		
		for (int i=0; i<=3600; i++) {
			float origF = i/3600.0f*(upperPath.length-1);
			int origI = ((int)origF);
			//
			if (reinforcementMask[origI] == true) continue; // only for non-posterior halves
			// Determine direction in which to search for more material
			Vector3f inward = findInwardsVectorAtPathPoint(upperPath, origI, upperInsertionDirection);
			float along = origF-origI;
			if (inward.lengthSquared() < 0.00001f) continue;
			Point3f pnt = new Point3f(
					upperPath[origI].x*(1.0f-along)+upperPath[(origI+1)%upperPath.length].x*along,
					upperPath[origI].y*(1.0f-along)+upperPath[(origI+1)%upperPath.length].y*along,
					upperPath[origI].z*(1.0f-along)+upperPath[(origI+1)%upperPath.length].z*along);
			// The inward vector is reversed so the row of balls grows outward from the path.
			inward.scale(-1.0f);
			Vector3f down = new Vector3f(upperInsertionDirection);
			// The centre line is shifted half the thickness along upperInsertionDirection, so
			// balls of radius thickness/2 span from the path level to one full thickness along
			// that direction.
			down.scale(thickness/2f);
			pnt.add(down);
			// Add a row of balls outward from the given position.
			for (float b=0; b<width; b+=0.5f) {
				Point3f pnt2 = new Point3f(pnt);
				Vector3f inward2 = new Vector3f(inward);
				inward2.scale(b);
				pnt2.add(inward2);
				addMaterialAtPoint(pnt2, thickness/2f, INSIDE_VALUE, params);	
			}
		}
	}

	
}
