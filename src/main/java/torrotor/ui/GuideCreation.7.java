/*
 * Builds the voxel data used to create a guide from a triangle mesh placed in a 3D overlay.
 * prepareForGuideCalculation must run first. It picks the quality scale, reads the overlay
 * transform and the mesh bounds, and sizes the margins. It also allocates the voxel buffers, slice
 * images, path arrays and thread pool, which it keeps in GuideParams and in fields.
 * rasterizeFullShapeOntoVoxelBuffer then sweeps parallel planes along one axis and splits that
 * sweep across the pool. Each worker draws a plane's intersection outline into an image and adds
 * every lit pixel to the shared volume buffers, advancing a shared progress value.
 */
package torrotor.ui;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;
import javax.media.j3d.Geometry;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.swing.BoxLayout;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Point3f;
import javax.vecmath.Vector4f;

import belsatec.imodule.IRxApplication;
import belsatec.implant.ModelChangeListener;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import torrotor.renderer.ControlledOverlay3D;
import torrotor.res.ResImg3D;
import ralradex.tools.RxLogWriter;

import sellemex.math.RxMathUtils;
import sellemex.math.RxVector3;
import sellemex.math.Shape3DCalculationCache;

/**
 * The fields carry state from preparation to the later steps: bounds, voxel sizes, path arrays and
 * slice images are written by prepareForGuideCalculation and read afterwards.
 */
public class GuideCreation implements IDrawListener, ModelChangeListener,EventHandler<KeyEvent> {

	/**
	 * Used here only as the owner frame for the error dialog and the debug dialog.
	 */
	IRxApplication m_App;

	/**
	 * Read as a float, so 12.0 divided by it is slightly below 80 and truncates to 79 in
	 * prepareForGuideCalculation.
	 */
	float GUIDE_AND_SPLINT_VOXEL_RESOLUTION = 0.15f; // in mm

	/**
	 * Multiplied by gen_scale to give the voxel radius crad, which is then clamped to the range 3
	 * to 100.
	 */
	float full_width = 16; // in mm
	/**
	 * Multiplied by gen_scale to give the gap radius, which is clamped to the range 0 to crad-1.
	 */
	float gap_width = 2; // in mm

	JRadioButton normal_quality;

	BufferedImage xz_slice;
	BufferedImage yz_slice;
	BufferedImage xy_slice;
	GeneralPath[] xz_paths;
	GeneralPath[] yz_paths;
	GeneralPath[] xy_paths;

	BufferedImage xz_slice_extraction;
	BufferedImage yz_slice_extraction;
	BufferedImage xy_slice_extraction;
	GeneralPath[] xz_paths_extraction;
	GeneralPath[] yz_paths_extraction;
	GeneralPath[] xy_paths_extraction;
	boolean m_ExtractionInUse = false;

	float pixelsize;// in mm
	int xsize, ysize, zsize;
	/**
	 * Set to 1 for normal quality or when no quality button exists, and to 2 otherwise; plane
	 * positions are divided by it.
	 */
	double gen_scale = 1;

	/**
	 * These record the scale, radii and voxel sizes used for the most recent buffer allocation; -1
	 * means nothing has been allocated yet.
	 */
	double prev_gen_scale = -1;
	int prev_rad = -1;
	int prev_grad = -1;
	int prev_xsize = -1;
	int prev_ysize = -1;
	int prev_zsize = -1;

	ExecutorService m_ThreadPool;

	double pstep;
	/**
	 * Written by every worker thread; each finished slice adds pstep to it and then reports it
	 * through setProgress.
	 */
	volatile double prog;

	Point3f[] transformed_coords;

	RxTextField height;

	/**
	 * The sentinels start inverted so that the first real coordinate replaces them; after
	 * preparation they give the mesh extent used to size every buffer.
	 */
	float minx = 1000000000, maxx = -1000000000;
	float miny = 1000000000, maxy = -1000000000;
	float minz = 1000000000, maxz = -1000000000;

	final GuideParams guideParams = new GuideParams();

	IndexedTriangleArray m_TriangleArray;
	Transform3D m_Transform;

