/*
 * Moves annotations, 3D views and implants between an image and a transfer package content. Export
 * flattens CAnnotation trees into a Hashtable that maps each Annotation to its vertex list and
 * uses negative ids to carry parent links. Import rebuilds the trees from that table by matching
 * parent ids and then resets ids so the records are stored as new. The subtract methods put the
 * image's currently active items first with status 3 and append the incoming ones, so callers get
 * old and new items in one list. Implant import can also bring in STL source files from an input
 * folder, either linking them by path or saving them through the imaging proxy.
 */
package sellemex.tools;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.UUID;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.types.CImplant;
import sellemex.types.CSleeve;
import sellemex.types.CView3d;
import sellemex.melmetra.Abutment;
import sellemex.melmetra.Annotation;
import sellemex.melmetra.AnnotationVertex;
import sellemex.melmetra.Implant;
import sellemex.melmetra.ImplantAttrib;
import sellemex.melmetra.RxMatrix4d;
import sellemex.melmetra.Sleeve;
import solmetra.types.CUser;

public class TransferTools {

	/**
	 * Returns one list: first the image's active views with status 3, but only when sourceIsRx,
	 * then the incoming views re-pointed to newImageId. The incoming CView3d objects are changed
	 * in place, not copied.
	 */
	public static LinkedList<CView3d> subtractExisting3DViews(
			CImage cimage, int newImageId, boolean sourceIsRx, LinkedList<CView3d> cviews) {
		LinkedList<CView3d> cview3Ds = new LinkedList<CView3d>();

		if (sourceIsRx) {
			try {
				LinkedList<CView3d> existingCView3Ds = cimage.getActive3DViews();

				if (existingCView3Ds != null && !existingCView3Ds.isEmpty()) {
					// Mark the views already on the image as deleted
					for (CView3d existingCview : existingCView3Ds)
						existingCview.setStatus(3);

					cview3Ds.addAll(existingCView3Ds);
				}

			} catch (Exception e) {
				RxLogWriter.LOG.info("Cloud exception while parsing incoming CView3ds: "+e.getMessage());
			}

		}

		LinkedList<CView3d> importedCViews = new LinkedList<CView3d>();
		if (cviews != null && !cviews.isEmpty()) {
			// This aliases the caller's list, so the setImageID calls below are visible to the
			// caller.
			importedCViews = cviews;
			// Adjust imageIDs to the new image
			for (CView3d cview : importedCViews) {
				cview.getView3d().setImageID(newImageId);
			}

			cview3Ds.addAll(importedCViews);
		}

		return cview3Ds;
	}

