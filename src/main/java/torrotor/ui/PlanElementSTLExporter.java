/*
 * Writes elements of the implant plan as STL files in millimetres: implants as cylinders along
 * their axis with their diameter, nerves as tubes along their canal, and surface scans with
 * their fitting applied. The same cylinder code adds the extension of an implant screw (a
 * cylinder continuing the implant beyond its occlusal end) to vertex and index arrays for the
 * surgery export. Dialog lets the user tick the elements and choose the folder.
 */
package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.implant.ImplantModel;
import torrotor.implant.ImplantPlanModel;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.SplineModel;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;

import sellemex.melmetra.Implant;
import sellemex.model_3d_export.StlFileWriter;

public class PlanElementSTLExporter
{
	/** Voxel position to millimetres; the volume's z index runs opposite to the z of the plan. */
	static Point3f toMM(double x, double y, double z, int zs, float pixelSizeMM)
	{
		return new Point3f((float) (x * pixelSizeMM), (float) (y * pixelSizeMM), (float) ((zs - z) * pixelSizeMM));
	}

	/**
	 * Puts a closed cylinder into the arrays: sectors vertices around its start, sectors around
	 * its end, the two centres, and 4 * sectors triangles (side quads and both caps).
	 */
	static void insertCylinder(Point3f start, Vector3f axis, float length, float radius, Point3f[] vertices, int vOffset, int[] indices,
			int iOffset, int sectors)
	{
		Vector3f dir = new Vector3f(axis);
		dir.normalize();
		// Two unit vectors perpendicular to the axis span the circles.
		Vector3f u = Math.abs(dir.x) < 0.9f ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
		Vector3f v = new Vector3f();
		v.cross(dir, u);
		v.normalize();
		u.cross(v, dir);
		u.normalize();
		Point3f end = new Point3f(dir);
		end.scaleAdd(length, start);
		for (int s = 0; s < sectors; s++)
		{
			double a = 2 * Math.PI * s / sectors;
			float cu = (float) (radius * Math.cos(a)), sv = (float) (radius * Math.sin(a));
			Point3f p = new Point3f(start.x + cu * u.x + sv * v.x, start.y + cu * u.y + sv * v.y, start.z + cu * u.z + sv * v.z);
			vertices[vOffset + s] = p;
			vertices[vOffset + sectors + s] = new Point3f(p.x + end.x - start.x, p.y + end.y - start.y, p.z + end.z - start.z);
		}
		int c0 = vOffset + 2 * sectors, c1 = c0 + 1;
		vertices[c0] = new Point3f(start);
		vertices[c1] = end;
		int i = iOffset;
		for (int s = 0; s < sectors; s++)
		{
			int a0 = vOffset + s, a1 = vOffset + (s + 1) % sectors;
			int b0 = a0 + sectors, b1 = a1 + sectors;
			int[] tris = { a0, a1, b1, a0, b1, b0, c0, a1, a0, c1, b0, b1 };
			System.arraycopy(tris, 0, indices, i, tris.length);
			i += tris.length;
		}
	}

	/**
	 * Fills the arrays with the screw extension of an implant: a cylinder that starts at the
	 * occlusal end and continues the implant axis (from the apical to the occlusal point) by
	 * extLength millimetres. The arrays need 2 * sectors + 2 vertices and 12 * sectors indices
	 * from the offsets on.
	 *
	 * @param apical apical point of the implant in voxels
	 * @param occlusal occlusal point of the implant in voxels
	 * @param useInitialControlPoints take the points stored in the implant record instead
	 */
	public static void insertImplantExtensionCoordinatesToArrays(Implant implant, Point3f[] vertices, int vOffset, int[] indices,
			int iOffset, int sectors, int zs, float pixelSizeMM, float extLength, float extDiameter, Point3f apical, Point3f occlusal,
			boolean useInitialControlPoints)
	{
		Point3f a, o;
		if (useInitialControlPoints)
		{
			a = toMM(implant.getApicalX(), implant.getApicalY(), implant.getApicalZ(), zs, pixelSizeMM);
			o = toMM(implant.getOcclusalX(), implant.getOcclusalY(), implant.getOcclusalZ(), zs, pixelSizeMM);
		}
		else
		{
			a = toMM(apical.x, apical.y, apical.z, zs, pixelSizeMM);
			o = toMM(occlusal.x, occlusal.y, occlusal.z, zs, pixelSizeMM);
		}
		Vector3f axis = new Vector3f();
		axis.sub(o, a);
		insertCylinder(o, axis, extLength, extDiameter / 2, vertices, vOffset, indices, iOffset, sectors);
	}

