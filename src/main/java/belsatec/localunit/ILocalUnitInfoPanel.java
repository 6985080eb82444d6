/*
 * Marks the panel that shows the information of a connected local unit; LocalUnit keeps it so the
 * application can show it for the unit.
 */
package belsatec.localunit;

public interface ILocalUnitInfoPanel
{
}
