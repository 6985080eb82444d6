/*
 * Renders a 3D preview with a parallel-projection camera centred on the dialog's center point.
 * Each frame it draws a 2D overlay holding a caption and a column of four upper/lower jaw icons at
 * the right edge. Left clicks on those icons set which jaws are shown and pass the choice to the
 * dialog. initCanvas must run before rendering or mouse events, since they rely on gui_ and the
 * overlay image.
 */
package torrotor.surgery;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;

import javax.media.j3d.J3DGraphics2D;
import javax.swing.SwingUtilities;

import torrotor.jawtracking.RxCanvas3D;
import torrotor.res.ResImg3D;

import cyrerex.LAFConstants;

import ralradex.tools.RxLogWriter;

public class SplintPreviewCanvas3D extends RxCanvas3D{

	private SplintCreation splint_;
	private SplintCreationDialog gui_;
	
	/**
	 * Only INIT_TILT and INIT_EYE_POS feed into the reset camera position below; the pan and
	 * center values come from the parent and the dialog.
	 */
	private double INIT_TILT = -90d;
	private double INIT_EYE_POS = 100d;
	private double INIT_FOV = 60d;
	
	/**
	 * The four combinations of these flags map onto the four overlay icons, and the icon matching
	 * the current combination is drawn in its highlighted variant.
	 */
	boolean showUpper_ = true;
	boolean showLower_ = true;
	boolean transparentSplint_ = true;

	Font textFont_ = new Font("Arial", Font.PLAIN, 15);
	
	public SplintPreviewCanvas3D(GraphicsConfiguration graphicsConfiguration) {	
		super(graphicsConfiguration);
		
	}
	
	/**
	 * Requires gui.center_ to be set already, because it becomes the camera's reset target.
	 */
	public void initCanvas(SplintCreation splint, SplintCreationDialog gui){
		splint_ = splint;
		gui_ = gui;
		
		INIT_X = gui_.center_.x;
		INIT_Y = gui_.center_.y;
		INIT_Z = gui_.center_.z;
		// The reset position is stored first so that resetCamera applies it; zoom and projection
		// are then set on top of the reset view.
		setResetCameraPosition(INIT_PAN, INIT_TILT, INIT_X, INIT_Y, INIT_Z, INIT_EYE_POS);
		resetCamera();
		setZoom(0.175);
		setProjectionMode(ProjectionMode.PARALLEL);
		updateView();
	}
	
	/**
	 * When the canvas has zero width or height nothing is allocated, so m_OverlayG2D stays null
	 * and postRender skips the frame.
	 */
	private void allocateOverlayImages() {
		if (getWidth() > 0 && getHeight() > 0) {
			m_OverlayBufferedImage = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
			if (m_OverlayG2D != null)
				m_OverlayG2D.dispose();
			m_OverlayG2D = m_OverlayBufferedImage.createGraphics();
		} 
	}

	
	@Override
	public void postRender() {
		J3DGraphics2D j3dg2d = getGraphics2D();
		Graphics2D g2d = m_OverlayG2D;
		// The overlay is allocated lazily on the first frame; an allocation failure is logged and
		// the frame is drawn without an overlay.
		if (g2d == null) {
			try {
				allocateOverlayImages();
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
			g2d = m_OverlayG2D;
			if (g2d == null)
				return;
		}

		Composite oldComposite = g2d.getComposite();
		// Clearing to fully transparent pixels removes the previous frame's overlay and lets the
		// 3D scene show through.
		g2d.setComposite(AlphaComposite.Clear);
		g2d.fillRect(0, 0, getWidth(), getHeight());
		g2d.setComposite(oldComposite);

		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR);

		Font origFont = g2d.getFont();

		Font measFont = new Font("Arial", Font.PLAIN, 20);
		g2d.setFont(measFont);
		
		g2d.setFont(origFont);
		
		// Each icon is 32 pixels wide, placed 40 pixels from the right edge at y = 10, 50, 90 and
		// 130.
		int w = m_OverlayBufferedImage.getWidth();
		if(showUpper_ && !showLower_){
			g2d.drawImage(ResImg3D.loadImage("i_upper_32_s.png"), w-40, 10, null);
		}else{
			g2d.drawImage(ResImg3D.loadImage("i_upper_32.png"), w-40, 10, null);
		}
		if(showUpper_ && showLower_){
			g2d.drawImage(ResImg3D.loadImage("i_upper-lower_32_s.png"), w-40, 50, null);
		}else{
			g2d.drawImage(ResImg3D.loadImage("i_upper-lower_32.png"), w-40, 50, null);
		}
		if(showLower_ && !showUpper_){
			g2d.drawImage(ResImg3D.loadImage("i_lower_32_s.png"), w-40, 90, null);
		}else{
			g2d.drawImage(ResImg3D.loadImage("i_lower_32.png"), w-40, 90, null);
		}
		
		if(!showLower_ && !showUpper_){
			g2d.drawImage(ResImg3D.loadImage("i_upper-lower_not-selected_32_S.png"), w-40, 130, null);
		}else{
			g2d.drawImage(ResImg3D.loadImage("i_upper-lower_not-selected_32.png"), w-40, 130, null);
		}
		
		g2d.setFont(textFont_);
		g2d.setColor(LAFConstants.OBJECT_BROWSER_TEXT_DARK);
		String sec = ResImg3D.L_PREVIEW;
		g2d.drawString(sec, 5, 20);

		// The finished overlay is composited over the rendered scene in one draw call.
		j3dg2d.drawImage(m_OverlayBufferedImage, 0, 0,
				m_OverlayBufferedImage.getWidth(),
				m_OverlayBufferedImage.getHeight(), this);

		j3dg2d.flush(false);
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent mwe) {
		super.mouseWheelMoved(mwe);
		// After the zoom changes, every canvas in the dialog is redrawn so they stay in sync.
		gui_.updateAllCanvases();
	}
	
	@Override
	public void mouseClicked(MouseEvent me) {
		if (SwingUtilities.isLeftMouseButton(me)) {
			int w = m_OverlayBufferedImage.getWidth();
			// Bounds are inclusive and follow the icon layout in postRender. For example, a click
			// at (w-20, 60) falls in the 50..82 band and shows both jaws. Clicks in the 8-pixel
			// gaps between bands change nothing.
			if ((me.getX() >= w-40) && (me.getX() <= w-40+32)) {
				if((me.getY() >= 10) && (me.getY() <= 42)){
					showUpper_ = true;
					showLower_ = false;
					gui_.updateIOScanSwitch(showUpper_, showLower_);
				}else if((me.getY() >= 50) && (me.getY() <= 82)){
					showUpper_ = true;
					showLower_ = true;
					gui_.updateIOScanSwitch(showUpper_, showLower_);
				}else if((me.getY() >= 90) && (me.getY() <= 122)){
					showUpper_ = false;
					showLower_ = true;
					gui_.updateIOScanSwitch(showUpper_, showLower_);
				}else if((me.getY() >= 130) && (me.getY() <= 162)){
					showUpper_ = false;
					showLower_ = false;
					gui_.updateIOScanSwitch(showUpper_, showLower_);
				}
			}
		}
	}
	
	
	
	
}
