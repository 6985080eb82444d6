/*
 * Saves a captured image for a patient through the imaging proxy, choosing between a local write
 * and a server write. For image type 5 the pixel data may first be clamped to 12 bits. The proxy's
 * image path then picks the route: if that file exists and is writable, a record is inserted with
 * a placeholder raw image, and the DICOM file is written locally, plus a JPEG thumbnail when it is
 * compressed. Otherwise the image bytes are sent with the insert, optionally replaced first by a
 * DICOM compressed on the client. The caller's CImage is changed temporarily and its raw image is
 * put back afterwards.
 */
package torrotor.persistence;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import valroro.service.DcmImage;

import sellemex.iclient.IDicomServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.tools.IpFile;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.melmetra.ImageAttrib;

import solmetra.tools.PermissionTokenTool;
import solmetra.types.CPatient;

public class ImagePersistence {

	/**
	 * Returns the CImage produced by the insert call. Exceptions from the insert, the DICOM save
	 * and the thumbnail write propagate, but a failing getImagePath is swallowed.
	 */
	public static CImage insertImage(CImage cimage, CPatient cpatient, IImagingProxy imagingProxy, int deviceId, IDicomServices dicomServices) throws Exception
	{

		int i,j,d;
		CImage savedImage=null;
		String fileName;

		/** For image type 5, clamp pixel values to 12 bits when the 12-bit check is on */
		if(cimage.getImageInfo().getImageType() == 5) {

			int bitdepth = RxSettings.getGN(185, 1);

			if(bitdepth==0) {
				RxLogWriter.LOG.debug("Img3DModule:insertImage:12-bit check on");

				RawImage ri = cimage.getRawImage();
				if(ri != null) {
					short[][] data = ri.getData16();
					if(data != null) {
						for (i=data.length;--i>=0;){
							for (j=data[i].length;--j>=0;){
								d=data[i][j];
								// Masking with 0xffff reads the short as unsigned, so a stored -1
								// becomes 65535 and is clamped to 4095 instead of failing the >
								// 4095 test as a negative number.
								d&=0xffff;
								if (d > 4095){
									data[i][j]=4095;
								}
							}
						}
					}
				}

			}

			String path=null;

			// A failure here leaves path null, which sends the image down the server route.
			try {
				path = imagingProxy.getImagePath(cimage.getImageInfo());
			} catch (Exception e){}

			/** Whether the server has to write the image */
			boolean serverWrite=true;

			if(path != null) {
				File imageFile = new File(path);

				if(imageFile.exists() && imageFile.canWrite()) {

					/** Image path is writable, so the image is written locally */
					serverWrite=false;

					RawImage orig=cimage.getRawImage();
					// An empty raw image is swapped in so the insert call does not carry the pixel
					// data. The original is restored right after, because cdimage still needs it
					// for the local DICOM write below.
					RawImage dummy=new RawImage(0,0,0,(short[][])null,null);

					cimage.setRawImage(dummy);
					savedImage = ImageTools.insertImage(imagingProxy, cpatient, null, cimage, cimage.getArrImage(), deviceId, false, path, dicomServices);
					cimage.setRawImage(orig);
					// String attribute 1 of the saved image names the local file the DICOM is
					// written to. A blank value aborts before anything is written.
					fileName=savedImage.getStringAttrib(1);

					if(fileName == null || fileName.trim().length() < 1) {
						throw new Exception("Could Not Get FileName Attr From Server");
					}

					CDecodedImage cdimage=new CDecodedImage(cimage);


					/** Write image to disk as DICOM */

					String clientAeTitle="ROMEXIS";
					boolean sendAnnotations=false;
					boolean sendLUT=false;
					String[] forcedSOPClasses=null;
					String[] forcedModalities=null;

					RxLogWriter.LOG.debug("Img3DModule:insertImage:writing image to local file:"+ fileName);

					int losslessCompress = RxSettings.getGN(195, 0);
					int lsCompress = RxSettings.getGN(196, 0);
					int nCompressMode = 0;

					// LOSSLESS wins when both settings are on. When neither is on, nCompressMode
					// stays 0 and no thumbnail is written.
					if(losslessCompress > 0 || lsCompress > 0) {

						if(losslessCompress > 0) {
							nCompressMode = 195;
							RxLogWriter.LOG.debug("Compress DICOM image as using LOSSLESS mode");
						}
						else if(lsCompress > 0) {
							nCompressMode = 196;
							RxLogWriter.LOG.debug("Compress all saved DICOM image as using LS mode");
						}
					}

					DcmImage.saveImage(clientAeTitle, cpatient, cdimage, false, true, null, fileName, null, sendAnnotations, sendLUT, forcedSOPClasses, forcedModalities, nCompressMode);
					imagingProxy.refreshNotFoundSyncFiles(savedImage.getImageID());
					/** Write thumbnail for compressed images */

					if(nCompressMode > 0) {
						
						String fileNameThumb = imagingProxy.getThumbnailPath(savedImage.getImageInfo(), "jpg");
						RawImage rawImage = cdimage.getCImage().getRawImage();
						BufferedImage bImage=null;
						if(rawImage!=null)
						{
							// Picks the middle frame: 5 frames gives (5+1)/2 = 3, and 4 frames
							// gives (4+1)/2 = 2.
							int nFrame=(rawImage.getNumFrames()+1)/2;
							bImage=rawImage.getFrameAsBufferedImage(nFrame, 8);
							bImage=ImageTools.scale16to8(bImage);
						}

						boolean setReadOnly=false;
						final float THUMBNAIL_QUALITY=0.9f;
						int colorContent = 1;

						IpFile.writeImage(bImage,fileNameThumb,colorContent,THUMBNAIL_QUALITY,setReadOnly,96);

						ImageAttrib attrib = cimage.getAttrib(101);

						// Only when the image has no attribute 101 is one created with the
						// thumbnail path and stored through the proxy; an existing attribute is
						// left as it is.
						if(attrib == null) {
							attrib = new ImageAttrib();
							attrib.setAttribType(101);
							attrib.setStringValue(fileNameThumb);
							attrib.setImageID(savedImage.getImageInfo().getImageID());
							imagingProxy.updateImageAttrib(null, attrib, PermissionTokenTool.getUser().getUserToken());
						}
					}

				}

			}

			/** Send the image to the server for writing */
			if(serverWrite) {

				// ri holds the original raw image so it can be restored after the compression
				// branch may clear it.
				RawImage ri =cimage.getRawImage();
				byte[] arrImage = cimage.getArrImage();

				/** Firstly if image as DICOM is wanted, do the conversion */
				int useDICOMCompression = RxSettings.getGN(195, 0);
				boolean bCompressOnClient =  (RxSettings.getGN(1400, 1) == 0);
				boolean bCompressTaskOK=false;
				boolean bUseDelayedWrite = (RxSettings.getGN(1401, 0) == 1);

				if(useDICOMCompression > 0 && bCompressOnClient) {

					RawImage rawImage = cimage.getRawImage();
					BufferedImage bImage=null;
					if(rawImage!=null)
					{
						int nFrame=(rawImage.getNumFrames()+1)/2;
						bImage=rawImage.getFrameAsBufferedImage(nFrame, 8);
						bImage=ImageTools.scale16to8(bImage);
					}


					if(bImage!=null) {

						bCompressTaskOK=true;

						//convert the image to TIFF format
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// The scaled middle frame is encoded as TIFF and set as cimage's array
						// image, so the temporary DICOM below is built from it.
						ImageIO.write(bImage, "tif", baos);
						baos.flush();
						byte[] imageInByte = baos.toByteArray();
						baos.close();

						//use the TIFF bytes as the image data
						cimage.setArrImage(imageInByte);


						// With delayed write on, cimage only gets the TIFF bytes, while arrImage
						// still holds the original array that is passed to the insert.
						if(!bUseDelayedWrite) {

							// The compressed DICOM is written to a file in the temp directory,
							// read back as the upload bytes, then deleted.
							String dicomFileName=  new File(System.getProperty("java.io.tmpdir"), "converted.dcm").getPath();
							String clientAeTitle="DUMMY";
							
							CDecodedImage temp = new CDecodedImage(cimage);
							int nCompressionMode=195;
							DcmImage.saveImage(clientAeTitle, cpatient, temp, false, true, null, dicomFileName, null, false, false, 1, false, null, null, nCompressionMode);
							
							arrImage = FileTools.readAsBytes(dicomFileName);

							File fileToDelete = new File(dicomFileName);
							if(fileToDelete.exists()) {
								fileToDelete.delete();
							}

							// Raw pixels are dropped only when the DICOM bytes were read, so the
							// insert carries just the compressed file. A null read marks the task
							// as failed and keeps the raw image.
							if(arrImage != null) {
								cimage.setRawImage(null);
							}
							else
								bCompressTaskOK=false;
						}
					}
				}

				savedImage = ImageTools.insertImage(imagingProxy, cpatient, null, cimage, arrImage, deviceId, false, dicomServices);

				//must put rawImage back!!!
				if(useDICOMCompression > 0 && bCompressOnClient && ri != null && bCompressTaskOK) {
					// In delayed-write mode the raw image was never cleared, so this restore just
					// sets the same object again.
					cimage.setRawImage(ri);
				}
			}
		}
		else {
			// All other image types go straight to the insert with their array image, with no
			// clamping and no local write.
			savedImage = ImageTools.insertImage(imagingProxy, cpatient, null, cimage, cimage.getArrImage(), deviceId, false,false);
		}

		return savedImage;
	}
	
}
