/*
 * Builds the main image-viewing frame: its toolbar buttons, keyboard shortcuts, export and
 * external launch of a single viewed image, and composition of all visible image controls into one
 * bitmap. The inherited getViewedImages collects the decoded images shown in the frame, and the
 * date, count and launch helpers all read from it. getFrameAsSingleImage walks m_ImageControls
 * three times in the same order, sharing its rects and images arrays by index. The SMILEDESIGN
 * flag decides which buttons addToGUI and createViewButtons create, so it must be set before
 * addToGUI runs.
 */
package renvitec.ui;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import belsatec.imodule.IRxModule;
import belsatec.implant.ActionStateChangeListener;
import belsatec.res.img.ResImg;
import belsatec.tools.ImagePaintTools;
import belsatec.tools.STLSplitter;
import belsatec.tools.UsageTrackingTools;
import belsatec.types.CommandLine;
import belsatec.ui.ImageControl;
import belsatec.ui.MultiImageFrame;
import belsatec.uikit.UITools;
import renvitec.module.GenericPortalExportTools;
import renvitec.module.XRayModule;
import renvitec.smiledesign.SmileDesignUI;
import renvitec.tools.ImgExporter;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.melmetra.LaunchTarget;
import sellemex.tools.ImageView;
import sellemex.tools.ImplantShape2D;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImplant;
import solmetra.types.CPatient;
import solmetra.types.CPerson;

/**
 * Main frame for image viewing
 */
@SuppressWarnings("serial")
public class MainImageFrame extends MultiImageFrame implements ActionStateChangeListener
{
	/**
	 * Pan toggle, created in createViewButtons and selected there by default.
	 */
	public AbstractButton m_ButtonPanMode;
	private AbstractButton m_AdjustROIsButton;
	/**
	 * Collects every button created in createViewButtons, because each addButton or
	 * addToggleButton call there passes this list.
	 */
	public LinkedList<AbstractButton> m_ZoomingButtons = new LinkedList<AbstractButton>();

	/**
	 * Used by launchApplication to get voxel bytes for implant STL sources, so it must be set
	 * before an image with implants is launched.
	 */
	private STLSplitter m_STLSplitter;
	// Smile Design variables
	public boolean SMILEDESIGN = false;
	/**
	 * Receives the Before/After action of the Smile Design toolbar.
	 */
	public SmileDesignUI m_SmileDesignUI;
	private JToggleButton m_SecondOpinionSelectAnnotationsButton;
	/**
	 * Maps numeric ids to Smile Design buttons; createViewButtons registers 119 for Before/After
	 * and 203 for contrast adjustment.
	 */
	public HashMap<Integer, AbstractButton> m_SmileDesignButtonIds = new HashMap<Integer, AbstractButton>();

	
	/**
	 * Returns the earliest image date among the viewed images, formatted by RxTimeTools, or an
	 * empty string when no image is viewed.
	 */
	private String getMinImageDate()
	{
		// compute minimum image date for all controls

		LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();
		getViewedImages(openImages);

		if (openImages == null || openImages.isEmpty())
		{
			return "";
		}

		CDecodedImage firstImage = openImages.getFirst();
		// Seeds the minimum with the first image, so a single image returns its own date.
		int minDate = firstImage.getCImage().getImageInfo().getImageDate();
		for (CDecodedImage cdimage : openImages)
		{
			int imageDate = cdimage.getCImage().getImageInfo().getImageDate();
			if (imageDate < minDate)
			{
				minDate = imageDate;
			}
		}

		openImages.clear();
		openImages = null;

		return RxTimeTools.formatDate(minDate);
	}

