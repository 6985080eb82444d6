/*
 * Plain bean of the exported contents of one image, written to and read from an XML file with the
 * java.beans XML encoder: the image info and attributes, annotations (each with its vertices), 3D
 * views, surface overlays, implants with their abutments, sleeves, attributes and matrices, the
 * image's matrices, the folder of its data files, and the group elements that link member images
 * (as nested contents) and annotations to it.
 */
package sellemex.tools;

import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;

import sellemex.melmetra.Abutment;
import sellemex.melmetra.Annotation;
import sellemex.melmetra.AnnotationVertex;
import sellemex.melmetra.ImageAttrib;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.Implant;
import sellemex.melmetra.ImplantAttrib;
import sellemex.melmetra.RxMatrix4d;
import sellemex.melmetra.SurfOverlayAttr;
import sellemex.melmetra.SurfaceOverlay;
import sellemex.melmetra.View3d;
import sellemex.melmetra.ViewAttrib;
import sellemex.types.CSleeve;

public class CImageContent {

	private ImageInfo imageInfo;
	private LinkedList<ImageAttrib> imageAttribs;
	private Hashtable<Annotation, LinkedList<AnnotationVertex>> cAnnotations;
	private Hashtable<View3d, LinkedList<ViewAttrib>> cViews;
	private LinkedList<SurfaceOverlay> cSurfaceOverlays;
	private HashMap<SurfaceOverlay, LinkedList<SurfOverlayAttr>> surfaceOverlayAttribs;
	private HashMap<SurfaceOverlay, LinkedList<RxMatrix4d>> surfaceOverlayMatrices;
	private HashMap<Implant, Abutment> implants;
	private HashMap<Implant, CSleeve> sleeves;
	private HashMap<Implant, LinkedList<ImplantAttrib>> implantAttribs;
	private HashMap<Implant, LinkedList<RxMatrix4d>> implantMatrices;
	private LinkedList<RxMatrix4d> rxMatrices;
	private String subDataPath;
	private LinkedList<ContentGroupElement> groupElements;

	public ImageInfo getImageInfo() {
		return imageInfo;
	}

	public void setImageInfo(ImageInfo imageInfo) {
		this.imageInfo = imageInfo;
	}

	/** Keeps the id the image has in the exporting database in the content's image info. */
	public void storeImageIdInExport(int imageId) {
		if (imageInfo == null)
			imageInfo = new ImageInfo();
		imageInfo.setImageID(imageId);
	}

	/** @return the id the image had in the exporting database, 0 without image info */
	public int fetchImageIdInExport() {
		return imageInfo != null ? imageInfo.getImageID() : 0;
	}

	public LinkedList<ImageAttrib> getImageAttribs() {
		return imageAttribs;
	}

	public void setImageAttribs(LinkedList<ImageAttrib> imageAttribs) {
		this.imageAttribs = imageAttribs;
	}

	public Hashtable<Annotation, LinkedList<AnnotationVertex>> getCAnnotations() {
		return cAnnotations;
	}

	public void setCAnnotations(Hashtable<Annotation, LinkedList<AnnotationVertex>> annotations) {
		this.cAnnotations = annotations;
	}

	/** @return the annotations of this content and of all member image contents below it */
	public LinkedList<Annotation> listAnnotationsRecursively() {
		LinkedList<Annotation> list = new LinkedList<>();
		if (cAnnotations != null)
			list.addAll(cAnnotations.keySet());
		if (groupElements != null)
			for (ContentGroupElement elem : groupElements)
				if (elem.getImage() != null && elem.getImage() != this)
					list.addAll(elem.getImage().listAnnotationsRecursively());
		return list;
	}

	public Hashtable<View3d, LinkedList<ViewAttrib>> getCViews() {
		return cViews;
	}

	public void setCViews(Hashtable<View3d, LinkedList<ViewAttrib>> views) {
		this.cViews = views;
	}

	public LinkedList<SurfaceOverlay> getCSurfaceOverlays() {
		return cSurfaceOverlays;
	}

	public void setCSurfaceOverlays(LinkedList<SurfaceOverlay> overlays) {
		this.cSurfaceOverlays = overlays;
	}

	public void setCSurfaceOverlays(Collection<SurfaceOverlay> overlays) {
		this.cSurfaceOverlays = overlays != null ? new LinkedList<>(overlays) : null;
	}

	public HashMap<SurfaceOverlay, LinkedList<SurfOverlayAttr>> getSurfaceOverlayAttribs() {
		return surfaceOverlayAttribs;
	}

	public void setSurfaceOverlayAttribs(HashMap<SurfaceOverlay, LinkedList<SurfOverlayAttr>> attribs) {
		this.surfaceOverlayAttribs = attribs;
	}

	public HashMap<SurfaceOverlay, LinkedList<RxMatrix4d>> getSurfaceOverlayMatrices() {
		return surfaceOverlayMatrices;
	}

	public void setSurfaceOverlayMatrices(HashMap<SurfaceOverlay, LinkedList<RxMatrix4d>> matrices) {
		this.surfaceOverlayMatrices = matrices;
	}

	/** @return the implants with their abutments (null for none) */
	public HashMap<Implant, Abutment> getImplants() {
		return implants;
	}

	public void setImplants(HashMap<Implant, Abutment> implants) {
		this.implants = implants;
	}

	public HashMap<Implant, CSleeve> getSleeves() {
		return sleeves;
	}

	public void setSleeves(HashMap<Implant, CSleeve> sleeves) {
		this.sleeves = sleeves;
	}

	public HashMap<Implant, LinkedList<ImplantAttrib>> getImplantAttribs() {
		return implantAttribs;
	}

	public void setImplantAttribs(HashMap<Implant, LinkedList<ImplantAttrib>> attribs) {
		this.implantAttribs = attribs;
	}

	public HashMap<Implant, LinkedList<RxMatrix4d>> getImplantMatrices() {
		return implantMatrices;
	}

	public void setImplantMatrices(HashMap<Implant, LinkedList<RxMatrix4d>> matrices) {
		this.implantMatrices = matrices;
	}

	public LinkedList<RxMatrix4d> getRxMatrices() {
		return rxMatrices;
	}

	public void setRxMatrices(LinkedList<RxMatrix4d> matrices) {
		this.rxMatrices = matrices;
	}

	/** @return folder of this image's data files, relative to the export folder */
	public String getSubDataPath() {
		return subDataPath;
	}

	public void setSubDataPath(String subDataPath) {
		this.subDataPath = subDataPath;
	}

	public LinkedList<ContentGroupElement> getGroupElements() {
		return groupElements;
	}

	public void setGroupElements(LinkedList<ContentGroupElement> groupElements) {
		this.groupElements = groupElements;
	}

	/** Adds an element to the image groups of this content. */
	public void pushGroupElement(ContentGroupElement element) {
		if (groupElements == null)
			groupElements = new LinkedList<>();
		groupElements.add(element);
	}
}
