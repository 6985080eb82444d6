/*
 * Builds a dental splint mesh from a lower and an upper model. Path loops are turned into voxel
 * coordinates and a splint bulk is drawn into a short voxel mask. Each model is then drawn into
 * the voxel buffers and material is carved away along its insertion direction. Thin and stray
 * parts are removed, and marching cubes extracts triangles that are shifted back into millimeters.
 * The steps share plain fields and the guideParams object, so createDentalSplintForModels has to
 * run them in the order shown.
 */
package torrotor.ui;
import java.awt.Frame;
import java.util.Arrays;

import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;
import javax.media.j3d.Geometry;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import belsatec.implant.ModelChangeListener;
import torrotor.renderer.ControlledOverlay3D;
import torrotor.renderer.MarchingCubes;

/**
 * Holds generation state in plain fields that every helper reads, so each call to
 * createDentalSplintForModels overwrites the values left by the previous call.
 */
public class GuideCreation implements IDrawListener, ModelChangeListener, EventHandler<KeyEvent> {
    Vector3d m_InsertionDirection;
    /**
     * Replaced with 0.2 at the start of createDentalSplintForModels, so 0.15 never reaches a
     * splint run.
     */
    float GUIDE_AND_SPLINT_VOXEL_RESOLUTION = 0.15f;
    float guide_thickness = 2.0f;
    /**
     * guide_gap, gap_width and full_width are all recomputed from gapToTeethMM on every splint
     * run.
     */
    float guide_gap = 0.13f;
    float full_width = 16.0f;
    float gap_width = 2.0f;
    /**
     * Millimeters per voxel, read from the voxel cube; used to turn millimeter widths and
     * coordinates into voxel counts.
     */
    float pixelsize;
    int xsize;
    int ysize;
    int zsize;
    double gen_scale = 1.0;
    double pstep;
    /**
     * Marked volatile so a progress value written on one thread is seen by others reading it.
     */
    volatile double prog;
    /**
     * The min bounds are subtracted from every path point in convertPathToVoxelCoordinates to
     * shift it into buffer-local coordinates.
     */
    float minx = 1000000000.0f;
    float maxx = -1.0E9f;
    float miny = 1000000000.0f;
    float maxy = -1.0E9f;
    float minz = 1000000000.0f;

    /**
     * One instance is reused across runs; it carries the scan data, the splint mask and the final
     * mesh arrays.
     */
    final GuideParams guideParams = new GuideParams();

    // find an inwards unit vector at pathpoint #i. Unit vector points inside the smart loop. pathPlaneNormal being the same for all path points.
    private Vector3f findInwardsVectorAtPathPoint(Point3f[] path, int i, Vector3f pathPlaneNormal) {
        // The loop is closed, so indices wrap around: with 100 points, i=0 gives bef=99 and aft=1.
        int bef = (i - 1 + path.length) % path.length; // point before (increase length to avoid possibility of negative value for i=0
        int aft = (i + 1) % path.length;
        Point3f p_i = new Point3f(path[i]); // pathPoint_i
        Point3f p_im1 = new Point3f(path[bef]);
        p_i.sub(p_im1);
        Vector3f v1 = new Vector3f(p_i); // path vector before i
        p_i = new Point3f(path[i]);
        Point3f p_ip1 = new Point3f(path[aft]);
        p_ip1.sub(p_i);
        Vector3f v2 = new Vector3f(p_ip1); // path vector after i
        // v1+v2 equals path[aft]-path[bef], a central-difference tangent at point i.
        v1.add(v2); // sum of path direction changes

        // The sum is zero when the two neighbors coincide; a zero vector is then returned, so a
        // caller that scales and adds it leaves the point where it was.
        if (v1.lengthSquared() > 0.000000001f) {
            v1.normalize();
            Vector3f inward = new Vector3f();
            // The sign is fixed, so which side counts as inward depends on how the loop winds
            // around pathPlaneNormal.
            inward.cross(v1, pathPlaneNormal); // sideways of path direction on splint plane
            inward.normalize();
            inward.scale(-1);
            return inward; // unit vector in inward direction
        } else return new Vector3f(0, 0, 0);
    }

