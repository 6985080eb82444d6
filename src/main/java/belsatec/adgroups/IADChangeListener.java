/*
 * Listener for changes in an Active Directory group selection (see ADGroups).
 */
package belsatec.adgroups;

import java.util.EventListener;

public interface IADChangeListener extends EventListener
{
	void ADChangeActionPerformed(ADChangeEvent event);
}
