/*
 * Builds a modal dialog that lists a patient's surface models and returns the one the user picks.
 * Construction loads the patient's type 8 image infos through the imaging proxy and fetches each
 * image. It drops images that have no surface overlay or that the two filter flags reject, and
 * stores each kept image with either its preview bitmap or a chosen category icon. A three-column
 * table shows the kept images, and its preview-column renderer turns stored bitmaps into square
 * icons the first time a row is painted. OK or a double-click stores the selected row's image,
 * which callers read with getSelectedImage after the dialog closes.
 */
package torrotor.surfacescan;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTable;

import torrotor.res.ResImg3D;

import cyrerex.LAFConstants;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import sellemex.iserver.IImagingProxy;
import sellemex.res.img.RxLibImg;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;
import sellemex.melmetra.ImageAttrib;
import sellemex.melmetra.ImageInfo;

import solmetra.types.CPatient;

public class SurfaceScanSelectionDlg extends RxDialog {
	protected Frame m_ParentFrame;
	protected IImagingProxy m_ImagingProxy;
	protected CPatient m_CPatient;
	/**
	 * Kept images in the order they were added; the table model and getSelectedCImage both read
	 * rows from this list.
	 */
	LinkedList<CImage> m_SurfaceScanList = null;
	protected RxTable m_ImageTable;
	protected JPanel m_TablePanel;
	protected CImage m_SelectedImage;
	/**
	 * These three arrays are sized to the number of fetched image infos and indexed by the counter
	 * i in create_GUI. The renderer reads them by table row.
	 */
	protected BufferedImage[] m_Thumbnails;
	protected ImageIcon[] m_Icons;
	protected boolean[] m_IconInitializedArray;
	protected ImageIcon m_ProFaceIcon = RxLibImg
			.loadIcon("icon_proface.png");
	/**
	 * Filter flags. When snapshots are excluded, images whose first overlay has type 9 are
	 * dropped. When import-only is set, every image whose first overlay type is not 4 is dropped.
	 */
	protected boolean m_IncludeRenderingSnapshots = true;
	protected boolean m_IncludeImportOnly = false;
	private SurfaceController m_SurfaceController;
	protected ImageIcon m_CadCamBuccal = RxLibImg
			.loadIcon("icon_cadcam_subtype_buccal.png");

	protected ImageIcon m_CadCamBite = RxLibImg
			.loadIcon("icon_cadcam_subtype_openbite.png");

	protected ImageIcon m_CadCamUpper = RxLibImg
			.loadIcon("icon_cadcam_subtype_upper.png");

	protected ImageIcon m_CadCamLower = RxLibImg
			.loadIcon("icon_cadcam_subtype_lower.png");

	protected ImageIcon m_CadCamRestoration = RxLibImg
			.loadIcon("icon_cadcam_restoration.png");

	protected ImageIcon m_CadCamSubTypeScanbodyUpper = RxLibImg
			.loadIcon("icon_cadcam_subtype_scanbody_upper.png");

	protected ImageIcon m_CadCamSubTypeScanbodyLower = RxLibImg
			.loadIcon("icon_cadcam_subtype_scanbody_lower.png");

	protected ImageIcon m_CadCamSubTypeBuccal = RxLibImg
			.loadIcon("icon_cadcam_subtype_buccal.png");

	protected ImageIcon m_CadCamSubTypeOpenBite = RxLibImg
			.loadIcon("icon_cadcam_subtype_openbite.png");

	/**
	 * Keeps the default filters, so snapshots are included and import-only is off. Like the other
	 * constructors, it loads all images synchronously inside create_GUI before pack sizes the
	 * dialog.
	 */
	public SurfaceScanSelectionDlg(Frame frameParent,
			SurfaceController surfaceController, IImagingProxy imagingProxy,
			CPatient patient) {
		super(frameParent, ResImg3D.L_SELECT_SURFACE_MODEL, true, true);
		m_ParentFrame = frameParent;
		m_ImagingProxy = imagingProxy;
		m_CPatient = patient;
		m_SurfaceController = surfaceController;
		create_GUI();
		pack();
	}

