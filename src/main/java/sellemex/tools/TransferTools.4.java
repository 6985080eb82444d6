/*
 * Turns an imaging record into transfer content for export, rebuilds 3D views on import, and
 * writes an image's surface data to proface and STL files. exportDataToContent is the main path.
 * It fills a CImageContent through the export helpers in a fixed order: views, annotations,
 * attributes, surface overlays, implants and matrices. After each step it copies the resulting
 * collections into an optional cloud content, so both hold the same entries. With full byte data
 * it also writes side files into the target folder: a recordings XML and per-point CSV
 * coordinates. importCView3ds reverses the view export and can store the views through the imaging
 * proxy.
 */
package sellemex.tools;

import java.awt.Component;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.JOptionPane;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import sellemex.iserver.IImagingProxy;
import sellemex.model_3d_export.ProFaceImageWriter;
import sellemex.model_3d_export.StlFileWriter;
import sellemex.second_opinion.SecondOpinionTools;
import sellemex.types.CAnnotation;
import sellemex.types.CCloudCase;
import sellemex.types.CImage;
import sellemex.types.CImplant;
import sellemex.types.CRxMatrix4d;
import sellemex.types.CSleeve;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.CView3d;
import sellemex.types.Record;
import sellemex.types.RecordingsXML;
import sellemex.types.SurfaceModel;
import sellemex.melmetra.Abutment;
import sellemex.melmetra.Annotation;
import sellemex.melmetra.AnnotationVertex;
import sellemex.melmetra.ImageAttrib;
import sellemex.melmetra.Implant;
import sellemex.melmetra.ImplantAttrib;
import sellemex.melmetra.Overlay;
import sellemex.melmetra.RxMatrix4d;
import sellemex.melmetra.SurfOverlayAttr;
import sellemex.melmetra.SurfaceOverlay;
import sellemex.melmetra.View3d;
import sellemex.melmetra.ViewAttrib;
import solmetra.types.CUser;

/**
 * Holds only static helpers and no state, so calls share nothing but the objects passed in.
 */
public class TransferTools {

