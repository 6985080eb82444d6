/*
 * Groups the jaw-tracking data into one object that callers reach through a single reference: the
 * segmentation controller passed in, plus marker, annotation and record sub-containers that it
 * builds itself. Almost every method forwards unchanged to one of these, grouped by area.
 * Measurement loading and adding are the exceptions: they join two collaborators by pulling the
 * upper and lower jaw overlays from the segmentation controller at call time. reloadAll refreshes
 * all four parts at once, while reload and finishTrackingBallSegmentationMode refresh only the
 * markers.
 */
package torrotor.jawtracking;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Vector;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import torrotor.module.ImageController;
import torrotor.renderer.RxBranchGroup;
import torrotor.segmentation.JawSegmentationController;
import torrotor.ui.FadingInfoDialog;
import torrotor.ui.Markers2D;

import sellemex.types.CAnnotation;
import sellemex.types.Record;
import sellemex.types.TimePOI;

/**
 * Basically a container class for Jaw Tracking related persistence objects of Jaw Tracking
 */
public class JawTrackingContainer{

	/**
	 * Supplied by the caller rather than created here, so it may be shared with other users of the
	 * same segmentation controller; it is the only source of the jaw overlays and meshes this
	 * container uses.
	 */
	private JawSegmentationController segmentationController_ ;
	private JawTrackingMarkersContainer markersContainer_;
	private JawTrackingAnnotationContainer annotationContainer_;
	private JawTrackingRecordsContainer recordsContainer_;
	
	public JawTrackingContainer(final ImageController imageController,
			final JawSegmentationController segmentationController){	
		segmentationController_ = segmentationController ;
		// All three sub-containers are built from the same image controller and are assigned only
		// here, so every later call reaches the same instances.
		markersContainer_ = new JawTrackingMarkersContainer(imageController);
		annotationContainer_ = new JawTrackingAnnotationContainer(imageController);
		recordsContainer_ = new JawTrackingRecordsContainer(imageController);	
	}
	
	/**
	 * Refreshes the segmentation first, then markers, annotations and records; callers that only
	 * need markers can use reload instead.
	 */
	public void reloadAll() {
		segmentationController_.reload();	
		markersContainer_.reload();
		annotationContainer_.reload();	
		recordsContainer_.reload();	
	}
	
	// Marker container methods
	public void initTrackingBallSegmentationMode() {
		markersContainer_.initTrackingBallSegmentationMode();
	}	
	public void finishTrackingBallSegmentationMode() {
		// Finishing the segmentation mode does nothing but reload the marker container, which is
		// the same work reload() performs.
		markersContainer_.reload();
	}	
	public void updateJawSegmentationMeshes() {
		segmentationController_.updateJawSegmentationMeshes();
	}	
	public void reload() {
		markersContainer_.reload();
	}
	public void updateMarkerPoints() {
		// Always passes true to the marker container, so callers of this wrapper cannot choose the
		// other value.
		markersContainer_.updateMarkerPoints(true);
	}		
	public boolean addSphereCenterPoint (Point3d p, final boolean forceAdd,
			final FadingInfoDialog infoDialog) {
		return markersContainer_.addSphereCenterPoint(p, forceAdd, infoDialog);
	}
	public boolean deleteMarkerPoint(Point3d p){
		return markersContainer_.deleteMarkerPoint(p);
	}
	public boolean setMarkerColor(int id, Color color) {
		return markersContainer_.setMarkerColor(id, color);
	}
	public boolean setMarkerVisible(int id, boolean visible) {
		return markersContainer_.setMarkerVisible(id, visible);
	}
	public int getMarkerPointCount() {
		return markersContainer_.getMarkerPointCount();		
	}
	public boolean doIHaveEnoughBalls() {
		return markersContainer_.doIHaveEnoughBalls();
	}	
	public CAnnotation getUpperMarkersAnnotation() {
		return markersContainer_.getUpperMarkersAnnotation();
	}	
	public CAnnotation getLowerMarkersAnnotation() {
		return markersContainer_.getLowerMarkersAnnotation();
	}	
	public RxBranchGroup getUpperMarkerBranch() {
		return markersContainer_.getUpperMarkerBranch();		
	}	
	public RxBranchGroup getLowerMarkerBranch() {
		return markersContainer_.getLowerMarkerBranch();		
	}	
	public ArrayList<Point3d> getUpperTrackingCenterPointsInMM() {
		return markersContainer_.getUpperTrackingCenterPointsInMM();		
	}
	public ArrayList<Point3d> getLowerTrackingCenterPointsInMM() {
		return markersContainer_.getLowerTrackingCenterPointsInMM();		
	}	
	public Markers2D getUpperTrackingCenterPointsInVoxels() {
		return markersContainer_.getUpperTrackingCenterPointsInVoxels();		
	}
	public Markers2D getLowerTrackingCenterPointsInVoxels() {
		return markersContainer_.getLowerTrackingCenterPointsInVoxels();		
	}
	
	//Measurement container methods
	public ArrayList<SurfaceMeasurement> loadMeasurements() {
		// The overlays are read from the segmentation controller at call time, so measurements
		// load against whatever jaw overlays are current, which may change after reloadAll.
		return annotationContainer_.loadMeasurements(segmentationController_.getUpperJawOverlay(),
				segmentationController_.getLowerJawOverlay());
	}	
	public void addMeasurement(SurfaceMeasurement meas) {
		// Uses the same freshly read upper and lower overlays as loadMeasurements, so a
		// measurement added here is bound to the current segmentation.
		annotationContainer_.addMeasurement(meas,
				segmentationController_.getUpperJawOverlay(), segmentationController_.getLowerJawOverlay());
	}	
	public boolean deleteMeasurements(Vector<Integer> ids) {
		return annotationContainer_.deleteMeasurements(ids);
	}
	public boolean deleteAllMeasurements() {
		return annotationContainer_.deleteAllMeasurements();
	}	
	public ArrayList<SurfaceMeasurement> getMeasurements() {
		return annotationContainer_.getMeasurements();
	}		
	public boolean hasMeasurements() {
		return annotationContainer_.hasMeasurements();
	}		
	public String generateMeasurementName(int measType) {
		return annotationContainer_.generateMeasurementName(measType);				
	}	
	
	//Recording container methods
	public void loadRecords(){
		recordsContainer_.loadRecords();
	}			
	public void addRecord(Record record) {
		recordsContainer_.addRecord(record);
	}	
	public void addRecords(ArrayList<Record> records) {
		recordsContainer_.addRecords(records);
	}	
	public ArrayList<Record> getRecords() {
		return recordsContainer_.getRecords();
	}	
	public boolean hasRecords() {
		return recordsContainer_.hasRecords();
	}
	public void deleteRecordStubs(){
		recordsContainer_.deleteRecordStubs();	
	}	
	public boolean	deleteRecords(Vector<Record> records){
		return recordsContainer_.deleteRecords(records);
	}	
	public TimePOI	addTimePOI_To(Record rec, double timePoint){
		return recordsContainer_.addTimePOI_To(rec,timePoint);	
	}
	public boolean	deleteTimePOIs(Vector<TimePOI> tp){		
		return recordsContainer_.deleteTimePOIs(tp);		
	}
	public void setCalibrationMatrixToRecords(Matrix4d m){
		// Only the records container receives the matrix; JawTrackingController keeps its own copy
		// as well.
		recordsContainer_.setCalibrationMatrixToRecords(m);
	}	
}
