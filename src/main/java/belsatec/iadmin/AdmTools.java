/*
 * Helpers shared by the administration panels: loading the user groups from the server.
 */
package belsatec.iadmin;

import java.awt.Component;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JOptionPane;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CGroup;

public class AdmTools
{
	/** Group status of a removed (inactive) group. */
	private static final int GROUP_STATUS_INACTIVE = 5;

	/**
	 * Loads the active user groups from the server.
	 * @param parent parent of the error message; when null, errors are only logged
	 * @return the groups, or null if loading failed
	 */
	public static LinkedList<CGroup> getCGroups(Component parent, IResourceProxy resourceProxy)
	{
		try
		{
			LinkedList<CGroup> groups = resourceProxy.selectCGroups();
			if (groups == null)
				return new LinkedList<CGroup>();
			for (Iterator<CGroup> it = groups.iterator(); it.hasNext();)
			{
				CGroup group = it.next();
				if (group.getGroup() == null || group.getGroup().getStatus() == GROUP_STATUS_INACTIVE)
					it.remove();
			}
			return groups;
		}
		catch (Exception ex)
		{
			RxLogWriter.LOG.error("AdmTools.getCGroups", ex);
			if (parent != null)
				JOptionPane.showMessageDialog(parent, ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}
}
