/*
 * Stand-in for the outside DICOM toolkit's SOPClass: the UIDs of common SOP classes (as given in
 * PS3.4 and PS3.6 of the DICOM standard), named by the class, and tests of the kind of a SOP class.
 */
package com.lansazo.dicom;

import java.util.Set;

public class SOPClass {

	// Image storage
	public static final String ComputedRadiographyImageStorage = "1.2.840.10008.5.1.4.1.1.1";
	public static final String DigitalXRayImageStorageForPresentation = "1.2.840.10008.5.1.4.1.1.1.1";
	public static final String DigitalXRayImageStorageForProcessing = "1.2.840.10008.5.1.4.1.1.1.1.1";
	public static final String DigitalMammographyXRayImageStorageForPresentation = "1.2.840.10008.5.1.4.1.1.1.2";
	public static final String DigitalMammographyXRayImageStorageForProcessing = "1.2.840.10008.5.1.4.1.1.1.2.1";
	public static final String DigitalIntraoralXRayImageStorageForPresentation = "1.2.840.10008.5.1.4.1.1.1.3";
	public static final String DigitalIntraoralXRayImageStorageForProcessing = "1.2.840.10008.5.1.4.1.1.1.3.1";
	public static final String CTImageStorage = "1.2.840.10008.5.1.4.1.1.2";
	public static final String EnhancedCTImageStorage = "1.2.840.10008.5.1.4.1.1.2.1";
	public static final String UltrasoundMultiframeImageStorage = "1.2.840.10008.5.1.4.1.1.3.1";
	public static final String MRImageStorage = "1.2.840.10008.5.1.4.1.1.4";
	public static final String EnhancedMRImageStorage = "1.2.840.10008.5.1.4.1.1.4.1";
	public static final String UltrasoundImageStorage = "1.2.840.10008.5.1.4.1.1.6.1";
	public static final String SecondaryCaptureImageStorage = "1.2.840.10008.5.1.4.1.1.7";
	public static final String MultiframeSingleBitSecondaryCaptureImageStorage = "1.2.840.10008.5.1.4.1.1.7.1";
	public static final String MultiframeGrayscaleByteSecondaryCaptureImageStorage = "1.2.840.10008.5.1.4.1.1.7.2";
	public static final String MultiframeGrayscaleWordSecondaryCaptureImageStorage = "1.2.840.10008.5.1.4.1.1.7.3";
	public static final String MultiframeTrueColorSecondaryCaptureImageStorage = "1.2.840.10008.5.1.4.1.1.7.4";
	public static final String XRayAngiographicImageStorage = "1.2.840.10008.5.1.4.1.1.12.1";
	public static final String EnhancedXAImageStorage = "1.2.840.10008.5.1.4.1.1.12.1.1";
	public static final String XRayRadioFluoroscopicImageStorage = "1.2.840.10008.5.1.4.1.1.12.2";
	public static final String XRay3DAngiographicImageStorage = "1.2.840.10008.5.1.4.1.1.13.1.1";
	public static final String XRay3DCraniofacialImageStorage = "1.2.840.10008.5.1.4.1.1.13.1.2";
	public static final String BreastTomosynthesisImageStorage = "1.2.840.10008.5.1.4.1.1.13.1.3";
	public static final String NuclearMedicineImageStorage = "1.2.840.10008.5.1.4.1.1.20";
	public static final String VLEndoscopicImageStorage = "1.2.840.10008.5.1.4.1.1.77.1.1";
	public static final String VLMicroscopicImageStorage = "1.2.840.10008.5.1.4.1.1.77.1.2";
	public static final String VLSlideCoordinatesMicroscopicImageStorage = "1.2.840.10008.5.1.4.1.1.77.1.3";
	public static final String VLPhotographicImageStorage = "1.2.840.10008.5.1.4.1.1.77.1.4";
	public static final String OphthalmicPhotography8BitImageStorage = "1.2.840.10008.5.1.4.1.1.77.1.5.1";
	public static final String OphthalmicPhotography16BitImageStorage = "1.2.840.10008.5.1.4.1.1.77.1.5.2";
	public static final String PETImageStorage = "1.2.840.10008.5.1.4.1.1.128";
	public static final String RTImageStorage = "1.2.840.10008.5.1.4.1.1.481.1";

	// Storage of other objects
	public static final String GrayscaleSoftcopyPresentationStateStorage = "1.2.840.10008.5.1.4.1.1.11.1";
	public static final String RawDataStorage = "1.2.840.10008.5.1.4.1.1.66";
	public static final String SpatialRegistrationStorage = "1.2.840.10008.5.1.4.1.1.66.1";
	public static final String SegmentationStorage = "1.2.840.10008.5.1.4.1.1.66.4";
	public static final String SurfaceSegmentationStorage = "1.2.840.10008.5.1.4.1.1.66.5";
	public static final String BasicTextSRStorage = "1.2.840.10008.5.1.4.1.1.88.11";
	public static final String EnhancedSRStorage = "1.2.840.10008.5.1.4.1.1.88.22";
	public static final String ComprehensiveSRStorage = "1.2.840.10008.5.1.4.1.1.88.33";
	public static final String Comprehensive3DSRStorage = "1.2.840.10008.5.1.4.1.1.88.34";
	public static final String KeyObjectSelectionDocumentStorage = "1.2.840.10008.5.1.4.1.1.88.59";
	public static final String XRayRadiationDoseSRStorage = "1.2.840.10008.5.1.4.1.1.88.67";
	public static final String EncapsulatedPDFStorage = "1.2.840.10008.5.1.4.1.1.104.1";
	public static final String EncapsulatedCDAStorage = "1.2.840.10008.5.1.4.1.1.104.2";
	public static final String EncapsulatedSTLStorage = "1.2.840.10008.5.1.4.1.1.104.3";
	public static final String RTDoseStorage = "1.2.840.10008.5.1.4.1.1.481.2";
	public static final String RTStructureSetStorage = "1.2.840.10008.5.1.4.1.1.481.3";
	public static final String RTPlanStorage = "1.2.840.10008.5.1.4.1.1.481.5";

