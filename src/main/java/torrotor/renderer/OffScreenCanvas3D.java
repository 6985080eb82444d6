/*
 * An off-screen canvas that renders the 3D view into an image of a given size, e.g. for
 * snapshots and printing.
 */
package torrotor.renderer;

import java.awt.GraphicsConfiguration;
import java.awt.image.BufferedImage;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent2D;

public class OffScreenCanvas3D extends Canvas3D {

	public OffScreenCanvas3D(GraphicsConfiguration config, boolean offScreen) {
		super(config, offScreen);
	}

	/** Renders one frame of the given size and returns it. */
	public BufferedImage doRender(int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
		ImageComponent2D buffer = new ImageComponent2D(ImageComponent.FORMAT_RGBA, image);
		setOffScreenBuffer(buffer);
		renderOffScreenBuffer();
		waitForOffScreenRendering();
		return getOffScreenBuffer().getImage();
	}

	@Override
	public void postSwap() {
		// the off-screen image is collected by doRender
	}
}
