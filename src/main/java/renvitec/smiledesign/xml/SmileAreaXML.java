/*
 * Converts a SmileArea control to and from a form the Simple XML framework can write and read. set
 * copies the flags, numbers, colors and geometry into public annotated fields, and getSmileArea
 * builds a new SmileArea from those fields. Colors are stored as strings through ToolsXML and
 * points as PointXML. Every element is optional, so partial XML still loads, leaving primitives at
 * zero or false and the lists empty.
 */
package renvitec.smiledesign.xml;

import java.awt.geom.Point2D;
import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import renvitec.smiledesign.controls.SmileArea;
import renvitec.smiledesign.interfaces.IControl;

/**
 * strict=false makes the framework skip elements it does not know instead of failing the read.
 */
@Root(name="SmileArea", strict=false)
public class SmileAreaXML
{
	@Element(required = false, name="ControlPoint")
	public PointXML controlPoint;

	@Element(required = false, name="Location")
	public PointXML location;

	@Element(required = false, name="Offset")
	public PointXML offset;

	@Element(required = false, name="Transparency")
	public int transparency;

	@Element(required = false, name="Color")
	public String color;

	@Element(required = false, name="OutlineColor")
	public String outlineColor;

	@Element(required = false, name="Stroke")
	public float stroke;

	
	@Element(required = false, name="ShowBox")
	public boolean showBox;
	
	@Element(required = false, name="ShowBoxBoxSize")
	public boolean showBoxSize;
	
	@Element(required = false, name="Scale")
	public double scale;
	
	@Element(required = false, name="Caliber")
	public double caliber;
	
	public SmileAreaXML(){
		
	};
	
	/**
	 * A null argument gives an object with only default values; a non-null one is copied through
	 * set.
	 */
	public SmileAreaXML(SmileArea smileArea){
		this();
		if(smileArea != null)
			set(smileArea);
	}
	
	/**
	 * Appends to the point lists instead of replacing them, so a second call on the same object
	 * duplicates every point; smileArea and its four point arrays must be non-null, since the
	 * loops iterate over them directly.
	 */
	public void set(SmileArea smileArea){
		this.showBox = smileArea.m_bShowBox;
		this.showBoxSize = smileArea.m_bShowBoxSize;
		this.caliber = smileArea.getCaliber();
		this.transparency = smileArea.m_Transparency;
		this.stroke = smileArea.m_Stroke;
		this.caliber = smileArea.getCaliber();
		this.scale = smileArea.getScale();
		
		this.location = new PointXML(smileArea.getLocation());
		this.controlPoint = new PointXML(smileArea.ControlPoint);
		// The offset is packed into one PointXML from its x and y parts and split again in
		// getSmileArea through offset.x and offset.y.
		this.offset = new PointXML(smileArea.getOffsetX(), smileArea.getOffsetY());
		
		this.controlPoint = new PointXML(smileArea.ControlPoint);
		
		this.color = ToolsXML.colorToString(smileArea.m_Color);
		this.outlineColor = ToolsXML.colorToString(smileArea.m_OutlineColor);
		
		for(Point2D p:smileArea.Points)
			this.points.add(new PointXML(p));
		
		for(Point2D p:smileArea.m_ScreenPoints)
			this.screenPoints.add(new PointXML(p));
		
		for(Point2D p:smileArea.m_SplinePoints)
			this.splinePoints.add(new PointXML(p));
		for(Point2D p:smileArea.m_Spline)
			this.spline.add(new PointXML(p));
		
	}
	
	/**
	 * Returns a new control on each call; controlPoint, offset and location are dereferenced
	 * directly, so those elements must be present; each list becomes an array in the same order,
	 * and an empty list gives a zero-length array rather than null.
	 */
	public IControl getSmileArea(){
		SmileArea smile = new SmileArea();
		
		smile.m_bShowBox = this.showBox;
		smile.m_bShowBoxSize = this.showBoxSize;
		smile.ControlPoint = this.controlPoint.get();
		smile.setOffsetX(this.offset.x);
		smile.setOffsetY(this.offset.y);
		smile.m_Color = ToolsXML.stringToColor(this.color);
		smile.m_OutlineColor = ToolsXML.stringToColor(this.outlineColor);
		smile.setCaliber(this.caliber);
		// Transparency is written back through the setter here, while set reads the field
		// directly.
		smile.setTransparency(this.transparency);
		
		ArrayList<Point2D> POINTS = new ArrayList<>();
		for(PointXML p:this.points)
			POINTS.add(p.get());
		smile.Points = POINTS.toArray(new Point2D[POINTS.size()]);
		
		ArrayList<Point2D> SCREENPOINTS = new ArrayList<>();
		for(PointXML p:this.screenPoints)
			SCREENPOINTS.add(p.get());
		smile.m_ScreenPoints = SCREENPOINTS.toArray(new Point2D[SCREENPOINTS.size()]);		
		
		ArrayList<Point2D> SPLINEPOINTS = new ArrayList<>();
		for(PointXML p:this.splinePoints)
			SPLINEPOINTS.add(p.get());
		smile.m_SplinePoints = SPLINEPOINTS.toArray(new Point2D[SPLINEPOINTS.size()]);		
		
		ArrayList<Point2D> SPLINE = new ArrayList<>();
		for(PointXML p:this.spline)
			SPLINE.add(p.get());
		smile.m_Spline = SPLINE.toArray(new Point2D[SPLINE.size()]);		

		smile.setScale(this.scale);
		smile.setLocation(this.location.get());
		smile.m_Stroke = this.stroke;
		
		return smile;
	}
	
	/**
	 * The lists start empty so that set can append to them at once and getSmileArea can loop over
	 * them when the XML leaves them out.
	 */
	@ElementList(required = false, name="Points")
    public ArrayList<PointXML> points = new ArrayList<PointXML>();

	@ElementList(required = false, name="ScreenPoints")
    public ArrayList<PointXML> screenPoints = new ArrayList<PointXML>();

	@ElementList(required = false, name="SplinePoints")
    public ArrayList<PointXML> splinePoints = new ArrayList<PointXML>();
	
	@ElementList(required = false, name="Spline")
    public ArrayList<PointXML> spline = new ArrayList<PointXML>();
}
