/*
 * Request to the second opinion service for an upload target of an image, with the file extension
 * and the request, patient, study, office and organization the image belongs to.
 */
package sellemex.second_opinion.integration;

import com.google.gson.annotations.SerializedName;

public class JsonPearlGenericRequest {

	private final String extension;
	@SerializedName("request_id")
	private final String requestId;
	@SerializedName("patient_id")
	private final String patientId;
	@SerializedName("patient_name")
	private final String patientName;
	@SerializedName("study_date")
	private final String studyDate;
	@SerializedName("office_id")
	private final String officeId;
	@SerializedName("organization_id")
	private final String organizationId;

	public JsonPearlGenericRequest(String extension, String requestId, String patientId, String patientName, String studyDate,
			String officeId, String organizationId) {
		this.extension = extension;
		this.requestId = requestId;
		this.patientId = patientId;
		this.patientName = patientName;
		this.studyDate = studyDate;
		this.officeId = officeId;
		this.organizationId = organizationId;
	}
}
