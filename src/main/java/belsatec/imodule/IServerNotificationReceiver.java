/*
 * Subscribes and unsubscribes listeners per server notification event, and is started normally or
 * as a daemon, then stopped as a whole.
 */
package belsatec.imodule;

import zendania.iserver.IServerNotificationListener;
import zendania.iserver.ServerNotificationEvent;

public interface IServerNotificationReceiver {

	boolean subscribe(ServerNotificationEvent snEvnt,IServerNotificationListener snListener);

	void unsubscribe(ServerNotificationEvent snEvnt,IServerNotificationListener snListener);

	void start();

	void startInDaemon();

	void stop();

}
