/*
 * Shared progress of the texture based volume rendering: texture loading reports its progress
 * to this bar, which the 3D panel shows while the volume is prepared.
 */
package torrotor.renderer;

import javax.swing.JProgressBar;

public class RendererPanel {

	public static final JProgressBar m_Progress = new JProgressBar(0, 100);

	private RendererPanel() {
	}
}
