package torrotor.ui;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import java.util.Vector;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.DefaultSingleSelectionModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import belsatec.ui.IColorReceiver;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.PanelFactory;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ImageChangeListener;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.PanoramaEditor;
import torrotor.res.ResImg3D;
import cyrerex.LAFConstants;
import ralradex.types.RxProperties;
import sellemex.types_3d.Constant3D;

/**
 * Abstract base panel for the 3D views. It receives action-mode, image and color callbacks, and
 * createPanoramicPanel builds its panorama toolbar together with a render-mode popup menu.
 */
public abstract class AbstractUI extends JPanel 
                                implements ActionModeChangeListener, 
                                           ImageChangeListener,
                                           IColorReceiver{
    

    /**
     * Must be assigned before createPanoramicPanel runs, because that method passes it to the
     * editor and registers the editor on it.
     */
    public ActionController m_Controller;   

    protected JPopupMenu m_RenderModePopup;

    protected PanoramaEditor m_PanoramaEditor;
    
    /**
     * Holds Objects so that a caption String can sit ahead of the panorama editor's buttons in one
     * list.
     */
    protected LinkedList<Object> m_PopupButtonList = new LinkedList<Object>();

    protected JPanel createPanoramicPanel(int maintoolbar,int subtoolbar) {
        // The editor gets "PP" when the UI key counts as panoramic, otherwise "CP". It is
        // registered under the same key so that mode changes for this view reach it.
        m_PanoramaEditor = new PanoramaEditor(this, m_Controller, Constant3D.keyOfPanoramic(getUIKey()) ? "PP" : "CP", false);
        m_Controller.addModeChangeListener(getUIKey(), m_PanoramaEditor);
        LinkedList<AbstractButton> panButtons = m_PanoramaEditor.getButtonList();

        // The caption depends on the medical flag and is added before the editor buttons. The
        // render button is appended later, so it never appears in this list.
        m_PopupButtonList.add(new String(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL) ? ResImg3D.L_CURVED_REF
                                                                                                      : ResImg3D.L_PANORAMIC));
        m_PopupButtonList.addAll(panButtons);    
        JPanel panPanel = PanelFactory.createEmptyPanel(1);

        m_RenderModePopup = new JPopupMenu();
		DefaultSingleSelectionModel ssm = new DefaultSingleSelectionModel();
        m_RenderModePopup.setSelectionModel(ssm);
    
    	// Each menu item's action command holds its own index as text, so the listener parses it
    	// back to tell onRendPopupAction which mode was chosen.
    	ActionListener m_MenuListener = new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				JMenuItem menuItem = (JMenuItem)e.getSource();
				int index = Integer.valueOf(menuItem.getActionCommand());
				onRendPopupAction(index);
			}
		};

		Vector<ImageIcon> renderModeIcons = RenderMode.getIcons(); 
        String[] names = RenderMode.getStrings();
        
        // Loops over the icons, so names must have at least as many entries as there are icons.
        for (int i = 0; i < renderModeIcons.size(); i++) {
        	ImageIcon icon = renderModeIcons.get(i) ;
        	
            // draw each icon scaled down into a padded image
	        BufferedImage bi = new BufferedImage(42, 42, BufferedImage.TYPE_INT_ARGB_PRE);      
	        Graphics2D g2d = bi.createGraphics();
	        g2d.addRenderingHints(new RenderingHints(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)); 
	        // Drawing 30x30 at offset 6 in a 42x42 image leaves a transparent 6-pixel margin on
	        // every side (6 + 30 + 6 = 42).
	        g2d.drawImage(icon.getImage(), 6, 6, 30, 30, null); 
	        g2d.dispose();
	        ImageIcon scaledIcon = new ImageIcon(bi); 

			JRadioButtonMenuItem item = new JRadioButtonMenuItem(names[i],scaledIcon);
			item.setActionCommand(String.valueOf(i));
			item.addActionListener(m_MenuListener);
			m_RenderModePopup.add(item);

            // The first render mode starts out checked.
            if(i == 0)
                item.setSelected(true);
        }

		Action action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				Component button = (Component) e.getSource();
				// Opens the popup directly below whichever button fired the action.
				m_RenderModePopup.show(button, 0, button.getHeight());
			}
		};

		JButton rendButton = (JButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_3D_view2.png"),
		                                                                  ResImg3D.loadIcon("i_3D_view2_s.png"),
		                                                                  ResImg3D.loadIcon("i_3D_view2_h.png"), 
		                                                                  ResImg3D.L_REND_MODE, false, "ResImg3D.L_REND_MODE");
		
		// This appends to the list returned by the editor, after m_PopupButtonList has already
		// copied its contents.
		panButtons.add(rendButton);

		// render mode button first, followed by the panorama buttons
        int[] button_ids = new int[panButtons.size()];
        // Slot 0 points at the render button (last index) and the other slots shift the editor
        // buttons by one. For example, with three editor buttons the list size is 4 and the result
        // is [3, 0, 1, 2].
        for (int i = 1; i < button_ids.length; i++)
			button_ids[i] = i - 1;
		button_ids[0] = panButtons.size() - 1;
        
        // The button order comes from button_ids. The main and sub toolbar IDs are passed through
        // from the caller unchanged.
        JPanel tbg0 = RomexisToolBar.createToolBarPanel(ResImg3D.L_PANORAMIC, panButtons, button_ids, -6,maintoolbar,subtoolbar, true, false);

        panPanel.add(tbg0);
        panPanel.setOpaque(false);
        panPanel.setAlignmentX(0.5f);
        panPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        panPanel.setAlignmentX(0.5f);
      
        return panPanel;
    }

	protected abstract int getRenderingToolbarSubID();
}
