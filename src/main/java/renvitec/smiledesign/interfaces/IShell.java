/*
 * A shell of a smile-design project: the images of one design (photos of one session) that are
 * worked on together. It belongs to the project set with setParent.
 */
package renvitec.smiledesign.interfaces;

public interface IShell
{
	public void setParent(IProject project);
}
