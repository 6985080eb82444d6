/*
 * Stand-in for the outside DICOM toolkit's TagFromName: the data element tags the code names, with
 * group and element numbers (and the value representation used to read implicit VR data) as given
 * in the data dictionary of the DICOM standard (PS3.6 and PS3.7 for the command group).
 */
package com.lansazo.dicom;

import java.util.HashMap;
import java.util.Map;

public class TagFromName {

	private static final Map<AttributeTag, String> VRS = new HashMap<>();

	private static AttributeTag t(int group, int element, String vr) {
		AttributeTag tag = new AttributeTag(group, element);
		VRS.put(tag, vr);
		return tag;
	}

	/**
	 * The value representation of a tag for implicit VR data: the dictionary's, LO for private
	 * creators, UL for group lengths, otherwise UN.
	 */
	static String getVR(AttributeTag tag) {
		String vr = VRS.get(tag);
		if (vr != null) {
			return vr;
		}
		if (tag.getElement() == 0) {
			return "UL";
		}
		return (tag.getGroup() & 1) == 1 && tag.getElement() >= 0x10 && tag.getElement() <= 0xff ? "LO" : "UN";
	}

	public static final AttributeTag CommandGroupLength = t(0x0000, 0x0000, "UL");
	public static final AttributeTag AffectedSOPClassUID = t(0x0000, 0x0002, "UI");
	public static final AttributeTag RequestedSOPClassUID = t(0x0000, 0x0003, "UI");
	public static final AttributeTag CommandField = t(0x0000, 0x0100, "US");
	public static final AttributeTag MessageID = t(0x0000, 0x0110, "US");
	public static final AttributeTag MessageIDBeingRespondedTo = t(0x0000, 0x0120, "US");
	public static final AttributeTag MoveDestination = t(0x0000, 0x0600, "AE");
	public static final AttributeTag Priority = t(0x0000, 0x0700, "US");
	public static final AttributeTag CommandDataSetType = t(0x0000, 0x0800, "US");
	public static final AttributeTag Status = t(0x0000, 0x0900, "US");
	public static final AttributeTag OffendingElement = t(0x0000, 0x0901, "AT");
	public static final AttributeTag ErrorComment = t(0x0000, 0x0902, "LO");
	public static final AttributeTag ErrorID = t(0x0000, 0x0903, "US");
	public static final AttributeTag AffectedSOPInstanceUID = t(0x0000, 0x1000, "UI");
	public static final AttributeTag RequestedSOPInstanceUID = t(0x0000, 0x1001, "UI");
	public static final AttributeTag EventTypeID = t(0x0000, 0x1002, "US");
	public static final AttributeTag AttributeIdentifierList = t(0x0000, 0x1005, "AT");
	public static final AttributeTag ActionTypeID = t(0x0000, 0x1008, "US");
	public static final AttributeTag NumberOfRemainingSuboperations = t(0x0000, 0x1020, "US");
	public static final AttributeTag NumberOfCompletedSuboperations = t(0x0000, 0x1021, "US");
	public static final AttributeTag NumberOfFailedSuboperations = t(0x0000, 0x1022, "US");
	public static final AttributeTag NumberOfWarningSuboperations = t(0x0000, 0x1023, "US");
	public static final AttributeTag MoveOriginatorApplicationEntityTitle = t(0x0000, 0x1030, "AE");
	public static final AttributeTag MoveOriginatorMessageID = t(0x0000, 0x1031, "US");
	public static final AttributeTag FileMetaInformationGroupLength = t(0x0002, 0x0000, "UL");
	public static final AttributeTag FileMetaInformationVersion = t(0x0002, 0x0001, "OB");
	public static final AttributeTag MediaStorageSOPClassUID = t(0x0002, 0x0002, "UI");
	public static final AttributeTag MediaStorageSOPInstanceUID = t(0x0002, 0x0003, "UI");
	public static final AttributeTag TransferSyntaxUID = t(0x0002, 0x0010, "UI");
	public static final AttributeTag ImplementationClassUID = t(0x0002, 0x0012, "UI");
	public static final AttributeTag ImplementationVersionName = t(0x0002, 0x0013, "SH");
	public static final AttributeTag DirectoryRecordSequence = t(0x0004, 0x1220, "SQ");
	public static final AttributeTag DirectoryRecordType = t(0x0004, 0x1430, "CS");
	public static final AttributeTag SpecificCharacterSet = t(0x0008, 0x0005, "CS");
	public static final AttributeTag SOPClassUID = t(0x0008, 0x0016, "UI");
	public static final AttributeTag SOPInstanceUID = t(0x0008, 0x0018, "UI");
	public static final AttributeTag StudyDate = t(0x0008, 0x0020, "DA");
	public static final AttributeTag AcquisitionDate = t(0x0008, 0x0022, "DA");
	public static final AttributeTag ContentDate = t(0x0008, 0x0023, "DA");
	public static final AttributeTag StudyTime = t(0x0008, 0x0030, "TM");
	public static final AttributeTag AcquisitionTime = t(0x0008, 0x0032, "TM");
	public static final AttributeTag ContentTime = t(0x0008, 0x0033, "TM");
	public static final AttributeTag AccessionNumber = t(0x0008, 0x0050, "SH");
	public static final AttributeTag Modality = t(0x0008, 0x0060, "CS");
	public static final AttributeTag ModalitiesInStudy = t(0x0008, 0x0061, "CS");
	public static final AttributeTag SOPClassesInStudy = t(0x0008, 0x0062, "UI");
	public static final AttributeTag PresentationIntentType = t(0x0008, 0x0068, "CS");
	public static final AttributeTag Manufacturer = t(0x0008, 0x0070, "LO");
	public static final AttributeTag InstitutionName = t(0x0008, 0x0080, "LO");
	public static final AttributeTag ReferringPhysicianName = t(0x0008, 0x0090, "PN");
	public static final AttributeTag CodeValue = t(0x0008, 0x0100, "SH");
	public static final AttributeTag CodingSchemeDesignator = t(0x0008, 0x0102, "SH");
	public static final AttributeTag CodeMeaning = t(0x0008, 0x0104, "LO");
	public static final AttributeTag StationName = t(0x0008, 0x1010, "SH");
	public static final AttributeTag StudyDescription = t(0x0008, 0x1030, "LO");
	public static final AttributeTag SeriesDescription = t(0x0008, 0x103E, "LO");
	public static final AttributeTag InstitutionalDepartmentName = t(0x0008, 0x1040, "LO");
	public static final AttributeTag PerformingPhysicianName = t(0x0008, 0x1050, "PN");
	public static final AttributeTag OperatorsName = t(0x0008, 0x1070, "PN");
	public static final AttributeTag ManufacturerModelName = t(0x0008, 0x1090, "LO");
	public static final AttributeTag ReferencedSOPClassUID = t(0x0008, 0x1150, "UI");
	public static final AttributeTag ReferencedSOPInstanceUID = t(0x0008, 0x1155, "UI");
	public static final AttributeTag TransactionUID = t(0x0008, 0x1195, "UI");
	public static final AttributeTag FailureReason = t(0x0008, 0x1197, "US");
	public static final AttributeTag FailedSOPSequence = t(0x0008, 0x1198, "SQ");
	public static final AttributeTag ReferencedSOPSequence = t(0x0008, 0x1199, "SQ");
	public static final AttributeTag PrimaryAnatomicStructureSequence = t(0x0008, 0x2228, "SQ");
	public static final AttributeTag PatientName = t(0x0010, 0x0010, "PN");
	public static final AttributeTag PatientID = t(0x0010, 0x0020, "LO");
	public static final AttributeTag PatientBirthDate = t(0x0010, 0x0030, "DA");
	public static final AttributeTag PatientSex = t(0x0010, 0x0040, "CS");
	public static final AttributeTag OtherPatientIDs = t(0x0010, 0x1000, "LO");
	public static final AttributeTag PatientBirthName = t(0x0010, 0x1005, "PN");
	public static final AttributeTag PatientAge = t(0x0010, 0x1010, "AS");
	public static final AttributeTag PatientSize = t(0x0010, 0x1020, "DS");
	public static final AttributeTag PatientWeight = t(0x0010, 0x1030, "DS");
	public static final AttributeTag EthnicGroup = t(0x0010, 0x2160, "SH");
	public static final AttributeTag Occupation = t(0x0010, 0x2180, "SH");
	public static final AttributeTag PatientComments = t(0x0010, 0x4000, "LT");
	public static final AttributeTag BodyPartExamined = t(0x0018, 0x0015, "CS");
	public static final AttributeTag SliceThickness = t(0x0018, 0x0050, "DS");
	public static final AttributeTag KVP = t(0x0018, 0x0060, "DS");
	public static final AttributeTag DeviceSerialNumber = t(0x0018, 0x1000, "LO");
	public static final AttributeTag PlateID = t(0x0018, 0x1004, "LO");
	public static final AttributeTag SoftwareVersions = t(0x0018, 0x1020, "LO");
	public static final AttributeTag ExposureTime = t(0x0018, 0x1150, "IS");
	public static final AttributeTag XRayTubeCurrent = t(0x0018, 0x1151, "IS");
	public static final AttributeTag ImageAndFluoroscopyAreaDoseProduct = t(0x0018, 0x115E, "DS");
	public static final AttributeTag ImagerPixelSpacing = t(0x0018, 0x1164, "DS");
	public static final AttributeTag PatientPosition = t(0x0018, 0x5100, "CS");
	public static final AttributeTag ViewPosition = t(0x0018, 0x5101, "CS");
	public static final AttributeTag DetectorID = t(0x0018, 0x700A, "SH");
	public static final AttributeTag ExposureTimeInms = t(0x0018, 0x9328, "FD");
	public static final AttributeTag CTDIvol = t(0x0018, 0x9345, "FD");
	public static final AttributeTag CTDIPhantomTypeCodeSequence = t(0x0018, 0x9346, "SQ");
	public static final AttributeTag AcquiredImageAreaDoseProduct = t(0x0018, 0x9473, "FL");
	public static final AttributeTag StudyInstanceUID = t(0x0020, 0x000D, "UI");
	public static final AttributeTag SeriesInstanceUID = t(0x0020, 0x000E, "UI");
	public static final AttributeTag StudyID = t(0x0020, 0x0010, "SH");
	public static final AttributeTag SeriesNumber = t(0x0020, 0x0011, "IS");
	public static final AttributeTag InstanceNumber = t(0x0020, 0x0013, "IS");
	public static final AttributeTag ImagePositionPatient = t(0x0020, 0x0032, "DS");
	public static final AttributeTag ImageOrientationPatient = t(0x0020, 0x0037, "DS");
	public static final AttributeTag SliceLocation = t(0x0020, 0x1041, "DS");
	public static final AttributeTag NumberOfStudyRelatedInstances = t(0x0020, 0x1208, "IS");
	public static final AttributeTag NumberOfSeriesRelatedInstances = t(0x0020, 0x1209, "IS");
	public static final AttributeTag ImageComments = t(0x0020, 0x4000, "LT");
	public static final AttributeTag PlanePositionSequence = t(0x0020, 0x9113, "SQ");
	public static final AttributeTag PlaneOrientationSequence = t(0x0020, 0x9116, "SQ");
	public static final AttributeTag SamplesPerPixel = t(0x0028, 0x0002, "US");
	public static final AttributeTag PhotometricInterpretation = t(0x0028, 0x0004, "CS");
	public static final AttributeTag PlanarConfiguration = t(0x0028, 0x0006, "US");
	public static final AttributeTag NumberOfFrames = t(0x0028, 0x0008, "IS");
	public static final AttributeTag Rows = t(0x0028, 0x0010, "US");
	public static final AttributeTag Columns = t(0x0028, 0x0011, "US");
	public static final AttributeTag PixelSpacing = t(0x0028, 0x0030, "DS");
	public static final AttributeTag BitsAllocated = t(0x0028, 0x0100, "US");
	public static final AttributeTag BitsStored = t(0x0028, 0x0101, "US");
	public static final AttributeTag HighBit = t(0x0028, 0x0102, "US");
	public static final AttributeTag PixelRepresentation = t(0x0028, 0x0103, "US");
	public static final AttributeTag WindowCenter = t(0x0028, 0x1050, "DS");
	public static final AttributeTag WindowWidth = t(0x0028, 0x1051, "DS");
	public static final AttributeTag RescaleIntercept = t(0x0028, 0x1052, "DS");
	public static final AttributeTag RescaleSlope = t(0x0028, 0x1053, "DS");
	public static final AttributeTag PixelMeasuresSequence = t(0x0028, 0x9110, "SQ");
	public static final AttributeTag FrameVOILUTSequence = t(0x0028, 0x9132, "SQ");
	public static final AttributeTag PixelValueTransformationSequence = t(0x0028, 0x9145, "SQ");
	public static final AttributeTag RequestingPhysician = t(0x0032, 0x1032, "PN");
	public static final AttributeTag RequestedProcedureDescription = t(0x0032, 0x1060, "LO");
	public static final AttributeTag StudyComments = t(0x0032, 0x4000, "LT");
	public static final AttributeTag ScheduledProcedureStepStartDate = t(0x0040, 0x0002, "DA");
	public static final AttributeTag ScheduledProcedureStepStartTime = t(0x0040, 0x0003, "TM");
	public static final AttributeTag ScheduledPerformingPhysicianName = t(0x0040, 0x0006, "PN");
	public static final AttributeTag ScheduledProcedureStepDescription = t(0x0040, 0x0007, "LO");
	public static final AttributeTag ScheduledProcedureStepID = t(0x0040, 0x0009, "SH");
	public static final AttributeTag ScheduledProcedureStepSequence = t(0x0040, 0x0100, "SQ");
	public static final AttributeTag RequestedProcedureID = t(0x0040, 0x1001, "SH");
	public static final AttributeTag ReasonForTheRequestedProcedure = t(0x0040, 0x1002, "LO");
	public static final AttributeTag ReasonForRequestedProcedureCodeSequence = t(0x0040, 0x100A, "SQ");
	public static final AttributeTag ViewCodeSequence = t(0x0054, 0x0220, "SQ");
	public static final AttributeTag ViewModifierCodeSequence = t(0x0054, 0x0222, "SQ");
	public static final AttributeTag SharedFunctionalGroupsSequence = t(0x5200, 0x9229, "SQ");
	public static final AttributeTag PerFrameFunctionalGroupsSequence = t(0x5200, 0x9230, "SQ");
	public static final AttributeTag PixelData = t(0x7FE0, 0x0010, "OW");
}