	int scaledes = 0;
	int scaledesn = 0;

	private void rasterizeFullShapeOntoVoxelBuffer(final int cpus, double minDir, double maxDir, final double fminx, final double fminy, final double fminz,
			final double step, final int bi_w, final int bi_h, final GeneralPath[] dir_paths, final RxVector3 vecUcMask,
			final Shape3DCalculationCache cache, final Shape3D shape, final Vector4f[][] vec_vol, final Transform3D transform, final RxVector3 unitWidth,
			final RxVector3 unitHeight, final RxVector3 unitDepth, final int xs, final int ys, final int zs, final int xSize, final int ySize, final int zSize,
			final double gen_scale, final double draw_gen_scale2, final double draw_offset, final double foff, final double drawxoff,
			final double pixelCentererX, final double pixelCentererY, final double pixelCentererZ, final short[][] voxelbaf, final int principleDir,
			GuideParams params) {

		// The worker count comes from params.cpus, which prepareForGuideCalculation also used to
		// size the pool, rather than from the cpus argument.
		final int FINAL_CPU_COUNT = params.cpus;

		final Future<?>[] myFutures = new Future[FINAL_CPU_COUNT];

		// Full shape rasterization into the voxel buffer

		for (int t = 0; t < FINAL_CPU_COUNT; t++) {
			// The sweep is padded by 100 on each side, and the last worker runs to the padded end.
			// For example, with minDir 10, maxDir 50, step 35 and two CPUs, worker 0 covers -90 to
			// -55 and worker 1 covers -55 to 150.
			final double startDir = minDir - 100 + t * step;
			final double stopDir = t == FINAL_CPU_COUNT - 1 ? maxDir + 100 : (t + 1) * step + (minDir - 100);

			Runnable exec = new Runnable() {

				public void run() {
					try {
						// Each worker owns its image and scratch arrays, so no locking is needed
						// for them; only the volume buffers and the path array are shared.
						BufferedImage dir_slice = new BufferedImage(bi_w, bi_h, BufferedImage.TYPE_BYTE_GRAY);
						int[] coordMapper = new int[3];
						initializeCoordinateMapper(coordMapper, principleDir);
						double k1[] = new double[3];

						for (double dirVal = startDir; dirVal < stopDir; dirVal++) {
							// The plane offset is the direction value divided by gen_scale and
							// placed on the one axis that the mask vector selects.
							RxVector3 uc = new RxVector3(vecUcMask.x * (dirVal / gen_scale), vecUcMask.y * (dirVal / gen_scale), vecUcMask.z
									* (dirVal / gen_scale));
							GeneralPath gp = RxMathUtils.calculateIntersectionPathOfPlaneAndShape(cache, shape, transform, pixelsize, unitWidth, unitHeight,
									unitDepth, uc, xs * 2, ys * 2, zs);

							// Slices are indexed relative to minDir and rounded, so dirVal 12 with
							// minDir 10 goes to slot 2. Planes in the padded margin fall outside
							// the array and are drawn but not stored.
							int slot = (int) (dirVal - minDir + 0.5);
							if (slot >= 0 && slot < dir_paths.length)
								dir_paths[slot] = gp;

							Graphics2D g2 = dir_slice.createGraphics();
							g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
							g2.setColor(Color.WHITE);
							g2.translate(drawxoff, 0);

							// The outline is enlarged only when the draw scale exceeds 1; every
							// pixel coordinate is divided by the same factor later.
							if (draw_gen_scale2 > 1)
								g2.scale(draw_gen_scale2, draw_gen_scale2);

							g2.draw(gp);

							g2.dispose();

							byte[] bdata = ((DataBufferByte) dir_slice.getRaster().getDataBuffer()).getData();

							for (int iy = 0; iy < bi_h; iy++)
								for (int ix = 0; ix < bi_w; ix++) {
									int v = (bdata[iy * bi_w + ix] & 0xFF);
									if (v != 0) {
										// *draw_gen_scale2 since direction coordinate was multiplied by
										// draw_gen_scale2, and others need to be matched.
										k1[coordMapper[0]] = dirVal * draw_gen_scale2;
										k1[coordMapper[1]] = iy;
										k1[coordMapper[2]] = ix - drawxoff;

										// The values are converted back to volume indices by
										// dividing by the draw scale, subtracting the bounding
										// minimum and adding the margin offset. For example,
										// column 40 with draw scale 4, fminx 2 and foff 5 gives
										// 13, which rounds to voxel 13.
										float fiz = (float) ((k1[0] / draw_gen_scale2) - fminz + foff);
										float fiy = (float) ((k1[1] / draw_gen_scale2) - fminy + foff);
										float fix = (float) ((k1[2] / draw_gen_scale2) - fminx + foff);
										int kiz = (int) (fiz + 0.5);
										int kiy = (int) (fiy + 0.5);
										int kix = (int) (fix + 0.5);

										// The centring offsets shift only the stored sub-voxel
										// position, not the voxel index chosen above.
										fiz += pixelCentererZ;
										fiy += pixelCentererY;
										fix += pixelCentererX;

										// The pixel's antialiasing coverage becomes the weight.
										// xyz holds the weighted position sum and w holds the
										// weight total, so xyz divided by w is the
										// coverage-weighted mean point in that voxel.
										float w = v / 255f;

										// Pixels whose voxel lies outside the allocated volume are
										// dropped, so the margin must cover the whole outline.
										if (kiz >= 0 && kiy >= 0 && kix >= 0 && kiz < zSize && kiy < ySize && kix < xSize) {
											if (vec_vol[kiz][kiy * xSize + kix] == null)
												vec_vol[kiz][kiy * xSize + kix] = new Vector4f(fix * w, fiy * w, fiz * w, w);
											else {
												Vector4f old = vec_vol[kiz][kiy * xSize + kix];
												old.x += fix * w;
												old.y += fiy * w;
												old.z += fiz * w;
												old.w += w;
											}
											addBallHere2(kiz, kiy, kix, 7, voxelbaf);
										}

									}

								}// ix

							// The image is reused for the next plane, so it is cleared here;
							// otherwise earlier outlines would be counted again.
							java.util.Arrays.fill(bdata, (byte) 0);

							prog += pstep;
							setProgress(params, (int) prog);
						}// dirVal
					} catch (Throwable e) {
						RxLogWriter.LOG.catching(e);
					}
				}

			};
			myFutures[t] = m_ThreadPool.submit(exec);
		}

		// Wait for all workers to finish
		for (int t = 0; t < FINAL_CPU_COUNT; t++) {
			try {
				myFutures[t].get();
			} catch (Exception e1) {
			}
		}

	}// rasterizeFullShapeOntoVoxelBuffer

