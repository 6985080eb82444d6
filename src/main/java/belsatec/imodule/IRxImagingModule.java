/*
 * Adds to a module the ability to receive a worklist entry and expose 3D imaging services.
 */
package belsatec.imodule;

import valroro.types.CWorklistEntry;

import sellemex.iclient.I3DImagingServices;

public interface IRxImagingModule extends IRxModule {

	void setWorklistEntry(CWorklistEntry worklistEntry);

	I3DImagingServices getVolumeImagingServices();

}
