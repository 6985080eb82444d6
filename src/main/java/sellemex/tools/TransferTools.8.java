/*
 * Exports the surface overlays of an image content as STL files and collects copies of them for
 * the CImageContent. A single static method sorts the non-deleted overlays into jaws, fitted
 * models and guides, segmented teeth, and tooth navigation data. It then handles each group in
 * that order when the ExportCase enables it. Each handled overlay is copied, named and either
 * written through exportSurfaceOverlaySTL or, for united teeth, streamed directly as binary STL.
 * The copy is gathered with its attributes and any orientation matrices, and the collected lists
 * are finally passed to the content's setters.
 */
package sellemex.tools;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Vector;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;
import sellemex.model_3d_export.StlFileWriter;
import sellemex.types.CImplant;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.ToothMask;
import sellemex.melmetra.RxMatrix4d;
import sellemex.melmetra.SurfOverlayAttr;
import sellemex.melmetra.SurfaceOverlay;

/**
 * class used for different export/import types
 */
public class TransferTools {

    /**
     * Returns the list passed as the last argument of exportSurfaceOverlaySTL, which this method
     * never adds to directly; jaws pass null there, so only IO scans, separate teeth and tooth
     * navigation can contribute. A null name switches every group to its default prefixes. An
     * overlay whose exportSurfaceOverlaySTL call returns null is left out of the collected lists.
     * folderPath is dereferenced directly when teeth are united, so it must be non-null then.
     */
    public static LinkedList<CImplant> exportCSurfaceOverlays(CImageContent content, ExportCase exportCase,
                                                              LinkedList<CSurfaceOverlay> overlays, String name, String folderPath){
        LinkedList<CImplant> converted = new LinkedList<>();
        //<editor-fold desc="Export properties determine which parts of data should be exported">
        Vector<CSurfaceOverlay> teeth = new Vector<>();
        Vector<CSurfaceOverlay> jaws = new Vector<>();
        Vector<CSurfaceOverlay> toothNavigationInfo = new Vector<>();
        Vector<CSurfaceOverlay> fittedModelsAndGuides = new Vector<>();

        // Read once per call, it decides for every group except the united teeth whether files are
        // written or the copies are only recorded.
        boolean isViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);

        // The tests run in a fixed order, so an overlay reporting both tooth and jaw lands only in
        // teeth. Anything failing the first three tests, such as plain scans and guides, falls
        // into fittedModelsAndGuides. Deleted overlays are dropped before classification and
        // appear nowhere in the result.
        for(CSurfaceOverlay coverlay: overlays){
            if(coverlay.isDeleted()){
                continue;
            }
            if(coverlay.isSegmentedTooth()){
                teeth.add(coverlay);
            }
            else if(coverlay.isSegmentedJaw()){
                jaws.add(coverlay);
            }
            else if(coverlay.isToothNavigationInfo()){
                toothNavigationInfo.add(coverlay);
            }
            else{
                fittedModelsAndGuides.add(coverlay);
            }
        }
        //</editor-fold>

        int stlCnt = 1;
        // stlCnt numbers IO scan files from 1 and keeps counting through tooth navigation;
        // fileNumber is scratch space reused for that number and later for tooth model labels.
        String fileNumber = null;

        // overlayHash collects the overlay copies in export order, and the two maps attach
        // matrices and attributes to those same copy objects. A map gets an entry only when there
        // is something non-empty to store.
        LinkedList<SurfaceOverlay> overlayHash = new LinkedList<>();
        HashMap<SurfaceOverlay, LinkedList<RxMatrix4d>> surfaceOverlayMatrices = new HashMap<>();
        HashMap<SurfaceOverlay, LinkedList<SurfOverlayAttr>> surfaceOverlayAttribs = new HashMap<>();

        SurfaceOverlay overlay = null;
        LinkedList<SurfOverlayAttr> overlayAttribs;
        // These are reused by every loop; each iteration resets stlName from name first, so no
        // prefix from a previous overlay carries over.
        String stlName = name, exportName = null, exportPath = null;

