package telravex.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.Scanner;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.res.ui.ResUI;
import belsatec.ui.LegalNoticeDialog;
import belsatec.uikit.RxDialog;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;
import ralradex.types.RomexisVersion;
import ralradex.types.RxSettings;

public class ViewerAboutDialog extends RxDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * Width and height handed to the legal notice dialog.
	 */
	public static final int SUBDIALOG_WIDTH = 620;
	public static final int SUBDIALOG_HEIGHT = 900;
	public static final Dimension SUBDIALOG_DIMENSION = new Dimension(
			SUBDIALOG_WIDTH, SUBDIALOG_HEIGHT);

	/**
	 * Application handle used for the main frame, the current patient, the legal dialog and the
	 * server path lookups.
	 */
	IRxApplication m_App;
	BufferedImage tempImage;

	public ViewerAboutDialog(IRxApplication app) {
		super(app.getMainFrame(), " ", true, false, true);
		m_App = app;

		JPanel about = new JPanel();
		about.setOpaque(false);
		about.setLayout(new BoxLayout(about, BoxLayout.Y_AXIS));

		JPanel iconPanel = new JPanel();
		iconPanel.setLayout(new BoxLayout(iconPanel, BoxLayout.X_AXIS));
		iconPanel.add(Box.createHorizontalGlue());
		// The logo is scaled to 496 pixels wide, keeping its aspect ratio; e.g. a 992 by 200 image
		// becomes 496 by 100.
		Image image = ResUI.loadIcon("romexis_logo_750.png").getImage();
		int imagew = image.getWidth(null);
		int imageh = image.getHeight(null);
		double scale = 496.0 / imagew;
		image = image.getScaledInstance((int) (imagew * scale),
				(int) (imageh * scale), Image.SCALE_SMOOTH);
		JLabel l = new JLabel(new ImageIcon(image));
		l.setOpaque(false);
		iconPanel.add(l);
		iconPanel.add(Box.createHorizontalGlue());
		iconPanel.setOpaque(false);

		about.add(Box.createVerticalStrut(48));
		about.add(iconPanel);
		about.add(Box.createVerticalStrut(16));

		JPanel copyrightPanel = new JPanel();
		copyrightPanel.setLayout(new BoxLayout(copyrightPanel,
				BoxLayout.Y_AXIS));

		JLabel c0 = new JLabel("Viewer");
		c0.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));
		c0.setForeground(Color.WHITE);
		// Alignment 0.5 centres each label horizontally within the vertical BoxLayout.
		c0.setAlignmentX(0.5f);

		JLabel c1 = new JLabel("COPYRIGHT EXAMPLECORP");
		c1.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));
		c1.setForeground(Color.WHITE);
		c1.setAlignmentX(0.5f);

		JLabel c2 = new JLabel("Examplecorp Romexis Viewer is a registered trademark of Examplecorp Company");
		c2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));
		c2.setForeground(Color.WHITE);
		c2.setAlignmentX(0.5f);

		JLabel c3 = new JLabel(
				ResUI.loadIcon("romexis_ce_label_masked_white.png"));
		c3.setOpaque(false);
		c3.setAlignmentX(0.5f);

		copyrightPanel.add(c0);
		copyrightPanel.add(c1);
		copyrightPanel.add(c2);
		copyrightPanel.setOpaque(false);

		about.add(copyrightPanel);

		final JTextArea ta = new JTextArea(7, 10);
		ta.setOpaque(false);
		ta.setEditable(false);
		about.add(Box.createVerticalStrut(32));
		final JScrollPane scr = new JScrollPane(ta);
		scr.setOpaque(false);
		scr.getViewport().setOpaque(false);
		scr.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		about.add(scr);

		ta.setForeground(Color.WHITE);
		ta.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));
		ta.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		ta.setAutoscrolls(true);

		ta.setWrapStyleWord(true);
		scr.setPreferredSize(new Dimension(500, 510));
		RomexisVersion version = new RomexisVersion();
		String text = "Romexis Viewer version: " + version.toString();
		Runtime runtime = Runtime.getRuntime();
		long maxMemory = runtime.maxMemory();
		long allocatedMemory = runtime.totalMemory();
		long freeMemory = runtime.freeMemory();
		// Free memory counts both the unused part of the current heap and the heap the JVM may
		// still grow into, in kB; e.g. max 4,194,304 kB, allocated 1,048,576 kB and free 262,144
		// kB give 262,144 + 3,145,728 = 3,407,872 kB.
		long totalFree = (freeMemory + (maxMemory - allocatedMemory)) / 1024;
		// The pattern groups digits by thousands using the default locale's separator.
		DecimalFormat kbformatter = new DecimalFormat("###,###");
		text += "\n\nMaximum Memory: "
				+ kbformatter.format(maxMemory / 1024L) + " kB";
		text += "\nAllocated Memory: "
				+ kbformatter.format(allocatedMemory / 1024L) + " kB";
		text += "\nFree Memory: " + kbformatter.format(totalFree) + " kB";

		// The instance name line appears only when this setting is non-empty.
		String name = RxSettings.getGS(16, "");
		if (name != null && name.length() > 0)
			text += "\n\nInstance Name: " + name;

		// The patient line is added only while a patient is open, with the name formatted
		// according to a numeric setting.
		if (m_App.getCurrentPatient() != null) {
			text += "\n\nCurrently Opened Patient: "
					+ m_App.getCurrentPatient().getName(
							RxSettings.getGN(51, 0));
		}

		text += "\n\nClient-workstation name: " + RxTools.getClientName();

		// The vendor build text is appended only when the JVM defines jdk.vendor.version.
		String vendor_version = System.getProperty("jdk.vendor.version");

		text += "\n\nJava Version: "
				+ System.getProperty("java.version")
				+ ((vendor_version != null) ? (" build: " + vendor_version)
						: "");
		text += "\nJava Home: " + System.getProperty("java.home");
		// If the working directory cannot be resolved, that line is simply left out.
		try {
			text += "\nCurrent Dir: " + new File(".").getCanonicalPath();
		} catch (IOException e) {
		}
		text += "\nClasspath: " + System.getProperty("java.class.path");

		ta.setText(text);
		// Deferred to the event queue so the scroll position is reset after setText and layout,
		// and the text shows from its first line.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				scr.getViewport().setViewPosition(new Point(0, 0));
			}
		});

		JPanel buttons = new JPanel();
		buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
		buttons.setOpaque(false);

		JButton copyto = new JButton(ResImg.L_COPY_TO_CLIPBOARD);
		copyto.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// Copies the full diagnostic text to the system clipboard, with the selection also
				// acting as its own clipboard owner.
				StringSelection data = new StringSelection(ta.getText());
				Clipboard clipboard = Toolkit.getDefaultToolkit()
						.getSystemClipboard();
				clipboard.setContents(data, data);
			}
		});

		JButton close = new JButton(RxText.L_CLOSE);
		close.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				onCancel();
			}
		});

		JButton legal = new JButton(RxText.L_LEGAL);
		// Each click opens a new legal notice dialog owned by this one.
		legal.addActionListener(actionEvent -> new LegalNoticeDialog(this,
				SUBDIALOG_WIDTH, SUBDIALOG_HEIGHT, m_App).show());

		buttons.add(legal);
		buttons.add(Box.createHorizontalGlue());
		buttons.add(close);

		about.add(Box.createVerticalStrut(16));
		about.add(buttons);

		buttons.setBorder(BorderFactory.createEmptyBorder(8, 0, 16, 0));
		about.setBorder(BorderFactory.createEmptyBorder(0, 16, 16, 32));
		add(about);
		// pack sizes the dialog from its children's preferred sizes, including the 500 by 510 text
		// scroller, before it is centred on the main frame.
		pack();

		setLocationRelativeTo(app.getMainFrame());
		setBackground(LAFConstants.CTA_BLUE);
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}

	/**
	 * OK and Cancel both just dispose the dialog.
	 */
	@Override
	public void onOK() {
		dispose();
	}

	@Override
	public void onCancel() {
		dispose();
	}

	/**
	 * Loads the whole log file into a plain text area line by line and shows it in a message box
	 * with a fixed 620 by 707 scroll pane; any failure, such as an unreadable log file, shows a
	 * failure message instead and logs the exception.
	 */
	public void onOpenLog() {
		try {
			JTextArea textArea = new JTextArea();
			Scanner scan = new Scanner(new File(RxTools.getLoggerFilePath()));
			while (scan.hasNextLine()) {
				textArea.append(scan.nextLine());
				textArea.append("\n");
			}
			scan.close();

			JScrollPane scrollPane = new JScrollPane(textArea);

			Dimension scroll_dimension = new Dimension(620, 707);
			scrollPane.setMaximumSize(scroll_dimension);
			scrollPane.setPreferredSize(scroll_dimension);
			scrollPane.setMinimumSize(scroll_dimension);

			JOptionPane.showMessageDialog(null, scrollPane, RxText.T_LOG,
					JOptionPane.INFORMATION_MESSAGE);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null,
					RxText.L_FAILED_ACCESS_LOG, RxText.T_LOG,
					JOptionPane.INFORMATION_MESSAGE);
			RxLogWriter.LOG.catching(e);
		}
	}

	/**
	 * Files collected by calcFolderSizes for server paths 1, 2 and 3; getFolderSize appends to
	 * these lists on every call.
	 */
	LinkedList<File> imgFiles = new LinkedList<File>();
	LinkedList<File> cacheFiles = new LinkedList<File>();
	LinkedList<File> ergoFiles = new LinkedList<File>();

	/**
	 * Free bytes on the partition of the first file found in each folder, then the summed byte
	 * length of each folder's files; a free size keeps its previous value when its folder yields
	 * no files.
	 */
	long imageFolderFreeSize;
	long imageCacheFreeSize;
	long ergoFolderFreeSize;
	long imageFolderSize;
	long imageCacheSize;
	long ergoFolderSize;
	String imgPath;
	String cachePath;
	String ergoPath;

	/**
	 * Handles server paths 1, 2 and 3 in that order: for each it sums the folder's files, then
	 * reads free space through the first collected file; an exception escaping these steps skips
	 * the remaining folders and is logged.
	 */
	public void calcFolderSizes() {
		try {
			imgPath = getPath(1);
			imageFolderSize = getFolderSize(imgPath, imgFiles);
			if (imgFiles != null && !imgFiles.isEmpty())
				imageFolderFreeSize = imgFiles.getFirst().getFreeSpace();

			cachePath = getPath(2);
			imageCacheSize = getFolderSize(cachePath, cacheFiles);
			if (cacheFiles != null && !cacheFiles.isEmpty())
				imageCacheFreeSize = cacheFiles.getFirst().getFreeSpace();

			ergoPath = getPath(3);
			ergoFolderSize = getFolderSize(ergoPath, ergoFiles);
			if (ergoFiles != null && !ergoFiles.isEmpty())
				ergoFolderFreeSize = ergoFiles.getFirst().getFreeSpace();
		} catch (Exception e) {
			RxLogWriter.LOG.error("TabFolders: initControls: ", e);
		}
	}

	/**
	 * Returns null when the proxy call fails, after logging the requested id.
	 */
	private String getPath(int pathId) {
		String path = null;
		try {
			path = m_App.getBaseProxy().getServerPath(pathId);
		} catch (Exception e) {
			RxLogWriter.LOG.error("TabFolders: getPath: Id = " + pathId, e);
		}
		return path;
	}

	/**
	 * Sums the byte lengths of every file returned by FileTools.findFilesFromFolder and appends
	 * those files to the given list; a missing folder gives 0 and adds nothing, and a null path
	 * makes new File throw, which is logged and also gives 0.
	 */
	private long getFolderSize(String path, LinkedList<File> files) {
		long size = 0;
		try {
			File folder = new File(path);
			if (folder.exists()) {
				LinkedList<File> allFiles = FileTools.findFilesFromFolder(folder,
						true);
				for (File file : allFiles) {
					size += file.length();
				}
				files.addAll(allFiles);
			}
		} catch (Exception e) {
			RxLogWriter.LOG.error("TabFolders: getFolderSize: path = " + path, e);
		}
		return size;
	}
}
