/*
 * Debug panel that renders one frame of voxel statistics, chosen by a slider, as a 16-bit
 * grayscale image drawn at twice its size on a cyan background, with a frame counter.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;

import javax.swing.JPanel;
import javax.swing.JSlider;

class GuideCreation$1DebugView$1 extends JPanel {

	final GuideCreation guideCreation;
	final JSlider slider;
	final DebugView debugView;

	GuideCreation$1DebugView$1(DebugView debugView, GuideCreation guideCreation, JSlider slider) {
		this.debugView = debugView;
		this.guideCreation = guideCreation;
		this.slider = slider;
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);
		int cframe = this.slider.getValue();
		// Slider values outside 0 to numFrames-1 draw nothing beyond the default background.
		if (cframe >= 0 && cframe < this.debugView.val$numFrames) {
			BufferedImage bolle = new BufferedImage(this.debugView.val$width, this.debugView.val$height, 11);
			short[] data = DataBufferUShort.class.cast(bolle.getRaster().getDataBuffer()).getData();

			short[] buf = this.debugView.val$params.voxelb[cframe];
			int[] bufcc = this.debugView.val$params.voxelcc[cframe];
			int[] bufii = this.debugView.val$params.voxelii[cframe];

			int size = this.debugView.val$width * this.debugView.val$height;
			boolean nonnull = false;

			// average intensity per voxel, scaled by 128 and clamped to 16 bit
			for (int i = 0; i < size; i++) {
				int v = buf[i] & 0xFFFF;
				int div = bufcc[i];
				// Each pixel is the voxelii value divided by its count, times 128: ii 300 with cc
				// 4 gives 128*300/4 = 9600. A zero count yields 0 instead of a division error, and
				// anything above 65535 is clamped to fit the unsigned 16-bit buffer.
				v = 128 * bufii[i];
				v = bufcc[i] != 0 ? v / bufcc[i] : 0;
				if (v > 65535)
					v = 65535;
				data[i] = (short) v;
			}
			g.setColor(Color.cyan);
			g.fillRect(0, 0, getWidth(), getHeight());
			// Shifting by one doubles the size, so a 100x80 frame covers 200x160 pixels.
			g.drawImage(bolle, 0, 0, this.debugView.val$width << 1,
					this.debugView.val$height << 1, null);
			g.setColor(Color.WHITE);
			g.drawString(cframe + "/" + (this.debugView.val$numFrames - 1), 20, 20);
		}
	}
}
