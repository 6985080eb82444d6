/*
 * Holds one image in decoded form and derives every view of it from a CImage record. decode turns
 * the stored bytes or transfer image into m_OrigImage; prepareImage then fixes the bit depth and
 * builds the lookup table, and regenerateImage replays the active image operations into
 * m_ProcessedImage. getDisplayImage turns the processed image into the image to draw, scaling
 * 16-bit gray data down to 8 bits. The processed, temp, display and levels images are caches that
 * most setters null out, so callers decode before processing and regenerate after changing
 * operations, rotation or mirroring. Undo, redo, crop, lock and study membership state sit
 * alongside and mostly delegate to CImage; nearly all members synchronize on the instance.
 */
package sellemex.types;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.LookupOp;
import java.awt.image.LookupTable;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javafx.scene.image.ImageView;

import javax.imageio.ImageIO;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;

import sellemex.second_opinion.SecondOpinionTools;
import sellemex.second_opinion.integration.JsonAnnotation;
import sellemex.second_opinion.integration.JsonToothPart;
import sellemex.tools.CephFilter;
import sellemex.tools.Filter;
import sellemex.tools.ImageStatistics;
import sellemex.tools.ImageTools;
import sellemex.tools.IpFile;
import sellemex.tools.Lut;
import sellemex.tools.MedianFilter;
import sellemex.melmetra.Annotation;
import sellemex.melmetra.ImageInfo;

/**
* A decoded image, including image and properties.
*/
public class CDecodedImage {

  /**
   * Source record holding image info, raw bytes, operations and annotations; most getters delegate
   * to it, so it has to be non-null except after cleanup(true).
   */
  private CImage          m_CImage;						// Linked image
  /**
   * Decoded pixels that every regeneration starts from; operations write into copies, but
   * invertOrig, scale16to12 and drawArchiveSymbol change these pixels in place.
   */
  private BufferedImage   m_OrigImage;  			// original image from CImage
  private BufferedImage   m_ProcessedImage;     // processed image
  /**
   * Second buffer for the ping-pong between filter passes: an operation writes into it, then the
   * former processed image becomes the next temp buffer, but never m_OrigImage, so the original is
   * not overwritten by the following pass.
   */
  private BufferedImage   m_TempImage;          // temp processed image
  /**
   * Built on demand by getDisplayImage from the processed or original image, and nulled whenever
   * processing changes so that it is rebuilt.
   */
  private BufferedImage   m_DisplayImage;       // display image
  /**
   * Kept as the target of the 16-to-8-bit conversion and reused while its size still matches the
   * processed image, so redraws do not allocate a new image each time.
   */
  private BufferedImage   m_DisplayImageBuffer; // buffer for display image
  /**
   * Snapshot taken by regenerateImage before the final levels operation; applyImageOp drops it for
   * every operation except levels.
   */
  private BufferedImage   m_LevelsImage;        // intermediate unfiltered image for levels tool

  /**
   * Largest sample found in the image, from the raw image or ImageStatistics; 0 means not yet
   * computed, which makes getMaxValue call prepareImage.
   */
  private int          m_ImageMaxVal;
  /**
   * 4095 is used for 12- and 16-bit images whose maximum is at most 4095; images needing 65535 are
   * divided down to 4095 by scale16to12 when prepareImage runs with rescale.
   */
  private int          m_MaxGray;             // maximum gray value (255, 4095 or 65535)
  private int          m_BitsPerPixel;        // bit depth of image
  private int          m_NumBands;            // number of bands in image
  /**
   * Buffer type produced by the last color conversion in prepareImage; a color image already of
   * this type is not converted again.
   */
  private int          m_ReformattedType = -1;// type of the reformatted color image
  /**
   * Shared by all instances: set to the TYPE_INT_RGB type on the first color conversion, after
   * which color images already of that type are not redrawn.
   */
  private static int   m_DefaultColorType = -1;

  private BufferedImage  m_ImageThumbnail;		// small representation of image

  // LUT and LookupOp for slider object and filtering
  private LookupTable   m_LookupTable;		// actual LookupTable object
  /**
   * Wraps m_LookupTable, so rewriting that table with the Lut helpers changes what this op
   * applies; both are created in prepareImage and shared with doLevelsOp, doFilter and invertOrig.
   */
  private LookupOp      m_LookupOp;

  /**
   * Set by operations, crop, rotation and the Second Opinion setters; while it is true and no
   * processed image exists, getDisplayImage rebuilds the image from the operation list.
   */
  private boolean m_Modified;               // flag indicating if modified

  // Min and max width for image thumbnails
  private static final int MAX_WIDTH = 256;
  private static final int MIN_WIDTH = 16;
  
  private static final int MIN_BRIGHTNESS = -150;
  private static final int MAX_BRIGHTNESS = 150;

  private static final double PCT_LOW = 0.05;
  private static final double PCT_HIGH = 0.05;

  private static final double MIN_GAMMA = 0.15;
  private static final double MAX_GAMMA = 1.50;

  /** recalculated LUT for 8-bit images */
  private byte[]        m_LUTable8 = new byte[256];

  /** selection status */
  private boolean       m_bSelected;

  private String m_EvaluationText;

  /** Z coordinate of image */
  protected double      m_ZCoord;
  public int          m_WindowWidth;
  public int          m_WindowCenter;

  // Set to true to use pseudocolors
  private boolean m_PseudoColorsEnabled = false;

  // Set to true to show this image's figure in the stacking gallery
  private boolean         m_ShowStackFigure = false;

  // Set to true to use auto contrast
  private boolean m_OptimizeContrastEnabled = false;

  // Indicates whether its folder was opened
  private boolean         m_FolderOpened = false;

  /** the archived status of this image */
  private boolean       m_isArchived = false;

  /** the list of CStudyImage channels this image is associated to, if not null */
  private LinkedList<CStudyImage>   m_isInStudy = null;

  /**
   * Crop rectangle in image pixels, taken from the crop operation or the crop annotation; null
   * means no crop, and getImageCroppedImage then returns its input unchanged.
   */
  private Rectangle m_ImageCropRect;

  private boolean m_ImageCropOn = true;// Set to true to apply image crop

  private int m_ImageCropType = 0; // 0=apply crop ,1 = zoom to selection, 2 = select crop

  private List<JsonAnnotation> m_SecondOpinionFindings = null;
  private List<JsonToothPart> m_SecondOpinionToothParts = null;
  /**
   * Starts as an empty list; the getter puts in a new empty list if a null was set.
   */
  private List<SecondOpinionAnnotation> m_SecondOpinionAnnotations = new ArrayList<>();

  // non-DICOM image, reference to study linked with the thumbnail Image
  CStudy                    m_ThumbnailLinkedStudy;

  ArrayList<CDecodedImage>  m_StackedImages;

  transient ImageView m_ImageViewFx;

  /** default constructor */
  private CDecodedImage() {
  }

  /**
   * constructor using CImage
   * @param cimage CImage member to use
   */
  public CDecodedImage(CImage cimage) {
          m_CImage = cimage;
          // The archived flag is copied here, but isArchived still asks the CImage while one is
          // linked.
          m_isArchived = m_CImage.isArchived();
          init();
  }

  /**
   * Swaps the linked record without touching the decoded pixels; decode returns early while
   * m_OrigImage is set, so the old pixels stay until setImage or cleanup clears them.
   */
  synchronized public void updateCImage(CImage cimage) {
          m_CImage = cimage;
          m_isArchived = m_CImage.isArchived();
  }

  /**
   * constructor using image info and raw image data
   * @param imageInfo structure containing basic information about image
   * @param arrImage image data as a raw byte array
   */
  public CDecodedImage(ImageInfo imageInfo, byte[] arrImage) {
          // Wraps the info and bytes in a new CImage; nothing is decoded until decode() is called.
          m_CImage = new CImage(imageInfo, arrImage);
          init();
  }

  /** complete copy from cdimage
   * @param cdimage the image to copy from
   */
  public void setFromCDecodedImage(CDecodedImage cdimage) {
        m_CImage.updateContents(cdimage.getCImage());
        // Original pixels, lookup table and lookup op are shared with cdimage by reference, not
        // copied, so invertOrig on either image changes the pixels of both.
        m_OrigImage = cdimage.m_OrigImage;
        m_BitsPerPixel = cdimage.m_BitsPerPixel;
        m_NumBands = cdimage.m_NumBands;
        m_ImageMaxVal = cdimage.m_ImageMaxVal;
        m_MaxGray = cdimage.m_MaxGray;
        m_ReformattedType = cdimage.m_ReformattedType;
        m_LookupTable = cdimage.m_LookupTable;
        m_LookupOp = cdimage.m_LookupOp;

        // Derived images are dropped, so the next display request rebuilds them from the shared
        // original.
        m_ProcessedImage = null;
        m_TempImage = null;
        m_DisplayImage = null;
        m_DisplayImageBuffer = null;
        m_LevelsImage = null;

        resetModifiedFlag();
  }

  /**
   * internal init
   */
  synchronized private void init() {
          m_bSelected = false;
  }

