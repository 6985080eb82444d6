/*
 * Paints a scroll bar arrow button as a rounded end cap with a small translucent triangle in place
 * of the Metal look. The constructor makes every button-model change repaint the enclosing
 * JScrollBar as well. paint reads that scroll bar's orientation and its "Romexis.ScrollBarBlack"
 * client property to choose the fill and the arrow colours.
 */
package cyrerex;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Container;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Stroke;

import javax.swing.ButtonModel;
import javax.swing.JScrollBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.metal.MetalScrollButton;

import ralradex.tools.RxLogWriter;

public class RomexisScrollButton extends MetalScrollButton {
	@SuppressWarnings("unused")
	private static final int m_CornerSize = 2;
	
	private static ImageSet m_ScrollBarUp = new ImageSet("scrollbar_up", ".gif");
	private static ImageSet m_ScrollBarDown = new ImageSet("scrollbar_down", ".gif");
	private static ImageSet m_ScrollBarLeft = new ImageSet("scrollbar_left", ".gif");
	private static ImageSet m_ScrollBarRight = new ImageSet("scrollbar_right", ".gif");
	
	
	
	public RomexisScrollButton(int direction, int width, boolean freeStanding) {
		super(direction,width,freeStanding);
		// Any model change (pressed, armed, rollover) also repaints the parent scroll bar, so the
		// track and the button stay in step visually.
		ButtonModel bm = getModel();
		bm.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent se) {
				Container c = getParent();
				if (c != null && c instanceof JScrollBar) {
					c.repaint(); //also repaint the ScrollBar!
				}
			}
		});
		setOpaque(false);
	}
	

	@Override
	public void paint(Graphics g) {
		ButtonModel bm = getModel();
		int dir = getDirection();
		
		ImageSet set = null;
		int w = getWidth();
		int h = getHeight();
		
		
		//nothing to paint on a button that has (almost) no size
		if (w <= 2 && h <= 2) {
			RxLogWriter.LOG.debug("W:" + w + ":H:" + h);
			return;
		}
		
		
		Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		
		
		int [] xpoints = new int[4];
		int [] ypoints = new int[4];
		
		// Arrow vertices sit around the centre, with yoff one pixel below it. For NORTH on a 15x15
		// button, xoff=7 and yoff=8 give (8,6), (12,11), (4,11). The fourth point is never drawn
		// because the polygon uses only three. xp and yp hold the nudge applied later.
		int xoff = w / 2;
		int yoff = (h / 2) + 1;
		int xp = 0; int yp = 0;
		switch(dir) {
			case NORTH:
				xpoints[0] = xoff + 1; ypoints[0] = yoff-2;
				xpoints[1] = xoff + 5; ypoints[1] = yoff +3;
				xpoints[2] = xoff - 3; ypoints[2] = yoff + 3;
				xpoints[3] = xoff + 1; ypoints[3] = yoff - 3;
				yp = 1;
				break;
			case EAST:
				xpoints[0] = xoff - 1; ypoints[0] = yoff-4;
				xpoints[1] = xoff + 4; ypoints[1] = yoff;
				xpoints[2] = xoff - 1; ypoints[2] = yoff + 4;
				xpoints[3] = xoff - 1; ypoints[3] = yoff - 3;
				xp = 1;
				break;
			case SOUTH:
				xpoints[0] = xoff + 1; ypoints[0] = yoff+3;
				xpoints[1] = xoff + 5; ypoints[1] = yoff -2;
				xpoints[2] = xoff - 3; ypoints[2] = yoff - 2;
				xpoints[3] = xoff + 1; ypoints[3] = yoff + 4;
				yp = 1;
				break;
			case WEST:
				xpoints[0] = xoff - 2; ypoints[0] = yoff;
				xpoints[1] = xoff + 3; ypoints[1] = yoff - 4;
				xpoints[2] = xoff + 3; ypoints[2] = yoff + 4;
				xpoints[3] = xoff - 2; ypoints[3] = yoff;
				xp = 1;
				break;
		}
		
		// Without a JScrollBar parent, the button is painted as vertical and light.
		boolean vert = true; //default is vertical
		Container c = getParent();
		boolean isblack = false;
		if (c != null && c instanceof JScrollBar) {
			JScrollBar sb = (JScrollBar)c;
			vert = (sb.getOrientation() == JScrollBar.VERTICAL);
			Object o = ((JScrollBar) c).getClientProperty("Romexis.ScrollBarBlack");
			// The value is compared by identity with Boolean.TRUE, so only that instance (as
			// produced by autoboxing or Boolean.valueOf) selects the dark style.
			isblack = o != null && o == Boolean.TRUE;
		}
		
		GradientPaint gp = null;
		// The gradient runs across the bar's thickness: left to right for a vertical bar, top to
		// bottom for a horizontal one.
		if (vert)
	  		gp = new GradientPaint(0,0,RomexisScrollBarUI.m_TrackFade1,w,0,RomexisScrollBarUI.m_TrackFade2);
	  	else
	  		gp = new GradientPaint(0,0,RomexisScrollBarUI.m_TrackFade1,0,h,RomexisScrollBarUI.m_TrackFade2);
		
		Composite saveComposite = g2.getComposite();
		Stroke save = g2.getStroke();
		
		if (isblack)
			g2.setColor(LAFConstants.GREY6);
		else
			g2.setPaint(gp);
		
		// Each rectangle is twice the button's length and shifted so that half of it falls outside
		// the button, leaving only the outer corners rounded. NORTH keeps its top corners, SOUTH
		// (starting at -h) its bottom ones, EAST (starting at -w) its right ones, and WEST its
		// left ones.
		switch(dir) {
			case NORTH:
				g2.fillRoundRect(0, 0, w, h*2, 12, 12);
				break;
			case EAST:
				g2.fillRoundRect(-w, 0, w*2, h, 12, 12);
				break;
			case SOUTH:
				g2.fillRoundRect(0, -h, w, h*2, 12, 12);
				break;
			case WEST:
				g2.fillRoundRect(0, 0, w*2, h, 12, 12);
				break;
		}
		
		g2.setColor(Color.BLACK);
		// The arrow is filled at half opacity, whatever colour is chosen below.
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
		
		Polygon arrow = new Polygon(xpoints, ypoints,3);
		
		
		if (isblack) {
			if (bm.isPressed())
				g2.setColor(Color.WHITE);
			else
				g2.setColor(LAFConstants.WHITE30);
		}
		else {
			if (bm.isPressed())
				g2.setColor(Color.BLACK);
			else
				g2.setColor(LAFConstants.GREY7);
		}

		// Moves the arrow one pixel up for vertical directions or left for horizontal ones. In the
		// NORTH example the points become (8,5), (12,10), (4,10).
		ypoints[0] -= yp;
		ypoints[1] -= yp;
		ypoints[2] -= yp;
		ypoints[3] -= yp;
		
		xpoints[0] -= xp;
		xpoints[1] -= xp;
		xpoints[2] -= xp;
		xpoints[3] -= xp;
		
		arrow = new Polygon(xpoints, ypoints,3);
		
		g2.fill(arrow);
	}
}
