/*
 * Builds parts of a guide design. It shows a disclaimer dialog whose agree button decides the
 * returned answer. It lets the user type text in a translucent dialog over the 3D view and stamps
 * that text into the ray-traced model. It samples slice data with trilinear interpolation. It
 * rasterizes the outlines where planes cut a 3D shape into a voxel buffer. The text and
 * rasterizing paths both depend on guideParams, whose voxelb buffer must already exist, and
 * rasterizing advances the shared progress fields pstep and prog plane by plane.
 */
package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import belsatec.implant.ModelChangeListener;
import belsatec.res.ResBase;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.IncrementPanel;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import cyrerex.RomexisLookAndFeel;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import sellemex.math.RxMathUtils;
import sellemex.math.RxVector3;
import sellemex.math.Shape3DCalculationCache;
import sellemex.tools.ImageTools;

/**
 * Holds the renderer, UI and thread pool used by the dialogs and the rasterizer, plus the voxel
 * geometry (pixelsize, xsize) and the progress values that the rasterizer reads and updates.
 */
public class GuideCreation implements IDrawListener, ModelChangeListener, EventHandler<KeyEvent> {
    RendererPanelRT m_RendererPanel;
    AbstractUI m_UI;
    /**
     * Voxel size that picks the text render scale in addText: at 0.15 the first test (above 0.1)
     * passes and the second (above 0.15) fails, so scale is 3.
     */
    float GUIDE_AND_SPLINT_VOXEL_RESOLUTION = 0.15F;
    /**
     * Set by addText and used by its button handlers to close the text dialog; showDisclaimer
     * builds its own local dialog instead.
     */
    RxDialog text_dialog;
    float pixelsize;
    /**
     * Row width of the flattened voxel slices; rasterizeShapeOntoVoxelBuffer indexes voxelb rows
     * with this field rather than with its xSize argument, so it must hold the buffer row width.
     */
    int xsize;
    ExecutorService m_ThreadPool;
    /**
     * Progress added for each traced plane.
     */
    double pstep;
    /**
     * Running progress total, volatile because the pool thread writes it.
     */
    volatile double prog;
    RxTextField height;
    RxTextField offset;

    /**
     * Shared design state; its voxelb buffer receives the rasterized surface and must be non-null
     * before addText opens its dialog.
     */
    final GuideParams guideParams = new GuideParams();

    /**
     * Read once when the class loads; picks the ID shown before the name in addText: 0 the
     * external ID, 1 the person's other ID, anything else the numeric person ID.
     */
    static int pidUsage = RxSettings.getGN(52, 0);
    /**
     * Written by the agree button and read back by showDisclaimer once the dialog is closed.
     */
    boolean agree = false;

