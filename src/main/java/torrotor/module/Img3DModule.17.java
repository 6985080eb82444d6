/*
 * Imports a set of single-frame image files as one multi-frame volume and opens it in the 3D
 * module. onImportDicomImageSF runs two SwingWorkers one after the other. The first decodes TIFF,
 * JPEG, PNG and DICOM files off the event thread and filters out unusable ones; its done() shows a
 * modal preview with a frame slider. If the preview is confirmed, the second worker merges the
 * frames, saves the result through volumeImagingServices and applies XML or embedded content data;
 * its done() refreshes the files module list and opens the image. Both workers share one
 * ProgressMonitor, the decoded image list and the caller's file array, and the second worker
 * empties that list and nulls every entry of that array.
 */
package torrotor.module;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import javax.swing.BoxLayout;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRx3dImagingModule;
import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxPanel;
import torrotor.res.ResImg3D;
import torrotor.tools.VolumeImagingServiceImpl;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import valroro.pmdicom.DicomAttributeConstructUtil;
import valroro.pmdicom.DicomImportMediator;
import valroro.service.DcmImage;
import sellemex.iclient.IImageLoadListener;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.IDicomImportMediator;
import sellemex.tools.ImageTools;
import sellemex.tools.TransferTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.melmetra.ImageAttrib;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.SurfOverlayAttr;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * Module panel that owns the single-frame import flow; its fields must be set before an import
 * starts, because both workers read them from background threads.
 */
