/*
 * Static helpers of the Swing user interface: platform and screen queries, look and feel
 * switching, file choosers, combo box and radio button lookups by code, text shortening, icon
 * negatives and the small wrappers the modules use to build their tool panels.
 */
package belsatec.uikit;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.stage.DirectoryChooser;

import belsatec.res.admin.ResAdmin;
import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;

public class UITools {

	/** Background of the dark tool panels of the 3D views. */
	public static final Color DEFAULT_BACKGROUND_COLOR = LAFConstants.PANEL_BACKGROUND_DARK;
	/** Number of tool buttons in one row of a tool panel. */
	public static final int DEFAULT_BUTTONS_PER_ROW = 4;
	public static final Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	public static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	/** Longest text an annotation may hold. */
	private static final int MAX_ANNOTATION_TEXT_LENGTH = 255;

	/** Whether a file chooser should be the JavaFX one. */
	public enum PREFER_FX {
		YES, NO
	}

	private static boolean m_SmallXMode = false;
	private static boolean m_SmallYMode = false;

	private UITools() {
	}

	// ---- platform and modes ----

	public static boolean isMac() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
	}

	/** True when the program runs as the standalone viewer. */
	public static boolean isStandalone() {
		return RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);
	}

	/** True when the program runs as the standalone SmileDesign edition. */
	public static boolean isSmileDesignStandalone() {
		return RxProperties.getBoolProperty("SmileDesignStandalone");
	}

	/** True when fading and rounded window effects are turned off. */
	public static boolean isNoFades() {
		return RxProperties.getBoolProperty(RxProperties.KEY_B_NO_FADES);
	}

	public static boolean isInSmallXMode() {
		return m_SmallXMode;
	}

	public static void setSmallXMode(boolean b) {
		m_SmallXMode = b;
	}

	public static boolean isInSmallYMode() {
		return m_SmallYMode;
	}

	public static void setSmallYMode(boolean b) {
		m_SmallYMode = b;
	}

	/** True while any modal dialog of this program is on screen. */
	public static boolean isModalDialogShowing() {
		for (Window w : Window.getWindows()) {
			if (w instanceof Dialog && w.isShowing() && ((Dialog) w).isModal())
				return true;
		}
		return false;
	}

	/** Brings the program's windows to the front on a Mac; does nothing elsewhere. */
	public static void requestForegroundOnMac(boolean allWindows) {
		if (!isMac() || !Desktop.isDesktopSupported())
			return;
		try {
			Desktop.getDesktop().requestForeground(allWindows);
		} catch (Exception e) {
			RxLogWriter.LOG.debug("UITools:requestForegroundOnMac:" + e.getMessage());
		}
	}

	/** Opens the address in the system's web browser. */
	public static void openUrl(String url) {
		try {
			Desktop.getDesktop().browse(new URI(url));
		} catch (Exception e) {
			RxLogWriter.LOG.error("UITools:openUrl:" + url, e);
		}
	}

	public static void setRomexisLookAndFeel() {
		try {
			UIManager.setLookAndFeel(new RomexisLookAndFeel());
		} catch (Exception e) {
			RxLogWriter.LOG.error("UITools:setRomexisLookAndFeel", e);
		}
	}

	public static void setSystemLookAndFeel() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			RxLogWriter.LOG.error("UITools:setSystemLookAndFeel", e);
		}
	}

	/** Gives the frame the given icons, or the application icon when icons is null. */
	public static void setApplicationIcons(JFrame frame, List<? extends Image> icons) {
		if (icons == null) {
			ImageIcon icon = ResAdmin.loadIcon(ResAdmin.ICON_ICON);
			icons = icon != null ? Arrays.asList(icon.getImage()) : null;
		}
		if (icons != null)
			frame.setIconImages(icons);
	}

	// ---- screens ----

	/** The screen with the given number, or the default screen when there is no such one. */
	public static GraphicsDevice getCurrentGraphicsDevice(int monitor) {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] devices = ge.getScreenDevices();
		if (monitor >= 0 && monitor < devices.length)
			return devices[monitor];
		return ge.getDefaultScreenDevice();
	}

	/** The best Java 3D configuration on the screen that shows the component. */
	public static GraphicsConfiguration getGraphicsConfigurationsForComponent(Component c) {
		GraphicsConfiguration gc = c != null ? c.getGraphicsConfiguration() : null;
		GraphicsDevice device = gc != null ? gc.getDevice()
				: getCurrentGraphicsDevice(RxProperties.getIntProperty(RxProperties.KEY_N_MONITOR));
		return new GraphicsConfigTemplate3D().getBestConfiguration(device.getConfigurations());
	}

	/** Size of the screen that shows the frame. */
	public static Dimension getScreenSize(JFrame frame) {
		GraphicsConfiguration gc = frame != null ? frame.getGraphicsConfiguration() : null;
		if (gc == null)
			return Toolkit.getDefaultToolkit().getScreenSize();
		Rectangle r = gc.getBounds();
		return new Dimension(r.width, r.height);
	}

	/** Size of the screen that shows the frame, less task bars and docks. */
	public static Dimension getUsableScreenSize(Frame frame) {
		GraphicsConfiguration gc = frame != null ? frame.getGraphicsConfiguration()
				: GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
		Rectangle r = gc.getBounds();
		Insets in = Toolkit.getDefaultToolkit().getScreenInsets(gc);
		return new Dimension(r.width - in.left - in.right, r.height - in.top - in.bottom);
	}

	/** Places the window over the middle of the component. */
	public static void centerOnComponent(Component parent, Window window) {
		window.setLocationRelativeTo(parent);
	}

	// ---- codes, selections and texts ----

	/** Selects the item whose code, at the same index in codes, equals code. */
	public static void setComboBoxSelection(JComboBox<?> combo, String[] codes, String code) {
		int index = Arrays.asList(codes).indexOf(code);
		if (index >= 0 && index < combo.getItemCount())
			combo.setSelectedIndex(index);
	}

	/** Selects the item whose code, at the same index in codes, equals code. */
	public static void setComboBoxSelection(ComboBox<String> combo, String[] codes, String code) {
		int index = Arrays.asList(codes).indexOf(code);
		if (index >= 0 && index < combo.getItems().size())
			combo.getSelectionModel().select(index);
	}

	/** Code of the selected item, or null when nothing is selected. */
	public static String getSelectedComboBoxCode(JComboBox<?> combo, String[] codes) {
		int index = combo.getSelectedIndex();
		return index >= 0 && index < codes.length ? codes[index] : null;
	}

	/** Text shown for the code, or the code itself when it is not listed. */
	public static String getTextForCode(String code, String[] codes, String[] texts) {
		int index = Arrays.asList(codes).indexOf(code);
		return index >= 0 && index < texts.length ? texts[index] : code;
	}

	/** Index of the selected button, or -1 when none is selected. */
	public static int getSelectedRadioButton(JRadioButton[] buttons) {
		for (int i = 0; i < buttons.length; i++) {
			if (buttons[i] != null && buttons[i].isSelected())
				return i;
		}
		return -1;
	}

	/** Cuts an annotation text to the length the annotations can store. */
	public static String limitLengthOfAnnotationText(String text) {
		if (text == null || text.length() <= MAX_ANNOTATION_TEXT_LENGTH)
			return text;
		return text.substring(0, MAX_ANNOTATION_TEXT_LENGTH);
	}

	/**
	 * Shortens the text so that, with the suffix appended, it is at most maxPixels wide in the
	 * font; a text that fits is returned unchanged.
	 */
	public static String shortenStringToPixels(String text, String suffix, Font font, int maxPixels) {
		FontMetrics fm = new Canvas().getFontMetrics(font);
		if (text == null || fm.stringWidth(text) <= maxPixels)
			return text;
		int end = text.length();
		while (end > 0 && fm.stringWidth(text.substring(0, end) + suffix) > maxPixels)
			end--;
		return text.substring(0, end) + suffix;
	}

	// ---- images and components ----

	/** The icon with its colours inverted, transparency kept. */
	public static ImageIcon getNegative(ImageIcon icon) {
		if (icon == null)
			return null;
		int w = icon.getIconWidth(), h = icon.getIconHeight();
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		bi.getGraphics().drawImage(icon.getImage(), 0, 0, null);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int p = bi.getRGB(x, y);
				bi.setRGB(x, y, (p & 0xff000000) | (~p & 0x00ffffff));
			}
		}
		return new ImageIcon(bi);
	}

	/**
	 * Puts the component into a panel with a small strut on each side, so that it keeps its
	 * distance from the edges of a tool column.
	 */
	public static JPanel wrapInStrutPanel(Component c) {
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		p.setOpaque(false);
		p.add(Box.createHorizontalStrut(4));
		p.add(c);
		p.add(Box.createHorizontalStrut(4));
		if (c instanceof JComponent)
			p.setAlignmentX(((JComponent) c).getAlignmentX());
		return p;
	}

	/** Lays the buttons into the panel, perRow buttons in each row. */
	public static void addButtonsToPanel(JPanel panel, List<? extends AbstractButton> buttons, int perRow) {
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		JPanel row = null;
		for (int i = 0; i < buttons.size(); i++) {
			if (i % Math.max(1, perRow) == 0) {
				row = new JPanel();
				row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
				row.setOpaque(false);
				row.setAlignmentX(Component.LEFT_ALIGNMENT);
				panel.add(row);
			}
			row.add(buttons.get(i));
		}
	}

	/**
	 * Creates a plain icon button. The icons fix its size; the rollover icon shows under the
	 * mouse and the selected icon while pressed.
	 */
	public static JButton createButton(Action action, ImageIcon icon, ImageIcon rolloverIcon, ImageIcon selectedIcon,
			String toolTip, String textForTracking, boolean enabled) {
		JButton button = action != null ? new JButton(action) : new JButton();
		button.setToolTipText(toolTip);
		button.setIcon(icon);
		if (rolloverIcon != null)
			button.setRolloverIcon(rolloverIcon);
		if (selectedIcon != null) {
			button.setSelectedIcon(selectedIcon);
			button.setPressedIcon(selectedIcon);
		}
		button.putClientProperty("CYREREX_PLAIN_BUTTON", true);
		button.putClientProperty("trackName", textForTracking != null ? textForTracking : toolTip);
		button.setBorderPainted(false);
		button.setContentAreaFilled(false);
		button.setFocusPainted(false);
		button.setEnabled(enabled);
		if (icon != null) {
			Dimension d = new Dimension(icon.getIconWidth(), icon.getIconHeight());
			button.setMinimumSize(d);
			button.setPreferredSize(d);
			button.setMaximumSize(d);
		}
		return button;
	}

	/** As above, enabled, with a fixed button size instead of the icon's. */
	public static JButton createButton(Action action, ImageIcon icon, ImageIcon rolloverIcon, ImageIcon selectedIcon,
			String toolTip, String textForTracking, Dimension size) {
		JButton button = createButton(action, icon, rolloverIcon, selectedIcon, toolTip, textForTracking, true);
		button.setMinimumSize(size);
		button.setPreferredSize(size);
		button.setMaximumSize(size);
		return button;
	}

	/** Creates an icon button as createButton does and appends it to the panel. */
	public static JButton addButton(AbstractAction action, ImageIcon icon, ImageIcon rolloverIcon,
			String textForTracking, boolean enabled, JPanel panel) {
		JButton button = createButton(action, icon, rolloverIcon, null, null, textForTracking, enabled);
		panel.add(button);
		return button;
	}

	// ---- file choosers ----

	public static File[] openFileChooser(Component parent, FileFilter filter, File directory, String title,
			String approveText, boolean multiSelection, boolean isLoadDialog, boolean showImagePreview,
			boolean onlyDirectories, boolean acceptAllFileFilter) {
		return openFileChooser(parent, filter, directory, title, approveText, multiSelection, isLoadDialog,
				showImagePreview, onlyDirectories, acceptAllFileFilter, false, -1, null);
	}

	/**
	 * As above; confirmOverwrite asks before a save dialog returns an existing file,
	 * selectedFilterIndex (when not negative) picks the filter shown first, and selectedFileName
	 * is the name offered in a save dialog.
	 */
	public static File[] openFileChooser(Component parent, FileFilter filter, File directory, String title,
			String approveText, boolean multiSelection, boolean isLoadDialog, boolean showImagePreview,
			boolean onlyDirectories, boolean acceptAllFileFilter, boolean confirmOverwrite, int selectedFilterIndex,
			String selectedFileName) {
		return openFileChooser(parent, filter, directory, title, approveText, multiSelection, isLoadDialog,
				showImagePreview, onlyDirectories, acceptAllFileFilter, confirmOverwrite, selectedFilterIndex,
				selectedFileName, false, PREFER_FX.NO);
	}

	/**
	 * As above; filesAndDirectories lets both be chosen, and PREFER_FX.YES shows the JavaFX
	 * chooser of the platform when JavaFX is running. Gives null when the user cancels.
	 */
	public static File[] openFileChooser(Component parent, FileFilter filter, File directory, String title,
			String approveText, boolean multiSelection, boolean isLoadDialog, boolean showImagePreview,
			boolean onlyDirectories, boolean acceptAllFileFilter, boolean confirmOverwrite, int selectedFilterIndex,
			String selectedFileName, boolean filesAndDirectories, PREFER_FX preferFx) {
		if (preferFx == PREFER_FX.YES) {
			File[] files = openFxChooser(filter, directory, title, multiSelection, isLoadDialog, onlyDirectories,
					selectedFileName);
			if (files != FX_UNAVAILABLE)
				return files;
		}
		JFileChooser chooser = new JFileChooser(directory);
		if (title != null)
			chooser.setDialogTitle(title);
		chooser.setMultiSelectionEnabled(multiSelection);
		chooser.setFileSelectionMode(onlyDirectories ? JFileChooser.DIRECTORIES_ONLY
				: filesAndDirectories ? JFileChooser.FILES_AND_DIRECTORIES : JFileChooser.FILES_ONLY);
		chooser.setAcceptAllFileFilterUsed(acceptAllFileFilter);
		if (filter != null) {
			chooser.addChoosableFileFilter(filter);
			chooser.setFileFilter(filter);
		}
		FileFilter[] filters = chooser.getChoosableFileFilters();
		if (selectedFilterIndex >= 0 && selectedFilterIndex < filters.length)
			chooser.setFileFilter(filters[selectedFilterIndex]);
		if (selectedFileName != null)
			chooser.setSelectedFile(new File(directory, selectedFileName));
		if (showImagePreview)
			chooser.setAccessory(new ImagePreview(chooser));
		chooser.setDialogType(isLoadDialog ? JFileChooser.OPEN_DIALOG : JFileChooser.SAVE_DIALOG);
		while (true) {
			int ret = approveText != null ? chooser.showDialog(parent, approveText)
					: isLoadDialog ? chooser.showOpenDialog(parent) : chooser.showSaveDialog(parent);
			if (ret != JFileChooser.APPROVE_OPTION)
				return null;
			File[] files = multiSelection ? chooser.getSelectedFiles() : new File[] { chooser.getSelectedFile() };
			if (!isLoadDialog && confirmOverwrite && files[0] != null && files[0].exists()
					&& javax.swing.JOptionPane.showConfirmDialog(parent, files[0].getName(), title,
							javax.swing.JOptionPane.OK_CANCEL_OPTION) != javax.swing.JOptionPane.OK_OPTION)
				continue;
			return files;
		}
	}

	private static final File[] FX_UNAVAILABLE = new File[0];

	/** Shows the JavaFX chooser and waits for it; FX_UNAVAILABLE when JavaFX is not running. */
	private static File[] openFxChooser(FileFilter filter, File directory, String title, boolean multiSelection,
			boolean isLoadDialog, boolean onlyDirectories, String selectedFileName) {
		final File[][] result = { null };
		final CountDownLatch done = new CountDownLatch(1);
		Runnable show = () -> {
			try {
				if (onlyDirectories) {
					DirectoryChooser dc = new DirectoryChooser();
					dc.setTitle(title);
					if (directory != null && directory.isDirectory())
						dc.setInitialDirectory(directory);
					File f = dc.showDialog(null);
					result[0] = f != null ? new File[] { f } : null;
				} else {
					javafx.stage.FileChooser fc = new javafx.stage.FileChooser();
					fc.setTitle(title);
					if (directory != null && directory.isDirectory())
						fc.setInitialDirectory(directory);
					if (selectedFileName != null)
						fc.setInitialFileName(selectedFileName);
					if (filter instanceof RxFileFilter)
						fc.getExtensionFilters().add(((RxFileFilter) filter).toFxExtensionFilter());
					if (isLoadDialog && multiSelection) {
						List<File> l = fc.showOpenMultipleDialog(null);
						result[0] = l != null ? l.toArray(new File[0]) : null;
					} else {
						File f = isLoadDialog ? fc.showOpenDialog(null) : fc.showSaveDialog(null);
						result[0] = f != null ? new File[] { f } : null;
					}
				}
			} finally {
				done.countDown();
			}
		};
		try {
			if (Platform.isFxApplicationThread()) {
				show.run();
			} else {
				Platform.runLater(show);
				done.await();
			}
		} catch (IllegalStateException e) {
			return FX_UNAVAILABLE;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
		return result[0];
	}

	/** Shows a small picture of the image file selected in a chooser. */
	private static class ImagePreview extends JLabel {
		private static final long serialVersionUID = 1L;

		ImagePreview(JFileChooser chooser) {
			setPreferredSize(new Dimension(160, 160));
			setHorizontalAlignment(CENTER);
			chooser.addPropertyChangeListener(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY, e -> {
				File f = (File) e.getNewValue();
				setIcon(null);
				if (f == null || !f.isFile())
					return;
				ImageIcon icon = new ImageIcon(f.getPath());
				if (icon.getIconWidth() > 0) {
					double s = Math.min(150.0 / icon.getIconWidth(), 150.0 / icon.getIconHeight());
					setIcon(new ImageIcon(icon.getImage().getScaledInstance(Math.max(1, (int) (icon.getIconWidth() * s)),
							Math.max(1, (int) (icon.getIconHeight() * s)), Image.SCALE_FAST)));
				}
			});
		}
	}
}
