/*
 * Holds labels of the imaging screens as public constants, each read once from one resource
 * bundle when the class is first initialized: labels several packages share (image type,
 * annotation text, implant manufacturer, product line, diameter, model) and those of the imaging
 * dialogs and admin panels. The bundle and string lookups are inherited from RxRes.
 */
package renvitec.res;

import java.util.ResourceBundle;

import ralradex.tools.RxRes;

public class ImagingLabels extends RxRes {
	public static final String L_ImageType;
	public static final String L_AnnotationText;
	public static final String L_Manufacturer;
	public static final String L_ProductLine;
	public static final String L_Diameter;
	public static final String L_Model;
	public static final String L_WithoutStudy;
	public static final String L_SelectImagingPlan;
	public static final String L_ImagingPlan;
	public static final String L_Expires;
	public static final String L_ImagesToTake;
	public static final String L_RemoveLastPart;
	public static final String L_Automatic;
	public static final String L_Magnification;
	public static final String L_AeTitle;
	public static final String L_Host;
	public static final String L_Port;
	public static final String L_New;
	public static final String L_Edit;
	public static final String L_Delete;
	public static final String L_Rename;
	public static final String L_Verify;
	public static final String L_DicomWorklist;
	public static final String L_DicomQueryRetrieve;
	public static final String L_AllWorkstations;
	public static final String L_ThisWorkstation;
	public static final String L_Layout;
	public static final String L_ImageSlots;

	/** Matches this class's fully qualified name. */
	private static final String MESSAGE_FILE = "renvitec.res.ImagingLabels";

	private ImagingLabels() {
	}

	static {
		// Each key is spelled exactly like its field.
		ResourceBundle bundle = getResBundle(MESSAGE_FILE);
		L_ImageType = getResString(bundle, "L_ImageType");
		L_AnnotationText = getResString(bundle, "L_AnnotationText");
		L_Manufacturer = getResString(bundle, "L_Manufacturer");
		L_ProductLine = getResString(bundle, "L_ProductLine");
		L_Diameter = getResString(bundle, "L_Diameter");
		L_Model = getResString(bundle, "L_Model");
		L_WithoutStudy = getResString(bundle, "L_WithoutStudy");
		L_SelectImagingPlan = getResString(bundle, "L_SelectImagingPlan");
		L_ImagingPlan = getResString(bundle, "L_ImagingPlan");
		L_Expires = getResString(bundle, "L_Expires");
		L_ImagesToTake = getResString(bundle, "L_ImagesToTake");
		L_RemoveLastPart = getResString(bundle, "L_RemoveLastPart");
		L_Automatic = getResString(bundle, "L_Automatic");
		L_Magnification = getResString(bundle, "L_Magnification");
		L_AeTitle = getResString(bundle, "L_AeTitle");
		L_Host = getResString(bundle, "L_Host");
		L_Port = getResString(bundle, "L_Port");
		L_New = getResString(bundle, "L_New");
		L_Edit = getResString(bundle, "L_Edit");
		L_Delete = getResString(bundle, "L_Delete");
		L_Rename = getResString(bundle, "L_Rename");
		L_Verify = getResString(bundle, "L_Verify");
		L_DicomWorklist = getResString(bundle, "L_DicomWorklist");
		L_DicomQueryRetrieve = getResString(bundle, "L_DicomQueryRetrieve");
		L_AllWorkstations = getResString(bundle, "L_AllWorkstations");
		L_ThisWorkstation = getResString(bundle, "L_ThisWorkstation");
		L_Layout = getResString(bundle, "L_Layout");
		L_ImageSlots = getResString(bundle, "L_ImageSlots");
	}
}
