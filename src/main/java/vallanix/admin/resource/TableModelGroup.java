/*
 * Table model of the group list in the admin module: one row per group with its name,
 * description and mapped Active Directory group.
 */
package vallanix.admin.resource;

import belsatec.uikit.RxTableModel;

import vallanix.res.ResResource;

import solmetra.types.CGroup;

public class TableModelGroup extends RxTableModel<CGroup> {

  private static final long serialVersionUID = 1L;

  public TableModelGroup() {
    super(new String[] { ResResource.L_NAME, ResResource.L_DESCRIPTION, GroupAdmDlg.L_AD_GROUP }, null);
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    CGroup cgroup = getRowObject(rowIndex);
    if (cgroup == null)
      return null;
    switch (columnIndex) {
    case 0:
      return cgroup.getGroup().getGroupName();
    case 1:
      return cgroup.getGroup().getDescription();
    default:
      return ADGroupMap.getADGroupName(cgroup);
    }
  }
}
