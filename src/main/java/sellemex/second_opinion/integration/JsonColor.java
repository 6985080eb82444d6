/*
 * Colours of a finding or tooth part in the second opinion service's answer (hex strings such as
 * "#ff0000") and the width of its outline.
 */
package sellemex.second_opinion.integration;

import com.google.gson.annotations.SerializedName;

public class JsonColor {

	@SerializedName(value = "fill_color", alternate = { "fillColor" })
	private String fillColor;
	@SerializedName(value = "stroke_color", alternate = { "strokeColor" })
	private String strokeColor;
	@SerializedName(value = "legend_color", alternate = { "legendColor" })
	private String legendColor;
	@SerializedName(value = "stroke_width", alternate = { "strokeWidth" })
	private Long strokeWidth;

	public String getFillColor() {
		return fillColor;
	}

	public String getStrokeColor() {
		return strokeColor;
	}

	public String getLegendColor() {
		return legendColor;
	}

	public Long getStrokeWidth() {
		return strokeWidth;
	}
}
