/*
 * Builds and refreshes the Swing panel for the orthognathic surgery ceph analysis, grouping
 * measurement rows into five titled modules, A to E. The fixed rows are created once and kept in
 * analysisRowPanels_ under their measurement ids. User-defined rows are added later to module A
 * (distances) or module D (point movements) and tracked in two lists, where they are matched to
 * models by their pair of anatomic landmarks. updateAnalysisRowPanels copies values from the
 * action controller's measurement models into the rows, and writeAnalysisToFile writes the same
 * modules as tab-separated text. Both methods do nothing unless "Orthognathic Surgery" is the
 * selected analysis and measurement models are available.
 */
package torrotor.ceph;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JPanel;

import torrotor.panoramic.ActionController;

import solmetra.types.CPatient;

public class CephAnalysisOrthognathicSurgeryPanel extends CephAnalysisPanel{
	
	/**
	 * Held as a field, not a local, because point-movement rows added by the user are later
	 * appended to and removed from this panel.
	 */
	JPanel moduleD_;
	/**
	 * Held as a field because user-defined distance rows are later appended to and removed from
	 * this panel.
	 */
	JPanel moduleA_;
	/**
	 * User-defined distance rows in display order; each one carries its landmark pair so
	 * correctRow can match it to a model.
	 */
	ArrayList<CephAnalysisRowPanel> userOwnDistanceMeasurementRowPanels_;
	/**
	 * User-defined point-movement rows, matched to models the same way as the distance rows.
	 */
	ArrayList<CephAnalysisRowPanel> userOwnPointMovementMeasurementRowPanels_;
	
	/**
	 * The two user lists are created before initAnalysisPanel runs, and moduleA_ and moduleD_
	 * exist only after it, so the add and remove methods work only once construction has finished.
	 */
	public CephAnalysisOrthognathicSurgeryPanel(ActionController controller, CPatient patient) {
		super(controller, patient);	
		userOwnDistanceMeasurementRowPanels_ = new ArrayList<CephAnalysisRowPanel>();
		userOwnPointMovementMeasurementRowPanels_ = new ArrayList<CephAnalysisRowPanel>();
		initAnalysisPanel();
	}

