/*
 * The connection to a local unit that created a LocalUnit: it builds and sends the events that
 * go from this application to the unit.
 */
package belsatec.localunit;

public interface ILocalUnitConnector
{
	ILocalRomexisCameraEventBuilder createLocalRomexisCameraEventBuilder();

	void sendRomexisEvent(ILocalRomexisEvent event);
}