	/**
	 * Builds and returns the content for one image; when exportAllBytedatas is set it also writes
	 * files under folderPath and replaces one attribute on the image object itself. cloudContent
	 * may be null, and every cloud step is skipped in that case.
	 */
	public static CImageContent exportDataToContent(ExportCase exportCase, CloudContent3D cloudContent, CImage image, String folderPath, String fileName, boolean exportAllBytedatas, boolean isFromDicom) throws IOException {
		CImageContent content = new CImageContent();
		
		// The image id is recorded in both contents before anything else is exported.
		content.storeImageIdInExport(image.getImageID());
		if(cloudContent != null)
			cloudContent.storeImageIdInExport(image.getImageID());
		
		// get Views3D
		// annotation views get the unknown type unless exported to the cloud
		boolean annotypeUnknown = !exportCase.isCloudCase();
		// Views must be exported before the copy below, because the copy reads
		// content.getCViews().
		exportCView3d(content, image.getActive3DViews(),annotypeUnknown);
		if(cloudContent != null){
			// new Hashtable copies only the mappings. The View3d keys and attribute lists are
			// shared objects, but later changes to content's table itself do not reach the cloud
			// content.
			Hashtable<View3d, LinkedList<ViewAttrib>> viewHashCopy = new Hashtable<>(content.getCViews());
			cloudContent.setCViews(viewHashCopy);
		}
		
		// get annotations
		LinkedList<CAnnotation> cannos = image.getActiveCAnnotations();
		exportAnnotationsBySelection(content, exportCase, cannos);
		if(cloudContent != null){
			Hashtable<Annotation, LinkedList<AnnotationVertex>> cannotationsCopy = new Hashtable<>(content.getCAnnotations());
			cloudContent.setCAnnotations(cannotationsCopy);
		}
		
	
		// Cloud attributes are filtered separately from the general attributes exported on the
		// next call.
		if(cloudContent != null)
			exportImageAttribsCloud(cloudContent, image.getImageType(), image.getAttributes());
		
		// get other image attribs
		exportImageAttribs(content, exportCase, image);
		
		// get Overlays
		float pixelsize = (float)image.getPixelSize_mm();
		// zsize stays 0 when there is no raw image, so a non-cloud, non-surface-scan image without
		// frames skips the whole overlay block.
		float zsize = 0;
		if(image.getRawImage() != null)
			zsize = image.getRawImage().getNumFrames();
		// For example, a pixel size of 0.2 mm with 300 frames enters the block. A pixel size of 0
		// enters only for a cloud case or a surface scan; otherwise the content keeps just views,
		// annotations and attributes.
		if((pixelsize > 0 && zsize > 0)||exportCase.isCloudCase()||image.isSurfaceScanImage()){
			LinkedList<CSurfaceOverlay> surfaceOverlays = null;
			if(exportCase.isCloudCase()){
				// for the cloud, the fitted STLs of the case are exported if there are any
				CCloudCase caseObj = exportCase.getCloudCase();
				// The fitted STLs are added to a fresh list, so the filtering below removes
				// nothing from the case's own list.
				if(caseObj != null && caseObj.getFittedSTLs() != null && !caseObj.getFittedSTLs().isEmpty()){
					surfaceOverlays = new LinkedList<>();
					surfaceOverlays.addAll(caseObj.getFittedSTLs());
				}else{
					surfaceOverlays = image.getCSurfaceOverlays();
				}
				
			}else{
				surfaceOverlays = image.getCSurfaceOverlays();
			}
			// keep only the surface overlay types that are exported
			if(!exportAllBytedatas){
				// Removal goes through the iterator so the loop avoids a
				// ConcurrentModificationException; only overlay types 10, 11, 14, 16 and 17
				// survive.
				for(Iterator<CSurfaceOverlay> surfIter = surfaceOverlays.iterator();surfIter.hasNext();){
					CSurfaceOverlay surfObj = surfIter.next();
					if(surfObj.getType() != 10 && surfObj.getType() != 14 && surfObj.getType() != 16 && surfObj.getType() != 17 && surfObj.getType() != 11)
						surfIter.remove();
				}
			}
			// export surface overlays, except for images coming from DICOM
			LinkedList<CImplant> convertedSurfaceOverlays = (!isFromDicom)?exportCSurfaceOverlays(content, exportCase, surfaceOverlays, fileName, folderPath):new LinkedList<>();
			// surface overlays of DICOM images are put into the content directly
			if(isFromDicom)
				exportCSurfaceOverlaysToContent(exportCase.getImagingProxy(), content, image);
			// The three overlay collections are copied only after both the DICOM and non-DICOM
			// paths have filled content.
			if(cloudContent != null){
				LinkedList<SurfaceOverlay> soListCopy = new LinkedList<>(content.getCSurfaceOverlays());
				HashMap<SurfaceOverlay, LinkedList<RxMatrix4d>> somListCopy = new HashMap<>(content.getSurfaceOverlayMatrices());
				HashMap<SurfaceOverlay, LinkedList<SurfOverlayAttr>> attrListCopy = new HashMap<>(content.getSurfaceOverlayAttribs());
	
				cloudContent.setCSurfaceOverlays(soListCopy);
				cloudContent.setSurfaceOverlayMatrices(somListCopy);
				cloudContent.setSurfaceOverlayAttribs(attrListCopy);
			}
			// Recordings, implants and sleeves are written only for a full byte-data export. The
			// matrix export further down runs either way.
			if(exportAllBytedatas ){
				if(exportCase.includeSegmentedJaws()){
					ArrayList<Record> records = image.getJawTrackingRecords();
					if(records != null && !records.isEmpty()){
						RecordingsXML rXML = new RecordingsXML(records);
					
						
						byte[] recBytes = FileTools.convertObjectToByteArray(rXML);
						// For example, fileName "scan1" gives "scan1_RECS.xml" next to the other
						// export files.
						String recExportName = fileName + "_RECS.xml";
						FileTools.writeByteArr(folderPath + FileTools.getFileSeparator() + recExportName, recBytes,false);
						ImageAttrib attrib = new ImageAttrib();
						// Attribute 1504 stores the XML name on the image through
						// replaceAttribute. This runs after exportImageAttribs has already read
						// the attributes.
						attrib.setAttribType(1504);
						attrib.setStringValue(recExportName);
						image.replaceAttribute(attrib);
						// the coordinates of the points of interest of the recordings are exported,
						// each point of interest in its own folder under "measurements"
						if(exportCase.includeJawTrackingPOICoordinates()){
							// Every point-of-interest folder is created under this one, which must
							// exist before the inner mkdir calls can succeed.
							File measurementDir = new File(folderPath + FileTools.getFileSeparator() + "measurements");
							
							if(!measurementDir.exists())
								measurementDir.mkdir();
							for(Record rec:records){
								if(rec.getPOICoordinatesToExport() != null ){
									for(CAnnotation annotation: rec.getPOICoordinatesToExport().keySet()){
										// The folder name comes straight from the annotation text,
										// so it can point outside measurementDir; the next check
										// rejects that.
										File poiDir = new File(measurementDir + FileTools.getFileSeparator()+ annotation.getText() );
										// The && short-circuits, so a folder is created only after
										// it passes the containment check. If mkdir fails, that
										// annotation is skipped without a message.
										if(isInsideFolder(measurementDir, poiDir) && (poiDir.exists() || poiDir.mkdir())){//if not exists create the folder then
											//compute the csv data.
											ArrayList<Point3d> points = (ArrayList<Point3d>) rec.getPOICoordinatesToExport().get(annotation);
											// Each file gets an "X,Y,Z" header and one line per
											// point, e.g. "1.0,2.5,-3.0", using the platform line
											// separator.
											StringBuilder sb = new StringBuilder();
											sb.append("X,Y,Z");//header
											sb.append(System.lineSeparator());
											for(Point3d p: points){
												sb.append(p.getX());
												sb.append(",");
												sb.append(p.getY());
												sb.append(",");
												sb.append(p.getZ());
												sb.append(System.lineSeparator());
											}
											BufferedWriter writer = null;
											try {
												// The CSV name comes from the record's comment. Two
												// annotations of the same record therefore write
												// files with the same name, but in different
												// folders.
												String recMeasExportName = rec.getComment() + ".csv";
												File csvFile = new File( poiDir.getAbsolutePath() + 
																		FileTools.getFileSeparator() + 
																		recMeasExportName );
												// The file path is checked against its own folder as
												// well, since the comment text could also contain
												// path segments.
												if(!isInsideFolder(poiDir, csvFile))
													throw new IOException("Invalid export file name: " + recMeasExportName);
									            writer = new BufferedWriter(new FileWriter( csvFile ));
									            writer.write(sb.toString());
									        } catch (IOException e) {
									        	// A failed write is logged and the loop goes on with
									        	// the next annotation.
									        	RxLogWriter.LOG.catching(e);
									        } finally {
									            // Closing happens in finally so the file handle is
									            // released even when write throws; errors from close
									            // itself are ignored.
									            try {
									                if (writer != null) {
									                    writer.close();
									                }
									            } catch (IOException e) {
									            
									            }
									        }
										}
									}
								}
							}
						}
					}
				}
				// add other overlays
				convertedSurfaceOverlays.addAll(image.getImplants());
				// add other implants and sleeves
				exportCImplants(content, exportCase, convertedSurfaceOverlays, fileName, folderPath);
				// Implant, matrix, attribute and sleeve maps are copied only after exportCImplants
				// has filled them from both the converted overlays and the image's implants.
				if(cloudContent != null){
					HashMap<Implant, Abutment> implantHashCopy = new HashMap<>(content.getImplants());
					HashMap<Implant, LinkedList<RxMatrix4d>> impMatricesCopy = new HashMap<>(content.getImplantMatrices());
					HashMap<Implant, LinkedList<ImplantAttrib>> impAttribHashCopy = new HashMap<>(content.getImplantAttribs());
					HashMap<Implant, CSleeve> sleeveHashCopy = new HashMap<>(content.getSleeves());
			
					cloudContent.setImplants(implantHashCopy);
					cloudContent.setImplantMatrices(impMatricesCopy);
					cloudContent.setImplantAttribs(impAttribHashCopy);
					cloudContent.setSleeves(sleeveHashCopy);
				}
			}
			// Every matrix export happens inside the overlay condition, so an image that skips it
			// carries no matrices.
			LinkedList<CRxMatrix4d> matrices = image.getCRxMatrices();
			exportRxMatrices(content, matrices);	
			if(cloudContent != null){
				LinkedList<RxMatrix4d> matricesCopy = new LinkedList<>(content.getRxMatrices());
				cloudContent.setRxMatrices(matricesCopy);
			}
		}
		
		return content;
	}
	
