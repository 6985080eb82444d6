/*
 * Small popup of the 3D module that opens at the mouse on a right click in a view.
 * It offers the view buttons of the module's tool bar and, when the clicked view provides them,
 * that view's own buttons; choosing an entry clicks the original button and closes the popup,
 * as does a click outside it.
 */
package torrotor.ui;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import belsatec.imodule.IRxApplication;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

public class ToolPopup extends RxDialog
{
	private static final long serialVersionUID = 1L;

	private final AbstractUI m_UI;

	/**
	 * @param viewButtons the view buttons of the tool bar; null entries are skipped
	 * @param ui the UI shown, told to repaint after an entry is chosen
	 * @param buttonsProvider the clicked view's own buttons, or null
	 */
	public ToolPopup(IRxApplication app, LinkedList<AbstractButton> viewButtons, AbstractUI ui, IPopupMenuButtons buttonsProvider)
	{
		super(app.getMainFrame(), "", false);
		m_UI = ui;
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		if (buttonsProvider != null)
		{
			List<AbstractButton> own = buttonsProvider.getPopupMenuButtons();
			if (own != null && !own.isEmpty())
			{
				addEntries(panel, own);
				panel.add(new JSeparator());
			}
		}
		if (viewButtons != null)
			addEntries(panel, viewButtons);
		getContentPane().add(panel);
		pack();
		// Losing the focus to another window closes the popup like a menu.
		addWindowFocusListener(new WindowAdapter()
		{
			@Override
			public void windowLostFocus(WindowEvent e)
			{
				onCancel();
			}
		});
	}

	private void addEntries(JPanel panel, List<AbstractButton> buttons)
	{
		for (final AbstractButton source : buttons)
		{
			if (source == null || !source.isVisible())
				continue;
			String text = source.getToolTipText() != null ? source.getToolTipText() : source.getText();
			JButton entry = new JButton(text, source.getIcon());
			entry.setEnabled(source.isEnabled());
			entry.setHorizontalAlignment(JButton.LEFT);
			entry.setMaximumSize(new Dimension(Integer.MAX_VALUE, entry.getPreferredSize().height));
			entry.addActionListener(e -> {
				onCancel();
				source.doClick();
				if (m_UI != null)
					m_UI.repaint();
			});
			panel.add(entry);
		}
	}

	@Override
	protected void onOK()
	{
		onCancel();
	}

	/** Hides the popup; the caller disposes it. */
	@Override
	public void onCancel()
	{
		m_ReturnValue = IDCANCEL;
		setVisible(false);
	}

	@Override
	protected int getHelpCode()
	{
		return 0;
	}
}
