/*
 * The second opinion service's access token and how many seconds it is valid.
 */
package sellemex.second_opinion.integration;

import com.google.gson.annotations.SerializedName;

public class JsonAuthTokenResponse {

	@SerializedName("access_token")
	private String accessToken;
	@SerializedName("expires_in")
	private long expiresIn;

	public String getAccessToken() {
		return accessToken;
	}

	public long getExpiresIn() {
		return expiresIn;
	}
}
