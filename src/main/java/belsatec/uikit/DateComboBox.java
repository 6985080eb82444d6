/*
 * Date chooser made of three combo boxes, for the day, the month and the year of a given range.
 * Each box also has an empty entry, so "no date" can be shown and chosen; the date is read and
 * set as a Calendar or as an int yyyymmdd, where 0 (or any value without a year) means no date.
 */
package belsatec.uikit;

import java.awt.Dimension;
import java.text.DateFormatSymbols;
import java.util.Calendar;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JPanel;

public class DateComboBox extends JPanel {
	private static final long serialVersionUID = 1L;

	private final JComboBox<String> m_Day = new JComboBox<>();
	private final JComboBox<String> m_Month = new JComboBox<>();
	private final JComboBox<String> m_Year = new JComboBox<>();
	private final int m_FirstYear;

	/** Day, month and year, in that order, for the years firstYear to lastYear. */
	public DateComboBox(int firstYear, int lastYear, boolean editable) {
		this(false, firstYear, lastYear, editable);
	}

	/**
	 * @param yearFirst put the year first and the day last
	 * @param editable  whether the user may change the date
	 */
	public DateComboBox(boolean yearFirst, int firstYear, int lastYear, boolean editable) {
		m_FirstYear = firstYear;
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		m_Day.addItem("");
		for (int d = 1; d <= 31; d++)
			m_Day.addItem(Integer.toString(d));
		m_Month.addItem("");
		String[] months = new DateFormatSymbols().getShortMonths();
		for (int m = 0; m < 12; m++)
			m_Month.addItem(months[m]);
		m_Year.addItem("");
		for (int y = firstYear; y <= lastYear; y++)
			m_Year.addItem(Integer.toString(y));
		JComboBox<?>[] order = yearFirst ? new JComboBox<?>[] { m_Year, m_Month, m_Day }
				: new JComboBox<?>[] { m_Day, m_Month, m_Year };
		for (int i = 0; i < order.length; i++) {
			if (i > 0)
				add(Box.createHorizontalStrut(4));
			order[i].setEnabled(editable);
			order[i].setMaximumSize(new Dimension(order[i].getPreferredSize().width, order[i].getPreferredSize().height));
			add(order[i]);
		}
	}

	/** The date as yyyymmdd, with 0 for a part that is not chosen; 0 when no year is chosen. */
	public int getDateInt() {
		int y = m_Year.getSelectedIndex() > 0 ? m_FirstYear + m_Year.getSelectedIndex() - 1 : 0;
		if (y == 0)
			return 0;
		int m = Math.max(0, m_Month.getSelectedIndex());
		int d = Math.max(0, m_Day.getSelectedIndex());
		return y * 10000 + m * 100 + d;
	}

	/** Shows the yyyymmdd date; 0 or a year outside the range clears the boxes. */
	public void setDateInt(int date) {
		int y = date / 10000, m = date / 100 % 100, d = date % 100;
		int yi = y - m_FirstYear + 1;
		if (date <= 0 || yi < 1 || yi >= m_Year.getItemCount()) {
			m_Year.setSelectedIndex(0);
			m_Month.setSelectedIndex(0);
			m_Day.setSelectedIndex(0);
			return;
		}
		m_Year.setSelectedIndex(yi);
		m_Month.setSelectedIndex(m <= 12 ? m : 0);
		m_Day.setSelectedIndex(d <= 31 ? d : 0);
	}

	/** The chosen date at the start of the day, or null when no full date is chosen. */
	public Calendar getDate() {
		int date = getDateInt();
		if (date == 0 || date / 100 % 100 == 0 || date % 100 == 0)
			return null;
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.setLenient(true);
		cal.set(date / 10000, date / 100 % 100 - 1, date % 100);
		return cal;
	}

	public void setDate(Calendar cal) {
		setDateInt(cal == null ? 0
				: cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH));
	}
}
