/*
 * Paints status badges over thumbnails and derives thumbnail geometry for a scrollable panel.
 * drawPatches stacks small translucent 20-pixel discs down the left edge of a thumbnail rectangle,
 * one for each flag read from the decoded image and its CImage. It advances 24 pixels per drawn
 * badge, so only flags that are present take space. The showPatches field gates every badge.
 * thumbSizeCalculation takes thumbheight as its input, rewrites thumbwidth and thumbdist from it,
 * saves the height into the per-view field chosen by mode and intramode, then calls setMode with
 * the same mode.
 */
package belsatec.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.Scrollable;
import belsatec.res.img.ResImg;
import cyrerex.RomexisLookAndFeel;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;

/**
 * The browser panel shows image thumbnails.
 *
 */
public class ImageBrowserPanel extends JPanel implements Scrollable
{
    /**
     * Selects which stored height thumbSizeCalculation updates; the value 0 makes that calculation
     * do nothing.
     */
    int mode=1; // current browsing mode

    // -- thumb nails size
    int thumbwidth = 217;  // thumbnail width
    /**
     * Input to thumbSizeCalculation; outside mode 0, the width above and the distance below are
     * overwritten from it.
     */
    int thumbheight = 152; // thumbnail height
    int thumbdist = 31;    // distance between thumbnails

  boolean showPatches = true; // tells if the patches should be drawn on top of the images
  boolean showSmallHeadings = true; // tells if headings should be drawn

  // Inside category index
  boolean intramode = false; // true while browsing inside a category

  // -- The thumbnail height remembered for each view
  int m_AllImagesHeight = 100;
  /**
   * Like m_AllImagesHeight, these start at 100 and are overwritten by thumbSizeCalculation only
   * when mode is 2 without intramode, 3 or 4 respectively.
   */
  int m_CategoryGridHeight = 100;
  int m_CategoryFilmstripHeight = 100;
  int m_CategoryCarouselHeight = 100;

