/*
 * An implant drawn on a 2D X-ray image: its axis runs from the occlusal to the apical point (image
 * pixels) of the implant record, its width is the display diameter over the pixel size. It is
 * drawn as an outline or filled body (from the implant's voxel model when one is given), can be
 * hit-tested, activated (selected) and moved; a move is written back to the implant record.
 */
package sellemex.tools;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import sellemex.types.CImplant;

public class ImplantShape2D {

	private static final Color COLOR = new Color(120, 200, 255);
	private static final Color ACTIVE_COLOR = new Color(255, 200, 0);

	private final CImplant m_Implant;
	private final double m_PixelSize;
	private double m_OccX, m_OccY, m_ApX, m_ApY;
	private boolean m_Activated;
	private boolean m_Moved;
	private BufferedImage m_Silhouette;

	/** @param pixelSize millimeters per image pixel */
	public ImplantShape2D(CImplant implant, double pixelSize) {
		m_Implant = implant;
		m_PixelSize = pixelSize > 0 ? pixelSize : 1.0;
		m_OccX = implant.getImplant().getOcclusalX();
		m_OccY = implant.getImplant().getOcclusalY();
		m_ApX = implant.getImplant().getApicalX();
		m_ApY = implant.getImplant().getApicalY();
	}

	/** Gives the implant's voxel model, whose side view is then drawn as its body. */
	public void setVoxelBytes(byte[] voxelFile) {
		if (voxelFile == null)
			return;
		VoxelFileReader reader = new VoxelFileReader();
		byte[] bits = reader.load3DData(voxelFile);
		if (bits == null)
			return;
		int sx = reader.getSizeX(), sy = reader.getSizeY(), sz = reader.getSizeZ();
		// side view: x across, y along the implant axis, set where any voxel along z is set
		BufferedImage s = new BufferedImage(sx, sy, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < sx; x++)
			for (int y = 0; y < sy; y++)
				for (int z = 0; z < sz; z++) {
					long i = (long) sz * sy * x + (long) sy * z + y;
					if ((bits[(int) (i >> 3)] & (1 << (i & 7))) != 0) {
						s.setRGB(x, y, 0xffffffff);
						break;
					}
				}
		m_Silhouette = s;
	}

	public CImplant getImplant() {
		return m_Implant;
	}

	public int getId() {
		return m_Implant.getId();
	}

	public boolean isVisible() {
		return !m_Implant.isDeleted();
	}

	public boolean isActivated() {
		return m_Activated;
	}

	public void setActivated(boolean activated) {
		m_Activated = activated;
	}

	/** @return true if the implant was moved since it was made */
	public boolean moved() {
		return m_Moved;
	}

	/** Moves the implant so that the middle of its axis is at the given image point. */
	public void move(Point p) {
		double dx = p.x - (m_OccX + m_ApX) / 2.0, dy = p.y - (m_OccY + m_ApY) / 2.0;
		if (dx == 0 && dy == 0)
			return;
		m_OccX += dx;
		m_OccY += dy;
		m_ApX += dx;
		m_ApY += dy;
		m_Implant.getImplant().setOcclusalX(m_OccX);
		m_Implant.getImplant().setOcclusalY(m_OccY);
		m_Implant.getImplant().setApicalX(m_ApX);
		m_Implant.getImplant().setApicalY(m_ApY);
		m_Moved = true;
	}

	/** @return the body in image pixels times scale: a rectangle along the axis */
	private Shape getShape(double scale) {
		double len = Math.hypot(m_ApX - m_OccX, m_ApY - m_OccY);
		double w = m_Implant.getImplant().getDisplayDiam() / m_PixelSize;
		AffineTransform at = getAxisTransform(scale);
		return at.createTransformedShape(new Rectangle2D.Double(-w / 2, 0, w, len));
	}

	/** Local coordinates: x across the implant, y from occlusal (0) to apical. */
	private AffineTransform getAxisTransform(double scale) {
		AffineTransform at = AffineTransform.getScaleInstance(scale, scale);
		at.translate(m_OccX, m_OccY);
		at.rotate(Math.atan2(m_ApY - m_OccY, m_ApX - m_OccX) - Math.PI / 2);
		return at;
	}

	/**
	 * @param p point in image pixels times scale
	 * @param minY first image row shown
	 * @return true if the point is on the implant (with a few pixels tolerance)
	 */
	public boolean contains(Point p, double scale, int minY) {
		Shape s = getShape(scale);
		return new BasicStroke(8f).createStrokedShape(s).contains(p.x, p.y + minY * scale) || s.contains(p.x, p.y + minY * scale);
	}

	/**
	 * Draws the implant into an image shown at the given zoom.
	 * @param filled fill the body (with the voxel model's side view when given)
	 * @param outlined draw the outline
	 * @param showActive draw an activated implant in the highlight colour
	 */
	public void drawOnImage(BufferedImage image, boolean filled, boolean outlined, double zoom, boolean showActive) {
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Color c = showActive && m_Activated ? ACTIVE_COLOR : COLOR;
		Shape s = getShape(zoom);
		if (filled) {
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
			g.setColor(c);
			if (m_Silhouette != null) {
				double len = Math.hypot(m_ApX - m_OccX, m_ApY - m_OccY);
				double w = m_Implant.getImplant().getDisplayDiam() / m_PixelSize;
				AffineTransform at = getAxisTransform(zoom);
				at.translate(-w / 2, 0);
				at.scale(w / m_Silhouette.getWidth(), len / m_Silhouette.getHeight());
				g.setClip(s);
				g.drawImage(m_Silhouette, at, null);
				g.setClip(null);
			} else {
				g.fill(s);
			}
			g.setComposite(AlphaComposite.SrcOver);
		}
		if (outlined) {
			g.setColor(c);
			g.setStroke(new BasicStroke(m_Activated && showActive ? 2f : 1f));
			g.draw(s);
		}
		g.dispose();
	}
}
