/*
 * Holds one second-opinion overlay (an annotation or a tooth part) as shapes in the image's
 * orientation at send time, and turns them into screen shapes for the current zoom, rotation and
 * mirror state. adjustShapes is the central step: it rotates and mirrors the original shapes into
 * m_rotatedShapes when the orientation differs from the send-time one, then scales them into
 * m_adjustedShapes and records the last rectangle as m_BoundingBox. The drawing, hit-testing,
 * text-position and pop-over methods all read that cached state, so adjustShapes must run before
 * them. Rotation works in unzoomed image pixels, and zoom is applied afterwards.
 */
package sellemex.types;

import java.awt.Color;
import java.awt.Point;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextMeasurer;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import ralradex.tools.RxLogWriter;

import sellemex.second_opinion.SecondOpinionPopOverBoxData;
import sellemex.second_opinion.SecondOpinionTools;

public class SecondOpinionAnnotation {

	public static final int ANNOTATION = 1;
	public static final int TOOTH_PART = 2;

	/**
	 * Used as a "no colour" sentinel; Color.equals compares all four RGBA channels, so only a
	 * fully transparent black matches.
	 */
	public static final Color COLOR_TRANSPARENT = new Color(0, 0, 0, 0);

	/**
	 * Original shapes in send-time orientation and unzoomed image coordinates; never modified
	 * here.
	 */
	private LinkedList<Shape> m_shapes;

	/**
	 * Output of the last adjustShapes call: zoomed, re-oriented shapes plus the derived endpoint
	 * circles for lines; null until adjustShapes has run.
	 */
	private LinkedList<Shape> m_adjustedShapes;

	// temporarily held shapes (as rotated shapes/rectangles)
	private LinkedList<Shape> m_rotatedShapes = new LinkedList<>();

	private Color m_strokeColor;

	private Color m_fillColor;

	// explicit legend color, transparent if none was given
	private Color m_legendColor;

	private int m_strokeWidth;

	private int m_type;

	private int m_categoryID;

	private boolean m_isVisible;

	private boolean m_isHover;

	private String m_text;

	private Point m_textPosition;

	// the zoom factor that is given to this annotation for the presentation
	private Double m_zoomFactor;

	// the rotation that is currently applied to the image
	private Integer m_rotationAngle;

	// the mirror status that is currently applied to the image
	private Boolean m_isMirrored;

	// the rotation that was applied when the annotation was sent
	private final int m_rotationWhenSent;

	// the mirror status that was applied when the annotation was sent
	private final boolean m_isMirroredWhenSent;

	// details for creating the popOverBox
	private SecondOpinionPopOverBoxData m_popOverBoxData;

	/**
	 * Zoomed frame of the last RoundRectangle2D seen in adjustShapes; it anchors the pop-over box
	 * and gives the area used by getBoundingBoxArea.
	 */
	private Rectangle2D.Double m_BoundingBox;

	private String m_level;

	private boolean m_selected;

	private String m_annotationID;

	public SecondOpinionAnnotation(LinkedList<Shape> shapes, Color strokeColor, Color fillColor, Color legendColor,
			int strokeWidth, int type, Integer categoryID, boolean isVisible, String level, String annotationID,
			int rotationWhenSent, int isMirroredWhenSent) {

		this.m_shapes = shapes;
		this.m_strokeColor = strokeColor;
		this.m_fillColor = fillColor;
		this.m_legendColor = legendColor;
		this.m_strokeWidth = strokeWidth;
		this.m_type = type;
		this.m_categoryID = categoryID;

		this.m_isVisible = isVisible;
		this.m_isHover = false;
		this.m_text = "";

		this.m_zoomFactor = null;

		this.m_rotationAngle = null;
		this.m_isMirrored = null;
		this.m_level = level;

		this.m_selected = false;

		this.m_annotationID = annotationID;

		this.m_rotationWhenSent = rotationWhenSent;
		// The send-time mirror flag arrives as an int; only 1 means mirrored, and any other value
		// counts as not mirrored.
		this.m_isMirroredWhenSent = isMirroredWhenSent == 1;
	}

