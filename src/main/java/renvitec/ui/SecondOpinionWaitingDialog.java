/*
 * Wraps a WaitingDialog with a two-line HTML message and a close button, positioned relative to
 * the given component. showWaitingDialog and stopWaitingDialog each start a SwingWorker that
 * starts or stops the busy indicator and shows or hides the dialog off the calling thread. One
 * dialog instance is reused across calls.
 */
package renvitec.ui;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.SwingWorker;

import belsatec.res.admin.ResAdmin;
import belsatec.res.img.ResImg;
import belsatec.ui.WaitingDialog;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

/**
 * Dialog shown while waiting for Second Opinion results.
 */
public class SecondOpinionWaitingDialog {
    private WaitingDialog m_WaitingSecondOpinionResultsDialog;
    public SecondOpinionWaitingDialog(Frame frame, Component comp){
        String messageInHTML = "<html>"+ResImg.L_TB_H_PSO_WAITING+"<br>"+ResImg.L_TB_H_PSO_CLOSE_WAITING+"</html>";
        m_WaitingSecondOpinionResultsDialog = new WaitingDialog(frame, ResAdmin.L_PLEASE_WAIT, messageInHTML, RxText.L_CLOSE);
        m_WaitingSecondOpinionResultsDialog.setLocationRelativeTo(comp);
    }
    public void showWaitingDialog(){
        // The work runs in doInBackground on a worker thread. done() is empty, so nothing is
        // posted back to the event thread.
        SwingWorker worker = new SwingWorker<Void, Void>() {
            @Override
            public Void doInBackground() {
                RxLogWriter.LOG.debug("SecondOpinion worker startBusyIndicator");
                m_WaitingSecondOpinionResultsDialog.startBusyIndicator();
                RxLogWriter.LOG.debug("SecondOpinion worker waitdialog.setVisible true");
                m_WaitingSecondOpinionResultsDialog.setVisible(true);
                RxLogWriter.LOG.debug("SecondOpinion worker done");
                return null;
            }

            @Override
            public void done() {

            }
        };
        worker.execute();
    }
    
    public void stopWaitingDialog() {
    	// Each call creates and executes a new worker, separate from the showing one; nothing in
    	// this class orders it after a pending show.
    	SwingWorker closingWaitingWorker = new SwingWorker<Void, Void>() {
    		@Override
    		public Void doInBackground() {
    			
    			RxLogWriter.LOG.debug("Stop Second Opinion waiting dialog");
    			m_WaitingSecondOpinionResultsDialog.stopBusyIndicator();
    			m_WaitingSecondOpinionResultsDialog.setVisible(false);
    			RxLogWriter.LOG.debug("Second Opinion  waiting dialog Closed");
    			
    			return null;
    		}

    		@Override
    		public void done() {
    		}
    	};
    	closingWaitingWorker.execute();
    }

}
