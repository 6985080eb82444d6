/*
 * Panel for the Ricketts lateral analysis: every override is empty, so it builds no rows, updates
 * nothing and writes nothing to the file.
 */
package torrotor.ceph;

import java.io.FileWriter;

import torrotor.panoramic.ActionController;

import solmetra.types.CPatient;

public class CephAnalysisRickettsLateralPanel extends CephAnalysisPanel{

	public CephAnalysisRickettsLateralPanel(ActionController actioncontroller, CPatient cPatient) {
		super(actioncontroller, cPatient);
		initAnalysisPanel();
	}

	@Override
	protected void initAnalysisPanel() {
		
	}

	@Override
	protected void updateAnalysisRowPanels() {
		
	}

	@Override
	protected CephAnalysisRowPanel createNewRow(int measId, int col) {
		// Builds no row; callers receive null.
		return null;
	}

	@Override
	public void writeAnalysisToFile(FileWriter fw) {
		
	}
}
