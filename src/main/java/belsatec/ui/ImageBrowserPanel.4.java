/*
 * A Swing panel that shows images grouped into categories and animates a carousel step between
 * neighbouring images of the selected category. Each navigation request moves curCarouselImage by
 * one inside the bounds of imagerects[currentcat]. A background thread then eases the shared jello
 * offset to zero while repaints run, and outside basic mode it hands the new image to the overview
 * listener. Thumbnails become rounded 61x65 icons cached per image ID, together with the hash of
 * the image they were built from. Because currentcat indexes both imagerects and the array from
 * getPics, the two must list categories in the same order.
 */
package belsatec.ui;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Hashtable;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import cyrerex.RomexisLookAndFeel;
import sellemex.res.img.RxLibImg;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;
import sellemex.melmetra.ImageAttrib;
import solmetra.types.CUser;

@SuppressWarnings("MagicConstant")
public class ImageBrowserPanel extends JPanel implements Scrollable {
  /**
   * Shared placeholder icons, loaded once at class initialisation and returned by
   * getNoPreviewImage when an image has neither a thumbnail nor a display image.
   */
  public static ImageIcon m_NoPreviewImageDarker = RxLibImg.loadIcon("icon_no_preview_darker.png");
  public static ImageIcon m_STLImage = RxLibImg.loadIcon("icon_stl.png");

  /**
   * The surface-model icon is picked from the overlay subtype, the stored type attribute or the
   * original file name, as getNoPreviewImage decides.
   */
  public static ImageIcon m_CadCamBuccal = RxLibImg.loadIcon("icon_cadcam_subtype_buccal.png");
  public static ImageIcon m_CadCamBite = RxLibImg.loadIcon("icon_cadcam_subtype_openbite.png");
  public static ImageIcon m_CadCamUpper = RxLibImg.loadIcon("icon_cadcam_subtype_upper.png");
  public static ImageIcon m_CadCamLower = RxLibImg.loadIcon("icon_cadcam_subtype_lower.png");
  public static ImageIcon m_CadCamScanbodyUpper = RxLibImg.loadIcon("icon_cadcam_subtype_scanbody_upper.png");
  public static ImageIcon m_CadCamScanbodyLower = RxLibImg.loadIcon("icon_cadcam_subtype_scanbody_lower.png");

  public static ImageIcon m_CadCamRestoration = RxLibImg.loadIcon("icon_cadcam_restoration.png");
  /**
   * This loads the same file as m_NoPreviewImageDarker, so project entries look like the generic
   * placeholder.
   */
  public static ImageIcon m_CadCamProject = RxLibImg.loadIcon("icon_no_preview_darker.png");

  public static ImageIcon m_JawTrackingUpperSegment = ResImg.loadIcon("upper_segment.png");
  public static ImageIcon m_JawTrackingLowerSegment = ResImg.loadIcon("lower_segment.png");
  public static ImageIcon m_JawTrackingUpperIoScan = ResImg.loadIcon("upper_io_scan.png");
  public static ImageIcon m_JawTrackingLowerIoScan = ResImg.loadIcon("lower_io_scan.png");

  /**
   * Holds one rectangle array per category index. The carousel clamps its steps to the length of
   * the array for currentcat and does nothing while that entry is null.
   */
  Rectangle[][] imagerects = new Rectangle[9][];
  Thread scrollerthread;
  /**
   * A value of -1 means no category is selected, and startScrollerThread ignores requests until
   * this becomes non-negative.
   */
  int currentcat = -1;
  int currentedit = -1;
  int currenteditcat = -1;

  /**
   * Returned as the tooltip position by getToolTipLocation.
   */
  int m_PopX, m_PopY;

  boolean closeOnDoubleClick = true;
  /**
   * Selects the six-list category set in getPics and suppresses prepareImageDblClicked after
   * animations; intramode overrides it with three intraoral lists.
   */
  boolean m_BasicMode = true;
  boolean intramode = false;
  Point storedPosition = null;

  JScrollPane m_ImagePanelScroll;

  IRxApplication m_App;

  IImgOverviewListener m_ImgOverviewListener;

