/*
 * Shows one ceph analysis panel in a modeless, resizable dialog, wrapped in a scroll pane with a
 * 20-pixel empty border. The constructor places the first panel, and setDialogVisible later swaps
 * in the current panel before showing. Pressing the close button asks the AbstractUI to switch the
 * analysis panel off instead of hiding the dialog itself, so the UI state drives visibility.
 */
package torrotor.ceph;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import belsatec.uikit.RxDialog;

import torrotor.ui.AbstractUI;

public class AnalysisDialog extends RxDialog {

	private AbstractUI ui_;
	private JPanel analysisPanel_;
	
	public AnalysisDialog(Frame frame, final AbstractUI ui, String title, final CephAnalysisPanel currentAnalysis) {
		super(frame, title, false, false, true);
		setResizable(true);
		setVisible(false);
		setModalityType(Dialog.ModalityType.MODELESS);
		setFocusable(false);
		this.ui_ = ui;
		m_CloseButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent ae) {
				ui_.setShowAnalysisPanel(false);
			}
		});
		
		analysisPanel_ = new JPanel();
		analysisPanel_.setOpaque(false);
		analysisPanel_.setLayout(new BoxLayout(analysisPanel_, BoxLayout.Y_AXIS));
		
		analysisPanel_.setAlignmentX(Component.LEFT_ALIGNMENT);
		analysisPanel_.setAlignmentY(Component.TOP_ALIGNMENT);
		analysisPanel_.add(currentAnalysis);
		JScrollPane sp = new JScrollPane(analysisPanel_);
		// The scroll pane and its viewport are both made non-opaque, so the dialog background
		// shows through the transparent panel.
		sp.setOpaque(false);
		sp.getViewport().setOpaque(false);
		sp.setViewportBorder(null);
		sp.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		add(sp);
	}

	@Override
	protected void onOK() {
		
	}

	@Override
	public void onCancel() {
		
	}

	@Override
	protected int getHelpCode() {
		return -1;
	}

	public void setDialogVisible(boolean value, String title, CephAnalysisPanel currentAnalysis) {
		setTitle(title);
		// Only when showing: the rows are refreshed first, then the panel is replaced and pack()
		// resizes the dialog to fit. Hiding leaves the content as it was.
		if (value == true) {
			currentAnalysis.updateAnalysisRowPanels();
			analysisPanel_.removeAll();
			analysisPanel_.add(currentAnalysis);
			analysisPanel_.revalidate();
			pack();
		}
		// Comparing with isVisible skips a setVisible call when the dialog is already in the
		// requested state.
		if (value != isVisible()) {
			setVisible(value);
		}
	}

	
	
}
