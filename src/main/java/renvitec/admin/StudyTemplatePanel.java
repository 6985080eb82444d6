/*
 * Administration of the study templates: a table of all templates with their name, layout (rows
 * and columns) and number of image slots, loaded by loadTemplates. A template can be renamed or
 * deleted; both go through the imaging proxy with the user's permission token and reload the
 * table.
 */
package renvitec.admin;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;

import renvitec.res.ImagingLabels;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import sellemex.iserver.IImagingProxy;
import sellemex.melmetra.Template;
import sellemex.types.CTemplate;

import solmetra.tools.PermissionTokenTool;

/**
 * The constructor loads nothing; the owner must call loadTemplates before the table shows any
 * template.
 */
public class StudyTemplatePanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private final Frame m_Parent;
	private final IImagingProxy m_ImagingProxy;
	/**
	 * Same order as the table rows, so getSelected can index it with the selected row.
	 */
	private final ArrayList<CTemplate> m_Templates = new ArrayList<CTemplate>();
	/**
	 * Cells are read-only; a rename goes through onRename and the server.
	 */
	private final DefaultTableModel m_Model = new DefaultTableModel(
			new Object[] { ResImg.L_TEMPLATES, ImagingLabels.L_Layout, ImagingLabels.L_ImageSlots }, 0) {
		private static final long serialVersionUID = 1L;
		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};
	private final JTable m_Table = new JTable(m_Model);

	public StudyTemplatePanel(Frame parent, IRxApplication app, IImagingProxy imagingProxy) {
		super(new BorderLayout());
		m_Parent = parent;
		m_ImagingProxy = imagingProxy;
		m_Table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JButton rename = new JButton(ImagingLabels.L_Rename);
		rename.addActionListener(e -> onRename());
		JButton delete = new JButton(ImagingLabels.L_Delete);
		delete.addActionListener(e -> onDelete());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.add(rename);
		buttons.add(delete);
		add(new JScrollPane(m_Table), BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
	}

	/** Reads all templates (without their images) and lists them. */
	public void loadTemplates() {
		// Both lists are emptied first, so a failed read leaves an empty table instead of stale
		// rows.
		m_Templates.clear();
		m_Model.setRowCount(0);
		try {
			ArrayList<CTemplate> templates = m_ImagingProxy.selectCTemplates();
			if (templates != null) {
				m_Templates.addAll(templates);
			}
		} catch (Exception e) {
			RxLogWriter.LOG.error("StudyTemplatePanel: loading templates", e);
			JOptionPane.showMessageDialog(m_Parent, e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
		}
		for (CTemplate ct : m_Templates) {
			Template t = ct.getTemplate();
			// The slot count is the number of template images, or 0 when that list is null.
			int slots = ct.getCTemplateImages() != null ? ct.getCTemplateImages().size() : 0;
			// The layout column reads as rows x columns, so 2 rows and 3 columns show "2 x 3".
			m_Model.addRow(new Object[] { t.getDescription(), t.getRows() + " x " + t.getColumns(), slots });
		}
	}

	private Template getSelected() {
		int row = m_Table.getSelectedRow();
		return row < 0 ? null : m_Templates.get(row).getTemplate();
	}

	private void onRename() {
		Template t = getSelected();
		if (t == null) {
			return;
		}
		// The current name is offered as the starting text; cancelling returns null.
		String name = (String) JOptionPane.showInputDialog(this, ImagingLabels.L_Rename, ResImg.L_TEMPLATES, JOptionPane.PLAIN_MESSAGE,
				null, null, t.getDescription());
		// Cancel, a blank entry or the same name after trimming sends nothing.
		if (name == null || name.trim().isEmpty() || name.trim().equals(t.getDescription())) {
			return;
		}
		// The copy takes the new name, while updateTemplate receives both the unchanged original
		// and the copy.
		Template changed = new Template(t);
		changed.setDescription(name.trim());
		try {
			m_ImagingProxy.updateTemplate(t, changed, PermissionTokenTool.getUserToken());
		} catch (Exception e) {
			RxLogWriter.LOG.error("StudyTemplatePanel: renaming template " + t.getTemplateID(), e);
			JOptionPane.showMessageDialog(m_Parent, e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
		}
		// The reload runs even after a failed update, so the table shows what the server then
		// returns.
		loadTemplates();
	}

	private void onDelete() {
		Template t = getSelected();
		// Nothing is deleted without a selected row and a Yes answer.
		if (t == null || JOptionPane.showConfirmDialog(this, ResImg.L_DELETE_SELECTED + "?\n" + t.getDescription(), ResImg.L_TEMPLATES,
				JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			return;
		}
		try {
			m_ImagingProxy.deleteTemplate(t, PermissionTokenTool.getUserToken());
		} catch (Exception e) {
			RxLogWriter.LOG.error("StudyTemplatePanel: deleting template " + t.getTemplateID(), e);
			JOptionPane.showMessageDialog(m_Parent, e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
		}
		// The reload also runs after a failed delete, so the list again reflects the server.
		loadTemplates();
	}
}
