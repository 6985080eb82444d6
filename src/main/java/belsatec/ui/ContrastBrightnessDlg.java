/*
 * A dialog or embedded panel with contrast, brightness and sharpen sliders, plus a mouse-drag
 * mapping, adjusts an image live. Slider values are copied into the fields by updateLabels, and
 * updateImage turns them into a lookup table and applies it to m_OrigImage, either to the whole
 * image or only to the ROI rectangle, writing into m_ProcessedImage. In the vertical dialog layout
 * every slider change redraws the image and OK reports a CImageOp to the listener. In the
 * horizontal layout the sliders only update their labels, and outside listeners registered through
 * addChangeListeners react to them.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.res.img.ResImg;
import belsatec.tools.UsageTrackingTools;
import belsatec.uikit.PanelFactory;

import cyrerex.LAFConstants;

import ralradex.tools.RxLogWriter;

import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.tools.Lut;
import sellemex.types.CAnnotation;
import sellemex.types.CImageOp;

/**
 * Kontrast- und Helligkeitseinstellung.
 * 
 */
public final class ContrastBrightnessDlg extends AdjustmentDlg {

	// ----------------------------- Public Constants --------------------------

	/** Maximal zulaessiger Wert fuer Kontrast und Helligkeit. */
	public static final int MAX_VALUE = 100;

	/** Minimal zulaessiger Wert fuer Kontrast und Helligkeit. */
	public static final int MIN_VALUE = -MAX_VALUE;

	// ------------------- Private Static And Instance Variables ---------------

	private static final boolean USE_LUT = true;

	/**
	 * Current contrast, kept within MIN_VALUE..MAX_VALUE by mouseDragged and the slider range;
	 * refreshed from the slider in updateLabels.
	 */
	private int m_Contrast = 0;

	private int m_Brightness = 0;

	/**
	 * Read from a slider limited to -50..50, but not used by updateImage or onOK.
	 */
	private int m_Sharpen = 0;

	private JSlider m_ContrastSlider;

	private JSlider m_BrightnessSlider;

	private JSlider m_SharpenSlider;

	private JLabel m_ContrastLabel;

	private JLabel m_BrightnessLabel;

	private JLabel m_SharpenLabel;

	/**
	 * Created by create_GUI only in vertical layout, so it stays null in horizontal layout.
	 */
	private JPanel m_OkCancelPanel;

	/**
	 * Only used for filtering when its status is 1, which onOK treats as a finished ROI.
	 */
	private CAnnotation m_ROI;

	private ImageView m_ImageView;

	/**
	 * True whenever the OK/Cancel panel is hidden, and in the listener-only constructor.
	 */
	private boolean m_IsGlobalAdjustment = false;
	
	// ----------------------------- Constructors ------------------------------

	/**
	 * Konstruktor einer Kontrast/Helligkeits-Dialogbox mit Echtzeitanpassung.
	 * 
	 * @param parent
	 *            das Elternfenster
	 * @param linkedComponent
	 *            die dem Panel als Haupt-Panel zuzuordnende Komponente
	 * @param showOkCancelPanel
	 *            Show or Hide the OK Cancel Panel
	 * @param adjustListener
	 *            das Handler-Objekt
	 * @param image
	 *            das Bild, auf dem Kontrast und Helligkeit eingestellt werden
	 * @param imageView
	 *            die ImageView
	 * @param roi
	 *            ROI, an der sich die Operationen orientieren
	 */
	public ContrastBrightnessDlg(Frame parent, Component linkedComponent,
			boolean showOkCancelPanel, IAdjustListener adjustListener,
			BufferedImage image, ImageView imageView, CAnnotation roi) {

		this(parent, linkedComponent, showOkCancelPanel, adjustListener, image,
				imageView, roi, false);
	}

