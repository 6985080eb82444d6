/*
 * Callback that receives one event and may throw any exception.
 */
package zendania.iserver;

public interface IServerNotificationListener  
{
	public void onEventNotification(ServerNotificationEvent e) throws Exception;
}
