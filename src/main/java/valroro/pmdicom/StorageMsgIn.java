/*
 * Converts a parsed DICOM attribute list into the application's patient and image objects.
 * patientFromAttribList builds a Person from the patient tags and wraps it in a CPatient.
 * cdimageFromAttribList first checks that the SOP class is an image storage class. It then decodes
 * the pixels into either a multi-frame RawImage or a BufferedImage and copies study, series,
 * equipment, dose and private-tag values into numbered CImage attributes. The private helpers each
 * read one group of tags and write into the same CImage, so a later writer wins when two of them
 * set the same attribute id.
 */
package valroro.pmdicom;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.AttributeTag;
import com.lansazo.dicom.DicomException;
import com.lansazo.dicom.ModalityTransform;
import com.lansazo.dicom.OtherByteAttribute;
import com.lansazo.dicom.PersonNameAttribute;
import com.lansazo.dicom.PixelDataAttribute;
import com.lansazo.dicom.SOPClass;
import com.lansazo.dicom.SequenceAttribute;
import com.lansazo.dicom.SequenceItem;
import com.lansazo.dicom.SpecificCharacterSet;
import com.lansazo.dicom.TagFromName;
import com.lansazo.dicom.VOITransform;
import com.lansazo.display.SourceImage;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;

import ralradex.tools.RxLogWriter;

import valroro.types.DcmConstants;
import valroro.types.PatientPosition;
import valroro.types.PhantomType;
import valroro.types.PmPrivateTags;

import sellemex.tools.CImageContent;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.types.ToothMask;
import sellemex.melmetra.ImageAttrib;
import sellemex.melmetra.ImageInfo;

import solmetra.types.CPatient;
import solmetra.melmetra.Person;

/**
 * Holds only static methods; the private constructor stops anyone from creating instances.
 */
public class StorageMsgIn {

	private StorageMsgIn() {
		// nothing here
	}

	/**
	 * Builds a patient from the list's ID, name, birth name, birth date, sex and occupation tags,
	 * then applies any private image-info bytes to the same Person. A missing first or last name
	 * is returned as an empty string, never null.
	 */
	static public CPatient patientFromAttribList(AttributeList list) {

		Person person = new Person();
		String id = null;
		String name = null;

		// An empty PatientID leaves the external ID unset; a non-empty one is stored trimmed.
		id = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.PatientID);
		if (id != null && id.length() > 0) {
			person.setExternalID(id.trim());
		}

		id = Attribute.getSingleStringValueOrNull(list, TagFromName.OtherPatientIDs);
		// Set even when the tag is absent, so the other ID may be null.
		person.setOtherID(id);

		// If reading the name as a string throws, name stays null and the raw-byte path below
		// takes over.
		try{
			name = Attribute.getSingleStringValueOrEmptyString(list,  TagFromName.PatientName);
		}
		catch(Exception e){
			RxLogWriter.LOG.debug("StorageMsgIn:patientFromAttribList:PatientName:"+e);
		}
		// The fallback decodes the raw bytes with the attribute's own character set. A decode
		// error yields "dicom^error", which parsePersonName splits into last name "dicom" and
		// first name "error".
		if(name == null){
			Attribute natt = list.get(TagFromName.PatientName);
			RxLogWriter.LOG.debug("StorageMsgIn:patientFromAttribList:PatientName:"+natt.getClass().getName());
			if(natt instanceof PersonNameAttribute){
				PersonNameAttribute pnatt = (PersonNameAttribute) natt;
				SpecificCharacterSet scs = pnatt.getSpecificCharacterSet();
				try {
					name = scs.translateByteArrayToString(pnatt.getByteValues(), 0, pnatt.getByteValues().length);
				} catch (DicomException ex) {
					name = "dicom^error";
				}
			}
		}
		if (name != null) {
			parsePersonName(name, person);
		}

		String str = Attribute.getSingleStringValueOrNull(list,
				TagFromName.PatientBirthName);
		if (str != null) {
			person.setMaidenName(str.trim());
		}

		str = Attribute.getSingleStringValueOrNull(list,
				TagFromName.PatientBirthDate);
		// The birth date must parse as a whole number; any other text is logged and the date is
		// left unset.
		if (str != null && str.length() > 0) {
			try {
				person.setDateOfBirth(Integer.parseInt(str));
			} catch(NumberFormatException ee){
				RxLogWriter.LOG.debug("StorageMsgIn:patientFromAttribList:PatientBirthDate format error:"+str);
			}
		}

		str = Attribute.getSingleStringValueOrNull(list, TagFromName.PatientSex);
		// Only a one-character sex value is kept; empty or longer values are dropped.
		if (str != null && str.length() == 1) {
			person.setGender(str);
		}

		str = Attribute.getSingleStringValueOrNull(list,TagFromName.Occupation);
		person.setOccupation(str);

		// Replace missing names with empty strings
		if (person.getFirstName() == null){
			person.setFirstName("");
		}
		if (person.getLastName() == null){
			person.setLastName("");
		}

		// The image-info bytes are passed as null when the tag is missing or is not an OB
		// attribute. Any failure is logged so that the patient is still returned.
		try{
			Attribute iia = list.get(new AttributeTag(DcmConstants.RX_PRIVATE_IMAGE_GROUP, DcmConstants.RX_PRIVATE_IMAGE_INFO));
			byte[] iibytes = null;
			if (iia != null && iia instanceof OtherByteAttribute){
				iibytes = ((OtherByteAttribute) iia).getByteValues();
			}
			DicomAttributeConstructUtil.updateInfoFromImageInfoData(iibytes, null, person);
		}
		catch(Exception ex){
			RxLogWriter.LOG.error(ex);
		}

