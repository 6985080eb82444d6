/*
 * Handler of incoming cloud packages (cases received from the cloud) that a cloud case view is
 * given, so that the view can hand a received case on for import. It is a type marker only:
 * views keep it and pass it back to the case manager.
 */
package sellemex.cloud;

public interface ICloudPackageInputHandler {
}
