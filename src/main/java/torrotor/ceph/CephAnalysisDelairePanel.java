/*
 * Shows the Delaire cephalometric analysis as one module panel of three angle rows, built once at
 * construction and keyed by measurement constant. When the base panel's listeners ask for a
 * refresh, it reads the controller's current measurement models. It then copies each model's value
 * into the row with the same key, but only while the container's selected analysis is "Delaire".
 */
package torrotor.ceph;

import java.io.FileWriter;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JPanel;

import torrotor.panoramic.ActionController;

import solmetra.types.CPatient;

@SuppressWarnings("serial")
public class CephAnalysisDelairePanel extends CephAnalysisPanel
{

	public CephAnalysisDelairePanel(ActionController controller, CPatient patient)
	{
		super(controller, patient);

		// This runs after super(), so the gender label added by the base constructor stays above
		// the module added here.
		initAnalysisPanel();
	}

	protected void initAnalysisPanel()
	{
		// Replaces the map created by the base class. Its keys are the measurement constants that
		// updateAnalysisRowPanels later uses to look up models.
		analysisRowPanels_ = new HashMap<Integer, CephAnalysisRowPanel>();

		int meas = CephAnalysisDelaire.MEAS_ANTERIOR_CRANIAL_BASE_ANGLE;
		analysisRowPanels_.put(meas, createNewRow(meas, 1));

		meas = CephAnalysisDelaire.MEAS_POSTERIOR_CRANIAL_BASE_ANGLE;
		analysisRowPanels_.put(meas, createNewRow(meas, 1));

		meas = CephAnalysisDelaire.MEAS_CRANIOFACIAL_ANGLE;
		analysisRowPanels_.put(meas, createNewRow(meas, 1));

		// modules
		String title = "";
		// A null column-title array makes createAnalysisModulePanel skip the header row.
		String[] columnTitles = null;
		JPanel moduleA = createAnalysisModulePanel(title, columnTitles);
		moduleA.add(analysisRowPanels_.get(CephAnalysisDelaire.MEAS_ANTERIOR_CRANIAL_BASE_ANGLE));
		moduleA.add(analysisRowPanels_.get(CephAnalysisDelaire.MEAS_POSTERIOR_CRANIAL_BASE_ANGLE));
		moduleA.add(analysisRowPanels_.get(CephAnalysisDelaire.MEAS_CRANIOFACIAL_ANGLE));

		add(moduleA);
	}

	protected CephAnalysisRowPanel createNewRow(int type, int columns)
	{
		String name = CephAnalysisDelaire.names_.get(type);
		CephAnalysisRowPanel row = new CephAnalysisRowPanel(name, columns, false,
				CephAnalysisRowPanel.CephAnalysisUnit.UNKNOWN);
		return row;
	}

	protected void updateAnalysisRowPanels()
	{
		String analysisID = cephContainer_.getSelectedAnalysis();
		if (!analysisID.equals("Delaire"))
			return;

		HashMap<Integer, CephAnalysisMeasurementModel> measurementModels;
		measurementModels = actionController_.getCephAnalysisMeasurementModels();
		if (measurementModels == null)
			return;

		Iterator<Integer> it = analysisRowPanels_.keySet().iterator();
		while (it.hasNext())
		{
			Integer key = it.next();
			CephAnalysisRowPanel rowPanel = analysisRowPanels_.get(key);
			// The model is looked up by the row's key, so every row key must have a model in the
			// controller's map.
			rowPanel.updatePanel(measurementModels.get(key).getValue());
		}

	}

	public void writeAnalysisToFile(FileWriter fw)
	{
	}

}
