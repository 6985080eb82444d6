/*
 * Local notifier contract: notifyOnEvent delivers one event, and hasListenerForEvent answers for a
 * list of events at once.
 */
package zendania.iserver;

import java.util.List;

public interface IServerNotificationNotify 
{
	public abstract void notifyOnEvent(ServerNotificationEvent e);
	public abstract boolean hasListenerForEvent(List<ServerNotificationEvent> evList);
}
