/*
 * Progress window for long operations of the 3D module: a small dialog with a message, a note
 * line and a progress bar, optionally with a Cancel button. It appears only once the operation
 * has lasted millisToPopup milliseconds, and all its methods may be called from any thread.
 */
package belsatec.uikit;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import ralradex.res.RxText;

public class RxProgressMonitor {

	private final Component m_Owner;
	private final Component m_Parent;
	private final String m_Message;
	private final boolean m_Cancelable;
	private final boolean m_Modal;
	private final int m_Min;
	private final int m_Max;
	private volatile String m_Note;
	private volatile int m_Progress;
	private volatile boolean m_Canceled = false;
	private volatile boolean m_Closed = false;
	private int m_MillisToPopup = 2000;
	private int m_MillisToDecideToPopup = 500;
	private JDialog m_Dialog;
	private JProgressBar m_Bar;
	private JLabel m_NoteLabel;

	/**
	 * @param owner      window, or a component in it, that owns the dialog; may be null
	 * @param parent     component the dialog is centred on; may be null
	 * @param message    text above the bar
	 * @param note       changing text below the message
	 * @param cancelable whether a Cancel button is shown
	 * @param modal      whether the dialog blocks the other windows
	 */
	public RxProgressMonitor(Component owner, Component parent, String message, String note, int min, int max,
			boolean cancelable, boolean modal) {
		m_Owner = owner;
		m_Parent = parent;
		m_Message = message;
		m_Note = note;
		m_Min = min;
		m_Max = max;
		m_Progress = min;
		m_Cancelable = cancelable;
		m_Modal = modal;
	}

	public void setMillisToPopup(int millis) {
		m_MillisToPopup = millis;
	}

	public void setMillisToDecideToPopup(int millis) {
		m_MillisToDecideToPopup = millis;
	}

	public void setProgress(int progress) {
		m_Progress = progress;
		SwingUtilities.invokeLater(() -> {
			if (m_Bar != null)
				m_Bar.setValue(progress);
		});
	}

	public void setNote(String note) {
		m_Note = note;
		SwingUtilities.invokeLater(() -> {
			if (m_NoteLabel != null)
				m_NoteLabel.setText(note);
		});
	}

	public boolean isCanceled() {
		return m_Canceled;
	}

	/**
	 * Shows the dialog once the popup delay has passed, unless the monitor has been closed by
	 * then. A modal dialog blocks the calling thread until it is closed.
	 */
	public void show() {
		int delay = Math.max(m_MillisToPopup, m_MillisToDecideToPopup);
		if (delay > 0) {
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
		if (m_Closed)
			return;
		Runnable r = () -> {
			if (m_Closed || m_Dialog != null)
				return;
			createDialog();
			m_Dialog.setVisible(true);
		};
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else if (m_Modal) {
			try {
				SwingUtilities.invokeAndWait(r);
			} catch (Exception e) {
				Thread.currentThread().interrupt();
			}
		} else
			SwingUtilities.invokeLater(r);
	}

	/** Closes the dialog; it will not appear any more. */
	public void close() {
		m_Closed = true;
		SwingUtilities.invokeLater(() -> {
			if (m_Dialog != null) {
				m_Dialog.dispose();
				m_Dialog = null;
			}
		});
	}

	private void createDialog() {
		Window w = m_Owner == null ? null
				: m_Owner instanceof Window ? (Window) m_Owner : SwingUtilities.getWindowAncestor(m_Owner);
		m_Dialog = new JDialog(w, m_Message, m_Modal ? JDialog.DEFAULT_MODALITY_TYPE : JDialog.ModalityType.MODELESS);
		m_Dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		JPanel p = new JPanel(new BorderLayout(8, 8));
		p.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		JPanel texts = new JPanel(new BorderLayout(4, 4));
		texts.setOpaque(false);
		texts.add(new JLabel(m_Message), BorderLayout.NORTH);
		m_NoteLabel = new JLabel(m_Note == null || m_Note.isEmpty() ? " " : m_Note);
		texts.add(m_NoteLabel, BorderLayout.SOUTH);
		p.add(texts, BorderLayout.NORTH);
		m_Bar = new JProgressBar(m_Min, m_Max);
		m_Bar.setValue(m_Progress);
		p.add(m_Bar, BorderLayout.CENTER);
		if (m_Cancelable) {
			JButton cancel = new JButton(RxText.L_CANCEL);
			cancel.addActionListener(e -> {
				m_Canceled = true;
				close();
			});
			JPanel bp = new JPanel();
			bp.setOpaque(false);
			bp.add(cancel);
			p.add(bp, BorderLayout.SOUTH);
		}
		m_Dialog.setContentPane(p);
		m_Dialog.pack();
		m_Dialog.setLocationRelativeTo(m_Parent != null ? m_Parent : w);
	}
}