	/**
	 * Compares canonical paths, so ".." segments and links are resolved first. For example, base
	 * /out/measurements with target /out/measurements/../x resolves to /out/x and is rejected.
	 * Appending the separator also rejects the sibling /out/measurementsX.
	 */
	private static boolean isInsideFolder(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
	}
	
	/**
	 * Keeps only matrices whose status is 1. The RxMatrix4d objects from getRxMatrix are added as
	 * they are, and the list replaces any earlier matrices in content.
	 */
	public static void exportRxMatrices(CImageContent content, LinkedList<CRxMatrix4d> crxMatrices){
		LinkedList<RxMatrix4d> matrices = new LinkedList<RxMatrix4d>();
		for(CRxMatrix4d cmat : crxMatrices){
			RxMatrix4d mat = cmat.getRxMatrix();
			if(mat.getStatus() == 1)
				matrices.add(mat);
		}
		content.setRxMatrices(matrices);
	}
	
	/**
	 * Drops the listed attribute types and any second-opinion type the helper excludes. Type 300
	 * is kept only when imageType is 5. The kept attributes are copies with attribute and image
	 * ids set to 0, so the image's own attributes stay unchanged.
	 */
	private static void exportImageAttribsCloud(CImageContent content, int imageType, LinkedList<ImageAttrib> attribs){
		LinkedList<ImageAttrib> imageAttribs = new LinkedList<ImageAttrib>();
		for(ImageAttrib att : attribs){
			int type = att.getAttribType();
			if(type != 1 &&
					type != 101 && 
					((type != 300) || imageType == 5) &&
					type != 1400 &&
					type != 1420 &&
					type != 1440 &&
					type != 1460 &&
					type != 1480 &&
					type != 1504 &&
					!SecondOpinionTools.isSecondOpinionAttributeToBeExcludedAtTheExport(type)){
				
				ImageAttrib newAttrib = new ImageAttrib(att);
				newAttrib.setAttribID(0);
				newAttrib.setImageID(0);
				imageAttribs.add(newAttrib);
			}
		}
		content.setImageAttribs(imageAttribs);
	}
	
