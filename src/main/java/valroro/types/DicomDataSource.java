/*
 * A JavaBeans Activation DataSource that turns one image, with its study and patient, into DICOM
 * bytes. getInputStream does the whole build on every call. It decodes the image, saves it through
 * DcmImage to temporary files and loads them back, merging several frames into one multiframe
 * image that is saved again. Type 8 images are instead made into encapsulated STL attribute lists
 * in memory. The resulting lists are then written into one byte buffer using the transfer syntax
 * stored by setTransferSyntax, so that call must come first. generateAttributeLists is a separate
 * path that returns every list instead of bytes and uses the caller's proxy and enhanced-CT
 * choice.
 */
package valroro.types;

import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.DicomException;
import com.lansazo.dicom.TransferSyntax;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedList;

import javax.activation.DataSource;

import org.apache.commons.io.IOUtils;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

import valroro.pmdicom.PMEncapsulatedSTLIOD;
import valroro.service.DcmImage;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.tools.ImageTypeUtil;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;

import solmetra.types.CPatient;

/**
 * The DCMDataSource is a data source for MIME type "DICOM",
 * which transfers an image with one study and one patient as a DicomByteArray
 *
 *
 */
public class DicomDataSource implements DataSource {
	
	public static final String CONTENT_TYPE_DICOM = "DICOM";

	/**
	 * The stream handed out by getInputStream. It stays null until a call where both image and
	 * patient are set, and is replaced on each such call.
	 */
	private InputStream m_InputStream;
	/**
	 * The buffer filled by the last getInputStream call, also exposed by getOutputStream.
	 */
	private ByteArrayOutputStream m_OutputStream;

	/**
	 * Set only by setTransferSyntax. getInputStream reads its UID when writing every attribute
	 * list.
	 */
	private TransferSyntax m_TransferSyntax;
	
	private CImage m_SourceImage;
	private CStudy m_CStudy;
	private CPatient m_Patient;
	/**
	 * A scratch list rebuilt in each getInputStream call and cleared once its contents are
	 * written.
	 */
	private LinkedList<AttributeList> m_Attributes;

	/**
	 * May be null when the three-argument constructor is used. It is passed through as-is to
	 * saveImageDicom.
	 */
	private IImagingProxy m_ImagingProxy;
	/**
	 * Construct new DicomDataSource
	 * 
	 * @param cimage - Image
	 * @param cstudy - Study
	 * @param cpatient - Patient
	 */
	public DicomDataSource(CImage cimage, CStudy cstudy, CPatient cpatient) {
		this(null, cimage, cstudy, cpatient);
	}
	
	/**
	 * Construct a new DicomDataSource
	 * 
	 * @param imagingProxy - ImagingProxy
	 * @param cimage - Image
	 * @param cstudy - Study
	 * @param cpatient - Patient
	 */
	public DicomDataSource(IImagingProxy imagingProxy, CImage cimage, CStudy cstudy, CPatient cpatient) {
		m_SourceImage = cimage;
		m_CStudy = cstudy;
		m_Patient = cpatient;
		m_ImagingProxy = imagingProxy;
	}
	
	/**
	 * Get the content type of the data source
	 * 
	 * @return Returns the Content-Type of the data source - "DICOM"
	 */
	@Override
	public String getContentType() {
		return CONTENT_TYPE_DICOM;
	}

