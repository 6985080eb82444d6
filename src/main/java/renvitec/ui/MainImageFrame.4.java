/*
 * Builds an image frame's annotation toolbar. createAnnotationButtonsSmileDesign makes toggle
 * buttons through the inherited addToggleButton and sorts them into the measurement, drawing and
 * implant button lists. The SMILEDESIGN flag is read only during that build and decides which
 * buttons exist and how the lists end up. Clicks reach inherited mode handlers such as onDrawMode,
 * often through ButtonAction, which carries an annotation type number. Two buttons also get a
 * long-press or corner-press popup that turns the button into another tool by changing its icons,
 * tooltip and ButtonAction type, so later plain clicks reuse the chosen tool.
 */
package renvitec.ui;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import belsatec.implant.ActionStateChangeListener;
import belsatec.implant.ImplantActionController;
import belsatec.res.img.ResImg;
import belsatec.ui.MultiImageFrame;
import belsatec.ui.RomexisToolBar;
import ralradex.tools.RxLogWriter;

public class MainImageFrame extends MultiImageFrame  implements ActionStateChangeListener {

	
	/**
	 * Toggle for annotation visibility. It is built as a non-mode button and starts selected.
	 * Under SMILEDESIGN it is still created but taken out of m_DrawingButtons.
	 */
	private AbstractButton m_ButtonShowAnnotations;
	/**
	 * Created only when SMILEDESIGN is false, so it stays null in the SmileDesign set; when
	 * created it starts selected, like the annotations toggle.
	 */
	private AbstractButton m_ButtonShowMeasurements;
	
	/**
	 * Public so other code can reach the select tool; it is null until
	 * createAnnotationButtonsSmileDesign has run.
	 */
	public AbstractButton m_SelectAnnotationButton;
	private AbstractButton  m_DeleteAnnotationButton;
	
	/**
	 * Filled in creation order while the buttons are built; under SMILEDESIGN its contents are
	 * moved into m_DrawingButtons and it is left empty.
	 */
	public LinkedList<AbstractButton> m_MeasurementButtons = new LinkedList<AbstractButton>();
	public LinkedList<AbstractButton> m_DrawingButtons = new LinkedList<AbstractButton>();
	/**
	 * Receives the implant library and implant properties toggles, and stays empty unless feature
	 * 126 or 104 is licensed.
	 */
	public LinkedList<AbstractButton> m_ImplantButtons = new LinkedList<AbstractButton>();
	
    /**
     * Set to false by each of the line, arrow, rectangle and ellipse popup choices; nothing in
     * this class sets it to true.
     */
    private boolean m_PolyLine = false;
    /**
     * True only after the polyline entry of the length popup is chosen; the plain length and angle
     * entries set it back to false.
     */
    private boolean m_PolyMeasure = false;
    
    /**
     * Both implant dialog actions dereference this at click time, so it must be assigned before
     * either button is clicked; it is not assigned in this class.
     */
    private ImplantActionController m_ImplantActionControl;
	private JToggleButton m_ImplantDlgButton;
	private JToggleButton m_ImplantPropDlgButton;
	/**
	 * Read only while the buttons are built, so it must be set before
	 * createAnnotationButtonsSmileDesign runs; changing it later does not rebuild or regroup the
	 * toolbar.
	 */
	public boolean SMILEDESIGN = false;
	/**
	 * Created in both modes but kept in a group only under SMILEDESIGN, where it leads
	 * m_DrawingButtons.
	 */
	private JToggleButton m_GenericImplantButton;
	
	/* Action Buttons */
	final class ButtonAction extends AbstractAction
	{
		
		/**
		 * The 31 default never survives, because the only constructor overwrites it; setType can
		 * change the value later so one button can switch tools.
		 */
		public int AnnotationType = 31;
		
		public ButtonAction(int annotationType)
		{
			AnnotationType = annotationType;	
		}
		
		/**
		 * Called from the popup choices so that the button's next plain click sends the new type
		 * to onDrawMode.
		 */
		public void setType(int annotationType)
		{
			AnnotationType = annotationType;
		}
	  
