/*
 * Dialog with a colour chooser. While the user picks, each colour is passed at once to the
 * receiver so the result can be seen in place; OK keeps the last one, Cancel gives the receiver
 * the colour it had before. getReturnValue tells which button closed the dialog.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;

import javax.swing.JColorChooser;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

public class ColorChooserDlg extends RxDialog {
	private static final long serialVersionUID = 1L;

	private final IColorReceiver m_Receiver;
	private final JColorChooser m_Chooser = new JColorChooser();
	private Color m_Initial;
	private boolean m_Updating = false;

	/**
	 * @param receiver gets the colours as they are picked; may be null
	 * @param source   component the dialog opens beside; may be null
	 */
	public ColorChooserDlg(Frame owner, IColorReceiver receiver, Component source) {
		super(owner, null, true);
		m_Receiver = receiver;
		m_Chooser.setPreviewPanel(new javax.swing.JPanel());
		m_Chooser.getSelectionModel().addChangeListener(e -> {
			if (!m_Updating && m_Receiver != null)
				m_Receiver.setColor(m_Chooser.getColor());
		});
		m_Chooser.setBorder(PanelFactory.createFillerBorder());
		getContentPane().add(m_Chooser);
		addOkCancelPanel();
		pack();
		setLocationRelativeTo(source != null ? source : owner);
	}

	/** The colour shown when the dialog opens; it is also the one Cancel restores. */
	public void setColor(Color color) {
		m_Initial = color;
		m_Updating = true;
		try {
			if (color != null)
				m_Chooser.setColor(color);
		} finally {
			m_Updating = false;
		}
	}

	public Color getColor() {
		return m_Chooser.getColor();
	}

	@Override
	public void setVisible(boolean b) {
		if (b && m_Initial == null)
			m_Initial = m_Chooser.getColor();
		super.setVisible(b);
	}

	@Override
	protected void onOK() {
		if (m_Receiver != null)
			m_Receiver.setColor(m_Chooser.getColor());
		dispose();
	}

	@Override
	protected void onCancel() {
		if (m_Receiver != null && m_Initial != null)
			m_Receiver.setColor(m_Initial);
		super.onCancel();
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}
}
