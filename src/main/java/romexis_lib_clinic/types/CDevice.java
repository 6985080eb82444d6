/*
 * A clinic device (for example a camera unit) with its numbered attributes, such as stream URLs
 * and the serial number of the host unit.
 */
package romexis_lib_clinic.types;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CDevice implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int m_DeviceID;
	private final int m_DeviceType;
	private final int m_DeviceStatus;
	private final String m_DeviceName;
	private final String m_SerialNumber;
	private final String m_FirmwareVersion;
	private final HashMap<Integer, String> m_Attribs = new HashMap<Integer, String>();

	public CDevice(int deviceID, int deviceType, int deviceStatus, String deviceName, String serialNumber,
			String firmwareVersion, Map<Integer, String> attribs) {
		m_DeviceID = deviceID;
		m_DeviceType = deviceType;
		m_DeviceStatus = deviceStatus;
		m_DeviceName = deviceName;
		m_SerialNumber = serialNumber;
		m_FirmwareVersion = firmwareVersion;
		if (attribs != null)
			m_Attribs.putAll(attribs);
	}

	public int getDeviceID() {
		return m_DeviceID;
	}

	public int getDeviceType() {
		return m_DeviceType;
	}

	public int getDeviceStatus() {
		return m_DeviceStatus;
	}

	public String getDeviceName() {
		return m_DeviceName;
	}

	public String getSerialNumber() {
		return m_SerialNumber;
	}

	public String getFirmwareVersion() {
		return m_FirmwareVersion;
	}

	/**
	 * @return the text of the attribute of the given type, or dflt when the device has none
	 */
	public String getCDeviceAttrString(int attribType, String dflt) {
		String value = m_Attribs.get(attribType);
		return value != null ? value : dflt;
	}
}
