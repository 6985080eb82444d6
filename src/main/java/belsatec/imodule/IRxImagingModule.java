/*
 * Adds to a module the ability to receive a worklist entry and expose 3D imaging services.
 */
package belsatec.imodule;

import valroro.types.CWorklistEntry;

import sellemex.iclient.I3DImagingServices;

public interface IRxImagingModule extends IRxModule {

	void setWorklistEntry(CWorklistEntry worklistEntry);

	I3DImagingServices getVolumeImagingServices();

	/**
	 * Exports the selected surface image; a module that holds no surface images exports nothing.
	 * @return true when the export was started, false when nothing was exported
	 */
	default boolean exportSurfaceImage(boolean bDDXCloud, boolean use_defaults, String path_in, String name_in,
			boolean multiframe_in, boolean include_pro, boolean pro_format, boolean include_fitted,
			boolean skip_volume, int binning_in) {
		return false;
	}

}
