/*
 * Imports the models of a CAD/CAM case (the STL, PLY or OBJ files of a design, given as a ZIP
 * package or a folder) as 3D model images of the patient. The dialog lists the model files with
 * check boxes and the kind each is imported as (upper or lower jaw, dental model, crown); OK
 * imports the ticked files and tells the modules about the new images.
 */
package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Optional;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import belsatec.imodule.IRxApplication;
import belsatec.tools.ImportTools;
import belsatec.uikit.RxDialog;

import torrotor.res.ResImg3D;

import ralradex.tools.RxLogWriter;

import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;

import solmetra.types.CPatient;

import net.lingala.zip4j.core.ZipFile;

public class CadCamImportDlg extends RxDialog
{
	private static final long serialVersionUID = 1L;

	private static final String[] KINDS = { "Upper jaw", "Lower jaw", "Dental model", "Crown" };
	private static final int[] KIND_TYPES = { CSurfaceOverlay.TYPE_UPPER_JAW, CSurfaceOverlay.TYPE_LOWER_JAW, CSurfaceOverlay.TYPE_DENTAL_MODEL,
			CSurfaceOverlay.TYPE_IMPORTED_CROWN };

	private final CPatient m_Patient;
	private final IRxApplication m_App;
	private final Runnable m_OnImported;
	private final JPanel m_List = new JPanel(new GridLayout(0, 2, 6, 2));
	private final ArrayList<File> m_Files = new ArrayList<File>();
	private final ArrayList<JCheckBox> m_Checks = new ArrayList<JCheckBox>();
	private final ArrayList<JComboBox<String>> m_Kinds = new ArrayList<JComboBox<String>>();

	/**
	 * @param onImported run after the import, or null
	 */
	public CadCamImportDlg(Frame owner, CPatient patient, IRxApplication app, Runnable onImported)
	{
		super(owner, ResImg3D.L_STLIMPORT_FROM_PACKAGE, true, true);
		m_Patient = patient;
		m_App = app;
		m_OnImported = onImported;
		JScrollPane scroll = new JScrollPane(m_List);
		scroll.setPreferredSize(new Dimension(460, 240));
		JPanel content = new JPanel(new BorderLayout(0, 6));
		content.add(new JLabel(ResImg3D.MSG_STLIMPORT_FROM_PACKAGE), BorderLayout.NORTH);
		content.add(scroll, BorderLayout.CENTER);
		getContentPane().add(content);
		addOkCancelPanel();
		pack();
		setLocationRelativeTo(owner);
	}

	/** Takes the case from a ZIP package (unpacked to a temp folder) or a folder and lists its models. */
	public void setCadCamDirFile(String path)
	{
		m_Files.clear();
		m_Checks.clear();
		m_Kinds.clear();
		m_List.removeAll();
		if (path == null)
			return;
		File src = new File(path);
		try
		{
			File dir = src;
			if (src.isFile())
			{
				dir = Files.createTempDirectory("cadcam").toFile();
				new ZipFile(src).extractAll(dir.getAbsolutePath());
			}
			collect(dir);
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.error("CadCamImportDlg: reading " + path + " failed", e);
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_STLIMPORT_ERROR_READING_PACKAGE + "\n" + e, ResImg3D.L_STLIMPORT_FROM_PACKAGE,
					JOptionPane.ERROR_MESSAGE);
		}
		if (m_Files.isEmpty())
			m_List.add(new JLabel(ResImg3D.MSG_STLIMPORT_NO_FILES_IN_PACKAGE));
		for (File f : m_Files)
		{
			JCheckBox cb = new JCheckBox(f.getName(), true);
			JComboBox<String> kind = new JComboBox<String>(KINDS);
			String n = f.getName().toLowerCase();
			kind.setSelectedIndex(n.contains("upper") || n.contains("maxill") ? 0 : n.contains("lower") || n.contains("mandib") ? 1 : 2);
			m_Checks.add(cb);
			m_Kinds.add(kind);
			m_List.add(cb);
			m_List.add(kind);
		}
		m_List.revalidate();
		pack();
	}

	private void collect(File dir)
	{
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files)
		{
			String n = f.getName().toLowerCase();
			if (f.isDirectory())
				collect(f);
			else if (n.endsWith(".stl") || n.endsWith(".ply") || n.endsWith(".obj"))
				m_Files.add(f);
		}
	}

	@Override
	protected void onOK()
	{
		ArrayList<CImage> imported = new ArrayList<CImage>();
		StringBuilder failed = new StringBuilder();
		for (int i = 0; i < m_Files.size(); i++)
		{
			if (!m_Checks.get(i).isSelected())
				continue;
			File f = m_Files.get(i);
			CImage ci = ImportTools.import3dModel(m_App, m_Patient, f, KIND_TYPES[m_Kinds.get(i).getSelectedIndex()], null, null, Optional.empty());
			if (ci != null)
				imported.add(ci);
			else
				failed.append('\n').append(f.getName());
		}
		if (!imported.isEmpty())
			ImportTools.notifyImageImportListeners(m_App, m_Patient, imported.toArray(new CImage[0]));
		if (failed.length() > 0)
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_COULD_NOT_READ_STL + failed, ResImg3D.L_STLIMPORT_FROM_PACKAGE,
					JOptionPane.ERROR_MESSAGE);
		if (m_OnImported != null)
			m_OnImported.run();
		m_ReturnValue = IDOK;
		dispose();
	}

	@Override
	protected int getHelpCode()
	{
		return 0;
	}
}
