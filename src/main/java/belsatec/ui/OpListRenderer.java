/*
 * Draws the entries of the image operation history: the "original image" row as plain text and
 * each operation by its name, with operations that were undone (status 5) greyed out.
 */
package belsatec.ui;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import belsatec.res.img.ResImg;
import cyrerex.LAFConstants;
import sellemex.types.CImageOp;

public class OpListRenderer extends DefaultListCellRenderer {
	private static final long serialVersionUID = 1L;

	private final boolean m_Dark;

	/** @param dark draw in the colours of the dark panels */
	public OpListRenderer(boolean dark) {
		m_Dark = dark;
	}

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		String text = value instanceof CImageOp ? getOpName((CImageOp) value) : String.valueOf(value);
		super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
		boolean undone = value instanceof CImageOp && ((CImageOp) value).getStatus() == 5;
		if (isSelected) {
			setBackground(m_Dark ? LAFConstants.CTA_BLUE : LAFConstants.LIGHT_BLUE);
			setForeground(m_Dark ? LAFConstants.WHITE_TEXT : LAFConstants.DARK87);
		} else {
			setBackground(m_Dark ? LAFConstants.PANEL_BACKGROUND_DARK : list.getBackground());
			if (undone)
				setForeground(LAFConstants.GREY5);
			else
				setForeground(m_Dark ? LAFConstants.WHITE_TEXT : LAFConstants.DARK87);
		}
		return this;
	}

	/** Name of an operation by its code, as the image processing tools call it. */
	private static String getOpName(CImageOp op) {
		switch (op.getOperationCode()) {
		case 1:
			return ResImg.L_ADJUST_CONTRAST;
		case 2:
			return ResImg.L_ADJUST_LEVELS;
		case 4:
			return ResImg.L_INVERT;
		case 9:
			return ResImg.L_SHARPEN;
		case 13:
			return ResImg.L_LOCAL_CONTRAST_FILTER;
		case 14:
			return ResImg.L_ROTATE;
		default:
			return ResImg.T_IMAGE_OPERATIONS + " " + op.getOperationCode();
		}
	}
}
