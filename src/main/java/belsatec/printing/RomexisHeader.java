/*
 * The standard header and footer of printed pages: the header shows a title and, if wanted, the
 * program logo in the top margin; the footer shows the print date and time in the bottom margin.
 */
package belsatec.printing;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

import ralradex.tools.RxLogWriter;

public class RomexisHeader
{
	/** Logo printed at the right of the header. */
	private static final String LOGO_RESOURCE = "/belsatec/printing/print_logo.png";
	/** Height of the logo as printed, in inches. */
	private static final double LOGO_HEIGHT = 0.4;

	/** Puts the title (left) and the logo (right) into the page's top margin. */
	public static void setRomexisHeader(PFPage page, String title, boolean addLogo)
	{
		PFSize area = page.getHeaderAreaSize();
		PFParagraph p = new PFParagraph();
		p.setText(title);
		PFUnit th = p.getTextHeight();
		p.setSize(new PFSize(area.getWidth(), th));
		// bottom line of the margin area
		p.setPosition(new PFPoint(new PFInchUnit(), area.getHeight().substract(th).substract(th.divide(2.0))));
		page.addHeader(p);
		if (!addLogo)
			return;
		BufferedImage logo = loadLogo();
		if (logo == null)
			return;
		double h = Math.min(LOGO_HEIGHT, area.getHeight().getPoints() / PFUnit.POINTS_PER_INCH * 0.8);
		double w = h * logo.getWidth() / logo.getHeight();
		PFImage img = new PFImage();
		img.setBufferedImage(logo);
		img.setSize(new PFSize(new PFInchUnit(w), new PFInchUnit(h)));
		PFUnit aw = PFInchUnit.fromPoints(area.getWidth().getPoints());
		PFUnit ah = PFInchUnit.fromPoints(area.getHeight().getPoints());
		// right end of the margin area, centred vertically
		img.setPosition(new PFPoint(aw.substract(w), ah.substract(h).divide(2.0)));
		page.addHeader(img);
	}

	/** Puts the print date and time into the page's bottom margin. */
	public static void setRomexisFooter(PFPage page)
	{
		PFSize area = page.getFooterAreaSize();
		PFParagraph p = new PFParagraph();
		p.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date()));
		PFUnit th = p.getTextHeight();
		p.setSize(new PFSize(area.getWidth(), th));
		p.setPosition(new PFPoint(new PFInchUnit(), PFInchUnit.fromPoints(th.getPoints() / 2.0)));
		page.addFooter(p);
	}

	private static BufferedImage loadLogo()
	{
		try (InputStream in = RomexisHeader.class.getResourceAsStream(LOGO_RESOURCE))
		{
			return in == null ? null : ImageIO.read(in);
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
			return null;
		}
	}
}