    // creates a copy of the upper path where the points outside the reinforced section are moved inwards by the extension width
    private Point3f[] createInsetUpperPath(Point3f[] lowerPath, Point3f[] upperPath, Vector3f upperInsertionDirection, boolean[] reinforcementMask, float extensionThicknessMM, float extensionWidthMM) {
        // If the mask never changes value, the whole loop 0..length-1 is treated as the outside
        // stretch.
        int firstOut = 0;
        int lastOut = upperPath.length - 1;
        boolean weAreIn = reinforcementMask[0];
        // find where the path leaves and re-enters the reinforced section
        for (int i = 1; i < upperPath.length; i++) {
            // Later transitions overwrite earlier ones, so with several outside stretches only the
            // last in-to-out and out-to-in changes are kept. Example: mask true for 0..9, false
            // for 10..89 and true for 90..99 gives firstOut=10 and lastOut=89.
            if (!reinforcementMask[i] && weAreIn) {
                firstOut = i;
                weAreIn = false;
            }
            if (reinforcementMask[i] && !weAreIn) {
                lastOut = i - 1;
                weAreIn = true;
            }
        }
        int last = lastOut;
        // Example: with 100 points, false for 0..9 and 90..99 and true elsewhere, firstOut=90 and
        // lastOut=9; last becomes 109 and outsideLength becomes 19.
        if (last < firstOut) last += upperPath.length; // section wraps over the loop start
        int outsideLength = last - firstOut;
        int fadeDist = outsideLength / 10;
        // The fade span is a tenth of the outside stretch but at least 5 points, so outsideLength
        // 19 gives 1, which is raised to 5.
        if (fadeDist < 5) fadeDist = 5;

        Point3f[] ret = new Point3f[upperPath.length];
        // Converts the brim width from millimeters to voxels, for example 2 mm at 0.2 mm per voxel
        // is 10 voxels.
        float widthInVoxels = extensionWidthMM / pixelsize;
        for (int i = 0; i < upperPath.length; i++) {
            if (!reinforcementMask[i]) {
                // The upper insertion direction serves as the path plane normal when choosing the
                // inward side.
                Vector3f inward = findInwardsVectorAtPathPoint(upperPath, i, upperInsertionDirection);
                float fadeScaler = getFadeScalerForPosition(i, firstOut, lastOut, fadeDist, upperPath.length);
                inward.scale(widthInVoxels * fadeScaler);
                Point3f p = new Point3f(upperPath[i]);
                p.add(inward);
                ret[i] = p;
            } else {
                // Points inside the reinforced section are copied unchanged, so only the outside
                // stretch is pulled in.
                ret[i] = new Point3f(upperPath[i]);
            }
        }
        return ret;
    }

    // scaler for fading the inset near the ends of the section; the computed fade is currently overridden with 1
    private float getFadeScalerForPosition(int i, int firstOut, int lastOut, int fadeDist, int loopLength) {
        // Takes the smallest ratio of distance to fadeDist, measured from firstOut and to lastOut.
        // Example: firstOut=10, fadeDist=5 and i=12 give 2/5=0.4.
        float ret = 1.0f;
        int dist = 0;
        if (i > firstOut) {
            dist = i - firstOut;
            if (dist < fadeDist) ret = (float) dist / fadeDist;
        }
        // The shifted copies of i and lastOut catch stretches that wrap past the loop start.
        // Example: firstOut=98 in a loop of 100 and i=1 give ii=101 and dist=3.
        int ii = i + loopLength;
        if (ii > firstOut) {
            dist = ii - firstOut;
            if (dist < fadeDist) ret = Math.min(ret, (float) dist / fadeDist);
        }
        if (i < lastOut) {
            dist = lastOut - i;
            if (dist < fadeDist) ret = Math.min(ret, (float) dist / fadeDist);
        }
        int lastOut2 = lastOut + loopLength;
        if (i < lastOut2) {
            dist = lastOut2 - i;
            if (dist < fadeDist) ret = Math.min(ret, (float) dist / fadeDist);
        }
        ret = 1.0f;
        return ret;
    }