	public boolean isAnnotation() {
		return this.m_type == SecondOpinionAnnotation.ANNOTATION;
	}

	public boolean isToothPart() {
		return this.m_type == SecondOpinionAnnotation.TOOTH_PART;
	}

	/**
	 * Before adjustShapes has run, a fresh empty list is returned so callers can iterate without a
	 * null check.
	 */
	public LinkedList<Shape> getShapes() {

		if (this.m_adjustedShapes == null) {

			return new LinkedList<>();
		}

		return this.m_adjustedShapes;
	}

	public Color getStrokeColor() {

		return this.m_strokeColor;
	}

	public Color getFillColor() {

		return this.m_fillColor;
	}

	public int getStrokeWidth() {

		return this.m_strokeWidth;
	}

	public Color getLegendColor() {

		// Picks the first non-transparent colour in the order legend, fill, stroke; fill and
		// stroke are made fully opaque so a translucent area still yields a solid legend swatch.
		Color legendColor = SecondOpinionAnnotation.COLOR_TRANSPARENT;

		if (!this.m_legendColor.equals(SecondOpinionAnnotation.COLOR_TRANSPARENT)) {

			legendColor = this.m_legendColor;
		} else if (!this.m_fillColor.equals(SecondOpinionAnnotation.COLOR_TRANSPARENT)) {

			legendColor = new Color(this.m_fillColor.getRed(), this.m_fillColor.getGreen(), this.m_fillColor.getBlue(),
					255);
		} else if (!this.m_strokeColor.equals(SecondOpinionAnnotation.COLOR_TRANSPARENT)) {

			legendColor = new Color(this.m_strokeColor.getRed(), this.m_strokeColor.getGreen(),
					this.m_strokeColor.getBlue(), 255);
		} else {

			// When all three colours are transparent, the transparent sentinel is returned and a
			// warning is logged.
			RxLogWriter.LOG.warn("Could not find color for annotation: " + this.m_annotationID);
		}

		return legendColor;
	}

	public int getType() {

		return this.m_type;
	}

	public int getCategoryID() {

		return this.m_categoryID;
	}

	public boolean getVisible() {

		return this.m_isVisible;
	}

	public void setVisible(boolean isVisible) {

		this.m_isVisible = isVisible;
	}

	public String getText() {

		return this.m_text;
	}

	public void setText(String text) {

		this.m_text = text;
	}

	public String getLevel() {

		return this.m_level;
	}

	/**
	 * Maps the level code to a sortable number: "h" gives 3, "m" gives 2, "l" gives 1, and null or
	 * any other code gives 0.
	 */
	public int getLevelNumber() {

		if (this.m_level == null) {

			return 0;
		}

		switch (this.m_level) {

		case "h":

			return 3;

		case "m":

			return 2;

		case "l":

			return 1;
		}

		return 0;
	}

	public void setSelected(boolean selected) {

		this.m_selected = selected;
	}

	public boolean getSelected() {

		return this.m_selected;
	}

	public String getAnnotationID() {

		return this.m_annotationID;
	}

	public Rectangle2D.Double getBoundingBox() {

		return this.m_BoundingBox;
	}

	public Double getBoundingBoxArea() {

		// Depends on adjustShapes having found a rectangle; the result is in zoomed pixels, so it
		// changes with the zoom factor.
		return (this.m_BoundingBox.width * this.m_BoundingBox.height);
	}

