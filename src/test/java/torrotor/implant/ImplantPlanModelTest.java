package torrotor.implant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;

import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import org.junit.Test;

import sellemex.types.CImage;
import sellemex.types.CImplant;
import torrotor.module.Volumes;

/** Placing implants in the plan of an opened volume (0.5 mm voxels), as the implant tools do. */
public class ImplantPlanModelTest {

	/** The plan of the opened image, once the event thread has built its dialogs as it does before any click. */
	private static ImplantPlanModel plan(CImage image) throws Exception {
		ImplantPlanModel plan = new ImplantPlanModel(Volumes.open(image), false);
		SwingUtilities.invokeAndWait(() -> {
		});
		return plan;
	}

	private static CImage volume() {
		return Volumes.volume(64, 500, (x, y, z) -> 0);
	}

	@Test
	public void placedImplantHasItsSizeInMillimetresStandsUpFromThePointAndIsStoredWithTheImage() throws Exception {
		CImage image = volume();
		ImplantPlanModel plan = plan(image);

		// 20 voxels long and 8 across at 0.5 mm: a 10 x 4 mm implant
		ImplantModel implant = plan.addImplant(new Point3d(20, 30, 20), 20, 8, Color.RED, false, null, -1);

		assertSame(implant, plan.getCurrentImplantModel());
		assertEquals(10.0, implant.getImplant().getImplant().getImplantLength(), 1e-9);
		assertEquals(4.0, implant.getImplant().getImplant().getOcclusalDiam(), 1e-9);
		assertEquals(10.0, implant.getRealLength_mm(), 1e-9);
		assertEquals(1, image.getImplants().size());
		CImplant stored = image.getImplants().getFirst();
		assertEquals(implant.getId(), stored.getImplantId());
		assertEquals(7, stored.getImplant().getImageID());
		assertFalse(implant.isImplantCollisionDetected());
	}

	@Test
	public void implantsCloserThanTheSafetyDistanceAreMarkedAsCollidingAndDeletingOneClearsIt() throws Exception {
		CImage image = volume();
		ImplantPlanModel plan = plan(image);
		ImplantModel first = plan.addImplant(new Point3d(20, 30, 20), 20, 8, Color.RED, false, null, -1);
		// 4 mm between the axes of two 4 mm implants: 2 mm of bone between them, under the 3 mm asked for
		ImplantModel near = plan.addImplant(new Point3d(28, 30, 20), 20, 8, Color.RED, false, null, -1);
		assertTrue(first.isImplantCollisionDetected());
		assertTrue(near.isImplantCollisionDetected());
		// 11 mm further on: no collision for the third one
		ImplantModel far = plan.addImplant(new Point3d(50, 30, 20), 20, 8, Color.RED, false, null, -1);
		assertFalse(far.isImplantCollisionDetected());

		plan.activateImplant(near.getId());
		plan.deleteCurrentImplant();

		assertFalse(first.isImplantCollisionDetected());
		assertEquals(2, plan.getImplantModels().size());
		for (CImplant c : image.getImplants()) {
			assertEquals("implant " + c.getImplantId(), c.getImplantId() == near.getId(), c.isDeleted());
		}
	}
}
