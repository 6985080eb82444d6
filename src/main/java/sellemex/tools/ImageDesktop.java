/*
 * Shows each added image in its own resizable internal frame on a desktop pane, titled "Picture N"
 * or with a given name. Frames are placed left to right using the colPos and rowPos fields and
 * wrap to a new row, and these fields together with count only grow over the desktop's life.
 * Static helpers open a 1200x1000 window holding a fresh desktop, and test loads three images from
 * the network into a smaller window.
 */
package sellemex.tools;

import java.awt.CardLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;

import ralradex.tools.RxLogWriter;

/**
 * Desktop pane, kas attēlo attēlus atsevišķos iekšējos logos.
 */
public class ImageDesktop extends JDesktopPane {

    /**
     * count numbers frames for their default titles; rowPos and colPos give the top-left corner
     * for the next frame.
     */
    private int count = 0;
    private int rowPos = 0;
    private int colPos = 0;

    // ====== 
    // Label, kas izstiepj attēlu pa visu savu izmēru

    private class ImageLabel extends JLabel {

        ImageIcon m_image = null;
       
        ImageLabel(ImageIcon icon) {
            super(icon);
            m_image = icon;
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Draws the icon stretched to the label's current size without keeping its aspect
            // ratio, in place of JLabel's usual icon painting.
            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            
            AffineTransform.getTranslateInstance(getWidth() / 2, getHeight() / 2);
            int W = getWidth();
            int H = getHeight();
            g2.drawImage(m_image.getImage(), 0, 0, W, H, null);
        } // paintComponent
    } // ImageLabel


    /**
     * @param image Pievieno attēlu veidotajam desktopam
     */
    public void add(Image image) {
        add(createFrame(image));

    } // add

    /**
     * Exceptions from frame creation are caught and only logged, so the frame is not added, though
     * count has already advanced.
     */
    public void add(Image image, String name) {
        try {
            add(createFrame(image, name));
        } catch (Exception ex) {
            RxLogWriter.LOG.debug("ImageDesktop - failed to add image");
        }
    } // add

    public void doCardLayout() {

    }

    private JInternalFrame createFrame(Image image, String name) {
        JInternalFrame frame = createFrame(image);
        // Replaces the default "Picture N" title.
        frame.setTitle(name);
        return frame;
    } // createFrame

    private JInternalFrame createFrame(Image image) {
        count++;
        JInternalFrame internalFrame = new JInternalFrame("Picture " + count);
        ImageLabel imagePanel = new ImageLabel(new ImageIcon(image));
       
        internalFrame.add("Center", imagePanel);
        internalFrame.pack();
        internalFrame.setVisible(true);
        internalFrame.setLocation(colPos, rowPos);
        internalFrame.setResizable(true);
        // Nākamo logu novieto blakus, vai jaunā rindā
        if (colPos < getWidth()) {
            colPos += internalFrame.getWidth();
        } else {
            rowPos += internalFrame.getHeight();
            colPos = 0;
        }
        return internalFrame;
    }

    static public void showImage(Image image, String name) {
        ImageDesktop desktop = new ImageDesktop();
        desktop.add(image, name);

        JFrame frame = new JFrame("Images");
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.add("Center", desktop);
        frame.setSize(1200, 1000);
        frame.setVisible(true);
        frame.setResizable(true);
    } // showImage


    /**
     * Clears the old desktop's components; its window is not closed here, and a new window and
     * desktop are always created.
     */
    static public ImageDesktop createImageDesktop(ImageDesktop pics) {
        if (pics != null) {
            pics.removeAll();
            pics = null;
        }

        pics = createImageDesktop();
        return pics;
    } // createImageDesktop

    static public ImageDesktop createImageDesktop() {
        ImageDesktop desktop = new ImageDesktop();

        JFrame frame = new JFrame("Images");
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.add("Center", desktop);
        frame.setSize(1200, 1000);
        frame.setVisible(true);
        frame.setResizable(true);
        // Replaces the window's content-pane layout with a CardLayout after the desktop has been
        // added to it.
        desktop.getRootPane().getContentPane().setLayout(new CardLayout());
        return desktop;
    } // createImageDesktop


    /**
     * Testa metode: attēlo dažus attēlus no interneta iekšējos logos.
     */
    public static void test() {
        // Attēli; ====
        try {

            // Requires network access; any failure, such as a read error, is swallowed by the
            // empty catch.
            URL url1 = new URL("http://upload.wikimedia.org/wikipedia/commons/thumb/5/5a/Hacienda_jaral_de_berrios.jpg/300px-Hacienda_jaral_de_berrios.jpg");
            URL url2 = new URL("http://upload.wikimedia.org/wikipedia/commons/thumb/c/cc/Magellanic_penguin%2C_Valdes_Peninsula%2C_e.jpg/300px-Magellanic_penguin%2C_Valdes_Peninsula%2C_e.jpg");
            URL url3 = new URL("http://upload.wikimedia.org/wikipedia/commons/thumb/b/b2/Marmolada_Sunset.jpg/300px-Marmolada_Sunset.jpg");
            ImageDesktop desktop = new ImageDesktop();
            desktop.add(ImageIO.read(url1));
            desktop.add(ImageIO.read(url2));
            desktop.add(ImageIO.read(url3));

            JFrame frame = new JFrame("Pictures");
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.add("Center", desktop);
            frame.setSize(720, 480);

            frame.setVisible(true);

        } catch (Exception e) {
        }
          
    } //   test 
          
  
}