	/**
	 * Mirror of getMinImageDate: returns the latest image date among the viewed images, or an
	 * empty string when none.
	 */
	private String getMaxImageDate()
	{
		// compute maximum image date for all controls

		LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();
		getViewedImages(openImages);

		if (openImages == null || openImages.isEmpty())
		{
			return "";
		}

		CDecodedImage firstImage = openImages.getFirst();
		int maxDate = firstImage.getCImage().getImageInfo().getImageDate();
		for (CDecodedImage cdimage : openImages)
		{
			int imageDate = cdimage.getCImage().getImageInfo().getImageDate();
			if (imageDate > maxDate)
			{
				maxDate = imageDate;
			}
		}

		openImages.clear();
		openImages = null;

		return RxTimeTools.formatDate(maxDate);
	}

	/**
	 * Counts distinct image ids among the viewed images, for example ids 5, 5, 7 give 2.
	 */
	private int getNumDifferentImages()
	{
		LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();
		getViewedImages(openImages);

		if (openImages == null || openImages.isEmpty())
		{
			return 0;
		}

		if (openImages.size() == 1)
		{
			return 1;
		}

		// Slots start at zero and unique ids are packed from the front, so for ids 5, 5, 7 the
		// array ends as 5, 7, 0.
		int[] imageIds = new int[openImages.size()];
		int nextIndex = 0;
		for (CDecodedImage cdimage : openImages)
		{
			int id = cdimage.getImageID();
			boolean included = false;
			for (int n = 0; n < imageIds.length; n++)
			{
				if (id == imageIds[n])
				{
					included = true;
					break;
				}
			}
			if (!included)
			{
				imageIds[nextIndex++] = id;
			}
		}

		// Only positive entries are counted, so unused zero slots, and any id not above zero, add
		// nothing.
		int num = 0;
		for (int n = 0; n < imageIds.length; n++)
		{
			if (imageIds[n] > 0)
			{
				num++;
			}
		}
		return num;
	}