  private void drawPatches(Rectangle rec, Graphics2D g2, CDecodedImage cdi)
  {
    if (showPatches==false) return; // do not print anything

    // Badges start 2 pixels inside the thumbnail's top-left corner; x stays fixed while y grows
    // with each drawn badge.
    int patchoffsety = rec.y + 2;
    int patchoffsetx = rec.x + 2;

    // The 2-pixel stroke applies to every outline and line drawn below.
    g2.setStroke(new BasicStroke(2.0f));

    // -- if this is a stack - show it
    if (cdi.getShowStackFigure())
    {
      // Each badge uses this same translucent grey disc with a darker outline; alpha 148 of 255
      // lets the thumbnail show through.
      g2.setColor(new Color(128, 128, 128, 148));
      g2.fillOval((int)patchoffsetx, patchoffsety, 20, 20);
      g2.setColor(new Color(0, 0, 0, 148));
      g2.drawOval((int)patchoffsetx, patchoffsety, 20, 20);
      // Three horizontal bars 4 pixels apart inside the disc.
      g2.drawLine(patchoffsetx + 5, patchoffsety + 6, patchoffsetx + 5 + 10, patchoffsety + 6);
      g2.drawLine(patchoffsetx + 5, patchoffsety + 6 + 4, patchoffsetx + 5 + 10, patchoffsety + 6 + 4);
      g2.drawLine(patchoffsetx + 5, patchoffsety + 6 + 8, patchoffsetx + 5 + 10, patchoffsety + 6 + 8);
      // 24 is the 20-pixel disc plus a 4-pixel gap; for example, with the stack and archived flags
      // both set, the study badge starts at rec.y + 2 + 24 + 24 = rec.y + 50.
      patchoffsety+=24;
    }

    // -- if archived - show it
    if (cdi.isArchived())
    {
      g2.setColor(new Color(128, 128, 128, 148));
      g2.fillOval(patchoffsetx, patchoffsety, 20, 20);
      g2.setColor(new Color(0, 0, 0, 148));
      g2.drawOval((int)patchoffsetx, patchoffsety, 20, 20);

      // Two vertical sides joined by two ellipses sketch a cylinder.
      g2.drawLine((int)patchoffsetx + 5, patchoffsety + 4 + 4, (int)patchoffsetx + 5, patchoffsety + 5 + 7);
      g2.drawLine((int)patchoffsetx + 5 + 10, patchoffsety + 4 + 4, (int)patchoffsetx + 5 + 10, patchoffsety + 5 + 7);
      g2.drawOval((int)patchoffsetx + 5, patchoffsety + 4, 10, 4);
      g2.drawOval((int)patchoffsetx + 5, patchoffsety + 4 + 2 + 6, 10, 4);
      patchoffsety+=24;
    }

    // -- if in a study - show it
    if (cdi.getIsInStudy())
    {
      g2.setColor(new Color(128, 128, 128, 148));
      g2.fillOval((int)patchoffsetx, patchoffsety, 20, 20);
      g2.setColor(new Color(0, 0, 0, 148));
      g2.drawOval((int)patchoffsetx, patchoffsety, 20, 20);

      // A 2 by 2 grid of 4-pixel squares.
      g2.drawRect((int)patchoffsetx + 5, patchoffsety + 5, 4, 4);
      g2.drawRect((int)patchoffsetx + 5 + 6, patchoffsety + 5, 4, 4);
      g2.drawRect((int)patchoffsetx + 5, patchoffsety + 5 + 6, 4, 4);
      g2.drawRect((int)patchoffsetx + 5 + 6, patchoffsety + 5 + 6, 4, 4);
      patchoffsety+=24;      
    }

    // The first three badges come from cdi itself; the remaining ones need the CImage, so a null
    // CImage ends drawing after them.
    CImage cimage = cdi.getCImage();
    if (cimage==null) return; // do nothing

    // -- diagnose
    if (cimage.getDiagnose()!=null && cimage.getDiagnose().trim().length()>0)
    {
      // Only a diagnose containing non-whitespace text gets a badge; null or blank text is
      // skipped.
      g2.setColor(new Color(128, 128, 128, 148));
      g2.fillOval((int)patchoffsetx, patchoffsety, 20, 20);
      g2.setColor(new Color(0, 0, 0, 148));
      g2.drawOval((int)patchoffsetx, patchoffsety, 20, 20);
      // The font is saved and restored so that the caller's font is unchanged after each text
      // badge.
      Font oldf = g2.getFont();
      g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, 11));
      g2.setColor(new Color(0, 0, 0, 120));
      // Drawing the text twice, one pixel apart horizontally, thickens the glyphs.
      g2.drawString("AB", patchoffsetx + 3, patchoffsety + 14);
      g2.drawString("AB", patchoffsetx + 3 + 1, patchoffsety + 14);
      g2.setFont(oldf);
      patchoffsety+=24;

    }

    // -- tomogram
    if (cimage.getImageSubType() == 120)
    {
      g2.setColor(new Color(128, 128, 128, 148));
      g2.fillOval((int)patchoffsetx, patchoffsety, 20, 20);
      g2.setColor(new Color(0, 0, 0, 148));
      g2.drawOval((int)patchoffsetx, patchoffsety, 20, 20);
      Font oldf = g2.getFont();
      g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, 11));
      g2.setColor(new Color(0, 0, 0, 120));
      // A single letter is offset 7 instead of 3 so that it sits nearer the disc's centre.
      g2.drawString("T", patchoffsetx + 7, patchoffsety + 14);
      g2.drawString("T", patchoffsetx + 7 + 1, patchoffsety + 14);
      g2.setFont(oldf);
      patchoffsety+=24;
    }

    // -- segmented jaws
    if (cimage.hasSegmentedJaws())
    {
      g2.setColor(new Color(128, 128, 128, 148));
      g2.fillOval((int)patchoffsetx, patchoffsety, 20, 20);
      g2.setColor(new Color(0, 0, 0, 148));
      g2.drawOval((int)patchoffsetx, patchoffsety, 20, 20);
      Font oldf = g2.getFont();
      g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, 11));
      g2.setColor(new Color(0, 0, 0, 120));
      g2.drawString("4D", patchoffsetx + 3, patchoffsety + 14);
      g2.drawString("4D", patchoffsetx + 3 + 1, patchoffsety + 14);
      g2.setFont(oldf);
      patchoffsety+=24;
    }

    // -- IOs
    if (cimage.hasIOScans())
    {
      g2.setColor(new Color(128, 128, 128, 148));
      g2.fillOval((int)patchoffsetx, patchoffsety, 20, 20);
      g2.setColor(new Color(0, 0, 0, 148));
      g2.drawOval((int)patchoffsetx, patchoffsety, 20, 20);
      Font oldf = g2.getFont();
      g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, 11));
      g2.setColor(new Color(0, 0, 0, 120));
      // 15 - 1 gives the same baseline of 14 used by the other text badges.
      g2.drawString("IO", patchoffsetx + 5, patchoffsety + 15 - 1);
      g2.drawString("IO", patchoffsetx + 5 + 1, patchoffsety + 15 - 1);
      g2.setFont(oldf);
      patchoffsety+=24;
    }

    // -- Teeth
    if (cimage.hasSegmentedTooth())
    {
      g2.setColor(new Color(128, 128, 128, 148));
      g2.fillOval((int)patchoffsetx, patchoffsety, 20, 20);
      g2.setColor(new Color(0, 0, 0, 148));
      g2.drawOval((int)patchoffsetx, patchoffsety, 20, 20);
      Font oldf = g2.getFont();
      g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, 11));
      g2.setColor(new Color(0, 0, 0, 80));
      // This badge draws an icon instead of text; the icon is loaded on every call and drawn at
      // 60% opacity.
      ImageIcon icon = ResImg.loadIcon("small_tooth.png");
      g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER , (float)0.6));
      g2.drawImage(icon.getImage(), patchoffsetx + 4, patchoffsety + 4, null);
      g2.setFont(oldf);
      patchoffsety+=24;
    }
  }

    /**
     * Sets whether the small headings are drawn.
     */
    public void showSmallHeadings(boolean val)
    {
        showSmallHeadings = val;
    }

    /**
     * Derives thumbnail width and spacing from the thumbnail height, remembers the height
     * for the current view and reapplies the mode.
     */
    public void thumbSizeCalculation()
    {
        // In mode 0, width, distance and the stored heights are left untouched.
        if (mode==0) return; // does not apply to this mode
        // Integer arithmetic: a height of 152 gives a width of 3*152/2 = 228 and a distance of
        // 228/10+10 = 32; odd heights round down, so 101 gives a width of 151.
        thumbwidth = 3*thumbheight/2;
        thumbdist = thumbwidth/10+10;

        // Browsing inside a category in mode 2 shares the all-images height rather than the grid
        // height; a mode above 4 stores no height.
        if (mode==1 || (mode==2 && intramode==true)) m_AllImagesHeight = thumbheight;
        else if (mode==2) m_CategoryGridHeight = thumbheight;
        else if (mode==3) m_CategoryFilmstripHeight = thumbheight;
        else if (mode==4) m_CategoryCarouselHeight = thumbheight;

        // Called last so that the newly derived sizes are already in place when the mode is
        // reapplied.
        setMode(mode);
    }


}
