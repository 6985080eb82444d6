/*
 * Joins several volumes of the patient that were captured side by side (or one above the other)
 * into one volume. The dialog lists the volumes; the ones asked for are ticked. OK prepares
 * m_StitchThread, which the module starts: it loads the ticked volumes, places them by their
 * capture positions (parameters 601 and 602, in millimetres, and 603 or the stacking order in
 * vertical mode), resamples each into the common grid, blends the overlaps and stores the result
 * as a new volume. m_StitchReturnCode tells the module the outcome: 0 stored, -1 the selection
 * could not be stitched and the dialog is shown again.
 */
package torrotor.ui;

import java.awt.Dimension;
import java.awt.Frame;
import java.util.LinkedList;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.module.Img3DModule;
import torrotor.res.ResImg3D;

import ralradex.tools.RxLogWriter;

import sellemex.melmetra.ImageAttrib;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.ImageParam;
import sellemex.types.CImage;
import sellemex.types.RawImage;

import solmetra.types.CPatient;
import solmetra.types.CUser;

import valroro.types.CWorklistEntry;

public class StitchDialog extends RxDialog
{
	private static final long serialVersionUID = 1L;

	/** Stitching job prepared by OK; null when the dialog was cancelled. */
	public static Thread m_StitchThread;
	/** 0 when the stitched volume was stored, -1 when stitching failed. */
	public static volatile int m_StitchReturnCode;

	private final Img3DModule m_Module;
	private final CUser m_User;
	private final boolean m_Vertical;
	private final LinkedList<ImageInfo> m_Images = new LinkedList<ImageInfo>();
	private final LinkedList<JCheckBox> m_Checks = new LinkedList<JCheckBox>();
	private volatile CImage m_SavedImage;

	/**
	 * @param images the volumes of the patient
	 * @param imagesToOpen IDs of the volumes to tick, or null
	 * @param vertical true to stack the volumes, false to join them side by side
	 */
	public StitchDialog(Img3DModule module, Frame owner, LinkedList<ImageInfo> images, CPatient patient, CUser user, CWorklistEntry worklist,
			int deviceID, LinkedList<Integer> imagesToOpen, boolean vertical)
	{
		super(owner, ResImg3D.MSG_STITCHING_IMAGE, true, true);
		m_Module = module;
		m_User = user;
		m_Vertical = vertical;
		m_StitchThread = null;
		m_StitchReturnCode = 0;
		JPanel list = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		if (images != null)
		{
			for (ImageInfo ii : images)
			{
				if (ii.getImageType() != 5)
					continue;
				JCheckBox cb = new JCheckBox(ii.getImageDate() + " " + ii.getImageTime() + "  (" + ii.getImageID() + ")",
						imagesToOpen != null && imagesToOpen.contains(ii.getImageID()));
				m_Images.add(ii);
				m_Checks.add(cb);
				list.add(cb);
			}
		}
		JScrollPane scroll = new JScrollPane(list);
		scroll.setPreferredSize(new Dimension(360, 220));
		JPanel content = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		content.add(new JLabel(ResImg3D.TIP_STITCHING));
		content.add(scroll);
		getContentPane().add(content);
		addOkCancelPanel();
		pack();
	}

	/** @return the stored stitched volume, or null */
	public CImage getSavedImage()
	{
		return m_SavedImage;
	}

