/*
 * Maps Active Directory groups to the program's groups. A group is mapped to an AD group by a
 * group attribute of type AD_GROUP_ATTRIB_TYPE whose text is the AD group's name, as set in the
 * group dialog; names are compared without regard to case.
 */
package vallanix.admin.resource;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

import ralradex.tools.RxLogWriter;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CGroup;
import solmetra.melmetra.GroupAttrib;

public final class ADGroupMap {

  /** Group attribute type that holds the name of the mapped AD group. */
  public static final int AD_GROUP_ATTRIB_TYPE = 100;

  private ADGroupMap() {
  }

  /**
   * @return the name of the AD group mapped to the group, or null
   */
  public static String getADGroupName(CGroup cgroup) {
    for (GroupAttrib attrib : cgroup.getGroupAttribs())
      if (attrib.getAttribType() == AD_GROUP_ATTRIB_TYPE)
        return attrib.getStringValue();
    return null;
  }

  /**
   * Finds the active groups mapped to any of the AD groups.
   * @param adGroups names of the user's AD groups
   * @return the ids of the mapped groups in group order, empty when none is mapped, or null when
   *         the groups cannot be read
   */
  public static LinkedHashSet<Integer> getMappedIDList(IResourceProxy resourceProxy, List<String> adGroups) {
    LinkedList<CGroup> groups;
    try {
      groups = resourceProxy.selectCGroups();
    } catch (Exception e) {
      RxLogWriter.LOG.error("ADGroupMap: cannot read groups", e);
      return null;
    }
    LinkedHashSet<Integer> ids = new LinkedHashSet<Integer>();
    if (groups == null)
      return ids;
    for (CGroup cgroup : groups) {
      if (cgroup.getGroup() == null || cgroup.getGroup().getStatus() == 5)
        continue;
      String adName = getADGroupName(cgroup);
      if (adName == null || adName.trim().isEmpty())
        continue;
      for (String userGroup : adGroups) {
        if (adName.trim().equalsIgnoreCase(userGroup.trim())) {
          ids.add(cgroup.getGroup().getGroupID());
          break;
        }
      }
    }
    return ids;
  }
}