  /**
   * reformat string to contain leading zeros and underscores and check for valid gn 100, replace gn 100 with Vet setting if vet
   * @return quadrant string
   */
  public String getToothSelection() {
          ToothMask tm;

          // In vet mode the mask is built from both the tooth mask and the child mask and
          // formatted with GN setting 100 at index 2; otherwise only the main mask is used, with
          // index 0.
          if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VET)) {
                  tm = new ToothMask(getCImage().getImageInfo().getToothMask(), getCImage().getImageInfo().getToothMaskChild());
          } else {
                  tm = new ToothMask(getCImage().getImageInfo().getToothMask());
          }
          String qstr = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VET) ?  tm.makeQuadString( RxSettings.getGN(100, 2)) : tm.makeQuadString(RxSettings.getGN(100, 0));
          return qstr;
  }


  /**
   * set the study this image channel is linked to
   * @param isInStudy
   */
  synchronized public void setIsInStudy(CStudyImage isInStudy) {

          // The list is created lazily, so getCStudyImages returns null until the first study is
          // added.
          if (m_isInStudy == null)
                  m_isInStudy = new LinkedList<CStudyImage>();

          boolean found = false;

          // Membership is keyed by study ID, so a second CStudyImage for a study already linked is
          // not added and only logged.
          for (CStudyImage csi : m_isInStudy) {
                  if (csi.getStudyImage().getStudyID() == isInStudy.getStudyImage().getStudyID()) {
                          found = true;
                          break;
                  }
          }

          if (!found)
                  m_isInStudy.add(isInStudy);
          else
                  RxLogWriter.LOG.debug("CDecodedImage:setIsInStudy:image already belongs to study:"+isInStudy.getStudyImage().getStudyID()+":csi:"+isInStudy.getStudyImage().getStudyImageID());
  }

  /**
   * remove image from the study
   * @param studyId
   */
  synchronized public void removeFromStudy(int studyId) {

          if (m_isInStudy != null) {
                  CStudyImage toRemove = null;
                  // The loop keeps the last match and removes only that one entry; setIsInStudy
                  // keeps one entry per study, so there is at most one match.
                  for (CStudyImage csi : m_isInStudy) {
                          if (csi.getStudyImage().getStudyID() == studyId) {
                                  toRemove = csi;
                          }
                  }
                  if (toRemove != null)
                          m_isInStudy.remove(toRemove);
          }
  }

  synchronized public boolean getIsInStudy() {
          return m_isInStudy != null && !m_isInStudy.isEmpty();
  }

  /**
   * Returns the live list, or null if no study was ever added; changes made to it by callers
   * change this image's membership.
   */
  synchronized public LinkedList<CStudyImage> getCStudyImages() {
          return m_isInStudy;
  }

  /**
   * set the study this thumbnail image is linked to
   * @param study
   */
  public void setThumbnailLinkedStudy(CStudy study) {
          m_ThumbnailLinkedStudy = study;
  }

  /**
   * get the study this thumbnail image is linked to
   * @return linked study
   */
  public CStudy getThumbnailLinkedStudy() {
          return m_ThumbnailLinkedStudy;
  }

  synchronized public void setIsArchived(boolean isArchived) {
          m_isArchived = isArchived;
  }

  synchronized public boolean isArchived() {
          // The CImage flag wins while a record is linked; the local flag answers only after
          // cleanup(true) has dropped the record.
          if (m_CImage != null)
                  return m_CImage.isArchived();
          return m_isArchived;
  }

  /**
   * decode the currently selected image
   * @return true if successful
   * @exception Something went wrong
   */
  synchronized public boolean decode() throws Exception {
          boolean bResetImageArr = true;
          return decode(bResetImageArr);
  }

  /**
   * decode the currently selected image
   * @param bResetImageArr flag indicating whether to reset the original image byte array data
   * @return true if successful
   * @exception Something went wrong
   */
  synchronized public boolean decode(boolean bResetImageArr) throws Exception {
        return decode(bResetImageArr, true);
    }

  /**
   * Decodes once: later calls return true at once until setImage or cleanup clears m_OrigImage.
   * The rescale flag goes to prepareImage and decides whether 16-bit data above 4095 is divided
   * down to 12-bit range.
   */
  synchronized public boolean decode(boolean bResetImageArr, boolean rescale) throws Exception {

          boolean ret = false;

          if (m_OrigImage != null)
                  return true;

          // read image data in array and convert to BufferedImage
          byte[] arrImage = m_CImage.getArrImage();
          if (arrImage != null) {
                  // get requested file format
                  String format = null;
                  // Thumbnails are read as JPEG; full images use the format stored in their
                  // ImageInfo, and a null format, when there is no ImageInfo, is passed to IpFile
                  // unchanged.
                  if (m_CImage.isThumbnail())
                          format = "jpg"; // assume thumbnails are in jpeg format
                  else {
                          ImageInfo imageInfo = m_CImage.getImageInfo();
                          if (imageInfo != null)
                                  format = imageInfo.getImageFormat();
                  }
                  m_OrigImage = IpFile.readAsBufferedImage(arrImage, format );
          } else {
                  // Without a byte array the transfer image is used; if that is missing as well,
                  // m_OrigImage stays null and decode returns false.
                  TransferImage transferImage = m_CImage.getTransferImage();
                  if (transferImage != null)
                      m_OrigImage = transferImage.getAsBufferedImage();
          }

          // resetImageData runs only after the pixels have been read, so it cannot affect the
          // result of this decode.
          if (bResetImageArr)
                  m_CImage.resetImageData();

          // Runs even when m_OrigImage is null, because raw images take their bit depth and
          // maximum from CImage.getRawImage instead of a decoded image.
          prepareImage(rescale);

          if (m_OrigImage != null) {
                  ret =  true;
          }

          return ret;

  }

  /**
   * Draws the cylinder twice, dark gray shifted one pixel right and down, then red, so the red
   * outline gets a shadow; it paints into m_OrigImage itself.
   */
  synchronized private void drawArchiveSymbol() {

          if (m_OrigImage == null)
                  return;

          try {
                  Graphics2D g2d = m_OrigImage.createGraphics();
                  int width = m_OrigImage.getWidth();
                  int height = m_OrigImage.getHeight();
                  drawCylinder(g2d, Color.darkGray, width, height, 1, 1);
                  drawCylinder(g2d, Color.red, width, height, 0, 0);
                  g2d.dispose();

          } catch (Exception e) {
                  RxLogWriter.LOG.debug("CDecodedImage: drawArchiveSymbol: ");
                  RxLogWriter.LOG.catching( e );
          }
  }

  /**
   * Sizes follow the image: for 500x400, ellipseWidth = 100, ellipseHeight = 33 (capped at
   * height/6 = 66), cylinderHeight = 100 and stroke 7, so the top ellipse sits at x = (500 - 33) -
   * 100 = 367, y = 33, and the bottom one 100 pixels lower. All divisions are integer, so
   * Math.round does not change the values. If x would be negative, the symbol starts at the
   * horizontal middle instead.
   */
  synchronized private void drawCylinder(Graphics2D g2d, Color color, int width, int height, int offsetX, int offsetY) {
          int ellipseWidth = Math.round((width / 5));
          int ellipseHeight = Math.round((ellipseWidth / 3));
          int maxEllipseHeight = Math.round((height / 6));
          if (ellipseHeight > maxEllipseHeight)
                  ellipseHeight = maxEllipseHeight;
          int cylinderHeight = ellipseWidth;
          // For flat images the body height drops to height/6, keeping the two ellipses within the
          // image height.
          if ((cylinderHeight + ellipseHeight) > height)
                  cylinderHeight = maxEllipseHeight;
          float strokeWidth = (float) (ellipseWidth / 13);
          BasicStroke wideStroke = new BasicStroke(strokeWidth);
          g2d.setStroke(wideStroke);
          g2d.setColor(color);
          g2d.setRenderingHint(
                  RenderingHints.KEY_ANTIALIASING,
                  RenderingHints.VALUE_ANTIALIAS_ON);

          int yPos = ellipseHeight + offsetY;
          int xPos = (width - yPos) - ellipseWidth + offsetX;
          if (xPos < 0)
                  xPos = Math.round((width / 2)) + offsetX;
          Ellipse2D top = new Ellipse2D.Float((xPos), (yPos), ellipseWidth, ellipseHeight);
          g2d.draw(top);
          yPos += cylinderHeight;
          Ellipse2D bottom = new Ellipse2D.Float((xPos), (yPos), ellipseWidth, ellipseHeight);
          g2d.draw(bottom);
          // The two side lines join the vertical centres of the top and bottom ellipses at their
          // left and right bounds.
          Rectangle rTop = top.getBounds();
          int leftX = (int)rTop.getX();
          int rightX = (int)(rTop.getX() + rTop.getWidth());
          int topY = (int)Math.round(rTop.getY() + (rTop.getHeight() / 2d));
          Rectangle rBottom = bottom.getBounds();
          int bottomY = (int)Math.round(rBottom.getY() + (rBottom.getHeight() / 2d));
          g2d.drawLine(leftX, topY, leftX, bottomY);
          g2d.drawLine(rightX, topY, rightX, bottomY);
  }

  /**
   * set the original image data (INTERNAL)
   * @param bimage image data
   */
  synchronized public void setImage(BufferedImage bimage) {
      setImage(bimage, true);
  }

  /**
   * Replaces the original and drops every derived image, since they were built from the old
   * pixels; with null only the caches are cleared and prepareImage is skipped. The modified flag
   * is reset, so getDisplayImage shows the new pixels without replaying operations.
   */
  synchronized public void setImage(BufferedImage bimage, boolean rescale) {
          m_OrigImage = bimage;
          m_ProcessedImage = null;
          m_TempImage = null;
          m_DisplayImage = null;
          m_DisplayImageBuffer = null;
          m_LevelsImage = null;
          if (bimage != null)
                  prepareImage(rescale);
          resetModifiedFlag();
  }

  synchronized public void setProcessedImage(BufferedImage bimage) {
          m_ProcessedImage = bimage;
  }
  /**
   * Building the display image fills m_ProcessedImage as a side effect, by regenerating when
   * modified or by copying the original for 8-bit and color data; an unmodified 16-bit gray image
   * still yields null here.
   */
  synchronized public BufferedImage getProcessedImage() {
          if (m_ProcessedImage == null)
                  getDisplayImage(false);
          return m_ProcessedImage;
  }
  synchronized public BufferedImage getOrigImage() {
          return m_OrigImage;
  }

  synchronized public BufferedImage getLevelsImage() {
          return m_LevelsImage;
  }

  synchronized public void setLevelsImage(BufferedImage levelsImage) {
          m_LevelsImage = levelsImage;
  }

  /**
   * get the raw image
   * @return raw image data
   */
  public RawImage getRawImage() {
          return m_CImage.getRawImage();
  }

  /**
   * get the image data
   * @return processed BufferedImage of image, or the original image if there is none
   */
  synchronized public BufferedImage getImage() {
          // Falls back in order: the processed image, a decode when nothing is decoded yet (errors
          // are only logged), a display pass that may create the processed image, and finally the
          // original, which is what unprocessed 16-bit gray images return.
          if (m_ProcessedImage != null)
                  return m_ProcessedImage;
          // If there is no original Image yet,decode it
          if (m_OrigImage == null) {
                  try {
                          decode(true);
                    } catch (Exception ignored) {
                          RxLogWriter.LOG.error(ignored);
                    }
          }
          if (m_ProcessedImage == null)
                  getDisplayImage(false);
          if (m_ProcessedImage != null)
                  return m_ProcessedImage;
          return m_OrigImage;
  }

  /**
   * set the display image, scaled to 8 bit for 16 bit gray images
   * @param bi display image
   */
  synchronized public void setDisplayImage(BufferedImage bi) {

          // A null argument is ignored rather than clearing the display image, which is what
          // resetDisplayImage is for; 16-bit single-band images are stored already scaled to 8
          // bits.
          if (bi != null) {
                  if (m_BitsPerPixel == 16 && m_NumBands == 1) {
                          m_DisplayImage = ImageTools.scale16to8(bi);
                  } else
                          m_DisplayImage = bi;
          }
  }

  /**
   * get the image data for display
   * @return BufferedImage of image, as 8 bit
   */
  synchronized public BufferedImage getDisplayImage(boolean readOnly) {

          // The cached image is returned until resetDisplayImage or an operation nulls it. To
          // rebuild it, a modified image is first regenerated from its operation list; 16-bit
          // single-band data is then scaled to 8 bits with m_ImageMaxVal as full scale, while
          // other depths show the processed image itself.
          if (m_DisplayImage == null) {

                  // if contained data was modified, regenerate image
                  if (m_ProcessedImage == null) {
                          if (m_Modified)
                                  regenerateImage();
                  }
                  // .. otherwise use original image
                  if (m_ProcessedImage != null) {
                          if  (m_BitsPerPixel == 16 && m_NumBands ==1) {
                                  // Reuses the previous conversion buffer when the size still
                                  // matches, as after a levels change; after a 90-degree rotation
                                  // of a non-square image the sizes differ, so a new buffer is
                                  // made and kept for next time.
                                  if (m_DisplayImageBuffer != null && m_DisplayImageBuffer.getWidth() == m_ProcessedImage.getWidth() &&
                                          m_DisplayImageBuffer.getHeight() == m_ProcessedImage.getHeight())
                                          m_DisplayImage = ImageTools.scale16to8Int(m_ProcessedImage,m_DisplayImageBuffer, m_ImageMaxVal);
                                  else {
                                          m_DisplayImage = ImageTools.scale16to8Int(m_ProcessedImage, m_ImageMaxVal);
                                          m_DisplayImageBuffer = m_DisplayImage;
                                  }
                          } else {
                                  m_DisplayImage = m_ProcessedImage;
                          }
                  } else if (m_OrigImage != null) {

                          // Unprocessed 16-bit gray images are scaled straight from the original,
                          // leaving m_ProcessedImage null.
                          if  (m_BitsPerPixel == 16 && m_NumBands ==1)
                                  m_DisplayImage = ImageTools.scale16to8Int(m_OrigImage,m_ImageMaxVal);
                          else {
                                  // copy image data in case it is needed for processing
                                  if (readOnly) // if only the original image is wanted, no need to work on a copy
                                          return m_OrigImage;
                                  // The copy becomes both processed and display image, keeping
                                  // later in-place work on the processed image away from the
                                  // original pixels; on this path the current display image passed
                                  // in is null.
                                  m_ProcessedImage = ImageTools.copyImageData(m_OrigImage, m_DisplayImage, m_BitsPerPixel);
                                  m_DisplayImage = m_ProcessedImage;
                          }
                  } else
                          RxLogWriter.LOG.debug("CDecodedImage:getDisplayImage:m_OrigImage was null");
          }

          return m_DisplayImage;
  }

  /**
   * reset display image, used for enabling pseudocolor
   */
  synchronized public void resetDisplayImage() {
          m_DisplayImage = null;
  }

  /**
   * reset processed image
   */
  synchronized public void resetProcessedImage() {
          m_ProcessedImage = null;
  }
  /**
   * reset original image as thumbnail while freeing a copy of the image data
   * @return true if successful
   */
  synchronized public boolean resetImageAsThumbnail() {

          boolean detached = false;

          // Works only when a thumbnail exists: setImage(null) clears the caches, the thumbnail is
          // set again and then installed as the new original through setImage, which also prepares
          // it, and the CImage is flagged as a thumbnail so regenerateImage stops replaying
          // operations on it.
          BufferedImage thumb = getImageThumbnail();
          if (thumb != null) {

                 setImage(null);
                 setImageThumbnail(thumb);
                 setImage(thumb);
                 getCImage().setIsThumbnail(true);
                 resetModifiedFlag();
                 detached = true;

          } else
                  RxLogWriter.LOG.debug("CDecodedImage:resetImageAsThumbnail:no thumbnail for image, not freeing image data");

          return detached;
  }

  /**
   * get the image data
   * @return BufferedImage of (cropped) image
  */
  synchronized public BufferedImage getCropImage(boolean readOnly) {

          BufferedImage tempImage;

          // get crop region, if image has one
          CAnnotation cropReg = null;
          // Looks for annotations with status 1 and type 51, the crop region; when several match,
          // the last one in the list wins.
          LinkedList<CAnnotation> cannotations = getCImage().getCAnnotations();
          if (cannotations != null) {
              for (CAnnotation cann : cannotations) {
                  if (cann.getStatus() == 1 && cann.getType() == 51)
                      cropReg = cann;
              }
          }

          // if we have a crop region, try and crop using it
          if (cropReg != null) {
                  Annotation ann = cropReg.getAnnotation();
                  // Corners can be stored in either order, so min and max give the rectangle:
                  // (300,200) and (100,50) give x=100, y=50, width 200, height 150. A zero-size
                  // region falls back to the whole display image, and getSubimage shares pixel
                  // data with that image and throws if the region reaches past it.
                  int nMinX = Math.min(ann.getX1(), ann.getX2());
                  int nMaxX = Math.max(ann.getX1(), ann.getX2());
                  int nMinY = Math.min(ann.getY1(), ann.getY2());
                  int nMaxY = Math.max(ann.getY1(), ann.getY2());
                  int width = nMaxX - nMinX;
                  int height = nMaxY - nMinY;

                  if (width > 0 && height > 0) {
                          tempImage = getDisplayImage(readOnly).getSubimage(nMinX, nMinY, width, height);
                          return tempImage;
                  }

          }

          return getDisplayImage(readOnly);
  }

  /**
   * Same crop-region search as getCropImage, but only the rectangle is returned, falling back to
   * the full image size, which is -1 by -1 when nothing is decoded and no raw image exists.
   */
  synchronized public Rectangle getCropRectangle() {

          CAnnotation cropReg = null;

          LinkedList<CAnnotation> cannotations = getCImage().getCAnnotations();
          if (cannotations != null) {
              for (CAnnotation cann : cannotations) {
                  if (cann.getStatus() == 1 && cann.getType() == 51)
                      cropReg = cann;
              }
          }

          // if we have a crop region, try and crop using it
          if (cropReg != null) {
                  Annotation ann = cropReg.getAnnotation();
                  int nMinX = Math.min(ann.getX1(), ann.getX2());
                  int nMaxX = Math.max(ann.getX1(), ann.getX2());
                  int nMinY = Math.min(ann.getY1(), ann.getY2());
                  int nMaxY = Math.max(ann.getY1(), ann.getY2());
                  int width = nMaxX - nMinX;
                  int height = nMaxY - nMinY;

                  if (width > 0 && height > 0) {
                          return new Rectangle(nMinX,nMinY, width, height);
                  }

          }

          return new Rectangle(0,0,getWidth(), getHeight());
  }

    /**
     * get the maximum gray value
     * @return maximum gray value
     */
  synchronized public int getMaxGray() {
    // Zero means prepareImage has not run; calling it here, always with rescale true, can also
    // convert the original image and divide 16-bit data down.
    if (m_MaxGray == 0)
       prepareImage(true);
    return m_MaxGray;
  }

  synchronized public void setMaxValue(int max) {
          m_ImageMaxVal = max;
  }

  /**
   * get the max value present in the image data
   * @return max image value
   */
  synchronized public int getMaxValue() {
      if (m_ImageMaxVal == 0)
        prepareImage(true);
      return m_ImageMaxVal;
  }

  /**
   * get the number of bands in the image, e.g. 3 for RGB, 1 for color indexed or 8 Bit Grayscale
   * @return number of bands
   */
  synchronized public int getNumBands() {
    if (m_NumBands == 0)
       prepareImage(true);
    return m_NumBands;
  }

  /**
   * get the number of bits per pixel
   * @return number of bits per pixel
   */
  synchronized public int getBitsPerPixel() {
    if (m_BitsPerPixel == 0)
       prepareImage(true);
    return m_BitsPerPixel;
  }

  /**
   * set the number of bits per pixel
   * @param bitsPerPixel
   */
  synchronized public void setBitsPerPixel(int bitsPerPixel) {
    m_BitsPerPixel = bitsPerPixel;
  }

  /**
   * returns image width
   * @return image width in pixels
   */
  synchronized public int getWidth() {
          // The processed image is asked first because a 90 or 270 degree rotation swaps its width
          // and height against the original; -1 means nothing is decoded and there is no raw
          // image.
          if (m_ProcessedImage != null)
                  return m_ProcessedImage.getWidth();
          if (m_OrigImage != null)
                  return m_OrigImage.getWidth();
          if (m_CImage.isRawImage())
                  return m_CImage.getRawImage().getWidth();
          return -1;
  }

  /**
   * returns image height
   * @return image Height in pixels
   */
  synchronized public int getHeight() {
        if (m_ProcessedImage != null)
                return m_ProcessedImage.getHeight();
        if (m_OrigImage != null)
                return m_OrigImage.getHeight();
        if (m_CImage.isRawImage())
                return m_CImage.getRawImage().getHeight();
        return -1;
    }

  /**
   * set the Z coordinate
   * @param z
   */
  synchronized public void setZCoord(double z) {
    m_ZCoord = z;
  }

  /**
   * get the Z coordinate
   * @return z
   */
  synchronized public double getZCoord() {
  	return m_ZCoord;
  }

  synchronized public void setEvaluationText(String text) {
  	m_EvaluationText = text;
  }

  synchronized public String getEvaluationText() {
  	return m_EvaluationText;
  }

  /**
   * prepare image
   * If we want to work with standard LUTs, it's important to be sure we have 8 or 16 bits.
   */
  protected synchronized void prepareImage(boolean rescale) {

          // Raw images are always one gray band: 16-bit with the raw image's own maximum when a
          // 16-bit data array exists, otherwise 8-bit with maximum 255.
          if (m_CImage.isRawImage()) {

                          m_NumBands = 1;
                          RawImage rawImage = m_CImage.getRawImage();

                          if (rawImage.getData16() != null) {
                                  m_BitsPerPixel = 16;
                                  m_ImageMaxVal = rawImage.getMaxValue();
                          } else {
                                  m_BitsPerPixel = 8;
                                  m_ImageMaxVal = 255;

                          }

          } else {  // initiated from blank buffered image, get properties from image data buffer
              if (m_OrigImage != null) {

                  m_BitsPerPixel = ImageTools.getBitDepth(m_OrigImage);
                  m_NumBands = ImageTools.getNumberOfBands(m_OrigImage);

                  // 48- and 64-bit images are drawn into a narrower type: when the three color
                  // channels carry identical values the image becomes 16-bit gray, otherwise an
                  // int RGB image with the depth set to 24.
                  if (m_BitsPerPixel == 64 || m_BitsPerPixel == 48) {

                          if (ImageTools.isReduntantRGB(m_OrigImage)) {
                                  m_BitsPerPixel = 16;
                                  m_NumBands = 1;

                                  BufferedImage t = new BufferedImage(m_OrigImage.getWidth(),m_OrigImage.getHeight(),BufferedImage.TYPE_USHORT_GRAY);
                                  Graphics2D g2 = t.createGraphics();
                                  g2.drawImage(m_OrigImage, 0, 0, null);
                                  g2.dispose();

                                  m_OrigImage = t;

                          } else {

                                  m_BitsPerPixel = 24;
                                  m_NumBands = 1;

                                  BufferedImage t = new BufferedImage(m_OrigImage.getWidth(),m_OrigImage.getHeight(),BufferedImage.TYPE_INT_RGB);
                                  Graphics2D g2 = t.createGraphics();
                                  g2.drawImage(m_OrigImage, 0, 0, null);
                                  g2.dispose();

                                  m_OrigImage = t;

                          }
                  }

                  // The maximum is measured after any conversion, so it describes the pixels now
                  // stored in m_OrigImage.
                  int[] minMax = ImageStatistics.getMinMax(m_OrigImage, m_BitsPerPixel);
                  m_ImageMaxVal = minMax[1];

          }
      }

          if (m_BitsPerPixel > 0) {

              // 8-bit and color images use 255, deeper gray images 4095 unless their largest value
              // is above 4095. Example: a 16-bit image peaking at 3000 gets 4095; one peaking at
              // 40000 gets 65535 and, with rescale, is divided to a peak of 2500 and 4095.
              if (m_BitsPerPixel == 8 || m_BitsPerPixel == 24 || m_BitsPerPixel == 32)
                          m_MaxGray = 255;
              else if (m_ImageMaxVal > 4095)
                          m_MaxGray = 65535;
                  else
                          m_MaxGray = 4095;

              // prepare color and non color images so that image processing works as expected

              if ((m_BitsPerPixel == 24 || m_BitsPerPixel == 32) && (m_ReformattedType <= 0 || m_OrigImage.getType() != m_ReformattedType)) {
                      if (m_DefaultColorType <0 || m_OrigImage.getType() != m_DefaultColorType) {

                              BufferedImage bi= new BufferedImage(m_OrigImage.getWidth(), m_OrigImage.getHeight(),BufferedImage.TYPE_INT_RGB);
                              m_DefaultColorType = bi.getType();

                              // bitsPerPixel can be 24 or 32, ensure we have an int buffer
                              if (bi.getRaster().getDataBuffer() instanceof DataBufferInt && m_OrigImage.getRaster().getDataBuffer() instanceof DataBufferByte) {

                                    int[] data32 = ((DataBufferInt) bi.getRaster().getDataBuffer()).getData();
                                    byte[] data8 = ((DataBufferByte) m_OrigImage.getRaster().getDataBuffer()).getData();

                                    // four bands: contiguous ARGB copy if sizes fit
                                    if (m_NumBands == 4) {
                                          // A contiguous four-band buffer has exactly four bytes
                                          // per int pixel, e.g. 100 ints and 400 bytes for a 10x10
                                          // image; any other ratio means padding, so drawing is
                                          // used.
                                          if (data32.length == data8.length * 4)
                                               ImageTools.convertARGBBytesToInts(data32, data8);
                                          else {
                                                Graphics2D g2 = bi.createGraphics();
                                                g2.drawImage(m_OrigImage, 0, 0, null);
                                                g2.dispose();
                                          }
                                    }

                                    if (m_NumBands == 3) {

                                        boolean switch_rgb = true;

                                        // The channel-order flag given to the byte converter is
                                        // cleared only for TYPE_CUSTOM images.
                                        if (m_OrigImage.getType() == BufferedImage.TYPE_CUSTOM)
                                           switch_rgb = false;

                                        SampleModel sm = m_OrigImage.getRaster().getSampleModel();
                                        int scanlineStride = m_OrigImage.getWidth();

                                        // Three bytes per pixel without padding allows a direct
                                        // copy; otherwise the scanline stride decides: a 100-pixel
                                        // row with stride 300 is still contiguous, while a stride
                                        // such as 304 forces drawing.
                                        if (data32.length == data8.length*3) { // should work with continuous data

                                          ImageTools.convertRGBBytesToInts(data32, data8, 255, switch_rgb);

                                        } else {

                                                if (sm instanceof ComponentSampleModel) {
                                                      ComponentSampleModel csm = (ComponentSampleModel)sm;
                                                      scanlineStride = csm.getScanlineStride();
                                                }
                                                if (sm instanceof PixelInterleavedSampleModel) {
                                                      PixelInterleavedSampleModel pism = (PixelInterleavedSampleModel)sm;
                                                      scanlineStride = pism.getScanlineStride();
                                                }
                                                if (scanlineStride == m_OrigImage.getWidth()*m_NumBands) {
                                                      // copy to .. byte image still continuous
                                                      ImageTools.convertRGBBytesToInts(data32, data8, 255, switch_rgb);

                                                 } else {
                                                        Graphics2D g2 = bi.createGraphics();
                                                        g2.drawImage(m_OrigImage, 0, 0, null);
                                                        g2.dispose();

                                                }
                                            }
                                    }

                              } else {
                                  Graphics2D g2 = bi.createGraphics();
                                  g2.drawImage(m_OrigImage, 0, 0, null);
                                  g2.dispose();
                              }

                              // Depth and band count are read again from the converted image, and
                              // its type is remembered so a later prepareImage call does not
                              // convert it again.
                              m_OrigImage = bi;

                              m_BitsPerPixel = ImageTools.getBitDepth(m_OrigImage);
                              m_NumBands = ImageTools.getNumberOfBands(m_OrigImage);
                              m_ReformattedType = m_OrigImage.getType();

                      }
          }

          //create the Lookuptable
          if (!(m_CImage.getImageType() == 5 && m_CImage.getImageSubType() == 1) && m_BitsPerPixel > 0) {

        	  m_LookupTable = Lut.createLookupTable(m_BitsPerPixel);
        	  m_LookupOp = new LookupOp(m_LookupTable, null);

            }

          // convert 16 to 12 bits so that pixel operations work with nominal values
          if (m_MaxGray == 65535 && m_OrigImage != null && rescale)
                  scale16to12();

          }
  }

  /**
   * scale 16 to 12 bits
   */
  synchronized public void scale16to12() {

          // Divides every sample by 16 in place, so 65535 becomes 4095 and 40000 becomes 2500, and
          // records the new maximum; samples are read unsigned through & 0xffff. Below a maximum
          // of 4095 the pixels are left alone, but m_MaxGray still drops to 4095, so a second call
          // does nothing.
          if (m_MaxGray == 65535) {
                  if (m_ImageMaxVal >= 4095) {
                          short[] data = ImageTools.getArray16(m_OrigImage);
                          int nmax = 0;
                          for (int i = 0; i < data.length; i++) {
                                  int v = data[i] & 0xffff;
                                  v /= 16;
                                  if (v > nmax)
                                        nmax = v;
                                  data[i] = (short)v;
                          }
                          m_ImageMaxVal = nmax;
                  }
                  m_MaxGray = 4095;
          }
  }

  /**
   * determine if image is selected
   * @return true if selected
   */
  public boolean isSelected() {
          return m_bSelected;
  }

  /**
   * toggle selection status
   */
  public void toggleSelection() {
          m_bSelected = ! m_bSelected;
  }

  /**
   * set selection status
   * @param bSelected selection status
   */
  public void setSelected(boolean bSelected) {
          m_bSelected = bSelected;
  }

  // attribute query methods used by gallery (thumbnail)
  /**
   * get the CImage this decoded image is using
   * @return CImage
   */
  synchronized public CImage getCImage() {
          return m_CImage;
  }

  /**
   * get the image ID as given at CImage
   * @return Image ID
   */
  synchronized public int getImageID() {
          return m_CImage.getImageID();
  }

  synchronized public String getImageDateTime() {
          return m_CImage.getImageDateTime();
  }

  /**
   * get the image information object
   * @return ImageInfo object
   */
  synchronized public ImageInfo getImageInfo() {
          return m_CImage.getImageInfo();
  }

  /**
   * get the image type
   * @return DICOM type or RxImageType (e.g., panorama)
   */
  synchronized public int getImageType() {
          // Taken from ImageInfo each time; getImageTypeArr uses this value as an array index.
          return m_CImage.getImageInfo().getImageType();
  }

  /**
   * set the thumbnail image
   * @param imageThumbnail image to use
   */
  synchronized public void setImageThumbnail(BufferedImage imageThumbnail) {
          m_ImageThumbnail = imageThumbnail;
  }

  /**
   * get the thumbnail image
   * @return Thumbnail image, null if not set
   */
  synchronized public BufferedImage getImageThumbnail() {
          return m_ImageThumbnail;
  }

  /**
   * set the stacked images
   * @param stackedImages stacked images to use
   */
  synchronized public void setStackedImages(ArrayList<CDecodedImage> stackedImages) {
          m_StackedImages = stackedImages;
  }

  /**
   * get the stacked images
   * @return The images in the stack, including the top image.
   */
  synchronized public ArrayList<CDecodedImage> getStackedImages() {
          return m_StackedImages;
  }

  /**
   * set the thumbnail image Fx Object (actually an Fx ImageView)
   * @param imageThumbnail ImageView of the thumbnail
   */
  synchronized public void setImageThumbnailFx(ImageView imageThumbnail) {
          m_ImageViewFx = imageThumbnail;
  }

  /**
   * get the thumbnail image Fx Object, i.e. the ImageView containing the thumbnail
   * @return Thumbnail image Fx ImageView for gallery, null if never generated
   */
  synchronized public ImageView getImageThumbnailFx() {
          return m_ImageViewFx;
  }

  int m_ImageSortType = 0;

  synchronized public void setImageSortType(int sort_type) {
          m_ImageSortType = sort_type;
  }

  synchronized public int getImageSortType() {
          return m_ImageSortType;
  }

  /**
   * set the modified flag
   */
  synchronized public  void setModifiedFlag() {
          m_Modified = true;
  }

  /**
   * reset modified flag
   */
  synchronized public  void resetModifiedFlag() {
          m_Modified = false;
  }

  /**
   * return true if image was modified
   * @return true if image was modified
   */
  synchronized public boolean isModified() {
          return m_Modified;
  }

  /**
   * mirror the black/white color order
   */
  synchronized public void invertOrig() {

          // Changes the original pixels in place by writing the invert curve into the shared
          // lookup table, which stays there until another operation recalculates it; derived
          // images are not refreshed here.
          if (m_OrigImage == null)
                  return;

          Lut.calcInvertLut(m_LookupTable, m_MaxGray);
          m_LookupOp.filter(m_OrigImage,m_OrigImage);
  }

  /**
   * Records an operation on the CImage and applies it at once. Parameters from an 8-bit control
   * are stretched to the range of single-band images deeper than 8 bits: by 257 when the maximum
   * exceeds 4095, else by about 16.06, so a slider value of 128 becomes 32896 or about 2055.
   */
  synchronized public void addImageOp(CImageOp cimageOp, boolean op8Bit)  {

      // scale 8 bit parameter ranges to the image range
      if (op8Bit && m_BitsPerPixel > 8 && m_NumBands == 1) {

        if (m_ImageMaxVal > 4095)
                cimageOp.scaleParams(65535d/255d);
        else
                cimageOp.scaleParams(4095d/255d);
      }

      // Inactive operations are pruned from the CImage before the new one is appended;
      // applyImageOp then works on the current processed image instead of replaying the whole
      // list.
      cimageOp.setImageID(m_CImage.getImageID());
      m_CImage.removeInactiveImageOps();
      m_CImage.addImageOp(cimageOp);
      applyImageOp(cimageOp);
      setModifiedFlag();
  }

  /**
   * Bounds are checked against the current image size, and the far edge must stay strictly inside:
   * in a 100x100 image x=10 with width 89 passes, while width 90 reaches 100 and is rejected.
   */
  private synchronized boolean isROIInsideImage(int x, int y, int width, int height) {

      int imgWidth = getWidth();
      int imgHeight = getHeight();

      if (x < 0 || y < 0)
          return false;

      if (x + width < 0 || y + height < 0)
          return false;

      if (x >= imgWidth || y >= imgHeight)
          return false;

      if (x + width >= imgWidth || y + height >= imgHeight)
          return false;

      return true;

  }

  /**
   * apply image operation
   * @param cimageOp the image operation to apply
   */

  private synchronized void applyImageOp(CImageOp cimageOp) {
        // Applies one operation on top of m_ProcessedImage, creating it as a copy of the original
        // first. Lookup-table operations and the blur only choose biop and run through doFilter at
        // the end; levels, unsharp mask, local contrast, median, wedge and rotate-and-scale
        // produce their result in their own branch.
        BufferedImageOp biop = null;
        int opCode = cimageOp.getOperationCode();

        if (m_ProcessedImage == null)
                m_ProcessedImage = ImageTools.copyImageData(m_OrigImage, m_ProcessedImage, m_BitsPerPixel);

        // get annotations

        CAnnotation roi = null;
        // A non-zero annotation number restricts the operation to that annotation's rectangle,
        // with width X2 - X1 and height Y2 - Y1; a missing annotation or a rectangle not fully
        // inside the image makes the operation return without any change.
        int roiID = cimageOp.getAnnotationNumber();

        int x = 0, y = 0, w = 0, h = 0;	// region of interest

        if (roiID != 0) {
                roi = getCImage().getCAnnotation(roiID);
                if (roi == null) return;

                // if the ROI does not fit into the image, return
                x = roi.getAnnotation().getX1();
                y = roi.getAnnotation().getY1();
                w = roi.getAnnotation().getX2() - roi.getAnnotation().getX1();
                h = roi.getAnnotation().getY2() - roi.getAnnotation().getY1();

                if (!isROIInsideImage(x, y, w, h))
                    return;
            }

        if (opCode == 2) {	// update levels
                int minVal = cimageOp.getMinVal();
                int maxVal = cimageOp.getMaxVal();
                // A zero upper level means the image maximum, or, if that is unknown too, 255 for
                // 8-bit and color images and 4095 for the rest.
                if (maxVal == 0) {
                        maxVal = m_ImageMaxVal;
                        if (maxVal == 0) {
                                if (getBitsPerPixel() == 8 || getBitsPerPixel() == 24 || getBitsPerPixel() ==32 )
                                      maxVal = 255;
                                else
                                       maxVal = 4095;
                        }
                }
                double gamma = cimageOp.getGamma();
                double sharpen = cimageOp.getFilterAmount();
                // Levels read from the processed image and write into m_TempImage when its size
                // matches, otherwise into a new image; the former processed image then becomes the
                // temp buffer unless it is the original.
                BufferedImage tempDst = CDecodedImage.doLevelsOp(m_BitsPerPixel, roi, m_LookupTable, m_LookupOp, minVal, maxVal, gamma, sharpen, m_ProcessedImage, m_TempImage, null, null, null, null, m_MaxGray);

                // keep previous processed image as temp image unless it is the original
                if (m_ProcessedImage != m_OrigImage)
                  m_TempImage = m_ProcessedImage;
                else
                  m_TempImage = null;
                m_ProcessedImage = tempDst;
                biop = null; // executed operations, biop reserved for common filter operation

        } else if (opCode == 1) { // update contrast

                // The contrast curve is written into the shared lookup table, which m_LookupOp
                // reads when doFilter runs below.
                int contrast = cimageOp.getContrast();
                int brightness = cimageOp.getBrightness();
                Lut.calcContrastLut(m_LookupTable, contrast, brightness, m_MaxGray);
                biop = m_LookupOp;

        } else if (opCode == 4) { // invert image colors

                Lut.calcInvertLut(m_LookupTable, m_MaxGray);
                biop = m_LookupOp;

        } else if (opCode == 6) { // blur image

                // The low-pass op from Filter is applied by doFilter, limited to the ROI when one
                // is given.
                biop = Filter.getLowpassOp();

        } else if (opCode == 9) { // unsharp mask
                double radius = cimageOp.getFilterRadius(); // radius
                double amount = cimageOp.getFilterAmount(); // amount
                // For the unsharp mask the temp buffer is always replaced with a fresh compatible
                // image, while local contrast and median reuse an existing one.
                BufferedImage tempSrc = null, tempDst = null;

                // ensure fallback/temp image
                m_TempImage = ImageTools.createCompatibleImage(m_ProcessedImage);

                // ROI path: the region is copied into a small image, filtered there, then pasted
                // over a full copy of the processed image in m_TempImage; setRect(-x, -y, srcROI)
                // moves the region raster, whose coordinates start at (x, y), back to the small
                // image's origin.
                if (roi != null) {

                        tempSrc = ImageTools.createCompatibleImage(m_ProcessedImage, w, h);
                        tempDst = ImageTools.createCompatibleImage(m_ProcessedImage, w, h);

                        // get source raster
                        Raster srcRaster = m_ProcessedImage.getData();

                        // create subraster for dialog image
                        Rectangle roiRect = new Rectangle(x, y, w, h);
                        Raster srcROI = m_ProcessedImage.getData(roiRect);

                        // overwrite subraster with processed image data
                        tempSrc.getRaster().setRect(-x, -y, srcROI);

                    BufferedImage roiImage = Filter.applyUnsharpMask(m_MaxGray, tempSrc, tempDst, m_BitsPerPixel, radius, amount);


                    // get output ROI raster
                    final Raster roiRaster = roiImage.getData();

                    final WritableRaster dstRaster = m_TempImage.getRaster(); // create output raster;

                    //copy source image to target raster
                    dstRaster.setRect(0, 0, srcRaster);

                    // copy ROI to target raster
                    dstRaster.setRect(x, y, roiRaster);

                    // The full result now lives in m_TempImage, so the swap below makes it the
                    // processed image.
                    tempDst = m_TempImage;

            } else
                  tempDst = Filter.applyUnsharpMask(m_MaxGray, m_ProcessedImage, m_TempImage, m_BitsPerPixel, radius, amount);


                // keep previous processed image as temp image unless it is the original
            if (m_ProcessedImage != m_OrigImage)
                m_TempImage = m_ProcessedImage;
            else
                m_TempImage = null;
                m_ProcessedImage = tempDst;
                  biop = null; // executed operations, biop reserved for common filter operation

        } else if (opCode == 13) { // local contrast
        // Uses the same ROI scheme as the unsharp mask, with radius and amount read from the
        // operation.
        double radius = cimageOp.getFilterRadius();
        double amount = cimageOp.getFilterAmount();
                BufferedImage tempSrc = null, tempDst = null;

                // ensure fallback/temp image
                if (m_TempImage == null)
                        m_TempImage = ImageTools.createCompatibleImage(m_ProcessedImage);

                if (roi != null) {

                        tempSrc = ImageTools.createCompatibleImage(m_ProcessedImage, w, h);
                        tempDst = ImageTools.createCompatibleImage(m_ProcessedImage, w, h);

                
                        // get source raster
                        Raster srcRaster = m_ProcessedImage.getData();

                        // create subraster for dialog image
                        Rectangle roiRect = new Rectangle(x, y, w, h);
                        Raster srcROI = m_ProcessedImage.getData(roiRect);

                        // overwrite subraster with processed image data
                        tempSrc.getRaster().setRect(-x, -y, srcROI);

                    BufferedImage roiImage = Filter.applyLocalContrast(m_MaxGray, tempSrc, tempDst, m_BitsPerPixel, radius, amount);

                    // get output ROI raster
                    final Raster roiRaster = roiImage.getData();

                    final WritableRaster dstRaster = m_TempImage.getRaster(); // create output raster;

                    //copy source image to target raster
                    dstRaster.setRect(0, 0, srcRaster);

                    // copy ROI to target raster
                    dstRaster.setRect(x, y, roiRaster);

                    tempDst = m_TempImage;

                } else
                        tempDst = Filter.applyLocalContrast(m_MaxGray, m_ProcessedImage, m_TempImage, m_BitsPerPixel,radius,amount);

                if (m_ProcessedImage != m_OrigImage)
                    m_TempImage = m_ProcessedImage;
                else
                    m_TempImage = null;

                m_ProcessedImage = tempDst;
                    biop = null; // executed operations, biop reserved for common filter operation

        } else if (opCode == 8) { // median filter
                // Median filtering follows the same ROI scheme as the two filters above, and the
                // filter takes only the bit depth as a parameter.
                BufferedImage tempSrc = null, tempDst = null;

                // ensure fallback/temp image
                if (m_TempImage == null)
                        m_TempImage = ImageTools.createCompatibleImage(m_ProcessedImage);

                if (roi != null) {

                        tempSrc = ImageTools.createCompatibleImage(m_ProcessedImage, w, h);
                        tempDst = ImageTools.createCompatibleImage(m_ProcessedImage, w, h);

                        // get source raster
                        Raster srcRaster = m_ProcessedImage.getData();

                        // create subraster for dialog image
                        Rectangle roiRect = new Rectangle(x, y, w, h);
                        Raster srcROI = m_ProcessedImage.getData(roiRect);

                        // overwrite subraster with processed image data
                        tempSrc.getRaster().setRect(-x, -y, srcROI);

                        BufferedImage roiImage = MedianFilter.filter(tempSrc, tempDst, m_BitsPerPixel);

                        // get output ROI raster
                        final Raster roiRaster = roiImage.getData();

                        final WritableRaster dstRaster = m_TempImage.getRaster(); // create output raster;

                        //copy source image to target raster
                        dstRaster.setRect(0, 0, srcRaster);

                        // copy ROI to target raster
                        dstRaster.setRect(x, y, roiRaster);

                        tempDst = m_TempImage;

                } else {
                        tempDst = MedianFilter.filter(m_ProcessedImage, m_TempImage, m_BitsPerPixel);
                }

                if (m_ProcessedImage != m_OrigImage)
                    m_TempImage = m_ProcessedImage;
                else
                    m_TempImage = null;

                m_ProcessedImage = tempDst;

        } 
        else if (opCode == 12) { // Ceph wedge filter
        
        	// 8-bit images use the 8-bit wedge routine and every other depth the 16-bit one; both
        	// write into a fresh temp buffer before the swap.
        	int nWedgeLeft = cimageOp.getCephWedgeLeft();
            int nWedgeRight = cimageOp.getCephWedgeRight();
            double dGamma = cimageOp.getCephGamma();
            boolean bLeft = cimageOp.getCephLeft();
			       
            // ensure fallback/temp image
            m_TempImage = ImageTools.createCompatibleImage(m_ProcessedImage);
            
            if (m_BitsPerPixel == 8) {
                CephFilter.cephWedgeApplyWithLevels8(m_ProcessedImage, m_TempImage, nWedgeLeft, nWedgeRight, dGamma, bLeft);
            } else {
                CephFilter.cephWedgeApplyWithLevels16(m_ProcessedImage, m_TempImage, nWedgeLeft, nWedgeRight, dGamma, bLeft);            	
            }

            // The wedge result becomes the processed image, and the old processed image is kept as
            // the next temp buffer unless it is the original.
            BufferedImage b = m_ProcessedImage;
            m_ProcessedImage = m_TempImage;
            
            if (b != m_OrigImage)
                m_TempImage = b;
            else
                m_TempImage = null;
                biop = null; // executed operations, biop reserved for common filter operation

            } else if (opCode == 14) { // Scale and rotate the current image

                // Parameters 13 to 16 hold angle, centre and scale; the result replaces the
                // processed image directly and the temp buffer is left as it was.
                double rot_angle = cimageOp.getParam(13);
                double rot_x = cimageOp.getParam(14);
                double rot_y = cimageOp.getParam(15);
                double rot_scale = cimageOp.getParam(16);
              	
                m_ProcessedImage = ImageTools.rotateAndScale(m_ProcessedImage, rot_angle, rot_x, rot_y, rot_scale, false, null);
            
        }

        // do common filter operation
        if (biop != null)
                doFilter(biop, roi);

        // invalidate temporary images
        m_DisplayImage = null;
        if (opCode != 2) // levels intermediate image is kept for plotting
          m_LevelsImage = null;

  }

