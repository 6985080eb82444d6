/*
 * Compare tab of the image browser: two image areas side by side, each with a choice of image
 * kind (panoramic, CBCT, cephalometric, intraoral, other, photo) and of one of the patient's
 * images of that kind. A chosen image is fetched in full size and shown, so that two exposures
 * can be compared directly.
 */
package belsatec.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;

import belsatec.imodule.IRxApplication;
import belsatec.types.ImgLoader;
import belsatec.uikit.PanelFactory;
import cyrerex.LAFConstants;
import ralradex.res.RxText;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;

public class ImgComparePanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private final Frame m_Parent;
	private final IImagingProxy m_ImagingProxy;
	private final String[] m_KindNames = { RxText.L_PANORAMIC, RxText.L_CBCT, RxText.L_CEPHALOMETRIC,
			RxText.L_INTRAORAL, RxText.L_OTHER, RxText.L_PHOTO };
	@SuppressWarnings("unchecked")
	private final ArrayList<CDecodedImage>[] m_Kinds = new ArrayList[6];
	private final Side[] m_Sides = new Side[2];

	/**
	 * @param parent       frame that owns messages
	 * @param imagingProxy used to fetch the full sized images
	 * @param height       preferred height of the tab
	 * @param listener     the image browser's listener; not needed here
	 * @param app          the application; not needed here
	 */
	public ImgComparePanel(Frame parent, IImagingProxy imagingProxy, int height, IImgOverviewListener listener,
			IRxApplication app) {
		super(new GridLayout(1, 2, 4, 0));
		m_Parent = parent;
		m_ImagingProxy = imagingProxy;
		setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		setPreferredSize(new Dimension(400, height));
		for (int i = 0; i < m_Kinds.length; i++)
			m_Kinds[i] = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			m_Sides[i] = new Side(i);
			add(m_Sides[i]);
		}
	}

	/** One half: the choices above an image control. */
	private class Side extends JPanel {
		private static final long serialVersionUID = 1L;
		final JComboBox<String> m_Kind = new JComboBox<>(m_KindNames);
		final JComboBox<CDecodedImage> m_Image = new JComboBox<>();
		final ImageControl m_Control;
		private boolean m_Filling = false;

		Side(int index) {
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			setOpaque(false);
			m_Control = new ImageControl(m_Parent, null, false, false, 0, index);
			m_Control.setPanMode(true);
			m_Image.setRenderer(new DefaultListCellRenderer() {
				private static final long serialVersionUID = 1L;

				@Override
				public Component getListCellRendererComponent(JList<?> list, Object value, int i, boolean sel,
						boolean focus) {
					String t = value instanceof CDecodedImage ? ((CDecodedImage) value).getImageDateTime() : " ";
					return super.getListCellRendererComponent(list, t, i, sel, focus);
				}
			});
			m_Kind.addActionListener(e -> fillImages());
			m_Image.addActionListener(e -> {
				if (!m_Filling)
					show((CDecodedImage) m_Image.getSelectedItem());
			});
			JPanel choices = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			choices.setOpaque(false);
			choices.add(m_Kind);
			choices.add(PanelFactory.createFillerX(4));
			choices.add(m_Image);
			choices.setMaximumSize(new Dimension(Integer.MAX_VALUE, choices.getPreferredSize().height));
			add(choices);
			add(m_Control);
		}

		void fillImages() {
			m_Filling = true;
			m_Image.removeAllItems();
			int kind = m_Kind.getSelectedIndex();
			if (kind >= 0)
				for (CDecodedImage cdi : m_Kinds[kind])
					m_Image.addItem(cdi);
			m_Image.setSelectedIndex(-1);
			m_Filling = false;
		}

		void show(CDecodedImage cdi) {
			if (cdi != null && m_ImagingProxy != null && !ImgLoader.getFullSizedImage(cdi, m_ImagingProxy, m_Parent))
				return;
			m_Control.setImage(cdi, true, true, false);
		}
	}

	/** The patient's images, by kind. */
	public void setImages(ArrayList<CDecodedImage> pan, ArrayList<CDecodedImage> cbct, ArrayList<CDecodedImage> ceph,
			ArrayList<CDecodedImage> intra, ArrayList<CDecodedImage> other, ArrayList<CDecodedImage> photo) {
		ArrayList<?>[] lists = { pan, cbct, ceph, intra, other, photo };
		for (int i = 0; i < lists.length; i++) {
			m_Kinds[i].clear();
			if (lists[i] != null)
				for (Object o : lists[i])
					m_Kinds[i].add((CDecodedImage) o);
		}
		for (Side s : m_Sides)
			s.fillImages();
	}

	/** Empties both image areas. */
	public void clearSelection() {
		for (Side s : m_Sides) {
			s.m_Image.setSelectedIndex(-1);
			s.m_Control.setImage(null, true, true, false);
		}
	}

	/** The window moved: the image areas drop what depends on their screen place. */
	public void frameMoved() {
		for (Side s : m_Sides)
			s.m_Control.frameMoved();
	}

	/** True when one of the two areas shows the image. */
	public boolean isImageOpen(CDecodedImage cdimage) {
		for (Side s : m_Sides)
			if (s.m_Control.hasImage() && s.m_Control.getImageView().getViewImage() == cdimage)
				return true;
		return false;
	}
}
