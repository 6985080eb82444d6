/*
 * Writes and reads the XML files of the cephalometric integration (integration.xml, result.xml,
 * status.xml) through the Simple XML framework. Failures are logged and reported as false / null.
 */
package renvitec.tools;

import java.io.File;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import ralradex.tools.RxLogWriter;

public class AxCephXMLHandler {

	private AxCephXMLHandler() {
	}

	/** @return whether the object was written to path */
	public static boolean writeXml(String path, Object root) {
		try {
			File f = new File(path);
			if (f.getParentFile() != null) {
				f.getParentFile().mkdirs();
			}
			Serializer serializer = new Persister();
			serializer.write(root, f);
			return true;
		} catch (Exception e) {
			RxLogWriter.LOG.error("AxCephXMLHandler: writing " + path + " failed", e);
			return false;
		}
	}

	/** @return the object read from path, or null when the file is missing or unreadable */
	public static <T> T readXml(String path, Class<T> type) {
		File f = new File(path);
		if (!f.isFile()) {
			return null;
		}
		try {
			return new Persister().read(type, f, false);
		} catch (Exception e) {
			RxLogWriter.LOG.error("AxCephXMLHandler: reading " + path + " failed", e);
			return null;
		}
	}
}
