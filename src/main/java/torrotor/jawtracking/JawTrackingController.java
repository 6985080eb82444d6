/*
 * Drives jaw tracking and acts as the model that views listen to: each change to markers, records
 * or measurements is forwarded to a JawTrackingContainer and then announced with
 * fireModelChangeEvent, each data area firing its own code (15 for markers, 25 for records, 26 for
 * measurements). setJawTrackingContainer must be called before any method that touches the
 * container, since nothing here creates one. Tracking follows a fixed order: initializeTracking
 * creates the algorithm object once and reports a status code, startTracking starts capture and
 * sets the in-progress flag, updateBalls passes marker centers to the algorithm, and stopTracking
 * ends capture. The algorithm kind is fixed when the object is constructed.
 */
package torrotor.jawtracking;

import java.awt.Color;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Vector;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import norrevia.NorreVia;

import torrotor.module.ImageController;
import torrotor.panoramic.OverlayPlanModel;
import torrotor.renderer.RxBranchGroup;
import torrotor.ui.FadingInfoDialog;
import torrotor.ui.Markers2D;

import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;

import sellemex.types.CAnnotation;
import sellemex.types.Record;
import sellemex.types.TimePOI;

import solmetra.types.CPatient;

/**
 * The controller and model class for the jaw tracking process. The actual tracking algorithm
 * is hidden behind the {@link IJawTrackingAlgorithm} interface. Marker centers, measurements,
 * records and time points are accessed through the {@link JawTrackingContainer} persistence object.
 */
public class JawTrackingController extends OverlayPlanModel{
	
	/**
	 * Stays null until initializeTracking succeeds; after that it is kept, so later
	 * initializeTracking calls return 0 at once and startTracking, updateBalls and stopTracking
	 * operate on this object.
	 */
	IJawTrackingAlgorithm m_jawTrackingAlgorithm = null;
	
	enum JawTrackingAlgorithmType { JT_ALGORITHM_PROMAX, 
		JT_ALGORITHM_PMII };
		/**
		 * Chosen once, when the object is built: if the integer local setting 3114 is positive the
		 * PMII adapter is used, otherwise the socket-connected JNA wrapper. A change to the
		 * setting affects only controllers created after it.
		 */
		JawTrackingAlgorithmType m_JawTrackingAlgorithmType =
				CLocalSettings.getIntVal(3114) >0 ?
						JawTrackingAlgorithmType.JT_ALGORITHM_PMII : JawTrackingAlgorithmType.JT_ALGORITHM_PROMAX;


	/**
	 * Null until set explicitly or until loadRecords finds at least one record; loadRecords resets
	 * it, so a reload can clear a matrix that was set earlier.
	 */
	private Matrix4d m_CalibrationMatrix;
	private boolean m_simulatedTracking = RxProperties.getBoolProperty(
			RxProperties.KEY_B_SIMULATED_JAW_TRACKING);
	private ImageController m_ImageController;
	/**
	 * Assigned only through setJawTrackingContainer; until then every method that forwards to it
	 * will fail on a null reference.
	 */
	private JawTrackingContainer m_Persistence;
	/**
	 * Built once and passed to the container with every sphere-add request, so the same dialog
	 * instance is reused for each failed add.
	 */
	private FadingInfoDialog m_InfoDialog;
	/**
	 * True only between a startTracking call whose startCapture succeeded and one of stopTracking,
	 * resetTracking, leaving segmentation mode or an initializeTracking exception.
	 */
	private  boolean m_jawTrackingInProgress;

	/**
	 * Create the controller
	 * @param imageController the base image controller
	 */
	public JawTrackingController(final ImageController imageController) {		
		m_ImageController = imageController;
		m_simulatedTracking = RxProperties.getBoolProperty(
				RxProperties.KEY_B_SIMULATED_JAW_TRACKING);

			  m_jawTrackingInProgress =  false  ; 

		// The dialog is tied to the image controller's frame.
		m_InfoDialog = new FadingInfoDialog( imageController.getFrame(),
				"Tracking sphere adding", "<html>Failed to locate marker center point or"
						+ " point already selected." );
	
	}
	
