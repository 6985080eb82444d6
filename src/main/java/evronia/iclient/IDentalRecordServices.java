/*
 * Service of the dental record module that the imaging modules use: the dental record view of the
 * current patient, the patient's state relevant to exposures (pregnancy, primary teeth) and notes
 * that record image actions in the case history.
 */
package evronia.iclient;

import java.util.ArrayList;

import sellemex.types.CImage;
import sellemex.types.CStudy;

import solmetra.types.CUser;

public interface IDentalRecordServices {

	/** The dental record view of the current patient, or null when none is open. */
	Object getDentalRecord();

	/** True when the current patient is recorded as pregnant. */
	boolean isPatientPregnant();

	/** Tooth mask of the primary (deciduous) teeth of the current patient. */
	int getPrimaryTeethMask();

	/** Selects the dental record entry the image belongs to. */
	void setSelectedWith(CImage cimage);

	/**
	 * Abbreviated text of the evaluation (finding) recorded for the image in the dental record, looked
	 * up among the given studies; null when the image has none.
	 */
	String getImageEvaluationAbbreviation(int imageID, ArrayList<CStudy> studies);

	/** Adds a case history note that the image was printed by the user. */
	void insertImagePrintedCaseHistoryNote(CImage cimage, CUser user);
}
