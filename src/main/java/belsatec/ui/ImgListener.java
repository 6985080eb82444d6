/*
 * Base of the tools that work on a displayed image with the mouse, such as placing dots: it
 * receives all mouse, motion and wheel events of the image component and ignores those a tool
 * does not override.
 */
package belsatec.ui;

import java.awt.event.MouseAdapter;

public abstract class ImgListener extends MouseAdapter {
}
