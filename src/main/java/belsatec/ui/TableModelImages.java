/*
 * Table model of the image list views (image browser in table mode, attachments): one row per
 * decoded image. Which value a column shows follows from its header: the thumbnail, exposure date
 * and file name columns hand the image itself to their renderers, the others give texts such as
 * the comment, tooth sites, diagnosis, file format or the image size. Rows sort by exposure or
 * update time or by the column text, and the sort column's header shows the direction.
 */
package belsatec.ui;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;

import javax.swing.Icon;

import belsatec.res.img.ResImg;
import belsatec.uikit.RxTableModel;
import sellemex.melmetra.ImageInfo;
import sellemex.types.CDecodedImage;

public class TableModelImages extends RxTableModel<CDecodedImage> {
	private static final long serialVersionUID = 1L;

	/**
	 * @param columnHeaders titles of the columns, which also decide their contents
	 * @param data          first rows; may be null
	 */
	public TableModelImages(String[] columnHeaders, AbstractList<CDecodedImage> data) {
		super(columnHeaders, data);
		m_nSortCol = 1;
		m_bSortAsc = false;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		CDecodedImage cdi = getRowObject(rowIndex);
		if (cdi == null)
			return null;
		String h = getColumnName(columnIndex);
		if (h.equals(ResImg.L_BROWSER_COL_THUMBNAIL) || h.equals(ResImg.L_BROWSER_COL_EXPOSURE_DATE)
				|| h.equals(ResImg.L_ATTACHMENT_FILE_NAME))
			return cdi;
		ImageInfo info = cdi.getImageInfo();
		if (h.equals(ResImg.L_BROWSER_COL_UPDATED_DATE) || h.equals(ResImg.L_ATTACHMENT_ATTACHMENT_DATE))
			return info != null ? formatDate(info.getUpdatedDate(), info.getUpdatedTime()) : "";
		if (h.equals(ResImg.L_ATTACHMENT_FILE_DATE))
			return info != null ? formatDate(info.getImageDate(), info.getImageTime()) : "";
		if (h.equals(ResImg.L_IMPORT_IMAGE_INFORMATION))
			return getImageInfoText(cdi);
		if (h.equals(ResImg.L_BROWSER_COL_COMMENT))
			return nz(cdi.getCImage() != null ? cdi.getCImage().getStringAttrib(2) : null);
		if (h.equals(ResImg.L_BROWSER_COL_TOOTH_SITES))
			return nz(cdi.getToothSelection());
		if (h.equals(ResImg.L_BROWSER_COL_DIAGNOSIS) || h.equals(ResImg.L_BROWSER_COL_EVALUATION))
			return nz(cdi.getEvaluationText());
		if (h.equals(ResImg.L_ATTACHMENT_FORMAT))
			return info != null ? nz(info.getImageFormat()) : "";
		if (h.equals(ResImg.L_ATTACHMENT_ATTACHED_BY))
			return info != null ? Integer.toString(info.getUpdatedBy()) : "";
		return "";
	}

	private static String nz(String s) {
		return s != null ? s : "";
	}

	/** A date yyyymmdd with a time hhmmss... as yyyy-mm-dd hh:mm; empty for no date. */
	private static String formatDate(int date, int time) {
		if (date <= 0)
			return "";
		String d = String.format("%04d-%02d-%02d", date / 10000, date / 100 % 100, date % 100);
		if (time <= 0)
			return d;
		// Times are stored with milliseconds (hhmmssmmm) or without (hhmmss).
		int t = time > 235959 ? time / 1000 : time;
		return d + String.format(" %02d:%02d", t / 10000, t / 100 % 100);
	}

	/** Pixel size and depth of an image, such as "1200 x 900, 12 bit"; empty when unknown. */
	public static String getImageInfoText(CDecodedImage cdi) {
		if (cdi == null || cdi.getWidth() <= 0)
			return "";
		String s = cdi.getWidth() + " x " + cdi.getHeight();
		if (cdi.getBitsPerPixel() > 0)
			s += ", " + cdi.getBitsPerPixel() + " bit";
		return s;
	}

	/** The direction arrow for the sort column's header, none for the others. */
	public Icon getColumnIcon(int column) {
		if (column != m_nSortCol)
			return null;
		return m_bSortAsc ? RomexisToolBar.COLUMN_UP : RomexisToolBar.COLUMN_DOWN;
	}

	/** Sorts the rows: the date columns by date and time, the others by their text. */
	@Override
	public void sortData() {
		if (m_listData == null || m_listData.size() < 2 || m_nSortCol >= getColumnCount())
			return;
		final String h = getColumnName(m_nSortCol);
		Comparator<CDecodedImage> cmp;
		if (h.equals(ResImg.L_BROWSER_COL_EXPOSURE_DATE) || h.equals(ResImg.L_ATTACHMENT_FILE_DATE)
				|| h.equals(ResImg.L_BROWSER_COL_THUMBNAIL)) {
			cmp = Comparator.comparingLong(c -> c.getImageInfo() == null ? 0
					: c.getImageInfo().getImageDate() * 1000000000L + c.getImageInfo().getImageTime());
		} else if (h.equals(ResImg.L_BROWSER_COL_UPDATED_DATE) || h.equals(ResImg.L_ATTACHMENT_ATTACHMENT_DATE)) {
			cmp = Comparator.comparingLong(c -> c.getImageInfo() == null ? 0
					: c.getImageInfo().getUpdatedDate() * 1000000000L + c.getImageInfo().getUpdatedTime());
		} else {
			final int col = m_nSortCol;
			final ArrayList<CDecodedImage> rows = new ArrayList<>(m_listData);
			cmp = Comparator.comparing(c -> String.valueOf(getValueAt(rows.indexOf(c), col)),
					String.CASE_INSENSITIVE_ORDER);
		}
		if (!m_bSortAsc)
			cmp = cmp.reversed();
		ArrayList<CDecodedImage> sorted = new ArrayList<>(m_listData);
		sorted.sort(cmp);
		for (int i = 0; i < sorted.size(); i++)
			m_listData.set(i, sorted.get(i));
		fireTableDataChanged();
	}
}
