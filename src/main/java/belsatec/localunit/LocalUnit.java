/*
 * Holds the identity and connection state of one local unit, together with its info panel, a set
 * of event listeners and the connector that supplied it. postUnitEvent and onDeviceListChanged
 * send each call to every registered listener. Camera-event building and outgoing events go to the
 * parent connector, so setParentConnector must be called before sendRomexisEvent.
 * findAttachedCamera uses the proxy from setClinicProxy to fetch the device list, and it turns a
 * matching device into a stream source through createStreamSourceFromDevice, which
 * RomexisCameraFinder also calls.
 */
package belsatec.localunit;

import com.taltalor.romexis.jsoncamera.JsonSourceUrlConfiguration;
import com.taltalor.romexis.solanna.camera.SourceController;
import com.taltalor.romexis.solanna.camera.SourceUrlConfiguration;
import com.taltalor.romexis.solanna.camera.StreamSource;
import com.taltalor.romexis.solanna.tools.SystemProperty;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import ralradex.tools.RxLogWriter;

import romexis_lib_clinic.iserver.IClinicProxy;
import romexis_lib_clinic.types.CDevice;

/**
 * Container class for information about a local unit.
 * Holds the info panel
 * and keeps a list of event listeners.
 */
public class LocalUnit
{
	// Solanna Camera
	private static final String PROPERTY_ANYCAM = "solanna.anycam";

	private ILocalUnitInfoPanel m_infoPanel;

	/**
	 * A concurrent queue, so listeners can be added, removed or iterated from different threads
	 * without a lock.
	 */
	private ConcurrentLinkedQueue<ILocalUnitEventListener> m_listeners = new ConcurrentLinkedQueue<ILocalUnitEventListener>();

	// TODO: more intelligent name (in case of several similar units)
	private String m_UnitName = "";
	/**
	 * Name and serial start as empty strings rather than null.
	 */
	private String m_UserName = "";
	/**
	 * hostSerialNumberMatches compares this value with each device's host-serial attribute.
	 */
	private String m_UnitSerial = "";
	/**
	 * Stays null until setClinicProxy is called; findAttachedCamera returns null while it is
	 * unset.
	 */
	private IClinicProxy m_clinicProxy = null;

	/**
	 * Receives camera-event building and outgoing events; createLocalRomexisCameraEventBuilder
	 * returns null while it is unset.
	 */
	private ILocalUnitConnector m_parentConnector = null;
	private boolean m_connected = false;

	public LocalUnit(ILocalUnitInfoPanel info)
	{
		m_infoPanel = info;
	}

	public void setUserName(String userName)
	{
		m_UserName = userName;
	}

	public String getUserName()
	{
		return m_UserName;
	}

	public void setName(String name)
	{
		m_UnitName = name;
	}

	public String getUnitName()
	{
		return m_UnitName;
	}

	public void setUnitSerial(String unitSerial)
	{
		m_UnitSerial = unitSerial;
	}

	public String getUnitSerial()
	{
		return m_UnitSerial;
	}

	public boolean isConnected()
	{
		return m_connected;
	}

	public void setConnected(boolean flag)
	{
		m_connected = flag;
	}

	public void setClinicProxy(IClinicProxy clinicProxy)
	{
		m_clinicProxy = clinicProxy;
	}

	/**
	 * Register the connector that provided us.
	 */
	public void setParentConnector(ILocalUnitConnector parent)
	{
		m_parentConnector = parent;
	}

	public ILocalUnitInfoPanel getInfoPanel()
	{
		return m_infoPanel;
	}

	/**
	 * Ignores null and any listener already registered (by equals), so each listener gets each
	 * event once.
	 */
	public void addEventListener(ILocalUnitEventListener listener)
	{
		if (listener != null && !m_listeners.contains(listener))
		{
			m_listeners.add(listener);
		}
	}

