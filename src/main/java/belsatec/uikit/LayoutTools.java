/*
 * Static helpers that pin Swing and AWT component sizes and compute simple layout geometry. The
 * makeSameSize family first scans a component array through getMaxDimension for the largest
 * preferred width and height. It then writes that value into the chosen axis of each component's
 * preferred, minimum, maximum and current size, so layout managers cannot stretch or shrink the
 * components apart. setComponentSize and setComponentWidth pin a single component the same way but
 * skip the writes when nothing would change. calcImageRect and createHorizontalSpacer are
 * independent geometry helpers; no method keeps state, and null array entries are ignored.
 */
package belsatec.uikit;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.Box;
import javax.swing.JComponent;

import cyrerex.LAFConstants;

public class LayoutTools {
	/**
	 * Selectors for makeSameSize, compared by equality: only these exact values change an axis,
	 * and any other value just pins each component at its own preferred size.
	 */
	public static final short LWIDTH = 1;
	public static final short LHEIGHT = 2;
	public static final short LBOTH = 4;
	
	private LayoutTools() {
		;
	}

	public static void makeSameHeight(JComponent... cs) {
		makeSameSize(cs, LHEIGHT);
	}
	
	public static void makeSameWidth(JComponent... cs) {
		makeSameSize(cs, LWIDTH);
	}

	/**
	 * Example with LWIDTH: preferred sizes 80x20 and 120x30 become 120x20 and 120x30, since only
	 * the width is taken from the maximum. The object returned by getPreferredSize is adjusted and
	 * then written to all four size properties.
	 */
	public static void makeSameSize(JComponent[] cs, short adjust) {
		Dimension dmax = getMaxDimension(cs);

		Dimension dim = new Dimension();
		for(int n = 0; n < cs.length; n++) {
			if(cs[n] != null) {
				dim = cs[n].getPreferredSize();

				if(adjust == LWIDTH || adjust == LBOTH) {
					dim.width = dmax.width;
				}
				if(adjust == LHEIGHT || adjust == LBOTH) {
					dim.height = dmax.height;
				}
				cs[n].setPreferredSize(dim);	
				cs[n].setMinimumSize(dim);	
				cs[n].setMaximumSize(dim);	
				cs[n].setSize(dim);	
			}
		}
	}

	public static void makeSameSize(JComponent[] cs, short adjust, int maxWidth, int maxHeight) {
		Dimension dmax = getMaxDimension(cs);
		// A cap applies only when it is positive. With a widest preferred width of 150 and
		// maxWidth 120, every adjusted width becomes 120, while a maxWidth of 0 leaves it at 150.
		if(maxWidth > 0 && dmax.width > maxWidth) {
			dmax.width = maxWidth;
		}
		if(maxHeight > 0 && dmax.height > maxHeight) {
			dmax.height = maxHeight;
		}

		Dimension dim = new Dimension();
		for(int n = 0; n < cs.length; n++) {
			if(cs[n] != null) {
				dim = cs[n].getPreferredSize();

				if(adjust == LWIDTH || adjust == LBOTH) {
					dim.width = dmax.width;
				}
				if(adjust == LHEIGHT || adjust == LBOTH) {
					dim.height = dmax.height;
				}
				cs[n].setPreferredSize(dim);	
				cs[n].setMinimumSize(dim);	
				cs[n].setMaximumSize(dim);	
				cs[n].setSize(dim);	
			}
		}
	}
	
	public static void checkMinWidth(JComponent[] cs) {
		Dimension dim = new Dimension();
		for(int n = 0; n < cs.length; n++) {
			if(cs[n] != null) {
				dim = cs[n].getPreferredSize();
				// Every non-null component gets the dialog background colour, whatever its width.
				cs[n].setBackground(LAFConstants.DIALOG_BOT);

				// Narrower components are pinned at width 74 and keep their preferred height;
				// wider ones keep all their sizes unchanged.
				if(dim.width < 74) {
					Dimension d = new Dimension(74, dim.height);
					cs[n].setPreferredSize(d);	
					cs[n].setMinimumSize(d);	
					cs[n].setMaximumSize(d);	
					cs[n].setSize(d);	
				}
			}
		}
	}
	