	/**
	 * Transform the imported Annotation-CVertex lists into a hashtable so they can be stored to cloud
	 */
	public static Hashtable<Annotation, LinkedList<AnnotationVertex>> exportAnnotationsAndChildAnnos(
			CImageContent content,
			LinkedList<CAnnotation> annotations) {
		// The first pass exports each top-level annotation with a negative id and keeps its
		// children and measurement texts aside. The second pass adds those kept children unless
		// their id was already exported. The table is both stored in content and returned.
		Hashtable<Annotation, LinkedList<AnnotationVertex>> annoHash
						  = new Hashtable<Annotation, LinkedList<AnnotationVertex>>();

		if (annotations != null) {
			// Finds the largest id magnitude so new temporary ids never collide with negated real
			// ids: ids 5, -2, 0 give -5 here, then -6 after the decrement below, so annotations
			// with id 0 get -6, -7 and so on. An empty list leaves -1, then -2.
			int tempChildAnnoId = -1;

			for (CAnnotation canno : annotations) {
				int annoId = canno.getAnnotationID();
				if (Math.abs(annoId) > Math.abs(tempChildAnnoId))
					tempChildAnnoId = -Math.abs(annoId);
			}
			// Holds the original positive ids of exported top-level annotations, so a child that
			// is also listed at top level is not exported twice.
			ArrayList<Integer> annoIDsInHash = new ArrayList<Integer>();

			Hashtable<Annotation, LinkedList<AnnotationVertex>> tempChildCannotationsHash =
					new Hashtable<Annotation, LinkedList<AnnotationVertex>>();

			tempChildAnnoId--;
			for (CAnnotation canno : annotations) {

				// Annotations with any status other than 1 are dropped, together with their
				// children and measurement texts.
				if (canno.getStatus() != 1) continue;

				// Add children to the Hash after iterating through CAnnotations.
			   // These objects must come with annoIDs, and the annoIDs must be negative.

				Annotation anno = new Annotation(canno.getAnnotation());

				LinkedList<AnnotationVertex> vertices = new LinkedList<AnnotationVertex>();

				int annoId = anno.getAnnotationID();
				// A positive id such as 12 becomes -12. Ids that are already negative are kept as
				// they are.
				if (annoId > 0) {
					annoIDsInHash.add(annoId);
					annoId = -1*annoId;
				}
				else if (annoId == 0) { // new annotations get a temporary negative id
					annoId = tempChildAnnoId;
					tempChildAnnoId--;
				}
				anno.setAnnotationID(annoId);
				// The parent link is negated the same way, so a parent id of 12 still matches the
				// parent's exported id of -12.
				int parentId = anno.getParentID();
				if (parentId > 0) {
					anno.setParentID(-1*parentId);
				}


				// The image id is cleared because the importer sets the target image.
				anno.setImageID(0);

				if (canno.canHaveVertices() ) {
					LinkedList<AnnotationVertex> verts = canno.getVertices();
					if (verts != null) {
						for (AnnotationVertex v : verts) {
							if (v != null) {
								AnnotationVertex vertex = new AnnotationVertex(v);
								// Vertex and annotation ids are zeroed so the copies are stored as
								// new rows. The vertices stay tied to their annotation only
								// through the hash key.
								vertex.setVertexID(0);
								vertex.setAnnotationID(0);
								vertices.add(vertex);
							}
						}
					}
				}


				// If CAnnotations have children objects, copy them as child objects
				try {
					// Each child is copied with its own vertices and linked to this annotation's
					// exported (negative) id. If anything fails here, it is logged, the parent is
					// still exported, and only the children gathered so far are kept.
					LinkedList<CAnnotation> children = canno.getChildren();
					if (children != null) {
						for (CAnnotation cchildAnno : children) {
							Annotation childAnno = new Annotation(cchildAnno.getAnnotation());

							LinkedList<AnnotationVertex> newChildVerts = new LinkedList<AnnotationVertex>();
							if (cchildAnno.canHaveVertices()) {
								LinkedList<AnnotationVertex> childsVertices = cchildAnno.getVertices();

								if (childsVertices != null) {
									for (AnnotationVertex v : childsVertices) {

										AnnotationVertex vertex = new AnnotationVertex(v);
										vertex.setVertexID(0);
										vertex.setAnnotationID(0);
										newChildVerts.add(vertex);
									}

								} else {
									RxLogWriter.LOG.debug("Child-vertices null");
								}
							}

							childAnno.setParentID(annoId);
							childAnno.setImageID(0);
							tempChildCannotationsHash.put(childAnno, newChildVerts);
						}

					}
				}
				catch (Exception e) {
					RxLogWriter.LOG.info("ERROR in Annotation handling during Cloud package init: "+e.getMessage());
					RxLogWriter.LOG.catching(e);
				}

				// Measurements have their texts as child annotations. Export these as well.
				LinkedList<CAnnotation> mesTexts = canno.getMeasurementTextAnnotations();
				if (mesTexts != null) {

					for (CAnnotation txtAnno : mesTexts) {
						Annotation measTxtAnno = new Annotation(txtAnno.getAnnotation());

						// Only a positive parent id is redirected to the exported id. A
						// measurement text with a zero or negative parent id keeps it.
						parentId = measTxtAnno.getParentID();
						if (parentId > 0)
							measTxtAnno.setParentID(annoId);

						// Measurement texts are exported without vertices.
						tempChildCannotationsHash.put(measTxtAnno, new LinkedList<AnnotationVertex>());
					}
				}

				annoHash.put(anno, vertices);
			}

			// Children are added only after all top-level annotations are in, so the duplicate
			// check below sees every top-level id. A skipped child keeps no entry.
			if (!tempChildCannotationsHash.isEmpty()) {
				for (Annotation anno : tempChildCannotationsHash.keySet()) {
					LinkedList<AnnotationVertex> annoVertices = tempChildCannotationsHash.get(anno);

					// Skip annotations whose id is already in the hash
					if (anno.getAnnotationID() != 0 && annoIDsInHash.contains(anno.getAnnotationID())) {
						RxLogWriter.LOG.debug("annotation already in hash: " + anno.getAnnotationID() );
						continue;
					}

					// The child's id is recorded before it is zeroed, so a second child with the
					// same nonzero id is skipped. Exported children keep only their parent id as
					// the link.
					annoIDsInHash.add(anno.getAnnotationID());
					anno.setAnnotationID(0);

					annoHash.put(anno, annoVertices);
				}
			}

			// A null content just gets the table back. CloudContent3D stores it through
			// setAnnotations, any other content through setCAnnotations.
			if (content != null) {
				if (content instanceof CloudContent3D) {
					((CloudContent3D)content).setAnnotations(annoHash);
				}
				else content.setCAnnotations(annoHash);
			}
		}
		return annoHash;
	}

