/*
 * List of images for picking: each entry is a decoded image or a group of them (a stack), shown
 * by its title; getSelectedImage gives the picked entry.
 */
package belsatec.ui;

import java.awt.Component;
import java.util.Collection;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import sellemex.types.CDecodedImage;

public class ImageList extends JList<Object> {
	private static final long serialVersionUID = 1L;

	public ImageList() {
		setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean sel,
					boolean focus) {
				Object shown = value;
				if (value instanceof Collection && !((Collection<?>) value).isEmpty())
					shown = ((Collection<?>) value).iterator().next();
				String text = shown instanceof CDecodedImage ? ((CDecodedImage) shown).getImageDateTime()
						: String.valueOf(shown);
				if (value instanceof Collection)
					text += " (" + ((Collection<?>) value).size() + ")";
				return super.getListCellRendererComponent(list, text, index, sel, focus);
			}
		});
	}

	/** The picked image, or the picked group of images, or null. */
	public Object getSelectedImage() {
		return getSelectedValue();
	}
}
