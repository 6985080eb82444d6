/*
 * Plain bean of the data that goes with one 2D image in a cloud package: the image's id, its
 * original instance UID, parameters, attributes, annotations (each with its vertices), image
 * operations and implants. Written and read with the package's XML encoder.
 */
package sellemex.tools;

import java.util.Hashtable;
import java.util.LinkedList;

import sellemex.cloud.CImplantPOJO;
import sellemex.melmetra.Annotation;
import sellemex.melmetra.AnnotationVertex;
import sellemex.melmetra.ImageAttrib;
import sellemex.melmetra.ImageParam;

public class CImagePOJOLists {

	private int imageID;
	private String originalImageUUID;
	private LinkedList<ImageParam> imageParams;
	private LinkedList<ImageAttrib> imageAttribs;
	private Hashtable<Annotation, LinkedList<AnnotationVertex>> annotations;
	private LinkedList<CImageOpPOJO> imageOpPOJOs;
	private LinkedList<CImplantPOJO> implantPOJOs;

	/** @return id of the image in the sending database */
	public int getImageID() {
		return imageID;
	}

	public void setImageID(int imageID) {
		this.imageID = imageID;
	}

	/** @return the DICOM instance UID the image had before the export */
	public String getOriginalImageUUID() {
		return originalImageUUID;
	}

	public void setOriginalImageUUID(String originalImageUUID) {
		this.originalImageUUID = originalImageUUID;
	}

	public LinkedList<ImageParam> getImageParams() {
		return imageParams;
	}

	public void setImageParams(LinkedList<ImageParam> imageParams) {
		this.imageParams = imageParams;
	}

	public LinkedList<ImageAttrib> getImageAttribs() {
		return imageAttribs;
	}

	public void setImageAttribs(LinkedList<ImageAttrib> imageAttribs) {
		this.imageAttribs = imageAttribs;
	}

	public Hashtable<Annotation, LinkedList<AnnotationVertex>> getAnnotations() {
		return annotations;
	}

	public void setAnnotations(Hashtable<Annotation, LinkedList<AnnotationVertex>> annotations) {
		this.annotations = annotations;
	}

	public LinkedList<CImageOpPOJO> getImageOpPOJOs() {
		return imageOpPOJOs;
	}

	public void setImageOpPOJOs(LinkedList<CImageOpPOJO> imageOpPOJOs) {
		this.imageOpPOJOs = imageOpPOJOs;
	}

	public LinkedList<CImplantPOJO> getImplantPOJOs() {
		return implantPOJOs;
	}

	public void setImplantPOJOs(LinkedList<CImplantPOJO> implantPOJOs) {
		this.implantPOJOs = implantPOJOs;
	}
}