	public SurfaceScanSelectionDlg(Frame frameParent,
			IImagingProxy imagingProxy, CPatient patient,
			boolean includeRendSnapshots, boolean includeImportOnly) {
		super(frameParent, ResImg3D.L_SELECT_SURFACE_MODEL, true, true);
		m_ParentFrame = frameParent;
		m_ImagingProxy = imagingProxy;
		m_CPatient = patient;
		m_IncludeRenderingSnapshots = includeRendSnapshots;
		m_IncludeImportOnly = includeImportOnly;
		create_GUI();
		pack();
	}

	public SurfaceScanSelectionDlg(JDialog dialogParent,
			IImagingProxy imagingProxy, CPatient patient,
			boolean includeRendSnapshots, boolean includeImportOnly, boolean isDark) {
		super(dialogParent, ResImg3D.L_SELECT_SURFACE_MODEL, true, true, isDark);
		// This variant gets a dialog as owner, so the frame used for the error message box comes
		// from the inherited m_FrameOwner field.
		m_ParentFrame = m_FrameOwner;
		m_ImagingProxy = imagingProxy;
		m_CPatient = patient;
		m_IncludeRenderingSnapshots = includeRendSnapshots;
		m_IncludeImportOnly = includeImportOnly;
		create_GUI();
		pack();
	}

