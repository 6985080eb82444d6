/*
 * Shows a modal dialog for exporting the skull of one saved operation step as STL, with controls
 * that change the live 3D view while it is open. The down-sampling and trim check boxes write
 * their flags straight into the SurgeryContainer and recompute surfaces, the threshold slider
 * pushes its value to the main UI slider, and ticking a table row loads that step into the current
 * data. The table model is kept in a static field that both the inner model and the export read.
 * OK exports with the UI's current transparency and threshold, and both OK and Cancel turn
 * trimming back on if the user switched it off.
 */
package torrotor.surgery;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import torrotor.res.ResImg3D;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import ralradex.types.CLocalSettings;

import sellemex.types.CImage;

/**
 * Class for showing dialog which is used for exporting the skull of a selected
 * operation step in STL format.
 */
@SuppressWarnings("serial")
public class SkullSTLExportDialog extends RxDialog {
	/**
	 * UI reference. Active when UI is constructed. Used in event handling
	 * methods.
	 */
	private SurgeryUI ui_;

	/**
	 * Holds the down-sampling and trim flags and the selected operation step, and performs the
	 * export.
	 */
	private SurgeryContainer surgeryContainer_;

	private JCheckBox downSamplingCheckBox_;
	/**
	 * Read again in onOK and onCancel to decide whether trimming must be switched back on before
	 * closing.
	 */
	private JCheckBox applyTrimCheckBox_;

	/**
	 * Range is 1 to 4095; the starting value of 4095 is always overwritten in createRendCntlPanel.
	 */
	private JSlider m_RendThresholdSlider = new JSlider(JSlider.HORIZONTAL,
			1, 4095, 4095);
	private ChangeListener m_RendThresholdSliderChangeListener;

	/**
	 * The starting text is replaced with the real threshold in createRendCntlPanel before the
	 * dialog is shown.
	 */
	private final JLabel m_RendThresholdLabel = new JLabel("400");

	private RxTextField m_FolderField;
	private JButton m_ButtonBrowseFolder;

	private RxTextField m_NameField;

	private JLabel labelF_;
	private JLabel labelN_;

	/**
	 * Snapshots of the UI state taken in the constructor before createGUI, because the panel
	 * builders read them.
	 */
	private int initThreshold_ = -1;
	private boolean initDownSamplingOn_ = false;

	/**
	 * Every call to createListOfSavedPositions replaces this field; TableModel.setValueAt fires
	 * its change event through it and exportModelsAsSTL reads the ticked row from it, so it must
	 * refer to the model on screen.
	 */
	static TableModel tableModel_;

	public SkullSTLExportDialog(Frame owner, String title, boolean modal,
			SurgeryUI ui, SurgeryContainer surgeryContainer) {
		super(owner, title, true, true);

		ui_ = ui;
		surgeryContainer_ = surgeryContainer;
		// Must be read before createGUI, since createRendCntlPanel and
		// createSurfaceQualityControlPanel use these values.
		initThreshold_ = ui_.getRendThreshold();
		initDownSamplingOn_ = surgeryContainer_.getDownSampling();

		createGUI();
	}

	/**
	 * Stacks the quality, threshold, position table and folder rows vertically with fixed gaps;
	 * the OK/Cancel panel is added before pack so its size counts in the dialog size.
	 */
	private void createGUI() {
		Container contentPane = getContentPane();
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		JPanel qualityPanel = createSurfaceQualityControlPanel();
		JPanel sliderPanel = createRendCntlPanel();
		JScrollPane savedPositionListPanel = createListOfSavedPositions();
		JPanel selectFolderPanel = createSelectFolderPanel();

		JLabel help = new JLabel(ResImg3D.L_SELECT_POSITION_TO_EXPORT);
		help.setAlignmentX(Component.LEFT_ALIGNMENT);

		panel.add(qualityPanel);
		panel.add(PanelFactory.createFillerY(15));
		panel.add(sliderPanel);
		panel.add(PanelFactory.createFillerY(15));
		panel.add(help);
		panel.add(PanelFactory.createFillerY(5));
		panel.add(savedPositionListPanel);
		panel.add(PanelFactory.createFillerY(15));
		panel.add(selectFolderPanel);
		panel.add(PanelFactory.createFillerY());

		panel.revalidate();
		contentPane.add(panel);

		// Applied after all children are added so the docked look reaches every nested component.
		PanelFactory.setDockedLookAndFeelToChildren(panel);

		addOkCancelPanel();

		// setLocationRelativeTo(null) centres the packed dialog on the screen.
		pack();
		setLocationRelativeTo(null);
	}

