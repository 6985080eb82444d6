/*
 * Table of the volumes of the current patient with a thumbnail, the capture date and the
 * comment of each. setImageList starts m_previewLoader, a thread that fetches the images without
 * their pixels, but with their thumbnails, from the imaging server and fills the table as they
 * arrive; openSelectedImage opens the selected volume in the 3D module.
 */
package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import torrotor.module.Img3DModule;

import ralradex.tools.RxLogWriter;

import sellemex.iserver.IImagingProxy;
import sellemex.melmetra.ImageInfo;
import sellemex.types.CImage;

public class VolumePreview extends JPanel
{
	private static final long serialVersionUID = 1L;
	private static final int THUMB_SIZE = 64;

	/** Rows of the table: one loaded image (thumbnail only) per volume. */
	public static class VolumeTableModel extends AbstractTableModel
	{
		private static final long serialVersionUID = 1L;
		private static final String[] COLUMNS = { "", "Date", "Comment" };

		public final LinkedList<CImage> m_CImages = new LinkedList<CImage>();

		@Override
		public int getRowCount()
		{
			return m_CImages.size();
		}

		@Override
		public int getColumnCount()
		{
			return COLUMNS.length;
		}

		@Override
		public String getColumnName(int column)
		{
			return COLUMNS[column];
		}

		@Override
		public Class<?> getColumnClass(int column)
		{
			return column == 0 ? ImageIcon.class : String.class;
		}

		@Override
		public Object getValueAt(int row, int column)
		{
			CImage ci = m_CImages.get(row);
			if (column == 1)
				return ci.getImageDateTime();
			if (column == 2)
				return ci.getStringAttrib(2, "");
			BufferedImage thumb = ci.getTransferImage() != null ? ci.getTransferImage().getAsBufferedImage() : null;
			return thumb == null ? null : new ImageIcon(thumb.getScaledInstance(THUMB_SIZE, -1, Image.SCALE_FAST));
		}
	}

	private final Img3DModule m_Module;
	private final IImagingProxy m_ImagingProxy;
	public final VolumeTableModel m_VolumeTableModel = new VolumeTableModel();
	public final JTable m_VolumeTable = new JTable(m_VolumeTableModel);
	/** Thread loading the thumbnails of the last list given; null before the first list. */
	public volatile Thread m_previewLoader;

	public VolumePreview(Img3DModule module, IImagingProxy imagingProxy)
	{
		super(new BorderLayout());
		m_Module = module;
		m_ImagingProxy = imagingProxy;
		m_VolumeTable.setRowHeight(THUMB_SIZE + 4);
		m_VolumeTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_VolumeTable.getColumnModel().getColumn(0).setPreferredWidth(THUMB_SIZE + 4);
		m_VolumeTable.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				if (e.getClickCount() == 2)
					openSelectedImage();
			}
		});
		add(new JScrollPane(m_VolumeTable), BorderLayout.CENTER);
	}

	/** Starts loading the thumbnails of the given volumes; a loader still running is stopped. */
	public void setImageList(final LinkedList<ImageInfo> images)
	{
		Thread old = m_previewLoader;
		if (old != null)
			old.interrupt();
		m_VolumeTableModel.m_CImages.clear();
		m_VolumeTableModel.fireTableDataChanged();
		if (images == null)
			return;
		final LinkedList<ImageInfo> list = new LinkedList<ImageInfo>(images);
		m_previewLoader = new Thread(() -> {
			for (ImageInfo ii : list)
			{
				if (Thread.currentThread().isInterrupted())
					return;
				try
				{
					final CImage ci = m_ImagingProxy.getCImage(ii, false, true);
					SwingUtilities.invokeLater(() -> {
						m_VolumeTableModel.m_CImages.add(ci);
						m_VolumeTableModel.fireTableRowsInserted(m_VolumeTableModel.m_CImages.size() - 1, m_VolumeTableModel.m_CImages.size() - 1);
					});
				}
				catch (Exception e)
				{
					RxLogWriter.LOG.error("VolumePreview: loading the preview of image " + ii.getImageID() + " failed", e);
				}
			}
		}, "VolumePreviewLoader");
		m_previewLoader.start();
	}

	/** Opens the selected volume (the first one when none is selected) in the module. */
	public void openSelectedImage()
	{
		if (m_VolumeTableModel.m_CImages.isEmpty())
			return;
		int row = m_VolumeTable.getSelectedRow();
		CImage ci = m_VolumeTableModel.m_CImages.get(row < 0 ? 0 : m_VolumeTable.convertRowIndexToModel(row));
		m_Module.onViewImage(ci.getImageInfo());
	}
}
