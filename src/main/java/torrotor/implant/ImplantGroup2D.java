/*
 * Combines an implant with an optional abutment, crown and sleeve into one 2D overlay that is
 * hit-tested, dragged, rotated and drawn as a unit. The constructor gathers the non-null parts
 * into an attachment list. It takes the group's bottom control point from the implant and its top
 * one from the sleeve or abutment, then gives every part the same two-point vector. contains()
 * must run before move(): it picks the movement mode and stores the start point, and move() builds
 * a translation or rotation and copies the same transform objects into every part. Drawing goes to
 * all parts, while safety areas, extensions, collisions and locking go to the implant alone.
 */
package torrotor.implant;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Vector;

import javax.vecmath.Point2d;

import sellemex.math.RxMathUtils;
import sellemex.tools.PointProjection;

/**
 * The group is itself an Implant2D, so callers can handle it like a single implant; isGroup()
 * tells them apart.
 */
public class ImplantGroup2D extends Implant2D {
	private Implant2D m_Implant;

	private Implant2D m_Abutment;

	private Implant2D m_Crown;

	private Implant2D m_Sleeve;

	/**
	 * Holds the non-null parts in the order abutment, implant, crown, sleeve, which is also the
	 * order they are drawn and hit-tested in.
	 */
	private LinkedList<Implant2D> m_Attachments;

	/**
	 * All parts should have correct definitions for m_CtrlPnt1 and
	 * m_CtrlPnt2 at the moment this c'tor is invoked!
	 */
	public ImplantGroup2D(Implant2D implant, Implant2D abutment,
			Implant2D crown, Implant2D sleeve, boolean limitCheck,
			String moduleKey) {


		// The implant must not be null here, because its color and id are read for the group.
		super(implant.getColor(), implant.getId(), limitCheck,
				false, 1, moduleKey, null);

		m_Implant = implant;
		m_Abutment = abutment;
		m_Crown = crown;
		m_Sleeve = sleeve;

		// add all attachments
		m_Attachments = new LinkedList<Implant2D>();

		m_Attachments.add(m_Abutment);
		m_Attachments.add(m_Implant);
		m_Attachments.add(m_Crown);
		m_Attachments.add(m_Sleeve);

		// if some are null, remove them.
		m_Attachments.removeIf(Objects::isNull);

		// bottom ctrl point is given by the implant
		if(null != m_Implant && m_Implant.ctrlPntsSet()) {
			// This is the implant's own point object, not a copy.
			m_CtrlPnt2 = m_Implant.m_CtrlPnt2;
		}

		// set the upper most part of the implants ctrl point1
		if(null != m_Sleeve && m_Sleeve.ctrlPntsSet()) {
			// The sleeve wins over the abutment as the top part; if neither has points set, no top
			// point comes from the parts.
			m_CtrlPnt1 = m_Sleeve.m_CtrlPnt1;
		} else if(null != m_Abutment && m_Abutment.ctrlPntsSet()) {
			m_CtrlPnt1 = m_Abutment.m_CtrlPnt1;
		}

		// Only when both ends are known are the points marked set and the shared vector handed to
		// each part. From then on all parts hold the same two PointProjection objects, so shifting
		// them shifts every part.
		if (m_CtrlPnt1 != null && m_CtrlPnt2 != null) {

			// attach the defined attachments to each other
			m_CtrlPnts = new Vector<PointProjection>();
			m_CtrlPnts.add(m_CtrlPnt1);
			m_CtrlPnts.add(m_CtrlPnt2);

			m_AttachedPnt1 = m_CtrlPnt1;
			m_AttachedPnt2 = m_CtrlPnt2;
			m_CtrlPntsSet = true;

			for (Implant2D attachment : m_Attachments) {
				attachment.setCtrlPoints(m_CtrlPnts);
			}
		}
	}

