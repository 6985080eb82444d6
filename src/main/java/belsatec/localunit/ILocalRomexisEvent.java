/*
 * An event sent from this application towards a local unit, through the unit and its connector.
 */
package belsatec.localunit;

public interface ILocalRomexisEvent
{
}
