/*
 * Lets the user pick one of the accepted imaging plans that still wait for the image being
 * captured. Each plan is listed with its number, expiry date, whether it is made for a study
 * template, and how many of its images are still to be taken. getReturnValue is IDOK (0) when a
 * plan was chosen; getSelectedPlan gives it.
 */
package renvitec.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import renvitec.res.ImagingLabels;

import ralradex.tools.RxTimeTools;

import sellemex.melmetra.ImagingPlan;
import sellemex.melmetra.PlanImage;
import sellemex.types.CImagingPlan;

public class PlanChooserDlg extends RxDialog {
	private static final long serialVersionUID = 1L;

	private final JList<CImagingPlan> m_List;
	private CImagingPlan m_SelectedPlan;

	/**
	 * @param source component the dialog opens beside; null for the owner
	 */
	public PlanChooserDlg(Frame owner, Component source, ArrayList<CImagingPlan> cplans) {
		super(owner, ImagingLabels.L_SelectImagingPlan, true);
		m_List = new JList<CImagingPlan>(cplans.toArray(new CImagingPlan[0]));
		m_List.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_List.setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean sel, boolean focus) {
				return super.getListCellRendererComponent(list, describe((CImagingPlan) value), index, sel, focus);
			}
		});
		m_List.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 && m_List.getSelectedValue() != null) {
					m_ReturnValue = IDOK;
					onOK();
				}
			}
		});
		if (!cplans.isEmpty()) {
			m_List.setSelectedIndex(0);
		}
		JScrollPane scroll = new JScrollPane(m_List);
		scroll.setPreferredSize(new Dimension(380, 220));
		scroll.setBorder(PanelFactory.createFillerBorder());
		getContentPane().add(scroll);
		addOkCancelPanel();
		pack();
		setLocationRelativeTo(source != null ? source : owner);
	}

	private static String describe(CImagingPlan cplan) {
		ImagingPlan plan = cplan.getPlan();
		int open = 0;
		if (cplan.getPlanImages() != null) {
			for (PlanImage pi : cplan.getPlanImages()) {
				if (pi.getImageID() == 0) {
					open++;
				}
			}
		}
		String text = ImagingLabels.L_ImagingPlan + " " + plan.getPlanID();
		if (plan.getTemplateID() > 0) {
			text += " (" + ResImg.L_STUDIES + ")";
		}
		if (plan.getExpiryDate() > 0) {
			text += ", " + ImagingLabels.L_Expires + " " + RxTimeTools.formatDate(plan.getExpiryDate());
		}
		return text + ", " + ImagingLabels.L_ImagesToTake + ": " + open;
	}

	public CImagingPlan getSelectedPlan() {
		return m_SelectedPlan;
	}

	@Override
	protected void onOK() {
		m_SelectedPlan = m_List.getSelectedValue();
		if (m_SelectedPlan == null) {
			m_ReturnValue = IDCANCEL;
		}
		dispose();
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}
}