	/**
	 * Konstruktor einer Kontrast/Helligkeits-Dialogbox mit Echtzeitanpassung.
	 * 
	 * @param parent
	 *            das Elternfenster
	 * @param linkedComponent
	 *            die dem Panel als Haupt-Panel zuzuordnende Komponente
	 * @param showOkCancelPanel
	 *            Show or Hide the OK Cancel Panel
	 * @param adjustListener
	 *            das Handler-Objekt
	 * @param image
	 *            das Bild, auf dem Kontrast und Helligkeit eingestellt werden
	 * @param imageView
	 *            die ImageView
	 * @param roi
	 *            ROI, an der sich die Operationen orientieren
	 * @param showAsInfoPanel
	 *            horizontale Anordnung der Slider
	 */
	public ContrastBrightnessDlg(Frame parent, Component linkedComponent,
			boolean showOkCancelPanel, IAdjustListener adjustListener,
			BufferedImage image, ImageView imageView, CAnnotation roi,
			boolean showAsInfoPanel) {

		super(parent, null, linkedComponent, adjustListener, image, true,
				showAsInfoPanel);
		
		// Hiding OK/Cancel marks the adjustment as global rather than confirmed through onOK.
		m_IsGlobalAdjustment = !showOkCancelPanel;

		m_ImageView = imageView;

		m_ROI = roi;

		if (!showOkCancelPanel) {
			// The null check covers the horizontal layout, where no OK/Cancel panel is built.
			if (m_OkCancelPanel != null) {
				m_OkCancelPanel.setVisible(false);
				pack();
			}
		}
	}
	
	/**
	 * Builds a horizontal, listener-only panel with no parent window, setting the layout fields
	 * itself before calling create_GUI, which reads m_IsHorizontal.
	 */
	public ContrastBrightnessDlg(IAdjustListener adjustListener, BufferedImage image, ImageView imageView, CAnnotation roi) {

        m_IsGlobalAdjustment = true;

        m_ImageView = imageView;

        m_ROI = roi;
        
        m_AdjustListener = adjustListener;
        
        m_IsHorizontal = true;
        
        create_GUI();
    }

	@Override
    protected boolean isGlobalAdjustment() {
        return m_IsGlobalAdjustment;
    }
	
	@Override
	public void mouseDragged(int deltaX, int deltaY) {
		// Plain drags always redraw and are not marked as adjusting.
		mouseDragged(deltaX, deltaY, true, false);
	}

	/**
	 * Die Maus wurde verschoben.
	 * 
	 * @param deltaX
	 *            die Verschiebung innerhalb des Rasters in x-Richtung
	 * @param deltaY
	 *            die Verschiebung innerhalb des Rasters in y-Richtung
	 * @param update
	 *            update?
	 * @param isAdjusting
	 *            is Adjusting
	 */
	public void mouseDragged(int deltaX, int deltaY, boolean update,
			boolean isAdjusting) {		
		// Horizontal motion drives brightness and vertical motion drives contrast; for example
		// m_Brightness 95 with deltaX 10 gives 105, which is clamped to 100.
		int brightness = m_Brightness + deltaX;
		int contrast = m_Contrast + deltaY;

		if (brightness < MIN_VALUE) {
			brightness = MIN_VALUE; // lower limit
		} else {
			if (brightness > MAX_VALUE) {
				brightness = MAX_VALUE; // upper limit
			}
		}

		if (contrast < MIN_VALUE) {
			contrast = MIN_VALUE; // lower limit
		} else {
			if (contrast > MAX_VALUE) {
				contrast = MAX_VALUE; // upper limit
			}
		}

		// While adjusting, unchanged values skip the work; a final non-adjusting call always
		// pushes the values so listeners see the end of the drag.
		if (contrast != m_Contrast || brightness != m_Brightness || !isAdjusting) {
			m_Contrast = contrast;
			m_Brightness = brightness;
			
			// The adjusting flag is set before setValue so listeners notified by the value change
			// already see it; in vertical layout that notification also runs updateImage.
			m_ContrastSlider.setValueIsAdjusting(isAdjusting);
			m_ContrastSlider.setValue(contrast);

			m_BrightnessSlider.setValueIsAdjusting(isAdjusting);
			m_BrightnessSlider.setValue(brightness);

			if (update) {
				updateImage();
			}		
		}
	}

	// ------------------------------ Private Methods --------------------------
	
	private void updateLabels() {
		// The sliders are the source of truth, so the fields are overwritten with their values
		// here before every image update.
		m_Contrast = m_ContrastSlider.getValue();
		// Labels show half the internal value, truncated toward zero: 100 shows 50 and -37 shows
		// -18.
		m_ContrastLabel.setText(Integer.toString(m_Contrast / 2));

		m_Brightness = m_BrightnessSlider.getValue();
		m_BrightnessLabel.setText(Integer.toString(m_Brightness / 2));
		
		m_Sharpen = m_SharpenSlider.getValue();
        m_SharpenLabel.setText(Integer.toString(m_Sharpen));
	}

