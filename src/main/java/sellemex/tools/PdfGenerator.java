/*
 * Makes PDF reports of a set of named values and a list of records (rows): the pages are drawn
 * with Java 2D (so any script and images can be shown) and written as a PDF with one image per
 * page. A named layout (resource reports/<name>.properties) can set the title, the order of the
 * values and their labels; without one every value is shown, labelled by the value of
 * "label<Name>" when given.
 */
package sellemex.tools;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;

public class PdfGenerator {

	/** A4 at 150 dots per inch. */
	private static final int PAGE_W = 1240, PAGE_H = 1754, MARGIN = 90;

	protected final IBaseProxy m_BaseProxy;
	private Properties m_MainLayout;
	private Properties m_SubLayout;
	private String m_TargetFile;

	public PdfGenerator(IBaseProxy baseProxy) {
		m_BaseProxy = baseProxy;
	}

	/** @return true if the layout of the main page was found */
	public boolean loadMainReport(String name) {
		m_MainLayout = loadLayout(name);
		return m_MainLayout != null;
	}

	/** @return true if the layout of the records was found */
	public boolean loadSubReport(String name) {
		m_SubLayout = loadLayout(name);
		return m_SubLayout != null;
	}

	private static Properties loadLayout(String name) {
		try (InputStream in = PdfGenerator.class.getResourceAsStream("reports/" + name + ".properties")) {
			if (in == null)
				return null;
			Properties p = new Properties();
			p.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
			return p;
		} catch (IOException e) {
			return null;
		}
	}

	/** @param path file to write the PDF to (otherwise a file in the temp folder) */
	public void setTargetFile(String path) {
		m_TargetFile = path;
	}

	/**
	 * @param params the report's values by name (texts, numbers, dates, images)
	 * @param rows the records; their getters give their values
	 * @param rowName name of the kind of record (the default title of the records)
	 * @param fileName name of the file in the temp folder when no target file is set, or null
	 * @param cjk true if the texts hold Chinese, Japanese or Korean characters
	 * @return the written PDF file
	 */
	protected File generatePDF(Map<String, Object> params, List<Object> rows, String rowName, String fileName, boolean cjk)
			throws Exception {
		Font font = new Font(cjk ? Font.DIALOG : Font.SANS_SERIF, Font.PLAIN, 22);
		Pages pages = new Pages(font);
		Object docTitle = params.get("documentTitle");
		pages.title(m_MainLayout != null ? m_MainLayout.getProperty("title", "") : docTitle != null ? docTitle.toString() : "");
		for (Map.Entry<String, Object> e : ordered(params, m_MainLayout).entrySet())
			pages.value(e.getKey(), e.getValue());
		if (rows != null && !rows.isEmpty()) {
			pages.title(m_SubLayout != null ? m_SubLayout.getProperty("title", rowName) : rowName);
			for (Object row : rows) {
				for (Map.Entry<String, Object> e : ordered(beanValues(row), m_SubLayout).entrySet())
					pages.value(e.getKey(), e.getValue());
				pages.separator();
			}
		}
		File file = m_TargetFile != null ? new File(m_TargetFile)
				: new File(FileTools.getTempDir(), fileName != null ? fileName : rowName + "_" + System.currentTimeMillis() + ".pdf");
		try (OutputStream out = new FileOutputStream(file)) {
			writePdf(pages.finish(), out);
		}
		return file;
	}

	/** @return label to value, in the layout's order (or as given, labelled by label<Name>) */
	private static Map<String, Object> ordered(Map<String, Object> values, Properties layout) {
		LinkedHashMap<String, Object> out = new LinkedHashMap<>();
		if (layout != null) {
			for (String f : layout.getProperty("fields", "").split(",")) {
				String key = f.trim();
				if (!key.isEmpty() && values.get(key) != null)
					out.put(layout.getProperty(key, key), values.get(key));
			}
			return out;
		}
		for (Map.Entry<String, Object> e : values.entrySet()) {
			String k = e.getKey();
			if (k.startsWith("label") || k.equals("documentTitle") || e.getValue() == null)
				continue;
			Object label = values.get("label" + Character.toUpperCase(k.charAt(0)) + k.substring(1));
			out.put(label != null ? label.toString() : k, e.getValue());
		}
		return out;
	}

	/** @return the values of the record's getters by property name */
	private static Map<String, Object> beanValues(Object row) {
		LinkedHashMap<String, Object> values = new LinkedHashMap<>();
		for (Method m : row.getClass().getMethods()) {
			String n = m.getName();
			if (n.startsWith("get") && n.length() > 3 && m.getParameterCount() == 0 && !n.equals("getClass")) {
				try {
					values.put(Character.toLowerCase(n.charAt(3)) + n.substring(4), m.invoke(row));
				} catch (ReflectiveOperationException e) {
					// a getter that fails is left out
				}
			}
		}
		return values;
	}

	/** Draws the report onto page images. */
	private static class Pages {
		private final ArrayList<BufferedImage> m_Pages = new ArrayList<>();
		private final Font m_Font;
		private Graphics2D m_G;
		private int m_Y;

		Pages(Font font) {
			m_Font = font;
			newPage();
		}

		private void newPage() {
			if (m_G != null)
				m_G.dispose();
			BufferedImage page = new BufferedImage(PAGE_W, PAGE_H, BufferedImage.TYPE_INT_RGB);
			m_Pages.add(page);
			m_G = page.createGraphics();
			m_G.setColor(Color.WHITE);
			m_G.fillRect(0, 0, PAGE_W, PAGE_H);
			m_G.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			m_G.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			m_G.setColor(Color.BLACK);
			m_Y = MARGIN;
		}

