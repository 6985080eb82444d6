/*
 * Follows the progress of an ImgLoader: first how many images the patient has, then how many of
 * them are loaded so far.
 */
package belsatec.types;

public interface IImgLoaderListener {
	void setNumImages(int nImg);

	void setNumImagesLoaded(int nLoaded);
}
