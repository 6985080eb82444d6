/*
 * Tracks the surface-measurement annotations shown in jaw tracking, next to the ImageController
 * that owns them. loadMeasurements must run first: it creates m_SurfaceAnnotations, which
 * addMeasurement appends to and which both delete methods require, while reload and delete set it
 * back to null. m_Measurements holds the SurfaceMeasurement wrappers used for naming and deletion,
 * and m_SurfaceAnnotations holds their raw CAnnotation objects. Deletion marks annotations with
 * setDeleted and drops them from these lists rather than removing them from the controller.
 */
package torrotor.jawtracking;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Vector;

import torrotor.module.ImageController;
import torrotor.res.ResImg3D;

import ralradex.tools.RxLogWriter;

import sellemex.types.CAnnotation;
import sellemex.types.CSurfaceOverlay;
import sellemex.melmetra.AnnotationVertex;

/**
 * Container for all modified annotations of surface measurements.
 * 
 */
public class JawTrackingAnnotationContainer {

  /**
   * Image controller that holds the annotations.
   */
  private ImageController        m_ImageController;

  /**
   * Current loaded Surface annotations.
   * Points to the annotations in the ImageController.
   */
  private ArrayList<CAnnotation> m_SurfaceAnnotations;

  /**
   * List of SurfaceMeasurement objects that contain all attributes for each
   * measurement and its anchor (AnnotationVertices) both for upper and
   * lower jaw CSurfaceOverlays.
   */
  private ArrayList<SurfaceMeasurement> m_Measurements = new ArrayList<SurfaceMeasurement>();



  /**
   * @param imageController
   */
  public JawTrackingAnnotationContainer(ImageController imageController) {
    m_ImageController = imageController;
  }



  /**
   * Forces reloading of annotations from {@link ImageController}.
   */
  public void reload() {
    // Until loadMeasurements runs again, both delete methods return false.
    m_SurfaceAnnotations = null;
    m_Measurements = new ArrayList<SurfaceMeasurement>();
  }



  /**
   * Mark all annotations as deleted.
   */
  public void delete() {
    // Every loaded annotation is marked, but m_Measurements is left as it is.
    if (m_SurfaceAnnotations != null) {
      for (CAnnotation anno : m_SurfaceAnnotations) {
        anno.setDeleted();
      }
    }
    m_SurfaceAnnotations = null;
  }



  /**
   * Generate a new name for a surface measurement.
   * Since the user can delete measurements, each new number is generated
   * uniquely based on the names already assigned to the measurements - described
   * in {@link #searchNextUnusedMeasurementIndex(int, String)}.
   * 
   * @param measType
   * @return Unique measurement name.
   */
  public String generateMeasurementName(int measType) {
    String name = "";
    String preFix = "";
    int index = 1;
    // Types 61, 62 and 63 pick their prefixes; any other type gets an empty prefix, so the name is
    // a bare number.
    if (measType == 61) {
      preFix = ResImg3D.L_POINT_PREFIX + " ";
    }
    else if (measType == 62) {
      preFix = ResImg3D.L_LENGTH_PREFIX + " ";
    }
    else if (measType == 63) {
      preFix = ResImg3D.L_ANGLE_PREFIX + " ";
    }

    if (m_Measurements != null) {
      index = searchNextUnusedMeasurementIndex(measType, preFix);
    }

    name = preFix + index;
    return name;
  }



  /**
   * Search for a next viable unused index for a final measurement object name.
   * For example, if measurements with the given prefix have numbers 1 and 3
   * assigned, number 2 is returned.
   * 
   * @param measurementType
   * @param preFix
   * @return Next viable unused measurement name index.
   */
  private int searchNextUnusedMeasurementIndex(int measurementType, String preFix) {
    // Each collision raises the index and restarts the scan over all measurements. Example: with
    // "Point 1" and "Point 3" taken, index 1 collides and becomes 2, and a full pass finds no
    // match for 2, so 2 is returned.
    int index = 1;
    boolean newIndexFound = false;

    // Increase the index until no measurement has the resulting name
    do {
      boolean alreadyExists = false;
      String name = preFix + index;

      for (SurfaceMeasurement meas : m_Measurements) {
        // Names are compared across all measurement types; only the prefix keeps the types apart.
        if (meas.getCAnnotation().getText().equals(name)) {
          alreadyExists = true;
          index++;
          break;
        }
      }
      if (!alreadyExists) {
        newIndexFound = true;
      }
    }
    while (!newIndexFound);

    return index;
  }



  /**
   * Delete the given measurements in JawTracking.
   * The annotations of the matching measurements are marked as deleted and the
   * measurements are removed from the list.
   * 
   * @param ids List of annotation number IDs of surface annotations that should
   *          be marked as to-be-deleted.
   * @return Indicates if any measurement was deleted.
   */
  public boolean deleteMeasurements(Vector<Integer> ids) {
    if (m_SurfaceAnnotations == null) {
      return false;
    }

    boolean found = false;
    // The loop walks a copy because removing from m_Measurements while iterating over it would
    // throw ConcurrentModificationException.
    ArrayList<SurfaceMeasurement> measurements = new ArrayList<SurfaceMeasurement>(m_Measurements);

    for (Integer ID : ids) {
      for (SurfaceMeasurement meas : measurements) {
        // ID is unboxed for the comparison. A duplicate ID only marks the same annotation again,
        // because the copy still holds it and the second remove finds nothing.
        if (meas.getCAnnotation().getAnnotationNumber() == ID) {
          meas.getCAnnotation().setDeleted();
          m_Measurements.remove(meas);
          found = true;
        }
      }
    }

    return found;
  }



