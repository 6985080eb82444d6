/*
 * Adapts the PMII wrapper's jaw-motion capture to the IJawTrackingAlgorithm interface. The
 * constructor obtains the wrapper singleton and builds one CaptureOptions object holding the
 * jaw-motion feature, the upper and lower tracking pieces and the patient details.
 * setMarkerPositions fills the pieces' spheres, and startCapture hands the options to
 * captureForJawMotion. The wrapper then calls receiveJawMotionData once per frameset, which
 * decodes both camera frames, draws error bars, maps the status, parses the two 4x4
 * transformations and puts a result on resultQueue_. Consumers drain that queue with
 * getResultsBlocking, poll connectionClosed to see whether the capture future has finished, and
 * end the run with stopCapture.
 */
package torrotor.jawtracking;

import com.taltalor.pmiiwrapper.CaptureOptions;
import com.taltalor.pmiiwrapper.EnabledFeature;
import com.taltalor.pmiiwrapper.PersonInfo;
import com.taltalor.pmiiwrapper.PmiiDevice;
import com.taltalor.pmiiwrapper.PmiiWrapper;
import com.taltalor.pmiiwrapper.exceptions.PmiiApiLoadingException;
import com.taltalor.pmiiwrapper.exceptions.PmiiCaptureException;
import com.taltalor.pmiiwrapper.image.PmiiJawMotionData;
import com.taltalor.pmiiwrapper.xml.options.Coordinate;
import com.taltalor.pmiiwrapper.xml.options.JawMotionTrackingPiece;
import com.taltalor.pmiiwrapper.xml.options.Sphere;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.vecmath.Point3d;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import solmetra.types.CPatient;

/**
 * Represents an adapter for a 3D camera/tracker periphery accessed through the
 * PMII wrapper, used for capturing jaw motion.
 */
public class JawTrackingPMIIAlgorithmAdapter implements IJawTrackingAlgorithm
{
  /**
   * Null when the wrapper could not be loaded; startCapture then refuses to start.
   */
  PmiiWrapper     pmiiWrapper_;
  /**
   * One options object is built in the constructor and reused for every capture, so sphere and
   * patient settings carry over to later captures.
   */
  CaptureOptions  captureOptions_;
  /**
   * Null until the first startCapture; connectionClosed reports false while it is null.
   */
  CompletableFuture<Void> captureFuture_;
  CPatient currentPatient;

  /**
   * Acts as a drop box for results coming asynchronously from the capture callback.
   */
  LinkedBlockingQueue<JawTrackingAlgorithmResult> resultQueue_ = new LinkedBlockingQueue<>();
  
  /**
   * Constructor
   */
  public JawTrackingPMIIAlgorithmAdapter(CPatient patient)
  {      
    // A loading failure is only logged, which leaves pmiiWrapper_ null so the adapter can still be
    // constructed.
    try
    {
      pmiiWrapper_ = PmiiWrapper.getInstance();
    }
    catch (PmiiApiLoadingException e) 
    {
            RxLogWriter.LOG.catching(e);
    }
    
    if(pmiiWrapper_ == null)  {
      RxLogWriter.LOG.error("PMII Wrappper is null! This indicates broken VISO imaging package installation");
    }
    
    captureOptions_ = new CaptureOptions();
    captureOptions_.device = PmiiDevice.VISO;
    captureOptions_.enabledFeatures.add(EnabledFeature.FEATURE_JAW_MOTION);
    captureOptions_.jawMotionTrackingPieceLower = new JawMotionTrackingPiece();
    captureOptions_.jawMotionTrackingPieceUpper = new JawMotionTrackingPiece();

    captureOptions_.jawMotionTrackingPieceLower.model = "basic_five_sphere_model";  //Initially, this is lower jaw's configuration
    captureOptions_.jawMotionTrackingPieceUpper.model = "basic_five_sphere_model";  //Initially, this is upper jaw's configuration
    
    // Without a patient, the name and id fields are set to blank strings rather than left unset.
    if(patient != null){
      PersonInfo patientInfo = getPatientInfo(patient);
      captureOptions_.patientInfo = patientInfo; 
      
    }else{
      captureOptions_.patientInfo = new PersonInfo();
      captureOptions_.patientInfo.databaseId   = "";
      captureOptions_.patientInfo.familyName   = "";
      captureOptions_.patientInfo.firstName    = "";
    }
    
    // The FPS counter starts at zero so that the first callback records the timing start stamp.
    m_fpsCounter = 0;
    m_fpsTimer = 0;
    RxLogWriter.LOG.info("Jaw Tracking PMII Algorithm Adapter: initialized");
  }
  
