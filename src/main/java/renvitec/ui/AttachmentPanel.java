/*
 * Shows a patient's attachments in a table, with buttons to add, view, save and inactivate them,
 * and stores new attachment files through the imaging proxy. The TableModelImages holds
 * CDecodedImage rows filled by setAttachments. A selection listener forwards the chosen row to the
 * dental record service, while selectAttachment selects a row from outside without triggering that
 * listener. Adding runs an input dialog and then hands an AttachmentParameters to
 * insertStreamedAttachment on a single-thread executor; its AttachmentResultMonitor adds the
 * stored image or shows an error. View and save fetch the original bytes of the first selected row
 * from the imaging proxy.
 */
package renvitec.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.commons.io.FilenameUtils;

import belsatec.imodule.IRxApplication;
import belsatec.persistence.ImagePersistenceTools;
import belsatec.res.img.ResImg;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.CameraStatusPanel;
import belsatec.ui.FxProgressMonitorLong;
import belsatec.ui.IAttachmentPanel;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.TableModelImages;
import belsatec.uikit.RxTable;
import belsatec.uikit.UITools;

import romexis_client_dr.enums.AttributeType;
import romexis_client_dr.enums.NumericInputType;
import romexis_client_dr.menueditor.MenuRoot;
import romexis_client_dr.menus.DentalMenuItem;
import romexis_client_dr.notes.ADentalNote;
import romexis_client_dr.res.ResDR;
import romexis_client_dr.ui.InputDialog;
import romexis_client_dr.ui.MenuViewItem;

import cyrerex.ImageFactory;

import ralradex.interfaces.IProgressMonitor;
import ralradex.interfaces.IResultMonitor;
import ralradex.res.RxText;
import ralradex.stream.CancelPressedException;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import evronia.iclient.IDentalRecordServices;

import sellemex.iclient.IImagingServices;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.melmetra.ImageInfo;

import solmetra.types.CPatient;

public class AttachmentPanel extends JPanel implements IAttachmentPanel {
	
	private static final long serialVersionUID = -4847573141907698840L;
	
	/**
	 * Chooses what the streamed upload does with the source file: DELETE_FILE makes
	 * insertStreamedAttachment pass true as the last argument of
	 * ImageTools.insertStreamedAttachment, and NOTHING passes false.
	 */
	public enum Afterwards {NOTHING, DELETE_FILE};
	
	/**
	 * Bundles the inputs of insertStreamedAttachment. A null patient means the application's
	 * current patient, read when the upload runs. afterwards defaults to DELETE_FILE, so callers
	 * that keep the file must set NOTHING. resultMonitor may be null and is then skipped on error.
	 */
	public static class AttachmentParameters {
		public CPatient patient = null;
		public File file = null;
		public String comment = null;
		public String type = null;
		public Afterwards afterwards = Afterwards.DELETE_FILE;
		public IProgressMonitor progressMonitor = null;
		public IResultMonitor resultMonitor = null;
	}
	
	/**
	 * Every handler casts the model back to TableModelImages and indexes its data directly with
	 * the selected row numbers.
	 */
	private RxTable<CDecodedImage> m_AttachmentTable;
	/**
	 * Kept in a field so selectAttachment can detach and re-attach this same instance.
	 */
	private ListSelectionListener m_AttachmentTableSelectionListener;

	private JScrollPane m_AttachmentTableScroll;
	
	private IRxApplication m_App;
	private IImgOverviewListener m_ImgOverviewListener;
	
	/**
	 * With one worker thread, uploads submitted by addAttachment run one after another and away
	 * from the calling thread.
	 */
	protected final ExecutorService m_executorService = Executors.newSingleThreadExecutor();

