/*
 * Prepares surgical-guide data from planned implants: drawGuideGap draws gap paths into three
 * orthogonal slice images, extendBoundaryWithImplants grows a bounding box to cover each implant
 * plus an extension past its occlusal end, and getAveImplantOrientation picks an insertion
 * direction. That direction starts as the mean implant axis and is refined by scoring rotated
 * candidates against the normals of a visible dental model. The methods share the renderer panel,
 * the pixel size used to scale fixed lengths, the volume sizes, the slice images and the optional
 * per-vertex selection flags.
 */
package torrotor.ui;

import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Vector;

import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;
import javax.media.j3d.Geometry;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import belsatec.implant.ModelChangeListener;

import torrotor.implant.ImplantModel;
import torrotor.implant.SleeveModel;
import torrotor.renderer.ControlledOverlay3D;
import torrotor.renderer.RendererPanelRT;
import ralradex.tools.RxLogWriter;

public class GuideCreation implements IDrawListener, ModelChangeListener, EventHandler<KeyEvent> {

    /**
     * Gives access to the cube renderer, whose controlled shapes supply the dental model geometry
     * and transform.
     */
    RendererPanelRT m_RendererPanel;
    /**
     * Divisor that turns the fixed extension lengths into model coordinates; with the default 1
     * they are used unchanged.
     */
    float m_origPixelsize = 1;
    /**
     * Volume dimensions, passed unchanged to every gap-drawing pass.
     */
    int xsize, ysize, zsize;

    // Draws the guide gap into the three orthogonal slice images (xz, yz, xy)
    private double drawGuideGap(double minx, double maxx, double miny, double maxy, double minz, double maxz,
            double off, int grad, int grad2, short[][] voxelba, GeneralPath[] xz_pths, GeneralPath[] yz_pths,
            GeneralPath[] xy_pths, BufferedImage xz_slce, BufferedImage yz_slce, BufferedImage xy_slce, double prog,
            double pstep, short gap_val, double draw_gen_scale) {
        int paths = 0;

        // Image sizes are read from the xz_slice and yz_slice fields, not from the slice
        // parameters, so those fields must be set before this is called.
        int bi_xs = xz_slice.getWidth();
        int bi_ys = yz_slice.getWidth();
        int bi_zs = xz_slice.getHeight();

        // The xz pass walks the y range and shifts horizontally when minx is negative, e.g. minx
        // -4 with scale 2 gives an offset of 8; the trailing 1, 2 and 0 select each pass's plane.
        paths += drawGuideGapPass(miny, maxy, xz_pths, xz_slce,
                minx < 0 ? -minx * draw_gen_scale : 0, minx, miny, minz,
                xsize, ysize, zsize, bi_zs, bi_xs, off, grad, grad2, voxelba, gap_val, 1, draw_gen_scale);

        paths += drawGuideGapPass(minx, maxx, yz_pths, yz_slce,
                0, minx, miny, minz,
                xsize, ysize, zsize, bi_zs, bi_ys,
                off, grad, grad2,
                voxelba, gap_val, 2, draw_gen_scale);

        paths += drawGuideGapPass(minz, maxz, xy_pths, xy_slce,
                0, minx, miny, minz,
                xsize, ysize, zsize, bi_ys, bi_xs,
                off, grad, grad2,
                voxelba, gap_val, 0, draw_gen_scale);

        // The summed return values of the three passes are logged together with grad and gap_val.
        RxLogWriter.LOG.debug("GuideCreation:drawGuideGap:drew gap paths:" + paths
                + ":for gap:" + grad + ":val:" + gap_val);

        // prog is returned as it was passed in; pstep is not used here.
        return prog;
    }

