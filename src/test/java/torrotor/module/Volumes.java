package torrotor.module;

import java.lang.reflect.Proxy;

import belsatec.tools.SettingsDelegator;
import sellemex.iclient.I3DImagingServices;
import sellemex.melmetra.ImageInfo;
import sellemex.types.CImage;
import sellemex.types.RawImage;

/** Small synthetic CBCT volumes, opened in an image controller the way the 3D module opens them. */
public final class Volumes {

	/** Value of the voxel (x, y, z). */
	public interface Voxels {
		int value(int x, int y, int z);
	}

	private Volumes() {
	}

	/** A cube of n voxels a side (slices data[z][x + y * n]) with voxels of pixelMicrons. */
	public static CImage volume(int n, int pixelMicrons, Voxels f) {
		short[][] data = new short[n][n * n];
		for (int z = 0; z < n; z++)
			for (int y = 0; y < n; y++)
				for (int x = 0; x < n; x++)
					data[z][x + y * n] = (short) f.value(x, y, z);
		ImageInfo info = new ImageInfo();
		info.setImageID(7);
		info.setImageType(5);
		info.setImageFormat("dcm");
		info.setPixelSize(pixelMicrons);
		CImage cimage = new CImage(info, null);
		cimage.setRawImage(new RawImage(n, n, n, data, null));
		return cimage;
	}

	/** 1 inside the box [x0, x1) x [y0, y1) x [z0, z1), else 0. */
	public static boolean inBox(int x, int y, int z, int x0, int x1, int y0, int y1, int z0, int z1) {
		return x >= x0 && x < x1 && y >= y0 && y < y1 && z >= z0 && z < z1;
	}

	/**
	 * An image controller of a 3D module without server, holding the volume in cube 0, with the
	 * view orientations made before the image and reset after it, as Img3DModule.setCImage does.
	 */
	public static ImageController open(CImage volume) {
		Img3DModule module = new Img3DModule() {
			private static final long serialVersionUID = 1L;

			@Override
			public I3DImagingServices getVolumeImagingServices() {
				return (I3DImagingServices) Proxy.newProxyInstance(Volumes.class.getClassLoader(),
						new Class<?>[] { I3DImagingServices.class }, (proxy, method, args) -> null);
			}

			/** No licence here: every licensed feature stays off. */
			@Override
			public boolean isModuleOrFeatureLicensed(int feature) {
				return false;
			}
		};
		ImageController controller = new ImageController(null, null, null, null, false, new SettingsDelegator(null), module);
		controller.getExplorerOrientations();
		controller.getPanoramicOrientations();
		controller.setCImage(volume, 0);
		controller.resetExplorerOrientations();
		controller.resetPanoramicOrientations();
		return controller;
	}
}
