/*
 * Builds one fixed-size horizontal row of a measurement table. The row has a name label, a black
 * strip of read-only numeric fields, each optionally followed by a "deg" or "mm" label, and an
 * optional diagnosis label. Callers first hand over thresholds, colours and diagnosis texts
 * through setStandardValues, then push measurements through an updatePanel overload. The chosen
 * value is mapped to a range index by findIndex or findIndexTransversal, and that index picks both
 * the diagnosis text and the field's background colour. correctRow lets a caller find the row
 * belonging to a given landmark pair.
 */
package torrotor.ceph;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.text.DecimalFormat;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.math3.util.Precision;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTextField;

import sellemex.types.AnatomicLandmark;

public class CephAnalysisRowPanel extends JPanel {
	
	/**
	 * Chooses the suffix label added after every value field; UNKNOWN adds no label at all.
	 */
	enum CephAnalysisUnit {
		DEG,
		MM,
		UNKNOWN
	}

	private String name_ = "";
	private JPanel m_ResultPanel;
	private JPanel m_DiagnosisPanel;

	/**
	 * Sets how many value fields are created; each updatePanel overload assumes its values fit
	 * into this many fields.
	 */
	private int columns_ = -1;

	private RxTextField[] m_Values;
	private JLabel m_Diagnosis;

	/**
	 * Used as both preferred and maximum size, so a vertical BoxLayout of rows cannot stretch a
	 * row beyond 700 by 30.
	 */
	private Dimension dim_ = new Dimension(700, 30);

	/**
	 * Thresholds for findIndex, read in ascending order. diagnosis_ and colors_ need
	 * standardValues_.length + 1 entries, because findIndex can return that index.
	 */
	private double[] standardValues_ = null;
	private String[] diagnosis_ = null;
	private Color[] colors_ = null;
	
	public static DecimalFormat FORMAT = new DecimalFormat("##.#");
	
	private boolean isEditable_ = false;
	private boolean showDiagnosisPanel_ = false;
	
	private AnatomicLandmark lm1_ = null;
	private AnatomicLandmark lm2_ = null;
	
	private CephAnalysisUnit m_ShowUnit = CephAnalysisUnit.UNKNOWN;

	/**
	 * A row built here has no landmarks, so correctRow always returns false for it.
	 */
	public CephAnalysisRowPanel(String name, int columns, boolean showDiagnosisPanel, CephAnalysisUnit showUnit) {
		name_ = name;
		columns_ = columns;
		m_Values = new RxTextField[columns_];
		showDiagnosisPanel_ = showDiagnosisPanel;
		m_ShowUnit = showUnit;

		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setAlignmentY(Component.TOP_ALIGNMENT);
		setAlignmentX(Component.LEFT_ALIGNMENT);
		setPreferredSize(dim_);
		setMaximumSize(dim_);
		setOpaque(false);

		JPanel panel = createPanel();
		add(panel);
	}
	
	/**
	 * lm2 may be null for a row tied to a single landmark; correctRow then matches on lm1 alone.
	 */
	public CephAnalysisRowPanel(String name, int columns, boolean showDiagnosisPanel, AnatomicLandmark lm1, AnatomicLandmark lm2, CephAnalysisUnit showUnit) {
		name_ = name;
		columns_ = columns;
		m_Values = new RxTextField[columns_];
		showDiagnosisPanel_ = showDiagnosisPanel;
		lm1_ = lm1;
		lm2_ = lm2;
		m_ShowUnit = showUnit;

		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setAlignmentY(Component.TOP_ALIGNMENT);
		setAlignmentX(Component.LEFT_ALIGNMENT);
		setPreferredSize(dim_);
		setMaximumSize(dim_);
		setOpaque(false);

		JPanel panel = createPanel();
		add(panel);
	}
	
	public int getColumnCount() {
		return columns_;
	}

	/**
	 * The arrays are kept as passed, not copied. Until this is called, updatePanel shows the
	 * numbers but sets no diagnosis or colour.
	 */
	public void setStandardValues(double[] standardValues, Color[] colors, String[] diagnosis) {
		standardValues_ = standardValues;
		colors_ = colors;
		diagnosis_ = diagnosis;
	}

