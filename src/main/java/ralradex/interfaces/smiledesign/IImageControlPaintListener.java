/*
 * Callback for painting on an image control and for scale changes. Paint calls receive one
 * ImageControlPaintData bundling the Graphics2D, the component rectangle and the scale, while
 * scale changes arrive as a single double.
 */
package ralradex.interfaces.smiledesign;

import java.awt.Graphics2D;
import java.awt.Rectangle;

public interface IImageControlPaintListener
{
    void imageContolPaint(ImageControlPaintData p);

    void imageContolScale(double d);

    public static class ImageControlPaintData
    {
        public Graphics2D g;

        /** The component rectangle */
        public Rectangle rect;

        /**
         * Starts with an empty rectangle and a scale of 1.0, for callers that only have a
         * Graphics2D.
         */
        public ImageControlPaintData(Graphics2D g2)
        {
            this.g = g2;
            this.rect = new Rectangle();
            this.scale = 1.0;
        }

        public ImageControlPaintData(Graphics2D g2, Rectangle r, double s)
        {
            this.g = g2;
            this.rect = r;
            this.scale = s;
        }

        /**
         * This initializer runs before either constructor body, and each constructor then assigns
         * scale itself.
         */
        public double scale = 1.0;
    }

    /**
     * Whether SmileDesign should create a clone of this object.
     */
    default boolean isCloneRegistered()
    {
        return false;
    }
}
