/*
 * An image of a smile-design shell (a face photo or an intraoral image), known by its id.
 */
package renvitec.smiledesign.interfaces;

public interface IImage
{
	public String getId();
}
