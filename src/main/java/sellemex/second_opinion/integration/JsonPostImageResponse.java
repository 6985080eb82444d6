/*
 * The second opinion service's answer to a request for an upload target: the id the image will be
 * analysed under and where to upload it.
 */
package sellemex.second_opinion.integration;

import com.google.gson.annotations.SerializedName;

public class JsonPostImageResponse {

	@SerializedName(value = "image_ingestion_id", alternate = { "imageIngestionId" })
	private String imageIngestionId;
	@SerializedName(value = "presigned_url", alternate = { "jsonPresignedUrl" })
	private JsonPresignedUrl jsonPresignedUrl;

	public String getImageIngestionId() {
		return imageIngestionId;
	}

	public JsonPresignedUrl getJsonPresignedUrl() {
		return jsonPresignedUrl;
	}
}
