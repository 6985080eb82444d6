/*
 * One printed page: its format and the objects on it. Body objects are placed relative to the
 * printable area (inside the margins); header and footer objects relative to the top and bottom
 * margin areas.
 */
package belsatec.printing;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.ArrayList;
import java.util.List;

public class PFPage implements Printable
{
	private PFPageFormat m_PageFormat;
	private final List<PFPrintObject> m_Objects = new ArrayList<PFPrintObject>();
	private final List<PFPrintObject> m_Header = new ArrayList<PFPrintObject>();
	private final List<PFPrintObject> m_Footer = new ArrayList<PFPrintObject>();

	public PFPage(PFPageFormat pageFormat)
	{
		m_PageFormat = new PFPageFormat(pageFormat);
	}

	/** @return a copy of the page format; change it and give it back with setPageFormat */
	public PFPageFormat getPageFormat()
	{
		return new PFPageFormat(m_PageFormat);
	}

	public void setPageFormat(PFPageFormat pageFormat)
	{
		m_PageFormat = new PFPageFormat(pageFormat);
	}

	/** Adds an object placed relative to the printable area. */
	public void add(PFPrintObject object)
	{
		m_Objects.add(object);
	}

	/** Adds an object placed relative to the top margin area. */
	public void addHeader(PFPrintObject object)
	{
		m_Header.add(object);
	}

	/** Adds an object placed relative to the bottom margin area. */
	public void addFooter(PFPrintObject object)
	{
		m_Footer.add(object);
	}

	/** @return size of the area inside the margins */
	public PFSize getPrintableAreaSize()
	{
		PFSize ps = m_PageFormat.getPageSize();
		PFUnit w = ps.getWidth().substract(m_PageFormat.getLeftMargin()).substract(m_PageFormat.getRightMargin());
		PFUnit h = ps.getHeight().substract(m_PageFormat.getTopMargin()).substract(m_PageFormat.getBottomMargin());
		return new PFSize(w, h);
	}

	/** @return size of the top margin area, over the width of the printable area */
	public PFSize getHeaderAreaSize()
	{
		return new PFSize(getPrintableAreaSize().getWidth(), m_PageFormat.getTopMargin());
	}

	/** @return size of the bottom margin area, over the width of the printable area */
	public PFSize getFooterAreaSize()
	{
		return new PFSize(getPrintableAreaSize().getWidth(), m_PageFormat.getBottomMargin());
	}

	/** Draws the whole page; g is in points with its origin at the top left corner of the page. */
	public void paint(Graphics2D g)
	{
		PFSize ps = m_PageFormat.getPageSize();
		g.setColor(Color.WHITE);
		g.fill(new Rectangle2D.Double(0, 0, ps.getWidth().getPoints(), ps.getHeight().getPoints()));
		double left = m_PageFormat.getLeftMargin().getPoints();
		double top = m_PageFormat.getTopMargin().getPoints();
		double bodyHeight = getPrintableAreaSize().getHeight().getPoints();
		paintObjects(g, m_Header, left, 0);
		paintObjects(g, m_Objects, left, top);
		paintObjects(g, m_Footer, left, top + bodyHeight);
	}

	private static void paintObjects(Graphics2D g, List<PFPrintObject> objects, double x, double y)
	{
		for (PFPrintObject o : objects)
		{
			Graphics2D g2 = (Graphics2D) g.create();
			try
			{
				g2.translate(x, y);
				o.print(g2);
			}
			finally
			{
				g2.dispose();
			}
		}
	}

	/** Gives the java.awt.print format of this page. */
	public PageFormat toPageFormat()
	{
		return m_PageFormat.toPageFormat();
	}

	@Override
	public int print(java.awt.Graphics graphics, PageFormat pageFormat, int pageIndex)
	{
		Graphics2D g = (Graphics2D) graphics.create();
		try
		{
			g.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
			paint(g);
		}
		finally
		{
			g.dispose();
		}
		return PAGE_EXISTS;
	}
}
