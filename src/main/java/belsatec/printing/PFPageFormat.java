/*
 * Paper size, orientation and margins of a printed page. The page size and margins are those of
 * the page as printed (a landscape page is wider than tall); toPageFormat gives the matching
 * java.awt.print page format with the whole paper imageable, since the page draws its margins
 * itself.
 */
package belsatec.printing;

import java.awt.print.PageFormat;
import java.awt.print.Paper;

public class PFPageFormat
{
	public static final int PORTRAIT = 0;
	public static final int LANDSCAPE = 1;

	/** Paper size in points, portrait. */
	private double m_PaperWidth;
	private double m_PaperHeight;
	private int m_Orientation = PORTRAIT;
	/** Margins of the page as printed, in points. */
	private double m_Top, m_Bottom, m_Left, m_Right;

	/** Takes paper, orientation and margins (the imageable area) from the given format. */
	public PFPageFormat(PageFormat pf)
	{
		Paper paper = pf.getPaper();
		m_PaperWidth = paper.getWidth();
		m_PaperHeight = paper.getHeight();
		m_Left = paper.getImageableX();
		m_Top = paper.getImageableY();
		m_Right = paper.getWidth() - paper.getImageableX() - paper.getImageableWidth();
		m_Bottom = paper.getHeight() - paper.getImageableY() - paper.getImageableHeight();
		if (pf.getOrientation() != PageFormat.PORTRAIT)
			setPageOrientation(LANDSCAPE);
	}

	public PFPageFormat(PFPageFormat other)
	{
		m_PaperWidth = other.m_PaperWidth;
		m_PaperHeight = other.m_PaperHeight;
		m_Orientation = other.m_Orientation;
		m_Top = other.m_Top;
		m_Bottom = other.m_Bottom;
		m_Left = other.m_Left;
		m_Right = other.m_Right;
	}

	public int getPageOrientation()
	{
		return m_Orientation;
	}

	/** @param orientation PORTRAIT or LANDSCAPE; the margins turn with the page */
	public void setPageOrientation(int orientation)
	{
		int o = orientation == LANDSCAPE ? LANDSCAPE : PORTRAIT;
		if (o == m_Orientation)
			return;
		double top = m_Top;
		if (o == LANDSCAPE)
		{
			m_Top = m_Left;
			m_Left = m_Bottom;
			m_Bottom = m_Right;
			m_Right = top;
		}
		else
		{
			m_Top = m_Right;
			m_Right = m_Bottom;
			m_Bottom = m_Left;
			m_Left = top;
		}
		m_Orientation = o;
	}

	/** @return size of the page as printed */
	public PFSize getPageSize()
	{
		double w = m_Orientation == LANDSCAPE ? m_PaperHeight : m_PaperWidth;
		double h = m_Orientation == LANDSCAPE ? m_PaperWidth : m_PaperHeight;
		return new PFSize(PFInchUnit.fromPoints(w), PFInchUnit.fromPoints(h));
	}

	public PFUnit getTopMargin()
	{
		return PFInchUnit.fromPoints(m_Top);
	}

	public PFUnit getBottomMargin()
	{
		return PFInchUnit.fromPoints(m_Bottom);
	}

	public PFUnit getLeftMargin()
	{
		return PFInchUnit.fromPoints(m_Left);
	}

	public PFUnit getRightMargin()
	{
		return PFInchUnit.fromPoints(m_Right);
	}

	public void setTopMargin(PFUnit margin)
	{
		m_Top = margin.getPoints();
	}

	public void setBottomMargin(PFUnit margin)
	{
		m_Bottom = margin.getPoints();
	}

	public void setLeftMargin(PFUnit margin)
	{
		m_Left = margin.getPoints();
	}

	public void setRightMargin(PFUnit margin)
	{
		m_Right = margin.getPoints();
	}

	/** @return the format for java.awt.print, whole paper imageable */
	public PageFormat toPageFormat()
	{
		Paper paper = new Paper();
		paper.setSize(m_PaperWidth, m_PaperHeight);
		paper.setImageableArea(0, 0, m_PaperWidth, m_PaperHeight);
		PageFormat pf = new PageFormat();
		pf.setPaper(paper);
		pf.setOrientation(m_Orientation == LANDSCAPE ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT);
		return pf;
	}
}
