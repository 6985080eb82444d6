/*
 * Describes one tooth's oriented box: a center origin, an extent along each axis and three axis
 * vectors. getVertices builds an affine matrix with the axes as columns and the origin as
 * translation, returns the eight corners and caches the transformed axes.
 * addRotationAxisAttributesToSurfaceOverlay reads the cached Z axis, so it relies on getVertices
 * having run first. It then writes the axis vectors of a rotated frame to an overlay as
 * attributes.
 */
package torrotor.segmentation;

import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import sellemex.types.CSurfaceOverlay;
import sellemex.melmetra.SurfOverlayAttr;

public class ToothBoundingBox {
	
	private int m_number;
	
	/**
	 * The origin is the box center, because corners are placed at plus or minus half the size
	 * along each axis.
	 */
	private float[] m_origin = new float[3];
	
	private float[] m_size = new float[3];
	
	/**
	 * The axes are used as given; their length scales the box along that direction.
	 */
	private float[] m_xAxis = new float[3];
	private float[] m_yAxis = new float[3];
	private float[] m_zAxis = new float[3];
	
	private Vector3d m_transformedXAxis;
	private Vector3d m_transformedYAxis;
	private Vector3d m_transformedZAxis;
	
	public int getNumber() {return m_number;}
	public void setNumber(int number) {m_number = number;}
	
	public float[] getOrigin() {return m_origin;}
	public void setOrigin(float x, float y, float z) {m_origin[0] = x; m_origin[1] = y; m_origin[2] = z;}
	
	public float[] getSize() {return m_size;}
	public void setSize(float x, float y, float z) {m_size[0] = x; m_size[1] = y; m_size[2] = z;}
	
	public void setXAxis(float x, float y, float z) {m_xAxis[0] = x; m_xAxis[1] = y; m_xAxis[2] = z;}
	public void setYAxis(float x, float y, float z) {m_yAxis[0] = x; m_yAxis[1] = y; m_yAxis[2] = z;}
	public void setZAxis(float x, float y, float z) {m_zAxis[0] = x; m_zAxis[1] = y; m_zAxis[2] = z;}
	
	
	/**
	 * Corners come out with x varying slowest and z fastest: (-,-,-), (-,-,+), (-,+,-) and so on
	 * up to (+,+,+). With size 2,4,6, identity axes and origin 0, the first corner is (-1,-2,-3).
	 */
	public float[] getVertices() {
		
		float[] vertices = new float[8 * 3];
		
		int idx = 0;
		float[] multipliers = {-0.5f, 0.5f};
		
		float[] matrixArr = {
				m_xAxis[0], m_yAxis[0], m_zAxis[0], m_origin[0], 
				m_xAxis[1], m_yAxis[1], m_zAxis[1], m_origin[1], 
				m_xAxis[2], m_yAxis[2], m_zAxis[2], m_origin[2], 
				0f, 0f, 0f, 1f};
		
		Matrix4f matrix = new Matrix4f(matrixArr);
		
		Point3f p;
		
		for(float xmul : multipliers) {
			for(float ymul : multipliers) {
				for(float zmul : multipliers) {
					p = new Point3f(new float[] {xmul * m_size[0], ymul * m_size[1], zmul * m_size[2]});
					matrix.transform(p);
					vertices[idx++] = p.x;
					vertices[idx++] = p.y;
					vertices[idx++] = p.z;
				}	
			}
		}
		
		// Transforming a unit point and then subtracting the origin removes the translation and
		// leaves that matrix column, so each cached axis equals the matching axis set by the
		// setters, as doubles.
		p = new Point3f(new float[] {1, 0, 0});
		 matrix.transform(p);
		 m_transformedXAxis = new Vector3d(p.x - m_origin[0], p.y - m_origin[1], p.z - m_origin[2]);
		 
		 p = new Point3f(new float[] {0, 1, 0});
		 matrix.transform(p);
		 m_transformedYAxis =  new Vector3d(p.x - m_origin[0], p.y - m_origin[1], p.z - m_origin[2]);
		 
		 p = new Point3f(new float[] {0, 0, 1}); 
		 matrix.transform(p);
		 m_transformedZAxis =  new Vector3d(p.x - m_origin[0], p.y - m_origin[1], p.z - m_origin[2]);
		 
		return vertices;
	}

	public Vector3d getTransformedXAxis() {
		return m_transformedXAxis;
	}
	public Vector3d getTransformedYAxis() {
		return m_transformedYAxis;
	}
	public Vector3d getTransformedZAxis() {
		return m_transformedZAxis;
	}

