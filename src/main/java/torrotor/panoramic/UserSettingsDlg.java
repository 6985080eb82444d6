/*
 * The user settings dialog of the 3D module: its general tab holds the default window, level
 * and sharpening, the colours of new measurements and nerves, and the annotation options. The
 * values are local settings of the user, read and written through the image controller, and
 * applied to the action controller when loaded.
 */
package torrotor.panoramic;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;

import torrotor.module.ImageController;
import torrotor.ui.IconSlider;

public class UserSettingsDlg extends JDialog {

	private static final long serialVersionUID = 1L;

	/** Local setting keys of the default colours and the default colour ids they set. */
	private static final int[][] COLOR_KEYS = { { 520, 3 }, { 523, 4 }, { 524, 5 }, { 525, 6 }, { 527, 7 }, { 526, 8 }, { 529, 9 }, { 528, 10 } };

	private final ActionController m_Controller;
	private final ImageController m_ImageController;
	private final JTabbedPane m_Tabs = new JTabbedPane();
	private final UserSettingsGeneral m_General;
	private final ArrayList<JToggleButton> m_SourceButtons = new ArrayList<JToggleButton>();

	/**
	 * @param implantEnabled whether implant planning is available (its settings are shown)
	 */
	public UserSettingsDlg(Frame owner, ActionController controller, ImageController imageController, boolean implantEnabled) {
		super(owner, false);
		m_Controller = controller;
		m_ImageController = imageController;
		m_General = new UserSettingsGeneral(this, owner, controller);
		m_Tabs.addTab("General", new JScrollPane(m_General.getBasePanel()));
		getContentPane().add(m_Tabs, BorderLayout.CENTER);
		setSize(320, 560);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				for (JToggleButton b : m_SourceButtons) {
					b.setSelected(false);
				}
			}
		});
	}

	/** A button that opened the dialog; it is released when the dialog is closed. */
	public void addSourceButton(JToggleButton button) {
		if (button != null && !m_SourceButtons.contains(button)) {
			m_SourceButtons.add(button);
		}
	}

	/** Shows the tab of the module; every module has the general settings. */
	public void setTabSelected(String uiKey) {
		m_Tabs.setSelectedIndex(0);
	}

	public int getLocalSettingsValue(int key, int defaultValue) {
		return m_ImageController.getLocalSettingsValue(key, defaultValue);
	}

	public void setLocalSettingValue(int key, int value) {
		m_ImageController.setLocalSettingValue(key, value);
	}

	public int getDefaultWindow() {
		return m_ImageController.getDefaultWindow();
	}

	public int getDefaultLevel() {
		return m_ImageController.getDefaultLevel();
	}

	public int getDefaultSharpen() {
		return m_ImageController.getDefaultSharpen();
	}

	public void setDefaultWindow(int window) {
		setLocalSettingValue(381, window);
	}

	public void setDefaultLevel(int level) {
		setLocalSettingValue(382, level);
	}

	public void setSharpen(int value) {
		m_ImageController.setSharpen(value);
	}

	/** A horizontal slider sending its values to the receiver. */
	public IconSlider createSlider(UserSettingsGeneral receiver, int id, ImageIcon icon, int value, int min, int max,
			DecimalFormat format, double labelScale, boolean labelFollowsSlider) {
		IconSlider slider = new IconSlider(id, null, receiver, icon, min, max, value);
		slider.setValueFormat(format);
		slider.setLabelValueScale(labelScale);
		slider.connectLabelToSlider(labelFollowsSlider);
		slider.createHorizontalPanel();
		return slider;
	}

	public JPanel createSliderPanel(UserSettingsGeneral receiver, int id, ImageIcon icon, int value, int min, int max,
			DecimalFormat format, double labelScale, boolean labelFollowsSlider) {
		return createSlider(receiver, id, icon, value, min, max, format, labelScale, labelFollowsSlider).getPanel();
	}

	/** Applies the stored annotation colours and options to the action controller and the tab. */
	public void loadLocalSettingsValues() {
		int none = Integer.MIN_VALUE;
		for (int[] kc : COLOR_KEYS) {
			int rgb = getLocalSettingsValue(kc[0], none);
			if (rgb != none) {
				m_Controller.setDefaultColor(new Color(rgb), kc[1]);
			}
		}
		int h = getLocalSettingsValue(522, none), v = getLocalSettingsValue(521, none);
		if (h != none) {
			m_Controller.setDefaultHorizontalLengthColor(new Color(h));
		}
		if (v != none) {
			m_Controller.setDefaultVerticalLengthColor(new Color(v));
		}
		int labels = getLocalSettingsValue(515, 0);
		m_Controller.setManualLabelPlacementMode(labels == 1);
		m_General.setSettingsValues(labels, getLocalSettingsValue(516, 0));
	}

	/** Applies the stored nerve and implant colours and the sharpening. */
	public void loadSecondaryModuleLocalSettingsValues() {
		int none = Integer.MIN_VALUE;
		int nerve = getLocalSettingsValue(511, none), implant = getLocalSettingsValue(512, none);
		if (nerve != none) {
			m_Controller.setDefaultNerveColor(new Color(nerve));
		}
		if (implant != none) {
			m_Controller.setDefaultImplantColor(new Color(implant));
		}
		m_ImageController.setSharpen(getDefaultSharpen());
	}
}
