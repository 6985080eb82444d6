/*
 * Builds collar shapes around each visible implant's axis inside a voxel grid: material is written
 * with addPoint and carved with removePoint on the short[][] canvas. For each implant,
 * drawImplantCollars takes the collar sizes from the per-slot float arrays, or sleeve heights and
 * attributes when the implant has a sleeve, and converts millimetres to voxels through gen_scale
 * and pixelsize. It places the collar from the implant's apical and occlusal points and from the
 * renderer's stored implant transform. It then sweeps 2D slices along the axis. The first pass
 * over all implants adds material and the second carves openings, cuts, bumps and the sleeve hole.
 * The canvas fields (pixelsize, m_origPixelsize, xsize/ysize/zsize, the collar arrays,
 * m_RendererPanel) must be filled before the call.
 */
package torrotor.ui;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;
import belsatec.implant.ModelChangeListener;

import torrotor.implant.ImplantModel;
import torrotor.renderer.ControlledOverlay3D;
import torrotor.renderer.OverlayShape3D;
import torrotor.renderer.RendererPanelRT;
import torrotor.renderer.RxBranchGroup;
import ralradex.tools.RxLogWriter;

import sellemex.math.RxMathUtils;
import sellemex.types.CSleeve;
import sellemex.types.CSleeveLib;
import sellemex.melmetra.SleeveAttr;

/**
 * Besides the listener roles, holds per-implant collar geometry and the canvas sizing that
 * drawImplantCollars reads.
 */
public class GuideCreation implements IDrawListener, ModelChangeListener, EventHandler<KeyEvent> 
{
	/**
	 * Looked up by implant id to reach the stored implant transform, so it must be set before
	 * drawImplantCollars runs; the cast result is used without a null check.
	 */
	RendererPanelRT m_RendererPanel;

	/**
	 * Read only for the corner keep-out of two-way crossing cuts: 0.4/0.15 ≈ 2.67 voxels, minus
	 * the sleeve gap.
	 */
	float GUIDE_AND_SPLINT_VOXEL_RESOLUTION = 0.15f;

	/**
	 * Converted per implant as guide_sleeve_gap*gen_scale/pixelsize, e.g. 0.07*1/0.15 ≈ 0.47
	 * voxels, and added to every radius and cut half-width.
	 */
	float guide_sleeve_gap	= 0.07f;	// draw from this offset out, so that a standard sleeve can be fitted

	/**
	 * These arrays are indexed by the implant slot imp, which follows the iteration order of the
	 * visible-implant map with generic crowns skipped; at most 32 slots exist.
	 */
	float[] collar_diam_inner = new float[32];
	float[] collar_diam_outer = new float[32];
	/**
	 * Inside drawImplantCollars a local named flange_height hides this array; the local holds the
	 * sleeve attribute value instead.
	 */
	float[] flange_height = new float[32];
	float[] flange_diam = new float[32];
	float[] collar_height = new float[32];
	/**
	 * Copied per slot into collar_offsets_to_use and converted to voxels to shift the sweep start
	 * along the axis from the occlusal point.
	 */
	float[] collar_offset = new float[32];
	/**
	 * Written only for implants with a sleeve, as catalog length minus intra-osseous length (e.g.
	 * 10 - 8.5 = 1.5), or 0 when no intra-osseous length is set; other slots keep earlier values.
	 */
	float[] collar_offset_extra = new float[32];
	/**
	 * Stored in radians, because drawImplantCollars logs it through Math.toDegrees next to the
	 * computed collar angle.
	 */
	float[] collar_angle = new float[32];

	/**
	 * Divisor of every millimetre-to-voxel conversion and of the transformed test points, so it
	 * must be non-zero.
	 */
	float pixelsize;
	/**
	 * The ratio m_origPixelsize/pixelsize rescales implant coordinates to the canvas, e.g.
	 * 0.3/0.15 = 2, and 2 - 0.5 = 1.5 is also added to z.
	 */
	float m_origPixelsize = 1.0f;
	/**
	 * Canvas bounds: sample points rounding outside [0,size) are skipped, and an implant is drawn
	 * only if its shifted occlusal point lies strictly inside.
	 */
	int xsize, ysize, zsize;

	/**
	 * Applied to both the dimensions and the implant coordinates, so all sizes and positions scale
	 * together.
	 */
	double gen_scale = 1; // scale factor applied to all generated guide dimensions

	/**
	 * Created lazily with one thread on the first drawn implant and reused on later calls.
	 */
	ExecutorService m_ThreadPool;

	/**
	 * Only zShift is read here; it is added to the z of both the apical and occlusal points before
	 * the canvas shift.
	 */
	final GuideParams guideParams = new GuideParams();

