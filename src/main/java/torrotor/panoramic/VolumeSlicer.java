/*
 * Samples the raw volume along a panoramic curve. Each curve entry holds a curve point and two
 * points giving the direction across the curve (through the thickness) and upwards; every z row
 * of the range is sampled through the whole thickness with trilinear interpolation, so the result
 * is a slab that the panoramic renderer can ray trace.
 */
package torrotor.panoramic;

import java.util.ArrayList;

import torrotor.ui.SimpleStoppable;

import sellemex.math.RxVector3;

public class VolumeSlicer {

    private VolumeSlicer() {
    }

    /**
     * Fills out[z - minZ][i * thickness + t] for every curve point i and every step t across the
     * curve, centred on the curve. Voxels outside the volume read as 0. The stop handle is
     * checked before each curve point.
     *
     * @param panPnts curve entries {point, point across, point upwards}
     * @param volume slices addressed volume[z][x + y * sizeX]
     * @param out array of (maxZ - minZ) rows of panPnts.size() * thickness samples
     */
    public static void getPanoramicPixelsForRender(ArrayList<RxVector3[]> panPnts, int sizeX, int sizeY, int sizeZ,
            int thickness, int minZ, int maxZ, short[][] volume, short[][] out, SimpleStoppable stop) {
        if (panPnts == null || volume == null || out == null) {
            return;
        }
        int th = Math.max(1, thickness);
        int rows = Math.min(maxZ - minZ, out.length);
        for (int i = 0; i < panPnts.size(); i++) {
            if (stop != null && !stop.isRun()) {
                return;
            }
            RxVector3[] pv = panPnts.get(i);
            RxVector3 uw = unit(pv[1].sub(pv[0]));
            RxVector3 uh = unit(pv[2].sub(pv[0]));
            RxVector3 start = pv[0].add(uw.scale(-0.5 * th)).add(uh.scale(minZ));
            for (int t = 0; t < th; t++) {
                RxVector3 col = start.add(uw.scale(t));
                int c = i * th + t;
                for (int r = 0; r < rows; r++) {
                    if (c >= out[r].length) {
                        continue;
                    }
                    RxVector3 p = col.add(uh.scale(r));
                    out[r][c] = sample(volume, sizeX, sizeY, sizeZ, p.x, p.y, p.z);
                }
            }
        }
    }

    private static RxVector3 unit(RxVector3 v) {
        double len = v.len();
        return len > 0 ? v.scale(1.0 / len) : v;
    }

    /**
     * Trilinear interpolation of the volume at (x, y, z); 0 outside the volume.
     */
    static short sample(short[][] volume, int sizeX, int sizeY, int sizeZ, double x, double y, double z) {
        int x0 = (int) Math.floor(x);
        int y0 = (int) Math.floor(y);
        int z0 = (int) Math.floor(z);
        if (x0 < 0 || y0 < 0 || z0 < 0 || x0 >= sizeX || y0 >= sizeY || z0 >= sizeZ) {
            return 0;
        }
        double fx = x - x0, fy = y - y0, fz = z - z0;
        int x1 = Math.min(x0 + 1, sizeX - 1);
        int y1 = Math.min(y0 + 1, sizeY - 1);
        int z1 = Math.min(z0 + 1, sizeZ - 1);
        double c00 = lerp(voxel(volume, sizeX, x0, y0, z0), voxel(volume, sizeX, x1, y0, z0), fx);
        double c10 = lerp(voxel(volume, sizeX, x0, y1, z0), voxel(volume, sizeX, x1, y1, z0), fx);
        double c01 = lerp(voxel(volume, sizeX, x0, y0, z1), voxel(volume, sizeX, x1, y0, z1), fx);
        double c11 = lerp(voxel(volume, sizeX, x0, y1, z1), voxel(volume, sizeX, x1, y1, z1), fx);
        double v = lerp(lerp(c00, c10, fy), lerp(c01, c11, fy), fz);
        return (short) Math.round(v);
    }

    private static double voxel(short[][] volume, int sizeX, int x, int y, int z) {
        short[] slice = z < volume.length ? volume[z] : null;
        int index = x + y * sizeX;
        return (slice != null && index < slice.length) ? slice[index] : 0;
    }

    private static double lerp(double a, double b, double f) {
        return a + (b - a) * f;
    }
}