	@Override
	public boolean contains(Point pnt, double scale, int minY) {
		boolean pntHit = false;

		Vector<PointProjection> visibleCtrlPnts = null;
		// When an implant exists, its own control points are the ones tested; otherwise the
		// group's are.
		if(null == m_Implant) {
			visibleCtrlPnts = m_CtrlPnts;
		} else {
			visibleCtrlPnts = m_Implant.m_CtrlPnts;
		}
		// Check if the move and rotation points are already hit
		if (!visibleCtrlPnts.isEmpty() && visibleCtrlPnts.get(0).isVisible()
				&& visibleCtrlPnts.get(0).contains(pnt, scale, minY)) {
			pntHit = true;
			if (visibleCtrlPnts.get(1).contains(pnt, scale, minY)) {
				m_Movement = 0;
			} else {
				m_Movement = 1;
			}

		} else if (!visibleCtrlPnts.isEmpty() && visibleCtrlPnts.get(1).isVisible()
				&& visibleCtrlPnts.get(1).contains(pnt, scale, minY)) {
			pntHit = true;
			if (visibleCtrlPnts.get(0).contains(pnt, scale, minY)) {
				m_Movement = 0;
			} else {
				m_Movement = 2;
			}
		} else {
			// The pointer is converted to unscaled coordinates, and minY shifts the vertical
			// range; for example, pnt (200,100) at scale 2 with minY 50 tests (100,100).
			double scaX = pnt.getX() / scale;
			double scaY = pnt.getY() / scale;

			// Ends as the smallest gap from the pointer to a bounding-box edge of any hit part,
			// truncated to int; for example, scaX 30 in bounds 20..80 gives gaps 10 and 50, so 10.
			m_MinDistance = Integer.MAX_VALUE;

			// check whether remaining part of some attachments are hit
			for(Implant2D part : m_Attachments) {
				GeneralPath path = part.getPath();
				if (path != null && path.contains(scaX, scaY + minY)) {
					pntHit = true;
					m_Movement = 0;

					Rectangle2D bounds = path.getBounds2D();
					m_MinDistance = Math.min((int) (scaX - bounds.getMinX()),
							m_MinDistance);
					m_MinDistance = Math.min((int) (scaY - bounds.getMinY()),
							m_MinDistance);
					m_MinDistance = Math.min((int) (bounds.getMaxX() - scaX),
							m_MinDistance);
					m_MinDistance = Math.min((int) (bounds.getMaxY() - scaY),
							m_MinDistance);
				}
			}
		}

		if (pntHit) {
			// bequeath clicked movability to all parts
			for (Implant2D attachment : m_Attachments){
				attachment.m_Movement = m_Movement;
			}
			// Stored in the same unscaled coordinates that move() compares against.
			m_PrevPnt = new Point((int) (pnt.x / scale), (int) (pnt.y / scale)
					+ minY);
		}
		return pntHit;
	}

	@Override
	public void setLocked(boolean locked) {
		if(null != m_Implant) {
			m_Implant.setLocked(locked);
		}
	}

	@Override
	public boolean isLocked() {
		if(null != m_Implant) {
			return m_Implant.isLocked();
		}
		return false;
	}

	@Override
	public void move(Point currPnt) {
		double diffX = currPnt.getX() - m_PrevPnt.getX();
		double diffY = currPnt.getY() - m_PrevPnt.getY();

		// validate move; the group is only moved with limit check enabled
		if (!m_LimitCheck || !movementInLimits(diffX, diffY)) {
			return;
		}

		// validate anchors
		m_AttachedPnt1 = m_CtrlPnt1;
		m_AttachedPnt2 = m_CtrlPnt2;

		// In mode 1, point 1 is dragged around the pivot at point 2. Two transforms are built: one
		// with the pivot scaled by m_CurScale from the last draw, for screen use, and one in
		// unscaled coordinates. The control points themselves are not rotated.
		if (m_Movement == 1) {
			// Rotate around anchor point 2
			if (currPnt.x != (int) m_AttachedPnt1.m_X
					|| currPnt.y != (int) m_AttachedPnt1.m_Y) {
				double angle = RxMathUtils.getRotationAngle(m_AttachedPnt2.m_X,
						m_AttachedPnt2.m_Y, m_AttachedPnt1.m_X,
						m_AttachedPnt1.m_Y, currPnt.x, currPnt.y);

				m_ScaledRotateTrans = AffineTransform.getRotateInstance(angle,
						m_AttachedPnt2.m_X * m_CurScale,
						m_AttachedPnt2.m_Y * m_CurScale);
				m_NonScaledRotateTrans = AffineTransform.getRotateInstance(
						angle, m_AttachedPnt2.m_X, m_AttachedPnt2.m_Y);
				m_Moved = true;
			}
		} else if (m_Movement == 2) {
			// Rotate around anchor point 1
			if (currPnt.x != (int) m_AttachedPnt2.m_X
					|| currPnt.y != (int) m_AttachedPnt2.m_Y) {
				double angle = RxMathUtils.getRotationAngle(m_AttachedPnt1.m_X,
						m_AttachedPnt1.m_Y, m_AttachedPnt2.m_X,
						m_AttachedPnt2.m_Y, currPnt.x, currPnt.y);

				m_ScaledRotateTrans = AffineTransform.getRotateInstance(angle,
						m_AttachedPnt1.m_X * m_CurScale,
						m_AttachedPnt1.m_Y * m_CurScale);
				m_NonScaledRotateTrans = AffineTransform.getRotateInstance(
						angle, m_AttachedPnt1.m_X, m_AttachedPnt1.m_Y);
				m_Moved = true;
			}

		} else if (m_Movement == 0) {
			// The offset accumulates in place in m_TranslateTrans and m_Translation, and the
			// control points are shifted in place; for example, a step of (3,-2) adds 3 to every x
			// and subtracts 2 from every y.
			if (!currPnt.equals(m_PrevPnt)) {
				// Translate all points
				m_TranslateTrans.translate(diffX, diffY);
				m_Translation.x += diffX;
				m_Translation.y += diffY;

				m_AttachedPnt1.m_X += diffX;
				m_AttachedPnt1.m_Y += diffY;

				m_AttachedPnt2.m_X += diffX;
				m_AttachedPnt2.m_Y += diffY;
				m_Moved = true;
			}
		}

		// share the movement with all parts
		for(Implant2D attachment : m_Attachments) {
			attachment.m_Moved = m_Moved;
			attachment.m_Translation = m_Translation;
			attachment.m_TranslateTrans = m_TranslateTrans;
			attachment.m_ScaledRotateTrans = m_ScaledRotateTrans;
			attachment.m_NonScaledRotateTrans = m_NonScaledRotateTrans;
		}
		// This is updated even when the mode made no change, so each step stays relative to the
		// last pointer position.
		m_PrevPnt = currPnt;
	}