        //export jaws
        if(exportCase.includeSegmentedJaws() && !jaws.isEmpty()){
            for(CSurfaceOverlay coverlay: jaws){
                //create name for export file
                stlName = name;
                if(stlName==null){
                    stlName = "";
                }
                else{
                    stlName = stlName + "_";
                }
                // Overlay type 2 is named as the lower jaw and any other type as the upper jaw.
                // With name "case" this gives "case_" plus the LOWER_JAW constant plus ".stl";
                // with a null name it gives just the constant plus ".stl".
                exportName = stlName + (coverlay.getOverlayType()==2? ExportCase.LOWER_JAW:ExportCase.UPPER_JAW) + ".stl";

                overlay = new SurfaceOverlay(coverlay.getSurfaceOverlay()); //create copy with CSurfaceOverlay wrapped SurfaceOverlay
                overlayAttribs = copyOverlayAttribs(coverlay); //store attributes
                // Jaws never satisfy isSegmentedTooth because of the classification above, so in
                // this loop the rotation is always reset.
                if(!coverlay.isSegmentedTooth()){
                    overlay.setRotation(0); //set rotation angle to 0
                }

                // In viewer mode the copy and its attributes are recorded without writing a file,
                // clearing geometry file references or setting any OrthoStudio launch path.
                if(isViewer){
                    overlayHash.add(overlay);
                    if(!overlayAttribs.isEmpty()){
                        surfaceOverlayAttribs.put(overlay, overlayAttribs);
                    }
                }
                else{
                    if(!exportCase.isIncrementialUpdateEnabled()){ //if incremental update is disabled, always rewrite indices and vertices
                        overlay.setIndicesFile(null);
                        overlay.setVerticesFile(null);
                    }
                    // Jaws pass null as the collection argument, so nothing is gathered into
                    // converted for them.
                    exportPath = exportSurfaceOverlaySTL(exportCase, coverlay, exportName, folderPath, overlay, overlayAttribs, null);
                    if(exportPath!=null){ //export was successful
                        File exportFile = new File(exportPath);
                        // Only the bare file name is kept, so a returned path such as
                        // /exports/case_UPPER.stl is stored as case_UPPER.stl.
                        overlay.setOriginalFile(exportFile.getName()); //remember the export name to eventually map attributes

                        overlayHash.add(overlay); //store the exported overlay
                        if(!overlayAttribs.isEmpty()){ //if there are attributes
                            surfaceOverlayAttribs.put(overlay, overlayAttribs); //store them
                        }

                        // Launch paths are set only after a successful write; if several jaws
                        // share a type, the last one written wins.
                        if(exportCase.isOrthoStudioLaunch()){ //this export case is intended to launch OrthoStudio in the end
                            if(coverlay.getOverlayType()==2){
                                exportCase.setOrthoLaunchLowerJawFile(exportPath);
                            }
                            else{
                                exportCase.setOrthoLaunchUpperJawFile(exportPath);
                            }
                        }
                    }
                }
            }
        }

