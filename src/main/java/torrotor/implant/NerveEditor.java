/*
 * The nerve drawing tools of a 3D view: one toggle button draws a mandibular nerve, the other
 * an endodontic canal. Each switches the matching drawing mode of the view on or off; the
 * buttons exclude each other.
 */
package torrotor.implant;

import java.awt.Frame;

import javax.swing.JToggleButton;

import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;

public class NerveEditor {

	private final ActionController m_Controller;
	private final String m_UIKey;
	private final JToggleButton m_DrawButton;
	private final JToggleButton m_DrawEndoButton;

	/**
	 * @param owner the window the tools belong to
	 * @param withIcons show the tool icons (else the texts)
	 */
	public NerveEditor(Frame owner, ActionController controller, String uiKey, boolean withIcons) {
		m_Controller = controller;
		m_UIKey = uiKey;
		m_DrawButton = createButton(ResImg3D.L_NERVE, "i_ai_nerve.png", withIcons);
		m_DrawEndoButton = createButton(ResImg3D.L_REND_MODE_TRANSFER_ENDO, "i_rend_preset_endo.png", withIcons);
		m_DrawButton.addActionListener(e -> {
			if (m_DrawButton.isSelected()) {
				m_DrawEndoButton.setSelected(false);
			}
			m_Controller.setNerveDrawing(m_UIKey, m_DrawButton.isSelected());
		});
		m_DrawEndoButton.addActionListener(e -> {
			if (m_DrawEndoButton.isSelected()) {
				m_DrawButton.setSelected(false);
			}
			m_Controller.setEndoNerveDrawing(m_UIKey, m_DrawEndoButton.isSelected());
		});
	}

	private static JToggleButton createButton(String text, String icon, boolean withIcons) {
		JToggleButton b = new JToggleButton();
		javax.swing.ImageIcon image = withIcons ? ResImg3D.loadIcon(icon) : null;
		if (image != null) {
			b.setIcon(image);
			b.setToolTipText(text);
		} else {
			b.setText(text);
		}
		return b;
	}

	public JToggleButton getDrawButton() {
		return m_DrawButton;
	}

	public JToggleButton getDrawEndoButton() {
		return m_DrawEndoButton;
	}

	/** Ends a nerve drawing in progress and releases the buttons. */
	public void conclude() {
		if (m_DrawButton.isSelected()) {
			m_DrawButton.setSelected(false);
			m_Controller.setNerveDrawing(m_UIKey, false);
		}
		if (m_DrawEndoButton.isSelected()) {
			m_DrawEndoButton.setSelected(false);
			m_Controller.setEndoNerveDrawing(m_UIKey, false);
		}
	}
}