	/**
	 * Filters by type and by the ExportCase flags, then delegates. Types 13 and 80 depend on
	 * includeImplantsAndNerves, surface measurements and jaw tracking markers on
	 * includeSegmentedJaws, and everything else on includeAnnotations. Null entries, or entries
	 * without an Annotation, are dropped.
	 */
	public static void exportAnnotationsBySelection(
			CImageContent content,
			ExportCase expcase,
			LinkedList<CAnnotation> cannos) {

	   LinkedList<CAnnotation> annotationsToExport = new LinkedList<CAnnotation>();

	   if (cannos != null) {
			ListIterator itr = cannos.listIterator();

			while (itr.hasNext()) {
				CAnnotation canno = (CAnnotation) itr.next();

				if (canno != null && canno.getAnnotation() != null) {
					int annotype = canno.getAnnotation().getAnnotationType();
					boolean add = false;
					if (annotype == 13 || annotype == 80) {
						if (expcase.includeImplantsAndNerves()) add = true;
					}
					else if (canno.isSurfaceMeasurement() || canno.isJawTrackingMarker()) {
						if (expcase.includeSegmentedJaws()) add = true;
					}
					else if (expcase.includeAnnotations()) add = true;
					if (add) annotationsToExport.add(canno);
				}
			}
		}

		// This runs even when nothing passed the filter, so content then receives an empty table.
		exportAnnotationsAndChildAnnos(content, annotationsToExport);
	}

	/**
	 * Transform the Hashtable built of Annotation, LinkedList<Vertex> pairs into a CAnnotation list
	 * to pass on to the presentation layer
	 */
	public static LinkedList<CAnnotation> importCAnnotations(
			CImageContent content,
			CUser caseCreator,
			HashMap<Integer, Integer> origViewRefs) {
		LinkedList<CAnnotation> cannos = new LinkedList<CAnnotation>();
		// A null content gives an empty list. A content without a table gives an empty list as
		// well.
		if (content == null) return cannos;

		Hashtable<Annotation, LinkedList<AnnotationVertex>> annoHash =	content.getCAnnotations();

		if (annoHash != null) {
			Annotation anno;
			int newViewId;
			int origViewId;

			for (Enumeration e = annoHash.keys();e.hasMoreElements();) {
				anno = (Annotation) e.nextElement();

				// A view id of 0 is left as it is. A nonzero view id that is missing from
				// origViewRefs is also kept unchanged.
				origViewId = anno.getViewID();
				if (origViewId != 0) {
					if (origViewRefs.containsKey(origViewId)) {
						newViewId = origViewRefs.get(origViewId).intValue();
						anno.setViewID(newViewId);
					}
				}

				LinkedList<AnnotationVertex> vertices = annoHash.get(anno);
				// An empty vertex list is passed on as null.
				if (vertices.isEmpty()) vertices = null;

				if (caseCreator != null)
					anno.setUpdatedBy(caseCreator.getPersonID());

				CAnnotation canno = new CAnnotation(anno, vertices);
				cannos.add(canno);
			}
		}

		// Add child annotations to the CAnnotations after all annotations have been gathered
		Iterator annoIterator = cannos.iterator();
		while (annoIterator.hasNext()) {
			CAnnotation canno = (CAnnotation)annoIterator.next();
			int parentId = canno.getAnnotation().getParentID();
			// If itself is not parent -> check if others are parent
			if (parentId != 0) {
				for (CAnnotation canno2 : cannos) {
					if (canno2.getAnnotationID() == parentId) { // Is parent if there is a canno with matching annoId
						canno.getAnnotation().setAnnotationID(0);
						canno2.addChild(canno);

						annoIterator.remove();
					  break;
					}
				}
			}
		}

		// Set annoIDs to 0 so that they will be added as new
		for (CAnnotation canno : cannos) {
		   canno.getAnnotation().setAnnotationID(0);
		}

		return cannos;
	}