	// Services
	public static final String Verification = "1.2.840.10008.1.1";
	public static final String StorageCommitmentPushModel = "1.2.840.10008.1.20.1";
	public static final String ModalityPerformedProcedureStep = "1.2.840.10008.3.1.2.3.3";
	public static final String ModalityWorklistInformationModelFind = "1.2.840.10008.5.1.4.31";
	public static final String PatientRootQueryRetrieveInformationModelFind = "1.2.840.10008.5.1.4.1.2.1.1";
	public static final String PatientRootQueryRetrieveInformationModelMove = "1.2.840.10008.5.1.4.1.2.1.2";
	public static final String PatientRootQueryRetrieveInformationModelGet = "1.2.840.10008.5.1.4.1.2.1.3";
	public static final String StudyRootQueryRetrieveInformationModelFind = "1.2.840.10008.5.1.4.1.2.2.1";
	public static final String StudyRootQueryRetrieveInformationModelMove = "1.2.840.10008.5.1.4.1.2.2.2";
	public static final String StudyRootQueryRetrieveInformationModelGet = "1.2.840.10008.5.1.4.1.2.2.3";

	private static final Set<String> IMAGE_STORAGE = Set.of(
			ComputedRadiographyImageStorage, DigitalXRayImageStorageForPresentation,
			DigitalXRayImageStorageForProcessing, DigitalMammographyXRayImageStorageForPresentation,
			DigitalMammographyXRayImageStorageForProcessing, DigitalIntraoralXRayImageStorageForPresentation,
			DigitalIntraoralXRayImageStorageForProcessing, CTImageStorage, EnhancedCTImageStorage,
			UltrasoundMultiframeImageStorage, MRImageStorage, EnhancedMRImageStorage, UltrasoundImageStorage,
			SecondaryCaptureImageStorage, MultiframeSingleBitSecondaryCaptureImageStorage,
			MultiframeGrayscaleByteSecondaryCaptureImageStorage,
			MultiframeGrayscaleWordSecondaryCaptureImageStorage,
			MultiframeTrueColorSecondaryCaptureImageStorage, XRayAngiographicImageStorage,
			EnhancedXAImageStorage, XRayRadioFluoroscopicImageStorage, XRay3DAngiographicImageStorage,
			XRay3DCraniofacialImageStorage, BreastTomosynthesisImageStorage, NuclearMedicineImageStorage,
			VLEndoscopicImageStorage, VLMicroscopicImageStorage, VLSlideCoordinatesMicroscopicImageStorage,
			VLPhotographicImageStorage, OphthalmicPhotography8BitImageStorage,
			OphthalmicPhotography16BitImageStorage, PETImageStorage, RTImageStorage);
	private static final Set<String> NON_IMAGE_STORAGE = Set.of(
			GrayscaleSoftcopyPresentationStateStorage, RawDataStorage, SpatialRegistrationStorage,
			SegmentationStorage, SurfaceSegmentationStorage, BasicTextSRStorage, EnhancedSRStorage,
			ComprehensiveSRStorage, Comprehensive3DSRStorage, KeyObjectSelectionDocumentStorage,
			XRayRadiationDoseSRStorage, EncapsulatedPDFStorage, EncapsulatedCDAStorage, EncapsulatedSTLStorage,
			RTDoseStorage, RTStructureSetStorage, RTPlanStorage);

	public static boolean isImageStorage(String uid) {
		return uid != null && IMAGE_STORAGE.contains(uid);
	}

	public static boolean isNonImageStorage(String uid) {
		return uid != null && NON_IMAGE_STORAGE.contains(uid);
	}

	public static boolean isVerification(String uid) {
		return Verification.equals(uid);
	}

	public static boolean isCompositeInstanceQuery(String uid) {
		return PatientRootQueryRetrieveInformationModelFind.equals(uid) || StudyRootQueryRetrieveInformationModelFind.equals(uid);
	}

	public static boolean isCompositeInstanceRetrieveWithMove(String uid) {
		return PatientRootQueryRetrieveInformationModelMove.equals(uid) || StudyRootQueryRetrieveInformationModelMove.equals(uid);
	}

	public static boolean isCompositeInstanceRetrieveWithGet(String uid) {
		return PatientRootQueryRetrieveInformationModelGet.equals(uid) || StudyRootQueryRetrieveInformationModelGet.equals(uid);
	}
}
