/*
 * Tests that export2DViaGenericExport writes an image's stored bytes unchanged to the chosen
 * target file. Two dynamic proxies stand in for the application and its imaging proxy. Any call
 * that neither proxy expects throws, so the test passes only through getImagingProxy and
 * getCImage. The written file is then compared byte for byte with the stored array.
 */
package belsatec.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import belsatec.imodule.IRxApplication;
import sellemex.iserver.IImagingProxy;
import sellemex.melmetra.ImageInfo;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;

/**
 * The Files module's quick export of a 2D image (ExportTools.export2DViaGenericExport): the image's
 * stored file, as the server keeps it, written to the chosen place.
 */
public class ExportToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesTheStoredFileOfTheImage() throws Exception {
		byte[] stored = { 'D', 'I', 'C', 'M', 1, 2, 3 };
		ImageInfo info = new ImageInfo();
		info.setImageID(12);
		info.setImageFormat("dcm");
		IImagingProxy imaging = (IImagingProxy) Proxy.newProxyInstance(IImagingProxy.class.getClassLoader(),
				new Class<?>[] { IImagingProxy.class }, (proxy, method, args) -> {
					// Only a three-argument getCImage whose second argument is TRUE returns bytes.
					// Each call gets a clone, so a change to the returned array cannot alter the
					// expected bytes.
					if (method.getName().equals("getCImage") && args.length == 3 && Boolean.TRUE.equals(args[1]))
						return new CImage((ImageInfo) args[0], stored.clone());
					throw new UnsupportedOperationException(method.getName());
				});
		IRxApplication app = (IRxApplication) Proxy.newProxyInstance(IRxApplication.class.getClassLoader(),
				new Class<?>[] { IRxApplication.class }, (proxy, method, args) -> {
					if (method.getName().equals("getImagingProxy"))
						return imaging;
					throw new UnsupportedOperationException(method.getName());
				});
		// The test does not create the subfolder, so a target that exists afterwards shows that
		// the export made its folder.
		File target = new File(tmp.getRoot(), "VIRTANEN_ANNA/12.dcm");

		// The decoded image holds no bytes of its own, so the written bytes can only have come
		// from the proxy.
		ExportTools.export2DViaGenericExport(app, null, new CDecodedImage(new CImage(info, null)), target.getParent(), "12.dcm", "12",
				target.getPath(), "dcm", target, null);

		assertTrue(target.exists());
		assertArrayEquals(stored, Files.readAllBytes(target.toPath()));
	}
}