	/**
	 * Unboxes m_rotationAngle and m_isMirrored, so it must be called after adjustShapes has stored
	 * them; the stored text position is in unzoomed send-time coordinates.
	 */
	public Point getTextPosition(double zoomFactor, int imageWidth, int imageHeight) {

		Point2D textPosition = new Point2D.Double(this.m_textPosition.x, this.m_textPosition.y);

		// check if we need to use a rotation + mirror adjustment
		if (this.m_rotationAngle.intValue() != this.m_rotationWhenSent
				|| this.m_isMirrored.booleanValue() != this.m_isMirroredWhenSent) {

			// The same effective rotation and mirror used for the shapes is applied here, so the
			// label follows its shape.
			int effectiveRotation = SecondOpinionTools.calculateEffectiveRotation(this.m_rotationAngle,
					this.m_rotationWhenSent);

			boolean effectiveIsMirrored = this.m_isMirrored.booleanValue() != this.m_isMirroredWhenSent;

			textPosition = this.transformPointWithRotationAndMirror(textPosition, effectiveRotation, effectiveIsMirrored,
					imageWidth, imageHeight);
		}

		// Zoom is applied after re-orientation, and the values are truncated toward zero; for
		// example, 10.7 × 2 = 21.4 becomes 21.
		Double x = textPosition.getX() * zoomFactor;
		Double y = textPosition.getY() * zoomFactor;

		return new Point(x.intValue(), y.intValue());
	}

	public void setTextPosition(Point textPosition) {

		this.m_textPosition = textPosition;
	}

