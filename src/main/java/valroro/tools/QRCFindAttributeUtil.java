/*
 * Builds single DICOM query-response attributes at patient, study, series and instance level, one
 * requested tag per call, from a CPerson or a CImage. Each static method compares the tag by
 * reference against TagFromName constants, so callers must pass those same constant objects.
 * Unsupported tags, empty source values and any exception while building an attribute all return
 * null, so a caller must read null as "leave this attribute out". Study and series counts and the
 * multi-valued study attributes come from filtering the supplied image list down to the images
 * that share the given image's key attribute.
 */
package valroro.tools;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeTag;
import com.lansazo.dicom.IntegerStringAttribute;
import com.lansazo.dicom.SpecificCharacterSet;
import com.lansazo.dicom.TagFromName;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import ralradex.tools.RxTimeTools;

import valroro.pmdicom.DicomAttributeConstructUtil;
import valroro.pmdicom.DicomModuleConstructUtil;
import valroro.pmdicom.StorageMsgOut;

import sellemex.types.CImage;

import solmetra.types.CPerson;
import solmetra.melmetra.Person;

/**
 * This Class is used to Construct DicomAttributes from CPerson and CImage
 *
 */
public class QRCFindAttributeUtil {
	/** 
	 * Generates individual Patient Attribute from given CPerson
	 *  
	 * @param tag - AttributeTag to construct
	 * @param cperson - PMResource CPerson 
	 * @param specificCharacterSet - Specific Character Set of the CPerson
	 * @return - Dicom Attribute
	 */
	public static Attribute generatePatientAttrib(AttributeTag tag, CPerson cperson, SpecificCharacterSet specificCharacterSet) {
		
		// Every patient branch reads from the wrapped Person, except comments (read from cperson)
		// and age. This makes cperson non-null a precondition for every tag, including unsupported
		// ones.
		Person person = cperson.getPerson();    //We construct Attributes from PMResource Person
		
		//PatientID
		if(tag == TagFromName.PatientID) {
			String personID = person.getExternalID(); 
			// Fallback keeps PatientID from ever being empty: a null or "" external ID is replaced
			// by the numeric person ID, so 1234 becomes "1234".
			if(personID == null || personID.isEmpty())
				personID = Integer.toString(person.getPersonID());
			
			try {
				return  DicomModuleConstructUtil.createLongStringAttribute(TagFromName.PatientID, 
							personID, 
							"PatientID");
			} catch(Exception e) {
				// Any failure while building the LO attribute is swallowed, and the caller sees
				// the same null as for an unsupported tag.
				return null;
			}
			
		//Patient Name
		} else if(tag == TagFromName.PatientName) {
			String name = StorageMsgOut.getPersonNameString(person);
			
			try {
				return DicomModuleConstructUtil.createPersonNameAttribute(TagFromName.PatientName, 
							name, 
							"PatientName",
							specificCharacterSet);
			} catch(Exception e) {
				return null;
			}
			
		//OtherPatientID
		} else if(tag == TagFromName.OtherPatientIDs) {
			String otherID = person.getOtherID();
			if(otherID == null || otherID.isEmpty()) //We return null if it is empty
				return null; 
			
			else {
				try {
					return DicomModuleConstructUtil.createLongStringAttribute(TagFromName.OtherPatientIDs, 
						otherID, 
						"OtherPatientIDs");
				} catch(Exception e) {
					return null;
				}
			}
		
		//Patient Birth Date	
		} else if(tag == TagFromName.PatientBirthDate) {
			// The birth date is held as an int whose decimal text becomes the DA value, so
			// 19800131 is sent as "19800131". Zero or negative means no date, and no attribute is
			// produced.
			if(person.getDateOfBirth() > 0) {
				try {
					return DicomModuleConstructUtil.createDateAttribute(TagFromName.PatientBirthDate, 
							Integer.toString(person.getDateOfBirth()), 
							"PatientBirthDate");
				} catch(Exception e) {
					return null;
				}
			} else {
				return null;
			}
		
		//Patient Gender	
		} else if(tag == TagFromName.PatientSex) {
			String gender = person.getGender();
			// Only the exact uppercase strings "M" and "F" are emitted. Values such as "m", "O" or
			// null give null, so the response carries no PatientSex.
			if(gender != null && (gender.equals("M") 
					|| gender.equals("F"))) {
				
				try {
					return DicomModuleConstructUtil.createCodeStringAttribute(TagFromName.PatientSex, 
							gender, 
							"PatientSex");
				} catch(Exception e) {
					return null;
				}
			} else { //no gender in romexis data or unknown
				return null;
			}
		
		//Patient Comments	
		} else if(tag == TagFromName.PatientComments) {
			// The comment text comes from CPerson string attribute 31 rather than from Person.
			// Null or empty text omits the attribute.
			String comments = cperson.getAttribString(31); //person comment attribute
			if(comments == null || comments.isEmpty())
				return null;
			
			else {
				try {
					return DicomModuleConstructUtil.createLongTextAttribute(TagFromName.PatientComments, 
						comments, 
						"PatientComments");
				} catch(Exception e) {
					return null;
				}
			}
			
		//Patient Age	
		} else if(tag == TagFromName.PatientAge) {
			
			// No try block here, so any exception raised while building the age reaches the caller
			// instead of becoming null.
			Attribute patientAge = DicomAttributeConstructUtil.createPatientAge(cperson,false, false);
				return patientAge;
				
		//Occupation
		} else if(tag == TagFromName.Occupation) {
			// Mapping null to "" lets the single isEmpty check cover both missing cases.
			String occupation = person.getOccupation() == null ? "" : person.getOccupation(); //Do not send null occupation 
			if(occupation.isEmpty()) 
				return null;
			else {
				
				try {
					Attribute occupationAttr = DicomModuleConstructUtil.createShortStringAttribute(TagFromName.Occupation,
							occupation,
							"Occupation");
					return occupationAttr;
				} catch(Exception e) {
					return null;
				}
			}
			
		} else {
			// Any other patient-level tag is not supported and gives null.
			return null;
		}
	}
	
	
	/**
	 * Generates individual Study Attribute from given CImage inforamation
	 *  
	 * @param tag - AttributeTag to construct
	 * @param cimage - PMResource CImage 
	 * @param cimages - List of all the images related to the study where the CImage tag belongs 
	 * @param specificCharacterSet - Specific Character Set of the referringPhysicianName
	 * @return - Dicom Attribute 
	 */
	public static Attribute generateStudyAttribute(AttributeTag tag, CImage cimage, List<CImage> cimages, SpecificCharacterSet specificCharacterSet) {
		// String attribute 4 is the study key. It is used for the StudyInstanceUID tag and for
		// grouping the list. If it is null, equals never matches in the filter, so imagesInStudy
		// ends up empty.
		String studyInstanceUid = cimage.getStringAttrib(4);
		// The filter runs for every tag, even those that never use it, and a null list counts as
		// empty. Example: of three images in cimages, two share cimage's key, so imagesInStudy
		// holds 2. cimage itself is only counted if it is in the list.
		List<CImage> imagesInStudy = 
				Optional.ofNullable(cimages).orElse(new LinkedList<CImage>()).stream()
					.filter(i -> i.getStringAttrib(4, "").equals(studyInstanceUid))
					.collect(Collectors.toList());
		
		//Study Date
		if(tag == TagFromName.StudyDate) {
			// The image date int from the image info is used as the DA text as it stands.
			String studyDate = Integer.toString(cimage.getImageInfo().getImageDate());
			try {
				return DicomModuleConstructUtil.createDateAttribute(TagFromName.StudyDate, 
						studyDate, 
						"StudyDate");
			} catch(Exception e) {
				return null;
			}
			
		//Study Time
		} else if(tag == TagFromName.StudyTime) {
			int studyIntTime = cimage.getImageInfo().getImageTime(); 
			// Times of zero or below become an empty string, so the attribute is still created,
			// but with no value.
			String studyTime = studyIntTime > 0 ? RxTimeTools.formatDICOMTimeWithSecs(studyIntTime) : ""; //SECONDS NEEDED!
			try {
				return DicomModuleConstructUtil.createTimeAttribute(TagFromName.StudyTime, 
						studyTime, 
						"StudyTime");
			} catch(Exception e) {
				return null;
			}
			
		//Accession Number	
		} else if(tag == TagFromName.AccessionNumber) {
			// A missing accession number becomes "", and an empty SH attribute is returned rather
			// than null, unlike the optional patient fields.
			String accessionNumber = cimage.getStringAttrib(5, "");
			
			try {
				return DicomModuleConstructUtil.createShortStringAttribute(TagFromName.AccessionNumber, 
						accessionNumber, 
						"AccessionNumber");
			} catch(Exception e) {
				return null;
			}
		
		//StudyID	
		} else if(tag == TagFromName.StudyID) {
			String studyId = cimage.getStringAttrib(18, "");
			
			try {
				return DicomModuleConstructUtil.createShortStringAttribute(TagFromName.StudyID, 
						studyId, 
						"StudyID");
			} catch(Exception e) {
				return null;
			}
			
		//StudyInstanceUID	
		} else if(tag == TagFromName.StudyInstanceUID) {
			
			try {
				return DicomModuleConstructUtil.createUidAttribute(TagFromName.StudyInstanceUID,
						studyInstanceUid,
						"StudyInstanceUID");
			} catch(Exception e) {
				return null;
			}
			
		//ModalitiesInStudy	
		} else if(tag == TagFromName.ModalitiesInStudy) {
			// The study-wide attributes are built from the filtered image list, so each image
			// contributes to one combined value.
			return DicomAttributeConstructUtil.createModalitiesInStudy(imagesInStudy, false);
			
		//SOPClassesInStudy	
		} else if(tag == TagFromName.SOPClassesInStudy) {
			return DicomAttributeConstructUtil.createSopClassesInStudy(imagesInStudy, false);
			
		//ReferringPhysicianName
		} else if(tag == TagFromName.ReferringPhysicianName) {
			return DicomAttributeConstructUtil.createReferringPhysiciansName(imagesInStudy, specificCharacterSet, false);
			
		//StudyDescription
		} else if(tag == TagFromName.StudyDescription) {
			return DicomAttributeConstructUtil.createStudyDescription(imagesInStudy, false);
		} else if(tag == TagFromName.NumberOfStudyRelatedInstances) {
			// The count of images sharing the study key, cast from long. An empty filter result
			// gives 0.
			int numberOfInstances = (int) imagesInStudy.stream().count();
			
			try {
				return DicomModuleConstructUtil.createIntegerStringAttribute(TagFromName.NumberOfStudyRelatedInstances, 
						numberOfInstances, 
						"NumberOfStudyRelatedInstances");
			} catch(Exception e) {
				return null;
			}

		} else {
			return null;
		}
		
	}
	
	
	
