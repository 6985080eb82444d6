/*
 * Moves a group of bone segments together in the surgery planning: the segments' matrices at the
 * start of a move are kept, and each new move (rotation about a centre and translation, given in
 * the head's orientation, and the rotation of the mandible about the condyle axis) is applied on
 * top of them.
 */
package sellemex.surgery;

import java.util.ArrayList;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import sellemex.types.CBoneSegment;

public class SegmentRotationEntity {

	/** The move is made with the tools of the selected segments. */
	public static final int MOVE_TYPE_SELECTED_SEGMENTS = 0;
	/** The move is the rotation of the mandible about the condyles. */
	public static final int MOVE_TYPE_MANDIBLE_ROTATION = 1;

	private final ArrayList<CBoneSegment> m_Segments;
	private final ArrayList<Matrix4d> m_InitMatrices = new ArrayList<>();
	private final Matrix4d m_RotationCenter = new Matrix4d();

	public SegmentRotationEntity(ArrayList<CBoneSegment> segments) {
		m_Segments = new ArrayList<>(segments);
		m_RotationCenter.setIdentity();
		updateInitSegmentMatrices();
	}

	/** Takes the segments' current matrices as the start of the next moves. */
	public void updateInitSegmentMatrices() {
		m_InitMatrices.clear();
		for (CBoneSegment s : m_Segments) {
			Matrix4d m = s != null ? s.getSegmentMatrix() : null;
			if (m == null) {
				m = new Matrix4d();
				m.setIdentity();
			}
			m_InitMatrices.add(new Matrix4d(m));
		}
	}

	/**
	 * @param rotationCenter translation to the centre of the rotations of the next moves
	 */
	public void updateValues(Matrix4d rotationCenter) {
		m_RotationCenter.set(rotationCenter);
		updateInitSegmentMatrices();
	}

	/** Applies a rotation (about an axis, as a complete transform) to the segments' start matrices. */
	public void rotateAroundAxis(Matrix4d rotation) {
		apply(rotation);
	}

	/**
	 * Applies a move to the segments' start matrices.
	 * @param rotationCenter translation to the centre of the rotation
	 * @param rotX rotation about x of the head's orientation, degrees
	 * @param trX translation along x of the head's orientation, millimeters
	 * @param condyleRotation rotation of the mandible about the condyle axis (identity for none)
	 * @param headOrientation orientation of the head in the world, or null for the world axes
	 * @param moveType MOVE_TYPE_SELECTED_SEGMENTS or MOVE_TYPE_MANDIBLE_ROTATION (only the condyle rotation)
	 */
	public void calculateNewSegmentMatrix(Matrix4d rotationCenter, double rotX, double rotY, double rotZ, double trX, double trY,
			double trZ, Matrix4d condyleRotation, Matrix4d headOrientation, int moveType) {
		Matrix4d delta = new Matrix4d();
		delta.setIdentity();
		if (moveType != MOVE_TYPE_MANDIBLE_ROTATION) {
			Matrix4d h = new Matrix4d();
			h.setIdentity();
			if (headOrientation != null)
				h.set(headOrientation);
			Matrix4d hInv = new Matrix4d(h);
			hInv.invert();
			Matrix4d c = rotationCenter != null ? new Matrix4d(rotationCenter) : identity();
			Matrix4d cInv = new Matrix4d(c);
			cInv.invert();
			Matrix4d r = identity(), axis = new Matrix4d();
			axis.rotZ(Math.toRadians(rotZ));
			r.mul(axis);
			axis.rotY(Math.toRadians(rotY));
			r.mul(axis);
			axis.rotX(Math.toRadians(rotX));
			r.mul(axis);
			Matrix4d t = identity();
			t.setTranslation(new Vector3d(trX, trY, trZ));
			// in the head's frame: translate, then rotate about the centre
			Matrix4d local = new Matrix4d(t);
			local.mul(c);
			local.mul(r);
			local.mul(cInv);
			delta.mul(h, local);
			delta.mul(hInv);
		}
		if (condyleRotation != null)
			delta.mul(condyleRotation);
		apply(delta);
	}

	private void apply(Matrix4d delta) {
		for (int i = 0; i < m_Segments.size(); i++) {
			CBoneSegment s = m_Segments.get(i);
			if (s == null)
				continue;
			Matrix4d m = new Matrix4d();
			m.mul(delta, m_InitMatrices.get(i));
			s.setSegmentMatrix(m);
		}
	}

	private static Matrix4d identity() {
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		return m;
	}
}
