/*
 * Asks for the texts of the implant report (comments, referring clinic and contact) and starts
 * the report generator, which renders a view of each implant and writes the PDF. The PDF goes to
 * a file of the temp folder; when the generator has finished it asks this dialog to open the PDF
 * in the system's viewer and to close.
 */
package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Frame;
import java.awt.GridLayout;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import belsatec.res.img.ResImg;
import belsatec.uikit.RxDialog;

import torrotor.module.ImageController;
import torrotor.res.ResImg3D;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

import solmetra.types.CPatient;

public class GuideReportDialog extends RxDialog
{
	private static final long serialVersionUID = 1L;

	private final AbstractUI m_UI;
	private final Frame m_Owner;
	private final IBaseProxy m_BaseProxy;
	private final ImageController m_ImageController;
	private final CPatient m_Patient;
	private final JTextArea m_Description = new JTextArea(4, 30);
	private final JTextField m_Clinic = new JTextField(30);
	private final JTextField m_ContactEmail = new JTextField(30);
	private final JTextField m_ContactName = new JTextField(30);
	private File m_PdfFile;

	public GuideReportDialog(AbstractUI ui, Frame owner, IBaseProxy baseProxy, ImageController imageController, CPatient patient)
	{
		super(owner, ResImg3D.L_IMPLANT_REPORT, false, true);
		m_UI = ui;
		m_Owner = owner;
		m_BaseProxy = baseProxy;
		m_ImageController = imageController;
		m_Patient = patient;
		JPanel fields = new JPanel(new GridLayout(0, 2, 6, 2));
		fields.add(new JLabel(ResImg.L_CLINIC));
		fields.add(m_Clinic);
		fields.add(new JLabel(ResImg3D.L_CONTACT_EMAIL));
		fields.add(m_ContactEmail);
		fields.add(new JLabel(ResImg.L_CONTACT_NAME));
		fields.add(m_ContactName);
		JPanel content = new JPanel(new BorderLayout(0, 6));
		content.add(fields, BorderLayout.NORTH);
		content.add(new JLabel(ResImg.L_COMMENTS), BorderLayout.CENTER);
		content.add(new JScrollPane(m_Description), BorderLayout.SOUTH);
		getContentPane().add(content);
		addOkCancelPanel();
		pack();
		setLocationRelativeTo(owner);
	}

	/** Owner frame for the offline rendering of the implants. */
	public Frame getFrameOwener()
	{
		return m_Owner;
	}

	/** Opens the finished PDF in the system's viewer, when there is one. */
	public void tryToViewPdf()
	{
		if (m_PdfFile == null || !m_PdfFile.exists())
			return;
		try
		{
			if (Desktop.isDesktopSupported())
				Desktop.getDesktop().open(m_PdfFile);
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.error("GuideReportDialog: the report " + m_PdfFile + " could not be opened", e);
		}
	}

	public void closeDialog()
	{
		m_ReturnValue = IDOK;
		dispose();
	}

	@Override
	protected void onOK()
	{
		m_ButtonOK.setEnabled(false);
		m_PdfFile = new File(FileTools.getTempDir(), "ImplantReport_" + System.currentTimeMillis() + ".pdf");
		GuideReportGenerator generator = new GuideReportGenerator(m_UI, m_Owner, m_BaseProxy, m_ImageController, null, this);
		generator.setTargetFile(m_PdfFile.getAbsolutePath());
		if (m_Patient != null)
			generator.setCurrentPatient(m_Patient.getLastName() + " " + m_Patient.getFirstName(), m_Patient.getExternalID(),
					m_Patient.getAge(), m_Patient.getGender());
		setVisible(false);
		generator.generateReportPdf(m_Description.getText(), m_Clinic.getText(), m_ContactEmail.getText(), m_ContactName.getText());
	}

	@Override
	protected int getHelpCode()
	{
		return 0;
	}
}
