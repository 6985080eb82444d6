/*
 * Abstract Swing panel that 3D imaging views build on. It holds the rendering sliders, the tool
 * toggle buttons and the references to the image controller, action controller and module. Key
 * events come in through keyPressed and keyReleased, which flip tool buttons, call onMeasureMode
 * and keep the exclusive tool buttons down to one selection. The selected Model2D is kept in
 * m_CurrentModel2D and copied to the annotation browser group. Deleting it or its views goes
 * through the image controller after a confirmation dialog. Subclasses supply the current image,
 * model deletion and the visible panel positions that getViewSubAttributes reads when it builds
 * view attribute lists.
 */
package torrotor.ui;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeListener;
import belsatec.res.img.ResImg;
import belsatec.ui.IColorReceiver;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ImageChangeListener;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CView3d;
import sellemex.types_3d.Constant3D;
import sellemex.types_3d.Model2D;
import sellemex.melmetra.ViewAttrib;

/**
 * Listens for action mode and image changes and receives colours. Subclasses must set the
 * controllers, module, buttons and orientations before the key handlers or view builders are
 * called, because those methods use the fields without null checks (except the text and arrow
 * buttons).
 */
public abstract class AbstractUI extends JPanel implements ActionModeChangeListener,ImageChangeListener,IColorReceiver
{
    protected final JSlider m_RendBrightnessSlider =new JSlider(JSlider.HORIZONTAL,0,255,0);
    protected final JSlider m_RendContrastSlider =new JSlider(JSlider.HORIZONTAL,0,255,0);
    protected final JLabel m_RendBrightnessLabel =new JLabel("4095");
    protected final JLabel m_RendContrastLabel =new JLabel("4095");
    protected final JLabel m_RendThresholdLabel =new JLabel("400");
    protected final JLabel m_TransparencyLabel =new JLabel("10");
    /**
     * The threshold slider runs from 1 to 4095, and onRendSettingsComboAction writes the
     * controller's threshold into it for either tissue mode.
     */
    protected JSlider m_RendThresholdSlider =new JSlider(JSlider.HORIZONTAL,1,4095,4095);
    /**
     * Starts on a 0..10 scale for hard tissue; onRendSettingsComboAction switches it to 0..100
     * when soft tissue is selected.
     */
    protected JSlider m_RendTransparencySlider =new JSlider(JSlider.HORIZONTAL,0,10,6);
    protected ChangeListener m_RendThresholdSliderChangeListener;
    protected ChangeListener m_RendTransparencySliderChangeListener;
    /**
     * Tool buttons of which at most one stays selected; unselectOtherExclusiveButtons clears every
     * other one.
     */
    protected LinkedList<AbstractButton> m_ExclusiveButtons = new LinkedList<AbstractButton>();
    protected JToggleButton m_ButtonMeasureLength;
    protected JToggleButton m_ButtonMeasureAngle;
    protected JToggleButton m_DrawTextButton;
    protected JToggleButton m_DrawArrowButton;
    protected JToggleButton m_DrawRectButton;
    protected JToggleButton m_DrawEllipseButton;
    protected JToggleButton m_DrawCubeButton;
    protected JToggleButton m_DrawShpereButton;
    protected JToggleButton m_EditCubeButton;
    protected JToggleButton m_ButtonShowOLns;
    protected JToggleButton m_ButtonZoom;
    public ImageController    m_ImageController;
    public ActionController      	m_Controller;
    public Img3DModule						m_Img3DModule;
    protected CubeOrientation[]         m_Orientations;
    protected DecimalFormat             m_DecimalFormat;
    protected Model2D                   m_CurrentModel2D=null;
    protected JComboBox<String>  m_RendSettingsSelectionCombo;  
    