	/**
	 * Exports only views with status 1, as copies whose image id is 0. Subviews are linked by
	 * parent id and are put into the same flat table as their parents. With a null list the method
	 * returns before setting anything on content.
	 */
	public static void exportCView3d(CImageContent content, LinkedList<CView3d> cviews, boolean annoTypeToUnknown) {
		Hashtable<View3d, LinkedList<ViewAttrib>> viewHash = new Hashtable<View3d, LinkedList<ViewAttrib>>();
		ListIterator itr;
		
		if(cviews == null)
			return;
		itr = cviews.listIterator();
		while(itr.hasNext()) {
			CView3d cview = (CView3d) itr.next();
			if(cview.getStatus() == 1) {
				View3d view = new View3d(cview.getView3d());
				view.setImageID(0);
				// export subviews
				LinkedList<CView3d> subcviews = cview.getSubViews();
				if(subcviews != null) {
					ListIterator subitr = subcviews.listIterator();
					// Subviews point at the parent by id, so a parent still lacking one (id 0)
					// receives a generated id from System.nanoTime cast to int.
					int id = cview.getViewID();
					if(id == 0) {
						// devise a unique id for parent
						id = (int) System.nanoTime();
						view.setViewID(id);
					}
					// Subviews are exported whatever their own status is.
					while(subitr.hasNext()) {
						CView3d subcview = (CView3d) subitr.next();
						View3d subview = new View3d(subcview.getView3d());
						subview.setParentID(id);
						// Both branches store the same entry; only the view type differs when
						// annotation views are turned into type 444.
						if(subview.getViewType() == 4 && annoTypeToUnknown){
							// annotation views are exported with the unknown type
							subview.setViewType(444);
							viewHash.put(subview, subcview.getViewAttributes());
						}else
							viewHash.put(subview, subcview.getViewAttributes());
					}
				}
				// add parent
				if(cview.getViewType() == 4  && annoTypeToUnknown){
					// annotation views are exported with the unknown type
					view.setViewType(444);
					viewHash.put(view, cview.getViewAttributes());
				}else
					viewHash.put(view, cview.getViewAttributes());
			}
		}
		content.setCViews(viewHash);
	}
	
