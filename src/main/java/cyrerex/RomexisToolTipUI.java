/*
 * Paints tooltips either as a translucent rounded panel or as an image supplied by the owning
 * component, and can add image columns to the right of the text. getPreferredSize computes the
 * size and stores in m_ImageOffset the x position where the image columns begin. paint reads that
 * value, so sizing must run before painting. createUI hands every tooltip the same shared
 * instance, which has no images.
 */
package cyrerex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolTipUI;

import cyrerex.icons.Icons;

import ralradex.tools.RxLogWriter;

public class RomexisToolTipUI extends BasicToolTipUI implements AncestorListener {
	private static RomexisToolTipUI m_Instance = new RomexisToolTipUI(null);

	private BufferedImage[][] m_Images;
	private int m_ImageOffset = 0;
	
	/**
	 * images is indexed [column][row]: each inner array is stacked top to bottom, and the columns
	 * run left to right.
	 */
	public RomexisToolTipUI(BufferedImage [][] images) {
		m_Images = images;
	}
	
	
	public static ComponentUI createUI(JComponent c){
		return m_Instance;
	}    
    
	public void installUI(JComponent c) {
		super.installUI(c);
		RomexisLookAndFeel.setFontAndColor(c);
		if (c instanceof JToolTip)
			((JToolTip)c).setOpaque(false);
	}
 
	//the followings methods are from AncestorListener 
	public void ancestorAdded(AncestorEvent event) {
		//noop
	} //of ancestorAdded(AncestorEvent)
	public void ancestorRemoved(AncestorEvent event) {
		//noop
	} //of ancestorRemoved(AncestorEvent)
	public void ancestorMoved(AncestorEvent event) {
		//noop
	} //of ancestorMoved(AncestorEvent)

	public void setTooltipImage(BufferedImage image) {
		
	}
	
	public Dimension getPreferredSize(JComponent c){
		Object embedded = null;
		// c must be a JToolTip. Its owning component may be null, in which case no embedded image
		// is looked up.
		JComponent parent = ((JToolTip) c).getComponent();
		if (parent != null) {
			embedded = parent.getClientProperty("CYREREX_TOOLTIP_IMAGE");
		}

		Dimension d = null;
		
		// The embedded image gets 8 extra pixels each way. paint draws it at (1,1) and frames it
		// within that margin.
		if (embedded != null && embedded instanceof Image) {	
			d = new Dimension(((Image)embedded).getWidth(null),((Image)embedded).getHeight(null));
			d.width += 8;
			d.height += 8;
			
		}
		else {
			d = super.getPreferredSize(c);
			d.width += 2;
			d.height -= 3;
		}
		
		// Each column is as tall as its images plus 10 per image, and as wide as its widest image
		// plus 10. A further 20 is then added for the outer margin. Example: a 100x20 text size
		// and one column holding 50x30 and 40x20 images give an offset of 110, height 70+20=90 and
		// width 160+20=180.
		if (m_Images != null) {
			m_ImageOffset = d.width + 10;
			int maxHeight = d.height;
			int width = d.width;
			for (int i = 0;i < m_Images.length;i++) {
				int subHeight = 0;
				int subWidth = 0;
				for (int j = 0;j < m_Images[i].length;j++) {
					subHeight += m_Images[i][j].getHeight() + 10; //Abstand zwischen den Bildern
					subWidth = Math.max(subWidth,m_Images[i][j].getWidth());
				}
				maxHeight = Math.max(maxHeight,subHeight);
				width += subWidth + 10; //Abstand zwischen den Bildern
			}
			d.height = maxHeight + 20; //10 pixel oben und unten
			d.width = width + 20; //10 pixel rechts + links
		}
		return d;		
	}    

	private static Image src = ImageFactory.loadImage(Icons.class,"popup_border_shadow.png");
	private static Image src2 = ImageFactory.loadImage(Icons.class,"popup_fixed_border_shadow.png");
	
	private static boolean recurse = false;
	
	public void paint(Graphics g, JComponent c) {
		// recurse is static and set around super.paint, so any paint re-entered from there returns
		// at once, for every tooltip.
		if (recurse) {
			RxLogWriter.LOG.debug("ToolTipUI:recurse");
			return;
		}
		Object embedded = null;
		JComponent parent = ((JToolTip) c).getComponent();
		if (parent != null) {
			embedded = parent.getClientProperty("CYREREX_TOOLTIP_IMAGE");
		}
		if (embedded != null && embedded instanceof Image) {
			g.drawImage((Image)embedded,1,1,null);
			g.setColor(Color.PINK);
			g.drawRect(0,0,c.getWidth() - 8,c.getHeight() - 8);
		}
		else {
			boolean fixed = false;
			if (parent != null && parent.getToolTipLocation(new MouseEvent(parent,0,0,0,0,0,0,false)) != null) {
				fixed = true;
			}
			Graphics2D g2 = (Graphics2D)g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
			
			
			// Light grey at alpha 229 of 255, so whatever lies behind shows faintly through.
			g2.setColor(new Color(240,240,240,229));
			g2.fillRoundRect(0,0,c.getWidth() - 1,c.getHeight() - 1,8,8);
			g2.setColor(LAFConstants.DARK38);
			g2.drawRoundRect(0,0,c.getWidth() - 1,c.getHeight() - 1,8,8);
			
			if (m_Images != null) {
				// Draws the columns at the positions getPreferredSize reserved, resetting y to the
				// 10 pixel top margin for each column.
				int offsetX = m_ImageOffset;
				int offsetY = 10;
				BufferedImage image = null;
				for (int i = 0;i < m_Images.length;i++) {
					int subWidth = 0;
					for (int j = 0;j < m_Images[i].length;j++) {
						image = m_Images[i][j];
						g.drawImage(image,offsetX,offsetY,null);
						offsetY += image.getHeight() + 10; //10 Pixel swischen den Bildern
						subWidth = Math.max(subWidth,image.getWidth());
					}
					offsetX += subWidth + 10;
					offsetY = 10;
				}
			}
		}
		recurse = true;
		// Opacity is cleared during the base-class paint, which draws the text shifted by one
		// pixel, and is then restored to its prior value.
		boolean o = c.isOpaque();
		c.setOpaque(false);
		g.translate(1,1);
		super.paint(g,c);
		c.setOpaque(o);
		recurse = false;
	}

}