  ArrayList<CDecodedImage> panImages;
  ArrayList<CDecodedImage> cbctImages;
  ArrayList<CDecodedImage> intraImages;
  ArrayList<CDecodedImage> cephImages;
  ArrayList<CDecodedImage> photoImages;
  ArrayList<CDecodedImage> volumeImages;
  ArrayList<CDecodedImage> caseImages;
  ArrayList<CDecodedImage> attImages;
  ArrayList<CDecodedImage> studyImages;
  ArrayList<CDecodedImage> intraOtherImages;
  ArrayList<CDecodedImage> intraPeriapicalImages;
  ArrayList<CDecodedImage> intraBitewingImages;

  boolean cardir = false;
  /**
   * The animation thread requests a repaint only while this is true and then clears it, so at most
   * one repaint request is outstanding until the flag is set again.
   */
  volatile boolean paintDone = true;
  int curCarouselImage = 0;
  int prevCarouselImage = 0;
  /**
   * Fraction of one image step still to animate: it starts at -0.95 for a forward step or 0.95 for
   * a backward one and is eased to 0.0.
   */
  double jello = 0.0;

  /**
   * A stacked image is passed on as its whole stack, so the listener opens every image of the
   * stack rather than the top one alone.
   */
  private void doubleClickImageOrImageStack(CDecodedImage cdimage) {
    if (cdimage.getStackedImages() == null) {
      m_ImgOverviewListener.imageDblClicked(cdimage);
    } else {
      m_ImgOverviewListener.imageDblClicked(cdimage.getStackedImages());
    }
  }

  public void onDoubleClick() {
    if (closeOnDoubleClick) {
      // The viewport position is captured before the overview is hidden, so the scroll offset at
      // close time is kept in storedPosition.
      storedPosition = m_ImagePanelScroll.getViewport().getViewPosition();
      if (m_CarouselScrollBar != null) {
        m_CarouselScrollBar.setVisible(false);
      }
      m_ImgOverviewListener.showOverview(false);
    }
  }

  /**
   * Counts navigation requests that arrive while an animation is still running; the counter is
   * reset whenever a new animation starts.
   */
  int interruptcounter = 0;
  /**
   * Set while the previous thread is interrupted and joined, so a request arriving in that window
   * returns immediately instead of starting a second thread.
   */
  volatile boolean interrupting = false;

