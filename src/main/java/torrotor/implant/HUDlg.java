/*
 * Shows the bone density around the current implant: for every millimetre along the implant
 * axis the mean and spread of the grey values (in HU) in a 2 mm wide ring around the implant,
 * sampled in 16 directions. setValues computes the table for the implant that is current now.
 */
package torrotor.implant;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.LinkedList;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.table.DefaultTableModel;
import javax.vecmath.Point3d;

import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;

import sellemex.math.RxVector3;

public class HUDlg extends JDialog {

	private static final long serialVersionUID = 1L;
	private static final int DIRECTIONS = 16;
	private static final double RING_MM = 2.0;

	private final ImageController m_ImageController;
	private final ActionController m_Controller;
	private final DefaultTableModel m_Table = new DefaultTableModel(new Object[] { "Depth (mm)", "Mean HU", "Std HU" }, 0);
	private JToggleButton m_Source;

	public HUDlg(Frame owner, ImageController imageController, ActionController controller) {
		super(owner, "HU", false);
		m_ImageController = imageController;
		m_Controller = controller;
		JTable table = new JTable(m_Table);
		table.setEnabled(false);
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		setSize(320, 420);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				if (m_Source != null) {
					m_Source.setSelected(false);
				}
			}
		});
	}

	/** The button that opened the dialog; it is released when the dialog is closed. */
	public void setSource(JToggleButton source) {
		m_Source = source;
	}

	/**
	 * Computes the table for the current implant.
	 *
	 * @return false when there is no current implant or no image data
	 */
	public boolean setValues() {
		ImplantModel implant = m_Controller.getImplantPlanModel().getCurrentImplantModel();
		if (implant == null || m_ImageController.getData() == null) {
			return false;
		}
		LinkedList<Point3d> ctrl = implant.getCtrlPoints();
		if (ctrl == null || ctrl.size() < 2) {
			return false;
		}
		double px = m_ImageController.getPixelSizeMM();
		RxVector3 top = new RxVector3(ctrl.get(0).x, ctrl.get(0).y, ctrl.get(0).z);
		RxVector3 axis = new RxVector3(ctrl.get(1).x, ctrl.get(1).y, ctrl.get(1).z).sub(top);
		double length = axis.len();
		if (length == 0) {
			return false;
		}
		axis = axis.scale(1.0 / length);
		RxVector3 u = RxVector3.crossProduct(axis, Math.abs(axis.z) < 0.9 ? new RxVector3(0, 0, 1) : new RxVector3(1, 0, 0)).normalize();
		RxVector3 v = RxVector3.crossProduct(axis, u).normalize();
		double start = 0.5 * implant.getDisplayDiameter_mm() / px, stop = start + RING_MM / px;
		int sx = m_ImageController.getSizeX(), sy = m_ImageController.getSizeY(), sz = m_ImageController.getSizeZ();
		m_Table.setRowCount(0);
		for (double d = 0; d <= length; d += 1.0 / px) {
			RxVector3 c = top.add(axis.scale(d));
			double sum = 0;
			int cnt = 0;
			RxVector3[] dirs = new RxVector3[DIRECTIONS];
			for (int i = 0; i < DIRECTIONS; i++) {
				double a = 2 * Math.PI * i / DIRECTIONS;
				dirs[i] = u.scale(Math.cos(a)).add(v.scale(Math.sin(a)));
				if (inside(c.add(dirs[i].scale(stop)), sx, sy, sz) && inside(c.add(dirs[i].scale(start)), sx, sy, sz)) {
					sum += m_ImageController.getHUSumOfDisk(c, dirs[i], start, stop);
					cnt += (int) ((stop - start) + 0.5) + 1;
				}
			}
			if (cnt == 0) {
				continue;
			}
			double mean = sum / cnt - 1000;
			double sq = 0;
			for (RxVector3 dir : dirs) {
				if (inside(c.add(dir.scale(stop)), sx, sy, sz) && inside(c.add(dir.scale(start)), sx, sy, sz)) {
					sq += m_ImageController.getHUStdSumOfDisk(c, dir, start, stop, mean);
				}
			}
			m_Table.addRow(new Object[] { String.format("%.1f", d * px), String.format("%.0f", mean), String.format("%.0f", Math.sqrt(sq / cnt)) });
		}
		return m_Table.getRowCount() > 0;
	}

	private static boolean inside(RxVector3 p, int sx, int sy, int sz) {
		return p.x >= 0 && p.y >= 0 && p.z >= 0 && p.x < sx && p.y < sy && p.z < sz;
	}
}
