/*
 * A group of images with its elements: the ImageGroup record and one ImageGroupElem for each
 * image. The element at group position 0 is the image that owns the group (the master); the
 * others are its sub images, in the order they were added. Status 3 marks removed records.
 */
package sellemex.types;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import sellemex.melmetra.ImageGroup;
import sellemex.melmetra.ImageGroupElem;

public class CImageGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	private ImageGroup m_Group;
	private LinkedList<ImageGroupElem> m_Elements = new LinkedList<ImageGroupElem>();

	/** A new active group of the type with the name. */
	public CImageGroup(int groupType, String name) {
		m_Group = new ImageGroup();
		m_Group.setGroupType(groupType);
		m_Group.setGroupName(name);
		m_Group.setStatus(1);
	}

	public CImageGroup(ImageGroup group, LinkedList<ImageGroupElem> elements) {
		m_Group = group;
		if (elements != null)
			m_Elements = elements;
	}

	public ImageGroup getGroup() { return m_Group; }
	public int getGroupId() { return m_Group.getGroupID(); }
	public int getGroupType() { return m_Group.getGroupType(); }
	public LinkedList<ImageGroupElem> getGroupElements() { return m_Elements; }

	/** Adds an element for the image at the next group position and returns it. */
	public ImageGroupElem addNewGroupElement(int imageID) {
		ImageGroupElem e = new ImageGroupElem();
		e.setGroupID(getGroupId());
		e.setImageID(imageID);
		e.setGroupPosition(m_Elements.size());
		e.setStatus(1);
		m_Elements.add(e);
		return e;
	}

	/** Adds an element for the annotation of the image at the next group position. */
	public void addNewGroupElement(int imageID, int annotationID) {
		addNewGroupElement(imageID);
		m_Elements.getLast().setAnnotationID(annotationID);
	}

	/** @return the active elements after the master, in element order */
	public List<ImageGroupElem> getSubElements() {
		return m_Elements.stream().filter(e -> e.getGroupPosition() > 0 && e.getStatus() == 1).collect(Collectors.toList());
	}

	/** @return the element of the image, or null */
	public ImageGroupElem getElement(int imageID) {
		for (ImageGroupElem e : m_Elements)
			if (e.getImageID() == imageID)
				return e;
		return null;
	}

	public boolean hasElement(int imageID) { return getElement(imageID) != null; }

	public boolean hasActiveElement(int imageID) {
		ImageGroupElem e = getElement(imageID);
		return e != null && e.getStatus() == 1;
	}

	/** @return id of the image at group position 0, 0 when there is none */
	public int getMasterImageId() {
		for (ImageGroupElem e : m_Elements)
			if (e.getGroupPosition() == 0 && e.getStatus() == 1)
				return e.getImageID();
		return 0;
	}

	public int getImageID() { return getMasterImageId(); }

	/** @return ids of the active sub images, in element order */
	public int[] getSubImageIds() {
		return m_Elements.stream().filter(e -> e.getGroupPosition() > 0 && e.getStatus() == 1)
				.mapToInt(ImageGroupElem::getImageID).toArray();
	}

	/** Marks the group and its elements removed. */
	public void setDeleted() {
		m_Group.setStatus(3);
		for (ImageGroupElem e : m_Elements)
			e.setStatus(3);
	}
}
