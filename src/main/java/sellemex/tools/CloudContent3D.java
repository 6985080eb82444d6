/*
 * Plain bean of the 3D part of a cloud package: the contents of the volume image (as in an
 * exported image content) plus the patient, the annotations of the volume, the CAD/CAM case files,
 * the surface models sent as separate files with their original orientations, attachments and
 * annotations, the related surface models and the binary attachments. Written and read with the
 * package's XML encoder.
 */
package sellemex.tools;

import java.util.Hashtable;
import java.util.LinkedList;

import sellemex.melmetra.Annotation;
import sellemex.melmetra.AnnotationVertex;

import solmetra.melmetra.Person;

public class CloudContent3D extends CImageContent {

	private Person patient;
	private Hashtable<Annotation, LinkedList<AnnotationVertex>> annotations;
	private Hashtable<String, String> cadcamCaseFiles;
	private Hashtable<String, Integer> separateSMs;
	private Hashtable<String, double[]> separateSMsOrigOrients;
	private Hashtable<String, String> separateSMsAttachments;
	private Hashtable<String, Hashtable<Annotation, LinkedList<AnnotationVertex>>> separateSMsAnnotations;
	private Hashtable<String, Integer> relatedSurfaceModels;
	private Hashtable<String, Integer> binaryAttachments;

	public Person getPatient() {
		return patient;
	}

	public void setPatient(Person patient) {
		this.patient = patient;
	}

	/** @return the annotations of the volume image with their vertices */
	public Hashtable<Annotation, LinkedList<AnnotationVertex>> getAnnotations() {
		return annotations;
	}

	public void setAnnotations(Hashtable<Annotation, LinkedList<AnnotationVertex>> annotations) {
		this.annotations = annotations;
	}

	/** @return file names of the CAD/CAM case files by the instance UID of their image */
	public Hashtable<String, String> getCadcamCaseFiles() {
		return cadcamCaseFiles;
	}

	public void setCadcamCaseFiles(Hashtable<String, String> cadcamCaseFiles) {
		this.cadcamCaseFiles = cadcamCaseFiles;
	}

	/** @return the surface models sent as separate files: file name to model type */
	public Hashtable<String, Integer> getSeparateSMs() {
		return separateSMs;
	}

	public void setSeparateSMs(Hashtable<String, Integer> separateSMs) {
		this.separateSMs = separateSMs;
	}

	/** @return the original orientation matrix (16 values) of each separate surface model */
	public Hashtable<String, double[]> getSeparateSMsOrigOrients() {
		return separateSMsOrigOrients;
	}

	public void setSeparateSMsOrigOrients(Hashtable<String, double[]> origOrients) {
		this.separateSMsOrigOrients = origOrients;
	}

	/** @return the attachment (e.g. texture) file of each separate surface model */
	public Hashtable<String, String> getSeparateSMsAttachments() {
		return separateSMsAttachments;
	}

	public void setSeparateSMsAttachments(Hashtable<String, String> attachments) {
		this.separateSMsAttachments = attachments;
	}

	public Hashtable<String, Hashtable<Annotation, LinkedList<AnnotationVertex>>> getSeparateSMsAnnotations() {
		return separateSMsAnnotations;
	}

	public void setSeparateSMsAnnotations(Hashtable<String, Hashtable<Annotation, LinkedList<AnnotationVertex>>> annotations) {
		this.separateSMsAnnotations = annotations;
	}

	public Hashtable<String, Integer> getRelatedSurfaceModels() {
		return relatedSurfaceModels;
	}

	public void setRelatedSurfaceModels(Hashtable<String, Integer> relatedSurfaceModels) {
		this.relatedSurfaceModels = relatedSurfaceModels;
	}

	public Hashtable<String, Integer> getBinaryAttachments() {
		return binaryAttachments;
	}

	public void setBinaryAttachments(Hashtable<String, Integer> binaryAttachments) {
		this.binaryAttachments = binaryAttachments;
	}
}