	/**
	 * Get an InputStream of ByteArrays, each of which is in DICOM format
	 * 
	 * @return IOStream of ByteArrays
	 */
	@Override
	public InputStream getInputStream() throws IOException {
		
		// Without an image or a patient nothing is built, and the previous stream is returned,
		// which is null if none was ever built.
		if ( m_SourceImage != null && m_Patient != null ) {
			
			DcmImage dcmImage = new DcmImage();			
			CDecodedImage cdimage = null;
			
			try {
				/*
				 * 3D volumes and STL models are decoded directly from the source image,
				 * other images are read from their original file into a CDecodedImage.
				 */
				if (( m_SourceImage.getImageType() == 5 && 
						m_SourceImage.getImageSubType() == 1 ) ||
						m_SourceImage.getImageType() == 8) {
							
					cdimage = new CDecodedImage(m_SourceImage);
					
				} else { // 2d			
					// String attribute 1 is used as a file path. The whole file is read into
					// memory before being decoded.
					File file = new File(m_SourceImage.getStringAttrib(1, null));
					byte[] bytes;
					try (FileInputStream fis = new FileInputStream(file)) {
						bytes = IOUtils.toByteArray(fis);
					}
					cdimage = new CDecodedImage(m_SourceImage.getImageInfo(), bytes);
					cdimage.decode(true);
				}
							
				// No encapsuled STL here
				if(m_SourceImage.getImageType() != 8) {
					//We write the image to tmp folder and read it as DicomByteArray
					String ourAETitle = "";
					boolean useProcessedImage = false;
					boolean enhancedCT = true;
					boolean sendAnnotations = false;
					boolean anonymize = false; 
					boolean sendLUT = false;
					String[] forcedSOPClasses = null;
					String[] forcedModalities = null;
					int nCompressMode = 0;
					// The temporary file's path is the target handed to saveImageDicom, which
					// returns the list of paths it actually wrote.
					File tmpFile = File.createTempFile("PMDCM_", ".tmp",new File(FileTools.getTempDir()));
					
					LinkedList<String> files = dcmImage.saveImageDicom( m_ImagingProxy, ourAETitle, m_Patient, cdimage, useProcessedImage, enhancedCT, 
							m_CStudy, tmpFile.getPath(), null, sendAnnotations, anonymize, 0, false, 
							sendLUT, forcedSOPClasses, forcedModalities, nCompressMode);
					
					/* The saved files are processed as follows:
					 * 
					 * 1. Read them back to CDecodedImages
					 * 2. If there are more than 1 frame, we wrap them with ImageTools.createMFCImageFromSingleFrames
					 * 3. Resave the wrapped multi-frame image to DICOM 
					 */
					
					//1. Read each saved file
					LinkedList<CDecodedImage> cdimages = new LinkedList<>(); //For multiframe ei3d
					m_Attributes = new LinkedList(); 
					
					// Every saved file is loaded into the same dcmImage, so after the loop it
					// holds only the last one. Each file is deleted once its image has been taken.
					for(String tmpfile : files) {
						File f = new File(tmpfile);
						dcmImage.loadFile(f); //Load it
						cdimages.add(dcmImage.getCDImage()); //Create a CDecodedImage object
						f.delete(); //Delete the tmp file
					}
					
					//2. If there are more frames, compile them as one multiframe image with ImageTools
					if(cdimages.size() > 1) {
						CImage cimageMF = null;
						CDecodedImage cdimageMF = null;
						try {
							cimageMF = ImageTools.createMFCImageFromSingleFrames(cdimages, m_Patient);
						} catch(Throwable e ) {
							RxLogWriter.LOG.catching(e);
						}
						
						//3. Resave the wrapped image to DICOM and load it
						if ( cimageMF != null ) {
							cdimageMF = new CDecodedImage(cimageMF);
							
							enhancedCT = true;
							
							LinkedList<String> filesdcmImage = dcmImage.saveImageDicom( m_ImagingProxy, ourAETitle, m_Patient, cdimageMF, useProcessedImage, enhancedCT, 
								m_CStudy, tmpFile.getPath(), null, sendAnnotations, anonymize, 0, false, 
								sendLUT, forcedSOPClasses, forcedModalities, nCompressMode);
							
							// Only the first resaved file is loaded. It replaces the last single
							// frame in dcmImage, so the merged image's attributes are what gets
							// written.
							if (filesdcmImage != null && !filesdcmImage.isEmpty()) {
								File f = new File(filesdcmImage.getFirst());
								dcmImage.loadFile(f);
								f.delete();
							}
						}
					}
									
					AttributeList attrList = dcmImage.getAttributeList();
					m_Attributes.add(attrList); //add the attribute list of the last loaded file
					
				} else { //STL /encapsulated STL file in memory
					
					byte[] modelData = PMEncapsulatedSTLIOD.createSTLBytes(m_SourceImage);
					m_Attributes = new LinkedList(Arrays.asList(PMEncapsulatedSTLIOD.getAttributeLists(
							m_Patient,
		                    null,
		                    null,
		                    m_CStudy,
		                    m_SourceImage,
		                    false,
		                    null,
		                    "model/stl",
		                    modelData
		                    )));
				}
			} catch (Exception e) {
				// Build failures are logged, not rethrown, and execution continues into the write
				// step.
				RxLogWriter.LOG.catching(e);
			}
			
			try {
				m_OutputStream = new ByteArrayOutputStream();
				
			    // Each list is written in turn into the same buffer with a file meta header, so
			    // several lists produce concatenated DICOM streams.
			    for(AttributeList list : m_Attributes)
			    	list.write(m_OutputStream, m_TransferSyntax.getUID(), true, false);
			    
			} catch( IOException | DicomException e ) {
				RxLogWriter.LOG.catching(e);
			}
	        			
			m_Attributes.clear();
			// The input stream is a snapshot of the buffer's bytes taken after all lists are
			// written.
			m_InputStream = new ByteArrayInputStream(m_OutputStream.toByteArray());
		}

		return m_InputStream;
		
	}

	/**
	 * Get the name of the data source
	 * 
	 * @return Returns null
	 */
	@Override
	public String getName() { 
		return null; 
	}

	/**
	 * Get the output stream as a byte array
	 * 
	 * @return Returns the DicomDataSource as an output stream of byte array
	 */
	@Override
	public OutputStream getOutputStream() throws IOException {
		return m_OutputStream;
	}
	