	/**
	 * Update des Bildes mit neuen Kontrast- bzw. Helligkeitswerten.
	 */
	private void updateImage() {
		updateLabels();

		// The table is rebuilt even when there is no ImageView, so m_LookupTable always matches
		// the current slider values.
		Lut.calcContrastLut(m_LookupTable, m_Contrast, m_Brightness, 255);

		if (m_ImageView == null) {
			return;
		}

		if (m_ImageView != null && m_ROI != null
				&& m_ROI.getStatus() == 1) {

			/* roi filtering */

			BufferedImage biROI = null;

			double zoom = m_ImageView.getZoomFactor();

			// Annotation coordinates are scaled by the zoom factor and rounded by adding 0.5
			// before truncation; X1 10.3 at zoom 2 gives 20.6 + 0.5 = 21.1, so x is 21.
			int x = (int) (m_ROI.getAnnotation().getX1() * zoom + 0.5);
			int y = (int) (m_ROI.getAnnotation().getY1() * zoom + 0.5);
			int w = (int) ((m_ROI.getAnnotation().getX2() - m_ROI
					.getAnnotation().getX1())
					* zoom + 0.5);
			int h = (int) ((m_ROI.getAnnotation().getY2() - m_ROI
					.getAnnotation().getY1())
					* zoom + 0.5);

			// The processed image is allocated once and reused on later updates.
			if (m_ProcessedImage == null) {
				m_ProcessedImage = ImageTools.createCompatibleImage(m_OrigImage);
			}

			// A destination is prepared only for multi-component colour models; single-component
			// images pass null to the filter.
			if (m_OrigImage.getColorModel().getNumColorComponents() > 1) {
				biROI = ImageTools.createCompatibleImage(m_OrigImage, w, h);
			}

			// getSubimage throws if the scaled rectangle extends past m_OrigImage, so the ROI must
			// lie inside the image at the current zoom.
			BufferedImage roiImage = m_LookupOp.filter(m_OrigImage.getSubimage(
					x, y, w, h), biROI);

			/* Bild auf dem urspruenglichen Bild updaten. */

			Raster srcRaster = m_OrigImage.getData();
			Raster roiRaster = roiImage.getData();

			WritableRaster dstRaster = m_ProcessedImage.getRaster();

			// The whole original is copied first so that pixels outside the ROI drop earlier
			// adjustments, then the filtered ROI is written over its rectangle.
			dstRaster.setRect(0, 0, srcRaster);
			dstRaster.setRect(x, y, roiRaster);

		} else { // no ROI
			if (m_ProcessedImage == null) {
				m_ProcessedImage = ImageTools.createCompatibleImage(m_OrigImage);
			}

			// The filter's return value is stored because it is the image that holds the result.
			m_ProcessedImage = m_LookupOp.filter(m_OrigImage, m_ProcessedImage);
		}

		if (m_AdjustListener != null) {
			// The listener repaints after either path, so the view shows m_ProcessedImage.
			m_AdjustListener.repaintFrame();
		}
	}