	private JPanel createPanel() {

		JPanel panelInput = new JPanel();
		panelInput.setLayout(new BoxLayout(panelInput, BoxLayout.X_AXIS));
		panelInput.setAlignmentY(Component.TOP_ALIGNMENT);
		panelInput.setAlignmentX(Component.LEFT_ALIGNMENT);
		panelInput.setOpaque(false);

		m_ResultPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_ResultPanel.setOpaque(true);
		m_ResultPanel.setBackground(new Color(0, 0, 0));
		m_ResultPanel.setForeground(new Color(255, 255, 255));
		PanelFactory.setDockedLookAndFeel(m_ResultPanel);

		for (int i = 0; i < m_Values.length; i++) {
			
			m_Values[i] = new RxTextField(4, 5);
			m_Values[i].setMaxLength(8);
			m_Values[i].setEditable(isEditable_);
			m_Values[i].setNumberOfDecimals(1);
			PanelFactory.setDockedLookAndFeel(m_Values[i]);

			// Keeps the field's preferred height but forces a width of 100, set as both minimum
			// and maximum so BoxLayout neither shrinks nor stretches the field.
			Dimension totalDim = m_Values[i].getPreferredSize();
			totalDim.width = 100;
			m_Values[i].setSize(totalDim);
			m_Values[i].setMinimumSize(totalDim);
			m_Values[i].setMaximumSize(totalDim);
			boolean addColumn = true;
			
			if (addColumn) {
				m_ResultPanel.add(Box.createHorizontalStrut(5));
				m_ResultPanel.add(m_Values[i]);
			}

			JLabel unit = new JLabel();
			unit.setForeground(Color.WHITE);
			
			switch (m_ShowUnit) {
			case DEG:
				m_ResultPanel.add(Box.createHorizontalStrut(5));
				unit.setText("deg");
				m_ResultPanel.add(unit);
				break;
			case MM:
				m_ResultPanel.add(Box.createHorizontalStrut(5));
				unit.setText("mm");
				m_ResultPanel.add(unit);
				break;
			default:
				break;
			}
		}

		// The blank text gives the label a real preferred height; that height, with a fixed width
		// of 150, becomes the size of the diagnosis panel.
		m_Diagnosis = new JLabel("            ");
		Dimension conclusionDim = m_Diagnosis.getPreferredSize();
		conclusionDim.width = 150;

		m_DiagnosisPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_DiagnosisPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_DiagnosisPanel.setOpaque(true);
		m_DiagnosisPanel.setBackground(new Color(25, 25, 40));
		m_DiagnosisPanel.setForeground(new Color(255, 255, 255));
		m_DiagnosisPanel.setPreferredSize(conclusionDim);
		m_DiagnosisPanel.setMinimumSize(conclusionDim);
		m_DiagnosisPanel.setMaximumSize(conclusionDim);
		m_DiagnosisPanel.add(Box.createHorizontalStrut(20));
		m_DiagnosisPanel.add(m_Diagnosis);
		PanelFactory.setDockedLookAndFeel(m_DiagnosisPanel);

		String text = name_;
		if (text == null) {
			text = "";
		}
		JLabel label = new JLabel(text);

		// A fixed width of 300 makes the value strips of all rows start at the same x position.
		Dimension labelDim = label.getPreferredSize();
		labelDim.width = 300;
		label.setSize(labelDim);

		JPanel labelPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		labelPanel.setOpaque(true);
		labelPanel.setBackground(new Color(25, 25, 40));
		labelPanel.setForeground(new Color(255, 255, 255));
		labelPanel.setPreferredSize(labelDim);
		labelPanel.setMinimumSize(labelDim);
		labelPanel.setMaximumSize(labelDim);
		labelPanel.add(Box.createHorizontalStrut(40));
		labelPanel.add(label);
		PanelFactory.setDockedLookAndFeel(labelPanel);

		panelInput.add(labelPanel);
		panelInput.add(m_ResultPanel);
		// The diagnosis panel is always built but only added when asked for, so updatePanel still
		// writes into m_Diagnosis and getDiagnosis still works when it is hidden.
		if (showDiagnosisPanel_) {
			panelInput.add(m_DiagnosisPanel);
		}
		return panelInput;
	}

	/**
	 * Fills the first values.length fields, each rounded to one decimal. Only the last field is
	 * ever coloured.
	 */
	public void updatePanel(double[] values) {
		m_Diagnosis.setText("");
		for (int i = 0; i < values.length; i++) {
			m_Values[i].setDoubleValue(Precision.round(values[i], 1));
		}

		// the last value decides the diagnosis and colour
		if ((standardValues_ != null) && !Double.isNaN(values[values.length - 1]) ) {
			int index = findIndex(values[values.length - 1]);
			String text = diagnosis_[index];
			m_Diagnosis.setText(text);

			m_Values[values.length - 1].setBackground(colors_[index]);
			m_Values[values.length - 1].setForeground(Color.BLACK);
			m_Values[values.length - 1].setOpaque(true);
		}
	}

