/*
 * A Swing panel that draws two-dimensional overlays on top of a volume rendering and holds the
 * camera state the renderer reads. It keeps pan, tilt, roll, center of interest, cutting-plane
 * distance and image-plane width in fields; setters such as setView, quickSliceVolume and
 * synchoroniseCamera change them, raise m_NeedToTrace and m_NeedToUpdateJava3D, and call repaint.
 * The painting helpers project 3D points to panel pixels through get3DPointTo2DPoint, which reads
 * the Java3D canvas of m_CubeRenderer, so that renderer must exist before anything is painted. The
 * user's ROI and paintbrush strokes are stored in panel-pixel coordinates, and voxelIsInsideROI
 * tests voxels against them with the same projection.
 */
package torrotor.renderer;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import javax.media.j3d.Transform3D;
import javax.swing.JPanel;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

import org.apache.commons.math3.util.Precision;

import torrotor.ceph.CephAnalysis;
import torrotor.ceph.CephAnalysisMeasurementModel;
import torrotor.ceph.CephAnalysisPerrotti;
import torrotor.ceph.CephAnalysisRowPanel;
import torrotor.ceph.CephContainer;
import torrotor.jawtracking.RxCanvas3D;
import torrotor.module.ImageController;
import torrotor.surgery.RotationTool2D;

import sellemex.cloud.ISegmentChangeListener;
import sellemex.types.AnatomicLandmark;

public class RayTracingPanel extends JPanel implements ISegmentChangeListener {

	//-------------------------------------------------------------------------------
	// private fields:
	//-------------------------------------------------------------------------------
	/** on top of trace, open canvas for 3d objects, cube, compass etc. */
	private RendererPanelRT m_RenderingPanel = null;
	
	/** our handler for 3D renderings. */
	private J3DPanelRT m_J3DPanel;
		
	/** m_J3DPanel is allowed to render. */
	public boolean m_UseJ3DRendering =  true;

	/** data shared with the raytracer, holds the volume limits. */
	private RayTracerData m_Data = null;
	
	/** controller receiving the render settings and providing the volume size. */
	private ImageController m_Controller;
	
	/** renderer whose canvas is used to project 3D points to the screen. */
	CubeRenderer m_CubeRenderer;

	/** super impose dual canvas rendering? */
	public boolean m_IsSuperimpose = false;
	
	/** use segments instead of volume rendering? */
	public boolean m_UseCBoneSegments = false;

	/** disable stuff while rotating or resizing the volume. */
	public boolean m_FastRendering = false;

	/** used to disable preview which speedup rendering only. */
	public boolean m_DoPreview = true;

	/** lighting mode; mode 2 does not use the fast preview. */
	public int m_LightMode = 0;
	
	/** renderer needs to trace again. */
	public boolean m_NeedToTrace = false;
	
	/**
	 * In Java3D we need to set orientation and other information,
	 * but since it is slow we do it seldom but the need to be able
	 * to switch back and forth.
	 */
	public boolean m_NeedToUpdateJava3D = true;

	/** center of interest of the camera. */
	public Vector4d m_COI;

	/** old center of interest for comparison. */
	public Vector4d m_OldCOI = new Vector4d(0, 0, 0, 1);
	
	/** center of the world. */
	public Vector4d m_CenterCOI = new Vector4d(0, 0, 0, 1);
		
	/** tilt, pan and roll in radians. */
	protected double m_Tilt = 0;
	/**
	 * Default pan is -PI/2, that is -90 degrees, given in radians like tilt and roll.
	 */
	protected double m_Pan = -Math.PI/2;
	protected double m_CameraRoll = 0.0;
	
	/**
	 * Bound for quickSliceVolume: a requested cut greater than this value is replaced by it.
	 */
	double m_MinCut;

	/**
	 * Bound for quickSliceVolume: a requested cut smaller than this value is replaced by it, so
	 * the cut ends up in [m_MaxCut, m_MinCut].
	 */
	double m_MaxCut;
	
	/** distance of the cutting plane. */
	protected double m_Cutter = 0;

	/**
	 * Maximum size in real world measures in mm and not in voxels but in real world.
	 * This value refers to the x value of the largest cube surrounding the dataset. 
	 */
	protected double m_MaxRealSize;