        //export IOScans
        if(exportCase.includeIOScans() && !fittedModelsAndGuides.isEmpty()){
            for(CSurfaceOverlay coverlay: fittedModelsAndGuides){
                //create name for export file
                stlName = name;
                // dataPosition 1 and 2 select the upper and lower default names and launch slots.
                // Any other value keeps the generic IOSCAN name and sets no launch path. When a
                // name is given, the position has no effect on the file name.
                int dataPosition = coverlay.getDataPosition();
                if(stlName==null){
                    stlName = ExportCase.IOSCAN;
                    if(dataPosition==1){
                        stlName = ExportCase.UPPER_IOSCAN;
                    }
                    else if(dataPosition==2){
                        stlName = ExportCase.LOWER_IOSCAN;
                    }
                }
                fileNumber = stlCnt+"";
                // The running counter keeps names distinct within this call: with name "case" the
                // first scan becomes "case_1" plus whatever getDetailPart appends plus ".stl", and
                // the second "case_2" and so on.
                exportName = stlName + "_" + fileNumber + getDetailPart(coverlay, "_") + ".stl";

                overlay = new SurfaceOverlay(coverlay.getSurfaceOverlay());
                overlayAttribs = copyOverlayAttribs(coverlay);
                // Fitted models and guides never satisfy isSegmentedTooth after classification, so
                // their rotation is always reset here.
                if(!coverlay.isSegmentedTooth()){
                    overlay.setRotation(0); //set rotation angle to 0
                }

                if(isViewer){
                    overlayHash.add(overlay);
                    if(!overlayAttribs.isEmpty()){
                        surfaceOverlayAttribs.put(overlay, overlayAttribs);
                    }
                }
                else{
                    if(!exportCase.isIncrementialUpdateEnabled()){ //if incremental update is disabled, always rewrite indices and vertices
                        overlay.setIndicesFile(null);
                        overlay.setVerticesFile(null);
                    }
                    // IO scans receive converted, so exportSurfaceOverlaySTL is handed the list
                    // that this method returns.
                    exportPath = exportSurfaceOverlaySTL(exportCase, coverlay, exportName, folderPath, overlay, overlayAttribs, converted);
                    if(exportPath!=null){ //export was successful
                        File exportFile = new File(exportPath);
                        overlay.setOriginalFile(exportFile.getName()); //remember the export name to eventually map attributes

                        overlayHash.add(overlay); //store the exported overlay
                        if(!overlayAttribs.isEmpty()){ //if there are attributes
                            surfaceOverlayAttribs.put(overlay, overlayAttribs); //store them
                        }

                        if(exportCase.isOrthoStudioLaunch()){ //this export case is intended to launch OrthoStudio in the end
                            if(dataPosition==2){
                                exportCase.setOrthoLaunchLowerIOScanFile(exportPath);
                            }
                            else if(dataPosition==1){
                                exportCase.setOrthoLaunchUpperIOScanFile(exportPath);
                            }
                        }
                    }
                }
                // The counter advances for every scan, including viewer mode and failed exports,
                // so a skipped file leaves a gap in the numbering rather than letting a number be
                // reused.
                stlCnt++;

                // Matrices are taken from the source overlay and keyed by its copy; this runs in
                // viewer mode as well and regardless of whether the file was written.
                if(exportCase.includeMeshOrientationAsMatrix()){
                    LinkedList<RxMatrix4d> matrices = coverlay.getRxMatrices();
                    if(matrices!=null && !matrices.isEmpty()){
                        surfaceOverlayMatrices.put(overlay, matrices);
                    }
                }
            }
        }

