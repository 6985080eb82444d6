/*
 * Options of the 3D export: the target folder and file name, the DICOM form (one multiframe file
 * or a file per slice), binning and bit depth, which plan objects go along (annotations, implants
 * and nerves, surface scans, face models, segmented teeth and jaws, tooth navigation), whether
 * the export goes to a CD, an ISO image or a new image, and the viewer that is copied with it.
 * The module reads the choices through the getters after the dialog closes, or sets them without
 * showing it. updateSettings keeps the choices for the workstation as local settings.
 */
package torrotor.ui;

import java.awt.GridLayout;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import belsatec.imodule.IRxApplication;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;

import ralradex.iserver.IBaseProxy;
import ralradex.melmetra.LocalSetting;
import ralradex.types.CLocalSettings;

public class Export3DDlg extends RxDialog
{
	private static final long serialVersionUID = 1L;

	/** Local setting keys of the remembered choices; the options use the keys from OPTIONS_KEY on. */
	private static final int KEY_FOLDER = 3140;
	private static final int KEY_EXPORT_TYPE = 3141;
	private static final int KEY_RESCALE = 3142;
	private static final int KEY_BITDEPTH = 3143;
	private static final int KEY_PLATFORM = 3144;
	private static final int KEY_LANGUAGE = 3145;
	private static final int OPTIONS_KEY = 3150;

	/** Viewer platforms offered with the export, by index. */
	private static final String[] PLATFORMS = { "Windows", "macOS", "Windows and macOS" };
	private static final String[] LANGUAGES = { "en", "de", "fr", "es", "it", "fi", "sv", "pt", "ru", "ja", "zh" };

	private final double m_PixelSizeMM;
	private final JTextField m_Folder = new JTextField(30);
	private final JTextField m_FileName = new JTextField(20);
	private final JComboBox<String> m_ExportType = new JComboBox<String>(new String[] { "DICOM multiframe", "DICOM single frames" });
	private final JComboBox<Integer> m_Rescale = new JComboBox<Integer>(new Integer[] { 1, 2, 3, 4 });
	private final JComboBox<Integer> m_BitDepth = new JComboBox<Integer>(new Integer[] { 12, 8 });
	private final JComboBox<String> m_Platform = new JComboBox<String>(PLATFORMS);
	private final JComboBox<String> m_Language = new JComboBox<String>(LANGUAGES);
	private final JComboBox<Integer> m_BurningSpeed = new JComboBox<Integer>(new Integer[] { -1, 4, 8, 16, 24, 48 });
	private final JLabel m_VoxelSize = new JLabel();
	/** The option check boxes by name, in the order of their settings keys. */
	private final Map<String, JCheckBox> m_Options = new LinkedHashMap<String, JCheckBox>();

