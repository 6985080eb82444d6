/*
 * The dialog that shows the restorations of a CAD/CAM order: told to refresh its list when a
 * restoration was added, changed or removed.
 */
package sellemex.cadcam;

public interface IOrderMainview {

	public void updateRestorationList();
}
