/*
 * A model in the 3D and slice views that the user can lock against moving and editing.
 */
package sellemex.types;

public interface ILockableModel {

	public boolean isLocked();

	public void setLocked(boolean locked);
}
