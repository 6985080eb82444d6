/*
 * Holds two flags telling whether maxilla or mandible cuts were edited in an auto-cut session;
 * AutoCut.doCuts sets them, and tearDown clears both.
 */
package torrotor.surgery;

public class AutoCutToolSession
{

	/**
	 * Both flags start false.
	 */
	private boolean maxillaCutsEdited;
	private boolean mandibleCutsEdited;

	/** Resets the edit flags of the session. */
	public void tearDown()
	{
		this.maxillaCutsEdited = false;
		this.mandibleCutsEdited = false;
	}

	public boolean isMaxillaCutsEdited()
	{
		return maxillaCutsEdited;
	}

	public void setMaxillaCutsEdited(boolean maxillaCutsEdited)
	{
		this.maxillaCutsEdited = maxillaCutsEdited;
	}

	public boolean isMandibleCutsEdited()
	{
		return mandibleCutsEdited;
	}

	public void setMandibleCutsEdited(boolean mandibleCutsEdited)
	{
		this.mandibleCutsEdited = mandibleCutsEdited;
	}
}
