/*
 * Builds the transversal-analysis panel as two groups of rows and keeps each row keyed by its
 * measurement id in analysisRowPanels_. The first group holds four angulation rows in degrees and
 * the second holds five distance rows in millimetres. The constructor fills the map and the groups
 * once. updateAnalysisRowPanels then reads the action controller's measurement models and pushes
 * rounded values into the rows, and writeAnalysisToFile prints the same rows as text. Both methods
 * do nothing unless the container's selected analysis is exactly "Transversal Analysis" and the
 * controller returns a model map.
 */
package torrotor.ceph;

import java.awt.Color;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

import javax.swing.JPanel;

import org.apache.commons.math3.util.Precision;

import torrotor.panoramic.ActionController;

import solmetra.types.CPatient;

/**
 * Panel that visually shows the panel structure for the transversal Analysis.
 *
 */

public class CephAnalysisTransversalPanel extends CephAnalysisPanel {
	
	public CephAnalysisTransversalPanel(ActionController controller, CPatient patient) {
		super(controller, patient);
		
		// Called explicitly after super, so the row map and both groups exist before any update or
		// write call reads analysisRowPanels_.
		initAnalysisPanel();
	}
	
	/**
	 * Creates all row panels and add them to the containing panel.
	 */
	@Override
	protected void initAnalysisPanel() {
		// A new map is made on each call, and every row gets exactly one standard-value column.
		analysisRowPanels_ = new HashMap<>();
		
		int meas = CephAnalysisTransversal.MEAS_ANGULATION_16;
		analysisRowPanels_.put(meas, createNewRow(meas, 1));

		meas = CephAnalysisTransversal.MEAS_ANGULATION_26;
		analysisRowPanels_.put(meas, createNewRow(meas, 1));

		meas = CephAnalysisTransversal.MEAS_ANGULATION_36;
		analysisRowPanels_.put(meas, createNewRow(meas, 1));

		meas = CephAnalysisTransversal.MEAS_ANGULATION_46;
		analysisRowPanels_.put(meas, createNewRow(meas, 1));

		meas = CephAnalysisTransversal.MEAS_UPPER_MOLAR_DISTANCE;
		analysisRowPanels_.put(meas, createNewRow(meas, 1));

		meas = CephAnalysisTransversal.MEAS_LOWER_MOLAR_DISTANCE;
		analysisRowPanels_.put(meas, createNewRow(meas, 1));
		
		meas = CephAnalysisTransversal.REAL_TRANSVERSAL_DISTANCE_UPPER;
		analysisRowPanels_.put(meas, createNewRow(meas, 1));

		meas = CephAnalysisTransversal.REAL_TRANSVERSAL_DISTANCE_LOWER;
		analysisRowPanels_.put(meas, createNewRow(meas, 1));
		
		meas = CephAnalysisTransversal.REAL_TRANSVERSAL_DISCREPANCY;
		analysisRowPanels_.put(meas, createNewRow(meas, 1));
		
		
		String title = "Angular measurements";
		// Both groups get null column titles. The order of the add calls below fixes the on-screen
		// row order, independent of the HashMap's iteration order.
		String[] columnTitles = null;
		JPanel moduleA = createAnalysisModulePanel(title, columnTitles);
		moduleA.add(analysisRowPanels_
				.get(CephAnalysisTransversal.MEAS_ANGULATION_16));
		moduleA.add(analysisRowPanels_
				.get(CephAnalysisTransversal.MEAS_ANGULATION_26));
		moduleA.add(analysisRowPanels_
				.get(CephAnalysisTransversal.MEAS_ANGULATION_36));
		moduleA.add(analysisRowPanels_
				.get(CephAnalysisTransversal.MEAS_ANGULATION_46));
		
		title = "Distance measurements";
		columnTitles = null;
		JPanel moduleB = createAnalysisModulePanel(title, columnTitles);
		moduleB.add(analysisRowPanels_
				.get(CephAnalysisTransversal.MEAS_UPPER_MOLAR_DISTANCE));
		moduleB.add(analysisRowPanels_
				.get(CephAnalysisTransversal.MEAS_LOWER_MOLAR_DISTANCE));
		moduleB.add(analysisRowPanels_.get(CephAnalysisTransversal.REAL_TRANSVERSAL_DISTANCE_UPPER));
		moduleB.add(analysisRowPanels_.get(CephAnalysisTransversal.REAL_TRANSVERSAL_DISTANCE_LOWER));
		moduleB.add(analysisRowPanels_.get(CephAnalysisTransversal.REAL_TRANSVERSAL_DISCREPANCY));
		
		// The angular group is added before the distance group, so it comes first in this panel's
		// layout.
		add(moduleA);
		add(moduleB);
	}
	/**
	 * Creates the specified {@link CephAnalysisRowPanel}.
	 * 
	 * @param type		The row type of the panel.
	 * @param columns	The number of columns (=predefined standard values) of the panel.
	 * @return			The new {@link CephAnalysisRowPanel}.
	 */
	@Override
protected CephAnalysisRowPanel createNewRow(int type, int columns) {
		// All four lookups use the measurement id as key into static tables. Only a null
		// standardValues skips setStandardValues; colors and texts are passed on exactly as found,
		// even when null.
		String name = CephAnalysisTransversal.names_.get(type);
		double[] standardValues = CephAnalysisTransversal.standardValues_
				.get(type);
		Color[] colors = CephAnalysisTransversal.colors_.get(type);
		String[] texts = CephAnalysisTransversal.diagnosis_.get(type);
		// Stays UNKNOWN for any id that is in neither list below.
		CephAnalysisRowPanel.CephAnalysisUnit unitType
				= CephAnalysisRowPanel.CephAnalysisUnit.UNKNOWN;
		
		if( type == CephAnalysisTransversal.MEAS_UPPER_MOLAR_DISTANCE ||
				type == CephAnalysisTransversal.MEAS_LOWER_MOLAR_DISTANCE ||
				type == CephAnalysisTransversal.REAL_TRANSVERSAL_DISTANCE_UPPER ||
				type == CephAnalysisTransversal.REAL_TRANSVERSAL_DISTANCE_LOWER ||
				type == CephAnalysisTransversal.REAL_TRANSVERSAL_DISCREPANCY) {
			unitType = CephAnalysisRowPanel.CephAnalysisUnit.MM;
		} else if( type == CephAnalysisTransversal.MEAS_ANGULATION_16 ||
				type == CephAnalysisTransversal.MEAS_ANGULATION_26 ||
				type == CephAnalysisTransversal.MEAS_ANGULATION_36 ||
				type == CephAnalysisTransversal.MEAS_ANGULATION_46) {
			unitType = CephAnalysisRowPanel.CephAnalysisUnit.DEG;
		}
		
		CephAnalysisRowPanel row = new CephAnalysisRowPanel(name, columns,
				false, unitType);

		if (standardValues != null) {
			row.setStandardValues(standardValues, colors, texts);
		}
		return row;
	}
	/**
	 * Updates all {@link CephAnalysisRowPanel}.
	 */
	@Override
public void updateAnalysisRowPanels() {
		if( !( cephContainer_.getSelectedAnalysis().equals(
				"Transversal Analysis")) ) {
			return;
		}
		
		HashMap<Integer, CephAnalysisMeasurementModel> measurementModels =
				actionController_.getCephAnalysisMeasurementModels();
		
		if(measurementModels == null) {
			return;
		}
		
		// Map order does not matter here, because each row is updated on its own and the paired
		// difference is recomputed for both rows of a pair.
		for(Integer key : analysisRowPanels_.keySet()) {
			CephAnalysisRowPanel rowPanel = analysisRowPanels_.get(key);
			
			// Both molar-distance rows show their own value plus the same upper-minus-lower
			// difference. Each side is rounded to one decimal first, and the difference is rounded
			// again to drop floating error. Example: upper 45.26 becomes 45.3 and lower 40.04
			// becomes 40.0, so 5.2999… becomes 5.3. The row's own value is passed unrounded here.
			if((key == CephAnalysisTransversal.MEAS_LOWER_MOLAR_DISTANCE)
					|| (key == CephAnalysisTransversal.MEAS_UPPER_MOLAR_DISTANCE)) {
				double upperValue = measurementModels
						.get(CephAnalysisTransversal.MEAS_UPPER_MOLAR_DISTANCE)
						.getValue();
				double lowerValue = measurementModels
						.get(CephAnalysisTransversal.MEAS_LOWER_MOLAR_DISTANCE)
						.getValue();
				double diff = Precision.round(upperValue, 1) -
						Precision.round(lowerValue, 1);
				rowPanel.updatePanel(measurementModels.get(key).getValue(),
						Precision.round(diff, 1), true);
			} else if((key == CephAnalysisTransversal.REAL_TRANSVERSAL_DISTANCE_UPPER)
					|| (key == CephAnalysisTransversal.REAL_TRANSVERSAL_DISTANCE_LOWER)) {
				double upperValue = measurementModels
						.get(CephAnalysisTransversal.REAL_TRANSVERSAL_DISTANCE_UPPER)
						.getValue();
				double lowerValue = measurementModels
						.get(CephAnalysisTransversal.REAL_TRANSVERSAL_DISTANCE_LOWER)
						.getValue();
				double diff = Precision.round(upperValue, 1) -
						Precision.round(lowerValue, 1);
				rowPanel.updatePanel(measurementModels.get(key).getValue(),
						Precision.round(diff, 1), true);
			}else {
				// Angulation rows and the discrepancy row get only their own value, rounded to one
				// decimal.
				rowPanel.updatePanel(Precision.round(measurementModels.get(key)
						.getValue(), 1));
			}
		}
	}
	
