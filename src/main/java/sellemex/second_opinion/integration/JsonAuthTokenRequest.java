/*
 * Request of an access token from the second opinion service with the client credentials.
 */
package sellemex.second_opinion.integration;

import com.google.gson.annotations.SerializedName;

public class JsonAuthTokenRequest {

	@SerializedName("client_id")
	private final String clientId;
	@SerializedName("client_secret")
	private final String clientSecret;

	public JsonAuthTokenRequest(String clientId, String clientSecret) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
	}
}
