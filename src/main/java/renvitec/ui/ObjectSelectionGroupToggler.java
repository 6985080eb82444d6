/*
 * Makes the selection of several object browser groups exclusive: when an element is selected in
 * one of the groups, the others are told that all their elements are deselected. The toggler
 * becomes the groups' action listener and reacts only to element selection.
 */
package renvitec.ui;

import java.lang.reflect.Proxy;
import java.util.LinkedList;

public class ObjectSelectionGroupToggler
{
	private final LinkedList<ObjectSelectionGroup> m_Groups = new LinkedList<ObjectSelectionGroup>();

	public void addGroup(final ObjectSelectionGroup group)
	{
		m_Groups.add(group);
		IObjectSelectionGroupActions listener = (IObjectSelectionGroupActions) Proxy.newProxyInstance(
				IObjectSelectionGroupActions.class.getClassLoader(), new Class<?>[] { IObjectSelectionGroupActions.class },
				(proxy, method, args) -> {
					if (method.getName().equals("elementSelected")) {
						for (ObjectSelectionGroup other : m_Groups) {
							if (other != group)
								other.allSelected(false);
						}
					} else if (method.getDeclaringClass() == Object.class) {
						return method.getName().equals("equals") ? proxy == args[0]
								: method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "ObjectSelectionGroupToggler";
					}
					return null;
				});
		group.setListener(listener);
	}
}