	/**
	 * Transform the Hashtable of Annotation, LinkedList<Vertex> pairs into a CAnnotation list associated with the new image
	 *
	 * @param imageId the image id of the new image that it will be attached to
	 */
	public static LinkedList<CAnnotation> importCAnnotationsCloud(
			IImagingProxy imagingProxy,
			int imageId,
		   boolean isRxSource,
			Hashtable<Annotation, LinkedList<AnnotationVertex>> annoHash,
		   CUser caseCreator) {
		// The Annotation keys of annoHash are changed in place. Unlike importCAnnotations, empty
		// vertex lists are passed on unchanged and view ids are not remapped.
		LinkedList<CAnnotation> cannos = new LinkedList<CAnnotation>();
		if (annoHash == null) return cannos;

		// Create CAnnotations from received data
		Annotation anno;
		for (Enumeration e = annoHash.keys();e.hasMoreElements();)  {
			anno = (Annotation) e.nextElement();
			LinkedList<AnnotationVertex> vertices = annoHash.get(anno);

			if (caseCreator != null)
				anno.setUpdatedBy(caseCreator.getPersonID());
			CAnnotation canno = new CAnnotation(anno, vertices);
			cannos.add(canno);
		}


		// Add child annotations to the CAnnotations after all annotations have been gathered
		Iterator annoIterator = cannos.iterator();
		while (annoIterator.hasNext()) {
			CAnnotation canno = (CAnnotation)annoIterator.next();
			int parentId = canno.getAnnotation().getParentID();
			// The target image id is set on every annotation, including those that are then nested
			// as children.
			canno.getAnnotation().setImageID(imageId);

			// If itself is not parent -> check if others are parent
			if (parentId != 0) {
				for (CAnnotation canno2 : cannos) {

					if (canno2.getAnnotationID() == parentId) { // Is parent if there is a canno with matching annoId
						// Only positive child ids are reset. Negative temporary ids stay.
						if (canno.getAnnotation().getAnnotationID() > 0)
							canno.getAnnotation().setAnnotationID(0);
						canno2.addChild(canno);
						annoIterator.remove();
						break;
					}
				}
			}
		}

		// Children are reordered by view id. Each pass appends every child whose view id is one
		// more than the last appended one. For children with view ids [2, 0, 1], the first pass
		// takes 0 and then 1, and the second pass takes 2. The number of passes is capped at the
		// number of children plus one.
		LinkedList<CAnnotation> newCannos = new LinkedList<CAnnotation>(); // Parents rebuilt with their children in view id order

		// Rebuild parents whose children can be ordered by consecutive view ids
		annoIterator = cannos.iterator();
		while (annoIterator.hasNext()) {
			CAnnotation canno = (CAnnotation)annoIterator.next();

			if (canno.getAnnotation().getAnnotationID() > 0)
				canno.getAnnotation().setAnnotationID(0);

			LinkedList<CAnnotation> annoChilds = canno.getChildren();
			if (annoChilds == null) continue; // No children

			LinkedList<CAnnotation> newAnnoChilds = new LinkedList<CAnnotation>();
			int annoLoopMax = annoChilds.size()+1;
			// Each pass appends the children whose view id follows the last one in the new list
			for (int n = 0;newAnnoChilds.size() < annoChilds.size() && n < annoLoopMax;n++) {
				for (CAnnotation annoChild : annoChilds) {
					int oldAnnoViewId = annoChild.getAnnotation().getViewID();
					int biggestAnnoViewIdInNewList = -1;

					if (newAnnoChilds != null && newAnnoChilds.size() > 0)
						biggestAnnoViewIdInNewList = newAnnoChilds.getLast().getAnnotation().getViewID();

					if (oldAnnoViewId == biggestAnnoViewIdInNewList+1) {
						newAnnoChilds.add(annoChild);
					}
				}
			}

			// If the view ids do not form a run starting at 0, such as [0, 2] or [0, 0], the
			// counts differ. That parent then keeps its original child order and stays in place.
			if (newAnnoChilds.size() != annoChilds.size()) {
				RxLogWriter.LOG.debug("Some annotation data might be missing...");
				continue;
			}

			// The parent is rebuilt from the same Annotation and vertices with the ordered
			// children. It is collected in newCannos and added only after the loop, because adding
			// to cannos while iterating over it would break the iterator. Rebuilt parents
			// therefore end up after the untouched ones.
			CAnnotation newCanno = new CAnnotation(canno.getAnnotation(), canno.getVertices());
			for (CAnnotation annoChild : newAnnoChilds) {
				newCanno.addChild(annoChild);
			}
			annoIterator.remove();
			newCannos.add(newCanno);
		}
		cannos.addAll(newCannos);
		return cannos;
	}

