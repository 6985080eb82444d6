/*
 * Builds the Perrotti analysis panel and keeps it filled. At construction it creates one row per
 * measurement id, using gender-specific standards when the gender is known, and groups the rows
 * into five titled module panels. Later, updateAnalysisRowPanels pushes current measurement values
 * from the action controller into those rows, and writeAnalysisToFile writes the same modules out
 * as text. Both of those methods act only while the container's selected analysis is the Perrotti
 * one. Both read rows from analysisRowPanels_, so initAnalysisPanel must have run first, which the
 * constructor ensures.
 */
package torrotor.ceph;

import java.awt.Color;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

import javax.swing.JPanel;

import belsatec.uikit.PanelFactory;

import torrotor.panoramic.ActionController;

import solmetra.types.CPatient;

public class CephAnalysisPerrottiPanel extends CephAnalysisPanel {
	
	public CephAnalysisPerrottiPanel(ActionController actioncontroller, CPatient cPatient) {
		// initAnalysisPanel runs only after the base constructor because it reads the inherited
		// gender_, genderNotificationLabel_ and analysisRowPanels_ members.
		super(actioncontroller, cPatient);
		initAnalysisPanel();
	}
	
	@Override
	protected void initAnalysisPanel() {
		
		// The warning label shows for any value other than F or M in either case, including null,
		// because the constant is the receiver of equalsIgnoreCase.
		if (!"F".equalsIgnoreCase(gender_) && !"M".equalsIgnoreCase(gender_)) {
			genderNotificationLabel_.setVisible(true);
		}
		else {
			genderNotificationLabel_.setVisible(false);
		}
		
		// Rows are keyed by measurement id, and the map is replaced on every call, so later
		// updates and file output see only the rows created here.
		analysisRowPanels_ = new HashMap<Integer, CephAnalysisRowPanel>();
		
		// The second argument is the column count: 1 for rows with a single value, and 3 for the
		// bilateral rows created further down.
		int measId = CephAnalysisPerrotti.MEAS_SUPERIOR_VERTICAL_DIMENSION;
		analysisRowPanels_.put(measId, createNewRow(measId, 1));
		measId = CephAnalysisPerrotti.MEAS_INFERIOR_VERTICAL_DIMENSION;
		analysisRowPanels_.put(measId, createNewRow(measId, 1));
		measId = CephAnalysisPerrotti.MEAS_TOTAL_VERTICAL_DIMENSION;
		analysisRowPanels_.put(measId, createNewRow(measId, 1));
		
		measId = CephAnalysisPerrotti.MEAS_MAXILLARY_POSITION;
		analysisRowPanels_.put(measId, createNewRow(measId, 1));
		measId = CephAnalysisPerrotti.MEAS_MANDIBULAR_POSITION;
		analysisRowPanels_.put(measId, createNewRow(measId, 1));
		measId = CephAnalysisPerrotti.MEAS_INTERMAXILLARY_RATIO;
		analysisRowPanels_.put(measId, createNewRow(measId, 1));
		
		// These four rows take three columns, which matches the Left, Right and Diff headers given
		// to module C.
		measId = CephAnalysisPerrotti.MEAS_VERTICALITY;
		analysisRowPanels_.put(measId, createNewRow(measId, 3));
		measId = CephAnalysisPerrotti.MEAS_MANDIBLE_HEIGHT;
		analysisRowPanels_.put(measId, createNewRow(measId, 3));
		measId = CephAnalysisPerrotti.MEAS_EMIMANDIBULAR_LENGTH;
		analysisRowPanels_.put(measId, createNewRow(measId, 3));
		measId = CephAnalysisPerrotti.MEAS_MAXILLA_HEIGHT;
		analysisRowPanels_.put(measId, createNewRow(measId, 3));
		
		measId = CephAnalysisPerrotti.MEAS_INCISAL_UPPER_AXIS;
		analysisRowPanels_.put(measId, createNewRow(measId, 1));
		measId = CephAnalysisPerrotti.MEAS_INCISAL_LOWER_AXIS;
		analysisRowPanels_.put(measId, createNewRow(measId, 1));
		
		measId = CephAnalysisPerrotti.MEAS_MANDIBULAR_GROWTH_DIRECTION;
		analysisRowPanels_.put(measId, createNewRow(measId, 1));
		
		// Only module C passes column titles; the other modules pass null.
		String title = "Module A: Vertical dimensions";
		String[] columnTitles = null;
		JPanel moduleA = createAnalysisModulePanel(title, columnTitles);
		moduleA.add(analysisRowPanels_.get(CephAnalysisPerrotti.MEAS_SUPERIOR_VERTICAL_DIMENSION));
		moduleA.add(analysisRowPanels_.get(CephAnalysisPerrotti.MEAS_INFERIOR_VERTICAL_DIMENSION));
		moduleA.add(analysisRowPanels_.get(CephAnalysisPerrotti.MEAS_TOTAL_VERTICAL_DIMENSION));
		
		title = "Module B: Sagittal dimensions";
		columnTitles = null;
		JPanel moduleB = createAnalysisModulePanel(title, columnTitles);
		moduleB.add(analysisRowPanels_.get(CephAnalysisPerrotti.MEAS_MAXILLARY_POSITION));
		moduleB.add(analysisRowPanels_.get(CephAnalysisPerrotti.MEAS_MANDIBULAR_POSITION));
		moduleB.add(analysisRowPanels_.get(CephAnalysisPerrotti.MEAS_INTERMAXILLARY_RATIO));
		
		title = "Module C: Skeletal symmetry";
		columnTitles = new String[] { "Left", "Right", "Diff"};
		JPanel moduleC = createAnalysisModulePanel(title, columnTitles);
		moduleC.add(analysisRowPanels_.get(CephAnalysisPerrotti.MEAS_VERTICALITY));
		moduleC.add(analysisRowPanels_.get(CephAnalysisPerrotti.MEAS_MANDIBLE_HEIGHT));
		moduleC.add(analysisRowPanels_.get(CephAnalysisPerrotti.MEAS_MAXILLA_HEIGHT));
		
		title = "Module D: Teeth";
		columnTitles = null;
		JPanel moduleD = createAnalysisModulePanel(title, columnTitles);
		moduleD.add(analysisRowPanels_.get(CephAnalysisPerrotti.MEAS_INCISAL_UPPER_AXIS));
		moduleD.add(analysisRowPanels_.get(CephAnalysisPerrotti.MEAS_INCISAL_LOWER_AXIS));
		
		title = "Module E: Growth pattern";
		columnTitles = null;
		JPanel moduleE = createAnalysisModulePanel(title, columnTitles);
		PanelFactory.setTitleBorder(moduleE, "Module E: Growth pattern");
		moduleE.add(analysisRowPanels_.get(CephAnalysisPerrotti.MEAS_MANDIBULAR_GROWTH_DIRECTION));
		
		this.add(moduleA);
		this.add(moduleB);
		this.add(moduleC);
		this.add(moduleD);
		this.add(moduleE);
		
	}

