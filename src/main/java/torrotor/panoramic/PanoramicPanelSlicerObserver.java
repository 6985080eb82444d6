/*
 * Told by a PanoramicPanelSlicer about each image it has finished, with the sample size it was
 * made from.
 */
package torrotor.panoramic;

import java.awt.image.BufferedImage;

public interface PanoramicPanelSlicerObserver {

    void setLastImage(BufferedImage image, int width, int height);
}
