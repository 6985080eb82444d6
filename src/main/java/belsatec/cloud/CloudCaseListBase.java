/*
 * Common part of the cloud case lists: the table of case chains with its text filter, the
 * ordering by time, the "cases since" date that limits what the server lists, and refreshing the
 * table from the cloud services. Subclasses build the panel and handle selection.
 */
package belsatec.cloud;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableRowSorter;

import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTableCloud;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import sellemex.types.CCloudCase;
import sellemex.types.CloudMultiCaseChain;

public abstract class CloudCaseListBase {

	protected CloudServicesProxyFacade m_CloudServices;
	protected CloudCaseManager m_cloudCaseManager;
	protected ICloudManagementTabPanel m_cloudManagement;
	protected IRxApplication m_App;
	protected JPanel m_TablePanel;
	protected RxTableCloud m_CloudCaseTable;

	private TableRowSorter<TableModelCloudCase> m_Sorter;
	private final JTextField m_FilterField = new JTextField(15);
	private final JComboBox<String> m_SortCombo = new JComboBox<String>();
	private JSpinner m_SinceDate;
	private boolean m_SortAscending = false;
	private boolean m_UpdatingSinceDate = false;

	protected CloudCaseListBase(CloudServicesProxyFacade cloudServices, CloudCaseManager cloudCaseManager, IRxApplication app) {
		m_CloudServices = cloudServices;
		m_cloudCaseManager = cloudCaseManager;
		m_App = app;
	}

	/** Selects the view row later on the event thread; a negative row clears the selection. */
	public abstract void setSelectedRow(int row);

	/** Selects the view row now; a negative row clears the selection. */
	public abstract void setSelectedRowInvoked(int row);

	/** Installs the row sorter whose filter follows the filter text field. */
	protected void createTableFilter(TableModelCloudCase model) {
		m_Sorter = new TableRowSorter<TableModelCloudCase>(model);
		m_CloudCaseTable.setRowSorter(m_Sorter);
		m_FilterField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				applyFilter();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				applyFilter();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				applyFilter();
			}
		});
	}

	private void applyFilter() {
		String text = m_FilterField.getText().trim();
		m_Sorter.setRowFilter(text.isEmpty() ? null
				: RowFilter.regexFilter("(?i)" + Pattern.quote(text), TableModelCloudCase.COL_DESCRIPTION, TableModelCloudCase.COL_CASE_ID));
	}

	/** @return panel with the filter text field */
	protected JPanel createFilteringPanel() {
		JPanel p = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		p.setOpaque(false);
		p.add(new JLabel(RxText.L_SEARCH + " "));
		p.add(m_FilterField);
		return p;
	}

	/** @return panel with the time ordering and the "cases since" date */
	protected JPanel createSorterPanel() {
		JPanel p = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		p.setOpaque(false);
		m_SortCombo.addItem(ResBase.L_SORT_BY_TIME_DESCENDING);
		m_SortCombo.addItem(ResBase.L_SORT_BY_TIME_ASCENDING);
		m_SortCombo.addActionListener(e -> {
			m_SortAscending = m_SortCombo.getSelectedIndex() == 1;
			updateCasesList(true);
		});
		p.add(m_SortCombo);
		m_SinceDate = new JSpinner(new SpinnerDateModel());
		m_SinceDate.setEditor(new JSpinner.DateEditor(m_SinceDate, "yyyy-MM-dd"));
		m_SinceDate.addChangeListener(e -> onSinceDateChanged());
		p.add(m_SinceDate);
		return p;
	}

	private void onSinceDateChanged() {
		if (m_UpdatingSinceDate || m_CloudServices == null) {
			return;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime((Date) m_SinceDate.getValue());
		int date = RxTimeTools.getDateInt(cal);
		if (date != m_CloudServices.getCasesDateFrom()) {
			new Thread(() -> {
				m_CloudServices.setCasesDateFrom(date);
				m_CloudServices.updateCloudCases();
			}, "CloudCasesSince").start();
		}
	}

	/** Shows the "cases since" date of the cloud services in the date field. */
	protected void updateCaselistSinceDatePicker() {
		if (m_SinceDate == null || m_CloudServices == null) {
			return;
		}
		int date = m_CloudServices.getCasesDateFrom();
		SwingUtilities.invokeLater(() -> {
			Calendar cal = Calendar.getInstance();
			cal.clear();
			cal.set(date / 10000, (date / 100) % 100 - 1, date % 100);
			m_UpdatingSinceDate = true;
			m_SinceDate.setValue(cal.getTime());
			m_UpdatingSinceDate = false;
		});
	}

	/** @return the chain of the selected row, or null */
	public CloudMultiCaseChain getSelectedCloudCaseChain() {
		if (m_CloudCaseTable == null) {
			return null;
		}
		int row = m_CloudCaseTable.getSelectedRow();
		return row < 0 ? null : m_CloudCaseTable.getModel().getCaseObjAtRow(m_CloudCaseTable.convertRowIndexToModel(row));
	}

	/**
	 * Shows the case chains the cloud services hold now.
	 * @param keepSelection whether the selected chain stays selected
	 */
	protected void updateCasesList(boolean keepSelection) {
		if (m_CloudCaseTable == null || m_CloudServices == null) {
			return;
		}
		List<CloudMultiCaseChain> chains = m_CloudServices.getCloudMultiCaseChains();
		ArrayList<CloudMultiCaseChain> data = chains == null ? new ArrayList<CloudMultiCaseChain>() : new ArrayList<CloudMultiCaseChain>(chains);
		if (m_SortAscending) {
			Collections.reverse(data);
		}
		SwingUtilities.invokeLater(() -> {
			CloudMultiCaseChain selected = keepSelection ? getSelectedCloudCaseChain() : null;
			m_CloudCaseTable.setTableData(data);
			int modelRow = selected == null ? -1 : data.indexOf(selected);
			setSelectedRowInvoked(modelRow < 0 ? -1 : m_CloudCaseTable.convertRowIndexToView(modelRow));
		});
	}

	/** Redraws the row of the case whose status changed. */
	protected void updateInternalStatusForCase(String caseFileName, String status) {
		CCloudCase caseObj = m_CloudServices.getCloudCaseListObj(caseFileName);
		CloudMultiCaseChain chain = caseObj == null ? null : m_CloudServices.getCloudCaseChain(caseObj);
		RxLogWriter.LOG.debug("Cloud case " + caseFileName + " status " + status);
		SwingUtilities.invokeLater(() -> {
			int row = chain == null ? -1 : m_CloudCaseTable.getModel().getRowOf(chain);
			if (row >= 0) {
				m_CloudCaseTable.getModel().fireTableRowsUpdated(row, row);
			}
			else {
				m_CloudCaseTable.repaint();
			}
		});
	}
}