	/**
	 * Set the transfer syntax for the DicomDataSource
	 * 
	 * @param transferSyntax - Transfer syntax, see TransferSyntaxes....
	 * @return true if transfer syntax is known, false otherwise
	 */
	public boolean setTransferSyntax(String transferSyntax) {
		// The syntax is stored even when it is not recognized, so a false return does not undo the
		// assignment.
		m_TransferSyntax = new TransferSyntax(transferSyntax);
		
		//com.lansazo describes unknown transfer syntaxes as "Unrecognized"
		if(m_TransferSyntax.getDescription().equals("Unrecognized"))
			return false;
		else 
			return true;
	}
	
	/**
	 * Returns a list of attribute lists that can be used to construct a dicom file,
	 * or which is produced from a dicom file.
	 * @param imagingProxy - ImagingProxy
	 * @param aeUsesEnchancedCT - If ae uses enhanced ct
	 * @return - LinkedLis<AttributeList> containing the attribute lists for images <br> 
	 * 			 For single frame images, there is just one attributelist. But for multiframe images
	 *           there may be many attributelists
	 * @throws IOException - if something goes wrong when creating the file
	 * @throws Exception - if something goes wrong in the file creation process
	 */
	public LinkedList<AttributeList> generateAttributeLists(IImagingProxy imagingProxy, boolean aeUsesEnchancedCT) throws IOException, Exception {
		// A DicomDataSourceException here signals the missing image before any DICOM work begins.
		if (m_SourceImage == null)
			throw new DicomDataSourceException("Failed to generate attributes. Source image is null.");
		// getDcmImage supplies both the image to save and the DcmImage used to load the results
		// back.
		DcmImage dcmImage = getDcmImage();
				
		CDecodedImage cdimage = dcmImage.getCDImage();
		LinkedList<AttributeList> attrLists = new LinkedList();
				
		//if this is not stl we save it 
		if(m_SourceImage.getImageType() != 8) {
			//We write the image to tmp folder and read it as DicomByteArray
			String ourAETitle = "";
			boolean useProcessedImage = false;
			boolean enhancedCT = aeUsesEnchancedCT;
			boolean sendAnnotations = false;
			boolean anonymize = false; 
			boolean sendLUT = false;
			String[] forcedSOPClasses = null;
			String[] forcedModalities = null;
			int nCompressMode = 0;
			File tmpFile = File.createTempFile("PMDCM_", ".tmp",new File(FileTools.getTempDir()));
			
			// Unlike getInputStream, this uses the proxy argument rather than the field. It keeps
			// one attribute list per saved file with no merging, so a multiframe result gives
			// several lists.
			LinkedList<String> files = dcmImage.saveImageDicom( imagingProxy, ourAETitle, m_Patient, cdimage, useProcessedImage, enhancedCT, 
			m_CStudy, tmpFile.getPath(), null, sendAnnotations, anonymize, 0, false, 
			sendLUT, forcedSOPClasses, forcedModalities, nCompressMode);

			//Read each saved file and collect its attribute list
			for(String tmpfile : files) {
				File f = new File(tmpfile);
				dcmImage.loadFile(f); //Load it
				AttributeList attrList = dcmImage.getAttributeList();
				attrLists.add(attrList);//Add the attributeList to our list of lists
				f.delete(); //Delete the tmp file
			}

		} else {//STL /encapsulated STL file in memory
			
			byte[] modelData = PMEncapsulatedSTLIOD.createSTLBytes(m_SourceImage);
			attrLists = new LinkedList(Arrays.asList(PMEncapsulatedSTLIOD.getAttributeLists(
					m_Patient,
                    null,
                    null,
                    m_CStudy,
                    m_SourceImage,
                    false,
                    null,
                    "model/stl",
                    modelData
                    )));
		}
		return attrLists;
	}
	
	/**
	 * Helper method to get DcmImage
	 * @return DcmImage
	 * @throws Exception If something goes wrong
	 */
	private DcmImage getDcmImage() throws Exception {
		DcmImage dcmImage = new DcmImage();

		// A type 5, subtype 1 image with no raw image can only be loaded from its array.
		// Everything else is wrapped in a CDecodedImage, and only 2D images are decoded right
		// away.
		if(m_SourceImage.getImageType() == 5 && 
				m_SourceImage.getImageInfo().getImageSubType() == 1 && m_SourceImage.getRawImage() == null)
		{
			dcmImage.loadImage(m_SourceImage.getArrImage()); //only loadable by array
		} else {
			CDecodedImage cdimage = new CDecodedImage(m_SourceImage);
			dcmImage.setCDImage(cdimage);
			
			if(ImageTypeUtil.is2DImage(m_SourceImage)) {
				cdimage.decode();
			}
		}

		return dcmImage;		
	}
}
