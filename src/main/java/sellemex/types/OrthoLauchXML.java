/*
 * The launch file handed to an orthodontic planning program: who the patient is and which
 * exported files (intraoral scans, jaw bones, teeth with roots, jaw tracking recordings) it is to
 * open. Written with simple-xml.
 */
package sellemex.types;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "OrthoLaunch")
public class OrthoLauchXML {

	@Element(name = "CustomizationId", required = false)
	private String customizationId;

	@Element(name = "PatientId", required = false)
	private String patientId;

	@Element(name = "FirstName", required = false)
	private String firstName;

	@Element(name = "SecondName", required = false)
	private String secondName;

	/** yyyymmdd, empty when not known */
	@Element(name = "BirthDate", required = false)
	private String birthDate;

	/** intraoral scan of the upper dental arch */
	@Element(name = "UpperJawFile", required = false)
	private String upperJawFile;

	@Element(name = "LowerJawFile", required = false)
	private String lowerJawFile;

	/** segmented upper jaw bone */
	@Element(name = "UpperBoneFile", required = false)
	private String upperBoneFile;

	@Element(name = "LowerBoneFile", required = false)
	private String lowerBoneFile;

	/** upper teeth with their roots */
	@Element(name = "UpperRootsFile", required = false)
	private String upperRootsFile;

	@Element(name = "LowerRootsFile", required = false)
	private String lowerRootsFile;

	/** jaw tracking recordings (RecordingsXML) */
	@Element(name = "TrackingFile4D", required = false)
	private String trackingFile4D;

	public void setCustomizationId(String id) { customizationId = id; }

	public void setPatientId(String id) { patientId = id; }

	public void setFirstName(String name) { firstName = name; }

	public void setSecondName(String name) { secondName = name; }

	public void setBirthDate(String date) { birthDate = date; }

	public void setUpperJawFile(String path) { upperJawFile = path; }

	public void setLowerJawFile(String path) { lowerJawFile = path; }

	public void setUpperBoneFile(String path) { upperBoneFile = path; }

	public void setLowerBoneFile(String path) { lowerBoneFile = path; }

	public void setUpperRootsFile(String path) { upperRootsFile = path; }

	public void setLowerRootsFile(String path) { lowerRootsFile = path; }

	public void set4DTrackingFile(String path) { trackingFile4D = path; }
}
