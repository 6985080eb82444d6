/*
 * Radiology view of the 3D module: fills the panel of the radiology window with the volumes of
 * the patient, keeps the volume shown selected, and opens a volume on a double click. m_ctrl is
 * the radiology state shared with the findings panels, told which module is shown.
 */
package torrotor.module;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import romexis_client_dr.radiology.RadiologyController;

import torrotor.event.ImageChangeEvent;
import torrotor.event.ImageChangeListener;

import sellemex.melmetra.ImageInfo;
import sellemex.types.CImage;

public class RadiologyCtrl3d implements ImageChangeListener
{
	public final RadiologyController m_ctrl;

	private final ImageController m_ImageController;
	private final DefaultListModel<ImageInfo> m_Model = new DefaultListModel<ImageInfo>();
	private final JList<ImageInfo> m_List = new JList<ImageInfo>(m_Model);

	public RadiologyCtrl3d(ImageController imageController, JPanel panel)
	{
		m_ImageController = imageController;
		m_ctrl = new RadiologyController(imageController.getModule().m_App);
		m_List.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_List.setCellRenderer((list, info, index, selected, focus) -> {
			javax.swing.JLabel l = new javax.swing.JLabel(info.getImageDate() + " " + info.getImageTime() + "  (" + info.getImageID() + ")");
			l.setOpaque(selected);
			if (selected)
			{
				l.setBackground(list.getSelectionBackground());
				l.setForeground(list.getSelectionForeground());
			}
			return l;
		});
		m_List.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				ImageInfo info = m_List.getSelectedValue();
				if (e.getClickCount() == 2 && info != null)
					m_ImageController.getModule().onViewImage(info);
			}
		});
		panel.add(new JScrollPane(m_List), BorderLayout.CENTER);
	}

	/** Lists the volumes of the patient; radiology-only images (subtypes 150 and 152) are left out. */
	public void set3DImageList(final LinkedList<ImageInfo> images)
	{
		SwingUtilities.invokeLater(() -> {
			m_Model.clear();
			if (images != null)
				for (ImageInfo ii : images)
					if (ii.getImageSubType() != 150 && ii.getImageSubType() != 152)
						m_Model.addElement(ii);
			selectCurrent();
		});
	}

	private void selectCurrent()
	{
		CImage current = m_ImageController.imageAvailable() ? m_ImageController.getCImage() : null;
		m_List.clearSelection();
		if (current != null)
			for (int i = 0; i < m_Model.size(); i++)
				if (m_Model.get(i).getImageID() == current.getImageID())
					m_List.setSelectedIndex(i);
	}

	@Override
	public void imageChangePerformed(ImageChangeEvent event)
	{
		SwingUtilities.invokeLater(this::selectCurrent);
	}
}