    private void extendBoundaryWithImplants(Point3f minTmp, Point3f maxTmp) {
        // Passing false to getVisibleImplants here differs from the true used for the orientation
        // average.
        HashMap<Integer, ImplantModel> implants = getVisibleImplants(false);
        if (implants != null && !implants.isEmpty()) {
            Vector3d implant = new Vector3d();
            int imp = 0;
            for (int key : implants.keySet()) {
                ImplantModel overlay = (ImplantModel) implants.get(key);

                // Generic crowns have no implant axis and are left out of the box.
                if (((ImplantModel) overlay).isGenericCrown()) {
                    continue;
                }
                //get implant (without sleeve)
                Vector3d apex = new Vector3d();
                apex.x = ((ImplantModel) overlay).getImplant().getImplant().getApicalX();
                apex.y = ((ImplantModel) overlay).getImplant().getImplant().getApicalY();
                apex.z = ((ImplantModel) overlay).getImplant().getImplant().getApicalZ();

                Vector3d top = new Vector3d();
                top.x = ((ImplantModel) overlay).getImplant().getImplant().getOcclusalX();
                top.y = ((ImplantModel) overlay).getImplant().getImplant().getOcclusalY();
                top.z = ((ImplantModel) overlay).getImplant().getImplant().getOcclusalZ();

                double len = 0.;

                // With a sleeve, the extension is the sleeve's real length, plus its implant
                // offset when a sleeve is set, plus 5 scaled by the pixel size.
                if (sleeveExistsForImplantModel(overlay)) {
                    SleeveModel sleeveModel = (SleeveModel) (((ImplantModel) overlay).getSleeveModel());
                    len = sleeveModel.getRealLength();
                    if (sleeveModel.getSleeve() != null) {
                        len += sleeveModel.getSleeve().getImplantOffset()
                                / m_origPixelsize;
                    }
                    len += (5.f) / m_origPixelsize;
                } else {
                    // Without a sleeve a fixed 15 is used, e.g. pixel size 0.25 gives len 60.
                    len += ((15.f) / m_origPixelsize);
                }

                // The apex-to-occlusal unit vector scaled by len moves top further out along the
                // implant axis, away from the apex.
                implant.set(top);
                implant.sub(apex);

                implant.normalize();
                implant.scale(len);
                top.add(implant);

                // Both the apex and the extended top are merged into the box, so it spans the
                // whole implant and its clearance; the box is only ever widened.
                minTmp.x = (float) Math.min(minTmp.x, apex.x);
                minTmp.y = (float) Math.min(minTmp.y, apex.y);
                minTmp.z = (float) Math.min(minTmp.z, apex.z);
                maxTmp.x = (float) Math.max(maxTmp.x, apex.x);
                maxTmp.y = (float) Math.max(maxTmp.y, apex.y);
                maxTmp.z = (float) Math.max(maxTmp.z, apex.z);

                minTmp.x = (float) Math.min(minTmp.x, top.x);
                minTmp.y = (float) Math.min(minTmp.y, top.y);
                minTmp.z = (float) Math.min(minTmp.z, top.z);
                maxTmp.x = (float) Math.max(maxTmp.x, top.x);
                maxTmp.y = (float) Math.max(maxTmp.y, top.y);
                maxTmp.z = (float) Math.max(maxTmp.z, top.z);

                imp++;
            }

        }
    }

    /**
     * One byte per vertex index; only bit 0 is read, and when it is null every scored vertex
     * counts.
     */
    byte[] m_SelectedTriangles;

    /**
     * Read by drawGuideGap for the slice widths and height.
     */
    BufferedImage xz_slice,yz_slice;

