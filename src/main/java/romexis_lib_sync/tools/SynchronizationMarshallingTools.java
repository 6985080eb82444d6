/*
 * Lists the database rows (SyncObject records) that make up an image: its info, attributes,
 * parameters, operations, annotations with their vertices, implants with their attributes,
 * surface overlays with their attributes and annotations, and transformation matrices. Callers
 * use the list to reset the synchronization keys of a copy before storing it as a new image.
 */
package romexis_lib_sync.tools;

import java.util.ArrayList;
import java.util.Collection;

import ralradex.types.SyncObject;

import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.types.CImageOp;
import sellemex.types.CImplant;
import sellemex.types.CRxMatrix4d;
import sellemex.types.CSurfaceOverlay;

public final class SynchronizationMarshallingTools {

	private SynchronizationMarshallingTools() {
	}

	/**
	 * @return the records of the image and everything it holds, the image info first
	 */
	public static ArrayList<SyncObject> marshallObject(CImage cimage) {
		ArrayList<SyncObject> rows = new ArrayList<SyncObject>();
		add(rows, cimage.getImageInfo());
		addAll(rows, cimage.getAttributes());
		addAll(rows, cimage.getImageParams());
		if (cimage.getImageOps() != null)
			for (CImageOp op : cimage.getImageOps())
				add(rows, op.getImageOperation());
		if (cimage.getCAnnotations() != null)
			for (CAnnotation anno : cimage.getCAnnotations()) {
				add(rows, anno.getAnnotation());
				addAll(rows, anno.getVertices());
			}
		if (cimage.getImplants() != null)
			for (CImplant implant : cimage.getImplants())
				add(rows, implant.getImplant());
		if (cimage.getCSurfaceOverlays() != null)
			for (CSurfaceOverlay cso : cimage.getCSurfaceOverlays()) {
				add(rows, cso.getSurfaceOverlay());
				addAll(rows, cso.getSurfaceOverlayAttribs());
				addAll(rows, cso.getAnnotations());
				addAll(rows, cso.getAnnotationVertices());
			}
		if (cimage.getCRxMatrices() != null)
			for (CRxMatrix4d m : cimage.getCRxMatrices())
				add(rows, m.getRxMatrix());
		return rows;
	}

	private static void add(ArrayList<SyncObject> rows, SyncObject row) {
		if (row != null)
			rows.add(row);
	}

	private static void addAll(ArrayList<SyncObject> rows, Collection<? extends SyncObject> list) {
		if (list != null)
			for (SyncObject row : list)
				add(rows, row);
	}
}