  /**
   * Delete all measurements in JawTracking.
   * Marks the measurement annotations as deleted and removes the measurements
   * (SurfaceMeasurement objects) from the list.
   * 
   * @return Indicates if the deleting was performed.
   */
  public boolean deleteAllMeasurements() {
    // An empty measurement list returns false, yet the annotation list is still cleared.
    if (m_SurfaceAnnotations == null || m_Measurements == null) {
      return false;
    }

    boolean found = false;
    for (SurfaceMeasurement meas : m_Measurements) {
      meas.getCAnnotation().setDeleted();
      found = true;
    }
    m_Measurements.clear();
    // The list is cleared rather than set to null, so addMeasurement still works afterwards.
    m_SurfaceAnnotations.clear();

    return found;
  }



  /**
   * Adds a new JawTracking SurfaceMeasurement (annotation plus attributes) to container.
   * Both the corresponding upper jaw and lower jaw CSurfaceOverlays are linked
   * with the measurement's vertices.
   * 
   * @param meas
   * @param upperCSurfaceOverlay
   * @param lowerCSurfaceOverlay
   */
  public void addMeasurement(SurfaceMeasurement meas,
      CSurfaceOverlay upperCSurfaceOverlay,
      CSurfaceOverlay lowerCSurfaceOverlay) {
    if (m_Measurements == null) {
      m_Measurements = new ArrayList<SurfaceMeasurement>();
    }

    // Add the annotation to image controller annotations
    m_ImageController.addAnnotation(meas.getCAnnotation());

    // Add linkage to CSurfaceOverlays
    for (AnnotationVertex vertex : meas.getUpperJawVertices()) {
      // Each vertex is linked to the overlay of its own jaw, so those overlays can reach the
      // measurement's anchors.
      upperCSurfaceOverlay.addLinkedAnnoationVertex(vertex);
    }
    for (AnnotationVertex vertex : meas.getLowerJawVertices()) {
      lowerCSurfaceOverlay.addLinkedAnnoationVertex(vertex);
    }
    // Relies on loadMeasurements having created the list.
    m_SurfaceAnnotations.add(meas.getCAnnotation());
    m_Measurements.add(meas);
  }



  /**
   * @return List of all loaded JawTracking measurement (annotation) objects.
   */
  public ArrayList<SurfaceMeasurement> getMeasurements() {
    return m_Measurements;
  }



  /**
   * @return Indicates if any JawTracking measurements (annotations) are loaded.
   */
  public boolean hasMeasurements() {
    if (m_Measurements.isEmpty()) {
      return false;
    }
    return true;
  }



  /**
   * Load JawTracking measurement annotations from ImageController.
   * Only annotations marked as surface measurements with status 1 are loaded.
   * If either overlay is missing, an empty list is returned.
   * 
   * @param upperCSurfaceOverlay
   * @param lowerCSurfaceOverlay
   * @return The loaded measurements, or null if loading failed.
   */
  public ArrayList<SurfaceMeasurement> loadMeasurements(CSurfaceOverlay upperCSurfaceOverlay,
      CSurfaceOverlay lowerCSurfaceOverlay) {
    // Clear the measurement array
    m_Measurements = new ArrayList<SurfaceMeasurement>();
    // Clear the new measurement array
    m_SurfaceAnnotations = new ArrayList<CAnnotation>();

    // Leaves the container in a loaded but empty state, so adding and deleting still work.
    if (upperCSurfaceOverlay == null || lowerCSurfaceOverlay == null) {
      return m_Measurements;
    }

    LinkedList<CAnnotation> cannotations = m_ImageController.getCAnnotations();
    int upperId = upperCSurfaceOverlay.getId();
    int lowerId = lowerCSurfaceOverlay.getId();
    try {
      for (CAnnotation canno : cannotations) {
        // Only status 1 annotations that are marked as surface measurements are taken over; every
        // other annotation stays only in the controller.
        if (canno.isSurfaceMeasurement() && canno.getStatus() == 1) {
          // Control over loaded measurements (annotations)
          m_SurfaceAnnotations.add(canno);
          // These are the new measurements that will be displayed
          m_Measurements.add(new SurfaceMeasurement(canno, upperId, lowerId));
        }
      }
    }
    catch (Exception ex) {
      RxLogWriter.LOG.error(ex);
      RxLogWriter.LOG.info("JTPersistance() - Failed to load surface annotations " +
          " - " + ex.getMessage(), Boolean.TRUE);
      // The lists keep whatever was added before the failure, even though the caller gets null.
      return null;
    }
    return m_Measurements;
  }
}
