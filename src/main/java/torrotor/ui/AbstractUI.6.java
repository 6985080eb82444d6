/*
 * Keeps a 3D rendering view, its image controller and its settings controls in step.
 * setRendViewAttributes reads numbered view attributes from a CView3d into the image controller
 * and renderer panel, then refreshes the controls. getRendViewAttributes writes the same state
 * back out under the same ids. The brightness, contrast, gamma and transparency setters send a
 * slider value to the hard tissue renderer, the soft tissue overlay or the panoramas, depending on
 * the entry chosen in the settings combo. The updateRend*Slider methods set controls from code
 * with their listeners detached, so the setters do not run again.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.util.LinkedList;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeListener;
import javax.vecmath.Vector3d;
import belsatec.ui.IColorReceiver;
import belsatec.ui.LevelsDlg;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ImageChangeListener;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import sellemex.types.CView3d;
import sellemex.types_3d.Constant3D;
import sellemex.melmetra.ViewAttrib;

/**
 * Holds the renderer settings controls: their sliders, labels and toggle buttons, and the
 * code that reads and writes render view attributes and applies them to the renderer and
 * the image controller.
 */
public abstract class AbstractUI extends JPanel implements ActionModeChangeListener, ImageChangeListener, IColorReceiver
{
	/*****************************************************************************************************************************
	 * FIELDS
	 ****************************************************************************************************************************/
	/**
	 * shows a 3d image in a ray tracing panel provided by the renderer with funcionality to e.g. set a pseudo coloring, position softtissue overlays etc
	 */
	protected RendererPanelRT m_RendererPanel;
		 
	/**
	 * Brightness and contrast sliders run 0..255 and hold the level or window divided by 16; see
	 * updateRendBrightnessSlider.
	 */
	protected final JSlider m_RendBrightnessSlider = new JSlider(SwingConstants.HORIZONTAL, 0, 255, 0);
	protected final JSlider m_RendContrastSlider = new JSlider(SwingConstants.HORIZONTAL, 0, 255, 0);

	protected final JLabel m_RendBrightnessLabel = new JLabel("4095");
	protected final JLabel m_RendContrastLabel = new JLabel("4095");
	protected final JLabel m_RendThresholdLabel = new JLabel("400");
	protected final JLabel m_RendMultiOpacityLabel1 = new JLabel("100");
	protected final JLabel m_RendMultiOpacityLabel2 = new JLabel("100");
	protected final JLabel m_RendMultiOpacityLabel3 = new JLabel("100");
	
	protected final JLabel m_TransparencyLabel = new JLabel("10");

	/**
	 * Threshold range is 1..4095 and starts at the top. Transparency runs 0..10 and starts at 6,
	 * though updateRendTransparencySlider can change its bounds. Multi-opacity sliders run 0..100.
	 */
	protected JSlider m_RendThresholdSlider = new JSlider(SwingConstants.HORIZONTAL, 1, 4095, 4095);
	protected JSlider m_RendTransparencySlider = new JSlider(SwingConstants.HORIZONTAL, 0, 10, 6);
	protected JSlider m_RendMultiOpacitySlider1 = new JSlider(SwingConstants.HORIZONTAL, 0, 100, 100);
	protected JSlider m_RendMultiOpacitySlider2 = new JSlider(SwingConstants.HORIZONTAL, 0, 100, 100);
	protected JSlider m_RendMultiOpacitySlider3 = new JSlider(SwingConstants.HORIZONTAL, 0, 100, 100);

	/**
	 * Kept as fields so the updateRend*Slider methods can remove and re-add the exact listener
	 * instance around a setValue call.
	 */
	protected ChangeListener m_RendThresholdSliderChangeListener;
	protected ChangeListener m_RendTransparencySliderChangeListener;
	protected ChangeListener m_RendBrightnessSliderChangeListener;
	protected ChangeListener m_RendContrastSliderChangeListener;
	protected ChangeListener m_RendMultiOpacitySliderChangeListener;
	
