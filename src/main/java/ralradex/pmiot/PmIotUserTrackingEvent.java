/*
 * Collects the fields of one tracking event through setters and turns them into a JSON payload
 * wrapped in an HTTP StringEntity. Callers set a type string matching an EventType constant, the
 * source fields (directly or through setRomexisClientInformation), optional subject fields guarded
 * by hasEventSubjectInfo, and the data fields for that type. Then getJsonPayload dispatches on the
 * type to one of the set*Event builders, which fill the shared data object, and assembles the
 * envelope around it. A missing mandatory value raises IllegalArgumentException, while a missing
 * optional value is logged and left out. The object is mutable and unsynchronized, and each
 * getJsonPayload call rebuilds eventPayload, eventSource and data and stamps a fresh timestamp.
 */
package ralradex.pmiot;

import com.google.gson.JsonObject;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import org.apache.hc.core5.http.io.entity.StringEntity;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RomexisVersion;

/**
 * getJsonPayload reads every field at call time, so all setters needed for the chosen type must
 * run before it.
 */
public class PmIotUserTrackingEvent implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Allowed event types
	 */
	public enum EventType {
		EMERALD_SCAN,
		EMERALD_CASE_SENT_TO_LAB,
		EMERALD_SCAN_SESSION_STARTED,
		EMERALD_SCAN_SESSION_ENDED,
		EMERALD_CASE_CREATED,
		ROMEXIS_PATIENT_OPENED
	}

	// MANDATORY
	private JsonObject eventPayload;
	/**
	 * Has no setter; it is overwritten with PmIotIntegrationConstants.PMIOT_API_VERSION on every
	 * build.
	 */
	private Long apiVersion;
	/**
	 * If still null at build time, it is filled with a random UUID and kept, so later builds of
	 * the same object reuse that id.
	 */
	private UUID eventId;
	/**
	 * Written as the top-level "deviceid" property.
	 */
	private String deviceId;
	private JsonObject eventSource;

	private PmIotIntegrationConstants.EventSourceType eventSourceType;
	// Unique identifier for the source
	private String eventSourceDeviceId;
	/**
	 * Added as "accounttoken" without any check; a null value becomes a JSON null through Gson's
	 * addProperty.
	 */
	private String accountToken;
	/**
	 * Overwritten with the current time on every build; any earlier value is not used.
	 */
	private ZonedDateTime timestamp;

	/**
	 * Optional; when null the "originaltimestamp" property is omitted.
	 */
	private ZonedDateTime originalTimestamp;
	/**
	 * Holds an EventType constant name as a plain string; it selects the data builder and is also
	 * written verbatim as "type".
	 */
	private String type;

	private String eventSourceId;
	private String eventSourceName;
	private JsonObject eventSourceDeviceInfo; // Device information
	private String eventSourceDeviceClass;
	private String eventSourceDeviceHwaddr;
	private String eventSourceDeviceName;
	private String eventSourceDeviceVersion;

	private JsonObject eventSubject;
	private PmIotIntegrationConstants.EventSourceType eventSubjectType;
	private String eventSubjectId;
	private String eventSubjectName;
	private JsonObject eventSubjectDeviceInfo;
	private String eventSubjectDeviceId;
	private String eventSubjectDeviceClass;
	private String eventSubjectDeviceSerialNumber;
	private String eventSubjectDeviceName;
	private String eventSubjectDeviceVersion;

	/**
	 * While false, the whole "subject" block is omitted and every eventSubject* field is ignored.
	 */
	private boolean hasEventSubjectInfo = false;

	/**
	 * Data fields
	 */
	// Scan
	private JsonObject data;
	private ZonedDateTime scanStart;
	/**
	 * Boxed so that null can mean "not set", which setEmeraldScanEvent rejects.
	 */
	private Long scanTime;
	private String tipId;
	private String tipType;
	private String indication;
	private String preset;

	// Case Sent
	private String caseSentLabId;
	private String caseSentLabName;
	private String caseSentServiceType;
	/**
	 * A primitive that defaults to 0, which fails the "< 1" check in setEmeraldSentToLabEvent, so
	 * its setter must be given at least 1.
	 */
	private int caseSentItemCount;

	// Session
	private String sessionId;
	/**
	 * Read by four builders: it is mandatory for scan, session and case-created events and
	 * optional for sent-to-lab events.
	 */
	private String caseId;

	// Case
	private Long totalScanTime;

	// Romexis Patient
	private int daysSinceLastOpened = -1; // -1 when not set

	/**
	 * Generates json object for payload based on pre-set attributes. Checks that all mandatory attributes are
	 * included.
	 * @return StringEntity for HTTP client
	 */
	public StringEntity getJsonPayload() {
		// The type is checked before anything else, so a null or empty type fails before any data
		// or payload object is built.
		if(type == null || type.isEmpty()) {
			throw new IllegalArgumentException("Event type is not defined. Check PmIotUserTrackingEvent.EventType enum for allowed types.");
		}
		// Set data based on event type
		if (type.equals(EventType.EMERALD_SCAN.toString())) {
			this.setEmeraldScanEvent();
		} else if (type.equals(EventType.EMERALD_CASE_SENT_TO_LAB.toString())) {
			this.setEmeraldSentToLabEvent();
		} else if (type.equals(EventType.EMERALD_SCAN_SESSION_STARTED.toString())) {
			this.setEmeraldScanSessionEvent();
		} else if (type.equals(EventType.EMERALD_SCAN_SESSION_ENDED.toString())) {
			this.setEmeraldScanSessionEvent();
		} else if (type.equals(EventType.EMERALD_CASE_CREATED.toString())) {
			this.setEmeraldCaseCreatedEvent();
		} else if (type.equals(EventType.ROMEXIS_PATIENT_OPENED.toString())) {
			this.setRomexisPatientOpenedEvent();
		}

		// A new object is built on each call, so properties from an earlier build never carry
		// over.
		eventPayload = new JsonObject();
		// Mandatory
		apiVersion = PmIotIntegrationConstants.PMIOT_API_VERSION;
		eventPayload.addProperty("apiversion", apiVersion);
		// Lazy id assignment; getId returns null until this runs or setEventId is called.
		if (eventId == null) {
			eventId = UUID.randomUUID();
		}
		eventPayload.addProperty("eventid", eventId.toString());
		if (eventSourceDeviceId.isEmpty() || deviceId == null) {
			throw new IllegalArgumentException("Event deviceid is not defined");
		}
		eventPayload.addProperty("deviceid", deviceId);

		// The source object is always rebuilt from the individual eventSource* fields, so a value
		// passed to setEventSource is replaced here.
		eventSource = new JsonObject();
		if (eventSourceType == null) {
			throw new IllegalArgumentException("Event source type is not defined");
		}
		eventSource.addProperty("type", eventSourceType.toString());
		if (eventSourceId == null || eventSourceId.isEmpty()) {
			throw new IllegalArgumentException("Event source id is not defined");
		}
		eventSource.addProperty("id", eventSourceId.toString());
		if (eventSourceName == null || eventSourceDeviceId.isEmpty()) {
			throw new IllegalArgumentException("Event source name is not defined");
		}
		eventSource.addProperty("name", eventSourceName.toString());
		// Also rebuilt on each call, so a value from setEventSourceDeviceInfo is replaced.
		eventSourceDeviceInfo = new JsonObject();
		if (eventSourceDeviceId == null || eventSourceDeviceId.isEmpty()) {
			throw new IllegalArgumentException("Event source device id is not defined");
		}
		eventSourceDeviceInfo.addProperty("deviceid", eventSourceDeviceId);
		if (eventSourceDeviceClass == null || eventSourceDeviceClass.isEmpty()) {
			throw new IllegalArgumentException("Event source device class is not defined");
		}
		eventSourceDeviceInfo.addProperty("deviceclass", eventSourceDeviceClass);
		// Optional field, only logged when missing
		if (eventSourceDeviceHwaddr == null || eventSourceDeviceHwaddr.isEmpty()) {
			RxLogWriter.LOG.info("Emerald event doesn't contain hwaddr info. Skipping...");
		} else {
			eventSourceDeviceInfo.addProperty("hwaddr", eventSourceDeviceHwaddr);
		}
		if (eventSourceDeviceName == null || eventSourceDeviceName.isEmpty()) {
			throw new IllegalArgumentException("Event source device name is not defined");
		}
		eventSourceDeviceInfo.addProperty("devicename", eventSourceDeviceName);
		// Optional field, only logged when missing
		if (eventSourceDeviceVersion == null || eventSourceDeviceVersion.isEmpty()) {
			RxLogWriter.LOG.info("Emerald event doesn't contain Romexis version info. Skipping...");
		} else {
			eventSourceDeviceInfo.addProperty("version", eventSourceDeviceVersion);
		}
		// Device info is nested inside the source object, which then goes under "source" in the
		// payload.
		eventSource.add("deviceinfo", eventSourceDeviceInfo);

		eventPayload.add("source", eventSource);

		// Check if event includes info about subject -> if true, include data
		if (hasEventSubjectInfo) {
			eventSubject = new JsonObject();
			if (eventSubjectType == null) {
				throw new IllegalArgumentException("Event subject type is not defined");
			}
			eventSubject.addProperty("type", eventSubjectType.toString());
			// Falls back to "Unknown" when missing
			if (eventSubjectId == null || eventSubjectId.isEmpty()) {
				// Logged at error level but not thrown, so the build continues with the "Unknown"
				// id.
				RxLogWriter.LOG.error("Event subject id is not defined");
				eventSubject.addProperty("id", "Unknown");
			} else {
				eventSubject.addProperty("id", eventSubjectId.toString());
			}
			if (eventSubjectName == null || eventSubjectName.isEmpty()) {
				throw new IllegalArgumentException("Event subject name is not defined");
			}
			eventSubject.addProperty("name", eventSubjectName.toString());
			eventSubjectDeviceInfo = new JsonObject();
			// Falls back to "Unknown" when missing
			if (eventSubjectDeviceId == null || eventSubjectDeviceId.isEmpty()) {
				// Same fallback as the subject id: an error is logged and "Unknown" is written
				// instead of throwing.
				RxLogWriter.LOG.error("Event subject device id is not defined");
				eventSubjectDeviceInfo.addProperty("deviceid", "Unknown");
			} else {
				eventSubjectDeviceInfo.addProperty("deviceid", eventSubjectDeviceId);
			}
			if (eventSubjectDeviceClass == null || eventSubjectDeviceClass.isEmpty()) {
				throw new IllegalArgumentException("Event subject device class is not defined");
			}
			eventSubjectDeviceInfo.addProperty("deviceclass", eventSubjectDeviceClass);
			// Optional field, only logged when missing
			if (eventSubjectDeviceSerialNumber == null || eventSubjectDeviceSerialNumber.isEmpty()) {
				RxLogWriter.LOG.info("Emerald event doesn't contain subject serial number info. Skipping...");
			} else {
				eventSubjectDeviceInfo.addProperty("serialnumber", eventSubjectDeviceSerialNumber);
			}
			if (eventSubjectDeviceName == null || eventSubjectDeviceName.isEmpty()) {
				throw new IllegalArgumentException("Event subject device name is not defined");
			}
			eventSubjectDeviceInfo.addProperty("devicename", eventSubjectDeviceName);
			// Optional field, only logged when missing
			if (eventSubjectDeviceVersion == null || eventSubjectDeviceVersion.isEmpty()) {
				RxLogWriter.LOG.info("Emerald event doesn't contain PlanCad version info. Skipping...");
			} else {
				eventSubjectDeviceInfo.addProperty("version", eventSubjectDeviceVersion);
			}
			eventSubject.add("deviceinfo", eventSubjectDeviceInfo);

			eventPayload.add("subject", eventSubject);
		}
		// Placed after the subject block; JSON object order follows insertion, so this is the
		// order in the serialized text.
		eventPayload.addProperty("accounttoken", accountToken);
		// Set current time for timestamp
		timestamp = ZonedDateTime.now();
		// ISO_INSTANT converts to UTC and ends with Z; for example, 12:00:00 at offset +02:00 is
		// written as 10:00:00Z.
		DateTimeFormatter formatter = DateTimeFormatter.ISO_INSTANT;	// zulu timezone (Z)
		String isoFormatted = timestamp.format(formatter);
		eventPayload.addProperty("timestamp", isoFormatted);

		//Optional elements
		if (originalTimestamp == null) {
			RxLogWriter.LOG.info("Original timestamp is not included. Skipping...");
		} else {
			formatter = DateTimeFormatter.ISO_INSTANT;	// zulu timezone (Z)
			// Uses the same UTC conversion as timestamp, so both values can be compared directly
			// in the payload.
			String isoFormattedOriginal = originalTimestamp.format(formatter);
			eventPayload.addProperty("originaltimestamp", isoFormattedOriginal);
		}
		// Adds type information to payload
			eventPayload.addProperty("type", type);

		// Event data is mandatory
		if(data == null) {
			throw new IllegalArgumentException("Event data is not defined");
		}
		eventPayload.add("data", data);

		StringEntity payload = null;
		RxLogWriter.LOG.debug("JsonPayload: " + eventPayload.toString());
		// The entity wraps the serialized JSON text of the payload just logged.
		payload = new StringEntity(eventPayload.toString());
		return payload;
	}

	/**
	 * Gathers data for event type EMERALD_SCAN. Throws if a mandatory field is missing
	 */
	public void setEmeraldScanEvent() {
		// Used only for scanStart, which is converted to a UTC instant string.
		DateTimeFormatter formatter = DateTimeFormatter.ISO_INSTANT;
		data = new JsonObject();
		// Each data field is mandatory
		if (scanStart == null) {
			throw new IllegalArgumentException("Scan start time stamp is not defined");
		} else {
			String isoFormattedScanStart = scanStart.format(formatter);
			data.addProperty("scanstart", isoFormattedScanStart);
		}
		if (scanTime == null) {
			throw new IllegalArgumentException("Scan time is not defined");
		} else {
			// Added as a JSON number, not a string.
			data.addProperty("scantime", scanTime);
		}
		if (tipId == null) {
			throw new IllegalArgumentException("Tip ID is not defined");
		} else {
			data.addProperty("tipid", tipId);
		}
		if (tipType == null) {
			throw new IllegalArgumentException("Tip type is not defined");
		} else {
			data.addProperty("tiptype", tipType);
		}
		if (indication == null) {
			throw new IllegalArgumentException("Indication is not defined");
		} else {
			data.addProperty("indication", indication);
		}
		if (preset == null) {
			throw new IllegalArgumentException("Preset is not defined");
		} else {
			data.addProperty("preset", preset);
		}
		// Scan events carry both caseid and sessionid, so a scan can be linked to its session and
		// case events.
		if (caseId == null) {
			throw new IllegalArgumentException("Case id is not defined");
		} else {
			data.addProperty("caseid", caseId);
		}
		if (sessionId == null) {
			throw new IllegalArgumentException("Session id is not defined");
		} else {
			data.addProperty("sessionid", sessionId);
		}
	}

	/**
	 * Gathers data for event type EMERALD_CASE_SENT_TO_LAB. Throws if a mandatory field is missing
	 */
	public void setEmeraldSentToLabEvent() {
		// Every check here rejects both null and empty strings, and the item count must be
		// positive.
		data = new JsonObject();
		if (caseSentLabId == null || caseSentLabId.isEmpty()) {
			throw new IllegalArgumentException("Lab id is not defined");
		} else {
			data.addProperty("labid", caseSentLabId);
		}
		if (caseSentLabName == null || caseSentLabName.isEmpty()) {
			throw new IllegalArgumentException("Lab name is not defined");
		} else {
			data.addProperty("labname", caseSentLabName);
		}
		// For example, the default 0 or a count of -1 throws, while 3 is written as "itemcount":
		// 3.
		if(caseSentItemCount < 1) {
			throw new IllegalArgumentException("Invalid item count value in SentToLab event");
		} else {
			data.addProperty("itemcount", caseSentItemCount);
		}
		if (caseSentServiceType == null || caseSentServiceType.isEmpty()) {
			throw new IllegalArgumentException("Cloud service type is not defined");
		} else {
			// The service type is sent under the key "labservicetype".
			data.addProperty("labservicetype", caseSentServiceType);
		}
		// Optional
		if (caseId == null || caseId.isEmpty()) {
		} else {
			// Optional here: caseid is added only when non-empty, and the empty branch above adds
			// nothing.
			data.addProperty("caseid", caseId);
		}
	}

	/**
	 * Gathers data for event type EMERALD_SCAN_SESSION_STARTED/ENDED. Throws if a mandatory field is missing
	 */
	public void setEmeraldScanSessionEvent() {
		// Used for both the session-started and session-ended types; both fields are mandatory and
		// must be non-empty.
		data = new JsonObject();
		if (sessionId == null || sessionId.isEmpty()) {
			throw new IllegalArgumentException("Session id is not defined");
		} else {
			data.addProperty("sessionid", sessionId.toString());
		}
		if (caseId == null || caseId.isEmpty()) {
			throw new IllegalArgumentException("Case id is not defined");
		} else {
			data.addProperty("caseid", caseId);
		}
	}

	/**
	 * Gathers data for event type EMERALD_CASE_CREATED. Throws if a mandatory field is missing
	 */
	public void setEmeraldCaseCreatedEvent() {
		// Both fields are mandatory; totalScanTime is added as a JSON number.
		data = new JsonObject();
		if (caseId == null || caseId.isEmpty()) {
			throw new IllegalArgumentException("Case id is not defined");
		} else {
			data.addProperty("caseid", caseId.toString());
		}
		if (totalScanTime == null) {
			throw new IllegalArgumentException("Total scan time is not defined");
		} else {
			data.addProperty("totalscantime", totalScanTime);
		}
	}

	/**
	 * Gathers data for event type ROMEXIS_PATIENT_OPENED
	 */
	public void setRomexisPatientOpenedEvent() {
		// Performs no validation, so this builder never throws and always yields a single
		// "dayssincelastopened" field.
		data = new JsonObject();
		data.addProperty("dayssincelastopened", daysSinceLastOpened);
	}

	/**
	 * Sets romexis client source information automatically
	 */
	public void setRomexisClientInformation() {
		// Get system properties from CLocalSettings
		String romexisClientId = CLocalSettings.getStringVal(7100);

		// Gather remaining required information
		String romexisClientMac = RxTools.getClientMacAddress();
		// The MAC lookup falls back to "Unknown", so hwaddr is always non-empty and is always
		// included for a client source.
		if(romexisClientMac == null || romexisClientMac.isEmpty()) {
			RxLogWriter.LOG.info("Unable to get client MAC address");
			romexisClientMac = "Unknown";
		}
		// The client name is not checked here; if it is null or empty, getJsonPayload throws later
		// at the device-name check.
		String clientName = RxTools.getClientName();
		RomexisVersion version = new RomexisVersion();

		// The same client id serves as both the source id and the source device id, and the client
		// name serves as both the source name and the device name.
		this.setEventSourceType(PmIotIntegrationConstants.EventSourceType.romexisclient);
		this.setEventSourceId(romexisClientId);
		this.setEventSourceName(clientName);
		this.setEventSourceDeviceId(romexisClientId);
		// The device class is always the pc constant for a client source.
		this.setEventSourceDeviceClass(PmIotIntegrationConstants.DeviceClass.pc.toString());
		this.setEventSourceDeviceHwaddr(romexisClientMac);
		this.setEventSourceDeviceName(clientName);
		// Fills the optional source version, so the "version" property is present whenever
		// getShortVersion returns a non-empty string.
		this.setEventSourceDeviceVersion(version.getShortVersion());
	}

	/**
	 * Sets event id for the object
	 */
	public void setEventId(UUID eventId) {
		// Fixes the id in advance; otherwise a random one is assigned on the first build and kept.
		this.eventId = eventId;
	}

	/**
	 * Sets primary device id for the object
	 */
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	/**
	 * Sets event source for the object
	 */
	public void setEventSource(JsonObject eventSource) {
		// Any value set here is replaced on the next getJsonPayload call by one rebuilt from the
		// individual source fields.
		this.eventSource = eventSource;
	}

	/**
	 * Sets event source type for the object
	 */
	public void setEventSourceType(PmIotIntegrationConstants.EventSourceType eventSourceType) {
		this.eventSourceType = eventSourceType;
	}

	/**
	 * Sets device id for event source
	 */
	public void setEventSourceDeviceId(String eventSourceDeviceId) {
		this.eventSourceDeviceId = eventSourceDeviceId;
	}

	/**
	 * Sets account token for the object
	 */
	public void setAccountToken(String accountToken) {
		this.accountToken = accountToken;
	}

	/**
	 * Sets original time stamp for the object
	 */
	public void setOriginalTimestamp(ZonedDateTime originalTimestamp) {
		// Only a non-null value adds "originaltimestamp"; it is written as a UTC instant.
		this.originalTimestamp = originalTimestamp;
	}

	/**
	 * Saves event type for the object
	 */
	public void setType(String type) {
		// The value must equal an EventType constant name, for example
		// EventType.EMERALD_SCAN.toString(), or no data builder runs.
		this.type = type;
	}

	/**
	 * Sets scan start time for event data
	 */
	public void setScanStart(ZonedDateTime scanStart) {
		this.scanStart = scanStart;
	}

	/**
	 * Sets scan time for event data
	 */
	public void setScanTime(Long scanTime) {
		this.scanTime = scanTime;
	}

	/**
	 * Sets tip id for event data
	 */
	public void setTipId(String tipId) {
		this.tipId = tipId;
	}

	/**
	 * Sets tip type for event data
	 */
	public void setTipType(String tipType) {
		this.tipType = tipType;
	}

	/**
	 * Sets indication for event data
	 */
	public void setIndication(String indication) {
		this.indication = indication;
	}

	/**
	 * Sets preset for event data
	 */
	public void setPreset(String preset) {
		this.preset = preset;
	}

	/**
	 * Sets event source id for the object
	 */
	public void setEventSourceId(String eventSourceId) {
		this.eventSourceId = eventSourceId;
	}

	/**
	 * Sets event source name for the object
	 */
	public void setEventSourceName(String eventSourceName) {
		this.eventSourceName = eventSourceName;
	}

	/**
	 * Sets event source device info for the object
	 */
	public void setEventSourceDeviceInfo(JsonObject eventSourceDeviceInfo) {
		// Replaced during getJsonPayload by device info rebuilt from the individual fields.
		this.eventSourceDeviceInfo = eventSourceDeviceInfo;
	}

	/**
	 * EVENT SOURCE DEVICE INFO
	 */
	public void setEventSourceDeviceClass(String eventSourceDeviceClass) {
		this.eventSourceDeviceClass = eventSourceDeviceClass;
	}
	public void setEventSourceDeviceHwaddr(String eventSourceDeviceHwaddr) {
		this.eventSourceDeviceHwaddr = eventSourceDeviceHwaddr;
	}
	public void setEventSourceDeviceName(String eventSourceDeviceName) {
		this.eventSourceDeviceName = eventSourceDeviceName;
	}
	public void setEventSourceDeviceVersion(String eventSourceDeviceVersion) {
		this.eventSourceDeviceVersion = eventSourceDeviceVersion;
	}

	/**
	 * EVENT SUBJECT INFORMATION
	 */
	/**
	 * Sets event subject for the object
	 */
	public void setEventSubject(JsonObject eventSubject) {
		// Replaced during getJsonPayload whenever hasEventSubjectInfo is true, and not read at all
		// when it is false.
		this.eventSubject = eventSubject;
	}

	/**
	 * Sets event subject type for the object
	 */
	public void setEventSubjectType(PmIotIntegrationConstants.EventSourceType device) {
		// The subject type reuses the source enum; it is mandatory once hasEventSubjectInfo is
		// true.
		this.eventSubjectType = device;
	}
	/**
	 * Sets event subject id for the object
	 */
	public void setEventSubjectId(String eventSubjectId) {
		this.eventSubjectId = eventSubjectId;
	}
	/**
	 * Sets event subject name for the object
	 */
	public void setEventSubjectName(String eventSubjectName) {
		this.eventSubjectName = eventSubjectName;
	}
	/**
	 * EVENT SUBJECT DEVICE INFO
	 */
	public void setEventSubjectDeviceId(String eventSubjectDeviceId) {
		// If left null or empty, the build writes "Unknown" instead of failing.
		this.eventSubjectDeviceId = eventSubjectDeviceId;
	}
	public void setEventSubjectDeviceClass(String eventSubjectDeviceClass) {
		this.eventSubjectDeviceClass = eventSubjectDeviceClass;
	}
	/**
	 * Optional; a null or empty value only logs and omits "serialnumber".
	 */
	public void setEventSubjectDeviceSerialNumber(String eventSubjectDeviceSerialNumber) {
		this.eventSubjectDeviceSerialNumber = eventSubjectDeviceSerialNumber;
	}
	public void setEventSubjectDeviceName(String eventSubjectDeviceName) {
		this.eventSubjectDeviceName = eventSubjectDeviceName;
	}
	public void setEventSubjectDeviceVersion(String eventSubjectDeviceVersion) {
		this.eventSubjectDeviceVersion = eventSubjectDeviceVersion;
	}
	/**
	 * EVENT DATA (SENT TO LAB EVENT)
	 */
	/**
	 * Sets case sent lab id for the object
	 */
	public void setCaseSentLabId(String caseSentLabId) {
		this.caseSentLabId = caseSentLabId;
	}
	/**
	 * Sets case sent lab name for the object
	 */
	public void setCaseSentLabName(String caseSentLabName) {
		this.caseSentLabName = caseSentLabName;
	}
	/**
	 * Sets case sent item count for the object
	 */
	public void setCaseSentItemCount(int itemCount) { this.caseSentItemCount = itemCount; }
	/**
	 * Sets case sent service type for the object
	 */
	public void setCaseSentServiceType(String caseSentServiceType) {
		this.caseSentServiceType = caseSentServiceType;
	}
	/**
	 * Gets event type for event data
	 */
	public String getType() {
		return this.type;
	}

	/**
	 * Sets flag for event being a subject's event or source's self event
	 */
	public void setHasEventSubjectInfo(boolean hasEventSubjectInfo) {
		// Must be set to true for any eventSubject* setter to affect the payload.
		this.hasEventSubjectInfo = hasEventSubjectInfo;
	}
	/**
	 * Sets case id
	 */
	public void setCaseId(String caseId) {
		this.caseId = caseId;
	}
	/**
	 * Sets session id
	 */
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	/**
	 * Get event id
	 */
	public UUID getId() {
		// Returns null until setEventId is called or the first getJsonPayload assigns a random id.
		return this.eventId;
	}

	/**
	 * Sets total scan time for event data
	 */
	public void setTotalScanTime(long totalScanTime) {
		// The primitive argument is autoboxed, so once this runs the field can no longer be null.
		this.totalScanTime = totalScanTime;
	}

	/**
	 * Sets days since last opened
	 */
	public void setDaysSinceLastOpened(int daysSinceLastOpened) {
		// No range check is made; the value is sent exactly as given.
		this.daysSinceLastOpened = daysSinceLastOpened;
	}
}