	/** width of the rendered picture in pixels. */
	protected int trueWidth;
			
	/** image pane width in real world mm. */
	double m_ImgPlaneWidth = 110; 
	
	/** image pane height in real world mm. */
	double m_ImgPlaneHeight = 110;

	/** General Path ROI points. */
	protected LinkedList<Point> m_GP_ROI_Points = new LinkedList<Point>();
	
	/** Flag if finished drawing the ROI polyline. */
	protected boolean m_GP_ROI_finished = false;
	
	/** ROI shape drawn by the user. */			
	protected volatile Shape m_ROI = new GeneralPath(GeneralPath.WIND_NON_ZERO);

	/** Image which should be overlayed with the paintbrush information. */
	protected volatile BufferedImage m_PaintBrushOverlayImage = null;
	
	/** Center positions of the paintbrush which are overlayed. */
	protected LinkedList<Point2d> m_PBPoints = new LinkedList<Point2d>();
	
	/** Size of the brush in pixels. */
	protected int m_PBSize = 40;
	
	/** Point where to draw via paintbrush. */
	protected Point2d m_PBPoint = new Point2d();
	
	/** Is dragged and paint at the moment? */
	protected boolean m_DraggedAndPaint = false;

	/**
	 * Only tested for null: when set and orientation_ is set, landmarks are transformed by
	 * orientation_ even during volume rendering.
	 */
	private RotationTool2D rotationTool_;

	/** orientation applied to landmarks when set. */
	private Matrix4d orientation_;

	//-------------------------------------------------------------------------------
	// paint labels for distance/angle measurements.
	//-------------------------------------------------------------------------------
	private void paintDistanceAnnotationLabels(Graphics2D g2d) {

		// Labels use a fixed 17-point font, the same size as the landmark labels.
		Font measFont = new Font("Arial", Font.PLAIN, 17);
		// result message for measurement etc.
		g2d.setFont(measFont);

		// show ceph measurements
		if (m_RenderingPanel.m_ActionController.getShowCephMeasurements())
		{
			m_RenderingPanel.m_ActionController.getCephContainer().getSelectedAnalysis();
			// Each model is drawn only if it is valid and is a distance or an angle; other types
			// are skipped.
			HashMap <Integer, CephAnalysisMeasurementModel> CephAnalysisMeasurementModels =
					m_RenderingPanel.m_ActionController.getCephAnalysisMeasurementModels();

			for (Integer key : CephAnalysisMeasurementModels.keySet()) 
			{
				CephAnalysisMeasurementModel m = CephAnalysisMeasurementModels.get(key);
				if (m.isValid() &&
						(m.getType() == CephAnalysisPerrotti.TYPE_DISTANCE || 
						m.getType() == CephAnalysisPerrotti.TYPE_ANGLE))
				{
					String text = m.getName();
					// The value is rounded to one decimal before formatting, so 12.46 becomes
					// 12.5.
					String result = CephAnalysisRowPanel.FORMAT.format(Precision.round(m.getValue(), 1));
					// Only the part between the first "(" and the first ")" is kept, so a name
					// "Angle (SNA)" is shown as "SNA".
					if (text.contains("(") && text.contains(")"))
					{
						text = text.substring(text.indexOf("(") + 1, text.indexOf(")"));
					}

					// When the formatted value is empty, the label shows the name alone.
					if (!result.isEmpty()) {
						text += ": " + result;
					}
					Point3d center = m.getTextPosition();
					Point2d p2d = new Point2d();
					// Positions the label at the model's text position, projected to panel pixels.
					get3DPointTo2DPoint(center, p2d);	

					Color color = CephAnalysis.COLOR_GREEN;
					if (m.getType() == CephAnalysis.TYPE_ANGLE) {
						color = CephAnalysis.COLOR_RED;
					}
					// draw black shadow.
					if (m.getType() == CephAnalysis.TYPE_ANGLE) {
						// shadow.
						g2d.setColor(Color.BLACK);
						g2d.drawString("  " + text + " °", (int) (p2d.x + 1),
								(int) (p2d.y + 1));
						// main text.
						g2d.setColor(color);
						g2d.drawString("  " + text + " °", (int) (p2d.x),
								(int) (p2d.y));
					} else { // distance between two points:
						// shadow.

						g2d.setColor(Color.BLACK);
						g2d.drawString("  " + text + " mm", (int) (p2d.x + 1),
								(int) (p2d.y + 1));
						// main text.
						g2d.setColor(color);
						g2d.drawString("  " + text + " mm", (int) (p2d.x),
								(int) (p2d.y));
					}
				}
			} // for
		}		
	}
	