	/**
	 * Exports the single viewed image, with annotations, measurements and implants drawn, then
	 * opens it either in a web portal or in an external program started as a new process.
	 */
	public void launchApplication(LaunchTarget launchTarget, Component source, CPatient cpatient, boolean launchWebApp)
	{
		LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();
		getViewedImages(openImages);

		if (openImages == null || openImages.isEmpty())
		{
			JOptionPane.showMessageDialog(source, ResImg.E_LAUNCH_OPEN_IMAGES, ResImg.L_LAUNCH_APP, JOptionPane.WARNING_MESSAGE);
			return;
		}

		// Refuses when more than one image is viewed, because only one file is exported and passed
		// on.
		if (openImages.size() > 1)
		{
			JOptionPane.showMessageDialog(source, ResImg.E_LAUNCH_ONLY_SINGLE, ResImg.L_LAUNCH_APP, JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		CDecodedImage cdimage = openImages.getFirst();

		int nimg = 1;
		boolean askForOverwrite = false;
		boolean writeInfoFile = false;
		boolean burnFooter = false;
		boolean bSendEmail = false;
		CPerson operator = null;

		CImage cimage = cdimage.getCImage();
		LinkedList<CImplant> implants = cimage.getImplants();

		ImageView paintView = new ImageView(cdimage);
		paintView.setShowAnnotationsMode(true);
		paintView.setShowMeasurementsMode(true);

		// Builds 2D shapes for each non-deleted implant at the image's calibration scale, so the
		// exported image shows the implants.
		if(implants.size() > 0)
		{
			Vector<ImplantShape2D> implantShapes = new Vector<ImplantShape2D>();
			double pixelSize = cimage.getCalibScale();
	
			if (implants != null)
			{
				for (CImplant imp : implants)
				{
					if (!imp.isDeleted())
					{
						ImplantShape2D implant = new ImplantShape2D(imp, pixelSize);

						String stlSource = imp.getImplant().getSourceFile();

						// Implants without an STL source get a shape but no voxel bytes.
						if (stlSource != null)
						{
							implant.setVoxelBytes(m_STLSplitter.getVoxelBytes("geometries/implants/", stlSource));
						}

						implantShapes.add(implant);
					}
				}
			}
			paintView.updateImplants(implantShapes);
		}
		
		int nImages = 1;

		// Desktop launches export into the temp directory; web launches ask the user for a folder
		// and stop if the chooser returns nothing.
		String folder = FileTools.getTempDir();

		if (launchWebApp)
		{
			File[] files = UITools.openFileChooser(source, null, null, ResImg.T_CHOOSE_EXPORT_FOLDER, null, false, false, false, true, false);
			if (files == null || files.length <= 0)
			{
				return;
			}

			folder = files[0].getAbsolutePath();
		}

		String fileName = ImgExporter.exportImage(source, folder, Integer.toString(cimage.getImageID()), cdimage, nImages, 1, 0,
				askForOverwrite, cdimage.getImageInfo().getImageFormat(), m_ImagingProxy, writeInfoFile, bSendEmail, burnFooter, cpatient,
				operator, paintView, false);

		openImages.clear();
		openImages = null;

		// A null file name means the export did not produce a file, so nothing is launched.
		if (fileName == null)
		{
			return;
		}

		if (launchWebApp)
		{
			GenericPortalExportTools.launchPortal(launchTarget, fileName);
		}
		else
		{
			String launchCommand = launchTarget.getPath();

			List<String> launchCommands = CommandLine.formatLaunchCommand(launchCommand);

			// Wraps a path that contains a space and is not already quoted, for example C:\My
			// Images\12.png becomes "C:\My Images\12.png"; a space at index 0 does not trigger
			// this.
			if (fileName.indexOf(' ') > 0 && fileName.charAt(0) != '"')
			{
				fileName = '"' + fileName + '"';
			}

			LinkedList<String> args = CommandLine.formatCommandLineAsList(launchTarget.getCommandLine(), m_CPatient, fileName, null);

			try
			{
				// The tokens of the target's launch command go first, followed by the arguments
				// formatted from its command-line template with the patient and file name.
				args.addAll(0, launchCommands);

				ProcessBuilder pb = new ProcessBuilder(args);
				pb.start();
			}
			catch (Throwable e)
			{
				String msg = "Failed to launch " + launchTarget.getName() + "\n" + launchTarget.getPath() + "\nCommand Line: " + args
						+ "\n" + e;
				RxLogWriter.LOG.info(msg, false);
				JOptionPane.showMessageDialog(source, msg, ResImg.L_LAUNCH_APP, JOptionPane.WARNING_MESSAGE);
			}
		}
	}

	/**
	 * Composes the frame with defaults: no header or footer, full width, no pixel-size cap, and
	 * each view's own annotation and measurement visibility.
	 */
	public BufferedImage getFrameAsSingleImage()
	{
		return getFrameAsSingleImage(-1, false, null, 1.0, -1.0, 0, 0, false, false, null);
	}

	/**
	 * Renders all controls showing an image into one bitmap, keeping their on-screen layout; the
	 * first pass finds the magnification and color type, the second renders each image and its
	 * aligned position, the third draws them.
	 */
	public BufferedImage getFrameAsSingleImage(int annotationTextHeight, boolean addCommentAnnotations, Color backgroundColor,
			double widthScale, double maxPixelSize, int numHeaderPixels, int numFooterPixels, boolean forceRGB, boolean usePrintCrop,
			Boolean showAnnotations)
	{
		Dimension ipSize = m_ImagePanel.getSize();
		Point ipLoc = m_ImagePanel.getLocationOnScreen();
		Rectangle[] rects = new Rectangle[m_ImageControls.size()];
		BufferedImage[] images = new BufferedImage[m_ImageControls.size()];
		double magn;
		double minScale = 1.0;
		boolean rgb = false;

		if (forceRGB)
		{
			rgb = true;
		}

		// find out size of final image and if it is RGB

		int nRect = 0;

		for (ImageControl ctrl : m_ImageControls)
		{
			ImageView view = ctrl.getImageView();
			CDecodedImage cdimage = null;

			// The condition here must match the one in the next two loops, because nRect indexes
			// rects and images in the same order across all three.
			if (view != null && (cdimage = view.getViewImage()) != null)
			{
				Point pt = new Point(ctrl.getLocationOnScreen());
				pt.x -= ipLoc.x;
				pt.y -= ipLoc.y;
				// Only horizontal positions and widths are scaled by widthScale; heights keep
				// screen size.
				pt.x = (int) (pt.x * widthScale);

				Dimension dim = new Dimension(ctrl.getSize());
				dim.width = (int) (dim.width * widthScale);

				// Insets each control rectangle by 2 pixels on every side.
				pt.x = pt.x + 2;
				pt.y = pt.y + 2;
				dim.width = dim.width - 4;
				dim.height = dim.height - 4;

				rects[nRect++] = new Rectangle(pt.x, pt.y, dim.width, dim.height);

				boolean readOnly = false;

				BufferedImage image;
				if (usePrintCrop)
				{
					image = cdimage.getCropImage(false);
				}
				else
				{
					image = cdimage.getDisplayImage(false);
					if (cdimage.imageCropEnabled())
					{
						image = cdimage.getImageCroppedImage(image, false);
					}
				}
				double imageWidth = image.getWidth();
				double imageHeight = image.getHeight();

				// is image downscaled first?
				double scale = -1.0;
				// With a pixel-size cap, finer images are treated as downscaled; for example 0.05
				// mm pixels with a 0.1 mm cap give scale 0.5, halving width and height.
				if (maxPixelSize > 0)
				{
					double pixelSize_mm = cdimage.getCImage().getPixelSize_mm();

					if (pixelSize_mm > 0 && pixelSize_mm < maxPixelSize)
					{
						// downscale image
						scale = pixelSize_mm / maxPixelSize;
						if (scale > 0.001)
						{
							imageWidth = (int) (imageWidth * scale);
							imageHeight = (int) (imageHeight * scale);
						}
					}
				}

				double scaleX = dim.width / imageWidth;
				double scaleY = dim.height / imageHeight;
				// Fit scale of the image in its control; for example a 400-wide control showing a
				// 1600-wide image gives 0.25.
				scale = Math.min(scaleX, scaleY);

				// minScale keeps the smallest fit scale below 1, so magn makes the most reduced
				// image render at full resolution; 0.25 gives magn 4.
				if (scale > 0.0 && scale < minScale)
				{
					minScale = scale;
				}

				if (view.isRGBImage())
				{
					rgb = true;
				}
			}
		}

		magn = 1.0 / minScale;

		// compute rectangles and involved images, adjust size and offsets based
		// on image origin

		int xmin = 4095;
		int ymin = 4095;
		int xmax = 0;
		int ymax = 0;

		nRect = 0;
		for (ImageControl ctrl : m_ImageControls)
		{
			ImageView view = ctrl.getImageView();
			CDecodedImage cdimage = null;

			if (view != null && (cdimage = view.getViewImage()) != null)
			{
				Rectangle rect = rects[nRect];
				// scale rectangle, too

				rect.x = (int) (magn * rect.x);
				rect.y = (int) (magn * rect.y);
				rect.width = (int) (magn * rect.width);
				rect.height = (int) (magn * rect.height);

				// get centered image, correct size and offset using
				// alignment flags

				int alignX = view.getAlignmentX();
				int alignY = view.getAlignmentY();

				ImageView paintView = new ImageView(cdimage);
				if (showAnnotations == null)
				{
					paintView.setShowAnnotationsMode(view.getShowAnnotationsMode());
					paintView.setShowMeasurementsMode(view.getShowMeasurementsMode());
				}
				else
				{
					paintView.setShowAnnotationsMode(showAnnotations);
					paintView.setShowMeasurementsMode(showAnnotations);
				}
				paintView.updateImplants(view.getImplants());

				// The annotationTextHeight argument is replaced for each image by a font size
				// derived from that image.
				annotationTextHeight = ImagePaintTools.getScaledFontSize(cdimage);

				BufferedImage viewImage = ImagePaintTools.getPaintedImage(cdimage, paintView, maxPixelSize, annotationTextHeight,
						addCommentAnnotations, usePrintCrop, false, false);

				images[nRect] = viewImage;
				nRect++;

				int deltaX = 0;
				int deltaY = 0;

				int w = viewImage.getWidth();
				int h = viewImage.getHeight();

				// Places the rendered image inside a larger rectangle by alignment: 1 keeps the
				// left edge, 2 the right edge, anything else centers; a 1000-wide rectangle with
				// an 800-wide image centered moves right by 100.
				if (rect.width > w)
				{
					if (alignX == 1)
					{
						deltaX = 0;
					}
					else if (alignX == 2)
					{
						deltaX = rect.width - w;
					}
					else
					{
						deltaX = (rect.width - w) / 2;
					}
				}

				if (rect.height > h)
				{
					if (alignY == 1)
					{
						deltaY = 0;
					}
					else if (alignY == 2)
					{
						deltaY = rect.height - h;
					}
					else
					{
						deltaY = (rect.height - h) / 2;
					}
				}
				rect.x += deltaX;
				rect.y += deltaY;

				if (rect.x < xmin)
				{
					xmin = rect.x;
				}
				if (rect.y < ymin)
				{
					ymin = rect.y;
				}

				// The bounding box uses the rendered image size, not the rectangle size.
				int xright = rect.x + viewImage.getWidth();

				if (xright > xmax)
				{
					xmax = xright;
				}
				int ybottom = rect.y + viewImage.getHeight();
				if (ybottom > ymax)
				{
					ymax = ybottom;
				}
			}
		}

		// compute size of final image

		int width = (int) (ipSize.width * widthScale * magn);
		int height = (int) (ipSize.height * magn);

		// Subtracting the difference leaves width equal to xmax minus xmin and height to ymax
		// minus ymin, so the output is cropped to the drawn content.
		int deltaWidth = width - (xmax - xmin);
		int deltaHeight = height - (ymax - ymin);

		width = width - deltaWidth;
		height = height - deltaHeight;

		// avoid rounding errors

		width = width + 4;
		// Adds room for header and footer rows; for example a 1200-high content box with 30 header
		// and 20 footer pixels gives 1254.
		height = height + numHeaderPixels + numFooterPixels + 4;

		// An odd total height is raised by one so the height is always even.
		if (height % 2 != 0)
		{
			height++;
		}

		// The output is grayscale unless forceRGB is set or any view reports an RGB image.
		int type = BufferedImage.TYPE_BYTE_GRAY;
		if (rgb)
		{
			type = BufferedImage.TYPE_INT_RGB;
		}

		BufferedImage image = new BufferedImage(width, height, type);
		Graphics2D g = (Graphics2D) image.createGraphics();
		// Without a background color the area around the images is left as the new image's initial
		// pixels.
		if (backgroundColor != null)
		{
			g.setBackground(backgroundColor);
			g.fillRect(0, 0, width, height);
		}

		// paint all rectanges onto final image, scaling keeping aspect ratio,
		// offset for header

		nRect = 0;
		for (ImageControl ctrl : m_ImageControls)
		{
			ImageView view = ctrl.getImageView();

			if (view != null && view.getViewImage() != null)
			{
				Rectangle rect = rects[nRect];

				// Shifts positions so the bounding box starts at the origin, then moves them below
				// the header rows.
				rect.x -= xmin;
				rect.y -= ymin;
				rect.y += numHeaderPixels;

				BufferedImage viewImage = images[nRect];
				nRect++;

				RxLogWriter.LOG.debug(
						"MainImageFrame:getFrameAsSingleImage:painting:" + ctrl.getImageView().getCImage().getImageID() + ":" + rect.x + ":" + rect.y);
				g.drawImage(viewImage, rect.x, rect.y, null);
			}
		}
		g.dispose();

		return image;

	}

	/**
	 * Creates the view and annotation buttons for the current mode, then registers a key
	 * dispatcher on the global focus manager.
	 */
	private void addToGUI()
	{
		createViewButtons();

		if (!SMILEDESIGN)
		{
			createAnnotationButtons();
		}
		else
		{
			createAnnotationButtonsSmileDesign();
		}

		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher()
		{
			@Override
			public boolean dispatchKeyEvent(KeyEvent ke)
			{
				// Delete is handled only while the main panel is showing and no modal dialog is
				// open, and is consumed so other components do not receive it.
				if (ke.getKeyCode() == KeyEvent.VK_DELETE && ke.getID() == KeyEvent.KEY_PRESSED && !UITools.isModalDialogShowing()
						&& m_MainPanel.isShowing())
				{
					// The second-opinion selection toggle must exist before Delete is pressed,
					// since it is queried here; when selected, its annotations are deleted before
					// the normal selection delete.
					if (m_SecondOpinionSelectAnnotationsButton.isSelected())
					{
						onDeleteSoAnnotations();
					}

					onDeleteSelected(null);
					return(true);
				}

				// Alt+P starts camera capture only when the current module is an XRayModule and no
				// capture is already active; the key is consumed whenever the module matches, even
				// if starting fails.
				if (ke.isAltDown() && ke.getKeyCode() == KeyEvent.VK_P && m_App != null)
				{
					IRxModule mod = m_App.getCurrentModule();

					if (mod != null)
					{
						if (mod instanceof XRayModule)
						{
							try
							{
								XRayModule xRayModule = (XRayModule) mod;
								if (!xRayModule.isIntracamActive())
								{
									RxLogWriter.LOG.debug("(DEBUG) IntraCam process start request");
									xRayModule.onCaptureCam();
									
									try
									{
										// After starting capture, a release of P is sent through
										// Robot.
										Robot robot = new Robot();
										robot.keyRelease(KeyEvent.VK_P);
									}
									catch(AWTException e)
									{
										RxLogWriter.LOG.catching(e);
									}
								}
								else
								{
									RxLogWriter.LOG.debug("(DEBUG) IntraCam process still running (m_IntraCamActive)!");
								}
							}
							catch (Exception ex)
							{
								RxLogWriter.LOG.debug("(DEBUG) could not open IntraCam dialog!");
							}

							return(true);
						}
					}
				}

				return(false);
			}
		});

	}

	/**
	 * Adds zoom, pan and region buttons to m_ZoomingButtons; in Smile Design mode it adds
	 * Before/After and contrast buttons and leaves out actual size, uniform zoom, magnifier and
	 * region adjustment.
	 */
	private void createViewButtons()
	{
		Action action = null;
		boolean isModeButton = true;
		
		// Add extra Before/After button for Smile Design
		if (SMILEDESIGN)
		{
			action = new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					setDefaultMode();
					m_SmileDesignUI.onBeforeAfter();
				}
			};
			// The Before/After button is not registered as a mode button, unlike the ones that
			// follow.
			AbstractButton button = addButton(action, ResImg.loadIcon("i_beforeafter.png", false),
					ResImg.loadIcon("i_beforeafter_s.png", false), null, ResImg.TIP_BEFORE_AFTER, m_ZoomingButtons, false, "ResImg.TIP_BEFORE_AFTER");
			m_SmileDesignButtonIds.put(new Integer(119), button);
		}

		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Zoom and mode actions apply to every frame returned by the overview listener,
				// and each frame is cast, so all of them must be MainImageFrame instances.
				m_ImgOverviewListener.getAllMultiFrames().forEach(f -> ((MainImageFrame) f).setZoomToFit());
			}
		};
		AbstractButton button = addButton(action, ResImg.loadIcon("i_zoom_to_fit.png", !SMILEDESIGN),
				ResImg.loadIcon("i_zoom_to_fit_s.png", !SMILEDESIGN), null, ResImg.L_ZOOM_TO_FIT, m_ZoomingButtons, isModeButton, "ResImg.L_ZOOM_TO_FIT");


		if (!SMILEDESIGN)
		{
			action = new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					m_ImgOverviewListener.getAllMultiFrames().forEach(f -> ((MainImageFrame) f).onZoomActual());
				}
			};
			button = addButton(action, ResImg.loadIcon("i_zoom_actual.png"), ResImg.loadIcon("i_zoom_actual_s.png"),
					ResImg.loadIcon("i_zoom_actual_h.png"), ResImg.L_ZOOM_ACTUAL, m_ZoomingButtons, isModeButton, "ResImg.L_ZOOM_ACTUAL");

			action = new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					m_ImgOverviewListener.getAllMultiFrames().forEach(f -> ((MainImageFrame) f).onZoomUniform());
				}
			};
			button = addButton(action, ResImg.loadIcon("i_zoom_uniform.png"), ResImg.loadIcon("i_zoom_uniform.png"),
					ResImg.loadIcon("i_zoom_uniform_h.png"), ResImg.L_ZOOM_UNIFORM, m_ZoomingButtons, isModeButton, "ResImg.L_ZOOM_UNIFORM");
			
			action = new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					m_ImgOverviewListener.getAllMultiFrames().forEach(f -> ((MainImageFrame) f).onMagnifierMode(e));
				}
			};
			button = addToggleButton(action, ResImg.loadIcon("i_magnifier.png"), ResImg.loadIcon("i_magnifier_s.png"),
					ResImg.loadIcon("i_magnifier_h.png"), ResImg.L_MAGNIFIER, m_ZoomingButtons, isModeButton, "ResImg.L_MAGNIFIER");
		}

		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				m_ImgOverviewListener.getAllMultiFrames().forEach(f -> ((MainImageFrame) f).onPanMode(e));
			}
		};
		m_ButtonPanMode = addToggleButton(action, ResImg.loadIcon("i_pan.png", !SMILEDESIGN),
				ResImg.loadIcon("i_pan_s.png", !SMILEDESIGN), null, ResImg.L_PAN, m_ZoomingButtons, isModeButton, "ResImg.L_PAN");
		// Pan mode starts selected.
		m_ButtonPanMode.setSelected(true);
		
		// Map button ID's onto JButton object
		if (SMILEDESIGN)
		{
			action = new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// In Smile Design the contrast mode applies only to this frame, not to all
					// frames.
					onAdjustContrastMode(e);
				}
			};
			AbstractButton btn = addToggleButton(action, ResImg.loadIcon("i_optimize_contrast_8.png", false),
					ResImg.loadIcon("i_optimize_contrast_8_s.png", false), null, ResImg.TIP_ADJUST_CONTRAST, m_ZoomingButtons, isModeButton, "ResImg.TIP_ADJUST_CONTRAST");
			m_SmileDesignButtonIds.put(203, btn);
		}

		if (!SMILEDESIGN)
		{
			action = new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					m_ImgOverviewListener.getAllMultiFrames().forEach(f -> ((MainImageFrame) f).onAdjustROIs(e));
				}
			};
			m_AdjustROIsButton = addToggleButton(action, ResImg.loadIcon("icon_roi.png"), ResImg.loadIcon("icon_roi_s.png"),
					ResImg.loadIcon("icon_roi_h.png"), ResImg.TIP_ADJUST_ROI, m_ZoomingButtons, isModeButton, "ResImg.TIP_ADJUST_ROI");
			
			UsageTrackingTools.register(m_AdjustROIsButton, "ResImg.TIP_ADJUST_ROI");
		}
	}

	// Inner class for button actions
	final class ButtonAction extends AbstractAction
	{
		/**
		 * Annotation type passed to onDrawMode when the button fires; 31 until set by the
		 * constructor or setType.
		 */
		public int AnnotationType = 31;

		public ButtonAction(int annotationType)
		{
			this.AnnotationType = annotationType;
		}

		/**
		 * Lets one button switch which annotation type it draws without creating a new action.
		 */
		public void setType(int annotationType)
		{
			this.AnnotationType = annotationType;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			onDrawMode(e, AnnotationType);
		}
	}

}