    /**
     * Returns the agree flag after showing the dialog; it is true only when the agree button was
     * pressed, since cancel only disposes.
     */
    private boolean showDisclaimer() {
        // Reset so that an answer from an earlier call cannot carry over.
        agree = false;
        JTextArea text = new JTextArea();
        // This local dialog shadows the text_dialog field, which therefore still refers to the
        // text dialog from addText.
        RxDialog text_dialog = new RxDialog(m_UI.getMainFrame(), ResImg3D.L_GUIDE_DISCLAIMER + " ", true, false, true) {
            public void onOK() {
                dispose();
            }

            public int getHelpCode() {
                return -1;
            }
        };
        // Fixed 500 by 260 area for the wrapped, read-only disclaimer text.
        Dimension td = new Dimension(500, 260);
        text.setMinimumSize(td);
        text.setPreferredSize(td);
        text.setSize(td);
        text.setOpaque(false);
        text.setMargin(new Insets(10, 10, 10, 10));

        text_dialog.setSize(420, 370);
        text_dialog.setResizable(true);
        JButton cancel = new JButton(ResImg3D.L_CANCEL);
        cancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                text_dialog.dispose();
            }
        });
        JButton create = new JButton(ResImg3D.L_GUIDE_DISCLAIMER_AGREE);
        text_dialog.setBackground(Color.BLACK);
        create.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                text_dialog.dispose();
                agree = true;
            }
        });
        UsageTrackingTools.register(create, "ResImg3D.L_GUIDE_DISCLAIMER_AGREE", "GuideCreation");

        PanelFactory.createRoundShadedBorder(cancel, false);
        PanelFactory.createRoundShadedBorder(create, false);

        JPanel base = PanelFactory.createEmptyPanel(1);
        JPanel cancelCreate = PanelFactory.createEmptyPanel(0);
        cancelCreate.setOpaque(false);
        cancelCreate.add(Box.createHorizontalGlue());
        cancelCreate.add(cancel);
        cancelCreate.add(Box.createHorizontalStrut(8));
        cancelCreate.add(create);

        text.setForeground(Color.WHITE);
        text.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, 12));
        text.setText(ResImg3D.MSG_GUIDE_DISCLAIMER);
        text.setCaretColor(Color.WHITE);
        text.setAlignmentX(Component.LEFT_ALIGNMENT);
        text.setAlignmentY(Component.TOP_ALIGNMENT);
        text.setWrapStyleWord(true);
        text.setLineWrap(true);
        text.setEditable(false);
        base.add(text);
        base.add(Box.createVerticalStrut(8));
        base.add(cancelCreate);
        base.setOpaque(false);
        text_dialog.m_OutermostPanel.add(base);

        // Must come before setVisible, because Swing rejects a decoration change once a dialog is
        // displayable.
        text_dialog.setUndecorated(true);

        text_dialog.setLocationRelativeTo(m_UI);
        text_dialog.setVisible(true);

        return agree;
    }

    /**
     * Opens a non-blocking dialog prefilled with the patient's ID and name; Create renders the
     * visible text into an image and stamps it into the model at the spot the dialog covers on
     * screen. Without a voxelb buffer it only logs and returns.
     */
    private void addText() {
        if (guideParams.voxelb == null) {
            RxLogWriter.LOG.debug("no guide design buffer from preview to use");
            return;
        }
        final JTextArea text = new JTextArea();
        text_dialog = new RxDialog(m_UI.getMainFrame(), ResImg3D.L_GUIDE_TEXT_DRAG, false, false, true) {
            public void onOK() {
                dispose();
            }

            public int getHelpCode() {
                return -1;
            }
        };
        // Tiny minimum so the text area shrinks with the dialog; its size when Create is clicked
        // sets the size of the rendered image.
        text.setMinimumSize(new Dimension(5, 5));
        text.setOpaque(false);

        text_dialog.setSize(620, 260);
        text_dialog.setMinimumSize(new Dimension(220, 130));
        text_dialog.setResizable(true);
        JButton cancel = new JButton(ResBase.L_CANCEL);
        cancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                text_dialog.dispose();
            }
        });
        UsageTrackingTools.register(cancel, "ResBase.L_CANCEL", "GuideCreation");

        // Text depth in millimetres, default 0.4, limited to 0.1 to 2.0 with one decimal; the
        // Create handler clamps again when parsing.
        final RxTextField textHeightTF = new RxTextField(8, 5, 4);
        textHeightTF.setMaxValue(2.0);
        textHeightTF.setMinValue(0.1);
        textHeightTF.setNumberOfDecimals(1);
        textHeightTF.setText(Float.toString(0.4f));

        JButton create = new JButton(ResImg3D.L_GUIDE_TEXT_CREATE);
        text_dialog.setBackground(Color.BLACK);
        create.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Render scale from the voxel size: above 0.15 gives 2, above 0.1 gives 3,
                // otherwise 4; a larger scale also gets a larger blur radius below.
                double scale = 4.0;
                if (GUIDE_AND_SPLINT_VOXEL_RESOLUTION > 0.1f) {
                    scale = 3.0;
                }
                if (GUIDE_AND_SPLINT_VOXEL_RESOLUTION > 0.15f) {
                    scale = 2.0;
                }
                // Font and area grow by the same factor so the text keeps its on-screen layout;
                // e.g. a 200 by 80 area at scale 3 becomes 600 by 240 with a 192-point font.
                text.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, (float) (64.0f * scale)));
                Dimension d = text.getSize();
                d.width *= scale;
                d.height *= scale;
                text.setSize(d);
                // Stops on a collapsed dialog, since an image cannot be created with zero width or
                // height.
                if (d.width < 5 || d.height < 5) {
                    RxLogWriter.LOG.debug("GuideCreation:text region too small");
                    text_dialog.dispose();
                    return;
                }
                // A new RGB image starts all black and the text area is not opaque, so only the
                // white glyphs are lit.
                BufferedImage bo = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_RGB);
                Graphics2D g2 = bo.createGraphics();
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                text.paint(g2);
                g2.dispose();
                // Softens the glyph edges before they become depth; radius 3, 2 or 1 follows scale
                // 4, 3 or 2.
                if (scale == 4.0) {
                    ImageTools.blurImage(bo, 3, 1, 0);
                } else if (scale == 3.0) {
                    ImageTools.blurImage(bo, 2, 1, 0);
                } else {
                    ImageTools.blurImage(bo, 1, 1, 0);
                }
                int xoff = 0, yoff = 0;
                // The text's screen position relative to the ray-tracing panel tells drawPixels
                // where in the view the text sits.
                Point p1 = m_RendererPanel.m_RayTracingPanel.getLocationOnScreen();
                Point p2 = text.getLocationOnScreen();
                xoff = p2.x - p1.x;
                yoff = p2.y - p1.y;
                Point3d offset = new Point3d(0, 0, 0);
                m_RendererPanel.getRayTracingPanel().updateRendRemovalData();
                m_RendererPanel.m_RayTracingPanel.truncateUndoBuffer();
                double text_height = 0.4;
                // Parses the typed depth and clamps it to the field's limits; unparsable input
                // keeps 0.4.
                try {
                    text_height = Double.parseDouble(textHeightTF.getText());
                    if (text_height < textHeightTF.getMinValueD()) {
                        text_height = textHeightTF.getMinValueD();
                    }
                    if (text_height > textHeightTF.getMaxValueD()) {
                        text_height = textHeightTF.getMaxValueD();
                    }
                } catch (NumberFormatException ex) {
                }
                // Scales inversely with the image plane width, e.g. 0.1 for a width of 500.
                double adder = 50.0 / m_RendererPanel.m_RayTracingPanel.getImagePlaneWidth();
                m_RendererPanel.m_RayTracingPanel.drawPixels(bo, xoff, yoff, null, null, offset, true, scale,
                        text_height, adder);
                // Redraws the 3D view so the stamped text shows at once, then closes the dialog.
                m_RendererPanel.m_RayTracingPanel.refresh3D();
                text_dialog.dispose();
            }

        });
        UsageTrackingTools.register(create, "ResImg3D.L_GUIDE_TEXT_CREATE", "GuideCreation");

        PanelFactory.createRoundShadedBorder(cancel, false);
        PanelFactory.createRoundShadedBorder(create, false);

        JPanel base = new JPanel();
        base.setLayout(new BorderLayout());
        JPanel cancelCreate = PanelFactory.createEmptyPanel(0);
        cancelCreate.setOpaque(false);
        cancelCreate.add(Box.createHorizontalGlue());

        JPanel depthRow = new JPanel();
        depthRow.setLayout(new BoxLayout(depthRow, BoxLayout.X_AXIS));
        depthRow.setOpaque(false);
        depthRow.add(new JLabel(ResImg3D.L_GUIDE_TEXT_DEPTH + " "));
        depthRow.add(textHeightTF);
        depthRow.add(new IncrementPanel(textHeightTF, 0.1, false, true));
        depthRow.add(new JLabel(" " + ResImg3D.L_MILLIMETERS));
        cancelCreate.add(depthRow);

        cancelCreate.add(Box.createHorizontalStrut(8));
        cancelCreate.add(create);
        cancelCreate.add(Box.createHorizontalStrut(8));
        cancelCreate.add(cancel);
        cancelCreate.setMinimumSize(cancelCreate.getPreferredSize());

        text.setForeground(Color.WHITE);
        text.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, 64));

        String patient_name = m_UI.m_Img3DModule.m_CPatient.getName(RxSettings.getGN(51, 0));
        String dispID;
        if (pidUsage == 0) {
            dispID = m_UI.m_Img3DModule.m_CPatient.getExternalID();
        } else if (pidUsage == 1) {
            dispID = m_UI.m_Img3DModule.m_CPatient.getPerson().getOtherID();
        } else {
            dispID = Integer.toString(m_UI.m_Img3DModule.m_CPatient.getPersonID());
        }

        // Two lines of text: the ID chosen by pidUsage, then the name.
        text.setText(dispID + "\n" + patient_name);
        text.setCaretColor(Color.WHITE);
        text.setAlignmentX(Component.LEFT_ALIGNMENT);
        text.setAlignmentY(Component.TOP_ALIGNMENT);
        base.add(text, BorderLayout.CENTER);
        base.add(cancelCreate, BorderLayout.SOUTH);
        base.setOpaque(false);
        text_dialog.m_OutermostPanel.add(base);

        text.setBorder(null);

        text_dialog.setResizable(true);
        text_dialog.setLocationRelativeTo(m_RendererPanel);
        text_dialog.setVisible(true);
        // Opacity is set on a later event, after the dialog is shown, so the view beneath shows
        // through; where translucent windows are not supported the call throws, which is logged
        // and leaves the dialog opaque.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    text_dialog.setOpacity(0.5f);
                } catch (Exception ex) {
                    RxLogWriter.LOG.catching(ex);
                }
            }
        });
    }

    // Trilinear sample of slice data; falls back to the voxel itself near the edge, or -1 outside.
    public double interp(double xdd, double ydd, double zdd, int[][] data, int xsize) {
        // Integer parts pick the base voxel and the fractions are the weights; e.g. (2.25, 1.5, 0)
        // with xsize 10 gives base index 12 in slice 0, with xd 0.25 and yd 0.5.
        int noxif = (int) xdd;
        int noyif = (int) ydd;
        int nozif = (int) zdd;
        double xd = xdd - noxif;
        double yd = ydd - noyif;
        double zd = zdd - nozif;
        // offs1 is (x, y) in the row-major slice and offs3 is (x+1, y+1); offs3 - 1 and offs1 + 1
        // are the other two corners. In the example offs3 is 12 + 10 + 1 = 23.
        int offs1 = xsize * noyif + noxif;
        int offs3 = offs1 + xsize + 1;
        int nozifm1 = nozif + 1;
        // Full interpolation needs slices z and z+1 and the far corner offs3 inside the slice;
        // otherwise the base voxel is returned if it exists.
        if (nozif >= 0 && nozifm1 < data.length && offs1 >= 0 && offs3 < data[nozif].length && data[nozif] != null && data[nozifm1] != null) {
            double omzd = 1.0 - zd;
            double omyd = 1.0 - yd;
            // Blends along z first, then y, then x; with the example weights the corner at index
            // 12 gets 0.75 times 0.5 times its z blend.
            return ((data[nozif][offs1] * omzd + data[nozifm1][offs1] * zd) * omyd +
                    (data[nozif][offs3 - 1] * omzd + data[nozifm1][offs3 - 1] * zd) * yd) * (1.0 - xd) +
                    ((data[nozif][offs1 + 1] * omzd + data[nozifm1][offs1 + 1] * zd) * omyd +
                            (data[nozif][offs3] * omzd + data[nozifm1][offs3] * zd) * yd) * xd;
        } else if (nozif >= 0 && nozif < data.length && offs1 >= 0 && offs1 < data[nozif].length) {
            return data[nozif][offs1];
        }
        // -1 marks a point outside the data.
        return -1.0;
    }

    /**
     * Same sampling as the int version, for short slice data, with the same -1 result outside.
     */
    public double interp(double xdd, double ydd, double zdd, short[][] data, int xsize) {
        int noxif = (int) xdd;
        int noyif = (int) ydd;
        int nozif = (int) zdd;
        double xd = xdd - noxif;
        double yd = ydd - noyif;
        double zd = zdd - nozif;
        int offs1 = xsize * noyif + noxif;
        int offs3 = offs1 + xsize + 1;
        int nozifm1 = nozif + 1;
        if (nozif >= 0 && nozifm1 < data.length && offs1 >= 0 && offs3 < data[nozif].length && data[nozif] != null && data[nozifm1] != null) {
            double omzd = 1.0 - zd;
            double omyd = 1.0 - yd;
            return ((data[nozif][offs1] * omzd + data[nozifm1][offs1] * zd) * omyd +
                    (data[nozif][offs3 - 1] * omzd + data[nozifm1][offs3 - 1] * zd) * yd) * (1.0 - xd) +
                    ((data[nozif][offs1 + 1] * omzd + data[nozifm1][offs1 + 1] * zd) * omyd +
                            (data[nozif][offs3] * omzd + data[nozifm1][offs3] * zd) * yd) * xd;
        } else if (nozif >= 0 && nozif < data.length && offs1 >= 0 && offs1 < data[nozif].length) {
            return data[nozif][offs1];
        }
        return -1.0;
    }

    int points = 0;
    int points2 = 0;
    int balls = 0;
    int goods = 0;
    int nosurf = 0;
    int badnorms = 0;
    int goodnorms = 0;
    /**
     * Value stored in voxelb for every voxel on a traced shape outline.
     */
    static final int GUIDE_SURFACE = 4000;
    /**
     * Cuts the shape with planes one unit apart, from minDir up to maxDir along principleDir, and
     * draws each cut outline in a bi_w by bi_h grayscale image. Every lit pixel is then marked as
     * GUIDE_SURFACE in params.voxelb, and the first outline for each plane is kept in dir_paths.
     * It returns only after the submitted work has finished.
     */
    private void rasterizeShapeOntoVoxelBuffer(int cpus, final double minDir, final double maxDir, final double fminx, final double fminy, final double fminz, final double step, final int bi_w, final int bi_h, final GeneralPath[] dir_paths, final RxVector3 vecUcMask, final Shape3DCalculationCache cache, final Shape3D shape,
                                               final Transform3D transform, final RxVector3 unitWidth, final RxVector3 unitHeight, final RxVector3 unitDepth, final int xSize, final int ySize, final int zSize, final double gen_scale, final double draw_gen_scale, final double draw_offset, final double foff, final double drawxoff, final int ball_radius, final int gap_radius,
                                               final int[][] voxelii, final int[][] voxelcc, final int principleDir, final GuideParams params) {

        // A single task covers the whole range, so one pool thread traces every plane from minDir
        // to maxDir.
        cpus = 1;
        Future<?>[] myFutures = new Future<?>[cpus];
        for (int t = 0; t < cpus; t++) {
            final double startDir = minDir + t * step;
            // The last task ends at maxDir, so a range that step does not divide evenly is still
            // covered.
            final double stopDir = (t == cpus - 1) ? maxDir : ((t + 1) * step) + minDir;
            Runnable exec = new Runnable() {
                @Override
                public void run() {

                    // Each task has its own image, mapper and coordinate array, so tasks share
                    // only voxelb, dir_paths and the progress fields.
                    BufferedImage dir_slice = new BufferedImage(bi_w, bi_h, BufferedImage.TYPE_BYTE_GRAY);
                    double valDir;
                    int[] coordMapper = new int[3];
                    initializeCoordinateMapper(coordMapper, principleDir);

                    double[] k1 = new double[3];

                    for (valDir = startDir; valDir < stopDir; valDir += 1.0) {

                        // Plane position in shape units: the plane value divided by gen_scale
                        // along the axis that vecUcMask selects, shifted by drawxoff in x; e.g.
                        // valDir 30 with gen_scale 2 gives 15.
                        RxVector3 uc = new RxVector3((valDir / gen_scale) * vecUcMask.x - drawxoff,
                                (valDir / gen_scale) * vecUcMask.y, (valDir / gen_scale) * vecUcMask.z);

                        GeneralPath gp = RxMathUtils.calculateIntersectionPathOfPlaneAndShape(cache, shape, transform, pixelsize, unitWidth, unitHeight, unitDepth, uc, xSize, ySize, zSize);
                        // Rounds the distance from minDir to an array slot, e.g. valDir 12.0 with
                        // minDir 10.0 gives slot 2; a path already stored there is kept.
                        int slot = (int) (valDir - minDir + 0.5);
                        if (dir_paths[slot] == null) {
                            dir_paths[slot] = gp;
                        }

                        Graphics2D g2 = dir_slice.createGraphics();

                        g2.setColor(Color.WHITE);
                        // Only scales up, mapping shape units onto slice pixels; factors at or
                        // below 1 draw unscaled.
                        if (draw_gen_scale > 1.0) {
                            g2.scale(draw_gen_scale, draw_gen_scale);
                        }
                        // draw, not fill, so only the outline is marked and the interior is not.
                        g2.draw(gp);
                        g2.dispose();

                        byte[] bdata = ((DataBufferByte) dir_slice.getRaster().getDataBuffer()).getData();
                        for (int iy = 0; iy < bi_h; iy++) {
                            double diy = iy;
                            for (int ix = 0; ix < bi_w; ix++) {
                                double dix = ix;
                                // Any nonzero gray value counts as part of the outline.
                                if ((bdata[iy * bi_w + ix] & 0xff) > 0) {
                                    // coordMapper places the plane value and the pixel row and
                                    // column into k1, whose slots 0, 1 and 2 are then read as z, y
                                    // and x.
                                    k1[coordMapper[0]] = valDir;
                                    k1[coordMapper[1]] = diy;
                                    k1[coordMapper[2]] = dix;

                                    // Shifts by the bounds minimum plus foff and rounds to the
                                    // nearest voxel, with x also shifted by drawxoff; e.g. k1[0]
                                    // 20.4, fminz 10 and foff 2 give kiz 12.
                                    int kiz = (int) (k1[0] - fminz + foff + 0.5);
                                    int kiy = (int) (k1[1] - fminy + foff + 0.5);
                                    int kix = (int) (k1[2] - fminx - drawxoff + foff + 0.5);

                                    // Row-major within a slice: row kiy times xsize plus column
                                    // kix.
                                    params.voxelb[kiz][kiy * xsize + kix] = GUIDE_SURFACE;
                                }
                            }
                        }
                        // Clears the image so the next plane starts blank; without this, outlines
                        // would pile up across planes.
                        Arrays.fill(bdata, (byte) 0);
                        // Each plane adds pstep to the shared progress and reports its
                        // whole-number part.
                        prog += pstep;
                        setProgress(params, (int) prog);
                    }
                }
            };
            myFutures[t] = m_ThreadPool.submit(exec);
        }
        // Blocks until each task completes, so callers can read voxelb and dir_paths right after
        // this returns.
        for (int t = 0; t < cpus; t++) {
            try {
				myFutures[t].get();
			} catch (Exception e) {
					
			}
        }
    }
	
}
