/*
 * Intraoral navigator of the image browser: a tooth chart on which the user picks teeth, and the
 * intraoral images of those teeth are passed to the owner. Its selection can be saved into an
 * IntraNavigatorState and restored after the images have been reloaded.
 */
package belsatec.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.JPanel;

import sellemex.types.CDecodedImage;

public class IntraNavigatorPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private final IIntraNavigatorListener m_Owner;
	private final IntraNavigatorState m_State;
	private final ToothRangePanel m_Teeth = new ToothRangePanel();

	/**
	 * @param owner    gets the images of the selected teeth
	 * @param state    where the selection is saved; may be null
	 * @param images   intraoral images to start with; may be null
	 * @param listener the image browser's listener; not needed by the navigator itself
	 */
	public IntraNavigatorPanel(IIntraNavigatorListener owner, IntraNavigatorState state,
			ArrayList<CDecodedImage> images, IImgOverviewListener listener) {
		super(new BorderLayout());
		m_Owner = owner;
		m_State = state;
		setOpaque(true);
		m_Teeth.addSelectionListener(owner);
		add(m_Teeth, BorderLayout.CENTER);
		if (images != null)
			setImages(images, true);
	}

	/** The intraoral images the teeth select from; setDefaultState clears the selection. */
	public void setImages(ArrayList<CDecodedImage> images, boolean setDefaultState) {
		m_Teeth.setImages(images, setDefaultState);
		repaint();
	}

	/** Clears the tooth selection; with notify the owner then gets an empty image list. */
	public void clearSelection(boolean notify) {
		m_Teeth.clearSelection();
		if (notify && m_Owner != null)
			m_Owner.navigatorSelectionChanged(new LinkedList<CDecodedImage>());
		repaint();
	}

	public void saveState() {
		if (m_State != null)
			m_State.save(m_Teeth.getToothMask());
	}

	/** Selects the saved teeth again and passes their images to the owner. */
	public void restoreState() {
		if (m_State == null || !m_State.isSaved())
			return;
		m_Teeth.setToothMask(m_State.getToothMask());
		if (m_State.getToothMask() != 0)
			m_Teeth.filterImages();
		repaint();
	}

	@Override
	public void setBackground(Color bg) {
		super.setBackground(bg);
		if (m_Teeth != null)
			m_Teeth.setBackground(bg);
	}
}
