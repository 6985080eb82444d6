/*
 * Shows an image's gray-level histogram and lets the user drag low, gamma and high lines over it,
 * or in 3D mode three threshold lines with opacities, to drive a levels operation on an ImageView.
 * initArrays reads the original image (or its ROI crop), sets m_MaxGray from the bit depth, fills
 * m_Histo and derives the plotted histogram; initGUI then builds HistoPanel, the optional
 * GradientPanel and the surrounding controls. Both inner panels read and write the outer fields
 * m_Low, m_High, m_Gamma, the thresholds, m_Points and m_Colors directly. Every edit ends in
 * updateValues, which runs CDecodedImage.doLevelsOp, pushes the result to the view, notifies
 * listeners and rebuilds a 256-bin histogram of the displayed result. OK and Cancel both put the
 * original image back as the view's processed image before reporting to the adjust listener.
 */
package belsatec.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.LookupOp;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.res.ui.ResUI;
import belsatec.tools.UsageTrackingTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import ralradex.tools.ProcessTools;
import ralradex.tools.RxLogWriter;

import sellemex.spline.SplineFactory;
import sellemex.tools.ImageStatistics;
import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.tools.Lut;
import sellemex.tools.PseudoColors;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImageOp;

/**
 * Some state is static and therefore shared by every dialog: docolors, do3thres, the remembered
 * window location and the 3D result histogram. Setting docolors in one constructor changes how the
 * next dialog builds its GUI and hit-tests its lines.
 */
public class LevelsDlg extends AdjustmentDlg {

	/** Holds the histogram */
	protected double[] m_Histo;

	/** Holds the plotted histogram (square root or linear values of each bin) */
	protected double[] m_LogHisto;

	protected int[] m_HistoSorted;

	protected int[] m_Histo8 = new int[256];

	/**
	 * Fraction of all non-zero pixels that fall in bins 1..i, filled by calculatePlotHisto; bin 0
	 * is left out of both the sum and the denominator.
	 */
	protected double[] m_Cumulative;
	/**
	 * maxhisto and minhisto are bin indices (starting at 1) of the largest and smallest counts;
	 * maxlogval is the tallest plotted value and sets the vertical scale in HistoPanel.paint.
	 */
	protected int maxhisto;
	protected int minhisto;
	protected double maxhistoval;
	protected double minhistoval;
	protected double maxlogval;
	/**
	 * These four tables are passed to CDecodedImage.doLevelsOp on every update;
	 * drawAdjustmentLines plots m_PlotLUTable[i] as the output level for input level i, so
	 * initArrays starts it as the identity.
	 */
	protected byte[] m_NewLUTable8;
	protected short[] m_NewLUTable16;
	protected int[] m_PlotLUTable;
	protected int[] m_LinearLUTable;

	/**
	 * 256 bins of the processed display image, each scaled to 0..1 by updateResultHistogram and
	 * drawn when m_Is2D is true.
	 */
	protected float[] m_ResultHisto = new float[256];
	/**
	 * Drawn in place of m_ResultHisto when m_Is2D is false.
	 */
	protected static float[] m_ResHisto3d = new float[256];

	protected static boolean m_Scale = true;

	/** While true, updateValues does not notify the adjust listeners. */
	private boolean m_ResetDone = false;

	/** Sharpen amount. */
	protected double m_Sharpen = 0;
	/** Low level. */
	protected double m_Low = 0;
	/** High level. */
	protected double m_High = 4095;
	/** Gamma value. */
	protected double m_Gamma = 1.0d;

	/** Threshold (2D levels). */
	protected double m_Threshold = 0;

	/** Low threshold (3D levels). */
	protected double m_Threshold1 = 0;
	/** High threshold (3D levels). */
	protected double m_Threshold2 = 0;
	/** Highest threshold (3D levels). */
	protected double m_Threshold3 = 0;

	/** Opacity at low threshold (3D levels). Range is from 0.0 to 100.0 */
	protected double m_Opacity1 = 100;
	/** Opacity at high threshold (3D levels). Range is from 0.0 to 100.0 */
	protected double m_Opacity2 = 100;
	/** Opacity at highest threshold (3D levels). Range is from 0.0 to 100.0 */
	protected double m_Opacity3 = 100;

	/**
	 * One opacity per 12-bit gray level, 0..99 after calcOpacities; written by calcOpacities and
	 * by right-dragging in HistoPanel, and plotted in orange in 3D mode.
	 */
	protected double[] m_RawOpacities = new double[4096];

	/**
	 * The m_Old values are snapshots taken in initArrays from the threshold and gamma in force and
	 * from the reset low/high range.
	 */
	protected double m_OldGamma;

	protected int m_OldThreshold;

	protected int m_OldLevel;

	protected int m_OldWindow;

	protected int m_OldLow;

	protected int m_OldHigh;

	/**
	 * While m_LocationX is negative, initGUI centers the dialog on its owner; otherwise it is
	 * placed at these coordinates.
	 */
	protected static int m_LocationX = -1;

	protected static int m_LocationY = -1;

	/**
	 * Gradient stops; each point's x is a fraction 0..1 of the gradient strip width, and
	 * m_Colors[i] belongs to m_Points[i].
	 */
	protected Color[] m_Colors;

	protected Point2D[] m_Points;

	/**
	 * Deep copies made by saveOldGradientValues, copied back by setOldGradientValuesBack when the
	 * dialog is cancelled.
	 */
	protected Color[] m_OldColors;

	protected Point2D[] m_OldPoints;

	/**
	 * Text field showing the low value.
	 */
	protected RxTextField m_LowTF;

	/**
	 * Text field showing the gamma value.
	 */
	protected JTextField m_GammaTF;

	/**
	 *  Text field showing the high value.
	 */
	protected RxTextField m_HighTF;

	/** Holds user input text for lower percentage. */
	protected JTextField lowpct;

	/** Holds user input text for higher percentage. */
	protected JTextField highpct;

	/** True if color controls are available. False otherwise. */
	protected static boolean docolors = false;

	/** Use 3 threshold levels? */
	protected static boolean do3thres = false;

	/** Move the gradient points along with threshold1, threshold2 and threshold3? */
	protected boolean m_LinkColors = false;

	/** Link opacities of threshold1, threshold2 and threshold3? */
	protected boolean m_LinkOpacities = true;

	/** Width defaults to 512 pixels. */
	public int m_Width = 512;

	/** Height defaults to 256 pixels. */
	public int m_Height = 256;

	/**
	 * Set by the no-argument and the three-argument constructors; a second dialog replaces the
	 * reference after a debug log line.
	 */
	public static LevelsDlg instance = null;

	protected static int m_LastImageID = -1;

	public int[] m_ColorLookup = new int[256];

	protected JButton fitbutton;

	protected JButton resetbutton;

	protected JPanel m_ColorPanel;

	public LevelsDlg.GradientPanel gp;

	/**
	 * initArrays always sets this to true; it selects the finer grid, the m_ResultHisto overlay
	 * and the half-height gradient strip.
	 */
	protected boolean m_Is2D = false;

	protected ImageView m_ImageView;

	/**
	 * Keeps the RGB byte array read by initArrays when a 24-bit image is not int-packed; released
	 * by clear.
	 */
	protected byte[] m_OrigByteBuffer;

	/**
	 * Bit depth of the view image; initArrays lowers 16 to 12 when no sample exceeds 4095, and the
	 * value picks the histogram, statistics and levels paths.
	 */
	protected int m_nBitsPerPixel;

	/**
	 * Number of gray levels, 2^bits, or 256 for 24- and 32-bit color; sizes all per-level arrays
	 * and sets the horizontal scale of both panels.
	 */
	protected int m_MaxGray;

	/**
	 * True only via the six-argument constructor: the controls are built into m_BasePanel for
	 * embedding, without decorations, text fields, extra panel or OK/Cancel, and 18 extra pixels
	 * of width.
	 */
	protected boolean m_AdjustMode = false;

	protected JPopupMenu m_Popup;

	/**
	 * One preview item per default pseudocolor set; MenuItemListener finds the chosen set by its
	 * index in this array, m_Sets long.
	 */
	protected GradientMenuItem[] m_MenuItems;

	protected int m_Sets = 0;

	protected final ImageIcon m_GammaIcon = ResImg.loadIcon("icon_gamma_white.png");
	protected final JLabel m_GammaLabel = new JLabel(m_GammaIcon);

	protected JButton m_GradientButton;
	protected static final ImageIcon m_ExpandDown = ResUI.loadImageIcon("i_arrow_down_primary.png", true);
	protected static final ImageIcon m_ExpandDownH = ResUI.loadImageIcon("i_arrow_down_selected.png", true);
	protected static final ImageIcon m_CollapseUp = ResUI.loadImageIcon("i_arrow_up_primary.png", true);
	protected static final ImageIcon m_CollapseUpH = ResUI.loadImageIcon("i_arrow_up_selected.png", true);

	public static final ImageIcon m_ArrowDown = ResImg.loadIcon("i_arrow_down.png");
	public static final ImageIcon m_ArrowDownH = ResImg.loadIcon("i_arrow_down_h.png");

	/**
	 * Toggles m_ExtraPanel and swaps between the down and up arrow icons.
	 */
	protected final JButton m_ExpandButton = new JButton(m_ExpandDown);
	protected JCheckBox m_OverlayChkBox;
	protected JCheckBox m_LinearChkBox;
	protected JPanel m_ExtraPanel;

	protected CAnnotation m_ROI;
	protected Frame m_Owner;

	/**
	 * Image whose pixels were counted into m_Histo, either m_OrigImage or its ROI crop; its pixel
	 * count is the denominator of m_Cumulative.
	 */
	protected BufferedImage m_BufImgHisto;

	/**
	 * Statistics of the original or ROI pixels, shown in the extra panel; filled by
	 * calculateStatistics or, for 24-bit adjust mode, by initArrays.
	 */
	protected int m_Min;
	protected int m_Max;
	protected double m_Average;
	protected double m_StdDev;

	/**
	 * Strip showing the pseudocolor gradient with a square handle at each stop. Dragging a handle
	 * moves its stop, a double-click opens a color chooser for it, and every mouse release pushes
	 * stops and colors to the renderer.
	 */
	public class GradientPanel extends JPanel implements IColorReceiver {

		/**
		 * m_Dragging is the handle index under the pointer as found by checkPoint, or -1;
		 * m_ColorAdjust is the stop being recolored by the chooser.
		 */
		Point m_DragInit = null;

		int m_Dragging = -1;
		int m_ColorAdjust = -1;

		/**
		 * Created on the first double-click and reused afterwards.
		 */
		ColorChooserDlg dlg = null;

		/**
		 * Scratch points reused by paint to avoid allocating per segment.
		 */
		Point2D m_P1 = new Point2D.Double(0.0D, 0.0D);
		Point2D m_P2 = new Point2D.Double(0.0D, 0.0D);



		public GradientPanel(final Frame frame) {
			addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent me) {
					// Only a double-click on a handle (within 5 px of it) opens the chooser.
					if (me.getClickCount() > 1) {
						checkPoint(me.getPoint());
						if (m_DragInit != null) {
							m_ColorAdjust = m_Dragging;
							if (dlg == null) {
								// The wait cursor covers the construction of the chooser, which
								// happens only once.
								LevelsDlg.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								dlg = new ColorChooserDlg(frame, GradientPanel.this, null);
								LevelsDlg.this.setCursor(Cursor.getDefaultCursor());
							}
							dlg.setColor(m_Colors[m_ColorAdjust]);
							dlg.setVisible(true);
							// Only an OK result with a non-null color replaces the stop's color.
							if (dlg.getReturnValue() == JOptionPane.OK_OPTION) {
								Color c = dlg.getColor();
								if (c != null) {
									m_Colors[m_ColorAdjust] = c;
									repaint();
								}
							}
						}
					}
				}

