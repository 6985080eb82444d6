/*
 * Options of the surface scan export: the folder and file name, the format (PRO face model, OBJ,
 * STL, PLY, or STL or PLY encapsulated in DICOM), whether the active fitting offset is applied
 * and the user's modifications kept, and the viewer copied with the export. The module reads the
 * choices through the getters after the dialog closes, or sets them without showing it.
 * updateSettings keeps the choices for the workstation as local settings.
 */
package torrotor.ui;

import java.awt.GridLayout;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import torrotor.module.Img3DModule;
import torrotor.res.ResImg3D;

import ralradex.iserver.IBaseProxy;
import ralradex.types.CLocalSettings;

public class ExportSurfaceScanDlg extends RxDialog
{
	private static final long serialVersionUID = 1L;

	private static final int KEY_FOLDER = 3170;
	private static final int KEY_TYPE = 3171;
	private static final int KEY_OFFSET = 3172;
	private static final int KEY_VIEWER = 3173;
	private static final int KEY_AUTOSTART = 3174;
	private static final int KEY_PLATFORM = 3175;
	private static final int KEY_LANGUAGE = 3176;
	private static final int KEY_MODIFICATIONS = 3177;

	/** Export type codes in the order of the format list. */
	private static final int[] TYPES = { 0, 1, 2, 3, 100, 101 };
	private static final String[] TYPE_NAMES = { "PRO", "OBJ", "STL", "PLY", "DICOM (STL)", "DICOM (PLY)" };
	private static final String[] PLATFORMS = { "Windows", "macOS", "Windows and macOS" };
	private static final String[] LANGUAGES = { "en", "de", "fr", "es", "it", "fi", "sv", "pt", "ru", "ja", "zh" };

	private final JTextField m_Folder = new JTextField(30);
	private final JTextField m_FileName = new JTextField(20);
	private final JComboBox<String> m_Type = new JComboBox<String>(TYPE_NAMES);
	private final JCheckBox m_ActiveOffset = new JCheckBox("Apply the fitting of the scan");
	private final JCheckBox m_Modifications = new JCheckBox("Include modifications");
	private final JCheckBox m_WithViewer = new JCheckBox("With viewer");
	private final JCheckBox m_AutoStart = new JCheckBox("Start viewer automatically");
	private final JComboBox<String> m_Platform = new JComboBox<String>(PLATFORMS);
	private final JComboBox<String> m_Language = new JComboBox<String>(LANGUAGES);
	private boolean m_ProTypeEnabled = true;

	/**
	 * @param source the export button, the dialog is placed at it
	 * @param cloud true when the export goes to the cloud, which chooses the folder itself
	 */
	public ExportSurfaceScanDlg(Img3DModule module, AbstractButton source, boolean cloud)
	{
		super(module.getAppFrame(), ResImg3D.L_EXPORT, true, true);
		m_Folder.setText(CLocalSettings.getStringVal(KEY_FOLDER, System.getProperty("user.home") + File.separator, true));
		setExportType(CLocalSettings.getIntVal(KEY_TYPE, 2, true));
		m_ActiveOffset.setSelected(CLocalSettings.getIntVal(KEY_OFFSET, 1, true) == 1);
		m_WithViewer.setSelected(CLocalSettings.getIntVal(KEY_VIEWER, 0, true) == 1);
		m_AutoStart.setSelected(CLocalSettings.getIntVal(KEY_AUTOSTART, 0, true) == 1);
		m_Platform.setSelectedIndex(Math.max(0, Math.min(PLATFORMS.length - 1, CLocalSettings.getIntVal(KEY_PLATFORM, 0, true))));
		m_Language.setSelectedItem(CLocalSettings.getStringVal(KEY_LANGUAGE, "en", true));
		m_Modifications.setSelected(CLocalSettings.getIntVal(KEY_MODIFICATIONS, 1, true) == 1);

		JPanel main = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JPanel folder = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JButton browse = new JButton(ResImg3D.L_BROWSE);
		browse.addActionListener(e -> {
			JFileChooser chooser = new JFileChooser(m_Folder.getText());
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
				m_Folder.setText(chooser.getSelectedFile().getAbsolutePath() + File.separator);
		});
		folder.add(new JLabel(ResImg3D.L_FOLDER + " "));
		folder.add(m_Folder);
		folder.add(browse);
		folder.setVisible(!cloud);
		main.add(folder);
		JPanel grid = new JPanel(new GridLayout(0, 2, 6, 2));
		grid.add(new JLabel(ResImg3D.L_FILENAME));
		grid.add(m_FileName);
		grid.add(new JLabel("Format"));
		grid.add(m_Type);
		grid.add(new JLabel("Viewer platform"));
		grid.add(m_Platform);
		grid.add(new JLabel("Viewer language"));
		grid.add(m_Language);
		grid.add(m_ActiveOffset);
		grid.add(m_Modifications);
		grid.add(m_WithViewer);
		grid.add(m_AutoStart);
		main.add(grid);
		getContentPane().add(main);
		addOkCancelPanel();
		pack();
		if (source != null)
			UITools.centerOnComponent(source, this);
	}

