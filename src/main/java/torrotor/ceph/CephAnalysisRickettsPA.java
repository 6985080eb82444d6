/*
 * Ricketts PA analysis logic: measurements are not computed, and a landmark change only asks the
 * container to refresh its dependent views.
 */
package torrotor.ceph;

import java.util.ArrayList;
import java.util.HashMap;

import torrotor.panoramic.ActionController;

import sellemex.types.AnatomicLandmark;

public class CephAnalysisRickettsPA extends CephAnalysis {

	/**
	 * Computes nothing, so the given models are left unchanged.
	 */
	public static void updateMeasurements(ActionController actioncontroller, HashMap<Integer, CephAnalysisMeasurementModel> measurementModels) {
		
	}
	
	public static void updateCephPointRelatedObjects(
			AnatomicLandmark cpModel,
			ArrayList<AnatomicLandmark> cephPoints, CephContainer container) {

		// The landmark and point arguments are not used. Refreshes run in order: measurements,
		// planes, row panels, rendering.
		container.updateCephAnalysisMeasurements();
		container.updateCephAnalysisPlanes();
		container.updateAnalysisRowPanels();
		container.updateCephAnalysisInRendering();
	}
}
