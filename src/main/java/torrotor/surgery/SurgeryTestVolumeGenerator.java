/*
 * Builds a synthetic CT test volume made of two solid cubes, writes it as a DICOM file, and writes
 * a matching text report with landmark positions and expected measurement values. The constructor
 * drives the steps in a fixed order: generateMandible sets the lower cube's sizes, generateMaxilla
 * uses those sizes to cut a matching hole in the upper cube, generateVolume places both cubes in
 * the full volume, and printParameters and saveImage then read the corners and data that those
 * steps stored in fields. The landmarks are built in voxel space from the cube corners and
 * converted to mm with the z axis flipped. The Perrotti and transversal result lists recompute the
 * expected values from those landmarks. readAccuracyTestLandmarksFromFile parses the "LM_" lines
 * of such a report back into landmarks.
 */
package torrotor.surgery;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

import javax.vecmath.Point3d;
import javax.vecmath.Point3i;

import belsatec.imodule.IRxApplication;

import torrotor.ceph.CephAnalysisPerrotti;
import torrotor.ceph.CephAnalysisTransversal;

import ralradex.tools.RxLogWriter;

import valroro.service.DcmImage;

import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.ImageParam;

import solmetra.types.CPatient;

public class SurgeryTestVolumeGenerator {
	//DEFAULT VALUES:
	private double voxelSize_in_mm_= 0.0; //[mm]
	/**
	 * Volume size in voxels along x, y and z, set once by the constructor; -1 means not yet set.
	 * Every flat slice index below uses xs_ as the row width.
	 */
	private int xs_=-1;//[voxels]
	private int ys_=-1;//[voxels]
	private int zs_=-1;//[voxels]
	
	/**
	 * Physical edge lengths of the two cubes in mm. The generate methods turn them into voxel
	 * counts by dividing by the voxel size and truncating.
	 */
	double mandible_dim_x_mm_ = 100;
	double mandible_dim_y_mm_ = 70;
	double mandible_dim_z_mm_ = 50;
	double maxilla_dim_x_mm_ = 150.0;
	double maxilla_dim_y_mm_ = 150.0;
	double maxilla_dim_z_mm_ = 150.0;

	/**
	 * Voxel counts derived from the mm sizes; they stay 0 until generateMandible or
	 * generateMaxilla runs. The maxilla's hole is cut with the mandible counts, so
	 * generateMandible has to run first.
	 */
	int mandible_dim_x_=0;//[voxels]
	int mandible_dim_y_=0;//[voxels]
	int mandible_dim_z_=0;//[voxels]
	int maxilla_dim_x_=0;//[voxels]
	int maxilla_dim_y_=0;//[voxels]
	int maxilla_dim_z_=0;//[voxels]
	
	/**
	 * Each array is indexed [z][y*width+x], with one flat short array per z slice. The width is
	 * the cube's own x count, or xs_ for data_.
	 */
	short [][] maxilla_data_;
	short [][] mandible_data_;
	short [][] data_;
	
	/**
	 * maxillaCorner_ and mandibleCorner_ are voxel positions inside the full volume, while
	 * mandibleInMaxillaCorner_ is relative to the maxilla cube's own origin. The landmarks and the
	 * test input in the report are all derived from these three corners.
	 */
	Point3i maxillaCorner_;
	Point3i mandibleCorner_;
	Point3i mandibleInMaxillaCorner_;
	
	ArrayList<Point3d> corner_points_in_mm = new ArrayList<Point3d>();
	
