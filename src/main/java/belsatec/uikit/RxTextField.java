/*
 * Text field of the dialogs. Its type decides what may be typed: any text, text whose words are
 * capitalised or turned to upper or lower case, whole numbers, or decimal numbers that are kept
 * between a minimum and a maximum and shown with a set number of decimals. It can limit its
 * length, remembers whether the user changed it, and tells IRxTextFieldListeners when a value is
 * committed by Enter or by leaving the field.
 */
package belsatec.uikit;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.LinkedList;
import java.util.Locale;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.PlainDocument;

public class RxTextField extends JTextField {
	private static final long serialVersionUID = 1L;

	public static final int TYPE_TEXT = 0;
	public static final int TYPE_CAPITALIZED = 1;
	public static final int TYPE_UPPER_CASE = 2;
	public static final int TYPE_LOWER_CASE = 3;
	public static final int TYPE_INTEGER = 4;
	public static final int TYPE_DECIMAL = 5;

	private final int m_Type;
	private int m_MaxLength = 0;
	private int m_Decimals = 2;
	private double m_MinValue = -Double.MAX_VALUE;
	private double m_MaxValue = Double.MAX_VALUE;
	private boolean m_Dirty = false;
	private boolean m_Setting = false;
	private String m_CommittedText = "";
	private final LinkedList<IRxTextFieldListener> m_Listeners = new LinkedList<>();

	public RxTextField(int columns) {
		this(columns, TYPE_TEXT);
	}

	/** @param type one of the TYPE_ constants */
	public RxTextField(int columns, int type) {
		super(columns);
		m_Type = type;
		((PlainDocument) getDocument()).setDocumentFilter(new InputFilter());
		getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) { changed(); }
			public void removeUpdate(DocumentEvent e) { changed(); }
			public void changedUpdate(DocumentEvent e) { changed(); }
		});
		addActionListener(e -> commit());
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				commit();
			}
		});
		if (type == TYPE_INTEGER || type == TYPE_DECIMAL)
			setHorizontalAlignment(RIGHT);
	}

	/** A number field of the given type showing the given number of decimals. */
	public RxTextField(int columns, int type, int decimals) {
		this(columns, type);
		m_Decimals = decimals;
	}

	private void changed() {
		if (!m_Setting)
			m_Dirty = true;
	}

	@Override
	public void setText(String t) {
		m_Setting = true;
		try {
			super.setText(t);
		} finally {
			m_Setting = false;
		}
		m_CommittedText = getText();
	}

	/** True when the user has changed the text since it was last set by the program. */
	public boolean isDirty() {
		return m_Dirty;
	}

	/** Longest text allowed; 0 for no limit. */
	public void setMaxLength(int maxLength) {
		m_MaxLength = maxLength;
	}

	public void setNumberOfDecimals(int decimals) {
		m_Decimals = decimals;
	}

	public void setMinValue(double min) {
		m_MinValue = min;
	}

	public void setMaxValue(double max) {
		m_MaxValue = max;
	}

	public double getMinValueD() {
		return m_MinValue;
	}

	public double getMaxValueD() {
		return m_MaxValue;
	}

	/** The number shown, or null when the text is not a number. */
	public Double getDoubleValue() {
		try {
			return Double.valueOf(getText().trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Shows the number, with the field's number of decimals unless it holds whole numbers. */
	public void setDoubleValue(double value) {
		if (m_Type == TYPE_INTEGER)
			setText(Long.toString(Math.round(value)));
		else
			setText(String.format(Locale.ROOT, "%." + m_Decimals + "f", value));
	}

	public void addTextFieldListener(IRxTextFieldListener listener) {
		m_Listeners.add(listener);
	}

	/**
	 * Takes the typed text as the field's value: numbers are brought into range and reformatted,
	 * and the listeners are told when the value differs from the last one.
	 */
	private void commit() {
		if (m_Type == TYPE_INTEGER || m_Type == TYPE_DECIMAL) {
			Double d = getDoubleValue();
			if (d != null) {
				double v = Math.max(m_MinValue, Math.min(m_MaxValue, d));
				boolean dirty = m_Dirty;
				setDoubleValue(v);
				m_Dirty = dirty;
			}
		}
		String text = getText();
		if (text.equals(m_CommittedText))
			return;
		m_CommittedText = text;
		for (IRxTextFieldListener l : new LinkedList<>(m_Listeners))
			l.valueChanged(this);
	}

	/** Refuses what the type does not allow and text beyond the length limit. */
	private class InputFilter extends DocumentFilter {
		@Override
		public void insertString(FilterBypass fb, int offset, String str, AttributeSet attr)
				throws BadLocationException {
			replace(fb, offset, 0, str, attr);
		}

		@Override
		public void replace(FilterBypass fb, int offset, int length, String str, AttributeSet attrs)
				throws BadLocationException {
			if (str == null)
				str = "";
			String old = fb.getDocument().getText(0, fb.getDocument().getLength());
			switch (m_Type) {
			case TYPE_UPPER_CASE:
				str = str.toUpperCase();
				break;
			case TYPE_LOWER_CASE:
				str = str.toLowerCase();
				break;
			case TYPE_CAPITALIZED:
				if (!str.isEmpty() && (offset == 0 || Character.isWhitespace(old.charAt(offset - 1))))
					str = Character.toUpperCase(str.charAt(0)) + str.substring(1);
				break;
			case TYPE_INTEGER:
				if (!str.matches("-?[0-9]*"))
					return;
				break;
			case TYPE_DECIMAL:
				if (!str.matches("-?[0-9]*([.,][0-9]*)?"))
					return;
				break;
			default:
				break;
			}
			if (m_MaxLength > 0 && old.length() - length + str.length() > m_MaxLength)
				str = str.substring(0, Math.max(0, m_MaxLength - (old.length() - length)));
			fb.replace(offset, length, str, attrs);
		}
	}
}
