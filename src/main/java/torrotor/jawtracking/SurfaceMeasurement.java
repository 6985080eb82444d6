/*
 * A distance measurement between the upper and lower jaw surface models: the annotation, and its
 * vertices split by the surface overlay (upper or lower jaw) they are anchored to.
 */
package torrotor.jawtracking;

import java.util.ArrayList;

import sellemex.melmetra.AnnotationVertex;
import sellemex.types.CAnnotation;

public class SurfaceMeasurement {

	private final CAnnotation m_CAnnotation;
	private final ArrayList<AnnotationVertex> m_UpperJawVertices = new ArrayList<AnnotationVertex>();
	private final ArrayList<AnnotationVertex> m_LowerJawVertices = new ArrayList<AnnotationVertex>();

	public SurfaceMeasurement(CAnnotation annotation, int upperOverlayId, int lowerOverlayId) {
		m_CAnnotation = annotation;
		if (annotation.getVertices() != null) {
			for (AnnotationVertex v : annotation.getVertices()) {
				if (v.getSurfaceOverlayID() == upperOverlayId) {
					m_UpperJawVertices.add(v);
				} else if (v.getSurfaceOverlayID() == lowerOverlayId) {
					m_LowerJawVertices.add(v);
				}
			}
		}
	}

	public CAnnotation getCAnnotation() {
		return m_CAnnotation;
	}

	public ArrayList<AnnotationVertex> getUpperJawVertices() {
		return m_UpperJawVertices;
	}

	public ArrayList<AnnotationVertex> getLowerJawVertices() {
		return m_LowerJawVertices;
	}
}