	/*
	 * adjust the area of this annotation to the given zoom factor, rotation and mirror status
	 */
	public void adjustShapes(double zoomFactor, int rotationAngle, boolean isMirrored, int imageWidth, int imageHeight) {

		/*
		 * if the zoom factor, rotation and mirror status have not changed since the last time we can use the already
		 * adjusted shapes
		 */
		if (this.m_zoomFactor != null && this.m_zoomFactor.doubleValue() == zoomFactor
				&& this.m_rotationAngle != null && rotationAngle == this.m_rotationAngle.intValue()
				&& this.m_isMirrored != null && isMirrored == this.m_isMirrored.booleanValue()) {

			return;
		}

		this.m_zoomFactor = zoomFactor;

		LinkedList<Shape> shapesToBeUsed = new LinkedList<>();

		// Computed before the stored angle and mirror flag are overwritten below; rotated shapes
		// are rebuilt only when the orientation changed since the previous call.
		boolean needsRotation = this.m_rotationAngle == null || this.m_rotationAngle.intValue() != rotationAngle
				|| this.m_isMirrored == null || this.m_isMirrored.booleanValue() != isMirrored;

		// keep reference of the currently used rotation in order to prevent rotation multiple shapes
		this.m_rotationAngle = rotationAngle;
		this.m_isMirrored = isMirrored;

		// check if a rotation adjustment is needed
		if (rotationAngle != this.m_rotationWhenSent || isMirrored != this.m_isMirroredWhenSent) {

			if (needsRotation) {

				int effectiveRotation = SecondOpinionTools.calculateEffectiveRotation(rotationAngle,
						this.m_rotationWhenSent);

				// effectiveIsMirrored means that the current isMirrored is different than isMirroredWhenSent
				boolean effectiveIsMirrored = isMirrored != this.m_isMirroredWhenSent;

				// if the rotation is not the same as the rotation that is applied when the annotation is sent to Imaging,
				// then we need to adjust the shapes
				this.m_rotatedShapes.clear();

				for (Shape mShape : this.m_shapes) {

					this.m_rotatedShapes.add(this.rotateShape(mShape, effectiveRotation, effectiveIsMirrored,
							imageWidth, imageHeight));
				}
			}

			shapesToBeUsed = this.m_rotatedShapes;
		} else { // use the shapes that were originally set

			shapesToBeUsed = this.m_shapes;
		}

		LinkedList<Shape> adjustedShapes = new LinkedList<>();

		// check if this annotation contains any shapes other than rectangles
		boolean containsOtherThanRect = this.m_shapes.stream().filter(s -> !(s instanceof RoundRectangle2D.Double))
				.count() > 0;

		shapesToBeUsed.forEach(shape -> {

			if (shape instanceof RoundRectangle2D.Double) {

				Rectangle2D.Double boundingBox = new Rectangle2D.Double();

				((Rectangle2D.Double) boundingBox).x = ((RoundRectangle2D.Double) shape).x * zoomFactor;
				((Rectangle2D.Double) boundingBox).y = ((RoundRectangle2D.Double) shape).y * zoomFactor;
				((Rectangle2D.Double) boundingBox).width = ((RoundRectangle2D.Double) shape).width * zoomFactor;
				((Rectangle2D.Double) boundingBox).height = ((RoundRectangle2D.Double) shape).height * zoomFactor;

				// With several rectangles, each one overwrites this field, so the last rectangle
				// in list order becomes the bounding box.
				this.m_BoundingBox = boundingBox;

				// add shape only if no other shape is contained (other shapes than rectangles)
				if (!containsOtherThanRect) {

					RoundRectangle2D.Double rect = new RoundRectangle2D.Double();
					rect.setFrame(boundingBox);

					// Arc sizes are copied unscaled, so corner rounding stays the same on screen
					// at every zoom.
					rect.arcwidth = ((RoundRectangle2D.Double) shape).arcwidth;
					rect.archeight = ((RoundRectangle2D.Double) shape).archeight;

					adjustedShapes.add(rect);
				}
			}

			if (shape instanceof Line2D.Double) {

				Line2D.Double line = new Line2D.Double();

				((Line2D.Double) line).x1 = ((Line2D.Double) shape).x1 * zoomFactor;
				((Line2D.Double) line).y1 = ((Line2D.Double) shape).y1 * zoomFactor;
				((Line2D.Double) line).x2 = ((Line2D.Double) shape).x2 * zoomFactor;
				((Line2D.Double) line).y2 = ((Line2D.Double) shape).y2 * zoomFactor;

				adjustedShapes.add(line);

				double x1 = line.getX1();
				double y1 = line.getY1();
				double x2 = line.getX2();
				double y2 = line.getY2();

				// circle diameter
				int circleDiameter = this.m_strokeWidth * 4;

				Ellipse2D startCircle = new Ellipse2D.Double(x1 - circleDiameter / 2, y1 - circleDiameter / 2,
						circleDiameter, circleDiameter);

				Ellipse2D endCircle = new Ellipse2D.Double(x2 - circleDiameter / 2, y2 - circleDiameter / 2,
						circleDiameter, circleDiameter);

				adjustedShapes.add(startCircle);

				adjustedShapes.add(endCircle);
			}

			// Only move, line and close segments are copied; quadratic and cubic segments fall
			// into the default branch and are left out of the scaled path.
			if (shape instanceof Path2D.Double) {

				PathIterator pathIterator = shape.getPathIterator(null);

				Path2D.Double newPath = new Path2D.Double();

				double[] coords = new double[6];

				while (!pathIterator.isDone()) {

					int type = pathIterator.currentSegment(coords);

					switch (type) {

					// move to point
					case PathIterator.SEG_MOVETO:

						newPath.moveTo(coords[0] * zoomFactor, coords[1] * zoomFactor);

						break;

					// line to point
					case PathIterator.SEG_LINETO:

						newPath.lineTo(coords[0] * zoomFactor, coords[1] * zoomFactor);

						break;

					case PathIterator.SEG_CLOSE:

						newPath.closePath();

						break;

					default:

						break;
					}

					pathIterator.next();
				}

				adjustedShapes.add(newPath);
			}

			// The list is built from scratch on each call and published here, so earlier lists
			// handed out by getShapes are not changed.
			this.m_adjustedShapes = adjustedShapes;
		});
	}

