/*
 * Declares the actions a caller can take on implants, abutments, sleeves and surface overlays:
 * choosing library items for placement, swapping the current item for another library item,
 * editing or deleting library entries, and updating or moving the placed one. Callers learn of
 * model changes through listeners registered with addModelChangeListener.
 */
package belsatec.implant;

import java.util.Vector;

import javax.vecmath.Matrix4d;

import belsatec.tools.DatabaseController;

import sellemex.tools.IVoxelSource;
import sellemex.types.CAbutmentLib;
import sellemex.types.CImplantLib;
import sellemex.types.CSleeve;
import sellemex.types.CSleeveLib;
import sellemex.melmetra.Abutment;
import sellemex.melmetra.Implant;
import sellemex.melmetra.SurfaceOverlay;

public interface IImplantActionController {

    DatabaseController getDatabaseController();

    void addModelChangeListener(ModelChangeListener ml);

    /**
     * The tooth number travels with the chosen implant and sleeve; ImplantActionController keeps
     * all three on its library as the current choice.
     */
    void setImplantAdding(CImplantLib implantLib, CSleeveLib sleeveLib, int toothNumber);
    void setAbutmentAdding(CAbutmentLib abutmentLib);
    void addAbutment(CAbutmentLib abutmentLib);
    void addAbutment(Abutment abutment, IVoxelSource source);
    
    // Add all implants from list
    void addAllImplants(Vector<CImplantLib> implants);
    void addAllAbutments(Vector<CAbutmentLib> abutments);

    void setDefaultImplant(CImplantLib implant);

    void matchCurrentImplant(CImplantLib newImplant, CSleeveLib newSleeve, int toothNumber);
    void matchCurrentAbutment(CAbutmentLib newAbutment);
    void matchCurrentAbutment(Abutment newAbutment);
    
    /**
     * Callers must handle Exception; ImplantActionController puts a library implant of type 6 in
     * the fixation pin list rather than the implant list.
     */
    void addLibraryImplant(CImplantLib implant) throws Exception;

    void storeImplantLibraryChanges();

    void setLibraryImplantFavorite(CImplantLib implant, boolean bSelected);

    void setLibraryImplantsFavorite(String manufacturer, String productLine, boolean bSelected, boolean isOsseoimplants);

    void updateLibraryAbutment(CAbutmentLib implant) throws Exception;

    void deleteLibraryImplant(CImplantLib implant) throws Exception;

    void deleteLibraryAbutment(CAbutmentLib abutment) throws Exception;

    /**
     * The bulk deletes pick library entries by manufacturer and product line together rather than
     * by a single object.
     */
    void deleteLibraryImplants(String manufacturer, String productLine) throws Exception;

    void deleteLibraryAbutments(String manufacturer, String productLine) throws Exception;

    void updateCurrentImplant(Implant implant);
    void updateCurrentAbutment(Abutment abutment);
    void updateCurrentImplant(Implant implant, Abutment abutment, CSleeve sleeve);

    void updateCurrentSurfaceOverlay(SurfaceOverlay surfaceOverlay);

    void axisRotateImplant(double degrees, boolean roll);
    
    void deleteAbutmentOfCurrentImplant();
    void deleteSleeveOfCurrentImplant();
    
    IVoxelSource getAbutmentVoxelSource();

    void removeMovementMatrix();

    void updateMovementMatrix(Matrix4d transform, boolean roll);

    void moveSurfaceOverlayAroundCenter(Matrix4d translation);
}
