/*
 * A file of the integration folder (an exported image or an analysis, superimposition or VTO
 * attachment), with its type, date, the document it belongs to and the image it comes from, and
 * for images the treatment stage and the calibration (mm per pixel).
 */
package renvitec.axceph;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "File", strict = false)
public class AxFile
{
	@Attribute(name = "name", required = false)
	private String m_Name;

	@Attribute(name = "type", required = false)
	private String m_Type;

	@Attribute(name = "date", required = false)
	private String m_Date;

	@Attribute(name = "documentId", required = false)
	private String m_DocumentId;

	@Attribute(name = "imageId", required = false)
	private int m_ImageId;

	@Attribute(name = "stageId", required = false)
	private String m_StageID;

	@Attribute(name = "stageDate", required = false)
	private String m_StageDate;

	@Attribute(name = "calibration", required = false)
	private String m_Calibration;

	public AxFile()
	{
	}

	public AxFile(String name, String type, String date, String documentId, int imageId)
	{
		m_Name = name;
		m_Type = type;
		m_Date = date;
		m_DocumentId = documentId;
		m_ImageId = imageId;
	}

	public String getName() { return m_Name; }
	public String getType() { return m_Type; }
	public int getImageId() { return m_ImageId; }
	public void setStageID(String stageId) { m_StageID = stageId; }
	public void setStagedate(String stageDate) { m_StageDate = stageDate; }
	public void setCalibration(String calibration) { m_Calibration = calibration; }
}