		/**
		 * Every click forwards the current type. For the length button, a plain click therefore
		 * goes to onDrawMode with 20 or 21, not to onMeasureLengthMode or onMeasureAngleMode;
		 * those are reached only through the popup entries.
		 */
		public void actionPerformed(ActionEvent e)
		{
			onDrawMode(e,AnnotationType);
		}
	}
	
	/**
	 * Creates Modality Specific Buttons- The SmileDesign Button Set has fewer buttons than other sets 
	 */
	private void createAnnotationButtonsSmileDesign() {
		{
			/* Measurements */
			Action action = null;
			// Stays true for every tool button; it is switched to false further down only for the
			// visibility toggles and the implant dialog buttons.
			boolean isModeButton = true;
			
			
			// Calibration is left out of the SmileDesign set, so m_CalibrationButton is not
			// assigned here in that mode.
			if (!SMILEDESIGN)
			{
				/* Calibration */
				action = new AbstractAction() 
		    	{
		    		public void actionPerformed(ActionEvent e) { onCalibrationMode(e); }
		    	};
		
		    	m_CalibrationButton = addToggleButton(action,ResImg.loadIcon("i_measure_calib.png",false), ResImg.loadIcon("i_measure_calib_s.png",false), null,
		    	    		ResImg.TIP_MEASURE_CALIB, m_MeasurementButtons,isModeButton,"ResImg.TIP_MEASURE_CALIB");
		    	
			}
			
			//Generic Implant
			action = new AbstractAction()
	    	{
				public void actionPerformed(ActionEvent e)  { onDrawMode(e, 65); }
			};
			
			// Its action sends type 65 straight to onDrawMode instead of going through
			// ButtonAction, so its type cannot be switched by setType.
			m_GenericImplantButton = addToggleButton(action,ResImg.loadIcon("i_implant_32.png",false),ResImg.loadIcon("i_implant_32_s.png",false), null,
					ResImg.L_IMPLANT, m_MeasurementButtons, isModeButton,"ResImg.L_IMPLANT");
			
			m_MeasurementButtons.remove(m_GenericImplantButton);//Removed from list to add later at 0 index
			
			/*ANGLE AND LINE LENGTH ACTION*/
				
			action = new AbstractAction()
			{
				public void actionPerformed(ActionEvent e)  { onMeasureLengthMode(e); }
			};		
			// Built with a ButtonAction of type 20 so that the popup entries can later retarget
			// the same button to polyline or angle.
			final AbstractButton measLengthbutton = addToggleButton(new ButtonAction(20),ResImg.loadIcon("i_length_32.png",false), ResImg.loadIcon("i_length_32_s.png",false), null,ResImg.TIP_MEASURE_LENGTH, m_MeasurementButtons, isModeButton,"ResImg.TIP_MEASURE_LENGTH");
			 
			// Tells a normal click from a request for the tool menu. The press time is kept in
			// down and compared against the release time.
			MouseListener ml1 = new MouseAdapter() 
			{
		          long down; // time in milliseconds
		          
		            public void mousePressed(MouseEvent me) 
				     {
		            	// save the time when the mouse went down
		            	down = me.getWhen(); 
			            // On platforms that report the popup trigger on press rather than release,
			            // the menu opens right away instead of waiting for the button to be let
			            // go.
			            if (me.isPopupTrigger()) 
			            {
			            	mouseReleased(me);
			            }
				     }
				     public void mouseReleased(MouseEvent me) 
				     {
				    	 
				        // The menu opens on a popup trigger, on a hold longer than 500 ms, or when
				        // the release point is beyond 25 pixels on both axes. For example, a press
				        // at 1000 ms released at 1600 ms gives 600 > 500 and qualifies. A quick
				        // release at x 30, y 28 also qualifies, while x 30, y 10 does not.
				        if (me.isPopupTrigger() || ((me.getWhen() - down) > 500) 
				        		|| ((me.getX() > 25) && (me.getY() > 25))) //Long press or corner press
				        {
				        	// A fresh menu is built on every qualifying release, and each entry's
				        	// listener captures the same final measLengthbutton.
				        	JPopupMenu pop = new JPopupMenu();
				        	
			                JMenuItem it1 = new JMenuItem(ResImg.TIP_MEASURE_LENGTH,RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_length_32.png",false)));
			                it1.addActionListener(new ActionListener() 
			                {
			                    public void actionPerformed(final ActionEvent ae2) 
			                    {
			                    	// The button change is queued on the event thread, so it runs
			                    	// after the menu item's own action event has been fully
			                    	// handled.
			                    	SwingUtilities.invokeLater(new Runnable() 
			                    	{
			                    		public void run() 
			                    		{
				                    		// Selecting, reskinning and retyping the one button
				                    		// makes it stand for the chosen tool until another
				                    		// entry is picked.
				                    		measLengthbutton.setSelected(true);
				                    		measLengthbutton.setIcon(ResImg.loadIcon("i_length_32.png",false));
				                    		measLengthbutton.setSelectedIcon(ResImg.loadIcon("i_length_32_s.png",false));
				                            measLengthbutton.setToolTipText(ResImg.TIP_MEASURE_LENGTH);
				                            m_PolyMeasure = false;
				                            ((ButtonAction)(measLengthbutton.getAction())).setType(20);
				                            // The synthetic event names the button as its source,
				                            // not the menu item, and carries the menu event's id
				                            // and the button's action command.
				                            onMeasureLengthMode(new ActionEvent(measLengthbutton, ae2.getID(), measLengthbutton.getActionCommand()));
			                    		}
			                    	});
			                    }
			                });
			                
			                JMenuItem it2 = new JMenuItem(ResImg.TIP_MEASURE_LENGTH_POLYLINE,RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_measure_length_polyline_nc.png",false)));
			                it2.addActionListener(new ActionListener() 
			                {
			                    public void actionPerformed(final ActionEvent ae2) 
			                    {
			                    	SwingUtilities.invokeLater(new Runnable() 
			                    	{
			                    		public void run() 
			                    		{
				                    		measLengthbutton.setSelected(true);
				                    		measLengthbutton.setIcon(ResImg.loadIcon("i_measure_length_polyline_nc.png",false));
				                    		measLengthbutton.setSelectedIcon(ResImg.loadIcon("i_measure_length_polyline_nc_s.png",false));
				                            measLengthbutton.setToolTipText(ResImg.TIP_MEASURE_LENGTH_POLYLINE);
				                            ((ButtonAction)(measLengthbutton.getAction())).setType(20);
				                            // The type stays 20, as for plain length, so this flag
				                            // is the only thing that tells polyline mode apart
				                            // from plain length.
				                            m_PolyMeasure = true;
				                            onMeasureLengthMode(new ActionEvent(measLengthbutton, ae2.getID(), measLengthbutton.getActionCommand()));
			                    		}
			                    	});
			                    }
			                });
			                
			                JMenuItem it3 = new JMenuItem(ResImg.TIP_MEASURE_ANGLE,RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_angle_32.png",false)));
			                it3.addActionListener(new ActionListener() 
			                {
			                    public void actionPerformed(final ActionEvent ae2) 
			                    {
			                    	SwingUtilities.invokeLater(new Runnable() 
			                    	{
			                    		public void run() 
			                    		{
				                    		measLengthbutton.setSelected(true);
				                    		measLengthbutton.setIcon(ResImg.loadIcon("i_angle_32.png",false));
				                    		measLengthbutton.setSelectedIcon(ResImg.loadIcon("i_angle_32_s.png",false));
				                            measLengthbutton.setToolTipText(ResImg.TIP_MEASURE_ANGLE);
				                            ((ButtonAction)(measLengthbutton.getAction())).setType(21);
				                            m_PolyMeasure = false;	
				                            // Angle mode is entered directly here, while the
				                            // button's type becomes 21 so that later plain clicks
				                            // pass 21 to onDrawMode.
				                            onMeasureAngleMode(new ActionEvent(measLengthbutton, ae2.getID(), measLengthbutton.getActionCommand()));
			                    		}
			                    	});
			                    }
			                });
			                
			                pop.add(it1);
			                pop.add(it2);
			                pop.add(it3);
			                
			                // Shown at 25,25 inside the pressed button, the same point used above
			                // as the corner threshold.
			                pop.show((Component) me.getSource(), 25, 25);
				        }
				     }
			};
			
			// Stored as a client property instead of being added with addMouseListener, so it acts
			// only where code reads the Romexis.cornerMenu property from the button.
			measLengthbutton.putClientProperty("Romexis.cornerMenu", ml1);
			
			
			// The profile and histogram tools exist only outside SmileDesign; both join
			// m_MeasurementButtons as mode buttons.
			if (!SMILEDESIGN)
			{
	    		action = new AbstractAction()
				{
					public void actionPerformed(ActionEvent e)  { onMeasureProfileMode(e); }
				};
				
			    AbstractButton button = addToggleButton(action,ResImg.loadIcon("i_measure_profile.png",false), ResImg.loadIcon("i_measure_profile_s.png",false),
			    		ResImg.loadIcon("i_measure_profile_h.png",false), ResImg.TIP_MEASURE_PROFILE, m_MeasurementButtons,isModeButton,"ResImg.TIP_MEASURE_PROFILE");
			    action = new AbstractAction()
				{
					public void actionPerformed(ActionEvent e)  { onShowHistogramMode(e); }
				};
	
			    button = addToggleButton(action,ResImg.loadIcon("i_measure_histogram.png",false), ResImg.loadIcon("i_measure_histogram_s.png",false),
			    			ResImg.loadIcon("i_measure_histogram_h.png",false), ResImg.TIP_MEASURE_HISTOGRAM, m_MeasurementButtons,isModeButton,ResImg.TIP_MEASURE_HISTOGRAM);
		    			
			}
			
			/* Drawing Tools */
	    
	    
		    addToggleButton(new ButtonAction(31), ResImg.loadIcon("i_draw_horiz_line.png",false), ResImg.loadIcon("i_draw_horiz_line_s.png",false), null,
		    		ResImg.TIP_DRAW_HORIZ_LINE, m_DrawingButtons, isModeButton,"ResImg.TIP_DRAW_HORIZ_LINE");
		    
		    // Each of these drawing tools sends its fixed ButtonAction type, here 31, 41 and 5, to
		    // onDrawMode on every click.
		    addToggleButton(new ButtonAction(41), ResImg.loadIcon("i_draw_vert_line.png",false), ResImg.loadIcon("i_draw_vert_line_s.png",false), null,
		    		ResImg.TIP_DRAW_VERT_LINE, m_DrawingButtons,isModeButton,"ResImg.TIP_DRAW_VERT_LINE");  
		    
		    addToggleButton(new ButtonAction(5), ResImg.loadIcon("i_draw_spline.png",false), ResImg.loadIcon("i_draw_spline_s.png",false), null,
		    		ResImg.TIP_DRAW_SPLINE, m_DrawingButtons,isModeButton,"ResImg.TIP_DRAW_SPLINE");
		    		    
		    // Starts as the arrow tool with type 2; its corner menu can switch it to type 1, 8 or
		    // 6, each with matching icons and tooltip.
		    final AbstractButton drawFiguresBtn = addToggleButton(new ButtonAction(2),ResImg.loadIcon("i_draw_arrow.png",false), ResImg.loadIcon("i_draw_arrow_s.png",false), null,
		    		ResImg.TIP_DRAW_ARROW, m_DrawingButtons, isModeButton,"ResImg.TIP_DRAW_ARROW");
		    
		    // Uses the same press-timing and corner rules as the length button's listener, and
		    // also writes a debug log line whenever the menu opens.
		    MouseListener ml2 = new MouseAdapter() 
			{
		          long down; // time in milliseconds
		          
		          public void mousePressed(MouseEvent me) 
				     {
		            	    // save the time when the mouse went down
				        	down = me.getWhen(); 
				            if (me.isPopupTrigger()) {
				                mouseReleased(me);
				            }
				     }
				     public void mouseReleased(MouseEvent me) 
				     {
				    	 
				        if (me.isPopupTrigger() || ((me.getWhen() - down) > 500) 
				        		|| ((me.getX() > 25) && (me.getY() > 25))) //Long press or corner press
				        {
				            RxLogWriter.LOG.debug("Line Draw Button Long/Corner Press");
				        	JPopupMenu pop = new JPopupMenu();
				        	
			                JMenuItem it0 = new JMenuItem(ResImg.TIP_DRAW_LINE,RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_draw_line.png")));
			                it0.addActionListener(new ActionListener() 
			                {
			                    public void actionPerformed(final ActionEvent ae2) 
			                    {
			                    	SwingUtilities.invokeLater(new Runnable() 
			                    	{
			                    		public void run() 
			                    		{
				                    		drawFiguresBtn.setSelected(true);
				                    		drawFiguresBtn.setIcon(ResImg.loadIcon("i_draw_line.png"));
				                    		// Unlike the length menu, these entries also replace
				                    		// the rollover and pressed icons, so hovering and
				                    		// pressing show the chosen shape rather than the
				                    		// previous one.
				                    		drawFiguresBtn.setRolloverIcon(ResImg.loadIcon("i_draw_line_h.png"));
				                    		drawFiguresBtn.setPressedIcon(ResImg.loadIcon("i_draw_line_h.png"));
				                    		drawFiguresBtn.setSelectedIcon(ResImg.loadIcon("i_draw_line_s.png"));
				                            drawFiguresBtn.setToolTipText(ResImg.TIP_DRAW_LINE);
				                            m_PolyLine = false;
				                            ((ButtonAction)(drawFiguresBtn.getAction())).setType(1);
				                            // The same number is stored on the action and passed
				                            // directly, so this immediate call and later plain
				                            // clicks use matching types.
				                            onDrawMode(new ActionEvent(drawFiguresBtn, ae2.getID(), drawFiguresBtn.getActionCommand()),1);
			                    		}
			                    	});
			                    }
			                });
			                
			                JMenuItem it1 = new JMenuItem(ResImg.TIP_DRAW_ARROW,RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_draw_arrow.png")));
			                it1.addActionListener(new ActionListener() 
			                {
			                    public void actionPerformed(final ActionEvent ae2) 
			                    {
			                    	SwingUtilities.invokeLater(new Runnable() 
			                    	{
			                    		public void run() 
			                    		{
				                    		drawFiguresBtn.setSelected(true);
				                    		drawFiguresBtn.setIcon(ResImg.loadIcon("i_draw_arrow.png"));
				                    		drawFiguresBtn.setRolloverIcon(ResImg.loadIcon("i_draw_arrow_h.png"));
				                    		drawFiguresBtn.setPressedIcon(ResImg.loadIcon("i_draw_arrow_h.png"));
				                    		drawFiguresBtn.setSelectedIcon(ResImg.loadIcon("i_draw_arrow_s.png"));
				                            drawFiguresBtn.setToolTipText(ResImg.TIP_DRAW_ARROW);
				                            m_PolyLine = false;
				                            ((ButtonAction)(drawFiguresBtn.getAction())).setType(2);
				                            onDrawMode(new ActionEvent(drawFiguresBtn, ae2.getID(), drawFiguresBtn.getActionCommand()),2);
			                    		}
			                    	});
			                    }
			                });

			                JMenuItem it2 = new JMenuItem(ResImg.TIP_DRAW_RECT,RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_draw_rectangle.png",false)));
			                it2.addActionListener(new ActionListener() 
			                {
			                    public void actionPerformed(final ActionEvent ae2) 
			                    {
			                    	SwingUtilities.invokeLater(new Runnable() 
			                    	{
			                    		public void run() 
			                    		{
				                    		drawFiguresBtn.setSelected(true);
				                    		drawFiguresBtn.setIcon(ResImg.loadIcon("i_draw_rectangle.png",false));
				                    		drawFiguresBtn.setRolloverIcon(ResImg.loadIcon("i_draw_rectangle_h.png",false));
				                    		drawFiguresBtn.setPressedIcon(ResImg.loadIcon("i_draw_rectangle_h.png",false));
				                    		drawFiguresBtn.setSelectedIcon(ResImg.loadIcon("i_draw_rectangle_s.png",false));
				                            drawFiguresBtn.setToolTipText(ResImg.TIP_DRAW_RECT);
				                            // Every shape choice clears m_PolyLine, so after any
				                            // of them the flag is false.
				                            m_PolyLine = false;
				                            ((ButtonAction)(drawFiguresBtn.getAction())).setType(8);
				                            onDrawMode(new ActionEvent(drawFiguresBtn, ae2.getID(), drawFiguresBtn.getActionCommand()),8);
			                    		}
			                    	});
			                    }
			                });
			                
			                JMenuItem it3 = new JMenuItem(ResImg.TIP_DRAW_ELLIPSE,RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_draw_ellipse.png",false)));
			                it3.addActionListener(new ActionListener() 
			                {
			                    public void actionPerformed(final ActionEvent ae2) 
			                    {
			                    	SwingUtilities.invokeLater(new Runnable() 
			                    	{
			                    		public void run() 
			                    		{
				                    		drawFiguresBtn.setSelected(true);
				                    		drawFiguresBtn.setIcon(ResImg.loadIcon("i_draw_ellipse.png"));
				                    		drawFiguresBtn.setRolloverIcon(ResImg.loadIcon("i_draw_ellipse_h.png"));
				                    		drawFiguresBtn.setPressedIcon(ResImg.loadIcon("i_draw_ellipse_h.png"));
				                    		drawFiguresBtn.setSelectedIcon(ResImg.loadIcon("i_draw_ellipse_s.png"));
				                            drawFiguresBtn.setToolTipText(ResImg.TIP_DRAW_ELLIPSE);
				                            m_PolyLine = false;
				                            ((ButtonAction)(drawFiguresBtn.getAction())).setType(6);
				                            onDrawMode(new ActionEvent(drawFiguresBtn, ae2.getID(), drawFiguresBtn.getActionCommand()),6);
			                    		}
			                    	});
			                    }
			                });
			                pop.add(it0);
			                pop.add(it1);
			                pop.add(it2);
			                pop.add(it3);
			                
			                
			                
			                pop.show((Component)me.getSource(), 25, 25);
				        }
				     }
			};
		    
			drawFiguresBtn.putClientProperty("Romexis.cornerMenu", ml2);
		    
			action = new AbstractAction()
			{
				// The text tool calls onDrawMode with 11 directly, so its type is fixed and has no
				// popup.
				public void actionPerformed(ActionEvent e) { onDrawMode(e, 11); }
			};
			addToggleButton(action,ResImg.loadIcon("i_draw_text.png",false), ResImg.loadIcon("i_draw_text_s.png",false), null,
					ResImg.TIP_DRAW_TEXT, m_DrawingButtons,isModeButton,"ResImg.TIP_DRAW_TEXT");
	    
			/* Select Existing */
			action = new AbstractAction() {
				public void actionPerformed(ActionEvent e) { onSelectAnnotationMode(e); }
			};
	  
			// Kept in a field because other code needs this button outside the build; it joins the
			// drawing group as a mode button.
			m_SelectAnnotationButton = addToggleButton(action,ResImg.loadIcon("i_select_object.png",false), ResImg.loadIcon("i_select_object_s.png",false), null,
	    			ResImg.TIP_SELECT_ANNOTATION,  m_DrawingButtons, isModeButton,"ResImg.TIP_SELECT_ANNOTATION");
	    
			/* Delete Selected */  
			action = new AbstractAction() { public void actionPerformed(ActionEvent e) { onDeleteSelected(e); } };
			  
			 m_DeleteAnnotationButton = addToggleButton(action,ResImg.loadIcon("i_delete_selected.png",false),
					 ResImg.loadIcon("i_delete_selected_s.png",false), null,
					 ResImg.L_DELETE_SELECTED_ANNOTATIONS, m_DrawingButtons, isModeButton,"ResImg.L_DELETE_SELECTED_ANNOTATIONS");
	   
			    action = new AbstractAction() 
			    {
			    	public void actionPerformed(ActionEvent e)  { onShowAnnotationsMode(e); }
			    };
			  
			    
			    // From here on, buttons are built as non-mode toggles: the two visibility switches
			    // and the implant dialog buttons.
			    isModeButton = false;
			    m_ButtonShowAnnotations = addToggleButton(action,ResImg.loadIcon("i_show_annotations.png",false),
			    		ResImg.loadIcon("i_show_annotations_s.png",false), null,  ResImg.TIP_SHOW_ANNOTATIONS, m_DrawingButtons, 
			    		isModeButton,"ResImg.TIP_SHOW_ANNOTATIONS");
			    // Annotations start visible, and the button's selected state is set to match so
			    // the toggle does not show the opposite of the real state.
			    m_ShowAnnotations = true;
			    m_ButtonShowAnnotations.setSelected(m_ShowAnnotations);
			    
			    // The button is still built and selected here; it is only taken out of the drawing
			    // group, so no SmileDesign group shows it.
			    if(SMILEDESIGN)
			    	m_DrawingButtons.remove(m_ButtonShowAnnotations);//Hide ButtonShowAnnotations
			    
			    if (!SMILEDESIGN)
			    {
			    	action = new AbstractAction()
			    	{
			    		public void actionPerformed(ActionEvent e)  { onShowMeasurementsMode(e); }
				  };
			
				    m_ButtonShowMeasurements = addToggleButton(action,ResImg.loadIcon("i_show_measurements.png"),
				    		ResImg.loadIcon("i_show_measurements_s.png"), ResImg.loadIcon("i_show_measurements_h.png"),
				    		ResImg.TIP_SHOW_MEASUREMENTS ,m_MeasurementButtons, isModeButton,"ResImg.TIP_SHOW_MEASUREMENTS");
				    // Starts selected from m_ShowAnnotations, which was just set to true, so both
				    // visibility toggles begin switched on.
				    m_ButtonShowMeasurements.setSelected(m_ShowAnnotations);
			    
			    }    
			    // The implant dialog buttons are added only if feature 126 or 104 is licensed;
			    // otherwise both fields stay null and m_ImplantButtons stays empty.
			    if(m_App.isFeatureLicensed(126)
			    		|| m_App.isFeatureLicensed(104)) 
			    {
				    action = new AbstractAction() {
								public void actionPerformed(ActionEvent e) {
									
									// The button is registered as the source before visibility is
									// changed, and the dialog then follows the toggle's new
									// selected state, shown when selected and hidden when not.
									m_ImplantActionControl.setImplantLibSource(m_ImplantDlgButton);
									m_ImplantActionControl.setImplantLibDlgVisible(m_ImplantDlgButton.isSelected());
	
							}
						};          
						m_ImplantDlgButton = addToggleButton(action, ResImg.loadIcon("i_implant_library.png"), ResImg.loadIcon("i_implant_library_s.png"), 
						ResImg.loadIcon("i_implant_library_h.png"), ResImg.L_IMPLANT_LIBRARY,  m_ImplantButtons, isModeButton,"ResImg.L_IMPLANT_LIBRARY");
				    
						action = new AbstractAction() {
							public void actionPerformed(ActionEvent e) {
								
								// ImplantPropertiesDialog
								m_ImplantActionControl.setImplantPropSource(m_ImplantPropDlgButton);
								// When the controller returns false, the toggle is forced back to
								// unselected so that its state matches the dialog not being shown.
								if (!m_ImplantActionControl.setImplantPropDlgVisible(m_ImplantPropDlgButton.isSelected()))
									m_ImplantPropDlgButton.setSelected(false);
							}
						};
						m_ImplantPropDlgButton = addToggleButton(action, ResImg.loadIcon("i_implant_properties_dlg.png"), ResImg.loadIcon("i_implant_properties_dlg_s.png"), 
						ResImg.loadIcon("i_implant_properties_dlg_h.png"), ResImg.L_IMPLANT_PROPERTIES,  m_ImplantButtons, isModeButton,"ResImg.L_IMPLANT_PROPERTIES");
			    
			    }
	    
	    // In SmileDesign the measurement group is folded into the drawing group. Traced: the
	    // measurement list holds only the length button here, so drawing becomes generic implant,
	    // length, then the 31, 41 and 5 tools, the shape button, text, select and delete.
	    if(SMILEDESIGN)
	    {
	    	m_DrawingButtons.add(0,m_GenericImplantButton); //Add at index 0- Start
	    	
	    	//Add all the Measurement Buttons to the DrawingButtons
	    	for(int i=0; i<m_MeasurementButtons.size(); i++)
	    	{
	    		AbstractButton btn = m_MeasurementButtons.get(i);
	    		// Using i+1 places each measurement button after the generic implant and the
	    		// buttons already moved, which keeps their original order.
	    		m_DrawingButtons.add(i+1, btn);
	    	}
	    	//Lastly Clear the MeasurementButtons- So they don't come up for SmileDesign
	    	m_MeasurementButtons.clear();
	    }
	}
	
	}
}