	//-------------------------------------------------------------------------------
	// overlay of the ROI used for cleaning the jaw segmentation.
	//-------------------------------------------------------------------------------
	private void paintJawSegmentationCleaningOverlay(Graphics2D g2d) {
		// The overlay is recreated whenever the panel size changes, which discards every stroke
		// painted into it so far.
		if (m_PaintBrushOverlayImage == null 
				|| m_PaintBrushOverlayImage.getHeight() != getHeight()
				|| m_PaintBrushOverlayImage.getWidth() != getWidth()) {
			m_PaintBrushOverlayImage = 
					new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_4BYTE_ABGR); 		
		}		
						
		// Free-form ROI mode: the polygon drawn by the user is shown as a translucent fill with an
		// opaque outline.
		if (m_RenderingPanel.getSegmentationROIType() == RxCanvas3D.ROIType.GENERAL_PATH) {
			
			
			Composite oldComposite = g2d.getComposite();
			// SRC with alpha 0.35 writes the red at 35 percent opacity; the old composite is
			// restored before the outline so the outline is opaque.
			Composite c = AlphaComposite.getInstance (AlphaComposite.SRC, 0.35f );
			g2d.setComposite(c);				
			g2d.setColor(Color.RED);				
			g2d.fill(m_ROI);
			g2d.setComposite(oldComposite);
			g2d.setColor(Color.RED);
			g2d.draw(m_ROI);
			
			// An offset of 1 gives 3 by 3 pixel white boxes with a gray border at each clicked
			// vertex.
			int offset = 1;
			// Iteration holds the list's monitor, so other code that synchronizes on the same list
			// cannot change it during the loop.
			synchronized(m_GP_ROI_Points)
			{
			for (Point p : m_GP_ROI_Points) {
				Rectangle2D box = new Rectangle2D.Double();
				box.setRect(p.getX() - offset, p.getY() - offset, offset * 2 + 1, offset * 2 + 1);
				g2d.setColor(Color.WHITE);
				g2d.fill(box);
				g2d.setColor(Color.GRAY);
				g2d.draw(box);
			}
			}

			// Once the polyline is finished, painting triggers the jaw cleaning and then clears
			// the ROI; the early return skips the paintbrush branch for this paint.
			if (m_GP_ROI_finished) {
				m_RenderingPanel.cleanSegmentedJaw();
				clearROI();
				return;
			}

		}
		