	/**
	 * Marks the active CAnnotations already on the image as deleted and appends
	 * the cannotations from the new package to them.
	 *
	 * Annotations themselves are never deleted, they just get their state set to removed.
	 *
	 * @return List of existing and new CAnnotations
	 */
	public static LinkedList<CAnnotation> subtractExistingCAnnotations(
			CImage cimage,
			LinkedList<CAnnotation> newCannos) {
		LinkedList<CAnnotation> cannos = new LinkedList<CAnnotation>();

		try {
			// If cimage is null, the exception is caught and logged, and only the new annotations
			// are returned.
			LinkedList<CAnnotation> existingCannos = cimage.getActiveCAnnotations();

			if (existingCannos != null && !existingCannos.isEmpty()) {

				for (CAnnotation cannotation : existingCannos)
					cannotation.getAnnotation().setStatus(3);

				cannos.addAll(existingCannos);
			}
		} catch (Exception e) {
			RxLogWriter.LOG.info("Cloud exception while parsing incoming cannotations: " + e.getMessage());
		}

		// Append new cannos to the list of existing ones
		if (newCannos != null && !newCannos.isEmpty()) {
			cannos.addAll(newCannos);
		}

		return cannos;
	}

	public static void importCImplants(
			IImagingProxy proxy,
			CImage image,
			CImageContent content,
		   String inputFolder,
		   CUser caseCreator) {
		// Builds CImplants from the content's implant table, attaches the abutment, sleeve,
		// attributes and matrices, links crowns, assigns new ids and sets the list on the image. A
		// null image or content leaves the image untouched.
		if (image == null || content == null) return;

		HashMap<Implant, Abutment> implantHash = content.getImplants();
		HashMap<Implant, CSleeve> sleeveHash = content.getSleeves();
		HashMap<Implant, LinkedList<ImplantAttrib>> impAttribHash = content.getImplantAttribs();
		HashMap<Implant, LinkedList<RxMatrix4d>> impMatrices = content.getImplantMatrices();
		// In viewer mode, STL files are referenced by their local path instead of being saved
		// through the proxy.
		boolean isViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);

