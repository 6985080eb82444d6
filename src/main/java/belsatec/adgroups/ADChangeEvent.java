/*
 * Event sent to IADChangeListener: the id tells what happened (ADGroups.EVENT_GROUP_SELECTED when
 * an Active Directory group was selected in the table).
 */
package belsatec.adgroups;

import java.util.EventObject;

public class ADChangeEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	private final int m_Id;

	public ADChangeEvent(Object source, int id)
	{
		super(source);
		m_Id = id;
	}

	public int getId()
	{
		return m_Id;
	}
}
