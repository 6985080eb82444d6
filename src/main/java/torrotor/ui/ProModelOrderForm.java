/*
 * Order form for a printed model of the bone (a physical 3D print made from the volume). The user
 * sets the surface threshold, whether the resolution is halved, the clinic, contact, shipping date
 * and notes. OK puts an order package in the chosen folder: the order sheet (order.txt) and the
 * surface of the volume at the threshold as a binary STL file (model.stl). The package is then
 * handed to the print lab; no network address is contacted here.
 */
package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import belsatec.res.img.ResImg;
import belsatec.uikit.RxDialog;

import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.res.ResImg3D;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import sellemex.types.CImage;

import solmetra.types.CPatient;

/**
 * Dialog that writes the order sheet in onOK on the calling thread, then closes itself and writes
 * the model file on a separate thread, so a failure in the sheet keeps the dialog open, while a
 * failure in the model file is only reported afterwards.
 */
public class ProModelOrderForm extends RxDialog
{
	private static final long serialVersionUID = 1L;

	private final Img3DModule m_Module;
	private final CImage m_Volume;
	/**
	 * Starts at 1100 and steps by 10 within 0..4095; the value is the surface threshold passed to
	 * writeSurface and written on the sheet.
	 */
	private final JSpinner m_Threshold = new JSpinner(new SpinnerNumberModel(1100, 0, 4095, 10));
	private final JCheckBox m_Binning = new JCheckBox("Reduce the resolution by half", true);
	private final JTextField m_Clinic = new JTextField(28);
	private final JTextField m_ContactName = new JTextField(28);
	private final JTextField m_ShippingDate = new JTextField(28);
	/**
	 * Holds the parent folder with a trailing separator; onOK creates the order folder inside it.
	 */
	private final JTextField m_Folder = new JTextField(28);
	private final JTextArea m_Notes = new JTextArea(4, 28);

	/**
	 * @param parentImage the volume the model is printed from; the module's volume when null
	 */
	public ProModelOrderForm(Img3DModule module, ImageController imageController, CImage parentImage)
	{
		super(module.getAppFrame(), ResImg.L_TB_3DH_PROMODEL, true, true);
		m_Module = module;
		// A parent image without raw data counts as absent, so the controller's current image is
		// used instead.
		m_Volume = parentImage != null && parentImage.getRawImage() != null ? parentImage : imageController.getCImage();
		m_Folder.setText(System.getProperty("user.home") + File.separator);
		JButton browse = new JButton(ResImg3D.L_BROWSE);
		browse.addActionListener(e -> {
			JFileChooser chooser = new JFileChooser(m_Folder.getText());
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
				m_Folder.setText(chooser.getSelectedFile().getAbsolutePath() + File.separator);
		});
		JPanel fields = new JPanel(new GridLayout(0, 2, 6, 2));
		fields.add(new JLabel("Threshold"));
		fields.add(m_Threshold);
		fields.add(new JLabel());
		fields.add(m_Binning);
		fields.add(new JLabel(ResImg.L_CLINIC));
		fields.add(m_Clinic);
		fields.add(new JLabel(ResImg.L_CONTACT_NAME));
		fields.add(m_ContactName);
		fields.add(new JLabel(ResImg3D.L_SHIPPING_DATE));
		fields.add(m_ShippingDate);
		fields.add(new JLabel(ResImg3D.L_FOLDER));
		JPanel folder = new JPanel(new BorderLayout());
		folder.add(m_Folder, BorderLayout.CENTER);
		folder.add(browse, BorderLayout.EAST);
		fields.add(folder);
		JPanel content = new JPanel(new BorderLayout(0, 6));
		content.add(fields, BorderLayout.NORTH);
		content.add(new JScrollPane(m_Notes), BorderLayout.CENTER);
		getContentPane().add(content);
		addOkCancelPanel();
		pack();
		setLocationRelativeTo(module);
	}