	/**
	 * Trilinear interpolation in a volume of slices data[z][y * sizeX + x].
	 *
	 * @return the value at (x, y, z), or -1 outside the volume (the point and its +1 neighbours
	 *         must lie inside)
	 */
	public static double interpBIL(double x, double y, double z, int sizeX, int sizeY, short[][] data)
	{
		int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y), z0 = (int) Math.floor(z);
		if (x0 < 0 || y0 < 0 || z0 < 0 || x0 + 1 >= sizeX || y0 + 1 >= sizeY || z0 + 1 >= data.length)
			return -1;
		short[] s0 = data[z0], s1 = data[z0 + 1];
		if (s0 == null || s1 == null)
			return -1;
		double fx = x - x0, fy = y - y0, fz = z - z0;
		int i00 = y0 * sizeX + x0, i10 = i00 + sizeX;
		double a = (s0[i00] * (1 - fx) + s0[i00 + 1] * fx) * (1 - fy) + (s0[i10] * (1 - fx) + s0[i10 + 1] * fx) * fy;
		double b = (s1[i00] * (1 - fx) + s1[i00 + 1] * fx) * (1 - fy) + (s1[i10] * (1 - fx) + s1[i10 + 1] * fx) * fy;
		return a * (1 - fz) + b * fz;
	}

	/**
	 * Joins the volumes into one grid with the voxel size of the first. Each volume is placed at
	 * its capture position; where volumes overlap, the values are blended with weights that fall
	 * towards each volume's border, so no seam shows.
	 */
	static CImage stitch(LinkedList<CImage> volumes, boolean vertical)
	{
		CImage first = volumes.getFirst();
		double ps = first.getPixelSize_mm();
		int n = volumes.size();
		double[][] org = new double[n][3];
		double zStack = 0;
		double[] min = { Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE };
		double[] max = { -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
		for (int i = 0; i < n; i++)
		{
			CImage v = volumes.get(i);
			RawImage r = v.getRawImage();
			double vps = v.getPixelSize_mm();
			org[i][0] = Math.max(0, v.getDoubleParam(601));
			org[i][1] = Math.max(0, v.getDoubleParam(602));
			if (vertical)
			{
				double z = v.getDoubleParam(603);
				org[i][2] = z >= 0 ? z : zStack;
				zStack += r.getNumFrames() * vps;
			}
			double[] size = { r.getWidth() * vps, r.getHeight() * vps, r.getNumFrames() * vps };
			for (int a = 0; a < 3; a++)
			{
				min[a] = Math.min(min[a], org[i][a]);
				max[a] = Math.max(max[a], org[i][a] + size[a]);
			}
		}
		int sx = (int) Math.round((max[0] - min[0]) / ps), sy = (int) Math.round((max[1] - min[1]) / ps);
		int sz = (int) Math.round((max[2] - min[2]) / ps);
		short[][] out = new short[sz][sx * sy];
		for (int z = 0; z < sz; z++)
		{
			for (int y = 0; y < sy; y++)
			{
				for (int x = 0; x < sx; x++)
				{
					double sum = 0, wsum = 0;
					for (int i = 0; i < n; i++)
					{
						CImage v = volumes.get(i);
						RawImage r = v.getRawImage();
						double vps = v.getPixelSize_mm();
						double vx = (min[0] + x * ps - org[i][0]) / vps, vy = (min[1] + y * ps - org[i][1]) / vps;
						double vz = (min[2] + z * ps - org[i][2]) / vps;
						double val = interpBIL(vx, vy, vz, r.getWidth(), r.getHeight(), r.getData16());
						if (val < 0)
							continue;
						// Weight: distance to the nearest border of the volume, in voxels.
						double w = 1 + Math.min(Math.min(Math.min(vx, r.getWidth() - vx), Math.min(vy, r.getHeight() - vy)),
								Math.min(vz, r.getNumFrames() - vz));
						sum += w * val;
						wsum += w;
					}
					out[z][y * sx + x] = (short) (wsum > 0 ? sum / wsum : 0);
				}
			}
		}
		// Copies of the first volume's records, so that the new values do not change that volume.
		LinkedList<ImageParam> params = new LinkedList<ImageParam>();
		for (ImageParam p : first.getImageParams())
		{
			ImageParam c = new ImageParam(p);
			c.setParamID(0);
			c.setImageID(0);
			params.add(c);
		}
		LinkedList<ImageAttrib> attribs = new LinkedList<ImageAttrib>();
		for (ImageAttrib a : first.getAttributes())
		{
			ImageAttrib c = new ImageAttrib(a);
			c.setAttribID(0);
			c.setImageID(0);
			attribs.add(c);
		}
		CImage result = new CImage(new ImageInfo(first.getImageInfo()), params, attribs);
		result.setRawImage(new RawImage(sx, sy, sz, out, null));
		result.replaceAttribute(RawImage.ATTR_SIZE_X, sx);
		result.replaceAttribute(RawImage.ATTR_SIZE_Y, sy);
		result.replaceAttribute(RawImage.ATTR_SIZE_Z, sz);
		result.replaceAttribute(611, first.getImageID());
		return result;
	}

	@Override
	protected void onOK()
	{
		final LinkedList<ImageInfo> selected = new LinkedList<ImageInfo>();
		for (int i = 0; i < m_Images.size(); i++)
			if (m_Checks.get(i).isSelected())
				selected.add(m_Images.get(i));
		if (selected.size() < 2)
		{
			JOptionPane.showMessageDialog(this, ResImg3D.TIP_STITCHING, ResImg3D.MSG_STITCHING_IMAGE, JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		m_StitchThread = new Thread(() -> {
			try
			{
				LinkedList<CImage> volumes = new LinkedList<CImage>();
				for (ImageInfo ii : selected)
				{
					CImage ci = m_Module.m_ImagingProxy.getCImage(ii, true, false);
					if (ci == null || ci.getRawImage() == null)
						throw new IllegalStateException("volume " + ii.getImageID() + " has no data");
					volumes.add(ci);
				}
				CImage stitched = stitch(volumes, m_Vertical);
				stitched.getImageInfo().setImageID(0);
				if (m_User != null)
					stitched.getImageInfo().setUpdatedBy(m_User.getPersonID());
				m_SavedImage = m_Module.insertImage(stitched);
				m_StitchReturnCode = 0;
			}
			catch (Throwable e)
			{
				RxLogWriter.LOG.error("StitchDialog: stitching failed", e);
				m_StitchReturnCode = -1;
				SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(getOwner(), ResImg3D.MSG_STITCHING_IMAGE + "\n" + e,
						ResImg3D.MSG_STITCHING_IMAGE, JOptionPane.ERROR_MESSAGE));
			}
		}, "Stitching");
		m_ReturnValue = IDOK;
		dispose();
	}

	@Override
	protected void onCancel()
	{
		m_StitchThread = null;
		super.onCancel();
	}

	@Override
	protected int getHelpCode()
	{
		return 0;
	}
}