	@Override
    protected final void create_GUI() {

		Container contentPane = getContentPane();
		
		m_ContrastSlider = new JSlider(m_IsHorizontal ? JSlider.HORIZONTAL
				: JSlider.VERTICAL, MIN_VALUE, MAX_VALUE, m_Contrast);
		
		UsageTrackingTools.registerSlider(m_ContrastSlider, "ResImg.L_CONTRAST");
		
		m_ContrastLabel = new JLabel("-888");

		JPanel cpanel = createSliderPanel("d_contrast.png", m_ContrastSlider,
				m_ContrastLabel);

		m_BrightnessSlider = new JSlider(m_IsHorizontal ? JSlider.HORIZONTAL
				: JSlider.VERTICAL, MIN_VALUE, MAX_VALUE, m_Contrast);
		
		UsageTrackingTools.registerSlider(m_BrightnessSlider, "ResImg.L_BRIGHTNESS");
		
		m_BrightnessLabel = new JLabel("-888");

		JPanel bpanel = createSliderPanel("d_brightness.png", m_BrightnessSlider,
				m_BrightnessLabel);

		// Sharpen has its own range of -50..50 and is only placed in the panel in horizontal
		// layout.
		m_SharpenSlider = new JSlider(m_IsHorizontal ? JSlider.HORIZONTAL
				: JSlider.VERTICAL, -50, 50, m_Contrast);
		
        UsageTrackingTools.registerSlider(m_SharpenSlider, "ResImg.L_SHARPEN");
        
        m_SharpenLabel = new JLabel("-888");

        JPanel spanel = createSliderPanel("d_transparency.png", m_SharpenSlider,
            m_SharpenLabel);
        
		// reset runs before any listener is attached, so zeroing the sliders neither redraws the
		// image nor changes the labels.
		reset();

		if (!m_IsHorizontal) {
			// In vertical layout each slider move recomputes and repaints the image through
			// updateImage.
			SliderChangeListener listener = new SliderChangeListener();
			m_ContrastSlider.addChangeListener(listener);
			m_BrightnessSlider.addChangeListener(listener);
			m_SharpenSlider.addChangeListener(listener);
		} else {
			/* only the value labels are updated here, not the image */
			ChangeListener listener = new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    updateLabels();
                }
            };
			m_ContrastSlider.addChangeListener(listener);
			m_BrightnessSlider.addChangeListener(listener);
			m_SharpenSlider.addChangeListener(listener);
			
