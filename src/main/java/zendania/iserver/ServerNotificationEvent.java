/*
 * Serializable event passed through the notification system: an integer type from the TYPE_
 * constants, a patient id, the sender's id and an optional untyped data payload. Because
 * EventObject keeps its source transient, an event that arrives over RMI has a null source, while
 * the type, ids and payload are serialized; the payload therefore has to be Serializable itself.
 */
package zendania.iserver;

import java.util.EventObject;

public class ServerNotificationEvent extends EventObject 
{
	private static final long serialVersionUID = -4394315248467345908L;

	public static final int 	TYPE_UNKNOW							= 0;
	public static final int 	TYPE_PATIENT_IMAGES_UPDATE			= 1;
	public static final int 	TYPE_SESSIONS_CHANGED				= 2;
	public static final int 	TYPE_CDEVICE_STATUS_CHANGED			= 3;
	public static final int 	TYPE_CLOUD_UPDATE_CASE				= 4;
	public static final int 	TYPE_CLOUD_UPDATE_CASES				= 5;
	public static final int 	TYPE_CLOUD_CASE_DOWNLOADED			= 6;
	public static final int 	TYPE_CLOUD_CASE_TRANSFERRED			= 7;
	public static final int 	TYPE_CLOUD_CASE_TRANSFER_DONE		= 8;
	public static final int 	TYPE_CLOUD_CASE_TRANSFER_FAILED		= 9;


	/**
	 * Groups types 4 to 9 as the cloud-related codes; callers test membership by scanning it.
	 */
	public static final int[] cloud_types		= {
		TYPE_CLOUD_UPDATE_CASE,
		TYPE_CLOUD_UPDATE_CASES,
		TYPE_CLOUD_CASE_DOWNLOADED,
		TYPE_CLOUD_CASE_TRANSFERRED,
		TYPE_CLOUD_CASE_TRANSFER_DONE,
		TYPE_CLOUD_CASE_TRANSFER_FAILED
	};

	/**
	 * Defaults are type 0 and -1 for both ids until setters run.
	 */
	public int 			notificationType					= TYPE_UNKNOW;
	public int 			patientId							= -1;
	public int 			m_NotificationSenderId				= -1;
	private Object		m_data								= null;

	/**
	 * EventObject rejects a null source with IllegalArgumentException.
	 */
	public ServerNotificationEvent(Object source) 
	{
		super(source);
	}

	/**
	 * Copies field by field through a fresh constructor rather than super.clone(); the data object
	 * is shared, not duplicated, so changes to it show in both events.
	 */
	@Override public ServerNotificationEvent clone()
	{
		ServerNotificationEvent		tmp				= new ServerNotificationEvent(source);
		tmp.setData(getData());
		tmp.setNotificationType(getNotificationType());
		tmp.setPatientId(getPatientId());
		tmp.setNotificationSenderId(getNotificationSenderId());
		return tmp;
	}
	
	/**
	 * The data payload is left out of the text.
	 */
	public String toString()
	{
		String 		str	= "ServerNotificationEvent:" +
		" type: " +notificationType+
		" patient_id: "+patientId+
		" notificationSenderId:"+m_NotificationSenderId;
		return str;
	}

	public void setNotificationType(int t){ notificationType = t; }
	public int getNotificationType() {return notificationType; }

	public void setPatientId(int id){ patientId = id; }
	public int getPatientId() {return patientId; }

	public void setData(Object o) {m_data=o;}
	public Object getData() {return m_data; }

	public void setNotificationSenderId(int clientWsID) {m_NotificationSenderId=clientWsID; }
	public int getNotificationSenderId() {return m_NotificationSenderId; }
}