	@Override
	public void setActivated(boolean mode) {
		// The group's own flag is set inside the loop, so with no parts it keeps its old value.
		for (Implant2D attachment : m_Attachments){
			attachment.setActivated(mode);
			m_Activated = mode;
		}
	}

	@Override
	public void showExtension(boolean show) {
		// Both the implant and the abutment must exist; otherwise neither is changed.
		if(null != m_Implant && null != m_Abutment) {
			// showing extension on only implant and abutment
			m_Implant.showExtension(show);
			m_Abutment.showExtension(show);
		}
	}

	@Override
	public void showImplantSafetyArea(boolean show) {
		// given by implant
		if(null == m_Implant) {
			return;
		}
		m_Implant.showImplantSafetyArea(show);
	}

	@Override
	public void collisionDetected(boolean implantCollision, boolean nerveCollision) {
		// collisions are only passed to the implant
		if(null == m_Implant) {
			return;
		}
		m_Implant.collisionDetected(implantCollision, nerveCollision);
	}

	@Override
	public void drawOnImage(Graphics2D g2d, int width,
			int height, boolean print, boolean color,
			double scale, boolean stick, int rangeMin) {
		// Remembered so that move() can place rotation pivots in screen coordinates.
		m_CurScale = scale;

		for(Implant2D attachment : m_Attachments) {
			attachment.drawOnImage(g2d, width, height, print, color,
					scale, stick, rangeMin);
		}
	}

	@Override
	public void drawOnImage(BufferedImage image, boolean print,
			boolean color, double scale, int rangeMin,
			int rangeMax, boolean stick) {
		m_CurScale = scale;


		// Parts are drawn in list order, so later parts paint over earlier ones.
		for(Implant2D attachment : m_Attachments) {
			attachment.drawOnImage(image, print, color,
					scale, rangeMin,
					rangeMax, stick);
		}
	}

	@Override
	public void setCtrlPoints(Vector<PointProjection> ctrlPnts) {
		// select the correct ctrl points for an implant in this class first
		// and then pass them to the containing attachments.
		if(selectCtrlPoints(ctrlPnts)) {
			for (Implant2D attachment : m_Attachments) {
				attachment.setCtrlPoints(m_CtrlPnts);
			}
		}
	}

	@Override
	public void setCtrlPoints(Vector<PointProjection> ctrlPnts, double implantDiam) {
		if(selectCtrlPoints(ctrlPnts)) {
			for (Implant2D attachment : m_Attachments) {
				attachment.setCtrlPoints(m_CtrlPnts, implantDiam);
			}
		}
	}