	/**
	 * The order of the calls matters: cube sizes first, then the hole, then placement, then the
	 * report and the image, because each step reads fields that the previous step set.
	 */
	public SurgeryTestVolumeGenerator(String folder, int xs, int ys, int zs, double voxelSize, IRxApplication app) {
		xs_=xs;
		ys_=ys;
		zs_=zs;
		voxelSize_in_mm_=voxelSize;
		
		generateMandible();
		
		//CREATE MAXILLA, FILL IN MANDIBLE CUBE:
		int x = 35;
		int y = 48;
		int z = (int) (90.0/voxelSize_in_mm_); //z=90 mm from the 'bottom' of maxilla
		mandibleInMaxillaCorner_ = new Point3i(x, y, z);
		
		generateMaxilla(mandible_data_,mandibleInMaxillaCorner_);
		
		//positions of mandible and maxilla inside volume:
		x =(xs_-maxilla_dim_x_)/2;
		y = (ys_-maxilla_dim_y_)/2;
		z = 10; //10 VOXELS ABOVE VOLUME FLOOR ['z' = 'picture' bottom]
		maxillaCorner_ = new Point3i(x, y, z);
		
		x = (xs_-mandible_dim_x_)/2;
		y = (ys_-mandible_dim_y_)/2;
		// Puts the mandible 30 voxels above the maxilla's height. Because the maxilla itself
		// starts at z=10, this leaves a 20-voxel empty gap, so the mandible copy in generateVolume
		// never overwrites maxilla voxels. With a 300-voxel maxilla the corner z is 330, so zs_
		// must be at least 430 for a 100-voxel mandible.
		z = maxilla_dim_z_+30;
		mandibleCorner_ = new Point3i(x, y, z);
		
		generateVolume(maxillaCorner_, mandibleCorner_);
		
		// The base name is folder/Surgery_test_volume_<xs>x<ys>x<zs>_<voxel size>_<timestamp>, for
		// example "..._400x400x450_0.5_<timestamp>". The .txt and .dcm files share it, which pairs
		// the report with its image.
		String timeStamp = (new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss")).format(new Date());
		String dim = Integer.toString(xs_) + "x" + Integer.toString(ys_) + "x" + Integer.toString(zs_); 
		String fileName = folder + "/Surgery_test_volume_" + dim + "_" + Double.toString(voxelSize_in_mm_) + "_" + timeStamp;
		printParameters(fileName);
		
		// A current patient is required: saveImage calls getPerson() on it and also passes it to
		// the DICOM writer.
		CPatient currentPatient = app.getCurrentPatient();
		saveImage(data_,currentPatient,fileName);
	}

	//=============================================================================
	public double getVoxelSize_in_mm() {
		return voxelSize_in_mm_;
	}
	
	//=============================================================================	
	private void saveImage(short [][] data, CPatient currentPatient, String fileName) {
		//INIT HEADER:
		ImageInfo imageInfo = new ImageInfo();
		// Builds the image header, wraps data_ in a RawImage and CImage, and hands a CDecodedImage
		// to DcmImage.saveImage. The header values are fixed; only the patient ID and pixel size
		// change with the input.
		imageInfo.setPatientID(currentPatient.getPerson().getPersonID());
		imageInfo.setImageType(5);
		imageInfo.setImageSubType(1);
		imageInfo.setBitDepth(16);
		imageInfo.setImageFormat("dcm");
		imageInfo.setImageSource(6);
		
		LinkedList<ImageParam> imageParams= new LinkedList<ImageParam>();
		ImageParam param = new ImageParam();
		param.setParamNumber(106);
		param.setDoubleValue(100.0);
		imageParams.add(param);
		
		// The pixel size is stored as whole micrometres and truncated, so 0.5 mm becomes 500 and
		// 0.1234 mm becomes 123.
		imageInfo.setPixelSize((int) (voxelSize_in_mm_*1000)); //[um]
		CImage cimage = new CImage(imageInfo, null);
		// The raw image takes the slice array as is, so data_ must hold zs_ slices of xs_*ys_
		// samples each, which generateVolume ensures.
		RawImage rawImage = new RawImage(xs_, ys_, zs_, data, null);
		cimage.setRawImage(rawImage);

		cimage.setImageParams(imageParams);
		CDecodedImage cdimage = new CDecodedImage(cimage);
		
		String fileNameWithType = fileName+".dcm";
		try {
			// A failed save is logged and not rethrown, so the constructor still returns normally;
			// the .txt report was already written before this call.
			DcmImage.saveImage("ROMEXIS_TEST_IMAGE",currentPatient, cdimage, false, true, null, fileNameWithType, null, false, false, null, null, 0);
			RxLogWriter.LOG.error("IMAGE GENERATED");
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}
	}
	//=============================================================================
	private short[][] generateVolume(Point3i maxilla_corner, Point3i mandible_corner) {
		// This check only logs. The copy loops below still run, so a cube that does not fit either
		// throws an index exception or, when only x overflows, spills into the next row.
		if(maxilla_corner.x+maxilla_dim_x_>xs_ || maxilla_corner.y+maxilla_dim_y_>ys_ || maxilla_corner.z+maxilla_dim_z_>zs_ || 
				mandible_corner.x+mandible_dim_x_>xs_ || mandible_corner.y+mandible_dim_y_>ys_ || mandible_corner.z+mandible_dim_z_>zs_)
			RxLogWriter.LOG.error("Maxilla or mandible doesn't fit into the volume");
		
		// The new array starts all zero, so every voxel outside the two cubes stays 0.
		data_  = new short[zs_][xs_*ys_];
		
		// Copies the maxilla cube voxel by voxel, translating volume coordinates back to the
		// cube's local coordinates.
		for(int z = maxilla_corner.z; z<maxilla_corner.z+maxilla_dim_z_; z++)
			for(int y = maxilla_corner.y; y<maxilla_corner.y+maxilla_dim_y_; y++)
				for(int x = maxilla_corner.x; x<maxilla_corner.x+maxilla_dim_x_; x++) {
					int offset = y*xs_+x;
					// Local index within the maxilla slice. For example, with the corner at
					// (50,50) and a 300-wide cube, volume (x=60, y=52) maps to 2*300+10 = 610.
					int offsetMaxilla = (y-maxilla_corner.y)*maxilla_dim_x_+(x-maxilla_corner.x);
					data_[z][offset] = maxilla_data_[z-maxilla_corner.z][offsetMaxilla];
				}
		
		// The mandible is copied second, so if the two cubes ever overlapped, its voxels would
		// win. The variable name offsetMaxilla here holds the mandible-local index.
		for(int z = mandible_corner.z; z<mandible_corner.z+mandible_dim_z_; z++)
			for(int y = mandible_corner.y; y<mandible_corner.y+mandible_dim_y_; y++)
				for(int x = mandible_corner.x; x<mandible_corner.x+mandible_dim_x_; x++) {
					int offset = y*xs_+x;
					int offsetMaxilla = (y-mandible_corner.y)*mandible_dim_x_+(x-mandible_corner.x);
					data_[z][offset] = mandible_data_[z-mandible_corner.z][offsetMaxilla];
				}
		
		return data_;
	}
	//=============================================================================
	private short[][] generateMaxilla(short[][] mandible, Point3i mandible_in_maxilla_corner) {
		
		// Truncating conversion: 150 mm at 0.5 mm gives 300 voxels, while at 0.7 mm 214.28 gives
		// 214. The report then prints 214*0.7 mm, not 150 mm.
		maxilla_dim_x_ = (int) (maxilla_dim_x_mm_/voxelSize_in_mm_);
		maxilla_dim_y_ = (int) (maxilla_dim_y_mm_/voxelSize_in_mm_);
		maxilla_dim_z_ = (int) (maxilla_dim_z_mm_/voxelSize_in_mm_);
		
		maxilla_data_ = new short[maxilla_dim_z_][maxilla_dim_x_*maxilla_dim_y_];
		//FILL IN MAXILLA:
		for(int z = 0; z<maxilla_dim_z_; z++)
			for(int y = 0; y<maxilla_dim_y_; y++)
				for(int x = 0; x<maxilla_dim_x_; x++) {
					int offset = y*maxilla_dim_x_+x;
					// Every maxilla voxel gets the same constant before the hole is cut, so the
					// cube is uniformly solid.
					maxilla_data_[z][offset] = 2000;
				}

		//CUT HOLE FOR MANDIBLE:
		int first_x = mandible_in_maxilla_corner.x;
		int first_y = mandible_in_maxilla_corner.y;
		int first_z = mandible_in_maxilla_corner.z;
				
		for(int z = first_z; z<first_z+mandible_dim_z_; z++)
			for(int y = first_y; y<first_y+mandible_dim_y_; y++)
				for(int x = first_x; x<first_x+mandible_dim_x_; x++) {
					int offset = y*maxilla_dim_x_+x;
					maxilla_data_[z][offset] = 0;
				}
		
		
		return maxilla_data_;
	}
	//=============================================================================
	private short[][] generateMandible() {
		
		// At 0.5 mm this gives 200 x 140 x 100 voxels. generateMaxilla later reads these counts to
		// size the hole.
		mandible_dim_x_ = (int) (mandible_dim_x_mm_/voxelSize_in_mm_);
		mandible_dim_y_ = (int) (mandible_dim_y_mm_/voxelSize_in_mm_);
		mandible_dim_z_ = (int) (mandible_dim_z_mm_/voxelSize_in_mm_);
		
		mandible_data_ = new short[mandible_dim_z_][mandible_dim_x_*mandible_dim_y_];
		
		for(int z = 0; z<mandible_dim_z_; z++)
			for(int y = 0; y<mandible_dim_y_; y++)
				for(int x = 0; x<mandible_dim_x_; x++) {
					int offset = y*mandible_dim_x_+x;
					mandible_data_[z][offset] = 2000;
				}		
		return mandible_data_;
	}
	//=============================================================================
	private String printParameters(String fileName) {
		// Writes the report as UTF-8 text. If the file cannot be created, the exception is logged
		// and no report exists, but the constructor continues.
		String fileNameWithType = fileName+".txt";
		try {
			
			
			PrintWriter writer = new PrintWriter(fileNameWithType, "UTF-8");
			writer.println("PATH: " + fileNameWithType);
			writer.println("Voxel size: " + voxelSize_in_mm_ + " mm ");
			writer.println("Volume size: " + xs_ + " x " + ys_ + " x " + zs_ + " voxels ");
			// Physical sizes are voxel counts times voxel size, so they reflect the truncated
			// counts rather than the original mm constants.
			writer.println("Volume size: " + xs_*voxelSize_in_mm_ + " x " + ys_*voxelSize_in_mm_ + " x " + zs_*voxelSize_in_mm_ + " mm ");
			writer.println("Lower cube size: " + mandible_dim_x_ + " x " + mandible_dim_y_ + " x " + mandible_dim_z_ + " voxels ");
			writer.println("Lower cube size: " + mandible_dim_x_*voxelSize_in_mm_ + " x " + mandible_dim_y_*voxelSize_in_mm_ + " x " + mandible_dim_z_*voxelSize_in_mm_ + " mm ");
			writer.println("Lower cube corner: " + mandibleCorner_);
			writer.println("Upper cube size: " + maxilla_dim_x_ + " x " + maxilla_dim_y_ + " x " + maxilla_dim_z_ + " voxels ");
			writer.println("Upper cube size: " + maxilla_dim_x_*voxelSize_in_mm_ + " x " + maxilla_dim_y_*voxelSize_in_mm_ + " x " + maxilla_dim_z_*voxelSize_in_mm_ + " mm ");
			writer.println("Upper cube corner: " + maxillaCorner_);
			
			//LANDMARKS
			ArrayList<TestLandmark> testLandmarks = createTestLandmarks();
			
			for(TestLandmark p : testLandmarks)
				writer.println("LM_ " + p.getType() + ": X=" + p.getPoint().x + " Y=" + p.getPoint().y + " Z=" + p.getPoint().z);
				
			
			
			/**TEST INPUT*/
			//DRILLING HOLE
			int xHole = mandibleInMaxillaCorner_.x + maxillaCorner_.x;
			int yHole = mandibleInMaxillaCorner_.y + maxillaCorner_.y;
			int zHole = zs_-(mandibleInMaxillaCorner_.z + maxillaCorner_.z);
			//MANDIBLE
			int xMandible = mandibleCorner_.x;
			int yMandible = mandibleCorner_.y;
			int zMandible = zs_-(mandibleCorner_.z);
			
			writer.println("---------------------------------------------------------------");
			writer.println("TEST INPUT:");
			// The translation that moves the mandible corner onto the hole corner. Example: at 0.5
			// mm with a 400x400x450 volume, the hole is at (85, 98, 450-190=260) and the mandible
			// at (100, 130, 450-330=120), giving -7.5 mm, -16 mm and 70 mm.
			writer.println("Left/Right: " + (xHole-xMandible)*voxelSize_in_mm_ + " mm");
			writer.println("Back/Forw.: " + (yHole-yMandible)*voxelSize_in_mm_ + " mm");
			writer.println("Up/Down: " + (zHole-zMandible)*voxelSize_in_mm_ + " mm");
			// The cubes are axis-aligned, so the expected input has no rotation.
			writer.println("Pitch: " + 0.0 + " deg");
			writer.println("Roll: " + 0.0 + " deg");
			writer.println("Yaw: " + 0.0 + " deg");
			writer.println("---------------------------------------------------------------");
			
			/**TEST RESULTS - PERROTTI ANALYSIS*/
			writer.println("RESULTS: PERROTTI ANALYSIS:");
			
			// Expected values are computed from the same landmark list that was printed above, so
			// the report stays consistent with its LM_ lines.
			ArrayList<TestResult> results = createPerrottiTestResults(testLandmarks);
			for(TestResult result : results)
				writer.println(result.getName() + ": " + result.getValue());
			writer.println("---------------------------------------------------------------");
			
			/**TEST RESULTS - TRANSVERSAL ANALYSIS*/
			writer.println("RESULTS: TRANSVERSAL ANALYSIS:");
			
			results = createTransversalTestResults(testLandmarks);
			for(TestResult result : results)
				writer.println(result.getName() + ": " + result.getValue());
			
			writer.close();
		} catch (FileNotFoundException e) {
			RxLogWriter.LOG.catching(e);
		} catch (UnsupportedEncodingException e) {
			RxLogWriter.LOG.catching(e);
		}
		return fileName;
	}
	//=============================================================================	
	public static ArrayList<TestLandmark> readAccuracyTestLandmarksFromFile(String file) {
		// Reads every line containing "LM_" and ignores all other report lines. Any exception (a
		// missing file or a malformed number) is logged, and the landmarks parsed up to that point
		// are returned.
		ArrayList<TestLandmark> points = new ArrayList<TestLandmark>();
		try{
			BufferedReader input = new BufferedReader(new InputStreamReader(new FileInputStream(new File(file))));
			String line;
			
			while( (line = input.readLine()) != null) {
				if(line.contains("LM_")) {
					// The +4 skips "LM_" and the following space, and the type ends at the first
					// colon. For "LM_ 3: X=137.5 Y=25.0 Z=145.0" this yields "3".
					String stype = line.substring(line.indexOf("LM_")+4, line.indexOf(":"));
					int type = Integer.parseInt(stype);
					// The -1 drops the space before "Y=" or "Z=", so Double.parseDouble gets just
					// the number; Z runs to the end of the line.
					String x = line.substring(line.indexOf("X=")+2, line.indexOf("Y=")-1);
					String y = line.substring(line.indexOf("Y=")+2, line.indexOf("Z=")-1);
					String z = line.substring(line.indexOf("Z=")+2, line.length());
					Point3d p = new Point3d(Double.parseDouble(x), Double.parseDouble(y), Double.parseDouble(z));
					points.add(new TestLandmark(type, p));
				}
			}
			
			input.close();
			
		} catch(Exception ex) {
			RxLogWriter.LOG.error(ex);
		}
		return points;
	}
	//=============================================================================
	public ArrayList<TestLandmark> createTestLandmarks() {
		
		// Each landmark starts from a cube corner, is moved by voxel offsets (whole-voxel integer
		// arithmetic), and is then converted to mm. Some points are instead offset directly in mm
		// after conversion, so those spacings do not scale with the voxel size.
		ArrayList<TestLandmark> landmarks = new ArrayList<TestLandmark>();
		//PERROTTI ANALYSIS:
		//OrL:
		Point3i OrL = new Point3i(maxillaCorner_);
		// Integer division happens before the multiply: a 300-wide cube gives 75*3 = 225, while
		// 301 would also give 225.
		OrL.x+=maxilla_dim_x_/4*3;
		OrL.z+=maxilla_dim_z_/2;
		// Converts to mm with z flipped. Example: corner (50,50,10) with a 300-voxel maxilla, 0.5
		// mm voxels and zs_=450 places OrL at voxel (275, 50, 160), which becomes (137.5, 25.0,
		// 145.0) mm.
		Point3d p_in_mm = new Point3d(OrL.x*voxelSize_in_mm_, OrL.y*voxelSize_in_mm_, (zs_-OrL.z)*voxelSize_in_mm_);
		landmarks.add(new TestLandmark(3, new Point3d(p_in_mm)));
		//OrR:
		Point3i OrR = new Point3i(maxillaCorner_);
		OrR.x+=maxilla_dim_x_/4;
		OrR.z+=maxilla_dim_z_/2;
		p_in_mm = new Point3d(OrR.x*voxelSize_in_mm_, OrR.y*voxelSize_in_mm_, (zs_-OrR.z)*voxelSize_in_mm_);
		landmarks.add(new TestLandmark(28, new Point3d(p_in_mm)));
		//PoL:
		Point3i PoL = new Point3i(maxillaCorner_);
		PoL.x+=maxilla_dim_x_;
		PoL.y+=maxilla_dim_y_/2;
		PoL.z+=maxilla_dim_z_/2;
		p_in_mm = new Point3d(PoL.x*voxelSize_in_mm_, PoL.y*voxelSize_in_mm_, (zs_-PoL.z)*voxelSize_in_mm_);
		landmarks.add(new TestLandmark(4, new Point3d(p_in_mm)));	
		//PoR:
		Point3i PoR = new Point3i(maxillaCorner_);
		PoR.y+=maxilla_dim_y_/2;
		PoR.z+=maxilla_dim_z_/2;
		p_in_mm = new Point3d(PoR.x*voxelSize_in_mm_, PoR.y*voxelSize_in_mm_, (zs_-PoR.z)*voxelSize_in_mm_);
		landmarks.add(new TestLandmark(5, new Point3d(p_in_mm)));
		//ANS:
		Point3i ANS = new Point3i(maxillaCorner_);
		ANS.x+=maxilla_dim_x_/2;
		ANS.z+=maxilla_dim_z_/4*3;
		p_in_mm = new Point3d(ANS.x*voxelSize_in_mm_, ANS.y*voxelSize_in_mm_, (zs_-ANS.z)*voxelSize_in_mm_);
		landmarks.add(new TestLandmark(10, new Point3d(p_in_mm)));
		//S:
		Point3i S = new Point3i(maxillaCorner_);
		S.x+=maxilla_dim_x_/2;
		S.y+=maxilla_dim_y_/2;
		// The extra 40 is in voxels, so S's physical height changes with the voxel size: 20 mm at
		// 0.5 mm and 40 mm at 1 mm.
		S.z+=maxilla_dim_z_/4+40;
		p_in_mm = new Point3d(S.x*voxelSize_in_mm_, S.y*voxelSize_in_mm_, (zs_-S.z)*voxelSize_in_mm_);
		landmarks.add(new TestLandmark(6, new Point3d(p_in_mm)));
		//N:
		Point3i N = new Point3i(maxillaCorner_);
		N.x+=maxilla_dim_x_/2;
		N.z+=maxilla_dim_z_/4;
		p_in_mm = new Point3d(N.x*voxelSize_in_mm_, N.y*voxelSize_in_mm_, (zs_-N.z)*voxelSize_in_mm_);
		landmarks.add(new TestLandmark(2, new Point3d(p_in_mm)));
		//A:
		Point3i A = new Point3i(maxillaCorner_);
		A.x+=maxilla_dim_x_/2;
		// A sits 20 voxels behind the maxilla's front face (corner y), which is the y offset the
		// maxillary position result measures against ANS.
		A.y+=20;
		A.z+=maxilla_dim_z_/8*7;
		p_in_mm = new Point3d(A.x*voxelSize_in_mm_, A.y*voxelSize_in_mm_, (zs_-A.z)*voxelSize_in_mm_);
		landmarks.add(new TestLandmark(7, new Point3d(p_in_mm)));
		//B:
		Point3i B = new Point3i(mandibleCorner_);
		B.x+=mandible_dim_x_/2;
		B.y+=20;
		B.z+=mandible_dim_z_/2;
		p_in_mm = new Point3d(B.x*voxelSize_in_mm_, B.y*voxelSize_in_mm_, (zs_-B.z)*voxelSize_in_mm_);
		landmarks.add(new TestLandmark(8, new Point3d(p_in_mm)));
		//CUI:
		Point3i CUI = new Point3i(maxillaCorner_);
		CUI.x+=maxilla_dim_x_/2;
		CUI.z+=maxilla_dim_z_;
		p_in_mm = new Point3d(CUI.x*voxelSize_in_mm_, CUI.y*voxelSize_in_mm_, (zs_-CUI.z)*voxelSize_in_mm_);
		landmarks.add(new TestLandmark(9, new Point3d(p_in_mm)));
		// CUI is kept in mm, and the six points below are offset from it in mm, symmetric in x and
		// shifted in +y.
		Point3d temp = new Point3d(p_in_mm);
		//points offset from CUI to both sides [mm]:
		p_in_mm = new Point3d(temp);
		p_in_mm.x+=15;
		p_in_mm.y+=10;
		landmarks.add(new TestLandmark(183, new Point3d(p_in_mm)));
		p_in_mm = new Point3d(temp);
		p_in_mm.x+=20;
		p_in_mm.y+=25;
		landmarks.add(new TestLandmark(15, new Point3d(p_in_mm)));
		p_in_mm = new Point3d(temp);
		p_in_mm.x+=25;
		p_in_mm.y+=30;
		landmarks.add(new TestLandmark(36, new Point3d(p_in_mm)));
		p_in_mm = new Point3d(temp);
		p_in_mm.x-=15;
		p_in_mm.y+=10;
		landmarks.add(new TestLandmark(182, new Point3d(p_in_mm)));
		p_in_mm = new Point3d(temp);
		p_in_mm.x-=20;
		p_in_mm.y+=25;
		landmarks.add(new TestLandmark(14, new Point3d(p_in_mm)));
		p_in_mm = new Point3d(temp);
		p_in_mm.x-=25;
		p_in_mm.y+=30;
		landmarks.add(new TestLandmark(38, new Point3d(p_in_mm)));
		//---
		//CoL:
		Point3i CoL = new Point3i(mandibleCorner_);
		CoL.x+=mandible_dim_x_;
		CoL.y+=mandible_dim_y_;
		p_in_mm = new Point3d(CoL.x*voxelSize_in_mm_, CoL.y*voxelSize_in_mm_, (zs_-CoL.z)*voxelSize_in_mm_);
		landmarks.add(new TestLandmark(180, new Point3d(p_in_mm)));
		// The same position is stored under two landmark types, so lookups by either type find it.
		landmarks.add(new TestLandmark(11, new Point3d(p_in_mm)));
		//CoR:
		Point3i CoR = new Point3i(mandibleCorner_);
		CoR.y+=mandible_dim_y_;
		p_in_mm = new Point3d(CoR.x*voxelSize_in_mm_, CoR.y*voxelSize_in_mm_, (zs_-CoR.z)*voxelSize_in_mm_);
		landmarks.add(new TestLandmark(181, new Point3d(p_in_mm)));
		landmarks.add(new TestLandmark(12, new Point3d(p_in_mm)));
		//OccR:
		Point3i OccR = new Point3i(maxillaCorner_);
		OccR.x+=maxilla_dim_x_/4;
		OccR.y+=maxilla_dim_y_/4;
		OccR.z+=maxilla_dim_z_;
		p_in_mm = new Point3d(OccR.x*voxelSize_in_mm_, OccR.y*voxelSize_in_mm_, (zs_-OccR.z)*voxelSize_in_mm_);
		landmarks.add(new TestLandmark(20, new Point3d(p_in_mm)));
		//OccF:
		Point3i OccF = new Point3i(maxillaCorner_);
		OccF.x+=maxilla_dim_x_/2;
		OccF.z+=maxilla_dim_z_;
		p_in_mm = new Point3d(OccF.x*voxelSize_in_mm_, OccF.y*voxelSize_in_mm_, (zs_-OccF.z)*voxelSize_in_mm_);
		landmarks.add(new TestLandmark(19, new Point3d(p_in_mm)));
		//OccL:
		Point3i OccL = new Point3i(maxillaCorner_);
		OccL.x+=maxilla_dim_x_/4*3;
		OccL.y+=maxilla_dim_y_/4;
		OccL.z+=maxilla_dim_z_;
		p_in_mm = new Point3d(OccL.x*voxelSize_in_mm_, OccL.y*voxelSize_in_mm_, (zs_-OccL.z)*voxelSize_in_mm_);
		landmarks.add(new TestLandmark(18, new Point3d(p_in_mm)));
		//Menton:
		Point3i Menton = new Point3i(mandibleCorner_);
		Menton.x+=mandible_dim_x_/2;
		Menton.y+=20;
		Menton.z+=mandible_dim_z_;
		p_in_mm = new Point3d(Menton.x*voxelSize_in_mm_, Menton.y*voxelSize_in_mm_, (zs_-Menton.z)*voxelSize_in_mm_);
		landmarks.add(new TestLandmark(13, new Point3d(p_in_mm)));
		//Po:
		Point3i Po = new Point3i(mandibleCorner_);
		Po.x+=mandible_dim_x_/2;
		// Po is 20 voxels above the mandible's bottom face (corner z plus full height) and at its
		// front face y.
		Po.z+=mandible_dim_z_-20;
		p_in_mm = new Point3d(Po.x*voxelSize_in_mm_, Po.y*voxelSize_in_mm_, (zs_-Po.z)*voxelSize_in_mm_);
		landmarks.add(new TestLandmark(21, new Point3d(p_in_mm)));
		//Gn:
		Point3i Gn = new Point3i(mandibleCorner_);
		Gn.x+=mandible_dim_x_/2;
		Gn.z+=mandible_dim_z_;
		p_in_mm = new Point3d(Gn.x*voxelSize_in_mm_, Gn.y*voxelSize_in_mm_, (zs_-Gn.z)*voxelSize_in_mm_);
		landmarks.add(new TestLandmark(30, new Point3d(p_in_mm)));
		//GoL:
		Point3i GoL = new Point3i(mandibleCorner_);
		GoL.x+=mandible_dim_x_;
		GoL.y+=mandible_dim_y_;
		GoL.z+=mandible_dim_z_/2;
		p_in_mm = new Point3d(GoL.x*voxelSize_in_mm_, GoL.y*voxelSize_in_mm_, (zs_-GoL.z)*voxelSize_in_mm_);
		landmarks.add(new TestLandmark(31, new Point3d(p_in_mm)));
		//GoR:
		Point3i GoR = new Point3i(mandibleCorner_);
		GoR.y+=mandible_dim_y_;
		GoR.z+=mandible_dim_z_/2;
		p_in_mm = new Point3d(GoR.x*voxelSize_in_mm_, GoR.y*voxelSize_in_mm_, (zs_-GoR.z)*voxelSize_in_mm_);
		landmarks.add(new TestLandmark(32, new Point3d(p_in_mm)));
		//CLI:
		Point3i CLI = new Point3i(mandibleCorner_);
		CLI.x+=mandible_dim_x_/2;
		p_in_mm = new Point3d(CLI.x*voxelSize_in_mm_, CLI.y*voxelSize_in_mm_, (zs_-CLI.z)*voxelSize_in_mm_);
		landmarks.add(new TestLandmark(35, new Point3d(p_in_mm)));
		// CLI's mm position becomes the new base for the lower-side offsets below, mirroring the
		// CUI group.
		temp = new Point3d(p_in_mm);
		//points offset from CLI to both sides [mm]:
		p_in_mm = new Point3d(temp);
		p_in_mm.x+=15;
		p_in_mm.y+=10;
		landmarks.add(new TestLandmark(184, new Point3d(p_in_mm)));				
		p_in_mm = new Point3d(temp);
		p_in_mm.x+=20;
		p_in_mm.y+=25;
		landmarks.add(new TestLandmark(16, new Point3d(p_in_mm)));
		p_in_mm = new Point3d(temp);
		p_in_mm.x+=25;
		p_in_mm.y+=30;
		landmarks.add(new TestLandmark(37, new Point3d(p_in_mm)));
		p_in_mm = new Point3d(temp);
		p_in_mm.x-=15;
		p_in_mm.y+=10;
		landmarks.add(new TestLandmark(185, new Point3d(p_in_mm)));	
		p_in_mm = new Point3d(temp);
		p_in_mm.x-=20;
		p_in_mm.y+=25;
		landmarks.add(new TestLandmark(17, new Point3d(p_in_mm)));
		p_in_mm = new Point3d(temp);
		p_in_mm.x-=25;
		p_in_mm.y+=30;
		landmarks.add(new TestLandmark(39, new Point3d(p_in_mm)));
		//PERROTTI ANALYSIS END
		
		//TRANSVERSAL ANALYSIS:
		landmarks = createTransversalAnalysisLandmarks(landmarks, CUI, CLI);
		
		//JugL:
		Point3i JugL = new Point3i(maxillaCorner_);
		// The transversal landmarks were appended just before this point, so they come before the
		// remaining landmarks in the returned list.
		JugL.x+=(maxilla_dim_x_/4*3);
		JugL.y+=(maxilla_dim_y_/4);
		JugL.z+=(maxilla_dim_z_/4*3);
		p_in_mm = new Point3d(JugL.x*voxelSize_in_mm_, JugL.y*voxelSize_in_mm_, (zs_-JugL.z)*voxelSize_in_mm_);
		landmarks.add(new TestLandmark(50, new Point3d(p_in_mm)));
		//JugR:
		Point3i JugR = new Point3i(maxillaCorner_);
		JugR.x+=maxilla_dim_x_/4;
		JugR.y+=maxilla_dim_y_/4;
		JugR.z+=maxilla_dim_z_/4*3;
		p_in_mm = new Point3d(JugR.x*voxelSize_in_mm_, JugR.y*voxelSize_in_mm_, (zs_-JugR.z)*voxelSize_in_mm_);
		landmarks.add(new TestLandmark(51, new Point3d(p_in_mm)));
		//CrestalR:
		Point3i CrestalR = new Point3i(maxillaCorner_);
		CrestalR.x+=maxilla_dim_x_/4;
		CrestalR.y+=maxilla_dim_y_/4;
		// Crestal points are 20 voxels above the maxilla's bottom face; ANS minus these gives the
		// maxilla-height results.
		CrestalR.z+=maxilla_dim_z_-20;
		p_in_mm = new Point3d(CrestalR.x*voxelSize_in_mm_, CrestalR.y*voxelSize_in_mm_, (zs_-CrestalR.z)*voxelSize_in_mm_);
		landmarks.add(new TestLandmark(61, new Point3d(p_in_mm)));
		//CrestalL:
		Point3i CrestalL = new Point3i(maxillaCorner_);
		CrestalL.x+=maxilla_dim_x_/4*3;
		CrestalL.y+=maxilla_dim_y_/4;
		CrestalL.z+=maxilla_dim_z_-20;
		p_in_mm = new Point3d(CrestalL.x*voxelSize_in_mm_, CrestalL.y*voxelSize_in_mm_, (zs_-CrestalL.z)*voxelSize_in_mm_);
		landmarks.add(new TestLandmark(62, new Point3d(p_in_mm)));
		//UEdgeL:
		Point3i UEdgeL = new Point3i(maxillaCorner_);
		// The ±15 here is in voxels and not mm, unlike the offsets around CUI and CLI.
		UEdgeL.x+=maxilla_dim_x_/2+15;
		UEdgeL.z+=maxilla_dim_z_;
		p_in_mm = new Point3d(UEdgeL.x*voxelSize_in_mm_, UEdgeL.y*voxelSize_in_mm_, (zs_-UEdgeL.z)*voxelSize_in_mm_);
		landmarks.add(new TestLandmark(54, new Point3d(p_in_mm)));
		//UEdgeR:
		Point3i UEdgeR = new Point3i(maxillaCorner_);
		UEdgeR.x+=maxilla_dim_x_/2-15;
		UEdgeR.z+=maxilla_dim_z_;
		p_in_mm = new Point3d(UEdgeR.x*voxelSize_in_mm_, UEdgeR.y*voxelSize_in_mm_, (zs_-UEdgeR.z)*voxelSize_in_mm_);
		landmarks.add(new TestLandmark(53, new Point3d(p_in_mm)));
		//UApexL:
		Point3i UApexL = new Point3i(maxillaCorner_);
		UApexL.x+=maxilla_dim_x_/2+15;
		UApexL.y+=20;
		UApexL.z+=maxilla_dim_z_-30;
		p_in_mm = new Point3d(UApexL.x*voxelSize_in_mm_, UApexL.y*voxelSize_in_mm_, (zs_-UApexL.z)*voxelSize_in_mm_);
		landmarks.add(new TestLandmark(56, new Point3d(p_in_mm)));
		//UApexR:
		Point3i UApexR = new Point3i(maxillaCorner_);
		UApexR.x+=maxilla_dim_x_/2-15;
		UApexR.y+=20;
		UApexR.z+=maxilla_dim_z_-30;
		p_in_mm = new Point3d(UApexR.x*voxelSize_in_mm_, UApexR.y*voxelSize_in_mm_, (zs_-UApexR.z)*voxelSize_in_mm_);
		landmarks.add(new TestLandmark(55, new Point3d(p_in_mm)));
		//LEdgeL:
		Point3i LEdgeL = new Point3i(mandibleCorner_);
		// The lower edge points sit on the mandible's top face (corner z), 15 voxels to each side
		// of its x centre.
		LEdgeL.x+=mandible_dim_x_/2+15;
		p_in_mm = new Point3d(LEdgeL.x*voxelSize_in_mm_, LEdgeL.y*voxelSize_in_mm_, (zs_-LEdgeL.z)*voxelSize_in_mm_);
		landmarks.add(new TestLandmark(58, new Point3d(p_in_mm)));
		//LEdgeR:
		Point3i LEdgeR = new Point3i(mandibleCorner_);
		LEdgeR.x+=mandible_dim_x_/2-15;
		p_in_mm = new Point3d(LEdgeR.x*voxelSize_in_mm_, LEdgeR.y*voxelSize_in_mm_, (zs_-LEdgeR.z)*voxelSize_in_mm_);
		landmarks.add(new TestLandmark(57, new Point3d(p_in_mm)));
		//LApexR:
		Point3i LApexR = new Point3i(mandibleCorner_);
		LApexR.x+=mandible_dim_x_/2-15;
		LApexR.y+=20;
		LApexR.z+=30;
		p_in_mm = new Point3d(LApexR.x*voxelSize_in_mm_, LApexR.y*voxelSize_in_mm_, (zs_-LApexR.z)*voxelSize_in_mm_);
		landmarks.add(new TestLandmark(59, new Point3d(p_in_mm)));
		//LApexL:
		Point3i LApexL = new Point3i(mandibleCorner_);
		LApexL.x+=mandible_dim_x_/2+15;
		LApexL.y+=20;
		LApexL.z+=30;
		p_in_mm = new Point3d(LApexL.x*voxelSize_in_mm_, LApexL.y*voxelSize_in_mm_, (zs_-LApexL.z)*voxelSize_in_mm_);
		landmarks.add(new TestLandmark(60, new Point3d(p_in_mm)));
			
		// The list holds types in insertion order. Some types share a position, and any type can
		// be looked up by scanning the list.
		return landmarks;
	}
	
	//=============================================================================
	private ArrayList<TestLandmark> createTransversalAnalysisLandmarks(ArrayList<TestLandmark> landmarks, Point3i CUI, Point3i CLI) {
		/**TRANSVERSAL ANALYSIS*/
		Point3d p_in_mm = new Point3d(CLI.x*voxelSize_in_mm_, CLI.y*voxelSize_in_mm_, (zs_-CLI.z)*voxelSize_in_mm_);
		// Works in mm from the voxel points CUI and CLI. All points take y = CLI's y plus 30 mm,
		// so they lie in one coronal plane, and CUI's own y is ignored.
		Point3d temp = new Point3d(p_in_mm);
		//all transversal landmarks lie in one coronal slice:
		double coronal_slice = temp.y + 30;
		//lower jaw, left side:
		p_in_mm = new Point3d(temp);
		// p_in_mm is mutated in place after each add, but every add stores a copy, so each stored
		// point keeps its own value.
		p_in_mm.x+=25;
		p_in_mm.y = coronal_slice;
		landmarks.add(new TestLandmark(165, new Point3d(p_in_mm)));
		// These offsets accumulate on the previous point: 163 ends 30 mm to the side of CLI and 15
		// mm lower.
		p_in_mm.x+=5;
		p_in_mm.y = coronal_slice;
		p_in_mm.z-=15;
		landmarks.add(new TestLandmark(163, new Point3d(p_in_mm)));
		//lower jaw, right side:
		p_in_mm = new Point3d(temp);
		p_in_mm.x-=25;
		p_in_mm.y = coronal_slice;
		landmarks.add(new TestLandmark(164, new Point3d(p_in_mm)));
		p_in_mm.x-=5;
		p_in_mm.y = coronal_slice;
		p_in_mm.z-=15;
		landmarks.add(new TestLandmark(162, new Point3d(p_in_mm)));
		//upper jaw:
		p_in_mm = new Point3d(CUI.x*voxelSize_in_mm_, CUI.y*voxelSize_in_mm_, (zs_-CUI.z)*voxelSize_in_mm_);
		// Upper-jaw points start from CUI in mm, but y is still forced to the same coronal slice.
		temp = new Point3d(p_in_mm);
		p_in_mm = new Point3d(temp);
		p_in_mm.x+=25;
		p_in_mm.y = coronal_slice;
		landmarks.add(new TestLandmark(161, new Point3d(p_in_mm)));
		// Types 161 and 167 share one position. Type 167 and its mirror 166 are the two points the
		// upper molar distance uses.
		landmarks.add(new TestLandmark(167, new Point3d(p_in_mm)));
		// Accumulated offsets: 159 lands at x+22 and z+15 from CUI, and 157 at x+12 and z+25. The
		// right side mirrors this in x.
		p_in_mm.x-=3;
		p_in_mm.y = coronal_slice;
		p_in_mm.z+=15;
		landmarks.add(new TestLandmark(159, new Point3d(p_in_mm)));
		p_in_mm.x-=10;
		p_in_mm.y = coronal_slice;
		p_in_mm.z+=10;
		landmarks.add(new TestLandmark(157, new Point3d(p_in_mm)));
		p_in_mm = new Point3d(temp);
		p_in_mm.x-=25;
		p_in_mm.y = coronal_slice;
		landmarks.add(new TestLandmark(160, new Point3d(p_in_mm)));
		landmarks.add(new TestLandmark(166, new Point3d(p_in_mm)));
		p_in_mm.x+=3;
		p_in_mm.y = coronal_slice;
		p_in_mm.z+=15;
		landmarks.add(new TestLandmark(158, new Point3d(p_in_mm)));
		p_in_mm.x+=10;
		p_in_mm.y = coronal_slice;
		p_in_mm.z+=10;
		landmarks.add(new TestLandmark(156, new Point3d(p_in_mm)));
		return landmarks;
	}
	
	
	//=============================================================================
	public ArrayList<TestResult> createPerrottiTestResults(ArrayList<TestLandmark> landmarks) {
		
		// Finds the needed landmarks by type, then produces one result for each Perrotti
		// measurement key, computed from mm coordinates. Any measurement whose landmarks are
		// missing keeps NaN.
		ArrayList<TestResult> results = new ArrayList<TestResult>();
		
		TestLandmark ans = null;
		TestLandmark nasion = null;
		TestLandmark menton = null;
		TestLandmark A = null;
		TestLandmark pogonion = null;
		TestLandmark goL = null;
		TestLandmark goR = null;
		TestLandmark coL = null;
		TestLandmark coR = null;
		TestLandmark crestalL = null;
		TestLandmark crestalR = null;
		
		// The checks are independent ifs, so a duplicated type resolves to the last matching
		// landmark in the list.
		for(TestLandmark lm : landmarks) {
			if(lm.getType() == 10) ans = lm;
			if(lm.getType() == 2) nasion = lm;
			if(lm.getType() == 13) menton = lm;
			if(lm.getType() == 21) pogonion = lm;
			if(lm.getType() == 7) A = lm;
			if(lm.getType() == 31) goL = lm;
			if(lm.getType() == 32) goR = lm;
			if(lm.getType() == 180) coL = lm;
			if(lm.getType() == 181) coR = lm;
			if(lm.getType() == 62) crestalL = lm;
			if(lm.getType() == 61) crestalR = lm;
		}
		
		// Iterates a HashMap key set, so the result order follows the map's iteration order, not
		// the order of the branches below.
		HashMap<Integer, Integer> types = CephAnalysisPerrotti.types_;
		
		for(Integer type : types.keySet()) {
			String name = CephAnalysisPerrotti.names_.get(type);
			double value = Double.NaN;
			
			if(type==CephAnalysisPerrotti.MEAS_SUPERIOR_VERTICAL_DIMENSION) {
				if(ans!=null && nasion!=null) {
					// Vertical distance in mm. Example: with a 300-voxel maxilla at 0.5 mm, N is
					// at voxel z 85 and ANS at 235, so the value is (235-85)*0.5 = 75 mm.
					value = nasion.getPoint().z - ans.getPoint().z;
				}
			}
			else if(type==CephAnalysisPerrotti.MEAS_INFERIOR_VERTICAL_DIMENSION)  {
				if(ans!=null && menton!=null) {
					value = ans.getPoint().z - menton.getPoint().z;
				}
			}
			else if(type==CephAnalysisPerrotti.MEAS_TOTAL_VERTICAL_DIMENSION)  {
				if(nasion!=null && menton!=null) {
					value = nasion.getPoint().z - menton.getPoint().z;
				}
			}
			else if(type==CephAnalysisPerrotti.MEAS_MAXILLARY_POSITION)  {
				if(A!=null && ans!=null) {
					// Difference along y: A is 20 voxels behind ANS, so at 0.5 mm this gives 10
					// mm.
					value = A.getPoint().y - ans.getPoint().y;
				}
			}
			else if(type==CephAnalysisPerrotti.MEAS_MANDIBULAR_POSITION) {
				if(pogonion!=null && ans!=null) {
					// Pogonion's y is the mandible corner's y and ANS's is the maxilla corner's y.
					// With corners at 130 and 50, this gives 80 voxels, which is 40 mm at 0.5 mm.
					value = pogonion.getPoint().y - ans.getPoint().y;
				}
			}
			else if(type==CephAnalysisPerrotti.MEAS_INTERMAXILLARY_RATIO)  {
				if(A!=null && ans!=null && pogonion!=null) {
					double mx = A.getPoint().y - ans.getPoint().y;
					double mb = pogonion.getPoint().y - ans.getPoint().y;
					// Subtracts the mandibular y offset from the maxillary one; with the figures
					// above, 10 - 40 = -30 mm.
					value = mx - mb;
				}
			}
			else if(type==CephAnalysisPerrotti.MEAS_VERTICALITY_LEFT) { //gonion left
				if(goL!=null && nasion!=null) {
					value = nasion.getPoint().z - goL.getPoint().z;
				}
			}
			else if(type==CephAnalysisPerrotti.MEAS_VERTICALITY_RIGHT) { //gonion right
				if(goR!=null && nasion!=null) {
					value = nasion.getPoint().z - goR.getPoint().z;
				}
			}
			else if(type==CephAnalysisPerrotti.MEAS_MANDIBLE_LEFT) {
				if(goL!=null && coL!=null) {
					// Gonion and condyle share x and y and differ only by half the mandible height
					// in z: 50 voxels, which is 25 mm at 0.5 mm.
					value = goL.getPoint().distance(coL.getPoint());
				}
			}
			else if(type==CephAnalysisPerrotti.MEAS_MANDIBLE_RIGHT) {
				if(goR!=null && coR!=null) {
					value = goR.getPoint().distance(coR.getPoint());
				}
			}
			else if(type==CephAnalysisPerrotti.MEAS_MAXILLA_HEIGHT_LEFT) {
				if(crestalL!=null && ans!=null) {
					// ANS is at maxilla z 225 and CrestalL at 280 in voxels, so the value is
					// 55*0.5 = 27.5 mm.
					value = ans.getPoint().z - crestalL.getPoint().z;
				}
			}
			else if(type==CephAnalysisPerrotti.MEAS_MAXILLA_HEIGHT_RIGHT) {
				if(crestalR!=null && ans!=null) {
					value = ans.getPoint().z - crestalR.getPoint().z;
				}
			}
			else if(type==CephAnalysisPerrotti.MEAS_VERTICALITY) {
				if(goL!=null && goR!=null && nasion!=null) {
					double left = nasion.getPoint().z - goL.getPoint().z;
					double right = nasion.getPoint().z - goR.getPoint().z;
					// The left and right landmarks are mirrored at the same heights, so this
					// left-minus-right value is 0 for the generated volume.
					value = left-right;
				}
			}
			else if(type==CephAnalysisPerrotti.MEAS_MANDIBLE_HEIGHT) {
				if(goL!=null && goR!=null && coL!=null && coR!=null) {
					double left = goL.getPoint().distance(coL.getPoint());
					double right = goR.getPoint().distance(coR.getPoint());
					value = left-right;
				}
			}
			else if(type==CephAnalysisPerrotti.MEAS_EMIMANDIBULAR_LENGTH) {
			}
			else if(type==CephAnalysisPerrotti.MEAS_MAXILLA_HEIGHT) {
				if(crestalL!=null && crestalR!=null && ans!=null) {
					double left = ans.getPoint().z - crestalL.getPoint().z;
					double right = ans.getPoint().z - crestalR.getPoint().z;
					value = left-right;
				}
			}
			//no test value computed, result stays NaN:
			else if(type==CephAnalysisPerrotti.MEAS_INCISAL_UPPER_AXIS) {}
			else if(type==CephAnalysisPerrotti.MEAS_INCISAL_LOWER_AXIS) {}
			else if(type==CephAnalysisPerrotti.MEAS_MANDIBULAR_GROWTH_DIRECTION) {}
			
			// Every key gets a result, even if the value is NaN, so the report lists all
			// measurements.
			TestResult newResult = new TestResult(name,value);
			results.add(newResult);
		}
		
		return results;
	}
	
	//=============================================================================
	public ArrayList<TestResult> createTransversalTestResults(ArrayList<TestLandmark> landmarks) {
		
		// Finds the two upper and two lower molar landmarks by type and computes the transversal
		// distances in mm; every other measurement key stays NaN.
		ArrayList<TestResult> results = new ArrayList<TestResult>();
		
		TestLandmark a46 = null;
		TestLandmark a36 = null;
		TestLandmark c16 = null;
		TestLandmark c26 = null;
		// The whole if/else-if chain is a single statement and so forms the loop body, despite its
		// indentation; each landmark matches at most one type.
		for(TestLandmark lm : landmarks)
			if(lm.getType()==164) a46 = lm;
		else if(lm.getType()==165) a36 = lm;
		else if(lm.getType()==166) c16 = lm;
		else if(lm.getType()==167) c26 = lm;
		
		// As in the Perrotti results, the output order follows HashMap iteration over the key set.
		HashMap<Integer, Integer> types = CephAnalysisTransversal.types_;
		for(Integer type : types.keySet()) {
			
			String name = CephAnalysisTransversal.names_.get(type);
			double value = Double.NaN;
			
			if(type==CephAnalysisTransversal.MEAS_UPPER_MOLAR_DISTANCE) {
				if(c16 != null && c26 != null) {
					// Types 166 and 167 lie 25 mm to either side of CUI in the same plane, so the
					// expected distance is 50 mm; the lower pair gives 50 mm the same way.
					value = c16.getPoint().distance(c26.getPoint());
				}
			} else if(type==CephAnalysisTransversal.MEAS_LOWER_MOLAR_DISTANCE) {
				if(a46 != null && a36 != null) {
					value = a46.getPoint().distance(a36.getPoint());
				}
			}
			
			TestResult newResult = new TestResult(name,value);
			results.add(newResult);
		}
		
		return results;
	}
	

	//=============================================================================
	//=============================================================================
	public static class TestLandmark {
		/**
		 * Holds the Point3d reference it is given; every caller in this class passes a fresh copy,
		 * so later changes to the caller's working point do not affect it.
		 */
		private Point3d point_ = null;
		private int type_;
		
		public TestLandmark(int type, Point3d p) {
			type_ = type;
			point_ = p;
		}
		public Point3d getPoint() {return point_;}
		public int getType() {return type_;}
	}
	
	//=============================================================================
	private static class TestResult {
		private String name_ = null;
		/**
		 * A named expected value. NaN marks a measurement for which no test value was computed.
		 */
		private double value_ = Double.NaN;
		
		public TestResult(String name, double value) {
			name_ = name;
			value_ = value;
		}
		public String getName() { return name_; }
		public double getValue() { return value_; }
	}
	
}
