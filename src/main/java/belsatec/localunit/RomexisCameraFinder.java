/*
 * Picks the camera stream source for a local unit in a fixed order: URL override system properties
 * first, then a camera-serial property, then the device id stored in local settings, and last the
 * unit's own device search. The serial and device-id paths query the proxy given at construction
 * and reuse LocalUnit.createStreamSourceFromDevice. Every lookup failure is logged and turned into
 * a null result rather than thrown.
 */
package belsatec.localunit;

import com.taltalor.romexis.solanna.camera.OverriddenStreamSource;
import com.taltalor.romexis.solanna.camera.StreamSource;
import com.taltalor.romexis.solanna.tools.SystemProperty;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.List;

import ralradex.iserver.IRomexisProxy;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;

import romexis_lib_clinic.iserver.IClinicProxy;
import romexis_lib_clinic.types.CDevice;

public class RomexisCameraFinder {

	/**
	 * Cast from the constructor argument: a proxy of another type throws ClassCastException, while
	 * null passes and turns off the serial and device-id paths.
	 */
	protected final IClinicProxy m_clinicProxy;
	

	/**
	 * Marks that no device is configured; deviceExists treats it as absent without querying the
	 * proxy.
	 */
	private final int DEVICE_ID_NONE = -1;

	// direct URL overriding, for debugging 
	public static final String SOLANNA_STREAMURL_OVERRIDE = "solanna.streamurl.override";
	public static final String SOLANNA_SNAPSHOTURL_OVERRIDE = "solanna.snapshoturl.override";
	// camera serial number, for debugging
	public static final String SOLANNA_CAMSERIAL = "solanna.camserial";

	public RomexisCameraFinder(IRomexisProxy clinicProxy) {
		m_clinicProxy = (IClinicProxy) clinicProxy;
	}
	
	public StreamSource findAttachedCamera(LocalUnit unit){
		StreamSource result = null;
		
		// check override strings before anything else 
		String streamUrlOverride = SystemProperty.getString(SOLANNA_STREAMURL_OVERRIDE, null);
		String snapshotUrlOverride = SystemProperty.getString(SOLANNA_SNAPSHOTURL_OVERRIDE, null);
		String camSerial = SystemProperty.getString(SOLANNA_CAMSERIAL, null);
		// local setting holding the manually selected camera device id
		int selectedVisionDevice = CLocalSettings.getIntVal(562, DEVICE_ID_NONE);
		
		// If overrides, use them
		if (streamUrlOverride != null || snapshotUrlOverride != null) {
			// Either override alone is enough; the other is passed as null, and no device is
			// looked up.
			result = new OverriddenStreamSource(streamUrlOverride,snapshotUrlOverride);
		} 
		else {
			// Use a debug serial number, if we have one.
			if (camSerial != null && m_clinicProxy != null) {
				// The serial path takes priority over a configured device id even when it finds
				// nothing, and then the result is null with no later step tried.
				result = createStreamSourceWithSerial(camSerial);
			} 
			// Use a manually configured camera, if we have it and it exists
			else if (selectedVisionDevice != DEVICE_ID_NONE && m_clinicProxy != null && deviceStillExists(selectedVisionDevice)) {
				// The device is fetched once by deviceStillExists and again here; the result can
				// still be null if its status or type no longer qualify, and then the unit search
				// is not tried.
				result = createStreamSourceWithDeviceId(selectedVisionDevice);
			} 
			// Fall back on the location of Solanna cameras by haphazard heuristics
			else if (unit != null){
				result = unit.findAttachedCamera();
			}
		}
		return result;
	}

	/**
	 * Get the serial number of the camera configured by debug prop. 
	 * @return Camera serial, or null if not set or there is no clinic proxy.
	 */
	public String getCamSerial() {
		if (m_clinicProxy == null) {
			return null;
		}
		return SystemProperty.getString(SOLANNA_CAMSERIAL, null);
	}

	/**
	 * This function checks if a camera has been manually configured in local settings.
	 * 
	 * @return True if we have a camera configured for use by this system, false otherwise.
	 */
	public boolean hasManuallyConfiguredCamera() {
		// Checks only that the device can be fetched, not its status or type, so this can be true
		// while findAttachedCamera returns null for it.
		int deviceId = CLocalSettings.getIntVal(562, DEVICE_ID_NONE);
		return deviceExists(deviceId);
	}


	// only *find* the device, and then convert to stream source
	protected StreamSource createStreamSourceWithSerial(String serial) {
		RxLogWriter.LOG.debug("Looking for a camera with camserial " + serial);
		StreamSource result = null;
		List<CDevice> devices = null;

		try {
			// A failed request leaves result null; the loop stops at the first qualifying device
			// whose serial exactly equals the requested one.
			devices = m_clinicProxy.getCDevices();

			// active camera device with the given serial number
			for (CDevice d : devices) {
				if (d.getDeviceStatus() == 2
						&& d.getDeviceType() == 11
						&& d.getSerialNumber() != null
						&& (d.getSerialNumber().equals(serial))) {
					result = LocalUnit.createStreamSourceFromDevice(m_clinicProxy, d);
					break;
				}
			}
		} catch (RemoteException e) {
			RxLogWriter.LOG.catching(e);
		} catch (SQLException e) {
			RxLogWriter.LOG.catching(e);
		}
		return result;
	}

	
	protected StreamSource createStreamSourceWithDeviceId(int deviceId) {
		RxLogWriter.LOG.debug("Looking for a manually configured camera with device id " + deviceId);
		CDevice d = getCDeviceForId(deviceId);
		if (d != null 
				&& d.getDeviceStatus() == 2
				&& d.getDeviceType() == 11) {
			return LocalUnit.createStreamSourceFromDevice(m_clinicProxy, d);
		}
		return null;
	}
	
	protected boolean deviceStillExists(int deviceId) {
		boolean result = deviceExists(deviceId);
		if (!result) {
			RxLogWriter.LOG.debug("Manually configured camera does not exist anymore, falling back to automatic: " + deviceId);
		}
		return result;
	}

	// true if device exists, false otherwise (including failed request)
	protected boolean deviceExists(int deviceId) {
		if (deviceId == DEVICE_ID_NONE) {
			return false;
		} else {
			return getCDeviceForId(deviceId) != null;
		}
	}
	
	// Returns null on error; exceptions are logged.
	protected CDevice getCDeviceForId(int deviceId) {
		CDevice result = null;
		try {
			// Any RemoteException or SQLException becomes null, so callers cannot tell a missing
			// device from a failed request.
			result = m_clinicProxy.getCDeviceCopy(deviceId);
		} catch (RemoteException e) {
			RxLogWriter.LOG.catching(e);
		} catch (SQLException e) {
			RxLogWriter.LOG.catching(e);
		}
		return result;
	}


}