	private JPanel createSurfaceQualityControlPanel() {
		Font f = RomexisLookAndFeel.getMediumFont();
		downSamplingCheckBox_ = new JCheckBox("  Down sample segment surface");
		downSamplingCheckBox_.setFont(f);
		// setSelected does not fire ActionListeners, so neither this call nor the one after the
		// listener is added triggers a surface recompute.
		downSamplingCheckBox_.setSelected(surgeryContainer_.getDownSampling());
		downSamplingCheckBox_.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// Writes the new flag into the container, then recomputes the segment surfaces
				// synchronously, with the wait cursor shown on this dialog only.
				JCheckBox cb = (JCheckBox) ae.getSource();
				surgeryContainer_.setDownSampling(cb.isSelected());
				SkullSTLExportDialog.this.setCursor(Cursor
						.getPredefinedCursor(Cursor.WAIT_CURSOR));
				ui_.updateSegmentSurfacePresentations(true, true);
				SkullSTLExportDialog.this.setCursor(Cursor
						.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		});
		downSamplingCheckBox_.setSelected(initDownSamplingOn_);

		applyTrimCheckBox_ = new JCheckBox("  Apply trim to dental area");
		applyTrimCheckBox_.setFont(f);
		// The trim box is first synced to getDrawSegmentSurfacesOnSlices, but it is then forced
		// ticked below without calling setApplyTrim, so the container flag is not changed at this
		// point.
		applyTrimCheckBox_.setSelected(surgeryContainer_
				.getDrawSegmentSurfacesOnSlices());
		applyTrimCheckBox_.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				JCheckBox cb = (JCheckBox) ae.getSource();
				surgeryContainer_.setApplyTrim(cb.isSelected());
				SkullSTLExportDialog.this.setCursor(Cursor
						.getPredefinedCursor(Cursor.WAIT_CURSOR));
				ui_.updateSegmentSurfacePresentations(true, true);
				SkullSTLExportDialog.this.setCursor(Cursor
						.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		});
		applyTrimCheckBox_.setSelected(true);

		JPanel downSamplingPanel = createChechBoxPanel(downSamplingCheckBox_);
		JPanel applyTrimPanel = createChechBoxPanel(applyTrimCheckBox_);

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		panel.setAlignmentY(JPanel.TOP_ALIGNMENT);
		panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		panel.setOpaque(false);
		panel.add(downSamplingPanel);
		panel.add(applyTrimPanel);
		return panel;
	}

	/**
	 * Styles a check box for the dark theme and wraps it in its own panel, with a 16-pixel strut
	 * added before it.
	 */
	protected JPanel createChechBoxPanel(JCheckBox cb) {
		cb.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		cb.setFont(RomexisLookAndFeel.getMediumFont());
		cb.setForeground(Color.WHITE);
		cb.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
		cb.setEnabled(true);

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		panel.setAlignmentY(JPanel.TOP_ALIGNMENT);
		panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		panel.add(Box.createHorizontalStrut(16));
		panel.add(cb);
		return panel;
	}

	/**
	 * Builds the threshold slider row. The value set here comes before the listener is attached,
	 * so it is not pushed to the UI.
	 */
	protected JPanel createRendCntlPanel() {
		JPanel threshold_panel = PanelFactory.createSliderPanel(
				"d_threshold_up.png", m_RendThresholdSlider,
				m_RendThresholdLabel);
		m_RendThresholdSlider.setOpaque(false);
		m_RendThresholdSlider.setValue(initThreshold_);
		m_RendThresholdLabel.setText(Integer.toString(initThreshold_));

		// The label gets a fixed size of 50 by 30 and the slider 300 by 30, so the row does not
		// resize as the digits change.
		Dimension d = new Dimension(m_RendThresholdLabel.getMinimumSize());
		d.height = 30;
		d.width = 50;
		m_RendThresholdLabel.setPreferredSize(d);
		m_RendThresholdLabel.setMaximumSize(d);

		d.width = 300;
		m_RendThresholdSlider.setPreferredSize(d);
		m_RendThresholdSlider.setMaximumSize(d);

		m_RendThresholdSlider.setToolTipText(ResImg3D.TIP_SET_3D_REND_CUTOFF);

		m_RendThresholdLabel.setFont(RomexisLookAndFeel.getMediumFont());
		m_RendThresholdLabel.setForeground(LAFConstants.GREY0);

		m_RendThresholdSliderChangeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int thress = m_RendThresholdSlider.getValue();
				// The label follows the slider on every drag step, while the expensive update
				// below runs only once on release.
				m_RendThresholdLabel.setText(Integer.toString(thress));

				// Apply the threshold only once the user has released the slider
				if (!m_RendThresholdSlider.getValueIsAdjusting()) {
					SkullSTLExportDialog.this.setCursor(Cursor
							.getPredefinedCursor(Cursor.WAIT_CURSOR));
					// The main UI slider does the re-rendering; this dialog only forwards the
					// value.
					ui_.setThresholdSliderValue(thress);
					SkullSTLExportDialog.this.setCursor(Cursor
							.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			}
		};
		m_RendThresholdSlider
				.addChangeListener(m_RendThresholdSliderChangeListener);

		JSlider slider = ui_.getRendThresholdSlider();
		// This runs after the listener is attached, so if the UI slider differs from
		// initThreshold_ the change event fires and sends the value back to the UI. If they are
		// equal, the model fires no event.
		m_RendThresholdSlider.setValue(slider.getValue());
		m_RendThresholdLabel.setText(Integer.toString(slider.getValue()));

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		panel.setAlignmentY(JPanel.TOP_ALIGNMENT);
		panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		panel.setOpaque(false);
		panel.add(threshold_panel);
		return panel;
	}

	/**
	 * Builds the folder row, prefilled from a stored local setting when that value is not empty.
	 */
	private JPanel createSelectFolderPanel() {
		String folder = CLocalSettings.getStringVal(140, "", true);
		m_FolderField = new RxTextField(35);
		m_FolderField.setMaxLength(256);
		if (folder.length() > 0) {
			m_FolderField.setText(folder);
		}
		AbstractAction action = new AbstractAction("...") {
			public void actionPerformed(ActionEvent e) {
				File currentDirectory = null;

				String folder = m_FolderField.getText();
				// One trailing separator is stripped so the chooser opens on the directory itself,
				// for example "/data/exports/" becomes "/data/exports".
				if (folder.endsWith(File.separator)) {
					folder = folder.substring(0, folder.length() - 1);
				}

				if (folder != null && folder.length() > 0) {
					currentDirectory = new File(folder);
				}

				// Single selection of directories only.
				final boolean bMultiSelectionEnabled = false;
				final boolean bIsLoadDialog = true;
				final boolean bShowImagePreview = false;
				final boolean bOnlyDirectories = true;
				final boolean bAcceptAllFileFilter = true;

				File[] files = UITools.openFileChooser(
						SkullSTLExportDialog.this,
						null, // FileFilter filter,
						currentDirectory, // File directory,
						ResImg.T_CHOOSE_EXPORT_FOLDER, // String title,
						null, // String btnString,
						bMultiSelectionEnabled,
						bIsLoadDialog,
						bShowImagePreview,
						bOnlyDirectories, // final boolean onlyDirectories,
						bAcceptAllFileFilter);
				// A cancelled chooser (null or empty result) leaves the field unchanged.
				if (files == null || files.length == 0) {
					return;
				}

				folder = files[0].getAbsolutePath();

				// The chosen path always ends with a separator afterwards, for example "/data/out"
				// becomes "/data/out/".
				if (!folder.endsWith(File.separator)) {
					folder += File.separator;
				}

				m_FolderField.setText(folder);
			}
		};

		m_ButtonBrowseFolder = new JButton(action);
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		labelF_ = new JLabel("" + ResImg3D.L_FOLDER + ": ");
		labelF_.setHorizontalAlignment(SwingConstants.RIGHT);
		panel.add(labelF_);
		panel.add(m_FolderField);
		panel.add(PanelFactory.createFillerX());
		panel.add(m_ButtonBrowseFolder);

		return panel;
	}

	/**
	 * Builds a file-name row limited to 50 characters.
	 */
	private JPanel createFileNamePanel() {
		m_NameField = new RxTextField(20);
		m_NameField.setMaxLength(50);

		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		labelN_ = new JLabel("" + ResImg3D.L_FILENAME + ": ");
		labelN_.setHorizontalAlignment(SwingConstants.RIGHT);
		panel.add(labelN_);
		panel.add(m_NameField);

		return panel;
	}

	/**
	 * Builds the table of saved operation steps: a tick column followed by a name column.
	 */
	private JScrollPane createListOfSavedPositions() {
		tableModel_ = new TableModel();
		populateTableModelWithElements(tableModel_);

		JTable table = new JTable(tableModel_);
		table.setBorder(BorderFactory.createLineBorder(LAFConstants.WHITE69));
		// Applies to non-Boolean cells, i.e. the name column, and gives it the same dark
		// backgrounds as the tick column.
		table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table,
					Object value, boolean isSelected, boolean hasFocus,
					int row, int column) {
				Component c = super.getTableCellRendererComponent(table, value,
						isSelected, hasFocus, row, column);
				Color backgroundColor = isSelected ? Color.DARK_GRAY
						: Color.DARK_GRAY.darker().darker();
				c.setBackground(backgroundColor);
				c.setForeground(Color.WHITE);
				return c;
			}
		});
		// Used for column 0 because getColumnClass reports Boolean there.
		table.setDefaultRenderer(Boolean.class, new BooleanRenderer());
		TableColumn column = table.getColumnModel().getColumn(0);
		column.setPreferredWidth(50);
		column.setMaxWidth(100);

		JScrollPane scroll = new JScrollPane(table);
		scroll.setAlignmentX(Component.LEFT_ALIGNMENT);
		// Minimum, preferred and maximum heights are all 150, so the vertical BoxLayout cannot
		// stretch the table; only the width varies, between 400 and 600.
		scroll.setSize(new Dimension(400, 150));
		scroll.setMinimumSize(new Dimension(400, 150));
		scroll.setPreferredSize(new Dimension(400, 150));
		scroll.setMaximumSize(new Dimension(600, 150));

		return scroll;
	}

	/**
	 * Exports the first ticked step under its attribute 1804 when present, otherwise under the
	 * localized default name, to the folder text as typed. It returns false after showing a
	 * message if no row is ticked, which keeps the dialog open.
	 */
	private boolean exportModelsAsSTL() {
		CImage cim = tableModel_.getSelectedCImage();
		if (cim != null) {
			String itemName = cim.getAttrib(1804) != null ? cim
					.getStringAttrib(1804)
					: ResImg3D.L_OPERATION_STEP;
			surgeryContainer_.exportSurgeryPlanForProModel(this,
					m_FolderField.getText(), itemName,
					ui_.getVolumeTransparency(), ui_.getRendThreshold());
		} else {
			String message = ResImg3D.MSG_SURGERY_SELECT_OPERATION_STEP;
			JOptionPane.showMessageDialog(this, message, ResImg3D.MSG_WARNING,
					JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		return true;
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}

	@Override
	protected void onOK() {
		boolean exported = exportModelsAsSTL();
		if (!exported) {
			return;
		}
		if (!applyTrimCheckBox_.isSelected()) {
			surgeryContainer_.setApplyTrim(true);
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			ui_.updateSegmentSurfacePresentations(true, true);
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
		dispose();
	}

	@Override
	public void onCancel() {
		// The trim box changed the container flag live, so if the user left it off, the flag is
		// set back to true and surfaces are recomputed before the dialog closes.
		if (!applyTrimCheckBox_.isSelected()) {
			surgeryContainer_.setApplyTrim(true);
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			ui_.updateSegmentSurfacePresentations(true, true);
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
		super.onCancel();
	}

	/**
	 * Adds one row per saved position in HashMap iteration order, not key order; the fallback name
	 * here is a fixed English string rather than the localized one used by the export.
	 */
	private void populateTableModelWithElements(TableModel model) {
		HashMap<Integer, CImage> operationSteps = ui_
				.getSurgeryObjectBrowsers().getOperationStepObjectBrowser()
				.getSavedPositionsList();
		for (Integer key : operationSteps.keySet()) {
			CImage cim = operationSteps.get(key);
			String itemName = cim.getAttrib(1804) != null ? cim
					.getStringAttrib(1804) : "Operation step";
			model.addData(itemName, cim);
		}
	}

	/**
	 * A single check-box instance is reused to paint every Boolean cell. A null value paints as
	 * unticked.
	 */
	public static class BooleanRenderer extends JCheckBox implements
			TableCellRenderer {
		private static final Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

		public BooleanRenderer() {
			setHorizontalAlignment(JLabel.CENTER);
			setBorderPainted(false);
			setOpaque(true);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			setSelected((value != null && ((Boolean) value).booleanValue()));
			Color backgroundColor = isSelected ? Color.DARK_GRAY
					: Color.DARK_GRAY.darker().darker();
			setBackground(backgroundColor);
			setForeground(Color.BLACK);

			return this;
		}
	}

	/**
	 * Each row is {ticked Boolean, name, CImage}. getColumnCount returns 2, so the CImage in index
	 * 2 is never displayed.
	 */
	class TableModel extends AbstractTableModel {
		private String[] columnNames = {
				ResImg3D.L_PLAN_ELEMENTS_EXPORT_COLUMN_TITLE_1,
				ResImg3D.L_PLAN_ELEMENTS_EXPORT_COLUMN_TITLE_2 };
		/**
		 * Starts with no rows; addData grows the array as rows arrive.
		 */
		Object[][] data = new Object[0][3];

		/**
		 * Copies all rows into an array one row longer on each call, so each add costs O(n). New
		 * rows always start unticked.
		 */
		public void addData(String elementName, CImage cim) {
			if (data.length == 0) {
				data = new Object[1][3];
				data[0][0] = new Boolean(false);
				data[0][1] = elementName;
				data[0][2] = cim;
			} else {
				Object oldData[][] = data;
				data = new Object[oldData.length + 1][3];
				for (int i = 0; i < oldData.length; i++) {
					data[i][0] = oldData[i][0];
					data[i][1] = oldData[i][1];
					data[i][2] = oldData[i][2];
				}
				data[oldData.length][0] = new Boolean(false);
				data[oldData.length][1] = elementName;
				data[oldData.length][2] = cim;
			}
		}

		/**
		 * Returns the first ticked row's image, or null when none is ticked. setValueAt keeps at
		 * most one row ticked.
		 */
		public CImage getSelectedCImage() {
			for (int i = 0; i < data.length; i++) {
				if (((Boolean) data[i][0]).booleanValue()) {
					return (CImage) data[i][2];
				}
			}
			return null;
		}

		public boolean isRowSelected(int row) {
			return ((Boolean) data[row][0]).booleanValue();
		}

		@Override
		public int getColumnCount() {
			return columnNames.length;
		}

		@Override
		public int getRowCount() {
			return data.length;
		}

		@Override
		public String getColumnName(int col) {
			return columnNames[col];
		}

		@Override
		public Object getValueAt(int row, int col) {
			return data[row][col];
		}

		/**
		 * Derives the class from row 0, giving Boolean for the tick column and String for the name
		 * column, which selects the renderers.
		 */
		@Override
		public Class getColumnClass(int c) {
			return getValueAt(0, c).getClass();
		}

		/**
		 * Only the tick column can be edited.
		 */
		@Override
		public boolean isCellEditable(int row, int col) {
			if (col > 0) {
				return false;
			}
			return true;
		}

		/**
		 * Clears every tick, then stores the new value, so ticking B while A is ticked leaves only
		 * B ticked. Unticking a row leaves none ticked, but that row's step is still loaded below.
		 */
		@Override
		public void setValueAt(Object value, int row, int col) {
			// Only one row can be selected at a time
			for (int i = 0; i < data.length; i++) {
				data[i][0] = new Boolean(false);
			}
			data[row][col] = value;

			tableModel_.fireTableDataChanged();

			CImage cim = (CImage) data[row][2];

			// Called before the selection changes, so it still sees the previously selected step.
			surgeryContainer_.updateIfCurrentIsIntermedOrFinalOpStep();
			surgeryContainer_.setSelectedOpStepCImage(cim);

			ui_.loadOperationStepStateToCurrentData(cim);
		}
	}
}
