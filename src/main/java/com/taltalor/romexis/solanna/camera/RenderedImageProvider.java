/*
 * Something that can give the image it currently shows, e.g. a playing video stream.
 */
package com.taltalor.romexis.solanna.camera;

import java.awt.image.RenderedImage;

public interface RenderedImageProvider {
    /** Null when there is no image. */
    RenderedImage provide();
}
