/*
 * Callback of the imaging module: told once a (re)load of the patient's images has finished, with
 * the image context that now holds them.
 */
package sellemex.iclient;

import sellemex.types.ImgContext;

public interface IImageLoadListener {

	/**
	 * Called when loading of the patient's images is complete.
	 * @param context the context holding the loaded images
	 */
	public void imagesLoaded(ImgContext context);
}