		private void need(int h) {
			if (m_Y + h > PAGE_H - MARGIN)
				newPage();
		}

		void title(String text) {
			if (text == null || text.isEmpty())
				return;
			m_G.setFont(m_Font.deriveFont(Font.BOLD, 34f));
			need(60);
			m_Y += m_G.getFontMetrics().getAscent();
			m_G.drawString(text, MARGIN, m_Y);
			m_Y += 30;
		}

		void separator() {
			need(20);
			m_G.drawLine(MARGIN, m_Y + 8, PAGE_W - MARGIN, m_Y + 8);
			m_Y += 24;
		}

		void value(String label, Object value) {
			int labelW = 330, x = MARGIN + labelW, w = PAGE_W - MARGIN - x;
			if (value instanceof Image) {
				Image img = (Image) value;
				int iw = img.getWidth(null), ih = img.getHeight(null);
				if (iw <= 0 || ih <= 0)
					return;
				double s = Math.min(1.0, Math.min((double) w / iw, (PAGE_H - 2.0 * MARGIN) / ih));
				need((int) (ih * s) + 10);
				drawLabel(label, m_Y + 24);
				m_G.drawImage(img, x, m_Y, (int) (iw * s), (int) (ih * s), null);
				m_Y += (int) (ih * s) + 10;
				return;
			}
			String text = value instanceof Date ? DateFormat.getDateInstance().format((Date) value) : String.valueOf(value);
			if (text.isEmpty())
				return;
			m_G.setFont(m_Font);
			FontMetrics fm = m_G.getFontMetrics();
			boolean first = true;
			for (String line : wrap(text, fm, w)) {
				need(fm.getHeight());
				m_Y += fm.getHeight();
				if (first)
					drawLabel(label, m_Y);
				m_G.setFont(m_Font);
				m_G.drawString(line, x, m_Y);
				first = false;
			}
			m_Y += 6;
		}

		private void drawLabel(String label, int y) {
			m_G.setFont(m_Font.deriveFont(Font.BOLD));
			m_G.drawString(label, MARGIN, y);
		}

		private static List<String> wrap(String text, FontMetrics fm, int width) {
			ArrayList<String> lines = new ArrayList<>();
			for (String para : text.split("\\r?\\n")) {
				StringBuilder line = new StringBuilder();
				for (int i = 0; i < para.length(); i++) {
					line.append(para.charAt(i));
					if (fm.stringWidth(line.toString()) > width && line.length() > 1) {
						int cut = line.lastIndexOf(" ");
						cut = cut > 0 ? cut : line.length() - 1;
						lines.add(line.substring(0, cut));
						line.delete(0, cut).trimToSize();
						while (line.length() > 0 && line.charAt(0) == ' ')
							line.deleteCharAt(0);
					}
				}
				lines.add(line.toString());
			}
			return lines;
		}

		List<BufferedImage> finish() {
			m_G.dispose();
			return m_Pages;
		}
	}

	/** Writes a PDF with one full page image (deflated RGB) per page. */
	private static void writePdf(List<BufferedImage> pages, OutputStream out) throws IOException {
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		ArrayList<Integer> offsets = new ArrayList<>();
		int n = pages.size();
		// objects: 1 catalog, 2 pages, then per page: page, contents, image
		write(pdf, "%PDF-1.4\n");
		offsets.add(pdf.size());
		write(pdf, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
		offsets.add(pdf.size());
		StringBuilder kids = new StringBuilder();
		for (int i = 0; i < n; i++)
			kids.append(3 + i * 3).append(" 0 R ");
		write(pdf, "2 0 obj\n<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>\nendobj\n");
		for (int i = 0; i < n; i++) {
			BufferedImage img = pages.get(i);
			int page = 3 + i * 3, contents = page + 1, image = page + 2;
			// A4 in points
			String draw = "q 595 0 0 842 0 0 cm /Im0 Do Q\n";
			offsets.add(pdf.size());
			write(pdf, page + " 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /XObject << /Im0 " + image
					+ " 0 R >> >> /Contents " + contents + " 0 R >>\nendobj\n");
			offsets.add(pdf.size());
			write(pdf, contents + " 0 obj\n<< /Length " + draw.length() + " >>\nstream\n" + draw + "endstream\nendobj\n");
			byte[] data = deflateRGB(img);
			offsets.add(pdf.size());
			write(pdf, image + " 0 obj\n<< /Type /XObject /Subtype /Image /Width " + img.getWidth() + " /Height " + img.getHeight()
					+ " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length " + data.length + " >>\nstream\n");
			pdf.write(data);
			write(pdf, "\nendstream\nendobj\n");
		}
		int xref = pdf.size();
		StringBuilder sb = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
		for (int off : offsets)
			sb.append(String.format("%010d 00000 n \n", off));
		sb.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		write(pdf, sb.toString());
		pdf.writeTo(out);
	}

	private static byte[] deflateRGB(BufferedImage img) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (DeflaterOutputStream dos = new DeflaterOutputStream(bos, new Deflater(Deflater.BEST_SPEED))) {
			int w = img.getWidth();
			int[] row = new int[w];
			byte[] rgb = new byte[w * 3];
			for (int y = 0; y < img.getHeight(); y++) {
				img.getRGB(0, y, w, 1, row, 0, w);
				for (int x = 0; x < w; x++) {
					rgb[x * 3] = (byte) (row[x] >> 16);
					rgb[x * 3 + 1] = (byte) (row[x] >> 8);
					rgb[x * 3 + 2] = (byte) row[x];
				}
				dos.write(rgb);
			}
		}
		return bos.toByteArray();
	}

	private static void write(ByteArrayOutputStream out, String s) {
		byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
		out.write(b, 0, b.length);
	}
}