	/**
	 * Generates individual Series Attribute from given CImage information
	 *  
	 * @param tag - AttributeTag to construct
	 * @param cimage - PMResource CImage 
	 * @param cimages - List of all the images related to the series where the CImage tag belongs 
	 * @return - Dicom Attribute 
	 */
	public static Attribute generateSeriesAttribute(AttributeTag tag, CImage cimage, List<CImage> cimages) {
		// Modality is derived from the image type through DicomTools, not read from a stored
		// attribute.
		if(tag == TagFromName.Modality) {
			String modalityStr = DicomTools.getImageModalityByType(cimage.getImageType());
			
			try {
				Attribute modality = DicomModuleConstructUtil.createCodeStringAttribute(TagFromName.Modality, 
						modalityStr, 
						"Modality");
				return modality;
			} catch(Exception e) {
				return null;
			}
			
		} else if(tag == TagFromName.SeriesNumber) {
			String seriesNumber = cimage.getStringAttrib(17);
			try {
				// A missing series number gives an empty IS attribute rather than null. Text such
				// as "3" becomes 3. Non-numeric text makes Integer.valueOf throw, which the catch
				// turns into null.
				if(seriesNumber == null)
					return new IntegerStringAttribute(tag);
				
				else 
					return DicomModuleConstructUtil.createIntegerStringAttribute(TagFromName.SeriesNumber, 
						Integer.valueOf(seriesNumber), 
						"SeriesNumber");
			} catch(Exception e) {
				return null;
			}
			
		} else if(tag == TagFromName.SeriesInstanceUID) {
			String seriesInstanceUid = cimage.getStringAttrib(16, "");
			
			try {
				return DicomModuleConstructUtil.createUidAttribute(TagFromName.SeriesInstanceUID,
						seriesInstanceUid,
						"SeriesInstanceUID");
			} catch(Exception e) {
				return null;
			}
			
		} else if(tag == TagFromName.NumberOfSeriesRelatedInstances) {
			String suid = cimage.getStringAttrib(16, "");
			// cimages must be non-null here, since it is streamed without the null check the study
			// method applies. String attribute 16 is the series key, and a missing key counts as
			// "". Example: four images, three with cimage's key, gives 3.
			int numberOfInstances = (int)cimages.stream().filter(p->p.getStringAttrib(16, "").equals(suid)).count();
			
			try {
				return DicomModuleConstructUtil.createIntegerStringAttribute(TagFromName.NumberOfSeriesRelatedInstances, 
						numberOfInstances, 
						"NumberOfSeriesRelatedInstances");
			} catch(Exception e) {
				return null;
			}
			
		} else {
			return null;
		}
			
			
	}
	
	
	