	/**
	 * Select the correct ctrl point configuration for special implant limitations.
	 */
	private boolean selectCtrlPoints(Vector<PointProjection> ctrlPnts) {
		// Accepts 4 or 2 points. With 4, entries 2 and 1 become the top and bottom points in that
		// order; with 2, the caller's vector is used as it is. Null clears everything. Any other
		// size leaves an empty vector and the old m_CtrlPnt1/2, and returns false.
		m_CtrlPntsSet = false;
		if (ctrlPnts == null) {
			m_CtrlPnts = null;
			m_CtrlPnt1 = null;
			m_AttachedPnt1 = null;
			m_CtrlPnt2 = null;
			m_AttachedPnt2 = null;
		} else {

			m_CtrlPnts = new Vector<PointProjection>();

			if (ctrlPnts.size() == 4) {
				m_CtrlPnts.add(ctrlPnts.get(2));
				m_CtrlPnts.add(ctrlPnts.get(1));

				m_CtrlPntsSet = true;
			} else if (ctrlPnts.size() == 2) {
				m_CtrlPnts = ctrlPnts;
				m_CtrlPntsSet = true;
			}

			if (m_CtrlPntsSet) {
				m_CtrlPnt1 = m_CtrlPnts.get(0);
				m_CtrlPnt2 = m_CtrlPnts.get(1);

				m_AttachedPnt1 = m_CtrlPnt1;
				m_AttachedPnt2 = m_CtrlPnt2;
			}
		}

		return m_CtrlPntsSet;
	}

	@Override
	public boolean hasAbutment() {
		return (null != m_Abutment);
	}

	@Override
	public boolean hasCrown() {
		return (null != m_Crown);
	}

	@Override
	public boolean hasSleeve() {
		return (null != m_Sleeve);
	}

	@Override
	public boolean isGroup() {
		return true;
	}

	public Implant2D getAbutment() {
		return m_Abutment;
	}

	public Implant2D getCrown() {
		return m_Crown;
	}

	public Implant2D getSleeve() {
		return m_Sleeve;
	}

	public Implant2D getImplant() {
		return m_Implant;
	}

	@Override
	public void setColor(Color newColor) {
		// Only the implant is recolored; the abutment and sleeve have their own setters.
		if(null != m_Implant) {
			m_Implant.setColor(newColor);
		}

	}

	public void setAbutmentColor(Color newColor) {
		if(null == m_Abutment) {
			return;
		}
		m_Abutment.setColor(newColor);
	}

	public void setSleeveColor(Color newColor) {
		if(null == m_Sleeve) {
			return;
		}
		m_Sleeve.setColor(newColor);
	}

	@Override
	public boolean hasCutLine()
	{
		boolean hasCutLine = false;

		for(Implant2D attachment : m_Attachments) {
			// True if any part has a cut line, and false when there are no parts.
			hasCutLine |= attachment.hasCutLine();
		}

		return hasCutLine;
	}

	@Override
	public void removeRealisticShape() {
		for(Implant2D attachment : m_Attachments) {
			attachment.removeRealisticShape();
		}
	}

	@Override
	public boolean hasRealisticShape() {
		// These shape queries and updates go to the implant only; without an implant they return
		// false or ignore their input.
		if(null == m_Implant) {
			return false;
		}
		return m_Implant.hasRealisticShape();
	}

	@Override
	public void addExtensionPoints(Vector<Point2d> pnts) {
		if(null == m_Implant) {
			return;
		}
		m_Implant.addExtensionPoints(pnts);
	}

	@Override
	public void removeExtensionShape() {
		if(null == m_Implant) {
			return;
		}
		m_Implant.removeExtensionShape();
	}

	@Override
	public boolean hasExtensionShape() {
		if(null == m_Implant) {
			return false;
		}
		return m_Implant.hasExtensionShape();
	}

	@Override
	public void addImplantSafetyAreaPoints(Vector<Point2d> pnts) {
		if(null == m_Implant) {
			return;
		}
		m_Implant.addImplantSafetyAreaPoints(pnts);
	}

	@Override
	public void removeImplantSafetyShape() {
		if(null == m_Implant) {
			return;
		}
		m_Implant.removeImplantSafetyShape();
	}

	@Override
	public boolean hasImplantSafetyShape() {
		if(null == m_Implant) {
			return false;
		}
		return m_Implant.hasImplantSafetyShape();
	}

	@Override
	public void addNerveSafetyAreaPoints(Vector<Point2d> pnts) {
		if(null == m_Implant) {
			return;
		}
		m_Implant.addNerveSafetyAreaPoints(pnts);
	}

	@Override
	public void removeNerveSafetyShape() {
		if(null == m_Implant) {
			return;
		}
		m_Implant.removeNerveSafetyShape();
	}

	@Override
	public boolean hasNerveSafetyShape() {
		if(null == m_Implant) {
			return false;
		}
		return m_Implant.hasNerveSafetyShape();
	}

}