	/**
	 * Rebuilds parent and subview trees from the flat view table. When isViewerImport is false and
	 * imageId is positive, it inserts each view through the proxy and records original-to-new view
	 * ids in origViewRefs. A null content gives an empty list.
	 */
	public static LinkedList<CView3d> importCView3ds(IImagingProxy imagingProxy, CImageContent content, CUser caseCreator, boolean isViewerImport, HashMap<Integer, Integer> origViewRefs, int imageId)
	{
		LinkedList<CView3d> cviews = new LinkedList<CView3d>();
		if(content == null)
			return cviews;
		
		// construct parent and subviews
		LinkedList<CView3d> subcviews = new LinkedList<CView3d>();
		Hashtable<View3d, LinkedList<ViewAttrib>> viewHash = content.getCViews();
		Enumeration e = viewHash.keys();
		while(e.hasMoreElements()) {
			View3d view = (View3d) e.nextElement();
			
			LinkedList<ViewAttrib> viewAttribs = viewHash.get(view);
			// Attribute ids and view ids are reset to 0, and the updater is set to the case
			// creator when one is given.
			for(ViewAttrib attrib : viewAttribs) {
				if(caseCreator != null)
					attrib.setUpdatedBy(caseCreator.getPersonID());
				attrib.setAttribID(0);
				attrib.setViewID(0);
			}
			
			if(caseCreator != null)
				view.setUpdatedBy(caseCreator.getPersonID());
			CView3d cview = new CView3d(view);
			// views of the unknown type are imported as annotations
			if(view.getViewType() == 444)
				cview.setViewType(4);
			cview.setViewAttributes(viewAttribs);
			// A parent id of 0 marks a top-level view; any other value marks a subview to be
			// attached below.
			if(view.getParentID() == 0)
				cviews.add(cview);
			else
				subcviews.add(cview);
		}
		// A subview is attached to the first parent with a matching id. A subview whose parent is
		// not in the table is attached nowhere and is not returned.
		for(CView3d subcv : subcviews) {
			int parentId = subcv.getView3d().getParentID();
			for(CView3d parcv : cviews) {
				int id = parcv.getViewID();
				if(parentId == id) {
					// Outside viewer import the parent link is cleared, and the view id too when
					// imageId is 0, so the stored ids come from the insert instead.
					if(!isViewerImport)
					{
						if(imageId == 0)
							subcv.getView3d().setViewID(0);
						subcv.getView3d().setParentID(0);
					}
            		parcv.addSubView(subcv);
            		break;
            	}
			}
		}
		
		if(!isViewerImport)
		{
			//saving the views to images
			LinkedList<CView3d> cviewsTemp = new LinkedList<CView3d>(cviews);
			cviews = new LinkedList<CView3d>();
			for(CView3d parcv : cviewsTemp)
			{
				// Parents are inserted first, because each subview needs the new parent id before
				// its own insert.
				if(imageId > 0)
				{
					int parentViewOrigId = parcv.getViewID();
					LinkedList<CView3d> subViewsTemp = parcv.getSubViews();
					try {
						parcv.setImageID(imageId);
						// insertCView3d returns the stored view, and its view id is the newly
						// assigned one.
						parcv = imagingProxy.insertCView3d(parcv);	
						int parentViewNewId = parcv.getViewID();
						// For example, a parent exported with id 12 and stored as 57 adds 12→57,
						// so callers can remap references to the old ids.
						origViewRefs.put(parentViewOrigId, parentViewNewId);						
						LinkedList<CView3d> subViews = new LinkedList<CView3d>();
						for (CView3d subView : subViewsTemp) {
							subView.setParentID(parcv.getViewID());
							try{
								int subViewOrigId = subView.getViewID();
								subView.setImageID(imageId);
								subView = imagingProxy.insertCView3d(subView);
								int subViewNewId = subView.getViewID();
								origViewRefs.put(subViewOrigId, subViewNewId);
								subViews.add(subView);
							}catch (Exception e2) {
								RxLogWriter.LOG.catching(e2);
							}
						}
						parcv.setSubViews(subViews);
						cviews.add(parcv);
					}catch (Exception e1) {
						RxLogWriter.LOG.catching(e1);
					}
				}
				else
					parcv.getView3d().setViewID(0);
			}
		}
		return cviews;
	}
	
