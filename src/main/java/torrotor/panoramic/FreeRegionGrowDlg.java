/*
 * Tool dialog of free region growing in the explorer: the user draws closed outlines on
 * several slices, the dialog counts them, and Grow fills the region they bound; Cancel drops
 * the outlines.
 */
package torrotor.panoramic;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import torrotor.event.AnnotationChangeEvent;
import torrotor.event.AnnotationChangeListener;

/**
 * A non-modal tool dialog that shows how many free-region outlines the explorer's annotation model
 * holds and enables Grow only from two outlines on. annotationChangePerformed recounts the
 * outlines on every annotation change. Grow asks the controller to grow the region, then hides the
 * dialog. Cancel and the window's close button both go through onCancel, which aborts the grow
 * before hiding.
 */
public class FreeRegionGrowDlg extends JDialog implements AnnotationChangeListener {

	private static final long serialVersionUID = 1L;

	private final ActionController m_Controller;
	private final JLabel m_Info = new JLabel();
	private final JButton m_Grow = new JButton("Grow");

	public FreeRegionGrowDlg(Frame owner, ActionController controller) {
		// Non-modal, so the user can keep drawing outlines in the explorer while the dialog is
		// open.
		super(owner, false);
		m_Controller = controller;
		setTitle("Free region grow");
		m_Info.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		m_Grow.addActionListener(e -> {
			m_Controller.growCurrentFreeRegion();
			setVisible(false);
		});
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> onCancel());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(m_Grow);
		buttons.add(cancel);
		getContentPane().add(m_Info, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				onCancel();
			}
		});
		// The label text is set before pack so the dialog is sized to fit it.
		update();
		pack();
	}

	private void update() {
		AnnotationModel model = m_Controller.getExplorerAnnotationModel();
		// A null model counts as zero outlines; for example, one outline shows the hint and keeps
		// Grow disabled.
		int n = model != null ? model.getFreeRegionPlanes().size() : 0;
		m_Info.setText("Outlines drawn: " + n + (n < 2 ? " (draw outlines on at least two slices)" : ""));
		m_Grow.setEnabled(n >= 2);
	}

	@Override
	public void annotationChangePerformed(AnnotationChangeEvent event) {
		update();
	}

	/** Drops the outlines and closes the dialog. */
	public void onCancel() {
		m_Controller.abortFreeRegionGrow();
		setVisible(false);
	}
}