	/**
	 * @param source the export button, the dialog is placed at it
	 * @param pixelSizeMM voxel size of the volume, shown with the binning
	 * @param cloud true when the export goes to the cloud, which chooses the folder itself
	 * @param renderingEnabled false when the 3D plan objects cannot be exported
	 */
	public Export3DDlg(IRxApplication app, ActionController controller, AbstractButton source, double pixelSizeMM, boolean cloud,
			boolean renderingEnabled)
	{
		super(app.getMainFrame(), ResImg3D.L_EXPORT, true, true);
		m_PixelSizeMM = pixelSizeMM;
		String[] names = { "Annotations", "Implants and nerves", "Burn nerves and implants into the volume", "Cropped volume", "Anonymize",
				"Face model (PRO)", "Face model (OBJ)", "Surface scans", "Segmented teeth", "Segmented jaws", "Burn off segmented teeth",
				"Tooth navigation", "Original data", "Compressed", "As a new image", "To an ISO image", "With viewer", "To CD",
				"Start viewer automatically" };
		for (String n : names)
			m_Options.put(n, new JCheckBox(n));
		for (String n : new String[] { "Implants and nerves", "Surface scans", "Segmented teeth", "Segmented jaws", "Face model (PRO)",
				"Face model (OBJ)", "Tooth navigation" })
			m_Options.get(n).setEnabled(renderingEnabled);
		option("Original data").setSelected(true);
		loadSettings();

		JPanel main = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JPanel folder = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JButton browse = new JButton(ResImg3D.L_BROWSE);
		browse.addActionListener(e -> chooseFolder());
		folder.add(new JLabel(ResImg3D.L_FOLDER + " "));
		folder.add(m_Folder);
		folder.add(browse);
		folder.setVisible(!cloud);
		main.add(folder);
		JPanel grid = new JPanel(new GridLayout(0, 2, 6, 2));
		grid.add(new JLabel(ResImg3D.L_FILENAME));
		grid.add(m_FileName);
		grid.add(new JLabel("Format"));
		grid.add(m_ExportType);
		grid.add(new JLabel("Binning"));
		grid.add(m_Rescale);
		grid.add(m_VoxelSize);
		grid.add(new JLabel());
		grid.add(new JLabel("Bit depth"));
		grid.add(m_BitDepth);
		grid.add(new JLabel("Viewer platform"));
		grid.add(m_Platform);
		grid.add(new JLabel("Viewer language"));
		grid.add(m_Language);
		grid.add(new JLabel("CD burning speed"));
		grid.add(m_BurningSpeed);
		main.add(grid);
		JPanel options = new JPanel(new GridLayout(0, 2));
		for (JCheckBox cb : m_Options.values())
			options.add(cb);
		main.add(options);
		m_Rescale.addActionListener(e -> updateVoxelSize());
		updateVoxelSize();
		getContentPane().add(main);
		addOkCancelPanel();
		pack();
		if (source != null)
			UITools.centerOnComponent(source, this);
	}

	private JCheckBox option(String name)
	{
		return m_Options.get(name);
	}

	private void updateVoxelSize()
	{
		m_VoxelSize.setText(String.format("%.3f mm", m_PixelSizeMM * getRescaleFactor()));
	}

	private void chooseFolder()
	{
		JFileChooser chooser = new JFileChooser(m_Folder.getText());
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
			m_Folder.setText(chooser.getSelectedFile().getAbsolutePath() + File.separator);
	}

	private void loadSettings()
	{
		m_Folder.setText(CLocalSettings.getStringVal(KEY_FOLDER, System.getProperty("user.home") + File.separator, true));
		m_ExportType.setSelectedIndex(Math.max(0, Math.min(1, CLocalSettings.getIntVal(KEY_EXPORT_TYPE, 0, true))));
		m_Rescale.setSelectedItem(CLocalSettings.getIntVal(KEY_RESCALE, 1, true));
		m_BitDepth.setSelectedItem(CLocalSettings.getIntVal(KEY_BITDEPTH, 12, true));
		m_Platform.setSelectedIndex(Math.max(0, Math.min(PLATFORMS.length - 1, CLocalSettings.getIntVal(KEY_PLATFORM, 0, true))));
		m_Language.setSelectedItem(CLocalSettings.getStringVal(KEY_LANGUAGE, "en", true));
		int key = OPTIONS_KEY;
		for (JCheckBox cb : m_Options.values())
		{
			int v = CLocalSettings.getIntVal(key++, -1, true);
			if (v >= 0)
				cb.setSelected(v == 1);
		}
	}

	/** Stores the choices as local settings of the workstation. */
	public void updateSettings(IBaseProxy baseProxy, int deviceID) throws Exception
	{
		storeSetting(baseProxy, deviceID, KEY_FOLDER, 0, getFolder());
		storeSetting(baseProxy, deviceID, KEY_EXPORT_TYPE, getExportType(), null);
		storeSetting(baseProxy, deviceID, KEY_RESCALE, getRescaleFactor(), null);
		storeSetting(baseProxy, deviceID, KEY_BITDEPTH, getBitDepth(), null);
		storeSetting(baseProxy, deviceID, KEY_PLATFORM, getViewerPlatform(), null);
		storeSetting(baseProxy, deviceID, KEY_LANGUAGE, 0, getExportLanguage());
		int key = OPTIONS_KEY;
		for (JCheckBox cb : m_Options.values())
			storeSetting(baseProxy, deviceID, key++, cb.isSelected() ? 1 : 0, null);
	}

