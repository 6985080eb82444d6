/*
 * Table of Active Directory groups (name and organizational unit). The caller fills it with
 * setCases; selecting a row stores the group name and notifies the IADChangeListeners with
 * event id EVENT_GROUP_SELECTED.
 */
package belsatec.adgroups;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.EventListenerList;
import javax.swing.table.AbstractTableModel;

import ralradex.tools.RxLogWriter;

import solmetra.types.CADGroup;

public class ADGroups
{
	/** Event id sent when a group has been selected in the table. */
	public static final int EVENT_GROUP_SELECTED = 201;

	private static final String[] COLUMNS = { "Group", "Organizational unit" };

	private final Dimension m_TableSize;
	private final EventListenerList m_Listeners = new EventListenerList();
	private final List<CADGroup> m_Groups = new LinkedList<CADGroup>();
	private final GroupTableModel m_Model = new GroupTableModel();
	private JTable m_Table;
	private String m_ADName = "";

	public ADGroups(Dimension tableSize)
	{
		m_TableSize = tableSize;
	}

	/** Creates the panel with the group table; call once. */
	public JPanel createTablePanel()
	{
		m_Table = new JTable(m_Model);
		m_Table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_Table.setAutoCreateRowSorter(true);
		m_Table.getSelectionModel().addListSelectionListener(e -> {
			if (e.getValueIsAdjusting())
				return;
			int row = m_Table.getSelectedRow();
			if (row < 0)
				return;
			CADGroup group = m_Groups.get(m_Table.convertRowIndexToModel(row));
			m_ADName = group.getLDAPName() != null ? group.getLDAPName() : group.getADGroup().getAdgroupName();
			fireADChangeEvent(EVENT_GROUP_SELECTED);
		});
		JScrollPane sp = new JScrollPane(m_Table);
		sp.setPreferredSize(m_TableSize);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(sp, BorderLayout.CENTER);
		return panel;
	}

	/** Replaces the groups shown in the table. */
	public void setCases(LinkedList<CADGroup> groups)
	{
		m_Groups.clear();
		if (groups != null)
			m_Groups.addAll(groups);
		m_Model.fireTableDataChanged();
	}

	/** @return name of the last selected group, empty if none was selected */
	public String getADName()
	{
		return m_ADName;
	}

	public void addADChangeListener(IADChangeListener listener)
	{
		m_Listeners.add(IADChangeListener.class, listener);
	}

	public void removeADChangeListener(IADChangeListener listener)
	{
		m_Listeners.remove(IADChangeListener.class, listener);
	}

	protected void fireADChangeEvent(int id)
	{
		ADChangeEvent event = new ADChangeEvent(this, id);
		for (IADChangeListener l : m_Listeners.getListeners(IADChangeListener.class))
		{
			try
			{
				l.ADChangeActionPerformed(event);
			}
			catch (Throwable t)
			{
				RxLogWriter.LOG.catching(t);
			}
		}
	}

	private class GroupTableModel extends AbstractTableModel
	{
		private static final long serialVersionUID = 1L;

		@Override
		public int getRowCount()
		{
			return m_Groups.size();
		}

		@Override
		public int getColumnCount()
		{
			return COLUMNS.length;
		}

		@Override
		public String getColumnName(int column)
		{
			return COLUMNS[column];
		}

		@Override
		public Object getValueAt(int row, int column)
		{
			CADGroup group = m_Groups.get(row);
			if (column == 0)
				return group.getLDAPName() != null ? group.getLDAPName() : group.getADGroup().getAdgroupName();
			return group.getLDAPOu() != null ? group.getLDAPOu() : group.getADGroup().getAgOuunit();
		}
	}
}