		return new CPatient(person, null);

	}

	/**
	 * Same as the three-argument form with ignorenodata false, so a list without decodable pixels
	 * makes this throw.
	 */
	static public CDecodedImage cdimageFromAttribList(AttributeList list,
			byte[] arrImage) throws Exception {
		return cdimageFromAttribList(list, arrImage, false);
	}
	
	// Imports a DICOM image
	static public CDecodedImage cdimageFromAttribList(AttributeList list,
			byte[] arrImage, boolean ignorenodata) throws Exception {

		// Rejects non-image SOP classes before any pixel work; the same class UID is stored under
		// attribute 2006 near the end.
		String sopClassUID = Attribute.getSingleStringValueOrEmptyString(list,
				TagFromName.SOPClassUID);
		SourceImage sImg = null;
		BufferedImage bimage = null;
		RawImage rawImage = null;

		if (!SOPClass.isImageStorage(sopClassUID)) {
			throw new DicomException("Data does not represent an image file:"
					+ sopClassUID);
		}
		String modality = Attribute.getSingleStringValueOrEmptyString(list,
				TagFromName.Modality);

		ImageInfo imageInfo = new ImageInfo();
		// Missing Columns, Rows or BitsAllocated become 0, and missing SamplesPerPixel or
		// NumberOfFrames become 1. PixelRepresentation 1 marks signed samples.
		int width = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Columns, 0);
		int height = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Rows, 0);
		int depth = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.BitsAllocated, 0);
		int samples = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.SamplesPerPixel,1);
		int numFrames = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.NumberOfFrames,1);
		boolean signed = (Attribute.getSingleIntegerValueOrDefault(list, TagFromName.PixelRepresentation,0) == 1);
		double rescale = -99999.0; // sentinel: no rescale intercept found
		// Multi-frame 16-bit data is read directly into a RawImage; everything else goes through
		// SourceImage into a BufferedImage. The intercept comes from the modality transform first,
		// and from the RescaleIntercept tag only if the sentinel is still there.
		if(numFrames>1 && depth == 16){
			// Need CTData; process image data
			ModalityTransform mt = new ModalityTransform(list);
			if(mt != null){
				rescale = mt.getRescaleIntercept(0);
			}
			Attribute pixelAttr = list.get(TagFromName.PixelData);
			if (pixelAttr != null){
				if(rescale == -99999.0){
					rescale = Attribute.getSingleDoubleValueOrDefault(list, TagFromName.RescaleIntercept, -99999.0);
				}
				if(pixelAttr instanceof PixelDataAttribute) {
					PixelDataAttribute attr = (PixelDataAttribute) pixelAttr;
					short[][] data = attr.getPixelValues();
					if(rescale != -99999.0){
						Double defi = Double.parseDouble("-1000");
						// Intercepts of -1000 and -1024 leave the samples untouched. Any other
						// intercept shifts every sample by intercept + 1000, clamped to 0..32767.
						// Example: intercept 0 gives offs 1000, so an unsigned sample 500 becomes
						// 1500 and a signed -2000 becomes 0.
						if(rescale != defi && rescale != -1000.0 && rescale != -1024.0){
							// re-scaling
							int offs = (int) ( rescale -  defi);
							for(int ii=0; ii<data.length; ii++){
								for(int jj=0; jj<data[ii].length; jj++){
									// Unsigned samples are masked to 0..65535 before the shift, so
									// values above 32767 are not read as negative; signed samples
									// keep their sign.
									int v = signed?(int) data[ii][jj]:(((int) data[ii][jj]) & 0xffff);
									v += offs;
									if(v<0)v=0;
									if(v>32767)v=32767;
									data[ii][jj]=(short) v;
								}
							}
						}
					}
					rawImage = new RawImage(width, height, numFrames, data, null);
				}
				else{
					// Pixel data that is not a PixelDataAttribute arrives as one flat short array
					// instead of per-frame arrays, and gets the same shift and clamp.
					short [] data = pixelAttr.getShortValues();
					if(rescale != -99999.0){
						Double defi = Double.parseDouble("-1000");
						if(rescale != defi && rescale != -1000.0 && rescale != -1024.0){
							// re-scaling
							int offs = (int) ( rescale - defi);
							for(int ii=0; ii<data.length; ii++){
								int v = signed?(int) data[ii]:(((int) data[ii]) & 0xffff);
								v += offs;
								if(v<0)v=0;
								if(v>32767)v=32767;
								data[ii]=(short) v;
							}
						}
					}
					rawImage = new RawImage(width, height, numFrames, data, null);
				}
			}
		} 
		else if(bimage == null){
			// Only the first buffered image of the source is used on this path.
			sImg = new SourceImage(list);
			if (sImg != null) {
				BufferedImage [] imgs = sImg.getBufferedImages();
				if(imgs != null && imgs.length > 0){
					bimage = imgs[0];
				}
			}
			// For CT, 16-bit images backed by a DataBufferUShort are shifted in place by 1000 +
			// intercept and clamped to 0..32767. Only -1000 is exempt here, so -1024 gives diff
			// -24 and a sample of 20 becomes 0. Other buffer types are left as decoded.
			if(modality.equals("CT")){
				ModalityTransform mt = sImg.getModalityTransform();
				if(mt != null){
					rescale = mt.getRescaleIntercept(0);
					RxLogWriter.LOG.debug("StorageMsgIn:cdimageFromAttribList:SourceImage:rescale:"+rescale);
					if(depth == 16
							&& rescale != -1000.0
							&& bimage != null
							&& bimage.getRaster().getDataBuffer() instanceof DataBufferUShort) {
						short [] data = ((DataBufferUShort) bimage.getRaster().getDataBuffer()).getData();
						int diff = (int) (1000.0 + rescale);
						for (int i = 0; i < data.length; i++){
							int v = signed?(int) data[i]:(((int) data[i]) & 0xffff);
							v += diff;
							if(v < 0) v = 0;
							if(v > 32767) v = 32767;
							data[i]= (short) v; 
						}
					}
					else{
						RxLogWriter.LOG.debug("StorageMsgIn:cdimageFromAttribList:SourceImage:rescale:don't rescale this data type");
					}

				}
			}
		}
		// With ignorenodata true the method carries on without pixels and returns an image that
		// holds only attributes.
		if (bimage == null && rawImage == null && ignorenodata==false) {
			throw new DicomException("Data does not represent an image file");
		}

		// A TYPE_CUSTOM image is rebuilt from its color model, a compatible sample model and the
		// data buffer of getData(), which the Java API returns as a copy. If the rebuild fails,
		// the original image is kept and the error is logged.
		if(bimage != null && bimage.getType() == BufferedImage.TYPE_CUSTOM){
			RxLogWriter.LOG.info("StorageMsgIn.cdimageFromAttribList: regenerate BufferedImage of type TYPE_CUSTOM");
			try {
				SampleModel sm = bimage.getColorModel().createCompatibleSampleModel(bimage.getWidth(), bimage.getHeight());
				WritableRaster raster = Raster.createWritableRaster(sm, bimage.getData().getDataBuffer(), new java.awt.Point(0,0));
				bimage = new BufferedImage(bimage.getColorModel(), raster, true, null);
				RxLogWriter.LOG.info("BufferedImage regenerated successfully, new type is "+bimage.getType());
			}
			catch (Exception e) {
				RxLogWriter.LOG.info("Continue with BufferedImage of type TYPE_CUSTOM because regeneration failed due to the following error:");
				RxLogWriter.LOG.catching(e);
			}
		}

		// A missing PhotometricInterpretation counts as MONOCHROME2; only MONOCHROME1 marks the
		// image for inversion once it is attached.
		String photomInterp = Attribute.getSingleStringValueOrDefault(list, TagFromName.PhotometricInterpretation, "MONOCHROME2");
		boolean inverted = photomInterp.equals("MONOCHROME1");
		
		// Bit depth is bits per sample times samples per pixel, e.g. 8 × 3 = 24 for a three-sample
		// image.
		imageInfo.setBitDepth(depth * samples);
		imageInfo.setImageFormat("dcm");
		imageInfo.setImageSource(6);
		imageInfo.setImageDate(getDateForImage(list));
		imageInfo.setImageTime(getTimeForImage(list));

		String slt = Attribute.getSingleStringValueOrNull(list, TagFromName.SliceThickness);
		// A present SliceThickness alone is enough to make a secondary-capture image CT in
		// getImageTypeByModality.
		imageInfo.setImageType(getImageTypeByModality(modality, width, height, numFrames, (slt!=null)));
		// Multi-frame images try the functional group sequences first. Every image then falls back
		// to PixelSpacing, and then to ImagerPixelSpacing, while the size is still 0.
		if(numFrames > 1){
			imageInfo.setPixelSize(getPixelSizeEnhCT(list));
			if(imageInfo.getPixelSize()==0){
				imageInfo.setPixelSize(getPixelSize(list, TagFromName.PixelSpacing));
			}
		}
		else{
			imageInfo.setPixelSize(getPixelSize(list, TagFromName.PixelSpacing));
		}
		if (imageInfo.getPixelSize() == 0) {
			imageInfo.setPixelSize(getPixelSize(list, TagFromName.ImagerPixelSpacing));
		}

		if (modality.equals("IO")) {
			imageInfo.setToothMask(getToothMask(list));
		}
		// Type 5 is the value getImageTypeByModality assigns to CT data.
		if (imageInfo.getImageType() == 5) {
			if (numFrames > 1) {
				// Enh CT
				imageInfo.setImageSubType(1);
			} else {
				// CT subtype 2 = CT slice
				imageInfo.setImageSubType(2);
			}
		}

		// Every later replaceAttribute call in this method and its helpers fills this CImage.
		CImage cimage = new CImage(imageInfo, arrImage);

		if (imageInfo.getImageType() == 5) {
			// Window values come from the first VOI transform of frame 0. If either value is 0,
			// the WindowCenter and WindowWidth tags are read instead, with -1 as the default.
			double windowCenter = 0;
			double windowWidth = 0;

			//check VOI LUT Module
			VOITransform vt = new VOITransform(list);
			if (vt != null) {
				if(vt.getNumberOfTransforms(0)>0){
					windowCenter = vt.getCenter(0, 0);
					windowWidth = vt.getWidth(0, 0);
				}
			}

			if(windowCenter == 0 || windowWidth == 0) {
				windowCenter = Attribute.getSingleDoubleValueOrDefault(list, TagFromName.WindowCenter, -1.0);
				windowWidth = Attribute.getSingleDoubleValueOrDefault(list, TagFromName.WindowWidth, -1.0);
			}

			// Stored only when the center is non-negative and the width is positive, truncated to
			// int, e.g. a center of 40.7 is stored as 40.
			if (windowCenter >= 0 && windowWidth > 0) {
				RxLogWriter.LOG.debug("Setting DICOM Import WindowCenter:" + windowCenter + ":WindowWidth:" + windowWidth );
				cimage.replaceAttribute(2032,(int) windowWidth);
				cimage.replaceAttribute(2031, (int) windowCenter);
			}

		}

		// The raw PixelSpacing double goes under attribute 20 only when positive; the pixel size
		// set above is the same value scaled by 1000.
		double calibratedScale = Attribute.getSingleDoubleValueOrDefault(list,
				TagFromName.PixelSpacing, -1);
		if (calibratedScale > 0) {
			cimage.replaceAttribute(20, calibratedScale);
		}

		// The -1 default applies only when the tag exists but holds no readable number; the
		// attribute's int value is set to 1 afterwards.
		Attribute aSliceLoc = list.get(TagFromName.SliceLocation);
		if (aSliceLoc != null) {
			double sliceLocation = Attribute.getSingleDoubleValueOrDefault(list,
					TagFromName.SliceLocation, -1);
			cimage.replaceAttribute(25, sliceLocation);
			ImageAttrib iaSliceLoc = cimage.getAttrib(25);
			iaSliceLoc.setIntValue(1);
		}

		/* Instance, Study and Series UIDs */

		String sopInstanceUID = Attribute.getSingleStringValueOrNull(list,
				TagFromName.SOPInstanceUID);
		// SOPInstanceUID is written even when null, unlike the optional UIDs below.
		cimage.replaceAttribute(3,
				sopInstanceUID);

		String studyInstanceUID = Attribute.getSingleStringValueOrNull(list,
				TagFromName.StudyInstanceUID);
		if (studyInstanceUID != null) {
			cimage.replaceAttribute(4,
					studyInstanceUID);
		}

		String seriesInstanceUID = Attribute.getSingleStringValueOrNull(list,
				TagFromName.SeriesInstanceUID);
		if (seriesInstanceUID != null) {
			cimage.replaceAttribute(16,
					seriesInstanceUID);
		}
		String studyID = Attribute.getSingleStringValueOrNull(list,
				TagFromName.StudyID);
		if (studyID != null) {
			cimage.replaceAttribute(18, studyID);
		}
		String seriesNumber = Attribute.getSingleStringValueOrNull(list,
				TagFromName.SeriesNumber);
		if (seriesNumber != null) {
			cimage.replaceAttribute(17,
					seriesNumber);
		}

		/* Accession */

		String accessionNumber = Attribute.getSingleStringValueOrNull(list,
				TagFromName.AccessionNumber);
		if (accessionNumber != null) {
			cimage.replaceAttribute(5,
					accessionNumber);
		}

		/* Physicians */

		String referringPhysician = Attribute.getSingleStringValueOrNull(list,
				TagFromName.ReferringPhysicianName);
		if (referringPhysician != null) {
			cimage.replaceAttribute(182,
					referringPhysician);
		}
		String requestingPhysician = Attribute.getSingleStringValueOrNull(list,
				TagFromName.RequestingPhysician);
		if (requestingPhysician != null) {
			cimage.replaceAttribute(184,
					requestingPhysician);
		}
		String performingPhysician = Attribute.getSingleStringValueOrNull(list,
				TagFromName.PerformingPhysicianName);
		if (performingPhysician != null) {
			cimage.replaceAttribute(183,
					performingPhysician);
		}
		String operatorName = Attribute.getSingleStringValueOrNull(list,
				TagFromName.OperatorsName);
		if (operatorName != null) {
			cimage.replaceAttribute(21,
					operatorName);
		}
		// The procedure reason is taken from the free-text tag first, otherwise from the CodeValue
		// of a single-item code sequence.
		String procedureReason = Attribute.getSingleStringValueOrNull(list,
				TagFromName.ReasonForTheRequestedProcedure);
		if (procedureReason != null) {
			cimage.replaceAttribute(2017,
					procedureReason);
		} else {
			// Look in other place
			Attribute val = SequenceAttribute
					.getNamedAttributeFromWithinSequenceWithSingleItem(list,
							TagFromName.ReasonForRequestedProcedureCodeSequence,
							TagFromName.CodeValue);
			if (val != null) {
				procedureReason = val.getSingleStringValueOrNull();
				if (procedureReason != null) {
					cimage.replaceAttribute(
							2017,
							procedureReason);
				}
			}
		}
		// The position string is read with an empty-string default and passed through
		// PatientPosition, whose toDicom result is stored under 2025.
		String patientPosition = Attribute.getSingleStringValueOrEmptyString(list,TagFromName.PatientPosition);
		if(patientPosition != null){
			PatientPosition pos = new PatientPosition(patientPosition);
			cimage.replaceAttribute(2025,pos.toDicom());
		}
		String deviceSerial = Attribute.getSingleStringValueOrNull(list,TagFromName.DeviceSerialNumber);
		if(deviceSerial!=null){
			cimage.replaceAttribute(2026,deviceSerial);
		}
		String plateId = Attribute.getSingleStringValueOrNull(list,TagFromName.PlateID);
		if(plateId!=null){
			cimage.replaceAttribute(2027,plateId);
		}

		// Stored here as a formatted double; for type-5 images getStandardCTParams later
		// overwrites 2010 with the tag's raw string.
		double ctdiVol =
				Attribute.getSingleDoubleValueOrDefault(list,TagFromName.CTDIvol,-1.0);
		if(ctdiVol>0) cimage.replaceAttribute(2010,String.valueOf(ctdiVol));

		Attribute codeValueAttr = SequenceAttribute.getNamedAttributeFromWithinSequenceWithSingleItem(list, TagFromName.CTDIPhantomTypeCodeSequence, TagFromName.CodeValue);
		Attribute codeMeaningAttr = SequenceAttribute.getNamedAttributeFromWithinSequenceWithSingleItem(list, TagFromName.CTDIPhantomTypeCodeSequence, TagFromName.CodeMeaning);
		Attribute codeDesignatorAttr = SequenceAttribute.getNamedAttributeFromWithinSequenceWithSingleItem(list, TagFromName.CTDIPhantomTypeCodeSequence, TagFromName.CodingSchemeDesignator);
		// The phantom type prefers CodeValue over CodeMeaning. A value that PhantomType accepts is
		// stored as its internal code. Otherwise "value,meaning,designator" is stored, and only
		// when all three parts exist.
		if (codeValueAttr != null || codeMeaningAttr != null){
			String ctdiPhantomValue = (codeValueAttr != null) ? codeValueAttr.getSingleStringValueOrNull() : null;
			String ctdiPhantomMeaning = (codeMeaningAttr != null) ? codeMeaningAttr.getSingleStringValueOrNull() : null;
			String ctdiPhantomDesignator = (codeDesignatorAttr != null) ? codeDesignatorAttr.getSingleStringValueOrNull() : null;
			String ctdiPhantomType = (ctdiPhantomValue != null) ? ctdiPhantomValue : ctdiPhantomMeaning;
			if (ctdiPhantomType != null) {
				// try to map actual value to rx code value
				PhantomType pt = new PhantomType(ctdiPhantomType);
				if (pt.isValid()){
					// internal code value
					cimage.replaceAttribute(2028, pt.getValue());
				}
				else if(ctdiPhantomValue!=null && ctdiPhantomMeaning!=null && ctdiPhantomDesignator!=null){
					cimage.replaceAttribute(2028, ctdiPhantomValue+","+ctdiPhantomMeaning+","+ctdiPhantomDesignator);
				}
			}
		}
		if (modality != null) {
			cimage.replaceAttribute(6, modality);
		}
		String studyDescription = Attribute.getSingleStringValueOrNull(list,
				TagFromName.StudyDescription);
		if (studyDescription != null) {
			cimage.replaceAttribute(154,
					studyDescription);
		}

		String manufacturer = Attribute.getSingleStringValueOrNull(list,
				TagFromName.Manufacturer);
		if (manufacturer != null) {
			cimage.replaceAttribute(160,
					manufacturer);
		}
		String manufacturerModel = Attribute.getSingleStringValueOrNull(list,
				TagFromName.ManufacturerModelName);
		if (manufacturerModel != null) {
			cimage.replaceAttribute(161,
					manufacturerModel);
		}

		String bodyPartExamined = Attribute.getSingleStringValueOrNull(list,
				TagFromName.BodyPartExamined);
		if (bodyPartExamined != null) {
			cimage.replaceAttribute(2009, bodyPartExamined);
		}

		String presentationIntent = Attribute.getSingleStringValueOrNull(list,
				TagFromName.PresentationIntentType);
		if (presentationIntent != null) {
			cimage.replaceAttribute(
					2007,
					presentationIntent);
		}

		String viewPosition = Attribute.getSingleStringValueOrNull(list,
				TagFromName.ViewPosition);
		if (viewPosition != null) {
			cimage.replaceAttribute(2011,
					viewPosition);
		}

		String patientWeight = Attribute.getSingleStringValueOrNull(list,
				TagFromName.PatientWeight);
		if (patientWeight != null) {
			cimage.replaceAttribute(2022,
					patientWeight);
		}
		String patientSize = Attribute.getSingleStringValueOrNull(list,
				TagFromName.PatientSize);
		if (patientSize != null) {
			cimage.replaceAttribute(2021, patientSize);
		}
		String patientEthnicGroup = Attribute.getSingleStringValueOrNull(list,
				TagFromName.EthnicGroup);
		if (patientEthnicGroup != null) {
			cimage.replaceAttribute(
					2023,
					patientEthnicGroup);
		}

		/** Station, Institution **/
		String stationName = Attribute.getSingleStringValueOrNull(list,
				TagFromName.StationName);
		if (stationName != null) {
			cimage.replaceAttribute(162, stationName);
		}
		String institutionName = Attribute.getSingleStringValueOrNull(list,
				TagFromName.InstitutionName);
		if (institutionName != null) {
			cimage.replaceAttribute(163,
					institutionName);
		}
		String departmentName = Attribute.getSingleStringValueOrNull(list,
				TagFromName.InstitutionalDepartmentName);
		if (departmentName != null) {
			cimage.replaceAttribute(
					164,
					departmentName);
		}

		cimage.replaceAttribute(2006, sopClassUID);

		CDecodedImage cdimage = new CDecodedImage(cimage);
		// Writes exposure, dose, detector and body-part values into the same cimage; 2009 is
		// written a second time here and marked clean.
		getImageParams(list, cimage);
		// Handles CT-only parameters. Multi-frame datasets read orientation from the functional
		// groups and may need their frame order reversed; single-frame slices read
		// ImageOrientationPatient directly.
		if (imageInfo.getImageType() == 5) {
			// parse CTData params
			getStandardCTParams(list, cdimage);
			getPrivateCTParams(list,cimage);
			boolean flip = false;
			if(numFrames > 1) {
				flip = getVerticalFlipEnhCT(cimage, list);
				if(flip) {
					// flip z dir of dataset
					RxLogWriter.LOG.error("StorageMsgIn:cdImageFromAttribList:flipping z-direction of EnhancedCT or XRay3DCranioFacialImage dataset:"+rawImage);
					// Reverses the frame order so that frame 0 becomes the last one; with 3 frames
					// the new order is old 2, 1, 0. Only a RawImage from the multi-frame path has
					// frames to reorder.
					if(rawImage != null){
						int zdim = rawImage.getNumFrames();
						short [][] data = rawImage.getData16();
						short [][] newdata = new short[data.length][];
						for(int z=0; z<zdim; z++) {
							newdata[z] = data[zdim-1-z];
						}
						// newdata holds the same per-frame arrays in reversed order, so no sample
						// is copied.
						rawImage.setData16(newdata);
					}
				}
			}
			else {
				getPlanePositionVectors(cimage,list);
			}
		}
		// A RawImage takes precedence. The BufferedImage is attached only when there is no
		// RawImage, and its second argument is false for CT.
		if (rawImage != null) {
			cimage.setRawImage(rawImage);
		} else if (bimage != null) {
			cdimage.setImage(bimage, (imageInfo.getImageType() != 5));
		}

		// Inversion applies only on the BufferedImage path; raw multi-frame data is not inverted.
		if (inverted && bimage != null) {
			cdimage.invertOrig();
		}
		String comments = Attribute.getSingleStringValueOrNull(list,
				TagFromName.ImageComments);
		// Attribute 2 gets the first non-empty value of ImageComments, StudyComments and
		// SeriesDescription.
		if (comments != null && comments.length() > 0) {
			cimage.replaceAttribute(2, comments);
		} else {
			comments = Attribute.getSingleStringValueOrNull(list,
					(TagFromName.StudyComments));
			if (comments != null && comments.length() > 0) {
				cimage.replaceAttribute(2, comments);
			} else {
				comments = Attribute.getSingleStringValueOrNull(list,
						TagFromName.SeriesDescription);
				if (comments != null && comments.length() > 0) {
					cimage.replaceAttribute(2, comments);
				}
			}
		}

		// parse private tags
		try {
			// get the provider, scanner and clinic id from the private tags
			String providerID = null;
			String scannerID = null;
			String clinicID = null;
			String templateDescription = null;
			int studyorder = 0;
			// Each private-tag block has its own try, so a bad value in one block does not lose
			// the other. A study order of 0 or less is not stored.
			Attribute tagAttr = list.get(new AttributeTag(DcmConstants.VGR_PRIVATE_GROUP,DcmConstants.VGR_PRIVATE_PROVIDERID_TAG));
			if( tagAttr != null ){
				providerID = tagAttr.getSingleStringValueOrNull();
			}
			tagAttr = list.get(new AttributeTag(DcmConstants.VGR_PRIVATE_GROUP,DcmConstants.VGR_PRIVATE_SCANNERID_TAG));
			if( tagAttr != null ){
				scannerID = tagAttr.getSingleStringValueOrNull();
			}
			tagAttr = list.get(new AttributeTag(DcmConstants.VGR_PRIVATE_GROUP,DcmConstants.VGR_PRIVATE_CLINICID_TAG));
			if( tagAttr != null ){
				clinicID = tagAttr.getSingleStringValueOrNull();
			}
			tagAttr = list.get(new AttributeTag(DcmConstants.RX_PRIVATE_IMAGE_GROUP,DcmConstants.RX_PRIVATE_STUDY_TEMPLATE_DESCRIPTION));
			if( tagAttr != null ){
				templateDescription = tagAttr.getSingleStringValueOrNull();
			}
			tagAttr = list.get(new AttributeTag(DcmConstants.RX_PRIVATE_IMAGE_GROUP,DcmConstants.RX_PRIVATE_STUDY_TEMPLATE_ORDER_NUMBER));
			if( tagAttr != null ){
				studyorder = tagAttr.getSingleIntegerValueOrDefault(0);
			}
			if( providerID != null){
				cimage.replaceAttribute(150, providerID);
			}
			if( scannerID != null){
				cimage.replaceAttribute(151, scannerID);
			}
			if( clinicID != null){
				cimage.replaceAttribute(152, clinicID);
			}
			if(templateDescription != null){
				cimage.replaceAttribute(155, templateDescription);
			}
			if(studyorder > 0){
				cimage.replaceAttribute(153, studyorder);
			}
		} catch (Exception ex) {
			RxLogWriter.LOG.error(ex);
		}
		// get smartpanorama instance tag
		try {

			String smartPanInstanceUID = null;
			String smartPanLayerStr = null;
			String smartPanSliceStr = null;
			Attribute tagAttr = list.get(new AttributeTag(DcmConstants.RX_PRIVATE_IMAGE_GROUP,DcmConstants.RX_PRIVATE_SMARTPAN_INSTANCE_UID));
			if( tagAttr != null ){
				smartPanInstanceUID = tagAttr.getSingleStringValueOrNull();
			}
			tagAttr = list.get(new AttributeTag(DcmConstants.RX_PRIVATE_IMAGE_GROUP,DcmConstants.RX_PRIVATE_SMARTPAN_LAYER));
			if( tagAttr != null ){
				smartPanLayerStr = tagAttr.getSingleStringValueOrNull();
			}
			tagAttr = list.get(new AttributeTag(DcmConstants.RX_PRIVATE_IMAGE_GROUP,DcmConstants.RX_PRIVATE_SMARTPAN_SLICE));
			if( tagAttr != null ){
				smartPanSliceStr = tagAttr.getSingleStringValueOrNull();
			}
			if( smartPanInstanceUID != null){
				cimage.replaceAttribute(171, smartPanInstanceUID);
			}
			if( smartPanLayerStr != null){
				// A non-numeric layer, slice or reslicer slice string is skipped silently, while
				// the UIDs are stored as strings.
				try{ cimage.replaceAttribute(170, Integer.parseInt(smartPanLayerStr)); } catch(NumberFormatException e){}
			}
			if( smartPanSliceStr != null){
				try{ cimage.replaceAttribute(174, Integer.parseInt(smartPanSliceStr)); } catch(NumberFormatException e){}
			}

			/* reslicer attributes */
			String reslicerInstanceUID = null;
			String reslicerSliceStr = null;
			tagAttr = list.get(new AttributeTag(DcmConstants.RX_PRIVATE_IMAGE_GROUP,DcmConstants.RX_PRIVATE_RESLICER_INSTANCE_UID));
			if( tagAttr != null ){
				reslicerInstanceUID = tagAttr.getSingleStringValueOrNull();
			}
			tagAttr = list.get(new AttributeTag(DcmConstants.RX_PRIVATE_IMAGE_GROUP,DcmConstants.RX_PRIVATE_RESLICER_SLICE));
			if( tagAttr != null ){
				reslicerSliceStr = tagAttr.getSingleStringValueOrNull();
			}
			if( reslicerInstanceUID != null){
				cimage.replaceAttribute(194, reslicerInstanceUID);
			}
			if( reslicerSliceStr != null){
				try{ cimage.replaceAttribute(193, Integer.parseInt(reslicerSliceStr)); } catch(NumberFormatException e){}
				RxLogWriter.LOG.debug("StorageMsgIn:cdimageFromAttribList:Reslicer:"+reslicerInstanceUID+":"+reslicerSliceStr);
			}

		} catch (Exception ex) {
			RxLogWriter.LOG.error(ex);
		}

		// Update attributes from private tags if possible
		updateImageAttributesFromPrivateTags(list, cimage);

		return cdimage;
	}

	/**
	 * Applies the private image-info bytes first. It then applies the private XML data with every
	 * id in CImage.DICOM_ATTRIBUTE_IDS plus 101 removed, so the XML pass carries none of those
	 * ids. Any exception is logged and swallowed, leaving the image as it stood at the point of
	 * failure.
	 */
	private static void updateImageAttributesFromPrivateTags(AttributeList list, CImage cimage) {

		try{
			Attribute iia = list.get(new AttributeTag(DcmConstants.RX_PRIVATE_IMAGE_GROUP, DcmConstants.RX_PRIVATE_IMAGE_INFO));
			byte[] iibytes = null;
			if (iia instanceof OtherByteAttribute){
				iibytes = ((OtherByteAttribute) iia).getByteValues();
			}
			DicomAttributeConstructUtil.updateInfoFromImageInfoData(iibytes, cimage, null);

			Attribute xmlAttr = list.get(new AttributeTag(DcmConstants.RX_PRIVATE_IMAGE_GROUP, DcmConstants.RX_PRIVATE_IMAGE_XML_DATA));
			byte[] xmlData = null;
			if (xmlAttr instanceof OtherByteAttribute){
				xmlData = ((OtherByteAttribute) xmlAttr).getByteValues();
			}
			if(xmlData != null && xmlData.length > 0){
				// remove all DICOM attributes from xml data which are already in image info data
				Set<Integer> removeAttrIds = new HashSet<Integer>(CImage.DICOM_ATTRIBUTE_IDS);
				removeAttrIds.add(101);
				byte[] modifiedXmlData = removeDicomAttributesFromXMLData(xmlData, removeAttrIds);
				DicomAttributeConstructUtil.updateImageFromXMLData(null, modifiedXmlData, cimage, null);
			}
		}
		catch(Exception ex){
			RxLogWriter.LOG.error(ex);
		}
	}

	/* Gets the date of the record, determined by the following heuristic:
	 *  	AcquisitionDate -> ContentDate -> StudyDate 
	 */
	public static int getDateForImage(AttributeList list) {
		// An empty or blank value falls through to the next tag. The chosen string is parsed as a
		// whole int without a try, so an eight-digit value becomes the same digits, but any other
		// character makes Integer.parseInt throw out of this method.
		String str = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.AcquisitionDate);
		if(str == null || str.trim().length() < 1){
			str = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.ContentDate);
		}
		if(str == null || str.trim().length() < 1){	
			str = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.StudyDate);
		}
		int date = 0;
		if (str != null && str.length() > 0) {
			date = Integer.parseInt(str);
		}
		return date;
	}

	/* Gets the time of the record, determined by the following heuristic:
	 *  	AcquisitionTime -> ContentTime -> StudyTime 
	 *  The hhmmss value is multiplied by 1000.
	 */
	public static int getTimeForImage(AttributeList list) {
		String str = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.AcquisitionTime);
		if(str == null || str.trim().length() < 1){
			str = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.ContentTime);
		}
		if(str == null || str.trim().length() < 1){
			str = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.StudyTime);
		}
		int time = 0;
		if (str != null && str.length() > 0) {
			try{
				// Only the first six characters are kept and then multiplied by 1000, e.g.
				// "123456.78" gives 123456000. A string shorter than six characters, or a
				// non-numeric one, leaves 0.
				time = Integer.parseInt(str.trim().substring(0,6));
				time *= 1000;
			}
			catch(Exception e){

			}
		}
		return time;
	}

	/**
	 * Scales the tag's value by 1000 and rounds half up, e.g. "0.125" gives 125 and "0.0996" gives
	 * 100. A missing or unparsable value gives 0.
	 */
	private static int getPixelSize(AttributeList list, AttributeTag tag) {
		String str = Attribute.getSingleStringValueOrNull(list, tag);
		int pixelsize = 0;
		if (str != null) {
			try{
				double d = Double.parseDouble(str);
				d = d * 1000;
				pixelsize = (int) (d + 0.5);
			}
			catch(Exception e){

			}
		}
		return pixelsize;
	}

	/**
	 * Per-frame groups are consulted only when the shared groups give 0.
	 */
	private static int getPixelSizeEnhCT(AttributeList list){
		// check shared functional groups sequence
		int pixelsize =
				getPixelSizeFromSequence((SequenceAttribute) list.get(TagFromName.SharedFunctionalGroupsSequence));
		if(pixelsize==0){
			// check per frame functional groups sequence
			return getPixelSizeFromSequence((SequenceAttribute)list.get(
					TagFromName.PerFrameFunctionalGroupsSequence));
		}
		return pixelsize;
	}

	/**
	 * Walks the items of the sequence. Within an item, the last PixelMeasures entry with a spacing
	 * above 0.0001 wins, and the walk stops at the first item that produced a size. A null
	 * sequence, or one with no usable spacing, gives 0.
	 */
	private static int getPixelSizeFromSequence(SequenceAttribute sa){
		if(sa==null) return 0;
		int pixelsize=0;
		Iterator it = sa.iterator();
		SequenceItem item = null;
		AttributeList sqalist;
		double d;
		while(it.hasNext()){
			item = (SequenceItem) it.next();
			sqalist = item.getAttributeList();
			SequenceAttribute sapm = (SequenceAttribute) sqalist.get(TagFromName.PixelMeasuresSequence);
			if(sapm != null){
				Iterator itpm = sapm.iterator();
				SequenceItem itempm = null;
				while(itpm.hasNext()){
					itempm = (SequenceItem) itpm.next();
					AttributeList sqalistpm = itempm.getAttributeList();
					// must set pixelsize
					d = Attribute.getSingleDoubleValueOrDefault(sqalistpm, TagFromName.PixelSpacing, 0.0d);
					if (d > 0.0001) {
						d = d * 1000;
						pixelsize = (int) (d + 0.5);
					}

				}
			}
			if(pixelsize > 0) {
				break;
			}
		}
		return pixelsize;
	}

	/**
	 * Splits the six ImageOrientationPatient values into two "x;y;z" strings, the first three
	 * under 204 and the last three under 205. For example, 1,0,0,0,1,0 gives "1.0;0.0;0.0" and
	 * "0.0;1.0;0.0". With fewer than six values it only logs.
	 */
	private static void getPlanePositionVectors(CImage cimage, AttributeList list){
		double[] pos = Attribute.getDoubleValues(list,TagFromName.ImageOrientationPatient);
		if(pos != null && pos.length > 5){
			cimage.replaceAttribute(204,pos[0]+";"+pos[1]+";"+pos[2]);
			cimage.replaceAttribute(205,pos[3]+";"+pos[4]+";"+pos[5]);
		}
		else{
			RxLogWriter.LOG.debug("StorageMsgIn:getPlanePositionVectors:no position vectors in attr list");			
		}
	}

	/**
	 * Decides whether the frame order must be reversed, and stores the orientation vectors along
	 * the way. Flip becomes true when any positive ImagePositionPatient z exceeds the previous
	 * positive z: z 10 then 12 flips, while 12 then 10 does not. Non-positive z values neither set
	 * flip nor update prevZ.
	 */
	private static boolean getVerticalFlipEnhCT(CImage cimage, AttributeList list){
		boolean flip = false;
		boolean flipChecked = false;
		boolean hasOrientation = false;
		SequenceAttribute sa = (SequenceAttribute)
				list.get(TagFromName.PerFrameFunctionalGroupsSequence);
		double prevZ = -1;
		if(sa != null){
			Iterator<?> it = sa.iterator();
			SequenceItem item = null;
			AttributeList sqalist;
			while(it.hasNext()){
				item = (SequenceItem) it.next();
				sqalist = item.getAttributeList();
				SequenceAttribute saPP = (SequenceAttribute) sqalist.get(TagFromName.PlanePositionSequence);
				if(saPP != null){
					Iterator<?> itPP = saPP.iterator();
					SequenceItem itemPP;
					AttributeList sqalistPP;
					Attribute ppAttr;
					while(itPP.hasNext()){
						itemPP = (SequenceItem) itPP.next();
						sqalistPP = itemPP.getAttributeList();						
						if(sqalistPP != null){
							ppAttr = sqalistPP.get(TagFromName.ImagePositionPatient);
							if(ppAttr != null){
								try{
									double[] pos = ppAttr.getDoubleValues();
									if(pos != null){
										double z = pos[2];
										if(z > 0 && prevZ > 0 && z > prevZ){
											//(0020,0032)
											flip = true;
										}
										if(z > 0) {
											prevZ = z;
										}
										flipChecked = true;
									}
								} catch(Exception e){}
							}
						}
					}
				}
				// Orientation is read from the per-frame groups, then from the shared groups. Each
				// read overwrites 204 and 205, so the last orientation read is the one kept.
				SequenceAttribute saPP2 = (SequenceAttribute) sqalist.get(TagFromName.PlaneOrientationSequence);
				if(saPP2 != null){
					parseImageOrientationPatient(cimage, saPP2);
					hasOrientation = true;
				}
			}
		}
		sa = (SequenceAttribute) list.get(TagFromName.SharedFunctionalGroupsSequence);
		if(sa!=null){
			Iterator<?> it = sa.iterator();
			SequenceItem item = null;
			AttributeList sqalist;
			while(it.hasNext()){
				item = (SequenceItem) it.next();
				sqalist = item.getAttributeList();
				SequenceAttribute saPP2 = (SequenceAttribute) sqalist.get(TagFromName.PlaneOrientationSequence);
				if(saPP2 != null){
					parseImageOrientationPatient(cimage, saPP2);
					hasOrientation = true;
				}
			}			
		}
		if (!hasOrientation) {
			// no orientation vectors in per frame or shared func groups seq
			// get from attr list directly
			getPlanePositionVectors(cimage, list);
		}
		// When no frame position was readable, ImageTools.check3DImageOrientation decides on the
		// orientation just stored. That check depends on the orientation having been parsed above.
		if(!flipChecked){
			if(ImageTools.check3DImageOrientation(cimage)){
				flip=true;
			}
		}
		return flip;
	}

	/**
	 * Writes orientation vectors from each item of the sequence, so later items overwrite earlier
	 * ones.
	 */
	private static void parseImageOrientationPatient(CImage cimage, SequenceAttribute saPP2) {
		Iterator<?> itPP2 = saPP2.iterator();
		SequenceItem itemPP2;
		AttributeList sqalistPP2;
		while (itPP2.hasNext()) {
			itemPP2 = (SequenceItem) itPP2.next();
			sqalistPP2 = itemPP2.getAttributeList();
			if (sqalistPP2 != null) {
				getPlanePositionVectors(cimage, sqalistPP2);
			}
		}
	}

	/**
	 * Sets the z coordinate from the third ImagePositionPatient value and stores SliceThickness as
	 * a double under 15, logging unparsable text. It also stores the raw CTDIvol string under
	 * 2010, replacing the formatted value set earlier.
	 */
	private static void getStandardCTParams(AttributeList list, CDecodedImage cdimage) {
		double[] pos = Attribute.getDoubleValues(list,TagFromName.ImagePositionPatient);
		CImage cimage = cdimage.getCImage();
		if(pos != null && pos.length > 2){
			cdimage.setZCoord(pos[2]);
		}
		// Slice thickness
		String s = Attribute.getSingleStringValueOrNull(list, TagFromName.SliceThickness);
		if (s != null) {
			try{
				double d = Double.valueOf(s);
				cimage.replaceAttribute(15, d);
			}
			catch(Exception e){
				RxLogWriter.LOG.debug("Invalid value for tag "+TagFromName.SliceThickness+ " "+s );
			}
		}
		String ctdivol = Attribute.getSingleStringValueOrNull(list,TagFromName.CTDIvol);
		if(ctdivol!=null){
			cimage.replaceAttribute(2010,ctdivol);					
		}
	}

	/**
	 * Reads private CT tags with -1 as the missing marker. Binning must be positive, collimation
	 * may be 0, weight bearing is stored only when exactly 1, and the dose-length product is
	 * stored as its string.
	 */
	private static void getPrivateCTParams(AttributeList list, CImage cimage) {
		// Binning
		int defaultValue = -1;
		int binning = Attribute.getSingleIntegerValueOrDefault(
				list, PmPrivateTags.Binning, defaultValue);
		if (binning > 0) {
			cimage.replaceAttribute(2004, binning);
		}
		int collimation = Attribute.getSingleIntegerValueOrDefault(
				list, PmPrivateTags.Collimation, defaultValue);
		if (collimation >= 0) {
			cimage.replaceAttribute(2003, collimation);
		}

		int wb = Attribute.getSingleIntegerValueOrDefault(
				list, PmPrivateTags.WeigthBearing, defaultValue);
		if (wb == 1) {
			cimage.replaceAttribute(2005, wb);
		}

		String dlp = Attribute.getSingleStringValueOrNull(list, PmPrivateTags.DoseLengthProduct);
		if (dlp != null) {
			cimage.replaceAttribute(2002, dlp);
		}
	}

	/**
	 * Takes the first ViewCodeSequence item that has a ViewModifierCodeSequence and stores each
	 * modifier's CodeValue under 2012, so with several modifiers the last one stays.
	 */
	private static void getMammoImageModuleAttributes(AttributeList list, CImage cimage) {
		// C.8-74 Mammography Image Macro Attributes
		SequenceAttribute saViewCode =
				(SequenceAttribute) list.get(TagFromName.ViewCodeSequence);
		if(saViewCode != null){
			SequenceAttribute saViewModifier = null;
			Iterator<?> it = saViewCode.iterator();
			SequenceItem item = null;
			AttributeList sqalist;
			while (it.hasNext()) {
				item = (SequenceItem) it.next();
				sqalist = item.getAttributeList();
				if(sqalist == null){
					continue;
				}
				saViewModifier =
						(SequenceAttribute) sqalist.get(TagFromName.ViewModifierCodeSequence);
				if(saViewModifier != null){
					break;
				}
			}
			if(saViewModifier != null){
				it = saViewModifier.iterator();
				while (it.hasNext()){
					item = (SequenceItem) it.next();
					sqalist = item.getAttributeList();
					if(sqalist == null){
						continue;
					}
					// get code value
					String viewModifierCode = Attribute.getSingleStringValueOrNull(sqalist, TagFromName.CodeValue);
					if(viewModifierCode != null){
						cimage.replaceAttribute(2012, viewModifierCode);
					}
				}
			}
		}
	}

	/**
	 * Starts from the selection for mask 0 and marks each tooth whose CodeValue maps to a
	 * non-negative index; unknown codes are ignored. A missing PrimaryAnatomicStructureSequence
	 * gives mask 0.
	 */
	private static int getToothMask(AttributeList list) {
		SequenceAttribute sa = (SequenceAttribute) list.get(TagFromName.PrimaryAnatomicStructureSequence);
		if (sa == null) return 0;
		Iterator it = sa.iterator();
		SequenceItem item = null;
		AttributeList sqalist;

		boolean[] selection = ToothMask.selectionFromToothMask(0);
		while (it.hasNext()) {
			item = (SequenceItem) it.next();
			sqalist = item.getAttributeList();
			String codeValue = Attribute.getSingleStringValueOrNull(sqalist,TagFromName.CodeValue);
			if (codeValue != null) {
				int index = DcmConstants.toothIndexByCode(codeValue);
				if (index >= 0) {
					selection[index] = true;
				}
			}
		}
		return ToothMask.makeToothMask(selection);
	}

	/**
	 * Copies exposure, dose, detector and body-part values into CImage attributes and marks each
	 * one clean right after writing it.
	 */
	private static void getImageParams(AttributeList list, CImage cimage) {
		String s = Attribute.getSingleStringValueOrNull(list,
				TagFromName.KVP);
		if(s != null) {
			cimage.replaceAttribute(11, s);
			ImageAttrib attrib = cimage.getAttrib(11);
			attrib.setClean();
		}
		// Both exposure tags are divided by 1000 before storing, e.g. 250 becomes "0.25".
		// ExposureTime is tried only when ExposureTimeInms is missing or not positive.
		double d = Attribute.getSingleDoubleValueOrDefault(list, TagFromName.ExposureTimeInms, -1.0);
		if (d > 0) {
			d /= 1000;
			s = Double.toString(d);
			cimage.replaceAttribute(13, s);
			ImageAttrib attrib = cimage
					.getAttrib(13);
			attrib.setClean();
		} else {
			d = Attribute.getSingleDoubleValueOrDefault(list, TagFromName.ExposureTime, -1.0);
			if (d > 0) {
				d /= 1000;
				s = Double.toString(d);
				cimage.replaceAttribute(13, s);
				ImageAttrib attrib = cimage
						.getAttrib(13);
				attrib.setClean();
			}
		}
		s = Attribute.getSingleStringValueOrNull(list,
				TagFromName.XRayTubeCurrent);
		if (s != null) {
			cimage.replaceAttribute(12, s);
			ImageAttrib attrib = cimage.getAttrib(12);
			attrib.setClean();

		}

		boolean old_version = false;
		boolean promax = false;
		s = Attribute.getSingleStringValueOrNull(list,TagFromName.SoftwareVersions);
		if(s != null && s.startsWith("1.")){
			old_version = true;
		}
		s = Attribute.getSingleStringValueOrNull(list,TagFromName.ManufacturerModelName);
		if(s != null && s.toLowerCase().indexOf("promax") >= 0){
			promax = true;
		}
		// Falls back to AcquiredImageAreaDoseProduct when the first tag is not positive, and
		// unparsable text gives -1, so nothing is stored. A positive value is multiplied by 100
		// and written with one decimal in the US locale, e.g. 0.0123 becomes "1.2".
		d = Attribute.getSingleDoubleValueOrDefault(list, TagFromName.ImageAndFluoroscopyAreaDoseProduct, -1.0);
		try {
			d = 	((d <= 0) ? Double.valueOf(Attribute.getSingleStringValueOrDefault(list, TagFromName.AcquiredImageAreaDoseProduct, "-1")).doubleValue() : d);
		} catch (java.lang.NumberFormatException e) {
			d = -1.0;
		}
		if(d > 0) {
			d *= 100; // dose area product scaled by 100
			s = String.format(Locale.US, "%.1f", d);
			cimage.replaceAttribute(14, s);
			ImageAttrib attrib = cimage.getAttrib(14);
			attrib.setClean();
		}

		s = Attribute.getSingleStringValueOrNull(list,
				TagFromName.DetectorID);
		if (s != null) {
			cimage.replaceAttribute(19, s);
			ImageAttrib attrib = cimage.getAttrib(19);
			attrib.setClean();
		}

		s = Attribute.getSingleStringValueOrNull(list, TagFromName.BodyPartExamined);

		if(s != null){
			cimage.replaceAttribute(2009, s);
			ImageAttrib attrib = cimage.getAttrib(2009);
			attrib.setClean();
		}
	}

	/**
	 * Maps a modality to an image type, defaulting to 1. CT, and DX with several frames, give 5.
	 * SC gives 5 with several frames or a thickness; otherwise it gives 1 only when both sides
	 * exceed 1000 pixels, so 1200 × 1000 gives 3.
	 */
	private static int getImageTypeByModality(String modality, int width, int height, int frames, boolean hasthickness) {
		int type = 1;
		if (modality == null) {
			return type;
		} else if (modality.equals("IO")) {
			// Intra Oral
			type = 3;
		} else if (modality.equals("PX")) {
			type = 1;
		} else if (modality.equals("CT")) {
			type = 5;
		} else if (modality.equals("DX") && frames > 1) {
			type = 5; // Enhanced CT
		} else if (modality.equals("DX")) {
			type = 2;
		} else if (modality.equals("XC")) {
			type = 4;
		} else if (modality.equals("SC")) {
			// Secondary
			if (frames > 1 || hasthickness) {
				// CT
				type = 5;
			} else {
				if ((width > 1000) & (height > 1000)) {
					type = 1;
				} else {
					type = 3;
				}
			}
		} else {
			type = 1;
		}
		return type;
	}

	/**
	 * Splits the name on '^' into last, first and second name, a title cut to 64 characters and a
	 * suffix cut to 10. String.split drops trailing empty parts, so "LAST^^" sets only the last
	 * name, while "LAST^^MID" sets an empty first name.
	 */
	public static void parsePersonName(String name, Person person) {
		String[] persons = name.split("\\^");

		if (persons.length > 0) {
			person.setLastName(persons[0]);
		}
		if (persons.length > 1) {
			person.setFirstName(persons[1]);
		}
		if (persons.length > 2) {
			person.setSecondName(persons[2]);
		}
		if (persons.length > 3) {
			String title = persons[3];
			if(title.length() > 64) title = title.substring(0, 64);
			person.setTitle(title);
		}
		if (persons.length > 4) {
			String suffix = persons[4];
			if(suffix.length() > 10) suffix = suffix.substring(0, 10);
			person.setNameSuffix(suffix);
		}
	}

	/**
	 * removes dicom attributes from xml Data
	 *
	 * @param  xmlData - input xmlData
	 * @param  attrIds - Set of attribute ids that should be removed
	 *
	 * @return xmlData with removed dicom attributes or input xmlData, if nothing should be removed
	 **/
	private static byte[] removeDicomAttributesFromXMLData(byte[] xmlData, Set<Integer> attrIds) {

		byte[] modifiedXMLData = null;
		// The stored data is compressed, so it is decompressed here and then decoded by XMLDecoder
		// as a single CImageContent.
		byte[] ucXmlData = DicomAttributeConstructUtil.decompress(xmlData);
		ByteArrayInputStream inputStream = new ByteArrayInputStream(ucXmlData);

		// deserialize xml data
		XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(inputStream));
		CImageContent content = (CImageContent) decoder.readObject();
		decoder.close();

		// remove dicom attributes
		LinkedList<ImageAttrib> attribs = content.getImageAttribs();
		// Matches are collected first and removed after the loop, because removing inside the
		// for-each would throw ConcurrentModificationException.
		LinkedList<ImageAttrib> removeAttribs = new LinkedList<>();
		for (ImageAttrib attrib : attribs) {
			if ( attrIds.contains(attrib.getAttribType()) ) {
				removeAttribs.add(attrib);
			}
		}
		if ( !removeAttribs.isEmpty() ) {
			attribs.removeAll(removeAttribs);
			content.setImageAttribs(attribs);

			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			XMLEncoder e = new XMLEncoder(new BufferedOutputStream(outputStream));
			e.writeObject(content);
			// The encoder must be closed before toByteArray so that its buffered output reaches
			// the byte stream.
			e.close();
			modifiedXMLData = DicomAttributeConstructUtil.compress(outputStream.toByteArray());
		}
		// When no attribute matched, the original compressed bytes are returned unchanged.
		return (modifiedXMLData != null) ? modifiedXMLData : xmlData;

	}

}
