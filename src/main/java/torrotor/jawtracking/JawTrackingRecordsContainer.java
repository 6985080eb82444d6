/*
 * Holds a lazily loaded list of jaw tracking records taken from an ImageController and applies
 * edits to it. loadRecords fetches the list, and reload discards it so it can be fetched again.
 * Until loadRecords runs the list is null: the getter and the null-checking methods then return
 * null or false, while addRecord, addRecords and deleteRecordStubs need the list loaded. Adding
 * records or setting a calibration matrix notifies the controller through
 * updateJawTrackingRecords; the delete and time POI methods only change the records and report
 * whether anything changed.
 */
package torrotor.jawtracking;

import java.util.ArrayList;
import java.util.Vector;

import javax.vecmath.Matrix4d;

import torrotor.module.ImageController;

import sellemex.types.Record;
import sellemex.types.TimePOI;

/**
 * This class lets you access and modify a collection of Jaw tracking Records.
 *
 */
public class JawTrackingRecordsContainer
{
  /**
   * Null until loadRecords runs and again after reload. getRecords returns this same list, so
   * edits made by callers change it directly.
   */
  private ArrayList<Record> m_Records;
  private ImageController m_ImageController;

  public JawTrackingRecordsContainer( ImageController imageController )
  {
    m_ImageController = imageController;
  }

  /**
   * Clears the current records so that they have to be loaded again.
   */
  public void reload()
  {
    m_Records = null;
  }

  /**
   * Loads list of records through m_ImageController.
   */
  public void loadRecords()
  {
    m_Records = m_ImageController.getJawTrackingRecords();
  }

  /**
   * Get the current set of records.
   */
  public ArrayList<Record> getRecords()
  {
    return m_Records;
  }

  /**
   * Add a single record to the current set.
   */
  public void addRecord(Record rec)
  {
    m_Records.add(rec);
    m_ImageController.updateJawTrackingRecords();
  }

  /**
   * Add a collection of records to the current set.
   */
  public void addRecords(ArrayList<Record> recs) {
    // A null or empty collection is ignored, and the controller is not notified.
    if ((recs != null) && (!recs.isEmpty())) {
      m_Records.addAll(recs);
      m_ImageController.updateJawTrackingRecords();
    }
  }

  /**
   * This is a convenience method for setting the same calibration matrix to all current records.
   */
  public void setCalibrationMatrixToRecords(Matrix4d m)
  {
    if (m_Records != null) {
      for (Record r: m_Records) {
        r.setCalibrationMatrix(m);
      }
    }
    // The controller is notified even when no records are loaded.
    m_ImageController.updateJawTrackingRecords();
  }

  /**
   * Convenience method for deleting a bunch of records.
   * @param records A vector of records to be deleted
   * @return If there was any change
   */
  public boolean deleteRecords(Vector<Record> records) {
    if ((m_Records != null) && (records != null)) {
      boolean found = false;
      for (Record rec: records) {
        // Each entry removes one matching occurrence. The result is true if any entry matched.
        if (m_Records.contains(rec)) {
          m_Records.remove(rec);
          found = true;
        }
      }
      return found;
    }
    return false;
  }

  /**
   * Deletes all stub records from the current set of records.
   * @see Record#isStub
   */
  public void deleteRecordStubs() {
    // Stubs are gathered first and removed afterwards, because removing from m_Records while
    // iterating it would throw ConcurrentModificationException.
    Vector<Record> stubs = new Vector<Record>();
    for (Record rec: m_Records) {
      if (rec.isStub()) {
        stubs.add(rec);
      }
    }
    deleteRecords(stubs);
  }

  /**
   * Checks if we have records.
   */
  public boolean hasRecords() {
    if ((m_Records != null) && (m_Records.size() > 0)) {
      return true;
    }
    return false;
  }

  /**
   * Add time POI to record.
   * @param rec The record, to which the POI is added.
   * @param timePoint The timepoint of the POI
   * @return The new POI, or null if the record is not in the current set
   */
  public TimePOI addTimePOI_To(Record rec, double timePoint) {
    if (rec == null) return null;
    TimePOI newTimePOI = null;
    if (getRecords() != null) {
      // Only records in the loaded set get a POI; for any other record the result stays null.
      if (getRecords().contains(rec)) {
        newTimePOI = rec.createAndAddTimePOI(timePoint);
      }
    }
    return newTimePOI;
  }

  /**
   * Delete a collection of Time POIs from all records.
   * @param timePOIs  The Time POIs to delete
   * @return If we deleted something
   */
  public boolean deleteTimePOIs(Vector<TimePOI> timePOIs) {
    boolean needToUpdate = false;
    if ((timePOIs != null) && (getRecords() != null)) {


      // Every record is checked against every POI, so a POI held by several records is removed
      // from each of them.
      for (Record rec: getRecords()) {
        for (TimePOI timePOI: timePOIs) {
          if (rec.getTimePOIs().contains(timePOI)) {
            rec.deleteTimePOI(timePOI);
            needToUpdate = true;
          }
        }
      }
    }
    return needToUpdate;
  }
}
