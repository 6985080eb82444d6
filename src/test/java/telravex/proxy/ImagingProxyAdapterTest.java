/*
 * Exercises ImagingProxyAdapter the way the modules call it. One test goes through a whole
 * RxViewer built once for the class; the others each create a fresh adapter over a new ViewerData,
 * so no stored row leaks between them. startViewer records the global state before the viewer
 * starts, and restoreGlobals puts it back after the last test, so later test classes run under the
 * earlier handlers, app and user. Static helpers build the ImageInfo, PNG bytes, patients and
 * library implants the tests insert.
 */
package telravex.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import belsatec.implant.ImplantLibrary;
import belsatec.persistence.ImagePersistenceTools;
import belsatec.tools.DatabaseController;
import belsatec.types.ImgLoader;
import belsatec.imodule.IRxApplication;
import cyrerex.WindowGlue;
import ralradex.types.RxProperties;
import sellemex.iserver.IImagingProxy;
import sellemex.melmetra.AbutmentLib;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.Implant;
import sellemex.melmetra.ImplantLib;
import sellemex.melmetra.Overlay;
import sellemex.types.CAbutmentLib;
import sellemex.types.CImage;
import sellemex.types.CImplantLib;
import solmetra.melmetra.Person;
import solmetra.melmetra.User;
import solmetra.tools.PermissionTokenTool;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import telravex.model.ViewerData;
import telravex.ui.RxViewer;

/**
 * The standalone viewer's imaging proxy over its in-memory store, called as the modules call it:
 * the patient's image list, image updates, thumbnails, image-specific files, implants, overlays
 * and the implant library.
 */
public class ImagingProxyAdapterTest {

	/**
	 * A fresh directory per test for the volume file that the last test points the store at.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Shared by every test of the class, but only insertedImageIsListedForThePatient uses it, and
	 * that test creates its own patient so its count of one holds.
	 */
	private static RxViewer viewer;
	/**
	 * The handlers in place before the viewer starts, restored after the class.
	 */
	private static Thread.UncaughtExceptionHandler defaultHandler, threadHandler;
	private static IRxApplication glueApp;
	private static CUser user;

	@BeforeClass
	public static void startViewer() {
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		threadHandler = Thread.currentThread().getUncaughtExceptionHandler();
		glueApp = WindowGlue.app;
		user = PermissionTokenTool.getUser();
		// Constructed only after the previous values are saved, so restoreGlobals has them to put
		// back.
		viewer = new RxViewer(new String[0]);
	}

	@AfterClass
	public static void restoreGlobals() {
		Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
		Thread.currentThread().setUncaughtExceptionHandler(threadHandler);
		RxProperties.setProperty(RxProperties.KEY_B_IS_VIEWER, Boolean.FALSE);
		WindowGlue.app = glueApp;
		PermissionTokenTool.setUser(user);
	}

	@Test
	public void insertedImageIsListedForThePatient() throws Exception {
		CPatient patient = viewer.createPatient(patient("Anna", "Virtanen"));
		// The returned ID is what the loaded list must contain.
		int id = viewer.insertImage(new CImage(info(3), png(4, 3)), patient);

		ImgLoader loader = new ImgLoader(patient);
		loader.loadImages(viewer.getImagingProxy(), null, false);

		assertEquals(1, loader.getImages().size());
		assertEquals(id, loader.getImages().get(0).getImageID());
		assertNotNull(loader.getImages().get(0).getImageThumbnail());
		// The list entry is checked for a thumbnail first; getFullSizedImage then loads the
		// pixels, whose width matches the 4 by 3 PNG inserted.
		assertTrue(ImgLoader.getFullSizedImage(loader.getImages().get(0), viewer.getImagingProxy(), null));
		assertEquals(4, loader.getImages().get(0).getOrigImage().getWidth());
	}

