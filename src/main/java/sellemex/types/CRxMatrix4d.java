/*
 * A 4x4 transform of an image, implant or surface overlay together with its stored RxMatrix4d
 * record; the sixteen elements are kept in the record row by row. The matrix type says what the
 * transform is for (e.g. 5 segment position, 6 head orientation, 8 mandible rotation).
 */
package sellemex.types;

import java.io.Serializable;

import javax.vecmath.Matrix4d;

import sellemex.melmetra.RxMatrix4d;

public class CRxMatrix4d implements Serializable {

	private static final long serialVersionUID = 1L;

	private RxMatrix4d m_RxMatrix;

	public CRxMatrix4d(RxMatrix4d rxMatrix) {
		m_RxMatrix = rxMatrix;
	}

	/** A new active record holding the matrix under the type. */
	public CRxMatrix4d(Matrix4d matrix, int type) {
		m_RxMatrix = new RxMatrix4d();
		m_RxMatrix.setMatrixType(type);
		m_RxMatrix.setStatus(1);
		setMatrix(matrix);
	}

	/** Copies the record. */
	public CRxMatrix4d(CRxMatrix4d c) {
		m_RxMatrix = new RxMatrix4d(c.m_RxMatrix);
	}

	public RxMatrix4d getRxMatrix() { return m_RxMatrix; }

	/** @return a new matrix with the stored elements (identity when none are stored) */
	public Matrix4d getMatrix() {
		double[] v = m_RxMatrix.getValues();
		Matrix4d m = new Matrix4d();
		if (v != null && v.length == 16)
			m.set(v);
		else
			m.setIdentity();
		return m;
	}

	public void setMatrix(Matrix4d matrix) {
		double[] v = new double[16];
		for (int r = 0; r < 4; r++)
			for (int c = 0; c < 4; c++)
				v[r * 4 + c] = matrix.getElement(r, c);
		m_RxMatrix.setValues(v);
	}

	public boolean isType(int type) { return m_RxMatrix.getMatrixType() == type; }
	public boolean isDeleted() { return m_RxMatrix.getStatus() == 3; }
	public void delete() { m_RxMatrix.setStatus(3); }
	public boolean isDirty() { return m_RxMatrix.isDirty(); }
	public boolean isStoredToDB() { return m_RxMatrix.getMatrixID() != 0; }

	public void setImageId(int id) { m_RxMatrix.setImageID(id); }
	public void setImplantId(int id) { m_RxMatrix.setImplantID(id); }
	public void setSurfaceOverlayId(int id) { m_RxMatrix.setSurfaceOverlayID(id); }
}