        if(exportCase.includeSegmentedTooth() && !teeth.isEmpty()){ //export tooth STLs
            // Each arch is merged into one STL file written here directly rather than through
            // exportSurfaceOverlaySTL, and this happens whether or not the viewer flag is set.
            if(exportCase.teethArchAsOne()){    //unite all upper teeth into one model and all lower teeth into another model
                Vector<CSurfaceOverlay> upperTeeth = new Vector<>();
                Vector<CSurfaceOverlay> lowerTeeth = new Vector<>();
                int upperTriangleCnt = 0, lowerTriangleCnt = 0;
                for(CSurfaceOverlay coverlay: teeth){
                    fileNumber = coverlay.getSurfaceOverlay().getModel();
                    // An overlay counts as upper when ToothMask recognises its label as upper or
                    // it is an already united upper model. Every other label goes to the lower
                    // arch, including a united lower model or an unrecognised label. Counts are
                    // summed first because the STL header below needs the total before any
                    // triangle data.
                    if(ToothMask.isUpperTeeth(fileNumber, 0) || fileNumber.equals("UNITED UPPER TEETH")){
                        upperTriangleCnt+=coverlay.getTriangleCount();
                        upperTeeth.add(coverlay);
                    }
                    else{
                        lowerTriangleCnt+=coverlay.getTriangleCount();
                        lowerTeeth.add(coverlay);
                    }
                }
                // Binary STL begins with an 80-byte header, left zero-filled here, followed by a
                // 32-bit little-endian triangle count and then the triangle records.
                byte[] stlBytes = new byte[80];
                FileOutputStream baisUpper = null, baisLower = null;
                DataOutputStream disUpper = null, disLower = null;

                try {
                    if(!upperTeeth.isEmpty()){ //set the model name, this will finally be exported as file name
                        // Only the first upper tooth is copied and only its attributes are kept;
                        // the copy is then renamed and retyped to stand for the whole arch.
                        overlay = new SurfaceOverlay(upperTeeth.firstElement().getSurfaceOverlay()); //create copy with CSurfaceOverlay wrapped SurfaceOverlay
                        overlayAttribs = copyOverlayAttribs(upperTeeth.firstElement()); //store attributes

                        if(name==null){
                            exportName = ExportCase.UPPER_TEETH + ".stl";
                        }
                        else{
                            exportName = name + "_" + ExportCase.UPPER_TEETH + ".stl";
                        }
                        // Shortens a doubled trailing separator by one character, so "out//"
                        // becomes "out/". A single trailing separator is left as is, and three
                        // would leave two.
                        if(folderPath.endsWith(FileTools.getFileSeparator()) && folderPath.substring(0,folderPath.length()-1).endsWith(FileTools.getFileSeparator())){
                            folderPath = folderPath.substring(0,folderPath.length()-1);
                        }
                        overlay.setOriginalFile(exportName);
                        overlay.setModel("UNITED UPPER TEETH");
                        overlay.setOverlayType(4);
                        overlay.setCommentText("United on export");
                        overlay.setRotation(0); //set rotation angle to 0
                        // The united copy is recorded before the file is opened, so it is part of
                        // the collected lists whatever happens during writing.
                        overlayHash.add(overlay);
                        if(!overlayAttribs.isEmpty()){
                            surfaceOverlayAttribs.put(overlay, overlayAttribs);
                        }

                        // A separator is added only when folderPath lacks one; with / as
                        // separator, both "out" and "out/" give "out/" followed by the file name.
                        if(folderPath.endsWith(FileTools.getFileSeparator())){
                            exportPath = folderPath + exportName;
                        }
                        else{
                            exportPath = folderPath + FileTools.getFileSeparator() + exportName;
                        }
                        baisUpper = new FileOutputStream(exportPath);
                        // The 1 MiB buffer batches the many small writes of triangle data into
                        // larger file writes.
                        disUpper = new DataOutputStream(new BufferedOutputStream(baisUpper,1048576));
                        disUpper.write(stlBytes);
                        // The summed count is divided by three and written low byte first: a sum
                        // of 600 gives 200, written as the bytes 200, 0, 0, 0.
                        // DataOutputStream.write(int) keeps only the low 8 bits, so each masked
                        // and shifted value yields exactly one byte.
                        int triangles = upperTriangleCnt/3;
                        disUpper.write(triangles & 0xff);
                        disUpper.write((triangles & 0xff00) >> 8);
                        disUpper.write((triangles & 0xff0000) >> 16);
                        disUpper.write((triangles & 0xff000000) >> 24);
                        // Each tooth's triangle records are appended to the same stream, so their
                        // total must match the count already written in the header.
                        for(CSurfaceOverlay coverlay: upperTeeth){
                            StlFileWriter.writeSTLToOutputStream(coverlay.getExportCoords(), null, null, disUpper, coverlay.getTriangleCount());
                        }
                        if(exportCase.isOrthoStudioLaunch()) {
                            exportCase.setOrthoLaunchUpperTeethFile(exportPath);
                        }
                    }

                    // The lower arch is built the same way, except that it also clears the
                    // geometry file references when incremental update is disabled.
                    if(!lowerTeeth.isEmpty()){ //set the model name, this will finally be exported as file name
                        overlay = new SurfaceOverlay(lowerTeeth.firstElement().getSurfaceOverlay()); //create copy with CSurfaceOverlay wrapped SurfaceOverlay
                        overlayAttribs = copyOverlayAttribs(lowerTeeth.firstElement()); //store attributes

                        if(name==null){
                            exportName = ExportCase.LOWER_TEETH + ".stl";
                        }
                        else{
                            exportName = name + "_" + ExportCase.LOWER_TEETH + ".stl";
                        }

                        if(folderPath.endsWith(FileTools.getFileSeparator()) && folderPath.substring(0,folderPath.length()-1).endsWith(FileTools.getFileSeparator())){
                            folderPath = folderPath.substring(0,folderPath.length()-1);
                        }
                        overlay.setOriginalFile(exportName);

                        if(!exportCase.isIncrementialUpdateEnabled()){ //if incremental update is disabled, always rewrite indices and vertices
                            overlay.setIndicesFile(null);
                            overlay.setVerticesFile(null);
                        }
                        overlay.setModel("UNITED LOWER TEETH");
                        overlay.setOverlayType(4);
                        overlay.setCommentText("United on export");
                        overlay.setRotation(0); //set rotation angle to 0
                        overlayHash.add(overlay);
                        if(!overlayAttribs.isEmpty()){
                            surfaceOverlayAttribs.put(overlay, overlayAttribs);
                        }

                        if(folderPath.endsWith(FileTools.getFileSeparator())){
                            exportPath = folderPath + exportName;
                        }
                        else{
                            exportPath = folderPath + FileTools.getFileSeparator() + exportName;
                        }

                        baisLower = new FileOutputStream(exportPath);
                        disLower = new DataOutputStream(new BufferedOutputStream(baisLower,1048576));
                        disLower.write(stlBytes);
                        int triangles = lowerTriangleCnt/3;
                        disLower.write(triangles & 0xff);
                        disLower.write((triangles & 0xff00) >> 8);
                        disLower.write((triangles & 0xff0000) >> 16);
                        disLower.write((triangles & 0xff000000) >> 24);
                        for(CSurfaceOverlay coverlay: lowerTeeth){
                            StlFileWriter.writeSTLToOutputStream(coverlay.getExportCoords(), null, null, disLower, coverlay.getTriangleCount());
                        }
                        if(exportCase.isOrthoStudioLaunch()) {
                            exportCase.setOrthoLaunchLowerTeethFile(exportPath);
                        }
                    }
                }
                catch(Exception e){

                }
                finally {
                    // Data streams are closed before the raw file streams so buffered bytes reach
                    // the files first. A failing close is logged, and the remaining closes in this
                    // block are then skipped.
                    try{
                        if(disUpper!=null){
                            disUpper.close();
                        }
                        if(disLower!=null){
                            disLower.close();
                        }
                        if(baisUpper!=null){
                            baisUpper.close();
                        }
                        if(baisLower!=null){
                            baisLower.close();
                        }
                    }
                    catch(Exception exc){
                        RxLogWriter.LOG.error(exc);
                    }
                }
            }
            else{
                for(CSurfaceOverlay coverlay: teeth){
                    fileNumber = coverlay.getSurfaceOverlay().getModel(); //for fdi tooth labels in tooth segmentation
                    stlName = name;

                    // An already united model keeps its label as the whole file name, so UNITED
                    // UPPER TEETH becomes "UNITED UPPER TEETH.stl" unless the conversion below
                    // changes it. Other teeth get the name and TOOTH prefix before their label.
                    if(fileNumber.equals("UNITED UPPER TEETH") || fileNumber.equals("UNITED LOWER TEETH")){
                        stlName = "";
                    }
                    else{
                        if(stlName==null){
                            stlName = ExportCase.TOOTH + "_";
                        }
                        else{
                            stlName = name + "_" + ExportCase.TOOTH + "_";
                        }
                    }
                    // The label is converted with ToothMask.convertPermanentToothLabel only when
                    // this setting reads 1; otherwise the model label is used unchanged.
                    int toothSystem = RxSettings.getGN(100, 0);
                    if(toothSystem== 1){
                        fileNumber = ToothMask.convertPermanentToothLabel(fileNumber, 0);
                    }
                    exportName = stlName + fileNumber + ".stl";

                    overlay = new SurfaceOverlay(coverlay.getSurfaceOverlay()); //create copy with CSurfaceOverlay wrapped SurfaceOverlay
                    overlayAttribs = copyOverlayAttribs(coverlay); //store attributes

                    // Every overlay here is a segmented tooth, so this test never resets the
                    // rotation and the copy keeps its original angle.
                    if(!coverlay.isSegmentedTooth()){
                        overlay.setRotation(0); //set rotation angle to 0
                    }
                    if(isViewer){
                        overlayHash.add(overlay);
                        if(!overlayAttribs.isEmpty()){
                            surfaceOverlayAttribs.put(overlay, overlayAttribs);
                        }
                    }
                    else{
                        //if incremental update is disabled, always rewrite indices and vertices
                        if(!exportCase.isIncrementialUpdateEnabled()){
                            overlay.setIndicesFile(null);
                            overlay.setVerticesFile(null);
                        }
                        exportPath = exportSurfaceOverlaySTL(exportCase, coverlay, exportName, folderPath, overlay, overlayAttribs, converted);
                        if(exportPath!=null){ //export was successful
                            File exportFile = new File(exportPath);
                            overlay.setOriginalFile(exportFile.getName()); //remember the export name to eventually map attributes

                            overlayHash.add(overlay); //store the exported overlay
                            if(!overlayAttribs.isEmpty()){ //if there are attributes
                                surfaceOverlayAttribs.put(overlay, overlayAttribs); //store them
                            }
                        }
                    }
                    // As for IO scans, matrices are taken from the source overlay and keyed by its
                    // copy, in viewer mode as well.
                    if(exportCase.includeMeshOrientationAsMatrix()){
                        LinkedList<RxMatrix4d> matrices = coverlay.getRxMatrices();
                        if(matrices!=null && !matrices.isEmpty()){
                            surfaceOverlayMatrices.put(overlay, matrices);
                        }
                    }
                }
            }
        }

