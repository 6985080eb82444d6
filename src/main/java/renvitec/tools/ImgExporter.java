/*
 * Exports 2D images to files: as the image is shown (annotations, measurements and implants drawn
 * by an ImageView, optionally with the patient info burnt in), or its stored data as it is, or as
 * DICOM. Next to an image a text info file can be written. The frame exports can also hand the
 * written files to the workstation's mail program. All methods are static; the export options are
 * asked in a small dialog before the files are written.
 */
package renvitec.tools;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.tools.ExportTools;
import belsatec.tools.STLSplitter;
import belsatec.uikit.UITools;

import renvitec.ui.MainImageFrame;

import ralradex.res.RxText;
import ralradex.tools.CEmail;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.RxTools;
import ralradex.types.CLocalSettings;

import valroro.service.DcmImage;

import sellemex.iserver.IImagingProxy;
import sellemex.melmetra.ImageInfo;
import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.tools.ImplantShape2D;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImplant;

import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;

public class ImgExporter {

	/** exportType: the image as the view paints it, overlays included. */
	private static final int EXPORT_VIEW = 0;
	/** exportType: the processed image without overlays. */
	private static final int EXPORT_PROCESSED = 1;
	/** exportType: the original (unprocessed) image. */
	private static final int EXPORT_ORIGINAL = 2;

	private static final String[] FORMATS = { "jpg", "png", "tif", "bmp", "dcm" };

	private ImgExporter() {
	}

	/** The choices of the export dialog. */
	private static class Options {
		String folder;
		String format;
		int exportType;
		boolean infoFile;
		boolean burnInfo;
		boolean anonymize;
	}

	/**
	 * Asks the export options and the target folder.
	 * @param withTypes whether the user may choose between view, processed and original image
	 * @return the options, or null when the user cancelled
	 */
	private static Options askOptions(Component parent, boolean withTypes, boolean withFormat) {
		JComboBox<String> formatBox = new JComboBox<String>(FORMATS);
		JComboBox<String> typeBox = new JComboBox<String>(new String[] { ResImg.L_EXP_TYPE_1, ResImg.L_EXP_TYPE_2, ResImg.L_EXP_TYPE_3 });
		JCheckBox infoBox = new JCheckBox(ResImg.L_CREATE_INFO_FILE);
		JCheckBox burnBox = new JCheckBox(ResImg.L_BURN_INFO_TO_IMAGE);
		JCheckBox anonBox = new JCheckBox(ResImg.L_ANONYMIZE_DICOM_FILE);
		JPanel panel = new JPanel(new GridLayout(0, 2, 6, 4));
		if (withFormat) {
			panel.add(new JLabel(ResImg.L_EXP_FILETYPE));
			panel.add(formatBox);
		}
		if (withTypes) {
			panel.add(new JLabel(ResImg.L_EXPORT));
			panel.add(typeBox);
			panel.add(burnBox);
			panel.add(new JLabel());
		}
		panel.add(infoBox);
		panel.add(anonBox);
		int ret = JOptionPane.showConfirmDialog(parent, panel, ResImg.T_EXPORT_IMAGES, JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE);
		if (ret != JOptionPane.OK_OPTION) {
			return null;
		}
		File[] files = UITools.openFileChooser(parent, null, null, ResImg.T_CHOOSE_EXPORT_FOLDER, null, false, false, false, true, false);
		if (files == null || files.length == 0) {
			return null;
		}
		Options o = new Options();
		o.folder = files[0].getAbsolutePath();
		o.format = (String) formatBox.getSelectedItem();
		o.exportType = withTypes ? typeBox.getSelectedIndex() : EXPORT_VIEW;
		o.infoFile = infoBox.isSelected();
		o.burnInfo = withTypes && burnBox.isSelected();
		o.anonymize = anonBox.isSelected();
		return o;
	}

