/*
 * The second opinion service's answer (409) to an image it has analysed before: the id of that
 * earlier analysis.
 */
package sellemex.second_opinion.integration;

import com.google.gson.annotations.SerializedName;

public class JsonDuplicateImageError {

	@SerializedName(value = "duplicated_id", alternate = { "duplicatedID", "duplicated_image_id" })
	private String duplicatedID;

	public String getDuplicatedID() {
		return duplicatedID;
	}
}
