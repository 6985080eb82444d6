/*
 * One guide sleeve of the sleeve library: catalogue names, colour, model file, total height and
 * typed attributes. The attributes tell which implants the sleeve fits (1 implant library id,
 * 2 implant type), how far from the implant it may sit (5 drill lengths, 6 drill key heights,
 * 7 and 8 smallest and largest implant offset) and the guide geometry that the guide creation
 * reads (cut widths, heights and offsets, flanges, funnel).
 */
package sellemex.types;

import java.awt.Color;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.Vector;

import sellemex.melmetra.SleeveLibAttr;
import sellemex.tools.ValidSleeveStep;

public class CSleeveLib implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int AT_IMPLANT_ID = 1;
	public static final int AT_IMPLANT_TYPE = 2;
	public static final int AT_DRILL_LENGTH = 5;
	public static final int AT_DRILL_KEY_HEIGHT = 6;
	public static final int AT_MIN_OFFSET = 7;
	public static final int AT_MAX_OFFSET = 8;

	private int m_ExternalId;
	private String m_Manufacturer;
	private String m_ProductLine;
	private String m_Model;
	private String m_SourceFile;
	private int m_Color;
	private double m_TotalHeight;
	private LinkedList<SleeveLibAttr> m_Attributes = new LinkedList<SleeveLibAttr>();

	public CSleeveLib(int externalId, String manufacturer, String productLine, String model, String sourceFile,
			int color, double totalHeight, LinkedList<SleeveLibAttr> attributes) {
		m_ExternalId = externalId;
		m_Manufacturer = manufacturer;
		m_ProductLine = productLine;
		m_Model = model;
		m_SourceFile = sourceFile;
		m_Color = color;
		m_TotalHeight = totalHeight;
		if (attributes != null)
			m_Attributes = attributes;
	}

	public int getExternalId() { return m_ExternalId; }
	public String getManufacturer() { return m_Manufacturer; }
	public String getProductLine() { return m_ProductLine; }
	public String getModel() { return m_Model; }
	public String getSourceFile() { return m_SourceFile; }
	/** @return the colour of the sleeve model, with the alpha of the stored ARGB value */
	public Color getColor() { return new Color(m_Color, true); }
	public double getTotalHeight() { return m_TotalHeight; }
	public LinkedList<SleeveLibAttr> getAttributes() { return m_Attributes; }

	/** @return the attributes handed on to a planned sleeve (all but the fitting rules) */
	public LinkedList<SleeveLibAttr> getSleeveAttributes() {
		LinkedList<SleeveLibAttr> l = new LinkedList<SleeveLibAttr>();
		for (SleeveLibAttr a : m_Attributes)
			if (a.getAttribType() > AT_MAX_OFFSET)
				l.add(a);
		return l;
	}

	private LinkedList<Double> values(int type) {
		LinkedList<Double> l = new LinkedList<Double>();
		for (SleeveLibAttr a : m_Attributes)
			if (a.getAttribType() == type)
				l.add(a.getDoubleValue());
		return l;
	}

	/**
	 * @param implantType type of the implant
	 * @param implantExternalId library id of the implant
	 * @param testing true to let a sleeve without fitting rules fit every implant
	 * @return true when the sleeve may be used with the implant
	 */
	public boolean isSleeveOfImplant(int implantType, int implantExternalId, boolean testing) {
		boolean rules = false;
		for (SleeveLibAttr a : m_Attributes) {
			if (a.getAttribType() == AT_IMPLANT_ID) {
				rules = true;
				if (a.getIntValue() == implantExternalId)
					return true;
			} else if (a.getAttribType() == AT_IMPLANT_TYPE) {
				rules = true;
				if (a.getIntValue() == implantType)
					return true;
			}
		}
		return testing && !rules;
	}

	/**
	 * The sleeve positions a drill can reach: for each drill length and drill key height the
	 * offset = drill length - implant length - sleeve height - key height, kept when it lies
	 * between the smallest and largest offset (0 and unlimited when not given).
	 * @param implantLength implant length plus drill tip, in mm
	 * @param smallestFirst true to order the steps by offset, false to keep the library order
	 */
	public Vector<ValidSleeveStep> getValidOffsets(double implantLength, boolean smallestFirst) {
		Vector<ValidSleeveStep> steps = new Vector<ValidSleeveStep>();
		LinkedList<Double> min = values(AT_MIN_OFFSET), max = values(AT_MAX_OFFSET);
		double lo = min.isEmpty() ? 0.0 : min.getFirst();
		double hi = max.isEmpty() ? Double.MAX_VALUE : max.getFirst();
		LinkedList<Double> keys = values(AT_DRILL_KEY_HEIGHT);
		if (keys.isEmpty())
			keys.add(0.0);
		for (double drill : values(AT_DRILL_LENGTH))
			for (double key : keys) {
				double offset = drill - implantLength - m_TotalHeight - key;
				if (offset >= lo - 1e-9 && offset <= hi + 1e-9)
					steps.add(new ValidSleeveStep(offset, key));
			}
		if (smallestFirst)
			steps.sort((a, b) -> Double.compare(a.getOffset(), b.getOffset()));
		return steps;
	}

	/** @return the smallest valid offset for the implant length, else the smallest allowed one */
	public double getMinImplantOffset(double implantLength) {
		Vector<ValidSleeveStep> steps = getValidOffsets(implantLength, true);
		if (!steps.isEmpty())
			return steps.get(0).getOffset();
		LinkedList<Double> min = values(AT_MIN_OFFSET);
		return min.isEmpty() ? 0.0 : min.getFirst();
	}

	/** @return a readable name of a sleeve attribute type, for logs */
	public static String getAttrNameFromTypeInt(int type) {
		switch (type) {
		case AT_IMPLANT_ID: return "IMPLANT_ID";
		case AT_IMPLANT_TYPE: return "IMPLANT_TYPE";
		case AT_DRILL_LENGTH: return "DRILL_LENGTH";
		case AT_DRILL_KEY_HEIGHT: return "DRILL_KEY_HEIGHT";
		case AT_MIN_OFFSET: return "MIN_OFFSET";
		case AT_MAX_OFFSET: return "MAX_OFFSET";
		case 11: return "FLANGE_WIDTH";
		case 12: return "FLANGE_HEIGHT";
		case 21: return "FUNNEL_WIDTH";
		case 31: case 41: case 51: case 61: case 101: case 105: return "CUT_WIDTH";
		case 32: case 42: case 52: case 62: case 102: case 106: return "CUT_HEIGHT";
		case 33: case 43: case 53: case 63: case 103: case 107: return "CUT_OFFSET";
		case 104: return "CUT1_ANGLE";
		case 111: return "CUT2_ANGLE";
		case 112: return "CUT3_ANGLE";
		default: return "TYPE_" + type;
		}
	}

	public String toStringShort() {
		return m_Manufacturer + " " + m_ProductLine + " " + m_Model + " (" + m_ExternalId + ")";
	}
}