	private boolean prepareForGuideCalculation(ControlledOverlay3D c, Geometry geom, GuideParams params, boolean resetExtremes) {

		// The pool is created only on the first call, so its size stays at the processor count
		// seen at that time.
		params.cpus = Runtime.getRuntime().availableProcessors();
		
		if (m_ThreadPool==null)
			m_ThreadPool = Executors.newFixedThreadPool(params.cpus);

		if (normal_quality == null)
			gen_scale = 1;
		else {
			if (normal_quality.isSelected()) {
				gen_scale = 1;
			} else {
				gen_scale = 2;
			}
		}
		GuideVoxelCube cube = getVoxelCube();
		params.data = cube.getData();

		params.xs = guideParams.dataXs;
		
		// The Y extent is twice the stored data Y size, and the Z extent adds the rounded zShift
		// to the cube depth.
		params.ys = guideParams.dataYs*2;
		
		params.zs = cube.getSizeZ() + (int) (guideParams.zShift + 0.5f);

		RxLogWriter.LOG.debug("VOLUMEX:" + params.xs + ":VOLUMEY:" + params.ys + ":VOLUMEZ:" + params.zs + ":RES:" + GUIDE_AND_SPLINT_VOXEL_RESOLUTION);

		IndexedTriangleArray ta = (IndexedTriangleArray) geom;
		params.tf = new Transform3D();
		c.getTransform(params.tf);
		transformed_coords = null;
		// This must run before the sizes below, which use the extremes fields. A false result
		// aborts preparation with an error dialog, and nothing is allocated.
		boolean res = calcTransformedCoords( ta, params.tf, resetExtremes);

		if(!res) {
			JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_GUIDE_AREA_TOO_SMALL, ResImg3D.ERR_GUIDE_AREA_TOO_SMALL, JOptionPane.ERROR_MESSAGE);
			return false;
		}
		m_TriangleArray = ta;
		m_Transform = params.tf;
		
