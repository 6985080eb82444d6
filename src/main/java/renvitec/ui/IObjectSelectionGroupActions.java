/*
 * The actions the rows of an object browser group report: selection, checkboxes, eye (visibility)
 * buttons, colors, deletion, ordering and the tool row's group-wide commands. ObjectSelectionGroup
 * implements it for its rows and forwards every action to its owner, which implements it too.
 */
package renvitec.ui;

import java.awt.Color;

public interface IObjectSelectionGroupActions
{
	/** The checkbox of a group header; key is the group's key. */
	public void groupCheckboxSelected( String key, boolean bSelected );
	public void allSelected( boolean bSelected );
	public void allEyesSelected( boolean bSelected );
	/** A row was clicked; clickCount tells a double click. */
	public void elementSelected( int elementId, int clickCount );
	public void elementToggled( int elementId, boolean on );
	public void elementColorChanged( int elementId, Color newColor, int type );
	public void deleteElement( int elementId, int type );
	public void onElementProperties( int elementId, int type );
	public void onUpButton( int elementId );
	public void onDownButton( int elementId );
	public void deleteSelected();
	public void alignSelected();
	public void groupSelected( boolean on );
	/** The eye button of one row. */
	public void eyeSelected( int elementId, boolean on );
	/** The eye button of the tool row, for every row. */
	public void eyeSelected( boolean on );
	public void headerEyeSelected( String key, boolean on );
	public void verticalArrowSelected( int dirID, boolean on );
	public void lockSelected( boolean on );
	public void elementCheckboxSelected( int elementID, boolean on );
	public void sliderValueChanged( int elementID, int newVal );
	public void commentValueChanged( int elementID, String newVal );
	public void colorOfSelectedChanged( Color newColor );
}