  /**
   * Generates PersonInfo for the capture options.
   * @param cPatient Patient to generate data from
   * @return PersonInfo object
   */
  private PersonInfo getPatientInfo(CPatient cPatient)
  {
    if(cPatient != null) {
      PersonInfo patientInfo = new PersonInfo();   
      
      patientInfo.firstName = cPatient.getFirstName();
      patientInfo.familyName = cPatient.getLastName();
      patientInfo.databaseId = Integer.toString(cPatient.getPersonID());
      
      int dateOfBirthAsInt = cPatient.getBirthDateAsInt();
     
      // The birth date is an int read as yyyyMMdd: 19850317 gives year 1985, month 3 and day 17. A
      // value with any other digit count leaves dateOfBirth and formattedBirthDay unset.
      if(String.valueOf(dateOfBirthAsInt).length() == 8){  //Birthdate might be unset
        patientInfo.dateOfBirth = new PersonInfo.PmiiDate();
        patientInfo.dateOfBirth.year  = Integer.parseInt(Integer.toString(dateOfBirthAsInt).substring(0,4));
        patientInfo.dateOfBirth.month = Integer.parseInt(Integer.toString(dateOfBirthAsInt).substring(4,6));
        patientInfo.dateOfBirth.day   = Integer.parseInt(Integer.toString(dateOfBirthAsInt).substring(6,8));
        patientInfo.formattedBirthDay = RxTimeTools.formatDate(dateOfBirthAsInt);
      }
      patientInfo.planId = cPatient.getAttribString(303);
      int pidUsage = RxSettings.getGN(52, 0);
      String personID = cPatient.getDispID(pidUsage);
      // personId is only overwritten when a display id is available.
      if( personID != null)
        patientInfo.personId = personID;
      
    
      return patientInfo;
    }
    else{
      return null;
    }
  }

   /**
   * Starts jaw motion capture routine
   */
  @Override
  public boolean startCapture()
  {
    RxLogWriter.LOG.info("Jaw Tracking PMII Algorithm Adapter: startCapture");
    
    // Returns false without starting when the wrapper failed to load in the constructor.
    if(pmiiWrapper_ == null)  {
      return false;
    }
    
    // Drops results left over from an earlier capture so that getResultsBlocking returns only
    // frames from this run.
    resultQueue_.clear();
    
    //Set current patient info (could have changed in the meantime)
    if(currentPatient != null) {
      PersonInfo patientInfo = getPatientInfo(currentPatient);
      
      if(patientInfo != null)
        captureOptions_.patientInfo = patientInfo;
    }
    
    //Actually start the capture
    captureFuture_ = pmiiWrapper_.captureForJawMotion(
        this::receiveJawMotionData,
        captureOptions_
        );
    
    // True means the capture was requested, not that frames have arrived; the outcome shows in the
    // queued results and in connectionClosed.
    return true;
  }

  
  
  /**
   * Set to zero by the constructor and otherwise used only by receiveJawMotionData to count
   * callbacks in the current FPS window.
   */
  private int m_fpsCounter;
  private long m_fpsTimer;
  