	/**
	 * Set the persistence object
	 * @param jawTrackingContainer the persistence object
	 */

	public void setJawTrackingContainer(final JawTrackingContainer jawTrackingContainer) {
		m_Persistence = jawTrackingContainer;
	}

	/**
	 * Return the persistence container for jaw tracking
	 * @return Object holding all the persistence objects
	 */
	public JawTrackingContainer getJTContainer(){
		return this.m_Persistence;
	}

	/**
	 * Enter or leave the tracking ball segmentation mode
	 * @param mode the new segmentation mode
	 */
	public void setTrackingBallSegmentationMode(final boolean mode){		
		// Both branches end by firing the marker event 15. Leaving the mode updates the marker
		// points, clears the in-progress flag, redraws the current image and reloads the markers,
		// in that order. The algorithm's capture is not stopped here.
		if (mode) { // enter tracking ball mode
			this.m_Persistence.initTrackingBallSegmentationMode();
			fireModelChangeEvent( 15, null );
		}
		else {
			this.m_Persistence.updateMarkerPoints();
			this.m_jawTrackingInProgress =  false  ; 
			m_ImageController.updateCurrentImage();						
			this.m_Persistence.finishTrackingBallSegmentationMode();
			fireModelChangeEvent( 15, null );				
		}
	}

	/**
	 * Return state of the test mode
	 * @return true if it is the test mode, false otherwise
	 */
	public boolean isSimulatedTracking() {
		return m_simulatedTracking;
	}

	/**
	 * Initialize the object: load records, measurements and segmentation meshes and notify the views
	 */
	public void initialize() {
		// Records are loaded through the private loadRecords so that the calibration matrix is
		// taken from them. The three events (26, 25, 15) are fired only after all three data sets
		// are loaded.
		loadRecords();
		this.m_Persistence.loadMeasurements();
		this.m_Persistence.updateJawSegmentationMeshes();

		this.fireModelChangeEvent( 26 );
		this.fireModelChangeEvent( 25 );
		this.fireModelChangeEvent( 15 );
	}

	/**
	 * Return the calibration matrix
	 * @return the calibration matrix
	 */
	public Matrix4d getCalibrationMatrix() {
		return m_CalibrationMatrix;
	}

	public void setCalibrationMatrix ( Matrix4d m ) {
		m_CalibrationMatrix = m ;
		// The matrix is kept here and also pushed into every record held by the container, so both
		// copies point to the same Matrix4d.
		this.m_Persistence.setCalibrationMatrixToRecords( m);
	}

	/**
	 * Reload all recording, marker and annotation data of the jaw tracking
	 */
	public void resetData() {
		// Unlike initialize, this first reloads every part of the container. Each area's event is
		// fired as soon as that area is refreshed, so listeners for markers can run before records
		// and measurements are reloaded.
		this.m_Persistence.reloadAll();
		this.fireModelChangeEvent( 15 );
		this.loadRecords();
		this.fireModelChangeEvent( 25 );
		this.m_Persistence.loadMeasurements();
		this.fireModelChangeEvent( 26 );	
	}

	/**
	 * Fire model changes of recording, landmark and annotation data to the view
	 */
	public void fireModelChanges() {
		// Fires the same three events as initialize but reloads nothing.
		this.fireModelChangeEvent( 15 );
		this.fireModelChangeEvent( 25 );
		this.fireModelChangeEvent( 26 );
	}

