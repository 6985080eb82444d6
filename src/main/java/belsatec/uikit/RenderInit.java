/*
 * Sets up Java 3D rendering surfaces for one monitor and publishes them through static fields.
 * init first forces the Canvas3D class to load. For each canvas it then asks a default
 * GraphicsConfigTemplate3D for the best configuration of the selected device and builds the
 * canvas. Finally it attaches a SimpleUniverse to the main canvas. Other code reads these static
 * canvases and the universe, so init must have returned true before they are used. The main canvas
 * is a CapturingCanvas3D, which can grab one rendered frame into a BufferedImage on request.
 */
package belsatec.uikit;

import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.GraphicsConfiguration;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.GraphicsContext3D;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Raster;
import javax.media.j3d.VirtualUniverse;
import javax.swing.JOptionPane;
import javax.vecmath.Point3f;

import ralradex.tools.RxLogWriter;

public class RenderInit {
	public static SimpleUniverse u = null;
	public static Canvas3D canvas;

	public static Canvas3D canvas_stl;
	public static SimpleUniverse u_stl;
	public static Canvas3D canvas_imp2D;
	public static Canvas3D canvas_imp3D;
	public static Canvas3D canvas_abutmentDlg;
	public static Canvas3D canvas_ceph;

	/**
	 * A non-static inner class, so it needs an enclosing RenderInit instance, which init supplies.
	 */
	class CapturingCanvas3D extends Canvas3D {
		public boolean captureFrame;
		private int postSwapCount_ = 0;
		public BufferedImage capture;

		public CapturingCanvas3D(GraphicsConfiguration gc, boolean o) {
			super(gc, o);
		}

		@Override
		public void postSwap() {
			// Setting captureFrame requests a grab: after the next buffer swap the frame is read
			// once and the flag is cleared, so later swaps do nothing until it is set again.
			if (captureFrame) {
				RxLogWriter.LOG.debug("Writing JPEG");
				GraphicsContext3D ctx = getGraphicsContext3D();

				// Always reads a fixed 512x512 region into a fresh RGB image, whatever the canvas
				// size.
				Raster ras = new Raster(new Point3f(-1.0f, -1.0f, -1.0f), 1, 0, 0, 512, 512,
						new ImageComponent2D(1, new BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB)), null);

				ctx.readRaster(ras);

				capture = ras.getImage().getImage();
				captureFrame = false;

				postSwapCount_++;
			}
		}
	}

	public boolean init(int monitor) {
		try {
			// Throws when the Java 3D classes cannot be loaded, and the catch below turns that
			// into a false result.
			Class.forName("javax.media.j3d.Canvas3D");

			GraphicsConfigTemplate3D gct3d = new GraphicsConfigTemplate3D();
			GraphicsConfiguration config = gct3d
					.getBestConfiguration(UITools.getCurrentGraphicsDevice(monitor).getConfigurations());

			// The false argument selects an on-screen canvas rather than an off-screen one.
			canvas = new CapturingCanvas3D(config, false);
			
			GraphicsConfigTemplate3D gct3d_stl = new GraphicsConfigTemplate3D();
			GraphicsConfiguration config_stl = gct3d_stl
					.getBestConfiguration(UITools.getCurrentGraphicsDevice(monitor).getConfigurations());

			canvas_stl = new Canvas3D(config_stl);

			GraphicsConfigTemplate3D gct3d_imp2D = new GraphicsConfigTemplate3D();
			GraphicsConfiguration config_imp2D = gct3d_imp2D
					.getBestConfiguration(UITools.getCurrentGraphicsDevice(monitor).getConfigurations());

			canvas_imp2D = new Canvas3D(config_imp2D);

			GraphicsConfigTemplate3D gct3d_imp3D = new GraphicsConfigTemplate3D();
			GraphicsConfiguration config_imp3D = gct3d_imp3D
					.getBestConfiguration(UITools.getCurrentGraphicsDevice(monitor).getConfigurations());

			canvas_imp3D = new Canvas3D(config_imp3D);

			GraphicsConfigTemplate3D gct3d_abutment = new GraphicsConfigTemplate3D();
			GraphicsConfiguration config_abutment = gct3d_abutment
					.getBestConfiguration(UITools.getCurrentGraphicsDevice(monitor).getConfigurations());

			canvas_abutmentDlg = new Canvas3D(config_abutment);

			GraphicsConfigTemplate3D gct3d_ceph = new GraphicsConfigTemplate3D();
			GraphicsConfiguration config_ceph = gct3d_ceph
					.getBestConfiguration(UITools.getCurrentGraphicsDevice(monitor).getConfigurations());

			canvas_ceph = new Canvas3D(config_ceph);

			u = new SimpleUniverse(canvas);

			(new VirtualUniverse()).getProperties();

			return true;
		} catch (Throwable w) {
			RxLogWriter.LOG.error(w);
			JOptionPane.showMessageDialog(null, "Error Initializing 3D Rendering - 3D Rendering Disabled\n" + w.getMessage(), "Romexis", JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	/**
	 * Logs the heading, then one "key : value" line per entry in the map's iteration order, then a
	 * blank line.
	 */
	private static void print(Map map, String string) {
		RxLogWriter.LOG.debug(string);

		Set ents = map.entrySet();
		Iterator it = ents.iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			RxLogWriter.LOG.debug(entry.getKey() + " : " + entry.getValue());
		}

		RxLogWriter.LOG.debug("\n");
	}

}
