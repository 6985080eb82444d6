/*
 * An error of a call to the second opinion service: the HTTP status, the message and, for an image
 * sent before, the id it was analysed under. Callers pass one in and read what the call filled in.
 */
package sellemex.second_opinion.integration;

import com.google.gson.annotations.SerializedName;

public class JsonErrorCode {

	@SerializedName(value = "status_code", alternate = { "statusCode" })
	private String statusCode;
	private String message;
	@SerializedName(value = "duplicated_id", alternate = { "duplicatedID" })
	private String duplicatedID;

	public JsonErrorCode() {
	}

	public JsonErrorCode(String statusCode, String message) {
		this.statusCode = statusCode;
		this.message = message;
	}

	/** Takes over the status, message and duplicated id of the other error. */
	public void copy(JsonErrorCode other) {
		if (other == null)
			return;
		statusCode = other.statusCode;
		message = other.message;
		duplicatedID = other.duplicatedID;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getDuplicatedID() {
		return duplicatedID;
	}

	public void setDuplicatedID(String duplicatedID) {
		this.duplicatedID = duplicatedID;
	}
}
