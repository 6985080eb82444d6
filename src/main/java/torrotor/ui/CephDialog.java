/*
 * Makes a cephalometric (or, for medical use, transillumination) 2D image from the open volume:
 * the voxels are summed along the chosen direction, lateral (left to right) or PA (back to
 * front). The dialog shows a preview of the projection; OK stores it as a new cephalometric image
 * through the module's 2D saving.
 */
package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.LinkedList;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.surfacescan.SurfaceController;

import ralradex.tools.RxLogWriter;

import sellemex.melmetra.ImageInfo;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;

public class CephDialog extends RxDialog
{
	private static final long serialVersionUID = 1L;
	private static final int PREVIEW_SIZE = 360;

	private final Img3DModule m_Module;
	private final ImageController m_ImageController;
	private final JRadioButton m_Lateral = new JRadioButton("Lateral", true);
	private final JRadioButton m_PA = new JRadioButton("PA");
	private final JLabel m_Preview = new JLabel();
	private BufferedImage m_Image;

	public CephDialog(Img3DModule module, ImageController imageController, SurfaceController surfaceController, Frame owner, String title,
			boolean modal)
	{
		super(owner, title, modal, true);
		m_Module = module;
		m_ImageController = imageController;
		ButtonGroup group = new ButtonGroup();
		group.add(m_Lateral);
		group.add(m_PA);
		m_Lateral.addActionListener(e -> updatePreview());
		m_PA.addActionListener(e -> updatePreview());
		JPanel dirs = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		dirs.add(m_Lateral);
		dirs.add(m_PA);
		JPanel content = new JPanel(new BorderLayout(0, 6));
		content.add(dirs, BorderLayout.NORTH);
		content.add(m_Preview, BorderLayout.CENTER);
		getContentPane().add(content);
		addOkCancelPanel();
		updatePreview();
		pack();
	}

	private void updatePreview()
	{
		m_Image = createProjection(m_ImageController.getVoxelCube(0), m_Lateral.isSelected());
		if (m_Image == null)
		{
			m_Preview.setIcon(null);
			return;
		}
		double scale = (double) PREVIEW_SIZE / Math.max(m_Image.getWidth(), m_Image.getHeight());
		BufferedImage rgb = new BufferedImage(m_Image.getWidth(), m_Image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
		WritableRaster src = m_Image.getRaster();
		WritableRaster dst = rgb.getRaster();
		for (int y = 0; y < rgb.getHeight(); y++)
			for (int x = 0; x < rgb.getWidth(); x++)
				dst.setSample(x, y, 0, src.getSample(x, y, 0) >> 4);
		m_Preview.setIcon(new ImageIcon(rgb.getScaledInstance((int) (rgb.getWidth() * scale), (int) (rgb.getHeight() * scale),
				Image.SCALE_SMOOTH)));
	}

	/**
	 * Sums the voxels along x (lateral) or y (PA) and maps the sums to 12 bits, the densest ray
	 * white. The head is up in the image, as the volume's z index runs from top to bottom.
	 *
	 * @return a 16-bit gray image, or null without a volume
	 */
	static BufferedImage createProjection(VoxelCube cube, boolean lateral)
	{
		if (cube == null || cube.getData() == null)
			return null;
		short[][] data = cube.getData();
		int sx = cube.getSizeX(), sy = cube.getSizeY(), sz = cube.getSizeZ();
		int w = lateral ? sy : sx;
		long[] sums = new long[w * sz];
		long max = 1, min = Long.MAX_VALUE;
		for (int z = 0; z < sz; z++)
		{
			short[] slice = data[z];
			if (slice == null)
				continue;
			int row = z * w;
			for (int y = 0; y < sy; y++)
				for (int x = 0; x < sx; x++)
				{
					int v = slice[y * sx + x];
					if (v > 0)
						sums[row + (lateral ? y : x)] += v;
				}
		}
		for (long s : sums)
		{
			max = Math.max(max, s);
			min = Math.min(min, s);
		}
		BufferedImage img = new BufferedImage(w, sz, BufferedImage.TYPE_USHORT_GRAY);
		WritableRaster r = img.getRaster();
		double range = Math.max(1, max - min);
		for (int i = 0; i < sums.length; i++)
			r.setSample(i % w, i / w, 0, (int) (4095.0 * (sums[i] - min) / range));
		return img;
	}

	@Override
	protected void onOK()
	{
		if (m_Image == null)
			return;
		try
		{
			ImageInfo info = new ImageInfo(m_ImageController.getCImage().getImageInfo());
			info.setImageType(2);
			info.setImageSubType(0);
			info.setImageFormat("png");
			info.setBitDepth(ImageTools.getBitDepth(m_Image));
			CDecodedImage cdimage = new CDecodedImage(info, ImageTools.getImageAsByteArr(m_Image, "png"));
			cdimage.decode();
			LinkedList<CDecodedImage> images = new LinkedList<CDecodedImage>();
			images.add(cdimage);
			m_Module.process2DImage(images, false, null, true, false, false);
			m_ReturnValue = IDOK;
			dispose();
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.error("CephDialog: storing the projection failed", e);
			JOptionPane.showMessageDialog(this, e.toString(), getTitle(), JOptionPane.ERROR_MESSAGE);
		}
	}

	@Override
	protected int getHelpCode()
	{
		return 0;
	}
}