	/**
	 * Generates individual Instance Attribute from given CImage information
	 *  
	 * @param tag - AttributeTag to construct
	 * @param cimage - PMResource CImage
	 * @return - Dicom Attribute 
	 */
	public static Attribute generateInstanceAttribute(AttributeTag tag, CImage cimage) {
		if(tag == TagFromName.InstanceNumber) {
			
			try {
				// The instance number is the image's own ID, not its position within the series.
				Attribute instanceNumber = DicomModuleConstructUtil.createIntegerStringAttribute(TagFromName.InstanceNumber,
						cimage.getImageID(),
						"InstanceNumber");
				return instanceNumber;
			} catch(Exception e) {
				return null;
			}			
			
		} else if(tag == TagFromName.SOPInstanceUID) {
			
			try {
				String sopInstanceUid = cimage.getStringAttrib(3,"");
				return DicomModuleConstructUtil.createUidAttribute(TagFromName.SOPInstanceUID, 
						sopInstanceUid, 
						"SOPInstanceUID");
			} catch(Exception e) {
				return null;
			}
			
		} else if(tag == TagFromName.SOPClassUID) {	
			try {
				// A SOP class UID stored in string attribute 2006 takes priority. Only when it is
				// empty is one derived from the image by DicomTools.
				String sopClassUid = cimage.getStringAttrib(2006,"");
				if(sopClassUid.isEmpty()) {
					sopClassUid = DicomTools.getImageSOPClass(cimage); 
				}
				return DicomModuleConstructUtil.createUidAttribute(TagFromName.SOPClassUID, 
						sopClassUid, 
						"SOPInstanceUID");
			} catch(Exception e) {
				return null;
			}
			
		} else {
			// Any other instance-level tag gives null.
			return null;
		}
	}

}
