/*
 * Checks that TransferTools writes a volume's annotations out and reads them back. Each test
 * builds an image with the helper factories, exports it through an ExportCase to a path in a
 * temporary folder, and imports it again with importCImageValues against the same stub store. The
 * stub stores nothing: it answers updateImage with one of its arguments and every other call with
 * a default value.
 */
package sellemex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sellemex.iserver.IImagingProxy;
import sellemex.melmetra.AnnotationVertex;
import sellemex.melmetra.ImageInfo;
import sellemex.types.CAnnotation;
import sellemex.types.CImage;

/**
 * The viewer's "save changes" of a volume: the annotations are written to an xml file beside the
 * volume's .dcm, and opening the volume again reads them back onto the image.
 */
public class TransferToolsTest {

	/**
	 * JUnit gives each test a new empty directory and deletes it afterwards, so files written by
	 * one test never reach another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The viewer's local imaging store: an update hands the image back as stored. */
	private final IImagingProxy store = (IImagingProxy) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { IImagingProxy.class }, (p, m, args) -> {
				// An updateImage call returns its second argument unchanged.
				if (m.getName().equals("updateImage"))
					return args[1];
				// A proxy method with a primitive return type cannot return null, so boolean and
				// int methods get false and 0 and the rest get null.
				return m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
			});

	/**
	 * A type 3 image with the given ID and no pixel bytes; the cast gives the null the byte[]
	 * type.
	 */
	private static CImage volume(int imageID) {
		ImageInfo info = new ImageInfo();
		info.setImageID(imageID);
		info.setImageType(3);
		return new CImage(info, (byte[]) null);
	}

	/**
	 * Reads the numbers as x,y pairs with z fixed at 40, so (10, 20, 30, 40) gives vertices
	 * (10,20,40) and (30,40,40); an odd count runs past the end of the array on its last pair.
	 */
	private static CAnnotation polyline(int... xy) {
		CAnnotation a = new CAnnotation(7, 3);
		for (int i = 0; i < xy.length; i += 2)
			a.addVertex(xy[i], xy[i + 1], 40);
		return a;
	}

	/**
	 * A type 11 text annotation placed at (120, 80), so the import can be checked to keep its
	 * position.
	 */
	private static CAnnotation text(String s) {
		CAnnotation a = new CAnnotation(7, 11);
		a.setText(s);
		a.getAnnotation().setX1(120);
		a.getAnnotation().setY1(80);
		return a;
	}

	/**
	 * Writes each vertex as "x,y,z" in list order, so a whole polyline compares with a single
	 * equals.
	 */
	private static List<String> points(CAnnotation a) {
		List<String> l = new ArrayList<>();
		for (AnnotationVertex v : a.getVertices())
			l.add(v.getX() + "," + v.getY() + "," + v.getZ());
		return l;
	}

	@Test
	public void savedAnnotationsAreBackWhenTheVolumeIsOpenedAgain() throws Exception {
		String path = new File(tmp.getRoot(), "scan.dcm").getPath();
		CImage image = volume(7);
		CAnnotation deleted = text("old note");
		// Status 3 is expected to keep this note out of the active annotations after reopening,
		// which is why only two of the three come back.
		deleted.getAnnotation().setStatus(3);
		image.setCAnnotations(new LinkedList<>(List.of(polyline(10, 20, 30, 40, 50, 60), text("check 36"), deleted)));

		ExportCase save = new ExportCase(image, path, store);
		save.setIncludeMeshOrientationAsMatrix(true);
		assertTrue(TransferTools.exportCImageValues(save));
		// The xml file takes the .dcm path with its extension replaced: scan.dcm gives scan.xml.
		assertTrue(new File(tmp.getRoot(), "scan.xml").isFile());

		CImage reopened = TransferTools.importCImageValues(null, store, volume(7), path, true, null, null, false);

		LinkedList<CAnnotation> annos = reopened.getActiveCAnnotations();
		assertEquals(2, annos.size());
		// The annotations are picked by type rather than by position, so the test does not depend
		// on the order they are read back in.
		CAnnotation line = annos.stream().filter(a -> a.getType() == 3).findFirst().get();
		CAnnotation note = annos.stream().filter(a -> a.getType() == 11).findFirst().get();
		assertEquals(List.of("10,20,40", "30,40,40", "50,60,40"), points(line));
		assertEquals("check 36", note.getText());
		assertEquals(120, note.getAnnotation().getX1());
	}

	@Test
	public void exportLeavesOutAnnotationsWhenTheCaseExcludesThem() throws Exception {
		String path = new File(tmp.getRoot(), "seg").getPath();
		CImage image = volume(7);
		image.setCAnnotations(new LinkedList<>(List.of(text("not for the segmentation"))));

		ExportCase forSegmentation = new ExportCase(image, path, store);
		forSegmentation.setIncludeAnnotations(false);
		assertTrue(TransferTools.exportCImageValues(forSegmentation));

		// Reading into a volume with another ID still finds no annotations, since the export was
		// told to leave them out.
		CImage read = TransferTools.importCImageValues(null, store, volume(8), path, true, null, null, false);
		assertTrue(read.getActiveCAnnotations().isEmpty());
	}

	@Test
	public void saveIntoAMissingFolderOrWithoutImageFails() {
		String path = new File(tmp.getRoot(), "gone/scan.dcm").getPath();

		assertFalse(TransferTools.exportCImageValues(new ExportCase(volume(7), path, store)));
		assertFalse(TransferTools.exportCImageValues(new ExportCase(null, path, store)));
		// A failed export must not create the missing folder along the way.
		assertFalse(new File(tmp.getRoot(), "gone").exists());
	}
}