	/**
	 * Fills only the first field. A NaN value or missing thresholds return it to white text on a
	 * transparent black field.
	 */
	public void updatePanel(double value) {
		m_Diagnosis.setText("");
		m_Values[0].setDoubleValue(Precision.round(value, 1));

		if ((standardValues_ != null) && !Double.isNaN(value) ) {
			int index = findIndex(value);
			String text = diagnosis_[index];
			m_Diagnosis.setText(text);

			m_Values[0].setBackground(colors_[index]);
			m_Values[0].setForeground(Color.BLACK);
			m_Values[0].setOpaque(true);
		} else {
			m_Values[0].setBackground(Color.BLACK);
			m_Values[0].setForeground(Color.WHITE);
			m_Values[0].setOpaque(false);
		}
	}

	public String[] getValues() {
		String[] values = new String[m_Values.length];
		int i = 0;
		for (RxTextField tf : m_Values) {
			values[i] = tf.getText();
			i++;
		}
		return values;
	}

	public String getDiagnosis() {
		return m_Diagnosis.getText();
	}

	/**
	 * The number shown and the number used for colouring may differ. For example, with thresholds
	 * {-1, 0, 1} and transversal true, value 2.0 with valueForColorCode 1.5 shows 2.0 and takes
	 * colour and diagnosis index 2.
	 */
	public void updatePanel(double value, double valueForColorCode, boolean transversal) {
		m_Diagnosis.setText("");
		m_Values[0].setDoubleValue(Precision.round(value, 1));

		if ((standardValues_ != null) && !Double.isNaN(value) ) {
			int index = 0;
			if (transversal) {
				index = findIndexTransversal(valueForColorCode);				
			} else {
				index = findIndex(valueForColorCode);		
			}
			String text = diagnosis_[index];
			m_Diagnosis.setText(text);

			m_Values[0].setBackground(colors_[index]);
			m_Values[0].setForeground(Color.BLACK);
			m_Values[0].setOpaque(true);
		} else {
			m_Values[0].setBackground(Color.BLACK);
			m_Values[0].setForeground(Color.WHITE);
			m_Values[0].setOpaque(false);
		}
	}

	/**
	 * Fills three fields: left, right and left minus right, with only the difference coloured. For
	 * example, 5.3 and 4.1 show 5.3, 4.1 and 1.2. If any of the three is NaN, as with infinity
	 * minus infinity, all three are set to NaN, which skips colouring.
	 */
	public void updatePanel(double left, double right) {
		double diff = left - right;
		if (!Double.isNaN(left) && !Double.isNaN(right) &&!Double.isNaN(diff) ){
			double[] d = {left, right, diff};
			updatePanel(d);
		} else {
			double[] d = {Double.NaN, Double.NaN, Double.NaN};
			updatePanel(d);
		}
	}

	/**
	 * Uses only thresholds 0 and 2 and returns 0 to 2. The upper test runs first, so when the
	 * bounds overlap a value reaching both gives 2. With {-1, 0, 1}: -1 gives 0, 0.3 gives 1, and
	 * 1 gives 2.
	 */
	private int findIndexTransversal(double value) {
		if (value >= standardValues_[2]) {
			return 2;
		}
		else if (value <= standardValues_[0]) {
			return 0;			
		} else {
			return 1;
		}
	}

	// index of the range the value falls in: one past the last threshold it reaches
	private int findIndex(double value) {
		// The loop never breaks, so with thresholds {2, 4, 6} the value 4 gives 2, the value 1
		// gives 0 and the value 7 gives 3. With unsorted thresholds the result is one past the
		// last threshold reached in array order, and NaN gives 0.
		int index = 0;
		for (int i = 0; i < standardValues_.length; i++) {
			if (value >= standardValues_[i]) {
				index = i + 1;
			}
		}
		return index;
	}

	/**
	 * The order of the landmarks matters. A two-landmark row matches only the same pair in the
	 * same order, and a one-landmark row matches only when lm2 is null. Any mixed case returns
	 * false.
	 */
	public boolean correctRow(AnatomicLandmark lm1, AnatomicLandmark lm2) {
		if (lm1 != null && lm2 != null && lm1_ != null && lm2_ != null) {
			if (lm1.equals(lm1_) && lm2.equals(lm2_)) {
				return true;
			} else {
				return false;
			}
		} else if (lm1 != null && lm2 == null && lm1_ != null && lm2_ == null) {
			if (lm1.equals(lm1_)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
}