	/** Offers the PRO format only for grid-based face models; otherwise STL is chosen instead. */
	public void enableProType(boolean enable)
	{
		m_ProTypeEnabled = enable;
		if (!enable && getExportType() == 0)
			setExportType(2);
	}

	public void setFolder(String folder) { m_Folder.setText(folder); }
	public String getFolder() { return m_Folder.getText(); }
	public void setFilename(String name) { m_FileName.setText(name); }
	public String getFilename() { return m_FileName.getText(); }

	/** @param type 0 PRO, 1 OBJ, 2 STL, 3 PLY, 100 DICOM encapsulated STL, 101 DICOM encapsulated PLY */
	public void setExportType(int type)
	{
		for (int i = 0; i < TYPES.length; i++)
			if (TYPES[i] == type)
				m_Type.setSelectedIndex(i);
	}

	public int getExportType() { return TYPES[m_Type.getSelectedIndex()]; }
	public void setExportWithActiveOffset(boolean on) { m_ActiveOffset.setSelected(on); }
	public boolean getExportWithActiveOffset() { return m_ActiveOffset.isSelected(); }
	public void setExportWithViewer(boolean on) { m_WithViewer.setSelected(on); }
	public boolean getExportWithViewer() { return m_WithViewer.isSelected(); }
	public boolean getViewerAutoStart() { return m_AutoStart.isSelected(); }
	public String getViewerLanguageAbbreviation() { return (String) m_Language.getSelectedItem(); }
	public int getViewerPlatform() { return m_Platform.getSelectedIndex(); }
	public boolean getIncludeModifications() { return m_Modifications.isSelected(); }

	/** Stores the choices as local settings of the workstation. */
	public void updateSettings(IBaseProxy baseProxy, int deviceID) throws Exception
	{
		Export3DDlg.storeSetting(baseProxy, deviceID, KEY_FOLDER, 0, getFolder());
		Export3DDlg.storeSetting(baseProxy, deviceID, KEY_TYPE, getExportType(), null);
		Export3DDlg.storeSetting(baseProxy, deviceID, KEY_OFFSET, getExportWithActiveOffset() ? 1 : 0, null);
		Export3DDlg.storeSetting(baseProxy, deviceID, KEY_VIEWER, getExportWithViewer() ? 1 : 0, null);
		Export3DDlg.storeSetting(baseProxy, deviceID, KEY_AUTOSTART, getViewerAutoStart() ? 1 : 0, null);
		Export3DDlg.storeSetting(baseProxy, deviceID, KEY_PLATFORM, getViewerPlatform(), null);
		Export3DDlg.storeSetting(baseProxy, deviceID, KEY_LANGUAGE, 0, getViewerLanguageAbbreviation());
		Export3DDlg.storeSetting(baseProxy, deviceID, KEY_MODIFICATIONS, getIncludeModifications() ? 1 : 0, null);
	}

	@Override
	protected void onOK()
	{
		if (getExportType() == 0 && !m_ProTypeEnabled)
		{
			m_Type.requestFocus();
			return;
		}
		if (getFilename().trim().isEmpty())
		{
			m_FileName.requestFocus();
			return;
		}
		m_ReturnValue = IDOK;
		dispose();
	}

	@Override
	protected int getHelpCode()
	{
		return 0;
	}
}