	public AttachmentPanel(IRxApplication app, IImgOverviewListener imgOverviewListener) {
		m_App = app;
		m_ImgOverviewListener = imgOverviewListener;
		
		// Column order of the table; column 0 gets the custom renderer below.
		String[] columnHeaders = new String[] { ResImg.L_ATTACHMENT_FILE_NAME, ResImg.L_ATTACHMENT_FORMAT, ResImg.L_ATTACHMENT_FILE_DATE, ResImg.L_ATTACHMENT_ATTACHMENT_DATE, ResImg.L_ATTACHMENT_ATTACHED_BY, ResImg.L_BROWSER_COL_COMMENT };

		TableModelImages tableModel = new TableModelImages(columnHeaders, null);
		m_AttachmentTable = new RxTable<CDecodedImage>(tableModel);

		m_AttachmentTableScroll = new JScrollPane(m_AttachmentTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		m_AttachmentTableScroll.setVisible(true);
		m_AttachmentTableScroll.setBorder(null);

		// In column 0 the cell shows an icon and the stored file name instead of the value's
		// default text.
		m_AttachmentTable.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {

			@Override
			public Component getTableCellRendererComponent(final JTable table, Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {

				final Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

				if ((c instanceof JLabel) && (value instanceof CDecodedImage)) {
					ImageIcon ii = null;
					// Rows whose attribute 621 is positive get the problem icon and all others get
					// the leaf icon; the inactivate action uses the same test.
					if (((CDecodedImage) value).getCImage().getIntAttrib(621) > 0)
						ii = ResDR.loadIcon("i_plan_selected_problem.png");
					else
						ii = ImageFactory.loadIcon("tree_leaf.png");
					((JLabel) c).setIcon(ii);
					
					String sep = FileTools.getFileSeparator();
					
					// shows the file name of the stored path without directory and extension
					String type = ((CDecodedImage) value).getCImage().getStringAttrib(623);
					if (type == null)
						type = "<unknown>";
					else {
						// Example with separator "\": "C:\docs\scan.pdf" has its last separator at
						// index 7, which gives "scan.pdf", and its dot at index 4 then gives
						// "scan". An index of 0 or 1 is not cut, so "a.pdf" keeps its extension.
						int ind = type.lastIndexOf(sep);
						if (ind > 1)
						type = type.substring(ind+1, type.length());
						
						ind = type.lastIndexOf(".");
						if (ind > 1)
							type = type.substring(0, ind);
					}
					((JLabel) c).setText(" " + type);

					// Applies the table's shared label styling for the selection and focus state.
					RxTable.setLabelStyle(table, (JLabel) c, isSelected, hasFocus, row, column, false);
				}
				return c;
			}
		});

		m_AttachmentTableSelectionListener = new ListSelectionListener() {

			@Override
			public void valueChanged(final ListSelectionEvent lse) {

				// count tracks the model index of cdi so it can be matched against the row numbers
				// from getSelectedRows.
				int count = 0;
				AbstractList<CDecodedImage> images = ((TableModelImages) m_AttachmentTable.getModel()).getData();

				RxLogWriter.LOG.debug("ImgOverviewPanel:AttachmentTable:setSelectedWith:" + images.size());

				for (CDecodedImage cdi : images) {
					for (int row : m_AttachmentTable.getSelectedRows()) {

						// Only the first model entry whose index is selected is forwarded, and
						// then the listener returns; with rows 3 and 1 selected, the entry at
						// index 1 is sent.
						if (row == count) {
							RxLogWriter.LOG.debug("ImgOverviewPanel:AttachmentTable:setSelectedWith:" + cdi.getCImage().getImageID());
							// Skipped when the application has no dental record service.
							if (m_App.getServiceProvider(IDentalRecordServices.class) != null)
								((IDentalRecordServices) m_App.getServiceProvider(IDentalRecordServices.class)).setSelectedWith(cdi.getCImage());
							return;
						}
					}
					count++;
				}
			}
		};
		m_AttachmentTable.getSelectionModel().addListSelectionListener(m_AttachmentTableSelectionListener);

		JPanel att = new JPanel();

		att.setLayout(new BoxLayout(att, BoxLayout.Y_AXIS));
		att.setOpaque(false);

		JPanel butt = new JPanel();
		
		butt.setLayout(new BoxLayout(butt, BoxLayout.X_AXIS));

		JButton add = new JButton(RxText.L_ADD);
		add.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent ae) {
				
				addAttachment(AttachmentPanel.this);
			}
		});
		UsageTrackingTools.register(add, "RxText.L_ADD");

		JButton view = new JButton(ResImg.L_BROWSER_VIEW);
		view.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent ae) {
				// With nothing selected there is nothing to view.
				if (m_AttachmentTable.getSelectedRowCount() < 1)
					return;

				final ArrayList<CDecodedImage> cdimageStack = new ArrayList<CDecodedImage>();

				// Every selected row is collected, but only the first entry is opened below.
				for (int i : m_AttachmentTable.getSelectedRows()) {
					Integer row = (Integer) i;
					CDecodedImage cdi = ((TableModelImages) m_AttachmentTable.getModel()).getData().get(row);
					cdimageStack.add(cdi);
				}

				if (cdimageStack.size() > 0) {
					try {
						final CImage cimage = cdimageStack.get(0).getCImage();

						// The original stored bytes come from the server and are passed, together
						// with the attribute 623 path, to FileTools.viewAttachment. Any failure is
						// only logged.
						byte[] data = m_App.getImagingProxy().getOrigImageData(cimage);

	    				String type = cimage.getStringAttrib(623);
						FileTools.viewAttachment(type, data);

					} catch (Exception ex) {
						RxLogWriter.LOG.error(ex);
					}
				}
			}
		});
		UsageTrackingTools.register(view, "ResImg.L_BROWSER_VIEW");

		JButton save = new JButton(RxText.L_SAVE);
		save.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent ae) {
				if (m_AttachmentTable.getSelectedRowCount() < 1)
					return;

				final ArrayList<CDecodedImage> cdimageStack = new ArrayList<CDecodedImage>();

				for (int i : m_AttachmentTable.getSelectedRows()) {
					Integer row = (Integer) i;
					CDecodedImage cdi = ((TableModelImages) m_AttachmentTable.getModel()).getData().get(row);
					cdimageStack.add(cdi);
				}

				if (cdimageStack.size() > 0) {
					
					// A null result from authorizedForExport ends the save without a message.
					if (m_App.getPermissionService().authorizedForExport() == null)
						return;
						
					byte[] data = null;
					try {
						// On failure data stays null, and the else branch below only logs that.
						data = m_App.getImagingProxy().getOrigImageData(cdimageStack.get(0).getCImage());
					} catch (Exception ex) {
						RxLogWriter.LOG.error(ex);
					}

					if (data != null) {
						// The chooser is shown in the system look and feel; the application look
						// is restored right after the dialog closes, whatever the user chose.
						UITools.setSystemLookAndFeel();

						JFileChooser chooser = null;

    					String last = cdimageStack.get(0).getCImage().getStringAttrib(623);
						String type = cdimageStack.get(0).getCImage().getStringAttrib(620);
						File lastf = null;
						
						// With a stored path, the chooser opens there and proposes that file.
						// Without one, it proposes a name made from attribute 620, a dot and the
						// image format.
						if (last != null) {
							lastf = new File(last);
							String path = lastf.getPath();
							chooser = new JFileChooser(path);
						}
						else {
							lastf = new File(type + "." + cdimageStack.get(0).getCImage().getImageInfo().getImageFormat());
							chooser = new JFileChooser();
						}

						chooser.setDialogType(JFileChooser.SAVE_DIALOG);
						chooser.setMultiSelectionEnabled(false);
						chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
						
						if (lastf != null)
							chooser.setSelectedFile(lastf);
						
						int returnVal = chooser.showSaveDialog(AttachmentPanel.this);
						UITools.setRomexisLookAndFeel();
						
						String filename = null;

						// Cancelling leaves filename null, so nothing is written.
						if (returnVal == JFileChooser.APPROVE_OPTION) {
							File file = chooser.getSelectedFile();
							filename = file.getAbsolutePath();
						}

						if (filename != null) {
							
							try {
								// Only the first selected attachment is saved, and write errors
								// are logged but not shown.
								FileTools.writeByteArr(filename, data, false);
							} catch (Exception ex) {
								RxLogWriter.LOG.error(ex);
							}
						}
					} else {
						RxLogWriter.LOG.debug("ImgOverviewPanel:attachment:no transferimage data from server");
					}
				}

			}
		});
		UsageTrackingTools.register(save, "RxText.L_SAVE");


		butt.setOpaque(false);
		butt.add(add);
		butt.add(view);
		
		butt.add(Box.createHorizontalStrut(4));
		
		butt.add(save);
		
		butt.add(Box.createHorizontalGlue());

		JButton delete = new JButton(RxText.L_INACTIVATE);
		delete.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent ae) {
				if (m_AttachmentTable.getSelectedRowCount() < 1)
					return;

				final ArrayList<CDecodedImage> cdimageStack = new ArrayList<CDecodedImage>();
				// Set when any selected row has a positive attribute 621.
				boolean includesApproved = false;

				for (int i : m_AttachmentTable.getSelectedRows()) {
					Integer row = (Integer) i;
					CDecodedImage cdi = ((TableModelImages) m_AttachmentTable.getModel()).getData().get(row);
					cdimageStack.add(cdi);
					
					if (cdi.getCImage().getIntAttrib(621) > 0)
						includesApproved = true;
				}

				// Such rows need permission 1. Without it the whole request is refused and no row
				// is inactivated.
				if (includesApproved && !m_App.getCurrentUser().hasPermission(1)) {

					JOptionPane.showMessageDialog(AttachmentPanel.this, ResImg.MSG_ATTACHMENT_INACTIVATE, ResImg.ERR_ATTACHMENT_INACTIVATE, JOptionPane.ERROR_MESSAGE);
					return;
				}

				// All selected rows, including those with attribute 621 at zero or below, go to
				// ImagePersistenceTools for inactivation.
				ImagePersistenceTools.inactivateImages(m_App.getImagingProxy(), m_App.getPermissionService(), cdimageStack, m_App.getCurrentUser(), m_App.getMainFrame(), true);				
			}
		});

		UsageTrackingTools.register(delete, "RxText.L_INACTIVATE");
		butt.add(delete);

		att.add(butt);
		att.add(Box.createVerticalStrut(2));
		
    	// A width of 9999 lets BoxLayout stretch the button row across the panel while its height
    	// stays at the preferred value.
    	Dimension bp = butt.getPreferredSize();
  	    bp.width = 9999;
        butt.setMaximumSize(bp);

		att.add(m_AttachmentTableScroll);

		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		this.setOpaque(false);
		this.add(att);

	}
	
	@Override
	public void addAttachment(JComponent parent) {
		
		// With the FILE input type set below, InputDialog asks for a file, a comment and attribute
		// values; the chosen file ends up in mvi.m_Attach.
		final DentalMenuItem dmi = new DentalMenuItem(MenuRoot.ATTACHMENT_MENU_ID, "Attachment:[sub][t][i]", true, false);
		
		dmi.setInputPrompt(ResImg.L_ATTACHMENT_COMMENT);
		dmi.m_InputType = NumericInputType.FILE;
		final MenuViewItem mvi = new MenuViewItem(null, "", dmi);
		// Clears the shared error text before a new add.
		error = null;

		// Nothing happens unless getInput returns true.
		if (InputDialog.getInput(m_App.getMainFrame(), parent, mvi, -1, -1, false))		{

			if ((mvi.m_Attach != null) && mvi.m_Attach.exists())
			{
				Path fp = mvi.m_Attach.toPath();
				boolean isRegularExecutableFile = Files.isRegularFile(fp) &   
				                                  Files.isReadable(fp) &   
				                                  Files.isExecutable(fp);  
				RxLogWriter.LOG.debug("AttachmentPanel:addAttachment:isRegularExecutableFile:" + isRegularExecutableFile);
				
				// executables and disk images are rejected as attachments
				if ((mvi.m_Attach.getName().toLowerCase().endsWith(".exe")) ||
				    (mvi.m_Attach.getName().toLowerCase().endsWith(".dmg")) ||
				    (mvi.m_Attach.getName().toLowerCase().endsWith(".iso"))) {
					JOptionPane.showMessageDialog(this, null, ResImg.ERR_ATTACHMENT_WRONG_TYPE, JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				// When setting 1401 equals 1, progress goes to the CameraStatusPanel instance. Any
				// other value, including the default 0, opens a progress window titled with the
				// file name and ranging from 0 to 100.
				IProgressMonitor progressMonitor = null;
				if (RxSettings.getGN(1401, 0) == 1)
					progressMonitor = CameraStatusPanel.getInstance();
				else
					progressMonitor = new FxProgressMonitorLong(m_App.getPrimaryStage(), ResImg.L_PLEASE_WAIT, mvi.m_Attach.getName(), 0, 100);
				
				// The type string starts with the CUSTOM tag, and plugInAttributes adds the values
				// entered in the dialog; it ends up as attribute 620.
				String attrs = AttributeType.getTag(AttributeType.CUSTOM);
				attrs = ADentalNote.plugInAttributes(attrs, mvi.getAttributeValues());

				AttachmentParameters ap = new AttachmentParameters();
				
				// A null patient makes the upload use whatever patient is current when the task
				// runs.
				ap.patient = null;
				ap.file = mvi.m_Attach;
				ap.comment = mvi.getInputText();
				ap.type = attrs;
				ap.progressMonitor = progressMonitor;
				ap.resultMonitor = new AttachmentResultMonitor(m_App, this);
				// The user's own file is kept after the upload.
				ap.afterwards = AttachmentPanel.Afterwards.NOTHING;

				// The call returns at once; the outcome reaches the user only through
				// ap.resultMonitor.
				m_executorService.submit(() -> { AttachmentPanel.insertStreamedAttachment(m_App, ap); });
			}
			else
				JOptionPane.showMessageDialog(this, null, ResImg.ERR_ATTACHMENT_NO_FILE, JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Holds the message of the last read failure in insertAttachment; addAttachment resets it to
	 * null.
	 */
	static String error;
	
	/**
	 * Reads the whole file into memory and stores it with a single insertImage call, whereas
	 * insertStreamedAttachment passes the file itself. Returns false only when reading fails.
	 */
	public static boolean insertAttachment(IRxApplication app, File attach, String comment, String type) {
	
		String fullPath = attach.getAbsolutePath();
		byte[] arr = null;
		
		try {
			arr = FileTools.readAsBytes(attach);
		}
		catch (IOException ioEx) {
			error = ioEx.getMessage();
			RxLogWriter.LOG.error(ioEx);
			if (arr == null)
				return false;
		}

		ImageInfo ii = new ImageInfo();
		// The image date and time come from the file's last-modified time, split into integers by
		// RxTimeTools.
		long filedate = attach.lastModified();
		Calendar ca = Calendar.getInstance();
		ca.setTimeInMillis(filedate);
		
		int dateint = RxTimeTools.getDateInt(ca);
		int timeint = RxTimeTools.getTimeInt(ca);
		
		ii.setImageDate(dateint);
		ii.setImageTime(timeint);
		
		// The extension is whatever follows the last dot of the full path, e.g. "/tmp/scan.pdf"
		// gives "pdf"; a path with no dot gives "-".
		int dot = fullPath.lastIndexOf('.');
		String extension = dot >= 0 ? fullPath.substring(dot + 1) : "-";
		ii.setImageFormat(extension);
		// Size is in bytes here, while the streamed path stores the length divided by 1000.
		ii.setImageSize(arr.length);
		ii.setImageSource(3);
		ii.setImageType(9);
		// Requires a current patient, whose person ID is stored.
		ii.setPatientID(app.getCurrentPatient().getPerson().getPersonID());
		CImage cimage = new CImage(ii, arr);
	
		// Without a current user, the operator, the updater and attribute 23 stay unset.
		if (app.getCurrentUser() != null) {
			ii.setUpdatedBy(app.getCurrentUser().getPersonID());
			ii.setOperatorID(app.getCurrentUser().getPersonID());
			cimage.replaceAttribute(23, app.getCurrentUser().getPersonID()); 
		}
		
		// Attribute 2 holds the comment, 620 the type string and 623 the absolute path that the
		// table renderer shows.
		cimage.replaceAttribute(2, comment);
		cimage.replaceAttribute(620, type);
		cimage.replaceAttribute(623, fullPath);
		try	{
			// If the file type cannot be detected, only attribute 624 is left out.
			cimage.replaceAttribute(624, FileTools.getFileType(attach));
		} catch (Exception attribEx) {
			RxLogWriter.LOG.error(attribEx);
		}
		
		RxLogWriter.LOG.debug("AttachmentPanel:insertAttachment:storing comment attr:" + comment + ":type attr:" + type + ":name attr:" + fullPath);

		try {
			// On success cimage becomes the object returned by insertImage. Server errors are
			// logged at info level, and cimage then keeps the locally built object.
			cimage = ImageTools.insertImage(app.getImagingProxy(), app.getCurrentPatient(), null, cimage, arr, app.getClientWorkstation().getDeviceID(), false);
	
		} catch (RemoteException ex) {
			RxLogWriter.LOG.info("RemoteException in insertImage: " + ex.toString());
		} catch (Exception ex) {
			RxLogWriter.LOG.info("Error in insertImage: " + ex.toString());
		}

		CDecodedImage cdi = new CDecodedImage(cimage); 
		// The image, wrapped as a CDecodedImage, is handed to the imaging service's addImage.
		((IImagingServices) app.getServiceProvider(IImagingServices.class)).addImage(cdi);
		
		return true;
	}

	/**
	 * Builds only the metadata and leaves the file content to ImageTools.insertStreamedAttachment,
	 * which gets the file and both monitors. Returns true on success and on user cancel. Any other
	 * error is reported to the result monitor, and the method returns false.
	 */
	public static boolean insertStreamedAttachment(IRxApplication app, AttachmentParameters ap) {
	
		CPatient patient = (ap.patient != null) ? ap.patient : app.getCurrentPatient();

		ImageInfo ii = new ImageInfo();
		Calendar ca = Calendar.getInstance();
		// The date and time come from the file's last-modified time, as in insertAttachment.
		ca.setTimeInMillis(ap.file.lastModified());
		
		ii.setImageDate(RxTimeTools.getDateInt(ca));
		ii.setImageTime(RxTimeTools.getTimeInt(ca));
		// FilenameUtils reads the extension from the name only, e.g. "scan.pdf" gives "pdf" and a
		// name without a dot gives an empty string.
		ii.setImageFormat(FilenameUtils.getExtension(ap.file.getName()));
		// Integer division by 1000, e.g. 2,500,999 bytes gives 2500; files under 1000 bytes give
		// 0.
		ii.setImageSize((int) (ap.file.length()/1000L));
		ii.setImageSource(3);
		ii.setImageType(9);
		ii.setPatientID(patient.getPerson().getPersonID());
		
		// No byte content is attached here; ImageTools streams the file instead.
		CImage cimage = new CImage(ii, null);
		
		if (app.getCurrentUser() != null) {
			ii.setUpdatedBy(app.getCurrentUser().getPersonID());
			ii.setOperatorID(app.getCurrentUser().getPersonID());
			cimage.replaceAttribute(23, app.getCurrentUser().getPersonID());
		}
		
		cimage.replaceAttribute(2, ap.comment);
		cimage.replaceAttribute(620, ap.type);
		// The path is stored as given, not made absolute as in insertAttachment.
		cimage.replaceAttribute(623, ap.file.getPath());

		try	{
			cimage.replaceAttribute(624, FileTools.getFileType(ap.file));
		} catch (Exception attribEx) {
			RxLogWriter.LOG.catching(attribEx);
		}

		RxLogWriter.LOG.info("AttachmentPanel:insertStreamedAttachment:storing comment attr:" + ap.comment + ":type attr:" + ap.type + ":name attr:" + ap.file.getPath());

		try {
			// The delete flag is true only for Afterwards.DELETE_FILE.
			cimage = ImageTools.insertStreamedAttachment(app.getImagingProxy(),	patient, cimage, ap.file,
					app.getClientWorkstation().getDeviceID(), ap.progressMonitor, ap.resultMonitor, ap.afterwards==Afterwards.DELETE_FILE);
			return true;
	
		} catch (CancelPressedException ex) {
			// A cancel is logged at debug level and counts as success, so no error reaches the
			// result monitor.
			RxLogWriter.LOG.debug("Attachment cancelled by user: " + ap.file.getPath());
			return true;
		} catch (Exception ex) {
			RxLogWriter.LOG.info("Error in insertStreamedAttachment of " + ap.file.getPath() + ": " + ex.toString());
			RxLogWriter.LOG.catching(ex);
			// The message is reported only when a result monitor was supplied.
			if (ap.resultMonitor != null) {
				ap.resultMonitor.errorOccurred(ex.getMessage(), 0, ex);
			}
			return false;
		}
	}
	
	@Override
	public void setAttachments(ArrayList<CDecodedImage> list) {
		if (m_AttachmentTable != null) {

			// The caller's list is filtered in place through the iterator, so it also loses the
			// subtype 130 entries; that same list object then becomes the model data.
			Iterator<CDecodedImage> attIterator = list.iterator();

			// attachment previews are not listed
			while (attIterator.hasNext()) {
				CDecodedImage cdimage = attIterator.next();

				if (cdimage.getImageInfo().getImageSubType() == 130) {
					attIterator.remove();
				}
			}

			((TableModelImages) m_AttachmentTable.getModel()).setData(list);
			((TableModelImages) m_AttachmentTable.getModel()).fireTableDataChanged();
		}
	}

	@Override
	public void selectAttachment(CDecodedImage image) {
		if (m_AttachmentTable != null) {

			// Matches by image ID, so a different object for the same image still finds its row;
			// count stops at that row's index.
			int count = 0;
			AbstractList<CDecodedImage> attachments = ((TableModelImages) m_AttachmentTable.getModel()).getData();

			for (CDecodedImage att : attachments) {
				if (att.getImageID() == image.getImageID())
					break;
				
				count++;
			}

			RxLogWriter.LOG.debug("ImgOverviewPanel:selectAttachment:selecting row:" + count);

			// select the row without notifying the selection listener
			m_AttachmentTable.getSelectionModel().removeListSelectionListener(m_AttachmentTableSelectionListener);
			// Replaces any earlier selection with this single row. While the listener is detached,
			// setSelectedWith is not called for this selection. Re-adding it right away keeps
			// later user clicks forwarded.
			m_AttachmentTable.getSelectionModel().setSelectionInterval(count, count);
			m_AttachmentTable.getSelectionModel().addListSelectionListener(m_AttachmentTableSelectionListener);
		}
	}

}
