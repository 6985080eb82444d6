/*
 * Constants of the surgery planning: the colours of planes, models, segments and splints, the
 * overlap of the dental area trimming, and the default name and colour of each kind of bone
 * segment (by segment type).
 */
package sellemex.surgery;

import java.awt.Color;
import java.util.HashMap;

public class SurgeryConstants {

	public static final Color PLANE_BLUE = new Color(70, 130, 230);
	public static final Color PLANE_LILA = new Color(180, 120, 220);
	public static final Color PLANE_RED = new Color(230, 60, 60);
	public static final Color PLANE_WHITE = new Color(240, 240, 240);
	public static final Color PLANE_YELLOW = new Color(240, 220, 60);

	public static final Color COLOR_MODEL_TARGET = new Color(120, 220, 120);
	public static final Color COLOR_PROMODEL_IMPLANT = new Color(200, 200, 210);
	public static final Color COLOR_SPLINT = new Color(170, 210, 255);
	public static final Color COLOR_SEGMENT_GRAY = new Color(200, 200, 200);
	public static final Color COLOR_SEGMENT_BLUE = new Color(110, 160, 230);

	/** Thickness (millimeters) by which the trimmed dental area overlaps the teeth. */
	public static final float TRIMMING_OVERLAP = 0.5f;

	/** Default name of each segment type (types without a name keep their name). */
	public static final HashMap<Integer, String> SegmentNameMap = new HashMap<>();
	/** Colour of each segment type. */
	public static final HashMap<Integer, Color> SegmentColorMap = new HashMap<>();

	static {
		segment(1, "Skull", new Color(230, 225, 210));
		segment(2, "Maxilla", new Color(240, 200, 150));
		segment(3, "Skull (upper part)", new Color(230, 225, 210));
		segment(4, "Maxilla", new Color(240, 200, 150));
		segment(5, "Maxilla left", new Color(250, 170, 120));
		segment(6, "Maxilla right", new Color(250, 210, 110));
		segment(7, "Mandible", new Color(150, 200, 240));
		segment(8, "Mandible", new Color(150, 200, 240));
		segment(9, "Chin", new Color(200, 150, 230));
		segment(10, "Mandible (upper part)", new Color(150, 200, 240));
		segment(12, "Ramus left", new Color(120, 220, 180));
		segment(15, "Ramus right", new Color(230, 150, 170));
		segment(18, "Chin", new Color(200, 150, 230));
		segment(19, "Mandible (upper part)", new Color(150, 200, 240));
		segment(20, "Maxilla middle", new Color(240, 200, 150));
	}

	private static void segment(int type, String name, Color color) {
		SegmentNameMap.put(type, name);
		SegmentColorMap.put(type, color);
	}

	private SurgeryConstants() {
	}
}
