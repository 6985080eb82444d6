/*
 * Source of implant model events (ids 1, 2, 5): tells which placed implant or surface overlay is
 * the current (activated) one.
 */
package belsatec.implant;

import sellemex.types.CImplant;
import sellemex.types.CSurfaceOverlay;

public interface IImplantStateNotifier {

	/** @return the activated implant, or null */
	CImplant getCurrentImplant();

	/** @return the activated surface overlay, or null */
	CSurfaceOverlay getCurrentSurfaceOverlay();

	/** @return 1 when an implant is activated, -1 otherwise */
	int getImplantType();
}