	@Test
	public void updateWithoutPixelsKeepsTheStoredPixels() throws Exception {
		IImagingProxy proxy = new ImagingProxyAdapter(new ViewerData());
		byte[] pixels = png(4, 3);
		// The pixels go in as a separate argument while the CImage itself carries none.
		CImage saved = proxy.insertImage(null, null, new CImage(info(3), null), null, pixels, 1, false, false, null);

		// Read with the second argument false, as an edit without pixels; updating it must leave
		// the stored bytes, which the read with true returns byte for byte.
		CImage edit = proxy.getCImage(saved.getImageInfo(), false, false);
		edit.getImageInfo().setRotationAngle(90);
		proxy.updateImage(edit, "");

		CImage read = proxy.getCImage(saved.getImageInfo(), true, false);
		assertEquals(90, read.getImageInfo().getRotationAngle());
		assertArrayEquals(pixels, read.getArrImage());
	}

	@Test
	public void savedThumbnailIsReadBackAsTheImagesThumbnail() throws Exception {
		// Installs a user with empty lists before the thumbnail is saved; restoreGlobals puts the
		// earlier user back.
		PermissionTokenTool.setUser(new CUser(new CPerson(new Person(), new LinkedList<>(), new LinkedList<>()), new User(),
				new LinkedList<>(), new HashSet<>()));
		IImagingProxy proxy = new ImagingProxyAdapter(new ViewerData());
		CImage saved = proxy.insertImage(null, null, new CImage(info(3), null), null, png(40, 30), 1, false, false, null);
		// With the third argument true the read asks for the thumbnail, and none exists before
		// saveThumbnail.
		assertNull(proxy.getCImage(saved.getImageInfo(), false, true));

		CImage reread = ImagePersistenceTools.saveThumbnail(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), saved, proxy, false);

