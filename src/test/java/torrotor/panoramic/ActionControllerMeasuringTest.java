/*
 * Each test opens an all-zero 64-voxel volume with 0.25 mm voxels, draws a measurement through an
 * ActionController with screen points at scale 1, and checks both the computed value and the
 * annotation the controller stores in the image controller. The checks cover the annotation's text
 * and its vertices in voxel coordinates. Each test switches the default locale to ROOT so the
 * stored text is formatted with a dot, and restores the saved locale in finally whatever the
 * outcome.
 */
package torrotor.panoramic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.util.LinkedList;
import java.util.Locale;

import javax.swing.SwingUtilities;

import org.junit.Test;

import sellemex.melmetra.AnnotationVertex;
import sellemex.types.CAnnotation;
import torrotor.module.ImageController;
import torrotor.module.Volumes;

/**
 * Measuring in the explorer's slices of a volume with 0.25 mm voxels: the length and angle tools
 * of the action controller, and what the measurement leaves in the image.
 */
public class ActionControllerMeasuringTest {

	/**
	 * Set by open so the tests can read back the annotations stored in it; each test replaces it
	 * with a fresh controller.
	 */
	private static ImageController controller;

	private static ActionController open() throws Exception {
		controller = Volumes.open(Volumes.volume(64, 250, (x, y, z) -> 0));
		ActionController actions = new ActionController(controller, null, null, null, null, false);
		// Waits for the event thread to run every event queued before this one, such as any posted
		// while the controller was built, before any drawing starts.
		SwingUtilities.invokeAndWait(() -> {
		});
		return actions;
	}

	/**
	 * Voxel coordinates of vertex i of an annotation, as an array so the tests can compare them as
	 * one string.
	 */
	private static int[] vertex(CAnnotation a, int i) {
		AnnotationVertex v = a.getVertices().get(i);
		return new int[] { v.getX(), v.getY(), v.getZ() };
	}

	@Test
	public void lengthDrawnOnTheSagittalSliceIsStoredInMillimetresAtItsPlaceInTheVolume() throws Exception {
		Locale saved = Locale.getDefault();
		Locale.setDefault(Locale.ROOT);
		try {
			ActionController actions = open();
			// 40 voxels upwards on the sagittal slice x = 14
			Length2D length = actions.newLength("X", 14, false);
			length.addPoint(new Point(10, 10), 1, 1);
			length.addPoint(new Point(10, 50), 1, 1);
			assertTrue(length.done());
			// The two points are 40 screen pixels apart at scale 1, so 40 voxels: 40 × 0.25 mm =
			// 10.0 mm.
			assertEquals(10.0, length.getLengthMM(), 1e-9);
			actions.storeLength("X");

			LinkedList<CAnnotation> stored = controller.getCAnnotations();
			assertEquals(1, stored.size());
			CAnnotation a = stored.getFirst();
			assertEquals("10.0 mm", a.getText());
			assertEquals(2, a.getVertices().size());
			// On the sagittal slice the slice index supplies x = 14, and the screen point (10, 10)
			// supplies y and z.
			assertEquals("[14, 10, 10]", java.util.Arrays.toString(vertex(a, 0)));
			assertEquals("[14, 10, 50]", java.util.Arrays.toString(vertex(a, 1)));
		} finally {
			Locale.setDefault(saved);
		}
	}

	@Test
	public void angleBetweenTwoLinesOnTheAxialSliceIsStoredInDegrees() throws Exception {
		Locale saved = Locale.getDefault();
		Locale.setDefault(Locale.ROOT);
		try {
			ActionController actions = open();
			Angle2D angle = actions.newAngle("Z", 30);
			angle.addPoint(new Point(40, 20), 1, 1);
			angle.addPoint(new Point(20, 20), 1, 1);
			angle.addPoint(new Point(20, 40), 1, 1);
			// The arms from the middle point (20, 20) run to (40, 20) and (20, 40), one along x
			// and one along y, so they meet at 90 degrees.
			assertEquals(90.0, angle.getAngle(), 1e-9);
			actions.storeAngle("Z");
			CAnnotation a = controller.getCAnnotations().getFirst();
			assertEquals("90.0", a.getText());
			// The middle vertex, the angle's apex, gets z from the axial slice index 30.
			assertEquals("[20, 20, 30]", java.util.Arrays.toString(vertex(a, 1)));
		} finally {
			Locale.setDefault(saved);
		}
	}
}
