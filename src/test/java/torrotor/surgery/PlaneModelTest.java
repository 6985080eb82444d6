package torrotor.surgery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Color;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import javax.vecmath.Vector3d;

import org.junit.Test;

import sellemex.math.RxVector3;
import torrotor.module.ImageController;
import torrotor.module.Volumes;
import torrotor.ui.CubeOrientation;

/**
 * The trace of a ceph analysis or surgery plane on a slice view, with the slice plane taken from
 * the view's orientation and handed over as SlicePanel.paintCephAnalysisPlaneProjections does.
 */
public class PlaneModelTest {

	@Test
	public void verticalPlaneTenMillimetresFromTheSideIsTracedAcrossTheAxialSlice() {
		// 64 voxels of 0.5 mm: a 32 mm cube
		ImageController controller = Volumes.open(Volumes.volume(64, 500, (x, y, z) -> 0));
		CubeOrientation orientation = controller.getExplorerOrientations()[0];
		// the plane x = 10 mm over the whole height and depth, corners in the 3D scene's millimetres
		PlaneModel plane = new PlaneModel(0, new Vector3d(10, 0, 0), new Vector3d(10, 0, 32), new Vector3d(10, 32, 0),
				new Vector3d(10, 32, 32), false, Color.RED, 0.5f);

		RxVector3[] slice = orientation.getPlane("Z", 30);
		ArrayList<GeneralPath> paths = plane.getPlaneIntersection(slice[1], slice[2], slice[3], slice[0], 64, 0.5, 1, 0, 0, null);

		assertFalse(paths.isEmpty());
		Rectangle2D bounds = null;
		for (GeneralPath p : paths) {
			bounds = bounds == null ? p.getBounds2D() : bounds.createUnion(p.getBounds2D());
			for (PathIterator it = p.getPathIterator(null); !it.isDone(); it.next()) {
				double[] c = new double[6];
				it.currentSegment(c);
				assertEquals("trace at voxel column 20", 20, c[0], 1e-3);
			}
		}
		// from the front of the slice to its back
		assertEquals(0, bounds.getMinY(), 1e-3);
		assertEquals(64, bounds.getMaxY(), 1e-3);
	}
}
