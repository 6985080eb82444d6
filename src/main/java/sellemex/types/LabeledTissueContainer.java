/*
 * A label volume for the soft tissue simulation: one byte a voxel tells which bone segment the
 * voxel belongs to (0 for none), and each label has the transform of its segment. Segments take
 * labels 1, 2, 3 ... in the order they are mapped.
 */
package sellemex.types;

import java.util.HashMap;
import java.util.Map;

import javax.vecmath.Matrix4d;

public class LabeledTissueContainer {

	private byte[] m_FullTissueArray;
	private int m_XS;
	private int m_YS;
	private int m_ZS;
	private byte m_LastSegmentIndex = 0;
	private Map<Integer, Matrix4d> m_Matrices = new HashMap<Integer, Matrix4d>();

	/** @param labels label volume, x fastest, then y, then z */
	public void setFullTissueArray(byte[] labels, int xs, int ys, int zs) {
		m_FullTissueArray = labels;
		m_XS = xs;
		m_YS = ys;
		m_ZS = zs;
	}

	public byte[] getFullTissueArray() { return m_FullTissueArray; }
	public int getXS() { return m_XS; }
	public int getYS() { return m_YS; }
	public int getZS() { return m_ZS; }

	/** @return a new label for the next segment */
	public byte getNextSegmentIndex() { return ++m_LastSegmentIndex; }

	/** Keeps the transform of the segment with the label (identity for null). */
	public void addSegmentMatrix(byte label, Matrix4d matrix) {
		Matrix4d m = matrix != null ? new Matrix4d(matrix) : new Matrix4d();
		if (matrix == null)
			m.setIdentity();
		m_Matrices.put((int) label, m);
	}

	/** @return the transform of each label */
	public Map<Integer, Matrix4d> getMatrices() { return m_Matrices; }
}
