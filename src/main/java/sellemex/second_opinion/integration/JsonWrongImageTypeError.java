/*
 * The second opinion service's answer (202) about an image it cannot analyse: the image's status
 * (e.g. "invalid_color_scheme").
 */
package sellemex.second_opinion.integration;

import com.google.gson.annotations.SerializedName;

public class JsonWrongImageTypeError {

	@SerializedName(value = "image_status", alternate = { "imageStatus" })
	private String imageStatus;

	public String getImageStatus() {
		return imageStatus;
	}
}
