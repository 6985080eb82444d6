/*
 * A page length in inches.
 */
package belsatec.printing;

public class PFInchUnit extends PFUnit
{
	public PFInchUnit()
	{
		this(0.0);
	}

	public PFInchUnit(double inches)
	{
		super(inches);
	}

	@Override
	protected double getPointsPerUnit()
	{
		return POINTS_PER_INCH;
	}

	@Override
	protected PFUnit create(double units)
	{
		return new PFInchUnit(units);
	}

	/** @return the length in inches */
	public static PFInchUnit fromPoints(double points)
	{
		PFInchUnit u = new PFInchUnit();
		u.setPoints(points);
		return u;
	}
}
