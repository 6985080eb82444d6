/*
 * Told by an ObjectSelectionGroup when its content or its open/closed height has changed, so the
 * panel holding the group can lay itself out again.
 */
package renvitec.ui;

public interface ObjectSelectionGroupNotification
{
	public void onContentChanged();
}