    /**
     * Loads the sliders from the controller for the selected tissue mode and does nothing while
     * the combo is hidden or nothing is selected.
     */
    public void onRendSettingsComboAction()
    {
        String item= (String) m_RendSettingsSelectionCombo.getSelectedItem();
        if (m_RendSettingsSelectionCombo.isVisible())
        {
            // The item is matched by identity against REND_SOFT_TISSUE, so the combo must hold
            // those same String constants.
            if ((item!=null)&&(item==REND_SOFT_TISSUE))
            {
                int threshold = (int)((m_ImageController.getSoftTissueOverlay(0).getThreshold()));
                // The listener is taken off around setValue so this programmatic update does not
                // fire the handler and write the value back to the controller; it is added again
                // right after.
                m_RendThresholdSlider.removeChangeListener(m_RendThresholdSliderChangeListener);
                m_RendThresholdSlider.setValue(threshold);
                m_RendThresholdLabel.setText(Integer.toString(threshold));
                m_RendThresholdSlider.addChangeListener(m_RendThresholdSliderChangeListener);

                m_RendTransparencySlider.removeChangeListener(m_RendTransparencySliderChangeListener);
                // Soft tissue transparency is a fraction scaled to percent, so 0.35 gives slider
                // and label value 35 on a 0..100 range.
                m_RendTransparencySlider.setMaximum(100);
                m_RendTransparencySlider.setMinimum(0);
                m_RendTransparencySlider.setValue((int)(m_ImageController.getSoftTissueOverlay(0).getTransparency()*100.0));
                m_TransparencyLabel.setText(Integer.toString((int)(m_ImageController.getSoftTissueOverlay(0).getTransparency()*100.0)));
                m_RendTransparencySlider.addChangeListener(m_RendTransparencySliderChangeListener);
                // Brightness and contrast are disabled in soft tissue mode and enabled again only
                // by the hard tissue branch.
                m_RendBrightnessSlider.setEnabled(false);
                m_RendBrightnessLabel.setEnabled(false);
                m_RendContrastSlider.setEnabled(false);
                m_RendContrastLabel.setEnabled(false);
            }
            else
            {
                if ((item!=null)&&(item==REND_HARD_TISSUE))
                {
                    
                    m_RendThresholdSlider.removeChangeListener(m_RendThresholdSliderChangeListener);
                    m_RendThresholdSlider.setValue(m_ImageController.getRendThreshold(0));
                    m_RendThresholdLabel.setText(Integer.toString(m_ImageController.getRendThreshold(0)));
                    m_RendThresholdSlider.addChangeListener(m_RendThresholdSliderChangeListener);

                    m_RendTransparencySlider.removeChangeListener(m_RendTransparencySliderChangeListener);
                    // Hard tissue transparency is already an integer step, so the range goes back
                    // to 0..10 and the value is set unscaled.
                    m_RendTransparencySlider.setMaximum(10);
                    m_RendTransparencySlider.setMinimum(0);
                    m_RendTransparencySlider.setValue(m_ImageController.getRendTransparency(0));
                    m_TransparencyLabel.setText(Integer.toString(m_ImageController.getRendTransparency(0)));
                    m_RendTransparencySlider.addChangeListener(m_RendTransparencySliderChangeListener);
                    m_RendBrightnessSlider.setEnabled(true);
                    m_RendBrightnessLabel.setEnabled(true);
                    m_RendContrastSlider.setEnabled(true);
                    m_RendContrastLabel.setEnabled(true);
                }
                
            }
            
        }
     
    }   
   
    protected Vector<String> m_DeleteAllCollection = new Vector<String>();
    /**
     * Set by the first A or D press and cleared on release, so key auto-repeat while the key is
     * held does not toggle the mode again.
     */
    protected boolean m_KeyPressAction=false;
    protected AnnotationObjectBrowserGroup m_AnnotationObjBGrp;
    protected static final String REND_HARD_TISSUE = ResImg3D.L_HARD_TISSUE;
    protected static final String REND_SOFT_TISSUE = ResImg3D.L_SOFT_TISSUE;
    private boolean m_PolyMeasurement =false;
    /**
     * Deletes the current annotation selection or nerve after the user confirms it.
     */
    public void deleteCurrent()
    {
        // With no current model nothing happens and no dialog is shown.
        if (m_CurrentModel2D!=null)
        {
            int opt=JOptionPane.NO_OPTION;
            // When viewType() is true the model is treated as an annotation selection; otherwise
            // only type 2 gets the nerve prompt and any other type is left alone.
            if (m_CurrentModel2D.viewType())
        {
            opt = JOptionPane.showConfirmDialog(this, ResImg.L_DELETE_SELECTED_ANNOTATIONS+"?",RxText.T_CONFIRM_DELETE,JOptionPane.YES_NO_OPTION);
            if(opt==JOptionPane.YES_OPTION)
            {
                // The model is deleted before the selection is cleared, because
                // deleteCurrentModel2D works on m_CurrentModel2D.
                deleteCurrentModel2D();
                setCurrentModel2D(null);
            }
        }
            else
                if (m_CurrentModel2D.getType()==2)
                {
                    opt = JOptionPane.showConfirmDialog(this, ResImg.L_DELETE+" "+ResImg3D.L_NERVE+"?",RxText.T_CONFIRM_DELETE,JOptionPane.YES_NO_OPTION);
                    if(opt==JOptionPane.YES_OPTION)
                    {
                        deleteCurrentModel2D();
                        setCurrentModel2D(null);
                    }
                }
        }
    }
   
