/*
 * A document of printed pages. printPreview shows the pages and prints them on request through
 * java.awt.print, optionally after the system page and print dialogs.
 */
package belsatec.printing;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

public class PFDocument
{
	/** printPreview result: the document was sent to the printer. */
	public static final int PRINTED = 0;
	/** printPreview result: printing failed. */
	public static final int PRINT_FAILED = 1;
	/** printPreview result: the user cancelled. */
	public static final int CANCELLED = 2;

	/** Height of a previewed page in pixels. */
	private static final int PREVIEW_HEIGHT = 700;

	private final List<PFPage> m_Pages = new ArrayList<PFPage>();
	private String m_DocumentName = "";
	private boolean m_ShowPageDialog = false;
	private boolean m_ShowPrintDialog = true;
	private PrinterJob m_PrinterJob;

	/** @return a new (not yet added) page in the default format of the default printer */
	public PFPage getPrinterPage()
	{
		return new PFPage(new PFPageFormat(getPrinterJob().defaultPage()));
	}

	public void addPage(PFPage page)
	{
		m_Pages.add(page);
	}

	public void setDocumentName(String name)
	{
		m_DocumentName = name;
	}

	/** Whether the system page setup dialog is shown before printing. */
	public void showPageDialog(boolean show)
	{
		m_ShowPageDialog = show;
	}

	/** Whether the system print dialog is shown before printing. */
	public void showPrintDialog(boolean show)
	{
		m_ShowPrintDialog = show;
	}

	private PrinterJob getPrinterJob()
	{
		if (m_PrinterJob == null)
			m_PrinterJob = PrinterJob.getPrinterJob();
		return m_PrinterJob;
	}

	/**
	 * Shows the pages in a modal preview and prints them if the user chooses so.
	 * @return PRINTED, PRINT_FAILED or CANCELLED
	 */
	public int printPreview(Frame parent)
	{
		JDialog dlg = new JDialog(parent, m_DocumentName, true);
		JPanel pages = new JPanel();
		pages.setLayout(new BoxLayout(pages, BoxLayout.Y_AXIS));
		for (PFPage page : m_Pages)
		{
			JLabel l = new JLabel(new ImageIcon(renderPage(page, PREVIEW_HEIGHT)));
			l.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			pages.add(l);
		}
		final int[] result = { CANCELLED };
		JButton print = new JButton(RxText.L_PRINT);
		print.addActionListener(e -> {
			result[0] = print();
			if (result[0] != CANCELLED)
				dlg.dispose();
		});
		JButton cancel = new JButton(RxText.L_CANCEL);
		cancel.addActionListener(e -> dlg.dispose());
		JPanel buttons = new JPanel();
		buttons.add(Box.createHorizontalGlue());
		buttons.add(print);
		buttons.add(cancel);
		dlg.getContentPane().add(new JScrollPane(pages), BorderLayout.CENTER);
		dlg.getContentPane().add(buttons, BorderLayout.SOUTH);
		dlg.getRootPane().setDefaultButton(print);
		dlg.pack();
		dlg.setLocationRelativeTo(parent);
		dlg.setVisible(true);
		return result[0];
	}

	/**
	 * Prints the pages, showing the system dialogs if set.
	 * @return PRINTED, PRINT_FAILED or CANCELLED
	 */
	public int print()
	{
		PrinterJob job = getPrinterJob();
		job.setJobName(m_DocumentName);
		Book book = new Book();
		for (PFPage page : m_Pages)
		{
			PageFormat pf = page.toPageFormat();
			if (m_ShowPageDialog)
			{
				PageFormat chosen = job.pageDialog(pf);
				if (chosen == pf)
					return CANCELLED;
				pf = chosen;
			}
			book.append(page, pf);
		}
		job.setPageable(book);
		if (m_ShowPrintDialog && !job.printDialog())
			return CANCELLED;
		try
		{
			job.print();
			return PRINTED;
		}
		catch (PrinterException e)
		{
			RxLogWriter.LOG.error("PFDocument.print", e);
			JOptionPane.showMessageDialog(null, e.getMessage(), RxText.L_PRINT, JOptionPane.ERROR_MESSAGE);
			return PRINT_FAILED;
		}
	}

	/** Draws the page into an image of the given height. */
	private static BufferedImage renderPage(PFPage page, int height)
	{
		PFSize ps = page.getPageFormat().getPageSize();
		double scale = height / ps.getHeight().getPoints();
		int width = (int) Math.round(ps.getWidth().getPoints() * scale);
		BufferedImage img = new BufferedImage(Math.max(width, 1), height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.scale(scale, scale);
		page.paint(g);
		g.dispose();
		return img;
	}
}