	/** Implant as a cylinder from its apical to its occlusal point with its occlusal diameter. */
	static void writeImplant(ImplantModel model, int zs, float ps, File file) throws Exception
	{
		final int sectors = 48;
		Point3d oc = model.getCtrlPoints().get(0), ap = model.getCtrlPoints().get(1);
		Point3f a = toMM(ap.x, ap.y, ap.z, zs, ps), o = toMM(oc.x, oc.y, oc.z, zs, ps);
		Vector3f axis = new Vector3f();
		axis.sub(o, a);
		double diam = model.getImplant().getImplant().getOcclusalDiam();
		Point3f[] vertices = new Point3f[2 * sectors + 2];
		int[] indices = new int[12 * sectors];
		insertCylinder(a, axis, axis.length(), (float) (diam > 0 ? diam : 4.0) / 2, vertices, 0, indices, 0, sectors);
		StlFileWriter.writeSTL(vertices, null, indices, file);
	}

	/** Nerve as a tube of cylinders between the points of its canal. */
	static void writeNerve(SplineModel nerve, int zs, float ps, File file) throws Exception
	{
		final int sectors = 16;
		Point3d[] pts = nerve.getCoordinates();
		if (pts == null || pts.length < 2)
			return;
		int n = pts.length - 1;
		Point3f[] vertices = new Point3f[n * (2 * sectors + 2)];
		int[] indices = new int[n * 12 * sectors];
		for (int i = 0; i < n; i++)
		{
			Point3f p0 = toMM(pts[i].x, pts[i].y, pts[i].z, zs, ps), p1 = toMM(pts[i + 1].x, pts[i + 1].y, pts[i + 1].z, zs, ps);
			Vector3f axis = new Vector3f();
			axis.sub(p1, p0);
			if (axis.length() == 0)
				axis.set(0, 0, 1);
			insertCylinder(p0, axis, axis.length(), nerve.getDiameter_mm() / 2, vertices, i * (2 * sectors + 2), indices, i * 12 * sectors,
					sectors);
		}
		StlFileWriter.writeSTL(vertices, null, indices, file);
	}

	/** Surface scan with its fitting matrix applied. */
	static void writeSurface(SurfaceOverlayModel model, File file) throws Exception
	{
		Point3f[] src = model.getSurfaceOverlay().getVerticesAsPoint3f();
		Point3f[] vertices = new Point3f[src.length];
		Matrix4d m = model.getFittingMatrix();
		for (int i = 0; i < src.length; i++)
		{
			vertices[i] = new Point3f(src[i]);
			if (m != null)
				m.transform(vertices[i]);
		}
		StlFileWriter.writeSTL(vertices, null, model.getSurfaceOverlay().getAllIndices(), file);
	}

	/** Lists the implants, nerves and surface scans of the plan to be ticked for the export. */
	public static class Dialog extends RxDialog
	{
		private static final long serialVersionUID = 1L;

		private final ImageController m_ImageController;
		private final ArrayList<Object> m_Elements = new ArrayList<Object>();
		private final DefaultTableModel m_Model = new DefaultTableModel(
				new Object[] { ResImg3D.L_PLAN_ELEMENTS_EXPORT_COLUMN_TITLE_1, ResImg3D.L_PLAN_ELEMENTS_EXPORT_COLUMN_TITLE_2 }, 0)
		{
			private static final long serialVersionUID = 1L;

			@Override
			public Class<?> getColumnClass(int c)
			{
				return c == 0 ? Boolean.class : String.class;
			}

			@Override
			public boolean isCellEditable(int row, int c)
			{
				return c == 0;
			}
		};
		private final JTextField m_Folder = new JTextField(30);

