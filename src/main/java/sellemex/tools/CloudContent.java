/*
 * Plain bean of the 2D part of a cloud package: the patient, the image infos of the sent images
 * and, at the same index, the data that goes with each image. Written and read with the package's
 * XML encoder.
 */
package sellemex.tools;

import java.util.LinkedList;

import solmetra.melmetra.Person;

public class CloudContent {

	private Person patient;
	private LinkedList<sellemex.melmetra.ImageInfo> imageInfos;
	private LinkedList<CImagePOJOLists> imagePOJOLists;

	public Person getPatient() {
		return patient;
	}

	public void setPatient(Person patient) {
		this.patient = patient;
	}

	public LinkedList<sellemex.melmetra.ImageInfo> getImageInfos() {
		return imageInfos;
	}

	public void setImageInfos(LinkedList<sellemex.melmetra.ImageInfo> imageInfos) {
		this.imageInfos = imageInfos;
	}

	/** @return the data of each image, in the order of the image infos */
	public LinkedList<CImagePOJOLists> getImagePOJOLists() {
		return imagePOJOLists;
	}

	public void setImagePOJOLists(LinkedList<CImagePOJOLists> imagePOJOLists) {
		this.imagePOJOLists = imagePOJOLists;
	}
}
