/*
 * File and XML helpers of the lab-export service client: the local folders where requests save
 * their XML replies and where files to send are exported, names of exported image files, XPath
 * lookups in saved replies and the parsing of case replies into CaseXML/CCase objects.
 */
package belsatec.ddx;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

import sellemex.melmetra.ImageAttrib;
import sellemex.melmetra.ImageInfo;

public class DDXTools {

	private static final String BASE_FOLDER = "DDX";
	private static final String CASES_FOLDER = "cases";
	private static final String EXPORT_FOLDER = "export";
	private static final String ACCOUNTS_FOLDER = "accounts";
	/** Image attribute holding the original file name of an imported image. */
	private static final int ATTRIB_ORIGINAL_FILE_NAME = 1000;

	/** @return folder (ending with a separator) into which files to send are exported; created if missing */
	public static String getDDXExportFolder() {
		return folder(EXPORT_FOLDER);
	}

	/** @return path for a reply file of a case request */
	public static String createCasePath(String fileName) {
		return folder(CASES_FOLDER) + fileName;
	}

	/** @return path for a reply file of an upload request, beside the exported files */
	public static String createExportCasePath(String fileName) {
		return getDDXExportFolder() + fileName;
	}

	/** @return path for a reply file of the accounts request */
	public static String createAccountsPath(String fileName) {
		return folder(ACCOUNTS_FOLDER) + fileName;
	}

	/** @return path of the file that lists the image files sent for the patient */
	public static String createNamesOfImagesFilePath(String patientId) {
		return folder(CASES_FOLDER) + "ImageNames_" + patientId.replaceAll("[^A-Za-z0-9_-]", "_") + ".txt";
	}

	private static String folder(String name) {
		String path = FileTools.getTempDir() + BASE_FOLDER + File.separator + name + File.separator;
		FileTools.ensureDirExists(path, true);
		return path;
	}

	/**
	 * Name (without extension) of an exported 2D image: the prefix, the original file name when the
	 * image was imported from a file, else the image id, and the image date.
	 */
	public static String createImageFileName(ImageInfo imageInfo, LinkedList<ImageAttrib> attributes) {
		String base = null;
		if (attributes != null) {
			for (ImageAttrib a : attributes) {
				if (a.getAttribType() == ATTRIB_ORIGINAL_FILE_NAME && a.getStringValue() != null && !a.getStringValue().isEmpty()) {
					base = FileTools.getFilenameBase(new File(a.getStringValue()).getName());
					break;
				}
			}
		}
		if (base == null || base.isEmpty()) {
			base = Integer.toString(imageInfo.getImageID());
		}
		return (DDXServices.DDX_2D_PREFIX + base + "_" + imageInfo.getImageDate()).replaceAll("[^A-Za-z0-9._-]", "_");
	}

	/**
	 * @return text of the first node the XPath expression selects, empty when none or the reply
	 *         cannot be read
	 */
	public static String evaluateFirstValue(String xpath, InputSource source) {
		try {
			Node node = (Node) XPathFactory.newInstance().newXPath().evaluate(xpath, source, XPathConstants.NODE);
			return node == null ? "" : node.getTextContent().trim();
		}
		catch (Exception e) {
			RxLogWriter.LOG.debug("DDXTools.evaluateFirstValue " + xpath + ": " + e);
			return "";
		}
	}

	/**
	 * Reads the cases of a cases_get reply.
	 * @param casesToShow gets the cases that have a case and lab id
	 * @param allCases gets all cases of the reply
	 * @param errors gets a description of a failure
	 * @return false if the reply cannot be read
	 */
	public static boolean parseCasesBulkXMLFile(String fileName, ArrayList<CaseXML> casesToShow, List<CaseXML> allCases, StringBuffer errors) {
		Document doc = read(fileName, errors);
		if (doc == null)
			return false;
		NodeList nodes = doc.getElementsByTagName("case");
		for (int i = 0; i < nodes.getLength(); i++) {
			CaseXML c = fill(new CaseXML(), (Element) nodes.item(i));
			allCases.add(c);
			if (notEmpty(c.getCase_id()) && notEmpty(c.getLab_id()))
				casesToShow.add(c);
		}
		return true;
	}

	/**
	 * Reads the case of a case_get reply; lab and practice id are taken from the request when the
	 * reply lacks them.
	 * @param caseId id of the wanted case when the reply lists several, or null for the first
	 * @return the case, or null if the reply holds none
	 */
	public static CCase getCase(String fileName, String caseId, String labId, String practiceId, StringBuffer errors) {
		Document doc = read(fileName, errors);
		if (doc == null)
			return null;
		NodeList nodes = doc.getElementsByTagName("case");
		for (int i = 0; i < nodes.getLength(); i++) {
			CCase c = fill(new CCase(), (Element) nodes.item(i));
			if (caseId == null || caseId.equals(c.getCase_id())) {
				if (!notEmpty(c.lab_id))
					c.lab_id = labId;
				if (!notEmpty(c.practice_id))
					c.practice_id = practiceId;
				return c;
			}
		}
		append(errors, "No case in " + fileName);
		return null;
	}

	/**
	 * Reads the case created for a case token (case_token_translate reply), whose fields stand
	 * directly in the reply or in a case element.
	 * @return the case, or null if the reply cannot be read
	 */
	public static CCase parseNewCase(String fileName, StringBuffer errors) {
		Document doc = read(fileName, errors);
		if (doc == null)
			return null;
		NodeList nodes = doc.getElementsByTagName("case");
		Element e = nodes.getLength() > 0 ? (Element) nodes.item(0) : doc.getDocumentElement();
		CCase c = fill(new CCase(), e);
		if (!notEmpty(c.case_id))
			c.case_id = child(doc.getDocumentElement(), "case_id");
		if (!notEmpty(c.lab_id))
			c.lab_id = child(doc.getDocumentElement(), "lab_id");
		return c;
	}

	private static <T extends CaseXML> T fill(T c, Element e) {
		c.case_id = first(child(e, "id"), child(e, "case_id"));
		c.lab_id = child(e, "lab_id");
		c.practice_id = child(e, "practice_id");
		c.patient_name = child(e, "patient_name");
		if (!notEmpty(c.patient_name)) {
			String name = (nz(child(e, "first_name")) + " " + nz(child(e, "last_name"))).trim();
			c.patient_name = name.isEmpty() ? null : name;
		}
		c.patient_external_id = first(child(e, "patient_external_id"), child(e, "external_id"));
		c.appName = child(e, "app_name");
		c.status = child(e, "status");
		return c;
	}

	/** @return text of the first direct child element of that name, or null */
	private static String child(Element e, String name) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && name.equals(((Element) n).getTagName()))
				return n.getTextContent().trim();
		return null;
	}

	private static String first(String a, String b) {
		return notEmpty(a) ? a : b;
	}

	private static boolean notEmpty(String s) {
		return s != null && !s.isEmpty();
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}

	private static Document read(String fileName, StringBuffer errors) {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return f.newDocumentBuilder().parse(new File(fileName));
		}
		catch (Exception e) {
			RxLogWriter.LOG.error("DDXTools: cannot read " + fileName, e);
			append(errors, e.toString());
			return null;
		}
	}

	private static void append(StringBuffer errors, String text) {
		if (errors != null)
			errors.append(text).append('\n');
	}
}