	/**
	 * Prepare the tracking algorithm so that tracking can be started
	 * @param currentPatient the current patient
	 * @return status code, 0 if the tracking algorithm is ready
	 */
	int initializeTracking(CPatient currentPatient){		
		
		// Status 8 is returned before any algorithm exists, so too few segmented balls stops
		// initialization even when an algorithm could be built.
		if(!doIHaveEnoughBalls()) {
			return 8;
		}
		
		// Once an algorithm exists it is reused whatever the current settings are; a failed
		// attempt leaves the field null, so the next call tries again from the start.
		if(this.m_jawTrackingAlgorithm != null) {
			return 0;
		}
		
	
		if(m_JawTrackingAlgorithmType == JawTrackingAlgorithmType.JT_ALGORITHM_PMII) {
			// The PMII path needs only the patient and makes no network checks, so it always
			// reports 0.
			this.m_jawTrackingAlgorithm = new
					JawTrackingPMIIAlgorithmAdapter(currentPatient);
			return 0;
		}else {
			try{
				// Tracker host and port from the local settings
				final String host = CLocalSettings.getStringVal(1, true);
				final int port = CLocalSettings.getIntVal(1);						
				// Status 100 means no tracker host is configured, so no connection is attempted.
				if( host == null || host.length() == 0)
					return 100;
				// Try connecting to the tracker with a socket connection and by reading the camera config
				RxLogWriter.LOG.debug("Testing connection to " + host + ":" + port);
				// testConnection returns null on success, so any non-null message maps to status
				// 101.
				final String err = testConnection(host, port);
				RxLogWriter.LOG.debug(err);
				if(err != null) {
					RxLogWriter.LOG.debug("Connection attempt to " + host + ":" + port + " failed ");
					return 101;
				}

				RxLogWriter.LOG.debug("Connection OK to address " + host + ":" + port);
				final NorreVia norreVia = new NorreVia(null, host, port);
				String cameraCalibrationInXML = new String("");
				// Read camera calibration and create the tracking system object
				final byte[] cameraCalibrationInXMLByteArray= norreVia.readOpticalCameraHeadCalFile();

				// Status 102: the tracker did not return calibration data.
				if(cameraCalibrationInXMLByteArray == null){
					return 102;
				}
				else{
					try {
						// The calibration bytes are decoded as UTF-8 into XML text; a decoding
						// failure gives status 3.
						cameraCalibrationInXML = new String (cameraCalibrationInXMLByteArray,"UTF-8");
					} catch (Exception e){
						return 3;
					}
					try {
						// Throwable is caught, not only Exception, so Errors raised while building
						// the wrapper also map to status 5 instead of escaping.
						this.m_jawTrackingAlgorithm = new JawTrackingJNAWrapper(cameraCalibrationInXML, norreVia);
						return 0;
					}  catch(Throwable e ) {
						return 5;
					}
				}
			}
			catch(Exception e) {
				// Any other exception in this branch, including one from NorreVia, gives status 1
				// and clears the in-progress flag.
				this.m_jawTrackingInProgress =  false;
				return 1;
			}
		}

	}
	/**
	 * Test connection to the 3D tracking system with the given IP
	 * @param ip IP address of the connection
	 * @param port IP port address of the connection
	 * @return String with error message or null if connection works
	 */
	private static String testConnection ( String ip, int port ) {
		// Opens a plain TCP socket, closes it again and maps the outcome to a message: null on
		// success, otherwise a fixed text for unknown host, timeout or no route, or the
		// exception's own message. The socket is always closed in the finally block, and errors
		// while closing are ignored.
		if( ip == null || ip.length() == 0)
			return "Invalid host name";
		String errMsg = null;
		Socket socket = null;
		try {
			socket = new Socket(); // Create a new unconnected socket
			socket.setSoTimeout( 3000 ); // 3 secs timeout to wait server answer
			socket.connect( new InetSocketAddress( ip, port) );
		} catch ( UnknownHostException  ex) {
			errMsg = "Unknown host";			
		} catch ( SocketTimeoutException  ex ) {
			errMsg = "Socket timed out";		
		} catch ( NoRouteToHostException  ex ) {
			errMsg = "No route to host";		
		} catch ( Exception  ex ) {
			// Exceptions without a message still produce a non-null result, so the caller never
			// sees a failure as success.
			errMsg = ex.getMessage();
			if( errMsg == null) errMsg = "Unknown Exception";
		} finally {
			try {
				if( socket != null)
					socket.close();
			} catch (Exception ex) {	}
		}
		return errMsg;
	}

	public void stopTracking() {
		// Works even if tracking was never initialized: without an algorithm only the flag is
		// cleared. The algorithm object itself is kept for the next startTracking.
		if(this.m_jawTrackingAlgorithm != null) {
			this.m_jawTrackingAlgorithm.stopCapture();
		}
		this.m_jawTrackingInProgress =  false  ;
	}

