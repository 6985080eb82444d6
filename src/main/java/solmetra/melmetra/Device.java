/*
 * A registered device: a workstation PC or an imaging, dental, mill, camera or external unit. It
 * holds the device id, type code (see IResourceProxy.DEVICE_TYPE_*), name, serial number and
 * status.
 */
package solmetra.melmetra;

import java.io.Serializable;

public class Device implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_nDeviceID;
	private int m_nDeviceType;
	private String m_strDeviceName;
	private String m_strSerialNr;
	private int m_nStatus;

	public Device() {
	}

	/** Copy constructor. */
	public Device(Device other) {
		m_nDeviceID = other.m_nDeviceID;
		m_nDeviceType = other.m_nDeviceType;
		m_strDeviceName = other.m_strDeviceName;
		m_strSerialNr = other.m_strSerialNr;
		m_nStatus = other.m_nStatus;
	}

	public int getDeviceID() {
		return m_nDeviceID;
	}

	public void setDeviceID(int deviceID) {
		m_nDeviceID = deviceID;
	}

	public int getDeviceType() {
		return m_nDeviceType;
	}

	public void setDeviceType(int deviceType) {
		m_nDeviceType = deviceType;
	}

	public String getDeviceName() {
		return m_strDeviceName;
	}

	public void setDeviceName(String deviceName) {
		m_strDeviceName = deviceName;
	}

	public String getSerialNr() {
		return m_strSerialNr;
	}

	public void setSerialNr(String serialNr) {
		m_strSerialNr = serialNr;
	}

	public int getStatus() {
		return m_nStatus;
	}

	public void setStatus(int status) {
		m_nStatus = status;
	}
}