    /**
     * Maps shortcut keys to tool actions. Jaw tracking and surface scan UIs ignore every key. Most
     * drawing keys work as toggles: they invert the button's state, pass the new state with a mode
     * id to onMeasureMode, and then clear the other exclusive buttons.
     */
    public void keyPressed(int id,boolean isShiftDown,boolean isAltDown)
    {
        if((Constant3D.keyOfJawTracking(getUIKey())||(Constant3D.keyOfSurfaceScan(getUIKey()))))
        {
         return;
        }
        switch(id)
        {
            case KeyEvent.VK_A:
            {
                // A press flips zoom only once per key hold; keyReleased flips it back, so holding
                // A zooms only while the key is down.
                if(!m_KeyPressAction)
                {
                 if(!m_ButtonZoom.isSelected())
                 {
                     m_ButtonZoom.setSelected(true);
                     m_Controller.setZoomMode(getUIKey(), true);  
                     m_KeyPressAction=true;
                     break;
                 }
                 m_ButtonZoom.setSelected(false);
                 m_Controller.setZoomMode(getUIKey(), false);
                 m_KeyPressAction=true;
                }//key press
                break;
            }
            case KeyEvent.VK_B:
            {
                if(isShiftDown)
                {
                    // Shift+B draws a cube (mode 8) and only works in the explorer UI.
                    if(!Constant3D.keyOfExplorer(getUIKey())) 
                        break;
                    boolean select = !m_DrawCubeButton.isSelected();
                    onMeasureMode(select, 8);
                    m_DrawCubeButton.setSelected(select);
                    unselectOtherExclusiveButtons(m_DrawCubeButton);
                }//isShiftDown
                else
                {
                    
                  // Plain B draws a rectangle (mode 6) and is ignored in the superimpose UI.
                  if(Constant3D.keyOfSuperimpose(getUIKey())) 
                        break;
                  boolean select = !m_DrawRectButton.isSelected();
                  onMeasureMode(select, 6);
                  m_DrawRectButton.setSelected(select);
                  unselectOtherExclusiveButtons(m_DrawRectButton);
                }
            
                break;
            }
            case KeyEvent.VK_V:
            {
                m_Img3DModule.onSave3DView();
                break;
            }
            case KeyEvent.VK_R:
            {
                if(isShiftDown)
                {
                 resetView();
                }//isshiftdown
                else 
                    if (Constant3D.keyOfExplorer(getUIKey()))
                        onResetOrientation();
                break;
            }
            case KeyEvent.VK_C:
            {
                // The overlay is told the inverted state first, and the button is flipped
                // afterwards to match.
                onToggleOverlay(!m_ButtonShowOLns.isSelected());
                m_ButtonShowOLns.setSelected(!m_ButtonShowOLns.isSelected());
                break;
            }
            case KeyEvent.VK_E:
            {
                if(isShiftDown)
            {     
             // The text and arrow buttons are null-checked because not every subclass creates
             // them; a missing one is only logged.
             if(m_DrawArrowButton!=null)
             {
                 
                    boolean select = !m_DrawArrowButton.isSelected();
                    onMeasureMode(select, 5);
                    m_DrawArrowButton.setSelected(select);
                    unselectOtherExclusiveButtons(m_DrawArrowButton);
                 
             } 
             else
                 RxLogWriter.LOG.debug("No DrawArrowButton");
            }//isshiftdown
            else
            {
                if(m_DrawTextButton!=null)
                {
                 boolean select = !m_DrawTextButton.isSelected();
                 onMeasureMode(select, 4);
                 m_DrawTextButton.setSelected(select);
                 unselectOtherExclusiveButtons(m_DrawTextButton);
                }
                else
                    RxLogWriter.LOG.debug("No DrawTextButton");
             }
                break;
            }
            case KeyEvent.VK_L:
            {
                if(isShiftDown)
            {
             if(!Constant3D.keyOfExplorer(getUIKey())) 
                 break;
             // Shift+L draws a sphere (mode 9) in explorer only; plain L draws an ellipse (mode
             // 7), except in superimpose.
             boolean select = !m_DrawShpereButton.isSelected();
             onMeasureMode(select, 9);
             m_DrawShpereButton.setSelected(select);
             unselectOtherExclusiveButtons(m_DrawShpereButton);
            }//isshiftdown
            else
            {
              if(Constant3D.keyOfSuperimpose(getUIKey())) 
                  break;
              boolean select = !m_DrawEllipseButton.isSelected();
              onMeasureMode(select, 7);
              m_DrawEllipseButton.setSelected(select);
              unselectOtherExclusiveButtons(m_DrawEllipseButton);
             }//else is shift down
                 break;
            }
            case KeyEvent.VK_D:
            {
                
                // D works like A, toggling cube edit mode once per hold, and keyReleased toggles
                // it back.
                if(!m_KeyPressAction)
                {
                   if(!m_EditCubeButton.isSelected())
                   {
                    onCubeEditMode(true);
                    m_KeyPressAction=true;
                    break;
                   }
                  onCubeEditMode(false);
                  m_KeyPressAction=true;
               }//key pressed
                break;
            }
            case KeyEvent.VK_O:
            {
                
                if(Constant3D.keyOfExplorer(getUIKey())) 
                  onCropMode(true);
               break;
            }
            case KeyEvent.VK_SPACE:
            {
                setDefaultEditState();
                break;
            }
            case KeyEvent.VK_W:
            {
                // Shift+W turns on polyline measuring except in superimpose, where the earlier
                // flag value is kept; plain W turns it off. In every case the length button is
                // then clicked, which fires its action listeners.
                if(isShiftDown)
                {
                    if(!(Constant3D.keyOfSuperimpose(getUIKey())))
                        m_PolyMeasurement =true;
                }
              else 
                    m_PolyMeasurement =false;
                m_ButtonMeasureLength.doClick();
                unselectOtherExclusiveButtons(m_ButtonMeasureLength);
                break;
            }
            case KeyEvent.VK_G:
            {
                // G toggles angle measuring (mode 1).
                boolean select = !m_ButtonMeasureAngle.isSelected();
                onMeasureMode(select, 1);
                m_ButtonMeasureAngle.setSelected(select);
                unselectOtherExclusiveButtons(m_ButtonMeasureAngle);
                break;
            }    
            default:
                break;       
           
        }//switch closing
    }//keypressed closing
    /**
     * Undoes the press-time toggle of A or D and clears m_KeyPressAction, so the next press
     * toggles again.
     */
    public void keyReleased(int id)
    {
        if((Constant3D.keyOfJawTracking(getUIKey())||(Constant3D.keyOfSurfaceScan(getUIKey()))))
        {
         return;
        }
        switch(id)
        {
            case KeyEvent.VK_A:
            {
                
                 if(!m_ButtonZoom.isSelected())
                 {
                     m_ButtonZoom.setSelected(true);
                     m_Controller.setZoomMode(getUIKey(), true);  
                     m_KeyPressAction=false;
                     break;
                 }
                 m_ButtonZoom.setSelected(false);
                 m_Controller.setZoomMode(getUIKey(), false);
                 m_KeyPressAction=false;
               
                break;
            }
            case KeyEvent.VK_D:
            {
                
                  // The toggle direction comes from the edit button's state at release, so it
                  // relies on onCubeEditMode keeping m_EditCubeButton in step.
                  if(!m_EditCubeButton.isSelected())
                   {
                    onCubeEditMode(true);
                    m_KeyPressAction=false;
                    break;
                   }
                  onCubeEditMode(false);
                  m_KeyPressAction=false;
               
                break;
            }
        }     
     }
    /** Delete the Text or Object
     * 
     */
    public abstract void deleteCurrentModel2D();
    public abstract CImage getCurrentImage(); 
    /**
     * Removes the view from cube 0 and clears the current model; a null view is ignored.
     */
    protected void deleteView(CView3d view)
    {
        if(view!=null)
        {
         m_ImageController.removeVoxelCubeView(0, view.getViewName());    
         m_CurrentModel2D=null;
        }
    }
    