	protected JToggleButton m_PseudoButton;
	protected JToggleButton m_RendAnnoOverlayButton;
	protected JToggleButton m_PerspectiveButton;
	protected JToggleButton m_ShowVBoxButton;
	protected JToggleButton m_RendXRayOverlayButton;
	protected JToggleButton m_RendSoftTissueButton;
	protected JToggleButton m_RendOutlineButton;
	
	/**
	 * the image controller, holds the cImage
	 */
	public ImageController m_ImageController;
	
	

	/**
	 * Receives the "All Panoramics" adjustments in the setters below.
	 */
	public ActionController m_Controller;

	// rendering settings
	protected JComboBox<String> m_RendSettingsSelectionCombo;
	/**
	 * Compared by equals with the combo's selected item, so the combo entries for these two modes
	 * must be these exact strings.
	 */
	protected static final String REND_HARD_TISSUE 			= ResImg3D.L_HARD_TISSUE;
	protected static final String REND_SOFT_TISSUE 			= ResImg3D.L_SOFT_TISSUE;

	/*****************************************************************************************************************************
	 * public methods
	 ****************************************************************************************************************************/

	public void setRendMultiThreshold(int thres1, int thres2, int thres3, double opacity1, double opacity2, double opacity3, double[] rawOpacities, final boolean linkOpacities, final double shadingStrength, boolean isAdjusting)
	{
		// With no renderer panel this returns before anything changes, so the image controller's
		// mode and thresholds stay as they were.
		if(m_RendererPanel==null)
			return;
		
		// 6 = multi threshold rendering mode
		m_ImageController.setRendMode(6);
		// The controller is updated first and the renderer second. The opacities are then cast for
		// the sliders: 75.6 becomes 75.
		m_ImageController.setRendMultiThreshold(thres1, thres2, thres3, opacity1, opacity2,opacity3,linkOpacities,shadingStrength);
	
		m_RendererPanel.setMultiThreshold(thres1, thres2, thres3, opacity1, opacity2, opacity3, rawOpacities, shadingStrength, isAdjusting);
		updateRendMultiOpacitySliders((int) opacity1,(int) opacity2,(int) opacity3);
	}