	/*
	 * rotates the given shape
	 */
	private Shape rotateShape(Shape shape, int rotationAngle, boolean isMirrored, int imageWidth, int imageHeight) {

		Shape rotatedShape = shape;

		if (shape instanceof RoundRectangle2D.Double) {

			double x = ((RoundRectangle2D.Double) shape).x;
			double y = ((RoundRectangle2D.Double) shape).y;
			double width = ((RoundRectangle2D.Double) shape).width;
			double height = ((RoundRectangle2D.Double) shape).height;
			double arcWidth = ((RoundRectangle2D.Double) shape).arcwidth;
			double arcHeight = ((RoundRectangle2D.Double) shape).archeight;

			// A 90° turn maps (x, y, w, h) to (y, imageHeight − x − w, h, w), and the arc sizes
			// swap; for example, 10,20,30,5 in a 50-high image becomes 20,10,5,30.
			if (rotationAngle == 90) {

				rotatedShape = new RoundRectangle2D.Double(y, imageHeight - x - width, height, width, arcHeight,
						arcWidth);
			} else if (rotationAngle == 180) {

				rotatedShape = new RoundRectangle2D.Double(imageWidth - x - width, imageHeight - y - height, width,
						height, arcWidth, arcHeight);
			} else if (rotationAngle == 270) {

				rotatedShape = new RoundRectangle2D.Double(imageWidth - y - height, x, height, width, arcHeight,
						arcWidth);
			}

			// Mirroring follows rotation and reflects the already rotated frame horizontally
			// across imageWidth, keeping its y and size.
			if (isMirrored) {

				rotatedShape = new RoundRectangle2D.Double(imageWidth - ((RoundRectangle2D.Double) rotatedShape).x
						- ((RoundRectangle2D.Double) rotatedShape).width, ((RoundRectangle2D.Double) rotatedShape).y,
						((RoundRectangle2D.Double) rotatedShape).width, ((RoundRectangle2D.Double) rotatedShape).height,
						arcWidth, arcHeight);
			}

			return rotatedShape;
		}

		if (shape instanceof Line2D.Double) {

			Point2D point1 = (((Line2D.Double) shape).getP1());
			Point2D point2 = (((Line2D.Double) shape).getP2());

			Point2D rotatedPoint1 = this.transformPointWithRotationAndMirror(point1, rotationAngle, isMirrored,
					imageWidth, imageHeight);

			Point2D rotatedPoint2 = this.transformPointWithRotationAndMirror(point2, rotationAngle, isMirrored,
					imageWidth, imageHeight);

			return new Line2D.Double(rotatedPoint1, rotatedPoint2);
		}

		if (shape instanceof Path2D.Double) {

			PathIterator pathIterator = shape.getPathIterator(null);

			Path2D.Double rotatedPath = new Path2D.Double();

			double[] coords = new double[6];

			while (!pathIterator.isDone()) {

				int type = pathIterator.currentSegment(coords);

				// Every segment's first coordinate pair is transformed; for a close segment the
				// result is ignored because closePath takes no point.
				Point2D rotatedPoint = this.transformPointWithRotationAndMirror(
						new Point2D.Double(coords[0], coords[1]), rotationAngle, isMirrored, imageWidth, imageHeight);

				switch (type) {

				case PathIterator.SEG_MOVETO:

					rotatedPath.moveTo(rotatedPoint.getX(), rotatedPoint.getY());

					break;

				case PathIterator.SEG_LINETO:

					rotatedPath.lineTo(rotatedPoint.getX(), rotatedPoint.getY());

					break;

				case PathIterator.SEG_CLOSE:

					rotatedPath.closePath();

					break;

				default:

					break;
				}

				pathIterator.next();
			}

			return rotatedPath;
		}

		// Shapes of any other class are returned unchanged, and adjustShapes then adds nothing for
		// them.
		return shape;
	}

	/*
	 * calculates a new transformed point based on the given rotation and mirror
	 */
	private Point2D transformPointWithRotationAndMirror(Point2D point, int rotationAngle, boolean isMirrored,
			int imageWidth, int imageHeight) {

		// Angles other than 90, 180 and 270 (including 0) leave the point as it is before any
		// mirroring.
		Point2D newPoint = new Point2D.Double(point.getX(), point.getY());

		if (rotationAngle == 90) {

			double x = point.getX();
			double y = point.getY();

			// For a width-100, height-50 image, point (10, 20) rotated by 90 becomes (20, 40).
			newPoint = new Point2D.Double(y, imageHeight - x);
		} else if (rotationAngle == 180) {

			double x = point.getX();
			double y = point.getY();

			newPoint = new Point2D.Double((imageWidth - x), (imageHeight - y));
		} else if (rotationAngle == 270) {

			double x = point.getX();
			double y = point.getY();

			newPoint = new Point2D.Double(imageWidth - y, x);
		}

		if (isMirrored) {

			double x = newPoint.getX();
			double y = newPoint.getY();

			// The mirror flips x across imageWidth after rotation; for example, (20, 40) in a
			// width-100 image becomes (80, 40).
			newPoint = new Point2D.Double((imageWidth - x), y);
		}

		return newPoint;
	}