	public IJawTrackingAlgorithm getJawTrackingAlgorithm(){
		return m_jawTrackingAlgorithm;
	}

	public boolean isTracking() {
		return this.m_jawTrackingInProgress;
	}

	/**
	 * Generate moving transformation matrices to see how tracking test works
	 * @param upperJawTransformation a double matrix for upper jaw transformation
	 * @param lowerJawTransformation a double matrix for lower jaw transformation
	 * @return 0 if operating fine
	 */
	public int getDummyTransformations ( final double[] upperJawTransformation, final double[] lowerJawTransformation ) {
		final Matrix4d upperDummy = new Matrix4d();
		final Matrix4d lowerDummy = new Matrix4d();
		upperDummy.setIdentity();
		lowerDummy.setIdentity();

		// t grows at pi per second, so sin(t) repeats every 2 seconds. maxOpen is 2*pi/72, about
		// 0.0873 rad, which is 5 degrees.
		final double t = System.currentTimeMillis() * 0.001 * java.lang.Math.PI * 2.0 * 0.5;
		final double maxOpen = (2.0 * java.lang.Math.PI) / (360 / 5.0);

		// The angles swing around maxOpen. For X the range is maxOpen ± 0.5*maxOpen, about 0.044
		// to 0.131 rad; the Y and Z terms use amplitudes 1.0 and 0.7 and frequencies 2 and 0.5
		// times that of X.
		lowerDummy.rotX(Math.sin( t ) * maxOpen * 0.5  + maxOpen);
		lowerDummy.rotY(Math.sin( t * 2.0 ) * maxOpen * 1.0 + maxOpen);
		lowerDummy.rotZ(Math.sin( t * 0.5 ) * maxOpen * 0.7 + maxOpen);
		// The Z translation is -5 - 5*sin(t), so it moves between -10 and 0 over each 2-second
		// period.
		lowerDummy.setTranslation(new Vector3d( 0, 0, -5.0 - 5.0 * Math.sin( t)));

		// Each matrix is copied row-major: element (i, j) goes to index i*4+j, so both arrays must
		// hold at least 16 doubles. The upper matrix stays identity.
		for( byte j=0; j<4; j++)
			for( byte i=0; i<4; i++) {
				upperJawTransformation[i*4+j] = upperDummy.getElement(i, j);
				lowerJawTransformation[i*4+j] = lowerDummy.getElement(i, j);
			}

		try {
			// The 60 ms sleep limits how fast a caller that polls this in a loop gets new frames.
			// If interrupted, the method logs the exception and still returns 0.
			Thread.sleep( 60);
		} catch (final InterruptedException e) {
			RxLogWriter.LOG.catching(e);
		}
		return 0;
	}

	public JawTrackingAlgorithmType getJawTrackingAlgorithmType() {
		return m_JawTrackingAlgorithmType;
	}

	/**
	 * Start the capture of the tracking algorithm
	 * @return 5 if the tracking algorithm has not been initialized, 0 otherwise
	 */
	public int startTracking() {		
		// Returns 5 when initializeTracking has not yet built an algorithm.
		if( this.m_jawTrackingAlgorithm == null) {
			return 5;
		}
		
		// Returns 0 whether or not capture started; if startCapture returns false the flag stays
		// unchanged, so callers must check isTracking to know whether tracking runs.
		if(this.m_jawTrackingAlgorithm.startCapture()) {
			this.m_jawTrackingInProgress = true;
		}
		return 0;
	}

	/**
	 * Mark the tracking as not being in progress
	 */
	public void resetTracking() {
		// Only clears the flag; unlike stopTracking it does not touch the algorithm's capture.
		this.m_jawTrackingInProgress = false;
	}

	/*
	 * Wrapping of marker methods into the controller class
	 */

	/**
	 * Set the color of a marker 
	 * @param id the marker id
	 * @param color the new marker color. With transparency
	 */
	public void setMarkerColor(final int id, final Color color) {
		// The event fires only when the container reports that something changed, so repeated
		// calls with the same value cause no redraw.
		final boolean needToUpdate = this.m_Persistence.setMarkerColor(id, color);			
		if (needToUpdate)
			this.fireModelChangeEvent(15);							
	}

