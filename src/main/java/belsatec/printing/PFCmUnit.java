/*
 * A page length in centimetres.
 */
package belsatec.printing;

public class PFCmUnit extends PFUnit
{
	public PFCmUnit()
	{
		this(0.0);
	}

	public PFCmUnit(double cm)
	{
		super(cm);
	}

	@Override
	protected double getPointsPerUnit()
	{
		// An inch is 2.54 cm, so one centimetre is POINTS_PER_INCH divided by 2.54 points.
		return POINTS_PER_INCH / 2.54;
	}

	@Override
	protected PFUnit create(double units)
	{
		return new PFCmUnit(units);
	}
}
