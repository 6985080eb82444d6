/*
 * Builds an undecorated levels dialog for 3D volume data. It counts the 12-bit samples (0–4095)
 * into a histogram, plots their square roots with zoom buttons, and turns low, high and gamma into
 * a lookup table in updateValues. When docolors is off, the result goes to the image controller
 * for the slices. When it is on, the result goes to the renderer through the static m_AbstactUI,
 * and the dialog adds a pseudo-color gradient. In rendering mode 6 it adds three thresholds,
 * opacities and a shading choice. setInitValues loads the starting values and keeps copies for
 * onCancel, and the first setVisible pushes them once.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.LookupTable;
import java.awt.image.ShortLookupTable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import belsatec.res.AdmText;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.EMFit;
import belsatec.ui.LevelsDlg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTextField;

import torrotor.module.ImageController;
import torrotor.res.ResImg3D;

import vallanix.tools.LoginDialog;

import cyrerex.RomexisLookAndFeel;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import sellemex.tools.Lut;
import sellemex.tools.PseudoColors;

/**
 * Fields used here but not declared, such as m_Histo, m_Cumulative, the text fields, gp, m_Points
 * and docolors, are inherited from LevelsDlg, and several of them are static because the static
 * methods below read them.
 */
public class Levels3dDlg extends LevelsDlg {
	
	/**
	 * Cube view whose three slice panels supply the result histogram in updateValues when not in
	 * color mode.
	 */
	AbstractUI m_CubeUI;
	
	ImageController m_ImageController;
	
	/**
	 * Static, so it keeps pointing at the renderer UI of the most recently built dialog; the
	 * static updateResultHistogram and every renderer update in this class go through it.
	 */
	static AbstractUI m_AbstactUI;
	
	/**
	 * Toggle button that opened the dialog; both onOK and onCancel deselect it.
	 */
	JToggleButton m_SourceButton;
	
	JCheckBox m_LinkOpacitiesCB;
	
	/**
	 * Created only when do3thres is set; setInitValues touches them only in that case.
	 */
	JRadioButton m_ShadingStrengthNone;
	JRadioButton m_ShadingStrengthLow;
	JRadioButton m_ShadingStrengthNormal;
	JRadioButton m_ShadingStrengthHigh;
	
	/**
	 * Holds one of 0, 0.5, 1 or 1.5, for None, Low, Normal and High.
	 */
	double m_ShadingStrength;