	/**
	 * Only runs when a renderer panel exists and the brightness attribute (13) is present. The ids
	 * read here mirror those written by getRendViewAttributes. Apart from 27, 63, 74 and 78, an
	 * attribute that is missing once 13 is present is not checked for null.
	 */
	public void setRendViewAttributes(CView3d cview)
	{		
		// get rendering data	
		ViewAttrib	viewAttr = cview.getViewAttribute(13); // brightness
		// val is reused for each int attribute. After the mode is read it is not assigned again,
		// so the later val==6 test checks the rendering mode.
		int			val = 0;
		double		dval = 0.0;
		
		if (m_RendererPanel != null && viewAttr != null)
		{
			val = viewAttr.getIntValue();
			m_ImageController.setRendBrightness(val);
			
			viewAttr = cview.getViewAttribute(14); // contrast
			val = viewAttr.getIntValue();
			m_ImageController.setRendContrast(val);
			
			viewAttr = cview.getViewAttribute(12); // threshold
			val = viewAttr.getIntValue();
			// Threshold and transparency are stored in slot 0 of the controller, the same slot
			// getRendViewAttributes reads.
			m_ImageController.setRendThreshold(0, val);
			
			viewAttr = cview.getViewAttribute(11); // transparency
			val = viewAttr.getIntValue();
			m_ImageController.setRendTransparency(0, val);
			
			viewAttr = cview.getViewAttribute(27); // rendering mode
			if(viewAttr!=null)				
				val = viewAttr.getIntValue();
			else
				val = 2;// default mode when the attribute is missing
			// From here on val holds the mode. Rotation, tilt, scale, cut and translation go
			// through dval and the vector instead.
			m_ImageController.setRendMode(val);
		
			viewAttr = cview.getViewAttribute(15); // rotation
			dval = viewAttr.getDoubleValue();
			m_ImageController.setRendRotation(dval);
			
			viewAttr = cview.getViewAttribute(16); // tilt
			dval = viewAttr.getDoubleValue();
			m_ImageController.setRendTilt(dval);
			
			viewAttr = cview.getViewAttribute(17); // scale
			dval = viewAttr.getDoubleValue();
			m_ImageController.setRendScale(dval);
			
			viewAttr = cview.getViewAttribute(18); // cut
			dval = viewAttr.getDoubleValue();
			m_ImageController.setRendCut(dval);

			// translation x, y, z
			Vector3d translation = new Vector3d();
			viewAttr = cview.getViewAttribute(19);
			translation.x = viewAttr.getDoubleValue();
			
			viewAttr = cview.getViewAttribute(20);
			translation.y = viewAttr.getDoubleValue();
			
			viewAttr = cview.getViewAttribute(21);
			translation.z = viewAttr.getDoubleValue();
			
			m_ImageController.setRendTranslation(translation);
			
			
			// pseudo coloring data: colors 74..77, points 70..73
			if(cview.getViewAttribute(74)!=null)
			{
				// The presence of colour 74 decides whether colours 74..77 and points 70..73 are
				// all read.
				Color[]		colors=new Color[4];
				colors[0]= new Color(cview.getViewAttribute(74).getIntValue());
				colors[1]= new Color(cview.getViewAttribute(75).getIntValue());
				colors[2]= new Color(cview.getViewAttribute(76).getIntValue());
				colors[3]= new Color(cview.getViewAttribute(77).getIntValue());
				
				Point2D[] points = new Point2D[4];
				// Only the x coordinate of each pseudo point is stored, so y is rebuilt as 0.
				points[0]=new Point2D.Double(cview.getViewAttribute(70).getDoubleValue(),0);
				points[1]=new Point2D.Double(cview.getViewAttribute(71).getDoubleValue(),0);
				points[2]=new Point2D.Double(cview.getViewAttribute(72).getDoubleValue(),0);
				points[3]=new Point2D.Double(cview.getViewAttribute(73).getDoubleValue(),0);
				// The same colours and points go to the renderer's pseudo colouring and are stored
				// on the controller's CImage.
				m_RendererPanel.updatePseudoColors(0, points, colors);
				
				m_ImageController.getCImage().setPseudoColors(colors);
				m_ImageController.getCImage().setPseudoPoints(points);				
			}
			
			// update rendering component
			if (m_RendererPanel != null)
			{
				// The controls are refreshed from the controller before the multi-threshold block
				// below runs, so that block's values do not reach the sliders here.
				updateRendSliderValues();
				updateRendValues();
				m_RendererPanel.updateViewOperations();
			}
			
			// multi threshold data (63..69, 78), only used in multi threshold mode
			viewAttr = cview.getViewAttribute(63);
			// Example: with mode 6 and attribute 63 present, thresholds 63..65 and opacities
			// 66..68 are applied. Any nonzero 69 links the opacities, and a missing 78 gives
			// shading strength 1.
			if(viewAttr!=null && val==6 )
			{
				double thres1=viewAttr.getDoubleValue();
				viewAttr = cview.getViewAttribute(64);
				double thres2=viewAttr.getDoubleValue();
				viewAttr = cview.getViewAttribute(65);
				double thres3=viewAttr.getDoubleValue();
				viewAttr = cview.getViewAttribute(66);
				double op1=viewAttr.getDoubleValue();
				viewAttr = cview.getViewAttribute(67);
				double op2=viewAttr.getDoubleValue();
				viewAttr = cview.getViewAttribute(68);
				double op3=viewAttr.getDoubleValue();
				viewAttr = cview.getViewAttribute(69);
				boolean linkOpac=viewAttr.getDoubleValue()==0?false:true;
				viewAttr = cview.getViewAttribute(78);
				double shade = viewAttr != null ? viewAttr.getDoubleValue() : 1;
				m_ImageController.setRendMultiThreshold((int)thres1, (int)thres2, (int)thres3, op1, op2, op3,linkOpac, shade);
				// The renderer receives opacities computed by LevelsDlg.calcOpacities from the
				// same thresholds and opacities. The last argument false is the isAdjusting flag
				// that setRendMultiThreshold passes through.
				m_RendererPanel.setMultiThreshold((int)thres1, (int)thres2, (int)thres3, op1, op2, op3, LevelsDlg.calcOpacities(thres1, thres2, thres3, op1, op2, op3, linkOpac, null), shade,false);
			}
			
		}
	}
	
	
	/**
	 * Appends one ViewAttrib per setting to attributes, tagged with viewId and getUIKey(). Ids
	 * 11–21 and 27 are always written. Multi-threshold ids 63..69 and 78 are written only in mode
	 * 6. Pseudo colour ids 70..77 are written only when the ray tracing panel has current pseudo
	 * points.
	 */
	public void getRendViewAttributes(int viewId, LinkedList<ViewAttrib> attributes)
	{
		ViewAttrib	viewAttr = createViewAttrib(viewId, 13, getUIKey(), m_ImageController.getRendBrightness());
		attributes.add(viewAttr);
		
		viewAttr = createViewAttrib(viewId, 14, getUIKey(), m_ImageController.getRendContrast());
		attributes.add(viewAttr);
		
		viewAttr = createViewAttrib(viewId, 12, getUIKey(), m_ImageController.getRendThreshold(0));
		attributes.add(viewAttr);
		
		viewAttr = createViewAttrib(viewId, 11, getUIKey(), m_ImageController.getRendTransparency(0));
		attributes.add(viewAttr);

		// The mode is kept in a local because it also decides whether the multi-threshold block
		// below runs.
		int mode = m_ImageController.getRendMode();
		viewAttr = createViewAttrib(viewId, 27, getUIKey(), mode);
		attributes.add(viewAttr);
	
		viewAttr = createViewAttrib(viewId, 15, getUIKey(), m_ImageController.getRendRotation());
		attributes.add(viewAttr);
		
		viewAttr = createViewAttrib(viewId, 16, getUIKey(), m_ImageController.getRendTilt());
		attributes.add(viewAttr);
		
		viewAttr = createViewAttrib(viewId, 17, getUIKey(), m_ImageController.getRendScale());
		attributes.add(viewAttr);
		
		double rendCut = m_ImageController.getRendCut();
		viewAttr = createViewAttrib(viewId, 18, getUIKey(), rendCut);	
		attributes.add(viewAttr);	
		
		Vector3d translation = m_ImageController.getRendTranslation();
		
		viewAttr = createViewAttrib(viewId, 19, getUIKey(), translation.x);
		attributes.add(viewAttr);
		
		viewAttr = createViewAttrib(viewId, 20, getUIKey(), translation.y);
		attributes.add(viewAttr);
		
		viewAttr = createViewAttrib(viewId, 21, getUIKey(), translation.z);
		attributes.add(viewAttr);
		
		// multi threshold mode
		if(mode==6)
		{
			// The returned array is read by position: 0..2 thresholds, 3..5 opacities, 6 link
			// flag, 7 shading. These go to ids 63..69 and 78, the order setRendViewAttributes
			// reads them back in.
			double[] values=m_ImageController.getRendMultiThreshold(null);
			viewAttr = createViewAttrib(viewId, 63, getUIKey(), values[0]);
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 64, getUIKey(), values[1]);
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 65, getUIKey(), values[2]);
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 66, getUIKey(), values[3]);
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 67, getUIKey(), values[4]);
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 68, getUIKey(), values[5]);
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 69, getUIKey(), values[6]);
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 78, getUIKey(), values[7]);
			attributes.add(viewAttr);
		}

		// pseudo color
		Point2D[] points=m_RendererPanel.m_RayTracingPanel.m_CurrentPseudoPoints;
		if(points!=null){
			// Only each point's x is saved, matching the read side, which sets y to 0.
			viewAttr = createViewAttrib(viewId, 70, getUIKey(), points[0].getX() );
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 71, getUIKey(), points[1].getX());
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 72, getUIKey(), points[2].getX());
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 73, getUIKey(), points[3].getX());
			attributes.add(viewAttr);

			Color[]colors=m_RendererPanel.m_RayTracingPanel.m_CurrentPseudoColors;
			// Colours are saved as packed RGB ints from getRGB, which new Color(int) reads back on
			// load.
			viewAttr = createViewAttrib(viewId, 74, getUIKey(), colors[0].getRGB());
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 75, getUIKey(), colors[1].getRGB());
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 76, getUIKey(), colors[2].getRGB());
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 77, getUIKey(), colors[3].getRGB());
			attributes.add(viewAttr);

		}
	}	
	
	
	/**
	 * Sends val to the target picked in the settings combo. Returns without action when the
	 * renderer panel or the combo is null.
	 */
	protected void setRendTransparency(int val)
	{
		if(m_RendererPanel==null ||m_RendSettingsSelectionCombo==null)
			return;
		double dval = 0.0;
		String item = (String) m_RendSettingsSelectionCombo.getSelectedItem();
		
		// Hard tissue maps 0..9 to 0.0..0.9, so 6 gives 0.6. Any value of 10 or more is capped at
		// 0.95.
		if (item.equals(REND_HARD_TISSUE))
		{
			m_ImageController.setRendTransparency(0, val);
			if (val >= 10)
			{
				m_RendererPanel.setTransparency(0.95, false); 
			}
			else
			{
				dval = val/10.0;
				m_RendererPanel.setTransparency(dval, false); 
			}
			m_RendererPanel.update();
		}
		else if (item.equals(REND_SOFT_TISSUE))
		{
			// Soft tissue divides by 100, so 6 gives 0.06. When the soft tissue button is not
			// selected, nothing is changed.
			if (m_RendSoftTissueButton.isSelected())
			{
				m_ImageController.getSoftTissueOverlay(0).setTransparency(val/100.0);
				if (m_RendererPanel != null)
					m_RendererPanel.updateSoftTissueOverlay(m_ImageController.getSoftTissueOverlay(0), true);
			}
		}else
		{
			SliceViewOptions opts = null;
			// Any other combo entry is a panorama. The key is the panoramic of this module's UI
			// key, and 52 is the transparency operation code.
			String key=Constant3D.getPanoramicOfThisModule(getUIKey());
			// 52 = adjust transparency
			if (item.equals("All Panoramics"))
				m_Controller.adjustPanoramaRend(key, 52, val, getVisiblePanelPositions(key));				
			else
				adjustRendOfSelectedPanorama(item, 52, val );
		}
	}
	
	/**
	 * Same routing as setRendTransparency, except the soft tissue entry is ignored and 48 is the
	 * operation code.
	 */
	protected void setRendBrightness(int val)
	{
		if(m_RendererPanel==null ||m_RendSettingsSelectionCombo==null)
			return;
		
		String item = (String) m_RendSettingsSelectionCombo.getSelectedItem();
		
		if (item.equals(REND_HARD_TISSUE))
		{
			// The controller value is set before the lookup table is fetched, so
			// getRendLookupTable reflects the new brightness.
			m_ImageController.setRendBrightness(val);
			m_RendererPanel.setRendBrightness(val);
			m_RendererPanel.setLookupTable(m_ImageController.getRendLookupTable());
			m_RendererPanel.update();
		}else if (!item.equals(REND_SOFT_TISSUE))
		{
			SliceViewOptions opts = null;
			String key=Constant3D.getPanoramicOfThisModule(getUIKey());
			// 48 = adjust brightness
			if (item.equals("All Panoramics"))
				m_Controller.adjustPanoramaRend(key, 48, val, getVisiblePanelPositions(key));				
			else
				adjustRendOfSelectedPanorama(item, 48, val );
		}
		
	}
	
	/**
	 * Gamma only applies when hard tissue is selected; every other combo entry is ignored.
	 */
	protected void setRendGamma(double val)
	{
		if(m_RendererPanel==null ||m_RendSettingsSelectionCombo==null)
			return;
		
		String item = (String) m_RendSettingsSelectionCombo.getSelectedItem();
		
		if (item.equals(REND_HARD_TISSUE))
		{
			// Here the lookup table is pushed before the renderer's gamma, the reverse of the
			// brightness and contrast order.
			m_ImageController.setRendGamma(val);
			m_RendererPanel.setLookupTable(m_ImageController.getRendLookupTable());
			m_RendererPanel.setRendGamma(val);
			m_RendererPanel.update();
		}
	}
	
	/**
	 * Same routing as setRendBrightness, with 49 as the operation code for panoramas.
	 */
	protected void setRendContrast(int val)
	{
		if(m_RendererPanel==null ||m_RendSettingsSelectionCombo==null)
			return;
		
		String item = (String) m_RendSettingsSelectionCombo.getSelectedItem();
		
		if (item.equals(REND_HARD_TISSUE))
		{
			// The controller is updated first so the lookup table fetched next reflects the new
			// contrast.
			m_ImageController.setRendContrast(val);
			m_RendererPanel.setRendContrast(val);
			m_RendererPanel.setLookupTable(m_ImageController.getRendLookupTable());
			m_RendererPanel.update();
		}else if (!item.equals(REND_SOFT_TISSUE))
		{
			SliceViewOptions opts = null;
			String key=Constant3D.getPanoramicOfThisModule(getUIKey());
			// 49 = adjust contrast
			if (item.equals("All Panoramics"))
				m_Controller.adjustPanoramaRend(key, 49, val, getVisiblePanelPositions(key));				
			else
				adjustRendOfSelectedPanorama(item, 49, val );
		}
	}
	

	
	/**
	 * The listener is removed around setValue because a Swing slider notifies its change listeners
	 * when its value is set. Without this, a value set from code would feed back into the settings
	 * setters.
	 */
	public void updateRendThresholdSlider(int thress)
	{			
		m_RendThresholdSlider.removeChangeListener(m_RendThresholdSliderChangeListener);
		m_RendThresholdSlider.setValue(thress);
		m_RendThresholdSlider.addChangeListener(m_RendThresholdSliderChangeListener);
		m_RendThresholdLabel.setText(Integer.toString(thress));
	}
	
	/**
	 * Despite the parameter names, setRendMultiThreshold passes the three opacities here, in the
	 * slider range 0..100. Each label is set while the listeners are detached.
	 */
	public void updateRendMultiOpacitySliders(int thres1,int thres2, int thres3)
	{
		m_RendMultiOpacitySlider1.removeChangeListener(m_RendMultiOpacitySliderChangeListener);
		m_RendMultiOpacitySlider2.removeChangeListener(m_RendMultiOpacitySliderChangeListener);
		m_RendMultiOpacitySlider3.removeChangeListener(m_RendMultiOpacitySliderChangeListener);

		m_RendMultiOpacitySlider1.setValue(thres1);
		m_RendMultiOpacityLabel1.setText(Integer.toString(thres1));
		
		m_RendMultiOpacitySlider2.setValue(thres2);
		m_RendMultiOpacityLabel2.setText(Integer.toString(thres2));
		
		m_RendMultiOpacitySlider3.setValue(thres3);
		m_RendMultiOpacityLabel3.setText(Integer.toString(thres3));
		
		m_RendMultiOpacitySlider1.addChangeListener(m_RendMultiOpacitySliderChangeListener);
		m_RendMultiOpacitySlider2.addChangeListener(m_RendMultiOpacitySliderChangeListener);
		m_RendMultiOpacitySlider3.addChangeListener(m_RendMultiOpacitySliderChangeListener);
	}
	
	/**
	 * Bounds are set before the value, so the slider checks trans against the new range rather
	 * than the old one.
	 */
	public void updateRendTransparencySlider(int trans, int min, int max)
	{		
		m_RendTransparencySlider.removeChangeListener(m_RendTransparencySliderChangeListener);
		m_RendTransparencySlider.setMaximum(max);
		m_RendTransparencySlider.setMinimum(min);
		m_RendTransparencySlider.setValue(trans);
		m_RendTransparencySlider.addChangeListener(m_RendTransparencySliderChangeListener);
		m_TransparencyLabel.setText(Integer.toString(trans));
	}

	public void updateRendBrightnessSlider(int level)
	{
		m_RendBrightnessSlider.removeChangeListener(m_RendBrightnessSliderChangeListener);
		// The slider holds level/16 and the label shows the value inverted against 16 times the
		// maximum. Example: level 1600 puts the slider at 100, and with maximum 255 the label
		// reads 4080 − 1600 = 2480.
		m_RendBrightnessSlider.setValue(level / 16);
		m_RendBrightnessSlider.addChangeListener(m_RendBrightnessSliderChangeListener);
		m_RendBrightnessLabel.setText(Integer.toString(16*m_RendBrightnessSlider.getMaximum() - level));
	}


	/**
	 * Same mapping as brightness: window 800 puts the slider at 50, and the label reads 4080 − 800
	 * = 3280.
	 */
	public void updateRendContrastSlider(int window)
	{		
		m_RendContrastSlider.removeChangeListener(m_RendContrastSliderChangeListener);
		m_RendContrastSlider.setValue(window / 16);
		m_RendContrastSlider.addChangeListener(m_RendContrastSliderChangeListener);
		m_RendContrastLabel.setText(Integer.toString(16*m_RendContrastSlider.getMaximum() - window));
	}
	

	/**
	 * Sets the toggle buttons from the renderer's current display flags. The soft tissue buttons
	 * follow overlay 0 of the image controller, and without that overlay both are cleared.
	 */
	protected void updateRendButtonStates()
	{
		if (m_RendererPanel != null)
		{
			m_PseudoButton.setSelected(m_RendererPanel.getShowPseudo());
			m_RendAnnoOverlayButton.setSelected(m_RendererPanel.getShowAnnotationOverlays());
			m_RendXRayOverlayButton.setSelected(m_RendererPanel.getShowXRayOverlay());
			m_ShowVBoxButton.setSelected(m_RendererPanel.getShowVBox());
			m_PerspectiveButton.setSelected(m_RendererPanel.getShowPerspective());
			
			if (m_ImageController.getSoftTissueOverlay(0) != null)
			{
				// The soft tissue button is on whenever the overlay is enabled (nonzero). Outline
				// is on only when the overlay is enabled and of type 3.
				m_RendSoftTissueButton.setSelected(m_ImageController.getSoftTissueOverlay(0).getEnabled() != 0);
				boolean outlineButtonState = false;
				// overlay type 3 = outline
				if (m_ImageController.getSoftTissueOverlay(0).getEnabled() != 0 && m_ImageController.getSoftTissueOverlay(0).getType() == 3)
					outlineButtonState = true;
	
				m_RendOutlineButton.setSelected(outlineButtonState);
			}
			else
			{
				m_RendSoftTissueButton.setSelected(false);
				m_RendOutlineButton.setSelected(false);
			}
		}
	}
	
	
	/**
	 * call from outside to update rendering combobox.
	 * this in turn calls onRendSettingsComboAction()
	 * @param index index of the combobox entry to select
	 */
	public void setRendSettingsComboIndex(int index)
	{
		// Does nothing when the combo is null or disabled, or when the index is not below the item
		// count.
		if(m_RendSettingsSelectionCombo!=null)
			if(m_RendSettingsSelectionCombo.isEnabled())			
				if(index<m_RendSettingsSelectionCombo.getItemCount())
				{
					// The combo action handler is called directly after the selection changes.
					m_RendSettingsSelectionCombo.setSelectedIndex(index);
					onRendSettingsComboAction();
				}
		
	}
	

	
	/**
	 * simple private class for a rendering settings combobox entry, storing its text and type
	 *
	 */
	private final class RendSettingsComboBoxModel
	{
		/**
		 * Type codes 1..3 mark the kind of entry: hard tissue, soft tissue or rendered panorama.
		 */
		public static final int REND_TYPE_HARD_TISSUE = 1;
		public static final int REND_TYPE_SOFT_TISSUE = 2;
		public static final int REND_TYPE_REND_PANORAMA = 3;
		
		private String m_title;
		private int m_type;
		
		
		public RendSettingsComboBoxModel(String title, int type)
		{
			m_title = title;
			m_type = type;
		}

		@Override
		public String toString()
		{
			// The combo shows an entry by its toString, so it shows the title.
			return m_title;
		}
	}
	
}
