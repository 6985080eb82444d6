/*
 * Builds a semi-transparent rectangle for a cross section from a corner point, a width direction
 * and a height direction. The vertex and colour arrays are shared with a Java 3D TriangleArray by
 * reference. Because of that, updateCoordinates rewrites the same 36 floats in place, both when
 * the geometry is first built and later inside a GeometryUpdater. setValues copies new attributes
 * and regenerates the vertices; changed lets callers skip that when the attributes are equal.
 */
package torrotor.renderer;

import java.awt.Color;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.GeometryUpdater;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.TriangleArray;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import torrotor.renderer.attributes.CrossSecShapeAttr;

import sellemex.math.RxVector3;

/**
 * Semi-transparent cross-section plane, drawn as a quad
 * visible from both sides.
 */
public class CrossSecShape
{
	private Shape3D m_Plane;
	private Color m_Color;
	/**
	 * Index 0 is the corner, 1 the width direction and 2 the height direction, so at least three
	 * entries are required.
	 */
	private RxVector3[] m_SplinePoint;
	private double m_Width;
	private int m_Min;
	private int m_Max;
	private double m_DataDim;
	private int m_CoordCnt=12; // 4 triangles x 3 coords

	/**
	 * Both arrays hold x, y, z (or r, g, b) for each of the 12 vertices, which makes 36 floats.
	 */
	private float[] m_Colors = new float[m_CoordCnt*3];
	private float[] m_Coords = new float[m_CoordCnt*3];
	
	/**
	 * Creates a CrossSecShape with the passed attributes.
	 */
	public CrossSecShape(CrossSecShapeAttr attr)
	{
		m_Color = attr.getColor();
		m_SplinePoint = attr.getSplinePoint();
		m_Width = attr.getWidth();	
		m_Min = attr.getMin();
		m_Max = attr.getMax();
		m_DataDim = attr.getDataDimension();
		
		
		Appearance app = new Appearance();
		TransparencyAttributes ta = new TransparencyAttributes();
		ta.setTransparency(0.5f);
		ta.setCapability(1);
		ta.setCapability(5);
		ta.setCapability(3);
		ta.setTransparencyMode(3);
		app.setTransparencyAttributes(ta);

		// The geometry references m_Colors, so filling the array after this line still colours the
		// shape.
		m_Plane = new Shape3D(createGeometry());
		float[] c = m_Color.getComponents(new float[4]);
		// Every vertex gets the same RGB, taken from the colour's components in the 0 to 1 range;
		// alpha is dropped.
		for(int i=0;i<m_Colors.length; i+=3)
		{
			c = attr.getColor().getComponents(new float[4]);
			m_Colors[i] = c[0];
			m_Colors[i+1] = c[1];
			m_Colors[i+2] = c[2];
		}
	
		m_Plane.setCapability(12);
		m_Plane.setCapability(13);
		m_Plane.setCapability(19);

		m_Plane.setAppearance(app);
		
	}

	/**
	 * Gets the shape e.g. for adding to a scene graph
	 */
	public Shape3D getShape()
	{ return (m_Plane); }


	private Geometry createGeometry()
	{		
		// The coordinates must be filled before the array is handed over by reference.
		updateCoordinates();
		
		TriangleArray triangleArray = new TriangleArray(m_CoordCnt, TriangleArray.COORDINATES | TriangleArray.COLOR_3 | GeometryArray.BY_REFERENCE);
		triangleArray.setCoordRefFloat(m_Coords);
		triangleArray.setColorRefFloat(m_Colors);
		triangleArray.setCapability(19);
	    triangleArray.setCapability(3);
	    triangleArray.setCapability(7);
		
		return triangleArray;
	}
	