    // rasterizes the splint bulk between the lower and upper paths into the voxel splint mask
    private void createSplintBulkVolume(GuideParams params, Point3f[] lowerPath, Point3f[] upperPath, boolean[] reinforcementMask, Point3f[] holes, float holeDiameterMM, float extensionThicknessMM, float extensionWidthMM, Vector3f lowerInsertionDirection, Vector3f upperInsertionDirection, float reinforcementRadiusMM) {
        if (lowerPath == null) {
            TESTCODE_generateTestSplintBulkPaths(lowerPath, upperPath, reinforcementMask, lowerInsertionDirection, upperInsertionDirection);
        }
        // A missing mask is treated as all false, so no ridge is marked and, with an extension,
        // every upper point is inset.
        if (reinforcementMask == null) {
            reinforcementMask = new boolean[lowerPath.length];
            Arrays.fill(reinforcementMask, false);
        }
        // Walls and interior get two distinct marker values, passed to the wall, fill and finalize
        // steps.
        short WALL_VALUE = 99;
        short INSIDE_VALUE = 1500;
        // Both brim thickness and brim width must be above the small threshold; zero in either
        // disables both the inset and the brim.
        boolean hasExtension = extensionThicknessMM > 0.0001f && extensionWidthMM > 0.0001f;
        Point3f[] shrunkUpperPath = null;
        if (hasExtension) {
            shrunkUpperPath = createInsetUpperPath(lowerPath, upperPath, upperInsertionDirection, reinforcementMask, extensionThicknessMM, extensionWidthMM);
        }
        // The side wall and the fill use the inset upper outline when a brim is present, while the
        // top and bottom use the original upper path.
        rasterizeSplintWallOntoVoxelBuffer(params, lowerPath, hasExtension ? shrunkUpperPath : upperPath, WALL_VALUE);
        rasterizeSplintTopAndBottomOntoVoxelBuffer(params, lowerPath, upperPath, lowerInsertionDirection, upperInsertionDirection, WALL_VALUE);
        floodFillMainSplintBulk(params, lowerPath, hasExtension ? shrunkUpperPath : upperPath, WALL_VALUE, INSIDE_VALUE);
        finalizeMainSplintBulk(params, WALL_VALUE, INSIDE_VALUE);
        // Ridge, brim and holes are added only after the bulk is finalized, so they are applied to
        // the finished interior values; the eight blur passes come last.
        addReinforcementRidgeToSplintBulk(params, lowerPath, upperPath, reinforcementMask, lowerInsertionDirection, upperInsertionDirection, reinforcementRadiusMM, INSIDE_VALUE);
        if (hasExtension) {
            addExtensionBrimToSplintBulk(params, lowerPath, shrunkUpperPath, upperInsertionDirection, extensionThicknessMM, extensionWidthMM, reinforcementMask, INSIDE_VALUE);
        }
        if (holes != null && holes.length > 0) {
            drillRetainerHolesToSplintBulk(params, lowerPath, upperPath, holes, holeDiameterMM, upperInsertionDirection);
        }
        for (int blurPass = 0; blurPass < 8; blurPass++) {
            blurSplintBulk(params);
        }
    }