	public void removeEventListener(ILocalUnitEventListener listener)
	{
		if (listener != null)
		{
			m_listeners.remove(listener);
		}
	}

	/**
	 * Swaps in a fresh empty queue instead of clearing the old one; a loop already iterating the
	 * old queue finishes over the old listeners.
	 */
	public synchronized void removeAllEventListeners()
	{
		m_listeners = new ConcurrentLinkedQueue<ILocalUnitEventListener>();
	}

	/**
	 * Delivers the event to each listener in queue order on the caller's thread; if a listener
	 * throws, the exception reaches the caller and later listeners are skipped.
	 */
	public void postUnitEvent(LocalUnitEvent event)
	{
		for (ILocalUnitEventListener listener : m_listeners)
		{
			if (listener != null)
			{
				listener.eventReceived(event);
			}
		}
	}

	/**
	 * Tell listeners that the device list has changed.
	 */
	public void onDeviceListChanged()
	{
		for (ILocalUnitEventListener listener : m_listeners)
		{
			if (listener != null)
			{
				listener.deviceListChanged();
			}
		}
	}

	public ILocalRomexisCameraEventBuilder createLocalRomexisCameraEventBuilder()
	{
		if (m_parentConnector == null)
		{
			return null;
		}
		return m_parentConnector.createLocalRomexisCameraEventBuilder();
	}

	/**
	 * Push a remote Romexis event towards this unit.
	 * @param event
	 *        Event instance to send.
	 */
	public void sendRomexisEvent(ILocalRomexisEvent event)
	{
		m_parentConnector.sendRomexisEvent(event);
	}



	/**
	 * Get a camera, if any, compatible with this unit.
	 * 
	 * @return Camera source instance, or null if not found.
	 */
	public StreamSource findAttachedCamera() {
		if (m_clinicProxy == null) {
			return null;
		}
		final String ourName = getUnitName();
		final String ourSerial = getUnitSerial();
		List<CDevice> devices = null;
		try {
			// Remote and database failures are only logged; devices then stays null, and the check
			// below returns null.
			devices = m_clinicProxy.getCDevices();
		} catch (final RemoteException e) {
			RxLogWriter.LOG.catching(e);
		} catch (final SQLException e) {
			RxLogWriter.LOG.catching(e);
		}
		if (devices == null) {
			RxLogWriter.LOG
					.debug("Device list could not be retrieved--camera not found");
			return null;
		}

		// 1. look for an active camera device attached to this unit
		for (final CDevice d : devices) {
			// The first device in list order wins if its status and type equal the fixed codes
			// used in every camera lookup here and its host serial equals this unit's serial.
			if (d.getDeviceStatus() == 2
					&& d.getDeviceType() == 11
					&& hostSerialNumberMatches(d, ourSerial)) {
				return createStreamSourceFromDevice(m_clinicProxy, d);
			}
		}

		RxLogWriter.LOG
				.debug("Could not find a camera device with our unit "
						+ ourName.toString() + "/" + ourSerial);

		// 2. look for any solanna camera - but only if allowed by a developer
		// setting.
		if (SystemProperty.getBoolean(
				PROPERTY_ANYCAM, false)) {
			RxLogWriter.LOG.debug("Looking for a standalone camera instead");

			// 2.1 check for any taltalor camera
			for (final CDevice d : devices) {
				// A device whose name contains the fixed lowercase substring wins over other
				// qualifying devices; the check is case-sensitive.
				if (d.getDeviceStatus() == 2
						&& d.getDeviceType() == 11
						&& d.getDeviceName().contains("taltalor")) {
					return createStreamSourceFromDevice(m_clinicProxy, d);
				}
			}
			// 2.2 check for any other camera
			for (final CDevice d : devices) {
				// The last pass takes the first device with the required status and type, whatever
				// its name or host serial.
				if (d.getDeviceStatus() == 2
						&& d.getDeviceType() == 11) {
					return createStreamSourceFromDevice(m_clinicProxy, d);
				}
			}
		}

		RxLogWriter.LOG.debug("No suitable camera device found");
		return null;
	}