	protected void create_GUI() {
		// Get the image list for the specified patient from the database
		try {
			ImageInfo imageInfo = new ImageInfo();
			imageInfo.setPatientID(m_CPatient.getPersonID());
			imageInfo.setImageType(8);

			LinkedList<ImageInfo> imageInfos = m_ImagingProxy
					.getImageInfos(imageInfo);

			m_SurfaceScanList = new LinkedList<CImage>();
			m_Thumbnails = new BufferedImage[imageInfos.size()];
			m_IconInitializedArray = new boolean[imageInfos.size()];
			m_Icons = new ImageIcon[imageInfos.size()];

			int i = 0;
			for (ImageInfo ii : imageInfos) {
				try {
					boolean pixels = false;
					boolean thumbnail = true;
					boolean isRestoration = false;
					// Passes the two flags as named in the locals; the decoded display image used
					// below comes from the returned CImage.
					CImage cimage = m_ImagingProxy.getCImage(ii, pixels,
							thumbnail);

					// Images without any overlay still advance i, so their array slots stay empty
					// and the next image gets the next slot.
					if (cimage == null
							|| cimage.getCSurfaceOverlays().size() <= 0) {
						i++;
						continue;
					}

					// The overlay type test only looks at the first overlay, even when an image
					// carries several.
					if ((!m_IncludeRenderingSnapshots
							&& cimage.getCSurfaceOverlays().getFirst().getType() == 9)
							|| (m_IncludeImportOnly && cimage
									.getCSurfaceOverlays().getFirst().getType() != 4)) {

						continue;
					}
					// Add the cimage to the list
					m_SurfaceScanList.add(cimage);

					// Create a thumbnail image from the thumbnail attribute
					// data
					CDecodedImage cdimage = new CDecodedImage(cimage);
					cdimage.decode();
					BufferedImage previewBIm = cdimage
							.getDisplayImage(false);
					// If attribute 1100 is absent, cadcamType stays -1. If attribute 1000 is
					// absent or holds null, the name stays empty. Lowercasing makes the suffix
					// tests below case-insensitive.
					ImageAttrib cadcamStlTypeAttrib = cimage
							.getAttrib(1100);
					ImageAttrib stlOrigNameAttrib = cimage
							.getAttrib(1000);
					int cadcamType = -1;
					String cadcamOrigName = "";

					if (cadcamStlTypeAttrib != null) {
						cadcamType = cadcamStlTypeAttrib.getIntValue();
					}
					if (stlOrigNameAttrib != null) {
						cadcamOrigName = (stlOrigNameAttrib.getStringValue() != null) ? stlOrigNameAttrib
								.getStringValue() : "";

						cadcamOrigName = cadcamOrigName.toLowerCase();
					}

					boolean isUpper = false;
					CSurfaceOverlay surfaceOverlay = null;

					if (cimage.getCSurfaceOverlays() != null
							&& !cimage.getCSurfaceOverlays().isEmpty()) {
						surfaceOverlay = cimage.getCSurfaceOverlays()
								.getFirst();
						isRestoration = surfaceOverlay.isRestorationModel();
						isUpper = (surfaceOverlay.getDataPosition() == 1);
					}

					// Priority: a decoded preview bitmap wins. Next, any CAD/CAM hint (type, name
					// or restoration flag) picks an icon through the chain below. Otherwise the
					// overlay subtype picks one.
					if (previewBIm != null) {
						m_Thumbnails[i] = previewBIm;
					} else if (cadcamType > -1 || !cadcamOrigName.isEmpty()
							|| isRestoration) {

						// Prep -- Upper + lower:
						if (cadcamOrigName.endsWith("pre-op.stl")
								|| cadcamOrigName.endsWith("pre-opstl.stl")
								|| cadcamType == 5
								|| cadcamOrigName.endsWith("prep.stl")
								|| cadcamOrigName.endsWith("prepstl.stl")
								|| cadcamType == 6
								|| cadcamOrigName.endsWith("opposing.stl")
								|| cadcamOrigName.endsWith("opposingstl.stl")
								|| cadcamType == 4) {
							m_Icons[i] = (isUpper) ? m_CadCamUpper
									: m_CadCamLower;
						}
						// Occ/Bite:
						else if (cadcamOrigName.endsWith("buccal.stl")
								|| cadcamOrigName.endsWith("buccalstl.stl")
								|| cadcamType == 3) {

							m_Icons[i] = m_CadCamBuccal;
						} else if (cadcamOrigName.endsWith("bite.stl")
								|| cadcamOrigName.endsWith("bitestl.stl")
								|| cadcamType == 1) {

							m_Icons[i] = m_CadCamBite;

						} else if (cadcamOrigName
								.endsWith("bite_trimmed.stl")
								|| cadcamOrigName
										.endsWith("bite_trimmedstl.stl")) {

							m_Icons[i] = m_CadCamBite;

						}
						// Upper
						else if (cadcamOrigName.endsWith("upper.stl")
								|| cadcamOrigName.endsWith("upperstl.stl")
								|| cadcamType == 7) {
							// assume upper:
							m_Icons[i] = m_CadCamUpper;

						} // Lower
						else if (cadcamOrigName.endsWith("lower.stl")
								|| cadcamOrigName.endsWith("lowerstl.stl")
								|| cadcamType == 8) {
							// assume lower:
							m_Icons[i] = m_CadCamLower;
						}

						// Restoration
						else if (cadcamOrigName.contains("bridge")
								|| cadcamOrigName.contains("crown")
								|| cadcamOrigName.contains("restoration")
								|| isRestoration || cadcamType == 0) {
							m_Icons[i] = m_CadCamRestoration;
						}

						// Unknown
						else {
							m_Icons[i] = (isUpper) ? m_CadCamUpper
									: m_CadCamLower;
						}

						// Marks the slot so the renderer shows m_Icons[i] instead of building a
						// thumbnail or falling back to the default icon.
						if (m_Icons[i] != null) {
							m_IconInitializedArray[i] = true;
						}
					}

					// No preview image and no cadcam information:
					else {
						if (surfaceOverlay == null) {
							m_Thumbnails[i] = null;
						} else if (surfaceOverlay.isRestorationModel()) {
							m_Icons[i] = m_CadCamRestoration;
						} else {
							// A null subtype makes this switch throw. The per-image catch below
							// logs that, and the image stays in m_SurfaceScanList because it was
							// added earlier.
							switch (surfaceOverlay.getSubType().toLowerCase()) {
							case "scanbody":
								m_Icons[i] = isUpper ? m_CadCamSubTypeScanbodyUpper
										: m_CadCamSubTypeScanbodyLower;
								break;
							case "bite":
								m_Icons[i] = m_CadCamSubTypeBuccal;
								break;
							case "open":
								m_Icons[i] = m_CadCamSubTypeOpenBite;
								break;
							case "prep":
							case "preop":
							case "waxup":
							case "unknown":
							default:
								m_Icons[i] = isUpper ? m_CadCamUpper
										: m_CadCamLower;
								break;

							}
						}
					}
				} catch (Exception e) {
					RxLogWriter.LOG
							.info("SurfaceScanSelectionDlg:create_GUI() - Failed to get image (id="
									+ ii.getImageID()
									+ ") - "
									+ e.getMessage(), true);

				}
				i++;
			}
		} catch (Throwable e) {
			RxLogWriter.LOG.catching(e);
			RxLogWriter.LOG.debug("SurfaceScanSelectionDlg:create_GUI() - "
					+ e);

			for (StackTraceElement ste : e.getStackTrace()) {
				RxLogWriter.LOG.debug(ste);
			}
			JOptionPane.showMessageDialog(m_ParentFrame,
					ResImg3D.MSG_FAILED_GET_IMAGES, RxText.T_ERR_DB,
					JOptionPane.ERROR_MESSAGE);

		}

		m_TablePanel = PanelFactory.createEmptyPanel(
				BoxLayout.Y_AXIS);
		m_TablePanel.setCursor(null);

		final String columnHeaders[] = {ResImg3D.L_EXPOSURE_DATE,
				ResImg3D.L_COMMENTS, ResImg.L_PREVIEW};
		// Columns are exposure date, comments and preview. Column index 2 gets the custom renderer
		// below.
		final TableModelSurfaceScan tableModel = new TableModelSurfaceScan(
				columnHeaders, m_SurfaceScanList);

		m_ImageTable = new RxTable<CImage>(tableModel);
		m_ImageTable.setCursor(null);
		final JScrollPane sp = new JScrollPane();
		// Match scroll pane background to inner component background
		sp.getViewport().setBackground(m_ImageTable.getBackground());
		sp.getViewport().add(m_ImageTable);
		sp.setCursor(null);
		m_TablePanel.add(sp);

		m_TablePanel.setBackground(LAFConstants.TAB_BLUE);
		setBackground(LAFConstants.TAB_BLUE);

		// A double-click anywhere in the table acts like pressing OK on the current selection.
		MouseListener mouseListener = new MouseAdapter() {
			@Override
			public void mouseClicked(final MouseEvent e) {
				if (e.getClickCount() == 2) {
					onOK();
				}
			}
		};
		m_ImageTable.addMouseListener(mouseListener);

		this.getContentPane().add(PanelFactory.createFillerY());
		this.getContentPane().add(m_TablePanel);

		// Widths are computed from the panel's preferred size after the scroll pane is added, so
		// the table's own size counts toward it.
		tableModel.setColumnWidths(m_TablePanel.getPreferredSize().width);
		// Row height matches the 150 by 150 square thumbnails built in the renderer.
		m_ImageTable.setRowHeight(150);
		m_ImageTable.getColumnModel()
				.getColumn(2)
				.setCellRenderer(new DefaultTableCellRenderer() {
					@Override
					public Component getTableCellRendererComponent(
							final JTable table, final Object value,
							final boolean isSelected, final boolean hasFocus,
							final int row, final int column) {
						final Component c = super
								.getTableCellRendererComponent(table, value,
										isSelected, hasFocus, row, column);
						if (c instanceof JLabel) {

							final JLabel label = (JLabel) c;
							label.setToolTipText("");
							setToolTipText("");
							// A stored bitmap is scaled into a square icon only on the first paint
							// of its row. The icon is then cached, the flag is set and the bitmap
							// is released, so later paints take the cached branch.
							if (m_Thumbnails[row] != null) {
								if (!m_IconInitializedArray[row]) {
									// Thumbnails must be rescaled to a
									// square ratio aspect.

									BufferedImage thumbnail = new BufferedImage(
											150, 150,
											BufferedImage.TYPE_3BYTE_BGR);
									Graphics2D g2d = (Graphics2D) thumbnail
											.getGraphics();
									g2d.setRenderingHint(
											RenderingHints.KEY_INTERPOLATION,
											RenderingHints.VALUE_INTERPOLATION_BILINEAR);
									int rw = m_Thumbnails[row].getWidth();
									int rwo = 0;
									int rho = 0;
									int rh = m_Thumbnails[row].getHeight();
									// Scale is the source-to-target ratio along the longer side.
									// For a 300 by 200 preview, scalex is 2 and scaley is about
									// 1.33. Because the width is longer, rho is 100 and scale
									// stays 2.
									double scalex = (double) rw / thumbnail.getWidth();
									double scaley = (double) rh / thumbnail.getHeight();
									double scale = scalex;
									if (rw < rh) {
										// Adjust the width
										rho = 0;
										rwo = rh - rw;
										scale = scaley;
									}
									if (rh < rw) {
										// Adjust the height
										rho = rw - rh;
										scale = scalex;
									}

									// Continuing the 300 by 200 example, the image is drawn at x
									// 0, y 100/2/2 = 25 with size 150 by 150-50 = 100. That
									// centres it vertically with bars above and below. A square
									// source uses no offsets and fills the full 150 by 150.
									g2d.drawImage(m_Thumbnails[row], (int) (rwo
											/ 2 / scale), (int) (rho / 2 / scale),
											thumbnail.getWidth()
													- (int) (rwo / scale),
											thumbnail.getHeight()
													- (int) (rho / scale),
											null);
									g2d.dispose();

									ImageIcon ii = new ImageIcon(thumbnail);
									m_Icons[row] = ii;
									m_IconInitializedArray[row] = true;
									m_Thumbnails[row] = null;
									label.setIcon(ii);
								} else {
									label.setIcon(m_Icons[row]);
								}
							} else {
								// Default Icon
								if (!m_IconInitializedArray[row]) {
									label.setIcon(m_CadCamLower);

								} else if (m_Icons != null
										&& m_Icons[row] != null) {
									label.setIcon(m_Icons[row]);
								}
							}

						}

						return c;
					}
				});
		this.m_ImageTable.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
					@Override
					public void valueChanged(final ListSelectionEvent lse) {
						if (!lse.getValueIsAdjusting()) {
						}
					}
				});

		addOkCancelPanel();
	}

	@Override
	public int getHelpCode() {
		return 590;
	}

	/**
	 * If nothing is selected, getSelectedCImage has already shown a prompt. The method then
	 * returns and leaves the dialog open, so m_SelectedImage stays unset.
	 */
	@Override
	public void onOK() {
		final CImage cimage = getSelectedCImage(m_ButtonOK);
		if (cimage == null) {
			return;
		}
		m_SelectedImage = cimage;
		dispose();
	}

	private CImage getSelectedCImage(final Component source) {
		// The selected table row is used directly as the position into m_SurfaceScanList. A value
		// of -1 means no selection and leads to the prompt.
		final int nIndex = m_ImageTable.getSelectedRow();
		CImage cimage;
		if (nIndex >= 0 && m_SurfaceScanList != null) {

			cimage = m_SurfaceScanList.get(nIndex);
			if (cimage != null) {
				return cimage;
			}
		}
		JOptionPane.showMessageDialog(source,
				ResImg3D.MSG_PLEASE_SELECT_AN_IMAGE, null,
				JOptionPane.PLAIN_MESSAGE);
		return null;
	}

	/**
	 * Returns null if the dialog was closed without a successful OK.
	 */
	public CImage getSelectedImage() {
		return m_SelectedImage;
	}
}
