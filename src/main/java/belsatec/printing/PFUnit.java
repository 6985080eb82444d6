/*
 * A length on a printed page, held in the units of its subclass (inches, centimetres) and
 * convertible through typographic points (1/72 inch). The arithmetic returns new values of the
 * same unit.
 */
package belsatec.printing;

public abstract class PFUnit
{
	/** Typographic points per inch. */
	public static final double POINTS_PER_INCH = 72.0;

	private double m_Units;

	protected PFUnit(double units)
	{
		m_Units = units;
	}

	/** @return points per one unit of this kind */
	protected abstract double getPointsPerUnit();

	/** @return a new value of this kind of unit */
	protected abstract PFUnit create(double units);

	public double getUnits()
	{
		return m_Units;
	}

	public void setUnits(double units)
	{
		m_Units = units;
	}

	public double getPoints()
	{
		return m_Units * getPointsPerUnit();
	}

	public void setPoints(double points)
	{
		m_Units = points / getPointsPerUnit();
	}

	/** @param units amount in this value's units */
	public PFUnit add(double units)
	{
		return create(m_Units + units);
	}

	public PFUnit add(PFUnit other)
	{
		return create(m_Units + other.getPoints() / getPointsPerUnit());
	}

	/** @param units amount in this value's units */
	public PFUnit substract(double units)
	{
		return create(m_Units - units);
	}

	public PFUnit substract(PFUnit other)
	{
		return create(m_Units - other.getPoints() / getPointsPerUnit());
	}

	public PFUnit divide(double divisor)
	{
		return create(m_Units / divisor);
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[" + m_Units + "]";
	}
}