	/**
	 * minx/miny/minz minus off set the canvas origin, params.zs flips transformed z, and value is
	 * what addPoint writes. Each implant gets an add pass and a later carve pass, and every sweep
	 * is awaited before the next implant starts.
	 */
	private void drawImplantCollars(double minx, double miny, double minz, double off, short[][] voxelb, short value, GuideParams params) {
		
		// Slot imp is assigned in this map's iteration order, so the collar_* arrays must have
		// been filled in the same order for each implant to get its own sizes.
		HashMap<Integer, ImplantModel> implants =  getVisibleImplants(true);

		// rfloor, removew and addingw are passed unchanged to every removePoint/addPoint call,
		// except the full-cylinder clearing, which removes with weight 1.0.
		double rfloor = 0;
		double removew = 0.25;
		double addingw = 0.25;
		// Sub-voxel sampling step: slices and grid points are 0.25 voxel apart, so each voxel is
		// hit several times; the clearing pass uses twice this step.
		double draw_step = 0.25;

		// Returns before any allocation when nothing is visible.
		if ( implants == null || implants.isEmpty() ) return;
		float[] collar_offsets_to_use = new float[collar_offset.length];
		
		// two passes: first add the collar material, then remove openings and cuts
		for (int drawloop=0;drawloop<2;drawloop++) {
			new Vector3d(0,0,1);
			
			// Advanced only at the end of the loop body, so skipped generic crowns take no slot
			// while implants outside the canvas still do.
			int imp=0; // implant slot index
			for(int key : implants.keySet()) {
				
				ImplantModel overlay = implants.get(key);
				
				if (overlay.isGenericCrown()) continue;
				
				if (drawloop==0) {
					// Logged once, in the adding pass, to tie map key, slot and implant catalogue
					// entry together.
					RxLogWriter.LOG.debug("Implant key:" + key + ":" + imp + ":" + overlay.getImplant().getImplant().getManufacturer() + 
					":" + overlay.getImplant().getImplant().getModel() + ":" + overlay.getImplant().getImplant().getName());
				}

				// Stays null without a sleeve; then no attributes are parsed and the collar is a
				// plain tube from the per-slot arrays.
				CSleeve sleevi = null;
				// Defaults from collar_height; a sleeve replaces both with its own heights, and
				// the sleeve height feeds the bump offset.
				double o_sleeve_height = collar_height[imp];
				double o_sleeve_total_height = collar_height[imp]; // at least!!! it might be more
				collar_offsets_to_use[imp] = collar_offset[imp];
				
				// when the implant has a sleeve, use the sleeve's own heights
				if (sleeveExistsForImplantModel(overlay))
				{
					sleevi = overlay.getSleeveModel().getSleeve();
					
					if ( sleevi != null )
					{
						o_sleeve_total_height = sleevi.getTotalHeight();
						o_sleeve_height = sleevi.getSleeveHeight();

						// Difference of catalogue and intra-osseous length, e.g. 11.5 - 10 = 1.5
						// mm; zero when no intra-osseous length is set.
						double intra_ld = 0;
						if (overlay.getImplant().getIntraOsseousLength() > 0) {
							intra_ld = overlay.getImplant().getCatalogLength() - overlay.getImplant().getIntraOsseousLength();
						}
						collar_offset_extra[imp] = (float) intra_ld;
						RxLogWriter.LOG.debug("GuideCreation:drawImplantCollars:intra osseus length difference from catalog length:" + intra_ld);

					}
				}
				
				double total_height = o_sleeve_total_height;
				// Local values parsed from sleeve attributes; a zero means the feature is absent,
				// and later code tests for > 0 before using most of them.
				double flange_height = 0;
				double flange_width = 0;
				double flange2_height = 0;
				double flange2_width = 0;
				double collar_width = 0;
				double funnel_width = 0;
				double funnel_height = 0;
				double opening_angle = 0;
				double opening_height = 0;
				double opening_diam = 0;
				double bump_angle = 0;
				double bump_offset = 0;
				double bump_height = 0;
				double cut1_angle = 0;
				double cut2_angle = 0;
				double cut3_angle = 0;
				
				double bump2_angle_in_radians = 0;
				double bump2_offset = 0;
				double bump2_length = 0;
				double bump2_width = 0;
				
				// Attribute integer values act as slot indices into these arrays; cut attributes
				// outside 0..99 are ignored.
				int max_cut_pos = 100;
				double[] cut_widths = new double[max_cut_pos];
				double[] cut_heights = new double[max_cut_pos];
				double[] cut_offsets = new double[max_cut_pos];
				int[] cut_types 	= new int[max_cut_pos];

				double[] cut_angles = new double[max_cut_pos];

				double[] opening_angles = new double[max_cut_pos];
				double[] opening_heights = new double[max_cut_pos];
				double[] opening_offsets = new double[max_cut_pos];
				int[] opening_orders 	= new int[max_cut_pos];
				// -1 marks an unused opening slot because 0 is a valid order index.
				Arrays.fill(opening_orders, -1);

				// parse the attributes (if any)
				if (sleevi != null) {
					LinkedList<SleeveAttr> ats = sleevi.getAttributes();
					int attrsc = 0;
					if (ats != null) {
						attrsc = ats.size();
					
						for (SleeveAttr at : ats) 
						{
							RxLogWriter.LOG.debug("GuideCreation:got sleeve attrs:" + CSleeveLib.getAttrNameFromTypeInt(at.getAttribType()) + ":" + at.getAttribType() + ":" +  at.getIntValue() + ":" + at.getDoubleValue());
							
							// ordered cut widths
							if (at.getAttribType() == 101 || at.getAttribType() == 31 || 
									at.getAttribType() == 105 || at.getAttribType() == 41 ||	at.getAttribType() == 51 || at.getAttribType() == 61 ) 
							{
								int order = at.getIntValue(); 
								if (order >= 0 && order < max_cut_pos) {
									
									if (at.getAttribType() == 31) cut_types[order] = 2;
									if (at.getAttribType() == 41) cut_types[order] = 4;
									if (at.getAttribType() == 51) cut_types[order] = 6;
									if (at.getAttribType() == 61) cut_types[order] = 8;
									if (at.getAttribType() == 101) cut_types[order] = 1;
									if (at.getAttribType() == 105) cut_types[order] = 3;

									// For codes 101 and 105 the value is doubled here and halved
									// again at conversion, so 1.0 mm gives a 1.0 mm half-width;
									// other codes give 0.5 mm.
									if (at.getAttribType() == 101 || at.getAttribType() == 105) cut_widths[order] = at.getDoubleValue()*2;
									else cut_widths[order] = at.getDoubleValue();
								}
							}
							// ordered cut heights
							if (at.getAttribType() == 102 || at.getAttribType() == 32 ||
									at.getAttribType() == 106 || at.getAttribType() == 42 || at.getAttribType() == 52 || at.getAttribType() == 62 ) 
							{
								int order = at.getIntValue(); 
								if (order >= 0 && order < max_cut_pos) {
									if (at.getAttribType() == 32) cut_types[order] = 2;
									if (at.getAttribType() == 42) cut_types[order] = 4;
									if (at.getAttribType() == 52) cut_types[order] = 6;
									if (at.getAttribType() == 62) cut_types[order] = 8;
									if (at.getAttribType() == 102) cut_types[order] = 1;
									if (at.getAttribType() == 106) cut_types[order] = 3;
	
									cut_heights[order] = at.getDoubleValue();
								}
							}
							// ordered cut offsets
							if (at.getAttribType() == 103 || at.getAttribType() == 33 ||
									at.getAttribType() == 107 || at.getAttribType() == 43 || at.getAttribType() == 53 || at.getAttribType() == 63 ) 
							{
								int order = at.getIntValue(); 
								if (order >= 0 && order < max_cut_pos) {
									if (at.getAttribType() == 33) cut_types[order] = 2;
									if (at.getAttribType() == 43) cut_types[order] = 4;
									if (at.getAttribType() == 53) cut_types[order] = 6; 
									if (at.getAttribType() == 63) cut_types[order] = 8;
									if (at.getAttribType() == 103) cut_types[order] = 1;
									if (at.getAttribType() == 107) cut_types[order] = 3;
	
									cut_offsets[order] = at.getDoubleValue();
								}
							}
							// These single angles come from the last matching attribute;
							// cut3_angle sets the three-way directions, while 104 and 111 are also
							// stored per slot for the ordered cuts.
							if (at.getAttribType() == 104) cut1_angle = at.getDoubleValue(); 
							if (at.getAttribType() == 111) cut2_angle = at.getDoubleValue();
							if (at.getAttribType() == 112) cut3_angle = at.getDoubleValue();

							if (at.getAttribType() == 104 || at.getAttribType() == 111) 
							{
								int order = at.getIntValue(); 
								if (order >= 0 && order < max_cut_pos) 
									cut_angles[order] = at.getDoubleValue();
							}
							
							// The first non-zero value fills the first flange and any later one
							// the second, so a zero first attribute leaves the first flange open
							// for the next.
							if (at.getAttribType() == 12) { if (flange_height == 0) flange_height = at.getDoubleValue(); else flange2_height = at.getDoubleValue(); }
							if (at.getAttribType() == 11) { if (flange_width == 0) flange_width = at.getDoubleValue(); else flange2_width = at.getDoubleValue(); }

							if (at.getAttribType() == 21) funnel_width = at.getDoubleValue();
							if (at.getAttribType() == 22) funnel_height = at.getDoubleValue();
							// Any of the opening codes marks the slot used; opening_angle and
							// opening_height keep the last value seen and feed logging and
							// opening_height_in_voxels.
							if (at.getAttribType() == 71) 
							{ 
								int order =  at.getIntValue(); 
								// The slot is marked before the range check below, so this line
								// relies on the order lying in 0..99.
								opening_orders[order] = order;
								
								if (order >= 0 && order < max_cut_pos) 
									opening_angles[order] = at.getDoubleValue();
								
								opening_angle = at.getDoubleValue(); 
							}
							if (at.getAttribType() == 73) 
							{
								int order = at.getIntValue(); 
								opening_orders[order] = order;

								if (order >= 0 && order < max_cut_pos) 
										opening_offsets[order] = at.getDoubleValue();
							}
							if (at.getAttribType() == 72) 
							{ 
								int order = at.getIntValue(); 
								opening_orders[order] = order;
								
								if (order >= 0 && order < max_cut_pos) 
										opening_heights[order] = at.getDoubleValue();

								opening_height = at.getDoubleValue(); 
							}
							
							if (at.getAttribType() == 82) bump_angle = at.getDoubleValue();
							if (at.getAttribType() == 81) bump_height = at.getDoubleValue();
							if (at.getAttribType() == 83) bump_offset = at.getDoubleValue();
							
							// Stored in radians right away, e.g. 90 becomes about 1.571.
							if (at.getAttribType() == 109) bump2_angle_in_radians = at.getDoubleValue()/180.0*Math.PI;
							if (at.getAttribType() == 116) bump2_length = at.getDoubleValue();
							if (at.getAttribType() == 110) bump2_offset = at.getDoubleValue();
							if (at.getAttribType() == 108) bump2_width = at.getDoubleValue();
						}			
					}
						
				}
				
				// sort the cuts by offset, starting from the lowest cut position, and convert them to voxels
				
				double lowest_cut_pos = 999999;
				// Counts cut slots with a type, which sizes the sorted arrays below.
				int cut_posses = 0;
				for (int i=0;i<max_cut_pos;i++) {
					if (cut_types[i] != 0) {
						if (cut_offsets[i] < lowest_cut_pos) lowest_cut_pos = cut_offsets[i];	
						cut_posses++;
					}
				}
				double[] fcut_widths_in_voxels = new double[cut_posses];
				double[] fcut_heights_in_voxels = new double[cut_posses];
				double[] fcut_offsets_in_voxels = new double[cut_posses];
				int[] fcut_types 	= new int[cut_posses];
				double[] fcut_angles 	= new double[cut_posses];

				// Sleeve gap in voxels, shared by radii, cut widths and the corner keep-out.
				double sleeve_gap = (guide_sleeve_gap*gen_scale) / pixelsize;


				// Selection by offset: each round copies the first slot at the current lowest
				// offset and blanks its type. The next search then uses >=, so equal offsets are
				// taken one by one in slot order. For example, offsets {2, 0.5, 2} come out as
				// slots 1, 0, 2. With no cuts, the first search finds nothing and the loop ends.
				int fill_index = 0;
				do{
					for (int i=0;i<max_cut_pos;i++) {
						if (cut_types[i] != 0 && cut_offsets[i] == lowest_cut_pos) {
							// Half-width plus gap, e.g. width 2 mm at 0.15 mm pixels: 2/0.15/2 +
							// 0.47 ≈ 7.13 voxels.
							fcut_widths_in_voxels[fill_index] = (cut_widths[i]*gen_scale) / pixelsize/2 + sleeve_gap;  
							fcut_heights_in_voxels[fill_index] = (cut_heights[i]*gen_scale) / pixelsize;
							fcut_offsets_in_voxels[fill_index] = (cut_offsets[i]*gen_scale) / pixelsize; 
							fcut_types[fill_index] = cut_types[i];
							fcut_angles[fill_index] = cut_angles[i];
							RxLogWriter.LOG.debug(fill_index + ":CUT" + cut_types[i] + ":" + cut_widths[i] + ":" + cut_heights[i] + ":" + cut_offsets[i]);
							fill_index++;
							// Blanking also empties cut_types for this implant, so the sorted
							// f-arrays are the only copy used afterwards.
							cut_types[i] = 0; // blank this so that we can process more...

							break;
						}
					}
					double tlowest = lowest_cut_pos;
					lowest_cut_pos = 999999;
					for (int i=0;i<max_cut_pos;i++) {
						if (cut_types[i] != 0) {
							if (cut_offsets[i] >= tlowest && cut_offsets[i] < lowest_cut_pos) lowest_cut_pos = cut_offsets[i];
						}
					}
				} while(lowest_cut_pos < 99999);


				// Openings are sorted the same way, but their slots are not blanked, so the next
				// search needs an offset strictly above the last one. Of several openings with the
				// same offset, only the first slot is copied and the trailing entries stay zero.
				double lowest_opening_pos = 999999;
				int opening_posses = 0;
				
				for (int i=0;i<max_cut_pos;i++) {
					if (opening_orders[i] >= 0) {
						if (opening_offsets[i] < lowest_opening_pos) lowest_opening_pos = opening_offsets[i];	
						opening_posses++;
					}
				}
				double[] fopening_angles = new double[opening_posses];
				double[] fopening_heights_in_voxels = new double[opening_posses];
				double[] fopening_offsets_in_voxels = new double[opening_posses];

				fill_index = 0;
				do{
					for (int i=0;i<max_cut_pos;i++) {
						if (opening_orders[i] >= 0 && opening_offsets[i] == lowest_opening_pos) {
							
							// heights and offsets are converted to voxels, whereas angles are not (angles have no size)
							fopening_heights_in_voxels[fill_index] = (opening_heights[i]*gen_scale) / pixelsize;
							fopening_offsets_in_voxels[fill_index] = (opening_offsets[i]*gen_scale) / pixelsize; 
							// Half-angle in radians: a 90 degree opening becomes 0.785, so the
							// wedge spans plus or minus 45 degrees around the collar direction.
							fopening_angles[fill_index] = Math.toRadians(opening_angles[i])/2;
							
							RxLogWriter.LOG.debug(fill_index + ":OPENING" + opening_orders[i] + ":" + opening_angles[i] + ":" + opening_heights[i] + ":" + opening_offsets[i]);
							fill_index++;

							break;
						} 
					}
					double tlowest = lowest_opening_pos;
					lowest_opening_pos = 999999;
					for (int i=0;i<max_cut_pos;i++) {
						if (opening_orders[i] >= 0) {
							if (opening_offsets[i] > tlowest && opening_offsets[i] < lowest_opening_pos) lowest_opening_pos = opening_offsets[i];
						}
					}
				} while(lowest_opening_pos < 99999);
				
				// Used only in the debug log; the sweep uses the per-band angles from
				// fopening_angles.
				double fopening_angle = Math.toRadians(opening_angle)/2; 
				double fbump_angle = Math.toRadians(bump_angle); 
				// Bump start in mm, measured from the sleeve height: e.g. sleeve 5, offset 1,
				// height 1 gives 5 - 1 - 0.5 = 3.5.
				double fbump_offset = o_sleeve_height - bump_offset - bump_height*0.5;
				double fbump_height = bump_height;
				double supersleeve_angle = bump2_angle_in_radians;
				double supersleeve_offset = bump2_offset;
				double supersleeve_length = bump2_length;
				double supersleeve_width = bump2_width;

				// scale the implant positioning data from the original pixel size to the guide canvas resolution
				
				float fExtra = (m_origPixelsize / pixelsize-0.5f);
				Point3d lower = new Point3d(); // bottom most point for the axis direction
				// Apical point in canvas voxels: millimetre-space coordinates scaled by gen_scale
				// and the pixel size ratio.
				lower.x = overlay.getImplant().getImplant().getApicalX()*gen_scale*(m_origPixelsize / pixelsize);
				lower.y = overlay.getImplant().getImplant().getApicalY()*gen_scale*(m_origPixelsize / pixelsize);
				lower.z = overlay.getImplant().getImplant().getApicalZ()*gen_scale*(m_origPixelsize / pixelsize) + guideParams.zShift + fExtra;

				Point3d higher = new Point3d(); // top most point for the axis direction
				higher.x = overlay.getImplant().getImplant().getOcclusalX()*gen_scale*(m_origPixelsize / pixelsize);
				higher.y = overlay.getImplant().getImplant().getOcclusalY()*gen_scale*(m_origPixelsize / pixelsize);
				higher.z = overlay.getImplant().getImplant().getOcclusalZ()*gen_scale*(m_origPixelsize / pixelsize) + guideParams.zShift + fExtra;

				// shift/reduce minx/y/z to match implant position & zero point
				
				lower.x -= minx-off;
				lower.y -= miny-off;
				lower.z -= minz-off;
				higher.x -= minx-off;
				higher.y -= miny-off;
				higher.z -= minz-off;

				// Implants whose shifted occlusal point is outside the canvas are skipped in both
				// passes but still consume a slot.
				if (higher.x > 0 && higher.x < xsize && higher.y > 0 && higher.y < ysize && higher.z > 0 && higher.z < zsize) {
					Vector3d implant = new Vector3d(higher);

					if (drawloop==0) {
						RxLogWriter.LOG.debug("Lower:" + lower);
					}

					// Unit direction from the apical to the occlusal point; p steps along it in
					// voxels.
					implant.sub(lower);
					implant.normalize();

					// renderpanel branch group has the implant handle...

					RxBranchGroup rbg = (RxBranchGroup)m_RendererPanel.getCubeRenderer().getImplantBranches().get(overlay.getId());

					ControlledOverlay3D ci3 = rbg.getControlledImplant3D();
					OverlayShape3D storedImplant = ci3.getImplantShape();

					Transform3D tfx = storedImplant.getImplantTfx(); // this will bring us to the real world coordinates from implant local startpoint

					// we will need a vector on the connection direction plane

					Point3d test_p = new Point3d(1,1,0);
					tfx.transform(test_p);
					Point3d test_p2 = new Point3d(-1,1,0);
					tfx.transform(test_p2); // test_p and test_p2 are now two vector end points orthogonal to the general direction of the implant

					// correct these coordinates to the 3d voxels from the transform
					
					test_p.x /= pixelsize;
					test_p.y /= pixelsize;
					test_p.z /= pixelsize;
					test_p.z = params.zs - 1 - test_p.z;
					test_p2.x /= pixelsize;
					test_p2.y /= pixelsize;
					test_p2.z /= pixelsize;
					test_p2.z = params.zs - 1 - test_p2.z; // invert z

					test_p.x -= minx-off;
					test_p.y -= miny-off;
					test_p.z -= minz-off;
					test_p2.x -= minx-off;
					test_p2.y -= miny-off;
					test_p2.z -= minz-off;					
					
					// cross1 is normalised from the transformed x axis, and cross2 = cross1 x
					// implant; together they span each slice grid.
					Vector3d cross1 = new Vector3d(test_p.x-test_p2.x,test_p.y-test_p2.y,test_p.z-test_p2.z);
					cross1.normalize(); // this is our orthogonal vector to the implant direction on the collar plane
					Vector3d cross2 = new Vector3d();
					cross2.cross(cross1, implant); // cross product gives us a third normalized orthgonal vector to the plane that is made by implant vector & cross 1
					cross2.normalize();

					// fill the cylinder shape voxel by voxel, using cross1&cross2&implant as directions;
					// on implant vector, move collar_offset, then move collar_height
					// do calculations in pixels (voxels) (from mm size values)

					double offset_in_voxels = (collar_offsets_to_use[imp]*gen_scale) / pixelsize;

					if (drawloop==0) {
						RxLogWriter.LOG.debug("Sleeve GAP:" + sleeve_gap);
					}

					// Radii in voxels plus gap: e.g. a 5 mm diameter at 0.15 mm gives 16.67 + 0.47
					// ≈ 17.13, and the grid diameter is twice that, 34.27.
					double collar_rad_outer_in_voxels = (collar_diam_outer[imp]*gen_scale)/pixelsize/2+sleeve_gap;
					double collar_rad_inner_in_voxels = (collar_diam_inner[imp]*gen_scale)/pixelsize/2+sleeve_gap;
					double collar_diam_in_voxels = (collar_diam_outer[imp]*gen_scale) / pixelsize+sleeve_gap*2;
					double height_in_voxels = (collar_height[imp]*gen_scale) / pixelsize;
					double tflange_in_voxels = 0;
					double tflange2_in_voxels = 0;
					double tflange_rad_inner_in_voxels = 0;
					double tflange2_rad_inner_in_voxels = 0;
					// A flange dimension left at zero keeps a zero radius or height. A flange
					// height without a width therefore gives inner radius 0, and that part of the
					// slice fills solid.
					if (flange_width > 0) tflange_rad_inner_in_voxels = (flange_width*gen_scale)/pixelsize/2+sleeve_gap;
					if (flange2_width > 0) tflange2_rad_inner_in_voxels = (flange2_width*gen_scale)/pixelsize/2+sleeve_gap;
					if (flange_height > 0) tflange_in_voxels = (flange_height*gen_scale)/pixelsize;
					if (flange2_height > 0) tflange2_in_voxels = (flange2_height*gen_scale)/pixelsize;
					double flange_height_in_voxels = tflange_in_voxels;
					double flange_rad_inner_in_voxels = tflange_rad_inner_in_voxels;
					double flange2_height_in_voxels = tflange2_in_voxels;
					double flange2_rad_inner_in_voxels = tflange2_rad_inner_in_voxels;
					double funnel_rad_inner_in_voxels = (funnel_width*gen_scale)/pixelsize/2+sleeve_gap;
					double funnel_height_in_voxels = (funnel_height*gen_scale)/pixelsize;
					double opening_height_in_voxels = (opening_height*gen_scale)/pixelsize;

					// The bump runs from its offset to offset plus 2*radius along p, e.g. 23.3 to
					// 30 voxels for a 1 mm bump at 3.5 mm.
					double bump_rad_in_voxels = (fbump_height*gen_scale)/pixelsize/2;
					double bump_offset_in_voxels = (fbump_offset*gen_scale)/pixelsize;
					double bump_offset_top_in_voxels = bump_offset_in_voxels + bump_rad_in_voxels+bump_rad_in_voxels;
					double bump_offset_center_in_voxels = bump_offset_in_voxels + bump_rad_in_voxels;

					double supersleeve_offset_in_voxels = (supersleeve_offset*gen_scale)/pixelsize;
					double supersleeve_length_in_voxels = (supersleeve_length*gen_scale)/pixelsize;

					double halfAng = 0;
					// Half the angle subtended by the groove chord on the inner circle, e.g. chord
					// 4, radius 10: asin(0.2) ≈ 0.201 rad. A chord longer than the diameter gives
					// NaN, and every comparison with it is false.
					if (collar_rad_inner_in_voxels > 1e-7 && supersleeve_length_in_voxels > 1e-7) halfAng = Math.asin(0.5*supersleeve_length_in_voxels/collar_rad_inner_in_voxels);
					double supersleeve_length_halfangle = halfAng;

					double supersleeve_width_in_voxels = (supersleeve_width*gen_scale)/pixelsize;

					// Angle between cross1 and the axis; all 2D cut and collar directions are
					// rotated from it.
					double collar_ang = cross1.angle(implant);

					if (drawloop==0) {
						RxLogWriter.LOG.debug("TFX1:");
						RxLogWriter.LOG.debug(tfx);
						RxLogWriter.LOG.debug(test_p);
						RxLogWriter.LOG.debug(test_p2);
						RxLogWriter.LOG.debug("Angle1:" + (float)Math.toDegrees(collar_ang));
						RxLogWriter.LOG.debug("Angle2:" + (float)Math.toDegrees(collar_angle[imp]));
					}

					double collar_ang_cos = Math.cos(collar_ang);
					double collar_ang_sin = Math.sin(collar_ang);

					// vector simulating forward direction of collar (towards collar_angle)
					Vector2d v_n = new Vector2d(collar_ang_cos, collar_ang_sin);

					// vector perpendicular to it for 90 degree analysis
					Vector2d v_n2 = new Vector2d(collar_ang_sin, -collar_ang_cos);

					Vector2d v_d = new Vector2d( ((v_n.x+v_n2.x)/2.0), ((v_n.y+v_n2.y)/2.0) );
					Vector2d v_d2 = new Vector2d( -(v_d.x), -(v_d.y) ); // point in opposite direction
					
					// start view point for angle analysis 
					Point2d p_a = new Point2d(collar_rad_outer_in_voxels, collar_rad_outer_in_voxels); // take view position to middle of the circle

					double cut1_ang = Math.toRadians(cut1_angle);
					double cut2_ang = Math.toRadians(cut2_angle);
					double cut3_ang = Math.toRadians(cut3_angle);

					// the three-way cut uses directions at 0, 120 and 240 degrees from the cut angle

					double cut3_collar_ang_cos = Math.cos(collar_ang-cut3_ang);
					double cut3_collar_ang_sin = Math.sin(collar_ang-cut3_ang);
					double cut3_collar_ang_cos2 = Math.cos(collar_ang-(cut3_ang+Math.toRadians(120)));
					double cut3_collar_ang_sin2 = Math.sin(collar_ang-(cut3_ang+Math.toRadians(120)));
					double cut3_collar_ang_cos3 = Math.cos(collar_ang-(cut3_ang+Math.toRadians(240)));
					double cut3_collar_ang_sin3 = Math.sin(collar_ang-(cut3_ang+Math.toRadians(240)));

					Vector2d cut3_v_n = new Vector2d(cut3_collar_ang_cos, cut3_collar_ang_sin);
					Vector2d cut3_v_n2 = new Vector2d(cut3_collar_ang_cos2, cut3_collar_ang_sin2);
					Vector2d cut3_v_n3 = new Vector2d(cut3_collar_ang_cos3, cut3_collar_ang_sin3);
					
					if (drawloop==0) {
						RxLogWriter.LOG.debug("Collar offset:" + collar_offsets_to_use[imp] + ":" + (float)(offset_in_voxels));
						RxLogWriter.LOG.debug("Collar height:" + collar_height[imp] + ":" + (float)(height_in_voxels));
						RxLogWriter.LOG.debug("Collar diam:" + collar_diam_outer[imp] + ":" + (float)(collar_diam_in_voxels));
						RxLogWriter.LOG.debug("Collar rad outer:" + (float)(collar_diam_outer[imp]/2.0) + ":" + (float)(collar_rad_outer_in_voxels));
						RxLogWriter.LOG.debug("Collar rad inner:" + (float)(collar_diam_inner[imp]/2.0) + ":" + (float)(collar_rad_inner_in_voxels));
						RxLogWriter.LOG.debug("Flange rad inner:" + (float)(flange_diam[imp]/2.0) + ":" + (float)(flange_rad_inner_in_voxels));
						RxLogWriter.LOG.debug("Flange height:" + flange_height + ":" + (float)(flange_height_in_voxels));
						RxLogWriter.LOG.debug("Flange2 height:" + flange_height + ":" + (float)(flange2_height_in_voxels));
						RxLogWriter.LOG.debug("Funnel height:" + funnel_height + ":" + (float)(funnel_height_in_voxels));
						RxLogWriter.LOG.debug("Opening height:" + opening_height + ":" + (float)(opening_height_in_voxels));
						RxLogWriter.LOG.debug("Opening angle:" + opening_angle + ":" + (float)fopening_angle);
						RxLogWriter.LOG.debug("Bump angle:" + bump_angle + ":" + (float)fbump_angle);
						RxLogWriter.LOG.debug("Bump rad:" + fbump_height + ":" + (float)bump_rad_in_voxels);
					}					

					// Grid corner for p = 0: from the occlusal point, go offset voxels along the
					// axis, back one outer radius along cross1 and cross2 so the axis sits at the
					// grid centre, then one more axis step.
					double startx = (offset_in_voxels*implant.x+higher.x)-(cross1.x*collar_rad_outer_in_voxels+cross2.x*collar_rad_outer_in_voxels)+implant.x;
					double starty = (offset_in_voxels*implant.y+higher.y)-(cross1.y*collar_rad_outer_in_voxels+cross2.y*collar_rad_outer_in_voxels)+implant.y;
					double startz = (offset_in_voxels*implant.z+higher.z)-(cross1.z*collar_rad_outer_in_voxels+cross2.z*collar_rad_outer_in_voxels)+implant.z;
					
					// Sweep length in axis steps: zsize/|z| + lower.z/|z|. For example zsize 200,
					// lower.z 50, implant.z 1 gives 250, and p runs from -50 to 200.
					double stepz1 = zsize/Math.abs( implant.z );
					double stepz2 = lower.z / Math.abs( implant.z );
					double stepz = stepz1+stepz2;
					
					// One worker, so step equals stepz and worker 0 covers the whole range.
					int cpus = 1;
					if (m_ThreadPool == null) m_ThreadPool = Executors.newFixedThreadPool(cpus);
					Future<?>[] myFutures = new Future[cpus];

					double step = stepz/cpus;

					// in the first pass, clear the whole collar cylinder along the implant axis
					if (drawloop == 0) {
						// The clearing pass removes the whole outer disc from p = 1 up to
						// zsize/|z|, at half sampling density, so nothing on the canvas remains
						// inside the collar cylinder before this implant adds.
						double he = height_in_voxels+funnel_height_in_voxels+flange_height_in_voxels+flange2_height_in_voxels; 
						double startp = 1;
						double stopp = stepz-stepz2; 
						for (double p=1;p<stopp;p+=1) { 
							double cornerx = startx+p*implant.x;
							double cornery = starty+p*implant.y;
							double cornerz = startz+p*implant.z;
							for (double yd=0;yd<collar_diam_in_voxels;yd+=draw_step*2) {
								for (double xd=0;xd<collar_diam_in_voxels;xd+=draw_step*2) {
									double dist = Math.sqrt( (xd-collar_rad_outer_in_voxels)*(xd-collar_rad_outer_in_voxels)+(yd-collar_rad_outer_in_voxels)*(yd-collar_rad_outer_in_voxels) );
									if (dist <= collar_rad_outer_in_voxels) {
				
										double ddx = cornerx+cross1.x*xd;
										double ddy = cornery+cross1.y*xd;
										double ddz = cornerz+cross1.z*xd;
										removePoint(ddx,ddy,ddz,voxelb,rfloor,1.0);

									}
								}	
								// Each row moves the corner along cross2, so a point is corner +
								// cross1*xd + cross2*yd.
								cornerx += cross2.x*draw_step*2;
								cornery += cross2.y*draw_step*2;
								cornerz += cross2.z*draw_step*2;
							}
						}
					}

					for (int t=0;t<cpus;t++) {

						double starth = t*step;
						double stoph = t == 0 ? stepz : (t+1)*step;
						
						// Effectively final copy of the pass index, needed by the anonymous
						// Runnable.
						int fdrawloop = drawloop;
						Runnable exec = new Runnable() {
			
						public void run() {
														
						double startp = starth-stepz2;
			
						double stopp = stoph-stepz2; 

						// p below 1 lies on the apical side of the collar start, p from 1 to he is
						// the collar body, and p from he up is above the sleeve top.
						for (double p=startp;p<stopp;p+=draw_step) {

							boolean clear_top_area = false;
							boolean clear_inner_area = false;
							// for inner angle/diameter values
							
							double inner_rad = collar_rad_inner_in_voxels;

							double round_edges = 0;

							// Total sleeve height in voxels, e.g. 5 mm collar plus 1 mm flange at
							// 0.15 mm is 33.3 + 6.7 = 40. Cut, opening and band limits are
							// measured down from it.
							double he = height_in_voxels+funnel_height_in_voxels+flange_height_in_voxels+flange2_height_in_voxels; 

							// Inner radius profile: the collar inner radius up to
							// height_in_voxels, then a linear funnel (halfway gives the average of
							// the two radii), then the first flange radius; without a funnel, the
							// first flange radius and then the second above the first flange
							// height.
							if (p>=height_in_voxels) {
								if (funnel_height_in_voxels > 0) {
								if (p >= height_in_voxels+funnel_height_in_voxels) inner_rad = flange_rad_inner_in_voxels;
								else {
								double curp = p - height_in_voxels;
								double ratio = curp / funnel_height_in_voxels;
								inner_rad = (1-ratio) * collar_rad_inner_in_voxels + ratio * funnel_rad_inner_in_voxels;
								}
								} else {

									inner_rad = flange_rad_inner_in_voxels;

									if (flange2_height_in_voxels > 0 && p >= height_in_voxels+flange_height_in_voxels)
										inner_rad = flange2_rad_inner_in_voxels;
								}
							}							
							
							// above the sleeve top, keep removing material
							if (p>=he) clear_top_area=true;

							// Before the collar start, only the inner hole is carved in pass 1 and
							// nothing is added.
							if (p<1) clear_inner_area = true;
							
							// A cut band covers p in [he - offset - height, he - offset), e.g. he
							// 40, offset 5, height 10 gives 25..35. The first active width is
							// used, with the gap added a second time, and the last active type
							// wins.
							double[] cut_widths_in_voxels = null;
							int cut_type = 0;
							if (fcut_types.length > 0) {
								cut_widths_in_voxels = new double[fcut_types.length];
								int c = 0;
								for (int f=0;f<fcut_types.length;f++) {
									if (p>=he-(fcut_offsets_in_voxels[f]+fcut_heights_in_voxels[f]) && p<he-fcut_offsets_in_voxels[f]) {
										cut_widths_in_voxels[c++] = fcut_widths_in_voxels[f]+sleeve_gap;   
										cut_type = fcut_types[f];
									}
								}
							}
							
							double cut_width_in_voxels  = cut_widths_in_voxels != null ? cut_widths_in_voxels[0] : 0;
							// The active bands are counted here; that count decides how many
							// directions the band test uses.
							double[] cut_angles = null;
							int c = 0;
							if (fcut_angles.length > 0) {
								cut_angles = new double[fcut_angles.length];
								for (int f=0;f<fcut_angles.length;f++) {
									if (p>=he-(fcut_offsets_in_voxels[f]+fcut_heights_in_voxels[f]) && p<he-fcut_offsets_in_voxels[f]) {
										cut_angles[c++] = fcut_angles[f];
									}
								}
							}

							int overlapping_cuts = c;
							
							// Three-way cuts always use the three fixed 120 degree directions,
							// whatever the overlap count.
							Vector2d[] cut_v_ns = new Vector2d[cut_type == 3 ? 3 : overlapping_cuts];
							if (cut_type == 3) {
								cut_widths_in_voxels = new double[3];
								cut_widths_in_voxels[0] = cut_width_in_voxels;
								cut_widths_in_voxels[1] = cut_width_in_voxels;
								cut_widths_in_voxels[2] = cut_width_in_voxels;

								double cut3OffsetAngle = -Math.toRadians(30);
								double cut3_cos1 = Math.cos(collar_ang-(cut3_ang+cut3OffsetAngle));
								double cut3_sin1 = Math.sin(collar_ang-(cut3_ang+cut3OffsetAngle));
								double cut3_cos2 = Math.cos(collar_ang-(cut3_ang+cut3OffsetAngle+Math.toRadians(120)));
								double cut3_sin2 = Math.sin(collar_ang-(cut3_ang+cut3OffsetAngle+Math.toRadians(120)));
								double cut3_cos3 = Math.cos(collar_ang-(cut3_ang+cut3OffsetAngle+Math.toRadians(240)));
								double cut3_sin3 = Math.sin(collar_ang-(cut3_ang+cut3OffsetAngle+Math.toRadians(240)));

								cut_v_ns[0] = new Vector2d(cut3_cos1, cut3_sin1);
								cut_v_ns[1] = new Vector2d(cut3_cos2, cut3_sin2);
								cut_v_ns[2] = new Vector2d(cut3_cos3, cut3_sin3);

								// the directions without the 30 degree offset are the ones used
								cut_v_ns[0] = cut3_v_n;
								cut_v_ns[1] = cut3_v_n2;
								cut_v_ns[2] = cut3_v_n3;
								
							} else {
								// One direction per overlapping cut, rotated from collar_ang by
								// that cut angle in degrees.
								for (int a=0;a<overlapping_cuts;a++) {
									
									double angle = fcut_angles[a];
									double cut_angle = Math.toRadians(angle);
									
									double cut_collar_ang_cos = Math.cos(collar_ang-cut_angle);
									double cut_collar_ang_sin = Math.sin(collar_ang-cut_angle);
									
									cut_v_ns[a] = new Vector2d(cut_collar_ang_cos, cut_collar_ang_sin);

								}
							}
							
							// The first opening band containing p gives the wedge half-angle for
							// this slice.
							boolean opening = false;
							double opening_angle = 0;
							if (fopening_angles.length > 0) {
								for (int f=0;f<fopening_angles.length;f++) {
									if (p>=he-(fopening_offsets_in_voxels[f]+fopening_heights_in_voxels[f]) && p<he-fopening_offsets_in_voxels[f]) {
										opening_angle = fopening_angles[f]; opening = true; 
										break;
									}
								}
							}
							
							// Circular bump profile: radius r*sqrt(1-(d/r)^2), e.g. r 3.33 at d
							// 1.67 gives 0.866*3.33 ≈ 2.89 voxels.
							boolean bump = false;
							double bump_rad_in_voxels_to_use = bump_rad_in_voxels;
							if (bump_offset_in_voxels > 0 && p >= bump_offset_in_voxels && p < bump_offset_top_in_voxels) {
								bump = true;
								
								double dist = bump_offset_center_in_voxels - p; // 0 center of radius is also center of the bump area
								if (dist < 0) dist = -dist;
								double ratio = dist / bump_rad_in_voxels;
								ratio = Math.sqrt(1 - ratio*ratio);
								bump_rad_in_voxels_to_use = ratio*bump_rad_in_voxels;
							}

							// The groove applies to every slice from height_in_voxels minus its
							// offset upward, until the top clearing takes over.
							boolean supersleeve_groove = false;
							if (supersleeve_length > 1e-7 && p>=height_in_voxels-supersleeve_offset_in_voxels ) {
								supersleeve_groove = true;
							}
							
							double cornerx = startx+p*implant.x;
							double cornery = starty+p*implant.y;
							double cornerz = startz+p*implant.z;
							
							double cut3OffsetAngle = 0;
							double cut3_cos1 = 0;
							double cut3_sin1 = 0;
							double cut3_cos2 = 0;
							double cut3_sin2 = 0;
							double cut3_cos3 = 0;
							double cut3_sin3 = 0;
							
							Vector2d cut3_n1 = null;
							Vector2d cut3_n2 = null;
							Vector2d cut3_n3 = null;

							// These -30 degree-shifted directions serve only the outside-band
							// wedge test for three-way cuts.
							if (cut_type == 3) {
								cut3OffsetAngle = -Math.toRadians(30);
								cut3_cos1 = Math.cos(collar_ang-(cut3_ang+cut3OffsetAngle));
								cut3_sin1 = Math.sin(collar_ang-(cut3_ang+cut3OffsetAngle));
								cut3_cos2 = Math.cos(collar_ang-(cut3_ang+cut3OffsetAngle+Math.toRadians(120)));
								cut3_sin2 = Math.sin(collar_ang-(cut3_ang+cut3OffsetAngle+Math.toRadians(120)));
								cut3_cos3 = Math.cos(collar_ang-(cut3_ang+cut3OffsetAngle+Math.toRadians(240)));
								cut3_sin3 = Math.sin(collar_ang-(cut3_ang+cut3OffsetAngle+Math.toRadians(240)));

								cut3_n1 = new Vector2d(cut3_cos1, cut3_sin1);
								cut3_n2 = new Vector2d(cut3_cos2, cut3_sin2);
								cut3_n3 = new Vector2d(cut3_cos3, cut3_sin3);

							}
							
							for (double yd=0;yd<collar_diam_in_voxels;yd+=draw_step) {

								for (double xd=0;xd<collar_diam_in_voxels;xd+=draw_step) {

									// Distance from the slice centre, i.e. radial distance from
									// the collar axis in voxels.
									double dist = Math.sqrt( (xd-collar_rad_outer_in_voxels)*(xd-collar_rad_outer_in_voxels)+(yd-collar_rad_outer_in_voxels)*(yd-collar_rad_outer_in_voxels) );

									double ddx = cornerx+cross1.x*xd;
									double ddy = cornery+cross1.y*xd;
									double ddz = cornerz+cross1.z*xd;

									// skip points outside the cube canvas
									int ix = (int)(ddx+0.5);
									int iy = (int)(ddy+0.5);
									int iz = (int)(ddz+0.5);

									if (iz < 0 || iz >= zsize) continue;
									if (iy < 0 || iy >= ysize) continue;
									if (ix < 0 || ix >= xsize) continue;

									// Below the collar only the sleeve hole is carved, and
									// continue skips all further shaping.
									if (clear_inner_area) {
										// keep the sleeve hole open below the collar
										if (dist <= collar_rad_inner_in_voxels) {
											if (fdrawloop == 1) removePoint(ddx,ddy,ddz,voxelb,rfloor,removew);
										}
										continue;
									}

									// Above the sleeve top the whole outer disc is carved in pass
									// 1.
									if (clear_top_area) {
										if (dist < collar_rad_outer_in_voxels) {
											if (fdrawloop == 1) removePoint(ddx,ddy,ddz,voxelb,rfloor,removew);
										}
										continue;
									}

									// openings
									if (opening && fdrawloop == 1) {
										if (dist <= collar_rad_outer_in_voxels) {
											double[] a_minus_p_dot_n = new double[1];

											double angle = getAngleForCollarPoint(xd,yd,p_a,v_n,a_minus_p_dot_n);

											if (angle < opening_angle && angle >= -opening_angle) {
												removePoint(ddx,ddy,ddz,voxelb,rfloor,removew);
											}

											if (bump) {

												if (a_minus_p_dot_n[0] < 0) angle = -angle;

												if (angle < fbump_angle && angle >= 0 && dist >= collar_rad_inner_in_voxels && dist <= (collar_rad_inner_in_voxels + bump_rad_in_voxels_to_use) ) {
													removePoint(ddx,ddy,ddz,voxelb,rfloor,removew);
												}
											}
										}
									}
									
									// The wall is the ring between the current inner radius and
									// the outer radius. Material is added only in pass 0, which
									// alone also cuts the groove.
									if (dist < collar_rad_outer_in_voxels) {
										// dist should be within the round radius of the sleeve
										if (dist > inner_rad) {

											if (round_edges > 0) {
												if (dist <= collar_rad_outer_in_voxels-round_edges) {
													if (fdrawloop == 0) addPoint(ddx,ddy,ddz,value,voxelb,addingw);
												}
											} else {
												if (fdrawloop == 0) {
													// The groove removes points within the half-angle of
													// the groove angle, and also on the opposite side of
													// the collar, inside the groove width radius; all
													// other wall points are added.
													if (supersleeve_groove) {
														double[] a_minus_p_dot_n = new double[1];
														double angle = getAngleForCollarPoint(xd,yd,p_a,v_n,a_minus_p_dot_n);

														angle -= supersleeve_angle;
														// the groove is matched on both sides of the collar
														boolean withinAngle = Math.abs(angle) < supersleeve_length_halfangle;
														// Mirror test: e.g. angle 3.0 maps to 3.0 - pi ≈
														// -0.14, which lies inside a 0.2 half-angle.
														double angle2 = angle > 0 ? (angle-Math.PI) : (angle+Math.PI); 
														withinAngle = withinAngle || Math.abs(angle2) < supersleeve_length_halfangle;
														
														if (withinAngle && dist < supersleeve_width_in_voxels)
															removePoint(ddx,ddy,ddz,voxelb,rfloor,removew); // display as hole
														else {
															addPoint(ddx,ddy,ddz,value,voxelb,addingw);
														}
													} else {
													addPoint(ddx,ddy,ddz,value,voxelb,addingw);
													}
												}
											}
										}
									}

									// CUTS - order is defined by "p" as the direction (sequential point rel. vector)
									if ( (overlapping_cuts > 1 && cut_type == 2 && dist <= collar_rad_outer_in_voxels) || dist <= inner_rad) {
									
										// With no active cut, the code at the end of this block
										// carves every point inside the inner radius in pass 1,
										// which forms the sleeve hole.
										if (cut_width_in_voxels > 0) {

											boolean withinCutArea = false;
											boolean cutside1 = false;
											boolean cutside2 = false;

											Vector2d v_p = new Vector2d(xd,yd);

											// Band test: each result is true when the point lies
											// at least the half-width from the line through the
											// centre along that direction, i.e. outside that band.
											if (cut_type == 1 || cut_type == 2 || cut_type == 3) {

												c = 0;
												boolean[] results = new boolean[cut_v_ns.length];
												for (Vector2d cut_v_n : cut_v_ns) { // this is the direction
													Vector2d a_minus_p = new Vector2d(p_a);
													a_minus_p.sub(v_p);

													double a_minus_p_dot_n = a_minus_p.dot(cut_v_n);

													// get a_minus_p projected onto v_n
													Vector2d v_t = new Vector2d(cut_v_n);
													v_t.scale(a_minus_p_dot_n);

													// Then, get a_minus_p minus that projected from the original a_minus_p - the result
													// is now the rejection or "perpendicular component" of a_minus_p
													a_minus_p.sub(v_t);

													double distance_from_line = a_minus_p.length();
													
													boolean result = distance_from_line >= cut_widths_in_voxels[c];
											
													results[c] = result;

													c++;
												}

												// Inverting "outside any band" makes the point
												// within only when it lies inside all three bands,
												// near the centre where they overlap.
												if (cut_type == 3) {
													for (boolean result : results) {
														if (result) {
															withinCutArea = true;
															break;
														}
													}
													withinCutArea = !withinCutArea; // just invert the thing
												} else { 

													if (cut_v_ns.length > 1) {

														// For two type 1 bands, the side of the centre picks
														// which band counts, swapped when the first angle is
														// larger. cutside1/cutside2 record which bands hold
														// the point for the half-plane removal below.
														if (cut_type == 1) {
															// which side is cut depends on the order of the cut angles
															boolean isleft = xd < collar_rad_outer_in_voxels;
															if (cut_angles[0] > cut_angles[1]) isleft = !isleft;
															if (isleft) {																		
																withinCutArea = !results[1];
															} else { 
																withinCutArea = !results[0];
															}
															
															if (!results[0]) cutside2 = true;
															if (!results[1]) cutside1 = true;
														}

														if (cut_type == 2) {

															// the point is within the cut if it is inside the quadrilateral
															// formed by the two crossing cut bands

															Point2d corner1 = RxMathUtils.lineLineIntersection(cut_widths_in_voxels[0],cut_v_ns[0],cut_widths_in_voxels[1],cut_v_ns[1] );
															// Corners are where the offset edges of the two
															// bands cross, as returned by lineLineIntersection
															// with signed widths; adding the outer radius moves
															// them to grid coordinates.
															Point2d corner2 = RxMathUtils.lineLineIntersection(-cut_widths_in_voxels[0],cut_v_ns[0],cut_widths_in_voxels[1],cut_v_ns[1] );
															Point2d corner3 = RxMathUtils.lineLineIntersection(-cut_widths_in_voxels[0],cut_v_ns[0],-cut_widths_in_voxels[1],cut_v_ns[1] );
															Point2d corner4 = RxMathUtils.lineLineIntersection(cut_widths_in_voxels[0],cut_v_ns[0],-cut_widths_in_voxels[1],cut_v_ns[1]);

															corner1.x += collar_rad_outer_in_voxels;
															corner1.y += collar_rad_outer_in_voxels;
															corner2.x += collar_rad_outer_in_voxels;
															corner2.y += collar_rad_outer_in_voxels;
															corner3.x += collar_rad_outer_in_voxels;
															corner3.y += collar_rad_outer_in_voxels;
															corner4.x += collar_rad_outer_in_voxels;
															corner4.y += collar_rad_outer_in_voxels;
															
															Point2d check_point = new Point2d(xd,yd);
															Point2d line_point_1 = new Point2d(corner1);
															Point2d line_point_2 = new Point2d(line_point_1.x+cut_v_ns[0].x, line_point_1.y+cut_v_ns[0].y);
															// The cross-product sign is positive when the point
															// is left of the directed edge; inside all four
															// edges means inside the crossing quadrilateral.
															boolean isLeft1 = ((line_point_2.x - line_point_1.x) * (check_point.y - line_point_1.y) - (line_point_2.y - line_point_1.y) * (check_point.x - line_point_1.x)) > 0;

															line_point_1 = new Point2d(corner1);
															line_point_2 = new Point2d(line_point_1.x+cut_v_ns[1].x, line_point_1.y+cut_v_ns[1].y);
															boolean isLeft2 = ((line_point_2.x - line_point_1.x) * (check_point.y - line_point_1.y) - (line_point_2.y - line_point_1.y) * (check_point.x - line_point_1.x)) > 0;
															
															line_point_1 = new Point2d(corner3);
															line_point_2 = new Point2d(line_point_1.x-cut_v_ns[0].x, line_point_1.y-cut_v_ns[0].y);
															boolean isLeft3 = ((line_point_2.x - line_point_1.x) * (check_point.y - line_point_1.y) - (line_point_2.y - line_point_1.y) * (check_point.x - line_point_1.x)) > 0;

															line_point_1 = new Point2d(corner3);
															line_point_2 = new Point2d(line_point_1.x-cut_v_ns[1].x, line_point_1.y-cut_v_ns[1].y);
															boolean isLeft4 = ((line_point_2.x - line_point_1.x) * (check_point.y - line_point_1.y) - (line_point_2.y - line_point_1.y) * (check_point.x - line_point_1.x)) > 0;

															if (isLeft1 && isLeft2 && isLeft3 && isLeft4) withinCutArea = true;
															else withinCutArea = false;
															
															// keep material near the corners of the cut area
															double dist1 = corner1.distance(check_point);
															double dist2 = corner2.distance(check_point);
															double dist3 = corner3.distance(check_point);
															double dist4 = corner4.distance(check_point);

															// Keep-out radius 0.4/0.15 - gap ≈ 2.67 - 0.47 = 2.2
															// voxels; points this close to any corner keep their
															// material.
															double cc = (0.4/(float)GUIDE_AND_SPLINT_VOXEL_RESOLUTION - sleeve_gap);
															if (dist1 < cc || dist2 < cc || dist3 < cc || dist4 < cc) {
																withinCutArea = false;
															}
														}
														
													} else {
														// A single band: the point is within when inside the
														// band, and cutside2 lets the half-plane test below
														// carve the non-left side outside the band.
														withinCutArea = !results[0];
														cutside2 = true;
													}														
												}
											} else {
												// distance of the point from the line through the collar center along v_n
												Vector2d a_minus_p = new Vector2d(p_a);
												a_minus_p.sub(v_p);
												double a_minus_p_dot_n = a_minus_p.dot(v_n);
												Vector2d v_t = new Vector2d(v_n);
												v_t.scale(a_minus_p_dot_n);
												a_minus_p.sub(v_t);
												double distance_from_line = a_minus_p.length();
												withinCutArea = distance_from_line < cut_width_in_voxels;
											}

											if (withinCutArea) {

												if (fdrawloop == 1) {

													// Types 4 and 8 carve only where the point is also
													// within the width of the perpendicular band, i.e.
													// the central square where both bands cross. Type 6
													// carves nothing here.
													if (cut_type == 4 || cut_type == 8) {

														Vector2d a_minus_p2 = new Vector2d(p_a);
														a_minus_p2.sub(v_p);
														double a_minus_p_dot_n2 = a_minus_p2.dot(v_n2);

														// get a_minus_p projected onto v_n2
														Vector2d v_t2 = new Vector2d(v_n2);
														v_t2.scale(a_minus_p_dot_n2);

														// Then, get a_minus_p minus that projected from the original a_minus_p - the result
														// is now the rejection or "perpendicular component" of a_minus_p
														a_minus_p2.sub(v_t2);

														double distance_from_line2 = a_minus_p2.length();
														
														if (distance_from_line2 < cut_width_in_voxels) {
															removePoint(ddx,ddy,ddz,voxelb,rfloor,removew);
														}

													} else {
														if ( (cut_type == 1 || cut_type == 3 || cut_type == 2)) {
															removePoint(ddx,ddy,ddz,voxelb,rfloor,removew);
														}
													}
												}
												// Skipping the add below keeps cut areas inside the
												// inner radius free of material in pass 0 too.
												continue;

											} 
											else {

												if (fdrawloop == 1) {

													// Outside the band, a type 1 cut carves the
													// half-plane left or right of the forward line
													// through the centre, as flagged by the band
													// results.
													if (cut_type == 1) {

														// remove on the cut side of the line through the collar center

														Point2d line_point_1 = new Point2d(p_a);
														Point2d line_point_2 = new Point2d(line_point_1.x+v_n.x, line_point_1.y+v_n.y);
														Point2d check_point = new Point2d(xd,yd);

														boolean isleft = ((line_point_2.x - line_point_1.x) * (check_point.y - line_point_1.y) - (line_point_2.y - line_point_1.y) * (check_point.x - line_point_1.x)) > 0;

														if (cutside1 && isleft) {
															removePoint(ddx,ddy,ddz,voxelb,rfloor,removew);
														}
														if (cutside2 && !isleft) {
															removePoint(ddx,ddy,ddz,voxelb,rfloor,removew);
														}

													} else if (cut_type == 3) {
														// match the direction of the point from the center against the three cut directions
														
														Vector2d check_vector = new Vector2d( (xd-collar_diam_in_voxels/2), (yd-collar_diam_in_voxels/2));
														check_vector.normalize();
														
														// |proj| above 0.9 means within about 25.8 degrees
														// of a cut direction; carving also needs proj <
														// -0.5, so only the side opposite that direction is
														// carved.
														double relProj = 0.9;
														
														double proj1 = check_vector.dot(cut3_n1);
														double proj2 = check_vector.dot(cut3_n2);
														double proj3 = check_vector.dot(cut3_n3);

														if (Math.abs(proj1) > relProj) {
															if (proj1 < -0.5) {
																removePoint(ddx,ddy,ddz,voxelb,rfloor,removew);
															}
														}
														else if (Math.abs(proj2) > relProj) {
															if (proj2 < -0.5) {
																removePoint(ddx,ddy,ddz,voxelb,rfloor,removew);
															}
														} else if (Math.abs(proj3) > relProj) {
															if (proj3 < -0.5) {
																removePoint(ddx,ddy,ddz,voxelb,rfloor,removew);
															}
														}
													}
												}

												// Points inside the inner radius that fall outside
												// every cut band receive material in pass 0.
												if (fdrawloop == 0) addPoint(ddx,ddy,ddz,value,voxelb,addingw);
											}

										} 
										else {
											// Without an active cut width, pass 1 opens the sleeve
											// hole inside the inner radius.
											if (fdrawloop == 1) removePoint(ddx,ddy,ddz,voxelb,rfloor,removew);
										}
									}

								}

								// Moves to the next row along cross2 at full sampling density.
								cornerx += cross2.x*draw_step;
								cornery += cross2.y*draw_step;
								cornerz += cross2.z*draw_step;

							}

						}

						}
						};

						myFutures[t] = m_ThreadPool.submit(exec);

					}

					// Waiting here makes each sweep finish before the next implant or pass starts.
					// An exception thrown inside the sweep ends only that sweep and is not
					// rethrown.
					for (int t=0;t<cpus;t++) {
						try {
						myFutures[t].get();
						} catch (Exception ex) {
						}
					}

				}

				// The slot advances for every non-crown implant, drawn or not, keeping it aligned
				// with the per-slot arrays.
				imp++;
			}
		}

	}

}