		params.crad = (int) (full_width * gen_scale);

		if (params.crad < 3)
			params.crad = 3;
		if (params.crad > 100)
			params.crad = 100;

		params.rad = params.crad;
		params.rad2 = params.rad * params.rad;
		params.cgrad = (int) (gap_width * gen_scale);
		// This is the unrounded gap radius, kept as a double and set to 0 for a negative gap
		// width.
		params.dgrad = gap_width < 0 ? 0 : gap_width * gen_scale;

		if (params.cgrad < 0)
			params.cgrad = 0;
		if (params.cgrad > params.crad - 1)
			params.cgrad = params.crad - 1;

		params.gap_rad = params.cgrad;
		params.gap_rad2 = params.gap_rad * params.gap_rad;

		RxLogWriter.LOG.debug("GUIDE VOXEL RADIUS:" + params.rad + ":GAP RADIUS:" + params.gap_rad);

		// The margin is 79 voxels plus the radius; crad 16 gives buff 95 and off 47, so the mesh
		// sits roughly centred in each buffer.
		int buff = (int) (12.0 / GUIDE_AND_SPLINT_VOXEL_RESOLUTION) + params.crad;
		params.off = buff / 2;

		zsize = (int) (maxz - minz + buff);
		ysize = (int) (maxy - miny + buff);
		xsize = (int) (maxx - minx + buff);

		xz_paths = null;
		yz_paths = null;
		xy_paths = null;
		xz_paths_extraction = null;
		yz_paths_extraction = null;
		xy_paths_extraction = null;

		prev_gen_scale = gen_scale;
		prev_rad = params.rad;
		prev_grad = params.gap_rad;
		prev_xsize = xsize;
		prev_ysize = ysize;
		prev_zsize = zsize;

		// The logged byte count covers one short buffer; five volume buffers are allocated right
		// after, two of them int-sized.
		RxLogWriter.LOG.debug("GuideCreation:allocating buf:Z:" + zsize + ":Y:" + ysize + ":X:" + xsize + "=" + (zsize * ysize * xsize * 2) + " bytes");
		params.voxelba = new short[zsize][ysize * xsize];
		params.voxelba_ext = new short[zsize][ysize * xsize];
		params.voxelbaf = new short[zsize][ysize * xsize];
		params.voxelii = new int[zsize][ysize * xsize];
		params.voxelcc = new int[zsize][ysize * xsize];

		// This divides 60 progress units over all planes of the sweeps; an extent of 100 in both x
		// and y gives 60 / 1200 = 0.05 per plane.
		pstep = 60. / (3 * (maxy - miny) + 300 + 3 * (maxx - minx) + 300);
		prog = 0;

		params.draw_gen_scale = 1;
		// Outlines for the voxel buffer are drawn at four times resolution, so the second set of
		// image sizes is four times the volume extents.
		params.draw_gen_scale2 = 4;

		params.bi_xs = (int) (params.xs * params.draw_gen_scale);
		params.bi_ys = (int) (params.ys * params.draw_gen_scale);
		params.bi_zs = (int) (params.zs * params.draw_gen_scale);
		params.bi_xs2 = (int) (params.xs * params.draw_gen_scale2);
		params.bi_ys2 = (int) (params.ys * params.draw_gen_scale2);
		params.bi_zs2 = (int) (params.zs * params.draw_gen_scale2);

		xz_slice = new BufferedImage(params.bi_xs, params.bi_zs, BufferedImage.TYPE_BYTE_GRAY);
		yz_slice = new BufferedImage(params.bi_ys, params.bi_zs, BufferedImage.TYPE_BYTE_GRAY);
		xy_slice = new BufferedImage(params.bi_xs, params.bi_ys, BufferedImage.TYPE_BYTE_GRAY);
		