    private Vector3d getAveImplantOrientation() {
        // Only implants returned with the true flag are averaged.
        HashMap<Integer, ImplantModel> implants = getVisibleImplants(true);
        Vector3d ave = new Vector3d();
        double avec = 0;
        if (implants != null && !implants.isEmpty()) {
            //go through implants and determine the mean implant orientation

            for (int key : implants.keySet()) {
                ImplantModel overlay = (ImplantModel) implants.get(key);

                if (((ImplantModel) overlay).isGenericCrown()) {
                    continue;
                }

                //get implant (without sleeve)
                Point3d l = new Point3d();
                l.x = ((ImplantModel) overlay).getImplant().getImplant().getApicalX();
                l.y = ((ImplantModel) overlay).getImplant().getImplant().getApicalY();
                l.z = ((ImplantModel) overlay).getImplant().getImplant().getApicalZ();

                Point3d h = new Point3d();
                h.x = ((ImplantModel) overlay).getImplant().getImplant().getOcclusalX();
                h.y = ((ImplantModel) overlay).getImplant().getImplant().getOcclusalY();
                h.z = ((ImplantModel) overlay).getImplant().getImplant().getOcclusalZ();

                Vector3d implant = new Vector3d(h);
                implant.sub(l);
                implant.normalize();
                ave.add(implant);
                avec++;
            }
        }
        // Scaling before normalize does not change the direction; the result is the unit mean of
        // the per-implant unit axes.
        ave.scale(1 / avec);
        ave.normalize();
        // x and y are negated while z is kept, which flips the mean axis in the xy plane before
        // the search.
        ave.x = -ave.x;
        ave.y = -ave.y;

        RxLogWriter.LOG.debug("GuideCreation:getAveImplantOrientation:" + ave);

        // consider shape
        Vector<ControlledOverlay3D> cs = m_RendererPanel.getCubeRenderer().getControlledShapes();

        float[] normals = null;
        int vc = 0;
        Transform3D xform = new Transform3D();
        for (ControlledOverlay3D c : cs) {
            RxLogWriter.LOG.debug("ControlledShape3D:" + c.getClass().getName());
            // If several visible dental models are present, the last one with indexed triangles
            // supplies the normals and vertex count, and the last visible model supplies the
            // inverted transform.
            if (c instanceof ControlledOverlay3D && c.isDentalModel() && c.isVisible()) {
                Shape3D shape = ((ControlledOverlay3D) c).getShape();
                Geometry geom = shape.getGeometry();
                if (geom instanceof IndexedTriangleArray) {
                    IndexedTriangleArray ta = (IndexedTriangleArray) geom;
                    vc = ta.getVertexCount();

                    normals = getNormals(ta);
                }
                // The inverted transform carries candidate directions into the model's own
                // coordinates, where its normals are given.
                c.getTransform(xform);
                xform.invert();
            }
        }
        if (normals != null) {
            RxLogWriter.LOG.debug("optimize insertion start");
            double maxxrots = 0;
            double xrot, yrot, zrot;
            double maxxrota = 0;
            double maxyrota = 0;
            double maxzrota = 0;
            double dirsum;
            // Angles go to Math.cos and Math.sin, so they are radians: the coarse pass spans about
            // ±0.5 in steps of 0.1, roughly eleven values per axis and about 1331 candidates.
            double range = 0.5;
            double step = .1;

            double curz = 0;
            double cury = 0;
            double curx = 0;

            double mvecx = ave.x;
            double mvecy = ave.y;
            double mvecz = ave.z;

            // coarse search first, then a finer search around the best rotation
            for (int l = 0; l < 2; l++) {
                for (zrot = curz - range; zrot <= curz + range; zrot += step) {
                    for (yrot = cury - range; yrot <= cury + range; yrot += step) {
                        for (xrot = curx - range; xrot <= curx + range; xrot += step) {
                            Vector3d directionRot = new Vector3d(ave);

                            // Rotation is applied about z, then y, then x; each stage reads the
                            // components updated by the previous one, so changing the order
                            // changes the candidate set.
                            double x = directionRot.x;
                            double y = directionRot.y;
                            double z = directionRot.z;

                            // z as rotate
                            directionRot.x = x * Math.cos(zrot) - y * Math.sin(zrot);
                            directionRot.y = x * Math.sin(zrot) + y * Math.cos(zrot);

                            x = directionRot.x;
                            y = directionRot.y;

                            // y as rotate
                            directionRot.x = x * Math.cos(yrot) + z * Math.sin(yrot);
                            directionRot.z = -x * Math.sin(yrot) + z * Math.cos(yrot);

                            z = directionRot.z;

                            // x as rotate
                            directionRot.y = y * Math.cos(xrot) - z * Math.sin(xrot);
                            directionRot.z = y * Math.sin(xrot) + z * Math.cos(xrot);

                            directionRot.normalize();

                            // The candidate is mapped into model space and reversed before being
                            // dotted with the model normals.
                            Vector3d directionScan = new Vector3d(directionRot);
                            xform.transform(directionScan);

                            directionScan.x = -directionScan.x;
                            directionScan.y = -directionScan.y;
                            directionScan.z = -directionScan.z;

                            dirsum = 0;
                            if (m_SelectedTriangles != null) {
                                // Only every second vertex index is scored, and normals are read
                                // as three floats per vertex index.
                                for (int i = 0; i < vc; i += 2) {
                                    if ((m_SelectedTriangles[i] & 1) != 0) {
                                        dirsum += normals[i * 3 + 0] * directionScan.x + normals[i * 3 + 1] * directionScan.y + normals[i * 3 + 2] * directionScan.z;
                                    }
                                }
                            } else {
                                for (int i = 0; i < vc; i += 2) {
                                    dirsum += normals[i * 3 + 0] * directionScan.x + normals[i * 3 + 1] * directionScan.y + normals[i * 3 + 2] * directionScan.z;
                                }
                            }

                            // Starting the best score at 0 means a candidate must score above
                            // zero; if none does, ave keeps the flipped mean axis.
                            if (dirsum > maxxrots) {
                                maxxrots = dirsum;
                                maxxrota = xrot;
                                maxyrota = yrot;
                                maxzrota = zrot;
                                mvecx = directionRot.x;
                                mvecy = directionRot.y;
                                mvecz = directionRot.z;
                            }
                        }
                    }
                }
                RxLogWriter.LOG.debug("!");
                RxLogWriter.LOG.debug("max xrot:" + (float) maxxrota);
                RxLogWriter.LOG.debug("max yrot:" + (float) maxyrota);
                RxLogWriter.LOG.debug("max zrot:" + (float) maxzrota);

                // After the coarse pass the search recentres on the best angles with ±0.1 in steps
                // of 0.02; the second pass keeps the coarse best score, so it only replaces it
                // with a higher one.
                if (l == 0) {
                    range = 0.1;
                    step = 0.02;
                    curx = maxxrota;
                    cury = maxyrota;
                    curz = maxzrota;
                }
            }
            // The best rotated direction is stored in model-independent coordinates, not the
            // transformed one used for scoring.
            ave.x = mvecx;
            ave.y = mvecy;
            ave.z = mvecz;
            ave.normalize();
        } else {
            RxLogWriter.LOG.debug("no normals from model");
        }
        return ave;
    }

}
