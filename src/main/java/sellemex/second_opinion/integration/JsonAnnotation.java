/*
 * A finding of the second opinion service on an image: its category and condition, level, the
 * shapes (box, line, outline polygon), colours, text label and related properties.
 */
package sellemex.second_opinion.integration;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class JsonAnnotation {

	@SerializedName(value = "enml_annotation_id", alternate = { "enmlAnnotationId" })
	private String enmlAnnotationId;
	/**
	 * Boxed, so an absent id stays null and can be told apart from 0.
	 */
	@SerializedName(value = "category_id", alternate = { "categoryId" })
	private Integer categoryId;
	@SerializedName(value = "condition_id", alternate = { "conditionId" })
	private Integer conditionId;
	private String level;
	@SerializedName(value = "contour_box", alternate = { "contourBox" })
	private JsonContourBox contourBox;
	@SerializedName(value = "line_segment", alternate = { "lineSegment" })
	private JsonLineSegment lineSegment;
	private List<JsonPolygon> polygon;
	private JsonColor color;
	@SerializedName(value = "fill_color", alternate = { "fillColor" })
	private String fillColor;
	@SerializedName(value = "stroke_color", alternate = { "strokeColor" })
	private String strokeColor;
	/**
	 * A primitive, so an absent stroke_width reads as 0 rather than null, unlike the boxed ids
	 * above.
	 */
	@SerializedName(value = "stroke_width", alternate = { "strokeWidth" })
	private int strokeWidth;
	private JsonText text;
	private List<JsonRelationship> relationships;

	public String getEnmlAnnotationId() {
		return enmlAnnotationId;
	}

	public Integer getCategoryId() {
		return categoryId;
	}

	public Integer getConditionId() {
		return conditionId;
	}

	public String getLevel() {
		return level;
	}

	public JsonContourBox getContourBox() {
		return contourBox;
	}

	public JsonLineSegment getLineSegment() {
		return lineSegment;
	}

	/**
	 * Returns the list as parsed, which is null when the answer has no polygon, so callers check
	 * before iterating.
	 */
	public List<JsonPolygon> getPolygon() {
		return polygon;
	}

	public JsonColor getColor() {
		return color;
	}

	public String getFillColor() {
		return fillColor;
	}

	public String getStrokeColor() {
		return strokeColor;
	}

	public int getStrokeWidth() {
		return strokeWidth;
	}

	public JsonText getText() {
		return text;
	}

	/**
	 * Null when the answer has no relationships. The list getters of JsonResult substitute an
	 * empty list, but this one does not.
	 */
	public List<JsonRelationship> getRelationships() {
		return relationships;
	}
}
