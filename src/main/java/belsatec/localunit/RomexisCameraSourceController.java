/*
 * Source controller of a camera that is registered as a device in the clinic database. The
 * stream app asks it to carry out generic commands for the camera; the device is looked up by id
 * through the clinic proxy first, and a command for a device that is gone or inactive fails.
 */
package belsatec.localunit;

import com.taltalor.romexis.solanna.camera.SourceController;

import java.util.List;

import ralradex.tools.RxLogWriter;

import romexis_lib_clinic.iserver.IClinicProxy;
import romexis_lib_clinic.types.CDevice;

public class RomexisCameraSourceController implements SourceController
{
	/** Device status of an active device. */
	private static final int DEVICE_STATUS_ACTIVE = 2;

	private final IClinicProxy m_clinicProxy;
	private final int m_deviceId;

	public RomexisCameraSourceController(IClinicProxy clinicProxy, int deviceId)
	{
		m_clinicProxy = clinicProxy;
		m_deviceId = deviceId;
	}

	public int getDeviceId()
	{
		return m_deviceId;
	}

	/**
	 * No generic camera command is carried out by the clinic database; the command is logged and
	 * reported as failed.
	 * @return false
	 */
	public boolean performGenericCommand(String commandName, List<String> arguments)
	{
		CDevice device = findDevice();
		if (device == null || device.getDeviceStatus() != DEVICE_STATUS_ACTIVE)
		{
			RxLogWriter.LOG.debug("Camera device " + m_deviceId + " not found or inactive, cannot perform " + commandName);
			return false;
		}
		RxLogWriter.LOG.debug("Camera device " + device.getDeviceName() + ": command " + commandName + " " + arguments + " not supported");
		return false;
	}

	private CDevice findDevice()
	{
		if (m_clinicProxy == null)
			return null;
		try
		{
			List<CDevice> devices = m_clinicProxy.getCDevices();
			if (devices != null)
				for (CDevice d : devices)
					if (d.getDeviceID() == m_deviceId)
						return d;
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
		}
		return null;
	}
}