		// The bytes decode to 8 by 6, the thumbnail's size rather than the 40 by 30 image, so what
		// is read back is the thumbnail.
		BufferedImage thumb = ImageIO.read(new ByteArrayInputStream(reread.getArrImage()));
		assertEquals(8, thumb.getWidth());
		assertEquals(6, thumb.getHeight());
	}

	@Test
	public void imageSpecificFileIsKeptUntilDeleted() throws Exception {
		IImagingProxy proxy = new ImagingProxyAdapter(new ViewerData());
		CImage saved = proxy.insertImage(null, null, new CImage(info(5), null), null, null, 1, false, false, null);
		byte[] bytes = { 1, 2, 3 };

		// Files are keyed by image and attribute type: 40 is stored, while 41 never was and reads
		// as null.
		proxy.saveImageSpecificBinaryFile(1, saved, 40, bytes);
		assertArrayEquals(bytes, proxy.getImageSpecificBinaryFile(saved, 40));
		assertNull(proxy.getImageSpecificBinaryFile(saved, 41));

		proxy.deleteImageSpecificBinaryFile(saved, 40);
		assertNull(proxy.getImageSpecificBinaryFile(saved, 40));
		// Deleting also drops the type 40 attribute from the image itself, not only the file.
		assertTrue(proxy.getCImage(saved.getImageInfo(), false, false).getAttributes().stream().noneMatch(a -> a.getAttribType() == 40));
	}

	@Test
	public void implantsAreAddedMovedAndDeletedPerImage() throws Exception {
		IImagingProxy proxy = new ImagingProxyAdapter(new ViewerData());
		Implant implant = new Implant();
		implant.setImageID(7);
		implant.setToothNumber(36);
		// A null old value makes the update an insert, which assigns an ID above zero.
		Implant added = proxy.updateImplant(null, implant);
		assertTrue(added.getImplantID() > 0);

		Implant moved = new Implant(added);
		moved.setToothNumber(37);
		// The new value replaces the old one: the image still has one implant, now at tooth 37.
		proxy.updateImplant(added, moved);
		assertEquals(1, proxy.getImplants(7).size());
		assertEquals(37, proxy.getImplants(7).getFirst().getToothNumber());
		assertTrue(proxy.getImplants(8).isEmpty());

		proxy.deleteImplant(moved, moved);
		assertTrue(proxy.getImplants(7).isEmpty());
	}

	@Test
	public void overlaysAreAddedChangedAndDeletedPerImage() throws Exception {
		IImagingProxy proxy = new ImagingProxyAdapter(new ViewerData());
		Overlay overlay = new Overlay();
		overlay.setImageID(7);
		Overlay added = proxy.insertOverlay(overlay);
		Overlay second = new Overlay();
		second.setImageID(7);
		proxy.insertOverlay(second);
		assertEquals(2, proxy.getOverlays(7).size());

		// Updating an overlay with itself must not add a copy.
		proxy.updateOverlay(added, added);
		assertEquals(2, proxy.getOverlays(7).size());

		proxy.deleteOverlay(added, added);
		assertEquals(1, proxy.getOverlays(7).size());
		// The remaining overlay carries the second one's ID, so the delete removed only the first.
		assertEquals(second.getOverlayID(), proxy.getOverlays(7).getFirst().getOverlayID());
	}

	@Test
	public void implantAndAbutmentDeletedFromTheLibraryStayDeletedAfterReload() throws Exception {
		IImagingProxy proxy = new ImagingProxyAdapter(new ViewerData());
		// The library reads and writes through a controller over the imaging proxy and a
		// BaseProxyAdapter on its own ViewerData.
		ImplantLibrary library = new ImplantLibrary(new DatabaseController(null, proxy, new BaseProxyAdapter(new ViewerData())));
		library.addImplant(libraryImplant("Acme", "Bone", "A-4"));
		library.addImplant(libraryImplant("Acme", "Bone", "A-5"));
		AbutmentLib abutment = new AbutmentLib();
		abutment.setManufacturer("Acme");
		abutment.setProductLine("Straight");
		library.updateAbutment(new CAbutmentLib(abutment));
		// After resetData the counts are expected to match what was stored; entries are grouped
		// under "manufacturer|productLine" keys.
		library.resetData();
		assertEquals(2, library.getImplants(true).get("Acme|Bone").size());
		assertEquals(1, library.getAbutments().get("Acme|Straight").size());

		library.deleteImplant(library.getImplants(true).get("Acme|Bone").get(0));
		library.deleteAbutment(library.getAbutments().get("Acme|Straight").get(0));
		library.resetData();

		assertEquals(1, library.getImplants(true).get("Acme|Bone").size());
		// With its only abutment deleted, the product line has no key left at all rather than an
		// empty list.
		assertTrue(library.getAbutments().isEmpty());
	}

	@Test
	public void volumeStoredWithoutPixelsIsReadFromItsFile() throws Exception {
		ViewerData data = new ViewerData();
		IImagingProxy proxy = new ImagingProxyAdapter(data);
		File volume = tmp.newFile("volume.dcm");
		Files.write(volume.toPath(), new byte[] { 9, 8, 7 });
		// A type 5 image stored without any pixels.
		CImage saved = proxy.insertImage(null, null, new CImage(info(5), null), null, null, 1, false, false, null);

		// Maps the image ID to the file, after which a full read returns the file's three bytes.
		data.update3dFilePaths(Collections.singletonMap(saved.getImageID(), volume.getAbsolutePath()));

		assertArrayEquals(new byte[] { 9, 8, 7 }, proxy.getCImage(saved.getImageInfo(), true, false).getArrImage());
	}

	private static CImplantLib libraryImplant(String manufacturer, String productLine, String model) {
		ImplantLib lib = new ImplantLib();
		lib.setManufacturer(manufacturer);
		lib.setProductLine(productLine);
		lib.setModel(model);
		return new CImplantLib(lib);
	}

	static CPatient patient(String firstName, String lastName) {
		Person p = new Person();
		p.setFirstName(firstName);
		p.setLastName(lastName);
		return new CPatient(p, new LinkedList<>(), new LinkedList<>());
	}

	static ImageInfo info(int type) {
		ImageInfo ii = new ImageInfo();
		ii.setImageType(type);
		ii.setImageFormat("png");
		return ii;
	}

	/**
	 * A blank 8-bit gray image of the given size, encoded as PNG.
	 */
	static byte[] png(int w, int h) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY), "png", out);
		return out.toByteArray();
	}
}