				@Override
				public void mouseReleased(MouseEvent me) {
					// Fires on every release, including plain clicks and ends of drags, so drag
					// moves reach the image only when the button is let go.
					updateColorsToRenderer();
				}

			});
			addMouseMotionListener(new MouseMotionAdapter() {
				@Override
				public void mouseMoved(MouseEvent me) {
					// Hovering runs checkPoint, which also sets m_Dragging; a drag therefore moves
					// whatever handle was under the pointer at the last move.
					checkPoint(me.getPoint());
					if (m_DragInit == null) {
						setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					}
					else {
						setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
					}
				}

				@Override
				public void mouseDragged(MouseEvent me) {
					Point p = me.getPoint();
					Dimension d = getSize();
					if (m_Dragging >= 0) {
						// The new x is clamped into the panel and then kept at least 11 px from
						// both neighbours. Example: width 200, left neighbour at 0.25 (50 px): a
						// drag to 55 is pushed to 61; right neighbour at 0.5 (100 px): a drag to
						// 95 becomes 89.
						int newpos = p.x;
						if (newpos < 0) newpos = 0;
						if (newpos >= getWidth()) newpos = getWidth() - 1;

						if (m_Dragging > 0 && newpos <= m_Points[m_Dragging - 1].getX() * getWidth() + 10) {
							newpos = (int) (m_Points[m_Dragging - 1].getX() * (double) getWidth()) + 11;
						}
						if (m_Dragging < m_Points.length - 1 && newpos >= m_Points[m_Dragging + 1].getX() * getWidth() - 10) {
							newpos = (int) (m_Points[m_Dragging + 1].getX() * (double) getWidth()) - 11;
						}
						// Stored as a fraction of the width so the stops survive resizing; y is
						// left unchanged.
						m_Points[m_Dragging].setLocation(newpos / (double) getWidth(), m_Points[m_Dragging].getY());
						repaint();
					}

				}
			});
		}

		/**
		 * Needs at least four values and m_Points at least that long. The values are sorted, the
		 * smallest dropped, and handles placed at the 2nd, 3rd, midpoint of 3rd and 4th, and 4th
		 * value; each is clamped to 0..m_MaxGray-1, mapped through m_PlotLUTable and scaled to
		 * pixels. Example: {100, 0, 300, 200} sorts to 0,100,200,300 and gives 100,200,250,300;
		 * with an identity table, 4096 levels and width 256, 100 becomes 6 px, stored as 6/256.
		 */
		public void setPoints(double[] points) {
			// sort the points
			ArrayList<Double> l =  new ArrayList<>();
			for(int i=0; i<points.length; i++) {
				l.add(points[i]);
			}
			Collections.sort(l); // ascending order
			int[] sortedintpoints = new int[points.length];
			for(int i=0; i<points.length; i++) {
				sortedintpoints[i] = l.get(i).intValue();
			}

			int[] newintpoints = new int[points.length];
			newintpoints[0] = sortedintpoints[1];
			newintpoints[1] = sortedintpoints[2];
			// Midpoint rounds down, e.g. 200 and 301 give 250.
			newintpoints[2] = (int)((sortedintpoints[2] + sortedintpoints[3]) / 2.0d);
			newintpoints[3] = sortedintpoints[3];

			for(int i=0; i<points.length; i++) {
				int origpoint = newintpoints[i];
				if(origpoint < 0) {
					origpoint = 0;
				}
				if(origpoint > m_MaxGray - 1) {
					origpoint = m_MaxGray - 1;
				}
				// The plotted transfer table moves the handle to where the level lands after the
				// current levels adjustment.
				double newval = m_PlotLUTable[origpoint];
				int newpoint = (int)(newval * ((double)getWidth() / m_MaxGray));

				if(newpoint < 0) {
					newpoint = 0;
				}
				if(newpoint > getWidth() - 1) {
					newpoint = getWidth() - 1;
				}
				m_Points[i].setLocation(newpoint / (double) getWidth(), m_Points[i].getY());
			}
			repaint();
		}

		/**
		 * Public way for other code to push the current stops and colors to the image view.
		 */
		public void updateRenderer() {
			updateColorsToRenderer();
		}

		/**
		 * IColorReceiver callback from the chooser; applies the color at once, repaints
		 * synchronously and pushes it to the renderer. Stop 0 also sets the background because
		 * paint fills the strip with that color first.
		 */
		@Override
		public void setColor(Color color) {
			if (m_ColorAdjust >= 0) {
				m_Colors[m_ColorAdjust] = color;
				if (m_ColorAdjust == 0) {
					setBackground(color);
				}
				// getGraphics is null while the panel is not displayable, so painting is skipped
				// then.
				if (getGraphics() != null) {
					paint(getGraphics());
				}
				updateColorsToRenderer();
			}
		}

		/**
		 * A handle matches when the x lies strictly within 5 px of it; with overlapping handles
		 * the later index wins because the loop does not stop.
		 */
		private void checkPoint(Point p) {
				m_DragInit = null;
				m_Dragging = -1;
				for (int i = 0; i < m_Points.length; i++) {
					if (p.x > m_Points[i].getX()*getWidth() - 5 && p.x < m_Points[i].getX()*getWidth() + 5) {
						m_DragInit = p;
						m_Dragging = i;
					}
				}
				return;
		}

		/**
		 * Restores the default colors (getDefaultPseudoColors, not the 2D variant the outer reset
		 * uses) and the 2D default points, then pushes them.
		 */
		public void reset() {
			m_Colors = PseudoColors.getDefaultPseudoColors();
			m_Points = PseudoColors.getDefaultPseudoPointsFor2D();
			setBackground(m_Colors[0]);
			if (getGraphics() != null) {
				paint(getGraphics());
			}


			updateColorsToRenderer();
		}

		/**
		 * Builds the gradient in an offscreen ARGB image: filled with stop 0's color, then each
		 * pair of stops gets a horizontal GradientPaint rectangle starting at the left stop.
		 * Handles are drawn on top as squares half the panel height wide, filled with their color,
		 * outlined black with a white inner outline.
		 */
		@Override
		public void paint(Graphics g) {
			super.paint(g);
			Graphics2D g2 = (Graphics2D)g;
			int colors = m_Colors.length;
			BufferedImage b = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D bg2 = b.createGraphics();
			bg2.setPaint(m_Colors[0]);
			bg2.fillRect(0, 0, getWidth(), getHeight());
			for (int i = 0; i < colors - 1; i++) {
				m_P1.setLocation(m_Points[i].getX()*getWidth(), m_Points[i].getY());
				m_P2.setLocation(m_Points[i + 1].getX()*getWidth(), m_Points[i].getY());
				GradientPaint gp = new GradientPaint(m_P1, m_Colors[i], m_P2, m_Colors[i + 1]);

				int width = (int) m_P2.getX();
				// The last segment runs to the right edge so the area past the final stop keeps
				// its color.
				if (i == colors - 2) {
					width = getWidth() - (int)m_P1.getX();
				}
				bg2.setPaint(gp);
				bg2.fill(new Rectangle((int)m_P1.getX(), 0, width, getHeight()));
			}
			bg2.dispose();
			g2.drawImage(b, 0, 0, null);

			for (int i = 0; i < colors; i++) {
				g2.setPaint(m_Colors[i]);
				int width = getHeight() / 2;
				Rectangle r = new Rectangle((int)(m_Points[i].getX()*getWidth()) - width / 2, 1, width, getHeight() - 3);
				g2.fill(r);
				g2.setPaint(Color.BLACK);
				g2.draw(r);
				r.setBounds(r.x + 1, r.y + 1, r.width - 2, r.height - 2);
				g2.setPaint(Color.WHITE);
				g2.draw(r);
			}
		}
	}

	/**
	 * Plots the histogram and the adjustment lines and turns drags on those lines into new level,
	 * gamma, threshold and opacity values. The grid and histogram are cached in m_PaintBuffer and
	 * redrawn only when m_PaintBufferCurrent is false; the result histogram and lines are drawn
	 * fresh on every paint.
	 */
	public class HistoPanel extends JPanel {

		/**
		 * Vertical zoom of the histogram, changed in steps of 1.2 times.
		 */
		double yscale = 1.0D;
		BufferedImage m_Buffer = null;
		BufferedImage m_PaintBuffer = null;
		double[] m_Histogram;
		double m_MaxVal;
		boolean m_PaintBufferCurrent = false;
		/**
		 * Pixel x of each line; drawAdjustmentLines rewrites them on every paint and checkPoint
		 * hit-tests against them.
		 */
		int m_LowLine = 0;
		int m_HighLine = 511;
		int m_GammaLine = 255;
		int m_ThresholdLine = 127;
		int m_ThresholdLine1 = 127;
		int m_ThresholdLine2 = 127;
		int m_ThresholdLine3 = 127;

		Point m_DragInit = null;

		/**
		 * Drag target: 0 low, 1 gamma, 2 high, 3 2D threshold, 4 to 6 threshold1 to threshold3, -1
		 * none.
		 */
		public int m_Dragging = -1;
		boolean m_ShowControls = true;

		public HistoPanel(double[] histo, boolean showControls) {
			m_Histogram = histo;
			m_ShowControls = showControls;
			m_PaintBufferCurrent = false;
			setBackground(Color.WHITE);
			// The panel has no size yet, so getWidth is 0 and these start at -1 until the first
			// paint places them.
			m_GammaLine = (getWidth() / 2) - 1;
			m_HighLine = getWidth() - 1;
			UsageTrackingTools.setOnlyIdForRobot(this, "HistoPanel");

			// Without controls no listeners are added and the panel only displays.
			if (showControls) {

				addMouseListener(new MouseAdapter() {

					@Override
					public void mousePressed(MouseEvent me) {
						checkPoint(me.getPoint());
					}
					@Override
					public void mouseReleased(MouseEvent me) {
						// Releasing ends the drag; a right-button release in 3D mode applies the
						// hand-drawn opacity curve to the image and renderer.
						m_DragInit = null;
						m_Dragging = -1;
						if (SwingUtilities.isRightMouseButton(me)) {
							if (do3thres) {
								updateValues();
								updateColorsToRenderer();
							}
						}
						repaint();
					}
				});

				addMouseMotionListener(new MouseMotionAdapter() {

					// Bin reached by the previous right-drag event, used to fill the bins skipped
					// between events; -1 starts a new stroke.
					int last_opa_pos = -1;

					@Override
					public void mouseMoved(MouseEvent me) {
						// Hover picks the drag target and cursor, and resets the stroke so a new
						// right-drag does not join the old one.
						checkPoint(me.getPoint());
						if (m_DragInit == null) {
							LevelsDlg.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						}
						else {
							LevelsDlg.this.setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
						}
						last_opa_pos = -1;
					}

					@Override
					public void mouseDragged(MouseEvent me) {
						Point p = me.getPoint();
						Dimension d = getSize();

						// Right-drag draws the opacity curve freehand and never changes levels;
						// outside 3D mode it only repaints.
						if (SwingUtilities.isRightMouseButton(me)) {
							if (do3thres) {
								// draw opacity curve
								double opa = 100.0d - ((100.0d / d.getHeight()) * p.y);
								if (opa < 0) {
									opa = 0.0d;
								}
								if (opa > 100) {
									opa = 100.0d;
								}
								// x maps onto 4096 bins whatever m_MaxGray is; width 256 and x 128
								// gives bin 2048.
								int pos = (int)((4096.0d / d.getWidth()) * p.x);
								if (pos >= 0 && pos < 4096) {
									m_RawOpacities[pos] = (int) opa;
									// Bins strictly between the last and current positions get the
									// same value, so a fast move leaves no gaps; values are
									// truncated to whole percent.
									if (last_opa_pos >= 0) {
										if (last_opa_pos < pos) {
											for (int i = last_opa_pos + 1; i < pos; i++) {
												if (i < 4096) {
													m_RawOpacities[i] = (int) opa;
												}
											}
										}
										else {
											for (int i = pos + 1; i < last_opa_pos; i++) {
												if (i < 4096) {
													m_RawOpacities[i] = (int) opa;
												}
											}
										}
									}
								}
								last_opa_pos = pos;
							}
							// The opacity curve lives in the cached buffer, so the cache must be
							// invalidated, not just repainted.
							updateGraphics();
							repaint();
							return;
						}

						if (!do3thres && m_Dragging == 0) {
							// Pixel to level is m_MaxGray / width * x, e.g. 4096 / 256 * 64 =
							// 1024; low is then kept at least 1 below high and inside
							// 0..m_MaxGray-1.
							m_Low = (m_MaxGray / d.getWidth()) * p.x;
							if (m_Low > m_High - 1) {
								m_Low = m_High - 1;
							}
							if (m_Low < 0) {
								m_Low = 0;
							}
							if (m_Low > m_MaxGray - 1) {
								m_Low = m_MaxGray - 1;
							}
							repaint();
							updateValues();
						}
						if (!do3thres && m_Dragging == 1) {
							// Left half maps linearly from 10 down to 1, right half from 1 down to
							// 0.1. Width 256: x 64 gives 10 - 9/128*64 = 5.5, x 128 gives 1, x 192
							// gives 0.55; the result is clamped to 0.1..9.99, and
							// drawAdjustmentLines applies the inverse.
							if (p.x < d.getWidth() / 2.0D) {
								m_Gamma = 10.0D - (9.0D / (d.getWidth() / 2.0D)) * p.x;
							}
							else {
								m_Gamma = 1.0D - (0.9D / (d.getWidth() / 2.0D)) * (p.x - (d.getWidth() / 2.0D));
							}
							if (m_Gamma < 0.1D) {
								m_Gamma = 0.1D;
							}
							if (m_Gamma > 9.99D) {
								m_Gamma = 9.99D;
							}
							repaint();
							updateValues();
						}
						if (!do3thres && m_Dragging == 2) {
							// Same mapping as low; high is kept at least 1 above low.
							m_High = (m_MaxGray / d.getWidth()) * p.x;
							if (m_High < 0) {
								m_High = 0.0D;
							}
							if (m_High < m_Low + 1) {
								m_High = m_Low + 1;
							}
							if (m_High > m_MaxGray - 1) {
								m_High = m_MaxGray - 1;
							}
							repaint();
							updateValues();
						}

						if (!do3thres && m_Dragging == 3) {
							m_Threshold = (m_MaxGray / d.getWidth()) * p.x;
							if (m_Threshold < 0.0D) {
								m_Threshold = 0.0D;
							}
							if (m_Threshold > m_MaxGray - 1) {
								m_Threshold = m_MaxGray - 1;
							}
							repaint();
							updateValues();
						}
						// Threshold 1 is kept strictly below threshold 2 and takes its opacity
						// from y. With m_LinkColors, gradient stop 0 follows the pointer as a
						// fraction of the gradient width, kept 0.01 left of stop 1.
						if (m_Dragging == 4) {
							m_Threshold1 = (m_MaxGray / d.getWidth()) * p.x;
							if (m_Threshold1 < 0.0d) {
								m_Threshold1 = 0;
							}
							if (m_Threshold1 > m_MaxGray - 1) {
								m_Threshold1 = m_MaxGray - 1;
							}
							if (m_Threshold1 >= m_Threshold2) {
								m_Threshold1 = m_Threshold2 - 1;
							}
							m_Opacity1 = 100.0d - ((100.0d / d.getHeight()) * p.y);
							if (m_Opacity1 < 0) {
								m_Opacity1 = 0.0d;
							}
							if (m_Opacity1 > 100) {
								m_Opacity1 = 100.0d;
							}
							if (m_LinkColors) {
								double loc1 = p.x / (double) gp.getWidth();
								if (loc1 < 0) {
									loc1 = 0;
								}
								if (loc1 >= m_Points[1].getX()) {
									loc1 = m_Points[1].getX() - 0.01;
								}
								m_Points[0].setLocation(loc1, m_Points[0].getY());
							}
							// Opacities are recomputed before the colors are pushed and the image
							// reprocessed, so all three use the new threshold.
							updateOpacities();
							updateColorsToRenderer();
							repaint();
							updateValues();
						}
						// Threshold 2 is kept strictly between thresholds 1 and 3; its linked stop
						// stays 0.01 inside stops 0 and 2.
						if (m_Dragging == 5) {
							m_Threshold2 = (m_MaxGray / d.getWidth()) * p.x;
							if (m_Threshold2 < 0.0d) {
								m_Threshold2 = 0;
							}
							if (m_Threshold2 > m_MaxGray - 1) {
								m_Threshold2 = m_MaxGray - 1;
							}
							if (m_Threshold2 <= m_Threshold1) {
								m_Threshold2 = m_Threshold1 + 1;
							}
							if (m_Threshold2 >= m_Threshold3) {
								m_Threshold2 = m_Threshold3 - 1;
							}
							m_Opacity2 = 100.0d - ((100.0d / d.getHeight()) * p.y);
							if (m_Opacity2 < 0) {
								m_Opacity2 = 0.0d;
							}
							if (m_Opacity2 > 100) {
								m_Opacity2 = 100.0d;
							}
							if (m_LinkColors) {
								double loc1 = p.x / (double) gp.getWidth();
								if (loc1 <= m_Points[0].getX()) {
									loc1 = m_Points[0].getX() + 0.01;
								}
								if (loc1 >= m_Points[2].getX()) {
									loc1 = m_Points[2].getX() - 0.01;
								}
								m_Points[1].setLocation(loc1, m_Points[1].getY());
							}
							updateOpacities();
							updateColorsToRenderer();
							repaint();
							updateValues();
						}
						// Threshold 3 is kept above threshold 2; its linked stop may reach 1.0,
						// the right edge.
						if (m_Dragging == 6) {
							m_Threshold3 = (m_MaxGray / d.getWidth()) * p.x;
							if (m_Threshold3 < 0.0d) {
								m_Threshold3 = 0;
							}
							if (m_Threshold3 > m_MaxGray - 1) {
								m_Threshold3 = m_MaxGray - 1;
							}
							if (m_Threshold3 <= m_Threshold2) {
								m_Threshold3 = m_Threshold2 + 1;
							}
							m_Opacity3 = 100.0d - ((100.0d / d.getHeight()) * p.y);
							if (m_Opacity3 < 0) {
								m_Opacity3 = 0.0d;
							}
							if (m_Opacity3 > 100) {
								m_Opacity3 = 100.0d;
							}
							if (m_LinkColors) {
								double loc1 = p.x / (double) gp.getWidth();
								if (loc1 <= m_Points[1].getX()) {
									loc1 = m_Points[1].getX() + 0.01;
								}
								if (loc1 >= 1.0d) {
									loc1 = 1.0d;
								}
								m_Points[2].setLocation(loc1, m_Points[2].getY());
							}
							updateOpacities();
							updateColorsToRenderer();
							repaint();
							updateValues();
						}

					}
				});
			}
		}

		/**
		 * Rewrites m_RawOpacities in place from the three thresholds and opacities; the curve is
		 * part of the cached buffer, so the cache is marked stale.
		 */
		public void updateOpacities() {
			calcOpacities(m_Threshold1, m_Threshold2, m_Threshold3, m_Opacity1, m_Opacity2, m_Opacity3, m_LinkOpacities, m_RawOpacities);
			// mark the paint buffer as outdated
			m_PaintBufferCurrent = false;
		}

		public GradientPanel getGradientPanel() {
			return gp;
		}

		/**
		 * Lines are tested in the order low, gamma, high, 2D threshold, thresholds 1 to 3, and the
		 * first within 5 px wins. Low, gamma, high and the 2D threshold respond only outside 3D
		 * mode; all threshold lines need docolors.
		 */
		private void checkPoint(Point p) {
			m_DragInit = null;
			m_Dragging = -1;
			if (!do3thres && p.x > m_LowLine - 5 && p.x < m_LowLine + 5) {
				m_DragInit = p;
				m_Dragging = 0;
			}
			else if (!do3thres && p.x > m_GammaLine - 5 && p.x < m_GammaLine + 5) {
				m_DragInit = p;
				m_Dragging = 1;
			}
			else if (!do3thres && p.x > m_HighLine - 5 && p.x < m_HighLine + 5) {
				m_DragInit = p;
				m_Dragging = 2;
			}
			else if (!do3thres && docolors && p.x > m_ThresholdLine - 5 && p.x < m_ThresholdLine + 5) {
				m_DragInit = p;
				m_Dragging = 3;
			}
			else if (docolors && p.x > m_ThresholdLine1 - 5 && p.x < m_ThresholdLine1 + 5) {
				m_DragInit = p;
				m_Dragging = 4;
			}
			else if (docolors && p.x > m_ThresholdLine2 - 5 && p.x < m_ThresholdLine2 + 5) {
				m_DragInit = p;
				m_Dragging = 5;
			}
			else if (docolors && p.x > m_ThresholdLine3 - 5 && p.x < m_ThresholdLine3 + 5) {
				m_DragInit = p;
				m_Dragging = 6;
			}
			return;
		}

		/**
		 * Any scale change invalidates the cached histogram drawing.
		 */
		public void scaleUp() {
			m_PaintBufferCurrent = false;
			yscale = yscale * 1.2d;
			repaint();
		}

		public void scaleDown() {
			m_PaintBufferCurrent = false;
			yscale = yscale / 1.2d;
			repaint();
		}

		public double getScale() {
			return yscale;
		}

		public void setScale(double scale) {
			m_PaintBufferCurrent = false;
			yscale = scale;
			repaint();
		}

		public void updateGraphics() {
			m_PaintBufferCurrent = false;
			repaint();
		}

		public BufferedImage getBuffer() {
			return m_Buffer;
		}

		/**
		 * Shows a caller-supplied image as the cached layer; it stays until something marks the
		 * cache stale.
		 */
		public void setPaintBuffer(BufferedImage paintbuffer) {

			m_PaintBuffer = paintbuffer;
			m_PaintBufferCurrent = true;
			repaint();
		}

		@Override
		public void paint(Graphics g) {
			super.paint(g);
			// Fast path: reuse the cached grid and histogram and draw only the overlays.
			if (m_PaintBufferCurrent) {
				g.drawImage(m_PaintBuffer, 0, 0, null);
				drawResultHistogram(g);
				if (m_ShowControls) {
					drawAdjustmentLines(g);
				}
				return;
			}
			Dimension d = getSize();
			// Both buffers are allocated at the size of the first uncached paint and are not
			// resized later.
			if (m_Buffer == null) {
				m_Buffer = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB);
			}
			if (m_PaintBuffer == null) {
				m_PaintBuffer = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB);
			}

			// Paint own buffer
			Graphics2D g2 = m_Buffer.createGraphics();
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(LAFConstants.PANEL_BACKGROUND_DARK);
			g2.fillRect(0, 0, d.width, d.height);
			g2.setColor(Color.DARK_GRAY);
			g2.setStroke(new BasicStroke(0.5f));
			// Nine vertical grid lines at tenths of the width.
			double adv = d.getWidth() / 10.0D;
			double x1 = 0;
			double y1 = 0;
			double x2 = 0;
			double y2 = d.getHeight();
			for (int i = 0; i < 9; i++) {
				x1 = x1 + adv;
				x2 = x2 + adv;
				g2.draw(new Line2D.Double(x1, y1, x2, y2));
			}
			x1 = 0;
			y1 = 0;
			x2 = d.getWidth();
			y2 = 0;
			if (m_Is2D) {
				adv = d.getHeight() / 50.0D;
			}
			else {
				adv = d.getHeight() / 100.0D;
			}
			// In square-root mode the gap is squared after each line, so lines spread out
			// downward. Height 90 in 2D: gaps 1.8, 3.24, 10.5 put lines at 1.8, 5.0, 15.5, and the
			// next gap of about 110 passes the bottom and ends the loop.
			if (m_LinearChkBox == null || !m_LinearChkBox.isSelected()) {
				for (int i = 0; i < 90; i++) {
					y1 = y1 + adv;
					y2 = y2 + adv;
					if (y1 > d.getHeight()) break;
					g2.draw(new Line2D.Double(x1, y1, x2, y2));
					adv = adv * adv;
				}
			}
			else {
				// Linear
				int n = 4;
				adv = d.getHeight() / n;
				for(int i=0; i<n; i++) {
					g2.draw(new Line2D.Double(x1, i*adv, x2, i*adv));
				}
			}
			// At yscale 1 the tallest plotted bin (maxlogval) fills the height; m_LogHisto and
			// maxlogval come from the same square-root or linear choice, so they must be
			// recalculated together.
			double k = d.getHeight() / maxlogval;
			k = k * yscale;
			adv = d.getWidth() / (m_MaxGray - 1);
			x1 = 0;
			y1 = d.getHeight();
			x2 = 0;
			y2 = 0;
			g2.setColor(LAFConstants.CTA_BLUE);
			Composite oldcomposite = g2.getComposite();
			float alpha = 0.9f;
			if(m_nBitsPerPixel == 8) {
				alpha = 0.9f;
			}
			int type = AlphaComposite.SRC_OVER;
			AlphaComposite composite = AlphaComposite.getInstance(type, alpha);
			g2.setComposite(composite);

			// Each bin from 1 upward is a vertical line from the bottom; bin 0 is never drawn.
			for(int i=1; i<m_MaxGray; i++) {
				x1 = x1 + adv;
				x2 = x2 + adv;
				y2 = y1 - (m_Histogram[i] * k);
				g2.draw(new Line2D.Double(x1, y1, x2, y2));
			}
			g2.setComposite(oldcomposite);

			// In 3D mode the 4096 opacities are drawn over the histogram, 100 spanning the height
			// times yscale.
			if (do3thres) {
				k = d.getHeight() / 100.0d;
				k = k * yscale;
				adv = d.getWidth() / 4096.0d;
				x1 = 0;
				y1 = d.getHeight();
				x2 = 0;
				y2 = 0;
				g2.setColor(new Color(200, 128, 0, 128));
				for (int i = 0; i < 4096; i++) {
					x1 = x1 + adv;
					x2 = x2 + adv;
					y2 = y1 - (m_RawOpacities[i] * k);
					g2.draw(new Line2D.Double(x1, y1, x2, y2));
				}
			}

			g2.dispose();
			// The fresh drawing is copied into the cache and shown; the overlays are drawn
			// straight onto g so they never enter the cache.
			m_PaintBuffer.getGraphics().drawImage(m_Buffer, 0, 0, null);
			g.drawImage(m_PaintBuffer, 0, 0, null);
			m_PaintBufferCurrent = true;
			drawResultHistogram(g);
			if (m_ShowControls) {
				drawAdjustmentLines(g);
			}

		}

		/**
		 * Draws the 0..1 result histogram scaled to the panel height: 2D uses m_ResultHisto,
		 * otherwise the static m_ResHisto3d. With the overlay box ticked it draws translucent bars
		 * for bins 1..255; otherwise a polyline through all 256 bins, including bin 0.
		 */
		private void drawResultHistogram(Graphics g) {
			Dimension d = getSize();
			Graphics2D g2 = (Graphics2D)g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			double x1 = 0;
			double x2 = 0;
			double y1 = d.getHeight() - 1;
			double y2 = 0;
			double adv;

			float[] resultHisto = m_ResHisto3d;
			if (m_Is2D) {
				resultHisto = m_ResultHisto;
			}

			if (m_OverlayChkBox != null && m_OverlayChkBox.isSelected()) {
				double k = d.getHeight();
				adv = d.getWidth() / ((double)m_ResultHisto.length - 1);
				x1 = 0;
				y1 = d.getHeight();
				x2 = 0;
				y2 = 0;
				g2.setColor(Color.CYAN.darker());
				Composite oldcomposite = g2.getComposite();
				g2.setStroke(new BasicStroke(1.0f));
				float alpha = 0.55f;
				int type = AlphaComposite.SRC_OVER;
				AlphaComposite composite = AlphaComposite.getInstance(type, alpha);
				g2.setComposite(composite);

				for(int i=1; i<m_ResultHisto.length; i++) {
					x1 = x1 + adv;
					x2 = x2 + adv;
					y2 = y1 - (resultHisto[i] * k);
					g2.draw(new Line2D.Double(x1, y1, x2, y2));
				}
				g2.setComposite(oldcomposite);
			}
			else {
				g2.setStroke(new BasicStroke(1.0f));
				GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD, (int)m_ResultHisto.length);
				gp.moveTo(0, (float)(d.getHeight() - d.getHeight() *resultHisto[0]));
				float step = (float)d.getWidth() / (float)m_ResultHisto.length;
				float x = 0;
				for (int i = 0; i < m_ResultHisto.length; i++) {
					x = i*step;
					gp.lineTo(x, (float)(d.getHeight() -  d.getHeight() * resultHisto[i]));
				}
				g2.setColor(Color.CYAN.darker());
				g2.draw(gp);
			}
		}

		/**
		 * Draws the transfer curve and the lines, and also records each line's pixel x for
		 * checkPoint, so hit-testing follows the latest paint.
		 */
		private void drawAdjustmentLines(Graphics g) {
			Dimension d = getSize();
			Graphics2D g2 = (Graphics2D)g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setStroke(new BasicStroke(0.25f));
			g2.setColor(Color.GREEN);
			double steph = d.getHeight() / (double)m_MaxGray;
			double stepw = d.getWidth() / (double)m_MaxGray;
			double x1 = 0;
			double x2 = 0;
			double y1 = d.getHeight()-1;
			double y2 = 0;
			// The curve connects (i, m_PlotLUTable[i]) points scaled to the panel; the first
			// segment starts at the bottom-left corner. Points above the top are clamped to y 0,
			// and nothing is drawn in 3D mode.
			for (int i = 0; i < m_MaxGray; i++) {
				x2 = x1;
				y2 = y1;
				x1 = stepw * i;
				y1 = d.getHeight() - 1 - (steph * m_PlotLUTable[i]);
				if (y1 < 0) y1 = 0;
				if (!do3thres)
					g2.draw(new Line2D.Double(x1, y1, x2, y2));
			}
			g2.setStroke(new BasicStroke(2.0f));
			g2.setColor(Color.GREEN);
			x1 = 0;
			// Inverse of the gamma drag mapping: 1 sits at the center, larger values move left,
			// smaller right. Width 257: gamma 5.5 gives 128 - 128/9 * 4.5 = 64.
			if (m_Gamma >= 1.0d) {
				x1 = ((d.getWidth() - 1.0d) / 2.0d) - (((d.getWidth() - 1.0d) / 2.0d) / 9.0d) * (m_Gamma - 1.0d);
			}
			else {
				x1 = ((d.getWidth() - 1.0d) / 2.0d) + (((d.getWidth() - 1.0d) / 2.0d) / 0.9d) * (1.0D - m_Gamma);
			}
			y1 = 0;
			x2 = x1;
			y2 = d.getHeight();
			if (!do3thres)
				g2.draw(new Line2D.Double(x1, y1, x2, y2));
			if (m_Dragging == 1) {
				// Value labels appear only on the line being dragged.
				paintString(g2, d, x1, y1, x2, y2, String.format(Locale.US, "%.2f", m_Gamma));
			}
			m_GammaLine = (int)x1;

			g2.setColor(Color.RED);
			double lowest = m_Low;
			if (lowest < 0) {
				lowest = 0;
			}
			// Level 0 lands on x 0 and m_MaxGray-1 on the last column; low below 0 is drawn at 0.
			x1 = ((d.getWidth() - 1.0d) / ((double)m_MaxGray - 1.0d)) * lowest;
			x2 = x1;
			if (!do3thres)
				g2.draw(new Line2D.Double(x1, y1, x2, y2));
			if (m_Dragging == 0) {
				paintString(g2, d, x1, y1, x2, y2, Integer.toString((int) m_Low));
			}
			m_LowLine = (int)x1;

			double highest = m_High;
			if (highest > m_MaxGray - 1) {
				highest = m_MaxGray - 1;
			}
			x1 = ((d.getWidth() - 1.0d) / ((double)m_MaxGray - 1.0d)) * highest;
			x2 = x1;
			if (!do3thres)
				g2.draw(new Line2D.Double(x1, y1, x2, y2));
			if (m_Dragging == 2) {
				paintString(g2, d, x1, y1, x2, y2, Integer.toString((int) m_High));
			}
			m_HighLine = (int)x1;

			if (docolors && !m_Is2D) {

				if (do3thres) {
					// draw 3 adjustment lines for 3D levels
					g2.setColor(Color.GRAY);
					x1 = ((d.getWidth() - 1.0d) / ((double)m_MaxGray - 1.0d)) * m_Threshold1;
					x2 = x1;
					// Dot height from opacity: 100 at the top, 1 at the bottom row.
					double yy1 = ((d.getHeight() - 1.0d) / 99.0d) * (100.0d - m_Opacity1);
					g2.fillOval((int) x1 - 4, (int) yy1 - 4, 9, 9);
					g2.draw(new Line2D.Double(x1, y1, x2, y2));
					if (m_Dragging == 4) {
						// The label shows the opacity cubed as a percentage, e.g. 50 gives 0.125,
						// shown as 12.5% in the default locale's number format.
						double opa = m_Opacity1 / 100.0d;
						opa = opa * opa * opa;
						String sopa = String.format("%.1f", opa * 100.0d);
						paintString(g2, d, x1, y1, x2, y2, " " + Integer.toString((int) m_Threshold1) + " " + sopa + "% ");
					}
					m_ThresholdLine1 = (int)x1;

					g2.setColor(Color.LIGHT_GRAY);
					x1 = ((d.getWidth() - 1.0d) / ((double)m_MaxGray - 1.0d)) * m_Threshold2;
					x2 = x1;
					yy1 = ((d.getHeight() - 1.0d) / 99.0d) * (100.0d - m_Opacity2);
					g2.fillOval((int) x1 - 4, (int) yy1 - 4, 9, 9);
					g2.draw(new Line2D.Double(x1, y1, x2, y2));
					if (m_Dragging == 5) {
						double opa = m_Opacity2 / 100.0d;
						opa = opa * opa * opa;
						String sopa = String.format("%.1f", opa * 100.0d);
						paintString(g2, d, x1, y1, x2, y2, " " + Integer.toString((int) m_Threshold2) + " " + sopa + "% ");
					}
					m_ThresholdLine2 = (int)x1;

					g2.setColor(Color.WHITE);
					x1 = ((d.getWidth() - 1.0d) / ((double)m_MaxGray - 1.0d)) * m_Threshold3;
					x2 = x1;
					yy1 = ((d.getHeight() - 1.0d) / 99.0d) * (100.0d - m_Opacity3);
					g2.fillOval((int) x1 - 4, (int) yy1 - 4, 9, 9);
					g2.draw(new Line2D.Double(x1, y1, x2, y2));
					if (m_Dragging == 6) {
						double opa = m_Opacity3 / 100.0d;
						opa = opa * opa * opa;
						String sopa = String.format("%.1f", opa * 100.0d);
						paintString(g2, d, x1, y1, x2, y2, " " + Integer.toString((int) m_Threshold3) + " " + sopa + "% ");
					}
					m_ThresholdLine3 = (int)x1;

				}
				else {
					// only draw a single line for 2D levels
					g2.setColor(Color.GRAY);
					x1 = ((d.getWidth() - 1.0d) / ((double)m_MaxGray - 1.0d)) * m_Threshold;
					x2 = x1;
					g2.draw(new Line2D.Double(x1, y1, x2, y2));
					if (m_Dragging == 3) {
						paintString(g2, d, x1, y1, x2, y2, Integer.toString((int) m_Threshold));
					}
					m_ThresholdLine = (int)x1;
				}
			}
		}

		/**
		 * Draws a translucent rounded label starting 4 px right of the line, shifted left when it
		 * would pass the right edge, with text near the panel's vertical middle. Its width is
		 * measured before the font is made bold.
		 */
		private void paintString(Graphics2D g2, Dimension d, double x1, double y1, double x2, double y2, String str) {
			// attempt to draw the data with a label that appears near the line
			Composite oldc = g2.getComposite();
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f));
			Rectangle2D rec = g2.getFontMetrics().getStringBounds(str, g2);
			g2.setFont(g2.getFont().deriveFont(Font.BOLD));
			int fh = g2.getFont().getSize();
			Color oldcol = g2.getColor();
			g2.setColor(Color.LIGHT_GRAY.brighter());
			int xpos = (int)x1 - 2 + 6;
			int width = (int)rec.getWidth() + 4;
			if (xpos + width > d.getWidth()) {
				int over = xpos + width - (int)d.getWidth();
				xpos = xpos - over;
			}
			int ypos = (int) (y1 + y2 / 2.0d) - fh / 2 - 2;
			g2.fillRoundRect(xpos, ypos, width, (int)rec.getHeight() + 4, 16, 16);
			g2.setColor(oldcol);
			g2.drawRoundRect(xpos, ypos, width, (int)rec.getHeight() + 4, 16, 16);
			g2.setColor(Color.DARK_GRAY);
			g2.drawString(str, xpos + 2, (int) ((y1 + y2) / 2.0d) + fh / 2);
			g2.setComposite(oldc);
		}
	}

	/**
	 * Allocates 4096-level arrays and registers the instance but does not call init, so no GUI or
	 * histogram is built.
	 */
	public LevelsDlg(Frame owner, String dialogName, Component source) {
		super(owner, dialogName, source, null, null, false);
		m_MaxGray = 4096;
		AllocateArrays(m_MaxGray);
		if (instance != null) {
			RxLogWriter.LOG.debug("LevelsDlg:Another dialog instance already opened");
		}
		instance = this;
	}

	/**
	 * Normal dialog entry: stores the image and view, sets the shared docolors flag, then builds
	 * arrays and GUI; it does not register as instance.
	 */
	public LevelsDlg(Frame owner, Component source, IAdjustListener adjustListener, BufferedImage image, ImageView imageView, CAnnotation roi, boolean showColors) {
		super(owner, null, source, adjustListener, null, false);
		if (instance != null) {
			RxLogWriter.LOG.debug("LevelsDlg:Another dialog instance already opened");
		}

		this.m_Owner = owner;
		this.m_OrigImage = image;
		this.m_ImageView = imageView;
		this.m_ROI = roi;
		LevelsDlg.docolors = showColors;

		init();
	}

	/**
	 * Embedded adjust mode: sets the listener, source and layout fields directly instead of
	 * through the super constructor, keeps a copy of the image as the original and always enables
	 * colors. initArrays then replaces m_ProcessedImage with a compatible copy of that original.
	 */
	public LevelsDlg(Frame owner, Component source, IAdjustListener adjustListener, BufferedImage image, ImageView imageView, CAnnotation roi) {
		this.m_Owner = owner;
		this.m_OrigImage = image;
		this.m_ImageView = imageView;
		this.m_ROI = roi;
		LevelsDlg.docolors = true;

		this.m_AdjustMode = true;
		this.m_AdjustListener = adjustListener;
		this.m_Source = source;

		this.m_IsHorizontal = false;
		this.m_PanelWidth = 0;

		if(image != null) {
			m_BitDepth = ImageTools.getBitDepth(image);
			this.m_OrigImage = ImageTools.copyImageData(image, null, m_BitDepth);
			this.m_ProcessedImage = image;
		}
		init();

	}

	/**
	 * Like the three-argument constructor: arrays for 4096 levels, no GUI.
	 */
	public LevelsDlg() {
		m_MaxGray = 4096;
		AllocateArrays(m_MaxGray);
		if (instance != null) {
			RxLogWriter.LOG.debug("LevelsDlg:Another dialog instance already opened");
		}
		instance = this;
	}

	/**
	 * Replaces only the stored original with a copy; the processed image is just checked for null,
	 * and neither the histogram nor the processed image is rebuilt here.
	 */
	public void setImages(BufferedImage orig, BufferedImage processed) {
		if(orig != null && processed != null) {
			m_BitDepth = ImageTools.getBitDepth(orig);
			this.m_OrigImage = ImageTools.copyImageData(orig, null, m_BitDepth);
		}
	}

	/**
	 * Releases image and panel references once the dialog leaves the display hierarchy, e.g. after
	 * dispose.
	 */
	@Override
	public void removeNotify() {
		super.removeNotify();
		clear();
	}

	@Override
	public void clear() {
		super.clear();
		m_Owner = null;
		m_ImageView = null;
		m_ROI = null;
		m_BufImgHisto = null;
		m_HistoPanel = null;
		m_OrigByteBuffer = null;
	}

	/**
	 * Restores full range, gamma 1, no sharpening and the 2D default gradient, then recounts the
	 * histogram through initArrays. It needs gp, which exists only if docolors was true when the
	 * GUI was built, and it does not reprocess the image.
	 */
	public void reset() {
		m_Low = 0D;
		m_High = m_MaxGray - 1;
		m_Gamma = 1.0D;
		m_Sharpen = 0D;
		m_Colors = PseudoColors.getDefaultPseudoColorsFor2D();
		m_Points = PseudoColors.getDefaultPseudoPointsFor2D();

		gp.repaint();
		initArrays();
		m_ResetDone = true;
		m_ResetDone = false;

		invalidate();
		repaint();
		if (m_HistoPanel != null) {
			m_HistoPanel.repaint();
		}

	}

	/**
	 * Arrays must come first: initGUI reads m_MaxGray, m_LogHisto, m_Histo and the statistics.
	 */
	protected void init() {
		initArrays();
		initGUI();
	}

	protected void initArrays() {
		m_Is2D = true;
		m_OrigByteBuffer = null;

		// The gradient strip and histogram are 256 px wide, 274 in adjust mode, and 90 px high.
		m_Width = ((m_AdjustMode) ? 256 + 18 : 256);
		m_Height = 90;
		short[] image_array = null;
		if (m_ImageView != null && m_ImageView.getViewImage() != null) {
			m_nBitsPerPixel = m_ImageView.getViewImage().getBitsPerPixel();
		}
		if(m_OrigImage != null) {
			// The processed image starts as a copy of the original at the view's bit depth.
			m_ProcessedImage = ImageTools.createCompatibleImage(m_OrigImage);

			ImageTools.copyImageData(this.m_OrigImage, m_ProcessedImage, m_nBitsPerPixel);

			// A 16-bit image whose largest sample fits in 12 bits is treated as 12-bit, e.g. max
			// 4000 gives 4096 levels instead of 65536.
			if (m_nBitsPerPixel == 16) {
				image_array = ImageTools.getContiguousArray16(this.m_OrigImage);
				int[] MinMax = ImageStatistics.getMinMax16(image_array);
				if (MinMax[1] <= (int)Math.pow(2.0d, 12.0) - 1) {
					m_nBitsPerPixel = 12;
				}
			}
		}
		// With an ROI, statistics describe only the cropped region.
		if (m_ROI != null) {
			if (m_LookupTable == null || m_LookupOp == null) {
				m_LookupTable = Lut.createLookupTable(m_nBitsPerPixel);
				m_LookupOp = new LookupOp(m_LookupTable, null);
			}
			BufferedImage crop = ImageTools.cropImage(m_OrigImage, m_ROI.getAnnotation().getX1(), m_ROI.getAnnotation().getY1(), m_ROI.getAnnotation().getX2(), m_ROI.getAnnotation().getY2(), true);
			if (crop != null) {
				calculateStatistics(crop, null);
			}
			else {
				RxLogWriter.LOG.debug("LevelsDlg:initArrays:ROI crop image is null!");
			}
		}
		else {
			// Color images in adjust mode skip the full statistics pass; the 24-bit histogram
			// branch below computes min, max and mean instead.
			if ((m_nBitsPerPixel == 24 || m_nBitsPerPixel == 32) && m_AdjustMode) {
				RxLogWriter.LOG.debug("LevelsDlg:initArrays:skip full statistics for color images in adjust mode");
			}
			else {
				calculateStatistics(m_OrigImage, image_array);
			}
		}

		if (m_nBitsPerPixel != 24 && m_nBitsPerPixel != 32) {
			m_MaxGray = (int)Math.pow(2.0d, m_nBitsPerPixel);
		}
		else {
			m_MaxGray = (int)Math.pow(2.0d, 8d);
		}
		// Arrays are reallocated for the final level count, discarding earlier contents.
		AllocateArrays(m_MaxGray);
		int width = 0;
		int height = 0;
		if(m_OrigImage != null){
			width = m_OrigImage.getWidth();
			height = m_OrigImage.getHeight();
		}

		m_BufImgHisto = m_OrigImage;
		int datasize = width * height;

		for (int i = 0; i < m_MaxGray; i++) {
			m_Histo[i] = 0;
		}
		m_OldThreshold = (int)m_Threshold;
		m_OldGamma = m_Gamma;
		// Every initialisation starts with the full range 0..m_MaxGray-1.
		m_Low = 0;
		m_High = m_MaxGray - 1D;
		m_OldLow = (int)m_Low;
		m_OldHigh = (int)m_High;

		if(m_OrigImage != null) {
			if (m_ROI != null) {
				int x = m_ROI.getAnnotation().getX1();
				int y = m_ROI.getAnnotation().getY1();
				// The crop spans x1..x2 and y1..y2 of the annotation, and its area becomes the
				// number of samples counted.
				int w = m_ROI.getAnnotation().getX2() - m_ROI.getAnnotation().getX1();
				int h = m_ROI.getAnnotation().getY2() - m_ROI.getAnnotation().getY1();
				datasize = w * h;
				m_BufImgHisto = ImageTools.cropImage(m_OrigImage, x, y, x + w, y + h, true);

			}
			if(m_nBitsPerPixel == 8) {
				byte[] data = ImageTools.getContiguousArray8(m_BufImgHisto);
				for (int i = 0; i < datasize; i++) {
					int d = ((int)data[i] & 0xFF);
					m_Histo[d] += 1D;
				}
			}
			else if(m_nBitsPerPixel == 12 || m_nBitsPerPixel == 16) {
				short[] data;
				if (image_array != null) data = image_array;
				else data = ImageTools.getContiguousArray16(m_BufImgHisto);
				for (int i = 0; i < datasize; i++) {
					// Samples are read unsigned, so a 16-bit value of 65535 lands in bin 65535
					// rather than a negative index.
					int d = (0x0000FFFF & data[i]);
					m_Histo[d] += 1D;
				}
			}
			else if(m_nBitsPerPixel == 24) {
				int ave = 0;
				int min = 999;
				int max = -999;
				int length;
				if(m_BufImgHisto.getType() == BufferedImage.TYPE_INT_ARGB || m_BufImgHisto.getType() == BufferedImage.TYPE_INT_RGB) {
					RxLogWriter.LOG.debug("LevelsDlg:initArrays:calc small statistics for color images in adjust mode1");
					// faster version
					byte[] bdata = ImageTools.databufferIntToByte(m_BufImgHisto.getRaster().getDataBuffer());
					length = bdata.length / 3;
					for (int i = 0; i < bdata.length; i += 3) {
						int v1 = (((int)bdata[i]) & 0xff);
						int v2 = (((int)bdata[i + 1]) & 0xff);
						int v3 = (((int)bdata[i + 2]) & 0xff);
						int lmax;
						if (v1 > v2 && v1 > v3) {
							lmax = v1;
						}
						else if (v2 > v3) {
							lmax = v2;
						}
						else {
							lmax = v3;
						}
						m_Histo[lmax] += 1D;
						ave += lmax;
						if (lmax > max) {
							max = lmax;
						}
						if (lmax < min) {
							min = lmax;
						}
					}
				}
				else {
					RxLogWriter.LOG.debug("LevelsDlg:initArrays:calc small statistics for color images in adjust mode2");
					// RGB data stored as bytes, not in a DataBufferInt
					byte[] data = ImageTools.getContiguousArray24(m_BufImgHisto);
					m_OrigByteBuffer = data;
					length = data.length / 3;
					for(int i=0; i<length; i++) {
						int d = Math.max(Math.max(data[3*i] & 0xFF, data[3*i+1] & 0xFF), data[3*i+2] & 0xFF);
						ave += d;
						if (d > max) {
							max = d;
						}
						if (d < min) {
							min = d;
						}
						m_Histo[d] += 1D;
					}
				}
				// In adjust mode these values stand in for the skipped calculateStatistics; the
				// standard deviation is not recomputed.
				if (m_AdjustMode) {
					m_Min = min;
					m_Max = max;
					m_Average = (double)ave / (double)length;
				}
			}
		}

		// Identity tables: each level maps to itself until a levels operation changes them.
		m_PlotLUTable[0] = 0;
		m_LinearLUTable[0] = 0;
		for(int i=1; i<m_MaxGray; i++) {
			m_PlotLUTable[i] = i;
			m_LinearLUTable[i] = i;
		}

		calculatePlotHisto();
	}

	/**
	 * In adjust mode m_BasePanel holds the whole control, and getBasePanel hands it to the
	 * embedding container.
	 */
	JPanel m_BasePanel;
	JPanel okCancelPanel;
	JPanel m_MinMaxPanel;
	protected HistoPanel m_HistoPanel;
	JPanel m_ValPanel;

	public JPanel getBasePanel() {
		return m_BasePanel;
	}

	/**
	 * Adds rows top to bottom: the 0/Levels/max caption, the gradient row, the histogram, the
	 * low/gamma/high fields, then the hidden extra panel and OK/Cancel. In adjust mode only the
	 * gradient row and histogram go into m_BasePanel, and the window-level parts are skipped.
	 */
	private void initGUI() {

		if (!m_AdjustMode) {
			// The undecorated dialog is moved by dragging its caption row, handled by the motion
			// listener added below.
			this.setUndecorated(true);
		}
		else {
			m_BasePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		}

		JPanel hg = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

		// Two extra pixels leave room for the 1-px border on each side.
		hg.setPreferredSize(new Dimension(m_Width + 2, m_Height));
		hg.setBackground(Color.WHITE);
		hg.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
		this.getRootPane().setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));

		m_HistoPanel = new HistoPanel(m_LogHisto, true);

		hg.add(m_HistoPanel);

		JPanel inner = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		inner.add(hg);

		m_ExtraPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		JPanel updown = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

		if(!m_AdjustMode) {
			JLabel scalelabel = new JLabel("" + m_HistoPanel.getScale());

			// The scale buttons zoom the histogram vertically and show the new factor, e.g. 1.2
			// after one press.
			AbstractAction upact = new AbstractAction("\u2191") {
				@Override
				public void actionPerformed(ActionEvent ae) {
					m_HistoPanel.scaleUp();
					scalelabel.setText("" + m_HistoPanel.getScale());
				}
			};
			AbstractAction onetooneact = new AbstractAction("1:1") {
				@Override
				public void actionPerformed(ActionEvent ae) {
					m_HistoPanel.setScale(1.0D);
					scalelabel.setText("" + m_HistoPanel.getScale());
				}
			};
			AbstractAction downact = new AbstractAction("\u2193") {
				@Override
				public void actionPerformed(ActionEvent ae) {
					m_HistoPanel.scaleDown();
					scalelabel.setText("" + m_HistoPanel.getScale());
				}
			};
			JButton upbutton = new JButton(upact);
			upbutton.setFont(new Font("Sans Serif", Font.PLAIN, RomexisLookAndFeel.getFontSize()));
			upbutton.setAlignmentY(Component.TOP_ALIGNMENT);
			updown.add(upbutton);
			updown.add(Box.createHorizontalStrut(4));


			JButton onebutton = new JButton(onetooneact);
			onebutton.setAlignmentY(Component.TOP_ALIGNMENT);
			updown.add(onebutton);
			updown.add(Box.createHorizontalStrut(4));
			JButton downbutton = new JButton(downact);
			downbutton.setFont(new Font("Sans Serif", Font.PLAIN, RomexisLookAndFeel.getFontSize()));
			downbutton.setAlignmentY(Component.TOP_ALIGNMENT);
			updown.add(downbutton);
		}

		if(!m_AdjustMode) {

			m_MinMaxPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			m_MinMaxPanel.add(new JLabel("0"));
			m_MinMaxPanel.add(Box.createHorizontalGlue());
			m_MinMaxPanel.add(new JLabel("Levels"));
			m_MinMaxPanel.add(Box.createHorizontalGlue());
			m_MinMaxPanel.add(new JLabel(String.valueOf(m_MaxGray-1)));
			add(m_MinMaxPanel);
		}

		m_ColorPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		if (docolors) {
			if(!m_AdjustMode) {
				add(m_ColorPanel);
			}
			else {
				m_BasePanel.add(m_ColorPanel);
			}
		}

		if(!m_AdjustMode) {
			add(inner);
		}
		else {
			m_BasePanel.add(inner);
		}

		if(!m_AdjustMode) {

			// BEGIN set values text field panel
			m_ValPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

			m_LowTF = new RxTextField(4, 4);
			m_LowTF.setMaxLength(6);
			m_LowTF.setText("0");
			m_LowTF.setHorizontalAlignment(SwingConstants.CENTER);

			m_GammaTF = new RxTextField(4, 5);
			m_GammaTF.setText("1.0");
			m_GammaTF.setHorizontalAlignment(SwingConstants.CENTER);

			m_HighTF = new RxTextField(4, 4);
			m_HighTF.setMaxLength(6);
			m_HighTF.setText(String.valueOf(m_MaxGray-1));
			m_HighTF.setHorizontalAlignment(SwingConstants.CENTER);

			m_ValPanel.add(m_LowTF);
			m_ValPanel.add(Box.createHorizontalGlue());
			m_ValPanel.add(m_GammaLabel);
			m_ValPanel.add(m_GammaTF);
			m_ValPanel.add(Box.createRigidArea(new Dimension(m_GammaIcon.getImage().getWidth(null), 0)));
			m_ValPanel.add(Box.createHorizontalGlue());
			m_ValPanel.add(m_HighTF);
			// END set values text field panel

			add(m_ValPanel);
		}

		// BEGIN set gradient/colour panel [color panel!]
		if (docolors) {
			double zero = m_Histo[0];
			m_Histo[0] = 0;
			EMFit pvem = new EMFit(m_Histo, m_HistoPanel, m_Width, m_Height, m_MaxGray - 1);
			m_Histo[0] = zero;

			gp = new GradientPanel(this.m_Owner);
			gp.setLayout(new BoxLayout(gp, BoxLayout.X_AXIS));
			m_ColorPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
			AbstractAction fitaction = new AbstractAction("F") {
				@Override
				public void actionPerformed(ActionEvent ae) {
					pvem.StartEM();
				}
			};
			fitbutton = new JButton(fitaction);
			fitbutton.setAlignmentX(Component.LEFT_ALIGNMENT);
			fitbutton.setAlignmentY(Component.TOP_ALIGNMENT);
			fitbutton.setToolTipText("Fit Color Range To Data");

			Dimension bd = fitbutton.getPreferredSize();
			int nGPheight = bd.height;
			// In 2D the strip is half a button high; its width is reduced by that height so strip
			// plus square menu button equal m_Width.
			if (m_Is2D) {
				nGPheight = nGPheight / 2;
			}

			gp.setMinimumSize(new Dimension(m_Width - nGPheight, nGPheight));
			gp.setPreferredSize(new Dimension(m_Width - nGPheight, nGPheight));
			gp.setMaximumSize(new Dimension(m_Width - nGPheight, nGPheight));

			// create gradient menu
			createGradientMenu(nGPheight, nGPheight);
			gp.setAlignmentY(Component.TOP_ALIGNMENT);
			m_GradientButton.setAlignmentY(Component.TOP_ALIGNMENT);

			m_ColorPanel.add(gp);
			m_ColorPanel.add(m_GradientButton);

			// Resets only the gradient, not the levels.
			AbstractAction resetAction = new AbstractAction("R") {
				@Override
				public void actionPerformed(ActionEvent ae) {
					gp.reset();
					gp.repaint();
				}
			};
			resetbutton = new JButton(resetAction);
			resetbutton.setToolTipText("Reset Color Range To Default");
			resetbutton.setAlignmentX(Component.LEFT_ALIGNMENT);
			resetbutton.setAlignmentY(Component.TOP_ALIGNMENT);
			fitbutton.setAlignmentX(Component.LEFT_ALIGNMENT);
			fitbutton.setAlignmentY(Component.TOP_ALIGNMENT);
		}
		// END set gradient/colour panel

		if(!m_AdjustMode) {

			JPanel pctpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			lowpct = new RxTextField(4, 5);
			lowpct.setAlignmentY(Component.TOP_ALIGNMENT);
			highpct = new RxTextField(4, 5);
			highpct.setAlignmentY(Component.TOP_ALIGNMENT);
			lowpct.setText("0.01");
			lowpct.setHorizontalAlignment(SwingConstants.CENTER);
			highpct.setText("0.01");
			highpct.setHorizontalAlignment(SwingConstants.CENTER);
			JLabel pct1 = new JLabel("%");
			pct1.setAlignmentY(Component.TOP_ALIGNMENT);
			pct1.setVerticalAlignment(SwingConstants.CENTER);

			if (docolors) {
				pctpanel.add(Box.createRigidArea(new Dimension((int)resetbutton.getPreferredSize().getWidth(), 0)));
			}


			pctpanel.add(Box.createHorizontalGlue());
			pctpanel.add(updown);
			pctpanel.add(Box.createHorizontalGlue());

			if (docolors) {
				pctpanel.add(resetbutton);
			}
			JLabel pct2 = new JLabel("%");
			pct2.setAlignmentY(Component.TOP_ALIGNMENT);
			pct2.setVerticalAlignment(SwingConstants.CENTER);
			add(pctpanel);

			JPanel chkboxpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

			m_OverlayChkBox = new JCheckBox("Overlay result histogram");

			m_LinearChkBox = new JCheckBox("Linear scale");

			// Switching scales recomputes the plotted histogram, reprocesses so the result
			// histogram uses the same scale, and drops the cached drawing.
			AbstractAction chkBoxAct = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent ae) {
					calculatePlotHisto();
					updateValues();
					m_HistoPanel.updateGraphics();
				}
			};
			m_OverlayChkBox.addActionListener(chkBoxAct);
			m_LinearChkBox.addActionListener(chkBoxAct);

			JLabel minLabelStr = new JLabel(ResBase.L_MIN);
			JLabel maxLabelStr = new JLabel(ResBase.L_MAX);
			JLabel avgLabelStr = new JLabel(ResBase.L_AVERAGE);
			JLabel stddevLabelStr = new JLabel(ResBase.L_STD_DEV);

			JLabel minLabel = new JLabel(String.valueOf(m_Min));
			JLabel maxLabel = new JLabel(String.valueOf(m_Max));
			// Rounded away from zero to two decimals, e.g. 12.341 is shown as 12.35.
			JLabel avgLabel = new JLabel(String.valueOf(new BigDecimal(m_Average).setScale(2, BigDecimal.ROUND_UP).doubleValue()));
			JLabel stddevLabel = new JLabel(String.valueOf(new BigDecimal(m_StdDev).setScale(2, BigDecimal.ROUND_UP).doubleValue()));

			GridLayout gl = new GridLayout(2, 4, 10, 5);
			JPanel statPanel = new JPanel(gl);
			statPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
			statPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
			statPanel.setAlignmentY(Component.TOP_ALIGNMENT);

			statPanel.add(minLabelStr);
			statPanel.add(minLabel);
			statPanel.add(avgLabelStr);
			statPanel.add(avgLabel);
			statPanel.add(maxLabelStr);
			statPanel.add(maxLabel);
			statPanel.add(stddevLabelStr);
			statPanel.add(stddevLabel);

			minLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			maxLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			avgLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			stddevLabel.setHorizontalAlignment(SwingConstants.RIGHT);

			chkboxpanel.add(m_OverlayChkBox);
			chkboxpanel.add(Box.createHorizontalGlue());
			chkboxpanel.add(m_LinearChkBox);
			m_ExtraPanel.add(pctpanel);
			m_ExtraPanel.add(chkboxpanel);
			m_ExtraPanel.add(statPanel);

			m_ExtraPanel.setVisible(false);
			add(m_ExtraPanel);

			// Shows or hides the extra panel and packs the dialog to the new size.
			AbstractAction aa = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if(m_ExtraPanel.isVisible()) {
						m_ExtraPanel.setVisible(false);
						m_ExpandButton.setIcon(m_ExpandDown);
						m_ExpandButton.setRolloverIcon(m_ExpandDownH);
						m_ExpandButton.setToolTipText("");
						pack();
					}
					else {
						m_ExtraPanel.setVisible(true);
						m_ExpandButton.setIcon(m_CollapseUp);
						m_ExpandButton.setRolloverIcon(m_CollapseUpH);
						m_ExpandButton.setToolTipText("");
						pack();
					}
				}
			};

			m_ExpandButton.addActionListener(aa);
			m_ExpandButton.setIcon(m_ExpandDown);
			m_ExpandButton.setRolloverIcon(m_ExpandDownH);
			m_ExpandButton.setPreferredSize(new Dimension(m_ExpandDownH.getImage().getWidth(null), m_ExpandDownH.getImage().getHeight(null)));
			m_ExpandButton.putClientProperty("CYREREX_PLAIN_BUTTON",  true);
		}

		// Window dragging: while the pointer moves over the caption row, its screen position and
		// the window location are recorded; a drag then moves the window by the screen offset.
		// Example: recorded (500, 300) and window (400, 200), dragged to (520, 310), moves the
		// window to (420, 210).
		addMouseMotionListener(new MouseMotionAdapter() {
			int nLocX = 0;
			int nLocY = 0;
			Point orig = null;
			Point loca = null;

			@Override
			public void mouseMoved(MouseEvent me) {
				if (m_MinMaxPanel != null && m_MinMaxPanel.getBounds().contains(me.getPoint())) {
					Point conv = new Point(me.getPoint());
					SwingUtilities.convertPointToScreen(conv, me.getComponent());
					orig = conv;
					loca = LevelsDlg.this.getLocation();
				}
				else {
					orig = null;
				}
			}

			@Override
			public void mouseDragged(MouseEvent me) {
				Point conv = new Point(me.getPoint());
				SwingUtilities.convertPointToScreen(conv, me.getComponent());
				final Point curp = conv;
				if (orig != null) {
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							nLocX = loca.x - (orig.x - curp.x);
							nLocY = loca.y - (orig.y - curp.y);
							LevelsDlg.this.setLocation(nLocX, nLocY);
						}

					});
				}
			}
		});

		// The expand button goes first in the OK/Cancel row and a spacer of the same width goes
		// last, keeping the buttons centered.
		if(!m_AdjustMode) {
			okCancelPanel = addOkCancelPanel();
			okCancelPanel.add(m_ExpandButton, 0);
			okCancelPanel.add(Box.createRigidArea(new Dimension(m_ExpandDown.getImage().getWidth(null), 0)));
			// resize the master panel with the newly added button
			pack();
		}

		// BEGIN set gradient colours/points
		if (docolors) {
			// default four points

			m_Points = new Point2D[4];
			m_Colors = new Color[4];

			Point2D[] pointArray = null;
			Color[] colorArray = null;

			if (pointArray == null) {
				m_Points = PseudoColors.getDefaultPseudoPointsFor2D();
			}
			else {
				m_Points = pointArray;
			}

			// default colors
			if (colorArray == null) {
				m_Colors = PseudoColors.getDefaultPseudoColorsFor2D();
			}
			else {
				m_Colors = colorArray;
			}

			// The starting gradient is saved so Cancel can restore it after edits.
			saveOldGradientValues();
		}
		// END set gradient colours/points

		if(!m_AdjustMode) {
			// dialog
			if(m_LocationX < 0) {
				try {
					UITools.centerOnComponent(m_Owner, this);
				}
				catch(Exception e) {
					RxLogWriter.LOG.catching(e);
				}
			}
			else {
				this.setLocation(m_LocationX, m_LocationY);
			}
		}
	}

	public void hideLowerButtons() {
		if(okCancelPanel != null && okCancelPanel.isVisible()) {
			okCancelPanel.setVisible(false);
		}
		if(m_MinMaxPanel != null && m_MinMaxPanel.isVisible()) {
			m_MinMaxPanel.setVisible(false);
		}
		if(m_ValPanel != null && m_ValPanel.isVisible()) {
			m_ValPanel.setVisible(false);
		}
	}


	// Do Nothing
	@Override public void create_GUI() {}

	// Do Nothing
	@Override public void mouseDragged(int deltaX, int deltaY) {}

	/**
	 * Builds the square gradient button and its popup. Each default pseudocolor set is rendered
	 * over one grayscale ramp to make a preview item. Needs gp to exist already.
	 */
	protected void createGradientMenu(int buttonWidth, int buttonHeight) {
		m_GradientButton = new JButton();
		UsageTrackingTools.setOnlyIdForRobot(m_GradientButton, "Gradient_Button");
		m_GradientButton.setPreferredSize(new Dimension(buttonWidth, buttonHeight));
		m_GradientButton.setMinimumSize(new Dimension(buttonWidth, buttonHeight));
		m_GradientButton.setMaximumSize(new Dimension(buttonWidth, buttonHeight));
		m_GradientButton.setIcon(m_ArrowDown);
		m_GradientButton.setRolloverIcon(m_ArrowDownH);

		m_GradientButton.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				m_Popup.show(m_ColorPanel, 0, m_ColorPanel.getHeight());
			}
		});

		gp.setAlignmentY(Component.TOP_ALIGNMENT);
		m_GradientButton.setAlignmentY(Component.TOP_ALIGNMENT);

		m_Popup = new JPopupMenu();

		// write LUT to build preview gradient
		byte[] imgBuf = new byte[m_Width * buttonHeight];
		for(int i=0; i<buttonHeight; i++) {
			for(int j=0; j<m_Width; j++) {
				double val;
				// Integer division: m_Width / 256 is 1 for both widths, so val equals j and is
				// clamped to 255; in adjust mode j 270 gives 255.
				val = j / (m_Width / (m_AdjustMode ? 256 + 18 : 256));
				if (val > 255D) val = 255D;
				imgBuf[i*m_Width+j] = (byte) val;
			}
		}

		BufferedImage biGrad = ImageTools.createGrayscaleImage(m_Width, buttonHeight, imgBuf);
		m_Sets = PseudoColors.getNumOfDefaultSets();
		BufferedImage[] menuImgs = new BufferedImage[m_Sets];
		m_MenuItems = new GradientMenuItem[m_Sets];
		MenuItemListener mil = new MenuItemListener();
		for(int i=0; i<m_Sets; i++) {
			menuImgs[i] = new BufferedImage(m_Width, buttonHeight, BufferedImage.TYPE_INT_ARGB);
			// get pseudo colored version of LUT gradient
			PseudoColors.getPseudoImage(biGrad, menuImgs[i], PseudoColors.getDefaultPseudoPointsFor2D(), PseudoColors.getDefaultPseudoColors(i));
			m_MenuItems[i] = new GradientMenuItem(menuImgs[i]);
			m_MenuItems[i].setPreferredSize(new Dimension(m_Width, 14));
			m_MenuItems[i].addActionListener(mil);
			m_Popup.add(m_MenuItems[i]);
		}
	}

	/**
	 * Identifies the chosen set by its position in m_MenuItems, falling back to 0 when nothing
	 * matches. It installs that set's colors with the default 2D points, turns pseudocoloring off
	 * only for the set numbered getNumOfDefault2DSet, and pushes the result.
	 */
	public class MenuItemListener extends AbstractAction {
		@Override
		public void actionPerformed(ActionEvent e) {
			int set = 0;
			JMenuItem item = (JMenuItem)e.getSource();
			for(int i=0; i<m_Sets; i++) {
				if(m_MenuItems[i].equals(item)) {
					set = i;
				}
			}
   			m_Colors = (PseudoColors.getDefaultPseudoColors(set));
   			m_Points = PseudoColors.getDefaultPseudoPointsFor2D();
   			if (m_ImageView != null && m_ImageView.getCImage() != null) {
      			if(set == PseudoColors.getNumOfDefault2DSet()) {
      				m_ImageView.getViewImage().setPseudoColored(false);
   				}
   				else {
   					m_ImageView.getViewImage().setPseudoColored(true);
   				}
   			}
   			gp.repaint();
   			updateColorsToRenderer();
		}
	}

	/**
	 * Menu entry that paints its gradient preview over the normal item painting.
	 */
	public class GradientMenuItem extends JMenuItem {
		private BufferedImage m_Image;

		public GradientMenuItem(BufferedImage bi) {
			m_Image = bi;
		}

		@Override
		protected final void paintComponent(Graphics g) {
			super.paintComponent(g);
			g.drawImage(m_Image, 0, 0, null);
		}
	}

	// Builds the plotted histogram, the cumulative histogram and the min/max bins
	protected void calculatePlotHisto() {
		// Bin 0 is skipped here and never written into m_LogHisto; empty bins plot as 0.
		for(int i=1; i<m_MaxGray; i++) {
			double histoval = m_Histo[i];
			if(histoval > 0) {
				if (m_LinearChkBox != null && m_LinearChkBox.isSelected()) {
					m_LogHisto[i] = m_Histo[i];
				}
				else {
					m_LogHisto[i] = Math.sqrt(m_Histo[i]);
				}
			}
			else {
				m_LogHisto[i] = 0D;
			}
		}

		if (m_Histo.length < 2) return;

		maxhisto = 1;
		minhisto = 1;
		maxhistoval = m_Histo[1];
		minhistoval = m_Histo[1];

		// Without a counted image the cumulative curve is skipped, leaving min and max at bin 1.
		if(m_BufImgHisto == null) return;

		int datasize = m_BufImgHisto.getWidth() * m_BufImgHisto.getHeight();

		// The denominator leaves out zero pixels, so the cumulative fraction reaches 1 at the last
		// bin. Example: 100 pixels, 20 of them zero, gives 80; a bin holding 40 adds 0.5.
		double datasized = ((double)datasize - m_Histo[0]);
		double cur = 0;
		double ave = 0;

		for(int i=1; i<m_MaxGray; i++){
			double histoval = m_Histo[i];
			ave += histoval;
			cur += (histoval / datasized);
			m_Cumulative[i] = cur;
		    // Strict comparisons keep the earliest bin on ties; with else-if a bin never updates
		    // both extremes.
		    if(histoval < minhistoval) { minhistoval = histoval; minhisto = i; }
		    else if(histoval > maxhistoval) { maxhistoval = histoval; maxhisto = i; }
		}

		// Keeps the scale in the same units as m_LogHisto.
		if (m_LinearChkBox != null && m_LinearChkBox.isSelected()) {
			maxlogval = maxhistoval;
		}
		else {
			maxlogval = Math.sqrt(maxhistoval);
		}
	}

	/**
	 * Fresh zero-filled arrays sized to the level count.
	 */
	protected void AllocateArrays(int nMaxGray) {
		m_Histo = new double[nMaxGray];
		m_LogHisto = new double[nMaxGray];
		m_HistoSorted = new int[nMaxGray];
		m_Cumulative = new double[nMaxGray];
		m_NewLUTable8 = new byte[nMaxGray];
		m_NewLUTable16 = new short[nMaxGray];
		m_PlotLUTable = new int[nMaxGray];
		m_LinearLUTable = new int[nMaxGray];
	}

	/** Returns [low, high, maxGray, sharpen]. */
	public int[] getRange() {
		// Values are truncated toward zero, e.g. low 12.9 is reported as 12.
		return new int[] {(int)m_Low, (int)m_High, m_MaxGray, (int)m_Sharpen};
	}

	public double getGamma() {
		return m_Gamma;
	}

	/**
	 * Update the local values and the processed image
	 * without notifying the adjust listeners.
	 */
	public void updateValues(int low, int high, double gamma, int sharpen) {
		m_Low = low;
		m_High = high;
		m_Gamma = gamma;
		m_Sharpen = sharpen;
		// Detaching the listener list makes updateValues skip its notification loop; it is put
		// back afterwards.
		LinkedList<IAdjustListener> t = m_AdjustListeners;
		m_AdjustListeners = null;
		updateValues();
		m_AdjustListeners = t;
		repaint();
		if (m_HistoPanel != null) {
			m_HistoPanel.repaint();
		}
	}

	/**
	 * Sets the local values without updating
	 * the image.
	 */
	public void setValues(int lowi, int highi, double gammai, int sharpen) {
		m_Low = lowi;
		m_High = highi;
		m_Gamma = gammai;
		m_Sharpen = sharpen;

		if(m_LowTF != null && m_HighTF != null && m_GammaTF != null) {
			m_LowTF.setText(Integer.toString((int) m_Low));
			m_HighTF.setText(Integer.toString((int) m_High));
			String str = String.format(Locale.US, "%.2f", m_Gamma);
			m_GammaTF.setText(str);
		}

		invalidate();
		repaint();
		if (m_HistoPanel != null) {
			m_HistoPanel.repaint();
		}
	}

	/**
	 * Main update path: refreshes the text fields, reprocesses the original with the current
	 * values, installs the result in the view, repaints through the single listener and notifies
	 * the listener list. It then counts a 256-bin histogram of what is displayed. Does nothing
	 * until both an original image and a view are present.
	 */
	public void updateValues() {
		if(m_OrigImage == null || m_ImageView == null) return;

		int nImgSize = m_OrigImage.getWidth() * m_OrigImage.getHeight();

		if(m_LowTF != null && m_HighTF != null && m_GammaTF != null){
			m_LowTF.setText(Integer.toString((int) m_Low));
			m_HighTF.setText(Integer.toString((int) m_High));
			String str = String.format(Locale.US, "%.2f", m_Gamma);
			m_GammaTF.setText(str);
		}

		// The view's levels image is set only when it has none.
		if (m_ImageView != null && m_ImageView.getViewImage() != null && m_ImageView.getViewImage().getLevelsImage() == null) {
			m_ImageView.getViewImage().setLevelsImage(m_ProcessedImage);
		}
		BufferedImage tempProc = CDecodedImage.doLevelsOp(m_nBitsPerPixel, this.m_ROI, m_LookupTable, m_LookupOp, m_Low, m_High, m_Gamma, m_Sharpen, m_OrigImage, null,
															m_PlotLUTable, m_LinearLUTable, m_NewLUTable8, m_NewLUTable16, m_MaxGray);
		this.m_ProcessedImage = tempProc;

		if (m_ImageView != null && m_ImageView.getViewImage() != null) {
			m_ImageView.getViewImage().setProcessedImage(m_ProcessedImage);
		}

		// The view's cached display images are cleared before the repaint so the new processed
		// image is shown.
		if (m_AdjustListener != null) {
			if (this.m_ImageView != null) {
				if (m_ImageView.getViewImage() != null)
					m_ImageView.getViewImage().resetDisplayImage();
				m_ImageView.resetDisplayImage();
			}
			m_AdjustListener.repaintFrame();
		}

		// Each listener receives the low, high, gamma and sharpen values in a new CImageOp.
		if (!m_ResetDone && m_AdjustListeners != null && !m_AdjustListeners.isEmpty()) {
			for (IAdjustListener ial : m_AdjustListeners) {
				CImageOp cimageOp = new CImageOp(2, m_ROI);
				cimageOp.setMinVal((int) m_Low);
				cimageOp.setMaxVal((int) m_High);
				cimageOp.setGamma(m_Gamma);
				cimageOp.setFilterAmount(m_Sharpen);
				ial.adjustmentAccepted(cimageOp);
			}
		}
		m_ResetDone = false;

		BufferedImage biDisplay = null;
		if (m_ROI != null) {
			double zoom = m_ImageView.getZoomFactor();
			// The ROI is scaled by the zoom and rounded to the nearest pixel, e.g. x1 10 at zoom
			// 1.25 gives 12.5 + 0.5, stored as 13.
			int x = (int)((m_ROI.getAnnotation().getX1() * zoom) + 0.5d);
			int y = (int)((m_ROI.getAnnotation().getY1() * zoom) + 0.5d);
			int w = (int)((m_ROI.getAnnotation().getX2() - m_ROI.getAnnotation().getX1()) * zoom + 0.5d);
			int h = (int)((m_ROI.getAnnotation().getY2() - m_ROI.getAnnotation().getY1()) * zoom + 0.5d);
			biDisplay = ImageTools.cropImage(m_ImageView.getDisplayImage(), x, y, x + w, y + h, true);
		}
		else {
			if (m_ImageView.getViewImage() != null) {
				biDisplay = m_ImageView.getViewImage().getDisplayImage(true);
			}
		}

		if (biDisplay != null) {
			int dispDatasize = biDisplay.getWidth() * biDisplay.getHeight();
			final double[] histo = new double[256];
			if(m_nBitsPerPixel != 24 && m_nBitsPerPixel != 32) {
				// Rows are divided among threads by ProcessTools.parallelizeThis.
				if (biDisplay.getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_INT) {
					final int[] arr = ((DataBufferInt)biDisplay.getRaster().getDataBuffer()).getData();
					final int height = biDisplay.getHeight();
					final int width = biDisplay.getWidth();
					// only the low byte of each pixel is counted
					ProcessTools.ParallelPart inner = new ProcessTools.ParallelPart() {
						@Override
						public void runWithRange(int min, int max, int threadno) {
							for (int y = min; y < max; y++) {
								int yoffset = y * width;
								for (int x = 0; x < width; x++) {
									int xyoffset = yoffset + x;
									int off = ((int)arr[xyoffset] & 0xFF);
									histo[off] += 1D;
								}
							}
						}
						@Override
						public String getName() { return "LevelsDlg:updateValues"; }
					};
					ProcessTools.parallelizeThis(inner, height);
				}
				else {
					byte[] data = ImageTools.getContiguousArray8(biDisplay);
					for (int i = 0; i < dispDatasize; i++) {
						int off = ((int)data[i] & 0xFF);
						histo[off] += 1D;
					}
				}
			}
			else if(m_nBitsPerPixel == 24 || m_nBitsPerPixel == 32) {
				// Int-packed color pixels are binned by their brightest channel, split across
				// threads over the pixel count.
				if (biDisplay.getType() == BufferedImage.TYPE_INT_ARGB || biDisplay.getType() == BufferedImage.TYPE_INT_RGB) {
					RxLogWriter.LOG.debug("LevelsDlg:updateValues:calc histo for color images in adjust mode1");
					final int[] idata = ((DataBufferInt)biDisplay.getRaster().getDataBuffer()).getData();
					// 24bit, 32bit
					ProcessTools.ParallelPart inner = new ProcessTools.ParallelPart() {
						@Override
						public void runWithRange(int min, int max, int threadno) {
							for(int i=min; i<max; i++) {
								int v = idata[i];
								int v1 = (v & 0x00FF0000) >> 16;
								int v2 = (v & 0x0000FF00) >> 8;
								int v3 = (v & 0x000000FF);
								int lmax;
								if (v1 > v2 && v1 > v3) {
									lmax = v1;
								}
								else if (v2 > v3) {
									lmax = v2;
								}
								else {
									lmax = v3;
								}
								histo[lmax] += 1D;
							}
						}
						@Override
						public String getName() { return "LevelsDlg:updateValues"; }
					};
					ProcessTools.parallelizeThis(inner, idata.length);
				}
				else {
					byte[] data = ImageTools.getContiguousArray24(biDisplay);
					for(int i=0; i<data.length/3; i++) {
						int off = Math.max(Math.max(data[3*i] & 0xFF, data[3*i+1] & 0xFF), data[3*i+2] & 0xFF);
						histo[off] += 1D;
					}
				}
			}
			// Turns the raw counts into the 0..1 overlay values.
			updateResultHistogram(histo);
		}
		else {
			RxLogWriter.LOG.debug("LevelsDlg:updateValues:display image is null!");
		}
	}


	/**
	 * Computes min, max and mean of the samples, and outside adjust mode the population standard
	 * deviation in a second pass; 24-bit uses each pixel's brightest channel. Example:
	 * 2,4,4,4,5,5,7,9 gives mean 5 and deviation 2. Depths without a branch write only m_StdDev,
	 * as 0, and an empty image gives a NaN mean.
	 */
	protected void calculateStatistics(BufferedImage image, short[] image_array) {
		int length = 0;

		int value = 0;
		int max = 0;
		// Starting values: min 255 for 8-bit, raised to 65535 for 12/16-bit below.
		int min = 255;
		long sum = 0;
		double s = 0.0d;

		byte[] data;
		if(m_nBitsPerPixel == 8) {
			data = ImageTools.getContiguousArray8(image);
			length = data.length;
			for (int i = 0; i < data.length; i++) {
				value = (int) (data[i]) & 0x000000FF;
				sum = sum + value;
				if (value > max) {
					max = value;
				}
				if (value < min) {
					min = value;
				}
			}
			m_Min = min;
			m_Max = max;
			m_Average = (double)sum / (double)length;
			if (!m_AdjustMode) {
				for (int i = 0; i < data.length; i++) {
					value = (int) (data[i]) & 0x000000FF;
					s += ((double)value - m_Average) * ((double)value - m_Average);
				}
				s = s / (double)length;
				s = Math.sqrt(s);
			}
		}
		else if(m_nBitsPerPixel == 12 || m_nBitsPerPixel == 16) {
			min = 65535;
			short[] data2;
			if (image_array != null) data2 = image_array;
			else data2 = ImageTools.getContiguousArray16(image);
			length = data2.length;
			for (int i = 0; i < length; i++) {
				value = (int) (data2[i]) & 0x0000FFFF;
				sum = sum + value;
				if (value > max) {
					max = value;
				}
				if (value < min) {
					min = value;
				}
			}
			m_Min = min;
			m_Max = max;
			m_Average = (double)sum / (double)length;
			if (!m_AdjustMode) {
				for (int i = 0; i < length; i++) {
					value = (int) (data2[i]) & 0x0000FFFF;
					s += ((double)value - m_Average) * ((double)value - m_Average);
				}
				s = s / (double)length;
				s = Math.sqrt(s);
			}
		}
		else if(m_nBitsPerPixel == 24) {
			data = ImageTools.getContiguousArray24(image);
			length = data.length/3;
			for(int i=0; i<length; i++) {
				value = Math.max(Math.max(data[3*i] & 0xFF, data[3*i+1] & 0xFF), data[3*i+2] & 0xFF);
				sum = sum + value;
				if (value > max) {
					max = value;
				}
				if (value < min) {
					min = value;
				}
			}

			m_Min = min;
			m_Max = max;
			m_Average = (double)sum / (double)length;
			if (!m_AdjustMode) {
				for (int i = 0; i < length; i++) {
					value = Math.max(Math.max(data[3 * i] & 0xFF, data[3 * i + 1] & 0xFF), data[3 * i + 2] & 0xFF);
					s += ((double) value - m_Average) * ((double) value - m_Average);
				}
				s = s / (double) length;
				s = Math.sqrt(s);
			}
		}

		m_StdDev = s;
 	}

	/**
	 * Deep-copies the stops and colors; the copy arrays are created once at the lengths current
	 * then.
	 */
	protected void saveOldGradientValues() {
		if (m_OldPoints == null) {
			m_OldPoints = new Point2D[m_Points.length];
		}
		if (m_OldColors == null) {
			m_OldColors = new Color[m_Colors.length];
		}
		for (int i = 0; i < m_Points.length; i++) {
			m_OldPoints[i] = new Point2D.Double(m_Points[i].getX(), m_Points[i].getY());
		}
		for (int i = 0; i < m_Colors.length; i++) {
			m_OldColors[i] = new Color(m_Colors[i].getRGB());
		}
	}

	/**
	 * Copies the saved values back into the current arrays; their lengths drive the loops, so the
	 * saved arrays must be at least as long.
	 */
	protected void setOldGradientValuesBack() {
		if (m_OldPoints == null || m_OldColors == null || m_Points == null || m_Colors == null) {
			return;
		}
		for (int i = 0; i < m_Points.length; i++) {
			m_Points[i] = new Point2D.Double(m_OldPoints[i].getX(), m_OldPoints[i].getY());
		}
		for (int i = 0; i < m_Colors.length; i++) {
			m_Colors[i] = new Color(m_OldColors[i].getRGB());
		}
	}

	/**
	 * Hands the current color and point arrays to the view's image and refreshes its screen image,
	 * then repaints through the listener.
	 */
	public void updateColorsToRenderer() {
		if (m_ImageView != null && m_ImageView.getCImage() != null) {
			m_ImageView.getCImage().setPseudoColors(m_Colors);
			m_ImageView.getCImage().setPseudoPoints(m_Points);
			m_ImageView.updateScreenImage();
		}
		if(m_AdjustListener != null) {
			m_AdjustListener.repaintFrame();
		}
	}

	public static void updateResultHistogram() {
	}

	/**
	 * Uses square roots unless the linear box is ticked; without the box (adjust mode) counts stay
	 * linear. Values are divided by the largest of bins 1..255, so bin 0 can exceed it and is
	 * clamped to 1. Example: counts 400 and maximum 900 give 20 / 30 = 0.67 in square-root mode.
	 */
	private void updateResultHistogram(double[] histo) {
		if (m_LinearChkBox != null && !m_LinearChkBox.isSelected()) {
			for(int i=0; i<256; i++) {
				histo[i] = (double)Math.sqrt(histo[i]);
			}
		}
		double maxval, minval = 0;
		maxval = minval = histo[1]; // skip 0 in deciding visualisation 0 - 1.0
		for(int i=2; i<256; i++) {
			if(histo[i] > maxval) {
				maxval = histo[i];
			}
		}

		for(int i=0; i<256; i++) {
			float v = ((float)histo[i] / (float)maxval);
			if (v > 1.0f) {
				v = 1.0f;
			}
			m_ResultHisto[i] = v;
		}
	}

	/**
	 * Cursor changes go to the source component; this override never passes them to the dialog
	 * itself.
	 */
	@Override
	public void setCursor(Cursor cursor) {
		if (m_Source != null) {
			m_Source.setCursor(cursor);
		}
	}


	/**
	 * The first setVisible call, whether showing or hiding, runs updateValues once so the
	 * processed image and result histogram exist.
	 */
	boolean first = true;
	@Override
    public void setVisible(boolean f) {
		if(first) {
			first = false;
			updateValues();
		}
		super.setVisible(f);
	}

	/**
	 * Puts the original back as the view's processed image and reports low, high and gamma to the
	 * listener; sharpening is not included in this operation.
	 */
	@Override
	public void onOK() {
		if(m_ImageView != null && m_ImageView.getViewImage() != null) {
			m_ImageView.getViewImage().setProcessedImage(m_OrigImage);
		}

		if (m_AdjustListener != null) {
			CImageOp cimageOp = new CImageOp(2, m_ROI);
			cimageOp.setMinVal((int) m_Low);
			cimageOp.setMaxVal((int) m_High);
			cimageOp.setGamma(m_Gamma);
			m_AdjustListener.adjustmentAccepted(cimageOp);
		}

		dispose();
	}

	/**
	 * Restores the saved gradient and pushes it before putting the original image back and
	 * rejecting.
	 */
	@Override
	public void onCancel() {
		setOldGradientValuesBack();
		updateColorsToRenderer();

		if(m_ImageView != null && m_ImageView.getViewImage() != null) {
			m_ImageView.getViewImage().setProcessedImage(m_OrigImage);
		}

		if(m_AdjustListener != null) {
			m_AdjustListener.adjustmentRejected();
		}
		dispose();
	}

	/**
	 * Fills 4096 opacities from three thresholds. Linked: a Catmull-Rom spline through (t1, 0),
	 * ((t1+2·t2)/3, op1), (t2, op2), (t3, op3) and (4095, 99), or (t3, op3) when t3 reaches 4095,
	 * sampled at twice the widest of the last three gaps. Example: 1000, 2000, 3000 gives the
	 * point 1666.7 and gaps 1000, 1000, 333, so 2000 samples. Each sample rounds to a bin and the
	 * larger value is kept.
	 */
	public static double[] calcOpacities(double threshold1, double threshold2, double threshold3, double opacity1, double opacity2, double opacity3, boolean linkOpacities, double[] rawOpacities) {
		// A null array is replaced by a new one; otherwise the given array is overwritten and
		// returned.
		if (rawOpacities == null) {
			rawOpacities = new double[4096];
		}
		for (int i = 0; i < 4096; i++) {
			rawOpacities[i] = 0.0d;
		}
		if (linkOpacities) {
			double x0 = threshold1;
			double y0 = 0;
			double x1 = (threshold1 + threshold2 + threshold2) / 3.0d;
			double y1 = opacity1;
			double x2 = threshold2;
			double y2 = opacity2;
			double x3 = threshold3;
			double y3 = opacity3;
			double x4 = 4095.0d;
			double y4 = 99.0d;
			if (threshold3 >= 4095.0d) {
				x4 = threshold3;
				y4 = opacity3;
			}
			double[] ctrlPnts = new double[] {x0, y0, 0.0d, x1, y1, 0.0d, x2, y2, 0.0d, x3, y3, 0.0d, x4, y4, 0.0d};
			int divs = (int)Math.max(Math.max(x4 - x3, x3 - x2), x2 - x1);
			double spline[] = SplineFactory.createCatmullRom(ctrlPnts, divs * 2);
			for(int i=0; i<spline.length; i+=3) {
				// x:spline[i] y:spline[i+1] z:spline[i+2]
				int x = (int)(spline[i] + 0.5d);
				if (x > 4095) x = 4095;
				if (x < 0) x = 0;
				int y = (int)(spline[i+1] + 0.5d);
				double old = rawOpacities[x];
				rawOpacities[x] = Math.max((int)y, old);
			}
		}
		else {
			// Unlinked: each threshold adds an inverted parabola op·(1-(d/400)²) over the distance
			// d in bins, combined by maximum. Example: opacity 80 at distance 200 gives 60; at 400
			// or more it reaches 0 or below.
			for (int i = 0; i < 4096; i++) {
				double diff = Math.abs(threshold1 - i);
				diff = diff / 400.0d;
				diff = diff * diff;
				diff = (diff * opacity1);
				diff = opacity1 - diff;
				if (diff >= 100) {
					diff = 100;
				}
				rawOpacities[i] = diff;
			}
			for (int i = 0; i < 4096; i++) {
				double diff = Math.abs(threshold2 - i);
				diff = diff / 400.0d;
				diff = diff * diff;
				diff = (diff * opacity2);
				diff = opacity2 - diff;
				if (diff >= 100) {
					diff = 100;
				}
				if (rawOpacities[i] < diff) {
					rawOpacities[i] = diff;
				}
			}
			for (int i = 0; i < 4096; i++) {
				double diff = Math.abs(threshold3 - i);
				diff = diff / 400.0d;
				diff = diff * diff;
				diff = (diff * opacity3);
				diff = opacity3 - diff;
				if (diff >= 100) {
					diff = 100;
				}
				if (rawOpacities[i] < diff) {
					rawOpacities[i] = diff;
				}
			}
		}

		// Final clamp to 0..99.
		for (int i = 0; i < 4096; i++) {
			if (rawOpacities[i] < 0) {
				rawOpacities[i] = 0;
			}
			if (rawOpacities[i] > 99) {
				rawOpacities[i] = 99;
			}
			if (i > 4095) {
				rawOpacities[i] = 99;
			}
		}
		return rawOpacities;
	}
}
