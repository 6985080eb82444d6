/*
 * Listener told by ADGroupDlg when the user picks an Active Directory group; the listener reads
 * the chosen name from the dialog.
 */
package vallanix.admin.resource;

import java.util.EventListener;

public interface IAddADGroup extends EventListener {

  /** Called when an AD group has been selected in the dialog. */
  void ADNameSelected();
}
