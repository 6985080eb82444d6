/*
 * Retrieves an image through outer.retrieveImage when run, keeping either the result or the thrown
 * exception so the caller can pick it up later through getImage.
 */
package torrotor.tools;

import sellemex.types.CImage;

/**
 * Runnable that retrieves an image and keeps a possibly thrown exception
 * until the image is requested.
 */
final class RetriverImage implements Runnable {

	private CImage aretrievedImage;
	private Exception m_Exception;
	final CImage cimage;
	final VolumeImagingServiceImpl outer;
	
	RetriverImage(VolumeImagingServiceImpl volumeImagingServiceImpl, CImage image)
	{
		super();
		outer = volumeImagingServiceImpl;
		this.cimage = image;
		aretrievedImage = null;
		m_Exception = null;
	}

	@Override
	public void run() {
		try
		{
			aretrievedImage = outer.retrieveImage(cimage);
		}
		catch (Exception e)
		{
			m_Exception = e;
		}
	}

	/**
	 * Rethrows a stored exception; returns null if run has not yet completed.
	 */
	public CImage getImage() throws Exception
	{
				if (m_Exception!= null)
					throw m_Exception;
			return aretrievedImage;
	}
}
