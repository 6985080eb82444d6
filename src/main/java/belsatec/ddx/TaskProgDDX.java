/*
 * Acts as a SwingWorker-based progress counter for cloud transfers. Transfer callbacks store the
 * latest count in m_Progress, and the background loop republishes that count as the worker's bound
 * progress property every half second. Listeners added through addCloudPropertyChangeListener see
 * those updates, and done beeps once the count reaches 100 or the worker is cancelled. Only the
 * cancel flag and the count are kept; the file name, size and limit setters ignore their
 * arguments.
 */
package belsatec.ddx;

import java.awt.Toolkit;
import java.beans.PropertyChangeListener;

import javax.swing.SwingWorker;

import ralradex.tools.ICloudProgressCounter;
import ralradex.tools.RxLogWriter;

public class TaskProgDDX extends SwingWorker<Void, Void> implements ICloudProgressCounter {
	
	/**
	 * No method here reassigns these bounds, so doInBackground always runs with 0 and 100.
	 */
	private int m_Min = 0;
	private int m_Max = 100;
	private int m_Progress = 0;
	private boolean m_bCancelRequest = false;

	@Override
	public void cloudTransferDone() {
		// Jumping straight to m_Max lets every waiting loop in doInBackground exit on its next
		// half-second check.
		this.m_Progress = this.m_Max;
		RxLogWriter.LOG.debug("DDX TaskProg Set progress " + Math.min(this.m_Progress, this.m_Max));
		this.setProgress(this.m_Progress);
	}
	
	public void setCancelRequest(boolean bRequest) {
		this.m_bCancelRequest = bRequest;
	}
	
	@Override
	public Void doInBackground() {
		// first wait for Min
		while(m_Progress < m_Min && !isCancelled()) {
			try {
				Thread.sleep(500);
			} catch(InterruptedException ex) {
				continue;
			}
		}
		
		while (m_Progress < m_Max && !isCancelled()) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException ignore) { }
			// The value is capped at m_Max because SwingWorker.setProgress rejects values above
			// 100, so a stored count of 250 is published as 100.
			this.setProgress(Math.min(m_Progress, m_Max));
		}
		
		// wait until the progress reaches 100
		while (m_Progress < 100 && !isCancelled()) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException ignore) { }
		}
		
		return null;
	}
	
	@Override
	public void done() {
		Toolkit.getDefaultToolkit().beep();
	}

	@Override
	public void transferred(long num) {
		m_Progress= (int)num;
		
	}

	@Override
	public void downloaded(long num) {
		m_Progress= (int)num;
		try {
            Thread.sleep(50);
        } catch (InterruptedException ignore) { }
	}

	@Override
	public boolean hasCancelRequest() {
		return m_bCancelRequest;
	}

	@Override
	public void setCloudProcessLimits(int min, int max) {
		
	}

	@Override
	public void setFileName(String filename) {
		
	}

	@Override
	public String getFileName() {
		return null;
	}

	@Override
	public void setFileSize(long filesize) {
		
	}

	@Override
	public void setNonCloudProgress(int progress) {
		
	}

	@Override
	public void addCloudPropertyChangeListener(PropertyChangeListener listener) {
		this.addPropertyChangeListener(listener);
	}

	@Override
	public void cloudExecute() {
		this.execute();
	}

	@Override
	public void cloudCancel(boolean flag) {
		this.cancel(flag);
	}

	@Override
	public void setListeningTransfer(boolean b) {
		// do nothing
	}

}
