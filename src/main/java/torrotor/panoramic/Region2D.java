/*
 * The cut of a grown region with one slice of the explorer. For an airway region it also
 * tells which cross-section areas along the airway centre line belong to the slice; those are
 * counted from the end of the area list, as the area list runs from the bottom up.
 */
package torrotor.panoramic;

import java.util.Set;
import java.util.TreeSet;

import javax.vecmath.Point3d;

import sellemex.types_3d.Constant3D;

public class Region2D {

	private RegionModel m_Region;
	private Set<Integer> m_UsedLookups = new TreeSet<Integer>();

	public Region2D(RegionModel region, String moduleKey, int slice) {
		m_Region = region;
		ROI3D roi = region.getROI3D();
		if (roi == null) {
			return;
		}
		Point3d[] spline = roi.getAirwaysHiResSpline3D();
		int n = spline.length;
		for (int i = 0; i < n; i++) {
			double pos = Constant3D.sagittalModule(moduleKey) ? spline[i].x
					: (Constant3D.coronalModule(moduleKey) ? spline[i].y : spline[i].z);
			if (Math.abs(pos - slice) < 0.5) {
				m_UsedLookups.add(n - 1 - i);
			}
		}
	}

	public RegionModel getRegionModel() {
		return m_Region;
	}

	public ROI3D getROI3D() {
		return m_Region.getROI3D();
	}

	public Set<Integer> getUsedLookupsSet() {
		return m_UsedLookups;
	}
}