	@Override
	protected void onOK()
	{
		// Without voxel data there is nothing to export, so OK returns without setting the return
		// value or disposing.
		if (m_Volume == null || m_Volume.getRawImage() == null)
			return;
		CPatient p = m_Module.getPatient();
		// The folder is named ModelOrder_, then the patient's person id (0 without a patient), an
		// underscore and the date-time string with every non-digit removed; for example "12:30:05"
		// would contribute "123005".
		final File dir = new File(m_Folder.getText(),
				"ModelOrder_" + (p != null ? p.getPersonID() : 0) + "_" + RxTimeTools.getDateTimeString().replaceAll("[^0-9]", ""));
		// Read here, on the dialog's thread, into finals so the worker thread below never touches
		// the Swing fields.
		final int threshold = (Integer) m_Threshold.getValue();
		final boolean binning = m_Binning.isSelected();
		try
		{
			// mkdirs also returns false when the folder already exists, so isDirectory accepts
			// that case; any other failure is raised with the path.
			if (!dir.mkdirs() && !dir.isDirectory())
				throw new java.io.IOException(dir.getAbsolutePath());
			// The sheet is written as UTF-8, and try-with-resources closes the file even when a
			// line fails.
			try (PrintWriter w = new PrintWriter(new File(dir, "order.txt"), StandardCharsets.UTF_8.name()))
			{
				w.println(ResImg3D.L_ORDER_INFO);
				w.println(ResImg3D.L_ORDER_DATE + ": " + RxTimeTools.getDateTimeString());
				// The patient line is left out when the module has no patient.
				if (p != null)
					w.println(ResImg.L_PATIENT + ": " + p.getLastName() + " " + p.getFirstName() + " (" + p.getExternalID() + ")");
				w.println(ResImg.L_CLINIC + ": " + m_Clinic.getText());
				w.println(ResImg.L_CONTACT_NAME + ": " + m_ContactName.getText());
				w.println(ResImg3D.L_SHIPPING_DATE + ": " + m_ShippingDate.getText());
				w.println("Volume: " + m_Volume.getImageID() + ", threshold " + threshold + (binning ? ", half resolution" : ""));
				w.println();
				w.println(ResImg.L_COMMENTS + ":");
				w.println(m_Notes.getText());
			}
		}
		catch (Exception e)
		{
			// Any failure in creating the folder or the sheet lands here: it is logged and shown,
			// no model file is written, and the dialog stays open.
			RxLogWriter.LOG.error("ProModelOrderForm: writing the order sheet failed", e);
			JOptionPane.showMessageDialog(this, e.toString(), getTitle(), JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Owned by the owner window because this dialog is disposed before the export runs;
		// writeSurface reports progress in the 0..100 range.
		final ProgressMonitor pm = new ProgressMonitor(getOwner(), ResImg3D.L_EXPORT + " STL", dir.getName(), 0, 100);
		// Both delays set to zero make the monitor appear at once.
		pm.setMillisToDecideToPopup(0);
		pm.setMillisToPopup(0);
		// The dialog is closed before the export starts, so the user regains the main window while
		// the model is written.
		m_ReturnValue = IDOK;
		dispose();
		new Thread(() -> {
			String msg;
			try
			{
				// On success the message names the order folder; any Throwable, including errors,
				// is logged and turned into the error message instead.
				ExportSTLDlg.writeSurface(m_Volume, threshold, binning, new File(dir, "model.stl"), pm);
				msg = ResImg3D.MSG_LAB_ORDER + "\n" + dir.getAbsolutePath();
			}
			catch (Throwable e)
			{
				RxLogWriter.LOG.error("ProModelOrderForm: writing the model failed", e);
				msg = ResImg3D.MSG_STLEXPORT_ERROR + "\n" + e;
			}
			final String text = msg;
			// Closing the monitor and showing the result are queued on the event thread; both
			// outcomes use an information message box.
			SwingUtilities.invokeLater(() -> {
				pm.close();
				JOptionPane.showMessageDialog(getOwner(), text, getTitle(), JOptionPane.INFORMATION_MESSAGE);
			});
		}, "ModelOrder").start();
	}

	@Override
	protected int getHelpCode()
	{
		return 0;
	}
}