    public Levels3dDlg(Frame parent, ImageController imcont, AbstractUI cubeui, boolean docolors, JToggleButton source) {
        super(parent, ResImg3D.L_ADJUST_LEVELS, null);
    	m_ImageController = imcont;
    	m_SourceButton = source;
        setUndecorated(true);
    	this.docolors = docolors;
        JPanel hg = null, inner;
        // rendering mode 6 uses three thresholds
        do3thres = docolors && imcont.getRendMode() == 6;
        // Without an image the dialog stays empty, and setVisible then refuses to show it.
        if (!m_ImageController.imageAvailable())
            return;
        m_CubeUI = cubeui;
        if (cubeui instanceof AbstractUI)
        	m_AbstactUI = (AbstractUI)cubeui;
        m_Source = getRootPane();
    	JPanel updown, minmaxpanel, linking_panel;
        // The histogram holder is two pixels wider than m_Width, which leaves room for its
        // one-pixel border on each side.
        m_Width = 768;
        hg = PanelFactory.createEmptyPanel(0);
        hg.setPreferredSize(new Dimension(m_Width+2, m_Height));
        hg.setBackground(Color.WHITE);
        hg.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
        getRootPane().setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
        short[][] cdata = m_ImageController.getData();
        double datasized;
        int datasize = 0;
        // One bin for each possible 12-bit value, cleared before counting.
        for (int i=0; i<4096; i++)
            m_Histo[i] = 0;
        int curid = m_ImageController.getCImage().getImageID();
        {
            int d;
            int j;
            // Walks the sample arrays from the end and adds each array's length to datasize.
            // Values are clamped into 0..4095 before the for-update increments their bin, so
            // negative samples count in bin 0 and larger ones in bin 4095.
            int i = cdata.length;
            while (--i > 0)
            	if (cdata[i]!=null)
	                for (datasize += cdata[i].length, j = cdata[i].length; --j > 0; m_Histo[d]++) {
	                    d = cdata[i][j];
	                    if (d < 0)
	                    	d = 0;
	                    if (d > m_Histo.length-1)
	                    	d = m_Histo.length-1;
	                }
        }
        // An image id of 0 leaves the last remembered id unchanged.
        if (curid != 0)
            m_LastImageID = curid;
        // m_PlotLUTable starts as the identity curve. m_LogHisto gets the square root of each
        // count, which flattens tall peaks: a bin holding 10000 samples plots at 100.
        m_PlotLUTable[0] = 0;
        double d;
        for (int i = 1; i < 4096; i++) {
            m_PlotLUTable[i] = i;
            d = m_Histo[i];
            if (d > 0.0D)
                m_LogHisto[i] = Math.sqrt(m_Histo[i]);
            else
                m_LogHisto[i] = 0.0D;
        }
        // The min/max search starts at bin 1, so bin 0 never becomes the peak that scales the
        // plot.
        maxhisto = 1;
        minhisto = 1;
        maxhistoval = m_Histo[1];
        minhistoval = m_Histo[1];
        // Bin 0 is left out of the total, so m_Cumulative[i] is the fraction of nonzero samples at
        // or below i. For example, with 1000 samples, 200 of them at 0 and 80 in bins 1..100,
        // m_Cumulative[100] is 80/800 = 0.1.
        datasized = datasize - m_Histo[0];
        double cur = 0.0D;
        double ave = 0.0D;
        for (int i = 1; i < 4096; i++) {
            double histoval = m_Histo[i];
            ave += histoval;
            cur += histoval / datasized;
            m_Cumulative[i] = cur;
            // Because of the else-if, one bin can update either the minimum or the maximum, never
            // both.
            if (histoval < minhistoval) {
                minhistoval = histoval;
                minhisto = i;
            } else if (histoval > maxhistoval) {
                maxhistoval = histoval;
                maxhisto = i;
            }
        }
        ave /= datasized;
        // Square root of the peak count, on the same scale as m_LogHisto.
        maxlogval = Math.sqrt(maxhistoval);
        ArrayList<Integer> nos = new ArrayList<Integer>();
        for (int i = 1; i < 4096; i++)
        	nos.add(new Integer(i));
        // Orders bin indices 1..4095 by descending count, comparing counts through an int cast of
        // their difference.
        Collections.sort(nos, new Comparator() {
        	public int compare(Object o1, Object o2) {
        		Integer i1 = (Integer)o1;
        		Integer i2 = (Integer)o2;
        		return (int)(m_Histo[i2.intValue()] - m_Histo[i1.intValue()]);
        	}
        });
        // The panel plots m_LogHisto. The label under the arrows shows its current scale and is
        // rewritten after every scale change.
        final LevelsDlg.HistoPanel histoPanel = new LevelsDlg.HistoPanel(m_LogHisto, true);
        m_HistoPanel = histoPanel;
        hg.add(histoPanel);
        inner = PanelFactory.createEmptyPanel(0);
        inner.add(hg);
        updown = PanelFactory.createEmptyPanel(0);
        final JLabel scalelabel = new JLabel(""+histoPanel.getScale());
        
        AbstractAction upact = new AbstractAction("\u2191") {
        	
        	public void actionPerformed(ActionEvent ae) {
        		histoPanel.scaleUp();
                scalelabel.setText(""+histoPanel.getScale());
        	}
        	
        };

        AbstractAction onetooneact = new AbstractAction("1:1") {
        	
        	public void actionPerformed(ActionEvent ae) {
        		histoPanel.setScale(1.0);
                scalelabel.setText(""+histoPanel.getScale());
        	}
        	
        };
        
        AbstractAction downact = new AbstractAction("\u2193") {
        	
        	public void actionPerformed(ActionEvent ae) {
        		histoPanel.scaleDown();
                scalelabel.setText(""+histoPanel.getScale());
        	}
        	
        };
        
        JButton upbutton = new JButton(upact);
        upbutton.setFont(new Font("Sans Serif", Font.PLAIN, RomexisLookAndFeel.getFontSize()));
        upbutton.setAlignmentY(0.0f);
        updown.add(upbutton);
        updown.add(Box.createHorizontalStrut(4));
        // Each button is registered for usage tracking under a label and this dialog's name.
        UsageTrackingTools.register(upbutton, "Arrow up", "Levels3dDlg");
        JButton onebutton = new JButton(onetooneact);
        onebutton.setAlignmentY(0.0f);
        updown.add(onebutton);
        updown.add(Box.createHorizontalStrut(4));
        UsageTrackingTools.register(onebutton, "1:1", "Levels3dDlg");
        JButton downbutton = new JButton(downact);
        downbutton.setFont(new Font("Sans Serif", Font.PLAIN, RomexisLookAndFeel.getFontSize()));
        downbutton.setAlignmentY(0.0f);
        updown.add(downbutton);
        UsageTrackingTools.register(downbutton, "Arrow down", "Levels3dDlg");
        // Row holding the 0 and 4095 range labels. Its bounds also act as the drag handle in the
        // mouse listener below.
        minmaxpanel = PanelFactory.createEmptyPanel(0);
        minmaxpanel.add(new JLabel("0"));
        minmaxpanel.add(Box.createHorizontalGlue());
        minmaxpanel.add(new JLabel(ResImg3D.L_INPUT_VALUES));
        minmaxpanel.add(Box.createHorizontalGlue());
        minmaxpanel.add(new JLabel("4095"));
        add(minmaxpanel);
        // Always created, because the color-mode code below fills it, but added to the dialog only
        // in color mode.
        m_ColorPanel = PanelFactory.createEmptyPanel(0);
        if (docolors)
        	add(m_ColorPanel);
        add(inner);
        JPanel valpanel = PanelFactory.createEmptyPanel(0);
        // Low, gamma and high fields. They are made read-only further down, so they only display
        // what updateValues writes.
        m_LowTF = new RxTextField(4, 4);
        m_LowTF.setText("0");
        m_LowTF.setHorizontalAlignment(SwingConstants.LEFT);
        m_GammaTF = new RxTextField(4, 5);
        m_GammaTF.setText("1.0");
        m_GammaTF.setHorizontalAlignment(SwingConstants.CENTER);
        m_HighTF = new RxTextField(4, 4);
        m_HighTF.setText("4095");
        m_HighTF.setHorizontalAlignment(SwingConstants.RIGHT);
        valpanel.add(m_LowTF);
        valpanel.add(Box.createHorizontalGlue());
        valpanel.add(m_GammaLabel);
        valpanel.add(m_GammaTF);
        valpanel.add(Box.createRigidArea(new Dimension(m_GammaIcon.getImage().getWidth(null), 0)));
        valpanel.add(Box.createHorizontalGlue());
        valpanel.add(m_HighTF);
        
        // The three-threshold mode replaces the value row with shading and linking controls.
        if (!do3thres)
        	add(valpanel);
        
        else {

        	JPanel shading_panel = PanelFactory.createEmptyPanel(0);
        	shading_panel.add(Box.createHorizontalGlue());
       		shading_panel.add(new JLabel(ResImg3D.L_REND_SHADING));
       		m_ShadingStrengthNone = new JRadioButton(RxText.L_NONE);
       		m_ShadingStrengthLow = new JRadioButton(AdmText.L_LOW);
       		m_ShadingStrengthNormal = new JRadioButton(AdmText.L_NORMAL);
       		m_ShadingStrengthHigh = new JRadioButton(AdmText.L_HIGH);
       		// High starts selected. setInitValues later selects the button that matches the stored
       		// strength.
       		m_ShadingStrengthHigh.setSelected(true);
            ButtonGroup bg = new ButtonGroup();
            bg.add(m_ShadingStrengthNone);
            bg.add(m_ShadingStrengthLow);
            bg.add(m_ShadingStrengthNormal);
            bg.add(m_ShadingStrengthHigh);
       		shading_panel.add(Box.createHorizontalStrut(16));
       		shading_panel.add(m_ShadingStrengthNone);
       		shading_panel.add(m_ShadingStrengthLow);
       		shading_panel.add(m_ShadingStrengthNormal);
       		shading_panel.add(m_ShadingStrengthHigh);
       		shading_panel.add(Box.createHorizontalGlue());
       		// Shared by all four buttons. It maps the selection to a strength, stores it on the
       		// ray-tracing panel, re-sends the pseudo colors and all multi-threshold settings, then
       		// re-raytraces. The last argument tells the renderer whether a histogram drag is in
       		// progress.
       		ActionListener sa = new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						m_ShadingStrength = 0;
				       	if (m_ShadingStrengthLow.isSelected())
				    		m_ShadingStrength = 0.5;
				       	if (m_ShadingStrengthNormal.isSelected())
				    		m_ShadingStrength = 1;
				       	if (m_ShadingStrengthHigh.isSelected())
				    		m_ShadingStrength = 1.5;
				       	m_AbstactUI.m_RendererPanel.m_RayTracingPanel.m_ShadingStrength = m_ShadingStrength;
					    m_AbstactUI.m_RendererPanel.updatePseudoColors(0, m_Points, m_Colors);
				       	m_AbstactUI.setRendMultiThreshold((int)m_Threshold1, (int)m_Threshold2, (int)m_Threshold3,
				       			m_Opacity1, m_Opacity2, m_Opacity3, m_RawOpacities, m_LinkOpacities, m_ShadingStrength, m_HistoPanel.m_Dragging > 0);
			            m_AbstactUI.m_RendererPanel.updateRaytracing();
					}
				};
       		m_ShadingStrengthNone.addActionListener(sa);
       		m_ShadingStrengthLow.addActionListener(sa);
       		m_ShadingStrengthNormal.addActionListener(sa);
       		m_ShadingStrengthHigh.addActionListener(sa);
       		add(Box.createVerticalStrut(16));
       		add(shading_panel);
        	linking_panel = PanelFactory.createEmptyPanel(0);
        	linking_panel.add(Box.createHorizontalGlue());
        	// m_LinkColors makes setMultiThreshold move the gradient points along with the
        	// thresholds. m_LinkOpacities is handed to setRendMultiThreshold.
        	JCheckBox link_colors = new JCheckBox(ResImg3D.L_REND_LINK_COLORS);
        	link_colors.setSelected(m_LinkColors);
        	link_colors.addActionListener(e -> { m_LinkColors = link_colors.isSelected(); });
        	linking_panel.add(link_colors);
        	linking_panel.add(Box.createHorizontalGlue());
        	m_LinkOpacitiesCB = new JCheckBox(ResImg3D.L_REND_LINK_OPACITIES);
        	m_LinkOpacitiesCB.setSelected(m_LinkOpacities);
        	m_LinkOpacitiesCB.addActionListener(e -> { m_LinkOpacities = m_LinkOpacitiesCB.isSelected(); });
        	linking_panel.add(m_LinkOpacitiesCB);
        	linking_panel.add(Box.createHorizontalGlue());
       		add(Box.createVerticalStrut(16));
        	add(linking_panel);
        }
        
        if (docolors) {
            // EMFit is constructed while bin 0 reads zero, and the zero-sample count is put back
            // right afterwards for this dialog's own use.
            double zero = m_Histo[0];
            m_Histo[0] = 0;
            EMFit pvem = new EMFit(m_Histo, histoPanel, m_Width, m_Height, 4095);
            m_Histo[0] = zero;
            // The F button starts the fit that was prepared above.
            AbstractAction fitaction = new AbstractAction("F") {
            	
				@Override
				public void actionPerformed(ActionEvent ae) {
	                pvem.StartEM();
				}            	
            };
            gp = new GradientPanel(parent);
            gp.setLayout(new BoxLayout(gp, BoxLayout.X_AXIS));
            fitbutton = new JButton(fitaction);
            fitbutton.setAlignmentX(0.0f);
            fitbutton.setAlignmentY(0.0f);
        	fitbutton.setToolTipText(ResImg3D.MSG_FIT_COLOR_RANGE_TO_DATA);
	    // The gradient panel is narrower than m_Width by half the button height, which leaves room
	    // for the gradient menu button. With a 24-pixel-high button, the panel is 744 wide and 24
	    // high.
	    Dimension bd = fitbutton.getPreferredSize();
            gp.setMinimumSize(new Dimension(m_Width - bd.height/2, bd.height));
            gp.setPreferredSize(new Dimension(m_Width - bd.height/2, bd.height));
            gp.setMaximumSize(new Dimension(m_Width - bd.height/2, bd.height));
            createGradientMenu(bd.height/2, bd.height);
            UsageTrackingTools.register(fitbutton, "ResImg3D.MSG_FIT_COLOR_RANGE_TO_DATA", "Levels3dDlg");
            gp.setAlignmentY(0.0f);
            m_GradientButton.setAlignmentY(0.0f);
            m_GradientButton.setAlignmentX(0.0f);
            m_ColorPanel.add(gp);
            m_ColorPanel.add(m_GradientButton);
            m_ColorPanel.setMinimumSize(new Dimension(m_Width, bd.height));
            m_ColorPanel.setPreferredSize(new Dimension(m_Width, bd.height));
            m_ColorPanel.setMaximumSize(new Dimension(m_Width, bd.height));
            // R restores the gradient panel's default state and repaints it.
            AbstractAction resetAction = new AbstractAction("R") {
            	
				@Override
				public void actionPerformed(ActionEvent ae) {
		            gp.reset();
		            gp.repaint();
				}            	
            };
            resetbutton = new JButton(resetAction);
            resetbutton.setToolTipText(ResImg3D.MSG_RESET_COLOR_RANGE_TO_DEFAULT);
	    resetbutton.setAlignmentX(0.0f);
	    resetbutton.setAlignmentY(0.0f);
            UsageTrackingTools.register(resetbutton, "ResImg3D.MSG_RESET_COLOR_RANGE_TO_DEFAULT", "Levels3dDlg");
	    fitbutton.setAlignmentX(0.0f);
	    fitbutton.setAlignmentY(0.0f);
        }
        
        JPanel pctpanel = PanelFactory.createEmptyPanel(0);
        // Shares of samples below low and above high, as percentages; both show 0.01 until
        // updateValues runs.
        lowpct = new RxTextField(5, 5);
        lowpct.setAlignmentY(0.0f);
        highpct = new RxTextField(5, 5);
        highpct.setAlignmentY(0.0f);
        lowpct.setText("0.01");
        lowpct.setHorizontalAlignment(SwingConstants.LEFT);
        highpct.setText("0.01");
        highpct.setHorizontalAlignment(SwingConstants.RIGHT);
        pctpanel.add(lowpct);
        JLabel pct1 = new JLabel("%");
        pct1.setAlignmentY(0.0f);
        pct1.setVerticalAlignment(SwingConstants.CENTER);
        pctpanel.add(pct1);
        // Color mode adds a second glue on each side of the zoom buttons.
        if (docolors)
            pctpanel.add(Box.createHorizontalGlue());
        pctpanel.add(Box.createHorizontalGlue());
        pctpanel.add(updown);
        if (docolors)
            pctpanel.add(Box.createHorizontalGlue());
        pctpanel.add(Box.createHorizontalGlue());
        JLabel pct2 = new JLabel("%");
        pct2.setAlignmentY(0.0f);
        pct2.setVerticalAlignment(SwingConstants.CENTER);
        pctpanel.add(pct2);
        pctpanel.add(highpct);
        // The percentage row is hidden in three-threshold mode, just like the value row.
        if (!do3thres)
        	add(pctpanel);
        lowpct.setEditable(false);
        lowpct.setBorder(null);
        highpct.setEditable(false);
        highpct.setBorder(null);
        m_LowTF.setEditable(false);
        m_LowTF.setBorder(null);
        m_GammaTF.setEditable(false);
        m_GammaTF.setBorder(null);
        m_HighTF.setEditable(false);
        m_HighTF.setBorder(null);
        // the undecorated dialog can be dragged by its top label row
        addMouseMotionListener(new MouseMotionAdapter() {
            // Screen point and dialog location captured while the pointer hovers over the
            // range-label row. A drag that starts anywhere else finds orig null and does nothing.
            Point orig = null;
            Point loca = null;

            public void mouseMoved(MouseEvent me) {
                if (minmaxpanel.getBounds().contains(me.getPoint())) {
                    Point conv = new Point(me.getPoint());
                    SwingUtilities.convertPointToScreen(conv, me.getComponent());
                    orig = conv;
                    loca = Levels3dDlg.this.getLocation();
                } else
                    orig = null;
            }

            public void mouseDragged(MouseEvent me) {
                Point conv = new Point(me.getPoint());
                SwingUtilities.convertPointToScreen(conv, me.getComponent());
                Point curp = conv;
                if (orig != null)
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // The new location is the old location plus the pointer's movement.
                            // With loca (100,50), orig (300,60) and curp (320,70), the dialog
                            // moves to (120,60). The values are kept in m_LocationX/Y and reused
                            // the next time a dialog is placed.
                            m_LocationX = loca.x - (orig.x - curp.x);
                            m_LocationY = loca.y - (orig.y - curp.y);
                            setLocation(m_LocationX, m_LocationY);
                        }
                    });
            }
        });
        addOkCancelPanel();
        // Packed only after every row is added, so the size covers the optional rows.
        pack();
        if (docolors && m_ImageController.imageAvailable()) {
            {
	            m_Points = new Point2D[4];
	            m_Colors = new Color[4];
	            // Current points and colors on the ray-tracing panel win in three-threshold mode.
	            // If there are none, the image's stored pseudo points and colors are used, and
	            // then the defaults.
	            Point2D[] pointArray = do3thres ? m_AbstactUI.getRenderingPanel().getRayTracingPanel().m_CurrentPseudoPoints : null;
	            Color[] colorArray = do3thres ? m_AbstactUI.getRenderingPanel().getRayTracingPanel().m_CurrentPseudoColors : null;
	            if (pointArray == null)
	            	pointArray = m_ImageController.getCImage().getPseudoPoints();
	            if (colorArray == null)
	            	colorArray = m_ImageController.getCImage().getPseudoColors();
	            if (pointArray == null)
	                m_Points = PseudoColors.getDefaultPseudoPointsFor3D();
	            else
	                m_Points = pointArray;
	            if (colorArray == null)
	            	m_Colors = PseudoColors.getDefaultPseudoColors();
	            else
	                m_Colors = colorArray;
	            // The starting gradient is saved before it is pushed, so Cancel can restore it.
	            saveOldGradientValues();
	            updateColorsToRenderer();
        	}
        }
        // A negative X means no position is remembered yet, so the dialog is centered on its
        // parent instead.
        if (m_LocationX < 0)
        	LoginDialog.centerOnComponent(parent, this);
        else
	    setLocation(m_LocationX, m_LocationY);
    }

    /**
     * Loads gamma, level and window from the slice settings or the renderer, then derives low =
     * level - window/2 and high = level + window/2. For example, level 2000 and window 1000 give
     * 1500..2500.
     */
    public void setInitValues(boolean colors) {
    	docolors = colors;
    	int level, window;
    	if (!docolors) {
	        m_Gamma = m_ImageController.getGammaValue();
	        level = m_ImageController.getLevelValue();
	        window = m_ImageController.getWindowValue();
    	}
    	else {
	        // In color mode nothing is loaded until a renderer UI exists.
	        if (m_AbstactUI == null)
	        	return;
	        m_Threshold = m_ImageController.getRendThreshold(0);
	        m_Gamma = m_ImageController.getRendGamma();
	        level = m_ImageController.getRendBrightness();
	        window = m_ImageController.getRendContrast();
	        m_OldPoints = m_ImageController.getCImage().getPseudoPoints();
	        m_OldColors = m_ImageController.getCImage().getPseudoColors();
    	}
        // Saved for onCancel. m_OldLow and m_OldHigh keep the unclamped values.
        m_OldThreshold = (int)m_Threshold;
        m_OldGamma = m_Gamma;
        m_OldLevel = level;
        m_OldWindow = window;
        m_Low = level - window / 2;
        m_High = level + window / 2;
    	m_OldLow = (int)m_Low;
    	m_OldHigh = (int)m_High;
        // Clamping keeps low within 0..4094 and high above low and at most 4095. Level 100 with
        // window 400 gives -100..300, which becomes 0..300. Level 4090 with window 20 gives a high
        // of 4100, which becomes 4095.
        if (m_Low < 0)
            m_Low = 0;
        if (m_Low > 4094)
            m_Low = 4094;
        if (m_High < m_Low)
            m_High = m_Low+1;
        if (m_High > 4095)
            m_High = 4095;
        if (do3thres) {
        	// Slots 0–2 hold the thresholds, 3–5 the opacities, 6 a link flag (nonzero means
        	// linked), and 7 the shading strength.
        	double[] vals = m_ImageController.getRendMultiThreshold(null);
        	m_Threshold1 = vals[0];
        	m_Threshold2 = vals[1];
        	m_Threshold3 = vals[2];
        	m_Opacity1 = vals[3];
        	m_Opacity2 = vals[4];
        	m_Opacity3 = vals[5];
        	m_LinkOpacities = vals[6] != 0;
        	m_ShadingStrength = vals[7];
        	m_LinkOpacitiesCB.setSelected(m_LinkOpacities);
        	// setSelected does not fire the action listener, so the renderer is not updated here.
        	// A strength that matches none of the four values leaves the selection unchanged.
        	if (m_ShadingStrength == 0)
        		m_ShadingStrengthNone.setSelected(true);
        	if (m_ShadingStrength == 0.5)
        		m_ShadingStrengthLow.setSelected(true);
        	if (m_ShadingStrength == 1)
        		m_ShadingStrengthNormal.setSelected(true);
        	if (m_ShadingStrength == 1.5)
        		m_ShadingStrengthHigh.setSelected(true);
        	m_HistoPanel.updateOpacities();
        }
    }

    /**
     * Stores the opacities, refreshes the histogram overlay and gradient, and then lets
     * updateValues send them to the renderer along with the thresholds.
     */
    public void setMultiOpacity(double opa1, double opa2, double opa3) {
       	m_Opacity1 = opa1;
       	m_Opacity2 = opa2;
       	m_Opacity3 = opa3;
    	m_HistoPanel.updateOpacities();
    	updateColorsToRenderer();
        repaint();
        updateValues();
    }

    /**
     * Forces the thresholds to be non-decreasing: (500, 300, 800) becomes (500, 500, 800).
     */
    public void setMultiThreshold(int thres1, int thres2, int thres3) {
       	if (thres2 <= thres1)
           	thres2 = thres1;
       	if (thres3 <= thres2)
           	thres3 = thres2;
       	m_Threshold1 = thres1;
       	m_Threshold2 = thres2;
       	m_Threshold3 = thres3;
        // When colors are linked, each threshold becomes a fraction of 4096, kept at least 0.01
        // from the neighbouring gradient points, then scaled by histogram width over gradient
        // width. Threshold 1024 gives 0.25 before scaling. This needs gp and m_Points, which only
        // color mode sets up, and it moves points 0–2 only.
        if (m_LinkColors) {
       		Dimension d = m_HistoPanel.getSize();
        	double gw = gp.getWidth();
        	double scale = (double)d.width / (double)gw;
       		double loc1 = (double)thres1 / 4096.0;
       		if (loc1 < 0)
       			loc1 = 0;
       		if (loc1 >= m_Points[1].getX())
       			loc1 = m_Points[1].getX() - 0.01;
       		m_Points[0].setLocation(loc1 * scale, m_Points[0].getY());
       		double loc2 = (double)thres2/ 4096.0;
       		if (loc2 <= m_Points[0].getX())
       			loc2 = m_Points[0].getX() + 0.01;
       		if (loc2 >= m_Points[2].getX())
       			loc2 = m_Points[2].getX() - 0.01;
       		m_Points[1].setLocation(loc2 * scale, m_Points[1].getY());
       		double loc3 = (double)thres3/ 4096.0;
       		if (loc3 <= m_Points[1].getX())
       			loc3 = m_Points[1].getX() + 0.01;
       		if (loc3 >= 1.0)
       			loc3 = 1.0;
       		m_Points[2].setLocation(loc3 * scale, m_Points[2].getY());
        }
    	m_HistoPanel.updateOpacities();
    	updateColorsToRenderer();
        repaint();
        updateValues();
    }

    /**
     * The points and colors are stored on the image first. With a renderer present, the color
     * lookup table is then rebuilt from them and installed before the pseudo colors are updated
     * and raytracing runs.
     */
    public void updateColorsToRenderer() {
    	if (m_ImageController.imageAvailable()) {
    		m_ImageController.getCImage().setPseudoPoints(m_Points);
    		m_ImageController.getCImage().setPseudoColors(m_Colors);
    	}
        if (m_AbstactUI != null) {
            Lut.calculatePseudoLUT(m_ColorLookup, m_Points, m_Colors);
            m_AbstactUI.m_RendererPanel.setColorLookupTable(m_ColorLookup);
       		m_AbstactUI.m_RendererPanel.updatePseudoColors(0, m_Points, m_Colors);
            m_AbstactUI.m_RendererPanel.updateRaytracing();
        }
    }
    
    /**
     * Writes the fields, recomputes the lookup table and applies low, high and gamma. The
     * percentages read m_Cumulative: a value of 0.0123 at low shows as 1.23.
     */
    public void updateValues() {
    	m_LowTF.setText(Integer.toString((int)m_Low));
    	m_HighTF.setText(Integer.toString((int)m_High));
        String str = String.format(Locale.US, "%.2f", m_Gamma);
        m_GammaTF.setText(str);
        str = String.format(Locale.US, "%.2f", m_Cumulative[(int)m_Low] * 100.0);
        lowpct.setText(str);
        str = String.format(Locale.US, "%.2f", (1.0 - m_Cumulative[(int)m_High]) * 100.0);
        highpct.setText(str);
        try {
            // calcLut16 fills the table for low, high and gamma over the range 0..4095, and the
            // loop then reads m_NewLUTable16.
            LookupTable slt = new ShortLookupTable(0, m_NewLUTable16);
            Lut.calcLut16(slt, true, (int)m_Low, (int)m_High, m_Gamma, 4095);
            for (int i = 0; i < m_NewLUTable16.length; i++) {
                // m_PlotLUTable keeps each entry as an unsigned 0..65535 value for the plotted
                // curve, and only then is the entry divided by 16 in place.
                m_PlotLUTable[i] = m_NewLUTable16[i] & 0xffff;
                m_NewLUTable16[i] /= 16;
            }
        	// Window and level come back from low and high: low 1000 and high 3001 give window
        	// 2001 and level 2000.
        	int window = (int)m_High - (int)m_Low;
        	int level = (int)m_Low + window / 2;
        	if (!docolors) {
                m_ImageController.setGammaValue(m_Gamma);
                m_ImageController.updateLookupTable(window, level);
                m_ImageController.lookupTableChanged();
        	} else {
        		m_AbstactUI.setRendGamma(m_Gamma);
        		m_AbstactUI.setRendBrightness(level);
        		m_AbstactUI.setRendContrast(window);
        		m_AbstactUI.setRendThreshold((int)m_Threshold);
        		m_AbstactUI.updateRendSliderValues();
    	        if (do3thres)
    	        	m_AbstactUI.setRendMultiThreshold((int)m_Threshold1, (int)m_Threshold2, (int)m_Threshold3,
    	        			m_Opacity1, m_Opacity2, m_Opacity3, m_RawOpacities, m_LinkOpacities, m_ShadingStrength, m_HistoPanel.m_Dragging > 0);
        	}
            // In slice mode, the low 8 bits of every int pixel in the three displayed slice images
            // are counted into 256 bins. A slice whose panel lookup throws, or that has no image
            // or no int buffer, is skipped.
            double[] histo = new double[256];
            if (!docolors) {
                CubeOrientation dirs[] = { 
                		CubeOrientation.DIR_X, CubeOrientation.DIR_Y, CubeOrientation.DIR_Z };
                for (int i = 0; i < 3; i++) {
	            	SlicePanel p1 = null;
	            	try {
	            		p1 = m_CubeUI.getPanel(dirs[i]);
	            	}
	            	catch (Exception e) {}
	                if (p1 != null) {
	                    BufferedImage b1 = p1.m_Image;
	                    if (b1 != null) {
		                    DataBuffer db = b1.getData().getDataBuffer();
		                    if (db instanceof DataBufferInt) {
			                    DataBufferInt dbi = (DataBufferInt)db;
			                    int data[] = dbi.getData();
			                    int off;
			                    for (int j = 0; j < dbi.getData().length; j++) {
		                            off = data[j] & 0xff;
		                            histo[off]++;
			                    }
		                    }
	                    }
	                }
                }
	            updateResultHistogram(histo);
            }
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        }
    }

    /**
     * Empty hook called by onOK and onCancel.
     */
    protected void updateGradient() {
    }

    /**
     * Copies the renderer's 256-bin result histogram into doubles, normalizes it and repaints the
     * open dialog, if any. A null histogram leaves all bins at zero.
     */
    public static void updateResultHistogram() {
    	if (m_AbstactUI != null && docolors) {
            double[] histo = new double[256];
        	int[] reshisto = m_AbstactUI.m_RendererPanel.getResultHistogram();
        	if (reshisto != null)
        		for (int i=0; i<256; i++)
        			histo[i] = reshisto[i];
        	updateResultHistogram(histo);
        	if (instance != null)
        		instance.repaint();
        }
    }
    
    private static void updateResultHistogram(double[] histo) {
    	// The optional square root runs first. The maximum comes from bins 1..255, so a large bin
    	// 0 does not flatten the rest. Each bin is divided by it and capped at 1: with a maximum
    	// of 200, a bin of 50 becomes 0.25.
    	if (m_Scale)
    		for (int i=0; i<256; i++)
    			histo[i] = Math.sqrt(histo[i]);
    	double maxval = histo[1];
    	double minval = histo[1];
    	for (int i=2; i<256; i++)
    		if (histo[i] > maxval)
    			maxval = histo[i];
    	for (int i=0; i<256; i++) {
    		float v = (float)histo[i] / (float)maxval;
    		if (v > 1)
    			v = 1;
    		m_ResHisto3d[i] = v;
    	}
    }

    /**
     * Makes updateValues run exactly once, on the first setVisible, so setInitValues should be
     * called before the dialog is first shown.
     */
    boolean first = true;

    public void setVisible(boolean visible) {
        if (!m_ImageController.imageAvailable())
            return;
        if (first) {
        	first = false;
            updateValues();
        }
    	super.setVisible(visible);
    }

    /**
     * OK keeps whatever updateValues has already applied; it only releases the source button and
     * closes the dialog.
     */
    public void onOK() {
        updateGradient();
        if (m_SourceButton != null &&  m_SourceButton instanceof JToggleButton)
        	m_SourceButton.setSelected(false);
        dispose();
    }

    public void onCancel() {
        // The gradient is restored and repainted. Its colors are re-pushed only when the panel
        // currently has a graphics context.
        if (docolors) {
        	setOldGradientValuesBack();
        	updateGradient();
            if (gp != null && gp.getGraphics() != null) {
                gp.paint(gp.getGraphics());
                updateColorsToRenderer();
            }
        }
        if (m_SourceButton != null &&  m_SourceButton instanceof JToggleButton)
        	m_SourceButton.setSelected(false);
        dispose();
        // Restores the values saved in setInitValues, either to the slice lookup table or to the
        // renderer settings.
        if (!docolors) {
        	if (m_ImageController.imageAvailable()) {
	            m_ImageController.setGammaValue(m_OldGamma);
	            m_ImageController.updateLookupTable(m_OldLow, m_OldHigh, m_OldGamma);
	            m_ImageController.lookupTableChanged();
        	}
        } else {
            if (m_AbstactUI != null) {
        		m_AbstactUI.setRendGamma(m_OldGamma);
        		m_AbstactUI.setRendBrightness(m_OldLevel);
        		m_AbstactUI.setRendContrast(m_OldWindow);
        		m_AbstactUI.setRendThreshold(m_OldThreshold);
        		m_AbstactUI.updateRendSliderValues();
            }
        }
    }

    /**
     * Handles a choice from the gradient menu. It finds the item's index among the first m_Sets
     * menu items, using 0 if there is no match and the last match if there are several. It then
     * loads that default color set with the default 2D points, repaints and pushes the result to
     * the renderer.
     */
    public class MenuItemListener extends AbstractAction {
    	
        public void actionPerformed(ActionEvent e) {
            int set = 0;
            JMenuItem item = (JMenuItem)e.getSource(); 
            for (int i = 0; i < m_Sets; i++)
                if (m_MenuItems[i].equals(item))
                    set = i;
            m_Colors = PseudoColors.getDefaultPseudoColors(set);
            m_Points = PseudoColors.getDefaultPseudoPointsFor2D();
	        gp.repaint();
            updateColorsToRenderer();
        }
    }
    
}