	public void setMarkerVisible( final int id, final boolean visible ) {
		final boolean needToUpdate = this.m_Persistence.setMarkerVisible( id, visible );
		if (needToUpdate)
			this.fireModelChangeEvent(15);			
	}

	public int getMarkerPointCount () {
		return this.m_Persistence.getMarkerPointCount();
	}

	public CAnnotation getUpperMarkersAnnotation() {
		return this.m_Persistence.getUpperMarkersAnnotation();
	}

	public CAnnotation getLowerMarkersAnnotation() {
		return this.m_Persistence.getLowerMarkersAnnotation();
	}

	public RxBranchGroup getUpperMarkerBranch() {
		return this.m_Persistence.getUpperMarkerBranch();		
	}

	public RxBranchGroup getLowerMarkerBranch() {
		return this.m_Persistence.getLowerMarkerBranch();		
	}	

	/**
	 * Add the center point of a sphere
	 * @param p the center point in millimeters
	 * @return true if the point was added the list of center points, false if the point was not added
	 */
	public boolean addSphereCenterPoint (Point3d p, final boolean forceAdd) {
		// The shared info dialog is passed down so the container can show it when a center cannot
		// be located or is already selected. forceAdd is forwarded unchanged, and event 15 fires
		// only on a successful add.
		boolean returnValue = this.m_Persistence.addSphereCenterPoint(p, forceAdd, m_InfoDialog);
		if (returnValue) {
			this.fireModelChangeEvent(15);								
			return true;
		}else
			return false;
	}

	/**
	 * Try to delete marker point at the given position
	 * @param p point to be deleted
	 */
	public void deleteMarkerPoint(Point3d p){
		final boolean returnValue = this.m_Persistence.deleteMarkerPoint(p);
		if (returnValue)
			this.fireModelChangeEvent(15);
	}	

	/**
	 * Return true if enough marker balls have been segmented
	 * @return true if there are enough marker balls
	 */
	public boolean doIHaveEnoughBalls() {
		return this.m_Persistence.doIHaveEnoughBalls();
	}

	public Markers2D getUpperTrackingCenterPointsInVoxels() {
		return this.m_Persistence.getUpperTrackingCenterPointsInVoxels();		
	}	
	public Markers2D getLowerTrackingCenterPointsInVoxels() {
		return this.m_Persistence.getLowerTrackingCenterPointsInVoxels();		
	}

	/**
	 * Update the ball positions of the jaw tracking algorithm
	 */
	public void updateBalls () {
		// Does nothing if tracking was never initialized or too few balls exist. The upper and
		// lower centers are sent in millimeters, and any Throwable from the algorithm is logged
		// rather than thrown, so callers never see a failure.
		if( this.m_jawTrackingAlgorithm != null && doIHaveEnoughBalls()) {
			try {
				this.m_jawTrackingAlgorithm.setMarkerPositions(this.m_Persistence.getUpperTrackingCenterPointsInMM(),this.m_Persistence.getLowerTrackingCenterPointsInMM());
			} catch(Throwable e) {
				RxLogWriter.LOG.error(e);
			}
		}
	}
	
