/*
 * Builds a tabbed pane of license texts read from jar resources and shows it in a JOptionPane
 * information dialog. Both constructors set the static size fields, record the first licensed
 * smart feature, then call createDialog. The Relu engine tab is added only outside viewer mode and
 * only when such a feature was found. Each tab's text is filled in later on the event thread.
 */
package belsatec.ui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.tools.LegalNotices;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;

import obrera.types.FeatureCode;

/**
 * Display the legal notices of the software. This dialog has separate tabs for
 * terms from several components, such as Relu engine and third party software.
 *
 */
public class LegalNoticeDialog {

	private IRxApplication m_App;
	/**
	 * Static, so every constructor call overwrites the size used by all instances.
	 */
	public static int DIALOG_WIDTH;
	public static int DIALOG_HEIGHT;

	private static final String THIRD_PARTY_NOTICE_FILE = "META-INF/3RD_PARTY_NOTICES.txt";
	private static final String ROMEXIS_NOTICE_FILE = "META-INF/Romexis Software License.txt";
	private static final String RELU_ENGINE_NOTICE_FILE = "META-INF/RELU_ENGINE_LEGAL_NOTICES.txt";
	private JTabbedPane m_Tabs;
	private JScrollPane m_ReluTerms;
	private Component m_Parent;
        /**
         * First code in FeatureCode.smartList that the application reports as licensed, or 0 when
         * none is.
         */
        private int m_smartFeature = 0;

	/**
	 * Create legal notice dialog with given components
	 *
	 * @param parent
	 * parent component
	 * @param width
	 * preferred width of the dialog
	 * @param height
	 * preferred height of the dialog
	 */
	public LegalNoticeDialog(Component parent, int width, int height, IRxApplication app) {
		m_App = app;
		m_Parent = parent;
		DIALOG_WIDTH = width;
		DIALOG_HEIGHT = height;
                // Stops at the first licensed code. Later code only checks whether the stored
                // value is nonzero.
                for(int code:FeatureCode.smartList){
                    if(m_App.isFeatureLicensed(code)){
                        m_smartFeature = code;
                        break;
                    }
                }
		createDialog();
	}

	/**
	 * Create legal notice dialog with the default size.
	 */
	public LegalNoticeDialog(Component parent, IRxApplication app) {
		m_App = app;
		m_Parent = parent;
		DIALOG_WIDTH = 600;
		DIALOG_HEIGHT = 900;
                for(int code:FeatureCode.smartList){
                    if(m_App.isFeatureLicensed(code)){
                        m_smartFeature = code;
                        break;
                    }
                }
		createDialog();
	}

	/**
	 * Build the tabbed pane to display legal notices from other components.
	 */
	private void createDialog() {
		// Tabs are added in a fixed order: product terms, third-party notices, then the optional
		// Relu tab.
		m_Tabs = new JTabbedPane();
		m_Tabs.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_Tabs.setAlignmentY(Component.TOP_ALIGNMENT);

		JScrollPane romexisTerms = createScrollPaneFromFile(ROMEXIS_NOTICE_FILE);
		m_Tabs.add(RxText.T_ROMEXIS_LICENSE_TERMS, romexisTerms);

		JScrollPane thirdPartyTerms = createScrollPaneFromFile(THIRD_PARTY_NOTICE_FILE);
		m_Tabs.add(RxText.T_THIRD_PARTY_NOTICES, thirdPartyTerms);

                boolean showSmartIcon = (m_smartFeature != 0);
                if (!RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER) && showSmartIcon) { // Show relu terms outside the viewer when a smart feature is licensed
                    m_ReluTerms = createScrollPaneFromFile(RELU_ENGINE_NOTICE_FILE);
                    m_Tabs.add(RxText.T_RELU_ENGINE_R, m_ReluTerms);
                }

		// The tabs get a fixed size 193 pixels shorter than the dialog height, so the default 600
		// × 900 gives 600 × 707.
		Dimension tab_dimension = new Dimension(DIALOG_WIDTH, DIALOG_HEIGHT - 193);
		m_Tabs.setMaximumSize(tab_dimension);
		m_Tabs.setPreferredSize(tab_dimension);
		m_Tabs.setMinimumSize(tab_dimension);
	}

	/**
	 * Display the legal notice tabs in the modal dialog.
	 */
	public void show() {
		// The parent shows a wait cursor while the dialog is open. showMessageDialog blocks until
		// the dialog closes, and the finally block restores the default cursor even after a logged
		// failure.
		try {
			m_Parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			JOptionPane.showMessageDialog(m_Parent, m_Tabs, RxText.T_LEGAL_NOTICES, JOptionPane.INFORMATION_MESSAGE);
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		} finally {
			m_Parent.setCursor(Cursor.getDefaultCursor());
		}

	}
	
	/**
	 * Precondition: m_ReluTerms is set only when createDialog added the Relu tab.
	 */
	public void showReluTab() {
		m_Tabs.setSelectedComponent(m_ReluTerms);
		show();
	}
	

	/**
	 * Read text from text file and create text pane from it.
	 *
	 * @param filename
	 * Name of the file, which is read
	 * @return JScrollPane which contains the text from given file
	 */
	private JScrollPane createScrollPaneFromFile(String filename) {
		final JTextPane textPane = new JTextPane();
		textPane.setEditable(false);
		// The text is set later through invokeLater, so the pane starts empty. Moving the caret to
		// 0 after loading keeps the view scrolled to the top.
		SwingUtilities.invokeLater(() -> {
			textPane.setText(LegalNotices.fromLocalJarFile(filename).toString());
			textPane.setCaretPosition(0);
		});

		JScrollPane scrollPane = new JScrollPane(textPane);
		return scrollPane;
	}
}