	private void updateCoordinates()
	{
		int n=0;
		RxVector3 bot1=null;
		RxVector3 top1=null;
		// Min and max are divided by the data dimension, so the height offsets share the
		// normalised units of the corners.
		double minScale = m_Min/m_DataDim;
		double maxScale = m_Max/m_DataDim;
		double scaleVal = 1.0/m_DataDim;
		RxVector3 corner = m_SplinePoint[0];
		RxVector3 uw = m_SplinePoint[1];
		RxVector3 uh = m_SplinePoint[2];
		
		// Width is centred on the corner: with corner (50,0,0), uw (1,0,0), width 10 and dimension
		// 100, c1 becomes (0.45,0,0) and c2 (0.55,0,0).
		RxVector3 c1 = corner.add(uw.scale(-0.5*m_Width));
		RxVector3 c2 = corner.add(uw.scale( 0.5*m_Width));
				
		c1 = c1.scale(scaleVal);
		c2 = c2.scale(scaleVal);
		
		// calc 
		top1 = c1.add(uh.scale(minScale));
		// Continuing the example with uh (0,0,1), min 20 and max 80, top1 is (0.45,0,0.2) and bot1
		// is (0.45,0,0.8).
		bot1 = c1.add(uh.scale(maxScale));
		RxVector3 top2 = c2.add(uh.scale(minScale));
		RxVector3 bot2 = c2.add(uh.scale(maxScale));
		
		
		// ---- facing (to camera)
		//----
		m_Coords[n++] = (float)bot1.x; m_Coords[n++] = (float)bot1.y; m_Coords[n++] = (float)bot1.z;
		// Each half of the rectangle is written twice with opposite winding, so one copy faces the
		// viewer from either side.
		m_Coords[n++] = (float)bot2.x; m_Coords[n++] = (float)bot2.y; m_Coords[n++] = (float)bot2.z;
		m_Coords[n++] = (float)top2.x; m_Coords[n++] = (float)top2.y; m_Coords[n++] = (float)top2.z;
					  
		//----				  
		m_Coords[n++] = (float)bot1.x; m_Coords[n++] = (float)bot1.y; m_Coords[n++] = (float)bot1.z;
		m_Coords[n++] = (float)top2.x; m_Coords[n++] = (float)top2.y; m_Coords[n++] = (float)top2.z;
		m_Coords[n++] = (float)bot2.x; m_Coords[n++] = (float)bot2.y; m_Coords[n++] = (float)bot2.z;
		 
		 // ---- not-facing (from camera)
		//----
		m_Coords[n++] = (float)bot1.x; m_Coords[n++] = (float)bot1.y; m_Coords[n++] = (float)bot1.z;
		m_Coords[n++] = (float)top2.x; m_Coords[n++] = (float)top2.y; m_Coords[n++] = (float)top2.z;
		m_Coords[n++] = (float)top1.x; m_Coords[n++] = (float)top1.y; m_Coords[n++] = (float)top1.z;
				
		//----
		m_Coords[n++] = (float)bot1.x; m_Coords[n++] = (float)bot1.y; m_Coords[n++] = (float)bot1.z;
		m_Coords[n++] = (float)top1.x; m_Coords[n++] = (float)top1.y; m_Coords[n++] = (float)top1.z;
		m_Coords[n++] = (float)top2.x; m_Coords[n++] = (float)top2.y; m_Coords[n++] = (float)top2.z;
		
		
	}

	/**
	 * Updates the Shape to new values
	 */
	public void setValues(CrossSecShapeAttr attr)
	{
		
		// The colour is not taken here; it stays as set in the constructor.
		m_SplinePoint = attr.getSplinePoint();
		m_Width = attr.getWidth();
		m_Min = attr.getMin();
		m_Max = attr.getMax();
		m_DataDim = attr.getDataDimension();
		
		updateGeometry();
	}
	
	/**
	 * Checks if the passed values have changed.
	 */
	public boolean changed(CrossSecShapeAttr attr)
	{
		// The colour is not compared, so a colour-only change reports false.
		if(m_Width != attr.getWidth())
			return(true);
		
		if(m_Min != attr.getMin())
			return(true);
		
		if(m_Max != attr.getMax())
			return(true);
		
		if(m_DataDim != attr.getDataDimension())
			return(true);
		
		RxVector3[] vecs = attr.getSplinePoint();
		// A null or differently sized spline array counts as changed; otherwise the points are
		// compared one by one with equals.
		if( vecs != null &&
			m_SplinePoint.length == vecs.length)
		{
			for(int i=0; i<vecs.length;i++)
				if(!vecs[i].equals(m_SplinePoint[i]))
					return(true);
			
			return(false);
		}
		
		return(true);
		
	}

	/**
	 * Helper method to calc the normal of the plane
	 * through the three passed points.
	 */
	private Vector3f normVal(Point3f o, Point3f w, Point3f u)
	{
		float[] oV = new float[3];
		float[] wV = new float[3];
		float[] uV = new float[3];
		
		o.get(oV);
		w.get(wV);
		u.get(uV);
		
		
		Vector3f vw = new Vector3f(wV[0]-oV[0], wV[1]-oV[1], wV[2]-oV[2]);
		Vector3f vu = new Vector3f(uV[0]-oV[0], uV[1]-oV[1], uV[2]-oV[2]);
	
		// The result is (w minus o) crossed with (u minus o), without normalising.
		vu.cross(vw, vu);
		
		return(vu);
	}
	
	public void updateGeometry()
	{
		GeometryArray geometryArray = (GeometryArray)m_Plane.getGeometry();
		

		// Rewriting the referenced array inside updateData is how Java 3D learns of the change to
		// by-reference data.
		geometryArray.updateData(new GeometryUpdater(){
			public void updateData(Geometry geometry)
			{	
				updateCoordinates();
			}
			
		});
		
	}
	
}
