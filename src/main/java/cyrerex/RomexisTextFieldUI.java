/*
 * Text field UI that applies the look-and-feel font and, when RomexisLookAndFeel.m_IsMac is set,
 * adds Meta-C, Meta-V and Meta-X handling. Each combination is routed to the field's own ActionMap
 * entry for the matching DefaultEditorKit copy, paste or cut action.
 */
package cyrerex;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTextFieldUI;
import javax.swing.text.DefaultEditorKit;

public class RomexisTextFieldUI extends BasicTextFieldUI {
	public static ComponentUI createUI(JComponent ta){
		return new RomexisTextFieldUI();
	}    

	public void installUI(JComponent c) {
		super.installUI(c);
		RomexisLookAndFeel.setFont(c);
		if (RomexisLookAndFeel.m_IsMac) {
			KeyAdapter ka = new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					// Only presses with Meta held are handled. The key char is compared
					// case-sensitively, so a shifted letter matches none of the branches.
					if ((e.getModifiersEx() & InputEvent.META_DOWN_MASK) != 0) {
						char k = e.getKeyChar();
						if (k == 'c') {
							AbstractAction copyAction = new DefaultEditorKit.CopyAction();
							// The action's NAME is the key under which the editor kit registers it
							// in the field's ActionMap. The field must have an entry under that
							// name, since the result is used without a null check.
							String actionName = (String) copyAction.getValue(Action.NAME);
							Action a = c.getActionMap().get(actionName);
							a.actionPerformed(new ActionEvent(c, e.getID(), actionName));
						}
						if (k == 'v') {
							AbstractAction pasteAction = new DefaultEditorKit.PasteAction();
							String actionName = (String) pasteAction.getValue(Action.NAME);
							Action a = c.getActionMap().get(actionName);
							a.actionPerformed(new ActionEvent(c, e.getID(), actionName));
						}
						if (k == 'x') {
							AbstractAction cutAction = new DefaultEditorKit.CutAction();
							String actionName = (String) cutAction.getValue(Action.NAME);
							Action a = c.getActionMap().get(actionName);
							a.actionPerformed(new ActionEvent(c, e.getID(), actionName));
						}
					}
				}
			};
			c.addKeyListener(ka);
		}
	}
}
