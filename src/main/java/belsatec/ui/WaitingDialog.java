/*
 * Modal-style Swing dialog with a spinning busy indicator, a large coloured title, an optional
 * message and an optional close button that calls onCancel. Both constructors build the same
 * content through createContentPanel, which also replaces the static m_BusyIndicator with a new
 * instance. startBusyIndicator and stopBusyIndicator therefore act on the indicator of the most
 * recently built dialog, not necessarily their own. The indicator does not animate until
 * startBusyIndicator is called.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.Border;

import belsatec.res.img.ResImg;
import belsatec.uikit.RxDialog;

import cyrerex.BusyIndicator;
import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

/** This dialog displays a serious waiting indicator. */
public class WaitingDialog extends RxDialog {

	/** The busy indicator.
	 * Created anew by each dialog's content panel.
	 */
	public static BusyIndicator m_BusyIndicator;

	/**
	 * The constructor of the WaitingDialog.
	 *
	 * @param owner the owning frame.
	 * @param title the display title.
	 * @param message an optional message to be displayed.
	 * @param closeButtonTitle an optional string for a close button
	 */
	public WaitingDialog(final Frame owner, String title, String message, String closeButtonTitle) {
		super(owner, null, true, true, true);
		this.contentPanel = createContentPanel(title, message, closeButtonTitle);
		add(contentPanel);
		pack();
	}

	/**
	 * The constructor of the WaitingDialog.
	 *
	 * @param owner the owning frame.
	 * @param message an optional message to be displayed.
	 */
	public WaitingDialog(final Frame owner, String message) {
		super(owner, null, true, true, true);
		// This form always uses the standard please-wait title and never shows a close button.
		this.contentPanel = createContentPanel(ResImg.L_PLEASE_WAIT, message, null);
		add(contentPanel);
		// The minimum size is set before pack, so pack cannot shrink the dialog below 350 by 180.
		Dimension dim = new Dimension(350, 180);
		setMinimumSize(dim);
		pack();
	}

	private JPanel contentPanel;

	private JPanel createContentPanel(String title, String message, String closeButtonTitle) {
		m_BusyIndicator = new BusyIndicator(null);
		// Setting minimum, preferred and maximum to the same 60 by 60 keeps BoxLayout from
		// stretching or squeezing the indicator.
		final Dimension d = new Dimension(60, 60);
		m_BusyIndicator.setMinimumSize(d);
		m_BusyIndicator.setSize(d);
		m_BusyIndicator.setPreferredSize(d);
		m_BusyIndicator.setMaximumSize(d);
		m_BusyIndicator.setBackground(Color.BLACK);
		m_BusyIndicator.setAlignmentX(LEFT_ALIGNMENT);
		m_BusyIndicator.setVisible(true);

		final JLabel pleaseWait = new JLabel(title);
		pleaseWait.setAlignmentX(LEFT_ALIGNMENT);
		final Font font = RomexisLookAndFeel.getFont();
		// The title font is twice the look-and-feel font size, for example 12 becomes 24.
		final Font newFont = font.deriveFont(font.getSize() * 2.0f);
		pleaseWait.setFont(newFont);

		final JPanel indicatorPanel = new JPanel();
		indicatorPanel.setLayout(new BoxLayout(indicatorPanel, BoxLayout.X_AXIS));
		indicatorPanel.setAlignmentX(LEFT_ALIGNMENT);
		indicatorPanel.setAlignmentY(TOP_ALIGNMENT);
		indicatorPanel.setOpaque(false);
		indicatorPanel.add(m_BusyIndicator);
		indicatorPanel.add(Box.createHorizontalStrut(20));
		indicatorPanel.add(pleaseWait);
		indicatorPanel.add(Box.createHorizontalStrut(24));

		final JLabel label = new JLabel(message);
		label.setOpaque(false);

		final JPanel infoPanel = new JPanel();
		infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.X_AXIS));
		infoPanel.setAlignmentX(LEFT_ALIGNMENT);
		infoPanel.setAlignmentY(TOP_ALIGNMENT);
		infoPanel.setOpaque(false);
		infoPanel.add(Box.createHorizontalStrut(20));
		infoPanel.add(label);
		infoPanel.add(Box.createHorizontalStrut(24));

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.setAlignmentX(LEFT_ALIGNMENT);
		buttonPanel.setAlignmentY(TOP_ALIGNMENT);
		buttonPanel.setOpaque(false);

		// Without a close button title, the button row is built but never added, so the dialog has
		// no button.
		if(closeButtonTitle != null) {
			JButton button = new JButton(closeButtonTitle);
			button.addActionListener( e -> onCancel());
			buttonPanel.add(Box.createHorizontalGlue());
			buttonPanel.add(button);
			buttonPanel.add(Box.createHorizontalStrut(24));
		}

		final JPanel contentPanel = new JPanel();
		contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
		contentPanel.setAlignmentX(LEFT_ALIGNMENT);
		contentPanel.setAlignmentY(TOP_ALIGNMENT);
		contentPanel.setOpaque(false);
		contentPanel.add(indicatorPanel);
		contentPanel.add(Box.createVerticalStrut(24));
		contentPanel.add(infoPanel);
		if(closeButtonTitle != null) {
			contentPanel.add(Box.createVerticalStrut(24));
			contentPanel.add(buttonPanel);
		}
		// The colours are applied in a later event-dispatch task, after the constructor has
		// finished.
		SwingUtilities.invokeLater( ()-> {
			pleaseWait.setForeground(LAFConstants.MAGENTA);
			label.setForeground(LAFConstants.WHITE69);
		});

		return contentPanel;
	}

	// just for testing
	public static void main(String[] args) {
		final JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		frame.setUndecorated(true);
		frame.pack();

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				WaitingDialog dialog = new WaitingDialog(frame, "Please Wait!",
						"<Html>Add text here... a longer message for a longer dialog.<br>Maybe another line!", "Close");
				// The HTML message above makes the JLabel render a line break.
				m_BusyIndicator.setVisible(true);
				m_BusyIndicator.start();
				dialog.setVisible(true);
			}
		});
	}

	@Override
	protected void onOK() {
	}

	/**
	 * Returns 0 for every instance.
	 */
	@Override
	protected int getHelpCode() {
		return 0;
	}

	public void startBusyIndicator() {
		m_BusyIndicator.setVisible(true);
		m_BusyIndicator.start();
	}

	public void stopBusyIndicator() {
		m_BusyIndicator.setVisible(false);
		m_BusyIndicator.stop();
	}

	/**
	 * Sets the border of the inherited outermost panel, not of the content panel.
	 */
	public void setBorder(Border b) {
		m_OutermostPanel.setBorder(b);
	}

}