	/**
	 * Exports the given images as they are shown, each drawn by its own view.
	 */
	public static void exportImages(Component parent, CUser user, CPatient cpatient, IRxApplication app,
			LinkedList<CDecodedImage> images, boolean showAnnotations, boolean showMeasurements) {
		Options o = askOptions(parent, true, true);
		if (o == null) {
			return;
		}
		LinkedList<ImageView> views = new LinkedList<ImageView>();
		for (CDecodedImage cdi : images) {
			ImageView view = new ImageView(cdi);
			view.setShowAnnotationsMode(showAnnotations);
			view.setShowMeasurementsMode(showMeasurements);
			views.add(view);
		}
		LinkedList<String> written = exportViews(parent, app, cpatient, images, views, o, false);
		reportResult(parent, written.size(), images.size());
	}

	/**
	 * Exports the stored data of every given image, in the image's own format, with an optional
	 * info file beside each.
	 */
	public static void exportAllImages(Component parent, CUser user, CPatient cpatient, IRxApplication app,
			LinkedList<CDecodedImage> images) {
		Options o = askOptions(parent, false, false);
		if (o == null) {
			return;
		}
		int done = 0;
		for (CDecodedImage cdi : images) {
			String suffix = cdi.getImageInfo().getImageFormat() == null ? "png" : cdi.getImageInfo().getImageFormat().toLowerCase(Locale.ROOT);
			String base = Integer.toString(cdi.getImageID());
			File imageFile = new File(o.folder, base + "." + suffix);
			ExportTools.export2DViaGenericExport(app, cpatient, cdi, o.folder, imageFile.getName(), base, imageFile.getPath(), suffix,
					imageFile, null);
			if (imageFile.exists()) {
				done++;
				if (o.infoFile) {
					CPerson operator = ExportTools.getOperatorForImage(app.getResourceProxy(), cdi.getImageInfo());
					writeInfoFile(cdi, suffix, cpatient, operator, new File(o.folder, base + ".txt").getPath(), o.anonymize, false, null);
				}
			}
		}
		reportResult(parent, done, images.size());
	}

	/**
	 * Exports the images viewed in the frame as they are shown there, implants included, or, with
	 * sendEmail, writes them to a temporary folder and hands them to the mail program.
	 */
	public static void exportImages(Component parent, CUser user, CPatient cpatient, IRxApplication app, boolean sendEmail,
			MainImageFrame frame, STLSplitter stlSplitter, boolean showAnnotations, boolean showMeasurements) {
		LinkedList<CDecodedImage> images = frame.getViewedImages(new LinkedList<CDecodedImage>());
		if (images == null || images.isEmpty()) {
			return;
		}
		Options o;
		if (sendEmail) {
			o = new Options();
			o.folder = FileTools.getTempDir() + "mail_" + System.currentTimeMillis();
			o.format = "jpg";
			o.exportType = EXPORT_VIEW;
			new File(o.folder).mkdirs();
		} else {
			o = askOptions(parent, true, true);
			if (o == null) {
				return;
			}
		}
		LinkedList<ImageView> views = new LinkedList<ImageView>();
		for (CDecodedImage cdi : images) {
			ImageView view = new ImageView(cdi);
			view.setShowAnnotationsMode(showAnnotations);
			view.setShowMeasurementsMode(showMeasurements);
			view.updateImplants(createImplantShapes(cdi.getCImage(), stlSplitter));
			views.add(view);
		}
		LinkedList<String> written = exportViews(parent, app, cpatient, images, views, o, sendEmail);
		if (sendEmail) {
			if (!written.isEmpty()) {
				sendByEmail(parent, written, o.folder);
			}
		} else {
			reportResult(parent, written.size(), images.size());
		}
	}

	/** Shapes of the image's implants that are not deleted, at the image's calibration scale. */
	private static Vector<ImplantShape2D> createImplantShapes(CImage cimage, STLSplitter stlSplitter) {
		Vector<ImplantShape2D> shapes = new Vector<ImplantShape2D>();
		LinkedList<CImplant> implants = cimage.getImplants();
		if (implants == null) {
			return shapes;
		}
		double pixelSize = cimage.getCalibScale();
		for (CImplant imp : implants) {
			if (!imp.isDeleted()) {
				ImplantShape2D shape = new ImplantShape2D(imp, pixelSize);
				String stlSource = imp.getImplant().getSourceFile();
				if (stlSource != null && stlSplitter != null) {
					shape.setVoxelBytes(stlSplitter.getVoxelBytes("geometries/implants/", stlSource));
				}
				shapes.add(shape);
			}
		}
		return shapes;
	}

