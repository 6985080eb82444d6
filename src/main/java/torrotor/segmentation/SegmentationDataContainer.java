/*
 * Holds one file name together with its display attributes: color, overlay type, position, tooth
 * number, comment and description attribute. Values are set once by a constructor and only read
 * afterwards, since there are no setters. Any field a constructor does not take keeps its default,
 * null or 0.
 */
package torrotor.segmentation;

import java.awt.Color;

/**
 * DTO for segmentation process
 */
public class SegmentationDataContainer
{
    private String m_fileName;
    private Color m_color;
    private int m_overlayType;
    private int m_position;
    private int m_toothNumber;
    private String m_comment;
    private int m_descriptionAttr;

    /**
     * Only the file name is set. The color and comment are null and all int fields are 0.
     */
    public SegmentationDataContainer(String fileName)
    {
        this.m_fileName = fileName;
    }

    /**
     * Same as the full constructor except that the tooth number stays 0.
     */
    public SegmentationDataContainer(String fileName, Color color, int overlayType, int position, String comment, int descriptionAttribute)
    {
        this.m_fileName = fileName;
        this.m_color = color;
        this.m_overlayType = overlayType;
        this.m_position = position;
        this.m_comment = comment;
        this.m_descriptionAttr = descriptionAttribute;
    }

    public SegmentationDataContainer(String fileName, Color color, int overlayType, int position, int toothNumber,
        String comment, int descriptionAttribute)
    {
        this.m_fileName = fileName;
        this.m_color = color;
        this.m_overlayType = overlayType;
        this.m_position = position;
        this.m_toothNumber = toothNumber;
        this.m_comment = comment;
        this.m_descriptionAttr = descriptionAttribute;
    }

    public String getFileName()
    {
        return this.m_fileName;
    }

    public Color getColor()
    {
        return this.m_color;
    }

    public int getOverlayType()
    {
        return this.m_overlayType;
    }

    public int getPosition()
    {
        return this.m_position;
    }

    /**
     * Returns 0 when the object was built without a tooth number.
     */
    public int getToothNumber()
    {
        return this.m_toothNumber;
    }

    public String getComment()
    {
        return this.m_comment;
    }

    public int getDescriptionAttr()
    {
        return this.m_descriptionAttr;
    }
}