  // Moves the carousel one image in the direction of r and animates the transition.
  private void startScrollerThread(int r) {
    // Nothing happens until a category is selected and its rectangles exist.
    if (imagerects != null && currentcat >= 0 && imagerects[currentcat] != null) {
      if (interrupting) {
        return;
      }
      int prevCand = curCarouselImage;
      int curCand = curCarouselImage;
      if (r > 0) {
        curCand++;
        cardir = true;
      } else {
        curCand--;
        cardir = false;
      }
      // Clamping makes a request at either end a no-op. For example, at index 0 with r < 0 the
      // candidate -1 becomes 0, equals prevCand, and the method returns without animating.
      if (curCand < 0) {
        curCand = 0;
      }
      if (curCand > imagerects[currentcat].length - 1) {
        curCand = imagerects[currentcat].length - 1;
      }
      if (prevCand == curCand) {
        return;
      }
      if (scrollerthread != null && scrollerthread.isAlive()) {
        // let a few requests pass before cutting the running animation short
        interruptcounter++;
        // Requests one to five during a running animation are dropped without moving the target.
        // The sixth interrupts the thread and waits for it to end before stepping.
        if (interruptcounter <= 5) {
          return;
        }
        interrupting = true;
        try {
          scrollerthread.interrupt();
          scrollerthread.join();
        } catch (Throwable e1) {
        }
      }
      interruptcounter = 0;
      prevCarouselImage = prevCand;
      curCarouselImage = curCand;
      currentedit = curCarouselImage;
      currenteditcat = currentcat;
      // The sign of the starting offset follows the step direction, and the thread's branch test
      // compares the same two indices.
      if (prevCarouselImage < curCarouselImage) {
        jello = -0.95;
      } else {
        jello = 0.95;
      }
      scrollerthread = new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            while (true) {
              if (prevCarouselImage < curCarouselImage) {
                // Large steps are used while far from zero and small ones near it. Forward from
                // -0.95, twelve steps of 0.075 reach -0.05, then steps of 0.025 reach 0, which is
                // about 14 ticks or roughly 280 ms at 20 ms each.
                if (jello < -0.1) {
                  jello += 0.075;
                } else {
                  jello += 0.025;
                }
                // On arrival the offset is clamped to exactly 0, a final repaint is issued and the
                // thread reference is cleared. Outside basic mode, the image now at
                // curCarouselImage is prepared through getPics()[currentcat].
                if (jello >= 0.0) {
                  jello = 0.0;
                  repaint();
                  scrollerthread = null;
                  if (!m_BasicMode) {
                    m_ImgOverviewListener.prepareImageDblClicked(getPics()[currentcat].get(curCarouselImage));
                  }
                  return;
                }
              } else {
                if (jello > 0.1) {
                  jello -= 0.075;
                } else {
                  jello -= 0.025;
                }
                if (jello <= 0.0) {
                  jello = 0.0;
                  repaint();
                  scrollerthread = null;
                  if (!m_BasicMode) {
                    m_ImgOverviewListener.prepareImageDblClicked(getPics()[currentcat].get(curCarouselImage));
                  }
                  return;
                }
              }
              // Skipping the repaint when the previous one has not finished keeps requests from
              // piling up while the offset keeps advancing.
              if (paintDone) {
                repaint();
                paintDone = false;
              }
              // An interrupt during the sleep ends the thread with jello left part-way. The next
              // step overwrites jello with ±0.95 before its own thread starts.
              try {
                Thread.sleep(20L);
              } catch (Exception ex) {
                return;
              }
            }
          } catch (Throwable e) {
            return;
          }
        }
      });
      // The first repaint shows the starting offset before the thread runs. interrupting is
      // cleared only after the new thread has started.
      repaint();
      scrollerthread.start();
      interrupting = false;
      return;
    }
  }

  /**
   * Both tables are keyed by image ID: one holds the finished icon, the other the hashCode of the
   * source image it was drawn from.
   */
  private Hashtable<Integer, ImageIcon> m_ImageIconCache = new Hashtable<Integer, ImageIcon>();
  private Hashtable<Integer, Integer> m_ImageIconHashCache = new Hashtable<Integer, Integer>();

  private Image getNoPreviewImage(CDecodedImage cdi) {
    CImage cimage = cdi.getCImage();

    // For this subtype, attribute 1100 gives an int type and attribute 1000 the original file
    // name. -1 and the empty string stand for an absent attribute.
    if (cimage.getImageInfo().getImageSubType() == 111) {
      ImageAttrib cadcamStlTypeAttrib = cimage.getAttrib(1100);
      ImageAttrib stlOrigNameAttrib = cimage.getAttrib(1000);

      int cadcamType = -1;
      String cadcamOrigName = "";

      if (cadcamStlTypeAttrib != null) {
        cadcamType = cadcamStlTypeAttrib.getIntValue();
      }
      if (stlOrigNameAttrib != null) {
        cadcamOrigName = stlOrigNameAttrib.getStringValue() != null ? stlOrigNameAttrib.getStringValue() : "";
        cadcamOrigName = cadcamOrigName.toLowerCase();
      }
      boolean isUpper = false;

      CSurfaceOverlay surfaceOverlay = null;
      // Only the first surface overlay is consulted, and a data position of 1 marks the upper jaw.
      if (cimage.getCSurfaceOverlays() != null && !cimage.getCSurfaceOverlays().isEmpty()) {
        surfaceOverlay = (CSurfaceOverlay) cimage.getCSurfaceOverlays().getFirst();
        isUpper = surfaceOverlay.getDataPosition() == 1;
      }


      // When neither attribute is present, the overlay alone decides: a restoration model wins,
      // then the subtype, and unrecognised subtypes fall back to the upper or lower icon.
      if (cadcamType <= -1 && cadcamOrigName.isEmpty()) {
        if (surfaceOverlay == null) {
          return m_STLImage.getImage();
        } else {
          if(surfaceOverlay.isRestorationModel()) {
            return ImageBrowserPanel.m_CadCamRestoration.getImage();
          }
          switch (surfaceOverlay.getSubType().toLowerCase()) {
            case "prep", "preop", "waxup", "unknown" -> {
              return isUpper ? ImageBrowserPanel.m_CadCamUpper.getImage() : ImageBrowserPanel.m_CadCamLower.getImage();
            }
            case "scanbody" -> {
              return isUpper ? ImageBrowserPanel.m_CadCamScanbodyUpper.getImage() : ImageBrowserPanel.m_CadCamScanbodyLower.getImage();
            }
            case "bite" -> {
              return ImageBrowserPanel.m_CadCamBuccal.getImage();
            }
            case "open" -> {
              return ImageBrowserPanel.m_CadCamBite.getImage();
            }

            default -> {
              return isUpper ? ImageBrowserPanel.m_CadCamUpper.getImage() : ImageBrowserPanel.m_CadCamLower.getImage();
            }
          }
        }
      } else {
        // Tests run in this order, and a file-name suffix or a stored type can match. For example,
        // "crown_upper.stl" hits the "upper.stl" test before the "crown" test and gets the upper
        // icon.
        if (cadcamOrigName.endsWith("pre-op.stl") || cadcamOrigName.endsWith("pre-opstl.stl") || cadcamType == 5) {
          return isUpper ? ImageBrowserPanel.m_CadCamUpper.getImage() : ImageBrowserPanel.m_CadCamLower.getImage();
        } else if (cadcamOrigName.endsWith("prep.stl") || cadcamOrigName.endsWith("prepstl.stl") || cadcamType == 6) {
          return isUpper ? ImageBrowserPanel.m_CadCamUpper.getImage() : ImageBrowserPanel.m_CadCamLower.getImage();
        } else if (cadcamOrigName.endsWith("opposing.stl") || cadcamOrigName.endsWith("opposingstl.stl") || cadcamType == 4) {
          return isUpper ? ImageBrowserPanel.m_CadCamUpper.getImage() : ImageBrowserPanel.m_CadCamLower.getImage();
        } else if (cadcamOrigName.endsWith("buccal.stl") || cadcamOrigName.endsWith("buccalstl.stl") || cadcamType == 3) {
          return ImageBrowserPanel.m_CadCamBuccal.getImage();
        } else if (cadcamOrigName.endsWith("bite.stl") || cadcamOrigName.endsWith("bitestl.stl") || cadcamType == 1) {
          return ImageBrowserPanel.m_CadCamBite.getImage();
        } else if (cadcamOrigName.endsWith("bite_trimmed.stl") || cadcamOrigName.endsWith("bite_trimmedstl.stl")) {
          return ImageBrowserPanel.m_CadCamBite.getImage();
        } else if (cadcamOrigName.endsWith("upper.stl") || cadcamOrigName.endsWith("upperstl.stl") || cadcamType == 7) {
          return ImageBrowserPanel.m_CadCamUpper.getImage();
        } else if (cadcamOrigName.endsWith("lower.stl") || cadcamOrigName.endsWith("lowerstl.stl") || cadcamType == 8) {
          return ImageBrowserPanel.m_CadCamLower.getImage();
        } else if (cadcamOrigName.contains("bridge") || cadcamOrigName.contains("crown") || cadcamOrigName.contains("restoration") || cadcamType == 0) {
          return ImageBrowserPanel.m_CadCamRestoration.getImage();
        } else {
          return m_STLImage.getImage();
        }
      }
    } else if (cimage.getImageInfo().getImageSubType() == 112) {
      // Only the exact text "Segmented upper jaw" selects the upper icon; any other value gives
      // the lower one.
      if(cimage.getStringAttrib(2).equals("Segmented upper jaw")) {
        return ImageBrowserPanel.m_JawTrackingUpperSegment.getImage();
      }
      else {
        return ImageBrowserPanel.m_JawTrackingLowerSegment.getImage();
      }
    } else if (cimage.getImageInfo().getImageSubType() == 113) {
      if(cimage.getStringAttrib(2).equals("IO-Scan upper")) {
        return ImageBrowserPanel.m_JawTrackingUpperIoScan.getImage();
      }
      else {
        return ImageBrowserPanel.m_JawTrackingLowerIoScan.getImage();
      }
    }
    else if(cimage.getImageInfo().getImageType() == 12 || (cimage.getImageInfo().getImageType() == 9 && cimage.getImageInfo().getImageSubType() == 130)) {
      return ImageBrowserPanel.m_CadCamProject.getImage();
    } else {
      return m_NoPreviewImageDarker.getImage(); // default no preview image here.
    }
  }

  /**
   * A cached icon is reused only when the current source image, chosen in the same order as below
   * (thumbnail, display image, placeholder), has the stored hash. Since Image does not override
   * hashCode, a new image object normally forces a rebuild.
   */
  private ImageIcon getIconImage(CDecodedImage cdi) {
    ImageIcon ii = m_ImageIconCache.get(cdi.getImageID());
    if (ii != null) {
      Integer hash = m_ImageIconHashCache.get(cdi.getImageID());
      Image bib = cdi.getImageThumbnail();
      if (bib == null) bib = cdi.getDisplayImage(true);
      if (bib == null) {
        bib = getNoPreviewImage(cdi);
      }
      if (hash.equals(bib.hashCode())) {
        return ii;
      }
    }
    // The canvas is four pixels taller than wide, and the translate below shifts the drawing down
    // by those four pixels.
    BufferedImage image = new BufferedImage(61, 65, BufferedImage.TYPE_INT_ARGB);

    Graphics2D g2 = image.createGraphics();
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
      g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

      g2.translate(0, 4);

      Image bi = cdi.getImageThumbnail();
      if (bi == null) bi = cdi.getDisplayImage(true);
      if (bi == null) {
        bi = getNoPreviewImage(cdi);
      }

      final int pw = bi.getWidth(null);
      final int ph = bi.getHeight(null);

      // crop the centered square of the source image
      int sxoff = 0;
      int syoff = 0;
      int sw = pw;
      int sh = ph;
      // For a 200x100 source, sw becomes 100 and sxoff 50. After trimming four pixels per side,
      // the region 54..146 by 4..96 is scaled into the 50x50 area at 5..55.
      if (pw <= ph) {
        sxoff = 0;
        sh = pw;
        syoff = (ph - pw) / 2;
      } else {
        syoff = 0;
        sw = ph;
        sxoff = (pw - ph) / 2;
      }

      g2.drawImage(bi, 5, 5, 55, 55, 0 + sxoff + 4, 0 + syoff + 4, (0 + sw - 4) + sxoff, (0 + sh - 4) + syoff, null);

      // A 3-pixel black rounded frame is drawn first, then a translucent white-to-grey gradient
      // rim just inside it. The saved paint is restored afterwards.
      g2.setColor(Color.BLACK);
      g2.setStroke(new BasicStroke(3));
      g2.drawRoundRect(3, 3, 54, 54, 20, 20);

      g2.setStroke(new BasicStroke(3));
      GradientPaint gp = new GradientPaint(2, 0, new Color(255, 255, 255, 64), 2, 40, new Color(128, 128, 128, 64));
      Paint oldp = g2.getPaint();

      g2.setPaint(gp);
      g2.drawRoundRect(4, 4, 52, 52, 16, 16);
      g2.setPaint(oldp);

      g2.dispose();
      ii = new ImageIcon(image);
      // Icon and source hash are stored together under the same ID, which is what the reuse test
      // at the top of this method relies on.
      m_ImageIconCache.put(new Integer(cdi.getImageID()), ii);
      m_ImageIconHashCache.put(new Integer(cdi.getImageID()), bi.hashCode());
      return ii;
  }

  /**
   * Get image arrays in category order.
   *
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public ArrayList<CDecodedImage>[] getPics() {
    // A new array is built on every call, but its entries are the panel's own lists, not copies.
    // Non-basic mode adds the volume, case and attachment lists, and drops the study list.
    ArrayList<CDecodedImage>[] pics = null;
    if (intramode) {
      pics = (ArrayList<CDecodedImage>[]) new ArrayList[]{intraOtherImages, intraPeriapicalImages, intraBitewingImages};
    } else
    if (m_BasicMode) {
      pics = (ArrayList<CDecodedImage>[]) new ArrayList[]{panImages, cbctImages, cephImages, photoImages, intraImages, studyImages};
    } else {
      pics = (ArrayList<CDecodedImage>[]) new ArrayList[]{panImages, cbctImages, cephImages, photoImages, intraImages, volumeImages, caseImages, attImages};
    }
    return pics;
  }

  /**
   * A person ID of 0 yields an empty string, and an ID with no matching user is returned as its
   * digits (42 gives "42"). The user list is searched linearly on every call.
   */
  public String getPersonName(int personid) {
    if (personid == 0) return "";
    for (CUser user : m_App.getUserList(false)) {
      if (user.getPersonID() == personid) return user.getName();
    }
    return "" + personid;
  }

  @Override
  public Point getToolTipLocation(MouseEvent we) {
    return new Point(m_PopX, m_PopY);
  }

  Dimension largesize = null;

  private volatile boolean inSetMode = false;
  /**
   * onDoubleClick hides this bar when the overview closes, and it may be null.
   */
  JScrollBar m_CarouselScrollBar;
  JScrollBar oldcsb;

  BufferedImage[] bfr;
  BufferedImage scrb;
}