    // draws spikes along both insertion directions into the splint mask for visual checking
    private void TESTCODE_burnDirectionSpikesToData(GuideParams params, Vector3f lowerInsertionDirection, Vector3f upperInsertionDirection, Point3f[] lowerPath, Point3f[] upperPath) {
        // Steps half a voxel at a time up to 200 voxels along each direction from the point three
        // quarters along the path, filling a 21 by 21 square in each slice it reaches.
        short INSIDE_VALUE = 1500;
        Point3f lowDir = new Point3f(lowerInsertionDirection);
        Point3f uppDir = new Point3f(upperInsertionDirection);
        for (float phase = 0; phase < 200; phase += 0.5f) {
            Point3f pnt = new Point3f(lowerPath[lowerPath.length * 3 / 4]);
            Point3f lowDir2 = new Point3f(lowDir);
            lowDir2.scale(phase);
            pnt.add(lowDir2);
            int xx = (int) pnt.x;
            int yy = (int) pnt.y;
            int zz = (int) pnt.z;
            // The 10-voxel margin keeps the square inside the slice; slice 0 is excluded because
            // zz must be above 0.
            if (zz > 0 && zz < zsize && yy > 10 && yy < ysize - 11 && xx > 10 && xx < xsize - 11) {
                for (int yyy = yy - 10; yyy <= yy + 10; yyy++) {
                    for (int xxx = xx - 10; xxx <= xx + 10; xxx++) {
                        params.voxelSplintMask[zz][yyy * xsize + xxx] = INSIDE_VALUE;
                    }
                }
            }
            pnt = new Point3f(upperPath[lowerPath.length * 3 / 4]);
            Point3f uppDir2 = new Point3f(uppDir);
            uppDir2.scale(phase);
            pnt.add(uppDir2);
            xx = (int) pnt.x;
            yy = (int) pnt.y;
            zz = (int) pnt.z;
            if (zz > 0 && zz < zsize && yy > 10 && yy < ysize - 11 && xx > 10 && xx < xsize - 11) {
                for (int yyy = yy - 10; yyy <= yy + 10; yyy++) {
                    for (int xxx = xx - 10; xxx <= xx + 10; xxx++) {
                        params.voxelSplintMask[zz][yyy * xsize + xxx] = INSIDE_VALUE;
                    }
                }
            }
        }
    }

    // converts path points in place from millimeters to voxel buffer coordinates
    private void convertPathToVoxelCoordinates(GuideParams params, Point3f[] path) {
        // Points are changed in place, so the caller's arrays leave this method in voxel units.
        // Example: sizeZ 200, z=10 mm and pixelsize 0.2 give 50 voxels, which flips to 199-50=149
        // before scaling and the offsets.
        float zm1 = getVoxelCube().getSizeZ() - 1;
        for (int i = 0; i < path.length; i++) {
            Point3f pnt = path[i];
            pnt.z /= pixelsize;
            pnt.y /= pixelsize;
            pnt.x /= pixelsize;
            pnt.z = zm1 - pnt.z; // z axis is flipped in the voxel buffer
            pnt.z = (float) (pnt.z * gen_scale);
            pnt.y = (float) (pnt.y * gen_scale);
            pnt.x = (float) (pnt.x * gen_scale);
            pnt.z -= minz;
            pnt.y -= miny;
            pnt.x -= minx;
            pnt.z += (float) params.off;
            pnt.y += (float) params.off;
            pnt.x += (float) params.off;
        }
    }

    // converts paths and holes to voxel coordinates and computes insertion directions as normals of the path planes
    private void convertPathsAndInsertionDirectionsToVoxelCoordinates(GuideParams params, ControlledOverlay3D lowerModel, ControlledOverlay3D upperModel, Point3f[] lowerPath, Point3f[] upperPath, Point3f[] holes, Vector3f lowerInsertionDirection, Vector3f upperInsertionDirection) {
        convertPathToVoxelCoordinates(params, lowerPath);
        convertPathToVoxelCoordinates(params, upperPath);
        // Holes are optional; the two paths are required.
        if (holes != null) convertPathToVoxelCoordinates(params, holes);

        // Each plane normal is the cross product of two chords from point 0 to the points at n/3
        // and 2n/3. The lower point count also indexes the upper path, so the upper path needs at
        // least as many points.
        int pnts = lowerPath.length;
        Point3f lowerP1 = new Point3f(lowerPath[0]);
        Point3f lowerP2 = new Point3f(lowerPath[pnts / 3]);
        Point3f lowerP3 = new Point3f(lowerPath[2 * (pnts / 3)]);
        Vector3f lower1to2 = new Vector3f(lowerP2.x - lowerP1.x, lowerP2.y - lowerP1.y, lowerP2.z - lowerP1.z);
        lower1to2.normalize();
        Vector3f lower1to3 = new Vector3f(lowerP3.x - lowerP1.x, lowerP3.y - lowerP1.y, lowerP3.z - lowerP1.z);
        lower1to3.normalize();
        // The result is written into the caller's vector objects; only the lower normal is
        // negated.
        lowerInsertionDirection.cross(lower1to2, lower1to3);
        lowerInsertionDirection.normalize();
        lowerInsertionDirection.scale(-1);

        Point3f upperP1 = new Point3f(upperPath[0]);
        Point3f upperP2 = new Point3f(upperPath[pnts / 3]);
        Point3f upperP3 = new Point3f(upperPath[2 * (pnts / 3)]);
        Vector3f upper1to2 = new Vector3f(upperP2.x - upperP1.x, upperP2.y - upperP1.y, upperP2.z - upperP1.z);
        upper1to2.normalize();
        Vector3f upper1to3 = new Vector3f(upperP3.x - upperP1.x, upperP3.y - upperP1.y, upperP3.z - upperP1.z);
        upper1to3.normalize();
        upperInsertionDirection.cross(upper1to2, upper1to3);
        upperInsertionDirection.normalize();
    }