	/**
	 * Writes the image's surface model to path/filenameWithoutExt.pro. It returns that path on
	 * success, and "" for a null image, a failed load or a failed write.
	 */
	public static String exportProfaceFromDB(IImagingProxy imagingProxy, String path, String filenameWithoutExt, CImage cimage){
		//Export Overlays from DB
		SurfaceModel pfImportModel = null;
		CImage exportImage = null;
		boolean getPixels = true;
		boolean getThumbnail = true;
		CImageInfo imageInfo = null;
		if(cimage == null)
			return "";
		Overlay overlay = null;
		
		try {
			// The image is fetched again, with pixels and thumbnail, unless it already has pixel
			// data and a first surface overlay with float vertices.
			if(cimage.getArrImage() == null || cimage.getCSurfaceOverlays() == null ||
					cimage.getCSurfaceOverlays().isEmpty() || cimage.getCSurfaceOverlays().get(0)==null || ((CSurfaceOverlay)cimage.getCSurfaceOverlays().get(0)).getVerticesF()==null){
				// reload the image with its data
				imageInfo = cimage.getImageInfo();
				exportImage = imagingProxy.getCImage(imageInfo, getPixels, getThumbnail);
			}
			else
				exportImage = cimage;
			
			pfImportModel = new SurfaceModel(exportImage);
			// use the first overlay of type 1
			LinkedList<Overlay> overlays = imagingProxy.getOverlays(exportImage.getImageID());
			// Only the first overlay of type 1 is used, and its position and rotation are passed
			// to the writer. Without one, the model is written with the writer's plain overload.
			for(Overlay o : overlays){
				if(o.getType() == 1){
					overlay = o;
					break;
				}
			}
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}	
		
		if(pfImportModel == null)
			return "";
		
		boolean success = false;
		String exportFileName = ""; 
		
		ProFaceImageWriter pfiw = new ProFaceImageWriter();
		// For example, "/out" becomes "/out/" and then "/out/scan1.pro".
		if(!path.endsWith(FileTools.getFileSeparator()))
			path += FileTools.getFileSeparator();
		exportFileName = path + filenameWithoutExt + "." + "pro";

		if(overlay != null){
			success = pfiw.writeFile(exportFileName, pfImportModel, 
						overlay.getX(), overlay.getY(), overlay.getZ(), 
						overlay.getRotX(), overlay.getRotY(), overlay.getRotZ());

		} else
			success = pfiw.writeFile(exportFileName, pfImportModel);

		if(success){
			return exportFileName;
		}	
		
		return "";
	}

	/**
	 * Always fetches the image again, with pixels and without a thumbnail, then writes the first
	 * surface overlay's vertices and triangle indices to path/filenameBase.stl. It returns that
	 * name, or null when no overlay is found or fetching fails.
	 */
	public static String exportStlFromDb(Component parentComp,IImagingProxy m_ImagingProxy, CImage i_cimage, String path, String filenameBase){
		//Export STL from DB
		String nameOfExportedStl = null;
		CImage cimage = null;
		boolean getPixels = true;
		boolean getThumbnail = false;
		try{
			cimage = m_ImagingProxy.getCImage(i_cimage.getImageInfo(), getPixels, getThumbnail);
			
			CSurfaceOverlay cso = null;
			
			if(cimage != null && cimage.getCSurfaceOverlays() != null ){
				// getFirst throws NoSuchElementException on an empty list; the generic catch below
				// logs it, and the method returns null.
				cso = cimage.getCSurfaceOverlays().getFirst();
			}
			
			if(cso != null){
				Point3f[] meshF = cso.getVerticesAsPoint3f();
				int[] indices = cso.getAllIndices();
				
				String exportName = "";
				if(!path.endsWith(FileTools.getFileSeparator()))
					path += FileTools.getFileSeparator();
				exportName = path + filenameBase + ".stl";
				RxLogWriter.LOG.info("TransferTools:exportStlFromDb(), exporting stl: " + exportName);
				
				// Write vertices and triangle indices to stl
				try {
					StlFileWriter.writeSTL(meshF, null, indices, new File(exportName));
				} catch (Exception ex) {
					RxLogWriter.LOG.error(ex);
					// A write failure is shown to the user in a dialog attached to parentComp, in
					// addition to the log entry.
					JOptionPane.showMessageDialog(parentComp, ex.getMessage() ,
							 RxText.L_STLEXPORT_ERROR, JOptionPane.ERROR_MESSAGE );
				}
				nameOfExportedStl = exportName;
			} else
				RxLogWriter.LOG.info("Failed to fetch IO Scan data for image: " + (i_cimage!=null? i_cimage.getImageID() : "null"));
					
		} catch (RemoteException e) {
			 RxLogWriter.LOG.error(e);
		} catch (Exception e) {
			 RxLogWriter.LOG.error(e);
		} 
		return nameOfExportedStl;
	}
}
