/*
 * Runs the task a sub-module has to finish when it is left (e.g. saving surface scan changes)
 * in the background, with a small wait dialog over the application frame; a follow-up runs on
 * the Swing thread when the task is done.
 */
package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import javafx.concurrent.Task;
import ralradex.tools.RxLogWriter;
import torrotor.res.ResImg3D;

public class SubModuleChangeWorker {

	private final Frame m_Owner;
	private final Component m_LocationComponent;
	private final Task<Void> m_Task;
	private final Runnable m_OnDone;

	/**
	 * @param owner             frame owning the wait dialog
	 * @param locationComponent component the dialog is centred on
	 * @param task              the work to do
	 * @param onDone            run on the Swing thread afterwards, or null
	 */
	public SubModuleChangeWorker(Frame owner, Component locationComponent, Task<Void> task, Runnable onDone) {
		m_Owner = owner;
		m_LocationComponent = locationComponent;
		m_Task = task;
		m_OnDone = onDone;
	}

	/** Shows the wait dialog and runs the task on a thread of its own. */
	public void start() {
		final JDialog dialog = new JDialog(m_Owner, ResImg3D.MSG_WRITING_DATA, false);
		JProgressBar bar = new JProgressBar();
		bar.setIndeterminate(true);
		JLabel label = new JLabel(ResImg3D.MSG_WRITING_DATA);
		label.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		dialog.getContentPane().add(label, BorderLayout.NORTH);
		dialog.getContentPane().add(bar, BorderLayout.CENTER);
		dialog.pack();
		dialog.setLocationRelativeTo(m_LocationComponent);
		dialog.setVisible(true);
		Thread t = new Thread(() -> {
			try {
				m_Task.run();
			} catch (Exception e) {
				RxLogWriter.LOG.error("SubModuleChangeWorker: task failed", e);
			} finally {
				SwingUtilities.invokeLater(() -> {
					dialog.dispose();
					if (m_OnDone != null) {
						m_OnDone.run();
					}
				});
			}
		}, "SubModuleChangeWorker");
		t.setDaemon(true);
		t.start();
	}
}
