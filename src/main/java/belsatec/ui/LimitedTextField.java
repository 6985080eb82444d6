/*
 * JavaFX text field that refuses input beyond a maximum number of characters.
 */
package belsatec.ui;

import javafx.scene.control.TextField;

public class LimitedTextField extends TextField {

	private final int m_MaxLength;

	public LimitedTextField(int maxLength) {
		this(null, maxLength);
	}

	/** A field holding the text, cut to maxLength characters. */
	public LimitedTextField(String text, int maxLength) {
		m_MaxLength = maxLength;
		if (text != null)
			setText(text.length() > maxLength ? text.substring(0, maxLength) : text);
	}

	@Override
	public void replaceText(int start, int end, String text) {
		int room = m_MaxLength - (getLength() - (end - start));
		if (room <= 0 && !text.isEmpty())
			return;
		super.replaceText(start, end, text.length() > room ? text.substring(0, Math.max(0, room)) : text);
	}

	@Override
	public void replaceSelection(String text) {
		int sel = getSelection().getLength();
		int room = m_MaxLength - (getLength() - sel);
		super.replaceSelection(text.length() > room ? text.substring(0, Math.max(0, room)) : text);
	}
}
