package ralradex.tools;

import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Packing a case into a password-protected zip needs the zip component unlocked with the
 * program's purchased unlock code, which this source tree does not hold: until it is given, no
 * package is made or opened.
 */
public class CloudEncryptAndZipTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void casePackageIsRefusedWhileTheZipComponentIsLocked() throws Exception {
		File caseFolder = tmp.newFolder("case");
		Files.write(new File(caseFolder, "view.xml").toPath(), "<case/>".getBytes("UTF-8"));
		File zip = new File(tmp.getRoot(), "case.zip");
		CloudEncryptAndZip packer = new CloudEncryptAndZip();

		assertFalse(ChilkatLoader.getInstance().isInitialized());
		assertFalse(packer.zipFolderAtOnce(caseFolder.getPath(), zip.getPath(), "case-password"));
		assertFalse(packer.initZipPacket(zip.getPath(), "case-password"));
		assertFalse(zip.exists());
		assertFalse(packer.extractZip(zip.getPath(), tmp.newFolder("out").getPath(), "case-password"));
	}
}
