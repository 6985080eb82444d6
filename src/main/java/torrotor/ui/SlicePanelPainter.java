/*
 * Stacks several slice layers, indexed by cube id, into one transparent Swing panel. It paints the
 * layers in array order and passes every mouse event to each layer whose mouse flag is set. Two
 * boolean arrays run parallel to the layer array: one decides which layers get input, the other
 * which are painted and exported. By default only index 0 gets input and every layer is shown.
 * Index 0 is the base layer: only it draws the overlay and supplies the 16-bit export image, and
 * higher indices are drawn as layers on top. The cursor override also copies cursor changes onto
 * the application's primary scene.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.tools.FxTools;

import torrotor.panoramic.tools.UserActionAdapter;

import sellemex.tools.ImageTools;

public class SlicePanelPainter extends JPanel {
	
	/**
	 * Static application handle read by setCursor without a null check, so it must be assigned
	 * before any cursor is set.
	 */
	public static IRxApplication m_App;
	
	/**
	 * Every method except the constructors reads this array and the two state arrays, so instances
	 * need the array constructor.
	 */
	private AbstractSlicePanel [] m_SlicePanels;
	/**
	 * Only layers whose flag is true here receive mouse events.
	 */
	private boolean [] m_MouseStates;
	/**
	 * Only layers whose flag is true here are painted and included in the copy and export images.
	 */
	private boolean [] m_ShowStates;
	
	/*
	 * Callback used for signaling when the panel has succesfully painted the new redraw state.
	 */
	private Runnable m_OnPaintCallback;
	
	public SlicePanelPainter() {
		
	}
	
	public SlicePanelPainter(AbstractSlicePanel [] sliceObjects) {

		// The caller's array is kept as is, not copied.
		m_SlicePanels = sliceObjects;
		m_MouseStates = new boolean[sliceObjects.length];
		m_ShowStates = new boolean[sliceObjects.length];
		// The state defaults are set only after both arrays are allocated, since each loops over
		// its array's length.
		setDefaultMouseState();
		setCubesVisible();
		for(AbstractSlicePanel p : m_SlicePanels) p.setSlicePanelPainter(this);
		
		addMouseListener(new MouseListener() {
			
			@Override
			public void mousePressed(MouseEvent me) {
				// One adapter per event is shared by all active layers, and its cube id is reset
				// before each layer handles it.
				UserActionAdapter userAct = new UserActionAdapter(me);
				for (int i = 0; i < m_SlicePanels.length; i++) {
					if (!m_MouseStates[i]) continue;
					
					AbstractSlicePanel panel = m_SlicePanels[i];					
					userAct.setCubeId(panel.getCubeId());
					
					// A layer that consumes the press skips the popup decision, so its popup flag
					// keeps its earlier value.
					if (panel.handleMousePress(userAct)) 
						continue;
										
					// The press result decides what happens on right-button release: a modeless
					// object hit suppresses the popup, and an empty hit allows it.
					if (panel.handleModelessPress(userAct)) // measures, etc on top 
						panel.popUpAllowed(false);
					else // no objects "in the way" 
						panel.popUpAllowed(true);					
				}
			}
			
			@Override
			public void mouseReleased(MouseEvent me) {
				UserActionAdapter userAct = new UserActionAdapter(me);
				for(int i = 0; i < m_SlicePanels.length;i++) {
					if (!m_MouseStates[i]) continue;
					AbstractSlicePanel panel = m_SlicePanels[i];
					panel.handleMouseRelease(userAct);					
					// The popup is shown only after the release is handled, and only if the press
					// left the flag set and no drag cleared it.
					if (SwingUtilities.isRightMouseButton(me)) {
						if (panel.popUpAllowed()) {
							panel.handlePopUp(me);
						}
					}
				}
			}
			
			@Override
			public void mouseEntered(MouseEvent me) {
				for(int i = 0; i < m_SlicePanels.length;i++) {
					if (!m_MouseStates[i]) continue;
					AbstractSlicePanel panel = m_SlicePanels[i];
					panel.handleMouseEntering();
				}
			}
			
			@Override
			public void mouseExited(MouseEvent me) {
				for(int i = 0; i < m_SlicePanels.length;i++) {
					if (!m_MouseStates[i]) continue;
					AbstractSlicePanel panel = m_SlicePanels[i];
					panel.handleMouseExiting();
				}
			}
			
			@Override
			public void mouseClicked(MouseEvent me) {
				UserActionAdapter userAct = new UserActionAdapter(me);
				for(int i = 0; i < m_SlicePanels.length;i++) {
					if (!m_MouseStates[i]) continue;
					m_SlicePanels[i].handleMouseClick(userAct);
				}
			}
		});
		
		addMouseMotionListener(new MouseMotionAdapter() {
			
			@Override
			public void mouseMoved(MouseEvent me) {
				UserActionAdapter userAct = new UserActionAdapter(me);
				for (int i = 0; i < m_SlicePanels.length;i++) {
					if (!m_MouseStates[i]) continue;
					
					AbstractSlicePanel panel = m_SlicePanels[i];
					panel.handleMouseMove(userAct);
				}
			}
			
			@Override
			public void mouseDragged(MouseEvent me) {
				UserActionAdapter userAct = new UserActionAdapter(me);
				for (int i = 0; i < m_SlicePanels.length; i++) {
					if (!m_MouseStates[i]) continue;
					AbstractSlicePanel panel = m_SlicePanels[i];
					// Any drag clears popup permission, so a right-button drag ends without a
					// popup menu.
					panel.popUpAllowed(false);
					panel.handleMouseDrag(userAct);
				}
			}
		});
		
		setBackground(Color.BLACK);
		setLayout(new BoxLayout(this,BoxLayout.X_AXIS));
		setAlignmentY(Component.TOP_ALIGNMENT);
		setAlignmentX(Component.LEFT_ALIGNMENT);
		setOpaque(false);
	}
	
	public void setSelected(boolean seleced, boolean generationState) {
		for (AbstractSlicePanel p : m_SlicePanels) {
			p.setSelected(seleced, generationState);
		}
	}
	
	public void setMouseActivity(int cubeId, boolean state) {
		// Ids at or beyond the layer count are ignored, but negative ids are not checked and throw
		// ArrayIndexOutOfBoundsException.
		if (cubeId < m_MouseStates.length)
			m_MouseStates[cubeId] = state;
	}
	
	public void setDefaultMouseState() {
		for (int i = 0; i < m_MouseStates.length; i++) {
			// Only the base layer takes mouse input by default.
			if (i == 0) m_MouseStates[i] = true;
			else m_MouseStates[i] = false;
		}
	}
	
	public void setVisibility(int cubeId, boolean state) {
		if (cubeId < m_ShowStates.length) 
			m_ShowStates[cubeId] = state;
	}
	
	public void setCubesVisible() {
		for (int i = 0; i < m_ShowStates.length; i++)
			m_ShowStates[i] = true;
	}
	public boolean isCubeTransparent() {
		// True whenever more than one layer exists, whatever their visibility.
		if (m_SlicePanels.length > 1) return true;
		return false;
	}
	
	public void setZoom(double zoom) {
		for (int i = 0; i < m_SlicePanels.length; i++)
			m_SlicePanels[i].setZoom(zoom);
	}
	
	public boolean canShowHU() {
		// HU display is allowed unless a second layer exists and is shown, so two layers with
		// index 1 hidden give true.
		if (m_SlicePanels.length > 1 && m_ShowStates[1])
			return false;
		return true;
	}
	
	public int getPanelCount() {
		return m_SlicePanels.length;
	}
	
	/**
	 * Overriding paint skips paintBorder and paintChildren, so components added to this panel are
	 * not drawn by it.
	 */
	public void paint(Graphics g) {
		/*
		 * Go directly to paintComponent dont let Swing decide painting order
		 */
		paintComponent(g);
	}
	
	@Override
    public void paintComponent(Graphics g) {
				
		// Array order paints lower indices first, and the base overlay is drawn after all layers
		// so it stays on top.
		for(int i = 0; i < m_SlicePanels.length; i++) 
			if (m_ShowStates[i]) m_SlicePanels[i].paintPanel(g);
				
		if (m_ShowStates[0]) 
			m_SlicePanels[0].paintOverlay(g);
		
        // The callback runs once, after the first paint following the request, and is then
        // cleared; a second request before that paint replaces the first.
        if (m_OnPaintCallback!=null) {
            m_OnPaintCallback.run();
            m_OnPaintCallback = null;
        }
	}
	
	public void drawScaleCopyImage(Graphics2D g2d) {
                        
		for(int i = 0; i < m_SlicePanels.length; i++) {
			if (m_ShowStates[i]) {
                // The boolean tells each layer whether it is drawn as an upper layer: false for
                // the base and true for the others.
                if (i == 0)
                    m_SlicePanels[i].drawScaleCopyImage(g2d, false);
                else m_SlicePanels[i].drawScaleCopyImage(g2d, true);
            } 
		}        
                
	}

    public void drawGrayScaleCopyImage(Graphics2D g2d) {
        for (int i = 0; i < m_SlicePanels.length; i++) {
            if (m_ShowStates[i]) {
                // Only the base layer is drawn in grayscale, and the others use the same call as
                // drawScaleCopyImage.
                if (i == 0)
                    m_SlicePanels[i].drawGrayScaleCopyImage(g2d);
                else m_SlicePanels[i].drawScaleCopyImage(g2d, true);
            }
        }
    }
	
	public BufferedImage getImage() {
		
		Vector<BufferedImage> images = new Vector<BufferedImage>();
		
		for(int i = 0; i < m_SlicePanels.length; i++) {
			// Layers above the base ask for their unscaled image with the flag true.
			if (m_ShowStates[i]) images.add(m_SlicePanels[i].getUnScaledImage(i > 0));
		}
		
		// A single shown layer is returned directly. With none shown, the loop below never runs
		// and null is returned.
		if (images.size() == 1) {
			return images.get(0);
		}
		
		BufferedImage bi = null;
		Graphics2D g2d = null;
		for(BufferedImage img : images) {
			if (bi == null) {
				// The canvas takes the first image's size, so larger later images are clipped, and
				// each is drawn at the origin over the earlier ones.
				bi = new BufferedImage(img.getWidth(),img.getHeight(),BufferedImage.TYPE_INT_ARGB);
				g2d = bi.createGraphics();
			}
			if (g2d!=null) g2d.drawImage(img,0,0,null);			
		}
		return bi;
	}

	public BufferedImage getImage16() {
		
		Vector<BufferedImage> images = new Vector<BufferedImage>();
		
		for(int i = 0; i < m_SlicePanels.length; i++) {
			if (m_ShowStates[i]) {
				// The base contributes its 16-bit image, and upper layers the same image getImage
				// uses.
				if (i==0) images.add(m_SlicePanels[i].getUnscaledImage16(false));
				else images.add(m_SlicePanels[i].getUnScaledImage(i > 0));
			}
		}
		
		if (images.size() == 1) {
			return images.get(0);
		}
		
		BufferedImage bi = null;
		Graphics2D g2d = null;
		for(BufferedImage img : images) {
			if (bi == null) {
				// The grayscale canvas from ImageTools is sized by the first shown image, and the
				// rest are drawn over it.
				bi = ImageTools.createGrayscaleImage(img.getWidth(), img.getHeight(), 12);
				g2d = bi.createGraphics();
			}
			if (g2d!=null) g2d.drawImage(img,0,0,null);			
		}
		return bi;
	}

    public void requestOnPaintCallback(Runnable onPaintPanel) {
        // The callback is stored before repaint so the paint it triggers finds it.
        m_OnPaintCallback = onPaintPanel;
        repaint();
    }

    /**
     * The last applied cursor and type are cached so repeated calls skip the Swing and scene
     * updates.
     */
    volatile Cursor m_LastCursor = null;
    volatile int m_LastSetCursor = java.awt.Cursor.DEFAULT_CURSOR;
    @Override
    public void setCursor(final java.awt.Cursor cursor) {

        // This is a reference comparison, so a different Cursor object of the same type still
        // resets the Swing cursor.
        if (m_LastCursor==null || (m_LastCursor!=cursor)) {
            super.setCursor(cursor);
            m_LastCursor = cursor;
        }

        // The scene cursor changes only when the type differs, and null counts as the default
        // type, so null after default is skipped.
        int type = cursor!=null ? cursor.getType() : java.awt.Cursor.DEFAULT_CURSOR;
        if (type==m_LastSetCursor) return;

        m_App.getPrimaryStage().getScene().setCursor(FxTools.mapSwingCursorToFxCursor(cursor));
        m_LastSetCursor = type;
    }
}
