/*
 * Builds and caches background images filled with a vertical, mirrored or radial gradient, chosen
 * by one of a set of marker colours. The marker constants serve only as keys, and
 * getFadeBackground compares them by getRGB to pick the colours and style. Images are kept in a
 * static map keyed by a hash of the colour and the size, so a repeated request returns the same
 * BufferedImage instance. The map is a plain HashMap with no synchronization.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import cyrerex.LAFConstants;

/**
 * This class contains static fields colors
 * which symbolizes color fade rectangle background
 * and static list field - m_Fades - witch containing all the
 * available fade colors.
 * At the moment 11 fades available.
 * 
 */
public class ColorRectFade {
	
	
	/**
	 * Each constant is a key that selects a style in getFadeBackground and is not painted
	 * directly.
	 */
	public static Color BLUE_WHITE = new Color(0x01000001, true);
	public static Color BLUE_WHITE_BLUE = new Color(0x02000002, true);
	public static Color WHITE_BLUE = new Color(0x03000003, true);
	public static Color WHITE_BLUE_WHITE = new Color(0x04000004, true);

	public static Color GRAY_WHITE = new Color(0x05000005, true);
	public static Color GRAY_WHITE_GRAY = new Color(0x06000006, true);
	public static Color WHITE_GRAY = new Color(0x07000007, true);
	public static Color WHITE_GRAY_WHITE = new Color(0x08000008, true);

	public static Color BLUE_WHITE_SPOT = new Color(0x09000009, true);
	public static Color GRAY_WHITE_SPOT = new Color(0x0a00000a, true);	
	public static Color DARK_MODE = new Color(0x0B00000B, true);
			
	
	/**
	 * All the style keys, in declaration order.
	 */
	public static Color []  m_Fades = {BLUE_WHITE,	BLUE_WHITE_BLUE,
									WHITE_BLUE ,
										WHITE_BLUE_WHITE ,											
									GRAY_WHITE ,
										GRAY_WHITE_GRAY ,
										WHITE_GRAY ,
										WHITE_GRAY_WHITE ,
								
										BLUE_WHITE_SPOT,
										GRAY_WHITE_SPOT,	
										DARK_MODE
										};
	
	
	/**
	 * Rendered images by combined colour and size key. Entries are never removed.
	 */
	static HashMap<Integer, BufferedImage> m_ImageCache = new HashMap<Integer, BufferedImage>();
	
	
	/**
	 * Return a fade background for give color and width and height.
	 * @param fade
	 * @param width
	 * @param height
	 */
	public static BufferedImage getFadeBackground(Color fade, int width, int height) {

		// The key joins width and height as (width << 16) | height, adds the colour hash, then ORs
		// the colour's top byte back in. Width 100 and height 50 give 6553650 before the colour is
		// added.
		int hash = (fade.hashCode() & 0xff000000) | (((width << 16) | height) + fade.hashCode());
		
		BufferedImage image = m_ImageCache.get(hash);

		if (image == null) {

			image = new BufferedImage(width, height,BufferedImage.TYPE_INT_RGB);
			Color bluer=LAFConstants.DARK_BLUE;
			final Graphics2D g2 = image.createGraphics();

			// The two spot styles take the radial branch, and every other colour takes the linear
			// branch.
			if (fade.getRGB() != BLUE_WHITE_SPOT.getRGB() && fade.getRGB() != GRAY_WHITE_SPOT.getRGB())
			{			
				Color col1 = Color.BLACK;
				Color col2 = Color.WHITE;
				boolean single = false;
				boolean blank = false;

				// Dark mode and the first-named variants of each pair set single to true, giving
				// one top-to-bottom gradient. The mirrored variants fade out to the middle and
				// back.
				if (fade.getRGB() == DARK_MODE.getRGB())
				{
					col1 = new Color(0x161719);
					col2 = new Color(0x677483); 
					single = true;
				}
				else
				if (fade.getRGB() == BLUE_WHITE.getRGB() || fade.getRGB() == BLUE_WHITE_BLUE.getRGB()) {
					col1 = bluer;
					col2 = Color.WHITE;

					if (fade.getRGB() == BLUE_WHITE.getRGB())
						single = true;
				} else if (fade.getRGB() == WHITE_BLUE.getRGB() || fade.getRGB() == WHITE_BLUE_WHITE.getRGB()) {
					col1 = Color.WHITE;
					col2 = bluer;

					if (fade.getRGB() == WHITE_BLUE.getRGB())
						single = true;
				} else if (fade.getRGB() == GRAY_WHITE.getRGB() || fade.getRGB() == GRAY_WHITE_GRAY.getRGB()) {
					col1 = Color.GRAY;
					col2 = Color.WHITE;

					if (fade.getRGB() == GRAY_WHITE.getRGB())
						single = true;
				} else if (fade.getRGB() == WHITE_GRAY.getRGB() || fade.getRGB() == WHITE_GRAY_WHITE.getRGB()) {
					col1 = Color.WHITE;
					col2 = Color.GRAY;

					if (fade.getRGB() == WHITE_GRAY.getRGB())
						single = true;
				} else
					blank = true;
				
				
				if (blank) {
					g2.setColor(fade);
					g2.fillRect(0, 0, width, height);
				} else {

					int h = height;

					// Mirrored case: with height 100, rows 0 to 50 go from col1 to col2 and rows
					// 50 to 100 go back to col1.
					if (!single)
						h = height / 2;

					g2.setPaint(new GradientPaint(0, 0, col1, 0, h, col2));
					g2.fillRect(0, 0, width, h);

					if (!single) {
						g2.setPaint(new GradientPaint(0, h, col2, 0, height,
								col1));
						g2.fillRect(0, h, width, height - h);
					}
				}

				g2.dispose();
				
			

			} else {

				// Integer division is applied before the float conversion. Width 200 and height
				// 100 centre the spot at (100,50) with radius 100, white in the middle.
				final Point2D center = new Point2D.Float(width / 2, height / 2);
				final float radius = width / 2;
				final float[] dist = { 0.0f, 1.0f };
				Color[] colors;

				if (fade.getRGB() == GRAY_WHITE_SPOT.getRGB())
					colors = new Color[] { Color.WHITE, Color.GRAY };					
				else
					colors = new Color[] { Color.WHITE, bluer };
				
				
				final RadialGradientPaint p = new RadialGradientPaint(center,
						radius, dist, colors);

				g2.setPaint(p);
				g2.fillRect(0, 0, width, height);

				g2.dispose();
			}
		}
		
		// The image is put back even on a cache hit, which leaves the entry unchanged.
		m_ImageCache.put(hash, image);		
		
		return image;
	}
	
}
