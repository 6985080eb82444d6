/*
 * The arrangement of image cells in a multi-image view: type 1 lays out rows, type 2 columns,
 * and the layout array gives the number of cells in each row (or column), e.g. {2, 1} is two
 * cells above one. Layouts are kept in settings as "type:n,n,...".
 */
package sellemex.types;

import java.util.Arrays;

import sellemex.melmetra.TemplateImage;

public class ImageLayout {

	public static final int TYPE_ROWS = 1;
	public static final int TYPE_COLUMNS = 2;

	private int[] m_Layout;
	private int m_LayoutType;

	/**
	 * @param layout cells in each row or column; the array is used as it is, not copied
	 * @param layoutType TYPE_ROWS or TYPE_COLUMNS
	 */
	public ImageLayout(int[] layout, int layoutType) {
		m_Layout = layout;
		m_LayoutType = layoutType;
	}

	public int[] getLayout() { return m_Layout; }
	public int getLayoutType() { return m_LayoutType; }

	/** @return the place of the cell in reading order, counted from 0 (row and column from 0) */
	public int getCellOrderNumber(int row, int col) {
		int n = 0;
		for (int i = 0; i < row && i < m_Layout.length; i++)
			n += m_Layout[i];
		return n + col;
	}

	/** @return e.g. "rows 2,1" */
	public String getLayoutAsString() {
		return (m_LayoutType == TYPE_COLUMNS ? "columns " : "rows ") + join(m_Layout);
	}

	private static String join(int[] a) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.length; i++)
			sb.append(i > 0 ? "," : "").append(a[i]);
		return sb.toString();
	}

	/**
	 * Adds one cell: to the last row while it holds fewer cells than the preferred layout allows
	 * in a row, else as a new row.
	 */
	public void addCell(ImageLayout preferred) {
		int max = 1;
		if (preferred != null)
			for (int n : preferred.getLayout())
				max = Math.max(max, n);
		if (m_Layout.length > 0 && m_Layout[m_Layout.length - 1] < max) {
			m_Layout[m_Layout.length - 1]++;
		} else {
			m_Layout = Arrays.copyOf(m_Layout, m_Layout.length + 1);
			m_Layout[m_Layout.length - 1] = 1;
		}
	}

	/** Removes one cell from the row (or column); a row left empty is dropped. */
	public void removeCell(int row) {
		if (row < 0 || row >= m_Layout.length)
			return;
		if (m_Layout[row] > 1) {
			m_Layout[row]--;
			return;
		}
		int[] l = new int[m_Layout.length - 1];
		System.arraycopy(m_Layout, 0, l, 0, row);
		System.arraycopy(m_Layout, row + 1, l, row, l.length - row);
		m_Layout = l;
	}

	/** @return a row layout with the frames of the template in each of its rows; one cell without template */
	public static ImageLayout fromTemplate(CTemplate ctemplate) {
		if (ctemplate == null || ctemplate.getCTemplateImages().isEmpty())
			return new ImageLayout(new int[] { 1 }, TYPE_ROWS);
		int rows = 0;
		for (CTemplateImage cti : ctemplate.getCTemplateImages())
			rows = Math.max(rows, cti.getTemplateImage().getRowNo());
		int[] layout = new int[Math.max(rows, 1)];
		for (CTemplateImage cti : ctemplate.getCTemplateImages()) {
			TemplateImage ti = cti.getTemplateImage();
			layout[Math.max(ti.getRowNo(), 1) - 1]++;
		}
		return new ImageLayout(layout, TYPE_ROWS);
	}

	/** @return "type:n,n,..." */
	public static String serializeToString(ImageLayout layout) {
		return layout.m_LayoutType + ":" + join(layout.m_Layout);
	}

	/** @return the layout written by serializeToString, or null for a malformed text */
	public static ImageLayout deserializeFromString(String s) {
		if (s == null)
			return null;
		try {
			String[] p = s.trim().split(":");
			String[] cells = p[1].split(",");
			int[] layout = new int[cells.length];
			for (int i = 0; i < cells.length; i++)
				layout[i] = Integer.parseInt(cells[i].trim());
			return new ImageLayout(layout, Integer.parseInt(p[0].trim()));
		} catch (RuntimeException e) {
			return null;
		}
	}
}