	/** Inserts or updates one local setting of the workstation on the server and in the client's table. */
	static void storeSetting(IBaseProxy baseProxy, int deviceID, int key, int intValue, String stringValue) throws Exception
	{
		LocalSetting old = CLocalSettings.getSetting(key);
		LocalSetting ls = new LocalSetting();
		ls.setSKey(key);
		ls.setClientWsID(deviceID);
		ls.setIntValue(intValue);
		ls.setStringValue(stringValue);
		if (old == null)
		{
			ls = baseProxy.insertLocalSetting(ls);
		}
		else
		{
			if (old.getIntValue() == intValue && (stringValue == null ? old.getStringValue() == null : stringValue.equals(old.getStringValue())))
				return;
			ls.setSettingID(old.getSettingID());
			ls = baseProxy.updateLocalSetting(old, ls);
		}
		CLocalSettings.replaceSetting(ls);
	}

	/** Preselects what a surgery case needs: the scans and segments, without a new image. */
	public void setSurgeryMode()
	{
		option("Surface scans").setSelected(true);
		option("Segmented jaws").setSelected(true);
		option("As a new image").setSelected(false);
		option("As a new image").setEnabled(false);
	}

	public void setFolder(String folder) { m_Folder.setText(folder); }
	public String getFolder() { return m_Folder.getText(); }
	public void setFileName(String name) { m_FileName.setText(name); }
	public String getFileName() { return m_FileName.getText(); }
	/** @param type 0 for one multiframe file, 1 for a file per slice */
	public void setExportType(int type) { m_ExportType.setSelectedIndex(type); }
	public int getExportType() { return m_ExportType.getSelectedIndex(); }
	public void setViewerPlatform(int platform) { m_Platform.setSelectedIndex(Math.max(0, Math.min(PLATFORMS.length - 1, platform))); }
	public int getViewerPlatform() { return m_Platform.getSelectedIndex(); }
	public void setExportLanguage(String lang) { if (lang != null) m_Language.setSelectedItem(lang); }
	public String getExportLanguage() { return (String) m_Language.getSelectedItem(); }
	public void setLauncherAutostart(boolean on) { option("Start viewer automatically").setSelected(on); }
	public boolean getLauncherAutostart() { return option("Start viewer automatically").isSelected(); }
	public int getRescaleFactor() { return (Integer) m_Rescale.getSelectedItem(); }
	public int getBitDepth() { return (Integer) m_BitDepth.getSelectedItem(); }
	/** @return the CD burning speed, -1 for the drive's default */
	public int getBurningSpeed() { return (Integer) m_BurningSpeed.getSelectedItem(); }
	public boolean getIncludeAnnotations() { return option("Annotations").isSelected(); }
	public boolean getIncludeImplantsAndNerves() { return option("Implants and nerves").isSelected(); }
	public boolean getBurnNervesAndImlants() { return option("Burn nerves and implants into the volume").isSelected(); }
	public boolean getExportCropped() { return option("Cropped volume").isSelected(); }
	public boolean getAnonymize() { return option("Anonymize").isSelected(); }
	public boolean getExportProface() { return option("Face model (PRO)").isSelected(); }
	public boolean getExportProfaceObj() { return option("Face model (OBJ)").isSelected(); }
	public boolean getExportIoScan() { return option("Surface scans").isSelected(); }
	public boolean getExportSegmentedTooth() { return option("Segmented teeth").isSelected(); }
	public boolean getExportSegmentedJaws() { return option("Segmented jaws").isSelected(); }
	public boolean getBurnOffSegmentedTooth() { return option("Burn off segmented teeth").isSelected(); }
	public boolean getExportToothNav() { return option("Tooth navigation").isSelected(); }
	public boolean getExportOriginal() { return option("Original data").isSelected(); }
	public boolean getExportCompressed() { return option("Compressed").isSelected(); }
	public boolean getExportAsNewImage() { return option("As a new image").isSelected(); }
	public boolean getExportToISOImage() { return option("To an ISO image").isSelected(); }
	public boolean getExportWithViewer() { return option("With viewer").isSelected(); }
	public boolean getExportToCD() { return option("To CD").isSelected(); }

	@Override
	protected void onOK()
	{
		if (getFileName().trim().isEmpty())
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