  /**
   * Receives data from the PMII wrapper in real-time during the jaw motion capture process.
   */
  private void receiveJawMotionData(PmiiJawMotionData jawMotionData)
  {    
    
    //For FPS measurement: takes timestamp at first callback, then skips 20 callbacks for time estimation.
    if( m_fpsCounter == 0 ) {
      m_fpsTimer = System.nanoTime();
    }

    m_fpsCounter++;
    
    // The 21st callback closes a window of 20 frame intervals measured from the first one. For
    // example, 0.5 s over 20 intervals gives 0.025 s per frame, which is logged as 40 FPS.
    // Resetting the counter to zero makes the next callback start a new window.
    if( m_fpsCounter == 21) {
      long stopTime = System.nanoTime();
      double elapsedTime = (stopTime - m_fpsTimer)*1E-9 / 20; //10^-9 to convert from nanoseconds to seconds
      RxLogWriter.LOG.info("Jaw Tracking FPS: " + (1/elapsedTime));
      m_fpsCounter = 0;
    }
    //End FPS measurement
    
    
    byte[] lowerFrameData = jawMotionData.getFrame(jawMotionData.getFrameset().frameLower.itemIndex);
    // Each frame is an encoded image, looked up by the item index that the frameset gives for that
    // jaw's camera.
    byte[] upperFrameData = jawMotionData.getFrame(jawMotionData.getFrameset().frameUpper.itemIndex);
    
    BufferedImage cam0, cam1;
    
    try
    {
        // cam0 holds the upper frame and cam1 the lower frame; only cam1 gets the error bars.
        cam0 = ImageIO.read(new ByteArrayInputStream(upperFrameData));        
        cam1 = ImageIO.read(new ByteArrayInputStream(lowerFrameData));
        
        // Each reprojection error is scaled so that an error of 2 fills the usable width, then
        // clamped to 0..width-4, both using cam1's width. For a 644-pixel frame, an error of 0.5
        // gives 0.5*640/2 = 160 pixels, and an error of 3 is capped at 640.
        int upperErrorInPixels = (int) Math.max(0, Math.min((jawMotionData.getFrameset().trackingUpper.reprojectionError)*(cam1.getWidth()-4)/2, cam1.getWidth()-4));
        int lowerErrorInPixels = (int) Math.max(0, Math.min((jawMotionData.getFrameset().trackingLower.reprojectionError)*(cam1.getWidth()-4)/2, cam1.getWidth()-4));
        //Draw the reprojection errors as red bars, using one graphics context so the color applies
        Graphics graphics = cam1.getGraphics();
        graphics.setColor(Color.RED);
        // Both bars start at x=3 and are 3 pixels tall: the upper one at y=3, the lower one 6
        // pixels below it.
        graphics.fillRect(3,3, upperErrorInPixels, 3);
        graphics.fillRect(3,9, lowerErrorInPixels, 3);
        graphics.dispose();
                
    }
    catch (IOException e)
    {
        // A frame that cannot be decoded is dropped, and nothing is queued for this callback.
        RxLogWriter.LOG.info("Jaw Tracking PMII Algorithm Adapter error in receiveJawMotionData: " + e.toString());              
        return;
    }    
    
    JawTrackingAlgorithmResult res = new JawTrackingAlgorithmResult();
    res.timeStamp = jawMotionData.getFrameset().timestampMs;
    res.cam0 = cam0;
    res.cam1 = cam1;
    
    // Both SUCCESS and a null status become 0, and only 0 enables the transformation parsing
    // below. Statuses not listed fall back to the same code as ERROR_INITIALIZATION_FAILED.
    if(jawMotionData.getFrameset().getStatus() == null)  //A null status is treated as success
    {
        res.status = 0;
    }
    else
    {
        switch (jawMotionData.getFrameset().getStatus()) 
        {
          case SUCCESS:
            res.status = 0;
            break;
    
          case ERROR_MARKERS_NOT_FOUND:
            res.status = 4;
            break;
    
          case ERROR_CALIBRATIONS_MISSING:
            res.status = 102;
            break;
    
          case ERROR_POSE_NOT_SOLVED:
            res.status = 7;
            break;
    
          case ERROR_INITIALIZATION_FAILED:
            res.status = 5;
            break;
    
          default:
            res.status = 5;
            break;
        }  
    }

    if( res.status == 0)
    {
        String upperTransformationStr = jawMotionData.getFrameset().trackingUpper.transformation4x4;
        String lowerTransformationStr = jawMotionData.getFrameset().trackingLower.transformation4x4;

        List<Double> transformationUpper = new ArrayList<Double>();
        List<Double> transformationLower = new ArrayList<Double>();

        // Both matrices must be present. If either string is missing, the result is still queued,
        // with status set to 7 and no transformations.
        if (!(upperTransformationStr == null || lowerTransformationStr == null))
        {
            // Each transformation is a comma-separated list of at least 16 numbers. A shorter list
            // drops the whole frame without queueing a result.
            String[] tokens = upperTransformationStr.split(",");
            if ( tokens.length < 16 )
            {
                return;
            }
            
            for (String s : tokens)
            {
                // Empty tokens, such as those from a doubled comma, are skipped rather than
                // parsed.
                if (!s.isEmpty())
                {
                    transformationUpper.add(Double.parseDouble(s));
                }
            }

            tokens = lowerTransformationStr.split(",");
            if ( tokens.length < 16 )
            {
                return;
            }
          
            for (String s : tokens)
            {
                if (!s.isEmpty())
                {
                    transformationLower.add(Double.parseDouble(s));
                }
            }
            
            //Let's write some information to provide an estimation how good the marker tracking is
            res.error = jawMotionData.getFrameset().trackingUpper.reprojectionError + jawMotionData.getFrameset().trackingLower.reprojectionError; 

            // Only the first 16 parsed values are copied into each flat array; any extra values
            // are ignored.
            res.upperJawTransformation = new double[16];
            res.lowerJawTransformation = new double[16];
            
            for(int i = 0; i<16; i++)
            {
                res.upperJawTransformation[i] = transformationUpper.get(i);
                res.lowerJawTransformation[i] = transformationLower.get(i);                
            }
            
        }
        else
        {
            res.status = 7; //Missing transformation for either jaw? Something went wrong in tracking then...
        }
    }
    else
    {
        // The status cannot be null here, because a null status was mapped to 0 above.
        RxLogWriter.LOG.info("Non success status encountered during tracking: " + jawMotionData.getFrameset().getStatus().toString());
    }

    // Non-success frames are queued too, so consumers see each failure status together with its
    // camera images.
    resultQueue_.add(res);
  }
  
