/*
 * Shows a small JavaFX status strip: a busy indicator plus recording and streaming icons whose
 * images flip between on and off as camera callbacks arrive. It serves as both a camera status
 * listener and a progress monitor, with one lazily created shared instance. Every visual change is
 * posted to the JavaFX thread with Platform.runLater, so callbacks may arrive on any thread. The
 * camera icons stay hidden and take no layout space until the first stream or recording callback.
 */
package belsatec.ui;

import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import belsatec.res.ui.ResUI;
import belsatec.tools.FxTools;

import cyrerex.FxBusyIndicator;

import ralradex.interfaces.IProgressMonitor;

/**
 * Handles camera status and icons appearing on client on saving
 * streaming and on saving recording.
 * Singleton class.
 *
 */
public class CameraStatusPanel implements CameraStatusListener, IProgressMonitor {

	/**
	 * The single shared instance, created on the first getInstance call.
	 */
	private static CameraStatusPanel csp;
	
	
	/**
	 * Returns the instance of CameraStatusPanel.
	 */
	public static synchronized CameraStatusPanel getInstance() {
		// Synchronized so that concurrent first calls cannot build two panels.
		if (csp == null)
			csp = new CameraStatusPanel();
	
		return csp;
	}
	
	
	private HBox hBox;
	private ImageView recordView, streamingView;
	private Image imStreamingOn, imStreamingOff, imRecordingOn, imRecordingOff;
	private final FxBusyIndicator m_fxBusyIndicator;
	/**
	 * Upper bound for setProgress. It stays 0 until setMaximum is called, so any non-negative
	 * progress value hides the indicator.
	 */
	private long m_maximum = 0;
	
	
	private CameraStatusPanel() {
		imStreamingOn = ResUI.loadIcon("i_solanna_streaming_on.png", false);
		imStreamingOff = ResUI.loadIcon("i_solanna_streaming.png", false);
		imRecordingOn = ResUI.loadIcon("i_solanna_rec_on.png", false);
		imRecordingOff = ResUI.loadIcon("i_solanna_rec.png", false);
		
		m_fxBusyIndicator = new FxBusyIndicator();
		m_fxBusyIndicator.setFitHeight(24.0);
		
		
		recordView = FxTools.createImageView(imRecordingOff);
		streamingView = FxTools.createImageView(imStreamingOff);
		
		// The busy indicator comes first, then the record and streaming icons, spaced 16 pixels
		// apart.
		hBox = new HBox(16, new Node[] {m_fxBusyIndicator, recordView, streamingView});
		hBox.setPrefHeight(48.0);
		hBox.setAlignment(Pos.CENTER);
		
		m_fxBusyIndicator.setVisible(false);
		recordView.setVisible(false);
		streamingView.setVisible(false);
		// Unmanaged nodes take no space in the HBox, so the strip shows no gaps while the icons
		// are hidden.
		recordView.setManaged(false);
		streamingView.setManaged(false);
	}
	
	
	/**
	 * Returns the HBox which is showing status icons.
	 */
	public HBox getHBox() {
		return hBox;
	}

	
	@Override
	public void receivedStreamStatusChanged(final int status) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				// Any stream status event first reveals both camera icons and gives them layout
				// space.
				CameraStatusPanel.this.showCameraIcons();
				
				// Any non-zero status counts as streaming on.
				if (status != 0)
					streamingView.setImage(imStreamingOn);
				else
					streamingView.setImage(imStreamingOff);
			}
		});
	}

	
	@Override
	public void snapshotTaken(List<String> filenames) {
	}

	
	@Override
	public void videoClipTaken(String fileName, String patient) {
	}

	
	@Override
	public void recordingStateChanged(final int recordingLeft) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				CameraStatusPanel.this.showCameraIcons();
				
				// A zero count shows the idle recording icon, and any other value shows the active
				// one.
				if (recordingLeft == 0)
					recordView.setImage(imRecordingOff);
				else 
					recordView.setImage(imRecordingOn);				
			}
		});
	}

	
	@Override
	public void freezeStateChanged(boolean freeze) {		
		//Nothing on freeze
	}

	
	@Override
	public void displayChanged(int currentDisplay) {		
		//Nothing on display changing
	}

	
	@Override
	public void setProgress(final long value) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				// The indicator shows while progress is below the maximum. With a maximum of 100,
				// a value of 40 shows it and a value of 100 hides it.
				if (value >= m_maximum) {
					m_fxBusyIndicator.setVisible(false);
				} else {
					m_fxBusyIndicator.setVisible(true);
				}
			}
		});
	}

	
	@Override
	public void setMaximum(final long value) {
		// Written directly rather than through runLater, so call it before the setProgress calls
		// that depend on it.
		m_maximum = value;
	}

	
	@Override
	public void setMinimum(final long value) {
	}

	
	@Override
	public void complete() {

		// Hides the indicator regardless of the last progress value.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				m_fxBusyIndicator.setVisible(false);		
			}
		});
	}
	
	
	@Override
	public boolean isCanceled() {
		// The operation is never reported as cancelled.
		return false;
	}

	
	/**
	 * Shows camera icons when streaming or saving to hard drive starts.
	 */
	protected void showCameraIcons() {
		recordView.setVisible(true);
		recordView.setManaged(true);
		streamingView.setVisible(true);
		streamingView.setManaged(true);
	}
	
}