     /**
      * Same as the other deleteView overload but for a given cube; curView must not be null
      * because its name is read without a check.
      */
     protected void deleteView(int cubeId, CView3d curView)
    {
         m_ImageController.removeVoxelCubeView(cubeId, curView.getViewName());
       m_CurrentModel2D=null;
    }
    /**
     * Adds a JRadioButtonMenuItem to the JPopupmenu to delete  
     * all the sub views created in this tab/MPR 
     * @param viewmenu
     */
    protected void addDeleteAllMenuItem(JPopupMenu viewmenu)
    {
        RxLogWriter.LOG.debug("Component cnt " + viewmenu.getComponentCount());
        
        // The item is added only when the menu already holds more than one component.
        if(viewmenu.getComponentCount()>1)
        {
         final AbstractAction menuaction = new AbstractAction(ResImg.L_DELETE_ALL)
         {       
             public void actionPerformed(ActionEvent e)
             {
                 int opt = JOptionPane.showConfirmDialog(AbstractUI.this, ResImg.L_DELETE_ALL+"?",RxText.T_CONFIRM_DELETE,JOptionPane.YES_NO_OPTION);
                 if(opt==JOptionPane.YES_OPTION)
                 {
                 // Deletes every view name collected in m_DeleteAllCollection and then empties it,
                 // so a second Delete All does nothing until new names are added.
                 deleteViews(m_DeleteAllCollection);
                 m_DeleteAllCollection.removeAllElements();
                 }//if yes option
                 
             }       
           
         };//action
         final JRadioButtonMenuItem item = new JRadioButtonMenuItem(menuaction);
         // The separator is appended at the end, while the item itself is inserted at index 1,
         // just below the first entry.
         viewmenu.addSeparator();
         viewmenu.add(item,1);
        }
    }
    public void deleteViews(Vector<String> viewsToDelete)
    {
       m_ImageController.removeVoxelCubeViews(viewsToDelete);
    }
     public void showPopup(Point point)
     {
         m_Img3DModule.showPopup(point,null);
     }
     public void showPopup(Point point,Object src)
     {
         m_Img3DModule.showPopup(point,src);
     }
     public void unselectOtherExclusiveButtons(AbstractButton button)
     {
         // Passing null clears every exclusive button; otherwise every button except the given one
         // is cleared, and that one keeps its state.
         if(button==null)
         {
          for(AbstractButton b: m_ExclusiveButtons)
              b.setSelected(false);
         }
         else
            for(AbstractButton b: m_ExclusiveButtons)
                if(!b.equals(button))
                 b.setSelected(false);
     }
     /**
      * Keeps the annotation browser's highlighted id in step with the current model, using its
      * annotation number, or null when the selection is cleared.
      */
     public void setCurrentModel2D(Model2D current) 
     {
         m_CurrentModel2D=current;
         if(m_AnnotationObjBGrp!=null)
         {
         if(m_CurrentModel2D==null)
             m_AnnotationObjBGrp.setCurrentId(null);
         else
             m_AnnotationObjBGrp.setCurrentId(new Integer(m_CurrentModel2D.getAnnotationNumber()));
        }
    }
     