	/*
	 * ////////////////////////// 
	 * Wrapping of record methods into the controller class
	 * /////////////////////////
	 */

	
	/**
	 * Load the records from the persistence container
	 */
	private void loadRecords() {
		m_Persistence.loadRecords();
		// The matrix is cleared before the records are read, so with no records it ends up null
		// instead of keeping the value from the previous patient or load.
		m_CalibrationMatrix = null;
		// Set Calibration matrix from newest record
		final ArrayList<Record> records = m_Persistence.getRecords();
		if( records != null && records.size() > 0)
			m_CalibrationMatrix = records.get(records.size()-1).getCalibrationMatrix();
	}	
	/**
	 * Add new recording
	 * @param record the recording
	 */
	public void addRecord(Record record) {
		// No check is made here; the records event always fires.
		m_Persistence.addRecord(record);	
		this.fireModelChangeEvent(25);			
	}
	/**
	 * Add new list of records
	 * @param records the recordings
	 */
	public void addRecords(ArrayList<Record> records) {
		m_Persistence.addRecords(records);	
		this.fireModelChangeEvent(25);			
	}
	/**
	 * Save the records through the image controller
	 */
	public void saveRecords(){
		// Saving goes through the image controller, not the container; the records event fires
		// afterwards regardless of the outcome.
		this.m_ImageController.updateJawTrackingRecords();
		this.fireModelChangeEvent(25);								
	}
	/**
	 * Returns a list of records the patient has
	 * @return List of all recordings
	 */
	public ArrayList<Record> getRecords() {
		return m_Persistence.getRecords();
	}
	/**
	 * Returns true of the patient has records
	 * @return true if records exist, else return false 
	 */
	public boolean hasRecords() {
		return m_Persistence.hasRecords();	
	}	 /**
	 * Delete records with stubs.
	 */
	public void deleteRecordStubs() {
		// No model event is fired here, so views show the change only after a later records event.
		m_Persistence.deleteRecordStubs();		
	}	
	/**
	 * Delete given array of records.
	 * @param recs array of records to delete
	 */
	public void deleteRecords(Vector<Record> recs) {
		boolean needToUpdate = m_Persistence.deleteRecords(recs);		
		if (needToUpdate)
			this.fireModelChangeEvent(25);			
	}
	/**
	 * Add a new time point to a record object at the time point given as parameter
	 * @param rec record item that receives the new timepoint
	 * @param timePoint the new time point to be added
	 * @return the new timepoint
	 */
	public TimePOI addTimePOI_To(Record rec, double timePoint) {
		// A null result means no time point was added, so no event is fired and the caller gets
		// null.
		TimePOI newTimePOI = m_Persistence.addTimePOI_To(rec, timePoint);
		if (newTimePOI != null){
			this.fireModelChangeEvent(25);			
		}
		return newTimePOI;
	}
	/**
	 * Delete given array of timepoints.
	 * @param timePOIs array of timepoints
	 */
	public void	deleteTimePOIs(Vector<TimePOI> timePOIs) {
		boolean needToUpdate = m_Persistence.deleteTimePOIs(timePOIs);
		if (needToUpdate)
			this.fireModelChangeEvent(25);			
	}
	/*
	 * ////////////////////////// 
	 * Wrapping of measurement / annotations methods into the controller class
	 * /////////////////////////
	 */
	/**
	 * Adds a measurement to the annotations container
	 * @param meas the measurement object 
	 */
	public void addMeasurement(SurfaceMeasurement meas) {
		m_Persistence.addMeasurement(meas);
		this.fireModelChangeEvent(26);				
	}	
	/**
	 * Delete selected measurements by their id's 
	 * @param ids array of measurement id's that will be deleted
	 */
	public void deleteMeasurements(Vector<Integer> ids) {
		// The measurements event fires only if the container reports that at least one matching
		// measurement existed.
		boolean found = m_Persistence.deleteMeasurements(ids);
		if (found)
			this.fireModelChangeEvent(26);						
	}
	/**
	 * Deletes all measurements 
	 */
	public void deleteAllMeasurements(){
		boolean found = m_Persistence.deleteAllMeasurements();
		if (found)
			this.fireModelChangeEvent(26);								
	}	
	/**
	 * Returns all measurements inside the persistence object
	 * @return the measurements
	 */
	public ArrayList<SurfaceMeasurement> getMeasurements(){
		return this.m_Persistence.getMeasurements();
	}
	/**
	 * Tells if the measurement container has anything inside 
	 * @return true if container has recorded measurements, otherwise yields false 
	 */
	public boolean hasMeasurements() {
		return m_Persistence.hasMeasurements();
	}
	/**
	 * Generates a name for a measurement of the given type
	 * @param measType measurement type
	 * @return a String for name of given measurement type
	 */
	public String  generateMeasurementName(final int measType) { 
		return m_Persistence.generateMeasurementName(measType);
	} 	
}
