/*
 * A user group as the administration works with it: the Group row together with its typed
 * attributes (the permissions granted to the group).
 */
package solmetra.types;

import java.io.Serializable;
import java.util.LinkedList;

import solmetra.melmetra.Group;
import solmetra.melmetra.GroupAttrib;

public class CGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	private Group m_Group;
	private LinkedList<GroupAttrib> m_GroupAttribs;

	/** A null attribute list is replaced by an empty one. */
	public CGroup(Group group, LinkedList<GroupAttrib> groupAttribs) {
		m_Group = group;
		m_GroupAttribs = groupAttribs != null ? groupAttribs : new LinkedList<>();
	}

	public Group getGroup() {
		return m_Group;
	}

	public LinkedList<GroupAttrib> getGroupAttribs() {
		return m_GroupAttribs;
	}
}