	@Override
	protected CephAnalysisRowPanel createNewRow(int measId, int col) {
		
		// Standards come from the female or male table by an exact, case-sensitive match on
		// gender_. Any other value leaves std null, and the row is then built without standard
		// values, colors or diagnosis texts.
		String name = CephAnalysisPerrotti.names_.get(measId);
		double[] std = null;
		if ("F".equals(gender_)) {
			std = CephAnalysisPerrotti.standardFemale_.get(measId);
		}
		else if ("M".equals(gender_)) {
			std = CephAnalysisPerrotti.standardMale_.get(measId);
		}
		
		Color[] colors = CephAnalysisPerrotti.colors_.get(measId);
		String[] texts = CephAnalysisPerrotti.diagnosis_.get(measId);
		CephAnalysisRowPanel row = new CephAnalysisRowPanel(name, col, true, CephAnalysisRowPanel.CephAnalysisUnit.UNKNOWN);
		
		if (std != null) {
			row.setStandardValues(std, colors, texts);
		}
		
		return row;
	}
	@Override
	public void updateAnalysisRowPanels() {
		
		// Returns without touching the rows unless the container's selected analysis is the
		// Perrotti one, or when the controller has no measurement models yet.
		if (!cephContainer_.getSelectedAnalysis().equals("TFA Perrotti Analysis")) {
			return;
		}
		HashMap<Integer, CephAnalysisMeasurementModel> measurementModels = actionController_.getCephAnalysisMeasurementModels();
		if (measurementModels == null) {
			return;
		}
		// Every id looked up below must have a model in the map, because a missing entry makes
		// getValue() throw NullPointerException. Each of the four bilateral rows needs both its
		// left and its right id.
		for (Integer key : analysisRowPanels_.keySet()) {
			CephAnalysisRowPanel rowPanel = analysisRowPanels_.get(key);
			// Bilateral rows take no single value of their own. For example, the verticality row
			// receives the left and right verticality values as two separate arguments.
			if (key.intValue() == CephAnalysisPerrotti.MEAS_VERTICALITY) {
				rowPanel.updatePanel(measurementModels.get(CephAnalysisPerrotti.MEAS_VERTICALITY_LEFT).getValue(), measurementModels.get(CephAnalysisPerrotti.MEAS_VERTICALITY_RIGHT).getValue());
			}
			else if (key.intValue() == CephAnalysisPerrotti.MEAS_MANDIBLE_HEIGHT) {
				rowPanel.updatePanel(measurementModels.get(CephAnalysisPerrotti.MEAS_MANDIBLE_LEFT).getValue(), measurementModels.get(CephAnalysisPerrotti.MEAS_MANDIBLE_RIGHT).getValue());
			}
			else if (key.intValue() == CephAnalysisPerrotti.MEAS_EMIMANDIBULAR_LENGTH) {
				rowPanel.updatePanel(measurementModels.get(CephAnalysisPerrotti.MEAS_EMIMANDIBULAR_LENGTH_LEFT).getValue(), measurementModels.get(CephAnalysisPerrotti.MEAS_EMIMANDIBULAR_LENGTH_RIGHT).getValue());
			}
			else if (key.intValue() == CephAnalysisPerrotti.MEAS_MAXILLA_HEIGHT) {
				rowPanel.updatePanel(measurementModels.get(CephAnalysisPerrotti.MEAS_MAXILLA_HEIGHT_LEFT).getValue(), measurementModels.get(CephAnalysisPerrotti.MEAS_MAXILLA_HEIGHT_RIGHT).getValue());
			}
			else {
				// Every other row reads the model stored under its own id.
				rowPanel.updatePanel(measurementModels.get(key).getValue());
			}
		}
	}