  /**
   * Rebuilds both sphere lists from the given centres. Ids continue from the upper list into the
   * lower one, so five upper and five lower points get ids 0..4 and 5..9. The spheres live in
   * captureOptions_, which startCapture passes to the wrapper.
   */
  @Override
  public boolean setMarkerPositions(ArrayList<Point3d> upperJawSphereCenterPointsInMM, ArrayList<Point3d> lowerJawSphereCenterPointsInMM)
  {
    
    RxLogWriter.LOG.info("Jaw Tracking PMII Algorithm Adapter setMarkerPositions");

    //Update configuration parameters to match given SphereCenterPoints
    captureOptions_.jawMotionTrackingPieceLower.spheres = new ArrayList<Sphere>();
    captureOptions_.jawMotionTrackingPieceUpper.spheres = new ArrayList<Sphere>();
    
    int id = 0;
    for( Point3d p : upperJawSphereCenterPointsInMM)
    {
      captureOptions_.jawMotionTrackingPieceUpper.spheres.add(new Sphere("" + id, new Coordinate(p.x, p.y, p.z)));
      id++;
    }
    
    for( Point3d p : lowerJawSphereCenterPointsInMM)
    {
      captureOptions_.jawMotionTrackingPieceLower.spheres.add(new Sphere("" + id, new Coordinate(p.x, p.y, p.z)));
      id++;
    }    
    
    return true;
  }

  /**
   * Cancels the capture future first, which makes connectionClosed report true, then asks the
   * wrapper to stop. Returns false only when the wrapper throws PmiiCaptureException.
   */
  @Override
  public boolean stopCapture()
  {
    RxLogWriter.LOG.info("Jaw Tracking PMII Algorithm Adapter stopCapture called");
    
    if(captureFuture_ != null)
    {
      captureFuture_.cancel(true);
    }

    try
    {
      pmiiWrapper_.stopCapture();
      return true;
    }
    catch(PmiiCaptureException e)
    {
      RxLogWriter.LOG.info("Jaw Tracking PMII Algorithm Adapter, pmiiWrapper threw exception " + e.toString());
    }
    
    return false;
  }  
  
  /**
   * Waits up to 250 ms for the next queued result and returns null on timeout or interruption.
   * Callers must read null as "no frame yet", not as the end of capture.
   */
  @Override
  public JawTrackingAlgorithmResult getResultsBlocking()
  {
    try
    {
      JawTrackingAlgorithmResult res = resultQueue_.poll(250, TimeUnit.MILLISECONDS);
      return res;
    }
    catch(InterruptedException e)
    {
    }
    
    return null;
  }

  @Override
  public int setKalmanFilterParameters(double processNoise, double measurementNoise, double estimateError, double gain)
  {
    return 0;
  }
  
  /**
   * isDone is true after normal completion, exceptional completion or cancellation; before the
   * first startCapture the result is false.
   */
  @Override
  public boolean connectionClosed()
  {
    boolean retval = captureFuture_ != null && (captureFuture_.isDone() || captureFuture_.isCompletedExceptionally());
    
    if(retval)
    {
      RxLogWriter.LOG.info("Jaw Tracking PMII Algorithm Adapter, PMII Wrapper Capture is complete.");
    }
    
    return retval;
  }
}
