/*
 * Plain bean of one element of an image group in an exported content tree: the group's id in the
 * export, name and type (2 surgery segments, 3 operation steps, 4 model analyzer models, 5 linked
 * operation steps, 6/7 measurements), the element's position in the group, and either the image
 * content of a member image or the annotation the element stands for.
 */
package sellemex.tools;

import sellemex.melmetra.Annotation;

public class ContentGroupElement {

	private int groupId;
	private String groupName;
	private int groupType;
	private int groupPosition;
	private CImageContent image;
	private Annotation annotation;

	/** For the XML decoder. */
	public ContentGroupElement() {
	}

	public ContentGroupElement(int groupId, String groupName, int groupType, int groupPosition, CImageContent image,
			Annotation annotation) {
		this.groupId = groupId;
		this.groupName = groupName;
		this.groupType = groupType;
		this.groupPosition = groupPosition;
		this.image = image;
		this.annotation = annotation;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public int getGroupType() {
		return groupType;
	}

	public void setGroupType(int groupType) {
		this.groupType = groupType;
	}

	public int getGroupPosition() {
		return groupPosition;
	}

	public void setGroupPosition(int groupPosition) {
		this.groupPosition = groupPosition;
	}

	/** @return the content of the member image, or null for an annotation element */
	public CImageContent getImage() {
		return image;
	}

	public void setImage(CImageContent image) {
		this.image = image;
	}

	/** @return the annotation of a measurement element, or null */
	public Annotation getAnnotation() {
		return annotation;
	}

	public void setAnnotation(Annotation annotation) {
		this.annotation = annotation;
	}
}