    /**
     * Result container: vertices in millimeters and indices as triples into vertices.
     */
    public class SplintModel {
        public Point3f[] vertices;
        public int[] indices;
    }


    /**
     * The paths, holes and insertion direction vectors passed in are changed in place to voxel
     * coordinates. The method returns null if preparing either model fails, and the progress
     * monitor must not be null.
     */
    public SplintModel createDentalSplintForModels(final ControlledOverlay3D lowerModel, final ControlledOverlay3D upperModel, Point3f[] lowerPath, Point3f[] upperPath, boolean[] reinforcementMask, float reinforcementMinimumThicknessMM, Point3f[] holes, float holeDiameterMM, Vector3f lowerInsertionDirection, Vector3f upperInsertionDirection, float gapToTeethMM,  float extensionThicknessMM, float extensionWidthMM, ProgressMonitor progressMonitor, boolean blur, Frame DEBUG_frame, boolean DEBUG_exportModel) {

        progressMonitor.setProgress(2);

        GUIDE_AND_SPLINT_VOXEL_RESOLUTION = 0.2f;

        // Sets up the voxel buffer around both models and shares its data array with guideParams
        // for the later steps.
        getVoxelCube().initVoxelBufferForModels(lowerModel, upperModel, 10.0f);
        guideParams.data = getVoxelCube().getData();
        gen_scale = 1;
        // find combined models min size (used to change Imagic3D coordinates to smaller ones
        setMinAndMaxBasedOnModels(lowerModel, upperModel, pixelsize, getVoxelCube().getSizeZ());
        progressMonitor.setProgress(3);

        pixelsize = getVoxelCube().getPixelSizeMM();

        guide_gap = gapToTeethMM;
        guide_thickness = 2.0f;
        // Example: a gap of 0.1 mm at 0.2 mm per voxel gives gap_width 0.5, and full_width is
        // 2/0.2+0.5=10.5. A negative gap is clamped to 0.
        gap_width = guide_gap / pixelsize;
        if (gap_width < 0) gap_width = 0;
        full_width = guide_thickness / pixelsize + gap_width;

        // pstep is saved so both the failure return and the normal end can restore it.
        double oldStep = pstep;
        progressMonitor.setProgress(5);
        // Pass 0 handles the lower model and pass 1 the upper one; the progress shown runs from 8
        // to 40 and then from 48 to 80.
        for (int pass = 0; pass < 2; pass++) {
            ControlledOverlay3D c = (pass == 0) ? lowerModel : upperModel;
            Geometry geom = c.getShape().getGeometry();

            if (!prepareForGuideCalculation(c, geom, guideParams, false)) { // true for resetting minx and friends where applicable
                pstep = oldStep;
                return null;
            }
            progressMonitor.setProgress(8 + pass * 40);
            if (pass == 0) {
                // Runs only on the first pass, because the paths are converted in place and a
                // second conversion would scale them again; the splint mask is shared by both
                // passes.
                convertPathsAndInsertionDirectionsToVoxelCoordinates(guideParams, upperModel, lowerModel, lowerPath, upperPath, holes, lowerInsertionDirection, upperInsertionDirection);
                guideParams.voxelSplintMask = new short[zsize][ysize * xsize];
                createSplintBulkVolume(guideParams, lowerPath, upperPath, reinforcementMask, holes, holeDiameterMM, extensionThicknessMM, extensionWidthMM, lowerInsertionDirection,  upperInsertionDirection, reinforcementMinimumThicknessMM);
            }
            progressMonitor.setProgress(10 + pass * 40);
            // The step size comes from the model extents. Example: x and y ranges of 100 give
            // 10/(300+300+300+300), about 0.0083.
            pstep = 10.0 / (3 * (maxy - miny) + 300 + 3 * (maxx - minx) + 300);
            prog = 10 + pass * 40;

            createGuideBulkVolume(c.getShape(), guideParams);
            progressMonitor.setProgress(20 + pass * 40);

            Shape3D shape = c.getShape();

            guideParams.tf = new Transform3D();
            c.getTransform(guideParams.tf);
            guideParams.controlledOverlay = c;
            if (pass == 0) {
                // Each pass carves along the other jaw's direction, with z negated to match the z
                // flip applied to path coordinates.
                m_InsertionDirection = new Vector3d(upperInsertionDirection);
                m_InsertionDirection.z = m_InsertionDirection.z * -1;
            } else {
                m_InsertionDirection = new Vector3d(lowerInsertionDirection);
                m_InsertionDirection.z = m_InsertionDirection.z * -1;
            }
            prog = 20 + pass * 40;
            drawShapeOntoVoxelBuffers(shape, guideParams);
            progressMonitor.setProgress(30 + pass * 40);

            // The carving order is casting rays along the insertion direction, smoothing the scan
            // silhouette, removing material under the scan, then cutting the gap.
            removeOccludedMaterialbyCastingRaysFromInsertionDirection(guideParams, guideParams.voxelSplintMask);
            progressMonitor.setProgress(33 + pass * 40);
            smoothAndFillIOScanSilhuette(guideParams);
            progressMonitor.setProgress(36 + pass * 40);
            removeMaterialUnderIOScan(guideParams.voxelSplintMask, guideParams);
            if (gap_width > 0) drawGuideGap2(guideParams.vec_vol, guideParams.voxelSplintMask, null);
            progressMonitor.setProgress(40 + pass * 40);

        } // passes => lower & upper

        // voxelb refers to the same array as the splint mask, not a copy.
        guideParams.voxelb = guideParams.voxelSplintMask;


        // remove thin features and keep only the largest connected part
        //----------------------------------------
        removeThinEdges(guideParams.voxelb, xsize, ysize, zsize, false, (int) (8.0 * gen_scale), 30, 999, guideParams);
        progressMonitor.setProgress(90);
        keepMaxConnected(guideParams.voxelb, 1, 1001, guideParams);

        // clear old data
        for (int z = 0; z < guideParams.dataZs; z++) {
            Arrays.fill(guideParams.data[z], (short) 0);
        }
        clearCubeBoundaryAndBlurResult(guideParams);


        progressMonitor.setProgress(95);
        MarchingCubes mc = createGuideModelWithMarchingCubes(guideParams);
        guideParams.vertices = mc.getVertices();
        guideParams.indices = mc.getIndices();
        // move vertices toward location in original scan
        for (int v = 0; v < guideParams.vertices.length; v++) {
            // Shifts vertices from buffer-local to model millimeters. Example: dataMinX=40 at 0.2
            // mm adds 8.1 mm. z gets no half-voxel offset and is lowered by dataZoffset+1 voxels.
            guideParams.vertices[v].x = (float) (guideParams.vertices[v].x + (guideParams.dataMinX + 0.5) * pixelsize);
            guideParams.vertices[v].y = (float) (guideParams.vertices[v].y + (guideParams.dataMinY + 0.5) * pixelsize);
            guideParams.vertices[v].z = (float) (guideParams.vertices[v].z + (guideParams.dataMinZ) * pixelsize);
            guideParams.vertices[v].z = (float) (guideParams.vertices[v].z - (guideParams.dataZoffset + 1.0f) * pixelsize);
        }

        // smooth the resulting mesh
        if (blur) {
            for (int s = 0; s < 2; s++) {
                blurSplintTriangleMesh(guideParams);
            }
        }

        // invert triangle face direction
        int swapper;
        // Swapping the second and third index of each triangle reverses its winding, which flips
        // its face normal.
        for (int ti = 0; ti < guideParams.indices.length / 3; ti++) {
            swapper = guideParams.indices[ti * 3 + 1];
            guideParams.indices[ti * 3 + 1] = guideParams.indices[ti * 3 + 2];
            guideParams.indices[ti * 3 + 2] = swapper;
        }


        progressMonitor.setProgress(100);

        if (DEBUG_exportModel) {
            boolean includeTextFile = false;
            exportGuideModel(guideParams, true, includeTextFile, DEBUG_frame);
        }

        pstep = oldStep;

        SplintModel ret = new SplintModel();
        // The returned model shares its arrays with guideParams instead of copying them.
        ret.vertices = (guideParams.vertices);
        ret.indices = (guideParams.indices);

        progressMonitor.close();
        return ret;
    }

