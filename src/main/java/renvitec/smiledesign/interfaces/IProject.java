/*
 * A smile-design project: its ordered shells, which can be replaced as a whole and extended with a
 * new shell.
 */
package renvitec.smiledesign.interfaces;

import java.util.ArrayList;

public interface IProject
{
	public ArrayList<IShell> getItems();

	public void setItems(ArrayList<IShell> items);

	public IShell createShell();
}
