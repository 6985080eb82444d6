/*
 * A decoded image used as a layer of a smile-design shell; its id is the image id.
 */
package renvitec.smiledesign.ui;

import renvitec.smiledesign.interfaces.IImage;

import sellemex.types.CDecodedImage;

public class LayerImage implements IImage
{
	private final CDecodedImage m_Image;

	public LayerImage(CDecodedImage image)
	{
		m_Image = image;
	}

	public CDecodedImage getDecodedImage()
	{
		return m_Image;
	}

	@Override
	public String getId()
	{
		return Integer.toString(m_Image.getImageID());
	}
}
