/*
 * An event from a local (dental) unit: its type and, for commands that carry one (generic
 * command, mode, resolution), a text argument.
 */
package belsatec.localunit;

public class LocalUnitEvent
{
	public enum Types
	{
		CONNECTION_ESTABLISHED,
		CONNECTION_LOST,
		// Intracam
		CAMERA_ACTIVATED,
		CAMERA_DEACTIVATED,
		IMAGE_FREEZE_REQUESTED,
		IMAGE_SAVE_REQUESTED,
		// Solanna
		SOLANNA_CAMERA_ACTIVATED,
		SOLANNA_CAMERA_DEACTIVATED,
		SOLANNA_IMAGE_FREEZE_ON_REQUESTED,
		SOLANNA_IMAGE_FREEZE_OFF_REQUESTED,
		SOLANNA_IMAGE_SAVE_REQUESTED,
		SOLANNA_START_RECORDING_REQUESTED,
		SOLANNA_STOP_RECORDING_REQUESTED,
		SOLANNA_GENERIC_COMMAND_REQUESTED,
		SOLANNA_MODE_REQUESTED,
		SOLANNA_RESOLUTION_INFO
	}

	private final Types m_Type;
	private final String m_LocalizedText;

	public LocalUnitEvent(Types type)
	{
		this(type, null);
	}

	public LocalUnitEvent(Types type, String localizedText)
	{
		m_Type = type;
		m_LocalizedText = localizedText;
	}

	public Types getType()
	{
		return m_Type;
	}

	/** @return the text argument of the event, or null */
	public String getLocalizedText()
	{
		return m_LocalizedText;
	}

	@Override
	public String toString()
	{
		return m_LocalizedText == null ? m_Type.toString() : m_Type + " " + m_LocalizedText;
	}
}
