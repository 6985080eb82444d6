/*
 * One shell of a smile-design project: its images (layers) in order, of which one is selected;
 * the first image is the face photo the shell is dated and shown by. It reports to its project.
 */
package renvitec.smiledesign;

import java.util.ArrayList;
import java.util.UUID;

import renvitec.smiledesign.interfaces.IImage;
import renvitec.smiledesign.interfaces.IProject;
import renvitec.smiledesign.interfaces.IShell;
import renvitec.smiledesign.ui.LayerImage;

import sellemex.types.CDecodedImage;

public class Shell implements IShell
{
	private IProject m_Project;
	private final ArrayList<IImage> m_Images = new ArrayList<IImage>();
	private IImage m_SelectedImage;
	private final String m_Id = UUID.randomUUID().toString();

	public Shell(Project project)
	{
		m_Project = project;
	}

	@Override
	public void setParent(IProject project)
	{
		m_Project = project;
	}

	public String getId()
	{
		return m_Id;
	}

	/** The images of the shell; the list itself, so sorting it orders the shell. */
	public ArrayList<IImage> getImages()
	{
		return m_Images;
	}

	public IImage getSelectedImage()
	{
		return m_SelectedImage;
	}

	public void setSelectedImage(IImage image)
	{
		m_SelectedImage = image;
	}

	/** The face photo: the first image, null for an empty shell. */
	public IImage getFaceImage()
	{
		return m_Images.isEmpty() ? null : m_Images.get(0);
	}

	public boolean contains(CDecodedImage cd)
	{
		for (IImage i : m_Images) {
			if (i instanceof LayerImage && ((LayerImage) i).getDecodedImage() == cd)
				return true;
		}
		return false;
	}

	public void cleanup()
	{
		m_Images.clear();
		m_SelectedImage = null;
		m_Project = null;
	}
}