        if(exportCase.includeToothNav() && !toothNavigationInfo.isEmpty()){
            //create name for export file
            String toothNumber;
            // The file name uses the overlay's model as tooth number: name "case" and model "36"
            // give "case_" plus TOOTH_NAV plus "_36.stl". The counter is not part of the name, so
            // two overlays with the same model get the same file name. Rotation is kept and
            // geometry file references are never cleared in this group.
            for(CSurfaceOverlay coverlay: toothNavigationInfo){
                stlName = name;
                toothNumber = coverlay.getModel();
                if(stlName==null){
                    stlName = ExportCase.TOOTH_NAV + "_" + toothNumber;
                }
                else{
                    stlName = name + "_" + ExportCase.TOOTH_NAV + "_" + toothNumber;
                }
                fileNumber = stlCnt+"";
                exportName = stlName + ".stl";

                overlay = new SurfaceOverlay(coverlay.getSurfaceOverlay());
                overlayAttribs = copyOverlayAttribs(coverlay);

                if(isViewer){
                    overlayHash.add(overlay);
                    if(!overlayAttribs.isEmpty()){
                        surfaceOverlayAttribs.put(overlay, overlayAttribs);
                    }
                }
                else{
                    exportPath = exportSurfaceOverlaySTL(exportCase, coverlay, exportName, folderPath, overlay, overlayAttribs, converted);
                    if(exportPath!=null){ //export was successful
                        File exportFile = new File(exportPath);
                        overlay.setOriginalFile(exportFile.getName()); //remember the export name to eventually map attributes

                        overlayHash.add(overlay); //store the exported overlay
                        if(!overlayAttribs.isEmpty()){ //if there are attributes
                            surfaceOverlayAttribs.put(overlay, overlayAttribs); //store them
                        }
                    }
                }
                stlCnt++;
            }
        }

        // With a null content, the collected copies, matrices and attributes go nowhere, and only
        // converted reaches the caller.
        if(content!=null){
            content.setCSurfaceOverlays(overlayHash);
            content.setSurfaceOverlayMatrices(surfaceOverlayMatrices);
            content.setSurfaceOverlayAttribs(surfaceOverlayAttribs);
        }
        return converted;
    }
}