public class Img3DModule extends RxPanel implements
		IRx3dImagingModule, IImageLoadListener, IModuleLifeCycle {

	
	// IMaging Services
	private VolumeImagingServiceImpl volumeImagingServices;
	
	// The imaging proxy
	public IImagingProxy m_ImagingProxy;
	
	// The application reference
	public IRxApplication m_App;
	
	// The current patient
	public CPatient m_CPatient;

	// The current user
	protected CUser m_CUser;
	
	
	
	/*
	 * Single frame image import
	 */
	protected void onImportDicomImageSF(final File[] files) {
		// A null array ends the call silently; an empty array still runs the worker, which shows
		// no frames and stops at the two-frame check.
		if (files == null) {
			return;
		}
		// Reset the current image
		RxLogWriter.LOG.info("onImportDicomImageSF - CALLED IMPORT SINGLE FRAME IMAGES");
		// The module's current image is cleared before any file is read, so it stays cleared even
		// if the import later fails or is cancelled.
		volumeImagingServices.setCImage(null, false);
		RxLogWriter.LOG.info("onImportDicomImageSF - CURRENT IMAGE RESETED");

		// Create progress bar
		final ProgressMonitor progressMonitor = new ProgressMonitor(this,
				ResImg.L_IMPORT_DICOM_SF, ResImg3D.MSG_READING_DATA, 0, 100);
		// Both delays are zero so the monitor shows at once instead of waiting for Swing's default
		// estimate.
		progressMonitor.setMillisToDecideToPopup(0);
		progressMonitor.setMillisToPopup(0);
		progressMonitor.setProgress(1);

		// Import single frame images in background
		class SingleFrameImageImporter extends
				SwingWorker<Boolean, String> {
			/**
			 * Filled on the worker thread and read later in done() and by the finisher; the
			 * SwingWorker hand-off between doInBackground and done orders these accesses.
			 */
			final LinkedList<CDecodedImage> cdimages;

			// Construct worker
			SingleFrameImageImporter() {
				// Init lists
				cdimages = new LinkedList<CDecodedImage>();
				// Add property change listener
				addPropertyChangeListener(new PropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						// SwingWorker fires "progress" events on the event thread, so the monitor
						// can be updated here directly.
						if (evt.getPropertyName() == "progress") {
							progressMonitor.setProgress((Integer) evt
									.getNewValue());
						}
					}
				});
			}

			// Load
			@Override
			protected Boolean doInBackground() throws Exception {
				RxLogWriter.LOG.info("onImportDicomImageSF - START IMPORT SINGLE FRAME IMAGES IN BACKGROUND");
				int numRejected = 0;
				// Reading spans progress 0 to 90 and the finisher reports 90 and 91; with 45 files
				// the step is 2.0 and the reported values run 0, 2, ..., 88.
				double step = (double) 90 / (double) files.length;
				double proc = 0;
				// Collect decoded images
				for (int n = 0; n < files.length; n++) {
					setProgress((int) (proc));
					// Publish processed file discription
					publish(new String[] { ResImg3D.L_FRAME + " " + (n + 1)
							+ "/" + files.length });
					proc += step;
					// Try to load single frame image
					String fileName = files[n].getName();
					// XML files pass this test only so they fall into no other branch; the inner
					// check skips them here, and the finisher looks for them in the file array.
					if (fileName.toLowerCase().endsWith(".tiff")
							|| fileName.toLowerCase().endsWith(".tif")
							|| fileName.toLowerCase().endsWith(".jpg")
							|| fileName.toLowerCase().endsWith(".png")
							|| fileName.toLowerCase().endsWith(".xml")) {
						if (!fileName.toLowerCase().endsWith(".xml")) {
							byte[] arrImage = null;
							// Try to load binary
							try {
								arrImage = FileTools.readAsBytes(files[n]);
							} catch (final Throwable ex) {
								RxLogWriter.LOG
										.error("onImportDicomImageSF - FAILED",
												ex);
								RxLogWriter.LOG.catching(ex);
								// A read error on an image file aborts the whole import, unlike a
								// DICOM read error, which lets the user choose whether to go on.
								return false;
							}
							// Create image info
							final ImageInfo imageInfo = new ImageInfo();
							// The decoder receives the format "dcm" from this info; if decoding
							// throws, only a log entry is made and the undecoded image is still
							// added.
							imageInfo.setImageFormat("dcm");
							imageInfo.setImageSource(3);
							imageInfo.setPixelSize(160);
							final CDecodedImage cdimage = new CDecodedImage(
									imageInfo, arrImage);
							// Decode image
							try {
								BufferedImage m_OrigImage = ImageTools
										.loadFromByteArr(arrImage,
												imageInfo.getImageFormat());
								cdimage.setImage(m_OrigImage, false);
								cdimage.getCImage().resetImageArr();
							} catch (final Throwable ex) {
								RxLogWriter.LOG.error(ex);
							}
							// Attributes may be null on a new image, so a fresh list is made
							// before the extra attribute is appended.
							LinkedList<ImageAttrib> attrs = cdimage.getCImage()
									.getAttributes();
							if (attrs == null) {
								attrs = new LinkedList<ImageAttrib>();
							}
							ImageAttrib at1 = new ImageAttrib();
							at1.setAttribType(15);
							at1.setDoubleValue(0.16);
							attrs.add(at1);
							cdimage.getCImage().setAttributes(attrs);
							// Add to list
							cdimages.add(cdimage);
						}
					}
					// Load DCM
					else if (fileName.toLowerCase().endsWith(".dcm")
							|| fileName.toLowerCase().indexOf(".") < 0) {
						final DcmImage dcmImage = new DcmImage();
						final File file = files[n];
						boolean failed = false;

						// Try to read file
						try {
							dcmImage.loadFile(file);
						} catch (final Throwable e) {
							failed = true;
							RxLogWriter.LOG
									.info("onImportDicomImageSF - FAILED LOADING FILE");
							RxLogWriter.LOG.catching(e);
							// Class to keep boolean value
							class BooleanWrapper {
								boolean value = false;
							}
							;
							final BooleanWrapper exit = new BooleanWrapper();
							// invokeAndWait blocks this worker until the user answers, so no
							// further file is read while the question is open.
							SwingUtilities.invokeAndWait(new Runnable() {
								@Override
								public void run() {
									int ret = JOptionPane
											.showConfirmDialog(
													m_App.getMainFrame(),
													ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_TO_READ_FILE
															+ "\n"
															+ file.getAbsolutePath()
															+ "\n"
															+ e
															+ "\n"
															+ ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_TO_READ_CONTINUE
															+ "\n",
													ResImg.L_IMPORT,
													JOptionPane.YES_NO_OPTION,
													JOptionPane.QUESTION_MESSAGE);
									if (ret != JOptionPane.YES_OPTION) {
										exit.value = true;
									} else {
										exit.value = false;
									}
								}
							});
							// Answering yes lets the loop go on, and the failed file is counted as
							// rejected further down.
							if (exit.value) {
								return false;
							}
						}

						// Add file
						if (!failed) {
							CDecodedImage cdimage = dcmImage.getCDImage();
							// Attribute 6 holds the modality
							String modality = cdimage.getCImage()
									.getStringAttrib(6);
							int depth = cdimage.getBitsPerPixel();
							// Only 16-bit MR, CT or SC images are kept; anything else is counted
							// as rejected.
							if ((modality.equals("MR")
									|| modality.equals("CT") || modality
										.equals("SC")) && depth == 16) {
								cdimages.add(dcmImage.getCDImage());
							} else {
								numRejected++;
							}
						} else {
							numRejected++;
						}
					}
				}

				// Check data
				if (numRejected > 0) {
					// When every file was rejected the import stops; when only some were, the user
					// is warned and the rest go on.
					if (numRejected == files.length) {
						RxLogWriter.LOG
								.info("onImportDicomImageSF - FAILED LOADING ANY IMAGE");
						SwingUtilities.invokeAndWait(new Runnable() {
							@Override
							public void run() {
								JOptionPane
										.showMessageDialog(
												Img3DModule.this,
												ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_NO_VALID_IMAGES,
												ResImg.L_IMPORT_DICOM_SF,
												JOptionPane.WARNING_MESSAGE);
							}
						});
						return false;
					} else {
						RxLogWriter.LOG
								.info("onImportDicomImageSF - FAILED LOADING "
										+ numRejected + " IMAGES");
						SwingUtilities.invokeAndWait(new Runnable() {
							@Override
							public void run() {
								JOptionPane
										.showMessageDialog(
												Img3DModule.this,
												ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_IMAGES_REJECTED,
												ResImg.L_IMPORT_DICOM_SF,
												JOptionPane.WARNING_MESSAGE);
							}
						});
					}
				}
				// Handle series (attribute 16 holds the series instance UID)
				final String seriesInstanceUID = cdimages.isEmpty() ? null
						: cdimages.getFirst().getCImage().getStringAttrib(16);
				// Sort images if applicable
				if (seriesInstanceUID != null) {
					// Any images dropped by sortAndTrimBySeries show up as a smaller list, which
					// triggers the warning that names the returned series UID.
					int sizeBefore = cdimages.size();
					final String seriesUID = sortAndTrimBySeries(cdimages);
					int sizeAfter = cdimages.size();
					if (sizeBefore != sizeAfter) {
						RxLogWriter.LOG
								.info("onImportDicomImageSF - WARNINGS SHOWN");
						SwingUtilities.invokeAndWait(new Runnable() {
							@Override
							public void run() {
								JOptionPane
										.showMessageDialog(
												Img3DModule.this,
												ResImg3D.MSG_DICOM_MF_IMPORT_SERIES_ERROR_1
														+ seriesUID
														+ ResImg3D.MSG_DICOM_MF_IMPORT_SERIES_ERROR_2,
												ResImg.L_IMPORT_DICOM_SF,
												JOptionPane.WARNING_MESSAGE);
							}
						});
					}
				}

				// Check for number of files after series filter
				int numFrames = cdimages.size();
				// A volume needs at least two frames; this also catches an empty list, so getFirst
				// in done() never meets an empty list.
				if (numFrames < 2) {
					RxLogWriter.LOG
							.info("onImportDicomImageSF - FAILED, NOT IMAGES ENOUGH");
					SwingUtilities.invokeAndWait(new Runnable() {
						@Override
						public void run() {
							JOptionPane
									.showMessageDialog(
											Img3DModule.this,
											ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_NOT_ENOUGH_IMAGES,
											ResImg.L_IMPORT_DICOM_SF,
											JOptionPane.WARNING_MESSAGE);
						}
					});
					return false;
				}
				return true;
			}

			// Process data
			@Override
			protected void process(final List<String> chunks) {
				// SwingWorker may batch several published notes into one call, so only the newest
				// is shown.
				progressMonitor.setNote(chunks.get(chunks.size() - 1));
			}

			// Load finished
			@Override
			protected void done() {
				// get() wraps any exception thrown in doInBackground in an ExecutionException,
				// which is reported here in a dialog.
				boolean result = false;
				// Get result
				try {
					result = this.get();
				} catch (InterruptedException | ExecutionException e) {
					RxLogWriter.LOG.error(
							"onImportDicomImageSF - UNEXPECTED FAILURE", e);
					RxLogWriter.LOG.catching(e);
					JOptionPane.showMessageDialog(Img3DModule.this,
							"Unexpected error\n" + e, ResImg.L_IMPORT_DICOM_SF,
							JOptionPane.ERROR_MESSAGE);
					progressMonitor.close();
					return;
				}
				// Close progress dialog
				progressMonitor.close();
				// Finish when failed, exception already shown
				if (!result) {
					RxLogWriter.LOG
							.info("onImportDicomImageSF - IMPORT SINGLE FRAME IMAGES FINISHED WITH FAILURE");
					return;
				}
				RxLogWriter.LOG
						.info("onImportDicomImageSF - IMPORT SINGLE FRAME IMAGES FINISHED SUCCESSFULLY");

				// Show images
				final CDecodedImage firstImage = cdimages.getFirst();
				// Every frame is shown with the first image's size; the preview assumes all frames
				// share it.
				final int width = firstImage.getWidth();
				final int height = firstImage.getHeight();
				final int numFrames = cdimages.size();
				RxLogWriter.LOG
						.info("onImportDicomImageSF - SHOW SINGLE FRAME IMAGES");
				// Create frame UI
				class SFImport extends RxDialog {
					public SFImport(String title) {
						super(Img3DModule.this.m_App.getMainFrame(), title, true, true);
						Dimension d = new Dimension(width, height);
						Container co = getContentPane();
						co.setLayout(new BoxLayout(co, BoxLayout.Y_AXIS));
						// Orientation 0 is horizontal; the range covers every frame index and the
						// start is numFrames / 2 - 1, so 10 frames start at 4 and 2 frames at 0.
						final JSlider solle = new JSlider(0, 0, numFrames - 1,
								numFrames / 2 - 1);
						final JPanel polle = new JPanel() {
							@Override
							public void paint(Graphics g) {
								super.paint(g);
								int cframe = solle.getValue();
								if (cframe >= 0
										&& cframe < cdimages.size()) {
									CDecodedImage cd = cdimages
											.get(cframe);
									BufferedImage bolle = new BufferedImage(
											width, height,
											BufferedImage.TYPE_USHORT_GRAY);
									// A TYPE_USHORT_GRAY image is backed by a DataBufferUShort, so
									// its pixels can be written directly through this array.
									short[] data = ((DataBufferUShort) bolle
											.getRaster().getDataBuffer())
											.getData();
									BufferedImage image = cd.getImage();
									short[] buf = ImageTools.getArray16(image);
									int size = width * height;
									// Each pixel is read as unsigned, multiplied by 16 and
									// clipped: 4095 becomes 65520, while 5000 gives 80000 and is
									// clipped to 65535.
									for (int i = 0; i < size; i++) {
										int v = (buf[i] & 0xFFFF);
										v *= 16;
										if (v > 0xFFFF) {
											v = 0xFFFF;
										}
										data[i] = (short) v;
									}
									g.drawImage(bolle, 0, 0, null);
									g.setColor(Color.WHITE);
									g.drawString(
											cframe + "/" + (numFrames - 1), 20,
											20);
								}
							}
						};
						// Moving the slider repaints the panel, which redraws the frame at the new
						// slider value.
						solle.getModel().addChangeListener(
								new ChangeListener() {
									@Override
									public void stateChanged(ChangeEvent e) {
										polle.repaint();
									}
								});
						co.add(polle);
						co.add(solle);
						// Setting all four sizes to the image size keeps the Y-axis BoxLayout from
						// stretching or shrinking the preview.
						polle.setSize(d);
						polle.setPreferredSize(d);
						polle.setMaximumSize(d);
						polle.setMinimumSize(d);
						// The dialog's OK and Cancel buttons come from RxDialog; onOK only closes
						// the dialog, and the choice is read after setVisible returns.
						addOkCancelPanel();
						pack();
					}

					@Override
					public void onOK() {
						dispose();
					}

					@Override
					protected int getHelpCode() {
						return 0;
					}

				}
				// Show
				SFImport bulle = new SFImport(ResImg.L_IMPORT_DICOM_SF);
				bulle.setLocationRelativeTo(Img3DModule.this);
				// The dialog is modal, so this call blocks until it closes and its return value
				// can be read straight after.
				bulle.setVisible(true);
				// Check result (2 means cancelled)
				if (bulle.getReturnValue() == 2) {
					// Clearing the list frees the decoded frames; no finisher is started, so
					// nothing is saved.
					cdimages.clear();
					return;
				}

				// Background service
				class SingleFrameImageImportFinisher extends
						SwingWorker<Boolean, String> {
					private CImage m_cimage = null;

					@Override
					protected Boolean doInBackground() throws Exception {
						// Create multi frame image
						RxLogWriter.LOG
								.info("onImportDicomImageSF - CREATE MULTI FRAME IMAGE");
						// Monitor updates from this background thread go through invokeLater, so
						// the progress dialog is only changed on the event thread.
						final ProgressMonitor monitor = progressMonitor;
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								monitor.setNote(ResImg3D.MSG_MERGING_FRAMES);
								monitor.setProgress(90);
							}
						});
						// Prepare image for import
						try {
							m_cimage = ImageTools
									.createMFCImageFromSingleFrames(
											cdimages, m_CPatient);
						} catch (Throwable e) {
							// On a merge failure both the file references and the decoded frames
							// are dropped before the error is shown and false is returned.
							for (int i = 0; i < files.length; i++) {
								files[i] = null;
							}
							cdimages.clear();
							SwingUtilities.invokeAndWait(new Runnable() {
								@Override
								public void run() {
									JOptionPane
											.showMessageDialog(
													Img3DModule.this,
													ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_CREATE_BUFFER
															+ "\n" + e,
													ResImg.L_IMPORT_DICOM_SF,
													JOptionPane.ERROR_MESSAGE);
								}
							});
							return false;
						}
						// Find XML file
						String xmlFile = null;
						// Only the last name ending in "xml" is kept, and this check is
						// case-sensitive; every entry of the caller's array is nulled while
						// scanning.
						for (int i = 0; i < files.length; i++) {
							if (files[i].getName().endsWith("xml")) {
								xmlFile = files[i].getAbsolutePath();
							}
							files[i] = null;
						}
						// Release source images
						cdimages.clear();
						// Save image
						try {
							// Set progress
							final ProgressMonitor monitor1 = progressMonitor;
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									monitor1.setProgress(91);
									monitor1.setNote(ResImg3D.MSG_INSERTING_IMGTODB);
								}
							});
							RxLogWriter.LOG
									.info("onImportDicomImageSF - START INSERTING SINGLE FRAME IMAGES TO DB");
							// Insert the image into the database
							final RawImage rawImage = m_cimage.getRawImage();
							CImage savedImage =
									insertImage(m_cimage);
							// Update image with the saved contents
							m_cimage.updateContents(savedImage);
							// Restore raw image
							m_cimage.setRawImage(rawImage);
							// Update imported XML
							if (xmlFile != null) {
								// Create importer
								IDicomImportMediator dicomImporter = new DicomImportMediator();
								// Import
								TransferTools.importCImageValues(
										dicomImporter,
										m_ImagingProxy,
										m_cimage,
										xmlFile,
										false,
										null,
										m_CUser,
										false);
							}
							// Import values
							else if (m_cimage.getContentData() != null
									&& m_cimage.getContentData().length > 0) {
								DicomAttributeConstructUtil
										.updateImageFromXMLData(
												m_ImagingProxy,
												m_cimage.getContentData(),
												m_cimage, m_CPatient);
								// Update surface overlays
								m_cimage.getCSurfaceOverlays().forEach(
										so -> {
											SurfOverlayAttr attr = so
													.getSurfaceOverlayAttrib(10);
											if (attr != null) {
												attr.setIntValue(0);
											}
											try {
												so = m_ImagingProxy
														.upsertCSurfaceOverlay(
																so,
																true);
											} catch (Exception e) {
												RxLogWriter.LOG.catching(e);
											}
										}
								);
							}
						} catch (final Throwable e) {
							RxLogWriter.LOG.catching(e);
							SwingUtilities.invokeAndWait(new Runnable() {
								@Override
								public void run() {
									JOptionPane
											.showMessageDialog(
													Img3DModule.this,
													ResImg3D.MSG_IMAGE_SAVE_FAILED
															+ "\n" + e,
													RxText.T_ERR_DB,
													JOptionPane.ERROR_MESSAGE);
								}
							});
							return false;
						}
						return true;
					}

					// Process data
					@Override
					protected void process(final List<String> chunks) {
						progressMonitor.setNote(chunks.get(chunks.size() - 1));
					}

					@Override
					protected void done() {
						// Close progress bar
						progressMonitor.close();

						// Get result
						Boolean result = null;
						try {
							result = this.get();
						} catch (InterruptedException
								| ExecutionException e) {
							RxLogWriter.LOG.error(
									"onImportDicomImageSF - UNEXPECTED FAILURE",
									e);
							RxLogWriter.LOG.catching(e);
							JOptionPane.showMessageDialog(Img3DModule.this,
									"Unexpected error\n" + e,
									ResImg.L_IMPORT_DICOM_SF,
									JOptionPane.ERROR_MESSAGE);
							return;
						};

						// Finish when failed, exception already shown
						if (!result) {
							RxLogWriter.LOG
									.info("onImportDicomImageSF - IMPORT SINGLE FRAME IMAGES FINISHED WITH FAILURE");
							return;
						}
						RxLogWriter.LOG
								.info("onImportDicomImageSF - IMPORT SINGLE FRAME IMAGES FINISHED SUCCESSFULLY");

						// A failed thumbnail fetch is only logged; the files module list is then
						// left as it is, but the image is still opened below.
						CImage imageThumbnail = null;
						
						try {
							imageThumbnail = m_ImagingProxy
									.getCImage(
											m_cimage.getImageInfo(),
											false,
											true);
						}
						catch( Exception exp ) {
							RxLogWriter.LOG
							.info("onImportDicomImageSF - FAILED GET IMAGE THUMBNAIL");
						}
						
						if( imageThumbnail != null ) {
							volumeImagingServices.updateFileModuleCaseList(imageThumbnail);
						}
						
						
						RxLogWriter.LOG
								.info("onImportDicomImageSF - FILES MODULE IMAGE LIST UPDATED SUCCESSFULLY");
						
						// Open the image in 3D module
						volumeImagingServices.setCImage(m_cimage, true);
						
						RxLogWriter.LOG
								.info("onImportDicomImageSF - IMPORTED IMAGE OPENED SUCCESSFULLY");
					}

				}
				;
				// Start background service
				new SingleFrameImageImportFinisher().execute();
			}
		}
		;
		// Start background service
		new SingleFrameImageImporter().execute();
	}
	
	/*
	 * Update thumbnail
	 */
	public boolean updateProFaceThumbnail( CImage cimage, BufferedImage image ) {
		// On failure the user sees a database error dialog and the caller gets false; the dialog
		// is modal, so this should be called on the event thread.
		if( ! ImageTools.updateThumbnail( m_ImagingProxy, cimage, image ) ) {
			JOptionPane.showMessageDialog( this, 
					 ResBase.T_FAILED_TO_UPDATE_THUMBNAIL_FOR_THE_IMAGE, 
					 RxText.T_ERR_DB, 
					 JOptionPane.ERROR_MESSAGE );
			return false;
		}
		return true;
	}

	/**
	 * Delegates to volumeImagingServices and returns the saved image, which the finisher uses to
	 * update the merged image's contents.
	 */
	public CImage insertImage(CImage cimage) throws Exception {
		return volumeImagingServices.insertImage(cimage);
	}
}