	@Override
	protected void initAnalysisPanel() {
		analysisRowPanels_ = new HashMap<Integer, CephAnalysisRowPanel>();
		
		// The second argument to createNewRow is the column count: 4 for point movements (total
		// plus three axis parts) and 3 for everything else. updateAnalysisRowPanels later uses
		// this count to choose how to fill rows that it does not name explicitly.
		int meas = CephAnalysisOrthognathicSurgery.MEAS_CENTER_OF_UPPER_INCISORS;
		analysisRowPanels_.put(meas, createNewRow(meas,4));
		
		meas = CephAnalysisOrthognathicSurgery.MEAS_13;
		analysisRowPanels_.put(meas, createNewRow(meas,4));
		
		meas = CephAnalysisOrthognathicSurgery.MEAS_23;
		analysisRowPanels_.put(meas, createNewRow(meas,4));
		
		meas = CephAnalysisOrthognathicSurgery.MEAS_15;
		analysisRowPanels_.put(meas, createNewRow(meas,4));
		
		meas = CephAnalysisOrthognathicSurgery.MEAS_25;
		analysisRowPanels_.put(meas, createNewRow(meas,4));
		
		meas = CephAnalysisOrthognathicSurgery.MEAS_16;
		analysisRowPanels_.put(meas, createNewRow(meas,4));
		
		meas = CephAnalysisOrthognathicSurgery.MEAS_26;
		analysisRowPanels_.put(meas, createNewRow(meas,4));
		
		meas = CephAnalysisOrthognathicSurgery.MEAS_CENTER_OF_LOWER_INCISORS;
		analysisRowPanels_.put(meas, createNewRow(meas,4));
		
		meas = CephAnalysisOrthognathicSurgery.MEAS_33;
		analysisRowPanels_.put(meas, createNewRow(meas,4));
		
		meas = CephAnalysisOrthognathicSurgery.MEAS_43;
		analysisRowPanels_.put(meas, createNewRow(meas,4));
		
		meas = CephAnalysisOrthognathicSurgery.MEAS_35;
		analysisRowPanels_.put(meas, createNewRow(meas,4));
		
		meas = CephAnalysisOrthognathicSurgery.MEAS_45;
		analysisRowPanels_.put(meas, createNewRow(meas,4));
		
		meas = CephAnalysisOrthognathicSurgery.MEAS_36;
		analysisRowPanels_.put(meas, createNewRow(meas,4));
		
		meas = CephAnalysisOrthognathicSurgery.MEAS_46;
		analysisRowPanels_.put(meas, createNewRow(meas,4));
		analysisRowPanels_.put(meas, createNewRow(meas,4));
		
		meas = CephAnalysisOrthognathicSurgery.MEAS_POGONION;
		analysisRowPanels_.put(meas, createNewRow(meas,4));
		
		meas = CephAnalysisOrthognathicSurgery.MEAS_ANTERIOR_NASAL_SPINE;
		analysisRowPanels_.put(meas, createNewRow(meas,4));
		
		meas = CephAnalysisOrthognathicSurgery.MEAS_GONION_LEFT;
		analysisRowPanels_.put(meas, createNewRow(meas,4));
		
		meas = CephAnalysisOrthognathicSurgery.MEAS_GONION_RIGHT;
		analysisRowPanels_.put(meas, createNewRow(meas,4));
		
		meas = CephAnalysisOrthognathicSurgery.MEAS_A;
		analysisRowPanels_.put(meas, createNewRow(meas,4));
		
		meas = CephAnalysisOrthognathicSurgery.MEAS_B;
		analysisRowPanels_.put(meas, createNewRow(meas,4));
		
		// From here on the rows have 3 columns: pre-op, simulated and diff for the angles, or
		// left, right and diff for the symmetry rows.
		meas = CephAnalysisOrthognathicSurgery.MEAS_SELLA_NASION_A;
		analysisRowPanels_.put(meas, createNewRow(meas,3));
		
		meas = CephAnalysisOrthognathicSurgery.MEAS_SELLA_NASION_B;
		analysisRowPanels_.put(meas, createNewRow(meas,3));
		
		meas = CephAnalysisOrthognathicSurgery.MEAS_SELLA_NASION_POGONION;
		analysisRowPanels_.put(meas, createNewRow(meas,3));
		
		meas = CephAnalysisOrthognathicSurgery.MEAS_A_NASION_B;
		analysisRowPanels_.put(meas, createNewRow(meas,3));
		
		meas = CephAnalysisOrthognathicSurgery.MEAS_UPPER_OCCLUSION_ANGLE;
		analysisRowPanels_.put(meas, createNewRow(meas,3));
		
		meas = CephAnalysisOrthognathicSurgery.MEAS_LOWER_OCCLUSION_ANGLE;
		analysisRowPanels_.put(meas, createNewRow(meas,3));
		
		meas = CephAnalysisOrthognathicSurgery.MEAS_VERTICAL_GONION;
		analysisRowPanels_.put(meas, createNewRow(meas,3));
		
		meas = CephAnalysisOrthognathicSurgery.MEAS_VERTICAL_15_25;
		analysisRowPanels_.put(meas, createNewRow(meas,3));
		
		meas = CephAnalysisOrthognathicSurgery.MEAS_HORIZONTAL_GONION;
		analysisRowPanels_.put(meas, createNewRow(meas,3));
		
		meas = CephAnalysisOrthognathicSurgery.MEAS_HORIZONTAL_15_25;
		analysisRowPanels_.put(meas, createNewRow(meas,3));
		
		// The column titles of each module must follow the order of the values that
		// updateAnalysisRowPanels passes to updatePanel for that module's rows.
		String title = "Module A: Ceph analysis";
		String [] columnTitles = {"Pre-op", "Simul.", "Diff"};
		moduleA_ = createAnalysisModulePanel(title, columnTitles);
		// Rows are taken from the map, so every id used here has to be registered above. An
		// unregistered id would yield null instead of a row.
		moduleA_.add(analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_SELLA_NASION_A));
		moduleA_.add(analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_SELLA_NASION_B));
		moduleA_.add(analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_SELLA_NASION_POGONION));
		moduleA_.add(analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_A_NASION_B));
		moduleA_.add(analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_UPPER_OCCLUSION_ANGLE));
		moduleA_.add(analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_LOWER_OCCLUSION_ANGLE));
		
		
		title = "Module B: Vertical symmetry";
		columnTitles = new String[]{"Left", "Right", "Diff"};
		// Modules B, C and E stay local because no rows are ever added to them after construction.
		JPanel moduleB = createAnalysisModulePanel(title, columnTitles);
		moduleB.add(analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_VERTICAL_GONION));
		moduleB.add(analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_VERTICAL_15_25));
		
		title = "Module C: Horizontal symmetry";
		columnTitles = new String[]{"Left", "Right", "Diff"};
		JPanel moduleC = createAnalysisModulePanel(title, columnTitles);
		moduleC.add(analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_HORIZONTAL_GONION));
		moduleC.add(analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_HORIZONTAL_15_25));
		
		title = "Module D: Skeletal point movements";
		columnTitles = new String[]{"Total", "L/R", "B/F", "U/D"};
		// The six fixed skeletal rows come first, and user point-movement rows are appended below
		// them by addNewUserDefinedMeasurementRowPanel.
		moduleD_ = createAnalysisModulePanel(title, columnTitles);
		moduleD_.add(analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_POGONION));
		moduleD_.add(analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_A));
		moduleD_.add(analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_B));
		moduleD_.add(analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_ANTERIOR_NASAL_SPINE));
		moduleD_.add(analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_GONION_LEFT));
		moduleD_.add(analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_GONION_RIGHT));
	
		
		title = "Module E: Dental point movements";
		columnTitles = new String[]{"Total", "L/R", "B/F", "U/D"};
		JPanel moduleE = createAnalysisModulePanel(title, columnTitles);
		moduleE.add(analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_CENTER_OF_UPPER_INCISORS));
		moduleE.add(analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_13));
		moduleE.add(analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_23));
		moduleE.add(analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_15));
		moduleE.add(analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_25));
		moduleE.add(analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_16));
		moduleE.add(analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_26));
		
		// The lower-jaw dental points follow the upper-jaw ones in the same module and share its
		// four column titles.
		moduleE.add(analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_CENTER_OF_LOWER_INCISORS));
		moduleE.add(analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_33));
		moduleE.add(analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_43));
		moduleE.add(analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_35));
		moduleE.add(analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_45));
		moduleE.add(analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_36));
		moduleE.add(analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_46));

		// The modules are added to this panel in the order A to E; where they appear depends on
		// the superclass's layout.
		add(moduleA_);
		add(moduleB);
		add(moduleC);
		add(moduleD_);
		add(moduleE);
	}
	
	/**
	 * Looks up the display name in CephAnalysisOrthognathicSurgery.names_ by measurement id. It
	 * uses the row constructor without landmark arguments, so fixed rows are reached only through
	 * analysisRowPanels_, never through correctRow.
	 */
	@Override
	protected CephAnalysisRowPanel createNewRow(int type, int columns) {
		String name = CephAnalysisOrthognathicSurgery.names_.get(type);
		CephAnalysisRowPanel row = new CephAnalysisRowPanel(name, columns, false, CephAnalysisRowPanel.CephAnalysisUnit.UNKNOWN);
		
		return row;
	}
	
	/**
	 * Refreshes the fixed rows first and then the user-defined rows, reading all values fresh from
	 * the action controller on each call.
	 */
	@Override
	public void updateAnalysisRowPanels() {
		//PASSES ONLY FOR ORTHOGNATHIC SURGERY
		if(!cephContainer_.getSelectedAnalysis().equals("Orthognathic Surgery")) {
			// Exact, case-sensitive string comparison. When any other analysis is selected, every
			// row keeps its previous values.
			return;
		}
		
		HashMap<Integer, CephAnalysisMeasurementModel> measurementModels = actionController_.getCephAnalysisMeasurementModels();
		// A null map means there are no models yet, so the method returns before touching any row,
		// including the user-defined ones.
		if(measurementModels == null) {
			return; 
		}
		// HashMap iteration order is unspecified, but each row is filled independently, so the
		// order does not affect the result.
		for(Integer key : analysisRowPanels_.keySet()) {
			CephAnalysisRowPanel rowPanel = analysisRowPanels_.get(key);
			// Symmetry rows are not read from the model under their own id. MEAS_VERTICAL_GONION,
			// for example, takes VERTICAL_GONION_LEFT and then VERTICAL_GONION_RIGHT, which fill
			// the Left and Right columns as two separate values.
			if(key == CephAnalysisOrthognathicSurgery.MEAS_VERTICAL_GONION) {
				rowPanel.updatePanel(measurementModels.get(CephAnalysisOrthognathicSurgery.MEAS_VERTICAL_GONION_LEFT).getValue(), measurementModels.get(CephAnalysisOrthognathicSurgery.MEAS_VERTICAL_GONION_RIGHT).getValue());
			} else if(key == CephAnalysisOrthognathicSurgery.MEAS_VERTICAL_15_25) {
				rowPanel.updatePanel(measurementModels.get(CephAnalysisOrthognathicSurgery.MEAS_VERTICAL_25).getValue(), measurementModels.get(CephAnalysisOrthognathicSurgery.MEAS_VERTICAL_15).getValue());
			} else if(key == CephAnalysisOrthognathicSurgery.MEAS_HORIZONTAL_GONION) {
				rowPanel.updatePanel(measurementModels.get(CephAnalysisOrthognathicSurgery.MEAS_HORIZONTAL_GONION_LEFT).getValue(), measurementModels.get(CephAnalysisOrthognathicSurgery.MEAS_HORIZONTAL_GONION_RIGHT).getValue());
			} else if(key == CephAnalysisOrthognathicSurgery.MEAS_HORIZONTAL_15_25) {
				rowPanel.updatePanel(measurementModels.get(CephAnalysisOrthognathicSurgery.MEAS_HORIZONTAL_25).getValue(), measurementModels.get(CephAnalysisOrthognathicSurgery.MEAS_HORIZONTAL_15).getValue());
			} else if(key == CephAnalysisOrthognathicSurgery.MEAS_A_NASION_B || key == CephAnalysisOrthognathicSurgery.MEAS_SELLA_NASION_A || key == CephAnalysisOrthognathicSurgery.MEAS_SELLA_NASION_B || key == CephAnalysisOrthognathicSurgery.MEAS_SELLA_NASION_POGONION || key == CephAnalysisOrthognathicSurgery.MEAS_UPPER_OCCLUSION_ANGLE || key==CephAnalysisOrthognathicSurgery.MEAS_LOWER_OCCLUSION_ANGLE){
				double[] values = {measurementModels.get(key).getPreOp(), measurementModels.get(key).getSimulatedValue(), measurementModels.get(key).getDiffValue()};
				rowPanel.updatePanel(values);
			} else if(rowPanel.getColumnCount() == 4) {
				double[] values = {measurementModels.get(key).getTotalValue(), measurementModels.get(key).get_dX(), measurementModels.get(key).get_dY(), measurementModels.get(key).get_dZ()};
				rowPanel.updatePanel(values);
			}
		}
		// A null list leaves the user rows as they were. Each model updates only the first row
		// whose landmark pair matches (note the break), so if two rows share a pair, only the
		// earlier one is refreshed.
		ArrayList<CephAnalysisMeasurementModel> userDefinedMeasurementModels = actionController_.getUserDefinedMeasurements();
		if(userDefinedMeasurementModels != null) {
			for(CephAnalysisMeasurementModel model : userDefinedMeasurementModels) {
				// These are two separate ifs rather than else-if. A model of any other type
				// matches neither and updates no row.
				if(model.getType() == CephAnalysis.TYPE_POINT_MOVEMENT) {
					for(CephAnalysisRowPanel rowPanel : userOwnPointMovementMeasurementRowPanels_) {
						if(rowPanel.correctRow(model.getAnatomicLandmark1(), model.getAnatomicLandmark2())) {
							double[] values = {model.getTotalValue(), model.get_dX(), model.get_dY(), model.get_dZ()};
							rowPanel.updatePanel(values);
							break;
						}
					}
				}
				if(model.getType() == CephAnalysis.TYPE_DISTANCE) {
					for(CephAnalysisRowPanel rowPanel : userOwnDistanceMeasurementRowPanels_) {
						if(rowPanel.correctRow(model.getAnatomicLandmark1(), model.getAnatomicLandmark2())) {
							double[] values = {model.getPreOp(), model.getSimulatedValue(), model.getDiffValue()};
							rowPanel.updatePanel(values);
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Builds a row from the model's name and stores its landmark pair, so later updates and
	 * removals can find it through correctRow. The row is filled at once and shows values before
	 * the next refresh. There is no duplicate check, so calling this twice with the same landmarks
	 * adds two rows.
	 */
	public void addNewUserDefinedMeasurementRowPanel(CephAnalysisMeasurementModel model) {
		//ADDS USER OWN DISTANCE AND POINT MOVEMENT MEASUREMENT ROWS TO THE GRAPHICAL UI
		if(model.getType() == CephAnalysis.TYPE_POINT_MOVEMENT) {
			// Point movements get 4 columns and go to module D, with total and the three axis
			// parts in the same order as the fixed skeletal rows.
			CephAnalysisRowPanel rowPanel = new CephAnalysisRowPanel(model.getName(), 4, false, model.getAnatomicLandmark1(), model.getAnatomicLandmark2(), CephAnalysisRowPanel.CephAnalysisUnit.UNKNOWN);
			double[] values = {model.getTotalValue(), model.get_dX(), model.get_dY(), model.get_dZ()};
			rowPanel.updatePanel(values);
			userOwnPointMovementMeasurementRowPanels_.add(rowPanel);
			moduleD_.add(rowPanel);
		}
		if(model.getType() == CephAnalysis.TYPE_DISTANCE) {
			// Distances get 3 columns and go to module A, filled as pre-op, simulated and diff
			// like the angle rows there.
			CephAnalysisRowPanel rowPanel = new CephAnalysisRowPanel(model.getName(), 3, false, model.getAnatomicLandmark1(), model.getAnatomicLandmark2(), CephAnalysisRowPanel.CephAnalysisUnit.UNKNOWN);
			double[] values = {model.getPreOp(), model.getSimulatedValue(), model.getDiffValue()};
			rowPanel.updatePanel(values);
			userOwnDistanceMeasurementRowPanels_.add(rowPanel);
			moduleA_.add(rowPanel);
		}
		// Revalidate so the Swing layout takes in the newly added child. It is also called when
		// the model's type matched neither branch.
		revalidate();
	}
	
	/**
	 * Removes every row whose landmark pair matches the model, not just the first one. This
	 * differs from updateAnalysisRowPanels, which stops at the first match.
	 */
	public void removeUserDefinedMeasurementRowPanel(CephAnalysisMeasurementModel model ) {
		//REMOVES USER OWN DISTANCE AND POINT MOVEMENT MEASUREMENT ROWS FROM THE GRAPHICAL UI
		if(model.getType() == CephAnalysis.TYPE_POINT_MOVEMENT) {
			// Kept rows are copied into a new list rather than removed in place, because removing
			// from the list being iterated would throw a ConcurrentModificationException.
			ArrayList<CephAnalysisRowPanel> newRowPanels = new ArrayList<CephAnalysisRowPanel>();
			for(CephAnalysisRowPanel rowPanel : userOwnPointMovementMeasurementRowPanels_) {
				if(rowPanel.correctRow(model.getAnatomicLandmark1(), model.getAnatomicLandmark2())) {
					// The row is detached from the visible module panel here, and it drops out of
					// the tracking list because it is not copied.
					moduleD_.remove(rowPanel);
				} else {
					newRowPanels.add(rowPanel);
				}
			}
			// The old list is replaced wholesale. Any outside holder of the previous list
			// reference would still see the removed rows.
			userOwnPointMovementMeasurementRowPanels_ = newRowPanels;
		}
		if(model.getType() == CephAnalysis.TYPE_DISTANCE) {
			ArrayList<CephAnalysisRowPanel> newRowPanels = new ArrayList<CephAnalysisRowPanel>();
			for(CephAnalysisRowPanel rowPanel : userOwnDistanceMeasurementRowPanels_) {
				if(rowPanel.correctRow(model.getAnatomicLandmark1(), model.getAnatomicLandmark2())) {
					moduleA_.remove(rowPanel);
				} else {
					newRowPanels.add(rowPanel);
				}
			}
			userOwnDistanceMeasurementRowPanels_ = newRowPanels;
		}
		// Revalidate so the layout closes the gap left by the removed rows.
		revalidate();
	}

	/**
	 * Applies the same two guards as updateAnalysisRowPanels and then writes each module as a
	 * heading, a tab-separated column header and one line per fixed row through the inherited
	 * writeRowToFile. The writer is not closed or flushed here, so the caller keeps ownership of
	 * it.
	 */
	@Override
	public void writeAnalysisToFile(FileWriter fw) {
		//PASSES ONLY FOR ORTHOGNATHIC SURGERY
		if(!cephContainer_.getSelectedAnalysis().equals("Orthognathic Surgery")) {
			return;
		}
		
		HashMap<Integer, CephAnalysisMeasurementModel> measurementModels = actionController_.getCephAnalysisMeasurementModels();
		if(measurementModels == null) {
			return; 
		}
		try {
			// Lines end in CRLF, and the header starts with a tab so that its titles line up over
			// the value columns after each row label.
			String title = "Module A: Ceph analysis";
			fw.write(title);
			fw.write(" \r\n");
			fw.write("\tPRE-OP\tSIMUL.\tDIFF\r\n");
			// The row order in the file is fixed by these calls and does not follow the panel's
			// order. In module A, A-Nasion-B is written before Sella-Nasion-Pogonion.
			writeRowToFile(measurementModels.get(CephAnalysisOrthognathicSurgery.MEAS_SELLA_NASION_A), analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_SELLA_NASION_A), fw);
			writeRowToFile(measurementModels.get(CephAnalysisOrthognathicSurgery.MEAS_SELLA_NASION_B), analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_SELLA_NASION_B), fw);
			writeRowToFile(measurementModels.get(CephAnalysisOrthognathicSurgery.MEAS_A_NASION_B), analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_A_NASION_B), fw);
			writeRowToFile(measurementModels.get(CephAnalysisOrthognathicSurgery.MEAS_SELLA_NASION_POGONION), analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_SELLA_NASION_POGONION), fw);
			writeRowToFile(measurementModels.get(CephAnalysisOrthognathicSurgery.MEAS_UPPER_OCCLUSION_ANGLE), analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_UPPER_OCCLUSION_ANGLE), fw);
			writeRowToFile(measurementModels.get(CephAnalysisOrthognathicSurgery.MEAS_LOWER_OCCLUSION_ANGLE), analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_LOWER_OCCLUSION_ANGLE), fw);

			// A line holding a single space followed by CRLF separates one module from the next.
			fw.write(" \r\n");
			title = "Module B: Vertical symmetry";
			fw.write(title);
			fw.write(" \r\n");
			fw.write("\tLEFT\tRIGHT\tDIFF\r\n");	
			// Unlike the panel refresh, the symmetry rows here pass the model stored under the
			// combined id itself, not its separate left and right models.
			writeRowToFile(measurementModels.get(CephAnalysisOrthognathicSurgery.MEAS_VERTICAL_GONION), analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_VERTICAL_GONION), fw);
			writeRowToFile(measurementModels.get(CephAnalysisOrthognathicSurgery.MEAS_VERTICAL_15_25), analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_VERTICAL_15_25), fw);
			
			fw.write(" \r\n");
			title = "Module C: Horizontal symmetry";
			fw.write(title);
			fw.write(" \r\n");
			fw.write("\tLEFT\tRIGHT\tDIFF\r\n");	
			writeRowToFile(measurementModels.get(CephAnalysisOrthognathicSurgery.MEAS_HORIZONTAL_GONION), analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_HORIZONTAL_GONION), fw);
			writeRowToFile(measurementModels.get(CephAnalysisOrthognathicSurgery.MEAS_HORIZONTAL_15_25), analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_HORIZONTAL_15_25), fw);
			
			fw.write(" \r\n");
			title = "Module D: Skeletal point movements";
			fw.write(title);
			fw.write(" \r\n");
			fw.write("\tTOTAL\tL/R\tB/F\tU/D\r\n");	
			// Only the fixed rows are written. User-defined rows in modules A and D are not
			// included in the file.
			writeRowToFile(measurementModels.get(CephAnalysisOrthognathicSurgery.MEAS_POGONION), analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_POGONION), fw);
			writeRowToFile(measurementModels.get(CephAnalysisOrthognathicSurgery.MEAS_A), analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_A), fw);
			writeRowToFile(measurementModels.get(CephAnalysisOrthognathicSurgery.MEAS_B), analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_B), fw);
			writeRowToFile(measurementModels.get(CephAnalysisOrthognathicSurgery.MEAS_ANTERIOR_NASAL_SPINE), analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_ANTERIOR_NASAL_SPINE), fw);
			writeRowToFile(measurementModels.get(CephAnalysisOrthognathicSurgery.MEAS_GONION_LEFT), analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_GONION_LEFT), fw);
			writeRowToFile(measurementModels.get(CephAnalysisOrthognathicSurgery.MEAS_GONION_RIGHT), analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_GONION_RIGHT), fw);
			
			fw.write(" \r\n");
			title = "Module E: Dental point movements";
			fw.write(title);
			fw.write(" \r\n");			
			fw.write("\tTOTAL\tL/R\tB/F\tU/D\r\n");	
			// The upper-jaw dental rows are written first and then the lower-jaw ones, in the same
			// order as module E on screen.
			writeRowToFile(measurementModels.get(CephAnalysisOrthognathicSurgery.MEAS_CENTER_OF_UPPER_INCISORS), analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_CENTER_OF_UPPER_INCISORS), fw);
			writeRowToFile(measurementModels.get(CephAnalysisOrthognathicSurgery.MEAS_13), analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_13), fw);
			writeRowToFile(measurementModels.get(CephAnalysisOrthognathicSurgery.MEAS_23), analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_23), fw);
			writeRowToFile(measurementModels.get(CephAnalysisOrthognathicSurgery.MEAS_15), analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_15), fw);
			writeRowToFile(measurementModels.get(CephAnalysisOrthognathicSurgery.MEAS_25), analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_25), fw);
			writeRowToFile(measurementModels.get(CephAnalysisOrthognathicSurgery.MEAS_16), analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_16), fw);
			writeRowToFile(measurementModels.get(CephAnalysisOrthognathicSurgery.MEAS_26), analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_26), fw);
			
			writeRowToFile(measurementModels.get(CephAnalysisOrthognathicSurgery.MEAS_CENTER_OF_LOWER_INCISORS), analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_CENTER_OF_LOWER_INCISORS), fw);
			writeRowToFile(measurementModels.get(CephAnalysisOrthognathicSurgery.MEAS_33), analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_33), fw);
			writeRowToFile(measurementModels.get(CephAnalysisOrthognathicSurgery.MEAS_43), analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_43), fw);
			writeRowToFile(measurementModels.get(CephAnalysisOrthognathicSurgery.MEAS_35), analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_35), fw);
			writeRowToFile(measurementModels.get(CephAnalysisOrthognathicSurgery.MEAS_45), analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_45), fw);
			writeRowToFile(measurementModels.get(CephAnalysisOrthognathicSurgery.MEAS_36), analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_36), fw);
			writeRowToFile(measurementModels.get(CephAnalysisOrthognathicSurgery.MEAS_46), analysisRowPanels_.get(CephAnalysisOrthognathicSurgery.MEAS_46), fw);

			
			// A trailing separator line follows the last module.
			fw.write(" \r\n");			
		} catch (IOException e) {
			
			// The exception is printed and not rethrown, so the method returns normally, and
			// whatever was written before the failure stays in the writer.
			e.printStackTrace();
		}
	}

}
