/*
 * Local folders of cloud case transfers, and the stored cloud password of a user. The download
 * folder holds case files fetched from the cloud; each case being sent gets its own folder under
 * the upload folder, where its content XML is written. Cloud passwords are kept encrypted with the
 * product's key, which is not part of this source tree, so they cannot be decrypted here.
 */
package ralradex.tools;

import java.io.File;

public class CloudTools
{
	private CloudTools()
	{
	}

	private static String cloudFolder(String sub)
	{
		String folder = FileTools.getTempDir() + "cloud" + File.separator + sub + File.separator;
		FileTools.ensureDirExists(folder, true);
		return folder;
	}

	/** Folder of downloaded case files, ending with a separator; made when missing. */
	public static String getDownloadFolder()
	{
		return cloudFolder("download");
	}

	/**
	 * Path of a case's content XML file named name + ".xml": in the download folder for a
	 * received case, else in the case's own upload folder (made when missing).
	 */
	public static String getXMLPathName(String caseId, boolean bDownload, String name)
	{
		String folder = bDownload ? getDownloadFolder() : cloudFolder("upload" + File.separator + caseId);
		return folder + name + ".xml";
	}

	/**
	 * The user's cloud password in plain text. Decryption needs the product's key, which is not
	 * available, so this returns null and the cloud sign-in is refused.
	 */
	public static String decryptCloudUserPassword(String passwordEnc)
	{
		if (passwordEnc != null && !passwordEnc.isEmpty())
			RxLogWriter.LOG.info("Stored cloud password cannot be decrypted: no key available");
		return null;
	}
}
