/*
 * A part of a tooth (crown, root ...) the second opinion service outlined on an image: its id,
 * category, box or outline and colours.
 */
package sellemex.second_opinion.integration;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class JsonToothPart {

	private String id;
	@SerializedName(value = "category_id", alternate = { "categoryId" })
	private Integer categoryId;
	@SerializedName(value = "contour_box", alternate = { "contourBox" })
	private JsonContourBox jsonContour;
	@SerializedName(value = "polygon", alternate = { "jsonPolygon" })
	private List<JsonPolygon> jsonPolygon;
	@SerializedName(value = "color", alternate = { "jsonColor" })
	private JsonColor jsonColor;

	public String getId() {
		return id;
	}

	public Integer getCategoryId() {
		return categoryId;
	}

	public JsonContourBox getJsonContour() {
		return jsonContour;
	}

	public List<JsonPolygon> getJsonPolygon() {
		return jsonPolygon;
	}

	public JsonColor getJsonColor() {
		return jsonColor;
	}
}
