/*
 * Base for the analysis panels: lays out a transparent vertical panel with a hidden gender warning
 * at the top. It provides helpers that build titled module panels, fixed-width column title rows
 * and label cells, and that write one row as tab-separated text. Subclasses create their rows
 * through initAnalysisPanel and createNewRow and refill them in updateAnalysisRowPanels. The panel
 * listens for model change events and segment transform changes and refreshes its rows on either,
 * but only while it is visible.
 */
package torrotor.ceph;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.uikit.PanelFactory;

import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;

import sellemex.cloud.ISegmentChangeListener;
import sellemex.types.CBoneSegment;

import solmetra.types.CPatient;

@SuppressWarnings("serial")
public abstract class CephAnalysisPanel extends JPanel implements ISegmentChangeListener, ModelChangeListener
{
	protected ActionController actionController_;
	protected CephContainer cephContainer_;

	/**
	 * Keyed by measurement constant; subclasses fill this map and add its rows to their module
	 * panels.
	 */
	protected HashMap<Integer, CephAnalysisRowPanel> analysisRowPanels_ = new HashMap<Integer, CephAnalysisRowPanel>();

	protected String gender_ = "";
	protected JLabel genderNotificationLabel_;

	// ------------------------------------------------------
	public CephAnalysisPanel(ActionController controller, CPatient patient)
	{
		actionController_ = controller;
		cephContainer_ = controller.getCephContainer();
		// The gender is read once here, so a later change to the patient is not reflected in
		// gender_.
		gender_ = patient.getGender();

		// The label is added before any subclass content, which makes it the first child of the
		// vertical layout.
		addGenderNotificationLabel();

		setOpaque(false);
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		setAlignmentX(Component.LEFT_ALIGNMENT);
		setAlignmentY(Component.TOP_ALIGNMENT);
	}

	// --------------------------------------------------------------------------
	// ABSTRACT

	// creates new analysis row panel
	protected abstract CephAnalysisRowPanel createNewRow(int type, int columns);

	// initializes analysis panel
	protected abstract void initAnalysisPanel();

	// sets the values of the analysis row panels
	protected abstract void updateAnalysisRowPanels();

	// writes analysis model to given file
	protected abstract void writeAnalysisToFile(FileWriter fw);

	// --------------------------------------------------------------------------

	// adds the initially hidden label telling that the gender is not defined
	private void addGenderNotificationLabel()
	{
		// The HTML wrapper lets the label render the resource text in red.
		genderNotificationLabel_ = new JLabel("<html><font color='red'>" + ResImg3D.L_GENDER_NOT_DEFINED
				+ "</font></html>");
		genderNotificationLabel_.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));
		genderNotificationLabel_.setVisible(false);
		add(genderNotificationLabel_);
	}

	// --------------------------------------------------------------------------
	// Common methods to create a default analysis module panel, its title & column title row and labels
	// --------------------------------------------------------------------------
	protected JPanel createAnalysisModulePanel(String title, String[] columnTitles)
	{
		JPanel modulePanel = new JPanel();
		modulePanel.setOpaque(false);
		modulePanel.setLayout(new BoxLayout(modulePanel, BoxLayout.Y_AXIS));
		modulePanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		modulePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		modulePanel.setAlignmentY(Component.TOP_ALIGNMENT);

		PanelFactory.setTitleBorder(modulePanel, title);

		// With null column titles the module gets no header row.
		if (columnTitles != null)
			modulePanel.add(createModuleTitleRow(columnTitles));

		PanelFactory.setDockedLookAndFeel(modulePanel);

		return modulePanel;
	}

	// creates a titlerow for a module of an analysis
	private JPanel createModuleTitleRow(String[] titles)
	{
		// The header row is 700 by 20 pixels; the height of 30 passed to the constructor is
		// overwritten on the next line.
		Dimension dim = new Dimension(700, 30);
		dim.height = 20;

		JPanel panel = new JPanel();
		panel.setPreferredSize(dim);
		panel.setMaximumSize(dim);
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setAlignmentY(Component.BOTTOM_ALIGNMENT);
		panel.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.setOpaque(false);

		// Titles start after a 290-pixel strut, and each title then takes a 77-pixel cell.
		panel.add(Box.createHorizontalStrut(290));

		int w = 77;

		for (int i = 0; i < titles.length; i++)
		{
			// title label
			JPanel lpanel = createLabelPanel(titles[i], w);
			panel.add(lpanel);
		}

		return panel;
	}

	// creates a label panel
	protected JPanel createLabelPanel(String text, int width)
	{
		JLabel label = new JLabel(text);
		Dimension labelDim = label.getPreferredSize();
		// Only the width is forced; the height comes from the label. Preferred, minimum and
		// maximum sizes are all set to the same value so the layout cannot stretch or shrink the
		// cell.
		labelDim.width = width;

		JPanel labelPanel = PanelFactory.createEmptyPanel(0);
		labelPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		labelPanel.setOpaque(true);
		labelPanel.setBackground(new Color(25, 25, 40));
		labelPanel.setForeground(Color.WHITE);
		labelPanel.setPreferredSize(labelDim);
		labelPanel.setMinimumSize(labelDim);
		labelPanel.setMaximumSize(labelDim);
		labelPanel.add(Box.createHorizontalStrut(20));
		labelPanel.add(label);

		PanelFactory.setDockedLookAndFeel(labelPanel);

		return labelPanel;
	}

	// writes a row to a file
	protected void writeRowToFile(CephAnalysisMeasurementModel measModel, CephAnalysisRowPanel rowPanel, FileWriter fw)
	{
		try
		{
			// Values and diagnosis come from the row panel, so the file holds the displayed text
			// rather than the model's numbers.
			String[] values = rowPanel.getValues();
			String diagnosis = rowPanel.getDiagnosis();

			// Each line has the name, then each value, then the diagnosis, separated by a space
			// and a tab and ended with CRLF.
			fw.write(measModel.getName() + " \t");
			for (int i = 0; i < values.length; i++)
			{
				String v = values[i];
				// Decimal points become commas, so for example 12.5 is written as 12,5.
				v = v.replace(".", ",");
				fw.write(v + " \t");
			}

			fw.write(diagnosis);
			fw.write(" \r\n");
		}
		catch (IOException e)
		{
			// A write error is printed and the rest of the row is skipped; the caller gets no sign
			// of the failure.
			e.printStackTrace();
		}
	}

	// --------------------------------------------------------------------------

	public void modelChangePerformed(ModelChangeEvent event)
	{
		// update values on model change event 40
		if (event.getID() == 40)
		{
			// Only a visible panel refreshes; a hidden one keeps its last values until an event
			// arrives while it is shown.
			if (isVisible())
				updateAnalysisRowPanels();
		}
	}

	public void segmentTransformChanged(CBoneSegment source)
	{
		// update values when segment transform has changed
		if (isVisible())
			updateAnalysisRowPanels();
	}

	/**
	 * Reports the listener category Other to the segment change source.
	 */
	public SegmentListenerType getListenerType()
	{
		return SegmentListenerType.Other;
	}
}
