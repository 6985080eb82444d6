/*
 * Receives the events of a local (dental) unit: LocalUnit.postUnitEvent and
 * LocalUnit.onDeviceListChanged deliver to every registered listener.
 */
package belsatec.localunit;

public interface ILocalUnitEventListener
{
	/** An event came from the unit. */
	void eventReceived(LocalUnitEvent event);

	/** The list of devices attached to the unit has changed. */
	void deviceListChanged();
}
