/*
 * Base panel of the modules and administration panels: a panel laid out with a box layout along
 * the given axis, framed by a titled border when it has a title. A module asks it to put the
 * keyboard focus on its first control when it is shown. It keeps a flag of unsaved changes, which
 * accepting (onOK) or dropping (onCancel) the changes clears; subclasses extend these.
 */
package belsatec.uikit;

import java.awt.Component;
import java.awt.Container;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class RxPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/** raised by setDirty, lowered by setClean */
	private boolean m_bIsDirty = false;

	/**
	 * @param axis  BoxLayout.X_AXIS (0) or BoxLayout.Y_AXIS (1)
	 * @param title title of the border, or null for none
	 */
	public RxPanel(int axis, String title) {
		setLayout(new BoxLayout(this, axis));
		if (title != null)
			setBorder(BorderFactory.createTitledBorder(title));
	}

	/**
	 * Puts the keyboard focus, once the current event is handled, on the first visible control
	 * inside the panel that takes it, or on the panel itself.
	 */
	public void setInitialFocus() {
		SwingUtilities.invokeLater(() -> {
			Component c = findFocusable(this);
			if (c != null)
				c.requestFocusInWindow();
			else
				requestFocusInWindow();
		});
	}

	/** @return true when the panel has changes that are not saved */
	public boolean isDirty() {
		return m_bIsDirty;
	}

	/** Marks the panel as having unsaved changes. */
	protected void setDirty() {
		m_bIsDirty = true;
	}

	public void setClean() {
		m_bIsDirty = false;
	}

	/** The changes of the panel are accepted. */
	protected void onOK() {
		setClean();
	}

	/** The changes of the panel are dropped. */
	protected void onCancel() {
		setClean();
	}

	private static Component findFocusable(Container parent) {
		for (Component c : parent.getComponents()) {
			if (!c.isVisible() || !c.isEnabled())
				continue;
			if (c.isFocusable() && !(c instanceof JPanel))
				return c;
			if (c instanceof Container) {
				Component found = findFocusable((Container) c);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