		// The extraction images exist only while extraction is in use; otherwise those fields keep
		// their earlier values.
		if (m_ExtractionInUse) {
			xz_slice_extraction = new BufferedImage(params.bi_xs, params.bi_zs, BufferedImage.TYPE_BYTE_GRAY);
			yz_slice_extraction = new BufferedImage(params.bi_ys, params.bi_zs, BufferedImage.TYPE_BYTE_GRAY);
			xy_slice_extraction = new BufferedImage(params.bi_xs, params.bi_ys, BufferedImage.TYPE_BYTE_GRAY);
		}
		
		scaledes = 0;
		scaledesn = 0;

		// There is one path slot per unit of extent plus two: the xz paths are indexed by y, the
		// yz paths by x and the xy paths by z.
		if (xz_paths == null || xz_paths.length != (int) (maxy - miny) + 2) {
			xz_paths = new GeneralPath[(int) (maxy - miny) + 2];
			yz_paths = new GeneralPath[(int) (maxx - minx) + 2];
			xy_paths = new GeneralPath[(int) (maxz - minz) + 2];
			if (m_ExtractionInUse) {
				xz_paths_extraction = new GeneralPath[(int) (maxy - miny) + 2];
				yz_paths_extraction = new GeneralPath[(int) (maxx - minx) + 2];
				xy_paths_extraction = new GeneralPath[(int) (maxz - minz) + 2];
			}
		}

		params.voxelb = new short[zsize][ysize * xsize];

		// calculate look-up table
		initLookUp(params.rad, params.gap_rad, 200, 200);

		// For each sweep axis, depth is the sweep direction and width and height span the drawn
		// plane; for the y sweep, width is x, height is z and depth is y.
		params.uwy = new RxVector3(1, 0, 0);
		params.uhy = new RxVector3(0, 0, 1);
		params.udy = new RxVector3(0, 1, 0);

		params.uwx = new RxVector3(0, 1, 0);
		params.uhx = new RxVector3(0, 0, 1);
		params.udx = new RxVector3(1, 0, 0);

		params.uwz = new RxVector3(1, 0, 0);
		params.uhz = new RxVector3(0, 1, 0);
		params.udz = new RxVector3(0, 0, 1);

		final int width = xsize;
		final int height = ysize;
		final int numFrames = zsize;

		// Debug dialog showing the voxel volume slice by slice
		class DebugView extends RxDialog {

			public DebugView(String title) {
				super(GuideCreation.this.m_App.getMainFrame(), title, false, true);

				// The panel is fixed at twice the volume's x and y size.
				Dimension d = new Dimension(width * 2, height * 2);

				Container co = getContentPane();
				co.setLayout(new BoxLayout(co, BoxLayout.Y_AXIS));

				// The slider covers indices 0 to zsize-1 and starts near the middle; zsize 200
				// gives a start of 99. Because zsize includes the margin, the start is never below
				// 0.
				final JSlider solle = new JSlider(JSlider.HORIZONTAL, 0, numFrames - 1, numFrames / 2 - 1);

				@SuppressWarnings("serial")
				final JPanel polle = new JPanel() {
					@Override
					protected void paintComponent(Graphics g) {
						super.paintComponent(g);
						g.setColor(Color.BLACK);
						g.fillRect(0, 0, getWidth(), getHeight());
						g.setColor(Color.WHITE);
						g.drawString("" + solle.getValue(), 20, 30);
					}
				};

				solle.getModel().addChangeListener(new ChangeListener() {
					public void stateChanged(ChangeEvent e) {
						polle.repaint();
					}
				});
				co.add(polle);
				co.add(solle);

				polle.setSize(d);
				polle.setPreferredSize(d);
				polle.setMaximumSize(d);
				polle.setMinimumSize(d);

				addOkCancelPanel();
				pack();
			}

			@Override
			public void onOK() {
				dispose();
			}

			@Override
			protected int getHelpCode() {
				return 0;
			}
		}

		// Reaching here means every buffer, image and path array has been allocated for the
		// current bounds and scale.
		return true;
	}

}