			// Tags let shared outside listeners tell which slider fired.
			m_ContrastSlider.putClientProperty("Romexis.SliderType", "C");
			m_BrightnessSlider.putClientProperty("Romexis.SliderType", "B");
			m_SharpenSlider.putClientProperty("Romexis.SliderType", "S");
		}

		// Sliders are stacked vertically when horizontal and placed side by side when vertical.
		JPanel panel = PanelFactory.createEmptyPanel(m_IsHorizontal ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS); 
		panel.add(cpanel);

		if (m_IsHorizontal) {
			panel.add(Box.createRigidArea(new Dimension(0, 6)));
		} else {
			panel.add(Box.createRigidArea(new Dimension(6, 0)));
		}
		panel.add(bpanel);
		
		if (m_IsHorizontal) {
		    panel.add(Box.createRigidArea(new Dimension(0, 6)));
		    panel.add(spanel);
		}

		panel.setAlignmentX(0.5f);
		
		if (m_IsHorizontal) {
			panel.setOpaque(false);
		}

		contentPane.add(panel);

		if (!m_IsHorizontal) {

			m_OkCancelPanel = createVerticalOkCancelPanel();

			m_OkCancelPanel.setAlignmentX(0.5f);

			contentPane.add(m_OkCancelPanel);
		}

		if (!m_IsHorizontal) {

			// The vertical dialog has no window frame; a black line border outlines it instead.
			setUndecorated(true);

			((JComponent) contentPane).setBorder(BorderFactory
					.createLineBorder(Color.BLACK));

			pack();

		}
	}
	
	@Override
	public void clear() {

		super.clear();

		// Without an ImageView, later updateImage calls only recompute labels and the lookup
		// table.
		m_ImageView = null;
		
	}

	/**
	 * Dialogelemente auf Ausgangswert zuruecksetzen.
	 */
	public void reset() {
		if (!m_IsHorizontal) {
			m_ContrastSlider.setValue(0); // 0 percent contrast
		} else {
			m_ContrastSlider.setValue(0);
		}

		m_BrightnessSlider.setValue(0); // 0 percent brightness
		
		m_SharpenSlider.setValue(0);
	}

	/**
	 * Slider auf die angegebenen Werte setzen.
	 * 
	 * @param contrast
	 *            der Kontrastwert
	 * @param brightness
	 *            der Helligkeitswert
	 * @param sharpen
	 *            der Schaerfewert
	 */
	public void setSliders(int contrast, int brightness, int sharpen) {
		m_ContrastSlider.setValue(contrast);
		m_BrightnessSlider.setValue(brightness);
		m_SharpenSlider.setValue(sharpen);

		// Revalidates the surrounding panel so the layout follows any label text changed by the
		// slider listeners.
		if (m_ContrastSlider.getParent() != null) {
			m_ContrastSlider.getParent().validate();
		}
	}

	/**
	 * Mit den Slidern verbundene Aufmerksamkeitshandler registrieren.
	 * 
	 * @param listener
	 *            der Handler
	 */
	public void addChangeListeners(ChangeListener listener) {
		// One listener receives events from all three sliders; in horizontal layout the
		// "Romexis.SliderType" property tells them apart.
		m_ContrastSlider.addChangeListener(listener);
		m_BrightnessSlider.addChangeListener(listener);
		m_SharpenSlider.addChangeListener(listener);
	}

	/**
	 * Mit den Slidern verbundene Aufmerksamkeitshandler deregistrieren.
	 * 
	 * @param listener
	 *            der Handler
	 */
	public void removeChangeListeners(ChangeListener listener) {
		m_ContrastSlider.removeChangeListener(listener);
		m_BrightnessSlider.removeChangeListener(listener);
		m_SharpenSlider.removeChangeListener(listener);
	}

	/**
	 * Reagiert auf Druck der OK-Schaltflaeche.
	 */
	@Override
    public final void onOK() { 
		if (m_AdjustListener != null) {

			// an unfinished ROI is ignored
			if ((m_ROI != null) && (m_ROI.getStatus() != 1)) {
				m_ROI = null;
			}

			// Only contrast and brightness are stored in the operation; the sharpen value is not
			// passed on.
			CImageOp cimageOp = new CImageOp(1, m_ROI);
			cimageOp.setContrast(m_Contrast);
			cimageOp.setBrightness(m_Brightness);

			RxLogWriter.LOG.debug("CB closed with C:" + m_Contrast + ", B: "
					+ m_Brightness);

			m_AdjustListener.adjustmentAccepted(cimageOp);
		}

		// The dialog is disposed even when no listener is set.
		this.dispose();
	}

	/**
	 * Panel mit Label, Slider und Anzeige des Zahlenwertes zurueckliefern.
	 * 
	 * @param iconName
	 *            der Name des Symbol-Icons
	 * @param slider
	 *            der Slider
	 * @param infoLabel
	 *            das Text-Label
	 * @return das Panel
	 */
	private JPanel createSliderPanel(String iconName, JSlider slider,
			JLabel infoLabel) {

		/* Create base panel. */
		JPanel panel = PanelFactory.createEmptyPanel(m_IsHorizontal ? BoxLayout.X_AXIS : BoxLayout.Y_AXIS);

		if (m_IsHorizontal) {
			panel.setOpaque(false);
			slider.setOpaque(false);
		}

		/* Create and adjust icon label. */
		ImageIcon icon = ResImg.loadIcon(iconName);

		JLabel ilabel = new JLabel(icon);

		ilabel.setAlignmentX(0.5f);

		// Pinning the icon label to its preferred size keeps BoxLayout from stretching or
		// shrinking it.
		Dimension d = ilabel.getPreferredSize();

		ilabel.setMinimumSize(d);
		ilabel.setMaximumSize(d);
		ilabel.setPreferredSize(d);

		panel.add(ilabel);

		/* Add adjustment slider. */
		Dimension size;
		if (m_IsHorizontal) {
			size = new Dimension(212, 20);
		} else {
			size = new Dimension(20, 100);
		}
		// Minimum, maximum and preferred sizes are all fixed so BoxLayout keeps the slider at
		// exactly this size.
		slider.setMinimumSize(size);
		slider.setMaximumSize(size);
		slider.setPreferredSize(size);
		slider.setSize(size);
		slider.setAlignmentX(0.5f);

		panel.add(slider);

		/* Add value label. */
		infoLabel.setAlignmentX(0.5f);
		infoLabel.setHorizontalAlignment(SwingConstants.CENTER);
		infoLabel.setForeground(LAFConstants.GREY7);

		// Trailing spaces reserve width for the value text that updateLabels writes later.
		infoLabel.setText("0    ");
		panel.add(infoLabel);

		return panel;
	}

	// -------------------------------- Inner Classes --------------------------

	/**
	 * Innere Klasse. Beobachtet Aenderungen in den Sliderpositionen und fuehrt
	 * entsprechende Updates auf dem Bild aus.
	 * 
	 */
	private class SliderChangeListener implements ChangeListener {

		/**
		 * (ChangeListener) Reagiert auf eine neue Sliderposition.
		 * 
		 * @param e
		 *            das Ereignis
		 */
		@Override
		public void stateChanged(ChangeEvent e) {
			// Every change, including programmatic setValue calls, triggers a full image update.
			updateImage();
		}
	}
	
}