	@Override
	public void writeAnalysisToFile(FileWriter fw) {
		
		// This uses the same guards as updateAnalysisRowPanels: nothing is written unless Perrotti
		// is the selected analysis and the models exist.
		if (!cephContainer_.getSelectedAnalysis().equals("TFA Perrotti Analysis")) {
			return;
		}
		HashMap<Integer, CephAnalysisMeasurementModel> measurementModels = actionController_.getCephAnalysisMeasurementModels();
		if (measurementModels == null) {
			return;
		}
		// Output is CRLF text: each module title, then its rows through writeRowToFile, then a
		// blank line before the next module. Each model is passed together with its row panel.
		try {
			String title = "Module A: Vertical dimensions";
			fw.write(title);
			fw.write(" \r\n");
			writeRowToFile(measurementModels.get(CephAnalysisPerrotti.MEAS_SUPERIOR_VERTICAL_DIMENSION), analysisRowPanels_.get(CephAnalysisPerrotti.MEAS_SUPERIOR_VERTICAL_DIMENSION), fw);
			writeRowToFile(measurementModels.get(CephAnalysisPerrotti.MEAS_INFERIOR_VERTICAL_DIMENSION), analysisRowPanels_.get(CephAnalysisPerrotti.MEAS_INFERIOR_VERTICAL_DIMENSION), fw);
			writeRowToFile(measurementModels.get(CephAnalysisPerrotti.MEAS_TOTAL_VERTICAL_DIMENSION), analysisRowPanels_.get(CephAnalysisPerrotti.MEAS_TOTAL_VERTICAL_DIMENSION), fw);
			
			fw.write(" \r\n");
			
			title = "Module B: Sagittal dimensions";
			fw.write(title);
			fw.write(" \r\n");
			writeRowToFile(measurementModels.get(CephAnalysisPerrotti.MEAS_MAXILLARY_POSITION), analysisRowPanels_.get(CephAnalysisPerrotti.MEAS_MAXILLARY_POSITION), fw);
			writeRowToFile(measurementModels.get(CephAnalysisPerrotti.MEAS_MANDIBULAR_POSITION), analysisRowPanels_.get(CephAnalysisPerrotti.MEAS_MANDIBULAR_POSITION), fw);
			writeRowToFile(measurementModels.get(CephAnalysisPerrotti.MEAS_INTERMAXILLARY_RATIO), analysisRowPanels_.get(CephAnalysisPerrotti.MEAS_INTERMAXILLARY_RATIO), fw);
			
			fw.write(" \r\n");
			
			title = "Module C: Skeletal symmetry";
			fw.write(title);
			fw.write(" \r\n");
			// Module C passes the models stored under the combined ids, not the separate left and
			// right ids that updateAnalysisRowPanels uses for these rows.
			writeRowToFile(measurementModels.get(CephAnalysisPerrotti.MEAS_VERTICALITY), analysisRowPanels_.get(CephAnalysisPerrotti.MEAS_VERTICALITY), fw);
			writeRowToFile(measurementModels.get(CephAnalysisPerrotti.MEAS_MANDIBLE_HEIGHT), analysisRowPanels_.get(CephAnalysisPerrotti.MEAS_MANDIBLE_HEIGHT), fw);
			writeRowToFile(measurementModels.get(CephAnalysisPerrotti.MEAS_MAXILLA_HEIGHT), analysisRowPanels_.get(CephAnalysisPerrotti.MEAS_MAXILLA_HEIGHT), fw);
			
			fw.write(" \r\n");
			
			title = "Module D: Teeth";
			fw.write(title);
			fw.write(" \r\n");
			writeRowToFile(measurementModels.get(CephAnalysisPerrotti.MEAS_INCISAL_UPPER_AXIS), analysisRowPanels_.get(CephAnalysisPerrotti.MEAS_INCISAL_UPPER_AXIS), fw);
			writeRowToFile(measurementModels.get(CephAnalysisPerrotti.MEAS_INCISAL_LOWER_AXIS), analysisRowPanels_.get(CephAnalysisPerrotti.MEAS_INCISAL_LOWER_AXIS), fw);
			
			fw.write(" \r\n");
			
			title = "Module E: Growth pattern";
			fw.write(title);
			fw.write(" \r\n");
			writeRowToFile(measurementModels.get(CephAnalysisPerrotti.MEAS_MANDIBULAR_GROWTH_DIRECTION), analysisRowPanels_.get(CephAnalysisPerrotti.MEAS_MANDIBULAR_GROWTH_DIRECTION), fw);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
}