/**
 * Perform the levels operation
 * @param m_Low low input level
 * @param m_High high input level
 * @param m_Gamma gamma value
 * @param m_Sharpen sharpen level
 * @return the processed image
 */

public static BufferedImage doLevelsOp(int m_nBitsPerPixel, CAnnotation m_ROI, LookupTable m_LookupTable, LookupOp m_LookupOp,
        double m_Low, double m_High, double m_Gamma, double m_Sharpen, BufferedImage m_OrigImage, BufferedImage m_ProcessedImage, int[] m_PlotLUTable, int[] m_LinearLUTable, byte[] m_NewLUTable8, short[] m_NewLUTable16, int m_MaxGray) {

        // Static and driven only by its arguments: the m_-prefixed names are parameters, the
        // source is m_OrigImage and the result is m_ProcessedImage, reused when its size matches
        // and created otherwise. Tables passed as null are allocated with m_MaxGray+1 entries; a
        // non-null m_PlotLUTable receives the resulting curve for plotting, and the identity table
        // is used to sample the shared LookupTable for that plot.
        if (m_LinearLUTable == null) {
                m_LinearLUTable = new int[m_MaxGray+1];
                m_LinearLUTable[0] = 0;
                for (int i = 1; i < m_MaxGray; i++) {
                        m_LinearLUTable[i] = i;
                }
        }

        if (m_NewLUTable8 == null)
                m_NewLUTable8 = new byte[m_MaxGray+1];

        if (m_NewLUTable16 == null)
                m_NewLUTable16 = new short[m_MaxGray+1];
        if (m_ProcessedImage == null || m_ProcessedImage.getWidth() != m_OrigImage.getWidth() || m_ProcessedImage.getHeight() != m_OrigImage.getHeight())
                 m_ProcessedImage = ImageTools.createCompatibleImage(m_OrigImage);


        // Pixel count for the contiguous 8-bit loop, which treats one array entry as one pixel.
        int nImgSize = m_OrigImage.getWidth() * m_OrigImage.getHeight();

        // Roi (if 0, whole image)
        int sub_x = 0, sub_y = 0, sub_w = 0, sub_h = 0;
        // The ROI is X1, Y1 with width X2 - X1 and height Y2 - Y1; the caller applyImageOp has
        // already checked that it lies inside the image.
        if (m_ROI != null) {
            sub_x = m_ROI.getAnnotation().getX1();
            sub_y = m_ROI.getAnnotation().getY1();
            sub_w = m_ROI.getAnnotation().getX2() - m_ROI.getAnnotation().getX1();
            sub_h = m_ROI.getAnnotation().getY2() - m_ROI.getAnnotation().getY1();
        }

        // The 8-bit ROI path writes the curve into the shared LookupTable so LookupOp can filter
        // only the region; without a ROI a separate byte table is applied to the arrays, as
        // dataP[i] = table[dataO[i] & 0xff], where & 0xff turns byte -1 into index 255.
        if (m_nBitsPerPixel == 8) {

            // ROI: filter the ROI part and copy it into a copy of the source
            if (m_ROI != null) {

                    // Calculate new LUT
                    Lut.calcLut8(m_LookupTable, true, (int)m_Low, (int)m_High, m_Gamma);

                    // for slider
                    if (m_PlotLUTable != null) {
                            // Passing the identity table through the lookup yields the curve
                            // itself; the mask keeps the unsigned 8-bit value.
                            m_LookupTable.lookupPixel(m_LinearLUTable, m_PlotLUTable);
                            for (int i = 0; i < m_PlotLUTable.length; i++)
                                    m_PlotLUTable[i] &= 0xff;
                    }

                    // Apply LUT to ROI part of source
                    BufferedImage roiImage = m_LookupOp.filter(m_OrigImage.getSubimage(sub_x, sub_y, sub_w, sub_h), null);

                    // apply sharpens
                    if (m_Sharpen != 0.0) {
                            ImageTools.sharpen8bit(roiImage, m_Sharpen);
                    }

                    // get source and destination raster
                    Raster srcRaster = m_OrigImage.getData();
                    WritableRaster dstRaster = m_ProcessedImage.getRaster();

                    // create target (destination) image first as a copy of source image (generic code)
                    dstRaster.setRect(0, 0, srcRaster);

                    // then add ROI
                    Raster roiRaster = roiImage.getData();
                    dstRaster.setRect(sub_x, sub_y, roiRaster);


            } else { // no ROI

                    // Calculate new LUT
                    Lut.calcLut8(m_NewLUTable8, true, (int)m_Low, (int)m_High, m_Gamma);

                    // for slider
                    if (m_PlotLUTable != null) {
                            for (int i = 0; i < m_NewLUTable8.length; i++)
                                    m_PlotLUTable[i] = m_NewLUTable8[i] & 0xff;
                    }

                    // for continuous speed
                    byte[] dataO = ImageTools.getContiguousArray8(m_OrigImage);
                    // The contiguous arrays hold one byte per pixel in the same order for source
                    // and destination, so index i is the same pixel in both.
                    byte[] dataP = ImageTools.getContiguousArray8(m_ProcessedImage);

                    // Apply LUT
                    for (int i = 0; i < nImgSize; i++)
                            dataP[i] = m_NewLUTable8[dataO[i] & 0xff];

                    // sharpen
                    if (m_Sharpen != 0.0)
                    	ImageTools.sharpen8bit(m_ProcessedImage, m_Sharpen);
	              }

        } else if (m_nBitsPerPixel == 12 || m_nBitsPerPixel == 16) {

            if (m_ROI != null) {
                    // The top index of the 16-bit curve is m_MaxGray - 1 but at least 4095: with
                    // m_MaxGray 4095 it stays 4095, with 65535 it is 65534.
                    int max = (m_MaxGray)-1;
                    if (max < 4095) max = 4095;
                    // Calculate new LUT
                    Lut.calcLut16(m_LookupTable, true, (int) m_Low, (int) m_High, m_Gamma, max);

                    // for slider
                    if (m_PlotLUTable != null) {
                            m_LookupTable.lookupPixel(m_LinearLUTable, m_PlotLUTable);
                            for (int i = 0; i < m_PlotLUTable.length; i++)
                                    m_PlotLUTable[i] &= 0xffff;
                    }

                  // apply real before sharpen
                  BufferedImage roiImage = m_LookupOp.filter(m_OrigImage.getSubimage(sub_x, sub_y, sub_w, sub_h), null);

                  // apply sharpen
                  if (m_Sharpen != 0.0) {
                          ImageTools.sharpen12bit(roiImage, m_Sharpen);
                  }

                  // get source raster
                  Raster srcRaster = m_OrigImage.getData();

                  // create target (destination) image first as a copy of source image (generic code)
                  final WritableRaster dstRaster = m_ProcessedImage.getRaster();
                  dstRaster.setRect(0, 0, srcRaster);

                  // then add ROI
                  final Raster roiRaster = roiImage.getData();
                  dstRaster.setRect(sub_x, sub_y, roiRaster);
        } else {

            // Calculate new LUT
            Lut.calcLut16(m_NewLUTable16, m_NewLUTable16.length-1, true, (int) m_Low, (int) m_High, m_Gamma);

            // for slider
            if (m_PlotLUTable != null) {
                // Without a ROI the curve fills a short table of m_MaxGray+1 entries that
                // shortLutThreaded applies to the whole sample array; the plot copy is read as
                // unsigned 16-bit values.
                for (int i = 0; i < m_NewLUTable16.length; i++)
                    m_PlotLUTable[i] = m_NewLUTable16[i] & 0xffff;
            }

            // for countiguous speed
            short[] dataO = ImageTools.getContiguousArray16(m_OrigImage);
            short[] dataP = ImageTools.getContiguousArray16(m_ProcessedImage);

            // Apply LUT
            ImageTools.shortLutThreaded(dataO, dataP, m_NewLUTable16);

            // apply sharpen
            if (m_Sharpen != 0.0)
            	ImageTools.sharpen12bit(m_ProcessedImage, m_Sharpen);
        }
    } else if (m_nBitsPerPixel == 24 || m_nBitsPerPixel == 32) {

      // Calculate new LUT
      Lut.calcLut8(m_NewLUTable8, true, (int) m_Low, (int) m_High, m_Gamma);

      // for slider
      if (m_PlotLUTable == null)
              m_PlotLUTable = new int[m_NewLUTable8.length];
      // A plot table is always allocated in this branch because the int path below uses it as its
      // lookup table; its entries are the unsigned values 0 to 255 of the byte curve.
      if (m_PlotLUTable != null) {
              for (int i = 0; i < m_NewLUTable8.length; i++)
                         m_PlotLUTable[i] = m_NewLUTable8[i] & 0xff;
      }
      // Whole-image int buffers are mapped per channel by intRGBLutThreaded; with a ROI or a byte
      // buffer the three-bytes-per-pixel path is used.
      if (m_OrigImage.getRaster().getDataBuffer() instanceof DataBufferInt && m_ROI == null) { // 32 Bit

               int[] dataO = ((DataBufferInt) m_OrigImage.getRaster().getDataBuffer()).getData();
               int[] dataP = ((DataBufferInt) m_ProcessedImage.getRaster().getDataBuffer()).getData();
               // Apply LUT directly on ints
               ImageTools.intRGBLutThreaded(dataO, dataP, m_PlotLUTable);

              // sharpen
              if (m_Sharpen != 0.0)
                      ImageTools.sharpenIntRGBbit(m_ProcessedImage, m_Sharpen);

          } else { // 24 Bit

              // Both arrays hold three bytes per pixel; when the processed image is int-backed,
              // the block further down writes the result back into its ints.
              byte[] dataO = ImageTools.getContiguousArray24(m_OrigImage);
              byte[] dataP = ImageTools.getContiguousArray24(m_ProcessedImage);

              //TODO debug and verify ROI for 24 bit bands, probably need to use subimage
              if (m_ROI != null) {

                      int index = 0;

                      for (int i = 0; i < m_OrigImage.getHeight(); i++) {
                          for (int j = 0; j < m_OrigImage.getWidth(); j++) {
                              // Row-major with three bytes per pixel: in a 100-pixel-wide image,
                              // row 2, column 5 starts at (2*100 + 5)*3 = 615. Pixels inside the
                              // ROI are mapped, the others copied unchanged.
                              index = (i * (m_OrigImage.getWidth())+ j)*3;
                              if (i >= sub_y && i < sub_y + sub_h && j >= sub_x && j < sub_x + sub_w) {
                                  dataP[index] = m_NewLUTable8[dataO[index] & 0xff];
                                  dataP[index + 1] = m_NewLUTable8[dataO[index + 1] & 0xff];
                                  dataP[index + 2] = m_NewLUTable8[dataO[index + 2] & 0xff];
                              } else {
                                  dataP[index] = dataO[index];
                                  dataP[index + 1] = dataO[index + 1];
                                  dataP[index + 2] = dataO[index + 2];

                              }
                          }

                      }

              } else {

                      // Apply LUT on bytes directly
                      ImageTools.byteLutThreaded(dataO, dataP, m_NewLUTable8);

                      // apply sharpen
                      if (m_Sharpen != 0.0) {
                              ImageTools.sharpen24bit(dataP, m_ProcessedImage.getWidth(), m_ProcessedImage.getHeight(), m_Sharpen);
                      }
              }
              // write updated bytes back into the integer buffer used for color representation in java
              if (m_ProcessedImage.getRaster().getDataBuffer() instanceof DataBufferInt) {
                      int[] buf = ((DataBufferInt) m_ProcessedImage.getRaster().getDataBuffer()).getData();
                      int pixels = buf.length;
                      int bpixels = dataP.length;
                      if (pixels*3 != bpixels)
                              RxLogWriter.LOG.debug("LevelsDlg:incompatible databuffers!");
                      else
                              ImageTools.convertRGBBytesToInts(buf, dataP, 255);

              }

          }

    }

      return m_ProcessedImage;

}

  /**
   * regenerate image data for display, used when image modified, e.g. after image rotation
   */
  synchronized public void regenerateImage() {

          // Don't regenerate when this is a thumbnail
          if (m_CImage == null || m_CImage.isThumbnail())
                  return;

          // reset temporary images
          m_TempImage = null;
          // Rebuilds the processed image from scratch: caches are dropped, rotation and mirroring
          // from ImageInfo are applied to the original, every status-1 operation is replayed in
          // list order, and the crop is resolved last. Rotation is therefore measured from the
          // original, never added to an earlier result.
          m_ProcessedImage = null;
          m_DisplayImage = null;

          // apply image modifications from ImageInfo, e.g. rotation and mirroring
          ImageInfo imageInfo = m_CImage.getImageInfo();
          // rotate acts only on 90, 180 and 270; any other stored angle leaves the image
          // unrotated.
          int angle = imageInfo.getRotationAngle();
          if (angle != 0)
              rotate(angle);
          if (imageInfo.getIsMirrored() != 0)
              mirror();

      // go through all operations
      LinkedList<CImageOp> cimageOps = m_CImage.getImageOps();
      LinkedList<CAnnotation> cannotations = m_CImage.getCAnnotations();

      CAnnotation cann = null;
      int roiID = 0;

      m_LevelsImage = null;

      // if we have operations apply them
      if (cimageOps != null) {
              // When the newest status-1 operation is a levels change on the whole image, the
              // image as it was just before that operation is kept in m_LevelsImage.
              boolean lastlevels = false;
              CImageOp last = null;

              // look for levels as last op
              for (CImageOp cop : cimageOps)
                      if (cop.getStatus() == 1)
                              last = cop;

              if (last != null && last.getOperationCode() == 2 && last.getAnnotationNumber() == 0)
                      lastlevels = true;

        for (CImageOp cop : cimageOps) {
              // look for roi
              cann = null;
              roiID = cop.getAnnotationNumber();

              if (cop.getStatus() == 1) {
                      // Since last is set to the current operation just above the test, the
                      // snapshot is taken before every active operation while lastlevels holds;
                      // the copy made before the final one is what remains.
                      last = cop;
                      try {
                              // if last op belongs to levels, get intermediate processed image for display
                              if (lastlevels && cop == last) {

                                    // no processed image may exist yet
                                    if (m_ProcessedImage != null)
                                        m_LevelsImage = ImageTools.copyImageData(m_ProcessedImage, m_LevelsImage, getBitsPerPixel());
                                    else
                                        m_LevelsImage = ImageTools.copyImageData(m_OrigImage, m_LevelsImage, getBitsPerPixel());
                                    }

                              // apply op to image
                              applyImageOp(cop);

                        } catch (Exception ex) {
                                // A failing operation is logged and skipped, so the later
                                // operations are still applied.
                                RxLogWriter.LOG.error(ex);
                        }
                }
            }

            // The crop is resolved only when the CImage has an operation list.
            applyImageCrop();
      }

          // invalidate the temporary data buffer
          m_TempImage = null;

  }

  /**
   * Cuts no pixels: it only sets m_ImageCropRect and m_ImageCropType, which getImageCroppedImage
   * applies later. Operation 15 with parameters 17 to 21 has priority; otherwise the type-51
   * annotation is used with crop type 2. A rectangle is accepted only if it fits the processed
   * image, e.g. x=50 and width 200 fit an image 250 wide but not one 249 wide.
   */
  private synchronized void applyImageCrop() {

          if (m_ProcessedImage == null)
                  return;

          boolean cropDone = false;

          // first try crop operation
          CImageOp cimageOp;

          cimageOp = m_CImage.getCImageOpByCode(15);
          if (cimageOp != null) {

                  int crop_type = (int) cimageOp.getParam(21);
                  int crop_x = (int) cimageOp.getParam(17);
                  int crop_y = (int) cimageOp.getParam(18);
                  int crop_width = (int) cimageOp.getParam(19);
                  int crop_height = (int) cimageOp.getParam(20);

                  // check validity of op
                  if (crop_x > -1 && crop_y > -1 && crop_width > 0 && crop_height > 0) {

                          if (crop_x + crop_width <= m_ProcessedImage.getWidth() && crop_y + crop_height <= m_ProcessedImage.getHeight()) {
                                  m_ImageCropRect = new Rectangle(crop_x, crop_y, crop_width, crop_height);
                                  m_ImageCropType = crop_type;
                                  cropDone = true;
                          }
                  }
          }

          // otherwise get crop annotation and set operation
          if (cropDone == false) {

            LinkedList<CAnnotation> cannotations = getCImage().getCAnnotations();
            // For the annotation, point 1 is the top-left corner and point 2 is read as width and
            // height, both at scale 1.0.
            CAnnotation cropReg = m_CImage.getCAnnotationByType(51);

            if (cropReg != null) {

                  Point p1 = new Point();
                  Point p2 = new Point();
                  cropReg.getPoint1(p1, 1.0);
                  cropReg.getPoint2(p2, 1.0);
                  int crop_type = 2;
                  int crop_x = (int) p1.getX();
                  int crop_y = (int) p1.getY();
                  int crop_width = (int) p2.getX();
                  int crop_height = (int) p2.getY();

                  if (crop_x > -1 && crop_y > -1 && crop_width > 0 && crop_height > 0) {

                          if (crop_x + crop_width <= m_ProcessedImage.getWidth() && crop_y + crop_height <= m_ProcessedImage.getHeight()) {
                                  m_ImageCropRect = new Rectangle(crop_x, crop_y, crop_width, crop_height);
                                  m_ImageCropType = crop_type;
                                  cropDone = true;
                          }
                    }
            }
          }

          // if crop region, ensure that operation set
          if (cropDone) {

                  // The accepted rectangle is written back into the crop annotation, creating one
                  // if none exists, so the operation and the annotation hold the same values.
                  LinkedList<CAnnotation> cannotations = getCImage().getCAnnotations();
                  CAnnotation cropReg = m_CImage.getCAnnotationByType(51);

                  if (cropReg != null) {
                          Point p1 = new Point();
                          Point p2 = new Point();
                          cropReg.getPoint1(p1, 1.0);
                          cropReg.getPoint2(p2, 1.0);
                          cropReg.setPoint1(m_ImageCropRect.x, m_ImageCropRect.y);
                          cropReg.setPoint2(m_ImageCropRect.width, m_ImageCropRect.height);
            } else {
              cropReg =  new CAnnotation(getImageID(), 51);
              cropReg.setPoint1(m_ImageCropRect.x, m_ImageCropRect.y);
              cropReg.setPoint2(m_ImageCropRect.width, m_ImageCropRect.height);
              m_CImage.addAnnotation(cropReg);
            }
          }
  }

  /**
   * Logging only: prints the crop operation, the rectangle the rotate-and-scale operation would
   * crop to at scale 1.0, and the crop annotation; the rotate-and-scale part reads the size of
   * m_ProcessedImage.
   */
  synchronized public void dumpCropStatus() {

          CImageOp cimageOp;
          LinkedList<CAnnotation> cannotations = getCImage().getCAnnotations();
          CAnnotation cropReg;

          // diagnostics: dump status of real crop vs crop operation
          cimageOp = m_CImage.getCImageOpByCode(15);
          if (cimageOp != null) {

                  int crop_type = (int) cimageOp.getParam(21);
                  int crop_x = (int) cimageOp.getParam(17);
                  int crop_y = (int) cimageOp.getParam(18);
                  int crop_width = (int) cimageOp.getParam(19);
                  int crop_height = (int) cimageOp.getParam(20);
                  RxLogWriter.LOG.debug("dumpCropStatus: found OP_CROP :"+crop_type+" ["+crop_x+","+crop_y+"]["+crop_width+","+crop_height+"]");
          }

          cimageOp = m_CImage.getCImageOpByCode(14);
          if (cimageOp != null) {

                  RxLogWriter.LOG.debug("dumpCropStatus: found OP_ROTATE_AND_SCALE ");

                  double rot_angle = cimageOp.getParam(13);
                  double rot_x = cimageOp.getParam(14);
                  double rot_y = cimageOp.getParam(15);
                  double rot_scale = cimageOp.getParam(16);

                  Rectangle cropRect = ImageTools.rotateAndScaleAutoCrop(m_ProcessedImage.getWidth(), m_ProcessedImage.getHeight(), rot_angle, rot_x, rot_y, 1.0);
                  RxLogWriter.LOG.debug("dumpCropStatus:  found OP_ROTATE_AND_SCALE,  ["+(int)cropRect.getX()+","+(int)cropRect.getY()+"]["+(int)cropRect.getWidth()+","+(int)cropRect.getHeight()+"]");

          }

          cropReg = m_CImage.getCAnnotationByType(51);
          if (cropReg != null) {
                  Point p1 = new Point();
                  Point p2 = new Point();
                  cropReg.getPoint1(p1, 1.0);
                  cropReg.getPoint2(p2, 1.0);
                  RxLogWriter.LOG.debug("dumpCropStatus: found ANN TYPE_CROP_REGION: ["+p1.x+","+p1.y+"]["+p2.x+","+p2.y+"]");
          }
  }

  /**
   * revert to original, mark all CImageOps canceled
   */
  synchronized public void revertoToOriginal() {

          // clear related attributes
          m_PseudoColorsEnabled = false;
          m_OptimizeContrastEnabled = false;

          // Crop state is cleared and the crop annotation marked deleted before CImage reverts its
          // operations, so the regenerate below starts from the original with no crop.
          m_ImageCropRect = null;
          m_ImageCropOn = false;
          m_ImageCropType = 0;
          CAnnotation cropReg = m_CImage.getCAnnotationByType(51);
          if (cropReg != null)
             cropReg.setDeleted();
          m_CImage.revertoToOriginal();
          regenerateImage();

  }

  /**
   * redo last undo operation
   * @return true if redo was done
   */
  synchronized public boolean redo()  {

          // Redo reactivates the oldest undone (status 5) operation, while undo deactivates the
          // newest active one: with A, B and C applied, undoing C and then B and redoing brings B
          // back first. The caches are cleared even when nothing is redone, and then no
          // regeneration happens.
          int oldStatus = 5, newStatus = 1;
          boolean done = false;

          m_LevelsImage = null;
          m_TempImage = null;
          m_ProcessedImage = null;
          m_DisplayImage = null;

          CImageOp lastOp = getFirstOpByStatus(oldStatus);
          if (lastOp != null) {
                  lastOp.setStatus(newStatus);
                  done = true;
                  regenerateImage();
          }
          return done;
  }

  /**
   * undo last operation
   * @return true if undo was done
   */
  synchronized public boolean undo() {

          // Sets the newest status-1 operation to status 5 and rebuilds. If pseudocolor or
          // optimize contrast is on and no status-1 operation remains afterwards, the whole image
          // reverts to original, even when this call undid nothing.
          int oldStatus = 1, newStatus = 5;
          boolean done = false;

          m_LevelsImage = null;
          m_TempImage = null;
          m_ProcessedImage = null;
          m_DisplayImage = null;

          CImageOp lastOp = getLastOpByStatus(oldStatus);
          if (lastOp != null) {
                  lastOp.setStatus(newStatus);
                  done = true;
                  regenerateImage();
          }

          // if the last op also set a color or contrast attribute, undo that as well
          if  ((isPseudoColored() || isOptimizeContrast()) && getLastUndoable() == null)
              revertoToOriginal();

          return done;

  }

  /**
   * get last undoable image operation
   * @return CImageOp
   */
  synchronized public CImageOp getLastUndoable() {
          return getLastOpByStatus(1);
  }

  /**
   * get first redoable image operation
   * @return CImageOp
   */
  synchronized public CImageOp getLastRedoable() {
          return getFirstOpByStatus(5);
  }

  /**
   * Moves the newest operation with oldStatus to newStatus and regenerates; unlike undo and redo
   * it does not clear the caches beforehand.
   */
  synchronized private boolean changeOpStatus(int oldStatus, int newStatus) {
          boolean done = false;
          CImageOp lastOp = getLastOpByStatus(oldStatus);
          if (lastOp != null) {
                  lastOp.setStatus(newStatus);
                  done = true;
                  regenerateImage();
          }
          return done;
  }

  /**
   * Get newest image operation with given status
   * @param status
   * @return Image Operation with given status that was last in the list
   */
  synchronized public CImageOp getLastOpByStatus(int status) {
      // Walks the whole list and keeps the last match, so the result is the newest operation with
      // that status, or null.
      LinkedList<CImageOp> cimageOps = m_CImage.getImageOps();
          CImageOp lastOp = null;
          if (cimageOps != null)
                  for (CImageOp cop : cimageOps)
                      if (cop.getStatus() == status)
                              lastOp = cop;
          return lastOp;
  }

  /**
   * get first image operation with given status
   * @param status
   * @return Image Operation with given status that was first in the list
   */
  synchronized private CImageOp getFirstOpByStatus(int status) {
      LinkedList<CImageOp> cimageOps = m_CImage.getImageOps();
          CImageOp lastOp = null;
          if (cimageOps != null)
                  for (CImageOp cop : cimageOps)
                      if (cop.getStatus() == status)
                              return cop;
          return null;
  }

  /**
   * rotate and regenerate image
   * @param angle rotation angle: 90, 180 or 270
   */
  synchronized public void rotateAndRegen(int angle) {
          // The angle is stored in ImageInfo and applied to the original on regeneration, so
          // calling this twice with 90 gives 90 degrees, not 180.
          ImageInfo imageInfo = m_CImage.getImageInfo();
          imageInfo.setRotationAngle(angle);
          setModifiedFlag();
          regenerateImage();
  }

  /**
   * mirror and regenerate image
   * @param mirrorOn 0= off, 1 = on
   */
  synchronized public void mirrorAndRegen(int mirrorOn) {
          // Mirroring is stored as a flag and applied after the rotation when the image is
          // regenerated.
          ImageInfo imageInfo = m_CImage.getImageInfo();
          imageInfo.setIsMirrored(mirrorOn);
          regenerateImage();
          setModifiedFlag();
  }

  /**
   * Rotate image
   * @param angle  90, 180 or 270
   */
  synchronized private void rotate(int angle) {

          // Centres are chosen so the result starts at the origin: for 90, rotating by -pi/2 about
          // (w/2, w/2) maps (x, y) to (y, w - x); for 270, rotating by pi/2 about (h/2, h/2) maps
          // (x, y) to (h - y, x). Both give an image h wide and w high in positive coordinates,
          // while 180 turns about the centre.
          AffineTransform atx = null;
          int width, height;

          if (m_ProcessedImage != null) {
                  width = m_ProcessedImage.getWidth();
                  height = m_ProcessedImage.getHeight();
          } else {
                  width = m_OrigImage.getWidth();
                  height = m_OrigImage.getHeight();
          }

          if (angle == 180)
                  atx = AffineTransform.getRotateInstance (Math.PI, width / 2.0, height / 2.0);
          else if (angle == 90)
                  atx = AffineTransform.getRotateInstance (-Math.PI / 2, width / 2.0, width / 2.0);
          else if (angle == 270)
                  atx = AffineTransform.getRotateInstance (Math.PI / 2, height / 2.0, height / 2.0);

          // filter
          if (atx != null) {
                  // Nearest-neighbour keeps gray samples exact; color images use bicubic sampling
                  // instead.
                  int type = AffineTransformOp.TYPE_NEAREST_NEIGHBOR;
                  int bitsPerPixel = getBitsPerPixel();
                  if (bitsPerPixel == 24 || bitsPerPixel == 32)
                          type = AffineTransformOp.TYPE_BICUBIC;
                  AffineTransformOp atop = new AffineTransformOp(atx, type);
                  doFilter(atop);
          }


          m_TempImage = null;
          m_DisplayImage = null;
  }

  /**
   * Mirror image in X direction
   */
  synchronized private void mirror() {

          int width;
          if (m_ProcessedImage != null)
                  width = m_ProcessedImage.getWidth();
          else
                  width = m_OrigImage.getWidth();

          // The matrix (-1, 0, 0, 1) flips x and the translation shifts it back, giving x' = width
          // - x: in a 400-wide image x=0 maps to 400 and x=399 to 1.
          AffineTransform atx = new AffineTransform(new double[] {-1, 0, 0, 1});
          atx.translate(-width, 0);

          // filter
          int type = AffineTransformOp.TYPE_NEAREST_NEIGHBOR;
          int bitsPerPixel = getBitsPerPixel();
          if (bitsPerPixel == 24 || bitsPerPixel == 32)
                  type = AffineTransformOp.TYPE_BICUBIC;
          AffineTransformOp atop = new AffineTransformOp(atx, type);
          doFilter(atop);

          m_TempImage = null;
          m_DisplayImage = null;
  }

  /**
   * decode an array of CImages
   * @param cimages array of CImages
   * @return LinkedList of valid CDecodedImages
   */

  synchronized public static LinkedList<CDecodedImage> decodeImages(CImage[] cimages) throws Exception {

          // Static and synchronized on the class; images whose decode returns false are left out,
          // while an exception from any decode ends the whole call.
          LinkedList<CDecodedImage> list = new LinkedList<CDecodedImage>();

          if (cimages != null && cimages.length > 0) {
                  for (int n = 0; n < cimages.length; n++) {
                        CDecodedImage cdimg = new CDecodedImage(cimages[n]);
                        if (cdimg.decode(true))
                                  list.add(cdimg);
                  }
          }

          return list;
  }

  /**
   * process the processed image (or the original) with the given operation
   * @param biop  BufferedImage operation
   */
  synchronized private void doFilter(BufferedImageOp biop) {
          doFilter(biop, null);
  }

  /**
   * Runs an op from the processed image into m_TempImage and swaps the two. With a ROI the whole
   * image is copied first and only the filtered region is pasted over it; if getSubimage fails the
   * error is swallowed and an unfiltered copy results. A null destination lets filter create one,
   * which also copes with the size change of a rotation.
   */
  synchronized private void doFilter(BufferedImageOp biop, CAnnotation roi) {
      // copy to processed
    if (m_ProcessedImage == null)
        m_ProcessedImage = m_OrigImage;

    if (m_TempImage == null && m_BitsPerPixel == 24 && !(biop instanceof AffineTransformOp))
        m_TempImage = ImageTools.createCompatibleImage(m_ProcessedImage);

    if (roi != null) {

      int x = roi.getAnnotation().getX1();
      int y = roi.getAnnotation().getY1();
      int w = roi.getAnnotation().getX2() - roi.getAnnotation().getX1();
      int h = roi.getAnnotation().getY2() - roi.getAnnotation().getY1();

      BufferedImage biROI = null;

      if (m_BitsPerPixel == 24 && !(biop instanceof AffineTransformOp))
          biROI = ImageTools.createCompatibleImage(m_ProcessedImage, w, h);

            if (m_TempImage == null)
                m_TempImage = ImageTools.createCompatibleImage(m_ProcessedImage);

            BufferedImage roiSubImage = null;

            try {
            	roiSubImage = m_ProcessedImage.getSubimage(x, y, w, h);
            } catch (Exception e) {
            }

            Raster srcRaster = m_ProcessedImage.getData();
            WritableRaster dstRaster = m_TempImage.getRaster();

            dstRaster.setRect(0, 0, srcRaster);

            if (roiSubImage != null) {

                    BufferedImage roiImage = biop.filter(roiSubImage, biROI);

                    Raster roiRaster = roiImage.getData();

                    dstRaster.setRect(x, y, roiRaster);

            }

    } else {
            // Whole-image case: the op writes straight into the temp buffer, or into a new image
            // when the buffer is null.
            m_TempImage = biop.filter(m_ProcessedImage,m_TempImage);
    }

    BufferedImage b = m_ProcessedImage;
    m_ProcessedImage = m_TempImage;

    // keep previous processed image as temp image unless it is the original
    if (b != m_OrigImage)
        m_TempImage = b;
    else
        m_TempImage = null;
  }

  /**
   * get number of different image types (numeric max 5)
   * @param cdimages
   * @return number of different image types
   */
  public static int getNumImageTypes(LinkedList<CDecodedImage> cdimages) {
          // Counts how many of the types 1 to 5 occur, so the result lies between 0 and 5.
          int nTypes = 0;
          int[] types = getImageTypeArr(cdimages);
          if (types[1] > 0)
                  nTypes++;
          if (types[2] > 0)
                  nTypes++;
          if (types[3] > 0)
                  nTypes++;
          if (types[4] > 0)
                  nTypes++;
          if (types[5] > 0)
              nTypes++;
          return nTypes;
  }

  /**
   * find the highest image type present in the images
   * @param cdimages
   * @return the highest image type present, or -1 if there are no images
   */
  public static int getTypeOfImages(LinkedList<CDecodedImage> cdimages) {
      // Returns the highest index with a non-zero count, from 0 to 9, or -1 for an empty list.
      int[] types = getImageTypeArr(cdimages);
      int type = -1;
      for (int n = 0; n < types.length; n++)
        if (types[n] > 0)
          type = n;
      return type;
  }

  /**
   * get an array of image types
   * @param cdimages
   * @return int array of image types
   */
  private static int[] getImageTypeArr(LinkedList<CDecodedImage> cdimages) {
      // Ten counters indexed directly by image type, so types 0 to 9 are counted.
      int[] types = new int[10];
      for (CDecodedImage cdimage : cdimages)
          types[cdimage.getImageType()]++;

      return types;
    }

  /**
   * return clone of this image
   * @return clone of this image
   */
  synchronized public CDecodedImage cloneImage() {

          // create matching CImage
          ImageInfo imageInfo = new ImageInfo(m_CImage.getImageInfo());
          // The new CImage gets no byte array; attributes, operations, annotations and implants
          // are cloned, image params are passed as returned, and the decoded original is shared by
          // reference before the clone regenerates its own processed image.
          CImage cimage = new CImage(imageInfo, null);
          cimage.setAttributes(m_CImage.cloneAttributes());
          cimage.setImageOps(m_CImage.cloneImageOps());
          cimage.setImageParams(m_CImage.getImageParams());
          cimage.setCAnnotations(m_CImage.cloneCAnnotations());
          cimage.setImplants(m_CImage.cloneImplants());

          // copy to decoded image
          CDecodedImage cdimage = new CDecodedImage(cimage);
          cdimage.setPseudoColored(m_PseudoColorsEnabled);
          cdimage.setOptimizeContrast(m_OptimizeContrastEnabled);
          cdimage.setImage(m_OrigImage);
          cdimage.regenerateImage();

          return cdimage;
  }

  /**
   * set the enabling of colors
   * @param bValue
   */
  synchronized public void setPseudoColored(boolean bValue) {
          m_PseudoColorsEnabled = bValue;
  }

  /**
   * check if evaluation colors are switched on
   * @return true if colors enabled
   */
  synchronized public boolean isPseudoColored() {
          return m_PseudoColorsEnabled;
  }

  /**
   * set the enabling of optimize contrast
   * @param bValue
   */
  synchronized public void setOptimizeContrast(boolean bValue) {
          m_OptimizeContrastEnabled = bValue;
  }

  /**
   * check if optimize contrast is switched on
   * @return true if optimize contrast enabled
   */
  synchronized public boolean isOptimizeContrast() {
          return m_OptimizeContrastEnabled;
  }

  /**
   * set the showing of this image's figure in the stacking gallery
   * @param value
   */
  synchronized public void setShowStackFigure(boolean value) {
          m_ShowStackFigure = value;
  }

  /**
   * check if this image's figure is shown in the stacking gallery
   * @return true if the stack figure is shown
   */
  synchronized public boolean getShowStackFigure() {
          return m_ShowStackFigure;
  }

  /**
   * set flag for folder opened
   *
   * @param value
   *              true if folder was opened, false otherwise
   */
  synchronized public void setFolderOpened(boolean value) {
          m_FolderOpened = value;
  }

  /**
   * check if folder was opened
   *
   * @return true if folder was opened, false otherwise
   */
  synchronized public boolean getFolderOpened() {
          return m_FolderOpened;
  }

  /**
   * Explicit lock value; once setIsLocked has set it, isLocked returns it without checking the
   * image age.
   */
  Boolean m_IsLocked = null;

  synchronized public boolean isLocked() {
          if (m_IsLocked != null)
                  return m_IsLocked.booleanValue();
          // Only image types 9999, 1, 2, 3 and 4, and type 5 with subtype 2, can be locked by age;
          // all others return false.
          if ((getImageType() != 9999) && (getImageType() != 1) && (getImageType() != 2)
                          && (getImageType() != 4) && (getImageType() != 3)
                          && (getImageType() != 5 || getImageInfo().getImageSubType() != 2)) {
                  return false;
          }
          // Locking by age is on when GN setting 2600 is 1, with the timeout in GN 2601 in whole
          // hours: 86399 seconds count as 23 hours, so an image that old is not locked under a
          // 24-hour timeout, while one 30 hours old is. Type 9999 images also lock their linked
          // study, which has to be set.
          if (RxSettings.getGN(2600, 0) == 1) {
                  int imageLockTimeout = RxSettings.getGN(2601, 0);
                  long imageTime = RxTimeTools.dateTimeToLong(getImageInfo().getImageDate(), getImageInfo().getImageTime());
                  long curTime = RxTimeTools.getDateTime();
                  long diffInSecs = RxTimeTools.getDiffInSeconds(curTime, imageTime, false);
                  long diffInHours = diffInSecs / 3600;
                  if (diffInHours >= imageLockTimeout) {
                          //if image is thumbnail, lock thumbnail study
                          if (getImageType() == 9999) {
                                  getThumbnailLinkedStudy().setIsLocked(true);
                          }
                          return true;

                  } else {
                          return false;
                  }


          }


          return false;
  }

  synchronized public void setIsLocked(boolean isLocked) {
          // Also forwards the value to the linked study for type 9999 images.
          m_IsLocked = isLocked ? Boolean.TRUE : Boolean.FALSE;
          if (getImageType() == 9999) {
                  getThumbnailLinkedStudy().setIsLocked(isLocked);
          }
  }


  /**
   * Stand-alone check: reads a TIFF file, rotates it 180 degrees about its centre with
   * nearest-neighbour sampling and writes the result as TIFF.
   */
  public static void main(String[] args) {

          try {
                    BufferedImage image = ImageIO.read(new File("c:/temp/jdidapi.tif"));
                    int width = image.getWidth();
                    int height = image.getHeight();

                    // test rotation
                    BufferedImage dst = null;
                    AffineTransform atx = AffineTransform.getRotateInstance (Math.PI, width / 2, height / 2);
                    int type = AffineTransformOp.TYPE_NEAREST_NEIGHBOR;
                    AffineTransformOp atop = new AffineTransformOp(atx, type);
                    dst = atop.filter(image, null);
                    ImageIO.write(dst, "tif", new File("c:/temp/RotPi2.tif"));
          } catch (Exception ex) {
                    RxLogWriter.LOG.error(ex);
          }
  }

  /**
   * destroy object to free up memory
   */
  synchronized public void cleanup(boolean cleanAll) {

          // cleanAll also drops the CImage; without it, decode can read the image again from the
          // kept record. The pixel caches, thumbnail and lookup table are released in both cases.
          if (cleanAll)
                  m_CImage = null;
          m_DisplayImage = null;
          m_DisplayImageBuffer = null;
          m_ImageThumbnail = null;
          m_LevelsImage = null;
          m_LookupTable = null;
          m_LUTable8 = null;
          m_OrigImage = null;
          m_ProcessedImage = null;
          m_TempImage = null;
  }

  /**
   * imageCropEnabled
   * @param b
   */
  synchronized public void setImageCropEnabled(boolean b) {
          m_ImageCropOn = b;
  }

  /**
   * imageCropEnabled
   * @return true when image crop is enabled
   */
  synchronized public boolean imageCropEnabled() {
          return m_ImageCropOn;
  }

  /**
   * set the image crop rectangle
   *
   * @param r
   * @param crop_type : 0 = apply crop ,1 = zoom to selection, 2 = select crop
   */
  synchronized public void setImageCrop(Rectangle r, int crop_type) {

          // Null removes operation 15 and marks the last status-1 crop annotation deleted.
          // Otherwise the rectangle replaces operation 15 and is written into the crop annotation
          // as point 1 = (x, y) and point 2 = (width, height), creating it if needed. The modified
          // flag is set in both cases, but nothing is regenerated here.
          if (r != null)
                  RxLogWriter.LOG.debug("CDecodedImage.SetImageCrop: "+r.x+","+r.y+" "+r.width+","+r.height);

          CImageOp op;
          CAnnotation cropReg;

          boolean cropDone = false;

          // if null reset to full image
          if (r == null) {
                  m_ImageCropRect = null;
                  m_CImage.removeImageOp(15);
                  LinkedList<CAnnotation> cannotations = getCImage().getCAnnotations();
                  cropReg = null;
                  if (cannotations != null) {
                      for (CAnnotation cann : cannotations) {
                          if (cann.getStatus() == 1 && cann.getType() == 51)
                              cropReg = cann;
                      }
                  }
                    if (cropReg != null)
                            cropReg.setDeleted();
                    cropDone = false;

          // otherwise set or replace OP_CROP and crop
          } else {
          m_ImageCropRect =  new Rectangle(r.x, r.y, r.width, r.height);
          // replaceImageOp is used instead of addImageOp, so the crop does not pass through
          // applyImageOp.
          op = new CImageOp(15);
          op.setCrop(m_ImageCropRect.x, m_ImageCropRect.y, m_ImageCropRect.width, m_ImageCropRect.height, crop_type);
          m_CImage.replaceImageOp(op);
          LinkedList<CAnnotation> cannotations = getCImage().getCAnnotations();
          cropReg = null;
          if (cannotations != null) {
              for (CAnnotation cann : cannotations) {
                  if (cann.getStatus() == 1 && cann.getType() == 51)
                      cropReg = cann;
              }
          }
          if (cropReg != null) {
            cropReg.setPoint1(r.x, r.y);
            cropReg.setPoint2(r.width, r.height);
          } else {
            cropReg =  new CAnnotation(getImageID(), 51);
            cropReg.setPoint1(r.x, r.y);
            cropReg.setPoint2(r.width, r.height);
            m_CImage.addAnnotation(cropReg);
          }
           cropDone = true;
          }

          // if crop region, ensure that operation set
          if (cropDone) {

                  // Repeats the sync through getCAnnotationByType, keeping that annotation in line
                  // with m_ImageCropRect even when it is not the one the status loop found.
                  LinkedList<CAnnotation> cannotations = getCImage().getCAnnotations();
                  CAnnotation cropReg2 = m_CImage.getCAnnotationByType(51);

                  if (cropReg2 != null) {
                          Point p11 = new Point();
                          Point p22 = new Point();
                          cropReg2.getPoint1(p11, 1.0);
                          cropReg2.getPoint2(p22, 1.0);
                          cropReg2.setPoint1(m_ImageCropRect.x, m_ImageCropRect.y);
                          cropReg2.setPoint2(m_ImageCropRect.width, m_ImageCropRect.height);
            } else {
              cropReg2 =  new CAnnotation(getImageID(), 51);
              cropReg2.setPoint1(m_ImageCropRect.x, m_ImageCropRect.y);
              cropReg2.setPoint2(m_ImageCropRect.width, m_ImageCropRect.height);
              m_CImage.addAnnotation(cropReg2);
            }
          }

                  m_Modified = true;

  }

  /**
   * Returns a copy, so callers cannot change the stored rectangle.
   */
  synchronized public Rectangle getImageCrop() {
          if (m_ImageCropRect == null)
                  return null;
          return new Rectangle(m_ImageCropRect.x, m_ImageCropRect.y, m_ImageCropRect.width, m_ImageCropRect.height);
  }

  synchronized public int getImageCropType() {
          return m_ImageCropType;
  }

  /**
   * crop the drawn image
   * @return Cropped image to use, of the same size as internal image cropRect or original image is no crop valid.
   */
  synchronized public  BufferedImage getImageCroppedImage(BufferedImage img, boolean readOnly) {

          // Crops img only if the rectangle has a non-negative origin, a positive size and fits
          // inside img; otherwise img itself is returned. cropImage receives end coordinates, e.g.
          // (10, 20, 110, 70) for a 100x50 rectangle at (10, 20), and its last flag is the inverse
          // of readOnly.
          BufferedImage tempImage = img;

          if (m_ImageCropRect != null) {

                  Rectangle cropClip = m_ImageCropRect;

                  boolean bcrop = false;

                  // check crop validity
                  if (cropClip.x > -1 && cropClip.width > 0 && cropClip.y > -1 && cropClip.height > 0 )
                          if (cropClip.x + cropClip.width <= img.getWidth() && cropClip.y + cropClip.height <= img.getHeight())
                                  bcrop = true;

                  // crop to return drawn part and not the selected part (also known as crop to selection)
                  if (bcrop) {
                          tempImage = ImageTools.cropImage(img, cropClip.x, cropClip.y, cropClip.x+cropClip.width, cropClip.y+cropClip.height, readOnly?false:true);
                  }
          }

          return tempImage;
  }

    /**
   * crop the drawn image according to the cropping rectangle
   *
   * @param zoomFactor
   *              zoom factor of the image
   * @return Cropped image to use, of the same size as internal image cropRect or original image is no crop valid.
   */
  synchronized public  BufferedImage getImageCroppedImage(BufferedImage img, double zoomFactor, boolean optimume_size) {
      // Scales the crop rectangle to the zoomed image and trims width and height at its edge: a
      // (100, 50, 200, 100) crop at zoom 0.5 on an image 140 wide gives x=50 and width 100,
      // trimmed to 90. The int casts truncate toward zero.
      BufferedImage tempImage = img;

      if (m_ImageCropRect != null) {

              Rectangle cropClip = new Rectangle();

              cropClip.x = (int) (m_ImageCropRect.x * zoomFactor);
              cropClip.y = (int) (m_ImageCropRect.y * zoomFactor);
              cropClip.width = (int) (m_ImageCropRect.width * zoomFactor);
              cropClip.height = (int) (m_ImageCropRect.height * zoomFactor);

              if (cropClip.x + cropClip.width > img.getWidth()) {
            	  cropClip.width = img.getWidth() - cropClip.x;
              }
              if (cropClip.y + cropClip.height > img.getHeight()) {
            	  cropClip.height = img.getHeight() - cropClip.y;
              }
              
              boolean bcrop = false;

              // check crop validity
              if (cropClip.x + cropClip.width <= img.getWidth() && cropClip.y + cropClip.height <= img.getHeight())
                      bcrop = true;

              // crop to return drawn part and not the selected part (also known as crop to selection)
              if (bcrop) {
                      tempImage = ImageTools.cropImage(img, cropClip.x, cropClip.y, cropClip.x+cropClip.width, cropClip.y+cropClip.height, false);
              }
      }

      return tempImage;
  }

  /**
   * Never returns null: if null was set, a new empty list is stored and returned.
   */
  public List<SecondOpinionAnnotation> getSecondOpinionAnnotations() {
      if (m_SecondOpinionAnnotations == null) {
          m_SecondOpinionAnnotations = new LinkedList<>();
      }
      return m_SecondOpinionAnnotations;
  }

  /**
   * The Second Opinion setters mark the image modified and store the list as given.
   */
  public void setSecondOpinionAnnotations(List<SecondOpinionAnnotation> annotations) {
      setModifiedFlag();
      m_SecondOpinionAnnotations = annotations;
  }

  public List<JsonAnnotation> getSecondOpinionFindings() {
      return m_SecondOpinionFindings;
  }

  public void setSecondOpinionFindings(List<JsonAnnotation> someSecondOpinionFindings) {
      setModifiedFlag();
      m_SecondOpinionFindings = someSecondOpinionFindings;
  }

  public List<JsonToothPart> getSecondOpinionToothParts() {
      return m_SecondOpinionToothParts;
  }

  public void setSecondOpinionToothParts(List<JsonToothPart> someSecondOpinionToothParts) {
      setModifiedFlag();
      m_SecondOpinionToothParts = someSecondOpinionToothParts;
  }

  /**
   * Mark all selected Second Opinion annotations in the m_SecondOpinionAnnotations list as deleted.
   */
  public void markSelectedSecondOpinionAnnotationsDeleted() {
      // The deleted IDs are kept in CImage attribute 2055 as a semicolon-separated list; each
      // selected annotation's ID is appended once, IDs already listed stay, and the attribute is
      // rewritten even when nothing new was selected. The annotations themselves remain in the
      // list.
      setModifiedFlag();
      if (m_SecondOpinionAnnotations != null) {
          ArrayList<String> deletedAnnotations =
              SecondOpinionTools.parseDeletedAnnotationIds(m_CImage.getStringAttrib(2055, ""));
          for (SecondOpinionAnnotation annotation : m_SecondOpinionAnnotations) {
              if (annotation.getSelected() && !deletedAnnotations.contains(annotation.getAnnotationID())) {
                  RxLogWriter.LOG.info("Marking Second Opinion annotation deleted: " + annotation.getAnnotationID());
                  deletedAnnotations.add(annotation.getAnnotationID());
              }
          }
          String deletedAnnos = String.join(";", deletedAnnotations);
          m_CImage.replaceAttribute(2055, deletedAnnos);
          RxLogWriter.LOG.info("List of Second Opinion annotations marked as deleted: " + deletedAnnos);
      }
  }
}