    /**
     * Smooths by averaging over faces. Each face adds all three of its corners to each corner and
     * adds 3 to that corner's count. A vertex in 6 faces sums itself 6 times and each of its 6
     * ring neighbors twice, over 18. The result goes into a new array, and the old points stay
     * unchanged.
     */
    private void blurSplintTriangleMesh(GuideParams params) {
        Point3f[] vertices2 = new Point3f[params.vertices.length];
        int[] counts = new int[params.vertices.length];
        Arrays.fill(counts, 0);
        for (int i = 0; i < vertices2.length; i++) {
            vertices2[i] = new Point3f(0, 0, 0);
        }
        for (int i = 0; i < params.indices.length / 3; i++) { // loop over faces
            int tri = i * 3;
            vertices2[params.indices[tri]].add(params.vertices[params.indices[tri]]);
            vertices2[params.indices[tri]].add(params.vertices[params.indices[tri + 1]]);
            vertices2[params.indices[tri]].add(params.vertices[params.indices[tri + 2]]);
            vertices2[params.indices[tri + 1]].add(params.vertices[params.indices[tri]]);
            vertices2[params.indices[tri + 1]].add(params.vertices[params.indices[tri + 1]]);
            vertices2[params.indices[tri + 1]].add(params.vertices[params.indices[tri + 2]]);
            vertices2[params.indices[tri + 2]].add(params.vertices[params.indices[tri]]);
            vertices2[params.indices[tri + 2]].add(params.vertices[params.indices[tri + 1]]);
            vertices2[params.indices[tri + 2]].add(params.vertices[params.indices[tri + 2]]);
            counts[params.indices[tri]] = counts[params.indices[tri]] + 3;
            counts[params.indices[tri + 1]] = counts[params.indices[tri + 1]] + 3;
            counts[params.indices[tri + 2]] = counts[params.indices[tri + 2]] + 3;
        }
        for (int i = 0; i < vertices2.length; i++) {
            vertices2[i].scale(1.0f / counts[i]);
        }
        params.vertices = vertices2;
    }

    // updates the progress bar and progress monitor of the params on the event dispatch thread
    private void setProgress(GuideParams guideParams, int progress) {
        if (guideParams.progressBar != null) {
            // The updates are queued on the Swing event thread with invokeLater, so the method can
            // be called from a worker thread, but the bar and monitor change only later.
            SwingUtilities.invokeLater(() -> guideParams.progressBar.setValue(progress));
        }
        if (guideParams.progressMonitor != null) {
            SwingUtilities.invokeLater(() -> guideParams.progressMonitor.setProgress(progress));
        }
    }

}