	/**
	 * Writes the content of this panel as text to the given {@link FileWriter}.
	 * 
	 * @param fw {@link FileWriter} to write analysis data.
	 */
	@Override
public void writeAnalysisToFile(FileWriter fw) {
		if(!(cephContainer_.getSelectedAnalysis()
				.equals("Transversal Analysis"))) {
			return;
		}
		
		HashMap<Integer, CephAnalysisMeasurementModel> measurementModels =
				actionController_.getCephAnalysisMeasurementModels();
		
		if(measurementModels == null) {
			return;
		}
		
		
		
		// Each group is written as its title, a line ending of space plus CRLF, its rows, and then
		// a blank separator line. The file lists the angulations in the order 16, 26, 46, 36.
		try {
			String title = "Angular measurements";
			fw.write(title);
			fw.write(" \r\n");
			writeRowToFile(
					measurementModels.get(CephAnalysisTransversal.MEAS_ANGULATION_16),
					analysisRowPanels_.get(CephAnalysisTransversal.MEAS_ANGULATION_16),
					fw);
			writeRowToFile(
					measurementModels.get(CephAnalysisTransversal.MEAS_ANGULATION_26),
					analysisRowPanels_.get(CephAnalysisTransversal.MEAS_ANGULATION_26),
					fw);
			writeRowToFile(
					measurementModels.get(CephAnalysisTransversal.MEAS_ANGULATION_46),
					analysisRowPanels_.get(CephAnalysisTransversal.MEAS_ANGULATION_46),
					fw);
			writeRowToFile(
					measurementModels.get(CephAnalysisTransversal.MEAS_ANGULATION_36),
					analysisRowPanels_.get(CephAnalysisTransversal.MEAS_ANGULATION_36),
					fw);
			
			fw.write(" \r\n");
			
			// The distance rows follow in the same order as on screen.
			title = "Distance measurements";
			fw.write(title);
			fw.write(" \r\n");
			writeRowToFile(
					measurementModels
							.get(CephAnalysisTransversal.MEAS_UPPER_MOLAR_DISTANCE),
					analysisRowPanels_
							.get(CephAnalysisTransversal.MEAS_UPPER_MOLAR_DISTANCE),
					fw);
			writeRowToFile(
					measurementModels
							.get(CephAnalysisTransversal.MEAS_LOWER_MOLAR_DISTANCE),
					analysisRowPanels_
							.get(CephAnalysisTransversal.MEAS_LOWER_MOLAR_DISTANCE),
					fw);
			writeRowToFile(
					measurementModels
							.get(CephAnalysisTransversal.REAL_TRANSVERSAL_DISTANCE_UPPER),
					analysisRowPanels_
							.get(CephAnalysisTransversal.REAL_TRANSVERSAL_DISTANCE_UPPER),
					fw);
			writeRowToFile(
					measurementModels
							.get(CephAnalysisTransversal.REAL_TRANSVERSAL_DISTANCE_LOWER),
					analysisRowPanels_
							.get(CephAnalysisTransversal.REAL_TRANSVERSAL_DISTANCE_LOWER),
					fw);
			writeRowToFile(
					measurementModels
							.get(CephAnalysisTransversal.REAL_TRANSVERSAL_DISCREPANCY),
					analysisRowPanels_
							.get(CephAnalysisTransversal.REAL_TRANSVERSAL_DISCREPANCY),
					fw);
			
			
			fw.write(" \r\n");
		} catch (IOException e) {
			// The failure is only printed. Text already written stays in the writer, and the
			// caller is not told.
			e.printStackTrace();
		}		
	}	
}