		// Paintbrush mode: while dragging, each brush stamp is stored and painted permanently into
		// the overlay image; otherwise only the brush outline is drawn as a cursor.
		if (m_RenderingPanel.getSegmentationROIType() == RxCanvas3D.ROIType.TRIM_PAINTBRUSH) {
			Color overlayColor = Color.RED;
			
			if (m_DraggedAndPaint) {
				Ellipse2D.Double ROIEllipse = new Ellipse2D.Double(m_PBPoint.x, m_PBPoint.y, m_PBSize, m_PBSize);
				synchronized(m_PBPoints) {
					// m_PBPoint is the ellipse's top-left corner, so the stored center adds half
					// the brush size: point (100, 60) with size 40 gives center (120, 80).
					m_PBPoints.add(new Point2d(m_PBPoint.x + m_PBSize / 2, m_PBPoint.y + m_PBSize / 2));
				}
				// Stamps go into the overlay image, not onto g2d, so they persist over later
				// paints until the image is recreated.
				Graphics2D g2d_pb = m_PaintBrushOverlayImage.createGraphics();
				Composite c = AlphaComposite.getInstance (AlphaComposite.SRC, 0.35f );
				g2d_pb.setComposite(c);				
				g2d_pb.setColor(overlayColor);
				g2d_pb.fill(ROIEllipse);				
				g2d_pb.draw(ROIEllipse);
			} else {
				g2d.setColor(overlayColor);
				Ellipse2D.Double ROIEllipse = new Ellipse2D.Double(m_PBPoint.x, m_PBPoint.y, m_PBSize, m_PBSize);
				g2d.draw(ROIEllipse);
			}
			// draw as overlay
			if (m_PaintBrushOverlayImage != null) {
				// The overlay is drawn after the cursor outline and covers the whole panel from
				// its top-left corner.
				g2d.drawImage(m_PaintBrushOverlayImage, 0,0, m_PaintBrushOverlayImage.getWidth(), m_PaintBrushOverlayImage.getHeight(), this);
			}
		}
	}
	
	//-------------------------------------------------------------------------------
	// paint projected anatomical landmarks.
	//-------------------------------------------------------------------------------
	private void paintProjectedAnatomicalLandmarks(Graphics2D g2d, ArrayList<AnatomicLandmark> landmarks, boolean drawPoints) {
		// draw messages
		Font measFont = new Font("Arial", Font.PLAIN, 17);
		// Landmarks whose point is null are skipped; all others get an optional dot and a shadowed
		// label.
		g2d.setFont(measFont);
		CephContainer container = m_RenderingPanel.getCephContainer();

		for (AnatomicLandmark landmark : landmarks) {
			
			if (landmark.getPoint() == null) {
				continue;
			}

			g2d.setColor(landmark.getColor());
			
			Point3d point = null;
			
			// Three coordinate sources: orientation_ when it is set and either segments or the
			// rotation tool are active, the container's transformed coordinates in segment mode,
			// and the raw landmark point for normal volume rendering.
			if (orientation_ != null && (m_UseCBoneSegments || rotationTool_ != null)) {
				point = landmark.getPoint();
				orientation_.transform(point);

			} else {
				if (m_UseCBoneSegments) {
					// The head-orientation flag comes from the container, so segment-mode
					// landmarks follow the same orientation as the displayed segments.
					point = container.getTransformedCoordinatesOfAnatomicLandmark(landmark, container.getIncludeHeadOrientation(), false); 
				} else { // normal volume rendering:
					point = landmark.getPoint(); 
				}
			}

			Point2d p2d = new Point2d();
			get3DPointTo2DPoint(point, p2d);

			String text = landmark.getName();
			// Label text follows the same rule as the measurement labels: the name is reduced to
			// its bracketed part and the measurement result is appended when not empty.
			String result = landmark.getCAnnotation().getMeasurementResult();
			if (text.contains("(") && text.contains(")")) {
				text = text.substring(text.indexOf("(") + 1, text.indexOf(")"));
			}

			if (!result.isEmpty()) {
				text += ": " + result;
			}
			
			// The dot is a 10-pixel circle centered on the projected point, filled in the landmark
			// color and outlined in black.
			if (drawPoints) {
				// draw
				g2d.fill(new Ellipse2D.Double(p2d.x - 5, p2d.y - 5, 10, 10));
				g2d.setColor(Color.BLACK);
				g2d.draw(new Ellipse2D.Double(p2d.x - 5, p2d.y - 5, 10, 10));
			}

			// draw black shadow.
			g2d.setColor(Color.BLACK);
			// Shadow one pixel down and right, then the colored text on top; the two leading
			// spaces move the label clear of the dot.
			g2d.drawString("  " + text, (int) (p2d.x + 1), (int) (p2d.y + 1));
			// main text
			g2d.setColor(landmark.getColor());
			g2d.drawString("  " + text, (int) (p2d.x), (int) (p2d.y));
		}
	}

	/**
	 * Retrieve 2D screen coordinates from 3D coordinates
	 * in the sub-pixel form as it will be rendered by Java3D.
	 *
	 * @param p 3D point
	 * @param point2d receives the 2D coordinates
	 * @return 2D coordinates in JPanel coordinate system 
	 */
	public Point2d get3DPointTo2DPoint(Point3d p, Point2d point2d) {
		// axes are reordered from the data coordinate system to the Java3D one
		Point3d p3d = new Point3d(p.y, p.z, p.x);
		// Data (x, y, z) becomes Java3D (y, z, x), so (1, 2, 3) is projected as (2, 3, 1); the
		// virtual-world-to-image-plate transform is then applied and the image-plate point is
		// converted to sub-pixel panel coordinates.
		Transform3D tempTfx = new Transform3D();
		m_CubeRenderer.canvas.getVworldToImagePlate(tempTfx);
		tempTfx.transform(p3d);
		m_CubeRenderer.canvas.getPixelLocationFromImagePlate(p3d, point2d);

		// Returns the same Point2d that was passed in, now filled.
		return point2d;
	}

	//-------------------------------------------------------------------------------
	// grid paint: drawGrid(Graphics2D g2d).
	//-------------------------------------------------------------------------------
	private boolean drawGrid(Graphics2D g2d) {

		// Draws a millimeter grid centered on the panel: red axes through the center, dashed minor
		// lines and solid labeled major lines.
		g2d.setColor(Color.RED);
		
		Font measFont = new Font("Arial", Font.PLAIN, 15);
		// result message for measurement etc.
		g2d.setFont(measFont);
		Stroke oldStroke = g2d.getStroke();
		
		// The grid spans the panel's size, while the millimeter scale comes from trueWidth, the
		// rendered picture width.
		int w = this.getWidth();
		int h = this.getHeight();
		
		int xPos = w / 2;
		int yPos = h / 2;
		
		//  setup small lines in pixel (in relation to known image plane width
		double pixelSize = m_ImgPlaneWidth / (double) trueWidth;

		// Pixels per millimeter: image-plane width 110 mm on a 550-pixel picture gives 0.2 mm per
		// pixel and 5 pixels per mm.
		double mmUnit = 1. / pixelSize; 
		
		// Debug Axis
		g2d.drawLine(0, yPos, w, yPos);
		g2d.drawLine(xPos, 0, xPos, h);
		
		int cnt = 0;
		int minorGridSpace = 25;
		int majorGridSpace = 50;
		
		// Spacing shrinks for small image planes: width 110 keeps 25/50 mm, width 80 uses 10/20
		// mm, and width 50 uses 5/10 mm.
		if (minorGridSpace > m_ImgPlaneWidth / 4) {
			minorGridSpace = 10;
			majorGridSpace = 20;

			if (minorGridSpace > m_ImgPlaneWidth / 6) {
				minorGridSpace = 5;
				majorGridSpace = 10;
			}
		}
		
		// Each step advances one millimeter and cnt counts the millimeters, so a line appears
		// every minorGridSpace mm on both sides of the center.
		for (double x = 0; x < w /2 +1; x+=mmUnit) {

			int intValPos = (int)x + xPos;
			int intValNeg = (int)(-x)  + xPos;
			
			if (cnt % minorGridSpace  == 0) {
				g2d.setStroke(new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10.0f, new float[] {10.0f, 10.0f}, 0.0f));
				
				g2d.drawLine(intValPos, h, intValPos, 0);
				g2d.drawLine(intValNeg, h, intValNeg, 0);
				
				// Major lines are redrawn with the solid stroke over the dashed one and labeled
				// with their distance; the center line itself gets no label.
				if (cnt % majorGridSpace  == 0 && cnt != 0) {
					g2d.setStroke(oldStroke);
					g2d.drawString( "" + cnt + " mm", intValPos + 5, yPos - 5);
					g2d.drawString( "" + -cnt + " mm", intValNeg + 5, yPos - 5);

					g2d.drawLine(intValPos, h, intValPos, 0);
					g2d.drawLine(intValNeg, h, intValNeg, 0);
				}		
			}
			cnt ++;
		}
		cnt  = 0;

		// cnt counts down here, so the labels printed below the center are negative and those
		// above are positive.
		for (double y = 0; y < h / 2; y += mmUnit) {

			int intValPos = (int)y + yPos;
			int intValNeg = (int)(-y)  + yPos;
			
			if (cnt % minorGridSpace  == 0) {
				g2d.setStroke(new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10.0f, new float[] {10.0f, 10.0f}, 0.0f));
				g2d.drawLine(0, intValPos, w, intValPos);
				g2d.drawLine(0, intValNeg, w, intValNeg);

				if (cnt % majorGridSpace  == 0 && cnt != 0) {
					g2d.setStroke(oldStroke);
					g2d.drawString( "" + cnt + " mm", xPos + 5, intValPos - 5);
					g2d.drawString( "" + -cnt + " mm", xPos + 5, intValNeg - 5);					

					g2d.drawLine(0, intValPos, w, intValPos);
					g2d.drawLine(0, intValNeg, w, intValNeg);
				}					
			}
			cnt--;
		}

		// The caller's stroke is restored; the method always returns true.
		g2d.setStroke(oldStroke);
		return true;
	}

	/**
	 * set camera parameters.
	 * @param pan pan in degrees.
	 * @param tilt tilt in degrees
	 * @param zoom zoom Faktor 1 normal; > 1 height resolution. 
	 */
	public void setView(double pan, double tilt, double zoom) {
		
		// Background work is waited for before the camera fields change.
		waitThreadsToFinish();
		
		// The cut starts at -0.4 and is replaced when outside [-diac - 600, diac - 600]; a
		// 500-voxel volume at 0.2 mm is 100 mm wide, diac = sqrt(3 * 100 * 100) / 2 ≈ 86.6, so the
		// cut becomes ≈ -513.4.
		double cut = -0.4;
		if (m_Controller != null) {
			double diac = m_Controller.getSizeX() * m_Controller.getPixelSizeMM();
			// Half the space diagonal of a cube with edge diac.
			diac = Math.sqrt(3 * diac * diac) / 2;

			if (cut > diac - 600.0 || cut < -diac - 600.0) {
				cut = diac - 600.0;
			}
			
			// The controller receives m_Pan, m_Tilt and m_CameraRoll as they are when this line
			// runs, because the new angles are stored further down.
			m_Controller.setRendRotation(m_Pan);
			m_Controller.setRendTilt(m_Tilt);
			m_Controller.setRendRoll(m_CameraRoll);
			m_Controller.setRendCut(cut);
			// A zoom of zero or less leaves the scale and the image plane unchanged.
			if (zoom > 0) {
				m_Controller.setRendScale(zoom);
			}
		}
		
		// Angles arrive in degrees and are stored in radians; roll is always reset to zero here.
		setTilt(tilt * (Math.PI / 180));
		setRoll(0 * Math.PI / 180);
		setPan(pan * (Math.PI / 180));
		setCutterPlaneDist(cut);

		if (zoom > 0) {
			setZoom(zoom);
		}

		// Both flags are raised so the next paint both updates Java3D and traces again.
		m_NeedToUpdateJava3D = true;
		m_NeedToTrace = true;
		repaint();
	}
	
	public double getCurrentPixelSize() {
		// Millimeters per rendered pixel; a trueWidth of zero gives an infinite double rather than
		// an exception.
		return m_ImgPlaneWidth / (double) trueWidth;
	}

	//-----------------------------------------------------------------------------------
	// type of this segment change listener
	//-----------------------------------------------------------------------------------
	@Override
	public ISegmentChangeListener.SegmentListenerType getListenerType() {
		// Identifies this panel when segment changes are delivered to listeners.
		return ISegmentChangeListener.SegmentListenerType.RayTracingPanel;
	}

	//-----------------------------------------------------------------------------------
	// clamp the cut distance and apply it to the renderer
	//-----------------------------------------------------------------------------------
	public void quickSliceVolume(double move, boolean updateSlider, boolean adjusting) {
		// Clamps the requested distance into [m_MaxCut, m_MinCut].
		if (move > m_MinCut) {
			move = m_MinCut;
		}

		if (move < m_MaxCut) {
			move = m_MaxCut;
		}

		setCutterPlaneDist(move);
		m_NeedToTrace = true;

		// no fast rendering in light mode 2
		if (adjusting && m_LightMode != 2 && m_DoPreview) {
			m_FastRendering = true;
		} else {
			m_FastRendering = false;
		}
		
		if (m_UseJ3DRendering && m_J3DPanel != null) {
			// since direction in Java3d is reversed we set it negatively.
			if (m_Cutter >= -1.) {
				m_J3DPanel.setFrontClipDistance(1.);
			} else {
				m_J3DPanel.setFrontClipDistance(-m_Cutter - .1);				
			}
		}
		
		if (m_Controller != null) {
			m_Controller.setRendCut(m_Cutter);
		}

		if (updateSlider) {
			// The cast truncates toward zero, so -49.9 moves the slider to -49.
			m_RenderingPanel.setCrop3DSlider((int)m_Cutter);
		}
		
		repaint();
	}
	
	//----------------------------------------------------------------------------------
	// set camera pan and roll angles getter and setter.
	//----------------------------------------------------------------------------------
	public void setPan(double panInRads) {
		m_Pan = panInRads;
	}

	public double getPan() {
		return m_Pan;
	}
	
	//----------------------------------------------------------------------------------
	/**
	 * Setter of the camera tilt angle.
	 *
	 * @param tiltInRads
	 * @return nothing.
	 */
	//----------------------------------------------------------------------------------
	public void setTilt(double tiltInRads) {
		m_Tilt = tiltInRads;
	}

	//----------------------------------------------------------------------------------
	/**
	 * getter of the camera tilt angle in radians.
	 *
	 * @return the camera tilt angle in radians.
	 */
	//----------------------------------------------------------------------------------
	public double getTilt() {
		return m_Tilt;
	}

	//----------------------------------------------------------------------------------
	/**
	 * Setter for cameras roll angle
	 * roll should always be zero ... but maybe not.
	 *
	 * @param rollInRads
	 * @return nothing.
	 */
	//----------------------------------------------------------------------------------
	public void setRoll(double rollInRads) {
		m_CameraRoll = rollInRads;
	}

	//----------------------------------------------------------------------------------
	/**
	 * Getter for cameras roll angle.
	 *
	 * @return rollInRads
	 */
	//----------------------------------------------------------------------------------
	public double getRoll() {
		return m_CameraRoll;
	}
		
	//----------------------------------------------------------------------------------
	//Getter and setter
	//----------------------------------------------------------------------------------
	public void setCOI(Vector3d COI) {
		// Outside superimposition and segment mode, the normalized COI is scaled by
		// -m_MaxRealSize: 0.1 with a size of 200 gives -20, and getCOI turns -20 back into 0.1; in
		// the other modes the COI is reset to the world center.
		if (m_COI != null) {
			if (!m_IsSuperimpose && !m_UseCBoneSegments) {
				m_COI.x = -COI.x * m_MaxRealSize;
				m_COI.y = -COI.y * m_MaxRealSize;
				m_COI.z = -COI.z * m_MaxRealSize;
				// Keeps a copy of the new COI for later comparison.
				m_OldCOI.set(m_COI);
			} else {
				m_COI.set(m_CenterCOI);
			}
		}
	}
	
	//----------------------------------------------------------------------------------
	/**
	 * Setter of the camera center of interest in world.
	 *
	 * @param coiInWorld
	 * @return nothing.
	 */
	//----------------------------------------------------------------------------------
	public void setCOIInWorld(Point3d coiInWorld) {
		if (m_COI != null) {
			// Stores the COI relative to the volume limits: a world x of 60 with an x limit of 50
			// gives 10; getCOI_J3D adds the limit back.
			m_COI.x = coiInWorld.x - m_Data.m_XLimit;
			m_COI.y = coiInWorld.y - m_Data.m_YLimit;
			m_COI.z = coiInWorld.z - m_Data.m_ZLimit;
		}
	}

	//----------------------------------------------------------------------------------
	/**
	 * Synchoronise the camera options between 2 cameras sharing the same SCS.
	 *
	 * @param tilt
	 * @param pan
	 * @param coi
	 * @param imagePlaneWidth
	 * @return nothing.
	 */
	//----------------------------------------------------------------------------------
	public void synchoroniseCamera(double tilt, double pan, Vector3d coi, double imagePlaneWidth) {

		// Receives angles already in radians, unlike setView, which takes degrees.
		setPan(pan);
		setTilt(tilt);
		
		if (m_COI != null) {
			// The COI is shifted by the volume limits the same way as in setCOIInWorld.
			m_COI.x = coi.x - m_Data.m_XLimit;
			m_COI.y = coi.y - m_Data.m_YLimit;
			m_COI.z = coi.z - m_Data.m_ZLimit;
		}
		
		// Only the image-plane width is copied; the height keeps its previous value.
		m_ImgPlaneWidth = imagePlaneWidth;
		m_NeedToUpdateJava3D = true;
		m_NeedToTrace = true;
		
		repaint();
	}

	//----------------------------------------------------------------------------------
	/**
	 * Test if a given voxel is inside the ROI
	 *
	 * @param voxelPoint Point in the voxel coordinate system of the currently traced data.
	 * @return true if voxel lies in ROI, false otherwise or if no ROI exists
	 */
	//----------------------------------------------------------------------------------
	public boolean voxelIsInsideROI(Point3d voxelPoint) {
		
		// The voxel is converted to a Java3D point and projected to panel pixels, so the test
		// matches what the user sees on screen.
		Point3d j3dPoint = getVoxelPointAsJ3DPoint(voxelPoint);
		Point2d p2d = new Point2d();
		get3DPointTo2DPoint(j3dPoint, p2d);  

		// In free-form mode the projected point must fall inside the drawn shape.
		if (m_RenderingPanel.getSegmentationROIType().equals((RxCanvas3D.ROIType.GENERAL_PATH))) {
			if (m_ROI == null) {
				return false;
			}

			if (m_ROI.contains(p2d.x, p2d.y)) {
				return true;
			}
		}
		// In paintbrush mode the point must lie within half a brush size of some stored stamp
		// center; with integer division both 40 and 41 give a radius of 20.
		if (m_RenderingPanel.getSegmentationROIType().equals((RxCanvas3D.ROIType.TRIM_PAINTBRUSH))) {
			if (m_PBPoints  == null || m_PBPoints.size() == 0) {
				return false;
			}

			for (int i = 0; i < m_PBPoints.size(); i ++) {
				if (p2d.distance(m_PBPoints.get(i)) < m_PBSize / 2) {
					return true;
				}
			}
			
		}

		return false;
	}
	
	//----------------------------------------------------------------------------------
	/**
	 * repaint in order to paint overlay debug again.
	 *
	 * @return nothing.
	 */
	//----------------------------------------------------------------------------------
	public void paintDebugOverlay() {
		// Only requests a repaint; the overlays are drawn when painting.
		repaint();
	}

	//----------------------------------------------------------------------------------
	/**
	 * Getter of the scaled up camera center of interest, 
	 * needed for rotate and zoom.
	 *
	 * @return COI from world center.
	 */
	//----------------------------------------------------------------------------------
	public Vector3d getCOI() {
		// Inverse of setCOI: divides by -m_MaxRealSize to return the normalized COI.
		return new Vector3d(-m_COI.x/m_MaxRealSize, -m_COI.y/m_MaxRealSize, -m_COI.z/m_MaxRealSize);
	}

	//----------------------------------------------------------------------------------
	/**
	 * Getter of the camera center of interest in mm of the currenly rendered data.
	 *
	 * @return COI from world center in mm.
	 */
	//----------------------------------------------------------------------------------
	public Vector3d getCOI_J3D() {
		// Inverse of setCOIInWorld: adds the volume limits back to the stored COI.
		return new Vector3d(m_COI.x + m_Data.m_XLimit, m_COI.y +  m_Data.m_YLimit, m_COI.z + m_Data.m_ZLimit);
	}
	
	//----------------------------------------------------------------------------------
	// set image plane size in real world mm.
	//----------------------------------------------------------------------------------
	public void setZoom(double zoom) {
		// Width and height both scale with the dataset size: zoom 1 with m_MaxRealSize 100 gives a
		// 175 mm image plane.
		m_ImgPlaneWidth = zoom * m_MaxRealSize * 1.75;
		m_ImgPlaneHeight = zoom * m_MaxRealSize * 1.75;
	}
	
	public double getZoom() {
		// Inverse of setZoom, read from the width only: a 350 mm plane on a 100 mm dataset is zoom
		// 2.
		return m_ImgPlaneWidth / (m_MaxRealSize * 1.75);
	}
	
	public void setImagePlaneWidth(double value) {
		// Sets the width alone, without the height, unlike setZoom.
		m_ImgPlaneWidth = value;
	}
	
	public double getImagePlaneWidth() {
		return m_ImgPlaneWidth;
	}
}
