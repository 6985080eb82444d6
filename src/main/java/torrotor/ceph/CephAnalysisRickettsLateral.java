/*
 * Ricketts lateral analysis logic: its measurement step does nothing, so a landmark change only
 * triggers the container's refresh chain.
 */
package torrotor.ceph;

import java.util.ArrayList;
import java.util.HashMap;

import torrotor.panoramic.ActionController;

import sellemex.types.AnatomicLandmark;

public class CephAnalysisRickettsLateral extends CephAnalysis {

	/**
	 * Computes nothing, so the given models are left unchanged.
	 */
	public static void updateMeasurements(ActionController actioncontroller, HashMap<Integer, CephAnalysisMeasurementModel> measurementModels) {
		
	}
	
	public static void updateCephPointRelatedObjects(
			AnatomicLandmark modifiedLandmark,
			ArrayList<AnatomicLandmark> cephPoints,
			CephContainer container) {

		// The landmark arguments are not used. The container refreshes measurements, planes, row
		// panels and rendering in this order.
		container.updateCephAnalysisMeasurements();
		container.updateCephAnalysisPlanes();
		container.updateAnalysisRowPanels();
		container.updateCephAnalysisInRendering();

	}
}
