/*
 * One implant of the guide report: the labels and values of its row in the report (implant,
 * sleeve and drill data, rendered and implant-centric images). The report template reads them
 * through the getters.
 */
package torrotor.ui;

import java.awt.image.BufferedImage;

/**
 * A plain holder with no checks. Each field stays null until its setter is called, and the
 * fixation pin flag stays false. Getters return the stored references as they are.
 */
public class GuideImplantRecord {

	/**
	 * Value fields such as m_DrillKey pair with label fields such as m_LabelDrillKey; the record
	 * keeps both, so the template takes captions and values from the same record.
	 */
	private String m_DrillKey;
	private String m_DrillLength;
	/**
	 * The two images may be null when they were never set; the setters store the reference passed
	 * in.
	 */
	private BufferedImage m_ImplantCentricView;
	private String m_ImplantComment;
	private String m_ImplantMeasurements;
	private String m_ImplantName;
	private BufferedImage m_ImplantRender;
	private String m_ImplantTooth;
	/**
	 * The only flag of the record; it is false unless setIsFixationPin(true) is called.
	 */
	private boolean m_IsFixationPin;
	private String m_LabelDrillKey;
	private String m_LabelDrillLength;
	/**
	 * m_LabelFixationPins, m_LabelGuideKit and m_LabelImplants have no matching value field in
	 * this record; they are stored and returned like the other labels.
	 */
	private String m_LabelFixationPins;
	private String m_LabelGuideKit;
	private String m_LabelImplantComment;
	private String m_LabelImplantMeasurements;
	private String m_LabelImplantName;
	private String m_LabelImplantTooth;
	private String m_LabelImplants;
	private String m_LabelSleeveComment;
	private String m_LabelSleeveImplantDistance;
	private String m_LabelSleeveMeasurements;
	private String m_LabelSleeveName;
	private String m_LabelVeeFactor;
	/**
	 * The sleeve checksum is the only value here with no label field.
	 */
	private String m_SleeveChecksum;
	private String m_SleeveComment;
	private String m_SleeveImplantDistance;
	private String m_SleeveMeasurements;
	private String m_SleeveName;
	private String m_VeeFactor;

	public String getDrillKey() {
		return m_DrillKey;
	}

	public void setDrillKey(String value) {
		m_DrillKey = value;
	}

	public String getDrillLength() {
		return m_DrillLength;
	}

	public void setDrillLength(String value) {
		m_DrillLength = value;
	}

	/**
	 * Returns the same image object that was set, so drawing on it afterwards changes what the
	 * record holds.
	 */
	public BufferedImage getImplantCentricView() {
		return m_ImplantCentricView;
	}

	public void setImplantCentricView(BufferedImage value) {
		m_ImplantCentricView = value;
	}

	public String getImplantComment() {
		return m_ImplantComment;
	}

	public void setImplantComment(String value) {
		m_ImplantComment = value;
	}

	public String getImplantMeasurements() {
		return m_ImplantMeasurements;
	}

	public void setImplantMeasurements(String value) {
		m_ImplantMeasurements = value;
	}

	public String getImplantName() {
		return m_ImplantName;
	}

	public void setImplantName(String value) {
		m_ImplantName = value;
	}

	public BufferedImage getImplantRender() {
		return m_ImplantRender;
	}

	public void setImplantRender(BufferedImage value) {
		m_ImplantRender = value;
	}

	public String getImplantTooth() {
		return m_ImplantTooth;
	}

	public void setImplantTooth(String value) {
		m_ImplantTooth = value;
	}

	/**
	 * Boolean getter named with the get prefix to match setIsFixationPin.
	 */
	public boolean getIsFixationPin() {
		return m_IsFixationPin;
	}

	public void setIsFixationPin(boolean value) {
		m_IsFixationPin = value;
	}

	public String getLabelDrillKey() {
		return m_LabelDrillKey;
	}

	public void setLabelDrillKey(String value) {
		m_LabelDrillKey = value;
	}

	public String getLabelDrillLength() {
		return m_LabelDrillLength;
	}

	public void setLabelDrillLength(String value) {
		m_LabelDrillLength = value;
	}

	public String getLabelFixationPins() {
		return m_LabelFixationPins;
	}

	public void setLabelFixationPins(String value) {
		m_LabelFixationPins = value;
	}

	public String getLabelGuideKit() {
		return m_LabelGuideKit;
	}

	public void setLabelGuideKit(String value) {
		m_LabelGuideKit = value;
	}

	public String getLabelImplantComment() {
		return m_LabelImplantComment;
	}

	public void setLabelImplantComment(String value) {
		m_LabelImplantComment = value;
	}

	public String getLabelImplantMeasurements() {
		return m_LabelImplantMeasurements;
	}

	public void setLabelImplantMeasurements(String value) {
		m_LabelImplantMeasurements = value;
	}

	public String getLabelImplantName() {
		return m_LabelImplantName;
	}

	public void setLabelImplantName(String value) {
		m_LabelImplantName = value;
	}

	public String getLabelImplantTooth() {
		return m_LabelImplantTooth;
	}

	public void setLabelImplantTooth(String value) {
		m_LabelImplantTooth = value;
	}

	public String getLabelImplants() {
		return m_LabelImplants;
	}

	public void setLabelImplants(String value) {
		m_LabelImplants = value;
	}

	public String getLabelSleeveComment() {
		return m_LabelSleeveComment;
	}

	public void setLabelSleeveComment(String value) {
		m_LabelSleeveComment = value;
	}

	public String getLabelSleeveImplantDistance() {
		return m_LabelSleeveImplantDistance;
	}

	public void setLabelSleeveImplantDistance(String value) {
		m_LabelSleeveImplantDistance = value;
	}

	public String getLabelSleeveMeasurements() {
		return m_LabelSleeveMeasurements;
	}

	public void setLabelSleeveMeasurements(String value) {
		m_LabelSleeveMeasurements = value;
	}

	public String getLabelSleeveName() {
		return m_LabelSleeveName;
	}

	public void setLabelSleeveName(String value) {
		m_LabelSleeveName = value;
	}

	public String getLabelVeeFactor() {
		return m_LabelVeeFactor;
	}

	public void setLabelVeeFactor(String value) {
		m_LabelVeeFactor = value;
	}

	/**
	 * Like every getter here, this returns null when the value was never set.
	 */
	public String getSleeveChecksum() {
		return m_SleeveChecksum;
	}

	public void setSleeveChecksum(String value) {
		m_SleeveChecksum = value;
	}

	public String getSleeveComment() {
		return m_SleeveComment;
	}

	public void setSleeveComment(String value) {
		m_SleeveComment = value;
	}

	public String getSleeveImplantDistance() {
		return m_SleeveImplantDistance;
	}

	public void setSleeveImplantDistance(String value) {
		m_SleeveImplantDistance = value;
	}

	public String getSleeveMeasurements() {
		return m_SleeveMeasurements;
	}

	public void setSleeveMeasurements(String value) {
		m_SleeveMeasurements = value;
	}

	public String getSleeveName() {
		return m_SleeveName;
	}

	public void setSleeveName(String value) {
		m_SleeveName = value;
	}

	public String getVeeFactor() {
		return m_VeeFactor;
	}

	public void setVeeFactor(String value) {
		m_VeeFactor = value;
	}

}
