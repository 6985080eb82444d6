/*
 * A stroke that lays a text along a path: stroking a shape with it gives the outlines of the
 * text's glyphs, each placed at its position along the path and turned to follow it.
 */
package sellemex.tools;

import java.awt.Font;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;

/**
 * Builds the outlines of a text laid along another shape's path. createStrokedShape flattens the
 * path into straight segments and walks them, keeping the distance to where the next glyph starts
 * and placing each glyph outline turned to its segment's direction. pathLength measures the same
 * flattened path so stretch mode can scale the glyph advances.
 */
public class TextStroke implements Stroke {

	private final String m_Text;
	private final Font m_Font;
	private final boolean m_StretchToFit;
	private final boolean m_Repeat;

	/**
	 * @param stretchToFit spread the text over the whole path
	 * @param repeat repeat the text until the path ends
	 */
	public TextStroke(String text, Font font, boolean stretchToFit, boolean repeat) {
		m_Text = text;
		m_Font = font;
		m_StretchToFit = stretchToFit;
		m_Repeat = repeat;
	}

	@Override
	public Shape createStrokedShape(Shape shape) {
		FontRenderContext frc = new FontRenderContext(null, true, true);
		GlyphVector gv = m_Font.createGlyphVector(frc, m_Text);
		GeneralPath result = new GeneralPath();
		int glyphs = gv.getNumGlyphs();
		if (glyphs == 0)
			return result;
		double textWidth = gv.getLogicalBounds().getWidth();
		// With stretching, a path 200 long and a text 100 wide give a factor of 2, so each advance
		// doubles and the text spans the path; the glyphs themselves keep their size.
		double factor = m_StretchToFit ? pathLength(shape) / textWidth : 1.0;
		double[] pts = new double[6];
		// next is the distance from the current segment's start point to where the next glyph
		// goes.
		double moveX = 0, moveY = 0, lastX = 0, lastY = 0, next = 0;
		int current = 0;
		// A flatness of 1 turns curves into line segments, so distance along each segment is
		// linear.
		PathIterator it = new FlatteningPathIterator(shape.getPathIterator(null), 1);
		while (current < glyphs && !it.isDone()) {
			int type = it.currentSegment(pts);
			if (type == PathIterator.SEG_MOVETO) {
				moveX = lastX = pts[0];
				moveY = lastY = pts[1];
				next = 0;
			} else {
				// A closing segment runs back to the start point of its subpath.
				if (type == PathIterator.SEG_CLOSE) {
					pts[0] = moveX;
					pts[1] = moveY;
				}
				double dx = pts[0] - lastX, dy = pts[1] - lastY;
				double dist = Math.sqrt(dx * dx + dy * dy);
				if (dist >= next) {
					double r = 1.0 / dist, angle = Math.atan2(dy, dx);
					while (current < glyphs && dist >= next) {
						Shape glyph = gv.getGlyphOutline(current);
						Point2D p = gv.getGlyphPosition(current);
						double advance = gv.getGlyphMetrics(current).getAdvance() * factor;
						// For example, next 3 on a segment from (0,0) to (10,0) places the glyph
						// at (3,0).
						double x = lastX + next * dx * r, y = lastY + next * dy * r;
						AffineTransform t = new AffineTransform();
						t.setToTranslation(x, y);
						t.rotate(angle);
						// Removes the glyph's own offset within the text, so its origin sits on
						// the path point.
						t.translate(-p.getX(), -p.getY());
						result.append(t.createTransformedShape(glyph), false);
						next += advance;
						current++;
						// With repeat the index wraps to the first glyph, so placement only stops
						// when the path ends.
						if (m_Repeat)
							current %= glyphs;
					}
				}
				// Carries the remainder over: a next of 12 after a segment of length 10 leaves 2
				// into the following segment.
				next -= dist;
				lastX = pts[0];
				lastY = pts[1];
			}
			it.next();
		}
		return result;
	}

	private static double pathLength(Shape shape) {
		double[] pts = new double[6];
		double len = 0, lastX = 0, lastY = 0, moveX = 0, moveY = 0;
		for (PathIterator it = new FlatteningPathIterator(shape.getPathIterator(null), 1); !it.isDone(); it.next()) {
			int type = it.currentSegment(pts);
			if (type == PathIterator.SEG_MOVETO) {
				moveX = lastX = pts[0];
				moveY = lastY = pts[1];
				continue;
			}
			if (type == PathIterator.SEG_CLOSE) {
				pts[0] = moveX;
				pts[1] = moveY;
			}
			len += Math.hypot(pts[0] - lastX, pts[1] - lastY);
			lastX = pts[0];
			lastY = pts[1];
		}
		return len;
	}
}