	/** Writes each image with its view as the options say; returns the paths written. */
	private static LinkedList<String> exportViews(Component parent, IRxApplication app, CPatient cpatient,
			LinkedList<CDecodedImage> images, LinkedList<ImageView> views, Options o, boolean sendEmail) {
		LinkedList<String> written = new LinkedList<String>();
		int n = 1;
		for (int i = 0; i < images.size(); i++) {
			CDecodedImage cdi = images.get(i);
			String base = Integer.toString(cdi.getImageID());
			if ("dcm".equals(o.format)) {
				String path = exportDicomImage(app.getMainFrame(), cpatient, app.getLocalSettings(), app.getCurrentUser(), app, cdi,
						o.folder, base, o.exportType != EXPORT_ORIGINAL, o.anonymize, false);
				if (path != null) {
					written.add(path);
				}
				continue;
			}
			CPerson operator = ExportTools.getOperatorForImage(app.getResourceProxy(), cdi.getImageInfo());
			String path = exportImage(parent, o.folder, base, cdi, images.size(), n++, o.exportType, !sendEmail, o.format,
					app.getImagingProxy(), o.infoFile, sendEmail, o.burnInfo, o.anonymize ? null : cpatient, operator, views.get(i),
					false);
			if (path != null) {
				written.add(path);
			}
		}
		return written;
	}

