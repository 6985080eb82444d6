/*
 * A series together with the images stored in it during one capture; the MPPS messages list these
 * images as the series' referenced images.
 */
package valroro.types;

import java.io.Serializable;
import java.util.LinkedList;

import sellemex.types.CDecodedImage;

public class CSeries implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Series m_Series;
	private final LinkedList<CDecodedImage> m_Images = new LinkedList<>();

	public CSeries(Series series) {
		m_Series = series;
	}

	public Series getSeries() {
		return m_Series;
	}

	public void addImage(CDecodedImage image) {
		m_Images.add(image);
	}

	public LinkedList<CDecodedImage> getImages() {
		return m_Images;
	}
}