	/**
	 * Returns false for a null device, a null serial or a null attribute value; if the lookup
	 * returns its "" default, a device lacking the attribute matches only a unit whose serial is
	 * also empty.
	 */
	protected boolean hostSerialNumberMatches(CDevice d, String serial) {
		if (d == null || serial == null) {
			return false;
		}
		// device attribute holding the host unit's serial number
		String hostSerial = d.getCDeviceAttrString(
				5010, "");
		if (hostSerial == null) {
			return false;
		}
		return hostSerial.equals(serial);
	}



	/**
	 * Reads every URL, the serial and the firmware version once, up front, and captures these
	 * strings in an anonymous StreamSource, so the returned source keeps the values read here; the
	 * controller is built from the proxy and the device id.
	 */
	public static StreamSource createStreamSourceFromDevice(
			IClinicProxy clinicProxy, CDevice d) {
		final String name = d.getDeviceName();
		// stream and snapshot URL device attributes
		final String streamUrl0 = d.getCDeviceAttrString(
				5000, null);
		final String streamUrl1 = d.getCDeviceAttrString(
				5001, null);
		final String streamUrl2 = d.getCDeviceAttrString(
				5003, null);
		final String streamUrl3 = d.getCDeviceAttrString(
				5007, null);
		final String snapshotUrl0 = d.getCDeviceAttrString(
				5004, null);
		final String snapshotUrl1 = d.getCDeviceAttrString(
				5005, null);
		final String sourceUrlConfiguration = d.getCDeviceAttrString(
				5014, null);
		final String serialNumber = d.getSerialNumber();
		final String firmwareVersion = d.getFirmwareVersion();

		final RomexisCameraSourceController controller = new RomexisCameraSourceController(
				clinicProxy, d.getDeviceID());

		// Parsed once here; a device without the configuration attribute yields a null
		// configuration.
		JsonSourceUrlConfiguration jsonSourceUrlConfiguration = sourceUrlConfiguration == null ? null
				: JsonSourceUrlConfiguration
						.fromJsonString(sourceUrlConfiguration);

		return new StreamSource() {
			@Override
			public String getName() {
				return name;
			}

			@Override
			public List<String> getStreamUrls() {
				// Slots are cumulative: a slot is added only if every earlier slot is set, so with
				// slots 0 and 2 set and slot 1 missing, the list holds only slot 0.
				final List<String> result = new ArrayList<String>();
				if (streamUrl0 != null) {
					result.add(streamUrl0);
					if (streamUrl1 != null) {
						result.add(streamUrl1);
						if (streamUrl2 != null) {
							result.add(streamUrl2);
							if (streamUrl3 != null) {
								result.add(streamUrl3);
							}
						}
					}
				}
				return result;
			}

			@Override
			public List<String> getSnapshotUrls() {
				// Same rule: the second snapshot URL is used only when the first one is set.
				final List<String> result = new ArrayList<String>();
				if (snapshotUrl0 != null) {
					result.add(snapshotUrl0);
					if (snapshotUrl1 != null) {
						result.add(snapshotUrl1);
					}
				}
				return result;
			}

			@Override
			public String getSerialNumber() {
				return serialNumber;
			}

			@Override
			public String toString() {
				// The fourth stream URL is not included in this text.
				return String.format("%s str0 %s str1 %s str2 %s ss0 %s ss1 %s", getName(), streamUrl0, streamUrl1, streamUrl2, snapshotUrl0, snapshotUrl1);
			}

			@Override
			public SourceController getSourceController() {
				return controller;
			}

			@Override
			public SourceUrlConfiguration getSourceUrlConfiguration() {
				return jsonSourceUrlConfiguration;
			}

			@Override
			public String getFirmwareVersion() {
				return firmwareVersion;
			}
		};
	}

}
