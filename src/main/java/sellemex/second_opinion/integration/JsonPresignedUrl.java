/*
 * The upload target of an image at the second opinion service: the URL and the form fields the
 * upload must carry.
 */
package sellemex.second_opinion.integration;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class JsonPresignedUrl {

	private String url;
	@SerializedName(value = "fields", alternate = { "jsonFields" })
	private List<JsonField> jsonFields;

	public String getUrl() {
		return url;
	}

	/** @return the form fields, an empty list when there are none */
	public List<JsonField> getJsonFields() {
		return jsonFields != null ? jsonFields : new java.util.ArrayList<>();
	}
}