	public void setHover(boolean isHover) {

		this.m_isHover = isHover;
	}

	public boolean getHover() {

		return this.m_isHover;
	}

	/**
	 * Returns null until both a bounding box from adjustShapes and pop-over data are present.
	 */
	public RoundRectangle2D.Double getPopOverBox(FontRenderContext frc, int padding, int firstLineExtraPadding,
			int firstLineHeight, int lineSpacing) {

		if (this.m_BoundingBox != null && this.m_popOverBoxData != null) {

			int height = firstLineHeight;
			List<AttributedString> keys = new ArrayList<>(this.m_popOverBoxData.getMetricValueMap().keySet());

			// calculate the text width for 1st line separately
			AttributedString title = this.m_popOverBoxData.getTitle();
			TextMeasurer titleTm = new TextMeasurer(title.getIterator(), frc);
			
			// Width starts as the title width plus firstLineExtraPadding; for example, a 100-pixel
			// title with 10 extra gives 110, and a key-value row of 40 + 50 + 8 = 98 does not
			// widen it.
			int maxTextWidth = firstLineExtraPadding + (int) titleTm.getLayout(0, title.getIterator().getEndIndex())
					.getBounds().getWidth();

			// Extra spacing below the title is added only when at least one metric row follows.
			if (!keys.isEmpty()) {

				// add a bit vertical extra padding between the title and rest of the content
				height += lineSpacing;
			}

			for (AttributedString key : keys) {

				TextMeasurer keyTm = new TextMeasurer(key.getIterator(), frc);

				AttributedString value = (AttributedString) this.m_popOverBoxData.getMetricValueMap().get(key);
				TextMeasurer valueTm = new TextMeasurer(value.getIterator(), frc);

				int keyValueGap = 8;

				int keyWidth = (int) keyTm.getLayout(0, key.getIterator().getEndIndex()).getBounds().getWidth();
				int valueWidth = (int) valueTm.getLayout(0, value.getIterator().getEndIndex()).getBounds().getWidth();

				// calculate the width of the popover
				int textWidth = keyWidth + valueWidth + keyValueGap;

				if (textWidth > maxTextWidth) {

					maxTextWidth = textWidth;
				}

				// Each row adds its key's ascent plus lineSpacing; the value's height is not
				// measured.
				height += (int) (keyTm.getLayout(0, key.getIterator().getEndIndex()).getAscent() + lineSpacing);
			}

			int gap = 2;

			// The box sits 2 pixels right of the bounding box and its top starts at the box's
			// vertical middle; with padding 5 and text width 110 it is 120 wide.
			return new RoundRectangle2D.Double(this.m_BoundingBox.x + this.m_BoundingBox.width + gap,
					this.m_BoundingBox.y + this.m_BoundingBox.height / 2, maxTextWidth + padding + padding,
					height + padding + padding, 5, 5);
		}

		return null;
	}

	public void setPopOverBoxData(SecondOpinionPopOverBoxData popOverBoxData) {

		this.m_popOverBoxData = popOverBoxData;
	}

	public SecondOpinionPopOverBoxData getPopOverBoxData() {

		return this.m_popOverBoxData;
	}

	/**
	 * Expects the point in zoomed screen coordinates, like m_adjustedShapes; Line2D.contains is
	 * always false, so a line is hit only through its endpoint circles.
	 */
	public boolean isPointInShape(Point point) {

		if (this.m_adjustedShapes != null) {

			for (Shape shape : this.m_adjustedShapes) {

				if (shape.contains(point)) {

					return true;
				}
			}
		}

		return false;
	}
}
