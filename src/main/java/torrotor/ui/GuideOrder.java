/*
 * Order form for surgical guides (and the implants of the plan) made by a guide lab. The form
 * lists the planned implants and asks for the clinic, the contact, the wished shipping date and
 * notes. OK puts an order package in the chosen folder: the order sheet (order.txt) with the
 * patient, the form and every implant with its tooth, model, size and axis points, and the 3D
 * export of the case (volume with implants, nerves and surface scans). The package is then handed
 * to the lab by whatever way the lab takes orders; no network address is contacted here.
 */
package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.vecmath.Point3d;

import belsatec.res.img.ResImg;
import belsatec.uikit.RxDialog;

import torrotor.implant.ImplantModel;
import torrotor.implant.ImplantPlanModel;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import sellemex.melmetra.Implant;

import solmetra.types.CPatient;

public class GuideOrder extends RxDialog
{
	private static final long serialVersionUID = 1L;

	protected final Img3DModule m_Module;
	protected final ImageController m_ImageController;
	protected final ActionController m_Controller;
	/** The lab the order is for, as the module numbers them; written to the order sheet. */
	protected final int m_Recipient;
	protected final JTextField m_Clinic = new JTextField(28);
	protected final JTextField m_ContactName = new JTextField(28);
	protected final JTextField m_ContactEmail = new JTextField(28);
	protected final JTextField m_ShippingDate = new JTextField(28);
	protected final JTextField m_Folder = new JTextField(28);
	protected final JTextArea m_Notes = new JTextArea(4, 28);
	protected final JTextArea m_Implants = new JTextArea(6, 28);

	public GuideOrder(Img3DModule module, ImageController imageController, ActionController controller, int recipient)
	{
		this(module.getAppFrame(), module, imageController, controller, recipient);
	}

	protected GuideOrder(Frame owner, Img3DModule module, ImageController imageController, ActionController controller, int recipient)
	{
		super(owner, ResImg3D.L_LAB_ORDER_FORM, true, true);
		m_Module = module;
		m_ImageController = imageController;
		m_Controller = controller;
		m_Recipient = recipient;
		m_Folder.setText(System.getProperty("user.home") + File.separator);
		m_Implants.setEditable(false);
		m_Implants.setText(describeImplants());
		JButton browse = new JButton(ResImg3D.L_BROWSE);
		browse.addActionListener(e -> {
			JFileChooser chooser = new JFileChooser(m_Folder.getText());
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
				m_Folder.setText(chooser.getSelectedFile().getAbsolutePath() + File.separator);
		});
		JPanel fields = new JPanel(new GridLayout(0, 2, 6, 2));
		fields.add(new JLabel(ResImg.L_CLINIC));
		fields.add(m_Clinic);
		fields.add(new JLabel(ResImg.L_CONTACT_NAME));
		fields.add(m_ContactName);
		fields.add(new JLabel(ResImg3D.L_CONTACT_EMAIL));
		fields.add(m_ContactEmail);
		fields.add(new JLabel(ResImg3D.L_SHIPPING_DATE));
		fields.add(m_ShippingDate);
		fields.add(new JLabel(ResImg3D.L_FOLDER));
		JPanel folder = new JPanel(new BorderLayout());
		folder.add(m_Folder, BorderLayout.CENTER);
		folder.add(browse, BorderLayout.EAST);
		fields.add(folder);
		JPanel texts = new JPanel(new GridLayout(0, 1, 0, 4));
		texts.add(new JScrollPane(m_Implants));
		texts.add(new JScrollPane(m_Notes));
		JPanel content = new JPanel(new BorderLayout(0, 6));
		content.add(fields, BorderLayout.NORTH);
		content.add(texts, BorderLayout.CENTER);
		getContentPane().add(content);
		addOkCancelPanel();
		pack();
		setLocationRelativeTo(owner);
	}

	/** One line per implant of the plan: tooth, maker, model, size and axis points (voxels). */
	protected String describeImplants()
	{
		StringBuilder sb = new StringBuilder();
		ImplantPlanModel plan = m_Controller.getImplantPlanModel();
		if (plan == null)
			return "";
		for (Map.Entry<Integer, ImplantModel> e : plan.getImplantModels().entrySet())
		{
			ImplantModel m = e.getValue();
			if (m.getImplant() == null || STLImportDialog.SURFACE_MANUFACTURER.equals(m.getManufacturer()))
				continue;
			Implant imp = m.getImplant().getImplant();
			sb.append(imp.getToothNumber()).append(": ").append(m.getManufacturer()).append(' ').append(m.getModel());
			sb.append(String.format(" %.1f x %.1f mm", imp.getOcclusalDiam(), imp.getImplantLength()));
			for (Point3d p : m.getCtrlPoints())
				sb.append(String.format(" (%.1f, %.1f, %.1f)", p.x, p.y, p.z));
			sb.append('\n');
		}
		return sb.toString();
	}

	/** Name of the order, used for the package folder. */
	protected String getOrderName()
	{
		CPatient p = m_Module.getPatient();
		return "GuideOrder_" + (p != null ? p.getPersonID() : 0) + "_" + RxTimeTools.getDateTimeString().replaceAll("[^0-9]", "");
	}

	/** Writes the order sheet into dir. */
	protected void writeOrderSheet(File dir) throws Exception
	{
		CPatient p = m_Module.getPatient();
		try (PrintWriter w = new PrintWriter(new File(dir, "order.txt"), StandardCharsets.UTF_8.name()))
		{
			w.println(ResImg3D.L_ORDER_INFO);
			w.println(ResImg3D.L_ORDER_DATE + ": " + RxTimeTools.getDateTimeString());
			w.println("Recipient: " + m_Recipient);
			if (p != null)
				w.println(ResImg.L_PATIENT + ": " + p.getLastName() + " " + p.getFirstName() + " (" + p.getExternalID() + ")");
			w.println(ResImg.L_CLINIC + ": " + m_Clinic.getText());
			w.println(ResImg.L_CONTACT_NAME + ": " + m_ContactName.getText());
			w.println(ResImg3D.L_CONTACT_EMAIL + ": " + m_ContactEmail.getText());
			w.println(ResImg3D.L_SHIPPING_DATE + ": " + m_ShippingDate.getText());
			w.println();
			w.println(ResImg.L_IMPLANTS + ":");
			w.print(m_Implants.getText());
			w.println();
			w.println(ResImg.L_COMMENTS + ":");
			w.println(m_Notes.getText());
		}
	}

	/** Starts the 3D export of the case (volume, implants, nerves, scans) into dir. */
	protected void exportCase(File dir)
	{
		m_Module.onExportImage(false, true, dir.getAbsolutePath() + File.separator, "case", true, false, false, true, false, 1);
	}

	@Override
	protected void onOK()
	{
		File dir = new File(m_Folder.getText(), getOrderName());
		try
		{
			if (!dir.mkdirs() && !dir.isDirectory())
				throw new java.io.IOException(dir.getAbsolutePath());
			writeOrderSheet(dir);
			exportCase(dir);
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.error("GuideOrder: writing the order package failed", e);
			JOptionPane.showMessageDialog(this, e.toString(), ResImg3D.L_LAB_ORDER_FORM, JOptionPane.ERROR_MESSAGE);
			return;
		}
		JOptionPane.showMessageDialog(this, ResImg3D.MSG_LAB_ORDER + "\n" + dir.getAbsolutePath(), ResImg3D.L_LAB_ORDER_FORM,
				JOptionPane.INFORMATION_MESSAGE);
		m_ReturnValue = IDOK;
		dispose();
	}

	@Override
	protected int getHelpCode()
	{
		return 0;
	}
}