	/**
	 * The cached Z axis is flipped in place when it points down, so it stays flipped after this
	 * call. For Z = (0,1,1), the sagittal angle is pi/2 - atan(1) = pi/4. For Z = (1,0,1), the
	 * coronal angle is -atan(1) = -pi/4. A zero denominator with a zero numerator gives NaN, which
	 * is replaced by 0. The unit frame is rotated about X by the sagittal angle, then about Y by
	 * the coronal angle. Its components are stored as attributes 1510 to 1518, in the order X axis
	 * x,y,z, then Y axis, then Z axis.
	 */
	public void addRotationAxisAttributesToSurfaceOverlay(CSurfaceOverlay cso) {
		
		boolean useSagittalRotation = true;
		
		
		// make sure that the Z axis points upwards, otherwise reverse it
		if (m_transformedZAxis.z < 0) {
			m_transformedZAxis.z = -1 * m_transformedZAxis.z;
			m_transformedZAxis.y = -1 * m_transformedZAxis.y;
			m_transformedZAxis.x = -1 * m_transformedZAxis.x;
		}
		
		double sagittalAngle = (Math.PI / 2) - Math.atan(m_transformedZAxis.z / Math.abs(m_transformedZAxis.y));
		
		//use negative angle numbers if the Y component is negative
		if (m_transformedZAxis.y < 0) sagittalAngle = -1 * sagittalAngle;
		
		double coronalAngle = Math.atan(m_transformedZAxis.x / Math.abs(m_transformedZAxis.z));
		if (m_transformedZAxis.z > 0) coronalAngle = -1 * coronalAngle;
		
		if (Double.isNaN(sagittalAngle)) sagittalAngle = 0d;
		if (Double.isNaN(coronalAngle)) coronalAngle = 0d;
		
		double[] rotatedXAxis = new double[] {1, 0, 0};
		double[] rotatedYAxis = new double[] {0, 1, 0};
		double[] rotatedZAxis = new double[] {0, 0, 1};
		
		if (useSagittalRotation) {
			rotate3dVectorAroundXAxis(rotatedXAxis, sagittalAngle);
			rotate3dVectorAroundXAxis(rotatedYAxis, sagittalAngle);
			rotate3dVectorAroundXAxis(rotatedZAxis, sagittalAngle);
		}
		
		rotate3dVectorAroundYAxis(rotatedXAxis, coronalAngle);
		rotate3dVectorAroundYAxis(rotatedYAxis, coronalAngle);
		rotate3dVectorAroundYAxis(rotatedZAxis, coronalAngle);
		
		addAttribute(cso, 1510, rotatedXAxis[0]);
		addAttribute(cso, 1511, rotatedXAxis[1]);
		addAttribute(cso, 1512, rotatedXAxis[2]);
		
		addAttribute(cso, 1513, rotatedYAxis[0]);
		addAttribute(cso, 1514, rotatedYAxis[1]);
		addAttribute(cso, 1515, rotatedYAxis[2]);
		
		addAttribute(cso, 1516, rotatedZAxis[0]);
		addAttribute(cso, 1517, rotatedZAxis[1]);
		addAttribute(cso, 1518, rotatedZAxis[2]);
	}
	
	
	/**
	 * Adds one attribute per call, holding a double value under the given type.
	 */
	private void addAttribute(CSurfaceOverlay cso, int type, double value) {
		//Create an attribute object
		SurfOverlayAttr attr = new SurfOverlayAttr();
		attr.setAttribType(type);
		attr.setDoubleValue(value);
		cso.setSurfaceOverlayAttrib(attr);
	}
	
	 
	private double[] rotate2dVector(double x, double y, double angle) {
		
		double xRot = x * Math.cos(angle) - y * Math.sin(angle);
		double yRot = x * Math.sin(angle) + y * Math.cos(angle);
		
		return new double[] {xRot, yRot};
	}
	
	/**
	 * Rotates in place about the X axis following the right-hand rule; the old components are read
	 * first because they are overwritten. For example, (0,1,0) rotated by pi/2 becomes (0,0,1).
	 */
	private void rotate3dVectorAroundXAxis(double[] vector, double angle) {
				
		double x = vector[0];
		double y = vector[1];
		double z = vector[2];
		
		vector[0] = x;
		vector[1] = y * Math.cos(angle) - z * Math.sin(angle);
		vector[2] = y * Math.sin(angle) + z * Math.cos(angle);
		
	}
	
	/**
	 * Rotates in place about the Y axis; for example, (1,0,0) rotated by pi/2 becomes (0,0,-1).
	 */
	private void rotate3dVectorAroundYAxis(double[] vector, double angle) {
		
		double x = vector[0];
		double y = vector[1];
		double z = vector[2];
		
		vector[0] = x * Math.cos(angle) + z * Math.sin(angle);
		vector[1] = y;
		vector[2] = (-1 * x) * Math.sin(angle) + z * Math.cos(angle);
		
	}
	
}
