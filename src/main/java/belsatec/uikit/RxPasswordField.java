/*
 * Password field of the dialogs that accepts at most a set number of characters.
 */
package belsatec.uikit;

import javax.swing.JPasswordField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.PlainDocument;

/**
 * Password field whose document filter cuts any typed or pasted text so that the content never
 * grows past m_MaxLength characters; with a limit of 0 or less, input is left as typed.
 */
public class RxPasswordField extends JPasswordField {
	private static final long serialVersionUID = 1L;

	private int m_MaxLength = 0;

	public RxPasswordField(int columns) {
		super(columns);
		((PlainDocument) getDocument()).setDocumentFilter(new DocumentFilter() {
			@Override
			public void insertString(FilterBypass fb, int offset, String str, AttributeSet attr)
					throws BadLocationException {
				// Insertions go through replace with nothing removed, so one truncation rule
				// covers both.
				replace(fb, offset, 0, str, attr);
			}

			@Override
			public void replace(FilterBypass fb, int offset, int length, String str, AttributeSet attrs)
					throws BadLocationException {
				// Length left once the replaced range goes; with limit 8, 6 characters, 2 selected
				// and "abcdef" pasted, len is 4 and "abcd" is kept.
				int len = fb.getDocument().getLength() - length;
				if (str != null && m_MaxLength > 0 && len + str.length() > m_MaxLength)
					str = str.substring(0, Math.max(0, m_MaxLength - len));
				fb.replace(offset, length, str, attrs);
			}
		});
	}

	/** Longest password allowed; 0 for no limit. */
	public void setMaxLength(int maxLength) {
		// Applies only to later edits; text already in the field stays.
		m_MaxLength = maxLength;
	}
}
