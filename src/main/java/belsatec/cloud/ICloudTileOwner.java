/*
 * Owner of the cloud tile (the cloud status button of the application); told to refresh it when
 * the case list has changed.
 */
package belsatec.cloud;

public interface ICloudTileOwner {

	void refreshCloudTile();
}
