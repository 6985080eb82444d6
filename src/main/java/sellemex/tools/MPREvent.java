/*
 * An input event that a remote MPR viewer sends to the headless 3D client: the gesture, which view
 * it was made on, the viewing mode, the position and amount of the gesture and the viewer's panel
 * size. Sent over RMI, so it is serializable.
 */
package sellemex.tools;

import java.io.Serializable;

public class MPREvent implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Gestures and commands of the remote viewer. */
	public enum MPREventType {
		ONE_FINGER_TAP, ONE_FINGER_DOUBLE_TAP, TWO_FINGER_TAP,
		ONE_FINGER_DRAG, TWO_FINGER_DRAG, THREE_FINGER_DRAG,
		ROTATE, ZOOM, RELEASE,
		BRIGHTNESS, CONTRAST, BRIGHTNESS_CONTRAST,
		OPEN_IMAGE, RESET, IMAGE_CAPTURE
	}

	/** The views (and the capture control channel) images are exchanged for. */
	public enum MPRImageType {
		AXIAL, CORONAL, SAGITTAL, REND, IMAGE_CAPTURE_CONTROL
	}

	/** Viewing mode of the viewer, or for IMAGE_CAPTURE the kind of image to take. */
	public enum MPRMode {
		SLICES, VOLUME, PANORAMIC, INTRA, CEPHALOMETRIC
	}

	private final MPREventType m_Type;
	private final MPRImageType m_ImageType;
	private final MPRMode m_Mode;
	private final int m_X;
	private final int m_Y;
	private final int m_MoveAmount;
	private final int m_Width;
	private final int m_Height;
	private final boolean m_Continuous;

	/**
	 * @param type the gesture
	 * @param imageType the view the gesture was made on
	 * @param mode viewing mode (for IMAGE_CAPTURE the image to take)
	 * @param x position (for IMAGE_CAPTURE the user id)
	 * @param y position (for IMAGE_CAPTURE the workstation id)
	 * @param moveAmount signed amount of a drag, zoom or level change
	 * @param width width of the viewer's panels
	 * @param height height of the viewer's panels
	 * @param continuous true while the gesture goes on (a drag in progress)
	 */
	public MPREvent(MPREventType type, MPRImageType imageType, MPRMode mode, int x, int y, int moveAmount,
			int width, int height, boolean continuous) {
		m_Type = type;
		m_ImageType = imageType;
		m_Mode = mode;
		m_X = x;
		m_Y = y;
		m_MoveAmount = moveAmount;
		m_Width = width;
		m_Height = height;
		m_Continuous = continuous;
	}

	public MPREventType getType() {
		return m_Type;
	}

	public MPRImageType getImageType() {
		return m_ImageType;
	}

	public MPRMode getMode() {
		return m_Mode;
	}

	public int getX() {
		return m_X;
	}

	public int getY() {
		return m_Y;
	}

	public int getMoveAmount() {
		return m_MoveAmount;
	}

	public int getWidth() {
		return m_Width;
	}

	public int getHeight() {
		return m_Height;
	}

	public boolean isContinuousEvent() {
		return m_Continuous;
	}

	@Override
	public String toString() {
		return "MPREvent[" + m_Type + ", " + m_ImageType + ", " + m_Mode + ", x=" + m_X + ", y=" + m_Y
				+ ", move=" + m_MoveAmount + ", size=" + m_Width + "x" + m_Height
				+ (m_Continuous ? ", continuous" : "") + "]";
	}
}