    /**
     * Builds a view from the first orientation as view type 7. Its attributes are the panel's
     * attributes for its id, then the view's own attributes, then a type 28 attribute holding the
     * UI key. Any exception is logged, and the view is returned as far as it was built, or null if
     * getView itself failed.
     */
    public CView3d createRadiologyView(String name) 
    {
        CView3d view = null;
        
        try{
        view = (m_Orientations[0].getView(this));
        view.setViewName(name);
        view.setViewType(7);
        LinkedList<ViewAttrib> viewAttributes = getViewAttributes(view.getViewID(),true);
        
        LinkedList<ViewAttrib> crossAttribs = view.getViewAttributes();
        
        if(crossAttribs!=null)
            viewAttributes.addAll(crossAttribs);
        
        ViewAttrib viewAttr = new ViewAttrib();
        viewAttr.setViewID(view.getViewID());
        viewAttr.setAttribType(28);
        viewAttr.setStringValue(getUIKey());
        viewAttributes.add(viewAttr);
        view.setViewAttributes(viewAttributes);
        }
        catch (Exception e) {
			RxLogWriter.LOG.error("AbstractUI: createRadiologyView: Exception: ", e);
			RxLogWriter.LOG.catching(e);
		}
        return(view);
    }
    
    /**
     * Each overload sets view id, module key and attribute type, plus one typed value.
     */
    public ViewAttrib createViewAttrib(int viewID,int attribType,String ModKey, int value)
    {
        ViewAttrib attr = new ViewAttrib();
        attr.setViewID(viewID);
        attr.setModuleKey(ModKey);
        attr.setAttribType(attribType);
        attr.setIntValue(value);
        return attr;
    }
    public ViewAttrib createViewAttrib(int viewID,int attribType,String ModKey, double value)
    {
        ViewAttrib attr = new ViewAttrib();
        attr.setViewID(viewID);
        attr.setModuleKey(ModKey);
        attr.setAttribType(attribType);
        attr.setDoubleValue(value);
        return attr;
    }
    /**
     * Like the double overload, but also stores a view position; getViewSubAttributes uses it to
     * tag the panel.
     */
    public ViewAttrib createViewAttrib(int viewID,int attribType,String ModKey, double value,int svid)
    {
        ViewAttrib attr = new ViewAttrib();
        attr.setViewID(viewID);
        attr.setModuleKey(ModKey);
        attr.setAttribType(attribType);
        attr.setDoubleValue(value);
        attr.setViewPosition(svid);
        return attr;
    }
    public ViewAttrib createViewAttrib(int viewID,int attribType,String ModKey, String value)
    {
        ViewAttrib attr = new ViewAttrib();
        attr.setViewID(viewID);
        attr.setModuleKey(ModKey);
        attr.setAttribType(attribType);
        attr.setStringValue(value);
        return attr;
    }
    /**
     * Collects the sub view attributes of the visible panels of the given modules;
     * the view position of each attribute is the panel position plus 1000.
     */
   protected LinkedList<ViewAttrib> getViewSubAttributes(int viewID,String ModuleKeys[])
   {
       // For each module key, each visible panel position and each attribute id that the action
       // controller returns for that panel, one double attribute is added. Panels with no map from
       // the controller add nothing.
       LinkedList<ViewAttrib> subViewAttributes = new LinkedList<ViewAttrib>();
       for(String moduleKey : ModuleKeys)
       {
        ArrayList<Integer> panelPositions = getVisiblePanelPositions(moduleKey);
        for(int subPos:panelPositions)
        {
         HashMap<Integer,Double> diffList = m_Controller.getSubViewAttributes(moduleKey,subPos);
         if(diffList != null)
         {
          for(Iterator<Map.Entry<Integer,Double>> it =diffList.entrySet().iterator();it.hasNext();)
          {
           Map.Entry<Integer,Double> entry = it.next();
           int attrId  = entry.getKey().intValue();
           // The value is rounded by formatting it with m_DecimalFormat and parsing it back to a
           // double.
           double subval = Double.valueOf(m_DecimalFormat.format(entry.getValue()));
           // The view position is the panel position plus 1000, so panel 3 is stored as 1003.
           ViewAttrib va = createViewAttrib(viewID,attrId, moduleKey, subval,subPos+1000);
           subViewAttributes.add(va);
          }
         }//diff list !=null
        }//for subposition
       }//for modulekeys
       return subViewAttributes;
   }
   /**
    * Returns the panel positions currently shown for the given module; getViewSubAttributes walks
    * them in the order returned.
    */
   protected abstract ArrayList<Integer> getVisiblePanelPositions(String ModuleKey);
   Vector<BufferedImage> m_PrintableImages =null;
   /**
    * Volatile, so other threads always see the latest thread reference written here.
    */
   public volatile Thread m_GeneratePrintImages=null;
   private Object m_Lock = new Object();
   public LinkedList<CDecodedImage> m_PrintedCDimages=null;
   public Object[][] m_PrintableImageInfos=null;
   
}//class
