/*
 * Shows a header line with an information icon, an info line in white bold text and a single Close
 * button, then fades itself out and disposes itself on a Swing timer. The constructor only stores
 * the texts and queues createGUI on the event dispatch thread, so the labels and buttons exist
 * only after that has run. Showing the dialog starts or restarts the timer, and hiding it stops
 * the timer and restores full opacity.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import cyrerex.RomexisLookAndFeel;
import cyrerex.RomexisOptionPaneUI;

/**
 * Information dialog that fades out after a while.
 *
 */
public class FadingInfoDialog extends RxDialog
{
	// Timer driving the fade-out
	private Timer m_FadeTimer = null;
	// Transparency Color Alpha channel
	private int m_Alpha = 255;
	// Timer Cycles until we start to fade out
	private int m_OpaqueSteps = 125;
	// Labels
	private JLabel m_HeaderLabel, m_InfoLabel; 

	// Text for dialog header
	private  String m_HeaderText = "";
	// Text for dialog info line
	private String m_InfoText = "";
	
	/**
	 * Constructor.
	 * @param frameParent		The parent dialog window.
	 * @param headerText		The text captions of the dialog.
	 * @param infoText			The text to show inside the dialog. 
	 */
	public FadingInfoDialog(Frame frameParent, String headerText, String infoText) {
		super(frameParent, headerText, false, true, true);
		// The labels are created only in the queued createGUI, so setHeaderText and setInfoText
		// need it to have run first.
		m_HeaderText = headerText;
		m_InfoText = infoText;
		// build the GUI later on the event dispatch thread
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				createGUI();
			}
		});
	}
	
	/**
	 * Create the GUI of the dialog including needed panels and buttons.
	 */
	private void createGUI() {
		// 1 = vertical panel
		JPanel basePanel = PanelFactory.createEmptyPanel(1);
		basePanel.setBackground(Color.BLACK);
		basePanel.setOpaque(false);
		PanelFactory.setDockedLookAndFeel(basePanel);
		
		// 0 = horizontal panel
		JPanel headerPanel = PanelFactory.createEmptyPanel(0);
		headerPanel.setBackground(Color.BLACK);
		headerPanel.add(Box.createHorizontalStrut(20));
		headerPanel.setOpaque(false);
		
		// Information icon
		ImageIcon icon = RomexisOptionPaneUI.m_Information;
		JLabel iconLabel = new JLabel(icon);
		headerPanel.add(iconLabel);
		
		headerPanel.add(Box.createHorizontalStrut(20));
		
		Font headerFont = new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 14);
		m_HeaderLabel = new JLabel(m_HeaderText);
		m_HeaderLabel.setFont(headerFont);
		m_HeaderLabel.setForeground(Color.WHITE);
		m_HeaderLabel.setAlignmentX((float)0.5);
		headerPanel.add(m_HeaderLabel);
		
		JPanel infoPanel = PanelFactory.createEmptyPanel(0);
		infoPanel.setBackground(Color.BLACK);
		// This 60 px leading strut is wider than the header row's 20 px strut, so the info text
		// starts further in.
		infoPanel.add(Box.createHorizontalStrut(60));
		infoPanel.setOpaque(false);
		Font infoFont = new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12);
		m_InfoLabel = new JLabel(m_InfoText);
		m_InfoLabel.setFont(infoFont);
		m_InfoLabel.setForeground(Color.WHITE);
		m_InfoLabel.setAlignmentX((float)0.5);
		infoPanel.add(m_InfoLabel);
		
		basePanel.add(headerPanel);
		basePanel.add(Box.createVerticalStrut(10));
		basePanel.add(infoPanel);
		
		// create standard ok button via RxDialog, but hide cancel button
		createOkCancelPanel();
		// add only an Ok/Close button
		JPanel buttonPanel = PanelFactory.createEmptyPanel(0);
		// createOkCancelPanel has to run before this block because it supplies m_ButtonOK and
		// m_ButtonCancel; Cancel is kept but hidden, and the glue pushes OK to the right edge.
		buttonPanel.setOpaque(false);
		m_ButtonOK.setText(ResImg.L_CLOSE);
		m_ButtonCancel.setVisible(false);
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(m_ButtonOK);
		buttonPanel.add(Box.createHorizontalStrut(8));

		m_OutermostPanel.add(Box.createVerticalStrut(8));
		m_OutermostPanel.add(basePanel);
		m_OutermostPanel.add(Box.createVerticalStrut(4));
		m_OutermostPanel.add(buttonPanel);
		m_OutermostPanel.add(Box.createVerticalStrut(8));

		// set OK button size to 100 while leaving height as is
		Dimension d = m_ButtonOK.getPreferredSize();
		d.width = 100;
		m_ButtonOK.setPreferredSize(d);
		
		setSize(400, 200);
		
		m_TitlePanel.setVisible(false);
	}
	
	/**
	 * See {@link java.awt.Component#setVisible(boolean)}.
	 * On (hiding) - timer will be stopped
	 * On (showing) - timer will started
	 */
	@Override
	public void setVisible(boolean visible) {
		// The superclass is shown first and then the fade starts, so calling setVisible(true) on a
		// dialog already showing restarts the full opaque period.
		super.setVisible(visible);
		if (visible) {
			startFading();
		} else {
			if (m_FadeTimer != null) {
				m_FadeTimer.stop();
			}
			m_FadeTimer = null;
			m_Alpha = 255;
			// startFading keeps the current counters when it builds a new timer, so after a hide
			// the next show stays opaque for 200 ticks (4 s) instead of 125; only the end of a
			// full fade sets 125 again.
			m_OpaqueSteps = 200;
			updateTransparency();
		}
	}
	
	/**
	 * Set Text of header label of dialog.
	 * @param text	Header text.
	 */
	public void setHeaderText(String text) {
		m_HeaderText = text;
		m_HeaderLabel.setText(text);
		validate();
	}

	/**
	 * Set Text of info label of dialog.
	 * @param text	info text.
	 */
	public void setInfoText(String text) {
		m_InfoText = text;
		m_InfoLabel.setText(text);
		validate();
	}

	/**
	 * Activate fading timer. Will start the timer the first time or just reset it with a new value.
	 */
	public void startFading() {
		if (m_FadeTimer == null) {
			// At 20 ms per tick, the default 125 opaque ticks hold full opacity for 2.5 s before
			// the fade begins.
			m_FadeTimer = new Timer(20, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The sum stays positive until m_OpaqueSteps is zero and m_Alpha has dropped
					// below 1; from 255 in steps of 2 that takes 128 fade ticks, about 2.6 s.
					if (m_Alpha+m_OpaqueSteps > 0) {
						if (m_OpaqueSteps > 0)
							m_OpaqueSteps--;
						else {
							m_Alpha -= 2;
							updateTransparency();
						}
					} else {
						// The counters are reset before dispose, so a dialog shown again starts
						// from full opacity with the standard 125-tick hold.
						m_FadeTimer.stop();
						m_FadeTimer = null;
						m_Alpha = 255;
						m_OpaqueSteps = 125;
						updateTransparency();
						dispose();
					}
				}
			});
			m_FadeTimer.start();
		} else {
			// An existing timer is restarted with fresh counters, which prolongs the display
			// without creating a second timer.
			m_FadeTimer.stop();
			m_Alpha = 255;
			m_OpaqueSteps = 125;
			updateTransparency();
			m_FadeTimer.start();
		}
	}

    @Override
    protected void onOK() {
    	dispose();
    }

    @Override
    protected int getHelpCode() {
    	return 0;
    }
	
	private void updateTransparency() {
		// The float divisor maps 255 to 1.0 and 127 to about 0.50, where integer division would
		// give 0 for every value below 255.
		super.setTransparency(m_Alpha/255f);
		validate();
	}
}
