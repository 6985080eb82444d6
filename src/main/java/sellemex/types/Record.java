/*
 * One jaw tracking recording: its comment and time, the calibration matrix that maps tracker
 * coordinates into the volume, the frames (time and the pose of the lower jaw relative to the
 * upper jaw) and the points of interest in time. Read and written with simple-xml; the point
 * trajectories to export are computed on demand and not stored.
 */
package sellemex.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "Record")
public class Record implements Serializable {

	private static final long serialVersionUID = 1L;

	@Attribute(name = "comment", required = false)
	private String m_Comment;

	/** Start of the recording, milliseconds since 1970 */
	@Attribute(name = "time", required = false)
	private long m_RecordingTime;

	/** Tracker to volume coordinates, 16 numbers row by row; empty when not calibrated */
	@Element(name = "calibration", required = false)
	private String m_Calibration;

	@ElementList(name = "frames", entry = "frame", required = false)
	private ArrayList<Frame> m_Frames = new ArrayList<Frame>();

	@ElementList(name = "timePOIs", entry = "TimePOI", required = false)
	private ArrayList<TimePOI> m_TimePOIs = new ArrayList<TimePOI>();

	/** Trajectories of the points to export, by the annotation that marks the point */
	private transient LinkedHashMap<CAnnotation, List<Point3d>> m_POICoordinates;

	/** One tracked frame: its time and the lower jaw pose relative to the upper jaw. */
	@Root(name = "frame")
	public static class Frame implements Serializable {

		private static final long serialVersionUID = 1L;

		/** Milliseconds from the start of the recording */
		@Attribute(name = "t")
		private long m_Time;

		/** 16 numbers row by row */
		@Attribute(name = "m")
		private String m_Pose;

		Frame() {
		}

		Frame(long time, Matrix4d pose) {
			m_Time = time;
			m_Pose = toText(pose);
		}

		public long getTime() { return m_Time; }

		public Matrix4d getPose() { return fromText(m_Pose); }
	}

	/** For reading from XML */
	Record() {
	}

	/**
	 * @param comment       name of the recording
	 * @param recordingTime start of the recording, milliseconds since 1970
	 * @param calibration   tracker to volume coordinates, or null
	 */
	public Record(String comment, long recordingTime, Matrix4d calibration) {
		m_Comment = comment;
		m_RecordingTime = recordingTime;
		setCalibrationMatrix(calibration);
	}

	public String getComment() { return m_Comment; }

	public long getRecordingTime() { return m_RecordingTime; }

	/** @return tracker to volume coordinates, null when the recording is not calibrated */
	public Matrix4d getCalibrationMatrix() { return fromText(m_Calibration); }

	public void setCalibrationMatrix(Matrix4d m) {
		m_Calibration = m != null ? toText(m) : null;
		m_POICoordinates = null;
	}

	/**
	 * Adds a frame given by the upper and lower jaw transformations of the tracker (16 numbers row
	 * by row each); the lower jaw pose relative to the upper jaw is kept.
	 *
	 * @param time milliseconds from the start of the recording
	 */
	public void addFrame(long time, double[] upperJaw, double[] lowerJaw) {
		Matrix4d upper = new Matrix4d(upperJaw);
		upper.invert();
		Matrix4d pose = new Matrix4d(lowerJaw);
		pose.mul(upper, pose);
		m_Frames.add(new Frame(time, pose));
		m_POICoordinates = null;
	}

	public List<Frame> getFrames() { return m_Frames; }

	/** A record without frames is a stub left by a recording that captured nothing. */
	public boolean isStub() {
		return m_Frames == null || m_Frames.isEmpty();
	}

	// ------------------------------------------------------------ points of interest in time

	public List<TimePOI> getTimePOIs() {
		if (m_TimePOIs == null)
			m_TimePOIs = new ArrayList<TimePOI>();
		return m_TimePOIs;
	}

	/**
	 * @param timePoint seconds from the start of the recording
	 * @return the new point of interest, kept in time order
	 */
	public TimePOI createAndAddTimePOI(double timePoint) {
		TimePOI poi = new TimePOI(timePoint);
		List<TimePOI> pois = getTimePOIs();
		int i = 0;
		while (i < pois.size() && pois.get(i).getTimePoint() <= timePoint)
			i++;
		pois.add(i, poi);
		return poi;
	}

	public void deleteTimePOI(TimePOI poi) {
		getTimePOIs().remove(poi);
	}

	// ------------------------------------------------------------ point trajectories

	/**
	 * Computes where a point of the lower jaw was in each frame and keeps the trajectory for
	 * export. The point is in volume coordinates at the pose of the first frame; without a
	 * calibration the tracker coordinates are taken as volume coordinates.
	 *
	 * @param annotation the annotation marking the point (its text names the export folder)
	 */
	public List<Point3d> addPOICoordinatesToExport(CAnnotation annotation, Point3d point) {
		ArrayList<Point3d> trajectory = new ArrayList<Point3d>();
		if (!isStub()) {
			Matrix4d calib = getCalibrationMatrix();
			if (calib == null) {
				calib = new Matrix4d();
				calib.setIdentity();
			}
			Matrix4d calibInv = new Matrix4d(calib);
			calibInv.invert();
			Matrix4d firstInv = m_Frames.get(0).getPose();
			firstInv.invert();
			for (Frame f : m_Frames) {
				// volume <- tracker <- motion since the first frame <- tracker <- volume
				Matrix4d m = f.getPose();
				m.mul(firstInv);
				m.mul(calib, m);
				m.mul(calibInv);
				Point3d p = new Point3d(point);
				m.transform(p);
				trajectory.add(p);
			}
		}
		if (m_POICoordinates == null)
			m_POICoordinates = new LinkedHashMap<CAnnotation, List<Point3d>>();
		m_POICoordinates.put(annotation, trajectory);
		return trajectory;
	}

	/** @return trajectories of the points added for export, by annotation; null when none were */
	public Map<CAnnotation, List<Point3d>> getPOICoordinatesToExport() {
		return m_POICoordinates;
	}

	// ------------------------------------------------------------ matrix text

	private static String toText(Matrix4d m) {
		StringBuilder sb = new StringBuilder();
		for (int r = 0; r < 4; r++) {
			for (int c = 0; c < 4; c++) {
				if (sb.length() > 0)
					sb.append(' ');
				sb.append(m.getElement(r, c));
			}
		}
		return sb.toString();
	}

	private static Matrix4d fromText(String s) {
		if (s == null || s.trim().isEmpty())
			return null;
		String[] parts = s.trim().split("\\s+");
		if (parts.length != 16)
			return null;
		double[] v = new double[16];
		for (int i = 0; i < 16; i++)
			v[i] = Double.parseDouble(parts[i]);
		return new Matrix4d(v);
	}
}
