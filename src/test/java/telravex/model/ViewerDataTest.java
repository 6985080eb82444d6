/*
 * Opens two import slots in a ViewerData, each with one patient and one image, then rolls back the
 * second slot and checks that the first slot's image, last patient and person count are as they
 * were.
 */
package telravex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.LinkedList;

import org.junit.Test;

import sellemex.melmetra.ImageInfo;
import sellemex.types.CImage;
import solmetra.melmetra.Person;
import solmetra.types.CPatient;

/**
 * The import slots of the viewer's store: the viewer opens a slot before each import dialog and
 * rolls it back when the dialog is cancelled.
 */
public class ViewerDataTest {

	@Test
	public void cancelledImportLeavesTheEarlierImportAsItWas() {
		ViewerData data = new ViewerData();
		data.nextPatient();
		CPatient first = data.insertCPatient(patient("Anna"));
		int firstImage = data.insertImage(first, null, new CImage(new ImageInfo(), null), null, 1, false).getImageID();
		data.nextPatient();
		CPatient second = data.insertCPatient(patient("Pekka"));
		data.insertImage(second, null, new CImage(new ImageInfo(), null), null, 1, false);
		// Two images were inserted but only one is listed, so getImageInfos shows the latest slot
		// only.
		assertEquals(1, data.getImageInfos().size());
		assertSame(second, data.getLastImportedPatient());

		data.rollBackNextPatient();

		assertEquals(1, data.getImageInfos().size());
		assertEquals(firstImage, data.getImageInfos().getFirst().getImageID());
		assertSame(first, data.getLastImportedPatient());
		// Only the first patient's person remains once the second slot is rolled back.
		assertEquals(1, data.selectPerson(null).size());
	}

	private static CPatient patient(String firstName) {
		Person p = new Person();
		p.setFirstName(firstName);
		return new CPatient(p, new LinkedList<>(), new LinkedList<>());
	}
}