	private static Dimension getMaxDimension(JComponent[] cs) {
		// Get max width and height
		Dimension dim = new Dimension();
		// Starts at 0x0, so an empty or all-null array yields 0x0. Each axis is maximised on its
		// own, so the result may match no single component, e.g. 120x20 and 80x30 give 120x30.
		Dimension dmax = new Dimension(0,0); 
		for(int n = 0; n < cs.length; n++) {
			if(cs[n] != null) {
				dim = cs[n].getPreferredSize();
				dmax.width = Math.max(dim.width, dmax.width);
				dmax.height = Math.max(dim.height, dmax.height);
			}
		}
		return dmax;
	}
	
	/**
	 * Sets the size of component. 
	 * 
	 * The component is only modified if any of its current, minimum, maximum or
	 * preferred sizes differs from the supplied width and height.
	 */
	public static void setComponentSize(Component comp, int width, int height) {
		if(comp != null) {
			Dimension minSize = comp.getMinimumSize();
			Dimension maxSize = comp.getMaximumSize();
			Dimension prefSize = comp.getPreferredSize();
			Dimension size = comp.getSize();
	
			// A mismatch in any one of the eight values rewrites all four sizes to width x height.
			if(
				   size.width != width
				|| size.height != height
				|| minSize.width != width
				|| minSize.height != height
				|| maxSize.width != width
				|| maxSize.height != height
				|| prefSize.width != width
				|| prefSize.height != height
			) {
				comp.setMinimumSize(new Dimension(width, height));	
				comp.setMaximumSize(new Dimension(width, height));	
				comp.setPreferredSize(new Dimension(width, height));	
				comp.setSize(new Dimension(width, height));	
			}
		}
		
	}

	/**
	 * Sets the width of component. 
	 * 
	 * The component is only modified if any of its current, minimum, maximum or
	 * preferred widths differs from the supplied width. The current height is kept
	 * unless it lies outside the minimum/maximum range, then the preferred height is used.
	 */
	public static void setComponentWidth(Component comp, int width) {
		if(comp != null) {
			Dimension minSize = comp.getMinimumSize();
			Dimension maxSize = comp.getMaximumSize();
			Dimension prefSize = comp.getPreferredSize();
			Dimension size = comp.getSize();
			// Example: a current height of 50 with a minimum of 20 and a maximum of 40 is out of
			// range, so the preferred height is used; a current height of 30 would be kept.
			int height = (int )size.getHeight();
			if(height < minSize.getHeight() || height > maxSize.getHeight()) {
				height = (int )prefSize.getHeight();
			}
			
			// Only widths are compared, so a height change alone never triggers an update.
			if(
				   size.width != width
				|| minSize.width != width
				|| maxSize.width != width
				|| prefSize.width != width
			) {
				comp.setMinimumSize(new Dimension(width, height));	
				comp.setMaximumSize(new Dimension(width, height));	
				comp.setPreferredSize(new Dimension(width, height));	
				comp.setSize(new Dimension(width, height));	
			}
		}
	}
	
	// Calculate rect. containing the image
	public static void calcImageRect(int componentWidth, int componentHeight, int imageWidth, int imageHeight, Rectangle imageRect) {
		// Scales the image to fit but never enlarges it. For a 200x100 component and a 400x100
		// image the scales are 0.5 and 1.0, so the image shrinks to 200x50.
		double dScaleX = (double)componentWidth / (double)imageWidth;
		double dScaleY = (double)componentHeight / (double)imageHeight;
		double dScale = Math.min(dScaleX, dScaleY);
		if(dScale < 1.0f) {
			imageWidth = (int)(imageWidth * dScale);
			imageHeight = (int)(imageHeight * dScale);
		}
		
		// Centres the image in the component and writes the result into the caller's imageRect
		// rather than returning it; the example above gives deltaY 25 and a rect of (0, 25, 200,
		// 50).
		imageRect.x = 0;
		imageRect.y = 0; 
		int deltaX = (componentWidth - imageWidth) / 2;
		if(deltaX > 0) { 
			imageRect.x += deltaX;
		}
		int deltaY = (componentHeight - imageHeight) / 2;
		if(deltaY > 0) {
			imageRect.y += deltaY;
		}
		imageRect.width = imageWidth;
		imageRect.height = imageHeight;
	}
	
	/**
	 * With a minimum of 0x0 and a preferred and maximum size of width x 1, a box layout can
	 * squeeze the spacer to nothing but never widen it beyond width.
	 */
	public static JComponent createHorizontalSpacer(int width) {
		return new Box.Filler(new Dimension(0, 0), 
			     new Dimension(width, 1),
			     new Dimension(width, 1));
	}

}