		if (implantHash != null && !implantHash.isEmpty()) {
			LinkedList<CImplant> cimplants = new LinkedList<CImplant>();
			boolean addImplant = true;
			for (Implant imp : implantHash.keySet()) {
				if (imp == null) continue;

				LinkedList<ImplantAttrib> impAttribs = null;
				if (impAttribHash != null && !impAttribHash.isEmpty())
					impAttribs = impAttribHash.get(imp);
				// Implants with an attribute of type 8 are not imported at all.
				if (isConverted(impAttribs)) { // Converted implants are skipped
					continue;
				}

				addImplant = true; // Whether implant is copied to the target CImage or not
				imp.setUpdatedDate(0); // New updateddate as this is a totally new region (copy)
				imp.setImageID(image.getImageID()); // Attach to destination image
			  	if (caseCreator != null)
					imp.setUpdatedBy(caseCreator.getPersonID());

				CImplant cimp = new CImplant(imp);

				Abutment abut = implantHash.get(imp);
				if (abut != null) {
					abut.setUpdatedDate(0); // New updateddate as this is a totally new region (copy)
					if (caseCreator != null)
						abut.setUpdatedBy(caseCreator.getPersonID());
				  cimp.setAbutment(abut);
				}

				Sleeve sleeve = sleeveHash.get(imp);
				if (sleeve != null) {
					sleeve.setUpdatedDate(0); // New updateddate as this is a totally new region (copy)

					if (caseCreator != null)
						sleeve.setUpdatedBy(caseCreator.getPersonID());

					CSleeve csleeve = new CSleeve();
					csleeve.setData(sleeve);
					csleeve.setImplantID(cimp.getImplantId());

					cimp.setSleeve(csleeve);
				}

				if (impAttribs != null) {
					if (caseCreator != null) {
						for (ImplantAttrib implAttrib : impAttribs) {
							if (implAttrib != null)
								implAttrib.setUpdatedBy(caseCreator.getPersonID());
						}
					}
					cimp.setImplantAttribs(impAttribs);
				}

				// Matrix ids and dates are zeroed so the matrices are stored as new records.
				LinkedList<RxMatrix4d> matrices = impMatrices.get(imp);
				if (matrices != null && !matrices.isEmpty()) {
					for (RxMatrix4d m : matrices) {
						m.setMatrixID(0);
						m.setUpdatedDate(0);
						if (caseCreator != null)
							m.setUpdatedBy(caseCreator.getPersonID());
					}
					cimp.setRxMatrices(matrices);
				}

				// IO scans and segmented teeth need their STL source file. Without an input
				// folder, a source file name, or an existing file inside the folder, the implant
				// is dropped. The path is built by concatenation, so an input folder "/pkg/" and
				// the name "a.stl" give "/pkg/a.stl".
				if (cimp.isIOScan() || cimp.isSegmentedTooth()) {
					if (inputFolder != null) {
						String sourceFile = cimp.getImplant().getSourceFile();

						if (sourceFile != null) {
							File stlFile = new File(inputFolder +sourceFile);
							if (stlFile.exists() && isWithinFolder(inputFolder, stlFile)) {
								if (isViewer) {
									imp.setSourceFile(stlFile.getAbsolutePath());
								}
								else {
									try {
										byte[] stlBytes = FileTools.readAsBytes(stlFile.getAbsolutePath());
										// The file is saved under a random UUID name with an
										// ".stl" extension, and the path the proxy returns
										// replaces the source file. If reading or saving fails,
										// the implant is still added with its old source file.
										String path = proxy.saveBinaryFile(image, UUID.randomUUID().toString(), stlBytes, ".stl");
										imp.setSourceFile(path);
									}
									catch (Exception e) {
										RxLogWriter.LOG.debug("Failed to read STL file "+stlFile.getAbsolutePath()+" as bytes");
										RxLogWriter.LOG.catching(e);
									}
								}
							}
							else {
								addImplant = false;
							}
						}
						else {
							addImplant = false;
						}
					}
					else {
						addImplant = false;
					}
				}

				if (addImplant) {
					cimplants.add(cimp);
				}
			}


			// Save crown<->abutment linking as pointer
			for (CImplant cimp : cimplants) {

				// This runs before new ids are assigned, because the attribute holds the crown's
				// original implant id. Only generic crowns in the imported list are matched. On a
				// match, the link becomes an object reference and the attribute is removed. An
				// unmatched attribute is kept.
				ImplantAttrib attr = cimp.getImplantAttrib(9); // Use int value of GenericCrown ImplantID
				if (attr == null) continue;

				int crownId = attr.getIntValue();

				for (CImplant crown : cimplants) {
					if (!crown.isGenericCrown()) continue;

					if (crown.getImplantId() == crownId) {
						cimp.setCrown(crown);
						cimp.removeImplantAttrib(attr);
						break;
					}
				}
			}

			// Assign new ids to the imported implants
			for (CImplant cimp : cimplants) {
				cimp.setId(RxVersionConverter.getNewId());
			}

			// Only for CloudContent3D, and only when something was imported, are the image's
			// current implants deleted and kept in the list. Otherwise the image receives just the
			// imported implants.
			if (content instanceof CloudContent3D && !cimplants.isEmpty()) {
				// Mark implants already on the image as deleted and keep them in the list
				if (image.getImplants() != null) {

					for (CImplant cimplant : image.getImplants()) {
						if (cimplant != null) {
							cimplant.delete();
							cimplants.add(cimplant);
						}
					}
				}
			}

			image.setImplants(cimplants);
		}
	}

	/**
	 * Canonical paths resolve ".." and links, so a name like "../x.stl" is rejected. The trailing
	 * separator stops "/data/in" from matching "/data/inbox/x". An empty folder means the current
	 * directory, and an IOException counts as outside.
	 */
	private static boolean isWithinFolder(String folder, File file) {
		try {
			String basePath = new File(folder.isEmpty() ? "." : folder).getCanonicalPath();
			if (!basePath.endsWith(File.separator))
				basePath += File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		}
		catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns true if any non-null attribute has type 8. A null or empty list gives false.
	 */
	private static boolean isConverted(LinkedList<ImplantAttrib> impAttribs) {
		if (impAttribs != null) {
			for (ImplantAttrib attr : impAttribs) {
				if (attr != null && attr.getAttribType() == 8)
					return true;
			}
		}
		return false;
	}

}