		public Dialog(Img3DModule module, ImageController imageController, RendererPanelRT renderer, IBaseProxy baseProxy, int deviceID)
		{
			super(module.getAppFrame(), ResImg3D.L_EXPORT + " STL", true, true);
			m_ImageController = imageController;
			ImplantPlanModel plan = module.getActionController().getImplantPlanModel();
			if (plan != null)
			{
				for (Map.Entry<Integer, ImplantModel> e : plan.getImplantModels().entrySet())
					add(e.getValue(), e.getValue().getImplant().getImplant().getToothNumber() + ": " + e.getValue().getModel());
				for (Map.Entry<Integer, SplineModel> e : plan.getNerves().entrySet())
					add(e.getValue(), ResImg3D.L_NERVE + " " + (e.getValue().getName() != null ? e.getValue().getName() : e.getKey()));
				for (Map.Entry<Integer, SurfaceOverlayModel> e : plan.getSurfaceOverlayModels().entrySet())
					if (!e.getValue().isSurgeryObject())
						add(e.getValue(), e.getValue().getCommentText());
			}
			m_Folder.setText(System.getProperty("user.home") + File.separator);
			JButton browse = new JButton(ResImg3D.L_BROWSE);
			browse.addActionListener(e -> {
				JFileChooser chooser = new JFileChooser(m_Folder.getText());
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
					m_Folder.setText(chooser.getSelectedFile().getAbsolutePath() + File.separator);
			});
			JTable table = new JTable(m_Model);
			table.getColumnModel().getColumn(0).setMaxWidth(40);
			JScrollPane scroll = new JScrollPane(table);
			scroll.setPreferredSize(new Dimension(420, 240));
			JPanel folder = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			folder.add(new JLabel(ResImg3D.L_FOLDER + " "));
			folder.add(m_Folder);
			folder.add(browse);
			JPanel content = new JPanel(new BorderLayout(0, 6));
			content.add(scroll, BorderLayout.CENTER);
			content.add(folder, BorderLayout.SOUTH);
			getContentPane().add(content);
			addOkCancelPanel();
			pack();
			setLocationRelativeTo(module);
		}

		private void add(Object element, String name)
		{
			m_Elements.add(element);
			m_Model.addRow(new Object[] { Boolean.TRUE, name });
		}

		@Override
		protected void onOK()
		{
			File folder = new File(m_Folder.getText());
			folder.mkdirs();
			int zs = m_ImageController.getVoxelCube(0).getSizeZ();
			float ps = (float) m_ImageController.getPixelSizeMM();
			int written = 0;
			StringBuilder errors = new StringBuilder();
			for (int i = 0; i < m_Elements.size(); i++)
			{
				if (!Boolean.TRUE.equals(m_Model.getValueAt(i, 0)))
					continue;
				String name = String.valueOf(m_Model.getValueAt(i, 1)).replaceAll("[^A-Za-z0-9_.-]+", "_");
				File file = new File(folder, (i + 1) + "_" + name + ".stl");
				Object el = m_Elements.get(i);
				try
				{
					if (el instanceof ImplantModel)
						writeImplant((ImplantModel) el, zs, ps, file);
					else if (el instanceof SplineModel)
						writeNerve((SplineModel) el, zs, ps, file);
					else
						writeSurface((SurfaceOverlayModel) el, file);
					written++;
				}
				catch (Exception e)
				{
					RxLogWriter.LOG.error("PlanElementSTLExporter: writing " + file + " failed", e);
					errors.append('\n').append(file.getName()).append(": ").append(e.getMessage());
				}
			}
			if (errors.length() > 0)
				JOptionPane.showMessageDialog(this, ResImg3D.MSG_STLEXPORT_ERROR + errors, ResImg3D.L_STLEXPORT_ERROR, JOptionPane.ERROR_MESSAGE);
			RxLogWriter.LOG.info("PlanElementSTLExporter: " + written + " STL files written to " + folder);
			m_ReturnValue = IDOK;
			dispose();
		}

		@Override
		protected int getHelpCode()
		{
			return 0;
		}
	}
}
