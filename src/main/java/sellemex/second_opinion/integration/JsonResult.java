/*
 * The result of the second opinion service for one image: the ids the image is known by, whether
 * the analysis is complete or the image was rejected, and the findings and tooth parts.
 */
package sellemex.second_opinion.integration;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class JsonResult {

	@SerializedName(value = "request_id", alternate = { "requestId" })
	private String requestId;
	@SerializedName(value = "enml_image_id", alternate = { "enmlImageId" })
	private String enmlImageId;
	@SerializedName(value = "image_ingestion_id", alternate = { "imageIngestionId" })
	private String imageIngestionId;
	@SerializedName(value = "is_completed", alternate = { "isCompleted" })
	private boolean isCompleted;
	@SerializedName(value = "is_rejected", alternate = { "isRejected" })
	private boolean isRejected;
	@SerializedName(value = "annotations", alternate = { "jsonAnnotations" })
	private List<JsonAnnotation> jsonAnnotations;
	@SerializedName(value = "tooth_parts", alternate = { "toothParts" })
	private List<JsonToothPart> toothParts;

	public String getRequestId() {
		return requestId;
	}

	public String getEnmlImageId() {
		return enmlImageId;
	}

	public String getImageIngestionId() {
		return imageIngestionId;
	}

	public boolean getIsCompleted() {
		return isCompleted;
	}

	public boolean getIsRejected() {
		return isRejected;
	}

	/** @return the findings, an empty list when there are none */
	public List<JsonAnnotation> getJsonAnnotations() {
		return jsonAnnotations != null ? jsonAnnotations : new java.util.ArrayList<>();
	}

	/** @return the tooth parts, an empty list when there are none */
	public List<JsonToothPart> getToothParts() {
		return toothParts != null ? toothParts : new java.util.ArrayList<>();
	}
}