	private static void reportResult(Component parent, int done, int total) {
		if (done == total) {
			JOptionPane.showMessageDialog(parent, ResImg.MSG_EXPORT_SUCCESSFUL + "\n" + ResImg.L_NUM_IMAGES_EXPORTED + ": " + done,
					ResImg.L_EXPORT, JOptionPane.INFORMATION_MESSAGE);
		} else {
			JOptionPane.showMessageDialog(parent, ResImg.MSG_EXPORT_FAILED + "\n" + ResImg.L_NUM_IMAGES_EXPORTED + ": " + done + "/" + total,
					ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Writes one image to folder/fileNameWithoutSuffix.format.
	 * @param numImages   number of images of the whole export, with n the position of this one
	 * @param exportType  0 as the view paints it, 1 the processed image, 2 the original image
	 * @param format      file format (jpg, png, tif, bmp, dcm); a mailed image is always a jpg
	 * @param cpatient    patient whose info is burnt in with burnFooter and written into the info
	 *                    file; null for none
	 * @param paintView   view that paints the image with its overlays (for type 0)
	 * @param silent      whether failures are only logged (background exports) instead of shown
	 * @return the path of the written file, or null when nothing was written
	 */
	public static String exportImage(Component source, String folder, String fileNameWithoutSuffix, CDecodedImage cdimage,
			int numImages, int n, int exportType, boolean askForOverwrite, String format, IImagingProxy imagingProxy,
			boolean writeInfoFile, boolean bSendEmail, boolean burnFooter, CPatient cpatient, CPerson operator, ImageView paintView,
			boolean silent) {
		String suffix = bSendEmail || format == null ? "jpg" : format.toLowerCase(Locale.ROOT);
		if (suffix.equals("jpeg")) {
			suffix = "jpg";
		} else if (suffix.equals("tiff")) {
			suffix = "tif";
		} else if (!suffix.equals("jpg") && !suffix.equals("png") && !suffix.equals("tif") && !suffix.equals("bmp")
				&& !suffix.equals("gif")) {
			// Stored formats without an image writer (raw, DICOM ...) are written as PNG.
			suffix = "png";
		}
		File file = new File(folder, fileNameWithoutSuffix + "." + suffix);
		if (file.exists() && askForOverwrite) {
			int ret = JOptionPane.showConfirmDialog(source, file.getPath(), ResImg.L_EXPORT, JOptionPane.YES_NO_OPTION);
			if (ret != JOptionPane.YES_OPTION) {
				return null;
			}
		}
		RxLogWriter.LOG.debug("ImgExporter: image " + n + "/" + numImages + " (id " + cdimage.getImageID() + ") to " + file);
		try {
			BufferedImage image = renderImage(cdimage, exportType, paintView, burnFooter ? cpatient : null);
			if (image == null) {
				throw new IllegalStateException("image " + cdimage.getImageID() + " has no pixel data");
			}
			FileTools.ensureDirExists(folder, true);
			ImageTools.writeImage(image, file.getPath(), suffix);
			if (writeInfoFile) {
				writeInfoFile(cdimage, suffix, cpatient, operator, new File(folder, fileNameWithoutSuffix + ".txt").getPath(),
						cpatient == null, false, null);
			}
			return file.getPath();
		} catch (Exception e) {
			RxLogWriter.LOG.error("ImgExporter: export of image " + cdimage.getImageID() + " failed", e);
			if (!silent) {
				JOptionPane.showMessageDialog(source, ResImg.MSG_EXPORT_FAILED + "\n" + file.getPath() + "\n" + e.getMessage(),
						ResImg.L_EXPORT, JOptionPane.ERROR_MESSAGE);
			}
			return null;
		}
	}

	/** The picture to write: painted by the view at full size, or the processed or original image. */
	private static BufferedImage renderImage(CDecodedImage cdimage, int exportType, ImageView paintView, CPatient footerPatient) {
		BufferedImage image;
		if (exportType == EXPORT_ORIGINAL) {
			image = cdimage.getOrigImage();
		} else if (exportType == EXPORT_PROCESSED || paintView == null) {
			image = cdimage.getImage();
		} else {
			int w = paintView.getImageWidth();
			int h = paintView.getImageHeight();
			if (w <= 0 || h <= 0) {
				return null;
			}
			paintView.setViewSize(w, h);
			paintView.setZoomToFit(false);
			paintView.setForceScaleRecalculation();
			paintView.setImageScale(1.0d);
			paintView.setOffset(new Point(0, 0));
			paintView.setIsExportMode(true);
			paintView.setPaintSelection(false);
			image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2 = image.createGraphics();
			paintView.paintImage(g2, null, false);
			if (footerPatient != null) {
				paintView.paintPatientInfo(g2, h, footerPatient);
			}
			g2.dispose();
			return image;
		}
		if (image != null && footerPatient != null && paintView != null) {
			BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g2 = rgb.createGraphics();
			g2.drawImage(image, 0, 0, null);
			paintView.paintPatientInfo(g2, image.getHeight(), footerPatient);
			g2.dispose();
			image = rgb;
		}
		return image;
	}

	/** As the other writeInfoFile, for a 2D image: not enhanced CT and no further files. */
	public static void writeInfoFile(CDecodedImage cdimage, String format, CPatient cpatient, CPerson operator, String infoFilePath,
			boolean anonymize, boolean anonymizeNameOnly, String caseDescription) {
		writeInfoFile(cdimage, format, cpatient, operator, infoFilePath, anonymize, anonymizeNameOnly, false, null, caseDescription);
	}

	/**
	 * Writes a text file describing an exported image: the patient (nothing of it when anonymized,
	 * no name with anonymizeNameOnly), the image, its format, the operator, the description and the
	 * further files written for it. Failures are logged.
	 */
	public static void writeInfoFile(CDecodedImage cdimage, String format, CPatient cpatient, CPerson operator, String infoFilePath,
			boolean anonymize, boolean anonymizeNameOnly, boolean enhancedCT, LinkedList<String> alternativeImagePathList,
			String caseDescription) {
		File f = new File(infoFilePath);
		if (f.getParentFile() != null) {
			f.getParentFile().mkdirs();
		}
		try (PrintWriter w = new PrintWriter(f, StandardCharsets.UTF_8.name())) {
			if (cpatient != null && !anonymize) {
				if (!anonymizeNameOnly) {
					w.println("Patient: " + cpatient.getName(0));
				}
				w.println("Patient ID: " + nz(cpatient.getDispID(0)));
				w.println("Date of birth: " + nz(cpatient.getBirthDate()));
			}
			ImageInfo info = cdimage.getImageInfo();
			if (info != null) {
				w.println("Image ID: " + info.getImageID());
				w.println("Image date: " + RxTimeTools.formatDate(info.getImageDate()) + " "
						+ RxTimeTools.formatTimeWithSecs(info.getImageTime()));
				w.println("Image type: " + ImageTools.getImageTypeString(cdimage.getCImage()));
			}
			w.println("Format: " + nz(format) + (enhancedCT ? " (Enhanced CT)" : ""));
			if (operator != null) {
				w.println("Operator: " + operator.getName(0));
			}
			if (caseDescription != null && !caseDescription.isEmpty()) {
				w.println("Description: " + caseDescription);
			}
			if (alternativeImagePathList != null) {
				for (String p : alternativeImagePathList) {
					w.println("File: " + new File(p).getName());
				}
			}
			w.println("Exported: " + RxTimeTools.getDateTimeString());
		} catch (Exception e) {
			RxLogWriter.LOG.error("ImgExporter: writing info file " + infoFilePath + " failed", e);
		}
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}

	/**
	 * Writes the image as DICOM file folder/fileName.dcm.
	 * @return the path of the (first) file written, or null on failure, which is shown to the user
	 */
	public static String exportDicomImage(Frame parent, CPatient cpatient, CLocalSettings localSettings, CUser user,
			IRxApplication app, CDecodedImage cdimage, String folder, String fileName, boolean useProcessedImage, boolean anonymize,
			boolean anonymizeNameOnly) {
		String pathName = new File(folder, fileName.toLowerCase(Locale.ROOT).endsWith(".dcm") ? fileName : fileName + ".dcm").getPath();
		try {
			int deviceId = app.getClientWorkstation() != null ? app.getClientWorkstation().getDeviceID() : 0;
			String aeTitle = CLocalSettings.getDefaultClientAeTitle(deviceId);
			FileTools.ensureDirExists(folder, true);
			LinkedList<String> files = DcmImage.saveImage(aeTitle, cpatient, cdimage, useProcessedImage, false, null, pathName, null,
					useProcessedImage, true, anonymize, 1, anonymizeNameOnly, false, null, null, null, 0, app.getImagingProxy());
			RxLogWriter.LOG.info("ImgExporter: image " + cdimage.getImageID() + " exported as DICOM by "
					+ (user != null ? user.getName() : "-") + " to " + pathName);
			return files == null || files.isEmpty() ? null : files.getFirst();
		} catch (Exception e) {
			RxLogWriter.LOG.error("ImgExporter: DICOM export of image " + cdimage.getImageID() + " failed", e);
			JOptionPane.showMessageDialog(parent, ResImg.MSG_EXPORT_FAILED + "\n" + pathName + "\n" + e.getMessage(), RxText.E_ERROR,
					JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}

	/** Writes the images viewed in the frame as DICOM files into a folder the user chooses. */
	public static void exportDicomImages(JComponent parent, CPatient cpatient, CUser user, IRxApplication app, MainImageFrame frame) {
		LinkedList<CDecodedImage> images = frame.getViewedImages(new LinkedList<CDecodedImage>());
		if (images == null || images.isEmpty()) {
			JOptionPane.showMessageDialog(parent, ResImg.T_OPEN_IMAGE_FOR_EXPORT, ResImg.L_EXPORT_DICOM, JOptionPane.WARNING_MESSAGE);
			return;
		}
		Options o = askOptions(parent, false, false);
		if (o == null) {
			return;
		}
		int done = 0;
		for (CDecodedImage cdi : images) {
			String base = Integer.toString(cdi.getImageID());
			if (exportDicomImage(app.getMainFrame(), cpatient, app.getLocalSettings(), user, app, cdi, o.folder, base, true, o.anonymize,
					false) != null) {
				done++;
				if (o.infoFile) {
					CPerson operator = ExportTools.getOperatorForImage(app.getResourceProxy(), cdi.getImageInfo());
					writeInfoFile(cdi, "dcm", cpatient, operator, new File(o.folder, base + ".txt").getPath(), o.anonymize, false, null);
				}
			}
		}
		reportResult(parent, done, images.size());
	}

	/**
	 * Hands the files to the mail program: through the workstation's mail interface on Windows;
	 * elsewhere a new mail is opened and the folder of the files is shown for attaching them.
	 */
	private static void sendByEmail(Component parent, LinkedList<String> paths, String folder) {
		String subject = ResImg.L_SEND_EMAIL_IMAGE;
		if (RxTools.isWindowsOS()) {
			try {
				CEmail email = new CEmail("");
				email.loadLibrary();
				if (!CEmail.InitLib()) {
					showMailError(parent, ResImg.E_MAIL_INITLIB);
					return;
				}
				int ret = CEmail.SendMmail(subject, paths.toArray(new String[0]));
				if (ret != CEmail.SUCCESS_SUCCESS) {
					showMailError(parent, mailErrorText(ret));
				}
				return;
			} catch (Throwable e) {
				RxLogWriter.LOG.error("ImgExporter: mail interface not available", e);
			}
		}
		try {
			Desktop desktop = Desktop.getDesktop();
			desktop.mail(new java.net.URI("mailto", "?subject=" + subject, null));
			desktop.open(new File(folder));
		} catch (Throwable e) {
			RxLogWriter.LOG.error("ImgExporter: no mail program", e);
		}
		JOptionPane.showMessageDialog(parent, ResImg.E_MAIL_NOT_SUPPORTED + "\n" + folder, ResImg.L_SEND_EMAIL_IMAGE,
				JOptionPane.INFORMATION_MESSAGE);
	}

	private static void showMailError(Component parent, String text) {
		JOptionPane.showMessageDialog(parent, ResImg.E_MAIL_SEND + "\n" + text, ResImg.L_SEND_EMAIL_IMAGE, JOptionPane.ERROR_MESSAGE);
	}

	/** The text for a result code of the mail interface. */
	private static String mailErrorText(int code) {
		switch (code) {
		case CEmail.MAPI_USER_ABORT: return ResImg.E_MAIL_USER_ABORT;
		case CEmail.MAPI_E_FAILURE: return ResImg.E_MAIL_FAILURE;
		case CEmail.MAPI_E_LOGON_FAILURE: return ResImg.E_MAIL_LOGIN_FAILURE;
		case CEmail.MAPI_E_DISK_FULL: return ResImg.E_MAIL_DISK_FULL;
		case CEmail.MAPI_E_INSUFFICIENT_MEMORY: return ResImg.E_MAIL_INSUFFICIENT_MEMORY;
		case CEmail.MAPI_E_ACCESS_DENIED: return ResImg.E_MAIL_ACCESS_DENIED;
		case CEmail.MAPI_E_TOO_MANY_FILES: return ResImg.E_MAIL_TOO_MANY_FILES;
		case CEmail.MAPI_E_TOO_MANY_RECIPIENTS: return ResImg.E_MAIL_TOO_MANY_RECIPIENTS;
		case CEmail.MAPI_E_ATTACHMENT_NOT_FOUND: return ResImg.E_MAIL_ATTACHMENT_NOT_FOUND;
		case CEmail.MAPI_E_ATTACHMENT_OPEN_FAILURE: return ResImg.E_MAIL_ATTACHMENT_OPEN_FAILURE;
		case CEmail.MAPI_E_UNKNOWN_RECIPIENT: return ResImg.E_MAIL_UNKNOWN_RECIPIENT;
		case CEmail.MAPI_E_BAD_RECIPTYPE: return ResImg.E_MAIL_BAD_RECIPTYPE;
		case CEmail.MAPI_E_NO_MESSAGES: return ResImg.E_MAIL_NO_MESSAGES;
		case CEmail.MAPI_E_INVALID_MESSAGE: return ResImg.E_MAIL_INVALID_MESSAGE;
		case CEmail.MAPI_E_TEXT_TOO_LARGE: return ResImg.E_MAIL_TEXT_TOO_LARGE;
		case CEmail.MAPI_E_INVALID_SESSION: return ResImg.E_MAIL_INVALID_SESSION;
		case CEmail.MAPI_E_MESSAGE_IN_USE: return ResImg.E_MAIL_MESSAGE_IN_USE;
		case CEmail.MAPI_E_NETWORK_FAILURE: return ResImg.E_MAIL_NETWORK_FAILURE;
		case CEmail.MAPI_E_INVALID_RECIPS: return ResImg.E_MAIL_INVALID_RECIPS;
		case CEmail.MAPI_E_NOT_SUPPORTED: return ResImg.E_MAIL_NOT_SUPPORTED;
		default: return ResImg.E_MAIL_DEFAULT;
		}
	}
}
