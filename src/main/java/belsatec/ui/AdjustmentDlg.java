/*
 * Base of the image adjustment dialogs (levels, contrast and brightness, overview). It keeps the
 * image being adjusted (original and processed copy), the lookup table that maps one to the
 * other, the component that opened the dialog and the listener that receives the result. The
 * dialogs are not modal, so the user can keep working on the image while they are open; a drag
 * on the image is passed on to them through mouseDragged.
 */
package belsatec.ui;

import java.awt.Component;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.awt.image.LookupOp;
import java.awt.image.LookupTable;
import java.util.LinkedList;

import belsatec.uikit.RxDialog;

import sellemex.tools.ImageTools;
import sellemex.tools.Lut;

public abstract class AdjustmentDlg extends RxDialog {
	private static final long serialVersionUID = 1L;

	/** Receives the accepted or rejected adjustment; may be null. */
	protected IAdjustListener m_AdjustListener;
	/** Further listeners told when an adjustment is accepted; may be null. */
	protected LinkedList<IAdjustListener> m_AdjustListeners;
	/** Component that opened the dialog, such as a tool button. */
	protected Component m_Source;
	/** The image as it was when the dialog opened. */
	protected BufferedImage m_OrigImage;
	/** The image with the current adjustment applied; the subclass makes it, apart from the original. */
	protected BufferedImage m_ProcessedImage;
	protected LookupTable m_LookupTable;
	protected LookupOp m_LookupOp;
	/** Bits per pixel of m_OrigImage. */
	protected int m_BitDepth;
	/** Lay the controls out in a row instead of a column. */
	protected boolean m_IsHorizontal = false;
	/** Width available to the dialog's panel; 0 when it is free. */
	protected int m_PanelWidth = 0;

	/** For dialogs that set their fields and build their interface themselves. */
	protected AdjustmentDlg() {
		super();
	}

	protected AdjustmentDlg(Frame owner, String dialogName, Component source, IAdjustListener adjustListener,
			BufferedImage image, boolean createGUI) {
		this(owner, dialogName, source, adjustListener, image, createGUI, false);
	}

	/**
	 * @param dialogName title of the dialog
	 * @param createGUI  build the interface now (the subclass's create_GUI) and size the dialog
	 * @param horizontal lay the controls out in a row
	 */
	protected AdjustmentDlg(Frame owner, String dialogName, Component source, IAdjustListener adjustListener,
			BufferedImage image, boolean createGUI, boolean horizontal) {
		super(owner, dialogName, false, false, true);
		m_Source = source;
		m_AdjustListener = adjustListener;
		m_OrigImage = image;
		m_IsHorizontal = horizontal;
		if (image != null) {
			// the table that the dialog fills with its curve and applies to the image
			m_BitDepth = ImageTools.getBitDepth(image);
			m_LookupTable = Lut.createLookupTable(m_BitDepth);
			m_LookupOp = new LookupOp(m_LookupTable, null);
		}
		if (createGUI) {
			create_GUI();
			pack();
			if (source != null && source.isShowing())
				setLocationRelativeTo(source);
		}
	}

	/** Builds the dialog's controls. */
	protected abstract void create_GUI();

	/** A drag on the adjusted image, in screen pixels since the last call. */
	public abstract void mouseDragged(int deltaX, int deltaY);

	/** Adds a listener that is also told when an adjustment is accepted. */
	public void addAdjustListener(IAdjustListener listener) {
		if (m_AdjustListeners == null)
			m_AdjustListeners = new LinkedList<>();
		if (listener != null && !m_AdjustListeners.contains(listener))
			m_AdjustListeners.add(listener);
	}

	/** True when the adjustment applies to the whole view rather than being confirmed by OK. */
	protected boolean isGlobalAdjustment() {
		return false;
	}

	/** Drops the references to the image, the listeners and the source. */
	public void clear() {
		m_AdjustListener = null;
		m_AdjustListeners = null;
		m_Source = null;
		m_OrigImage = null;
		m_ProcessedImage = null;
		m_LookupTable = null;
		m_LookupOp = null;
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}
}
