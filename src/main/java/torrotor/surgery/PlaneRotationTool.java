/*
 * Holds three 2D control points on which a user hovers, presses and drags, and keeps the last drag
 * step as dX and dY for the caller to read. handleMouseMoved picks the hovered point,
 * handleMousePressed anchors a drag only on that point, and handleMouseDragged records each move
 * since the previous event. The dir value limits which of points 1 and 2 can be picked and drawn.
 */
package torrotor.surgery;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;

import javax.vecmath.Point2d;

public class PlaneRotationTool {
	/**
	 * The last drag step only, not a running total; it is overwritten by each drag and zeroed by
	 * resetRotationTool.
	 */
	private double 	dX = 0.0;
	private double 	dY = 0.0;
	
	/**
	 * -1 means no drag anchor, so drags after a release or a press away from a point are ignored.
	 */
	private int 	prevX_ = -1;
	private int 	prevY_ = -1;
	
	/**
	 * Colour i belongs to control point i.
	 */
	public static Color ControlColors[] = {Color.RED, Color.GREEN, Color.BLUE};
	
	private boolean isSelected_ = false;
	private int 	selectedControlPoint_ = -1;
	private Point2d controlPoints_[];
	
	public void updateControlPoints(Point2d controlPoints[]) {
		 controlPoints_ = controlPoints;
	}
	
	public Point2d[] getControlPoints() {
		return controlPoints_;
	}
	
	public int getSelectedControlPoint() {
		return selectedControlPoint_;
	}
	
	public void setSelected(boolean value) {
		isSelected_ = value;
	}
	
	public boolean isSelected() {
		return 	isSelected_;
	}
	
	/**
	 * Anchors only if handleMouseMoved already found a point under the cursor.
	 */
	public void handleMousePressed(MouseEvent me) {
		if(isSelected_) {
			Point p = me.getPoint();
			if(p != null && selectedControlPoint_ != -1) {
				prevX_ = (int)p.getX(); 
				prevY_ = (int) p.getY();
			}
		}
	}
	
	public void handleMouseReleased() {
		prevX_ = -1;
		prevY_ = -1;
	}
	
	public void handleMouseDragged(MouseEvent me) {
		Point p = me.getPoint();
		boolean slower = me.isAltDown();
		if(p == null)
			return;
	
		if(selectedControlPoint_ != -1 && prevX_ != -1 && prevY_ != -1) {
			double dx = p.getX() - prevX_;
			double dy = p.getY() - prevY_;
		
			// Alt scales the step to a fifth: a 10-pixel move is recorded as 2.0.
			if(slower) {
				dx *= 0.2;
				dy *= 0.2;
			}
			
			dX = dx;
			dY = dy;
		
			prevX_ = (int)p.getX(); 
			prevY_ = (int) p.getY();
		}
	}
	
	/**
	 * Hit test: a 15-pixel square (±7.5) around each point. When squares overlap, the highest
	 * index wins.
	 */
	public int handleMouseMoved(MouseEvent me,int dir) {
		selectedControlPoint_ = -1;
		if(!isSelected_)
			return -1;
		
		if(controlPoints_ != null) {
			for(int i=0;i<controlPoints_.length;i++) {
				if(me.getX() >= controlPoints_[i].x - 7.5 && me.getX() <= controlPoints_[i].x + 7.5 &&
					me.getY() >= controlPoints_[i].y - 7.5 && me.getY() <= controlPoints_[i].y + 7.5)
					selectedControlPoint_ = i;
			}
		}
		
		// For LEFT only point 2 is excluded, and for RIGHT only point 1, which matches the pair
		// drawn for each direction.
		if((dir== SplintEditCanvas3D.LEFT) && (selectedControlPoint_==2))selectedControlPoint_=-1;
		if((dir== SplintEditCanvas3D.RIGHT) && (selectedControlPoint_==1))selectedControlPoint_=-1;
		
		return selectedControlPoint_;
	}
	
	public double get_dX() {
		return dX;
	}
	
	public double get_dY() {
		return dY;
	}
	
	public void resetRotationTool() {
		dX = 0;
		dY = 0;
	}
	
	/**
	 * It draws nothing until selected, and then expects controlPoints_ to hold at least three
	 * points.
	 */
	public void drawRotationTool(Graphics2D g2d, Color lineColor, int dir, Dimension dim) {
		if(isSelected_) {
			Point2d controls[] = new Point2d[2];
			Color colors[] = new Color[2];
			
			if(dir == SplintEditCanvas3D.LEFT) {
				controls[0] = controlPoints_[0];
				controls[1] = controlPoints_[1];
				
				colors[0] = ControlColors[0];
				colors[1] = ControlColors[1];
			} else {
				controls[0] = controlPoints_[0];
				controls[1] = controlPoints_[2];
				
				colors[0] = ControlColors[0];
				colors[1] = ControlColors[2];
			}
			
			drawControls(g2d, controls, colors, lineColor, dir);
		}
	}
	
	/**
	 * Each control is a white disc of radius 10 with a coloured outline, joined to the other by a
	 * line in lineColor.
	 */
	private void drawControls(Graphics2D g2d, Point2d controls[], Color colors[], Color lineColor, int dir) {
		Stroke old_stroke = g2d.getStroke();

		g2d.setStroke(new BasicStroke(2.0F));
		Color color = lineColor;
		g2d.setPaint(color);
			
		g2d.setColor(lineColor);
		g2d.draw(new Line2D.Double(controls[0].x, controls[0].y, controls[1].x, controls[1].y));
		
		g2d.setColor(Color.WHITE);
		g2d.fill(new Ellipse2D.Double(controls[0].x-10.0, controls[0].y-10.0, 20.0, 20.0));
		g2d.fill(new Ellipse2D.Double(controls[1].x-10.0, controls[1].y-10.0, 20.0, 20.0));
		
		g2d.setColor(colors[0]);
		g2d.draw(new Ellipse2D.Double(controls[0].x-10.0, controls[0].y-10.0, 20.0, 20.0));
		
		g2d.setColor(colors[1]);
		g2d.draw(new Ellipse2D.Double(controls[1].x-10.0, controls[1].y-10.0, 20.0, 20.0));
		
		// map the selected control point index onto the two drawn controls
		int selectedControlPoint=selectedControlPoint_;
		// For RIGHT, point 2 is drawn in slot 1 and point 1 is not shown; for LEFT, point 2 is not
		// shown, and point 0 always stays in slot 0.
		if((dir== SplintEditCanvas3D.RIGHT) && (selectedControlPoint_==2))selectedControlPoint=1;
		if((dir== SplintEditCanvas3D.RIGHT) && (selectedControlPoint_==1))selectedControlPoint=-1;
		if((dir== SplintEditCanvas3D.LEFT) && (selectedControlPoint_==2))selectedControlPoint=-1;
		if(selectedControlPoint != -1) {
			g2d.setColor(colors[selectedControlPoint]);
			g2d.fill(new Ellipse2D.Double(controls[selectedControlPoint].x-10.0, controls[selectedControlPoint].y-10.0, 20.0, 20.0));
		}

		g2d.setStroke(old_stroke);
	}
}
