/*
 * The identifier of a DICOM modality worklist search that the client hands to the server; the
 * client fills in the scheduled station AE title whose entries it wants.
 */
package ralradex.types;

import java.io.Serializable;

public class MWLQueryIdentifierDataset implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String m_ScheduledStationAeTitle;

	public String getScheduledStationAeTitle()
	{
		return m_ScheduledStationAeTitle;
	}

	public void setScheduledStationAeTitle(String aeTitle)
	{
		m_ScheduledStationAeTitle = aeTitle;
	}
}
