/*
 * Told when the user commits a new value in an RxTextField, by Enter or by leaving the field.
 */
package belsatec.uikit;

import java.awt.Component;

public interface IRxTextFieldListener {
	/** @param comp the field whose value changed */
	void valueChanged(Component comp);
}
