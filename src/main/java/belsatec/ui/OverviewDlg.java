/*
 * Shows a thumbnail of the image in an ImageView, using the cropped region when a crop is active.
 * A green rectangle marks the part currently visible in the view, and dragging on the thumbnail
 * pans the view. refreshImage renders the thumbnail into m_OverviewImage, at most 102 pixels high.
 * The inner panel's paint draws it at m_XOffset/m_YOffset, maps the view's zoom and offset onto
 * it, and stores the resulting rectangle in m_Over. Mouse press records a drag anchor, and each
 * drag event converts thumbnail movement back into a view offset, so paint and drag must agree on
 * the m_Width scale.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import belsatec.res.img.ResImg;

import ralradex.tools.RxLogWriter;

import sellemex.tools.ImageView;
import sellemex.types.CDecodedImage;

public final class OverviewDlg extends AdjustmentDlg {
    /**
     * Thumbnail size in panel pixels; m_Width is also the scale base that paint and drag use to
     * convert between image and thumbnail coordinates.
     */
    private int m_Width;
    private int m_Height;
    /**
     * Viewport rectangle in panel coordinates, recomputed on every paint; it stays null until the
     * first paint and only drives the cursor choice.
     */
    private Rectangle m_Over;

    /**
     * Drag anchor: the pointer position and the view offset captured on press, so every drag event
     * is computed from the press origin and rounding errors do not accumulate.
     */
    private Point m_LastPoint = new Point(0, 0);
    private Point m_LastOffset = new Point(0, 0);

    private JPanel m_InnerPanel;
    private ImageView m_ImageView;

    private static Cursor m_HandCursor = ResImg.getCursor("c_hand.gif");

    private MultiImageFrame m_Parent;
    private BufferedImage m_OverviewImage;

    //~ Constructors -------------------------------------------------------------------------------
    public OverviewDlg(Frame owner, MultiImageFrame parent, AbstractButton source, IAdjustListener adjustListener, ImageView imageview, int width) {
        m_ImageView = imageview;
        m_Parent = parent;
        create_GUI();
        refreshImage();
    }

    //~ Methods ------------------------------------------------------------------------------------
    @Override
    public void mouseDragged(int deltaX, int deltaY) {
    }

    /**
     * Full-resolution size of the last processed image; refreshImage compares its width with
     * m_Width to decide whether to use step-wise halving.
     */
    int m_processed_width = 0;
    int m_processed_height = 0;

    /**
     * Centering offsets written by refreshImage and read by paint; each is set only when the
     * thumbnail is narrower or shorter than the panel, otherwise it keeps its previous value.
     */
    volatile int m_XOffset;
    volatile int m_YOffset;
    protected final boolean DEBUG = false;

    public void refreshImage() {
        // The thumbnail box is 102 pixels high; width follows the aspect ratio, capped at
        // m_PanelWidth.
        m_Height = 102;

        if ((m_ImageView == null) || (m_ImageView.getViewImage() == null)) {
            return;
        }

        if (m_ImageView != null) {
            CDecodedImage cd = m_ImageView.getViewImage();
            if ((cd != null) && (cd.imageCropEnabled() && cd.getImageCrop() != null)) {
                Rectangle r = cd.getImageCrop();
                m_ProcessedImage = cd.getImageCroppedImage(m_ImageView.getViewImage().getDisplayImage(true), 1.0, false);
            } else {
                m_ProcessedImage = m_ImageView.getViewImage().getDisplayImage(true);
            }
            if (m_ProcessedImage != null) {
                m_processed_width = m_ProcessedImage.getWidth();
                m_processed_height = m_ProcessedImage.getHeight();
            }
        }

        if (m_ProcessedImage != null) {
            // Example: a 2000x1000 image gives 2000/1000*102 = 204 wide; with m_PanelWidth 180 the
            // factor is 204/180 ≈ 1.133, so the size becomes 180x90.
            m_Width = (int) ((double) m_ProcessedImage.getWidth() / m_ProcessedImage.getHeight() * (double) m_Height);
            if ((m_Width > m_PanelWidth) && (m_PanelWidth > 0)) {
                double factor = (double) m_Width / (double) m_PanelWidth;
                m_Width = m_PanelWidth;
                m_Height = (int) ((double) m_Height / factor);
            }

            // A degenerate image, such as zero height or an extreme aspect ratio that truncates to
            // 0, falls back to the full 102-high box.
            if ((m_Width <= 0) || (m_Height <= 0)) {
                m_Height = 102;
                m_Width = m_PanelWidth;
            }

            // Continuing the example, a height of 90 gives m_YOffset = (102 - 90) / 2 = 6, which
            // centers the thumbnail vertically.
            if (m_Width < m_PanelWidth) {
                m_XOffset = (m_PanelWidth - m_Width) / 2;
            }

            if (m_Height < 102) {
                m_YOffset = (102 - m_Height) / 2;
            }

            // Second fallback for when m_PanelWidth itself is zero or negative, because
            // BufferedImage rejects non-positive sizes.
            if (m_Width <= 0) {
                m_Width = 206;
            }
            if (m_Height <= 0) {
                m_Height = 102;
            }

            // image quality: halve the image step by step before the final scaling
            long startTime = System.currentTimeMillis();
            m_OverviewImage = new BufferedImage(m_Width, m_Height, BufferedImage.TYPE_INT_RGB);
            // Only used when shrinking by more than half. Example: a 4000-wide source with target
            // 204 halves to 2000, 1000, 500 and 250; it stops because 250 is not above 408, and a
            // final bilinear draw brings 250 down to 204.
            if (m_Width < (m_processed_width / 2)) {
                int curw = 0;
                int curh = 0;
                BufferedImage source = m_ProcessedImage;
                do {
                    curw = (int) source.getWidth() / 2;
                    curh = (int) source.getHeight() / 2;
                    BufferedImage temp = new BufferedImage(curw, curh, BufferedImage.TYPE_INT_RGB);
                    Graphics2D g2 = temp.createGraphics();
                    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    g2.drawImage(source, 0, 0, curw, curh, null);
                    g2.dispose();
                    source = temp;
                } while (curw > (m_Width * 2));

                Graphics2D g2 = m_OverviewImage.createGraphics();
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g2.drawImage(source, 0, 0, m_Width, m_Height, Color.BLACK, null);
                g2.dispose();
            } else {
                // At less than 2x reduction a single draw is used; the Color.BLACK background
                // fills any transparent pixels in the RGB target.
                m_OverviewImage.getGraphics().drawImage(m_ProcessedImage, 0, 0, m_Width, m_Height, Color.BLACK, null);
            }
            long estimatedTime = System.currentTimeMillis() - startTime;
            RxLogWriter.LOG.debug("OverviewImage created in " + estimatedTime + " ms");
            // Drops this dialog's reference to the full-size image once the thumbnail exists;
            // paint only uses m_OverviewImage.
            m_ProcessedImage = null;

            // Queues the repaint on the event dispatch thread so the panel picks up the finished
            // thumbnail and offsets.
            SwingUtilities.invokeLater(() -> {
                m_InnerPanel.repaint();
            });
        }
    }

    @Override
    protected final void create_GUI() {
        Container contentPane = getContentPane();

        /**
         * Get ratio.
         */
        m_Height = 102;
        // Provisional size for laying out the panel; refreshImage recomputes both values once an
        // image is available.
        m_Width = m_PanelWidth;
        
        if (m_ProcessedImage != null) {
            m_Width = (int) ((double) m_ProcessedImage.getWidth() / m_ProcessedImage.getHeight() * (double) m_Height);
        }

        m_InnerPanel = new JPanel() {
            @Override
            public void paint(Graphics g) {
                super.paint(g);

                if ((m_ImageView == null) || (m_ImageView.getViewImage() == null) || (m_ImageView.getDisplayImage() == null)) {
                    return;
                }

                // The thumbnail is drawn first so the viewport rectangle painted afterwards sits
                // on top of it.
                g.drawImage(m_OverviewImage, m_XOffset, m_YOffset, null);

                double zoom = m_ImageView.getZoomFactor();
                Point p = m_ImageView.getOffset();
                Rectangle r = m_ImageView.getViewSize();

                // Draw Rectangle
                g.setColor(Color.GREEN.darker());

                int origh = m_ImageView.getViewImage().getHeight();
                int origw = m_ImageView.getViewImage().getWidth();
                int cropX = 0;
                int cropY = 0;

                Rectangle cropRect
                        = m_ImageView.getViewImage().getImageCrop();

                if (m_ImageView.getViewImage().imageCropEnabled() && cropRect != null) {
                    origh = (int) cropRect.height;
                    origw = cropRect.width;
                    cropX = cropRect.x;
                    cropY = cropRect.y;
                }

                int zoomh = (int) (zoom * origh);
                int zoomw = (int) (zoom * origw);
                // One scale serves both axes because the thumbnail keeps the image's aspect ratio;
                // it maps source pixels, or crop pixels when a crop is active, to thumbnail
                // pixels.
                double scale = (double) m_Width / origw;
                // The view offset p is in zoomed screen pixels, so -p.x/zoom is the source x at
                // the view's left edge. Subtracting cropX makes it crop-relative. Example: zoom 2,
                // p.x -800, scale 0.1 and no crop give x0 = 40; a view width of 1000 gives w = 50.
                int x0 = (int) ((scale * (-p.x / zoom - cropX) + 0.5));
                int y0 = (int) (scale * (-p.y / zoom - cropY) + 0.5);
                int w = (int) (scale * (r.width / zoom) + 0.5);
                int h = (int) (scale * (r.height / zoom) + 0.5);

                // m_Over is stored even when the rectangle is not drawn, so the cursor logic sees
                // it whenever w and h are positive.
                m_Over = new Rectangle(x0 + m_XOffset, y0 + m_YOffset, w, h);
                // The rectangle is drawn only when the zoomed image exceeds the view in some
                // dimension, that is, when there is something to pan.
                if ((zoomh > r.height) || (zoomw > r.width)) {
                    g.drawRect(x0 + m_XOffset, y0 + m_YOffset, w, h);
                }
            }
        };
        m_InnerPanel.setLayout(new BoxLayout(m_InnerPanel, BoxLayout.X_AXIS));
        m_InnerPanel.setAlignmentX(LEFT_ALIGNMENT);
        m_InnerPanel.setAlignmentY(TOP_ALIGNMENT);

        // Press and release both reset the anchor, so the next drag starts from the current
        // pointer and the current view offset.
        m_InnerPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                m_LastPoint = new Point(me.getPoint());
                m_LastOffset = new Point(m_ImageView.getOffset());
            }

            @Override
            public void mouseReleased(MouseEvent me) {
                m_LastPoint = new Point(me.getPoint());
                m_LastOffset = new Point(m_ImageView.getOffset());
            }

        });

        m_InnerPanel.addMouseMotionListener(new MouseMotionListener() {

            @Override
            public void mouseMoved(MouseEvent me) {
                // Switches the cursor based only on whether a viewport rectangle exists, not on
                // whether the pointer is inside it.
                if (m_Over == null || m_Over.isEmpty()) {
                    m_InnerPanel.setCursor(null);
                } else {
                    m_InnerPanel.setCursor(m_HandCursor);
                }
            }

            @Override
            public void mouseDragged(MouseEvent me) {
                if ((m_ImageView == null) || (m_ImageView.getViewImage() == null)) {
                    return;
                }

                /**
                 * Calculate pan needed.
                 */
                int origw = (int) m_ImageView.getViewImage().getWidth();

                if (m_ImageView.getViewImage().imageCropEnabled()
                        && m_ImageView.getViewImage().getImageCrop() != null) {
                    Rectangle rc = m_ImageView.getViewImage().getImageCrop();
                    origw = (int) rc.width;
                }
                // This is the inverse of paint's scale: source pixels per thumbnail pixel.
                // Example: origw 2000 and m_Width 200 give 10.
                double scale = (double) origw / m_Width;
                double zoom = m_ImageView.getZoomFactor();
                // The delta is measured from the press point, not from the previous drag event,
                // and is applied to m_LastOffset.
                double dx = (double) me.getPoint().x - m_LastPoint.x;
                double dy = (double) me.getPoint().y - m_LastPoint.y;

                /**
                 * Move to new Offset.
                 */
                Point p = new Point(m_LastOffset);
                // Thumbnail pixels are converted to source pixels and then to zoomed screen
                // pixels; the sign is inverted because dragging the rectangle right moves the
                // image left. Example: dx 10, scale 10 and zoom 2 lower p.x by 200.
                p.x = (int) (p.x - dx * scale * zoom);
                p.y = (int) (p.y - dy * scale * zoom);
                m_ImageView.setOffset(p);
                m_ImageView.getParent().repaint();
                m_InnerPanel.repaint();

                me.consume();
            }

        });

        contentPane.add(m_InnerPanel);

        // Minimum, preferred and maximum are set to the same value so BoxLayout keeps the panel at
        // this size; later refreshImage calls change m_Width but not this size.
        Dimension d = new Dimension(m_Width, m_Height);
        m_InnerPanel.setMinimumSize(d);
        m_InnerPanel.setPreferredSize(d);
        m_InnerPanel.setMaximumSize(d);

        ((JComponent) contentPane).setBorder(BorderFactory.createLineBorder(Color.BLACK));
        refreshImage();
    }

    public JPanel getInnerPanel() {
        return m_InnerPanel;
    }

    @Override
    public final void onOK() {
        // Deselects the button stored in m_Source; the cast assumes it is an AbstractButton.
        if (m_Source != null) {
            ((AbstractButton) m_Source).setSelected(false);
        }
    }

}
